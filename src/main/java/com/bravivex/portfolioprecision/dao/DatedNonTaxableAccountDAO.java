/*
 * Extends NonTaxableAccountDAO with two required properties, a date pattern and a number of
 * look-back days, and opens its input through a DatedFlatFileInputStreamProvider. The delimiter
 * and start line come from the properties passed to getInputStream, while the date pattern and
 * look-back days come from the DAO's own props_; the workspace date is passed as the reference
 * date. After the stream opens, the provider's starting line number and any date it found are
 * copied back into the DAO. getWarnings reports the warnings of the most recently created
 * provider.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.utilities.io.DatedFlatFileInputStreamProvider;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class DatedNonTaxableAccountDAO extends NonTaxableAccountDAO
{
	public static final String PROP_REQ_DATE_FORMAT = "date-format";
	public static final String PROP_REQ_LOOK_BACK_DAYS = "look-back-days";
	
	public static final String NEW_LINE = System.getProperty("line.separator");
	/**
	 * A copy of the parent's map, so the entries added below do not change NonTaxableAccountDAO's
	 * own tables.
	 */
	protected static final Map propTypes = new HashMap(NonTaxableAccountDAO.propTypes);
	protected static final Map propsReq;
	protected static final Map propsRes;
	protected static final Map propsOpt;
	private Calendar cal = Calendar.getInstance();
	/**
	 * Replaced on each getInputStream call; getWarnings reads it and returns an empty string
	 * before any stream has been opened.
	 */
	private DatedFlatFileInputStreamProvider isp;
	static
	{
		propTypes.put(PROP_REQ_DATE_FORMAT, DAOPropertyType.DefaultTypes.DATE_FORMAT);		
		propTypes.put(PROP_REQ_LOOK_BACK_DAYS, DAOPropertyType.DefaultTypes.POSITIVE_INTEGER);
	  	  	  
		// LinkedHashMap keeps the parent's required properties first, then the date format and the
		// look-back days, in insertion order.
		propsReq = new LinkedHashMap(NonTaxableAccountDAO.propsReq);
		propsReq.put(PROP_REQ_DATE_FORMAT, "Date Format");
		propsReq.put(PROP_REQ_LOOK_BACK_DAYS, "Look back days");
		
		propsRes = new LinkedHashMap(NonTaxableAccountDAO.propsRes);
		propsOpt = new LinkedHashMap(NonTaxableAccountDAO.propsOpt);
	}
	
	public DatedNonTaxableAccountDAO()
	{
		super(propTypes, propsReq, propsRes, propsOpt);
	}
	
	@Override
	protected InputStream getInputStream(Properties props1, String propName) throws IOException, DAOProcessingException
	{
		
		String delimiter = props1.getProperty("delimiter");
		// Integer.valueOf throws NumberFormatException when look-back-days is absent or not an
		// integer.
		int lookBackDays = Integer.valueOf(super.props_.getProperty(PROP_REQ_LOOK_BACK_DAYS)).intValue();
		String startingLineNumber = props1.getProperty("start-line");
		int startingLine = startingLineNumber == null ? 0 : Integer.valueOf(startingLineNumber).intValue();		
		SimpleDateFormat format = new SimpleDateFormat(super.props_.getProperty(PROP_REQ_DATE_FORMAT));
		isp = new DatedFlatFileInputStreamProvider(delimiter, lookBackDays, startingLine, format, super.ws_.getDate());
		InputStream is = isp.getInputStream(props1, propName);
		// Read only after the provider opened the stream, since the provider sets both the
		// starting line and the date while opening it.
		super.startingLineNumber = isp.getStartingLineNumber();
		Date newDate =  isp.getDate();
		if (newDate != null)
		{
			if (super.isDebugEnabled()) super.debug("setting date to " + DAOPropertyType.DEFAULT_DATE_FORMAT.format(newDate));
			// Overwrites the DAO's date property with the provider's date, written in
			// DAOPropertyType.DEFAULT_DATE_FORMAT.
			props_.setProperty("date", DAOPropertyType.DEFAULT_DATE_FORMAT.format(newDate));
		}
		return is;
	}
	
	@Override
	protected String getWarnings()
	{
		return isp == null ? "" : isp.getWarnings();
	}
}
