/*
 * Extends the initial account-plus-composite asset details report with benchmark figures. The
 * superclass constructor calls the overridable getAssetCollector, so this class's benchmark
 * composite collector is created and its exposed assets feed the superclass's calculator. Its row
 * filter adds benchmark and active figures to the superclass test. The report is produced only
 * when composites and a benchmark are both present.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.AssetCollector;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.InitialPortfolioAssetDetailsAccountBenchmarkCompositeAssetCollector;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.util.ArrayList;
import java.util.List;

public class InitialPortfolioAssetDetailsAccountBenchmarkCompositeReportContentCreator extends InitialPortfolioAssetDetailsAccountCompositeReportContentCreator {
    public static final ReportName REPORT_NAME = new ReportName("Initial Portfolio Asset Details - Account + Benchmark + Composite", "Init Asset Det - Acc+Bmrk+CD");

    public InitialPortfolioAssetDetailsAccountBenchmarkCompositeReportContentCreator(Rebalancing rebalancing, Group beta, Double initialReferenceSize, Double initialBenchmarSize, Double riskAversion, AssetMap idAssetMap) {
        super(rebalancing, beta, initialReferenceSize, initialBenchmarSize, riskAversion, idAssetMap);
        // Replaces the name the superclass constructor has just set.
        reportName = REPORT_NAME;
    }
    
    /**
     * Runs during the superclass constructor while assetsCollector is still null, so this
     * collector, not the superclass one, is the one that gets built.
     */
    protected AssetCollector getAssetCollector(Rebalancing rebalancing) {
        if (assetsCollector == null)
            assetsCollector = new InitialPortfolioAssetDetailsAccountBenchmarkCompositeAssetCollector(rebalancing);
        return assetsCollector;
    }

    /**
     * Shows the row when the superclass would, or when any of six benchmark or active figures is
     * non-zero. For example, a superclass false with benchmark value 0 but active exposure 0.02
     * still shows the row.
     */
    protected boolean showCurrentRow(Asset asset) {
        boolean val = super.showCurrentRow(asset);
        List<Number> numberList = new ArrayList();
        numberList.add(calculator_.getBenchmarkValue(asset));
        numberList.add(calculator_.getBenchmarkValueRatio(asset));
        numberList.add(calculator_.getActiveExposure(asset));
        numberList.add(calculator_.getActiveExposureRatio(asset));
        numberList.add(calculator_.getBenchmarkExposure(asset));
        numberList.add(calculator_.getBenchmarkExposureRatio(asset));
        return val ||  !ContentCreatorUtils.areAllZero(numberList);
    }


	/**
	 * Both conditions must hold; an account with composites but no benchmark gets no report.
	 */
	public boolean shouldCreateContent() {
		return getExposedAssetCollector().hasCompositeAssets() && hasBenchmark();
	}

}
