/*
 * Sets up the asset details report that resolves an account's composite assets. The collector is
 * created first through the overridable getAssetCollector. Its exposed assets then feed the
 * composite details calculator, so subclasses can change the asset set by overriding that factory.
 * The report exists only when composite assets were found.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.AccountAssetDetailsAccountCompositeAssetCollector;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.AssetCollector;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.ExposedAssetCollector;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.AccountCompositeDetailsContentCalculator;

/**
 * Creates the asset details report for an account, resolving its composite assets.
 */
public class AccountAssetDetailsCompositeReportContentCreator extends HoldingsReportContentCreator
{
	public static final ReportName REPORT_NAME = new ReportName("Asset Details - Account + Composite", "Asset Det - Acc+CD");

	public AccountAssetDetailsCompositeReportContentCreator(Account account,
			Group beta, Double initialReferenceSize,
			Double initialBenchmarSize, Double riskAversion, Double alphaFactor,
			Double probabilityLevel,
			AssetMap idAssetMap) 
	{
		// Dispatches to a subclass override if there is one, even though the subclass constructor
		// has not run yet.
		assetsCollector = getAssetCollector(account);
		calculator_ = new AccountCompositeDetailsContentCalculator(account,
				getExposedAssetCollector().getAllExposedAssets(),
				beta,
				initialReferenceSize,
				initialBenchmarSize,
				riskAversion,
				alphaFactor,
				probabilityLevel,
				idAssetMap);
		isResolveComposites = true;
		reportName = REPORT_NAME;
	}

	protected AssetCollector getAssetCollector(Account account)
	{
		// Builds the collector only once, so a collector already created during construction is
		// reused.
		if (assetsCollector == null)
		{
			assetsCollector = new AccountAssetDetailsAccountCompositeAssetCollector(account);
		}
		return assetsCollector;
	}
	
	protected ExposedAssetCollector getExposedAssetCollector()
	{
		// Requires every collector returned by getAssetCollector to be an ExposedAssetCollector;
		// any other type fails this cast.
		return (ExposedAssetCollector)assetsCollector;
	}
	
	@Override
	public boolean shouldCreateContent()
	{
		return getExposedAssetCollector().hasCompositeAssets();
	}

}
