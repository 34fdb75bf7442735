package com.bravivex.portfolioprecision.dbdao.util;

import java.util.Collection;

/**
 * DatabaseStrategyReaderUtils contains convenience methods to read strategies
 * from a database
 * 
 *
 */
public class DatabaseStrategyReaderUtils extends DatabaseReaderUtils implements IDatabaseStrategyReaderUtils {

	/* (non-Javadoc)
	 * @see com.bravivex.portfolioprecision.dbdao.util.IDatabaseStrategyReaderUtils#isStrategiesSupported()
	 */
	@Override
	public boolean isStrategiesSupported() {
		// This always reports support, whatever the connection.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.bravivex.portfolioprecision.dbdao.util.IDatabaseStrategyReaderUtils#getStrategyNames(com.bravivex.portfolioprecision.dbdao.util.IDataConnection)
	 */
	@Override
	public Collection<String> getStrategyNames(IDataConnection conn) {
		return getStrategyNamesFromDatabase(conn);
	}

	/**
	 * Returns the strategy names available in the database.
	 * 
	 * @param conn
	 *            Object containing database connection parameters
	 * @return collection of strategy names
	 */
	public static Collection<String> getStrategyNamesFromDatabase(IDataConnection conn) {
		// Refreshes the shared static controller for conn before dctx_ is read. Otherwise names
		// could come from whichever connection was used last.
		getDatabaseConnection(conn);
		return dctx_.getStrategyNames();
	}
	
	/* (non-Javadoc)
	 * @see com.bravivex.portfolioprecision.dbdao.util.IDatabaseStrategyReaderUtils#canUserWriteStrategyAccessModel(com.bravivex.portfolioprecision.dbdao.util.IDataConnection, java.lang.String)
	 */
	@Override
	public Boolean canUserWriteStrategyAccessModel(IDataConnection conn, String strategyName){
		getDatabaseConnection(conn);
		// The answer comes straight from the controller and is boxed, so a caller should not
		// assume it is non-null.
		return dctx_.userCanWriteStrategyAccessModel(strategyName);
	}
}
