package com.bravivex.portfolioprecision.dbdao.util;

import java.util.Date;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * Utilities interface to assist DAO in retrieving CLASSIFICATIONS from Axioma database.
 *
 */

public interface IDatabaseClassificationReaderUtils
{
    /**
     * Get the set of classifications available for user.
     * @param url
     *            database url
     * @param appUserId
     *            used to find the available classifications
     * @param description
     *            used to find the available classifications
     * @param date
     *            to find available user classifications
     * @return Set of AxiomaIdentifier and Classification names (descriptions) for all classifications loaded for the user.
     * @deprecated Use IDatabaseClassificationReaderUtils#getClassificationNamesForDate(IDataConnection conn, Date date)
     */
    @Deprecated
    Set<String> getClassificationNamesForDate(String url, String appUserId, String description, Date date);

    /**
     * Get the set of user classifications available for this user and connection
     *
     * @param conn
     *            The {@link IDataConnection} that defines the connection information and connections
     * @param date
     *            to find available user classifications
     * @return the set of user classification names loaded for this date
     */
    Set<String> getClassificationNamesForDate(IDataConnection conn, Date date);

    /**
     * Get the set of user classification names and ids for the classifications available for this user and connection
     *
     * @param conn
     *            The {@link IDataConnection} that defines the connection information and connections
     * @param date
     *            to find available user classifications
     * @return the set of user classification names loaded for this date
     */
    Set<String> getCustomClassificationNamesForDate(IDataConnection conn, Date date);

    /**
     * Get the set of user classification names and ids for the classifications available for this user and connection
     *
     * @param conn
     *            The {@link IDataConnection} that defines the connection information and connections
     * @param date
     *            to find available user classification
     * @param closestFileDays
     *            Number of days before the date to look back
     * @return the set of user classification names loaded for this date
     */
    Set<String> getCustomClassificationNamesForDate(IDataConnection conn, Date date, int closestFileDays);

    /**
     * Get the sorted set of all the classification dates inside the duration calculated from start and end.
     *
     * @param conn
     *            The information on how to connect to the database.
     * @param classificationId
     *            The classification to get the dates for.
     * @param startDate
     *            The starting date of the duration.
     * @param endDate
     *            The ending date of the duration.
     * @return The sorted set of all classification dates inside the given duration.
     */
    SortedSet<LocalDate> getClassificationDates(IDataConnection conn, String classificationId, LocalDate startDate, LocalDate endDate);
}
