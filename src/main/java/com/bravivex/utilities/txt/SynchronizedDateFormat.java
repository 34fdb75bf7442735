package com.bravivex.utilities.txt;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A {@link SimpleDateFormat} that can be shared between threads: formatting and parsing are
 * synchronized on the instance.
 */
public class SynchronizedDateFormat extends SimpleDateFormat {

    private static final long serialVersionUID = 1L;

    /**
     * @param pattern the date pattern, in the default locale
     */
    public SynchronizedDateFormat(String pattern) {
        super(pattern);
    }

    /**
     * @param pattern the date pattern
     * @param locale the locale of month and day names
     */
    public SynchronizedDateFormat(String pattern, Locale locale) {
        super(pattern, locale);
    }

    @Override
    public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
        return super.format(date, toAppendTo, pos);
    }

    @Override
    public synchronized Date parse(String text, ParsePosition pos) {
        return super.parse(text, pos);
    }
}
