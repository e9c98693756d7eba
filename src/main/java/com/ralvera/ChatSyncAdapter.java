/*
 * Chat2 variant for whisper conversations: pages of history come from a whisper-conversation
 * query, and the chat can be wiped on the server through drain. Each fetched page passes through
 * syncCallback into the inherited handleMessages on the client executor. CleanupTask prunes the
 * loaded history against the client's retention date, using a fresh OldestMessageFinder on each
 * run. The chat always reports itself muted and never pages forward.
 */
package com.ralvera;

import com.ralvera.WipeWhisperConversation.WipeWhisperRequest;
import com.ralvera.WhisperConversation.WhisperConversationBuilder;
import com.ralvera.ChatHistories.SelectChatHistoryCommand;
import com.google.common.base.Supplier;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ChatSyncAdapter extends Chat2 {
    private static final TimeUnit unit = TimeUnit.MINUTES;
    
    /**
     * Passed to Futures.transform in fetchPage, so each server response ends in this chat's
     * handleMessages.
     */
    private final MessageListHandler syncCallback = new MessageListHandler() {
        @Override
        protected final void handleMessages(List<ChatMessage> messages) {
            ChatSyncAdapter.this.handleMessages(messages);
        }
    };

    @Override
    protected final ListenableFuture fetchPage(Object from, int before, int after) {
        final Anchor anchor = (Anchor) from;
        
        final WhisperConversationBuilder query = new WhisperConversationBuilder();
        SelectChatHistoryCommand request = query.getCommand();
        request.setAnchor(anchor);
        request.setOlderCount(before);
        request.setNewerCount(after);
        request.setPartnerID(contact);
        return Futures.transform(client.getApi().send(query), syncCallback, client.getExecutor());
    }

    /**
     * Created once per adapter; each run builds its own finder, so no oldest id carries over from
     * an earlier run.
     */
    private final Runnable cleanupTask = new CleanupTask();

    // Drops messages that expired before the retention date
    final class CleanupTask implements Runnable {
        @Override
        public final void run() {
            ChatSyncAdapter chat = ChatSyncAdapter.this;
            
            final Timestamp bound = Timestamp.ofDate(chat.client.getSettings().getRetentionDate());
            OldestMessageFinder finder = new OldestMessageFinder(bound);
            
            // Removes messages that have expired (the finder returns false for those), then
            // removes the last expired message the finder saw.
            chat.historyLoader.removeIf(Predicates.not(finder));
            
            final FlakeId oldestID = finder.oldestId;
            if (oldestID != null) chat.historyLoader.remove(oldestID);
        }
    }
    
    /**
     * Stateful predicate: true keeps a message, and false marks one whose expiry lies before the
     * bound. Each such message overwrites oldestId, so after a pass it holds the id of the last
     * expired message in iteration order.
     */
    static final class OldestMessageFinder implements Predicate<ChatMessage> {
        private final Timestamp timestamp;
        
        /**
         * Stays null until some message tests as expired; CleanupTask reads it after removeIf has
         * finished.
         */
        FlakeId oldestId;

        public OldestMessageFinder(Timestamp timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        public final boolean apply(ChatMessage message) {
            if (GeneralUtils.lessThan(message.getExpireAt(), timestamp)) {
                oldestId = message.getID();
                
                return false;
            }
            
            return true;
        }
    }

    /**
     * Forwards every argument to Chat2, which takes partner before me and the chat id.
     */
    public ChatSyncAdapter(WiperClientApi client, AttachmentsManager attachmentsManager,
                           ContactsManager contacts, PlaylistService playlist,
                           ReceiptSyncManager receipts,
                           AccountId me, String chatId, AccountId partner,
                           Supplier<ChatHistory> store, WipedChatsManager wipedChats) {
        super(client, attachmentsManager, contacts, playlist, receipts, partner, me, chatId, store, wipedChats);
    }

    @Override
    public final ListenableFuture<Void> drain() {
        final ListenableFuture<Void> future;
        if (historyLoader.size() > 0) {
            // Captured before the request goes out, so the callback trims against the same id that
            // was sent to the server.
            final FlakeId id = historyLoader.get(historyLoader.size() - 1).getID();
            
            future = Futures.transform(client.getApi().send(new WipeWhisperRequest(id, this.contact)),
                    new Function<Object, Void>() {
                        @Override
                        public final Void apply(Object input) {
                            // Runs on the client executor with the wipe response, in this order:
                            // mark the chat active, reset it, trim before the wiped id, then call
                            // messageSource.last.
                            ChatSyncAdapter.this.setActive(true);
                            reset();
                            trimBefore(id);
                            messageSource.last();

                            return GeneralUtils.nullVoid;
                        }
                    }, client.getExecutor());
        } else {
            // When messageSource.name is non-empty, the chat resumes through resume2 and calls
            // messageSource.last; both branches return an already completed future.
            if (messageSource.name.size() > 0) {
                resume2();
                messageSource.last();

                future = Futures.immediateFuture(GeneralUtils.nullVoid);
            } else {
                future = Futures.immediateFuture(GeneralUtils.nullVoid);
            }
        }

        return future;
    }

    /**
     * Returns true unconditionally, unlike UsualChatSyncAdapter, which returns false.
     */
    @Override
    public final boolean isMuted() {
        return true;
    }
    
    /**
     * There is no forward paging: hasNewer is always false, and fetchNewer completes at once
     * without a request.
     */
    @Override
    public final boolean hasNewer() {
        return false;
    }

    @Override
    public final ListenableFuture<Void> fetchNewer() {
        return Futures.immediateFuture(GeneralUtils.nullVoid);
    }
}
