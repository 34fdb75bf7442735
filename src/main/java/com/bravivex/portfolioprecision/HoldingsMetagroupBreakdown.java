/*
 * Projects a holdings map of asset to shares onto a tree of metagroups and groups, and records
 * value, shares and name count for every element visited. The constructors first turn the holdings
 * into a map, optionally resolving composite assets through analytics. initialize then walks the
 * root with breakdown, which calls computeInnerProduct for each direct group and recurses into
 * child metagroups, filling parentMap, values, shares and nameCount. assetsMissing starts as all
 * held assets and shrinks as groups give them nonzero weight. Whatever remains yields the missing
 * value and shares.
 */
package com.bravivex.portfolioprecision;

import com.google.common.base.Preconditions;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class HoldingsMetagroupBreakdown
{
    private Analytics analytics;

    private Metagroup rootMetaGroup;
    private boolean binaryRootMetagroup = false;    
    private double missingValue;
    private double missingShares;

    private static Logger logger;

    private SortedSet<Asset> assetsMissing;
    private SortedSet<Asset> assetsHeld;

    /**
     * These maps are filled only during construction. The root has entries in values, shares and
     * nameCount but none in parentMap. Insertion order follows the walk, and an element met twice
     * keeps its last entries.
     */
    private Map<WorkspaceElement, Metagroup> parentMap = new LinkedHashMap<WorkspaceElement, Metagroup>();
    private Map<WorkspaceElement, Double> values = new LinkedHashMap<WorkspaceElement, Double>();
    private Map<WorkspaceElement, Double> shares = new LinkedHashMap<WorkspaceElement, Double>();
    private Map<WorkspaceElement, Integer> nameCount = new LinkedHashMap<WorkspaceElement, Integer>();

    /**
     * Break down given Holdings by Metagroup without composite assets being resolved
     * to their underlying constituents.
     * 
     * @param analytics
     * @param holdings
     * @param metagroup
     */
    public HoldingsMetagroupBreakdown(Analytics analytics, Holdings holdings, Metagroup metagroup)
    {
        this(analytics, holdings, metagroup, false);
    }


    /**
     * Break down a portfolio by Metagroup, and optionally resolve composite assets to
     * their underlying constituents.
     * 
     * @param analytics
     * @param holdings
     * @param metagroup
     * @param resolveComposites
     */
    public HoldingsMetagroupBreakdown(Analytics analytics, Holdings holdings,
            Metagroup metagroup, boolean resolveComposites)
    {        
        Preconditions.checkNotNull(analytics, "HoldingsMetagroupBreakdown's analytics cannot be null.");
        Preconditions.checkNotNull(holdings, "HoldingsMetagroupBreakdown's holdings cannot be null.");
        Preconditions.checkNotNull(metagroup, "HoldingsMetagroupBreakdown's mg cannot be null.");

        // With resolveComposites, analytics replaces composite assets with their constituents
        // before the walk. Otherwise the holdings convert directly to asset-to-shares.
        Map<Asset,Double> portfolio = 
            resolveComposites ? analytics.resolveCompositeAssets(holdings) : Analytics.convertToMap(holdings);

            initialize(analytics, portfolio, metagroup);
    }

    private void initialize(Analytics analytics,
            Map<Asset,Double> holdings,
            Metagroup mg)
    {
        // The logger must be set before breakdown runs, because breakdown checks
        // logger.isDebugEnabled for every group.
        logger = Logger.getLogger(getClass());

        this.analytics = analytics;

        // Both sets start as every held asset. assetsMissing shrinks as groups cover assets, while
        // assetsHeld stays fixed and limits each group to held assets.
        assetsMissing = new TreeSet<Asset>(holdings.keySet());
        assetsHeld = new TreeSet<Asset>(holdings.keySet());

        rootMetaGroup = mg;
        // hbv.names sums the per-group counts, so an asset in two groups counts twice. For
        // example, 3 held assets with 1 uncovered, and one of the 2 covered assets in two groups,
        // give names 3 against 2 covered, so the root is not binary.
        HoldingsBreakdownValues hbv = breakdown(holdings, rootMetaGroup);
        values.put(rootMetaGroup, hbv.totalValue);
        shares.put(rootMetaGroup, hbv.totalShares);
        nameCount.put(rootMetaGroup, hbv.names);

        // Root metagroup is binary if every held name that it covers
        // was counted exactly once across its groups.
        binaryRootMetagroup =
            ((holdings.size() - assetsMissing.size()) == hbv.names);

        if ( logger.isDebugEnabled()) logger.debug("processed mg: " + rootMetaGroup.getIdentity() + " " + hbv.names);            

        missingValue = 0.0;
        missingShares = 0.0;
        // Assets no group weighted remain here, and their shares and price-group values are
        // totalled. For example, 10 missing shares at price 5 add 10 to missingShares and 50 to
        // missingValue.
        if (assetsMissing.size() > 0) {
            for (Asset a : assetsMissing) {
                missingShares += holdings.get(a);
                missingValue += holdings.get(a) * analytics.getPriceGroup().getComposition(a);
            }        	
        }

    }

    /**
     * Direct groups are summed first, then child metagroups recursively. Each child's totals are
     * recorded under its own key before they roll into this metagroup's totals, which the caller
     * records.
     */
    private HoldingsBreakdownValues breakdown(Map<Asset,Double> holdings, Metagroup mg) {        

        double totalValue = 0.0;
        double totalShares = 0.0;
        int names = 0;

        for(Group g : mg.getGroups())
        {
            HoldingsBreakdownValues hbv = computeInnerProduct(holdings, g); 
            names += hbv.names;
            totalValue += hbv.totalValue;
            totalShares += hbv.totalShares;

            parentMap.put(g, mg);
            values.put(g, hbv.totalValue);
            shares.put(g, hbv.totalShares);
            nameCount.put(g, hbv.names);

            if ( logger.isDebugEnabled()) logger.debug("processed g: " + g.getIdentity() + " " + hbv.toString());            
        }

        for(Metagroup cmg : mg.getMetagroups()) {

            HoldingsBreakdownValues hbv = breakdown(holdings, cmg);

            totalValue += hbv.totalValue;
            totalShares += hbv.totalShares;
            names += hbv.names;

            parentMap.put(cmg, mg);
            values.put(cmg, hbv.totalValue);
            shares.put(cmg, hbv.totalShares);
            nameCount.put(cmg, hbv.names);

            if ( logger.isDebugEnabled()) logger.debug("processing mg: " + cmg.getIdentity() + "  " + hbv.toString());

        }

        return new HoldingsBreakdownValues(totalValue, totalShares, names);
    }


    /**
     * Values each held asset in the group as price times shares times group weight. For example,
     * 100 shares at price 20 with weight 0.5 add 1000 to value and 50 to shares.
     */
    private HoldingsBreakdownValues computeInnerProduct(Map<Asset,Double> holdings, Group g) {

        Group prices = analytics.getPriceGroup();
        double totalValue = 0.0;
        double totalShares = 0.0;
        int names = 0;

        SortedSet<Asset> heldGroupAssets = new TreeSet<Asset>(g.getAssets());

        heldGroupAssets.retainAll(assetsHeld);

        for(Asset a : heldGroupAssets) {

            double shares = holdings.get(a);
            double price = prices.getComposition(a);
            double weight = g.getComposition(a);

            double holdValue = price*shares*weight;


            totalValue += holdValue; 
            totalShares += shares*weight;
            // An asset whose weight Unit.isNotZero rejects still adds its products to value and
            // shares, but it is neither counted as a name nor removed from assetsMissing.
            if(Unit.isNotZero(weight)) {
                names++;
                assetsMissing.remove(a);
            }
        }

        return new HoldingsBreakdownValues(totalValue, totalShares, names);

    }


    /**
     * Totals for one group or metagroup subtree, returned up the recursion; toString feeds only
     * the debug log.
     */
    private static class HoldingsBreakdownValues {

        Double totalValue;
        Double totalShares;
        int names;

        HoldingsBreakdownValues(Double tv, Double ts, int n) {
            this.totalValue = tv;
            this.totalShares = ts;
            this.names = n;
        }

        @Override
        public String toString() {
            return "value=" + this.totalValue + " shares=" + this.totalShares + " names=" + this.names;
        }
    }

    public Metagroup getRootMetagroup()
    {
        return rootMetaGroup;
    }

    /**
     * Informative method: this method returns true if the number of held names
     * covered by the root metagroup equals the number of names counted across
     * its groups.
     */
    public boolean isBinaryRootMetagroup()
    {
        return binaryRootMetagroup;
    }


    /**
     * Elements outside the walked tree give 0 here, and likewise in getShares and getNameCount,
     * rather than failing.
     */
    public double getValue(WorkspaceElement we)
    {
        Double d = values.get(we);
        return d == null ? 0.0 : d.doubleValue();
    }

    public double getShares(WorkspaceElement we)
    {
        Double d = shares.get(we);
        return d == null ? 0.0 : d.doubleValue();
    }

    public int getNameCount(WorkspaceElement we)
    {
        Integer i = nameCount.get(we);
        return i == null ? 0 : i.intValue();
    }

    /**
     * Informative method. Returns the market value of assets held but <i>not</i> 
     * represented in the root metagroup.
     * @return
     */
    public double getMissingValue()
    {
        return missingValue;
    }

    public double getMissingShares()
    {
        return missingShares;
    }

    /**
     * Counts the assets that no group gave a nonzero weight, returned as a double.
     */
    public double getMissingNameCount()
    {
        return assetsMissing.size();
    }

    /**
     * Returns null for null, for the root, and for any element outside the tree.
     */
    public Metagroup getParent(WorkspaceElement we)
    {
        return we == null ? null : parentMap.get(we);
    }



}
