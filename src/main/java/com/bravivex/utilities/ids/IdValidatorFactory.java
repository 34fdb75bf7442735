package com.bravivex.utilities.ids;

/**
 * Check-digit validators for security identifiers.
 */
public final class IdValidatorFactory {

    /**
     * Checks one kind of identifier.
     */
    public interface IdValidator {

        /**
         * @param id the identifier, may be null
         * @return true if {@code id} is a complete identifier whose check digit is correct
         */
        boolean isValid(String id);
    }

    /**
     * SEDOL: 7 characters, six digits or consonants followed by a check digit, with weights
     * 1, 3, 1, 7, 3, 9 and check digit (10 - sum mod 10) mod 10.
     */
    public static final IdValidator SEDOL_VALIDATOR = new IdValidator() {
        private final int[] weights_ = {1, 3, 1, 7, 3, 9};

        @Override
        public boolean isValid(String id) {
            if (id == null || id.length() != 7 || !Character.isDigit(id.charAt(6))) {
                return false;
            }
            int sum = 0;
            for (int i = 0; i < 6; i++) {
                int v = charValue(id.charAt(i));
                if (v < 0 || "AEIOU".indexOf(id.charAt(i)) >= 0) {
                    return false;
                }
                sum += v * weights_[i];
            }
            return (10 - sum % 10) % 10 == id.charAt(6) - '0';
        }
    };

    /**
     * CUSIP: 9 characters, eight digits, letters or '*', '@', '#' followed by a check digit
     * computed by the modulus 10 double-add-double method.
     */
    public static final IdValidator CUSIP_VALIDATOR = new IdValidator() {
        @Override
        public boolean isValid(String id) {
            if (id == null || id.length() != 9 || !Character.isDigit(id.charAt(8))) {
                return false;
            }
            int sum = 0;
            for (int i = 0; i < 8; i++) {
                char c = id.charAt(i);
                int v = c == '*' ? 36 : c == '@' ? 37 : c == '#' ? 38 : charValue(c);
                if (v < 0) {
                    return false;
                }
                if (i % 2 == 1) {
                    v *= 2;
                }
                sum += v / 10 + v % 10;
            }
            return (10 - sum % 10) % 10 == id.charAt(8) - '0';
        }
    };

    private IdValidatorFactory() {
    }

    /**
     * Digits count 0-9 and upper-case letters 10-35; anything else gives -1.
     */
    private static int charValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'Z') {
            return c - 'A' + 10;
        }
        return -1;
    }
}
