/*
 * Loads composite assets (funds and their holdings) from pipe-delimited flat files into a
 * Workspace. An identifier file creates each composite asset with its identifier mappings, and a
 * constituent file fills each composite's "Composition of" group, flattening nested composites. An
 * attribute file fills asset sets and numeric or text groups, and an optional next-period
 * attribute file supplies next-period prices from which period returns are computed. preProcess
 * runs the same pipeline with isPreProcess_ true, which skips most workspace writes and records
 * problems by clearing preProcessSuccess_; createDataElements() does the real load. The steps
 * share instance fields, so their order matters: the filter file comes before the identifier file,
 * which comes before the constituent file (compAssetIds, idmDate_), then the attribute file, then
 * the next-period file.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.CompositeGroup;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ITextGroup;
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
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Data access object that turns the configured files into workspace assets, groups and sets. It
 * relies on inherited state (props_, workspace_, createdObjects_, currency and price maps) and on
 * inherited error and warning counters and helpers.
 */
public class AxiomaETFDAO extends AxiomaMasterBaseDAO {

	/**
	 * Keys looked up in the supplied Properties. The three url-* keys here are listed in propsReq
	 * as required; the others are optional.
	 */
	public static final String PROP_REQ_URL = "url-idm";
	public static final String PROP_REQ_ATT_URL = "url-att";
	public static final String PROP_REQ_CST_URL = "url-cst";
	public static final String PROP_OPT_FILTER_URL = "filter-file";
	public static final String PROP_OPT_FILTER_TYPE = "filter-type";
	public static final String PROP_OPT_FILTER_ID_MAP = "filter-id-map";
	public static final String PROP_OPT_NEXT_PERIOD_ATT_FILE = "url-next-att";
	public static final String PROP_OPT_NEXT_PERIOD_CURRENCY_URL = "url-next-currency";
	public static final String PROP_OPT_ON_ERROR = "on-error";
	public static final String PROP_OPT_SAVE_REFERENCE = "save-reference";
	public static final String PROP_OPT_URL_CORPORATE_ACTIONS = "url-corp-actions";
	public static final String RETURNS_STRATEGY = "returns-strategy-id";
	public static final String PRICE_GROUP = "price-group";

	/**
	 * Maps each accepted property key to its value type. It is passed to the base constructor
	 * together with the required, third-argument and optional label maps.
	 */
	private static final Map<String, DAOPropertyType> propTypes = new HashMap<String, DAOPropertyType>();
	static {

		propTypes.put(PROP_REQ_URL, DefaultTypes.URL);
		propTypes.put(PROP_REQ_ATT_URL, DefaultTypes.URL);
		propTypes.put(PROP_REQ_CST_URL, DefaultTypes.URL);

		// "urlCurrency" has no constant; the same literal is reused in propsOpt and in the
		// getCurrencyMap call in parseIdmV3, so all three must stay in step.
		propTypes.put("urlCurrency", DefaultTypes.URL);
		propTypes.put(PROP_OPT_FILTER_URL, DefaultTypes.URL);
		propTypes.put(PROP_OPT_FILTER_TYPE, DefaultTypes.FILE_FILTER_TYPE);
		propTypes.put(PROP_OPT_FILTER_ID_MAP, DefaultTypes.AXIOMA_MASTER_COLUMN_ID_TYPE);
		propTypes.put(PROP_OPT_NEXT_PERIOD_ATT_FILE, DefaultTypes.URL);
		propTypes.put(PROP_OPT_NEXT_PERIOD_CURRENCY_URL, DefaultTypes.URL);
		propTypes.put(PROP_OPT_ON_ERROR, DefaultTypes.WARN_FATAL_ERROR_ACTION);
		propTypes.put(PROP_OPT_SAVE_REFERENCE, DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_URL_CORPORATE_ACTIONS, DefaultTypes.URL);
		propTypes.put(RETURNS_STRATEGY, DefaultTypes.ANY_STRING);
		propTypes.put(PRICE_GROUP, DefaultTypes.ANY_STRING);
		propTypes.put("http-authentication", DefaultTypes.HTTP_AUTH);
		propTypes.put("http-username", DefaultTypes.ANY_STRING);
		propTypes.put("http-password", DefaultTypes.HTTP_PWD);
		propTypes.put("http-headers", DefaultTypes.ANY_STRING);

	}

	/**
	 * A LinkedHashMap keeps the labels in insertion order, so iteration yields identifier,
	 * attribute, then constituent.
	 */
	private static final Map<String, String> propsReq;

	static
	{
		propsReq = new LinkedHashMap<String, String>();
		propsReq.put(PROP_REQ_URL, "Identifier URL");
		propsReq.put(PROP_REQ_ATT_URL, "Attribute URL");
		propsReq.put(PROP_REQ_CST_URL, "Constituent URL");
	}

	/**
	 * Left empty and passed as the third constructor argument.
	 */
	private static final Map propsRes;

	static
	{
		propsRes = new LinkedHashMap();
	}

	private static final Map<String, String> propsOpt;

	static
	{
		propsOpt = new LinkedHashMap<String, String>();
		propsOpt.put("urlCurrency", "Currency URL");
		propsOpt.put(PROP_OPT_FILTER_URL, "Filter URL");
		propsOpt.put(PROP_OPT_FILTER_TYPE, "Filter Action Type");
		propsOpt.put(PROP_OPT_FILTER_ID_MAP, "Filter Identifier Column");
		propsOpt.put(PROP_OPT_NEXT_PERIOD_ATT_FILE, "Next Period Attribute URL");
		propsOpt.put(PROP_OPT_NEXT_PERIOD_CURRENCY_URL, "Next Period Currency URL");
		propsOpt.put(PROP_OPT_URL_CORPORATE_ACTIONS, "Corporate Actions URL");
		propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
		propsOpt.put(PROP_OPT_SAVE_REFERENCE, "Save Reference");
		propsOpt.put("http-authentication", "Http Authentication Type");
		propsOpt.put("http-username", "Http User Name");
		propsOpt.put("http-password", "Http Password");
		propsOpt.put("http-headers", "Http Headers");

	}

	private static final Map<String, String> propsDep;

	static
	{
		propsDep = new LinkedHashMap<String, String>();
	}

	/**
	 * Header names are matched with case-sensitive equals against the identifier file's #Columns
	 * line; any other header is treated as an asset map name.
	 */
	public static String DESCRIPTION = "Description";
	private static final String COUNTRY = "Country";
	private static final String CURRENCY = "Currency";

	private static final String CUSIP_IDENTIFIER_COLUMN = "CUSIP";
	/**
	 * Identity of the asset map that receives the first eight characters of every value in the
	 * CUSIP column.
	 */
	private static final String CUSIP_8_MAP_ID = "8 Digit CUSIP";

	/**
	 * Header names expected in the constituent file; the first header must be COMPOSITE_AXIOMAID
	 * or the file is rejected.
	 */
	private static String COMPOSITE_AXIOMAID = "Composite AxiomaID";
	private static String CONSTITUENT_AXIOMAID = "Constituent AxiomaID";
	private static String CONSTITUENT_AXIOMAID_WEIGHT = "Weight";
	/**
	 * Attribute columns with this exact name go to updateHistoricalBetaGroup instead of the
	 * generic numeric path.
	 */
	private static String HISTORICAL_BETA_GROUP = "Historical Beta";
	private static String ATTRIBUTE_TYPE = "Attribute";
	private static final String ATTRIBUTE_CURRENCY_COLUMN = "Currency";

	/**
	 * The filter-id-map value that is rewritten to the header spelling "AxiomaID" before headers
	 * are compared.
	 */
	private static final String FILTER_MAP_AXIOMAID = "AXIOMA ID";

	/**
	 * The asset id is read from cell 0; getIdmColumnInfo rejects an identifier file whose first
	 * header is not "AxiomaID".
	 */
	private static final int AXIOMA_ID_POSITION = 0;

	private ProcessingInfo pi_;
	private DAOReference daoRef_;
	private SimpleDataProvider dataProvider_;
	private Date idmDate_;

	/**
	 * True while validating; in that mode assets, weights and attribute values are not written,
	 * and failures clear preProcessSuccess_.
	 */
	private boolean isPreProcess_;
	private boolean bdebug_;

	private String delimiter_ = "|";
	/**
	 * Cell indices of the description, country and currency columns, set from the identifier
	 * header; each stays 0 if the header lacks that column.
	 */
	private int descidx_;
	private int cntidx_;
	private int curidx_;
	/**
	 * One entry per identifier column, parallel to the cells of each data row. A row with a
	 * different cell count is skipped.
	 */
	private ArrayList<IdmColumnInfo> colinfos_;
	private AttColInfo[] attColInfos_;
	private AttColInfo[] nextPdAttColInfos_;
	private SimpleDateFormat sdf_;
	private String filterType_;
	private String filterMapId_;
	/**
	 * Constituent-file column indices found by getCstColumnDetails; a header that lacks a name
	 * leaves its index at its earlier value.
	 */
	private int cstCompAxiomaIdIndex_;
	private int cstConstAxiomaIdIndex_;
	private int cstConstAxiomaIdWeight_;
	/**
	 * Index of the identifier column whose values are checked against filterdata; -1 means no
	 * header matched and filtering is off.
	 */
	private int filtercolumnId_ = -1;
	/**
	 * Index of the "Currency" column in the last attribute header parsed; getConvertedValue reads
	 * each row's currency code from it.
	 */
	private int attCurrencyColumn_;
	private Set<String> filterdata;
	private boolean currencyFileExists_;
	/**
	 * Composite id to (constituent id to weight as a fraction). It is built by parseCstV3 and
	 * flattened before being written to groups; parseAttV3 resets it.
	 */
	private Map<String, Map<String, Double>> compositeConstituentWeightMap;
	/**
	 * Assets seen in the current and next attribute files; both are handed to
	 * CalculateCumulativeReturns.
	 */
	private Set<Asset> currentPeriodAssetSet_;
	private Set<Asset> nextPeriodAssetSet_;
	private Map<String, AxiomaCurrencyObjects> currencyMap_;
	private Map<String, AxiomaCurrencyObjects> nextPeriodCurrencyMap_;
	/**
	 * Composite ids seen in the identifier file. During preprocessing every row id is recorded;
	 * during the load only rows that pass the filter are recorded.
	 */
	private Set<String> compAssetIds;
	/**
	 * Cleared by any validation failure; preProcess returns it.
	 */
	private boolean preProcessSuccess_;
	private Map<Asset, String> nextPeriodAssetCurrencyMap_;

	public AxiomaETFDAO() {

		super(propTypes, propsReq, propsRes, propsOpt);

	}

	/**
	 * Imports from this DAO cannot be rolled back.
	 */
	public boolean supportsRollBack() {
		return false;
	}

	/**
	 * Before any load has run, createdObjects_ is null and the base class list is returned
	 * instead.
	 */
	@Override
	public List<WorkspaceElement> getCreatedObjects() {

		return (createdObjects_ == null ? super.getCreatedObjects() : createdObjects_);

	}

	/**
	 * Stores the inputs, derives the return strategy and price group, then runs the whole parse in
	 * preprocess mode to validate the files. A DAOProcessingException inside createDataElements
	 * surfaces as a RuntimeException rather than a false return.
	 */
	@Override
	public boolean preProcess(Properties props, Workspace ws, ProcessingInfo pi) {

		long start = System.currentTimeMillis();

		preProcessSuccess_ = true;

		String strategy;

		props_ = props;
		workspace_ = ws;
		pi_ = pi;

		if (pi_ != null) {
			setTargetLogger(pi_.getLogger());
		}

		strategy = props_.getProperty(RETURNS_STRATEGY);

		// With no returns-strategy-id property, GROSS_RETURN is used.
		returnsStrategy = strategy != null ? AssetReturnStrategy.getAssetReturnStrategy(strategy)
				: AssetReturnStrategy.GROSS_RETURN;

		// A blank value or "DOLLAR" in any case becomes "Price". For example "dollar" gives
		// "Price", while "Local" is kept as given.
		priceGroupId = props_.getProperty(PRICE_GROUP);
		if (StringUtils.isBlank(priceGroupId) || StringUtils.equalsIgnoreCase(priceGroupId, "DOLLAR"))
			priceGroupId = "Price";

		AssetProvider assetProvider = workspace_.getAssetProvider();

		// An existing DbMasterProviderDAO provider only produces a warning and a failed result;
		// parsing still runs below.
		if (assetProvider != null && assetProvider instanceof DbMasterProviderDAO) {
			StringBuilder sb = new StringBuilder();
			sb.append("User is trying to import Flat File Data while currently being connected to a Derby Data.");
			handleWarning(sb.toString());
			preProcessSuccess_ = false;
		}

		if (pi_ != null) {

			// The counters recorded here are overwritten by createDataElements, which resets them
			// and records its own totals.
			pi_.setErrors(super.getErrorCount());
			pi_.setWarnings(super.getWarningCount());
			pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000.0);

		}

		createDataElements(true);

		return preProcessSuccess_;

	}

	/**
	 * Parses nothing. It repeats the strategy and price-group setup so they hold even without
	 * preProcess, then registers a SimpleDataProvider backed by a new DAOReference with the
	 * workspace.
	 */
	@Override
	public void process(Properties props, Workspace ws, ProcessingInfo pi) throws DAOProcessingException {

		String strategy;

		props_ = props;
		workspace_ = ws;
		pi_ = pi;


		strategy = props_.getProperty(RETURNS_STRATEGY);
		returnsStrategy = strategy != null?AssetReturnStrategy.getAssetReturnStrategy(strategy): AssetReturnStrategy.GROSS_RETURN;
		priceGroupId = props_.getProperty(PRICE_GROUP);
		if (StringUtils.isBlank(priceGroupId) || StringUtils.equalsIgnoreCase(priceGroupId, "DOLLAR"))
			priceGroupId = "Price";

		daoRef_ = new DAOReference(props_, this.getClass().getName(), false);
		dataProvider_ = new SimpleDataProvider(this, daoRef_, true, false);

		workspace_.addDataProvider(dataProvider_);
	}

	/**
	 * Runs the full load, not preprocessing, and returns the objects it created.
	 */
	@Override
	public Collection createDataElements() {
		createDataElements(false);
		return getCreatedObjects();
	}

	/**
	 * Runs the pipeline: validate properties, filter, identifier, constituent, attribute, then
	 * next-period files. Each later step reads fields filled by earlier ones.
	 */
	public void createDataElements(boolean isPreProcess) {
		long start = System.currentTimeMillis();

		InputStream is = null;

		isPreProcess_ = isPreProcess;

		// Each run starts a fresh list, so getCreatedObjects reports only this run's objects.
		createdObjects_ = new ArrayList();

		super.resetErrorWarningCount();

		bdebug_ = isDebugEnabled();

		// Format used by getDate for every "#DataDate: " header.
		sdf_ = new SimpleDateFormat("yyyy-MM-dd");

		try {
			try {
				super.validateProperties(props_);

				if (pi_ != null)
					setTargetLogger(pi_.getLogger());

				// Each process method opens and closes its own stream; the local is stays null
				// here.
				processFilterFile(is);

				processIdmFile(is);

				handleAxiomaWarning("Done processing identifier file", isPreProcess_, bdebug_);

				processCstFile(is);

				handleAxiomaWarning("Done processing constituents file", isPreProcess_, bdebug_);

				processAttFile(is);

				handleAxiomaWarning("Done processing attribute file", isPreProcess_, bdebug_);

				String atturl = props_.getProperty(PROP_REQ_ATT_URL);
				String corpactionurl = props_.getProperty(PROP_OPT_URL_CORPORATE_ACTIONS);
				String nextatturl = props_.getProperty(PROP_OPT_NEXT_PERIOD_ATT_FILE);

				// Default period dates are derived from the attribute URLs; outside preprocessing
				// they are replaced below when next-period data is configured.
				dateStr_ = getDateStamp(atturl);
				nextDateStr_ = getDateStamp(nextatturl);

				// When next period data exists, the corporate action files give the start
				// and end dates.
				if (nextatturl != null && !isPreProcess_) {
					Pair<String, String> startEndDates = processCorporateActionFiles(props_, false);
					dateStr_ = startEndDates.getLeft();
					nextDateStr_ = startEndDates.getRight();
				}


				// The group is created only when absent, because getNextPeriodCumRtn writes to it
				// by this exact name.
				if (nextatturl != null && !isPreProcess_ && workspace_.getGroup("Next Period Price") == null) {
					Group nextPeriodPrice = new SimpleGroup(workspace_, "Next Period Price",
							"Unadjusted Closing Price for " + nextDateStr_, null, Unit.PRICE);
					((List) createdObjects_).add(nextPeriodPrice);
				}

				// Does nothing unless url-next-att is set.
				processNextAttFile(is);


			} catch (MalformedURLException e) {
				throw new DAOProcessingException("invalid url: " + e.getMessage());
			} catch (IOException e) {
				throw new DAOProcessingException("io error: " + e.getMessage());
			} catch (Exception e) {
				throw new DAOProcessingException(e.getMessage());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ioe) {
						handleFatalError(ioe.getMessage());
					}
				}

				if (pi_ != null) {
					pi_.setErrors(super.getErrorCount());
					pi_.setWarnings(super.getWarningCount());

					pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000.0);
				}
			}
		} catch (DAOProcessingException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}

	}

	/**
	 * Parses the optional next-period attribute file. If the provider reference for
	 * AxiomaRiskModelDAO is active, it is changed for the parse and restored afterwards.
	 */
	private void processNextAttFile(InputStream is)
			throws IOException, MalformedURLException, DAOProcessingException {

		boolean pvdrRefActive = false;
		String nextatturl = props_.getProperty(PROP_OPT_NEXT_PERIOD_ATT_FILE);

		if (nextatturl != null) {
			is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_OPT_NEXT_PERIOD_ATT_FILE);
			notifyPropertyResourceAccess(PROP_OPT_NEXT_PERIOD_ATT_FILE, nextatturl);
			pvdrRefActive = getProviderActiveReferenceStatus(AxiomaRiskModelDAO.class);
			if (pvdrRefActive) {
				changeProviderReferenceStatus();
			}
			parseNextPeriodAttV3(is);
			restoreProviderActiveReferenceStatus(pvdrRefActive);

			dependencyPvdr_ = null;
			is.close();
			handleAxiomaWarning("Done processing next period attribute file", isPreProcess_, bdebug_);
		}

	}

	/**
	 * Loads filter values only when a filter URL is set. A missing type or "NONE" produces a
	 * warning, fails preprocessing and leaves filtering off.
	 */
	private void processFilterFile(InputStream is) throws IOException, DAOProcessingException {

		String filterfileurl_ = (props_.getProperty(PROP_OPT_FILTER_URL));

		if(filterfileurl_ != null){
			filterType_ = props_.getProperty(PROP_OPT_FILTER_TYPE);

			if (filterType_ == null || filterType_.equalsIgnoreCase("NONE")) {
				handleAxiomaWarning(
						"Invalid filter type selection. Filter file " + filterfileurl_ + " will be ignored.",
						isPreProcess_, bdebug_);
				preProcessSuccess_ = false;
				return;
			}

			filterMapId_ = props_.getProperty(PROP_OPT_FILTER_ID_MAP);

			// The selectable label differs from the header text, so it is mapped to the name that
			// checkForFilterColumnMatch compares against.
			if (FILTER_MAP_AXIOMAID.equals(filterMapId_)) {
				filterMapId_ = "AxiomaID";
			}
			is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_OPT_FILTER_URL);
			notifyPropertyResourceAccess(PROP_OPT_FILTER_URL, filterfileurl_);
			parseFilterFile(is);
			is.close();
		}
	}

	/**
	 * The try/finally closes the identifier stream even when parsing throws.
	 */
	@SuppressWarnings("resource")
	private void processIdmFile(InputStream is) throws DAOProcessingException, IOException, MalformedURLException {


		boolean pvdrRefActive = false;
		String idmurl_ = (props_.getProperty(PROP_REQ_URL));
		is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_REQ_URL);
		try {
			notifyPropertyResourceAccess(PROP_REQ_URL, idmurl_);
			pvdrRefActive = getProviderActiveReferenceStatus(AxiomaMasterDAO.class);
			if (pvdrRefActive) {
				changeProviderReferenceStatus();
			}


			// The provider reference status is changed only around this parse.
			parseIdmV3(is);

			restoreProviderActiveReferenceStatus(pvdrRefActive);
			dependencyPvdr_ = null;
		} finally {
			is.close();
		}

	}

	/**
	 * Parses the constituent file after the identifier file, because composites and compAssetIds
	 * must already exist.
	 */
	private void processCstFile(InputStream is) throws DAOProcessingException, IOException, MalformedURLException {

		String csturl_ = (props_.getProperty(PROP_REQ_CST_URL));
		is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_REQ_CST_URL);
		notifyPropertyResourceAccess(PROP_REQ_CST_URL, csturl_);

		parseCstV3(is);
		is.close();
	}

	/**
	 * Parses the attribute file, changing the AxiomaRiskModelDAO provider reference around the
	 * parse and closing the stream in finally.
	 */
	private void processAttFile(InputStream is) throws DAOProcessingException, IOException, MalformedURLException {

		boolean pvdrRefActive = false;
		String atturl_ = (props_.getProperty(PROP_REQ_ATT_URL));
		is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_REQ_ATT_URL);
		try {
			notifyPropertyResourceAccess(PROP_REQ_ATT_URL, atturl_);
			pvdrRefActive = getProviderActiveReferenceStatus(AxiomaRiskModelDAO.class);
			if (pvdrRefActive) {
				changeProviderReferenceStatus();
			}
			parseAttV3(is);
			restoreProviderActiveReferenceStatus(pvdrRefActive);
			dependencyPvdr_ = null;
		} finally {
			is.close();
		}

	}

	/**
	 * Parses the text after the 11-character "#DataDate: " prefix with sdf_. On a parse error
	 * handleError is called; if it returns, null is returned.
	 */
	private Date getDate(String lineData) throws DAOProcessingException {
		String datestr = lineData.substring("#DataDate: ".length());
		Date date = null;
		try {
			date = sdf_.parse(datestr);
		} catch (ParseException e) {
			handleError("Error processing date string");
		}
		return date;
	}

	/**
	 * Each line with exactly one cell becomes a filter value, and duplicates collapse in the set.
	 * Lines with more cells are reported with a 1-based line number and ignored.
	 */
	private void parseFilterFile(InputStream is) throws DAOProcessingException, IOException {

		filterdata = new HashSet<String>();
		LineParser lp = new LineParser(is);
		lp.setDelimiter(delimiter_);
		DelimitedLine line;
		int lineNum = 1;

		while ((line = lp.getNextLine()) != null) {
			if (line.getNumCells() == 1) {
				filterdata.add(line.getCell(0));
			} else {
				handleAxiomaWarning("Invalid data at line " + lineNum + " in file " + props_.getProperty(PROP_OPT_FILTER_URL), isPreProcess_, bdebug_);
			}
			lineNum++;
		}

	}
	
	/**
	 * Composite to constituent ids, read from the constituent file only when filtering.
	 * getNestedComposites uses it to find composites held inside other composites.
	 */
	private Multimap<String, String> constituentMap = ArrayListMultimap.create();
	/**
	 * Identifier rows keyed by asset id, kept so filtered-out nested composites can be created
	 * after the main pass; a later row with the same id replaces an earlier one.
	 */
	private Map<String, DelimitedLine> idmData = new HashMap<String, DelimitedLine>();
	private Set<String> nestedComposites = new HashSet<String>();

	/**
	 * When both a constituent URL and a filter URL are set, the constituent file is read first
	 * with a plain "|" split to learn which composites hold which. The identifier rows are then
	 * parsed to create assets. Finally, any nested composite that the filter dropped is created,
	 * so composites that hold it can still resolve it.
	 */
	private void parseIdmV3(InputStream is) throws DAOProcessingException, IOException {

		
		// if filter enabled, gather composite/constituent map
		if (StringUtils.isNoneBlank(props_.getProperty(PROP_REQ_CST_URL),
				props_.getProperty(PROP_OPT_FILTER_URL))) {
			try (InputStream cstStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_,
					PROP_REQ_CST_URL)) {
				try (BufferedReader br = new BufferedReader(new InputStreamReader(cstStream))) {
					String str;
					while ((str = br.readLine()) != null) {
						if (str.startsWith("#"))
							continue;
						// Comment lines are skipped and rows with fewer than two fields are
						// ignored; field 0 is the composite and field 1 the constituent.
						String[] lineData = str.split("\\|");
						if (lineData.length >= 2)
							constituentMap.put(lineData[0], lineData[1]);
					}
				}
			}
		}
		
		// get currency map
		currencyMap_ = getCurrencyMap(props_, "urlCurrency",
				AxiomaETFDAO.PROP_REQ_URL, isPreProcess_);
		// When no currency map is loaded, prices are kept unconverted and classification
		// information is not built.
		currencyFileExists_ = (currencyMap_ != null);

		LineParser lp = new LineParser(is);
		lp.setDelimiter(delimiter_);
		DelimitedLine line;
		allUsedCurrencyCodes_ = new ArrayList<String>();
		compAssetIds = new HashSet<String>();

		while ((line = lp.getNextLine()) != null) {
			String lineData = line.getLine();
			if (lineData.startsWith("#DataDate: ")) {
				idmDate_ = getDate(lineData);
				if (currencyFileExists_) {
					createClassificationInformation(idmDate_);
				}
			} else if (lineData.startsWith("#CreationTimestamp")) {
			} else if (lineData.startsWith("#Columns: ")) {
				getIdmColumnInfo(line);
				filterColumnFound();
			} else if (lineData.startsWith("#Type: ")) {
				preProcessSuccess_ = false;
				handleFatalError(DAOMessages.getMessage(DAOMessages.VERIFY_FILE_FORMAT,
						props_.getProperty(PROP_REQ_URL)));
			} else {
				createAssetAndAddMapping(line, true);
				idmData.put(line.getCellTrim(0), line);
			}
		}
		
		// Runs after every row is read, so nested composites found on any row are covered. Passing
		// false stops another nested-composite search, which getNestedComposites already ran to
		// completion.
		for (String key : nestedComposites)
			if (workspace_.getAsset(key) == null && idmData.get(key) != null)
				createAssetAndAddMapping(idmData.get(key), false);
	}

	/**
	 * Warns when a filter is configured but no identifier header matched the filter column;
	 * filtercolumnId_ then stays -1 and no rows are filtered.
	 */
	private void filterColumnFound() throws DAOProcessingException {
		if (filterType_ != null && props_.getProperty(PROP_OPT_FILTER_URL) != null) {
			if (filtercolumnId_ == -1) {
				handleAxiomaWarning("Matching column not found for filtering. Ignoring filtering option.",
						isPreProcess_, bdebug_);
			}
		}
	}
	
	/**
	 * Intersects the composite keys with key's children, which yields the children that are
	 * themselves composites, and recurses into each. Set.add returns false for a child already
	 * recorded, which ends the recursion on cycles. Example: if A holds B and C and only B has
	 * constituents, then B is added and B's own children are checked next.
	 */
	private void getNestedComposites(String key) {
		Set<String> nested = Sets.intersection(constituentMap.keySet(), Sets.newHashSet(constituentMap.get(key)));
		for (String child : nested) {
			if (nestedComposites.add(child))
				getNestedComposites(child);
		}
	}

	/**
	 * Creates one composite asset from an identifier row and adds a mapping for each identifier
	 * column. In preprocessing, cell 0 only records the id and no asset is created, so the later
	 * cells map nothing. In a full load, a row the filter drops is skipped unless it is a nested
	 * composite.
	 */
	private void createAssetAndAddMapping(DelimitedLine line, boolean populateNestedComposites) throws DAOProcessingException {
		Asset asset = null;
		IdmColumnInfo colinfo;
		String colval;

		if (colinfos_.size() != line.getNumCells()) {
			handleAxiomaWarning("Missing columns in line " + line.getLine() + " in file "
					+ props_.getProperty(PROP_REQ_URL), isPreProcess_, bdebug_);
			return;
		}

		for (int i = 0; i < line.getNumCells(); i++) {
			colval = line.getCellTrim(i);
			if (isPreProcess_ && i == 0) {
				compAssetIds.add(colval);
			} else {
				colinfo = colinfos_.get(i);
				boolean filtermatch = checkIfPossibleFilterMatch(line);
				// Nested composites bypass the filter; without this, a composite held by an
				// included fund would be missing when constituents are resolved.
				if (shouldBeFilteredOut(filtermatch) && !nestedComposites.contains(line.getCellTrim(AXIOMA_ID_POSITION))) {
					return;
				}

				if (i == AXIOMA_ID_POSITION) {
					// Nested composites are looked up only during the main pass with a filter URL
					// set.
					if (StringUtils.isNotBlank(props_.getProperty(PROP_OPT_FILTER_URL)) && populateNestedComposites)
						getNestedComposites(colval);
					compAssetIds.add(colval);
					String assetCurrencyCode = line.getCellTrim(curidx_);
					asset = createCompositeAsset(colval, line.getCellTrim(descidx_), assetCurrencyCode);
				}
				addAssetMapping(line, asset, colinfo, colval);
			}
		}


	}

	/**
	 * Keeps every row when no filter column was found. Otherwise it drops a matching row under
	 * "EXCLUDE" and a non-matching row under "INCLUDE", using case-sensitive comparisons. Example:
	 * with INCLUDE and filter values {X}, a row whose filter cell is Y is dropped.
	 */
	private boolean shouldBeFilteredOut(boolean filtermatch) {
		if (filtercolumnId_ != -1) {
			if (filtermatch && filterType_.equals("EXCLUDE")) {
				return true;
			}

			if (!filtermatch && filterType_.equals("INCLUDE")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True only when a filter column exists and the row's trimmed cell in that column is one of
	 * the filter values.
	 */
	private boolean checkIfPossibleFilterMatch(DelimitedLine line) {

		if (filtercolumnId_ != -1) {
			String valInFilterColumn = line.getCellTrim(filtercolumnId_);
			if (filterdata.contains(valInFilterColumn)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the composition group before the asset that owns it, then places the asset in its
	 * currency group; both are recorded as created.
	 */
	private Asset createCompositeAsset(String assetId, String desc, String currencyCode) {
		Asset asset = new CompositeAsset(workspace_, assetId, desc, getCompositionGroup(assetId));
		addAssetToCurrencyGroupAndMetaGroup(asset, currencyCode, currencyFileExists_);
		((List) createdObjects_).add(asset);
		return (asset);
	}

	/**
	 * Adds a mapping from the identifier column's asset map to the asset. Ticker values get the
	 * country from cntidx_ appended by addCountry. Columns without a map and empty values are
	 * skipped. An IllegalArgumentException from addMapping becomes a warning instead of stopping
	 * the load.
	 */
	private void addAssetMapping(DelimitedLine line, Asset asset, IdmColumnInfo idmcolinfo, String assetId)
			throws DAOProcessingException {
		String newAssetId = assetId;
		AssetMap map = idmcolinfo.map;

		if (idmcolinfo.addCountry) {
			newAssetId = addCountry(newAssetId, line, cntidx_);
		}

		try {
			if ((asset != null) && (map != null) && !newAssetId.equals("")) {
				map.addMapping(asset, newAssetId);

				// CUSIP values are also stored under their first eight characters in the "8 Digit
				// CUSIP" map.
				if (map.getIdentity().equals(CUSIP_IDENTIFIER_COLUMN)) {
					map = workspace_.getAssetMap(CUSIP_8_MAP_ID);
					map.addMapping(asset, newAssetId.substring(0, 8));
				}
			}
		} catch (IllegalArgumentException iae) {
			handleAxiomaWarning(iae.getMessage(), isPreProcess_, bdebug_);
		}
	}

	/**
	 * Builds colinfos_ from the identifier header. Description, Country and Currency only record
	 * their indices. Every other header is looked up as a workspace asset map by name; when no map
	 * has that name, the entry stays null and addAssetMapping skips the column.
	 */
	private void getIdmColumnInfo(DelimitedLine line) throws DAOProcessingException {
		AssetMap map;
		String colval;
		IdmColumnInfo colinfo;
		colinfos_ = new ArrayList<IdmColumnInfo>();

		for (int i = 0; i < line.getNumCells(); i++) {
			map = null;
			colval = line.getCellTrim(i);
			colinfo = new IdmColumnInfo();

			colval = stripRowPrefix(colval, "#Columns: ");

			checkForFilterColumnMatch(i, colval);

			// The first header must read "AxiomaID" once the "#Columns: " prefix is stripped;
			// otherwise this is a fatal format error.
			if (i == 0 && !colval.equals("AxiomaID")) {
				preProcessSuccess_ = false;
				handleFatalError(DAOMessages.getMessage(DAOMessages.VERIFY_FILE_FORMAT,
						props_.getProperty(PROP_REQ_URL)));
			}

			if (colval.equals(DESCRIPTION)) {
				descidx_ = i;
			} else if (colval.equals(COUNTRY)) {
				cntidx_ = i;
			} else if (colval.equals(CURRENCY)) {
				curidx_ = i;
			} else {
				map = workspace_.getAssetMap(colval);

				if (colval.equals("Ticker")) {
					colinfo.addCountry = true;
				}
			}

			colinfo.map = map;
			colinfos_.add(colinfo);

		}

	}

	/**
	 * Removes prefix-length characters from the start when the prefix appears anywhere in the
	 * cell. Example: "#Columns: AxiomaID" gives "AxiomaID".
	 */
	private String stripRowPrefix(String cellval, String prefix) {
		String val = cellval;
		if (val.contains(prefix)) {
			val = val.substring(prefix.length());
		}
		return val;
	}

	/**
	 * Case-insensitive match against the configured filter column; if several headers match, the
	 * last one wins.
	 */
	private void checkForFilterColumnMatch(int i, String colval) {
		if (StringUtils.equalsIgnoreCase(colval, filterMapId_)) {
			filtercolumnId_ = i;
		}
	}

	/**
	 * The group is named "Composition of <id>", in percent, and dated with the identifier file
	 * date. addConstituentToCompositeGroup finds it again by this exact name.
	 */
	private Group getCompositionGroup(String assetid) {
		Group gp = new CompositeGroup(workspace_, "Composition of " + assetid, "Composition of " + assetid, idmDate_,
				Unit.PERCENT);
		((List) createdObjects_).add(gp);
		return gp;
	}

	/**
	 * Reads constituent rows into compositeConstituentWeightMap and checks that the file date
	 * equals the identifier date. In a full load it then flattens nested composites and writes the
	 * weights into the composition groups.
	 */
	private void parseCstV3(InputStream is) throws DAOProcessingException, IOException {
		compositeConstituentWeightMap = new HashMap<String, Map<String, Double>>();
		int lineNum = 1;
		LineParser lp = new LineParser(is);
		lp.setDelimiter(delimiter_);
		DelimitedLine line;

		while ((line = lp.getNextLine()) != null) {
			String lineData = line.getLine();
			if (lineData.startsWith("#")) {
				if (lineData.startsWith("#DataDate: ")) {
					Date cstdate = getDate(lineData);
					if (!idmDate_.equals(cstdate)) {
						handleAxiomaError("Dates in the idm and cst file does not match", isPreProcess_, bdebug_);
					}
				} else if (lineData.startsWith("#CreationTimestamp")) {
				} else if (lineData.startsWith("#Columns: ")) {
					getCstColumnDetails(lineData);
				}
			} else {
				getCompositeConstituentMap(line, lineNum);
			}
			lineNum++;
		}

		if (!isPreProcess_) {
			getExpandedCompositeConstituentWtMap();

			addConstituentToCompositeGroup();
		}
	}

	/**
	 * Writes each flattened constituent weight into its composite's group as a percentage; for
	 * example a weight of 0.025 is stored as 2.5.
	 */
	private void addConstituentToCompositeGroup() {
		Set<String> composites = compositeConstituentWeightMap.keySet();
		for (String composite : composites) {
			Group gp = workspace_.getGroup("Composition of " + composite);
			Map<String, Double> constituentMap = compositeConstituentWeightMap.get(composite);
			for (String constituent : constituentMap.keySet()) {
				gp.setComposition(workspace_.getAsset(constituent), (constituentMap.get(constituent)) * 100);
			}
		}
	}

	/**
	 * Flattens every composite in place. Each expansion starts with only the composite itself on
	 * the visited path.
	 */
	private void getExpandedCompositeConstituentWtMap() throws DAOProcessingException {
		Set<String> compositekeys = compositeConstituentWeightMap.keySet();
		for (String compositekey : compositekeys) {
			Set<String> compositeAssetsused = Sets.newHashSet(compositekey);
			Map<String, Double> expandedCompositeConstituentWtMap = expandCompAttribute(compositekey,
					compositeAssetsused);
			compositeConstituentWeightMap.put(compositekey, expandedCompositeConstituentWtMap);

		}
	}

	/**
	 * Replaces each composite constituent with that composite's own constituents, scaled by its
	 * weight. Example: F holds A 0.5 and G 0.5, and G holds A 0.4 and B 0.6; F becomes A 0.7 and B
	 * 0.3. Constituents missing from the workspace are kept, a composite already on the current
	 * path is kept with a warning, and a composite child without constituents is removed.
	 */
	private Map<String, Double> expandCompAttribute(String compAssetId, Set<String> CompositeAssetsUsed) {
		Map<String, Double> constituentMap = compositeConstituentWeightMap.get(compAssetId);
		if (constituentMap == null) {
			return null;
		}
		// Iterates over a copy of the keys, because constituentMap gains and loses entries inside
		// the loop.
		Set<String> assets = Sets.newLinkedHashSet(constituentMap.keySet());
		Set<String> allAssets = new HashSet<String>();
		allAssets.addAll(assets);

		for (String asset : assets) {
			Asset assetObject = workspace_.getAsset(asset);

			if (assetObject == null) {
				continue;
			}
			if (assetObject instanceof CompositeAsset) {

				if (CompositeAssetsUsed.contains(asset)) {
					String errMsg = "Detected circular dependency involving composite asset " + asset;
					logger.warn(errMsg);
					continue;
				}

				// Adding before the recursion and removing after it tracks only the current path.
				// A composite shared by two branches is therefore expanded in each branch and not
				// reported as circular.
				CompositeAssetsUsed.add(asset);
				Map<String, Double> subCompAttribute = expandCompAttribute(asset, CompositeAssetsUsed);
				CompositeAssetsUsed.remove(asset);

				if (subCompAttribute != null) {
					allAssets.addAll(subCompAttribute.keySet());
					computeScaledAdditionInPlace(constituentMap, subCompAttribute, constituentMap.get(asset), allAssets);
				}
				constituentMap.remove(asset);
			}

		}

		return constituentMap;
	}

	/**
	 * Adds scale times each source value into target for keys that are also in baseSet, or for
	 * every key when baseSet is null. It iterates whichever side is smaller. Example: scale 0.5,
	 * source {A: 0.4}, target {A: 0.5} gives target {A: 0.7}; an absent key starts from scale
	 * times the source value.
	 */
	public <T> void computeScaledAdditionInPlace(Map<T, Double> target, Map<T, Double> source, double scale,
			Set<T> baseSet) {
		if (baseSet == null || source.size() < baseSet.size()) {
			for (java.util.Map.Entry<? extends T, Double> entry : source.entrySet()) {
				T t = entry.getKey();
				if (baseSet == null || baseSet.contains(t)) {
					Double oldVal = target.get(t);
					if (oldVal == null) {
						target.put(t, scale * entry.getValue());
					} else {
						target.put(t, oldVal + scale * entry.getValue());
					}
				}
			}
		} else {
			for (T t : baseSet) {

				Double bVal = source.get(t);
				if (bVal != null) {
					Double oldVal = target.get(t);
					if (oldVal == null) {
						target.put(t, scale * bVal);
					} else {
						target.put(t, oldVal + scale * bVal);
					}
				}

			}
		}
	}

	/**
	 * Validates one constituent row and, in a full load, stores its weight. A row with fewer than
	 * three cells is warned about and skipped. A weight that is not a number throws and ends the
	 * whole load. A later row for the same composite and constituent replaces the earlier weight.
	 */
	private void getCompositeConstituentMap(DelimitedLine line, int lineNum) throws DAOProcessingException {
		String csturl = props_.getProperty(PROP_REQ_CST_URL);
		if (line.getNumCells() < 3) {
			handleAxiomaWarning("Invalid number of columns in line " + lineNum + " in file " + csturl, isPreProcess_,
					bdebug_);
			return;
		}

		String compAssetId = line.getCellTrim(cstCompAxiomaIdIndex_);
		String cnstAssetId = line.getCellTrim(cstConstAxiomaIdIndex_);
		double weight = 0.0;

		try {
			weight = line.getCellAsDouble(cstConstAxiomaIdWeight_);
		} catch (NumberFormatException e) {
			String message = "Error processing column " + cstConstAxiomaIdWeight_ + " in  " + csturl
					+ ". Cannot convert " + line.getCellTrim(cstConstAxiomaIdWeight_) + " to number.";
			throw new DAOProcessingException(message);
		}
		if (!isPreProcess_) {
			Asset compasset = workspace_.getAsset(compAssetId);
			boolean missingCompositeAsset = compasset == null || (compasset != null && !(compasset instanceof CompositeAsset));
			if (missingCompositeAsset) {
				// Evaluates as "no filter, or filter and id listed". The missing-composite warning
				// is therefore raised unless a filter is active and the composite is not among the
				// ids that passed it.
				if (StringUtils.isBlank(props_.getProperty(PROP_OPT_FILTER_URL))
						|| (StringUtils.isNotBlank(props_.getProperty(PROP_OPT_FILTER_URL)))
						&& compAssetIds.contains(compAssetId)) {
					handleAxiomaWarning("Composite asset " + compAssetId
							+ " doesnt exist in the workspace. Ignoring constituent asset " + cnstAssetId,
							isPreProcess_, bdebug_);
				}
				return;
			}
		} else if (!compAssetIds.contains(compAssetId)) {
			handleAxiomaWarning("Composite asset " + compAssetId + " doesnt exist in the idm file"
					+ ". Ignoring constituent asset " + cnstAssetId, isPreProcess_, bdebug_);
			preProcessSuccess_ = false;
			return;
		}

		// A constituent is accepted if it already exists in the workspace or appears as an id in
		// the identifier file.
		Asset a = workspace_.getAsset(cnstAssetId);
		if (a == null) {
			// check if asset present in the idm file
			if (!compAssetIds.contains(cnstAssetId)) {
				handleAxiomaWarning("Asset " + cnstAssetId + " doesnt exist in the workspace" + " or in the idm file",
						isPreProcess_, bdebug_);
				if (isPreProcess_) {
					preProcessSuccess_ = false;
				}
				return;
			}
		}
		if (!isPreProcess_) {
			Map<String, Double> constMap = null;
			if (compositeConstituentWeightMap.get(compAssetId) != null) {
				constMap = compositeConstituentWeightMap.get(compAssetId);
			} else {
				constMap = new HashMap<String, Double>();
			}
			constMap.put(cnstAssetId, weight);
			compositeConstituentWeightMap.put(compAssetId, constMap);
		}
	}

	/**
	 * Finds the constituent column indices from the header. StringTokenizer skips empty tokens, so
	 * an empty field between two delimiters does not count towards the index.
	 */
	private void getCstColumnDetails(String lineData) throws DAOProcessingException {
		lineData = lineData.substring("#Columns: ".length());
		StringTokenizer tokens = new StringTokenizer(lineData, delimiter_);
		String colid;
		int cnt = 0;

		while (tokens.hasMoreTokens()) {
			colid = tokens.nextToken();
			if (cnt == 0 && !colid.equals(COMPOSITE_AXIOMAID)) {
				preProcessSuccess_ = false;
				handleFatalError(DAOMessages.getMessage(DAOMessages.VERIFY_FILE_FORMAT,
						props_.getProperty(PROP_REQ_CST_URL)));
			}
			if (colid.equals(COMPOSITE_AXIOMAID)) {
				cstCompAxiomaIdIndex_ = cnt;
			} else if (colid.equals(CONSTITUENT_AXIOMAID)) {
				cstConstAxiomaIdIndex_ = cnt;
			} else if (colid.equals(CONSTITUENT_AXIOMAID_WEIGHT)) {
				cstConstAxiomaIdWeight_ = cnt;
			}
			cnt++;
		}
	}

	/**
	 * Reads header lines to describe the columns, checks the format once before the first data
	 * row, and in a full load writes each row into sets and groups. The "#Type: " and "#Unit: "
	 * lines index into attColInfos_, so "#Columns: " must come before them.
	 */
	private void parseAttV3(InputStream is) throws DAOProcessingException, IOException {

		/*
		 * Read line data.
		 */

		String lineData;
		DelimitedLine line;
		Date attdate = null;

		LineParser lp;

		boolean checkedformat = false;

		currentPeriodAssetSet_ = new LinkedHashSet<Asset>();
		// Resets the constituent weights; by this point parseCstV3 has already written them into
		// the composition groups.
		compositeConstituentWeightMap = new HashMap<String, Map<String, Double>>();

		lp = new LineParser(is);
		lp.setDelimiter(delimiter_);

		while ((line = lp.getNextLine()) != null) {
			lineData = line.getLine();
			if (lineData.startsWith("#")) {
				if (lineData.startsWith("#DataDate: ")) {
					attdate = getDate(lineData);
					// The attribute file must carry the same date as the identifier file.
					if (!idmDate_.equals(attdate)) {
						handleError("Dates in the idm and att file does not match");
					}
				} else if (lineData.startsWith("#Columns: ")) {
					attColInfos_ = getAttColumnDetails(line);
				} else if (lineData.startsWith("#Type: ")) {
					getAttTypeDetails(line);
				} else if (lineData.startsWith("#Unit: ")) {
					getAttUnitDetails(line);
				}
			} else {
				if (!checkedformat) {
					checkAttFileFormat();
					checkedformat = true;
				}
				if (!isPreProcess_) {
					updateFundamentalAttributesAndMaps(line);
				}
			}
		}

	}

	/**
	 * Rejects the attribute file when it has no "#Columns: " header, has no columns, has no type
	 * for the first column, or when the first column is not "AxiomaID" with type "ID".
	 */
	private void checkAttFileFormat() throws DAOProcessingException {
		String atturl = props_.getProperty(PROP_REQ_ATT_URL);
		if (attColInfos_ == null) {
			preProcessSuccess_ = false;
			handleFatalError(DAOMessages.getMessage(DAOMessages.VERIFY_FILE_FORMAT, atturl));
		} else if (attColInfos_ != null) {
			if (attColInfos_.length == 0) {
				preProcessSuccess_ = false;
				handleFatalError(DAOMessages.getMessage(DAOMessages.VERIFY_FILE_FORMAT, atturl));
			} else if (attColInfos_.length > 0) {
				if (attColInfos_[0].type == null) {
					preProcessSuccess_ = false;
					handleFatalError(DAOMessages.getMessage(DAOMessages.VERIFY_FILE_FORMAT, atturl));
				}
				if (!(attColInfos_[0].name.equals("AxiomaID")) || !(attColInfos_[0].type.equals("ID"))) {
					preProcessSuccess_ = false;
					handleFatalError(DAOMessages.getMessage(DAOMessages.VERIFY_FILE_FORMAT, atturl));
				}
			}
		}
	}

	/**
	 * Loads the next-period currency map, then reads each data row for price and currency. It then
	 * gives the collected next-period prices to the workspace as base prices and computes period
	 * returns.
	 */
	private void parseNextPeriodAttV3(InputStream is) throws DAOProcessingException, IOException {
		/*
		 * Read line data.
		 */

		String lineData;
		DelimitedLine line;

		LineParser lp;

		nextPeriodCurrencyMap_ = getNextPeriodCurrencyMap(props_, AxiomaETFDAO.PROP_OPT_NEXT_PERIOD_CURRENCY_URL,
				AxiomaETFDAO.PROP_OPT_NEXT_PERIOD_ATT_FILE, isPreProcess_);
		nextPeriodAssetSet_ = new LinkedHashSet<Asset>();
		nextPeriodAssetCurrencyMap_ = new HashMap<Asset, String>();

		lp = new LineParser(is);
		lp.setDelimiter(delimiter_);

		while ((line = lp.getNextLine()) != null) {
			lineData = line.getLine();
			if (lineData.startsWith("#")) {
				if (lineData.startsWith("#Columns: ")) {
					nextPdAttColInfos_ = getAttColumnDetails(line);
				}
			} else {
				getNextPeriodCumRtn(line);
			}
		}
		workspace_.setNextPeriodBasePrices(nextPeriodPrice_);
		getCumulativeReturn();
	}

	/**
	 * Computes period returns from the current and next asset sets, currency maps, dates and price
	 * group. A "Period Return" group that existed before the call is not reported as created.
	 */
	private void getCumulativeReturn() {

		CalculateCumulativeReturns calCumRtn = new CalculateCumulativeReturns(workspace_, idmDate_);

		boolean periodRtnGroupAlreadyExists = false;

		if (workspace_.getGroup("Period Return") != null)
			periodRtnGroupAlreadyExists = true;

		calCumRtn.findPeriodReturn(currentPeriodAssetSet_, nextPeriodAssetSet_, currencyMap_,
				nextPeriodCurrencyMap_, nextPeriodAssetCurrencyMap_, returnsStrategy, dateStr_, nextDateStr_, null,
				priceGroupId);

		if (calCumRtn.getCumulativeReturnGroup() != null && !periodRtnGroupAlreadyExists) {
			((List) createdObjects_).add(calCumRtn.getCumulativeReturnGroup());
		}

		// Any message returned by the calculator is reported as a warning.
		if (calCumRtn.getLogMessage() != null && !calCumRtn.getLogMessage().equals("")) {
			handleWarning(calCumRtn.getLogMessage());
		}
	}

	/**
	 * Reads one next-period row by column name. Currency and Price use the asset and currency from
	 * earlier cells, so the ID column must come first and Currency before Price. An asset joins
	 * nextPeriodAssetSet_ only when it is known and its currency cell has been read.
	 */
	private void getNextPeriodCumRtn(DelimitedLine line) throws DAOProcessingException {

		Asset asset = null;
		String currency = null;
		String assetId = null;
		for (int i = 0; i < line.getNumCells(); i++) {
			if (nextPdAttColInfos_[i].name.equals("AxiomaID")) {
				assetId = line.getCellTrim(i);
				asset = workspace_.getAsset(assetId);
			} else if (nextPdAttColInfos_[i].name.equals(CURRENCY)) {
				currency = line.getCellTrim(i);
				if (currency != null && asset != null) {
					nextPeriodAssetCurrencyMap_.put(asset, currency);
					nextPeriodAssetSet_.add(asset);
				}
			} else if (nextPdAttColInfos_[i].name.equals("Price")) {
				boolean nextCurrencyFileExists = nextPeriodCurrencyMap_ != null;
				try {
					String unconvertedAssetValue = line.getCellTrim(i);
					// A blank price for an unknown or cash asset is read as 1.
					if (unconvertedAssetValue.equals("") && (asset == null || (asset != null && asset.isCash()))) {
						unconvertedAssetValue = "1";
					}
					double valueBeforeConversion = Double.parseDouble(unconvertedAssetValue);
					// Without a next-period currency map the price is stored unconverted. Prices
					// are keyed by id even for assets not in the workspace, though only known
					// assets go into the group.
					if (!nextCurrencyFileExists) {
						if (asset != null)
							workspace_.getGroup("Next Period Price").setComposition(asset, valueBeforeConversion);

						nextPeriodPrice_.put(assetId, valueBeforeConversion);
					} else if (nextCurrencyFileExists) {
						AxiomaCurrencyObjects nextCurrencyInformation = nextPeriodCurrencyMap_.get(currency);
						if (nextCurrencyInformation == null) {
							preProcessSuccess_ = false;
							handleFatalError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT,
									"Currency Code " + currency + " does not exist in the Exchange Rate File for asset "
											+ assetId,
									props_.getProperty(PROP_OPT_NEXT_PERIOD_ATT_FILE)));
						}
						// Converted prices are written only outside preprocessing. Example: 50
						// with a rate of 1.1 is stored as 55.
						if (!isPreProcess_) {
							double currentExchangeRate = nextCurrencyInformation.getExchangeRate();
							double assetValue = valueBeforeConversion * currentExchangeRate;

							if (asset != null)
								workspace_.getGroup("Next Period Price").setComposition(asset, assetValue);

							nextPeriodPrice_.put(assetId, assetValue);
						}
					}
				} catch (NumberFormatException e) {
					String message = DAOMessages.getMessage(DAOMessages.INVALID_PRICE,
							line.getCell(i) + " for asset " + assetId,
							props_.getProperty(PROP_OPT_NEXT_PERIOD_ATT_FILE));
					handleAxiomaError(message, isPreProcess_, isDebugEnabled());
				}
			}
		}

	}

	/**
	 * Builds one column descriptor per header cell after stripping the "#Columns: " prefix. It
	 * also updates attCurrencyColumn_, so the last header parsed sets that index.
	 */
	private AttColInfo[] getAttColumnDetails(DelimitedLine line) {
		String cellval;
		AttColInfo[] attColInfos;

		attColInfos = new AttColInfo[line.getNumCells()];

		for (int i = 0; i < line.getNumCells(); i++) {
			cellval = line.getCellTrim(i);
			if (cellval.startsWith("#Columns: ")) {
				cellval = cellval.substring("#Columns: ".length());
			}
			if (cellval.equals(ATTRIBUTE_CURRENCY_COLUMN)) {
				attCurrencyColumn_ = i;
			}
			attColInfos[i] = new AttColInfo();
			attColInfos[i].name = cellval;
		}

		return attColInfos;
	}

	/**
	 * Copies each cell of the "#Type: " line into the matching column's type. A cell-count
	 * mismatch is reported through handleError.
	 */
	private void getAttTypeDetails(DelimitedLine line) throws DAOProcessingException {
		String cellval;
		if (attColInfos_.length != line.getNumCells()) {
			handleError("The number of attribute Columns and Type column do not match in the attribute file ");
		}
		for (int i = 0; i < line.getNumCells(); i++) {
			cellval = line.getCellTrim(i);
			if (cellval.startsWith("#Type: ")) {
				cellval = cellval.substring("#Type: ".length());
			}
			attColInfos_[i].type = cellval;
		}
	}

	/**
	 * Converts each cell of the "#Unit: " line with getUnitType into the matching column's unit.
	 */
	private void getAttUnitDetails(DelimitedLine line) throws DAOProcessingException {
		String cellval;
		if (attColInfos_.length != line.getNumCells()) {
			handleError("The number of attribute Columns and Unit column do not match in the attribute file ");
		}
		for (int i = 0; i < line.getNumCells(); i++) {
			cellval = line.getCellTrim(i);
			if (cellval.startsWith("#Unit: ")) {
				cellval = cellval.substring("#Unit: ".length());
			}
			attColInfos_[i].unit = getUnitType(cellval);
		}
	}

	/**
	 * Writes one attribute row. The ID cell comes first and resolves the asset; if it is unknown,
	 * the rest of the row is skipped. "Set" columns add the asset to the named set when the cell
	 * is "*", creating the set on first use. "Attribute" columns hold numbers, and a currency
	 * column typed "NA" fills a text group with the raw cell.
	 */
	private void updateFundamentalAttributesAndMaps(DelimitedLine line) throws DAOProcessingException {
		Asset asset = null;
		String cellval;

		for (int i = 0; i < line.getNumCells(); i++) {
			cellval = line.getCellTrim(i);

			if (attColInfos_[i].type.equals("ID")) {
				asset = workspace_.getAsset(cellval);
				if (asset == null) {
					return;
				}
				currentPeriodAssetSet_.add(asset);

			} else if (attColInfos_[i].type.equals("Set")) {
				attColInfos_[i].set = workspace_.getAssetSet(attColInfos_[i].name);
				if (attColInfos_[i].set == null) {
					attColInfos_[i].set = new AssetSet(workspace_, attColInfos_[i].name, attColInfos_[i].name,
							idmDate_);
					((List) createdObjects_).add(attColInfos_[i].set);
				}
				if (cellval.equals("*")) {
					attColInfos_[i].set.includeAsset(asset);
				}

			} else if (attColInfos_[i].type.equals(ATTRIBUTE_TYPE)) {
				if (attColInfos_[i].name.equals(HISTORICAL_BETA_GROUP)) {
					updateHistoricalBetaGroup(line, asset, i);
				} else {
					attColInfos_[i].group = getGroup(attColInfos_[i].name, attColInfos_[i].unit, false);
					// Blank numeric cells are left unset; a value that is not a number throws and
					// ends the load.
					if (!line.getCellTrim(i).equals("")) {
						double unconvertedval = 0.0;
						try {
							unconvertedval = line.getCellAsDouble(i);
						} catch (NumberFormatException e) {
							String message = "Error processing column " + i + " in " + props_.getProperty(PROP_REQ_ATT_URL)
									+ ". Cannot convert " + line.getCellTrim(i) + " to number.";
							throw new DAOProcessingException(message);
						}
						getConvertedValue(attColInfos_[i].group, asset, attColInfos_[i], unconvertedval, line);
					}
				}
			} else if (attColInfos_[i].type.equals("NA") && attColInfos_[i].name.equals(CURRENCY)) {
				attColInfos_[i].group = getGroup(attColInfos_[i].name, attColInfos_[i].unit, true);
				if (!line.getCellTrim(i).equals(""))
					((ITextGroup) attColInfos_[i].group).setComposition(asset, line.getCell(i));
			}

		}

	}

	/**
	 * Returns the workspace group with this id, creating a text or numeric group and recording it
	 * as created only when none exists.
	 */
	private Group getGroup(String gpId, Unit unit, boolean isTextGroup) {
		Group gp = workspace_.getGroup(gpId);
		if (gp == null) {
			if (isTextGroup) {
				gp = new TextGroup(workspace_, gpId, gpId, unit);
			} else {
				gp = new SimpleGroup(workspace_, gpId, gpId, unit);
			}
			((List) createdObjects_).add(gp);
		}
		return gp;
	}

	/**
	 * Stores a numeric value, converting it only for price or currency units when a currency file
	 * was loaded. The "Price" column also keeps its unconverted value in the "LocalPrices" group.
	 * The rate comes from the inherited currencyMap for the row's currency code. Example: 20 at a
	 * rate of 0.5 is stored as 10. An unknown code gives a warning, fails preprocessing and stores
	 * nothing.
	 */
	private void getConvertedValue(Group gp, Asset asset, AttColInfo attcolinfo, double valueBeforeConversion,
			DelimitedLine line) {
		if (attcolinfo.unit != Unit.PRICE && attcolinfo.unit != Unit.CURRENCY) {
			// For non price group we copy
			gp.setComposition(asset, valueBeforeConversion);
		} else if (!currencyFileExists_) {
			gp.setComposition(asset, valueBeforeConversion);
		} else if (currencyFileExists_) {
			boolean currentGroupIsPriceGroup = (attcolinfo.name.equals("Price"));
			Group localPriceGp = this.getGroup("LocalPrices", Unit.NUMBER, false);
			if (currentGroupIsPriceGroup && localPriceGp != null) {
				localPriceGp.setComposition(asset, valueBeforeConversion);
			}
			String assetCurrencyCode = line.getCellTrim(this.attCurrencyColumn_);

			AxiomaCurrencyObjects currentCurrencyInformation = this.currencyMap.get(assetCurrencyCode);
			if (currentCurrencyInformation == null) {
				preProcessSuccess_ = false;
				handleWarning("Currency Code " + assetCurrencyCode + " does not exist in the Exchange Rate File");
				return;
			}
			double currentExchangeRate = currentCurrencyInformation.getExchangeRate();
			double assetValue = valueBeforeConversion * currentExchangeRate;
			gp.setComposition(asset, assetValue);
		}

	}

	/**
	 * With no workspace groups at all, a new group is created. Otherwise the value goes into every
	 * group whose identity ends with "Historical Beta", and a new group is created only if none
	 * matched. Blank cells are skipped and a non-number throws.
	 */
	private void updateHistoricalBetaGroup(DelimitedLine line, Asset asset, int i) throws DAOProcessingException {

		Group group;
		Collection<Group> gps = workspace_.getGroups();
		if (gps == null || gps.size() == 0) {
			group = new SimpleGroup(workspace_, this.attColInfos_[i].name, attColInfos_[i].name, attColInfos_[i].unit);
			((List) createdObjects_).add(group);
			if (!line.getCellTrim(i).equals("")) {
				try {
					group.setComposition(asset, line.getCellAsDouble(i));
				} catch (NumberFormatException e) {
					String message = "Error processing column " + i + " in " + props_.getProperty(PROP_REQ_ATT_URL)
							+ ". Cannot convert " + line.getCellTrim(i) + " to number.";
					throw new DAOProcessingException(message);
				}
			}
		} else {
			boolean historicalbetagroupfound = false;
			for (Group gp : gps) {
				if (gp.getIdentity().endsWith(HISTORICAL_BETA_GROUP)) {
					historicalbetagroupfound = true;
					if (!line.getCellTrim(i).equals("")) {
						try {
							gp.setComposition(asset, line.getCellAsDouble(i));
						} catch (NumberFormatException e) {
							String message = "Error processing column " + i + " in "
									+ props_.getProperty(PROP_REQ_ATT_URL) + ". Cannot convert " + line.getCellTrim(i)
									+ " to number.";
							throw new DAOProcessingException(message);
						}
					}
				}
			}

			if (!historicalbetagroupfound) {

				group = new SimpleGroup(workspace_, this.attColInfos_[i].name, attColInfos_[i].name, attColInfos_[i].unit);
				((List) createdObjects_).add(group);
				if (!line.getCellTrim(i).equals("")) {
					try {
						group.setComposition(asset, line.getCellAsDouble(i));
					} catch (NumberFormatException e) {
						String message = "Error processing column " + i + " in " + props_.getProperty(PROP_REQ_ATT_URL)
								+ ". Cannot convert " + line.getCellTrim(i) + " to number.";
						throw new DAOProcessingException(message);
					}
				}
			}
		}
	}

	/**
	 * Supplies no asset info map.
	 */
	@Override
	public Map<String, AssetInfo> getAssetInfoMap() {
		return null;
	}

	/**
	 * Supplies no reverse lookup maps.
	 */
	@Override
	public Map<String, Map<String, AssetInfo>> getAllReverseHashMaps() {
		return null;
	}

}
