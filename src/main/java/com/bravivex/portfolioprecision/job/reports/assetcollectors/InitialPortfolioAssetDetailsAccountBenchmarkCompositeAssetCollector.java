/*
 * Widens the rebalancing composite collector with the benchmark's exposed assets. The parent's
 * getCollectedAssets and hasCompositeAssets call getAllExposedAssets, so both see the benchmark
 * through this override.
 */
package com.bravivex.portfolioprecision.job.reports.assetcollectors;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.util.Collection;

public class InitialPortfolioAssetDetailsAccountBenchmarkCompositeAssetCollector extends InitialPortfolioAssetDetailsAccountCompositeAssetCollector
{

    public InitialPortfolioAssetDetailsAccountBenchmarkCompositeAssetCollector (Rebalancing rebalancing)
    {
        super (rebalancing);
    }

    @Override
    public Collection<Asset> getAllExposedAssets ()
    {
        Collection<Asset> allExposedAssets = super.getAllExposedAssets();
        // Adds into the parent's cached set itself, so that cache holds the benchmark assets
        // afterwards.
        allExposedAssets.addAll (AssetCollectorUtils.getExposedAssets (getRebalancing().getBenchmark()));
        return allExposedAssets;
    }

}
