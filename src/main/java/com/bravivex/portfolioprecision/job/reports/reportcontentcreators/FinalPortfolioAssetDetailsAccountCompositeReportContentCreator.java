/*
 * Builds the final-holdings asset detail report for an account with composite assets resolved. The
 * constructor gets a collector from getAssetCollector and feeds the collector's exposed assets
 * into a HoldingsContentCalculator. It also passes the final holdings, the account reference size
 * and the benchmark size, then sets the inherited composite flag and report name.
 * shouldCreateContent turns the report on only when the collector reports composite assets.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.AssetCollector;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.ExposedAssetCollector;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.FinalPortfolioAssetDetailsAccountCompositeAssetCollector;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.HoldingsContentCalculator;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

public class FinalPortfolioAssetDetailsAccountCompositeReportContentCreator extends HoldingsReportContentCreator {
    public static final ReportName REPORT_NAME = new ReportName("Final Portfolio Asset Details - Account + Composite", "Fnl Asset Det - Acc+CD");

    public FinalPortfolioAssetDetailsAccountCompositeReportContentCreator(Rebalancing rebalancing, Group beta, Double riskAversion, AssetMap idAssetMap) {
        // Resolved through the overridable getAssetCollector, which creates the collector only
        // while the field is still null. It must run before getExposedAssetCollector(), which casts the same field.
        assetsCollector = getAssetCollector(rebalancing);
        // The calculator works on the solution's final holdings, while the two sizes come from the
        // account and the rebalancing.
        Holdings holdings = rebalancing.getSolution().getFinalHoldings();
        Double referenceSize = rebalancing.getAccount().getReferenceSize();
        Double benchmarkReferenceSize = rebalancing.getBenchmarkSize();

        // Passes getAllExposedAssets rather than getCollectedAssets, so the calculator sees every
        // exposed asset the composite collector gathered.
        calculator_ = new HoldingsContentCalculator(holdings, rebalancing, getExposedAssetCollector().getAllExposedAssets(), beta, riskAversion, idAssetMap,
                referenceSize, benchmarkReferenceSize);
        isResolveComposites = true;
        reportName = REPORT_NAME;
    }

    /**
     * Builds the collector lazily and returns the existing one on later calls, so the constructor
     * and any caller share a single instance.
     */
    protected AssetCollector getAssetCollector(Rebalancing rebalancing) {
        if (assetsCollector == null)
            assetsCollector = new FinalPortfolioAssetDetailsAccountCompositeAssetCollector(rebalancing);
        return assetsCollector;
    }

    protected ExposedAssetCollector getExposedAssetCollector() {
        return (ExposedAssetCollector)assetsCollector;
    }

	/**
	 * Depends on the collector set in the constructor, so it gives a meaningful answer only after
	 * construction.
	 */
	public boolean shouldCreateContent() {
		return getExposedAssetCollector().hasCompositeAssets();
	}


}
