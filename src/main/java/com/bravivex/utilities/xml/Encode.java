package com.bravivex.utilities.xml;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Date;

/**
 * XML text helpers: entity escaping and the yyyyMMdd date form used in workspace and DAO XML.
 */
public final class Encode {

    private static final DateTimeFormatter XML_DATE = DateTimeFormatter.ofPattern("uuuuMMdd")
            .withResolverStyle(ResolverStyle.STRICT);

    private Encode() {
    }

    /**
     * Escapes the characters that XML text and attribute values cannot hold as they are:
     * {@code & < > " '}.
     *
     * @param s the text, may be null
     * @return the escaped text; "" for null
     */
    public static String encodeXmlEntities(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Reads a yyyyMMdd date as the start of that day in the default time zone.
     *
     * @param s the date text, may be null
     * @return the date, or null for null
     * @throws IllegalArgumentException if the text is not a valid yyyyMMdd date
     */
    public static Date getXmlDate(String s) {
        if (s == null) {
            return null;
        }
        try {
            LocalDate day = LocalDate.parse(s.trim(), XML_DATE);
            return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("invalid date \"" + s + "\", expected yyyyMMdd", e);
        }
    }

    /**
     * Writes a date as yyyyMMdd in the default time zone.
     *
     * @param date the date, may be null
     * @return the date text, or null for null
     */
    public static String getXmlDate(Date date) {
        if (date == null) {
            return null;
        }
        return XML_DATE.format(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }
}
