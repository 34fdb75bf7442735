/*
 * Loads one price attribute from a delimited file into a workspace: each line names an asset, its
 * price and, when an exchange-rate file is given, a currency code used to convert the price into
 * the workspace's base currency. The same `createDataElements(boolean)` pass runs twice in the
 * normal sequence. `preProcess` runs it in validation mode, which reads everything, checks
 * identities and sets `preProcessSuccess_` without building anything. After `process` has
 * registered a data provider, `createDataElements()` runs it for real and builds the price group
 * plus any optional currency groups, metagroups and cash assets. Every element built is recorded
 * in `createdObjects_` so that `rollBack` can destroy it again.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ITextGroup;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.ReferencedElement;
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
import com.bravivex.portfolioprecision.io.dao.InLineDAOProcessor;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;

import java.io.IOException;
import java.io.InputStream;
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

/**
 * Settings arrive as a `Properties` object whose keys are the `PROP_*` constants below; the
 * superclass validates them against the type and label maps built in the static block.
 */
public class DelimitedPriceGroupDAO extends InLineDAOProcessor {

	// *********************************************
	// class variables
	// *********************************************
	
	// filter constants
	public static final int FILTER_OPERATOR_LESS_THAN = -1;
	public static final int FILTER_OPERATOR_EQUAL = 0;
	public static final int FILTER_OPERATOR_GREATER_THAN = 1;
	
	// currency classification
	
	public static final String CURRENCY_INFORMATION_METAGROUP_NAME = "CurrencyInformation";
	public static final String CURRENCY_INFORMATION_METAGROUP_DESC = "Currency Classification";
	public static final String CURRENCY_GROUP_NAME = "Cash";
	public static final String CURRENCY_GROUP_DESC = "Cash Assets";
	public static final String SECURITIES_METAGROUP_NAME = "Securities";
	public static final String SECURITIES_METAGROUP_DESC = "Securities Classified by Local Currency";
	public static final String LOCAL_PRICES_GROUP_NAME = "LocalPrices";
	public static final String LOCAL_PRICES_GROUP_DESC = "Price in Local Currency";
	public static final String ASSET_CURRENCY_GROUP_NAME = "Currency";
	public static final String ASSET_CURRENCY_GROUP_DESC = "Currency Code for Each Asset";
	public static final String CASH_ASSET_DESC_PREFIX = "Cash Asset for Currency ";
	public static final String CURRENCY_CODE_DESC_POSTFIX = " Denominated Assets";
    
	// column indices in the exchange rate file
	public static final int ISO_CURRENCY_CODE_COLUMN = 0;
	/**
	 * Both files are parsed with the same delimiter; in the exchange-rate file the code is read
	 * from column 0 and the rate from column 1, while the price file layout is fixed inside
	 * `parse`.
	 */
	public static final int CURRENCY_VALUE_COLUMN = 1;
	public static final String[] filterOperators = 
	{"LESS THAN","EQUAL","GREATER THAN"};
		
	// constants for the keys of the properties used to parse the input file 
	
	// required
	public static final String PROP_REQ_GROUP_ID = "group-id";
	public static final String PROP_REQ_DELIMITER = "delimiter";
	
	// prices
	public static final String PROP_RES_PRICE_URL = "price-url";
	
	// optional
	public static final String PROP_OPT_ON_ERROR = "on-error";
	public static final String PROP_OPT_DESC = "desc";
	public static final String PROP_OPT_DATE = "date";
	public static final String PROP_OPT_USE_MAP = "use-map";
	public static final String PROP_OPT_EXCHANGE_RATE_FILE_URL = "exchange-rate-file-url";
	public static final String PROP_OPT_CREATE_ASSET_AND_CURRENCY_ATTRIBUTE = "create-asset-and-currency-attribute";
	public static final String PROP_OPT_CREATE_CASH_ASSET = "create-cash-asset";
	public static final String PROP_OPT_CREATE_CURRENCY_CLASSIFICATION_INFORMATION = "create-currency-classification-information";
	public static final String PROP_OPT_CREATE_LOCAL_PRICES = "create-local-prices";
	public static final String PROP_OPT_NUMBER_FORMAT = "number-format";
	public static final String PROP_OPT_IGNORE_MAW = "ignore-missing-asset-warning";
	public static final String PROP_OPT_SAVE_REFERENCE = "save-reference";
	public static final String PROP_OPT_EDITABLE = "editable";
	public static final String PROP_OPT_LOOKUP_MISSING_ASSETS = "lookup-missing-assets";

	public static final String PROP_OPT_HTTP_AUTHENTICATION = "http-authentication";
	public static final String PROP_OPT_HTTP_USER = "http-username";
	public static final String PROP_OPT_HTTP_PASSWORD = "http-password";
	public static final String PROP_OPT_HTTP_HEADERS = "http-headers";

	/**
	 * Maps every accepted property key to the validation type applied by `validateProperties`; a
	 * key added to the label maps also needs an entry here.
	 */
	private static final Map<String, DAOPropertyType> propTypes;
	/**
	 * The three label maps are `LinkedHashMap`s so their iteration order stays the insertion order
	 * written here; each value is the human-readable label for its key.
	 */
	private static final Map<String, String> propsReq;
	private static final Map<String, String> propsRes;
	private static final Map<String, String> propsOpt;
	
	static {  
		propTypes = new HashMap<String, DAOPropertyType>();
		propTypes.put(PROP_RES_PRICE_URL, DAOPropertyType.DefaultTypes.URL);
		propTypes.put(PROP_REQ_GROUP_ID, DAOPropertyType.DefaultTypes.IDENTITY_STRING);
		propTypes.put(PROP_REQ_DELIMITER, DAOPropertyType.DefaultTypes.DELIMITER);
		propTypes.put(PROP_OPT_ON_ERROR, DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
		propTypes.put(PROP_OPT_DESC,DAOPropertyType.DefaultTypes.ANY_STRING);
		propTypes.put(PROP_OPT_DATE,DAOPropertyType.DefaultTypes.DATE);
		propTypes.put(PROP_OPT_USE_MAP,DAOPropertyType.DefaultTypes.ASSET_MAP);
		propTypes.put(PROP_OPT_EXCHANGE_RATE_FILE_URL,DAOPropertyType.DefaultTypes.URL);
		propTypes.put(PROP_OPT_CREATE_ASSET_AND_CURRENCY_ATTRIBUTE,DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_CREATE_CASH_ASSET,DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_CREATE_CURRENCY_CLASSIFICATION_INFORMATION,DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);	
		propTypes.put(PROP_OPT_CREATE_LOCAL_PRICES,DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_NUMBER_FORMAT,DAOPropertyType.DefaultTypes.NUMBER_FORMAT);	
		propTypes.put(PROP_OPT_IGNORE_MAW, DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
		propTypes.put(PROP_OPT_SAVE_REFERENCE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_EDITABLE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_LOOKUP_MISSING_ASSETS, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH);
		propTypes.put(PROP_OPT_HTTP_USER,DAOPropertyType.DefaultTypes.ANY_STRING);
		propTypes.put(PROP_OPT_HTTP_PASSWORD,DAOPropertyType.DefaultTypes.HTTP_PWD);
		propTypes.put(PROP_OPT_HTTP_HEADERS,DAOPropertyType.DefaultTypes.ANY_STRING);
		
		propsRes = new LinkedHashMap<String, String>();
		propsRes.put(PROP_RES_PRICE_URL, "Price Attribute URL");

		propsReq = new LinkedHashMap<String, String>();
		propsReq.put(PROP_REQ_GROUP_ID, "Price Attribute Name");
        propsReq.put(PROP_REQ_DELIMITER, "Text Delimiter");

        propsOpt = new LinkedHashMap<String, String>();
        propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
        propsOpt.put(PROP_OPT_DESC,"Price Attribute Description");
        propsOpt.put(PROP_OPT_DATE, "Price Attribute Date");
        propsOpt.put(PROP_OPT_USE_MAP, "Identifier Map");
		propsOpt.put(PROP_OPT_EXCHANGE_RATE_FILE_URL, "Exchange Rate URL");
		propsOpt.put(PROP_OPT_CREATE_ASSET_AND_CURRENCY_ATTRIBUTE, "Create Currency Attribute");
		propsOpt.put(PROP_OPT_CREATE_CASH_ASSET, "Create one Cash Asset per Currency");
		propsOpt.put(PROP_OPT_CREATE_CURRENCY_CLASSIFICATION_INFORMATION, "Create Currency Classification");
		propsOpt.put(PROP_OPT_CREATE_LOCAL_PRICES, "Create Local Prices");
		propsOpt.put(PROP_OPT_NUMBER_FORMAT, "Number Format");
		propsOpt.put(PROP_OPT_IGNORE_MAW, "Ignore Warnings For Assets Not In Workspace");
		propsOpt.put(PROP_OPT_SAVE_REFERENCE, "Save Reference");
		propsOpt.put(PROP_OPT_EDITABLE, "Editable");
		propsOpt.put(PROP_OPT_LOOKUP_MISSING_ASSETS, "Lookup Missing Assets");
		propsOpt.put(PROP_OPT_HTTP_AUTHENTICATION, "Http Authentication Type");
		propsOpt.put(PROP_OPT_HTTP_USER,"Http User Name");
		propsOpt.put(PROP_OPT_HTTP_PASSWORD,"Http Password");
		propsOpt.put(PROP_OPT_HTTP_HEADERS,"Http Headers");
	}	
	
	/**
	 * Default Constructor
	 */
	public DelimitedPriceGroupDAO() {
		// Hands the static type and label maps to the superclass, so every instance shares one set
		// of property definitions.
		super(propTypes, 
			  propsReq, 
			  propsRes, 
			  propsOpt);
	}
	
	// *********************************************
	// instance variables
	// ********************************************* 
	
	private List<WorkspaceElement> createdObjects_ = null;
	/**
	 * Only created in `process`; `rollBack` and the non-validation pass of `createDataElements`
	 * dereference it, so `process` must run before either of them.
	 */
	private SimpleDataProvider dataProvider_;   
	/**
	 * Set at the end of any completed `createDataElements` pass, including a validation pass; once
	 * true, an existing group with a target identity is cleared and reused instead of being
	 * rejected as a duplicate.
	 */
	private boolean creationDone_ = false;
	/**
	 * Final editability of the provider's elements; creation and rollback force it to true
	 * temporarily and restore this value afterwards.
	 */
	private boolean editable_ = true;
    private Properties props_;
    private ProcessingInfo processingInfo_;
    private Workspace workspace_;
    /**
     * Read from `lookup-missing-assets` and passed through to the asset lookup helpers for every
     * line.
     */
    private boolean lookupMissingAssets_ = false;
	private DAOReference daoRef_;
	/**
	 * Starts true and is cleared by `preProcess`; the creation pass uses it to decide whether to
	 * report problems itself, because a validation pass would already have reported them.
	 */
	private boolean daoCalledWithoutPreProcess_ = true;
	/**
	 * Starts true and is only ever set to false here, so a single failure in any pass stays
	 * recorded for the life of the instance and is what `preProcess` returns.
	 */
	private boolean preProcessSuccess_ = true;
	
	private String numberPattern_;
		
	
	/**
	 * Tells callers that `rollBack` can undo what `createDataElements` built.
	 */
	public boolean supportsRollBack() {
		return true;		
	}
	
	
	@Override
	public List<WorkspaceElement> getCreatedObjects() {
		// After `rollBack` nulls the list, this falls back to the superclass result instead of
		// returning null.
		return (createdObjects_ == null ? super.getCreatedObjects() : createdObjects_);
	}
        
	public void rollBack() {
		// The editable flag is saved so it can be restored in `finally`, whatever happens while
		// destroying elements.
		boolean origEditable = editable_;
    	// Elements have to be editable before `destroy` can be called on them.
    	dataProvider_.setElementsEditable(true);
    	editable_ = true;
	    
    	try {	    		
			int startSize, endSize;
			
		    // Repeats passes over the created elements until a pass destroys nothing. An element
		    // that still reports being referenced is skipped in one pass and retried in the next,
		    // after the elements referencing it may have been destroyed.
		    do {
	    		if (createdObjects_.size() > 0) {
	    			startSize = createdObjects_.size();
		    		ArrayList<Object> destroyedElements = new ArrayList<Object>();
		    		
		    		for (Iterator<WorkspaceElement> it = createdObjects_.iterator(); it.hasNext();) {
		    			Object obj = it.next();
		    			// Only groups and metagroups are destroyed; any other element type, and
		    			// anything still referenced, stays in the list.
		    			if (!(obj instanceof ReferencedElement) || !((ReferencedElement)obj).isReferenced()) {
			    			if (obj instanceof Group) {
			    				Group group = (Group)obj;
			    				group.destroy();
			    				destroyedElements.add(obj);
			    			} 
		    				else if (obj instanceof Metagroup) {
		    					Metagroup mg = (Metagroup)obj;
		    					mg.destroy();
			    				destroyedElements.add(obj);		
		    				}
		    			}		    			
		    		}
		    		// Removal happens after the pass so the list is not modified while it is being
		    		// iterated.
		    		createdObjects_.removeAll(destroyedElements);
		    		endSize = createdObjects_.size();
		    	}
		    	else {
		    		return;
		    	}
		    } while (endSize != startSize);
	    	// Reached only when a pass made no progress and elements are left; an empty list
	    	// returns from inside the loop, and `finally` still runs in that case.
	    	handleWarning("Could not rollback all of the created elements");
    	}
    	catch (Exception ex) {
			// A failure part-way through rollback also counts as a failed run.
			this.preProcessSuccess_ = false;
    		handleWarning(ex.getMessage());
    	}
    	finally {
    		editable_ = origEditable;
    		// Dropping the list makes `getCreatedObjects` delegate to the superclass, and
    		// unregistering the provider undoes the registration made in `process`.
    		createdObjects_ = null;
    		dataProvider_.setElementsEditable(origEditable);
    		workspace_.removeDataProvider(dataProvider_);
    	}
    }
	
	/**
	 * Validates DAO before any assets are actually created.
	 * 
	 * @param props - the DAO properties
	 * @param ws - the current Workspace
	 * @param pi - the current ProcessingInfo object.
	 *  
	 * @return true if the validation was successful, false if not
	 */
	public boolean preProcess(Properties props, 
			                  Workspace ws,
			                  ProcessingInfo pi) {
		// Marks that validation ran, so the later creation pass leaves error reporting to this
		// run.
		this.daoCalledWithoutPreProcess_ = false;
		this.props_ = props;
		this.workspace_ = ws;
		this.processingInfo_ = pi;
		
		String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
		if (strLMS != null) {
			lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");
		}
		
		String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
		if (strEditable != null) {
			editable_ = strEditable.equalsIgnoreCase("true");
		}
		
		// Validation runs the whole parse with `isPreProcess` true: identity clashes, missing
		// assets and malformed lines are flagged, but no group, metagroup or asset is created.
		createDataElements(true);
		
		// Reflects every failure seen so far, including ones recorded by an earlier call on this
		// instance.
		return this.preProcessSuccess_;
	}
 
	/**
	 * Stores the settings and registers a data provider for this DAO with the workspace.
	 * 
	 * @param props - the DAO properties
	 * @param ws - the current Workspace
	 * @param pi - the current ProcessingInfo object.
	 */
	public void process(Properties props, 
            Workspace ws,
            ProcessingInfo pi) {
    	
    	this.props_ = props;
    	this.workspace_ = ws;
    	this.processingInfo_ = pi;
    	
		String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
		if (strLMS != null) {
			lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");
		}
		String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
		if (strEditable != null) {
			editable_ = strEditable.equalsIgnoreCase("true");
		}
		
    	// The reference records the properties and the class name, and is what
    	// `getExternalReference` hands out; `setInlineResource` is later called on it when the
    	// prices come from an inline resource.
    	daoRef_ = new DAOReference(props_,this.getClass().getName(),false);
    	// The provider is built with the `editable` setting read just above, so that property must
    	// be parsed before this line.
    	dataProvider_ = new SimpleDataProvider(this, daoRef_, editable_, false); 
    	workspace_.addDataProvider(dataProvider_);
	}

	/**
	 * Sets the ProcessingInfo object used for reporting.
	 */
	public void setProcessingInfo(ProcessingInfo pi) {
		// Allows reporting to be redirected without rerunning `preProcess` or `process`.
		this.processingInfo_ = pi;
	}
  
	/**
	 * Parses the input file and creates the data elements in the workspace. A price group
	 * named by the <group-id> property is created and populated with the prices of the
	 * assets in the file. Depending on the DAO properties
	 * <exchange-rate-file-url>,
	 * <create-asset-and-currency-attribute>,
	 * <create-cash-asset>,
	 * <create-currency-classification-information>,
	 * <create-local-prices>
	 * prices are converted to the base currency and additional groups, metagroups and
	 * cash assets are created.
	 * 
	 * @return Collection of the created objects
	 */
	public Collection<WorkspaceElement> createDataElements() {
		
		// Runs the creation pass and returns the recorded elements, or the superclass list if the
		// pass left none.
		createDataElements(false);
		
		return this.getCreatedObjects();		
	}

	/* This method contains all the functionality of creating data elements for the workspace. */
	@SuppressWarnings("unchecked")
	public Collection<WorkspaceElement> createDataElements(boolean isPreProcess) {
		// The outer try only converts `DAOProcessingException` from validation or parsing into an
		// unchecked exception; ordinary failures are handled by the inner try.
		try {
		 // InputStream used to read the data
        InputStream is = null;
        long start = System.currentTimeMillis();
        
        // reset error and warning counts
		super.resetErrorWarningCount();
        
        //make sure all properties are valid
        super.validateProperties(props_);
        
        // Errors and warnings go to the processing logger when one is available.
        if (processingInfo_ != null) {
            this.setTargetLogger(processingInfo_.getLogger());
        }    

        // Captured before any change so `finally` can restore the provider's editability after the
        // groups have been filled.
        boolean origEditable = editable_; 
    	
    	// Not done in validation mode because `dataProvider_` may not exist yet at that point.
    	if (!isPreProcess) {
            dataProvider_.setElementsEditable(true);
    	}
    	
        // Each pass starts a fresh list, so a validation pass leaves an empty list for a creation
        // pass to refill.
        createdObjects_ = new ArrayList<WorkspaceElement>();
        
        // make code more efficient by only getting the debug value once
        boolean bDebug = isDebugEnabled();
        
        try {
            // figure out the delimiter of the input file
            String delimiter = props_.getProperty(PROP_REQ_DELIMITER);

            // what to do when an error in detected
            super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));
            
            //number format of numbers in the file
            numberPattern_ = props_.getProperty(PROP_OPT_NUMBER_FORMAT);
        
            // currency code map
            Map<String, Double> currencyMap = null;
            
            // build the currency map if an exchange rate file is given
            String exchangeRateFileUrl = props_.getProperty(PROP_OPT_EXCHANGE_RATE_FILE_URL);
            // True only when an exchange-rate file was read; it drives price conversion, cash
            // assets, currency classification and both text attributes.
            boolean currencyFileExists = false;
            if (exchangeRateFileUrl != null) {
            	if (bDebug) debug("building currency map");
            	is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_OPT_EXCHANGE_RATE_FILE_URL);
            	// `numberPattern_` is assigned above, before this call, because the currency
            	// parser uses it to read the rates.
            	currencyMap = buildCurrencyMap(is, delimiter);
            	is.close();
            	currencyFileExists = true;
            }
            else {
            	if (bDebug) debug("ISO Currency code not specified. Price attribute is not created.");
            }
            
            // get the input stream (or reader) according to the resource
        	String resource = props_.getProperty(PROP_RES_PRICE_URL);
        	// A price URL takes precedence; without one, the prices come from a resource the
        	// superclass provides.
        	if (resource != null) {
    			is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_RES_PRICE_URL);
        	}
        	else {
        		is = super.getInputStream(PROP_RES_PRICE_URL);
        		// A missing inline resource is reported as an invalid property, and `is` stays
        		// null for `parse`.
        		if (is == null) {
        			handleInvalidProperty(PROP_RES_PRICE_URL, "invalid internal resource");        			
        			preProcessSuccess_ = false;
        		}
        		else if (!isPreProcess) {
        			// Skipped in validation because `daoRef_` is only created in `process`.
        			daoRef_.setInlineResource(true);
        		}
        	}
        		
    		Date attributeDate = null;
    		String dateString = props_.getProperty(PROP_OPT_DATE);
    		
			// A date that cannot be parsed is silently dropped, so the attribute is created with a
			// null date rather than failing.
			if (dateString != null) {
    			try {
					attributeDate = DAOPropertyType.DEFAULT_DATE_FORMAT.parse(dateString);
    			}
    			catch (Exception e){
    				attributeDate = null;
    			}     		
    		}
    		
    		// The group id also serves as a suffix for every auxiliary identity, for example with
    		// id "Px" the cash group is "Cash-Px".
    		String priceGroupId = props_.getProperty(PROP_REQ_GROUP_ID); 
    		
    		// create a group for all the prices 
    		Group priceGroup = createPriceGroup(attributeDate, priceGroupId, isPreProcess);
    		
    		// Create Currency Classification - create currency classification metagroups and its underlying assets 
    		
    		String postFixGroupName = "-" + priceGroupId;
    		// Classification needs an exchange-rate file and a property value of exactly "true";
    		// any other value, in any case, leaves it off.
    		String createClassificationInfoProp = props_.getProperty(PROP_OPT_CREATE_CURRENCY_CLASSIFICATION_INFORMATION);
    		boolean createClassificationInfo = false;
    		Metagroup currencyInfoMetagroup = null;
    		
    		// Builds CurrencyInformation-<id>, which holds the group Cash-<id> and the metagroup
    		// Securities-<id>; the latter holds one group per currency code, named for example
    		// "EUR-Px".
    		if (currencyFileExists && createClassificationInfoProp != null){
    			createClassificationInfo = createClassificationInfoProp.equals("true");
    			if (createClassificationInfo) {
    				// Metagroup: CurrencyInformation
    				
    					String currencyInfoMetagroupName = CURRENCY_INFORMATION_METAGROUP_NAME + postFixGroupName;
    					if (!isPreProcess) {
	    					// The metagroup is recorded in `createdObjects_` first, so rollback
	    					// can destroy it and then, in a later pass, the groups it contained.
	    					currencyInfoMetagroup = new Metagroup(workspace_, currencyInfoMetagroupName, CURRENCY_INFORMATION_METAGROUP_DESC, null, true);   					
	    					createdObjects_.add(currencyInfoMetagroup);
    					}
    					else {
    						// In validation mode only identity clashes are checked; the thrown
    						// exception is caught below and reported as a fatal error.
    						if (isPreProcess && workspace_.getMetagroup(currencyInfoMetagroupName) != null) {
    							preProcessSuccess_ = false;
        						throw new IllegalArgumentException("Invalid identity \"" + currencyInfoMetagroupName + "\"");
        					}
    					}
				
	    				// Group: Cash
	    			
    					String cashGroupName = CURRENCY_GROUP_NAME + postFixGroupName;
    					if (!isPreProcess) {
    						Group currencyAssetGroup = new SimpleGroup(workspace_, cashGroupName, CURRENCY_GROUP_DESC, Unit.NUMBER);
    						createdObjects_.add(currencyAssetGroup);
	    					// Cash-<id> gets weight 1.0 within CurrencyInformation-<id>; cash
	    					// assets are added to it further down.
	    					currencyInfoMetagroup.addGroup(currencyAssetGroup, 1.0);
    					}
    					else {
    						if (isPreProcess && workspace_.getGroup(cashGroupName) != null) {
    							preProcessSuccess_ = false;
        						throw new IllegalArgumentException("Invalid identity \"" + cashGroupName + "\"");
        					}
    					}
				
	    				// Metagroup: Securities
	    				
    					String securitiesMetagroupName = SECURITIES_METAGROUP_NAME + postFixGroupName;
    					if (!isPreProcess) {
	    					// Securities-<id> is added to the list only after its per-currency
	    					// groups.
	    					Metagroup securitiesMetagroup = new Metagroup(workspace_, securitiesMetagroupName, SECURITIES_METAGROUP_DESC, null, true);
	    					currencyInfoMetagroup.addMetagroup(securitiesMetagroup, 1.0);
	    				
	    					// One group per code in the exchange-rate map; `parse` later places
	    					// each asset in the group matching the currency on its line.
	    					Set allCurrencyCodes = currencyMap.keySet();
	    					for (Iterator it = allCurrencyCodes.iterator(); it.hasNext();) { 
	    						
	    						String currentCurrencyCode = (String)it.next();
	    						String currentCurrencyCodeName = currentCurrencyCode + postFixGroupName;
	    						Group currentCurrencyCodeGroup = new SimpleGroup(workspace_, currentCurrencyCodeName, currentCurrencyCode + CURRENCY_CODE_DESC_POSTFIX, Unit.NUMBER);
	    						createdObjects_.add(currentCurrencyCodeGroup);
		    					securitiesMetagroup.addGroup(currentCurrencyCodeGroup, 1.0);
	    					}
	    					createdObjects_.add(securitiesMetagroup);
    					}
    					else {
    						if (isPreProcess && workspace_.getMetagroup(securitiesMetagroupName) != null) {
    							preProcessSuccess_ = false;
        						throw new IllegalArgumentException("Invalid identity \"" + securitiesMetagroupName + "\"");
        					}
    					}
    			}
    		}
    		// Reports the missing exchange-rate file for classification during validation only.
    		if (isPreProcess && !currencyFileExists && "true".equals(createClassificationInfoProp)) {
    			handleError("Cannot create \"Currency Classification Information\" without \"Exchange Rate File\".");
				preProcessSuccess_ = false;
    		}
    		
    		// Create Cash Asset - create one cash asset per currency
    		
    		String createCashAssetAttributeProp = props_.getProperty(PROP_OPT_CREATE_CASH_ASSET);
    		
    		// The cash-asset option needs the exact value "true"; for each currency a cash asset
    		// is given the rescaled rate as its price.
    		if (createCashAssetAttributeProp != null) {
    			boolean createCashAssetAttribute;
    			createCashAssetAttribute = createCashAssetAttributeProp.equals("true");
	    		if (createCashAssetAttribute) {
	    			if (currencyFileExists) {
		        		Set<String> allCurrencyCodes = currencyMap.keySet();
		        				
		        		for (Iterator<String> it = allCurrencyCodes.iterator(); it.hasNext();) {
		        		
		        			String currentCurrencyCode = it.next();
		        			// For example currency "EUR" gives the asset identity "CSH_EUR".
		        			String currencyCodeDisplayValue = "CSH_" + currentCurrencyCode;
		        			// The rate is already rescaled against the base currency, so the base
		        			// currency's own cash asset gets the price 1.0.
		        			double currentCurrencyValue = currencyMap.get(currentCurrencyCode).doubleValue();
		        			if (!isPreProcess) {
			        			SimpleAsset currentCurrencyAsset = null;
			        	    	// An existing simple asset with that identity is reused as it is;
			        	    	// otherwise a new asset is created and flagged as cash.
			        	    	if (!workspace_.isUniqueIdentifier(Workspace.ElementType.ASSET, currencyCodeDisplayValue) && (workspace_.getAsset(currencyCodeDisplayValue) instanceof SimpleAsset)) {
			        	    		currentCurrencyAsset = (SimpleAsset)workspace_.getAsset(currencyCodeDisplayValue);
			        	    	}
			        	    	else {
			        	    		currentCurrencyAsset = (SimpleAsset)workspace_.createSimpleAsset(currencyCodeDisplayValue, CASH_ASSET_DESC_PREFIX + currentCurrencyCode);
			        	    		currentCurrencyAsset.setAsCash();
			        	    	}
			        			// The cash asset's price is its exchange rate; for example, if EUR
			        			// is 0.9 after rescaling, CSH_EUR is priced at 0.9.
			        			priceGroup.setComposition(currentCurrencyAsset, currentCurrencyValue);
			        			if (createClassificationInfo) {
			        				String cashGroupName = CURRENCY_GROUP_NAME + postFixGroupName;
			        				Group cashGroup = workspace_.getGroup(cashGroupName);
									// Relies on Cash-<id> having been created above, which is the
									// case whenever `createClassificationInfo` is true outside
									// validation.
									cashGroup.setComposition(currentCurrencyAsset, 1.00);
			        			}
		        			}
		        			else {
								// Validation rejects the cash identity when a group with that name
								// already exists.
								if (isPreProcess && workspace_.getGroup(currencyCodeDisplayValue) != null) {
		        					preProcessSuccess_ = false;
		        					throw new IllegalArgumentException("Invalid identity \"" + currencyCodeDisplayValue + "\"");
		        				}
		        			}
		        		}
		        	}
	    			else if (!currencyFileExists && (isPreProcess || daoCalledWithoutPreProcess_)) {
	    				// Reported during validation, or in a creation run that had no validation
	    				// before it, so the same error is not logged twice.
	    				handleError("Cannot create \"Cash Asset for each Currency\" without \"Exchange Rate File\".");
	    				preProcessSuccess_ = false;
	    			}
    			}
    		}
    		   	
			// The resource access is reported before the price stream is consumed.
			notifyPropertyResourceAccess(PROP_RES_PRICE_URL, resource);
    		// `is` now holds the price stream, since the exchange-rate stream was closed after the
    		// currency map was built.
    		parse(is, delimiter, isPreProcess, currencyFileExists, currencyMap, priceGroup, attributeDate, createClassificationInfo, priceGroupId);

            // Also reached after a validation pass, which lets a later pass reuse groups that
            // already exist.
            creationDone_ = true;
        }
        catch (IllegalArgumentException e) {
        	// Identity clashes and I/O problems both end the pass as a fatal error and mark it
        	// failed.
        	preProcessSuccess_ = false;
            handleFatalError(e.getMessage());
        }
        catch (IOException e) {
        	preProcessSuccess_ = false;
            handleFatalError(e.getMessage());
        }
        finally {
            // close the inputstream
            if (is != null) {
                // Closes whichever stream is still open, normally the price stream.
                try {
                    is.close();
                }
                catch (IOException e) {
                	preProcessSuccess_ = false;
                    handleFatalError(e.getMessage());
                }
            }
            
            if (processingInfo_ != null) {
                processingInfo_.setErrors(super.getErrorCount());
                processingInfo_.setWarnings(super.getWarningCount());
                // Elapsed time is stored in seconds, for example 2500 ms becomes 2.5.
                processingInfo_.setProcessingTime((System.currentTimeMillis() - start)/1000.0);
            }
            if (!isPreProcess) {
            	// Restores the editability that was forced to true at the start of the creation
            	// pass.
            	dataProvider_.setElementsEditable(origEditable);            
            }	
        }
		}
		catch (DAOProcessingException ex) {
			// The failure is rethrown unchecked, carrying only the message.
			preProcessSuccess_ = false;
			throw new RuntimeException(ex.getMessage());
		}
        // Returns the recorded elements, which in a validation pass is an empty list.
        return getCreatedObjects();
    }            
    
	/**
	 * Reads all currency codes from the provided input stream of the exchange rate file
	 * and maps each code to its value. The values are rescaled so that the workspace's
	 * base currency code has the value 1.
	 *    
	 * @param is - Input Stream for ISO Currency File.
	 * @param delimiter - delimiter within iso currency file
	 * 
	 * @return Map where key is the Currency Code and value is the ISO Currency Value. 
	 */
	private Map<String, Double> buildCurrencyMap(InputStream is, String delimiter) throws IOException,DAOProcessingException {
		// Used only to name the file in error messages.
		String fileURL = props_.getProperty(PROP_OPT_EXCHANGE_RATE_FILE_URL);
		
		Map<String, Double> currencyMap = new HashMap<String, Double>();
		String currentCurrencyCode; 
		double currentCurrencyValue; 
		Double currentCurrencyValue_Object, currentCurrencyValueRescaled;
		String baseCurrencyCode = workspace_.getBaseCurrencyCode();
		// -1.00 marks "base currency not seen yet"; a positive rate found for the base code
		// replaces it.
		double baseCurrencyFileValue = -1.00;
				
		int lineCount = 1;
		DelimitedLine line = null;
				
		// The rate column is parsed with the configured number format, and quoted cells use double
		// quotes.
		LineParser lp = new LineParser(is,null,numberPattern_);
		lp.setDelimiter(delimiter);
		lp.setTextQualifier("\"");
		
        while ((line = lp.getNextLine()) != null) {
			currentCurrencyCode = line.getCellTrim(ISO_CURRENCY_CODE_COLUMN);
			// When a code appears more than once, only its first line is used and later lines are
			// ignored.
			if (!currencyMap.containsKey(currentCurrencyCode)) {
				try {
					currentCurrencyValue = line.getCellAsDouble(CURRENCY_VALUE_COLUMN);
					currentCurrencyValue_Object = new Double(currentCurrencyValue);
					currencyMap.put(currentCurrencyCode, currentCurrencyValue_Object);
					// A non-positive rate is still stored in the map but marks the run as failed.
					if (currentCurrencyValue <= 0){
                		handleError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT, "Currency Code " + currentCurrencyCode + " must have a positive value" , lineCount, fileURL));
    					preProcessSuccess_ = false;
    				}
					// The workspace's base code is looked up exactly, case-sensitively, against
					// the trimmed code cell.
					if (currentCurrencyCode.equals(baseCurrencyCode)) {
						baseCurrencyFileValue = currentCurrencyValue;
					}
				}
				catch (NumberFormatException e) {
					// An unparsable rate adds no entry for that code and is logged as a warning,
					// yet it still fails the run.
					handleWarning("invalid capitalization value" + DAOMessages.getLineText(lineCount, fileURL));
					preProcessSuccess_ = false;
				}
				
			}
			lineCount++;	
		}
		
		// The base currency has to be present in the file for the rates to be rescaled.
		boolean foundBaseCurrency = (baseCurrencyFileValue != -1.00);
		// Rescaling divides every rate by the base currency's rate. For example, with base USD at
		// 2.0 and EUR at 1.8, the factor is 0.5, giving USD 1.0 and EUR 0.9.
		boolean valuesNeedRescaling = (baseCurrencyFileValue != 1.00);
	
		// rescale the values if the base currency was found and its value is not one
		if (foundBaseCurrency && valuesNeedRescaling) {
			
			Map<String, Double> currencyMapRescaled = new HashMap<String, Double>();
		
			Set<String> allCurrencyCodes = currencyMap.keySet();
			double rescaleFactor = 1.00/baseCurrencyFileValue;
			double valueBeforeRescaling, valueAfterRescaling;		
		
			for (Iterator<String> it = allCurrencyCodes.iterator(); it.hasNext();) {
				currentCurrencyCode = it.next();
				valueBeforeRescaling = currencyMap.get(currentCurrencyCode).doubleValue();
				valueAfterRescaling = valueBeforeRescaling * rescaleFactor;	
				currentCurrencyValueRescaled = new Double(valueAfterRescaling);
				currencyMapRescaled.put(currentCurrencyCode, currentCurrencyValueRescaled);
			}
			// The rescaled copy replaces the original map, so only rescaled values reach the
			// callers.
			currencyMap = currencyMapRescaled;	 
		}
		else if (!foundBaseCurrency) {
			// Without the base currency, the rates are returned unscaled after a fatal error has
			// been reported.
			this.preProcessSuccess_ = false;
			handleFatalError("File needs the base currency code \"" + baseCurrencyCode + "\" for file " + fileURL);
		}
				
		return currencyMap;
	}

	/** 
	 * Method that does the actual processing and creation of all the data and
	 * assets based on the settings for this DAO and passed in variables.
	 *      
	 * @param is - input stream to the file being read
	 * @param delimiter - delimiter within file
	 * @param isPreProcess - if this method is being called in preprocess
	 * @param currencyFileExists - if a currency file exists
	 * @param currencyMap - map of the currency codes from the exchange rate file
	 * @param priceGroup - group where price records are added to
	 * @param attributeDate - attribute date of the records being created
	 * @param createClassificationInfo - whether to create classification info
	 * @param priceGroupId - group id of prices
	 * 
	 */
	private Group parse(InputStream is, 
			 String delimiter, 
			 boolean isPreProcess, 
			 boolean currencyFileExists, 
			 Map<String,Double> currencyMap,
			 Group priceGroup, 
			 Date attributeDate,
			 boolean createClassificationInfo,
			 String priceGroupId) 
	throws IOException, IllegalArgumentException, DAOProcessingException {
	    
	    String currentAssetName; 
	    String unconvertedAssetValue;
	    Asset currentAsset;
	    double assetValue=0.00;
	    int lineNum;
	   	DelimitedLine line;
	   	
	   	ITextGroup localPricesTextGroup = null; 
	    // The local-prices attribute keeps each price as written in the file, before conversion,
	    // and is only built when an exchange-rate file is present.
	    String createLocalPricesTextAttributeProp = props_.getProperty(PROP_OPT_CREATE_LOCAL_PRICES);
	    if (createLocalPricesTextAttributeProp != null && createLocalPricesTextAttributeProp.equals("true")) {
	    	if (currencyFileExists) {
	    		localPricesTextGroup = createLocalPricesGroup(attributeDate, priceGroupId, isPreProcess);	
	    	}
	    	else if (isPreProcess){
				handleError("Cannot create \"Create Local Prices\" without \"Exchange Rate File\".");
	    	}
	    }
	    
	    ITextGroup assetCurrencyTextGroup = null;
	    String createAssetCurrencyTextAttributeProp = props_.getProperty(PROP_OPT_CREATE_ASSET_AND_CURRENCY_ATTRIBUTE);
	    // The currency attribute records each asset's currency code as text, under the same
	    // conditions as local prices.
	    if (createAssetCurrencyTextAttributeProp != null && createAssetCurrencyTextAttributeProp.equals("true")) {
	    	if (currencyFileExists) {
	    		assetCurrencyTextGroup = createAssetCurrencyGroup(attributeDate, priceGroupId, isPreProcess);	
	    	}
	    	else if (isPreProcess){
				handleError("Cannot create \"Currency Attribute\" without \"Exchange Rate File\".");
	    	}
	    }
	    
        // attempt to map assets when the MAP property is given
        AssetMap assetMap = super.getAssetMap(workspace_, PROP_OPT_USE_MAP, props_.getProperty(PROP_OPT_USE_MAP));
 
        // Warnings for assets missing from the workspace are raised only when
        // `ignore-missing-asset-warning` is exactly "false"; when the property is absent they are
        // not raised.
        boolean missingAssetWarn = false;
        
        String ignoreMissing = props_.getProperty(PROP_OPT_IGNORE_MAW);
        if (ignoreMissing != null) {
        	missingAssetWarn = ignoreMissing.equals("false");
        }
        
        String assetCurrencyCode;
        Double currentExchangeRate;
 	    
	    String fileURL = props_.getProperty(PROP_RES_PRICE_URL);
	    String identifierMap = props_.getProperty(PROP_OPT_USE_MAP);
	    
        // The price parser uses the same delimiter, quote character and number format as the
        // exchange-rate parser.
        LineParser lp = new LineParser(is,null,numberPattern_);
		lp.setDelimiter(delimiter);
		lp.setTextQualifier("\"");
	    
	    // Line numbers count every line, empty ones included, so messages match the line position
	    // in the file.
	    lineNum = 0;
	    
        // make code more efficient by only getting the debug value once
        boolean bDebug = isDebugEnabled();
        
        // go through all the data in the input file
        while ((line = lp.getNextLine()) != null) {
        	lineNum++;
        	
        	// check for empty line
        	if (line.getNumCells() == 0){
        		// Lines without cells are skipped silently.
        		continue;
        	}
       	
        	// Columns are: 0 asset identifier, 1 price, and 2 currency code when an exchange-rate
        	// file is used.
        	if (line.getNumCells() > 1) {
		        // get the asset name and the value to add
        		currentAssetName = line.getCellTrim(0);
        		// The raw text is kept for error messages and for the local-prices attribute.
        		unconvertedAssetValue = line.getCellTrim(1);
        		
        		try {
        			assetValue = line.getCellAsDouble(1);	
        		}
        		catch (NumberFormatException ne){
        			if (lineNum != 1) {
                        handleError(DAOMessages.getMessage(DAOMessages.INVALID_ASSET_VALUE, currentAssetName, unconvertedAssetValue, lineNum, fileURL));
                        continue;
        			}
        		}
        		
        		assetCurrencyCode = null;
        		
        		if (currencyFileExists) {
        			// When an exchange-rate file is given, every price line must carry a currency
        			// code known to the map.
        			assetCurrencyCode = line.getCellTrim(2);
	        		currentExchangeRate = currencyMap.get(assetCurrencyCode);
	        		if (currentExchangeRate == null) {
	        			preProcessSuccess_ = false;
	        			handleFatalError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT, "Currency Code " + assetCurrencyCode + " does not exist in the Exchange Rate File", lineNum, fileURL));    			
	        		}  
	        		// Converts the local price into the base currency; for example a price of 100
	        		// in EUR at a rescaled rate of 0.9 is stored as 90.
	        		assetValue = assetValue * currentExchangeRate;
        		}
        		
        		try {
        				currentAsset = null;
        				
        				if (isPreProcess) {
        					// Validation only checks that the asset can be found, or looked up
        					// when `lookup-missing-assets` is on, and records a failure if it
        					// cannot.
        					boolean assetAvailable = assetAvailable(workspace_, assetMap, delimiter, currentAssetName, lineNum, fileURL, this.lookupMissingAssets_, missingAssetWarn, identifierMap);
        					if (!assetAvailable) {
        						preProcessSuccess_ = false;
        					}
        				}
        				else {
        					// A null result means the asset could not be resolved; every later
        					// step on this line is then skipped.
        					currentAsset = retrieveAsset(workspace_, assetMap, delimiter, this.daoCalledWithoutPreProcess_, currentAssetName, lineNum, fileURL, this.lookupMissingAssets_, missingAssetWarn, identifierMap);
        					if (createClassificationInfo && currentAsset != null){
        						String postFixGroupName = "-" + priceGroupId;
        						// Matches the per-currency group built in `createDataElements`,
        						// for example "EUR-Px".
        						String currentSecuritiesGroupName = assetCurrencyCode + postFixGroupName;
        						Group currentSecurityGroup = workspace_.getGroup(currentSecuritiesGroupName);
        						currentSecurityGroup.setComposition(currentAsset, 1.00); 
        					}
        				}
        				
        				// Add to Currency Asset and Currency Attribute Timeseries if that Option is selected
        				if (assetCurrencyCode != null && assetCurrencyTextGroup != null && !isPreProcess && currentAsset != null) {
        					// Stores the currency code as text against the asset.
        					assetCurrencyTextGroup.setComposition(currentAsset, assetCurrencyCode);
        				}
        				// Add to LocalPrices Text Group if that option is selected
        				if (assetCurrencyCode != null &&  localPricesTextGroup != null && !isPreProcess && currentAsset != null) {
        					// Stores the unconverted price text, so the value the file gave
        					// survives the conversion.
        					localPricesTextGroup.setComposition(currentAsset, unconvertedAssetValue);
        				}
        				// Add to the regular coverage and Position Group
	                    if (!isPreProcess && currentAsset != null) {
	                        if (bDebug) debug("adding asset \"" + currentAssetName + "\" to group");
	                		// Stores the converted price in the main price group.
	                		priceGroup.setComposition(currentAsset, assetValue);	
	                    }
        		}
        		catch (NumberFormatException e) { 
        			// Number errors raised while storing values are reported only once across a
        			// validation run and its creation run.
        			if (isPreProcess || daoCalledWithoutPreProcess_) {
                        handleError(DAOMessages.getMessage(DAOMessages.INVALID_ASSET_VALUE, currentAssetName, unconvertedAssetValue, lineNum, fileURL));
    					preProcessSuccess_ = false;
        			}
        		}       		      	
        	}
        	else {
        		// A line with a single cell cannot hold both an identifier and a price, so it is
        		// reported as badly formatted.
        		if (isPreProcess || daoCalledWithoutPreProcess_) {
	        		handleError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT, lineNum, fileURL));
					preProcessSuccess_ = false;
        		}
        	}
        }
    	
		// In validation mode this is null, because no price group is created there.
		return priceGroup;
    }


	/*
	 * Creates a Text Group for Local Price Attribute
	 * 
	 */
	private ITextGroup createLocalPricesGroup(Date attributeDate, String priceGroupId, boolean isPreProcess) {
				
		// The identity follows the "LocalPrices-<group-id>" pattern.
		String localPricesTextGroupId = LOCAL_PRICES_GROUP_NAME + "-" + priceGroupId;
        
        TextGroup localPricesTextGroup = null;
        
		// A new group is only created outside validation; in validation an absent group returns
		// null without an error.
		if (workspace_.getGroup(localPricesTextGroupId) == null) {
			if (!isPreProcess) {
	            if (isDebugEnabled()) debug("adding LocalPrices group \"" + localPricesTextGroupId + "\" to workspace");
				
	            localPricesTextGroup = new TextGroup(workspace_, localPricesTextGroupId, LOCAL_PRICES_GROUP_DESC, attributeDate, Unit.TEXT);
	            createdObjects_.add(localPricesTextGroup);
			}
			else {
				if (isPreProcess && workspace_.getGroup(localPricesTextGroupId) != null) {
					preProcessSuccess_ = false;
					throw new IllegalArgumentException("Invalid identity \"" + localPricesTextGroupId + "\"");
				}
			}
	    }
        else {
	        // After a completed pass, an existing group is emptied and reused instead of rejected,
	        // so a rerun starts the attribute afresh.
	        if (creationDone_) {
    			localPricesTextGroup = (TextGroup)workspace_.getGroup(localPricesTextGroupId);		
    		 	// The assets are copied first so their compositions can be removed without
    		 	// changing the collection being iterated.
    		 	Set<Asset> assets = new HashSet<Asset>(localPricesTextGroup.getAssets());
    		 	Iterator<Asset> it = assets.iterator();
    		 	while (it.hasNext()) {
    		 		Asset a = it.next();
    		 		localPricesTextGroup.removeComposition(a);
				}	
    		}
	        else {
	            // Before any pass has completed, a clash with an existing group is fatal.
	            String message = "Non-unique identifier \"" + localPricesTextGroupId + "\"";
				preProcessSuccess_ = false;
				throw new IllegalArgumentException(message);	
	        }
        }
        return localPricesTextGroup;
	}
	
	/*
	 * Creates a Text Group Currency Attribute
	 * 
	 */
	private ITextGroup createAssetCurrencyGroup(Date attributeDate, String priceGroupId, boolean isPreProcess) {
		
		// Works like `createLocalPricesGroup`, using the identity "Currency-<group-id>".
		String assetCurrencyTextGroupId = ASSET_CURRENCY_GROUP_NAME + "-" + priceGroupId;
        
        TextGroup assetCurrencyTextGroup = null;
        
		// A new group is only created outside validation and is recorded for rollback.
		if (workspace_.getGroup(assetCurrencyTextGroupId) == null) {
			if (!isPreProcess) {
	            if (isDebugEnabled()) debug("adding Currency group \"" + assetCurrencyTextGroupId + "\" to workspace");     
	            assetCurrencyTextGroup = new TextGroup(workspace_, assetCurrencyTextGroupId, ASSET_CURRENCY_GROUP_DESC, attributeDate, Unit.TEXT);
	            createdObjects_.add(assetCurrencyTextGroup);

			}
			else {
				if (isPreProcess && workspace_.getGroup(assetCurrencyTextGroupId) != null) {
					preProcessSuccess_ = false;
					throw new IllegalArgumentException("Invalid identity \"" + assetCurrencyTextGroupId + "\"");
				}
			}
	    }
        else {
	        // Emptying and reusing an existing group only happens after a completed pass;
	        // otherwise the identity clash is fatal.
	        if (creationDone_) {
    			assetCurrencyTextGroup = (TextGroup)workspace_.getGroup(assetCurrencyTextGroupId);		
    		 	Set<Asset> assets = new HashSet<Asset>(assetCurrencyTextGroup.getAssets());
    		 	Iterator<Asset> it = assets.iterator();
    		 	while (it.hasNext()) {
    		 		Asset a = it.next();
    		 		assetCurrencyTextGroup.removeComposition(a);
				}	
    		}
	        else {
	            String message = "Non-unique identifier \"" + assetCurrencyTextGroupId + "\"";
				preProcessSuccess_ = false;
				throw new IllegalArgumentException(message);	
	        }
        }
        return assetCurrencyTextGroup;
	}

	/*
	 * Creates  a group for all the prices
	 * 
	 */
	private Group createPriceGroup(Date attributeDate, String priceGroupId, boolean isPreProcess) {
		
        // The description is optional and may be null.
        String priceGroupDescription = props_.getProperty(PROP_OPT_DESC);
        
        Group priceGroup = null;

        // The price group's identity is the group id itself, with no suffix.
        if (workspace_.getGroup(priceGroupId) == null) {
        	if (!isPreProcess) {
	            if (isDebugEnabled()) debug("adding price group \"" + priceGroupId + "\" to workspace");
		        // Uses the price unit and the optional attribute date, which is null when no date,
		        // or an unparsable one, was given.
		        priceGroup = new SimpleGroup(workspace_, priceGroupId, priceGroupDescription, attributeDate, Unit.PRICE);
		        createdObjects_.add(priceGroup);
        	}
        	else {
				if (isPreProcess && workspace_.getGroup(priceGroupId) != null) {
					preProcessSuccess_ = false;
					throw new IllegalArgumentException("Invalid identity \"" + priceGroupId + "\"");
				}
			}
        }
		else {
        	// After a completed pass, the existing price group is emptied and refilled instead of
        	// rejected.
        	if (creationDone_) {
	        	priceGroup = workspace_.getGroup(priceGroupId);	
    		 	// The assets are copied before removal so the group's own collection is not
    		 	// changed mid-iteration.
    		 	Set<Asset> assets = new HashSet<Asset>(priceGroup.getAssets());
    		 	Iterator<Asset> it = assets.iterator();
    		 	while (it.hasNext()) {
    		 		Asset a = it.next();
    		 		priceGroup.removeComposition(a);
				}	
        	}
        	else {
	            // Before any pass has completed, an existing group with this id is fatal.
	            String message = "Non-unique identifier \"" + priceGroupId + "\"";
				preProcessSuccess_ = false;
				throw new IllegalArgumentException(message);	
        	}
        }
        return priceGroup;
	}
	
    /**
     * Loading and unloading need no work, because the data is held in the groups created in the
     * workspace.
     */
    public void loadProvider(Workspace ws) {
    	// do nothing
    }
    
    public void unloadProvider() {
    	// do nothing
    }

    /**
     * Null until `process` has run.
     */
    public ExternalReference getExternalReference() {
    	return daoRef_;
    }
    
    public DataProvider getDataProvider() {
    	return dataProvider_;
    }
    
	/**
	 * Data is loaded once from the file; refreshing it is not offered.
	 */
	public boolean isRefreshSupported() {
		return false;
	}

	public void setProperties(Properties props) {
		// Passing the properties to the `Properties` constructor makes them the defaults of a new
		// empty instance rather than copying them, so later changes to the caller's object still
		// show through `getProperty`.
		props_ = new Properties(props);
		if (daoRef_ != null) {
			daoRef_.setReferenceProperties(props_);
		}		
	}
}
