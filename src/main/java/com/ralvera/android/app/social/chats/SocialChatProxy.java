/*
 * Presents one Chat that forwards each chat query and action to a wiper chat once setWiperChat has
 * supplied one, and to the contact's social chat before that or after the wiper chat is cleared
 * with null. Listener registrations made while no wiper chat is set are recorded in three
 * copy-on-write sets. setWiperChat moves these recorded listeners and the shared observableSupport
 * from the previous wiper chat to the new one. Observer calls on the proxy go to
 * observableSupport, which is also registered on the social chat from construction on.
 * Wiper-account listener calls always go to the social chat.
 */
package com.ralvera.android.app.social.chats;

import com.ralvera.Either;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.social.contacts.SocialChatListener;
import com.ralvera.android.app.social.contacts.SocialContact;
import com.ralvera.client.chat.Chat;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.chat.IncomingMessageListener;
import com.ralvera.client.chat.OutgoingMessageListener;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.connection.UploadData;
import com.ralvera.utils.observers.ObservableDelegate;
import com.ralvera.utils.observers.Observer;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SocialChatProxy implements SocialChat {

    /**
     * Registered as an observer on socialChat in the constructor and on each wiper chat in
     * setWiperChat; it also holds the observers added to this proxy.
     */
    private final ObservableDelegate<Chat, Chat> observableSupport = new ObservableDelegate<Chat, Chat>(this);
    /**
     * These sets hold only the listeners added while no wiper chat was set; setWiperChat replays
     * them onto each new wiper chat. Copy-on-write lets them be iterated while listeners are added
     * or removed.
     */
    private final Set<Chat.WipeListener> wipeListeners = Sets.newCopyOnWriteArraySet();
    private final Set<IncomingMessageListener> incomingMessageListeners = Sets.newCopyOnWriteArraySet();
    private final Set<OutgoingMessageListener> outgoingMessageListeners = Sets.newCopyOnWriteArraySet();

    /**
     * The contact's whisper chat, used whenever wiperChat is absent; it is never replaced.
     */
    private final SocialChat socialChat;
    /**
     * Absent until setWiperChat receives a non-null chat; while present it takes every forwarded
     * call.
     */
    private Optional<Chat> wiperChat = Optional.absent();

    public SocialChatProxy(SocialContact socialContact) {
        // The contact's whisper must be a SocialChat, or this cast throws ClassCastException.
        this.socialChat = (SocialChat) socialContact.getWhisper();
        this.socialChat.addObserver(observableSupport);
    }

    @Override
    public Either<AccountId, String> getOpponentID() {
        // Every Chat method below has this shape: the wiper chat wins when present, so results
        // switch source the moment setWiperChat runs.
        return wiperChat.isPresent() ? wiperChat.get().getOpponentID() : socialChat.getOpponentID();
    }

    @Override
    public ChatMessage get(FlakeId messageID) {
        return wiperChat.isPresent() ? wiperChat.get().get(messageID) : socialChat.get(messageID);
    }

    @Override
    public int indexOf(FlakeId messageID) {
        return wiperChat.isPresent() ? wiperChat.get().indexOf(messageID) : socialChat.indexOf(messageID);
    }

    @Override
    public int indexOf(ChatMessage message) {
        return wiperChat.isPresent() ? wiperChat.get().indexOf(message) : socialChat.indexOf(message);
    }

    @Override
    public void markAsRead() {
        if (wiperChat.isPresent()) {
            wiperChat.get().markAsRead();
        } else {
            socialChat.markAsRead();
        }
    }

    @Override
    public boolean isUnread() {
        return wiperChat.isPresent() ? wiperChat.get().isUnread() : socialChat.isUnread();
    }

    @Override
    public boolean isWhisper() {
        return wiperChat.isPresent() ? wiperChat.get().isWhisper() : socialChat.isWhisper();
    }

    @Override
    public boolean isOpponentActive() {
        return wiperChat.isPresent() ? wiperChat.get().isOpponentActive() : socialChat.isOpponentActive();
    }

    @Override
    public boolean isOpponentTyping() {
        return wiperChat.isPresent() ? wiperChat.get().isOpponentTyping() : socialChat.isOpponentTyping();
    }

    @Override
    public void onTyping() {
        if (wiperChat.isPresent()) {
            wiperChat.get().onTyping();
        } else {
            socialChat.onTyping();
        }
    }

    @Override
    public ListenableFuture<Void> wipe() {
        return wiperChat.isPresent() ? wiperChat.get().wipe() : socialChat.wipe();
    }

    @Override
    public ListenableFuture<Void> wipe(FlakeId messageID) {
        return wiperChat.isPresent() ? wiperChat.get().wipe(messageID) : socialChat.wipe(messageID);
    }

    @Override
    public int getUnreadCount() {
        return wiperChat.isPresent() ? wiperChat.get().getUnreadCount() : socialChat.getUnreadCount();
    }

    @Override
    public ListenableFuture<ChatMessage> sendMessage(String messageText, List<UploadData> uploadData,
                                                     Collection<MediaItem> tuneItems) throws IllegalArgumentException {
        // Messages sent before a wiper chat exists go to socialChat; SocialContactProxy later
        // re-sends its unaccepted messages through this method after setting the wiper chat.
        return wiperChat.isPresent() ? wiperChat.get().sendMessage(messageText, uploadData, tuneItems) :
                socialChat.sendMessage(messageText, uploadData, tuneItems);
    }

    @Override
    public void addWipeListener(Chat.WipeListener wipeListener) {
        // With no wiper chat the listener is both recorded and attached to socialChat, so it hears
        // wipes now and is copied onto a wiper chat later; socialChat keeps it after that switch.
        // A listener added while a wiper chat is set goes only to that chat and is not recorded,
        // so a later setWiperChat does not carry it over.
        if (wiperChat.isPresent()) {
            wiperChat.get().addWipeListener(wipeListener);
        } else {
            wipeListeners.add(wipeListener);
            socialChat.addWipeListener(wipeListener);
        }
    }

    @Override
    public void removeWipeListener(Chat.WipeListener wipeListener) {
        // Removal is tried everywhere a listener may sit: the current wiper chat, the recorded set
        // and socialChat.
        if (wiperChat.isPresent()) {
            wiperChat.get().removeWipeListener(wipeListener);
        }
        wipeListeners.remove(wipeListener);
        socialChat.removeWipeListener(wipeListener);
    }

    @Override
    public void addIncomingMessageListener(IncomingMessageListener listener) {
        // Unlike wipe listeners, message listeners are only recorded here and not attached to
        // socialChat, so they hear messages once setWiperChat attaches them to a wiper chat.
        if (wiperChat.isPresent()) {
            wiperChat.get().addIncomingMessageListener(listener);
        } else {
            incomingMessageListeners.add(listener);
        }
    }

    @Override
    public void removeIncomingMessageListener(IncomingMessageListener listener) {
        if (wiperChat.isPresent()) {
            wiperChat.get().removeIncomingMessageListener(listener);
        }
        incomingMessageListeners.remove(listener);
    }

    @Override
    public void addOutgoingMessageListener(OutgoingMessageListener listener) {
        if (wiperChat.isPresent()) {
            wiperChat.get().addOutgoingMessageListener(listener);
        } else {
            outgoingMessageListeners.add(listener);
        }
    }

    @Override
    public void removeOutgoingMessageListener(OutgoingMessageListener listener) {
        if (wiperChat.isPresent()) {
            wiperChat.get().removeOutgoingMessageListener(listener);
        }
        outgoingMessageListeners.remove(listener);
    }

    @Override
    public boolean isEmpty() {
        return wiperChat.isPresent() ? wiperChat.get().isEmpty() : socialChat.isEmpty();
    }

    @Override
    public int size() {
        return wiperChat.isPresent() ? wiperChat.get().size() : socialChat.size();
    }

    @Override
    public ChatMessage get(int messageIndex) {
        return wiperChat.isPresent() ? wiperChat.get().get(messageIndex) : socialChat.get(messageIndex);
    }

    @Override
    public boolean isInitialized() {
        return wiperChat.isPresent() ? wiperChat.get().isInitialized() : socialChat.isInitialized();
    }

    @Override
    public boolean canFetchOlder() {
        return wiperChat.isPresent() ? wiperChat.get().canFetchOlder() : socialChat.canFetchOlder();
    }

    @Override
    public ListenableFuture<Void> fetchOlder() {
        return wiperChat.isPresent() ? wiperChat.get().fetchOlder() : socialChat.fetchOlder();
    }

    @Override
    public boolean canFetchNewer() {
        return wiperChat.isPresent() ? wiperChat.get().canFetchNewer() : socialChat.canFetchNewer();
    }

    @Override
    public ListenableFuture<Void> fetchNewer() {
        return wiperChat.isPresent() ? wiperChat.get().fetchNewer() : socialChat.fetchNewer();
    }

    @Override
    public Iterator<ChatMessage> iterator() {
        return wiperChat.isPresent() ? wiperChat.get().iterator() : socialChat.iterator();
    }

    @Override
    public void setWiperAccountListener(SocialChatListener listener) {
        // Always goes to socialChat, even with a wiper chat set, because the social chat is what
        // reports the wiper account.
        socialChat.setWiperAccountListener(listener);
    }

    @Override
    public void removeWiperAccountListener(SocialChatListener listener) {
        socialChat.removeWiperAccountListener(listener);
    }

    /**
     * The old chat is detached before the new one is attached and the field is set last, so a
     * recorded listener never stays on both. Passing the same chat again detaches and then
     * reattaches it; passing null detaches and returns forwarding to socialChat.
     */
    @Override
    public void setWiperChat(Chat chat) {

        if (wiperChat.isPresent()) {
            Chat oldChat = wiperChat.get();
            oldChat.removeObserver(observableSupport);
            for (Chat.WipeListener listener : wipeListeners) {
                oldChat.removeWipeListener(listener);
            }
            for (IncomingMessageListener listener : incomingMessageListeners) {
                oldChat.removeIncomingMessageListener(listener);
            }
            for (OutgoingMessageListener listener : outgoingMessageListeners) {
                oldChat.removeOutgoingMessageListener(listener);
            }
        }

        if (chat != null) {
            chat.addObserver(observableSupport);

            for (Chat.WipeListener listener : wipeListeners) {
                chat.addWipeListener(listener);
            }

            for (IncomingMessageListener listener : incomingMessageListeners) {
                chat.addIncomingMessageListener(listener);
            }

            for (OutgoingMessageListener listener : outgoingMessageListeners) {
                chat.addOutgoingMessageListener(listener);
            }

        }

        // fromNullable turns a null chat into absent, so later calls go back to socialChat.
        this.wiperChat = Optional.fromNullable(chat);
    }

    @Override
    public void addObserver(Observer<? super Chat> observer) {
        observableSupport.addObserver(observer);
    }

    /**
     * Entry point for updates from the chats this proxy observes; the delegate handles them.
     */
    public void handleUpdate(Chat updatedObject) {
        observableSupport.handleUpdate(updatedObject);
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
    public void removeObserver(Observer<? super Chat> observer) {
        observableSupport.removeObserver(observer);
    }

    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }
}
