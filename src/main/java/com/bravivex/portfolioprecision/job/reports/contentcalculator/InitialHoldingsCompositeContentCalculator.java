/*
 * Works out each asset's share of total risk and of active risk, using a HoldingsContentCalculator
 * that is built from the rebalancing's account. Both constructors pass the account and the
 * rebalancing to the parent. The first also passes an asset collection and the two initial sizes,
 * and the second passes an alpha factor and a probability level. The two ratio methods combine the
 * parent's exposure, marginal contribution and total risk figures.
 */
package com.bravivex.portfolioprecision.job.reports.contentcalculator;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.util.Collection;

/**
 * Composite content calculator to be used with holdings different from the
 * final solution.
 * 
 */
public class InitialHoldingsCompositeContentCalculator extends
		HoldingsContentCalculator {

	public InitialHoldingsCompositeContentCalculator(Rebalancing rebalancing,
			Collection<Asset> assets, Group beta,
			Double initialReferenceSize, Double initialBenchmarSize,
			Double riskAversion, AssetMap idAssetMap) {
		super(rebalancing.getAccount(), rebalancing, assets, beta, riskAversion,
				idAssetMap, initialReferenceSize, initialBenchmarSize);
	}
	

	public InitialHoldingsCompositeContentCalculator(Rebalancing rebalancing, 
			Group beta, Double initialReferenceSize, 
			Double initialBenchmarSize, Double riskAversion, Double alphaFactor, Double probabilityLevel, AssetMap idAssetMap) {
		super(rebalancing.getAccount(), rebalancing, beta, riskAversion, alphaFactor, probabilityLevel, idAssetMap);
	}
	

	@Override
	public Double getRiskRatio(Asset asset) {
		// Exposure times marginal contribution to total risk, divided by total risk. For example,
		// exposure 0.2 and MCTR 0.05 over total risk 0.1 gives 0.1.
		return super.getExposure(asset) * getMCTR(asset) / getTotalRisk();
	}


	@Override
	public Double getActiveRiskRatio(Asset asset) {
		// Active share uses the exposure beyond the benchmark's exposure. Without a benchmark, or
		// when any lookup throws, NaN is returned instead of an exception.
		try {
			if (getBenchmark() != null) {
				return (getExposure(asset) - getBenchmarkExposure(asset)) * getMCAR(asset) / getTotalActiveRisk();
			}
			else {
				return Double.NaN;
			}
		}
		catch(Exception e) {
			return Double.NaN;
		}
	}

}
