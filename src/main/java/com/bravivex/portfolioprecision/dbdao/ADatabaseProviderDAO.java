/*
 * Base for database-backed providers. It checks a Properties set against the required and resource
 * property names that apply to the chosen connection type. On load it builds a DAOReference, takes
 * the workspace and its date, and has initialize get an IDataController from
 * DataControllerManager. setProperties validates before storing props_, and it pushes the new
 * values into daoRef_ only while a reference exists. unloadProvider clears the load state so
 * loadProvider can run again.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.attribute.Attribute;
import com.axioma.utils.exception.ValidationException;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.dao.DAOReference;
import com.bravivex.portfolioprecision.dao.DbMasterProviderDAO;
import com.bravivex.portfolioprecision.dbdao.manager.DataControllerManager;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

public abstract class ADatabaseProviderDAO  extends DatabaseProviderDAO {
  /**
   * Makes loadProvider a no-op while set, so repeated loads do not rebuild the reference or the
   * data controller.
   */
  private boolean loaded_ = false;
  public static final String FACTORNAME_DELIMITER = ".";
  public static final String TOTAL_RISK = "Total Risk";
  public static final String SPECIFIC_RISK = "Specific Risk";
  /**
   * Starts with the delimiter, so the value is ".Common Factors", ready to append to a factor
   * name.
   */
  public static final String COMMON_FACTORS = FACTORNAME_DELIMITER + "Common Factors";
  public static final String DESCRIPTION_ATTRIBUTE_ID = "market.description";
  public static final String DATABASE_DEFAULT_PRICE_GROUP = "market.Price";
  
  public Workspace ws_;
  public IDataController dctx_;
  protected DAOReference daoRef_;
  LocalDate  jdate_;
  LocalDate jdate_org;
  List<WorkspaceElement> createdElements_;
  Date date_;
  Attribute<?> descattr_;
  
  protected boolean includeMissingAssetsAsRiskless_;
  
  
  // Assets added from accounts
  protected Set<Asset> acctAssets_ = new HashSet<Asset>();
  
  /**
   * Static table from each supported property name to its type, shared by every instance; the
   * constructor's own propTypes parameter is separate from it.
   */
  static Map<String, DAOPropertyType> propTypes = new HashMap<String,DAOPropertyType>();
  /**
   * propsReq and propsOpt are created empty in the static block; LinkedHashMap keeps insertion
   * order for anything added later.
   */
  static Map<String, String> propsReq = null;
  static Map<String, String> propsOpt = null;
  
  /**
   * Passed as the user-auth flag to getDataController in initialize; starts false.
   */
  boolean isUserAuth = false;
  
  static {
    propTypes.put("data-connection-type",  DAOPropertyType.DefaultTypes.DB_CONN_TYPE);
    propTypes.put("db-url",  DAOPropertyType.DefaultTypes.DB_PROPERTY);
    propTypes.put("db-userid",  DAOPropertyType.DefaultTypes.DB_PROPERTY);
    propTypes.put("db-pwd", DAOPropertyType.DefaultTypes.DB_PWD);
    propTypes.put("db-app-userid",  DAOPropertyType.DefaultTypes.DB_PROPERTY);
    propTypes.put("db-app-pwd", DAOPropertyType.DefaultTypes.DB_PWD);
    propTypes.put("webservice-protocol", DAOPropertyType.DefaultTypes.WS_PROTOCOL);
    propTypes.put("webservice-host", DAOPropertyType.DefaultTypes.WS_PROPERTY);
    propTypes.put("webservice-port", DAOPropertyType.DefaultTypes.WS_PROPERTY);
    propTypes.put("webservice-context", DAOPropertyType.DefaultTypes.WS_PROPERTY);
    propTypes.put("webservice-userid", DAOPropertyType.DefaultTypes.WS_PROPERTY);
    propTypes.put("webservice-pwd", DAOPropertyType.DefaultTypes.WS_PWD);
    propTypes.put("db-host",  DAOPropertyType.DefaultTypes.DB_PROPERTY);
    propTypes.put("db-port",  DAOPropertyType.DefaultTypes.DB_PROPERTY);
    propTypes.put("db-vendor",  DAOPropertyType.DefaultTypes.DB_VENDOR_TYPE);
    propTypes.put("db-database-name",  DAOPropertyType.DefaultTypes.DB_PROPERTY);
    propTypes.put("date", DAOPropertyType.DefaultTypes.DATE);
    
    propsReq = new LinkedHashMap<String,String>();
    
    propsOpt = new LinkedHashMap<String,String>();
  }
  
  public ADatabaseProviderDAO(Map<String, DAOPropertyType> propTypes,
      Map<String, String> reqProps,
      Map<String, String> resProps,
      Map<String, String> optProps) {
    super(propTypes, reqProps, resProps, optProps);
  }

  /**
   * loaded_ is set only after initialize returns, so if initialize throws, a later call tries
   * again. unloadProvider resets loaded_.
   */
  public void loadProvider(Workspace ws) {
    if(loaded_) {
      // already loaded
      return;
    }
    
    // Built from whatever props_ holds at load time; later setProperties calls update it through
    // setReferenceProperties.
    daoRef_ = new DAOReference(props_, this.getClass().getName(),true);
    ws_ =  ws;
    date_ = ws_.getDate();
    
    // ws_ must already be assigned, because checkIsConnectedToDerby reads the workspace's asset
    // provider before the controller is created.
    initialize();
    
    loaded_ = true;
  }
  
  @Override
  public ExternalReference getExternalReference() {
    return daoRef_; 
  }
  
  @Override
  public void unloadProvider(){
    date_ = null;
    descattr_ = null;
    ws_ = null;
    dctx_ = null;
    daoRef_ = null;
    jdate_ = null;
    params_ = null;
    props_ = null;
    jdate_org = null;
    loaded_ = false;
  }
  
  
  /**
   * Only warns on a Derby connection and does not stop. Both checked exceptions are rethrown as
   * RuntimeException carrying just the message, so the original cause is not attached.
   */
  protected void initialize() {
    checkIsConnectedToDerby();
    DataControllerManager dctxMgr;
    try {
      dctxMgr = new DataControllerManager();
      dctx_ = dctxMgr.getDataController(props_ , isUserAuth);
    } catch (DAOProcessingException daoe) {
      throw new RuntimeException(daoe.getMessage());
    }
    catch (ValidationException ve) {
      throw new RuntimeException(ve.getMessage());
    }
  }
  
  /**
   * Needs dctx_ from initialize and uses jdate_ as the lookup date, so both must be set first.
   */
  void getDescriptionAttribute() {
    //Get Description Attribute and use this later at other places
    descattr_ = dctx_.getAttribute(DESCRIPTION_ATTRIBUTE_ID, jdate_);

}
  

  /**
   * A null or empty string yields the workspace date; otherwise the text is read as eight digits,
   * year then month then day.
   */
  public LocalDate getJodaDate(String datestr) {
    LocalDate jdate =null;
    Date date =getDate(datestr);
    jdate =new LocalDate(date);
    return jdate;
  }

  Date getDate(String datestr)  {
    Date date=null;
    try {
    if (datestr != null && ! datestr.equals(""))  {
      // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls into the
      // next period instead of failing; only text it cannot parse raises ParseException.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
      date=sdf.parse(datestr);
    } else  {
      date =ws_.getDate();
    }
    } catch (ParseException e) {
      throw new RuntimeException(e.getMessage());
    }
    return date;
  }
  
  @Override
  public void setProperties(Properties props) throws DAOProcessingException {
    
    validateProperties(props);
    
    props_ = props;
    
    // daoRef cannot be null if we are loading provider.
    if (daoRef_ != null)  {
      daoRef_.setReferenceProperties(props_);
    }
  }
  
  /**
   * Needs ws_ to be set; it only reports through handleWarning when the asset provider is a
   * DbMasterProviderDAO.
   */
  protected void checkIsConnectedToDerby() {
    AssetProvider assetProvider = this.ws_.getAssetProvider();
    if (assetProvider != null)  {
      if ((assetProvider instanceof DbMasterProviderDAO)) {
        handleWarning("User is trying to import data from Database while currently being connected to a Derby Data.");

      }
    }
  }

  void setIncludeMissingAssetsAsRiskless(boolean includeMissingAssetsAsRiskless) {
    this.includeMissingAssetsAsRiskless_ = includeMissingAssetsAsRiskless;
  }

  void addAssetFromAccount(SortedSet<Asset> s) {
    acctAssets_.addAll(s);
 }
  
  /**
   * Starts with the required and resource names and drops those that do not fit the connection
   * type. Each supplied property, except those prefixed "provider-", must have a known type and a
   * valid value and is then struck off. Whatever remains is reported as missing. Example: with a
   * web-services connection and required {db-url, webservice-host}, db-url is dropped, and if only
   * data-connection-type is supplied the message lists "webservice-host".
   */
  public void validateProperties(Properties props) throws DAOProcessingException {
    // Get a set of required properties that are not present in "props"
    Set<String> reqProps = getRequiredProperties();
    Set<String> unprocessedProps = new HashSet<String>(reqProps);
    unprocessedProps.addAll(this.getResourceProperties());
    
    String connType = props.getProperty("data-connection-type");
    // filterProps removes entries from this same set and returns it, so the reassignment keeps the
    // same object.
    unprocessedProps = filterProps(unprocessedProps, connType);
    
    for (String prop : props.stringPropertyNames()) {
      if(prop.startsWith("provider-")) {
        continue;
      }
      DAOPropertyType dt = getPropertyType(prop);
      
      if(dt == null) {
        throw new DAOProcessingException("unsupported property \""+prop+"\"");
      } else if (!getPropertyType(prop).isValidPropertyValue(props.getProperty(prop))) {
        throw new DAOProcessingException("invalid value \""+props.getProperty(prop)+"\" for property \""+prop+"\"");
      }
      
      unprocessedProps.remove(prop);
    }
    
    // copy the filtered view so the set is not modified while iterating over it
    unprocessedProps.removeAll(new HashSet<String>(Collections2.filter(unprocessedProps, Predicates.containsPattern("data-connection-type"))));
    
    if (unprocessedProps.size() > 0) {
      StringBuffer msg = new StringBuffer("The following required properties are missing:\n");
      
      Iterator<String> it = unprocessedProps.iterator();
      
      // Builds a quoted, comma-separated list; the size check above guarantees at least one entry.
      if(it.hasNext()) {
        String prop = it.next();
        msg.append("\"");
        msg.append(prop);
        msg.append("\"");
        while(it.hasNext()) {
          prop = it.next();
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
   * A web-services type drops db-* names; a database type or a null type drops webservice-* names;
   * any other value keeps every name.
   */
  private Set<String> filterProps(Set<String> props, String connType) {
    Iterator<String> iter = props.iterator();
    while(iter.hasNext()){
      String prop = iter.next();
      if(StringUtils.equals(connType, DataConnectionMode.WEB_SERVICES_CONNECTION.getKey()) && prop.startsWith("db-")) {
        iter.remove();
      } else if((StringUtils.equals(connType, DataConnectionMode.DATABASE_CONNECTION.getKey()) || connType == null) && prop.startsWith("webservice-")) {
        iter.remove();
      }
    }
    return props;
  }
 
}
