/*
 * Turns a Properties set into an IDataConnection. The data-connection-type property chooses
 * between a database connection and a web service connection, and defaults to the database mode
 * key. Each db-* or webservice-* setting that is missing falls back to a constant default, and a
 * mode that matches neither case throws.
 */
package com.bravivex.portfolioprecision.dbdao.util;

import com.bravivex.portfolioprecision.dbdao.DataConnectionMode;

import java.util.Properties;

/**
 * Base of the data connections; builds either a database connection or a web service connection from properties.
 */
public abstract class ADataConnection
{
  private static final String PROP_DEFAULT_DATABASE_PWD = "";
  private static final String PROP_DEFAULT_DATABASE_APP_USER_ID = "";
  private static final String PROP_DEFAULT_DATABASE_APP_PWD = "";
  private static final String PROP_DEFAULT_DATABASE_HOST = "";
  private static final String PROP_DEFAULT_DATABASE_PORT = "";
  /**
   * The only non-empty default. It is one of the two values that DatabaseConnection.setVendor
   * accepts, so an absent db-vendor passes that check.
   */
  private static final String PROP_DEFAULT_DATABASE_VENDOR = "sqlserver";
  private static final String PROP_DEFAULT_DATABASE_NAME = "";
  private static final String PROP_DEFAULT_WEB_SERVICE_HOST = "";
  private static final String PROP_DEFAULT_WEB_SERVICE_PORT = "";
  private static final String PROP_DEFAULT_WEB_SERVICE_CONTEXT = "";
  private static final String PROP_DEFAULT_WEB_SERVICE_USERID = "";
  private static final String PROP_DEFAULT_WEB_SERVICE_PWD = "";

  /**
   * Returns a new connection on every call. The properties object is only read, never changed.
   */
  public static IDataConnection getDataConnection(Properties props)
  {
    IDataConnection conn = null;
    String connType = DataConnectionMode.DATABASE_CONNECTION.getKey();
    // Only a missing key keeps the default. A key that is present but empty still replaces it.
    if (props.getProperty("data-connection-type") != null)
    {
      connType = props.getProperty("data-connection-type");
    }
    switch (DataConnectionMode.create(connType))
    {
      case DATABASE_CONNECTION:
        // Arguments go in the order host, port, name, vendor, password, app user, app password.
        // The defaults keep null out of setAppUserId, which calls trim. A db-vendor other than
        // postgresql or sqlserver fails setVendor's argument check. No database user id is read
        // here, so that field stays unset.
        conn =
          new DatabaseConnection(props.getProperty("db-host") == null ? PROP_DEFAULT_DATABASE_HOST : props.getProperty("db-host"), 
                                 props.getProperty("db-port") == null ? PROP_DEFAULT_DATABASE_PORT : props.getProperty("db-port"),
                                 props.getProperty("db-database-name") == null ? PROP_DEFAULT_DATABASE_NAME : props.getProperty("db-database-name"),
                                 props.getProperty("db-vendor") == null ? PROP_DEFAULT_DATABASE_VENDOR : props.getProperty("db-vendor"),
                                 props.getProperty("db-pwd") == null ? PROP_DEFAULT_DATABASE_PWD : props.getProperty("db-pwd"),
                                 props.getProperty("db-app-userid") == null ? PROP_DEFAULT_DATABASE_APP_USER_ID : props.getProperty("db-app-userid"),
                                 props.getProperty("db-app-pwd") == null ? PROP_DEFAULT_DATABASE_APP_PWD : props.getProperty("db-app-pwd"));
        break;
      case WEB_SERVICES_CONNECTION:
        conn = new WebServiceConnection(props.getProperty("webservice-host") == null ? PROP_DEFAULT_WEB_SERVICE_HOST : props.getProperty("webservice-host"), 
                                        props.getProperty("webservice-port") == null ? PROP_DEFAULT_WEB_SERVICE_PORT : props.getProperty("webservice-port"), 
                                        props.getProperty("webservice-context") == null ? PROP_DEFAULT_WEB_SERVICE_CONTEXT : props.getProperty("webservice-context"), 
                                        props.getProperty("webservice-userid") == null ? PROP_DEFAULT_WEB_SERVICE_USERID : props.getProperty("webservice-userid"), 
                                        props.getProperty("webservice-pwd") == null ? PROP_DEFAULT_WEB_SERVICE_PWD : props.getProperty("webservice-pwd"));
        break;
      // Reached by any DataConnectionMode constant other than the two handled above.
      default:
        throw new RuntimeException("Invalid data connection specified.");
    }
    return conn;
  }
}
