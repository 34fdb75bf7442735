/*
 * Lazily collects the assets that AssetCollectorUtils finds in a Rebalancing into a TreeSet
 * ordered by Asset's natural ordering, which drops duplicates, and caches that set for later
 * calls.
 */
package com.bravivex.portfolioprecision.job.reports.assetcollectors;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.util.Collection;
import java.util.TreeSet;

public class TradesAssetCollector implements AssetCollector{
	
	private Rebalancing rebalancing;
	private Collection<Asset> assetsToReport;
	
	public TradesAssetCollector(Rebalancing rebalancing){
		this.rebalancing = rebalancing;
	}

	@Override
	public Collection<Asset> getCollectedAssets() {
		// The set is built on the first call only, so later calls return the same mutable set and
		// any changes a caller makes to it persist.
		if (assetsToReport == null) {
			assetsToReport = new TreeSet<Asset>();
			assetsToReport.addAll(AssetCollectorUtils.getAllAssets(rebalancing));
		}
		return assetsToReport;
	}

}
