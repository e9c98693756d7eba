package com.ralvera.android.app.social.contacts;

import com.ralvera.client.contact.Contact;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Orders contacts newest first: a later last event sorts earlier, and one without a last event
 * sorts last.
 */
public abstract class AbstractSocialContact implements SocialContact {

    @Override
    public int compareTo(Contact other) {
        return ObjectUtils.compare(other.getLastEvent(), this.getLastEvent());
    }
}
