package com.bravivex.portfolioprecision.dbdao.util;

import java.util.List;

/**
 * Utilities interface to assist DAO in asset returns from Axioma database.
 *
 */
public interface IDatabaseReturnsStrategyReaderUtils
{
    /**
     * Get the list of available asset returns analytics.
     *
     * @return List containing all the asset returns analytics.
     */
    List<String> getAssetReturnsStrategyNames();
}
