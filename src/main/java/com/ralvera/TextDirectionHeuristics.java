package com.ralvera;

import java.util.Locale;

/**
 * Predicates telling whether a text is to be treated as right-to-left.
 * Heuristics report a direction as 0 (RTL), 1 (LTR) or 2 (unknown).
 */
public final class TextDirectionHeuristics {

    // Direction of a Character directionality, counting embedding and override marks too
    static int directionOfTextOrFormat(int directionality) {
        // The cases are Character directionality constants: 0 is LEFT_TO_RIGHT, 14 and 15 are the
        // LTR embedding and override marks, 1 and 2 are RTL and Arabic RTL, 16 and 17 are the RTL
        // embedding and override marks.
        switch (directionality) {
            case 0:
            case 14:
            case 15:
                return 1;
            case 1:
            case 2:
            case 16:
            case 17:
                return 0;
            default:
                return 2;
        }
    }

    // Direction of a Character directionality, counting strong characters only
    static int directionOfText(int directionality) {
        // Same mapping as above, but embedding and override marks count as unknown here.
        switch (directionality) {
            case 0:
                return 1;
            case 1:
            case 2:
                return 0;
            default:
                return 2;
        }
    }

    /**
     * An object that implements a directionality estimation heuristic. This is
     * just a stateless strategy class with the sole method executing the
     * heuristic.
     */
    interface DirectionHeuristic {

        /**
         * Estimates the direction of the given char sequence.
         *
         * @param text
         *            {@link CharSequence} containing the text to be checked
         * @param length
         *            {@link int} The number of characters to check.
         * @return {@code int} 0 for RTL, 1 for LTR, 2 if a direction cannot be
         *         determined from the characters.
         */
        int resolveDirection(CharSequence text, int length);
    }

    /**
     * Checks if the first strongly directional character (including embedding
     * and override marks) determines the direction, ignoring inbetweening
     * characters. If no such character is found, then the direction is unknown.
     *
     */
    static final class FirstStrongDirectionHeuristic implements DirectionHeuristic {

        public static final FirstStrongDirectionHeuristic FIRST_STRONG = new FirstStrongDirectionHeuristic();

        private FirstStrongDirectionHeuristic() {}

        @Override
        public int resolveDirection(final CharSequence text, final int length) {
            // Stays 2 until a character decides the direction, so empty text or length 0 gives
            // unknown.
            int result = 2;
            final int count = 0 + length;
            // Stops at the first decisive character. For "123 abc" the digits give 2 and 'a' gives
            // 1.
            for (int i = 0; i < count && result == 2; i++) {
                // Reads chars, not code points, so a supplementary character is checked as two
                // surrogates, and each surrogate gives unknown.
                result = directionOfTextOrFormat(Character.getDirectionality(text.charAt(i)));
            }
            return result;
        }

    }

    /**
     * An abstract universal (reusable) implementation of a TextDirectionAlgorithm.
     * A concrete subclass need only implement {@link #isRtlDefault}.
     *
     */
    abstract static class AbstractTextDirection implements CharPredicate {

        private final DirectionHeuristic heuristic;

        public AbstractTextDirection(final DirectionHeuristic heuristic) {
            this.heuristic = heuristic;
        }

        /**
         * Returns the default direction
         *
         * @return true if the default check is RTL, false otherwise.
         */
        protected abstract boolean isRtlDefault();

        @Override
        public final boolean containsChar(final CharSequence text, final int length) {
            // Rejects null text or a length outside 0..text.length() before the heuristic reads
            // any chars.
            if (text == null || length < 0 || text.length() - length < 0) {
                throw new IllegalArgumentException();
            }
            // With no heuristic the text is never inspected, and only the fallback direction
            // decides.
            if (heuristic == null) {
                return isRtlDefault();
            }
            // A heuristic that cannot tell (2) falls back to the default direction, just like a
            // null heuristic.
            switch (heuristic.resolveDirection(text, length)) {
                case 0:
                    return true;
                case 1:
                    return false;
                default:
                    return isRtlDefault();
            }
        }
    }

    /**
     * Algorithm that uses the given heuristic and falls back on a fixed direction.
     *
     */
    static final class SimpleDirection extends AbstractTextDirection {

        private final boolean rtl;

        private SimpleDirection(final DirectionHeuristic heuristic, final boolean rtl) {
            super(heuristic);
            this.rtl = rtl;
        }

        @Override
        protected boolean isRtlDefault() {
            return rtl;
        }
    }

    /**
     * Algorithm that uses the default direction of the {@code Locale}. This is a
     * generic rule, not the bidi algorithm using the first-strong heuristic.
     *
     */
    static final class LocaleDefaultDirection extends AbstractTextDirection {
        public static final LocaleDefaultDirection INSTANCE = new LocaleDefaultDirection();

        public LocaleDefaultDirection() {
            // A null heuristic makes containsChar depend only on the current default locale, read
            // on every call.
            super(null);
        }

        @Override
        protected boolean isRtlDefault() {
            // 1 stands for a right-to-left locale
            return LocaleDirection.getTextDirection(Locale.getDefault()) == 1;
        }
    }

    static final class AnyStrongDirectionHeuristic implements DirectionHeuristic {

        /**
         * With true, any RTL char returns RTL at once, and an LTR-only text gives LTR. With false
         * the roles are swapped.
         */
        public static final AnyStrongDirectionHeuristic ANY_STRONG_RTL = new AnyStrongDirectionHeuristic(true);
        public static final AnyStrongDirectionHeuristic ANY_STRONG_LTR_INSTANCE = new AnyStrongDirectionHeuristic(false);

        private final boolean lookForRtl;

        private AnyStrongDirectionHeuristic(final boolean lookForRtl) {
            this.lookForRtl =lookForRtl;
        }

        @Override
        public int resolveDirection(final CharSequence text, final int length) {
            // Records whether a strong char of the other direction was seen, so the result is not
            // left unknown.
            boolean haveUnlookedFor = false;
            final int count = 0 + length;
            for (int i = 0; i < count; i++) {
                switch (directionOfText(Character.getDirectionality(text.charAt(i)))) {
                    case 0 :
                        if (lookForRtl) {
                            return 0;
                        }
                        haveUnlookedFor = true;
                        break;
                    case 1 :
                        if (lookForRtl) {
                            haveUnlookedFor = true;
                            break;
                        }
                        return 1;
                    default:
                        break;
                }
            }
            if (haveUnlookedFor) {
                // For example, with true, "abc" gives 1, "abc א" gives 0 and "123" gives 2.
                return lookForRtl ? 1 : 0;
            }
            return 2;
        }
    }

    /**
     * Static singleton instances.
     */
    public static final CharPredicate LTR_NO_HEURISTIC = new SimpleDirection(null, false);
    /**
     * These instances ignore the text. They still throw on invalid arguments.
     */
    public static final CharPredicate RTL_NO_HEURISTIC = new SimpleDirection(null, true);

    public static final CharPredicate FIRST_STRONG_LTR = new SimpleDirection(FirstStrongDirectionHeuristic.FIRST_STRONG, false);
    public static final CharPredicate FIRST_STRONG_RTL = new SimpleDirection(FirstStrongDirectionHeuristic.FIRST_STRONG, true);

    public static final CharPredicate ANY_STRONG_LTR = new SimpleDirection(AnyStrongDirectionHeuristic.ANY_STRONG_RTL, false);

    /*
     * Direction of the default locale, whatever the text.
     */
    public static final CharPredicate LOCALE_DEFAULT = LocaleDefaultDirection.INSTANCE;
}
