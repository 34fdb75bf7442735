package com.bravivex.portfolioprecision.dbdao.util;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Utilities interface to assist DAO in retrieving BENCHMARKS from Axioma database using deprecated
 * parameters (url).
 */

public interface IDatabaseBenchmarkReaderUtils
{
    /**
     * Get the set of benchmark names available for user.
     *
     * @param url
     *            database url
     * @param appUserId
     *            used to find the available benchmarks
     * @param description
     *            user or AxiomaMDA description
     * @param date
     *            to find available user benchmarks
     * @return set of benchmark names and ids available for this database connection.
     * @deprecated Use IDatabaseBenchmarkReaderUtils#getBenchmarkNamesForDate(IDataConnection conn, Date date)
     */

    @Deprecated
    Set<String> getBenchmarkNamesForDate(String url, String appUserId, String description, Date date);


    /**
     * Get a map of benchmark names to benchmark (index) ids
     *
     * @param url
     *            database url
     * @param appUserId
     *            used to find the available benchmarks
     * @param description
     *            used to find the available benchmarks
     * @param date
     *            to find available user benchmarks
     * @return Map containing AxiomaIdentifier and Axioma names (descriptions) for all benchmarks loaded for the user.
     * @deprecated Use IDatabaseBenchmarkReaderUtils#getBenchmarkNamesAndTypesForDate(IDataConnection conn, Date date)
     */
    @Deprecated
    Map<String, String> getBenchmarkNamesAndTypesForDate(String url, String appUserId, String description, Date date);


    /**
     * Get the set of benchmark names available for this connection
     *
     * @param conn
     *            The {@link IDataConnection} that defines the connection information and connections
     * @param date
     *            to find available user benchmarks
     * @return set of benchmark names available for this database connection.
     */
    Set<String> getBenchmarkNamesForDate(IDataConnection conn, Date date);

    /**
     * Get a map of benchmark names to benchmark (index) ids
     *
     * @param conn
     *            The {@link IDataConnection} that defines the connection information and connections
     * @param date
     *            to find available user benchmarks
     * @return Map containing AxiomaIdentifier and Axioma names (descriptions) for all benchmarks loaded for the user.
     */
    Map<String, String> getBenchmarkNamesAndTypesForDate(IDataConnection conn, Date date);

    /**
     * Get the set of benchmark names and ids for benchmarks available for this user and connection
     *
     * @param conn
     *            The {@link IDataConnection} that defines the connection information and connections
     * @param date
     *            to find available user benchmarks
     * @param closestFileDays
     *            Number of days before the date to look back
     * @return Map containing AxiomaIdentifier and Axioma names (descriptions) for all benchmarks loaded for the user.
     */
    Map<String, String> getBenchmarkNamesAndTypesForDate(IDataConnection conn, Date date, int closestFileDays);

}
