/*
 * Enumeration property type that passes its allowed values and default straight to
 * StringEnumeration.
 */
package com.bravivex.portfolioprecision.io.dao.types;

public class AxiomaMapType extends StringEnumeration {

	public AxiomaMapType(String[] val, String ds) {
		super(val, ds);
	}

}
