/*
 * Loads constraint documents, but unlike the fixed-target readers it picks its handler at run time
 * instead of in the constructor. Static tables give each accepted property key a type and a
 * display label and are handed to the base constructor, and the label maps also supply the
 * required and optional key sets. In preProcess the properties name either a strategy or a
 * compliance account in the workspace, and a constraints handler bound to that target is
 * installed. A missing or unknown target ends processing with a DAOProcessingException.
 */
package com.bravivex.portfolioprecision.io.dao.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.xml.AbstractDataDAO;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.Strategy;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.xml.sax.XMLReader;

public class XmlConstraintsDAO extends AbstractDataDAO {

	//REQUIRED
    private final static String PROP_REQ_URL = "url";

    //OPTIONAL
    private final static String PROP_OPT_ON_ERROR = "on-error";
    private final static String PROP_OPT_ON_INV_REF = "on-invalid-ref";
    
    //conditional
    private static final String PROP_OPT_ACCOUNT_ID = "account-id";
    /**
     * Only one of these two targets is used; preProcess prefers strategy-id whenever both are set.
     */
    private static final String PROP_OPT_STRATEGY_ID = "strategy-id";
    
    /**
     * These HTTP option keys are public, unlike the others; this class only registers their types
     * and labels.
     */
    public static final String PROP_OPT_HTTP_AUTHENTICATION = "http-authentication";
    public static final String PROP_OPT_HTTP_USER = "http-username";
    public static final String PROP_OPT_HTTP_PASSWORD = "http-password";
    public static final String PROP_OPT_HTTP_HEADERS = "http-headers";
    
    /**
     * Maps each accepted key to the property type the base applies to it; filled by the first
     * static block.
     */
    private static final Map<String, DAOPropertyType> propTypes = new HashMap<String, DAOPropertyType>();
    /**
     * Required keys mapped to display labels; the LinkedHashMap keeps insertion order, so
     * getRequiredProperties yields just url.
     */
    private static final Map<String,String> propsReq;
	/**
	 * Optional keys mapped to display labels, kept in insertion order from on-error through
	 * http-headers for getOptionalProperties.
	 */
	private static final Map<String,String> propsOpt;
	
	static {
		propTypes.put(PROP_REQ_URL, DAOPropertyType.DefaultTypes.URL);
        // on-error and on-invalid-ref use property types inherited from the base class rather than
        // the default types.
        propTypes.put(PROP_OPT_ON_ERROR, XML_ON_ERROR_ACTION);
        propTypes.put(PROP_OPT_ON_INV_REF, XML_ON_INVALID_REF);
        propTypes.put(PROP_OPT_ACCOUNT_ID, DAOPropertyType.DefaultTypes.IDENTITY_STRING);
        propTypes.put(PROP_OPT_STRATEGY_ID, DAOPropertyType.DefaultTypes.IDENTITY_STRING);
        propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH);
        propTypes.put(PROP_OPT_HTTP_USER, DAOPropertyType.DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_HTTP_PASSWORD, DAOPropertyType.DefaultTypes.HTTP_PWD);
        propTypes.put(PROP_OPT_HTTP_HEADERS, DAOPropertyType.DefaultTypes.ANY_STRING);
    }
	
	static {
		propsReq = new LinkedHashMap<String, String>();
		propsReq.put(PROP_REQ_URL, "XML URL");
		
		propsOpt = new LinkedHashMap<String, String>();

		propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
        propsOpt.put(PROP_OPT_ON_INV_REF, "Invalid Reference Map");        
        propsOpt.put(PROP_OPT_ACCOUNT_ID, "Account Name");
        propsOpt.put(PROP_OPT_STRATEGY_ID, "Strategy Name");
        propsOpt.put(PROP_OPT_HTTP_AUTHENTICATION, "Http Authentication Type");
        propsOpt.put(PROP_OPT_HTTP_USER, "Http User Name");
        propsOpt.put(PROP_OPT_HTTP_PASSWORD, "Http Password");
        propsOpt.put(PROP_OPT_HTTP_HEADERS, "Http Headers");
	}

	public XmlConstraintsDAO(XMLReader reader, ClassLoader cl) {
		// The three static tables are shared by every instance; no handler is set here because the
		// target is known only in preProcess.
		super(reader, cl, propTypes, propsReq, propsOpt);
	}

	public XmlConstraintsDAO(XMLReader reader) {
		this(reader, null);
	}

	public XmlConstraintsDAO() {
		this((XMLReader)null);
	}

	@Override
	public URL getSchema() {
		return getClass().getResource( "/xsd/constraints.xsd" );
	}

	@Override
	public Set<String> getRequiredProperties() {
        return propsReq.keySet();
	}

	@Override
	public Set<String> getResourceProperties() {
		// No property of this reader names a resource, so this set is always empty.
		return Collections.emptySet();
	}

	@Override
	public Set<String> getOptionalProperties() {
        return propsOpt.keySet();
	}

	@Override
	protected void preProcess(Properties props, Workspace ws) throws DAOProcessingException {
		String strId = props.getProperty(PROP_OPT_STRATEGY_ID);
		String accId = props.getProperty(PROP_OPT_ACCOUNT_ID);
		if(strId != null) {
			Strategy st = ws.getStrategy(strId);
			// An unknown strategy id fails here, before any handler is installed.
			if (st == null) {
				throw new DAOProcessingException("invalid strategy-id: " + strId);
			}
			setHandler(getConstraintsHandler(this, st));
		} else if(accId != null) {
			Account a = ws.getAccount(accId);
			if (a == null) {
				throw new DAOProcessingException("invalid account-id: " + accId);
			}
			// The constraints handler overload used below takes a ComplianceAccount, so other
			// account kinds are rejected.
			if (!(a instanceof ComplianceAccount)) {
				throw new DAOProcessingException("account does not support compliance");
			}
			ComplianceAccount ca = (ComplianceAccount) a;
			setHandler(getConstraintsHandler(this, ca));
		} else {
			throw new DAOProcessingException("ether strategy-id or account-id mustbe specified");
		}
	}

	@Override
	protected void info(String s) {
		getTargetLogger().info(s);
	}

}
