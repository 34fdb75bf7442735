/*
 * Property type for a fraction between 0 and 1 inclusive, stored as text. The string and double
 * constructors apply the same range check, and the default is "0".
 */
package com.bravivex.portfolioprecision.io.dao.types;

import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

import org.apache.log4j.Logger;

public class PositivePercentMax1 extends DAOPropertyType {
	
	private String defaultValue;
	
	private static final Logger LOG=Logger.getLogger(PositivePercentMax1.class);
	
	
	public PositivePercentMax1() {
		this("0");
	}

	
	public PositivePercentMax1(String defValue) {
		if (!isValidPropertyValue(defValue)){
			throw new IllegalArgumentException("illegal default value: "+defValue);
		}
		defaultValue=defValue;
	}
	
	public PositivePercentMax1(double defValue) {
		if (!isValid(defValue)){
			throw new IllegalArgumentException("illegal default value: "+defValue);
		}
		defaultValue=Double.toString(defValue);
	}
	
	
	private boolean isValid(double d){
		// Both ends are matched through Unit.isZero on d and d-1, while the inside of the range
		// uses plain comparison; for example 0.5 passes, and 1.5 fails because it is neither near
		// 0 nor near 1 and is not below 1.
		return Unit.isZero(d)||((d>0. && d<1.)||Unit.isZero(d-1.));
	}


	public boolean isValidPropertyValue(String s) {
		double d;
		boolean ok=false;
		
		try {
			// "50" parses to 50.0 and fails, so a percentage must be given as a fraction such as
			// "0.5".
			d=Double.parseDouble(s);
			ok=isValid(d);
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
