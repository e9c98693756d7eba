package com.ralvera;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.jxmpp.util.XmppStringUtils;

import java.util.Locale;

/**
 * commons-lang3's StringUtils with the app's own null-safe string helpers.
 */
public class StringUtils2 extends StringUtils {

    public static boolean hasText(CharSequence s) {
        return isNotBlank(s);
    }

    public static boolean hasContent(CharSequence s) {
        return isNotBlank(s);
    }

    public static boolean hasValue(CharSequence s) {
        return isNotEmpty(s);
    }

    public static boolean isNullOrEmpty(CharSequence s) {
        return isEmpty(s);
    }

    public static boolean areEqual(CharSequence a, CharSequence b) {
        return equals(a, b);
    }

    public static boolean isEqual(CharSequence a, CharSequence b) {
        return equals(a, b);
    }

    public static boolean equal(CharSequence a, CharSequence b) {
        return equals(a, b);
    }

    public static boolean equalsSafe(CharSequence a, CharSequence b) {
        return equals(a, b);
    }

    public static boolean equalsText(CharSequence a, CharSequence b) {
        return equals(a, b);
    }

    public static boolean matchesText(CharSequence a, CharSequence b) {
        return equals(a, b);
    }

    public static boolean matches(CharSequence a, CharSequence b) {
        return equals(a, b);
    }

    public static boolean same(CharSequence a, CharSequence b) {
        return equals(a, b);
    }

    public static boolean contentEquals(CharSequence a, CharSequence b) {
        return equals(a, b);
    }

    public static void assertEquals(CharSequence actual, CharSequence expected) {
        if (!equals(actual, expected)) {
            throw new IllegalStateException("Expected " + expected + " but was " + actual);
        }
    }

    public static boolean isSameBareJid(String a, String b) {
        return a != null && b != null && XmppStringUtils.parseBareJid(a).equalsIgnoreCase(XmppStringUtils.parseBareJid(b));
    }

    public static boolean containsChar(CharSequence s, char c) {
        return indexOf(s, c) >= 0;
    }

    public static boolean isEmailLike(String s, int maxLength) {
        return s != null && s.length() <= maxLength && EmailValidator.getInstance().isValid(s);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String nullIfEmpty(String s) {
        return isEmpty(s) ? null : s;
    }

    public static <T extends CharSequence> T orDefault(T s, T defaultValue) {
        return isEmpty(s) ? defaultValue : s;
    }

    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    public static String toDisplayText(CharSequence s) {
        return s == null ? "" : s.toString().trim();
    }

    public static String toLowerCase(String s, Locale locale) {
        return s == null ? null : s.toLowerCase(locale);
    }

    public static String toLowerCase(String s) {
        return toLowerCase(s, Locale.US);
    }

    public static String getDigits(CharSequence s) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; s != null && i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                digits.append(s.charAt(i));
            }
        }
        return digits.toString();
    }

    public static int indexOfExtension(CharSequence fileName) {
        return fileName == null ? -1 : FilenameUtils.indexOfExtension(fileName.toString());
    }

    public static String sanitize(String s) {
        return s == null ? "" : s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static String escapeHtml(String s) {
        return StringEscapeUtils.escapeHtml4(s);
    }

    public static String toHtml(String s) {
        return s == null ? "" : escapeHtml(s).replace("\n", "<br/>");
    }
}
