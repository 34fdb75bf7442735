package com.bravivex.portfolioprecision.dbdao.util;

import com.bravivex.portfolioprecision.Constants;
import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Represents the credentials for connecting to a database.
 */
public class DatabaseConnection extends ADataConnection implements IDataConnection
{
  /**
   * When empty, getUrl builds the URL from host, port, vendor and name on every call.
   */
  private String url_;
  private String dbUserId_;
  private String dbPwd_;
  private String appUserId_;
  private String appPwd_;

  private String host_;
  private String port_;
  private String vendor_;
  private String dbName_;

  public DatabaseConnection()
  {

  }

  /**
   * Constructs the connection from a JDBC URL.
   * @param url Database connection url
   * @param dbUserId Database user id
   * @param dbPwd Database connection password
   * @param appUserId Application user id
   * @param appPwd Application user password
   */
  public DatabaseConnection(String url, String dbUserId, String dbPwd, String appUserId, String appPwd)
  {
    // setUrl also parses the URL into host, port, vendor and name. Null url, dbUserId or appUserId
    // throw NullPointerException from trim().
    setUrl(url);
    setDbUserId(dbUserId);
    setDbPwd(dbPwd);
    setAppUserId(appUserId);
    setAppPwd(appPwd);
  }

  /**
   * Parameterized constructor
   * @param host Database host
   * @param port Database port number
   * @param dbName Database name
   * @param vendor Database vendor
   * @param dbPwd Database connection password
   * @param appUserId Application user id
   * @param appPwd Application user password
   */
  public DatabaseConnection(String host, String port, String dbName, String vendor, String dbPwd, String appUserId, String appPwd)
  {
    // Leaves url_ unset, so getUrl builds the URL from these parts.
    setHost(host);
    setPort(port);
    setDatabaseName(dbName);
    setVendor(vendor);
    setDbPwd(dbPwd);
    setAppUserId(appUserId);
    setAppPwd(appPwd);
  }

  /**
   * Returns the Database connection URL
   * @return  String - Database connection url
   */
  public String getUrl()
  {
    // An explicit URL from setUrl is returned as stored. Later calls to setHost, setPort or
    // setDatabaseName do not change it.
    return StringUtils.isEmpty(url_) ? buildUrl() : url_;
  }

  /**
   * Sets the Database connection URL (same as the JDBC URL)
   * @param url String - Database connection url
   */
  public void setUrl(String url)
  {
    this.url_ = url.trim();

    deconstructUrl(this.url_);
  }

  /**
   * Returns the database driver
   * @return the database driver
   */
  public String getDriver()
  {
    return getDbDriver(getVendor());
  }

  /**
   * Sets the database vendor from the given driver
   * @param driver Database driver
   */
  public void setDriver(String driver)
  {
    // Unlike setVendor, this does not validate. An unrecognised driver stores null, and buildUrl
    // then throws NullPointerException.
    this.vendor_ = getDbVendor(driver);
  }

  /**
   * Returns the Database user id
   * @return String - Database user id
   */
  public String getDbUserId()
  {
    return dbUserId_;
  }

  /**
   * Sets the Database user id
   * @param dbUserId String - Database user id
   */
  public void setDbUserId(String dbUserId)
  {
    this.dbUserId_ = dbUserId.trim();
  }

  /**
   * Returns the Database user password
   * @return String - Database user password
   */
  public String getDbPwd()
  {
    return this.dbPwd_;
  }

  /**
   * Sets the Database user password
   * @param dbPwd String - Database user password
   */
  public void setDbPwd(String dbPwd)
  {
    // Passwords are stored as given, without trimming, unlike the user ids.
    this.dbPwd_ = dbPwd;
  }

  /**
   * Returns the application user id
   *
   * @return String - Application user id
   */
  @Override
  public String getAppUserId()
  {
    return appUserId_;
  }

  /**
   * Sets the application user id
   *
   * @param appUserId String - Application user id
   */
  public void setAppUserId(String appUserId)
  {
    this.appUserId_ = appUserId.trim();
  }

  /**
   * Returns the application user password
   *
   * @return String - Application user password
   */
  @Override
  public String getAppPwd()
  {
    return this.appPwd_;
  }

  /**
   * Sets the application user password
   *
   * @param appPwd String - Application user password
   */
  public void setAppPwd(String appPwd)
  {
    this.appPwd_ = appPwd;
  }

  /**
   * Returns the host name
   * @return String - host name
   */
  public String getHost()
  {
    return host_;
  }

  /**
   * Sets the host name
   * @param host String - host name
   */
  public void setHost(String host)
  {
    this.host_ = host;
  }

  /**
   * Returns the database port number
   * @return String - database port number
   */
  public String getPort()
  {
    return port_;
  }

  /**
   * Sets the database port number
   * @param port String - database port number
   */
  public void setPort(String port)
  {
    this.port_ = port;
  }

  /**
   * Returns the database name.
   * @return String - database name
   */
  public String getDatabaseName()
  {
    return dbName_;
  }

  /**
   * Sets the database name.
   * @param dbName String - database name
   */
  public void setDatabaseName(String dbName)
  {
    this.dbName_ = dbName;
  }

  /**
   * Returns the database vendor, for example  postgresql  or  sqlserver .
   * @return the vendor
   */
  public String getVendor()
  {
    return vendor_;
  }

  /**
   * Sets the database vendor.
   * @param vendor Only two values are valid in lower case:  postgresql and sqlserver .
   */
  public void setVendor(String vendor)
  {
    // Case-sensitive check: "PostgreSQL" is rejected, and null throws NullPointerException.
    Preconditions.checkArgument(vendor.equals("postgresql") || vendor.equals("sqlserver"),
            "Database vendor must be either 'postgresql' or 'sqlserver'");
    this.vendor_ = vendor;
  }

  @Override
  public String getDescription()
  {
    return new ReflectionToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE).setExcludeFieldNames("dbPwd_", "appPwd_")
        .toString();
  }

  @Override
  public String toString()
  {
    return getUrl();
  }

  /**
   * TRUE if the input is equal to this object.  Compares host, port, vendor, database name, application user id and application password.
   * @return true if the input is equal to this object.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof DatabaseConnection)
    {
      DatabaseConnection dbConnection = (DatabaseConnection) obj;
      // Compares neither the db user id nor the db password. A null field on this object throws
      // NullPointerException.
      return getHost().equals(dbConnection.getHost()) && getPort().equals(dbConnection.getPort()) && getVendor().equals(dbConnection.getVendor())
              && getDatabaseName().equals(dbConnection.getDatabaseName()) && getAppUserId().equals(dbConnection.getAppUserId())
              && getAppPwd().equals(dbConnection.getAppPwd());
    }
    else
    {
      return false;
    }
  }

  /**
   * The value is a combination of the vendor (i.e., SQL Server or PostgreSQL) and the JDBC URL.
   */
  @Override
  public int hashCode()
  {
    // Computed as 7 + 37*vendor hash + 37*URL hash, with int overflow wrapping. A null vendor_
    // throws NullPointerException.
    int hashCode = 7;
    hashCode += 37 * vendor_.hashCode();
    hashCode += 37 * getUrl().hashCode();
    return hashCode;
  }

  public String buildUrl()
  {
    // The vendor is lower-cased here, but the static overload compares it case-sensitively.
    return buildUrl(getVendor().toLowerCase(), getHost(), getPort(), getDatabaseName());
  }

  /**
   * Builds and returns the JDBC URL from the passed in parameters.
   * @param vendor The database vendor.  Values are always lowercase:  sqlserver  or  postgresql
   * @param host The database host name.
   * @param port The port number against which the database is hosted.
   * @param databaseName The name of the database.
   * @return The URI, for example:  jdbc:sqlserver://db.example:1234;database=SAMPLE_DB
   */
  public static String buildUrl(String vendor, String host, String port, String databaseName)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("jdbc:");
    buf.append(vendor);
    buf.append("://");
    buf.append(host);
    buf.append(":");
    buf.append(port);
    if (vendor.equals("postgresql"))
    {
      buf.append("/");
    }
    else
    {
      buf.append(";");
      buf.append("database=");
    }
    buf.append(databaseName);
    return buf.toString();
  }

  /**
   * Deconstructs the JDBC URL into its component parts and stores them in local variables.
   * @param url The JDBC URL
   */
  private void deconstructUrl(String url)
  {
    String JDBC = "jdbc:";
    Preconditions.checkArgument(url.startsWith(JDBC), "Invalid URL.  Should begin with '" + JDBC + "'.");
    url = StringUtils.replaceOnce(url, JDBC, "");
    Preconditions.checkArgument(StringUtils.startsWithIgnoreCase(url, "sqlserver") || StringUtils.startsWithIgnoreCase(url, "postgresql"),
            "Invalid URL.  Unknown vendor.");
    String vendor = null;
    if (StringUtils.startsWithIgnoreCase(url, "sqlserver"))
    {
      vendor = "sqlserver";
    }
    else if (StringUtils.startsWithIgnoreCase(url, "postgresql"))
    {
      vendor = "postgresql";
    }
    url = StringUtils.replaceOnce(vendor + url.substring(vendor.length()), vendor + "://", "");

    int colonIndex = url.indexOf(":");
    String host = url.substring(0, colonIndex);
    url = StringUtils.replaceOnce(url, host + ":", "");

    // SQL Server URLs separate the port with ';', PostgreSQL URLs with '/'
    char sep = ';';
    // ';' is tried first, so the SQL Server form wins when both separators appear after the port.
    int portIndex = url.indexOf(sep);
    if (portIndex == -1)
    {
      sep = '/';
      portIndex = url.indexOf(sep);
    }
    String port = url.substring(0, portIndex);
    url = StringUtils.replaceOnce(url, port + sep, "");

    if (sep == ';')
    {
      // Only the first "database=" is removed. Anything after the name, such as ";encrypt=true",
      // stays in the database name.
      url = StringUtils.replaceOnce(url, "database=", "");
    }

    setHost(host);
    setPort(port);
    Preconditions.checkNotNull(vendor, "Vendor can only be either sqlserver or postgresql");
    setVendor(vendor);
    setDatabaseName(url);
  }


  /**
   * Returns the database vendor.  This is always in lower case as it makes string concatenation  of JDBC URLs easier.  It returns one of
   * the two values below:  (1)  sqlserver      (2)  postgresql, or null if the driver is not known.
   *
   * @param driver The database driver class name
   * @return The database vendor, or null
   */
  public static String getDbVendor(String driver)
  {
    if (driver != null)
    {
      String lowerDriver = driver.toLowerCase();
      // Only these two exact class names are recognised, ignoring case. Any other driver returns
      // null.
      if (lowerDriver.equalsIgnoreCase("com.microsoft.sqlserver.jdbc.SQLServerDriver"))
      {
        return "sqlserver";
      }
      else if (lowerDriver.equalsIgnoreCase("org.postgresql.Driver"))
      {
        return "postgresql";
      }
    }
    return null;
  }

  public static String getDbDriver(String vendor)
  {
    // The vendor is lower-cased before the lookup. A null vendor or one absent from
    // VENDOR_DRIVER_MAP returns null.
    if ((vendor != null) && Constants.VENDOR_DRIVER_MAP.containsKey(vendor.toLowerCase()))
    {
      return Constants.VENDOR_DRIVER_MAP.get(vendor.toLowerCase());
    }
    return null;
  }
}
