/*
 * Keeps a chat with a Facebook contact entirely on the device: messages live only in an in-memory
 * copy-on-write list, and fetch never loads anything. Sending while the API connection is up
 * appends a SocialChatMessage and, separately, asks the server for the account matching the
 * contact's name and social ID, handing the reply and the message list to the optional
 * SocialChatListener. Wiping empties the list, tells every WipeListener the wipe was local, then
 * notifies observers; sending and account replies notify observers too. Read state, typing and
 * incoming or outgoing listeners are inert here.
 */
package com.ralvera.android.app.social.chats;

import com.ralvera.Anchor;
import com.ralvera.GeneralUtils;
import com.ralvera.Either;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.social.contacts.FacebookContact;
import com.ralvera.android.app.social.contacts.SocialChatListener;
import com.ralvera.client.AbstractFetchableDataView;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.chat.Chat;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.chat.IncomingMessageListener;
import com.ralvera.client.chat.OutgoingMessageListener;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.AbstractFetchable;
import com.ralvera.core.connection.UploadData;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.protocol.request.account.FBAccountRequest;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookChat extends AbstractFetchableDataView<ChatMessage, Chat> implements SocialChat {

    private static final Logger log = LoggerFactory.getLogger(FacebookChat.class);

    // Wiper Listener
    private Optional<SocialChatListener> socialChatListener = Optional.absent();

    // Observer
    private final ObservableSupport<Chat> observableSupport = new ObservableSupport<>(this);

    // Wipe Listeners
    private final Set<WipeListener> wipeListeners = Sets.newCopyOnWriteArraySet();

    /**
     * Copy-on-write so the listener and iterators can read it while messages are added; an
     * iterator sees the list as it was when created.
     */
    private final List<ChatMessage> chatMessageList = Lists.newCopyOnWriteArrayList();

    private final FacebookContact facebookContact;

    public FacebookChat(WiperClientContext context, FacebookContact facebookContact){
        super(context, 20);
        // Validate.notNull throws on a null contact, so facebookContact is never null afterwards.
        this.facebookContact = Validate.notNull(facebookContact);
    }

    /**
     * Returns an already cancelled future whatever anchor or counts are given; the list holds only
     * what sendMessage added.
     */
    @Override protected ListenableFuture<? extends AbstractFetchable.BorderedResult> fetch(Anchor anchor, int countBefore, int countAfter) {
        return Futures.immediateCancelledFuture();
    }

    @Override
    public Either<AccountId, String> getOpponentID() {
        return facebookContact.getID();
    }


    /**
     * Linear scan by ID; returns null rather than throwing when no message matches.
     */
    @Override public ChatMessage get(FlakeId id) {
        for(ChatMessage chatMessage: chatMessageList) {
            if(chatMessage.getID().equals(id)) return chatMessage;
        }
        return null;
    }

    /**
     * Finds the message by ID, then gets its position via List.indexOf, which compares with
     * equals; -1 when no ID matches.
     */
    @Override public int indexOf(FlakeId id) {
        for(ChatMessage chatMessage: chatMessageList) {
            if(chatMessage.getID().equals(id)) {
                return indexOf(chatMessage);
            }
        }
        return -1;
    }

    @Override public int indexOf(ChatMessage chatMessage) {
        return chatMessageList.indexOf(chatMessage);
    }

    @Override
    public void markAsRead() {
        CodeStyle.noop();
    }

    @Override
    public boolean isUnread() {
        return false;
    }

    @Override
    public boolean isWhisper() {
        return true;
    }

    @Override
    public boolean isOpponentActive() {
        return false;
    }

    @Override
    public boolean isOpponentTyping() {
        return false;
    }

    @Override
    public void onTyping() {
        CodeStyle.noop();
    }

     @Override public ListenableFuture<Void> wipe() {
        return clearChat();
    }

     /**
      * fromId is ignored, so wiping from a given message clears the whole chat exactly like
      * wipe().
      */
     @Override public ListenableFuture<Void> wipe(FlakeId fromId) {
        return clearChat();
    }

    /**
     * The list is emptied before listeners and observers run, so they all see an empty chat.
     */
    private ListenableFuture<Void> clearChat() {
        // clear chat
        chatMessageList.clear();

        // notify wipeListeners
        notifyChatWiped(true);

        // notify observers
        notifyObservers();

        // return successful future
        return Futures.immediateFuture(GeneralUtils.nullVoid);
    }

    /**
     * clearChat passes true here to mark the wipe as local.
     */
    public void notifyChatWiped(boolean isLocal) {
        for (WipeListener wipeListener : wipeListeners) {
            wipeListener.onContentWiped(isLocal);
        }
    }

     @Override public int getUnreadCount() {
        return 0;
    }

     @Override public ListenableFuture<ChatMessage> sendMessage(String text, List<UploadData> uploadData, Collection<MediaItem> tunes) throws IllegalArgumentException {
         final WiperApiConnection apiConnection = getContext().getWiperApiConnection();
         ListenableFuture<ChatMessage> sendFuture;
         // When not connected, nothing is added, no request is sent, and the caller gets an
         // already cancelled future.
         if(apiConnection.isConnected()){
             ListenableFuture<FBAccountRequest.Result> result = apiConnection.executeRequest(new FBAccountRequest.Request(facebookContact.getName(), facebookContact.getSocialID()));
             // No executor is given, so the callback runs on the thread that completes the
             // request, or at once on this thread if it is already done. The message list itself,
             // not a copy, reaches the listener, so it sees later changes.
             Futures.addCallback(result, new FutureCallback<FBAccountRequest.Result>() {
                 @Override public void onSuccess(FBAccountRequest.Result result) {
                 TAccountFull accountFull;
                     try {
                         // Only the first entry of the reply data is used; if getData throws
                         // WiperApiException it is logged and observers are not notified.
                         accountFull = result.getData().get(0).getAccount();
                         if(socialChatListener.isPresent()) {
                             socialChatListener.get().onAccountReceived(chatMessageList, accountFull);
                         }
                         // notify observers
                         notifyObservers();
                     } catch (WiperApiException e) {
                         log.error("failed receive WiperAccount for facebook item {}. reason: {}", facebookContact.getSocialID(), e);
                     }

                 }

                 @Override public void onFailure(Throwable th) {
                     log.error("failed receive WiperAccount for facebook item {}. reason: {}", facebookContact.getSocialID(), th);
                 }
             });

             // The returned future is already complete with this new message; it does not wait for
             // the account request.
             ChatMessage chatMessage = new SocialChatMessage(text, tunes, uploadData);
             chatMessageList.add(chatMessage);
             // notify observers
             notifyObservers();
             sendFuture = Futures.immediateFuture(chatMessage);
         }else {
             sendFuture = Futures.immediateCancelledFuture();
         }

        return sendFuture;

    }

    @Override public void setWiperAccountListener(SocialChatListener listener) {
        // Only one listener is kept; setting another replaces it and null clears it.
        this.socialChatListener = Optional.fromNullable(listener);
    }

    @Override public void removeWiperAccountListener(SocialChatListener listener) {
        // Clears the listener only when the given one equals the current one, so removing a stale
        // listener leaves a newer one in place.
        if(socialChatListener.isPresent() && socialChatListener.get().equals(listener)) {
            socialChatListener = Optional.absent();
        }
    }

    @Override public void setWiperChat(Chat baseChat) {
        CodeStyle.noop();
    }

    /**
     * size, get and iterator read the live message list; get(int) throws IndexOutOfBoundsException
     * outside 0..size()-1.
     */
    @Override
	public int size() {
		return chatMessageList.size();
	}

	@Override
	public ChatMessage get(int index) {
		return chatMessageList.get(index);
	}

	@Override
	public Iterator<ChatMessage> iterator() {
		return chatMessageList.iterator();
	}

    /**
     * A copy-on-write set, so adding the same listener twice keeps one entry and listeners may be
     * removed while notifyChatWiped iterates.
     */
    @Override public void addWipeListener(WipeListener listener) {
        wipeListeners.add(listener);
    }

    @Override public void removeWipeListener(WipeListener listener) {
        wipeListeners.remove(listener);
    }

    @Override public void addIncomingMessageListener(IncomingMessageListener listener) {
        CodeStyle.noop();
    }

    @Override public void removeIncomingMessageListener(IncomingMessageListener listener) {
        CodeStyle.noop();
    }

    @Override public void addOutgoingMessageListener(OutgoingMessageListener listener) {
        CodeStyle.noop();
    }

    @Override public void removeOutgoingMessageListener(OutgoingMessageListener listener) {
        CodeStyle.noop();
    }

    /**
     * Observer handling goes to one ObservableSupport created with this chat.
     */
    @Override public void addObserver(Observer<? super Chat> observer) {
        observableSupport.addObserver(observer);
    }

    @Override public void notifyObservers() {
        observableSupport.notifyObservers();
    }

    @Override public int observersCount() {
        return observableSupport.observersCount();
    }

    @Override public void removeObserver(Observer<? super Chat> observer) {
        observableSupport.removeObserver(observer);
    }

    @Override public void removeObservers() {
        observableSupport.removeObservers();
    }

}
