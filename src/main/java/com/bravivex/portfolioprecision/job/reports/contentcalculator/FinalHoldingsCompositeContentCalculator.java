/*
 * Holdings calculator bound to the rebalancing solution's final holdings. It computes per-asset
 * total-risk and active-risk ratios as exposure times marginal contribution divided by the
 * matching total risk.
 */
package com.bravivex.portfolioprecision.job.reports.contentcalculator;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.util.Collection;

/***
 * Calculations depend on a Rebalancing and on its final Holdings.
 *
 */
public class FinalHoldingsCompositeContentCalculator extends HoldingsContentCalculator{

	public FinalHoldingsCompositeContentCalculator(Rebalancing rebalancing,Collection<Asset> assetsToReport, Group futureGroup,
			Double riskAversion, AssetMap idAssetMap) {
		// This constructor takes the reference and benchmark sizes from the rebalancing. The other
		// constructor lets HoldingsContentCalculator derive them.
		super(rebalancing.getSolution().getFinalHoldings(),rebalancing, assetsToReport, futureGroup, riskAversion,idAssetMap,rebalancing.getReferenceSize(),rebalancing.getBenchmarkSize());
	}
	
	public FinalHoldingsCompositeContentCalculator(Rebalancing rebalancing, Group futureGroup, Double riskAversion,
			Double alphaFactor, Double probabilityLevel, AssetMap idAssetMap) {
		super(rebalancing.getSolution().getFinalHoldings(),rebalancing, futureGroup, riskAversion, alphaFactor, probabilityLevel, idAssetMap);
	}

	@Override
	public Double getRiskRatio(Asset security) {
		// For example, exposure 0.3, MCTR 0.02 and total risk 0.12 give 0.05.
		return super.getExposure(security) * getMCTR(security) / getTotalRisk();
	}

	@Override
	public Double getActiveRiskRatio(Asset security) {
		// This returns NaN when there is no benchmark or when any step throws.
		try {
			if (getBenchmark() != null)
				return (getExposure(security) - getBenchmarkExposure(security)) * getMCAR(security)
						/ getTotalActiveRisk();
			return Double.NaN;
		} catch (Exception ex) {
			return Double.NaN;
		}
	}

}
