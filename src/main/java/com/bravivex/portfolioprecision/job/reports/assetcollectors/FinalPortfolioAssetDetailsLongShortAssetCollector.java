/*
 * Reports the exposed assets of the rebalancing's initial and final holdings, keeping composites
 * next to their constituents. The set is built once on first request and reused afterwards.
 */
package com.bravivex.portfolioprecision.job.reports.assetcollectors;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.util.Collection;
import java.util.TreeSet;

/**
 * Appraise report assets = rebalancing exposed assets.
 *
 *
 */
public class FinalPortfolioAssetDetailsLongShortAssetCollector implements AssetCollector
{

    private Rebalancing rebalancing_;
    private Collection<Asset> assetsToReport_;

    public FinalPortfolioAssetDetailsLongShortAssetCollector (Rebalancing rebalancing)
    {
        this.rebalancing_ = rebalancing;
    }

    @Override
    public Collection<Asset> getCollectedAssets ()
    {
        if (assetsToReport_ == null)
        {
            assetsToReport_ = new TreeSet<Asset>();
            // Null holdings on either side contribute nothing. The rebalancing and its solution
            // must be non-null.
            assetsToReport_.addAll (AssetCollectorUtils.getExposedAssets (rebalancing_));
        }

        return assetsToReport_;
    }

}
