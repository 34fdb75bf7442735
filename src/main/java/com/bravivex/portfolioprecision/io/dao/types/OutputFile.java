/*
 * Property type for an output file name with no value check of its own.
 */
package com.bravivex.portfolioprecision.io.dao.types;

import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

public class OutputFile extends DAOPropertyType {
	
	private String defaultValue;
	
	
	public OutputFile() {
		this("");
	}

	
	public OutputFile(String s) {
		// A null or empty argument leaves defaultValue null, so getDefaultPropertyValue returns
		// null.
		if (s!=null && !s.equals("")){
			defaultValue=s;
		}
	}


	@Override
	public String getDefaultPropertyValue() {
		return defaultValue;
	}
	

	
	

}
