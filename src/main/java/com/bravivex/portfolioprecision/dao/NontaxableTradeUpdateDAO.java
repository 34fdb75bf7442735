package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.NontaxableHoldings;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOProcessor;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.InLineDAOProcessor;
import com.bravivex.portfolioprecision.io.dao.xml.XmlConstraintsDAO;
import com.bravivex.portfolioprecision.io.xml.WorkspaceReader;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.txt.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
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
import java.util.StringTokenizer;

/**
 * Request mapping embedded delimited file formatted trades onto the holdings of a source account,
 * producing a Non-Taxable account with optional rebalancing criteria in addition to the assets.
 * 
 */
public class NontaxableTradeUpdateDAO extends InLineDAOProcessor {

	/**
	 * property defining source account id whose holdings the trades are applied to (required)
	 */
	public static final String PROP_REQ_SRC_ACCOUNT_ID = "source-account-id";
	/**
	 * property defining target account id (required)
	 */
	public static final String PROP_REQ_TRG_ACCOUNT_ID = "target-account-id";
	/**
	 * property defining delimiter character between columns (required)
	 */
	public static final String PROP_REQ_DELIMITER = "delimiter";
	/**
	 * property defining whether default reference size should be used (required)
	 */
	public static final String PROP_REQ_USE_DEF_REF_SIZE = "use-default-reference-size";
	/**
	 * property defining whether default budget value should be used (required)
	 */
	public static final String PROP_REQ_USE_DEF_BUD_VAL = "use-default-budget-value";
	/**
	 * property defining trades text file url (required)
	 */
	public static final String PROP_RES_URL = "url-trades";

	/**
	 * property defining on error behavior (optional)
	 */
	public static final String PROP_OPT_ON_ERROR = "on-error";
	/**
	 * property defining asset mapping used (optional)
	 */
	public static final String PROP_OPT_USE_MAP = "use-map";
	/**
	 * property defining target account description (optional)
	 */
	public static final String PROP_OPT_DESC = "desc";
	/**
	 * property defining target account date (optional)
	 */
	public static final String PROP_OPT_DATE = "date";
	/**
	 * property defining compliance resource uri for target account creation (optional)
	 */
	public static final String PROP_OPT_URL_COMPL = "url-compliance";
	/**
	 * property defining reference value type (optional)
	 */
	public static final String PROP_OPT_REF_VAL_TYPE = "reference-value-type";
	/**
	 * property defining group for price, used when reference value type is long value, short value or absolute value
	 * and the default reference size is not used; the default price group is used when absent (optional)
	 */
	public static final String PROP_OPT_PRICE = "price";
	/**
	 * property defining reference size, used if reference value type = "Specific Reference Size" and use default reference size = false (optional)
	 */
	public static final String PROP_OPT_REF_SIZE = "reference-size";
	/**
	 * property defining budget value, used if use default budget value = false (optional)
	 */
	public static final String PROP_OPT_BUD_VAL = "budget-value";

	/**
	 * property defining alpha group in rebalance defaults (optional)
	 */
	public static final String PROP_OPT_REB_DEF_ALPHA = "rebalancing_defaults-alpha";
	/**
	 * property defining beta group in rebalance defaults (optional)
	 */
	public static final String PROP_OPT_REB_DEF_BETA = "rebalancing_defaults-beta";
	/**
	 * property defining benchmark in rebalance defaults (optional)
	 */
	public static final String PROP_OPT_REB_DEF_BENCHMARK = "rebalancing_defaults-benchmark";
	/**
	 * property defining lot sizes group in rebalance defaults (optional)
	 */
	public static final String PROP_OPT_REB_DEF_LOT_SIZES = "rebalancing_defaults-lot-sizes";
	/**
	 * property defining whether to use default round lot size in rebalance defaults, default value is "false" (optional)
	 */
	public static final String PROP_OPT_USE_DEF_ROUND_LOT_SIZE = "use-default-round-lot-size";
	/**
	 * property defining round lot size in rebalance defaults (optional)
	 */
	public static final String PROP_OPT_REB_DEF_ROUND_LOT_SIZE = "rebalancing_defaults-round-lot-size";
	/**
	 * property defining risk model in rebalance defaults (optional)
	 */
	public static final String PROP_OPT_REB_DEF_RISK_MODEL = "rebalancing_defaults-risk-model";
	/**
	 * property defining cost model in rebalance defaults (optional)
	 */
	public static final String PROP_OPT_REB_DEF_COST_MODEL = "rebalancing_defaults-cost-model";

	/**
	 * property defining whether to suppress warnings for trades in the text file for assets not found in the workspace (optional)
	 */
	public static final String PROP_OPT_IGNORE_MAW = "ignore-missing-asset-warning";
	/**
	 * property defining whether to track the use of external references. If set to true, the external reference will be associated
	 * with objects decended from this dao when the workspace is stored to an xml file. If set to false it will not.(optional)
	 */
	public static final String PROP_OPT_SAVE_REFERENCE = "save-reference";
	/**
	 * property defining whether to allow editing of accounts produced from this DAO. (optional)
	 */
	public static final String PROP_OPT_EDITABLE = "editable";
	/**
	 * property defining whether assets not directly found in the workspace should be looked up. (optional)
	 */
	public static final String PROP_OPT_LOOKUP_MISSING_ASSETS = "lookup-missing-assets";
	
	public static final String PROP_OPT_HTTP_AUTHENTICATION = "http-authentication";
	public static final String PROP_OPT_HTTP_USER = "http-username";
	public static final String PROP_OPT_HTTP_PASSWORD = "http-password";
	public static final String PROP_OPT_HTTP_HEADERS = "http-headers";
	
	private static final Map propTypes = new HashMap();
	private static final Map propsReq;
	private static final Map propsRes;
	private static final Map propsOpt;

	static {
		// Keys repeat the PROP_ constant values. The repeated puts for "on-error" and "use-map"
		// store the same type again and change nothing.
		propTypes.put("url-trades", DAOPropertyType.DefaultTypes.URL);
		propTypes.put("on-error", DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
		propTypes.put( "use-map", DAOPropertyType.DefaultTypes.ASSET_MAP );
		propTypes.put("source-account-id", DAOPropertyType.DefaultTypes.ACCOUNT);
		propTypes.put("target-account-id", DAOPropertyType.DefaultTypes.IDENTITY_STRING);
		propTypes.put("delimiter", DAOPropertyType.DefaultTypes.DELIMITER);
		propTypes.put("use-default-reference-size", DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put("use-default-budget-value", DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put("desc", DAOPropertyType.DefaultTypes.ANY_STRING);
		propTypes.put("date", DAOPropertyType.DefaultTypes.DATE);
		propTypes.put("use-map", DAOPropertyType.DefaultTypes.ASSET_MAP);
		propTypes.put("url-compliance", DAOPropertyType.DefaultTypes.URL);
		propTypes.put("reference-value-type", DAOPropertyType.DefaultTypes.REFERENCE_VALUE_TYPE);
		propTypes.put("price", DAOPropertyType.DefaultTypes.PRICE_GROUP);
		propTypes.put("reference-size", DAOPropertyType.DefaultTypes.POSITIVE_NONZERO_DOUBLE);
		propTypes.put("budget-value", DAOPropertyType.DefaultTypes.ANY_DOUBLE);
		propTypes.put("rebalancing_defaults-alpha", DAOPropertyType.DefaultTypes.REB_DEF_ALPHA_GROUP);
		propTypes.put("rebalancing_defaults-beta", DAOPropertyType.DefaultTypes.REB_DEF_BETA_GROUP);		
		propTypes.put("rebalancing_defaults-benchmark", DAOPropertyType.DefaultTypes.REB_DEF_BENCHMARK);
		propTypes.put("rebalancing_defaults-lot-sizes", DAOPropertyType.DefaultTypes.REB_DEF_LOT_SIZES_GROUP);
		propTypes.put("use-default-round-lot-size", DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put("rebalancing_defaults-round-lot-size", DAOPropertyType.DefaultTypes.POSITIVE_INTEGER);
		propTypes.put("rebalancing_defaults-risk-model", DAOPropertyType.DefaultTypes.REB_DEF_RISK_MODEL);
		propTypes.put("rebalancing_defaults-cost-model", DAOPropertyType.DefaultTypes.REB_DEF_COST_MODEL);
		propTypes.put("on-error", DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
		propTypes.put("ignore-missing-asset-warning", DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
		propTypes.put("save-reference", DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put("editable", DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put("lookup-missing-assets", DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put("http-authentication", DAOPropertyType.DefaultTypes.HTTP_AUTH);
		propTypes.put("http-username", DAOPropertyType.DefaultTypes.ANY_STRING);
		propTypes.put("http-password", DAOPropertyType.DefaultTypes.HTTP_PWD);
		propTypes.put("http-headers", DAOPropertyType.DefaultTypes.ANY_STRING);

		// LinkedHashMap keeps these entries in insertion order.
		propsRes = new LinkedHashMap();
		propsRes.put("url-trades", "Trades URL");

		propsReq = new LinkedHashMap();
		propsReq.put("source-account-id", "Source Account Name");
		propsReq.put("target-account-id", "Target Account Name");
		propsReq.put("delimiter", "Text Delimiter");
		propsReq.put("use-default-reference-size", "Use Default Reference Size (Net Value)");
		propsReq.put("use-default-budget-value", "Use Default Budget Value (Net Value)");

		propsOpt = new LinkedHashMap();
		propsOpt.put("on-error", "Error Action");
		propsOpt.put("use-map", "Identifier Map");
		propsOpt.put("desc", "Account Description");
		propsOpt.put("date", "Account Date");
		propsOpt.put("url-compliance", "Compliance Resource Location");
		propsOpt.put("reference-value-type", "Reference Value Type");
		propsOpt.put("price", "Price");
		propsOpt.put("reference-size", "Specific Reference Size");
		propsOpt.put("budget-value", "Specific Budget Value");
		propsOpt.put("rebalancing_defaults-alpha", "Rebalancing Defaults - Alphas");
		propsOpt.put("rebalancing_defaults-beta", "Rebalancing Defaults - Betas");
		propsOpt.put("rebalancing_defaults-benchmark", "Rebalancing Defaults - Benchmark");
		propsOpt.put("rebalancing_defaults-lot-sizes", "Rebalancing Defaults - Lot Sizes");
		propsOpt.put("use-default-round-lot-size", "Use Default Value for Round Lot Size");
		propsOpt.put("rebalancing_defaults-round-lot-size", "Rebalancing Defaults - Round Lot Size");
		propsOpt.put("rebalancing_defaults-risk-model", "Rebalancing Defaults - Risk Model");
		propsOpt.put("rebalancing_defaults-cost-model", "Rebalancing Defaults - Transaction Cost Model");
		propsOpt.put("ignore-missing-asset-warning", "Ignore Warnings For Assets Not In Workspace");
		propsOpt.put("save-reference", "Save Reference");
		propsOpt.put("editable", "Editable");
		propsOpt.put("lookup-missing-assets", "Lookup Missing Assets");
		propsOpt.put("http-authentication", "Http Authentication Type");
		propsOpt.put("http-username", "Http User Name");
		propsOpt.put("http-password", "Http Password");
		propsOpt.put("http-headers", "Http Headers");
	}
	
	private boolean hasCompliance = false;
	private Account targetAccount;
	private Account sourceAccount;
	private Properties props_;

	private boolean editable_ = true;

	private boolean lookupMissingAssets_ = false;

	private boolean creationDone_ = false;

	private boolean missingAssetWarn = true;

	private DAOReference daoRef_;

	private SimpleDataProvider dataProvider_;

	private Workspace ws_;

	private ProcessingInfo pi_;

	/**
	 * Default constructor. Registers the property types and the
	 * required, resource and optional properties of this DAO.
	 */
    public NontaxableTradeUpdateDAO() {
        super(NontaxableTradeUpdateDAO.propTypes, NontaxableTradeUpdateDAO.propsReq, NontaxableTradeUpdateDAO.propsRes, NontaxableTradeUpdateDAO.propsOpt);
    }

    /**
     * @see DAOProcessor#supportsRollBack()
     */
	public boolean supportsRollBack() {
		return true;
	}

    /**
     * @see DAOProcessor#rollBack()
     */
	public void rollBack() {
		if( targetAccount != null && targetAccount.isValid() ) {
			boolean origEditable = this.editable_;
			// The account must be editable to be destroyed. The configured flag is restored
			// afterwards.
			dataProvider_.setElementsEditable(true);
			targetAccount.destroy();
			targetAccount = null;
			dataProvider_.setElementsEditable(origEditable);
			// The provider registered in process() is removed so that a rolled-back run leaves
			// nothing in the workspace.
			ws_.removeDataProvider(dataProvider_);
		}
	}

	/**
	 * @see DAOProcessor#getCreatedObjects()
	 */
	public List getCreatedObjects() {
		// When a valid target account exists, it is the only created object reported. Otherwise
		// the base class list is returned.
		List l = super.getCreatedObjects();
		if(targetAccount != null && targetAccount.isValid() ) {
			l = new ArrayList();
			l.add(targetAccount);
		}
		return l;
	}

    /**
     * Stores the configuration, reads the lookup and editable flags
     * and registers the data provider with the workspace.
     * @see DAOProcessor#process(Properties, Workspace, ProcessingInfo)
     */
	@Override
    public void process(Properties props, Workspace ws, ProcessingInfo pi) {
		props_ = props;
		ws_ = ws;
		pi_ = pi;

		String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
		if (strLMS != null) {
			// Only "true" (ignoring case) enables lookup. Any other value disables it.
			lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");
		}

		String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
		if (strEditable != null) {
			// Only "true" (ignoring case) keeps the produced elements editable. Any other value
			// makes them read-only.
			editable_ = strEditable.equalsIgnoreCase("true");
		}

		daoRef_ = new DAOReference(props_,this.getClass().getName(),false);
		dataProvider_ = new SimpleDataProvider(this, daoRef_, editable_,true);
		// The provider is registered before creation so that rollBack() and getDataProvider() have
		// it available.
		ws_.addDataProvider(dataProvider_);
	}

    /**
     * Applies the trades from the configured resource to the holdings of the source account
     * and creates (or updates) the target account with them and the rebalancing defaults.
     * @see DAOProcessor#createDataElements()
     */
	public Collection createDataElements()  {
    	try {
    		long start = System.currentTimeMillis();

    		// Cleared so a failed run does not report the account of an earlier run as created.
    		targetAccount = null;

    		String targetAccountId = null;
    		String sourceAccountId = null;

    		super.resetErrorWarningCount();
    		super.validateProperties(props_);
    		if( pi_ != null ) {
    			setTargetLogger(pi_.getLogger());
    		}

    		InputStream is = null;
    		double refSize = 1.0;
    		double budValue = 0.0;
    		boolean useDefaultRefSize = true;
    		boolean useDefaultBudValue = true;

    		String ignoreMissing = props_.getProperty(PROP_OPT_IGNORE_MAW);
    		if( ignoreMissing != null) {
    			// Warnings stay on only for the exact string "false". Any other given value,
    			// including "FALSE", suppresses them.
    			missingAssetWarn = ignoreMissing.equals("false");
    		}

    		boolean origEditable = this.editable_;
    		// Elements are made editable for the duration of creation and restored in the finally
    		// block, even when the DAO is configured non-editable.
    		dataProvider_.setElementsEditable(true);

    		try {

    			targetAccountId = props_.getProperty(PROP_REQ_TRG_ACCOUNT_ID);
    			sourceAccountId = props_.getProperty(PROP_REQ_SRC_ACCOUNT_ID);
    			sourceAccount = ws_.getAccount(sourceAccountId);
    			if( sourceAccount == null ) {
    				handleInvalidProperty(PROP_REQ_SRC_ACCOUNT_ID, "no such account in workspace");
    			}

    			String delimiter = props_.getProperty(PROP_REQ_DELIMITER);
    			String udrs = props_.getProperty(PROP_REQ_USE_DEF_REF_SIZE);
    			if( udrs != null) {
    				// Any value other than "false" (ignoring case) keeps the default reference
    				// size.
    				useDefaultRefSize = !udrs.equalsIgnoreCase("false");
    			}
    			String udbv = props_.getProperty(PROP_REQ_USE_DEF_BUD_VAL);
    			if( udbv != null) {
    				useDefaultBudValue = !udbv.equalsIgnoreCase("false");
    			}

    			String desc = props_.getProperty(PROP_OPT_DESC);

    			super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));
    			AssetMap map = super.getAssetMap(ws_,PROP_OPT_USE_MAP, props_.getProperty(PROP_OPT_USE_MAP));

    			//getting reference and budget sizes
    			refSize = getValueOrZero(props_.getProperty(PROP_OPT_REF_SIZE));

    			budValue = getValueOrZero(props_.getProperty(PROP_OPT_BUD_VAL));

    			String refSizeType = props_.getProperty(PROP_OPT_REF_VAL_TYPE);
    			// With the default type, the configured reference-size value is used as is,
    			// because none of the branches below replace it.
    			if( refSizeType == null ) {
    				refSizeType = "Specific Reference Size";
    			}

    			Date d = null;
    			String dateString = props_.getProperty(PROP_OPT_DATE);

    			if( dateString != null ) {
    				try {
    					d = DAOPropertyType.DEFAULT_DATE_FORMAT.parse(dateString);
    				}
    				catch( Exception e ) {
    					if( pi_ != null ) {
    						pi_.getLogger().debug(e.getMessage());
    					}
    				}
    			}

    			String resource = props_.getProperty(PROP_RES_URL);
    			// An external location is opened with compression auto-detection. Without one, the
    			// trades must be embedded in the DAO itself.
    			if (resource != null) {
    				is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_RES_URL);
    			} else {
    				is = super.getInputStream(PROP_RES_URL);
    				if( is == null ) {
        				handleInvalidProperty(PROP_RES_URL, "invalid internal resource");
    				} else {
    					// Marks the reference as inline so the embedded trades are tied to this
    					// DAO rather than to an external location.
    					daoRef_.setInlineResource(true);
    				}
    			}

    			notifyPropertyResourceAccess(PROP_RES_URL, resource);

    			Holdings h =parse(is, ws_, map, delimiter, sourceAccount);
    			String compliance = props_.getProperty(PROP_OPT_URL_COMPL);
    			// A new account is built only when the target id is free. An existing id is
    			// accepted only after an earlier run of this DAO succeeded.
    			if(ws_.getAccount(targetAccountId) == null )
    			{
    				// An empty compliance location is treated the same as an absent one.
    				hasCompliance = compliance != null && !compliance.equals("");

    				if( hasCompliance ) {
    					if (this.isDebugEnabled()) {
    						debug("loading compliance:" + compliance);
    					}

    					ComplianceAccount complianceAccount = new ComplianceAccount(ws_, targetAccountId, desc, d, h);
    					targetAccount = complianceAccount;

    					notifyPropertyResourceAccess(PROP_OPT_URL_COMPL, compliance);

    					// create dao processor
    					WorkspaceReader wsr = new WorkspaceReader();
    					DAOProcessor constrDao = new XmlConstraintsDAO(wsr.getXMLReader(),wsr.getClassLoader());
    					if( pi_ != null ) {
    						constrDao.setTargetLogger(pi_.getLogger());
    					}

    					Properties props = new Properties();
    					// Converting through URL rejects a malformed location with
    					// MalformedURLException, an IOException, which is reported as a fatal
    					// error.
    					props.setProperty("url", new URL(compliance).toExternalForm());

    					// set up property for dao provider
    					props.setProperty("account-id",complianceAccount.getIdentity());

    					// The nested constraints DAO fetches the compliance resource with the same
    					// HTTP credentials and headers as this DAO.
    					InLineDAOProcessor.addHttpAuthenticationProps(props, props_);

    					// build constraints for portfolio-compliance account just created
    					constrDao.process(props, (complianceAccount).getWorkspace(), pi_);
    				}
    				else {
    					targetAccount = new Account(ws_, targetAccountId, desc, d, h);
    				}
    			}
    			else {
    				// an existing account may only be reused after an earlier successful creation; its holdings are replaced
    				if( !creationDone_)
    				{
    					String message = "Non-unique identifier \""+targetAccountId+"\"";
    					throw new IllegalArgumentException(message);
    				}

    				// On reuse, only the holdings are replaced here. The budget, reference size
    				// and rebalancing defaults below are applied again from the current
    				// properties.
    				targetAccount = ws_.getAccount(targetAccountId);
    				targetAccount.setHoldings(h);
    			}

    			String prices = props_.getProperty(PROP_OPT_PRICE);

    			Group priceGroup = null;
    			if (prices != null) {
    				priceGroup = ws_.getGroup(prices);
    			} else {
    				priceGroup = ws_.getDefaultPriceGroup();
    			}
				
				// A budget value is set only when the default budget is switched off.
				if( !useDefaultBudValue) {
					targetAccount.setBudgetSize(budValue);
				}

				if( !useDefaultRefSize) {
					try {
						if( refSizeType.equals("Long Value")) {
							refSize = targetAccount.getLongValue(priceGroup);
						}
						else if( refSizeType.equals("Short Value")) {
							refSize = targetAccount.getShortValue(priceGroup);
						}
						else if( refSizeType.equals("Absolute Value")) {
							// The absolute reference size is the sum of the long value and the
							// short value taken from the same price group.
							refSize = targetAccount.getLongValue(priceGroup)+targetAccount.getShortValue(priceGroup);
						}

						targetAccount.setReferenceSize(refSize);
					}
					catch( Exception e) {
						// A failure computing or setting the reference size is fatal.
						handleFatalError(e.getMessage());
                	}
				}

				String alpha = props_.getProperty(PROP_OPT_REB_DEF_ALPHA);
				if( alpha != null ) {
					targetAccount.setAlphaGroup(ws_.getGroup(alpha));
				}

				String beta = props_.getProperty(PROP_OPT_REB_DEF_BETA);
				if( beta != null ) {
					targetAccount.setBetaGroup(ws_.getGroup(beta));
				}

				String benchmark = props_.getProperty(PROP_OPT_REB_DEF_BENCHMARK);
				if( benchmark != null ) {
					targetAccount.setBenchmark(ws_.getGroup(benchmark));
				}

				String lotSizes = props_.getProperty(PROP_OPT_REB_DEF_LOT_SIZES);
				if( lotSizes != null ) {
					targetAccount.setRoundLotGroup(ws_.getGroup(lotSizes));
				}

				boolean useDefaultRoundLotSize = "true".equalsIgnoreCase(props_.getProperty(NontaxableTradeUpdateDAO.PROP_OPT_USE_DEF_ROUND_LOT_SIZE));
				String roundLotSize = props_.getProperty(NontaxableTradeUpdateDAO.PROP_OPT_REB_DEF_ROUND_LOT_SIZE);
				// Integer.parseInt is given the untrimmed value, so " 5" throws
				// NumberFormatException. That exception is an IllegalArgumentException and ends
				// the run as a fatal error.
				if (!useDefaultRoundLotSize && roundLotSize != null && !"".equals(roundLotSize.trim())) {
					targetAccount.setRoundLotSize(Integer.parseInt(roundLotSize));
				}

				String riskModel = props_.getProperty(PROP_OPT_REB_DEF_RISK_MODEL);
				if( riskModel != null ) {
					targetAccount.setRiskModel(ws_.getRiskModel(riskModel));
				}

				String costModel = props_.getProperty(PROP_OPT_REB_DEF_COST_MODEL);
				if( costModel != null ) {
					targetAccount.setTransactionCostModel(ws_.getTransactionCostModel(costModel));
				}

				// This flag permits a later run to reuse the target account instead of rejecting
				// its id as non-unique.
				this.creationDone_ = true;
    		}
    		catch( IOException e ) {
    			handleFatalError(e.getMessage());
    		}
    		catch( IllegalArgumentException e ) {
    			handleFatalError(e.getMessage());
    		}
    		finally
    		{
    			// The stream is closed on every path. A close failure is reported as fatal.
    			if( is != null  )
    			{
    				try
    				{
    					is.close();
    				}
    				catch( IOException ioe )
    				{
    					handleFatalError(ioe.getMessage());
    				}
    			}

    			if( pi_ != null ) {
    				pi_.setErrors(super.getErrorCount());
    				pi_.setWarnings(super.getWarningCount());
    				// Elapsed time is stored in seconds, for example 2500 ms becomes 2.5.
    				pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000.0);
    			}
    			dataProvider_.setElementsEditable(origEditable);
    		}
    	}
        catch (DAOProcessingException ex) {
            // Only the message of the processing exception is kept. Its stack trace is not
            // chained.
            throw new RuntimeException(ex.getMessage());
        }

		return getCreatedObjects();
	}

	/**
	 * Parse trades file and apply the trades to the given holdings.
	 *
	 * @param is
	 *            input stream used for parsing
	 * @param ws
	 *            workspace
	 * @param map
	 *            asset map
	 * @param delimiter
	 *            delimiter used
	 * @param h
	 *            initial holdings the trades are added to
	 *
	 * @return resulting non-taxable holdings
	 * @throws IOException
	 * @throws IllegalArgumentException
	 * @throws DAOProcessingException
	 */
	private Holdings parse(InputStream is, Workspace ws, AssetMap map,
			String delimiter, Holdings h) throws IOException, IllegalArgumentException, DAOProcessingException {

		String fileURL = props_.getProperty(PROP_RES_URL);

		Set holdings = new HashSet();
		Map initialHoldings = new HashMap();

		Iterator it = h.getHoldings().iterator();
		while( it.hasNext() ) {
			AssetValue av = (AssetValue)it.next();
			initialHoldings.put(av.getAsset(), av);
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line;
		int lineNum = 0;
		boolean bDebug = this.isDebugEnabled();
		while ((line = br.readLine()) != null) {

			lineNum++;
			// Only a truly empty line is skipped. A line of blanks yields fewer than two tokens
			// and is reported as error 1010.
			if (line.equals("")) {
				continue;
			}
			// StringTokenizer treats every character of the delimiter as a separator and merges
			// runs of them, so an empty column is skipped and the next column moves left. Only the
			// first two tokens (asset name, quantity) are read; extra columns are ignored.
			StringTokenizer tokenz = new StringTokenizer(line, delimiter);
			// A line with fewer than two columns is reported as error 1010 and skipped.
			if (tokenz.countTokens() > 1) {
				String assetName = StringUtils.trimStringQuotes(tokenz.nextToken());
				String assetValue = StringUtils.trimStringQuotes(tokenz.nextToken());

				try {
					double value = Double.parseDouble(assetValue);
					Asset a = null;
					if (map == null) {
						a = ws.getAsset(assetName);
						if( a == null && lookupMissingAssets_ ) {
							a = ws.findAsset(assetName);
						}
					} else {
						a = map.getAssetMapping(assetName);
						if( a == null && lookupMissingAssets_ ) {
							a = ws.findAsset(assetName, map);
							if( a == null ) {
								// The ALTERNATE_ID map is tried last, and only when a map was
								// given and missing-asset lookup is enabled.
								AssetMap altIDMap = ws.getAssetMap("ALTERNATE_ID");
								if( altIDMap != null ) {
									a = altIDMap.getAssetMapping(assetName);
								}
							}
						}
					}
					if (a != null) {
						Group prices = ws_.getDefaultPriceGroup();
						AssetProvider assetProvider = ws.getAssetProvider();
						DbMasterProviderDAO dbMaster = null;
						if( assetProvider != null  && assetProvider instanceof DbMasterProviderDAO ) {
							dbMaster = (DbMasterProviderDAO)assetProvider;
						}
						boolean isConnectedToAxiomaData = dbMaster != null;
						// The missing-price warning is raised only when a default price group
						// exists and the asset provider is not a DbMasterProviderDAO.
						if( prices != null && !prices.containsAsset(a) && !isConnectedToAxiomaData ) {
							handleWarning(DAOMessages.getMessage(DAOMessages.ASSET_NOT_IN_PRICEGROUP,assetName, lineNum, fileURL));
						}
						// need to allow for composite assets which might have fallen into holdings before
						//  but do not have market price
						if( map != null && a instanceof CompositeAsset ) {
							ws_.notifyDataProviders();
						}
						// skip zero quantities
						if (Unit.isNotZero(value)) {
							if( bDebug ) {
								debug("getting asset \""+assetName+"\" from holdings");
							}
							// Net position = source holding + trade. For example, a holding of 100
							// and a trade of -40 give 60. A trade of -100 gives 0, and the asset
							// is then dropped from the result.
							AssetValue currentValue = (AssetValue)initialHoldings.get(a);
							if( currentValue != null ) {
								value += currentValue.getValue();
								if( bDebug ) {
									debug("asset \""+assetName+"\" present in holdings: "+currentValue.getValue());
								}
								// Each source holding is merged once. A later line for the same
								// asset finds nothing here, so it is not added to the earlier
								// line's total.
								initialHoldings.remove(a);
							}
							if( Unit.isNotZero(value) ) {
								holdings.add(new AssetValue(a, value));
								if( bDebug ) {
									debug("asset \""+assetName+"\" added to holdings: "+value);
								}
							}
						}
					} else {
						if( missingAssetWarn ) {
							handleWarning(DAOMessages.getMessage(DAOMessages.ASSET_NOT_IN_WORKSPACE,assetName, lineNum, fileURL));
						}
					}
				} catch (NumberFormatException e) {
					// A non-numeric quantity is reported as error 1009, and the line is dropped
					// while parsing continues.
					handleError(DAOMessages.getMessage(DAOMessages.INVALID_ASSET_VALUE,assetName, assetValue, lineNum, fileURL));
				}
			} else {
				handleError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT,lineNum, fileURL));
			}
		}
		// Source holdings with no nonzero trade keep their original value.
		it = initialHoldings.values().iterator();
		while( it.hasNext() ) {
			holdings.add(it.next());
		}
		// The result combines traded positions and untouched source positions as non-taxable
		// holdings.
		return new NontaxableHoldings(holdings);
	}

	/**
	 * @return data provider for the created account
	 */
	public DataProvider getDataProvider() {
		return dataProvider_;
	}

	/**
     * Set properties
     * @param props List of properties to be set
	 */
	public void setProperties(Properties props) {
		// The given properties become defaults of a new Properties object. Lookups fall back to
		// them, but they are not copied as own entries.
		props_ = new Properties(props);
		if( daoRef_ != null ){
			daoRef_.setReferenceProperties(props_);
		}
	}

	/**
     * Set processing info
     * @param pi Instance of {@link ProcessingInfo} to be used
	 */
	public void setProcessingInfo(ProcessingInfo pi) {
		pi_ = pi;
	}

}
