package com.bravivex.portfolioprecision.dbdao.util;

import com.bravivex.portfolioprecision.dbdao.AccessModel;

import java.util.SortedSet;

/**
 * Interface for reading access model (role access) information from a database.
 */
public interface IDatabaseAccessModelReaderUtils
{

  /**
   * Returns the access model of a strategy.
   *
   * @param connection The data connection
   * @param stratName The strategy name
   * @return The access model of the strategy
   */
  public AccessModel getStrategyAccessModel(IDataConnection connection, String stratName);

  /**
   * Returns the names of all groups in the database.
   *
   * @param connection The data connection
   * @return The group names
   */
  public SortedSet<String> getGroupNames(IDataConnection connection);

  /**
   * Returns the names of all users in the database.
   *
   * @param connection The data connection
   * @return The user names
   */
  public SortedSet<String> getUserNames(IDataConnection connection);
}
