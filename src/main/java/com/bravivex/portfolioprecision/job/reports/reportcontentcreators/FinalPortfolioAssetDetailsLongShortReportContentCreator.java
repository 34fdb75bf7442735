/*
 * Builds the long-short view of the final-holdings asset details for an account. The constructor
 * collects assets with the long-short collector and computes their figures from the solution's
 * final holdings, the account reference size and the benchmark size. It then sets the inherited
 * long-short flag. shouldCreateContent reports whether any collected asset holds a negative share
 * count, so the view appears only for portfolios with a short position.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.FinalPortfolioAssetDetailsLongShortAssetCollector;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.HoldingsContentCalculator;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.util.ArrayList;
import java.util.List;

public class FinalPortfolioAssetDetailsLongShortReportContentCreator extends HoldingsReportContentCreator {
    public static final ReportName REPORT_NAME = new ReportName("Final Portfolio Asset Details - Account (L-S view)", "Fnl Asset Det - Acc (L-S)");

    public FinalPortfolioAssetDetailsLongShortReportContentCreator(Rebalancing rebalancing, Group beta, Double riskAversion, AssetMap idAssetMap) {
        assetsCollector = new FinalPortfolioAssetDetailsLongShortAssetCollector(rebalancing);
        Holdings holdings = rebalancing.getSolution().getFinalHoldings();
        Double referenceSize = rebalancing.getAccount().getReferenceSize();
        Double benchmarkReferenceSize = rebalancing.getBenchmarkSize();
        calculator_ = new HoldingsContentCalculator(holdings, rebalancing, assetsCollector.getCollectedAssets(), beta, riskAversion, idAssetMap, referenceSize,
                benchmarkReferenceSize);
        isLongShort = true;
        reportName = REPORT_NAME;
    }


	public boolean shouldCreateContent() {
        // Copies the collected assets into a new list before iterating them.
        List<Asset> collectedAssets = new ArrayList(assetsCollector.getCollectedAssets());
        for (Asset asset: collectedAssets) {
            Double shares = calculator_.getShares(asset);
            // Stops at the first short position. For share counts 10, 0 and -5 it returns true at
            // the third asset; for 10 and 0 it falls through to false.
            if (shares < 0)
                return true;
        }
        return false;

    }

}
