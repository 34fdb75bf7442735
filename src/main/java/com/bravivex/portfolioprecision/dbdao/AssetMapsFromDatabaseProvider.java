package com.bravivex.portfolioprecision.dbdao;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.Tag;
import com.axioma.model.asset.Asset;
import com.axioma.model.asset.CashAsset;
import com.axioma.model.attribute.Attribute;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dbdao.helper.AssetMapHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

/**
 * Class provides Asset maps information from the database. 
 * this provider populates the asset maps from Portfolio 7x Database (New).
 * it will populate the axiomaIds if possible, Ticker, CUSIP, ISIN, SEDOL and SEDOL-CUSIP combination
 */
public class AssetMapsFromDatabaseProvider {

    /**
     * Creates workspace asset maps for the asset identifier attributes. It fills them per asset,
     * along with the combined All and SEDOL-CUSIP maps.
     */
    private IDataController dctx_;
    private Set<AssetMap> createdAssetMaps_;
    private LocalDate jdate_;
    private Workspace ws_;
    private AssetMap allMap_;
    private AssetMap sedolCusipMap;
    private Map<AssetMap, String> assetMapAttrDtoMap_;// map of <asset map, 7x name>
    private Date date_;
    List<String> warnings_ = new ArrayList<String>();
    List<String> userMaps = new ArrayList<String>();
    String countryAtt = "market.Country";

    AssetMapsFromDatabaseProvider(Workspace ws, IDataController dctx, LocalDate jdate) {
        this.ws_ = ws;
        dctx_ = dctx;
        this.jdate_ = jdate;
        date_ = jdate_.toDate();
        createdAssetMaps_ = new HashSet<AssetMap>();
    }

    /**
     * A null restriction set means every identifier map, plus All Map and SEDOL-CUSIP Map, is
     * built.
     */
    void createAssetIDMaps(Set<String> restrictedSetOfAssetMaps) {
        LocalDate startDate = jdate_;
        LocalDate endDate = new LocalDate(ws_.getDate());
        if (startDate.isAfter(endDate)) {
            endDate = startDate; // keeps the date range valid when the model date is after the workspace date
        }
        Set<String> attrs = dctx_.getActiveAttributeNamesForTag(Tag.ASSET_IDENTIFIER, startDate, endDate);
        assetMapAttrDtoMap_ = new HashMap<AssetMap, String>();
        for (String attrName : attrs) {
            String mapID = AssetMapHelper.TRANSFORM_MAP_NAMES.apply(attrName);
            if (restrictedSetOfAssetMaps == null || AssetMapHelper.matchesStringInSet(restrictedSetOfAssetMaps, mapID)) {
                // builds assetmap and adds to assetMapAttrDtoMap_, based on restriction in config
                buildAssetMap(attrName);
            }
        }
        if (restrictedSetOfAssetMaps == null || AssetMapHelper.matchesStringInSet(restrictedSetOfAssetMaps, "All Map")) {
            buildAllMap();

        }
        if (restrictedSetOfAssetMaps == null || AssetMapHelper.matchesStringInSet(restrictedSetOfAssetMaps, "SEDOL-CUSIP Map")) {
            buildSedolCusipMap();
        }
    }

    /**
     * A map that already exists in the workspace is not recorded in assetMapAttrDtoMap_, so
     * loadAssetMaps never fills it. Attributes without the market prefix become user maps, which
     * are kept out of the All and SEDOL-CUSIP maps.
     */
    private void buildAssetMap(String attrName) {
        String mapID = AssetMapHelper.TRANSFORM_MAP_NAMES.apply(attrName);
        if (ws_.getAssetMap(mapID) == null) {
            if (!attrName.startsWith("market.") && !userMaps.contains(mapID)) {
                userMaps.add(mapID);
            }
            AssetMap assetmap = createAssetMap(mapID);
            assetMapAttrDtoMap_.put(assetmap, attrName);
            createdAssetMaps_.add(assetmap);
        }
    }

    private AssetMap createAssetMap(String attrid) {
        AssetMap assetmap = null;
        if (ws_.getAssetMap(attrid) != null) {
            this.warnings_.add("The assetmap '" + attrid + "' exists already");
            // if exists already, dont bother changing anything
            assetmap = ws_.getAssetMap(attrid);
        } else {
            assetmap = new AssetMap(ws_, attrid, null, null, true, date_);
        }
        return assetmap;
    }

    /*
     * Should add this map if user didnt pass parameters to restrict maps basically if the user didnt say add just this map/
     * or if "All Map" is part of one of the restrictions
     */
    private void buildAllMap() {
        // An existing All Map is reused and filled. Only a newly made one goes into
        // createdAssetMaps_, which unloadProvider destroys.
        allMap_ = this.ws_.getAssetMap("market.All Map");
        if (allMap_ == null) {
            allMap_ = new AssetMap(ws_, "market.All Map", null, null, false, date_);
            this.createdAssetMaps_.add(allMap_);
        }
    }

    private void buildSedolCusipMap() {
        this.sedolCusipMap = this.ws_.getAssetMap("market.SEDOL-CUSIP Map");
        if (sedolCusipMap == null) {
            sedolCusipMap = new AssetMap(ws_, "market.SEDOL-CUSIP Map", null, null, false, date_);
            this.createdAssetMaps_.add(sedolCusipMap);
        }
    }

    /**
     * loads assetmaps in the portfolio precision worksapce based on the 7x database input
     * 
     * @param assetdsdtoToBeUpdated
     */
    Collection<com.bravivex.portfolioprecision.Asset> loadAssetMaps(Set<Asset> assetdsdtoToBeUpdated) {
        // Assets whose only mappings come from user maps are not counted here. They are reported
        // as unloaded.
        Collection<Asset> assetWithAtLeastOneMap = new HashSet<Asset>(); // assets that received at least one mapping
        Collection<Asset> allAssetsToBeUpdatedWithMapInfo = new HashSet<Asset>(assetdsdtoToBeUpdated);// remove all the assets from assetdsdtoToBeUpdated which were not loaded

        Attribute countryAttr = dctx_.getAttribute(this.countryAtt, this.jdate_, assetdsdtoToBeUpdated);


        // HashMap key order decides which map is first. Only assets present in that map get their
        // own identity added to the All Map, and only if it is not a user map.
        boolean doneProcessingFirstMap = false;
        for (AssetMap assetmap : assetMapAttrDtoMap_.keySet()) {
            boolean addCountryInfoToMap = false;
            String attrdtoname = assetMapAttrDtoMap_.get(assetmap);
            LocalDate assetMapDate = jdate_;

            Set<String> axiomaMapNames = AssetMapHelper.get7xAxiomaAssetpMapIdWithMarketPrefix();
            if (!axiomaMapNames.contains(attrdtoname)) { // not needed for the axioma id maps
                // Non-Axioma-ID maps are read at the latest date that has data between the model
                // date and the workspace date.
                assetMapDate = findLatestAvaliableAssetMapDateInDatabase(attrdtoname, jdate_, new LocalDate(ws_.getDate()));
                if (assetMapDate == null) {
                    assetMapDate = jdate_; // no dates in the range, read at the model date
                }
            }

            Attribute<?> attrdto = dctx_.getAttribute(attrdtoname, assetMapDate, assetdsdtoToBeUpdated);
            SortedSet<Asset> assetsdto = attrdto.getAssets();

            // Cusip, Ticker and Isin maps get the country suffix. SEDOL maps never do.
            if (assetmap.getIdentity().contains("Ticker Map") || assetmap.getIdentity().contains("Cusip Map") || assetmap.getIdentity().contains("8 Digit Cusip Map")
                    || assetmap.getIdentity().contains("Isin Map")) {
                addCountryInfoToMap = true;
            }
            for (Asset asset7x : assetsdto) {
                String mapid = (String) attrdto.get(asset7x);
                com.bravivex.portfolioprecision.Asset asset6x = this.ws_.getAsset(asset7x.getSymbol());
                // Symbols missing from the workspace are skipped and not counted as loaded.
                if (asset6x == null) {
                    continue;
                }
                // get country attribute value and append to the map id.
                if (!(asset7x instanceof CashAsset) && addCountryInfoToMap) {
                    String country = (String) countryAttr.get(asset7x);
                    if (StringUtils.isNotBlank(country) && !StringUtils.equals(country, "US"))
                        mapid = mapid + "-" + country; // mapid = ticker-country
                }

                // if the map contains Map Value means that this map has already been dealt with for this asset in a previous map
                // also if the map is not a common map
                if (assetmap.containsMapValue(mapid)) {
                    continue;
                }
                addToMap(assetmap, asset6x, mapid);

                if (!userMaps.contains(assetmap.getIdentity())) { // dont include optional assetmap's in all and sedol maps
                    // add to all map
                    if (allMap_ != null) {
                        // adding asset mapping for all the map types, even for axiomaIDs
                        addToMap(allMap_, asset6x, mapid);

                        if (!doneProcessingFirstMap) {
                            // while processing the first map, also map each asset's own identity in the all map
                            addToMap(allMap_, asset6x, asset6x.getIdentity());
                        }
                    }

                    // add sedol cusip combination to sedol cusip map
                    boolean sedolCusip = StringUtils.containsIgnoreCase(assetmap.getIdentity(), "cusip") || StringUtils.containsIgnoreCase(assetmap.getIdentity(), "sedol");
                    if (sedolCusipMap != null && sedolCusip) {
                        addToMap(sedolCusipMap, asset6x, mapid);
                    }

                    assetWithAtLeastOneMap.add(asset7x); // mark the asset as loaded to find the unloaded asset
                }
            }
            doneProcessingFirstMap = true;
        }
        // now find the assets w/ no assetmaps
        return findUnloadedAssets(allAssetsToBeUpdatedWithMapInfo, assetWithAtLeastOneMap);
    }

    /**
     * the unloaded assets maps were not loaded for the 6x asset. Can be found using the difference of the two sets.
     * 
     * @param allAssetsToBeUpdatedWithMapInfo
     * @param assetWithAtLeastOneMap
     * @return
     */
    private Collection<com.bravivex.portfolioprecision.Asset> findUnloadedAssets(Collection<Asset> allAssetsToBeUpdatedWithMapInfo, Collection<Asset> assetWithAtLeastOneMap) {
        // This mutates the copy made in loadAssetMaps, not the caller's set.
        allAssetsToBeUpdatedWithMapInfo.removeAll(assetWithAtLeastOneMap);
        Collection<com.bravivex.portfolioprecision.Asset> unloadedAssets = new HashSet<com.bravivex.portfolioprecision.Asset>();
        for (Asset assetdto : allAssetsToBeUpdatedWithMapInfo) {
            com.bravivex.portfolioprecision.Asset asset6x = this.ws_.getAsset(assetdto.getSymbol());
            if (asset6x != null) {
                unloadedAssets.add(asset6x);
            }
        }
        return unloadedAssets;
    }

    /**
     * A rejected mapping is only tolerated when the map already holds that value, and the message
     * is kept as a warning. Any other IllegalArgumentException propagates.
     */
    private void addToMap(AssetMap map, com.bravivex.portfolioprecision.Asset a, String mapid) {
        try {
            map.addAssetMapping(a, mapid);
        } catch (IllegalArgumentException e) {
            // the mapping value may already exist; only then is the failure reported as a warning
            if (!map.containsMapValue(mapid)) {
                throw e;
            }
            this.warnings_.add(e.getMessage());
        }
    }

    protected LocalDate findLatestAvaliableAssetMapDateInDatabase(String attr, LocalDate rmDate, LocalDate wsDate) {
        // Equal dates are returned without a database lookup. Otherwise the latest attribute date
        // in the range is returned, or null when there is none.
        if (rmDate.equals(wsDate)) {
            return rmDate;
        }
        SortedSet<LocalDate> attrDates = this.dctx_.getAttributeDates(attr, rmDate, wsDate);
        return (attrDates == null || attrDates.size() <= 0) ? null : attrDates.last();
    }

    Set<AssetMap> getCreatedAssetMaps() {
        return createdAssetMaps_;
    }

    List<String> getWarnings() {
        return this.warnings_;
    }

    /**
     * Destroys every map this provider created, including All and SEDOL-CUSIP. A second call
     * throws NullPointerException.
     */
    void unloadProvider() {
        assetMapAttrDtoMap_.clear();
        assetMapAttrDtoMap_ = null;
        dctx_ = null;
        for (AssetMap a : createdAssetMaps_) {
            a.destroy();
        }
        createdAssetMaps_.clear();
        createdAssetMaps_ = null;
        jdate_ = null;
        ws_ = null;
        date_ = null;
        this.warnings_.clear();
        this.warnings_ = null;
        this.userMaps.clear();
        this.userMaps = null;
    }
}
