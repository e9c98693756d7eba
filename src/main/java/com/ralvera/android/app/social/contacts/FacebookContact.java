/*
 * Adapts a FacebookItem to the contact interface. Name, social ID, wiper-user flag and last-event
 * time come from the item, and the ID is the social ID on the right side of Either. Its whisper
 * chat is built by the factory during construction. All other fields are fixed: no JID, email,
 * phone, avatar, chat or last message, an Unknown presence, NotAuthorized, type fake, never unread
 * or invited, and the auth and remove actions do nothing.
 */
package com.ralvera.android.app.social.contacts;

import com.ralvera.Either;
import com.ralvera.Timestamp;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.ralvera.android.app.addressbook.FacebookItem;
import com.ralvera.android.app.social.chats.SocialChat;
import com.ralvera.android.app.social.chats.SocialChatsFactory;
import com.ralvera.client.chat.Chat;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.contact.Contact;
import com.ralvera.client.presence.InstancePresence;
import com.ralvera.core.struct.TAccount;
import com.ralvera.utils.CodeStyle;

import org.apache.commons.lang3.Validate;

public class FacebookContact extends AbstractSocialContact {

    /**
     * One shared presence of type Unknown, returned by every instance.
     */
    private static final InstancePresence UNKNOWN_PRESENCE = InstancePresence.builder()
            .type(InstancePresence.Type.Unknown).build();

    private final FacebookItem facebookItem;
    private final SocialChat facebookChat;

    public FacebookContact(FacebookItem facebookItem, SocialChatsFactory socialChatsFactory) {
        Validate.notNull(facebookItem);
        this.facebookItem = facebookItem;
        // The factory receives this before the constructor returns; facebookItem is already
        // assigned, facebookChat is not yet.
        this.facebookChat = socialChatsFactory.createSocialChat(this);
    }

    @Override
    public boolean isWiperUser() {
        return facebookItem.isWiperUser();
    }

    @Override
    public boolean isInvited() {
        return false;
    }

    @Override
    public Either<AccountId, String> getID() {
        return Either.ofRight(facebookItem.getSocialID());
    }

    @Override
    public String getJID() {
        return null;
    }

    @Override
    public String getSocialID() {
        return facebookItem.getSocialID();
    }

    @Override
    public String getName() {
        return facebookItem.getName();
    }

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public String getPhone() {
        return null;
    }

    @Override
    public InstancePresence getPresence() {
        return UNKNOWN_PRESENCE;
    }

    @Override
    public FlakeId getAvatarID() {
        return null;
    }

    @Override
    public AuthState getAuthState() {
        return Contact.AuthState.NotAuthorized;
    }

    @Override
    public TAccount.Type getType() {
        return TAccount.Type.fake;
    }

    @Override
    public Timestamp getLastEvent() {
        // The item's created time serves as the last event, so it sets this contact's place in the
        // newest-first ordering.
        return facebookItem.getCreatedTime();
    }

    @Override
    public ChatMessage getLastChatMessage() {
        return null;
    }

    @Override
    public boolean isChatUnread() {
        return false;
    }

    @Override
    public Chat getChat() {
        return null;
    }

    @Override
    public Chat getWhisper() {
        // getChat stays null while the whisper is the factory-built chat; SocialChatProxy casts
        // this value to SocialChat.
        return facebookChat;
    }

    @Override
    public void acceptAuth() {
        CodeStyle.noop();
    }

    @Override
    public void rejectAuth() {
        CodeStyle.noop();
    }

    @Override
    public void remove() {
        CodeStyle.noop();
    }
}
