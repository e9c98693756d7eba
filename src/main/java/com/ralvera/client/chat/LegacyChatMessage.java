package com.ralvera.client.chat;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.client.attachment.Attachment;
import com.ralvera.client.callrecord.CallRecord;
import com.ralvera.client.media.MediaItem;

import java.util.Collection;
import java.util.List;

/**
 * A message of the legacy chat (client.chat.Chat): the current ChatMessage plus what the legacy
 * chat screens show and do with it.
 */
public interface LegacyChatMessage extends ChatMessage<FlakeId> {

    String getXmppID();

    AccountId getOpponentID();

    List<Attachment> getAttachments();

    Collection<MediaItem> getTuneItems();

    CallRecord getCallRecord();

    ListenableFuture<Void> resend();
}
