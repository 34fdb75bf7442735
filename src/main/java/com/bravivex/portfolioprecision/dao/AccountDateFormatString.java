/*
 * Date-pattern property type whose default is yyyy-MM-dd; a value is valid when, after passing
 * through MultiNonTaxableAccountDAO.createCaseSensitiveFormat, SimpleDateFormat accepts it as a
 * pattern.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

import java.text.SimpleDateFormat;

class AccountDateFormatString extends DAOPropertyType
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
			value = MultiNonTaxableAccountDAO.createCaseSensitiveFormat(value);
			// The instance only tests the pattern and is then dropped; SimpleDateFormat throws
			// IllegalArgumentException on a bad pattern, which is printed and turned into false.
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
