/*
 * Sets up the final portfolio asset detail report for an account next to its benchmark. The
 * constructor builds the asset collector, then a HoldingsContentCalculator over the solution's
 * final holdings using the account reference size and the benchmark size, and marks the report
 * active.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.FinalPortfolioAssetDetailsAccountBenchmarkAssetCollector;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.HoldingsContentCalculator;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

/**
 * Final portfolio asset details of the account alongside its benchmark.
 **/
public class FinalPortfolioAssetDetailsAccountBenchmarkReportContentCreator extends HoldingsReportContentCreator{
	public final static ReportName REPORT_NAME = new ReportName("Final Portfolio Asset Details - Account + Benchmark", "Fnl Asset Det - Acc+Bmrk");
	
	/**
	 * 
	 * @param rebalancing The rebalancing
	 * @param beta The beta group
	 * @param riskAversion The risk aversion
	 * @param idAssetMap Collected assets by String id.
	 */
	public FinalPortfolioAssetDetailsAccountBenchmarkReportContentCreator(Rebalancing rebalancing, Group beta,
			Double riskAversion,AssetMap idAssetMap) {
		// Built first because the calculator takes its collected assets.
		assetsCollector = new FinalPortfolioAssetDetailsAccountBenchmarkAssetCollector(rebalancing);
		Holdings holdings = rebalancing.getSolution().getFinalHoldings();
		Double referenceSize = rebalancing.getAccount().getReferenceSize();
		Double benchmarkReferenceSize = rebalancing.getBenchmarkSize();
		calculator_ = new HoldingsContentCalculator(holdings,rebalancing,assetsCollector.getCollectedAssets(),beta,
				riskAversion,idAssetMap,referenceSize,benchmarkReferenceSize);
		isActive = true;
		reportName = REPORT_NAME;
	}

	@Override
	public  boolean  shouldCreateContent(){
		// Produced only when the rebalancing has a benchmark, as checked by the inherited
		// hasBenchmark.
		return hasBenchmark();
	}
}
