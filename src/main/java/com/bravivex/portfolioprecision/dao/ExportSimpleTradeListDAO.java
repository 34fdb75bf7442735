package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOProcessor;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.InLineDAOProcessor;
import com.bravivex.portfolioprecision.io.dao.types.AnyUrl;
import com.bravivex.portfolioprecision.io.dao.types.OutputFile;
import com.bravivex.portfolioprecision.io.dao.types.PositiveInteger;

import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This DAO Supports exporting a trade list to a csv file.  It uses   
 * xsl sheet to produce the text file.
 * 
 * A few of the properties have default settings.  If an
 * Asset map is provided the DAO supports that specification 
 * also. 
 * 
 * The actual processing is delegated to {@link ProcessXmlTradeListDAO}
 * with the <tt>csv.xsl</tt> style sheet.
 */
public class ExportSimpleTradeListDAO extends InLineDAOProcessor
{
    /* Default trade type map url taken from the xml trade list processor.
     */
    private static final String  defaultUrl = ProcessXmlTradeListDAO.getDefaultMapUrl(); 
    

    /**
     * This property is required.  The property specifies the rebalancing
     * to utilize in post rebalancing processing.
     */
    public static final String PROP_REQ_REBALANCING_ID       = "rebalancing-id";

    /**
     * This property is required.  The property is a switch that specifies
     * we should split trades that "cross over".
     */
    public static final String PROP_REQ_SPLIT_XTRADES        = "split-crossover-trades";
    
    /**
     * This property is required.  A portfolio trade list can
     * be returned with either a positive sale amount or a 
     * negative sales amount.  This is a sign convention preference.
     * This property specifies that <i>this</i> conversion of a trade 
     * list <i>should use</i> "negatives" to represent a sale.
     */
    public static final String PROP_REQ_USE_NEGATIVE         = "use-negatives";
    
    /**
     * This property is required.  The property specifies the number of decimal 
     * places that should be returned in the final processed value.
     * 
     * The value must be greater than zero.  The default is 6.
     */
    public static final String PROP_REQ_DECIMAL_ROUNDING     = "decimal-rounding";
    
    /**
     * This property is required.   The result of this operation will be 
     * one delimited text based file.
     * 
     * This property is the output location.  
     */
    public static final String PROP_RES_OUTPUT_FILE          = "output file";

    /**
     * This property is required.  The property is a String value that
     * represents the text to be used as a special char delimiter.  For example
     * the user may specify <tt>"|"</tt>.
     */
    public static final String PROP_REQ_DELIMITER            = "delimiter";
    
    /**
     * This property is not required.  Use this property to specify what to do on
     * error messages of severity <tt>Warn</tt> that occur during processing. 
     */
    public static final String  PROP_OPT_ON_ERROR             = "on-error";

    
    /**
     * This property is not required.  It specifies an identifier (asset) map
     * used when writing the trade list.
     */
    public static final String  PROP_OPT_USE_MAP              = "use-map";
    
    /**
     * This property is not required.  It specifies the url of the trade type
     * map.  When not set, the default map url of the xml trade list processor
     * is used if one exists.
     */
    public static final String  PROP_OPT_URL_TRADETYPE_MAP    = "url-trade-type-map";
    
    /**
     * The property permits resolution via Http rather than standard 
     * files.
     * <br>
     * When specified this switch indicates the type of http user authentication in 
     * use.
     */
    public static final String  PROP_OPT_HTTP_AUTHENTICATION  = "http-authentication";
    
    /**
     * The property permits resolution via Http rather than standard 
     * files.
     * <br>
     * When specified indicates the user name to be used in a user authentication request. 
     */
    public static final String  PROP_OPT_HTTP_USER            = "http-username";

    /**
     * The property permits resolution via Http rather than standard 
     * files.
     * <br>
     * When specified indicates the password to be used in a user authentication request.
     */
    public static final String  PROP_OPT_HTTP_PASSWORD        = "http-password";
  
    /**
     * The property permits resolution via Http rather than standard 
     * files.
     * <br> 
     * This property is used to specify a collection of
     * headers to be associated with this http request.
     */
    public static final String  PROP_OPT_HTTP_HEADERS         = "http-headers";
    
    /**
     * The property permits resolution via Http rather than standard 
     * files.
     * <br>
     * The user can specify this property to set the http "write" verb for the operation.
     */
    public static final String  PROP_OPT_HTTP_WRITE_VERB      = "http-write-verb";


    /*  Static Maps  with default values set.
     */
    private final static Map      propTypes;
    static
    {
        // This is keyed by property name and only used for lookup, so a plain HashMap is enough.
        propTypes = new HashMap();
        propTypes.put(PROP_RES_OUTPUT_FILE, new OutputFile("TradeList.csv"));
        propTypes.put(PROP_REQ_SPLIT_XTRADES,DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
        propTypes.put(PROP_REQ_REBALANCING_ID, DAOPropertyType.DefaultTypes.REBALANCING_SOLVED);
        propTypes.put(PROP_REQ_DELIMITER,DAOPropertyType.DefaultTypes.DELIMITER);
        propTypes.put(PROP_REQ_USE_NEGATIVE,DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
        // Rounding defaults to 6 decimal places and must be a positive integer.
        propTypes.put(PROP_REQ_DECIMAL_ROUNDING,new PositiveInteger(6));
        propTypes.put(PROP_OPT_ON_ERROR,DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
        propTypes.put(PROP_OPT_USE_MAP, DAOPropertyType.DefaultTypes.ASSET_MAP);  
        // When the xml trade list processor has no default map url, the plain URL type is used and
        // no default is offered.
        propTypes.put(PROP_OPT_URL_TRADETYPE_MAP, defaultUrl == null?
                DAOPropertyType.DefaultTypes.URL: new AnyUrl(defaultUrl));
        propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH);
        propTypes.put(PROP_OPT_HTTP_USER, DAOPropertyType.DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_HTTP_PASSWORD, DAOPropertyType.DefaultTypes.HTTP_PWD);
        propTypes.put(PROP_OPT_HTTP_HEADERS, DAOPropertyType.DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_HTTP_WRITE_VERB, DAOPropertyType.DefaultTypes.HTTP_VERB);
    }
    private final static Map      propsReq;
    static
    {
        // LinkedHashMap keeps the entries in the order written here; each value is the display
        // label for the property.
        propsReq = new LinkedHashMap();
        propsReq.put(PROP_REQ_REBALANCING_ID, "Rebalancing");
        propsReq.put(PROP_REQ_DELIMITER, "Text Delimiter");
        propsReq.put(PROP_REQ_USE_NEGATIVE, "Sales are negative");
        propsReq.put(PROP_REQ_SPLIT_XTRADES, "Split crossover trades");
        propsReq.put(PROP_REQ_DECIMAL_ROUNDING,"Decimals to use in rounding");
    }
    private final static Map      propsRes;
    static
    {
        // The only result is the output location.
        propsRes = new LinkedHashMap();
        propsRes.put(PROP_RES_OUTPUT_FILE, "Output URL");
    }
    private final static Map      propsOpt;
    static
    {
        // These entries are in insertion order as well. The http entries only matter when the
        // output is resolved over http.
        propsOpt = new LinkedHashMap();
        propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
        propsOpt.put(PROP_OPT_USE_MAP, "Identifier Map");
        propsOpt.put(PROP_OPT_URL_TRADETYPE_MAP,"Trade Type Map");
        propsOpt.put(PROP_OPT_HTTP_AUTHENTICATION,"Http Authentication Type");
        propsOpt.put(PROP_OPT_HTTP_USER,"Http User Name");
        propsOpt.put(PROP_OPT_HTTP_PASSWORD, "Http Password");
        propsOpt.put(PROP_OPT_HTTP_HEADERS, "Http Headers");
        propsOpt.put(PROP_OPT_HTTP_WRITE_VERB, "Http Verb");
    }
    
    /* the properties */
    private Properties                props_;

    /* the processing information - debugger, etc */
    private ProcessingInfo            pi_;
 
    
    /**
     * Constructor.  Just invokes super contruction with property meta data. 
     */
    public ExportSimpleTradeListDAO()
    {
       // The superclass receives all four metadata maps. The maps are static, so every instance
       // shares them.
       super(propTypes, propsReq, propsRes, propsOpt);
    }
    
    
    /**
     * Rollback is not supported.
     * 
     */
    public boolean supportsRollBack()
    {
        // There is nothing to undo, because the only effect is the written file.
        return false;
    }

    
    /**
     * No objects are created; always returns an empty list.
     * 
     * {@inheritDoc}
     */
    public List getCreatedObjects()
    {
        // This is the shared immutable empty list, so callers must not add to it.
        return Collections.EMPTY_LIST;
    }
    
    /**
     * No rollback support.  
     */
    public void rollBack()
    {
        return;
    }    



    /** 
     * The processing consists of selecting specific properties from 
     * the incoming property set and then creating an output file
     * specification.
     * {@inheritDoc}
     */
    public void process(Properties props, Workspace ws, ProcessingInfo pi)
    {
        // Each call overwrites these fields, so one instance should not run two process calls at
        // the same time.
        props_ = props;
        pi_ = pi;
        // A caller may pass null. A fresh ProcessingInfo then supplies the logger used when the
        // stylesheet is missing.
        if (pi_ == null) pi_ = new ProcessingInfo();
    
        try {
           
            // take the delimiter for later.
            String delimiter = props_.getProperty(PROP_REQ_DELIMITER);
           
            // copy the incoming properties, including their defaults.
            Properties daopProps = new Properties();
            for (Enumeration names = props.propertyNames(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                String value = props.getProperty(name);
                if (value != null) daopProps.setProperty(name, value);
            }
            
            // remove the properties that are replaced below.
            daopProps.remove(ExportSimpleTradeListDAO.PROP_RES_OUTPUT_FILE);
            daopProps.remove(ExportSimpleTradeListDAO.PROP_REQ_DELIMITER);
            
            // set this property 
            String filePath = props_.getProperty(ExportSimpleTradeListDAO.PROP_RES_OUTPUT_FILE);
            // The output location is re-published under the key "output Url".
            // Properties.setProperty rejects a null value, so if no output file is set this throws
            // NullPointerException, which the catch below does not handle.
            daopProps.setProperty("output Url", filePath);
            
            // set the url-xsl property!
            URL xslUrl = this.getClass().getResource("/csv.xsl");
            String xsl = null;
            if (xslUrl != null) {
                xsl = xslUrl.toExternalForm();
            }
            else {
                // This is the fallback lookup through the class loader. If it also finds nothing,
                // the error is logged and processing stops with DAOProcessingException.
                xslUrl = this.getClass().getClassLoader().getResource("/csv.xsl");       
                if (xslUrl == null) {
                    String e = "Missing csv.xls resource for processing";
                    pi_.getLogger().error(e);
                    throw new DAOProcessingException(e);
                }
                xsl = xslUrl.toExternalForm();
            }
            daopProps.setProperty("url-xsl", xsl);
            
            // set the xsl delimiter param.
            daopProps.setProperty("xsl-param1-name", "delimiter");
            // A missing delimiter fails here the same way, with NullPointerException from
            // setProperty rather than DAOProcessingException.
            daopProps.setProperty("xsl-param1-value", delimiter);       
           
           // run the dao
           DAOProcessor daop = new ProcessXmlTradeListDAO();
           // The delegate gets the merged properties and the caller's own pi, which may still be
           // null, not the substitute made above.
           daop.process(daopProps, ws, pi);   
        }
        catch(DAOProcessingException e){
            // Only the message is carried over. The original exception is not attached as a cause,
            // so its stack trace is lost to the caller.
            throw new RuntimeException(e.getMessage());
        }
    }
}
