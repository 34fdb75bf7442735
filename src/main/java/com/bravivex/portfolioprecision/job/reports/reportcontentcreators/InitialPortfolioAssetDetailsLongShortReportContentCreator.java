/*
 * Builds the long-short view of the initial-holdings asset details for an account. The constructor
 * collects assets with the long-short collector and computes figures from the account, using the
 * caller's initial reference and benchmark sizes. It then sets the inherited long-short flag.
 * shouldCreateContent reports whether any collected asset has negative shares, so the view appears
 * only when a short position exists.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.InitialPortfolioAssetDetailsLongShortAssetCollector;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.HoldingsContentCalculator;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.util.ArrayList;
import java.util.List;

public class InitialPortfolioAssetDetailsLongShortReportContentCreator extends HoldingsReportContentCreator {
    public static final ReportName REPORT_NAME = new ReportName("Initial Portfolio Asset Details - Account (L-S view)", "Init Asset Det - Acc (L-S)");


    public InitialPortfolioAssetDetailsLongShortReportContentCreator(Rebalancing rebalancing, Group beta, Double initialReferenceSize, Double initialBenchmarSize,
                                                                     Double riskAversion, AssetMap idAssetMap) {
        assetsCollector = new InitialPortfolioAssetDetailsLongShortAssetCollector(rebalancing);
        // Uses the account as the holdings source and the supplied initial sizes, not the
        // solution's holdings.
        calculator_ = new HoldingsContentCalculator(rebalancing.getAccount(), rebalancing, assetsCollector.getCollectedAssets(), beta, riskAversion, idAssetMap,
                initialReferenceSize, initialBenchmarSize);
        isLongShort = true;

        reportName = REPORT_NAME;
    }


	public boolean shouldCreateContent() {
        // Copies the collected assets into a new list before the scan.
        List<Asset> collectedAssets = new ArrayList(assetsCollector.getCollectedAssets());
        for (Asset asset: collectedAssets) {
            Double shares = calculator_.getShares(asset);
            // Returns at the first short position. Shares 5, -2 and 8 give true at the second
            // asset; all non-negative shares give false.
            if (shares < 0)
                return true;
        }
        return false;

    }



}
