package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision2.LicenseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class providing access to <code>LicenseHandler</code>
 * functionality on portfolioprecision.
 */
public final class License 
{
	/**
	 * Resolved from LicenseHandler when the class loads; the other feature names are fixed
	 * strings.
	 */
	public static final String DEFAULT_FEATURE = LicenseHandler.getPortfolioPrecision();
	public static final String ALPHA_FACTOR = LicenseHandler.getAlphaFactor();
	public static final String BACK_TESTER = "Axioma_Back_Tester";
	public static final String MULTI_ACCOUNT = "Multi_Account_Optimization";
	public static final String MULTI_PERIOD = "Multi_Period_Optimization";
	public static final String AXIOMA_OPTIMIZE = "Axioma_Optimize";
	public static final String AXIOMA_ROBUST = "Axioma_Robust";
	public static final String PA_TASK = "PA_TASK";
	public static final String WEB_SERVICE_API = "Axioma_API_Web_Service";
	public static final String PYTHON_API = "Axioma_API_Python";
	
	/**
	 * Hidden constructor.
	 */
	private License() 
	{
		;	//	Non instantiable.
	}	//	License().

	/**
	 * Checks if a valid license exists. If not,
	 * an IllegalArgumentException is thrown.
	 */
	public static void checkValidLicense(String feature) 
	{
        // A missing license becomes IllegalArgumentException carrying the handler's message for
        // that feature.
        if (!hasValidLicense(feature))
            throw new java.lang.IllegalArgumentException(LicenseHandler.getErrorMsg(feature));
	}	//	void checkValidLicense(String).

	/**
	 * Returns the license handler's error message for the
	 * specified feature.
	 */
	public static String getErrorMessage(String feature) 
	{
		return LicenseHandler.getErrorMsg(feature);
	}	//	String getErrorMessage(String).

	/**
	 * returns the expiration date, or null if no valid license exists.
	 * @return expiration date based on license in LM system.
	 */
	public static Date getExpirationDate(String feature) 
	{
		// Stays null when the feature has no valid license.
		Date licDate = null;
		String dateStr = null;
		try
		{
			if (hasValidLicense(feature))
			{
                dateStr = LicenseHandler.getExpirationDate(feature);
                // Permanent licenses are mapped to the fixed date below, so one parse path covers
                // both cases.
                if ("permanent".equalsIgnoreCase(dateStr))
                    dateStr = "1-jan-0000";    //    Non expiring license.
				SimpleDateFormat sdf = new SimpleDateFormat();
                sdf.applyPattern("dd-MMM-yyyy");
                // The no-argument SimpleDateFormat uses the default locale, so the month
                // abbreviation must match that locale.
                licDate = sdf.parse(dateStr);
			}	//	if
			return licDate;
		}	//	try.
		catch (Exception ex)
		{
            // Any failure, including a parse error, is rethrown with only its message; the
            // original is not kept as the cause.
            throw new IllegalStateException(ex.getMessage());
        }	//	catch.
	}	//	Date getExpirationDate(String).

	/**
	 * getHostId() returns the HostId obtained from the Licensing System.
	 * return string
	 */
	public static String getHostId() 
	{
		return LicenseHandler.getHostID();
	}	//	String getHostId().

	/**
	 * Returns whether a valid license exists for the specified feature.
	 * In case of Exception, it throws an IllegalStateException.
	 * @return <code>true</code> if a valid license exists.
	 */
	public static boolean hasValidLicense(String feature) 
	{
		boolean hasLic = false;
		try
		{
            hasLic = LicenseHandler.hasValidLicense(feature);
		}	//	try.
		catch (Exception ex)
		{
			// Any exception from the handler reaches callers as IllegalStateException carrying
			// only its message.
			throw new IllegalStateException(ex.getMessage());
        }	//	catch.
		return hasLic;
	}	//	boolean hasValidLicense(String).
}	//	class License.
