/*
 * Loads a '|'-delimited identifier master file into a Workspace. It creates one simple asset per
 * data row, an asset map from each identifier column to those assets, text attribute and
 * classification groups, and cash assets for the currencies seen. preProcess only checks the
 * inputs, process registers this object as the workspace's asset and data provider, and
 * createDataElements then reads the file through parse, which sends each line to parseV2 or
 * parseV3 and shares ParseInfo between those calls. For the '#'-headed format every row is also
 * cached as an AssetInfo, so the id-based createAsset overloads can later rebuild and load single
 * assets on demand.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ITextGroup;
import com.bravivex.portfolioprecision.SimpleAsset;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.TextGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType.DefaultTypes;
import com.bravivex.portfolioprecision.io.dao.UpdatableAxiomaMasterIdColumnType;
import com.bravivex.portfolioprecision.io.dao.types.StringEnumeration;
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;
import com.bravivex.utilities.txt.TextNumberFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * Serves as the workspace's asset provider and a data provider; its instance fields carry the
 * parse state and the cached rows shared between the parse methods and the on-demand createAsset
 * overloads.
 */
public class AxiomaMasterDAO extends AxiomaMasterBaseDAO implements AssetProvider, DataProvider
{
	/**
	 * One shared enumeration for the filter-type property, offering INCLUDE and EXCLUDE.
	 */
	private static final DAOPropertyType FILTER_TYPE = new FilterType();

	// Define properties that can be set for results

	public final static String PROP_REQ_URL = "url";
	/**
	 * Names the column whose cell becomes each asset's identifier; its allowed values are refilled
	 * from the file's own header by createDataElements before validation.
	 */
	public final static String PROP_REQ_ID_COLUMN = "asset-id-column";
	/**
	 * Parsed with Boolean.valueOf, so only "true" in any letter case switches map building on; any
	 * other text, or a missing value, counts as false.
	 */
	public final static String PROP_REQ_INCL_MAPS = "include-asset-maps";
	/**
	 * Defaults to true when absent; when false, rows are matched to assets already in the
	 * workspace instead of creating new ones.
	 */
	public final static String PROP_OPT_BUILD_MASTER = "build-master";
	/**
	 * URL of a list of identifiers, one per line, that selects which rows are loaded.
	 */
	public final static String PROP_OPT_FILTER_URL = "filter-file";
	/**
	 * INCLUDE keeps only listed rows, EXCLUDE drops them; when unset, createDataElements falls
	 * back to FILTER_TYPE_NONE.
	 */
	public final static String PROP_OPT_FILTER_TYPE = "filter-type";
	/**
	 * Identifier column the filter list is compared against; createDataElements reports a fatal
	 * error when filter-file is given without it.
	 */
	public final static String PROP_OPT_FILTER_ID_MAP = "filter-id-map";
	/**
	 * Passed to setOnErrorWarn before parsing starts.
	 */
	public final static String PROP_OPT_ON_ERROR = "on-error"; // error,
																// warn
	public static final String PROP_OPT_SAVE_REFERENCE = "save-reference";

	// Deprecated
	public final static String PROP_DEP_AXIOMA_MAP_ID = "axiomaid-map-id";
	/**
	 * Each map-id/map-desc pair names and describes a fixed map for one identifier; setting any id
	 * whose identifier is not the primary one makes parseV2 fill these fixed maps instead of
	 * building one map per header column.
	 */
	public final static String PROP_DEP_AXIOMA_MAP_DESC = "axiomaid-map-desc";
	public final static String PROP_DEP_CUSIP_MAP_ID = "cusip-map-id";
	public final static String PROP_DEP_CUSIP_MAP_DESC = "cusip-map-desc";
	public final static String PROP_DEP_CUSIP_MAP_8DIGIT_ID = "cusip-map-8digit-id";
	public final static String PROP_DEP_CUSIP_MAP_8DIGIT_DESC = "cusip-map-8digit-desc";
	public final static String PROP_DEP_ISIN_MAP_ID = "isin-map-id";
	public final static String PROP_DEP_ISIN_MAP_DESC = "isin-map-desc";
	public final static String PROP_DEP_SEDOL_MAP_ID = "sedol-map-id";
	public final static String PROP_DEP_SEDOL_MAP_DESC = "sedol-map-desc";
	public static final String PROP_DEP_SEDOL_MAP_6DIGIT_ID = "sedol-map-6digit-id";
	public static final String PROP_DEP_SEDOL_MAP_6DIGIT_DESC = "sedol-map-6digit-desc";
	public final static String PROP_DEP_TICKER_MAP_ID = "ticker-map-id";
	public final static String PROP_DEP_TICKER_MAP_DESC = "ticker-map-desc";

	// Optional
	public final static String PROP_OPT_AXIOMA_MAP_ID = "axiomaid-map-id";
	/**
	 * These hold the same key strings as the deprecated constants above, so a value set under
	 * either name is the same property; only the deprecated names are registered in propTypes.
	 */
	public final static String PROP_OPT_AXIOMA_MAP_DESC = "axiomaid-map-desc";
	public final static String PROP_OPT_CUSIP_MAP_ID = "cusip-map-id";
	public final static String PROP_OPT_CUSIP_MAP_DESC = "cusip-map-desc";
	public static final String PROP_OPT_CUSIP_MAP_8DIGIT_ID = "cusip-map-8digit-id";
	public static final String PROP_OPT_CUSIP_MAP_8DIGIT_DESC = "cusip-map-8digit-desc";
	public final static String PROP_OPT_ISIN_MAP_ID = "isin-map-id";
	public final static String PROP_OPT_ISIN_MAP_DESC = "isin-map-desc";
	public final static String PROP_OPT_SEDOL_MAP_ID = "sedol-map-id";
	public final static String PROP_OPT_SEDOL_MAP_DESC = "sedol-map-desc";
	public static final String PROP_OPT_SEDOL_MAP_6DIGIT_ID = "sedol-map-6digit-id";
	public static final String PROP_OPT_SEDOL_MAP_6DIGIT_DESC = "sedol-map-6digit-desc";
	public final static String PROP_OPT_TICKER_MAP_ID = "ticker-map-id";
	public final static String PROP_OPT_TICKER_MAP_DESC = "ticker-map-desc";

	/**
	 * Scratch key put on a cloned property set so getIdentifierColumnNames can open any URL
	 * through InputStreamFactory, which reads its location from a property.
	 */
	public static final String PROP_TEMP_URL_IDM = "temp-idm-url";

	/**
	 * FILTER_TYPE_NONE is not offered by FilterType; it is only the in-code fallback when
	 * filter-type is unset, and it leaves filtering off.
	 */
	public static final String FILTER_TYPE_INCLUDE = "INCLUDE";
	public static final String FILTER_TYPE_EXCLUDE = "EXCLUDE";
	public static final String FILTER_TYPE_NONE = "None";

	/**
	 * Header name expected as the first column of the older format; parseV2 only warns when it
	 * differs.
	 */
	public static final String COLUMN_NAME_IDENTIFIER_AXIOMA = "Axioma Id";
	public static final String COLUMN_NAME_IDENTIFIER_ISIN = "ISIN";
	public static final String COLUMN_NAME_IDENTIFIER_CUSIP = "CUSIP";
	/**
	 * Derived identifier: when the file has no column of this name, values come from the first 8
	 * characters of a 9-character CUSIP.
	 */
	public static final String COLUMN_NAME_IDENTIFIER_CUSIP_8 = "8 Digit CUSIP";
	public static final String COLUMN_NAME_IDENTIFIER_SEDOL = "SEDOL(7)";
	/**
	 * Derived identifier: when the file has no column of this name, values come from the first 6
	 * characters of a 7-character SEDOL.
	 */
	public static final String COLUMN_NAME_IDENTIFIER_SEDOL_6 = "6 Digit SEDOL";
	public static final String COLUMN_NAME_IDENTIFIER_TICKER = "Ticker";
	/**
	 * parseV2 expects this as the last header cell, and the '#'-headed format requires a column of
	 * exactly this name for descriptions.
	 */
	public static final String COLUMN_NAME_IDENTIFIER_DESCRIPTION = "Description";
	/**
	 * First column name in the '#'-headed format; a primary identifier or filter column given as
	 * "Axioma Id" is rewritten to this name when that format is detected.
	 */
	public static final String COLUMN_NAME_IDENTIFIER_AXIOMA_VERSION_3 = "AxiomaID";
	public static final String COLUMN_NAME_IDENTIFIER_EXCHANGE = "Exchange";
	public static final String COLUMN_NAME_IDENTIFIER_COMPANY_ID = "CompanyID";
	public static final String COLUMN_NAME_IDENTIFIER_ISSUER = "Issuer";
	public static final String COLUMN_NAME_IDENTIFIER_COMPANY_NAME = "Company Name";
	public static final String COLUMN_NAME_IDENTIFIER_MIC = "MIC";
	/**
	 * Both spellings are accepted for the asset type column.
	 */
	public static final String COLUMN_NAME_IDENTIFIER_ASSET_TYPE = "Asset Type";
	public static final String COLUMN_NAME_IDENTIFIER_ASSETTYPE = "AssetType";
	public static final String COLUMN_NAME_IDENTIFIER_ASSET_CLASS = "Asset Class";
	public static final String COLUMN_NAME_IDENTIFIER_ASSET_SUBCLASS = "Asset Subclass";
	public static final String COLUMN_NAME_IDENTIFIER_COUNTRY = "Country";
	public static final String COLUMN_NAME_IDENTIFIER_CURRENCY = "Currency";

	/**
	 * Names of the text attribute groups that asset class, subclass and type values are written
	 * to.
	 */
	private static final String ASSETCLASS_GROUP = "AssetClass";
	private static final String ASSETSUBCLASS_GROUP = "AssetSubclass";
	private static final String ASSETTYPE_GROUP = "AssetType";

	/**
	 * Appended to a value to describe its classification group, e.g. class value Equity gives a
	 * group described as "Equity AssetClass".
	 */
	private static final String ASSET_CLASS_SUFFIX = " AssetClass";
	private static final String ASSET_TYPE_SUFFIX = " AssetType";
	
	/**
	 * Short aliases used where the parsers name the derived 8-digit CUSIP and 6-digit SEDOL maps.
	 */
	private static final String CUSIP8 = COLUMN_NAME_IDENTIFIER_CUSIP_8;
	private static final String SEDOL6 = COLUMN_NAME_IDENTIFIER_SEDOL_6;

	/**
	 * Static registries handed to the base constructor; because they are static, the two
	 * UpdatableAxiomaMasterIdColumnType entries are shared by every instance, which is why
	 * createDataElements resets and refills their choices on each load.
	 */
	private static final Map<String, DAOPropertyType> propTypes = new HashMap<String, DAOPropertyType>();
	private static final Map<String, String> propsReq;
	/**
	 * Left empty: no result properties are declared.
	 */
	private static final Map propsRes;
	private static final Map<String, String> propsOpt;
	/**
	 * Keys the base class treats as deprecated.
	 */
	private static final Set<String> propsDep;

	/*
	 * Columns that are not identifier columns.
	 */
	private static final List<String> nonIdentifierColumnNames_;
	
	static
	{
		propTypes.put(PROP_REQ_URL, DAOPropertyType.DefaultTypes.MASTER_URL);
		// The allowed id columns depend on the file named by the url property, so the type is
		// built with that property's key.
		propTypes.put(PROP_REQ_ID_COLUMN, new UpdatableAxiomaMasterIdColumnType(PROP_REQ_URL));
		propTypes.put(PROP_REQ_INCL_MAPS, DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_BUILD_MASTER, DefaultTypes.TRUE_OR_FALSE);
		// urlCurrency is the key getCurrencyMap is asked to read the currency file from; it is
		// registered only as optional.
		propTypes.put("urlCurrency", DefaultTypes.URL);

		propTypes.put(PROP_OPT_FILTER_URL, DefaultTypes.URL);
		propTypes.put(PROP_OPT_FILTER_TYPE, FILTER_TYPE);
		// The filter column uses its own instance with the same choices as the primary id column;
		// both are refilled together.
		propTypes.put(PROP_OPT_FILTER_ID_MAP, new UpdatableAxiomaMasterIdColumnType(PROP_REQ_URL));

		propTypes.put(PROP_OPT_ON_ERROR, DefaultTypes.WARN_FATAL_ERROR_ACTION);
		propTypes.put(PROP_OPT_SAVE_REFERENCE, DefaultTypes.TRUE_OR_FALSE);

		// add authentication

		propTypes.put("http-authentication", DAOPropertyType.DefaultTypes.HTTP_AUTH);
		propTypes.put("http-username", DAOPropertyType.DefaultTypes.ANY_STRING);
		propTypes.put("http-password", DAOPropertyType.DefaultTypes.HTTP_PWD);
		propTypes.put("http-headers", DAOPropertyType.DefaultTypes.ANY_STRING);

		// Deprecated

		propTypes.put(PROP_DEP_AXIOMA_MAP_ID, DefaultTypes.IDENTITY_STRING);
		propTypes.put(PROP_DEP_AXIOMA_MAP_DESC, DefaultTypes.ANY_STRING);
		propTypes.put(PROP_DEP_CUSIP_MAP_ID, DefaultTypes.IDENTITY_STRING);
		propTypes.put(PROP_DEP_CUSIP_MAP_DESC, DefaultTypes.ANY_STRING);
		propTypes.put(PROP_DEP_CUSIP_MAP_8DIGIT_ID, DefaultTypes.IDENTITY_STRING);
		propTypes.put(PROP_DEP_CUSIP_MAP_8DIGIT_DESC, DefaultTypes.ANY_STRING);
		propTypes.put(PROP_DEP_ISIN_MAP_ID, DefaultTypes.IDENTITY_STRING);
		propTypes.put(PROP_DEP_ISIN_MAP_DESC, DefaultTypes.ANY_STRING);
		propTypes.put(PROP_DEP_SEDOL_MAP_ID, DefaultTypes.IDENTITY_STRING);
		propTypes.put(PROP_DEP_SEDOL_MAP_DESC, DefaultTypes.ANY_STRING);
		propTypes.put(PROP_DEP_SEDOL_MAP_6DIGIT_ID, DefaultTypes.IDENTITY_STRING);
		propTypes.put(PROP_DEP_SEDOL_MAP_6DIGIT_DESC, DefaultTypes.ANY_STRING);
		propTypes.put(PROP_DEP_TICKER_MAP_ID, DefaultTypes.IDENTITY_STRING);
		propTypes.put(PROP_DEP_TICKER_MAP_DESC, DefaultTypes.ANY_STRING);

		// Insertion-ordered so the properties are listed in the order written here.
		propsReq = new LinkedHashMap<String, String>();
		propsReq.put(PROP_REQ_URL, "Identifier URL");
		propsReq.put(PROP_REQ_ID_COLUMN, "Identifier Column");
		propsReq.put(PROP_REQ_INCL_MAPS, "Include Asset Identifier Maps Flag");

		propsRes = new LinkedHashMap();

		propsOpt = new LinkedHashMap<String, String>();
		propsOpt.put(PROP_OPT_BUILD_MASTER, "Build Master Flag");
		propsOpt.put("urlCurrency", "Currency URL");
		propsOpt.put(PROP_OPT_FILTER_URL, "Filter URL");
		propsOpt.put(PROP_OPT_FILTER_TYPE, "Filter Action Type");
		propsOpt.put(PROP_OPT_FILTER_ID_MAP, "Filter Identifier Column");
		propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
		propsOpt.put(PROP_OPT_SAVE_REFERENCE, "Save Reference");

		propsOpt.put("http-authentication", "Http Authentication Type");
		propsOpt.put("http-username", "Http User Name");
		propsOpt.put("http-password", "Http Password");
		propsOpt.put("http-headers", "Http Headers");

		// Deprecated

		propsDep = new HashSet<String>();
		propsDep.add(PROP_DEP_AXIOMA_MAP_ID);
		propsDep.add(PROP_DEP_AXIOMA_MAP_DESC);
		propsDep.add(PROP_DEP_CUSIP_MAP_ID);
		propsDep.add(PROP_DEP_CUSIP_MAP_DESC);
		propsDep.add(PROP_DEP_CUSIP_MAP_8DIGIT_ID);
		propsDep.add(PROP_DEP_CUSIP_MAP_8DIGIT_DESC);
		propsDep.add(PROP_DEP_ISIN_MAP_ID);
		propsDep.add(PROP_DEP_ISIN_MAP_DESC);
		propsDep.add(PROP_DEP_TICKER_MAP_ID);
		propsDep.add(PROP_DEP_TICKER_MAP_DESC);

		// Columns that carry attributes rather than identifiers; getIdentifierColumnNames leaves
		// these out of the id-column choices.
		nonIdentifierColumnNames_ = new ArrayList<String>();
		nonIdentifierColumnNames_.add(COLUMN_NAME_IDENTIFIER_DESCRIPTION);
		nonIdentifierColumnNames_.add(COLUMN_NAME_IDENTIFIER_COUNTRY);
		nonIdentifierColumnNames_.add(COLUMN_NAME_IDENTIFIER_CURRENCY);
		nonIdentifierColumnNames_.add(COLUMN_NAME_IDENTIFIER_EXCHANGE);
		nonIdentifierColumnNames_.add(COLUMN_NAME_IDENTIFIER_COMPANY_ID);
		nonIdentifierColumnNames_.add(COLUMN_NAME_IDENTIFIER_ISSUER);
		nonIdentifierColumnNames_.add(COLUMN_NAME_IDENTIFIER_COMPANY_NAME);
		nonIdentifierColumnNames_.add(COLUMN_NAME_IDENTIFIER_MIC);
		nonIdentifierColumnNames_.add(COLUMN_NAME_IDENTIFIER_ASSET_TYPE);
		nonIdentifierColumnNames_.add(COLUMN_NAME_IDENTIFIER_ASSETTYPE);
		nonIdentifierColumnNames_.add(COLUMN_NAME_IDENTIFIER_ASSET_CLASS);
		nonIdentifierColumnNames_.add(COLUMN_NAME_IDENTIFIER_ASSET_SUBCLASS);
		
	}

	/**
	 * Row cache keyed by primary identifier, filled by createAssetInfo for every data row,
	 * including rows the filter later drops.
	 */
	private Map<String, AssetInfo> assetInfoMap = new HashMap<String, AssetInfo>();
	/**
	 * One parse-state object reused across all lines of a load.
	 */
	private ParseInfo parseInfo = new ParseInfo();
	/**
	 * Ids requested through the on-demand createAsset overloads that could not be resolved, mapped
	 * to the map id searched, or null for a primary-id lookup; TreeMap keeps them sorted.
	 */
	private Map<String, String> missingAssetsMap = new TreeMap<String, String>();
	/**
	 * Raw cells of the '#Columns' line; the first cell still carries the "#Columns: " prefix,
	 * which createAssetInfo and createAsset(AssetInfo) strip.
	 */
	private String[] headerCells;

	/**
	 * Map name to (identifier value to AssetInfo), including the combined "All Map" and
	 * "SEDOL-CUSIP Map" entries; the on-demand loaders resolve ids through it.
	 */
	private HashMap<String, Map<String, AssetInfo>> allReverseHashMaps = new HashMap<String, Map<String, AssetInfo>>();
	/**
	 * Groups and cash assets created outside the main load, handed out by
	 * getAdditionalCreatedDataElements until the caller clears them.
	 */
	protected List<WorkspaceElement> additionalCreatedElements = new ArrayList<WorkspaceElement>();
	private boolean editable = true;
	/**
	 * When true, parseV3 caches each data row through createAssetInfo before the filter is
	 * applied.
	 */
	private boolean isSaveFileData = true;

	/**
	 * Progress sink from preProcess or process; error and warning counts and timings are written
	 * to it when it is set.
	 */
	private ProcessingInfo pi_;
	private DAOReference daoRef_;
	/**
	 * Chooses between creating assets and looking up existing ones; set from build-master in
	 * preProcess and process.
	 */
	private boolean buildMaster_;
	/**
	 * Set in createDataElements when any deprecated map property produced a map; parseV2 then
	 * fills only those fixed maps.
	 */
	private boolean usingDeprecatedOptions = false;
	
	/**
	 * Classification groups created by this instance, exposed only as copies.
	 */
	private Set<Group> assetClassGroups_ = Sets.newHashSet();
	private Set<Group> assetTypeGroups_ = Sets.newHashSet();

	/**
	 * Turns top-level groups into classification attributes once parsing is done.
	 */
	private final ClassificationAttributeHelper caHelper;

	/**
	 * Version of the file format
	 */
	private int formatVersion = 1;		

	/**
	 * Filter-file URL of the last load, or null when none was configured.
	 */
	String filterFile = null;
	
	/**
	 * Hands the static registries to the base class; caHelper gets workspace_ as it stands at
	 * construction, and createDataElements sets the workspace on the helper when it has none.
	 */
	public AxiomaMasterDAO()
	{
		super(propTypes, propsReq, propsRes, propsOpt, propsDep);
		caHelper = new ClassificationAttributeHelper(workspace_);
	}	
	
	/**
	 * No rollback: loaded elements stay in the workspace.
	 */
	public boolean supportsRollBack()
	{
		return false;
	}

	public void rollBack()
	{
	}

	/**
	 * Until createDataElements assigns createdObjects_, the base class list is returned.
	 */
	public List<WorkspaceElement> getCreatedObjects()
	{
		return (createdObjects_ == null ? super.getCreatedObjects() : createdObjects_);
	}

	/**
	 * True only while preProcess runs; passed to getCurrencyMap through isRunningPreProcess.
	 */
	private boolean runningPreProcess = false;		
	
	/**
	 * Checks whether a load can proceed without loading anything: returns false when the
	 * workspace's asset provider is a DbMasterProviderDAO, or when a master would be built over a
	 * workspace already holding non-cash assets. The currency file is read once so its problems
	 * surface as warnings.
	 */
	public boolean preProcess(Properties props, Workspace ws, ProcessingInfo pi)
	{
		runningPreProcess = true;			
		boolean preProcess;
		// The finally block clears the flag and the currency cache even if a check throws, so the
		// real load starts without preprocess state.
		try { // using try finally to set boolean when done	
		long start = System.currentTimeMillis();
		preProcess = true;
		props_ = props;
		workspace_ = ws;
		pi_ = pi;
		// Warnings go to the caller's logger when one is given.
		if (pi_ != null)
		{
			setTargetLogger(pi_.getLogger());
		}
		
		AssetProvider assetProvider = workspace_.getAssetProvider();
		if(assetProvider != null && assetProvider instanceof DbMasterProviderDAO) 
	    {
	    	handleWarning("User is trying to import Flat File Data while currently being connected to a Derby Data.");
	    	preProcess = false;
	    }


		// Same default-true rule as in process.
		buildMaster_ = true;
		String buildMasterProp = props_.getProperty(PROP_OPT_BUILD_MASTER);
		if (buildMasterProp != null)
		{
			buildMaster_ = Boolean.valueOf(buildMasterProp);

		}

		if (buildMaster_ && workspace_.getNonCashAssetCount() > 0)
		{
			handleWarning("Creating master when workspace has assets.");
			preProcess = false;
		}

		// Counts and timing are written before the currency check, so a warning raised by that
		// check is not in these counts.
		if (pi_ != null)
		{
			pi_.setErrors(super.getErrorCount());
			pi_.setWarnings(super.getWarningCount());
			pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000.0);
		}
		
		// A failure here only warns; the pre-check must still return a result.
		try {
			getCurrencyMap(props_, "urlCurrency", PROP_REQ_URL, isRunningPreProcess() ); 			
		} catch (Exception e) { // do not want to throw exception
			handleWarning("A problem arose when reading the currency file.");
		}
		
		} finally {
			runningPreProcess = false;
			currencyMapWasInitilized = false; // reset so the currency map is read again
			currencyMap = null;
		}
		return preProcess;
	}

	
	public boolean isRunningPreProcess() {
		return runningPreProcess;
	}	
	

	/**
	 * Prepares a load without reading the file: stores the inputs, warns without stopping when a
	 * master is built over existing assets, creates the DAOReference and registers this object
	 * with the workspace as its asset provider and as a data provider.
	 */
	public void process(Properties props, Workspace ws, ProcessingInfo pi) throws DAOProcessingException
	{
		props_ = props;
		workspace_ = ws;
		pi_ = pi;

		buildMaster_ = true;
		String buildMasterProp = props_.getProperty(PROP_OPT_BUILD_MASTER);
		if (buildMasterProp != null)
		{
			buildMaster_ = Boolean.valueOf(buildMasterProp);
		}

		if (buildMaster_ && workspace_.getNonCashAssetCount() > 0)
		{
			handleWarning("Creating master when workspace has assets.");
		}

		// Kept for getExternalReference; it stays null until this method has run.
		daoRef_ = new DAOReference(props_, this.getClass().getName(), true);

		workspace_.setAssetProvider(this);
		workspace_.addDataProvider(this);
	}

	
	/**
	 * Reads the identifier file and creates the assets, asset maps and
	 * attribute groups it describes.
	 */
	public Collection<WorkspaceElement> createDataElements()
	{
		((UpdatableAxiomaMasterIdColumnType) propTypes.get(PROP_REQ_ID_COLUMN)).resetEnumeration();
		((UpdatableAxiomaMasterIdColumnType) propTypes.get(PROP_OPT_FILTER_ID_MAP)).resetEnumeration();

		// The steps run in this order: fill id-column choices from the file header, validate the
		// properties, read the filter list, build any deprecated maps, parse the file, then derive
		// classification attributes.
		try { // also catches exceptions thrown by validateProperties

		long start = System.currentTimeMillis();
		InputStream is = null;		
		// A fresh list for each call; getCreatedObjects returns it from here on.
		createdObjects_ = new ArrayList<>();
		// Counters restart so pi_ reports only this run.
		super.resetErrorWarningCount();
		String urlStr = props_.getProperty(PROP_REQ_URL);
		try {
			// The header is read first so the id-column properties are checked against the columns
			// the file actually has.
			URL url = new URI(urlStr).toURL();
			List<String> identifierColumnNames = getIdentifierColumnNames(url);

			// With no '#Columns' line found the lists stay as just reset.
			if (identifierColumnNames.size() > 0) {
				UpdatableAxiomaMasterIdColumnType idEnum = (UpdatableAxiomaMasterIdColumnType) propTypes.get(PROP_REQ_ID_COLUMN);
				UpdatableAxiomaMasterIdColumnType filterIdEnum = (UpdatableAxiomaMasterIdColumnType) propTypes.get(PROP_OPT_FILTER_ID_MAP);

				idEnum.setEnumeration(identifierColumnNames);
				filterIdEnum.setEnumeration(identifierColumnNames);
			}
		} catch (IllegalArgumentException | IOException | URISyntaxException e1) {
			e1.printStackTrace();
			handleFatalError(e1.getMessage());
		}
		
		// Validated only after the enumerations are set, since the id and filter-id properties are
		// checked against them.
		super.validateProperties(props_);

		if (pi_ != null)
		{
			setTargetLogger(pi_.getLogger());
		}
		try
		{
			String primaryIdentifierName = props_.getProperty(PROP_REQ_ID_COLUMN);
			String inclMaps = props_.getProperty(PROP_REQ_INCL_MAPS);
			boolean bIncludeMaps = Boolean.valueOf(inclMaps);
			super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));

			// Check for filtering

			Set<String> assetsToFilter = null;
			boolean useFilter = false;
			String filterIdMap = null;
			String filterType = "";

			filterFile = props_.getProperty(PROP_OPT_FILTER_URL);
			if (filterFile != null)
			{
				filterIdMap = props_.getProperty(PROP_OPT_FILTER_ID_MAP);
				// The filter needs a column to compare against, so a missing filter-id-map is
				// reported as fatal.
				if(filterIdMap == null) {
					handleFatalError("filter-id-map required when filter-file is specified");
				}

				notifyPropertyResourceAccess(PROP_OPT_FILTER_URL, filterFile);
				// readAssets closes this stream once the list is read.
				InputStream ffis = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_OPT_FILTER_URL);

				// Each line is trimmed, e.g. lines "ABC " and "XYZ" yield the set {"ABC", "XYZ"}.
				assetsToFilter = readAssets(ffis);

				filterType = props_.getProperty(PROP_OPT_FILTER_TYPE);
				if (filterType == null)
				{
					filterType = FILTER_TYPE_NONE;
				}
				// Filtering is on only when the type is INCLUDE or EXCLUDE; with None or any other
				// value the list is read but every row is kept.
				if (filterType.equals(FILTER_TYPE_INCLUDE) || filterType.equals(FILTER_TYPE_EXCLUDE) && assetsToFilter != null)
					useFilter = true;
			}

			// Handle separate asset maps

			AssetMap axiomaIdMap = null;
			// These stay null unless a deprecated property names them; parseV2 fills them only
			// when usingDeprecatedOptions is set.
			AssetMap cusipMap = null;
			AssetMap cusip8DigitMap = null;
			AssetMap isinMap = null;
			AssetMap sedolMap = null;
			AssetMap sedol6DigitMap = null;
			AssetMap tickerMap = null;

			if (bIncludeMaps == true)
			{

				String axiomaMapId = props_.getProperty(PROP_DEP_AXIOMA_MAP_ID);
				String axiomaMapDesc = props_.getProperty(PROP_DEP_AXIOMA_MAP_DESC);
				String cusipMapId = props_.getProperty(PROP_DEP_CUSIP_MAP_ID);
				String cusipMapDesc = props_.getProperty(PROP_DEP_CUSIP_MAP_DESC);
				String cusipMap8DigitId = props_.getProperty(PROP_DEP_CUSIP_MAP_8DIGIT_ID);
				String cusipMap8DigitDesc = props_.getProperty(PROP_DEP_CUSIP_MAP_8DIGIT_DESC);
				String isinMapId = props_.getProperty(PROP_DEP_ISIN_MAP_ID);
				String isinMapDesc = props_.getProperty(PROP_DEP_ISIN_MAP_DESC);
				String sedolMapId = props_.getProperty(PROP_DEP_SEDOL_MAP_ID);
				String sedolMapDesc = props_.getProperty(PROP_DEP_SEDOL_MAP_DESC);
				String sedolMap6DigitId = props_.getProperty(PROP_DEP_SEDOL_MAP_6DIGIT_ID);
				String sedolMap6DigitDesc = props_.getProperty(PROP_DEP_SEDOL_MAP_6DIGIT_DESC);
				String tickerMapId = props_.getProperty(PROP_DEP_TICKER_MAP_ID);
				String tickerMapDesc = props_.getProperty(PROP_DEP_TICKER_MAP_DESC);

				// Reset on each load; any map built below sets it again.
				usingDeprecatedOptions = false;

				// Checked once so the debug strings are built only when debugging is on.
				boolean bDebug = isDebugEnabled();

				// Only build a map if it is not the primary identifier

				if (axiomaMapId != null && !primaryIdentifierName.equalsIgnoreCase("AXIOMA ID"))
				{
					if (bDebug == true)
						debug("building axioma id map");
					// Each fixed map is skipped when its identifier is the primary one, since the
					// assets are already named by that id.
					axiomaIdMap = new AssetMap(workspace_, axiomaMapId, axiomaMapDesc, true, null);
					createdObjects_.add(axiomaIdMap);
					usingDeprecatedOptions = true;
				}
				if (cusipMapId != null && !primaryIdentifierName.equalsIgnoreCase("CUSIP"))
				{
					if (bDebug == true)
						debug("building cusip map");
					cusipMap = new AssetMap(workspace_, cusipMapId, cusipMapDesc, true, null);
					createdObjects_.add(cusipMap);
					usingDeprecatedOptions = true;
				}
				if (cusipMap8DigitId != null && !primaryIdentifierName.equalsIgnoreCase(COLUMN_NAME_IDENTIFIER_CUSIP_8))
				{
					if (bDebug == true)
						debug("building 8 digit cusip map");
					cusip8DigitMap = new AssetMap(workspace_, cusipMap8DigitId, cusipMap8DigitDesc, true, null);
					createdObjects_.add(cusip8DigitMap);
					usingDeprecatedOptions = true;
				}
				if (isinMapId != null && !primaryIdentifierName.equalsIgnoreCase("ISIN"))
				{
					if (bDebug == true)
						debug("building isin map");
					isinMap = new AssetMap(workspace_, isinMapId, isinMapDesc, true, null);
					createdObjects_.add(isinMap);
					usingDeprecatedOptions = true;
				}
				if (sedolMapId != null && !primaryIdentifierName.equalsIgnoreCase(COLUMN_NAME_IDENTIFIER_SEDOL))
				{
					if (bDebug == true)
						debug("building sedol map");
					sedolMap = new AssetMap(workspace_, sedolMapId, sedolMapDesc, true, null);
					createdObjects_.add(sedolMap);
					usingDeprecatedOptions = true;
				}
				if (sedolMap6DigitId != null && !primaryIdentifierName.equalsIgnoreCase(COLUMN_NAME_IDENTIFIER_SEDOL_6))
				{
					if (bDebug == true)
						debug("building 6 digit sedol map");
					sedol6DigitMap = new AssetMap(workspace_, sedolMap6DigitId, sedolMap6DigitDesc, true, null);
					createdObjects_.add(sedol6DigitMap);
					usingDeprecatedOptions = true;
				}

				if (tickerMapId != null && !primaryIdentifierName.equalsIgnoreCase("TICKER"))
				{
					if (bDebug == true)
						debug("building ticker map");
					tickerMap = new AssetMap(workspace_, tickerMapId, tickerMapDesc, true, null);
					createdObjects_.add(tickerMap);
					usingDeprecatedOptions = true;
				}

			}

			is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_REQ_URL);
			// Reports which resource the url property resolved to before parsing it.
			notifyPropertyResourceAccess(PROP_REQ_URL, props_.getProperty(PROP_REQ_URL));
			// Whether a map is built, and which maps, is decided per line inside parse from these
			// arguments.
			parse(is, workspace_, bIncludeMaps, axiomaIdMap, cusipMap, cusip8DigitMap, isinMap, sedolMap, sedol6DigitMap, tickerMap, useFilter, filterType,
					assetsToFilter, filterIdMap, primaryIdentifierName);

			// Classification Attributes
			if(caHelper.getWorkspace() == null) {
				// Needed when the helper was built before any workspace was set.
				caHelper.setWorkspace(workspace_);
			}
			
			// Called after parse, once the groups read from the file exist.
			caHelper.createClassificationAttributesFromTopLevelMetagroups();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			handleFatalError(e.getMessage());
		}
		finally
		{
			// The stream is closed even when parsing failed; a close failure is reported as fatal.
			if (is != null)
				try
				{
					is.close();
				}
			catch (IOException ioe)
			{
				handleFatalError(ioe.getMessage());
			}
			// Counts and elapsed seconds are reported even after a failure, e.g. 2500 ms is stored
			// as 2.5.
			if (pi_ != null)
			{
				pi_.setErrors(super.getErrorCount());
				pi_.setWarnings(super.getWarningCount());
				pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000.0);
			}
		}
		
		
		} catch(DAOProcessingException ex) {
			// this method cannot throw checked exceptions
			throw new RuntimeException( ex.getMessage() );
		}	
		return getCreatedObjects();
	}

/**
 * Per-load state shared by parse, parseV2, parseV3, createAssetInfo, createAsset and
 * addAssetToAssetMaps; the index fields stay -1 until the matching header column is found.
 */
private class ParseInfo {

	/**
	 * Counts every line read, blank ones included, so messages can cite the file line; the first
	 * line is 1.
	 */
	public int lineNum = 0;
	public Date date;
	/**
	 * Header cells of the older format, taken from its second line.
	 */
	public String allHeaderCells[] = null;
	public boolean bIncludeMaps;
	public AssetMap axiomaIdMap;
	public AssetMap cusipMap;
	public AssetMap cusip8DigitMap;
	public AssetMap isinMap;
	public AssetMap sedolMap;
	public AssetMap sedol6DigitMap;
	public AssetMap tickerMap;
	
	/**
	 * Value of the url property, used only in messages.
	 */
	public String fileURL;

	public boolean useFilter;
	public String filterType;
	public Set<String> assetsToFilter;
	/**
	 * Column the filter list is compared against; rewritten to the first-column name for the
	 * '#'-headed format.
	 */
	public String identifierNameToFilter;
	/**
	 * Column whose cells name the assets; may be rewritten like the filter column.
	 */
	public String primaryIdentifierName;

	/**
	 * Map name to AssetMap for every map this parse built; a HashMap, so iteration does not follow
	 * the file's column order.
	 */
	public HashMap<String, AssetMap> allAssetMaps = new HashMap<String, AssetMap>();

	/**
	 * Column name to cell index in header order; getAssetID scans it in that order for
	 * case-insensitive matches.
	 */
	public HashMap<String, Integer> mapIndexes = new LinkedHashMap<String, Integer>();
	public Workspace ws;

	// V3 support

	public int filterColumn = -1;

	/**
	 * Set at the first data line; after that, lines starting with '#' are treated as data.
	 */
	public boolean inDataSection = false;

	// special column info

	public int axidIdx = -1;
	/**
	 * Index of the Description column, required before data rows can be read.
	 */
	public int descIdx = -1;

	/**
	 * Indices of the attribute columns; createAsset reads a column only when its index is 0 or
	 * more.
	 */
	public int countryIdx = -1;
	public int currencyIdx = -1;
	public int exchangeIdx = -1;
	public int companyidIdx = -1;
	public int companyNameIdx = -1;
	public int issuerIdx = -1;
	public int micIdx = -1;

	public int assetTypeIdx = -1;
	public int assetClassIdx = -1;
	public int assetSubclassIdx = -1;
	
	/**
	 * One entry per column: null for attribute columns and for every column when maps are not
	 * included; a non-null entry with no map marks the primary identifier column.
	 */
	public ColumnInfo[] columnInfo = null;
	/**
	 * Column names by index as used for maps, with the first column renamed to the standard
	 * first-column name.
	 */
	public String[] mapNames = null;

}

/**
 * Per-column mapping details used by addAssetToAssetMaps and getAssetID.
 */
private class ColumnInfo {
	public AssetMap map;
	/**
	 * Set for columns whose name contains "Ticker"; their values are passed through addCountry
	 * before use.
	 */
	public boolean addCountry = false;
};

/**
 * Sets up a '|'-delimited reader with '"' as text qualifier, copies the options into parseInfo,
 * and sends each non-empty line to parseV2 or parseV3 depending on the format detected on the
 * first line. After the last line it adds the cash assets still missing for the currencies used.
 */
private void parse(InputStream is, Workspace ws, boolean bIncludeMaps, AssetMap axiomaIdMap, AssetMap cusipMap, AssetMap cusip8DigitMap, AssetMap isinMap,
		AssetMap sedolMap, AssetMap sedol6DigitMap, AssetMap tickerMap, boolean useFilter, String filterType, Set<String> assetsToFilter,
		String identifierNameToFilter, String primaryIdentifierName) throws IOException, IllegalArgumentException, DAOProcessingException
{
	boolean bDebug = isDebugEnabled();

	if (bDebug == true)
	{				

		debug("using filter: " + identifierNameToFilter);
		debug("useFilter: " + useFilter);
		debug("filterType: " + filterType);				

		debug("filter assets: " + (assetsToFilter == null ? 0 : assetsToFilter.size()));
	}

	LineParser lp = new LineParser(is);
	lp.setDelimiter("|");
	lp.setTextQualifier("\"");
	// Keeps trailing empty cells, e.g. "A|B|" gives three cells, so indices stay aligned with the
	// header.
	lp.setIncludeEmptyTrailingFields(true);

	parseInfo.fileURL = props_.getProperty(PROP_REQ_URL);

	parseInfo.bIncludeMaps = bIncludeMaps;
	parseInfo.axiomaIdMap = axiomaIdMap;
	parseInfo.cusipMap = cusipMap;
	parseInfo.cusip8DigitMap = cusip8DigitMap;
	parseInfo.isinMap = isinMap;
	parseInfo.sedolMap = sedolMap;
	parseInfo.sedol6DigitMap = sedol6DigitMap;
	parseInfo.tickerMap = tickerMap;
	parseInfo.useFilter = useFilter;
	parseInfo.filterType = filterType;
	parseInfo.assetsToFilter = assetsToFilter;
	parseInfo.identifierNameToFilter = identifierNameToFilter;
	parseInfo.primaryIdentifierName = primaryIdentifierName;
	parseInfo.ws = ws;

	DelimitedLine line = null;

	// Parse the file

	currencyMap = null;
	// Lines are read one at a time; the parsers keep their state in parseInfo between calls.
	while ((line = lp.getNextLine()) != null)
	{
		parseInfo.lineNum = parseInfo.lineNum + 1;
		// Blank lines are counted but not parsed.
		if (line.getNumCells() > 0)
		{

			if (parseInfo.lineNum == 1)
			{
				String firstLine = line.getLine();
				// A first line starting with '#' marks the '#'-headed (version 3) format;
				// otherwise formatVersion keeps its value and every line goes to parseV2.
				if (firstLine.startsWith("#"))
				{

					formatVersion = 3;

					// Fresh list of the currency codes seen in this file;
					// createCashAssetsForActiveCashCodes walks it after parsing.
					allUsedCurrencyCodes_ = new ArrayList<>();					

				// The older primary-id name is rewritten so lookups match the first column of this
				// format.
				if (primaryIdentifierName.equalsIgnoreCase("Axioma Id"))
				{
					parseInfo.primaryIdentifierName = COLUMN_NAME_IDENTIFIER_AXIOMA_VERSION_3;
				}
				if (identifierNameToFilter != null && identifierNameToFilter.equalsIgnoreCase("Axioma Id"))
				{
					parseInfo.identifierNameToFilter = COLUMN_NAME_IDENTIFIER_AXIOMA_VERSION_3;
				}
				}
			}

			if (formatVersion < 3)
			{
				parseV2(parseInfo, line);
				
			}
			else
			{
				parseV3(parseInfo, line);
			}

		}
	}
	
	// Runs once all rows are in, so every used currency code is known.
	createCashAssetsForActiveCashCodes();
	
}

/**
 * Creates the cash assets that are missing for the used currency codes and
 * adds them to the asset maps.
 */
public Set<Asset> createCashAssetsForActiveCashCodes() throws IOException, DAOProcessingException {
	// Holds only the cash assets created by this call; it is empty for the older format or when
	// each used code already has a cash asset.
	Set<Asset> addedCashAssets = new HashSet<>();
	
	// not supported for <v3
	if(formatVersion >= 3){
		// go through used codes and if missing the asset add it and should also add to the map
		
		for(String currentCurrencyCode: allUsedCurrencyCodes_) {
			// Cash id form follows the primary identifier: with the first-column id as primary,
			// code USD gives "CSH_USD__", otherwise "CSH_USD".
			boolean primaryIdIsAxiomaID = parseInfo.primaryIdentifierName.equals(COLUMN_NAME_IDENTIFIER_AXIOMA_VERSION_3);
			String cashAssetID = createCashAssetNameForMissingCashAsset(currentCurrencyCode, primaryIdIsAxiomaID);
			// Missing means no element has that id, or the element that has it is not a
			// SimpleAsset.
			boolean currencyAssetMissing = workspace_.isUniqueIdentifier(Workspace.ElementType.ASSET, cashAssetID)
					|| !(workspace_.getAsset(cashAssetID) instanceof SimpleAsset);
			if (currencyAssetMissing) {
				// add				
				String assetDesc = "";
				// The same currency map is fetched for the existence test and for building the
				// asset.
				boolean currencyFileExists = getCurrencyMap(props_, "urlCurrency", PROP_REQ_URL, isRunningPreProcess() ) != null;
				Asset currencyAssetToAdd = createCurrencyAsset(currencyFileExists, getCurrencyMap(props_, "urlCurrency", PROP_REQ_URL, isRunningPreProcess() ), cashAssetID, assetDesc,			
						currentCurrencyCode);
				createdObjects_.add(currencyAssetToAdd);
				addedCashAssets.add(currencyAssetToAdd);
				
				// add to maps
				Set<String> allMapIDs = parseInfo.allAssetMaps.keySet();
				// The combined maps are looked up by name and are skipped when absent.
				AssetMap allInclAssetMap = workspace_.getAssetMap("All Map");
				AssetMap sedolCusipInclAssetMap = workspace_.getAssetMap("SEDOL-CUSIP Map");
				for(String currentMapID: allMapIDs) {
					boolean currentMapIsAxiomaID = currentMapID.equals(COLUMN_NAME_IDENTIFIER_AXIOMA_VERSION_3);
					// Each map gets its own form of the id: for code USD, the first-column map
					// gets "CSH_USD__", every other map "CSH_USD".
					String currentMapCashAssetID = createCashAssetNameForMissingCashAsset(currentCurrencyCode, currentMapIsAxiomaID);
					
					AssetMap currentMap = parseInfo.allAssetMaps.get(currentMapID);
					currentMap.addAssetMapping(currencyAssetToAdd, currentMapCashAssetID);
					if(allInclAssetMap!= null) {
						allInclAssetMap.addAssetMapping(currencyAssetToAdd, currentMapCashAssetID);
					}
					// The SEDOL-CUSIP map takes only the forms for the SEDOL(7) and CUSIP maps.
					if(sedolCusipInclAssetMap!= null) {
						if(currentMapID.equals(COLUMN_NAME_IDENTIFIER_SEDOL) || currentMapID.equals(COLUMN_NAME_IDENTIFIER_CUSIP)) {
							sedolCusipInclAssetMap.addAssetMapping(currencyAssetToAdd, currentMapCashAssetID);
							

						}
					}
				}
				
			}				
		}
		
	}
	return addedCashAssets;
}

/**
 * Returns a copy, so callers cannot change the instance's set.
 */
public Set<Group> getAssetClassGroups() {
	return Sets.newHashSet(assetClassGroups_);
}

public Set<Group> getAssetTypeGroups() {
	return Sets.newHashSet(assetTypeGroups_);
}

/**
 * Parses the older layout: the first file line holds the date, the second the column names, and
 * each later line is one asset. Data lines are filtered, become an asset named by the primary
 * identifier, and are mapped either into the fixed deprecated maps or into one map per header
 * column.
 */
private void parseV2(ParseInfo parseInfo, DelimitedLine line) throws DAOProcessingException
{
	boolean bDebug = isDebugEnabled();
	if (parseInfo.lineNum == 1)
	{
		String firstLine = line.getLine();
		try
		{
			// An unreadable date is reported as fatal with the file line.
			parseInfo.date = AxiomaUtilities.getDate(firstLine);

			if (parseInfo.bIncludeMaps)
			{
				if (parseInfo.axiomaIdMap != null)
					parseInfo.axiomaIdMap.setDate(parseInfo.date);
				if (parseInfo.cusipMap != null)
					parseInfo.cusipMap.setDate(parseInfo.date);
				if (parseInfo.cusip8DigitMap != null)
					parseInfo.cusip8DigitMap.setDate(parseInfo.date);
				if (parseInfo.isinMap != null)
					parseInfo.isinMap.setDate(parseInfo.date);
				if (parseInfo.tickerMap != null)
					parseInfo.tickerMap.setDate(parseInfo.date);
			}

		}
		catch (ParseException pe)
		{
			handleFatalError(DAOMessages.getMessage(DAOMessages.INVALID_DATE, parseInfo.lineNum, parseInfo.fileURL));
		}
	}
	else
	{
		if (parseInfo.lineNum == 2)
		{

			parseInfo.allHeaderCells = line.getCells();
			// A header mismatch only warns; parsing continues with whatever columns are present.
			if (!parseInfo.allHeaderCells[0].equalsIgnoreCase(COLUMN_NAME_IDENTIFIER_AXIOMA))
			{
				handleWarning(DAOMessages.getMessage(DAOMessages.VERIFY_FILE_FORMAT, parseInfo.fileURL));
			}
			if (!parseInfo.allHeaderCells[parseInfo.allHeaderCells.length - 1].equalsIgnoreCase(COLUMN_NAME_IDENTIFIER_DESCRIPTION))
			{
				handleWarning(DAOMessages.getMessage(DAOMessages.VERIFY_FILE_FORMAT, parseInfo.fileURL));
			}

			for (int i = 0; i < parseInfo.allHeaderCells.length; i++)
			{
				String currentAssetMapName = parseInfo.allHeaderCells[i].trim();
				// Every column is indexed, Description included, so getAssetID can read any of
				// them.
				parseInfo.mapIndexes.put(currentAssetMapName, i);
				// Without deprecated options, each header column other than the primary identifier
				// and Description becomes its own map.
				if (parseInfo.bIncludeMaps && !usingDeprecatedOptions && !parseInfo.primaryIdentifierName.equalsIgnoreCase(currentAssetMapName)
						&& !currentAssetMapName.equalsIgnoreCase(COLUMN_NAME_IDENTIFIER_DESCRIPTION))
				{
					if (bDebug == true)
						debug("building " + currentAssetMapName + " map");
					AssetMap currentIdMap = new AssetMap(workspace_, currentAssetMapName, null, true, null);
					createdObjects_.add(currentIdMap);
					currentIdMap.setDate(parseInfo.date);
					parseInfo.allAssetMaps.put(currentAssetMapName, currentIdMap);
				}
			}

			boolean cusipMap_ExistsInFlatFile = parseInfo.allAssetMaps.containsKey(COLUMN_NAME_IDENTIFIER_CUSIP);
			boolean cusip8Map_ExistsInFlatFile = parseInfo.allAssetMaps.containsKey(COLUMN_NAME_IDENTIFIER_CUSIP_8);
			boolean cusip8Map_NotPrimaryIdentifier = !parseInfo.primaryIdentifierName.equalsIgnoreCase(COLUMN_NAME_IDENTIFIER_CUSIP_8);
			// With a CUSIP map but no 8-digit column, an 8-digit map is added and later filled by
			// truncating each CUSIP.
			if (parseInfo.bIncludeMaps && !usingDeprecatedOptions && cusipMap_ExistsInFlatFile && !cusip8Map_ExistsInFlatFile && cusip8Map_NotPrimaryIdentifier)
			{
				String currentAssetMapName = COLUMN_NAME_IDENTIFIER_CUSIP_8;
				AssetMap currentIdMap = new AssetMap(workspace_, currentAssetMapName, null, true, null);
				createdObjects_.add(currentIdMap);
				currentIdMap.setDate(parseInfo.date);
				parseInfo.allAssetMaps.put(currentAssetMapName, currentIdMap);
			}
		}
		else
		{
			Iterator iter = null;

			// A column missing from the header yields "" from getAssetID.
			String axiomaId = getAssetID(line, COLUMN_NAME_IDENTIFIER_AXIOMA, parseInfo);
			String desc = getAssetID(line, COLUMN_NAME_IDENTIFIER_DESCRIPTION, parseInfo);

			boolean addAsset = false;

			if (!parseInfo.useFilter)
			{
				addAsset = true;
			}
			else
			{
				String currentAssetID = getAssetID(line, parseInfo.identifierNameToFilter, parseInfo);
				// An empty 8-digit filter id falls back to truncating the CUSIP cell, e.g.
				// "123456789" gives "12345678".
				if (currentAssetID.equals("") && parseInfo.identifierNameToFilter.equals(COLUMN_NAME_IDENTIFIER_CUSIP_8))
				{
					String cusipID = getAssetID(line, COLUMN_NAME_IDENTIFIER_CUSIP, parseInfo);
					String cusip8Digit = convertCusipToCusip8(cusipID);
					currentAssetID = cusip8Digit;
				}
				boolean assetInFilter = parseInfo.assetsToFilter.contains(currentAssetID);
				boolean includeFilteredAssets = parseInfo.filterType.equals(FILTER_TYPE_INCLUDE);
				boolean excludeFilteredAssets = parseInfo.filterType.equals(FILTER_TYPE_EXCLUDE);
				// e.g. EXCLUDE keeps a row whose id is not in the list; INCLUDE keeps only listed
				// ones.
				addAsset = (includeFilteredAssets && assetInFilter) || (excludeFilteredAssets && !assetInFilter);
			}

			if (addAsset == true)
			{

				Asset assetToAdd = null;

				String primaryID = getAssetID(line, parseInfo.primaryIdentifierName, parseInfo);
				if (primaryID.length() == 0)
				{
					// An empty 8-digit primary id is derived from the CUSIP; any other empty
					// primary id only warns and the row creates nothing.
					if (parseInfo.primaryIdentifierName.equals(COLUMN_NAME_IDENTIFIER_CUSIP_8))
					{
						String cusipID = getAssetID(line, COLUMN_NAME_IDENTIFIER_CUSIP, parseInfo);
						String cusip8Digit = convertCusipToCusip8(cusipID);
						primaryID = cusip8Digit;
					}
					else
					{
						handleWarning(parseInfo.primaryIdentifierName + " is not present for this axioma id - " + axiomaId
								+ DAOMessages.getLineText(parseInfo.lineNum, parseInfo.fileURL));
					}
				}

				if (primaryID != null && !primaryID.equals(""))
				{

					// Each kept row creates a new simple asset named by its primary id, with
					// Description as its description.
					if (buildMaster_ == true)
					{
						if (bDebug == true)
							debug("adding asset: " + primaryID);
						assetToAdd = parseInfo.ws.createSimpleAsset(primaryID, desc);
						createdObjects_.add(assetToAdd);

					}
					else
					{
						assetToAdd = parseInfo.ws.getAsset(primaryID);
						if (assetToAdd == null)
						{
							// Without build-master, a row whose asset is not already in the
							// workspace is skipped, maps included.
							return;
						}
					}

					if (parseInfo.bIncludeMaps == true)
					{

						if (usingDeprecatedOptions == true)
						{

							if (parseInfo.axiomaIdMap != null && axiomaId.length() > 0)
							{
								parseInfo.axiomaIdMap.addAssetMapping(assetToAdd, axiomaId);
							}

							String cusip = getAssetID(line, COLUMN_NAME_IDENTIFIER_CUSIP, parseInfo);
							if (parseInfo.cusipMap != null && cusip.length() > 0)
							{
								parseInfo.cusipMap.addAssetMapping(assetToAdd, cusip);
							}

							// Derived even when the CUSIP cell is empty; convertCusipToCusip8 then
							// returns "" and nothing is added.
							String cusip8Digit = convertCusipToCusip8(cusip);
							if (parseInfo.cusip8DigitMap != null && cusip8Digit.length() > 0)
							{
								parseInfo.cusip8DigitMap.addAssetMapping(assetToAdd, cusip8Digit);
							}

							String isin = getAssetID(line, COLUMN_NAME_IDENTIFIER_ISIN, parseInfo);
							if (parseInfo.isinMap != null && isin.length() > 0)
							{
								parseInfo.isinMap.addAssetMapping(assetToAdd, isin);
							}

							String sedol = getAssetID(line, COLUMN_NAME_IDENTIFIER_SEDOL, parseInfo);
							if (parseInfo.sedolMap != null && sedol.length() > 0)
							{
								parseInfo.sedolMap.addAssetMapping(assetToAdd, sedol);
							}

							// A 7-character SEDOL is cut to 6, e.g. "1234567" gives "123456".
							String sedol6Digit = convertSedolToSedol6(sedol);
							if (parseInfo.sedol6DigitMap != null && sedol6Digit.length() > 0)
							{
								parseInfo.sedol6DigitMap.addAssetMapping(assetToAdd, sedol6Digit);
							}

							String ticker = getAssetID(line, COLUMN_NAME_IDENTIFIER_TICKER, parseInfo);
							if (parseInfo.tickerMap != null && ticker.length() > 0)
							{
								parseInfo.tickerMap.addAssetMapping(assetToAdd, ticker);
							}
						}
						else
						{

							// Each per-column map is filled from the cell of the column it is
							// named after.
							iter = parseInfo.allAssetMaps.entrySet().iterator();
							while (iter.hasNext())
							{
								Map.Entry currentEntry = (Map.Entry) iter.next();
								String currentAssetMapName = (String) currentEntry.getKey();
								AssetMap currentAssetMap = (AssetMap) currentEntry.getValue();
								String currentAssetID = getAssetID(line, currentAssetMapName, parseInfo);
								// The 8-digit map has no column of its own when it was added
								// above, so its value comes from the truncated CUSIP.
								if (currentAssetID.equals("") && currentAssetMapName.equals(COLUMN_NAME_IDENTIFIER_CUSIP_8))
								{
									String cusipID = getAssetID(line, COLUMN_NAME_IDENTIFIER_CUSIP, parseInfo);
									String cusip8Digit = convertCusipToCusip8(cusipID);
									currentAssetID = cusip8Digit;

								}
								if (currentAssetID.length() > 0)
								{
									// addToMap turns a rejected id into a warning so the remaining
									// maps are still filled.
									addToMap(currentAssetMap, assetToAdd, currentAssetID);
								}
							}
						}
					}
				}
			}
		}
	}
}

/**
 * Caches a data row for on-demand loading: builds an AssetInfo of header name to cell, stores it
 * under the primary identifier, records first-column id to primary id in idmMap_, and indexes it
 * in every reverse map by that map's identifier. It relies on the reverse maps made by
 * createReverseHashMaps, which parseV3 creates while reading the '#Columns' line.
 */
private void createAssetInfo(DelimitedLine line) {
	String axiomaID = line.getCellTrim(parseInfo.axidIdx);
	HashMap<String, String> infoDetails = new HashMap<String, String>();
	for(int i=0; i < headerCells.length; i++)
	{
		String value = line.getCellTrim(i);
		// Ticker cells are stored with the country adjustment, the same form the ticker maps use.
		if(StringUtils.containsIgnoreCase(headerCells[i], "ticker"))
		{			
			value = (StringUtils.isNotEmpty(line.getCellTrim(i))) ? addCountry(line.getCellTrim(i), line,parseInfo.countryIdx) : line.getCellTrim(i);
		}		
		// Strips the header prefix so the first column is stored under its plain name.
		infoDetails.put(headerCells[i].replace("#Columns: ", ""), value);
	}
	AssetInfo assetInfo = new AssetInfo(infoDetails, false, null);

	//-------search in ID Maps -----------//
	String primaryId = getAssetID(line, parseInfo.primaryIdentifierName, parseInfo);
	assetInfoMap.put(primaryId, assetInfo);
	idmMap_.put(axiomaID, primaryId);

	//-------search in Reverse Maps -----------//
	String currentAssetID = "";
	Map<String, AssetInfo> currentReverseMap = null;
	Map<String, AssetInfo> allInclReverseMap = allReverseHashMaps.get("All Map");
	// The combined reverse maps are also keyed by the first-column id, so either can resolve an
	// asset from that id.
	allInclReverseMap.put(axiomaID, assetInfo);
	Map<String, AssetInfo> sedolCusipInclReverseMap = allReverseHashMaps.get("SEDOL-CUSIP Map");
	sedolCusipInclReverseMap.put(axiomaID, assetInfo);

	for(String mapName: parseInfo.allAssetMaps.keySet())
	{
		Integer loc = parseInfo.mapIndexes.get(mapName);
		boolean is8DigitCusip = false;
		// The 8-digit CUSIP map has no column of its own, so it reads the CUSIP column and
		// truncates below.
		if(loc == null && mapName.equalsIgnoreCase(CUSIP8)) // check CUSIP
		{
			loc = parseInfo.mapIndexes.get(COLUMN_NAME_IDENTIFIER_CUSIP);
			is8DigitCusip = true;
		}
		boolean is6DigitSedol = false;
		if(loc == null && mapName.equalsIgnoreCase(SEDOL6)) // check SEDOL
		{
			loc = parseInfo.mapIndexes.get(COLUMN_NAME_IDENTIFIER_SEDOL);
			is6DigitSedol = true;
		}
		
		if(loc != null)
		{
			currentReverseMap = allReverseHashMaps.get(mapName);
			currentAssetID = line.getCellTrim(loc);
			// Ticker map keys carry the country adjustment, matching what addAssetToAssetMaps puts
			// in the ticker maps.
			if(StringUtils.containsIgnoreCase(mapName, "ticker"))
			{			
				currentAssetID = (StringUtils.isNotEmpty(currentAssetID)) ? addCountry(currentAssetID, line,parseInfo.countryIdx) : currentAssetID;
			}
			
			if(is8DigitCusip)
			{
				currentAssetID = convertCusipToCusip8(currentAssetID);
			}
			else if(is6DigitSedol)
			{
				currentAssetID = convertSedolToSedol6(currentAssetID);
			}
			
			// A later row with the same identifier replaces the earlier entry in each of these
			// maps.
			currentReverseMap.put(currentAssetID, assetInfo);
			allInclReverseMap.put(currentAssetID,assetInfo);
			sedolCusipInclReverseMap.put(currentAssetID,assetInfo);
		}		
	}

	//---------- END ------------//
}

/**
 * Makes sure each parsed map and both combined maps have a reverse map, and that the "All Map" and
 * "SEDOL-CUSIP Map" AssetMaps exist in the workspace. Existing entries are kept, so it can be
 * called once per header column.
 */
private void createReverseHashMaps()
{
	for(String mapName: parseInfo.allAssetMaps.keySet())
	{
		if(!allReverseHashMaps.containsKey(mapName))
		{
			Map<String, AssetInfo> currentAssetMap = new LinkedHashMap<String, AssetInfo>();
			allReverseHashMaps.put(mapName, currentAssetMap);

		}			
	}
	if (workspace_.getAssetMap("All Map") == null)
	{
		AssetMap allMap =  new AssetMap(workspace_, "All Map", null, false, null);
		createdObjects_.add(allMap);
	}
	if (workspace_.getAssetMap("SEDOL-CUSIP Map") == null)
	{
		AssetMap sedolCusipMap = new AssetMap(workspace_, "SEDOL-CUSIP Map", null, false, null);
		createdObjects_.add(sedolCusipMap);
	}
	if(!allReverseHashMaps.containsKey("All Map"))
	{
		Map<String, AssetInfo> currentAssetMap = new LinkedHashMap<String, AssetInfo>();
		allReverseHashMaps.put("All Map", currentAssetMap);		

	}			
	if(!allReverseHashMaps.containsKey("SEDOL-CUSIP Map"))
	{
		Map<String, AssetInfo> currentAssetMap = new LinkedHashMap<String, AssetInfo>();
		allReverseHashMaps.put("SEDOL-CUSIP Map", currentAssetMap);		

	}
}

/**
 * Handles one line of the '#'-headed format. Until the first data line, lines starting with '#'
 * are headers of the form "#Name: value": DataDate sets the date and, when a currency map is
 * available, creates classification information; Columns lays out the indices, builds the maps and
 * finds the filter column. Every other non-empty line is a data row that is cached, filtered and
 * passed to createAsset.
 */
private void parseV3(ParseInfo parseInfo, DelimitedLine currDelimitedLine) throws DAOProcessingException, IOException
{
	// Whether a currency map comes back decides if classification information is built at
	// DataDate.
	Map<String, AxiomaCurrencyObjects> currencyMap = getCurrencyMap(props_, "urlCurrency", PROP_REQ_URL, isRunningPreProcess() );
	boolean currencyFileExists = (currencyMap!=null);
	isDebugEnabled();
	if (!parseInfo.inDataSection && currDelimitedLine.getLine().startsWith("#"))
	{
			// need to remove first cell character
			String headerItem = currDelimitedLine.getCell(0);
			// e.g. for the cell "#Columns: AxiomaID", separator is 8, headerValue is "AxiomaID"
			// after skipping ": ", and headerItem is "Columns" after dropping '#'.
			int separator = headerItem.indexOf(":");
			String headerValue = headerItem.substring(separator + 2);
			headerItem = headerItem.substring(1, separator);

			if (headerItem.equals("DataDate"))
			{
				try
				{
					parseInfo.date = AxiomaUtilities.getDate(headerValue);

					if (currencyFileExists) {
						createClassificationInformation(parseInfo.date);
					}

				}
				catch (ParseException pe)
				{
					// An unreadable DataDate is reported as fatal with the file line.
					handleFatalError(DAOMessages.getMessage(DAOMessages.INVALID_DATE,parseInfo.lineNum,parseInfo.fileURL));

				}

			}
			else
			{
				if (headerItem.equals("Columns"))
				{
					// The first column is taken to hold the first-column id; a different name only
					// warns.
					int AxiomaIdIndex = 0;
					if(!headerValue.equalsIgnoreCase(COLUMN_NAME_IDENTIFIER_AXIOMA_VERSION_3))
					{
						handleWarning(DAOMessages.getMessage(DAOMessages.VERIFY_FILE_FORMAT,parseInfo.fileURL));
					}
					if(headerValue.equalsIgnoreCase(COLUMN_NAME_IDENTIFIER_AXIOMA_VERSION_3))
					{
						parseInfo.mapIndexes.put(headerValue, AxiomaIdIndex);
						if(parseInfo.useFilter && parseInfo.identifierNameToFilter.equalsIgnoreCase(COLUMN_NAME_IDENTIFIER_AXIOMA_VERSION_3)){
							parseInfo.filterColumn = AxiomaIdIndex;
						}
					}
																				
					parseInfo.axidIdx = 0;
					
					// Kept for createAssetInfo and createAsset(AssetInfo), which rebuild rows in
					// this column order.
					headerCells = currDelimitedLine.getCells();					
					
					// Both arrays are sized to the header so per-cell lookups use the same index.
					parseInfo.columnInfo = new ColumnInfo[currDelimitedLine.getNumCells()];
					parseInfo.mapNames = new String[currDelimitedLine.getNumCells()];
					
					parseInfo.columnInfo[0] = null;
					
					for(int i=0; i < headerCells.length; i++)
					{
				        boolean isAxiomaIdColumn = i == AxiomaIdIndex;	
						String currHeaderColumnName = headerCells[i];
						
						// Attribute columns are recorded by index and get no map; the match is
						// exact, so a differently cased name is treated as an identifier column.
						if(currHeaderColumnName.equals(COLUMN_NAME_IDENTIFIER_DESCRIPTION)){
							parseInfo.descIdx = i;  
							parseInfo.columnInfo[parseInfo.descIdx] = null;												
						}						
						else if(currHeaderColumnName.equals(COLUMN_NAME_IDENTIFIER_COUNTRY)){
							parseInfo.countryIdx = i;
							parseInfo.columnInfo[parseInfo.countryIdx] = null;												
						}
						
						else if(currHeaderColumnName.equals(COLUMN_NAME_IDENTIFIER_CURRENCY)){														
							parseInfo.currencyIdx = i; 
							parseInfo.columnInfo[parseInfo.currencyIdx] = null;												
						}
						
						
						else if(currHeaderColumnName.equals(COLUMN_NAME_IDENTIFIER_EXCHANGE)){														
							parseInfo.exchangeIdx = i;
							parseInfo.columnInfo[parseInfo.exchangeIdx] = null;												
						}
						else if(currHeaderColumnName.equals(COLUMN_NAME_IDENTIFIER_COMPANY_ID)){														
							parseInfo.companyidIdx = i;
							parseInfo.columnInfo[parseInfo.companyidIdx] = null;												
						}
						else if(currHeaderColumnName.equals(COLUMN_NAME_IDENTIFIER_COMPANY_NAME)){														
							parseInfo.companyNameIdx = i;
							parseInfo.columnInfo[parseInfo.companyNameIdx] = null;												
						}
						else if(currHeaderColumnName.equals(COLUMN_NAME_IDENTIFIER_ISSUER)){														
							parseInfo.issuerIdx = i;
							parseInfo.columnInfo[parseInfo.issuerIdx] = null;												
						}
						else if(currHeaderColumnName.equals(COLUMN_NAME_IDENTIFIER_MIC)){														
							parseInfo.micIdx = i;
							parseInfo.columnInfo[parseInfo.micIdx] = null;												
						}
						else if(currHeaderColumnName.equals(COLUMN_NAME_IDENTIFIER_ASSET_CLASS)){														
							parseInfo.assetClassIdx = i;
							parseInfo.columnInfo[parseInfo.assetClassIdx] = null;												
						}
						else if(currHeaderColumnName.equals(COLUMN_NAME_IDENTIFIER_ASSET_SUBCLASS)){														
							parseInfo.assetSubclassIdx = i;
							parseInfo.columnInfo[parseInfo.assetSubclassIdx] = null;												
						}
						else if(currHeaderColumnName.equals(COLUMN_NAME_IDENTIFIER_ASSET_TYPE) || currHeaderColumnName.equals(COLUMN_NAME_IDENTIFIER_ASSETTYPE)){														
							parseInfo.assetTypeIdx = i;
							parseInfo.columnInfo[parseInfo.assetTypeIdx] = null;												
						}
						else	
						{
							// Only with maps included are identifier columns given a ColumnInfo
							// and indexed in mapIndexes; without them getAssetID resolves only the
							// first column recorded above.
							if(parseInfo.bIncludeMaps)
							{							
								boolean currentColumnIsCusip = currHeaderColumnName.equals(COLUMN_NAME_IDENTIFIER_CUSIP);
								boolean cusip8IsPrimaryIdentifier = parseInfo.primaryIdentifierName.equals(CUSIP8);
								boolean axiomaIDIsPrimaryIdentifier = parseInfo.primaryIdentifierName.endsWith(COLUMN_NAME_IDENTIFIER_AXIOMA_VERSION_3);
								boolean currentColumnIsPrimaryIdentifier =  currHeaderColumnName.equalsIgnoreCase(parseInfo.primaryIdentifierName);
								if(currentColumnIsCusip && !cusip8IsPrimaryIdentifier)	
								{							
									// A CUSIP column implies an 8-digit CUSIP map unless the
									// 8-digit form is itself the primary identifier.
									AssetMap cusip8Map = new AssetMap(workspace_, CUSIP8, null, false, parseInfo.date);
									createdObjects_.add(cusip8Map);
									parseInfo.allAssetMaps.put(CUSIP8, cusip8Map);
									
								}
								boolean currentColumnIsSedol = currHeaderColumnName.equals(COLUMN_NAME_IDENTIFIER_SEDOL);
								boolean sedol6IsPrimaryIdentifier = parseInfo.primaryIdentifierName.equals(SEDOL6);
								if(currentColumnIsSedol && !sedol6IsPrimaryIdentifier)	
								{							
									// A SEDOL(7) column likewise implies a 6-digit SEDOL map
									// unless that form is the primary identifier.
									AssetMap sedol6Map = new AssetMap(workspace_, SEDOL6, null, false, parseInfo.date);
									createdObjects_.add(sedol6Map);
									parseInfo.allAssetMaps.put(SEDOL6, sedol6Map);
									
								}								
								if(isAxiomaIdColumn)
								{
									// The first cell still carries the "#Columns: " prefix, so its
									// map is given the plain name.
									currHeaderColumnName = COLUMN_NAME_IDENTIFIER_AXIOMA_VERSION_3;
								}
								ColumnInfo columnInfo = new ColumnInfo();
								// The primary identifier column gets a ColumnInfo without a map:
								// its values already name the assets and go only to the All Map.
								if(!currentColumnIsPrimaryIdentifier && !(axiomaIDIsPrimaryIdentifier && isAxiomaIdColumn))
								{							
									AssetMap currentIdMap = new AssetMap(workspace_, currHeaderColumnName, null, false, parseInfo.date);
									createdObjects_.add(currentIdMap);									
									parseInfo.allAssetMaps.put(currHeaderColumnName, currentIdMap);
									columnInfo.map = currentIdMap;
									
								}
								parseInfo.columnInfo[i] = columnInfo;
								if (StringUtils.containsIgnoreCase(currHeaderColumnName, "Ticker"))
								{												
									columnInfo.addCountry = true;
								}

								parseInfo.mapNames[i] = currHeaderColumnName;
								parseInfo.mapIndexes.put(currHeaderColumnName, i);
								
							}
						}
						
						// Run for each column so maps added in this pass have reverse maps before
						// any data row arrives.
						createReverseHashMaps();
						
						
						boolean currentColumnIsCusip = currHeaderColumnName.equals(COLUMN_NAME_IDENTIFIER_CUSIP);
						boolean currentColumnIsSedol = currHeaderColumnName.equals(COLUMN_NAME_IDENTIFIER_SEDOL);
						boolean currentColumnIsFilterColumn = currHeaderColumnName.equalsIgnoreCase(parseInfo.identifierNameToFilter);
						 if(parseInfo.useFilter) {
							 boolean filterIs8DigitCusip = parseInfo.identifierNameToFilter.equalsIgnoreCase(CUSIP8);
							 boolean filterIs6DigitSedol = parseInfo.identifierNameToFilter.equalsIgnoreCase(SEDOL6);
							// An 8-digit CUSIP or 6-digit SEDOL filter reads the full CUSIP or
							// SEDOL column and truncates each row's value.
							if(currentColumnIsFilterColumn|| filterIs8DigitCusip && currentColumnIsCusip || filterIs6DigitSedol && currentColumnIsSedol) {
								parseInfo.filterColumn = i;
							} 
						 }						
					}
					
					// With filtering on but no matching column found, the layout is reported as
					// suspect.
					if(parseInfo.useFilter && parseInfo.filterColumn < 0){
						handleWarning(DAOMessages.getMessage(DAOMessages.VERIFY_FILE_FORMAT,parseInfo.fileURL));
					}
				}
			}

	} 
			else if (currDelimitedLine.getNumCells() > 0)
			{

				// From here on, lines starting with '#' are no longer read as headers.
				parseInfo.inDataSection = true;


				// All three must come from a Columns line; without columnInfo the row cannot be
				// laid out and is skipped after the warning.
				if (parseInfo.axidIdx >= 0 && parseInfo.descIdx >= 0 && parseInfo.columnInfo != null) {
					
				} else {
					handleWarning(DAOMessages.getMessage(DAOMessages.VERIFY_FILE_FORMAT,parseInfo.fileURL));
					if (parseInfo.columnInfo == null) {
						return;
					}
				}
				// A row whose cell count differs from the header only warns.
				if(currDelimitedLine.getNumCells() != parseInfo.columnInfo.length){
					handleWarning(DAOMessages.getMessage(DAOMessages.VERIFY_FILE_FORMAT,parseInfo.fileURL));
				}
		

				if (this.isSaveFileData)
				{
					// Cached before filtering, so rows the filter drops can still be loaded later
					// through the id-based createAsset overloads.
					createAssetInfo(currDelimitedLine);
				}

				if(parseInfo.useFilter == true)
				{
					// The row's id is put in the same form as the filter list: truncated for
					// 8-digit CUSIP or 6-digit SEDOL, country-adjusted for Ticker.
					String idToFilter = currDelimitedLine.getCellTrim(parseInfo.filterColumn);
					if(parseInfo.identifierNameToFilter.equalsIgnoreCase(CUSIP8))
					{
						idToFilter = convertCusipToCusip8(idToFilter);
					}
					else
					{
						if(parseInfo.identifierNameToFilter.equalsIgnoreCase(SEDOL6))
						{
							idToFilter = convertSedolToSedol6(idToFilter);
						}
						else
						{							
							if(parseInfo.identifierNameToFilter.equalsIgnoreCase(COLUMN_NAME_IDENTIFIER_TICKER)) {
								idToFilter = addCountry(idToFilter, currDelimitedLine,parseInfo.countryIdx);
							}
						}
					}
					boolean assetInFilter = parseInfo.assetsToFilter.contains(idToFilter);
					boolean includeFilteredAssets = parseInfo.filterType.equalsIgnoreCase(FILTER_TYPE_INCLUDE); 
					boolean excludeFilteredAssets = parseInfo.filterType.equalsIgnoreCase(FILTER_TYPE_EXCLUDE);
					boolean addAsset = (includeFilteredAssets && assetInFilter) || (excludeFilteredAssets && !assetInFilter);
						if (!addAsset)
						{
							return;
						}
				}

				// Rows that pass the filter, or every row when no filter is on, become assets.
				createAsset(currDelimitedLine);
			}
		}		


/**
 * Returns the identifier column names from the file
 */
public List<String> getIdentifierColumnNames(URL url) throws IOException {
	// With no URL there is nothing to read and the list is empty.
	if (url == null) {
		return Lists.newArrayList();
	}
	
	// A clone is used so the scratch URL key does not end up in props_.
	Properties p = getClonedProperties(props_);
	String urlPropKey = PROP_TEMP_URL_IDM;
	p.setProperty(urlPropKey, url.toString());
	
	return getIdentifierColumnNames(p, urlPropKey);
}

/**
 * Reads lines up to the first whose first cell starts with "#Columns", collects that line's
 * non-attribute column names in order, then inserts the derived 8-digit CUSIP and 6-digit SEDOL
 * right after their source columns. e.g. "#Columns: AxiomaID|CUSIP|SEDOL(7)|Description" yields
 * AxiomaID, CUSIP, 8 Digit CUSIP, SEDOL(7), 6 Digit SEDOL. A file without that line yields an
 * empty list.
 */
private List<String> getIdentifierColumnNames(Properties p, String urlPropKey) throws IOException {
	List<String> identifiers = new ArrayList<>();
	
	// try-with-resources closes the stream whether or not the header is found.
	try (InputStream is = InputStreamFactory.createAutoDetectCompressionInputStream(p, urlPropKey)) {
		LineParser lp = new LineParser(is);
		lp.setDelimiter("|");
		lp.setTextQualifier("\"");
		lp.setIncludeEmptyTrailingFields(true);
		
		DelimitedLine line = null;
		while ((line = lp.getNextLine()) != null) {
			String headerItem = line.getCell(0);
			if (!headerItem.startsWith("#Columns")) {
				continue;
			}
				
			int separator = headerItem.indexOf(":");
			// Same parsing as parseV3: skips the colon and the space after it to reach the first
			// column name.
			String headerValue = headerItem.substring(separator + 2);
			if (!nonIdentifierColumnNames_.contains(headerValue)) {
				identifiers.add(headerValue);
			}
			
			for (int i = 1; i < line.getNumCells(); i++) {
				String header = line.getCell(i);
				if (!nonIdentifierColumnNames_.contains(header)) {
					identifiers.add(header);
				}
			}
			// Only the first Columns line counts.
			break;
		}
	}		
	
	// add in 8, 6 digit
	int i = identifiers.indexOf(COLUMN_NAME_IDENTIFIER_CUSIP);
	if( i > -1){
		identifiers.add(i + 1, COLUMN_NAME_IDENTIFIER_CUSIP_8);
	}
	
	int sedolIndex = identifiers.indexOf(COLUMN_NAME_IDENTIFIER_SEDOL);
	if (sedolIndex > -1) {
		// Inserted after the 8-digit CUSIP so both derived names sit next to their sources.
		identifiers.add(sedolIndex + 1, COLUMN_NAME_IDENTIFIER_SEDOL_6);
	}

	return identifiers;
}

/**
 * Creates (or, when not building the master, looks up) the asset for a data
 * line and adds it to the asset maps and attribute groups.
 */
public Asset createAsset(DelimitedLine currDelimitedLine) throws IOException, DAOProcessingException
{
	// The currency map last loaded into the inherited field decides whether the file-based cash
	// and currency setup applies.
	boolean currencyFileExists = (currencyMap!=null);
	String axiomaID = currDelimitedLine.getCellTrim(parseInfo.axidIdx);
	String assetDesc = currDelimitedLine.getCellTrim(parseInfo.descIdx);
	String primaryID = getAssetID(currDelimitedLine, parseInfo.primaryIdentifierName, parseInfo);
	// An empty 8-digit or 6-digit primary id is derived from the full CUSIP or SEDOL; any other
	// empty primary id only warns.
	if (primaryID.length() == 0)
	{
		if (parseInfo.primaryIdentifierName.equalsIgnoreCase(CUSIP8))
		{
			String cusipID = getAssetID(currDelimitedLine, COLUMN_NAME_IDENTIFIER_CUSIP, parseInfo);
			String cusip8Digit = convertCusipToCusip8(cusipID);
			primaryID = cusip8Digit;
		}
		else if (parseInfo.primaryIdentifierName.equalsIgnoreCase(SEDOL6))
		{
			String sedolID = getAssetID(currDelimitedLine, COLUMN_NAME_IDENTIFIER_SEDOL, parseInfo);
			String sedol6Digit = convertSedolToSedol6(sedolID);
			primaryID = sedol6Digit;
		}
		else
		{
			handleWarning(parseInfo.primaryIdentifierName + " is not present for this axioma id - " + axiomaID + DAOMessages.getLineText(parseInfo.lineNum, parseInfo.fileURL));
		}
	}

	Asset assetToAdd = null;
	// A row with no usable primary id creates nothing and returns null.
	if(primaryID != null && !primaryID.equals("")){
			if (this.buildMaster_ == true)
			{		
				if(isDebugEnabled())
				{
					debug("adding asset: " + primaryID);	
				}
				
				// The currency code is read by index; for a cash row it chooses the currency
				// information, for others the currency group.
				String assetCurrencyCode = currDelimitedLine.getCellTrim(this.parseInfo.currencyIdx);				
				// check the underlying data
				boolean isCurrencyAsset = primaryID.startsWith("CSH_");
				// Ids starting with "CSH_" become cash assets; all others are joined to a currency
				// group for their code.
				if(isCurrencyAsset) { 
					assetToAdd = createCurrencyAsset(currencyFileExists, currencyMap, primaryID, assetDesc,			
							assetCurrencyCode);
				} else {
					assetToAdd = createNonCurrencyAsset(currencyFileExists, primaryID, assetDesc, assetCurrencyCode);
				}
				if(assetToAdd != null) {
					createdObjects_.add(assetToAdd);
				}
			}
			else
			{
				assetToAdd = parseInfo.ws.getAsset(primaryID);		
				// Without build-master, only rows for assets already in the workspace are mapped
				// and grouped; the rest return null.
				if(assetToAdd == null)
				{
					return null; 		
				}							
			}
					
			if(assetToAdd != null){
				addAssetToAssetMaps(parseInfo, currDelimitedLine, assetToAdd);
				
				// Each optional attribute column with a non-empty cell puts the asset into a text
				// group named after the column.
				if(this.parseInfo.exchangeIdx >= 0)
				{
					String exchangeValue = currDelimitedLine.getCellTrim(parseInfo.exchangeIdx);
					if(exchangeValue != null && exchangeValue.length() > 0)
					{
						addAssetToTextAttributeGroup(assetToAdd, COLUMN_NAME_IDENTIFIER_EXCHANGE, exchangeValue);
					}		
				}
				
				if(this.parseInfo.companyidIdx >= 0)
				{
					String companyIdValue = currDelimitedLine.getCellTrim(parseInfo.companyidIdx);
					if(companyIdValue != null && companyIdValue.length() > 0)																
					{
						addAssetToTextAttributeGroup(assetToAdd, COLUMN_NAME_IDENTIFIER_COMPANY_ID, companyIdValue);
						String desc = null;
						if(this.parseInfo.companyNameIdx >= 0)
						{
							desc = currDelimitedLine.getCellTrim(this.parseInfo.companyNameIdx);
						}
						// Issuer classification is built from CompanyID, with the company name as
						// description when that column exists; a returned group goes to
						// additionalCreatedElements.
						Group gp = updateIssuerClassification(assetToAdd, companyIdValue, desc);
						if(gp != null) {
							additionalCreatedElements.add(gp);
						}
					}								
				}
				
				if(this.parseInfo.issuerIdx >= 0)
				{
					String issuerValue = currDelimitedLine.getCellTrim(parseInfo.issuerIdx);
					if(issuerValue != null && issuerValue.length() > 0)
					{
						addAssetToTextAttributeGroup(assetToAdd, COLUMN_NAME_IDENTIFIER_ISSUER, issuerValue);
					}								
				}
				
				if(this.parseInfo.micIdx >= 0)
				{
					String micValue = currDelimitedLine.getCellTrim(parseInfo.micIdx);
					if(micValue != null && micValue.length() > 0)
					{
						addAssetToTextAttributeGroup(assetToAdd, COLUMN_NAME_IDENTIFIER_MIC, micValue);
					}								
				}
				
				if(this.parseInfo.assetClassIdx >= 0)
				{
					String assetClassValue = currDelimitedLine.getCellTrim(parseInfo.assetClassIdx);
					if(assetClassValue != null && assetClassValue.length() > 0)
					{													
						addAssetToTextAttributeGroup(assetToAdd, ASSETCLASS_GROUP, assetClassValue);
						// Asset classes become classification groups only when the file has no
						// Issuer column; asset types, below, only when it has one.
						if(this.parseInfo.issuerIdx < 0){
							addAssetToAssetClassificationGroup(assetToAdd, assetClassValue,ASSET_CLASS_SUFFIX, assetClassGroups_);
						}												
					}							  
				}
				
				if(this.parseInfo.assetSubclassIdx >= 0)
				{
					String assetSubclassValue = currDelimitedLine.getCellTrim(parseInfo.assetSubclassIdx);
					if(assetSubclassValue != null && assetSubclassValue.length() > 0)
					{
						addAssetToTextAttributeGroup(assetToAdd, ASSETSUBCLASS_GROUP, assetSubclassValue);
					}							  
				}
				
				if(this.parseInfo.assetTypeIdx >= 0)
				{
					String assetTypeValue = currDelimitedLine.getCellTrim(parseInfo.assetTypeIdx);
					if(assetTypeValue != null && assetTypeValue.length() > 0)
					{	
						addAssetToTextAttributeGroup(assetToAdd, ASSETTYPE_GROUP, assetTypeValue);
						if(this.parseInfo.issuerIdx >= 0){
							addAssetToAssetClassificationGroup(assetToAdd, assetTypeValue,ASSET_TYPE_SUFFIX,assetTypeGroups_);
						}												
					}							  
				}
			
			}
	}
	return assetToAdd;
}

/**
 * Reuses the workspace group of that name, which must be an ITextGroup, or creates a TextGroup and
 * records it in both created lists; then sets the asset's text value in it.
 */
private void addAssetToTextAttributeGroup(Asset assetToAdd, String attributeName, String attributeValue) {
	ITextGroup attributeGroup = null;
	if(workspace_.getGroup(attributeName) != null ){
		attributeGroup = (ITextGroup)workspace_.getGroup(attributeName);
	} else {
		attributeGroup = new TextGroup(workspace_, attributeName, attributeName, Unit.TEXT);
		createdObjects_.add((WorkspaceElement) attributeGroup);
		additionalCreatedElements.add((WorkspaceElement) attributeGroup);
	}
	attributeGroup.setComposition(assetToAdd, attributeValue);									

}

/**
 * Groups are named by the value itself: class value Equity with ASSET_CLASS_SUFFIX gives group
 * "Equity" described as "Equity AssetClass". Only groups created here are added to the given set;
 * the asset gets weight 1.0.
 */
private void addAssetToAssetClassificationGroup(Asset asset, String assetClassification, String suffix, Set<Group> classificationGroups) {
	Group g = workspace_.getGroup(assetClassification);
	if(g == null){
		String assetClassGroupDescription = assetClassification + suffix;
		g = new SimpleGroup(workspace_, assetClassification, assetClassGroupDescription, Unit.NUMBER);														
		createdObjects_.add(g );
		classificationGroups.add(g);
		additionalCreatedElements.add(g);
	}			
	g .setComposition(asset, 1.0);
}

/**
 * Creates a cash asset; its description and Cash group membership come
 * from the currency file when it exists.
 */
private Asset createCurrencyAsset(boolean currencyFileExists,  Map<String, AxiomaCurrencyObjects> currencyMap, String primaryID, String assetDesc,
		String assetCurrencyCode) throws DAOProcessingException, IOException {
	// With a currency file the code must be found in it; its description names the asset and the
	// asset joins the existing "Cash" group. Without one, the given description is kept.
	Asset assetToAdd;
	// Only set cash based if currency file exists
	if(currencyFileExists)
	{
		AxiomaCurrencyObjects currentCurrencyInformation = currencyMap.get(assetCurrencyCode);
		if(currentCurrencyInformation == null)
		{
			// A code absent from the currency file is reported as fatal with the asset id.
			handleFatalError("Currency information not available for asset "+primaryID);
		}
		// e.g. a currency described as "US Dollar" gives "Cash Asset for US Dollar".
		assetDesc = ("Cash Asset for " + currentCurrencyInformation.getCurrencyDescription());
		// re-decode the description bytes as UTF-8
		assetDesc = new String(assetDesc.getBytes(), "UTF8");										
	}		
	// The asset is created as a simple asset and then marked as cash.
	assetToAdd  =	workspace_.createSimpleAsset(primaryID, assetDesc);
	((SimpleAsset)assetToAdd).setAsCash();
	if(currencyFileExists)
	{
		// Expects the workspace to hold a group named "Cash" already.
		Group cashGroup = workspace_.getGroup("Cash");
		cashGroup.setComposition(assetToAdd, 1.0);	
	}				
	return assetToAdd;
}

/**
 * Creates a simple asset and puts it in the currency group and meta group for its code; a group
 * returned from that step goes to additionalCreatedElements.
 */
private Asset createNonCurrencyAsset(boolean currencyFileExists, String primaryID, String assetDesc,
		String assetCurrencyCode) {
	Asset assetToAdd;
	assetToAdd =	workspace_.createSimpleAsset(primaryID, assetDesc);
	
	// add to the currency group
	Group gp = addAssetToCurrencyGroupAndMetaGroup(assetToAdd, assetCurrencyCode,currencyFileExists);
	
	if(gp!=null) {
		additionalCreatedElements.add(gp);
	}
	return assetToAdd;
}

/**
 * e.g. code USD gives "CSH_USD__".
 */
private String createCashAssetName(String assetsCurrencyCode) {
	return "CSH_" + assetsCurrencyCode + "__";	
}

/**
 * Chooses the cash id for a map: the first-column form "CSH_USD__" or the plain form "CSH_USD".
 */
private String createCashAssetNameForMissingCashAsset(String assetsCurrencyCode, boolean primaryIdIsAxiomaID) { 
	if(primaryIdIsAxiomaID) { 
		return createCashAssetName(assetsCurrencyCode);
	} else {
		return "CSH_" + assetsCurrencyCode; 
	}			
	
}

/**
 * Fills the maps from one row: each column with a ColumnInfo is split on ';' and each non-empty
 * piece is mapped, with CUSIP and SEDOL also feeding their derived short forms and the combined
 * maps. e.g. CUSIP cell "123456789" maps to "123456789" in the CUSIP map and "12345678" in the
 * 8-digit map, and both forms go to the All Map and SEDOL-CUSIP map.
 */
private void addAssetToAssetMaps(ParseInfo parseInfo, DelimitedLine delimitedLine,
		Asset assetToAdd) {
	
	AssetMap allInclAssetMap = workspace_.getAssetMap("All Map");
	AssetMap sedolCusipInclAssetMap = workspace_.getAssetMap("SEDOL-CUSIP Map");
	
	for(int i=0; i < parseInfo.columnInfo.length; i++){
		ColumnInfo ci = parseInfo.columnInfo[i];
		if(ci != null){
			String value = delimitedLine.getCellTrim(i);
			// One cell may list several ids, e.g. "A1;B2" maps the asset under both; empty pieces
			// are skipped.
			Iterable<String> currMapIdentifiers = Splitter.on(";").split(value);
			for(String currMapIdentifier: currMapIdentifiers) {
				if(currMapIdentifier.length()>0) {
					
					boolean isCusipColumn = parseInfo.mapNames[i].equals(COLUMN_NAME_IDENTIFIER_CUSIP);
					boolean cusip8IsPrimaryIdentifier = parseInfo.primaryIdentifierName.equals(CUSIP8);
					// The 8-digit map is expected to exist whenever the CUSIP column is mapped,
					// since parseV3 creates it together with the CUSIP map.
					if(isCusipColumn && !cusip8IsPrimaryIdentifier) {
						String cusip8MapIdentifier = convertCusipToCusip8(currMapIdentifier);
						addToMap(workspace_.getAssetMap(CUSIP8), assetToAdd, cusip8MapIdentifier);
						if(allInclAssetMap!= null) {
							addToMap(allInclAssetMap, assetToAdd, cusip8MapIdentifier);
						}
						if(sedolCusipInclAssetMap!= null) {
							addToMap(sedolCusipInclAssetMap, assetToAdd, cusip8MapIdentifier);
							addToMap(sedolCusipInclAssetMap, assetToAdd, currMapIdentifier);

						}
					}
					
					boolean isSedolColumn = parseInfo.mapNames[i].equals(COLUMN_NAME_IDENTIFIER_SEDOL);
					boolean sedol6IsPrimaryIdentifier = parseInfo.primaryIdentifierName.equals(SEDOL6);
					// SEDOL(7) values feed the 6-digit map, the All Map and, in both forms, the
					// SEDOL-CUSIP map.
					if(isSedolColumn && !sedol6IsPrimaryIdentifier) {
						String sedol6MapIdentifier = convertSedolToSedol6(currMapIdentifier);
						addToMap(workspace_.getAssetMap(SEDOL6), assetToAdd, sedol6MapIdentifier);
						if(allInclAssetMap!= null) {
							addToMap(allInclAssetMap, assetToAdd, sedol6MapIdentifier);
						}
						if(sedolCusipInclAssetMap!= null) {
							addToMap(sedolCusipInclAssetMap, assetToAdd, sedol6MapIdentifier);
							addToMap(sedolCusipInclAssetMap, assetToAdd, currMapIdentifier);

						}
					}
					
					boolean mapExists = ci.map != null;										
					if(mapExists) {
						// Ticker ids carry the country adjustment in their own map.
						if(ci.addCountry)
						{
							String newMapIdentifierName = addCountry( currMapIdentifier, delimitedLine, parseInfo.countryIdx );
							addToMap(ci.map, assetToAdd, newMapIdentifierName);																
							// The All Map gets the adjusted ticker only when it differs; the plain
							// value is added below in every case.
							if(allInclAssetMap!= null && !StringUtils.equals(newMapIdentifierName, currMapIdentifier)) {
								addToMap(allInclAssetMap, assetToAdd, newMapIdentifierName);
							}
							if(sedolCusipInclAssetMap!= null && !StringUtils.equals(newMapIdentifierName, currMapIdentifier) && (isSedolColumn || isCusipColumn )) {
								addToMap(sedolCusipInclAssetMap, assetToAdd, newMapIdentifierName);

							}

						}
						else
						{
							addToMap(ci.map, assetToAdd, currMapIdentifier);
							
						}						
					}								
					
					boolean isPrimaryIdentifier = StringUtils.equals(parseInfo.mapNames[i], parseInfo.primaryIdentifierName);									
					// The plain value goes to the All Map for mapped columns and for the primary
					// identifier column.
					if( mapExists || !mapExists && isPrimaryIdentifier) {
						if(allInclAssetMap!= null) {
							addToMap(allInclAssetMap, assetToAdd, currMapIdentifier);
						}
					}
					
							
				}				
			}
		}		
	}			
	
}

/**
 * Finds a column's cell for a row: exact name lookup first, then, if that gives "", a
 * case-insensitive scan of mapIndexes where the last match wins. Values in columns flagged for
 * country adjustment are passed through addCountry. Returns "" when the column is absent or its
 * cell is empty.
 */
private String getAssetID(DelimitedLine currDelimitedLine, String columnNameIdentifier, ParseInfo parseInfo)
{

	HashMap<String, Integer> mapIndexes = parseInfo.mapIndexes;

	String assetID = "";
	Integer possibleIndex = mapIndexes.get(columnNameIdentifier);
	if (possibleIndex != null)
	{
		assetID = currDelimitedLine.getCellTrim(possibleIndex);
		
		// columnInfo is null for the older format, so only '#'-headed files get the country
		// adjustment here.
		if(parseInfo != null && parseInfo.columnInfo != null && parseInfo.columnInfo[possibleIndex] != null && !assetID.equals("")) {
			if(parseInfo.columnInfo[possibleIndex].addCountry){
				assetID = addCountry(assetID, currDelimitedLine, parseInfo.countryIdx);
			}
		}
	}
	// The scan lets a name such as "cusip" find the "CUSIP" column.
	if (assetID.equals(""))
	{
		Iterator iter = mapIndexes.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry currentEntry = (Map.Entry) iter.next();
			String currentKey = (String) currentEntry.getKey();
			if (currentKey.equalsIgnoreCase(columnNameIdentifier))
			{
				assetID = currDelimitedLine.getCellTrim((Integer) currentEntry.getValue());
				// need to do this here also
				possibleIndex = mapIndexes.get(currentKey);				
				
				if(parseInfo != null && parseInfo.columnInfo != null && parseInfo.columnInfo[possibleIndex] != null && !assetID.equals("")) {
					if(parseInfo.columnInfo[possibleIndex].addCountry){
						assetID = addCountry(assetID, currDelimitedLine, parseInfo.countryIdx);
					}
				}
			}
		}
	}

	return assetID;
}

/**
 * A mapping that addAssetMapping rejects with IllegalArgumentException becomes a warning, so one
 * bad id does not stop the load.
 */
private void addToMap(AssetMap pAssetMap, Asset pAsset, String pAssetID)
{
	try
	{
		pAssetMap.addAssetMapping(pAsset, pAssetID);
	}
	catch (IllegalArgumentException iae)
	{
		handleWarning(iae.getMessage());
	}
}

/**
 * Reads one identifier per line, trimmed, into a set; returns null when there is no stream.
 */
private static final Set<String> readAssets(InputStream is) throws IOException
{

	if (is == null)
	{
		return null;
	}

	Set<String> assets = new HashSet<>();

	BufferedReader br = null;

	String line = null;

	try
	{
		br = new BufferedReader(new InputStreamReader(is));

		while ((line = br.readLine()) != null)
		{

			// A blank line adds an empty string to the set.
			assets.add((line.trim()));
		}
	}
	catch (IOException e)
	{
		e.printStackTrace();
		throw e;
	}
	finally
	{
		// Closing the reader also closes the stream it wraps.
		if (br != null)
			br.close();
	}
	return assets;
}

/**
 * Returns the first 8 characters of a 9-character value, e.g. "123456789" gives "12345678"; any
 * other length is returned as is, and "" stays "".
 */
static public final String convertCusipToCusip8(String cusip)
{
	String cusip8Digit = "";
	if (cusip.length() > 0)
	{
		if (cusip.length() == 9)
		{
			cusip8Digit = cusip.substring(0, 8);
		}
		else
		{
			cusip8Digit = cusip;
		}
	}
	return cusip8Digit;
}

/**
 * Returns the first 6 characters of a 7-character value, e.g. "1234567" gives "123456"; any other
 * length is returned as is, and "" stays "".
 */
static public final String convertSedolToSedol6(String sedol)
{
	String sedol6Digit = "";
	if (sedol.length() > 0)
	{
		if (sedol.length() == 7)
		{
			sedol6Digit = sedol.substring(0, 6);
		}
		else
		{
			sedol6Digit = sedol;
		}
	}
	return sedol6Digit;
}

@Override
public ExternalReference getExternalReference()
{
	// null until process has run.
	return daoRef_;
}

public void loadProvider(Workspace ws)
{
}

public void unloadProvider()
{
	// Drops the row caches built during parsing.
	assetInfoMap = null;
	allReverseHashMaps = null;
}


/**
 * Loads one asset on demand from the row cache; the key is the primary identifier under which
 * createAssetInfo stored the row.
 */
public Asset createAsset(String axiomaID) {
	AssetInfo assetInfo = assetInfoMap.get(axiomaID);
	if (isDebugEnabled()) {
		if (assetInfo == null) {
			debug("assetInfo (axiomaID=" + axiomaID + ") = null");
		} else {
			debug("assetInfo = \n" +assetInfo.toString());
		}
	} 
	if (assetInfo == null || assetInfo.getAllMapIDs().size() == 0 || assetInfo.getAllMapIDs() == null) {
		// Unresolved ids are recorded with a null map id.
		missingAssetsMap.put(axiomaID, null);
		return null;
	}
	return createAsset(assetInfo);
}

/**
 * Rebuilds the cached row as a '|'-delimited line in header order and runs it through
 * createAsset(DelimitedLine), then creates cash assets for any currency codes first seen in it.
 * The provider reference status is switched for the call when active and restored in the finally
 * block.
 */
public Asset createAsset(AssetInfo info) {
	String value ;
	List<String> values = new ArrayList<String>();
	// Relies on headerCells from the last '#Columns' line, so the rebuilt line has the same column
	// order as the file.
	for (String headerCol: headerCells) {
		headerCol = headerCol.replace("#Columns: ", "");
		value = info.getAllMapIDs().get(headerCol);
		
		// Ticker values were cached with the country adjustment; this removes "-" plus the stored
		// Country value before the line is parsed again.
		if(StringUtils.containsIgnoreCase(headerCol, "ticker")) {
			String suffix = "-" + info.getAllMapIDs().get("Country");
			value = value.replace(suffix, "");
		}
		values.add(value);
	}
	String line = (info.getAllMapIDs() != null) ? Joiner.on("|").join(values) : null;
	DelimitedLine delimitedLine = new DelimitedLine(line,"|", "\"", true, null, TextNumberFormat.US.getDecimalSeparator(), false);
	boolean pvdrRefActive = getProviderActiveReferenceStatus(AxiomaMasterDAO.class);
	if(pvdrRefActive){changeProviderReferenceStatus();}
	Asset asset = null;
	try {
		asset = createAsset(delimitedLine);
		// Parse has already run, so cash assets for this row's currency codes are created here.
		Set<Asset> addedCashAssets = createCashAssetsForActiveCashCodes();
		for(Asset cashAsset : addedCashAssets) {
			// Only cash assets with no provider yet are handed out as additional elements.
			if(cashAsset.getProvider() == null) {
				additionalCreatedElements.add(cashAsset);
			}
		}
		return asset;
	} catch (IOException | DAOProcessingException e) {
		e.printStackTrace();
		try {
			handleFatalError(e.getMessage());
		} catch (DAOProcessingException ex) {
			throw new RuntimeException( ex.getMessage() );
		}
	} finally {
		restoreProviderActiveReferenceStatus(pvdrRefActive);
	}
	return asset;
}

/**
 * Loads one asset on demand by an id in a named map. For the combined maps an id not in their own
 * reverse map is looked up in every reverse map, and the first entry with a first-column id is
 * used. Unresolved ids are recorded with the map id.
 */
public Asset createAsset(String altID, String mapID) {
	Asset asset;
	Map<String, AssetInfo> reverseMap = allReverseHashMaps.get(mapID);
	AssetInfo assetinfo;
	if (reverseMap == null || !reverseMap.containsKey(altID)) {
		if (mapID.equals("All Map") || mapID.equals("SEDOL-CUSIP Map")) {
			String axiomaid;
			Set<String> allAssetMaps = allReverseHashMaps.keySet();
			// Scans in HashMap order, so which map answers first is not fixed.
			for (String assetMapId : allAssetMaps) {
				reverseMap = allReverseHashMaps.get(assetMapId);
				
				if (reverseMap != null && reverseMap.containsKey(altID)) {
					assetinfo = reverseMap.get(altID);
					axiomaid = assetinfo.getID(COLUMN_NAME_IDENTIFIER_AXIOMA_VERSION_3);
					if (axiomaid != null) {								
						asset = createAssetFromMap(altID, reverseMap);
						return asset;
					}
				}
			}
		}
		missingAssetsMap.put(altID, mapID);
		return null;

	}
	asset = createAssetFromMap(altID, reverseMap);
	return asset;
}
/**
 * Loads the asset for a reverse-map entry and removes that entry, so the same id through the same
 * map is not loaded twice; other maps keep their entries.
 */
private Asset createAssetFromMap(String altID,
									Map<String, AssetInfo> reverseMap) {
	Asset asset;
	AssetInfo assetinfo = reverseMap.get(altID);
	String axiomaID = assetinfo.getID("AxiomaID");
	if (workspace_.getAsset(axiomaID) != null)
	{
		// The logger level is set to WARN just for this message and then restored.
		Level oldLevel = logger.getLevel();
		logger.setLevel(Level.WARN);
		handleWarning("Asset '" + axiomaID + "' corresponding to mapping id '" + altID + "' already exists in the workspace");
		logger.setLevel(oldLevel);
	}
	asset = createAsset(reverseMap.get(altID));
	reverseMap.remove(altID);
	return asset;
}

/**
 * Loads each id through createAsset(String); unresolved ids give null, which the HashSet keeps as
 * a single null element.
 */
public Collection<Asset> createAssets(Set<String> assetIds) {
	Set<Asset> assets = new HashSet<Asset>();
	for (String assetId : assetIds) {
		assets.add(createAsset(assetId));
	}
	return assets;
}

/**
 * Returns the live map, so callers see later additions and removals.
 */
public Map<String, String> getMissingAssets(){
	return missingAssetsMap;
}

public void removeMissingAsset(String assetID) {
	missingAssetsMap.remove(assetID);
}


public Map<String, AssetInfo> getAssetInfoMap(){
	return assetInfoMap;
}

/**
 * Reports that nothing is done for a single added asset.
 */
public boolean assetAdded(Asset asset){
	return false;
}

/**
 * Returns the given assets unchanged.
 */
public Collection<Asset> assetsAdded(Collection<Asset> assets )
{
	return assets;
}

public Collection<WorkspaceElement> getAdditionalCreatedDataElements()
{
	return additionalCreatedElements;
}

public void clearAdditionalCreatedDataElements()
{
	additionalCreatedElements.clear();
}

/**
 * Reports the same flag as isDataElementsEditable.
 */
public boolean isDataElementValuesEditable() {
	return editable;
}

public void setElementsEditable(boolean editable) {
	this.editable = editable;
}

public boolean isDataElementsEditable() {
	return editable;
}

public boolean isDiffEnabled()
{
	return false;
}

public Map<String, Map<String, AssetInfo>> getAllReverseHashMaps(){
	return this.allReverseHashMaps;
}

/**
 * Filter action choices: INCLUDE or EXCLUDE, with INCLUDE as the default.
 */
final static class FilterType extends StringEnumeration {

	FilterType() {
		super(new String[] { FILTER_TYPE_INCLUDE, FILTER_TYPE_EXCLUDE}, FILTER_TYPE_INCLUDE);
	}

}


}
