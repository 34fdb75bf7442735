package com.bravivex.portfolioprecision.dbdao.util;

import java.util.Collection;

/**
 * Utilities interface to assist DAO in accessing Strategies from Axioma database using objectModel parameters.
 */
public interface IDatabaseStrategyReaderUtils
{

    /**
     * Returns true if there is no exception trying to get strategies from the server
     */
    boolean isStrategiesSupported();

    /**
     * Returns a list of strategy names for a given url and user account
     *
     * @return The list of strategies in the workspace
     */
    Collection<String> getStrategyNames(IDataConnection queryConnection);

    /**
     * Get a boolean value representing that user have the right to edit the strategy
     *
     * @param conn
     *            The {@link IDataConnection} the user is currently using.
     * @param strategyName
     *            The strategy to query
     * @return boolean indicating if the user have the right to edit the strategy
     */
    public Boolean canUserWriteStrategyAccessModel(IDataConnection conn, String strategyName);
}
