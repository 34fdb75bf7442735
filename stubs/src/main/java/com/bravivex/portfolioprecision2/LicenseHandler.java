/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): the licence server. It stands for
 * a server that always refuses: no feature has a valid licence. */
package com.bravivex.portfolioprecision2;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Licence queries. No feature is licensed.
 */
public final class LicenseHandler {

    private LicenseHandler() {
    }

    /**
     * @return the feature name of the alpha-factor (risk uncertainty) feature
     */
    public static String getAlphaFactor() {
        return "Alpha_Factor";
    }

    /**
     * @param feature a feature name
     * @return why the feature is refused
     */
    public static String getErrorMsg(String feature) {
        return "No valid license for feature " + feature + ": the license server refuses every feature";
    }

    /**
     * @param feature a feature name
     * @return today's date (dd-MMM-yyyy): a refused feature has no time left
     */
    public static String getExpirationDate(String feature) {
        return new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
    }

    /**
     * @return this machine's host name from the environment, "localhost" when unset
     */
    public static String getHostID() {
        String h = System.getenv("HOSTNAME");
        if (h == null) {
            h = System.getenv("COMPUTERNAME");
        }
        return h != null ? h : "localhost";
    }

    /**
     * @return the default feature name
     */
    public static String getPortfolioPrecision() {
        return "Portfolio_Precision";
    }

    /**
     * @param feature a feature name
     * @return false: no feature is licensed
     */
    public static boolean hasValidLicense(String feature) {
        return false;
    }
}
