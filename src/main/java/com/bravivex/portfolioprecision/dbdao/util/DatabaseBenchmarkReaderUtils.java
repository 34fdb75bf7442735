package com.bravivex.portfolioprecision.dbdao.util;

import com.axioma.model.Tag;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

/**
 * Lists benchmark attribute names, their type labels, and checks for benchmarks stored under the
 * "market." prefix.
 */
public class DatabaseBenchmarkReaderUtils extends DatabaseReaderUtils implements IDatabaseBenchmarkReaderUtils
{
    /**
     * Type label for benchmarks that are also composite constituents attributes.
     */
    private static final String ETF_FAMILY = "ETFs";
    
    @Override
    public Map<String, String> getBenchmarkNamesAndTypesForDate(IDataConnection conn, Date date)
    {
        LocalDate dt = LocalDate.fromDateFields(date);
        return getBenchmarkNamesAndTypesForDate(conn, dt, dt);
    }
    
    @Override
    public Map<String, String> getBenchmarkNamesAndTypesForDate(IDataConnection conn, Date date, int closestFileDays)
    {
        LocalDate endDate = LocalDate.fromDateFields(date);
        // The window covers closestFileDays before date up to date, both ends included, with the
        // same meaning as in the attribute reader.
        LocalDate startDate = endDate.minusDays(closestFileDays);
        
        // Recycle call that takes two dates, but differing by number of days.
        Map<String, String> dateAttrs = getBenchmarkNamesAndTypesForDate(conn, startDate, endDate);
        
        // The linked map keeps the iteration order of dateAttrs. That map is a HashMap, so the
        // order is not defined.
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        
        // Scroll through returned attributes, adding " -- {date}" as needed if the last date the 
        //  attribute is found is not the endDate.
        for (Map.Entry<String, String> entry : dateAttrs.entrySet())
        {
            String attrId = entry.getKey();
            // The date check needs to remove the added " - Benchmark" name value for ETF benchmarks,
            //  otherwise there won't be any dates found.
            SortedSet<LocalDate> availDates = dctx_.getAttributeDates(StringUtils.removeEnd(attrId, " - Benchmark"), startDate, endDate);
            LocalDate lastAvailDate = (availDates != null && availDates.size() > 0
                                        ? availDates.last() : null);
            
            // Only add in the date if it isn't the same as the chosen end date.
            String val = (lastAvailDate == null || lastAvailDate.equals(endDate) ? attrId : attrId + " -- " + lastAvailDate.toString());
            
            // Only the key may get the " -- " date suffix. The type value passes through
            // unchanged.
            attrs.put(val, entry.getValue());
        }
                
        return attrs;
    }

    /**
     * Get the benchmarks and their types for the date range.
     * 
     * <p>
     * Gets list of benchmarks with their type:
     * <ul>
     * <li>"Axioma Provided Benchmark" for benchmarks with the market prefix</li>  
     * <li>"User Benchmark" for all other benchmarks</li> 
     * <li>{@link #ETF_FAMILY} for benchmarks that are also composite constituents attributes; their names
     * get the suffix " - Benchmark".</li>
     * </ul>
     * </p>
     * 
     * @param conn Valid data connection information
     * @param startDate Start Date
     * @param endDate End Date
     * @return A map of benchmark names to benchmark types
     */
    public static Map<String, String> getBenchmarkNamesAndTypesForDate(IDataConnection conn, LocalDate startDate, LocalDate endDate)
    {      
        getDatabaseConnection(conn);
        Set<String> attributes = dctx_.getActiveAttributeNamesForTag(Tag.BENCHMARK, startDate, endDate);
                
        Set<String> etfConstituents = dctx_.getActiveAttributeNamesForTag(Tag.COMPOSITE_CONSTITUENTS_ATTRIBUTE, startDate, endDate);
        
        // A HashMap, so callers get no defined order.
        Map<String, String> nameTypeMap = new HashMap<String, String>();
        
        for (String att : attributes)
        {
            String bmType = null;
            // The composite check wins over the prefix check. "market.X", when also a constituents
            // attribute, becomes key "market.X - Benchmark" with type ETF_FAMILY.
            if (etfConstituents.contains(att))
            {
                bmType = ETF_FAMILY;
                // Mark composite constituents benchmarks with a benchmark suffix.
                att += " - Benchmark";
            }
            else
            {
                // Any benchmark that is not a constituents attribute is typed by its "market."
                // prefix alone.
                bmType = (att.startsWith("market.") ? "Axioma Provided Benchmark" : "User Benchmark");
            }
            
            nameTypeMap.put(att, bmType);
        }
        
        return nameTypeMap;
    }
    
    @Override
    public Set<String> getBenchmarkNamesForDate(IDataConnection conn, Date date)
    {
        return getBenchmarkNamesForDate(conn, LocalDate.fromDateFields(date));
    }
    
    /**
     * Gets a list of benchmark attribute names available for date
     * 
     * @param conn A valid database connection
     * @param date A date to use checking attributes
     *   
     * @return a list of benchmark names for the date specified
     */
    public static Set<String> getBenchmarkNamesForDate(IDataConnection conn, LocalDate date)
    {
        getDatabaseConnection(conn);
        Set<String> attributes = dctx_.getActiveAttributeNamesForTag(Tag.BENCHMARK, date, date);
        
        return attributes;
    }
    
    public static Set<String> getBenchmarkNames(IDataConnection conn)
    {
        getDatabaseConnection(conn);
        // No date filter: this returns every name tagged BENCHMARK.
        return dctx_.getAttributeNamesForTag(Tag.BENCHMARK);
    }

    /**
     * Returns a list of benchmark names available from the Attribute Store <br>
     * 
     * @param date 
     * @return a list of benchmark names
     */
    public static Set<String> getUserBenchmarkNamesForDate(IDataConnection conn, LocalDate date)
    {           
        getDatabaseConnection(conn);
        HashSet<String> names = new HashSet<String>();
        String prefix = new String();
        
        Set<String> attributeNames = dctx_.getActiveAttributeNamesForTag(Tag.BENCHMARK, date, date);
        for (String name : attributeNames)
        {
            if (name.startsWith(prefix))
            {
                names.add(AttributeUtils.cleanupAttPrefix(prefix, name));
            }
        }
        
        return names;
    }
    
    /**
     * Function determines if a non-user defined benchmark exists in data base for the given date.
     * 
     * @param conn Database connection
     * @param benchmarkId Benchmark id
     * @param date The date effective date to check.
     * @return true if it is a valid Axioma supplied benchmark.
     */
    public static boolean checkIfAxiomaProvidedBenchmark(IDataConnection conn, String benchmarkId, LocalDate date)
    {
        getDatabaseConnection(conn);
        // benchmarkId is passed without the prefix. "ABC" is looked up as "market.ABC", and the
        // result is true only if it has a value on exactly this date.
        Set<LocalDate> dates = dctx_.getAttributeDates("market." + benchmarkId, date, date);
        return !dates.isEmpty();
    }

    
    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public Set<String> getBenchmarkNamesForDate(String dburl, String userId, String pwd, Date date) {
        throw new UnsupportedOperationException("Using deprecated data connection. IDataConnection is now required.");
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public Map<String, String> getBenchmarkNamesAndTypesForDate(String dburl, String userId, String pwd, Date date) {
        throw new UnsupportedOperationException("Using deprecated data connection. IDataConnection is now required.");
    }
}
