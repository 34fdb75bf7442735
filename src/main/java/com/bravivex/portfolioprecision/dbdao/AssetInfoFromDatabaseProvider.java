package com.bravivex.portfolioprecision.dbdao;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.asset.Asset;
import com.axioma.model.asset.CompositeAsset;
import com.axioma.model.asset.FutureAsset;
import com.axioma.model.attribute.Attribute;
import com.bravivex.portfolioprecision.dao.AssetInfo;
import com.bravivex.portfolioprecision.dbdao.helper.AssetMapHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

/**
 * Class provides asset info such as cusip, sedol, isin, tickers from the database. this is helps migrating the attribute propagation.
 * based on the assetinfo another class will populate the asset maps for the workspace assets.
 */
class AssetInfoFromDatabaseProvider {

    private IDataController dctx_;
    Map<String, AssetInfo> assetInfoMap = new HashMap<String, AssetInfo>();
    public static final String AXIOMA_ID = "Axioma ID";
    public static final String DESC = "ISSUER";
    private Map<String, String> assetMapNames7x_6x_Map_;
    private LocalDate date_;
    private final Map<String, Map<String, AssetInfo>> allReverseHashMaps = new HashMap<String, Map<String, AssetInfo>>();
    private final Set<String> allAssetMapNames = new LinkedHashSet<String>();

    /**
     * Order matters. The reverse maps and the 7x-to-6x name map must both exist before
     * buildAssetInfo reads them.
     */
    AssetInfoFromDatabaseProvider(Set<Asset> assets, IDataController dctx, LocalDate date) {
        this.dctx_ = dctx;
        this.date_ = date;
        addAssetMapNames();
        Set<Attribute<String>> attrsets = getAssetIdentifierInfo(date, assets);
        buildAssetInfo(assets, attrsets);
    }

    private void addAssetMapNames() {
        // prefix all the assetmap names with market
        allAssetMapNames.add("market.Ticker Map");
        allAssetMapNames.add("market.Cusip Map");
        allAssetMapNames.add("market.8 Digit Cusip Map");
        allAssetMapNames.add("market.SEDOL Map");
        allAssetMapNames.add("market.6 Digit SEDOL Map");
        allAssetMapNames.add("market.Isin Map");
        allAssetMapNames.add("market.SEDOL-CUSIP Map"); // this is specifically added to give us (SEDOL-CUSIP, AssetInfo) for usability.
        allAssetMapNames.add("market.All Map"); // this type is the combination of all the other maps
        // One empty reverse map is created per name. The LinkedHashSet keeps getAllAssetMapNames
        // in the order added above.
        for (String currentMapName : allAssetMapNames) {
            if (!allReverseHashMaps.containsKey(currentMapName)) {
                Map<String, AssetInfo> currentAssetMap = new HashMap<String, AssetInfo>();
                allReverseHashMaps.put(currentMapName, currentAssetMap);
            }
        }
    }

    /**
     * get the map attributes from the database and put into a Set<Attribute<String>>
     */
    private Set<Attribute<String>> getAssetIdentifierInfo(LocalDate date, Set<Asset> assets) {
        Set<Attribute<String>> attrsets = new HashSet<Attribute<String>>();

        // Attributes that do not exist on the date are skipped. Only names whose transformed map
        // ID equals one of the names in allAssetMapNames are later indexed in the reverse maps.
        final String[] requiredMapNames = { "Ticker", "SEDOL", "6 Digit SEDOL", "ISIN", "CUSIP", "8 Digit CUSIP" };
        assetMapNames7x_6x_Map_ = new HashMap<String, String>();
        for (int i = 0; i < requiredMapNames.length; i++) {
            String mapname = "market." + requiredMapNames[i];
            Attribute<String> assetmap = dctx_.getAttribute(mapname, date, assets);
            if (assetmap != null) {
                String cleanedmapid = assetmap.getName();
                assetMapNames7x_6x_Map_.put(assetmap.getName(), AssetMapHelper.TRANSFORM_MAP_NAMES.apply(cleanedmapid));
                attrsets.add(assetmap);
            }
        }
        return attrsets;
    }

    private void buildAssetInfo(Set<Asset> assets, Set<Attribute<String>> attrsets) {
        // the following two attributes required to be merged into asset map attribute values
        Attribute<?> description = dctx_.getAttribute("market.Description", date_, assets);
        Attribute<?> countryAttr = dctx_.getAttribute("market.Country", date_, assets);

        Map<String, AssetInfo> allInclReverseMap = allReverseHashMaps.get("market.All Map");
        Map<String, AssetInfo> sedolCusipInclReverseMap = allReverseHashMaps.get("market.SEDOL-CUSIP Map");
        for (Asset asset : assets) {
            // This per-asset map hides the field of the same name. The field holds the AssetInfo
            // per symbol.
            HashMap<String, String> assetInfoMap = new HashMap<String, String>();
            for (Attribute<String> attr : attrsets) {
                String mapid;
                String val = attr.get(asset);
                // An asset with no value for a map gets no entry for that map.
                if (val == null) {
                    continue;// don't display these types of maps for this asset
                } else {
                    mapid = assetMapNames7x_6x_Map_.get(attr.getName());
                }
                if (mapid.equals("market.Ticker Map")) {

                    // populate all country codes to the ticker map as well, if country is not US and not null
                    String countryInfo = countryAttr == null ? null : (String) countryAttr.get(asset);
                    // Non-US tickers get the country appended, e.g. "ABC" with "GB" gives
                    // "ABC-GB". This is the same format AssetMapsFromDatabaseProvider writes into
                    // the ticker map.
                    if (countryInfo != null && !countryInfo.equals("US")) {
                        val = val + "-" + countryInfo;
                    }
                }

                if (val != null)
                    assetInfoMap.put(mapid, val);
            }

            // add description / issuer
            assetInfoMap.put(DESC, description == null ? null : (String) description.get(asset));

            // add axioma id
            assetInfoMap.put(AXIOMA_ID, asset.getSymbol());

            // also add the asset info into all reverse hash maps
            boolean isComposite = asset instanceof CompositeAsset;
            boolean isFuture = asset instanceof FutureAsset;
            AssetInfo assetInfo = new AssetInfo(assetInfoMap, isComposite, isFuture, null);
            this.assetInfoMap.put(asset.getSymbol(), assetInfo);
            // The All Map is keyed by symbol as well as by every identifier value. When two assets
            // share a value, the later asset replaces the earlier one in every reverse map.
            allInclReverseMap.put(asset.getSymbol(), assetInfo);
            for (String key : assetInfoMap.keySet()) {
                // The ISSUER and Axioma ID entries are not map names, so they are never indexed
                // here. The symbol is only indexed through the All Map line above.
                if (allAssetMapNames.contains(key)) {
                    Map<String, AssetInfo> currentReverseMap = allReverseHashMaps.get(key);
                    String currentAssetId = assetInfoMap.get(key);
                    currentReverseMap.put(currentAssetId, assetInfo);
                    allInclReverseMap.put(currentAssetId, assetInfo);
                    // This case-insensitive match sends Cusip, 8 Digit Cusip, SEDOL and 6 Digit
                    // SEDOL values into the combined SEDOL-CUSIP map.
                    boolean sedolCusip = StringUtils.containsIgnoreCase(key, "cusip") || StringUtils.containsIgnoreCase(key, "sedol");
                    if (sedolCusip) {
                        sedolCusipInclReverseMap.put(currentAssetId, assetInfo);
                    }
                }
            }
        }
    }

    Map<String, AssetInfo> getAssetInfoMap() {
        // assetInfoMap is null only after unload. Callers then get a fresh empty map.
        if (assetInfoMap == null) {
            return new HashMap<String, AssetInfo>();
        }
        return assetInfoMap;
    }

    /**
     * Returns the live map, or null for a name not in allAssetMapNames. unload does not clear
     * these maps.
     */
    Map<String, AssetInfo> getMap(String assetMapName) {
        return allReverseHashMaps.get(assetMapName);
    }

    Set<String> getAllAssetMapNames() {
        return allAssetMapNames;
    }

    void unload() {
        dctx_ = null;
        assetInfoMap.clear();
        assetInfoMap = null;
        assetMapNames7x_6x_Map_.clear();
        assetMapNames7x_6x_Map_ = null;
        date_ = null;
    }
}
