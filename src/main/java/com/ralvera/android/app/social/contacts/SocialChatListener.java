/*
 * Called with the wiper account found for a social chat and its unaccepted messages.
 */
package com.ralvera.android.app.social.contacts;

import com.ralvera.client.chat.ChatMessage;
import com.ralvera.core.struct.TAccountFull;

import java.util.List;

public interface SocialChatListener {

    void onAccountReceived(List<ChatMessage> unacceptedMessages, TAccountFull wiperAccount);
}
