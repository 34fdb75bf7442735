/*
 * Adds the benchmark's assets, composites not expanded, to the initial and final holdings assets
 * from the parent's collectAssets.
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
public class InitialPortfolioAssetDetailsAccountBenchmarkAssetCollector extends InitialPortfolioAssetDetailsAccountAssetCollector
{

    public InitialPortfolioAssetDetailsAccountBenchmarkAssetCollector (Rebalancing rebalancing)
    {
        super (rebalancing);
    }

    @Override
    protected Collection<Asset> collectAssets ()
    {
        // The parent gives a fresh set, so adding here changes no cache. The parent's
        // getCollectedAssets caches the combined result.
        Collection<Asset> assetsToReport = super.collectAssets ();
        assetsToReport.addAll (AssetCollectorUtils.getAllAssets (getRebalancing().getBenchmark()));
        return assetsToReport;
    }

}
