/*
 * Static helpers that turn holdings, groups, rebalancings or plain asset collections into sorted
 * sets of assets for the collectors. They give two views: all assets, taken as listed, and exposed
 * assets, where each composite also contributes the assets of its composition group, one level
 * deep. Helpers taking a Group or Holdings return an empty set for null. The Rebalancing variants
 * read both the initial and the final holdings of its solution. Each set-returning helper builds a
 * new TreeSet, so callers may add to the result.
 */
package com.bravivex.portfolioprecision.job.reports.assetcollectors;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public class AssetCollectorUtils
{

    /**
     * Example: [X, C], where C's group holds X and Y, gives {C, X, Y}, with X appearing once. A
     * composite inside C's group is added, but its own constituents are not. A null list throws
     * NullPointerException in the loop.
     */
    public static SortedSet<Asset> getExposedAssets (Collection<Asset> assetList)
    {

        TreeSet<Asset> ts = new TreeSet<Asset>();

        for (Asset a : assetList)
        {
            ts.add (a);
            if (a instanceof CompositeAsset)
            {
                CompositeAsset ca = (CompositeAsset) a;
                Collection<Asset> assetsInComposite = ca.getAssetCompositionGroup().getAssets();
                ts.addAll (assetsInComposite);
            }

        }

        return ts;

    }

    public static SortedSet<Asset> getExposedAssets (Group group)
    {
        TreeSet<Asset> ts = new TreeSet<Asset>();
        if (group != null)
            ts.addAll (getExposedAssets (group.getAssets()));
        return ts;
    }

    public static SortedSet<Asset> getExposedAssets (Holdings holdings)
    {
        TreeSet<Asset> ts = new TreeSet<Asset>();
        if (holdings != null)
            ts.addAll (getExposedAssets (holdings.getAssets()));
        return ts;
    }

    /**
     * Takes the union of the initial and final holdings, either of which may be null. The
     * rebalancing and its solution must not be null.
     */
    public static SortedSet<Asset> getExposedAssets (Rebalancing rebalancing)
    {
        TreeSet<Asset> ts = new TreeSet<Asset>();
        ts.addAll (getExposedAssets (rebalancing.getSolution().getInitialHoldings()));
        ts.addAll (getExposedAssets (rebalancing.getSolution().getFinalHoldings()));
        return ts;
    }

    /**
     * Unlike getExposedAssets, a composite is replaced by its constituents instead of kept: [X,
     * C], with C made of X and Y, gives {X, Y}.
     */
    public static SortedSet<Asset> getExposedAssetsWithoutComposites (Collection<Asset> assetList)
    {

        TreeSet<Asset> ts = new TreeSet<Asset>();
        for (Asset a : assetList)
        {
            if (a instanceof CompositeAsset)
            {
                CompositeAsset ca = (CompositeAsset) a;
                Collection<Asset> assetsInComposite = ca.getAssetCompositionGroup().getAssets();
                ts.addAll (assetsInComposite);
            }
            else
                ts.add (a);

        }

        return ts;

    }

    /**
     * The same union of initial and final holdings as the exposed variant, but composites are kept
     * without their constituents.
     */
    public static SortedSet<Asset> getAllAssets (Rebalancing rebalancing)
    {

        SortedSet<Asset> allAssets = new TreeSet<Asset>();
        allAssets.addAll (getAllAssets (rebalancing.getSolution().getInitialHoldings()));
        allAssets.addAll (getAllAssets (rebalancing.getSolution().getFinalHoldings()));
        return allAssets;
    }

    public static SortedSet<Asset> getAllAssets (Group group)
    {
        SortedSet<Asset> allAssets = new TreeSet<Asset>();
        if (group != null)
            allAssets.addAll (group.getAssets());
        return allAssets;
    }

    public static SortedSet<Asset> getAllAssets (Holdings holdings)
    {
        SortedSet<Asset> allAssets = new TreeSet<Asset>();
        if (holdings != null)
            allAssets.addAll (holdings.getAssets());
        return allAssets;
    }

    /**
     * Only the given elements are checked, not the contents of composition groups. Passing an
     * exposed set also catches composites that sit one level inside another.
     */
    public static SortedSet<CompositeAsset> getCompositeAssets (Collection<Asset> fromassets)
    {
        TreeSet<CompositeAsset> compositeAssets = new TreeSet<CompositeAsset>();
        for (Asset a : fromassets)
        {
            if (a instanceof CompositeAsset)
            {
                CompositeAsset ca = (CompositeAsset) a;
                compositeAssets.add (ca);
            }
        }

        return compositeAssets;
    }

    /**
     * Extract all composite assets in holdings
     */
    public static SortedSet<CompositeAsset> getCompositeAssets (Holdings holdings)
    {
        SortedSet<CompositeAsset> compositeAssets = new TreeSet<CompositeAsset>();
        if (holdings != null)
            compositeAssets.addAll (getCompositeAssets (holdings.getAssets()));
        return compositeAssets;
    }

    /**
     * Extract all composite assets in rebalancing
     */
    public static SortedSet<CompositeAsset> getCompositeAssets (Rebalancing rebalancing)
    {
        // Either holdings may be null. The order of the two additions does not matter, since the
        // result is a set.
        SortedSet<CompositeAsset> compositeAssets = new TreeSet<CompositeAsset>();
        Holdings finalHoldings = rebalancing.getSolution().getFinalHoldings();
        Holdings initialHoldings = rebalancing.getSolution().getInitialHoldings();

        compositeAssets.addAll (getCompositeAssets (finalHoldings));
        compositeAssets.addAll (getCompositeAssets (initialHoldings));

        return compositeAssets;
    }

    /**
     * Stops at the first composite found; an empty collection gives false.
     */
    public static boolean thereAreCompositeAssets (Collection<Asset> allAsset)
    {

        for (Asset asset : allAsset)
        {
            if (asset instanceof CompositeAsset)
            {
                return true;
            }
        }
        return false;
    }

}
