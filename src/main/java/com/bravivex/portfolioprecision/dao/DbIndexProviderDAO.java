package com.bravivex.portfolioprecision.dao;

import com.axioma.flatfilereader.dbmeta.model.AxiomaDbMetaData;
import com.axioma.flatfilereader.dbmeta.model.IndexFamilyMetaData;
import com.axioma.flatfilereader.dbmeta.model.IndexMetaData;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Benchmark;
import com.bravivex.portfolioprecision.FutureGroup;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * {@link DbIndexProviderDAO} is a {@link DbProviderDAO} and can be used to load an index database from a jar file.
 * 
 * If <code>dbindex=<database prefix></code> and <code>period-date=DD-MMM-YY</code> are
 * specified, the <code>DbIndexProviderDAO</code> expects benchmark data to exist in a file named
 * <code><database prefix>-<index family name>-<period date>.jar</code>
 * <p>
 * For example, if <code>dbindex=MasterFiles/DbIndex</code> and
 * <code>period-date=28-Nov-04</code>, then the <code>DbIndexProviderDAO</code>
 * expects benchmark data for a particular index family to exist in a file named
 * <code>MasterFiles/DbIndex-US_E2_LARGE-28-Nov-04.jar</code>
 */
@NotThreadSafe
public class DbIndexProviderDAO extends DbProviderDAO {
    /**
     * The caption of the property for the prefix of the file name containing
     * benchmark data.
     */
    public static final String DB_INDEX = "dbindex";
    /**
     * The caption of the property for the captions of benchmark to import data
     * for.
     */
    public static final String BENCHMARK_ID = "benchmark-id";

    private static final Map<String, DAOPropertyType> propTypes;

    private static final Map<String, String> propsReq;
    private static final Map<String, String> propsRes;
    private static final Map<String, String> propsOpt;

    private static final Set<String> propsDep;

    /**
     * Defining possible properties and their types for the
     * <code>DbIndexProviderDAO</code>
     */
    static {
        // Define property types
        propTypes = new HashMap<String, DAOPropertyType>();
        propTypes.put(DB_INDEX, DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
        propTypes.put(BENCHMARK_ID, DAOPropertyType.DefaultTypes.BENCHMARK);
        propTypes.put("dbmeta", DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
        propTypes.put("period-date", DAOPropertyType.DefaultTypes.DATE);

        /*
         * Define required properties
         */
        propsRes = new LinkedHashMap<String, String>(); // empty since no
                                                        // restrictions
        propsReq = new LinkedHashMap<String, String>();
        propsReq.put(DB_INDEX, "Index database");
        propsReq.put(BENCHMARK_ID, "Benchmark ID");

        /*
         * Define optional properties
         */
        propsOpt = new LinkedHashMap<String, String>();
        // "dbmeta" is typed as a data path but is neither required nor optional here. It is only
        // listed as a dependency.
        propsDep = new HashSet<String>();
        propsDep.add("dbmeta");

    }

    private String[] indexFiles = null;
    private String[] indexFamilies_;
    private String[] dbIndexes_;
    private Connection[] dbIndexConns_;

    private Map<String, Integer> benchmarkNameIDMap_;

    private Map<String, String> bmFamilyMap_ = new HashMap<String, String>();

    private Map<Date, Connection[]> dateConnectionMap_ = null;
    private Map<Date, String[]> dateIndexesMap_ = null;
    private Map<Date, String[]> dateIndexFamilies_ = null;
    private Map<Date, Map<String, Integer>> dateBmNameIdMap_ = null;
    private Map<Date, Map<String, String>> dateBmFamilyMap_ = null;

    /**
     * Constructor
     */
    public DbIndexProviderDAO() {
        super(propTypes, propsReq, propsRes, propsOpt, propsDep);
    }

    /**
     * This method processes a properties file.
     * <p>
     * The properties are validated and stored, and this provider is
     * registered as a data provider of the given {@link Workspace}.
     * 
     * @param props
     *            a properties object
     * @throws DAOProcessingException
     *             if the property related to the method call is not defined or
     *             has an inappropriate format
     */
    @Override
    public void process(Properties props, Workspace ws, ProcessingInfo pi) throws DAOProcessingException {
        // Counts are reset and properties validated before they are stored, so a rejected set
        // never replaces the current one.
        super.resetErrorWarningCount();
        super.validateProperties(props);
        this.props_ = props;

        if (pi != null) {
            setTargetLogger(pi.getLogger());
        }

        // Registering makes the workspace call back into this provider, which reads props_, so
        // props_ must be set first.
        ws.addDataProvider(this);
    }

    @Override
    protected void initialize() {
        if (dateConnectionMap_ == null) {
            dateConnectionMap_ = new HashMap<Date, Connection[]>();
        }

        if (dateIndexesMap_ == null) {
            dateIndexesMap_ = new HashMap<Date, String[]>();
        }

        if (dateIndexFamilies_ == null) {
            dateIndexFamilies_ = new HashMap<Date, String[]>();
        }

        if (dateBmNameIdMap_ == null) {
            dateBmNameIdMap_ = new HashMap<Date, Map<String, Integer>>();
        }

        if (dateBmFamilyMap_ == null) {
            dateBmFamilyMap_ = new HashMap<Date, Map<String, String>>();
        }

        try {
            String bmName = props_.getProperty(BENCHMARK_ID);
            // Reuse the cached state only when this date was already loaded and its benchmark
            // names include the requested one. The five per-date maps are always filled together,
            // so when the connection map has the date, the name map does too.
            if (dateConnectionMap_.containsKey(date_) && dateBmNameIdMap_.get(date_).keySet().contains(bmName)) {
                dbIndexConns_ = dateConnectionMap_.get(date_);
                dbIndexes_ = dateIndexesMap_.get(date_);
                indexFamilies_ = dateIndexFamilies_.get(date_);
                benchmarkNameIDMap_ = dateBmNameIdMap_.get(date_);
                bmFamilyMap_ = dateBmFamilyMap_.get(date_);
            } else {
                // Nothing is cached when no index file matches. A later createDataElements for
                // this date then fails, because the name map has no entry for it.
                if (findSubscribedIndexFamilies() > 0) {
                    inUse.compareAndSet(false, true);
                    connectToDatabases();
                    findAllBenchmarks();
                    inUse.compareAndSet(true, false);
                    // These are the same array and map objects the fields point to, not copies.
                    // Later changes to the slots, such as closeDBConnections nulling connections,
                    // also show in the cached values.
                    dateConnectionMap_.put(date_, dbIndexConns_);
                    dateIndexesMap_.put(date_, dbIndexes_);
                    dateBmNameIdMap_.put(date_, benchmarkNameIDMap_);
                    dateBmFamilyMap_.put(date_, bmFamilyMap_);
                    dateIndexFamilies_.put(date_, indexFamilies_);
                }
            }
        } catch (Exception ex) {
            try {
                handleFatalError(ex.getMessage());
            } catch (DAOProcessingException ex2) {
                throw new RuntimeException(ex2.getMessage(), ex);
            }
        }
    }

    private void connectToDatabases() throws Exception {
        connectToIndexDatabases();
    }

    /**
     * Only slots that are null or no longer valid are reopened, so live connections are kept.
     * Every connection is opened read-only.
     */
    private synchronized void connectToIndexDatabases() throws SQLException {
        for (int i = 0; i < dbIndexConns_.length; i++) {
            if (dbIndexConns_[i] == null || !validConnection(dbIndexConns_[i])) {
                dbIndexConns_[i] = getConnection(dbIndexes_[i]);
                dbIndexConns_[i].setReadOnly(true);
            }
        }
        updateConnectionManager();
    }

    /**
     * Returns the slot of the first database whose family matches. The same slot indexes
     * dbIndexes_ and dbIndexConns_.
     */
    private synchronized int connectToIndexFamilyDatabase(String family) throws SQLException {
        // find the database of the family and make sure it is connected
        updateConnectionManager();
        for (int i = 0; i < dbIndexConns_.length; i++) {
            if (indexFamilies_[i] != null && family.equals(indexFamilies_[i])) {
                if (dbIndexConns_[i] == null || !validConnection(dbIndexConns_[i])) {
                    dbIndexConns_[i] = getConnection(dbIndexes_[i]);
                    dbIndexConns_[i].setReadOnly(true);
                }
                return i;
            }
        }
        throw new RuntimeException("Could not find benchmark family database for " + family);
    }

    @Override
    protected synchronized void closeDBConnections() {
        if (dbIndexConns_ == null) {
            return;
        }
        // Each connection is returned before its database is closed. The slot is set to null so
        // the next connect call reopens it.
        for (int i = 0; i < dbIndexConns_.length; i++) {
            try {
                returnConnection(dbIndexConns_[i]);
            } catch (SQLException ex) {
                handleWarning("Error closing index database connection: " + ex.getMessage());
            }
            closeDatabase(dbIndexes_[i]);
            dbIndexConns_[i] = null;
        }
    }

	/**
	 * Needs initialize to have cached data for date_, and throws otherwise. It returns the new
	 * benchmark, or an empty list when a group of that name already exists.
	 */
	@Override
	public Collection<WorkspaceElement> createDataElements() {
		createdElements_ = new ArrayList<WorkspaceElement>();

        if (this.dateBmNameIdMap_.containsKey(date_)) {
            this.benchmarkNameIDMap_ = this.dateBmNameIdMap_.get(date_);
            if (this.dateBmFamilyMap_.containsKey(date_)) {
                this.bmFamilyMap_ = this.dateBmFamilyMap_.get(date_);
                // check if dbIndexConns is not null
                // that means we need to have atleast one subscription to the
                // index families
                // otherwise cannot create benchmarks
                if (dbIndexConns_ == null) {
                    throw new RuntimeException("Cannot create benchmark without subscribing to "
                            + "any of the index families");
                }
                String bmName = props_.getProperty(BENCHMARK_ID);
                if (bmName == null || bmName.length() == 0) {
                    throw new RuntimeException("Required property " + BENCHMARK_ID + " not present");
                }
                try {
                    inUse.compareAndSet(false, true);
                    boolean success = loadBenchmark(bmName);
                    if (success) {
                        createdElements_.add(ws_.getGroup(bmName));
                    }
                } catch (Exception ex) {
                    // On failure the partial changes are rolled back before the fatal error is
                    // reported.
                    rollBack();
                    try {
                        handleFatalError(ex.getMessage());
                    } catch (DAOProcessingException ex2) {
                        throw new RuntimeException(ex2.getMessage(), ex);
                    }
                } finally {
                    inUse.compareAndSet(true, false);
                }
                // returns the created benchmark, if any
                return createdElements_;
            } else {
                throw new RuntimeException("Benchmark family map doesnt have a value for the specified date");
            }
        } else {
            throw new RuntimeException("Benchmark name index map doesnt have a value for the specified date");
        }
	}

    private int findSubscribedIndexFamilies() {
        String dbIndexPrefix = props_.getProperty(DB_INDEX);
        if (dbIndexPrefix == null || dbIndexPrefix.length() == 0) {
            throw new RuntimeException("Required property " + DB_INDEX + " not present");
        }
        // figure out the index family databases subscribed through the dbindex
        // property
        int index = dbIndexPrefix.lastIndexOf(File.separatorChar);
        if (index == -1) {
            // take the other slash
            index = dbIndexPrefix.lastIndexOf(File.separatorChar == '\\' ? '/' : '\\');
        }
        // A prefix with no directory part is rejected, because the files are listed from that
        // directory.
        if (index == -1) {
            throw new RuntimeException("Incorrect property value for " + DB_INDEX);
        }
        String dataDir = dbIndexPrefix.substring(0, index);
        File file = new File(dataDir);
        indexFiles = file.list(new DbIndexFilter());
        // File.list returns null when the path is not a readable directory.
        if (indexFiles == null) {
            try {
                handleFatalError(("Invalid data directory: " + dataDir));
            } catch (DAOProcessingException ex2) {
                throw new RuntimeException(ex2.getMessage(), ex2);
            }
        }
        if (indexFiles.length == 0) {
            handleInfo("Not subscribed to any of the index families");
        } else {
            // These three arrays run in parallel. Slot i of each describes the same index file,
            // and connections start null until a connect method opens them.
            indexFamilies_ = new String[indexFiles.length];
            dbIndexes_ = new String[indexFiles.length];
            dbIndexConns_ = new Connection[indexFiles.length];
            for (int i = 0; i < indexFiles.length; i++) {
                // get the index family name
                String indexFamily = getIndexFamilyName(indexFiles[i]);
                indexFamilies_[i] = indexFamily;
                dbIndexes_[i] = getConnectionString(
                        props_.getProperty(DB_INDEX) + "-" + indexFamily + "-" + dateStr_ + ".jar",
                        "DbIndex-" + indexFamily);
                dbIndexConns_[i] = null;
            }
        }
        return indexFiles.length;
    }

    private String getIndexFamilyName(String fileName) {
        // The result is the second dash-separated token, joined with every later token except the
        // last. "DbIndex-A-B-C.jar" gives "A-B". A name with no second token makes nextToken throw
        // NoSuchElementException.
        StringTokenizer tokenizer = new StringTokenizer(fileName, "-");
        // DbIndex folowed by index family
        tokenizer.nextToken();
        StringBuffer indexFamily = new StringBuffer(tokenizer.nextToken());
        while (tokenizer.hasMoreTokens()) {
            String currentToken = tokenizer.nextToken();
            if (tokenizer.hasMoreTokens()) {
                indexFamily.append("-").append(currentToken);
            }
        }
        return indexFamily.toString();
    }

    /**
     * Reads every benchmark from every family database. When a name occurs in more than one
     * database, the id and family from the later database win.
     */
    private void findAllBenchmarks() throws SQLException {
        benchmarkNameIDMap_ = new HashMap<String, Integer>();
        // The order is by database, then by row. A name that is put again keeps its first
        // position, although its family is replaced.
        bmFamilyMap_ = new LinkedHashMap<String, String>(); // keep an ordered
                                                            // map
        String query = "SELECT * FROM INDEX";
        for (int i = 0; i < dbIndexConns_.length; i++) {
            try (Statement stmt = dbIndexConns_[i].createStatement(); ResultSet rs = stmt.executeQuery(query)) {
                String name;
                int nname = rs.findColumn("name");
                int nid = rs.findColumn("id");
                while (rs.next()) {
                    name = rs.getString(nname);
                    benchmarkNameIDMap_.put(name, rs.getInt(nid));
                    bmFamilyMap_.put(name, indexFamilies_[i]);
                }
            }
        }
    }

    public boolean loadBenchmark(String bmName) {
        boolean result = false;
        try {
            result = loadGroup(bmName, false, null, null);
        } catch (Exception ex) {
            try {
                handleFatalError(ex.getMessage());
            } catch (DAOProcessingException ex2) {
                throw new RuntimeException(ex2.getMessage(), ex);
            }
        }
        return result;
    }

    private boolean loadGroup(String gpName, boolean isFutureGroup, String futId,
            MasterFileHelper masterFileHelper) throws Exception {
        // An existing group is left untouched and the database is not queried.
        if (checkIfGroupExists(gpName, isFutureGroup)) {
            return false;
        }

        boolean bmLoaded = false;
        String family = getBenchmarkFamilyName(gpName);
        // The order matters. The family picks the database, the group must exist before assets can
        // be added to it, and both steps use that database's slot.
        int dbCtr = connectToIndexFamilyDatabase(family);
        createGroup(gpName, dbCtr, isFutureGroup);
        addAssetsToGroup(gpName, dbCtr, isFutureGroup, futId, masterFileHelper);
        bmLoaded = true;
        return bmLoaded;
    }

    private boolean checkIfGroupExists(String gpName, boolean isFutureGroup) {
        // Check to see that the composite group we are creating does not already exist

        if (isFutureGroup == true) {         
            // For a future, existence means a composition id is registered for the name.
            // getFuturesGroupId registers one the first time a future group is created.
            return ws_.getFutures_Composites_CompositionMapId().get(gpName) != null;            
        } else {
            return ws_.getGroup(gpName) != null;
        }
    }

    boolean createBenchmarkConstituentGroup(String bmId, String futId,
            MasterFileHelper masterFileHelper) throws Exception {
        return loadGroup(bmId, true, futId, masterFileHelper);
    }

    private void addAssetsToGroup(String gpName, int dbCtr, boolean isFutureGroup,
            String futId, MasterFileHelper masterFileHelper) throws SQLException {
        // now get all the members and add them accordingly to the index
        Integer indexID = benchmarkNameIDMap_.get(gpName);
        Group gp = null;
        if (isFutureGroup == true) {
            gp = ws_.getGroup(getFuturesGroupId(gpName));
        } else {
            gp = ws_.getGroup(gpName);
        }
        String query = "SELECT * FROM INDEX_EXPOSURE WHERE INDEX_ID = " + indexID;
        Map<Asset, Double> constituents = new LinkedHashMap<Asset, Double>();
        String axiomaid;
        try (Statement stmt = dbIndexConns_[dbCtr].createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            int naxioma_id = rs.findColumn("axioma_id");
            int nvalue = rs.findColumn("value");
            while (rs.next()) {
                axiomaid = rs.getString(naxioma_id);
                Asset asset = ws_.findAsset(axiomaid);
                // Members that are not assets of the workspace are skipped, so the group can hold
                // fewer members than the index.
                if (asset == null) {
                    continue;
                }
                constituents.put(asset, rs.getDouble(nvalue));
            }
        }

        // For a futures group, legs whose currency differs from the future's
        // currency get a cash offset: a short position in the leg currency
        // and a matching long position in the future currency.
        if (isFutureGroup && futId != null && masterFileHelper != null) {
	        // Offsets go into a copy. The constituents are replaced only if every leg with a known
	        // currency shares one currency. Otherwise the group keeps the unadjusted weights.
	        Map<Asset, Double> currencyData = new LinkedHashMap<Asset, Double>();
	        currencyData.putAll(constituents);
	        AssetInfo assetInfo = masterFileHelper.getAssetInfo(futId);
	        String assetCurrency = assetInfo.getID("Currency");
	        
	        // the offset is only applied if all the legs have the same currency
	        String legSameCurrency = null;
	        for (Asset leg : constituents.keySet()) {
	        	AssetInfo legInfo = masterFileHelper.getAssetInfo(leg.getIdentity());
	        	String legCurrency = (legInfo != null) ? legInfo.getID("Currency"):null;
	        	// A leg with an unknown currency is left out of the currency check and gets no
	        	// offset.
	        	if (legCurrency == null) {
	        		String message = String.format("Cannot find the local currency of future %s's leg %s ", futId, leg.getIdentity());
	        		logger.warn(message);
                    continue;
                }
	        	if (legSameCurrency == null) {
	        		legSameCurrency = legCurrency;
	        	} else {
	        		// Legs in mixed currencies stop the loop and the adjusted copy is discarded.
	        		if (!legSameCurrency.equals(legCurrency)) {
	        			legSameCurrency = null;
	        			break;
	        		}
	        	}
	        	// A future in USD with a 0.3 EUR leg gives CSH_EUR__ -0.3 and CSH_USD__ +0.3. The
	        	// leg itself keeps its 0.3.
	        	if(!legCurrency.equals(assetCurrency)) {
	        		double legWeight = currencyData.get(leg);
	        		adjustCashWeight(legCurrency, legWeight, assetCurrency, currencyData);
	        	}
	        }

	        if (legSameCurrency != null) {
	        	constituents = currencyData;
	        }
        }

        for (Map.Entry<Asset, Double> entry : constituents.entrySet()) {
            gp.setComposition(entry.getKey(), entry.getValue());
        }
    }

    private void adjustCashWeight(String legCurrency, double legWeight, String futureCurrency,
            Map<Asset, Double> data) {
        // Cash weights add to any weight already in the map, so several legs in the same currency
        // accumulate into one cash position.
        Asset legCashAsset = this.ws_.findAsset("CSH_" + legCurrency + "__");
        data.put(legCashAsset, -legWeight + getExistingCashWeight(legCashAsset, data));

        Asset futureCashAsset = this.ws_.findAsset("CSH_" + futureCurrency + "__");
        data.put(futureCashAsset, legWeight + getExistingCashWeight(futureCashAsset, data));
    }

    private double getExistingCashWeight(Asset asset, Map<Asset, Double> data) {
        return data.containsKey(asset) ? data.get(asset) : 0;
    }

    /**
     * The composition group id is derived from the future name, for example "Composition of Future
     * X". It is stored on first use, so later calls return the same id.
     */
    private String getFuturesGroupId(String gpName) {
        String compGpId = ws_.getFutures_Composites_CompositionMapId().get(gpName);
        if (compGpId == null) {
            compGpId = "Composition of Future " + gpName;  
            ws_.getFutures_Composites_CompositionMapId().put(gpName, compGpId);
        }
        return compGpId;
    }

    private String getBenchmarkFamilyName(String gpName) {
        String family = bmFamilyMap_.get(gpName);
        if (family == null) {
            throw new RuntimeException("Could not find benchmark " + gpName
                    + " in any of the index databases");
        }
        return family;
    }

    /**
     * Creates a benchmark, or a future group if requested.
     * 
     * @param gpName
     *            caption of the benchmark to be created
     * @param connIdx
     *            index of the connection to the database of the index family
     * @param isFutureGroup
     *            whether a future group is created instead of a benchmark
     */
    private void createGroup(String gpName, int connIdx, boolean isFutureGroup) {
        boolean bmCreated = false;
        try {
            String query = "SELECT * FROM INDEX WHERE name = ?";
            // One row per name is expected, and only the first row is read.
            try (PreparedStatement stmt = dbIndexConns_[connIdx].prepareStatement(query)) {
            stmt.setString(1, gpName);
            ResultSet rs = stmt.executeQuery();
            if (isFutureGroup == false) {
                if (rs.next()) {
                    String bmDesc = rs.getString("description");
                    String bmUnit = rs.getString("unit");
                    // we found benchmark
                    // we now need to create the benchmark in the workspace
                    new Benchmark(ws_, gpName, bmDesc, ws_.getDate(), Unit.valueOf(bmUnit));
                    bmCreated = true;
                }
            } else {
                if (rs.next()) {
                    String bmDesc = rs.getString("description");
                    String bmUnit = rs.getString("unit");
                    // we found benchmark
                    // we now need to create the benchmark in the workspace
                    new FutureGroup(ws_, getFuturesGroupId(gpName), bmDesc, ws_.getDate(), false);
                    bmCreated = true;
                }
            }
            rs.close();
            }
        } catch (Exception ex) {
            ws_.getLogger().error(ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
        // Reached when no row matches the name, which is reported the same way as a benchmark
        // missing from the family map.
        if (bmCreated == false) {
            throw new RuntimeException("Could not find benchmark " + gpName
                    + " in any of the index databases");
        }
    }

    /**
     * Get the benchmark family map
     * @return
     * 		   the benchmark family map
     */
    public Map<String, String> getBenchmarkFamilyMap() {
        // Returns a copy, so callers cannot change the cached map. When nothing is loaded for the
        // date, the copy is empty.
        return !dateBmFamilyMap_.containsKey(date_) ? new LinkedHashMap<String, String>()
                : new LinkedHashMap<String, String>(dateBmFamilyMap_.get(date_));
    }

    /**
     * This method is called every time an asset is being added to the workspace
     * dataset. It is a chance for a dao to modify the given asset.
     * 
     * @param asset
     *            asset to examine
     * @return {@code true} if asset should be added to the workspace,
     *         {@code false} if asset should be discarded
     */
	@Override
	public boolean assetAdded(Asset asset) {
		// By the contract above, every asset offered to this provider is reported as one to
		// discard.
		return false;
	}

    /**
     * This method is called every time a collection of assets is being added to
     * a dataset. It is a chance for a dao to modify the given collection of
     * assets.
     * 
     * @param assets
     *            assets to examine
     * @return collection of objects to add to the workspace
     */
    @Override
    public Collection<Asset> assetsAdded(Collection<Asset> assets) {
        return assets;
    }

    class DbIndexFilter implements FilenameFilter {

        private String endStr_;
        String family_;

        /**
         * The family is looked up once, when the filter is built, from the metadata at the dbindex
         * path.
         */
        private DbIndexFilter() {
            endStr_ = dateStr_ + ".jar";
            String bm = props_.getProperty(BENCHMARK_ID);
            family_ = getBmFamily(bm, props_.getProperty(DB_INDEX));
        }

        @Override
        public boolean accept(File file, String fileName) {
            // When the family could not be found, family_ is empty and every string contains it.
            // Then every "DbIndex" file for the date is accepted.
            return fileName.startsWith("DbIndex")
                    && fileName.endsWith(endStr_)
                    && fileName.contains(family_);
        }

        /**
         * Returns an empty string when the metadata cannot be read or no family holds the
         * benchmark.
         */
        private String getBmFamily(String bm, String fileName) {
            // 1. get the DbMetaData for the given file
            // 2. parse and get the all index families
            // 3. then get all the benchmarks for each family
            // 4. now find in which family, bm was found
            AxiomaDbMetaData metaData = null;
            try {
                metaData = DbMetaFileManager.getMetaData(fileName, false);
            } catch (IOException e) {
                return "";
            }

            for (IndexFamilyMetaData fam : metaData.getAllIndexFamilyMetaData()) {
                for (IndexMetaData index : fam.getIndexes()) {
                    if (index.getName().equals(bm)) {
                        return fam.getName();
                    }
                }
            }
            return "";
        }

    }

    @Override
    public boolean isDataElementsEditable() {
        return true;
    }

    @Override
    public void unloadProvider() {
        super.unloadProvider();
        dateConnectionMap_ = null;
        dateIndexesMap_ = null;
        dateBmFamilyMap_ = null;
        dateBmNameIdMap_ = null;
    }

    /**
     * Drops the cached state for one date only. A map that becomes empty is set to null, and
     * initialize creates it again.
     */
    public void unloadProvider(Date date) {
        super.unloadProvider();

        if (dateConnectionMap_ != null && dateConnectionMap_.containsKey(date)) {
            dateConnectionMap_.remove(date);
            if (dateConnectionMap_.size() == 0) {
                dateConnectionMap_ = null;
            }
        }

        if (dateIndexesMap_ != null && dateIndexesMap_.containsKey(date)) {
            dateIndexesMap_.remove(date);
            if (dateIndexesMap_.size() == 0) {
                dateIndexesMap_ = null;
            }
        }

        if (dateIndexFamilies_ != null && dateIndexFamilies_.containsKey(date)) {
            dateIndexFamilies_.remove(date);
            if (dateIndexFamilies_.size() == 0) {
                dateIndexFamilies_ = null;
            }
        }

        if (dateBmFamilyMap_ != null && dateBmFamilyMap_.containsKey(date)) {
            dateBmFamilyMap_.remove(date);
            if (dateBmFamilyMap_.size() == 0) {
                dateBmFamilyMap_ = null;
            }
        }

        if (dateBmNameIdMap_ != null && dateBmNameIdMap_.containsKey(date)) {
            dateBmNameIdMap_.remove(date);
            if (dateBmNameIdMap_.size() == 0) {
                dateBmNameIdMap_ = null;
            }
        }
    }
}
