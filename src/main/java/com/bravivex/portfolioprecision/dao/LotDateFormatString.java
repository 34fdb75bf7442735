/*
 * Date-pattern property type defaulting to yyyy-MM-dd; a value is valid when SimpleDateFormat
 * accepts it unchanged, and an IllegalArgumentException is printed and reported as invalid.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

import java.text.SimpleDateFormat;

class LotDateFormatString extends DAOPropertyType
{
	public String getDefaultPropertyValue()
	{
		return "yyyy-MM-dd";
	}

	public boolean isValidPropertyValue(String value)
	{
		boolean result = false;
		try
		{
			SimpleDateFormat fmt = new SimpleDateFormat(value);
			result = true;
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}

}
