package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.NontaxableHoldings;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOProcessor;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.InLineDAOProcessor;
import com.bravivex.portfolioprecision.io.dao.types.PositiveDouble;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Processes non-taxable account properties and external data sources.
 * <p>
 * It builds the holdings and creates the account, or replaces the holdings of
 * an existing account with the configured account identity once the account
 * has been created by this DAO. The account properties are also set directly
 * on the account.
 * </p>
 */
public class NonTaxableAccountDAO extends InLineDAOProcessor
{
    /**
     * The property types.
     */
    protected final static Map propTypes;

    /**
     * Specifies the required properties.
     */
    protected final static Map propsReq;

    /**
     * Specifies the resource properties.
     */
    protected final static Map propsRes;

    /**
     * Specifies the optional properties.
     */
    protected final static Map propsOpt;

    /**
     * Property identifying the account.
     */
    public static final String PROP_REQ_ACCOUNT_ID = "account-id";

    /**
     * Property identifying the delimiter used to separate values.
     */
    public static final String PROP_REQ_DELIMITER = "delimiter";

    /**
     * Use default reference size.
     */
    public static final String PROP_REQ_USE_DEF_REF_SIZE = "use-default-reference-size";

    /**
     * Use default budget value.
     */
    public static final String PROP_REQ_USE_DEF_BUD_VAL = "use-default-budget-value";
    
    /**
     * Property identifying the portfolio holdings source.
     */
    public static final String PROP_RES_URL = "url-holdings";

    /**
     * Portfolio reference value type.
     */
    public static final String PROP_OPT_REF_VAL_TYPE = "reference-value-type";
    
    /**
     * Whether futures exposure is excluded from the reference value.
     */
    public static final String PROP_OPT_EXCLUDE_FUTURES_FROM_REF_VALUE = "exclude-futures-from-reference-value";
    
    /**
     * The action taken on errors.
     */
    public static final String PROP_OPT_ON_ERROR = "on-error";

    /**
     * Property identifying the id map, used to map the id string in the file
     * to an actual asset that is loaded in the system.
     */
    public static final String PROP_OPT_USE_MAP = "use-map";

    /**
     * The description or name of the account.
     */
    public static final String PROP_OPT_DESC = "desc";

    /**
     * The as-of date of the account holdings.
     */
    public static final String PROP_OPT_DATE = "date";

    /**
     * The compliance information for an account.
     */
    public static final String PROP_OPT_URL_COMPL = "url-compliance";

    /**
     * The reference size to be used for an account.
     */
    public static final String PROP_OPT_REF_SIZE = "reference-size";

    /**
     * The budget value to be used for an account.
     */
    public static final String PROP_OPT_BUD_VAL = "budget-value";

    /**
     * The alphas for an account
     */
    public static final String PROP_OPT_REB_DEF_ALPHA = "rebalancing_defaults-alpha";

    /**
     * The betas for an account
     */
    public static final String PROP_OPT_REB_DEF_BETA = "rebalancing_defaults-beta";

    /**
     * A group of benchmark assets, used for benchmark relative optimizations
     */
    public static final String PROP_OPT_REB_DEF_BENCHMARK = "rebalancing_defaults-benchmark";

    /**
     * The round lot sizes for an account
     */
    public static final String PROP_OPT_REB_DEF_LOT_SIZES = "rebalancing_defaults-lot-sizes";
    
    /**
     * Determines whether or not to use the default value to use for round lots.
     */
     public static final String PROP_OPT_USE_DEF_ROUND_LOT_SIZE = "use-default-round-lot-size";

    /**
     * A round lot size used for all assets for an account
     */
    public static final String PROP_OPT_REB_DEF_ROUND_LOT_SIZE = "rebalancing_defaults-round-lot-size";
    
    /**
     * The risk model to be used for an account
     */
    public static final String PROP_OPT_REB_DEF_RISK_MODEL = "rebalancing_defaults-risk-model";

    /**
     * The transactional cost model for an account
     */
    public static final String PROP_OPT_REB_DEF_COST_MODEL = "rebalancing_defaults-cost-model";

    /**
     * Ignores the warning for assets that are not in the workspace.
     */
    public static final String PROP_OPT_IGNORE_MAW = "ignore-missing-asset-warning";
    
    /**
     * Whether to save the reference.
     */
    public static final String PROP_OPT_SAVE_REFERENCE = "save-reference";

    /**
     * Indicates whether or not the created objects should be editable in the
     * UI.
     */
    public static final String PROP_OPT_EDITABLE = "editable";

    /**
     * Lookup missing assets in the workspace.
     * 
     * @see #lookupMissingAssets_
     */
    public static final String PROP_OPT_LOOKUP_MISSING_ASSETS = "lookup-missing-assets";


    /**
     * The top lines to leave out when importing an account.
     */
    public static final String PROP_OPT_TOP_LINES_IGNORE = "start-line";
    
    /**
     * The input formatting unit property.
     */
    public static final String PROP_OPT_UNIT = "unit";

    /**
     * The price group property.
     */
    public static final String PROP_OPT_PRICE = "price";


    /**
     * The input formatting number locale property.
     */
    public static final String PROP_OPT_NUMBER_FORMAT = "number-format";

    /**
     * Type of Http authentication.
     */
    public static final String PROP_OPT_HTTP_AUTHENTICATION = "http-authentication";

    /**
     * Property key for Http user name.
     */
    public static final String PROP_OPT_HTTP_USER = "http-username";

    /**
     * Property key for Http password.
     */
    public static final String PROP_OPT_HTTP_PASSWORD = "http-password";

    /**
     * Property key for Http headers.
     */
    public static final String PROP_OPT_HTTP_HEADERS = "http-headers";

    static {
        propTypes = new HashMap();
        propTypes.put(PROP_RES_URL, DAOPropertyType.DefaultTypes.URL);
        propTypes.put(PROP_REQ_ACCOUNT_ID, DAOPropertyType.DefaultTypes.IDENTITY_STRING);
        propTypes.put(PROP_REQ_DELIMITER, DAOPropertyType.DefaultTypes.DELIMITER);
        propTypes.put(PROP_REQ_USE_DEF_REF_SIZE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_REQ_USE_DEF_BUD_VAL, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_REF_VAL_TYPE, DAOPropertyType.DefaultTypes.REFERENCE_VALUE_TYPE);
        propTypes.put(PROP_OPT_EXCLUDE_FUTURES_FROM_REF_VALUE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_DESC, DAOPropertyType.DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_DATE, DAOPropertyType.DefaultTypes.DATE);
        propTypes.put(PROP_OPT_USE_MAP, DAOPropertyType.DefaultTypes.ASSET_MAP);
        propTypes.put(PROP_OPT_URL_COMPL, DAOPropertyType.DefaultTypes.URL);
        propTypes.put(PROP_OPT_PRICE, DAOPropertyType.DefaultTypes.PRICE_GROUP);
        propTypes.put(PROP_OPT_REF_SIZE, new PositiveDouble("100000000"));
        propTypes.put(PROP_OPT_BUD_VAL, DAOPropertyType.DefaultTypes.ANY_DOUBLE);
        propTypes.put(PROP_OPT_ON_ERROR, DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
        propTypes.put(PROP_OPT_REB_DEF_ALPHA, DAOPropertyType.DefaultTypes.REB_DEF_ALPHA_GROUP);
        propTypes.put(PROP_OPT_REB_DEF_BETA, DAOPropertyType.DefaultTypes.REB_DEF_BETA_GROUP);
        propTypes.put(PROP_OPT_REB_DEF_BENCHMARK, DAOPropertyType.DefaultTypes.REB_DEF_BENCHMARK);
        propTypes.put(PROP_OPT_REB_DEF_LOT_SIZES, DAOPropertyType.DefaultTypes.REB_DEF_LOT_SIZES_GROUP);
        propTypes.put(PROP_OPT_USE_DEF_ROUND_LOT_SIZE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_REB_DEF_ROUND_LOT_SIZE, DAOPropertyType.DefaultTypes.POSITIVE_INTEGER);
        propTypes.put(PROP_OPT_REB_DEF_RISK_MODEL, DAOPropertyType.DefaultTypes.REB_DEF_RISK_MODEL);
        propTypes.put(PROP_OPT_REB_DEF_COST_MODEL, DAOPropertyType.DefaultTypes.REB_DEF_COST_MODEL);
        propTypes.put(PROP_OPT_IGNORE_MAW, DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
        propTypes.put(PROP_OPT_SAVE_REFERENCE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_UNIT, DAOPropertyType.DefaultTypes.SHARES_PERCENT_UNIT);
        propTypes.put(PROP_OPT_NUMBER_FORMAT, DAOPropertyType.DefaultTypes.NUMBER_FORMAT);
        propTypes.put(PROP_OPT_EDITABLE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_LOOKUP_MISSING_ASSETS, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH);
        propTypes.put(PROP_OPT_HTTP_USER, DAOPropertyType.DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_HTTP_PASSWORD, DAOPropertyType.DefaultTypes.HTTP_PWD);
        propTypes.put(PROP_OPT_HTTP_HEADERS, DAOPropertyType.DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_TOP_LINES_IGNORE, DAOPropertyType.DefaultTypes.POSITIVE_INTEGER);
        
        // Insertion order of the label maps is kept.
        propsRes =  new LinkedHashMap();
        propsRes.put(PROP_RES_URL, "Holdings URL");

        propsReq = new LinkedHashMap();
        propsReq.put(PROP_REQ_ACCOUNT_ID,  "Account Name");
        propsReq.put(PROP_REQ_DELIMITER, "Text Delimiter");
        propsReq.put(PROP_REQ_USE_DEF_REF_SIZE, "Use Default Reference Size (Net Value)");
        propsReq.put(PROP_REQ_USE_DEF_BUD_VAL, "Use Default Budget Value (Net Value)");

        propsOpt =  new LinkedHashMap();
        propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
        propsOpt.put(PROP_OPT_USE_MAP, "Identifier Map");
        propsOpt.put(PROP_OPT_DESC, "Account Description");
        propsOpt.put(PROP_OPT_DATE, "Account Date");
        propsOpt.put(PROP_OPT_URL_COMPL, "Compliance URL");
        propsOpt.put(PROP_OPT_UNIT, "Unit");
        propsOpt.put(PROP_OPT_REF_VAL_TYPE, "Reference Value Type");
        propsOpt.put(PROP_OPT_EXCLUDE_FUTURES_FROM_REF_VALUE, "Exclude Futures Exposure From Reference Value");
        propsOpt.put(PROP_OPT_PRICE, "Price");
        propsOpt.put(PROP_OPT_REF_SIZE, "Specific Reference Size");
        propsOpt.put(PROP_OPT_BUD_VAL, "Specific Budget Value");
        propsOpt.put(PROP_OPT_REB_DEF_ALPHA, "Rebalancing Defaults - Alphas");
        propsOpt.put(PROP_OPT_REB_DEF_BETA, "Rebalancing Defaults - Betas");
        propsOpt.put(PROP_OPT_REB_DEF_BENCHMARK, "Rebalancing Defaults - Benchmark");
        propsOpt.put(PROP_OPT_REB_DEF_LOT_SIZES, "Rebalancing Defaults - Lot Sizes");
        propsOpt.put(PROP_OPT_USE_DEF_ROUND_LOT_SIZE, "Use Default Value for Round Lot Size");
        propsOpt.put(PROP_OPT_REB_DEF_ROUND_LOT_SIZE, "Rebalancing Defaults - Round Lot Size");
        propsOpt.put(PROP_OPT_REB_DEF_RISK_MODEL, "Rebalancing Defaults - Risk Model");
        propsOpt.put(PROP_OPT_REB_DEF_COST_MODEL, "Rebalancing Defaults - Transaction Cost Model");
        propsOpt.put(PROP_OPT_IGNORE_MAW, "Ignore Warnings For Assets Not In Workspace");
        propsOpt.put(PROP_OPT_NUMBER_FORMAT, "Number format");
        propsOpt.put(PROP_OPT_SAVE_REFERENCE, "Save Reference");
        propsOpt.put(PROP_OPT_EDITABLE, "Editable");
        propsOpt.put(PROP_OPT_LOOKUP_MISSING_ASSETS, "Lookup Missing Assets");
        propsOpt.put(PROP_OPT_TOP_LINES_IGNORE, "Start import at line number");
        propsOpt.put(PROP_OPT_HTTP_AUTHENTICATION, "Http Authentication Type");
        propsOpt.put(PROP_OPT_HTTP_USER, "Http User Name");
        propsOpt.put(PROP_OPT_HTTP_PASSWORD, "Http Password");
        propsOpt.put(PROP_OPT_HTTP_HEADERS, "Http Headers");
     }

    private boolean hasCompliance = false;
    
    /** The individual non-taxable account. */
    private Account account;

    /**
     * The initialization properties.
     */
    protected Properties props_;

    /**
     * The starting line number.
     */
    protected int startingLineNumber = 0;

    /**
     * The top number of lines to ignore when parsing.
     */
    protected int ignoreTopLines = 0;

    /**
     * Whether the created objects are editable in the UI.
     */
    private boolean editable_ = true;

    /**
     * Whether asset lookup should be done for assets not in the account asset
     * map but in the workspace asset map.
     */
    private boolean lookupMissingAssets_ = false;

    /**
     * Set once the account has been created; afterwards an existing account
     * with the same identity gets its holdings updated.
     */
    private boolean creationDone_ = false;

    /**
     * Whether a warning is issued for assets that are not found in the
     * workspace.
     */
    private boolean missingAssetWarn = true;
    
    /**
     * Reference to represent and track the data associated with this DAO.
     */
    private DAOReference daoRef_;
    
    /**
     * Data provider linked to the data production of this DAO.
     */
    private SimpleDataProvider dataProvider_;

    /**
     * The workspace used in the creation.
     */
    protected Workspace ws_;
    
    /**
     * The processing info used to capture properties.
     */
    private ProcessingInfo pi_;

    /**
     * Constant for long value options.
     */
    private static final String LONG_VALUE = "Long Value";

    /**
     * Constant for short value options.
     */
    private static final String SHORT_VALUE = "Short Value";

    /**
     * Constant for absolute value options.
     */
    private static final String ABSOLUTE_VALUE = "Absolute Value";

    /**
     * The number format locale used when parsing values.
     */
    private String localeSelection_;

    /**
     * Creates a new non-taxable account DAO.
     */
    public NonTaxableAccountDAO() {
        super(propTypes, propsReq, propsRes, propsOpt);
    }

    /**
     * Derived constructor.
     * 
     * @param types The property/type configuration.
     * @param req The required properties.
     * @param res The resource properties.
     * @param opt The optional properties.
     */
    protected NonTaxableAccountDAO(Map types, Map req, Map res, Map opt) {
        super(types, req, res, opt);
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsRollBack() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void rollBack() {
        // Rolling back removes the account and unregisters the data provider added in process.
        if ((account != null) && account.isValid()) {
            boolean origEditable = editable_;
            // need to make the data element editable temporarily so that the
            // delete will work
            dataProvider_.setElementsEditable(true);
            account.destroy();
            account = null;
            dataProvider_.setElementsEditable(origEditable);
        }

        // remove the data provider
        if (dataProvider_ != null) {
            ws_.removeDataProvider(dataProvider_);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getCreatedObjects() {
        List l = super.getCreatedObjects();
        // A valid account replaces the list from the superclass rather than being added to it.
        if ((account != null) && account.isValid()) {
            l = new ArrayList();
            l.add(account);
        }
        return l;
    }

    /**
     * {@inheritDoc}
     * 
     * @param props the properties for the data provider.
     * @param ws - The workspace that hold all the data elements used in this
     *            index.
     * @param pi the processing info used to capture the created account and
     *            error information.
     */
    public void process(Properties props, Workspace ws, ProcessingInfo pi) {
        props_ = props;
        ws_ = ws;
        pi_ = pi;

        // Both flags become true only for "true", ignoring case. Any other value gives false.
        String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
        if (strLMS != null) {
            lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");
        }
        String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
        if (strEditable != null) {
            editable_ = strEditable.equalsIgnoreCase("true");
        }
        // Registers a new provider each time process runs. rollBack removes it again.
        daoRef_ = new DAOReference(props_, this.getClass().getName(), false);
        dataProvider_ = new SimpleDataProvider(this, daoRef_, editable_, true);

        // add the data provider
        ws_.addDataProvider(dataProvider_);
    }

    /**
     * {@inheritDoc}
     */
    public Collection createDataElements() {
    	try{
    	long start = System.currentTimeMillis();
    	// Cleared so a failed run does not report an account left over from an earlier run.
    	account = null;
        super.resetErrorWarningCount();
        super.validateProperties(props_);
        if (pi_ != null) {
            setTargetLogger(pi_.getLogger());
        }

        // If user select both use default round lot size and have an actual
        // round lot size, warn user that default is being used.
        if (props_.containsKey(PROP_OPT_USE_DEF_ROUND_LOT_SIZE)
                && props_.containsKey(PROP_OPT_REB_DEF_ROUND_LOT_SIZE)) {
            // The check is case-sensitive and only warns. The explicit round lot size is dropped
            // further down whenever use-default is "true" in any case.
            if (props_.getProperty(PROP_OPT_USE_DEF_ROUND_LOT_SIZE).equals(
                    "true")) {
                if (Integer.parseInt(props_
                        .getProperty(PROP_OPT_REB_DEF_ROUND_LOT_SIZE)) > 0) {
                    handleWarning("Both 'Use Lot Size Attribute for Round Lot Size' and "
                            + "'Rebalancing Defaults - Round Lot Size' present. "
                            + "Using 'Use Lot Size Attribute for Round Lot Size'. ");
                }
            }
        }

        String accountId = null;
        InputStream is = null;
        boolean useDefaultRefSize = true;
        boolean excludeFuturesExposureFromRefValue = true;
        boolean useDefaultBudValue = true;
        localeSelection_ = props_.getProperty(PROP_OPT_NUMBER_FORMAT);
        double refSize = 1.0;
        double budValue = 0.0;
        String ignoreMissing = props_.getProperty(PROP_OPT_IGNORE_MAW);
        if (ignoreMissing != null) {
            // Missing-asset warnings stay on only when the value is exactly "false". Any other
            // value turns them off.
            missingAssetWarn = ignoreMissing.equals("false");
        }

        // need to make the data element editable temporarily so that the create
        // or update of the account will work
        boolean origEditable = editable_;
        // The provider must be editable while the account is created or updated. The finally block
        // below restores the configured state.
        dataProvider_.setElementsEditable(true);
        
        try {
        	accountId = props_.getProperty(PROP_REQ_ACCOUNT_ID);
        	String delimiter = props_.getProperty(PROP_REQ_DELIMITER);
        	String desc = props_.getProperty(PROP_OPT_DESC);

        	super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));

        	AssetMap map = super.getAssetMap(ws_, PROP_OPT_USE_MAP, props_.getProperty(PROP_OPT_USE_MAP));
        	String udrs = props_.getProperty(PROP_REQ_USE_DEF_REF_SIZE);
        	if (udrs != null) {
        		// The default is kept unless the value is "false", ignoring case.
        		useDefaultRefSize = !udrs.equalsIgnoreCase("false");
        	}

        	String efefrv = props_.getProperty(PROP_OPT_EXCLUDE_FUTURES_FROM_REF_VALUE);
        	if (efefrv != null) {
        		excludeFuturesExposureFromRefValue = !efefrv.equalsIgnoreCase("false");
        	}
        	
        	String udbv = props_.getProperty(PROP_REQ_USE_DEF_BUD_VAL);
        	if (udbv != null) {
        		useDefaultBudValue = !udbv.equalsIgnoreCase("false");
        	}
        	refSize = getValueOrZero(props_.getProperty(PROP_OPT_REF_SIZE));
        	budValue = getValueOrZero(props_.getProperty(PROP_OPT_BUD_VAL));

        	String refSizeType = props_.getProperty(PROP_OPT_REF_VAL_TYPE);
        	if (refSizeType == null) {
        		refSizeType = "Specific Reference Size";
        	}

        	String prices  = props_.getProperty(PROP_OPT_PRICE);
        	Group priceGroup = null;
        	String valUnitStr = props_.getProperty(PROP_OPT_UNIT);
        	if (prices != null) {
        		priceGroup = ws_.getGroup(prices);
        	} else {
        		priceGroup = ws_.getDefaultPriceGroup();
        	}
        	if (valUnitStr == null || valUnitStr.equals("")) {
        		valUnitStr = "SHARES";
        	}
        	Unit valUnit = Unit.valueOf(valUnitStr);
        	// Only SHARES and PERCENT are accepted. A missing or empty unit means SHARES.
        	if (valUnit != Unit.SHARES && valUnit != Unit.PERCENT) {
        		handleFatalError("Unit must be shares or percent");
        	}
        	if (valUnit == Unit.PERCENT) {
        		if (priceGroup == null) {
        			handleInvalidProperty(PROP_OPT_PRICE, "cannot be null, please specify price group");
        		}
        		// The reference size is the multiplier in the percent conversion, so zero would
        		// make every holding zero.
        		if (Unit.isZero(refSize)) {
        			handleInvalidProperty(PROP_OPT_REF_SIZE, "please specify reference size");
        		}
        	}
        	final String ignoreTopLinesStr = props_.getProperty(PROP_OPT_TOP_LINES_IGNORE);
        	// The number of leading lines that parse skips before reading holdings.
        	ignoreTopLines = ignoreTopLinesStr == null ? 0 : Integer.parseInt(ignoreTopLinesStr);

        	String resource = props_.getProperty(PROP_RES_URL);
        	// An explicit URL is opened with compression auto-detection. Otherwise the inline
        	// resource of the DAO is used and the reference is marked as inline.
        	if (resource != null) {
        		is = this.getInputStream(props_, PROP_RES_URL);
        	} else {
        		is = super.getInputStream(PROP_RES_URL);
        		if (is == null) {
        			handleInvalidProperty(PROP_RES_URL, "invalid internal resource");
        		} else {
        			daoRef_.setInlineResource(true);
        		}
        	}

        	Date d = null;
        	String dateString = props_.getProperty(PROP_OPT_DATE);
        	if (dateString != null) {
        		// An unparsable date is logged at debug level only, and the account is created
        		// without a date.
        		try {
        			d = DAOPropertyType.DEFAULT_DATE_FORMAT.parse(dateString);
        		} catch (Exception e) {
        			if (pi_ != null) {
        				pi_.getLogger().debug(e.getMessage());
        			}
        		}
        	}
        	// let the workspaceScope know we are about to read in a resource
        	notifyPropertyResourceAccess(PROP_RES_URL, resource);

        	// parse and calculate the holdings            
        	Holdings h = parse(is, ws_, map, delimiter);
        	// Providers are notified after parsing, before percent conversion and account
        	// creation.
        	ws_.notifyDataProviders();

        	if (valUnit == Unit.PERCENT) {
        		final Set<AssetValue> newHoldings = h.getHoldings();
        		double totalPercents = 0;
        		for (final AssetValue av : newHoldings) {
        			final double price = priceGroup.getComposition(av.getAsset());
        			if (Unit.isZero(price)) {
        				handleFatalError("Asset " + av.getAsset().getIdentity() + "does not have price in price attribute "
        						+ "\"" + priceGroup.getIdentity() + "\"" + ", please supply another price attribute");
        			}
        			totalPercents += av.getValue();
        			// Converts a percent weight to a share count against the reference size. For
        			// example, a reference size of 1,000,000, a weight of 5 and a price of 50 give
        			// 1,000,000 * 5 / (50 * 100) = 1,000 shares. Weights given as fractions (0.05)
        			// yield 10 here and are scaled below.
        			av.setValue(refSize * av.getValue() / (price * 100.0));
        		}
        		// A weight total below 2 is taken to mean fractional weights that sum to about
        		// 1.0. Every converted value is then multiplied by 100, so 0.05 in the example
        		// above also ends as 1,000 shares. The total is scaled too, so the range check
        		// below always works in percent.
        		if (totalPercents < 2) {
        			totalPercents *= 100;
        			for (final AssetValue av : newHoldings) {
        				av.setValue(av.getValue() * 100.0);
        			}
        		}
        		// The rounded total must lie in 90..110 or a warning is raised. The message
        		// divides by 100, so a total of 85 is reported as 0.85. Only a warning is raised;
        		// the holdings are kept as converted.
        		totalPercents = Math.round(totalPercents);
        		if (totalPercents < 90 || totalPercents > 110) {
        			handleWarning("The Total Portfolio Weight Sums to " + totalPercents / 100.0
        					+ ", please rescale the weights so that they sum to either 1.0 or 100.0");
        		}
        		h = new NontaxableHoldings(newHoldings);
        	}

        	String compliance = props_.getProperty(PROP_OPT_URL_COMPL);

        	if (ws_.getAccount(accountId) == null) {
        		// Compliance is read only when a new account is created, and an empty URL counts
        		// as none. Updating an existing account never reloads its constraints.
        		hasCompliance = compliance != null && !compliance.equals("");
        		if (hasCompliance) {
        			final ComplianceAccount complianceAccount = new ComplianceAccount(ws_, accountId, desc, d, h);
        			account = complianceAccount;
        			// read in compliance xml.
        			final WorkspaceReader wsr = new WorkspaceReader();
        			// let the workspaceScope know we are about to read in a
        			// resource
        			notifyPropertyResourceAccess(PROP_OPT_URL_COMPL, compliance);
        			final DAOProcessor constrDao = new XmlConstraintsDAO(wsr.getXMLReader(), wsr.getClassLoader());
        			if (pi_ != null) {
        				constrDao.setTargetLogger(pi_.getLogger());
        			}
        			final Properties props = new Properties();
        			// A malformed compliance URL throws an IOException, which is handled as a
        			// fatal error.
        			props.setProperty("url", new URL(compliance).toExternalForm());
        			props.setProperty("account-id", complianceAccount.getIdentity());

        			// The HTTP authentication settings of this DAO are copied so the compliance
        			// resource is fetched with the same credentials.
        			InLineDAOProcessor.addHttpAuthenticationProps(props, props_);

        			// The constraints are loaded into the workspace of the new account, reporting
        			// to the same processing info.
        			constrDao.process(props, complianceAccount.getWorkspace(), pi_);
        		} else {
        			account = new Account(ws_, accountId, desc, d, h);
        		}
        	} else {
        		// An existing account is updated only after this DAO has completed one full run.
        		// On a first run, a name that is already in the workspace is rejected as
        		// non-unique and ends as a fatal error in the IllegalArgumentException handler
        		// below.
        		if (creationDone_) {
        			account = ws_.getAccount(accountId);
        			account.setHoldings(h);
        		} else {
        			final String message = "Non-unique identifier " + "\"" + accountId + "\"";
        			throw new IllegalArgumentException(message);
        		}
        	}

        	// finally work on any optional properties
        	boolean bDebug = isDebugEnabled();
        	if (!useDefaultBudValue) {
        		if (bDebug) {
        			debug("Setting account budget value");
        		}
        		// The budget value is set only when the default budget is switched off.
        		account.setBudgetSize(budValue);
        		if (bDebug) {
        			debug("account has budget value ? " + account.hasSpecificBudgetSize());
        		}
        	}

        	if (!useDefaultRefSize) {
        		if (bDebug) {
        			debug("Setting account ref size");
        		}
        		try {
        			if (refSizeType.equals(LONG_VALUE)) {
        				// These value types replace the configured reference size with a value
        				// computed from the holdings and the price group. Any other type,
        				// including the default "Specific Reference Size", keeps the value read
        				// from the properties.
        				refSize = account.getLongValue(priceGroup, excludeFuturesExposureFromRefValue);
        			} else if (refSizeType.equals(SHORT_VALUE)) {
        				refSize = account.getShortValue(priceGroup, excludeFuturesExposureFromRefValue);
        			} else if (refSizeType.equals(ABSOLUTE_VALUE)) {
        				refSize = account.getLongValue(priceGroup, excludeFuturesExposureFromRefValue) + account.getShortValue(priceGroup, excludeFuturesExposureFromRefValue);
        			}
        			// Any exception from the value computation or the setter becomes a fatal
        			// error.
        			account.setReferenceSize(refSize);
        		} catch(final Exception e) {
        			handleFatalError(e.getMessage());
        		}
        	} else {
        		// With the default reference size, only the futures exclusion flag is passed to
        		// the account.
        		account.setExcludeFuturesFromRefSize(excludeFuturesExposureFromRefValue);
        	}

        	if (bDebug) {
        		debug("account has ref size ? " + account.hasSpecificReferenceSize());
        	}

        	String alpha = props_.getProperty(PROP_OPT_REB_DEF_ALPHA);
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

        	// An explicit round lot size applies only when use-default is not "true" and the size
        	// is non-blank.
        	boolean useDefaultRoundLotSize = "true".equalsIgnoreCase(props_.getProperty(PROP_OPT_USE_DEF_ROUND_LOT_SIZE));
        	String roundLotSize = props_.getProperty(PROP_OPT_REB_DEF_ROUND_LOT_SIZE);
        	if (!useDefaultRoundLotSize && roundLotSize != null && !"".equals(roundLotSize.trim())) {
        		account.setRoundLotSize(Integer.parseInt(roundLotSize));
        	}

        	String riskModel = props_.getProperty(PROP_OPT_REB_DEF_RISK_MODEL);
        	if (riskModel != null) {
        		account.setRiskModel(ws_.getRiskModel(riskModel));
        	}

        	String costModel = props_.getProperty(PROP_OPT_REB_DEF_COST_MODEL);
        	if (costModel != null) {
        		account.setTransactionCostModel(ws_.getTransactionCostModel(costModel));
        	}

        	// Set only after every step above has succeeded. A run that fails part way leaves
        	// later runs treating an existing account with this identity as a name clash.
        	creationDone_ = true;
        } catch (IOException e) {
        	handleFatalError(e.getMessage());
        } catch (IllegalArgumentException e) {
        	handleFatalError(e.getMessage());
        } finally {
        	// The stream is closed whether or not processing succeeded. A close failure is
        	// reported as a fatal error.
        	if (is != null) {
        		try {
        			is.close();
        		} catch(IOException ioe) {
        			handleFatalError(ioe.getMessage());
        		}
        	}
        	if (pi_ != null) {
        		pi_.setErrors(super.getErrorCount());
        		pi_.setWarnings(super.getWarningCount());
        		// Elapsed time is recorded in seconds, so 1,500 ms is stored as 1.5.
        		pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000.0);
        	}
        	dataProvider_.setElementsEditable(origEditable);
       }
    	}catch(DAOProcessingException ex){
    		// Only the message of the processing exception is kept in the unchecked exception.
    		throw  new RuntimeException(ex.getMessage());
    	}
        // Returns the account alone when it is valid, otherwise the list from the superclass.
        return getCreatedObjects();
    }

    /**
     * Gets the input stream object for an properties containing a URL.
     * 
     * @param props the properties container.
     * @param propKey the property used to get the input stream.
     * @return the input stream
     * @throws java.io.IOException if there were problems accessing the url.
     * @throws DAOProcessingException 
     */
    protected InputStream getInputStream(Properties props, String propKey)
            throws IOException, DAOProcessingException {

        return InputStreamFactory.createAutoDetectCompressionInputStream(props, propKey);
    }

    /**
     * Parses the holdings from the input stream.
     * 
     * @param is The input stream to parse.
     * @param ws The workspace containing the asset to use.
     * @param map The asset map to use with the holdings.
     * @param delimiter The delimiting string to use to separate values.
     * @return The parsed holdings.
     * @throws IllegalArgumentException Bad created arguments.
     * @throws DAOProcessingException 
     */
    protected Holdings parse(InputStream is, Workspace ws, AssetMap map, String delimiter)
            throws IOException, IllegalArgumentException, DAOProcessingException {

        String fileURL = props_.getProperty(PROP_RES_URL);
        HashMap<Asset, Double> holdings = new HashMap<Asset, Double>();
        DelimitedLine line;
        int lineNum = startingLineNumber;
        LineParser lp = new LineParser(is, null, localeSelection_);
        lp.setDelimiter(delimiter);
        boolean bDebug = isDebugEnabled();
        
        Map<String, Asset> resolvedAssets = new HashMap<String, Asset>();
        // read through the lines
        while ((line = lp.getNextLine()) != null) {
            lineNum++;
            // lineNum starts at startingLineNumber and is incremented before this test. With
            // ignoreTopLines 2, lines 1 and 2 are skipped and line 3 is the first parsed.
            if (lineNum > ignoreTopLines) {
                // Rows need at least an identifier cell and a value cell. Shorter rows are
                // reported as errors and skipped.
                if (line.getNumCells() > 1) {
                    String currentAssetName = StringUtils.trimStringQuotes(line.getCell(0));
                    String assetValue = line.getCell(1);
                    double currentValue = 0;
                    try {
                        // An unparsable value raises warning 1009 and skips the row. It does not
                        // count as an error.
                        currentValue = line.getCellAsDouble(1);
                        Asset currentAsset = null;
                        // The cache is keyed by the trimmed name from the file and lives for one
                        // parse call only. Repeated names skip the lookup chain and its warnings.
                        if (resolvedAssets.containsKey(currentAssetName)) {
                            currentAsset = resolvedAssets.get(currentAssetName);
                        } else {
                            // The lookup order is: the workspace by identity, then the asset map
                            // or the workspace again, then findAsset when lookup-missing-assets is
                            // on. With a map, the ALTERNATE_ID map is tried last.
                            currentAsset = ws_.getAsset(currentAssetName);
                            if (currentAsset == null) {
                                if (map == null) {
                                    currentAsset = ws.getAsset(currentAssetName);
                                    if ((currentAsset == null) && lookupMissingAssets_) {
                                        currentAsset = ws.findAsset(currentAssetName);
                                    }
                                } else {
                                    currentAsset = map.getAssetMapping(currentAssetName);
                                    if ((currentAsset == null) && lookupMissingAssets_) {
                                        currentAsset = ws.findAsset(currentAssetName, map);
                                        if (currentAsset == null) {
                                            // The alternate map is consulted only when a map was
                                            // given and lookup-missing-assets is on.
                                            AssetMap altIDMap = ws.getAssetMap("ALTERNATE_ID");
                                            if(altIDMap != null){
                                                currentAsset = altIDMap.getAssetMapping(currentAssetName);                                    
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // add the new holding
                        if (currentAsset != null) {
                            resolvedAssets.put(currentAssetName, currentAsset);
                            Group prices = ws_.getDefaultPriceGroup();
                            AssetProvider assetProvider = ws.getAssetProvider();
                            DbMasterProviderDAO dbMaster = null;
                            if (assetProvider != null && assetProvider instanceof DbMasterProviderDAO){
                                dbMaster = (DbMasterProviderDAO)assetProvider;
                            }
                            boolean isConnectedToAxiomaData = dbMaster != null;                            
                            // check that the asset has a price
                            if ((prices != null) && !prices.containsAsset(currentAsset) && !isConnectedToAxiomaData) {
                                handleWarning(DAOMessages.getMessage(DAOMessages.ASSET_NOT_IN_PRICEGROUP,
                                        currentAssetName, lineNum, fileURL));
                            }

                            // Composite assets reached through a map trigger a provider
                            // notification before the holding is recorded.
                            if (map != null && currentAsset instanceof CompositeAsset) {
                                ws_.notifyDataProviders();
                            }
                            
                            // positions with a zero value are not added to
                            // the holdings
                            if (Unit.isNotZero(currentValue)) {
                                if (bDebug) {
                                    debug("adding asset " + "\"" + currentAssetName + "\"" + " to holdings");
                                }

                                // A repeated asset is summed rather than replaced, and an error is
                                // still reported. For example, 100 then 50 for the same asset
                                // store 150. The put before the check is overwritten by the sum.
                                Double previousValueUsingKey = holdings.get(currentAsset);
                                holdings.put(currentAsset, currentValue);
                                if (previousValueUsingKey != null) {

                                    // Save old and new value in message, get the total, and overwrite the old
                                    // value so that a single asset value
                                    // object can be created later on.
                                    double oldAssetValue = previousValueUsingKey.doubleValue();
                                    double newAssetValue = oldAssetValue + currentValue;
                                    final String message = "Asset Name:" + "\"" + currentAsset.getIdentity() + "\", New Aggregated Value:"
                                            + "\"" + newAssetValue + "\"";
                                    handleError(DAOMessages.getPropertiesMessage(
                                            DAOMessages.DUPLICATE_ASSET_IN_ACCOUNT, message));
                                    holdings.put(currentAsset, newAssetValue);                                            
                                }
                            }
                        } else {
                            if (missingAssetWarn) {
                                handleWarning(DAOMessages.getMessage(DAOMessages.ASSET_NOT_IN_WORKSPACE,
                                        currentAssetName, lineNum, fileURL));
                            }
                        }
                    } catch (NumberFormatException nfe) {
                        handleWarning(DAOMessages.getMessage(DAOMessages.INVALID_ASSET_VALUE,
                                currentAssetName, assetValue, lineNum, fileURL));
                	}
                } else {
                    // skip bad lines
                    handleError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT,
                            lineNum, fileURL));
                }
            } else {
                if (isDebugEnabled()) {
                    debug("ignoring line " + lineNum);
                }
            }
        }

        // Subclass warnings from getWarnings are raised once here, after all rows have been read.
        String w = getWarnings();

        if (w.length() > 0) {
            handleWarning(w);
        }
        // The map holds one value per asset, so each asset yields exactly one AssetValue.
        Set<AssetValue> assetValueSet = new HashSet<AssetValue>();
        for(Map.Entry<Asset, Double> assetValPair: holdings.entrySet()){
            assetValueSet.add(new AssetValue(assetValPair.getKey(), assetValPair.getValue()));
        }
        
        resolvedAssets.clear();
        return new NontaxableHoldings(assetValueSet);
    }

    /**
     * {@inheritDoc}
     */
    public DataProvider getDataProvider() {
        return dataProvider_;
    }

    /**
     * {@inheritDoc}
     */
    public void setProperties(Properties props) {
        // The given properties, including their defaults, are copied as entries of a new
        // Properties object, so getProperty, containsKey and key enumeration all see them.
        props_ = new Properties();
        if (props != null) {
            for (String key : props.stringPropertyNames()) {
                props_.setProperty(key, props.getProperty(key));
            }
        }
        if (daoRef_ != null) {
            daoRef_.setReferenceProperties(props_);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setProcessingInfo(ProcessingInfo pi) {
        pi_ = pi;
    }

    /**
     * Returns any extra warnings about the account.
     * 
     * @return An empty string if there are no warning otherwise any warnings.
     *         Note subclasses that override this method should
     *         return the warning and not
     *         issue them directly.
     */
    protected String getWarnings() {
        return "";
    }

}
