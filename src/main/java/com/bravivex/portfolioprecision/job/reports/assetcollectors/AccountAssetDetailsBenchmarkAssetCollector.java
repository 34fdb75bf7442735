/*
 * Adds the benchmark's assets, composites not expanded, to the account assets gathered by the
 * parent's collectAssets.
 */
package com.bravivex.portfolioprecision.job.reports.assetcollectors;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;

import java.util.Collection;

/**
 * Appraise report assets = account assets + benchmark assets
 *
 *
 */
public class AccountAssetDetailsBenchmarkAssetCollector extends AccountAssetDetailsAssetCollector
{

    public AccountAssetDetailsBenchmarkAssetCollector (Account account)
    {
        super (account);
    }

    @Override
    protected Collection<Asset> collectAssets ()
    {
        // The parent returns a new set on each call, so adding to it here touches no cache. The
        // parent's getCollectedAssets caches the combined set.
        Collection<Asset> assetsToReport = super.collectAssets ();
        assetsToReport.addAll (AssetCollectorUtils.getAllAssets (getAccount ().getBenchmark()));
        return assetsToReport;
    }

}
