/*
 * Builds taxable accounts in a Workspace from delimited text: a holding lots file keyed by account
 * name, an optional shared transaction lots file, and an optional properties file whose row for an
 * account can name its own transaction lots and compliance files. process reads no file; it keeps
 * its arguments and registers a SimpleDataProvider, so it must precede createDataElements. That
 * method gathers DAO-wide settings into CommonProperties, preloads assets, parses each file into
 * maps keyed by account name and hands them to addAllAccounts, where setupAccountInfo lets a row
 * value win over the shared one. On failure, rollBack destroys recorded accounts and unregisters
 * the provider.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.HoldingLot;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.TaxCode;
import com.bravivex.portfolioprecision.TaxableHoldings;
import com.bravivex.portfolioprecision.TransactionCostModel;
import com.bravivex.portfolioprecision.TransactionLot;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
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
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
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
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Loads multiple portfolios with Taxable data into the workspace from text
 * files.
 *
 * <p>
 * <b>Resource Properties:</b>
 * </p>
 *
 * <table cellpadding=0 cellspacing=0 width="100%">
 * <tr><td valign="top" style="padding-right: 1ex;">url-holdings-lot:</td><td>Location of the file with tax lot information [required].</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">delimiter:</td><td>The delimiter string for the tax lot file. [required]</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">holding-lot-date-format:</td><td>The date format for the tax lot file [required].</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">url-optional-properties:</td><td>The location of the file with the properties for each portfolio [optional].</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">properties-text-delimiter:</td><td>The delimiter string for the properties file [optional].</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">url-transaction-lots:</td><td>The location of the file with the transaction lots for each portfolio [optional].</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">transaction-lot-date-format:</td><td>The date format for the transaction lot file [optional].</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">transaction-lot-text-delimiter:</td><td>The delimiter string for the transaction lot file [optional].</td></tr>
 * </table>
 *
 * <p>
 * <b>Additional Optional Resource Properties:</b>
 * </p>
 *
 * <table cellpadding=0 cellspacing=0 width="100%">
 * <tr><td valign="top" style="padding-right: 1ex;">use-map-holding-lots:</td><td>The asset identifier map for holding lots [optional].</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">use-map-transaction-lots:</td><td>The asset identifier map for transaction lots [optional].</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">price:</td><td>The price attribute, if price attribute is not present in properties file [optional].</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">reference-value-type:</td><td>The reference value type, if reference value type is not present in properties file [optional].</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">budget-value:</td><td>The budget value, if budget value is not present in properties file [optional].</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">reference-size:</td><td>The reference size, if reference size is not present in properties file [optional].</td></tr>
 * </table>
 *
 * <p>
 * <b>Additional Optional Resource Related Properties:</b>
 * </p>
 *
 * <table cellpadding=0 cellspacing=0 width="100%">
 * <tr><td valign="top" style="padding-right: 1ex;">tax-accounting-method</td><td>The default value for tax lot sale accounting method.</td></tr>
 * </table>
 *
 * <p>
 * <b>Optional Properties:</b>
 * </p>
 *
 * <table cellpadding=0 cellspacing=0 width="100%">
 * <tr><td valign="top" style="padding-right: 1ex;">on-error:</td><td>Action on error; warn or fatal error.</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">comment:</td><td>The character that is used to declare a line to be commented. Default is '#'.</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">reference-value-type:</td><td>Specifies how the reference value should be calculated. Reference value type can be Long Value, Short Value, Absolute Value or Specific Reference Size. Default is Specific Reference Size.</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">budget-value:</td><td>Used for portfolios with no budget size specified.</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">reference-size:</td><td>Used for portfolios with no reference size specified.</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">lookup-missing-assets:</td><td>Indicates if missing assets should be looked up.</td></tr>
 * </table>
 *
 * <p>
 * <b>Additional Optional Properties:</b>
 * </p>
 *
 * <table cellpadding=0 cellspacing=0 width="100%">
 * <tr><td valign="top" style="padding-right: 1ex;">ignore-missing-asset-warning:</td><td>Flag indicating whether to report missing assets as a warning or not.</td></tr>
 * </table>
 *
 * <p>
 * <b>Additional Optional `Default Properties`:</b>
 * </p>
 *
 * <table cellpadding=0 cellspacing=0 width="100%">
 * <tr><td valign="top" style="padding-right: 1ex;">rebalancing_defaults-alpha:</td><td>The default alpha group for rebalancing.</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">rebalancing_defaults-beta:</td><td>The default beta group for rebalancing.</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">rebalancing_defaults-benchmark:</td><td>The default benchmark group for rebalancing.</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">rebalancing_defaults-lot-sizes:</td><td>The default lot size group for rebalancing.</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">use-default-round-lot-size:</td><td>Default round lot size for all lots.</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">rebalancing_defaults-risk-model:</td><td>The default risk model for rebalancing.</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">rebalancing_defaults-cost-model:</td><td>The default transaction cost model for rebalancing.</td></tr>
 * </table>
 *
 * <p>
 * <b>Additional Optional `Default Tax Lost Harvesting Properties`:</b>
 * </p>
 *
 * <table cellpadding=0 cellspacing=0 width="100%">
 * <tr><td valign="top" style="padding-right: 1ex;">long-term-rate:</td><td>The assumed long term tax rate for the portfolio.</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">short-term-rate:</td><td>The assumed short term tax rate for the portfolio.</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">wash-days:</td><td>Number of days for which an asset cannot be traded before or after a sale.</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">short-term-days:</td><td>The number of days which determines whether a holding period is short term or long term.</td></tr>
 * </table>
 *
 * <p>
 * <b>Additional Required Properties:</b>
 * </p>
 *
 * <table cellpadding=0 cellspacing=0 width="100%">
 * <tr><td valign="top" style="padding-right: 1ex;">use-default-reference-size:</td><td>Indicates if the default reference size should be used when no reference size is specified.</td></tr>
 * <tr><td valign="top" style="padding-right: 1ex;">use-default-budget-value:</td><td>Indicates if the default budget value should be used when no budget size is specified.</td></tr>
 * </table>
 *
 */
public class MultiTaxableAccountDAO extends InLineDAOProcessor
{

    /**
     * Property types for the four tax settings, each built with the matching Account.Defaults
     * value; they are registered in propTypes under the wash-days, short-term-days, long-term-rate
     * and short-term-rate keys, and setupCommonProperties falls back to the same defaults when a
     * key is absent.
     */
    private static final DAOPropertyType WASH_DAYS = new PositiveInteger(Account.Defaults.WASH_DAYS);

    private static final DAOPropertyType SHORT_TERM_DAYS = new PositiveInteger(Account.Defaults.SHORT_TERM_DAYS);

    private static final DAOPropertyType LT_RATE = new PositivePercentMax1(Account.Defaults.TAX_RATE_LONG_TERM);

    private static final DAOPropertyType ST_RATE = new PositivePercentMax1(Account.Defaults.TAX_RATE_SHORT_TERM);

    // default date format type
    public static final String DEFAULT_LOT_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Holding lot column separator, handed to String.split, so it is read as a regular expression:
     * a value such as | or . matches differently from the literal character.
     */
    public static final String PROP_REQ_HOLDINGLOT_DELIMITER = "delimiter";

    /**
     * The value goes through createCaseSensitiveFormat before SimpleDateFormat, so YYYY-mm-DD is
     * accepted as yyyy-MM-dd; a blank or absent value gives DEFAULT_LOT_DATE_FORMAT.
     */
    public static final String PROP_REQ_HOLDING_LOT_DATE_FORMAT = "holding-lot-date-format";

    // resource
    public static final String PROP_RES_URL_HOLDINGLOT = "url-holdings-lot";

    /**
     * Passed unchanged to setOnErrorWarn at the start of setupCommonProperties, so the error mode
     * is in place before any file is read.
     */
    public static final String PROP_OPT_ON_ERROR = "on-error";

    /**
     * Comment marker for the holding and transaction lot files, default #; those parsers skip a
     * line only when it equals the marker exactly, so a line such as # note is parsed as data. The
     * properties file uses its own fixed # prefix test instead.
     */
    public static final String PROP_OPT_COMMENT = "comment";

    /**
     * Names an AssetMap fetched through getAssetMap; when set, holding lot asset names are
     * resolved with getAssetMapping instead of Workspace.getAsset.
     */
    public static final String PROP_OPT_USE_MAP_HOLDING_LOTS = "use-map-holding-lots";

    // used to suppress warning message when asset is not in the workspace
    // for MultiTaxable Account DAO, the default value changes to false (give warning)
    public static final String PROP_OPT_IGNORE_MAW = "ignore-missing-asset-warning";

    public static final String PROP_OPT_SAVE_REFERENCE = "save-reference";

    /**
     * Read in process: any value other than true, ignoring case, makes the created accounts
     * non-editable once creation finishes; when absent, editable_ stays true.
     */
    public static final String PROP_OPT_EDITABLE = "editable";

    /**
     * Read in process the same way as editable; when false, extractAsset and the per-account
     * transaction lot parser stop after the direct lookup and skip Workspace.findAsset.
     */
    public static final String PROP_OPT_LOOKUP_MISSING_ASSETS = "lookup-missing-assets";

    // optional, required
    public static final String PROP_REQ_USE_DEF_REF_SIZE = "use-default-reference-size";

    // optional, required
    public static final String PROP_REQ_USE_DEF_BUD_VAL = "use-default-budget-value";

    /**
     * Selects how setupAccountInfo computes the reference size: Long Value, Short Value, Absolute
     * Value or Specific Reference Size, compared case-sensitively; absent means Specific Reference
     * Size.
     */
    public static final String PROP_OPT_REF_VAL_TYPE = "reference-value-type";

    /**
     * Shared reference size, used by the Specific Reference Size type when the account's
     * properties row gives no size of its own.
     */
    public static final String PROP_OPT_REF_SIZE = "reference-size";

    /**
     * Shared budget; setupAccountInfo applies it when use-default-budget-value is not set, or when
     * an account row has use-default text but no budget of its own.
     */
    public static final String PROP_OPT_BUD_VAL = "budget-value";

    /**
     * Shared transaction lots file whose first column is the account name; the same key is also
     * used when opening each account's own transaction lots file.
     */
    public static final String PROP_OPT_URL_TX_LOTS = "url-transaction-lots";

    /**
     * Date format for the shared transaction lots file, converted like the holding lot format;
     * per-account files take their pattern from the properties row instead.
     */
    public static final String PROP_OPT_TX_LOT_DATE_FORMAT = "transaction-lot-date-format";

    /**
     * Separator for the shared transaction lots file, handed to String.split as a regular
     * expression.
     */
    public static final String PROP_OPT_URL_TX_LOTS_DELIMITER = "transaction-lot-text-delimiter";

    /**
     * Asset map for the shared transaction lots file; per-account files name their map in the
     * properties row.
     */
    public static final String PROP_OPT_USE_MAP_TX_LOTS = "use-map-transaction-lots";

    // properties file
    public static final String PROP_OPT_URL_PROPERTIES = "url-optional-properties";

    /**
     * Separator for the properties file, also handed to String.split; each data row must then
     * yield all 31 fields.
     */
    public static final String PROP_OPT_URL_PROPERTIES_DELIMITER = "properties-text-delimiter";

    // Rebalancing Defaults
    public static final String PROP_OPT_REB_DEF_ALPHA = "rebalancing_defaults-alpha";

    public static final String PROP_OPT_REB_DEF_BETA = "rebalancing_defaults-beta";

    public static final String PROP_OPT_REB_DEF_BENCHMARK = "rebalancing_defaults-benchmark";

    public static final String PROP_OPT_REB_DEF_LOT_SIZES = "rebalancing_defaults-lot-sizes";
    
    /**
     * When CommonProperties reports this flag as set, setupCommonProperties does not read
     * rebalancing_defaults-round-lot-size and setupAccountInfo sets no shared round lot size.
     */
    public static final String PROP_OPT_USE_DEF_ROUND_LOT_SIZE = "use-default-round-lot-size";

    /**
     * Integer round lot size; setupCommonProperties warns when it is above 0 while
     * use-default-round-lot-size is exactly true.
     */
    public static final String PROP_OPT_REB_DEF_ROUND_LOT_SIZE = "rebalancing_defaults-round-lot-size";

    public static final String PROP_OPT_REB_DEF_RISK_MODEL = "rebalancing_defaults-risk-model";

    public static final String PROP_OPT_REB_DEF_COST_MODEL = "rebalancing_defaults-cost-model";

    // Tax Lost Harvesting properties
    public static final String PROP_OPT_TAX_ACCTG_METHOD = "tax-accounting-method";

    /**
     * The four tax values below become one shared TaxCode in setupCommonProperties, each falling
     * back to its Account.Defaults value when absent.
     */
    public static final String PROP_OPT_LT_RATE = "long-term-rate";

    public static final String PROP_OPT_ST_RATE = "short-term-rate";

    public static final String PROP_OPT_WASH_DAYS = "wash-days";

    public static final String PROP_OPT_ST_DAYS = "short-term-days";
    
    /**
     * Names the price group; when absent the workspace's default price group is used, and a price
     * group in an account's row overrides either.
     */
    public static final String PROP_OPT_PRICE = "price";

    // HTTP Authentication Properties
    public static final String PROP_OPT_HTTP_AUTHENTICATION = "http-authentication";

    /**
     * The HTTP settings are not read directly here: getInputStream copies all DAO properties for
     * InputStreamFactory, and addAllAccounts passes them to the constraints processor through
     * addHttpAuthenticationProps.
     */
    public static final String PROP_OPT_HTTP_USER = "http-username";

    public static final String PROP_OPT_HTTP_PASSWORD = "http-password";

    public static final String PROP_OPT_HTTP_HEADERS = "http-headers";

    // this map will contain all the proper property types
    private static final Map<String, DAOPropertyType> propTypes = new HashMap<String, DAOPropertyType>();

    /**
     * Display labels keyed by property name; LinkedHashMap keeps insertion order for the three
     * label maps, which go to the superclass constructor together with propTypes.
     */
    private static final Map<String, String> propsReq;

    private static final Map<String, String> propsRes;

    private static final Map<String, String> propsOpt;

    /**
     * Properties in effect; process stores the caller's object, while setProperties wraps it as
     * the defaults of a new Properties.
     */
    private Properties props_;

    /**
     * Configured editability of created elements; the provider is made editable while accounts are
     * built or destroyed and set back to this value afterwards.
     */
    private boolean editable_ = true;

    private boolean lookupMissingAssets_ = true;

    /**
     * False until one addAllAccounts call finishes; after that, an account name already in the
     * workspace has its holdings replaced instead of raising IllegalArgumentException.
     */
    private boolean creationDone_ = false;

    /**
     * Whether a missing asset produces ASSET_NOT_IN_WORKSPACE warnings; true unless
     * ignore-missing-asset-warning is given, and then true only for the exact text false.
     */
    private boolean missingAssetWarn_ = true;

    /**
     * Built in process; getInputStream marks it inline when a resource comes from inline content,
     * and setProperties updates its properties.
     */
    private DAOReference daoRef_;

    /**
     * Registered in the workspace by process and removed again by rollBack.
     */
    private SimpleDataProvider dataProvider_;

    private Workspace ws_;

    private ProcessingInfo pi_;

    /**
     * Accounts created or updated by the latest addAllAccounts; null before the first run and
     * after rollBack, and read by rollBack and getCreatedObjects.
     */
    private List<Account> allAccounts;

    boolean daoCalledWithoutPreProcess_ = true;

    /**
     * Maps each property key to the DAOPropertyType the superclass constructor receives for it;
     * keys in the required and resource label maps have types here as well.
     */
    static 
    {
        // required properties
        propTypes.put(PROP_RES_URL_HOLDINGLOT, DAOPropertyType.DefaultTypes.URL);
        propTypes.put(PROP_REQ_HOLDINGLOT_DELIMITER, DAOPropertyType.DefaultTypes.DELIMITER);
        propTypes.put(PROP_REQ_HOLDING_LOT_DATE_FORMAT, new TaxableAccountDateFormatString());
        propTypes.put(PROP_REQ_USE_DEF_REF_SIZE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_REQ_USE_DEF_BUD_VAL, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
                                                                                                 
        // optional properties
        propTypes.put(PROP_OPT_USE_MAP_HOLDING_LOTS, DAOPropertyType.DefaultTypes.ASSET_MAP);
        propTypes.put(PROP_OPT_URL_PROPERTIES, DAOPropertyType.DefaultTypes.URL);
        propTypes.put(PROP_OPT_URL_PROPERTIES_DELIMITER, DAOPropertyType.DefaultTypes.DELIMITER);
        propTypes.put(PROP_OPT_ON_ERROR, DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
        propTypes.put(PROP_OPT_COMMENT, DAOPropertyType.DefaultTypes.DELIMITER);
        propTypes.put(PROP_OPT_IGNORE_MAW, DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
        propTypes.put(PROP_OPT_SAVE_REFERENCE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_EDITABLE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_LOOKUP_MISSING_ASSETS, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_REF_VAL_TYPE, DAOPropertyType.DefaultTypes.REFERENCE_VALUE_TYPE);
        propTypes.put(PROP_OPT_PRICE, DAOPropertyType.DefaultTypes.PRICE_GROUP);
        propTypes.put(PROP_OPT_BUD_VAL, DAOPropertyType.DefaultTypes.ANY_DOUBLE);
        propTypes.put(PROP_OPT_REF_SIZE, DAOPropertyType.DefaultTypes.POSITIVE_NONZERO_DOUBLE);

        // optional transaction files properties
        propTypes.put(PROP_OPT_URL_TX_LOTS, DAOPropertyType.DefaultTypes.URL);
        propTypes.put(PROP_OPT_TX_LOT_DATE_FORMAT, new TaxableAccountDateFormatString());
        propTypes.put(PROP_OPT_URL_TX_LOTS_DELIMITER, DAOPropertyType.DefaultTypes.DELIMITER);
        propTypes.put(PROP_OPT_USE_MAP_TX_LOTS, DAOPropertyType.DefaultTypes.ASSET_MAP);

        // Rebalancing Defaults
        propTypes.put(PROP_OPT_REB_DEF_ALPHA, DAOPropertyType.DefaultTypes.REB_DEF_ALPHA_GROUP);
        propTypes.put(PROP_OPT_REB_DEF_BETA, DAOPropertyType.DefaultTypes.REB_DEF_BETA_GROUP);
        propTypes.put(PROP_OPT_REB_DEF_BENCHMARK, DAOPropertyType.DefaultTypes.REB_DEF_BENCHMARK);
        propTypes.put(PROP_OPT_REB_DEF_LOT_SIZES, DAOPropertyType.DefaultTypes.REB_DEF_LOT_SIZES_GROUP);
        propTypes.put(PROP_OPT_USE_DEF_ROUND_LOT_SIZE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_REB_DEF_ROUND_LOT_SIZE, DAOPropertyType.DefaultTypes.POSITIVE_INTEGER);
        propTypes.put(PROP_OPT_REB_DEF_RISK_MODEL, DAOPropertyType.DefaultTypes.REB_DEF_RISK_MODEL);
        propTypes.put(PROP_OPT_REB_DEF_COST_MODEL, DAOPropertyType.DefaultTypes.REB_DEF_COST_MODEL);
        
        propTypes.put(PROP_OPT_TAX_ACCTG_METHOD, DAOPropertyType.DefaultTypes.TAX_ACCOUNTING_METHOD);

        // Tax Lost Harvesting properties
        propTypes.put(PROP_OPT_LT_RATE, LT_RATE);
        propTypes.put(PROP_OPT_ST_RATE, ST_RATE);
        propTypes.put(PROP_OPT_WASH_DAYS, WASH_DAYS);
        propTypes.put(PROP_OPT_ST_DAYS, SHORT_TERM_DAYS);
        
        // HTTP Authentication Properties
        propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH);
        propTypes.put(PROP_OPT_HTTP_USER, DAOPropertyType.DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_HTTP_PASSWORD, DAOPropertyType.DefaultTypes.HTTP_PWD);
        propTypes.put(PROP_OPT_HTTP_HEADERS, DAOPropertyType.DefaultTypes.ANY_STRING);
    }

    /**
     * Fills the label maps in display order; each key placed in them also has a type in propTypes.
     */
    static
    {

        // Resources
        propsRes = new LinkedHashMap<String, String>();
        propsRes.put(PROP_RES_URL_HOLDINGLOT, "Holding Lots URL");

        // required properties
        propsReq = new LinkedHashMap<String, String>();
        propsReq.put(PROP_REQ_HOLDINGLOT_DELIMITER, "Holding Lots Text Delimiter");
        propsReq.put(PROP_REQ_HOLDING_LOT_DATE_FORMAT, "Holding Lots Date Format");
        propsReq.put(PROP_REQ_USE_DEF_REF_SIZE, "Use Default Reference Size (Net Value)");
        propsReq.put(PROP_REQ_USE_DEF_BUD_VAL, "Use Default Budget Value (Net Value)");

        // optional properties
        propsOpt = new LinkedHashMap<String, String>();
        propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
        propsOpt.put(PROP_OPT_USE_MAP_HOLDING_LOTS, "Holding Lots Identifier Map");

        propsOpt.put(PROP_OPT_URL_PROPERTIES, "Properties URL");
        propsOpt.put(PROP_OPT_URL_PROPERTIES_DELIMITER, "Properties File Text Delimiter");

        propsOpt.put(PROP_OPT_URL_TX_LOTS, "Transaction Lots URL");
        propsOpt.put(PROP_OPT_TX_LOT_DATE_FORMAT, "Transaction Lots Date Format");
        propsOpt.put(PROP_OPT_URL_TX_LOTS_DELIMITER, "Transaction Lots Text Delimiter");
        propsOpt.put(PROP_OPT_USE_MAP_TX_LOTS, "Transaction Lots Identifier Map");

        propsOpt.put(PROP_OPT_REF_VAL_TYPE, "Reference Value Type");
        propsOpt.put(PROP_OPT_PRICE, "Price");
        propsOpt.put(PROP_OPT_BUD_VAL, "Specific Budget Value");
        propsOpt.put(PROP_OPT_REF_SIZE, "Specific Reference Size");

        // Putting a key that is already present replaces only its label; a LinkedHashMap keeps the
        // key at its first position, so the transaction lots URL stays listed before its date
        // format while showing the later label.
        propsOpt.put(PROP_OPT_REF_SIZE, "Specific Reference Size");
        propsOpt.put(PROP_OPT_BUD_VAL, "Specific Budget Value");
        propsOpt.put(PROP_OPT_URL_TX_LOTS, "Transaction Lots File URL");

        // rebalancing defaults
        propsOpt.put(PROP_OPT_REB_DEF_ALPHA, "Rebalancing Defaults - Alphas");
        propsOpt.put(PROP_OPT_REB_DEF_BETA, "Rebalancing Defaults - Betas");
        propsOpt.put(PROP_OPT_REB_DEF_BENCHMARK, "Rebalancing Defaults - Benchmark");
        propsOpt.put(PROP_OPT_REB_DEF_LOT_SIZES, "Rebalancing Defaults - Lot Sizes");
        propsOpt.put(PROP_OPT_USE_DEF_ROUND_LOT_SIZE, "Use Default Value for Round Lot Size");
        propsOpt.put(PROP_OPT_REB_DEF_ROUND_LOT_SIZE, "Rebalancing Defaults - Round Lot Size");
        propsOpt.put(PROP_OPT_REB_DEF_RISK_MODEL, "Rebalancing Defaults - Risk Model");
        propsOpt.put(PROP_OPT_REB_DEF_COST_MODEL, "Rebalancing Defaults - Transaction Cost Model");

        // Tax Lost Harvesting Properties
        propsOpt.put(PROP_OPT_TAX_ACCTG_METHOD, "Tax Accounting Method");
        propsOpt.put(PROP_OPT_LT_RATE, "Long Term Rate");
        propsOpt.put(PROP_OPT_ST_RATE, "Short Term Rate");
        propsOpt.put(PROP_OPT_WASH_DAYS, "Definition Wash Days");
        propsOpt.put(PROP_OPT_ST_DAYS, "Definition Short Term Days");
        
        propsOpt.put(PROP_OPT_IGNORE_MAW, "Ignore Warnings For Assets Not In Workspace");
        propsOpt.put(PROP_OPT_SAVE_REFERENCE, "Save Reference");
        propsOpt.put(PROP_OPT_EDITABLE, "Editable");
        propsOpt.put(PROP_OPT_LOOKUP_MISSING_ASSETS, "Lookup Missing Assets");
        
        // HTTP Authentication Properties
        propsOpt.put(PROP_OPT_HTTP_AUTHENTICATION, "Http Authentication Type");
        propsOpt.put(PROP_OPT_HTTP_USER, "Http User Name");
        propsOpt.put(PROP_OPT_HTTP_PASSWORD, "Http Password");
        propsOpt.put(PROP_OPT_HTTP_HEADERS, "Http Headers");
    }

    /**
     * Constructs a <code>DAOProcessor</code>.
     */
    public MultiTaxableAccountDAO()
    {
        // The four static maps are shared by every instance of this DAO.
        super(propTypes, propsReq, propsRes, propsOpt);
    }

    /**
     * createDataElements also calls rollBack itself when creation fails.
     */
    @Override
    public boolean supportsRollBack()
    {
        return true;
    }

    /**
     * Undoes createDataElements and process as far as they got; a second call finds allAccounts
     * null and destroys nothing.
     */
    @Override
    public void rollBack()
    {
        // Accounts are destroyed only when at least one was recorded. The provider registration
        // made by process is undone in any case.
        if (allAccounts != null && allAccounts.size() > 0)
        {
            // The provider is made editable for the destroy loop and then set back to the
            // configured editable_ value, mirroring createDataElements.
            boolean origEditable = editable_;
            dataProvider_.setElementsEditable(true);
            for (Account currentAccount : allAccounts)
            {
                // An account already destroyed elsewhere reports invalid and is skipped.
                if (currentAccount.isValid())
                {
                    currentAccount.destroy();
                }
            }
            allAccounts = null;
            dataProvider_.setElementsEditable(origEditable);
        }
        // remove DataProvider from Workspace
        if (dataProvider_ != null)
        {
            // process sets ws_ before dataProvider_, so ws_ is set whenever this runs.
            ws_.removeDataProvider(dataProvider_);
        }
    }

    /**
     * Returns the superclass list unless allAccounts has entries, in which case a new list holds
     * only the accounts that are still valid; accounts destroyed by rollBack or elsewhere are left
     * out.
     */
    @Override
    public List<WorkspaceElement> getCreatedObjects()
    {
        List<WorkspaceElement> toReturn = super.getCreatedObjects();
        if (allAccounts != null && allAccounts.size() > 0)
        {
            toReturn = new ArrayList<WorkspaceElement>();
        }
        if (allAccounts != null)
        {
            for (Account currentAccount : allAccounts)
            {
                if (currentAccount.isValid())
                {
                    toReturn.add(currentAccount);
                }
            }
        }
        return toReturn;
    }

    /**
     * Reads no files: it keeps the arguments for createDataElements, applies the editable and
     * lookup flags, and registers a SimpleDataProvider, so it must run first.
     */
    @Override
    public void process(Properties props, Workspace ws, ProcessingInfo pi)
    {
        props_ = props;
        ws_ = ws;
        pi_ = pi;

        // by default lookup is allowed
        final String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
        if (strLMS != null)
        {
            // Any value other than true, ignoring case, turns lookup off, so yes or 1 mean false.
            lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");
        }

        // by default accounts are editable
        final String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
        if (strEditable != null)
        {
            // Same rule as the lookup flag: only true, in any case, keeps the accounts editable.
            editable_ = strEditable.equalsIgnoreCase("true");
        }

        // pre-process the props to get reference object
        daoRef_ = new DAOReference(props_, this.getClass().getName(), false);

        // create data provider
        dataProvider_ = new SimpleDataProvider(this, daoRef_, editable_, true);

        // add dataprovider to workspace
        ws_.addDataProvider(dataProvider_);
    }

    /**
     * Runs the load in a fixed order: validate properties, build CommonProperties, preload assets
     * from each lots file, parse the three file kinds into maps keyed by account name, then create
     * accounts. Any exception rolls back and reaches the caller as a RuntimeException carrying
     * only the message; on success it returns getCreatedObjects.
     */
    @Override
    public Collection createDataElements()
    {
        try
        {
            // Processing time is reported in seconds, e.g. 2500 ms elapsed gives 2.5.
            long start = System.currentTimeMillis();
            // reset error count and warning count
            super.resetErrorWarningCount();
            // DAO should validate the properties first
            super.validateProperties(props_);

            if (pi_ != null)
            {
                // Routes this DAO's messages to the ProcessingInfo logger when one was given.
                setTargetLogger(pi_.getLogger());
            }
            // Saved so the finally block can restore it even when creation fails.
            final boolean origEditable = editable_;
            dataProvider_.setElementsEditable(true);
            try
            {
            // get all properties
            CommonProperties commonProps = new CommonProperties();
            // Must come first: every later step reads its URLs, delimiters, maps and formats from
            // commonProps.
            setupCommonProperties(props_, commonProps);

            // Column 2 of the holding lots file holds the asset name; this pass only looks each
            // name up through extractAsset, for its warnings and findAsset lookups, and its
            // returned map is not kept.
            loadAllAssets(ws_, commonProps.getHoldingLotsIdMap(), PROP_RES_URL_HOLDINGLOT, commonProps.getUrlHoldingLotsFile(),
                            commonProps.getHoldingLotsTextDelimiter(), 2);

            // The shared transaction lots file also carries the asset in column 2, after the
            // account name.
            if (commonProps.getUrlTransactionLotsFile() != null)
            {
                loadAllAssets(ws_, commonProps.getTxLotsIdMap(), PROP_OPT_URL_TX_LOTS, commonProps.getUrlTransactionLotsFile(),
                                commonProps.getTxLotsTextDelimiter(), 2);
            }

                // Each map is keyed by account name; the transaction and properties maps are empty
                // when their URL is absent.
                Map<String, List<HoldingLot>> allAccountLots = parseHoldingLots(ws_, commonProps);
                Map<String, List<TransactionLot>> allAccountTxLots = parseTransactionLots(ws_, commonProps);
                Map<String, TaxableAccountProperties> allAccountProps = parseProperties(ws_, commonProps.getUrlPropertyFile(),
                                commonProps.getUrlPropertyFileTextDelimiter());

                //TODO : check this out for additional transaction files
                for (TaxableAccountProperties tap : allAccountProps.values())
                {
                    // An account's own transaction lots file has no account column, so its assets
                    // are read from column 1.
                    if (tap.getUrlTransactionLotsFile() != null && tap.getUrlTransactionLotsFile().length() > 0)
                    {
                        loadAllAssets(ws_, tap.getTxLotsIdMap(), PROP_OPT_URL_PROPERTIES, tap.getUrlTransactionLotsFile(),
                                        tap.getTxLotsTextDelimiter(), 1);
                    }
                }

                // now construct portfolios
                addAllAccounts(allAccountLots, allAccountTxLots, allAccountProps, commonProps);

            }
            catch (Exception e)
            {
                // roll back operations
                rollBack();
                // rollBack has already run here; the finally block below still records error
                // counts and restores editability.
                throw new DAOProcessingException(e.getMessage());
            }
            finally
            {
                // Counts include the errors and warnings reported before a failure.
                if (pi_ != null)
                {
                    pi_.setErrors(super.getErrorCount());
                    pi_.setWarnings(super.getWarningCount());
                    pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000.0);
                }
                dataProvider_.setElementsEditable(origEditable);
            }
        }
        catch (DAOProcessingException ex)
        {
            ex.printStackTrace();
            // Callers see a RuntimeException with the message only, whether the failure came from
            // validation or from the load.
            throw new RuntimeException(ex.getMessage());
        }
        return getCreatedObjects();
    }

    /**
     * Account names come only from the holding lots map, so an account listed only in the
     * properties or transaction lots file is not created. Names are visited in HashSet order,
     * which is unspecified, so the order of accounts in allAccounts varies.
     */
    private void addAllAccounts(Map<String, List<HoldingLot>> allAccountLots, Map<String, List<TransactionLot>> allAccountTransactionLots,
                    Map<String, TaxableAccountProperties> allAccountProps, CommonProperties commonProps) throws IOException,
                    DAOProcessingException
    {
        // Replaced on each call, so a second run reports only its own accounts.
        allAccounts = Lists.newArrayList();
        Set<String> allAccountNames = new HashSet<String>();
        allAccountNames.addAll(allAccountLots.keySet());

        for (String accName : allAccountNames)
        {
            TaxableAccountProperties acctProps = allAccountProps.get(accName);
            List<HoldingLot> hLots = new ArrayList<HoldingLot>();
            if (allAccountLots.containsKey(accName))
            {
                hLots = allAccountLots.get(accName);
            }

            List<TransactionLot> txLots = new ArrayList<TransactionLot>();
            // The shared TaxCode classifies per-account transaction lots as short or long term
            // unless the account row defines its own.
            TaxCode taxCode = commonProps.getTaxCode();
            if (acctProps != null)
            {
                String txLotUrl = acctProps.getUrlTransactionLotsFile();  
                if (txLotUrl != null)
                {
                    // Trimming and unquoting mean a quoted empty URL counts as no file.
                    txLotUrl = txLotUrl.trim();
                    if (txLotUrl != null) txLotUrl = trimStringQuotes(txLotUrl);
                }
                // An account's own non-blank transaction file takes precedence over its entries in
                // the shared transaction lots file, which are then ignored for that account.
                if (txLotUrl != null && txLotUrl.length() > 0)
                {
                    DateFormat dateformat = acctProps.getTxLotsDateFormat();
                    String delimiter = acctProps.getTxLotsTextDelimiter();
                    AssetMap assetmap = acctProps.getTxLotsIdMap();
                    if (acctProps.getTaxCode() != null)
                    {
                        taxCode = acctProps.getTaxCode();
                    }

                    // Parsed with the row's date format, delimiter and asset map, and the declared
                    // gain and loss totals from the row are compared with the lot totals.
                    txLots = parseTransactionLots(txLotUrl, getInputStream(PROP_OPT_URL_TX_LOTS, txLotUrl), ws_, assetmap, dateformat, 
                                                  delimiter, acctProps.getShortTermGains(), acctProps.getShortTermLoss(), 
                                                  acctProps.getLongTermGains(), acctProps.getLongTermLoss(), taxCode); 
                }
                else if (allAccountTransactionLots.containsKey(accName))
                {
                    txLots = allAccountTransactionLots.get(accName);
                }
            }
            else if (allAccountTransactionLots.containsKey(accName))
            {
                txLots = allAccountTransactionLots.get(accName);
            }

            // Either list may be empty, e.g. an account with holdings and no transaction lots.
            TaxableHoldings holdings = new TaxableHoldings(hLots, txLots);

            Account currentAccount = null;
            if (StringUtils.isBlank(accName))
            {
                // Reported through handleFatalError; a blank name can come from a blank first
                // column in the holding lots file.
                handleFatalError("Account name cannot be empty.");
            }
            // A name not yet in the workspace gets a new account built from the row's compliance
            // URL, description and date.
            if (ws_.getAccount(accName) == null)
            {
                String complianceURL = null;
                Date acctDate = null;
                String acctDescription = null;

                if (acctProps != null)
                {
                    complianceURL = acctProps.getUrlComplianceFile();
                    if (acctProps.getAccountDateFormat() != null && acctProps.getAccountDateStr() != null)
                    {
                        try
                        {
                            // The account date string is parsed only now, with the pattern from
                            // the same row, so a bad date costs a warning and not the row.
                            acctDate = acctProps.getAccountDateFormat().parse(acctProps.getAccountDateStr());
                        }
                        catch (Exception e)
                        {
                            handleWarning(
                                            DAOMessages.getMessage(DAOMessages.INVALID_DATE_VALUE, "Invalid date : " + acctProps.getAccountDateStr() + " for Account["
                                                            + accName + "]", commonProps.getUrlPropertyFile()));
                            acctDate = null;
                        }
                    }

                    acctDescription = acctProps.getAccountDescription();
                }
                if (acctDate == null)
                {
                    // Without a usable date from the row, the account takes the workspace date.
                    acctDate = ws_.getDate();
                }
                
                // use ComplianceAccount if Compliance URL is specified
                if (complianceURL != null && complianceURL.length() != 0)
                {
                    // A non-empty compliance URL selects ComplianceAccount, and its constraints
                    // are then loaded into the workspace by an XmlConstraintsDAO.
                    currentAccount = new ComplianceAccount(ws_, accName, acctDescription, acctDate, (Holdings) holdings);

                    WorkspaceReader wsr = new WorkspaceReader();
                    DAOProcessor constrDao = new XmlConstraintsDAO(wsr.getXMLReader(), wsr.getClassLoader());

                    if (pi_ != null)
                    {
                        constrDao.setTargetLogger(pi_.getLogger());
                    }

                    Properties props = new Properties();
                    // new URL throws MalformedURLException, an IOException, for a bad compliance
                    // URL; it leaves addAllAccounts and makes createDataElements roll back.
                    props.setProperty("url", new URL(complianceURL).toExternalForm());
                    // The identity ties the loaded constraints to this account.
                    props.setProperty("account-id", currentAccount.getIdentity());

                    addHttpAuthenticationProps(props, props_);

                    // Invoke processor, reporting a failure as an error
                    try
                    {
                        // A failed constraints load is only counted as an error; the account
                        // itself is kept.
                        constrDao.process(props, currentAccount.getWorkspace(), pi_);
                    }
                    catch (DAOProcessingException e)
                    {
                        // add error to error count
                        handleError(e.getMessage());
                    }
                }
                else
                {
                    currentAccount = new Account(ws_, accName, acctDescription, acctDate, (Holdings) holdings);
                }
            }
            else if (!creationDone_)
            {
                final String message = "Non-unique identifier \"" + accName + "\"";
                // On the first run an account name that already exists in the workspace stops the
                // load; createDataElements catches this and rolls back.
                throw new IllegalArgumentException(message);
            }
            else
            {
                currentAccount = ws_.getAccount(accName);
                // Later runs reuse the existing account and swap in the new holdings; its
                // description, date and type stay as they were.
                currentAccount.setHoldings((Holdings) holdings);
            }
            // Applied to new and reused accounts alike, after the holdings are in place, since
            // reference sizes are computed from them.
            setupAccountInfo(currentAccount, acctProps, commonProps);
            allAccounts.add(currentAccount);
        }
        // Reached only when every name was processed without an exception.
        creationDone_ = true;
    }

    /**
     * Reads an account's own transaction lots file, whose fields are asset, open date, close date,
     * shares, open price, close price and then an optional lot id and held-short-and-taxed-as-long
     * flag. Alongside the lots it totals gains and losses by term and reports an error for each
     * declared total (stg, stl, ltg, ltl) that is less than the computed one.
     */
    private List<TransactionLot> parseTransactionLots(String fileURL, InputStream is, Workspace ws, AssetMap map, DateFormat dateFormat,
                    String delimiter, double stg, double stl, double ltg, double ltl, TaxCode tc) throws IOException, IllegalArgumentException,
                    DAOProcessingException
    {

        List<TransactionLot> transactionLots = new ArrayList<TransactionLot>();

        // try-with-resources closes the reader, and with it the stream, on every path.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is)))
        {
            // get a local for the line number
            int lineNum = 0;

            //keep numbers
            double stGains = 0.0;
            double ltGains = 0.0;
            double stLoss = 0.0;
            double ltLoss = 0.0;
            
            String line;
            // read the lines of the file
            boolean bDebug = isDebugEnabled();

            while ((line = br.readLine()) != null)
            {
                ++lineNum;

                // skip blank lines and offset for one-relative
                if (line.equals("")) continue;

                // StringTokenizer treats each character of delimiter as a separator and merges
                // runs of them, so an empty field disappears: with a comma, X,,d gives two tokens
                // and later fields shift left.
                final StringTokenizer tokenz = new StringTokenizer(line, delimiter);
                // At least six tokens are required; a seventh and eighth are optional and further
                // tokens are ignored.
                if (tokenz.countTokens() > 5)
                {
                    // get the tokens from the line read in
                    final String assetName = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokenz.nextToken());
                    final String assetOpenDate = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokenz.nextToken());
                    final String assetCloseDate = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokenz.nextToken());
                    final String assetShares = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokenz.nextToken());
                    final String assetOpenPrice = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokenz.nextToken());
                    final String assetClosePrice = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokenz.nextToken());
                    // test for optional fields
                    final String lotId = tokenz.hasMoreTokens()
                                    ? com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokenz.nextToken()) : null;
                    // get the "held short and taxed as long" flag string if present
                    final String isHeldShortAndTaxedAsLong = tokenz.hasMoreTokens()
                                    ? com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokenz.nextToken()) : null;

                    try
                    {
                        // A bad number reports an error and skips the line; a bad date also
                        // reports an error and the line adds no lot.
                        double openPrice = Double.parseDouble(assetOpenPrice);
                        double closePrice = Double.parseDouble(assetClosePrice);
                        double shares = Double.parseDouble(assetShares);
                        Date openDate = dateFormat.parse(assetOpenDate);
                        Date closeDate = dateFormat.parse(assetCloseDate);

                        if (openDate != null && closeDate != null)
                        {
                            // get the asset
                            Asset a = null;
                            // Lookup order: without a map, the workspace by name and then
                            // findAsset; with a map, the map, then findAsset with that map, then
                            // the ALTERNATE_ID map; the steps after the first run only when
                            // lookupMissingAssets_ is true.
                            if (map == null)
                            {
                                a = ws.getAsset(assetName);
                                // if an asset is not found look up that asset if lookupMissingAssets_
                                // is true
                                if (a == null && lookupMissingAssets_)
                                {
                                    a = ws.findAsset(assetName);
                                }
                            }
                            else
                            {
                                a = map.getAssetMapping(assetName);

                                // if an asset is not found using the AssetMap look up that asset
                                // if lookupMissingAssets_ is true
                                if (a == null && lookupMissingAssets_)
                                {
                                    a = ws.findAsset(assetName, map); // using specific AssetMap

                                    // if an asset is not found using a specific AssetMap,
                                    // try using a generic Asset Map, default "ALTERNATE_ID"
                                    if (a == null)
                                    {
                                        final AssetMap altIDMap = ws.getAssetMap("ALTERNATE_ID");
                                        if (altIDMap != null)
                                        {
                                            a = altIDMap.getAssetMapping(assetName);
                                        }
                                    }
                                }
                            }

                            if (a != null)
                            {
                                // A value of t or true in any case marks the Asset object itself,
                                // not the lot; nothing here sets the flag back to false.
                                if (!StringUtils.isBlank(isHeldShortAndTaxedAsLong) && 
                                    (isHeldShortAndTaxedAsLong.equalsIgnoreCase("t") || isHeldShortAndTaxedAsLong.equalsIgnoreCase("true")))
                                {
                                    a.setHeldShortAndTaxedAsLong(true);
                                }
                                
                                // if the asset already exists in the Workspace, or could be found
                                // with an AssetMap, add the Asset to our Holdings.

                                // add the asset to the local builder for Holdings
                                if (bDebug) debug("adding asset \"" + assetName + "\" to holdings");                                
                                TransactionLot tl = new TransactionLot(lotId, a, shares, openDate, openPrice, closeDate, closePrice);
                                transactionLots.add(tl);

                                // The sign follows the shares: with shares -100, open 10 and close
                                // 12, diff is -(-100)*2 = 200 and counts as a gain; with shares
                                // 100 the same prices give -200, added to a loss total as 200. A
                                // zero diff goes to the loss branch and changes nothing.
                                double diff = -shares * (closePrice - openPrice);

                                // The term comes from the TaxCode passed in, which is the row's
                                // own code when it has one.
                                if (!tc.isShortTerm(tl))
                                {
                                    if (diff>0)
                                    {
                                        ltGains += diff;
                                    }
                                    else
                                    {
                                        ltLoss -= diff;
                                    }
                                    
                                }
                                else
                                {
                                    if (diff>0)
                                    {
                                        stGains += diff;
                                    }
                                    else
                                    {
                                        stLoss -= diff;
                                    }
                                    
                                }
                                
                            }
                            else if (missingAssetWarn_)
                            {
                                // Missing assets only warn, and only when missingAssetWarn_ is
                                // set; the lot is dropped either way.
                                handleWarning(DAOMessages.getMessage(DAOMessages.ASSET_NOT_IN_WORKSPACE, assetName, lineNum, fileURL));
                            }
                        }

                    }
                    catch (NumberFormatException e)
                    {
                        handleError(DAOMessages.getMessage(DAOMessages.INVALID_NUMERICAL_VALUE, assetName, lineNum, fileURL));
                        continue;
                    }
                    catch (ParseException e)
                    {
                        handleError(DAOMessages.getMessage(DAOMessages.INVALID_DATE_VALUE, assetName, lineNum, fileURL));
                    }
                }
                else
                {
                    // Five or fewer tokens make the line invalid.
                    handleError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT, lineNum, fileURL));
                }
            }
            
            // Declared totals come from the properties row and default to 0 when blank, so any
            // computed total above 0 with a blank declaration is reported; e.g. declared 150
            // against computed 200 is an error, 250 is not.
            if (stg < stGains)
            {
                handleError("specified short term gains (" + stg + ") is less than calculated lot total (" + stGains + ")");
            }
            if (stl < stLoss)
            {
                handleError("specified short term loss (" + stl + ") is less than calculated lot total (" + stLoss + ")");
            }
            if (ltg < ltGains)
            {
                handleError("specified long term gains (" + ltg + ") is less than calculated lot total (" + ltGains + ")");
            }
            if (ltl < ltLoss)
            {
                handleError("specified long term loss (" + ltl + ") is less than calculated lot total (" + ltLoss + ")");
            }
        }
        catch (IOException e)
        {
            // Read failures are reported through handleFatalError; lots read before the failure
            // are still returned if that call returns.
            handleFatalError(e.getMessage());
        }

        return transactionLots;
    }

    /**
     * Applies price, budget, reference size, rebalancing defaults, tax code and lot selection to
     * one account; for each, a non-blank value in the account's properties row wins over the
     * DAO-wide value, and a group or model name that resolves to nothing in the workspace leaves
     * the account unchanged.
     */
    private void setupAccountInfo(Account account, TaxableAccountProperties acctProps, CommonProperties commonProps) throws DAOProcessingException 
    {

        // set account price group
        Group priceGroup = commonProps.getPriceGroup();

        if (acctProps != null && acctProps.getPriceGroup() != null)
        {
            // The price group is used only for computing the reference size below.
            priceGroup = acctProps.getPriceGroup();
        }
        
        // Only whether the account's use-default-budget text is present is tested, not what it
        // says; when present, the row's budget is used if it is not NaN, otherwise the shared
        // budget.
        if (acctProps != null && acctProps.getUseDefaultBudgetSizeString() != null 
                        && acctProps.getUseDefaultBudgetSizeString().length() > 0)
        {
            if (!Double.isNaN(acctProps.getSpecificBudgetSize()))
            {
                account.setBudgetSize(acctProps.getSpecificBudgetSize()); 
            }
            else
            {
                account.setBudgetSize(commonProps.getSpecificBudgetSize()); 
            }
        }
        else if (!commonProps.isUseDefaultBudgetSizeSize())
        {
            // With no row text, the shared budget is set when use-default-budget-value is not set;
            // otherwise the account's budget is left as it is.
            account.setBudgetSize(commonProps.getSpecificBudgetSize()); 
        }

        boolean isUseDefaultRefSize = commonProps.isUseDefaultRefSizeSize();
        if (acctProps != null && acctProps.getUseDefaultRefSizeString() != null && acctProps.getUseDefaultRefSizeString().length() > 0)
        {
            // Unlike the budget, the row's reference flag is read for its value and not just its
            // presence.
            isUseDefaultRefSize = acctProps.isUseDefaultRefSizeSize();
        }
        if (!isUseDefaultRefSize)
        {
            String refSizeType = commonProps.getReferenceValueType();
            if (acctProps != null && acctProps.getReferenceValueType() != null && acctProps.getReferenceValueType().length() > 0)
            {
                // A non-blank type in the row replaces the shared type, which defaults to Specific
                // Reference Size.
                refSizeType = acctProps.getReferenceValueType();
            }

            double refSize = 0.; 
            if (priceGroup == null && !refSizeType.equals("Specific Reference Size"))
            {
                // Only counted as an error; the branches below still run with the null group.
                handleError("Please specify price attribute");
            }
            if (refSizeType.equals("Long Value"))
            {
                // Long Value adds long holdings and long cash, e.g. 1000 + 50 = 1050.
                refSize = account.getLongValue(priceGroup) + account.getLongCashValue(priceGroup);
            }
            else if (refSizeType.equals("Short Value"))
            {
                refSize = account.getShortValue(priceGroup) + account.getShortCashValue(priceGroup);
            }
            else if (refSizeType.equals("Absolute Value"))
            {
                // Absolute Value adds all four amounts as returned, e.g. long 1000, short 200,
                // long cash 50 and short cash 10 give 1260.
                refSize = account.getLongValue(priceGroup) + account.getShortValue(priceGroup) + account.getLongCashValue(priceGroup)
                                + account.getShortCashValue(priceGroup);
            }
            else if (refSizeType.equals("Specific Reference Size"))
            {
                // The size in the account's row wins over the common one, as for the budget. An
                // unrecognised type leaves refSize at 0, and that 0 is still set on the account.
                refSize = (acctProps != null && !Double.isNaN(acctProps.getSpecificRefSize()))
                                ? acctProps.getSpecificRefSize() : commonProps.getSpecificRefSize();
            }
            account.setReferenceSize(refSize);
        }

        // Same pattern for each rebalancing default below: the shared name, replaced by a
        // non-blank name from the row, then looked up in the workspace.
        String gName = commonProps.getRebalDefaultAlphaName();
        // load default alpha group if specified
        if (acctProps != null && acctProps.getRebalDefaultAlphaName() != null && acctProps.getRebalDefaultAlphaName().length() > 0)
        {
            gName = acctProps.getRebalDefaultAlphaName();
        }
        if (gName != null)
        {
            Group g = ws_.getGroup(gName);
            // if group is not found, default group is not set.
            if (g != null)
            {
                account.setAlphaGroup(g);
            }
        }

        // load default beta group if specified
        gName = commonProps.getRebalDefaultBetaName();
        if (acctProps != null && acctProps.getRebalDefaultBetaName() != null && acctProps.getRebalDefaultBetaName().length() > 0)
        {
            gName = acctProps.getRebalDefaultBetaName();
        }
        if (gName != null)
        {
            Group g = ws_.getGroup(gName);
            if (g != null)
            {
                account.setBetaGroup(g);
            }
        }

        // load default bemchmark group if specified
        gName = commonProps.getRebalDefaultBenchmarkName();
        if (acctProps != null && acctProps.getRebalDefaultBenchmarkName() != null && acctProps.getRebalDefaultBenchmarkName().length() > 0)
        {
            gName = acctProps.getRebalDefaultBenchmarkName();
        }
        if (gName != null)
        {
            Group g = ws_.getGroup(gName);
            if (g != null)
            {
                account.setBenchmark(g);
            }
        }

        // load default lot sizes grpup if specified
        gName = commonProps.getRebalDefaultLotSizesName();
        if (acctProps != null && acctProps.getRebalDefaultLotSizesName() != null && acctProps.getRebalDefaultLotSizesName().length() > 0)
        {
            gName = acctProps.getRebalDefaultLotSizesName();
        }
        if (gName != null)
        {
            Group g = ws_.getGroup(gName);
            if (g != null)
            {
                account.setRoundLotGroup(g);
            }
        }
        // load round lot size if specified
        if (acctProps != null && acctProps.getUseDefaultRoundLotSizeString() != null && acctProps.getUseDefaultRoundLotSizeString().length() > 0)
        {
            // As with the budget, only the presence of the row's use-default-round-lot-size text
            // is tested; when present, the row's round lot size value is set.
            account.setRoundLotSize(acctProps.getRebalDefalutRoundLotSizeValue());
        }
        else  if (!commonProps.isUseDefaultRoundLotSize())
        {
            // The shared value was read only when the shared flag is not set, so the two
            // conditions match.
            account.setRoundLotSize(commonProps.getRebalDefalutRoundLotSizeValue());
        }

        String rmName = commonProps.getRebalDefaultRiskModelName();
        if (acctProps != null && acctProps.getRebalDefaultRiskModelName() != null && acctProps.getRebalDefaultRiskModelName().length() > 0)
        {
            rmName = acctProps.getRebalDefaultRiskModelName();
        }
        if (rmName != null)
        {
            RiskModel rm = ws_.getRiskModel(rmName);
            if (rm != null)
            {
                account.setRiskModel(rm);
            }
        }

        // load default transaction cost model group if specified
        String costModelName = commonProps.getRebalDefaultTxCostModelName();
        if (acctProps != null && acctProps.getRebalDefaultTxCostModelName() != null && acctProps.getRebalDefaultTxCostModelName().length() > 0)
        {
            costModelName = acctProps.getRebalDefaultTxCostModelName();
        }
        if (costModelName != null)
        {
            TransactionCostModel costModel = ws_.getTransactionCostModel(costModelName);
            if (costModel != null)
            {
                account.setTransactionCostModel(costModel);
            }
        }
        
        // load tax code
        if (acctProps != null && acctProps.getTaxCode() != null)
        {
            // parseProperties sets a row's tax code only when none of its four tax columns came
            // out NaN.
            account.setTaxCode(acctProps.getTaxCode());
        }
        else if (commonProps.getTaxCode() != null)
        {
            account.setTaxCode(commonProps.getTaxCode());
        }
        
        // load lot accouting method
        if (acctProps != null && acctProps.getTaxLotSelection() != null)
        {
            // Lot selection follows the same row-then-shared rule; when neither is set the account
            // keeps its own setting.
            account.setLotSelection(acctProps.getTaxLotSelection());
        }
        else if (commonProps.getTaxLotSelection() != null)
        {
            account.setLotSelection(commonProps.getTaxLotSelection());
        }
    }

    /**
     * Copies the DAO-wide settings into commonProps and sets missingAssetWarn_ and the error mode;
     * the props_ parameter hides the field of the same name, and createDataElements passes that
     * field in.
     */
    private void setupCommonProperties(Properties props_, CommonProperties commonProps) throws DAOProcessingException
    {
        // Optional properties.
        // Ignore the missing asset warning if true.
        final String ignoreMissing = props_.getProperty(PROP_OPT_IGNORE_MAW);
        if (ignoreMissing != null)
        {
            // Only the exact text false keeps the warnings; true, False or any other value turns
            // them off.
            missingAssetWarn_ = ignoreMissing.equals("false");
        }

        super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));

        // Optional properties.
        // useLotSizeAttribute flag and default value for all lots.
        if (props_.getProperty(PROP_OPT_USE_DEF_ROUND_LOT_SIZE) != null && props_.getProperty(PROP_OPT_REB_DEF_ROUND_LOT_SIZE) != null 
            && props_.getProperty(PROP_OPT_USE_DEF_ROUND_LOT_SIZE).equals("true")
            && Integer.parseInt(props_.getProperty(PROP_OPT_REB_DEF_ROUND_LOT_SIZE)) > 0)
        {
            // Reached when use-default-round-lot-size is exactly true and the round lot size
            // parses above 0; with that flag set, a size that is not an integer throws
            // NumberFormatException from Integer.parseInt, which ends createDataElements with a
            // roll back.
            handleWarning("Both 'Use Lot Size Attribute for Round Lot Size' and 'Rebalancing Defaults - Round Lot Size' present. Using 'Use Lot Size Attribute for Round Lot Size'. ");
        }

        // get comment character if present
        final String commentChar = props_.getProperty(PROP_OPT_COMMENT) == null ? "#" : props_.getProperty(PROP_OPT_COMMENT);
        commonProps.setCommentCharacters(commentChar);

        // get "Use Default Reference Size" property.
        commonProps.setUseDefaultRefSizeString(props_.getProperty(PROP_REQ_USE_DEF_REF_SIZE));
        commonProps.setUseDefaultBudgetSizeString(props_.getProperty(PROP_REQ_USE_DEF_BUD_VAL));

        // specific reference size
        commonProps.setSpecificRefSizeString(props_.getProperty(PROP_OPT_REF_SIZE));

        // set specific budget value
        commonProps.setSpecificBudgetSizeString(props_.getProperty(PROP_OPT_BUD_VAL));

        // get Reference Value Type property, default is Specific Reference Size
        String refSizeType = props_.getProperty(PROP_OPT_REF_VAL_TYPE);
        if (refSizeType == null)
        {
            refSizeType = "Specific Reference Size";
        }
        commonProps.setReferenceValueType(refSizeType);

        // get price group
        String prices = props_.getProperty(PROP_OPT_PRICE);
        Group priceGroup = null;
        if (prices != null)
        {
            // A named group is looked up in the workspace; the workspace default price group
            // applies only when the property is absent.
            priceGroup = ws_.getGroup(prices);
        }
        // if no price group is specified, the default price group is used
        else
        {
            priceGroup = ws_.getDefaultPriceGroup();
        }
        commonProps.setPriceGroup(priceGroup);

        // set default alpha group
        commonProps.setRebalDefaultAlphaName(props_.getProperty(PROP_OPT_REB_DEF_ALPHA));

        // set default Beta group
        commonProps.setRebalDefaultBetaName(props_.getProperty(PROP_OPT_REB_DEF_BETA));

        // set default benchmark group
        commonProps.setRebalDefaultBenchmarkName(props_.getProperty(PROP_OPT_REB_DEF_BENCHMARK));

        // set default lot sizes group
        commonProps.setRebalDefaultLotSizesName(props_.getProperty(PROP_OPT_REB_DEF_LOT_SIZES));

        // get default "Use Lot Size Attribute for Round Lot Size" property.
        commonProps.setUseDefaultRoundLotSizeString(props_.getProperty(PROP_OPT_USE_DEF_ROUND_LOT_SIZE));        
        // get default round lot size value
        if (!commonProps.isUseDefaultRoundLotSize())
        {
            // Read only when the shared use-default flag is not set.
            commonProps.setRebalDefaultRoundLotSizeValueString(props_.getProperty(PROP_OPT_REB_DEF_ROUND_LOT_SIZE));
        }

        // set default risk model group
        commonProps.setRebalDefaultRiskModelName(props_.getProperty(PROP_OPT_REB_DEF_RISK_MODEL));

        // set default cost model group
        commonProps.setRebalDefaultTxCostModelName(props_.getProperty(PROP_OPT_REB_DEF_COST_MODEL));

        // get holding lot property
        String resourceHoldingLots = props_.getProperty(PROP_RES_URL_HOLDINGLOT);
        // May be null, in which case getInputStream reads the holding lots from the inline
        // resource.
        commonProps.setUrlHoldingLotsFile(resourceHoldingLots);

        // get default or user specified date format for holding lot files
        String format = props_.getProperty(PROP_REQ_HOLDING_LOT_DATE_FORMAT);
        SimpleDateFormat holdingLotsDateFormat;
        if (format == null || format.equals(""))
        {
            holdingLotsDateFormat = new SimpleDateFormat(DEFAULT_LOT_DATE_FORMAT);
        }
        else
        {
            // change the case
            String formatCaseSensitive = createCaseSensitiveFormat(format);
            // e.g. DD/mm/YYYY becomes dd/MM/yyyy; because m always becomes M, a minutes field
            // cannot be written.
            holdingLotsDateFormat = new SimpleDateFormat(formatCaseSensitive);
        }
        commonProps.setHoldingLotsDateFormat(holdingLotsDateFormat);

        // get holding lot "delimiter text"
        String delimiterHoldingLots = props_.getProperty(PROP_REQ_HOLDINGLOT_DELIMITER);
        commonProps.setHoldingLotsTextDelimiter(delimiterHoldingLots);

        // get Asset ID Map
        AssetMap holdingLotIdMap = super.getAssetMap(ws_, PROP_OPT_USE_MAP_HOLDING_LOTS,
                        props_.getProperty(PROP_OPT_USE_MAP_HOLDING_LOTS));
        commonProps.setHoldingLotsIdMap(holdingLotIdMap);

        // get url properties file property
        String urlProperties = props_.getProperty(PROP_OPT_URL_PROPERTIES);
        commonProps.setUrlPropertyFile(urlProperties);

        // get url properties file delimiter
        commonProps.setUrlPropertyFileTextDelimiter(props_.getProperty(PROP_OPT_URL_PROPERTIES_DELIMITER));

        // get transaction lots URL property
        String resourceTxLots = props_.getProperty(PROP_OPT_URL_TX_LOTS);
        commonProps.setUrlTransactionLotsFile(resourceTxLots);

        // get default or user specified date format for transaction lot files
        format = props_.getProperty(PROP_OPT_TX_LOT_DATE_FORMAT);
        SimpleDateFormat txLotsDateFormat;
        if (format == null || format.equals(""))
        {
            txLotsDateFormat = new SimpleDateFormat(DEFAULT_LOT_DATE_FORMAT);
        }
        else
        {
            // change the case
            String formatCaseSensitive = createCaseSensitiveFormat(format);
            txLotsDateFormat = new SimpleDateFormat(formatCaseSensitive);
        }
        commonProps.setTxLotsDateFormat(txLotsDateFormat);

        // get transaction lot "delimiter text"
        String delimiterTxLots = props_.getProperty(PROP_OPT_URL_TX_LOTS_DELIMITER);
        commonProps.setTxLotsTextDelimiter(delimiterTxLots);

        // get transaction lot Asset ID Map
        AssetMap txLotIdMap = super.getAssetMap(ws_, PROP_OPT_USE_MAP_TX_LOTS, props_.getProperty(PROP_OPT_USE_MAP_TX_LOTS));
        commonProps.setTxLotsIdMap(txLotIdMap);

        // Day counts are cast to int, so 30.9 wash days becomes 30.
        double ltr = getValueOrDefault(props_.getProperty(PROP_OPT_LT_RATE), Account.Defaults.TAX_RATE_LONG_TERM);
        // Missing values fall back to Account.Defaults, so a TaxCode is built even when no tax
        // property is set.
        double str = getValueOrDefault(props_.getProperty(PROP_OPT_ST_RATE), Account.Defaults.TAX_RATE_SHORT_TERM);
        double shortTermDays = getValueOrDefault(props_.getProperty(PROP_OPT_ST_DAYS), Account.Defaults.SHORT_TERM_DAYS);
        double washDays = getValueOrDefault(props_.getProperty(PROP_OPT_WASH_DAYS), Account.Defaults.WASH_DAYS);
        
        // This shared TaxCode is the fallback for accounts whose row lacks a complete set of tax
        // columns.
        TaxCode tc = new TaxCode(ltr,str,(int) shortTermDays, (int) washDays);
        commonProps.setTaxCode(tc);
        
        String lotSelection = props_.getProperty(PROP_OPT_TAX_ACCTG_METHOD);
        if (lotSelection != null)
        {
            // valueOf needs the exact name of an Account.LotSelection constant; any other text
            // throws IllegalArgumentException and ends createDataElements with a roll back.
            commonProps.setTaxLotSelection(Account.LotSelection.valueOf(lotSelection));
        }
    }

    /**
     * Opens url under propName using a copy of all DAO properties, so settings such as the HTTP
     * ones reach InputStreamFactory together with the URL while the DAO's own properties stay
     * unchanged.
     */
    private InputStream getInputStream(String propName, String url) throws IOException, DAOProcessingException
    {
        final Properties props = new Properties();
        // stringPropertyNames also returns keys found only in the defaults, so a Properties built
        // by setProperties is copied in full.
        props_.stringPropertyNames().forEach(k -> props.setProperty(k, props_.getProperty(k)));
        if (url != null)
        {
            // A null url leaves whatever the DAO properties hold under propName, and with nothing
            // there the inline resource is read instead.
            props.setProperty(propName, url);
        }
        return getInputStream(props, propName);
    }

    /**
     * Returns a stream for the URL under propKey, letting InputStreamFactory detect compression,
     * or otherwise the inline resource held by the superclass; an absent inline resource is
     * reported through handleInvalidProperty, and each access is announced with
     * notifyPropertyResourceAccess.
     */
    private InputStream getInputStream(Properties props, String propKey) throws IOException, DAOProcessingException
    {
        InputStream is = null;
        String url = props.getProperty(propKey);

        if (url != null)
        {
            is = InputStreamFactory.createAutoDetectCompressionInputStream(props, propKey);
        }
        else
        {
            // check inline resource
            is = super.getInputStream(propKey);
            if (is == null)
            {
                handleInvalidProperty(propKey, "invalid internal resource");
            }
            else
            {
                // set daoRef_ to be inline
                daoRef_.setInlineResource(true);
            }
        }

        // notify that we are accessing a resource
        notifyPropertyResourceAccess(propKey, url);
        return is;
    }

    /**
     * Loads assets from a URL.  assetMap can be null.
     *
     * @param ws the workspace
     * @param map the asset map
     * @param propName the property name
     * @param url the URL
     * @param delimiter the column delimiter
     * @param column the column number
     */
    private Map<String, Asset> loadAllAssets(Workspace ws, AssetMap map, String propName, String url, String delimiter, int column)
    {

        // Keyed by the unquoted name as it appears in the file, so a repeated name is looked up
        // and warned about once per file.
        Map<String, Asset> allAssets = Maps.newHashMap();

        try (InputStream is = getInputStream(propName, url); BufferedReader br = new BufferedReader(new InputStreamReader(is)))
        {
            int lineNum = 0;

            String line;
            // At most five pieces per line, the fifth holding the rest: A1,ASSET1,d,100,10,L1
            // splits into A1, ASSET1, d, 100 and 10,L1, so columns 1 and 2 are unaffected.
            final int nColumns = 5;
            // read the lines of the file
            while ((line = br.readLine()) != null)
            {
                ++lineNum;

                // skip blank lines and offset for one-relative
                if (line.equals("")) continue;

                // split reads delimiter as a regular expression.
                String[] tokens = line.split(delimiter, nColumns);

                // Short lines are skipped here without a message; the full parsers report them.
                if (tokens.length < column) continue;

                final String assetName = trimStringQuotes(tokens[column - 1]);
                Asset asset = null;
                if (allAssets.containsKey(assetName)) continue;
                asset = extractAsset(assetName, ws, map, lineNum, url);
                if (asset != null)
                {
                    allAssets.put(assetName, asset);
                }
            }
        }
        catch (IOException | DAOProcessingException e)
        {
            // Read failures are only logged, not counted as errors; the parsing pass reopens the
            // same resource and reports there.
            Logger.getLogger(MultiTaxableAccountDAO.class).error(e.getMessage());
        }
        // Providers are notified after each file, even after a failure.
        ws.notifyDataProviders();

        return allAssets;
    }

    /**
     * Makes a format written with upper-case days or years, or lower-case months, acceptable to
     * SimpleDateFormat: D becomes d, m becomes M and Y becomes y, and every other character is
     * kept, so YYYY-mm-DD becomes yyyy-MM-dd. Within this class only the DAO-wide date formats
     * pass through it; patterns from the properties file are used as written.
     */
    public static String createCaseSensitiveFormat(String previousDateFormat)
    {
        String changedDateFormat = "";
        for (int i = 0; i < previousDateFormat.length(); i++)
        {
            char currentChar = previousDateFormat.charAt(i);
            if (currentChar == 'D')
            {
                changedDateFormat += 'd';
            }
            else if (currentChar == 'm')
            {
                changedDateFormat += 'M';
            }
            else if (currentChar == 'Y')
            {
                changedDateFormat += 'y';
            }
            else
            {
                changedDateFormat += currentChar;
            }
        }
        return changedDateFormat;
    }

    /**
     * Finds the asset named on a line in the order described for the per-account transaction lot
     * parser, then warns either that a found asset is missing from the workspace default price
     * group or, when missingAssetWarn_ is set, that no asset was found.
     */
    private Asset extractAsset(String assetName, Workspace ws, AssetMap map, int lineNum, String fileURL)
    {
        Asset a = null;
        if (map == null)
        {
            a = ws.getAsset(assetName);
            // if an asset is not found look up that asset if lookupMissingAssets_
            // is true
            if (a == null && lookupMissingAssets_)
            {
                a = ws.findAsset(assetName);
            }
        }
        else
        {
            a = map.getAssetMapping(assetName);

            // if an asset is not found using the AssetMap look up that asset
            // if lookupMissingAssets_ is true
            if (a == null && lookupMissingAssets_)
            {
                a = ws.findAsset(assetName, map); // using specific AssetMap

                // if an asset is not found using a specific AssetMap,
                // try using a generic Asset Map, default "ALTERNATE_ID"
                if (a == null)
                {
                    final AssetMap altIDMap = ws.getAssetMap("ALTERNATE_ID");
                    if (altIDMap != null)
                    {
                        a = altIDMap.getAssetMapping(assetName);
                    }
                }
            }
        }
        if (a != null)
        {
            AssetProvider assetProvider = ws.getAssetProvider();
            DbMasterProviderDAO dbMaster = null;
            if ((assetProvider != null) && (assetProvider instanceof DbMasterProviderDAO))
            {
                dbMaster = (DbMasterProviderDAO)assetProvider;
            }
            boolean isConnectedToAxiomaData = (dbMaster != null);

            Group prices = ws_.getDefaultPriceGroup();
            // The price group warning is raised only when a default price group exists, lacks the
            // asset, and the workspace's asset provider is not a DbMasterProviderDAO.
            if (prices != null && !prices.containsAsset(a) && !isConnectedToAxiomaData)
            {
                handleWarning(DAOMessages.getMessage(DAOMessages.ASSET_NOT_IN_PRICEGROUP, assetName, lineNum, fileURL));
            }
        }
        else if (missingAssetWarn_)
        {
            // warn if the asset is not found in the workspace
            handleWarning(DAOMessages.getMessage(DAOMessages.ASSET_NOT_IN_WORKSPACE, assetName, lineNum, fileURL));
        }
        return a;
    }

    /**
     * Reads the shared transaction lots file, whose fields are account, asset, open date, close
     * date, shares, open price, close price and then an optional lot id and flag, into lists per
     * account. Unlike the per-account parser it splits with a regular expression so empty fields
     * keep their place, turns bad numbers into 0 with a warning, looks assets up only directly or
     * by map, skips unknown assets silently and checks no gain or loss totals.
     */
    private Map<String, List<TransactionLot>> parseTransactionLots(Workspace ws, CommonProperties commonProps) throws IOException,
                    IllegalArgumentException, DAOProcessingException
    {
        Map<String, List<TransactionLot>> allAccountTxLots = new HashMap<String, List<TransactionLot>>();

        if (commonProps.getUrlTransactionLotsFile() == null)
        {
            return allAccountTxLots;
        }

        try (InputStream is = getInputStream(PROP_OPT_URL_TX_LOTS, commonProps.getUrlTransactionLotsFile());
                        BufferedReader br = new BufferedReader(new InputStreamReader(is)))
        {
            // With limit 9, split never returns more than nine pieces and keeps trailing empty
            // fields, so a tenth field ends up inside the ninth.
            int nColumns = 9;

            // get a local for the line number
            int lineNum = 0;

            String line;

            // read the lines of the file
            while ((line = br.readLine()) != null)
            {
                ++lineNum;

                // skip blank lines and offset for one-relative
                if (line.equals("") || line.equals(commonProps.getCommentCharacters())) continue;

                final String[] tokens = line.split(commonProps.getTxLotsTextDelimiter(), nColumns);
                // Seven to nine pieces are accepted; fewer report INVALID_LINE_FORMAT.
                if (tokens.length >= nColumns - 2 && tokens.length <= nColumns)
                {
                    final String currentAccountName = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokens[0]);
                    final String currentAssetName = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokens[1]);
                    final String currentOpenDate = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokens[2]);
                    final String currentCloseDate = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokens[3]);

                    final String stringShares = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokens[4]);
                    final String stringOpenPrice = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokens[5]);
                    final String stringClosePrice = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokens[6]);

                    String lotId = null;
                    String isHeldShortAndTaxedAsLong = null;
                    if (tokens.length >= nColumns - 1)
                    {
                        lotId = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokens[7]);
                    }
                    if (tokens.length == nColumns)
                    {
                        isHeldShortAndTaxedAsLong = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokens[8]); 
                    }

                    // getDouble turns a bad number into 0 with only a warning, so such a lot is
                    // still added, e.g. with 0 shares.
                    double shares = getDouble(stringShares, currentAssetName, lineNum, commonProps.getUrlTransactionLotsFile());
                    double openPrice = getDouble(stringOpenPrice, currentAssetName, lineNum, commonProps.getUrlTransactionLotsFile());
                    double closePrice = getDouble(stringClosePrice, currentAssetName, lineNum, commonProps.getUrlTransactionLotsFile());

                    Date openDate = getDate(commonProps.getTxLotsDateFormat(), currentOpenDate, currentAssetName, lineNum,
                                    commonProps.getUrlTransactionLotsFile());
                    Date closeDate = getDate(commonProps.getTxLotsDateFormat(), currentCloseDate, currentAssetName, lineNum,
                                    commonProps.getUrlTransactionLotsFile());

                    // getDate returns null after reporting a bad date, and the lot is then
                    // dropped.
                    if (openDate != null && closeDate != null)
                    {
                        // get the asset

                        Asset a = null;
                        if (commonProps.getTxLotsIdMap() == null)
                        {
                            a = ws.getAsset(currentAssetName);
                        }
                        else
                        {
                            a = commonProps.getTxLotsIdMap().getAssetMapping(currentAssetName);
                        }
                        // Unknown assets are skipped without a message here; the earlier
                        // loadAllAssets pass over the same file already warned about them.
                        if (a != null)
                        {
                            if (!StringUtils.isBlank(isHeldShortAndTaxedAsLong) && 
                                (isHeldShortAndTaxedAsLong.equalsIgnoreCase("t") || isHeldShortAndTaxedAsLong.equalsIgnoreCase("true")))
                            {
                                a.setHeldShortAndTaxedAsLong(true);
                            }
                            
                            // Lots keep file order within each account.
                            List<TransactionLot> lots = allAccountTxLots.get(currentAccountName);
                            if (lots == null)
                            {
                                lots = new ArrayList<TransactionLot>();
                            }
                            lots.add(new TransactionLot(lotId, a, shares, openDate, openPrice, closeDate, closePrice));
                            allAccountTxLots.put(currentAccountName, lots);
                        }
                    }
                }
                else
                {
                    handleError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT, lineNum, commonProps.getUrlTransactionLotsFile()));
                }
            }
        }
        catch (IOException e)
        {
            handleFatalError(e.getMessage());
        }
        return allAccountTxLots;
    }

    /**
     * Parses a number, returning 0 with a warning on bad text, e.g. abc gives 0.0.
     */
    private double getDouble(String string, String assetName, int lineNum, String fileUrl) throws DAOProcessingException
    {
        double v = 0;
        try
        {
            v = Double.parseDouble(string);
        }
        catch (NumberFormatException e)
        {
            handleWarning(DAOMessages.getMessage(DAOMessages.INVALID_NUMERICAL_VALUE, assetName, string, lineNum, fileUrl));
        }

        return v;
    }

    /**
     * Parses a date, returning null with an error on bad text; callers drop the lot on null.
     */
    private Date getDate(SimpleDateFormat dateformat, String string, String assetName, int lineNum, String fileUrl) throws DAOProcessingException
    {
        Date date = null;
        try
        {
            date = dateformat.parse(string);
        }
        catch (ParseException e)
        {
            handleError(DAOMessages.getMessage(DAOMessages.INVALID_DATE, assetName, string, lineNum, fileUrl));
        }
        return date;
    }

    /**
     * Reads the properties file into one TaxableAccountProperties per account name, from rows of
     * 31 fields split by the given delimiter as a regular expression, skipping lines that start
     * with # whatever the comment property says. The first row for a name wins and later ones are
     * warned about and dropped. An exception while reading a row, such as too few fields or an
     * unknown lot selection name, goes to handleFatalError with its message.
     */
    private Map<String, TaxableAccountProperties> parseProperties(Workspace ws, String ulrPropertyFile, String propertyFileDelimiter)
                    throws IOException, IllegalArgumentException, DAOProcessingException
    {
        Map<String, TaxableAccountProperties> properties = new HashMap<String, TaxableAccountProperties>();

        if (ulrPropertyFile == null)
        {
            return properties;
        }

        try (InputStream is = getInputStream(PROP_OPT_URL_PROPERTIES, ulrPropertyFile);
                        BufferedReader br = new BufferedReader(new InputStreamReader(is)))
        {
            // Every data row needs all 31 fields, empty ones included: with fewer, indexing past
            // the end throws ArrayIndexOutOfBoundsException, reported as fatal below.
            int nColumns = 31;

            // get a local for the line number
            int lineNum = 0;

            String line;
            // read the lines of the file

            String commentChar = "#";
            while ((line = br.readLine()) != null)
            {
                ++lineNum;

                // skip blank lines and offset for one-relative
                if (line.equals("") || line.startsWith(commentChar)) continue;
                try
                {
                    String[] tokens = line.split(propertyFileDelimiter, nColumns);
                    // Only a quoted empty name, or a lone quote, trims to null here.
                    if (trimStringQuotes(tokens[0]) == null)
                    {
                        handleWarning(DAOMessages.getMessage(DAOMessages.AGGREGATE_ACCOUNT_NAME_NEEDED, "Account Name is required", lineNum,
                                        ulrPropertyFile));
                        continue;
                    }

                    TaxableAccountProperties props = new TaxableAccountProperties();
                    props.setAccountName(trimStringQuotes(tokens[0]));
                    props.setAccountDescription(trimStringQuotes(tokens[1]));

                    SimpleDateFormat accountDateFormat;
                    if (trimStringQuotes(tokens[2]) == null)
                    {
                        accountDateFormat = new SimpleDateFormat(DEFAULT_LOT_DATE_FORMAT);
                    }
                    else
                    {
                        // The row's date pattern is used as written, without
                        // createCaseSensitiveFormat, so it must be a valid SimpleDateFormat
                        // pattern; an invalid one throws IllegalArgumentException.
                        accountDateFormat = new SimpleDateFormat(trimStringQuotes(tokens[2]));
                    }
                    props.setAccountDateFormat(accountDateFormat);

                    // Kept as text and parsed in addAllAccounts, where a bad value only warns.
                    props.setAccountDateStr(trimStringQuotes(tokens[3]));
                    props.setUrlComplianceFile(trimStringQuotes(tokens[4]));

                    // Kept as text; setupAccountInfo tests these for presence or value as
                    // described there.
                    props.setUseDefaultRefSizeString(trimStringQuotes(tokens[5]));
                    props.setUseDefaultBudgetSizeString(trimStringQuotes(tokens[6]));

                    // Reference Value Type
                    props.setReferenceValueType(trimStringQuotes(tokens[7]));

                    // prices
                    Group priceGroup = null;
                    if (trimStringQuotes(tokens[8]) != null)
                    {
                        priceGroup = ws_.getGroup(trimStringQuotes(tokens[8]));
                    }
                    props.setPriceGroup(priceGroup);
                    props.setSpecificRefSizeString(trimStringQuotes(tokens[9]));
                    props.setSpecificBudgetSizeString(trimStringQuotes(tokens[10]));

                    // A non-blank file here replaces the account's lots from the shared
                    // transaction lots file.
                    props.setUrlTransactionLotsFile(trimStringQuotes(tokens[11]));

                    SimpleDateFormat txLotDateFormat;
                    if (trimStringQuotes(tokens[12]) == null)
                    {
                        txLotDateFormat = new SimpleDateFormat(DEFAULT_LOT_DATE_FORMAT);
                    }
                    else
                    {
                        txLotDateFormat = new SimpleDateFormat(trimStringQuotes(tokens[12]));
                    }
                    props.setTxLotsDateFormat(txLotDateFormat);
                    // Used with StringTokenizer in the per-account parser, so each character is a
                    // separator, unlike the split-based delimiters elsewhere.
                    props.setTxLotsTextDelimiter(trimStringQuotes(tokens[13]));

                    AssetMap map = null;
                    if (trimStringQuotes(tokens[14]) != null)
                    {
                        map = ws_.getAssetMap(trimStringQuotes(tokens[14]));
                    }
                    props.setTxLotsIdMap(map);

                    props.setRebalDefaultAlphaName(trimStringQuotes(tokens[15]));
                    // The row has no beta column, so the DAO's default beta group applies.
                    props.setRebalDefaultBetaName(null);
                    props.setRebalDefaultBenchmarkName(trimStringQuotes(tokens[16]));
                    props.setRebalDefaultLotSizesName(trimStringQuotes(tokens[17]));
                    props.setUseDefaultRoundLotSizeString(trimStringQuotes(tokens[18]));
                    props.setRebalDefaultRoundLotSizeValueString(trimStringQuotes(tokens[19]));
                    props.setRebalDefaultRiskModelName(trimStringQuotes(tokens[20]));

                    props.setRebalDefaultTxCostModelName(trimStringQuotes(tokens[21]));

                    Account.LotSelection lotSelection = null;
                    if (trimStringQuotes(tokens[22]) != null && trimStringQuotes(tokens[22]).length() > 0)
                    {
                        // Needs the exact constant name, like the DAO-wide tax-accounting-method.
                        lotSelection = Account.LotSelection.valueOf(trimStringQuotes(tokens[22]));
                    }
                    props.setTaxLotSelection(lotSelection);
                    
                    // Declared totals default to 0 when blank and to 0 with a warning when not a
                    // number; the per-account parser reports computed totals above them.
                    double ltg = 0.;
                    String s = trimStringQuotes(tokens[23]);
                        
                    if (s != null && s.length() > 0)
                    {
                        try
                        {
                            ltg = Double.parseDouble(s);
                        }
                        catch (NumberFormatException e)
                        {
                            handleWarning(DAOMessages.getMessage(DAOMessages.INVALID_NUMERICAL_VALUE, "Long Term Gain", lineNum, ulrPropertyFile));
                            ltg = 0.;
                        }
                    }
                    props.setLongTermGains(ltg);  

                    double ltl = 0.;
                    s =  trimStringQuotes(tokens[24]);
                    if (s != null && s.length() > 0)
                    {
                        try
                        {
                            ltl = Double.parseDouble(s);
                        }
                        catch (NumberFormatException e)
                        {
                            handleWarning(DAOMessages.getMessage(DAOMessages.INVALID_NUMERICAL_VALUE, "Long Term Loss", lineNum, ulrPropertyFile));
                            ltl = 0.;
                        }
                    }
                    props.setLongTermLoss(ltl);  
                    
                    // NaN is the fallback here, so the test below can tell which tax columns were
                    // given.
                    double longTermRate = getValueOrDefault(trimStringQuotes(tokens[25]),Double.NaN);
                    
                    double stg = 0.;
                    s =  trimStringQuotes(tokens[26]);
                    if (s != null && s.length() > 0)
                    {
                        try
                        {
                            stg = Double.parseDouble(s);
                        }
                        catch (NumberFormatException e)
                        {

                            handleWarning(DAOMessages.getMessage(DAOMessages.INVALID_NUMERICAL_VALUE, "Short Term Gain", lineNum, ulrPropertyFile));
                            stg = 0.;
                        }
                    }
                    props.setShortTermGains(stg);
                    
                    double stl = 0.;
                    s = trimStringQuotes(tokens[27]);
                    if (s != null && s.length() > 0)
                    {
                        try
                        {
                            stl = Double.parseDouble(s);
                        }
                        catch (NumberFormatException e)
                        {
                            handleWarning(DAOMessages.getMessage(DAOMessages.INVALID_NUMERICAL_VALUE, "Short Term Loss", lineNum, ulrPropertyFile));
                            stl = 0.;
                        }
                    }
                    props.setShortTermLoss(stl);

                    double shortTermRate = getValueOrDefault(trimStringQuotes(tokens[28]),Double.NaN);
                    
                    double washDays = getValueOrDefault(trimStringQuotes(tokens[29]),Double.NaN);
                    
                    double shortTermDays = getValueOrDefault(trimStringQuotes(tokens[30]),Double.NaN);

                    TaxCode tc = null;
                    
                    // A TaxCode is made only when none of the four values is NaN; a partial set,
                    // e.g. both rates given but wash days blank, warns and leaves the account on
                    // the shared TaxCode.
                    if (!Double.isNaN(longTermRate) && !Double.isNaN(shortTermRate) && !Double.isNaN(shortTermDays) && !Double.isNaN(washDays))
                    {
                        tc = new TaxCode(longTermRate, shortTermRate, (int) shortTermDays, (int) washDays);  
                        props.setTaxCode(tc);
                    }
                    else if (!Double.isNaN(longTermRate) || !Double.isNaN(shortTermRate) || !Double.isNaN(shortTermDays) || !Double.isNaN(washDays))
                    {
                        handleWarning(DAOMessages.getMessage(DAOMessages.INVALID_NUMERICAL_VALUE, "LongTermRate or ShortTermRate or ShortTermDays or WashDays", lineNum, ulrPropertyFile));
                    }
                    
                    if (properties.containsKey(props.getAccountName()))
                    {
                        handleWarning(DAOMessages.getMessage(DAOMessages.AGGREGATE_ACCOUNT_NAME_ALREADY_EXISTS, "Duplicate Account Name, ignored", lineNum,
                                        ulrPropertyFile));
                        continue;
                    }
                    properties.put(props.getAccountName(), props);
                }
                catch (Exception e)
                {
                    // A failure in one row goes to handleFatalError; if that returns, reading
                    // continues with the next line.
                    handleFatalError(e.getMessage());
                }
            }
        }
        catch (IOException e)
        {
            handleFatalError(e.getMessage());
        }
        return properties;
    }

    /**
     * Parses the holding lots file into a map from account name to holding lots.
     */
    private Map<String, List<HoldingLot>> parseHoldingLots(Workspace ws, CommonProperties commonProps) throws IOException,
                    IllegalArgumentException, DAOProcessingException
    {
        // Fields are account, asset, buy date, shares and buy price, then an optional lot id and
        // flag; lots are kept per account in file order.
        Map<String, List<HoldingLot>> allAccountHoldingLots = new HashMap<String, List<HoldingLot>>();
        // A null holding lots URL makes getInputStream read the inline resource instead.
        try (InputStream is = getInputStream(PROP_RES_URL_HOLDINGLOT, commonProps.getUrlHoldingLotsFile());
                        BufferedReader br = new BufferedReader(new InputStreamReader(is)))
        {            
            // Limit 7 keeps at most seven pieces, so extra fields stay inside the seventh.
            final int nColumns = 7;
            // get a local for the line number
            int lineNum = 0;

            String line;
            // read the lines of the file
            while ((line = br.readLine()) != null)
            {
                ++lineNum;

                // skip blank lines and offset for one-relative
                if (line.equals("") || line.equals(commonProps.getCommentCharacters())) continue;               

                final String[] tokens = line.split(commonProps.getHoldingLotsTextDelimiter(), nColumns);
                // Five to seven pieces are accepted; any other count reports INVALID_LINE_FORMAT.
                if (tokens.length >= nColumns - 2 && tokens.length <= nColumns)
                {
                    final String currentAccountName = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokens[0]);
                    final String currentAssetName = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokens[1]);
                    final String currentBuyDate = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokens[2]);
                    final String stringShares = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokens[3]);
                    final String stringBuyPrice = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokens[4]);

                    // parsing the optional fields
                    String lotId = null;
                    String isHeldShortAndTaxedAsLong = null;
                    if (tokens.length >= nColumns - 1)
                    {
                        lotId = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokens[5]);
                    }                    
                    if (tokens.length == nColumns)
                    {
                        isHeldShortAndTaxedAsLong = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(tokens[6]); 
                    }

                    // A bad share count only warns and leaves 0, while a bad buy price reports an
                    // error and leaves 0; in both cases the lot is still added.
                    double shares = 0;
                    try
                    {
                        shares = Double.parseDouble(stringShares);
                    }
                    catch (NumberFormatException e)
                    {
                        // only warning
                        handleWarning(DAOMessages.getMessage(DAOMessages.INVALID_NUMERICAL_VALUE, currentAssetName, stringShares, lineNum,
                                        commonProps.getUrlHoldingLotsFile()));
                    }

                    double buyPrice = 0;
                    try
                    {
                        buyPrice = Double.parseDouble(stringBuyPrice);
                    }
                    catch (NumberFormatException e)
                    {
                        // error
                        handleError(DAOMessages.getMessage(DAOMessages.INVALID_NUMERICAL_VALUE, currentAssetName, stringBuyPrice, lineNum,
                                        commonProps.getUrlHoldingLotsFile()));
                    }

                    Date buyDate = getDate(commonProps.getHoldingLotsDateFormat(), currentBuyDate, currentAssetName, lineNum,
                                    commonProps.getUrlHoldingLotsFile());
                    // A bad buy date drops the lot after getDate has reported it.
                    if (buyDate == null) continue;

                    // get asset
                    Asset a = null;
                    // Assets are looked up directly or through the holding lots map, without
                    // findAsset; an unknown asset drops the lot with no message here.
                    if (commonProps.getHoldingLotsIdMap() == null)
                    {
                        a = ws.getAsset(currentAssetName);
                    }
                    else
                    {
                        a = commonProps.getHoldingLotsIdMap().getAssetMapping(currentAssetName);
                    }

                    if (a != null)
                    {
                        if (!StringUtils.isBlank(isHeldShortAndTaxedAsLong) && 
                            (isHeldShortAndTaxedAsLong.equalsIgnoreCase("t") || isHeldShortAndTaxedAsLong.equalsIgnoreCase("true")))
                        {
                            a.setHeldShortAndTaxedAsLong(true);
                        }
                        
                        List<HoldingLot> lots = allAccountHoldingLots.get(currentAccountName);
                        if (lots == null)
                        {
                            lots = new ArrayList<HoldingLot>();
                        }

                        // throw error for duplicate holding lot
                        if (TaxableHoldings.containsHoldingLotWithIdentity(lots, lotId))
                        {
                            // A lot id already used within the same account's list is fatal; ids
                            // are compared per account, not across accounts.
                            handleFatalError(DAOMessages.getMessage(DAOMessages.DUPLICATE_LOT_ID, a.getIdentity(), lineNum,
                                            commonProps.getUrlHoldingLotsFile()));
                        }

                        lots.add(new HoldingLot(lotId, a, buyDate, shares, buyPrice));
                        allAccountHoldingLots.put(currentAccountName, lots);
                    }
                }
                else
                {
                    handleError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT, lineNum, commonProps.getUrlHoldingLotsFile()));
                }
            }
        }
        catch (IOException e)
        {
            handleFatalError(e.getMessage());
        }
        return allAccountHoldingLots;
    }

    // Trims surrounding whitespace and quotes; an empty quoted string yields null.
    private String trimStringQuotes(String s)
    {
        // An unquoted blank field returns the empty string, not null; a quoted abc gives abc and a
        // lone quote gives null.
        if (s == null) return null;

        String v = s.trim();
        if (v.startsWith("\"") && v.endsWith("\""))
        {
            v = v.substring(1);
            // After the opening quote is cut, a length of 0 or 1 means the field was a lone quote
            // or an empty pair.
            if (v.length() <= 1) return null;

            v = v.substring(0, v.length() - 1);
        }
        return v;
    }

    public DataProvider getDataProvider()
    {
        // Null until process has run.
        return dataProvider_;
    }

    @Override
    public void setProcessingInfo(ProcessingInfo pi)
    {
        // Only replaces the info used by later calls; process also sets it.
        pi_ = pi;
    }

    @Override
    public void setProperties(Properties props)
    {
        // new Properties(props) keeps props as the defaults of an empty list, so lookups fall
        // through to it and later changes to props remain visible. The editable and lookup flags
        // are not re-read here; only process reads them.
        props_ = new Properties(props);
        if (daoRef_ != null)
        {
            // Before process there is no reference yet; process then creates it from these
            // properties.
            daoRef_.setReferenceProperties(props_);
        }
    }
}
