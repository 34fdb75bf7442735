/*
 * Rebalancing-based calculator that reads its holdings and sizes from the rebalancing's final
 * solution and reports realized tax figures. Each tax method asks the account's TaxCode for a
 * realized gain/loss summary between two holdings, priced with the price group at the rebalancing
 * date, and returns one field of that summary. Any exception, including a failed cast to
 * TaxableHoldings, turns into NaN. Reference and benchmark sizes fall back to 0.0 instead.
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

public class FinalHoldingsContentCalculator extends RebalancingContentCalculator {
	public FinalHoldingsContentCalculator(Rebalancing rebalancing_, Collection<Asset> assetsToReport, Group beta,
			Double riskAversion, AssetMap idAssetMap) {
		super(rebalancing_, assetsToReport, beta, riskAversion, idAssetMap);
	}
    
	public FinalHoldingsContentCalculator(Rebalancing rebalancing_, Group beta, Double riskAversion,
			Double alphaFactor, Double probabilityLevel, AssetMap idAssetMap) {
		super(rebalancing_, beta, riskAversion, alphaFactor, probabilityLevel, idAssetMap);
	}

	public Holdings getHoldings() {
		// The holdings are read from the rebalancing solution on each call and are not cached.
		return getRebalancing().getSolution().getFinalHoldings();
	}

	public Double getReferenceSize() {
		// Unlike the tax methods, a failure here yields 0.0 rather than NaN.
		try {
			return getRebalancing().getReferenceSize();
		} catch (Exception ex) {
			return 0.0;
		}
	}

	public Double getBenchmarkSize() {
		try {
			return getRebalancing().getBenchmarkSize();
		} catch (Exception ex) {
			return 0.0;
		}
	}
	
	public Double getRSTGain(Holdings initialHoldings, Holdings finalHoldings) {
		try {
			Account account = getRebalancing().getAccount();
			TaxCode.TaxGainLossInfo reTaxGainLossInfo = null;
			// An Account as the initial holdings uses the Account overload. Any other initial
			// holdings must be TaxableHoldings, or the cast throws and NaN is returned. The final
			// holdings must always be TaxableHoldings.
			if(initialHoldings instanceof Account){
				reTaxGainLossInfo = account.getTaxCode().getRealizedGainsLosses((Account) initialHoldings, (TaxableHoldings) finalHoldings, getPriceGroup(), getRebalancing().getDate());
			}else{
				reTaxGainLossInfo = account.getTaxCode().getRealizedGainsLosses((TaxableHoldings) initialHoldings, (TaxableHoldings) finalHoldings, getPriceGroup(), getRebalancing().getDate());
			}
			// A null summary would throw here, and the catch below converts that into NaN.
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
	 * The final holdings are passed as both the initial and the final side, and the TaxCode
	 * converts the resulting summary into a liability. Any failure gives NaN.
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
}
