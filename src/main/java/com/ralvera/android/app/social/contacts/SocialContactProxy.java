/*
 * Wraps a FacebookContact and puts its chat behind a SocialChatProxy. Until a wiper account is
 * known, reads go to the Facebook contact. Once AccountListener receives an account, the ID, JID,
 * email, phone, avatar and chat come from that account, and the proxy chat switches to the whisper
 * chat for it. Name, social ID, presence, last event, ordering and the auth and remove actions
 * always come from the Facebook contact, while AuthState and type are fixed.
 */
package com.ralvera.android.app.social.contacts;

import com.ralvera.Either;
import com.ralvera.Timestamp;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.google.common.base.Optional;
import com.ralvera.android.app.addressbook.FacebookItem;
import com.ralvera.android.app.addressbook.impl.FacebookContactsSource;
import com.ralvera.android.app.social.chats.SocialChatMessage;
import com.ralvera.android.app.social.chats.SocialChatProxy;
import com.ralvera.android.app.social.chats.SocialChatsFactory;
import com.ralvera.client.account.AccountStorage;
import com.ralvera.client.chat.Chat;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.chat.Chats;
import com.ralvera.client.contact.Contact;
import com.ralvera.client.presence.InstancePresence;
import com.ralvera.core.struct.TAccount;
import com.ralvera.core.struct.TAccountFull;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class SocialContactProxy implements SocialContact {

    private final Chats chats;
    private final AccountStorage accountStorage;
    private final FacebookContactsSource facebookContactsSource;

    private final SocialContact socialContact;
    private final SocialChatProxy socialChat;

    /**
     * Absent until updateAccount runs; nothing in this class clears it again.
     */
    private Optional<TAccountFull> wiperAccount = Optional.absent();

    public SocialContactProxy(Chats chats, AccountStorage accountStorage,
                              FacebookContactsSource facebookContactsSource,
                              SocialChatsFactory socialChatsFactory,
                              FacebookItem facebookItem) {
        this.chats = Validate.notNull(chats);
        this.accountStorage = Validate.notNull(accountStorage);
        this.facebookContactsSource = Validate.notNull(facebookContactsSource);

        // The FacebookContact builds its whisper chat through the factory, and SocialChatProxy
        // casts that chat to SocialChat; the listener then reaches the underlying social chat,
        // since the proxy forwards setWiperAccountListener.
        this.socialContact = new FacebookContact(facebookItem, socialChatsFactory);
        this.socialChat = new SocialChatProxy(socialContact);
        this.socialChat.setWiperAccountListener(new AccountListener());
    }

    @Override
    public boolean isWiperUser() {
        return socialContact.isWiperUser();
    }

    @Override
    public boolean isInvited() {
        return socialContact.isInvited();
    }

    @Override
    public Either<AccountId, String> getID() {
        // With an account the ID becomes the left AccountId; without one it is the right-hand
        // social ID from FacebookContact, so the same contact changes ID kind once its account
        // arrives.
        return wiperAccount.isPresent() ? Either.<AccountId, String>ofLeft(wiperAccount.get().getID()) :
                socialContact.getID();
    }

    @Override
    public String getJID() {
        return wiperAccount.isPresent() ? wiperAccount.get().getJID() : socialContact.getJID();
    }

    @Override
    public String getSocialID() {
        return socialContact.getSocialID();
    }

    @Override
    public String getName() {
        return socialContact.getName();
    }

    @Override
    public String getEmail() {
        return wiperAccount.isPresent() ? wiperAccount.get().getEmail() : socialContact.getEmail();
    }

    @Override
    public String getPhone() {
        return wiperAccount.isPresent() ? wiperAccount.get().getPhone() : socialContact.getPhone();
    }

    @Override
    public InstancePresence getPresence() {
        return socialContact.getPresence();
    }

    @Override
    public FlakeId getAvatarID() {
        return wiperAccount.isPresent() ? wiperAccount.get().getAvatarID() : socialContact.getAvatarID();
    }

    @Override
    public AuthState getAuthState() {
        return AuthState.NotAuthorized;
    }

    @Override
    public TAccount.Type getType() {
        return TAccount.Type.fake;
    }

    @Override
    public Timestamp getLastEvent() {
        return socialContact.getLastEvent();
    }

    @Override
    public ChatMessage getLastChatMessage() {
        // The last message sits at index size - 1, so a chat of 3 messages returns get(2); an
        // empty chat gives null rather than get(-1).
        Chat chat = getChat();
        // without a wiper account the social contact has no chat
        return chat == null || chat.isEmpty() ? null : chat.get(chat.size() - 1);
    }

    @Override
    public boolean isChatUnread() {
        Chat chat = getChat();
        return chat != null && chat.isUnread();
    }

    @Override
    public Chat getChat() {
        // FacebookContact has no chat, so this is null until an account is set.
        return wiperAccount.isPresent() ? chats.getChatWith(wiperAccount.get()) : socialContact.getChat();
    }

    @Override
    public Chat getWhisper() {
        return socialChat;
    }

    @Override
    public void acceptAuth() {
        socialContact.acceptAuth();
    }

    @Override
    public void rejectAuth() {
        socialContact.rejectAuth();
    }

    @Override
    public void remove() {
        socialContact.remove();
    }

    @Override
    public int compareTo(Contact another) {
        return socialContact.compareTo(another);
    }

    /**
     * Stores the account, passes it to account storage and marks its Facebook ID as a wiper user
     * in the contacts source; a later call replaces the stored account.
     */
    public void updateAccount(TAccountFull account) {
        this.wiperAccount = Optional.of(account);
        this.accountStorage.putUpdates(Collections.singleton(account));
        this.facebookContactsSource.markAsWiper(Collections.singleton(account.getFacebookId()));
    }

    private class AccountListener implements SocialChatListener {

        @Override
        public void onAccountReceived(List<ChatMessage> unacceptedMessages, TAccountFull wiperAccount) {
            // updateAccount must run first so that wiperAccount.get() on the next line is present.
            updateAccount(wiperAccount);
            // The wiper chat is set before re-sending, so the messages below go through it instead
            // of the social chat.
            socialChat.setWiperChat(chats.getWhisperWith(SocialContactProxy.this.wiperAccount.get()));

            for (ChatMessage message : unacceptedMessages) {
                // Each unaccepted message must be a SocialChatMessage, or the cast throws
                // ClassCastException; the returned send futures are not kept.
                socialChat.sendMessage(message.getText(), ((SocialChatMessage) message).getUploadData(),
                        ((SocialChatMessage) message).getTuneItems());
            }
        }
    }
}
