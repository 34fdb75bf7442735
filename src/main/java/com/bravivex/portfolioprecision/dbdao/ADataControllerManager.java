package com.bravivex.portfolioprecision.dbdao;

import java.util.Properties;

/**
 * 
 * A Generic Abstract Class to be used to validate DB connection availability
 * for the Database Connection by a {@link DatabaseProviderDAO}
 */
public abstract class ADataControllerManager {

    /**
     * Checks if the DB connection is available.
     * 
     * @param props The properties.
     * @return True if the connection can be made, False otherwise. 
     */
    public abstract boolean isDatabaseConnectionAvaialable(Properties props);
}
