package com.ralvera;

import org.jxmpp.util.XmppStringUtils;

import java.util.Locale;

/**
 * JID helpers over jxmpp: a bare JID is local@domain, a full JID adds /resource.
 */
public final class JidUtils {
    private JidUtils() {
    }

    /** The JID of a contact (local@domain, optionally /resource); fails with IllegalArgumentException otherwise. */
    public static String checkValidJid(String jid) {
        if (jid == null || jid.indexOf('@') <= 0 || jid.indexOf('@') == jid.length() - 1) {
            throw new IllegalArgumentException("Invalid JID: " + jid);
        }
        return jid;
    }

    public static String bareJid(String jid) {
        return XmppStringUtils.parseBareJid(jid);
    }

    public static String toBare(String jid) {
        return bareJid(jid);
    }

    public static String toBareJid(String jid) {
        return bareJid(jid);
    }

    public static String bareJidOrNull(String jid) {
        return jid == null ? null : bareJid(jid);
    }

    public static String normalize(String jid) {
        return jid == null ? null : bareJid(jid).toLowerCase(Locale.US);
    }

    public static boolean isBareJid(String jid) {
        return jid != null && !jid.isEmpty() && XmppStringUtils.parseResource(jid).isEmpty();
    }

    public static boolean isFullJid(String jid) {
        return jid != null && !XmppStringUtils.parseResource(jid).isEmpty();
    }
}
