package com.bravivex.portfolioprecision.dao;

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
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType.DefaultTypes;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.collections.CustomTable;
import com.bravivex.utilities.idm.DefaultIdmHandler;
import com.bravivex.utilities.txt.DelimitedLine;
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
import org.apache.commons.lang3.StringUtils;

public class AxiomaRiskModelDAO extends AxiomaBaseDAO implements DataProvider {

	// Description of one column of a risk, attribute or beta file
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
	@SuppressWarnings("unused")
	private static final int ADV_20_DAY_COLUMN = 4;
	@SuppressWarnings("unused")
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
		
	private List<ReferencedElement> createdObjects_ =null;
	private Properties props_;
	private ProcessingInfo processingInfo_;
	private boolean editable_ = true;
	//Will the dao re-lookup any assets that had not be found in a previous context?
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
	private Map<String, Double> nextPeriodFactorCumRtn_  = null;
	
	//This is true only if we are in preProcess mode or otherwise we know that 
	//PreProcess was called.  
	private boolean isPreProcess_ = false;
	
	private Date covarianceDate_ = null;

	private int formatVersion_;
	
	//This is the prefix that we put before all ids of files to distinguish between them
	private String idPrefix_;

	//If debug has been activated. 	
	private boolean bDebug_;

	//stores cumulative return factors for current period, between levels. 
	private Map<String, Double> factorCumRtn_ = null;
	
	private AxiomaRskObjects ro_; // easer to pass this around then a huge set of parameters.

	private CalculateCumulativeReturns calCumRtn = null;
	
	private String riskmodelPrefix;

	//NextPeriodAssetCurrencyMap in our attition file 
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
	
	private int[] columnToFactorIdx = null;

	private Set<AssetValue>[] allFactorExposures = null;

	private Map<String, String> expData = new HashMap<>();
	private Map<String, DelimitedLine> rskData = new HashMap<>();
	private Map<String, DelimitedLine> attData = new HashMap<>();
	private Map<String, DelimitedLine> betData = new HashMap<>();
	private Map<String, DelimitedLine> nxtAttData = new HashMap<>();
	private CustomTable<String, String, String> specificCovriance = new CustomTable<>();

	FactorRiskModel axiomaRiskModel = null;

	private boolean isSaveFileData = true;

	private RskColumnInfo[] rskColumnInfo = null;
	private RskColumnInfo[] attColumnInfo = null;
	private RskColumnInfo[] bettColumnInfo = null;

	private SimpleGroup localPricesGroup = null;
	private ITextGroup assetCurrencyTextGroup = null;

	/**
	 * -1 means the currency or price column has not been located in that file.
	 */
	private int currencyColumnInAttFile = -1;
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

	protected List<WorkspaceElement> additionalCreatedElements = new ArrayList<>();
}
