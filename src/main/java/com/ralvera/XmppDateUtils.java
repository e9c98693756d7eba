package com.ralvera;

import java.text.ParseException;
import java.util.Date;

/**
 * Formats and parses XMPP timestamps in UTC, in ISO form with milliseconds and in the compact form
 * used by the "x" delay element.
 */
public final class XmppDateUtils {

    private static final DateFormatThreadLocal isoFormat = new UtcDateFormatThreadLocal(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    );

    private static final DateFormatThreadLocal legacyFormat = new UtcDateFormatThreadLocal(
            "yyyyMMdd'T'HH:mm:ss"
    );


    /**
     * For "x" gives e.g. 20240101T12:00:00; otherwise 2024-01-01T12:00:00.000Z, with the +0000
     * offset written as Z.
     */
    public static String format(final String elementName, final Date stamp) {
        return "x".equals(elementName) ?
                legacyFormat.get().format(stamp) :
                isoFormat.get().format(stamp).replace("+0000", "Z");
    }

    /**
     * Accepts stamps with or without milliseconds, and with Z or a numeric offset.
     */
    public static Date parse(final String stamp) throws ParseException {
        // Modify date to match pattern
        String _stamp = stamp;
        // Z is swapped for +0000 and a colon in the offset is dropped first, so the suffix
        // length check below always sees a five-character offset.
        _stamp = _stamp.replace("Z", "+0000");
        _stamp = _stamp.replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
        // Keep only the first three fractional digits, which the pattern reads as milliseconds
        _stamp = _stamp.replaceFirst("(\\.\\d{3})\\d+", "$1");

        // E.g. 2024-01-01T12:00:00+0000 becomes 2024-01-01T12:00:00.000+0000. Fewer than five
        // characters throws StringIndexOutOfBoundsException, not ParseException.
        if (!_stamp.contains(".")) {
            // Insert zero milliseconds before the five-character zone offset
            _stamp = _stamp.substring(0, _stamp.length() - 5) + ".000" + _stamp.substring(_stamp.length() - 5);
        }

        return isoFormat.get().parse(_stamp);
    }

    public static Date parseLegacy(final String stamp) throws ParseException {
        return legacyFormat.get().parse(stamp);
    }

    public static Timestamp parseTimestamp(final String stamp) throws ParseException {
        return Timestamp.ofDate(parse(stamp));
    }

}
