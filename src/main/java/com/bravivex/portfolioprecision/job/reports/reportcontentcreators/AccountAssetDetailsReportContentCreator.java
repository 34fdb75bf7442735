/*
 * Sets up the basic account asset details report. The constructor builds the account collector
 * first and then an account content calculator over its collected assets. Because
 * shouldCreateContent returns true unconditionally, this report is produced for every account,
 * unlike the benchmark, composite and long-short variants.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.AccountAssetDetailsAssetCollector;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.AccountContentCalculator;

public class AccountAssetDetailsReportContentCreator extends HoldingsReportContentCreator
{
	public static final ReportName REPORT_NAME = new ReportName("Asset Details - Account", "Asset Det - Acc");

	public AccountAssetDetailsReportContentCreator(Account account, 
			Group beta,
			Double initialReferenceSize,
			Double initialBenchmarSize, 
			Double riskAversion,
			Double alphaFactor,
			Double probabilityLevel,
			AssetMap idAssetMap) 
	{
		assetsCollector = new AccountAssetDetailsAssetCollector(account);
		calculator_ = new AccountContentCalculator(account, 
													assetsCollector.getCollectedAssets(), 
													beta, 
													initialReferenceSize, 
													initialBenchmarSize, 
													riskAversion, 
													alphaFactor,
													probabilityLevel,
													idAssetMap);
		reportName = REPORT_NAME;
	}
	
	@Override
	public boolean shouldCreateContent()
	{
		return true;
	}

}
