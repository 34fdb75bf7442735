package com.bravivex.portfolioprecision.dbdao.util;

import java.util.Collection;
import java.util.Date;

/**
 * Database getter methods for the AssetMap object.
 *
 */
public interface IDatabaseAssetMapReaderUtils
{
  /**
   * @deprecated
   *
   * Returns the names of asset maps that have data on the specified date.
   *
   * @param dbConnectionStr URL String to the database.
   * @param dbUserId User Id to the database.
   * @param dbPassword Password String to the database.
   * @param assetMapDate
   * @return The asset map names in alphabetical order.
   */
  @Deprecated
  public Collection<String> getAssetMapsForDate(String dbConnectionStr, String dbUserId, String dbPassword, Date assetMapDate);

  /**
   * Returns the names of asset maps that have data on the specified date.
   *
   * @param dataConnection
   * @param assetMapDate
   * @return The asset map names in alphabetical order.
   */
  public Collection<String> getAssetMapsForDate(IDataConnection dataConnection, Date assetMapDate);

}
