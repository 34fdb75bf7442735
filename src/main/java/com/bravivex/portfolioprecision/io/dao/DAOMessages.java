/*
 * Turns numeric error codes into message strings by joining a code's text with optional detail,
 * asset name, line number and file location. The codes 1000 to 1036 are public constants. The text
 * every getMessage variant uses comes from a resource bundle that the static initializer loads
 * once from /exception_resources/daoErrorCodes.properties on the classpath. getErrorMessage reads
 * that bundle, not ERROR_CODE_NUMBERS. All members are static, so every caller shares the one
 * bundle.
 */
package com.bravivex.portfolioprecision.io.dao;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.PropertyResourceBundle;

import org.apache.log4j.Logger;

public class DAOMessages {
    /**
     * Each code's decimal form is its bundle key, so 1015 is looked up under "1015", and a new
     * code needs a matching entry in the properties file.
     */
    public static final int ASSET_NOT_IN_WORKSPACE = 1000;
    public static final int ASSET_NOT_IN_PRICEGROUP = 1001;
    public static final int ASSET_NOT_IN_MAP = 1002;
    public static final int ERROR_CREATE_ASSET = 1003;
    public static final int ERROR_SETTING_MAP = 1004;
    public static final int NEGATIVE_SLOPE = 1005;
    public static final int VERIFY_FILE_FORMAT = 1006;
    public static final int INVALID_NUMERICAL_VALUE = 1007;
    public static final int INVALID_DATE_VALUE = 1008;
    public static final int INVALID_ASSET_VALUE = 1009;
    public static final int INVALID_LINE_FORMAT = 1010;
    public static final int INVALID_FORMAT = 1011;
    public static final int INVALID_DATE = 1012;
    public static final int INVALID_NUMBER = 1013;
    public static final int INVALID_SPECIFIC_RISK = 1014;
    public static final int INVALID_PRICE = 1015;
    public static final int INVALID_SHARES = 1016;
    public static final int INVALID_TOTAL_RISK = 1017;
    public static final int INVALID_RISK_EXPOSURE = 1018;
    public static final int INVALID_INDUSTRY_FACTOR = 1019;
    public static final int INVALID_YIELD = 1020;
    public static final int INVALID_MARKET_CAP = 1021;
    public static final int INVALID_HIST_BETA = 1022;
    public static final int INVALID_PRED_BETA = 1023;
    public static final int INVALID_FACTOR = 1024;
    public static final int INVALID_INDUSTRY_EXPOSURE = 1025;
    public static final int INVALID_HEADER_INFO = 1026;
    public static final int NO_HEADER = 1027;
    public static final int NOT_ENOUGH_SLOPES = 1028;
    public static final int INVALID_FACTOR_EXPOSURE = 1029;
    public static final int AGGREGATE_ACCOUNT_NAME_NEEDED = 1030;
    public static final int AGGREGATE_ACCOUNT_NAME_ALREADY_EXISTS = 1031;
    public static final int DUPLICATE_ASSET_IN_ACCOUNT = 1032;
    public static final int INVALID_INDUSTRY_ID = 1033;
    public static final int INVALID_21_DAY_MEDIAN_VOLUME = 1034;
    public static final int INVALID_CUMULATIVE_RETURN = 1035;
    public static final int DUPLICATE_LOT_ID = 1036;

    /**
     * Set once in the static block below and read only by getErrorMessage.
     */
    private static PropertyResourceBundle daoErrorCodeBundle;
    /**
     * Public and mutable; it maps each code, written as a decimal string, to a built-in English
     * text, filled in the static block.
     */
    public static final Properties ERROR_CODE_NUMBERS = new Properties();

    static {
        ERROR_CODE_NUMBERS.setProperty("1000", "Asset not present in workspace:");
        ERROR_CODE_NUMBERS.setProperty("1001", "Asset not present in price group:");
        ERROR_CODE_NUMBERS.setProperty("1002", "Asset not found in map:");
        ERROR_CODE_NUMBERS.setProperty("1003", "Error creating asset:");
        ERROR_CODE_NUMBERS.setProperty("1004", "Error setting asset map:");
        ERROR_CODE_NUMBERS.setProperty("1005", "Negative slope value not allowed");
        ERROR_CODE_NUMBERS.setProperty("1006", "No assets were processed, please verify the file format");
        ERROR_CODE_NUMBERS.setProperty("1007", "Invalid numerical value for:");
        ERROR_CODE_NUMBERS.setProperty("1008", "Invalid date value for:");
        ERROR_CODE_NUMBERS.setProperty("1009", "Invalid value for:");
        ERROR_CODE_NUMBERS.setProperty("1010", "Invalid line format");
        ERROR_CODE_NUMBERS.setProperty("1011", "Invalid format");
        ERROR_CODE_NUMBERS.setProperty("1012", "Invalid date:");
        ERROR_CODE_NUMBERS.setProperty("1013", "Invalid number:");
        ERROR_CODE_NUMBERS.setProperty("1014", "Invalid specific risk:");
        ERROR_CODE_NUMBERS.setProperty("1015", "Invalid price:");
        ERROR_CODE_NUMBERS.setProperty("1016", "Invalid shares:");
        ERROR_CODE_NUMBERS.setProperty("1017", "Invalid total risk:");
        ERROR_CODE_NUMBERS.setProperty("1018", "Invalid risk exposure:");
        ERROR_CODE_NUMBERS.setProperty("1019", "Invalid industry factor:");
        ERROR_CODE_NUMBERS.setProperty("1020", "Invalid yield:");
        ERROR_CODE_NUMBERS.setProperty("1021", "Invalid market cap:");
        ERROR_CODE_NUMBERS.setProperty("1022", "Invalid historical beta:");
        ERROR_CODE_NUMBERS.setProperty("1023", "Invalid predicted beta:");
        ERROR_CODE_NUMBERS.setProperty("1024", "Invalid factor:");
        ERROR_CODE_NUMBERS.setProperty("1025", "Invalid industry exposure:");
        ERROR_CODE_NUMBERS.setProperty("1026", "Invalid header information");
        ERROR_CODE_NUMBERS.setProperty("1027", "No header delimiting empty line before asset data");
        ERROR_CODE_NUMBERS.setProperty("1028", "Not enough slopes provided for asset:");
        ERROR_CODE_NUMBERS.setProperty("1029", "Invalid factor exposure:");
        ERROR_CODE_NUMBERS.setProperty("1030",
                "The user must enter an \"Aggregate Account Name\" when the \"Create Aggregate Account\" option is selected.");
        ERROR_CODE_NUMBERS.setProperty("1031",
                "The workspace can not have accounts with the same name.  The user must enter a different Aggregate Account Name:");
        ERROR_CODE_NUMBERS.setProperty("1032", "Multiple instances of an asset exist:");
        ERROR_CODE_NUMBERS.setProperty("1033", "Invalid Industry ID:");
        ERROR_CODE_NUMBERS.setProperty("1034", "Invalid 21 Day Median Volume:");
        ERROR_CODE_NUMBERS.setProperty("1035", "Invalid cumulative return:");
        ERROR_CODE_NUMBERS.setProperty("1036", "Duplicate Lot Ids not permitted");
        

        // Try-with-resources closes the stream once the bundle has read it; an IOException is only
        // logged as a warning, and class loading carries on.
        try (InputStream in =
                DAOMessages.class.getResourceAsStream("/exception_resources/daoErrorCodes.properties")) {
            daoErrorCodeBundle =
                    new PropertyResourceBundle(in);
        } catch (IOException ex) {
            Logger.getLogger(DAOMessages.class).warn(ex);
        }
    }

    public static String getLineText(int lineNum, String fileURL) {
        return ", line " + lineNum + " in the file " + fileURL;
    }

    /**
     * A non-empty URL gives " - in the file X", while null or "" gives " - File URL unavailable",
     * so each branch yields readable text.
     */
    public static String getFileText(String fileURL) {
    	if(fileURL != null && !"".equals(fileURL))
    		return " - in the file " + fileURL;
    	else
    		return " - File URL unavailable";
    }

    public static String getMessage(int errorCode, String text, int lineNum, String fileURL) {
        return getErrorMessage(errorCode) + " " + text + getLineText(lineNum, fileURL);
    }

    /**
     * Places the asset name between the code text and the detail, joined by " : ".
     */
    public static String getMessage(int errorCode, String assetName, String text, int lineNum, String fileURL) {
        return getErrorMessage(errorCode) + " " + assetName + " : " + text + getLineText(lineNum, fileURL);
    }

    /**
     * Code text followed directly by the line suffix, with no detail text.
     */
    public static String getMessage(int errorCode, int lineNum, String fileURL) {
        return getErrorMessage(errorCode) + getLineText(lineNum, fileURL);
    }

    /**
     * For file-level problems with no line number; the suffix comes from getFileText.
     */
    public static String getMessage(int errorCode, String fileURL) {
        return getErrorMessage(errorCode) + getFileText(fileURL);
    }

    public static String getMessage(int errorCode, String text, String fileURL) {
        return getErrorMessage(errorCode) + " " + text + getFileText(fileURL);
    }

    /**
     * Carries no location at all, just the code text and the detail separated by one space.
     */
    public static String getPropertiesMessage(int errorCode, String text) {
        return getErrorMessage(errorCode) + " " + text;
    }

    @SuppressFBWarnings
    private static String getErrorMessage(int errorCode) {
        // The code becomes the key by string concatenation; ResourceBundle.getString throws
        // MissingResourceException for a key the bundle lacks, and a found value is trimmed so
        // stray whitespace from the properties file does not reach the message.
        String errorMessage = daoErrorCodeBundle.getString("" + errorCode);
        return errorMessage != null ? errorMessage.trim() : "";
    }
}
