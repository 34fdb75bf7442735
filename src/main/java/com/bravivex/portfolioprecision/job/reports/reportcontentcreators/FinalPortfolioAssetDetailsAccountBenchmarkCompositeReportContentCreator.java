/*
 * Extends the account-plus-composite asset detail report with benchmark figures. It replaces the
 * report name, swaps in an asset collector built for the benchmark composite case, and also shows
 * rows whose benchmark values are non-zero. Content is made only when there are composite assets
 * and a benchmark.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.AssetCollector;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.FinalPortfolioAssetDetailsAccountBenchmarkCompositeAssetCollector;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.util.ArrayList;
import java.util.List;

public class FinalPortfolioAssetDetailsAccountBenchmarkCompositeReportContentCreator extends FinalPortfolioAssetDetailsAccountCompositeReportContentCreator{
	public final static ReportName REPORT_NAME = new ReportName("Final Portfolio Asset Details - Account + Benchmark + Composite", "Fnl Asset Det - Acc+Bmrk+CD");
	
	public FinalPortfolioAssetDetailsAccountBenchmarkCompositeReportContentCreator(Rebalancing rebalancing,Group beta,
			Double riskAversion,AssetMap idAssetMap) {
		super(rebalancing,beta,riskAversion,idAssetMap);
		// Set after super, so it replaces any name the parent constructor set.
		reportName = REPORT_NAME;
	}
	
	@Override
	protected AssetCollector getAssetCollector(Rebalancing rebalancing){
	    // Created once and cached in assetsCollector, so later calls ignore their rebalancing
	    // argument.
	    if (assetsCollector==null) {
	      assetsCollector = new FinalPortfolioAssetDetailsAccountBenchmarkCompositeAssetCollector(rebalancing);
	    }
	    return assetsCollector;
	}
	
	@Override
	protected boolean showCurrentRow(Asset asset) {
		// show the row if the base check does or any benchmark value is non-zero
		boolean val = super.showCurrentRow(asset);
		// All six benchmark values are fetched even when the base check already passed. For
		// example, an asset with zero account values but a benchmark value of 0.02 is still shown.
		List<Number> numberList = new ArrayList<>();
		numberList.add(calculator_.getBenchmarkValue(asset));
		numberList.add(calculator_.getBenchmarkValueRatio(asset));
		numberList.add(calculator_.getActiveExposure(asset));
		numberList.add(calculator_.getActiveExposureRatio(asset));
		numberList.add(calculator_.getBenchmarkExposure(asset));
		numberList.add(calculator_.getBenchmarkExposureRatio(asset));
		return val || !ContentCreatorUtils.areAllZero(numberList);
	}
		
	@Override
	public boolean shouldCreateContent() {
		return getExposedAssetCollector().hasCompositeAssets() && hasBenchmark();
	}
}
