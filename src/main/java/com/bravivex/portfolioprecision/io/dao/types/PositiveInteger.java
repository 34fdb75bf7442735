/*
 * Property type for non-negative integers stored as decimal text. The int constructor checks the
 * sign directly, while string values are parsed with Integer.parseInt.
 */
package com.bravivex.portfolioprecision.io.dao.types;

import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

import org.apache.log4j.Logger;

public class PositiveInteger extends DAOPropertyType {
	
	private String defaultValue;
	
	private static final Logger LOG=Logger.getLogger(PositiveInteger.class);
	
	
	public PositiveInteger() {
		this("0");
	}

	
	public PositiveInteger(String defValue) {
		if (!isValidPropertyValue(defValue)){
			throw new IllegalArgumentException("illegal default value: "+defValue);
		}
		defaultValue=defValue;
	}
	
	public PositiveInteger(int defValue) {
		// Only negatives are rejected, so 0 is allowed, matching the "0" default of the
		// no-argument constructor.
		if (defValue<0){
			throw new IllegalArgumentException("illegal default value: "+defValue);
		}
		defaultValue=Integer.toString(defValue);
	}


	public boolean isValidPropertyValue(String s) {
		int d;
		boolean ok=false;
		
		try {
			d=Integer.parseInt(s);
			// Text outside the int range, such as "3000000000", throws NumberFormatException and
			// is logged as invalid, as is any decimal like "1.5".
			ok=(Unit.isZero(d)||d>0);
		}
		catch (NumberFormatException e){
			LOG.error(e.getMessage());
		}
		
		return ok;
	}


	@Override
	public String getDefaultPropertyValue() {
		return defaultValue;
	}
	

	
	

}
