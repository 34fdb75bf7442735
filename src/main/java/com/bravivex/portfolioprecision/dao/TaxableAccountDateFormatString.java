/*
 * Date-pattern property type defaulting to yyyy-MM-dd; a value is valid when, after passing
 * through MultiTaxableAccountDAO.createCaseSensitiveFormat, SimpleDateFormat accepts it as a
 * pattern.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

import java.text.SimpleDateFormat;

class TaxableAccountDateFormatString extends DAOPropertyType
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
			value = MultiTaxableAccountDAO.createCaseSensitiveFormat(value);
			// Built only to test the pattern; an IllegalArgumentException from a bad pattern is
			// printed and returns false, and any other exception propagates.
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
