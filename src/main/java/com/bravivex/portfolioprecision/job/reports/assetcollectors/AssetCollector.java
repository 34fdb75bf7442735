package com.bravivex.portfolioprecision.job.reports.assetcollectors;

import com.bravivex.portfolioprecision.Asset;

import java.util.Collection;

/**
 * Appraise report assets collected per Account/Benchmark /Rebalancing.
 * See {@link AssetCollector} implementations.
 *
 *
 */
public interface AssetCollector
{

    /**
     * Shown implementations compute once and return the same collection on later calls.
     */
    public Collection<Asset> getCollectedAssets ();

}
