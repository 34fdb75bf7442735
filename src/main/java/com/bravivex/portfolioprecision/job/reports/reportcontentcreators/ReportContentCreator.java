/*
 * Defines what a report content creator offers its callers: shouldCreateContent tells whether the
 * report applies, createContent fills the ReportTable it is given, and getReportName supplies the
 * full and short names. It also holds the column header texts the creators share, so that a header
 * cell written in one place matches the text used elsewhere to find that column. Headers for money
 * amounts carry the currency name taken from LocaleHelper.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.utilities.reportformatting.LocaleHelper;
import com.bravivex.utilities.reportformatting.ReportTable;

/**
 * Callers can use shouldCreateContent to skip createContent when a report does not apply;
 * PortfolioAssetDetailsAccountReportContentCreator returns true unconditionally.
 */
public interface ReportContentCreator {
	
	/**
	 * Identity columns that name the row; their texts carry no unit suffix.
	 */
	public static final String HEADER_ACCOUNT = "Account";
	public static final String HEADER_SYMBOL = "Symbol";
	public static final String HEADER_DESCRIPTION = "Description";
	
	public static final String HEADER_ALPHA ="Alpha";
	public static final String HEADER_BETA ="Beta";
	/**
	 * These headers are not compile-time constants, so getCurrencyName is called once, when the
	 * interface is first initialized; text already built does not follow a later change of
	 * currency in LocaleHelper.
	 */
	public static final String HEADER_PRICE = "Price (" + LocaleHelper.getCurrencyName() + ") ";
	public static final String HEADER_SHARES = "Shares";
	public static final String HEADER_LONG_SHARES = "Long Shares";
	public static final String HEADER_SHORT_SHARES = "Short Shares";
	public static final String HEADER_NET_VALUE = "Net Value (" + LocaleHelper.getCurrencyName() + ")";
	public static final String HEADER_LONG_VALUE = "Long Value (" + LocaleHelper.getCurrencyName() + ")";
	public static final String HEADER_SHORT_VALUE = "Short Value (" + LocaleHelper.getCurrencyName() + ")";
	/**
	 * Ratio headers pair with the currency headers above them and carry a fixed percent suffix
	 * instead of the currency name.
	 */
	public static final String HEADER_NET_VALUE_RATIO = "Net Value (%)";
	public static final String HEADER_LONG_VALUE_RATIO = "Long Value (%)";
	public static final String HEADER_SHORT_VALUE_RATIO = "Short Value (%)";
	public static final String HEADER_MCTR = "MCTR";
	public static final String HEADER_RISK_RATIO = "% of Risk";
	public static final String HEADER_IMPLIED_ALPHA = "Implied Alpha";
	public static final String HEADER_PREDICTED_BETA = "Predicted Beta";
	public static final String HEADER_ALPHA_FACTOR_EXPOSURE = "Alpha Factor Exposure";
	public static final String HEADER_NET_NAME_COUNT = "Net Name Count";
	public static final String HEADER_LONG_NAME_COUNT = "Long Name Count";
	public static final String HEADER_SHORT_NAME_COUNT = "Short Name Count";
	/**
	 * Active and benchmark headers follow the same amount and ratio pairing as the net, long and
	 * short headers.
	 */
	public static final String HEADER_ACTIVE_VALUE = "Active Value (" + LocaleHelper.getCurrencyName() + ")";
	public static final String HEADER_ACTIVE_VALUE_RATIO = "Active Value (%)";
	public static final String HEADER_BENCHMARK_VALUE = "Benchmark Value (" + LocaleHelper.getCurrencyName() + ")";
	public static final String HEADER_BENCHAMARK_VALUE_RATIO = "Benchmark Value (%)";
	public static final String HEADER_MCAR = "MCAR";
	public static final String HEADER_ACTIVE_RISK_RATIO = "% of Active Risk";
	public static final String HEADER_NET_EXPOSURE = "Net Exposure (" + LocaleHelper.getCurrencyName() + ")";
	public static final String HEADER_NET_EXPOSURE_RATIO = "Net Exposure (%)";
	public static final String HEADER_LONG_EXPOSURE = "Long Exposure (" + LocaleHelper.getCurrencyName() + ")";
	public static final String HEADER_LONG_EXPOSURE_RATIO = "Long Exposure (%)";
	public static final String HEADER_SHORT_EXPOSURE = "Short Exposure (" + LocaleHelper.getCurrencyName() + ")";
	public static final String HEADER_SHORT_EXPOSURE_RATIO = "Short Exposure (%)";
	public static final String HEADER_ACTIVE_EXPOSURE = "Active Exposure (" + LocaleHelper.getCurrencyName() + ")";
	public static final String HEADER_ACTIVE_EXPOSURE_RATIO = "Active Exposure (%)";
	public static final String HEADER_BENCHMARK_EXPOSURE = "Benchmark Exposure (" + LocaleHelper.getCurrencyName() + ")";
	public static final String HEADER_BENCHMARK_EXPOSURE_RATIO = "Benchmark Exposure (%)";
	public static final String HEADER_TRADE_VALUE = "Trade Value (" + LocaleHelper.getCurrencyName() + ")";
	public static final String HEADER_TRADE_VALUE_RATIO = "Trade Value (%)";
	public static final String HEADER_TRANSACTION_COST = "Transaction Cost";
	public static final String HEADER_TRADE_TYPE="Trade Type";
	public static final String HEADER_TRADE_ACTION = "Action";
	public static final String HEADER_TOTAL_RISK="Total Risk (%)";
	public static final String HEADER_SPECIFIC_RISK="Specific Risk (%)";
	/**
	 * ReportInformationContentCreator joins HEADER_MCFR, HEADER_RISK_RATIO, HEADER_MCAFR and
	 * HEADER_ACTIVE_RISK_RATIO with " - " and a factor name, for example "MCFR - Style", both when
	 * adding header cells and when locating the column to fill, so the text must stay the same on
	 * both sides.
	 */
	public static final String HEADER_MCFR = "MCFR";
	public static final String HEADER_MCAFR = "MCAFR";
	public static final String HEADER_PERCENT_FACTOR_RISK = "% of Factor Risk";
	public static final String HEADER_PERCENT_ACTIVE_FACTOR_RISK = "% of Active Factor Risk";
	public static final String HEADER_MCSR = "MCSR";
	public static final String HEADER_MCASR = "MCASR";
	public static final String HEADER_PERCENT_SPECIFIC_RISK = "% of Specific Risk";
	public static final String HEADER_PERCENT_ACTIVE_SPECIFIC_RISK = "% of Active Specific Risk";
	public static final String HEADER_LOT_ID = "Lot ID";
	/**
	 * The fund-level pair repeats the text of HEADER_MCAR and HEADER_ACTIVE_RISK_RATIO with a
	 * suffix, keeping them distinct columns when both appear in one table, since values are placed
	 * by header text.
	 */
	public static final String HEADER_MCAR_FUND_LEVEL = "MCAR (fund level)";
	public static final String HEADER_ACTIVE_RISK_RATIO_FUND_LEVEL = "% of Active Risk (fund level)";
	
	/**
	 * 
	 * @return true if this report content should be created.
	 */
	public abstract boolean shouldCreateContent(); 
	
	/**
	 * 
	 * @param content is the table into which this object will add the report data.
	 */
	public abstract void createContent(ReportTable content); 
	/**
	 * 
	 * @return the names that this report should be known as
	 */
	public ReportName getReportName();
}
