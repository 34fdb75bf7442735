package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.CompositeAsset;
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
import com.bravivex.utilities.txt.StringUtils;
import com.bravivex.utilities.xml.Encode;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
   This class contains an implementation of an Asset DAO that imports a delimited
 *  text file and uses the contents of the file to setup an Asset Set.  The 
 * name of the delimited text file is specified using the url property. The name of the set to
 * create is specified using the set-id property. The delimiter is specified using
 * the delimiter property.  If the file does
 * not contain an asset name, the on-error property determines how to handle the error.
 * 3Axiom identifiers or an alternate identifier map can be used to setup the Asset Set.  
 * If an alternate identifier map is used, the name of the map must be specified using the use-map property.
 * Warnings where an Asset is not included in a Workspace are only issued while the
 *  ignore-missing-asset-warning property is unset or set to "false".
 */
public class DelimitedSingleSetDAO extends InLineDAOProcessor implements DataProvider {
  
  public static final String PROP_REQ_SET_ID = "set-id";
  
  public static final String PROP_RES_URL = "url";
  
  public static final String PROP_OPT_DELIMITER = "delimiter";
  
  public static final String PROP_OPT_ON_ERROR = "on-error";
  
  public static final String PROP_OPT_DESC = "desc";
  
  public static final String PROP_OPT_DATE = "date";
  
  public static final String PROP_OPT_USE_MAP = "use-map";
  
  public static final String PROP_OPT_IGNORE_MAW = "ignore-missing-asset-warning";
  
  public static final String PROP_OPT_SAVE_REFERENCE = "save-reference";
  
  public static final String PROP_OPT_EDITABLE = "editable";
  
  public static final String PROP_OPT_LOOKUP_MISSING_ASSETS = "lookup-missing-assets";
  
  public static final String PROP_OPT_HTTP_AUTHENTICATION = "http-authentication";
  
  public static final String PROP_OPT_HTTP_USER = "http-username";
  
  public static final String PROP_OPT_HTTP_PASSWORD = "http-password";
  
  public static final String PROP_OPT_HTTP_HEADERS = "http-headers";
  
  private static final java.util.Map<String, DAOPropertyType> propTypes = Maps
                                                                 .newHashMap();
  
  private static final Map<String, String> propsReq;
  
  private static final Map<String, String> propsRes;
  
  private static final Map<String, String> propsOpt;
  
  static {
    // Each property is validated against the type registered here, and the same keys are listed in
    // the required, resource and optional maps below.
    propTypes.put(PROP_RES_URL, DAOPropertyType.DefaultTypes.URL);
    propTypes.put(PROP_REQ_SET_ID, DAOPropertyType.DefaultTypes.IDENTITY_STRING);
    propTypes.put(PROP_OPT_DELIMITER, DAOPropertyType.DefaultTypes.DELIMITER);
    propTypes.put(PROP_OPT_ON_ERROR, DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
    propTypes.put(PROP_OPT_DESC, DAOPropertyType.DefaultTypes.ANY_STRING);
    propTypes.put(PROP_OPT_DATE, DAOPropertyType.DefaultTypes.DATE);
    propTypes.put(PROP_OPT_USE_MAP, DAOPropertyType.DefaultTypes.ASSET_MAP);
    propTypes.put(PROP_OPT_IGNORE_MAW, DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
    propTypes.put(PROP_OPT_SAVE_REFERENCE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
    propTypes.put(PROP_OPT_EDITABLE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
    propTypes.put(PROP_OPT_LOOKUP_MISSING_ASSETS, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
    propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH);
    propTypes.put(PROP_OPT_HTTP_USER, DAOPropertyType.DefaultTypes.ANY_STRING);
    propTypes.put(PROP_OPT_HTTP_PASSWORD, DAOPropertyType.DefaultTypes.HTTP_PWD);
    propTypes.put(PROP_OPT_HTTP_HEADERS, DAOPropertyType.DefaultTypes.ANY_STRING);
  }
  
  static {
    // Linked maps keep the insertion order shown here, and each value is the display label for its
    // property key.
    propsRes = Maps.newLinkedHashMap();
    propsRes.put(PROP_RES_URL, "Set URL");
    propsReq = Maps.newLinkedHashMap();
    propsReq.put(PROP_REQ_SET_ID, "Set Name");
    propsOpt = Maps.newLinkedHashMap();
    propsOpt.put(PROP_OPT_DELIMITER, "Text Delimiter");
    propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
    propsOpt.put(PROP_OPT_DESC, "Set Description");
    propsOpt.put(PROP_OPT_DATE, "Set Date");
    propsOpt.put(PROP_OPT_USE_MAP, "Identifier Map");
    propsOpt.put(PROP_OPT_IGNORE_MAW, "Ignore Warnings For Assets Not In Workspace");
    propsOpt.put(PROP_OPT_SAVE_REFERENCE, "Save Reference");
    propsOpt.put(PROP_OPT_EDITABLE, "Editable");
    propsOpt.put(PROP_OPT_LOOKUP_MISSING_ASSETS, "Lookup Missing Assets");
    propsOpt.put(PROP_OPT_HTTP_AUTHENTICATION, "Http Authentication Type");
    propsOpt.put(PROP_OPT_HTTP_USER, "Http User Name");
    propsOpt.put(PROP_OPT_HTTP_PASSWORD, "Http Password");
    propsOpt.put(PROP_OPT_HTTP_HEADERS, "Http Headers");
  }
  
  /**
   * The Asset Set created as a result of a call to
   * <tt>createDataElements()</tt>.
   */
  private AssetSet set;
  
  /**
   * The Properties used to process the DAO
   */
  private Properties props_;
  
  /**
   * This flag indicates whether the new Asset Set is editable.
   */
  private boolean editable_ = true;
  
  private boolean lookupMissingAssets_ = false;
  
  private boolean creationDone_ = false;
  
  private boolean missingAssetWarn = true;
  
  /**
   * The reference to this external processor
   */
  private DAOReference daoRef_;
  
  private ArrayList unresolvedAssetNames_ = new ArrayList();
  
  private Workspace ws_;
  
  private ProcessingInfo pi_;
  
  /**
   * contains the alternate id mapping to use with the data
   * <code>AssetMap</code> or null to use default 3Axiom asset identifiers.
   * */
  private AssetMap assetMap_;
  
  /**
   * Create a <tt>DelimitedSingleSetDAO</tt> with its properties set to the
   * default values.
   */
  public DelimitedSingleSetDAO() {
    // The shared static property tables are handed to the base class, and every instance uses the
    // same definitions.
    super(propTypes, propsReq, propsRes, propsOpt);
  }
  
  /**
   * @return rollback is always supported, returns true
   */
  @Override
  public boolean supportsRollBack() {
    return true;
  }
  
  @Override
  public List getCreatedObjects() {
    // The base list is replaced with a one-element list holding the set, but only while the set
    // exists and is valid.
    List l = super.getCreatedObjects();
    if (set != null && set.isValid()) {
      l = new ArrayList();
      l.add(set);
    }
    return l;
  }
  
  /**
   * Method to allow caller to undo all creation operations performed by this
   * DAO. In other words, delete or destroy everything that was created in a
   * prior call to <code>createDataElements()</code>
   */
  @Override
  public void rollBack() {
    if (this.set != null && this.set.isValid()) {
      // Editability is lifted just for the destroy call and then restored. The provider is
      // unregistered whether or not a valid set was removed.
      boolean origEditable = editable_;
      editable_ = true;
      this.set.destroy();
      this.set = null;
      editable_ = origEditable;
    }
    if (ws_ != null) {
      ws_.removeDataProvider(this);
    }
  }
  
  @Override
  public void process(Properties props, Workspace ws, ProcessingInfo pi) {
    props_ = props;
    ws_ = ws;
    pi_ = pi;
    String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
    // Each flag changes only when its property is present. Otherwise lookupMissingAssets_ stays
    // false and editable_ stays true.
    if (strLMS != null) {
      this.lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");
    }
    String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
    if (strEditable != null) {
      this.editable_ = strEditable.equalsIgnoreCase("true");
    }
    this.daoRef_ = new DAOReference(props_, this.getClass().getName(), false);
    // Registering here lets the Workspace call assetAdded and assetsAdded for assets that arrive
    // later.
    ws_.addDataProvider(this);
  }
  
  /**
   * This method will only create <code>Asset Set</code> objects using the alt
   * identifier map specified by the property value PROP_OPT_USE_MAP or the
   * Workspace <code>Asset</code> identifier is used if the
   * PROP_OPT_USE_MAP property was not specified.
   */
  public Collection createDataElements() {
    try {
      long start = System.currentTimeMillis();
      set = null;
      String setId = null;
      InputStream is = null;
      super.resetErrorWarningCount();
      super.validateProperties(props_);
      if (this.pi_ != null) {
        this.setTargetLogger(this.pi_.getLogger());
      }
      String ignoreMissing = props_.getProperty(PROP_OPT_IGNORE_MAW);
      if (ignoreMissing != null) {
        // Only the exact, case-sensitive value "false" keeps the warnings on. Any other value,
        // "FALSE" included, turns them off.
        this.missingAssetWarn = ignoreMissing.equals("false");
      }
      String resource = props_.getProperty(PROP_RES_URL);
      // temporarily set editable to true until processing is complete
      boolean origEditable = editable_;
      // isDataElementsEditable reports editable_, so it is forced to true while this DAO fills the
      // set, even when the set is configured read-only. The finally block restores it.
      editable_ = true;
      try {
        setId = props_.getProperty(PROP_REQ_SET_ID);
        String delimiter = props_.getProperty(PROP_OPT_DELIMITER);
        
        super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));
        this.assetMap_ = super.getAssetMap(ws_, PROP_OPT_USE_MAP, props_.getProperty(PROP_OPT_USE_MAP));
        Date d = Encode.getXmlDate(props_.getProperty(PROP_OPT_DATE));
        // With a url the stream is opened from the properties, and compression is detected
        // automatically. Without one, the inline resource is used instead and the reference is
        // marked inline.
        if (resource != null) {
          is = InputStreamFactory.createAutoDetectCompressionInputStream(props_);
        } else {
          is = super.getInputStream(PROP_RES_URL);
          if (is == null) {
            super.handleInvalidProperty(PROP_RES_URL, "invalid internal resource");
          } else {
            this.daoRef_.setInlineResource(true);
          }
        }
        // if adding a new asset set so create a new AssetSet
        if (ws_.getAssetSet(setId) == null) {
          if (isDebugEnabled()) {
            debug("adding set \"" + setId + "\" to workspace");
          }
          // create new asset set with specified set name
          set = new AssetSet(ws_, setId, props_.getProperty(PROP_OPT_DESC), d);
        } else if (!creationDone_) {
          String message = "Non-unique identifier \"" + setId + "\"";
          throw new IllegalArgumentException(message);
        } else {
          // changing members of an existing asset set
          set = ws_.getAssetSet(setId);
          set.reset();
        }
        notifyPropertyResourceAccess(PROP_RES_URL, resource);
        // read in each line and add the assets to the set
        this.parse(is, ws_, this.set, this.assetMap_, delimiter);
        // This is reached only after the file parses without an exception, so a failed first load
        // still treats the set id as new next time.
        creationDone_ = true;
      } catch (IllegalArgumentException e) {
        super.handleFatalError(e.getMessage());
      } catch (IOException e) {
        super.handleFatalError(e.getMessage());
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException ioe) {
            super.handleFatalError(ioe.getMessage());
          }
        }
        if (pi_ != null) {
          pi_.setErrors(super.getErrorCount());
          pi_.setWarnings(super.getWarningCount());
          // Milliseconds become seconds as a double, e.g. 1500 ms gives 1.5.
          pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000.);
        }
        // set editable to the value of the flag
        editable_ = origEditable;
      }
    } catch (DAOProcessingException ex) {
      // Only the message survives, and the DAOProcessingException itself is not chained as the
      // cause.
      throw new RuntimeException(ex.getMessage());
    }
    return this.getCreatedObjects();
  }
  
  /**
   * Only the first token on each line is used as the asset identifier. Any further columns are
   * ignored.
   */
  private void parse(InputStream is, Workspace ws, AssetSet as, AssetMap map,
      String delimiter) throws IOException, IllegalArgumentException,
      DAOProcessingException {
    String fileURL = props_.getProperty(PROP_RES_URL);
    // No charset is given, so the bytes are decoded with the platform default charset.
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    unresolvedAssetNames_.clear();
    int lineNum = 0;
    String line;
    boolean bDebug = isDebugEnabled();
    // Every line counts toward lineNum, blank ones included, so the 1-based numbers in warnings
    // and errors match the line numbers in the file.
    while ((line = br.readLine()) != null) {
      lineNum++;
      // Only a truly empty line is skipped silently. A line of spaces is not empty and is still
      // tokenized.
      if (!line.equals("")) {
        // tokenize the line
        StringTokenizer tokenz = new StringTokenizer(line,
                                                     delimiter == null ? ""
                                                                       : delimiter);
        // There should be enough tokens to find the Asset
        if (tokenz.countTokens() >= (delimiter == null ? 0 : 1)) {
          // Get the next token in the line which is the Asset Id
          String assetName = StringUtils.trimStringQuotes(tokenz.nextToken());
          // look up the Asset for the Asset Id
          Asset a = null;
          // Lookup order: the identifier map or the Workspace identity first. The broader
          // findAsset search, and then the ALTERNATE_ID map, are tried only when
          // lookup-missing-assets is "true".
          if (map == null) {
            a = ws.getAsset(assetName);
            if (a == null && this.lookupMissingAssets_) {
              a = ws.findAsset(assetName);
            }
          } else {
            a = map.getAssetMapping(assetName);
            if (a == null && this.lookupMissingAssets_) {
              a = ws.findAsset(assetName, map);
              if (a == null) {
                // The ALTERNATE_ID map may be absent from the Workspace, so the asset stays null
                // and drops through to the missing-asset warning.
                AssetMap altIDMap = ws.getAssetMap("ALTERNATE_ID");
                if (altIDMap != null) {
                  a = altIDMap.getAssetMapping(assetName);
                }
              }
            }
          }
          if (a != null) {
            if (bDebug) {
              debug("adding asset \"" + assetName + "\" to set");
            }
            // The data providers are notified first, and only for a composite asset resolved
            // through an identifier map.
            if (map != null && a instanceof CompositeAsset) {
              ws.notifyDataProviders();
            }
            as.includeAsset(a);
          } else {
            unresolvedAssetNames_.add(assetName);
            // An unresolved asset is skipped, not fatal. The warning is issued only while
            // missingAssetWarn is set.
            if (missingAssetWarn) {
              super.handleWarning(DAOMessages
                                         .getMessage(DAOMessages.ASSET_NOT_IN_WORKSPACE, assetName, lineNum, fileURL));
            }
          }
        } else {
          // With a delimiter set, a line made only of delimiters yields no tokens and is reported
          // as an error for that line.
          super.handleError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT, lineNum, fileURL));
        }
      }
    }
  }
  
  /**
   * @see DataProvider#loadProvider(Workspace) Since this data provider wraps an
   *      AssetSet, and the AssetSet is created in <tt>createDataElements()</tt>
   *      , nothing needs to be done here.
   */
  public void loadProvider(Workspace ws) {}
  
  /**
   * @see DataProvider#unloadProvider() Since this data provider wraps an
   *      AssetSet, and AssetSet is destroyed in
   *      <tt>rollBack()</tt>, nothing needs to be done here.
   */
  public void unloadProvider() {}
  
  /**
   * Returns the reference to this external processor
   */
  public ExternalReference getExternalReference() {
    return daoRef_;
  }
  
  /**
   * If the asset being added to the workspace is also a member of this set, and
   * that asset is contained in the original data source/destination, then
   * include it in this asset set.
   * 
   * @param asset the asset added to the workspace
   */
  public boolean assetAdded(Asset asset) {
    boolean dataLoaded = false;
    boolean origEditable = editable_;
    editable_ = true;
    boolean value = false;
    if (this.assetMap_ != null) {
      String[] mappings = this.assetMap_.getAssetMappings(asset);
      for (int i = 0; i < mappings.length; i++) {
        // With an identifier map, the asset matches if any one of its mapped identifiers is in
        // unresolvedAssetNames_. Without a map, only its Workspace identity is checked.
        value = unresolvedAssetNames_.contains(mappings[i]);
        if (value) {
          break;
        }
      }
    } else {
      value = unresolvedAssetNames_.contains(asset.getIdentity());
    }
    if (value) {
      // An asset already in the set is not added twice. It produces a warning and counts as not
      // loaded.
      if (!set.containsAsset(asset)) {
        set.includeAsset(asset);
        dataLoaded = true;
      } else {
        super.handleWarning("Asset \"" + asset.getIdentity()
                            + "\" already in set \"" + set.getIdentity() + "\"");
      }
    }
    editable_ = origEditable;
    return dataLoaded;
  }
  
  public Collection assetsAdded(Collection assets) {
    // The result holds the assets that were not included. remove drops only the first equal entry,
    // so duplicates in the input may remain.
    ArrayList unloadedAssets = new ArrayList(assets);
    Iterator ai = assets.iterator();
    while (ai.hasNext()) {
      Asset asset = (Asset) ai.next();
      boolean success = assetAdded(asset);
      if (success) {
        unloadedAssets.remove(asset);
      }
    }
    return unloadedAssets;
  }
  
  /**
   * @return boolean - whether the set is editable
   */
  public boolean isDataElementsEditable() {
    return editable_;
  }
  
  /* same returned value as isDataElementsEditable */
  public boolean isDataElementValuesEditable() {
    return editable_;
  }
  
  public boolean isDiffEnabled() {
    return false;
  }
  
  /**
   * The <tt>DelimitedSingleSetDAO</tt> also functions as a
   * <tt>DataProvider</tt>.
   * 
   * @see DataProvider
   * @return this instance of <tt>DelimitedSingleSetDAO</tt>
   */
  public DataProvider getDataProvider() {
    return this;
  }
  
  public boolean isRefreshSupported() {
    return true;
  }
  
  /**
   * Sets the <code>Properties</code> used by this <code>DataProvider</code>
   * and passes them on to the external reference, if there is one.
   * 
   * @param props
   */
  public void setProperties(Properties props) {
    // java.util.Properties uses the argument as defaults rather than copying it. Lookups fall back
    // to it, so later changes to props stay visible here.
    props_ = new Properties(props);
    if (this.daoRef_ != null) {
      this.daoRef_.setReferenceProperties(props_);
    }
  }
  
  public void clearAdditionalCreatedDataElements() {
  }
  
  public Collection<WorkspaceElement> getAdditionalCreatedDataElements() {
    // This is the shared immutable empty list, so callers must not add to it.
    return Collections.EMPTY_LIST;
  }
}
