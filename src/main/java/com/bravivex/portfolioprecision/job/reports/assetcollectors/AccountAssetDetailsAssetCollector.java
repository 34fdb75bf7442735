/*
 * Collects every asset the account holds, without expanding composites, into a sorted set built on
 * first request and reused after that. collectAssets is the hook subclasses extend. It builds a
 * fresh set on each call, and only getCollectedAssets caches the result.
 */
package com.bravivex.portfolioprecision.job.reports.assetcollectors;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;

import java.util.Collection;
import java.util.TreeSet;

/**
 * Appraise report assets = account assets
 */
public class AccountAssetDetailsAssetCollector implements AssetCollector
{

    private Account account_;
    private Collection<Asset> assetsToReport_;

    public AccountAssetDetailsAssetCollector (Account account)
    {
        this.account_ = account;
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
        TreeSet<Asset> assetsToReport = new TreeSet<Asset>();
        assetsToReport.addAll (AssetCollectorUtils.getAllAssets (account_));

        return assetsToReport;
    }

    protected Account getAccount ()
    {
        return account_;
    }

}
