/*
 * Builds the asset details report that puts account, benchmark and composite figures side by side.
 * It reuses the parent's composite setup: the parent constructor calls the overridden
 * getAssetCollector, so this class's collector supplies the exposed assets. The report exists only
 * when the account has composite assets and a benchmark.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.AccountAssetDetailsAccountBenchmarkCompositeAssetCollector;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.AssetCollector;

import java.util.ArrayList;
import java.util.List;

public class AccountAssetDetailsBenchmarkCompositeReportContentCreator extends
		AccountAssetDetailsCompositeReportContentCreator
{
	public static final ReportName REPORT_NAME = new ReportName("Asset Details - Account + Benchmark + Composite", "Asset Det - Acc+Bmrk+CD");
	public AccountAssetDetailsBenchmarkCompositeReportContentCreator(
			Account account, Group beta,
			Double initialReferenceSize, 
			Double initialBenchmarSize, 
			Double riskAversion,
			Double alphaFactor,
			Double probabilityLevel,
			AssetMap idAssetMap) 
	{
		super(account, beta, initialReferenceSize, initialBenchmarSize, riskAversion, alphaFactor, 
				probabilityLevel, idAssetMap);
		reportName = REPORT_NAME;
	}

	@Override
	protected AssetCollector getAssetCollector(Account account)
	{
		// Runs from the parent constructor, creating the collector once; later calls return that
		// same instance.
		if (assetsCollector == null)
		{
			assetsCollector = new AccountAssetDetailsAccountBenchmarkCompositeAssetCollector(account);
		}
		return assetsCollector;
	}

	@Override
	protected boolean showCurrentRow(Asset asset) 
	{
		// A row is kept if the parent keeps it or if any of the six benchmark and active-exposure
		// figures below is nonzero. A benchmark-only asset is therefore still listed.
		boolean val = super.showCurrentRow(asset);
		List<Number> numberList = new ArrayList<Number>();
        numberList.add(calculator_.getBenchmarkValue(asset));
        numberList.add(calculator_.getBenchmarkValueRatio(asset));
        numberList.add(calculator_.getActiveExposure(asset));
        numberList.add(calculator_.getActiveExposureRatio(asset));
        numberList.add(calculator_.getBenchmarkExposure(asset));
        numberList.add(calculator_.getBenchmarkExposureRatio(asset));
		return val || !ContentCreatorUtils.areAllZero(numberList);
	}
	
	@Override
	public boolean shouldCreateContent()
	{
		return getExposedAssetCollector().hasCompositeAssets() && hasBenchmark();
	}

}
