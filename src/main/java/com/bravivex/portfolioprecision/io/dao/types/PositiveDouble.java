/*
 * Property type for doubles that are zero or greater, or strictly greater than zero when nonZero
 * is set. Constructors validate the default through isValidPropertyValue or isValidDouble, and
 * both read nonZero, so it must be assigned before either check runs.
 */
package com.bravivex.portfolioprecision.io.dao.types;

import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

import org.apache.log4j.Logger;

public class PositiveDouble extends DAOPropertyType {
	
	private String defaultValue;
	
	/**
	 * Stays false in the double constructor, so that path uses the zero-allowed rule.
	 */
	private boolean nonZero=false;
	
	private static final Logger LOG=Logger.getLogger(PositiveDouble.class);
	
	
	public PositiveDouble() {
		this("0");
	}

	
	public PositiveDouble(boolean nz) {
		this("0",nz);
	}
	
	public PositiveDouble(String s) {
		this(s,false);
	}
	
	public PositiveDouble(String s,boolean nz) {
		nonZero=nz;
		// With nonZero set, the text "0" is replaced by "1"; other spellings of zero such as "0.0"
		// are not replaced and then fail validation.
		if (nz && s.equals("0"))	{
			s="1";
		}
		if (!isValidPropertyValue(s)){
			throw new IllegalArgumentException("invalid value: "+s);
		}
		defaultValue=s;
	}
	
	
	public PositiveDouble(double d) {
		if (!isValidDouble(d)){
			throw new IllegalArgumentException("invalid value: "+d);
		}
		defaultValue=Double.toString(d);
	}



	public boolean isValidPropertyValue(String s) {
		double d;
		boolean ok=false;
		
		try {
			d=Double.parseDouble(s);
			ok=isValidDouble(d);
		}
		catch (NumberFormatException e){
			LOG.error(e.getMessage());
		}
		
		return ok;
	}
	
	private boolean isValidDouble(double d){
		// Without nonZero, a value passes if Unit.isZero accepts it or it exceeds zero; with
		// nonZero only d > 0 passes, so -0.5 fails either way.
		return nonZero?d>0.:(Unit.isZero(d)||d>0.);
	}

	
	@Override
	public String getDefaultPropertyValue() {
		return defaultValue;
	}
	
	

}
