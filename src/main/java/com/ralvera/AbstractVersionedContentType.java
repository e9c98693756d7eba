package com.ralvera;

import java.util.Locale;

/**
 * Base of the settings a request is sent with: the language of the content the server answers in
 * is the device's current locale.
 */
public abstract class AbstractVersionedContentType {

    public String getLocale() {
        return Locale.getDefault().toString();
    }
}
