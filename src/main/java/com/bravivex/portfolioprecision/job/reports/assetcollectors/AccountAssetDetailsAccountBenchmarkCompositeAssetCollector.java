/*
 * Widens the account composite collector to the benchmark. The parent's getCollectedAssets and
 * hasCompositeAssets call getAllExposedAssets, so this override makes both results include the
 * benchmark's assets and their constituents.
 */
package com.bravivex.portfolioprecision.job.reports.assetcollectors;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;

import java.util.Collection;

public class AccountAssetDetailsAccountBenchmarkCompositeAssetCollector extends AccountAssetDetailsAccountCompositeAssetCollector
{

    public AccountAssetDetailsAccountBenchmarkCompositeAssetCollector (Account account)
    {
        super (account);
    }

    @Override
    public Collection<Asset> getAllExposedAssets ()
    {
        Collection<Asset> allExposedAssets = super.getAllExposedAssets();
        // Adds into the parent's cached set itself, so that cache holds the benchmark assets
        // afterwards.
        allExposedAssets.addAll (AssetCollectorUtils.getExposedAssets (getAccount().getBenchmark ()));
        return allExposedAssets;
    }

}
