package com.bravivex.portfolioprecision.dbdao.util;

import com.axioma.model.Tag;
import com.axioma.model.UnitType;
import com.axioma.model.riskmodel.FactorAttribute;
import com.axioma.model.riskmodel.FactorRiskModel;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * Reads attribute names from the attribute store through dctx_. Every method calls
 * getDatabaseConnection(conn) before using dctx_. Most lists also drop names tagged RA_INTERNAL or
 * RMM_INTERNAL over the same date range.
 */
public class DatabaseAttributeReaderUtils extends DatabaseReaderUtils implements IDatabaseAttributeReaderUtils
{
    @SuppressWarnings("deprecation")
    @Override
    public Set<String> getReturnsAttributeNamesForDate(IDataConnection conn, Date date) 
    {
        // Unlike the sibling overloads, this converts the Date with the LocalDate(Object)
        // constructor rather than LocalDate.fromDateFields.
        return getReturnsAttributeNamesForDate(conn, new LocalDate(date));
    }
    
    /**
     * Returns a list of return attribute names available on the date specified.
     * This function calculates return attributes as the following:
     * <ol> 
     *  <li> All classification attributes that are tagged with CLASSIFICATION_ATTRIBUTE
     *  are added to the set</li>
     *  <li> All specific risk attributes that are tagged with SPECIFIC_RISK are added
     *  to the set</li>
     *  <li> All fundamental attributes that are tagged with FUNDAMENTAL_ATTRIBUTE are
     *  added to the set. However, if the fundamental attribute is a percent, currency or a
     *  price, then they are not added to the set</li> 
     *  <li>Factor return attributes are added to the set ie. each factor within a factor risk
     *  models will be added to the set.</li>
     *  <li>Attribute found by calling {@link #getCumulativeReturnFromDb(IDataConnection, LocalDate)}.
     *  If this call returns a valid (non-null, non-blank string), then it is added to the set</li>
     *  <li>Attributes that have a tag of ALPHA, BETA or ATTRIBUTE are included in the return values. However,
     *  any user attributes which are not of unit type number are not included.</li>
     * </ol>
     * @param conn IDataConnection with a valid database connection
     * @param date date to get the return attribute names from the Attribute Store
     *   
     * @return returns a list of attribute names
     */
    public static Set<String> getReturnsAttributeNamesForDate(IDataConnection conn, LocalDate date)
    {
        // Must run before any dctx_ call below, as in every method of this class.
        getDatabaseConnection(conn);
        // risk returns attributes = fundamental attributes (excluding percent, currency and price attributes) + classification attributes + specific risk attributes + factors
        Set<String> attributes = dctx_.getActiveAttributeNamesForTag(Tag.CLASSIFICATION_ATTRIBUTE, date, date);
        Set<String> specificRiskAttributes = dctx_.getActiveAttributeNamesForTag(Tag.SPECIFIC_RISK, date, date);
        Set<String> fundamentalAttributes = dctx_.getActiveAttributeNamesForTag(Tag.FUNDAMENTAL_ATTRIBUTE, date, date);
        Set<String> percentAttributes = dctx_.getActiveAttributeNamesForTag(Tag.DISPLAY_AS_PERCENT, date, date);
        Set<String> currencyTagValueAttributes = dctx_.getAttributeNamesForUnitType(UnitType.CURRENCY);
        Set<String> priceTagValueAttributes = dctx_.getAttributeNamesForUnitType(UnitType.PRICE);
        // Only the fundamental set is filtered. A classification or specific risk name that is
        // also a percent, currency or price attribute is still kept.
        fundamentalAttributes.removeAll(percentAttributes);
        fundamentalAttributes.removeAll(currencyTagValueAttributes);
        fundamentalAttributes.removeAll(priceTagValueAttributes);
        attributes.addAll(specificRiskAttributes);
        attributes.addAll(fundamentalAttributes);
        
        // Each risk model adds "<model>.Total Risk" only when that attribute has a value on this
        // exact date. For example, model "RM" adds "RM.Total Risk".
        Set<String> riskModels = getFactorRiskModelNamesForDate(conn, date);
        for (String riskModel : riskModels) {
            String totalRiskAttId = riskModel + "." + "Total Risk";
            Set<LocalDate> totalRiskDates = dctx_.getAttributeDates(totalRiskAttId, date, date);
            if (!totalRiskDates.isEmpty())
            {
                attributes.add(totalRiskAttId);
            }
        }
        
        for (String frmName : riskModels) 
        {
            // A model that is listed by name but comes back null adds no factor names.
            FactorRiskModel frm = dctx_.getFactorRiskModel(frmName, date, new HashSet<String>());
            
            if ( frm != null )
            {
                attributes.addAll(frm.getFactorNames());
            }
        }

        // An empty string means "market.Cumulative Return" has no value on this date, so nothing
        // is added.
        String cumRet = getCumulativeReturnFromDb(conn, date);

        if (cumRet != null && cumRet.length() > 0)
        {
            attributes.add(cumRet);
        }
        
        // A linked set, so alpha names come first, then beta, then numeric user attributes, in
        // lookup order.
        Set<String> alphaatts = Sets.newLinkedHashSet(dctx_.getActiveAttributeNamesForTag(Tag.ALPHA, date, date));
        alphaatts.addAll(dctx_.getActiveAttributeNamesForTag(Tag.BETA, date, date));
        Set<String> userAtts = dctx_.getActiveAttributeNamesForTag(Tag.ATTRIBUTE, date, date);
        
        // get user attributes, keeping only number attributes
        Set<String> numberAtts = dctx_.getAttributeNamesForUnitType(UnitType.NUMBER);
        // Only user attributes are limited to unit type NUMBER. Alpha and beta names are kept
        // whatever their unit type.
        userAtts.retainAll(numberAtts);
        
        alphaatts.addAll(userAtts);
        
        // Risk decomposition returs should not contain RA_INTERNAL and RMM_INTENRAL attributes 
        // used in handling risk decomposition internally. So remove them if they were set
        // better to do this here then in the collections above because some of these attributes
        // are also tagged as ATTRIBUTES.
        Set<String> allAttrNames = Sets.newLinkedHashSet(alphaatts);
        // The remaining names are appended in alphabetical order through the TreeSet. A name
        // already present from the alpha, beta or user sets keeps its earlier position.
        allAttrNames.addAll(Sets.newTreeSet(attributes));
        Set<String> raAtts = dctx_.getActiveAttributeNamesForTag(Tag.RA_INTERNAL, date, date);
        Set<String> rmmAtts = dctx_.getActiveAttributeNamesForTag(Tag.RMM_INTERNAL, date, date);
        allAttrNames.removeAll(raAtts);
        allAttrNames.removeAll(rmmAtts);
        return allAttrNames;
    }

    @SuppressWarnings("deprecation")
    @Override
    public Set<String> getPriceAttributeNamesForDate(IDataConnection conn, Date date) 
    {
        return getPriceAttributeNamesForDate(conn, LocalDate.fromDateFields(date));
    }
    
    /**
     * Get all price attributes based on the unit type PRICE that have values on the date
     * 
     * @param date The date for the priceattributes
     * 
     * @return Set<String> price attribute names
     */
    public static Set<String> getPriceAttributeNamesForDate(IDataConnection conn, LocalDate date)
    {
        getDatabaseConnection(conn);
        // The unit-type lookup takes no date. The loop below keeps only names with a value on the
        // date.
        Set<String>  priceAttrNames = dctx_.getAttributeNamesForUnitType(UnitType.PRICE);
        
        // Iterates over a copy, because removing from priceAttrNames while iterating it directly
        // would throw ConcurrentModificationException.
        for (String name: new HashSet<String>(priceAttrNames)) {
            if (dctx_.getAttributeDates(name, date, date).isEmpty())
                priceAttrNames.remove(name);
        }
        
        // Risk decomposition returs should not contain RA_INTERNAL and RMM_INTENRAL attributes 
        // used in handling risk decomposition internally. So remove them if they were set
        Set<String> raAtts = dctx_.getActiveAttributeNamesForTag(Tag.RA_INTERNAL, date, date);
        Set<String> rmmAtts = dctx_.getActiveAttributeNamesForTag(Tag.RMM_INTERNAL, date, date);
        priceAttrNames.removeAll(raAtts);
        priceAttrNames.removeAll(rmmAtts);
        return priceAttrNames;
    }

    @SuppressWarnings("deprecation")
    @Override
    public Collection<? extends String> getFactorAttributeNamesForDate(IDataConnection conn, Date date) 
    {
        return getFactorAttributeNamesForDate(conn, LocalDate.fromDateFields(date));
    }

    /**
     * Get factor attributes from the Attribute Store for a date<br>
     * 
     * @param date
     * 
     * @return a List of FACTOR attribute names available for the given date
     */
    public static Set<String> getFactorAttributeNamesForDate(IDataConnection conn, LocalDate date)
    {
        getDatabaseConnection(conn);
        Set<FactorAttribute> factorAttrs = 
            dctx_.getFactorAttributeHeaders(null, date, date);
        Set<String> names = getNamesFromAbstractIdentities(factorAttrs);
        
        // Risk decomposition returs should not contain RA_INTERNAL and RMM_INTENRAL attributes 
        // used in handling risk decomposition internally. So remove them if they were set
        Set<String> raAtts = dctx_.getActiveAttributeNamesForTag(Tag.RA_INTERNAL, date, date);
        Set<String> rmmAtts = dctx_.getActiveAttributeNamesForTag(Tag.RMM_INTERNAL, date, date);
        names.removeAll(raAtts);
        names.removeAll(rmmAtts);
        return names;
    }
    
    @Override
    public Set<String> getUserAttributeNamesForDateExcludingBenchmarksAndPortfolioAttributes(IDataConnection conn, Date date)
    {
        return getUserAttributeNamesForDateExcludingBenchmarksAndPortfolioAttributes(conn, 
                                                                LocalDate.fromDateFields(date));    
    }
    
    @Override
    public Set<String> getUserAttributeNamesForDateExcludingBenchmarksAndPortfolioAttributes(IDataConnection conn,
                         Date date, int closestFileDays)
    {
        LocalDate endDate = LocalDate.fromDateFields(date);
        // The window is closestFileDays before date up to date. For example, 5 gives six calendar
        // days ending on date, and 0 gives date alone.
        LocalDate startDate = endDate.minusDays(closestFileDays);
        
        // Recycle call that takes two dates, but differing by number of days.
        Set<String> dateAttrs = getUserAttributeNamesForDateExcludingBenchmarksAndPortfolioAttributes(conn, startDate, endDate);
        
        Set<String> attrs = new LinkedHashSet<String>();
        
        // Scroll through returned attributes, adding " -- {date}" as needed if the last date the 
        //  attribute is found is not the endDate.
        for (String attrId : dateAttrs)
        {
            // Because this is a SortedSet, last() is the latest date in the window that has a
            // value for the attribute.
            SortedSet<LocalDate> availDates = dctx_.getAttributeDates(attrId, startDate, endDate);
            LocalDate lastAvailDate = (availDates != null && availDates.size() > 0
                                        ? availDates.last() : null);
            
            // Only add in the date if it isn't the same as the chosen end date.
            String val = (lastAvailDate == null || lastAvailDate.equals(endDate) ? attrId : attrId + " -- " + lastAvailDate.toString());
            
            // When the latest value falls before endDate, the name carries the suffix " -- " plus
            // LocalDate.toString(), which is in yyyy-MM-dd form. When it falls on endDate, the
            // name is unchanged.
            attrs.add(val);
        }
                
        return attrs;
    }

    /**
     * Function gathers the user attribute names available in an Axioma database 
     * for a specific date. You must provide a valid database connection.
     * 
     * @param conn IDataConnection with a valid database connection
     * @param date A date to use in loading data
     * @return the set of names of user defined attributes 
     * @see #getUserAttributeNamesForDateExcludingBenchmarksAndPortfolioAttributes(IDataConnection, LocalDate, LocalDate)
     */
    public static Set<String> getUserAttributeNamesForDateExcludingBenchmarksAndPortfolioAttributes(IDataConnection conn, 
                                                                                  LocalDate date)
    {
        // The single-date form is the range form with equal start and end.
        return getUserAttributeNamesForDateExcludingBenchmarksAndPortfolioAttributes(conn, date, date);
    }
    
    /**
     * Function gathers the user attribute names available in an Axioma database 
     * for a specific range of dates. You must provide a valid database connection.
     * 
     * <p>
     * This function starts from the attributes active in the date range and removes portfolio,
     * benchmark and asset identifier attributes.
     * </p> 
     * 
     * <p>
     * A potential list of prefixes to ignore is build by calling 
     * {@link DatabaseFactorRiskModelReaderUtils#getFactorRiskModelNamesForDate(IDataConnection, LocalDate, LocalDate)} and then
     * adding the market prefix to the list.
     * </p>
     * 
     * <p>
     * Of the remaining attributes, this function removes any attributes whos cleaned up
     * name {@link AttributeUtils#cleanupAttPrefix(String, String)} matches with a portfolio name returned by 
     * {@link IDatabaseReaderUtilityContext#getPortfolioNames()} or whos name starts with one of the prefix patterns specified.
     * </p>
     * 
     * <p>
     * Note that Risk Model specific attributes, like the Cumulative Return attribute and Factor Exposures, will not be included
     * in the results for this function.
     * </p>
     * 
     * @param conn IDataConnection with a valid database connection
     * @param startDate Start date for loading data
     * @param endDate End date for loading data
     * @return the set of names of user defined attributes 
     */
    public static Set<String> getUserAttributeNamesForDateExcludingBenchmarksAndPortfolioAttributes(IDataConnection conn, 
                                                                                                    LocalDate startDate, LocalDate endDate)
    {   
        getDatabaseConnection(conn);
        Set<String> attnames = dctx_.getActiveAttributeNames(startDate, endDate);
        
        Set<String> portfoliosNames = dctx_.getPortfolioNames();
        // Removes exact portfolio-name matches. The loop below also checks the name after
        // cleanupAttPrefix.
        attnames.removeAll(portfoliosNames);
                
        // Now grab benchmark atts and remove them off the list.
        Set<String> benchmarks = dctx_.getActiveAttributeNamesForTag(Tag.BENCHMARK, startDate, endDate);
        
        // Also get rid of these
        Set<String> identifiers = dctx_.getActiveAttributeNamesForTag(Tag.ASSET_IDENTIFIER, startDate, endDate);
        attnames.removeAll(benchmarks);
        attnames.removeAll(identifiers);
        
        // Risk model names from the range are used as raw text prefixes. Any attribute whose name
        // starts with a model name is excluded, not only names that begin with the model name
        // followed by a dot. "market." is added to the same set.
        Set<String> prefixesToNotInclude = DatabaseFactorRiskModelReaderUtils.getFactorRiskModelNamesForDate(conn, startDate, endDate);
        prefixesToNotInclude.add("market.");
        
        // A HashSet, so the result has no defined order.
        Set<String> names = new HashSet<String>();

        for (String attname : attnames) 
        {
            if (!portfoliosNames.contains(AttributeUtils.cleanupAttPrefix("market.", attname))) 
            {
                boolean clean = true;
                // A single matching prefix is enough to exclude the name.
                for (String prefix : prefixesToNotInclude) 
                {
                    if (attname.startsWith(prefix)) 
                    {
                        clean = false;
                    }
                }
                if (clean)
                {
                    names.add(attname);
                }
            }
        }
                
        // Risk decomposition returs should not contain RA_INTERNAL and RMM_INTENRAL attributes 
        // used in handling risk decomposition internally. So remove them if they were set
        Set<String> raAtts = dctx_.getActiveAttributeNamesForTag(Tag.RA_INTERNAL, startDate, endDate);
        Set<String> rmmAtts = dctx_.getActiveAttributeNamesForTag(Tag.RMM_INTERNAL, startDate, endDate);
        names.removeAll(raAtts);
        names.removeAll(rmmAtts);
        
        return names;
    }
    
    /**
     * Gets the set of dates for which values are available for the specified attribute.
     * 
     * @param conn IDataConnection with a valid database connection  
     * @param attributeId Name of the attribute
     * @param startDate Start date of the date range to check.
     * @param endDate End date of the date range to check.
     * @return A sorted set of dates for which values exist between <code>startDate</code> and <code>endDate</code> inclusive
     */
    @Override
    public SortedSet<LocalDate> getAttributeDates(IDataConnection conn, String attributeId, LocalDate startDate, LocalDate endDate)
    {
        getDatabaseConnection(conn);
        return dctx_.getAttributeDates(attributeId, startDate, endDate);    
    }
    
    /**
     * Checks whether the market cumulative return attribute has a value on the given date.
     *   
     * @param conn A valid database connection
     * @param date A date to check against.
     * 
     * @return "Period Return" if the cumulative return was found in the AttributeStore, an empty string otherwise.
     */
    protected static String getCumulativeReturnFromDb(IDataConnection conn, LocalDate date)
    {
        getDatabaseConnection(conn);
        // Check to see if it exists.  
        String resultStr = "";

        // The stored attribute is "market.Cumulative Return", but the label returned for it is
        // "Period Return".
        Set<LocalDate> dates = dctx_.getAttributeDates("market.Cumulative Return", date, date);
        if (!dates.isEmpty())
        {
              resultStr = "Period Return";
        }
        return resultStr;
    }

    /**
     * Returns alpha attribute names, alpha attribute names are determined by {@link Tag}.ALPHA. 
     * 
     * @param conn The database connection to use
     * @param date The date that alpha attributes should be checked against.
     * @return a List of alpha attribute names that exist on the given date on the Attribute Store.
     */
    public static Set<String> getAlphaNamesForDate(IDataConnection conn, LocalDate date)
    {
        getDatabaseConnection(conn);
        Set<String> alphas = dctx_.getActiveAttributeNamesForTag(Tag.ALPHA, date, date);
        // Risk decomposition returs should not contain RA_INTERNAL and RMM_INTENRAL attributes 
        // used in handling risk decomposition internally. So remove them if they were set
        Set<String> raAtts = dctx_.getActiveAttributeNamesForTag(Tag.RA_INTERNAL, date, date);
        Set<String> rmmAtts = dctx_.getActiveAttributeNamesForTag(Tag.RMM_INTERNAL, date, date);
        alphas.removeAll(raAtts);
        alphas.removeAll(rmmAtts);
        return alphas;
    }

    
    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public Set<String> getReturnsAttributeNamesForDate(String dburl, String userId, String pwd, Date date) {
        // Every String-credential overload always throws. Only the IDataConnection overloads read
        // data.
        throw new UnsupportedOperationException("Using deprecated data connection. IDataConnection is now required.");
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public Set<String> getUserAttributeNamesForDateExcludingBenchmarksAndPortfolioAttributes(String dburl, String userId, String pwd, Date date) {
        throw new UnsupportedOperationException("Using deprecated data connection. IDataConnection is now required.");
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public Set<String> getPriceAttributeNamesForDate(String dburl, String userId, String pwd, Date date) {
        throw new UnsupportedOperationException("Using deprecated data connection. IDataConnection is now required.");
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public Collection<? extends String> getFactorAttributeNamesForDate(String dburl, String userId, String pwd, Date date) {
        throw new UnsupportedOperationException("Using deprecated data connection. IDataConnection is now required.");
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public SortedSet<LocalDate> getAttributeDates(String dburl, String userId, String pwd, String attributeId, LocalDate startDate, LocalDate endDate) {
        throw new UnsupportedOperationException("Using deprecated data connection. IDataConnection is now required.");
    }
}
