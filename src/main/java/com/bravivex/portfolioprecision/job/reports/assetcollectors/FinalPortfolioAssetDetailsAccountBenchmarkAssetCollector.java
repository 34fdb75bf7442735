/*
 * Adds the benchmark's assets, composites not expanded, to the parent's initial and final holdings
 * assets.
 */
package com.bravivex.portfolioprecision.job.reports.assetcollectors;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.util.Collection;

/**
 * Appraise report assets = initial and final portfolio assets + benchmark assets
 *
 *
 */
public class FinalPortfolioAssetDetailsAccountBenchmarkAssetCollector extends FinalPortfolioAssetDetailsAccountAssetCollector
{

    public FinalPortfolioAssetDetailsAccountBenchmarkAssetCollector (Rebalancing rebalancing)
    {
        super (rebalancing);
    }

    @Override
    public Collection<Asset> getCollectedAssets ()
    {
        // This is the parent's cached set, so the benchmark assets are added into that cache on
        // every call. Because it is a set, repeat calls leave the same contents as long as the
        // benchmark is unchanged.
        Collection<Asset> assetsToReport = super.getCollectedAssets ();
        assetsToReport.addAll (AssetCollectorUtils.getAllAssets (getRebalancing().getBenchmark()));
        return assetsToReport;
    }

}
