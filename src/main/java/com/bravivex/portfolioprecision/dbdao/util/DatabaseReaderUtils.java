package com.bravivex.portfolioprecision.dbdao.util;

import java.util.Set;

import org.joda.time.LocalDate;

/**
 * DatabaseReaderUtils contains convenience methods to DatabaseReader
 * 
 *
 */
public class DatabaseReaderUtils extends DatabaseUtils {

	/**
	 * Returns the set of factor risk model names active on the date provided
	 * 
	 * @param conn
	 *            Object containing database connection parameters
	 * @param date
	 *            Date to retrieve factor risk model names for
	 * @return set of factor risk model names
	 */
	public static Set<String> getFactorRiskModelNamesForDate(IDataConnection conn, LocalDate date) {
		// Using the date as both start and end narrows the range query to one day.
		return getFactorRiskModelNamesForDate(conn, date, date);
	}
	
	/**
	 * Returns the set of factor risk model names active during the date range provided
	 * 
	 * @param conn
	 *            Object containing database connection parameters
	 * @param startDate
	 *            Start LocalDate
	 * @param endDate
	 *            End LocalDate
	 * @return set of factor risk model names
	 */
	public static Set<String> getFactorRiskModelNamesForDate(IDataConnection conn, LocalDate startDate, LocalDate endDate) {
		
		// This must precede the read of dctx_, since the static controller is shared and may
		// belong to another connection.
		getDatabaseConnection(conn);
		Set<String> models = dctx_.getActiveFactorRiskModelNames(startDate, endDate);

		return models;
	}
}
