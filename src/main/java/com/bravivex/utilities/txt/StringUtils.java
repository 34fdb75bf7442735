package com.bravivex.utilities.txt;

/**
 * String helpers for parsing delimited files.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Trims a text, removes one pair of enclosing double quotes and trims again.
     *
     * @param s the text, may be null
     * @return the text without quotes, or null if it is null, empty or {@code ""}
     */
    public static String trimStringQuotes(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        if (t.length() >= 2 && t.charAt(0) == '"' && t.charAt(t.length() - 1) == '"') {
            t = t.substring(1, t.length() - 1).trim();
        }
        return t.isEmpty() ? null : t;
    }

    /**
     * Removes everything up to and including the last occurrence of a character:
     * ("RM.EQ-Style", '.') gives "EQ-Style".
     *
     * @param s the text, may be null
     * @param c the character
     * @return the rest of the text, or the text unchanged if it does not hold the character
     */
    public static String removePrefixBeforeCharacter(String s, char c) {
        if (s == null) {
            return null;
        }
        return s.substring(s.lastIndexOf(c) + 1);
    }
}
