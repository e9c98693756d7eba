package com.ralvera.client.chat.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.client.attachment.AttachmentStorage;
import com.ralvera.core.storage.PersistentListStorage;
import com.ralvera.core.storage.persister.AsyncPersister;
import com.ralvera.core.struct.TChatMessage;
import com.ralvera.core.struct.TFullAttachment;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * A chat's messages as the server confirmed them, oldest first (by creation time, then ID), kept
 * in memory and mirrored into the chat's store. The attachments of the messages put here join the
 * attachment storage unless it already knows them.
 */
public abstract class TChatMessageStorage extends PersistentListStorage<TChatMessageStorage, FlakeId, TChatMessage> {
    private static final Ordering<TChatMessage> ORDERING = Ordering.from(new Comparator<TChatMessage>() {
        @Override
        public int compare(TChatMessage o1, TChatMessage o2) {
            final int byCreated = ObjectUtils.compare(o1.getCreated(), o2.getCreated());
            return byCreated != 0 ? byCreated : ObjectUtils.compare(o1.getID(), o2.getID());
        }
    });

    private final ObservableSupport<TChatMessageStorage> observableSupport = ObservableSupport.of(this);
    private final AttachmentStorage attachmentStorage;

    protected TChatMessageStorage(AsyncPersister<TChatMessage> persister, AttachmentStorage attachmentStorage) {
        super(persister);
        this.attachmentStorage = attachmentStorage;
    }

    /**
     * A stored message came again with a lower status than the read one it has here (the server
     * missed the read receipt); the message keeps the read status.
     */
    protected abstract void onControversialMessageUpdate(TChatMessage newMessage);

    @Override
    protected Ordering<TChatMessage> getOrdering() {
        return ORDERING;
    }

    @Override
    public void put(Iterable<? extends TChatMessage> values) {
        final List<TChatMessage> controversial = Lists.newArrayList();
        final List<TFullAttachment> newAttachments = Lists.newArrayList();

        for (TChatMessage message : values) {
            final TChatMessage stored = get(message.getID());
            if (stored != null && stored.getStatus() == TChatMessage.Status.read
                    && message.getStatus() != TChatMessage.Status.read) {
                message.setStatus(TChatMessage.Status.read);
                controversial.add(message);
            }
            for (TFullAttachment attachment : message.getAttachments()) {
                if (attachment != null && !attachmentStorage.contains(attachment.getID())) {
                    newAttachments.add(attachment);
                }
            }
        }

        if (!newAttachments.isEmpty()) {
            attachmentStorage.put(newAttachments);
        }
        super.put(values);

        for (TChatMessage message : controversial) {
            onControversialMessageUpdate(message);
        }
    }

    /**
     * Moves the message's status up to the given one (never down); false when no such message is
     * stored.
     */
    public boolean updateStatus(FlakeId messageID, TChatMessage.Status status) {
        final TChatMessage message = get(messageID);

        if (message != null && TChatMessage.canUpdateStatus(status).apply(message)) {
            put(TChatMessage.updateStatus(status).apply(message));
        }

        return message != null;
    }

    /** The newest message from the author, or null. */
    public TChatMessage getLastMessageFrom(AccountId authorID) {
        for (TChatMessage message : Lists.reverse(contentsAsList)) {
            if (ObjectUtils.equals(message.getFrom(), authorID)) {
                return message;
            }
        }
        return null;
    }

    /**
     * Walks the messages from the newest back while the predicate answers true.
     */
    public void reverseForeach(Predicate<TChatMessage> predicate) {
        for (TChatMessage message : Lists.reverse(contentsAsList)) {
            if (!predicate.apply(message)) {
                break;
            }
        }
    }

    /**
     * Removes the messages before the given ID (flake IDs grow with time), and the one with that
     * ID too when including.
     */
    public void dropHead(FlakeId startID, boolean including) {
        final List<FlakeId> dropped = Lists.newArrayList();

        for (TChatMessage message : contentsAsList) {
            final int compared = message.getID().compareTo(startID);
            if (compared < 0 || (compared == 0 && including)) {
                dropped.add(message.getID());
            }
        }

        remove(dropped);
    }

    @Override
    public void addObserver(Observer<? super TChatMessageStorage> observer) {
        observableSupport.addObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observableSupport.notifyObservers();
    }

    @Override
    public int observersCount() {
        return observableSupport.observersCount();
    }

    @Override
    public void removeObserver(Observer<? super TChatMessageStorage> observer) {
        observableSupport.removeObserver(observer);
    }

    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }
}
