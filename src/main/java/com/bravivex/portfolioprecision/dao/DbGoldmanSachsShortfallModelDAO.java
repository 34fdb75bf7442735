/*
 * Supplies shortfall data to a workspace from a set of read-only per-region databases. process()
 * validates and stores the properties and registers this object with the workspace as a data
 * provider. initialize() turns the region names into connection strings and sizes the connection
 * and statement arrays; these three parallel arrays share one index per region.
 * createDataElements() then opens connections and creates the single shortfall model, and
 * assetsAdded() reconnects as needed and queries each subscribed database to fill the model per
 * asset. rollBack(), closeDBConnections() and unloadProvider() undo or release this state.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.GoldmanSachsShortfallModel;
import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Reads Goldman Sachs shortfall information from the Goldman Sachs databases 
 * and creates {@link GoldmanSachsShortfallModel}.
 * <p>
 * WARNING: This object is not thread safe.
 * 
 */
@NotThreadSafe
public class DbGoldmanSachsShortfallModelDAO  extends DbProviderDAO  implements DataProvider
{
    public static final String GS_MODEL_NAME = "Goldman Sachs Shortfall Model";
    public static final String SHORTFALL_ATTRIBUTE = "shortfall";
    public static final String CHECKSUM_ATTIBUTE = "checksum";
    public static final String AXIOMA_ID_ATTIBUTE = "axioma_id";
    /**
     * Optional properties read in connectToGoldmanSachsDatabases(); the next-period currency map
     * is built only when both the date and its format are set.
     */
    public static final String NEXT_PERIOD_DATE= "next-period-date";
    public static final String NEXT_PERIOD_DATE_FORMAT = "next-period-date-format";
    public static final String DB_MODEL_GOLDMAN_SACHS = "dbgoldmansachsshorftfallmodel";
    
    
    /**
     * Property types handed to the base class for validation: the model database and "dbmeta" are
     * data paths, "period-date" is a date.
     */
    private static final Map<String, DAOPropertyType> propTypes =
            new HashMap<String, DAOPropertyType>();
    
    /**
     * Only the model database path is required; the result and optional maps stay empty.
     */
    private static final Map<String, String> propsReq;
    
    private static final Map<String, String> propsRes;
    
    private static final Map<String, String> propsOpt;
    
    static {
      propTypes.put(DB_MODEL_GOLDMAN_SACHS, DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
      propTypes.put("dbmeta", DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
      propTypes.put("period-date", DAOPropertyType.DefaultTypes.DATE);
      
      propsRes = new LinkedHashMap<String, String>();
      
      propsReq = new LinkedHashMap<>();
      propsReq.put(DB_MODEL_GOLDMAN_SACHS, "Goldman Sachs Shortfall Database");
      
      propsOpt = new LinkedHashMap<>();
    }
    
    /**
     * Parallel arrays indexed by region, allocated in createGoldmanSachsConnectionStrings(); a
     * null slot means that region has no open connection or prepared statement.
     */
    private PreparedStatement[] dbGoldmanSachsStmts_ = null;
    private Connection[] dbGoldmanSachsConns_ = null;
    /**
     * Connection strings of the regions whose connection and statement were opened successfully;
     * queries and closing act only on these indices.
     */
    private List<String> subscribedModels_ = new ArrayList<>();
    /**
     * Created once on the first successful connection and then reused for every region and every
     * later load.
     */
    private GoldmanSachsShortfallModel gsShortfallModel_;
    
    private String[] dbGoldmanSachsConnectionStrings_;
    
    public DbGoldmanSachsShortfallModelDAO() {
        super(propTypes, propsReq, propsRes, propsOpt);
    }
    
    /**
     * Constructor for derived classes
     * @param propTypes
     * @param reqProps
     * @param resProps
     * @param optProps 
     */
    public DbGoldmanSachsShortfallModelDAO(Map<String, DAOPropertyType> propTypes,
                                Map<String, String> reqProps,
                                Map<String, String> resProps,
                                Map<String, String> optProps) {
         super(propTypes, reqProps, resProps, optProps);
    }
    
    /**
     * Clears error and warning counts and validates the properties before storing them, so a bad
     * property set is rejected before the provider is registered. A null ProcessingInfo leaves the
     * logger unchanged.
     */
    @Override
    public void process(Properties props, Workspace ws, ProcessingInfo pi)
                                            throws DAOProcessingException {
        super.resetErrorWarningCount();

        // Validate properties
        super.validateProperties(props);

        props_ = props;

        if(pi != null) {
            setTargetLogger(pi.getLogger());
        }
        
        ws.addDataProvider(this);
    }
    
    /**
     * Perform some initialization
     */
    @Override
    protected void initialize()
    {
        // Must run before any connect call, because createGoldmanSachsConnectionStrings() also
        // allocates the connection and statement arrays those calls index. The in-use flag is set
        // only for the length of this method.
        inUse.compareAndSet(false, true);
        String[] allRegionNames = null;
        try {
            allRegionNames = getRegionNamesFromMetaDatabase();
        }
        catch (IOException ex) {
            try {
                handleFatalError(ex.getMessage());
            } catch (DAOProcessingException ex2) {
                    throw new RuntimeException(ex2.getMessage(), ex);
            }    
        }   
        dbGoldmanSachsConnectionStrings_ = createGoldmanSachsConnectionStrings(allRegionNames, dateStr_);

        int totalRegions = allRegionNames.length;
        boolean bDebug = isDebugEnabled();
        for (int i = 0; i < totalRegions; i++)
        {
            if (bDebug) 
                debug("dbGoldmanSachsConnectionStrings_[" + i + "] = " + dbGoldmanSachsConnectionStrings_[i]);
        }
        inUse.compareAndSet(true, false);
    }
    
     /**
     * Gets the region names contained in the Meta Database using the {@code MetaHelper} class
     * @return
     * @throws IOException 
     */
    private synchronized String[] getRegionNamesFromMetaDatabase() throws IOException
    {
        // Region names come from the meta database for the current date, located through the model
        // database path property.
        List<String> regionNames = MetaHelper.getRegionNames(ws_, dateStr_, null,  props_.getProperty(DB_MODEL_GOLDMAN_SACHS));
        // Also add the two-letter region prefixes of all region names
        Set<String> regions = new HashSet<>();
        // Each name contributes its first two characters, and a set keeps one copy of each prefix.
        // For example, ["AB1","AB2","CD1"] gives {"AB","CD"}. A name shorter than two characters
        // makes substring throw StringIndexOutOfBoundsException.
        regionNames.stream().forEach(s -> regions.add(s.substring(0,2)));
        // Prefixes are appended after the full names, so ["AB1","AB2","CD1"] becomes five entries,
        // and each one later gets its own database. The order of the prefixes follows the HashSet
        // and is not fixed.
        regionNames.addAll(regions);
        return regionNames.stream().toArray(String[]::new);
    }
    
    /**
     * Connects to the Goldman Sachs databases and creates the shortfall model.
     */
    private synchronized void connectToGoldmanSachsDatabases()
    {
        // Stays 1.0 unless the asset provider is a DbMasterProviderDAO whose currency map has a
        // "CSH_USD__" entry.
        double baseToUSD = 1.0;
        String nextPeriodDateStr = props_.getProperty(NEXT_PERIOD_DATE);
        String nextPeriodDateFormat = props_.getProperty(NEXT_PERIOD_DATE_FORMAT);
        
        // Only for Derby data
        AssetProvider assetProvider = ws_.getAssetProvider();
        // Next-period currencies and the exchange rate are taken only from a DbMasterProviderDAO
        // asset provider; any other provider keeps the 1.0 rate.
        boolean isConnectedToDerbyData = assetProvider instanceof DbMasterProviderDAO;
        if (isConnectedToDerbyData)
        {
            DbMasterProviderDAO dbMasterProvider = (DbMasterProviderDAO)assetProvider;
            if (nextPeriodDateStr != null && nextPeriodDateFormat != null)
            {
                String[] dbMasterFileNames = dbMasterProvider.getMasterFileNames(nextPeriodDateStr, nextPeriodDateFormat).getMasterFileNamesAsArray();
                if (dbMasterFileNames != null)
                {
                    dbMasterProvider.createNextPeriodCurrencyMap(dbMasterFileNames, nextPeriodDateStr, nextPeriodDateFormat);
                }
            }
            // Get the base currency to USD from the assetProvider
            Map<String, AxiomaCurrencyObject> exchangeRates = dbMasterProvider.getCurrencyInfoMap();
            String usdAssetID = "CSH_USD__";
            if (exchangeRates != null)
            {
                AxiomaCurrencyObject aco = exchangeRates.get(usdAssetID);

                // The stored rate is inverted to give base-to-USD: a rate of 0.8 yields 1.25. The
                // value only reaches the model when the model is first created below.
                if (aco != null)
                {
                    // Invert the USD exchange rate.
                    baseToUSD = 1.0 / aco.getExchangeRate();
                }
            }
        }
        // Each region is handled on its own: an SQLException for one index is caught inside the
        // loop, and the remaining regions are still tried.
        for (int i = 0; i < dbGoldmanSachsConns_.length; i++) {
            try {
                // Only get a new connection if it's null or not valid
                if (dbGoldmanSachsConns_[i] == null || 
                        validConnection(dbGoldmanSachsConns_[i]) == false) {
                    // A connection is opened only for a null or invalid slot. A slot that is still
                    // valid keeps its statement and subscription from an earlier call, so repeated
                    // calls are cheap.
                    dbGoldmanSachsConns_[i] = getConnection(dbGoldmanSachsConnectionStrings_[i]);
                    
                    //Use readOnly
                    dbGoldmanSachsConns_[i].setReadOnly(true);
                   
                    String assetQuery = "SELECT * FROM SHORTFALL WHERE axioma_id = ?";
                    dbGoldmanSachsStmts_[i] = dbGoldmanSachsConns_[i].prepareStatement(
                            assetQuery);
                    
                    // Update which models we're subscribed to.
                    if (!subscribedModels_.contains(dbGoldmanSachsConnectionStrings_[i]))
                    {
                        // Subscription is recorded only after the connection and statement
                        // succeed, and duplicates are skipped.
                        subscribedModels_.add(dbGoldmanSachsConnectionStrings_[i]);
                    }
                    
                    // The model is built at most once; later connections, and later calls with a
                    // different rate, reuse the existing instance.
                    if (gsShortfallModel_ == null)
                    {
                    	gsShortfallModel_ = new GoldmanSachsShortfallModel(ws_, GS_MODEL_NAME, null, date_, baseToUSD);
                    	
                        //Need to keep track of this so 
                        //if a rollback is called it can be removed.
                        createdElements_.add(gsShortfallModel_);
                    }
                }
            } catch (SQLException ex)
            {
                if (this.isDebugEnabled())
                    debug("Problem connecting to " + dbGoldmanSachsConnectionStrings_[i]);
                // A connection opened in this pass that failed before being subscribed, for
                // example in setReadOnly or prepareStatement, is released here so its slot returns
                // to null. A subscribed slot is left as it is.
                if (dbGoldmanSachsConns_[i] != null
                        && !subscribedModels_.contains(dbGoldmanSachsConnectionStrings_[i])) {
                    releaseModel(i);
                }

            }
        }

        // Runs after every region has been tried, whether or not any connection succeeded.
        updateConnectionManager();
    }
    
    /**
     * Create the instances. 
     * @return 
     */
    @Override
    public Collection<WorkspaceElement> createDataElements()
    {
            // A fresh list each time, so rollBack() only removes what this call created.
            createdElements_ = new ArrayList<>();

            try{
                inUse.compareAndSet(false, true);
                connectToGoldmanSachsDatabases();
                startConnectionManager();
            } catch(Exception ex){
                // Rolls back before reporting so a partial model does not stay in the workspace.
                rollBack();    
                try {
                    handleFatalError(ex.getMessage());
                } catch (DAOProcessingException ex2) {
                        throw new RuntimeException(ex2.getMessage(), ex);
                }
            } finally {
                inUse.compareAndSet(true, false);
            }
            // Connections are released even after success; assetsAdded() reopens them, because
            // releaseModel() leaves null slots that the connect step refills.
            closeDBConnections();
            return createdElements_;
    }

    @Override
    public boolean supportsRollBack() {
        return true;
    }    
    
    /**
     * Removes objects created by this Data Provider from the workspace.
     * 
     */
    @Override
    public void rollBack() {
        // Destroying elements needs editable_ true; the caller's value is restored in the finally
        // block.
        boolean origEditable = editable_;
        editable_ = true;
        try {
            // Repeats until the list is empty or a pass removes nothing. Only shortfall models are
            // destroyed, so any other element type left in the list ends the loop with a warning.
            while (true)
            {
               if (createdElements_.size() <= 0)
               {
                   break;
               }

                int startSize = createdElements_.size();
                ArrayList<Object> destroyedElements = new ArrayList<>();                

                for(WorkspaceElement obj : createdElements_){
                    if(obj instanceof GoldmanSachsShortfallModel){
                    	GoldmanSachsShortfallModel gsShortfallModel = (GoldmanSachsShortfallModel) obj;
                        gsShortfallModel.destroy();
                        destroyedElements.add(obj);
                    }
                }

                // Remove the destroyed elements.
                createdElements_.removeAll(destroyedElements);
                int endSize = createdElements_.size();

                // Check if we couldn't get them all
                if (endSize == startSize)
                {
                   handleWarning("Could not rollback all of the created elements"); 
                   break;
                }
             }

        } catch (Exception ex) {
            handleWarning(ex.getMessage());
        }
        finally
        {
            editable_ = origEditable;
            // The provider is removed from the workspace even when destroying elements throws, and
            // the list is then dropped; getCreatedObjects() returns an empty list after this.
            ws_.removeDataProvider(this);
        }
        
        createdElements_ = null;

    }
    
    /**
     * Creates database connection strings for each region. If there are no regions then nothing will happen.
     * @param regionNames
     * @param datePeriod
     * @return 
     */
    private String[] createGoldmanSachsConnectionStrings(String[] regionNames, String datePeriod) {
        // Besides building the strings, this allocates fresh connection and statement arrays of
        // the same length, discarding any earlier ones. An empty region list gives empty arrays,
        // and every later loop does nothing.
        String[] connectionStrings = new String[regionNames.length];
        dbGoldmanSachsConns_ = new Connection[regionNames.length];
        dbGoldmanSachsStmts_ = new PreparedStatement[regionNames.length];

        for (int i = 0; i < regionNames.length; i++) {
            // The file name is the database path property, the region and the period joined by
            // dashes plus ".jar"; path "m", region "AB" and period "P" give "m-AB-P.jar" under the
            // name "DbShortfall-AB".
            connectionStrings[i] = getConnectionString(props_.getProperty(DB_MODEL_GOLDMAN_SACHS) + "-" + regionNames[i] + "-" + datePeriod + ".jar", "DbShortfall-" + regionNames[i]);

            dbGoldmanSachsConns_[i] = null;
            dbGoldmanSachsStmts_[i] = null;
        }

        return connectionStrings;
    }

    /**
     * Return a new list containing the currently created data elements.
     * @return 
     */
    @Override
    public List<WorkspaceElement> getCreatedObjects()
    {
        // A copy, so callers cannot change the internal list.
        return createdElements_ != null ? new ArrayList<>(createdElements_) : new ArrayList<>();
    }
    
    /**
     * Load the Shortfall information for the give collection of assets. 
     * 
     * @param assets
     * @return the collection of assets that could not be loaded.
     */
    @Override
    public Collection<Asset> assetsAdded(Collection<Asset> assets)
    {
        // Starts with every asset counted as unloaded and removes each one that any subscribed
        // database fills, so an asset found in any region counts as loaded. An empty input returns
        // an empty set.
        Set<Asset> unloadedAssets = new HashSet<>(assets);

        // Reference counting is turned off during loading and restored in the finally block.
        boolean origRefCount = ws_.isReferenceCountOn();
        ws_.setReferenceCountOn(false);
        editable_ = true;
        try {
            inUse.compareAndSet(false, true);
            connectToGoldmanSachsDatabases();
            
            //Gather all of the shortfall data
            for (int i = 0; i < dbGoldmanSachsStmts_.length; i++) {
                // If we are subscribed to this database connection
                // then get the shortfall data.
                if (subscribedModels_.contains(dbGoldmanSachsConnectionStrings_[i])) 
                {
                    editable_ = true;
                    // Below 100 assets each asset is queried alone through the prepared statement,
                    // once per subscribed database; 40 assets across 3 databases means 120
                    // queries.
                    if (assets.size() < 100) {
                        for (Asset asset : assets) {
                            String id = asset.getIdentity();
                            Collection<Asset> updatedAssets = updateAssetData(
                                    Collections.singleton(asset),
                                    dbGoldmanSachsStmts_[i], id, id);
                            unloadedAssets.removeAll(updatedAssets);
                        }
                    } else {
                        // For 100 or more assets one range query per database covers the smallest
                        // to the largest asset under their natural ordering. Rows for assets
                        // outside the input are dropped in updateAssetData().
                        String minId = ((IdentifiableObject) Collections.min(assets)).getIdentity();
                        String maxId = ((IdentifiableObject) Collections.max(assets)).getIdentity();
                        Collection<Asset> updatedAssets = updateAssetData(assets,
                                dbGoldmanSachsStmts_[i], minId, maxId);
                        unloadedAssets.removeAll(updatedAssets);
                    }
                }
            }
            // On exception handleFatalError() is called, and a DAOProcessingException from it is
            // rethrown as a RuntimeException; otherwise the set of unloaded assets is returned.
            return unloadedAssets;

        } catch(Exception e) {
            try {
                    handleFatalError(e.getMessage());
            } catch (DAOProcessingException ex2) {
                    throw new RuntimeException(ex2.getMessage(), e);
            }
        } finally {
            editable_ = false;
            ws_.setReferenceCountOn(origRefCount);
            inUse.compareAndSet(true, false);
        }
        return unloadedAssets;
    }
    
    /**
     * Loads the data into the Goldman Sachs shortfall model.
     * @param assets
     * @param ps
     * @param minId
     * @param maxId
     * @return Collection of assets that were found in the database, parsed successfully, and added to the model
     * @throws SQLException 
     */
    @SuppressFBWarnings
    private Set<Asset> updateAssetData(Collection<Asset> assets,
            PreparedStatement ps, String minId, String maxId)
            throws SQLException {
        HashSet<Asset> updatedAssets = new HashSet<>();
        ResultSet rs = null;
        PreparedStatement st = null;
        try {
            // A single asset uses the caller's prepared statement, which stays open for reuse; the
            // range statement is prepared on the same connection and closed in finally.
            if (assets.size() == 1) {
                //If we only have one asset then use the other statement
                Asset singleAsset = assets.iterator().next();
                ps.setString(1, singleAsset.getIdentity());
                rs = ps.executeQuery();
            } else {
                //Otherwise use the min and max query
                String assetQuery =  "SELECT * FROM SHORTFALL where axioma_id between ? and ?";
                st = ps.getConnection().prepareStatement("SELECT * FROM SHORTFALL where axioma_id between ? and ?");
                st.setString(1, minId);
                st.setString(2, maxId);
                rs = st.executeQuery();
            }
            // findColumn throws SQLException when any of the three columns is missing, before any
            // row is read.
            int axiomaIdColumnNumber = rs.findColumn(AXIOMA_ID_ATTIBUTE);
            int shortfallColumnNumber = rs.findColumn(SHORTFALL_ATTRIBUTE);
            int checksumColumnNumber = rs.findColumn(CHECKSUM_ATTIBUTE);
           
            //Loop through each one
            while (rs.next()) {
                // Called for each row read.
                updateConnectionManager();
                // A row is used only if the workspace knows its id and the asset is in the
                // requested collection, which filters the extra rows a range query returns.
                String currentAxiomaID = rs.getString(axiomaIdColumnNumber);
                Asset currentAsset = ws_.getAsset(currentAxiomaID);
                //Only if we can find the asset and the asset is in our list.
                if (currentAsset != null && assets.contains(currentAsset)) {
                    String currentShortfall = rs.getString(shortfallColumnNumber);
                    
                    // The checksum column is read as text and parsed; a null or non-numeric value
                    // throws NumberFormatException, which ends the whole load.
                    long currentChecksum = Long.parseLong(rs.getString(checksumColumnNumber));
                    gsShortfallModel_.setShortfallInfo(currentAsset, currentShortfall, currentChecksum);
                    updatedAssets.add(currentAsset);
                } 
            }
        } finally {
            // The result set and the range statement are closed even when reading fails; the
            // caller's statement is not closed here.
            if ( rs != null )
            {
                rs.close();
            }
            if ( st != null )
            {
            st.close();
            }
        }
        return updatedAssets;
    }
    
    /**
     * Closes all the Goldman Sachs database connections.
     */
    @Override
    protected synchronized void closeDBConnections()
    {
        //Not initialized just return
        if (dbGoldmanSachsConns_ == null) {
            return;
        }

        // Only subscribed regions are released; slots that never connected are skipped. The
        // subscription list itself is kept, so the next connect can reuse it.
        for (int i = 0; i < dbGoldmanSachsConns_.length; i++) {
            if (subscribedModels_.contains(dbGoldmanSachsConnectionStrings_[i])) {
                releaseModel(i);
            }
        }
    }

    private void releaseModel(int i) {
        try {
            // The statement is closed only while its connection is still valid. SQL errors in
            // either close step become warnings, so the remaining steps and slots still run.
            if (validConnection(dbGoldmanSachsConns_[i]) && dbGoldmanSachsStmts_[i] != null) {
                dbGoldmanSachsStmts_[i].close();
            }
        } catch (SQLException ex) {
            handleWarning("Error closing prepared statements: " + ex.getMessage());
        }
        try {
            returnConnection(dbGoldmanSachsConns_[i]);
        } catch (SQLException ex) {
            handleWarning("Error closing model database connection: " + ex.getMessage());
        }
        closeDatabase(dbGoldmanSachsConnectionStrings_[i]);
        // Clearing both slots makes the next connect call open a new connection and statement for
        // this region.
        dbGoldmanSachsConns_[i] = null;
        dbGoldmanSachsStmts_[i] = null;
    }
    
    /**
     * Returns the number of subscribed models.
     * @return 
     */
    public int getSubscribedModels() {
        // Returns a count, not the list.
        return subscribedModels_.size();
    }    
    
    /**
     * Force unload of the data
     */
    @Override
    public void unloadProvider() {
        super.unloadProvider();

        // All per-region state and the model reference are dropped. A later load needs
        // initialize() again, which reallocates the arrays.
        dbGoldmanSachsConns_ = null;
        dbGoldmanSachsStmts_ = null;
        gsShortfallModel_ = null;
        dbGoldmanSachsConnectionStrings_ = null;
        subscribedModels_ = null;
    }
    
    @Override
    public ExternalReference getExternalReference() {
        return daoRef_;
    }
    
    /**
     * Both editable checks report the same flag, which assetsAdded() sets during loading and
     * rollBack() sets while destroying.
     */
    @Override
    public boolean isDataElementsEditable() {
        return editable_;
    }
    
    @Override
    public boolean isDataElementValuesEditable() {
        return editable_;
    }

    @Override
    public boolean isDiffEnabled() {
        return false;
    }    
    
    public DataProvider getDataProvider()
    {
        return this;
    }
    
    @Override
    public void setProperties(Properties props) {

        // The given properties become the defaults of a new Properties object, so lookups fall
        // through to them and later changes to them remain visible.
        props_ = new Properties(props);

        // An existing external reference is pointed at the new properties; without one, only this
        // provider sees them.
        if(daoRef_ != null) {
           daoRef_.setReferenceProperties(props_);
        }
     }

}
