/*
 * Sets up the asset details report for an account with a benchmark. The constructor first builds
 * the benchmark collector and then a calculator over that collector's assets, so the collector
 * must exist first. The calculator is marked active.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.AccountAssetDetailsBenchmarkAssetCollector;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.AccountContentCalculator;

/**
 * Creates the asset details report for an account with a benchmark.
 */
public class AccountAssetDetailsBenchmarkReportContentCreator extends HoldingsReportContentCreator
{
	public static final ReportName REPORT_NAME = new ReportName("Asset Details - Account + Benchmark", "Asset Det - Acc+Bmrk");

	public AccountAssetDetailsBenchmarkReportContentCreator(Account account,
			Group beta,
			Double initialReferenceSize,
			Double initialBenchmarSize, 
			Double riskAversion, 
			Double alphaFactor,
			Double probabilityLevel,
			AssetMap idAssetMap) 
	{
		assetsCollector = new AccountAssetDetailsBenchmarkAssetCollector(account);
		calculator_ = new AccountContentCalculator(account,
				assetsCollector.getCollectedAssets(),
				beta,
				initialReferenceSize, 
				initialBenchmarSize, 
				riskAversion, 
				alphaFactor,
				probabilityLevel,
				idAssetMap);
		isActive = true;
		reportName = REPORT_NAME;
	}
	
	@Override
	public boolean shouldCreateContent()
	{
		// Content is produced only when a benchmark is present.
		return hasBenchmark();
	}

}
