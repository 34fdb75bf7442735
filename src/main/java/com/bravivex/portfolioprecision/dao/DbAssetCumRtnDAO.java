/*
 * Builds two workspace groups, a period return and an unadjusted next-period price, from
 * per-region asset databases dated at the next period date and from corporate-action files for
 * every day between the two dates. initialize reads and checks the properties. createDataElements
 * opens the base and next-period connections, registers the parsed corporate actions with the
 * workspace, creates the groups and loads next-period prices, converting them to base currency
 * when the master asset provider can supply currency data. assetsAdded then fills both groups for
 * each asset from the price maps and the currency returns. Calls must run in that order, because
 * assetsAdded reads price maps and flags that only the earlier steps fill.
 */
package com.bravivex.portfolioprecision.dao;

import com.axioma.flatfilereader.dbmeta.model.AxiomaDbMetaData;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.dao.corporateactions.AssetHolder;
import com.bravivex.portfolioprecision.dao.corporateactions.CorporateAction;
import com.bravivex.portfolioprecision.dao.corporateactions.CorporateActionParser;
import com.bravivex.portfolioprecision.io.dao.DAOParameters;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * DbProvider for computing Period Returns and Next Period Price.
 * This provider create two workspace elements:
 * 1. Period Return between @period-date and @next-period-date.
 * 2. Next Period Price - non-adjusted closing price on the next period
 * date.
 */
@NotThreadSafe
public class DbAssetCumRtnDAO extends DbAssetProviderDAO {
    /**
     * @param NEXT_PERIOD_DATE Next period date in string
     */
    public static final String NEXT_PERIOD_DATE = "next-period-date";
    /**
     * Format of next period date string.
     */
    public static final String NEXT_PERIOD_DATE_FORMAT = "next-period-date-format";
    /**
     * @param RETURNS_STRATEGY Value specifies how to calculate cumulative returns.
     */
    public static final String RETURNS_STRATEGY = "returns-strategy-id";
    /**
     * @param PRICE_GROUP DbProviderDAO parameter. Value is the name of the MetaData price element.
     * If the parameter is not specified, the default value 'Price' will be used.
     */
    public static final String PRICE_GROUP = "price-group";
    
    /**
     * Handed to the base constructor; gives the value type expected for each property key this
     * provider accepts, covering both the base-period keys and the next-period, strategy and
     * price-group keys.
     */
    private static final Map<String, DAOPropertyType> PROP_TYPES = new HashMap<String, DAOPropertyType>();
    static{
        PROP_TYPES.put("dbmeta", DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
        PROP_TYPES.put("dbasset", DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
        PROP_TYPES.put(NEXT_PERIOD_DATE, DAOPropertyType.DefaultTypes.DATE);
        PROP_TYPES.put(NEXT_PERIOD_DATE_FORMAT, DAOPropertyType.DefaultTypes.DATE_FORMAT);
        PROP_TYPES.put("dbcomposite", DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
        PROP_TYPES.put("period-date", DAOPropertyType.DefaultTypes.DATE);
        PROP_TYPES.put("selected-riskmodels", DAOPropertyType.DefaultTypes.ANY_STRING);
        PROP_TYPES.put(RETURNS_STRATEGY, DAOPropertyType.DefaultTypes.ANY_STRING);
        PROP_TYPES.put(PRICE_GROUP, DAOPropertyType.DefaultTypes.ANY_STRING);
    }

    /**
     * Required, result and optional property descriptions for the base class: dbasset is required,
     * dbcomposite is optional and the result map stays empty; LinkedHashMap keeps insertion order
     * for listing.
     */
    private static final Map<String, String> PROPS_REQ;
    private static final Map<String, String> PROPS_RES;
    private static final Map<String, String> PROPS_OPT;
    static {
        PROPS_RES = new LinkedHashMap<String, String>();
        PROPS_REQ = new LinkedHashMap<String, String>();
        PROPS_REQ.put("dbasset", "Asset info database");
        PROPS_OPT = new LinkedHashMap<String, String>();
        PROPS_OPT.put("dbcomposite", "Composite asset info database");
    }

    /**
     * Next period date as given, expected as eight characters in yyyyMMdd form; used in file names
     * and parsed by getNextPeriodDate.
     */
    private String nextPeriodDateStr_;
    private String nextPeriodDateFormat_;
    /**
     * Defaults to GROSS_RETURN and "Price" in initialize when the matching properties are absent.
     */
    private AssetReturnStrategy returnsStrategy;
    private String priceGroupId;
    
    // cum returns related
    private boolean nextPeriodCurrencyInfoExists_ ;
    /**
     * One connection string per entry of regionNames_, at the same index; null where the region
     * exists neither as a next-period region nor as a supported composite family.
     */
    private String[] dbAssetsNext_;
    /**
     * Ordered, duplicate-free corporate-action file paths for every day in the period, plus the
     * currency-conversion file.
     */
    private Set<String> CorpFilesConnsNext_;
    /**
     * Connections parallel to dbAssetsNext_; an entry stays null until
     * connectToNextPeriodAssetDatabases opens it.
     */
    private Connection[] dbAssetConnsNext_ = null;
    /**
     * Next-period prices converted to base currency, keyed by asset id; only filled when
     * next-period currency information exists.
     */
    private Map<String, Double> nextPeriodPrice_;
    /**
     * Local-currency prices read from each next-period ASSET table, keyed by asset id.
     */
    private Map<String, Double> nextPeriodLocalPrices = Maps.newHashMap();
    /**
     * Connection strings that were actually opened; loading and closing only touch indexes whose
     * string is in this list.
     */
    private List<String> subscribedRegionsNext_ = new ArrayList<String>();
    /**
     * Parsed corporate actions keyed by asset and date, merged across all files read.
     */
    private  Map<Pair<AssetHolder, LocalDate>, Set<CorporateAction>> corporateActionsMap = Maps.newHashMap();
    public static final String PERIOD_RETURN = "Period Return";
    /**
     * Corporate actions grouped by date in date order, then by asset; the whole map is handed to
     * the workspace.
     */
    private NavigableMap<LocalDate,Map<AssetHolder,ImmutableList<CorporateAction>>> actions = Maps.newTreeMap();
    /**
     * Next-period currency return per asset id, filled in assetsAdded and passed to the return
     * calculator.
     */
    private Map<String, Double> exchangeRateReturns = Maps.newHashMap();

    public DbAssetCumRtnDAO() {
        super(PROP_TYPES, PROPS_REQ, PROPS_RES, PROPS_OPT);
    }

    /**
     * Runs after the base class has loaded props_. A next period date that is missing or not eight
     * characters after trimming goes to handleInvalidPropertyValue, and its checked exception is
     * rethrown unchecked.
     */
    @Override
    protected final void initialize() {
        super.initialize();
        nextPeriodDateStr_ = props_.getProperty(NEXT_PERIOD_DATE);
        nextPeriodDateFormat_ = props_.getProperty(NEXT_PERIOD_DATE_FORMAT);
        String returnsStrategy = props_.getProperty(RETURNS_STRATEGY);
        this.returnsStrategy = returnsStrategy != null
                ? AssetReturnStrategy.getAssetReturnStrategy(returnsStrategy)
                : AssetReturnStrategy.GROSS_RETURN;
        priceGroupId = props_.getProperty(PRICE_GROUP);
        priceGroupId = priceGroupId != null ? priceGroupId : "Price";
        if (nextPeriodDateStr_ == null || nextPeriodDateStr_.trim().length() != 8) {
            try {
                handleInvalidPropertyValue(NEXT_PERIOD_DATE, nextPeriodDateStr_);
            } catch (DAOProcessingException ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }
    }
    
    @Override
    public final Collection<WorkspaceElement> createDataElements() {
    	// Marks the provider busy for the whole load; every exit path below clears the flag again.
    	inUse.compareAndSet(false, true);
        createdElements_ = new ArrayList<WorkspaceElement>();
        super.connectToDatabases();
        // With a custom date format, the parameters are updated and props_ is rebuilt from the
        // unsubstituted templates, so the later property reads see the substituted values.
        if (nextPeriodDateFormat_ != null) {
        	updateParamProperties(nextPeriodDateStr_, nextPeriodDateFormat_);
        	props_ = DAOParameters.getSubstitutedProperties(unsubstitutedprops_, params_);
        }
        connectToNextPeriodDatabases();
        // create the groups and load next period prices only if a next period database was connected
        if (subscribedRegionsNext_.size() > 0) {
            try {
                createWSElements();
                loadNextPeriodCumRtns();
            } catch (Exception ex) {
                // Undoes partial work before reporting; if handleFatalError throws, connections
                // are closed and the failure is rethrown unchecked, otherwise execution continues
                // to the normal cleanup below.
                rollBack();
                inUse.compareAndSet(true, false);
                try {
                    handleFatalError(ex.getMessage());
                } catch (DAOProcessingException ex1) {
                    closeDBConnections();
                    throw new RuntimeException(ex1.getMessage(), ex);
                }
            }
        }
        inUse.compareAndSet(true, false);
        closeDBConnections();
        return createdElements_;
    }

    /**
     * The group names must match the literals used by getGroup in assetsAdded, or the lookups
     * there fail.
     */
    private void createWSElements() {
        Group periodReturn = new SimpleGroup(ws_, PERIOD_RETURN, "Period return from "
                + dateStr_ + " to " + nextPeriodDateStr_, null, Unit.NUMBER);
        createdElements_.add(periodReturn);
        Group nextPeriodPrice = new SimpleGroup(ws_, "Next Period Price", "Unadjusted Closing Price for "
                + nextPeriodDateStr_, null, Unit.PRICE);
        createdElements_.add(nextPeriodPrice);
    }
    
    /**
     * The meta step must run first: it fills dbAssetsNext_ and CorpFilesConnsNext_, which the
     * asset step reads.
     */
    private void connectToNextPeriodDatabases() {
        try {
            connectToNextPeriodMetaDatabase();
            connectToNextPeriodAssetDatabases();
        } catch (Exception ex) {
            try {
                handleFatalError(ex.getMessage());
            } catch (DAOProcessingException ex1) {
                closeDBConnections();
                throw new RuntimeException(ex1.getMessage(), ex);
            }
        }
    }
    
    /**
     * The region list is built only while dbAssetsNext_ is null, so after the first call only
     * unloadProvider triggers a rebuild; the corporate-action file list is rebuilt on every call.
     */
    private synchronized void connectToNextPeriodMetaDatabase() throws IOException {
        if (dbAssetsNext_ == null) {
            List<String> allRegionNamesInNextPeriod = MetaHelper.getRegionNames(ws_, props_.getProperty(NEXT_PERIOD_DATE),
                    selectedRiskModels_, props_.getProperty("dbasset"));
            createNextPeriodDbAssetConnectionList(allRegionNamesInNextPeriod);
        }
        List<LocalDate> corpActionDates = getCorporateActionDateList(
                LocalDate.parse(dateStr_, DateTimeFormat.forPattern("yyyyMMdd")),
                LocalDate.parse(nextPeriodDateStr_, DateTimeFormat.forPattern("yyyyMMdd")));
        // this loop is to extract the root names of the corporate file
        // by removing the -AmericasAxioma... etc kind of stuff
        Set<String> fileNames = new HashSet<String>();
        // Reduces region names to corporate-file roots: names containing ETF are kept whole; other
        // names keep only the text up to and including the marker; names matching neither are
        // dropped. The set removes duplicate roots.
        for (String regionName : regionNames_) {
            if(regionName.contains("ETF")) {
                fileNames.add(regionName);
            } else if(regionName.contains("Axioma")) {
                fileNames.add(regionName.substring(0, regionName.indexOf("Axioma")) + "Axioma");
            }
        }
        // If the two dates are equal or the next date is earlier, the date list is empty and this
        // set stays empty, so the currency file is not added either.
        CorpFilesConnsNext_ = Sets.newLinkedHashSet();
        for (LocalDate date : corpActionDates) {
            String dateString = date.toString("yyyyMMdd");
            // Properties are substituted separately for each day, so the dbasset path carries that
            // day's date values.
            Properties corpparams = DAOParameters.appendDateParameters(date.toDate(), params_);
            Properties corpprops = DAOParameters.getSubstitutedProperties(unsubstitutedprops_, corpparams);
            for (String fileName : fileNames) {
                // Each path is the dbasset path with DbAsset replaced by CorpActions, followed by
                // "-root-yyyyMMdd.xml" for every root and day.
                CorpFilesConnsNext_.add(corpprops.getProperty("dbasset").replace("DbAsset", "CorpActions") + "-"
                        + fileName + "-" + dateString + ".xml");
            }
            // This path is the same for every day, so the set ends up holding it once.
            String currConvCorpActionsPath = System.getProperty("user.dir") + File.separator + "config"
                    + File.separator + "currencyConv" + File.separator + "CorpActions-CurrencyConvergence.aux";
            // add the currency conversion corporate actions file
            CorpFilesConnsNext_.add(currConvCorpActionsPath);
        }
    }
    
    /**
     * Composite families are looked up only when the dbcomposite property is set; otherwise
     * regions missing from the next period get a null entry and are skipped later.
     */
    private void createNextPeriodDbAssetConnectionList(List<String> allRegionNamesInNextPeriod) {
        boolean useComposites = props_.containsKey("dbcomposite");
        List<String> compFamilies = null;
        if (useComposites) {
            AxiomaDbMetaData metaData = DbMetaFileManager.getMetaData(ws_);
            compFamilies = MetaHelper.getSupportedCompositeFamilyNames(metaData, new HashSet<String>(allRegionNamesInNextPeriod));
        }
        dbAssetsNext_ = new String[regionNames_.length];
        dbAssetConnsNext_ = new Connection[regionNames_.length];
        boolean bDebug = isDebugEnabled();
        for (int i = 0; i < regionNames_.length; i++) {
            if (allRegionNamesInNextPeriod.contains(regionNames_[i])) {
                // Connection strings follow the pattern prefix-region-nextdate.jar, using the
                // dbasset prefix for regular regions and the dbcomposite prefix for composite
                // families.
                dbAssetsNext_[i] = getConnectionString(props_.getProperty("dbasset") +
                        "-" + regionNames_[i] + "-" + nextPeriodDateStr_ + ".jar", "DbAsset-" + regionNames_[i]);
            } else if (compFamilies != null && compFamilies.contains(regionNames_[i])) {
                dbAssetsNext_[i] = getConnectionString(props_.getProperty("dbcomposite") +
                        "-" + regionNames_[i] + "-" + nextPeriodDateStr_ + ".jar", "DbComposite-" + regionNames_[i]);
            } else {
                dbAssetsNext_[i] = null;
                if (bDebug) {
                    debug("Cannot compute Cumulative Returns because region \""
                            + regionNames_[i] + "\" does not exist as a region in the Next Period DbMeta derby database.");
                }
            }
            dbAssetConnsNext_[i] = null;
        }
    }
    
    /**
     * The start date is excluded and the end date included: a start of day d and an end of d+3
     * give d+1, d+2 and d+3; an end on or before the start gives an empty list.
     */
    private ImmutableList<LocalDate> getCorporateActionDateList(LocalDate startDate, LocalDate endDate) {
        ImmutableList.Builder<LocalDate> builder = ImmutableList.builder();
        for (LocalDate d = startDate.plusDays(1); !d.isAfter(endDate); d = d.plusDays(1)) {
            builder.add(d);
        }
        return builder.build();
    }
    
    /**
     * Opens each missing or invalid connection that has a connection string. An SQLException is
     * only logged when debugging, so that region is never added to subscribedRegionsNext_ and is
     * skipped by the loading and closing code.
     */
    private synchronized void connectToNextPeriodAssetDatabases() throws DAOProcessingException {
        for (int i = 0; i < dbAssetConnsNext_.length; i++) {
            try {
                if ((dbAssetConnsNext_[i] == null || !validConnection(dbAssetConnsNext_[i])) && dbAssetsNext_[i] != null) {
                    dbAssetConnsNext_[i] = getConnection(dbAssetsNext_[i]);
                    dbAssetConnsNext_[i].setReadOnly(true);
                    if (!subscribedRegionsNext_.contains(dbAssetsNext_[i])) {
                        subscribedRegionsNext_.add(dbAssetsNext_[i]);
                    }
                }
            } catch (SQLException ex) {
                if (isDebugEnabled()) {
                    debug("Problem connecting to " + dbAssetsNext_[i]);
                }
            }
        }
        updateConnectionManager();
        
        // Only region corporate-action files count here; the currency-conversion file is excluded,
        // because it can always be read from the classpath.
        boolean filesExist = false;
        corporateActionsMap = Maps.newHashMap();
        for (String filePath : CorpFilesConnsNext_) {
            File f = new File(filePath);
            if (!filePath.endsWith("CorpActions-CurrencyConvergence.aux")) {
                filesExist = filesExist || f.exists();
            }
            // Region files are read only when they exist on disk; the currency-conversion file is
            // read from disk if present, otherwise from the classpath, and is skipped if neither
            // source is found.
            if (f.exists() || !f.exists() && filePath.endsWith("CorpActions-CurrencyConvergence.aux")) {
                // Retrieve asset parameters from Corporate action file
                InputStream fis = null;
                try {
                    if (f.exists()) {
                        fis = new FileInputStream(f);
                    } else {
                        // fall back to the currency conversion file on the classpath
                        fis = getClass().getClassLoader().getResourceAsStream("CorpActions-CurrencyConvergence.aux");
                    }
                    if (fis != null) { 
                        // putAll lets a later file replace the actions of an earlier one for the
                        // same asset and date.
                        corporateActionsMap.putAll(CorporateActionParser.parseCorporateActions(fis));
                    }
                } catch (IOException ex) {
                    handleFatalError("Problem connecting to " + filePath);
                } catch (XMLStreamException ex) {
                    handleFatalError("Problem Reading " + filePath);
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException ex) {
                        if (isDebugEnabled()) {
                            debug("Problem connecting to " + filePath);
                        }
                    }
                }
            }
        }
        // The parsed actions are registered with the workspace before the missing-file check, so
        // the check below only decides whether loading goes on.
        saveCorporateActionsBulk(corporateActionsMap, true);
        // Throws only when the list holds more than one path and none of the region files exist;
        // with a single path no error is raised.
        if (CorpFilesConnsNext_.size() > 1 && !filesExist) {
            throw new DAOProcessingException("There are no Corporate Action Files for the date range "
                    + dateStr_ + " to " + nextPeriodDateStr_ + "\nPlease add the required files to the Axioma Data Directory.");
        }
    }
    
    /**
     * Walks the corporateActionsMap field and stores each entry through saveCorporateActions, then
     * gives the whole date-ordered map to the workspace.
     */
    private void saveCorporateActionsBulk(Map<Pair<AssetHolder, LocalDate>, Set<CorporateAction>> corporateActionsMap, boolean encrypted) {
        for (Map.Entry<Pair<AssetHolder, LocalDate>, Set<CorporateAction>> entry : this.corporateActionsMap.entrySet()) {
            saveCorporateActions(entry.getKey().getLeft(), entry.getKey().getRight(), entry.getValue(), encrypted);
        }
        ws_.setAllCorporateActions(actions);
    }
    
    /**
     * Add corporate actions to the collection
     *
     * @param asset the identifier of the asset that the actions were applied to
     * @param date the date on which the corporate actions were applied
     * @param corporateActions the actions
     */
    private void saveCorporateActions(AssetHolder asset, LocalDate date, Set<CorporateAction> corporateActions, boolean encrypted) {
        // Null arguments throw NullPointerException. The per-date map is created on first use; a
        // second call for the same asset and date replaces its list, not merges it.
        Preconditions.checkNotNull(asset);
        Preconditions.checkNotNull(date);
        Preconditions.checkNotNull(corporateActions);
        Map<AssetHolder, ImmutableList<CorporateAction>> assetActions = actions.get(date);
        if (assetActions == null) {
            assetActions = Maps.newHashMapWithExpectedSize(100);
            actions.put(date, assetActions);
        }
        assetActions.put(asset, ImmutableList.copyOf(corporateActions));
    }
    
    @Override
    protected final synchronized void closeDBConnections() {
        super.closeDBConnections();
        if (dbAssetConnsNext_ == null) {
            return;
        }
        for (int i = 0; i < dbAssetConnsNext_.length; i++) {
            if (subscribedRegionsNext_.contains(dbAssetsNext_[i])) {
                try {
                    // An error while returning a connection is reported only as a warning, so the
                    // database is still closed and the remaining regions are still processed.
                    returnConnection(dbAssetConnsNext_[i]);
                } catch (SQLException ex) {
                    handleWarning("Error closing asset database connection: " + ex.getMessage());
                }
                closeDatabase(dbAssetsNext_[i]);
                dbAssetConnsNext_[i] = null;
                // Removing the string from the subscribed list makes a repeat call skip this
                // index.
                subscribedRegionsNext_.remove(dbAssetsNext_[i]);
            }
        }
    }
    
    /**
     * First collects local prices from every opened next-period ASSET table, where later databases
     * overwrite earlier ones for the same id. Those prices are converted to base currency only
     * when the workspace asset provider is a DbMasterProviderDAO, master file names exist for the
     * next date and the currency map can be built.
     */
    private void loadNextPeriodCumRtns() throws SQLException, DAOProcessingException {
        nextPeriodPrice_ = Maps.newHashMap();
        AssetProvider assetProvider = ws_.getAssetProvider();
        boolean isConnectedToDerbyData = assetProvider instanceof DbMasterProviderDAO;        
        for (int i = 0; i < dbAssetConnsNext_.length; i++) {
            if (subscribedRegionsNext_.contains(dbAssetsNext_[i])) {
                String query = "SELECT axioma_id, price_ucp FROM ASSET";
                try (Statement st = dbAssetConnsNext_[i].createStatement();
                        ResultSet rs = st.executeQuery(query);) {
                    int naxiomaid = rs.findColumn("axioma_id");
                    int nprice = rs.findColumn("price_ucp");
                    while (rs.next()) {
                        updateConnectionManager();
                        String axiomaID = rs.getString(naxiomaid);
                        double price = rs.getDouble(nprice);
                        // A null price is dropped, except for ids starting with CSH_, which are
                        // given a price of 1.
                        if (!rs.wasNull()) {
                            nextPeriodLocalPrices.put(axiomaID, new Double(price));
                        } else if (rs.wasNull() && axiomaID.startsWith("CSH_")) {
                            nextPeriodLocalPrices.put(axiomaID, 1d);
                        }
                    }
                }
            }
        }

        if (isConnectedToDerbyData) {
            DbMasterProviderDAO dbMasterProvider = (DbMasterProviderDAO) assetProvider;
            MasterFileNames dbMasterInfo = dbMasterProvider.getMasterFileNames(nextPeriodDateStr_, nextPeriodDateFormat_);
            if (dbMasterInfo != null) {
                nextPeriodCurrencyInfoExists_ = dbMasterProvider.createNextPeriodCurrencyMap(dbMasterInfo.getMasterFileNamesAsArray(), nextPeriodDateStr_, nextPeriodDateFormat_);
                if (nextPeriodCurrencyInfoExists_) {
                    String df = nextPeriodDateFormat_;
                    // With no custom format, the next period date string is parsed with the
                    // default format.
                    if (df == null) {
                        df = DbProviderDAO.DEFAULT_DATE_FORMAT;
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat(df);
                    Date nextPeriodDate = null;
                    try {
                        nextPeriodDate = sdf.parse(nextPeriodDateStr_);
                    } catch (ParseException e) {
                        // A parse failure is only reported here; nextPeriodDate then stays null
                        // and is still passed on.
                        handleError("Error finding next period date from string " + nextPeriodDateStr_);
                    }
                    dbMasterProvider.createNextPeriodAssetInformation(dbMasterInfo.getMasterFileNamesAsArray(), dbMasterInfo.getCompositeFileNamesAsArray(), nextPeriodDate, nextPeriodDateStr_);
                    for (Map.Entry<String, Double> entry : nextPeriodLocalPrices.entrySet()) {
                        String axiomaID = entry.getKey();
                        Double price = dbMasterProvider.getNextPeriodConvertedPrice(axiomaID, entry.getValue());
                        // Conversions that return NaN are left out, so assetsAdded treats those
                        // assets as having no price.
                        if (!Double.isNaN(price)) {
                            nextPeriodPrice_.put(axiomaID, price);
                        }
                    }
                    ws_.setNextPeriodBasePrices(nextPeriodPrice_);
                }
            }
        }
    }
    
    @Override
    public final void unloadProvider() {
        super.unloadProvider();
        nextPeriodDateStr_ = null;
        dbAssetsNext_ = null;
        dbAssetConnsNext_ = null;
        subscribedRegionsNext_ = new ArrayList<String>();
    }

    @Override
    public final Collection<Asset> assetsAdded(Collection<Asset> assets) {
        ArrayList<Asset> unloadedAssets = new ArrayList<Asset>(assets);
        editable_ = true;
        try {
        	inUse.compareAndSet(false, true);
            //create an entry in the Next Period Price group for each asset
            for (Asset asset : assets) {
            	String assetID = asset.getIdentity();
                // Uses the converted price map and stores the asset's currency return only when
                // currency information was loaded; otherwise the local prices are used.
                if (nextPeriodCurrencyInfoExists_) {
                    AssetProvider assetProvider = ws_.getAssetProvider();
                    if (assetProvider instanceof DbMasterProviderDAO) {
                        DbMasterProviderDAO dbMasterProvider = (DbMasterProviderDAO) assetProvider;
                        Double nextPeriodCurrencyReturn = dbMasterProvider.getNextPeriodCurrencyReturn(asset, nextPeriodDateStr_);
                        exchangeRateReturns.put(assetID, nextPeriodCurrencyReturn);
                        // A missing price becomes 1 for cash and -10 for anything else; the
                        // negative value makes the check below warn and leave the asset out of
                        // Next Period Price. For example, a non-cash asset with no price row gets
                        // -10, triggers the warning and gets no entry.
                        double convertedPrice = nextPeriodPrice_.containsKey(asset.getIdentity()) ? nextPeriodPrice_.get(asset.getIdentity()) : asset.isCash() ? 1 : -10;

                        if(convertedPrice < 0) {
                                handleWarning("Price for the asset " + asset.getIdentity() + " is missing for date " + nextPeriodDateStr_ + " as it may no longer exist");
                        } else {
                        	ws_.getGroup("Next Period Price").setComposition(asset, convertedPrice);
                        }
                    }
                } else {
                    double unconvertedPrice = nextPeriodLocalPrices.containsKey(asset.getIdentity()) ? nextPeriodLocalPrices.get(asset.getIdentity()) :
                            asset.isCash() ? 1 : -10;
                    
                    if(unconvertedPrice < 0) {
                            handleWarning("Price for the asset " + asset.getIdentity() + " is missing for date " + nextPeriodDateStr_ + " as it may no longer exist");
                    } else {
                            ws_.getGroup("Next Period Price").setComposition(asset, unconvertedPrice);
                    }
                }
                unloadedAssets.remove(asset);
            }
            AssetReturnCalculator calc = AssetReturnCalculatorFactory.getAssetReturnCalculator(
                    returnsStrategy, priceGroupId, "Next Period Price", ws_, null, exchangeRateReturns);
            // Period returns are computed only for the assets that got through the loop.
            Set<Asset> loadedAssets = new HashSet<Asset>(assets);
            loadedAssets.removeAll(unloadedAssets);
            // A null calculator for the chosen strategy leaves the Period Return group empty.
            if (calc != null) {
                // The calculator reads the price group and Next Period Price, together with the
                // currency returns, for the current and next period dates.
                Map<Asset, Double> periodReturnsMap = calc.calculateAssetPeriodBaseCurrencyReturns(loadedAssets, getCurrentPeriodDate(), getNextPeriodDate());
                for (Map.Entry<Asset, Double> entry : periodReturnsMap.entrySet()) {
                    ws_.getGroup(PERIOD_RETURN).setComposition(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception ex) {
            try {
                handleFatalError(ex.getMessage());
            } catch (DAOProcessingException ex1) {
                throw new RuntimeException(ex1.getMessage(), ex);
            }
        } finally {
            editable_ = false;
            inUse.compareAndSet(true, false);
        }
        return unloadedAssets;
    }
   
   public AssetReturnStrategy getReturnsStrategy() {
        return returnsStrategy;
    }
    
    /**
     * Parses the next period date as yyyyMMdd; returns null once unloadProvider has cleared the
     * string.
     */
    public LocalDate getNextPeriodDate() {
        return nextPeriodDateStr_ == null ? null
                : LocalDate.parse(nextPeriodDateStr_, DateTimeFormat.forPattern("yyyyMMdd"));
    }
    
    /**
     * Parses the base period date as yyyyMMdd, giving the start date of the period returns
     * computed in assetsAdded.
     */
    public LocalDate getCurrentPeriodDate() {
        return dateStr_ == null ? null
                : LocalDate.parse(dateStr_, DateTimeFormat.forPattern("yyyyMMdd"));
    }

}
