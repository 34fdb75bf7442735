/*
 * Property type holding a date pattern string, which is valid when SimpleDateFormat accepts it as
 * a pattern. The no-argument form uses the pattern of the inherited DEFAULT_DATE_FORMAT.
 */
package com.bravivex.portfolioprecision.io.dao.types;

import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public class DateFormat extends DAOPropertyType {
	
	private String defaultValue;
	
	public DateFormat(String s) {
		if (!isValidPropertyValue(s)){
			throw new IllegalArgumentException("invalid format:"+s);
		}
		defaultValue=s;
	}
	
	public DateFormat() {
		this(DEFAULT_DATE_FORMAT.toPattern());
	}

	@Override
	public boolean isValidPropertyValue(String s) {
		boolean ok=false;
		try {
			// The formatter is built only to test the pattern; an unquoted letter that is not a
			// pattern letter, such as q, throws IllegalArgumentException, which is logged and
			// gives false.
			new SimpleDateFormat(s);
			ok=true;
		}
		catch (IllegalArgumentException e){
			Logger.getLogger(getClass()).warn(e);
		}
		return ok;
	}

	@Override
	public String getDefaultPropertyValue() {
		return defaultValue;
	}

	
}
