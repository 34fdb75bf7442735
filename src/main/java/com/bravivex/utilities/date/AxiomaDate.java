package com.bravivex.utilities.date;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * A calendar day, taken from a {@link Date} in the default time zone.
 */
public class AxiomaDate {

    private final LocalDate day_;

    /**
     * @param date the instant whose calendar day in the default time zone is kept
     */
    public AxiomaDate(Date date) {
        day_ = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Counts calendar days, so daylight-saving changes do not shift the result.
     *
     * @param other the earlier day
     * @return the number of days from {@code other} to this day, negative if this day is earlier
     */
    public int getDaysSince(AxiomaDate other) {
        return (int) (day_.toEpochDay() - other.day_.toEpochDay());
    }
}
