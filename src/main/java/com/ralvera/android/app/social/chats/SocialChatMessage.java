/*
 * Represents a message written on the device: its ID and timestamp are fixed at construction, it
 * always reports itself outgoing and stored, and its author, opponent, XMPP ID and call record are
 * null. Attachments are rebuilt from the UploadData list on each call, each upload wrapped in a
 * SocialAttachment whose single preview wraps the same data.
 */
package com.ralvera.android.app.social.chats;

import com.ralvera.Timestamp;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.attachment.Attachment;
import com.ralvera.client.attachment.LocalAttachment;
import com.ralvera.client.callrecord.CallRecord;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.chat.LegacyChatMessage;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.connection.UploadData;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.concurrent.ProgressListenableFuture;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SocialChatMessage implements LegacyChatMessage {

    private final FlakeId uFlakeID;
    private final Timestamp dateTime;
    private final String text;
    private final Collection<MediaItem> tunes;
    private final List<UploadData> uploadData;

    /**
     * A fresh random ID and the current time are taken per instance; text, tunes and uploadData
     * are stored by reference as given.
     */
    public SocialChatMessage(String text, Collection<MediaItem> tunes, List<UploadData> uploadData){
        this.uFlakeID = FlakeId.random();
        this.dateTime = Timestamp.now();
        this.text = text;
        this.tunes = tunes;
        this.uploadData = uploadData;
    }

    @Override
    public FlakeId getID() {
        return uFlakeID;
    }

    @Override
    public String getXmppID() {
        return null;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Status getStatus() {
        return Status.stored;
    }

    @Override
    public Timestamp getTimestamp() {
        return dateTime;
    }

    @Override
    public boolean isIncoming() {
        return false;
    }

    @Override
    public AccountId getAuthor() {
        return null;
    }

    @Override
    public AccountId getOpponentID() {
        return null;
    }

    /**
     * Builds a new list and new attachment objects on every call, each with its own random ID, so
     * attachment IDs differ between calls for the same message; uploadData must not be null here.
     * Two uploads give two attachments in upload order.
     */
    @Override
    public List<Attachment> getAttachments() {
        List<Attachment> attachments = Lists.newArrayList();
        for(UploadData attachedData: uploadData){
            attachments.add(new SocialAttachment(attachedData));
        }
        return attachments;
    }

    @Override
    public ListenableFuture<Void> resend() {
        return null;
    }

    @Override
    public void dismiss() {
        CodeStyle.noop();
    }

    @Override
    public Collection<MediaItem> getTuneItems() {
        return tunes;
    }

    @Override
    public CallRecord getCallRecord() {
        return null;
    }

    public List<UploadData> getUploadData() {
        return uploadData;
    }

    /**
     * A non-static inner class, so each attachment holds a reference to its message. It reports
     * itself as uploading and never downloading, and download returns the upload data's file.
     */
    private class SocialAttachment extends LocalAttachment {

        private final FlakeId uFlakeID;

        public SocialAttachment(UploadData attachedData) {
            super(attachedData);
            this.uFlakeID = FlakeId.random();
        }

        @Override
        public FlakeId getID() {
            return uFlakeID;
        }

        @Override
        public String getFileName() {
            return getAttachedData().getName();
        }

        @Override
        public String getContentType() {
            return null;
        }

        @Override
        public boolean isDownloading() {
            return false;
        }

        @Override
        public ProgressListenableFuture<File> download() {
            return getAttachedData().getAsFile();
        }

        @Override
        public boolean isUploading(){
            return true;
        }

        @Override
        public ProgressListenableFuture<Attachment> getUploadProgress() {
            return null;
        }

        @Override
        public List<Preview> getPreviews() {
            // A fresh immutable one-element list on each call, so the preview gets a new random ID
            // every time.
            return Collections.<Preview>singletonList(new SocialPreview(getAttachedData()));
        }
    }

    /**
     * A preview with no cache ID and zero width and height; download returns the same file as the
     * attachment's download.
     */
    private class SocialPreview implements Attachment.Preview{

        private final FlakeId uFlakeID;
        private final UploadData attachedData;

        public SocialPreview(UploadData attachedData) {
            this.uFlakeID = FlakeId.random();
            this.attachedData = attachedData;
        }

        @Override
        public FlakeId getID() {
            return uFlakeID;
        }

        @Override
        public String getCacheID() {
            return null;
        }

        @Override
        public int getWidth() {
            return 0;
        }

        @Override
        public int getHeight() {
            return 0;
        }

        @Override
        public boolean isDownloading() {
            return false;
        }

        @Override
        public ProgressListenableFuture<File> download() {
            return attachedData.getAsFile();
        }
    }
}
