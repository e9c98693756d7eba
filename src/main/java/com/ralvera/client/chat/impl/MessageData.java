package com.ralvera.client.chat.impl;

import com.ralvera.Timestamp;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.TFullAttachment;

import java.util.Collection;
import java.util.List;

/**
 * What an outgoing chat message carries into its stanza.
 */
public interface MessageData {
    String getText();

    Timestamp getTimestamp();

    Collection<MediaItem> getTuneItems();

    List<TFullAttachment> getUploadedAttachments();

    String getXmppID();
}
