/*
 * Loads factor risk models from one or more per-region model databases into a workspace, then
 * fills per-asset data as assets are added. process only validates and stores properties and
 * registers the provider. createDataElements resolves the model list and opens one connection per
 * model; for each model it builds the FactorRiskModel, its beta, risk and estimation-universe
 * groups, the factor-type and classification metagroups and an industry-source text group.
 * assetsAdded later queries each model's CHARACTERISTIC and EXPOSURE tables, then its specific
 * covariances, and recomputes total risk. Per-model arrays share one index; the factor arrays are
 * scratch state rewritten for each model in turn.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Analytics;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ITextGroup;
import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.TextGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
 * Allows data to be imported from a database whose format is defined by Axioma.
 * This provider parses risk model data from the model databases and loads all
 * the information it can into risk models. The information is then available
 * in FactorRiskModel instances.
 *
 * @see FactorRiskModel
 */
@NotThreadSafe
public class DbModelProviderDAO extends DbProviderWithSelectedRiskModelsDAO {

    /**
     * Property key for the risk model database.
     */
    public static final String DB_MODEL = "dbmodel";

    /**
     * name of the class
     */
    public static final String CLASS_NAME = "com.bravivex." +
            "portfolioprecision.dao.DbModelProviderDAO";

    /**
     * The string "Currency" in a factor type.
     */
    public static final String CURRENCY_RISK_TYPE = "Currency";

    /**
     * This optional property indicates whether to create the returns Classification.
     */
    public static final String CREATE_RETURNS_CLASSIFICATION = "create-returns-classification";

    /**
     * This optional property indicates whether to only load selected risk models.
     */
    public static final String USE_SELECTED_RISKMODELS = "use-selected-riskmodels";

    /**
     * Table whose presence, checked through database metadata, decides whether specific
     * covariances are loaded for a model.
     */
    private static final String SPECIFIC_COVARIANCE_TABLE = "SPECIFIC_COVARIANCE";

    /**
     * Maps each property this provider accepts to its value type; the default constructor passes
     * it, with the three description maps, to the base class.
     */
    private static final Map<String, DAOPropertyType> propTypes
            = new HashMap<>();
    /**
     * Description maps for the base class: required properties, properties required by the
     * resource, and optional ones; LinkedHashMap keeps the entries in insertion order.
     */
    private static final Map<String, String> propsReq;
    private static final Map<String, String> propsRes;
    private static final Map<String, String> propsOpt;

    /**
     * The name of the text group holding the industry source of each asset
     */
    public static final String INDUSTRY_SOURCE_GROUP_NAME = "IndustrySource";
    /**
     * The description of the text group holding the industry source of each asset
     */
    public static final String INDUSTRY_SOURCE_GROUP_DESC = "Industry Source for Each Asset";

    static {
        // The dbmeta and period-date types are registered here but appear in neither the required
        // nor the optional description map.
        propTypes.put("dbmeta",
                DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
        propTypes.put(DB_MODEL,
                DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
        propTypes.put(
                "period-date",
                DAOPropertyType.DefaultTypes.DATE);
        propTypes.put(
                CREATE_RETURNS_CLASSIFICATION,
                DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
        propTypes.put(
                USE_SELECTED_RISKMODELS,
                DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
        propTypes.put(
                "selected-riskmodels",
                DAOPropertyType.DefaultTypes.ANY_STRING);


        // The resource map stays empty, and the model database is the only required property.
        propsRes = new LinkedHashMap<>();
        propsReq = new LinkedHashMap<>();
        propsReq.put(DB_MODEL, "Risk model database");

        // Make a map for the needed properties
        propsOpt = new LinkedHashMap<>();
        // Both flags are read later as strings: the returns flag is on unless set to false, and
        // the selection flag is off unless set to true.
        propsOpt.put(CREATE_RETURNS_CLASSIFICATION, "Create returns classification");
        propsOpt.put(USE_SELECTED_RISKMODELS, "Only load Selected Risk Models");
        propsOpt.put("selected-riskmodels", "Selected Risk Models");
    }

    /**
     * Set at the start of each createDataElements call from the use-selected-riskmodels property;
     * only the text true, in any case, turns it on.
     */
    private boolean onlyLoadSelectedModels_ = false;

    /**
     * Per-factor arrays for the model being processed, indexed by the row order of its FACTOR
     * table; readFactorTable reallocates and refills them for every model, so they only describe
     * the latest one.
     */
    private String[] factorNames_;
    private String[] factorDescs_;
    private int[] factorTypeIDs_;
    private String[] factorTypeNames_;
    private double[] factorReturns_;
    /**
     * Names of the factors whose type is the Currency type, rebuilt by populateMetagroup whenever
     * that type is read.
     */
    private HashSet<String> allCurrencyFactorNames_;
    /**
     * Id of the Currency factor type, recorded by populateMetagroup and read by the multi-currency
     * step of createDataElements; it keeps its previous value when a model has no Currency type.
     */
    private int currencyFactorTypeID_;

    /**
     * Connection string for each model, aligned by index with modelNames_; it is also the key
     * stored in subscribedModels_.
     */
    private String[] dbModels_;
    protected String[] modelNames_;

    /**
     * Per-model connection and the prepared lookups by asset id for the EXPOSURE and
     * CHARACTERISTIC tables; a slot is null until connectToModelDatabases opens it, and null again
     * after closeDBConnections.
     */
    private Connection[] dbModelConns_ = null;
    private PreparedStatement[] dbModelExpStmts_ = null;
    private PreparedStatement[] dbModelCharStmts_ = null;



    /**
     * For each model, maps the factor id used in EXPOSURE rows to that model's RiskfactorGroup;
     * createRiskModel fills it and updateExposureData reads it.
     */
    private Map<Integer, RiskfactorGroup>[] factorIDGroupMaps_ = null;

    /**
     * Connection strings of models whose connection opened at least once; every load and close
     * loop skips models missing from this list.
     */
    private List<String> subscribedModels_ = new ArrayList<>();
    /**
     * Maps each per-asset group made by createWSElements to the name of its model.
     */
    private Map<Group, String> groupModelMap_ = new HashMap<>();

    /**
     * Factor groups keyed by factor type name; the key has no model prefix, so a later model with
     * the same type name replaces the earlier entry.
     */
    private Map<String, Collection<RiskfactorGroup>> riskFactorGroups_ =
            new HashMap<>();

    /**
     * The factor cumulative returns where each mapping is between
     * a factor name and the factor's value.
     */
    protected Map<String, Double>[] factorCumRtn_ = null;

    /**
     * Name of the 'Predicted Beta' group.
     */
    public static final String PREDICTED_BETA = "Predicted Beta";

    /**
     * Name of the 'Historical Beta' group.
     */
    public static final String HISTORICAL_BETA = "Historical Beta";

    /**
     * Name of the 'Specific Risk' group.
     */
    public static final String SPECIFIC_RISK = "Specific Risk";

    /**
     * Name of the 'Total Risk' group.
     */
    public static final String TOTAL_RISK = "Total Risk";

    /**
     * Name of the ' Estimation Universe' assetset.
     */
    public static final String ESTIMATION_UNIVERSE = "Estimation Universe";

    /**
     * Name of the ' Estimation Universe Weight' group
     */
    public static final String ESTIMATION_UNIVERSE_WEIGHT =
            "Estimation Universe Weight";

    /**
     * Name of the ' Predicted Beta (Local, Hedged)' Group
     */
    public static final String PREDICTED_BETA_LOCAL_HEDGED =
            "Predicted Beta (Local, Hedged)";

    /**
     * Name of the ' Predicted beta (Local, Unhedged)' Group
     */
    public static final String PREDICTED_BETA_LOCAL_UNHEDGED =
            "Predicted beta (Local, Unhedged)";

    /**
     * Name of the ' Predicted Beta (Global, Unhedged)' Group
     */
    public static final String PREDICTED_BETA_GLOBAL_UNHEDGED =
            "Predicted Beta (Global, Unhedged)";

    /**
     * Name of the ' Historical Beta (Home)' Group
     */
    public static final String HISTORICAL_BETA_HOME = "Historical Beta (Home)";

    /**
     * Name of the ' Historical Beta (Trade)' Group
     */
    public static final String HISTORICAL_BETA_TRADE = "Historical Beta (Trade)";

    /**
     * CHARACTERISTIC column names for the optional beta variants; each matching group is created
     * and filled only when its column exists.
     */
    private final String COLUMN_HBETA_HOME = "hbeta_home";
    private final String COLUMN_HBETA_TRADE = "hbeta_trad";
    private final String COLUMN_PBETA_LOCAL_HEDGED = "pbeta_local_hedged";
    private final String COLUMN_PBETA_LOCAL_UNHEDGED = "pbeta_local_unhedged";
    private final String COLUMN_PBETA_GLOBAL_UNHEDGED = "pbeta_global_unhedged";

    /**
     * The 'Common Factors' group
     */
    public static final String COMMON_FACTORS = "Common Factors";

    /**
     * Creates a dbModel provider with the default property maps.
     */
    public DbModelProviderDAO() {
        // Passes the static maps, so every instance built this way shares them.
        super(propTypes, propsReq, propsRes, propsOpt);
    }

    /**
     * Creates a dbModel provider, but with the possibility of adding
     * to the property maps.
     *
     * @param propTypes map of available properties. Keys are the property names
     * and values are the types.
     * @param propsReq map of property names and descriptions of required
     * properties
     * @param propsRes map of property names and descriptions of properties
     * required by the resource
     * @param propsOpt map of property names and descriptions of optional
     * properties
     */
    public DbModelProviderDAO(final Map<String, DAOPropertyType> propTypes,
            final Map<String, String> propsReq,
            final Map<String, String> propsRes,
            final Map<String, String> propsOpt) {
        // The maps go to the base class as given, which lets a caller extend the accepted
        // properties.
        super(propTypes, propsReq, propsRes, propsOpt);
    }

    /**
     * Process properties
     *
     * @param props represents a list of properties
     * @param ws represents workspace
     * @param pi represents ProcessingInfo
     * @throws DAOProcessingException when inputs are wrong
     */
    @Override
    public void process(final Properties props, Workspace ws,
            final ProcessingInfo pi)
            throws DAOProcessingException {
        // Counters are reset and properties validated before anything is stored, so if
        // validateProperties throws, props_ is not replaced.
        super.resetErrorWarningCount();
        super.validateProperties(props);
        // The same Properties object serves as both the substituted and the unsubstituted set.
        this.props_ = props;
        this.unsubstitutedprops_ = props;

        // A null ProcessingInfo leaves the current logger in place.
        if (pi != null) {
            setTargetLogger(pi.getLogger());
        }

        // No database is opened here; connections are made later by createDataElements and
        // assetsAdded.
        ws.addDataProvider(this);
    }

    /**
     * Create Data Elements and add them to a workspace of a DbModelProvider
     * object
     * @return list of created elements
     */
    @Override
    public Collection<WorkspaceElement> createDataElements() {
        // A fresh list for each call collects the elements created for all models and is the
        // return value.
        createdElements_ = new ArrayList<>();

        // Marks the provider busy; both the normal end and the failure handler below clear the
        // flag again.
        inUse.compareAndSet(false, true);

        String useSelectedModelList = props_.getProperty(
                USE_SELECTED_RISKMODELS);

        // Only the text true, in any case, enables the selection; a missing or different value
        // loads all models.
        if (useSelectedModelList != null && useSelectedModelList.
                equalsIgnoreCase("true")) {
            onlyLoadSelectedModels_ = true;
        } else {
            onlyLoadSelectedModels_ = false;
        }

        if (onlyLoadSelectedModels_) {
            // Runs before connecting because connectToMetaDatabase and connectToModelDatabases
            // both read selectedRiskModels_.
            getSelectedRiskModels();
        }

        // Builds the per-model arrays on the first call and opens connections; failures are
        // reported through handleFatalError inside connectToDatabases.
        connectToDatabases();

        for (int i = 0; i < dbModelConns_.length; i++) {
            // A model whose connection never opened is not subscribed and is skipped.
            if (subscribedModels_.contains(dbModels_[i])) {
                // The factor-id map must exist before createRiskModel runs, because that method
                // fills this slot.
                factorIDGroupMaps_[i] = new HashMap<>();
                try {
                    // One statement is reused for the queries below; under JDBC, running a new
                    // query on a Statement closes its previous result set.
                    Statement statement = dbModelConns_[i].createStatement();
                    //Risk Model Object created
                    FactorRiskModel frm = createRiskModel(statement, i);
                    //All WS Elements created
                    createWSElements(frm.getIdentity() + ".",
                            modelNames_[i], statement);
                    // Classification has to follow createRiskModel and createWSElements, because
                    // leaf classification rows resolve by name to groups already in the workspace.
                    createRiskModelClassification(statement, frm);

                    boolean isMultiCurrency = false;
                    // Rebuilds the model file name the same way connectToMetaDatabase does, so the
                    // version found belongs to the file just loaded; for dbmodel m, model R and
                    // date string d the name is m-R-d.jar.
                    String currentModelFileName = props_.getProperty(
                            DB_MODEL) + "-" + modelNames_[i] + "-" + dateStr_ + ".jar";
                    DbVersion currentDbModelVersion =
                            findDbVersionNumber(currentModelFileName);
                    // Major and minor are checked separately: version 2.1 or 2.5 qualifies, while
                    // 2.0 and 1.9 do not.
                    isMultiCurrency = currentDbModelVersion.MAJOR >= 2
                            && currentDbModelVersion.MINOR >= 1;

                    if (isMultiCurrency) {
                        String prefix = frm.getIdentity() + ".";
                        ArrayList<RiskfactorGroup> allCurrencyGroups =
                                new ArrayList<>();
                        //get the base currency group name
                        String baseCurrencyGroupID = ws_.getBaseCurrencyCode();
                        RiskfactorGroup baseCurrencyFactorGroup = null;
                        // Collects every factor group of the Currency type for this model and
                        // picks the one whose name equals the base currency code.
                        for (int index = 0; index < factorTypeIDs_.length; index++) {
                            if (factorTypeIDs_[index] == currencyFactorTypeID_) {
                                String currentFactorGroupName = factorNames_[index];
                                RiskfactorGroup currentGroup = (RiskfactorGroup) ws_.getGroup(
                                        prefix + currentFactorGroupName);
                                allCurrencyGroups.add(currentGroup);
                                if (currentFactorGroupName.equals(
                                        baseCurrencyGroupID
                                )) {
                                    baseCurrencyFactorGroup = currentGroup;
                                }
                            }

                        }
                        if (baseCurrencyFactorGroup != null) {
                            // Converts the model to the workspace base currency using that
                            // currency group and all the currency groups.
                            frm.makeFactorRiskless(baseCurrencyFactorGroup,
                                    allCurrencyGroups);
                        } else {
                            // Without a matching currency factor, the model stays in its own base
                            // currency and loading continues with a warning.
                            handleWarning("Can't convert Risk Model \""
                                    + frm.getIdentity()
                                    + "\" to the base currency \""
                                    + ws_.getBaseCurrencyCode()
                                    + "\" because there is no such currency factor \""
                                    + baseCurrencyGroupID
                                    + "\".  All risk numbers will be reported relative to the Risk Model's base currency.");

                        }
                    }

                    // close previous statement object
                    statement.close();

                    //Get a new statement object instance
                    statement = dbModelConns_[i].createStatement();

                    // Runs on a new statement after the multi-currency step; any text group it
                    // creates is filled per asset in updateCharacteristicData.
                    createIndustrySourceTextGroup(statement, frm);
                    statement.close();
                } catch (Exception ex) {
                    // A failure in any step for a model calls rollBack, clears the busy flag and
                    // reports a fatal error; a DAOProcessingException from the handler is rethrown
                    // unchecked, and if the handler returns, the loop goes on to the next model.
                    rollBack();
                    inUse.compareAndSet(true, false);
                    try {
                        handleFatalError(ex.getMessage());
                    } catch (DAOProcessingException ex2) {
                        throw new RuntimeException(
                                ex2.getMessage(), ex);
                    }
                }
            }
        }
        inUse.compareAndSet(true, false);
        return createdElements_;
    }

    /**
     * Load the factor cumulative returns.
     *
     * @throws java.sql.SQLException if an error occurs when loading data.
     */
    protected void loadFactorCumReturns() throws SQLException {
        // Needs connectToMetaDatabase to have sized factorCumRtn_ and the connections to be open;
        // each subscribed model gets a fresh map from factor name to cumulative return, and rows
        // with a null return are left out.
        for (int i = 0; i < dbModelConns_.length; i++) {
            if (subscribedModels_.contains(dbModels_[i])) {
                factorCumRtn_[i] = new HashMap<>();
                String query = "SELECT name, cumulative_return FROM FACTOR";
                try (Statement st = dbModelConns_[i].createStatement();
                        ResultSet rs = st.executeQuery(query)) {
                    while (rs.next()) {
                        updateConnectionManager();
                        String factorName = rs.getString(1);
                        double value = rs.getDouble(2);
                        if (!rs.wasNull()) {
                            factorCumRtn_[i].put(factorName, new Double(
                                    value));
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the model's Factor Returns metagroup, weighting each factor group by its period
     * return from factorReturns_; it relies on the factor arrays still holding this model's data.
     */
    private void createReturnsMetagroup(FactorRiskModel frm) {
        String prefix = frm.getIdentity() + ".";
        Metagroup returnsMG = new Metagroup(ws_,
                prefix + "Factor Returns",
                "All factor returns", date_);
        createdElements_.add(returnsMG);
        for (int i = 0; i < factorNames_.length; i++) {
            RiskfactorGroup rfg = frm.getRiskfactorGroup(factorNames_[i]);
            returnsMG.addGroup(rfg, factorReturns_[i]);
        }
    }

    /**
     * Reads every FACTOR_TYPE row into a list and fills factorTypeNames_ by matching each type id
     * against factorTypeIDs_, so readFactorTable must run first. Example: a type row (3, Style)
     * with factorTypeIDs_ {3, 5, 3} sets entries 0 and 2 to Style, and entry 1 stays null unless a
     * type 5 row exists.
     */
    private ArrayList<FactorTypeInformation> readFactorTypeNames(Statement s)
            throws SQLException {
        ArrayList<FactorTypeInformation> allFactorTypeInformation =
                new ArrayList<>();
        String query = "SELECT * FROM FACTOR_TYPE";
        try (ResultSet rs = s.executeQuery(query)) {
            int col_name = rs.findColumn("name");
            int col_desc = rs.findColumn("description");
            int col_id = rs.findColumn("id");
            while (rs.next()) {
                updateConnectionManager();
                int factorTypeID = rs.getInt(col_id);
                String factorTypeName = rs.getString(col_name);
                String description = rs.getString(col_desc);
                FactorTypeInformation currentTypeInformation =
                        new FactorTypeInformation(factorTypeID,
                                factorTypeName, description);
                allFactorTypeInformation.add(currentTypeInformation);

                for (int i = 0; i < factorTypeIDs_.length; i++) {
                    if (factorTypeIDs_[i] == factorTypeID) {
                        factorTypeNames_[i] = factorTypeName;
                    }
                }
            }
        }
        return allFactorTypeInformation;
    }

    /**
     * Creates the model's Common Factors metagroup and, under it with weight 1.0, one metagroup
     * per factor type named by the model prefix and the type name.
     */
    private void readFactorTypesTable(ArrayList<FactorTypeInformation>
            allFactorTypeInformation,
            FactorRiskModel frm) throws SQLException {
        String prefix = frm.getIdentity() + ".";
        Metagroup factorTypes = new Metagroup(ws_, prefix + "Common Factors",
                "All factor types", date_);
        createdElements_.add(factorTypes);
        for (FactorTypeInformation factorTypeInformation :
                allFactorTypeInformation) {
            int currentFactorTypeID =
                    factorTypeInformation.getFactorTypeID();
            String currentFactorTypeName =
                    factorTypeInformation.getFactorTypeName();
            String currentFactorTypeDesc =
                    factorTypeInformation.getFactorTypeDescription();
            Metagroup mg = new Metagroup(ws_,
                    prefix + currentFactorTypeName, currentFactorTypeDesc, date_);
            createdElements_.add(mg);
            // Passes the type metagroup and its type name to the workspace's
            // combined-classification handling.
            ws_.includeOrExcludeMetagroupForCombinedClassifications(mg,
                    currentFactorTypeName);

            populateMetagroup(frm, mg, currentFactorTypeID, currentFactorTypeName, prefix);
            factorTypes.addMetagroup(mg, 1.0);
        }
    }

    /**
     * Adds each factor whose type id matches to the type metagroup with weight 1.0, and records
     * the same groups under the type name in riskFactorGroups_.
     */
    private void populateMetagroup(FactorRiskModel frm, Metagroup mg, int factorTypeID, String factorTypeName, String prefix) {
        Collection<RiskfactorGroup> factors = new ArrayList<>();
        // For the Currency type, the type id and the set of currency factor names are also kept,
        // for the multi-currency step and for getAllCurrencyFactorNames.
        if (factorTypeName.equals(CURRENCY_RISK_TYPE)) {
            currencyFactorTypeID_ = factorTypeID;
            allCurrencyFactorNames_ = new HashSet<>();
            for (int i = 0; i < factorTypeIDs_.length; i++) {
                if (factorTypeIDs_[i] == currencyFactorTypeID_) {
                    allCurrencyFactorNames_.add(factorNames_[i]);
                }
            }
        }

        for (int i = 0; i < factorTypeIDs_.length; i++) {
            if (factorTypeIDs_[i] == factorTypeID) {
                RiskfactorGroup rfg = frm
                        .getRiskfactorGroup(factorNames_[i]);
                mg.addGroup(rfg, 1.0);
                factors.add(rfg);
            }
        }
        riskFactorGroups_.put(factorTypeName, factors);
    }

    /**
     * Counts the FACTOR rows first to size the shared factor arrays, then fills them in the order
     * the rows come back, and returns a map from factor id to name.
     */
    private Map<Integer, String> readFactorTable(Statement s, int dbCtr)
            throws SQLException {
        String query = "SELECT count(*) FROM FACTOR";
        Map<Integer, String> factorIDNameMap = null;
        try (ResultSet rs = s.executeQuery(query)) {
            int numFactors = 0;
            // A count query returns one row; an empty result means the table could not be read.
            if (!rs.next()) {
                throw new RuntimeException("Error reading factor table");
            }
            updateConnectionManager();
            numFactors = rs.getInt(1);
            factorNames_ = new String[numFactors];
            factorDescs_ = new String[numFactors];
            factorTypeIDs_ = new int[numFactors];
            factorTypeNames_ = new String[numFactors];
            factorReturns_ = new double[numFactors];
            factorIDNameMap = new HashMap<>();
        }
        query = "SELECT * FROM FACTOR";
        try (ResultSet rs1 = s.executeQuery(query)) {
            int col_name = rs1.findColumn("name");
            int col_desc = rs1.findColumn("description");
            int col_factor_type_id = rs1.findColumn("factor_type_id");
            int col_return = rs1.findColumn("return");
            int col_id = rs1.findColumn("id");

            int ctr = 0;

            // Rows are stored by position, so array order follows the second query's row order
            // rather than id order; the ids go into the map.
            while (rs1.next()) {
                factorNames_[ctr] = rs1.getString(col_name);
                factorDescs_[ctr] = rs1.getString(col_desc);
                factorTypeIDs_[ctr] = rs1.getInt(col_factor_type_id);
                factorReturns_[ctr] = rs1.getDouble(col_return);
                factorIDNameMap.put(rs1.getInt(col_id), factorNames_[ctr]);
                ctr++;
            }
        }
        return factorIDNameMap;
    }

    /**
     * Columns 1 and 2 serve directly as matrix indices and column 3 as the value, mirrored to keep
     * the matrix symmetric, and pairs with no row stay 0. Example: a row (0, 2, 0.04) sets both
     * [0][2] and [2][0] to 0.04. An index outside 0 to numFactors - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private double[][] readCovarianceMatrixTable(Statement s, int numFactors)
            throws SQLException {
        //Only the covariance matrix is read from this table
        double[][] covariance =
                new double[numFactors][numFactors];
        String query = "SELECT * FROM COVARIANCE";
        try (ResultSet rs = s.executeQuery(query)) {
            while (rs.next()) {
                updateConnectionManager();
                int f1 = rs.getInt(1);
                int f2 = rs.getInt(2);
                covariance[f1][f2] = rs.getDouble(3);
                covariance[f2][f1] = covariance[f1][f2];
            }
        }
        return covariance;
    }

    /**
     * Reads the factor, covariance and factor-type tables over one statement and builds the
     * FactorRiskModel with empty exposure sets. It then maps factor ids to workspace groups and
     * adds the returns and factor-type metagroups.
     */
    private FactorRiskModel createRiskModel(Statement s, int dbCtr)
            throws SQLException {
        String modelName = modelNames_[dbCtr];
        Map<Integer, String> factorIDNameMap = readFactorTable(s, dbCtr);
        // The number of distinct ids is the factor count, which sizes the covariance matrix and
        // the exposure array.
        int numFactors = factorIDNameMap.size();
        double[][] covariance = readCovarianceMatrixTable(s, numFactors);
        // One empty exposure set per factor; updateExposureData sets exposures per asset later.
        @SuppressWarnings("unchecked")
        Set<AssetValue>[] factorExposures = new Set[numFactors];
        for (int i = 0; i < numFactors; i++) {
            factorExposures[i] = new HashSet<>();
        }
        String desc = "Axioma " + modelName + " Factor Risk Model";

        // Must run before the model is built, because it fills factorTypeNames_, which the
        // constructor receives.
        ArrayList<FactorTypeInformation> allFactorTypeInformation =
                readFactorTypeNames(s);
        FactorRiskModel frm = new FactorRiskModel(ws_, modelName, desc, date_, new HashSet(),
                factorNames_, factorExposures, covariance, factorDescs_, factorTypeNames_);
        createdElements_.add(frm);

        String rmPrefix = frm.getIdentity() + ".";
        // Each factor id is bound to the group the workspace holds under the model identity, a dot
        // and the factor name; this lookup runs after the model is created.
        for (Map.Entry<Integer, String> entry : factorIDNameMap.entrySet()) {
            String factorName = entry.getValue();
            factorIDGroupMaps_[dbCtr].put(entry.getKey(),
                    (RiskfactorGroup) ws_.getGroup(rmPrefix + factorName));
        }

        String value = props_.getProperty(CREATE_RETURNS_CLASSIFICATION);
        // The returns metagroup is built unless the property is false, in any case; a missing
        // property counts as true.
        if (value == null || !value.equalsIgnoreCase("false")) {
            createReturnsMetagroup(frm);
        }

        readFactorTypesTable(allFactorTypeInformation, frm);
        return frm;
    }

    /**
     * Creates one model's per-asset groups, each named by the prefix plus the group name and
     * mapped to the model name. The beta and risk groups and the estimation universe set are made
     * every time; the weight and beta-variant groups are made only when CHARACTERISTIC has their
     * column. Values arrive later from updateCharacteristicData.
     */
    private void createWSElements(String prefix, String modelName, Statement s)
            throws SQLException {
        Group predBeta = new SimpleGroup(ws_, prefix + PREDICTED_BETA,
                PREDICTED_BETA, date_, Unit.NUMBER);
        createdElements_.add(predBeta);
        groupModelMap_.put(predBeta, modelName);

        Group histBeta = new SimpleGroup(ws_, prefix + HISTORICAL_BETA,
                HISTORICAL_BETA, date_, Unit.NUMBER);
        createdElements_.add(histBeta);
        groupModelMap_.put(histBeta, modelName);

        Group specRisk = new SimpleGroup(ws_, prefix + SPECIFIC_RISK,
                SPECIFIC_RISK, date_, Unit.NUMBER);
        createdElements_.add(specRisk);
        groupModelMap_.put(specRisk, modelName);

        Group totRisk = new SimpleGroup(ws_, prefix + TOTAL_RISK,
                TOTAL_RISK, date_, Unit.NUMBER);
        createdElements_.add(totRisk);
        groupModelMap_.put(totRisk, modelName);

        AssetSet estUniv = new AssetSet(ws_, prefix + ESTIMATION_UNIVERSE,
                "Assets in estimation universe", date_);
        createdElements_.add(estUniv);

        // Only the column layout of this result is used; no row is read.
        String query = "SELECT * FROM CHARACTERISTIC";
        ResultSet rs;
        rs = s.executeQuery(query);

        int col_estunivwt = findColumn(rs, "estu_weight", ws_);

        int col_hbeta_trad = findColumn(rs, COLUMN_HBETA_TRADE, ws_);
        int col_hbeta_home = findColumn(rs, COLUMN_HBETA_HOME, ws_);
        int col_pbeta_local_hedged = findColumn(rs, COLUMN_PBETA_LOCAL_HEDGED, ws_);
        int col_pbeta_local_unhedged = findColumn(rs, COLUMN_PBETA_LOCAL_UNHEDGED, ws_);
        int col_pbeta_global_unhedged = findColumn(rs, COLUMN_PBETA_GLOBAL_UNHEDGED, ws_);

        if (col_estunivwt != -1) {
            Group estUnivWt = new SimpleGroup(ws_, prefix
                    + ESTIMATION_UNIVERSE_WEIGHT,
                    ESTIMATION_UNIVERSE_WEIGHT, date_, Unit.NUMBER);
            createdElements_.add(estUnivWt);
            groupModelMap_.put(estUnivWt, modelName);
        }

        if (col_hbeta_home != -1) {
            Group hbeta_home = new SimpleGroup(ws_, prefix
                    + HISTORICAL_BETA_HOME,
                    HISTORICAL_BETA_HOME, date_, Unit.NUMBER);
            createdElements_.add(hbeta_home);
            groupModelMap_.put(hbeta_home, modelName);
        }

        if (col_hbeta_trad != -1) {
            Group hbeta_trade = new SimpleGroup(ws_, prefix
                    + HISTORICAL_BETA_TRADE,
                    HISTORICAL_BETA_TRADE, date_, Unit.NUMBER);
            createdElements_.add(hbeta_trade);
            groupModelMap_.put(hbeta_trade, modelName);
        }

        if (col_pbeta_local_hedged != -1) {
            Group pbeta_local_hedged = new SimpleGroup(ws_, prefix
                    + PREDICTED_BETA_LOCAL_HEDGED,
                    PREDICTED_BETA_LOCAL_HEDGED, date_, Unit.NUMBER);
            createdElements_.add(pbeta_local_hedged);
            groupModelMap_.put(pbeta_local_hedged, modelName);
        }

        if (col_pbeta_local_unhedged != -1) {
            Group pbeta_local_unhedged = new SimpleGroup(ws_, prefix
                    + PREDICTED_BETA_LOCAL_UNHEDGED,
                    PREDICTED_BETA_LOCAL_UNHEDGED, date_, Unit.NUMBER);
            createdElements_.add(pbeta_local_unhedged);
            groupModelMap_.put(pbeta_local_unhedged, modelName);
        }

        if (col_pbeta_global_unhedged != -1) {
            Group pbeta_global_unhedged = new SimpleGroup(ws_, prefix
                    + PREDICTED_BETA_GLOBAL_UNHEDGED,
                    PREDICTED_BETA_GLOBAL_UNHEDGED, date_, Unit.NUMBER);
            createdElements_.add(pbeta_global_unhedged);
            groupModelMap_.put(pbeta_global_unhedged, modelName);
        }

        rs.close();
    }

    /**
     * Returns the 1-based column index, or -1 when the column is absent, logging the SQLException
     * at info level instead of throwing.
     */
    static int findColumn(ResultSet rs, String columnName, Workspace ws) {
        int columnNumber = -1;
        try {
            columnNumber = rs.findColumn(columnName);
        } catch (SQLException se) {
            ws.getLogger().info(se); // for debugging
        }
        return columnNumber;
    }

    /**
     * Turns non-leaf CLASSIFICATION rows into metagroups, maps every row id to its prefixed name,
     * then links parents to children from the hierarchy table.
     */
    private void createRiskModelClassification(Statement s, FactorRiskModel frm)
            throws SQLException {
        Map<Integer, String> classificationIDNameMap = new HashMap<>();
        String prefix = frm.getIdentity() + ".";
        //read classification_table
        String query = "SELECT * FROM CLASSIFICATION";
        try (ResultSet rs = s.executeQuery(query)) {
            int col_name = rs.findColumn("name");
            int col_isLeaf = rs.findColumn("isLeaf");
            int col_desc = rs.findColumn("description");
            int col_id = rs.findColumn("id");
            while (rs.next()) {
                updateConnectionManager();
                String name = prefix + rs.getString(col_name);
                // Leaf rows create nothing; their names must already belong to a workspace group
                // or metagroup when the hierarchy is read.
                if (!rs.getBoolean(col_isLeaf)) {
                    Metagroup mg = new Metagroup(ws_, name,
                            rs.getString(col_desc), date_);
                    // Non-leaf metagroups are tagged with this classification level name.
                    setClassificationLevelName("AxiomaRiskModelClassification", mg);
                    createdElements_.add(mg);
                }
                classificationIDNameMap.put(rs.getInt(col_id), name);
            }
        }
        setMetagroupComposition(s, classificationIDNameMap);
    }

    /**
     * Creates the model's IndustrySource text group once, when CHARACTERISTIC has a src column and
     * at least one row holds a non-null value; the group stays empty here.
     */
    private void createIndustrySourceTextGroup(Statement statement,
            FactorRiskModel frm)
            throws SQLException {

        String riskmodelPrefix = frm.getIdentity() + ".";

        String query = "SELECT * FROM CHARACTERISTIC";
        try (ResultSet rs = statement.executeQuery(query)) {

            int nsrc = -1;

            try {
                // nsrc keeps the index once findColumn succeeds, even if the read that follows
                // throws before the first row.
                nsrc = rs.findColumn("src");
                rs.getString(nsrc);
            } catch (SQLException sqle) {
                ws_.getLogger().info(sqle); // for debugging
            }

            while (rs.next()) {
                updateConnectionManager();
                if (nsrc != -1) {
                    rs.getString(nsrc);
                    if (!rs.wasNull()) {
                        String industrySourceGroupName = riskmodelPrefix
                                + INDUSTRY_SOURCE_GROUP_NAME;
                        boolean textGroupDoesNotExist = ws_.
                                getGroup(industrySourceGroupName) == null;
                        // Creation happens at most once: the loop stops after it, and a group
                        // already in the workspace is left alone.
                        if (textGroupDoesNotExist) {
                            TextGroup industrySourceTextGroup
                                    = new TextGroup(ws_,
                                            industrySourceGroupName,
                                            INDUSTRY_SOURCE_GROUP_DESC,
                                            date_, Unit.TEXT);
                            createdElements_.add(industrySourceTextGroup);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * For each parent, child and weight row, adds the child to the parent metagroup, preferring a
     * metagroup over a group with the same name. Reference counting is switched off while links
     * are added, and finally restores it even when an invalid id throws.
     */
    private void setMetagroupComposition(Statement s,
            Map<Integer, String> classificationIDNameMap)
            throws SQLException {
        boolean origRefCount = ws_.isReferenceCountOn();
        ws_.setReferenceCountOn(false);
        try {
            //read classification_hierarchy_table
            String query = "SELECT * FROM CLASSIFICATION_HIERARCHY";
            ResultSet rs = s.executeQuery(query);
            int col_parent_class_id = rs.findColumn(
                    "parent_classification_id");
            int col_child_class_id = rs.findColumn("child_classification_id");
            int col_weight = rs.findColumn("weight");

            while (rs.next()) {
                updateConnectionManager();
                int parentClassificationID = rs.getInt(col_parent_class_id);
                String mgName
                        = classificationIDNameMap.get(parentClassificationID);
                Metagroup mg = ws_.getMetagroup(mgName);
                // A parent that is not a known metagroup stops the load with an unchecked
                // exception, which createDataElements catches.
                if (mg == null) {
                    throw new RuntimeException(
                            "Invalid parent classification id in classification hierarchy table");
                }
                int childClassificaitonID = rs.getInt(col_child_class_id);
                String name = classificationIDNameMap.get(childClassificaitonID);
                if (ws_.getMetagroup(name) != null) {
                    mg.addMetagroup(ws_.getMetagroup(name),
                            rs.getDouble(col_weight));
                } else if (ws_.getGroup(name) != null) {
                    mg.addGroup(ws_.getGroup(name), rs.getDouble(col_weight));
                } else {
                    throw new RuntimeException(
                            "Invalid child classification id in classification hierarchy table");
                }
            }
            rs.close();
        } finally {
            ws_.setReferenceCountOn(origRefCount);
        }
    }

    /**
     * Loads data for new assets added to the workspace. The returned collection
     * is for assets that could not be loaded due to being already loaded or
     * not existing in whatever database the data comes from.
     *
     * @param assets the collection of assets being added to the workspace
     * @return all assets that could not be loaded
     */
    @Override
    public Collection<Asset> assetsAdded(Collection<Asset> assets) {
        // Starts with every asset and removes each one that got both characteristic and exposure
        // data from at least one model, so the result holds what no model could load.
        Set<Asset> unloadedAssets = new HashSet<>(assets);

        //Turn off reference counting
        boolean origRefCount = ws_.isReferenceCountOn();
        ws_.setReferenceCountOn(false);
        // editable_ is true only while this method runs; finally clears it, restores reference
        // counting and releases the busy flag, including after the early return.
        editable_ = true;
        try {
            inUse.compareAndSet(false, true);
            // Reopens any missing or invalid connection and prepares its statements again before
            // querying.
            connectToModelDatabases();

            for (int i = 0; i < dbModelExpStmts_.length; i++) {
                if (subscribedModels_.contains(dbModels_[i])) {
                    boolean hasSpecificCovariance = checkSpecificCovariance(dbModelConns_[i]);

                    String riskModelName = modelNames_[i];
                    FactorRiskModel frm = (FactorRiskModel) ws_.
                            getRiskModel(riskModelName);
                    // Groups and the estimation universe are found by model name and a dot, so
                    // they must already have been created by createDataElements.
                    String prefix = riskModelName + ".";
                    Group predBeta = ws_.getGroup(prefix + PREDICTED_BETA);
                    Group histBeta = ws_.getGroup(prefix + HISTORICAL_BETA);
                    Group specRisk = ws_.getGroup(prefix + SPECIFIC_RISK);
                    Group estUnivWt = ws_.getGroup(prefix + ESTIMATION_UNIVERSE_WEIGHT);
                    AssetSet estUniv = ws_.getAssetSet(prefix + ESTIMATION_UNIVERSE);

                    // Filled by updateCharacteristicData with the smallest and largest market cap
                    // seen; only the batch path passes it on to the exposure query.
                    double[] minmax = new double[2];
                    // If the number of assets is less then 100
                    // Call update on each asset
                    if (assets.size() < 100) {
                        for (Asset asset : assets) {
                            // The asset's identity is both bounds; with a single asset the
                            // prepared lookup is used instead of the range.
                            String id = asset.getIdentity();
                            Collection<Asset> assetColl = Collections.singleton(asset);
                            Set<Asset> assetsWithCharacteristics = updateCharacteristicData(assetColl,
                                    dbModelCharStmts_[i], frm, predBeta, histBeta, specRisk,
                                    estUnivWt, estUniv, id, id, minmax, prefix);
                            Set<Asset> assetsWithExposure = updateExposureData(assetColl,
                                    dbModelExpStmts_[i], factorIDGroupMaps_[i], frm, 0, 0);
                            // An asset counts as loaded only if both lookups returned it.
                            assetsWithCharacteristics.retainAll(assetsWithExposure);
                            unloadedAssets.removeAll(assetsWithCharacteristics);
                        }
                    } else {
                        // Call update on Exposure and Characteristic data in batch
                        String minId = ((IdentifiableObject) Collections.min(assets)).getIdentity();
                        String maxId = ((IdentifiableObject) Collections.max(assets)).getIdentity();
                        Set<Asset> assetsWithCharacteristics = updateCharacteristicData(assets, dbModelCharStmts_[i],
                                frm, predBeta, histBeta, specRisk, estUnivWt, estUniv,
                                minId, maxId, minmax, prefix);
                        Set<Asset> assetsWithExposure = updateExposureData(assets, dbModelExpStmts_[i],
                                factorIDGroupMaps_[i], frm, minmax[0], minmax[1]);
                        // Assets with characteristics that the range query missed are looked up
                        // again one at a time by identity.
                        if (assetsWithCharacteristics.size() != assetsWithExposure.size()) {
                            for (Asset asset : assetsWithCharacteristics) {
                                if (!assetsWithExposure.contains(asset)) {
                                    Set<Asset> added = updateExposureData(Collections.singleton(asset),
                                            dbModelExpStmts_[i], factorIDGroupMaps_[i], frm, 0, 0);
                                    assetsWithExposure.addAll(added);
                                }
                            }
                        }
                        assetsWithCharacteristics.retainAll(assetsWithExposure);
                        unloadedAssets.removeAll(assetsWithCharacteristics);
                    }

                    // Skipped for models that have no SPECIFIC_COVARIANCE table.
                    if (hasSpecificCovariance) {
                        updateSpecificCovariances(assets, frm, dbModelConns_[i]);
                    }

                    // Runs after this model's exposures, specific risks and covariances are set,
                    // so the total risk it computes uses them.
                    updateTotalRiskCompositions(riskModelName);
                }
            }
            return unloadedAssets;
        } catch (Exception ex) {
            try {
                handleFatalError(ex.getMessage());
            } catch (DAOProcessingException ex2) {
                throw new RuntimeException(
                        ex2.getMessage(), ex);

            }
        } finally {
            editable_ = false;
            ws_.setReferenceCountOn(origRefCount);
            inUse.compareAndSet(true, false);
        }
        return unloadedAssets;
    }

    /**
     * True when the metadata lists a table with this name; any SQLException counts as absent.
     */
    private boolean checkSpecificCovariance(Connection dbModelConn) {
        try {
            DatabaseMetaData dbmd = dbModelConn.getMetaData();
            try (ResultSet rs = dbmd.getTables(null, null,
                    SPECIFIC_COVARIANCE_TABLE, null)) {
                return rs.next();
            }
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * The body runs only while modelNames_ is null, so the model list is resolved once per
     * provider. Each region name gives a model whose connection string is built from the dbmodel
     * property, the model name and the date string, and every per-model array is sized to the
     * region count with null slots.
     */
    private synchronized void connectToMetaDatabase() throws IOException {
        if (modelNames_ == null) {
            List<String> regionNames = MetaHelper.getRegionNames(ws_, dateStr_,
                    selectedRiskModels_,
                    props_.getProperty(
                            DB_MODEL));
            // Number of different equity models
            int models = regionNames.size();
            modelNames_ = new String[models];
            dbModels_ = new String[models];
            dbModelConns_ = new Connection[models];
            dbModelExpStmts_ = new PreparedStatement[models];
            dbModelCharStmts_ = new PreparedStatement[models];
            factorIDGroupMaps_ = new HashMap[models];
            factorCumRtn_ = new HashMap[models];
            for (int i = 0; i < models; i++) {
                modelNames_[i] = regionNames.get(i);
                // Example: dbmodel m, region R and date string d give the file m-R-d.jar, from
                // which getConnectionString makes this model's connection string.
                dbModels_[i] = getConnectionString(props_.getProperty(DB_MODEL)
                        + "-" + modelNames_[i] + "-" + dateStr_
                        + ".jar",
                        "DbModel-" + modelNames_[i]);
                dbModelConns_[i] = null;
                dbModelExpStmts_[i] = null;
                dbModelCharStmts_[i] = null;
                factorIDGroupMaps_[i] = null;
                factorCumRtn_[i] = null;
            }
        }
    }

    /**
     * Opens a connection only where the slot is null or no longer valid and the model is selected
     * or no selection is set; each new connection is read-only and gets prepared lookups by asset
     * id for EXPOSURE and CHARACTERISTIC. A failure is logged at debug level and leaves the model
     * unsubscribed, unless an earlier call already subscribed it.
     */
    private synchronized void connectToModelDatabases() {
        for (int i = 0; i < dbModelConns_.length; i++) {
            if (dbModels_[i] != null) {
                try {
                    if ((dbModelConns_[i] == null
                            || !validConnection(dbModelConns_[i]))
                            && (selectedRiskModels_ == null
                            || selectedRiskModels_.size() <= 0
                            || selectedRiskModels_.contains(modelNames_[i]))) {
                        dbModelConns_[i] = getConnection(dbModels_[i]);
                        dbModelConns_[i].setReadOnly(true);
                        String expQuery
                                = "SELECT * FROM EXPOSURE WHERE axioma_id = ?";
                        dbModelExpStmts_[i] = dbModelConns_[i].
                                prepareStatement(expQuery);
                        String charQuery
                                = "SELECT * FROM CHARACTERISTIC WHERE axioma_id = ?";
                        dbModelCharStmts_[i] = dbModelConns_[i].
                                prepareStatement(charQuery);
                        // The containment check keeps a reconnect from adding the model twice.
                        if (!subscribedModels_.contains(dbModels_[i])) {
                            subscribedModels_.add(dbModels_[i]);
                        }
                    }
                } catch (SQLException ex) {
                    if (isDebugEnabled()) {
                        debug("Problem connecting to " + dbModels_[i]);
                    }
                }
            }
        }
        updateConnectionManager();
    }

    @Override
    protected synchronized void closeDBConnections() {
        if (dbModelConns_ == null) {
            return;
        }
        for (int i = 0; i < dbModelConns_.length; i++) {
            if (subscribedModels_.contains(dbModels_[i])) {
                try {
                    if (validConnection(dbModelConns_[i])) {
                        dbModelExpStmts_[i].close();
                        dbModelCharStmts_[i].close();
                    }

                } catch (SQLException ex) {
                    handleWarning("Error closing prepared statements: "
                            + ex.getMessage());
                }
                try {
                    returnConnection(dbModelConns_[i]);
                } catch (SQLException ex) {
                    handleWarning("Error closing model database connection: "
                            + ex.getMessage());
                }
                closeDatabase(dbModels_[i]);
                dbModelConns_[i] = null;
                dbModelExpStmts_[i] = null;
                dbModelCharStmts_[i] = null;
            }
        }
    }

    /**
     * Order matters, since the meta step sizes the arrays that connectToModelDatabases fills. Any
     * exception goes to handleFatalError, and a DAOProcessingException from it is rethrown
     * unchecked.
     */
    protected void connectToDatabases() {
        try {
            connectToMetaDatabase();
            connectToModelDatabases();
            startConnectionManager();
        } catch (Exception ex) {
            try {
                handleFatalError(ex.getMessage());
            } catch (DAOProcessingException ex2) {
                throw new RuntimeException(
                        ex2.getMessage(), ex);
            }
        }
    }

    /**
     * Sets factor exposures for the assets in list and returns those found. A single asset uses
     * the prepared lookup; more assets read every EXPOSURE row whose market cap lies in the
     * widened min to max range or is null, then keep only rows for assets in list.
     */
    @SuppressFBWarnings
    private Set<Asset> updateExposureData(Collection<Asset> list,
            PreparedStatement ps,
            Map<Integer, RiskfactorGroup> factorIDGroupMap,
            FactorRiskModel frm,
            double min, double max)
            throws Exception {
        HashSet<Asset> updatedAssets = new HashSet<>();
        ResultSet rs = null;
        Statement st = null;

        try {
            if (list.size() == 1) {
                Asset a = list.iterator().next();
                ps.setString(1, a.getIdentity());
                rs = ps.executeQuery();
            } else {
                // Each bound is widened by 1: min 3 and max 8 give the condition mcap between 2
                // and 9.
                min = min - 1;
                max = max + 1;
                String query = "SELECT * FROM EXPOSURE where (mcap <= " + max + " and mcap >="
                        + min + ") or (mcap is NULL)";
                st = ps.getConnection().createStatement();
                rs = st.executeQuery(query);
            }
            // Columns after the first are read as factor id and value pairs, with one more column
            // at the end. Example: 10 columns give 4 factors, read from columns 2 and 3, 4 and 5,
            // 6 and 7, and 8 and 9.
            int numFactors = rs.getMetaData().getColumnCount() / 2 - 1;
            int naxioma_id = rs.findColumn("axioma_id");
            while (rs.next()) {
                updateConnectionManager();
                String axiomaID = rs.getString(naxioma_id);
                Asset asset = ws_.getAsset(axiomaID);
                if (asset != null && list.contains(asset)) {
                    for (int i = 0; i < numFactors; i++) {
                        int offset = i * 2;
                        Integer factorID = rs.getInt(offset + 2);
                        double value = rs.getDouble(offset + 3);
                        // A null value skips that factor; otherwise the id is looked up in this
                        // model's factor-id map.
                        if (!rs.wasNull()) {
                            RiskfactorGroup rfg
                                    = factorIDGroupMap.get(factorID);
                            frm.setFactorExposure(rfg, asset, value);
                        }
                    }
                    // An asset is reported as found even when every exposure value was null.
                    updatedAssets.add(asset);
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) { // statement object
                st.close();
            }
        }
        return updatedAssets;
    }

    /**
     * Writes specific risk, betas, estimation universe membership and weight, optional beta
     * variants and industry source for the assets in list, and returns those found in
     * CHARACTERISTIC. A single asset uses the prepared lookup; several use an inclusive identity
     * range from minId to maxId, compared by the database, and then keep only rows for assets in
     * list. It also records the market-cap range in minmax for the exposure query.
     */
    @SuppressFBWarnings
    private Set<Asset> updateCharacteristicData(Collection<Asset> list,
            PreparedStatement ps,
            FactorRiskModel frm,
            Group predBeta,
            Group histBeta,
            Group specRisk,
            Group estUnivWt,
            AssetSet estUniv,
            String minId,
            String maxId,
            double[] minmax,
            String prefix)
            throws Exception {
        HashSet<Asset> updatedAssets = new HashSet<>();
        ResultSet rs = null;
        PreparedStatement st = null;

        try {
            if (list.size() == 1) {
                Asset a = list.iterator().next();
                ps.setString(1, a.getIdentity());
                rs = ps.executeQuery();
            } else {
                String query = "SELECT * FROM CHARACTERISTIC where axioma_id between ? and ?";
                st = ps.getConnection().prepareStatement(query);
                st.setString(1, minId);
                st.setString(2, maxId);
                rs = st.executeQuery();
            }
            int naxioma_id = rs.findColumn("axioma_id");
            int nrisk_spec = rs.findColumn("risk_spec");
            int nbeta_pred = rs.findColumn("beta_pred");
            int nbeta_hist = rs.findColumn("beta_hist");
            int nest_univ_flag = rs.findColumn("est_univ_flag");
            int nmcap = rs.findColumn("mcap");
            // The estimation weight and beta-variant columns are optional; -1 means the column is
            // absent and its value is skipped.
            int nest_univ_wt = findColumn(rs, "estu_weight", ws_);

            int col_hbeta_trade = findColumn(rs, COLUMN_HBETA_TRADE, ws_);
            int col_hbeta_home = findColumn(rs, COLUMN_HBETA_HOME, ws_);
            int col_pbeta_local_hedged = findColumn(rs, COLUMN_PBETA_LOCAL_HEDGED, ws_);
            int col_pbeta_local_unhedged = findColumn(rs, COLUMN_PBETA_LOCAL_UNHEDGED, ws_);
            int col_pbeta_global_unhedged = findColumn(rs, COLUMN_PBETA_GLOBAL_UNHEDGED, ws_);
            double estuWt = 0.0;

            String industrySource = null;
            int nsrc = -1;

            try {
                // As in createIndustrySourceTextGroup, nsrc is kept when findColumn succeeds, even
                // if the read before the first row throws.
                nsrc = rs.findColumn("src");
                industrySource = rs.getString(nsrc);
            } catch (SQLException sqle) {
                ws_.getLogger().info(sqle);
            }

            String riskmodelPrefix = frm.getIdentity() + ".";

            while (rs.next()) {
                updateConnectionManager();
                String axiomaID = rs.getString(naxioma_id);
                Asset asset = ws_.getAsset(axiomaID);

                if (asset != null && list.contains(asset)) {
                    double value = rs.getDouble(nrisk_spec);
                    // Each wasNull check follows the getDouble it tests; a null cell leaves the
                    // group unchanged for that asset.
                    if (!rs.wasNull()) {
                        // Specific risk goes to both the model and the Specific Risk group.
                        frm.setSpecificRisk(asset, value);
                        specRisk.setComposition(asset, value);
                    }
                    value = rs.getDouble(nbeta_pred);
                    if (!rs.wasNull()) {
                        predBeta.setComposition(asset, value);
                    }

                    value = rs.getDouble(nbeta_hist);
                    if (!rs.wasNull()) {
                        histBeta.setComposition(asset, value);
                    }

                    // The flag only adds assets: a false or null flag, which getBoolean reads as
                    // false, never removes an asset already in the set.
                    boolean estUnivFlag = rs.getBoolean(nest_univ_flag);
                    if (estUnivFlag) {
                        estUniv.includeAsset(asset);
                    }

                    // Tracks the minimum and maximum market cap over matched rows, treating 0.0 in
                    // the minimum as unset so the first cap seeds it. Example: caps 5, 3 and 8
                    // give minmax {3, 8}. A null cap reads as 0.0.
                    double mcap = rs.getDouble(nmcap);
                    if (minmax[0] > mcap || minmax[0] == 0.0) {
                        minmax[0] = mcap;
                    }
                    if (minmax[1] < mcap) {
                        minmax[1] = mcap;
                    }
                    if (nest_univ_wt != -1) {
                        estuWt = rs.getDouble(nest_univ_wt);
                        if (!rs.wasNull()) {
                            estUnivWt.setComposition(asset, estuWt);
                        }
                    }

                    if (col_hbeta_home != -1) {
                        // Optional groups are looked up by name on each row and skipped when
                        // absent; the value is read first so that wasNull refers to it.
                        Group hbeta_home = ws_.getGroup(prefix
                                + HISTORICAL_BETA_HOME);
                        double hbeta_home_val = rs.getDouble(col_hbeta_home);

                        if (hbeta_home != null) {
                            if (!rs.wasNull()) {
                                hbeta_home.setComposition(asset, hbeta_home_val);
                            }
                        }
                    }

                    if (col_hbeta_trade != -1) {
                        Group hbeta_trade = ws_.getGroup(prefix
                                + HISTORICAL_BETA_TRADE);
                        double hbeta_trade_val = rs.getDouble(col_hbeta_trade);

                        if (hbeta_trade != null) {
                            if (!rs.wasNull()) {
                                hbeta_trade.setComposition(asset, hbeta_trade_val);
                            }
                        }
                    }

                    if (col_pbeta_local_hedged != -1) {
                        Group pbeta_local_hedged = ws_.getGroup(prefix
                                + PREDICTED_BETA_LOCAL_HEDGED);
                        double pbeta_local_hedged_val = rs.getDouble(
                                col_pbeta_local_hedged);

                        if (pbeta_local_hedged != null) {
                            if (!rs.wasNull()) {
                                pbeta_local_hedged.setComposition(asset,
                                        pbeta_local_hedged_val);
                            }
                        }
                    }

                    if (col_pbeta_local_unhedged != -1) {
                        Group pbeta_local_unhedged = ws_.getGroup(prefix
                                + PREDICTED_BETA_LOCAL_UNHEDGED);
                        double pbeta_local_unhedged_val = rs.getDouble(
                                col_pbeta_local_unhedged);

                        if (pbeta_local_unhedged != null) {
                            if (!rs.wasNull()) {
                                pbeta_local_unhedged.setComposition(asset,
                                        pbeta_local_unhedged_val);
                            }
                        }
                    }

                    if (col_pbeta_global_unhedged != -1) {
                        Group pbeta_global_unhedged = ws_.getGroup(prefix
                                + PREDICTED_BETA_GLOBAL_UNHEDGED);
                        double pbeta_global_unhedged_val = rs.getDouble(
                                col_pbeta_global_unhedged);

                        if (pbeta_global_unhedged != null) {
                            if (!rs.wasNull()) {
                                pbeta_global_unhedged.setComposition(asset,
                                        pbeta_global_unhedged_val);
                            }
                        }
                    }

                    // Writes the asset's non-null industry source into the text group, or warns
                    // for each such row when createIndustrySourceTextGroup did not create the
                    // group.
                    if (nsrc != -1) {
                        industrySource = rs.getString(nsrc);
                        if (!rs.wasNull()) {
                            String industrySourceGroupName = riskmodelPrefix
                                    + INDUSTRY_SOURCE_GROUP_NAME;
                            ITextGroup currentIndustrySourceTextGroup =
                                    (ITextGroup) ws_.getGroup(
                                            industrySourceGroupName);
                            boolean textGroupDoesNotExist =
                                    currentIndustrySourceTextGroup == null;

                            if (textGroupDoesNotExist) {
                                handleWarning("Industry Source value XXXX "
                                        + industrySource + " asset " + axiomaID
                                        + " can not be added since "
                                        + industrySourceGroupName
                                        + " does not exist.");
                            } else {
                                currentIndustrySourceTextGroup.setComposition(
                                        asset, industrySource);
                            }

                        }
                    }
                    // Any matched row counts, even when all its values are null.
                    updatedAssets.add(asset);
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) { // statement object
                st.close();
            }
        }
        return updatedAssets;
    }

    /**
     * Computes each asset's risk under the named model and writes it into the model's Total Risk
     * group; a model that is not a factor risk model is left unchanged.
     */
    private void updateTotalRiskCompositions(String rmName) {
        Analytics ana_ = new Analytics(null);
        RiskModel rm = ws_.getRiskModel(rmName);
        Group totRisk = ws_.getGroup(rmName + "." + TOTAL_RISK);
        if (!(rm instanceof FactorRiskModel)) {
            return; // this has nothing to do with factor risk models
        }
        // The asset risks from computeAssetRisk are turned into a map from asset to risk before
        // being written out.
        Map<Asset, Double> map = Analytics.convertToMap(ana_.
                computeAssetRisk((FactorRiskModel) rm));
        for (Map.Entry<Asset, Double> entry : map.entrySet()) {
            totRisk.setComposition(entry.getKey(), entry.getValue().doubleValue());
        }
    }

    /**
     * Scans the whole specific covariance table and stores non-null values for pairs whose two
     * assets are both in the workspace and at least one was just added, so pairs with earlier
     * assets get filled too.
     */
    private void updateSpecificCovariances(Collection<Asset> assets,
            FactorRiskModel frm, Connection dbModel)
            throws Exception {

        String query = "SELECT * FROM " + SPECIFIC_COVARIANCE_TABLE;
        try (Statement st = dbModel.createStatement();
                ResultSet rs = st.executeQuery(query)) {

            int asset1Idx = rs.findColumn("axioma1_id");
            int asset2Idx = rs.findColumn("axioma2_id");
            int valueIdx = rs.findColumn("covariance");

            while (rs.next()) {
                String asset1ID = rs.getString(asset1Idx);
                Asset asset1 = ws_.getAsset(asset1ID);
                if (asset1 == null) {
                    continue; // not in the workspace
                }
                String asset2ID = rs.getString(asset2Idx);
                Asset asset2 = ws_.getAsset(asset2ID);
                if (asset2 == null) {
                    continue; // not in the workspace
                }
                // The pair is passed on in the order the two id columns give it.
                if (assets.contains(asset1) || assets.contains(asset2)) {
                    double value = rs.getDouble(valueIdx);
                    if (!rs.wasNull()) {
                        frm.setSpecificCovariance(asset1, asset2, value);
                    }
                }
            }
        }
    }

    /**
     * get number of subscribed models
     * @return number of subscribed models
     */
    public int getSubscribedModels() {
        // Counts models whose connection ever opened, including closed ones, because closing keeps
        // the subscription.
        return subscribedModels_.size();
    }

    /**
     * Returns the Map between group and string that contains region names
     *
     * @return the Map between group and string objects
     */
    public Map<Group, String> getGroupModelMap() {
        // Returns a new map, so callers cannot change the provider's entries; the group objects
        // themselves are shared.
        return new HashMap<>(groupModelMap_);
    }

    @Override
    public void unloadProvider() {
        // After the base class unloads, the fields are dropped. connectToMetaDatabase would
        // rebuild the arrays, since it tests modelNames_, but the list and maps set to null here
        // are not recreated.
        super.unloadProvider();
        //Set fields to null just about everything possible
        factorNames_ = null;
        factorDescs_ = null;
        factorTypeIDs_ = null;
        factorTypeNames_ = null;
        factorReturns_ = null;
        allCurrencyFactorNames_ = null;
        dbModels_ = null;
        modelNames_ = null;
        dbModelConns_ = null;
        dbModelExpStmts_ = null;
        dbModelCharStmts_ = null;
        factorIDGroupMaps_ = null;
        subscribedModels_ = null;
        groupModelMap_ = null;
        riskFactorGroups_ = null;
        factorCumRtn_ = null;
    }

    /**
     * Returns a collection of RiskfactorGroups for a certain factor type name
     *
     * @param id the specified factor type name
     * @return a collection of RiskfactorGroup objects
     */
    public Collection<RiskfactorGroup> getRiskFactorGroups(String id) {
        // Wraps the stored collection read-only; an unknown type name gives null from the map,
        // which Collections.unmodifiableCollection rejects with a NullPointerException.
        return Collections.unmodifiableCollection(riskFactorGroups_.get(id));
    }

    /**
     * Returns the live set for the most recent model that had a Currency factor type, or null
     * before any such type is read.
     */
    HashSet<String> getAllCurrencyFactorNames() {
        return allCurrencyFactorNames_;
    }

    /**
     * Holds one FACTOR_TYPE row, so readFactorTypesTable can build the type metagroups after
     * factorTypeNames_ is filled.
     */
    static class FactorTypeInformation {

        private int factorTypeID;
        private String factorTypeName;
        private String factorTypeDescription;

        public FactorTypeInformation(int factorTypeID,
                String factorTypeName, String factorTypeDescription) {
            this.factorTypeID = factorTypeID;
            this.factorTypeName = factorTypeName;
            this.factorTypeDescription = factorTypeDescription;
        }

        public int getFactorTypeID() {
            return factorTypeID;
        }

        public String getFactorTypeName() {
            return factorTypeName;
        }

        public String getFactorTypeDescription() {
            return factorTypeDescription;
        }
    }
}
