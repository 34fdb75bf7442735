package com.bravivex.portfolioprecision.dbdao.util;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * Database getter methods for the Attribute object.
 *
 */
public interface IDatabaseAttributeReaderUtils
{

  /**
   * attribute prefix for Axioma attributes
   */
  public static final String ATTRIBUTE_PREFIX_AXIOMA = "axioma.";
  /**
   * attribute prefix for GICS
   */
  public static final String ATTRIBUTE_PREFIX_GICS = "GICS.";

  /**
   * attribute prefix for TSEC labels.
   */
  public static final String ATTRIBUTE_PREFIX_TSEC = "TSEC.";

  /**
   * Like the other prefixes, this one ends in a dot, so a full attribute name is prefix plus
   * label, e.g. "ICB." followed by the label. Each prefix keeps its own case: "axioma." is lower
   * case and the others are upper case. Code that builds or matches names with these constants
   * must use them exactly as written.
   */
  public static final String ATTRIBUTE_PREFIX_ICB = "ICB.";

  /**
   * @deprecated
   *
   * Returns the names of all returns attributes that have data on the specified date.
   *
   * @param dbConnectionStr URL String to the database.
   * @param dbUserId User Id to the database.
   * @param dbPassword Password String to the database.
   * @param attributeDate
   * @return The attribute names in alphabetical order.
   */
  @Deprecated
  public Set<String> getReturnsAttributeNamesForDate(String dbConnectionStr, String dbUserId, String dbPassword, Date attributeDate);

  /**
   * @deprecated
   *
   * Returns the names of all user attributes that have data on the specified date, excluding user Benchmarks and PortfolioBenchmarks.
   *
   * @param dbConnectionStr URL String to the database.
   * @param dbUserId User Id to the database.
   * @param dbPassword Password String to the database.
   * @param attributeDate
   * @return The attribute names in alphabetical order.
   */
  @Deprecated
  public Set<String> getUserAttributeNamesForDateExcludingBenchmarksAndPortfolioAttributes(String dbConnectionStr, String dbUserId, String dbPassword, Date attributeDate);

  /**
   * @deprecated
   *
   * Returns the names of all price attributes that have data on the specified date.
   *
   * @param dbConnectionStr URL String to the database.
   * @param dbUserId User Id to the database.
   * @param dbPassword Password String to the database.
   * @param attributeDate
   * @return The attribute names in alphabetical order.
   */
  @Deprecated
  public Set<String> getPriceAttributeNamesForDate(String dbConnectionStr, String dbUserId, String dbPassword, Date attributeDate);

  /**
   * @deprecated
   *
   * Returns the names of all factor attributes that have data on the specified date.
   *
   * @param dbConnectionStr URL String to the database.
   * @param dbUserId User Id to the database.
   * @param dbPassword Password String to the database.
   * @param attributeDate
   * @return The attribute names in alphabetical order.
   */
  @Deprecated
  public Collection<? extends String> getFactorAttributeNamesForDate(String dbConnectionStr, String dbUserId, String dbPassword, Date attributeDate);

  /**
   * @deprecated
   *
   * Returns the dates for which there is data for the passed in attributeName.
   *
   * @param dbConnectionStr URL String to the database.
   * @param dbUserId User Id to the database.
   * @param dbPassword Password String to the database.
   * @param attributeName The name of the attribute.
   * @param startDate The beginning date after which dates should be returned (inclusive).
   * @param endDate The ending date before which dates should be returned (inclusive).
   * @return A set of dates for the attribute.
   */
  @Deprecated
  public SortedSet<LocalDate> getAttributeDates(String dbConnectionStr, String dbUserId, String dbPassword, String attributeName, LocalDate startDate, LocalDate endDate);

  /**
   * Returns the names of all returns attributes that have data on the specified date.
   *
   * @param dataConnection
   * @param attributeDate
   * @return The attribute names in alphabetical order.
   */
  public Set<String> getReturnsAttributeNamesForDate(IDataConnection dataConnection, Date attributeDate);

  /**
   * Returns the names of all user attributes that have data on the specified date, excluding user Benchmarks and PortfolioBenchmarks.
   *
   * @param dataConnection
   * @param attributeDate
   * @return The attribute names in alphabetical order.
   */
  public Set<String> getUserAttributeNamesForDateExcludingBenchmarksAndPortfolioAttributes(IDataConnection dataConnection, Date attributeDate);

  /**
   * Returns the names of all user attributes that have data within the specified number of days of the specified attributeDate, excluding user
   * Benchmarks and PortfolioBenchmarks.
   *
   * @param dataConnection
   * @param attributeDate
   * @param dayOffset
   * @return The attribute names in alphabetical order.
   */
  public Set<String> getUserAttributeNamesForDateExcludingBenchmarksAndPortfolioAttributes(IDataConnection dataConnection, Date attributeDate, int dayOffset);

  /**
   * Returns the names of all price attributes that have data on the specified date.
   *
   * @param dataConnection
   * @param attributeDate
   * @return The attribute names in alphabetical order.
   */
  public Set<String> getPriceAttributeNamesForDate(IDataConnection dataConnection, Date attributeDate);

  /**
   * Returns the names of all factor attributes that have data on the specified date.
   *
   * @param dataConnection
   * @param attributeDate
   * @return The attribute names in alphabetical order.
   */
  public Collection<? extends String> getFactorAttributeNamesForDate(IDataConnection dataConnection, Date attributeDate);

  /**
   * Returns the dates for which there is data for the passed in attributeName.
   *
   * @param dataConnection
   * @param attributeName The name of the attribute.
   * @param startDate The beginning date after which dates should be returned (inclusive).
   * @param endDate The ending date before which dates should be returned (inclusive).
   * @return A set of dates for the attribute.
   */
  public SortedSet<LocalDate> getAttributeDates(IDataConnection dataConnection, String attributeName, LocalDate startDate, LocalDate endDate);

}
