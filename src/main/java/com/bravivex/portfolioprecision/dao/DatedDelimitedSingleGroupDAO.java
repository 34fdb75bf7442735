/*
 * Reads a delimited single-group file tied to a date, with a date format and a look-back limit in
 * days as extra required properties. getInputStream builds a DatedFlatFileInputStreamProvider from
 * the delimiter and start-line in props_, the look-back days and date format from the props
 * argument, and the date from ws_. It then copies the provider's starting line number and found
 * date back into the inherited state. getWarnings gives the provider's warnings once
 * getInputStream has run.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.utilities.io.DatedFlatFileInputStreamProvider;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class DatedDelimitedSingleGroupDAO extends DelimitedSingleGroupDAO {

    public static final String PROP_REQ_DATE_FORMAT = "date-format";
    public static final String PROP_REQ_LOOK_BACK_DAYS = "look-back-days";

    /**
     * This copies the parent map, so the puts below leave DelimitedSingleGroupDAO.propTypes
     * unchanged.
     */
    protected static final Map propTypes = new HashMap(DelimitedSingleGroupDAO.propTypes);
    static {
       propTypes.put(PROP_REQ_DATE_FORMAT, DAOPropertyType.DefaultTypes.DATE_FORMAT);
       propTypes.put(PROP_REQ_LOOK_BACK_DAYS, DAOPropertyType.DefaultTypes.POSITIVE_INTEGER);
    }

    protected static final Map propsReq;
    protected static final Map propsRes;
    protected static final Map propsOpt;
   
    static {
    	// LinkedHashMap keeps insertion order, so the two new required properties come after the
    	// inherited ones.
    	propsReq = new LinkedHashMap(DelimitedSingleGroupDAO.propsReq);
        propsReq.put(PROP_REQ_DATE_FORMAT, "Date Format");
        propsReq.put(PROP_REQ_LOOK_BACK_DAYS, "Look back days");
        propsRes = new LinkedHashMap(DelimitedSingleGroupDAO.propsRes);
        propsOpt = new LinkedHashMap(DelimitedSingleGroupDAO.propsOpt);
    }

    public DatedDelimitedSingleGroupDAO() {
        super(propTypes, propsReq, propsRes, propsOpt);
    }
    
    /**
     * Lets subclasses pass their own type map, as the benchmark subclass does.
     */
    protected DatedDelimitedSingleGroupDAO(Map pTypes, Map pReq, Map pRes, Map pOpt) {
        super(pTypes, pReq, pRes, pOpt);
    }
    
    /**
     * Replaced on each getInputStream call and read by getWarnings.
     */
    private DatedFlatFileInputStreamProvider isp;
    
    protected InputStream getInputStream(Properties props, String propKey) throws java.io.IOException, DAOProcessingException {
        String delimiter = super.props_.getProperty("delimiter");
        // A missing or non-numeric value throws NumberFormatException here.
        int lookBackDays = Integer.valueOf(props.getProperty(PROP_REQ_LOOK_BACK_DAYS));
        
        String itl = super.props_.getProperty("start-line");
        // A missing start-line skips no lines, and "3" skips three.
        int ignoreTopLines = itl == null ? 0 : Integer.valueOf(itl).intValue();
 
        SimpleDateFormat df = new SimpleDateFormat(props.getProperty(PROP_REQ_DATE_FORMAT));
        
        isp = new DatedFlatFileInputStreamProvider(delimiter, lookBackDays, ignoreTopLines, df, super.ws_.getDate());
        
        InputStream is = isp.getInputStream(props, propKey);
        
        // The provider decides the starting line, so the inherited count is only correct after
        // this copy.
        super.startingLineNumber = isp.getStartingLineNumber();
        
        Date d = isp.getDate();
        
        // use the date of the file actually found as the data date
        if (d != null) {
            if (super.isDebugEnabled()) {
               super.debug("setting date to " + DAOPropertyType.DEFAULT_DATE_FORMAT.format(d));
            }
        	// This overwrites any earlier "date" in props_. If no date is found, the old value
        	// stays.
        	super.props_.setProperty("date", DAOPropertyType.DEFAULT_DATE_FORMAT.format(d));
        }
        
        return is;
        
    }

    protected String getWarnings() {
        // Before the first getInputStream call there is no provider, so this returns an empty
        // string.
        return isp == null ? "" : isp.getWarnings();
    }
    
}
