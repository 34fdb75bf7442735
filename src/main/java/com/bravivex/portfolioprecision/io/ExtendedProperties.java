package com.bravivex.portfolioprecision.io;

import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;

import java.util.Map;

/**
 * Extend the properties used in ConstraintProperties with additional properties used in DAO files.
 *
 */
public class ExtendedProperties extends ConstraintProperties
{
    /**
     * These names must match the strings tested in valueOf, which returns the same static
     * instances.
     */
    public final static Property UNCERTAINTY = createProperty("uncertainty", Double.class);

    /** Property used to hold the open lot date for a position */
    public final static Property OPENDATE = createProperty("open-date", String.class);

    /** Property used to hold the close lot date for a position */
    public final static Property CLOSEDATE = createProperty("close-date", String.class);

    /** Property used to hold the number of shares for a position */
    public final static Property SHARES = createProperty("shares", Double.class);

    /** Property used to hold the open price per share for a position */
    public final static Property OPENPRICE = createProperty("open-price", Double.class);

    /** Property used to hold the close price per share for a position */
    public final static Property CLOSEPRICE = createProperty("close-price", Double.class);

    /** Property used to hold the start point for a position */
    public final static Property STARTPOINT = createProperty("start-point", Double.class);

    /** Property used to hold the buy cost for a position */
    public final static Property BUYCOST = createProperty("buy-cost", Double.class);

    /** Property used to hold the sell cost for a position */
    public final static Property SELLCOST = createProperty("sell-cost", Double.class);

    /** Property used to hold the lot id for an asset */
    public final static Property LOT_ID = createProperty("lot-id", String.class);

    /**
     * Create an instance of ExtendedProperties. The given map is not used.
     *
     * @param properties
     *            containing known additional mapping information of extended properties.
     */
    public ExtendedProperties(final Map<Property, Object> properties)
    {
        // The map argument is ignored. The result is the same as the default constructor.
        super();
    }

    /**
     * Default constructor.
     *
     */
    public ExtendedProperties()
    {
        super();

    }

    /**
     * Copy constructor
     *
     * @param properties
     *            constraint properties containing constraints only
     */

    public ExtendedProperties(final ConstraintProperties properties)
    {
        super(properties);
    }

    /**
     * Returns the Property instance that corresponds to the text string. This does not set the value of the Property.
     *
     * @param name
     *            The string that corresponds to the name of the property.
     * @return The Property instance that corresponds to the name.
     */
    public static Property valueOf(final String name)
    {
        // A null name throws NullPointerException. After trim and lower-casing, " Shares "
        // resolves to SHARES.
        String trimmedStr = name.trim();
        String lowerCaseStr = trimmedStr.toLowerCase();

        if ("uncertainty".equalsIgnoreCase(lowerCaseStr))
        {
            return UNCERTAINTY;
        }

        if ("open-date".equalsIgnoreCase(lowerCaseStr))
        {
            return OPENDATE;
        }

        if ("close-date".equalsIgnoreCase(lowerCaseStr))
        {
            return CLOSEDATE;
        }

        if ("shares".equalsIgnoreCase(lowerCaseStr))
        {
            return SHARES;
        }

        if ("open-price".equalsIgnoreCase(lowerCaseStr))
        {
            return OPENPRICE;
        }

        if ("close-price".equalsIgnoreCase(lowerCaseStr))
        {
            return CLOSEPRICE;
        }

        if ("start-point".equalsIgnoreCase(lowerCaseStr))
        {
            return STARTPOINT;
        }

        if ("buy-cost".equalsIgnoreCase(lowerCaseStr))
        {
            return BUYCOST;
        }

        if ("sell-cost".equalsIgnoreCase(lowerCaseStr))
        {
            return SELLCOST;
        }

        // The comparison ignores case, so "max violation" becomes "max-violation" and "multiplier"
        // becomes the "weight" property.
        if ("Max Violation".equalsIgnoreCase(lowerCaseStr))
        {
            lowerCaseStr = "max-violation";
        }
        if ("Multiplier".equalsIgnoreCase(lowerCaseStr))
        {
            lowerCaseStr = "weight";
        }

        // Unlike the names above, "lot-id" is not answered with LOT_ID here. The lookup is left to
        // ConstraintProperties.
        if ("lot-id".equalsIgnoreCase(lowerCaseStr))
        {
            lowerCaseStr = "lot-id";
        }

        // Every other name is looked up trimmed and in lower case.
        return ConstraintProperties.Property.valueOf(lowerCaseStr);
    }
}
