/*
 * Turns a workspace account into a composite asset priced in a chosen price group, driven by
 * string properties whose types and labels are registered with the base processor. preProcess, or
 * createDataElements when preProcess was never called, resolves the price group and account and
 * reads the adjustment type, scale value and price into fields. process builds a reference from
 * the properties and registers a data provider wrapping this object with the workspace.
 * createDataElements then asks the account for the composite asset, adds it to the maps and
 * records it as the created object.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.InLineDAOProcessor;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Build composite asset based on account composition.
 *
 */
public class AccountCompositeDAO extends InLineDAOProcessor implements
		CompositeProvider {

	public final static String PROP_REQ_ASSET_ID = "asset-id";

	public final static String PROP_REQ_ASSET_PRICE = "asset-price";

	public final static String PROP_REQ_PRICE_GROUP = "price-group";

	public final static String PROP_REQ_ACCOUNT = "account";	
	
	public final static String PROP_REQ_COMPOSITE_SCALE_VALUE = "composite-scale-value";
	
	public final static String PROP_REQ_COMPOSITE_ADJ_TYPE = "composite-adjustment-type";

	public final static String PROP_OPT_ASSET_DESC = "asset-desc";

	public final static String PROP_OPT_SAVE_REFERENCE = "save-reference";

	public final static String PROP_OPT_EDITABLE = "editable";

	/**
	 * Maps each property key to the type the base class validates it against; filled once in the
	 * static block below and shared by every instance.
	 */
	private final static Map<String, DAOPropertyType> propTypes = new HashMap<String, DAOPropertyType>();

	/**
	 * Display labels for required and optional keys, kept in insertion order by LinkedHashMap; the
	 * result map stays empty.
	 */
	private final static Map<String, String> propsReq, propsRes, propsOpt;

	private Properties props_;

	private Workspace ws_;

	private ProcessingInfo pi_;

	private DAOReference daoRef_;

	private SimpleDataProvider dataProvider_;

	private boolean editable_ = true;

	/**
	 * Cleared by any failed check in validateInput and returned by preProcess; nothing sets it
	 * back to true.
	 */
	private boolean preProcessSuccess = true;
	
    /**
     * Set false once preProcess runs, so createDataElements validates itself only when the fields
     * would otherwise never have been filled.
     */
    boolean daoCalledWithoutPreProcess_ = true;

	static {
		propTypes.put(PROP_REQ_ASSET_ID,
				DAOPropertyType.DefaultTypes.IDENTITY_STRING);
		propTypes.put(PROP_REQ_ASSET_PRICE,
				DAOPropertyType.DefaultTypes.POSITIVE_NONZERO_DOUBLE);
		propTypes.put(PROP_REQ_PRICE_GROUP,
				DAOPropertyType.DefaultTypes.PRICE_SIMPLE_GROUP);
		propTypes.put(PROP_REQ_ACCOUNT,
				DAOPropertyType.DefaultTypes.ACCOUNT);
		propTypes.put(PROP_REQ_COMPOSITE_ADJ_TYPE, DAOPropertyType.DefaultTypes.COMPOSITE_ADJUSTMENT_TYPE);
		propTypes.put(PROP_REQ_COMPOSITE_SCALE_VALUE,
				DAOPropertyType.DefaultTypes.ANY_DOUBLE_DEFAULT_1);
		propTypes.put(PROP_OPT_ASSET_DESC,
				DAOPropertyType.DefaultTypes.ANY_STRING);
		propTypes.put(PROP_OPT_SAVE_REFERENCE,
				DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_EDITABLE,
				DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
	}

	static {
		propsRes = new LinkedHashMap<String, String>();
		propsReq = new LinkedHashMap<String, String>();
		propsReq.put(PROP_REQ_ASSET_ID, "Composite Asset Name");
		propsReq.put(PROP_REQ_PRICE_GROUP, "Price Attribute");
		propsReq.put(PROP_REQ_ACCOUNT, "Account");
		propsReq.put(PROP_REQ_ASSET_PRICE, "Composite Asset Price");
		propsReq.put(PROP_REQ_COMPOSITE_ADJ_TYPE, "Composite Asset Adjustment type");
		propsReq.put(PROP_REQ_COMPOSITE_SCALE_VALUE, "Scale Value");
		propsOpt = new LinkedHashMap<String, String>();
		propsOpt.put(PROP_OPT_ASSET_DESC, "Asset Description");
		propsOpt.put(PROP_OPT_SAVE_REFERENCE, "Save Reference");
		propsOpt.put(PROP_OPT_EDITABLE, "Editable");
	}

	/**
	 * This element does not support rollback.
	 */
	 public boolean supportsRollBack() { return false; }

	public AccountCompositeDAO() {
		super(propTypes, propsReq, propsRes, propsOpt);
	}

	/**
	 * Null until createDataElements runs, so getCreatedObjects falls back to the base class list
	 * before then.
	 */
	private List<WorkspaceElement> createdObjects = null;

	@Override
	public List<WorkspaceElement> getCreatedObjects() {
		return createdObjects == null ? super.getCreatedObjects()
				: createdObjects;
	}

	private Account acc_;

	private Group prices_;	
	
	private double scaleValue_;

	private String propAdjustmentType_;
	
	private double assetPrice_;	
	

    /**
     * Stores its arguments, validates them and returns whether every check passed. In every
     * outcome the finally block copies the base class error and warning counts to the processing
     * info when one is given. A processing exception marks the run as failed and is rethrown
     * unchecked, keeping only its message.
     */
    public boolean preProcess( Properties props, Workspace ws, ProcessingInfo pi )    {
        daoCalledWithoutPreProcess_ = false;
		props_ = props;
		ws_ = ws;
		pi_ = pi;
		try {
			validateInput();	
		} catch(DAOProcessingException ex) {
			preProcessSuccess = false;
			throw new RuntimeException(ex.getMessage());
		} finally {
			if (pi_ != null) {
				pi_.setErrors(super.getErrorCount());
				pi_.setWarnings(super.getWarningCount());
			}
		}
		return preProcessSuccess;
	}

	private void validateInput() throws DAOProcessingException {
		System.currentTimeMillis();
		super.validateProperties(props_);
		if (pi_ != null) {
			setTargetLogger(pi_.getLogger());

		}
		// The counts that preProcess reports start from here, covering the workspace lookups and
		// value checks that follow.
		super.resetErrorWarningCount();

		// The price group must exist in the workspace and have editable values, since the
		// composite asset's price is added to it.
		prices_ = ws_.getGroup(props_.getProperty(PROP_REQ_PRICE_GROUP));
		if (prices_ == null) {
			handleInvalidProperty(PROP_REQ_PRICE_GROUP, "price group \""
					+ props_.getProperty(PROP_REQ_PRICE_GROUP)
					+ "\" not present in workspace");
			preProcessSuccess = false;
		}
		if(!prices_.isValuesEditable()){
			handleInvalidProperty(PROP_REQ_PRICE_GROUP, "Unable to add assets to the price group "+prices_.getIdentity()+".  The price group is not editable.");
			preProcessSuccess = false;			
		}
		
		acc_ =  ws_.getAccount(props_.getProperty(PROP_REQ_ACCOUNT));
		if (acc_ == null) {
			handleInvalidProperty(PROP_REQ_ACCOUNT, "account \""
					+ props_.getProperty(PROP_REQ_ACCOUNT)
					+ "\" not present in workspace");
			preProcessSuccess = false;
		}	
		
		// Read with a default of 1.0 when the property is absent.
		scaleValue_ = getValueOrDefault(props_.getProperty(PROP_REQ_COMPOSITE_SCALE_VALUE), 1.0);
		propAdjustmentType_ = props_.getProperty(PROP_REQ_COMPOSITE_ADJ_TYPE);
		// With a type given, SCALE_BY and SUM_TO treat a zero scale value as fatal, so SUM_TO with
		// scale 0 fails while other types accept 0. With no type, SCALE_BY with scale 1 is used,
		// replacing any scale value read above.
		if(propAdjustmentType_!=null){
			if((propAdjustmentType_.equals(CompositeAsset.AdjustmentType.SCALE_BY.toString())||propAdjustmentType_.equals(CompositeAsset.AdjustmentType.SUM_TO.toString()))&&Unit.isZero(scaleValue_)){
				handleFatalError("The Scale Value cannot be zero for the selected Adjustment Type.");
				preProcessSuccess = false;
			}
		} else {
			propAdjustmentType_=CompositeAsset.AdjustmentType.SCALE_BY.toString();
			scaleValue_=1;
		}
		
		assetPrice_ = getValueOrZero(props_.getProperty(PROP_REQ_ASSET_PRICE));

	}

	/**
	 * Reads the editable flag: "true" in any case gives true, any other text gives false, and an
	 * absent property keeps the default true. It then builds the reference under this class name
	 * and registers a provider wrapping this object with the workspace.
	 */
	public void process(Properties props, Workspace ws, ProcessingInfo pi)
			throws DAOProcessingException {

		props_ = props;
		ws_ = ws;
		pi_ = pi;

		String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
		if (strEditable != null) {
			editable_ = strEditable.equalsIgnoreCase("true");
		}

		daoRef_ = new DAOReference(props_, getClass().getName(), false);
		dataProvider_ = new SimpleDataProvider(this, daoRef_, editable_, true);
		ws_.addDataProvider(dataProvider_);
	}

	/**
	 * Builds the composite asset from the validated fields, turning the adjustment type string
	 * back into the enum with valueOf. An IllegalArgumentException from valueOf or the account is
	 * reported through handleError and leaves the new list empty. A processing exception from
	 * validation is rethrown unchecked.
	 */
	@Override
	public Collection<WorkspaceElement> createDataElements() {
		try{
			if (daoCalledWithoutPreProcess_) {
				validateInput();
			}
			createdObjects = new ArrayList<WorkspaceElement>();
	
	    	try{	
				compAssetAccount = acc_.getAsCompositeAsset(props_.getProperty(PROP_REQ_ASSET_ID), 
						props_.getProperty(PROP_OPT_ASSET_DESC),prices_,CompositeAsset.AdjustmentType.valueOf(propAdjustmentType_),scaleValue_,assetPrice_);	
				compAssetAccount.addToAllMaps();
		        createdObjects.add(compAssetAccount);
	    	} catch (IllegalArgumentException iae){
	    		handleError(iae.getMessage());
	    	}
	        
		} catch (DAOProcessingException e) {
			throw new RuntimeException(e.getMessage());
		}	
		// Returns the fresh list, which holds the one asset or, after an error, nothing.
		return getCreatedObjects();		
	}
	
	private CompositeAsset compAssetAccount;

	public ExternalReference getExternalReference() {
		return daoRef_;
	}

	public DataProvider getDataProvider() {
		return dataProvider_;
	}

	@Override
	public void setProcessingInfo(ProcessingInfo pi) {
		pi_ = pi;
	}

	/**
	 * Stores a new Properties object that uses the given ones as defaults, and hands it to the
	 * reference when process has already created one.
	 */
	@Override
	public void setProperties(Properties props) {
		props_ = new Properties(props);
		if (daoRef_ != null) {
			daoRef_.setReferenceProperties(props_);
		}
	}

}
