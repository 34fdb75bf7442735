/*
 * Property type for identifiers, checked by IdentifiableObject.isValidIdentifier. The empty string
 * is also accepted as a default and is what the no-argument constructor stores.
 */
package com.bravivex.portfolioprecision.io.dao.types;

import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

public class Identity extends DAOPropertyType {

	private String defaultValue;
	
	public Identity(String s) {
		// The empty string is accepted without calling isValidIdentifier.
		if (!(s.equals("")||isValidPropertyValue(s))){
			throw new IllegalArgumentException("invalid identity: "+s);
		}
		defaultValue=s;
	}
	
	public Identity() {
		this("");
	}
	
	public boolean isValidPropertyValue(String s) {
		return IdentifiableObject.isValidIdentifier(s);
	}

	
	@Override
	public String getDefaultPropertyValue() {
		return defaultValue;
	}

	
	
}
