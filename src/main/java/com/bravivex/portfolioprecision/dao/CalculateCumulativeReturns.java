/*
 * Computes period returns between a start and an end date for assets and for risk factors, and
 * stores them in workspace groups. findPeriodReturn records the period's currency maps and asset
 * sets, reads the currency convergence file, and derives each asset's exchange-rate return. It
 * then passes those returns to an AssetReturnCalculator, whose base-currency results fill a
 * "Period Return" group. updateFactorCumulativeReturns separately turns two cumulative-return
 * values per factor into percentage period returns on a new Metagroup. Callers read the groups and
 * the log message back through the getters after these calls.
 */
package com.bravivex.portfolioprecision.dao;

import com.axioma.flatfilereader.dbmeta.model.CurrencyConvergenceMetaData;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ITextGroup;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dbdao.helper.CurrencyConvergenceFileHelper;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class CalculateCumulativeReturns {
	
	Group cumRtnGp = null;
	private Workspace workspace_;
	private Map<String, AxiomaCurrencyObjects> currencyMap;
	private Map<String, AxiomaCurrencyObjects> nextPeriodCurrencyMap;
	String logmessage;
	private Set<Asset> currPeriodAssetSet;
	private Set<Asset> nextPeriodAssetSet;
	private Date date_;
	private Metagroup returnsMG;
	private Map<String, CurrencyConvergenceMetaData> currencyConvInfoMap_;
	private Map<Asset, String> nextPeriodAssetCurrencyMap_;
	private String dateStr_;
	private String nextDateStr_;
	/**
	 * Maps an asset identity to its fractional exchange-rate return. The map is created once per
	 * instance and filled by findPeriodReturn.
	 */
	private Map<String,Double> exchangeRateReturns = Maps.newHashMap();
	AssetReturnCalculator calc = null;
	
	CalculateCumulativeReturns(Workspace ws, Date date) 
	{
		workspace_ = ws;
		date_ = date;
	}
	
	/**
	 * The arguments are stored in fields first because getNextPeriodCurrencyReturn and
	 * findAssetCorporateActionReturns read the fields, not parameters. startDate and endDate must
	 * be yyyyMMdd strings. If the workspace has no "Currency" group, no exchange-rate returns are
	 * added before the calculator is built.
	 */
	void findPeriodReturn(Set<Asset> currPdAssetSet, Set<Asset> nextPdAssetSet,
			Map<String, AxiomaCurrencyObjects> currMap, Map<String, AxiomaCurrencyObjects> nextPeriodCurrMap,
			Map<Asset, String> nextPeriodAssetCurrencyMap, AssetReturnStrategy returnsStrategy, String startDate, 
			String endDate, Map<String,String> idmMap, String priceGroupId)
	{
		dateStr_ = startDate;
		nextDateStr_ = endDate;
		currencyMap = currMap;
		nextPeriodCurrencyMap = nextPeriodCurrMap;
		nextPeriodAssetCurrencyMap_ = nextPeriodAssetCurrencyMap;
		currPeriodAssetSet = currPdAssetSet;
		nextPeriodAssetSet = nextPdAssetSet;
		// This must run before the loop, since the currency lookups read currencyConvInfoMap_.
		getCurrencyConvergenceMap( );
		ITextGroup assetCurrency = (ITextGroup) workspace_.getGroup( "Currency" );
		if ( assetCurrency != null ){
			for ( Asset asset : currPdAssetSet ) {
				Double nextPeriodCurrencyReturn = getNextPeriodCurrencyReturn( assetCurrency, asset, getPeriodDate( endDate ) );
				exchangeRateReturns.put( asset.getIdentity(), nextPeriodCurrencyReturn );
			}
		}
		calc = AssetReturnCalculatorFactory.getAssetReturnCalculator( returnsStrategy, priceGroupId, "Next Period " + priceGroupId, workspace_, idmMap, exchangeRateReturns );
		// A null calculator from the factory skips the asset returns, so cumRtnGp keeps its
		// previous value.
		if(calc != null) {
			findAssetCorporateActionReturns( calc, currPeriodAssetSet );
		}
	}
	
	/**
	 * Uses dateStr_ and nextDateStr_, so findPeriodReturn must have set them. An existing "Period
	 * Return" group is reused, otherwise one dated date_ is created. An empty result only sets
	 * logmessage, and the loop then has nothing to write.
	 */
	void findAssetCorporateActionReturns( AssetReturnCalculator calc, Set<Asset> assetSet )
	{
		Map<Asset, Double> periodReturnsMap = calc.calculateAssetPeriodBaseCurrencyReturns( assetSet, getPeriodDate( dateStr_ ), getPeriodDate( nextDateStr_ ) );
		if ( periodReturnsMap.size() > 0 ) {
			cumRtnGp = workspace_.getGroup( "Period Return" );
			if ( cumRtnGp == null )
				cumRtnGp = new SimpleGroup( workspace_, "Period Return", "Period Return", date_, Unit.NUMBER );
		}
		else
			logmessage = "Missing or empty 'Cumulative Returns' column in one of the attribute " +
				   		"file.The attribute 'Period Return' is not created.";
		for ( Asset asset : periodReturnsMap.keySet() ) {
			cumRtnGp.setComposition( asset, periodReturnsMap.get( asset ) );
		}
	}
	
	/**
	 * The pattern has a four-digit year, a month and a day with no separators; Joda throws
	 * IllegalArgumentException for a string that does not match.
	 */
	public LocalDate getPeriodDate( String dateStr )
	{
		return LocalDate.parse(dateStr, DateTimeFormat.forPattern("yyyyMMdd"));
	}

	/**
	 * Appends any message from the helper to logmessage and keeps its map from an old currency
	 * code to a replacement code, an effective date and a ratio.
	 */
	private void getCurrencyConvergenceMap( ) {
		
		CurrencyConvergenceFileHelper currencyConvergenceFileHelper = new CurrencyConvergenceFileHelper();
		String message = currencyConvergenceFileHelper.readCurrencyConvergenceFile(); 
		if (message.length() > 0) logmessage += message;
		currencyConvInfoMap_ = currencyConvergenceFileHelper.getCurrencyConvergenceMap();
	}
	
	/**
	 * Returns next / (current * ratio) - 1, where a missing rate stays 1. Example: current rate
	 * 2.0, convergence ratio 0.5 and next rate 1.1 give 1.1 / 1.0 - 1 = 0.1. With no code change
	 * the ratio is 1.
	 */
	private double getNextPeriodCurrencyReturn( ITextGroup assetCurrency, Asset asset, LocalDate date ) {
		double currPeriodExchangeRate = 1d;
		double nextPeriodExchangeRate = 1d;
		
		// Look up the code for the current period
		String currentPeriodCurrCode = null;
		String nextPeriodCurrCode = null;
		if(currencyMap != null) {
			currentPeriodCurrCode = assetCurrency.getTextComposition(asset);
			AxiomaCurrencyObjects aco = currencyMap.get(currentPeriodCurrCode);
			if( aco != null ) {
				currPeriodExchangeRate = aco.getExchangeRate();
			} 
		}
		
		// Look up the code for the next period (or use the current period's as a fallback)
		if (nextPeriodAssetCurrencyMap_ != null) {
			nextPeriodCurrCode = nextPeriodAssetCurrencyMap_.get(asset);
			nextPeriodCurrCode = nextPeriodCurrCode != null ? nextPeriodCurrCode : currentPeriodCurrCode;
		}
		// When nextPeriodAssetCurrencyMap_ is null, nextPeriodCurrCode is still null here, so this
		// lookup misses and the ratio step below is skipped.
		if(nextPeriodCurrencyMap != null) {
			AxiomaCurrencyObjects aco = nextPeriodCurrencyMap.get(nextPeriodCurrCode);
			// Convergence is tried only when the asset has no explicit next-period code and its
			// code has no next-period rate. It applies once date is on or after the convergence
			// effective date.
			if ((nextPeriodAssetCurrencyMap_ == null || nextPeriodAssetCurrencyMap_.get(asset) == null) && aco == null) {
				// Use the convergence information to update the exchange rate
				CurrencyConvergenceMetaData convergenceInfo = null;
				if (currencyConvInfoMap_ != null) {
					if (currencyConvInfoMap_.get(currentPeriodCurrCode) != null && !date.isBefore(currencyConvInfoMap_.get(currentPeriodCurrCode).getEffectiveDate()))  
						convergenceInfo = currencyConvInfoMap_.get(currentPeriodCurrCode);
				}
				if (convergenceInfo != null) {
					nextPeriodCurrCode = convergenceInfo.getNewIsoCode();
					aco = nextPeriodCurrencyMap.get(nextPeriodCurrCode);
				}
			}
			if (aco != null) nextPeriodExchangeRate = aco.getExchangeRate(); 
		}

		// Find the ratio between the current currency code and the next currency code
		double convergenceRateChange = 1;  
		// If the codes differ, only a convergence from the current code to exactly the next code
		// supplies the ratio. Otherwise the asset's currency return is 0 and a line is logged.
		if (nextPeriodCurrCode != null && currentPeriodCurrCode != null) {
			if (!nextPeriodCurrCode.equals(currentPeriodCurrCode)) {
				CurrencyConvergenceMetaData convergenceInfo = null;
				if (currencyConvInfoMap_ != null) {
					if (currencyConvInfoMap_.get(currentPeriodCurrCode) != null && !date.isBefore(currencyConvInfoMap_.get(currentPeriodCurrCode).getEffectiveDate()))  
						convergenceInfo = currencyConvInfoMap_.get(currentPeriodCurrCode);
				}
				if (convergenceInfo != null && convergenceInfo.getNewIsoCode().equals(nextPeriodCurrCode)) {
					convergenceRateChange = convergenceInfo.getRatio();
				} else {
					logmessage += "Currency Return not included in Period Return for asset " + asset + " because its currency code changed from " + currentPeriodCurrCode + " to " +
										nextPeriodCurrCode + " and there is no convergence information\n";
					return 0d;
				}
			}
		}
		return nextPeriodExchangeRate / (currPeriodExchangeRate * convergenceRateChange) - 1d;
	}
	
	/**
	 * Resets logmessage and creates the Metagroup only when both maps are non-empty. If either is
	 * empty, no factor has values in both maps, so addGroup is never reached. Example: c1 = 1.25
	 * and c2 = 1.30 give (1.30 / 1.25 - 1) * 100 = 4.0.
	 */
	void updateFactorCumulativeReturns( FactorRiskModel axiomaRiskModel, String mgId, Map<String, Double> factorCumRtn_,
			Map<String,Double> nextPeriodFactorCumRtn_, Set<String> currencyFactorNames )
	{
		logmessage = "";
		if(factorCumRtn_.size() > 0 && nextPeriodFactorCumRtn_.size() > 0) 
			returnsMG = new Metagroup( workspace_, mgId, 
										"Period returns for risk model " + axiomaRiskModel.getIdentity(), date_);
		else
			logmessage += "Missing or empty 'Cumulative Returns' column in one of the returns " +
					   		"file.The metagroup 'Period Returns' is not created.";
		String baseCurrencyCode = workspace_.getBaseCurrencyCode();
		Double baseCurrencyFactorCumRtn = factorCumRtn_.get(baseCurrencyCode);
		Double baseCurrencyextPeriodFactorCumRtn = nextPeriodFactorCumRtn_.get( baseCurrencyCode );
		// Only current-period factor names are visited, so factors present only in the next period
		// are ignored.
		for ( String currPeriodFactorName : factorCumRtn_.keySet() ) {
			RiskfactorGroup rfg = axiomaRiskModel.getRiskfactorGroup( currPeriodFactorName );
			Double factorCumRtn = factorCumRtn_.get(currPeriodFactorName);
			Double nextPeriodfactorCumRtn = nextPeriodFactorCumRtn_.get(currPeriodFactorName);
			boolean isCurrencyFactor = false;
			if(currencyFactorNames != null)
				isCurrencyFactor = currencyFactorNames.contains( currPeriodFactorName );
			boolean doesNotExistInNextPeriod = nextPeriodfactorCumRtn == null;
			// These assignments replace logmessage rather than append to it, so only the latest
			// factor message remains after the loop.
			if ( isCurrencyFactor && doesNotExistInNextPeriod )
			{
				logmessage = "Currency Factor " + currPeriodFactorName + " does not exist in next Period";
			}
			if ( factorCumRtn != null && nextPeriodfactorCumRtn != null ) 
			{	
				double c1 = factorCumRtn;
				double c2 = nextPeriodfactorCumRtn;
				// Currency factors are measured relative to the base currency factor. Example: c
				// going from 1.0 to 1.1 and b going from 1.0 to 1.05 give (1.1 / 1.05 - 1) * 100 ≈
				// 4.76.
				if ( isCurrencyFactor && baseCurrencyFactorCumRtn != null && baseCurrencyextPeriodFactorCumRtn != null ) {
					double b1 = baseCurrencyFactorCumRtn;
					double b2 = baseCurrencyextPeriodFactorCumRtn;
					double periodFactorReturn = ((c2/c1)/(b2/b1) - 1d)*100d;
					returnsMG.addGroup( rfg, periodFactorReturn );	
				} else {
					double periodFactorReturn = (c2 / c1 - 1d)*100d;
					returnsMG.addGroup( rfg, periodFactorReturn );
				}
			} 
			else 
			{
				logmessage = "Risk factor group " + currPeriodFactorName + " not found";
			}
		}
	}

	/**
	 * Null until findAssetCorporateActionReturns receives a non-empty result.
	 */
	Group getCumulativeReturnGroup() {
		return cumRtnGp;
	}
	
	/**
	 * Null when either cumulative-return map passed to updateFactorCumulativeReturns was empty.
	 */
	Metagroup getFactorReturnMetaGroup() {
		return returnsMG;
	}

	String getLogMessage() {
		return logmessage;
	}
}
