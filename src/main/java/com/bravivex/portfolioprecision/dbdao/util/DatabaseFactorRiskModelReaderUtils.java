package com.bravivex.portfolioprecision.dbdao.util;

import com.axioma.model.riskmodel.FactorRiskModel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * DatabaseFactorRiskModelReaderUtils contains convenience methods to read
 * factor risk models from a database.
 * 
 *
 */
public class DatabaseFactorRiskModelReaderUtils extends DatabaseReaderUtils implements IDatabaseFactorRiskModelReaderUtils {

	/**
	 * Returns a SortedSet of the dates on which the given factor exposure is
	 * available
	 * 
	 * @param conn
	 *            Object containing database connection parameters
	 * @param rmName
	 *            FRM name
	 * @param exposureName
	 *            Factor Exposure name
	 * @param startDate
	 *            Start LocalDate
	 * @param endDate
	 *            End LocalDate
	 * @return SortedSet of LocalDate
	 */
	public SortedSet<LocalDate> getFactorExposureDates(IDataConnection conn,
			String rmName, String exposureName, LocalDate startDate, LocalDate endDate) {
		// Refreshes the shared static controller for conn before dctx_ is read, because dctx_ may
		// have been built for a different connection.
		getDatabaseConnection(conn);
		return dctx_.getFactorExposureDates(rmName, exposureName, startDate, endDate);
	}

	/**
	 * Returns a set of factor risk model names for a given date.
	 * 
	 * @param conn
	 *            Object containing database connection parameters
	 * @param date
	 *            Date to retrieve factor risk models for
	 * @return set of factor risk model names
	 */
	public Set<String> getFactorRiskModelNamesForDate(IDataConnection conn, Date date) {
		// The Date's day fields are taken in the default time zone and its time of day is dropped
		// before delegating.
		return getFactorRiskModelNamesForDate(conn, LocalDate.fromDateFields(date));
	}
	
	/**
	 * Returns a map of factor risk model names and descriptions active for a given date.
	 * 
	 * @param conn
	 *            Object containing database connection parameters
	 * @param date
	 *            Date to retrieve factor risk models for
	 * @return map of factor risk model names and descriptions
	 */
	public Map<String, String> getFactorRiskModelNameAndDescription(IDataConnection conn, Date date){
		return getFactorRiskModelNameAndDescription(conn, LocalDate.fromDateFields(date));
	}
	
	/**
	 * Returns a map of factor risk model names and descriptions for the models
	 * available within closestFileDays before the given date. Models whose latest
	 * available date is not the given date get that latest date appended to the name.
	 * 
	 * @param conn
	 *            Object containing database connection parameters
	 * @param date
	 *            Date to retrieve factor risk models for
	 * @param closestFileDays
	 *            Number of days before the date to look back
	 * @return map of factor risk model names and descriptions
	 */
	public Map<String, String> getFactorRiskModelNameAndDescription(IDataConnection conn, Date date, int closestFileDays) {
		// Date becomes the end of the look-back window, and startDate lies closestFileDays before
		// it. For example, 5 puts startDate five days earlier, while a negative value puts
		// startDate after endDate.
		LocalDate endDate = LocalDate.fromDateFields(date);
		LocalDate startDate = endDate.minusDays(closestFileDays);
		// This call also refreshes the connection, and the loop below relies on it to read dctx_
		// without calling getDatabaseConnection again.
		Map<String, String> dateRmNames = getFactorRiskModelNameAndDescription(conn, startDate, endDate);

		Map<String, String> frmNameDescMap = new HashMap<String, String>();

		for (String rmId : dateRmNames.keySet()) {
			// The dates are queried per model over the same window, so this makes one extra
			// database call per model name.
			SortedSet<LocalDate> availDates = dctx_.getFactorRiskModelDates(rmId, startDate, endDate);
			// With no dates or an empty set, lastAvailDate stays null, and the model keeps its
			// plain name below.
			LocalDate lastAvailDate = (availDates != null && availDates.size() > 0) ? availDates.last() : null;
			// Joda prints LocalDate as yyyy-MM-dd, so a model last available before endDate gets
			// keyed as rmId + " -- " + that date.
			String val = (lastAvailDate == null || lastAvailDate.equals(endDate)) ? rmId : rmId + " -- " + lastAvailDate.toString();
			// Keys are display names from here on. A caller must strip the " -- date" suffix to
			// get the model name back.
			frmNameDescMap.put(val, dateRmNames.get(rmId));
		}
		return frmNameDescMap;
	}

	/**
	 * Returns a map of factor risk model names and descriptions for given date
	 * 
	 * @param conn
	 *            Object containing database connection parameters
	 * @param date
	 *            Date to retrieve factor risk model headers for
	 * @return map of factor risk model names and descriptions
	 */
	public static Map<String, String> getFactorRiskModelNameAndDescription(IDataConnection conn,
			LocalDate date) {
		getDatabaseConnection(conn);
		Map<String, String> frmNameDescMap = new HashMap<String, String>();
		// The same date serves as both ends of the range, limiting headers to that single day.
		Set<FactorRiskModel> frms = dctx_.getFactorRiskModelHeaders(null, date, date);
		for (FactorRiskModel frm : frms) {
			// In the HashMap a later header with an equal name overwrites the earlier description.
			frmNameDescMap.put(frm.getName(), frm.getDescription());
		}
		return frmNameDescMap;
	}

	/**
	 * Returns a map of factor risk model names and descriptions for given date
	 * range
	 * 
	 * @param conn
	 *            Object containing database connection parameters
	 * @param startDate
	 *            Start LocalDate
	 * @param endDate
	 *            End LocalDate
	 * @return map of factor risk model names and descriptions
	 */
	public static Map<String, String> getFactorRiskModelNameAndDescription(IDataConnection conn,
			LocalDate startDate, LocalDate endDate) {
		getDatabaseConnection(conn);
		Map<String, String> frmNameDescMap = new HashMap<String, String>();
		Set<FactorRiskModel> frms = dctx_.getFactorRiskModelHeaders(null, startDate, endDate);
		for (FactorRiskModel frm : frms) {
			frmNameDescMap.put(frm.getName(), frm.getDescription());
		}
		return frmNameDescMap;
	}

	/**
	 * Returns a set of LocalDate 
	 * @param conn Object containing database connection parameters
	 * @param rmName Name of FRM
	 * @param startDate Start LocalDate
	 * @param endDate End LocalDate
	 * @return LocalDate set
	 */
	public Set<LocalDate> getFactorRiskModelDates(IDataConnection conn, String rmName, LocalDate startDate,
			LocalDate endDate) {
		// Delegates to the static variant, which differs only in name casing.
		return getFactorRiskmodelDates(conn, rmName, startDate, endDate);
	}
	
	/**
	 * Returns the set of dates on which the given factor risk model is available
	 * within the date range.
	 * 
	 * @param conn Object containing database connection parameters
	 * @param riskmodelName FRM name 
	 * @param startDate Start LocalDate
	 * @param endDate End LocalDate
	 * @return LocalDate set
	 */
	public static Set<LocalDate> getFactorRiskmodelDates(IDataConnection conn, String riskmodelName, LocalDate startDate,
			LocalDate endDate) {
		getDatabaseConnection(conn);
		return dctx_.getFactorRiskModelDates(riskmodelName, startDate, endDate);
	}
		
	/**
	 * Return factor risk models for a given date
	 * 
	 * @param conn Object containing database connection parameters
	 * @param date Date to retrieve factor risk model headers for
	 * @return set of factor risk model objects for the date specified
	 */
	public static Set<FactorRiskModel> getFactorRiskModelHeaders(
			IDataConnection conn, LocalDate date) {
		getDatabaseConnection(conn);
		return dctx_.getFactorRiskModelHeaders(null, date, date);
	}
	
	//Methods below are deprecated
	@Deprecated
	public Map<String, String> getFactorRiskModelNameAndDescription(String dburl, String dbuserid, String dbpwd,
			Date date) {
		// Each deprecated overload always throws. A caller must pass an IDataConnection instead.
		throw new UnsupportedOperationException("Using deprecated data connection. IDataConnection is now required.");
	}
	
	@Deprecated
	public Set<String> getFactorRiskModelNamesForDate(String dburl, String dbuserid, String dbpwd, Date date) {
		throw new UnsupportedOperationException("Using deprecated data connection. IDataConnection is now required.");
	}
	
	@Deprecated
	public Set<LocalDate> getFactorRiskModelDates(String dburl, String userId, String pwd, String rmName, LocalDate startDate, LocalDate endDate) {
		throw new UnsupportedOperationException("Using deprecated data connection. IDataConnection is now required.");
	}

	@Deprecated
	public SortedSet<LocalDate> getFactorExposureDates(String dburl, String dbuserId,String pwd,String rmName, String exposureName, LocalDate startDate, LocalDate endDate) {
		throw new UnsupportedOperationException("Using deprecated data connection. IDataConnection is now required.");
	}
}
