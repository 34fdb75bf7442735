/*
 * Supplies the shared machinery for DAO processors: subclasses pass in maps that declare each
 * property's value type and description, and this base checks user properties against them and
 * counts errors and warnings. The four-argument process can substitute parameter values, plus date
 * parameters taken from the workspace, into the properties before handing them to the abstract
 * three-argument process that subclasses implement. Asset helpers resolve a name through the
 * workspace or an asset map and fall back to the asset provider's indexes. handleError either logs
 * a warning or escalates to handleFatalError, which throws, depending on onErrorWarn. Counts
 * accumulate until resetErrorWarningCount clears them.
 */
package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.dao.AssetInfo;
import com.bravivex.portfolioprecision.dao.DbMasterProviderDAO;
import com.bravivex.portfolioprecision.dao.IAxiomaBaseDAO;
import com.bravivex.portfolioprecision.dbdao.DatabaseProviderDAO;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.bravivex.portfolioprecision.providers.DataProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/** Base class for DAO processors. This class provides several helper methods
 * for processing DAO properties and communicating error and warnings. <br>
 */
public abstract class AbstractDAOProcessor implements DAOProcessor {

  /**
   * Named after the runtime class, so each subclass logs under its own name.
   */
  protected Logger logger;
  /**
   * Messages go here first; when it is not the same object as logger they are repeated to logger,
   * so they appear in both.
   */
  private Logger targetLogger;
  /**
   * A property whose name has no entry here is rejected by validateProperties as unsupported.
   */
  private Map<String, DAOPropertyType> propertyTypes;
  /**
   * Keys form the required set; values are the descriptions returned by getPropertyDescription.
   */
  private Map<String, String> requiredProperties;
  private Map<String, String> resourceProperties;
  private Map<String, String> optionalProperties;

  /**
   * Names here are never reported as missing, even when they are also declared required.
   */
  private Set<String> deprecatedProperties;
  /**
   * Filled by the constructor, and holds only those of the two known names that propTypes
   * declares.
   */
  private Set<String> optimizerOnlyProperties;

  /**
   * Raised by handleWarning and by handleError in warn mode; errorCount is raised only by
   * handleFatalError.
   */
  private int warningCount = 0;
  private int errorCount = 0;

  /**
   * When true, handleError downgrades errors to counted warnings instead of throwing.
   */
  private boolean onErrorWarn = true;

  /**
   * Set only by the four-argument process, when parameters are given and processParams_ is true.
   */
  private boolean usesParameterization = false;
  
  protected Properties params_;

  /**
   * When false, the four-argument process passes properties through without substitution.
   */
  protected boolean processParams_ = true;

  private static final String PROP_OPT_SAVE_REFERENCE = "save-reference";
  private static final String PROP_OPT_EDITABLE = "editable";

  public AbstractDAOProcessor(Map<String, DAOPropertyType> propTypes,
    Map<String, String> reqProps, Map<String, String> resProps,
    Map<String, String> optProps) {
    // Deprecated properties default to an empty, mutable set.
    this(propTypes, reqProps, resProps, optProps, new HashSet<String>());
  }

  public AbstractDAOProcessor(Map<String, DAOPropertyType> propTypes,
      Map<String, String> reqProps, Map<String, String> resProps,
      Map<String, String> optProps, Set<String> deprecatedProps) {
    super();
    logger = Logger.getLogger(this.getClass());
    targetLogger = logger;
    propertyTypes = propTypes;
    requiredProperties = reqProps;
    resourceProperties = resProps;
    optionalProperties = optProps;
    deprecatedProperties = deprecatedProps;

    // initialize optional set of optimizer only properties
    optimizerOnlyProperties = new HashSet<>();
    // Only optimizer options the subclass gives a type for are reported by
    // getOptimizerOnlyProperties.
    if (propTypes.containsKey(PROP_OPT_SAVE_REFERENCE)) {
      optimizerOnlyProperties.add(PROP_OPT_SAVE_REFERENCE);
    }
    if (propTypes.containsKey(PROP_OPT_EDITABLE)) {
      optimizerOnlyProperties.add(PROP_OPT_EDITABLE);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bravivex.portfolioprecision.io.dao.DAOProcessor#process(java.util.Properties,
   * com.bravivex.portfolioprecision.Workspace, com.bravivex.portfolioprecision.io.ProcessingInfo)
   */
  public abstract void process(Properties props, Workspace ws,
      ProcessingInfo pi) throws DAOProcessingException;

  public void process(Properties props, Workspace ws)
    throws DAOProcessingException {
    // Subclass implementations must therefore accept a null ProcessingInfo.
    ProcessingInfo pi = null;
    process(props, ws, pi);
  }

  public boolean preProcess(Properties props, Workspace ws, ProcessingInfo pi) {
    return true;
  }

  public void setTargetLogger(Logger newTargetLogger) {
    // A null argument is ignored and the previous target logger stays in place.
    if (newTargetLogger != null) {
      targetLogger = newTargetLogger;
    }
  }

  public boolean supportsRollBack() {
    return false;
  }

  public void setParameterProperties(Properties params) {
    // The given set becomes the defaults of a new Properties, so getProperty falls back to it and
    // later changes to it show through.
    params_ = new Properties(params);
  }

  public Properties getParameterProperties() {
    return params_;
  }

  /*
   * All concrete DAOs should take care of process parameters if allowed when process is overridden
   * If the process is not implemented, the DAO is probably using process(Properties, Workspace, ProcessingInfo)
   * In this case, we protect DAOs by processing the parameters here if allowed.
   * (non-Javadoc)
   * @see com.bravivex.portfolioprecision.io.dao.DAOProcessor#process(java.util.Properties, com.bravivex.portfolioprecision.Workspace, com.bravivex.portfolioprecision.io.ProcessingInfo, java.util.Properties)
   */
  public void process(Properties props, Workspace ws, ProcessingInfo pi,
      Properties params) throws DAOProcessingException {

    // Stored before the branch, so a null argument also replaces any value set through
    // setParameterProperties.
    params_ = params;

    if (params != null && this.processParams_) {
      // Checked on the unsubstituted properties, where the ${...} date tokens are still present in
      // the values.
      setUsesParameterization(usesParameterization(props));
      // Reads the workspace date, so ws must be non-null whenever parameters are processed.
      params = DAOParameters.appendDateParameters(ws.getDate(), params);
      process(DAOParameters.getSubstitutedProperties(props, params), ws, pi);
    }
    else {
      // No parameters, or parameter processing disabled: properties reach the subclass unchanged.
      process(props, ws, pi);
    }
  }

  /**
   * Validate that the passed in <code>Properties</code> contains a valid and complete set of
   * properties for this dao. The method is responsible for determining if a property is 
   * required, resourced, optional or deprecated. If that information is maintained by this
   * abstract class, it will be used. It will also skip properties with "provider-" prefix
   * as that is a common mechanism across all daos to indicate data providers.
   * @param props the set of properties to validate.
   * @throws DAOProcessingException - if a property is unsupported or invalid, or if user did
   * not provide a required property value.
   */
  public void validateProperties(Properties props) throws DAOProcessingException {
    Set<String> reqProps = getRequiredProperties();
    // getRequiredProperties returns a keySet view, so it is copied before removals to leave
    // requiredProperties untouched.
    Set<String> unprocessedProps = new HashSet<String>(reqProps);
    unprocessedProps.addAll(getResourceProperties());
    unprocessedProps.removeAll(deprecatedProperties);
    // map the properties
    Iterator<?> it = props.keySet().iterator();
    while (it.hasNext()) {
      // Keys are cast to String; a non-String key in props would throw ClassCastException here.
      String prop = (String)it.next();
      // skip the provider fields
      if (prop.startsWith("provider-")) {
        continue;
      }
      // check determine the type of property
      DAOPropertyType dt = getPropertyType(prop);
      // Validation stops at the first unknown property, so iteration order decides which one is
      // reported.
      if (dt == null) {
        throw new DAOProcessingException("unsupported property \"" + prop + "\"");
      }
      else if (getPropertyType(prop).isValidPropertyValue(props.getProperty(prop))) {
        // A valid value marks the property as supplied; removing an optional name is a no-op.
        unprocessedProps.remove(prop);
      }
      else {
        throw new DAOProcessingException("invalid value \"" 
                + props.getProperty(prop) + "\" for property \"" + prop + "\"");
      }
    }
    // Example: required {a, b}, resource {}, props {a=ok} leaves {b}, giving the message: missing
    // required properties: "b".
    if (unprocessedProps.isEmpty() == false) {
      StringBuffer msg = new StringBuffer("missing required properties: ");
      it = unprocessedProps.iterator();
      // The first name is written without a separator and each later one with a leading comma,
      // e.g. "a", "b".
      if (it.hasNext()) {
        String prop = (String)it.next();
        msg.append("\"");
        msg.append(prop);
        msg.append("\"");
        while (it.hasNext()) {
          prop = (String)it.next();
          msg.append(", ");
          msg.append("\"");
          msg.append(prop);
          msg.append("\"");
        }        
      }
      throw new DAOProcessingException(msg.toString());
    }
  }

  /**
   *  Looks up an asset in the workspace, either directly by name or through the given asset map,
   *  optionally searching for missing assets and warning when none is found. When a composite
   *  asset is retrieved through a map, the workspace data providers are notified.
   *  
   * @param ws
   * @param map
   * @param daoCalledWithoutPreProcess
   * @param assetName
   * @param lineNum
   * @param fileURL
   * @param lookupMissingAssets
   * @param missingAssetWarn
   * @return Asset or null.
   */
  public Asset retrieveAsset(Workspace ws, AssetMap map, String delimiter, boolean daoCalledWithoutPreProcess,
    String assetName, int lineNum, String fileURL, boolean lookupMissingAssets, boolean missingAssetWarn,
    String identifierMap) {
    Asset assetToReturn = null;
    // With no map, the name is treated as a workspace asset name, and findAsset is tried only when
    // lookupMissingAssets is set.
    if (map == null) {
      assetToReturn = ws.getAsset(assetName);
      if ((null == assetToReturn) && lookupMissingAssets) {
        assetToReturn = ws.findAsset(assetName);
      } 
      // The warning is raised only when the DAO ran without preProcess; otherwise a miss returns
      // null silently.
      if (assetToReturn == null && missingAssetWarn && daoCalledWithoutPreProcess) {
        handleWarning(DAOMessages.getMessage(DAOMessages.ASSET_NOT_IN_WORKSPACE, assetName, lineNum, fileURL));
      }
    } 
    else {
      assetToReturn = map.getAssetMapping(assetName);
      // Each DatabaseProviderDAO among the workspace's providers triggers a partial-mapping
      // attempt while the asset is still null; after a hit, later iterations do nothing.
      for (DataProvider dp : ws.getDataProviders()) {
        if (dp instanceof DatabaseProviderDAO && assetToReturn == (null)) {
          assetToReturn = (map.getPartialAssetMapping(assetName));
        }
      }
      // The wider search via findAsset and then the ALTERNATE_ID map runs only when
      // lookupMissingAssets is set, and the latter only if that map exists.
      if ((null == assetToReturn) && lookupMissingAssets) {
        assetToReturn = ws.findAsset(assetName, map);
        if (assetToReturn == null) {
          AssetMap altIDMap = ws.getAssetMap("ALTERNATE_ID");
          if (altIDMap != null) {
            assetToReturn = altIDMap.getAssetMapping(assetName);
          }
        }
      } 
      if (assetToReturn == null && missingAssetWarn && daoCalledWithoutPreProcess) {
        handleWarning(DAOMessages.getMessage(DAOMessages.ASSET_NOT_IN_MAP, assetName,
            map.getIdentity(), lineNum, fileURL));
      }
    } 
    // Only a composite asset found through a map notifies the data providers; direct-name lookups
    // never do.
    if (assetToReturn != null && map != null) {
      if(assetToReturn instanceof CompositeAsset) {
        ws.notifyDataProviders();
      }
    }
    return assetToReturn;
  }
  
  public boolean assetAvailable(Workspace ws, AssetMap map, String delimiter,
      String assetName, int lineNum, String fileURL, boolean lookupMissingAssets, boolean missingAssetWarn,
      String identifierMap) {
    // Starts true and is cleared only by the branches below, so a direct hit in the workspace or
    // map yields true.
    boolean assetExists = true;
    Asset assetToFind = null;
    if (map == null) {
      assetToFind = ws.getAsset(assetName);
      if (assetToFind == null && lookupMissingAssets) {
        // On a miss with lookup enabled, existence is decided by the asset provider's asset info
        // index rather than by the workspace.
        AssetProvider assetProvider = ws.getAssetProvider();
        if (assetProvider != null && assetProvider instanceof DbMasterProviderDAO) {
          DbMasterProviderDAO dbMaster = (DbMasterProviderDAO) assetProvider;
          HashMap<String, AssetInfo> allAssetInfoMap = (HashMap<String, AssetInfo>) dbMaster.getAssetInfoMap();
          // The index is keyed by the raw asset name; no entry means the asset is reported
          // unavailable.
          AssetInfo currentAssetInfo = allAssetInfoMap.get(assetName);
          if (currentAssetInfo == null) {
            assetExists = false;
          }
        }
        // Evaluate type of assetProvider by string comparison
        // If the assetProvider is of type AxiomaMasterDAO, then cast it and check for existence in the asset info map
        else if (assetProvider != null && assetProvider.getClass().getSimpleName().equals("AxiomaMasterDAO")) {
          IAxiomaBaseDAO dbMaster = (IAxiomaBaseDAO) assetProvider;
          HashMap<String, AssetInfo> allAssetInfoMap = (HashMap<String, AssetInfo>) dbMaster.getAssetInfoMap();
          AssetInfo currentAssetInfo = allAssetInfoMap.get(assetName);
          if (currentAssetInfo == null) {
            assetExists = false;
          }
        } else {
          // Any other provider, or none, cannot confirm the asset, so it counts as unavailable.
          assetExists = false;
        }
      } 
      else if (assetToFind == null) {
        assetExists = false;
      }
      // Unlike retrieveAsset, this warning does not depend on whether preProcess ran.
      if (!assetExists && missingAssetWarn) {
        handleWarning(DAOMessages.getMessage(DAOMessages.ASSET_NOT_IN_WORKSPACE, assetName, lineNum, fileURL));
      }
    } 
    else {
      assetToFind = map.getAssetMapping(assetName);
      if ((null == assetToFind) && lookupMissingAssets) {
        AssetProvider assetProvider = ws.getAssetProvider();
        if (assetProvider != null && assetProvider instanceof DbMasterProviderDAO) {
          DbMasterProviderDAO dbMaster = (DbMasterProviderDAO) assetProvider;
          Map<String, Map<String, AssetInfo>> allReverseHashMaps =
              dbMaster.getAllReverseHashMaps();
          // identifierMap selects which reverse index to search; a null or unknown key gives a
          // null map and therefore false.
          Map<String, AssetInfo> currentMap = allReverseHashMaps.get(identifierMap);
          assetExists = currentMap != null && currentMap.get(assetName) != null;
        }
        // Evaluate type of assetProvider by string comparison
        // If the assetProvider is of type AxiomaMasterDAO, then cast it and examine all reverse hash maps
        else if (assetProvider != null && assetProvider.getClass().getSimpleName().equals("AxiomaMasterDAO")) {
          IAxiomaBaseDAO dbMaster = (IAxiomaBaseDAO) assetProvider;
          Map<String, Map<String, AssetInfo>> allReverseHashMaps =
              dbMaster.getAllReverseHashMaps();
          Map<String, AssetInfo> currentMap = allReverseHashMaps.get(identifierMap);
          assetExists = currentMap != null && currentMap.get(assetName) != null;
        } 
        else {
          // Without a recognised provider, an asset missing from the map is reported unavailable.
          assetExists = false;
        }
      } 
      else if (assetToFind == null) {
        assetExists = false;
      }
      if (!assetExists && missingAssetWarn) {
        handleWarning(DAOMessages.getMessage(DAOMessages.ASSET_NOT_IN_MAP, assetName,
            map.getIdentity(), lineNum, fileURL));
      }
    } 
    return assetExists;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bravivex.portfolioprecision.io.dao.DAOProcessor#rollBack()
   */
  public void rollBack() {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bravivex.portfolioprecision.io.dao.DAOProcessor#getErrorCount()
   */
  public int getErrorCount() {
    return errorCount;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bravivex.portfolioprecision.io.dao.DAOProcessor#getGeneratedFiles()
   */
  public Set<?> getGeneratedFiles() {
    // Defaults to an empty set; subclasses that write files override this.
    return Collections.emptySet();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bravivex.portfolioprecision.io.dao.DAOProcessor#getCreatedObjects()
   */
  public List<WorkspaceElement> getCreatedObjects() {
    return Collections.emptyList();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bravivex.portfolioprecision.io.dao.DAOProcessor#getOptionalProperties()
   */
  public Set<String> getOptionalProperties() {
    // A keySet view backed by the map, not a copy.
    return optionalProperties.keySet();
  }

  public Set<String> getDeprecatedProperties() {
    return deprecatedProperties;
  }

  public Set<String> getOptimizerOnlyProperties() { 
    return optimizerOnlyProperties;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bravivex.portfolioprecision.io.dao.DAOProcessor#getPropertyType(java.lang.String)
   */
  public DAOPropertyType getPropertyType(String property) {
    return propertyTypes.get(property);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bravivex.portfolioprecision.io.dao.DAOProcessor#getRequiredProperties()
   */
  public Set<String> getRequiredProperties() {
    return requiredProperties.keySet();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bravivex.portfolioprecision.io.dao.DAOProcessor#getResourceProperties()
   */
  public Set<String> getResourceProperties() {
    return resourceProperties.keySet();
  }

  public String getResourcePropertyValue(String resource) {
    return resourceProperties.get(resource);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bravivex.portfolioprecision.io.dao.DAOProcessor#getPropertyDescription(java.lang.String)
   */
  public String getPropertyDescription(String property) {
    // Searches required, then resource, then optional descriptions; the first non-null wins, and
    // an undeclared property yields null.
    String desc = requiredProperties.get(property);
    if (desc == null) {
      desc = resourceProperties.get(property);
      if (desc == null) {
        desc = optionalProperties.get(property);
      }
    }
    return desc;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bravivex.portfolioprecision.io.dao.DAOProcessor#getWarningCount()
   */
  public int getWarningCount() {
    return warningCount;
  }

  protected void debug(String s) {
    // Guarded so callers can skip building the message, and disabled debug output costs only this
    // check.
    if (logger.isDebugEnabled()) {
      logger.debug(s);
    }
  }

  protected boolean isDebugEnabled() {
    return logger.isDebugEnabled();
  }

  protected void handleError(String s) throws DAOProcessingException {
    // Only in fatal mode does this throw, through handleFatalError, which also raises errorCount.
    if (onErrorWarn) {
      warningCount += 1;
      targetLogger.warn(s);
      // Reference comparison: after setTargetLogger installs a different logger, each message is
      // written once to each logger.
      if (logger != targetLogger) {
        logger.warn(s);
      }
    }
    else {
      handleFatalError(s);
    }
  }

  protected void handleWarning(String s) {
    warningCount += 1;
    targetLogger.warn(s);
    if (logger != targetLogger) {
      logger.warn(s);
    }
  }

  protected void handleInfo(String s) {
    targetLogger.info(s);
    if (logger != targetLogger) {
      logger.info(s);
    }
  }

  protected void setOnErrorWarn(boolean warn) {
    this.onErrorWarn = warn;
  }

  protected void setOnErrorWarn(String onError) {
    // Example: null or "warn" keeps warn mode; "FATAL" in any case switches to fatal mode.
    this.onErrorWarn = (onError == null) ? true : !onError.equalsIgnoreCase("fatal");
  }

  public boolean usesParameterization() {
    return usesParameterization;
  }

  private void setUsesParameterization(boolean b) {
    usesParameterization = b;
  }

  protected AssetMap getAssetMap(Workspace ws, String prop, String val) throws DAOProcessingException {
    AssetMap am = null;
    // A null value returns null without reporting an error.
    if (val != null) {
      am = ws.getAssetMap(val);
      // fall back to alternative names of the well known maps
      if (am == null && val.equals("SEDOL Map")){
        am = ws.getAssetMap("Sedol");
        if (am == null) {
          am = ws.getAssetMap("SEDOL(7)");
        }
      }
      if (am == null && val.equals("Ticker Map")){
        am = ws.getAssetMap("Ticker");
      }
      if (am == null && val.equals("Cusip Map")) {
        am = ws.getAssetMap("CUSIP");
        if (am == null) {
          am = ws.getAssetMap("Cusip");
        }
      }
      if (am == null && val.equals("Isin Map")) {
        am = ws.getAssetMap("ISIN");
        if (am == null) {
          am = ws.getAssetMap("Isin");
        }
      }
      if (am == null && val.equals("8 Digit Cusip Map")) {
        am = ws.getAssetMap("8 Digit CUSIP");
      }

      if (am == null && val.equals("6 Digit SEDOL Map")) {
        am = ws.getAssetMap("SEDOL(6)");
      }

      if (am == null && val.equals("SEDOL-CUSIP Map")) {
        am = ws.getAssetMap("SEDOL-CUSIP");
      }

      // handleInvalidPropertyValue always throws, so a non-null value yields either a map or an
      // exception.
      if (am == null)
        handleInvalidPropertyValue(prop, val);
    }
    return am;
  }

  protected void handleFatalError(String s) throws DAOProcessingException {
    // Runs whatever onErrorWarn is set to, and always ends by throwing with the same message.
    errorCount += 1;
    targetLogger.error(s);
    if (logger != targetLogger) {
      logger.error(s);
    }
    throw new DAOProcessingException(s);
  }

  protected void notifyPropertyResourceAccess(String prop, String resource) {
    if (isDebugEnabled()) {
      // A null resource is logged as <internal resource>; an undeclared property shows its
      // description as null.
      debug((resource == null) ? "accessing resource: " + prop + " ["
        + getPropertyDescription(prop) + "]=<internal resource>" : "accessing resource: "
        + prop + " [" + getPropertyDescription(prop) + "]=" + resource);
    }
  }

  protected void notifyResourceAccess(String resource) {
    if (isDebugEnabled()) {
      debug("accessing resource: " + resource);
    }
  }

  protected void handleInvalidPropertyValue(String prop, String val)
    throws DAOProcessingException {
    // Always throws through handleFatalError, whatever the error mode is.
    handleFatalError("property \"" + prop + "\" [" + getPropertyDescription(prop)
      + "] is invalid, value=" + val);
  }

  protected void handleInvalidProperty(String prop, String msg)
    throws DAOProcessingException {
    handleFatalError("property \"" + prop + "\" [" + getPropertyDescription(prop)
      + "] is invalid, " + msg);
  }

  protected void resetErrorWarningCount() {
    warningCount = 0;
    errorCount = 0;
  }

  protected boolean getBooleanDefaultTrue(String p) {
    // Only "false" in any case gives false; null, "no" or "" all give true.
    return p == null ? true : (!p.equalsIgnoreCase("false"));
  }

  protected boolean getBooleanDefaultFalse(String p) {
    // Null gives false, but any other value not equal to "false", such as "0" or "", gives true.
    return p == null ? false : (!p.equalsIgnoreCase("false"));
  }

  protected double getValueOrZero(String s) {
    double d = 0.0d;
    if (s != null) {
      try {
        // An unparsable value is logged as a warning and 0.0 is returned; e.g. "1.5" gives 1.5,
        // "abc" gives 0.0.
        d = Double.parseDouble(s);
      }
      catch (NumberFormatException e) {
        Logger.getLogger(this.getClass()).warn(e);
      }
    }
    return d;
  }

  protected double getValueOrDefault(String s, double d) {
    if (s != null) {
      try {
        // On null or unparsable input the caller's default d is returned unchanged.
        d = Double.parseDouble(s);
      }
      catch (NumberFormatException e) {
        Logger.getLogger(this.getClass()).warn(e);
      }
    }
    return d;
  }


  public Collection<WorkspaceElement> createDataElements() {
    // Returns null rather than an empty collection, so callers must check for null.
    return null;
  }

  public boolean isRefreshSupported() {
    return false;
  }

  public void setProperties(Properties props) throws DAOProcessingException {
  }

  public void setProcessingInfo(ProcessingInfo pi) {

  }

  public Set<Group> getAssetClassGroups() {
    return Collections.emptySet();
  }

  public Set<Group> getAssetTypeGroups() {
    return Collections.emptySet();
  }
  
  private boolean usesParameterization(Properties props) {
    // propertyNames also lists keys that exist only in default properties.
    Enumeration<?> userPropKeys = props.propertyNames();
    while (userPropKeys.hasMoreElements()) {
      String key = (String) userPropKeys.nextElement();
      // looking for the *-url property type
      if ((key.contains(DAOParameters.ParameterizationField.URL.toString()) && !key.contains(DAOParameters.ParameterizationField.NEXT.toString()))
          // also need to check for identity fields
          || (key.endsWith(DAOParameters.ParameterizationField.IDENTITY.toString()))) {
        String regex = "\\$\\{(yyyy|mm|yyyymmdd)\\}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(props.getProperty(key));
        // A qualifying value such as data_${yyyymmdd}.csv returns true; ${dd} or a plain path does
        // not match.
        if (matcher.find()) {
          return true;
        }
      }
    }
    return false;
  }
}
