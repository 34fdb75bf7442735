package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.InLineDAOProcessor;
import com.bravivex.portfolioprecision.io.dao.types.AnyDouble;
import com.bravivex.portfolioprecision.io.dao.types.PositiveDouble;
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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
 * Builds a factor risk model from a delimited covariance file and a delimited exposure file,
 * optionally groups its factors into metagroups, and as a data provider loads data for assets
 * added later from the lines in assetRMDataMap_.
 */
public class DelimitedFactorRiskModelDAO extends InLineDAOProcessor implements
		DataProvider {

	/**
	 * The scale defaults of 1.0 leave file values unchanged, since scales are divisors.
	 */
	private static final double SCALE_FACTOR_EXPOSURE = 1.0;

	private static final double SCALE_SPECIFIC_RISK = 1.0;

	private static final double SCALE_COVARIANCE = 1.0 ;

	/**
	 * A negative default means no positive semi-definite correction unless maximum-tolerance is
	 * set to zero or more.
	 */
	private static final double MAXIMUM_TOLERANCE = -1.0 ;
	
	
	
	/**
	 * Required property used to specify the identity of the factor risk model
	 * created by this processor.
	 * <p>
	 * 
	 * <table class="jd">
	 * <tr>
	 * <td class="jdname">Type</td>
	 * <td>:</td>
	 * <td class="jdvalue">{@link DAOPropertyType.DefaultTypes#IDENTITY_STRING identity string}.
	 * 
	 * </tr>
	 * 
	 * </table>
	 * <p>
	 * 
	 */
	public static final String PROP_REQ_MODEL_ID = "riskmodel-id";

	
	
	/**
	 * Required property used to specify the delimiters for this processor.
	 * 
	 * <table class="jd">
	 * 
	 * <tr>
	 * <td class="jdname">Description</td>
	 * <td>:</td>
	 * <td class="jdvalue">defines the delimiters used to parse the covariance
	 * and exposure flat files.</td>
	 * </tr>
	 * 
	 * </table>
	 * <p>
	 * 
	 */
	public static final String PROP_REQ_DELIMITER = "delimiter";
	
	/**
	 * <p>
	 * Flag used to build the master asset universe from the
	 * flat file data (if true) or to load the data into an existing universe.
	 * If no value is passed, the default is false, meaning use the existing
	 * universe.
	 * 
	 */
	public static final String PROP_REQ_BUILD_MASTER = "build-master";

	
	/**
	 * Property used to specify the URL from which the {@link InputStream}
	 * for exposure data is created. If not set, an inline resource is used.
	 * <p>
	 * 
	 * <table class="jd">
	 * <tr>
	 * <td class="jdname">Type</td>
	 * <td>:</td>
	 * <td class="jdvalue">{@link DAOPropertyType.DefaultTypes#URL url}.
	 * 
	 * </tr>
	 * 
	 * </table>
	 * <p>
	 * 
	 */
	public static final String PROP_RES_URL_RSK = "url-rsk";

	/**
	 * Property used to specify the URL from which the {@link InputStream}
	 * for covariance data is created. If not set, an inline resource is used.
	 * <p>
	 * 
	 * <table class="jd">
	 * <tr>
	 * <td class="jdname">Type</td>
	 * <td>:</td>
	 * <td class="jdvalue">{@link DAOPropertyType.DefaultTypes#URL url}.
	 * 
	 * </tr>
	 * 
	 * </table>
	 * <p>
	 * 
	 */
	public static final String PROP_RES_URL_COV = "url-cov";

	

	/**
	 * Optional property used to specify the behavior of the processor during
	 * flat file line processing errors.
	 * 
	 * <table class="jd">
	 * 
	 * <tr>
	 * <td class="jdname">Type</td>
	 * <td>:</td>
	 * <td class="jdvalue">{@link DAOPropertyType.DefaultTypes#WARN_FATAL_ERROR_ACTION error action}.</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td class="jdname">Description</td>
	 * <td>:</td>
	 * <td class="jdvalue">defines the action to take place when an error
	 * condition is raised during the processing of a flat file line.
	 * </td>
	 * </tr>
	 * 
	 * </table>
	 * <p>
	 * 
	 */
	public static final String PROP_OPT_ON_ERROR = "on-error";

	
	
	/**
	 * Optional property used to specify the name of the {@link AssetMap asset
	 * map} used to map instrument identifiers from the flat files to the linked
	 * workspace assets.
	 * 
	 * If this property is not set, asset identifiers in the flat files need to
	 * match asset names in the workspace.
	 * 
	 * <table class="jd">
	 * 
	 * <tr>
	 * <td class="jdname">Default</td>
	 * <td>:</td>
	 * <td class="jdvalue">n/a.</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td class="jdname">Description</td>
	 * <td>:</td>
	 * <td class="jdvalue">Name of an {@link AssetMap asset map} for mapping the
	 * identity of assets from the delimited files to mapped workspace assets.
	 * 
	 * </td>
	 * </tr>
	 * 
	 * </table>
	 * <p>
	 * 
	 */
	public static final String PROP_OPT_USE_MAP = "use-map";

	/**
	 * Optional Property used to specify the description of the newly
	 * created risk model.
	 * 
	 * <table class="jd">
	 * 
	 * <tr>
	 * <td class="jdname">Description</td>
	 * <td>:</td>
	 * <td class="jdvalue">description of the resulting {@link RiskModel risk
	 * model} created during processing.
	 * </td>
	 * </tr>
	 * 
	 * </table>
	 * <p>
	 * 
	 */
	public static final String PROP_OPT_DESC = "desc";


	/**
	 * Optional Property used to specify the date of the newly
	 * created risk model.
	 * 
	 * <table class="jd">
	 * <tr>
	 * <td class="jdname">Default</td>
	 * <td>:</td>
	 * <td class="jdvalue">no default value set.</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td class="jdname">Description</td>
	 * <td>:</td>
	 * <td class="jdvalue">date of the resulting {@link RiskModel risk
	 * model}, parsed with {@link DAOPropertyType#DEFAULT_DATE_FORMAT}.
	 * A value that cannot be parsed leaves the date unset.
	 * 
	 * </td>
	 * </tr>
	 * 
	 * </table>
	 * <p>
	 * 
	 */
	public static final String PROP_OPT_DATE = "date";
	
	
	
	/**
	 * Optional property used to specify whether the exposure file contains no
	 * factor description line.
	 * 
	 * <table class="jd">
	 * 
	 * <tr>
	 * <td class="jdname">Default</td>
	 * <td>:</td>
	 * <td class="jdvalue">false.</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td class="jdname">Description</td>
	 * <td>:</td>
	 * <td class="jdvalue"> when this property is true, the second line of the exposure
	 * file is <b>not</b> read as factor descriptions.
	 * 
	 * </td>
	 * </tr>
	 * 
	 * </table>
	 * <p>
	 * 
	 */
	public static final String PROP_OPT_NO_FACTOR_DESC_LINE = "no-factor-desc-line";

	
	
	
	
	
	/**
	 * Optional Property used to specify a scale value used <b>to divide</b> 
	 * each exposure read from the flat file.
	 * 
	 * <table class="jd">
	 * <tr>
	 * <td class="jdname">Default</td>
	 * <td>:</td>
	 * <td class="jdvalue">1.0.</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td class="jdname">Description</td>
	 * <td>:</td>
	 * <td class="jdvalue"> factor the exposure from the flatfile <b>is divided</b> by in order to normalize the value.
	 * 
	 * <p>
	 * 
	 * </td>
	 * </tr>
	 * 
	 * </table>
	 * <p>
	 * 
	 */
	public static final String PROP_OPT_SCALE_EXP = "scale-factor-exposure";


	/**
	 * Optional Property used to specify a scale value used <b>to divide</b> 
	 * each specific risk prediction from the flat file.
	 * 
	 * <table class="jd">
	 * <tr>
	 * <td class="jdname">Default</td>
	 * <td>:</td>
	 * <td class="jdvalue">1.0.</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td class="jdname">Description</td>
	 * <td>:</td>
	 * <td class="jdvalue"> factor the specific risk from the flatfile is divided by in order to normalize the value.
	 * 
	 * <p>
	 * 
	 * </td>
	 * </tr>
	 * 
	 * </table>
	 * <p>
	 * 
	 */
	public static final String PROP_OPT_SCALE_SR = "scale-specific-risk";



	/**
	 * Optional Property used to specify a scale value used <b>to divide</b> 
	 * each variance and covariance prediction from the flat file.
	 * 
	 * <table class="jd">
	 * <tr>
	 * <td class="jdname">Default</td>
	 * <td>:</td>
	 * <td class="jdvalue">1.0.</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td class="jdname">Description</td>
	 * <td>:</td>
	 * <td class="jdvalue"> factor the covariance and variance from the flatfile is divided by in order to normalize the value.
	 * 
	 * <p>
	 * 
	 * </td>
	 * </tr>
	 * 
	 * </table>
	 * <p>
	 * 
	 */
	public static final String PROP_OPT_SCALE_COV = "scale-covariance";

	
	
	
	/**
	 * Optional Property used to define the maximum tolerance allowed for correcting a covariance
	 * matrix that is not positive semi-definite.
	 * <p>
	 * For more details see: {@link FactorRiskModel#makePositiveSemidefinite(double)}.
	 * 
	 * <table class="jd">
	 * <tr>
	 * <td class="jdname">Default</td>
	 * <td>:</td>
	 * <td class="jdvalue">-1.</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td class="jdname">Description</td>
	 * <td>:</td>
	 * <td class="jdvalue"> When set to a non-negative value, the covariance matrix of the new risk model
	 * is made positive semi-definite using this value as the maximum tolerance. A negative value
	 * disables the correction.
	 * <p>
	 * 
	 * </td>
	 * </tr>
	 * 
	 * </table>
	 * 
	 */
	public static final String PROP_OPT_MAXIMUM_TOLERANCE = "maximum-tolerance";


	/**
	 * URL of a key=value file translating the factor names in both files into model factor names;
	 * every file factor must appear in it.
	 */
	public static final String PROP_OPT_FACTOR_NAME_MAP = "url-factor-name-map";

	/**
	 * Prefixes of the factor names in the files (the factor name map keys when a map is used) that
	 * sort factors into the risk, industry, currency and country metagroups; all four must be set.
	 */
	public static final String PROP_OPT_RISK_FACTOR_QLF = "risk-qualifier";
	public static final String PROP_OPT_IND_FACTOR_QLF = "industry-qualifier";
	public static final String PROP_OPT_CURRENCY_FACTOR_QLF = "currency-qualifier";
	public static final String PROP_OPT_COUNTRY_FACTOR_QLF = "country-qualifier";



	/**
	 * Optional Property used to specify whether a warning will be logged 
	 * for every asset found in the risk model file that
	 * is not also available in the Portfolio Precision workspace.
	 * 
	 * <table class="jd">
	 * <tr>
	 * <td class="jdname">Default</td>
	 * <td>:</td>
	 * <td class="jdvalue">False.</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td class="jdname">Description</td>
	 * <td>:</td>
	 * <td class="jdvalue"> If false a warning is logged. By default 
	 * a warning is logged for assets present in the risk model data but
	 * not available in the workspace.
	 * <p>
	 * 
	 * </td>
	 * </tr>
	 * 
	 * </table>
	 * <p>
	 * 
	 */
	public static final String PROP_OPT_IGNORE_MAW = "ignore-missing-asset-warning";
	
	
	/**
	 * Optional Property used to specify as boolean flag
	 * whether to preserve a reference to an input data source. 
	 * <p>
	 * 
	 * <table class="jd">
	 * <tr>
	 * <td class="jdname">Default</td>
	 * <td>:</td>
	 * <td class="jdvalue">True.</td>
	 * </tr>
	 * 
	 * </table>
	 * <p>
	 * 
	 */
	public static final String PROP_OPT_SAVE_REFERENCE = "save-reference";

	
	/**
	 * Optional property used to specify whether the data elements provided by this data provider are editable.
	 *
	 * <table class="jd">
	 * 
	 * <tr>
	 * <td class="jdname">Default</td>
	 * <td>:</td>
	 * <td class="jdvalue">{@code true}.</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td class="jdname">Description</td>
	 * <td>:</td>
	 * <td class="jdvalue">determines the value reported by {@link #isDataElementsEditable()}
	 * and {@link #isDataElementValuesEditable()}.
	 * </td>
	 * </tr>
	 * 
	 * </table>
	 * 
	 */
	public static final String PROP_OPT_EDITABLE = "editable";


	/**
	 * Optional property used to specify whether assets not found in the workspace
	 * are looked up from other sources.
	 *
	 * <table class="jd">
	 * 
	 * <tr>
	 * <td class="jdname">Default</td>
	 * <td>:</td>
	 * <td class="jdvalue">{@code false}.</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td class="jdname">Description</td>
	 * <td>:</td>
	 * <td class="jdvalue">when true, an asset missing from the workspace is searched with
	 * {@link Workspace#findAsset(String)} (or through the asset map and the alternate id map),
	 * and during pre-processing it is checked against the database master provider.
	 * </td>
	 * </tr>
	 * 
	 * </table>
	 * 
	 */
	public static final String PROP_OPT_LOOKUP_MISSING_ASSETS = "lookup-missing-assets";

	

	
	/**
	 * Handed to LineParser as its number format selection for the covariance and exposure files.
	 */
	public static final String PROP_OPT_NUMBER_FORMAT = "number-format";

	public static final String PROP_OPT_HTTP_AUTHENTICATION = "http-authentication";

	public static final String PROP_OPT_HTTP_USER = "http-username";

	public static final String PROP_OPT_HTTP_PASSWORD = "http-password";

	public static final String PROP_OPT_HTTP_HEADERS = "http-headers";

	/**
	 * Property types used by validateProperties. The three description maps are LinkedHashMaps, so
	 * properties keep the order listed.
	 */
	private static final Map<String, DAOPropertyType> propTypes;

	private static final Map<String, String> propsReq;
	private static final Map<String, String> propsRes;
	private static final Map<String, String> propsOpt;

	private double scaleCovariance = SCALE_COVARIANCE;
	private double scaleSpecificRisk = SCALE_SPECIFIC_RISK;
	private double scaleFactor = SCALE_FACTOR_EXPOSURE;
	/**
	 * When true, line 2 of the exposure file is read as factor descriptions rather than data.
	 */
	private boolean factorDescLine = true;



	private List<WorkspaceElement> createdObjects = null;
		
	private Properties props_; // properties of the instance
	private boolean editable_ = true;
	private boolean lookupMissingAssets_ = false ;
	
	/**
	 * True while warnings for assets missing from the workspace are wanted.
	 */
	private boolean missingAssetWarn = true;

	private DAOReference daoRef_;

	private HashMap<String, DelimitedLine> assetRMDataMap_ = new HashMap<String, DelimitedLine>();

	private AssetMap assetMap_;

	/**
	 * Covariance-order index for each exposure header column; -1 for an unmatched name.
	 */
	private int[] factorIndexMap_;

	
	private String[] factors_;

	private boolean hasAssetDesc_;

	private FactorRiskModel factorRiskModel_ ;
	
	private FactorRskObjects factorRskObjects = null;
	
	private boolean buildMaster_ = true;	
	
	private Workspace ws_;
	private ProcessingInfo pi_;
	private boolean preProcessSuccess_ = true;
	private String localeSelection_;

	/**
	 * True once preProcess has run; decides which createDataElements call performs setup.
	 */
	private boolean daoPreProcess_ = false;
	

	static {
		propTypes = new HashMap<String, DAOPropertyType>();

		propTypes.put(PROP_RES_URL_RSK, DAOPropertyType.DefaultTypes.URL);
		propTypes.put(PROP_RES_URL_COV, DAOPropertyType.DefaultTypes.URL);
		propTypes.put(PROP_REQ_BUILD_MASTER, DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
		propTypes.put(PROP_REQ_MODEL_ID, DAOPropertyType.DefaultTypes.IDENTITY_STRING);
		propTypes.put(PROP_REQ_DELIMITER, DAOPropertyType.DefaultTypes.DELIMITER);
		
		propTypes.put(PROP_OPT_ON_ERROR, DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
		propTypes.put(PROP_OPT_USE_MAP, DAOPropertyType.DefaultTypes.ASSET_MAP);
		propTypes.put(PROP_OPT_DESC, DAOPropertyType.DefaultTypes.ANY_STRING);
		propTypes.put(PROP_OPT_DATE, DAOPropertyType.DefaultTypes.DATE);
		propTypes.put(PROP_OPT_SCALE_EXP, new PositiveDouble(SCALE_FACTOR_EXPOSURE));
		propTypes.put(PROP_OPT_SCALE_COV, new PositiveDouble(SCALE_COVARIANCE));
		propTypes.put(PROP_OPT_SCALE_SR, new PositiveDouble(SCALE_SPECIFIC_RISK));
		propTypes.put(PROP_OPT_MAXIMUM_TOLERANCE, new AnyDouble(MAXIMUM_TOLERANCE));
		
		
		propTypes.put(PROP_OPT_FACTOR_NAME_MAP, DAOPropertyType.DefaultTypes.URL);
		propTypes.put(PROP_OPT_NO_FACTOR_DESC_LINE, DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);

		propTypes.put(PROP_OPT_RISK_FACTOR_QLF, DAOPropertyType.DefaultTypes.ANY_STRING);
		propTypes.put(PROP_OPT_IND_FACTOR_QLF, DAOPropertyType.DefaultTypes.ANY_STRING);
		propTypes.put(PROP_OPT_CURRENCY_FACTOR_QLF, DAOPropertyType.DefaultTypes.ANY_STRING);
		propTypes.put(PROP_OPT_COUNTRY_FACTOR_QLF, DAOPropertyType.DefaultTypes.ANY_STRING);

		propTypes.put(PROP_OPT_IGNORE_MAW, DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
		propTypes.put(PROP_OPT_SAVE_REFERENCE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_EDITABLE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_LOOKUP_MISSING_ASSETS, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);

		propTypes.put(PROP_OPT_NUMBER_FORMAT, DAOPropertyType.DefaultTypes.NUMBER_FORMAT);
		
		propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH);
		propTypes.put(PROP_OPT_HTTP_USER, DAOPropertyType.DefaultTypes.ANY_STRING);
		propTypes.put(PROP_OPT_HTTP_PASSWORD, DAOPropertyType.DefaultTypes.HTTP_PWD);
		propTypes.put(PROP_OPT_HTTP_HEADERS, DAOPropertyType.DefaultTypes.ANY_STRING);




		propsRes = new java.util.LinkedHashMap<String, String> ();
		propsRes.put(PROP_RES_URL_RSK, "Exposure URL");
		propsRes.put(PROP_RES_URL_COV, "Covariance URL");

		
		propsReq = new java.util.LinkedHashMap<String, String> ();
		propsReq.put(PROP_REQ_MODEL_ID, "Factor Model Name");
		propsReq.put(PROP_REQ_DELIMITER, "Text Delimiter");
		propsReq.put(PROP_REQ_BUILD_MASTER, "Build Master Universe Flag");

		propsOpt = new java.util.LinkedHashMap<String, String> ();
		propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
		propsOpt.put(PROP_OPT_USE_MAP, "Identifier Map");
		propsOpt.put(PROP_OPT_DESC, "Risk Model Description");
		propsOpt.put(PROP_OPT_DATE, "Risk Model Date");
		propsOpt.put(PROP_OPT_SCALE_EXP, "Exposures Scale Value");
		propsOpt.put(PROP_OPT_SCALE_COV, "Covariance Scale Value");
		propsOpt.put(PROP_OPT_SCALE_SR, "Specific Risk Scale Value");
		propsOpt.put(PROP_OPT_MAXIMUM_TOLERANCE, "Maximum Tolerance");
		
		
		propsOpt.put(PROP_OPT_FACTOR_NAME_MAP, "Factor Name Mapping URL");
		propsOpt.put(PROP_OPT_RISK_FACTOR_QLF, "Risk Factor Name Qualifier");
		propsOpt.put(PROP_OPT_IND_FACTOR_QLF, "Industry Factor Name Qualifier");
		propsOpt.put(PROP_OPT_CURRENCY_FACTOR_QLF, "Currency Factor Name Qualifier");
		propsOpt.put(PROP_OPT_COUNTRY_FACTOR_QLF, "Country Factor Name Qualifier");
		propsOpt.put(PROP_OPT_NO_FACTOR_DESC_LINE, "No Factor Description Line");

		propsOpt.put(PROP_OPT_IGNORE_MAW, "Ignore Warnings For Assets Not In Workspace");
		propsOpt.put(PROP_OPT_SAVE_REFERENCE, "Save Reference");
		propsOpt.put(PROP_OPT_EDITABLE, "Editable");
		propsOpt.put(PROP_OPT_LOOKUP_MISSING_ASSETS, "Lookup Missing Assets");
		propsOpt.put(PROP_OPT_NUMBER_FORMAT, "Number format");
		
		propsOpt.put(PROP_OPT_HTTP_AUTHENTICATION, "Http Authentication Type");
		propsOpt.put(PROP_OPT_HTTP_USER, "Http User Name");
		propsOpt.put(PROP_OPT_HTTP_PASSWORD, "Http Password");
		propsOpt.put(PROP_OPT_HTTP_HEADERS, "Http Headers");

		

	}

	public DelimitedFactorRiskModelDAO() {
		super(propTypes, propsReq, propsRes, propsOpt);
	}

	/**
	 * Destroys created elements newest first, so the combined factor metagroup goes before the
	 * metagroups it contains, and those go before the risk model. Only Group, Metagroup and
	 * RiskModel instances are destroyed, and elements that are already invalid are skipped.
	 * editable_ is forced true meanwhile and restored afterwards. A second call does nothing
	 * because the list is dropped.
	 */
	public void rollBack() {
		if (createdObjects != null) {
			boolean origEditable = editable_;
			editable_ = true;

			boolean bDebug = isDebugEnabled();
			for (int i = createdObjects.size(); i > 0 ; i--) {
				WorkspaceElement we = createdObjects.get(i - 1);
				if (we.isValid()) {
					if (we instanceof Group) {
						if (bDebug) {
							debug("destroying group: " + we.getIdentity());
						}
						((Group) we).destroy() ;
					} else if (we instanceof Metagroup) {
						if (bDebug) {
							debug("destroying metagroup: " + we.getIdentity());
						}
						((Metagroup) we).destroy() ;
					} else if (we instanceof RiskModel) {
						if (bDebug) {
							debug("destroying risk model: " + we.getIdentity());
						}
						((RiskModel) we).destroy() ;
					}
				}
			}

			createdObjects.clear();
			createdObjects = null;
			editable_ = origEditable;
			ws_.removeDataProvider(this);
			
		}
	}

	public boolean supportsRollBack() {
		return true;
	}

	public List<WorkspaceElement> getCreatedObjects() {
		// Before any load, the base class list is returned.
		return createdObjects == null ? super.getCreatedObjects() : createdObjects;
	}
	
	/**
	 * Parses both files without building the model, so problems surface early; any problem clears
	 * preProcessSuccess_. Setting daoPreProcess_ first makes the later real run skip the setup
	 * block and reuse the factor name map read here.
	 */
	public boolean preProcess(Properties props, Workspace ws, ProcessingInfo pi) {
		props_ = props;
		ws_ = ws;
		pi_ = pi;
		daoPreProcess_ = true;
		createDataElements(true);
		return preProcessSuccess_;
	}

	


	/**
	 * Nothing is parsed here; the files are read in createDataElements. lookup-missing-assets and
	 * editable are read only here, so a preProcess call made before this one runs with their field
	 * defaults.
	 */
	public void process (Properties props, Workspace ws, ProcessingInfo pi) {
		props_ = props;
		ws_ = ws;
		pi_ = pi;

		String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS) ;
		if (strLMS != null) {
			lookupMissingAssets_ = strLMS.equalsIgnoreCase("true") ;
		}
		
		String strEditable = props_.getProperty(PROP_OPT_EDITABLE) ;
		
		if (strEditable != null) {
			editable_ = strEditable.equalsIgnoreCase("true") ;
		}
		
		daoRef_ = new DAOReference(
				props_, 
				getClass().getName(),
				false);
		ws_.addDataProvider(this);

	}

	

	
	public Collection<WorkspaceElement> createDataElements() {
		return createDataElements(false);
	}
	
	
	
	public Collection<WorkspaceElement> createDataElements(boolean isPreProcess) {
		
		long start = System.currentTimeMillis();
		
		if (pi_ != null) {
			setTargetLogger(pi_.getLogger());
		}
		
		// The counts handed to ProcessingInfo cover this call only.
		super.resetErrorWarningCount();
		
		try {
			localeSelection_ = props_.getProperty(PROP_OPT_NUMBER_FORMAT) ;
			// Setup runs once per load: inside preProcess when that is used, otherwise in the
			// first real run. After a preProcess the real run keeps the createdObjects list and
			// the flags set during preProcess.
			if ((isPreProcess && daoPreProcess_) || (!isPreProcess && !daoPreProcess_)) {
				
				
				createdObjects  = new ArrayList<WorkspaceElement>();

				super.validateProperties(props_);
				
				String ignoreMissing = props_.getProperty(PROP_OPT_IGNORE_MAW);
				if (ignoreMissing != null) {
					// Only the exact lowercase false keeps the warnings; any other value turns
					// them off.
					missingAssetWarn = ignoreMissing.equals("false");
				}

				String buildMasterProp = props_.getProperty(PROP_REQ_BUILD_MASTER) ;
				if (buildMasterProp != null) {
					// Boolean.valueOf accepts true in any case. An absent value means the existing
					// universe is used, overriding the field's initial true.
					buildMaster_ = Boolean.valueOf(buildMasterProp);
				} else {
					buildMaster_ = false;
				}
				debug("buildMaster_=" + buildMaster_);

				AssetProvider assetProvider = ws_.getAssetProvider() ;
				if (buildMaster_ && (assetProvider != null) && (assetProvider instanceof DbMasterProviderDAO)) {					
					handleWarning("User is trying to create a master from flat file data while using the binary Axioma database files.");
				}
				if (buildMaster_) {
					// Building a master over existing assets only produces a warning. A map and a
					// master are exclusive, so a map still held is dropped and reported.
					if (ws_.getNonCashAssetCount() > 0) {
						handleWarning("Creating master when workspace has assets.");
					} else {
						if (props_.getProperty(PROP_OPT_USE_MAP) != null) {
							assetMap_ = null;
							handleInvalidProperty(PROP_OPT_USE_MAP, " cannot use map while building master");
						}
					}
				}

			}
			
				
			boolean origEditable = editable_;
			// Elements are created with editable_ forced true; the finally block restores the
			// configured value.
			editable_ = true;
			
			Date riskModelDate = null;
	
	
			try {
				String factorModelName = null ;
				
	
				factorModelName = props_.getProperty(PROP_REQ_MODEL_ID);
	
				String dateSTRING = props_.getProperty(PROP_OPT_DATE);
				if (dateSTRING != null) {
					try {
						// An unparsable date is ignored and the model gets no date.
						riskModelDate = DAOPropertyType.DEFAULT_DATE_FORMAT.parse(dateSTRING);
					} catch (Exception e) {
						riskModelDate = null;
					}
				}
		
				 processInputStream(isPreProcess);
				
		
				if (!isPreProcess) {
					// Common Factors: build Risk Model
					factorRiskModel_ = new FactorRiskModel( ws_ , factorModelName,
							props_.getProperty(PROP_OPT_DESC),
							riskModelDate, 
							factorRskObjects.getSpecificRisks(),
							factors_,
							factorRskObjects.getExposures(),
							factorCovObjects.getCovariances(),
							factorRskObjects.getFactorDescriptions()
						); 
					
					// The tolerance is applied only when non-negative; the default of -1 skips the
					// correction. A non-numeric value throws NumberFormatException, which is an
					// IllegalArgumentException and becomes a DAOProcessingException below.
					if (props_.getProperty(PROP_OPT_MAXIMUM_TOLERANCE) != null) {
						double maximum_tolerance = Double.valueOf(props_.getProperty(PROP_OPT_MAXIMUM_TOLERANCE)).doubleValue();
						if (maximum_tolerance >= 0) {
							factorRiskModel_.makePositiveSemidefinite(maximum_tolerance);
						}
					}
					
					// Recorded so rollBack can destroy it.
					if (factorRiskModel_ != null)
						createdObjects.add(factorRiskModel_);
					
					// Factor groups are found under the model id plus a dot: model M1 and factor
					// USEPS give group M1.USEPS. The metagroup ids below use the same prefix.
					String idPrefix  = factorModelName + "." ;
					
					getQualifiers() ;
					
					// Classification needs all four qualifiers; when only some are set,
					// isAllQualifiersSet warns and no factor metagroups are created.
					if (rskQlf != null && indQlf != null && curQlf != null && cntQlf != null) {
						
						Set<String> riskfactors = new HashSet<String>();
						Set<String> indfactors = new HashSet<String>();
						Set<String> curfactors = new HashSet<String>();
						Set<String> cntfactors = new HashSet<String>();
						
						
						
						List<String> rmFactors = Arrays.asList(factorRiskModel_.getFactorNames());
						Iterator it = null;
						
						// Without a factor name map the keys are the model's own factor names;
						// with a map the keys are the file names and the values the model names.
						// Prefixes are tested on the key, membership on the mapped name. For
						// example, entry R_SIZE=Size with risk qualifier R_ makes Size a risk
						// factor.
						if (factorNameMap == null) {
							it = rmFactors.iterator();
						} else {
							it = factorNameMap.keySet().iterator();
						}
						    
						    
						while (it.hasNext()) {
							String key = (String) it.next();
							String factor = factorNameMap == null? key: factorNameMap.getProperty(key);
							   
							// only factors of the risk model are classified
							if (rmFactors.contains(factor)) {
								// The first matching prefix wins, in the order risk, industry,
								// currency, country, so overlapping qualifiers resolve to the
								// earlier kind.
								if (key.startsWith(rskQlf)) riskfactors.add(factor);
								else if (key.startsWith(indQlf)) indfactors.add(factor);
								else if (key.startsWith(curQlf)) curfactors.add(factor);
								else if (key.startsWith(cntQlf)) cntfactors.add(factor);
								else {
									handleWarning("factor doesn't meet either qualifier: "+factor + " ("+key+")");
								}
							} 
						}
						  
							
						Metagroup allRiskFactors = new Metagroup(ws_,
								idPrefix + "RISKFACTORS", "Risk Factors", null);
										
						Metagroup allIndFactors = new Metagroup(ws_,
								idPrefix + "INDUSTRIES", "Industry Factors", null);

						Metagroup allCountryFactors = new Metagroup(ws_,
								idPrefix + "COUNTRIES", "Country Factors", null);
						
						Metagroup allCurrencyFactors = new Metagroup(ws_,
								idPrefix + "CURRENCIES", "Currency Factors", null);
						
					   
						for (int i = 0; i < factors_.length; i++) {
						    String f = factors_[i];
						    Group fg = ws_.getGroup(idPrefix+f);
						        
						    	
						    	// A missing factor group is an error, but the loop goes on.
						    	// Factors matching no qualifier stay out of every metagroup.
						    	if (fg == null) {
						    		handleError("risk factor not found: "+idPrefix+f);	
						    	} else {
						    		if (riskfactors.contains(f)) allRiskFactors.addGroup(fg, 1d); 
						    		else if (indfactors.contains(f)) allIndFactors.addGroup(fg, 1d); 
						    		else if (curfactors.contains(f)) allCurrencyFactors.addGroup(fg, 1d); 
						    		else if (cntfactors.contains(f)) allCountryFactors.addGroup(fg, 1d); 
						    	}
						   }
						           
						// Industry factors must form a partition; a failure is only reported, and
						// the metagroup is still kept.
						boolean isPartition = allIndFactors.makePartition(); 
						if (! isPartition) {
							handleError("industries not a partition");
						}
						
						Metagroup factorTypes = new Metagroup(ws_,
								idPrefix + "Common Factors", "Risk, Industry, Country and Currency factor types", null, false);
						factorTypes.addMetagroup(allRiskFactors, 1);
						factorTypes.addMetagroup(allIndFactors, 1);
						factorTypes.addMetagroup(allCountryFactors, 1);
						factorTypes.addMetagroup(allCurrencyFactors, 1);
												
						// factorTypes is added last so rollBack destroys it before the metagroups
						// it holds.
						createdObjects.add(allRiskFactors);
						createdObjects.add(allIndFactors);
						createdObjects.add(allCurrencyFactors);
						createdObjects.add(allCountryFactors);
						createdObjects.add(factorTypes);
						
					} else {
						isAllQualifiersSet();
					}
					
				}
				
	
			} catch (IllegalArgumentException e) {
				throw new DAOProcessingException(e.getMessage());
				
			} finally {

				// Counts and elapsed time are recorded even when processing fails; 2500 ms is
				// reported as 2.5 seconds.
				if (pi_ != null) {
					pi_.setErrors(super.getErrorCount());
					pi_.setWarnings(super.getWarningCount());
					pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000.0);
				}

				
				editable_ = origEditable;
			}
			
		} catch (DAOProcessingException ex) {
			// Callers receive only a RuntimeException carrying the message of the
			// DAOProcessingException.
			throw new RuntimeException(ex.getMessage());
		}

		return getCreatedObjects();
	}
	
	/**
	 * Each scale divides the values read. An unparsable scale is only debug-logged and leaves the
	 * current value, which is 1.0 unless set earlier on this instance.
	 */
	private void setScaleValues(Properties props) {
		boolean bDebug = isDebugEnabled();
		
		try {
			String p = props.getProperty(PROP_OPT_SCALE_COV);
			if (p != null) {
				scaleCovariance = Double.parseDouble(p);
			}
		} catch (NumberFormatException e) {
			if (bDebug) {
				debug(e.getMessage());
			}
		}

		try {
			String p = props.getProperty(PROP_OPT_SCALE_EXP);
			if (p != null) {
				scaleFactor = Double.parseDouble(p);
			}
		} catch (NumberFormatException e) {
			if (bDebug) {
				debug(e.getMessage());
			}
		}

		try {
			String p = props.getProperty(PROP_OPT_SCALE_SR);
			if (p != null) {
				scaleSpecificRisk = Double.parseDouble(p);
			}
		} catch (NumberFormatException e) {
			if (bDebug) {
				debug(e.getMessage());
			}
		}

	}

	/**
	 * Reads the covariance file. Line 1 names the factors, optionally after an empty first cell
	 * that marks a label column. Each later line fills one matrix row by its position in the file.
	 * Cells past the header width are ignored, and short rows leave zeros that the symmetric fill
	 * below may replace.
	 */
	private FactorCovObjects parseCovariance (InputStream is, String delimiter, Properties factorNameMap, 
			 boolean isPreProcess) 
		throws IOException, DAOProcessingException {
		String fileURL = props_.getProperty(PROP_RES_URL_COV) ;
		String[] factors  = null; // ex: USAIRLINES, USEPS...
		double[][] covariances = null;
		
		int numFactors = 0 ;
		boolean skipFirstColumn = false;
		
		LineParser lp = new LineParser(is, null, localeSelection_);
		
		lp.setDelimiter(delimiter);
		
		DelimitedLine dl = null;
		
		boolean bDebug = isDebugEnabled();
		
		while ((dl = lp.getNextLine()) != null) {
			
			// Recognize the factors
			if (lp.getLineNumber() == 1) { // ex: , USAIRLINES, USEPS, ...
				// An empty first header cell means the first column holds row labels, which are
				// skipped.
				if (dl.getCellTrimQuote(0).equals("")) skipFirstColumn = true;
				if (bDebug) debug("skipFirstColumn="+skipFirstColumn);
				numFactors = skipFirstColumn ? dl.getNumCells() - 1:dl.getNumCells();
				factors  = new String[numFactors]; // ex: USAIRLINES, USEPS...
				
				// Get the Factor Covariance
				covariances = new double[numFactors][numFactors];
				
				for (int i = 0; i < numFactors; i++) {
					for (int j = 0; j < numFactors; j++) {
						covariances[i][j] = 0;
					}
				}
				
				for (int i = 0; i < numFactors; i++) {
					
					String f = dl.getCellTrimQuote(skipFirstColumn ? i + 1:i);
					
					String fname = null;
					if (factorNameMap != null) {
						// get the factor name
						fname = factorNameMap.getProperty(f);
						if (fname == null) {
							handleFatalError("factor not found in factor name map: "+ f + DAOMessages.getLineText(lp.getLineNumber(), fileURL));
							preProcessSuccess_ = false;
						}
					} else {
						fname = f;
					}
					
					factors[i] = fname;
					if (bDebug) debug("adding factor " + i + " \""+factors[i]+"\"");
				}
			}
				
			// Each following line holds the covariances of one factor

			if (lp.getLineNumber() > 1) {
				// Line 2 is row 0; a row label, if present, is never checked against the header.
				int factorIndex = lp.getLineNumber() - 2;

				int covarLength = skipFirstColumn ? dl.getNumCells() - 1:dl.getNumCells();	
				
				for (int i = 0; i < numFactors; i++) {
					// if there are some missing data					
					if (i < covarLength) {						
						int index = skipFirstColumn ? i + 1:i ;
						String c = dl.getCellTrimQuote(index);
						// covariance is divided by the configured scale value
						try {
							// Dividing by the scale turns file units into model units; with
							// scale-covariance 10000 a cell of 25 becomes 0.0025. Values Unit
							// treats as zero are not stored, which leaves the cell open for the
							// symmetric fill.
							double value = dl.getCellAsDouble(index) / scaleCovariance;
							if (Unit.isNotZero(value))
								covariances[factorIndex][i] = value;
						} catch (NumberFormatException n) {
							
							handleError(DAOMessages.getMessage( DAOMessages.INVALID_NUMBER /*invalid number in file*/, c,
									lp.getLineNumber(), 
									fileURL));
							preProcessSuccess_ = false;
						}
					}
				}
			}
		}
		
		// complete the matrix symmetrically where only one triangle was given
		for (int i = 0; i < numFactors; i++) {
			for (int j = 0; j < numFactors; j++) {

				if ((covariances[i][j] == 0) && (covariances[j][i] != 0)) {
					covariances[i][j] = covariances[j][i];
				}
			}
		}
		return new FactorCovObjects(factors, covariances);
	}

	
	/**
	 * Reads the exposure file. Line 1 holds an asset column, an optional description column and
	 * the factor names in any order. Line 2 holds factor descriptions unless no-factor-desc-line
	 * is true. Every other nonblank line holds the asset id, an optional description, one exposure
	 * per header factor, and the specific risk last.
	 */
	private FactorRskObjects parseExposure(InputStream is, Workspace ws, String[] factors, 
			boolean buildMaster, AssetMap map, String delimiter, Properties factorNameMap, boolean isPreProcess) 
					throws IOException, DAOProcessingException {
		
		String fileURL = props_.getProperty(PROP_RES_URL_RSK) ;
		
		Set<String> factorNames = new HashSet<String>(Arrays.asList(factors));
	
		Map<String, HashSet<AssetValue>> factorExposures = new HashMap<String, HashSet<AssetValue>> ();
		
		int numFactors = factors.length;
		factorIndexMap_ = new int[numFactors];
		
		boolean bDebug = isDebugEnabled();
		
		if (bDebug) {
			debug("numFactors=" + numFactors);
		}
		
		String factorDesc[] = new String[numFactors];
		
		for (int i = 0; i < numFactors; i++) {
			factorExposures.put(factors[i], new HashSet<AssetValue>());
		}
		
		Set<AssetValue> specificRisks = new HashSet<AssetValue>();

		hasAssetDesc_ = false;
		
		LineParser lp = new LineParser(is, null, localeSelection_);
		
		lp.setDelimiter(delimiter);
		
		DelimitedLine dl = null;
		
		while ((dl = lp.getNextLine()) != null) {
			
			int numCells = dl.getNumCells();
			
			int lineNumber = lp.getLineNumber();
			
			if (lineNumber == 1) {

				// The header needs at least one cell per covariance factor after the asset column.
				if (numFactors > numCells - 1 ) {
					handleFatalError("not enough factors in exposure matrix" + DAOMessages.getFileText(fileURL));
					preProcessSuccess_ = false;
				}
				
				// two leading empty header cells mean an additional asset description column
				
				hasAssetDesc_ = (dl.getCellTrimQuote(0).equals(dl.getCellTrimQuote(1)) 
						&& dl.getCellTrimQuote(0).equals("")); 

				
				if (bDebug) {
					debug("hasAssetDesc=" + hasAssetDesc_ + " " + numCells + " " + numFactors + " " + lineNumber);
				}
				
				for (int i = 0; i < numFactors ; i++) {
					String f = dl.getCellTrimQuote(i + (hasAssetDesc_ ? 2:1));
					
					String fname = null;					
					if (factorNameMap != null) {
						// get the factor name
						fname = factorNameMap.getProperty(f);
						if (fname == null) {
							handleFatalError("factor not found in factor name map: "+ f + DAOMessages.getLineText(lineNumber, fileURL));
							preProcessSuccess_ = false;
						}
					} else {
						fname = f;
					}
					
					
					// The index search ignores case but the membership test below does not, so a
					// header name passes both only when it matches a covariance factor name
					// exactly; a miss leaves -1 in factorIndexMap_.
					int index = findInStringArray(fname, factors);
					
					if (index < 0){
						handleFatalError(DAOMessages.getMessage(DAOMessages.INVALID_FACTOR /*factor not in covariance matrix*/, fname, lineNumber, fileURL));
						preProcessSuccess_ = false;
					}
					
					// factorIndexMap_[i] is the covariance-order index of header column i.
					// Example: covariance factors A,B and exposure header B,A give {1,0}, so the
					// first exposure column is stored under B.
					factorIndexMap_[i] = index;
					
					if (! factorNames.contains(fname)) {
						handleFatalError(DAOMessages.getMessage(DAOMessages.INVALID_FACTOR /*factor not in covariance matrix*/, fname, lineNumber, fileURL));
						preProcessSuccess_ = false;
					}
					
				}
				
				
			} else if (lineNumber == 2 && factorDescLine == true) {
				// A description line too short for all factors is ignored with a warning and also
				// marks pre-processing as failed.
				if (numCells >= numFactors + (hasAssetDesc_ ? 2:1)) {
					//Populate the factor descriptions array
					for (int i = 0; i < numFactors; i++) {
						factorDesc[factorIndexMap_[i]] = dl.getCellTrimQuote(i+ (hasAssetDesc_ ? 2:1));
					}
				} else {
					handleWarning("ignoring factor descriptions"+DAOMessages.getLineText(lineNumber, fileURL));
					preProcessSuccess_ = false;
				}
			} else if (lineNumber > 1 && numCells > 0) {
				
				// A data line needs exactly the factor count plus two cells, or plus three with a
				// description column; with three factors that is 5 or 6 cells. Any other count is
				// reported and the line is skipped.
				if (numCells != numFactors + (hasAssetDesc_ ? 3:2)) {
					// for Factors: Missing exposure Values
					handleError("invalid data" + DAOMessages.getLineText(lineNumber, fileURL));
					preProcessSuccess_ = false;
				} else {
					
						String currentAssetName = dl.getCellTrimQuote(0);
						
						// Duplicates are looked for only among assets that already received a
						// nonzero specific risk, and the raw file id is compared with each asset's
						// workspace identity; the scan is linear for every line.
						if (specificRisks.size() > 0) {
							for (AssetValue specRsk : specificRisks) {
								if (specRsk.getAsset().getIdentity().equals(currentAssetName)) {
									handleFatalError("Duplicate asset "+currentAssetName+" in "+fileURL);
								}
							}
						}
						
						String desc = hasAssetDesc_ ? dl.getCellTrimQuote(1) : null ;
					
						if (bDebug) {
							debug("line number \"" + lineNumber + "\" asset: " + currentAssetName);
						}
						
						try {
							
							Asset currentAsset ;
							
							
							// When building the master, each data line creates a new asset during
							// the real run and records it for rollBack. During pre-processing no
							// asset is resolved here, so such lines are only checked for shape and
							// their values are not read.
							if (buildMaster && !isPreProcess) {
								if (bDebug) {
									debug("creating asset \"" + currentAssetName);
								}
								currentAsset = ws.createSimpleAsset(currentAssetName, desc);
								createdObjects.add(currentAsset);
	
							} else {
	
								currentAsset = null;
								
								if (!buildMaster) {
									
									if (map == null) { // no map: look up the asset by name
	
										currentAsset = ws.getAsset(currentAssetName) ;
										// Pre-processing does not resolve a missing asset; with
										// lookup enabled it only checks the name against the
										// master provider's asset info map and marks
										// pre-processing as failed.
										if (isPreProcess) {
											
											if (currentAsset == null && lookupMissingAssets_) {
												//search for asset in DataProvider
												AssetProvider assetProvider = ws.getAssetProvider() ;
												if ((assetProvider != null) && (assetProvider instanceof DbMasterProviderDAO)) {			
													DbMasterProviderDAO dbMaster = (DbMasterProviderDAO)assetProvider;
													@SuppressWarnings("unchecked")
													HashMap<String, AssetInfo> allAssetInfoMap = (HashMap<String, AssetInfo>) dbMaster.getAssetInfoMap();
													AssetInfo  currentAssetInfo = allAssetInfoMap.get(currentAssetName);
													if (currentAssetInfo == null && missingAssetWarn) {
														handleWarning(
																DAOMessages.getMessage(
																		DAOMessages.ASSET_NOT_IN_WORKSPACE,
																		currentAssetName, 
																		lineNumber, 
																		fileURL)); 
		
														preProcessSuccess_ = false;
													}
												}
											}
										} else {
											
											if (!isPreProcess) {

												if (currentAsset == null && lookupMissingAssets_) {
													currentAsset = ws.findAsset(currentAssetName);
												}
												
												if (currentAsset == null && missingAssetWarn && !isPreProcess) {							
													handleWarning(
															DAOMessages.getMessage(
																	DAOMessages.ASSET_NOT_IN_WORKSPACE,
																	currentAssetName, 
																	lineNumber, 
																	fileURL)); 
												}
											}
										}
	
									} else { 
										// map assets name using a map
										if (map != null) {
											currentAsset = map.getAssetMapping(currentAssetName);
											if (isPreProcess) {
												
												if (currentAsset == null && lookupMissingAssets_) {
													//search for asset in DataProvider
													AssetProvider assetProvider = ws.getAssetProvider() ;
													if ((assetProvider != null) && (assetProvider instanceof DbMasterProviderDAO)) {								
														DbMasterProviderDAO dbMaster = (DbMasterProviderDAO)assetProvider;
														@SuppressWarnings("unchecked")
														Map<String, Map<String,AssetInfo>> allReverseHashMaps = dbMaster.getAllReverseHashMaps();
														// The reverse map used is the one keyed by the
														// use-map property value.
														HashMap<String, AssetInfo> currentMap = (HashMap<String, AssetInfo>)allReverseHashMaps.get(props_.getProperty(PROP_OPT_USE_MAP )); 
														AssetInfo  currentAssetInfo = currentMap.get(currentAssetName);
														
														if (currentAssetInfo == null && missingAssetWarn) {
															handleWarning(
																	DAOMessages.getMessage(
																			DAOMessages.ASSET_NOT_IN_MAP, /*asset name not found in asset map */
																			currentAssetName, 
																			map.getIdentity(),
																			lineNumber, 
																			fileURL)); 
			
															preProcessSuccess_ = false;
														}
													}
												
												} else if (currentAsset == null && missingAssetWarn) {
													
													handleWarning(
															DAOMessages.getMessage(
																	DAOMessages.ASSET_NOT_IN_WORKSPACE,
																	currentAssetName, 
																	map.getIdentity(),
																	lineNumber, 
																	fileURL)); 
					
													preProcessSuccess_ = false;
												}
											} else if (!isPreProcess) {
												
												if (currentAsset == null && lookupMissingAssets_) {
													currentAsset = ws.findAsset(currentAssetName, map);
													if (currentAsset == null) {
														// attempt with alternative ID map
														AssetMap altIDMap = ws.getAssetMap("ALTERNATE_ID");
														if (altIDMap != null) {
															currentAsset = altIDMap.getAssetMapping(currentAssetName);
														}
													}
												}
												
												if (currentAsset == null && missingAssetWarn && !isPreProcess) {							
													handleWarning(
															DAOMessages.getMessage(
																	DAOMessages.ASSET_NOT_IN_MAP, /*asset name not found in asset map */
																	currentAssetName, 
																	map.getIdentity(),
																	lineNumber, 
																	fileURL)); 
												}
											}
										}
									}
								}
								}
	
							
							// A line whose asset stays unresolved contributes neither exposures
							// nor specific risk; the real run keeps its line for assetAdded.
							if (currentAsset == null && !isPreProcess) {
								assetRMDataMap_.put(currentAssetName, dl);
							}
							if (currentAsset != null) {
								
								String num = null;
								double specRisk = 0.0;
								try {
									num = dl.getCellTrimQuote(numCells - 1);								
									// Specific risk is always the last cell. An unparsable value
									// is reported and leaves 0, which is not stored, while the
									// exposures of the line are still read.
									specRisk = dl.getCellAsDouble(numCells - 1) / scaleSpecificRisk;

								} catch (NumberFormatException nfe) {
									handleError(DAOMessages.getMessage( DAOMessages.INVALID_SPECIFIC_RISK /* invalid sr */, num, lineNumber, fileURL));
									preProcessSuccess_ = false;
								}
								
								if (bDebug) {
									debug("processing exposures :" +numFactors);
								}
								
								Map<String, AssetValue> factorAssetValues = new HashMap<String,AssetValue>();
								
								for (int i = 0; i < numFactors; i++) {
									
									int index = i + (hasAssetDesc_ ? 2:1);
									
									num = dl.getCellTrimQuote(index);
									if (bDebug) {
										debug("processing asset "+
												"\"" + currentAsset.getIdentity() +
												"\" factor exposure \"" + factors[i] + 
												"\" "+ num);
									}
	
									try {
										double exp = dl.getCellAsDouble(index) / scaleFactor;
										if (Unit.isNotZero(exp)) {
											// Zero exposures are dropped, so each factor set holds
											// only assets with a nonzero exposure.
											factorAssetValues.put(factors[factorIndexMap_[i]], new AssetValue(currentAsset, exp));
										}
	
									} catch (NumberFormatException nfe) {
										handleError(DAOMessages.getMessage( DAOMessages.INVALID_FACTOR_EXPOSURE /* invalid exposure */, num, lineNumber, fileURL));
										preProcessSuccess_ = false;
									}
								}
	
								Iterator<String> it = factorAssetValues.keySet().iterator();
								while (it.hasNext()) {
									Object f = it.next();
									AssetValue av = factorAssetValues.get(f);
									Set<AssetValue> avz = factorExposures.get(f);
									avz.add(av);
								}
								
								
								if (Unit.isNotZero( specRisk) ) {
									specificRisks.add(new AssetValue(currentAsset, specRisk));
								}
								
							}
	
						} catch (IllegalArgumentException e) {
							handleError(e.getMessage());
							preProcessSuccess_ = false;
						}
				}
			}
			lineNumber++;
		}
		
				
		// Position k holds the exposures of covariance factor k, the same order as factors_ handed
		// to FactorRiskModel.
		Set [] allFactorExposures = new Set[numFactors];
		
		
		for (int i = 0; i < numFactors ; i++) {
			String f =  factors[factorIndexMap_[i]];
			allFactorExposures[factorIndexMap_[i]] = factorExposures.get(f);
		}
		
		return new FactorRskObjects(allFactorExposures, specificRisks, factorDesc) ;		
	}
	
	/**
	 * Returns the first index whose value equals target ignoring case, or -1.
	 */
	private int findInStringArray(String target, String[] values) {
		int i = -1;
		for (int j = 0; j < values.length && i < 0; j++) {
			if (target.equalsIgnoreCase(values[j])) {
				i = j;
			}
		}
		return i;
	}
	
	public void loadProvider(Workspace ws) {}
	public void unloadProvider() {}
	
	public ExternalReference getExternalReference() {
		return daoRef_;
	}
	
	/**
	 * Loads the line held in assetRMDataMap_ for an asset added after the model was built. With a
	 * map, the first mapping that has a line is used; otherwise the asset identity is used. Values
	 * are parsed with Double.parseDouble and divided by the same scales as during the load.
	 * Returns true when the specific risk or any nonzero exposure was set. Other exceptions are
	 * printed and swallowed, and editable_ is restored in either case.
	 */
	public boolean assetAdded(Asset asset) {

		boolean dataLoaded = false;

		boolean origEditable = editable_;
		editable_ = true;

		DelimitedLine dl = null;

		if (assetMap_ != null) {
			String[] mappings = assetMap_.getAssetMappings(asset);
			for (int i = 0; i < mappings.length; i++) {
				dl = assetRMDataMap_.get(mappings[i]);
				if (dl != null) {
					break;
				}
			}
		} else {
			dl = assetRMDataMap_.get(asset.getIdentity());
		}
		
		if (dl != null) {
		
			try {
			
				
				int numCells = dl.getNumCells();
				String num = null;
				double sr = 0.0;
				
				try {
					num = dl.getCellTrimQuote(numCells - 1);								
	
					sr = Double.parseDouble(num) / scaleSpecificRisk;
	
					factorRiskModel_.setSpecificRisk(asset, sr);
	
					dataLoaded = true;
	
				} catch (NumberFormatException nfe) {
					handleError("invalid specific risk: " + num + " for asset " + asset.getIdentity());
				}
				
				int numFactors = factors_.length;

				boolean bDebug = isDebugEnabled();
				
				if (bDebug) {
					debug("processing exposures :" +numFactors);
				}
				
								
				for (int i = 0; i < numFactors; i++) {
										
					num = dl.getCellTrimQuote(i + (hasAssetDesc_ ? 2:1));
					if (bDebug) {
						debug("processing asset "+
								"\"" + asset.getIdentity() +
								"\" factor exposure \"" + factors_[i] + 
								"\" "+ num);
					}

					try {
						double exp = Double.parseDouble(num) / scaleFactor;
						if (Unit.isNotZero(exp)) {

							factorRiskModel_.setFactorExposure(factorRiskModel_.getRiskfactorGroup(factors_[factorIndexMap_[i]]), 
									asset, exp);
							dataLoaded = true;
						}
	
					} catch (NumberFormatException nfe) {
						handleError("invalid factor exposure " + num + " for asset " + asset.getIdentity());
					}
					
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		
		editable_ = origEditable;

		return dataLoaded;
	}

	/**
	 * Returns the assets for which assetAdded loaded nothing, in their original order.
	 */
	public Collection<Asset> assetsAdded(Collection<Asset> assets) {

		ArrayList<Asset> unloadedAssets = new ArrayList<Asset>(assets);

		Iterator<Asset> ai = assets.iterator();

		while (ai.hasNext()) {
			Asset asset = ai.next();
			boolean success = assetAdded(asset);
			if (success) {
				unloadedAssets.remove(asset);
			}
		}
		
		return unloadedAssets;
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
	
	public DataProvider getDataProvider() {
		return this ;
	}
	
	public void setProperties(Properties props) {
		// new Properties(props) uses props as defaults rather than copying it, so later changes to
		// props stay visible through getProperty.
		props_ = new Properties(props);
		if (daoRef_ != null) {
			daoRef_.setReferenceProperties(props_);
		}
	}
	
	
	FactorCovObjects factorCovObjects = null ;
	
	/**
	 * The factor name map is read before the covariance file, whose header it translates. The
	 * covariance file is read before the exposure file, whose header is matched against its factor
	 * list.
	 */
	void processInputStream(boolean isPreProcess)
			throws DAOProcessingException {
		
		boolean inlineResource = false;

		String delimiter = props_.getProperty(PROP_REQ_DELIMITER);
		String noFactorDescriptionLine = props_.getProperty(PROP_OPT_NO_FACTOR_DESC_LINE);
		if (noFactorDescriptionLine != null) {
			factorDescLine = !noFactorDescriptionLine.equalsIgnoreCase("true");
		}
		
		// The error action is set before any parsing, so every handle call below follows it.
		super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));

		if (!isPreProcess) {
			// The asset map, the model id check and the scale values are set only for the real
			// run. Pre-processing only checks the files, so it runs with the default scales or
			// those left from an earlier run.
			assetMap_ = super.getAssetMap(ws_, PROP_OPT_USE_MAP,
					props_.getProperty(PROP_OPT_USE_MAP));
			
			factorModelName = props_.getProperty(PROP_REQ_MODEL_ID);
			if (ws_.getRiskModel(factorModelName) != null) {
				// A model id already used in the workspace is fatal.
				handleFatalError("non-unique riskmodel id: " + factorModelName);
			}

			setScaleValues(props_);
		}

		
		//FactorNameMapping
		if (isPreProcess || (!isPreProcess && !daoPreProcess_)) { 
			
			InputStream is = null ;
			// Factor map name
			
			String urlFactorNameMapping = props_.getProperty(PROP_OPT_FACTOR_NAME_MAP);
			
			try {
				if (urlFactorNameMapping != null) {
					// get InputStream
					is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_OPT_FACTOR_NAME_MAP);
				} else {
					// provide inline entry
					is = super.getInputStream(PROP_OPT_FACTOR_NAME_MAP);
					if (is != null) {
						inlineResource = true;
					} 
				}
				
				if (is != null) {
	
					factorNameMap = new Properties();
					// We are ready to process the inputStream 
					notifyPropertyResourceAccess(PROP_OPT_FACTOR_NAME_MAP, urlFactorNameMapping);
	
					// Each line is "file name=model name", for example USAIRLINES=Airlines. Cells
					// are stripped of quotes, lines without values are skipped, and a repeated key
					// keeps its last value.
					LineParser lineParser = new LineParser(is);	
					lineParser.setDelimiter("=");
					DelimitedLine dline = null;		
					while ((dline = lineParser.getNextLine()) != null) {
						if (dline.hasValues()) {
							String property = dline.getCellTrimQuote(0);
							String value = dline.getCellTrimQuote(1);
							factorNameMap.setProperty(property, value);
						}
					}
				}
	
			} catch (IOException e) {
				handleFatalError(e.getMessage());
				preProcessSuccess_ = false;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						handleFatalError(e.getMessage());
						preProcessSuccess_ = false;
					}
				}
			}
		}

		// COVARIANCES
		InputStream is = null ;
		String urlCov = props_.getProperty(PROP_RES_URL_COV);
		
		boolean bDebug = isDebugEnabled();
		
		try {

			if (bDebug) {
				debug("opening inputstream for url: " + urlCov);
			}
			
			if (urlCov != null) {				
				// get InputStream
				is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_RES_URL_COV);
			} else { 
				// provide inline entry
				is = super.getInputStream(PROP_RES_URL_COV);
				if (is == null) {
					handleInvalidProperty(PROP_RES_URL_COV, "invalid internal resource");
					preProcessSuccess_ = false;
				} else { 
					inlineResource = true;
				}
			}
			
			notifyPropertyResourceAccess(PROP_RES_URL_COV, urlCov);

		
			factorCovObjects = parseCovariance(is, delimiter, factorNameMap, isPreProcess);
			



		} catch (IOException e) {
			handleFatalError(e.getMessage());
			preProcessSuccess_ = false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					handleFatalError(e.getMessage());
					preProcessSuccess_ = false;
				}
			}
		}
		
		// RISK FILE
		InputStream is2 = null ;
		
		String urlRsk = props_.getProperty(PROP_RES_URL_RSK);

		// factors_ keeps the covariance file order, which fixes the factor index order for the
		// whole model.
		factors_ = factorCovObjects.getFactors();
		
				
		try {

			if (bDebug) {
				debug("opening inputstream for url: " + urlRsk);
			}
			
			if (urlRsk != null) {				
				// get InputStream
				is2 = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_RES_URL_RSK);
			} else { 
				// provide inline entry
				is2 = super.getInputStream(PROP_RES_URL_RSK);
				if (is2 == null) {
					handleInvalidProperty(PROP_RES_URL_RSK, "invalid internal resource");
					preProcessSuccess_ = false;
				} else {
					inlineResource = true;
				}
			}
			
			// The reference is marked inline when any of the three resources came from an inline
			// entry rather than a URL.
			if (inlineResource) {
				daoRef_.setInlineResource(true);
			}
			
			notifyPropertyResourceAccess(PROP_RES_URL_RSK, urlRsk);
			
			factorRskObjects = parseExposure(is2, ws_, factors_, buildMaster_, assetMap_, delimiter, factorNameMap, isPreProcess);

						
		} catch (IOException e) {
			handleFatalError(e.getMessage());
			preProcessSuccess_ = false;
		} finally {
			if (is2 != null) {
				try {
					is2.close();
				} catch (IOException e) {
					handleFatalError(e.getMessage());
					preProcessSuccess_ = false;
				}
			}
		}
	}


	String rskQlf = null ;
	String indQlf = null ;
	String curQlf = null ;
	String cntQlf = null ;
	String factorModelName = null ;
	Properties factorNameMap = null ;
	
	
	void getQualifiers() {
		rskQlf = props_.getProperty(PROP_OPT_RISK_FACTOR_QLF);
		indQlf = props_.getProperty(PROP_OPT_IND_FACTOR_QLF);
		curQlf = props_.getProperty(PROP_OPT_CURRENCY_FACTOR_QLF);
		cntQlf = props_.getProperty(PROP_OPT_COUNTRY_FACTOR_QLF);	
				
		
	}
	private boolean isAllQualifiersSet() {
		boolean allSet = rskQlf != null && indQlf != null && curQlf != null && cntQlf != null;
		boolean allUnset = rskQlf == null && indQlf == null && curQlf == null && cntQlf == null;
		if (!allSet && !allUnset) {
			handleWarning(
					new StringBuilder("properties must be all set or all unset: ")
						.append(PROP_OPT_RISK_FACTOR_QLF).append(" [").append(getPropertyDescription(PROP_OPT_RISK_FACTOR_QLF)).append("],")
						.append(PROP_OPT_IND_FACTOR_QLF).append(" [").append(getPropertyDescription(PROP_OPT_IND_FACTOR_QLF)).append("]")
						.append(PROP_OPT_CURRENCY_FACTOR_QLF).append(" [").append(getPropertyDescription(PROP_OPT_CURRENCY_FACTOR_QLF)).append("]")
						.append(PROP_OPT_COUNTRY_FACTOR_QLF).append(" [").append(getPropertyDescription(PROP_OPT_COUNTRY_FACTOR_QLF)).append("]")
					.toString());
			return false;
		}
		return true;
	}

	public void clearAdditionalCreatedDataElements() {
	}

	public Collection<WorkspaceElement> getAdditionalCreatedDataElements() {
		return Collections.emptyList();
	}

}
