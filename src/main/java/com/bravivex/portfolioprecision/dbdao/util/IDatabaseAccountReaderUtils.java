package com.bravivex.portfolioprecision.dbdao.util;

import com.bravivex.portfolioprecision.Account;

import java.util.Date;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * Database getter methods for the Account (Portfolio) object.
 * 
 */
public interface IDatabaseAccountReaderUtils
{

  /**
   * @deprecated
   *
   * Returns the names of accounts that have HOLDINGS on the specified date.
   *
   * @param dbConnectionStr URL String to the database.
   * @param dbUserId User Id to the database.
   * @param dbPassword Password String to the database.
   * @param positionDate
   * @return The account names in alphabetical order.
   */
  @Deprecated
  public Set<String> getAccountNamesForDate(String dbConnectionStr, String dbUserId, String dbPassword, Date positionDate);

  /**
   * @deprecated
   *
   * Returns the dates for which there is data for the passed in accountName.
   *
   * @param dbConnectionStr URL String to the database.
   * @param dbUserId User Id to the database.
   * @param dbPassword Password String to the database.
   * @param accountName The name of the account.
   * @param startDate The beginning date after which dates should be returned (inclusive).
   * @param endDate The ending date before which dates should be returned (inclusive).
   * @return A set of dates for the account.
   */
  @Deprecated
  public SortedSet<LocalDate> getAccountDates(String dbConnectionStr, String dbUserId, String dbPassword, String accountName, LocalDate startDate, LocalDate endDate);

  /**
   * Returns the names of accounts available on the database, ordered by name.
   *
   * @param connection
   * @return The account names.
   */
  public Set<String> getAccountNames(IDataConnection connection);

  /**
   * Returns the names of accounts that have HOLDINGS on the specified date.
   *
   * @param connection
   * @param positionDate
   * @return The account names in alphabetical order.
   */
  public Set<String> getAccountNamesForDate(IDataConnection connection, Date positionDate);

  /**
   * Returns the dates for which there is data for the passed in accountName.
   *
   * @param connection
   * @param accountName The name of the account.
   * @param startDate The beginning date after which dates should be returned (inclusive).
   * @param endDate The ending date before which dates should be returned (inclusive).
   * @return A set of dates for the account.
   */
  public SortedSet<LocalDate> getAccountDates(IDataConnection connection, String accountName, LocalDate startDate, LocalDate endDate);

  /**
   * Takes the account by name through an IDataConnection. The name-and-password overloads above
   * are deprecated, and new methods here follow the IDataConnection form.
   */
  public boolean isPortfolioWritable(IDataConnection dataConnection, String accountName);

  /**
   * Overload of getAccountNamesForDate(IDataConnection, Date) with an extra int dayOffset. In the
   * attribute reader, the matching dayOffset overload is documented as a number of days around the
   * given date.
   */
  public Set<String> getAccountNamesForDate(IDataConnection connection, Date positionDate, int dayOffset);

  /**
   * Returns the reference currency value for the account
   * 
   * @param connection
   * @param account
   * @return The reference currency value
   */
  public double getAccountReferenceValue(IDataConnection connection, Account account);
}
