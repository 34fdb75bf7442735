/*
 * Computes each asset's return between currPdDate_ and nextPdDate_ in the workspace base currency
 * and writes those returns into a workspace group, and applies corporate actions to holdings over
 * the same period. The constructor resolves the base currency and fixes one return calculator from
 * returnType_. createPeriodReturnsGroup must run before computeAssetReturns, because it creates
 * both the AttributeBuilder and the group that the later call writes into. Warnings from the
 * strategy fallback, custom return groups and corporate actions all collect in one shared list.
 * unload drops the controller, dates and workspace.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.UnitType;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.currency.Currency;
import com.axioma.model.currency.CurrencyValue;
import com.axioma.timeseries.returns.AssetReturnCalculator;
import com.axioma.timeseries.returns.AssetReturnCalculatorFactory;
import com.axioma.timeseries.returns.AssetReturnStrategy;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

class AssetReturnTypesFromDatabaseProvider {

    private IDataController dctx_;
    private LocalDate currPdDate_;
    private LocalDate nextPdDate_;
    private Workspace ws_;
    private Currency numeraire_;
    private AssetReturnCalculator assetRtnCalc_;
    private String returnType_;
    private Group axiomaPortfolioPdRtnsGp;
    private AttributeBuilder pdRtnsBuilder_;
    private List <String> warnings = new ArrayList <> ();
    private AssetReturnStrategy assetRtnStg;
    /**
     * Treated the same as "Period Return" when the strategy is chosen, so it maps straight to
     * GROSS_RETURN without a lookup.
     */
    public static final String DATABASE_LEGACY_TOTAL_RETURN = "Total Return (Legacy)";
    
    /**
     * If the built group carries this identity or the next one, it is renamed to "Period Return",
     * the identity that later checks compare against.
     */
    private static String DATABASE_CUMULATIVE_ASSET_RETURN = "Cumulative Return";
    private static String DATABASE_PERIOD_ASSET_RETURNS = "PeriodReturns";
    /**
     * Starts as an empty map and is replaced only when the caller passes a non-null map; it is
     * handed to ApplyCorporateActions unchanged.
     */
    private Map<String, Asset> loadedAssets = new HashMap<>();
    
    AssetReturnTypesFromDatabaseProvider(Workspace ws, IDataController dctx, String returnType, LocalDate currPdDate, LocalDate nextPdDate, Map<String, Asset> loadedAssets)
    {
        ws_ = ws;
        dctx_ = dctx;
        returnType_ = returnType;
        currPdDate_ = currPdDate;
        nextPdDate_ = nextPdDate;
        // All returns and custom return values are expressed in this currency, looked up from the
        // workspace base currency code.
        numeraire_ = dctx_.getCurrency(ws_.getBaseCurrencyCode());
        if(loadedAssets != null){
        	this.loadedAssets = loadedAssets;
        }
        // The calculator is chosen once here, so changing returnType_ afterwards would not change
        // how returns are computed.
        getAssetReturnCalculatorInstance();
    }

    void createPeriodReturnsGroup()
    {
        // Dating the builder at currPdDate_ gives a newly created group the start date of the
        // period.
        pdRtnsBuilder_ = new AttributeBuilder (ws_, dctx_, currPdDate_);
        // An empty asset set is passed here; buildGroup reads only the attribute's name,
        // description, unit type and tags from the result.
        Attribute<CurrencyValue> axiomaAnalyticsPdRtnsAtt = calculateAnalyticsReturnsForBaseCurrency(new HashSet<>());
        axiomaPortfolioPdRtnsGp = pdRtnsBuilder_.buildGroup(ws_, axiomaAnalyticsPdRtnsAtt);
        // Forced to NUMBER whatever unit buildGroup derived, and this also applies when buildGroup
        // returned a group that already existed.
        axiomaPortfolioPdRtnsGp.setUnit(Unit.NUMBER);
        updateGroupIdentity();
    }
    
    private void updateGroupIdentity() {
        // For example, a group built under the name "Cumulative Return" becomes "Period Return",
        // which turns on the missing-price check in computeAssetReturns and the default calculator
        // in applyCorporateActions.
        if(axiomaPortfolioPdRtnsGp.getIdentity().equals(DATABASE_CUMULATIVE_ASSET_RETURN) || axiomaPortfolioPdRtnsGp.getIdentity().equals(DATABASE_PERIOD_ASSET_RETURNS)) {
            axiomaPortfolioPdRtnsGp.setIdentity("Period Return");	            
        }
    }
    
    private void getAssetReturnCalculatorInstance() {
        assetRtnStg = getAssetReturnStrategy();
        getAssetCalculatorInstance();
    }

    private AssetReturnStrategy getAssetReturnStrategy() {
        assetRtnStg = null;
        // These two names skip the strategy lookup and always use gross returns.
        if (returnType_.equals("Period Return") || returnType_.equals(DATABASE_LEGACY_TOTAL_RETURN)){
            assetRtnStg =  AssetReturnStrategy.GROSS_RETURN;
        } else {
			try {
				assetRtnStg = AssetReturnStrategy.getAssetReturnStrategy(returnType_);
			} catch (Exception e) {
				warnings.add("Invalid corporate action type provided. Creating the Gross Return corporate Action type");
				assetRtnStg = AssetReturnStrategy.GROSS_RETURN;
			}
        }
        return assetRtnStg;
    }

    /**
     * Writes returns for the given assets into the group under its current identity; the group and
     * builder must already exist.
     */
    void computeAssetReturns(Set<Asset> assetsdtoToBeUpdated) {
    	Attribute<CurrencyValue> analyticsRtnAtt = calculateAnalyticsReturnsForBaseCurrency(assetsdtoToBeUpdated);
        updateAxiomaPortfolioReturnsGroupFromAxiomaAnalyticsReturnsAttribute(analyticsRtnAtt);
        
        // The missing-price check runs only for the standard period-return group, not for renamed
        // or custom identities.
        if (axiomaPortfolioPdRtnsGp.getIdentity().equals("Period Return")) {
        	Set<Asset> baseReturnSet = analyticsRtnAtt.getAssets();
            
        	Attribute<CurrencyValue> start = null;
            Attribute<CurrencyValue> end = null;
        	
        	if (assetRtnStg != null) {
        		// Prices are fetched for exactly the assets that received a return, once at each
        		// end of the period.
        		start = Attribute.cast(
    	              dctx_.getAttribute("market.Price", currPdDate_, baseReturnSet), CurrencyValue.class);
        		end = Attribute.cast(
	                      dctx_.getAttribute("market.Price", nextPdDate_, baseReturnSet), CurrencyValue.class);
        	}
        	
            for (final Asset asset : baseReturnSet) {
                // An asset that has a return but lacks a price on either date is reported to the
                // workspace as missing, if the workspace knows its symbol.
                if (start != null && end != null && (!start.containsAsset(asset) || !end.containsAsset(asset))) {
                	com.bravivex.portfolioprecision.Asset missingAsset = ws_.getAsset(asset.getSymbol());
                	if (missingAsset != null) {
                		ws_.addMissingAssetsInPeriodReturns(missingAsset);
                	}
                }
            }
        }
    }
    
    private void getAssetCalculatorInstance() {
        assetRtnCalc_ = AssetReturnCalculatorFactory.getAssetReturnCalculator(assetRtnStg, "market.Price", dctx_,
                0);
    }

    private Attribute<CurrencyValue> calculateAnalyticsReturnsForBaseCurrency(Set<Asset> assetsdtoToBeUpdated) {
        return calculateAnalyticsReturnsForBaseCurrency(assetRtnCalc_, assetsdtoToBeUpdated);
    }

    private Attribute<CurrencyValue> calculateAnalyticsReturnsForBaseCurrency(AssetReturnCalculator assetRtnCalc, Set<Asset> assetsdtoToBeUpdated) {
        Attribute<CurrencyValue> analyticsRtnAtt = assetRtnCalc
                .calculateAssetPeriodBaseCurrencyReturns (assetsdtoToBeUpdated, currPdDate_, nextPdDate_, numeraire_);
        return analyticsRtnAtt;
    }

    private void updateAxiomaPortfolioReturnsGroupFromAxiomaAnalyticsReturnsAttribute(
            Attribute<CurrencyValue> axiomaAnalyticsPdRtnsAtt) {
        pdRtnsBuilder_.updateAttribute(axiomaAnalyticsPdRtnsAtt, axiomaPortfolioPdRtnsGp.getIdentity());
    }

    /**
     * Returns the corporate-action results from ApplyCorporateActions and appends its warnings to
     * this object's list.
     */
    Map<String, Double> applyCorporateActions(Holdings holdings,
            Map<String, Asset> assetId_AssetDto_Map, Group rtnsGroup) {
        AssetReturnCalculator assetRtnCal = assetRtnCalc_;
        // A supplied group whose identity is not "Period Return" is treated as custom returns: its
        // compositions replace the calculator chosen at construction.
        if (rtnsGroup != null && !rtnsGroup.getIdentity().equals("Period Return")) {
           Attribute<CurrencyValue> attCurrVal = getCurrencyValueMap(rtnsGroup, assetId_AssetDto_Map);
           assetRtnCal = AssetReturnCalculatorFactory.getCustomAssetReturnCalculator ("market.Price", dctx_, attCurrVal, 0);
        }
        ApplyCorporateActions corpActions = new ApplyCorporateActions(dctx_, assetRtnCal, numeraire_, ws_.getDefaultPriceGroup(), loadedAssets);
        Map<String, Double> values = corpActions.applyCorporateActions(holdings, assetId_AssetDto_Map, currPdDate_, nextPdDate_);
        warnings.addAll(corpActions.getWarnings());
        return values;
    }

    private Set<Asset> getAssetsInCustomReturnsGroup(
            Group rtnsGroup, Map<String, Asset> assetId_AssetDto_Map) {
        Set<Asset> axiomaAnalyticsAssets = new HashSet<>();
        for (com.bravivex.portfolioprecision.Asset wsAsset : rtnsGroup.getAssets()) {
            Asset assetDto = assetId_AssetDto_Map.get(wsAsset.getIdentity());
            if (assetDto != null) {
                axiomaAnalyticsAssets.add(assetDto);
            } else {
                throw new RuntimeException("Unknown asset " + wsAsset.getIdentity() + " found");
            }
        }
        return axiomaAnalyticsAssets;
    }

    /**
     * Builds an attribute from a group's compositions; an asset with no entry in
     * assetId_AssetDto_Map is skipped with a warning instead of stopping the run.
     */
    private Attribute<CurrencyValue> getCurrencyValueMap(Group rtnsGroup,
            Map<String, Asset> assetId_AssetDto_Map) {
        final Map<Asset, CurrencyValue> assetCurrValueMap = new HashMap<>();
        for (com.bravivex.portfolioprecision.Asset asset : rtnsGroup.getAssets()) {
            // Each composition is wrapped as an amount in the base currency; for example, a
            // composition of 0.02 becomes 0.02 in that currency.
            CurrencyValue curVal = new CurrencyValue(numeraire_,rtnsGroup.getComposition(asset));
            Asset assetDto = assetId_AssetDto_Map.get(asset.getIdentity());
            if (assetDto != null) {
                assetCurrValueMap.put(assetDto, curVal);
            } else {
                warnings.add("Unknown asset " + asset.getIdentity() + " found");
            }
        }
        // The attribute is dated at the period start, and an empty collection is passed as the
        // final argument.
        Attribute<CurrencyValue> attCurrVal = Attribute.getCurrencyValueInstance("Custom 7x returns attribute",
                "Custom 7x returns attribute", currPdDate_, UnitType.CURRENCY, assetCurrValueMap.entrySet(), Collections.emptySet());
        return attCurrVal;
    }

    /**
     * Null until createPeriodReturnsGroup has run.
     */
    WorkspaceElement getPeriodReturnGroup() {
        return axiomaPortfolioPdRtnsGp;
    }

    /**
     * Returns the live list, so later warnings also appear in a list a caller already holds.
     */
    List<String> getWarnings() {
        return warnings;
    }

    /**
     * After this call getWarnings returns null, while the base currency and calculator remain set.
     */
    void unload() {
        dctx_ = null;
        currPdDate_ = null;
        nextPdDate_ = null;
        ws_ = null;
        warnings.clear();
        warnings = null;
    }
}
