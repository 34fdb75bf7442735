/*
 * Adds per-account settings to CommonProperties: name, description, a date format with the account
 * date text, compliance and single-transaction-lot file locations, and four gain and loss totals.
 * Each field is a plain value with no parsing or checking in the accessors, so callers must fill
 * in whatever the rest of the code expects.
 */
package com.bravivex.portfolioprecision.dao;

import java.text.SimpleDateFormat;

class TaxableAccountProperties extends CommonProperties  {

	String AccountName;
	String AccountDescription;
	/**
	 * The format and the date text are stored separately, and nothing in this class parses the
	 * text with the format.
	 */
	SimpleDateFormat AccountDateFormat;
	String AccountDateStr;
	String urlComplianceFile;
	String urlSingleTransactionLotFile;
	
	/**
	 * Realized gain and loss totals, left at 0.0 until a setter is called, so an unset total
	 * cannot be told apart from a real zero.
	 */
	double longTermGains;
	double longTermLoss;
	double shortTermGains;
	double shortTermLoss;
	
	public TaxableAccountProperties()
	{
		
	}
	
	public String getAccountName()
	{
		return AccountName;
	}

	public void setAccountName(String accountName)
	{
		AccountName = accountName;
	}

	public String getAccountDescription()
	{
		return AccountDescription;
	}

	public void setAccountDescription(String accountDescription)
	{
		AccountDescription = accountDescription;
	}

	public SimpleDateFormat getAccountDateFormat()
	{
		return AccountDateFormat;
	}

	public void setAccountDateFormat(SimpleDateFormat accountDateFormat)
	{
		AccountDateFormat = accountDateFormat;
	}

	public String getAccountDateStr()
	{
		return AccountDateStr;
	}

	public void setAccountDateStr(String accountDateStr)
	{
		AccountDateStr = accountDateStr;
	}

	public String getUrlComplianceFile()
	{
		return urlComplianceFile;
	}

	public void setUrlComplianceFile(String urlComplianceFile)
	{
		this.urlComplianceFile = urlComplianceFile;
	}

	public double getLongTermGains()
	{
		return longTermGains;
	}

	public void setLongTermGains(double longTermGains)
	{
		this.longTermGains = longTermGains;
	}

	public double getLongTermLoss()
	{
		return longTermLoss;
	}

	public void setLongTermLoss(double longTermLoss)
	{
		this.longTermLoss = longTermLoss;
	}

	public double getShortTermGains()
	{
		return shortTermGains;
	}

	public void setShortTermGains(double shortTermGains)
	{
		this.shortTermGains = shortTermGains;
	}

	public double getShortTermLoss()
	{
		return shortTermLoss;
	}

	public void setShortTermLoss(double shortTermLoss)
	{
		this.shortTermLoss = shortTermLoss;
	}

	
}
