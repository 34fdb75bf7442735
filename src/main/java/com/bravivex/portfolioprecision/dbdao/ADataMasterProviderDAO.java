/*
 * Loads a workspace's data from a data controller for one run date, and also serves as the
 * workspace's asset provider. process() stores the properties, may copy lookback settings from the
 * current asset provider, then validates and registers this provider. createDataElements() builds
 * risk models, asset maps, classification groups, attributes, returns and the optional benchmarks,
 * accounts, classifications and strategies into createdElements_, so it must run before any asset
 * call. Asset creation turns data-layer assets into simple, composite or future workspace assets
 * and caches lookups in loadedAssets. Added assets are queued and pushed into every sub-provider
 * by updateElementsWithNewAssets, and unloadProvider releases all of them.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.datacontroller.util.CompositeAssetExpander;
import com.axioma.datacontroller.util.ICompositeExpandHelper;
import com.axioma.idatacontroller.IDataController;
import com.axioma.idatacontroller.enums.AssetType;
import com.axioma.model.Tag;
import com.axioma.model.UnitType;
import com.axioma.model.account.AbstractPortfolio;
import com.axioma.model.asset.Asset;
import com.axioma.model.asset.CashAsset;
import com.axioma.model.asset.FutureAsset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.compute.DefaultErrorHandler;
import com.axioma.model.currency.Converter;
import com.axioma.model.currency.Currency;
import com.axioma.model.currency.CurrencyAttribute;
import com.axioma.model.currency.CurrencyValue;
import com.axioma.model.riskmodel.FactorRiskModel;
import com.axioma.timeseries.returns.AssetReturnStrategy;
import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.CompositeGroup;
import com.bravivex.portfolioprecision.FutureGroup;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.SimpleAsset;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.dao.AssetInfo;
import com.bravivex.portfolioprecision.dao.ClassificationAttributeHelper;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.bravivex.utilities.collections.MissingDataDetailsTable;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.joda.time.LocalDate;

/**
 * Uses state that it does not declare and that comes from ADatabaseProviderDAO: ws_, props_,
 * dctx_, date_, jdate_, jdate_org, createdElements_, descattr_, acctAssets_, editable_,
 * includeMissingAssetsAsRiskless_ and the handleInfo/handleWarning/handleFatalError helpers.
 * Sub-providers are created during createDataElements and kept in fields, so later asset additions
 * and unloadProvider can still reach them.
 */
public abstract class ADataMasterProviderDAO extends ADatabaseProviderDAO implements AssetProvider {
	
	/**
	 * The database attribute read for country data, paired with the workspace group name it
	 * appears under. createGroupFromAttribute builds the group from this pair, and
	 * updateElementsWithNewAssets passes the same pair to refresh the group for newly added
	 * assets.
	 */
	protected static final String DATABASE_COUNTRY_GROUP_ID = "market.Country";
	protected static final String WORKSPACE_COUNTRY_GROUP_ID = "CountryOfQuotation";
	public static final String PRICE = "Price";
	
	/**
	 * Maps each property name to its expected value type. It starts from a copy of the base
	 * class's map, so the additions below leave the parent's static map unchanged. The no-argument
	 * constructor passes it to the base class together with the three label maps.
	 */
	static Map<String, DAOPropertyType> propTypes;
	
	static {
    	propTypes = new HashMap<String, DAOPropertyType>(ADatabaseProviderDAO.propTypes);
    	propTypes.put("date", DAOPropertyType.DefaultTypes.DATE);
    	propTypes.put("riskmodel-id", DAOPropertyType.DefaultTypes.ANY_STRING);
    	propTypes.put("benchmark-ids", DAOPropertyType.DefaultTypes.ANY_STRING);
    	propTypes.put("account-id", DAOPropertyType.DefaultTypes.ANY_STRING);
    	propTypes.put("user-atts", DAOPropertyType.DefaultTypes.ANY_STRING);
    	propTypes.put("custom-classifications", DAOPropertyType.DefaultTypes.ANY_STRING);
    	propTypes.put("rtns-gp", DAOPropertyType.DefaultTypes.ANY_STRING);
    	propTypes.put("rtns-mgp", DAOPropertyType.DefaultTypes.ANY_STRING);
    	// next-pd-date is the end date used for asset and factor period returns, and getJodaDate
    	// converts it along with the run date.
    	propTypes.put("next-pd-date", DAOPropertyType.DefaultTypes.DATE);
    	propTypes.put("acct-editable", DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
    	propTypes.put("market-classifications", DAOPropertyType.DefaultTypes.ANY_STRING);
    	// lookback-days sets how many days before the run date the risk model, attribute and
    	// account searches may reach, but only while do-lookback is true.
    	// lookback-returns-strategy must match one of the AssetReturnStrategy descriptions,
    	// otherwise createDataElements rejects it.
    	propTypes.put("do-lookback", DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
    	propTypes.put("lookback-days", DAOPropertyType.DefaultTypes.POSITIVE_INTEGER);
    	propTypes.put("strategies", DAOPropertyType.DefaultTypes.ANY_STRING);
    	propTypes.put("lookback-returns-strategy", DAOPropertyType.DefaultTypes.ANY_STRING);
    }
	
	/**
	 * Returns the live map, not a copy. createAccount fills it from each account provider's
	 * portfolio information, and because putAll is used a later account overwrites an earlier one
	 * under the same key.
	 */
	public Map<String, PortfolioInfo> getPortfolioInfoMap() {
		return portfolioInfoMap;
	}

	/**
	 * When set, createStrategy also keeps each converted strategy's warnings, and
	 * getStrategyWarnings then returns them.
	 */
	void setUserAuth(boolean isUserAuth) {
		this.isUserAuth = isUserAuth;
	}

	/**
	 * Required, reserved and optional property keys, each mapped to its display label.
	 * LinkedHashMap keeps the order of the first put of each key. The required set covers both the
	 * database and the web-service connection settings, and no reserved properties are declared.
	 */
	static Map<String, String> propsReq;
    static Map<String, String> propsRes;
    static Map<String, String> propsOpt;
       
    static {

    	propsReq = new LinkedHashMap<String, String>();
    	propsReq.put("data-connection-type", "Data Connection Type");
    	propsReq.put("db-host" , "Host");
    	propsReq.put("db-port", "Port");
    	propsReq.put("db-vendor", "Vendor");
    	propsReq.put("db-database-name", "Database Name");
    	propsReq.put("db-pwd", "Encoded Password");
    	propsReq.put("db-app-userid", "App User Name");
    	propsReq.put("db-app-pwd", "Encoded App Password");
    	
    	propsReq.put("data-connection-type", "Data Connection Type");
    	propsReq.put("webservice-host", "Web Service Host");
    	propsReq.put("webservice-port", "Web Service Port");
    	propsReq.put("webservice-context", "Web Service Context");
    	propsReq.put("webservice-userid", "Web Service User Name");
    	propsReq.put("webservice-pwd", "Web Service Password");
    	
    	propsRes = new LinkedHashMap<String, String>();

    	propsOpt = new LinkedHashMap<String, String>();
    	propsOpt.put("db-url", "Database URL");
    	propsOpt.put("db-userid", "Database User Name");
    	propsOpt.put("webservice-protocol", "Web Service Protocol");
    }
    
    public ADataMasterProviderDAO() {
        super(propTypes, propsReq, propsRes, propsOpt);
    }
    
    /**
     * Lets a caller supply its own property type and label maps in place of this class's static
     * ones.
     */
    public ADataMasterProviderDAO(Map<String, DAOPropertyType> propTypes, Map<String, String> reqProps, Map<String, String> resProps, Map<String, String> optProps) {
        super(propTypes, reqProps, resProps, optProps);
    }
      
    private ProcessingInfo processingInfo_;
	/**
	 * Maps a symbol to its data-layer asset. Filled from risk models (only assets with a market
	 * price when a price attribute exists), from custom classification attributes and through
	 * addAssetToFactorRiskModelMap. Membership here decides which workspace assets are refreshed
	 * with risk-model data.
	 */
	private Map<String, Asset> assetId_AssetInFRM_Map_ = new HashMap<String, Asset>();

	/**
	 * Maps a symbol to the data-layer asset for each asset that assetsAdded has queued.
	 * applyCorporateAction passes this map on to the returns provider.
	 */
	private Map<String, Asset> assetsInWorkspace_assetId_assetDto_Map_ = new HashMap<String, Asset>();
    
    /**
     * One provider per loaded risk model. Each is refreshed for new assets and unloaded in turn,
     * and a non-empty list makes assetsAdded return at once when no new assets are pending.
     */
    private List<RiskModelFromDatabaseProvider> rskmdldbdaos_ = new ArrayList<RiskModelFromDatabaseProvider>();
    private List<String> rskmdls_;
    
    /**
     * Queue of data-layer assets for the next updateElementsWithNewAssets call. It is recreated at
     * the start of createDataElements and cleared after every update.
     */
    private Set<Asset> assetDtosToBeUpdated_;
    /**
     * Every workspace asset built by this provider since the last createDataElements.
     * getListOfAssetsToBeUpdated walks it.
     */
    private Set<com.bravivex.portfolioprecision.Asset> allAssets_;
    /**
     * Workspace assets created or adopted since the last update. updatedAssets_ accumulates the
     * ones already pushed, and assetsAdded compares the two sets to tell whether a batch is still
     * pending.
     */
    private Set<com.bravivex.portfolioprecision.Asset> newAssets_ = new HashSet<com.bravivex.portfolioprecision.Asset>();
    private Set<com.bravivex.portfolioprecision.Asset> updatedAssets_ = new HashSet<com.bravivex.portfolioprecision.Asset>();
    
    private Collection<AnyAttributeFromDatabaseProvider> anyAttdbdao_ = new ArrayList<AnyAttributeFromDatabaseProvider>();
    private Collection<AccountFromDatabaseProvider> acctdbdaos_ = new ArrayList<AccountFromDatabaseProvider>();
    private Map<Group, String> groupClassificationFamilyMap_ = new HashMap<Group, String>();
    
    /**
     * True only when riskmodel-id was given. It gates the asset-map, company, asset-class,
     * exposure and fundamental updates, whose providers exist only in that case.
     */
    private boolean processingRiskModels_;
    private boolean editableProp_ = false;
    /**
     * Maps a risk model id to the date it was loaded for. getFactorPeriodReturns accepts only
     * models found here.
     */
    private Map<String, Date> riskmodelDateMap = new HashMap<String, Date>();
    private ClassificationAttributesFromDatabaseProvider classificationAttsFromDb_;
    private AssetMapsFromDatabaseProvider assetMapsDbDao_;
    private AssetReturnTypesFromDatabaseProvider assetRtnProvider_;
    private FundamentalAttributesFromDatabaseProvider fundAttDbDao_;
    private FuturesAttributesFromDatabaseProvider futuresAttDbDao_;
    private FuturesFromDatabaseProvider futuresProvider_;
    private FactorReturnsFromDatabaseProvider factorRtnProvider_;
    private AssetInfoFromDatabaseProvider assetInfoHelper;
    private PriceAttributeProvider priceAttrProvider_;
    private AssetClassificationTypes assetClassificationType_;
    
    private Collection<WorkspaceElement> additionalCreatedElements_ = new ArrayList<WorkspaceElement>();
    private CompanyIdFromDatabaseProvider companyIdPvdr_;
    /**
     * Cache from symbol to data-layer asset, shared by getAsset, the futures provider and the
     * returns provider. A symbol the controller could not resolve is cached with a null value.
     */
    private Map<String, com.axioma.model.asset.Asset> loadedAssets = new HashMap<String, com.axioma.model.asset.Asset>();
    private AttributeBuilder countryID;
    private String assetReturnsType;
    
    /**
     * Lookback settings, parsed from the properties in createDataElements. closestFileDays_ is the
     * number of days the search window reaches back from the run date.
     */
    private int closestFileDays_ = 0;
    private boolean doLookBack_ = false;
    private AssetReturnStrategy lookbackReturnsGrp = AssetReturnStrategy.GROSS_RETURN;

	/**
	 * Built at the end of the risk-model branch of createDataElements from the market price
	 * attribute. CompositeAssetExpander uses it in createCompositionGroup to find currencies and
	 * weights.
	 */
	AssetCurrencyHelper assetCurrencyHelper;
	private List<String> stgWarnings = new ArrayList<String>();
	private Map<String, PortfolioInfo> portfolioInfoMap = new HashMap<String, PortfolioInfo>();
	/**
	 * Cache from attribute name to attribute, filled by AssetCurrencyHelper. The key ignores the
	 * date, and a name that resolved to null is cached as null.
	 */
	private Map<String, Attribute<?>> compositeAttributeGroup =  new HashMap<>();
    
    /**
     * Must be called before createDataElements. It keeps references to the given workspace and
     * properties and copies any lookback settings from a current DatabaseProviderDAO asset
     * provider, so this provider searches the same date window.
     */
    public void process(Properties props, Workspace ws, ProcessingInfo pi) throws DAOProcessingException {
    	
        ws_ = ws;
        props_ = props;
        
        AssetProvider provider = ws_.getAssetProvider();
		if (provider != null && provider instanceof DatabaseProviderDAO) {
			// props_ is the same Properties object the caller passed in, so the copied lookback
			// keys are written into it.
			Properties masterProps = ((DatabaseProviderDAO) provider).props_;
			String doLookback = masterProps.getProperty("do-lookback");
			if (doLookback != null) {
				props_.setProperty("do-lookback", doLookback);
			}
			String closestFileDays = masterProps.getProperty("lookback-days");
			if (closestFileDays != null) {
				props_.setProperty("lookback-days", closestFileDays);
			}
			String lookbackReturnsGrp = masterProps.getProperty("lookback-returns-strategy");
			if (StringUtils.isNotBlank(lookbackReturnsGrp)) {
				props_.setProperty("lookback-returns-strategy", lookbackReturnsGrp);
			}
		}
        processingInfo_ = pi;
        if(processingInfo_ != null )
            setTargetLogger(processingInfo_.getLogger());

        checkIsConnectedToDerby();
        // Validation runs after the copy, so the copied lookback values are checked too. The
        // provider becomes the workspace's asset provider only when riskmodel-id is set, but it is
        // always registered as a data provider.
        validateProperties(props_);
        if(props_.getProperty("riskmodel-id") != null)
            this.ws_.setAssetProvider(this);
        ws_.addDataProvider(this);
    }
    
    /**
     * Builds all workspace elements named by the properties and returns createdElements_. The
     * risk-model branch runs only with riskmodel-id; the benchmark, user attribute, account,
     * custom classification, factor return and strategy steps run whenever their properties are
     * non-empty. Reference counting stays off throughout and is restored in finally.
     */
    public Collection<WorkspaceElement> createDataElements() {
        
        super.resetErrorWarningCount();
          
        boolean origRefCt = ws_.isReferenceCountOn();
        ws_.setReferenceCountOn(false);
               
        allAssets_ = new HashSet<com.bravivex.portfolioprecision.Asset>();
        
        // Boolean.parseBoolean reads any value other than a case-insensitive "true" as false.
        // Integer.parseInt throws NumberFormatException on a non-integer lookback-days value.
        if(props_.getProperty("acct-editable") != null)
            editableProp_ = Boolean.parseBoolean(props_.getProperty("acct-editable"));
        
        if(props_.getProperty("do-lookback") != null)
			doLookBack_ = Boolean.parseBoolean(props_.getProperty("do-lookback"));
        
        if(props_.getProperty("lookback-days") != null)
			closestFileDays_ = Integer.parseInt(props_.getProperty("lookback-days"));
        
        String returnsStgName = props_.getProperty("lookback-returns-strategy");
		Set<String> returnsStgSet = AssetReturnStrategy.getAssetReturnStrategiesDescriptions();
		// This check sits outside the try/finally, so the reference-count setting is restored by
		// hand before throwing. An invalid name therefore stops the run before any element is
		// created.
		if (StringUtils.isNotBlank(returnsStgName) && !returnsStgSet.contains(returnsStgName)) {
			ws_.setReferenceCountOn(origRefCt);
			throw new IllegalArgumentException(String.format("Returns Strategy name [%s] is not valid", returnsStgName));
		}
			
		if (StringUtils.isNotBlank(returnsStgName)) {
			lookbackReturnsGrp = AssetReturnStrategy.getAssetReturnStrategy(returnsStgName);
		}

        createdElements_ = new ArrayList<WorkspaceElement>();
        
        assetDtosToBeUpdated_ = new HashSet<Asset>();

        // jdate_org keeps the configured date, while jdate_ and date_ may move to the common risk
        // model date under lookback. Later code compares the two to tell whether a shift happened.
        date_ = getDate(props_.getProperty("date"));
        jdate_ = getJodaDate(props_.getProperty("date"));
		jdate_org = getJodaDate(props_.getProperty("date"));

        try {
            
            String riskmodelId = props_.getProperty("riskmodel-id");
            if(riskmodelId != null) {
                
                processingRiskModels_ = true;
                // riskmodel-id is a comma-separated list of entries in the form "id" or
                // "id:yyyyMMdd". Arrays.asList gives a fixed-size list.
                rskmdls_ = Arrays.asList(riskmodelId.split(","));

				// Groups the risk model ids by the latest date each has within the lookback
				// window. The TreeMultimap keeps its date keys sorted, which also orders any error
				// message by date.
				TreeMultimap<LocalDate, String> multimap = TreeMultimap.create();
				if (doLookBack_) {

					for (String rmId : rskmdls_) {
						
						// Under lookback the date suffix is dropped, and each model is searched
						// over the window ending at the configured run date. For example, with
						// lookback-days 5 the window runs from five days before the run date up to
						// the run date.
						rmId = rmId.trim().split(":")[0];
						LocalDate startDate = doLookBack_ ? jdate_.minusDays(closestFileDays_) : jdate_;
						SortedSet<LocalDate> attrDates = dctx_.getFactorRiskModelDates(rmId, startDate, jdate_);
						
						if(attrDates != null && attrDates.size() > 0) {
							
							multimap.put(attrDates.last(), rmId);
						} else {
							
							// No date in the window: the exception says whether the model is
							// unreadable for this user, absent from the database, or simply has no
							// data in the range.
							boolean attrExists = dctx_.factorRiskModelExists(rmId);
							boolean canReadAttr = dctx_.userCanReadFactorRiskModel(rmId);
							if (attrExists && !canReadAttr) {
								throw new DAOProcessingException(
										"Database user doesn't have the permission to read the Riskmodel " + rmId);

							} else if (!attrExists) {
								
								throw new DAOProcessingException("Riskmodel " + rmId + " doesn't exist in the database");

							} else if (attrExists && canReadAttr) {
								
								throw new DAOProcessingException("Riskmodel " + rmId
										+ " isn't available in the database for the given date range");
							}
						}
					}
					
					// The risk models must agree on a date. If model A's latest date is two days
					// back and B's is one day back, the run fails and lists both. If both fall two
					// days back, jdate_ and date_ move to that date for everything that follows.
					if (multimap.keySet().size() > 1) {
						StringBuilder msg = new StringBuilder();
						msg.append(
								"Riskmodels to be loaded are not of the same date. All the required risk models should have the same date. \n");

						for (LocalDate dt : multimap.keySet()) {
							msg.append("For date " + dt.toString() + " we have " + Joiner.on(",").join(multimap.get(dt)));
							msg.append("\n");
						}
						throw new DAOProcessingException(msg.toString());
					} else if (multimap.keySet().size() == 1) {
						for (LocalDate dt : multimap.keySet()) {
							jdate_ = dt;
							date_ = dt.toDate();
						}
					} 
				}
			  
				// The order matters here. createAssetInfo reads assetId_AssetInFRM_Map_, which
				// createFactorRiskModel fills, and getAssetPeriodReturns receives loadedAssets
				// after the risk models have added to it.
				getDescriptionAttribute();
                //Asset ID Mappings
                createAssetIDMaps(ws_.getRestrictMap());
                
                createCompanyGroupAndIssuerClassification();
                createAssetClassificationTypes();
                
                for(String rskmdlId:rskmdls_) {
                
                    createFactorRiskModel(rskmdlId, ws_.getRestrictSet());
                    
                    trackAttribute(ws_.getGroup(rskmdlId + "." + "IndustrySource"));
                    
                }
                createAssetInfo();

                //Asset Attributes
                createFundamentalAttributes();
                createFuturesAttributes();

				// Keeps the builder for later country updates. It is null when the database has no
				// header for the attribute, in which case updateElementsWithNewAssets skips the
				// country step.
				countryID = createGroupFromAttribute(DATABASE_COUNTRY_GROUP_ID, WORKSPACE_COUNTRY_GROUP_ID);
				
				trackAttribute(ws_.getGroup(WORKSPACE_COUNTRY_GROUP_ID));
				trackAttribute(ws_.getGroup("LocalPrices"));

                getAssetPeriodReturns();
                
                createCashAssets();
                
                createClassificationAttributes_Classifications();
                
				// Price attribute at the possibly shifted run date. AssetCurrencyHelper reads
				// asset currencies from it when composite assets are expanded later.
				Attribute<CurrencyValue> currencyValues = dctx_.getAttribute("market.Price", jdate_);
                assetCurrencyHelper = new AssetCurrencyHelper(dctx_, currencyValues);
                
            }
            
            // These steps run with or without a risk model, and empty property values are skipped.
            // rtns-mgp is checked only for null, so an empty value still reaches
            // getFactorPeriodReturns, which returns because there is no dot.
            if(props_.getProperty("benchmark-ids") != null && props_.getProperty("benchmark-ids").length() > 0)
                createBenchmarks();
            if(props_.getProperty("user-atts") != null && props_.getProperty("user-atts").length() > 0)
                createUserAttributes();
            if(props_.getProperty("account-id") != null && props_.getProperty("account-id").length() > 0) {
            	// While accounts are created, the asset provider includes holdings that are
            	// missing from the risk model as riskless assets, so account positions are not
            	// dropped. The flag is cleared again afterwards.
            	if (ws_.getAssetProvider() instanceof ADatabaseProviderDAO) {
                    ((ADatabaseProviderDAO)ws_.getAssetProvider()).setIncludeMissingAssetsAsRiskless(true);
                }
                createAccounts();
                if (ws_.getAssetProvider() instanceof ADatabaseProviderDAO) {
                    ((ADatabaseProviderDAO)ws_.getAssetProvider()).setIncludeMissingAssetsAsRiskless(false);
                }
            }
            if(props_.getProperty("custom-classifications") != null && props_.getProperty("custom-classifications").length() > 0)
                createCustomClassifications();
            if(props_.getProperty("rtns-mgp") != null)
                getFactorPeriodReturns();                    
            
            // Queues the data-layer assets behind everything in allAssets_, so the next update
            // covers the assets created during this run.
            getListOfAssetsToBeUpdated();
            if (StringUtils.isNotBlank(props_.getProperty("strategies"))) {
        		createStrategies();
			}
            
            ws_.setReferenceCountOn(origRefCt);
        }catch(DAOProcessingException daoe) {
            throw new RuntimeException(daoe.getMessage());
        } finally {
            ws_.setReferenceCountOn(origRefCt);
            updateErrorWarningCount();
        }
        
        return getCreatedObjects();
    }

    /**
     * For a composite asset, queues each constituent found in the risk-model map plus the
     * composite itself through getAsset. Any other asset is queued only if it is in the risk-model
     * map. Assets with no risk-model entry are left out.
     */
    private void getListOfAssetsToBeUpdated() {
        
        for(com.bravivex.portfolioprecision.Asset asset:allAssets_) {
            
            if(asset instanceof CompositeAsset) {
                Group gp = ((CompositeAsset) asset).getAssetCompositionGroup();
                for(com.bravivex.portfolioprecision.Asset cnstAsset:gp.getAssets()) {
                    
	                	if(assetId_AssetInFRM_Map_.containsKey(cnstAsset.getIdentity()))
	                		assetDtosToBeUpdated_.add(assetId_AssetInFRM_Map_.get(cnstAsset.getIdentity()));
                }
                assetDtosToBeUpdated_.add(getAsset(asset.getIdentity()));
            }
            else {
                
                if(assetId_AssetInFRM_Map_.containsKey(asset.getIdentity()))
                    assetDtosToBeUpdated_.add(assetId_AssetInFRM_Map_.get(asset.getIdentity()));
            }
        }
    }
    
    /**
     * Each entry is "id" or "id:yyyyMMdd". A benchmark group already in the workspace is reused
     * and its date suffix is not parsed. The property is then rewritten with each group's identity
     * plus the original suffix, and the reference properties are updated to match.
     */
    private void createBenchmarks() throws DAOProcessingException {
    
        String[] benchmarks = props_.getProperty("benchmark-ids").split(",");
        List<String> benchmarkIds = Lists.newArrayList();
        for(String benchmark:benchmarks) {
        
            String[] parsedStr = benchmark.split(":");
            benchmark = parsedStr[0];
            Date date =  null;
            Group gp = ws_.getGroup(benchmark);   
            if(gp == null) {
                date = getDateFromNameDatePair(parsedStr);
                handleInfo("Creating benchmark '" + benchmark + "'");
                gp = createAttribute(benchmark, date, true);
            }
            if (gp != null) {
            		// A name that yields no group is left out of the rewritten list, so it
            		// disappears from benchmark-ids.
            		String benchmarkWithDate = parsedStr.length > 1 ? (gp.getIdentity() + ":" + parsedStr[1]) : gp.getIdentity();
            		benchmarkIds.add(benchmarkWithDate);
            	}
        }
        props_.setProperty("benchmark-ids", StringUtils.join(benchmarkIds, ','));
        daoRef_.setReferenceProperties(props_);     
    }
    
    /**
     * Turns each "name[:yyyyMMdd]" entry into a group unless a group of that name already exists.
     * The info message is logged either way.
     */
    private void createUserAttributes() throws DAOProcessingException {
        
        boolean origRefCt = ws_.isReferenceCountOn();
        ws_.setReferenceCountOn(false);        
        String[] userAttributes = props_.getProperty("user-atts").split(",");
        for(String userAttribute:userAttributes) {
            
            String[] parsedStr = userAttribute.split(":");
            userAttribute = parsedStr[0];
            Date date =  getDateFromNameDatePair(parsedStr);
			// Without a suffix, the date is the latest one available in the lookback window. With
			// an unparseable suffix the date stays null, the search is skipped, and
			// createAttribute falls back to jdate_ through getLocalDateFromDate.
			if (date == null && parsedStr.length == 1) {
				date = findLatestAvaliableAttributeDateInDatabase(userAttribute, false);
			}
            handleInfo("Creating group '" + userAttribute + "'");
            if(ws_.getGroup(userAttribute.split(":")[0]) == null) {

                createAttribute(userAttribute, date, false);
            }
        }
        
        ws_.setReferenceCountOn(origRefCt);
    }

	/**
	 * Reference counting is turned off while the strategies are looked up and converted, and
	 * restored at the end.
	 */
	private void createStrategies() throws DAOProcessingException {
		
		boolean origRefCt = ws_.isReferenceCountOn();
		ws_.setReferenceCountOn(false);
		String[] strategies = props_.getProperty("strategies").split(",");
		for (String strategy : strategies) {

			String[] parsedStr = strategy.split(":");
			strategy = parsedStr[0];
			handleInfo("Creating strategy '" + strategy + "'");
			Strategy stg = ws_.getStrategy(strategy);
			if (stg == null) {
				createStrategy(strategy);
			} else if (stg != null && stg.getProvider() == null) {
				this.createdElements_.add(stg);
			}
		}
		ws_.setReferenceCountOn(origRefCt);
	}
	
	/**
	 * Does not throw when the strategy is missing or unreadable; it records the reason in the
	 * workspace's missing-data details instead. A readable strategy is converted by a
	 * StrategyFromDatabase bound to the workspace's asset provider when that is an
	 * ADataMasterProviderDAO, and to this provider otherwise.
	 */
	private void createStrategy(String strategy) {
		
		boolean attrExists = dctx_.strategyExists(strategy);
		boolean canReadAttr = attrExists ? dctx_.userCanReadStrategy(strategy) : false; 
		com.axioma.model.strategy.Strategy stg7x = attrExists && canReadAttr ? dctx_.getStrategy(strategy) : null;
		
		if (stg7x == null) {
			MissingDataDetailsTable.Type type = MissingDataDetailsTable.Type.STRATEGY;
			if (attrExists && !canReadAttr) {
				
				ws_.addMissingDataDetails(type, MissingDataDetailsTable.Reason.READ_PERMISSION, strategy);
				
			} 
			if (!attrExists) {
				
				ws_.addMissingDataDetails(type, MissingDataDetailsTable.Reason.DOES_NOT_EXIST, strategy);
			}
		} else {
			
			AssetProvider master = ws_.getAssetProvider();
			boolean isDatabaseMaster = master != null && master instanceof ADataMasterProviderDAO;
			StrategyFromDatabase stgProvider = null;
			
			try {
				
				stgProvider = new StrategyFromDatabase(ws_, isDatabaseMaster ? (ADataMasterProviderDAO)master : this);
			}catch(Exception e) {
				if (stgProvider != null)
					stgProvider.rollBack();
				throw e;
			}
			
			Strategy stg = stgProvider.convertStrategyTo6x(stg7x);
			updateWarnings(stgProvider.getWarnings());
			if (isUserAuth) {
				
				stgWarnings.addAll(stgProvider.getWarnings());
			}
			createdElements_.add(stg);
		}
	}
	
	protected List<String> getStrategyWarnings() {
		
		return stgWarnings;
	}
	
	/**
	 * Returns the latest date on which the attribute or classification has data, or null if there
	 * is none. If lookback moved jdate_, the search is anchored at the configured date jdate_org.
	 * For example, with lookback-days 5 and data three days back, that date is returned. Without
	 * lookback only the run date itself is tried.
	 */
	protected Date findLatestAvaliableAttributeDateInDatabase(String attr, boolean isClassification) {
		
		LocalDate dateUsed =  doLookBack_ && !jdate_.equals(jdate_org) ? jdate_org : jdate_;
		LocalDate startDate = doLookBack_ ? dateUsed.minusDays(closestFileDays_) : dateUsed;

		SortedSet<LocalDate> attrDates = isClassification ?  dctx_.getClassificationDates(attr, startDate, dateUsed) :
			dctx_.getAttributeDates(attr, startDate, dateUsed);
		return attrDates != null && attrDates.size() > 0 ? attrDates.last().toDate() : null;
	}

	/**
	 * Only cash assets with a description are kept. Their symbols are cached in loadedAssets and
	 * passed to the workspace's findAssets.
	 */
	private void createCashAssets() {
        
        Set<? extends Asset> cashAssets = dctx_.getAssetSet(AssetType.CASH);
        Set<String> cashAssetNames = new HashSet<String>();
        for(Asset asset:cashAssets) {
            if(descattr_.containsAsset(asset)) {
                cashAssetNames.add(asset.getSymbol());
                loadedAssets.put(asset.getSymbol(), asset);
            }
        }
        ws_.findAssets(cashAssetNames);
    }
    
    
    /**
     * Each entry is "name[:yyyyMMdd]". Once all accounts exist, editable_ is set from
     * acct-editable.
     */
    private void createAccounts() throws DAOProcessingException {
        
        String[] accounts = props_.getProperty("account-id").split(",");
        for(String acctName:accounts) {
            
            String[] parsedStr = acctName.split(":");
            acctName = parsedStr[0];
            Date date =  getDateFromNameDatePair(parsedStr);
            handleInfo("Creating account '" + acctName + "'");
            createAccount(acctName, date);
        }
        
        this.editable_ = editableProp_;
    }
    
    /**
     * With no date, the run date is used. If lookback moved the run date and the account was asked
     * for that shifted date, the configured date is used instead, so the account's own lookback
     * starts from the original date.
     */
    protected void createAccount(String acctName, Date date) {
    		
		LocalDate dt = getLocalDateFromDate(date);

    	if (doLookBack_ && jdate_.equals(dt) && !jdate_.equals(jdate_org)) {
			dt = jdate_org;
		}
    	
        AccountFromDatabaseProvider acctdbdao = null;
        try {
        	
        	// The lookback constructor is used only when lookback is on and the window is
        	// positive; otherwise the account is loaded for exactly dt.
        	if (doLookBack_ && closestFileDays_ > 0) {
        		acctdbdao = new AccountFromDatabaseProvider(dctx_, ws_, acctName, dt, closestFileDays_, lookbackReturnsGrp);
        	} else {
            	acctdbdao = new AccountFromDatabaseProvider(dctx_, ws_, acctName, dt);
        	}
        	
            // Any failure rolls back the partly built provider before the exception is rethrown.
            acctdbdao.createAccount();
        }catch(Exception e) {
            if (acctdbdao != null)
                acctdbdao.rollBack();
            throw e;
        }
        
        Account acct = acctdbdao.getAccount();
        if(acct != null) {
            acctdbdaos_.add(acctdbdao);

            if (ws_.getAssetProvider() instanceof ADatabaseProviderDAO) {
				((ADatabaseProviderDAO) ws_.getAssetProvider()).addAssetFromAccount(acct.getAssets());
			}
            acctAssets_.addAll(acct.getAssets());
            createdElements_.add(acct);
        }		
		// Merged even when no account was produced, so the portfolio information is still
		// recorded.
		portfolioInfoMap.putAll(acctdbdao.getPortfolioInfoMap());
    }
    
    /**
     * Loads a benchmark or user attribute as a workspace group. The group is recorded along with
     * its provider so that unloadProvider can release it. Only IllegalArgumentException triggers a
     * rollback.
     */
    protected Group createAttribute(String attId, Date date, boolean isBenchmark) {
        
        Group gp = null;
        AnyAttributeFromDatabaseProvider attdbdao = null;
        
        try {
        		LocalDate dt = getLocalDateFromDate(date);
			// The lookback provider is used only for benchmarks. The shifted run date is swapped
			// back to the configured one, as in createAccount.
			if (isBenchmark && doLookBack_ && closestFileDays_ > 0) {

				if (jdate_.equals(dt) && !jdate_.equals(jdate_org)) {
					dt = jdate_org;
				}
				
				attdbdao = new AnyAttributeFromDatabaseProvider(ws_, dctx_, attId, dt, isBenchmark, false,
						closestFileDays_, lookbackReturnsGrp);
			} else {

				attdbdao = new AnyAttributeFromDatabaseProvider(ws_, dctx_, attId, dt, isBenchmark);
			}
            attdbdao.createAndLoadAttribute();
            gp = attdbdao.getGroup();
            if(gp != null) {
                createdElements_.add(gp);
                anyAttdbdao_.add(attdbdao);
            }
            
        }catch(IllegalArgumentException e) {
            if (attdbdao != null)
                attdbdao.rollBack();
            throw e;
        }
        
        return gp;
        
    }

    
    /**
     * The classification provider is created once and reused by createCustomClassification.
     * Without the property, GICS, TSEC and ICB are built. With "NONE" the list holds a single
     * empty string, because "".split(",") yields one empty element.
     */
    private void createClassificationAttributes_Classifications() {
        
    		if (classificationAttsFromDb_ == null) {
    			
    			classificationAttsFromDb_ = new ClassificationAttributesFromDatabaseProvider(ws_, dctx_, jdate_);
    		}
    			 
        String val = props_.getProperty("market-classifications");
        if(val == null)
            val = "GICS,TSEC,ICB";
        if(val.equals("NONE"))
            val = "";
       
		List<String> marketClassifications = Lists.newArrayList(val.split(","));
        createdElements_.addAll(classificationAttsFromDb_.create_GICS_TSEC_ICB_ClassificationAttributes_And_Metagroups(marketClassifications));
    }
    
    /**
     * The helper is created before reference counting is turned off. After all metagroups exist,
     * it builds classification attributes from the top-level metagroups, so this step must follow
     * the loop.
     */
    private void createCustomClassifications() throws DAOProcessingException {
                
    		boolean origRefCt = ws_.isReferenceCountOn();
		ClassificationAttributeHelper caHelper = new ClassificationAttributeHelper(ws_);
		ws_.setReferenceCountOn(false);
		String[] customClasifications = props_.getProperty("custom-classifications").split(",");
		for (String cc : customClasifications) {

			String[] parsedStr = cc.split(":");
			cc = parsedStr[0];
			Date date = getDateFromNameDatePair(parsedStr);

			// Same date rule as for user attributes, but it searches classification dates instead
			// of attribute dates.
			if (date == null && parsedStr.length == 1) {
				date = findLatestAvaliableAttributeDateInDatabase(cc, true);
			}

			handleInfo("Creating classification '" + cc + "'");
			if (ws_.getMetagroup(cc.split(":")[0]) == null) {

				createCustomClassification(cc, date);
			}

		}
		
		caHelper.createClassificationAttributesFromTopLevelMetagroups();
		ws_.setReferenceCountOn(origRefCt);
    }

    /**
     * The shared classification provider keeps the date of whichever call created it. Later calls
     * pass their own date only to createMetagroup through the id, not to the provider.
     */
    protected void createCustomClassification(String classificationId, Date date) {

    		if (classificationAttsFromDb_ == null) {
    			
    			classificationAttsFromDb_ = new ClassificationAttributesFromDatabaseProvider(ws_, dctx_, getLocalDateFromDate(date));
    		}
    					 
    		createdElements_.addAll(classificationAttsFromDb_.createMetagroup(classificationId));
        
        // Every classification attribute's assets, not only the new one's, are put into the
        // risk-model map, which makes them eligible for later updates.
        for(Attribute<?> att:classificationAttsFromDb_.getClassificationAttributes().values()) {
            
            assetId_AssetInFRM_Map_.putAll(buildNameToAssetMap(att.getAssets()));
        }
    }
    
    /**
     * Maps.uniqueIndex throws IllegalArgumentException if two assets in one collection share a
     * symbol.
     */
    private Map<String, Asset> buildNameToAssetMap( Collection<Asset> assets )
    {
        return Maps.uniqueIndex(assets, new Function<Asset, String>()
        {
            @Override
            public String apply( Asset input )
            {
                return input.getSymbol();
            }
        });
    }
    
    /**
     * Parses only the second element, as yyyyMMdd. With no suffix it returns null. A parse failure
     * is reported through handleFatalError, and null is returned if that call returns.
     */
    private Date getDateFromNameDatePair(String[] nameDatePair) throws DAOProcessingException {
        
        Date date = null;
        if(nameDatePair.length > 1) {
            try {
                date = (new SimpleDateFormat("yyyyMMdd")).parse(nameDatePair[1]);
            } catch (ParseException e) {
                handleFatalError(e.getMessage());
                e.printStackTrace();
            }
        }
        return date;
    }
    
    /**
     * A null date means the current jdate_, which may be the lookback-shifted run date.
     */
    private LocalDate getLocalDateFromDate(Date date) {
        
        LocalDate jDate = jdate_;
        if(date != null)
            jDate = LocalDate.fromDateFields(date);
        return jDate;
    }
    
    @Deprecated
    private void getPeriodReturns() {
        getAssetPeriodReturns();
    }
    
    /**
     * rtns-gp names the asset return type. The period runs from the run date to next-pd-date, and
     * the returns group is added to the created elements.
     */
    private void getAssetPeriodReturns() {
    		assetReturnsType = props_.getProperty("rtns-gp");
        if(assetReturnsType != null) {
            String nextPdDate = props_.getProperty("next-pd-date");            
            assetRtnProvider_ = new AssetReturnTypesFromDatabaseProvider(ws_, dctx_, assetReturnsType, jdate_, getJodaDate(nextPdDate), loadedAssets);
			
            assetRtnProvider_.createPeriodReturnsGroup();
            createdElements_.add(assetRtnProvider_.getPeriodReturnGroup());
			updateWarnings(assetRtnProvider_.getWarnings());
        }
    }
    
    /**
     * rtns-mgp has the form "<riskmodel>.<name>", and the model is everything before the last dot.
     * For example, "RM1.Returns" selects RM1 and "A.B.C" selects A.B. A value without a dot is
     * ignored. The model must be one loaded in this run, and its returns are computed from that
     * model's date.
     */
    private void getFactorPeriodReturns() {
        String nextPdDate = props_.getProperty("next-pd-date");
        String periodReturnsId = props_.getProperty("rtns-mgp");
        if(periodReturnsId.indexOf('.') == -1)
            return;
        String riskmodel = periodReturnsId.substring(0, periodReturnsId.lastIndexOf('.'));
        if(riskmodelDateMap.keySet().contains(riskmodel) == false)
            throw new RuntimeException("Please select period returns for one of the riskmodels available for the workspace");
        Date rskmdlDate = riskmodelDateMap.get(riskmodel);
        factorRtnProvider_ = new FactorReturnsFromDatabaseProvider(ws_, dctx_, riskmodel, LocalDate.fromDateFields(rskmdlDate), getJodaDate(nextPdDate));
        factorRtnProvider_.calculateCumulativeReturns();
        createdElements_.addAll(factorRtnProvider_.getFactorPeriodReturnsMetagroups());
        updateWarnings(factorRtnProvider_.getWarnings());
    }
    
    /**
     * Restricts the asset maps to the workspace's restrict map when one is set.
     */
    void createAssetIDMaps(Set<String> restrictedSetOfAssetMaps) {
        
        handleInfo("Creating AssetMaps");
        assetMapsDbDao_ = new AssetMapsFromDatabaseProvider(ws_, dctx_, jdate_);
        assetMapsDbDao_.createAssetIDMaps(restrictedSetOfAssetMaps);
        
        createdElements_.addAll(assetMapsDbDao_.getCreatedAssetMaps());
        updateWarnings(assetMapsDbDao_.getWarnings());
    }
    
    /**
     * Issuer classifications are built only when "Issuer Classification" is listed in, or
     * defaulted by, market-classifications.
     */
    private void createCompanyGroupAndIssuerClassification() {
        
    		boolean isCreateIssuerClassifications = isCreateClassification("Issuer Classification");
    			
    		companyIdPvdr_ = new CompanyIdFromDatabaseProvider(ws_, dctx_, jdate_, isCreateIssuerClassifications);
    		createdElements_.addAll(companyIdPvdr_.getCompanyAndRelatedElements());
    		updateWarnings(companyIdPvdr_.getWarnings());
    }
    
	/**
	 * Case-insensitive membership test. A missing property means yes, because the value then
	 * defaults to the name itself, and "NONE" means no. Entries are not trimmed, so "GICS,
	 * AssetClasses" leaves " ASSETCLASSES", which does not match "AssetClasses".
	 */
	private boolean isCreateClassification(String classification) {

		String val = props_.getProperty("market-classifications");
		if (val == null)
			val = classification.toUpperCase();
		if (val.equals("NONE"))
			val = "";

		Set<String> marketClassifications = Sets.newHashSet(val.toUpperCase().split(","));
		boolean isCreateClassification = false;
		if (marketClassifications.contains(classification.toUpperCase())) {
			isCreateClassification = true;
		}
		return isCreateClassification;
	}
    
    void createAssetClassificationTypes() {
        
		boolean isCreateAssetClassifications = isCreateClassification("AssetClasses");
		handleInfo("Creating Asset Classification Type Information");
		assetClassificationType_ = new AssetClassificationTypes(ws_, dctx_, jdate_, isCreateAssetClassifications);
		createdElements_.addAll(assetClassificationType_.getAssetClassificationGroups());
		updateWarnings(assetClassificationType_.getWarnings());
    }

	private void updateWarnings(List<String> warnings) {

	    updateWarningsAndInfo(warnings, null);
    }
    
    /**
     * Forwards each warning and info line to the logging helpers. Either list may be null.
     */
    private void updateWarningsAndInfo(List<String> warnings, List<String> infos) {

    	if(warnings != null) {
			for (String warn : warnings) {
				handleWarning(warn);
			}
		}

		if (infos != null) {
			for (String info : infos) {
				handleInfo(info);
			}
		}
    }
    
    /**
     * Loads one risk model, "id" or "id:yyyyMMdd", for its date or the run date, records that
     * date, wraps the model for the workspace, and registers its assets and elements.
     */
    void createFactorRiskModel(String rskmdlId, Set<String> restrictedSetOfAssets) throws DAOProcessingException {
        
        String[] rskMdlSplit = rskmdlId.split(":");
        String riskModelId = rskMdlSplit[0];
        Date date = getDateFromNameDatePair(rskMdlSplit);
        LocalDate jDate = date != null ? LocalDate.fromDateFields(date) : jdate_;
        
        date = date != null ? date :  date_; 
        riskmodelDateMap.put(riskModelId, date);
        FactorRiskModel frmdto = null;
        
        // When the workspace restricts the asset set, the given set is extended in place with the
        // assets of the configured accounts, benchmarks and user attributes. Each symbol is then
        // resolved through getAsset, and the model is loaded for only those assets.
        if (CollectionUtils.isEmpty(restrictedSetOfAssets)) {
        	
        		frmdto = dctx_.getFactorRiskModel(riskModelId, jDate);
        } else {
        	
            if (!CollectionUtils.isEmpty(restrictedSetOfAssets)) {

                restrictedSetOfAssets.addAll(getAssetsInAccounts());
            }

            if (!CollectionUtils.isEmpty(restrictedSetOfAssets)) {

                restrictedSetOfAssets.addAll(getAssetsInBenchmarks());
            }

            if (!CollectionUtils.isEmpty(restrictedSetOfAssets)) {

                restrictedSetOfAssets.addAll(getAssetsInUserAtts());
            }

			Set<Asset> restrictSet = Sets.newHashSet();
			for (String assetName : restrictedSetOfAssets) {
				restrictSet.add(getAsset(assetName));
			}
            frmdto = dctx_.getFactorRiskModel(riskModelId, jDate, restrictSet);
        }
        
        if(frmdto == null)
            handleFatalError("No data found for the given riskmodel id and date");
        
        handleInfo("Creating riskmodel '" + riskModelId + "'");
        
        RiskModelFromDatabaseProvider rskmldbdao = new RiskModelFromDatabaseProvider(ws_, dctx_, frmdto, date);
        com.bravivex.portfolioprecision.FactorRiskModel frm = rskmldbdao.getFactorRiskModel();
        // The price is taken at the risk model's date, not the run date.
        Attribute<?> att = dctx_.getAttribute("market.Price", jDate);
        
        // Every model asset is cached, but it enters the risk-model map only if it has a price. If
        // no price attribute exists at all, every asset enters. For example, an asset with no
        // price is logged and never refreshed.
        for(Asset asset:frmdto.getAllAssets()) {
        	
        		if (!loadedAssets.containsKey(asset.getSymbol())) {
        			
				loadedAssets.put(asset.getSymbol(), asset);
			}
            String assetID = asset.getSymbol();
            if(att != null) {
            	
                if(att.containsAsset(asset))
                    assetId_AssetInFRM_Map_.put(assetID, asset);
                else
                    handleInfo("Asset " + assetID + " in the riskmodel " + riskModelId + " does not have a price.");
            } else {
                assetId_AssetInFRM_Map_.put(assetID, asset);
            }
        }
                
        // Registers the model, its classifications, model attributes, asset sets and industry
        // source group, then keeps the provider for later updates and unloading.
        createdElements_.add(frm);
        createdElements_.addAll(rskmldbdao.getClassifications());
        createdElements_.addAll(rskmldbdao.getModelAttributes().keySet());
        createdElements_.addAll(rskmldbdao.getAssetSets());
        if(rskmldbdao.getIndustrySourceGroup() != null){
            createdElements_.add(rskmldbdao.getIndustrySourceGroup());
        }
        rskmdldbdaos_.add(rskmldbdao);
    }
    
    private void createFundamentalAttributes() {
        
        handleInfo("Creating Fundamental Attributes");
        fundAttDbDao_ = new FundamentalAttributesFromDatabaseProvider(ws_, dctx_, jdate_);
        fundAttDbDao_.createFundamentalAttributes();
        
        createdElements_.addAll(fundAttDbDao_.getFundamentalAttributes());
        if(fundAttDbDao_.getMICAttribute() != null) {
            createdElements_.add(fundAttDbDao_.getMICAttribute());
        }
    }
    
    /**
     * Created lazily, and shared with createFutureAsset, which applies the same null check.
     */
    private void createFuturesMap() {
        if(futuresProvider_ == null)
            futuresProvider_ = new FuturesFromDatabaseProvider(dctx_, jdate_, loadedAssets);
    }
    
    private void createFuturesAttributes() {
        
        handleInfo("Creating Future Attributes...");
        futuresAttDbDao_ = new FuturesAttributesFromDatabaseProvider(ws_, dctx_, jdate_);
        futuresAttDbDao_.createFuturesAttributes();
        
        createdElements_.addAll(futuresAttDbDao_.getFutureAttributes());
    }
    
    /**
     * Each getter returns an empty collection when its provider was never built, for example when
     * no risk model was configured.
     */
    public List<Group> getFundamentalAttributes() {
        
        if(fundAttDbDao_ != null)
            return fundAttDbDao_.getFundamentalAttributes();
        else
            return new ArrayList<Group>();  
    }
    
    public Set<String> getFutureAttributeGroups() {
        
        if(futuresAttDbDao_ != null)
            return futuresAttDbDao_.getFuturesAttributeGroups();
        else
            return new HashSet<String>();
    }
    
    /**
     * createFuturesMap ensures the provider exists before the map is read.
     */
    public Map<String, Map<String, String>> getFuturesMap() {
        
        createFuturesMap();
        if(futuresProvider_ != null)
            return futuresProvider_.getContractId_ContractSeriesMap();
        else
            return null;
    }
    
    /**
     * Returns a copy, so changes made by the caller do not reach the classification provider.
     */
    public Map<Group, String> getGroupClassificationFamilyMap() {
        
        if(classificationAttsFromDb_ != null)
            return new HashMap<Group, String>(classificationAttsFromDb_.getClassificationAttributeMap());
        else
            return new HashMap<Group, String>();
    }
    
    /**
     * Merges the model attributes of every loaded risk model. A group present in several models
     * keeps the value from the last one.
     */
    public Map<Group, String> getModelAttributes() {
        
        Map<Group, String> allModelGroups = new HashMap<Group, String>();
        for(RiskModelFromDatabaseProvider rskmdldbdao:rskmdldbdaos_) {
            allModelGroups.putAll(rskmdldbdao.getModelAttributes());
        }
        return allModelGroups;
    }
    
    public List<Group> getAssetClasses() {
        if(assetClassificationType_ != null)
            return Collections.unmodifiableList(assetClassificationType_.getSecondLevelAssetClassificationGroups());
        else
            return Collections.EMPTY_LIST;
    }
    
    /**
     * Copies this provider's error and warning counts into the caller's ProcessingInfo when one
     * was given.
     */
    private void updateErrorWarningCount() {
        
        if(processingInfo_ != null) {
            processingInfo_.setErrors( super.getErrorCount() );
            processingInfo_.setWarnings( super.getWarningCount() );
        }
    }
    

    /**
     * Queues the data-layer assets behind newly added workspace assets, pushes them into every
     * sub-provider, and returns the assets that got no map information.
     */
    public Collection<com.bravivex.portfolioprecision.Asset> assetsAdded(Collection<com.bravivex.portfolioprecision.Asset> assets) {
      
    	// When no batch is pending, or every pending asset has already been pushed, and a risk
    	// model provider exists, nothing is done and an empty set is returned. Without a risk
    	// model, the given assets become the new batch.
    	if(newAssets_.size() == 0 || updatedAssets_.containsAll(newAssets_) == true) {
    		if(hasRiskModelDao())
    			return new HashSet<com.bravivex.portfolioprecision.Asset>();
            newAssets_.addAll(assets);
    	}
        
        for(com.bravivex.portfolioprecision.Asset asset:assets) {
            
            String assetId = asset.getIdentity();
            // Risk-model assets and composites, together with their constituents, are queued only
            // if they are in the batch. Cash and account assets reach the later branches and are
            // queued even when they are not in the batch.
            if(newAssets_.contains(asset) && assetId_AssetInFRM_Map_.containsKey(assetId)) {
            
                Asset asset_7x = assetId_AssetInFRM_Map_.get(assetId);
                assetDtosToBeUpdated_.add( asset_7x );
                assetsInWorkspace_assetId_assetDto_Map_.put(assetId, asset_7x);
            }
            else {
                if(newAssets_.contains(asset) && asset instanceof CompositeAsset) {
    
                	Asset compAsset = getAsset(assetId);
                    assetDtosToBeUpdated_.add( compAsset );
                    assetsInWorkspace_assetId_assetDto_Map_.put(assetId, compAsset);
                    
                    CompositeAsset cAsset = (CompositeAsset) asset;
                    if(cAsset.getAssetCompositionGroup() != null) {
                        for(com.bravivex.portfolioprecision.Asset constituent:cAsset.getAssetCompositionGroup().getAssets()) {
                            Asset constituentAsset = getAsset(constituent.getIdentity());
                            assetDtosToBeUpdated_.add(constituentAsset);
                            assetsInWorkspace_assetId_assetDto_Map_.put(constituent.getIdentity(), constituentAsset);
                        }
                    }
  
                }else {
                  
                    if(asset.isCash()) {
                    
                    	Asset cashasset = getAsset(assetId);
                        assetDtosToBeUpdated_.add(  cashasset );
                        assetsInWorkspace_assetId_assetDto_Map_.put(assetId, cashasset);
                    }
                    else {
                        if(acctAssets_.contains(asset)) {
                            
                        	Asset acctAsset = getAsset(assetId);
                            assetDtosToBeUpdated_.add( acctAsset );
                            assetsInWorkspace_assetId_assetDto_Map_.put(assetId, acctAsset);
                        }
                    }
                }
            }
        }
        
        // The elements are editable only while they are being updated, and then revert to the
        // acct-editable setting.
        this.editable_ = true;
        Collection<com.bravivex.portfolioprecision.Asset> assetWOMapInfo = updateElementsWithNewAssets();
        this.editable_ = editableProp_;

        return new HashSet<com.bravivex.portfolioprecision.Asset>( assetWOMapInfo );
       
    }
    
    /**
     * Queues a single asset and updates the elements for it. Only risk-model assets and cash
     * assets known to the database on the run date qualify; anything else returns false without an
     * update.
     */
    public boolean assetAdded(com.bravivex.portfolioprecision.Asset asset) {
     
        this.editable_ = true;
        Asset assetdto = null;
       
        if(assetId_AssetInFRM_Map_.get(asset.getIdentity()) != null) {
        
            assetdto = assetId_AssetInFRM_Map_.get(asset.getIdentity());
        }
        else {
            if(asset.isCash()) {
                assetdto = getAsset(asset.getIdentity());
                // The full asset set for the run date is fetched on every such call.
                if(assetdto == null || (dctx_.getAssetSet(jdate_, jdate_).contains(assetdto) == false)) {
                    handleWarning("Asset " + asset.getIdentity() + " doesn't exist in the database.");
                    return false;
                }
            }
        }
        
        if(assetdto == null) {
            this.editable_ = editableProp_;
            return false;
        }
        
        assetDtosToBeUpdated_.add(assetdto);
        Collection<com.bravivex.portfolioprecision.Asset> assetWOMapInfo = updateElementsWithNewAssets();
        this.editable_ = editableProp_;
        
        // True only when every queued asset received map information.
        return assetWOMapInfo.size() == 0 ? true : false;
    }
    
    /**
     * Pushes the queued data-layer assets into each sub-provider's groups with reference counting
     * off. The risk-model steps run only after a risk model load, and asset maps come first
     * because they produce the returned set of assets without map information. Non-risk-model runs
     * return an empty set.
     */
    private Collection<com.bravivex.portfolioprecision.Asset> updateElementsWithNewAssets() {
        
        boolean origRefCt = ws_.isReferenceCountOn();
        ws_.setReferenceCountOn(false);
    
        Collection<com.bravivex.portfolioprecision.Asset> assetsWOMapInfo = new HashSet<com.bravivex.portfolioprecision.Asset>();
                
        //Add Asset Map Info
        if(processingRiskModels_) {
            
            assetsWOMapInfo = assetMapsDbDao_.loadAssetMaps(assetDtosToBeUpdated_);
            
            companyIdPvdr_.updateCompanyGroupAndIssuerClassification(assetDtosToBeUpdated_, newAssets_, assetId_AssetInFRM_Map_);
            additionalCreatedElements_.addAll(companyIdPvdr_.getAdditionallyCreatedElements());
            
            assetClassificationType_.updateAssetClassificationGroups( assetDtosToBeUpdated_, newAssets_ );
            additionalCreatedElements_.addAll(assetClassificationType_.getAdditionallyCreatedElements());
            
            //Add Asset Exposures
            for(RiskModelFromDatabaseProvider rskmdldbdao:rskmdldbdaos_) {
                rskmdldbdao.updateExposuresForAssets(assetDtosToBeUpdated_);
                rskmdldbdao.updateSpecificRisk(assetDtosToBeUpdated_);
                rskmdldbdao.updateSpecificCovariances();
                rskmdldbdao.updateSet(assetDtosToBeUpdated_);
                rskmdldbdao.updateAttributes(assetDtosToBeUpdated_);
				updateWarningsAndInfo(rskmdldbdao.getWarnings(), rskmdldbdao.getInfoLogs());
            }

            fundAttDbDao_.updateFundamentalAttributes(assetDtosToBeUpdated_);
        }
        
        // These providers are null-checked because they exist only when their section ran.
        if(futuresAttDbDao_ != null)
            futuresAttDbDao_.updateFuturesAttributes(assetDtosToBeUpdated_);
        
        if(classificationAttsFromDb_ != null)
            classificationAttsFromDb_.updateClassificationAttributes(assetDtosToBeUpdated_);

        if(assetRtnProvider_ != null) {        
            assetRtnProvider_.computeAssetReturns(assetDtosToBeUpdated_);
        }
        
        if(countryID != null) {
        	countryID.updateAttribute(DATABASE_COUNTRY_GROUP_ID, WORKSPACE_COUNTRY_GROUP_ID, assetDtosToBeUpdated_);
		}
        
        ws_.setReferenceCountOn(origRefCt);

        // The batch is marked as pushed and the queue is emptied, so the next call starts fresh.
        updatedAssets_.addAll(newAssets_);
        
        assetDtosToBeUpdated_.clear();
        newAssets_.clear();
        
        return assetsWOMapInfo;

    }
    
    public Map<String, AssetInfo> getAssetInfoMap() {
        return getAnyAssetInfoMap(false);
    }
    
    public Map<String, AssetInfo> getFuturesAssetInfoMap() {
        return getAnyAssetInfoMap(true);
    }
     
    /**
     * Requires a risk model load and createAssetInfo to have run. It filters the asset information
     * into futures or non-futures and returns a new map.
     */
    public Map<String, AssetInfo> getAnyAssetInfoMap(boolean containsFutures) {
        
        if(props_.getProperty("riskmodel-id") == null)    //If risk model id is not provided asset information should not be provided
            throw new RuntimeException("Cannot provide asset information from the selected provider.");
        
        Map<String, AssetInfo> assetInfoMap = assetInfoHelper.getAssetInfoMap();
        
        if (containsFutures) {
            
            return assetInfoMap.entrySet()
                               .stream()
                               .filter(e -> e.getValue().isFuture() == true)
                               .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                               
        }
        else {
            
            return assetInfoMap.entrySet()
                               .stream()
                               .filter(e -> e.getValue().isFuture() == false)
                               .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
    }
    
    /**
     * The asset universe is the risk-model assets plus composites and futures whose underlying
     * composition or benchmark is active on the run date, found through the tagged attribute
     * names. It does nothing without riskmodel-id, which leaves assetInfoHelper unset.
     */
    public void createAssetInfo() {
        
        if(props_.getProperty("riskmodel-id") == null)
        		return;	

        SortedSet<? extends Asset> allAssets = dctx_.getAssetSet(jdate_, jdate_);
        HashSet<com.axioma.model.asset.Asset> assets = new HashSet<>();
        assets.addAll(assetId_AssetInFRM_Map_.values());
        
        Set<String> attributeNames = dctx_.getActiveAttributeNamesForTag(
	            Tag.COMPOSITE_CONSTITUENTS_ATTRIBUTE, jdate_, jdate_);
        
        Set<String> benchmarkNames = dctx_.getActiveAttributeNamesForTag(
	            Tag.BENCHMARK, jdate_, jdate_);
        
        assets.addAll(getCompositeAssets(allAssets, attributeNames, benchmarkNames));
        assets.addAll(getFuturesAssets(allAssets, attributeNames, benchmarkNames));
        assetInfoHelper = new AssetInfoFromDatabaseProvider(assets, dctx_, jdate_);
    }

    
    /**
     * Ids already in the workspace are skipped. The constituents of each new composite are
     * returned along with it.
     */
    public Collection<com.bravivex.portfolioprecision.Asset> createAssets(Set<String> assetIds) {
    
        Set<com.bravivex.portfolioprecision.Asset> assets = new HashSet<>();

        for(String assetId:assetIds) {
            if(ws_.getAsset(assetId) != null)
                continue;
            com.bravivex.portfolioprecision.Asset asset = createAsset(assetId);
            if(asset != null) {
                assets.add(asset);
                if(asset instanceof CompositeAsset) {
                    
                	Group gp = ((CompositeAsset) asset).getAssetCompositionGroup();
                	for(com.bravivex.portfolioprecision.Asset constituent:gp.getAssets()) {
                		assets.add(constituent);
                	}
                }
            }
        }
        return assets;
    }
    
    /**
     * A risk-model asset always becomes a simple asset, prefixed as cash where that applies.
     * Otherwise a cash asset needs a description, and a non-cash asset is created only while
     * missing assets are included as riskless.
     */
    private com.bravivex.portfolioprecision.Asset createSimpleAsset(Asset asset) {
        
        SimpleAsset simpleAsset = null;
        
        String assetId = asset.getSymbol();
        Asset assetdto = assetId_AssetInFRM_Map_.get(assetId);
        
        if(assetdto != null){
            
            String desc = (String) descattr_.get(assetdto);
            if(assetdto instanceof CashAsset) {
                desc = "Cash Asset for " + desc;
            }
            simpleAsset =  new SimpleAsset(ws_, assetId, desc);
        }
        else {
            if(asset != null) {     
                String desc = (String)descattr_.get(asset);
                if(asset instanceof CashAsset) {
                    if(desc == null)
                        return null;
                    simpleAsset =  new SimpleAsset(ws_, assetId, "Cash Asset for " + desc);
                    simpleAsset.setAsCash();
                }
                else {
                    if(includeMissingAssetsAsRiskless_) {
                        simpleAsset =  new SimpleAsset(ws_, assetId, desc);
                    }
                }
            }
            else {
                handleWarning("Unknown asset " + assetId + " dropped");
            }
        }
        return simpleAsset;
    }
    
    /**
     * Returns an existing workspace asset unchanged. Ids unknown to the database are logged and
     * not recorded as missing. Ids that resolve but yield no workspace asset are recorded with a
     * null map name.
     */
    public com.bravivex.portfolioprecision.Asset createAsset(String assetId) {
	            
        com.bravivex.portfolioprecision.Asset asset = null;
        
        if(ws_.getAsset(assetId) != null)
            return ws_.getAsset(assetId);
        
        Asset assetdto = getAsset(assetId);
        
        if(assetdto == null) {
            handleWarning("Unknown asset " + assetId + " dropped");
            return null;
        }
        
        // FutureAsset is tested so that futures take the future path even though the composite
        // branch would also accept them.
        if(assetdto instanceof com.axioma.model.asset.CompositeAsset && (assetdto instanceof FutureAsset == false))
            asset = createCompositeAsset((com.axioma.model.asset.CompositeAsset) assetdto);
        else {
            if(assetdto instanceof FutureAsset)
                asset = createFutureAsset((FutureAsset)assetdto);
            else
                asset = createSimpleAsset(assetdto);
        }
        
        if(asset != null) {
            allAssets_.add(asset);
            newAssets_.add(asset);
        }
        else {
            missingAssetsMap_.put(assetId, null);
        }
        return asset;
    }
    
    /**
     * Cache-first lookup. The controller result is stored even when it is null, so an unknown
     * symbol is looked up only once.
     */
    private Asset getAsset(String assetId) {
    	
    		Asset assetdto;
    		if (loadedAssets.containsKey(assetId)) {
    			
    			assetdto = loadedAssets.get(assetId);
    		} else {
    			
    			assetdto = dctx_.getAsset(assetId);
    			loadedAssets.put(assetId, assetdto);
    		}
    			
    		return assetdto;
    }
    
    /**
     * Returns null when the composition group is empty. The group is then not created, and neither
     * is the composite.
     */
    private com.bravivex.portfolioprecision.Asset  createCompositeAsset(com.axioma.model.asset.CompositeAsset casset) {
        
        CompositeAsset compAsset = null;
        CompositeGroup compGp = (CompositeGroup)createCompositionGroup(casset, false);
        
        if(compGp != null) {
            String compAssetDesc = (String) descattr_.get(casset);
            compAsset =  new CompositeAsset(ws_, casset.getSymbol(), compAssetDesc, compGp);
            allAssets_.add(compAsset);
            newAssets_.add(compAsset);
        }
        
        return compAsset;
    }
    
    /**
     * Ensures the futures provider exists before the composition group is built, and warns and
     * returns null when there is no group.
     */
    private com.bravivex.portfolioprecision.Asset createFutureAsset(FutureAsset fasset) {
        
        com.bravivex.portfolioprecision.FutureAsset futureAsset = null;
        Group compGp =  null;
        
        if(futuresProvider_ == null)
            futuresProvider_ = new FuturesFromDatabaseProvider(dctx_, jdate_, loadedAssets);
        compGp = createCompositionGroup(fasset, true);
        if(compGp != null) {
            String compAssetDesc = (String) descattr_.get(fasset);
            futureAsset =  new com.bravivex.portfolioprecision.FutureAsset(ws_, fasset.getSymbol(), compAssetDesc,fasset.getBenchmarkContainingComposition(), fasset.getCompositeAssetContainingComposition(), (FutureGroup)compGp);
            allAssets_.add(futureAsset);
            newAssets_.add(futureAsset);
        }
        else {
            handleWarning("Unable to load future asset " + fasset.getSymbol() + " because of the invalid composition group");
        }
        return futureAsset;
    }
    
    /**
     * Returns the stored composition group id for a futures group name, or builds and stores one.
     * Only the first dot splits the name: "RM.X" gives "RM.Composition of Future X", "X" gives
     * "Composition of Future X", and "a.b.c" gives "a.Composition of Future b.c".
     */
    public static String getFuturesGroupId( Workspace ws, String gpName )
    {
        String compGpId = ws.getFutures_Composites_CompositionMapId().get( gpName );
        
        if( compGpId == null )
        {
            if( gpName.contains( "." ) )
            {
                int index = gpName.indexOf( '.' );
                StringBuffer buf = new StringBuffer();
                buf.append( gpName.substring( 0, index + 1 ) );
                buf.append( "Composition of Future " );
                buf.append( gpName.substring( index + 1, gpName.length() ) );
                compGpId = buf.toString();
            }
            else
            {
                compGpId = "Composition of Future " + gpName;
            }
            
            ws.getFutures_Composites_CompositionMapId().put( gpName, compGpId );
        }
        
        return compGpId;
    }
    
    /**
     * Builds the percentage composition group for a composite or future, or returns null when
     * there is no underlying attribute or no constituent qualifies.
     */
    private Group createCompositionGroup(com.axioma.model.asset.CompositeAsset casset, boolean isFuture) {
    	
        String compAssetDesc = (String)descattr_.get(casset);
        String compAttName = casset.getCompositionAttributeName();
        LocalDate date = getLocalDateFromDate(date_);

        if( priceAttrProvider_ == null )
        {
            priceAttrProvider_ = new PriceAttributeProvider( ws_, dctx_, jdate_ );
        }
        boolean isProxy = false;
        
        // A future's group is named after its underlying attribute. If that attribute lists
        // composite constituents, the group is a proxy described by the composite asset. Otherwise
        // it takes the attribute's description and the futures group id.
        if( isFuture ) {
        		
            Map<com.axioma.model.asset.CompositeAsset, RuntimeException> skippedAssets = Maps.newHashMap();
        		Attribute<?> attr = dctx_.getUnderlyingCompositionAttributeForFutureAsset(casset, date, 0, skippedAssets);
        		
        		if (attr == null) {
				return null;
			}
        		
        		compAttName = attr.getName();
        		
            if(attr.getTags().contains(Tag.COMPOSITE_CONSTITUENTS_ATTRIBUTE)) {
                
            		Asset compAsset = getAsset(((FutureAsset)casset).getCompositeAssetContainingComposition());
                if(compAsset != null)
                    compAssetDesc = (String)descattr_.get(compAsset);
                compAttName = getFutureNameOfCompositeAsset(compAttName);
                isProxy = true;
            }
            else {
                compAssetDesc = attr.getDescription();
                compAttName = getFuturesGroupId( ws_, compAttName );
            }
        }
        
        // An existing group of the same name is reused as it is, without expanding the composition
        // again.
        if( ws_.getGroup( compAttName ) != null )
        {
            return ws_.getGroup( compAttName );
        }
        
        CompositeAssetExpander cmpAssetExpander = new CompositeAssetExpander(assetCurrencyHelper);
        Attribute<Double> expandedCompAtt = null;
		Map<com.axioma.model.asset.CompositeAsset, RuntimeException> skippedAssets = Maps.newHashMap();
		expandedCompAtt = cmpAssetExpander.getExpandedCompositionAttribute(casset, jdate_, skippedAssets);

        // An expansion error is tolerated only when its message mentions a proxy ETF. Any other
        // error is rethrown.
        if (skippedAssets.size() > 0) {
			
        	for (com.axioma.model.asset.CompositeAsset ca : skippedAssets.keySet()) {
				
        		RuntimeException e =  skippedAssets.get(ca);
        		
        		if (!StringUtils.contains(e.getMessage(), "proxy ETF")) {
					throw e;
				}
			}
        }
        
        Group compGp = null;
        
        if( !isFuture )
            compGp =  new CompositeGroup(ws_, compAttName, "Composition of " + compAssetDesc, date_, Unit.PERCENT);
        else
            compGp = new FutureGroup( ws_, compAttName, "Composition of Future " + compAssetDesc, date_, isProxy );

        populateCompositionGroup(compGp, expandedCompAtt);
        
        // An empty group is destroyed and null is returned, so the caller drops the asset.
        if(compGp.getAssetCount() < 1) {
            compGp.destroy();
            compGp = null;
        }
        else {
            createdElements_.add(compGp);
        }
        return compGp;
    }
    
    /**
     * Adds each priced constituent with its weight scaled to percent, creating workspace assets as
     * needed. Unpriced constituents are skipped silently.
     */
    private void populateCompositionGroup(Group compGp, Attribute<Double> expandedCompAtt) {
        
        ArrayList<String> missingConstituents = new ArrayList<>();
        
        for(Asset constituentAsset:expandedCompAtt.getAssets()) {
        
            String constituentAssetId = constituentAsset.getSymbol();
            Asset a = assetId_AssetInFRM_Map_.get(constituentAssetId);
            if(a == null && (includeMissingAssetsAsRiskless_ == false)) {   
                
                missingConstituents.add(constituentAssetId);
                continue;
            }
            if(priceAttrProvider_.getPrices().containsAsset(constituentAsset)) {
                
                Double cnstWt = (Double) expandedCompAtt.get(constituentAsset);
                // The expanded weights are fractions, so 0.25 becomes 25.
                cnstWt = cnstWt * 100;
                com.bravivex.portfolioprecision.Asset  asset = ws_.getAsset(constituentAssetId);
                if(asset != null)
                    compGp.setComposition(asset, cnstWt);
                else {
                    asset = createSimpleAsset(constituentAsset);
                    if(asset != null) {
                        compGp.setComposition( asset, cnstWt);
                        newAssets_.add(asset);
                        allAssets_.add(asset);
                    }
                    else {
                        missingConstituents.add(constituentAssetId);
                    }
                }
            }
        }
        
        // If some, but not all, constituents were missing, the whole pass is repeated with missing
        // assets included as riskless, setting the weights already present a second time. If all
        // of them are missing, for example 10 out of 10, there is no retry and the group stays
        // empty.
        if(!includeMissingAssetsAsRiskless_ && missingConstituents.size() > 0 && missingConstituents.size() < expandedCompAtt.getAssetCount()) {
            setIncludeMissingAssetsAsRiskless(true);
            populateCompositionGroup(compGp, expandedCompAtt);
            setIncludeMissingAssetsAsRiskless(false);
        }
    }
    
    /**
     * Only the first "Composition of " is replaced, and a name without it is returned unchanged.
     */
    private String getFutureNameOfCompositeAsset(String compAttName) {
        return StringUtils.replaceOnce(compAttName, "Composition of ", "Composition of Future ");
    }
    
    @SuppressWarnings("unused")
    private boolean checkIfGroupExists(String gpName, boolean isFutureGroup) {
        
        if(isFutureGroup)
            return ws_.getFutures_Composites_CompositionMapId().get(gpName) != null;
        else
            return ws_.getGroup(gpName) != null;
    }
    
    /**
     * Looks up the asset by an id from the named asset map. A hit creates the asset; a miss
     * records the mapping against the map name. assetInfoHelper must already exist.
     */
    public com.bravivex.portfolioprecision.Asset createAsset(String assetMapping, String map) {
        
        Map<String, AssetInfo> reverseMap = assetInfoHelper.getMap(map);
        if(reverseMap != null && reverseMap.containsKey(assetMapping)) {
            return createAssetFromMap(assetMapping, reverseMap);
        }
        
        missingAssetsMap_.put(assetMapping, map);
        return null;
    }
    
    private com.bravivex.portfolioprecision.Asset createAssetFromMap(String assetMapping, Map<String, AssetInfo> reverseMap) {
        
        AssetInfo assetinfo = reverseMap.get(assetMapping);
        String axiomaId = assetinfo.getID("Axioma ID");
        
        if(ws_.getAsset(axiomaId) != null) {
    
            //Temporarily set the logger level to WARN while reporting the existing asset
            Level oldLevel = logger.getLevel();
            logger.setLevel(Level.WARN);
            handleWarning( String.format("Asset %s corresponding to mapping id %s already exists in the workspace", axiomaId, assetMapping) );
            logger.setLevel(oldLevel);
        }
        com.bravivex.portfolioprecision.Asset a = createAsset(axiomaId);
        // The entry is removed, so the same mapping id cannot create an asset a second time.
        reverseMap.remove(assetMapping);
        return a;
    }
    
    /**
     * Returns a sorted copy that maps each missing id or mapping to its map name, or to null for
     * plain ids.
     */
    public Map<String, String> getMissingAssets() {
        
        return new TreeMap<String, String>(missingAssetsMap_);
    }
    
    public void removeMissingAsset(String assetID) {
        missingAssetsMap_.remove(assetID);
    }
    
    private Map<String, String> missingAssetsMap_ = new TreeMap<String, String>();

    /**
     * After unloadProvider sets createdElements_ to null, the base class's list is returned
     * instead.
     */
    @Override
    public List<WorkspaceElement> getCreatedObjects() {
        return createdElements_ == null ? super.getCreatedObjects() : createdElements_;   
    }
    
    /** Unloads provider from the workspace
     * getCreatedObjects method should not be used after this call
     */
    @Override
    public void unloadProvider() {
        
        // Releases every sub-provider and drops the maps. Asset methods that read the nulled
        // fields cannot be used afterwards.
        super.unloadProvider();
        
        if( assetMapsDbDao_ != null ) {
            assetMapsDbDao_.unloadProvider();
            assetMapsDbDao_ = null;
        }
        
        if(companyIdPvdr_ != null) {
            companyIdPvdr_.unload();
            companyIdPvdr_ = null;
        }
        if(assetClassificationType_ != null) {
            assetClassificationType_.unload();
            assetClassificationType_ = null;
        }
        for(RiskModelFromDatabaseProvider rskmdldbdao:rskmdldbdaos_) {
            rskmdldbdao.unloadProvider();
        }
        if(fundAttDbDao_ != null) {
            fundAttDbDao_.unloadProvider();
            fundAttDbDao_ = null;
        }
        if(futuresAttDbDao_ != null) {
            futuresAttDbDao_.unloadProvider();
            futuresAttDbDao_ = null;
        }
        if(futuresProvider_ != null)
            futuresProvider_.unload();
        if(assetInfoHelper != null)
            assetInfoHelper.unload();
        if(classificationAttsFromDb_ != null)
            classificationAttsFromDb_.unload();
        for(AnyAttributeFromDatabaseProvider attdbdao:anyAttdbdao_) {
            attdbdao.unloadProvider();
        }  
        for(AccountFromDatabaseProvider acctdbdao:acctdbdaos_) {
            acctdbdao.unloadProvider();
        }
        if(assetRtnProvider_ != null) {
            assetRtnProvider_.unload();
            assetRtnProvider_ = null;
        }
        if(factorRtnProvider_ != null) {
            factorRtnProvider_.releaseResources();
        }
        if(assetDtosToBeUpdated_ != null) {
            assetDtosToBeUpdated_.clear();
            assetDtosToBeUpdated_ = null;
        }
        assetId_AssetInFRM_Map_.clear();
        assetId_AssetInFRM_Map_ = null;
        assetsInWorkspace_assetId_assetDto_Map_.clear();
        assetsInWorkspace_assetId_assetDto_Map_ = null;
        missingAssetsMap_ = null;
        createdElements_ = null;
        if(allAssets_ != null)
            allAssets_.clear();
        newAssets_.clear();
        updatedAssets_.clear();
        groupClassificationFamilyMap_.clear();
        riskmodelDateMap.clear();
        processingInfo_ = null;
        if(loadedAssets != null) {
        	loadedAssets.clear();
        	loadedAssets = null;
        }
    }
    
    /**
     * Clears the additional created data elements.
     */
    public void clearAdditionalCreatedDataElements()
    {
        additionalCreatedElements_.clear();
    }
    
    /**
     * Gets the additional created data elements.
     */
    public Collection<WorkspaceElement> getAdditionalCreatedDataElements()
    {
        // Read-only view of the elements created while assets were added. It reflects later
        // additions until clearAdditionalCreatedDataElements is called.
        return Collections.unmodifiableCollection(additionalCreatedElements_);
    }

	/**
	 * Builds the workspace group from the first database header of the attribute on the run date,
	 * unless the group already exists. The builder is returned whenever a header exists, so later
	 * country updates still run for an existing group.
	 */
	private AttributeBuilder createGroupFromAttribute(String attributeID, String groupID) {
	
		AttributeBuilder builder = null;
		SortedSet<Attribute<?>> attHeaders = dctx_.getAttributeHeaders(attributeID, jdate_, jdate_);

		if (attHeaders != null && attHeaders.size() > 0) {
			Attribute<?> attributeHeaderFromDatabase = attHeaders.first();
			builder = new AttributeBuilder(ws_, dctx_, jdate_);
			String newGroupName = attributeID.equals(groupID) ? attributeID : groupID;
			if (ws_.getGroup(newGroupName) == null) {

				Group g = builder.buildGroup(newGroupName, ws_, attributeHeaderFromDatabase);
				createdElements_.add(g);
			}
		}
		return builder;
	}

	/**
	 * Ignores null and already tracked groups, so a group is never listed twice.
	 */
	protected void trackAttribute(Group group) {
		
    		if(group != null && !createdElements_.contains( group )) {
            createdElements_.add( group );
        }
	}
	
	public boolean isCorporateActionsSupported() {
		return true;
	}
	
	public boolean isWebServiceSupported() {
		return true;
	}
	
	public boolean isLookBackSupported() {
		return true;
	}
	
	public boolean isStrategiesSupported() {
		return true;
	}
	
	public boolean isDynamicAccountReferenceValueSupported() {
		return true;
	}
	
	/**
	 * Requires the asset returns provider and this provider being the workspace's asset provider.
	 * The provider's warnings are cleared first, so only this call's warnings are logged. Returns
	 * what the returns provider computes for the workspace assets.
	 */
	public Map<String, Double> applyCorporateAction(Holdings holdings, Group rtnsGroup) {

		if (assetRtnProvider_ == null) {
			
			throw new RuntimeException("Cannot apply corporate action on the holdings");
		} else if (!ws_.getAssetProvider().equals(this)) {
					
			throw new RuntimeException("Cannot apply corporate action on the data provider");
		}
		assetRtnProvider_.getWarnings().clear();
        Map<String, Double> rollForwardAssets = assetRtnProvider_.applyCorporateActions(holdings, assetsInWorkspace_assetId_assetDto_Map_, rtnsGroup);
        updateWarnings(assetRtnProvider_.getWarnings());
        return rollForwardAssets;
    }
	
	/**
	 * Selects the composites or futures whose underlying data is active on the run date, and
	 * caches them in loadedAssets.
	 */
	private SortedSet<Asset> getAnyAssets(boolean isFuture,
			SortedSet<? extends Asset> allAssets,
			Set<String> attributeNames,
			Set<String> benchmarkNames) {
		
		SortedSet<Asset> compositeAssets = null;
		if (!isFuture) {

			Set<com.axioma.model.asset.CompositeAsset> composites = new TreeSet<>();
			for (Asset a: (allAssets.stream()
										.filter(asset -> (asset instanceof com.axioma.model.asset.CompositeAsset) && 
														 (asset instanceof FutureAsset == false))
										.collect(Collectors.toSet()))) {

				composites.add((com.axioma.model.asset.CompositeAsset) a);
			};

			// Keys composites by composition attribute name. Collectors.toMap throws
			// IllegalStateException if two composites share one name. Only names found among the
			// active tagged attributes are kept.
			Map<String, com.axioma.model.asset.CompositeAsset> compositeAssetMap = composites.stream().collect
					(Collectors.toMap(com.axioma.model.asset.CompositeAsset::getCompositionAttributeName, a -> a));
			Set<String> commonAttributes = Sets.intersection(attributeNames, compositeAssetMap.keySet());
			compositeAssetMap.keySet().retainAll(commonAttributes);
			
			loadedAssets.putAll(compositeAssetMap.values().stream().
									collect(Collectors.toMap(Asset::getSymbol,a -> a)));
			
			compositeAssets = new TreeSet<>();
			compositeAssets.addAll(compositeAssetMap.values());
		} else {

			Set<Asset> assets = allAssets.stream()
										.filter(asset-> asset instanceof FutureAsset)
										.collect(Collectors.toCollection(TreeSet::new));
			
			compositeAssets =  new TreeSet<>();
			
			for (Asset a : assets) {
				
				FutureAsset fut = (FutureAsset) a;
				
				String bmName = fut.getBenchmarkContainingComposition();
				String compName = fut.getCompositeAssetCompositionAttributeName();
				
				// A future is kept when its benchmark is an active benchmark or its composite's
				// composition attribute is active. For example, a future with a blank benchmark
				// and an inactive composition is dropped.
				boolean bmExists = StringUtils.isNotBlank(bmName) && benchmarkNames.contains(bmName);
				boolean compExists = StringUtils.isNotBlank(compName) && attributeNames.contains(compName);
				
				if (!bmExists && !compExists) {
					continue;
				}
				
				compositeAssets.add(a);
			}
			
			Map<String, Asset> futureMap = compositeAssets.stream().
					collect(Collectors.toMap(Asset::getSymbol,a -> a));

			loadedAssets.putAll(futureMap);
		}
		return compositeAssets;
	}
	
	private SortedSet<Asset> getCompositeAssets(SortedSet<? extends Asset> allAssets,
			Set<String> attributeNames, Set<String> benchmarkNames) {
		
		return getAnyAssets(false, allAssets, attributeNames, benchmarkNames);
	}
	
	private SortedSet<Asset> getFuturesAssets(SortedSet<? extends Asset> allAssets,
			Set<String> attributeNames, Set<String> benchmarkNames) {
		
		return getAnyAssets(true, allAssets, attributeNames, benchmarkNames);
	}
	
	private boolean hasRiskModelDao() {
		
		return rskmdldbdaos_.size() > 0;
	}

	/**
	 * Adds the asset without the price check used for risk-model assets, which makes it eligible
	 * for updates.
	 */
	protected void addAssetToFactorRiskModelMap(Asset asset) {
	    
	    assetId_AssetInFRM_Map_.put(asset.getSymbol(), asset);
	}
	
	/**
	 * Collects the symbols of each configured account's portfolio at the run date, ignoring any
	 * date suffix, and caches the assets.
	 */
	protected Set<String> getAssetsInAccounts() {
	    
	    Set<String> assetNames = Sets.newHashSet();
	    if (props_.getProperty("account-id") != null) {
            String[] accounts = props_.getProperty("account-id").split(",");
            for (String acctName : accounts) {

				String[] parsedStr = acctName.split(":");
				acctName = parsedStr[0];
                
				AbstractPortfolio pf_ = dctx_.getPortfolio(acctName, jdate_);
                if (pf_ != null) {
                
                    Set<String> acctAssets = new HashSet<>();
                    for (Asset asset : pf_.getAssets()) {
                        
                        acctAssets.add(asset.getSymbol());
                        loadedAssets.put(asset.getSymbol(), asset);
                    }
                    assetNames.addAll(acctAssets);
                }
            }
		}
	    return assetNames;
	}
	
	/**
	 * Collects and caches the assets of each configured benchmark at the run date. The name is
	 * tried as given, then with "market.", then with the second prefix. For example, "BM1" is
	 * tried as "BM1" and then "market.BM1" before the last form.
	 */
	protected Set<String> getAssetsInBenchmarks() {
	    
	    Set<String> assetNames = Sets.newHashSet();
	    if (props_.getProperty("benchmark-ids") != null) {
            String[] benchmarks = props_.getProperty("benchmark-ids").split(",");
            for (String benchmark : benchmarks) {

                String[] parsedStr = benchmark.split(":");
                benchmark = parsedStr[0];
                
                Attribute<?> att_ = dctx_.getAttribute(benchmark, jdate_);
                String attPrefix_ =  "market.";
				
				if (att_ == null) {
					
					attPrefix_ = "market.";
					att_ = dctx_.getAttribute(attPrefix_ + benchmark, jdate_);
					benchmark = att_ != null ? attPrefix_ + benchmark : benchmark;
				}
				
				if( att_ == null ) {
					
					attPrefix_ = "axioma.";
					att_ = dctx_.getAttribute(attPrefix_ + benchmark, jdate_);
					benchmark = att_ != null ? attPrefix_ + benchmark : benchmark;
				}

                if (att_ != null) {
                    
                    Set<String> assetIds = new HashSet<>();
                    for (Asset asset : att_.getAssets()) {
                        
                        assetIds.add(asset.getSymbol());
                        loadedAssets.put(asset.getSymbol(), asset);
                    }
                    assetNames.addAll(assetIds);
                }
            }
		}
	    return assetNames;
	}
	
	/**
	 * Like getAssetsInBenchmarks, but for user attributes.
	 */
	protected Set<String> getAssetsInUserAtts() {
	    
	    Set<String> assetNames = Sets.newHashSet();
	    if (props_.getProperty("user-atts") != null) {
            String[] userAtts = props_.getProperty("user-atts").split(",");
            
            String[] riskModels = null;
            
            if (props_.getProperty("riskmodel-id") != null) {
                
                riskModels = props_.getProperty("riskmodel-id").split(",");
                
                List<String> riskModelIds = new ArrayList<>();
                for (String riskModel : riskModels) {
                    
                    riskModelIds.add(riskModel.split(":")[0]);
                }
                riskModels = riskModelIds.toArray(new String[riskModelIds.size()]);
            }
                        
            for (String userAtt : userAtts) {
                
                // Entries that start with any risk model id are skipped as model attributes. This
                // is a prefix match, so "RM1X" is skipped for model RM1. With no riskmodel-id the
                // array is null, startsWithAny returns false, and nothing is skipped.
                if (!StringUtils.startsWithAny(userAtt, riskModels)) {
                    
                    String[] parsedStr = userAtt.split(":");
                    userAtt = parsedStr[0];
                
                    Attribute<?> att_ = dctx_.getAttribute(userAtt, jdate_);
                    String attPrefix_ =  "market.";
                    
                    if (att_ == null) {
    					
                        attPrefix_ = "market.";
                        att_ = dctx_.getAttribute(attPrefix_ + userAtt, jdate_);
						userAtt = att_ != null ? attPrefix_ + userAtt : userAtt;
    				}
    				
    				if( att_ == null ) {
    					
                        attPrefix_ = "axioma.";
                        att_ = dctx_.getAttribute(attPrefix_ + userAtt, jdate_);
						userAtt = att_ != null ? attPrefix_ + userAtt : userAtt;
    				}
                    
                    if (att_ != null) {
                        
                        Set<String> assetIds = new HashSet<>();
                        for (Asset asset : att_.getAssets()) {
                            
                            assetIds.add(asset.getSymbol());
                            loadedAssets.put(asset.getSymbol(), asset);
                        }
                        assetNames.addAll(assetIds);
                    }
                }
            }
        }
	    return assetNames;
	}
        
    protected IDataController getDataController() {
		
    		return dctx_;
	}

	/**
	 * Gives CompositeAssetExpander asset currencies from the run-date price attribute, and
	 * composition attributes converted into weights.
	 */
	class AssetCurrencyHelper implements ICompositeExpandHelper {

		private final IDataController dataController;
		private Attribute<CurrencyValue> price;
		private int numRollForwardDays;

		public AssetCurrencyHelper(IDataController dctx, Attribute<CurrencyValue> price) {

			this.dataController = dctx;
			this.price = price;
		}

		/**
		 * The date is ignored. Returns null when there is no price attribute or the asset has no
		 * price.
		 */
		public Currency getAssetCurrency(Asset asset, LocalDate date) {

			if (price != null && price.get(asset) != null) {

				return price.get(asset).getCurrency();
			} else {

				return null;
			}
		}

		/**
		 * Loads the composition attribute through the outer cache and converts it into weights in
		 * USD. NUMBER attributes are used as they are, CURRENCY holdings are converted to USD and
		 * divided by the portfolio value, and SHARES become USD value over portfolio value. Any
		 * other unit throws.
		 */
		public Attribute<Double> getUnderlyingAttribute(String attributeName, LocalDate date, Currency compositeCurrency) {

			Currency baseCurrency = new Currency("USD", "USD");
			Attribute<?> attribute = null;

			// The cache key ignores the date, so the first date asked for an attribute name serves
			// all later requests.
			if (compositeAttributeGroup.containsKey(attributeName)) {

				attribute = compositeAttributeGroup.get(attributeName);
			} else {

				attribute = dataController.getAttribute(attributeName, date);
				compositeAttributeGroup.put(attributeName, attribute);

			}

			if (attribute == null)
				return null;

			UnitType unit = attribute.getUnitType();
			CurrencyAttribute exchangeRate = dataController.getCurrencyAttribute("Exchange Rate", date);

			Attribute<CurrencyValue> priceAttr = price;

			Attribute<Double> weightedAttribute;

			switch (unit) {

			case NUMBER:
				weightedAttribute = Attribute.cast(attribute, Double.class);
				break;
			case CURRENCY:
				Attribute<Double> baseCurrencyHoldings = Converter.convertToDouble(
						Attribute.cast(attribute, CurrencyValue.class), baseCurrency, exchangeRate);
				weightedAttribute = getWeightedHoldingsFromCurrencyHoldings(attributeName, baseCurrency,
						baseCurrencyHoldings, date, priceAttr, exchangeRate);
				break;

			case SHARES:
				weightedAttribute = getWeightedHoldingsFromShareHoldings(attributeName,
						Attribute.cast(attribute, Double.class), date, baseCurrency, priceAttr, exchangeRate);
				break;
			default:
				throw new IllegalArgumentException(String
						.format("Unsupported unit type %s for the composite attrribute %s on %s", unit, attributeName, date));

			}

			return weightedAttribute;
		}

		/**
		 * Divides each USD holding by the portfolio's reference value. For example, 300 and 700
		 * against a reference value of 1000 become 0.3 and 0.7. With no portfolio of that name,
		 * the USD holdings are returned unweighted.
		 */
		private Attribute<Double> getWeightedHoldingsFromCurrencyHoldings(String portfolioName, Currency baseCurrency,
				Attribute<Double> baseCurrencyHoldings, LocalDate date, Attribute<CurrencyValue> priceAttr,
				CurrencyAttribute exchangeRate) {

			AbstractPortfolio pf = dataController.getPortfolio(portfolioName, date);

			if (pf == null)
				return baseCurrencyHoldings;

			CurrencyValue currReferenceValue = pf.computeReferenceValue(priceAttr, baseCurrency, exchangeRate,
					DefaultErrorHandler.getStrictErrorHandler());
			double refValue = currReferenceValue.getValue();
			Attribute<Double> attribute = Attribute.getDoubleInstance(portfolioName, "coverted to weighted portfolio",
					date, UnitType.NUMBER);
			for (Map.Entry<com.axioma.model.asset.Asset, Double> entry : baseCurrencyHoldings.entrySet()) {

				attribute.put(entry.getKey(), entry.getValue() / refValue);
			}
			attribute.addTag(Tag.HOLDINGS);
			return attribute;
		}

		/**
		 * Weight is shares times the USD price, divided by the reference value. For example, 10
		 * shares at 50 against 1000 gives 0.5. Assets without a price get weight 0, and with no
		 * portfolio the share counts are returned unchanged.
		 */
		private Attribute<Double> getWeightedHoldingsFromShareHoldings(String portfolioName,
				Attribute<Double> shareHoldings, LocalDate date, Currency baseCurrency,
				Attribute<CurrencyValue> priceAttr, CurrencyAttribute exchangeRate) {

			AbstractPortfolio pf = dataController.getPortfolio(portfolioName, date);

			if (pf == null)
				return shareHoldings;

			CurrencyValue currReferenceValue = pf.computeReferenceValue(priceAttr, baseCurrency, exchangeRate,
					DefaultErrorHandler.getStrictErrorHandler());
			double refValue = currReferenceValue.getValue();

			Attribute<Double> attribute = Attribute.getDoubleInstance(portfolioName, "coverted to weighted portfolio",
					date, UnitType.NUMBER);

			for (Map.Entry<Asset, Double> e : Attribute.cast(shareHoldings, Double.class).entrySet()) {

				Asset asset = e.getKey();
				Double share = e.getValue();

				double price = priceAttr != null && priceAttr.containsAsset(asset)
						? Converter.convert(priceAttr.get(asset), baseCurrency, exchangeRate).getValue()
						: 0;

				attribute.put(asset, (share * price) / refValue);
			}

			attribute.addTag(Tag.HOLDINGS);

			return attribute;
		}

		public IDataController getDataController() {

			return dataController;
		}

		public int getNumRollForwardDays() {

			return numRollForwardDays;
		}
	}

	/**
	 * Returns the flag set through setUserAuth, which decides whether strategy warnings are kept.
	 */
	public boolean isUserAuth() {
		return isUserAuth;
	}

}
