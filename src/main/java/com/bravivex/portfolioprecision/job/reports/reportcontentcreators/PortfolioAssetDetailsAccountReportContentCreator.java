/*
 * Builds the account-level initial asset details report: an asset collector is made from the
 * rebalancing, and its collected assets feed a holdings calculator, with content always produced.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.InitialPortfolioAssetDetailsAccountAssetCollector;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.HoldingsContentCalculator;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

public class PortfolioAssetDetailsAccountReportContentCreator extends HoldingsReportContentCreator
{
	/**
	 * The short name is below the 31-character cap that ReportName enforces; the constructor takes
	 * its ReportName as a parameter rather than reading this constant.
	 */
	public static final ReportName REPORT_NAME = new ReportName("Initial Portfolio Asset Details - Account", "Init Asset Det - Acc");
	
	public PortfolioAssetDetailsAccountReportContentCreator(ReportName reportName, Rebalancing rebalancing, Group beta, 
			Double initialReferenceSize, Double initialBenchmarSize, Double riskAversion, AssetMap idAssetMap)
	{
		super();
		// The collector must be assigned before the calculator is built, because the calculator is
		// handed the assets the collector gathered; initialReferenceSize is unboxed there, so a
		// null value throws NullPointerException.
		assetsCollector = new InitialPortfolioAssetDetailsAccountAssetCollector(rebalancing);
		calculator_ = new HoldingsContentCalculator(rebalancing.getAccount(), rebalancing, assetsCollector.getCollectedAssets(), beta, 
				riskAversion, idAssetMap, initialReferenceSize.doubleValue(), initialBenchmarSize);
		this.reportName = reportName;
	}

	@Override
	public boolean shouldCreateContent() 
	{
		// Content is produced unconditionally, whatever the rebalancing holds.
		return true;
	}
}
