/* Stand-in for the data platform's library: JDBC connection settings of the data controller. */
package com.axioma.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSourceProperties {
    private static final Pattern URL = Pattern.compile("jdbc:(\\w+)://([^:/;]+)(?::(\\d+))?(?:/([^;?]*)|.*;database(?:Name)?=([^;]*))?.*");
    private final String user;
    private final String pass;
    private final String url;
    private final String driver;

    public DataSourceProperties(String user, String pass, String url, String driver) {
        this.user = user;
        this.pass = pass;
        this.url = url;
        this.driver = driver;
    }

    /** The vendor name ("postgresql" or "sqlserver") that the given driver class belongs to. */
    public static String getDbVendor(String driver) {
        return driver != null && driver.toLowerCase().contains("sqlserver") ? "sqlserver" : "postgresql";
    }

    private String part(int group) {
        Matcher m = URL.matcher(url);
        return m.matches() ? m.group(group) : null;
    }

    public String getHostName() {
        return part(2);
    }

    public String getPort() {
        return part(3);
    }

    public String getDbName() {
        String db = part(4);
        return db != null ? db : part(5);
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    public String getUrl() {
        return url;
    }

    public String getDriver() {
        return driver;
    }
}
