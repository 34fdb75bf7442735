/*
 * Property type for dates written as yyyyMMdd: a value is valid when that pattern parses it, and
 * the default is today's date in the same form.
 */
package com.bravivex.portfolioprecision.io.dao.types;

import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.utilities.txt.SynchronizedDateFormat;

import java.text.ParseException;

import org.apache.log4j.Logger;

public class Date extends DAOPropertyType {

	@Override
	public boolean isValidPropertyValue(String s) {
		boolean ok=false;
		
		try {
			// A new formatter is built on each call, and a ParseException is logged as a warning
			// and yields false.
			new SynchronizedDateFormat("yyyyMMdd").parse(s);
			ok=true;
		}
		catch (ParseException e){
			Logger.getLogger(getClass()).warn(e);
		}
		return ok;
	}

	@Override
	public String getDefaultPropertyValue() {
		return new SynchronizedDateFormat("yyyyMMdd").format(new java.util.Date());
	}

}
