package com.bravivex.portfolioprecision.dbdao.util;

import com.axioma.model.Tag;
import com.axioma.model.classification.Classification;
import com.axioma.model.classification.ClassificationNode;
import com.axioma.model.classification.ClassificationScheme;
import com.axioma.model.classification.ClassificationUtils;
import com.axioma.model.riskmodel.FactorAttribute;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * Lists classification scheme, node and level names, plus custom classification names, from the
 * attribute store.
 */
public class DatabaseClassificationReaderUtils extends DatabaseReaderUtils implements IDatabaseClassificationReaderUtils
{     
    @SuppressWarnings("deprecation")
    @Override
    public Set<String> getClassificationNamesForDate(IDataConnection conn, Date date) 
    {
        return getClassificationNamesForDate(conn, LocalDate.fromDateFields(date));
    }
    
    /**
     * Gets the classification scheme names (excluding industry schemes), the names of their top level nodes,
     * their sector, industry group and industry level names, and the period return factor attribute names.
     * 
     * @param conn A connection to the AttributeStore
     * @param date The date to check for classification family names
     * @return A list of classification names associated with this date
     */
    public static Set<String> getClassificationNamesForDate(IDataConnection conn, LocalDate date)
    {
        getDatabaseConnection(conn);
        Set<String> names = new HashSet<String>();
        Set<ClassificationNode> allnodes = new HashSet<ClassificationNode>();
        Set<String> schemeNames = dctx_.getClassificationSchemeNames();
        for (String schemeName : schemeNames) 
        {
            // Schemes with no version for this date are skipped entirely.
            ClassificationScheme classificationScheme  = dctx_.getClassificationScheme(schemeName, date);
            if (classificationScheme != null)
            {
                String classificationSchemePrefix = schemeName;
                // The prefix is the text before the last dot. "A.B.Scheme" gives "A.B", so level
                // names become "A.B.Sectors" and so on. A name with no dot is used whole.
                if (schemeName.lastIndexOf(".") != -1)
                {
                    classificationSchemePrefix = schemeName.substring(0, schemeName.lastIndexOf("."));
                }

                // Schemes ending in "Industry Scheme" are left out by name, but their node names
                // and level names are still added.
                if (!schemeName.endsWith("Industry Scheme"))
                    names.add(schemeName);

                ClassificationNode cnode = classificationScheme.getRoot();
                // allnodes is shared across schemes, so this loop also re-adds names from earlier
                // schemes. The set makes the repeats harmless.
                getSubClassification(cnode, allnodes);
                for (ClassificationNode node : allnodes)
                {
                    names.add(node.getName());
                }
                
                Set<ClassificationNode> sectorNodes = ClassificationUtils.getAllNodesAtLevel("Sectors", classificationScheme);
                // Sector nodes are added to allnodes, but their names reach the result only on a
                // later pass of the loop above or the final loop below.
                allnodes.addAll(sectorNodes);
                
                // A level name is added only when that level has at least one node.
                if (sectorNodes.size() > 0) {
                    names.add(classificationSchemePrefix + "." + "Sectors");
                }
                                
                Set<ClassificationNode> industryNodes = ClassificationUtils.getAllNodesAtLevel("Industries", classificationScheme);
                if (industryNodes.size() > 0) {
                    names.add(classificationSchemePrefix + "." + "Industries");
                }
                
                Set<ClassificationNode> industryGroupClassificationNode = ClassificationUtils.getAllNodesAtLevel("Industry Groups", classificationScheme);                            
                if (industryGroupClassificationNode.size() > 0) {
                    names.add(classificationSchemePrefix + "." + "Industry Groups");
                }
            }
        }
        
        // Picks up the node names still missing from the result, which are the sector nodes of the
        // last scheme.
        for (ClassificationNode node : allnodes)
            names.add(node.getName());

        //getting inside the cumulative factor return first and get the factor attributes out, then change the string "Cumulative Returns" to "Period Returns"
        // original: Perf_CumulReturns.Estimation Currency.Cumulative Returns. return: Perf_CumulReturns.Estimation Currency.Period Returns
        for (FactorAttribute fatt : dctx_.getFactorAttributeHeadersForTag(Tag.CUMULATIVE_FACTOR_RETURNS, date, date))
        {
            String factorAttName = fatt.getName();
            // String.replace changes every occurrence, not only the last segment.
            String convertedFactorAttName = factorAttName.replace("Cumulative Returns","Period Returns");
            names.add(convertedFactorAttName);
        }       
        return names;
    }


    /**
     * Adds only the direct children of the given node. There is no recursion into deeper levels.
     */
    private static void getSubClassification(ClassificationNode nodes, Set<ClassificationNode> allnodes) 
    {
        Collection<ClassificationNode> collection = nodes.getChildren();
        for (ClassificationNode node : collection)
        {
            allnodes.add(node);
        }
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public Set<String> getCustomClassificationNamesForDate(IDataConnection conn, Date date) 
    {
        LocalDate dt = LocalDate.fromDateFields(date);
        // This Date overload uses a single-day range, with no closestFileDays window.
        return getCustomClassificationNamesForDate(conn, dt, dt);
    }
    
    /**
     * Returns a list of Custom Classification family names <br/>
     * 
     * @param conn A connection to the AttributeStore
     * @param date The date effective date to ensure the Classification is valid.
     * @param closestFileDays number of days before the date effective date to check for a valid Classification
     * 
     * @return A list of Custom Classification family names
     */
    public Set<String> getCustomClassificationNamesForDate(IDataConnection conn, Date date, int closestFileDays)
    {
        LocalDate endDate = LocalDate.fromDateFields(date);
        // The window covers closestFileDays before date up to date. A value of 0 gives date alone.
        LocalDate startDate = endDate.minusDays(closestFileDays);
        
        Set<String> dateAttrs = getCustomClassificationNamesForDate(conn, startDate, endDate);
        
        Set<String> attrs = new LinkedHashSet<String>();
        
        // Scroll through returned attributes, adding " -- {date}" as needed if the last date the 
        //  attribute is found is not the endDate.
        for (String entry : dateAttrs)
        {
            // Dates come from the classification store here, not from attribute dates.
            SortedSet<LocalDate> availDates = dctx_.getClassificationDates(entry, startDate, endDate);
            LocalDate lastAvailDate = (availDates != null && availDates.size() > 0
                                        ? availDates.last() : null);
            
            // Only add in the date if it isn't the same as the chosen end date.
            String val = (lastAvailDate == null || lastAvailDate.equals(endDate) ? entry : entry + " -- " + lastAvailDate.toString());
            
            attrs.add(val);
        }
                
        return attrs;
    }
    
    public static Set<String> getCustomClassificationNamesForDate(IDataConnection conn, LocalDate startDate, LocalDate endDate)
    {
        getDatabaseConnection(conn);
        // The names set means a classification returned under more than one of the three tags
        // appears once by name.
        Set<String> names = Sets.newHashSet();
        Set<Classification> classifications = Sets.newHashSet();
        classifications.addAll(dctx_.getClassificationHeadersForTag(Tag.CUSTOM_CLASSIFICATION, startDate, endDate));
        classifications.addAll(dctx_.getClassificationHeadersForTag(Tag.BUCKETIZED_CLASSIFICATION, startDate, endDate));
        classifications.addAll(dctx_.getClassificationHeadersForTag(Tag.COMBINED_CLASSIFICATION, startDate, endDate));
        
        for (Classification c : classifications)
        {
            names.add(c.getName());
        }
        
        return names;
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public Set<String> getClassificationNamesForDate(String dburl, String userId, String pwd, Date date) {
        throw new UnsupportedOperationException("Using deprecated data connection. IDataConnection is now required.");
    }

    @Override
    public SortedSet<LocalDate> getClassificationDates(IDataConnection conn, String name, LocalDate startDate, LocalDate endDate)
    {
        getDatabaseConnection(conn);
        return dctx_.getClassificationDates(name, startDate, endDate);
    }
}
