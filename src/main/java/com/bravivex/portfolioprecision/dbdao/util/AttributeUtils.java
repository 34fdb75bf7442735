/*
 * Removes every occurrence of the prefix anywhere in the string, returns null for null input, and
 * returns the string unchanged when the prefix is absent.
 */
package com.bravivex.portfolioprecision.dbdao.util;

import org.apache.commons.lang3.StringUtils;

public class AttributeUtils {
	
	public static String cleanupAttPrefix(String prefix, String str){
		
		String strClean = null;
		
		if(str == null)
		{
			return null;
		}
		
		int index = str.indexOf(prefix);

		if (index != -1)
		{
			strClean = StringUtils.remove(str, prefix);
			return strClean;
		}
		else
		{
			return str;
		}
		
	}
	
}
