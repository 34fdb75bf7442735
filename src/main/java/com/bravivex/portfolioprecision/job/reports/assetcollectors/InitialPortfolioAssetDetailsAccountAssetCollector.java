/*
 * Reports every asset in the rebalancing's initial and final holdings, composites not expanded,
 * caching the set on first request. collectAssets is the hook subclasses extend. It returns a new
 * set from AssetCollectorUtils on each call, and only getCollectedAssets caches the result.
 */
package com.bravivex.portfolioprecision.job.reports.assetcollectors;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.util.Collection;

/**
 * Appraise report assets = initial and final portfolio assets
 *
 *
 */
public class InitialPortfolioAssetDetailsAccountAssetCollector implements AssetCollector
{

    private Rebalancing rebalancing_;
    private Collection<Asset> assetsToReport_;

    public InitialPortfolioAssetDetailsAccountAssetCollector (Rebalancing rebalancing)
    {
        this.rebalancing_ = rebalancing;
    }

    @Override
    public Collection<Asset> getCollectedAssets ()
    {

        if (assetsToReport_ == null)
        {
            assetsToReport_ = collectAssets ();
        }

        return assetsToReport_;
    }

    protected Collection<Asset> collectAssets ()
    {
        // Covers the final holdings as well as the initial ones; null holdings on either side add
        // nothing.
        return AssetCollectorUtils.getAllAssets (rebalancing_);
    }

    protected Rebalancing getRebalancing ()
    {
        return rebalancing_;
    }

}
