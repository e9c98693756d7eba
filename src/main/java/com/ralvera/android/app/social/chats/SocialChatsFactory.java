/*
 * Creates the SocialChat for a Facebook contact, giving each FacebookChat the shared client
 * context, which the constructor rejects when null.
 */
package com.ralvera.android.app.social.chats;

import com.ralvera.android.app.social.contacts.FacebookContact;
import com.ralvera.client.WiperClientContext;

import org.apache.commons.lang3.Validate;

public class SocialChatsFactory {

    private final WiperClientContext clientContext;

    public SocialChatsFactory(WiperClientContext clientContext) {
        Validate.notNull(clientContext);

        this.clientContext = clientContext;
    }

    public SocialChat createSocialChat(FacebookContact facebookContact) {
        return new FacebookChat(clientContext, facebookContact);
    }
}
