package com.bravivex.portfolioprecision.dbdao.util;

import com.axioma.model.account.AbstractPortfolio;
import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.dbdao.ADataMasterProviderDAO;
import com.bravivex.portfolioprecision.providers.Provider;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * Reads account names, dates, write permission and reference values through dctx_.
 */
public class DatabaseAccountReaderUtils extends DatabaseReaderUtils implements IDatabaseAccountReaderUtils {

	/**
	 * @param conn connection for the DB
	 * @param date date to get accounts for
	 * @return all account names for the given date
	 */
	public Set<String> getAccountNamesForDate(IDataConnection conn, Date date) {
		return getAccountNamesForDate(conn, LocalDate.fromDateFields(date));
	}

	/**
	 * Returns the names of the accounts available within the lookback window ending at the
	 * specified date. Names whose most recent date in the window is not the specified date
	 * get that most recent date appended (" -- date").
	 * 
	 * @param closestFileDays number of days to lookup the most recent date from the specified date
	 */
	public Set<String> getAccountNamesForDate(IDataConnection conn, Date date, int closestFileDays) {
		LocalDate endDate = LocalDate.fromDateFields(date);
		// For example, closestFileDays 3 with the 10th as the date starts the window on the 7th.
		LocalDate startDate = endDate.minusDays(closestFileDays);
		// This overload calls getDatabaseConnection, so dctx_ is set before the loop below uses
		// it.
		Set<String> dateAttrs = getAccountNamesForDate(conn, startDate, endDate);
		// LinkedHashSet keeps the order in which dateAttrs returns the names.
		Set<String> attrs = new LinkedHashSet<String>();
		for (String attrId : dateAttrs) {
			// get the most recent date within the lookback window
			SortedSet<LocalDate> availDates = dctx_.getPortfolioDates(attrId, startDate, endDate);
			LocalDate lastAvailDate = (availDates!=null && availDates.size()>0) ? availDates.last() : null;
			// A portfolio whose latest date in the window is before endDate appears as its name
			// followed by " -- " and that date.
			String val = (lastAvailDate == null || endDate.equals(lastAvailDate)) ? attrId : (attrId + " -- " + lastAvailDate.toString());
			attrs.add(val);
		}
		return attrs;
	}

	/** 
	 * Returns all dates between startDate and endDate for which the specified portfolio is available.
	 */
	public SortedSet<LocalDate> getAccountDates(IDataConnection conn, String portfolioId,
			LocalDate startDate, LocalDate endDate) {
		getDatabaseConnection(conn);
		return dctx_.getPortfolioDates(portfolioId, startDate, endDate);
	}

	public Set<String> getAccountNames(IDataConnection conn) {
		getDatabaseConnection(conn);
		Set<String> portfolioNames = dctx_.getPortfolioNames();
		return portfolioNames;
	}

	// helpers
	
	/**
	 * @param conn connection for the DB
	 * @param date date to get accounts for
	 * @return all account names for the given date
	 */
	public static Set<String> getAccountNamesForDate(IDataConnection conn, LocalDate date) {
		return getAccountNamesForDate(conn, date, date);
	}

	/**
	 * @param conn connection for the DB
	 * @param startDate first date of the range
	 * @param endDate last date of the range
	 * @return all account names for the given date range
	 */
	public static Set<String> getAccountNamesForDate(IDataConnection conn, LocalDate startDate, LocalDate endDate) {
		
		getDatabaseConnection(conn);
		Set<AbstractPortfolio> portfolioHeaders = dctx_.getPortfolioHeaders(null, startDate, endDate);
		
		Set<String> portfolioNames = getNamesFromAbstractIdentities((Set) portfolioHeaders);
		return portfolioNames;
	}
	
	/**
	 * Checks permissions to see if the portfolio is writable by the calling user.
	 * 
	 * @param conn connection for the DB
	 * @param portfolioId portfolio to check
	 * 
	 * @return true if writable, false otherwise
	 */
	public boolean isPortfolioWritable(IDataConnection conn, String portfolioId) {
		getDatabaseConnection(conn);
		return dctx_.userCanWritePortfolio(portfolioId);
	}
	
	/* Deprecated stuff */

	@Override
	@Deprecated
	public Set<String> getAccountNamesForDate(String dburl, String userId, String pwd, Date date) {
		// The deprecated overloads always throw; callers must pass an IDataConnection.
		throw new UnsupportedOperationException("Using deprecated data connection. IDataConnection is now required.");
	}

	@Override
	@Deprecated
	public SortedSet<LocalDate> getAccountDates(String dburl, String userId, String pwd, 
			String portfolioId, LocalDate startDate, LocalDate endDate) {
		throw new UnsupportedOperationException("Using deprecated data connection. IDataConnection is now required.");
	}

	public double getAccountReferenceValue(IDataConnection conn, Account account) {
		Provider provider = account.getProvider();
		boolean isUserAuth = false;
		// For a data master provider, its user-auth flag is passed when the connection is opened;
		// other providers pass false.
		if (provider != null && provider instanceof ADataMasterProviderDAO) {
			isUserAuth=((ADataMasterProviderDAO)provider).isUserAuth();
		}
		getDatabaseConnection(conn, isUserAuth);
		return AccountReferenceValueUtils.getAccountReferenceValue(dctx_, account);
	}
	
	
}
