/*
 * Reads strategy XML through the base class, which parses the resource named by the url property
 * with a strategies handler installed as the content handler. The static maps declare every
 * accepted property with its type and a display description, and the constructor passes them to
 * the base class, which checks incoming properties against them before parsing. The HTTP options
 * are typed here so that property validation accepts them. The url, on-error and on-invalid-ref
 * keys must stay equal to the literal keys the base process method reads.
 */
package com.bravivex.portfolioprecision.io.dao.xml;

import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.xml.AbstractDataDAO;
import com.google.common.collect.Maps;

import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.xml.sax.XMLReader;

public class XmlStrategyDAO extends AbstractDataDAO {

    private static final String PROP_REQ_URL = "url";

    private static final String PROP_OPT_ON_ERROR = "on-error";

    private static final String PROP_OPT_ON_INV_REF = "on-invalid-ref";

    public static final String PROP_OPT_HTTP_AUTHENTICATION = "http-authentication";

    public static final String PROP_OPT_HTTP_USER = "http-username";

    public static final String PROP_OPT_HTTP_PASSWORD = "http-password";

    public static final String PROP_OPT_HTTP_HEADERS = "http-headers";

    /**
     * Holds a type for every key in propsReq and propsOpt; a key that is missing here gets a null
     * type from getPropertyType.
     */
    private static final Map<String, DAOPropertyType> propTypes = Maps.newHashMap();

    static {
        propTypes.put(PROP_REQ_URL, DAOPropertyType.DefaultTypes.URL);
        propTypes.put(PROP_OPT_ON_ERROR, XML_ON_ERROR_ACTION);
        propTypes.put(PROP_OPT_ON_INV_REF, XML_ON_INVALID_REF);
        propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH);
        propTypes.put(PROP_OPT_HTTP_USER, DAOPropertyType.DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_HTTP_PASSWORD, DAOPropertyType.DefaultTypes.HTTP_PWD);
        propTypes.put(PROP_OPT_HTTP_HEADERS, DAOPropertyType.DefaultTypes.ANY_STRING);
    }

    /**
     * Linked maps keep insertion order, so the required and optional key sets iterate in the order
     * the entries are added below.
     */
    private static final Map<String, String> propsReq;

    static {
        propsReq = Maps.newLinkedHashMap();
        propsReq.put(PROP_REQ_URL, "XML URL");
    }

    private static final Map<String, String> propsOpt;

    static {
        propsOpt = Maps.newLinkedHashMap();
        propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
        propsOpt.put(PROP_OPT_ON_INV_REF, "Invalid Reference Map");
        propsOpt.put(PROP_OPT_HTTP_AUTHENTICATION, "Http Authentication Type");
        propsOpt.put(PROP_OPT_HTTP_USER, "Http User Name");
        propsOpt.put(PROP_OPT_HTTP_PASSWORD, "Http Password");
        propsOpt.put(PROP_OPT_HTTP_HEADERS, "Http Headers");
    }

    /**
     * The base constructor replaces a null reader or class loader with its defaults, and only then
     * is the strategies handler installed.
     */
    public XmlStrategyDAO(XMLReader r, ClassLoader cl) {
        super(r, cl, propTypes, propsReq, propsOpt);
        setHandler(getStrategiesHandler(this));
    }

    public XmlStrategyDAO(XMLReader r) {
        this(r, null);
    }

    public XmlStrategyDAO() {
        this(null);
    }

    /**
     * The schema is looked up on the classpath and is null when the resource is absent; a
     * validating process call then fails with a schema-not-found error.
     */
    public URL getSchema() {
        return getClass().getResource("/xsd/strategy.xsd");
    }

    public Set<String> getRequiredProperties() {
        return propsReq.keySet();
    }

    public Set<String> getResourceProperties() {
        return Collections.emptySet();
    }

    public Set<String> getOptionalProperties() {
        return propsOpt.keySet();
    }

    protected void info(String s) {
        getTargetLogger().info(s);
    }
}
