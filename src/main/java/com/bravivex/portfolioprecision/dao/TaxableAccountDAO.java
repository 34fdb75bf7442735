/*
 * Builds one taxable Account in a Workspace from delimited text: a required holding-lot resource,
 * an optional transaction-lot resource, and tax, reference-size and rebalancing settings taken
 * from Properties. process must run first; it stores the properties, workspace and ProcessingInfo
 * and registers a SimpleDataProvider. createDataElements then validates the properties and parses
 * the lots, using parseHoldingLots and parseTransactionLots and the one shared date format. It
 * then creates or updates the account, optionally with compliance constraints loaded by an
 * XmlConstraintsDAO, and records error and warning counts. rollBack destroys the built account and
 * unregisters the provider.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.HoldingLot;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.TaxCode;
import com.bravivex.portfolioprecision.TaxableHoldings;
import com.bravivex.portfolioprecision.TransactionLot;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOProcessor;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.InLineDAOProcessor;
import com.bravivex.portfolioprecision.io.dao.types.PositiveInteger;
import com.bravivex.portfolioprecision.io.dao.types.PositivePercentMax1;
import com.bravivex.portfolioprecision.io.dao.xml.XmlConstraintsDAO;
import com.bravivex.portfolioprecision.io.xml.WorkspaceReader;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;
import com.bravivex.utilities.txt.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A DAO class that builds Account objects with Taxable Holdings.
 */
public class TaxableAccountDAO extends InLineDAOProcessor
{
    /**
     * Property name for Account Name.
     * @see #getRequiredProperties()
     */
    public static final String PROP_REQ_ACCOUNT_ID           = "account-id";
    /**
     * Property name for Delimiter String.
     * @see #getRequiredProperties()
     */
    public static final String PROP_REQ_DELIMITER            = "delimiter";
    /**
     * Property name for using the default reference size.
     * @see #getRequiredProperties()
     */
    public static final String PROP_REQ_USE_DEF_REF_SIZE     = "use-default-reference-size";
    /**
     * Property name for using the default budget value.
     * @see #getRequiredProperties()
     */
    public static final String PROP_REQ_USE_DEF_BUD_VAL      = "use-default-budget-value";
    /**
     * Property name for Holding Lot URL.
     */
    public static final String PROP_RES_URL                  = "url-holding-lots";
    /**
     * Property name for Error action.
     * @see #getOptionalProperties()
     */
    public static final String PROP_OPT_ON_ERROR             = "on-error";
    /**
     * Property name for User Map name.
     * @see #getOptionalProperties()
     */
    public static final String PROP_OPT_USE_MAP              = "use-map";
    /**
     * Property name for Account Description.
     * @see #getOptionalProperties()
     */
    public static final String PROP_OPT_DESC                 = "desc";
    /**
     * Property name for Account Date.
     * @see #getOptionalProperties()
     */
    public static final String PROP_OPT_DATE                 = "date";

    /**
     * Property name for Compliance Constraints URL.
     * @see #getOptionalProperties()
     */
    public static final String PROP_OPT_URL_COMPL            = "url-compliance";
    /**
     * Property name for Reference Value type.
     * @see #getOptionalProperties()
     */
    public static final String PROP_OPT_REF_VAL_TYPE         = "reference-value-type";
    /**
     * Property name for reference size value.
     * @see #getOptionalProperties()
     */
    public static final String PROP_OPT_REF_SIZE             = "reference-size";
    /**
     * Property name for budget value size.
     * @see #getOptionalProperties()
     */
    public static final String PROP_OPT_BUD_VAL              = "budget-value";
    /**
     * Property name for Lot Date Format String.
     * @see #getOptionalProperties()
     */
    public static final String PROP_OPT_LOT_DATE_FORMAT      = "lot-date-format";
    /**
     * Property name for Transaction Lots URL.
     * @see #getOptionalProperties()
     */
    public static final String PROP_OPT_URL_TX_LOTS          = "url-transaction-lots";
  
    ///////////////////////////////////////////////////////////
    // Rebalancing Defaults
    ///////////////////////////////////////////////////////////

    /**
     * Property name for rebalancing alpha group.
     */
    public static final String PROP_OPT_REB_DEF_ALPHA            = "rebalancing_defaults-alpha";
    /**
     * Property name for rebalancing beta group.
     */
    public static final String PROP_OPT_REB_DEF_BETA             = "rebalancing_defaults-beta";
    /**
     * Property name for rebalancing benchmark.
     */
    public static final String PROP_OPT_REB_DEF_BENCHMARK        = "rebalancing_defaults-benchmark";
    /**
     * Property name for rebalancing round-lot group.
     */
    public static final String PROP_OPT_REB_DEF_LOT_SIZES        = "rebalancing_defaults-lot-sizes";
    /**
     * Property for using Round Lot value from Lot Size Attribute.
     */
    public static final String PROP_OPT_USE_DEF_ROUND_LOT_SIZE   = "use-default-round-lot-size";
    /**
     * Property name for default rebalancing round-lot size.
     */
    public static final String PROP_OPT_REB_DEF_ROUND_LOT_SIZE   = "rebalancing_defaults-round-lot-size";
    /**
     * Property name for rebalancing risk model.
     */
    public static final String PROP_OPT_REB_DEF_RISK_MODEL       = "rebalancing_defaults-risk-model";
    /**
     * Property name for rebalancing cost model.
     */
    public static final String PROP_OPT_REB_DEF_COST_MODEL       = "rebalancing_defaults-cost-model";

    ///////////////////////////////////////////////////////////
    // Tax Code Definition
    ///////////////////////////////////////////////////////////

    /**
     * Property name for the TaxCode Lot Selection.
     */
    public static final String PROP_OPT_TAX_ACCTG_METHOD  = "tax-accounting-method";
    /**
     * Property name for the TaxCode Long Term Gain.
     *
     * @see com.bravivex.portfolioprecision.TaxCode
     */
    public static final String PROP_OPT_LT_GAIN = "long-term-gain";
    /**
     * Property name for the TaxCode Long Term Loss.
     *
     * @see com.bravivex.portfolioprecision.TaxCode
     */
    public static final String PROP_OPT_LT_LOSS = "long-term-loss";
    /**
     * Property name for the TaxCode Long Term  Rate.
     *
     * @see com.bravivex.portfolioprecision.TaxCode
     */
    public static final String PROP_OPT_LT_RATE = "long-term-rate";
    /**
     * Property name for the TaxCode Short Term Gain.
     *
     * @see com.bravivex.portfolioprecision.TaxCode
     */
    public static final String PROP_OPT_ST_GAIN = "short-term-gain";
    /**
     * Property name for the TaxCode Short Term Loss.
     *
     * @see com.bravivex.portfolioprecision.TaxCode
     */
    public static final String PROP_OPT_ST_LOSS = "short-term-loss";
    /**
     * Property name for the TaxCode Short Term Rate.
     *
     * @see com.bravivex.portfolioprecision.TaxCode
     */
    public static final String PROP_OPT_ST_RATE = "short-term-rate";
    /**
     * Property name for the number of days for washed lots constraint.
     *
     * @see com.bravivex.portfolioprecision.TaxCode
     */
    public static final String PROP_OPT_WASH_DAYS = "wash-days";
    /**
     * Property name for the number of days for determining short term
     * holdings.
     *
     * @see com.bravivex.portfolioprecision.TaxCode
     */
    public static final String PROP_OPT_ST_DAYS   = "short-term-days";

    //////////////////////////////
    // Other Properties
    //////////////////////////////

    /**
     * Property name for ignoring missing asset warnings.
     */
    public static final String PROP_OPT_IGNORE_MAW = "ignore-missing-asset-warning";
    /**
     * Property name to save the account reference.
     */
    public static final String PROP_OPT_SAVE_REFERENCE = "save-reference";
    /**
     * Property name for the account editable flag.
     */
    public static final String PROP_OPT_EDITABLE = "editable";
    /**
     * Property for lookup missing assets
     */
    public static final String PROP_OPT_LOOKUP_MISSING_ASSETS = "lookup-missing-assets";
    /**
     * Property name for the price group.
     */
    public static final String PROP_OPT_PRICE = "price";
    /**
     * Property for number formatting
     */
    public static final String PROP_OPT_NUMBER_FORMAT = "number-format";
    ///////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////

    /**
     * Default lot date format.
     */
    public static final String DEFAULT_LOT_DATE_FORMAT = "yyyy-MM-dd";

    ///////////////////////////////////////////////////////////
    // Default Values
    ///////////////////////////////////////////////////////////

    private static final DAOPropertyType WASH_DAYS     = new PositiveInteger(Account.Defaults.WASH_DAYS);
    /**
     * Default-carrying validators: the Account.Defaults values are handed to the type
     * constructors, so these four properties are checked against the same defaults that
     * createDataElements falls back to when the property is absent.
     */
    private static final DAOPropertyType SHORT_TERM_DAYS     = new PositiveInteger(Account.Defaults.SHORT_TERM_DAYS);
    private static final DAOPropertyType LT_RATE       = new PositivePercentMax1(Account.Defaults.TAX_RATE_LONG_TERM);
    private static final DAOPropertyType ST_RATE        = new PositivePercentMax1(Account.Defaults.TAX_RATE_SHORT_TERM);

    ///////////////////////////////////////////////////////////
    // http authentication properties
    ///////////////////////////////////////////////////////////
    /**
     * Property name for the http authentication type.
     */
    public static final String PROP_OPT_HTTP_AUTHENTICATION = "http-authentication";
    /**
     * Property name for the http user name.
     */
    public static final String PROP_OPT_HTTP_USER           = "http-username";
    /**
     * Property name for the http password.
     */
    public static final String PROP_OPT_HTTP_PASSWORD       = "http-password";
    /**
     * Property name for the http headers.
     */
    public static final String PROP_OPT_HTTP_HEADERS        = "http-headers";

    ///////////////////////////////////////////////////////////
    // Member Variables
    ///////////////////////////////////////////////////////////

    private static final Map propTypes;
    /**
     * Display labels for the required properties, keyed by property name; LinkedHashMap keeps the
     * insertion order below.
     */
    private static final Map propsReq;
    /**
     * Display labels for resource properties; the only entry is the holding-lot URL, which may
     * instead come from an inline resource.
     */
    private static final Map propsRes;
    /**
     * Display labels for the optional properties, in the order they are put below.
     */
    private static final Map propsOpt;


    static {
        // Maps each property name to the DAOPropertyType that checks its value; the parent
        // receives this map in the constructor and uses it when createDataElements calls
        // validateProperties.
        propTypes = new HashMap();
        propTypes.put(PROP_RES_URL,               DAOPropertyType.DefaultTypes.URL);

        propTypes.put(PROP_OPT_ON_ERROR,          DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
        propTypes.put(PROP_OPT_USE_MAP,           DAOPropertyType.DefaultTypes.ASSET_MAP);
        propTypes.put(PROP_REQ_ACCOUNT_ID,        DAOPropertyType.DefaultTypes.IDENTITY_STRING);
        propTypes.put(PROP_REQ_DELIMITER,         DAOPropertyType.DefaultTypes.DELIMITER);
        propTypes.put(PROP_REQ_USE_DEF_REF_SIZE,  DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_REQ_USE_DEF_BUD_VAL,   DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_DESC,              DAOPropertyType.DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_DATE,              DAOPropertyType.DefaultTypes.DATE);
        propTypes.put(PROP_OPT_USE_MAP,           DAOPropertyType.DefaultTypes.ASSET_MAP);
        propTypes.put(PROP_OPT_URL_COMPL,         DAOPropertyType.DefaultTypes.URL);
        propTypes.put(PROP_OPT_REF_VAL_TYPE,      DAOPropertyType.DefaultTypes.REFERENCE_VALUE_TYPE);
        propTypes.put(PROP_OPT_PRICE,             DAOPropertyType.DefaultTypes.PRICE_GROUP);
        propTypes.put(PROP_OPT_BUD_VAL,           DAOPropertyType.DefaultTypes.ANY_DOUBLE);
        propTypes.put(PROP_OPT_REF_SIZE,          DAOPropertyType.DefaultTypes.POSITIVE_NONZERO_DOUBLE);
        propTypes.put(PROP_OPT_ON_ERROR,          DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
        // The lot date format is checked by a dedicated LotDateFormatString type rather than one
        // of the default types; the accepted string is later given to SimpleDateFormat.
        propTypes.put(PROP_OPT_LOT_DATE_FORMAT,   new LotDateFormatString());
        propTypes.put(PROP_OPT_URL_TX_LOTS,       DAOPropertyType.DefaultTypes.URL);

        propTypes.put(PROP_OPT_REB_DEF_ALPHA,         DAOPropertyType.DefaultTypes.REB_DEF_ALPHA_GROUP);
        propTypes.put(PROP_OPT_REB_DEF_BETA,          DAOPropertyType.DefaultTypes.REB_DEF_BETA_GROUP);
        propTypes.put(PROP_OPT_REB_DEF_BENCHMARK,     DAOPropertyType.DefaultTypes.REB_DEF_BENCHMARK);
        propTypes.put(PROP_OPT_REB_DEF_LOT_SIZES,     DAOPropertyType.DefaultTypes.REB_DEF_LOT_SIZES_GROUP);
        propTypes.put(PROP_OPT_USE_DEF_ROUND_LOT_SIZE,       DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_REB_DEF_ROUND_LOT_SIZE,       DAOPropertyType.DefaultTypes.POSITIVE_INTEGER);
        propTypes.put(PROP_OPT_REB_DEF_RISK_MODEL,            DAOPropertyType.DefaultTypes.REB_DEF_RISK_MODEL);
        propTypes.put(PROP_OPT_REB_DEF_COST_MODEL,            DAOPropertyType.DefaultTypes.REB_DEF_COST_MODEL);

        propTypes.put(PROP_OPT_TAX_ACCTG_METHOD, DAOPropertyType.DefaultTypes.TAX_ACCOUNTING_METHOD);

        propTypes.put(PROP_OPT_LT_GAIN, DAOPropertyType.DefaultTypes.POSITIVE_DOUBLE);
        propTypes.put(PROP_OPT_LT_LOSS, DAOPropertyType.DefaultTypes.POSITIVE_DOUBLE);
        // The two tax rates use the PositivePercentMax1 instances built above, which carry the
        // Account default rates.
        propTypes.put(PROP_OPT_LT_RATE, LT_RATE);

        propTypes.put(PROP_OPT_ST_GAIN, DAOPropertyType.DefaultTypes.POSITIVE_DOUBLE);
        propTypes.put(PROP_OPT_ST_LOSS, DAOPropertyType.DefaultTypes.POSITIVE_DOUBLE);
        propTypes.put(PROP_OPT_ST_RATE, ST_RATE);

        propTypes.put(PROP_OPT_WASH_DAYS, WASH_DAYS);
        propTypes.put(PROP_OPT_ST_DAYS,   SHORT_TERM_DAYS);

        propTypes.put(PROP_OPT_IGNORE_MAW,   DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
        propTypes.put(PROP_OPT_SAVE_REFERENCE,   DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_EDITABLE,   DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_LOOKUP_MISSING_ASSETS, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);

        propTypes.put(PROP_OPT_NUMBER_FORMAT, DAOPropertyType.DefaultTypes.NUMBER_FORMAT);
        propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH);
        propTypes.put(PROP_OPT_HTTP_USER,           DAOPropertyType.DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_HTTP_PASSWORD,       DAOPropertyType.DefaultTypes.HTTP_PWD);
        propTypes.put(PROP_OPT_HTTP_HEADERS,        DAOPropertyType.DefaultTypes.ANY_STRING);

        // Resource properties name external data; here only the holding-lot source.
        propsRes                                         = new LinkedHashMap();
        propsRes.put(PROP_RES_URL,                "Holding Lots URL");

        // The four required properties; the two use-default flags are still read defensively, with
        // true assumed when absent.
        propsReq                                         = new LinkedHashMap();
        propsReq.put(PROP_REQ_ACCOUNT_ID,         "Account Name");
        propsReq.put(PROP_REQ_DELIMITER,          "Text Delimiter");
        propsReq.put(PROP_REQ_USE_DEF_REF_SIZE,   "Use Default Reference Size (Net Value)");
        propsReq.put(PROP_REQ_USE_DEF_BUD_VAL,    "Use Default Budget Value (Net Value)");

        // Optional properties; every key in propTypes apart from the resource URL and the required
        // keys is listed here with its label.
        propsOpt                                         = new LinkedHashMap();
        propsOpt.put(PROP_OPT_ON_ERROR,           "Error Action");
        propsOpt.put(PROP_OPT_USE_MAP,            "Identifier Map");
        propsOpt.put(PROP_OPT_DESC,               "Account Description");
        propsOpt.put(PROP_OPT_DATE,               "Account Date");
        propsOpt.put(PROP_OPT_URL_COMPL,          "Compliance URL");
        propsOpt.put(PROP_OPT_REF_VAL_TYPE,       "Reference Value Type");
        propsOpt.put(PROP_OPT_PRICE,              "Price");
        propsOpt.put(PROP_OPT_REF_SIZE,           "Specific Reference Size");
        propsOpt.put(PROP_OPT_BUD_VAL,            "Specific Budget Value");
        propsOpt.put(PROP_OPT_LOT_DATE_FORMAT,    "Lot Date Format");
        propsOpt.put(PROP_OPT_URL_TX_LOTS,        "Transaction Lots URL");
        propsOpt.put(PROP_OPT_REB_DEF_ALPHA,      "Rebalancing Defaults - Alphas");
        propsOpt.put(PROP_OPT_REB_DEF_BETA,       "Rebalancing Defaults - Betas");
        propsOpt.put(PROP_OPT_REB_DEF_BENCHMARK,  "Rebalancing Defaults - Benchmark");
        propsOpt.put(PROP_OPT_REB_DEF_LOT_SIZES,  "Rebalancing Defaults - Lot Sizes");
        propsOpt.put(PROP_OPT_USE_DEF_ROUND_LOT_SIZE,     "Use Default Value for Round Lot Size");
        propsOpt.put(PROP_OPT_REB_DEF_ROUND_LOT_SIZE,    "Rebalancing Defaults - Round Lot Size");
        propsOpt.put(PROP_OPT_REB_DEF_RISK_MODEL,       "Rebalancing Defaults - Risk Model");
        propsOpt.put(PROP_OPT_REB_DEF_COST_MODEL,       "Rebalancing Defaults - Transaction Cost Model");

        propsOpt.put(PROP_OPT_TAX_ACCTG_METHOD,  "Tax Accounting Method");

        propsOpt.put(PROP_OPT_LT_GAIN, "Long Term Gains");
        propsOpt.put(PROP_OPT_LT_LOSS, "Long Term Losses");
        propsOpt.put(PROP_OPT_LT_RATE, "Long Term Rate");

        propsOpt.put(PROP_OPT_ST_GAIN, "Short term Gain");
        propsOpt.put(PROP_OPT_ST_LOSS, "Short Term Loss");
        propsOpt.put(PROP_OPT_ST_RATE, "Short Term Rate");

        propsOpt.put(PROP_OPT_WASH_DAYS, "Definition Wash Days");
        propsOpt.put(PROP_OPT_ST_DAYS,   "Definition Short Term Days");

        propsOpt.put(PROP_OPT_IGNORE_MAW,   "Ignore Warnings For Assets Not In Workspace");
        propsOpt.put(PROP_OPT_SAVE_REFERENCE,"Save Reference");
        propsOpt.put(PROP_OPT_EDITABLE,"Editable");
        propsOpt.put(PROP_OPT_LOOKUP_MISSING_ASSETS, "Lookup Missing Assets");
        propsOpt.put(PROP_OPT_NUMBER_FORMAT, "Number format");
        propsOpt.put(PROP_OPT_HTTP_AUTHENTICATION, "Http Authentication Type");
        propsOpt.put(PROP_OPT_HTTP_USER,           "Http User Name");
        propsOpt.put(PROP_OPT_HTTP_PASSWORD,       "Http Password");
        propsOpt.put(PROP_OPT_HTTP_HEADERS,        "Http Headers");
    }

    /**
     * Set on each run that creates a new account: true when a non-empty compliance URL is given.
     */
    private boolean hasCompliance = false;

    /**
     * The account built by the latest run; null until creation succeeds and again after rollBack.
     */
    private Account account;
    /**
     * Built from the lot-date-format property at the start of each run and shared by both lot
     * parsers, so it must be set before either parser is called.
     */
    private SimpleDateFormat dateFormat; // to transform String date into Date

    /**
     * Properties given to process or setProperties; read throughout createDataElements and the
     * parsers.
     */
    private Properties props_;
    /**
     * Editable state applied to the provider's elements after a run; the run itself forces
     * elements editable while it builds.
     */
    private boolean editable_ = true;
    /**
     * When true, assets not found by ID or map are searched for with Workspace.findAsset.
     */
    private boolean lookupMissingAssets_ = false;
    /**
     * Set after a fully successful run; a later run may then reuse an existing account with the
     * same ID instead of failing on a duplicate identifier.
     */
    private boolean creationDone_ = false;


    /**
     * Controls the warning for rows whose asset cannot be resolved; rows are skipped either way.
     */
    private boolean    missingAssetWarn = true;

    /**
     * Reference that records this DAO's class name and properties; it receives later property
     * changes from setProperties.
     */
    private DAOReference daoRef_;
    /**
     * Provider registered with the workspace in process and removed in rollBack; it owns the
     * editable flag of the built elements.
     */
    private SimpleDataProvider dataProvider_;
    private Workspace ws_;

    /**
     * May be null; every use below is guarded, and when present it supplies the logger and
     * receives the counts and timing.
     */
    private ProcessingInfo pi_;

    /**
     * Value of the number-format property, passed to each LineParser.
     */
    private String localeSelection_;

    /////////////////////
    // Constructor
    /////////////////////

    /**
     * Default constructor.
     */
    public TaxableAccountDAO()
    {
        // Hands the four static maps to the parent, which uses them for validation and for the
        // required, resource and optional property lists.
        super(propTypes, propsReq, propsRes, propsOpt);
    }

    /**
     * This DAO Supports Roll Backs.
     *
     * @return Returns true.
     */
    public boolean supportsRollBack()
    {
        // Rollback is available because the only created object is the account, which rollBack can
        // destroy.
        return true;
    }

    /**
     * Perform the roll back
     */
    public void rollBack()
    {
        // if account is already created, remove
        if (account != null && account.isValid()) {
            // destroy runs with elements forced editable, then the flag is put back to editable_.
            boolean origEditable = editable_;
            dataProvider_.setElementsEditable(true);

            account.destroy();
            account = null;
            dataProvider_.setElementsEditable(origEditable);
        }
        // Unregisters the provider that process added, even when no account was built.
        if (dataProvider_ != null)
            ws_.removeDataProvider(dataProvider_);
    }

    /**
     * Get List of Accounts that were created during processing.
     *
     * @return A List of Account objects.
     */
    @Override
    public List getCreatedObjects()
    {
        // Starts from the parent's list; when a live account exists it is replaced by a fresh list
        // holding only that account.
        List createdObjects = super.getCreatedObjects();

        if (account != null && account.isValid()) {
            createdObjects = new ArrayList();
            createdObjects.add(account);
        }
        return createdObjects;
    }

    /**
     * Prepare DAO for Data Processing
     */
    public void process(Properties props, Workspace ws, ProcessingInfo pi) {
        // Only stores state and registers the provider; no parsing happens until
        // createDataElements.
        props_ = props;
        ws_ = ws;
        pi_ = pi;

        // Any value other than "true" (ignoring case) turns lookup off; with no property the
        // default false stays.
        String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);

        if (strLMS != null) {
            lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");
        }

        // An absent property keeps editable true; any value other than "true", ignoring case,
        // makes the elements read-only after the run.
        String strEditable = props_.getProperty(PROP_OPT_EDITABLE);

        if (strEditable != null) {
            editable_ = strEditable.equalsIgnoreCase("true");
        }

        // The reference keeps the properties and this class name so the account's source can be
        // described; later setProperties calls update it.
        daoRef_ = new DAOReference(props_, getClass().getName(), false);

        // The provider is created with the editable flag read just above and is added to the
        // workspace immediately, so it is in place before createDataElements builds anything.
        dataProvider_ = new SimpleDataProvider(this, daoRef_, editable_, true);
        ws_.addDataProvider(dataProvider_);
    }

    /**
     * Extract the account and create valid objects. After processing
     * completes, the error and warning counts and the processing time are
     * recorded in the ProcessingInfo.
     */
    public Collection createDataElements() {
        try {
            // Start time for the processing time recorded in the finally block, for example 2500
            // ms elapsed gives 2.5 seconds.
            long start = System.currentTimeMillis();
            account = null;

            // Counts are reset so the ProcessingInfo totals describe this run only.
            super.resetErrorWarningCount();
            super.validateProperties(props_);
            if (pi_ != null) {
                setTargetLogger(pi_.getLogger());
            }

            // warn when both round lot size options are set
            if(props_.getProperty(PROP_OPT_USE_DEF_ROUND_LOT_SIZE) != null &&
                    props_.getProperty(PROP_OPT_REB_DEF_ROUND_LOT_SIZE) != null &&
                    props_.getProperty(PROP_OPT_USE_DEF_ROUND_LOT_SIZE).equals("true") &&
                    Integer.parseInt(props_.getProperty(PROP_OPT_REB_DEF_ROUND_LOT_SIZE))>0) {
                // Both round-lot options are set and the explicit size is positive, so the warning
                // states that use-default-round-lot-size wins, matching the check before
                // setRoundLotSize below. Integer.parseInt is applied to the explicit size here.
                handleWarning("Both 'Use Lot Size Attribute for Round Lot Size' and 'Rebalancing Defaults - Round Lot Size' present. " +
                        "Using 'Use Lot Size Attribute for Round Lot Size'. ");
            }

            // Declared outside the inner try so the finally block can close whichever stream is
            // open last.
            String accountId = null;
            InputStream is = null;
            boolean useDefaultRefSize = true;
            boolean useDefaultBudValue = true;
            localeSelection_ = props_.getProperty(PROP_OPT_NUMBER_FORMAT);
            

            // default reference size is 100%
            double refSize = 1.0;
            // Both sizes are overwritten from the properties inside the try; they only matter when
            // the matching use-default flag is false.
            double budValue = 0.;
            // The test is exact and case-sensitive: only "false" keeps warnings on, so "true" or
            // "FALSE" both silence the missing-asset warnings.
            String ignoreMissing = props_.getProperty(PROP_OPT_IGNORE_MAW);
            if (ignoreMissing != null) {
                missingAssetWarn = ignoreMissing.equals("false");
            }

            // keep track of the "editable" flag, and set editable to true
            // while the account is built
            boolean origEditable = editable_;
            // Elements stay editable while the account is created and configured; the finally
            // block restores the saved flag whether or not the build succeeds.
            dataProvider_.setElementsEditable(true);

            try {
                accountId =  props_.getProperty(PROP_REQ_ACCOUNT_ID);

                // An absent or empty format falls back to the pattern in DEFAULT_LOT_DATE_FORMAT;
                // the same formatter parses buy, open and close dates.
                String format = props_.getProperty(PROP_OPT_LOT_DATE_FORMAT);
                if (format != null && !format.equals("")) {
                    dateFormat = new SimpleDateFormat(format);
                } else {
                    dateFormat = new SimpleDateFormat(DEFAULT_LOT_DATE_FORMAT);
                }

                String delimiter = props_.getProperty(PROP_REQ_DELIMITER);

                String desc = props_.getProperty(PROP_OPT_DESC);

                super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));

                // The map may be null, and both parsers then look assets up by workspace identity
                // instead.
                AssetMap map = super.getAssetMap(ws_, PROP_OPT_USE_MAP, props_.getProperty(PROP_OPT_USE_MAP));

                Date date = null;
                String dateString = props_.getProperty(PROP_OPT_DATE);
                if( dateString != null ){
                    try{
                        // The account date uses the shared DAO date format rather than the lot
                        // format; a parse failure is only logged at debug level and the account
                        // gets a null date.
                        date = DAOPropertyType.DEFAULT_DATE_FORMAT.parse(dateString);
                    }catch(Exception e) {
                        if (pi_ != null) pi_.getLogger().debug(e.getMessage());
                    }
                }

                // Only an explicit "false", ignoring case, switches off the default; any other
                // text keeps it.
                String udrs = props_.getProperty(PROP_REQ_USE_DEF_REF_SIZE);
                if (udrs != null) {
                    useDefaultRefSize = !udrs.equalsIgnoreCase("false");
                }
                String udbv = props_.getProperty(PROP_REQ_USE_DEF_BUD_VAL);
                if (udbv != null) {
                    useDefaultBudValue = !udbv.equalsIgnoreCase("false");
                }

                // The explicit reference size and budget are read even when unused; they are
                // applied only when the matching use-default flag is false.
                refSize = getValueOrZero(props_.getProperty(PROP_OPT_REF_SIZE));
                budValue = getValueOrZero(props_.getProperty(PROP_OPT_BUD_VAL));
                String refSizeType = props_.getProperty(PROP_OPT_REF_VAL_TYPE);
                if (refSizeType == null) {
                    // With no type given, the explicit reference-size value is used as is.
                    refSizeType = "Specific Reference Size";
                }
                // Realized gain and loss totals from the properties; they feed both the checks in
                // parseTransactionLots and the account's initial realized gains and losses.
                double ltg = getValueOrZero(props_.getProperty(PROP_OPT_LT_GAIN));
                double ltl = getValueOrZero(props_.getProperty(PROP_OPT_LT_LOSS));

                // The long-term rate falls back to Account.Defaults.TAX_RATE_LONG_TERM, the same
                // value the LT_RATE type was built with.
                double ltr = getValueOrDefault(props_.getProperty(PROP_OPT_LT_RATE),Account.Defaults.TAX_RATE_LONG_TERM);

                double stg = getValueOrZero(props_.getProperty(PROP_OPT_ST_GAIN));
                double stl = getValueOrZero(props_.getProperty(PROP_OPT_ST_LOSS));

                double shortTermRate = getValueOrDefault(props_.getProperty(PROP_OPT_ST_RATE),Account.Defaults.TAX_RATE_SHORT_TERM);

                ///////////////////////////
                // Holding Lots
                ///////////////////////////

                String resource = props_.getProperty(PROP_RES_URL);
                // An external holding-lot URL is opened with compression auto-detection; without
                // one the parent's inline resource is used and the reference is marked as inline.
                if (resource != null) {
                     is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_RES_URL);
                }
                else {
                    is = super.getInputStream(PROP_RES_URL);
                    if (is == null) {
                        // A missing inline resource is reported as an invalid property; parsing
                        // then goes on with a null stream.
                        handleInvalidProperty(PROP_RES_URL, "invalid internal resource");
                    } else {
                        daoRef_.setInlineResource(true); // mark as inlined
                    }
                }
                // Reports the access with the raw property value, which is null for an inline
                // resource.
                notifyPropertyResourceAccess(PROP_RES_URL, resource);
                // Rows with unresolved assets are skipped inside the parser, so the holdings may
                // hold fewer lots than the file has lines.
                Collection hLots = parseHoldingLots(is, ws_, map, delimiter); // generates warnings for missing assets

                //  Tax Code
                double shortTermDays = getValueOrDefault(props_.getProperty(PROP_OPT_ST_DAYS),Account.Defaults.SHORT_TERM_DAYS);
                // Day counts fall back to Account.Defaults when absent and are cast to int for the
                // TaxCode, so 30.7 becomes 30.
                double washDays = getValueOrDefault(props_.getProperty(PROP_OPT_WASH_DAYS),Account.Defaults.WASH_DAYS);

                // The tax code is built before transaction lots are read because
                // parseTransactionLots uses it to split gains into short and long term.
                TaxCode taxCode = new TaxCode(ltr,shortTermRate,(int)shortTermDays,(int)washDays);

                ///////////////////////////
                // Transaction Lots
                ///////////////////////////

                String tLotUrl = props_.getProperty(PROP_OPT_URL_TX_LOTS);
                Collection tLots = null;

                // Transaction lots are optional; without the URL the holdings get an empty list.
                if (tLotUrl != null) {
                    if (is != null) {
                        // The holding-lot stream is closed before the variable is reused, since
                        // the finally block closes only the last stream assigned.
                        is.close();
                    }
                    is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_OPT_URL_TX_LOTS);
                    notifyPropertyResourceAccess(PROP_OPT_URL_TX_LOTS, tLotUrl);

                    tLots = parseTransactionLots(is, ws_, map, delimiter, stg, stl, ltg, ltl, taxCode); // generates warnings for missing assets
                }

                // construct account
                TaxableHoldings holdings = new TaxableHoldings(hLots, tLots == null ? new ArrayList() : tLots);
                
                // A new account is made only when the workspace has none with this ID; otherwise
                // the creationDone_ branch decides.
                String compliance = props_.getProperty(PROP_OPT_URL_COMPL);
                if( ws_.getAccount(accountId) == null ){
                    
                    // An empty compliance string counts as no compliance, so a plain Account is
                    // built.
                    hasCompliance = compliance != null && !compliance.equals("");

                    if( hasCompliance ){
                        // The compliance account becomes the result before its constraints load,
                        // so a constraint failure still leaves it for rollBack to destroy.
                        ComplianceAccount complianceAccount  = new ComplianceAccount(ws_, accountId, desc, date, holdings);
                        account = complianceAccount;
                        
						// The constraints DAO is given the XML reader and class loader of a fresh
						// WorkspaceReader.
						WorkspaceReader wsr = new WorkspaceReader();

						notifyPropertyResourceAccess(PROP_OPT_URL_COMPL, compliance);
						DAOProcessor constrDao = new XmlConstraintsDAO( wsr.getXMLReader(),
								wsr.getClassLoader());
						if (pi_ != null) {
							constrDao.setTargetLogger(pi_.getLogger());
						}

                        // Separate Properties for the constraints DAO: the compliance URL is
                        // normalized through java.net.URL, so a malformed URL raises an
                        // IOException that the catch below makes fatal.
                        Properties props = new Properties();
                        props.setProperty("url", new URL(compliance).toExternalForm());
                        // The constraints are tied to the account through its identity rather than
                        // the raw account-id property.
                        props.setProperty(PROP_REQ_ACCOUNT_ID, complianceAccount.getIdentity());

                        // The HTTP authentication settings in props_ are added to the constraints
                        // request as well.
                        addHttpAuthenticationProps(props, props_);

		                // Constraints are processed into the compliance account's workspace,
		                // reusing this run's ProcessingInfo, which may be null.
		                constrDao.process(props, complianceAccount.getWorkspace(), pi_);

                    }else{
                        account  = new Account(ws_, accountId, desc, date, holdings);
                    }
                }else{
                    // After one successful run, a repeat run swaps the holdings of the existing
                    // account; before that, a matching ID is a duplicate and the
                    // IllegalArgumentException becomes a fatal error below.
                    if (creationDone_) {
                        account = ws_.getAccount(accountId);
                        account.setHoldings(holdings);
                    } else {
                        String message = "Non-unique identifier \"" + accountId + "\"";
                        throw new IllegalArgumentException(message);
                    }
                }

                // Providers are notified of the new or updated account before sizes and defaults
                // are applied.
                ws_.notifyDataProviders();

                // set reference size
                Group priceGroup = null;
                // A named price group wins; otherwise the workspace default price group is used,
                // which may be null.
                String prices = props_.getProperty(PROP_OPT_PRICE);
                if (prices != null) {
                    priceGroup = ws_.getGroup(prices);
                }
                else {
                    priceGroup = ws_.getDefaultPriceGroup();
                }
                // An explicit budget value replaces the account default only when the flag is
                // false.
                if (!useDefaultBudValue) {
                    account.setBudgetSize(budValue);
                }

                if (!useDefaultRefSize) {
                    // Only the computed types need prices; the specific type uses the
                    // reference-size property and needs no group.
                    if (priceGroup == null && !refSizeType.equals("Specific Reference Size"))
                        handleError("Please specify price attribute");
                    // The type selects how refSize is derived, for example long 800 and short 200
                    // as returned give an absolute value of 1000; any other type keeps the
                    // reference-size property value.
                    try {
                        if (refSizeType.equals("Long Value")) {
                            refSize = account.getLongValue(priceGroup);
                        } else if (refSizeType.equals("Short Value")) {
                            refSize = account.getShortValue(priceGroup);
                        } else if (refSizeType.equals("Absolute Value")) {
                            refSize = account.getLongValue(priceGroup) + account.getShortValue(priceGroup);
                        }
                        account.setReferenceSize(refSize);
                    }
                    catch (Exception e) {
                        // Any failure while pricing or setting the reference size is raised as
                        // fatal with the exception message.
                        handleFatalError(e.getMessage());
                    }
                }

                ///////////////////////////////////
                // Rebalancing Defaults
                ///////////////////////////////////

                String alpha = props_.getProperty(PROP_OPT_REB_DEF_ALPHA);
                // Each rebalancing default is looked up by name in the workspace and set only when
                // its property is present.
                if (alpha != null) {
                    account.setAlphaGroup(ws_.getGroup(alpha));
                }

                String beta = props_.getProperty(PROP_OPT_REB_DEF_BETA);
                if (beta != null) {
                    account.setBetaGroup(ws_.getGroup(beta));
                }

                String benchmark = props_.getProperty(PROP_OPT_REB_DEF_BENCHMARK);
                if (benchmark != null) {
                    account.setBenchmark(ws_.getGroup(benchmark));
                }

                String lotSizes = props_.getProperty(PROP_OPT_REB_DEF_LOT_SIZES);
                if (lotSizes != null) {
                    account.setRoundLotGroup(ws_.getGroup(lotSizes));
                }


                // use-default-round-lot-size set to true suppresses the explicit size, matching
                // the warning issued earlier; a blank explicit size is ignored.
                boolean useDefaultRoundLotSize = "true".equalsIgnoreCase(props_.getProperty(PROP_OPT_USE_DEF_ROUND_LOT_SIZE));
                String roundLotSize = props_.getProperty(PROP_OPT_REB_DEF_ROUND_LOT_SIZE);
                if(!useDefaultRoundLotSize && (roundLotSize != null) && !"".equals(roundLotSize.trim())) {
                    account.setRoundLotSize(Integer.parseInt(roundLotSize));
                }

                // Risk and transaction cost models are looked up by name like the groups above.
                String riskModel = props_.getProperty(PROP_OPT_REB_DEF_RISK_MODEL);
                if (riskModel != null) {
                    account.setRiskModel(ws_.getRiskModel(riskModel));
                }

                String costModel = props_.getProperty(PROP_OPT_REB_DEF_COST_MODEL);
                if (costModel != null) {
                    account.setTransactionCostModel(ws_.getTransactionCostModel(costModel));
                }

                // Note the argument order here: long-term gain, long-term loss, short-term gain,
                // short-term loss, unlike the order passed to parseTransactionLots.
                TaxCode.TaxGainLossInfo tgli = new TaxCode.TaxGainLossInfo(ltg,ltl,stg,stl);
                // The realized totals come straight from the properties, not from the sums
                // computed over the transaction lots.
                account.setInitialRealizedGainsLosses(tgli);
                account.setTaxCode(taxCode);
                
                String lotSelection = props_.getProperty(PROP_OPT_TAX_ACCTG_METHOD);
                if (lotSelection != null) {
                    // The property must be an exact Account.LotSelection constant name; any other
                    // value throws IllegalArgumentException, which the catch below turns into a
                    // fatal error.
                    account.setLotSelection(Account.LotSelection.valueOf(lotSelection));
                }
                
                // Reached only when every step above succeeded, which lets later runs reuse the
                // account by ID.
                creationDone_ = true;
            }
            catch (IOException ex) {
                // I/O failures, including opening resources, parsing and malformed URLs, are
                // printed and raised as fatal errors.
                ex.printStackTrace();
                handleFatalError(ex.getMessage());
            }
            catch (IllegalArgumentException ex) {
                // Covers duplicate account IDs and invalid lot selection names.
                ex.printStackTrace();
                handleFatalError(ex.getMessage());
            }
            finally {
                // Closes the last stream opened, holding or transaction lots, even after an error.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        handleFatalError(ioe.getMessage());
                    }
                }

                if (pi_ != null) {
                    // Counts and elapsed seconds are recorded whether the run succeeded or failed.
                    pi_.setErrors(super.getErrorCount());
                    pi_.setWarnings(super.getWarningCount());
                    pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000.0);
                }

                // reset the "editable" flag to the orig flag
                dataProvider_.setElementsEditable(origEditable);
            }
        } catch ( DAOProcessingException ex ) {
             // A DAOProcessingException from validation or from fatal handling escapes as a
             // RuntimeException carrying only the message.
             throw new RuntimeException( ex.getMessage() );
        }
        // Returns the single account when it is valid, otherwise the parent's list.
        return getCreatedObjects();
    }

    /////////////////////////////////////////
    // Helper Methods
    /////////////////////////////////////////

    private Collection parseHoldingLots(InputStream is, Workspace ws, AssetMap map, String delimiter)
                                        throws IOException, IllegalArgumentException, DAOProcessingException {
        // Used only in messages; it is null when the lots come from an inline resource.
        String fileURL = props_.getProperty(PROP_RES_URL);
        List<HoldingLot> holdingLots = new ArrayList<HoldingLot>();
        // The number-format property goes to the parser along with the delimiter, so numeric cells
        // are read under the chosen format.
        LineParser lp = new LineParser(is, null, localeSelection_);
        lp.setDelimiter(delimiter);

        // Counts every line the parser returns, including skipped ones, so messages name the
        // parser's line number.
        int lineNum = 0;
        boolean bDebug = isDebugEnabled();
        for (DelimitedLine line; ((line = lp.getNextLine()) != null);) {
            lineNum++;

            // A row needs at least four cells, name, date, shares and price; shorter or empty rows
            // are reported as errors and skipped.
            if (line.getLine().equals("") || line.getNumCells() <= 3) {
                // Skip parsing since some required fields are missing
                handleError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT, lineNum, fileURL));
                continue;
            }

            // First Column (required) is the assets name
            // Second Column (required) is the assets buy date
            // Third Column (required) is the shares value
            // Fourth Column (required) is buy price
            // Fifth Column (optional) is the lot ID
            // Sixth Column (optional) is a flag indicating if short holdings has been tax considered as long term
            String assetName = StringUtils.trimStringQuotes(line.getCell(0));
            // Cells 4 and 5 are read even on four-cell rows; empty values are treated as absent
            // further down.
            String assetBuyDate = StringUtils.trimStringQuotes(line.getCell(1));
            StringUtils.trimStringQuotes(line.getCell(2));
            StringUtils.trimStringQuotes(line.getCell(3));
            String lotId = StringUtils.trimStringQuotes(line.getCell(4));
            String isHeldShortAndTaxedAsLong = StringUtils.trimStringQuotes(line.getCell(5));
            try {
                // Numbers come from the parser, not the trimmed strings; a bad value raises
                // NumberFormatException, caught below as an invalid numerical value, and the row
                // is dropped.
                double  dBuyPrice   = line.getCellAsDouble(3);
                double  dShares     = line.getCellAsDouble(2);

                // Dates use the lot date format from createDataElements; a mismatch is caught as
                // ParseException and the row is dropped.
                Date buyDate = dateFormat.parse(assetBuyDate);
                Asset asset = null;
                // Look up each column 0 asset with the optional asset map or by ID
                if (map == null) {
                    // Without a map the name is a workspace asset identity; findAsset is tried
                    // only when lookup of missing assets is on.
                    asset = ws.getAsset(assetName);
                    if ((asset == null) && lookupMissingAssets_) {
                        asset = ws.findAsset(assetName);
                        // The workspace providers are notified after each findAsset attempt,
                        // whether or not it found the asset.
                        ws.notifyDataProviders();
                    }
                } else {
                    // With a map the name is mapped first, then searched through findAsset with
                    // the map, then through the ALTERNATE_ID map when the workspace has one.
                    asset = map.getAssetMapping(assetName);
                    if ((asset == null) && lookupMissingAssets_) {
                         asset = ws.findAsset(assetName, map);
                         ws.notifyDataProviders();

                         if (asset == null) {
                             AssetMap altIDMap = ws.getAssetMap("ALTERNATE_ID");
                             if (altIDMap != null)
                                 asset = altIDMap.getAssetMapping(assetName);
                         }
                    }
                }

                if (asset != null) {
                    // no price warning when the asset provider is a DbMasterProviderDAO
                    AssetProvider assetProvider = ws.getAssetProvider();
                    DbMasterProviderDAO dbMaster = null;

                    if (assetProvider != null && (Object) assetProvider instanceof DbMasterProviderDAO) {
                        dbMaster = (DbMasterProviderDAO) (Object) assetProvider;
                    }

                    boolean isConnectedToAxiomaData = dbMaster != null;
                    // The price check always uses the workspace default price group, not the price
                    // property, and does nothing when there is no default group.
                    Group prices = ws_.getDefaultPriceGroup();
                    if (prices != null) {
                        if (!prices.containsAsset(asset) && !isConnectedToAxiomaData) {
                            handleWarning(DAOMessages.getMessage(DAOMessages.ASSET_NOT_IN_PRICEGROUP, assetName, lineNum, fileURL));
                        }
                    }
                    
                    // Empty lot IDs become null before the duplicate check, so empty IDs are not
                    // compared as equal strings.
                    if (lotId != null && lotId.isEmpty()) { // treat an empty lot ID as none
                        lotId = null;
                    }
                    // A duplicate ID is reported through handleError, but the lot is still added
                    // below unless that call throws.
                    if (TaxableHoldings.containsHoldingLotWithIdentity(holdingLots, lotId)) {
                        handleError(DAOMessages.getMessage(DAOMessages.DUPLICATE_LOT_ID, assetName, lineNum, fileURL));
                    }

                    // "t" or "true" in any case sets the flag on the shared Asset object itself;
                    // other values leave it unchanged, and nothing here resets it to false.
                    if (!org.apache.commons.lang3.StringUtils.isBlank(isHeldShortAndTaxedAsLong)
                        && (isHeldShortAndTaxedAsLong.equalsIgnoreCase("t")
                            || isHeldShortAndTaxedAsLong.equalsIgnoreCase("true") )) {
                        asset.setHeldShortAndTaxedAsLong(true);
                    }
                    
                    if (bDebug) {
                        debug("adding asset \"" + assetName + "\" to holdings");
                    }

                    // Note the constructor order differs from the columns: shares come from cell 2
                    // and price from cell 3, but HoldingLot takes the date before shares and
                    // price.
                    holdingLots.add(new HoldingLot(lotId,asset,buyDate,dShares,dBuyPrice));
                } else if (missingAssetWarn) {
                    // Unresolved assets are dropped silently when ignore-missing-asset-warning is
                    // set.
                    handleWarning(DAOMessages.getMessage(DAOMessages.ASSET_NOT_IN_WORKSPACE, assetName, lineNum, fileURL));
                }
            }
            catch (NumberFormatException e) {
                handleError(DAOMessages.getMessage(DAOMessages.INVALID_NUMERICAL_VALUE, assetName, lineNum, fileURL));
            }
            catch (ParseException e) {
                handleError(DAOMessages.getMessage(DAOMessages.INVALID_DATE_VALUE, assetName, lineNum, fileURL));
            }
        }
        return holdingLots;
    }

    private Collection parseTransactionLots(InputStream is,
                                            Workspace ws,
                                            AssetMap map,
                                            String delimiter,
                                            double stg,
                                            double stl,
                                            double ltg,
                                            double ltl,
                                            TaxCode taxCode
    )
            throws IOException, IllegalArgumentException, DAOProcessingException {
        // Message context; this parser is only called when the transaction-lot URL is set.
        String fileURL = props_.getProperty(PROP_OPT_URL_TX_LOTS);
        List<TransactionLot> transactionLots = new ArrayList<TransactionLot>();
        LineParser lp = new LineParser(is, null, localeSelection_);
        lp.setDelimiter(delimiter);

        int lineNum = 0;
        // Running gain and loss totals per term, all kept as positive amounts and checked against
        // the property totals after the loop.
        double stGains = 0.;
        double ltGains = 0.;
        double stLoss = 0;
        double ltLoss = 0;
        boolean bDebug = isDebugEnabled();
        for (DelimitedLine line; ((line = lp.getNextLine()) != null);) {
            // Counts every returned line, skipped rows included.
            lineNum++;

            // Rows need at least six cells; a short or empty row is reported and skipped without
            // stopping the parse.
            if (line.getLine().equals("") || line.getNumCells() <= 5) {
                // Skip parsing since some required fields are missing
                handleError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT, lineNum, fileURL));
                continue;
            }

            // First Column (required) is the assets name
            // Second Column (required) is the assets open date
            // Third Column (required) is the assets close date
            // Fourth Column (required) is the shares value
            // Fifth Column (required) is open price
            // Sixth Column is close price
            // Seventh Column (optional) is the lot id
            // Eighth Column (optional) is a flag indicating if short holdings has been tax considered as long term

            String assetName = StringUtils.trimStringQuotes(line.getCell(0));
            // Both dates go through the shared lot formatter; either failing drops the row with an
            // invalid date error.
            String assetOpenDate = StringUtils.trimStringQuotes(line.getCell(1));
            String assetCloseDate = StringUtils.trimStringQuotes(line.getCell(2));
            StringUtils.trimStringQuotes(line.getCell(3));
            StringUtils.trimStringQuotes(line.getCell(4));
            StringUtils.trimStringQuotes(line.getCell(5));
            // Cells 6 and 7 may be empty; an empty lot ID becomes null below.
            String lotId = StringUtils.trimStringQuotes(line.getCell(6));
            String isHeldShortAndTaxedAsLong = StringUtils.trimStringQuotes(line.getCell(7));
            try {
                // Column order is shares in cell 3, open price in cell 4, close price in cell 5.
                double  dOpenPrice   = line.getCellAsDouble(4);
                double  dClosePrice  = line.getCellAsDouble(5);
                double  dShares     = line.getCellAsDouble(3);

                Date openDate = dateFormat.parse(assetOpenDate);
                Date closeDate = dateFormat.parse(assetCloseDate);
                Asset asset = null;
                // Look up each column 0 asset with the optional asset map or by ID
                if (map == null) {
                    // Same lookup chain as parseHoldingLots: identity or map first, then findAsset
                    // when enabled, then the ALTERNATE_ID map.
                    asset = ws.getAsset(assetName);
                    if ((asset == null) && lookupMissingAssets_) {
                        asset = ws.findAsset(assetName);
                        ws.notifyDataProviders();
                    }
                } else {
                    asset = map.getAssetMapping(assetName);
                    if ((asset == null) && lookupMissingAssets_) {
                         asset = ws.findAsset(assetName, map);
                         ws.notifyDataProviders();
                         if (asset == null) {
                             AssetMap altIDMap = ws.getAssetMap("ALTERNATE_ID");
                             if (altIDMap != null)
                                 asset = altIDMap.getAssetMapping(assetName);
                         }
                    }
                }

                if (asset != null) {
                    if (lotId != null && lotId.isEmpty()) { // treat an empty lot ID as none
                        lotId = null;
                    }

                    // The flag is set on the shared Asset, as in parseHoldingLots.
                    if (!org.apache.commons.lang3.StringUtils.isBlank(isHeldShortAndTaxedAsLong)
                        && (isHeldShortAndTaxedAsLong.equalsIgnoreCase("t")
                            || isHeldShortAndTaxedAsLong.equalsIgnoreCase("true") )) {
                        asset.setHeldShortAndTaxedAsLong(true);
                    }

                    if (bDebug) {
                        debug("adding asset \"" + assetName + "\" to holdings");
                    }

                    // Note the constructor order: lot ID, asset, shares, then open date and price,
                    // then close date and price.
                    TransactionLot tl = new TransactionLot(lotId,asset,dShares,openDate,dOpenPrice,closeDate,dClosePrice);
                    transactionLots.add(tl);

                    // The sign of shares decides the side: shares -100, open 10, close 12 gives
                    // 200, a gain; shares 100 with the same prices gives -200, which adds 200 to
                    // losses.
                    double diff = -dShares * (dClosePrice - dOpenPrice);

                    // add dollar gain/loss
                    if (!taxCode.isShortTerm(tl)) {
                        if (diff > 0.) {
                            ltGains += diff;
                        } else {
                            // Subtracting a non-positive diff keeps the loss total positive; a
                            // diff of exactly zero lands here and adds nothing.
                            ltLoss -= diff;
                        }
                    } else {
                        if (diff > 0.) {
                            stGains += diff;
                        } else {
                            stLoss -= diff;
                        }
                    }

                } else if (missingAssetWarn) {
                    handleWarning(DAOMessages.getMessage(DAOMessages.ASSET_NOT_IN_WORKSPACE, assetName, lineNum, fileURL));
                }
            }
            catch (NumberFormatException e) {
                handleError(DAOMessages.getMessage(DAOMessages.INVALID_NUMERICAL_VALUE, assetName, lineNum, fileURL));
            }
            catch (ParseException e) {
                handleError(DAOMessages.getMessage(DAOMessages.INVALID_DATE_VALUE, assetName, lineNum, fileURL));
            }
        }

        // sanity checks
        if (stg < stGains)
            handleError("specified short term gains (" + stg + ") is less than calculated lot total (" + stGains + ")");
        if (stl < stLoss)
            handleError("specified short term loss (" + stl + ") is less than calculated lot total (" + stLoss + ")");
        if (ltg < ltGains)
            handleError("specified long term gains (" + ltg + ") is less than calculated lot total (" + ltGains + ")");
        if (ltl < ltLoss)
            handleError("specified long term loss (" + ltl + ") is less than calculated lot total (" + ltLoss + ")");

        return transactionLots;
    }

    /**
     * Retrieves the data provider associated with the DAO.
     * @return the data provider instance.
     */
    public DataProvider getDataProvider() {
        // Null until process has run.
        return dataProvider_;
    }

    /**
     * {@inheritDoc}
     */
    public void setProperties(Properties props) {
        // Wraps the given object as defaults of a new Properties, so getProperty still falls back
        // to its keys and later changes to it stay visible.
        props_ = new Properties(props);

        // propagate new properties to the reference
        if (daoRef_ != null) {
            // Keeps the reference in step once process has created it; before that only props_
            // changes.
            daoRef_.setReferenceProperties(props_);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setProcessingInfo(ProcessingInfo pi) {
        // Replaces the ProcessingInfo used for logging and for recording counts and timing on the
        // next run.
        pi_ = pi;
    }    
}
