/*
 * Property type for any double value. A default is accepted when it parses as a double or is the
 * empty string, and getDefaultPropertyValue returns that text unchanged.
 */
package com.bravivex.portfolioprecision.io.dao.types;

import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

import org.apache.log4j.Logger;

public class AnyDouble extends DAOPropertyType {
	
	private String defaultValue;
	
	private static final Logger LOG=Logger.getLogger(AnyDouble.class);

	
	
	public AnyDouble() {
		this("0");
	}

	
	public AnyDouble(String s) {
		// The empty string skips parsing, so "" can be stored as a default even though
		// isValidPropertyValue would reject it.
		if (!(s.equals("") || isValidPropertyValue(s))){
			throw new IllegalArgumentException("invalid value: "+s);
		}
		defaultValue=s;
	}


	public AnyDouble(double d) {
		defaultValue=Double.toString(d);
	}


	public boolean isValidPropertyValue(String s) {
		double d;
		boolean ok=false;
		
		try {
			d=Double.parseDouble(s);
			ok=true;
		}
		catch (NumberFormatException e){
			// Text that fails to parse is logged and reported as invalid instead of being thrown.
			LOG.error(e.getMessage());
		}
		
		return ok;
	}


	@Override
	public String getDefaultPropertyValue() {
		return defaultValue;
	}
	

	
	

}
