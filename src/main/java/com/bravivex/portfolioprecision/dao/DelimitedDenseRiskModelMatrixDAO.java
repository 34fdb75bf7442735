package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.DenseRiskModel;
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
import com.bravivex.utilities.txt.StringUtils;
import com.bravivex.utilities.xml.Encode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Create a DenseRiskModel from a file delimited with a defined delimiter.
 * <p>
 * The first non-empty line holds the asset identifiers (starting at the second cell);
 * each following non-empty line holds a row asset identifier followed by the
 * covariance values for the column assets. Empty lines are skipped.
 * The delimiter is specified using the <code>delimiter</code> property.
 * Asset identifiers must match assets in the workspace, or the <code>use-map</code>
 * property can be used to look them up through an identifier map.
 */
public class DelimitedDenseRiskModelMatrixDAO extends InLineDAOProcessor
                                              implements DataProvider {

    /** Property Names */

    /** required property: identifier of the risk model */
    public static final String PROP_REQ_MODEL_ID = "riskmodel-id";
    /** required property: specified a defined cell delimiter in the file */
    public static final String PROP_REQ_DELIMITER = "delimiter";
    /** required property: a text based resource delimited with a defined delimiter */
    public static final String PROP_RES_URL = "url";
    /** optional property: error action while reading file */
    public static final String PROP_OPT_ON_ERROR = "on-error";
    /** optional property: identifier map to use */
    public static final String PROP_OPT_USE_MAP = "use-map";
    /** optional property: description of risk model */
    public static final String PROP_OPT_DESC = "desc";
    /** optional property: date of risk model */
    public static final String PROP_OPT_DATE = "date";
    /** optional property: ignore missing asset warnings {default = false} */
    public static final String PROP_OPT_IGNORE_MAW = "ignore-missing-asset-warning";
    /** optional property: save reference */
    public static final String PROP_OPT_SAVE_REFERENCE = "save-reference";
    /** optional property: loaded object is editable {default = true} */
    public static final String PROP_OPT_EDITABLE = "editable";
    /** optional property: lookup missing assets in database */
    public static final String PROP_OPT_LOOKUP_MISSING_ASSETS = "lookup-missing-assets";
    /** optional property: number format */
    public static final String PROP_OPT_NUMBER_FORMAT = "number-format";
    
    /** optional property: HTTP authentication type */
    public static final String PROP_OPT_HTTP_AUTHENTICATION = "http-authentication";
    /** optional property: HTTP user name */
    public static final String PROP_OPT_HTTP_USER = "http-username";
    /** optional property: HTTP password */
    public static final String PROP_OPT_HTTP_PASSWORD = "http-password";
    /** optional property: HTTP headers 
     * <ul>
     * eg: headerName1=value1,headerName2=value2,etc 
     * <li>Authorization=bearer &lt;TOKEN&gt;
     * </ul>
    */
    public static final String PROP_OPT_HTTP_HEADERS = "http-headers";
    
    /** defined properties for this DAO */
    private static final Map propTypes = new HashMap();
    private static final Map propsReq;
    private static final Map propsRes;
    private static final Map propsOpt;

    private DenseRiskModel   drm_;
    private Workspace        ws_;
    private Properties       props_;
    /**
     * Both editability queries report this value. rollBack, createDataElements and assetAdded
     * force it to true while they run and restore the previous value afterwards.
     */
    private boolean          editable_           = true;  
    private boolean          lookupMissingAssets_ = false;
    /**
     * Stays true unless the ignore-missing-asset-warning property is set to something other than
     * the exact text "false".
     */
    private boolean          missingAssetWarn    = true;
    private DAOReference     daoRef_;
    /**
     * Holds covariance cell strings keyed by asset identifier for assetAdded. Each list is matched
     * to assetLines_ by position.
     */
    private HashMap          assetCovarianceMap_ = new HashMap();
    /**
     * One entry per header column after the corner cell, in file order. Each entry is the resolved
     * Asset, or the raw identifier String when no asset was found, so cell positions in later rows
     * still line up with their columns.
     */
    private List             assetLines_         = new ArrayList();
    private AssetMap         assetMap_;
    private ProcessingInfo   pi_;
    private String           localeSelection_;

    /** configure property types and required, resource and optional properties */
    static {
        // property types
        propTypes.put(PROP_RES_URL, DAOPropertyType.DefaultTypes.URL);
        propTypes.put(PROP_REQ_MODEL_ID, DAOPropertyType.DefaultTypes.IDENTITY_STRING);
        propTypes.put(PROP_REQ_DELIMITER, DAOPropertyType.DefaultTypes.DELIMITER);
        propTypes.put(PROP_OPT_ON_ERROR, DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
        propTypes.put(PROP_OPT_USE_MAP, DAOPropertyType.DefaultTypes.ASSET_MAP);
        propTypes.put(PROP_OPT_DESC, DAOPropertyType.DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_DATE, DAOPropertyType.DefaultTypes.DATE);
        propTypes.put(PROP_OPT_IGNORE_MAW, DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
        propTypes.put(PROP_OPT_SAVE_REFERENCE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_EDITABLE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_LOOKUP_MISSING_ASSETS, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_NUMBER_FORMAT, DAOPropertyType.DefaultTypes.NUMBER_FORMAT);
        // http authentication/access attributes
        propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH);
        propTypes.put(PROP_OPT_HTTP_USER,           DAOPropertyType.DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_HTTP_PASSWORD,       DAOPropertyType.DefaultTypes.HTTP_PWD);
        propTypes.put(PROP_OPT_HTTP_HEADERS,        DAOPropertyType.DefaultTypes.ANY_STRING);

        // property categories
        // resource properties
        propsRes = new LinkedHashMap();
        propsRes.put(PROP_RES_URL, "Dense Model URL");
        // required properties
        propsReq = new LinkedHashMap();
        propsReq.put(PROP_REQ_MODEL_ID, "Dense Model Name");
        propsReq.put(PROP_REQ_DELIMITER, "Text Delimiter");
        // optional properties
        propsOpt = new LinkedHashMap();
        propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
        propsOpt.put(PROP_OPT_USE_MAP, "Identifier Map");
        propsOpt.put(PROP_OPT_DESC, "Risk Model Description");
        propsOpt.put(PROP_OPT_DATE, "Risk Model Date");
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
    
    /**
     * Constructor
     */
    public DelimitedDenseRiskModelMatrixDAO() {
        super(propTypes, propsReq, propsRes, propsOpt);
    }

    /**
     * Return true to indicate if this DAO supports rollback
     *
     * @return boolean - supports rollback
     */
    public boolean supportsRollBack() {
        // indicate self support
        return true;
    }

    /**
     * Roll-back (removed created dense risk model)
     */
    public void rollBack() {
        // remove dense risk model (if any)
        if(drm_ != null && drm_.isValid()) {
            // preserve editable state
            boolean origEditable = this.editable_;
            // force editable on destroy
            this.editable_ = true;
            // destroy the dense risk model
            drm_.destroy();
            // Clearing the reference makes a second rollBack do nothing and lets getCreatedObjects
            // fall back to the inherited list. The destroy above runs while the provider reports
            // itself editable.
            drm_ = null;
            // restore editable state
            this.editable_ = origEditable;
        }
        // remove data provider (if any)
        if(ws_ != null)
            ws_.removeDataProvider(this);
    }
    
    /**
     * Return the created dense risk model if valid, otherwise the inherited created objects
     * 
     * @return List
     */
    public List getCreatedObjects() {
        // A valid model replaces the inherited list with a new list holding just that model. A
        // missing or invalid model falls back to the inherited list.
        List l = super.getCreatedObjects();
        if(drm_ != null && drm_.isValid()) {
            l = new ArrayList();
            l.add(drm_);
        }
        return l;
    }

	/**
	 * Only records the inputs and registers this object with the workspace. The model is built
	 * later in createDataElements from the props_, ws_ and pi_ stored here.
	 */
	public void process(Properties props, Workspace ws, ProcessingInfo pi) {
    	// set properties
		props_ = props;
		ws_    = ws;
        pi_    = pi;
        // lookup missing assets
        String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
        if(strLMS != null) {
            // Only a case-insensitive "true" enables lookup and any other value disables it. An
            // absent property keeps the current setting.
            this.lookupMissingAssets_ = strLMS.equalsIgnoreCase("true") ? true : false;
        }
        // set editable state
        String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
        if(strEditable != null) {
            // Only a case-insensitive "true" keeps the object editable and any other value makes
            // it read-only. An absent property keeps the default of true.
            this.editable_ = strEditable.equalsIgnoreCase("true") ? true : false;
        }
        // for portability
        this.daoRef_ = new DAOReference(props_, this.getClass().getName(), false);
        // add self as data provider
        ws_.addDataProvider(this);
	}

	public Collection createDataElements() {
        try {
            // setup processing parameters
            long start = System.currentTimeMillis();
            String drmId = null;
            InputStream is = null;
            this.localeSelection_ = props_.getProperty(PROP_OPT_NUMBER_FORMAT);
            // reset error counts
            super.resetErrorWarningCount();
            // validate properties
            DAOPropertyType.validateProperties(this, props_);
            // override optional logger (if passed in)
            if(pi_ != null) {
                this.setTargetLogger(pi_.getLogger());
            }
            // get ignore missing asset warning flag
            String ignoreMissing = props_.getProperty(PROP_OPT_IGNORE_MAW);
            if(ignoreMissing != null) {
                // This check is case-sensitive, so only the exact text "false" keeps warnings on.
                // "true", "FALSE" or any other value turns them off.
                missingAssetWarn = ignoreMissing.equals("false") ? true : false; //default true
            }
            // allow loaded DRM to be modified after creation
            boolean origEditable = this.editable_;
            // Forced editable so covariances are set during parsing while the provider reports
            // itself editable. The finally block restores the caller's setting even when parsing
            // fails.
            this.editable_ = true;
            try {
                // dense model id and delimiter
                drmId = props_.getProperty(PROP_REQ_MODEL_ID);
                String delimiter = props_.getProperty(PROP_REQ_DELIMITER);
                // error action
                super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));
                // asset map
                this.assetMap_ = super.getAssetMap(ws_, PROP_OPT_USE_MAP, props_.getProperty(PROP_OPT_USE_MAP));
                // get the date
                Date date = Encode.getXmlDate(props_.getProperty(PROP_OPT_DATE));
                // check for URL
                String resource = props_.getProperty(PROP_RES_URL);
                // A url property reads an external resource, with compression detected
                // automatically. Without it the data must come from the inline resource, which is
                // then marked as inline on the reference.
                if(resource != null) {
                    // open stream
                    is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_RES_URL);
                } else {
                    is = super.getInputStream(PROP_RES_URL);
                    if(is == null) {
                        handleInvalidProperty(PROP_RES_URL, "invalid internal resource");
                    } else {
                        daoRef_.setInlineResource(true);
                    }
                }
                if(isDebugEnabled()) {
                    debug("adding dense risk model \"" + drmId + "\" to workspace");
                }
                // notify
                notifyPropertyResourceAccess(PROP_RES_URL, resource);
                // parse resource
                parse(is, ws_, assetMap_, drmId, props_.getProperty(PROP_OPT_DESC), date, delimiter);
            } catch(IOException e) {
                // IOException and IllegalArgumentException are passed to the fatal-error handler.
                // A DAOProcessingException reaches the outer catch.
                handleFatalError(e.getMessage());
            } catch(IllegalArgumentException e) {
                handleFatalError(e.getMessage());
            } finally {
                if(is != null) {
                    // close stream
                    try { 
                        is.close();
                    } catch(IOException ioe) {
                        handleFatalError(ioe.getMessage());
                    }
                }
                // set error and warning counts
                if(pi_ != null) {
                    // Counts and elapsed time are recorded even when parsing failed. Time is in
                    // seconds, e.g. 2500 ms gives 2.5.
                    pi_.setErrors(super.getErrorCount());
                    pi_.setWarnings(super.getWarningCount());
                    pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000.0);
                }
                // re-set editable state
                this.editable_ = origEditable;
            }
            // final debug
            if(isDebugEnabled()) {
                debug("processing time: " + (System.currentTimeMillis()-start)/1000.0);
            }
        } catch(DAOProcessingException ex) {
            // Only the message is carried over; the cause and its stack trace are not attached to
            // the RuntimeException.
            throw new RuntimeException(ex.getMessage());
        }
        return getCreatedObjects();
	}
	
    /**
     * parse dense risk model matrix into loaded as DenseRiskModel using supplied workspace,
     * drm name, description and date
     * 
     * @param is InputStream to parse
     * @param ws Workspace to load into
     * @param map AssetMap to retrieve assets from
     * @param drmId String name of drm
     * @param desc String description of drm
     * @param date Date to associate with the drm
     * @param delimiter String used to split columns
     */
    private void parse(InputStream is, Workspace ws, AssetMap map, String drmId, String desc, 
                       Date date, String delimiter)
        throws IOException, IllegalArgumentException, DAOProcessingException {
        // Counts every physical line, empty ones included, so reported line numbers match the
        // file. For example, a header after two blank lines is line 3.
        int lineNum           = 0;
        // save file url
        String fileURL = props_.getProperty(PROP_RES_URL);
        // construct asset line parser
        LineParser lp = new LineParser(is, null, localeSelection_);
        lp.setDelimiter(delimiter);
        boolean firstLine = true;
        // create initial drm
        List<Asset> assets = new ArrayList();
        DelimitedLine line;
        boolean bDebug = isDebugEnabled();
        while((line = lp.getNextLine()) != null) {
            // check valid line
            ++lineNum;
            // Empty lines are skipped before the header check, so the first non-empty line is
            // always treated as the header.
            if(line.getLine().equals("")) {
                continue;
            }
            // check first line or not first line flag
            if(firstLine) {
                firstLine = false;
                // parse first line
                parseFirstLine(ws, map, assets, line, drmId, desc, date, lineNum, fileURL, bDebug);
            } else {
                // parse non-first line
                parseNonFirstLine(ws, map, assets, line, lineNum, fileURL, bDebug);
            }
        }
    }


    /**
     * Resolves the column assets from the header and creates the model with no covariance values.
     * Cell 0 is the corner cell and is ignored.
     */
    private void parseFirstLine(Workspace ws, AssetMap map, List<Asset> assets, DelimitedLine line, String drmId, String desc, 
        Date date, int lineNum, String fileURL, boolean bDebug){
            // parse first row to obtain list of consistent assets
            for(int index = 1; index < line.getNumCells(); index++) {
                String assetName = StringUtils.trimStringQuotes(line.getCell(index));
    
                    // lookup asset (possibly using map)
                    Asset asset = findAsset(ws, map, assetName);
    
                    // Found columns go into both lists, but missing ones go only into assetLines_
                    // as their name, so assets can be shorter. For example, header "x,A,B,C" with
                    // B unknown gives assets [A, C] and assetLines_ [A, "B", C].
                    if(asset != null) {
                        // add asset to partialy created asset list
                        assets.add(asset);
                        // add asset object to list
                        assetLines_.add(asset);
                        // debug
                        if(bDebug) {
                            debug("adding asset \"" + assetName + "\" to dense risk model");
                        }
                    } else {
                        if(missingAssetWarn) {
                            handleWarning(DAOMessages.getMessage(
                                            DAOMessages.ASSET_NOT_IN_WORKSPACE, 
                                            assetName, 
                                            lineNum, 
                                            fileURL));
                        }
                        // log asset name, to check every row
                        assetLines_.add(assetName);
                    }
            }
            // create risk model
            double[][] covariances = (double[][])null;
            // The model is created even when no header asset was found, with an empty asset array.
            // Covariances are set afterwards, cell by cell.
            drm_ = new DenseRiskModel(ws, drmId, desc, date, 
                                            assets.toArray(new Asset[0]),
                                            covariances);
            // notify current data provider - on load
            ws.notifyDataProviders();
    }
    /*** 
     * Parse non-first line and set its covariance values in the dense risk model
     * @param ws
     * @param map
     * @param assets
     * @param line
     * @param lineNum
     * @param fileURL
     * @param bDebug
     * @throws DAOProcessingException
     */
    private void parseNonFirstLine(Workspace ws, AssetMap map, List<Asset> assets, DelimitedLine line, int lineNum, 
                        String fileURL, boolean bDebug) throws DAOProcessingException{
        // ensure size is consistent
        int tokenCount = line.getNumCells();
        // A row needs a row identifier plus at least one value, and no more values than there are
        // header columns. With 3 header columns, rows of 2 to 4 cells are accepted. A 5-cell row
        // or a lone identifier raises error 1010 and is skipped. Shorter rows leave the trailing
        // columns unset.
        if(tokenCount <= 1 || tokenCount > (assetLines_.size() + 1)) {
            handleError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT, lineNum, fileURL));
        } else {
            // fill in matrix
            String assetName = StringUtils.trimStringQuotes(line.getCell(0));
            // The row asset is looked up directly in the map or the workspace. It does not use the
            // lookup-missing-assets fallback that findAsset applies to columns.
            Asset rowAsset = null;
            // lookup rowAsset(possibly using map)
            rowAsset = map == null ? ws.getAsset(assetName) : map.getAssetMapping(assetName);
            // keep row values of an unknown row asset for assetAdded
            if(rowAsset == null) {
                ArrayList covValues = new ArrayList();
                for(int index = 1; index < tokenCount; index++) {
                    covValues.add(StringUtils.trimStringQuotes(line.getCell(index)));
                }
                assetCovarianceMap_.put(assetName, covValues);
            }
            // parse values
            for(int index = 1; index < tokenCount; index++) {
                String assetCov = StringUtils.trimStringQuotes(line.getCell(index));
                // Cell i lines up with header column i-1 because assetLines_ leaves out the corner
                // cell.
                Object obj = assetLines_.get(index - 1);
                // Cells are skipped when either the row or the column asset is unresolved. An
                // unknown row asset produces no warning.
                if(rowAsset != null && obj instanceof Asset) {
                    // column asset exists
                    Asset colAsset = (Asset)obj;
                    try {
                        // parse covariance entry
                        double value = line.getCellAsDouble(index);
                        // Zero values are never passed to setCovariance.
                        if(Unit.isNotZero(value)) {
                            // debug
                            if(bDebug) {
                                debug("adding covariance (" + rowAsset.getIdentity() + ", " +
                                        colAsset.getIdentity() + ") = " + value + " to risk model");
                            }
                            // set value
                            drm_.setCovariance(rowAsset, colAsset, value);
                        }
                    } catch(NumberFormatException e) {
                        // A bad number reports an error and parsing continues with the next cell.
                        handleError("invalid value for (" + rowAsset.getIdentity() + ", " + 
                                               colAsset.getIdentity() + "): " + assetCov +
                                               DAOMessages.getLineText(lineNum, fileURL));
                    }
                }
            }
        }
    }
    
    /**
     * Find matrix asset
     * @param ws Workspace to find asset in
     * @param map use this map first (or no map) for lookup
     * @param assetName identifier of the asset to find
     * @return Asset - found matrix asset
     */
    private Asset findAsset(Workspace ws, AssetMap map, String assetName) {
        // get column asset (maybe using map)
        Asset asset = null;
        // Without a map, the workspace identifier is tried first, then a wider workspace search
        // when lookupMissingAssets_ is set. With a map, only the map is consulted unless lookup is
        // enabled. In that case a workspace search through the map is tried next, then the
        // ALTERNATE_ID map, in that order.
        if(map == null) {
            // try to get asset from workspace
            asset = ws.getAsset(assetName);
            if(asset == null && lookupMissingAssets_) {
                asset = ws.findAsset(assetName);
            }
        } else {
            // try to get asset from map
            asset = map.getAssetMapping(assetName);
            // not in map, so try to find it in the workspace
            if(asset == null && lookupMissingAssets_) {
                // use default map(s)
                asset = ws.findAsset(assetName, map);
                // try alternate_id map
                if(asset == null) {
                    AssetMap altIDMap = ws.getAssetMap("ALTERNATE_ID");
                    if(altIDMap != null) {
                        asset = altIDMap.getAssetMapping(assetName);
                    }
                }
            }
        }
        return asset;
    }

    /**
     * Load provider into workspace (no action required)
     * 
     * @param ws Workspace to load DataProvider into.
     */
    public void loadProvider(Workspace ws) {}

    /**
     * Unload provider (no action required)
     */
    public void unloadProvider() {}
    
    /**
     * Return external reference to the dense model generator.
     */
    public ExternalReference getExternalReference() {
        // Stays null until process has run.
        return daoRef_;
    }

    /**
     * Callback when assets are added to a data provider's workspace.
     *
     * @param asset Asset
     * 
     * @return true if data was loaded for the asset
     */
    public boolean assetAdded(Asset asset) {
        // Returns true only if at least one non-zero covariance was set for the asset. An asset
        // with no stored list, or with only zeros and unresolved columns, is reported as not
        // loaded.
        boolean dataLoaded = false;
        // force editable on assetsAdded
        boolean origEditable = this.editable_;
        this.editable_ = true;
        // get values
        ArrayList covValues = null;
        // -if asset map then lookup all mappings to obtain covariance column
        if(this.assetMap_ != null) {
            // The first mapping identifier that has a stored list wins, and the remaining mappings
            // are not checked.
            String[] mappings = this.assetMap_.getAssetMappings(asset);
            for(int i = 0; i < mappings.length; i++) {
                // lookup covariance list
                covValues = (ArrayList)assetCovarianceMap_.get(mappings[i]);
                if(covValues != null) {
                    break;
                }
            }
        } else {
            // lookup covariance list
            covValues = (ArrayList)assetCovarianceMap_.get(asset.getIdentity());
        }
        if(covValues == null) {
            // restore editable state
            this.editable_ = origEditable;
            return dataLoaded;
        }
        // add covariances from known node
        try {
            // Starts at -1 so the pre-increment reads column 0 for the first value. Values are
            // matched to header columns by position.
            int idx = -1;
            Iterator cvi = covValues.iterator();
            // debug
            boolean bDebug = isDebugEnabled();
            // add values for matrix rows
            while(cvi.hasNext()) {
                // get value from list
                String assetValue = (String)cvi.next();
                // lookup parallel (might be asset or not)
                Object o = assetLines_.get(++idx);
                // Header columns whose asset was unknown at parse time are looked up again here by
                // name, through the asset map when one is set.
                Asset a2 = null;
                // set a2 using asset
                if(o instanceof Asset) {
                    // non-unknown asset
                    a2 = (Asset)o;
                } else {
                    // try to lookup asset via name (and using asset map - if any)
                    if(this.assetMap_ == null) {
                        // check if possible asset name mapping
                        a2 = ws_.getAsset((String)o);
                    } else {
                        // get mapping
                        a2 = this.assetMap_.getAssetMapping((String)o);
                    }
                }
                // add value
                if(a2 != null) {
                    try {
                        // parse value
                        double value = Double.parseDouble(assetValue);
                        if(Unit.isNotZero(value)) {
                            // debug
                            if(bDebug) {
                                debug("adding covariance (" + asset.getIdentity() + ", " +
                                     a2.getIdentity() + ") = " + value + " to risk model");
                            }
                            // set value
                            drm_.setCovariance(asset, a2, value);
                            // value loaded
                            dataLoaded = true;
                        }
                    } catch(NumberFormatException e) {
                        handleError("invalid value for (" + asset.getIdentity() + ", " + 
                                           a2.getIdentity() + "): " + assetValue);
                    }
                }
            }    
        } catch(Exception ex) {
            // Any other failure is printed and swallowed. The editable state is still restored,
            // and the result reflects only the values set before the failure.
            ex.printStackTrace();
        }
        // restore editable state
        this.editable_ = origEditable;
        return dataLoaded;
    }

    /**
     * Callback when assets are added to a data provider's workspace.
     * 
     * @param assets Collection - versus a single callback to avoid looping
     * 
     * @return assets Collection - assets that the notified data provider did NOT load
     */
    public Collection assetsAdded(Collection assets) {
        // create return collection
        ArrayList unloadedAssets = new ArrayList(assets);
        // notify each asset
        Iterator ai = assets.iterator();
        // Works on a copy, so the caller's collection is left unchanged. An asset is dropped from
        // the copy only when assetAdded loaded data for it.
        while(ai.hasNext()) {
            // add notification
            Asset asset = (Asset)ai.next();
            // get results
            boolean success = this.assetAdded(asset);
            if(success) {
                unloadedAssets.remove(asset);
            }
        }
        return unloadedAssets;
    }
    
    /**
     * Implements isDataElementsEditable method required by the DataProvider interface
     */
    public boolean isDataElementsEditable() {
        return editable_;
    }

    /**
     * Implements isDataElementValuesEditable method required by the DataProvider interface
     */
    public boolean isDataElementValuesEditable() {
        return editable_;
    }

    /**
     * Implements method required by the DataProvider interface
     */
    public boolean isDiffEnabled() {
        return false;
    }

    /**
     * Implements getDataProvider method required by the DataProvider interface
     */
    public DataProvider getDataProvider() {
        return this;
    }

    /**
     * set properties for the provider and pass them on to the external reference (if any)
     * 
     * @param props Properties for dp
     */
    public void setProperties(Properties props){
        // The given properties become defaults of a new Properties object. getProperty still finds
        // them, while later changes to props_ leave the caller's object alone.
        this.props_ = new Properties(props);
        // add props to daoRef as needed
        if(daoRef_ != null) {
            // Before process has run there is no reference, so the properties are only kept
            // locally.
            daoRef_.setReferenceProperties(props_);
        }
    }

	/**
     * Callback to clear any additional data elements loaded by a provider.  After loading
     * a set of data elements, the provider may monitor for additional updates.  If these
     * additional data elements need to be removed, the DataProvider this callback tells
     * the provider to stop listening for updates and unload the additional created data
     * elements.
     */
    public void clearAdditionalCreatedDataElements() {}

    /**
     * Callback to collect any additional data elements loaded by a provider.  After loading
     * a set of data elements and data element values, the provider may monitor for additional
     * updates.  Additional data elements created at a later time must be unwound independently
     * to all the data provider to be correctly recreated on a remote workspace.
     * 
     * @return Collection - additional loaded data elements
     */
    public Collection<WorkspaceElement> getAdditionalCreatedDataElements() { 
        // This is the shared immutable empty list, so callers cannot add to it.
        return Collections.EMPTY_LIST;
    }
}
