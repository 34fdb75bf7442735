/*
 * Reports summary figures for the starting state of a rebalancing. Holdings come from the
 * solution's initial holdings, and sizes come from fields set by the longer constructor. Tax
 * figures come from the account's initial realized gains and losses. Tax lookups that throw give
 * NaN, so a report can still be built.
 */
package com.bravivex.portfolioprecision.job.reports.contentcalculator;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.TaxCode;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.util.Collection;

public class InitialSummaryContentCalculator extends RebalancingContentCalculator {

	/**
	 * Stays at 0.0 when the shorter constructor is used, because only the longer one assigns
	 * either size.
	 */
	private Double initialReferenceSize_ = 0.0;
	private Double initialBenchmarkSize_ = 0.0;
	
	
	public InitialSummaryContentCalculator(Rebalancing rebalancing_, Group beta, 
			Double riskAversion, Double alphaFactor, Double probabilityLevel, AssetMap idAssetMap) {
		super(rebalancing_, beta, riskAversion, alphaFactor, probabilityLevel, idAssetMap);
		
	}

	public InitialSummaryContentCalculator(Rebalancing rebalancing_,
			Collection<Asset> assets, Group beta,
			Double initialReferenceSize, Double initialBenchmarSize,
			Double riskAversion, AssetMap idAssetMap) {
		super(rebalancing_, assets, beta, riskAversion, idAssetMap);
		// A null reference size falls back to the account's reference size, and a null benchmark
		// size then falls back to that value. For example, both null with an account size of 1000
		// gives 1000 for each.
		if (initialReferenceSize == null) {
			initialReferenceSize_ = getRebalancing().getAccount()
					.getReferenceSize();
		} else {
			initialReferenceSize_ = initialReferenceSize;
		}
		if (initialBenchmarSize == null) {
			initialBenchmarkSize_ = initialReferenceSize_;
		} else {
			initialBenchmarkSize_ = initialBenchmarSize;
		}
	}
	
	@Override
	public Holdings getHoldings() {
		return getRebalancing().getSolution().getInitialHoldings();
	}

	@Override
	public Double getReferenceSize() {
		return initialReferenceSize_;
	}

	@Override
	public Double getBenchmarkSize() {
		return initialBenchmarkSize_;
	}

	@Override
	public Double getTaxLiability() {
		// Any failure, such as a null tax code or missing gain/loss info, yields NaN rather than
		// throwing.
		try{
			TaxCode tc = getRebalancing().getAccount().getTaxCode();
			return tc.computeTaxLiability(getRebalancing().getAccount().getInitialRealizedGainsLosses());
		}catch(Exception e){
			return Double.NaN;
		}
	}
	
	@Override
	public Double getRSTGain() {
    	try {
			// Short-term gains come from the account's initial realized figures, not from a
			// comparison of holdings.
			TaxCode.TaxGainLossInfo reTaxGainLossInfo_ = getRebalancing().getAccount().getInitialRealizedGainsLosses();
			return reTaxGainLossInfo_.getTaxShortTermGains();
		} catch (Exception e) {
			return Double.NaN;
		}
	}
}
