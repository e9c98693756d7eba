/*
 * A social-network contact that adds wiper-user and invited flags.
 */
package com.ralvera.android.app.social.contacts;

import com.ralvera.client.contact.Contact;

public interface SocialContact extends Contact {

    boolean isWiperUser();

    boolean isInvited();
}
