/*
 * Builds and caches data controllers from connection settings. getDataController(Properties,
 * boolean) turns the properties into a database or web-service connection and scans the static
 * cache for an entry with an equal connection. It builds a new controller through the static
 * factories when none is cached or the cached one reports an invalid data source. The factories
 * reject null settings, create a direct or a hybrid controller, and turn every failure into a
 * ValidationException with a user-facing message.
 */
package com.bravivex.portfolioprecision.dbdao.manager;

import com.axioma.client.hybriddatacontroller.HybridDataControllerFactory;
import com.axioma.client.wsdatacontroller.util.WebServiceProperties;
import com.axioma.datacontroller.CacheConfigurationFilepaths;
import com.axioma.datacontroller.UserCredentials;
import com.axioma.datacontroller.factory.DirectDataControllerFactory;
import com.axioma.idatacontroller.IDataController;
import com.axioma.model.exception.IncompatibleSchemaException;
import com.axioma.utils.DataSourceProperties;
import com.axioma.utils.exception.ValidationException;
import com.bravivex.portfolioprecision.dbdao.ADataControllerManager;
import com.bravivex.portfolioprecision.dbdao.DataConnectionMode;
import com.bravivex.portfolioprecision.dbdao.util.DatabaseConnection;
import com.bravivex.portfolioprecision.dbdao.util.IDataConnection;
import com.bravivex.portfolioprecision.dbdao.util.WebServiceConnection;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.utilities.encryption.DigestUtil;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Data Controller object is used to access data, such as saved specifications.
 * Manages the Axioma Data Controller connections, caching one controller per connection.
 */
public class DataControllerManager extends ADataControllerManager
{
    /**
     * Static, so every manager instance shares one cache. ConnectionInfo does not override equals
     * or hashCode, so lookups must scan the keys with connectionExists rather than call get with a
     * new key.
     */
    static Map<ConnectionInfo, IDataController> instances = new HashMap<>();
    private static final Logger LOG = LoggerFactory.getLogger(DataControllerManager.class);

    public IDataController getDataController(Properties props, boolean isUserAuth)
        throws ValidationException, DAOProcessingException
    {
        IDataConnection conn = null;

        String connType = props.getProperty("data-connection-type");

        // Any mode other than the two handled ones throws before the cache is touched.
        switch (DataConnectionMode.create(connType))
        {
            case DATABASE_CONNECTION:
                // Missing properties arrive as null. They are rejected by the checks in
                // getDirectDataController, but only when a new controller has to be built.
                conn = new DatabaseConnection(props.getProperty("db-host"),
                                              props.getProperty("db-port"),
                                              props.getProperty("db-database-name"),
                                              props.getProperty("db-vendor"),
                                              props.getProperty("db-pwd"),
                                              props.getProperty("db-app-userid"),
                                              props.getProperty("db-app-pwd"));
                break;
            case WEB_SERVICES_CONNECTION:
                conn = new WebServiceConnection(props.getProperty("webservice-host"),
                                                props.getProperty("webservice-port"),
                                                props.getProperty("webservice-context"),
                                                props.getProperty("webservice-userid"),
                                                props.getProperty("webservice-pwd"));
                break;
            default:
                throw new RuntimeException("Invalid data connection specified.");
        }
        IDataController dctx_ = null;
        ConnectionInfo found_ = null;

        // A match is decided by the connection's own equals, through connectionExists.
        for (ConnectionInfo connectionInfo : instances.keySet())
        {
            if (connectionInfo.connectionExists(conn))
            {
                dctx_ = instances.get(connectionInfo);
                found_ = connectionInfo;
                break;
            }
        }

        // A cached controller whose data source has gone invalid is rebuilt. Reusing found_
        // replaces that entry in place, instead of adding a second key with an equal connection.
        if (dctx_ == null || (dctx_ != null && !dctx_.isDataSourceValid()))
        {
            dctx_ = getDataController(conn, isUserAuth);
            instances.put(found_ != null ? found_ : new ConnectionInfo(conn), dctx_);
        }

        // The new controller is already cached at this point. If it is invalid, the call throws,
        // and the next call finds it, sees it invalid and rebuilds it.
        if (!dctx_.isDataSourceValid())
        {
            throw new RuntimeException("Invalid data source");
        }
        return dctx_;
    }

    /**
     * Uses the non-user-auth path; isUserAuth only affects database connections.
     */
    public static IDataController getDataController(IDataConnection conn)
        throws ValidationException, DAOProcessingException
    {
        return getDataController(conn, false);
    }

    public static IDataController getDataController(IDataConnection conn, boolean isUserAuth)
        throws ValidationException, DAOProcessingException
    {
        // Dispatches on the runtime type. A null connection, or any other IDataConnection type,
        // ends in DAOProcessingException.
        if (conn instanceof WebServiceConnection)
        {
            return getHybridDataController(((WebServiceConnection)conn));
        }
        else if (conn instanceof DatabaseConnection)
        {
            return getDirectDataController(((DatabaseConnection) conn), isUserAuth);
        }
        throw new DAOProcessingException("Invalid data connection specified.");
    }


    public static IDataController getDirectDataController(DatabaseConnection conn, boolean isUserAuth)
        throws ValidationException, DAOProcessingException
    {
        return getDirectDataController(conn.getHost(), conn.getPort(), conn.getVendor(), conn.getDatabaseName(),
                                       conn.getDbPwd(), conn.getAppUserId(), conn.getAppPwd(), isUserAuth);
    }

    /**
     * @throws ValidationException connection could not be established.
     */
    public static IDataController getDirectDataController(String host, String port, String vendor, String name,
                                                          String dbPwd, String appUserId, String appPwd,
                                                          boolean isUserAuth)
        throws ValidationException, DAOProcessingException
    {
        // Each check throws NullPointerException with its message before any driver or connection
        // work starts.
        Preconditions.checkNotNull(host, "DataControllerManager's host cannot be null.");
        Preconditions.checkNotNull(port, "DataControllerManager's port cannot be null.");
        Preconditions.checkNotNull(vendor, "DataControllerManager's vendor cannot be null.");
        Preconditions.checkNotNull(name, "DataControllerManager's database name cannot be null.");
        Preconditions.checkNotNull(dbPwd, "DataControllerManager's database pwd cannot be null.");
        Preconditions.checkNotNull(appUserId, "DataControllerManager's appUserId cannot be null.");
        Preconditions.checkNotNull(appPwd, "DataControllerManager's appPwd cannot be null.");

        String driver = DatabaseConnection.getDbDriver(vendor);
        // The database user is fixed here and not read from the connection settings; only its
        // password comes from dbPwd.
        String defDatabaseUser = "axioma";

        // The stored database password is unscrambled by getPassword before use, unless it equals
        // the same literal as the default user.
        DataSourceProperties dsp = new DataSourceProperties(defDatabaseUser,
                 getPassword(dbPwd),
                DatabaseConnection.buildUrl(vendor, host, port, name), driver);

        try
        {
            // isUserAuth picks which factory method is called. Both get the same data source
            // properties, application credentials and default cache configuration.
            return isUserAuth ?
                DirectDataControllerFactory.getInstanceWithCacheWithoutPasssword(dsp, new UserCredentials(appUserId, appPwd), CacheConfigurationFilepaths.getDefaults()) :
                DirectDataControllerFactory.getInstanceWithCache(dsp,new UserCredentials(appUserId, appPwd), CacheConfigurationFilepaths.getDefaults());
        }
        catch (IncompatibleSchemaException e)
        {
            String error = "Unable to create direct data controller";
            LOG.error(error, e);
            // The new exception carries no cause, so the original failure survives only in the
            // log.
            throw new ValidationException("Incompatible schema version.  Please verify that this software version is compatible with the selected database.");
        }
        catch (ValidationException e)
        {
            // Caught before the general Exception clause, so factory validation failures get the
            // database-user message and not the application-user one.
            String error = "Unable to create direct data controller";
            LOG.error(error, e);
            throw new ValidationException("Could not authenticate database user. Please try again or contact the Administrator.");
        }
        catch (Exception e)
        {
            String error = "Unable to create direct data controller";
            LOG.error(error, e);
            // Every other exception, runtime ones included, is reported as an application-user
            // authentication failure.
            throw new ValidationException("Could not authenticate Application User. Please try again or contact the Administrator.");
        }
    }

    /**
     * @throws ValidationException connection could not be established.
     */
    public static IDataController getHybridDataController(WebServiceConnection conn)
        throws ValidationException, DAOProcessingException
    {
        return getHybridDataController(conn.getHost(), conn.getPort(), conn.getContext(), conn.getAppUserId(),
                                       conn.getAppPwd());
    }

    /**
     * @throws ValidationException connection could not be established.
     */
    public static IDataController getHybridDataController(String host, String port, String context, String appUserId,
                                                          String appPwd)
        throws ValidationException, DAOProcessingException
    {
        Preconditions.checkNotNull(host, "HybridDataControllerManager's host cannot be null.");
        Preconditions.checkNotNull(port, "HybridDataControllerManager's port cannot be null.");
        Preconditions.checkNotNull(context, "HybridDataControllerManager's context cannot be null.");
        Preconditions.checkNotNull(appUserId, "HybridDataControllerManager's appUserId cannot be null.");
        Preconditions.checkNotNull(appPwd, "HybridDataControllerManager's appPwd cannot be null.");

        WebServiceProperties wsp = new WebServiceProperties(host, port, context);

        try
        {
            // The factory is given the web-service properties and initialized before it is asked
            // for a controller for these credentials.
            HybridDataControllerFactory hdcf = new HybridDataControllerFactory();
            hdcf.setWebServiceProperties(wsp);
            hdcf.initialize();
            return hdcf.getDataController(new UserCredentials(appUserId, appPwd));
        }
        catch (ValidationException e)
        {
            String error = "Unable to create hybrid data controller";
            LOG.error(error, e);
            // As in the direct path, the cause is logged and the rethrown exception holds only the
            // user-facing message.
            throw new ValidationException("Connection to the Web Service could not be established. Please try again or contact the Administrator.");
        }
        catch (Exception e)
        {
            String error = "Unable to create hybrid data controller";
            LOG.error(error, e);
            throw new ValidationException("Could not authenticate Application User. Please try again or contact the Administrator.");
        }
    }

    private static String getPassword(String pwd)
    {
        // For example, the value "axioma" is returned as-is, and any other value goes through
        // DigestUtil.unscrambleString. Null never arrives here, because the caller's checks reject
        // it first.
        return  pwd.equals("axioma") ? "axioma" : new DigestUtil().unscrambleString(pwd);
    }

    private static String getEncodedPassword(String pwd)
    {
        return new DigestUtil().scrambleString(pwd);
    }

    /**
     * Checks availability with user authentication off.
     */
    public boolean isDatabaseConnectionAvaialable(Properties props)
    {
        return isDatabaseConnectionAvaialable(props, false);
    }

    /**
     * Never returns false. It either returns true or throws a RuntimeException that wraps the
     * checked failure's message and cause. Runtime failures from getDataController pass through
     * unwrapped. A successful check also leaves the controller in the shared cache.
     */
    boolean isDatabaseConnectionAvaialable(Properties props, boolean isUserAuth)
    {
        try
        {
            getDataController(props, isUserAuth);
        }
        catch (ValidationException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
        catch (DAOProcessingException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
        return true;
    }

    /**
     * Wraps a connection as a cache key. Equality is by identity, so two wrappers around equal
     * connections are separate keys; this is why getDataController reuses the found wrapper.
     */
    class ConnectionInfo
    {
        IDataConnection idc_;

        private ConnectionInfo(IDataConnection idc)
        {
            this.idc_ = idc;
        }

        boolean connectionExists(IDataConnection idc)
        {
            // idc_ is set from a connection built in a non-throwing branch of getDataController,
            // so this call has a receiver there.
            return idc_.equals(idc);
        }
    }
}
