/*
 * A Chat that also accepts one SocialChatListener and can be given another Chat through
 * setWiperChat.
 */
package com.ralvera.android.app.social.chats;

import com.ralvera.android.app.social.contacts.SocialChatListener;
import com.ralvera.client.chat.Chat;

public interface SocialChat extends Chat {
    
    void setWiperAccountListener(SocialChatListener listener);
    
    void removeWiperAccountListener(SocialChatListener listener);
    
    void setWiperChat(Chat baseChat);
    
}
