/*
 * Property type for URL strings: a value is valid when java.net.URL can construct it, and the
 * default is either such a URL or null.
 */
package com.bravivex.portfolioprecision.io.dao.types;

import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public class AnyUrl extends DAOPropertyType {
	
	/**
	 * Protected so that subclasses such as DirUrl can set it from their own constructors.
	 */
	protected String defaultUrl;
	
	private static final Logger LOG=Logger.getLogger(AnyUrl.class);

	
	public AnyUrl() {
		this("");
	}
	
	
	public AnyUrl(String s) {
		// An empty string skips validation and leaves defaultUrl null, so getDefaultPropertyValue
		// then returns null, not "".
		if (!s.equals("")){
			if (!isValidPropertyValue(s)){
				throw new IllegalArgumentException("invalid url:"+s);
			}
			defaultUrl=s;
		}
	}
	
	
	public boolean isValidPropertyValue(String s) {
		URL url;
		boolean ok=false;
		
		try {
			url=new URL(s);
			ok=true;
		}
		catch (MalformedURLException e){
			LOG.error(e.getMessage());
		}
		
		return ok;
	}
	
	@Override
	public String getDefaultPropertyValue() {
		return defaultUrl;
	}
	
}
