package com.bravivex.utilities.io;

import java.io.File;

/**
 * The per-user application directories. The data directory is the value of the system property
 * {@code portfolioprecision.dir} when it is set; otherwise {@code %APPDATA%\ExampleVendor\PortfolioPrecision}
 * where the APPDATA environment variable is set, and {@code ~/.portfolioprecision} elsewhere. Logs
 * and reports go to its {@code logs} and {@code reports} subdirectories. Paths have no trailing
 * separator, and the directories are not created here.
 */
public final class AxiomaFilePaths {

    /** System property that overrides the data directory. */
    private static final String DIR_PROPERTY = "portfolioprecision.dir";

    private AxiomaFilePaths() {
    }

    /**
     * @return the data directory
     */
    public static String getAxiomaPortfolioDataDirStr() {
        return getAxiomaPortfolioDataDirFile().getPath();
    }

    /**
     * @return the data directory
     */
    public static File getAxiomaPortfolioDataDirFile() {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir != null && !dir.trim().isEmpty()) {
            return new File(dir.trim());
        }
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isEmpty()) {
            return new File(new File(appData, "ExampleVendor"), "PortfolioPrecision");
        }
        return new File(System.getProperty("user.home"), ".portfolioprecision");
    }

    /**
     * @return the directory for log files
     */
    public static String getAxiomaPortfolioLogsDirStr() {
        return new File(getAxiomaPortfolioDataDirFile(), "logs").getPath();
    }

    /**
     * @return the default directory for reports
     */
    public static String getDefaultReportsDirStr() {
        return new File(getAxiomaPortfolioDataDirFile(), "reports").getPath();
    }
}
