/*
 * Lazily works out the exposed assets of a rebalancing's initial and final holdings. From them it
 * derives the assets to report, with every composite removed, and whether any composite occurs.
 * Each result is computed once on first call and cached, so later changes to the rebalancing are
 * not seen. Both derived results read getAllExposedAssets, which a subclass can widen.
 */
package com.bravivex.portfolioprecision.job.reports.assetcollectors;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.util.Collection;
import java.util.TreeSet;

/**
 * Composite assets are excluded if their constituents are reported
 *
 *
 */
public class FinalPortfolioAssetDetailsAccountCompositeAssetCollector implements ExposedAssetCollector
{

    private Rebalancing rebalancing_;
    private Collection<Asset> assetsToReport_;
    private Collection<Asset> allExposedAssets_;
    /**
     * Boxed so that null marks not yet computed, kept apart from a cached false.
     */
    private Boolean hasCompositeAssets_;

    public FinalPortfolioAssetDetailsAccountCompositeAssetCollector (Rebalancing rebalancing)
    {
        this.rebalancing_ = rebalancing;
    }

    @Override
    public Collection<Asset> getAllExposedAssets ()
    {

        if (allExposedAssets_ == null)
        {
            allExposedAssets_ = new TreeSet<Asset>();
            allExposedAssets_ = AssetCollectorUtils.getExposedAssets (rebalancing_);
        }

        return allExposedAssets_;
    }

    @Override
    public Collection<Asset> getCollectedAssets ()
    {

        if (assetsToReport_ == null)
        {
            // Example: initial holdings [X] and final holdings [C], with C made of X and Y, give
            // exposed {C, X, Y} and collected {X, Y}.
            assetsToReport_ = new TreeSet<Asset> (getAllExposedAssets());
            Collection<CompositeAsset> compositeAssets = AssetCollectorUtils.getCompositeAssets (getAllExposedAssets());
            assetsToReport_.removeAll (compositeAssets);
        }

        return assetsToReport_;

    }

    @Override
    public boolean hasCompositeAssets ()
    {
        if (hasCompositeAssets_ == null)
        {
            hasCompositeAssets_ = AssetCollectorUtils.thereAreCompositeAssets (getAllExposedAssets());
        }

        return hasCompositeAssets_;
    }

    protected Rebalancing getRebalancing ()
    {
        return rebalancing_;
    }

}
