/*
 * Builds a composition group and a composite asset from a delimited text resource in which each
 * line holds an asset identifier and a value, and prices that composite asset in an existing price
 * group. preProcess validates the properties and makes a dry pass over the resource that only
 * checks each asset can be found. process stores the properties and registers a data provider on
 * the workspace. createDataElements then re-reads the resource and builds or refreshes the group
 * and the composite asset. The instance fields carry the properties, workspace, flags and created
 * objects between these calls, so process must run before createDataElements.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Benchmark;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.InLineDAOProcessor;
import com.bravivex.portfolioprecision.io.dao.types.StringEnumeration;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;
import com.bravivex.utilities.txt.StringUtils;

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
import java.util.stream.Collectors;

public class CompositeAssetDAO extends InLineDAOProcessor implements CompositeProvider {

  /**
   * Allowed values for the composition-unit property, taken from the string forms of three Unit
   * constants; createDataElements turns the chosen string back into a Unit.
   */
  static final class UnitSharesPercentCurrencyType extends StringEnumeration {
    UnitSharesPercentCurrencyType() {
      super(new String[] {Unit.SHARES.toString(), Unit.PERCENT.toString(), Unit.CURRENCY.toString()}, null);
    }
  }

  /**
   * Allowed values for the composite-adjustment-type property; the strings must stay identical to
   * SUM_TO_ADJ_TYPE and SCALE_BY_ADJ_TYPE, because preProcess and createDataElements compare
   * against those constants with equals.
   */
  static final class CompositeAdjustmentType extends StringEnumeration {
    CompositeAdjustmentType() {
      super(new String[]{"Multiply by Scale Value", "Sum to Scale Value"}, null);
    }
  }

  private static final DAOPropertyType ADJUSTMENT_TYPE = new CompositeAdjustmentType();
  static final DAOPropertyType COMPOSITE_GROUP_UNIT_TYPE = new UnitSharesPercentCurrencyType();

  public static final String PROP_RES_URL = "url";
  public static final String PROP_REQ_DELIMITER = "delimiter";
  public static final String PROP_REQ_ASSET_ID = "asset-id";
  public static final String PROP_REQ_COMPOSITION_ID = "composition-group-id";
  public static final String PROP_REQ_COMPOSITION_UNIT = "composition-unit";
  public static final String PROP_REQ_COMPOSITION_IS_BENCHMARK = "composition-is-benchmark";
  public static final String PROP_REQ_PRICE = "price";
  public static final String PROP_REQ_PRICE_GROUP = "price-group";
  public static final String PROP_OPT_ASSET_DESC = "asset-desc";
  public static final String PROP_OPT_COMPOSITE_SCALE_VALUE = "composite-scale-value";
  public static final String PROP_OPT_COMPOSITE_ADJ_TYPE = "composite-adjustment-type";
  public static final String PROP_OPT_COMPOSITION_DESC = "composition-desc";
  public static final String PROP_OPT_COMPOSITION_DATE = "composition-date";
  public static final String PROP_OPT_IGNORE_MAW = "ignore-missing-asset-warning";
  public static final String PROP_OPT_NUMBER_FORMAT = "number-format";
  public static final String PROP_OPT_USE_MAP = "use-map";
  public static final String PROP_OPT_ON_ERROR = "on-error";
  public static final String PROP_OPT_SAVE_REFERENCE = "save-reference";
  public static final String PROP_OPT_EDITABLE = "editable";
  public static final String PROP_OPT_LOOKUP_MISSING_ASSETS = "lookup-missing-assets";
  public static final String PROP_OPT_HTTP_AUTHENTICATION = "http-authentication";
  public static final String PROP_OPT_HTTP_USER = "http-username";
  public static final String PROP_OPT_HTTP_PASSWORD = "http-password";
  public static final String PROP_OPT_HTTP_HEADERS = "http-headers";
  public final static String PROP_DEP_FORCE_SAFE_MODE_OFF = "force-safe-mode-off";
  /**
   * Must match the CompositeAdjustmentType strings exactly, since the adjustment type is chosen by
   * exact string comparison.
   */
  public final static String SUM_TO_ADJ_TYPE = "Sum to Scale Value";
  public final static String SCALE_BY_ADJ_TYPE = "Multiply by Scale Value";

  /**
   * Maps each property key to the DAOPropertyType used to check its value; it is handed to the
   * superclass constructor along with the three label maps.
   */
  private static final Map propTypes = new HashMap();

  /**
   * The required, resource and optional maps are LinkedHashMaps filled in the static block, so
   * their keys keep the order in which they were put, each paired with its display label.
   */
  private static final Map propsReq;
  private static final Map propsRes;
  private static final Map propsOpt;
  /**
   * Holds only the force-safe-mode-off key; unlike the other maps it is not passed to the
   * superclass constructor.
   */
  private static final Set propsDep;
  /**
   * Set from ignore-missing-asset-warning as the result of comparing it to "false": any value
   * other than exactly "false" turns warnings for missing assets off.
   */
  private boolean missingAssetWarn_ = true;
  private Properties props_;
  private Workspace ws_;
  private ProcessingInfo pi_;
  private DAOReference daoRef_;
  /**
   * Created and registered on the workspace by process; createDataElements dereferences it without
   * a null check.
   */
  private SimpleDataProvider dataProvider_;
  private boolean lookupMissingAssets_ = false;
  /**
   * Becomes true after the first createDataElements call that gets through its try block; later
   * calls then replace the existing group's composition instead of creating new objects.
   */
  private boolean creationDone_ = false;
  private boolean editable_ = true;
  /**
   * Cleared by any failed check in preProcess or parse and never set back to true, so once false
   * it stays false for the life of this instance.
   */
  private boolean preProcessSuccess = true;
  private String numberPattern_;
  /**
   * Stays true until preProcess runs; parse passes it to retrieveAsset when building asset values.
   */
  boolean daoCalledWithoutPreProcess_ = true;
  /**
   * Null until createDataElements first runs, so getCreatedObjects falls back to the superclass
   * list before then.
   */
  private List createdObjects = null;

  static {
    // Each key gets a type; for example, price must be a positive non-zero double and
    // composite-scale-value defaults to 1.
    propTypes.put(PROP_RES_URL, DAOPropertyType.DefaultTypes.URL);
    propTypes.put(PROP_REQ_DELIMITER, DAOPropertyType.DefaultTypes.DELIMITER); 
    propTypes.put(PROP_REQ_ASSET_ID, DAOPropertyType.DefaultTypes.IDENTITY_STRING);
    propTypes.put(PROP_REQ_COMPOSITION_ID, DAOPropertyType.DefaultTypes.IDENTITY_STRING);
    propTypes.put(PROP_REQ_COMPOSITION_UNIT, COMPOSITE_GROUP_UNIT_TYPE);
    propTypes.put(PROP_REQ_COMPOSITION_IS_BENCHMARK, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
    propTypes.put(PROP_REQ_PRICE, DAOPropertyType.DefaultTypes.POSITIVE_NONZERO_DOUBLE); 
    propTypes.put(PROP_REQ_PRICE_GROUP, DAOPropertyType.DefaultTypes.PRICE_SIMPLE_GROUP);
    propTypes.put(PROP_OPT_ASSET_DESC, DAOPropertyType.DefaultTypes.ANY_STRING);
    propTypes.put(PROP_OPT_COMPOSITE_SCALE_VALUE, DAOPropertyType.DefaultTypes.ANY_DOUBLE_DEFAULT_1);
    propTypes.put(PROP_OPT_COMPOSITE_ADJ_TYPE, ADJUSTMENT_TYPE);
    propTypes.put(PROP_OPT_COMPOSITION_DESC, DAOPropertyType.DefaultTypes.ANY_STRING);
    propTypes.put(PROP_OPT_COMPOSITION_DATE, DAOPropertyType.DefaultTypes.DATE);
    propTypes.put(PROP_OPT_ON_ERROR, DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
    propTypes.put(PROP_OPT_NUMBER_FORMAT, DAOPropertyType.DefaultTypes.NUMBER_FORMAT);
    propTypes.put(PROP_OPT_USE_MAP, DAOPropertyType.DefaultTypes.ASSET_MAP);
    propTypes.put(PROP_OPT_IGNORE_MAW, DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
    propTypes.put(PROP_OPT_SAVE_REFERENCE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
    propTypes.put(PROP_OPT_EDITABLE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
    propTypes.put(PROP_OPT_LOOKUP_MISSING_ASSETS, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
    propTypes.put(PROP_DEP_FORCE_SAFE_MODE_OFF, DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
    propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH);
    propTypes.put(PROP_OPT_HTTP_USER, DAOPropertyType.DefaultTypes.ANY_STRING);
    propTypes.put(PROP_OPT_HTTP_PASSWORD, DAOPropertyType.DefaultTypes.HTTP_PWD);
    propTypes.put(PROP_OPT_HTTP_HEADERS, DAOPropertyType.DefaultTypes.ANY_STRING);

    // The resource map holds only the url key, which names the text resource to read.
    propsRes = new LinkedHashMap();
    propsRes.put(PROP_RES_URL, "Asset Composition URL");

    propsReq = new LinkedHashMap();
    propsReq.put(PROP_REQ_DELIMITER, "Text Delimiter");
    propsReq.put(PROP_REQ_ASSET_ID, "Asset Name");
    propsReq.put(PROP_REQ_COMPOSITION_ID, "Composition Attribute Name");
    propsReq.put(PROP_REQ_COMPOSITION_UNIT, "Composition Attribute Unit");
    propsReq.put(PROP_REQ_COMPOSITION_IS_BENCHMARK, "Composition Attribute Benchmark Flag");
    propsReq.put(PROP_REQ_PRICE, "Composite Asset Price");
    propsReq.put(PROP_REQ_PRICE_GROUP, "Price Attribute");

    propsOpt = new LinkedHashMap();
    propsOpt.put(PROP_OPT_ASSET_DESC, "Asset Description");
    propsOpt.put(PROP_OPT_COMPOSITE_SCALE_VALUE, "Composite Asset Scale Value");
    propsOpt.put(PROP_OPT_COMPOSITE_ADJ_TYPE, "Composite Asset Adjustment Type");
    propsOpt.put(PROP_OPT_COMPOSITION_DESC, "Composition Attribute Description");
    propsOpt.put(PROP_OPT_COMPOSITION_DATE, "Composition Attribute Date");
    propsOpt.put(PROP_OPT_NUMBER_FORMAT, "Number Format");
    propsOpt.put(PROP_OPT_USE_MAP, "Identifier Map");
    propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
    propsOpt.put(PROP_OPT_IGNORE_MAW, "Ignore Warnings For Assets Not In Workspace");
    propsOpt.put(PROP_OPT_SAVE_REFERENCE, "Save Reference");
    propsOpt.put(PROP_OPT_EDITABLE, "Editable");
    propsOpt.put(PROP_OPT_LOOKUP_MISSING_ASSETS, "Lookup Missing Assets");
    propsOpt.put(PROP_OPT_HTTP_AUTHENTICATION, "Http Authentication Type");
    propsOpt.put(PROP_OPT_HTTP_USER, "Http User Name");
    propsOpt.put(PROP_OPT_HTTP_PASSWORD, "Http Password");
    propsOpt.put(PROP_OPT_HTTP_HEADERS, "Http Headers");

    // Holds only the force-safe-mode-off key.
    propsDep = new HashSet();
    propsDep.add(PROP_DEP_FORCE_SAFE_MODE_OFF);
  }

  public CompositeAssetDAO()
  {
    super(propTypes, propsReq, propsRes, propsOpt);
  }

  public boolean supportsRollBack()
  {
    // Created groups and assets are not rolled back through this processor.
    return false;
  }
  
  @Override
  public List getCreatedObjects(){
    // Returns this object's own list once createDataElements has created one, even if that list is
    // empty.
    return (createdObjects == null) ? super.getCreatedObjects() : createdObjects;
  }

  /**
   * Returns whether validation and the dry parse found no problem. Failures recorded through
   * handleInvalidProperty, handleFatalError or parse clear preProcessSuccess, and any
   * DAOProcessingException raised inside is rethrown as a RuntimeException carrying only its
   * message.
   */
  public boolean preProcess(Properties props, Workspace ws, ProcessingInfo pi)
  {
    // Records that preProcess ran, so later asset retrieval in parse is told the dry pass
    // happened.
    daoCalledWithoutPreProcess_ = false;
    try{
    // Start time for the processing time written to pi_ in the finally block.
    long start = System.currentTimeMillis();

    props_ = props;
    ws_ = ws;
    pi_ = pi;

    InputStream is = null;

    super.validateProperties(props_);

    if (pi_ != null)
    {
      this.setTargetLogger(pi_.getLogger());
    }

    // Resets the counts, so the error and warning totals written to pi_ belong only to this run.
    super.resetErrorWarningCount();

    String ignoreMissing = props_.getProperty(PROP_OPT_IGNORE_MAW);
    if (ignoreMissing != null)
      missingAssetWarn_ = ignoreMissing.equals("false") ;

    String resource = props_.getProperty(PROP_RES_URL);

    try
    {
      String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
      if (strLMS != null) 
        lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");

      // The price group is looked up by the identity given in the price-group property.
      Group prices = ws_.getGroup(props_.getProperty(PROP_REQ_PRICE_GROUP));
      
      // The three checks are independent. A null group skips the other two, since the editable
      // check tests for null first and instanceof is false for null.
      if(prices == null){
        handleInvalidProperty(PROP_REQ_PRICE_GROUP, "price group \"" + props_.getProperty(PROP_REQ_PRICE_GROUP) + "\" not present in workspace");
        preProcessSuccess=false;
      }

      if (prices != null && !prices.isValuesEditable()){
        handleInvalidProperty(PROP_REQ_PRICE_GROUP, "Unable to add assets to the price group " + prices.getIdentity() + 
          ".  The price group is not editable.");
        preProcessSuccess=false;
      }      
      
      if(prices instanceof DynamicGroup){
        handleInvalidProperty(PROP_REQ_PRICE_GROUP, "price group cannot be a dynamic group");
        preProcessSuccess=false;
      }
      
      String delimiter = (props_.getProperty(PROP_REQ_DELIMITER));
      
      // Sets whether row-level problems are reported as warnings or errors, according to the
      // on-error property.
      super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));

      AssetMap map = super.getAssetMap(ws_, PROP_OPT_USE_MAP, props_.getProperty(PROP_OPT_USE_MAP));

      // With no scale value given, 1.0 is used. A zero scale is rejected only when an adjustment
      // type is named; with no adjustment type the scale is forced back to 1.0.
      double scaleValue = getValueOrDefault(props_.getProperty(PROP_OPT_COMPOSITE_SCALE_VALUE), 1.0D);
      String propAdjustmentType = props_.getProperty(PROP_OPT_COMPOSITE_ADJ_TYPE);

      if(propAdjustmentType != null){
          if(propAdjustmentType.equals(SUM_TO_ADJ_TYPE)){
              if(Unit.isZero(scaleValue)){
                  handleFatalError("The Scale Value cannot be zero when the user selects a \"" + SUM_TO_ADJ_TYPE + "\" Adjustment Type.");
                  preProcessSuccess = false;
              }
          }
          else if(propAdjustmentType.equals(SCALE_BY_ADJ_TYPE)){
              if(Unit.isZero(scaleValue)){
                  handleFatalError("The Scale Value cannot be zero when the user selects a \"" + SCALE_BY_ADJ_TYPE + "\" Adjustment Type.");
                  preProcessSuccess = false;
              }
          }
      }else{
          scaleValue = 1.0D;
      }

      // With a url property set, the resource is opened through the factory, which detects
      // compression. Without one, the superclass supplies an internal resource, and a null stream
      // is reported as an invalid property.
      if (resource != null)
        is = InputStreamFactory.createAutoDetectCompressionInputStream(this.props_, PROP_RES_URL);
      else
      {
        is = super.getInputStream(PROP_RES_URL);
        if (is == null)
        {
          handleInvalidProperty(PROP_RES_URL, "invalid internal resource");
          preProcessSuccess=false;
        }
      }

      notifyPropertyResourceAccess(PROP_RES_URL, resource);

      // Dry pass: parse only checks that each listed asset is available and clears
      // preProcessSuccess on failure. The returned set is discarded.
      parse(is,ws_,map,delimiter,true);
    }

    catch (IOException e)
    {
      handleFatalError(e.getMessage());
    }

    catch (IllegalArgumentException e)
    { 
      handleFatalError(e.getMessage());
    } 

    finally
    {
      // The stream is closed on every path, and a close failure is reported as a fatal error.
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException ioe)
        {
          handleFatalError(ioe.getMessage());
        }
      }
      // Copies this run's error and warning counts to pi_, with time in seconds; for example, 2500
      // ms gives 2.5.
      if(pi_!=null){
        pi_.setErrors(super.getErrorCount());
        pi_.setWarnings(super.getWarningCount());
        pi_.setProcessingTime(((System.currentTimeMillis()-start)/ 1000.D));
      }
    }
  }catch(DAOProcessingException ex){
    preProcessSuccess = false;
    throw new RuntimeException(ex.getMessage());
    }
    return preProcessSuccess;
  }

  /**
   * Reads the lookup-missing-assets and editable flags, treating only "true" in any case as true,
   * then creates the reference and the data provider and adds that provider to the workspace.
   * createDataElements relies on the provider this sets up.
   */
  public void process(Properties props, Workspace ws, ProcessingInfo pi) throws DAOProcessingException
  {
    this.props_ = props;
    this.ws_ = ws;
    this.pi_ = pi;

    String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);

    if (strLMS != null)
      lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");

    String strEditable = props_.getProperty(PROP_OPT_EDITABLE);

    if (strEditable != null)
      editable_ = strEditable.equalsIgnoreCase("true");
    
    // The reference holds the properties and this class's name; setProperties later pushes new
    // properties into it.
    daoRef_ = new DAOReference(props_, this.getClass().getName(), false);
    dataProvider_ = new SimpleDataProvider(this, daoRef_, editable_, true);
    ws_.addDataProvider(dataProvider_);
  }
  
  /**
   * Builds the composition group and composite asset on the first call, and only replaces the
   * group's composition on later calls. It returns the group and composite asset created by this
   * call, or an empty list after a rebuild. Processing exceptions are rethrown unchecked.
   */
  public Collection createDataElements()
  {

    // Declared outside the try block so the catch handlers can destroy whatever was created before
    // a failure.
    Object o = null;
    CompositeAsset ca = null;
    
    try{
        long start = System.currentTimeMillis();
        // A new list on each call, so the result never holds objects from an earlier call.
        createdObjects = new ArrayList();
        
        InputStream is = null;
    
        super.validateProperties(this.props_);
    
        if (this.pi_ != null)
        {
          this.setTargetLogger(this.pi_.getLogger());
        }
    
        super.resetErrorWarningCount();
    
        String ignoreMissing = this.props_.getProperty(PROP_OPT_IGNORE_MAW);
        if (ignoreMissing != null)
          missingAssetWarn_ = ignoreMissing.equals("false") ;
    
        String resource = this.props_.getProperty(PROP_RES_URL);
    
        // The provider's elements are made editable for the build and restored to the configured
        // editable_ value in the finally block, even when the build fails.
        boolean origEditable = editable_;
        this.dataProvider_.setElementsEditable(true);
    
        try
        {
          String assetId = props_.getProperty(PROP_REQ_ASSET_ID);
          String assetDesc = props_.getProperty(PROP_OPT_ASSET_DESC);
          String compId = props_.getProperty(PROP_REQ_COMPOSITION_ID);
          boolean compIsBm = getBooleanDefaultTrue(props_.getProperty(PROP_REQ_COMPOSITION_IS_BENCHMARK));
          Unit compUnit = Unit.valueOf(props_.getProperty(PROP_REQ_COMPOSITION_UNIT));
          // Price at which the composite asset is added to the price group.
          double assetPrice = getValueOrZero(props_.getProperty(PROP_REQ_PRICE));
    
          Group prices = ws_.getGroup(props_.getProperty(PROP_REQ_PRICE_GROUP));
          if(prices == null)
            handleInvalidProperty(PROP_REQ_PRICE_GROUP, "price group \"" + props_.getProperty(PROP_REQ_PRICE_GROUP) + "\" not present in workspace");
          if(! prices.isValuesEditable()){
            handleInvalidProperty(PROP_REQ_PRICE_GROUP, "Unable to add assets to the price group " + prices.getIdentity() + ".  The price group is not editable.");
            preProcessSuccess=false;
          }          
          
          if(prices instanceof DynamicGroup)
            handleInvalidProperty(PROP_REQ_PRICE_GROUP, "price group cannot be a dynamic group");
    
          String delimiter = (props_.getProperty(PROP_REQ_DELIMITER));
    
          super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));
    
          AssetMap map = super.getAssetMap(ws_, PROP_OPT_USE_MAP, props_.getProperty(PROP_OPT_USE_MAP));
    
          // The same scale and adjustment rules as preProcess apply. Here the matching
          // AdjustmentType constant is also looked up by its string form, leaving adjustmentType
          // null when the property is absent.
          double scaleValue = getValueOrDefault(props_.getProperty(PROP_OPT_COMPOSITE_SCALE_VALUE), 1.0D);
          String propAdjustmentType = props_.getProperty(PROP_OPT_COMPOSITE_ADJ_TYPE);
          CompositeAsset.AdjustmentType adjustmentType = null;
    
          if(propAdjustmentType != null){
              if(propAdjustmentType.equals(SUM_TO_ADJ_TYPE)){
                  adjustmentType = CompositeAsset.AdjustmentType.valueOf(CompositeAsset.AdjustmentType.SUM_TO.toString());
                  if(Unit.isZero(scaleValue))
                      handleFatalError("The Scale Value cannot be zero when the user selects a \"" + SUM_TO_ADJ_TYPE + "\" Adjustment Type.");
              }
              else if(propAdjustmentType.equals(SCALE_BY_ADJ_TYPE)){
                  adjustmentType = CompositeAsset.AdjustmentType.valueOf(CompositeAsset.AdjustmentType.SCALE_BY.toString());
                  if(Unit.isZero(scaleValue))
                      handleFatalError("The Scale Value cannot be zero when the user selects a \"" + SCALE_BY_ADJ_TYPE + "\" Adjustment Type.");
              }
          }else{
              // Without an adjustment type the scale is forced to 1.0. For example,
              // composite-scale-value 2.5 with no adjustment type ends up as 1.0 and takes the
              // default branch below.
              scaleValue = 1.0D;
          }
    
          if (resource != null)
            is = InputStreamFactory.createAutoDetectCompressionInputStream(this.props_, PROP_RES_URL);
          else
          {
            is = super.getInputStream(PROP_RES_URL);
            if (is == null)
            {
              handleInvalidProperty(PROP_RES_URL, "invalid internal resource");
            }
          }
    
          // Set before parse so the line parser reads values with this pattern; a preProcess run
          // uses whatever pattern was stored last, or null before any build.
          this.numberPattern_ = props_.getProperty(PROP_OPT_NUMBER_FORMAT);
    
          notifyPropertyResourceAccess(PROP_RES_URL, resource);
    
          // Build pass: returns one AssetValue per distinct asset with a non-zero value.
          Set assetValues = parse(is,ws_,map,delimiter,false);
    
          Date d = null;
    
          // A date that fails to parse is only logged at debug level, and the group is then
          // created with a null date.
          String dateString = this.props_.getProperty(PROP_OPT_COMPOSITION_DATE);
          if(dateString != null){
            try {
              d = DAOPropertyType.DEFAULT_DATE_FORMAT.parse(dateString);
            }
            catch (Exception e) {
              if (pi_ != null)
                pi_.getLogger().debug(e.getMessage());
            }
          }
          // Reference counting on the workspace is switched off before groups are built or
          // replaced.
          ws_.setReferenceCountOn(false);
          // Rebuild path: the existing group is looked up by composition id, emptied and given the
          // new values, and no composite asset is created. Iterating over a copied set keeps
          // removeComposition from changing the collection being looped over.
          if (creationDone_){
                o = ((SimpleGroup)ws_.getGroup(compId));
                Set assets = new HashSet(((SimpleGroup)o).getAssets());
                Iterator it = assets.iterator();
                while(it.hasNext()) {
                    Asset a = (Asset)it.next();
                    ((SimpleGroup)o).removeComposition(a);
                }
                ((SimpleGroup)o).setComposition(assetValues);
                ws_.notifyDataProviders();
          }else{
                boolean bDebug = this.isDebugEnabled();
                if(bDebug){
                    debug("creating group: " + compId);
                }
                // The benchmark flag chooses between Benchmark and SimpleGroup; both are later
                // cast to SimpleGroup.
                o = ((compIsBm) ? new Benchmark(ws_,compId, this.props_.getProperty(PROP_OPT_COMPOSITION_DESC), d, compUnit) : new SimpleGroup(ws_,compId, this.props_.getProperty(PROP_OPT_COMPOSITION_DESC), d, compUnit));
                createdObjects.add(o);
                ((SimpleGroup)o).setComposition(assetValues);
                ws_.notifyDataProviders();
            // When no adjustment type is set, the scale is 1.0 and this default branch runs. A
            // SHARES group gets a composite asset tied to the price group with scale 1 and
            // SCALE_BY; other units get one built from the group alone.
            if ((adjustmentType == null) && Unit.isZero(scaleValue - 1.0D)) {
                if (((SimpleGroup)o).getUnit() == Unit.SHARES) {
                    if(bDebug){
                        debug("creating composite asset (1): " + assetId);
                    }
                  ca = new CompositeAsset(ws_,assetId,assetDesc, (Group)o,prices,1.0D, CompositeAsset.AdjustmentType.SCALE_BY);
                }
                else {
                    if(bDebug){
                        debug("creating composite asset (2): " + assetId);
                    }
                  ca = new CompositeAsset(ws_,assetId,assetDesc, (Group)o);
                }
            } else if ((adjustmentType == null) && Unit.isNotZero(scaleValue)) {
              handleFatalError("adjustment-type required if scale-value is set");
            }
            else if ((adjustmentType != null) && Unit.isZero(scaleValue)) {
              handleFatalError("scale-value required if adjustment-type is set");
            }
            else {
              try {
                if (((SimpleGroup)o).getUnit() == Unit.SHARES) {
                    if(bDebug){
                        debug("creating composite asset (3): " + assetId);
                    }
                  ca = new CompositeAsset(ws_,assetId,assetDesc, (Group)o,prices,scaleValue,adjustmentType,true);
                  ca.setDoNotAllowAdjustmentChange(false);
                }
                else {
                    if(bDebug){
                        debug("creating composite asset (4): " + assetId);
                    }
                  ca = new CompositeAsset(ws_,assetId,assetDesc, (Group)o,scaleValue,adjustmentType,true);
                  ca.setDoNotAllowAdjustmentChange(false);
                }
              }
              catch (IllegalArgumentException iae) {
                ((SimpleGroup)o).destroy();
                createdObjects.remove(o);
                handleFatalError(iae.getMessage());
              }
    
            }
    
            // Covers the branches above that leave ca unset after reporting an error.
            if (ca == null) {
              handleFatalError("error creating composite asset");
            }
    
            // The composite asset is added to every map before it is recorded and priced.
            ca.addToAllMaps();
            createdObjects.add(ca);
    
            if(bDebug){
                debug("adding composite asset to price group: " + prices.getIdentity());
            }
            // When the price group has a provider, its external reference is switched off while
            // the price is set and restored in finally. For example, an active reference stays
            // inactive only during setComposition and is active again afterwards, even if that
            // call throws.
            if(prices.getProvider()!=null)
            {
              boolean refActive = prices.getProvider().getExternalReference().isReferenceActive();
              try{
                  prices.getProvider().getExternalReference().setReferenceActive(false);
                  prices.setComposition(ca, assetPrice);
              }finally{
                  prices.getProvider().getExternalReference().setReferenceActive(refActive);
              }
            }else{
              prices.setComposition(ca, assetPrice);
            }
          }
    
          // Reached only when the try block completes, so a failed first build leaves creation to
          // be tried again.
          this.creationDone_ = true;
        }
        
        catch (IOException e)
        {
          // On failure, any new group and composite asset are destroyed and removed from the
          // created list, so the returned list doesn't name destroyed objects.
          if (o != null){
            ((SimpleGroup)o).destroy();
            createdObjects.remove(o);
          }
          if(ca!=null){
            ca.destroy();
            createdObjects.remove(ca);
          }
          handleFatalError(e.getMessage());
        }
    
        catch (IllegalArgumentException e)
        { 
          if (o != null){
            ((SimpleGroup)o).destroy();
            createdObjects.remove(o);
          }
          if(ca!=null){
            ca.destroy();
            createdObjects.remove(ca);
          }
          handleFatalError(e.getMessage());
        }
    
        finally 
        {
          if (is != null)
          {
            try
            {
              is.close();
            }
            catch (IOException ioe)
            {
              handleFatalError(ioe.getMessage());
            }
          }
    
          // Counts and time for this build are copied to pi_ on every path.
          if(pi_!=null){
              pi_.setErrors(super.getErrorCount());
              pi_.setWarnings(super.getWarningCount());
              pi_.setProcessingTime(((System.currentTimeMillis()-start)/ 1000.D));
          }
    
          // Restores the editable setting saved at the start.
          this.dataProvider_.setElementsEditable(origEditable);
        }
    }catch(DAOProcessingException ex){
        throw new RuntimeException(ex.getMessage());
    }
    return getCreatedObjects();
  }

  /**
   * Reads the resource line by line with double quote as the text qualifier. The first cell is the
   * asset identifier and the second is its value; further cells are ignored. In pre-process mode
   * it only checks that assets are available; otherwise it collects AssetValues. Both modes clear
   * preProcessSuccess on bad lines.
   */
  private Set parse(InputStream is, Workspace ws, AssetMap map, String delimiter, boolean isPreProcess)throws IOException, IllegalArgumentException, DAOProcessingException
  {
    String fileURL = props_.getProperty(PROP_RES_URL);
    String identifierMap = props_.getProperty(PROP_OPT_USE_MAP);

    // HashSet of AssetValue; duplicates of an asset are kept out by the explicit check below.
    Set<AssetValue> assetValues = new HashSet<>();
    LineParser lp = new LineParser(is, null, numberPattern_);

    lp.setDelimiter(delimiter);

    lp.setTextQualifier("\"");

    int lineNum = 0;

    boolean bDebug = isDebugEnabled();
    
    DelimitedLine line;
    while ((line = lp.getNextLine()) != null)
    {
      // Counted before blank lines are skipped, so reported line numbers match the resource's own
      // lines.
      lineNum++;
      if (line.equals("")) 
        continue;

      // A line with fewer than two cells is reported as an invalid line format.
      if (line.getNumCells() > 1)
      {
        // Cells are trimmed and then stripped of quotes, so "A1" and A1 name the same asset.
        String assetName = line.getCellTrim(0);
        assetName = StringUtils.trimStringQuotes(assetName);

        String assetValue = line.getCellTrim(1);
        assetValue = StringUtils.trimStringQuotes(assetValue);

        try {
          if(isPreProcess){
            boolean assetAvailable = assetAvailable(ws, map, delimiter, assetName, lineNum, fileURL, lookupMissingAssets_, this.missingAssetWarn_, identifierMap);
            if(! assetAvailable)
              preProcessSuccess=false;
          }else{           
            // Returns null for an asset that can't be found or mapped; such lines add nothing.
            Asset currentAsset = retrieveAsset(ws, map, delimiter, this.daoCalledWithoutPreProcess_, assetName, lineNum, fileURL, lookupMissingAssets_, this.missingAssetWarn_, identifierMap);
            // The value is read by the line parser, which uses the number pattern, not the
            // stripped string above; a bad number raises NumberFormatException, which is handled
            // below.
            double value=line.getCellAsDouble(1);
            // Zero values are dropped. For example, a line A1,0 adds nothing, while A1,12.5 adds
            // an AssetValue of 12.5.
            if (currentAsset != null && Unit.isNotZero(value)) {
              if(bDebug){
                debug("creating AssetValue for asset \"" + assetName + "\", value " + value + DAOMessages.getLineText(lineNum, fileURL));
              }
              // Gathers the assets added so far; a repeated asset only warns and keeps its first
              // value, so A1,12.5 followed by A1,3 keeps 12.5.
              Set<Asset> assets = assetValues.stream().map(AssetValue::getAsset).collect(Collectors.toSet());
              if (!assets.contains(currentAsset)) {
                assetValues.add(new AssetValue(currentAsset, value));
              } else {
                 handleWarning("Duplicate asset identifier " + assetName + " found at line " + lineNum + " in " + fileURL);
              }      
            }
          }
        } catch (NumberFormatException e) {
          // A value that can't be read as a number counts as an error and also clears
          // preProcessSuccess in build mode.
          handleError(DAOMessages.getMessage(DAOMessages.INVALID_ASSET_VALUE, assetName, assetValue, lineNum, fileURL));
          preProcessSuccess=false;
        }
      }
      else{
        handleError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT, lineNum, fileURL));
        preProcessSuccess=false;
      }
    }

    return assetValues;

  }

  public ExternalReference getExternalReference()
  {
    // Null until process has run.
    return (this.daoRef_ );
  }

  public DataProvider getDataProvider()
  {
    // Null until process has run.
    return (this.dataProvider_);
  }

  public void setProcessingInfo(ProcessingInfo pi)
  {
    this.pi_ = pi;
  }

  public void setProperties(Properties props)
  {
    // The given properties become defaults of a new Properties object, so lookups fall through to
    // them. The reference is updated only if process already created it.
    props_ = new Properties(props);
    if (daoRef_ != null)
      daoRef_.setReferenceProperties(this.props_);
  }
}
