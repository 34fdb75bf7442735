package com.bravivex.utilities.date;

import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneId;
import java.util.Date;

/**
 * Calendar helpers.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Tells whether a 29 February falls in the 365 days that end at {@code now}, that is after
     * {@code now} minus 365 days and on or before {@code now}, in the default time zone.
     *
     * @param now the last day of the window
     * @return true if the window holds a leap day
     */
    public static boolean previous365DaysHasALeapYear(Date now) {
        LocalDate end = now.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate start = end.minusDays(365);
        for (int year = start.getYear(); year <= end.getYear(); year++) {
            if (LocalDate.of(year, Month.JANUARY, 1).isLeapYear()) {
                LocalDate leapDay = LocalDate.of(year, Month.FEBRUARY, 29);
                if (leapDay.isAfter(start) && !leapDay.isAfter(end)) {
                    return true;
                }
            }
        }
        return false;
    }
}
