/*
 * Rebalancing-based calculator over a Holdings supplied by the caller, with reference and
 * benchmark sizes fixed at construction. Tax methods ask the account's TaxCode for realized gains
 * and losses at the rebalancing date, and risk-ratio methods combine exposure with marginal risk
 * contributions. Every tax method, and the active-risk ratio, turns any exception into NaN.
 */
package com.bravivex.portfolioprecision.job.reports.contentcalculator;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.TaxCode;
import com.bravivex.portfolioprecision.TaxableHoldings;
import com.bravivex.portfolioprecision.optimization.Rebalancing;

import java.util.Collection;

/***
 * Calculations depend on a Rebalancing and on a given Holdings.
 *
 */
public class HoldingsContentCalculator extends RebalancingContentCalculator {

	/**
	 * This is fixed at construction and returned by getHoldings, so every exposure and tax figure
	 * is based on it.
	 */
	private final Holdings holdings;
	private Double referenceSize = 0.0;
	private Double benchmarkSize = 0.0;

	public HoldingsContentCalculator(Holdings holdings, Rebalancing rebalancing,Collection<Asset> assetsToReport, Group futureGroup,
			Double riskAversion, AssetMap idAssetMap, double referenceSize, Double benchmarkReferenceSize) {
		super(rebalancing, assetsToReport, futureGroup, riskAversion, idAssetMap);
		this.holdings = holdings;
		// Because referenceSize is a primitive, it is always set. The benchmark size falls back to
		// it when null; for example, (500000, null) gives both sizes 500000.
		this.referenceSize = referenceSize;
		this.benchmarkSize = benchmarkReferenceSize != null ? benchmarkReferenceSize.doubleValue() : referenceSize;
	}

	public HoldingsContentCalculator(Holdings holdings, Rebalancing rebalancing, Group futureGroup, Double riskAversion,
			Double alphaFactor, Double probabilityLevel, AssetMap idAssetMap) {
		super(rebalancing, futureGroup, riskAversion, alphaFactor, probabilityLevel, idAssetMap);
		this.holdings = holdings;
		// Account holdings use the account's reference size, and other holdings use the
		// rebalancing's. The benchmark size is then set equal to the reference size.
		this.referenceSize = holdings instanceof Account ? rebalancing.getAccount().getReferenceSize() : rebalancing.getReferenceSize();
		this.benchmarkSize = this.referenceSize;
	}

	public Holdings getHoldings() {
		return holdings;
	}

	public Double getReferenceSize() {
		return referenceSize;
	}

	public Double getBenchmarkSize() {
		return benchmarkSize;
	}
	
	/**
	 * This computes the realized summary between the two holdings and returns short-term gains. A
	 * non-Account initial holdings, or any final holdings, must be TaxableHoldings, or the cast
	 * throws and NaN results.
	 */
	public Double getRSTGain(Holdings initialHoldings, Holdings finalHoldings) {
		try {
			Account account = getRebalancing().getAccount();
			TaxCode.TaxGainLossInfo reTaxGainLossInfo = null;
			if(initialHoldings instanceof Account){
				reTaxGainLossInfo = account.getTaxCode().getRealizedGainsLosses((Account) initialHoldings, (TaxableHoldings) finalHoldings, getPriceGroup(), getRebalancing().getDate());
			}else{
				reTaxGainLossInfo = account.getTaxCode().getRealizedGainsLosses((TaxableHoldings) initialHoldings, (TaxableHoldings) finalHoldings, getPriceGroup(), getRebalancing().getDate());
			}
			return reTaxGainLossInfo.getTaxShortTermGains();
		} catch (Exception ex) {
			return Double.NaN;
		}
	}
	
	/**
	 * This builds the same summary as getRSTGain and returns its short-term losses.
	 */
	public Double getFinalRSTLoss(Holdings initialHoldings, Holdings finalHoldings) {
		try {
			Account account = getRebalancing().getAccount();
			TaxCode.TaxGainLossInfo reTaxGainLossInfo = null;
			if(initialHoldings instanceof Account){
				reTaxGainLossInfo = account.getTaxCode().getRealizedGainsLosses((Account) initialHoldings, (TaxableHoldings) finalHoldings, getPriceGroup(), getRebalancing().getDate());
			}else{
				reTaxGainLossInfo = account.getTaxCode().getRealizedGainsLosses((TaxableHoldings) initialHoldings, (TaxableHoldings) finalHoldings, getPriceGroup(), getRebalancing().getDate());
			}
			return reTaxGainLossInfo.getTaxShortTermLosses();
		} catch (Exception ex) {
			return Double.NaN;
		}
	}
	
	/**
	 * This builds the same summary as getRSTGain and returns its long-term gains.
	 */
	public Double getRLTGain(Holdings initialHoldings, Holdings finalHoldings) {
		try {
			Account account = getRebalancing().getAccount();
			TaxCode.TaxGainLossInfo reTaxGainLossInfo = null;
			if(initialHoldings instanceof Account){
				reTaxGainLossInfo = account.getTaxCode().getRealizedGainsLosses((Account) initialHoldings, (TaxableHoldings) finalHoldings, getPriceGroup(), getRebalancing().getDate());
			}else{
				reTaxGainLossInfo = account.getTaxCode().getRealizedGainsLosses((TaxableHoldings) initialHoldings, (TaxableHoldings) finalHoldings, getPriceGroup(), getRebalancing().getDate());
			}
			return reTaxGainLossInfo.getTaxLongTermGains();
		} catch (Exception ex) {
			return Double.NaN;
		}
	}
	
	/**
	 * This builds the same summary as getRSTGain and returns its long-term losses.
	 */
	public Double getRLTLoss(Holdings initialHoldings, Holdings finalHoldings) {
		try {
			Account account = getRebalancing().getAccount();
			TaxCode.TaxGainLossInfo reTaxGainLossInfo = null;
			if(initialHoldings instanceof Account){
				reTaxGainLossInfo = account.getTaxCode().getRealizedGainsLosses((Account) initialHoldings, (TaxableHoldings) finalHoldings, getPriceGroup(), getRebalancing().getDate());
			}else{
				reTaxGainLossInfo = account.getTaxCode().getRealizedGainsLosses((TaxableHoldings) initialHoldings, (TaxableHoldings) finalHoldings, getPriceGroup(), getRebalancing().getDate());
			}
			return reTaxGainLossInfo.getTaxLongTermLosses();
		} catch (Exception ex) {
			return Double.NaN;
		}
	}
	
	/**
	 * The stored holdings are passed as both the initial and the final side, and the TaxCode
	 * converts the realized summary into a liability. A holdings that is neither an Account nor
	 * TaxableHoldings makes the cast fail, which gives NaN.
	 */
	public Double getFinalTaxLiability(){
		try {
			TaxCode tc=getRebalancing().getAccount().getTaxCode();
			TaxCode.TaxGainLossInfo retax=null;
			if(getHoldings()  instanceof Account){
				retax=tc.getRealizedGainsLosses((Account) getHoldings(),(TaxableHoldings) getHoldings(),getPriceGroup(),getRebalancing().getDate());
			}else{
				retax=tc.getRealizedGainsLosses((TaxableHoldings) getHoldings(),(TaxableHoldings) getHoldings(),getPriceGroup(),getRebalancing().getDate());
			}
			return tc.computeTaxLiability(retax);
			
		}catch (Exception e) {
			return Double.NaN;
		}
	}

	@Override
	public Double getRiskRatio(Asset security) {
		// This computes exposure times MCTR divided by total risk. For example, 0.1, 0.04 and 0.08
		// give 0.05. A zero total risk yields Infinity or NaN rather than an exception.
		return super.getExposure(security) * getMCTR(security) / getTotalRisk();
	}

	@Override
	public Double getActiveRiskRatio(Asset security) {
		// This computes active weight times MCAR divided by total active risk. For example,
		// exposure 0.25, benchmark exposure 0.15, MCAR 0.03 and active risk 0.02 give 0.15. A
		// missing benchmark or any exception gives NaN.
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
