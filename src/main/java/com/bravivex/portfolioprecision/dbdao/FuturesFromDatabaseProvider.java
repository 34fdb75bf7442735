/*
 * Loads, for one date, the text values of a fixed list of futures attributes into a map per
 * contract symbol, and looks up the benchmark or composite asset that contains a future's
 * composition. The constructor does all the loading. It gathers the future assets, keeps those in
 * the future family attribute's asset set, and reads each attribute through getTextAttributeValue.
 * It then records the fundamental group names and logs the result. getAsset serves lookups from
 * loadedAssets, which may be a map shared with the caller. After unload, the controller and logger
 * are null, so a later uncached lookup or printFuturesInfo throws NullPointerException.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.idatacontroller.IDataController;
import com.axioma.idatacontroller.enums.AssetType;
import com.axioma.model.Tag;
import com.axioma.model.asset.Asset;
import com.axioma.model.asset.FutureAsset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.currency.CurrencyValue;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Provides access to the futures data (both attributes and composition) from the database.
 * 
 */
class FuturesFromDatabaseProvider {
    /**
     * Constants come in pairs: the short key used in each contract series map, and the attribute
     * name looked up in the data controller, for example EXP_PERIOD stores the value read through
     * EXP_PERIOD_NAME.
     */
    public static final String EXP_PERIOD = "expiration_periodicity";
    public static final String EXP_PERIOD_NAME = "market.Expiration Period";
    
    public static final String FUTURES_ROLL_ASSETS = "price_roll_over_flag";
    public static final String FUTURES_ROLL_ASSETS_NAME = "market.Price Roll Over Flag";

    public static final String FIVE_DAY_OPENINT = "five_day_aoi";
    public static final String FIVE_DAY_OPENINT_NAME = "market.5-Day Series Open Interest";

    public static final String FIVE_DAY_ADV = "five_day_adv";
    public static final String FIVE_DAY_ADV_NAME = "market.5-Day ADV";

    public static final String TWENTY_DAY_OPENINT = "twenty_day_aoi";
    public static final String TWENTY_DAY_OPENINT_NAME = "market.20-Day Series Open Interest";

    public static final String TWENTY_DAY_ADV = "twenty_day_adv";
    public static final String TWENTY_DAY_ADV_NAME = "market.20-Day ADV";

    public static final String LAST_TRADINGDATE = "last_trading_date";
    public static final String LAST_TRADINGDATE_NAME = "market.Last Trading Date";
    
    public static final String CONTRACT_PRICE_GROUP = "price";
    public static final String CONTRACT_PRICE_GROUP_NAME = "market.Local Contract Price";
    
    public static final String EIF_REGION = "Eif Region";
    public static final String EIF_REGION_NAME = "market.Eif Region";
    
    public static final String FUTURES_CONTRACT_SIZE = "contract_size";
    public static final String FUTURES_CONTRACT_SIZE_NAME = "market.Contract Size";

    public static final String STOCK_EXCHANGE = "stock_exchange";
    public static final String STOCK_EXCHANGE_NAME = "market.Stock Exchange";

    public static final String FUTURES_FAMILY = "future_family_id";
    public static final String FUTURES_FAMILY_NAME = "market.Future Family";
    
    /**
     * FUTURES_NAME and FUTURES_COMPOSITE_ID_NAME are map keys only; their values come from the
     * description attribute and from the FutureAsset itself, not from a named attribute.
     */
    public static final String FUTURES_NAME = "name";
    public static final String FUTURES_COMPOSITE_ID_NAME = "composite_axioma_id";
    public static final String FUTURES_1DAY_RETURN = "return";
    public static final String FUTURES_1DAY_RETURN_NAME = "market.1-Day Return";
    
    public static final String FUTURES_CURRENCY = "currency";
    public static final String FUTURES_CURRENCY_NAME = "market.Currency";
    
    public static final String FUTURES_CURRENCY_QUOTATION = "trading_country";
    public static final String FUTURES_CURRENCY_QUOTATION_NAME = "market.Country";

    public static final String FUTURES_ASSET_CLASS = "asset_class";
    public static final String FUTURES_ASSET_CLASS_NAME = "market.Asset Class";

    public static final String FUTURES_ASSET_SUBCLASS = "asset_sub_class";
    public static final String FUTURES_ASSET_SUBCLASS_NAME = "market.Asset Subclass";

    public static final String FUTURES_ASSET_TYPE = "asset_type";
    public static final String FUTURES_ASSET_TYPE_NAME = "market.Asset Type";
    
    public static final String FUTURES_ASSET_TICKER = "ticker";
    public static final String FUTURES_ASSET_TICKER_NAME = "market.Ticker";

    public static final String FUTURES_ASSET_SEDOL = "sedol";
    public static final String FUTURES_ASSET_SEDOL_NAME = "market.SEDOL";

    public static final String FUTURES_ASSET_ISIN = "isin";
    public static final String FUTURES_ASSET_ISIN_NAME = "market.ISIN";

    public static final String FUTURES_ASSET_CUSIP = "cusip";
    public static final String FUTURES_ASSET_CUSIP_NAME = "market.CUSIP";

    public static final String FUTURE_GROUP_PREFIX = "Composition of Future ";

    /**
     * Used only as an entry of the fundamental group set, and unlike the other entries it carries
     * no "market." prefix.
     */
    public static final String CONTRACT_SIZE_GROUP_NAME = "Contract Size";
 
    /**
     * Asset cache for getAsset, keyed by asset id; when the caller passes a map it is used
     * directly, so entries added here appear in the caller's map.
     */
    private Map<String, Asset> loadedAssets = new HashMap<String, Asset>();

    /**
     * Outer key is the FutureAsset symbol; inner map holds only non-empty attribute texts, plus
     * the name and composite id entries, which are put even when null.
     */
    private Map<String, Map<String, String>> contractId_ContractSeriesMap_;

    /**
     * Distinct non-empty asset class texts seen while loading.
     */
    private Set<String>    futureAssetClassNames_;

    /**
     * Filled by createFutureAttributeGroupsMap and exposed read-only by getFutureAttributeGroups.
     */
    private Set<String>    futures_fundamental_grps_;

    private IDataController dctx_;

    private LocalDate      date_;

    private Logger         log_ = Logger.getLogger(FuturesFromDatabaseProvider.class);

    /**
     * The sets and map must exist before populateFuturesMaps runs, because it writes into them; a
     * null loadedAssets keeps the fresh HashMap.
     */
    FuturesFromDatabaseProvider(IDataController dctx, LocalDate date, Map<String, Asset> loadedAssets) {
        this.dctx_ = dctx;
        this.date_ = date;
        if (loadedAssets != null) {
            this.loadedAssets = loadedAssets;
        }
        futureAssetClassNames_ = Sets.newHashSet();
        futures_fundamental_grps_ = Sets.newHashSet();
        contractId_ContractSeriesMap_ = Maps.newHashMap();
        populateFuturesMaps();
    }
    /* populateFuturesMaps()
    *  This function creates one map:
    *   - Contract series map: 
    *      key=contract symbol; Value=Map[attribute key,Value]
    */
    private void populateFuturesMaps() {
        
        // Copied into a HashSet so that retainAll below changes the copy, not the set the
        // controller returned.
        SortedSet<? extends Asset> futuresAssetSetFromDataController = dctx_.getAssetSet(AssetType.FUTURE);
        Set<Asset> futures = Sets.newHashSet(futuresAssetSetFromDataController);
   
        // Every attribute tagged as a future attribute is loaded for the date, but only the family
        // attribute is picked out of them.
        SortedSet<String> allFutureAttributeNames = dctx_.getAttributeNamesForTag(Tag.FUTURE_ATTRIBUTE);
        Set<Attribute> futuresAttributesForDate = Sets.newHashSet();
        futuresAttributesForDate.addAll(dctx_.getAttributes(allFutureAttributeNames, date_));
        Attribute futuresFamily = null;
        // The name is matched ignoring case and the loop stops at the first match; the literal has
        // the same text as FUTURES_FAMILY_NAME.
        for (Attribute attr : futuresAttributesForDate) {
            if (attr.getName().equalsIgnoreCase("market.Future Family")) {
                futuresFamily = attr;
                break;
            }
        }
        // With no family attribute the contract map stays empty and the group set and debug log
        // are skipped, so getFutureAttributeGroups returns an empty set.
        if (futuresFamily == null) {
            return; // nothing to retain
        }
       
        // Keeps only futures that also appear in the family attribute's asset set; the rest get no
        // contract series entry.
        futures.retainAll(futuresFamily.getAssets());
        // Each attribute is fetched once for the date, outside the asset loop; any of them may be
        // null, which getTextAttributeValue turns into an empty string.
        Attribute<?> expPeriod = dctx_.getAttribute(EXP_PERIOD_NAME, date_);
        Attribute<?> futuresRollAssets = dctx_.getAttribute(FUTURES_ROLL_ASSETS_NAME, date_);
        Attribute<?> fiveDayOpenInt = dctx_.getAttribute(FIVE_DAY_OPENINT_NAME, date_);
        Attribute<?> twentyDayOpenInt = dctx_.getAttribute(TWENTY_DAY_OPENINT_NAME, date_);
        Attribute<?> lastTradingDate = dctx_.getAttribute(LAST_TRADINGDATE_NAME, date_);
        Attribute<?> contractPriceGroup = dctx_.getAttribute(CONTRACT_PRICE_GROUP_NAME, date_);
        Attribute<?> eifRegion = dctx_.getAttribute(EIF_REGION_NAME, date_);
        Attribute<?> futuresContractSize = dctx_.getAttribute(FUTURES_CONTRACT_SIZE_NAME, date_);
        Attribute<?> stockExchange =dctx_.getAttribute(STOCK_EXCHANGE_NAME,date_);
        Attribute<?> futuresFamilyAttr = dctx_.getAttribute(FUTURES_FAMILY_NAME,date_);
        Attribute<?> fiveDayAdv = dctx_.getAttribute(FIVE_DAY_ADV_NAME, date_);
        Attribute<?> twentyDayAdv = dctx_.getAttribute(TWENTY_DAY_ADV_NAME, date_);
        Attribute<?> futures1DayReturn = dctx_.getAttribute(FUTURES_1DAY_RETURN_NAME,date_);
        Attribute<?> futuresCurrency = dctx_.getAttribute(FUTURES_CURRENCY_NAME, date_);
        Attribute<?> futuresCurrencyQuotation = dctx_.getAttribute(FUTURES_CURRENCY_QUOTATION_NAME, date_);
        Attribute<?> futuresAssetClass = dctx_.getAttribute(FUTURES_ASSET_CLASS_NAME, date_);
        Attribute<?> futuresAssetSubclass = dctx_.getAttribute(FUTURES_ASSET_SUBCLASS_NAME, date_);
        Attribute<?> futuresAssetType = dctx_.getAttribute(FUTURES_ASSET_TYPE_NAME, date_);
        Attribute<?> futuresAssetTicker = dctx_.getAttribute(FUTURES_ASSET_TICKER_NAME, date_);
        Attribute<?> futuresAssetSedol = dctx_.getAttribute(FUTURES_ASSET_SEDOL_NAME, date_);
        Attribute<?> futuresAssetIsin = dctx_.getAttribute(FUTURES_ASSET_ISIN_NAME, date_);
        Attribute<?> futuresAssetCusip = dctx_.getAttribute(FUTURES_ASSET_CUSIP_NAME, date_);
        Attribute<?> descattr = dctx_.getAttribute("market.description", date_);
        
        for (Asset f : futures) {
            // The expected size is only a capacity hint; a map can hold up to 24 entries, 22
            // attribute texts plus name and composite id.
            Map<String, String> contractSeriesMap = Maps.newHashMapWithExpectedSize(10);

            // Each block below follows one rule: an empty text, whether from a missing attribute,
            // no value or an unsupported value type, leaves the key absent, so get on it returns
            // null.
            String value = getTextAttributeValue(expPeriod, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(EXP_PERIOD, value);
            }
            
            value = getTextAttributeValue(futuresRollAssets, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(FUTURES_ROLL_ASSETS, value);
            }
            
            value = getTextAttributeValue(fiveDayOpenInt, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(FIVE_DAY_OPENINT, value);
            }
            
            value = getTextAttributeValue(twentyDayOpenInt, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(TWENTY_DAY_OPENINT, value);
            }
            
            value = getTextAttributeValue(lastTradingDate, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(LAST_TRADINGDATE, value);
            }
                        
            value = getTextAttributeValue(contractPriceGroup, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(CONTRACT_PRICE_GROUP, value);
            }
            
            value = getTextAttributeValue(eifRegion, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(EIF_REGION, value);
            }
            
            value = getTextAttributeValue(futuresContractSize, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(FUTURES_CONTRACT_SIZE, value);
            }
            
            value = getTextAttributeValue(stockExchange, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(STOCK_EXCHANGE, value);
            }
            
            value = getTextAttributeValue(futuresFamilyAttr, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(FUTURES_FAMILY, value);
            }
      
            value = getTextAttributeValue(fiveDayAdv, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(FIVE_DAY_ADV, value);
            }
            
            value = getTextAttributeValue(twentyDayAdv, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(TWENTY_DAY_ADV, value);
            }
            
            value = getTextAttributeValue(futures1DayReturn, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(FUTURES_1DAY_RETURN, value);
            }
            
            value = getTextAttributeValue(futuresCurrency, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(FUTURES_CURRENCY, value);
            }
            
            value = getTextAttributeValue(futuresCurrencyQuotation, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(FUTURES_CURRENCY_QUOTATION, value);
            }
            
            value = getTextAttributeValue(futuresAssetClass, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(FUTURES_ASSET_CLASS, value);
                // Besides the map entry, the asset class text is added to the set of distinct
                // class names.
                futureAssetClassNames_.add(value);
            }
            
            value = getTextAttributeValue(futuresAssetSubclass, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(FUTURES_ASSET_SUBCLASS, value);
            }
            
            value = getTextAttributeValue(futuresAssetType, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(FUTURES_ASSET_TYPE, value);
            }
            
            value = getTextAttributeValue(futuresAssetTicker, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(FUTURES_ASSET_TICKER, value);
            }

            value = getTextAttributeValue(futuresAssetSedol, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(FUTURES_ASSET_SEDOL, value);
            }

            value = getTextAttributeValue(futuresAssetIsin, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(FUTURES_ASSET_ISIN, value);
            }

            value = getTextAttributeValue(futuresAssetCusip, f);
            if (!StringUtils.isEmpty(value)) {
                contractSeriesMap.put(FUTURES_ASSET_CUSIP, value);
            }
          
            // Put even when empty; the value is null when the description attribute is missing,
            // and the cast requires the description value to be a String.
            contractSeriesMap.put(FUTURES_NAME, descattr == null ? null : (String) descattr.get(f));
            // The casts here and below require every retained asset to be a FutureAsset.
            contractSeriesMap.put(FUTURES_COMPOSITE_ID_NAME, ((FutureAsset)f).getCompositeAssetContainingComposition());
           
            // Keyed by symbol; if two assets share a symbol, the one iterated later replaces the
            // earlier, and HashSet iteration order is unspecified.
            contractId_ContractSeriesMap_.put(((FutureAsset) f).getSymbol(), contractSeriesMap);
        }
        // Runs only after a successful load, so the group set stays empty on the early return
        // above.
        createFutureAttributeGroupsMap();
        printFuturesInfo();
    }
     
    /*
     * printFuturesInfo(). Prints basic futures info for debugging purposes.
     */
    void printFuturesInfo() {

        // The guard avoids building every log string when debug is off; absent keys print as
        // "null".
        if (log_.isDebugEnabled()) {
            for (String contractId : contractId_ContractSeriesMap_.keySet()) {
            
                Map<String, String> contractSeriesMap = contractId_ContractSeriesMap_.get(contractId);
                log_.debug(
                        "AxiomaId = " + contractId + " | Ticker = " + contractSeriesMap.get(FUTURES_ASSET_TICKER)
                                + " | Name = " + contractSeriesMap.get(FUTURES_NAME) + " | LAST_TRADING_DATE = "
                                + contractSeriesMap.get(LAST_TRADINGDATE) + " | Expiration periodicity = "
                                + contractSeriesMap.get(EXP_PERIOD));
            }
        }
    }
    /* 
     * Getters
     */
    Map<String, Map<String, String>> getContractId_ContractSeriesMap() {
        // Returns the live map, not a copy, so unload clearing it is visible to callers holding
        // it.
        return contractId_ContractSeriesMap_;
    }

    /**
     * The asset comes through the cache and must be a FutureAsset, or the cast fails.
     */
    String getFuturesDistributedIndexName(String AssetId) {
        Asset asset = getAsset(AssetId);
        return ((FutureAsset) asset).getBenchmarkContainingComposition();
    }

    String getFuturesCompositeAssetName(String AssetId) {
        Asset asset = getAsset(AssetId);
        return ((FutureAsset) asset).getCompositeAssetContainingComposition();
    }
    
    /**
     * containsKey is used rather than a null check, so a null answer from the controller is cached
     * too and that id is not requested again.
     */
    private Asset getAsset(String assetId) {
        
        Asset assetdto;
        if (loadedAssets.containsKey(assetId)) {
            assetdto = loadedAssets.get(assetId);
        } else {
            assetdto = dctx_.getAsset(assetId);
            loadedAssets.put(assetId, assetdto);
        }

        return assetdto;
    }
    
    Set<String> getFutureAttributeGroups() {
        // A read-only view of the live set, so later changes, such as the clear in unload, show
        // through it.
        return Collections.unmodifiableSet(futures_fundamental_grps_);
    }

    /* Registers the names of the attribute groups that hold futures fundamentals.
    */
    void createFutureAttributeGroupsMap() {

        // Ten names go into a set, so a second call adds nothing new.
        futures_fundamental_grps_.add(CONTRACT_PRICE_GROUP_NAME);
        futures_fundamental_grps_.add(CONTRACT_SIZE_GROUP_NAME);
        futures_fundamental_grps_.add(FUTURES_FAMILY_NAME);
        futures_fundamental_grps_.add(STOCK_EXCHANGE_NAME);
        futures_fundamental_grps_.add(EXP_PERIOD_NAME);
        futures_fundamental_grps_.add(FIVE_DAY_ADV_NAME);
        futures_fundamental_grps_.add(TWENTY_DAY_ADV_NAME);
        futures_fundamental_grps_.add(FIVE_DAY_OPENINT_NAME);
        futures_fundamental_grps_.add(TWENTY_DAY_OPENINT_NAME);
        futures_fundamental_grps_.add(LAST_TRADINGDATE_NAME);
    }

	
    /**
     * Double and String values become their toString text, and a CurrencyValue becomes the text of
     * its double amount, e.g. an amount of 12.5 gives "12.5"; null or any other type, such as
     * Integer, gives "".
     */
    private String getTextAttributeValue(Attribute<?> attribute, Asset asset) {
        String textValue = "";
        if (attribute != null) {
            Object value = attribute.get(asset);
            if (value instanceof Double || value instanceof String) {
                textValue = attribute.get(asset).toString();
            } else {
                if (value instanceof CurrencyValue) {
                    double dvalue = ((CurrencyValue) attribute.get(asset)).getValue();
                    textValue = new Double(dvalue).toString();
                } 
            }
        }
        return textValue;
    }
    
    /**
     * Clears the contract map and group set but leaves loadedAssets and futureAssetClassNames_ as
     * they are; no method needing the controller or logger may be called afterwards.
     */
    void unload() {
        dctx_ = null; 
        date_ = null;
        if (contractId_ContractSeriesMap_ != null) {
            contractId_ContractSeriesMap_.clear();
        }
       if (futures_fundamental_grps_ != null) {
            futures_fundamental_grps_.clear();
        }
        log_ = null;
    }
}
