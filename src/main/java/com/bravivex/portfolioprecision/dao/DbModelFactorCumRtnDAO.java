package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.dao.DAOParameters;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.bravivex.portfolioprecision.providers.DataProvider;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * This is a DAO to compute period factor returns from the factor cumulative returns
 * of the current period and next period model databases.
 * It relies on the Meta data found in the DbMeta database.  
 */
@NotThreadSafe
public class DbModelFactorCumRtnDAO extends DbModelProviderDAO {
    /**
    * Property to specify the next period's date 
    */
    public final static String NEXT_PERIOD_DATE = "next-period-date";
    /**
     * When set, the date parameters are derived again from the next period date before the
     * next-period database names are built.
     */
    public final static String NEXT_PERIOD_DATE_FORMAT = "next-period-date-format";

    private final static Map<String, DAOPropertyType> propTypes = new HashMap<String, DAOPropertyType>();
    private final static Map<String, String> propsReq;
    private final static Map<String, String> propsRes;
    private final static Map<String, String> propsOpt;
    static {
        propTypes.put("dbmeta", DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
        propTypes.put("dbmodel", DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
        propTypes.put(NEXT_PERIOD_DATE, DAOPropertyType.DefaultTypes.DATE);
        propTypes.put(NEXT_PERIOD_DATE_FORMAT, DAOPropertyType.DefaultTypes.DATE_FORMAT);
        propTypes.put("period-date", DAOPropertyType.DefaultTypes.DATE);
        propTypes.put("selected-riskmodels", DAOPropertyType.DefaultTypes.ANY_STRING);

        propsRes = new LinkedHashMap<String, String>();
        propsReq = new LinkedHashMap<String, String>();
        // Only the model database is required. The next period date is checked later, in
        // initialize.
        propsReq.put("dbmodel", "Risk model database");
        propsOpt = new LinkedHashMap<String, String>();
    }

    /**
     * Next Period database connection information.  may be null if connections have been closed
     */
    private String[] dbModelsNext_;
        
    /**
     * Next Period Database connection information.  May be null if connections have been closed
     */
    private String[] modelNamesNext_;
    
    /**
     * Connection information for database linking.  May be null if database is disconnected.  Is null before the database connects and is immediately after it disconnects.
     * Can have an element set to null when the associated database connection is closed
     */
    private Connection[] dbModelConnsNext_ = null;
    
    /**
     * Models Subscribed to the: Next Period database connection information
     */
    private List<String> subscribedModelsNext_ = new ArrayList<String>();
    
    /**
    * Next period date as provided from the property file
    */
    private String nextPeriodDateStr_;
    
    /**
    * Next period date conversion format as provided from the property file for "date" parameters
    */
    private String nextPeriodDateFormat_;

    
    /**
    * The next period factor's cumulative returns .
    * <br>
    * This is the array of Maps as Factors to FactorCumRtn : indexed by model ID.
    * <br>
    * Each Factor's cum return is mapped to its name (ie as the key)
    */
    private Map<String, Double>[] nextPeriodFactorCumRtn_;
    


    /**
    * The Metagroup names for the generated data
    */
    public final static String PERIOD_RETURNS = "Period Returns";

    /**
    * Constructor
    */
    public DbModelFactorCumRtnDAO() {
        super(propTypes, propsReq, propsRes, propsOpt);
    }

    /**
    * Initialization routine
    */    
    @Override
    protected void initialize() {
        super.initialize();
        
        // Obtain all the risk models
        this.getSelectedRiskModels();
        
        // Next Period Date Specific variables
        this.nextPeriodDateStr_ = this.props_.getProperty(NEXT_PERIOD_DATE);
        this.nextPeriodDateFormat_ = this.props_.getProperty(NEXT_PERIOD_DATE_FORMAT);
        
        // Check for valid date
        if ((this.nextPeriodDateStr_ == null) || (this.nextPeriodDateStr_.trim().length() != 8)) {
            try {
                this.handleInvalidPropertyValue(NEXT_PERIOD_DATE, this.nextPeriodDateStr_);
            } catch (DAOProcessingException ex) {
                // Propagate the exception since it severely impacts the operation and doesn't make sense without this information
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }
    }

    /**
    * Method to create data elements from the returned data
    */    
    @Override
    public Collection<WorkspaceElement> createDataElements() {  

        createdElements_ = new ArrayList<WorkspaceElement>();
        
        // Mark this provider instance as in use
        inUse.compareAndSet(false, true);
        
        // Connect to the current period databases
        super.connectToDatabases();

        // Figure out the params and re-substitute in non Next Period Properties
        if (this.nextPeriodDateFormat_ != null) {
            // From here on props_ holds next-period substitutions for the rest of this instance's
            // use, including the "dbmodel" value used for connection strings.
            super.updateParamProperties(this.nextPeriodDateStr_, this.nextPeriodDateFormat_);
            props_ = DAOParameters.getSubstitutedProperties(this.unsubstitutedprops_, this.params_);
        }        
        
        // Connect to Next Period Database
        connectToNextPeriodDatabases();
        
        // If we have a non-zero # of databases for the next period
        if(this.subscribedModelsNext_.size() > 0) {
            try {
                // Load Factor Cum return
                super.loadFactorCumReturns();

                // Load Next Period Factor Cum return
                this.loadNextPeriodFactorCumReturns();
                
                // Create the period returns Metagroup
                this.createPeriodReturnsMG();
                
            }catch(Exception ex) {
                ws_.getLogger().error(ex);
                
                // Try to roll back the connections
                this.rollBack();
                
                // The in-use flag is cleared before handleFatalError, because that call may throw
                // and skip the code below.
                inUse.compareAndSet(true, false);
                try {
                    this.handleFatalError(ex.getMessage());
                } catch (DAOProcessingException ex2) {
                    closeDBConnections();
                    throw new RuntimeException(ex2.getMessage(), ex);
                }
            } 
        }
        
        // Mark this provider instance as no longer in use
        inUse.compareAndSet(true, false);
        
        // Close connections
        closeDBConnections();
        
        return createdElements_;
    }
    
    /**
    * Method to load the cumulative returns for the "next period" factors
    */    
    private void loadNextPeriodFactorCumReturns() throws SQLException {
        
        //
        // Obtain the next period factor information for the particular model
        //
        for(int i = 0; i < this.dbModelConnsNext_.length; i++) {
            // Only models with an open next-period connection are read. The other array slots stay
            // null.
            if(this.subscribedModelsNext_.contains(dbModelsNext_[i])) {                 
                this.nextPeriodFactorCumRtn_[i] = new HashMap<String, Double>();
                String query = "SELECT name, cumulative_return FROM FACTOR";
                try (Statement st = this.dbModelConnsNext_[i].createStatement();
                        ResultSet rs = st.executeQuery(query);) {
                    while(rs.next()) {
                        updateConnectionManager();
                        String factorName = rs.getString(1);
                        double value = rs.getDouble(2);
                        // Null cumulative returns are left out, so a missing key later means no
                        // usable next-period value.
                        if(!rs.wasNull()) {
                            this.nextPeriodFactorCumRtn_[i].put(factorName, new Double(value));
                        }
                    }
                }
            }
        }
        
        //
        // Create the currency maps
        //
        AssetProvider assetProvider = this.ws_.getAssetProvider();
        boolean isConnectedToDerbyData = assetProvider instanceof DbMasterProviderDAO;
        String[] dbMasterFileNames = null;
        if (isConnectedToDerbyData) {
            DbMasterProviderDAO dbMasterProvider = (DbMasterProviderDAO) assetProvider;
            // The next-period currency map is built only for a DbMasterProviderDAO asset provider
            // and only when master file names were found.
            dbMasterFileNames = dbMasterProvider.getMasterFileNames(this.nextPeriodDateStr_, this.nextPeriodDateFormat_).getMasterFileNamesAsArray();
            
            if (dbMasterFileNames != null) {
                dbMasterProvider.createNextPeriodCurrencyMap(dbMasterFileNames, this.nextPeriodDateStr_, this.nextPeriodDateFormat_);                
            }            
        }        
    }
       
    /**
    * Method to create the MetaGroups for each model with period returns
    */    
    private void createPeriodReturnsMG() {

        FactorRiskModel frm;
        String rmName, prefix;
        RiskfactorGroup rfg = null;
        Metagroup returnsMG;
        Double factorCumRtn, nextPeriodfactorCumRtn, 
        baseCurrencyFactorCumRtn, baseCurrencyextPeriodFactorCumRtn;
        double periodFactorReturn;
        
        // Get the currency factor names from the provider that is not null (ie by looking at all providers)
        Collection<DataProvider> allDataProviders = ws_.getDataProviders();
        DbModelProviderDAO dbModelProviderDAO;
        DataProvider currentDataProvider;
        HashSet<String> currentFactorNames, allCurrencyFactorNames = null;
        // The currency factor names come from the first DbModelProviderDAO that has a non-null
        // set. If there is none, no factor is treated as a currency factor.
        for (Object element : allDataProviders) {
            currentDataProvider = (DataProvider) element;
            if (currentDataProvider instanceof DbModelProviderDAO) { //if found: get the currency factor names
                dbModelProviderDAO = (DbModelProviderDAO) currentDataProvider;
                currentFactorNames = dbModelProviderDAO.getAllCurrencyFactorNames();
                if (currentFactorNames != null) {
                    allCurrencyFactorNames = currentFactorNames;
                    break;
                }
            }
        }

        // Index i lines up across modelNames_, modelNamesNext_, dbModelsNext_, factorCumRtn_ and
        // nextPeriodFactorCumRtn_, because all of them are sized from modelNames_.
        for(int i = 0; i < this.dbModelConnsNext_.length; i++) {
                if(this.subscribedModelsNext_.contains(dbModelsNext_[i])) {
                                        
                    rmName = this.modelNamesNext_[i];
                    
                    // Look up the risk model
                    frm = (FactorRiskModel)ws_.getRiskModel(rmName);
                    if(frm == null) {
                        this.handleWarning("Risk model " + rmName + " not found");
                        continue;
                    }
                    prefix = frm.getIdentity() + ".";
                    
                    returnsMG = new Metagroup(ws_, prefix + PERIOD_RETURNS, "Period returns for risk model " + rmName + " from " + dateStr_ + " to " + this.nextPeriodDateStr_, date_);
                    this.createdElements_.add(returnsMG);
                    
                    String baseCurrencyCode = ws_.getBaseCurrencyCode();
                    // The base currency code is looked up as a factor name. If it is absent in
                    // either period, currency factors fall back to the unconverted formula.
                    baseCurrencyFactorCumRtn = factorCumRtn_[i].get(baseCurrencyCode);
                    baseCurrencyextPeriodFactorCumRtn = nextPeriodFactorCumRtn_[i].get(baseCurrencyCode);
                    
                    // Compute the period return of each current period factor
                    for(String currPeriodFactorName : this.factorCumRtn_[i].keySet()) {  

                        // Find the corresponding risk factor group
                        rfg = frm.getRiskfactorGroup(currPeriodFactorName);
                        // Factors with no risk factor group in the model are skipped without a
                        // warning.
                        if(rfg == null) {
                            continue;
                        }

                        // Obtain the Factor's cumulative returns of this period and the next period
                        factorCumRtn = factorCumRtn_[i].get(currPeriodFactorName);
                        nextPeriodfactorCumRtn = nextPeriodFactorCumRtn_[i].get(currPeriodFactorName);

                        // Warn when a currency factor doesn't exist in the next period                        
                        boolean isCurrencyFactor = false; 
                        if (allCurrencyFactorNames != null) {
                            isCurrencyFactor = allCurrencyFactorNames.contains(currPeriodFactorName);
                        }
                        // This is true both when the factor is absent in the next period and when
                        // its next-period return was null.
                        boolean doesNotExistInNextPeriod = (nextPeriodfactorCumRtn == null) ? true : false;
                        if (isCurrencyFactor && doesNotExistInNextPeriod) {
                            this.handleWarning("Currency Factor " + currPeriodFactorName + " does not exist in next Period");
                        }

                        if ((factorCumRtn != null) && (nextPeriodfactorCumRtn != null)) {                        

                            double c1 = factorCumRtn.doubleValue(); // Current period factor's cumulative return
                            double c2 = nextPeriodfactorCumRtn.doubleValue(); // Next period factor's cumulative return

                            // Perform currency conversion as needed
                            if (!isCurrencyFactor || baseCurrencyFactorCumRtn == null || baseCurrencyextPeriodFactorCumRtn == null) {
                                // Period return in percent. For example, c1 = 1.25 and c2 = 1.30
                                // give (1.04 - 1) * 100 = 4.0. A c1 of 0 gives Infinity or NaN,
                                // which is added as it is.
                                periodFactorReturn = ((c2 / c1) - 1) * 100.0;
                                returnsMG.addGroup(rfg, periodFactorReturn);
                            } else {
                                double b1 = baseCurrencyFactorCumRtn.doubleValue(); // Current period Base Currency Factor's cumulative return
                                double b2 = baseCurrencyextPeriodFactorCumRtn.doubleValue(); // Next period Base Currency Factor's cumulative return

                                // A currency factor's return is taken relative to the base
                                // currency. For example, c1 = 1.25, c2 = 1.30, b1 = 1.10 and b2 =
                                // 1.155 give (1.04 / 1.05 - 1) * 100 ≈ -0.952.
                                periodFactorReturn = (((c2 / c1) / (b2 / b1)) - 1) * 100.0;
                                returnsMG.addGroup(rfg, periodFactorReturn);
                            }
                        } else {
                            // This branch is reached when either cumulative return is missing.
                            this.handleWarning("Risk factor group " + currPeriodFactorName + " not found");
                        }
                    }                     
                }                                                                                           
        }
    }      
    
    /**
    * Method to connect to the next period meta and model databases
    */     
    private void connectToNextPeriodDatabases() {
        try {
            this.connectToNextPeriodMetaDatabase();
            this.connectToNextPeriodModelDatabases();
        } catch (Exception ex) {
            try {
                // A failure in either step goes to handleFatalError. If that returns without
                // throwing, createDataElements continues with whatever state was built.
                this.handleFatalError(ex.getMessage());
            } catch (DAOProcessingException ex2) {
                closeDBConnections();
                throw new RuntimeException(ex2.getMessage(), ex);
            }
        }
    }

    /**
    * Method to connect to the Next Period Database Connection
    * <br>
    * This will look up the next period model regions using the Provider property "next-period-date".
    * @throws IOException 
    */    
    private synchronized void connectToNextPeriodMetaDatabase() throws IOException {

        List<String> allModelNamesInNextPeriodDatabase;
        
        // The next-period lists are built only once per instance, until unloadProvider sets them
        // back to null.
        if(this.modelNamesNext_ == null) {
            // Update with region names by looking at the next period Date Regions
            allModelNamesInNextPeriodDatabase = MetaHelper.getRegionNames(this.ws_, this.props_.getProperty(NEXT_PERIOD_DATE),
                    this.selectedRiskModels_, this.props_.getProperty("dbmodel"));

            // Create "Next Period" DbModel Connection List
            this.createNextPeriodDbModelConnectionList(allModelNamesInNextPeriodDatabase);
        }
    }

    /**
    * Method to create next period database model connection list for proper 
    * database access of the top-level database Connection (DbModelConnsNext_)
    */      
    private void createNextPeriodDbModelConnectionList(List<String> allModelNamesInNextPeriodDatabase) {        
        // The arrays are sized to modelNames_ so that their indices match the current-period
        // arrays.
        modelNamesNext_ = new String[this.modelNames_.length];
        this.dbModelsNext_ = new String[this.modelNames_.length];
        this.dbModelConnsNext_ = new Connection[this.modelNames_.length];
        this.nextPeriodFactorCumRtn_ = new HashMap[this.modelNames_.length];

        boolean bDebug = this.isDebugEnabled();
        for (int i = 0; i < this.modelNames_.length; i++) {

            // If the modelNames subscribed for the previous period exists as a "region" in the next period meta database,
            // then create the "DbModelConnectionString" for the next period
            if (allModelNamesInNextPeriodDatabase.contains(this.modelNames_[i])) {
                this.modelNamesNext_[i] = this.modelNames_[i];
                // The connection string is built from the file name "<dbmodel>-<model>-<next
                // period date>.jar".
                this.dbModelsNext_[i] = this.getConnectionString(this.props_.getProperty("dbmodel") + "-" + this.modelNames_[i] + "-" + this.nextPeriodDateStr_ + ".jar", "DbModel-" + this.modelNames_[i]);
            } else {
                // The model is set to null, with a debug message, if the model is not a region name in the next period
                this.modelNamesNext_[i] = null;
                this.dbModelsNext_[i] = null;

                if (bDebug) {
                    this.debug("Cannot compute Period Returns" + " because region \"" + this.modelNames_[i] + "\" does not exist as a Region in the Next Period DbMeta derby database.");
                }
            }

            // Make sure the Next Period Model Database Connections are properly initialized in this methods
            this.dbModelConnsNext_[i] = null;
            this.nextPeriodFactorCumRtn_[i] = null;
        }
    }    
    
    /**
    * Method to connect to the Next Period database model connections
    * <br>
    * Only models subscribed (ie with matching regions and selected models are connected)
    */    
    private synchronized void connectToNextPeriodModelDatabases() {
        for(int i = 0; i < this.dbModelConnsNext_.length; i++) {
            try {
                if((this.dbModelConnsNext_[i] == null) || !validConnection(this.dbModelConnsNext_[i])) {
                    // Conditions to test for model that may be ignored
                    // 1 - A filter by name was created, but this model is not within that list
                    if((this.selectedRiskModels_ == null) || (this.selectedRiskModels_.size() <= 0) || (this.selectedRiskModels_.contains(this.modelNamesNext_[i]))) {
                        // This is null for models that are not a region in the next period, so
                        // those models get no connection.
                        if(this.dbModelsNext_[i] != null) {
                            this.dbModelConnsNext_[i] = this.getConnection(this.dbModelsNext_[i]);                            
                            this.dbModelConnsNext_[i].setReadOnly(true);
                            
                            // This list holds connection strings, not model names. The contains
                            // check keeps reconnections from adding duplicates.
                            if(!this.subscribedModelsNext_.contains(this.dbModelsNext_[i])) {
                                this.subscribedModelsNext_.add(this.dbModelsNext_[i]);
                            }                            
                        }
                    }
                }
            } catch (SQLException ex) {
                // A failed connection is only logged. The entry is then not added to
                // subscribedModelsNext_, so later steps skip it.
                if (this.isDebugEnabled()) {
                    this.debug("Problem connecting to " + this.dbModelsNext_[i]);
                }
            }
        }
        
        this.updateConnectionManager();
    }

    @Override
    protected synchronized void closeDBConnections() {
        
        // Close this period connections
        super.closeDBConnections();
            
        // Close Next Period Managed Database Connection List
        if(this.dbModelConnsNext_ == null) {
            return;
        }
        for(int i = 0; i < this.dbModelConnsNext_.length; i++) {

            // Only subscribed models have open connections
            if(this.subscribedModelsNext_.contains(this.dbModelsNext_[i])) {
                // A failure while returning the connection only gives a warning, and the database
                // is still closed.
                try {
                    returnConnection(dbModelConnsNext_[i]);
                } catch (SQLException ex) {
                    handleWarning("Error closing model database connection: " + ex.getMessage());
                }
                closeDatabase(this.dbModelsNext_[i]);
                this.dbModelConnsNext_[i] = null;
                this.subscribedModelsNext_.remove(this.dbModelsNext_[i]);
            }
        }
    }
    

    
    /**
    * Specifies that this provider does not need to be notified of added assets
    */
    @Override
    public boolean assetAdded(Asset asset) {
        return false;
    }

    /**
    * Assets added method
    */        
    @Override
    public Collection<Asset> assetsAdded(Collection<Asset> assets) {
        // nothing for us to do with asset
        return assets;
    }

    /**
    * Method to remove pointers when not needed
    */        
    @Override
    public void unloadProvider() {
        super.unloadProvider();
        // Clearing modelNamesNext_ makes connectToNextPeriodMetaDatabase build the next-period
        // lists again.
        this.dbModelsNext_ = null;
        this.modelNamesNext_ = null;
        this.dbModelConnsNext_ = null;
        this.subscribedModelsNext_ = new ArrayList<String>();
        this.nextPeriodDateStr_ = null;
        this.nextPeriodFactorCumRtn_ = null;    
    }
}
