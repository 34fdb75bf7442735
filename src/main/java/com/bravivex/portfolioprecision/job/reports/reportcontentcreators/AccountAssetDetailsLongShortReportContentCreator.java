/*
 * Sets up the long-short view of the asset details report for an account. The constructor builds
 * the long-short collector first and then a calculator over its collected assets, and marks the
 * creator as long-short. The report is created only when at least one collected asset has negative
 * shares.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.AccountAssetDetailsLongShortAssetCollector;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.AccountContentCalculator;

import java.util.ArrayList;
import java.util.List;

public class AccountAssetDetailsLongShortReportContentCreator extends HoldingsReportContentCreator
{
	public static final ReportName REPORT_NAME = new ReportName("Asset Details (L-S view)", "Asset Det (L-S)");

	public AccountAssetDetailsLongShortReportContentCreator(Account account, 
			Group beta,
			Double initialReferenceSize,
			Double initialBenchmarSize, 
			Double riskAversion,
			Double alphaFactor,
			Double probabilityLevel,
			 AssetMap idAssetMap) 
	{
		assetsCollector = new AccountAssetDetailsLongShortAssetCollector(account);
		calculator_ = new AccountContentCalculator(account,
				assetsCollector.getCollectedAssets(),
				beta,
				initialReferenceSize,
				initialBenchmarSize,
				riskAversion,
				alphaFactor,
				probabilityLevel,
				idAssetMap);
		isLongShort = true;
		reportName = REPORT_NAME;
	}

	@Override
	public boolean shouldCreateContent()
	{
		// Iterates over a copy of the collected assets.
		List<Asset> collectedAssets = new ArrayList<Asset>(assetsCollector.getCollectedAssets());
		for (Asset asset:collectedAssets)
		{
			Double shares = calculator_.getShares(asset);
			// Stops at the first short position. An empty collection, or one where every asset has
			// zero or positive shares, yields false.
			if(shares < 0) // we have a short asset
			{
				 return true;
			}
		}
		return false;
	}
}
