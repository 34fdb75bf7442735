/*
 * Property type that accepts any non-null string; the default is the empty string unless another
 * non-null string is given.
 */
package com.bravivex.portfolioprecision.io.dao.types;

import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

public class AnyString extends DAOPropertyType {
	
	private String defaultValue;
	
	
	public AnyString() {
		defaultValue="";
	}
	
	
	public AnyString(String s) {
		// Only null is rejected here, so an empty string is a valid explicit default.
		if (!isValidPropertyValue(s)){
			throw new IllegalArgumentException("invalid string: "+s);
		}
		defaultValue=s;
	}


	public boolean isValidPropertyValue(String s) {
		return s!=null;
	}

	
	@Override
	public String getDefaultPropertyValue() {
		return defaultValue;
	}
	

	
	

}
