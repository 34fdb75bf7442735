/*
 * Builds the initial-holdings asset details report for an account with composite assets resolved.
 * The constructor gets a collector from getAssetCollector and passes its exposed assets, with the
 * initial reference and benchmark sizes, to an InitialHoldingsCompositeContentCalculator. It also
 * sets the inherited composite flag. shouldCreateContent turns the report on only when composites
 * exist. A subclass overrides getAssetCollector to substitute its own collector.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.AssetCollector;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.ExposedAssetCollector;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.InitialPortfolioAssetDetailsAccountCompositeAssetCollector;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.InitialHoldingsCompositeContentCalculator;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

public class InitialPortfolioAssetDetailsAccountCompositeReportContentCreator extends HoldingsReportContentCreator {
    public static final ReportName REPORT_NAME = new ReportName("Initial Portfolio Asset Details - Account + Composite", "Init Asset Det - Acc+CD");

    public InitialPortfolioAssetDetailsAccountCompositeReportContentCreator(Rebalancing rebalancing, Group beta, Double initialReferenceSize, Double initialBenchmarSize, Double riskAversion,
                                                                            AssetMap idAssetMap) {
        // Goes through the overridable method, so a subclass override decides which collector is
        // built here.
        assetsCollector = getAssetCollector(rebalancing);
        // Takes every exposed asset, not just the collected ones. The argument order differs from
        // HoldingsContentCalculator: beta comes before the two sizes.
        calculator_ = new InitialHoldingsCompositeContentCalculator(rebalancing, getExposedAssetCollector().getAllExposedAssets(), beta, initialReferenceSize,
                initialBenchmarSize, riskAversion, idAssetMap);
        isResolveComposites = true;
        reportName = REPORT_NAME;
    }

    protected AssetCollector getAssetCollector(Rebalancing rebalancing) {
        if (assetsCollector == null)
            assetsCollector = new InitialPortfolioAssetDetailsAccountCompositeAssetCollector(rebalancing);
        return assetsCollector;
    }

    /**
     * Casts the field set by the constructor, so it is valid only after getAssetCollector has run.
     */
    protected ExposedAssetCollector getExposedAssetCollector() {
        return (ExposedAssetCollector) assetsCollector;
    }

	public boolean shouldCreateContent() {
		return getExposedAssetCollector().hasCompositeAssets();
	}

}
