package com.ralvera;

/**
 * The app's string helpers, with the JID and prefix helpers of the signalling code.
 */
public class TextUtils2 extends StringUtils2 {

    public static int localPartEnd(CharSequence jid) {
        return indexOf(jid, '@');
    }

    public static String prefix(String s, int end) {
        return s.substring(0, end);
    }

    public static String nullToDefault(String s, String defaultValue) {
        return s == null ? defaultValue : s;
    }
}
