/*
 * Keeps signaling messages that were reported as unsent and re-sends them on each sync through the
 * subclass's sendMessage. onMessageUnsent appends to the list, and doSync first drops messages the
 * validator no longer finds fresh. It then removes each remaining message from the list as it
 * hands it to sendMessage. The send futures are joined with allAsList and mapped to Boolean.TRUE,
 * which becomes the sync result. The list is never mutated in place: every change builds a new
 * ImmutableList and stores it in the field.
 */
package com.ralvera;

import com.ralvera.core.AbstractSyncAdapter;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.ralvera.core.protocol.sapog.SignalingMessage;

import java.util.List;
import java.util.concurrent.Executor;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JingleConnectionSyncAdapter extends AbstractSyncAdapter implements UnsentMessageListener {
    /**
     * Maps any input to TRUE, turning the combined send result into the Boolean that doSync must
     * return.
     */
    public static final class TrueFunction implements Function<Object, Boolean> {
        @Override public final Boolean apply(Object obj) {
            return Boolean.TRUE;
        }
    }

    /**
     * Keeps only messages that isFresh accepts, meaning they were created less than 60 seconds
     * before the current server time.
     */
    private final class UnsentMessageFilter implements Predicate<SignalingMessage> {
        @Override public final boolean apply(@Nonnull SignalingMessage message) {
            return JingleConnectionSyncAdapter.this.validator.isFresh(message);
        }
    }

    private static final Logger log = LoggerFactory.getLogger(JingleConnectionSyncAdapter.class);
    /**
     * Starts empty. It is replaced rather than mutated, and onMessageUnsent keeps duplicates when
     * the same message is reported twice.
     */
    List<SignalingMessage> unsentMessages = ImmutableList.of();
    private final Predicate<SignalingMessage> unsentFilter = new UnsentMessageFilter();
    private final SignalingMessageValidator validator;

    public JingleConnectionSyncAdapter(Executor executor, SignalingMessageValidator validator) {
        super(executor);
        this.validator = validator;
    }

    @Override protected final ListenableFuture<Boolean> doSync() {
        log.info("has {} unsent messages", Integer.valueOf(this.unsentMessages.size()));
        // Stale messages are dropped for good here. For example, three unsent messages, one of
        // them created 90 seconds ago, leave two to re-send.
        this.unsentMessages = ImmutableList.copyOf(CollectionUtils.filter(this.unsentMessages, this.unsentFilter));
        log.info("going to re-send {} unsent messages", Integer.valueOf(this.unsentMessages.size()));
        return Futures.transform(Futures.allAsList(CollectionUtils.transform(this.unsentMessages, new Function() { // NOSONAR
           @Override
           public final Object apply(Object message) {
                // Rebuilds the list without every element equal to this message before sending it,
                // so a message handed to sendMessage is not sent again on the next sync.
                JingleConnectionSyncAdapter.this.unsentMessages = ImmutableList.copyOf(CollectionUtils.filter(JingleConnectionSyncAdapter.this.unsentMessages, Predicates.not(Predicates.equalTo((SignalingMessage) message))));
               return JingleConnectionSyncAdapter.this.sendMessage((SignalingMessage) message);
           }
        })), new JingleConnectionSyncAdapter.TrueFunction());
    }

    public abstract ListenableFuture<Void> sendMessage(SignalingMessage message);

     @Override public final void onMessageUnsent(SignalingMessage message) {
        this.unsentMessages = ImmutableList.<SignalingMessage>builder().addAll(this.unsentMessages).add(message).build();
    }

    @Override public String toString() {
        return "JingleConnectionSyncAdapter";
    }
}
