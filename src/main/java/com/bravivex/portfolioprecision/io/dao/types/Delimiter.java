/*
 * Property type for a field delimiter, which must be exactly one character long; the default is a
 * comma.
 */
package com.bravivex.portfolioprecision.io.dao.types;

import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

public class Delimiter extends DAOPropertyType {

	private String defaultValue;
	
	
	public Delimiter(String s) {
		if (!isValidPropertyValue(s)){
			throw new IllegalArgumentException("invalid delimiter: "+s);
		}
		defaultValue=s;
	}
	
	public Delimiter() {
		this(",");
	}


	@Override
	public boolean isValidPropertyValue(String s) {
		// Length is counted in chars, so "" and "::" fail while a single tab passes.
		return s.length()==1;
	}

	
	@Override
	public String getDefaultPropertyValue() {
		return defaultValue;
	}
	
	
}
