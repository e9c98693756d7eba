/*
 * Mutable pair of a display name and its email addresses.
 */
package com.ralvera;

import java.util.Collection;

public final class EmailRecipients {

    public String name;
    public Collection<String> addresses;
}
