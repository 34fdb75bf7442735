/*
 * Turns a delimited holdings resource into nontaxable accounts in a workspace, where each row
 * gives an account name, a date, an asset identifier and a value. It can also build an aggregate
 * account that sums every asset across all rows. process must run first: it stores the properties,
 * workspace and processing info, and registers a data provider with the workspace.
 * createDataElements then validates the properties, builds the date format, reads the aggregate
 * settings, opens the stream and calls parse. parse reads every row before creating anything,
 * because an account's final name depends on all the dates that account has in the file.
 * allAccounts, filled by addAccounts, is what rollBack and getCreatedObjects act on, and
 * creationDone_ lets later runs update existing accounts instead of failing on name clashes.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.NontaxableHoldings;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType.DefaultTypes;
import com.bravivex.portfolioprecision.io.dao.InLineDAOProcessor;
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * A class for parsing and creating Accounts.
 * </p>
 * 
 * @see com.bravivex.portfolioprecision.io.dao.InLineDAOProcessor
 */
public class MultiNonTaxableAccountDAO extends InLineDAOProcessor {

    // stand-alone properties

    /**
     * The default date format for a single account data
     */
    public static final String DEFAULT_ACCOUNT_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * The default name for an optional aggregate account.
     */
    public static final String DEFAULT_AGGREGATE_ACCOUNT_NAME = "Aggregate Account";
    /**
     * The required delimiter character between the asset elements of a line
     * record in the file.
     */
    public static final String PROP_REQ_DELIMITER = "delimiter";
    /**
     * The required account date format property.
     */
    public static final String PROP_REQ_ACCOUNT_DATE_FORMAT = "account-date-format";
    /**
     * The required URL property for specifying the location of the account file
     * holdings data.
     */
    public static final String PROP_RES_URL = "url-holdings";
    /**
     * The optional error action property.
     */
    public static final String PROP_OPT_ON_ERROR = "on-error";
    /**
     * The required aggregate account property.
     */
    public static final String PROP_REQ_CREATE_AGGREGATE_ACCOUNT = "create-aggregate-account";
    /**
     * The optional aggregate account name.
     */
    public static final String PROP_OPT_AGGREGATE_ACCOUNT_NAME = "aggregate-account-name";
    /**
     * The optional aggregate account date.
     */
    public static final String PROP_OPT_AGGREGATE_ACCOUNT_DATE = "aggregate-account-date";
    /**
     * The optional aggregate account description.
     */
    public static final String PROP_OPT_AGGREGATE_ACCOUNT_DESC = "aggregate-account-description";
    /**
     * The optional string property to assign a mapping file.
     */
    public static final String PROP_OPT_USE_MAP = "use-map";
    /**
     * The optional number format property.
     */
    public static final String PROP_OPT_NUMBER_FORMAT = "number-format";
    /**
     * The optional Ignore Missing Asset Warning property.
     */
    public static final String PROP_OPT_IGNORE_MAW = "ignore-missing-asset-warning";
    /**
     * The optional Save Reference property.
     */
    public static final String PROP_OPT_SAVE_REFERENCE = "save-reference";
    /**
     * The Editable property.
     */
    public static final String PROP_OPT_EDITABLE = "editable";

    /**
     * The optional Lookup Missing Assets property is assigned.
     */
    public static final String PROP_OPT_LOOKUP_MISSING_ASSETS = "lookup-missing-assets";

    /**
     * The optional HTTP authentication for URL resource.
     */
    public static final String PROP_OPT_HTTP_AUTHENTICATION = "http-authentication";

    /**
     * The optional HTTP user name for authentication for URL resource.
     */
    public static final String PROP_OPT_HTTP_USER = "http-username";

    /**
     * The optional HTTP password for authentication for URL resource.
     */
    public static final String PROP_OPT_HTTP_PASSWORD = "http-password";

    /**
     * The optional HTTP headers for authentication for URL resource.
     */
    public static final String PROP_OPT_HTTP_HEADERS = "http-headers";

    /**
     * Maps each property key to the type that checks its value; it is handed, together with the
     * three name maps below, to the superclass constructor.
     */
    private static final Map<String, DAOPropertyType> propTypes;
    /** The list of required property keys (and names) */
    private static final Map<String, String> propsReq;
    /**
     * The resource properties. Used to audit the resources specified or
     * referenced in the properties.
     */
    private static final Map<String, String> propsRes;
    /** The list of optional property keys (and names) */
    private static final Map<String, String> propsOpt;
    static {
        // Built once when the class loads and shared by every instance. The account date format is
        // the only key checked by AccountDateFormatString rather than one of the default types.
        propTypes = new HashMap<>();
        propTypes.put(PROP_RES_URL, DefaultTypes.URL);
        propTypes.put(PROP_REQ_DELIMITER, DefaultTypes.DELIMITER);
        propTypes.put(PROP_REQ_ACCOUNT_DATE_FORMAT, new AccountDateFormatString());
        propTypes.put(PROP_OPT_USE_MAP, DefaultTypes.ASSET_MAP);
        propTypes.put(PROP_REQ_CREATE_AGGREGATE_ACCOUNT,
                DefaultTypes.FALSE_OR_TRUE);
        propTypes.put(PROP_OPT_AGGREGATE_ACCOUNT_NAME,
                DefaultTypes.IDENTITY_STRING);
        propTypes.put(PROP_OPT_AGGREGATE_ACCOUNT_DESC, DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_AGGREGATE_ACCOUNT_DATE, DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_ON_ERROR,
                DefaultTypes.WARN_FATAL_ERROR_ACTION);
        propTypes.put(PROP_OPT_IGNORE_MAW, DefaultTypes.FALSE_OR_TRUE);
        propTypes.put(PROP_OPT_SAVE_REFERENCE, DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_EDITABLE, DefaultTypes.TRUE_OR_FALSE);
        propTypes
                .put(PROP_OPT_LOOKUP_MISSING_ASSETS, DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_NUMBER_FORMAT, DefaultTypes.NUMBER_FORMAT);
        propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DefaultTypes.HTTP_AUTH);
        propTypes.put(PROP_OPT_HTTP_USER, DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_HTTP_PASSWORD, DefaultTypes.HTTP_PWD);
        propTypes.put(PROP_OPT_HTTP_HEADERS, DefaultTypes.ANY_STRING);

        // LinkedHashMap keeps insertion order, so each map lists its keys in the order they are
        // put here; the holdings URL is the only resource key.
        propsRes = new LinkedHashMap<String, String>();
        propsRes.put(PROP_RES_URL, "Holdings URL");

        // The URL is not among these three required keys because it is registered as a resource
        // property instead.
        propsReq = new LinkedHashMap<String, String>();
        propsReq.put(PROP_REQ_DELIMITER, "Text Delimiter");
        propsReq.put(PROP_REQ_ACCOUNT_DATE_FORMAT, "Account Date Format");
        propsReq.put(PROP_REQ_CREATE_AGGREGATE_ACCOUNT,
                "Create Aggregate Account");

        // Display names for the optional keys, in the order they are put here.
        propsOpt = new LinkedHashMap<String, String>();
        propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
        propsOpt.put(PROP_OPT_AGGREGATE_ACCOUNT_NAME, "Aggregate Account Name");
        propsOpt.put(PROP_OPT_AGGREGATE_ACCOUNT_DATE, "Aggregate Account Date");
        propsOpt.put(PROP_OPT_AGGREGATE_ACCOUNT_DESC,
                "Aggregate Account Description");
        propsOpt.put(PROP_OPT_USE_MAP, "Identifier Map");
        propsOpt.put(PROP_OPT_NUMBER_FORMAT, "Number format");
        propsOpt.put(PROP_OPT_IGNORE_MAW,
                "Ignore Warnings For Assets Not In Workspace");
        propsOpt.put(PROP_OPT_SAVE_REFERENCE, "Save Reference");
        propsOpt.put(PROP_OPT_EDITABLE, "Editable");
        propsOpt.put(PROP_OPT_LOOKUP_MISSING_ASSETS, "Lookup Missing Assets");
        propsOpt.put(PROP_OPT_HTTP_AUTHENTICATION,
                "Http Authentication Type");
        propsOpt.put(PROP_OPT_HTTP_USER, "Http User Name");
        propsOpt.put(PROP_OPT_HTTP_PASSWORD, "Http Password");
        propsOpt.put(PROP_OPT_HTTP_HEADERS, "Http Headers");
    }

    /** The properties that are set via the {@link #setProperties(Properties)} */
    private Properties props_;
    /** A flag indicating whether the accounts created are editable. */
    private boolean editable_ = true;
    /**
     * A flag indicating whether the accounts created will include an aggregate
     * account.
     */
    private boolean createAggregate_ = false;
    /** The flag indicating whether Missing Asset Lookup is desired. */
    private boolean lookupMissingAssets_ = true;
    /** Flag indicating whether the accounts have been created once. */
    private boolean creationDone_ = false;
    /**
     * A flag indicating whether warnings will be generated if asset in file is
     * not in default price group.
     */
    private boolean missingAssetWarn_ = true;
    /** The name of the aggregate account. */
    private String aggregateAccountName_;
    /** The description of the aggregate account. */
    private String aggregateAccountDesc_;
    /** The date of the aggregate account. */
    private Date aggregateAccountDate_;
    /** The DAO Reference of the DAO. */
    private DAOReference daoRef_;
    /** This DAO's internal Data Provider */
    private SimpleDataProvider dataProvider_;
    /** The parent Workspace object. */
    private Workspace ws_;
    /** An object to pass processing and error count information. */
    private ProcessingInfo pi_;
    /** The list containing a reference to a created Account. */
    private ArrayList<Account> allAccounts;
    /** The format of the date column. */
    private SimpleDateFormat dateFormat;
    /** The number format of the file. */
    private String numberPattern_;
    
    
    /**
     * A flag that is set to "true" if MultiNonTaxableAccountDAO is invoked
     * without a 'pre-process' call.
     */
    boolean daoCalledWithoutPreProcess_ = true;
    
    /**
     * A map to store the account name with related dates in the account file.
     */
    private Map<String, Set<String>> accname_dates_;

    /**
     * Sets the required properties.
     */
    public MultiNonTaxableAccountDAO() {
        // Every instance gets the same property schema from the shared static maps.
        super(propTypes, propsReq, propsRes, propsOpt);
    }

    /**
     * rollBack can undo what the latest run created.
     */
    public boolean supportsRollBack() {
        return true;
    }

    /**
     * Only valid accounts are destroyed, with elements made editable during the loop. The data
     * provider is removed from the workspace even when this run created no accounts.
     */
    public void rollBack() {
        // allAccounts stays null until addAccounts runs, so a DAO that never parsed, or was
        // already rolled back, skips straight to removing its provider.
        if (allAccounts != null && allAccounts.size() > 0) {
            // The configured editable_ value is saved and restored after the loop, so the accounts
            // are destroyed while their elements are editable without changing the setting for
            // later runs.
            boolean origEditable = editable_;
            dataProvider_.setElementsEditable(true);
            Iterator<Account> iter = allAccounts.iterator();
            Account currentAccount;
            while (iter.hasNext()) {
                currentAccount = iter.next();
                if (currentAccount.isValid()) {
                    currentAccount.destroy();
                }
            }
            // Clearing the list makes getCreatedObjects fall back to the superclass result, and
            // makes a second rollBack skip this block.
            allAccounts = null;
            dataProvider_.setElementsEditable(origEditable);
        }
        // ws_ and dataProvider_ are set together in process, so the provider is removed whenever
        // process has registered it, even if parsing created nothing.
        if (dataProvider_ != null) {
            ws_.removeDataProvider(dataProvider_);
        }
    }

    @Override
    public List<WorkspaceElement> getCreatedObjects() {
        // When this run produced accounts, the superclass list is replaced by a fresh one, so only
        // accounts are returned and the superclass list is not changed. Example: three accounts,
        // one since destroyed, gives a list of two.
        List<WorkspaceElement> toReturn = super.getCreatedObjects();
        if ((allAccounts != null) && (allAccounts.size() > 0)) {
            toReturn = new ArrayList<WorkspaceElement>();
        }
        Iterator<Account> iter;
        // With an empty allAccounts list the superclass list is returned as it is, since the loop
        // adds nothing.
        if (allAccounts != null) {
            iter = allAccounts.iterator();
            while (iter.hasNext()) {
                Account currentAccount = iter.next();
                if (currentAccount.isValid()) {
                    toReturn.add(currentAccount);
                }
            }
        }
        return toReturn;
    }

    /**
     * Stores the properties for later processing and registers this DAO's
     * data provider with the workspace.
     * 
     * <p>
     * A {@link DAOReference} object is created for the data provider.
     * </p>
     */
    public void process(Properties props, Workspace ws, ProcessingInfo pi) {
        // Only references are stored here; the resource is not read until createDataElements.
        props_ = props;
        ws_ = ws;
        pi_ = pi;
        // An absent property keeps the default of true. Any other value than "true" in any letter
        // case turns lookup off, so "yes" gives false.
        String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
        if (strLMS != null) {
            lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");
        }
        // Same rule as the lookup flag: absent keeps true, and only "true" in any case keeps
        // elements editable.
        String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
        if (strEditable != null) {
            editable_ = strEditable.equalsIgnoreCase("true");
        }
        
        // The reference records these properties and this class's name; setProperties later pushes
        // replacement properties into it.
        daoRef_ = new DAOReference(props_, getClass().getName(), false);

        // The provider receives the configured editable flag and serves as the container of
        // created accounts. It is added to the workspace now, so process must come before
        // createDataElements.
        dataProvider_ = new SimpleDataProvider(this, daoRef_, editable_, true);
        ws_.addDataProvider(dataProvider_);
    }

    /**
     * Reads the holdings resource and creates the accounts (and the optional
     * aggregate account) in the workspace.
     * 
     * @return The created objects
     */
    public Collection createDataElements() {
        // Any DAOProcessingException from validation, fatal-error handling or parsing is printed
        // and rethrown as an unchecked RuntimeException with the same message.
        try {
            // Processing time is reported in seconds: 2500 ms elapsed gives 2.5.
            long start = System.currentTimeMillis();

            // Counts are reset so the errors and warnings stored in pi_ cover only this run.
            super.resetErrorWarningCount();
            super.validateProperties(props_);
            if (pi_ != null) {
                // Without processing info the DAO keeps its current logger.
                setTargetLogger(pi_.getLogger());
            }
            InputStream is = null;

            // Warn on not found only in default group
            String ignoreMissing = props_
                    .getProperty(PROP_OPT_IGNORE_MAW);
            // The flag is the inverse of the property, compared case-sensitively: "false" keeps
            // warnings on, while "true" or "False" turns them off. An absent property leaves the
            // value from earlier runs, which starts as true.
            if (ignoreMissing != null) {
                missingAssetWarn_ = ignoreMissing.equals("false");
            }

            // Make elements editable while the accounts are created
            boolean origEditable = editable_;
            // Elements stay editable while accounts are created or updated. origEditable is
            // restored in both finally blocks below, including on the early return for a name
            // clash.
            dataProvider_.setElementsEditable(true);

            String format = props_
                    .getProperty(PROP_REQ_ACCOUNT_DATE_FORMAT);
            // The configured format goes through createCaseSensitiveFormat, so "YYYY-mm-DD"
            // becomes "yyyy-MM-dd". An empty or absent value uses the default. The same formatter
            // parses the aggregate date and every row date in parse.
            if (format != null && !format.equals("")) {
                String formatCaseSensitive = createCaseSensitiveFormat(format);
                dateFormat = new SimpleDateFormat(formatCaseSensitive);
            } else {
                dateFormat = new SimpleDateFormat(DEFAULT_ACCOUNT_DATE_FORMAT);
            }
            String strCreateAggregate = props_
                    .getProperty(PROP_REQ_CREATE_AGGREGATE_ACCOUNT);
            // createAggregate_ changes only when the property is present, so an absent value keeps
            // the result of an earlier run, which starts as false.
            if (strCreateAggregate != null) {
                createAggregate_ = strCreateAggregate.equalsIgnoreCase("true");
            }
            if (createAggregate_) {
                aggregateAccountName_ = props_
                        .getProperty(PROP_OPT_AGGREGATE_ACCOUNT_NAME);
                // A missing or empty name is reported through handleError, and the default name is
                // used in its place.
                if (aggregateAccountName_ == null
                        || aggregateAccountName_.equals("")) {
                    aggregateAccountName_ = DEFAULT_AGGREGATE_ACCOUNT_NAME;
                    handleError(DAOMessages.getPropertiesMessage(
                            DAOMessages.AGGREGATE_ACCOUNT_NAME_NEEDED,
                            ""));
                }
                // On the first run only, an existing account with the aggregate name stops
                // processing before any parsing. The finally block records counts and time and
                // restores editability even if handleFatalError throws. On later runs the existing
                // account is reused by createAggregateAccount.
                if (ws_.getAccount(aggregateAccountName_) != null
                        && !creationDone_) {
                    String message = DAOMessages.getPropertiesMessage(
                            DAOMessages.AGGREGATE_ACCOUNT_NAME_ALREADY_EXISTS, "\""
                                    + aggregateAccountName_ + "\"");
                    try {
                        super.handleFatalError(message);
                    } finally {
                        if (pi_ != null) {
                            pi_.setErrors(super.getErrorCount());
                            pi_.setWarnings(super.getWarningCount());
                            pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000.0d);
                        }
                        dataProvider_.setElementsEditable(origEditable);
                    }
                    // Reached only when handleFatalError returns normally; it hands back whatever
                    // was created so far.
                    return getCreatedObjects();
                }

                aggregateAccountDesc_ = props_
                        .getProperty(PROP_OPT_AGGREGATE_ACCOUNT_DESC);
                // The description defaults to empty.
                if (aggregateAccountDesc_ == null) {
                    aggregateAccountDesc_ = "";
                }
                String strAggregateAccountDate = props_
                        .getProperty(PROP_OPT_AGGREGATE_ACCOUNT_DATE);
                // An absent date leaves aggregateAccountDate_ unchanged, which is null on the
                // first run. A present date that does not parse is reported as INVALID_DATE_VALUE,
                // and the aggregate keeps its previous date.
                try {
                    if (strAggregateAccountDate == null) {
                        strAggregateAccountDate = "";
                    } else {
                        aggregateAccountDate_ = dateFormat
                                .parse(strAggregateAccountDate);
                    }
                } catch (ParseException e) {
                    // The message shows the format as written in the properties, before its
                    // letters were converted.
                    String display = "Account:\"" + aggregateAccountName_
                            + "\", Date:\"" + strAggregateAccountDate
                            + "\" (format must be " + format + " )";
                    handleError(DAOMessages.getPropertiesMessage(
                            DAOMessages.INVALID_DATE_VALUE,
                            display));
                }
            }
            // The number pattern goes to LineParser, which uses it when reading the value column.
            numberPattern_ = props_.getProperty(PROP_OPT_NUMBER_FORMAT);
            try {
                String delimiter = props_
                        .getProperty(PROP_REQ_DELIMITER);

                // The error action is applied before the asset map lookup and the parsing that
                // follow.
                super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));

                AssetMap identifierMap = super.getAssetMap(ws_,
                        PROP_OPT_USE_MAP,
                        props_.getProperty(PROP_OPT_USE_MAP));

                // A non-blank URL is opened by InputStreamFactory from the properties, with
                // compression detected automatically. Otherwise an inline resource is requested
                // from the superclass. If there is none, the property is reported invalid; if
                // there is one, the reference is marked as inline.
                String resource = props_.getProperty(PROP_RES_URL);
                if (StringUtils.isNotBlank(resource)) {
                    is = InputStreamFactory
                            .createAutoDetectCompressionInputStream(props_,
                                    PROP_RES_URL);
                } else {
                    is = super.getInputStream(PROP_RES_URL);
                    if (is == null) {
                        super.handleInvalidProperty(PROP_RES_URL,
                                "invalid internal resource");
                    } else {
                        daoRef_.setInlineResource(true);
                    }
                }
                // The raw property value is reported, so it may be blank when the data came from
                // an inline resource.
                this.notifyPropertyResourceAccess(PROP_RES_URL, resource);
                this.parse(is, ws_, identifierMap, delimiter);
            } catch (IOException e) {
                super.handleFatalError(e.getMessage());
            } catch (IllegalArgumentException e) {
                super.handleFatalError(e.getMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        super.handleFatalError(ioe.getMessage());
                    }
                }
                if (pi_ != null) {
                    pi_.setErrors(super.getErrorCount());
                    pi_.setWarnings(super.getWarningCount());
                    pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000.0d);
                }
                dataProvider_.setElementsEditable(origEditable);
            }
        } catch (DAOProcessingException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage());
        }

        return getCreatedObjects();
    }
    
    /**
     * To make the date format case sensitive
     * @param previousDateFormat
     *            the date format as given in the properties
     * @return the date format with 'D', 'm' and 'Y' replaced by 'd', 'M' and 'y'
     */
    public static String createCaseSensitiveFormat(String previousDateFormat) {
        // Only 'D', 'm' and 'Y' are converted; every other character is copied unchanged. Example:
        // "mm/DD/YYYY" becomes "MM/dd/yyyy". Because lowercase m always becomes month, minutes
        // cannot be written in this format. An empty input returns empty, and a null input throws
        // NullPointerException on length().
        String changedDateFormat = "";
        for (int i = 0; i < previousDateFormat.length(); i++) {
            char currentChar = previousDateFormat.charAt(i);
            if (currentChar == 'D') {
                changedDateFormat += 'd';
            } else if (currentChar == 'm') {
                changedDateFormat += 'M';
            } else if (currentChar == 'Y') {
                changedDateFormat += 'y';
            } else {
                changedDateFormat += currentChar;
            }
        }
        return changedDateFormat;
    }

    /**
     * Creates inner accounts with one resource for all of them
     * 
     * @param is
     *            InputStream Object
     * @param ws
     *            Workspace Object
     * @param identifierMap
     *            AssetMap Object
     * @param delimiter
     *            The delimiter between each assetvalue
     * 
     * @throws IOException
     *             Occurs when reading error
     * @throws IllegalArgumentException
     * @throws DAOProcessingException
     *             exception for the Property type
     */
    private void parse(InputStream is, Workspace ws, AssetMap identifierMap, String delimiter)
    throws IOException, IllegalArgumentException,
        DAOProcessingException {

        // The URL is used only in messages and is null when the data is inline.
        String fileURL = props_.getProperty(PROP_RES_URL);
        // The number pattern lets getCellAsDouble read values written in that format.
        LineParser lp = new LineParser(is, null, numberPattern_);
        lp.setDelimiter(delimiter);

        // Reset on each parse, so names and dates from an earlier run are not carried over.
        accname_dates_ = new HashMap<String, Set<String>>();
        // Maps each final account name to its parsed date. Its sibling maps are: final name to
        // holdings keyed by asset name, kept in first-seen order so accounts are added in file
        // order; and asset name to summed value for the aggregate.
        HashMap<String, Date> newAccountName_Dates = new HashMap<String, Date>();
        LinkedHashMap<String, HashMap<String, AssetValue>> allAccountHoldings 
                = new LinkedHashMap<String, HashMap<String, AssetValue>>();
        HashMap<String, AssetValue> aggregateHoldings = new HashMap<String, AssetValue>();
        // Rows are buffered because an account's final name depends on all the dates it has, which
        // are known only once the whole file has been read.
        ArrayList<AssetAccountRowInformation> allRowInformation =
            new ArrayList<AssetAccountRowInformation>();
        
        DelimitedLine ln;
        AssetValue assetValue;

        boolean bDebug = isDebugEnabled();
        int lineNum = 0;

        // First pass: collect the rows and resolve each asset with warnings turned off.
        while ((ln = lp.getNextLine()) != null) {
            lineNum++;
            // Lines with no cells are skipped silently. Lines with one to three cells are reported
            // as INVALID_LINE_FORMAT, and cells after the fourth are ignored.
            if (ln.getNumCells() > 0) {
                if (ln.getNumCells() >= 4) {
                    // Quotes are trimmed from the three text cells; the value cell is read as a
                    // number.
                    String currentAccountName = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(ln.getCell(0));
                    String currentAccountDate = 
                        com.bravivex.utilities.txt.StringUtils.trimStringQuotes(ln.getCell(1));
                    String currentAssetName = 
                        com.bravivex.utilities.txt.StringUtils.trimStringQuotes(ln.getCell(2));
                    // A value that cannot be read gives a warning, and the row is kept with 0. It
                    // adds no holding later, but its account and date still count when names are
                    // assigned.
                    double currentValue = 0;
                    try {
                        currentValue = ln.getCellAsDouble(3);
                    } catch (NumberFormatException e) {
                        handleWarning(DAOMessages.getMessage(
                                DAOMessages.INVALID_ASSET_VALUE,
                                currentAssetName,
                                ln.getCell(3),
                                lineNum, fileURL));
                    }
                    AssetAccountRowInformation currentRowInformation 
                            = new AssetAccountRowInformation(
                            currentAccountName, currentAccountDate,
                            currentAssetName, currentValue, lineNum);
                    allRowInformation.add(currentRowInformation);
                    // This first lookup passes false for the warning flag, so no missing-asset
                    // messages appear here. The second pass repeats the lookup with
                    // missingAssetWarn_.
                    boolean createWarningMessages = false;
                    retrieveAsset(ws
                            , identifierMap
                            , delimiter
                            , daoCalledWithoutPreProcess_
                            , currentRowInformation.getAssetName()
                            , currentRowInformation.getLineNumber()
                            , fileURL
                            , lookupMissingAssets_
                            , createWarningMessages
                            , props_.getProperty(MultiNonTaxableAccountDAO.PROP_OPT_USE_MAP));
                } else {
                    handleError(DAOMessages.getMessage(
                        DAOMessages.INVALID_LINE_FORMAT,
                        lineNum, fileURL));
                }
            }
        }
        // Notify data providers in case assets were added to the Workspace.
        ws.notifyDataProviders();
        
        // For each account name, the distinct dates in the order they were first seen.
        accname_dates_ = 
            findAccountNameandRelatedDates(allRowInformation);
        // The final name for each (account name, date) pair.
        Map<HashMap<String, String>, String> 
                createdAccountNames_FileDataMap_ =
                    findNewAccountNames(accname_dates_);
        Set<HashMap<String, String>> accname_date =
            createdAccountNames_FileDataMap_.keySet();
        // Second pass, in file order: assign each row to its final account and build the holdings.
        for (AssetAccountRowInformation currentRowInformation: allRowInformation) {
            double currentValue = 0;
            try {
                currentValue = currentRowInformation.getCurrentValue();
            } catch (NumberFormatException e) {
                handleWarning(DAOMessages.getMessage(
                        DAOMessages.INVALID_ASSET_VALUE,
                        currentRowInformation.getAssetName(),
                        Double.toString(currentRowInformation.getCurrentValue()),
                        currentRowInformation.getLineNumber(), fileURL));
            }
            String accname = currentRowInformation.getAccountName();
            String date = currentRowInformation.getAccountDate();
            String currentAccountName = null;
            
            // getting the new account name relating to a specific account name
            // for certain date
            Iterator<HashMap<String, String>> itr = accname_date.iterator();
            while (itr.hasNext()) {
                HashMap<String, String> map = itr.next();
                if ((map.get(accname) != null)
                        && (map.get(accname).equals(date))) {
                    currentAccountName = createdAccountNames_FileDataMap_
                            .get(map);
                    break;
                }
            }
            
            
            // A date that does not parse is reported, and the date stays null. addAccounts then
            // skips that account, though its holdings are still collected. All rows of one final
            // account share one date string, so later puts store the same value.
            Date currentAccountDate = null;
            try {
                currentAccountDate = dateFormat.parse(date);
            } catch (ParseException e) {
                handleError(DAOMessages.getMessage(
                        DAOMessages.INVALID_DATE_VALUE,
                        currentAccountName + ".Date format in the file is " +
                                "different from the format mentioned in the properties",
                        currentRowInformation.getLineNumber(), fileURL));
            }
            newAccountName_Dates.put(currentAccountName, currentAccountDate);
            // The holdings map is created on the first row of each final account, even if the
            // asset is missing or the value is zero, so such an account is still created with
            // empty holdings.
            if (!allAccountHoldings.containsKey(currentAccountName)) {
                HashMap<String, AssetValue> holdings 
                        = new HashMap<String, AssetValue>();
                allAccountHoldings.put(currentAccountName, holdings);
            }
            // A null asset, meaning not found even with lookup, drops the row from both the
            // account and the aggregate.
            Asset currentAsset = retrieveAsset(ws
                    , identifierMap
                    , delimiter
                    , daoCalledWithoutPreProcess_
                    , currentRowInformation.getAssetName()
                    , currentRowInformation.getLineNumber()
                    , fileURL
                    , lookupMissingAssets_
                    , missingAssetWarn_
                    , props_.getProperty(MultiNonTaxableAccountDAO.PROP_OPT_USE_MAP));

            if (currentAsset != null) {

                // The price-group warning is given only when a default price group exists and
                // lacks the asset, and only when the workspace's asset provider is not a
                // DbMasterProviderDAO.
                Group prices = ws_.getDefaultPriceGroup();
                AssetProvider assetProvider = ws.getAssetProvider();
                DbMasterProviderDAO dbMaster = null;
                if (assetProvider != null
                        && assetProvider instanceof DbMasterProviderDAO) {
                    dbMaster = (DbMasterProviderDAO) assetProvider;
                }
                boolean isConnectedToAxiomaData = dbMaster != null;
                if (prices != null && !prices.containsAsset(currentAsset)) {
                    if (!isConnectedToAxiomaData) {
                        handleWarning(DAOMessages.getMessage(
                                DAOMessages.ASSET_NOT_IN_PRICEGROUP,
                                currentRowInformation.getAssetName(),
                                currentRowInformation.getLineNumber(),
                                fileURL));
                    }
                }
                // Zero values, including those from unreadable cells, add no holding.
                if (Unit.isNotZero(currentValue)) {
                    if (bDebug) {
                        debug("adding asset \""
                                + currentRowInformation.getAssetName()
                                + "\" to holdings");
                    }
                    HashMap<String, AssetValue> holdings =
                        allAccountHoldings.get(currentAccountName);
                    // A repeated asset in the same final account is summed and reported as an
                    // error: 100 then 50 for the same asset gives 150.
                    AssetValue previousValueUsingKey = 
                        holdings.put(currentRowInformation.getAssetName(),
                            new AssetValue(currentAsset, currentValue));
                    if (previousValueUsingKey != null) {
                        double oldAssetValue = 
                            previousValueUsingKey.getValue();
                        double newAssetValue = oldAssetValue + currentValue;
                        String message = "Account:\"" + currentAccountName +
                        "\", Asset Name:\"" + currentRowInformation.getAssetName() +
                            "\", New Aggregated Value:\"" + newAssetValue +
                            "\"";
                        handleError(DAOMessages.getPropertiesMessage(
                                DAOMessages.DUPLICATE_ASSET_IN_ACCOUNT,
                                message));
                        holdings.put(currentRowInformation.getAssetName(),
                                new AssetValue(currentAsset, newAssetValue));
                    }
                    // The aggregate sums by asset name across all accounts and dates. Example:
                    // Growth-1 holds X 100 and Growth-2 holds X 40, so the aggregate holds X 140.
                    if (createAggregate_) {
                        if (aggregateHoldings.get(currentRowInformation.getAssetName()) != null) {
                            assetValue = aggregateHoldings.get(currentRowInformation.getAssetName());
                            double newValue = currentValue + assetValue.getValue();
                            aggregateHoldings.remove(currentRowInformation.getAssetName());
                            aggregateHoldings.put(currentRowInformation.getAssetName(),
                                    new AssetValue(currentAsset, newValue));
                        } else {
                            aggregateHoldings.put(
                                    currentRowInformation.getAssetName(), new AssetValue(
                                            currentAsset, currentValue));
                        }
                    }

                }
            }

        }
        // Dated accounts are added before the aggregate, because createAggregateAccount appends to
        // the allAccounts list that addAccounts creates. creationDone_ is set only if neither call
        // threw.
        addAccounts(newAccountName_Dates, allAccountHoldings);

        if (createAggregate_) {
            createAggregateAccount(aggregateHoldings);
        }
        creationDone_ = true;
    }

    /**
     * This method will create an Aggregate Account of all Assets Mentioned in
     * the file and place them into a Nontaxable Holdings Object
     * 
     * @param holdings
     *            All holdings of all Assets in the file.
     */

    public void createAggregateAccount(HashMap<String, AssetValue> holdings) throws DAOProcessingException {

        // The holdings carry the summed values built in parse, one entry per asset name.
        HashSet<AssetValue> allAssetsSet = new HashSet<AssetValue>(holdings.values());
        Holdings aggregateHoldings = new NontaxableHoldings(allAssetsSet);
        Account aggregateAccount = null;
        // A new account takes the configured name, description and date. On a first run, a name
        // clash throws, and createDataElements turns that into a fatal error. On later runs the
        // existing account only has its holdings replaced.
        if (ws_.getAccount(aggregateAccountName_) == null) {
            aggregateAccount = new Account(ws_, aggregateAccountName_, 
                    aggregateAccountDesc_, aggregateAccountDate_, aggregateHoldings);
        } else {
            if (!creationDone_) {
                String message = DAOMessages.getPropertiesMessage(
                        DAOMessages.AGGREGATE_ACCOUNT_NAME_ALREADY_EXISTS, "\""
                                + aggregateAccountName_ + "\"");
                throw new IllegalArgumentException(message);
            }
            aggregateAccount = ws_.getAccount(aggregateAccountName_);
            aggregateAccount.setHoldings(aggregateHoldings);
        }
        allAccounts.add(aggregateAccount);
       
    }

    /**
     * To get all the accountname as key and the corresponding dates related to it
     * @param allRowInformation
     *  all the row information in the file
     * @return
     * Map of accountname as key and related dates as values
     */
    private Map<String, Set<String>> findAccountNameandRelatedDates(
            ArrayList<AssetAccountRowInformation> allRowInformation) {
        // Dates go into a LinkedHashSet, so their order is the order of first appearance in the
        // file, which fixes the numbering in findNewAccountNames.
        HashMap<String, Set<String>> accountname_dates =
            new HashMap<String, Set<String>>();
        for (AssetAccountRowInformation currentRowInformation: allRowInformation) {
            String accname = currentRowInformation.getAccountName();
            String date = currentRowInformation.getAccountDate();
            if (!accountname_dates.containsKey(accname)) {
                Set<String> dates = new LinkedHashSet<String>();
                dates.add(date);
                accountname_dates.put(accname, dates);
            } else if (!accountname_dates.get(accname).contains(date)) {
                accountname_dates.get(accname).add(date);
            }
        }
        return accountname_dates;
    }
    
    /**
     * To find the new accountnames by attaching a dash and a number to the current accountname
     * @param accname_dates
     *  map of accountname as key and related dates as values
     * @return
     * Map of (accountname, date) pairs as key and the new accountname as value
     */
    private Map<HashMap<String, String>, String> findNewAccountNames(
            Map<String, Set<String>> accname_dates) {
        // Keys are single-entry maps of name to date. HashMap compares maps by content, so parse
        // can look up a pair with a map it did not create. Example: "Growth" on two dates d1 then
        // d2 gives Growth-1 and Growth-2, while a single date keeps "Growth".
        HashMap<HashMap<String, String>, String> createdAccountNames_FileDataMap 
                            = new HashMap<HashMap<String, String>, String>();
        Set<String> accnames = accname_dates.keySet();
        String newcurrentAccountName = null;
        HashMap<String, String> accname_date = null;
        for (String accname: accnames) {
            Set<String> accdates = accname_dates.get(accname);
            // The counter starts again for each account, so every account with several dates is
            // numbered from 1.
            if (accdates.size() > 1) {
                int cnt = 0;
                for (String d: accdates) {
                    newcurrentAccountName = accname + "-" + ++cnt;
                    accname_date = new HashMap<String, String>();
                    accname_date.put(accname, d);
                    createdAccountNames_FileDataMap.put(accname_date, newcurrentAccountName);
                }
            } else {
                accname_date = new HashMap<String, String>();
                accname_date.put(accname, accdates.iterator().next());
                newcurrentAccountName = accname;
                createdAccountNames_FileDataMap.put(accname_date, newcurrentAccountName);
            }
        }
        return createdAccountNames_FileDataMap;
    }

    /**
     * To add the Account to the workspace.
     * 
     * @param allDates
     *            The map containing the account name along with date.
     * @param allHoldings
     *            allHoldings The map containing the account name with set of
     *            (asset, assetvalue) object
     */
    public void addAccounts(HashMap<String, Date> allDates,
            LinkedHashMap<String, HashMap<String, AssetValue>> allHoldings) {
        Account currentAccount;
        Holdings currentAccountHoldings;

        // The list is replaced on each call, so rollBack and getCreatedObjects see only the latest
        // run.
        allAccounts = new ArrayList<Account>();

        HashMap<String, AssetValue> currentHashMapHoldings;
        Date currentAccountDate;
        // The description is always the date written as MM/dd/yyyy, whatever format the file uses.
        SimpleDateFormat descDateFormat = new SimpleDateFormat("MM/dd/yyyy");

        Set<String> accNames = allHoldings.keySet();
        for (String accName: accNames) {
            currentAccountDate = allDates.get(accName);
            // An account whose date failed to parse was already reported and is skipped here.
            if (currentAccountDate == null) {
                continue;
            }
            currentHashMapHoldings = allHoldings.get(accName);
            HashSet<AssetValue> allAssetsSet = new HashSet<AssetValue>(currentHashMapHoldings.values());
            currentAccountHoldings = new NontaxableHoldings(allAssetsSet);
            currentAccount = null;
            // Only a first run treats an existing name as a clash; later runs replace the existing
            // account's holdings.
            if (ws_.getAccount(accName) == null) {
                currentAccount = new Account(ws_, accName, 
                        descDateFormat.format(currentAccountDate) , 
                        currentAccountDate, currentAccountHoldings);
            } else {
                if (!creationDone_) {
                    String message = "Non-unique identifier " + "\""
                            + accName + "\"";
                    throw new IllegalArgumentException(message);
                }
                currentAccount = ws_.getAccount(accName);
                currentAccount.setHoldings(currentAccountHoldings);
            }
            allAccounts.add(currentAccount);
        }
    }

    /**
     * Gets the Workspace Data Provider that is used a container of created
     * objects.
     * 
     * @return The Data Provider.
     */
    public DataProvider getDataProvider() {
        return dataProvider_;
    }

    public void setProcessingInfo(ProcessingInfo pi) {
        pi_ = pi;
    }

    /**
     * @param props Properties
     */
    public void setProperties(Properties props) {
        // new Properties(props) treats props as defaults: getProperty still sees every value, but
        // the keys are not copied, so later changes to props show through. The reference is
        // updated only after process has created it.
        props_ = new Properties(props);
        if (daoRef_ != null) {
            daoRef_.setReferenceProperties(props_);
        }
    }
        
    
    /**
     * One buffered data row: the trimmed account name, the raw date text, the asset identifier,
     * the numeric value (0 if unreadable) and its 1-based line number, kept so messages in the
     * second pass can cite the line.
     */
    private class AssetAccountRowInformation {
        private String accountName;
        private String accountDate;
        private String assetName;
        private String stringCurrentValue;
        private int lineNumber;
        private double currentValue;
        
        @Deprecated
        public AssetAccountRowInformation(
                String aAccountName,
                String aAccountDate,
                String aAssetName,
                String aStringCurrentValue,
                int aLineNumber) {
            this.accountName = aAccountName;
            this.accountDate = aAccountDate;
            this.assetName = aAssetName;
            this.stringCurrentValue = aStringCurrentValue;
            this.lineNumber = aLineNumber;
        }
        public AssetAccountRowInformation(
                String aAccountName,
                String aAccountDate,
                String aAssetName,
                double aCurrentValue,
                int aLineNumber) {
            this.accountName = aAccountName;
            this.accountDate = aAccountDate;
            this.assetName = aAssetName;
            this.currentValue = aCurrentValue;
            this.lineNumber = aLineNumber;
        }
        public String getAccountName() {
            return this.accountName;
        }
        public String getAccountDate() {
            return this.accountDate;
        }
        public String getAssetName() {
            return this.assetName;
        }
        
        @Deprecated
        public String getStringCurrentValue() {
            return this.stringCurrentValue;
        }
        public double getCurrentValue() {
            return this.currentValue;
        }
        public int getLineNumber() {
            return this.lineNumber;
        }
    }
}
