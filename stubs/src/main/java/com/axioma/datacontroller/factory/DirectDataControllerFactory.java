/* Stand-in for the data platform's library: data controllers on the database named by DataSourceProperties (PostgreSQL through JDBC). */
package com.axioma.datacontroller.factory;

import com.axioma.datacontroller.CacheConfigurationFilepaths;
import com.axioma.datacontroller.JdbcDataController;
import com.axioma.datacontroller.UserCredentials;
import com.axioma.idatacontroller.IDataController;
import com.axioma.model.exception.IncompatibleSchemaException;
import com.axioma.utils.DataSourceProperties;
import com.axioma.utils.exception.ValidationException;

public final class DirectDataControllerFactory {
    private DirectDataControllerFactory() {
    }

    /** A controller for the application user, whose password must match dc_user. */
    public static IDataController getInstanceWithCache(DataSourceProperties dsp, UserCredentials user, CacheConfigurationFilepaths cache)
            throws ValidationException, IncompatibleSchemaException {
        JdbcDataController dc = JdbcDataController.connect(dsp, user);
        dc.checkPassword();
        return dc;
    }

    /** A controller for an application user already authenticated elsewhere (no password check). */
    public static IDataController getInstanceWithCacheWithoutPasssword(DataSourceProperties dsp, UserCredentials user,
            CacheConfigurationFilepaths cache) throws ValidationException, IncompatibleSchemaException {
        return JdbcDataController.connect(dsp, user);
    }
}
