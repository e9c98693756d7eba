package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.client.media.MediaItem;

import java.util.Collection;

public interface ChatContents {

    String getText();
    Collection<FullAttachment> getAttachments();
    Collection<MediaItem> getMedia();
    Collection<Transaction2> getTransactions();
    Timestamp getLastActivity();
    Optional<GeoLocation2> getLocation();

}
