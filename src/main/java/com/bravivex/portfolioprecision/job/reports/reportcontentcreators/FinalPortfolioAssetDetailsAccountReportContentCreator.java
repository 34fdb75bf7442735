/*
 * Builds the final-holdings asset detail report for the account alone. The constructor gathers
 * assets with the account collector and passes them, with beta, risk aversion and the id map, to a
 * FinalHoldingsContentCalculator. shouldCreateContent returns true unconditionally, so this
 * creator never opts out.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.FinalPortfolioAssetDetailsAccountAssetCollector;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.FinalHoldingsContentCalculator;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

public class FinalPortfolioAssetDetailsAccountReportContentCreator extends HoldingsReportContentCreator {
    public static final ReportName REPORT_NAME = new ReportName("Final Portfolio Asset Details - Account", "Fnl Asset Det - Acc");

    public FinalPortfolioAssetDetailsAccountReportContentCreator(Rebalancing rebalancing, Group beta, Double riskAversion, AssetMap idAssetMap) {
        // Must come first because the next line reads the collected assets from this collector.
        assetsCollector = new FinalPortfolioAssetDetailsAccountAssetCollector(rebalancing);
        calculator_ = new FinalHoldingsContentCalculator(rebalancing, assetsCollector.getCollectedAssets(), beta, riskAversion, idAssetMap);
        reportName = REPORT_NAME;
    }


	public boolean shouldCreateContent() {
		return true;
	}
}
