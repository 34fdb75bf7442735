package com.bravivex.portfolioprecision.dbdao;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.UnitType;
import com.axioma.model.asset.Asset;
import com.axioma.model.asset.CashAsset;
import com.axioma.model.asset.CompositeAsset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.currency.Converter;
import com.axioma.model.currency.Currency;
import com.axioma.model.currency.CurrencyAttribute;
import com.axioma.model.currency.CurrencyValue;
import com.axioma.timeseries.returns.AssetReturnCalculator;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * This class moves the Axioma PP Holdings into Axioma Analytics, applies corporate action and returns assets in PP Terms.
 */
class ApplyCorporateActions{
	
	/**
	 * Links each analytics asset back to its PP asset. It is rebuilt on every conversion.
	 */
	private Map<com.axioma.model.asset.Asset, com.bravivex.portfolioprecision.Asset> assetdto_assetMap_;
	private AssetReturnCalculator assetRtnCalc_;
	private Currency numeraire_;
	private IDataController dctx_;
	private Group priceGroup_;
	
	/**
	 * When a map is passed to the constructor, getAsset caches into the caller's map, so lookups
	 * are shared with the caller.
	 */
	private Map<String, Asset> loadedAssets = new HashMap<String, Asset>(); 
	
	private Set<AssetValue> customAssets = new HashSet<>();
	private List<String> warnings = new ArrayList<String>();
	
	/**
	 * Constructor.
	 * 
	 * @param dctx - IDataController object.
	 * @param assetRtnCalc -  AssetReturnCalculator object.
	 * @param numeraire - Numeraire.
	 */
	ApplyCorporateActions(IDataController dctx, AssetReturnCalculator assetRtnCalc, Currency numeraire, Group pricegroup, Map<String, Asset> loadedAssets){
		dctx_ = dctx;
		assetRtnCalc_ = assetRtnCalc;
		numeraire_ = numeraire;
		priceGroup_ = pricegroup;
		
		// A null map keeps the private empty cache.
		if(loadedAssets != null){
			this.loadedAssets = loadedAssets;
		}
	}
	
	/**
	 * Main entry point.
	 * 
	 * @param holdings - Portfolio to which corporate actions need to be applied
	 * @param assetId_AssetDto_Map - Map of Asset Id to Asset Object on date before currPdDate
	 * @param currPdDate - Date on which the portfolio holdings is known
	 * @param nextPdDate - Date on which the holdings will be applied
	 * @return - Map of Asset Id to Adjusted Asset Values.
	 */
	Map<String, Double> applyCorporateActions(Holdings holdings, Map<String, Asset> assetId_AssetDto_Map, LocalDate currPdDate, LocalDate nextPdDate){
		customAssets.clear();
		// 1. Create a map of axioma analytics Asset object to currency value  
		Map<Asset, CurrencyValue> axiomaAnalyticsHoldings = convertAxiomaPortfolioHoldingsToAxiomaAnalyticsHoldings(holdings, assetId_AssetDto_Map);
		
		// 2. create a portfolio of axioma analytics Asset object to currency value
		Attribute<CurrencyValue> portfolioInCurrency = createCurrencyValueAttribute(axiomaAnalyticsHoldings, currPdDate);
		
		// 3. apply corporate action on the holdings by rolling it forward
		Map<Asset, CurrencyValue> rolledPortfolio = applyCorporateActions(portfolioInCurrency, currPdDate, nextPdDate);
		
		// 4. Get the asset values for rolled portfolio assets
		Map<String, Double> axiomaPortfolioHoldings = convertAxiomaAnalyticsHoldingsToAxiomaPortfolioHoldings(rolledPortfolio, nextPdDate);
		
		// 5. If axioma PP portfolio have some assets which are not present in the rolled forward portfolio, simply roll them 
		// forward using the returns from the "Period Return" group.
		if(customAssets.size()>0){
			// Only holdings with no analytics counterpart reach this step. customAssets is an
			// instance field and is cleared at the start of each call.
			Group returnsGroup = priceGroup_.getWorkspace().getGroup("Period Return");
			for(AssetValue av: customAssets){
				com.bravivex.portfolioprecision.Asset asset = av.getAsset();
				
				if(returnsGroup.containsAsset(asset)){
					// The return group's composition is a fractional return; 0.05 gives a
					// multiplier of 1.05.
					double returnsMultiplier = 1.0 + returnsGroup.getComposition(asset);
					
					if(priceGroup_.containsAsset(asset)){
						// Holding value times price times the multiplier; for example 100 * 20 *
						// 1.05 = 2100. This value is not converted to the numeraire.
						double rtnAdjCurrencyVal = av.getValue() * priceGroup_.getComposition(asset) * returnsMultiplier;
						// Overwrites any rolled value already stored under the same key.
						axiomaPortfolioHoldings.put(asset.getIdentity(), rtnAdjCurrencyVal);
					} else{
						warnings.add("Asset " + asset.getIdentity() + " is dropped because it is not present in price group");
					}
				} else{
					warnings.add("Asset " + asset.getIdentity() + " is dropped because it is not present in returns group");
				}
			}
		}
		
		return axiomaPortfolioHoldings;
	}
	
	List<String> getWarnings(){
		return warnings;
	}
	
	private Map<String, Double> convertAxiomaAnalyticsHoldingsToAxiomaPortfolioHoldings(Map<Asset, CurrencyValue> analyticsPortfolio, LocalDate nextPdDate){
		Map<String, Double> assetValues = Maps.newHashMap();		
		// Rolled values are converted to the numeraire at rates on nextPdDate, not currPdDate.
		CurrencyAttribute exchangeRates = assetRtnCalc_.getExchangeRateProvider().getExchangeRates(nextPdDate);
		for(Asset asset: analyticsPortfolio.keySet()){
			CurrencyValue currVal = analyticsPortfolio.get(asset);
			CurrencyValue convertedPrice = Converter.convert(currVal, numeraire_, exchangeRates);
			// Keyed by PP identity where known, else by analytics symbol.
			com.bravivex.portfolioprecision.Asset ppAsset = assetdto_assetMap_.get(asset);
			assetValues.put(ppAsset != null ? ppAsset.getIdentity() : asset.getSymbol(), convertedPrice.getValue());
		}
		return assetValues;
	}
	
	/**
	 * Applies corporate action on assets passed in attribute from date to date.
	 * 
	 * @param portfolioInCurrency attribute to apply the corporate actions to
	 * @param currPdDate date to roll the asset values from.
	 * @param nextPdDate date to roll the asset values to.
	 * @return map of assets with adjusted values
	 */
	private Map<Asset, CurrencyValue> applyCorporateActions(Attribute<CurrencyValue> portfolioInCurrency, LocalDate currPdDate, LocalDate nextPdDate) {
		// The calculator is passed nextPdDate ahead of currPdDate; keep this order if the call
		// changes.
		return assetRtnCalc_.applyCorporateActions(portfolioInCurrency, nextPdDate, currPdDate, numeraire_);
	}
	
	/**
	 * Creates attribute for analytics asset object to currency value.
	 * @param axiomaAnalyticsHoldingsMap
	 * @param currPdDate
	 * @return attribute for corresponding analytics asset object to currency value
	 */
	private Attribute<CurrencyValue> createCurrencyValueAttribute( Map<com.axioma.model.asset.Asset, CurrencyValue>  axiomaAnalyticsHoldingsMap, LocalDate currPdDate){
		// A temporary currency attribute holding the current holdings, dated currPdDate.
		return Attribute.getCurrencyValueInstance("tempfolio", "tempfolio", currPdDate, UnitType.CURRENCY, axiomaAnalyticsHoldingsMap.entrySet(), Collections.emptySet());
	}
	
	/**
	 * Returns asset object (in Axioma Analytics) to price map passed in the holdings parameter.
	 * All cash and composite assets are returned in the map.
	 *  
	 * @param holdings holdings (containing asset + value)
	 * @param assetId_AssetDto_Map mapping of asset identity to asset object
	 * @return map of asset to currency value
	 */
	private Map<Asset, CurrencyValue> convertAxiomaPortfolioHoldingsToAxiomaAnalyticsHoldings(Holdings holdings, Map<String, Asset> assetId_AssetDto_Map){
		Set<Asset> assetsOfInterest = new HashSet<com.axioma.model.asset.Asset>();
		assetdto_assetMap_ = new HashMap<com.axioma.model.asset.Asset, com.bravivex.portfolioprecision.Asset>();
		Map<Asset, CurrencyValue> entryMap = Maps.newHashMap();

		// Step 1: Figure out the set of assets of interest to axioma analytics. Because sometimes some of the assets present in the axioma PP portfolio
		// might not be present in Axioma Analytics.
		Set<AssetValue> assetValues = holdings.getHoldings();
		for(AssetValue assetValue: assetValues){
			com.bravivex.portfolioprecision.Asset axiomaPortfolioAsset = assetValue.getAsset();
			String assetId = axiomaPortfolioAsset.getIdentity();

			// Assets missing from the supplied map are fetched one by one. Only cash and composite
			// assets are accepted; any other asset, including null, goes to customAssets.
			com.axioma.model.asset.Asset axiomaAnalyticsAsset = assetId_AssetDto_Map.get(assetId);
			if(axiomaAnalyticsAsset == null){
				com.axioma.model.asset.Asset asset = getAsset(assetId);
				if(asset instanceof CashAsset){
					axiomaAnalyticsAsset = asset;
				} else if(asset instanceof CompositeAsset){
					axiomaAnalyticsAsset = asset;
				} else{
					customAssets.add(assetValue);
				}
			}

			if(axiomaAnalyticsAsset!=null){
				assetsOfInterest.add(axiomaAnalyticsAsset);
				assetdto_assetMap_.put(axiomaAnalyticsAsset, axiomaPortfolioAsset);

				// Value in the numeraire is holding value times price, e.g. 100 * 20 = 2000.
				double price = priceGroup_.getComposition(axiomaPortfolioAsset);
				CurrencyValue currVal = new CurrencyValue(numeraire_, assetValue.getValue() * price);
				entryMap.put(axiomaAnalyticsAsset, currVal);
			} 
		}

		return entryMap;
	}
	
	/**
	 * Returns asset object for the id passed.
	 * 
	 * @param assetId NOT NULL.
	 * @return The asset object.
	 */
	private Asset getAsset(String assetId){
		Asset assetdto;
		// containsKey is used, so a null result from the data controller is cached too and not
		// fetched again.
		if(loadedAssets.containsKey(assetId)){
			assetdto = loadedAssets.get(assetId);
		} else{
			assetdto = dctx_.getAsset(assetId);
			loadedAssets.put(assetId, assetdto);
		}
		
		return assetdto;
	}
}
