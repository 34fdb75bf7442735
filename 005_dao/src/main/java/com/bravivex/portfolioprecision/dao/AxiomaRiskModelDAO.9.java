package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.TextGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.bravivex.utilities.collections.CustomTable;
import com.bravivex.utilities.idm.Column;
import com.bravivex.utilities.idm.DefaultIdmHandler;
import com.bravivex.utilities.ids.IdValidatorFactory;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.TextNumberFormat;
import com.google.common.collect.Maps;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;

/**
 * Risk model data provider. Per-asset content is parsed on demand from cached lines keyed by asset
 * id, as assets are added to the workspace.
 */
public class AxiomaRiskModelDAO extends AxiomaBaseDAO implements DataProvider {
    private List<ReferencedElement> createdObjects_ = null;

    private Properties props_;

    private boolean editable_ = true;

    private boolean lookupMissingAssets_ = false;

    private DAOReference daoRef_;

    // currency objects keyed by currency
    private Map<String, AxiomaCurrencyObjects> currencyMap = null;

    private Map<String, AxiomaCurrencyObjects> nextCurrencyMap = null;

    private boolean currencyMapWasInitilized = false;

    private boolean nextCurrencyMapWasInitilized = false;

    private boolean betaFileExists_ = false;

    private boolean isPreProcess_;

    private CalculateCumulativeReturns calCumRtn;

    private Map<String, String> expData = new HashMap<String, String>();

    private Map<String, DelimitedLine> rskData = new HashMap<String, DelimitedLine>();

    private Map<String, DelimitedLine> attData = new HashMap<String, DelimitedLine>();

    private Map<String, DelimitedLine> betData = new HashMap<String, DelimitedLine>();

    private Map<String, DelimitedLine> nxtAttData = new HashMap<String, DelimitedLine>();

    private CustomTable<String, String, String> specificCovriance = new CustomTable<String, String, String>();

    // Additional created elements
    protected List<WorkspaceElement> additionalCreatedElements = new ArrayList<WorkspaceElement>();

    private boolean isDataProviderAdded = false;

    /**
     * Holder for one risk column's metadata. createGroup reads its name and unit.
     */
    private class RskColumnInfo {
        public String name;

        public String desc;

        public String type;

        public String unit;

        public Group group;

        public AssetSet set;
    }

    /*
     * Creates the group for the given risk column if it is not yet present in the workspace and adds it to the
     * createdObjects collection. Throws if a group with the same identifier already exists.
     *
     * isPreProcess_ : when pre-process is running, only checks whether the groupId exists in the workspace
     */
    private Group createGroup(String rmPrefix, Date covarianceDate, RskColumnInfo rskColInfo) {
        String gpId = rmPrefix + rskColInfo.name;
        String colname = rskColInfo.name;
        String coldesc = rskColInfo.name;
        String colunit = rskColInfo.unit;
        Group gp = null;
        // Some columns get a fixed identifier or description. "Industry Source" is the only one
        // whose identifier drops the blank space.
        if (colname.equals("Industry Source")) {
            // identifier uses "IndustrySource" without a blank space
            gpId = rmPrefix + "IndustrySource";
            coldesc = "Industry Source for Each Asset";
        } else if (colname.equals("Total Risk")) {
            gpId = rmPrefix + "Total Risk";
            // Total and specific risk are always created with the Number unit, whatever unit the
            // column declares.
            colunit = "Number";
        } else if (colname.equals("Specific Risk")) {
            gpId = rmPrefix + "Specific Risk";
            colunit = "Number";
        } else if (colname.equals("Estimation Universe Weight")) {
            gpId = rmPrefix + "Estimation Universe Weight";
        } else if (colname.equals("Predicted Beta")) {
            gpId = rmPrefix + "Predicted Beta";
        }
        // An existing group with this identifier is an error in both modes. It also marks
        // preprocess as failed before throwing.
        if (workspace_.getGroup(gpId) == null) {
            if (!isPreProcess_) {
                if (isDebugEnabled()) {
                    debug("adding " + gpId + " group \"" + gpId + "\" to workspace");
                }
                // The Text check reads the column's declared unit, not colunit.
                if (rskColInfo.unit.equals("Text")) {
                    gp = new TextGroup(workspace_, gpId, coldesc, covarianceDate, Unit.TEXT);
                } else {
                    gp = new SimpleGroup(workspace_, gpId, coldesc, covarianceDate, getUnitType(colunit));
                }
                createdObjects_.add(gp);
            } else if (isPreProcess_) {
                preProceesGroupCheck(gpId);
            }
        } else {
            String message = "Non-unique identifier \"" + gpId + "\"";
            preProcessSuccess_ = false;
            throw new IllegalArgumentException(message);
        }
        // Null during preprocess, because no group is built or recorded then.
        return gp;
    }

    /**
     * Do nothing, since all content is loaded on demand as assets are loaded
     */
    public void loadProvider(Workspace ws) {
        // do nothing here, since all content is loaded on demand as assets are loaded
    }

    /**
     * After this call the cached line maps are null, so loadAsset must not run again;
     * expData.containsKey would throw NullPointerException.
     */
    public void unloadProvider() {
        expData = null;
        specificCovriance = null;
        rskData = null;
        attData = null;
        betData = null;
        nxtAttData = null;
    }

    /**
     * Gets the external reference that created this data provider
     */
    @Override
    public ExternalReference getExternalReference() {
        return daoRef_;
    }

    public DataProvider getDataProvider() {
        return this;
    }

    public boolean isRefreshSupported() {
        return false;
    }

    public void setProperties(Properties props) {
        // The caller's properties become defaults of a new, empty table: getProperty falls back to
        // them, but setProperty on props_ never changes the caller's object.
        props_ = new Properties(props);
        if (daoRef_ != null) {
            daoRef_.setReferenceProperties(props_);
        }
    }

    /**
     * Create currency asset map from the URL
     */
    protected Map<String, AxiomaCurrencyObjects> getCurrencyMap() throws IOException, DAOProcessingException {
        return getCurrencyMap("url-att");
    }

    protected Map<String, AxiomaCurrencyObjects> getCurrencyMap(String alternatePropKey) throws IOException, DAOProcessingException {
        // The flag is set before the map is built, so the build runs at most once. If
        // createCurrencyMap throws, later calls return the current currencyMap value (null unless
        // a build has finished) without retrying.
        if (!currencyMapWasInitilized) {
            currencyMapWasInitilized = true;
            // if "url-currency" exists then use it, else derive the currency url from the alternate key
            String propKey = "url-currency";
            String currencyUrl = props_.getProperty(propKey);
            Properties props = AxiomaBaseDAO.getClonedProperties(props_);
            boolean showURlError = true;
            // The derived URL is written only into the clone, so props_ keeps its original value
            // under the alternate key.
            if (currencyUrl == null) {
                showURlError = false;
                propKey = alternatePropKey;
                currencyUrl = AxiomaBaseDAO.createCurrencyURL(props_.getProperty(propKey));
                props.setProperty(propKey, currencyUrl);
            }
            currencyMap = super.createCurrencyMap(props, propKey, isRunningPreProcess(), isDebugEnabled(), showURlError);
        }

        return currencyMap;
    }

    /**
     * method to initialize the next period currency map
     */
    protected void getNextPeriodCurrencyMap() throws IOException, DAOProcessingException {
        // Same one-time rule as getCurrencyMap, but the result is only stored in nextCurrencyMap.
        if (!nextCurrencyMapWasInitilized) {
            nextCurrencyMapWasInitilized = true;
            // if "url-next-currency" exists then use it, else derive the currency url from "url-next-att"
            String propKey = "url-next-currency";
            String currencyNextUrl = props_.getProperty(propKey);
            Properties props = AxiomaBaseDAO.getClonedProperties(props_);
            boolean showURLError = true;
            if (currencyNextUrl == null) {
                showURLError = false;
                propKey = "url-next-att";
                currencyNextUrl = AxiomaBaseDAO.createCurrencyURL(props_.getProperty(propKey));
                props.setProperty(propKey, currencyNextUrl);
            }
            nextCurrencyMap = super.createCurrencyMap(props, propKey, isRunningPreProcess(), isDebugEnabled(), showURLError);
        }
    }

    public String getAvailableAssetId(final Workspace ws, final AssetMap map, final String delimiter, final String assetName,
            final int lineNum, final String fileURL, final boolean lookupMissingAssets, boolean missingAssetWarn, final String identifierMap,
            DefaultIdmHandler idmHandler, final boolean isPreprocess) {
        // Identifier exists in map, no need to check for existence on the master
        if (idmMap_.keySet().contains(assetName)) {
            return idmMap_.get(assetName);
        }
        // Check the master for the incoming asset id
        boolean assetAvailable = super.assetAvailable(ws, map, delimiter, assetName, lineNum, fileURL, lookupMissingAssets, false, identifierMap);
        if (assetAvailable) {
            // Asset found, place in IDM map for faster lookup next time
            idmMap_.put(assetName, assetName);
            return assetName;
        }
        // Asset not found, try the other identifiers of the asset's IDM row
        int idmRow = idmHandler.getRowNumberByAxiomaId(assetName);
        List<Column> columns = new ArrayList<Column>(idmHandler.getColumns());
        // Column order decides priority: the first id found in the master is cached and returned,
        // so SEDOL is tried before CUSIP, ISIN, ticker and Axioma Id.
        sortIdmColumns(columns);
        List<String> assetIds = new ArrayList<String>();
        String ticker = null;
        String country = null;
        if (idmRow != -1) {
            for (Column col : columns) {
                String val = (String) col.getValues().get(idmRow);
                if ((col.getType().equals(Column.Type.AXIOMA_ID) || col.getType().equals(Column.Type.MAP))) {
                    // tickers are added below, combined with the country
                    if (!StringUtils.containsIgnoreCase(col.getColumnName(), "Ticker")) {
                        assetIds.add(val);
                    }
                }
                if (StringUtils.containsIgnoreCase(col.getColumnName(), "Ticker")) {
                    ticker = val;
                } else if (StringUtils.containsIgnoreCase(col.getColumnName(), "Country")) {
                    country = val;
                }
            }
        }
        if (StringUtils.isNotBlank(ticker) && StringUtils.isNotBlank(country)) {
            // US tickers are used as they are; other tickers take a country suffix. For example,
            // ticker "ABC" with country "GB" gives "ABC-GB", and with "US" gives "ABC".
            assetIds.add(country.equalsIgnoreCase("US") ? ticker : ticker + "-" + country);
        }
        List<String> cusipAndSedolList = new ArrayList<String>();
        for (String id : assetIds) {
            if (id.trim().length() == 0)
                continue;
            assetAvailable = super.assetAvailable(ws, map, delimiter, id, lineNum, fileURL, lookupMissingAssets, false, identifierMap);
            if (assetAvailable && StringUtils.isNotBlank(id)) {
                idmMap_.put(assetName, id);//cache the found id for the assetName
                return id;
            } else if (IdValidatorFactory.SEDOL_VALIDATOR.isValid(id) || IdValidatorFactory.CUSIP_VALIDATOR.isValid(id)) {
                // Sedols and Cusips that have check digits might fail to find a match without this
                // Create a Cusip or Sedol without checkdigit
                String noCheckdigit = id.substring(0, id.length() - 1);
                cusipAndSedolList.add(noCheckdigit);
            }
        }
        //Try again to see if Cusip and Sedol is available in master
        for (String id : cusipAndSedolList) {
            assetAvailable = super.assetAvailable(ws, map, delimiter, id, lineNum, fileURL, lookupMissingAssets, false, identifierMap);
            if (assetAvailable && StringUtils.isNotBlank(id)) {
                idmMap_.put(assetName, id);//cache the found id for the assetName
                return id;
            }
        }

        AssetProvider assetProvider = workspace_.getAssetProvider();
        boolean isFilterFileUsedInMaster = false;
        if (assetProvider instanceof AxiomaMasterDAO)
            isFilterFileUsedInMaster = ((AxiomaMasterDAO) assetProvider).filterFile != null;
        // The filter-file case is governed by the lookupMissingAssets_ field, not the
        // lookupMissingAssets argument. The warning is raised only during preprocess.
        if (missingAssetWarn && isPreprocess && (!isFilterFileUsedInMaster || isFilterFileUsedInMaster && lookupMissingAssets_)) {
            handleWarning(DAOMessages.getMessage(1000, assetName, lineNum, fileURL));
        }
        // Null means no identifier of this asset could be found in the master.
        return null;
    }

    /***
     * This method computes the IDM map entry for an asset of the next period file.
     * @param nextIdmHandler -> idm handler object for next period
     *
     * Takes an existing entry of the IDM map that is also present in the next period IDM, finds which id column
     * that entry was mapped by, and maps the given asset by the same column.
     * @param assetName -> asset Name
     */
    private void addNextPeriodMissingAssetsToIdmMap(String assetName, DefaultIdmHandler nextIdmHandler) {
        if (idmMap_.containsKey(assetName)) {
            return;
        }

        String axiomaId = null;
        String assetId = null;
        // Picks the first cached entry that is not a "CSH_" cash asset and has a row in the next
        // period IDM. If no entry qualifies, the loop ends holding the last key it saw. If idmMap_
        // is empty, both stay null, they compare equal below, and the asset maps to itself.
        for (String key : idmMap_.keySet()) {
            axiomaId = key;
            assetId = idmMap_.get(key);
            int idmRow = nextIdmHandler.getRowNumberByAxiomaId(axiomaId);
            if (StringUtils.startsWith(axiomaId, "CSH_") || idmRow == -1) {
                // skip cash assets and assets missing from the next period IDM
                continue;
            }
            break;
        }
        // An entry cached under its own id means assets resolve by Axioma id directly, so the next
        // period asset is also mapped to itself in the else branch.
        if (!StringUtils.equals(axiomaId, assetId)) {
            //searching the currentAssetID from the nextIdmHandler
            int idmRow = nextIdmHandler.getRowNumberByAxiomaId(axiomaId);
            List<Column> columns = new ArrayList<Column>(nextIdmHandler.getColumns());
            sortIdmColumns(columns);
            Map<String, String> assetIds = Maps.newLinkedHashMap();

            String ticker = null;
            String country = null;
            String tickerColName = null;
            if (idmRow != -1) {
                for (Column col : columns) {
                    String val = (String) col.getValues().get(idmRow);
                    if ((col.getType().equals(Column.Type.AXIOMA_ID) || col.getType().equals(Column.Type.MAP))) {
                        // tickers are added below, combined with the country
                        if (!StringUtils.containsIgnoreCase(col.getColumnName(), "Ticker")) {
                            assetIds.put(col.getColumnName(), val);
                        }
                    }
                    if (StringUtils.containsIgnoreCase(col.getColumnName(), "Ticker")) {
                        tickerColName = col.getColumnName();
                        ticker = val;
                    } else if (StringUtils.containsIgnoreCase(col.getColumnName(), "Country")) {
                        country = val;
                    }
                }
            }
            if (StringUtils.isNotBlank(ticker) && StringUtils.isNotBlank(country)) {
                // This key is a made-up column name, not a real IDM column. It is matched again
                // after the column loop, because the column loop can never break on it.
                assetIds.put(tickerColName + "-Country", country.equalsIgnoreCase("US") ? ticker : ticker + "-" + country);
            }
            Map<String, String> cusipAndSedolMap = Maps.newLinkedHashMap();
            String mapType = null;
            for (String id : assetIds.keySet()) {
                String value = assetIds.get(id);
                if (value.trim().length() == 0)
                    continue;
                //Checking whether if it's present in the current map
                if (value.equals(assetId)) {
                    mapType = id;
                    break;
                } else if (IdValidatorFactory.SEDOL_VALIDATOR.isValid(value) || IdValidatorFactory.CUSIP_VALIDATOR.isValid(value)) {
                    // Sedols and Cusips that have check digits might fail to find a match without this
                    // Create a Cusip or Sedol without checkdigit
                    String noCheckdigit = value.substring(0, value.length() - 1);
                    cusipAndSedolMap.put(id, noCheckdigit);
                }
            }
            //Try again with the Cusip and Sedol values without check digit
            boolean removeLastChar = false;
            // Second pass: the cached id may have been matched without its check digit.
            // removeLastChar makes sure the new asset's value is cut the same way.
            if (mapType == null) {
                for (String type : cusipAndSedolMap.keySet()) {
                    String id = cusipAndSedolMap.get(type);
                    //Checking whether if it's present in the current map
                    if (id.equals(assetId)) {
                        mapType = type;
                        removeLastChar = true;
                        break;
                    }
                }
            }
            //searching in the next_period file with the found column.
            idmRow = nextIdmHandler.getRowNumberByAxiomaId(assetName);
            if (idmRow != -1 && mapType != null) {
                for (Column col : columns) {
                    String val = (String) col.getValues().get(idmRow);
                    if (col.getColumnName().equals(mapType)) {
                        // Example: if the cached id was the 8-character form of a 9-character
                        // CUSIP, the new asset's CUSIP loses its last character too.
                        val = removeLastChar ? val.substring(0, val.length() - 1) : val;
                        if (StringUtils.isNotBlank(val)) {
                            idmMap_.put(assetName, val);
                        }
                        break;
                    } else if (StringUtils.containsIgnoreCase(col.getColumnName(), "Ticker")) {
                        tickerColName = col.getColumnName();
                        ticker = val;
                    } else if (StringUtils.containsIgnoreCase(col.getColumnName(), "Country")) {
                        country = val;
                    }
                }
                // Reached only when mapType is non-null. Ticker and country here come from the new
                // asset's row, which the column loop read while it was looking for mapType.
                if (mapType.equals(tickerColName + "-Country") && StringUtils.isNotBlank(ticker)) {
                    idmMap_.put(assetName, country.equals("US") ? ticker : ticker + "-" + country);
                }
            }
        } else {
            idmMap_.put(assetName, assetName);
        }
    }

    /**
     * Sorts the idm columns so that the SEDOL, CUSIP, ISIN, ticker and Axioma Id columns go first.
     * @param idmColumns -> list of idm columns needs to be sorted.
     */
    public void sortIdmColumns(List<Column> idmColumns) {
        Collections.sort(idmColumns, new ColumnCusipSedolGoFirstComparator());
    }

    /**
     * method to compute beta file url from the exposure file url.
     */
    private String getBetaFileUrl(String expPropKey) {
        String urlExp = props_.getProperty(expPropKey);
        // The exposure URL must contain a dot, because only the text after the last dot is
        // replaced; for example "/data/rm.exp" becomes "/data/rm.bet". With no dot, extensionIndex
        // is -1 and substring throws StringIndexOutOfBoundsException.
        int extensionIndex = urlExp.lastIndexOf(".");
        String fileName = urlExp.substring(0, extensionIndex);
        return fileName + "." + "bet";
    }

    /**
     * Checks if bet file exists or not using the props and urlkey of bet
     * @param urlBeta URL of the beta file to check
     * @param isPreProcess flag to check if called from within preprocess or main flow
     * @return true if the file exists, false otherwise
     */
    private boolean doesBetaFileExist(String urlBeta, boolean isPreProcess) {
        // Works on a clone so that the derived "url-bet" key is never added to props_.
        Properties props = AxiomaBaseDAO.getClonedProperties(props_);
        props.setProperty("url-bet", urlBeta);
        boolean betExists = InputStreamFactory.fileExistsAtUrl(props, "url-bet");
        if (!betExists && isPreProcess) {
            handleInfo("BET file does not exist. Will attempt to use betas from ATT and RSK file, if present.");
        }
        return betExists;
    }

    // Comparator class for sorting idm columns such that cusip and sedol comes first.
    class ColumnCusipSedolGoFirstComparator implements Comparator<Column> {
        List<Pattern> assetMapPatternList = new ArrayList<Pattern>();

        public ColumnCusipSedolGoFirstComparator() {
            assetMapPatternList.add(Pattern.compile("SEDOL.*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            assetMapPatternList.add(Pattern.compile("CUSIP.*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            assetMapPatternList.add(Pattern.compile("ISIN.*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            assetMapPatternList.add(Pattern.compile("TICKER.*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            assetMapPatternList.add(Pattern.compile("Axioma Id", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
        }

        @Override
        public int compare(Column o1, Column o2) {
            for (Pattern assetMapPattern : assetMapPatternList) {
                if (matches(assetMapPattern, o1.getColumnName())) {
                    return -1;
                } else if (matches(assetMapPattern, o2.getColumnName())) {
                    return 1;
                }
            }
            return -1;
        }

        public boolean matches(Pattern pattern, String columnName) {
            return pattern.matcher(columnName).find();
        }
    }

    public Map<String, AssetInfo> getAssetInfoMap() {
        return null;
    }

    public boolean assetAdded(Asset asset) {
        Set<Asset> assets = new HashSet<Asset>();
        assets.add(asset);
        Collection<Asset> loadedAssets = assetsAdded(assets);
        return loadedAssets.isEmpty();
    }

    private boolean loadAsset(Asset asset) {
        String assetId = asset.getIdentity();
        // if this asset is not in expData (axioma ids) the asset master
        // might have files with different asset ids then the risk model
        // look up the asset's Axioma id and use this to find the asset's info in the exposure file
        Set<Asset> set = new HashSet<Asset>();
        // The asset's identity may not be the id the exposure data is keyed by. The master's
        // AxiomaID for the asset is used as a fallback key.
        if (!expData.containsKey(assetId)) {
            // look up the Axioma id in the asset master's asset info
            AssetProvider assetProvider = workspace_.getAssetProvider();
            if (assetProvider != null && assetProvider instanceof AxiomaMasterDAO) {
                Map<String, AssetInfo> assetInfoMap = ((AxiomaMasterDAO) assetProvider).getAssetInfoMap();
                if (assetInfoMap.containsKey(assetId)) {
                    String axiomaId = assetInfoMap.get(assetId).getID("AxiomaID");
                    if (axiomaId != null) {
                        assetId = axiomaId;
                    }
                }
            }
        }
        if (expData.containsKey(assetId)) {
            try {
                if (expData.get(assetId) != null) {
                    String line = expData.get(assetId);
                    final DelimitedLine delimitedLine = new DelimitedLine(line, "|", "\"", true, null, TextNumberFormat.US.getDecimalSeparator(), false);
                    parseExposureV3Line(delimitedLine, false, -1, true, asset);
                }
                // Specific covariance is parsed for every asset found in expData, even when its
                // exposure line is null.
                parseSpecficCoviranceV3Line(null, false, -1, true, asset, assetId);
                if (rskData.get(assetId) != null) {
                    parseRiskAttributesV3Line(rskData.get(assetId), false, -1, true, asset);
                }
                // Beta lines are used only when the BET file was found. Its URL is derived from
                // "url-exp" again on every call.
                if (betaFileExists_ && betData.get(assetId) != null) {
                    parseAttributeV3Line(betData.get(assetId), false, -1, getBetaFileUrl("url-exp"), true, asset);
                }
                if (attData.get(assetId) != null) {
                    parseAttributeV3Line(attData.get(assetId), false, -1, props_.getProperty("url-att"), true, asset);
                }
                if (nxtAttData.get(assetId) != null) {
                    parseNextPeriodAttributeV3Line(nxtAttData.get(assetId), false, -1, props_.getProperty("url-next-att"), true, asset);
                }
                set.remove(asset);
            } catch (DAOProcessingException ex) {
                ex.printStackTrace();
                // Wrapped because assetsAdded declares no checked exception.
                throw new RuntimeException(ex);
            }
        }
        return set.isEmpty();
    }

    public Collection<Asset> assetsAdded(Collection<Asset> assets) {
        // Until the provider has been added, nothing is loaded and an empty set is returned.
        if (isDataProviderAdded) {
            Set<Asset> allAssets = new HashSet<Asset>(assets);
            Set<Asset> loadedAssets = new HashSet<Asset>();
            for (Asset asset : allAssets) {
                loadAsset(asset);
                loadedAssets.add(asset);
            }
            // Total risk is computed only after every asset in the batch has been loaded.
            computeTotalRiskOfAssets();
            if (calCumRtn != null && calCumRtn.calc != null) {
                calCumRtn.findAssetCorporateActionReturns(calCumRtn.calc, allAssets);
            }
            allAssets.removeAll(loadedAssets);
            return assets;
        }
        return Collections.emptySet();
    }

    public Collection<WorkspaceElement> getAdditionalCreatedDataElements() {
        return additionalCreatedElements;
    }

    public void clearAdditionalCreatedDataElements() {
        additionalCreatedElements.clear();
    }

    public boolean isDataElementsEditable() {
        return editable_;
    }

    public boolean isDataElementValuesEditable() {
        return editable_;
    }

    public boolean isDiffEnabled() {
        return false;
    }

    public Map<String, Map<String, AssetInfo>> getAllReverseHashMaps() {
        return null;
    }

}
