package com.ralvera.android.app.social.contacts;

import com.ralvera.client.contact.Contact;

/**
 * Orders contacts newest first: a later last event sorts earlier.
 */
public abstract class AbstractSocialContact implements SocialContact {

    @Override
    public int compareTo(Contact other) {
        return other.getLastEvent().compareTo(this.getLastEvent());
    }
}
