/*
 * Reports the account's exposed assets, keeping composites alongside their constituents, in a set
 * built once on first request and reused afterwards.
 */
package com.bravivex.portfolioprecision.job.reports.assetcollectors;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;

import java.util.Collection;
import java.util.TreeSet;

/**
 * Appraise report assets = account exposed assets.
 *
 *
 */
public class AccountAssetDetailsLongShortAssetCollector implements AssetCollector
{

    private Account account_;
    private Collection<Asset> assetsToReport_;

    public AccountAssetDetailsLongShortAssetCollector (Account account)
    {
        this.account_ = account;
    }

    @Override
    public Collection<Asset> getCollectedAssets ()
    {

        if (assetsToReport_ == null)
        {
            assetsToReport_ = new TreeSet<Asset>();
            // With no holdings the result stays an empty set rather than null, and that empty set
            // is cached as well.
            if (account_.getHoldings () != null)
                assetsToReport_.addAll (AssetCollectorUtils.getExposedAssets (account_));
        }

        return assetsToReport_;
    }

}
