package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Analytics;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ITextGroup;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.RiskfactorGroup;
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
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.bravivex.utilities.collections.CustomTable;
import com.bravivex.utilities.idm.Column;
import com.bravivex.utilities.idm.DefaultIdmHandler;
import com.bravivex.utilities.idm.IdmParseException;
import com.bravivex.utilities.idm.IdmReader;
import com.bravivex.utilities.ids.IdValidatorFactory;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;
import com.bravivex.utilities.txt.TextNumberFormat;
import com.google.common.collect.Maps;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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
import java.util.SortedSet;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>Data provider that ingests risk model files (attributes, betas, covariances, specific covariances
 * and factor returns, for the current and the next period) into the workspace.</p>
 */
public class AxiomaRiskModelDAO extends AxiomaBaseDAO implements DataProvider {

	// Description of one column of a risk, attribute or beta file
	/**
	 * Header information for one file column. A null array entry means the column is ignored.
	 *
	 * Holder for one risk column's metadata. createGroup reads its name and unit.
	 */
	private class RskColumnInfo {
		public String name;
		public String desc;
		public String type;
		public String unit;
		public Group group;
		public AssetSet set;
	}

	public static final String PROP_REQ_MODEL_ID = "riskmodel-id";
	public static final String PROP_REQ_URL_COV = "url-cov";
	public static final String PROP_REQ_URL_EXP = "url-exp";
	public static final String PROP_OPT_URL_RSK = "url-rsk";
	public static final String PROP_OPT_URL_RET = "url-ret";
	public static final String PROP_OPT_URL_HRY = "url-hry";
	public static final String PROP_OPT_URL_ATT = "url-att";
	public static final String PROP_OPT_URL_IDM = "url-idm";
	public static final String PROP_OPT_URL_CURRENCY = "url-currency";
	
	//Action to take when a given file cannot be read (warning or error).
	public static final String PROP_OPT_ON_ERROR = "on-error";
	public static final String PROP_OPT_USE_MAP = "use-map";
	public static final String PROP_OPT_DESC = "desc";
	//Will issue a warning if master asset list is not covered in workspace. 
	public static final String PROP_OPT_WARN_IF_MNC = "warn-if-master-not-covered";
	//will ignore the missing asset warning all together and not propagate them through the system.
	public static final String PROP_OPT_IGNORE_MAW = "ignore-missing-asset-warning";
	public static final String PROP_OPT_SAVE_REFERENCE = "save-reference";
	public static final String PROP_OPT_EDITABLE = "editable";
	public static final String PROP_OPT_LOOKUP_MISSING_ASSETS = "lookup-missing-assets";
	
	//Additional variables to support cumulative returns
	public static final String PROP_OPT_URL_NEXT_ATT = "url-next-att";
	public static final String PROP_OPT_URL_NEXT_FACTOR_RETURN = "url-next-factor-ret";	
	public static final String PROP_OPT_URL_NEXT_CURRENCY = "url-next-currency";	

	public static final String PROP_OPT_URL_SPEC_COV = "url-spec-cov";
	/** Optional url property */
	public static final String PROP_OPT_URL_CORPORATE_ACTIONS = "url-corp-actions";

	public static final String PROP_OPT_URL_BET = "url-bet";
	
	public static final String RETURNS_STRATEGY = "returns-strategy-id";

	public static final String PRICE_GROUP = "price-group";
	public static final String PRICE_GROUP_COLUMN = "Price";
	public static final String CURRENCY_RISK_TYPE = "Currency";
	public static final String CUMULATIVE_COLUMN = "Cumulative Return";
	public static final String CURRENCY_COLUMN = "Currency";
	public static final String PRICE_COLUMN = "Price";
	public static final String FUTURE_PRICE_COLUMN = "Future Price";
	
	public static final String HISTORICAL_BETA = "Historical Beta";
	public static final String PREDICTED_BETA = "Predicted Beta";
	
	public static final String CUMULATIVE_COLUMN_GROUP = "Period Return";
	public static final String CUMULATIVE_METAGROUP= "Period Returns";

	/**
	 * Same key string as PROP_OPT_URL_BET, so both constants read the same property.
	 */
	public static final String PROP_HID_URL_BET = "url-bet";
	public static final String FILE_EXTENSION_BETA = "bet";
	
	
	/**
	 * Fixed column positions within a delimited line. Changing one changes which field is read for
	 * prices, market cap and betas.
	 */
	private static final int PRICES_COLUMN = 2;
	private static final int MARKET_CAP_COLUMN = 3;
	private static final int ADV_20_DAY_COLUMN = 4;
	private static final int RETURN_1_DAY_COLUMN = 5;
	private static final int HIST_BETA_COLUMN = 6;
	private static final int PRED_BETA_COLUMN = 7;
	private final static double SCALE_RISK_VALUE = 100d;
	/**
	 * This is the square of SCALE_RISK_VALUE (100 × 100 = 10000), since scaling values by k scales
	 * their covariance by k².
	 */
	private final static double SCALE_COVARIANCE= 10000d;
	
	private final static String TOTAL_RISK = "Total Risk";
	
	
	/**
	 * Maps each accepted property key to its value type. Any key added to the label maps below
	 * needs an entry here too.
	 */
	private static final Map<String,DAOPropertyType> propTypes = new HashMap<>();
		
	static {	
		propTypes.put(PROP_REQ_URL_COV,DefaultTypes.URL);
		propTypes.put(PROP_REQ_URL_EXP,DefaultTypes.URL);
		propTypes.put(PROP_OPT_URL_RSK,DefaultTypes.URL);
		propTypes.put(PROP_REQ_MODEL_ID,DefaultTypes.IDENTITY_STRING);
		propTypes.put(PROP_OPT_URL_SPEC_COV,DefaultTypes.URL);
		propTypes.put(PROP_OPT_URL_RET,DefaultTypes.URL);
		propTypes.put(PROP_OPT_URL_HRY,DefaultTypes.URL);
		propTypes.put(PROP_OPT_URL_ATT,DefaultTypes.URL);
		propTypes.put(PROP_OPT_URL_IDM,DefaultTypes.URL);
		propTypes.put(PROP_OPT_URL_CURRENCY,DefaultTypes.URL);
		propTypes.put(PROP_OPT_ON_ERROR,DefaultTypes.WARN_FATAL_ERROR_ACTION);
		propTypes.put(PROP_OPT_USE_MAP,DefaultTypes.ASSET_MAP);
		propTypes.put(PROP_OPT_WARN_IF_MNC,DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_IGNORE_MAW,DefaultTypes.FALSE_OR_TRUE);
		propTypes.put(PROP_OPT_DESC,DefaultTypes.ANY_STRING);
		propTypes.put(PROP_OPT_SAVE_REFERENCE,DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_EDITABLE,DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_LOOKUP_MISSING_ASSETS,DefaultTypes.TRUE_OR_FALSE);
		
		//Additional variables to support cumulative returns
		propTypes.put(PROP_OPT_URL_NEXT_ATT,DefaultTypes.URL);
		propTypes.put(PROP_OPT_URL_NEXT_FACTOR_RETURN,DefaultTypes.URL);
		propTypes.put(PROP_OPT_URL_NEXT_CURRENCY,DefaultTypes.URL);
		propTypes.put(PROP_OPT_URL_CORPORATE_ACTIONS,DefaultTypes.URL);
		
		propTypes.put(RETURNS_STRATEGY,DefaultTypes.ANY_STRING);
		propTypes.put(PRICE_GROUP,DefaultTypes.ANY_STRING);
		
		//Header properties
		propTypes.put("http-authentication", DefaultTypes.HTTP_AUTH);
		propTypes.put("http-username", DefaultTypes.ANY_STRING);
		propTypes.put("http-password", DefaultTypes.HTTP_PWD);
		propTypes.put("http-headers", DefaultTypes.ANY_STRING);		

	}
	
	private static final Map<String,String> propsReq;
	private static final Map<String,String> propsRes;
	private static final Map<String,String> propsOpt;
	static{
		// Linked maps keep insertion order, so properties are listed in the order they are
		// declared here.
		propsRes = new LinkedHashMap<>();
		propsReq = new LinkedHashMap<>();
		// The exposure and covariance URLs are kept apart from the required model id. Together
		// they form the mandatory inputs.
		propsRes.put(PROP_REQ_URL_EXP, "Exposure URL");
		propsRes.put(PROP_REQ_URL_COV, "Covariance URL");

		propsReq.put(PROP_REQ_MODEL_ID, "Factor Model Name");
		
		// Everything here may be omitted. Order matters only for how the properties are listed.
		propsOpt = new LinkedHashMap<>();
		propsOpt.put(PROP_OPT_URL_SPEC_COV, "Specific Covariance URL");
		propsOpt.put(PROP_OPT_URL_RSK, "Risk Attributes URL");
		propsOpt.put(PROP_OPT_URL_RET, "Returns URL");
		propsOpt.put(PROP_OPT_URL_HRY, "Hierarchy URL");
		propsOpt.put(PROP_OPT_URL_ATT, "Attributes URL");
		propsOpt.put(PROP_OPT_URL_IDM, "Identifier Map URL");
		propsOpt.put(PROP_OPT_URL_CURRENCY, "Currency URL");
		propsOpt.put(PROP_OPT_URL_NEXT_ATT, "Next Period Attributes URL");
		propsOpt.put(PROP_OPT_URL_NEXT_FACTOR_RETURN, "Next Period Returns URL");
		propsOpt.put(PROP_OPT_URL_NEXT_CURRENCY, "Next Period Currency URL");
		propsOpt.put(PROP_OPT_URL_CORPORATE_ACTIONS, "Corporate Actions URL");
		propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
		propsOpt.put(PROP_OPT_USE_MAP, "Identifier Map");
		propsOpt.put(PROP_OPT_DESC, "Risk Model Description");
		propsOpt.put(PROP_OPT_WARN_IF_MNC, "Warn If Not All Assets In Workspace Covered");
		propsOpt.put(PROP_OPT_IGNORE_MAW, "Ignore Warnings For Assets Not In Workspace");
		propsOpt.put(PROP_OPT_SAVE_REFERENCE, "Save Reference");
		propsOpt.put(PROP_OPT_EDITABLE, "Editable");
		propsOpt.put(PROP_OPT_LOOKUP_MISSING_ASSETS, "Lookup Missing Assets");	
		propsOpt.put("http-authentication", "Http Authentication Type");
		propsOpt.put("http-username", "Http User Name");
		propsOpt.put("http-password", "Http Password");
		propsOpt.put("http-headers", "Http Headers");
	}
	
	private final ClassificationAttributeHelper caHelper;
		
	/**
	 * this list assists in logging creation of objects which must be added to the workspace
	 *
	 * Must be non-null before a non-preprocess pass, since the parsers add the metagroups and sets
	 * they create to it.
	 *
	 * Every metagroup created while parsing is appended here, so the list must be set before any
	 * parse that is not pre-process.
	 */
	private List<ReferencedElement> createdObjects_ =null;
	/**
	 * Field shared with helper methods
	 *
	 * Holds the file locations read here under "url-next-factor-ret" and "url-hry".
	 */
	private Properties props_;
	private ProcessingInfo processingInfo_;
	private boolean editable_ = true;
	//Will the dao re-lookup any assets that had not be found in a previous context?
	/**
	 * Used as the lookup flag for asset resolution in the exposure parsers.
	 */
	private boolean lookupMissingAssets_ = false;
	private DAOReference daoRef_;
	private String rmId = null;
	private SimpleGroup predictedBetaGroup = null;
	
	private AssetSet estUniv_ = null;
	
	private double predictedBeta = 0d;
	//Whether the creation of model, factors and rm itself has been done.
	private boolean creationDone_ = false;
	/**
	 * Built lazily. currencyMapWasInitilized tracks whether it has been filled, and preProcess
	 * resets both on exit.
	 */
	private Map<String,AxiomaCurrencyObjects> currencyMap= null;
	private Map<String,AxiomaCurrencyObjects> nextCurrencyMap = null;
	private boolean currencyMapWasInitilized = false;
	private boolean nextCurrencyMapWasInitilized = false;
	
	//Set while preProcess is running
	private boolean runningPreProcess = false;
	
	//tells if a betFile exists that could possibly hold information about predicted beta
	private boolean betaFileExists_ = false;

	//Containes the elements in the asset file for the correct period
	private Set <Asset> periodAssetSet = null;
	
	//Contains the elements in the asset file for the next period, only if we are 
	//dealing with a cumulative return model
	private Set <Asset> nextPeriodAssetSet = null;

	//Contains map of cumulative factor return for the cumulative model plus next period. 
	/**
	 *
	 * next period factor cumulative returns.
	 */
	private Map<String, Double> nextPeriodFactorCumRtn_  = null;
	
	//This is true only if we are in preProcess mode or otherwise we know that 
	//PreProcess was called.  
	/**
	 * Flag indicating whether this run is a preprocessing pass
	 *
	 * When true, files are parsed and checked but no values or metagroups are stored.
	 */
	private boolean isPreProcess_ = false;
	
	private Date covarianceDate_ = null;

	/**
	 * The format version of the input files; version 3 selects the V3 parsers
	 */
	private int formatVersion_;
	
	//This is the prefix that we put before all ids of files to distinguish between them
	/**
	 * The prefix given to uniquely related ids to show that they are related to each other
	 */
	private String idPrefix_;

	//If debug has been activated. 	
	/**
	 * The cached debug flag
	 */
	private boolean bDebug_;

	//stores cumulative return factors for current period, between levels. 
	/**
	 * Field shared with helper methods
	 *
	 * factor cumulative return map. factor name, cumulative return
	 */
	private Map<String, Double> factorCumRtn_ = null;
	
	/**
	 * Field shared with helper methods
	 */
	private AxiomaRskObjects ro_; // easer to pass this around then a huge set of parameters.

	/**
	 * Calculator for cumulative returns, created on first use
	 */
	private CalculateCumulativeReturns calCumRtn = null;
	
	private String riskmodelPrefix;

	//NextPeriodAssetCurrencyMap in our attition file 
	/**
	 * Field holding currency asset mapping of next period
	 */
	private Map<Asset, String> nextPeriodAssetCurrencyMap_ = null;

	/**
	 * Holds covariance data so it can be reused rather than parsed again.
	 */
	private AxiomaCovObjects covarianceObjects = new AxiomaCovObjects(); //storing and reusing the covariance data
	
	private AssetMap assetMap = null;
	
	private boolean missingAssetWarn  = false; 


	private DefaultIdmHandler idmHandler = new DefaultIdmHandler();
	
	/**
	 * A set, so an asset that is missing several times is recorded once.
	 */
	private Set<Asset> assetsNotCovered =  new HashSet<Asset>();
	
	/**
	 * Built from the Columns header. Indexed by exposure column, it holds a covariance factor index,
	 * or -1 for the identifier column.
	 */
	private int[] columnToFactorIdx = null;

	/**
	 * Indexed by covariance factor position; each set holds one AssetValue per asset with a
	 * non-empty exposure.
	 */
	private Set<AssetValue>[] allFactorExposures = null;

	/**
	 * Raw exposure line text per asset identifier, kept only while isSaveFileData is true.
	 */
	private Map<String, String> expData = new HashMap<>();
	/**
	 * Parsed risk attribute line per asset identifier, kept only while isSaveFileData is true.
	 */
	private Map<String, DelimitedLine> rskData = new HashMap<>();
	/**
	 * Data lines of the attribute and beta files, keyed by asset name.
	 */
	private Map<String, DelimitedLine> attData = new HashMap<>();
	private Map<String, DelimitedLine> betData = new HashMap<>();
	private Map<String, DelimitedLine> nxtAttData = new HashMap<>();
	// table to hold the specific covariance keyed by asset1 and asset2
	private CustomTable<String, String, String> specificCovriance = new CustomTable<>();

	FactorRiskModel axiomaRiskModel = null;

	/**
	 * When set, the data lines of each file are kept in attData or betData.
	 */
	private boolean isSaveFileData = true;

	/**
	 * One entry per risk attribute file column, rebuilt on each Columns header line.
	 */
	private RskColumnInfo[] rskColumnInfo = null;
	/**
	 * Column information of the attribute and beta files
	 */
	private RskColumnInfo[] attColumnInfo = null;
	private RskColumnInfo[] bettColumnInfo = null;

	/** Groups holding local prices and asset currency codes */
	private SimpleGroup localPricesGroup = null;
	private ITextGroup assetCurrencyTextGroup = null;

	/**
	 * -1 means the currency or price column has not been located in that file.
	 */
	private int currencyColumnInAttFile = -1;
	/**
	 * A value of -1 means the column is absent.
	 */
	private int currencyColumnInNextAtt = -1;
	private int priceColumnInNextAtt = -1;

	private DefaultIdmHandler nextIdmHandler = new DefaultIdmHandler();
	
	public boolean isRunningPreProcess(){
		return runningPreProcess;
	}

	public void rollBack(){	
		boolean origEditable = editable_;
		
		//  This will guarantee that we will delete all the created objects whether they were 
		//  created in preProcess or not.
		editable_ = true;
		try {
			// Unreferenced elements are destroyed in repeated passes, because destroying one
			// element can release the last reference held on another. Each pass skips anything
			// still referenced and retries it on the next pass.
			while (createdObjects_.size() > 0) {
				int startSize = createdObjects_.size();
				List<Object> destroyedElements = new ArrayList<Object>();
				for (Object o : createdObjects_) {
					if (o instanceof ReferencedElement) {
						ReferencedElement re = (ReferencedElement) o;
						if (re.isReferenced()) {
							continue;
						}
					}
					if (o instanceof RiskModel) {
						RiskModel rm = (RiskModel) o;
						rm.destroy();	
						destroyedElements.add(o);
					} else if (o instanceof Group) {
						Group group = (Group) o;
						group.destroy();
						destroyedElements.add(o);
					} else if (o instanceof Metagroup) {
						Metagroup mg = (Metagroup) o;
						mg.destroy();
						destroyedElements.add(o);
					}
				}
				createdObjects_.removeAll(destroyedElements);
				int endSize = createdObjects_.size();
				if (endSize == startSize) { // if size of createdObjects_ stays the same after removing destroyed objects, break from infinite loop
					handleWarning("Could not rollback all of the created elements");
					break;
				}

			}
		} catch (Exception e) {
			// A failure while destroying marks preProcess as unsuccessful, since preProcess
			// returns this same flag.
			preProcessSuccess_ = false;
			handleWarning(e.getMessage());
		} finally {
			// Restored in finally so the temporary editable override never outlives the rollback,
			// even when a destroy throws.
			editable_ = origEditable;
			createdObjects_ = null;
			// After this the provider is detached from the workspace and createdObjects_ is null,
			// so getCreatedObjects falls back to the base class list.
			workspace_.removeDataProvider(this);
		}
		createdObjects_ = null;
	}

	public boolean supportsRollBack(){
		return true;
	}

	@Override
	public List getCreatedObjects(){
		// createdObjects_ is null before anything is recorded and again after rollBack, so callers
		// then get the base class list instead.
		if ( createdObjects_ == null ){
			return super.getCreatedObjects();
		}
		return createdObjects_;
	}

	public AxiomaRiskModelDAO(){
		super(propTypes,propsReq,propsRes,propsOpt);
		// Built from workspace_ as it is at construction time. preProcess and process later assign
		// workspace_ but do not rebuild this helper.
		caHelper = new ClassificationAttributeHelper(workspace_);
	}

	/**
	 * work (if needed ) to link the riskModels, factors and assets
	 */
	public boolean preProcess(Properties props, Workspace ws, ProcessingInfo pi) {
		try {
			runningPreProcess = true;
			
			// Marks that preProcess ran for this instance.
			daoCalledWithoutPreProcess_ = false;
			props_ = props;
			workspace_ = ws;
			processingInfo_ = pi;
			
			String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
			// The value changes only when the property is present, so an absent key keeps the
			// previous setting (default false). Any value other than "true", ignoring case, turns
			// it off.
			if (strLMS != null) {
				lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");
			}

			String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
			// As above, an absent key keeps editable_ (default true), and any value other than
			// "true" turns it off.
			if (strEditable != null) {
				editable_ = strEditable.equalsIgnoreCase("true");
			}
			idmMap_.clear();
			String returnsStrategy = props_.getProperty(RETURNS_STRATEGY);
			// With no returns-strategy property, gross returns are used.
			this.returnsStrategy = (returnsStrategy != null ?
					AssetReturnStrategy.getAssetReturnStrategy(returnsStrategy)
					: AssetReturnStrategy.GROSS_RETURN);
			priceGroupId = props_.getProperty(PRICE_GROUP);
			// A blank value or "DOLLAR" in any case selects the "Price" group. For example,
			// "dollar" and "  " both give "Price", while "EUR" is kept as given.
			if(StringUtils.isBlank(priceGroupId) || StringUtils.equalsIgnoreCase(priceGroupId, "DOLLAR")) {
				priceGroupId = "Price";
			}
			
			// preProcess passes true here and createDataElements() passes false, so the same
			// routine serves both phases.
			createDataElements(true);
		} finally {
			// This cleanup runs even if createDataElements throws. Clearing the currency map and
			// its flag means nothing cached during preProcess is reused by a later pass.
			runningPreProcess = false;
			currencyMapWasInitilized = false;
			currencyMap = null;
		}
		// The flag is shared with the base class and with rollBack, which can also set it to
		// false.
		return preProcessSuccess_;
	}

	/**
	 * do work for the process method of DataProvider
	 */
	public void process(Properties props, Workspace ws, ProcessingInfo pi){
		props_ = props;
		workspace_ = ws;
		processingInfo_ = pi;
		
		String returnsStrategy = props_.getProperty(RETURNS_STRATEGY);
		this.returnsStrategy = (returnsStrategy != null ?
				AssetReturnStrategy.getAssetReturnStrategy(returnsStrategy)
				: AssetReturnStrategy.GROSS_RETURN);
		priceGroupId = props_.getProperty(PRICE_GROUP);
		if(StringUtils.isBlank(priceGroupId) || StringUtils.equalsIgnoreCase(priceGroupId, "DOLLAR")) {
			priceGroupId = "Price";
		}
		
		String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
		if (strLMS != null) {
			lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");
		}
		
		String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
		if (strEditable != null) {
			editable_ = strEditable.equalsIgnoreCase("true");
		}

		// Built before registering, so the provider already carries its reference when the
		// workspace sees it.
		daoRef_ = new DAOReference(props_,this.getClass().getName(),true);
		// register this provider with the workspace so that it can later be rolled back
		workspace_.addDataProvider(this);
		// Set only by process, after the provider has been registered with the workspace.
		this.isDataProviderAdded  = true;
	}

	private boolean isDataProviderAdded = false;
	
	@SuppressWarnings("unchecked")
	public Collection createDataElements(){
		// The identifier map is cleared afterwards only when no returns strategy was set by
		// preProcess or process.
		createDataElements(false);
		if(returnsStrategy == null) idmMap_.clear();
		return getCreatedObjects();
	}

	// Additional created elements
	protected List<WorkspaceElement> additionalCreatedElements = new ArrayList<>();

    /**
     * Loads one risk model from the files named in props_. In a pre-process pass it checks ids and
     * reports problems without building the model or its metagroups. Otherwise it returns the
     * objects it created. Every failure ends up as a RuntimeException that wraps a
     * DAOProcessingException.
     */
    public Collection createDataElements(boolean isPreProcess) {
		try {
			long start = System.currentTimeMillis();
			this.createdObjects_ = new ArrayList<ReferencedElement>();

			if (this.processingInfo_ != null)
				this.setTargetLogger(this.processingInfo_.getLogger());

			this.isPreProcess_ = isPreProcess;
			super.resetErrorWarningCount();

			super.validateProperties(this.props_);

			super.setOnErrorWarn(this.props_.getProperty("on-error"));
			String ignoreMissing = props_.getProperty("ignore-missing-asset-warning");

			if (ignoreMissing != null)
				this.missingAssetWarn = ignoreMissing.equals("false");

			// set the url-rsk property if it's not set to something
			if (StringUtils.isBlank(props_.getProperty("url-rsk"))) {
				// When no rsk url is given, it is taken from url-exp by replacing every ".exp"
				// with ".rsk", so "data/model.exp" becomes "data/model.rsk".
				props_.setProperty("url-rsk", props_.getProperty("url-exp").replaceAll("\\.exp", ".rsk"));
			}

			boolean origEditable = this.editable_;


			InputStream inputStream = null;

			try {

				// Processing always runs as editable. The caller's value is restored in the
				// finally block, even on failure.
				this.editable_ = true;

				//check for derby db and flat files
				AssetProvider assetProvider = workspace_.getAssetProvider();
				if (assetProvider != null) {
					//now check if this a instance of DbMasterProviderDAO
					if (assetProvider instanceof DbMasterProviderDAO) {
						preProcessSuccess_ = false;
						this.handleFatalError("User is trying to import Flat File Data while currently being connected to a Derby Data.");
					}
				}
				rmId = props_.getProperty("riskmodel-id");
                riskmodelPrefix = rmId + ".";

				String useMap = props_.getProperty("use-map");
				if (useMap != null) {
					this.assetMap = workspace_.getAssetMap(useMap);

					if (this.assetMap == null) {
						preProcessSuccess_ = false;
						this.handleFatalError("invalid use-map: " + useMap);
					}
				}

                if (workspace_.getRiskModel(rmId) != null ) {
					preProcessSuccess_ = false;
					this.handleFatalError("non-unique riskmodel id: " + rmId);
                }

				//
				// parse the covariance file
				//

				String urlCov = props_.getProperty("url-cov");

				this.bDebug_ = isDebugEnabled();
				if (bDebug_) this.debug("parsing riskmodel \"" + rmId + "\" covariance");

				if (bDebug_) this.debug("opening inputstream for url: " + urlCov);

                inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-cov");

				this.notifyPropertyResourceAccess("url-cov", urlCov);

                covarianceObjects = this.parseCovariance(inputStream, isPreProcess);

                // The finally block closes this stream again. Closeable allows a second close with
                // no effect.
                inputStream.close(); // close before moving onto next step

                this.covarianceDate_ = covarianceObjects.getCovDate();

				// At this point the workspace holds the assets in the covariance file plus any new assets,
				// so assetsNotCovered should be set to all assets now.
				this.assetsNotCovered.addAll(this.workspace_.getAssets());

				this.processIdmFile(idmHandler, props_, "url-idm");

                this.betaFileExists_ = doesBetaFileExist(getBetaFileUrl("url-exp"), isPreProcess);

                this.processExposureFile(missingAssetWarn, assetMap, covarianceObjects, assetsNotCovered, idmHandler);


				//
				// add FactorRiskModel to workspace
				//
				if (!isPreProcess) {

					if (bDebug_) this.debug("adding riskmodel \"" + rmId + "\" to workspace");

                    this.axiomaRiskModel = new FactorRiskModel(workspace_,
                        rmId,
						props_.getProperty("desc"),
                        covarianceDate_,
                        ro_.getSpecificRisks(),
                        covarianceObjects.getFactors(),
                        ro_.getExposures(),
                        covarianceObjects.getCovariances(),
                            covarianceObjects.getFactorDesc(),
                        ro_.getTypeFactorsArray()
                    );

					this.createdObjects_.add(this.axiomaRiskModel);
				} else if (isPreProcess){
					this.preProceesRiskmodelCheck(rmId);
				}


				// Factor groups and metagroups are looked up and named with this prefix. For rmId
				// "M1", the factor "Value" is group "M1.Value" and the top metagroup is "M1.Common
				// Factors".
				idPrefix_ = rmId + ".";
				String factorTypesMetagroupID = idPrefix_ + "Common Factors";
                Metagroup factorTypesMetagroup = null;
                if (!isPreProcess) {
					factorTypesMetagroup =
                            new Metagroup(workspace_, factorTypesMetagroupID, "Style and Industry factor types", covarianceDate_, false);
                    this.createdObjects_.add(factorTypesMetagroup);
                }  else if(isPreProcess){
					this.preProceesMetagroupCheck(factorTypesMetagroupID);
				}
				for (Iterator iterator = ro_.getTypeDescriptions().entrySet().iterator(); iterator.hasNext(); ) {
					Map.Entry entry = (Map.Entry)iterator.next();

					String typeName = (String)entry.getKey();
					String typeDescription = (String)entry.getValue();
					String metagroupName = idPrefix_ + typeName;

					if (!isPreProcess) {
                        Metagroup currentMetagroup =
                                new Metagroup(workspace_, metagroupName, typeDescription, covarianceDate_);
                        this.createdObjects_.add(currentMetagroup);
                        this.workspace_.includeOrExcludeMetagroupForCombinedClassifications(currentMetagroup, typeName);
                        Set typeFactors = (Set)ro_.getTypeFactors().get(typeName);
                        for(Iterator factorIterator = typeFactors.iterator(); factorIterator.hasNext();) {
                            String f = (String) factorIterator.next();
                            Group fg = workspace_.getGroup(idPrefix_ + f);
                            if (fg == null) {
                                String message = "risk factor not found: " + idPrefix_ + f;
                                if (bDebug_) this.debug(message);
                                this.handleError(message);
                                continue;
                            }
                            if (!isPreProcess)
                                currentMetagroup.addGroup(fg, 1.0);
                        }
                        // The Industries metagroup must form a partition. A failure is reported as
                        // an error, but loading goes on.
                        if (typeName.equals("Industries")) {
                            if (!currentMetagroup.makePartition()) {
                                String message = "industries not a partition";
                                if (bDebug_) this.debug(message);
                                this.handleError(message);
                            }
                        }
                        // factorTypesMetagroup is non-null here because it is built under the same
                        // not-pre-process condition.
                        factorTypesMetagroup.addMetagroup(currentMetagroup, 1.0);
                    } else if(isPreProcess){
						this.preProceesMetagroupCheck(metagroupName);
					}
				}

                // axiomaRiskModel is still null during pre-processing, so these steps receive null
                // then.
                processSpecificCovarianceFile(missingAssetWarn, axiomaRiskModel, assetMap, assetsNotCovered, idmHandler);

                processReturnsFile(axiomaRiskModel);

                if (props_.getProperty("url-next-factor-ret") != null) {
                    processNextPeriodReturnsFile(axiomaRiskModel);
                }

                processHierarchyFile(axiomaRiskModel);

                if (betaFileExists_) {
                    processBetaFile(missingAssetWarn, assetMap, assetsNotCovered, idmHandler);
                }

                processAttributeFile(missingAssetWarn, assetMap, assetsNotCovered, idmHandler);

                // Start and end stamps come from the attribute urls first. When a next-period
                // attribute file is given outside pre-processing, the corporate-action dates
                // replace them.
                dateStr_ = getDateStamp(props_.getProperty("url-att"));
                String urlNextAtt = props_.getProperty("url-next-att");
                nextDateStr_ = getDateStamp(urlNextAtt);

                if (urlNextAtt != null && !isPreProcess_) {

                    Pair<String, String> startEndDates =
                        this.processCorporateActionFiles(this.props_, true);
                    dateStr_ = startEndDates.getLeft();
                    nextDateStr_ = startEndDates.getRight();
                }

                // PRICE
                if (urlNextAtt != null && !isPreProcess_) {
                    String nextPeriodPriceId = "Next Period " + priceGroupId;
                    // The next-period price group is created only when the workspace does not
                    // already hold one with that id.
                    if (this.workspace_.getGroup(nextPeriodPriceId) == null) {
                        Group nextPeriodPrice =
                            new SimpleGroup(this.workspace_, nextPeriodPriceId, "Unadjusted Closing Price for ", null, Unit.PRICE);
                        this.createdObjects_.add(nextPeriodPrice);
                    }
                }

				processNextPeriodsAttributeFile(missingAssetWarn, assetMap, assetsNotCovered, idmHandler);

                // This runs after the hierarchy and attribute passes, once every currency factor
                // group exists in the workspace.
                makeFactorsRiskless(axiomaRiskModel);

				if (!isPreProcess) {
                    // Total risk needs the built model, so it is skipped in pre-processing.
                    computeTotalRiskOfAssets();
                }

				// Now warn about assets not covered by the risk model
				// Unless warn-if-master-not-covered = false
                boolean masterCoverageWarn = true;
                String masterCoverage = props_.getProperty("warn-if-master-not-covered");
                if(masterCoverage != null) {
					// Only the literal "false" turns coverage warnings off.
					masterCoverageWarn = !masterCoverage.equals("false");
				}
                if(masterCoverageWarn && assetsNotCovered.size() > 0) {
					// Outside pre-processing, assets the built model covers are dropped before
					// warning. A pre-process pass reports the set as the parsers left it.
					if (!isPreProcess)
						assetsNotCovered.removeAll(axiomaRiskModel.getAssets());
					for (Iterator notIter=assetsNotCovered.iterator(); notIter.hasNext();) {
						String id = ((Asset)notIter.next()).getIdentity();
						// Warnings are issued only in the pre-process pass or when no pre-process
						// ran. This keeps a run that follows a pre-process pass from reporting
						// them twice.
						if (isPreProcess || daoCalledWithoutPreProcess_) {
							this.handleWarning("Asset in master universe not covered: " + id);
							this.preProcessSuccess_ = false;
						}
					}
				}

				// The helper's workspace is set only once. A workspace it already holds is kept.
				if (caHelper.getWorkspace() == null) {
					caHelper.setWorkspace(workspace_);
				}
				caHelper.createClassificationAttributesFromTopLevelMetagroups();
			} catch (IdmParseException e) {
				this.preProcessSuccess_ = false;
				throw new DAOProcessingException(
						"error processing idm file: " + e.getMessage());
			} catch (MalformedURLException e) {
				this.preProcessSuccess_ = false;
				throw new DAOProcessingException("invalid url: " + e.getMessage());
			} catch (FileNotFoundException e) {
				this.preProcessSuccess_ = false;
				throw new DAOProcessingException("resource not found: " + e.getMessage());
			} catch (IOException e) {
				// Every exception type is turned into a DAOProcessingException, and each one marks
				// the pre-process as failed.
				e.printStackTrace();
				this.preProcessSuccess_ = false;
				throw new DAOProcessingException("io error: " + e.getMessage());
			} catch (java.lang.IllegalArgumentException e) {
				e.printStackTrace();
				this.preProcessSuccess_ = false;
				throw new DAOProcessingException(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				this.preProcessSuccess_ = false;
				throw new DAOProcessingException(e.getMessage());
			} finally {
				// If this close fails, its exception replaces any exception already on its way out
				// of the try block.
				if (inputStream != null)
					try {
						inputStream.close();
					} catch (IOException ioe) {
						this.preProcessSuccess_ = false;
						throw new DAOProcessingException(ioe.getMessage());
					}
				// Counts and elapsed time are recorded even when processing fails. The time is in
				// seconds, so 2500 ms is stored as 2.5.
				if (processingInfo_ != null) {
					this.processingInfo_.setErrors(super.getErrorCount());
					this.processingInfo_.setWarnings(super.getWarningCount());
					this.processingInfo_
							.setProcessingTime((System.currentTimeMillis() - start) / 1000.0);
				}
				this.editable_ = origEditable;
			}
		} catch (DAOProcessingException ex) {
			ex.printStackTrace();
			// Callers see failures only as this unchecked exception.
			throw new RuntimeException(ex);
		}

		return this.getCreatedObjects();
	}

	/**
	 * The idm file is optional. When its url property is absent, nothing is read and the handler
	 * keeps no parsed identifiers.
	 */
	private void processIdmFile(DefaultIdmHandler idmHandler, Properties props, String idmPropKey) throws IOException, IdmParseException {
		//
		// parse the idm file
		//
		String idmUrl = props.getProperty(idmPropKey);
		if (idmUrl != null) {
			if (bDebug_) this.debug("opening inputstream for url: " + idmUrl);

			try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props, idmPropKey)) {
				this.notifyPropertyResourceAccess(idmPropKey, idmUrl);
				IdmReader reader = new IdmReader(idmHandler);
				if (bDebug_) this.debug("parsing riskmodel \"" + rmId + "\" idm");
				reader.parse(inputStream);
				
				// Handler warnings are reported only in the pre-process pass or when no
				// pre-process ran.
				if (this.isPreProcess_ || this.daoCalledWithoutPreProcess_) {
					for(String warning : idmHandler.getWarnings()) {
						this.handleWarning(warning);
					}
				}
			}
		}
	}

    /**
     * Parses exposures into ro_, which every later step reads. This must therefore run after the
     * covariance parse, which supplies the factors, date and format version.
     */
    private void processExposureFile(boolean missingAssetWarn, AssetMap assetMap, AxiomaCovObjects covarianceObjects, Set assetsNotCovered, DefaultIdmHandler idmHandler) throws IOException, MalformedURLException, DAOProcessingException {
		String urlExp = props_.getProperty("url-exp");
		if (bDebug_) this.debug("opening inputstream for url: " + urlExp);
	
		if (bDebug_) this.debug("parsing riskmodel \"" + rmId + "\" exposure");

		this.notifyPropertyResourceAccess("url-exp", urlExp);

		this.formatVersion_ = covarianceObjects.getFormatVersion();
		// Format 3 keeps risk attributes in a separate rsk file. Other formats read everything
		// from the exposure file.
		if (this.formatVersion_ == 3) {
			String urlRsk;
			
			try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-exp")) {
			ro_ = parseExposureV3(inputStream, covarianceObjects.getFactors(), urlExp, 
								  covarianceDate_, assetMap, assetsNotCovered, missingAssetWarn, isPreProcess_, idmHandler);
			}

			urlRsk = props_.getProperty("url-rsk");
			if (bDebug_) this.debug("opening inputstream for url: " + urlRsk);
			
			try (InputStream rskStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-rsk")) {
				this.notifyPropertyResourceAccess("url-rsk", urlRsk);
				parseRiskAttributesV3(rskStream, urlRsk, ro_, covarianceDate_, 
						assetMap, assetsNotCovered, missingAssetWarn, isPreProcess_, idmHandler);
			}
			catch (FileNotFoundException fnfe) {
				// A missing rsk file only produces a warning, and the exposures already parsed are
				// kept.
				this.handleWarning("RSK does not exist: " + fnfe.getMessage());
			}
		} else {
			try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-exp")) {
			ro_ = parseExposure(inputStream, covarianceObjects.getFactors(), covarianceDate_, assetMap, assetsNotCovered, missingAssetWarn, isPreProcess_, idmHandler);
			}
		}
	}

    /**
     * Re-expresses the model relative to the workspace base currency. This works only when a
     * currency factor has the same name as the base currency code: code "USD" must match factor
     * "USD", whose group is the prefix followed by "USD".
     */
    private void makeFactorsRiskless(FactorRiskModel axiomaRiskModel) {
        if (!isPreProcess_) {
            Set<String> currencyTypeFactors = ro_.getTypeFactors().get("Currency");
            if (currencyTypeFactors != null) {
                ArrayList<RiskfactorGroup> allCurrencyGroups = new ArrayList<>();
                String baseCurrencyGroupID = this.workspace_.getBaseCurrencyCode();
                RiskfactorGroup baseCurrencyFactorGroup = null;
                for (Iterator<String> iterator = currencyTypeFactors.iterator(); iterator.hasNext(); ) {
                    String currencyTypeGroupID = iterator.next();
                    // Every id listed under Currency must resolve to a RiskfactorGroup, or this
                    // cast fails.
                    RiskfactorGroup currentCurrencyGroup = (RiskfactorGroup) this.workspace_.getGroup(idPrefix_ + currencyTypeGroupID);
                    allCurrencyGroups.add(currentCurrencyGroup);
                    if (currencyTypeGroupID.equals(baseCurrencyGroupID)) {
                        baseCurrencyFactorGroup = currentCurrencyGroup;
                    }
                }
                if (baseCurrencyFactorGroup != null) {
                    axiomaRiskModel.makeFactorRiskless(baseCurrencyFactorGroup, allCurrencyGroups);
                } else if (isPreProcess_ || this.daoCalledWithoutPreProcess_) {
                    this.handleWarning("Can't convert Risk Model to the base currency \""+this.workspace_.getBaseCurrencyCode()+"\" because there is no such currency factor \""+baseCurrencyGroupID+"\".  All risk numbers will be reported relative to the Risk Model's base currency.");
                    this.preProcessSuccess_ = false;
                }
            }
        }
    }

    /**
     * The hierarchy file is optional. Without url-hry, no factor hierarchy is added.
     */
    private void processHierarchyFile(FactorRiskModel axiomaRiskModel) throws IOException, MalformedURLException, DAOProcessingException {
        //
		// parse the hry file
		//
		String urlHry = props_.getProperty("url-hry");
		if (urlHry != null) {
			if (bDebug_) this.debug("opening inputstream for url: " + urlHry);
			
			try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-hry")) {
				this.notifyPropertyResourceAccess("url-hry", urlHry);
				if (this.formatVersion_ == 3) {
					// Reference counting is switched off only while the format 3 hierarchy is
					// parsed. The finally block restores the previous setting even if parsing
					// throws.
					boolean origRefCount = workspace_.isReferenceCountOn();
					try {
						workspace_.setReferenceCountOn(false);
						parseFactorHierarchyV3(inputStream, workspace_, axiomaRiskModel, idPrefix_, urlHry, covarianceDate_, isPreProcess_);
					} finally {
						workspace_.setReferenceCountOn(origRefCount);
					}
				} else {
					parseFactorHierarchy(inputStream, workspace_, axiomaRiskModel, idPrefix_, covarianceDate_, isPreProcess_);
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------------
	// PRIVATE METHODS
	//----------------------------------------------------------------------------------------------------
	
	/**
	 * <p>Ingest the attribute (.ATT) files and create important data structures then store them for
	 * processing later if necessary.</p>
	 *
	 * @param missingAssetWarn flag indicating whether a missing asset should cause a report to be printed
	 * @param assetMap a mapping of {@link com.bravivex.portfolioprecision.Asset Asset} by {@link java.lang.String String} id
	 * @param assetsNotCovered a set to hold missing assets
	 *
	 * @exception IOException
	 *    Thrown if an input stream cannot be opened, read or closed.
	 * @exception MalformedURLException
	 *    Thrown if there is an incorrectly formatted property URL either in the configuration
	 *    file or programmatically.
	 */
	private void processAttributeFile(boolean missingAssetWarn, AssetMap assetMap, Set assetsNotCovered, DefaultIdmHandler idmHandler)
		throws IOException, DAOProcessingException, MalformedURLException
	{
		String urlAtt = props_.getProperty("url-att");
		// If the property is absent, no attributes are loaded and no message is given.
		if (urlAtt != null) {
			if(formatVersion_ == 3)
			{				
				// This local variable shadows the currencyMap field.
				Map<String, AxiomaCurrencyObjects> currencyMap = getCurrencyMap();
				if (bDebug_) { debug("opening inputstream for url: " + urlAtt); }
				try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-att"))
				{
					//Notify
					notifyPropertyResourceAccess("url-att", urlAtt);
					// The ETF provider's reference status is switched for the parse and restored
					// afterwards. The dependency provider is then cleared.
					boolean pvdrRefActive = getProviderActiveReferenceStatus(AxiomaETFDAO.class);
					if(pvdrRefActive)
					{
						changeProviderReferenceStatus();
					}
					parseAttributesV3(inputStream, idPrefix_, currencyMap, urlAtt,
							covarianceDate_, assetMap, assetsNotCovered,missingAssetWarn,isPreProcess_,idmHandler);
					restoreProviderActiveReferenceStatus(pvdrRefActive);
					dependencyPvdr_ = null;
				}
			}
			
			else
			{
				if (bDebug_) { debug("opening inputstream for url: " + urlAtt); }
				try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-att"))
				{
					//Notify
					notifyPropertyResourceAccess("url-att", urlAtt);
					parseAttributes(inputStream, idPrefix_, covarianceDate_, assetMap, assetsNotCovered,missingAssetWarn,isPreProcess_,idmHandler);
				}
			}
		}
	}

	/**
	 * <p>Ingest the beta (.BET) files and create important data structures then store them for
	 * processing later if necessary.</p>
	 *
	 * @param missingAssetWarn flag indicating whether a missing asset should cause a report to be printed
	 * @param assetMap a mapping of {@link com.bravivex.portfolioprecision.Asset Asset} by {@link java.lang.String String} id
	 * @param assetsNotCovered a set to hold missing assets
	 *
	 * @exception IOException
	 *    Thrown if an input stream cannot be opened, read or closed.
	 * @exception MalformedURLException
	 *    Thrown if there is an incorrectly formatted property URL either in the configuration
	 *    file or programmatically.
	 */
	private void processBetaFile(boolean missingAssetWarn, AssetMap assetMap, Set assetsNotCovered, DefaultIdmHandler idmHandler)
		throws IOException, DAOProcessingException, MalformedURLException
	{
		String urlExp = props_.getProperty("url-exp");
		if (urlExp != null) {
			// The beta URL is derived from the exposure URL and placed in a cloned Properties, so
			// props_ is left unchanged. The stream is then opened through the "url-bet" key of the
			// clone.
			String urlBeta = getBetaFileUrl("url-exp");
			Properties props = AxiomaBaseDAO.getClonedProperties(props_);
			props.setProperty("url-bet", urlBeta);

			// Beta files are read only for format version 3, and through the attribute parser.
			// Other versions read nothing.
			if(formatVersion_ == 3)
			{
				Map<String, AxiomaCurrencyObjects> currencyMap = getCurrencyMap("url-exp");
				if (bDebug_) { debug("opening inputstream for url: " + urlBeta); }
				try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props, "url-bet"))
				{
					//Notify
					notifyPropertyResourceAccess("url-bet", urlBeta);
					boolean pvdrRefActive = getProviderActiveReferenceStatus(AxiomaETFDAO.class);
					if (pvdrRefActive)
					{
						changeProviderReferenceStatus();
					}
					parseAttributesV3(inputStream, idPrefix_, currencyMap, urlBeta, covarianceDate_, assetMap,assetsNotCovered,missingAssetWarn, isPreProcess_, idmHandler);
					restoreProviderActiveReferenceStatus(pvdrRefActive);
					dependencyPvdr_ = null;
				}
			}
		}
	}

	/**
	 * <p>Ingest the next period attribute (.ATT) files and create important data structures then store them for
	 * processing later if necessary.</p>
	 *
	 * @param missingAssetWarn flag indicating whether a missing asset should cause a report to be printed
	 * @param assetMap a mapping of {@link com.bravivex.portfolioprecision.Asset Asset} by {@link java.lang.String String} id
	 * @param assetsNotCovered a set to hold missing assets
	 *
	 * @exception IOException
	 *    Thrown if an input stream cannot be opened, read or closed.
	 * @exception MalformedURLException
	 *    Thrown if there is an incorrectly formatted property URL either in the configuration
	 *    file or programmatically.
	 */
	private void processNextPeriodsAttributeFile(boolean missingAssetWarn, AssetMap assetMap, Set assetsNotCovered, DefaultIdmHandler idmHandler)
		throws IOException, DAOProcessingException, MalformedURLException
	{
		String urlNextAtt = props_.getProperty("url-next-att");
		if (urlNextAtt != null) {
			// The status is changed before branching, so it covers both formats and the cumulative
			// return step. It is restored at the end.
			boolean pvdrRefActive = getProviderActiveReferenceStatus(AxiomaETFDAO.class);
			if(pvdrRefActive)
			{
				changeProviderReferenceStatus(); 
			}
			
			if(formatVersion_ == 3)
			{
				// The return values are unused. Both maps are requested before the parse, which
				// reads the nextCurrencyMap field.
				getCurrencyMap();
				getNextPeriodCurrencyMap();
				if (bDebug_) { debug("opening inputstream for the next url: " + urlNextAtt); }
				try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-next-att"))
				{
					//Notify
					notifyPropertyResourceAccess("url-next-att", urlNextAtt);
					parseNextPeriodAttributesV3(inputStream, idPrefix_, nextCurrencyMap, urlNextAtt,
							covarianceDate_, assetMap, assetsNotCovered,missingAssetWarn, isPreProcess_, idmHandler);
				}
			}

			else
			{
				if (bDebug_) { debug("opening inputstream for the next url: " + urlNextAtt); }
				try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-next-att"))
				{
					//Notify
					notifyPropertyResourceAccess("url-next-att", urlNextAtt);
					parseNextPeriodAttributes(inputStream, idPrefix_, covarianceDate_, assetMap,assetsNotCovered,missingAssetWarn,isPreProcess_,idmHandler);
				}
			}
	
			// Period returns need both the current and next period asset sets, so they are
			// computed only after the next period attributes are parsed, and never during
			// preprocessing.
			if(isPreProcess_ == false) 
			{
				getCumulativeReturnsGroup();
			}
			
			restoreProviderActiveReferenceStatus(pvdrRefActive);
			dependencyPvdr_ = null;
		}
	}

	
	/**
	 * This method creates the cash asset name for the currency code specified
	 *
	 * @param assetsCurrencyCode used to build the cash currency asset name to be returned
	 * @return the cash asset name
	 */
	private String createCashAssetName(String assetsCurrencyCode)
	{
		// For example, "USD" gives "CSH_USD__".
		return "CSH_" + assetsCurrencyCode + "__";
	}
	
	/**
	 * Computes the period returns for the current and next period asset sets with calCumRtn
	 * and records the resulting group.
	 */
	private void getCumulativeReturnsGroup()
	{
		createInstanceofCalculateCumulativeReturns();
		// The check runs before findPeriodReturn, so only a group that this call brought into
		// existence is recorded as created.
		boolean periodRtnGroupAlreadyExists = false;
		
		if(workspace_.getGroup("Period Return") != null)
		{
			periodRtnGroupAlreadyExists = true;
		}
		
		calCumRtn.findPeriodReturn(periodAssetSet, nextPeriodAssetSet, currencyMap, nextCurrencyMap, nextPeriodAssetCurrencyMap_,
				returnsStrategy, dateStr_, 
				nextDateStr_, idmMap_, priceGroupId); 

		//Records the returns group as a created object
		if(calCumRtn.getCumulativeReturnGroup() != null && (periodRtnGroupAlreadyExists == false))
		{
			// createdObjects_ starts null and must be set before this runs.
			createdObjects_.add(calCumRtn.getCumulativeReturnGroup());
		}
		
		if(calCumRtn.getLogMessage() != null && calCumRtn.getLogMessage().equals("") == false)
		{
			handleWarning(calCumRtn.getLogMessage());
		}
	}

	/**
	 * Creates the CalculateCumulativeReturns instance on first use.
	 */
	private void createInstanceofCalculateCumulativeReturns()
	{
		// Created once and shared by the period and factor return steps. It keeps the covariance
		// date current at creation, so later changes to covarianceDate_ are not seen by it.
		if(calCumRtn == null)
		{
			calCumRtn = new CalculateCumulativeReturns(workspace_, covarianceDate_); 
		}
	}
	
	/**
	 * <p>Ingest the specific covariance (.SRM) file; only format version 3 is parsed.</p>
	 *
	 * @param missingAssetWarn flag indicating whether a missing asset should cause a report to be printed
	 * @param axiomaRiskModel the {@link com.bravivex.portfolioprecision.FactorRiskModel FactorRiskModel} 
	 *     to load the covariance data into.
	 * @param assetMap a mapping of {@link com.bravivex.portfolioprecision.Asset Asset} by {@link java.lang.String String} id
	 * @param assetsNotCovered a set to hold missing assets
	 *
	 * @exception IOException
	 *    Thrown if an input stream cannot be opened, read or closed.
	 * @exception MalformedURLException
	 *    Thrown if there is an incorrectly formatted property URL either in the configuration
	 *    file or programmatically.
	 */
	private void processSpecificCovarianceFile(boolean missingAssetWarn,FactorRiskModel axiomaRiskModel, AssetMap assetMap, Set<Asset> assetsNotCovered, DefaultIdmHandler idmHandler)
		throws IOException, MalformedURLException, DAOProcessingException
	{
		String urlSpecCov = props_.getProperty("url-spec-cov");
		if (urlSpecCov != null)
		{
			if (bDebug_) { debug("opening inputstream for url: " + urlSpecCov); }
			try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-spec-cov"))
			{
				//Notify
				notifyPropertyResourceAccess("url-spec-cov", urlSpecCov);
				// Other format versions open and report the file but read nothing from it.
				if(formatVersion_ == 3)
				{
					parseSpecificCovarianceV3(inputStream, axiomaRiskModel, assetMap,assetsNotCovered,missingAssetWarn,isPreProcess_,idmHandler);
				}
			}
		}
	}

	/**
	 * <p>Ingest the factor return (.FR) files and create important data structures then store them for
	 * processing later if necessary.</p>
	 *
	 * @param axiomaRiskModel the {@link com.bravivex.portfolioprecision.FactorRiskModel FactorRiskModel} 
	 *     to load the factor returns into.
	 *
	 * @exception IOException
	 *    Thrown if an input stream cannot be opened, read or closed.
	 * @exception MalformedURLException
	 *    Thrown if there is an incorrectly formatted property URL either in the configuration
	 *    file or programmatically.
	 */
	private void processReturnsFile(FactorRiskModel axiomaRiskModel)
		throws IOException, MalformedURLException, DAOProcessingException
	{
		String urlFR = props_.getProperty("url-ret");
		if(urlFR != null)
		{
			if (bDebug_) { debug("opening inputstream for url: " + urlFR); }
			try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-ret"))
			{
				//Notify
				notifyPropertyResourceAccess("url-ret", urlFR);
				
				if(formatVersion_ == 3)
				{
					parseFactorReturnsV3(inputStream, axiomaRiskModel);
				}
				
				else
				{
					parseFactorReturns(inputStream, axiomaRiskModel);
				}			
			}
			
		}
	}

	/**
	 * <p>Ingest the next period factor return (.FR) files and create important data structures then store them for
	 * processing later if necessary.</p>
	 *
	 * @param axiomaRiskModel the {@link com.bravivex.portfolioprecision.FactorRiskModel FactorRiskModel} 
	 *     to load the factor returns into. 
	 *
	 * @exception IOException
	 *    Thrown if an input stream cannot be opened, read or closed.
	 * @exception MalformedURLException
	 *    Thrown if there is an incorrectly formatted property URL either in the configuration
	 *    file or programmatically.
	 */
	private void processNextPeriodReturnsFile(FactorRiskModel axiomaRiskModel)
		throws IOException, MalformedURLException, DAOProcessingException
	{
		// The property is not checked for null here, so the stream is opened whenever this method
		// runs.
		String urlNextFR = props_.getProperty("url-next-factor-ret");
		if (bDebug_) { debug("opening inputstream for url: " + urlNextFR); }
		try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(props_, "url-next-factor-ret"))
		{
			//Notify
			notifyPropertyResourceAccess("url-next-factor-ret", urlNextFR);
			if(formatVersion_ == 3)
			{
				getCurrencyMap();
				getNextPeriodCurrencyMap();
				parseNextPeriodFactorReturnsV3(inputStream, axiomaRiskModel);
			}
			
			else
			{
				parseNextPeriodFactorReturns(inputStream, axiomaRiskModel);
			}
		}
		
		// Factor cumulative returns are built only after the next period factor returns are
		// loaded, and not during preprocessing.
		if(isPreProcess_ == false)
		{
			getFactorCumulativeReturnMetagroup(axiomaRiskModel);
		}
	}

	/**
	 * This method is used to get the metagroup for factor cumulative returns when nextperiod files are specified
	 * @param axiomaRiskModel the risk model whose factor returns are accumulated
	 */
	private void getFactorCumulativeReturnMetagroup(FactorRiskModel axiomaRiskModel)
	{
		createInstanceofCalculateCumulativeReturns();
		// The metagroup id carries idPrefix_. Currency-type factors are passed separately from the
		// other factors.
		calCumRtn.updateFactorCumulativeReturns(axiomaRiskModel, idPrefix_ + "Period Returns", 
				factorCumRtn_, nextPeriodFactorCumRtn_,ro_.getTypeFactors().get("Currency"));
	
		if(calCumRtn.getFactorReturnMetaGroup() != null)
		{
			createdObjects_.add(calCumRtn.getFactorReturnMetaGroup());
		}
		
		if(calCumRtn.getLogMessage() != null)
		{
			handleWarning(calCumRtn.getLogMessage());
		}
	}
	
	@SuppressWarnings("nls")
	private Date parseCovarianceV3(com.bravivex.utilities.txt.DelimitedLine line, AxiomaCovObjects cov, boolean isPreProcess)
		throws DAOProcessingException
	{
		int currentLineNumber = cov.getLineNum();
		final boolean bDebug = isDebugEnabled();
		Date covDate = null;
		final String fileURL  = cov.getFileURL();

		if (! cov.isInDataSection() && line.getLine().startsWith("#")) {
			// header cells have the form "#Item: value"
			String headerItem = line.getCell(0);
			int separator = headerItem.indexOf(":");
			// Header cells have the form "#Item: value", with one character between the colon and
			// the value. For "#Columns: FactorName" the colon is at index 8, so the value starts
			// at index 10 ("FactorName") and the item is characters 1 to 7 ("Columns"). A cell
			// with no colon makes the next substring throw StringIndexOutOfBoundsException.
			String headerValue = headerItem.substring(separator + 2);
			headerItem = headerItem.substring(1, separator);

			if (headerItem.equals("DataDate")) {
				try {
					covDate = AxiomaUtilities.getDate(headerValue);
				} catch (ParseException e) {
					// The flag is cleared before the fatal error, so the failure is recorded
					// whatever handleFatalError does.
					preProcessSuccess_ = false;
					handleFatalError(DAOMessages.getMessage(DAOMessages.INVALID_DATE, currentLineNumber, fileURL));
				}
			} else if (headerItem.equals("Columns")) {
				if (! headerValue.equalsIgnoreCase("FactorName")) {
					preProcessSuccess_ = false;
					handleFatalError(DAOMessages.getMessage(DAOMessages.VERIFY_FILE_FORMAT, fileURL));
				}
				// set the factor index
				cov.setFactorIdx(0);
				String[] cells = line.getCells();
				// Cell 0 holds the "#Columns: FactorName" item itself, so the factors are the
				// remaining cells. A Columns cell followed by 5 names gives 5 factors and a 5x5
				// matrix.
				String[] covFactors = new String[line.getNumCells()-1];
				String[] factorDescriptions = new String[covFactors.length];
				cov.setCovariances(new double[covFactors.length][covFactors.length]);
				for (int i = 1; i < cells.length; i++) {
					String val = cells[i];
					covFactors[i-1] = val;
					factorDescriptions[i-1] = val;
					cov.getFactorIdxMap().put(val,(i-1));
				}
				cov.setFactors(covFactors);
				cov.setFactorDesc(factorDescriptions);
			}
		} else {
			if (line.getNumCells() > 0) {
				int factorIdx = cov.getFactorIdx();
				// A negative index means no Columns header set the layout before the first data
				// row.
				if (factorIdx < 0) {
					preProcessSuccess_ = false;
					handleFatalError(DAOMessages.getMessage(DAOMessages.VERIFY_FILE_FORMAT,fileURL));
				}

				// After the first data row, later lines starting with "#" are parsed as data, not
				// headers.
				cov.setInDataSection(true);
				String factorName = line.getCellTrim(factorIdx);
				if (cov.getFactorIdxMap().containsKey(factorName)) {
					int factorIndex = cov.getFactorIdxMap().get(factorName);

					for (int i = 0; i < line.getNumCells(); i++) {
						if (i == factorIdx) {
							continue;
						}

						// Cells map to matrix columns by skipping the factor-name cell. With
						// factorIdx 0, cell 1 goes to column 0 and cell 2 to column 1.
						int idx = i;
						if (idx > factorIdx) {
							idx--;
						}

						try {
							// File values are scaled down by 10000, so 250 in the file is stored
							// as 0.025.
							double value = line.getCellAsDouble(i) / SCALE_COVARIANCE;
							double[][] covariances = cov.getCovariances();
      							covariances[factorIndex][idx] = value;
						} catch (NumberFormatException n) {
							String message = DAOMessages.getMessage(DAOMessages.INVALID_NUMBER,line.getCell(i),currentLineNumber,fileURL);
							handleAxiomaError(message,isPreProcess,bDebug);
						}
	  				}

				} else {
					// A row whose factor is not named in the header is fatal. The preprocess flag
					// is cleared before the error is raised.
					preProcessSuccess_ = false;
  					handleFatalError(DAOMessages.getMessage(DAOMessages.INVALID_FACTOR, factorName, currentLineNumber, fileURL));
				}
			}
		}

		// This is non-null only for the DataDate header line, so the caller overwrites the stored
		// date only then.
		return covDate;
	}

	@SuppressWarnings("nls")
	private AxiomaCovObjects parseCovariance(InputStream is, boolean isPreProcess)
		throws IOException, DAOProcessingException
	{
		AxiomaCovObjects cov = new AxiomaCovObjects();
		// The URL is used only to label messages; the stream is supplied by the caller.
		String fileURL = props_.getProperty("url-cov");
		cov.setFileURL(fileURL);
		DelimitedLine line = null;
		LineParser lp = new LineParser(is);
		// Files are pipe-delimited, with double quotes as the text qualifier.
		lp.setDelimiter("|");
		lp.setTextQualifier("\"");

		final boolean bDebug = isDebugEnabled();

		while ((line = lp.getNextLine()) != null) {
			int currentLineNumber = cov.getLineNum();
			// The counter lives on cov so that parseCovarianceV3 reports the same line number. It
			// is incremented first, so the first line is 1.
			cov.setLineNum(++currentLineNumber);

			// The first line decides the format: a leading "#" selects version 3, otherwise the
			// line itself is the covariance date.
			if (currentLineNumber == 1) {
				String firstLine = line.getLine();
				if (firstLine.startsWith("#")) {
					cov.setFormatVersion(3);
				} else {
					try {
						cov.setCovDate(AxiomaUtilities.getDate(firstLine));
					} catch (ParseException e) {
						String message = DAOMessages.getMessage(DAOMessages.INVALID_DATE,line.getCell(0),currentLineNumber,fileURL);
						handleAxiomaError(message,isPreProcess,bDebug);
					}
				}
			}

			// Version 3 lines, including line 1, are handled entirely by parseCovarianceV3 and
			// skip the legacy layout below.
			if (cov.getFormatVersion() == 3) {
				Date dateValueFromFile = parseCovarianceV3(line, cov, isPreProcess);
				if (dateValueFromFile != null) {
					cov.setCovDate(dateValueFromFile);
				}
				continue;
			}

			// In the legacy layout, line 2 is the header: cell 0 is a label and every later cell
			// names a factor in column order.
			if (currentLineNumber == 2) {
				int numFactors = line.getNumCells() - 1;
				String[] currentCovFactors = new String[numFactors];
				String[] factorDescriptions = new String[numFactors];
				cov.setCovariances(new double[numFactors][numFactors]);
				for (int i = 0; i < numFactors; i++) {
					currentCovFactors[i] = line.getCellTrim(i + 1);
					factorDescriptions[i] =
						AxiomaUtilities.getFactorDescription(currentCovFactors[i]);
					cov.getFactorIdxMap().put(currentCovFactors[i],i);
					if (bDebug) {
						debug("adding factor " + i + " \"" + currentCovFactors[i] + "\"");
					}
				}
				cov.setFactors(currentCovFactors);
				cov.setFactorDesc(factorDescriptions);
			} else if (currentLineNumber > 2) {
				// Legacy rows hold the factor name in cell 0, and value cell i+1 belongs to matrix
				// column i.
				String factorName = line.getCellTrim(0);
				if (cov.getFactorIdxMap().containsKey(factorName)) {
					int factorIndex = cov.getFactorIdxMap().get(factorName);
					String[] currentCovFactors = cov.getFactors();
					for (int i = 0; i < currentCovFactors.length; i++) {
						try {
							double value = line.getCellAsDouble(i + 1) / SCALE_COVARIANCE;
							double[][] covariances = cov.getCovariances();
      								covariances[factorIndex][i] = value;
						} catch (NumberFormatException n) {
							String message = DAOMessages.getMessage(DAOMessages.INVALID_NUMBER,line.getCell(i+1),currentLineNumber,fileURL);
							handleAxiomaError(message,isPreProcess,bDebug);
						}
	  				}
				} else {
					preProcessSuccess_ = false;
					handleFatalError(DAOMessages.getMessage(DAOMessages.INVALID_FACTOR, factorName, currentLineNumber, fileURL));
				}
			}
		}

		return cov;
	}

  /*
   * Risk model data access class. Reads exposure and risk attribute files,
   * matching assets and collecting factor values.
   */

  /**
   * Parses the factor exposure data from the provided InputStream
   *
   * @param is the InputStream for the data stream
   * @param factors list of factors from covariances
   * @param covarianceDate date from the covariances file
   * @param assetMap valid asset mapping, may be null
   * @param assetsNotCovered set of assets already in the session not covered by the params model
   * @param missingAssetWarn flag indicating if missing asset warnings should be issued
   * @param isPreProcess if we are in state of pre-processing
   * @param idmHandler valid idm handler, will not be null
   * @return AxiomaRskObjects
   * @throws IOException
   * @throws DAOProcessingException
   */
  private AxiomaRskObjects parseExposure(InputStream is, String factors[],
      Date covarianceDate, AssetMap assetMap, Set assetsNotCovered,
      boolean missingAssetWarn, boolean isPreProcess, DefaultIdmHandler idmHandler)
      throws IOException, DAOProcessingException
  {
    String fileURL = props_.getProperty("url-exp");
    // A fallback width that the header line replaces.
    int numColumns = 12;

    //set up the structure for holding exposures so that they can be committed to workspace
    Map<String, HashSet> factorExposures = new HashMap<String, HashSet>();
    int numFactors = factors.length;
    for (int i = 0; i < numFactors; i++)
    {
      factorExposures.put(factors[i], new HashSet());
    }

    //the structure for holding specific risks
    Set<AssetValue> specificRisks = new HashSet<AssetValue>();

    int lineCount = 0;
    boolean body = false;
    DelimitedLine line = null;

    String identifierMap = props_.getProperty("use-map");

    //process the exposure file
    //declare variables that will hold index info about the file once we get to the body of the file and
    //can parse the header
    int[] styleFactorColumns_ = new int[0];
    String[] styleFactorNames_ = new String[0];
    int industryExposureColumn_ = 0;
    int specificRiskColumn_ = 0;

    LineParser lp = new LineParser(is);
    //pipe delimited file with quoted text
    String delimiter = "|";
    lp.setDelimiter(delimiter);
    lp.setTextQualifier("\"");

    boolean bDebug = isDebugEnabled();

    while ((line = lp.getNextLine()) != null)
    {
      lineCount++;
      if (!body)
      {
        String bodyLine = line.getLine();

        if (lineCount == 1)
        {
          //make sure the date matches
          try
          {
            // The first line holds only the file date, which must equal the covariance date.
            if (!AxiomaUtilities.getDate(bodyLine).equals(covarianceDate))
            {
              String message = "The date in exposure file is different from the date in covariance file"
                  + DAOMessages.getFileText(fileURL);
              handleAxiomaError(message, isPreProcess, bDebug);
            }
          }
          catch (ParseException e)
          {
            String message = DAOMessages.getMessage(DAOMessages.INVALID_DATE, line.getCell(0),lineCount,fileURL);
            handleAxiomaError(message, isPreProcess, bDebug);
          }
        }
        else
        {
          if (lineCount == 2)
          {
            //check to see if we've hit the body
            body = bodyLine.startsWith("Axioma Id");
            if (bDebug)
            {
              debug("body = "+body);
            }
            //now set up the variables to index into fields in this file
            int numCells = line.getNumCells();
            // Cell 0 is the identifier, the last two are the industry and specific-risk columns,
            // and every column in between is a style factor. With a 6-cell header, styles are
            // columns 1 to 3, industry is 4 and specific risk is 5.
            styleFactorColumns_ = new int[numCells-3];
            styleFactorNames_ = new String[numCells-3];
            int i=1;int j=0;
            while (i < numCells-2)
            {
              styleFactorColumns_[j] = i;
              styleFactorNames_[j] = line.getCellTrim(i);
              i++;j++;
            }

            industryExposureColumn_ = numCells-2;
            specificRiskColumn_ = numCells-1;
            //every body line must have as many columns as the header line
            numColumns = numCells;
          }
        }
        // The date and header lines are never treated as asset data.
        continue;
      }

      // Blank lines inside the body are ignored.
      if (line.getLine().length() > 0)
      {
        if (line.getNumCells() != numColumns)
        {
          // The failure flag is set before handleFatalError, so it is recorded whatever that call
          // does.
          preProcessSuccess_ = false;
          handleFatalError("invalid column count in exposure file: " + line.getNumCells() + DAOMessages.getLineText(lineCount,fileURL));
        }


        String currentAssetID = line.getCellTrim(0);
        Asset currentAsset = findAsset(currentAssetID, assetMap, assetsNotCovered,
            missingAssetWarn, isPreProcess, idmHandler, fileURL, delimiter, lineCount, identifierMap);

        // An asset that cannot be resolved gets no exposures and no specific risk from this line.
        if (currentAsset == null)
        {
          continue;
        }

        //get the factor values from this line
        Map<String, AssetValue> factorAssetValues = new HashMap<String, AssetValue>();
        String num = null;

        // get specific risk, converting to decimal
        double sr = 0;
        try
        {
          num = line.getCellTrim(specificRiskColumn_);
          // The file gives specific risk in percent; 25 becomes 0.25. If the cell does not parse,
          // sr stays 0 and is still recorded for the asset.
          sr = Double.parseDouble(num)/SCALE_RISK_VALUE;
        }
        catch (NumberFormatException e)
        {
          String message = DAOMessages.getMessage(DAOMessages.INVALID_SPECIFIC_RISK,
                num,lineCount,fileURL);
          handleAxiomaError(message, isPreProcess, bDebug);
        }

        // get the industry factor and associate is with the current asset
        String industryFactor = line.getCellTrim(industryExposureColumn_);
        // The industry cell holds a factor name rather than a number, and the asset gets an
        // exposure of 1.0 to that factor. An empty cell means no industry exposure and raises no
        // message.
        if (factorExposures.containsKey(industryFactor))
        {
          factorAssetValues.put(
              industryFactor,
              new AssetValue(currentAsset, 1.0));
        }
        else if (!industryFactor.equals(""))
        {
          String message = DAOMessages.getMessage(DAOMessages.INVALID_INDUSTRY_FACTOR,
                industryFactor,lineCount,fileURL);
          handleAxiomaError(message, isPreProcess, bDebug);
        }

        // get the style factors and associate them with the current asset
        for (int i = 0; i < styleFactorColumns_.length; i++)
        {
          int index = styleFactorColumns_[i];
          num = line.getCellTrim(index);
          try
          {
            double exp = Double.parseDouble(num);
            factorAssetValues.put(styleFactorNames_[i], new AssetValue(currentAsset,exp));
          }
          catch (NumberFormatException e)
          {
            String message = DAOMessages.getMessage(DAOMessages.INVALID_RISK_EXPOSURE,
                num,lineCount,fileURL);
            handleAxiomaError(message, isPreProcess, bDebug);
          }
        }
        // add the mapped exposure values to the data structure
        Iterator it = factorAssetValues.entrySet().iterator();
        while (it.hasNext())
        {
          Map.Entry entry = (Map.Entry) it.next();
          Object f = entry.getKey();
          AssetValue av = (AssetValue) entry.getValue();
          Set<AssetValue> factorValues = factorExposures.get(f);
          factorValues.add(av);
        }
        specificRisks.add(new AssetValue(currentAsset,sr));
      }
    }

    // Without a header line, only a warning is issued, and every factor comes back with an empty
    // exposure set.
    if (!body)
    {
      //lack of body section indicates that this is not an Axioma Exposure file
      String message = DAOMessages.getMessage(DAOMessages.VERIFY_FILE_FORMAT,fileURL);
      handleAxiomaWarning(message, isPreProcess, bDebug);
    }

    //build the return object
    //convert the contents of the set maps into arrays
    Set[] allFactorExposures = new Set[numFactors];

    for(int i = 0; i < numFactors; i++)
    {
      allFactorExposures[i] = factorExposures.get(factors[i]);
    }

    //set up types and groups
    Map<String, String> typeDescriptions = new HashMap<String, String>();
    typeDescriptions.put("Industry", "Industry Factors");
    typeDescriptions.put("Style", "Risk Factors");

    Map<String, Set<String>> typeFactors = new HashMap<String, Set<String>>();

    Set<String> industryFactors = new HashSet<String>();
    typeFactors.put("Industry", industryFactors);

    Set<String> styleFactors = new HashSet<String>();
    typeFactors.put("Style", styleFactors);

    // Every covariance factor that is not named as a style column is counted as an industry
    // factor.
    for(int i = 0; i < styleFactorNames_.length; i++)
      styleFactors.add(styleFactorNames_[i]);

    for (int i = 0; i < factors.length; i++)
    {
      if(!styleFactors.contains(factors[i]))
        industryFactors.add(factors[i]);
    }

    // The older format carries no per-column type list, so that argument is null.
    return new AxiomaRskObjects(allFactorExposures,specificRisks,typeFactors,typeDescriptions,null);
  }

  /**
   * Attempts to obtain the asset for the ID with which the DAO was called.  Whether or not
   * the ID is mapped depends on whether an external mapping was provided and
   * on the lookupMissingAssets flag.
   *
   * @param assetID ID to be checked
   * @param assetMap valid asset mapping or null
   * @param assetsNotCovered set of assets already in the session not covered by the params model
   * @param missingAssetWarn flag indicating if missing asset warnings should be issued
   * @param isPreProcess if we are in state of pre-processing
   * @param idmHandler valid idm handler, will not be null
   * @param fileURL path of the exposure file
   * @param delimiter token that appears between file elements
   * @param lineCount index of the line being parsed
   * @param identifierMap name of the identifier map
   *
   * @return matching Asset or null
   */
  private Asset findAsset(String assetID, AssetMap assetMap, Set<Asset> assetsNotCovered,
                          boolean missingAssetWarn, boolean isPreProcess,
                          DefaultIdmHandler idmHandler, String fileURL, String delimiter,
                          int lineCount, String identifierMap)
  {
    Asset currentAsset = null;
    String availableAssetId = getAvailableAssetId(workspace_,
                                              assetMap,
                                              delimiter,
                                              assetID,
                                              lineCount,
                                              fileURL,
                                              lookupMissingAssets_,
                                              missingAssetWarn,
                                              identifierMap,
                                              idmHandler,
                                              false);
    // During pre-processing, assets are only looked up in the map or workspace. Otherwise
    // retrieveAsset is used, and only for an identifier that resolved.
    if (isPreProcess)
    {
      currentAsset = findAssetInMapOrWorkspace(availableAssetId, assetMap, assetsNotCovered);
    }
    else
    {
      if (availableAssetId != null)
      {
        currentAsset = retrieveAsset(workspace_,
                                    assetMap,
                                    delimiter,
                                    daoCalledWithoutPreProcess_,
                                    availableAssetId,
                                    lineCount,
                                    fileURL,
                                    lookupMissingAssets_,
                                    missingAssetWarn,
                                    identifierMap);
      }
    }
    return currentAsset;
  }

   /**
   * Returns an Asset from the map or workspace, or null
   *
   * @param availableAssetId asset id
   * @param assetMap valid AssetMap or null
   * @param assetsNotCovered set of assets already in the session not covered by the params model
   *
   * @return matching Asset or null
   */
  private Asset findAssetInMapOrWorkspace(String availableAssetId, AssetMap assetMap, Set<Asset> assetsNotCovered)
  {
    Asset currentAsset = null;

    // A null identifier marks pre-processing as failed and yields no asset.
    if (availableAssetId == null)
    {
      preProcessSuccess_ = false;
    }
    else if (assetMap != null)
    {
      currentAsset = assetMap.getAssetMapping(availableAssetId);
      // An asset found in this file counts as covered, so it is taken out of assetsNotCovered.
      assetsNotCovered.remove(currentAsset);
    }
    else
    {
      currentAsset = workspace_.getAsset(availableAssetId);
      assetsNotCovered.remove(currentAsset);
    }

    return currentAsset;
  }

  /**
   * Parses the factor exposure data from the provided InputStream using the new exposure format, which
   * now contains data for all risk, style, and specific factors.
   *
   * @param is InputStream for the data stream of the Exposure file
   * @param fileURL path of the exposure file
   * @param factors list of factors from covariances
   * @param covarianceDate date from the covariances file
   * @param assetMap valid asset mapping, may be null
   * @param assetsNotCovered set of assets already in the session not covered by the params model
   * @param missingAssetWarn flag indicating if missing asset warnings should be issued
   * @param isPreProcess if we are in state of pre-processing
   * @param idmHandler valid idm handler, will not be null
   * @return AxiomaRskObjects
   * @throws IOException
   * @throws DAOProcessingException
   */
  private AxiomaRskObjects parseExposureV3(InputStream is, String[] factors, String fileURL,
      Date covarianceDate, AssetMap assetMap, Set assetsNotCovered,
      boolean missingAssetWarn, boolean isPreProcess, DefaultIdmHandler idmHandler)
      throws IOException, DAOProcessingException
  {
    //set up the structure for holding exposures so that they can be committed to workspace
    allFactorExposures = new Set[factors.length];
    for (int i = 0; i < factors.length; i++)
      allFactorExposures[i] = new HashSet<AssetValue>();

    String identifierMap = props_.getProperty("use-map");
    //process the exposure file
    boolean inDataSection = false;
    Date fileDate = null;                     //the date reported in the file header
    int identifierColumn = -1;                   // set from header Columns

    String columnFactorName[] = null;         //indexed by column, null if not a factor column
    Map<String, Set<String>> typeFactors = new HashMap<String, Set<String>>();
    Map<String,String> typeDescriptions = new HashMap<String, String>();
    ArrayList<String> allFactorTypes=new ArrayList<String>();

    LineParser lp = new LineParser(is);
    lp.setIncludeEmptyTrailingFields(true);
    //pipe delimited file with quoted text
    String delimiter = "|";
    lp.setDelimiter(delimiter);
    lp.setTextQualifier("\"");

    boolean bDebug = isDebugEnabled();
    int lineNum = 0;
    DelimitedLine line = null;
    while ((line = lp.getNextLine()) != null)
    {
      lineNum++;
      if (!inDataSection && line.getLine().startsWith("#"))
      {
        String headerItem = line.getCell(0);
        //headerItem will look like #DataDate : value - substring calls strip off the junk
        int separator = headerItem.indexOf(":");
        // A header cell has the form "#Key: value". The +2 skips the colon and one following
        // space, and the second substring drops the leading '#'. For "#Columns: AxiomaID" the key
        // is "Columns" and the value is "AxiomaID".
        String headerValue = headerItem.substring(separator + 2);
        headerItem = headerItem.substring(1, separator); //strip off the leading #

        if (headerItem.equals("DataDate"))
        {
          //make sure the date matches
          try
          {
            fileDate = AxiomaUtilities.getDate(headerValue);
            if (!fileDate.equals(covarianceDate))
            {
              String message = "The date in exposure file is different from the date in covariance file"
                  + DAOMessages.getFileText(fileURL);
              handleAxiomaError(message, isPreProcess, bDebug);
            }
          }
          catch (ParseException e)
          {
            preProcessSuccess_ = false;
            handleFatalError(DAOMessages.getMessage(
                DAOMessages.INVALID_DATE, lineNum, fileURL));
          }
        }
        else if (headerItem.equals("Columns"))
        {
          //ID is always in the 1st column
          //value should be "AxiomaID"
          if (!headerValue.equalsIgnoreCase("AxiomaID"))
          {
            String message = DAOMessages.getMessage(DAOMessages.VERIFY_FILE_FORMAT, fileURL);
            handleAxiomaWarning(message, isPreProcess, bDebug);
          }
          identifierColumn = 0;

          //Using the covariance objects to help with lining up the exposure columns since the
          //names are a header value and not actual data.
          String[] cells = line.getCells();

          // Apart from the identifier, there must be exactly one column per covariance factor.
          if (line.getNumCells()-1 != factors.length)
          {
            preProcessSuccess_ = false;
            handleFatalError("Columns in exposure file don't match covariance file");
          }

          //map from factor name to covariance factor(column) index
          HashMap<String, Integer> factorIdx = new HashMap<String, Integer>();
          for(int i = 0; i < factors.length; i++)
            factorIdx.put(factors[i], i);

          //map from exposure column to factor index array.  -1 indicates a column that is not a factor
          columnToFactorIdx = new int[line.getNumCells()];
          columnFactorName = new String[line.getNumCells()];

          //The identifier is not a factor and is not used in line parsing, just make sure it is included
          columnToFactorIdx[identifierColumn]=-1;
          columnFactorName[identifierColumn]=null;
          for(int i = 1; i < cells.length; i++)
          {
            String val = cells[i];
            if (!factorIdx.containsKey(val))
            {
              preProcessSuccess_ = false;
              handleFatalError("Exposure column " + val + " is not present in covariance file");
            }
            // The key is checked just above, so each factor column gets its covariance index and
            // name.
            columnToFactorIdx[i] = factorIdx.get(val);
            columnFactorName[i] = val;
          }

        }
        else if (headerItem.equals("Type"))
        {
          // Relies on columnFactorName from an earlier Columns line. Types are collected in column
          // order, and each type name also serves as its own description.
          for (int i = 0; i < line.getNumCells(); i++)
          {
            if (columnFactorName[i] != null)
            {
              String typeName = line.getCellTrim(i);
              allFactorTypes.add(typeName);
              if (!typeDescriptions.containsKey(typeName))
              {
                typeDescriptions.put(typeName,typeName);
                typeFactors.put(typeName, new HashSet<String>());
              }
              // A factor is listed under the type named in its own column of the Type line.
              typeFactors.get(typeName).add(columnFactorName[i]);

            }
          }

        }
      }
      else if (line.getNumCells() > 0)
      {
        // Every data line needs the identifier plus one cell per factor.
        if (line.getNumCells() != factors.length+1)
        {
          preProcessSuccess_ = false;
          handleFatalError("invalid column count in exposure file: " + line.getNumCells() + DAOMessages.getLineText(lineNum,fileURL));
        }

        String currentAssetName = line.getCellTrim(0);
        parseExposureV3Line(line, isPreProcess, lineNum, false, null);

        getAvailableAssetId(workspace_,
            this.assetMap,
            delimiter,
            currentAssetName,
            lineNum,
            props_.getProperty("url-exp"),
            true, //always look up this asset
            this.missingAssetWarn,
            identifierMap,
            this.idmHandler,
            false);
        // save the raw line data from the file
        if (isSaveFileData)
          expData.put(currentAssetName, line.getLine());
      }
    }

    String[] allTypeFactors = allFactorTypes.toArray(new String[allFactorTypes.size()]);

    //build the return object
    return new AxiomaRskObjects(allFactorExposures,null,typeFactors,typeDescriptions, allTypeFactors);
  }

  /**
   * Parses the data in the exposure format into factor values for an asset
   * @param line          DelimitedLine with the data from an original file
   * @param isPreProcess  If true, the asset is looked up in the map or workspace
   *                      as during pre-processing.
   * @param lineNum       Integer value of the line number in the original input file
   * @param isAddAsset    If true the asset is not looked up, the asset value is used
   *                      and exposures are set on the risk model
   * @param asset         Asset used if isAddAsset is true
   */
  private void parseExposureV3Line(DelimitedLine line, boolean isPreProcess, int lineNum,
                                   boolean isAddAsset, Asset asset)
  {
    String delimiter = "|";
    String identifierMap = props_.getProperty("use-map");
    String currentAssetName = line.getCellTrim(0);
    Asset currentAsset = null;
    // With isAddAsset, no lookup is done. The given asset's exposures go straight into
    // axiomaRiskModel instead of allFactorExposures.
    if (isAddAsset)
    {
      currentAsset = asset;
    }
    else
    {
      //make sure the asset is in the map or workspace
      if (isPreProcess)
      {
        String availableAssetId = getAvailableAssetId(workspace_, assetMap, delimiter, currentAssetName, lineNum,
                                                  props_.getProperty("url-exp"),
                                                  lookupMissingAssets_,
                                                  missingAssetWarn,identifierMap,
                                                  idmHandler,
                                                  true);

        // During pre-processing, an identifier that cannot be resolved marks the whole pre-process
        // as failed, while an unmapped asset is just skipped.
        if (availableAssetId == null)
        {
          preProcessSuccess_ = false;
          return;
        }
        //If asset map then get mapping
        else if (assetMap != null)
        {
          currentAsset = assetMap.getAssetMapping(availableAssetId);
          assetsNotCovered.remove(currentAsset);
        }
        //Else workspace
        else
        {
          currentAsset = workspace_.getAsset(availableAssetId);
          assetsNotCovered.remove(currentAsset);
        }
        if (currentAsset == null)
        {
          return;
        }
      }
      else
      {
        String availableAssetId = getAvailableAssetId(workspace_, assetMap, delimiter, currentAssetName, lineNum,
                                                  props_.getProperty("url-exp"),
                                                  lookupMissingAssets_,
                                                  missingAssetWarn,
                                                  identifierMap,
                                                  idmHandler,
                                                  false);

        if (availableAssetId != null)
        {
           currentAsset = retrieveAsset(workspace_,
                                                 assetMap,
                                                 delimiter,
                                                 daoCalledWithoutPreProcess_,
                                                 availableAssetId,
                                                 lineNum,
                                                 props_.getProperty("url-exp"),
                                                 lookupMissingAssets_,
                                                 missingAssetWarn,
                                                 identifierMap);
        }
        if (currentAsset == null)
        {
          return;
        }
      }
    }
    // Column 0 maps to -1 and is skipped. An empty cell adds no exposure for that factor, so no
    // zero value is stored.
    for (int i = 0; i < covarianceObjects.getFactors().length+1; i++)
    {
      int idx = columnToFactorIdx[i];
      if (idx >= 0 && line.getCellTrim(i).length() > 0)
      {
        double exp = line.getCellAsDouble(i);
        if (isAddAsset)
        {
          // risk exposures go to the underlying FactorRiskModel
          RiskfactorGroup rfg = axiomaRiskModel.
              getRiskfactorGroup(covarianceObjects.getFactors()[idx]);
          axiomaRiskModel.setFactorExposure(rfg, currentAsset, exp);
        }
        else
        {
          // exposures get saved in the allFactorExposures data member
          allFactorExposures[idx].add(new AssetValue(currentAsset, exp));
        }
      }
    }
  }

  /**
   * Parses the risk attribute file
   *
   * @param is - InputStream the data stream of the Risk Attribute file
   * @param fileURL - path of the risk attribute file
   * @param ro - AxiomaRskObjects to be filled with the objects by this method
   * @param covarianceDate - Date covariances file date
   * @param assetMap - AssetMap
   * @param assetsNotCovered - Set of assets already in the session not covered
   *        by the params model
   * @param missingAssetWarn - boolean indicating if missing asset warnings
   *        should be issued
   * @param isPreProcess - boolean indicating process state
   * @param idmHandler - valid idm handler
   */
  private void parseRiskAttributesV3(InputStream is, String fileURL,
      AxiomaRskObjects ro, Date covarianceDate,
      AssetMap assetMap, Set<Asset> assetsNotCovered,
      boolean missingAssetWarn, boolean isPreProcess,
      DefaultIdmHandler idmHandler) throws DAOProcessingException, IOException
  {
    // Specific risks start empty here and are filled as the risk attribute data lines are parsed.
    ro.setSpecificRisks(new HashSet<AssetValue>());
    LineParser lp = new LineParser(is);
    lp.setIncludeEmptyTrailingFields(true);
    //pipe delimited file with quoted text
    String delimiter = "|";
    lp.setDelimiter(delimiter);
    lp.setTextQualifier("\"");

    boolean inDataSection = false;
    int lineNum = 0;
    int identifierColumn = -1;

    DelimitedLine line = null;
    boolean bDebug = isDebugEnabled();
    while ((line = lp.getNextLine()) != null)
    {
      lineNum++;
      if (!inDataSection && line.getLine().startsWith("#"))
      {
        String headerItem = line.getCell(0);
        //headerItem will look like #DataDate : value - substring calls strip off the junk
        int separator = headerItem.indexOf(":");
        String headerValue = headerItem.substring(separator + 2);
        headerItem = headerItem.substring(1, separator); //strip off the leading #

        if (headerItem.equals("DataDate"))
        {
          //make sure the date matches
          try
          {
            Date fileDate = AxiomaUtilities.getDate(headerValue);
            if (!fileDate.equals(covarianceDate))
            {
              String message = "The date in risk attribute file is different from the date in covariance file"
                  + DAOMessages.getFileText(fileURL);
              handleAxiomaError(message, isPreProcess, bDebug);
            }
          }
          catch (ParseException e)
          {
            preProcessSuccess_ = false;
            handleFatalError(DAOMessages.getMessage(
                DAOMessages.INVALID_DATE, lineNum, fileURL));
          }
        }
        else if (headerItem.equals("Columns"))
        {
          //ID is always in the 1st column
          //value should be "AxiomaID"
          if (!headerValue.equalsIgnoreCase("AxiomaID"))
          {
            // Unlike the exposure file, where this is only a warning, a risk attribute file whose
            // first column is not AxiomaID is fatal.
            preProcessSuccess_ = false;
            handleFatalError(DAOMessages.getMessage(
                DAOMessages.VERIFY_FILE_FORMAT, fileURL));
          }
          identifierColumn = 0;

          String[] cells = line.getCells();
          // Indexed by file column. Entry 0 stays null because the identifier is not an attribute,
          // and the Type and Unit lines fill only non-null entries.
          rskColumnInfo = new RskColumnInfo[(line.getNumCells())];

          //identifier is not an attribute
          rskColumnInfo[identifierColumn] = null;
          for (int i = 1; i < cells.length; i++)
          {
            rskColumnInfo[i] = new RskColumnInfo();
            rskColumnInfo[i].name = cells[i];
          }
        }
        else if (headerItem.equals("Type"))
        {
          String[] cells = line.getCells();
          for (int i = 0; i < cells.length; i++)
          {
            if (rskColumnInfo[i] != null)
            {
              rskColumnInfo[i].type = cells[i];
            }
          }
        }
        else if (headerItem.equals("Unit"))
        {
          String[] cells = line.getCells();
          for (int i = 0; i < cells.length; i++)
          {
            if (rskColumnInfo[i] != null)
            {
              rskColumnInfo[i].unit = cells[i];
            }
          }
        }
      }
      else if (line.getNumCells() > 0)
      {
        // Once a data line is seen, later lines starting with '#' are no longer treated as
        // headers.
        inDataSection = true;
        // A data line before the Columns header is fatal, because the column layout is still
        // unknown.
        if (identifierColumn < 0)
        {
          preProcessSuccess_ = false;
          handleFatalError("Data section before header is complete in "
              + fileURL);
        }
        // save the raw line data from the file
        if (isSaveFileData)
        {
          String currentAssetName = line.getCellTrim(0);
          // Keyed by trimmed identifier, so a repeated identifier keeps only its last line.
          rskData.put(currentAssetName, line);
        }

        parseRiskAttributesV3Line(line, isPreProcess, lineNum, false, null);

      }
    }
  }

	/**
	 * Resolves the asset named in the first cell and hands the line to getDataFromRskFile.
	 * Unresolved assets are skipped. When isAddAsset is set, the given asset is used without any
	 * lookup.
	 */
	private void parseRiskAttributesV3Line(DelimitedLine line,
			boolean isPreProcess, int lineNum, boolean isAddAsset, Asset asset)
			throws DAOProcessingException {

		String delimiter = "|";

		String identifierMap = props_.getProperty("use-map");

		Asset currentAsset = null;

		String currentAssetName = line.getCellTrim(0);

		if (isAddAsset) {
			currentAsset = asset;
		} else {
			// preprocess section
			if (isPreProcess) {
				String availableAssetId = this.getAvailableAssetId(workspace_,
						assetMap, delimiter, currentAssetName, lineNum,
						props_.getProperty("url-rsk"),
						lookupMissingAssets_, missingAssetWarn, identifierMap,
						idmHandler, true);
				// An identifier that cannot be resolved during preprocessing marks the whole
				// preprocessing as failed.
				if (availableAssetId == null) {
					preProcessSuccess_ = false;
					return;
				}
				if (assetMap != null) {
					currentAsset = assetMap.getAssetMapping(availableAssetId);
					// Each asset found in the file is removed, so assetsNotCovered ends up holding
					// only the assets the file never mentioned.
					assetsNotCovered.remove(currentAsset);

				} else {
					currentAsset = workspace_.getAsset(availableAssetId);
					assetsNotCovered.remove(currentAsset);
				}

				if (currentAsset == null) {
					// no asset found in the working copy
					return;
				}

			} else {
				String availableAssetId = this.getAvailableAssetId(workspace_,
						assetMap, delimiter, currentAssetName, lineNum,
						props_.getProperty("url-rsk"),
						lookupMissingAssets_, missingAssetWarn, identifierMap,
						idmHandler, false);
				if (availableAssetId != null) {
					currentAsset = this.retrieveAsset(workspace_, assetMap,
							delimiter, daoCalledWithoutPreProcess_,
							availableAssetId, lineNum,
							props_.getProperty("url-rsk"),
							lookupMissingAssets_, missingAssetWarn,
							identifierMap);
				}

				if (currentAsset == null) {
					return;
				}
			}
		}

		this.getDataFromRskFile(line, currentAsset, this.ro_, rskColumnInfo,
				this.covarianceDate_, lineNum, isAddAsset);
	}

	/**
	 * Overwrites the "<rmId>.Total Risk" group with the computed risk of each asset. Nothing
	 * happens if the group is missing or the model is not a FactorRiskModel.
	 */
	void computeTotalRiskOfAssets() {

		Group totalRiskGp = workspace_.getGroup(rmId + "." + "Total Risk");
		if (totalRiskGp != null) {
			Analytics ana_ = new Analytics(null);

			RiskModel rm = workspace_.getRiskModel(rmId);

			if (!(rm instanceof FactorRiskModel)) {
				return;
			}

			Map<Asset, Double> map = Analytics
					.convertToMap(ana_
							.computeAssetRisk((FactorRiskModel) rm));

			for (Asset asset : map.keySet()) {
				totalRiskGp.setComposition(asset, map.get(asset).doubleValue());
			}
		}
	}

	/**
	 * Columns without column info are ignored. Group values are only written outside
	 * preprocessing.
	 */
	private void getDataFromRskFile(DelimitedLine line, Asset currentAsset,
			AxiomaRskObjects ro, RskColumnInfo[] rskColumnInfo,

			Date covarianceDate, int lineNum, boolean isAddAsset)

	throws DAOProcessingException {

		for (int i = 0; i < line.getNumCells(); i++) {
			if (rskColumnInfo[i] == null) {
				continue;
			}
			if (rskColumnInfo[i].type.equals("Attribute")) {
				String val = line.getCellTrim(i);

				if (!isPreProcess_) {

					Group gp = rskColumnInfo[i].group;

					if (gp == null) {

						// The Predicted Beta group is never created when a beta file exists, so
						// group stays null and this check repeats on every line.
						if ((betaFileExists_)
								&& (rskColumnInfo[i].name
										.endsWith("Predicted Beta"))) {
							continue;
						}
						// The group is created on first use and cached in the column info, so
						// later lines reuse it.
						rskColumnInfo[i].group = gp = createGroup(
								riskmodelPrefix, covarianceDate,
								rskColumnInfo[i]);
					}
					if (!(rskColumnInfo[i].unit.equals("Text"))) {
						try {
							if (rskColumnInfo[i].name.equals("Total Risk")) {
								// no need to set Total Risk
								continue;
							}
							double gpval = Double.parseDouble(val);

							if (rskColumnInfo[i].name.equals("Specific Risk")) {

								// The file gives specific risk in percent: 25 becomes 0.25. The
								// scaled value is used both for the model and for the group.
								gpval = gpval / SCALE_RISK_VALUE;
							}
							if (rskColumnInfo[i].name.equals("Specific Risk")) {

								// An asset added on its own is written straight into the model.
								// During a full load the value is queued in ro for later.
								if (isAddAsset) {
									axiomaRiskModel.setSpecificRisk(
											currentAsset, gpval);
								} else {
									ro.getSpecificRisks().add(
											new AssetValue(currentAsset, gpval));
								}
							}
							gp.setComposition(currentAsset, gpval);
						} catch (NumberFormatException pex) {
							continue;
						}
					} else {
						((ITextGroup) gp).setComposition(currentAsset, val);
					}

				}
			} else {
				if (rskColumnInfo[i].name.equals("Estimation Universe")) {
					String val = line.getCellTrim(i);
					if (!isPreProcess_) {
						// An asterisk marks the asset as a member of the estimation universe. The
						// asset set is created for the first marked asset and recorded in
						// createdObjects_.
						if (val.equals("*")) {
							String assetSetId = riskmodelPrefix
									+ "Estimation Universe";

							if (workspace_.getAssetSet(assetSetId) == null) {
								estUniv_ = new AssetSet(workspace_,
										assetSetId, "EstimationUniverse",
										covarianceDate);

								createdObjects_.add(estUniv_);
								estUniv_.includeAsset(currentAsset);
							} else {
								estUniv_.includeAsset(currentAsset);
							}
						}

					}

				}

			}
		}
	}

	/**
	 * Reads the V3 specific covariance file: "#" header lines, then lines of
	 * asset1|asset2|covariance.
	 */
	private void parseSpecificCovarianceV3(InputStream is,
			FactorRiskModel axiomaRiskModel, AssetMap assetMap,
			Set<Asset> assetsNotCovered, boolean missingAssetWarn,
			boolean isPreProcess, DefaultIdmHandler idmHandler)
			throws IOException, DAOProcessingException {

		DelimitedLine line = null;
		int lineNum = 0;
		boolean inDataSection = false;

		String fileURL = props_.getProperty("url-spec-cov");

		LineParser lp = new LineParser(is);

		lp.setDelimiter("|");
		lp.setTextQualifier("\"");

		while ((line = lp.getNextLine()) != null) {

			lineNum++;
			if ((inDataSection == false) && (line.getLine().startsWith("#"))) {

				String headerItem = line.getCell(0);
				int separator = headerItem.indexOf(":");
				// Header lines look like "#Name: value". The value starts two characters after the
				// colon, so exactly one space is assumed. "#DataDate: X" gives the item "DataDate"
				// and the value "X".
				String headerValue = headerItem.substring(separator + 2);
				headerItem = headerItem.substring(1, separator);

				if (headerItem.equals("DataDate")) {
					try {
						if (!AxiomaUtilities.getDate(headerValue).equals(
								covarianceDate_)) {
							String message = "The date in returns file "
									+ "is different from the date in covariance file"
									+ DAOMessages.getFileText(fileURL);
							handleAxiomaError(message, isPreProcess_, bDebug_);
						}
					} catch (ParseException e) {
						preProcessSuccess_ = false;
						handleFatalError(DAOMessages.getMessage(
								DAOMessages.INVALID_DATE, lineNum,
								fileURL));
					}
				}
			} else {

				if (line.getNumCells() > 0) {

					// Short lines are skipped before inDataSection is set, so header lines may
					// still follow them.
					if (line.getNumCells() < 3) {
						handleAxiomaWarning(
								"invalid column count in "
										+ "specific covariance file"
										+ DAOMessages
												.getLineText(lineNum, fileURL),
								isPreProcess_, bDebug_);
						continue;
					}
					// Once a data line has been read, any later line starting with "#" is treated
					// as data, not as a header.
					inDataSection = true;
					String asset1ID = line.getCellTrim(0);
					String asset2ID = line.getCellTrim(1);

					// The raw covariance text is stored before the ids are resolved, so pairs that
					// are rejected now can still be replayed by setSpecificCovariance.
					if (isSaveFileData) {
						specificCovriance.put(asset1ID, asset2ID,
								line.getCellTrim(2));
					}

					parseSpecficCoviranceV3Line(line, isPreProcess, lineNum,
							false, null, null);
				}
			}
		}
	}

	private void parseSpecficCoviranceV3Line(DelimitedLine line,
			boolean isPreProcess, int lineNum, boolean isAddAsset,
			Asset asset, String axiomaId) throws DAOProcessingException {

		SortedSet<Asset> assets = null;
		if (!isPreProcess_) {
			assets = axiomaRiskModel.getAssets();
		}

		// When one asset is added later, its saved rows are replayed from the stored table: rowMap
		// covers pairs where it was listed first, columnMap pairs where it was listed second.
		if (isAddAsset) {
			setSpecificCovariance(specificCovriance.rowMap(), asset, assets,
					axiomaId);
			setSpecificCovariance(specificCovriance.columnMap(), asset, assets,
					axiomaId);
			return;
		}
		String asset1ID = line.getCellTrim(0);
		String asset2ID = line.getCellTrim(1);

		String delimiter = "|";
		String identifierMap = props_.getProperty("use-map");
		String urlSpecCov = props_.getProperty("url-spec-cov");

		Asset asset1 = this.findAsset(asset1ID, assetMap, assetsNotCovered,
				missingAssetWarn, isPreProcess, idmHandler, urlSpecCov,
				delimiter, lineNum, identifierMap);
		Asset asset2 = this.findAsset(asset2ID, assetMap, assetsNotCovered,
				missingAssetWarn, isPreProcess, idmHandler, urlSpecCov,
				delimiter, lineNum, identifierMap);

		AssetProvider assetProvider = workspace_.getAssetProvider();
		boolean isFilterFileUsedInMaster = false;
		if (assetProvider instanceof AxiomaMasterDAO) {
			isFilterFileUsedInMaster = ((AxiomaMasterDAO) assetProvider).filterFile != null;
		}

		// with a filter file in the master, unknown assets are tolerated
		// unless missing assets are looked up
		if (!(asset1 != null && (isPreProcess_ || assets.contains(asset1))
				|| (isFilterFileUsedInMaster && (!isFilterFileUsedInMaster || !lookupMissingAssets_)))) {

			handleAxiomaWarning(
					"invalid asset present"
							+ DAOMessages.getLineText(lineNum, urlSpecCov),
					isPreProcess_, bDebug_);
			return;
		}
		if (!((asset2 != null && (isPreProcess_ || assets.contains(asset2)) || (isFilterFileUsedInMaster
				&& (!isFilterFileUsedInMaster || !lookupMissingAssets_))))) {
			handleAxiomaWarning(
					"invalid asset present"
							+ DAOMessages.getLineText(lineNum, urlSpecCov),
					isPreProcess_, bDebug_);
			return;
		}

		// If the value cannot be parsed, a warning is issued and cov stays 0.0, which is still
		// stored for a valid pair outside preprocessing.
		double cov = 0.0;
		String covariance = line.getCellTrim(2);

		try {
			cov = Double.parseDouble(covariance);
		} catch (NumberFormatException e) {
			String message = "invalid covariance in specific covariance file"
					+ covariance + DAOMessages.getLineText(lineNum, urlSpecCov);
			handleAxiomaWarning(message, isPreProcess_, bDebug_);
		}

		// An asset let through by the filter-file rule above is still null here, so its pair is
		// dropped without a warning.
		if (!isPreProcess_ && (asset1 != null) && (asset2 != null)) {
			axiomaRiskModel.setSpecificCovariance(asset1, asset2, cov);
		}

	}

	/**
	 * Resolves each saved counterpart by workspace id, falling back to the master's idm map for a
	 * primary id. Pairs with an unparsable value, an unresolved counterpart, or either asset
	 * outside the model are skipped.
	 */
	public void setSpecificCovariance(Map<String, Map<String, String>> map,
			Asset asset, SortedSet<Asset> assets, String axiomaId)
			throws DAOProcessingException {
		if (map.containsKey(axiomaId)) {

			for (Map.Entry<String, String> entry : map.get(axiomaId).entrySet()) {

				Asset asset2 = workspace_.getAsset(entry.getKey());

				if (asset2 == null
						&& workspace_.getAssetProvider() instanceof AxiomaMasterDAO) {

					String primaryId = ((AxiomaMasterDAO) workspace_
							.getAssetProvider()).getIdmMap().get(entry.getKey());
					asset2 = workspace_.getAsset(primaryId);

				}
				Double cov = null;
				try {
					cov = Double.parseDouble(entry.getValue());
				} catch (NumberFormatException e) {
					String message = "invalid covariance in specific covariance file"
							+ entry.getValue()
							+ " between "
							+ axiomaId
							+ " and " + entry.getKey();
					handleAxiomaWarning(message, isPreProcess_, bDebug_);
				}

				if (cov == null || asset2 == null
						|| !(assets.contains(asset2) && assets.contains(asset))) {
					continue;

				}
				axiomaRiskModel.setSpecificCovariance(asset, asset2, cov);

			}
		}
	}

	/**
	 * Older returns format: line 1 holds the data date, line 2 the column names, and later lines
	 * hold a factor name with its return in column 1.
	 */
	private void parseFactorReturns(InputStream is, FactorRiskModel rm)
			throws IOException, DAOProcessingException {
		String fileURL = props_.getProperty("url-ret");
		String urlNextFR = props_.getProperty("url-next-factor-ret");

		DelimitedLine line = null;
		int lineCount = 1;
		this.factorCumRtn_ = new HashMap<String, Double>();
		// Version 1 files have two cells per data line and version 2 files have three. Any other
		// count is fatal.
		final int numColumnsVersion1Files = 2;
		final int numColumnsVersion2Files = 3;
		int cumColumn = -1;
		String factorsMetagroupID = idPrefix_ + "Factor Returns";
		Metagroup factorReturns = null;
		// The factor return metagroup is built only on the real pass. Preprocessing only checks
		// its id.
		if (!isPreProcess_) {
			factorReturns = new Metagroup(workspace_, idPrefix_
					+ "Factor Returns", "All Factor Returns", covarianceDate_,
					false);

			createdObjects_.add(factorReturns);
		} else if (isPreProcess_) {
			preProceesMetagroupCheck(factorsMetagroupID);
		}

		LineParser lp = new LineParser(is);
		lp.setDelimiter("|");
		lp.setTextQualifier("\"");
		boolean bDebug = isDebugEnabled();

		while ((line = lp.getNextLine()) != null) {
			if (lineCount == 1) {
				try {
					String firstLine = line.getLine();
					if (!AxiomaUtilities.getDate(firstLine).equals(
							covarianceDate_)) {
						String message = "The date in returns file "
								+ "is different from the date in covariance file"
								+ DAOMessages.getFileText(fileURL);
						this.handleAxiomaError(message, isPreProcess_, bDebug);
					}
				} catch (ParseException e) {
					String message = DAOMessages.getMessage(
							DAOMessages.INVALID_DATE,
							line.getCell(0), lineCount, fileURL);
					this.handleAxiomaError(message, isPreProcess_, bDebug);
				}
			} else if (lineCount == 2) {
				// The cumulative return column is looked for only when a next-factor-return file
				// is configured. Without that column the cumulative returns are skipped with a
				// warning.
				if (urlNextFR != null) {
					String[] cells = line.getCells();
					for (int i = 0; i < cells.length; i++) {
						if (cells[i].equals("Cumulative Return")) {
							cumColumn = i;
						}
					}
					if (cumColumn == -1) {
						handleWarning("Missing \"Cumulative Returns\" column in file "
								+ fileURL);
					}
				}
			} else if (lineCount > 2) {
				if ((line.getNumCells() != numColumnsVersion1Files)
						&& (line.getNumCells() != numColumnsVersion2Files)) {
					preProcessSuccess_ = false;
					handleFatalError("invalid column count in returns file: "
							+ line.getNumCells()
							+ DAOMessages.getLineText(lineCount, fileURL));
				} else {
					String factorName = line.getCellTrim(0);
					this.findFactorReturns(fileURL, rm, factorReturns,
							factorName, line, lineCount, 1);
					if (urlNextFR != null && cumColumn != -1) {
						this.findFactorCumulativeReturns(fileURL, factorName,
								line, lineCount, cumColumn);
					}

				}
			}
			lineCount++;
		}
	}

	/**
	 * V3 returns format: "#Name: value" header lines come first, and "#Columns" gives the
	 * positions of the factor name, return and cumulative return.
	 */
	private void parseFactorReturnsV3(InputStream is, FactorRiskModel rm)
			throws IOException, DAOProcessingException {

		DelimitedLine line = null;
		int lineNum = 0;
		boolean inDataSection = false;
		String fileURL = props_.getProperty("url-ret");
		this.factorCumRtn_ = new HashMap<String, Double>();
		String factorsMetagroupID = idPrefix_ + "Factor Returns";
		Metagroup factorReturns = null;

		if (!isPreProcess_) {

			factorReturns = new Metagroup(workspace_, factorsMetagroupID,

			"All Factor Returns", covarianceDate_, false);
			createdObjects_.add(factorReturns);

		} else if (isPreProcess_) {
			preProceesMetagroupCheck(factorsMetagroupID);
		}

		int factorColumn = -1;
		int returnColumn = -1;
		int cumulativeColumn = -1;

		LineParser lp = new LineParser(is);
		lp.setDelimiter("|");
		lp.setTextQualifier("\"");

		boolean bDebug = isDebugEnabled();
		while ((line = lp.getNextLine()) != null) {

			lineNum++;
			if ((inDataSection == false) && (line.getLine().startsWith("#"))) {
				String headerItem = line.getCell(0);
				int separator = headerItem.indexOf(":");
				String headerValue = headerItem.substring(separator + 2);
				headerItem = headerItem.substring(1, separator);

				if (headerItem.equals("DataDate")) {
					try {
						if (!AxiomaUtilities.getDate(headerValue).equals(
								covarianceDate_)) {
							String message = "The date in returns file "
									+ "is different from the date in covariance file"
									+ DAOMessages.getFileText(fileURL);
							handleAxiomaError(message, isPreProcess_, bDebug);
						}
					} catch (ParseException e) {
						preProcessSuccess_ = false;
						handleFatalError(DAOMessages.getMessage(
								DAOMessages.INVALID_DATE, lineNum,
								fileURL));
					}
				} else if (headerItem.equals("Columns")) {
					// find factor name and return columns from the header
					String[] cells = line.getCells();
					// The first cell still holds "#Columns: FactorName", so it is replaced by the
					// bare value. A header "#Columns: FactorName|Return|Cumulative Return" then
					// gives factorColumn 0, returnColumn 1 and cumulativeColumn 2.
					cells[0] = headerValue;
					for (int i = 0; i < cells.length; i++) {
						if (cells[i].equals("FactorName")) {
							factorColumn = i;
						} else if (cells[i].equals("Return")) {
							returnColumn = i;
						} else if (cells[i].equals("Cumulative Return")) {
							cumulativeColumn = i;
						}
					}
					// FactorName and Return are required. Cumulative Return is optional and stays
					// -1 when absent.
					if (factorColumn < 0) {
						preProcessSuccess_ = false;
						handleFatalError("FactorName column is missing in factor return file "
								+ fileURL);
					}
					if (returnColumn < 0) {
						preProcessSuccess_ = false;
						handleFatalError("Return column is missing in factor return file "
								+ fileURL);
					}
				}
			} else {
				if ((line.getNumCells() > 0)) {
					inDataSection = true;
					if ((line.getNumCells() <= factorColumn)
							|| (line.getNumCells() <= returnColumn)) {
						preProcessSuccess_ = false;
						handleFatalError("invalid column count in returns file: "
								+ line.getNumCells()
								+ DAOMessages.getLineText(lineNum, fileURL));
					}
					String factorName = line.getCellTrim(factorColumn);
					this.findFactorReturns(fileURL, rm, factorReturns,
							factorName, line, lineNum, returnColumn);
					this.findFactorCumulativeReturns(fileURL, factorName, line,
							lineNum, cumulativeColumn);
				}
			}
		}

	}

  /*
   * This class provides read and import functionality of risk model data, such as factor returns,
   * cumulative factor returns and factor hierarchies.
   *
   */

  /**
   * Read the factor cumulative return from a line of the factor returns file.
   * @param fileURL file URL
   * @param factorName factor name
   * @param line file line
   * @param lineNum line index
   * @param cumulativeColumn cumulative return column index
   * @throws DAOProcessingException
   */
  private void findFactorCumulativeReturns(String fileURL, String factorName,
    DelimitedLine line, int lineNum, int cumulativeColumn) throws DAOProcessingException {
    // only read when a next period factor returns file is configured and the cumulative column is the last cell
    String urlNextFR = props_.getProperty("url-next-factor-ret");
    // Also requires a known cell count and a non-blank cell, so blank cumulative cells are skipped
    // without an error.
    if(urlNextFR!=null && (line.getNumCells()!=-1 && ((line.getNumCells()-1) == cumulativeColumn)) && !line.getCellTrim(cumulativeColumn).equals("")) {
        try {
          final double cumrtn = line.getCellAsDouble(cumulativeColumn);
          // In pre-process mode the value is parsed only to validate it, and nothing is stored.
          if (!isPreProcess_) {
            factorCumRtn_.put(factorName, cumrtn);
          }
        }
        catch (NumberFormatException e) {
          String message = "invalid cumulative returns in returns file: " + line.getCell(cumulativeColumn) +
              DAOMessages.getLineText(lineNum, fileURL);
          handleAxiomaError(message, isPreProcess_, bDebug_);
        }
    }
  }

  /**
   * Find factor return for the given line of the file.
   * @param fileURL file URL
   * @param rm factor risk model
   * @param factorReturns factor returns metagroup
   * @param factorName factor name
   * @param line input line
   * @param lineNum lineIndex
   * @param returnColumn return column number
   * @throws DAOProcessingException
   */
  private void findFactorReturns(String fileURL, FactorRiskModel rm, Metagroup factorReturns,
      String factorName, DelimitedLine line, int lineNum, int returnColumn) throws DAOProcessingException {
    try {
      final double weight = line.getCellAsDouble(returnColumn);
      if (!isPreProcess_) {
        final RiskfactorGroup rfg = rm.getRiskfactorGroup(factorName);
        factorReturns.addGroup(rfg, weight);
      }
    }
    catch (NumberFormatException e) {
      final String message = "invalid factor weight in returns file: " + line.getCell(returnColumn) + DAOMessages.
          getLineText(lineNum, fileURL);
      handleAxiomaError(message, isPreProcess_, bDebug_);
    }
  }

  /**
   * Parse factor cumulative returns from the next period factor returns file.
   * @param is input stream
   * @param rm factor risk model
   * @throws IOException
   * @throws DAOProcessingException
   */
  private void parseNextPeriodFactorReturns(InputStream is, FactorRiskModel rm) throws IOException,
          DAOProcessingException {
    String fileURL = props_.getProperty("url-next-factor-ret");

    DelimitedLine line = null;
    int lineCount = 1;
    int cumcolumn=-1;

    // Each parse starts from a fresh map, dropping values from any earlier file.
    nextPeriodFactorCumRtn_ = new HashMap<String, Double>();

    LineParser lp = new LineParser(is);
    lp.setDelimiter("|");
    lp.setTextQualifier("\"");

    isDebugEnabled();

    while ((line = lp.getNextLine()) != null) {
      // Line 1 is skipped, line 2 holds the column names and data starts on line 3, so cumcolumn
      // is always set before any data line is read.
      if (lineCount == 2) {
        // second line consists of the column names.
        final String[] cells = line.getCells();

        // parse number columns, check validity
        for(int i=0; i<cells.length; i++) {
          // If the name appears more than once, the last matching column wins.
          if(cells[i].equals("Cumulative Return")) cumcolumn=i;
        }
        if(cumcolumn==-1) {
          preProcessSuccess_ = false;
          handleWarning("Missing 'Cumulative Return' column in " + fileURL);
          // Returning here stops reading the file, so the map stays empty.
          return;
        }
      }
      // Factor name followed by cumulative returns in the 'Cumulative Return' column
      else if (lineCount > 2) {
        String factorName = line.getCellTrim(0);
        String cumrtn = null;
        try {
          cumrtn = line.getCellTrim(cumcolumn);
          // A non-numeric or blank cell only raises a warning. That line is skipped and parsing
          // continues.
          final double weight = Double.parseDouble(cumrtn);
          if (!isPreProcess_) {
            // A factor listed twice keeps the value from its later line.
            nextPeriodFactorCumRtn_.put(factorName, weight);
          }
        }
        catch (NumberFormatException e) {
          String message = "invalid cumulative return in returns file: " + cumrtn +
                                  DAOMessages.getLineText(lineCount, fileURL);
          handleWarning(message);
        }
      }
      lineCount++;
    }
  }

  /**
   * Parse factor cumulative returns from the next period factor returns file for version 3 files.
   * @param is input stream
   * @param rm factor risk model
   * @throws IOException
   * @throws DAOProcessingException
   */
  private void parseNextPeriodFactorReturnsV3(InputStream is, FactorRiskModel rm) throws IOException,
          DAOProcessingException {

    DelimitedLine line = null;
    // Incremented before use, so messages report 1-based line numbers.
    int lineNum = 0;
    boolean inDataSection = false;
    String fileURL = props_.getProperty("url-next-factor-ret");

    nextPeriodFactorCumRtn_ = new HashMap<String, Double>();

    int factorColumn = -1;
    int cumulativeColumn = -1;
    LineParser lp = new LineParser(is);
    lp.setDelimiter("|");
    lp.setTextQualifier("\"");

    while ((line = lp.getNextLine()) != null) {
      lineNum++;

      // Once the first data line is seen, later lines starting with "#" are no longer treated as
      // headers.
      if(!inDataSection && line.getLine().startsWith("#")) { // header section
        String headerItem = line.getCell(0);
        int separator = headerItem.indexOf(":");
        // Header lines have the form "# Name: Value". The value starts two characters after the
        // colon, which skips ": ". For "# Columns: FactorName" this gives headerValue "FactorName"
        // and headerItem "Columns". A header line must contain a colon for these substrings to be
        // valid.
        String headerValue = headerItem.substring(separator+2); // # Name:[space]Value
        // Starts at index 1 to drop the leading "#".
        headerItem = headerItem.substring(1,separator); // Name

        if(headerItem.equals("Columns")) {
          // parse number columns, check validity
          String[] cells = line.getCells();
          // The first cell still holds the whole "# Columns: ..." text, so it is replaced by the
          // value to let column 0 match like the others. For "# Columns: FactorName|Cumulative
          // Return" the factor column becomes 0 and the cumulative column 1.
          cells[0] = headerValue;
          for(int i=0; i<cells.length; i++) {
            if(cells[i].equals("FactorName")) factorColumn = i;
            else if(cells[i].equals("Cumulative Return")) cumulativeColumn = i;
          }

          // A missing FactorName column only warns and parsing continues, while a missing
          // cumulative column ends the parse.
          if(factorColumn<0) {
            preProcessSuccess_ = false;
            handleWarning("FactorName column is missing in factor return file " + fileURL);
          }
          if(cumulativeColumn==-1) {
            handleWarning("Cumulative return column is missing in factor return file " + fileURL);
            return;
          }
        }
      } // end if, header
      else if (line.getNumCells()>0) { // data section
        inDataSection = true;
        findNextPeriodFactorReturnsV3(line, fileURL, factorColumn, cumulativeColumn);
      }
    }
  }

  /**
   * Find the next period cumulative factor return in a data line of a version 3 file.
   * @param line input line
   * @param fileURL file URL
   * @param factorColumn factor column number
   * @param cumulativeColumn cumulative return column number
   * @throws DAOProcessingException
   */
  private void findNextPeriodFactorReturnsV3(DelimitedLine line, String fileURL, int factorColumn, int cumulativeColumn) throws DAOProcessingException {
    // Data lines that come before any Columns header arrive here with -1, and each one is
    // reported.
    if(cumulativeColumn==-1) {
      handleError("Missing cumulative column in file " + fileURL);
    }
    else {
      final String factorName = line.getCellTrim(factorColumn);
      // Blank cumulative cells are skipped without an error.
      if(!line.getCellTrim(cumulativeColumn).equals("")) {
        final double factorcumrtn = line.getCellAsDouble(cumulativeColumn);
        if (!isPreProcess_) {
          nextPeriodFactorCumRtn_.put(factorName, factorcumrtn);
        }
      }
    }
  }

  /**
   * Parse factor hierarchy.
   * @param is input stream
   * @param ws workspace instance
   * @param rm risk model instance
   * @param idPrefix ID prefix
   * @param covarianceDate covariance date
   * @param isPreProcess true if pre process
   * @throws IOException
   */
  private void parseFactorHierarchy(InputStream is, Workspace ws, FactorRiskModel rm,
                                    String idPrefix, Date covarianceDate, boolean isPreProcess)
          throws IOException, DAOProcessingException{
    String fileURL = props_.getProperty("url-hry");
    int lineCount = 1;
    // Both hierarchy formats need exactly three cells per data line. In the old format these are
    // sector, industry group and factor; in the new one they are name, parent and type.
    int numColumns = 3;
    DelimitedLine line = null;
    Metagroup sectors = null;
    Metagroup industryGroups = null;
    Metagroup industries = null;
    boolean newFormat = true;

    LineParser lp = new LineParser(is);
    lp.setDelimiter("|");
    lp.setTextQualifier("\"");

    // Saved before the try so the finally block restores the caller's setting even when parsing
    // throws.
    final boolean origRefCount = workspace_.isReferenceCountOn();
    // disable the ref count feature while building the model to reduce overhead
    workspace_.setReferenceCountOn(false);
    final boolean bDebug = isDebugEnabled();

    try {
      while ((line = lp.getNextLine()) != null) {
        // handle the first line - this file has the date as the 'first line'
        if (lineCount == 1) {
          try {
            final String firstLine = line.getLine();
            // The whole first line is the date and must match the covariance date.
            if (!AxiomaUtilities.getDate(firstLine).equals(covarianceDate)) {
              String message = "The date in hierarchy file is different from the date in covariance file" +
                                      DAOMessages.getFileText(fileURL);
              handleAxiomaError(message, isPreProcess, bDebug);
            }
          }
          catch (ParseException e) {
            final String message = DAOMessages.getMessage(DAOMessages.INVALID_DATE, line.getCell(0), lineCount,
                fileURL);
            handleAxiomaError(message, isPreProcess, bDebug);
          }
        }
        else if (lineCount == 2) {
          // If file is not of new format then,
          // check for sectors, industry groups, and industries
          if (line.getCellTrim(0).equalsIgnoreCase("Sector")) {
            newFormat = false;
          }
          // Check for hierarchy
          else if (line.getCellTrim(0).equalsIgnoreCase("Name")) {
            newFormat = true;
          }
          else {
            String message = "Invalid hierarchy file format" + DAOMessages.getFileText(fileURL);
            handleAxiomaError(message, isPreProcess, bDebug);
          }
          // If file is not in new format then create the metagroups
          // for sectors, industry groups and industries
          if (!newFormat) {
            // For a prefix "X." these IDs are "X.Sectors", "X.Industry Groups" and "X.Industries".
            final String sectorsID = idPrefix + "Sectors";
            final String industryGroupsID = idPrefix + "Industry Groups";
            final String industriesID = idPrefix + "Industries";
            if (!isPreProcess) {
              // These three metagroups are only created outside pre-process. In pre-process they
              // stay null, which parseOldHierarchyFile tolerates because it dereferences them only
              // when not pre-processing.
              sectors = new Metagroup(ws, sectorsID, null, covarianceDate, false);
              ( (List) createdObjects_).add(sectors);

              industryGroups = new Metagroup(ws, industryGroupsID, null, covarianceDate, false);
              ( (List) createdObjects_).add(industryGroups);
              industries = new Metagroup(ws, industriesID, null, covarianceDate, false);
              ( (List) createdObjects_).add(industries);
            }
            else if(isPreProcess){
              preProceesMetagroupCheck(sectorsID);
              preProceesMetagroupCheck(industryGroupsID);
              preProceesMetagroupCheck(industriesID);
            }
          }
        }
        else if (lineCount > 2) {
          if (!newFormat) { // old format
            // Data lines start on line 3, after the date line and the header line.
            parseOldHierarchyFile(line, numColumns, lineCount, fileURL, ws, rm, idPrefix, sectors, industryGroups,
                                  industries, covarianceDate, isPreProcess);
          }
          else {
            parseNewHierarchyFile(line, numColumns, lineCount, fileURL, ws, rm, idPrefix, covarianceDate, isPreProcess);
          }
        }
        lineCount++;
      }
    }
    finally {
      // always ensure that the reference count feature is set back to its original state
      workspace_.setReferenceCountOn(origRefCount);
    }
  }

  /**
   * Parse hierarchy file in version 3 format.
   * @param is input stream
   * @param ws workspace instance
   * @param rm FactorRiskModel instance
   * @param idPrefix ID prefix
   * @param fileURL file URL
   * @param covarianceDate covariance data
   * @param isPreProcess true if pre process
   * @throws IOException
   * @throws DAOProcessingException
   */
  private void parseFactorHierarchyV3(InputStream is, Workspace ws, FactorRiskModel rm,
          String idPrefix, String fileURL, Date covarianceDate, boolean isPreProcess) throws IOException, DAOProcessingException {

    DelimitedLine line = null;
    int lineNum = 0;
    boolean inDataSection = false;
    int nameColumn = -1;
    int parentColumn = -1;
    int levelColumn = -1;
    LineParser lp = new LineParser(is);
    lp.setDelimiter("|");
    lp.setTextQualifier("\"");

    final boolean bDebug = isDebugEnabled();

    while ((line = lp.getNextLine()) != null) {
      lineNum++;

      // Once the first data line is seen, later lines starting with "#" are read as data, not
      // headers.
      if(!inDataSection && line.getLine().startsWith("#")) { // header section
        String headerItem = line.getCell(0);
        int separator = headerItem.indexOf(":");
        String headerValue = headerItem.substring(separator+2); // # Name:[space]Value
        headerItem = headerItem.substring(1,separator); // Name

        if(headerItem.equals("DataDate")) {
          try {
            if (!AxiomaUtilities.getDate(headerValue).equals(covarianceDate)) {
              String message = "The date in hierarchy file is different from the date in covariance file" +
                                      DAOMessages.getFileText(fileURL);
              handleAxiomaError(message, isPreProcess, bDebug);
            }
          }
          catch (ParseException e) {
            preProcessSuccess_ = false;
            handleFatalError(DAOMessages.getMessage(DAOMessages.INVALID_DATE, lineNum, fileURL));
          }
        }
        else if(headerItem.equals("Columns")) {
          // parse number columns, check validity
          String[] cells = line.getCells();
          // Same replacement as in the cumulative return file. For "# Columns: Name|Parent|Level"
          // the indices become 0, 1 and 2.
          cells[0] = headerValue;
          for(int i=0; i<cells.length; i++) {
            if(cells[i].equals("Name")) nameColumn = i;
            else if(cells[i].equals("Parent")) parentColumn = i;
            else if(cells[i].equals("Level")) levelColumn = i;
          }

          if(nameColumn<0) {
            preProcessSuccess_ = false;
            handleFatalError("Name column is missing in factor hierarchy file " + fileURL);
          }
          if(parentColumn<0) {
            preProcessSuccess_ = false;
            handleFatalError("Parent column is missing in factor hierarchy file " + fileURL);
          }
        }
      } // end if, header section
      // data section
      else if (line.getNumCells()>0) {
        inDataSection = true;
        // Every column index found in the header must exist in the row. The Level column is
        // optional and only checked when present. With Name at 0 and Parent at 1, a row needs at
        // least two cells.
        if(line.getNumCells() <= nameColumn || line.getNumCells() <= parentColumn || (levelColumn >= 0 && line.getNumCells() <= levelColumn)) {
          preProcessSuccess_ = false;
          handleFatalError("invalid column count in returns file: " + line.getNumCells()
                  + DAOMessages.getLineText(lineNum, fileURL));
        }

        String name = line.getCellTrim(nameColumn);
        String parentName = line.getCellTrim(parentColumn);

        Metagroup typeMG = null;
        // The type metagroup is created only when it does not exist yet. In pre-process it may
        // stay null, and then nothing is added to it.
        if(levelColumn>=0) {
          final String mgTypeName = idPrefix + line.getCellTrim(levelColumn);
          typeMG = ws.getMetagroup(mgTypeName);
          if(typeMG==null) {
            if(!isPreProcess) {
              typeMG = new Metagroup(ws, mgTypeName, null, covarianceDate, false);
              ((List) createdObjects_).add(typeMG);
            }
          }
        }// end if

        if (!isPreProcess) {

          final String levelName = levelColumn >= 0 ? line.getCellTrim(levelColumn) : null;
          // The risk factor group is looked up by the bare name, so this must run before the
          // prefix is added. Metagroup IDs always carry the prefix.
          final RiskfactorGroup rfg = rm.getRiskfactorGroup(name);
          name = idPrefix + name;
          // A name that is a risk factor group is a leaf attached to its parent and type. Any
          // other name becomes a metagroup, created on first sight and reused for later lines.
          if (rfg != null) {
            if(parentName.length()==0) {
              final String message = "Parent name cannot be empty for risk factor group " + name + DAOMessages.getLineText(lineNum, fileURL);
              if(bDebug)debug(message);
              handleError(message);
            }
            parentName = idPrefix + parentName;
            Metagroup parentMG = ws.getMetagroup(parentName);
            if (parentMG == null) {
              parentMG = new Metagroup(ws, parentName, null, covarianceDate, false);
              ( (List) createdObjects_).add(parentMG);
            }
            rfg.setLevelName(levelName);
            // Hierarchy memberships always carry a weight of 1.
            parentMG.addGroup(rfg, 1);
            if(typeMG!=null) typeMG.addGroup(rfg, 1);

          }
          else {
            Metagroup mg = ws.getMetagroup(name);
            if(mg==null) {
                mg = new Metagroup(ws, name, null, covarianceDate, false, levelName);
                ( (List) createdObjects_).add(mg);
            }
            // A metagroup with an empty parent is a root and is only added to its type metagroup.
            if(parentName.length()>0) {
              parentName = idPrefix + parentName;
              Metagroup parentMG = ws.getMetagroup(parentName);
              if (parentMG == null && !isPreProcess) {
                parentMG = new Metagroup(ws, parentName, null, covarianceDate, false);
                ((List) createdObjects_).add(parentMG);
              }
              parentMG.addMetagroup(mg, 1);
            }

            if(typeMG!=null) typeMG.addMetagroup(mg, 1);
          }
        }
      }
    }
  }

  /**
   * This method parses the hierarchy with old format.
   * @param line input line
   * @param numColumns number of columns
   * @param lineCount line number
   * @param fileURL file URL
   * @param ws workspace instance
   * @param rm factor risk model insatnce
   * @param idPrefix name prefix
   * @param sectors sectors metagroup
   * @param industryGroups industry group metagroup
   * @param industries industries metagroup
   * @throws DAOProcessingException
   */
  private void parseOldHierarchyFile(DelimitedLine line, int numColumns, int lineCount, String fileURL,
                                     Workspace ws, FactorRiskModel rm, String idPrefix, Metagroup sectors,
                                     Metagroup industryGroups, Metagroup industries, Date covarianceDate,
                                     boolean isPreProcess) throws DAOProcessingException {
    // Exactly numColumns cells are required. Any other count is fatal and marks pre-processing as
    // failed.
    if (line.getNumCells() != numColumns) {
      preProcessSuccess_ = false;
      handleFatalError("invalid column count in hierarchy file: " + line.getNumCells() +
                              DAOMessages.getLineText(lineCount, fileURL));
    }
    // Old format columns are 0 sector, 1 industry group and 2 factor name.
    String factorName = line.getCellTrim(2);
    RiskfactorGroup rfg = null;
    if (!isPreProcess) {
      rfg = rm.getRiskfactorGroup(factorName);
      // Every factor is also a direct member of the Industries metagroup.
      industries.addGroup(rfg, 1);
      final String industryGroup = line.getCellTrim(1);
      String mgName = idPrefix + industryGroup;
      Metagroup indgpMG = ws.getMetagroup(mgName);
      if (indgpMG == null) {
        indgpMG = new Metagroup(ws, mgName, null, covarianceDate, false);
        ( (List) createdObjects_).add(indgpMG);
      }
      // add the current rfg to indgpMG
      indgpMG.addGroup(rfg, 1);
      // add the indgpMG to industryGroups 'Industry Groups'
      if (!industryGroups.getMetagroups().contains(indgpMG)) {
        industryGroups.addMetagroup(indgpMG, 1);
      }
      String sector = line.getCellTrim(0);
      String sectorName = idPrefix + sector;
      Metagroup sectorMG = ws.getMetagroup(sectorName);
      if (sectorMG == null) {
        sectorMG = new Metagroup(ws, sectorName, null, covarianceDate, false);
        ( (List) createdObjects_).add(sectorMG);
      }
      // add the indgpMG to sectorMG
      if (!sectorMG.getMetagroups().contains(indgpMG)) {
        sectorMG.addMetagroup(indgpMG, 1);
      }
      // add the sectorMG to sectors 'Sectors'
      if (!sectors.getMetagroups().contains(sectorMG)) {
        sectors.addMetagroup(sectorMG, 1);
      }
    }
  }

  /**
   * This method parses the hierarchy with new format.
   * @param line input line
   * @param numColumns number of columns
   * @param lineCount line number
   * @param fileURL file URL
   * @param ws workspace object
   * @param rm factor risk model
   * @param idPrefix id prefix
   * @throws DAOProcessingException
   */
  private void parseNewHierarchyFile(DelimitedLine line, int numColumns, int lineCount, String fileURL,
                                     Workspace ws, FactorRiskModel rm, String idPrefix, Date covarianceDate,
                                     boolean isPreProcess)
          throws DAOProcessingException {
    if (line.getNumCells() != numColumns) {
      preProcessSuccess_ = false;
      handleFatalError("invalid column count in hierarchy file: " + line.getNumCells() +
                              DAOMessages.getLineText(lineCount, fileURL));
    }

    // New format columns are 0 name, 1 parent and 2 type.
    String name = line.getCellTrim(0);
    String parentName = line.getCellTrim(1);
    String mgTypeName = line.getCellTrim(2);

    // Type metagroups are prefixed like all other IDs. A type "Sector" with prefix "X." becomes
    // "X.Sector".
    mgTypeName = idPrefix + mgTypeName;
    Metagroup typeMG = ws.getMetagroup(mgTypeName);
    if(typeMG==null) {
      if (!isPreProcess) {
          typeMG = new Metagroup(ws, mgTypeName, null, covarianceDate, false);
          ((List) createdObjects_).add(typeMG);
      }
      else if(isPreProcess) {
        preProceesMetagroupCheck(mgTypeName);
      }
    }

    if (!isPreProcess) {

      // The lookup uses the bare name and must come before the prefix is added.
      final RiskfactorGroup rfg = rm.getRiskfactorGroup(name);
      name = idPrefix + name;
      if(rfg!=null) {
        if(parentName.trim().equals("")) {
          final String message = "Parent name cannot be empty for risk factor group " + name + DAOMessages.getLineText(lineCount, fileURL);
          debug(message);
          handleError(message);

        }
        parentName = idPrefix + parentName;
        Metagroup parentMG = ws.getMetagroup(parentName);
        if (parentMG == null){
          parentMG = new Metagroup(ws, parentName, null, covarianceDate, false);
          ((List) createdObjects_).add(parentMG);
        }

        parentMG.addGroup(rfg, 1);
        // typeMG is non-null here because, outside pre-process, it was created above when missing.
        typeMG.addGroup(rfg, 1);
      }
      else {
        Metagroup mg = ws.getMetagroup(name);
        if (mg == null) {
          mg = new Metagroup(ws, name, null, covarianceDate, false);
          ( (List) createdObjects_).add(mg);
        }
        if(!parentName.trim().equals("")) {
          parentName = idPrefix + parentName;
          Metagroup parentMG = ws.getMetagroup(parentName);
          if(parentMG == null){
            parentMG = new Metagroup(ws, parentName, null, covarianceDate, false);
            ((List) createdObjects_).add(parentMG);
          }
          parentMG.addMetagroup(mg, 1);
        }
        typeMG.addMetagroup(mg, 1);
      }
    }
  }

    /*
     * Reads attribute files into workspace groups, period asset sets and next-period prices. It
     * handles the current-period file, the next-period file and the V3 next-period file with "#"
     * headers.
     */

    private void parseNextPeriodAttributes(InputStream is, String idPrefix,
                                           Date covarianceDate, AssetMap assetMap, Set assetsNotCovered,
                                           boolean missingAssetWarn, boolean isPreProcess,
                                           DefaultIdmHandler idmHandler) throws IOException, DAOProcessingException {
        nextPeriodAssetSet = new LinkedHashSet<>();

        boolean bDebug;
        String fileURL;
        int lineNum;
        String identifierMap;

        String delimiter;
        DelimitedLine line;

        int numColumnsVersion1Files = 8;
        int numColumnsVersion2Files = 9;

        String currentAssetName;

        Asset currentAsset = null;
        String availableAssetId;

        String num;

        double weight;
        String id;

        String urlAtt;

        DefaultIdmHandler nextIdmHandler = new DefaultIdmHandler();
        try {
            urlAtt = props_.getProperty("url-idm");
            String nextUrlAtt = urlAtt;
            String nextAttFileName = props_.getProperty("url-next-att");

            // The next-date idm is loaded only when the current idm URL is absent or contains
            // dateStr_, and the next attributes URL contains nextDateStr_. If "url-next-att" is
            // unset, the contains call throws and the catch below falls back.
            if ((urlAtt == null || ((urlAtt != null) && urlAtt.contains(dateStr_))) &&
                    (nextAttFileName.contains(nextDateStr_))) {   //  try to load the next-date idm file

                // The idm path is the attributes path with every ".att" replaced by ".idm", e.g.
                // "model.att" becomes "model.idm".
                nextUrlAtt = nextAttFileName.replace(".att", ".idm");
                Properties nextIdmProps = getClonedProperties(props_);
                nextIdmProps.setProperty("url-idm", nextUrlAtt);
                processIdmFile(nextIdmHandler, nextIdmProps, "url-idm");
            }
        } catch (Exception e) {
            // Any failure, whether a missing property or a failed load, falls back to the
            // current-date handler passed in.
            nextIdmHandler = idmHandler;  // go back to current date idm;
        }

        fileURL = props_.getProperty("url-att");
        identifierMap = props_.getProperty("use-map");

        // Counting starts at 1, so line 1 is the date line, which this method skips, and line 2 is
        // the header.
        lineNum = 1;
        line = null;
        LineParser lp = new LineParser(is);
        delimiter = "|";
        lp.setDelimiter(delimiter);
        lp.setTextQualifier("\"");
        bDebug = isDebugEnabled();
        SimpleGroup cumulativeReturn = null;
        while ((line = lp.getNextLine()) != null) {
            //  header line
            if (lineNum == 2) {
                // Both the 8-column and the 9-column layouts are accepted.
                if (line.getNumCells() != numColumnsVersion1Files &&
                        line.getNumCells() != numColumnsVersion2Files) {
                    // The pre-process flag is marked failed before the fatal error is raised,
                    // because a wrong column count leaves no way to map cells.
                    preProcessSuccess_ = false;
                    // must maintain number of cols - have no way to continue
                    handleFatalError("invalid column count in attributes file: " + line.getNumCells() +
                            DAOMessages.getLineText(lineNum, fileURL));
                }
            } else if (lineNum > 2) {    // data line
                if (line.getNumCells() != numColumnsVersion1Files &&
                        line.getNumCells() != numColumnsVersion2Files) {
                    preProcessSuccess_ = false;
                    // must maintain number of cols - have no way to continue
                    handleFatalError("invalid column count in attributes file: " + line.getNumCells() +
                            DAOMessages.getLineText(lineNum, fileURL));
                }
                currentAssetName = line.getCellTrim(0);

                currentAsset = null;

                availableAssetId = getAvailableAssetId(workspace_, assetMap,
                        delimiter, currentAssetName,
                        lineNum, fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap, idmHandler, false);
                if (availableAssetId != null) {
                    currentAsset = retrieveAsset(workspace_, assetMap, delimiter, daoCalledWithoutPreProcess_,
                            availableAssetId, lineNum, fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap);
                } else {
                    // asset id not found; record it against the next-date idm
                    if ((availableAssetId == null) && (nextIdmHandler.getDataDate() != null)) {
                        addNextPeriodMissingAssetsToIdmMap(currentAssetName, nextIdmHandler);
                    }
                }

                // Assets are collected only outside pre-processing. The linked set keeps file
                // order and drops duplicates.
                if ((!isPreProcess) && (currentAsset != null)) nextPeriodAssetSet.add(currentAsset);

                // prices
                num = line.getCellTrim(PRICES_COLUMN);
                // An empty price cell is skipped without a message.
                if ((num != null) && (!num.equals(""))) {
                    try {
                        weight = Double.parseDouble(num);
                        if (!isPreProcess) {
                            if (currentAsset != null) {
                                workspace_.getGroup("Next Period " + priceGroupId).setComposition(currentAsset, weight);
                            }

                            // The price key falls back in this order: the resolved asset id, then
                            // the idmMap_ entry for the name, then the raw name. For example, an
                            // unresolved "ABC" that is not in idmMap_ is stored under "ABC". The
                            // next line covers an idmMap_ entry whose value is null.
                            id = availableAssetId != null ? availableAssetId : (idmMap_.containsKey(currentAssetName) ? idmMap_.get(currentAssetName) : currentAssetName);
                            id = id == null ? currentAssetName : id;

                            // A later row with the same key overwrites the earlier price.
                            nextPeriodPrice_.put(id, weight);
                        }
                    } catch (NumberFormatException e) {
                        // A bad number is reported as message 1015, and the row's other handling
                        // continues.
                        String message = DAOMessages.getMessage(DAOMessages.INVALID_PRICE, num, lineNum, fileURL);
                        handleAxiomaError(message, isPreProcess, bDebug);
                    }
                }
            }

            lineNum++;
        }
    }

    private void parseAttributes(InputStream is, String idPrefix,
            Date covarianceDate, AssetMap assetMap, Set assetsNotCovered,
            boolean missingAssetWarn, boolean isPreProcess,
            DefaultIdmHandler idmHandler)
        throws IOException, DAOProcessingException {

        // The set is rebuilt on each call, so assets from an earlier parse do not carry over.
        periodAssetSet = new LinkedHashSet<>();

        boolean bDebug;
        String fileURL;
        int lineNum;
        String identifierMap;

        String delimiter;
        DelimitedLine line;

        int numColumnsVersion1Files = 8;
        int numColumnsVersion2Files = 9;

        String currentAssetName;

        Asset currentAsset = null;
        String availableAssetId;

        String num;

        double weight;
        String id;

        // A group stays null unless the header names an id for its column. Data cells in a column
        // without a group are ignored.
        SimpleGroup pricesGroup = null;
        SimpleGroup marketCapGroup = null;
        SimpleGroup adv20DayGroup = null;
        SimpleGroup return1DayGroup = null;
        SimpleGroup histBetaGroup = null;
        SimpleGroup predBetaGroup = null;

        fileURL = props_.getProperty("url-att");
        identifierMap = props_.getProperty("use-map");

        lineNum = 1;
        line = null;
        LineParser lp = new LineParser(is);
        delimiter = "|";
        lp.setDelimiter(delimiter);
        lp.setTextQualifier("\"");
        bDebug = isDebugEnabled();
        while ((line = lp.getNextLine()) != null) {
            // Line 1 holds the file date, which must equal the covariance date. A date that cannot
            // be parsed is reported as message 1012.
            if (lineNum == 1) {
                try {
                    String firstLine = line.getLine();
                    Date attributeDate = AxiomaUtilities.getDate(firstLine);
                    //Validate Date
                    if (!attributeDate.equals(covarianceDate)) {
                        String message = "The date in attributes file is different from the date in covariance file" + DAOMessages.getFileText(fileURL);
                        handleAxiomaError(message, isPreProcess, bDebug);
                    }
                } catch (ParseException e) {
                    String message = DAOMessages.getMessage(DAOMessages.INVALID_DATE, line.getCell(0), lineNum, fileURL);
                    handleAxiomaError(message, isPreProcess, bDebug);
                }
            } else if (lineNum == 2) {  // header line with group ids
                if (line.getNumCells() != numColumnsVersion1Files &&
                        line.getNumCells() != numColumnsVersion2Files) {
                    preProcessSuccess_ = false;
                    // must maintain number of cols - have no way to continue
                    handleFatalError("invalid column count in attributes file: " + line.getNumCells() +
                            DAOMessages.getLineText(lineNum, fileURL));
                }

                // prices
                id = line.getCellTrim(PRICES_COLUMN);
                // An empty header cell means no group is created for that column.
                if (!id.equals("")) {
                    if (!isPreProcess) {
                        pricesGroup = new SimpleGroup(
                                workspace_,
                                id,
                                "Unadjusted Closing Price",
                                covarianceDate,
                                Unit.PRICE);
                        ((List) createdObjects_).add(pricesGroup);
                    } else if (isPreProcess) {
                        preProceesGroupCheck(id);
                    }
                }

                // market cap
                id = line.getCellTrim(MARKET_CAP_COLUMN);
                if (!id.equals("")) {
                    if (!isPreProcess) {
                        marketCapGroup = new SimpleGroup(
                                workspace_,
                                id,
                                "Closing Price times Total Shares Outstanding",
                                covarianceDate,
                                Unit.CURRENCY);
                        ((List) createdObjects_).add(marketCapGroup);
                    } else if (isPreProcess) {
                        preProceesGroupCheck(id);
                    }
                }

                // 20-day adv
                id = line.getCellTrim(ADV_20_DAY_COLUMN);
                if (!id.equals("")) {
                    if (!isPreProcess) {
                        adv20DayGroup = new SimpleGroup(
                                workspace_,
                                id,
                                "Average daily dollar volume over the last 20 trading days",
                                covarianceDate,
                                Unit.CURRENCY);
                        ((List) createdObjects_).add(adv20DayGroup);
                    } else if (isPreProcess) {
                        preProceesGroupCheck(id);
                    }
                }

                // total return
                id = line.getCellTrim(RETURN_1_DAY_COLUMN);
                if (!id.equals("")) {
                    if (!isPreProcess) {
                        return1DayGroup = new SimpleGroup(
                                workspace_,
                                id,
                                "Total return for the day",
                                covarianceDate,
                                Unit.PERCENT);
                        ((List) createdObjects_).add(return1DayGroup);
                    } else if (isPreProcess) {
                        preProceesGroupCheck(id);
                    }
                }

                // historical beta
                id = line.getCellTrim(HIST_BETA_COLUMN);
                if (!id.equals("")) {
                    // Only the beta group ids get idPrefix, e.g. prefix "AX-" and id "HB" give
                    // "AX-HB". The other columns use the header id as it stands.
                    String historicalBetaGroupID = idPrefix + id;
                    if (!isPreProcess) {
                        histBetaGroup = new SimpleGroup(
                                workspace_,
                                historicalBetaGroupID,
                                "Historical Beta",
                                covarianceDate,
                                Unit.NUMBER);
                        ((List) createdObjects_).add(histBetaGroup);
                    } else if (isPreProcess) {
                        preProceesGroupCheck(historicalBetaGroupID);
                    }
                }

                // predicted beta
                id = line.getCellTrim(PRED_BETA_COLUMN);
                if (!id.equals("")) {
                    String predictedBetaGroupID = idPrefix + id;
                    if (!isPreProcess) {
                        predBetaGroup = new SimpleGroup(
                                workspace_,
                                predictedBetaGroupID,
                                "Predicted Beta",
                                covarianceDate,
                                Unit.NUMBER);
                        ((List) createdObjects_).add(predBetaGroup);
                    } else if (isPreProcess) {
                        preProceesGroupCheck(predictedBetaGroupID);
                    }
                }
            } else if (lineNum > 2) {
                if (line.getNumCells() != numColumnsVersion1Files &&
                        line.getNumCells() != numColumnsVersion2Files) {
                    preProcessSuccess_ = false;
                    // must maintain number of cols - have no way to continue
                    handleFatalError("invalid column count in attributes file: " + line.getNumCells() +
                            DAOMessages.getLineText(lineNum, fileURL));
                }
                currentAssetName = line.getCellTrim(0);

                currentAsset = null;

                // During pre-processing the groups are never created, so data values are not
                // parsed. Only the asset lookups are checked.
                if (isPreProcess) {
                    availableAssetId = getAvailableAssetId(workspace_, assetMap,
                            delimiter, currentAssetName,
                            lineNum, fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap, idmHandler, true);
                    // An unresolved asset marks pre-processing as failed but does not stop the
                    // scan.
                    if (availableAssetId == null) {
                        preProcessSuccess_ = false;
                    } else if (assetMap != null) {
                        currentAsset = assetMap.getAssetMapping(availableAssetId);
                        // Removing each found asset leaves in assetsNotCovered only the assets
                        // with no row in the file.
                        assetsNotCovered.remove(currentAsset);
                    } else {
                        currentAsset = workspace_.getAsset(availableAssetId);
                        assetsNotCovered.remove(currentAsset);
                    }
                }
                else {
                    availableAssetId = getAvailableAssetId(workspace_, assetMap,
                            delimiter, currentAssetName,
                            lineNum, fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap, idmHandler, false);
                    if (availableAssetId != null) {
                        currentAsset = retrieveAsset(workspace_, assetMap, delimiter, daoCalledWithoutPreProcess_,
                                availableAssetId, lineNum, fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap);
                    }
                }

                // Rows whose asset could not be resolved contribute no values and are not added to
                // the period set.
                if (currentAsset != null) {
                    // prices
                    num = line.getCellTrim(PRICES_COLUMN);
                    // The header must have created the group, and the cell must be non-empty,
                    // before the value is parsed and stored.
                    if (pricesGroup != null && !num.equals("")) {
                        try {
                            weight = Double.parseDouble(num);
                            if (!isPreProcess) {
                                pricesGroup.setComposition(currentAsset, weight);
                            }
                        } catch (NumberFormatException e) {
                            String message = DAOMessages.getMessage(DAOMessages.INVALID_PRICE, num, lineNum, fileURL);
                            handleAxiomaError(message, isPreProcess, bDebug);
                        }
                    }

                    // market cap
                    num = line.getCellTrim(MARKET_CAP_COLUMN);
                    if (marketCapGroup != null && !num.equals("")) {
                        try {
                            weight = Double.parseDouble(num);
                            if (!isPreProcess) {
                                marketCapGroup.setComposition(currentAsset, weight);
                            }
                        } catch (NumberFormatException e) {
                            String message = DAOMessages.getMessage(DAOMessages.INVALID_MARKET_CAP, num, lineNum, fileURL);
                            handleAxiomaError(message, isPreProcess, bDebug);
                        }
                    }

                    // 20-day adv
                    num = line.getCellTrim(ADV_20_DAY_COLUMN);
                    if (adv20DayGroup != null && !num.equals("")) {
                        try {
                            weight = Double.parseDouble(num);
                            if (!isPreProcess) {
                                adv20DayGroup.setComposition(currentAsset, weight);
                            }
                        } catch (NumberFormatException e) {
                            // The 20-day ADV and 1-day return columns build their messages inline,
                            // while the other columns use message codes.
                            String message = "invalid 20 day adv " + num + DAOMessages.getLineText(lineNum, fileURL);
                            handleAxiomaError(message, isPreProcess, bDebug);
                        }
                    }

                    // total return
                    num = line.getCellTrim(RETURN_1_DAY_COLUMN);
                    if (return1DayGroup != null && !num.equals("")) {
                        try {
                            weight = Double.parseDouble(num);
                            if (!isPreProcess) {
                                return1DayGroup.setComposition(currentAsset, weight);
                            }
                        } catch (NumberFormatException e) {
                            String message = "invalid 1 day return " + num + DAOMessages.getLineText(lineNum, fileURL);
                            handleAxiomaError(message, isPreProcess, bDebug);
                        }
                    }

                    // historical beta
                    num = line.getCellTrim(HIST_BETA_COLUMN);
                    if (histBetaGroup != null && !num.equals("")) {
                        try {
                            weight = Double.parseDouble(num);
                            if (!isPreProcess) {
                                histBetaGroup.setComposition(currentAsset, weight);
                            }
                        } catch (NumberFormatException e) {
                            String message = DAOMessages.getMessage(DAOMessages.INVALID_HIST_BETA, num, lineNum, fileURL);
                            handleAxiomaError(message, isPreProcess, bDebug);
                        }
                    }

                    // predicted beta
                    num = line.getCellTrim(PRED_BETA_COLUMN);
                    if (predBetaGroup != null && !num.equals("")) {
                        try {
                            weight = Double.parseDouble(num);
                            if (!isPreProcess) {
                                predBetaGroup.setComposition(currentAsset, weight);
                            }
                        } catch (NumberFormatException e) {
                            String message = DAOMessages.getMessage(DAOMessages.INVALID_PRED_BETA, num, lineNum, fileURL);
                            handleAxiomaError(message, isPreProcess, bDebug);
                        }
                    }
                    // the period asset set is only filled outside of pre-processing
                    if (!isPreProcess) {
                        periodAssetSet.add(currentAsset);
                    }
                }
            }

            lineNum++;
        }
    }

    private void parseNextPeriodAttributesV3(InputStream is, String idPrefix,
                                             Map<String, AxiomaCurrencyObjects> currencyMap, String fileURL, Date covarianceDate, AssetMap assetMap, Set<Asset> assetsNotCovered,
                                             boolean missingAssetWarn, boolean isPreProcess, DefaultIdmHandler idmHandler) throws IOException, DAOProcessingException {

        // Both collections are rebuilt on each call.
        nextPeriodAssetSet = new LinkedHashSet<>();
        nextPeriodAssetCurrencyMap_ = new HashMap<>();

        String identifierMap;

        LineParser lp;
        String delimiter;
        int lineNum;
        DelimitedLine line;


        lp = new LineParser(is);
        // Trailing empty fields are kept, so a row ending in blank cells still has a cell at every
        // header index.
        lp.setIncludeEmptyTrailingFields(true);
        identifierMap = props_.getProperty("use-map");

        delimiter = "|";
        lp.setDelimiter(delimiter);
        lp.setTextQualifier("\"");
        // The counter starts at 0 and is incremented before each line is handled, so the first
        // line is numbered 1.
        lineNum = 0;
        line = null;

        // get next date idm file

        String urlAtt;

        // This loads the field of the same name, so the next-date handler stays on the instance
        // after the call.
        try {
            urlAtt = props_.getProperty("url-idm");
            String nextUrlAtt = urlAtt;
            String nextAttFileName = props_.getProperty("url-next-att");

            if ((urlAtt == null || ((urlAtt != null) && urlAtt.contains(dateStr_))) &&
                    (nextAttFileName.contains(nextDateStr_))) {   //  try to load the next-date idm file

                nextUrlAtt = nextAttFileName.replace(".att", ".idm");
                Properties nextIdmProps = getClonedProperties(props_);
                nextIdmProps.setProperty("url-idm", nextUrlAtt);
                processIdmFile(nextIdmHandler, nextIdmProps, "url-idm");
            }
        } catch (Exception e) {
            nextIdmHandler = idmHandler;  // go back to current date idm;
        }

        workspace_.setNextPeriodBasePrices(nextPeriodPrice_);

        while ((line = lp.getNextLine()) != null) {
            lineNum++;
            // Lines starting with "#" are headers of the form "#Name: value|more cells". The name
            // runs from after the "#" to the colon, and the value starts two characters after the
            // colon, so one space must follow the colon. For example "#Columns:
            // Asset|Currency|Price" gives name "Columns" and value "Asset". A header cell with no
            // colon makes substring throw.
            boolean isHeader = line.getLine().startsWith("#");
            if (isHeader) {
                String headerItem = line.getCell(0);
                int separator = headerItem.indexOf(":");
                String headerValue = headerItem.substring(separator + 2);
                headerItem = headerItem.substring(1, separator);
                if (headerItem.equals("Columns")) {// find the currency and price column indexes
                    String[] cells = line.getCells();
                    // The first cell still holds "#Columns: ", so it is replaced by its value.
                    // That way the cell indices line up with the data columns.
                    cells[0] = headerValue;
                    // If a name appears more than once, the last matching column wins, for both
                    // Currency and the price columns.
                    for (int i = 0; i < cells.length; i++) {
                        if (cells[i].equals("Currency"))
                            currencyColumnInNextAtt = i;
                        switch (cells[i]) {
                            case "Future Price":
                            case "Price":
                                priceColumnInNextAtt = i;
                                break;
                        }

                    }
                }
                if (headerItem.equals("Unit")) {
                    // The Unit header is used only if no price column came from a Columns line
                    // read earlier. Its last "CurrencyPerShare" cell is then taken as the price
                    // column.
                    if (priceColumnInNextAtt < 0) {
                        String[] cells = line.getCells();
                        for (int i = 0; i < cells.length; i++) {
                            if (cells[i].equals("CurrencyPerShare"))
                                priceColumnInNextAtt = i;
                        }
                    }
                }
            } else {
                String currentAssetName = line.getCellTrim(0);

                // Missing-asset lookup is always enabled here, whatever lookupMissingAssets_
                // holds.
                String availableAssetId = getAvailableAssetId(workspace_, assetMap,
                        delimiter, currentAssetName,
                        lineNum, fileURL, true, missingAssetWarn, identifierMap, idmHandler, false);

                // asset id not found; record it against the next-date idm
                if ((availableAssetId == null) && (nextIdmHandler.getDataDate() != null)) {
                    addNextPeriodMissingAssetsToIdmMap(currentAssetName, nextIdmHandler);
                }

                // The raw line is kept by asset name, so a repeated name keeps only its last line.
                if (isSaveFileData) {
                    nxtAttData.put(currentAssetName, line);
                }

                // Each data line is parsed into values by this call. Header lines never reach it.
                parseNextPeriodAttributeV3Line(line, isPreProcess, lineNum, fileURL, false, null);

            }
        }

    }

	/**
	 * Parse a future period attribute line of a BarraOne V3-Format
	 * attribute file.
	 * 
	 * @param line
	 *            The line to parse.
	 * @param isPreProcess
	 *            Indicates if the parse is happening in the pre-process or parse
	 *            phase.
	 * @param lineNum
	 *            The line Number.
	 * @param fileURL
	 *            The file URL containing the line.
	 * @param isAddAsset
	 *            Indicates If asset should be added to the index. Assets are only
	 *            added to the index in the Pre-Processing phase.
	 * @param asset
	 *            The asset to add if isAddAsset is true.
	 * 
	 */
	private void parseNextPeriodAttributeV3Line(DelimitedLine line, boolean isPreProcess, int lineNum, String fileURL,
			boolean isAddAsset, Asset asset) throws DAOProcessingException {

		// Same delimiter as the file parser, passed to the identifier lookups.
		String delimiter = "|";

		// Get identifier map to use for mapping readIdentifier().
		String identifierMap = props_.getProperty("use-map");

		String currentAssetName = line.getCellTrim(0);
		Asset currentAsset = null;

		// Look up the asset of this line.
		String availableAssetId = getAvailableAssetId(workspace_, assetMap, delimiter, currentAssetName, lineNum,
				fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap, idmHandler, isPreProcess);
		if (availableAssetId != null) {
			currentAsset = retrieveAsset(workspace_, assetMap, delimiter, daoCalledWithoutPreProcess_, availableAssetId,
					lineNum, fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap);
		}

		// Next-period prices are handled only when a currency column has been found in the
		// next-period attribute file.
		if (currencyColumnInNextAtt >= 0) {
			String assetcurrency = line.getCellTrim(currencyColumnInNextAtt);
			if (assetcurrency != null && currentAsset != null) {
				nextPeriodAssetCurrencyMap_.put(currentAsset, assetcurrency);
			}
			if (currentAsset != null) {
				nextPeriodAssetSet.add(currentAsset);
			}
			// A non-null next-period currency map means next-period exchange rates are available.
			boolean nextCurrencyFileExists = nextCurrencyMap != null;

			try {

				String unconvertedAssetValue = line.getCellTrim(priceColumnInNextAtt);

				// An empty price is treated as 1 for cash assets and for lines whose asset could
				// not be resolved.
				if (unconvertedAssetValue.equals("")
						&& (currentAsset == null || (currentAsset != null && currentAsset.isCash()))) {
					// Cash assets does not have a price so assign as 1
					unconvertedAssetValue = "1";
				}

				double valueBeforeConversion = Double.parseDouble(unconvertedAssetValue);

				// No currency file
				if (!nextCurrencyFileExists && currentAsset != null && !isPreProcess) {
					// Without exchange rates the price is stored unconverted.
					workspace_.getGroup("Next Period " + priceGroupId).setComposition(currentAsset,
							valueBeforeConversion);

					// The price key is the resolved id, then the identifier-map entry for the raw
					// name, then the raw name itself.
					String id = availableAssetId != null ? availableAssetId
							: ((idmMap_.containsKey(currentAssetName)) ? idmMap_.get(currentAssetName) : currentAssetName);

					workspace_.getNextPeriodBasePrices().put(id, valueBeforeConversion);
				} else if (nextCurrencyFileExists) {
					AxiomaCurrencyObjects nextCurrencyInformation = nextCurrencyMap
							.get(assetcurrency);

					if (nextCurrencyInformation == null) {
						preProcessSuccess_ = false;
						handleFatalError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT, "Currency Code " + assetcurrency
								+ " does not exist in the Exchange Rate File", lineNum, fileURL));
					}

					// Converted prices are only stored outside the pre-processing phase
					if (!isPreProcess) {
						double currentExchangeRate = nextCurrencyInformation.getExchangeRate();
						// For example, 20.0 at a rate of 0.8 gives 16.0.
						double assetValue = valueBeforeConversion * currentExchangeRate;
						if (currentAsset != null) {
							workspace_.getGroup("Next Period " + priceGroupId).setComposition(currentAsset,
									assetValue);
						}

						String id = availableAssetId != null ? availableAssetId
								: ((idmMap_.containsKey(currentAssetName)) ? idmMap_.get(currentAssetName)
										: currentAssetName);

						id = (id == null) ? currentAssetName : id;

						workspace_.getNextPeriodBasePrices().put(id, assetValue);
					}

				}

			} catch (NumberFormatException e) {
				String message = DAOMessages.getMessage(DAOMessages.INVALID_PRICE, line.getCell(priceColumnInNextAtt), lineNum, fileURL);
				handleAxiomaError(message, isPreProcess, isDebugEnabled());
			}
		}
	}

	/**
	 * Parse a BarraOne V3-Format Attribute or Beta files containing the physical
	 * attribute data for each Asset and associated covariance information.
	 * 
	 * @param is
	 *            The Input Stream containing the file to read.
	 * @param idPrefix
	 *            The prefix to prepend to historical beta group ids.
	 * @param currencyMap
	 *            Mapping between currency and rate used to convert prices
	 * @param fileURL
	 *            The name of the file to read.
	 * @throws IOException
	 *            If a read error occurs.
	 */
	private void parseAttributesV3(InputStream is, String idPrefix, Map<String, AxiomaCurrencyObjects> currencyMap,
			String fileURL, Date covarianceDate, AssetMap assetMap, Set<Asset> assetsNotCovered,
			boolean missingAssetWarn, boolean isPreProcess, DefaultIdmHandler idmHandler)
			throws IOException, DAOProcessingException {

		// Reset for each file; assets are added only for columns that have no group or set.
		periodAssetSet = new LinkedHashSet<Asset>();

		// A null currency map means there is no exchange rate file, and no local price or currency
		// groups are set up.
		boolean currencyFileExists = currencyMap != null;

		if (currencyFileExists) {

			localPricesGroup = createLocalPricesGroup(covarianceDate, isPreProcess);

			assetCurrencyTextGroup = createAssetCurrencyGroup(covarianceDate, isPreProcess);

		}

		// Track the asset column.
		int identifierColumn = -1;

		// Create the LineParser
		LineParser lp = new LineParser(is);
		// Trailing empty fields are kept so that cell indices match header column positions.
		lp.setIncludeEmptyTrailingFields(true);
		String delimiter = "|";
		lp.setDelimiter(delimiter);
		lp.setTextQualifier("\"");

		boolean finishedCreatingGroupsFromHeader = false;

		int lineNum = 0;
		DelimitedLine line = null;
		boolean bDebug = isDebugEnabled();

		while ((line = lp.getNextLine()) != null) {
			lineNum++;

			// Header rows start with "#" and carry "Name: value" in the first cell. For example,
			// "#Columns: AxiomaID" has its first whitespace run removed to give
			// "#Columns:AxiomaID", which splits into item "Columns" and value "AxiomaID".
			boolean isHeader = line.getLine().startsWith("#");
			if (isHeader) {

				String headerItem = line.getCell(0);
				headerItem = headerItem.replaceFirst("\\s+", "");
				int separator = headerItem.indexOf(":");

				String headerValue = headerItem.substring(separator + 1);

				headerItem = headerItem.substring(1, separator);

				if (headerItem.equals("DataDate")) {

					try {
						Date fileDate = AxiomaUtilities.getDate(headerValue);

						if (!(fileDate.equals(covarianceDate))) {
							String message = "The date in security attribute file is different from the date in covariance file"
									+ DAOMessages.getFileText(fileURL);
							handleAxiomaError(message, isPreProcess, bDebug);
						}
					} catch (ParseException e) {
						preProcessSuccess_ = false;
						handleFatalError(DAOMessages.getMessage(DAOMessages.INVALID_DATE, lineNum, fileURL));
					}

				}

				else if (headerItem.equals("Columns")) {

					String[] cells = line.getCells();
					// The first cell still holds the header prefix, so it is replaced by the value
					// after the colon and column 0 lines up with the data.
					cells[0] = headerValue;
					// Type and Unit rows index this array by position, so they must come after the
					// Columns row.
					attColumnInfo = new RskColumnInfo[line.getNumCells()];

					for (int i = 0; i < cells.length; i++) {
						attColumnInfo[i] = null;

						// The identifier column gets no column info, so its cells are never
						// written to a group or set.
						if (cells[i].equals("AxiomaID")) {
							identifierColumn = i;
						} else if (cells[i].length() > 0) {
							attColumnInfo[i] = new RskColumnInfo();

							// For beta (.bet) files and historical beta columns, prefix
							// group ids because several beta columns share the same
							// column names, which can also occur in sec files.

							if (cells[i].equals("Historical Beta")
									|| FilenameUtils.getExtension(fileURL).equals("bet")) {
								// In .bet files the else branch is never reached, so a "Currency"
								// column there is prefixed and not recorded as the currency
								// column.
								cells[i] = idPrefix + cells[i];
							} else if (cells[i].equals("Currency")) {
								currencyColumnInAttFile = i;
							}

							attColumnInfo[i].name = cells[i];

						}
					}
				} else if (headerItem.equals("Type")) {

					String[] cells = line.getCells();

					for (int i = 0; i < cells.length; i++) {
						if (attColumnInfo[i] != null) {
							if (cells[i].length() > 0) {
								attColumnInfo[i].type = cells[i];
							} else {
								// An empty Type or Unit cell drops the column from further
								// processing.
								attColumnInfo[i] = null;
							}
						}
					}
				} else if (headerItem.equals("Unit")) {
					String[] cells = line.getCells();

					for (int i = 0; i < cells.length; i++) {
						if (attColumnInfo[i] != null) {
							if (cells[i].length() > 0) {
								attColumnInfo[i].unit = cells[i];
							} else {
								attColumnInfo[i] = null;
							}
						}
					}
				}
			} else {
				// Groups and sets are set up once, at the first data line, after all header rows
				// have been read.
				if (!finishedCreatingGroupsFromHeader) {
					if (identifierColumn < 0) {
						preProcessSuccess_ = false;
						handleFatalError("Data section before header is complete in " + fileURL);
					}

					for (int i = 0; i < attColumnInfo.length; i++) {
						RskColumnInfo column = attColumnInfo[i];
						if (column != null) {
							if (column.desc == null) {
								column.desc = column.name;
							}

							if (column.type == null) {
								String message = "Missing type for column " + column.name + " in " + fileURL;
								handleAxiomaError(message, isPreProcess, bDebug);

								attColumnInfo[i] = null;
							} else if (column.type.equals("Attribute")) {
								if (column.unit == null) {
									String message = "Missing unit for column " + column.name + " in " + fileURL;
									handleAxiomaError(message, isPreProcess, bDebug);

									attColumnInfo[i] = null;
								} else {
									Unit unit = null;
									if (column.unit.equals("CurrencyPerShare")) {
										unit = Unit.PRICE;
										// The last CurrencyPerShare column seen becomes
										// priceGroupId. The next-period parse looks up "Next
										// Period " plus this name.
										priceGroupId = column.name;
									} else if (column.unit.equals("Currency")) {
										unit = Unit.CURRENCY;
									} else if (column.unit.equals("Percent")) {
										unit = Unit.PERCENT;
									} else if (column.unit.equals("Number")) {
										unit = Unit.NUMBER;
									} else if (column.unit.equals("Text")) {
										unit = Unit.TEXT;
									} else {
										String message = "Unsupported unit " + column.unit + " for column "
												+ column.name + " in " + fileURL;
										handleAxiomaError(message, isPreProcess, bDebug);

										attColumnInfo[i] = null;
										continue;
									}
									String groupID = column.name;
									// During pre-processing column.group and column.set stay null,
									// so every data cell falls through to the last branch of
									// parseAttributeV3Line.
									if (!isPreProcess) {

										column.group = (SimpleGroup) workspace_.getGroup(groupID);
										// An existing group is reused. A new one is created unless
										// a beta file exists and this is a "Historical Beta"
										// column outside the .bet file; that column keeps a null
										// group.
										if (column.group == null && (!(betaFileExists_)
												|| !(groupID.endsWith("Historical Beta"))
												|| FilenameUtils.getExtension(fileURL).equals("bet"))) {

											if (unit.equals(Unit.TEXT)) {
												column.group = new TextGroup(workspace_, groupID, column.desc,
														covarianceDate, unit);

											} else {
												column.group = new SimpleGroup(workspace_, groupID, column.desc,
														covarianceDate, unit);
											}

											createdObjects_.add(column.group);
										}
									}
								}
							} else if (column.type.equals("Set")) {
								String assetSetID = column.name;
								if (!isPreProcess) {
									attColumnInfo[i].set = workspace_.getAssetSet(assetSetID);

									if (attColumnInfo[i].set == null) {
										attColumnInfo[i].set = new AssetSet(workspace_, assetSetID, column.desc,
												covarianceDate);
										createdObjects_.add(attColumnInfo[i].set);
									}
								}
							} else if (column.type.equals("NA")) {
								// nothing to set up for NA columns
							} else {
								String message = "Unsupported column type " + column.type + " for column " + column.name
										+ " in " + fileURL;
								handleAxiomaError(message, isPreProcess, bDebug);

								attColumnInfo[i] = null;
							}
						}
					}

					finishedCreatingGroupsFromHeader = true;

					// parseAttributeV3Line picks column info by file extension, and attColumnInfo
					// is replaced by the next file's header, so the .bet layout is kept
					// separately.
					if (fileURL != null && fileURL.endsWith(".bet")) {
						bettColumnInfo = attColumnInfo;
					}
				}

				// Lines are stored by their trimmed first cell, so a repeated asset name replaces
				// the earlier line.
				if (finishedCreatingGroupsFromHeader && line.getNumCells() > 0) {
					// Keep the data line, then parse it.
					String currentAssetName = line.getCellTrim(0);
					if (isSaveFileData) {

						if (fileURL.endsWith(".bet")) {
							betData.put(currentAssetName, line);
						} else {
							attData.put(currentAssetName, line);
						}
					}

					parseAttributeV3Line(line, isPreProcess, lineNum, fileURL, false, null);
				}
			}
		}

	}

	/**
	 * Parse a BarraOne V3-Format Attribute line containing a physical attribute
	 * data for parse an Asset Attribute line.
	 * 
	 * @param line
	 *            The line to parse.
	 * @param isPreProcess
	 *            Indicates if the parse is happening in the pre-process or parse
	 *            phase.
	 * @param lineNum
	 *            The line Number.
	 * @param fileURL
	 *            The file URL containing the line.
	 * @param isAddAsset
	 *            Indicates if asset should be added to the index. Assets are only
	 *            added to the index in the Pre-Processing phase.
	 * @param asset
	 *            The asset to add if isAddAsset is true.
	 * 
	 */
	private void parseAttributeV3Line(DelimitedLine line, boolean isPreProcess, int lineNum, String fileURL,
			boolean isAddAsset, Asset asset) throws DAOProcessingException {
		// Get identifier map to use for mapping readIdentifier().
		String identifierMap = props_.getProperty("use-map");
		String delimiter = "|";

		boolean currencyFileExists = currencyMap != null;

		String currentAssetName = line.getCellTrim(0);

		Asset currentAsset = null;

		// The asset comes from the caller, from the identifier lookup during pre-processing, or
		// from retrieveAsset while parsing.
		if (isAddAsset) {
			currentAsset = asset;
		} else if (isPreProcess) {

			String availableAssetId = getAvailableAssetId(workspace_, assetMap, delimiter, currentAssetName, lineNum,
					fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap, idmHandler, true);
			// An unresolved identifier marks pre-processing as failed and skips the rest of the
			// line.
			if (availableAssetId == null) {
				preProcessSuccess_ = false;
				// If identifier is null then move onto the next line
				return;
			}

			if (assetMap != null) {
				currentAsset = assetMap.getAssetMapping(availableAssetId);
				// Any asset found in the file no longer counts as not covered.
				assetsNotCovered.remove(currentAsset);
			} else {
				currentAsset = workspace_.getAsset(availableAssetId);
				assetsNotCovered.remove(currentAsset);
				if (currentAsset == null) {
					return;
				}
			}

		} else {
			String availableAssetId = getAvailableAssetId(workspace_, assetMap, delimiter, currentAssetName, lineNum,
					fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap, idmHandler, isPreProcess);

			if (availableAssetId != null) {
				currentAsset = retrieveAsset(workspace_, assetMap, delimiter, daoCalledWithoutPreProcess_,
						availableAssetId, lineNum, fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap);
			}

			if (currentAsset == null) {
				return;
			}

		}

		for (int i = 0; i < line.getNumCells(); i++) {

			RskColumnInfo column = (fileURL != null && fileURL.endsWith(".bet")) ? bettColumnInfo[i]
					: attColumnInfo[i];

			// Empty cells are skipped, except for cash assets in columns whose name contains
			// "Price" in any case. Those cells take the value 1.
			if (column != null
					// Ignore current cell if its empty, unless it is cash
					&& (line.getCellTrim(i).length() != 0 || ((currentAsset != null && currentAsset.isCash())
							&& column != null && StringUtils.containsIgnoreCase(column.name, "Price")))) {

				if (column.group != null) {
					try {
						Group currentGroup = column.group;
						Unit currentUnit = currentGroup.getUnit();

						if (currentUnit.equals(Unit.PRICE) || currentUnit.equals(Unit.CURRENCY)) {

							String unconvertedAssetValue = line.getCellTrim(i);
							if (unconvertedAssetValue.equals("") && currentAsset.isCash()) {
								// Cash assets does not have a price so assign as 1
								unconvertedAssetValue = "1";
							}

							double valueBeforeConversion = Double.parseDouble(unconvertedAssetValue);

							if (!currencyFileExists) {
								currentGroup.setComposition(currentAsset, valueBeforeConversion);
							}

							else if (currencyFileExists) {

								// Only the column named exactly "Price" fills LocalPrices, and it
								// stores the value before conversion.
								boolean currentGroupIsPriceGroup = column.name.equals("Price");

								// Set the price group in local currency used to compute F/X Gain/Loss
								if (currentGroupIsPriceGroup) {
									this.localPricesGroup.setComposition(currentAsset, valueBeforeConversion);
								}

								// The currency code comes from the Currency column of the same
								// line.
								String assetCurrencyCode = line.getCellTrim(currencyColumnInAttFile);

								AxiomaCurrencyObjects currentCurrencyInformation = currencyMap.get(assetCurrencyCode);

								if (currentCurrencyInformation == null) {
									preProcessSuccess_ = false;
									handleFatalError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT, "Currency Code " + assetCurrencyCode
											+ " does not exist in the Exchange Rate File", lineNum, fileURL));
								}

								// Converted values are only stored outside the pre-processing phase
								if (!isPreProcess) {
									double currentExchangeRate = currentCurrencyInformation.getExchangeRate();
									// For example, a local price of 50.0 at an exchange rate of
									// 1.25 is stored as 62.5.
									double assetValue = valueBeforeConversion * currentExchangeRate;

									currentGroup.setComposition(currentAsset, assetValue);
								}
							}
						} else if (currentUnit.equals(Unit.TEXT) && currentGroup instanceof TextGroup) {
							((TextGroup) currentGroup).setComposition(currentAsset, line.getCell(i));
						} else {
							// Other units are parsed as numbers; a bad number is reported and
							// parsing moves on to the next cell.
							currentGroup.setComposition(currentAsset, line.getCellAsDouble(i));
						}
					} catch (NumberFormatException e) {
						String message = DAOMessages.getMessage(DAOMessages.INVALID_PRICE, line.getCell(i), lineNum, fileURL);
						handleAxiomaError(message, isPreProcess, isDebugEnabled());
					}
				} else if (column.set != null) {
					column.set.includeAsset(currentAsset);
				} else {

					// The Currency column has no group of its own, and its code goes to the shared
					// Currency text group only when rates exist.
					if (column != null && column.name.equals("Currency")) {
						String currentCurrencyCode = line.getCellTrim(i);

						if (!isPreProcess && currencyFileExists) {
							this.assetCurrencyTextGroup.setComposition(currentAsset, currentCurrencyCode);
						}
					}

					periodAssetSet.add(currentAsset);
				}
			}

		}

	}

	/**
	 * Creates the Local Prices Group whenever necessary
	 *
	 * @param covarianceDate        {@link Date} to give the group as created
	 *                              on/open/as-of date
	 * @param preProcess            specifies whether or not we are
	 *                              performing this task in pre-processing or not
	 * @return the {@link SimpleGroup} that corresponds to Local Prices in the file
	 */
	private SimpleGroup createLocalPricesGroup(Date covarianceDate, boolean preProcess) {
		SimpleGroup localPricesGroup = null;

		// In pre-processing no group is created and null is returned.
		if (!preProcess) {
			if (isDebugEnabled()) {
				debug("adding LocalPrices group \"LocalPrices\" to workspace");
			}
			localPricesGroup = (SimpleGroup) workspace_.getGroup("LocalPrices");
			if (localPricesGroup == null) {
				localPricesGroup = new SimpleGroup(workspace_, "LocalPrices", "Price in Local Currency", covarianceDate,
						Unit.NUMBER);
				createdObjects_.add(localPricesGroup);
			}
		}
		return localPricesGroup;
	}

	/**
	 * Creates the Asset Currency Group.
	 *
	 * @param covarianceDate {@link Date} to give the group as created on/open/as-of date
	 * @param preProcess     specifies whether or not we are
	 *                       performing this task in pre-processing or not
	 * @return the {@link ITextGroup} that corresponds to the Asset Currency group
	 *         in the file
	 */
	private ITextGroup createAssetCurrencyGroup(Date covarianceDate, boolean preProcess) {
		TextGroup assetCurrencyTextGroup = null;
		// An existing Currency group is reused. In pre-processing only the group check runs, and
		// null is returned.
		if (workspace_.getGroup("Currency") == null) {
			if (!preProcess) {
				if (isDebugEnabled()) {
					debug("adding Currency group \"Currency\" to workspace");
				}
				assetCurrencyTextGroup = new TextGroup(workspace_, "Currency", "Currency Code for Each Asset",
						covarianceDate, Unit.TEXT);
				createdObjects_.add(assetCurrencyTextGroup);
			} else if (preProcess) {
				preProceesGroupCheck("Currency");
			}
		}

		else {
			if (!preProcess) {
				assetCurrencyTextGroup = (TextGroup) workspace_.getGroup("Currency");
			}
		}

		return assetCurrencyTextGroup;
	}

    /*
     * Risk model data provider. Per-asset content is parsed on demand from cached lines keyed by asset
     * id, as assets are added to the workspace.
     */

    /*
     * Creates the group for the given risk column if it is not yet present in the workspace and adds it to the
     * createdObjects collection. Throws if a group with the same identifier already exists.
     *
     * isPreProcess_ : when pre-process is running, only checks whether the groupId exists in the workspace
     */
    private Group createGroup(String rmPrefix, Date covarianceDate, RskColumnInfo rskColInfo) {
        String gpId = rmPrefix + rskColInfo.name;
        String colname = rskColInfo.name;
        String coldesc = rskColInfo.name;
        String colunit = rskColInfo.unit;
        Group gp = null;
        // Some columns get a fixed identifier or description. "Industry Source" is the only one
        // whose identifier drops the blank space.
        if (colname.equals("Industry Source")) {
            // identifier uses "IndustrySource" without a blank space
            gpId = rmPrefix + "IndustrySource";
            coldesc = "Industry Source for Each Asset";
        } else if (colname.equals("Total Risk")) {
            gpId = rmPrefix + "Total Risk";
            // Total and specific risk are always created with the Number unit, whatever unit the
            // column declares.
            colunit = "Number";
        } else if (colname.equals("Specific Risk")) {
            gpId = rmPrefix + "Specific Risk";
            colunit = "Number";
        } else if (colname.equals("Estimation Universe Weight")) {
            gpId = rmPrefix + "Estimation Universe Weight";
        } else if (colname.equals("Predicted Beta")) {
            gpId = rmPrefix + "Predicted Beta";
        }
        // An existing group with this identifier is an error in both modes. It also marks
        // preprocess as failed before throwing.
        if (workspace_.getGroup(gpId) == null) {
            if (!isPreProcess_) {
                if (isDebugEnabled()) {
                    debug("adding " + gpId + " group \"" + gpId + "\" to workspace");
                }
                // The Text check reads the column's declared unit, not colunit.
                if (rskColInfo.unit.equals("Text")) {
                    gp = new TextGroup(workspace_, gpId, coldesc, covarianceDate, Unit.TEXT);
                } else {
                    gp = new SimpleGroup(workspace_, gpId, coldesc, covarianceDate, getUnitType(colunit));
                }
                createdObjects_.add(gp);
            } else if (isPreProcess_) {
                preProceesGroupCheck(gpId);
            }
        } else {
            String message = "Non-unique identifier \"" + gpId + "\"";
            preProcessSuccess_ = false;
            throw new IllegalArgumentException(message);
        }
        // Null during preprocess, because no group is built or recorded then.
        return gp;
    }

    /**
     * Do nothing, since all content is loaded on demand as assets are loaded
     */
    public void loadProvider(Workspace ws) {
        // do nothing here, since all content is loaded on demand as assets are loaded
    }

    /**
     * After this call the cached line maps are null, so loadAsset must not run again;
     * expData.containsKey would throw NullPointerException.
     */
    public void unloadProvider() {
        expData = null;
        specificCovriance = null;
        rskData = null;
        attData = null;
        betData = null;
        nxtAttData = null;
    }

    /**
     * Gets the external reference that created this data provider
     */
    @Override
    public ExternalReference getExternalReference() {
        return daoRef_;
    }

    public DataProvider getDataProvider() {
        return this;
    }

    public boolean isRefreshSupported() {
        return false;
    }

    public void setProperties(Properties props) {
        // The caller's properties become defaults of a new, empty table: getProperty falls back to
        // them, but setProperty on props_ never changes the caller's object.
        props_ = new Properties(props);
        if (daoRef_ != null) {
            daoRef_.setReferenceProperties(props_);
        }
    }

    /**
     * Create currency asset map from the URL
     */
    protected Map<String, AxiomaCurrencyObjects> getCurrencyMap() throws IOException, DAOProcessingException {
        return getCurrencyMap("url-att");
    }

    protected Map<String, AxiomaCurrencyObjects> getCurrencyMap(String alternatePropKey) throws IOException, DAOProcessingException {
        // The flag is set before the map is built, so the build runs at most once. If
        // createCurrencyMap throws, later calls return the current currencyMap value (null unless
        // a build has finished) without retrying.
        if (!currencyMapWasInitilized) {
            currencyMapWasInitilized = true;
            // if "url-currency" exists then use it, else derive the currency url from the alternate key
            String propKey = "url-currency";
            String currencyUrl = props_.getProperty(propKey);
            Properties props = AxiomaBaseDAO.getClonedProperties(props_);
            boolean showURlError = true;
            // The derived URL is written only into the clone, so props_ keeps its original value
            // under the alternate key.
            if (currencyUrl == null) {
                showURlError = false;
                propKey = alternatePropKey;
                currencyUrl = AxiomaBaseDAO.createCurrencyURL(props_.getProperty(propKey));
                props.setProperty(propKey, currencyUrl);
            }
            currencyMap = super.createCurrencyMap(props, propKey, isRunningPreProcess(), isDebugEnabled(), showURlError);
        }

        return currencyMap;
    }

    /**
     * method to initialize the next period currency map
     */
    protected void getNextPeriodCurrencyMap() throws IOException, DAOProcessingException {
        // Same one-time rule as getCurrencyMap, but the result is only stored in nextCurrencyMap.
        if (!nextCurrencyMapWasInitilized) {
            nextCurrencyMapWasInitilized = true;
            // if "url-next-currency" exists then use it, else derive the currency url from "url-next-att"
            String propKey = "url-next-currency";
            String currencyNextUrl = props_.getProperty(propKey);
            Properties props = AxiomaBaseDAO.getClonedProperties(props_);
            boolean showURLError = true;
            if (currencyNextUrl == null) {
                showURLError = false;
                propKey = "url-next-att";
                currencyNextUrl = AxiomaBaseDAO.createCurrencyURL(props_.getProperty(propKey));
                props.setProperty(propKey, currencyNextUrl);
            }
            nextCurrencyMap = super.createCurrencyMap(props, propKey, isRunningPreProcess(), isDebugEnabled(), showURLError);
        }
    }

    public String getAvailableAssetId(final Workspace ws, final AssetMap map, final String delimiter, final String assetName,
            final int lineNum, final String fileURL, final boolean lookupMissingAssets, boolean missingAssetWarn, final String identifierMap,
            DefaultIdmHandler idmHandler, final boolean isPreprocess) {
        // Identifier exists in map, no need to check for existence on the master
        if (idmMap_.keySet().contains(assetName)) {
            return idmMap_.get(assetName);
        }
        // Check the master for the incoming asset id
        boolean assetAvailable = super.assetAvailable(ws, map, delimiter, assetName, lineNum, fileURL, lookupMissingAssets, false, identifierMap);
        if (assetAvailable) {
            // Asset found, place in IDM map for faster lookup next time
            idmMap_.put(assetName, assetName);
            return assetName;
        }
        // Asset not found, try the other identifiers of the asset's IDM row
        int idmRow = idmHandler.getRowNumberByAxiomaId(assetName);
        List<Column> columns = new ArrayList<Column>(idmHandler.getColumns());
        // Column order decides priority: the first id found in the master is cached and returned,
        // so SEDOL is tried before CUSIP, ISIN, ticker and Axioma Id.
        sortIdmColumns(columns);
        List<String> assetIds = new ArrayList<String>();
        String ticker = null;
        String country = null;
        if (idmRow != -1) {
            for (Column col : columns) {
                String val = (String) col.getValues().get(idmRow);
                if ((col.getType().equals(Column.Type.AXIOMA_ID) || col.getType().equals(Column.Type.MAP))) {
                    // tickers are added below, combined with the country
                    if (!StringUtils.containsIgnoreCase(col.getColumnName(), "Ticker")) {
                        assetIds.add(val);
                    }
                }
                if (StringUtils.containsIgnoreCase(col.getColumnName(), "Ticker")) {
                    ticker = val;
                } else if (StringUtils.containsIgnoreCase(col.getColumnName(), "Country")) {
                    country = val;
                }
            }
        }
        if (StringUtils.isNotBlank(ticker) && StringUtils.isNotBlank(country)) {
            // US tickers are used as they are; other tickers take a country suffix. For example,
            // ticker "ABC" with country "GB" gives "ABC-GB", and with "US" gives "ABC".
            assetIds.add(country.equalsIgnoreCase("US") ? ticker : ticker + "-" + country);
        }
        List<String> cusipAndSedolList = new ArrayList<String>();
        for (String id : assetIds) {
            if (id.trim().length() == 0)
                continue;
            assetAvailable = super.assetAvailable(ws, map, delimiter, id, lineNum, fileURL, lookupMissingAssets, false, identifierMap);
            if (assetAvailable && StringUtils.isNotBlank(id)) {
                idmMap_.put(assetName, id);//cache the found id for the assetName
                return id;
            } else if (IdValidatorFactory.SEDOL_VALIDATOR.isValid(id) || IdValidatorFactory.CUSIP_VALIDATOR.isValid(id)) {
                // Sedols and Cusips that have check digits might fail to find a match without this
                // Create a Cusip or Sedol without checkdigit
                String noCheckdigit = id.substring(0, id.length() - 1);
                cusipAndSedolList.add(noCheckdigit);
            }
        }
        //Try again to see if Cusip and Sedol is available in master
        for (String id : cusipAndSedolList) {
            assetAvailable = super.assetAvailable(ws, map, delimiter, id, lineNum, fileURL, lookupMissingAssets, false, identifierMap);
            if (assetAvailable && StringUtils.isNotBlank(id)) {
                idmMap_.put(assetName, id);//cache the found id for the assetName
                return id;
            }
        }

        AssetProvider assetProvider = workspace_.getAssetProvider();
        boolean isFilterFileUsedInMaster = false;
        if (assetProvider instanceof AxiomaMasterDAO)
            isFilterFileUsedInMaster = ((AxiomaMasterDAO) assetProvider).filterFile != null;
        // The filter-file case is governed by the lookupMissingAssets_ field, not the
        // lookupMissingAssets argument. The warning is raised only during preprocess.
        if (missingAssetWarn && isPreprocess && (!isFilterFileUsedInMaster || isFilterFileUsedInMaster && lookupMissingAssets_)) {
            handleWarning(DAOMessages.getMessage(DAOMessages.ASSET_NOT_IN_WORKSPACE, assetName, lineNum, fileURL));
        }
        // Null means no identifier of this asset could be found in the master.
        return null;
    }

    /***
     * This method computes the IDM map entry for an asset of the next period file.
     * @param nextIdmHandler -> idm handler object for next period
     *
     * Takes an existing entry of the IDM map that is also present in the next period IDM, finds which id column
     * that entry was mapped by, and maps the given asset by the same column.
     * @param assetName -> asset Name
     */
    private void addNextPeriodMissingAssetsToIdmMap(String assetName, DefaultIdmHandler nextIdmHandler) {
        if (idmMap_.containsKey(assetName)) {
            return;
        }

        String axiomaId = null;
        String assetId = null;
        // Picks the first cached entry that is not a "CSH_" cash asset and has a row in the next
        // period IDM. If no entry qualifies, the loop ends holding the last key it saw. If idmMap_
        // is empty, both stay null, they compare equal below, and the asset maps to itself.
        for (String key : idmMap_.keySet()) {
            axiomaId = key;
            assetId = idmMap_.get(key);
            int idmRow = nextIdmHandler.getRowNumberByAxiomaId(axiomaId);
            if (StringUtils.startsWith(axiomaId, "CSH_") || idmRow == -1) {
                // skip cash assets and assets missing from the next period IDM
                continue;
            }
            break;
        }
        // An entry cached under its own id means assets resolve by Axioma id directly, so the next
        // period asset is also mapped to itself in the else branch.
        if (!StringUtils.equals(axiomaId, assetId)) {
            //searching the currentAssetID from the nextIdmHandler
            int idmRow = nextIdmHandler.getRowNumberByAxiomaId(axiomaId);
            List<Column> columns = new ArrayList<Column>(nextIdmHandler.getColumns());
            sortIdmColumns(columns);
            Map<String, String> assetIds = Maps.newLinkedHashMap();

            String ticker = null;
            String country = null;
            String tickerColName = null;
            if (idmRow != -1) {
                for (Column col : columns) {
                    String val = (String) col.getValues().get(idmRow);
                    if ((col.getType().equals(Column.Type.AXIOMA_ID) || col.getType().equals(Column.Type.MAP))) {
                        // tickers are added below, combined with the country
                        if (!StringUtils.containsIgnoreCase(col.getColumnName(), "Ticker")) {
                            assetIds.put(col.getColumnName(), val);
                        }
                    }
                    if (StringUtils.containsIgnoreCase(col.getColumnName(), "Ticker")) {
                        tickerColName = col.getColumnName();
                        ticker = val;
                    } else if (StringUtils.containsIgnoreCase(col.getColumnName(), "Country")) {
                        country = val;
                    }
                }
            }
            if (StringUtils.isNotBlank(ticker) && StringUtils.isNotBlank(country)) {
                // This key is a made-up column name, not a real IDM column. It is matched again
                // after the column loop, because the column loop can never break on it.
                assetIds.put(tickerColName + "-Country", country.equalsIgnoreCase("US") ? ticker : ticker + "-" + country);
            }
            Map<String, String> cusipAndSedolMap = Maps.newLinkedHashMap();
            String mapType = null;
            for (String id : assetIds.keySet()) {
                String value = assetIds.get(id);
                if (value.trim().length() == 0)
                    continue;
                //Checking whether if it's present in the current map
                if (value.equals(assetId)) {
                    mapType = id;
                    break;
                } else if (IdValidatorFactory.SEDOL_VALIDATOR.isValid(value) || IdValidatorFactory.CUSIP_VALIDATOR.isValid(value)) {
                    // Sedols and Cusips that have check digits might fail to find a match without this
                    // Create a Cusip or Sedol without checkdigit
                    String noCheckdigit = value.substring(0, value.length() - 1);
                    cusipAndSedolMap.put(id, noCheckdigit);
                }
            }
            //Try again with the Cusip and Sedol values without check digit
            boolean removeLastChar = false;
            // Second pass: the cached id may have been matched without its check digit.
            // removeLastChar makes sure the new asset's value is cut the same way.
            if (mapType == null) {
                for (String type : cusipAndSedolMap.keySet()) {
                    String id = cusipAndSedolMap.get(type);
                    //Checking whether if it's present in the current map
                    if (id.equals(assetId)) {
                        mapType = type;
                        removeLastChar = true;
                        break;
                    }
                }
            }
            //searching in the next_period file with the found column.
            idmRow = nextIdmHandler.getRowNumberByAxiomaId(assetName);
            if (idmRow != -1 && mapType != null) {
                for (Column col : columns) {
                    String val = (String) col.getValues().get(idmRow);
                    if (col.getColumnName().equals(mapType)) {
                        // Example: if the cached id was the 8-character form of a 9-character
                        // CUSIP, the new asset's CUSIP loses its last character too.
                        val = removeLastChar ? val.substring(0, val.length() - 1) : val;
                        if (StringUtils.isNotBlank(val)) {
                            idmMap_.put(assetName, val);
                        }
                        break;
                    } else if (StringUtils.containsIgnoreCase(col.getColumnName(), "Ticker")) {
                        tickerColName = col.getColumnName();
                        ticker = val;
                    } else if (StringUtils.containsIgnoreCase(col.getColumnName(), "Country")) {
                        country = val;
                    }
                }
                // Reached only when mapType is non-null. Ticker and country here come from the new
                // asset's row, which the column loop read while it was looking for mapType.
                if (mapType.equals(tickerColName + "-Country") && StringUtils.isNotBlank(ticker)) {
                    idmMap_.put(assetName, country.equals("US") ? ticker : ticker + "-" + country);
                }
            }
        } else {
            idmMap_.put(assetName, assetName);
        }
    }

    /**
     * Sorts the idm columns so that the SEDOL, CUSIP, ISIN, ticker and Axioma Id columns go first.
     * @param idmColumns -> list of idm columns needs to be sorted.
     */
    public void sortIdmColumns(List<Column> idmColumns) {
        Collections.sort(idmColumns, new ColumnCusipSedolGoFirstComparator());
    }

    /**
     * method to compute beta file url from the exposure file url.
     */
    private String getBetaFileUrl(String expPropKey) {
        String urlExp = props_.getProperty(expPropKey);
        // The exposure URL must contain a dot, because only the text after the last dot is
        // replaced; for example "/data/rm.exp" becomes "/data/rm.bet". With no dot, extensionIndex
        // is -1 and substring throws StringIndexOutOfBoundsException.
        int extensionIndex = urlExp.lastIndexOf(".");
        String fileName = urlExp.substring(0, extensionIndex);
        return fileName + "." + "bet";
    }

    /**
     * Checks if bet file exists or not using the props and urlkey of bet
     * @param urlBeta URL of the beta file to check
     * @param isPreProcess flag to check if called from within preprocess or main flow
     * @return true if the file exists, false otherwise
     */
    private boolean doesBetaFileExist(String urlBeta, boolean isPreProcess) {
        // Works on a clone so that the derived "url-bet" key is never added to props_.
        Properties props = AxiomaBaseDAO.getClonedProperties(props_);
        props.setProperty("url-bet", urlBeta);
        boolean betExists = InputStreamFactory.fileExistsAtUrl(props, "url-bet");
        if (!betExists && isPreProcess) {
            handleInfo("BET file does not exist. Will attempt to use betas from ATT and RSK file, if present.");
        }
        return betExists;
    }

    // Comparator class for sorting idm columns such that cusip and sedol comes first.
    class ColumnCusipSedolGoFirstComparator implements Comparator<Column> {
        List<Pattern> assetMapPatternList = new ArrayList<Pattern>();

        public ColumnCusipSedolGoFirstComparator() {
            assetMapPatternList.add(Pattern.compile("SEDOL.*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            assetMapPatternList.add(Pattern.compile("CUSIP.*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            assetMapPatternList.add(Pattern.compile("ISIN.*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            assetMapPatternList.add(Pattern.compile("TICKER.*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            assetMapPatternList.add(Pattern.compile("Axioma Id", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
        }

        @Override
        public int compare(Column o1, Column o2) {
            return Integer.compare(rank(o1.getColumnName()), rank(o2.getColumnName()));
        }

        private int rank(String columnName) {
            for (int i = 0; i < assetMapPatternList.size(); i++) {
                if (matches(assetMapPatternList.get(i), columnName)) {
                    return i;
                }
            }
            return assetMapPatternList.size();
        }

        public boolean matches(Pattern pattern, String columnName) {
            return pattern.matcher(columnName).find();
        }
    }

    public Map<String, AssetInfo> getAssetInfoMap() {
        return null;
    }

    public boolean assetAdded(Asset asset) {
        Set<Asset> assets = new HashSet<Asset>();
        assets.add(asset);
        Collection<Asset> unloadedAssets = assetsAdded(assets);
        return unloadedAssets.isEmpty();
    }

    private boolean loadAsset(Asset asset) {
        String assetId = asset.getIdentity();
        // if this asset is not in expData (axioma ids) the asset master
        // might have files with different asset ids then the risk model
        // look up the asset's Axioma id and use this to find the asset's info in the exposure file
        Set<Asset> set = new HashSet<Asset>();
        // The asset's identity may not be the id the exposure data is keyed by. The master's
        // AxiomaID for the asset is used as a fallback key.
        if (!expData.containsKey(assetId)) {
            // look up the Axioma id in the asset master's asset info
            AssetProvider assetProvider = workspace_.getAssetProvider();
            if (assetProvider != null && assetProvider instanceof AxiomaMasterDAO) {
                Map<String, AssetInfo> assetInfoMap = ((AxiomaMasterDAO) assetProvider).getAssetInfoMap();
                if (assetInfoMap.containsKey(assetId)) {
                    String axiomaId = assetInfoMap.get(assetId).getID("AxiomaID");
                    if (axiomaId != null) {
                        assetId = axiomaId;
                    }
                }
            }
        }
        if (expData.containsKey(assetId)) {
            try {
                if (expData.get(assetId) != null) {
                    String line = expData.get(assetId);
                    final DelimitedLine delimitedLine = new DelimitedLine(line, "|", "\"", true, null, TextNumberFormat.US.getDecimalSeparator(), false);
                    parseExposureV3Line(delimitedLine, false, -1, true, asset);
                }
                // Specific covariance is parsed for every asset found in expData, even when its
                // exposure line is null.
                parseSpecficCoviranceV3Line(null, false, -1, true, asset, assetId);
                if (rskData.get(assetId) != null) {
                    parseRiskAttributesV3Line(rskData.get(assetId), false, -1, true, asset);
                }
                // Beta lines are used only when the BET file was found. Its URL is derived from
                // "url-exp" again on every call.
                if (betaFileExists_ && betData.get(assetId) != null) {
                    parseAttributeV3Line(betData.get(assetId), false, -1, getBetaFileUrl("url-exp"), true, asset);
                }
                if (attData.get(assetId) != null) {
                    parseAttributeV3Line(attData.get(assetId), false, -1, props_.getProperty("url-att"), true, asset);
                }
                if (nxtAttData.get(assetId) != null) {
                    parseNextPeriodAttributeV3Line(nxtAttData.get(assetId), false, -1, props_.getProperty("url-next-att"), true, asset);
                }
                set.remove(asset);
            } catch (DAOProcessingException ex) {
                ex.printStackTrace();
                // Wrapped because assetsAdded declares no checked exception.
                throw new RuntimeException(ex);
            }
        }
        return set.isEmpty();
    }

    public Collection<Asset> assetsAdded(Collection<Asset> assets) {
        // Until the provider has been added, nothing is loaded and an empty set is returned.
        if (isDataProviderAdded) {
            Set<Asset> allAssets = new HashSet<Asset>(assets);
            Set<Asset> loadedAssets = new HashSet<Asset>();
            for (Asset asset : allAssets) {
                loadAsset(asset);
                loadedAssets.add(asset);
            }
            // Total risk is computed only after every asset in the batch has been loaded.
            computeTotalRiskOfAssets();
            if (calCumRtn != null && calCumRtn.calc != null) {
                calCumRtn.findAssetCorporateActionReturns(calCumRtn.calc, allAssets);
            }
            allAssets.removeAll(loadedAssets);
            return assets;
        }
        return Collections.emptySet();
    }

    public Collection<WorkspaceElement> getAdditionalCreatedDataElements() {
        return additionalCreatedElements;
    }

    public void clearAdditionalCreatedDataElements() {
        additionalCreatedElements.clear();
    }

    public boolean isDataElementsEditable() {
        return editable_;
    }

    public boolean isDataElementValuesEditable() {
        return editable_;
    }

    public boolean isDiffEnabled() {
        return false;
    }

    public Map<String, Map<String, AssetInfo>> getAllReverseHashMaps() {
        return null;
    }
}
