/*
 * Holds settings shared by account DAOs: file locations, delimiters, id maps and date formats for
 * holding and transaction lots, rebalancing defaults and tax settings. Most fields are plain
 * getter/setter pairs, but several settings are kept as raw strings and read through typed
 * accessors that never throw. Flags count as true unless the text is "false" in any case. Sizes
 * come back as NaN, and the round-lot value as 0, when the text is missing, empty or unparseable.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.TaxCode;

import java.text.SimpleDateFormat;

class CommonProperties  {

	/**
	 * Holding-lots input: where the file is, how its fields are split, how asset ids are mapped
	 * and how its dates are parsed.
	 */
	String urlHoldingLotsFile;
	String holdingLotsTextDelimiter;
	AssetMap holdingLotsIdMap;
	SimpleDateFormat holdingLotsDateFormat;
	
	String urlPropertyFile;
	String urlPropertyFileTextDelimiter;
	
	/**
	 * Transaction-lots input, the same four settings as the holding-lots group.
	 */
	String urlTransactionLotsFile;
	String txLotsTextDelimiter;
	AssetMap txLotsIdMap;
	SimpleDateFormat txLotsDateFormat;

	/**
	 * Raw flag text, read through isUseDefaultRefSizeSize and isUseDefaultBudgetSizeSize rather
	 * than used directly.
	 */
	String useDefaultRefSizeString;
	String useDefaultBudgetSizeString;
	
	
	String referenceValueType;
	Group priceGroup;

	/**
	 * Raw numeric text, read through getSpecificRefSize and getSpecificBudgetSize.
	 */
	String specificRefSizeString;
	String specificBudgetSizeString;

	String rebalDefaultAlphaName;
	String rebalDefaultBetaName;
	
	String rebalDefaultBenchmarkName;
	String rebalDefaultLotSizesName;
	/**
	 * Flag text and integer text for round lots, read through isUseDefaultRoundLotSize and
	 * getRebalDefalutRoundLotSizeValue.
	 */
	String useDefaultRoundLotSizeString;
	String rebalDefaultRoundLotSizeValueString;
	
	String rebalDefaultRiskModelName;
	String rebalDefaultTxCostModelName;

	TaxCode taxCode;
	Account.LotSelection taxLotSelection;

	String commentCharacters;
	
	public CommonProperties()
	{
		
	}
	
	public String getUrlHoldingLotsFile()
	{
		return urlHoldingLotsFile;
	}

	public void setUrlHoldingLotsFile(String urlHoldingLotsFile)
	{
		this.urlHoldingLotsFile = urlHoldingLotsFile;
	}

	public String getHoldingLotsTextDelimiter()
	{
		return holdingLotsTextDelimiter;
	}

	public void setHoldingLotsTextDelimiter(String holdingLotsTextDelimiter)
	{
		this.holdingLotsTextDelimiter = holdingLotsTextDelimiter;
	}

	public AssetMap getHoldingLotsIdMap()
	{
		return holdingLotsIdMap;
	}

	public void setHoldingLotsIdMap(AssetMap holdingLotsIdMap)
	{
		this.holdingLotsIdMap = holdingLotsIdMap;
	}

	public SimpleDateFormat getHoldingLotsDateFormat()
	{
		return holdingLotsDateFormat;
	}

	public void setHoldingLotsDateFormat(SimpleDateFormat holdingLotsDateFormat)
	{
		this.holdingLotsDateFormat = holdingLotsDateFormat;
	}

	public String getUrlTransactionLotsFile()
	{
		return urlTransactionLotsFile;
	}

	public void setUrlTransactionLotsFile(String urlTransactionLotsFile)
	{
		this.urlTransactionLotsFile = urlTransactionLotsFile;
	}

	public String getTxLotsTextDelimiter()
	{
		return txLotsTextDelimiter;
	}

	public void setTxLotsTextDelimiter(String txLotsTextDelimiter)
	{
		this.txLotsTextDelimiter = txLotsTextDelimiter;
	}

	public AssetMap getTxLotsIdMap()
	{
		return txLotsIdMap;
	}

	public void setTxLotsIdMap(AssetMap txLotsIdMap)
	{
		this.txLotsIdMap = txLotsIdMap;
	}

	public SimpleDateFormat getTxLotsDateFormat()
	{
		return txLotsDateFormat;
	}

	public void setTxLotsDateFormat(SimpleDateFormat txLotsDateFormat)
	{
		this.txLotsDateFormat = txLotsDateFormat;
	}

	public void setUseDefaultRefSizeString(String value)
	{	
		this.useDefaultRefSizeString = value;
	}

	/**
	 * Only the text "false", in any letter case, turns the flag off; null, "FALSE" and "no" give
	 * true, true and... wait, "FALSE" gives false, while null, "no" and "0" all give true.
	 */
	public boolean isUseDefaultRefSizeSize()
	{
		String value = useDefaultRefSizeString;
		if (value != null)
			return !value.equalsIgnoreCase("false");	
		return true;
	}
	
	public void setUseDefaultBudgetSizeString(String value)
	{
		this.useDefaultBudgetSizeString = value;
	}

	/**
	 * Same rule as isUseDefaultRefSizeSize: null or any text other than "false" in any case yields
	 * true.
	 */
	public boolean isUseDefaultBudgetSizeSize()
	{
		String value = useDefaultBudgetSizeString;
		if (value != null)
			return !value.equalsIgnoreCase("false");
		return true;
	}
	
	public String getReferenceValueType()
	{
		return referenceValueType;
	}

	public void setReferenceValueType(String referenceValueType)
	{
		this.referenceValueType = referenceValueType;
	}

	public Group getPriceGroup()
	{
		return priceGroup;
	}

	public void setPriceGroup(Group priceGroup)
	{
		this.priceGroup = priceGroup;
	}

	public String getCommentCharacters()
	{
		return commentCharacters;
	}

	public void setCommentCharacters(String commentCharacters)
	{
		this.commentCharacters = commentCharacters;
	}

	public void setSpecificRefSizeString(String value)
	{
		this.specificRefSizeString = value;
	}

	/**
	 * Returns NaN rather than throwing, so callers must test with Double.isNaN; for example "12.5"
	 * gives 12.5, " 12.5 " also gives 12.5 because parseDouble trims surrounding whitespace, and
	 * "abc" gives NaN.
	 */
	public double getSpecificRefSize()
	{
		if (specificRefSizeString == null)
			return Double.NaN;
		if ( "".equals(specificRefSizeString))
			return Double.NaN;
		try{
			return Double.parseDouble(specificRefSizeString);		
		}catch (NumberFormatException e){
			return  Double.NaN; 
		}
	}

	public void setSpecificBudgetSizeString(String value)
	{
		this.specificBudgetSizeString = value;
	}	
	
	/**
	 * Parsed like getSpecificRefSize: null, empty or unparseable text yields NaN, never an
	 * exception.
	 */
	public double getSpecificBudgetSize()
	{
		if (specificBudgetSizeString == null)
			return Double.NaN;
		if ( "".equals(specificBudgetSizeString))
			return Double.NaN;
		try{
			return Double.parseDouble(specificBudgetSizeString);		
		}catch (NumberFormatException e){
			return  Double.NaN; 
		}
	}

	public String getRebalDefaultAlphaName()
	{
		return rebalDefaultAlphaName;
	}

	public void setRebalDefaultAlphaName(String rebalDefaultAlphaName)
	{
		this.rebalDefaultAlphaName = rebalDefaultAlphaName;
	}

	public String getRebalDefaultBetaName()
	{
		return rebalDefaultBetaName;
	}

	public void setRebalDefaultBetaName(String rebalDefaultBetaName)
	{
		this.rebalDefaultBetaName = rebalDefaultBetaName;
	}

	public String getRebalDefaultBenchmarkName()
	{
		return rebalDefaultBenchmarkName;
	}

	public void setRebalDefaultBenchmarkName(String rebalDefaultBenchmarkName)
	{
		this.rebalDefaultBenchmarkName = rebalDefaultBenchmarkName;
	}

	public String getRebalDefaultLotSizesName()
	{
		return rebalDefaultLotSizesName;
	}

	public void setRebalDefaultLotSizesName(String rebalDefaultLotSizesName)
	{
		this.rebalDefaultLotSizesName = rebalDefaultLotSizesName;
	}

	public void setUseDefaultRoundLotSizeString(String value)
	{
		this.useDefaultRoundLotSizeString = value;
	}

	/**
	 * True unless the stored text equals "false" ignoring case, so an unset value means the
	 * default round-lot size is used.
	 */
	public boolean isUseDefaultRoundLotSize()
	{
		if (useDefaultRoundLotSizeString != null)
			return !useDefaultRoundLotSizeString.equalsIgnoreCase("false");
		return true;
	}

	public void setRebalDefaultRoundLotSizeValueString(String roundLotSize)
	{
		this.rebalDefaultRoundLotSizeValueString = roundLotSize;
	}
	
	/**
	 * Falls back to 0 for null, empty or unparseable text; Integer.parseInt does not trim or
	 * accept decimals, so "100" gives 100 but " 100" and "1.5" both give 0.
	 */
	public int getRebalDefalutRoundLotSizeValue()
	{
		if (rebalDefaultRoundLotSizeValueString == null)
			return 0;
		if ( "".equals(rebalDefaultRoundLotSizeValueString))
			return 0;
		try{
			return Integer.parseInt(rebalDefaultRoundLotSizeValueString);		
		}catch (NumberFormatException e){
			return  0; 
		}
	}

	public String getRebalDefaultRiskModelName()
	{
		return rebalDefaultRiskModelName;
	}

	public void setRebalDefaultRiskModelName(String rebalDefaultRiskModelName)
	{
		this.rebalDefaultRiskModelName = rebalDefaultRiskModelName;
	}

	public String getRebalDefaultTxCostModelName()
	{
		return rebalDefaultTxCostModelName;
	}

	public void setRebalDefaultTxCostModelName(String rebalDefaultTxCostModelName)
	{
		this.rebalDefaultTxCostModelName = rebalDefaultTxCostModelName;
	}

	public String getUrlPropertyFile()
	{
		return urlPropertyFile;
	}

	public void setUrlPropertyFile(String urlPropertyFile)
	{
		this.urlPropertyFile = urlPropertyFile;
	}

	public TaxCode getTaxCode()
	{
		return taxCode;
	}

	public void setTaxCode(TaxCode taxCode)
	{
		this.taxCode = taxCode;
	}

	public Account.LotSelection getTaxLotSelection()
	{
		return taxLotSelection;
	}

	public void setTaxLotSelection(Account.LotSelection taxLotSelection)
	{
		this.taxLotSelection = taxLotSelection;
	}

	public String getUrlPropertyFileTextDelimiter()
	{
		// A comma is used when no delimiter was set; an explicitly set empty string is returned as
		// is.
		if (urlPropertyFileTextDelimiter == null)
			return ",";
		return urlPropertyFileTextDelimiter;
	}

	public void setUrlPropertyFileTextDelimiter(String urlPropertyFileTextDelimiter)
	{
		this.urlPropertyFileTextDelimiter = urlPropertyFileTextDelimiter;
	}

	/**
	 * Returns the stored text unchanged, unlike the boolean accessor, so null here means the flag
	 * was never set.
	 */
	public String getUseDefaultRefSizeString()
	{
		return useDefaultRefSizeString;
	}

	public String getUseDefaultBudgetSizeString()
	{
		return useDefaultBudgetSizeString;
	}

	public String getSpecificRefSizeString()
	{
		return specificRefSizeString;
	}

	public String getSpecificBudgetSizeString()
	{
		return specificBudgetSizeString;
	}

	public String getUseDefaultRoundLotSizeString()
	{
		return useDefaultRoundLotSizeString;
	}

	/**
	 * Raw text behind getRebalDefalutRoundLotSizeValue, which can be null even when the numeric
	 * accessor reports 0.
	 */
	public String getRebalDefaultRoundLotSizeValueString()
	{
		return rebalDefaultRoundLotSizeValueString;
	}
	
}
