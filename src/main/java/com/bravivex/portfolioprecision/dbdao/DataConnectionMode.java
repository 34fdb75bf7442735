package com.bravivex.portfolioprecision.dbdao;

/**
 * An Enum to be used to describe if the connection source is Database Connection or Web Service connection.
 */
public enum DataConnectionMode {
    
    /** The Database Connection type return key and display are input as "Database Connection", "Direct Database" respectively. */
    DATABASE_CONNECTION("Database Connection", "Direct Database"),
    
    /** The Web Services type return key and display are input as "Web Services", "Web Server" respectively. */
    WEB_SERVICES_CONNECTION("Web Services", "Web Server");

    /**
     * A private string that holds the key value for this enum value. 
     */
    private final String key_;
    
    /**
     *  A private string that holds the display value for this enum value.
     */
    private final String display_;
    
    /**
     * Constructor. Sets the key and display to the values given in the enum definition.
     */
    private DataConnectionMode(String key, String display) {
        key_ = key;
        display_ = display;
    }
    
    /** 
     * @return Key for this enum value
     */
    public String getKey() { return key_; }
    
    /**
     * @return Display string for this enum value
     */
    public String getDisplay() { return display_; }
    
    /**
     *  @return Display string for this enum value.
     */
    @Override
    public String toString() { return getDisplay(); }

    /**
     * A factory method to create the DataConnectionMode type from a String identifier.
     * The identifier or name can be in either the "Key" or "Display" field of the enum.
     * If the input name is not valid, the generic database connection value is returned and not enforced.
     * @param name of the data connection mode type
     * @return DataConnectionMode 
     */
    public static DataConnectionMode create(String name) {
        // Matching is case-insensitive against both the key and the display string, so "web
        // server" and "WEB SERVICES" both give WEB_SERVICES_CONNECTION. A null name throws
        // NullPointerException. toString returns the display string, so this method, not valueOf,
        // reads it back.
        if (name.equalsIgnoreCase(DataConnectionMode.DATABASE_CONNECTION.getKey())
                || name.equalsIgnoreCase(DataConnectionMode.DATABASE_CONNECTION.getDisplay())) {
            return DATABASE_CONNECTION;
        } else if (name.equalsIgnoreCase(DataConnectionMode.WEB_SERVICES_CONNECTION.getKey())
                || name.equalsIgnoreCase(DataConnectionMode.WEB_SERVICES_CONNECTION.getDisplay())) {
            return WEB_SERVICES_CONNECTION;
        } else {
            // An unrecognised name quietly falls back to DATABASE_CONNECTION instead of failing.
            return DATABASE_CONNECTION;
        }
    }
}
