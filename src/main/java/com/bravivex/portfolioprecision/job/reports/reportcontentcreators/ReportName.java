package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

/**
 * This class represents the names for a report
 */
public class ReportName
{
	private String name_;
	private String shortName_;
	
	public ReportName(String name, String shortName)
	{
		// A short name longer than 31 characters keeps only its first 30 characters. A null short
		// name throws NullPointerException.
		if(shortName.length()>31)
		{
			shortName = shortName.substring(0, 30);
		}
		name_ = name;
		shortName_ = shortName;
	}
	
	/**
	 * 
	 * @return the full name of the report
	 */
	public String getName()
	{
		return name_;
	}
	
	/**
	 * 
	 * @return the short name of the report
	 */
	public String getShortName()
	{
		return shortName_;
	}
}
