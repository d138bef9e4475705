package im.crisp.client.internal.scheduling;

import java.util.Arrays;
import java.util.List;

/**
 * Quote stripping for session segment values.
 */
public final class QuoteTrimmer {

    /**
     * Single and double quotes are interchangeable, so 'x" is also stripped.
     */
    private static final List<Character> QUOTES = Arrays.asList('\'', '"');

    /**
     * Remove eventual quotes surrounding the value.
     *
     * @param segment Raw session segment value to trim
     *
     * @throws IllegalArgumentException if the segment is empty or would become empty after quote-stripping
     * @return              {@link String} without quotes
     */
    public static String stripQuotes(final String segment) throws IllegalArgumentException {
        final int sessionSegmentLength = segment.length();
        // A null segment throws a NullPointerException before this check.
        if (sessionSegmentLength == 0) {
            throw new IllegalArgumentException("Trying to set empty session segment, ignoring...");
        }
        final char startQuote = segment.charAt(0);
        final char endQuote = segment.charAt(sessionSegmentLength - 1);
        // Only one pair of quotes is removed, and only when both ends are quotes; "x stays
        // unchanged.
        if (QUOTES.contains(startQuote) && QUOTES.contains(endQuote)) {
            // Lengths 1 and 2, such as a lone quote or "", leave nothing once stripped.
            if (sessionSegmentLength < 3) {
                throw new IllegalArgumentException(
                    "Session segment \""
                    + segment
                    + "\" is empty after trimming quotes (' or \"), ignoring..."
                );
            }
            return segment.substring(1, sessionSegmentLength - 1);
        }

        return segment;
    }
}
