/*
 * Builds the initial-holdings asset details report comparing the account with its benchmark. The
 * constructor collects assets with the account-benchmark collector and computes figures from the
 * account itself, using the supplied initial reference and benchmark sizes. It then sets the
 * inherited active flag. shouldCreateContent turns the report on only when a benchmark exists.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.InitialPortfolioAssetDetailsAccountBenchmarkAssetCollector;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.HoldingsContentCalculator;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

public class InitialPortfolioAssetDetailsAccountBenchmarkReportContentCreator extends HoldingsReportContentCreator {
    public static final ReportName REPORT_NAME = new ReportName("Initial Portfolio Asset Details - Account + Benchmark", "Init Asset Det - Acc+Bmrk");

    public InitialPortfolioAssetDetailsAccountBenchmarkReportContentCreator(Rebalancing rebalancing, Group beta, Double initialReferenceSize, Double initialBenchmarSize,
                                                                            Double riskAversion, AssetMap idAssetMap) {
        // Must come first because the calculator reads this collector's collected assets.
        assetsCollector = new InitialPortfolioAssetDetailsAccountBenchmarkAssetCollector(rebalancing);
        // Passes the account rather than solution holdings, together with the caller's initial
        // sizes rather than the rebalancing's.
        calculator_ = new HoldingsContentCalculator(rebalancing.getAccount(), rebalancing, assetsCollector.getCollectedAssets(), beta, riskAversion, idAssetMap,
                initialReferenceSize, initialBenchmarSize);
        isActive = true;
        reportName = REPORT_NAME;
    }


	public boolean shouldCreateContent() {
		return  hasBenchmark() ;
	}

}
