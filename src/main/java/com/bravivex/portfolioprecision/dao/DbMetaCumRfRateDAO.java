/*
 * Supplies per-currency risk-free rates for the next period to a workspace. process checks and
 * stores the properties, attaches the logger and registers the provider with the workspace.
 * initialize then reads and checks the next-period date and re-substitutes the properties for that
 * date. If the workspace's asset provider is a DbMasterProviderDAO, it builds that provider's
 * next-period currency map and takes its risk-free rate table. createDataElements reads the map
 * that initialize filled, so it depends on initialize having run first.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOParameters;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.providers.AssetProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class DbMetaCumRfRateDAO extends DbProviderDAO {

    public final static int DB_VERSION_1 = 1;
    public final static int DB_VERSION_2 = 2;

    public static final String DB_MASTER = "dbmaster";
    public final static String NEXT_PERIOD_DATE = "next-period-date";
    public final static String NEXT_PERIOD_DATE_FORMAT = "next-period-date-format";

    /**
     * Maps each property name this provider accepts to its value type. These maps go to the
     * superclass constructor and drive property validation.
     */
    private static final Map<String, DAOPropertyType> propTypes = new HashMap<String, DAOPropertyType>();
    private static final Map<String, String> propsReq;

    private static final Map<String, String> propsRes;
    private static final Map<String, String> propsOpt;
    static {
        propTypes.put("dbmeta", DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
        propTypes.put(DB_MASTER, DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
        propTypes.put(NEXT_PERIOD_DATE, DAOPropertyType.DefaultTypes.DATE);
        propTypes.put(NEXT_PERIOD_DATE_FORMAT, DAOPropertyType.DefaultTypes.DATE_FORMAT);
        propTypes.put("period-date", DAOPropertyType.DefaultTypes.DATE);

        propsRes = new LinkedHashMap<String, String>();
        // No property is required, so validation cannot fail because a key is missing.
        propsReq = new LinkedHashMap<String, String>();

        propsOpt = new LinkedHashMap<String, String>();
        // The master database path is the only optional property that is listed.
        propsOpt.put(DB_MASTER, "Master database");

    }

    // Final riskfreeRate Data
    private HashMap<String, Double> allRiskFreeCurrencyRates_ = new HashMap<String, Double>();
    private String nextPeriodDateFormat_;

    public DbMetaCumRfRateDAO() {
        super(propTypes, propsReq, propsRes, propsOpt);
    }

    @Override
    public void process(Properties props, Workspace ws, ProcessingInfo pi) throws DAOProcessingException {
        // Resets the error and warning counters so that each run counts from zero.
        super.resetErrorWarningCount();

        super.validateProperties(props);

        // Keeps the raw properties so that initialize can substitute them again with the
        // next-period parameters.
        unsubstitutedprops_ = props;
        props_ = props;

        if (pi != null) {
            setTargetLogger(pi.getLogger());
        }

        // Register the data provider with the workspace
        ws.addDataProvider(this);
    }

    @Override
    protected void initialize() {

        boolean bDebug = this.isDebugEnabled();

        // Next Period Date Specific variables
        String nextPeriodDateStr = this.props_.getProperty(NEXT_PERIOD_DATE);
        this.nextPeriodDateFormat_ = this.props_.getProperty(NEXT_PERIOD_DATE_FORMAT);

        // Check for valid date
        if ((nextPeriodDateStr == null) || (nextPeriodDateStr.trim().length() != 8)) {
            try {
                // initialize declares no checked exceptions, so a rejection from the handler is
                // wrapped in a RuntimeException. If the handler returns normally, execution goes
                // on with the value as given.
                this.handleInvalidPropertyValue(NEXT_PERIOD_DATE, nextPeriodDateStr);
            } catch (DAOProcessingException ex) {
                // Propagate the exception since it severely impacts the operation and doesn't make sense without this information
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }

        // Figure out the params and re-substitute in non Next Period Properties
        if (this.nextPeriodDateFormat_ != null) {
            // The parameters are rebuilt only when a date format is given. Otherwise props_ keeps
            // the values substituted by process.
            super.updateParamProperties(nextPeriodDateStr, this.nextPeriodDateFormat_);
            props_ = DAOParameters.getSubstitutedProperties(this.unsubstitutedprops_, this.params_);
        }

        AssetProvider assetProvider = this.ws_.getAssetProvider();
        // Only a database master asset provider can supply rates. With any other provider the map
        // stays empty and createDataElements adds nothing.
        boolean isConnectedToDerbyData = assetProvider instanceof DbMasterProviderDAO;
        String[] dbMasterFileNames = null;
        if (isConnectedToDerbyData) {
            DbMasterProviderDAO dbMasterProvider = (DbMasterProviderDAO) assetProvider;

            // The master file names are looked up for the next period date
            dbMasterFileNames = dbMasterProvider.getMasterFileNames(nextPeriodDateStr, this.nextPeriodDateFormat_).getMasterFileNamesAsArray();

            boolean nextPeriodCurrencyInfoExists_ = false;
            // The master file names found for the next-period date pass straight into the currency
            // map build. Its boolean result decides whether any rates are taken.
            nextPeriodCurrencyInfoExists_ = dbMasterProvider.createNextPeriodCurrencyMap(dbMasterFileNames, nextPeriodDateStr, this.nextPeriodDateFormat_);
        
            // If no next-period currency information exists, the map created with the field
            // (empty) is kept.
            if (nextPeriodCurrencyInfoExists_) {
               allRiskFreeCurrencyRates_ = dbMasterProvider.createRiskFreeCurrencyRateInformation();
            }
        }

        if (bDebug) {
            this.debug("All Currency Info in allRiskFreeCurrencyRates_: ");
            for (java.util.Map.Entry<String, Double> entry : allRiskFreeCurrencyRates_.entrySet()) {
                double currentPeriodRfRate = entry.getValue();
                this.debug("currentCurrencyCode = " + entry.getKey());
                this.debug("currentPeriodRfRate = " + currentPeriodRfRate);
            }
        }
    }

    @Override
    public Collection<WorkspaceElement> createDataElements() {
        // No elements are ever added to this list, so callers receive it empty. The rates go
        // directly into the workspace instead.
        createdElements_ = new ArrayList<WorkspaceElement>();

        // Create workspace elements
        for (java.util.Map.Entry<String, Double> entry : allRiskFreeCurrencyRates_.entrySet()) {
            double currentPeriodRfRate = entry.getValue();
            // The currency code is the key and the rate is the value. A code that repeats across
            // calls is passed again to addRiskFreeRate.
            ws_.addRiskFreeRate(entry.getKey(), currentPeriodRfRate);
        }
        return createdElements_;
    }

    @Override
    public void unloadProvider() {
        // Do any de-registration/cleanup, nulling out of variables necessary
        // here
        super.unloadProvider();
        // After unloading the map is null, so rates cannot be read again until initialize replaces
        // it.
        allRiskFreeCurrencyRates_ = null;
    }

    @Override
    public boolean assetAdded(Asset asset) {
        // No metadata required
        return false;
    }

    @Override
    public Collection<Asset> assetsAdded(Collection<Asset> assets) {
        return assets;
    }

}
