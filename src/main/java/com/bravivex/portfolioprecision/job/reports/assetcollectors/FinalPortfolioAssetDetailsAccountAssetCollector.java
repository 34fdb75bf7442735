/*
 * Reports every asset in the rebalancing's initial and final holdings, composites not expanded, as
 * a sorted set built on first request and reused afterwards. Subclasses reach the rebalancing
 * through the protected field or through getRebalancing.
 */
package com.bravivex.portfolioprecision.job.reports.assetcollectors;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.util.Collection;
import java.util.TreeSet;

/**
 * Appraise report assets = initial and final portfolio assets
 *
 *
 */

public class FinalPortfolioAssetDetailsAccountAssetCollector implements AssetCollector
{

    protected Rebalancing rebalancing_;
    private Collection<Asset> assetsToReport_;

    public FinalPortfolioAssetDetailsAccountAssetCollector (Rebalancing rebalancing)
    {
        this.rebalancing_ = rebalancing;
    }

    @Override
    public Collection<Asset> getCollectedAssets ()
    {

        if (assetsToReport_ == null)
        {
            assetsToReport_ = new TreeSet<Asset>();
            assetsToReport_.addAll (AssetCollectorUtils.getAllAssets (rebalancing_));
        }

        return assetsToReport_;
    }

    protected Rebalancing getRebalancing ()
    {
        return rebalancing_;
    }

}
