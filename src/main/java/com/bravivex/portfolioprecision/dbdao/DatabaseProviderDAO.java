package com.bravivex.portfolioprecision.dbdao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.dao.AssetInfo;
import com.bravivex.portfolioprecision.io.dao.AbstractDAOProcessor;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.IFuturesAttributeProvider;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Base class for an IO provider that uses databases as a backing store. This class is meant as a data
 * access library (encapsulating a necessary datamodel and a nascent queryset) and not as a full fledged 
 * DAO library. 
 *
 */
@SuppressFBWarnings
public abstract class DatabaseProviderDAO extends AbstractDAOProcessor implements DataProvider, IFuturesAttributeProvider {
    
	/** Data Connection type Property */
	public static final String PROP_REQ_DATA_CONNECTION_TYPE = "data-connection-type";
	
    /** Required Property for database authorization - application level app user id */
    public static final String PROP_REQ_DATABASE_APP_USERID = "db-app-userid"; 

    /** Required Property for database authorization - application level app password */
    public static final String PROP_REQ_DATABASE_APP_PWD = "db-app-pwd";
    
    /** Required Property for database location - host name */
    public static final String PROP_REQ_DATABASE_HOST = "db-host";
    
    /** Required Property for database location - specific start port. */
    public static final String PROP_REQ_DATABASE_PORT = "db-port";
    
    /** Required Property for database location - database vendor name */
    public static final String PROP_REQ_DATABASE_VENDOR = "db-vendor";

    /** Required Property for database location - database name */
    public static final String PROP_REQ_DATABASE_NAME = "db-database-name";
    
    /** Required Property for database authorization - database password */
    public static final String PROP_REQ_DATABASE_PWD = "db-pwd";
    
    /** Optional Property for database url - override of host:port */
    public static final String PROP_OPT_DATABASE_URL = "db-url";
    
    /** Optional Property for database account - database user id */
    public static final String PROP_OPT_DATABASE_USERID = "db-userid";    
    
    /** Required Property for database webservice - host */
    public static final String PROP_REQ_WEBSERVICE_HOST = "webservice-host";
    
    /** Required Property for database webservice - port */
    public static final String PROP_REQ_WEBSERVICE_PORT = "webservice-port";
    
    /** Required Property for database webservice - context */
    public static final String PROP_REQ_WEBSERVICE_CONTEXT = "webservice-context";
    
    /** Required Property for database webservice - userid */
    public static final String PROP_REQ_WEBSERVICE_USERID = "webservice-userid";
    
    /** Required Property for database webservice - pwd */
    public static final String PROP_REQ_WEBSERVICE_PWD = "webservice-pwd";
    
    /** Optional Property for database webservice - protocol */
    public static final String PROP_OPT_WEBSERVICE_PROTOCOL = "webservice-protocol";
    
	/** Risk model id property string */
	public static final String PROP_OPT_RISKMODEL_ID = "riskmodel-id";

    /** benchmark-id property string */
    public static final String PROP_OPT_BENCHMARK_IDS = "benchmark-ids";

    /** user attributes property string */
    public static final String PROP_OPT_USER_ATTS = "user-atts";

    /** account property */
    public static final String PROP_OPT_ACCOUNT_ID = "account-id";

    /** A property to identify on which custom classifications should be re-mapped to axioma factors. */
    public static final String PROP_OPT_CUSTOM_CLASSIFICATIONS = "custom-classifications";

    /** A property to identify the market classifications that should be used. */
    public static final String PROP_OPT_MARKET_CLASSIFICATIONS = "market-classifications";

    /** A property to determine whether look-back is to be enabled in the database application. **/
    public static final String PROP_OPT_DO_LOOKBACK = "do-lookback";

    /** A property to determine the number of days to look back. **/
    public static final String PROP_OPT_LOOKBACK_DAYS = "lookback-days";

    /** A property to determine whether returns for the look-back period pulled in as benchmark-return or xfutreturn **/
    public static final String PROP_OPT_LOOKBACK_RETURNS_GROUP = "lookback-returns-strategy";
    
    /** Returns Group property string */
    public static final String PROP_OPT_RETURNS_GROUP = "rtns-gp";
    
    /** List of Returns Strategies group property string */
    public static final String PROP_OPT_PERIOD_RETURNS_METAGROUP = "rtns-mgp";

    /** Date property string */
    public static final String PROP_OPT_DATE = "date";

    /** Next period date property string */
    public static final String PROP_OPT_NEXT_PD_DATE = "next-pd-date";
    
    /** Account is editable */
    public static final String PROP_OPT_ACCT_IS_EDITABLE = "acct-editable";
    
    /** Strategies */
    public static final String PROP_OPT_STRATEGIES = "strategies";

    /** Prefixes for user attributes we need to pull out and map */
    public static final String USER_ATTRIBUTE_PREFIX = "axioma.";

    /** Prefixes for market attributes we need to pull out and map */
    public static final String MARKET_ATTRIBUTE_PREFIX = "market.";

    /**
     * Prefixes for the GICS, TSEC and ICB classification attribute families. The trailing dot is
     * part of each value.
     */
    public static final String ATTRIBUTE_PREFIX_GICS = "GICS.";
    
    public static final String ATTRIBUTE_PREFIX_TSEC = "TSEC.";
    
    public static final String ATTRIBUTE_PREFIX_ICB = "ICB.";

    /** Attributes group */
    public static final String PERIOD_RETURN = "Period Return"; 
    
    /** Returns group */
    public static final String PERIOD_RETURNS = "Period Returns";
    
    /** Suffix for benchmark names */
    public static final String BENCHMARK_SUFFIX = " - Benchmark";
    
    /** The properties for this object instance */
    protected Properties props_;
       
    /** True if this object should operate in an "editable" mode, in which data elements may be changed. */
    protected boolean editable_;
    
    /**
     * Constructor.
     * @param propTypes map from property name to {@link DAOPropertyType} object for validation of that property.
     *      May not be <code>null</code>. May be empty.
     * @param reqProps map of required properties and their documentation. May not be <code>null</code>.
     *      May be empty.
     * @param resProps map of resource properties and their documentation. May not be <code>null</code>.
     *      May be empty.
     * @param optProps map of optional properties and their documentation. May not be <code>null</code>.
     *      May be empty.
     */
    public DatabaseProviderDAO(Map<String, DAOPropertyType> propTypes, Map<String, String> reqProps,
            Map<String, String> resProps, Map<String, String> optProps) {
        super(propTypes, reqProps, resProps, optProps);
        // Starting non-editable means isDiffEnabled is true until setEditable(true) is called,
        // which only this package can do.
        setEditable(false);  // default
    }

    @Override
    public Collection<Asset> assetsAdded(Collection<Asset> assets) {
        // Returns null here, not an empty collection, unless a subclass overrides it.
        return null;
    }
    
    @Override
    public boolean isDataElementsEditable() { return editable_; }

    /**
     * Values are always editable; only isDataElementsEditable follows editable_.
     */
    @Override
    public boolean isDataElementValuesEditable() { return true; }
    
    /**
     * Element editing and diffing are mutually exclusive: exactly one of the two is true at any
     * time.
     */
    @Override
    public boolean isDiffEnabled() { return !editable_; }
    
    /** Set editable flag. */
    void setEditable(boolean editable) { editable_ = editable; }

    /** @return if corporate actions are supported */
    public abstract boolean isCorporateActionsSupported();

    /** @return if web service support is to be supported */
    public abstract boolean isWebServiceSupported();

    /**
     * Method to apply a corporate action on a holding.
     * @param holding the holding to which the action must be applied
     * @param attribute the attribute group for the action
     * @return the split factors applied. A map of ([factor to apply to holding], [label])
     */
    public abstract Map<String, Double> applyCorporateAction(Holdings holding, Group attribute);

    /** @return Missing assets. */
    public abstract Map<String, String> getMissingAssets();

    /** @return Asset information retrieved from (NonFutures)*MAP tables. */
    public abstract Map<String, AssetInfo> getAssetInfoMap();

    /** @return Asset information for futures. */
    public abstract Map<String, AssetInfo> getFuturesAssetInfoMap();

    /**
     * Gets the model attributes for the asset.
     *
     * @return Map of the model attributes object with attribute name for Future and/or NonFuture category.
     */
    public abstract Map<Group, String> getModelAttributes();

    /**
     * Gets the formatted data for the GICS, ICB, and TSEC attribute groups.
     * 
     * @return Symbol to formatted map
     */
    public abstract Map<Group, String> getGroupClassificationFamilyMap();
    
    /**
     * Gets the fundamental attributes.
     *
     * @return List of the fundamental attributes object with attribute name.
     */
    public abstract List<Group> getFundamentalAttributes();

    /**
     * Gets the future attributes.
     * 
     * @return Future Attributes.
     */
    @Override
    public abstract Set<String> getFutureAttributeGroups();
    
    /** @return Futures Map. */
    public abstract Map<String, Map<String, String>> getFuturesMap();
    
    /** @return Asset Classes. */
    public abstract List<Group> getAssetClasses();
    
    /** @return true if look-back is supported, false otherwise **/
    public abstract boolean isLookBackSupported();

    /** @return true if "Strategies" is supported, false otherwise **/
    public abstract boolean isStrategiesSupported();

    /** @return <code>true</code> if dynamic retrieval of a reference value the Account DAO is supported */
    public abstract boolean isDynamicAccountReferenceValueSupported();

    @Override
    public void validateProperties(Properties props) throws DAOProcessingException {
        // Check keys, remove as we process those that are required.
        // resources are not necessary but valid
        final Set<String> reqProps = getRequiredProperties();
        // Starts with all required and resource names, and each supplied key removes itself.
        // Whatever remains is reported as missing, so an absent resource property also fails
        // validation.
        Set<String> unprocessedProps = new HashSet<>(reqProps);
        unprocessedProps.addAll(getResourceProperties());
        // Properties.keySet() is a Set<Object>. The double cast only reinterprets it, so a
        // non-String key put directly into props throws ClassCastException in the loop.
        final Set<String> keySet = (Set<String>)(Set<?>)props.keySet();
        for (String prop : keySet) {
            // bypass anything that has an initial provider-
            if (prop.startsWith("provider-")) {
                continue;
            }
            // Any key without a registered property type fails the whole validation at the first
            // such key, before the missing-property check runs.
            DAOPropertyType dt = getPropertyType(prop);
            if (dt == null) {
                throw new DAOProcessingException("unsupported property \"" + prop + "\"");
            }
            if (!getPropertyType(prop).isValidPropertyValue(props.getProperty(prop))) {
                throw new DAOProcessingException("invalid value \"" + props.getProperty(prop) + "\" for property \""
                        + prop + "\"");
            }
            // Removing a key that is not in the set does nothing, so optional properties pass
            // through here.
            unprocessedProps.remove(prop);
        }

        if (!unprocessedProps.isEmpty()) {
            // The set is non-empty here, so the first next() cannot fail. Example: missing
            // required properties: "db-host", "db-port". The order follows HashSet iteration and
            // is not stable.
            StringBuffer msg = new StringBuffer("missing required properties: ");
            final Iterator<String>it2 = unprocessedProps.iterator();
            String prop = it2.next();
            msg.append("\"");
            msg.append(prop);
            msg.append("\"");
            while (it2.hasNext()) {
                prop = it2.next();
                msg.append(", ");
                msg.append("\"");
                msg.append(prop);
                msg.append("\"");
            }
            throw new DAOProcessingException(msg.toString());
        }    
    }
    
    
    /**
     * Append look back period into existing {@link Properties}.
     *
     * @param classname the class name.
     * @param p full list of discovered properties
     * @param modificationProps decorated Look back information
     * @return p the properties in the master database provider.
     */
    public static Properties appendLookbackProperty(final String classname, final Properties p, final Properties modificationProps) {
      // The caller's Properties p is modified in place and
      // returned; no copy is made.
      // Only the exact class name, after trimming, triggers the merge. Any other name, or a null p
      // or modificationProps, returns p unchanged, possibly null. A null classname throws
      // NullPointerException.
      if (classname.trim().equals("com.bravivex.portfolioprecision.dbdao.DatabaseMasterProviderDAO") == true
          && p != null && modificationProps != null) {
        // get() ignores the defaults of a Properties object, so a key present only as a default in
        // p is still overwritten here. A value already set in p always wins. These literal keys
        // equal PROP_OPT_DO_LOOKBACK and PROP_OPT_LOOKBACK_DAYS.
        if (p.get("do-lookback") == null && modificationProps.getProperty("do-lookback") != null) {
          p.put("do-lookback", modificationProps.getProperty("do-lookback"));
        }
        if (p.get("lookback-days") == null && modificationProps.getProperty("lookback-days") != null) {
          p.put("lookback-days", modificationProps.getProperty("lookback-days"));
        }
      }
      return p;
    }
    
    @Override
    public Set<Group> getAssetClassGroups() {
        // Copies into a new HashSet, so groups that are equal collapse into one. A null list from
        // getAssetClasses throws NullPointerException.
        return Sets.newHashSet(getAssetClasses());
    }   
}
