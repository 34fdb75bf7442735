/*
 * Imports composite assets from a delimited text file into a workspace. Each record starts with a
 * "Composite Asset Name" line and has property lines, then constituent name/value pairs after an
 * "Asset Values" header line. preProcess checks the configuration and parses the file into
 * CompositeAssetInfo records. It orders them with a dependency graph and resolves constituents
 * against the workspace or an identifier map. It also checks prices and short positions, leaving
 * the kept ids in orderedCompAssets. process registers a SimpleDataProvider for this object.
 * createDataElements reruns preProcess in lenient mode, writes each composite's price into the
 * price group and builds a Benchmark or SimpleGroup for each record. The isPreProcess flag and the
 * prices, compAssetInfos and orderedCompAssets fields carry state between these calls.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Benchmark;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.InLineDAOProcessor;
import com.bravivex.portfolioprecision.io.dao.types.StringEnumeration;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;
import com.bravivex.utilities.xml.Encode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * DAO that imports multiple composite assets, together with their composition
 * groups and prices, from a delimited file.
 * </p>
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class MultipleCompositeAssetDAO extends InLineDAOProcessor implements CompositeProvider {

	// Checks the "Composite Asset Adjustment Type" value in the file; it accepts SUM_TO, SCALE_BY
	// and the older spelling SUM.
	private final static DAOPropertyType ADJUSTMENT_TYPE = new CompositeAdjustmentType();
	// Checks the composition unit in both places it is given: the composition-unit configuration
	// key and the per-record "Composition Attribute Unit" line. Allowed values are the string
	// forms of Unit.SHARES, Unit.PERCENT and Unit.CURRENCY.
	final static DAOPropertyType COMPOSITE_GROUP_UNIT_TYPE = new UnitSharesPercentCurrencyType();

	// Overrides the value check so that it ignores case; for example "scale_by" and "Sum" are both
	// accepted.
	private static final class CompositeAdjustmentType extends StringEnumeration {
		CompositeAdjustmentType() {
			super(new String[] { SUM_TO, SCALE_BY, SUM_TO_DEP }, null);
		}

		/**
		 * Walks the full enumeration and returns true on the first entry equal to s when case is
		 * ignored, so s must be non-null.
		 */
		@Override
		public boolean isValidPropertyValue(String s) {
			String[] allStrings = getEnumeration();
			for (String str : allStrings) {
				if (s.equalsIgnoreCase(str)) {
					return true;
				}
			}
			return false;
		}
	}

	private static final class UnitSharesPercentCurrencyType extends StringEnumeration {
		UnitSharesPercentCurrencyType() {
			super(new String[] { Unit.SHARES.toString(), Unit.PERCENT.toString(), Unit.CURRENCY.toString() }, null);
		}
	}

	// Configuration keys read from the caller's Properties. Only the keys placed in propTypes
	// below are given a type for validation.
	public static final String PROP_RES_URL = "url", PROP_REQ_DELIMITER = "delimiter";
	public static final String PROP_REQ_ASSET_ID = "asset-id", PROP_REQ_COMPOSITION_ID = "composition-group-id";
	public static final String PROP_REQ_COMPOSITION_UNIT = "composition-unit";
	public static final String PROP_REQ_COMPOSITION_IS_BENCHMARK = "composition-is-benchmark";
	public static final String PROP_REQ_PRICE = "price", PROP_REQ_PRICE_GROUP = "price-group";
	public static final String PROP_OPT_ASSET_DESC = "asset-desc";
	public static final String PROP_OPT_COMPOSITE_SCALE_VALUE = "composite-scale-value";
	public static final String PROP_OPT_COMPOSITE_ADJ_TYPE = "composite-adjustment-type";
	public static final String PROP_OPT_COMPOSITION_DESC = "composition-desc";
	public static final String PROP_OPT_COMPOSITION_DATE = "composition-date";
	public static final String PROP_OPT_NUMBER_FORMAT = "number-format";
	public static final String PROP_OPT_IGNORE_MAW = "ignore-missing-asset-warning";
	public static final String PROP_OPT_USE_MAP = "use-map", PROP_OPT_ON_ERROR = "on-error";
	public static final String PROP_OPT_SAVE_REFERENCE = "save-reference", PROP_OPT_EDITABLE = "editable";
	public static final String PROP_OPT_LOOKUP_MISSING_ASSETS = "lookup-missing-assets";
	public static final String PROP_OPT_COMMENT_SYMBOLS = "start-symbols-to-comment-line";
	public static final String PROP_OPT_HTTP_AUTHENTICATION = "http-authentication", PROP_OPT_HTTP_USER = "http-username";
	public static final String PROP_OPT_HTTP_PASSWORD = "http-password", PROP_OPT_HTTP_HEADERS = "http-headers";
	public static final String PROP_DEP_FORCE_SAFE_MODE_OFF = "force-safe-mode-off";
	// propTypes maps each configuration key to the type used to validate its value. The three
	// insertion-ordered maps below pair resource, required and optional keys with display labels,
	// and all four go to the superclass constructor.
	private static final Map<String, DAOPropertyType> propTypes;
	private static final Map<String, String> propsReq, propsRes, propsOpt;

	// Names of per-record lines in the file, stored lower-cased because parse lower-cases each
	// line and each first cell before comparing.
	static final String COMPOSITE_ASSET_NAME;
	static final String COMPOSITION_ATTRIBUTE_NAME, COMPOSITION_ATTRIBUTE_BENCHMARK_FLAG;
	static final String COMPOSITE_ASSET_PRICE;

	// The four properties every record must carry with a valid value: asset name, composition
	// attribute name, benchmark flag and price. validatePropertiesInFile starts from a copy of
	// this set.
	private static final Set<String> requiredPropsFromFile;

	static final String COMPOSITE_ASSET_DESC, COMPOSITE_ASSET_SCALE_VALUE, COMPOSITE_ASSET_ADJ_TYPE;
	static final String COMPOSITE_ASSET_CURRENCY, COMPOSITION_ATTRIBUTE_UNIT, COMPOSITION_ATTRIBUTE_DESC;
	static final String COMPOSITION_ATTRIBUTE_DATE;
	static final String COMPOSITE_ASSET_VALUES;
	// Patterns for the "Asset Values" header line, all case-insensitive; parse uses
	// VALID_LINE_ASSETVALUES through matchStartLineAssetValues.
	static final Pattern VALID_LINE_ASSETVALUES, INVALID_LINE_ASSETVALUES1, INVALID_LINE_ASSETVALUES2,
			INVALID_LINE_ASSETVALUES3, INVALID_LINE_ASSETVALUES4;
	// Maps each recognised per-record property name to its value type. parse also uses its key set
	// to tell property lines from other lines.
	private static final Map<String, DAOPropertyType> propTypesFromFile;

	static {
		// Configuration value types, keyed by the configuration key names declared above.
		propTypes = new HashMap<String, DAOPropertyType>();
		propTypes.put(PROP_RES_URL, DAOPropertyType.DefaultTypes.URL);
		propTypes.put(PROP_REQ_DELIMITER, DAOPropertyType.DefaultTypes.DELIMITER);
		propTypes.put(PROP_REQ_COMPOSITION_UNIT, COMPOSITE_GROUP_UNIT_TYPE);
		propTypes.put(PROP_REQ_PRICE_GROUP, DAOPropertyType.DefaultTypes.PRICE_SIMPLE_GROUP);
		propTypes.put(PROP_OPT_ON_ERROR, DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
		propTypes.put(PROP_OPT_USE_MAP, DAOPropertyType.DefaultTypes.ASSET_MAP);
		propTypes.put(PROP_OPT_NUMBER_FORMAT, DAOPropertyType.DefaultTypes.NUMBER_FORMAT);
		propTypes.put(PROP_OPT_IGNORE_MAW, DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
		propTypes.put(PROP_OPT_SAVE_REFERENCE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_EDITABLE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_LOOKUP_MISSING_ASSETS, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_COMMENT_SYMBOLS, DAOPropertyType.DefaultTypes.ANY_STRING);
		propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH);
		propTypes.put(PROP_OPT_HTTP_USER, DAOPropertyType.DefaultTypes.ANY_STRING);
		propTypes.put(PROP_OPT_HTTP_PASSWORD, DAOPropertyType.DefaultTypes.HTTP_PWD);
		propTypes.put(PROP_OPT_HTTP_HEADERS, DAOPropertyType.DefaultTypes.ANY_STRING);

		// Display labels, kept in insertion order; the url is the single resource property.
		propsRes = new LinkedHashMap<String, String>();
		propsRes.put(PROP_RES_URL, "Asset Composition URL");

		propsReq = new LinkedHashMap<String, String>();
		propsReq.put(PROP_REQ_DELIMITER, "Text Delimiter");
		propsReq.put(PROP_REQ_COMPOSITION_UNIT, "Composition Attribute Unit");
		propsReq.put(PROP_REQ_PRICE_GROUP, "Price Attribute");

		propsOpt = new LinkedHashMap<String, String>();
		propsOpt.put(PROP_OPT_USE_MAP, "Identifier Map");
		propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
		propsOpt.put(PROP_OPT_NUMBER_FORMAT, "Number format");
		propsOpt.put(PROP_OPT_IGNORE_MAW, "Ignore Warnings For Assets Not In Workspace");
		propsOpt.put(PROP_OPT_SAVE_REFERENCE, "Save Reference");
		propsOpt.put(PROP_OPT_EDITABLE, "Editable");
		propsOpt.put(PROP_OPT_LOOKUP_MISSING_ASSETS, "Lookup Missing Assets");
		propsOpt.put(PROP_OPT_HTTP_AUTHENTICATION, "Http Authentication Type");
		propsOpt.put(PROP_OPT_HTTP_USER, "Http User Name");
		propsOpt.put(PROP_OPT_HTTP_PASSWORD, "Http Password");
		propsOpt.put(PROP_OPT_HTTP_HEADERS, "Http Headers");

		// Lower-casing here lets parse compare these names directly against a lower-cased line
		// with startsWith.
		COMPOSITE_ASSET_NAME = "composite asset name".toLowerCase();
		COMPOSITION_ATTRIBUTE_NAME = "Composition Attribute Name".toLowerCase();
		COMPOSITION_ATTRIBUTE_BENCHMARK_FLAG = "Composition Attribute Benchmark Flag".toLowerCase();
		COMPOSITE_ASSET_PRICE = "Composite Asset Price".toLowerCase();

		requiredPropsFromFile = new HashSet<String>();
		requiredPropsFromFile.add(COMPOSITE_ASSET_NAME.toLowerCase());
		requiredPropsFromFile.add(COMPOSITION_ATTRIBUTE_NAME.toLowerCase());
		requiredPropsFromFile.add(COMPOSITION_ATTRIBUTE_BENCHMARK_FLAG.toLowerCase());
		requiredPropsFromFile.add(COMPOSITE_ASSET_PRICE.toLowerCase());

		COMPOSITE_ASSET_DESC = "Composite Asset Description".toLowerCase();
		COMPOSITE_ASSET_SCALE_VALUE = "Composite Asset Scale Value".toLowerCase();
		COMPOSITE_ASSET_ADJ_TYPE = "Composite Asset Adjustment Type".toLowerCase();
		COMPOSITE_ASSET_CURRENCY = "Composite Asset Currency".toLowerCase();
		COMPOSITION_ATTRIBUTE_UNIT = "Composition Attribute Unit".toLowerCase();
		COMPOSITION_ATTRIBUTE_DESC = "Composition Attribute Description".toLowerCase();
		COMPOSITION_ATTRIBUTE_DATE = "Composition Attribute Date".toLowerCase();

		COMPOSITE_ASSET_VALUES = "Asset Values".toLowerCase();
		// Matches "Asset", then spaces with at most one comma, then "Values", and only commas or
		// spaces up to the end. For example "asset values,," and "Asset,Values" match, but "Asset
		// Values 5" does not; find is used, so text before "Asset" is allowed.
		VALID_LINE_ASSETVALUES = Pattern.compile("[\\s]*Asset[\\s]*[\\s,]?[\\s]*Values[,\\s]*$", Pattern.CASE_INSENSITIVE);
		INVALID_LINE_ASSETVALUES1 = Pattern.compile("[\\s]*Asset[\\s,]*[^,&&\\S]+[\\s,]*Values", Pattern.CASE_INSENSITIVE);
		INVALID_LINE_ASSETVALUES2 = Pattern.compile("[\\s]*Asset[\\s]*[\\s,]?[\\s]*Values[\\s,]*[^,&&\\S]+[\\s,]*",
				Pattern.CASE_INSENSITIVE);
		INVALID_LINE_ASSETVALUES3 = Pattern.compile("[\\s]*Asset[\\s]*,{2,}+[\\s]*Values", Pattern.CASE_INSENSITIVE);
		INVALID_LINE_ASSETVALUES4 = Pattern.compile("[\\s]*Asset[\\s]*,[\\s]*,+[\\s]*Values", Pattern.CASE_INSENSITIVE);

		// Keys here are the lower-cased line names; validatePropertiesInFile looks each property
		// up with its lower-cased name.
		propTypesFromFile = new HashMap<String, DAOPropertyType>();
		propTypesFromFile.put(COMPOSITE_ASSET_ADJ_TYPE.toLowerCase(), ADJUSTMENT_TYPE);
		propTypesFromFile.put(COMPOSITE_ASSET_DESC.toLowerCase(), DAOPropertyType.DefaultTypes.ANY_STRING);
		propTypesFromFile.put(COMPOSITE_ASSET_NAME.toLowerCase(), DAOPropertyType.DefaultTypes.ANY_STRING);
		propTypesFromFile.put(COMPOSITE_ASSET_PRICE.toLowerCase(), DAOPropertyType.DefaultTypes.POSITIVE_DOUBLE);
		propTypesFromFile.put(COMPOSITE_ASSET_SCALE_VALUE.toLowerCase(), DAOPropertyType.DefaultTypes.ANY_DOUBLE_DEFAULT_1);
		propTypesFromFile.put(COMPOSITE_ASSET_CURRENCY.toLowerCase(), DAOPropertyType.DefaultTypes.ANY_STRING);
		propTypesFromFile.put(COMPOSITION_ATTRIBUTE_BENCHMARK_FLAG.toLowerCase(), DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypesFromFile.put(COMPOSITION_ATTRIBUTE_UNIT, COMPOSITE_GROUP_UNIT_TYPE);
		propTypesFromFile.put(COMPOSITION_ATTRIBUTE_DATE.toLowerCase(), DAOPropertyType.DefaultTypes.DATE);
		propTypesFromFile.put(COMPOSITION_ATTRIBUTE_DESC.toLowerCase(), DAOPropertyType.DefaultTypes.ANY_STRING);
		propTypesFromFile.put(COMPOSITION_ATTRIBUTE_NAME.toLowerCase(), DAOPropertyType.DefaultTypes.ANY_STRING);

		// A first cell reading "Asset Values" is caught by the header check in parse before this
		// map is consulted.
		propTypesFromFile.put(COMPOSITE_ASSET_VALUES.toLowerCase(), DAOPropertyType.DefaultTypes.ANY_DOUBLE);
	}

	/*
	 * SUM_TO (Expand the Composite Asset constituents and adjust the scale
	 * of each to sum to the existing scale of the Composite Asset) SCALE_BY
	 * (Expand the Composite Asset constituents by the size of the current
	 * composite constituent in the existing Composite Asset)
	 */
	public static final String SUM_TO = "SUM_TO";
	// Adjustment type names read from the record's adjustment-type line; handleShortConstituents
	// and createDataElements compare them ignoring case.
	public static final String SCALE_BY = "SCALE_BY";
	// Older spelling that both handleShortConstituents and createDataElements treat exactly like
	// SUM_TO.
	private static final String SUM_TO_DEP = "SUM";
	// Workspace, processing info and configuration are stored by preProcess and process and read
	// again later by createDataElements.
	private Workspace ws_;
	private ProcessingInfo pi_ = null;
	private Properties props_;
	// Reference built in process from the current properties; setProperties passes new properties
	// to it once it exists.
	private DAOReference daoRef_;
	// Provider created in process around this object and added to the workspace, which later calls
	// back into createDataElements.
	SimpleDataProvider dataProvider_;
	// Left true when the ignore-missing-asset-warning key is absent or equals "false" (any case);
	// any other value turns the warnings off.
	private boolean missingAssetWarn_ = true;
	// preProcess sets this to true unless the key is "false". process only overwrites it when the
	// key is present, and then only "true" gives true.
	private boolean lookupMissingAssets_ = false;
	// preProcess treats any value but "false" as true; process only overwrites it when the key is
	// present, and then only "true" gives true.
	private boolean editable_ = true;
	// Price group found by checkRequiredPriceGroup. It is reassigned only when the price-group key
	// is present.
	private Group prices = null;
	// Unit from the composition-unit key, handed to each new CompositeAssetInfo in parse.
	private Unit compositesUnit = null;
	// Stays null until createDataElements runs; until then getCreatedObjects returns the
	// superclass list.
	private List<WorkspaceElement> createdObjects = null;
	// Replaced by each preProcess run. After the run it holds only the records that passed
	// validation, keyed by composite id.
	private Map<String, CompositeAssetInfo> compAssetInfos = null;
	// Taken from the dependency graph; when false, createDataElements skips expanding nested
	// composites.
	private boolean hasCompositeOfComposite = false;
	// Ids of the kept records in graph order. Fatal short-position and price failures clear it,
	// which makes createDataElements return an empty list.
	private ArrayList<String> orderedCompAssets = null;
	// Set to false only for the rerun of preProcess inside createDataElements, and back to true
	// when createDataElements ends. While true, every error or warning makes
	// preProcess return false. While false, failures are still reported but do not change the
	// result.
	private boolean isPreProcess = true;
	// Set by every strict preProcess run and not cleared anywhere in this class. It only affects
	// the notifyDataProviders call in validateAssetValue.
	private boolean preProcessCalledBeforeProcess = false;
	// Only ever set to true, when the chosen map's identity is "All Map".
	private boolean allmapselected;

	// Number format handed to LineParser, so values are read with the configured pattern.
	private String numberPattern_;

	// Gives the superclass the static key, type and label maps used for configuration handling.
	public MultipleCompositeAssetDAO() {
		super(propTypes, propsReq, propsRes, propsOpt);
	}

	// Runs in two modes chosen by isPreProcess. In strict mode, called directly, it returns false
	// as soon as any check fails, warns or reports. In lenient mode, rerun from
	// createDataElements, it always parses and only the filled fields matter. Checks run in order:
	// open the input, validate configuration, find the price group and identifier map, parse,
	// order by dependency, then resolve constituents. Duplicate group names, short positions and
	// missing prices are checked last. Some fatal short-position and price failures return false
	// at once, leaving orderedCompAssets empty.
	public boolean preProcess(Properties props, Workspace ws, ProcessingInfo pi) {
		// Starts true; each failed check clears it only in strict mode.
		boolean preProcessSuccess = true;
		if (isPreProcess) {
			// records that preProcess was called directly, not from createDataElements
			preProcessCalledBeforeProcess = true;
		}
		long start = System.currentTimeMillis();
		props_ = props;
		ws_ = ws;
		pi_ = pi;
		// Cleared so a rerun does not keep the value from an earlier file.
		hasCompositeOfComposite = false;
		if (pi_ != null)
			setTargetLogger(pi_.getLogger());

		AssetMap assetMap = null;

		// Resets the counters so the error and warning total checked below covers only this run.
		super.resetErrorWarningCount();
		String resource = props_.getProperty(PROP_RES_URL);
		notifyPropertyResourceAccess(PROP_RES_URL, resource);

		InputStream compositesFileInput = null;

		try {
			// On failure getInputStreamFromResource has already reported the problem, so only the
			// flag is cleared and the stream stays null.
			compositesFileInput = getInputStreamFromResource();
		} catch (DAOProcessingException daoe) {
			preProcessSuccess = false;
		}

		// Continues after a failure so that the price-group and map checks below still report
		// their own problems in the same run.
		if (!validateProperties(props_, getRequiredProperties())) {
			try {
				handleFatalError("Invalid Properties to start to import the file.");
				if (isPreProcess)
					preProcessSuccess = false; // dont return, so that we get properties validation errors
			} catch (DAOProcessingException daoe) {
				if (isPreProcess)
					preProcessSuccess = false;
			}
		}

		try {

			// checkRequiredPriceGroup sets the prices field as a side effect, and later steps
			// depend on it.
			String priceGroup = props_.getProperty(PROP_REQ_PRICE_GROUP);

			if (priceGroup != null)
				checkRequiredPriceGroup(ws, priceGroup);
		} catch (DAOProcessingException daoe) {
			if (isPreProcess)
				preProcessSuccess = false;
		}
		try {

			String assetMapName = props_.getProperty(PROP_OPT_USE_MAP);

			// An unknown map name raises a fatal error through getAssetMap, and assetMap stays
			// null.
			if (assetMapName != null)
				assetMap = getAssetMap(ws_, PROP_OPT_USE_MAP, props_.getProperty(PROP_OPT_USE_MAP));
		} catch (DAOProcessingException daoe) {
			if (isPreProcess)
				preProcessSuccess = false;
		}

		// In strict mode any warning or error so far, or a missing input stream, fails the run
		// even if no single check above cleared the flag.
		if (isPreProcess) {
			if (compositesFileInput == null || getWarningCount() + getErrorCount() > 0) {
				preProcessSuccess = false;
			}
		}
		// Absent means editable; only "false" (any case) turns it off.
		String propVal = props_.getProperty(PROP_OPT_EDITABLE);
		editable_ = propVal == null ? true : !propVal.equalsIgnoreCase("false");

		// The flag name is inverted: a value of "false" keeps warnings on, and "true" turns them
		// off.
		propVal = props_.getProperty(PROP_OPT_IGNORE_MAW);
		missingAssetWarn_ = propVal == null ? true : propVal.equalsIgnoreCase("false");

		// Absent means lookup is on; only "false" turns it off.
		propVal = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
		lookupMissingAssets_ = propVal == null ? true : !propVal.equalsIgnoreCase("false");

		// The value is turned into a Unit with valueOf; toLowerCase applies only to the key, which
		// is already lower-case.
		compositesUnit = Unit.valueOf(props_.getProperty(PROP_REQ_COMPOSITION_UNIT.toLowerCase()));

		String delimiter = props_.getProperty(PROP_REQ_DELIMITER);
		super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));

		String comment_symbols = props_.getProperty(PROP_OPT_COMMENT_SYMBOLS);

		numberPattern_ = props_.getProperty(PROP_OPT_NUMBER_FORMAT);

		compAssetInfos = new HashMap<String, CompositeAssetInfo>();

		// A failed strict check skips parsing, but the lenient rerun always parses so that
		// createDataElements gets records.
		boolean parseSuccess = false;
		if (preProcessSuccess || !isPreProcess) {
			parseSuccess = parse(compAssetInfos, resource, compositesFileInput, delimiter, comment_symbols);
			if (isPreProcess && !parseSuccess) {
				preProcessSuccess = false;
			}
		}

		// A file that yields no records, for example because the delimiter is wrong, fails strict
		// mode with an error.
		if (isPreProcess && compAssetInfos.size() == 0) {
			try {
				handleError("No composite asset is imported from the file \"" + resource
						+ "\". Please check the choice of delimiter and/or the contents of the file.");
			} catch (DAOProcessingException daoe) {
				daoe.printStackTrace();
			}
			preProcessSuccess = false;
		}
		// Parsing is done, so the stream is closed here; a close failure is only a warning.
		if (compositesFileInput != null)
			try {
				compositesFileInput.close();
			} catch (IOException ioe) {
				handleWarning("Cannot close the file \"" + resource + "\". Check the I/O.");
			}

		// check dependency and sort accordingly
		CompositeAssetsGraph digraph = new CompositeAssetsGraph(compAssetInfos);
		// Reports whether any record lists another record of the same file as a constituent.
		hasCompositeOfComposite = digraph.hasCompositeOfComposite();

		// Records are validated, and later created, in the order this returns. When the graph is
		// cyclic, the same ids are listed in the error message.
		ArrayList<String> orderedCompAssetInfos = digraph.tSort();
		if (digraph.isCyclic()) {
			// report circular dependency error
			StringBuffer msgBuff = new StringBuffer();
			msgBuff.append("Circular Dependency existed for CompositeAsset ");
			for (String id : orderedCompAssetInfos) {
				msgBuff.append("|");
				msgBuff.append(id);
			}

			try {
				handleError(msgBuff.toString() + " in the file \"" + resource + "\".");
				if (isPreProcess)
					preProcessSuccess = false;
			} catch (DAOProcessingException daoe) {
				if (isPreProcess) {
					daoe.printStackTrace();
					preProcessSuccess = false;
				}
			}
		}

		orderedCompAssets = new ArrayList<String>();
		// The identity test is exact, so only a map named "All Map" sets the flag.
		if (assetMap != null && assetMap.getIdentity().equals("All Map"))
			allmapselected = true;
		// validate the assets in asset map
		Map<String, CompositeAssetInfo> validCompAssetInfos = new HashMap<String, CompositeAssetInfo>();
		// validCompAssetInfos keeps the records that survive. The attribute-indexed map finds two
		// records that name the same composition group. foundSimpleAssets caches each resolved
		// constituent name so later records do not look it up again.
		Map<String, CompositeAssetInfo> compAssetInfosIndexedByAttribute = new HashMap<String, CompositeAssetInfo>();
		Map<String, Asset> foundSimpleAssets = new HashMap<String, Asset>();
		for (String compAssetId : orderedCompAssetInfos) {
			CompositeAssetInfo compAssetInfo = compAssetInfos.get(compAssetId);
			if (validatePropertiesInFile(compAssetInfo, resource)) {
				// Each constituent line of the record; lines without a name are skipped.
				for (LineInfo av : compAssetInfo.getAssetValueInfos().values()) {
					if (av.getName() != null) {
						// Returns null when the name cannot be resolved or the value is not
						// numeric. It also returns null for a name known to be another composite
						// in the file.
						Asset asset = validateAssetValue(ws_, foundSimpleAssets, compAssetInfo.getId(), resource, av, assetMap, lookupMissingAssets_,
								missingAssetWarn_, isPreProcess);
						Double assetValue;
						// A value that is not a number drops only this constituent, and fails the
						// run in strict mode.
						try {
							assetValue = new Double(av.getValue());
						} catch (NumberFormatException nfe) {
							// constituent dropped
							if (isPreProcess)
								preProcessSuccess = false;
							continue;
						}
						Unit compUnit = compAssetInfo.getCompositeUnit();
						// For currency-unit records each value is multiplied by the cash price of
						// the record's currency. For example, 100 with a cash price of 1.25
						// becomes 125.
						if (compUnit == Unit.CURRENCY && prices != null) {
							// adjust the value by the currency's cash price while the price group reference is inactive
							if (prices.getProvider() != null) {
								// The reference's previous active state is saved and restored
								// around the price lookup.
								boolean refActive = prices.getProvider().getExternalReference().isReferenceActive();
								prices.getProvider().getExternalReference().setReferenceActive(false);
								assetValue = getCurrencyAdjustedPrice(assetValue, compAssetInfo.getCurrency());
								prices.getProvider().getExternalReference().setReferenceActive(refActive);
							} else
								assetValue = getCurrencyAdjustedPrice(assetValue, compAssetInfo.getCurrency());
						}
						// A resolved asset is stored under its workspace identity, which can
						// differ from the name in the file when an identifier map is used. An
						// unresolved name survives only when it is another composite of the file.
						if (asset != null) {
							compAssetInfo.addComposition(asset.getIdentity(), assetValue);
						} else if (av.isCompositeAsset) {
							compAssetInfo.addComposition(av.getName(), assetValue);
						} else {
							// constituent dropped
							if (isPreProcess)
								preProcessSuccess = false;
							continue;
						}
					}
				}
				// check sum of composition for unit type currency or shares
				boolean constituentsValid = handleShortConstituents(resource, compAssetInfo, true, null);
				// The short-constituent check called just above, before any share conversion,
				// rejects a record with short positions that is itself a constituent elsewhere. It
				// also rejects a negative net sum, or a zero net sum with SUM_TO. A failure
				// returns false at once, without the error counts being copied to pi_.
				if (!constituentsValid) {
					return false;
				}
				String attributeGroupName = compAssetInfo.getAttributeGroupName();
				// The first record in graph order keeps a composition group name; a later record
				// with the same name is dropped with a warning.
				if (compAssetInfosIndexedByAttribute.containsKey(attributeGroupName)) {
					CompositeAssetInfo aComp = compAssetInfosIndexedByAttribute.get(attributeGroupName);
					handleWarning("Drop the CompositeAsset \"" + compAssetInfo.getId() + "\" due to the duplicate Composite Group name with CompositeAsset \""
							+ aComp.getId() + "\" in the file \"" + resource + "\".");
					if (isPreProcess)
						preProcessSuccess = false;
				} else {
					// Only records that pass all checks above enter the valid map and
					// orderedCompAssets.
					validCompAssetInfos.put(compAssetId, compAssetInfo);
					compAssetInfosIndexedByAttribute.put(attributeGroupName, compAssetInfo);
					orderedCompAssets.add(compAssetId);
				}
			} else {
				handleWarning("Drop the CompositeAsset \"" + compAssetInfo.getId() + "\" due to property setting errors in the file \"" + resource + "\".");
				if (isPreProcess)
					preProcessSuccess = false;
			}
		}
		// Workspace data providers are notified once, after every constituent has been resolved.
		ws_.notifyDataProviders();
		compAssetInfosIndexedByAttribute.clear();
		// From here on, compAssetInfos holds only the valid records.
		compAssetInfos = validCompAssetInfos;
		// check sum of composition for unit type currency or shares for prices
		if (prices != null) {
			prices.disableDiffDataSupport();
			for (String compAssetId : orderedCompAssets) {
				CompositeAssetInfo compAssetInfo = compAssetInfos.get(compAssetId);
				Unit compUnit = compAssetInfo.getCompositeUnit();
				if (compUnit == Unit.SHARES) {
					Double sumOfCompostions = 0d;
					for (String assetId : compAssetInfo.getCompositionNames()) {
						Double shares = compAssetInfo.getComposition(assetId);
						Asset asset = ws_.findAsset(assetId);
						// Takes the price from the price group for a workspace asset, or the file
						// price of another valid composite, and otherwise NaN. For example, 10
						// shares at 5.0 and -4 shares at 20.0 give 50 - 80 = -30.
						Double price = asset != null && prices.containsAsset(asset) ? prices.getComposition(asset)
								: ((orderedCompAssets.contains(assetId)) ? compAssetInfos.get(assetId).getPrice().doubleValue() : Double.NaN);

						// A constituent with no price is fatal for the whole import.
						// orderedCompAssets is cleared so that the lenient rerun creates nothing.
						if (!price.isNaN()) {
							sumOfCompostions += shares * price;
						} else {
							if (price.isNaN()) {
								try {
									String error = "Cannot process the CompositeAsset [%s] as price for one of its constituents [%s] doesn't exist in the price group or in the reource file [%s]";
									handleFatalError(String.format(error, compAssetInfo.getId(), assetId, resource));
									orderedCompAssets.clear();
									return false;

								} catch (DAOProcessingException e) {
									orderedCompAssets.clear();
									return false;
								}
							}
						}
					}
					// Second short-position check, now given the price-weighted net sum; a
					// negative total stops the run.
					boolean constituentsValid = handleShortConstituents(resource, compAssetInfo, false, sumOfCompostions);
					if (!constituentsValid) {
						return false;
					}
				}
			}
		}
		// Copies this run's error and warning counts and the elapsed seconds to the caller's
		// processing info.
		if (pi_ != null) {
			pi_.setErrors(super.getErrorCount());
			pi_.setWarnings(super.getWarningCount());
			pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000.0);
		}
		// In lenient mode the result is not used by createDataElements, which reads
		// orderedCompAssets instead.
		return preProcessSuccess;
	}

	// Only records with at least one short constituent are checked; all others pass. When
	// beforeSharetoCurrConv is true, a record used inside other composites is rejected at once.
	// The net sum is the stored sum for non-share units and netSumForUnitShares for share units.
	// That argument is null on the first call, which skips the sign checks for share records until
	// the priced pass. Every failure clears orderedCompAssets and returns false, whether or not
	// handleFatalError throws.
	private boolean handleShortConstituents(String resource, CompositeAssetInfo compAssetInfo, boolean beforeSharetoCurrConv, Double netSumForUnitShares) {
		if (compAssetInfo.hasShortConstituent()) {
			// The message lists the containing composites, each in brackets, for example "[A][B]".
			if (beforeSharetoCurrConv && compAssetInfo.getContainerCompsiteAssets().size() > 0) {
				StringBuffer msg = new StringBuffer();
				for (String s : compAssetInfo.getContainerCompsiteAssets()) {
					msg.append("[");
					msg.append(s);
					msg.append("]");
				}
				try {
					String error = "Cannot process the CompositeAsset [%s] as constituents in any Composite Asset [%s] due to the existence of the constituent(s) with short position(s) in the file [%s].";
					handleFatalError(String.format(error, compAssetInfo.getId(), msg.toString(), resource));
					orderedCompAssets.clear();
					return false;
				} catch (DAOProcessingException daoe) {
					orderedCompAssets.clear();
					return false;
				}
			}
			// For percent or currency units the stored sum is already in comparable amounts; share
			// totals must be price-weighted by the caller.
			Double netSumOfConstituents = 0d;
			if (compAssetInfo.getCompositeUnit() != Unit.SHARES) {
				netSumOfConstituents = compAssetInfo.getSumOfCompositions();
			} else {
				netSumOfConstituents = netSumForUnitShares;
			}
			// A negative net value cannot be scaled, so the record is rejected.
			if (netSumOfConstituents != null && netSumOfConstituents < 0d) {
				try {
					String negativeNetSumMsg = "Cannot process the CompositeAsset [%s] since the net sum of the compositions is negative.";
					handleFatalError(String.format(negativeNetSumMsg, compAssetInfo.getId()));
					orderedCompAssets.clear();
					return false;
				} catch (DAOProcessingException daoe) {
					orderedCompAssets.clear();
					return false;
				}
			}
			// A zero net sum, for example +50 and -50, is rejected only with SUM_TO or SUM, which
			// would have to reach a total of zero. SCALE_BY or no adjustment type passes.
			if (netSumOfConstituents != null && Unit.isZero(netSumOfConstituents)) {
				if (compAssetInfo.getPropertyInfos().get(COMPOSITE_ASSET_ADJ_TYPE) != null) {
					String val = compAssetInfo.getPropertyInfos().get(COMPOSITE_ASSET_ADJ_TYPE).getValue();
					if (val.equalsIgnoreCase(SUM_TO) || val.equalsIgnoreCase(SUM_TO_DEP)) {
						try {
							String zeroNetSumMsg = "Cannot process the CompositeAsset [%s] since the net sum of the compositions is ZERO and the adjustment type is SUM_TO, which must be SCALE_BY when the net sum is ZERO.";
							handleFatalError(String.format(zeroNetSumMsg, compAssetInfo.getId()));
							orderedCompAssets.clear();
							return false;
						} catch (DAOProcessingException daoe) {
							orderedCompAssets.clear();
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	// Stores the arguments and refreshes the lookup and editable flags only when their keys are
	// present; here only "true" sets a flag. It then creates the external reference and a data
	// provider for this object and adds the provider to the workspace.
	public void process(Properties props, Workspace ws, ProcessingInfo pi) throws DAOProcessingException {
		props_ = props;
		ws_ = ws;
		pi_ = pi;

		String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
		if (strLMS != null)
			lookupMissingAssets_ = (strLMS.equalsIgnoreCase("true"));

		String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
		if (strEditable != null)
			editable_ = (strEditable.equalsIgnoreCase("true"));

		// The reference records the properties and this class's name.
		daoRef_ = new DAOReference(props_, this.getClass().getName(), false);

		// The provider wraps this object and its reference and uses the editable flag worked out
		// above.
		dataProvider_ = new SimpleDataProvider(this, daoRef_, editable_, false);
		ws_.addDataProvider(dataProvider_);
	}

	// Returns the list built by createDataElements once it exists, else the superclass list.
	@Override
	public List getCreatedObjects() {
		return createdObjects == null ? super.getCreatedObjects() : createdObjects;
	}

	// Reruns preProcess in lenient mode so the fields hold the current file's valid records. It
	// then sets each composite's price in the price group and snapshots all group prices. Share
	// weights are converted to currency amounts and nested composites are expanded. One Benchmark
	// or SimpleGroup is filled per record and passed with the price group to the composite. A
	// failure for one composite destroys it and any group created for it, and the loop goes on.
	// Any other exception removes the objects in progress, resets the mode and is rethrown as a
	// RuntimeException.
	public Collection createDataElements() {
		boolean compGroupExisted = false;
		boolean compAssetExisted = false;
		// The list is created before the rerun, so an empty result below returns this empty list
		// and not the superclass one.
		createdObjects = new ArrayList<WorkspaceElement>();
		long start = System.currentTimeMillis();
		TemporaryCompositeAsset currCompAsset = null;
		Object o = null;
		try {

			// Lenient mode: failures are reported but do not stop parsing or validation.
			isPreProcess = false;
			preProcess(props_, ws_, pi_);
			// An empty list means nothing valid was found or a fatal check cleared it;
			// isPreProcess is reset before returning.
			if (orderedCompAssets.size() == 0) {
				isPreProcess = true;
				return getCreatedObjects();
			}

			// A missing or non-editable price group throws here; the outer catch turns the
			// exception into a RuntimeException with the same message.
			if (prices != null) {
				if (!prices.isValuesEditable())
					throw new IllegalStateException(
							"Unable to add assets to the price group " + prices.getIdentity() + ".  The price group is not editable.");
				prices.disableDiffDataSupport();
			} else {
				throw new IllegalStateException("The price attribute group \"" + props_.getProperty(PROP_REQ_PRICE_GROUP) + "\" is not present in workspace");
			}
			ArrayList<TemporaryCompositeAsset> composites = new ArrayList<TemporaryCompositeAsset>();
			for (String compAssetId : orderedCompAssets) {
				CompositeAssetInfo compAssetInfo = compAssetInfos.get(compAssetId);
				// An existing asset with this id is reused, and it must be a
				// TemporaryCompositeAsset or the cast throws. Otherwise a new one is built with
				// the record's description.
				currCompAsset = (TemporaryCompositeAsset) ws_.getAsset(compAssetId);
				compAssetExisted = currCompAsset != null;
				if (currCompAsset == null)
					currCompAsset = new TemporaryCompositeAsset(ws_, compAssetId, compAssetInfo.getDescription());
				// currency adjusted here
				if (prices.getProvider() != null) {
					boolean refActive = prices.getProvider().getExternalReference().isReferenceActive();
					prices.getProvider().getExternalReference().setReferenceActive(false);
					// The composite's file price is converted by its currency before storage, for
					// example 20 with a cash price of 1.1 becomes 22.
					prices.setComposition(currCompAsset, getCurrencyAdjustedPrice(compAssetInfo.getPrice(), compAssetInfo.getCurrency()));
					prices.getProvider().getExternalReference().setReferenceActive(refActive);
				} else
					prices.setComposition(currCompAsset, getCurrencyAdjustedPrice(compAssetInfo.getPrice(), compAssetInfo.getCurrency()));

				composites.add(currCompAsset);
				// Cleared so the outer catch only removes the composite still being built, not
				// ones already in the composites list.
				currCompAsset = null;
			}

			// collect the prices of all assets in the price group
			Map<String, Double> allPriceInfos = new HashMap<String, Double>();
			for (Asset a : prices.getAssets()) {
				allPriceInfos.put(a.getIdentity(), prices.getComposition(a));
			}
			// convert all share units to currency units
			convertCompositionToUnitCurrency(compAssetInfos, allPriceInfos);

			// Before this loop convertCompositionToUnitCurrency has turned every share-unit
			// record's values into currency amounts using the snapshot. For example, 10 shares at
			// 5.0 becomes 50.
			for (TemporaryCompositeAsset tca : composites) {
				compGroupExisted = false;

				CompositeAssetInfo compAssetInfo = compAssetInfos.get(tca.getIdentity());
				// Starts the expanded compositions from the direct ones so that expansion below
				// begins from the record's own constituents.
				compAssetInfo.cloneCompositionToExpandedCompositions();

				// expandCompositions reads each constituent composite's expanded compositions as
				// they are at this point, so the order of orderedCompAssets decides whether deeper
				// levels are already flattened.
				if (hasCompositeOfComposite) {
					// replace composite constituents by their own constituents
					expandCompositions(compAssetInfos, compAssetInfo);
				}

				// Both values are required properties, so validation has already checked that they
				// are present.
				boolean isBenchmark = Boolean.valueOf(compAssetInfo.getPropertyInfos().get(COMPOSITION_ATTRIBUTE_BENCHMARK_FLAG.toLowerCase()).getValue())
						.booleanValue();
				String compAttId = compAssetInfo.getPropertyInfos().get(COMPOSITION_ATTRIBUTE_NAME.toLowerCase()).getValue();
				String compAttDesc = null;
				if (compAssetInfo.getPropertyInfos().get(COMPOSITION_ATTRIBUTE_DESC.toLowerCase()) != null) {
					compAttDesc = compAssetInfo.getPropertyInfos().get(COMPOSITION_ATTRIBUTE_DESC.toLowerCase()).getValue();
				}

				// The workspace date is the default; a date in the file is parsed as an XML date.
				Date compAttDate = ws_.getDate();
				if (compAssetInfo.getPropertyInfos().get(COMPOSITION_ATTRIBUTE_DATE.toLowerCase()) != null) {
					compAttDate = (Encode.getXmlDate(compAssetInfo.getPropertyInfos().get(COMPOSITION_ATTRIBUTE_DATE.toLowerCase()).getValue()));
				}

				// An existing group with the target name is reused only when it is a Benchmark and
				// the record is also a benchmark. In every other case the composite's price is
				// removed where shown and a fatal error is reported.
				o = ws_.getGroup(compAttId);
				if (o != null) { // do not recreate if existing already
					compGroupExisted = true;
					if (o instanceof com.bravivex.portfolioprecision.Benchmark) {
						if (!isBenchmark) {
							prices.removeComposition(tca);
							handleFatalError("Composite Asset \"" + tca.getIdentity()
									+ "\" can not change it's \"Composition Attribute Benchmark Flag\" from true to false");
						}
					} else {
						if (o instanceof SimpleGroup) {
							if (isBenchmark) {
								prices.removeComposition(tca);
								handleFatalError("Composite Asset \"" + tca.getIdentity()
										+ "\" can not change it's \"Composition Attribute Benchmark Flag\" from false to true");
							} else {
								prices.removeComposition(tca);
								handleFatalError(compAttId + " already existed. User cannot create group " + compAttId + " for Composite Asset "
										+ tca.getIdentity());
							}
						} else {
							handleFatalError(compAttId + " already existed. User cannot create group " + compAttId + " for Composite Asset " + tca.getIdentity());
						}
					}
				} else {
					// A new group is a Benchmark or a SimpleGroup depending on the flag, and uses
					// the record's unit.
					o = (isBenchmark) ? new Benchmark(ws_, compAttId, compAttDesc, compAttDate, compAssetInfo.getCompositeUnit()) : new SimpleGroup(ws_,
							compAttId, compAttDesc, compAttDate, compAssetInfo.getCompositeUnit());
				}
				// fill the composition group from the expanded compositions
				for (String aName : compAssetInfo.getExpandedCompositionNames()) {
					// Expanded values are currency amounts after the conversion above. For share
					// records, dividing by the asset's price restores shares: 50 at 5.0 becomes
					// 10.
					double weight = compAssetInfo.getExpandedComposition(aName);
					if (compAssetInfo.getCompositeUnit() == Unit.SHARES) {
						weight = weight / allPriceInfos.get(aName).doubleValue();
					}
					((Group) o).setComposition(ws_.getAsset(aName), weight);
				}
				((List) createdObjects).add(o);

				// process composite asset
				CompositeAsset.AdjustmentType adjustmentType = CompositeAsset.AdjustmentType.SCALE_BY;
				// SCALE_BY is the default; SUM and SUM_TO map to SUM_TO, and any other value keeps
				// the default.
				if (compAssetInfo.getPropertyInfos().get(COMPOSITE_ASSET_ADJ_TYPE) != null) {
					String val = compAssetInfo.getPropertyInfos().get(COMPOSITE_ASSET_ADJ_TYPE).getValue();
					if (val.equalsIgnoreCase(SUM_TO) || val.equalsIgnoreCase(SUM_TO_DEP)) {
						adjustmentType = CompositeAsset.AdjustmentType.SUM_TO;
					} else if (val.equalsIgnoreCase(SCALE_BY))
						adjustmentType = CompositeAsset.AdjustmentType.SCALE_BY;
				}

				// Scale value defaults to 1.0 when the record has no scale line.
				double scaleValue = 1.0;
				if (compAssetInfo.getPropertyInfos().get(COMPOSITE_ASSET_SCALE_VALUE) != null)
					scaleValue = new Double(compAssetInfo.getPropertyInfos().get(COMPOSITE_ASSET_SCALE_VALUE).getValue());
				try {
					// The composite is reported as created only when its composition group ended
					// up with at least one asset.
					tca.setCompositionValues((Group) o, prices, scaleValue, adjustmentType);
					if (tca.getAssetCompositionGroup().getAssetCount() != 0) {
						createdObjects.add(tca);
					}
				} catch (Exception e) {
					// A composite that fails here is reported and destroyed with any group created
					// for it, and the loop goes on with the next one.
					try {
						handleError("Cannot set the compositions of the CompositeAsset \"" + tca.getIdentity() + "\" : " + e.getMessage());
					} catch (DAOProcessingException daoe) {
						daoe.printStackTrace();
					}
					// The composite is destroyed, and the group too but only if this run created
					// it, so an existing benchmark is kept.
					tca.assetDestroy();
					if (!compGroupExisted) {
						((Group) o).destroy();
						createdObjects.remove(o);
						o = null;
					}
					ws_.findAsset("CompAsset-" + tca.getIdentity());
				}
			}
		} catch (Exception ex) {
			// Cleans up only objects this run created, then resets the mode so the next direct
			// preProcess call is strict again. Composites finished earlier in the loop are left in
			// place.
			if (o != null && !compGroupExisted) {
				((Group) o).destroy();
				createdObjects.remove(o);
			}
			if (currCompAsset != null && !compAssetExisted) {
				currCompAsset.assetDestroy();
				if (createdObjects.contains(currCompAsset)) {
					createdObjects.remove(currCompAsset);
				}
			}

			ex.printStackTrace();
			isPreProcess = true;
			throw new RuntimeException(ex.getMessage());
		}
		if (pi_ != null) {
			pi_.setErrors(super.getErrorCount());
			pi_.setWarnings(super.getWarningCount());
			pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000.0);
		}
		// Restores strict mode for the next direct preProcess call.
		isPreProcess = true;
		return getCreatedObjects();

	}

	// Sets prices from the workspace group with the given name; a missing group or a dynamic group
	// is a fatal error.
	private void checkRequiredPriceGroup(Workspace ws, String priceGroup) throws DAOProcessingException {
		prices = ws_.getGroup(priceGroup);
		if (prices == null)
			handleFatalError("The price attribute group \"" + props_.getProperty(PROP_REQ_PRICE_GROUP) + "\" is not present in workspace");
		else if ((Object) prices instanceof DynamicGroup)
			handleFatalError("The price attribute group \"" + priceGroup + "\" cannot be a dynamic group");
	}

	// Looks the map up by name, and tries the map named "Sedol" when "SEDOL Map" is not found. A
	// map that is still missing is a fatal error.
	@Override
	protected AssetMap getAssetMap(Workspace ws, String prop, String val) throws DAOProcessingException {
		AssetMap am = null;
		if (val != null) {
			am = ws.getAssetMap(val);
			if (am == null && val.equals("SEDOL Map")) {
				am = ws.getAssetMap("Sedol");
			}
			if (am == null) {
				handleFatalError("The identifier map \"" + val + "\" does NOT exist in the Workspace \"" + ws.getIdentity() + "\".");
			}
		}
		return am;
	}

	// Multiplies a price by the price of the currency's cash asset in the price group. With a null
	// currency, price or price group, the price is returned unchanged. For example, a price of 10
	// and a cash price of 1.2 give 12. A NaN cash price leaves the price as it is. A cash asset
	// missing from the price group stops the import with a RuntimeException.
	protected Double getCurrencyAdjustedPrice(Double price, String currency) {
		if (currency != null && price != null && prices != null) {
			// The id with the double underscore suffix is tried before the plain "CSH_" form.
			Asset axiomaCashAsset = ws_.getAsset("CSH_" + currency + "__"); // try Axioma style cash first
			Asset barraCashAsset = ws_.getAsset("CSH_" + currency); // try Barra style cash
			if (axiomaCashAsset != null && prices.containsAsset(axiomaCashAsset)) {
				Double currencyPrice = prices.getComposition(axiomaCashAsset);

				if (!currencyPrice.isNaN())
					price = price * currencyPrice.doubleValue();
			} else if (barraCashAsset != null && prices.containsAsset(barraCashAsset)) {
				Double currencyPrice = prices.getComposition(barraCashAsset);

				if (!currencyPrice.isNaN())
					price = price * currencyPrice.doubleValue();
			} else {
				try {
					handleFatalError("The cash asset for currency code \"" + currency + "\" was not found in the workspace.");
				} catch (DAOProcessingException ex) {
					throw new RuntimeException(ex.getMessage()); // do NOT allow import if the cash asset is missing.
				}
			}
		}
		return price;
	}

	/**
	 * Checks all properties passed in and validates them for proper values and reports unsupported
	 * properties, invalid values and missing required properties as errors.
	 * 
	 * @param props
	 *            - Properties to validate
	 * @param reqProps
	 *            - Properties that are required
	 * @return - true if all properties are good
	 */
	boolean validateProperties(Properties props, Set<String> reqProps) {
		boolean valid = true;
		// Deprecated keys are removed from the caller's Properties object itself, not from a copy.
		props.keySet().removeAll(getDeprecatedProperties());
		Set<String> unprocessedReqProps = new HashSet<String>(reqProps);
		Set<String> unsupportedProps = new HashSet<String>();
		Map<String, String> propsWithInvalidValue = new HashMap<String, String>();
		for (Enumeration propNames = props.propertyNames(); propNames.hasMoreElements();) {
			String prop = (String) propNames.nextElement();
			// Keys starting with "provider-" are skipped entirely, so they are neither checked nor
			// counted toward required keys.
			if (prop.startsWith("provider-"))
				continue; // ignore inline-provider props
			DAOPropertyType dt = getPropertyType(prop);

			if (dt == null) { // if property is not in the prop types for this dao
				unsupportedProps.add(prop);
			} else {
				String propVal = props.getProperty(prop);
				if (propVal != null && !dt.isValidPropertyValue(propVal)) {
					// An invalid password value is masked as "****" in the error text.
					propsWithInvalidValue.put(prop, PROP_OPT_HTTP_PASSWORD.equals(prop) ? "****" : propVal);
				}
			}
			// Any key that is present counts as supplied, even with an invalid value, so it is
			// reported as invalid but not as missing.
			unprocessedReqProps.remove(prop);
		}

		// Each of the three kinds of problem gets its own fatal report. A thrown exception is
		// caught so the later kinds are still reported.
		if (unsupportedProps.size() > 0) {
			try {
				handleFatalError(getErrorMsg("unsupported properties: ", unsupportedProps));
			} catch (DAOProcessingException daoe) {
			}
			valid = false;
		}
		if (propsWithInvalidValue.size() > 0) {
			try {
				handleFatalError(getErrorMsg("Invalid Property Value(s): ", propsWithInvalidValue));
			} catch (DAOProcessingException daoe) {
			}
			valid = false;
		}
		if (unprocessedReqProps.size() > 0) {
			try {
				handleFatalError(getErrorMsg("missing required properties: ", unprocessedReqProps));
			} catch (DAOProcessingException daoe) {
			}
			valid = false;
		}
		return valid;
	}

	// Joins the items as quoted names separated by commas, for example prefix + "\"a\", \"b\"";
	// order follows the set's iteration.
	private String getErrorMsg(String msgPrefix, Set<String> items) {
		StringBuffer msg = new StringBuffer(msgPrefix);
		Iterator<String> it = items.iterator();
		if (it.hasNext()) {
			String prop = it.next();
			msg.append("\"");
			msg.append(prop);
			msg.append("\"");
			while (it.hasNext()) {
				prop = it.next();
				msg.append(", ");
				msg.append("\"");
				msg.append(prop);
				msg.append("\"");
			}
		}
		return msg.toString();
	}

	// Lists each key with its value, for example "url[value=\"x\"], delimiter[value=\",\"]".
	private String getErrorMsg(String msgPrefix, Map<String, String> items) {
		StringBuffer msg = new StringBuffer(msgPrefix);
		Iterator<String> it = items.keySet().iterator();
		if (it.hasNext()) {
			String prop = it.next();
			msg.append(prop);
			msg.append("[value=\"");
			msg.append(items.get(prop));
			msg.append("\"]");
			while (it.hasNext()) {
				prop = it.next();
				msg.append(", ");
				msg.append(prop);
				msg.append("[value=\"");
				msg.append(items.get(prop));
				msg.append("\"]");
			}
		}
		return msg.toString();
	}

	// Converts every share-unit record to currency amounts, expands compInfo, then converts every
	// share-unit record back to shares with the same prices.
	static void expandCompositions(Map<String, CompositeAssetInfo> allCompInfos, CompositeAssetInfo compInfo, Map<String, Double> prices) {
		convertCompositionToUnitCurrency(allCompInfos, prices);
		expandCompositions(allCompInfos, compInfo);
		reverseConversionToShares(allCompInfos, prices);
	}

	// For share-unit records only, divides each direct and each expanded value by its asset's
	// price and recomputes both sums. For example, 50 at a price of 5.0 gives 10 shares.
	private static void reverseConversionToShares(Map<String, CompositeAssetInfo> allCompInfos, Map<String, Double> prices) {
		for (CompositeAssetInfo compAsset : allCompInfos.values()) {
			if (compAsset.getCompositeUnit() == Unit.SHARES) {
				double sumOfCompostions = 0;
				compAsset.setSumOfCompositions(sumOfCompostions);
				for (String asset : compAsset.getCompositionNames()) {
					Double currencyValue = compAsset.getComposition(asset);

					// Every constituent name must have an entry in prices, or the unboxing throws.
					Double shares = currencyValue / prices.get(asset).doubleValue();

					compAsset.addComposition(asset, shares);
					sumOfCompostions += shares;
				}
				compAsset.setSumOfCompositions(sumOfCompostions);
				sumOfCompostions = 0;
				compAsset.setSumOfExpandedCompositions(sumOfCompostions);
				for (String asset : compAsset.getExpandedCompositionNames()) {
					Double currencyValue = compAsset.getExpandedComposition(asset);
					Double shares = currencyValue / prices.get(asset).doubleValue();
					compAsset.addToExpandedCompositions(asset, shares, true);
					sumOfCompostions += shares;
				}
				compAsset.setSumOfExpandedCompositions(sumOfCompostions);
			}
		}
	}

	// For share-unit records only, multiplies each direct value by its asset's price and stores
	// the total as the sum. It then copies the direct values over the expanded ones. Other units
	// are left unchanged.
	private static void convertCompositionToUnitCurrency(Map<String, CompositeAssetInfo> allCompInfos, Map<String, Double> prices) {
		for (CompositeAssetInfo compAsset : allCompInfos.values()) {
			Unit compUnit = compAsset.getCompositeUnit();
			if (compUnit == Unit.SHARES) {
				double sumOfCompostions = 0;
				for (String asset : compAsset.getCompositionNames()) {
					Double shares = compAsset.getComposition(asset);
					Double currencyValue = shares * prices.get(asset).doubleValue();
					compAsset.addComposition(asset, currencyValue);
					sumOfCompostions += currencyValue;
				}
				compAsset.setSumOfCompositions(sumOfCompostions);
				// Copying here throws away any earlier expansion of this record.
				compAsset.cloneCompositionToExpandedCompositions();
			}
		}
	}

	// Replaces each constituent that is a composite with that composite's expanded constituents.
	// Each one is scaled by the constituent's weight over the composite's sum and added to any
	// weight already held. For example, 60 of C, where C holds A 30 and B 10 (sum 40), gives A 45
	// and B 15; an existing A 5 becomes 50. Returns true if at least one constituent was expanded.
	static boolean expandCompositions(Map<String, CompositeAssetInfo> allCompInfos, CompositeAssetInfo compInfo) {
		boolean expanded = false;
		// Expansion always starts again from the direct compositions, so calling this twice does
		// not expand twice.
		compInfo.cloneCompositionToExpandedCompositions();// by default,expand
		Set<String> componentNames = compInfo.getCompositionNames();
		for (String component : componentNames) {
			Double weight = compInfo.getExpandedComposition(component);
			Double adjWeight = weight;
			if (compInfo.getComponentCompsiteAssets().contains(component)) {
				expanded = true;
				CompositeAssetInfo componentComposite = allCompInfos.get(component);
				for (String assetName : componentComposite.getExpandedCompositionNames()) {
					Double origWeight = componentComposite.getExpandedComposition(assetName);
					// Particular care is required here when short position exists, division by zero or negative composition should not happen.
					adjWeight = origWeight * weight / componentComposite.getSumOfCompositions();
					if (compInfo.getExpandedCompositionNames().contains(assetName)) {
						adjWeight += compInfo.getExpandedComposition(assetName);
					}
					compInfo.addToExpandedCompositions(assetName, adjWeight, false);
				}
				// The composite itself is removed once its parts have been added.
				compInfo.removeExpandedComposition(component);
			}
		}
		return expanded;
	}

	// Reads the file line by line with a small state machine. A name line closes the previous
	// record and starts a new one. The header line switches to constituent mode. Known property
	// names are added to the current record in either mode. In constituent mode other lines become
	// asset values, and outside it they are warned about. Returns false for a null stream, for an
	// I/O failure and for a self-referencing constituent when handleFatalError throws.
	boolean parse(Map<String, CompositeAssetInfo> compAssetInfos, String filePath, InputStream is, String delimiter, String comment_symbols) {
		if (is == null) {
			handleWarning("The input stream for " + filePath + " is null.");
			return false;
		}

		boolean parseSuccess = true;

		int lineNum = 0;
		try {
			// Cells may be quoted with double quotes, so a quoted cell can contain the delimiter.
			LineParser lp = new LineParser(is, null, numberPattern_);
			lp.setDelimiter(delimiter);
			lp.setTextQualifier("\"");
			DelimitedLine dl;
			CompositeAssetInfo compAssetInfo = null;
			boolean readAssetValue = false;
			while ((dl = lp.getNextLine()) != null) {
				lineNum++;
				// The trimmed text is only used in messages; prefix checks use the lower-cased
				// line, which is not trimmed, so leading spaces stop a match.
				String origLine = dl.getLine().trim();
				String line = dl.getLine().toLowerCase();
				// Leaving constituent mode before LineInfo is built makes the name line parse as a
				// property and not as an asset value.
				if (line.startsWith(COMPOSITE_ASSET_NAME))
					readAssetValue = false;

				// Blank lines and lines starting with the comment symbols are skipped; the symbols
				// are compared against the lower-cased line.
				if (line.length() > 0 && (comment_symbols == null || !line.startsWith(comment_symbols))) {
					LineInfo origLineInfo;
					try {
						// A value that cannot be parsed as a number keeps the raw text; validation
						// later warns about it and drops that line.
						origLineInfo = new LineInfo(dl, delimiter, lineNum, readAssetValue);
					} catch (NumberFormatException nfe) {
						// the value is kept as text, so that validation warns about it and drops it
						origLineInfo = new LineInfo(dl.getCellTrim(0), dl.getCellTrim(1));
						origLineInfo.lineNum = lineNum;
					}
					// Lines whose first cell is empty are ignored.
					if (origLineInfo.getName() == null || origLineInfo.getName().length() == 0)
						continue;
					if (line.startsWith(COMPOSITE_ASSET_NAME.toLowerCase())) {
						if (compAssetInfo != null && compAssetInfo.getId() != null) {
							// A record with no constituent lines, usually because the header line
							// is missing, is warned about and dropped. Otherwise it is stored, and
							// a duplicate id is warned about.
							if (compAssetInfo.getNumAssetValues() == 0) {
								// The line starting the asset values must come before the individual asset lines.
								// If the individual asset lines come after "Composite Asset Name" or any composite property lines
								// without it, no asset values are read, so we just warn to skip the CompositeAsset.
								handleWarning(compAssetInfo.getId() + " starting at Line "
										+ compAssetInfo.getPropertyInfos().get(COMPOSITE_ASSET_NAME).getLineNum()
										+ " has NO composition asset values. Check whether the line " + VALID_LINE_ASSETVALUES.toString()
										+ " exists to indicate the start of parsing of asset values in the file \"" + filePath + "\".");
							} else {
								addNewCompositeAssetInfo(compAssetInfos, compAssetInfo, filePath);
							}
						}
						// Every record starts with the configured unit, and its name line becomes
						// its first property.
						compAssetInfo = new CompositeAssetInfo(compositesUnit);

						if (!compAssetInfo.addProperty(origLineInfo))
							handleWarning("Skip the duplicate property at Line " + lineNum + " for property \"" + origLineInfo.getName() + "\" in the file \""
									+ filePath + "\".");
						continue;
					} else if (matchStartLineAssetValues(origLineInfo.getName().toLowerCase())) {
						readAssetValue = true;
						continue;

					} else if (propTypesFromFile.keySet().contains(origLineInfo.getName().toLowerCase())) {
						// Property lines are recognised before the constituent check, so a
						// constituent whose name equals a property name is stored as a property.
						if (compAssetInfo == null) {
							handleWarning(
									"\"Composite Asset Name\" requires to be specified first. Ignore Line " + lineNum + " : " + origLine + " in the file \""
											+ filePath + "\".");
						} else if (!compAssetInfo.addProperty(origLineInfo))
							handleWarning("Skip the duplicate property at Line " + lineNum + " for property " + origLineInfo.getName() + " in the file \""
									+ filePath + "\".");
					}

					else if (readAssetValue) {
						// A constituent line before any name line is ignored with a warning; one
						// under a record without an id is ignored silently.
						if (compAssetInfo == null) {
							handleWarning(
									"\"Composite Asset Name\" requires to be specified first. Ignore Line " + lineNum + " : " + origLine + " in the file \""
											+ filePath + "\".");
						} else if (compAssetInfo.getId() != null) {
							// A record that lists itself is fatal. If the error handler throws,
							// parsing ends with false; otherwise only that line is skipped.
							if (compAssetInfo.getId().equals(origLineInfo.getName())) {
								try {
									handleFatalError("The composite Asset " + compAssetInfo.getId()
											+ " cannot have itself as one constituent. Abort processing at Line " + lineNum + " in the file \"" + filePath
											+ "\".");
								} catch (DAOProcessingException daoe) {
									return false;
								}
							} else
								if (!compAssetInfo.addAssetValue(origLineInfo))
									handleWarning("Skip the duplicate asset " + origLineInfo.getName() + " for the CompositeAsset \"" + compAssetInfo.getId()
											+ "\" at Line " + lineNum + " in the file \"" + filePath + "\".");
						}
					} else {
						// Outside constituent mode, a line that is not a known property is warned
						// about and ignored.
						handleWarning("Unknown property or No \"Asset Values\" to parse for asset-value pairs. Ignore Line " + lineNum + " : " + line
								+ " in the file \"" + filePath + "\".");
					}
				}
			}

			// The last record has no following name line to close it, so it is stored here.
			if (compAssetInfo != null && compAssetInfo.getId() != null) {
				addNewCompositeAssetInfo(compAssetInfos, compAssetInfo, filePath);
			}

		} catch (IOException ioe) {
			// Records parsed before the I/O failure stay in the map, but the result is false.
			try {
				handleError("I/O error : " + ioe.getMessage() + " while reading after the line " + lineNum + " in the file \"" + filePath + "\"");
			} catch (DAOProcessingException daoe) {
				daoe.printStackTrace();
			}
			parseSuccess = false;
		}

		return parseSuccess;

	}

	// Reference created by process, or null before process has run.
	public ExternalReference getExternalReference() {
		return daoRef_;
	}

	public DataProvider getDataProvider() {
		return dataProvider_;
	}

	// Replaces the processing info used for logging counts and timing.
	public void setProcessingInfo(ProcessingInfo pi) {
		pi_ = pi;
	}

	// The given properties become defaults of a new Properties object, so getProperty falls back
	// to them; the reference, if present, gets the new object.
	public void setProperties(Properties props) {
		props_ = new Properties(props);
		if (daoRef_ != null)
			daoRef_.setReferenceProperties(props_);
	}

	// The first record with a given id is kept; later ones are warned about with the line number
	// of their name line.
	private void addNewCompositeAssetInfo(Map<String, CompositeAssetInfo> all, CompositeAssetInfo newComp, String importedFile) {
		if (all.containsKey(newComp.getId())) {
			handleWarning("Ignore Non-unique Composite Asset ID " + newComp.getId() + " starting at Line "
					+ newComp.getPropertyInfos().get(COMPOSITE_ASSET_NAME.toLowerCase()).getLineNum() + " in the file \"" + importedFile + "\".");

		} else {
			all.put(newComp.getId(), newComp);
		}
	}

	// Tests only the text passed in, which in parse is the line's first cell, lower-cased.
	static boolean matchStartLineAssetValues(String line) {
		Matcher matcher = VALID_LINE_ASSETVALUES.matcher(line);
		return matcher.find();
	}

	// Resolves a constituent name to an asset. It tries the cache first, then the identifier map
	// or workspace. For a name not known as a composite, it may then search the workspace with
	// findAsset when lookup is on. An unresolved name that is not a composite is dropped with a
	// warning when warnings are on. For any resolved name, or a composite name, a value that is
	// not a number makes the result null with a warning. New hits are cached in foundSimpleAssets.
	Asset validateAssetValue(Workspace ws, Map<String, Asset> foundSimpleAssets, String compAssetName, String resourceFile, LineInfo assetValue, AssetMap map,
			boolean lookupMissingAsset, boolean missingAssetWarn, boolean isPreprocess) {
		boolean mappingfound = false;
		// A cache hit leaves mappingfound false.
		Asset a = foundSimpleAssets.get(assetValue.getName());
		if (a == null) {
			if (map != null)
				a = map.getAssetMapping(assetValue.getName());
			else
				a = ws.getAsset(assetValue.getName());

			if (a != null) {
				foundSimpleAssets.put(assetValue.getName(), a);
			}
			if (a != null) {
				mappingfound = true;
			}
		}
		// Composite names from the same file are not searched for, since they are created by this
		// import.
		if (a == null && !assetValue.isCompositeAsset()) {
			if (lookupMissingAsset) {
				if (map != null)
					a = ws.findAsset(assetValue.getName(), map);
				else {
					a = ws.findAsset(assetValue.getName());
				}
				if (a != null) {
					foundSimpleAssets.put(assetValue.getName(), a);
				}
			}
			if (a == null && missingAssetWarn) {
				handleWarning("Drop the Asset not present in the workspace : " + assetValue.getName() + ", line " + assetValue.getLineNum()
						+ " for CompositeAsset \"" + compAssetName + "\" in the file \"" + resourceFile + "\".");
			}
		} else {
			// The value must parse as a Double even for a composite name; otherwise the line is
			// dropped.
			String value = assetValue.getValue();
			try {
				new Double(value);
			} catch (NumberFormatException ne) {
				handleWarning("Drop the Asset " + assetValue.getName() + " with the invalid value : \"" + value + "\", line " + assetValue.getLineNum()
						+ " for CompositeAsset \"" + compAssetName + "\" in the file \"" + resourceFile + "\".");
				a = null;
			}
		}
		// Data providers are notified only while no strict preProcess has run yet, the "All Map"
		// is selected and the first lookup found nothing.
		if (!(preProcessCalledBeforeProcess)) {
			if (allmapselected) {
				if (!mappingfound)
					ws.notifyDataProviders();
			}
		}

		return a;
	}

	// Same as the full overload, with the last argument set to false.
	Asset validateAssetValue(Workspace ws, Map<String, Asset> foundSimpleAssets, String compAssetName, String resourceFile, LineInfo assetValue, AssetMap map,
			boolean lookupMissingAsset, boolean missingAssetWarn) {
		return validateAssetValue(ws, foundSimpleAssets, compAssetName, resourceFile, assetValue, map, lookupMissingAsset, missingAssetWarn, false);

	}

	// Checks each property of a record against propTypesFromFile and warns about unknown names and
	// invalid values. Only a valid property removes its name from the required set. A required
	// property with a bad value is therefore reported both as invalid and as missing. Returns
	// false if any warning was raised.
	boolean validatePropertiesInFile(CompositeAssetInfo compAssetInfo, String resourceFile) {
		boolean valid = true;
		Set<String> unprocessedReqProps = new HashSet<String>(requiredPropsFromFile);
		Map<String, LineInfo> properties = compAssetInfo.getPropertyInfos();
		for (String propName : properties.keySet()) {
			LineInfo propInfo = properties.get(propName);
			String propValue = propInfo.getValue();
			DAOPropertyType dt = propTypesFromFile.get(propName.toLowerCase());
			if (dt == null) {
				handleWarning("Unsupported property \"" + propName + "\" for CompositeAsset \"" + compAssetInfo.getId() + "\"\" at Line " + propInfo.getLineNum()
						+ " in the file \"" + resourceFile + "\".");
				valid = false;
			} else if (!dt.isValidPropertyValue(propValue)) {
				handleWarning("Invalid value \"" + propValue + "\" for property \"" + propName + "\" for CompositeAsset \"" + compAssetInfo.getId()
						+ "\"\" at Line " + propInfo.getLineNum() + " in the file \"" + resourceFile + "\".");
				valid = false;
			} else {
				unprocessedReqProps.remove(propName);
			}
		}

		// All missing required names go into one warning for the record.
		if (unprocessedReqProps.size() > 0) {
			StringBuffer msg = new StringBuffer("Missing required properties : ");
			Iterator<String> it = unprocessedReqProps.iterator();
			if (it.hasNext()) {
				String prop = it.next();
				msg.append("\"");
				msg.append(prop);
				msg.append("\"");
				while (it.hasNext()) {
					prop = it.next();
					msg.append(", ");
					msg.append("\"");
					msg.append(prop);
					msg.append("\"");
				}
			}
			msg.append(" for CompositeAsset \"" + compAssetInfo.getId() + "\"");
			msg.append(" in the file \"" + resourceFile + "\".");
			handleWarning(msg.toString());
			valid = false;

		}

		return valid;
	}

	// Opens the url from the configuration; the factory gets the whole properties object and the
	// url key. A missing url, a malformed url, a missing file or any other I/O failure is reported
	// as fatal. When the handler does not throw, null is returned.
	InputStream getInputStreamFromResource() throws DAOProcessingException {
		InputStream is = null;
		String resource = props_.getProperty(PROP_RES_URL);

		if (resource == null) {
			handleFatalError("The url for the imported file is not specified");
			return is;
		}
		// The factory chooses the decompression from the resource itself, so compressed and plain
		// files are read the same way.
		try {
			is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_RES_URL);
		} catch (MalformedURLException e) {
			handleFatalError("Invalid url : \"" + resource + "\"");
		} catch (FileNotFoundException e) {
			handleFatalError("Cannot find the file at the url : \"" + resource + "\"");
		} catch (IOException e) {
			handleFatalError("Cannot open url : \"" + resource + "\"");
		}
		return is;
	}

}
