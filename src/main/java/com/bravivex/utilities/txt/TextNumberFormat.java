package com.bravivex.utilities.txt;

import org.apache.log4j.Logger;

/**
 * The number formats of delimited files, one per value of the {@code number-format} DAO property.
 */
public enum TextNumberFormat {

    /** "1234.56 or 1,234.56". */
    US("1234.56 or 1,234.56", '.', ","),
    /** "1234,56 or 1.234,56". */
    COMMA_DOT("1234,56 or 1.234,56", ',', "."),
    /** "1234,56 or 1 234,56"; no-break spaces also group. */
    COMMA_SPACE("1234,56 or 1 234,56", ',', " \u00a0\u202f"),
    /** "1234.56 or 1'234.56". */
    DOT_APOSTROPHE("1234.56 or 1'234.56", '.', "'");

    private static final Logger LOG = Logger.getLogger(TextNumberFormat.class);

    private final String label_;
    private final char decimalSeparator_;
    private final String groupingSeparators_;

    TextNumberFormat(String label, char decimalSeparator, String groupingSeparators) {
        label_ = label;
        decimalSeparator_ = decimalSeparator;
        groupingSeparators_ = groupingSeparators;
    }

    /**
     * @return the decimal separator
     */
    public char getDecimalSeparator() {
        return decimalSeparator_;
    }

    /**
     * The characters that group digits, each of which is dropped when a number is parsed.
     */
    String getGroupingSeparators() {
        return groupingSeparators_;
    }

    /**
     * The format with a {@code number-format} label; US for null or an unknown label.
     */
    static TextNumberFormat forLabel(String label) {
        if (label == null) {
            return US;
        }
        for (TextNumberFormat format : values()) {
            if (format.label_.equals(label.trim())) {
                return format;
            }
        }
        LOG.warn("unknown number format \"" + label + "\"; " + US.label_ + " is used");
        return US;
    }
}
