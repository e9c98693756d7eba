/*
 * Base for the user's own messages that have no server ID yet: getID returns null and isMy returns
 * true. The XMPP ID, text and attached data are fixed at construction. The timestamp starts at
 * local creation time and subclasses may replace it.
 */
package com.ralvera.client.chat.impl;

import com.ralvera.Timestamp;
import com.ralvera.FlakeId;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.core.connection.UploadData;

import java.util.List;
import java.util.UUID;

public abstract class UndeliveredChatMessageBase implements ChatMessage {

    /**
     * Each instance gets a fresh random UUID-based ID, which the handler uses as its map key and
     * for removal.
     */
    protected final String xmppID = "ralvera-android-" + UUID.randomUUID().toString();
    private final String text;
    private final List<UploadData> attachedData;

    /**
     * Protected and mutable so a subclass can restamp it, for example with server time on each
     * send attempt.
     */
    protected Timestamp timestamp = Timestamp.now();

    public UndeliveredChatMessageBase(String text, List<UploadData> attachedData) {
        this.text = text;
        this.attachedData = attachedData;
    }

    @Override
    public FlakeId getID() {
        return null;
    }

    @Override
    public boolean isMy() {
        return true;
    }

    public List<UploadData> getAttachedData() {
        return attachedData;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Timestamp getTimestamp() {
        return timestamp;
    }

    @Override
    public String getXmppID() {
        return xmppID;
    }
}
