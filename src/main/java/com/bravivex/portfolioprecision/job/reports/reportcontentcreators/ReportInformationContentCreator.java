/*
 * Writes the trailing information rows of a report (workspace date, risk model, benchmark, base
 * currency and a creation time stamp) and supplies helpers for factor-level risk columns.
 * setClassificationAttributes must run first: it builds the classification attribute ids from the
 * risk model name, which setCommonFactorsSet and setAllStyleGroups then test against the
 * calculator, filling the shared commonFactorGroups and allStyleGroups sets.
 * setAssetlevelRiskContributionHeaders adds header cells named "<metric> - <factor>", and
 * setAssetLevelRiskContributions places each asset's values in those columns by the same text. The
 * date formatters and the benchmark name resolver are held per instance and reused.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.axioma.flatfilereader.dbmeta.model.AxiomaDbMetaData;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.dao.DbMetaFileManager;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.ContentCalculator;
import com.bravivex.portfolioprecision.utils.name.BenchmarkDisplayNameResolver;
import com.bravivex.utilities.reportformatting.DataTypes;
import com.bravivex.utilities.reportformatting.ReportCell;
import com.bravivex.utilities.reportformatting.ReportRow;
import com.bravivex.utilities.reportformatting.ReportTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class ReportInformationContentCreator {
	/**
	 * Day precision, year first, with no time part.
	 */
	private transient SimpleDateFormat ws_df_ = 
			new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * A double underscore separates date from time, and hyphens replace colons, so the stamp
	 * contains no colon characters.
	 */
	private transient SimpleDateFormat timestamp_df_ = 
			new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss");
	
	/**
	 * Joins a metric header and a factor name; the same joined text must be used when creating a
	 * header and when placing a value under it.
	 */
	protected static final String DELIMITER = " - ";
	
	/**
	 * This and the other attribute ids below are set by setClassificationAttributes and hold null
	 * until it has run.
	 */
	protected String riskmodelIndustryTextAttributeId;
	
	protected String riskModelStyleTextAttributeId;
	
	protected String riskmodelSectorsTextAttributeId;
	
	protected String riskmodelCurrencyTextAttributeId;
	
	protected String riskmodelCountryTextAttributeId;
	
	protected String riskmodelLocalTextAttributeId;
	
	protected String riskmodelMarketTextAttributeId;
	
	/**
	 * Insertion-ordered, so groups keep the order in which setCommonFactorsSet tests them (Style,
	 * Country, Industry, Currency, Local, Market); calling it again adds no duplicates.
	 */
	protected Set<String> commonFactorGroups = new LinkedHashSet<String>();
	
	/**
	 * Sorted by natural string order, so style group names come out alphabetically whatever order
	 * the metagroup yields them in.
	 */
	protected Set<String> allStyleGroups = new TreeSet<String>();
	
	/**
	 * Created on the first footer that has a benchmark and reused afterwards, so the workspace
	 * metadata is fetched at most once per instance.
	 */
	private BenchmarkDisplayNameResolver bmResolver_;
	/**
	 * This method adds the report information content at the end of the report using the given
	 * report table and calculator
	 * @param calculator
	 * @param content
	 */
	public void getFooterContent(ContentCalculator calculator, ReportTable content)
	{
		// Each row holds a label cell then a value cell, appended after whatever the table already
		// contains.
		ReportRow row = content.addRow();
		row.addCell("Workspace Date");
		row.addCell(ws_df_.format(calculator.getWorkspace().getDate()));
		row = content.addRow();
		row.addCell("Risk Model");
		// A missing risk model or benchmark is shown as "None" rather than skipped, so the footer
		// always adds five rows.
		if(calculator.getRiskmodel() == null){
			row.addCell("None");
		} else{
			row.addCell(calculator.getRiskmodel().getIdentity());
		}
		row = content.addRow();
		row.addCell("Benchmark");
		if( calculator.getBenchmark() == null){
		row.addCell("None");
		} else{
			if (bmResolver_==null)
			{
				AxiomaDbMetaData metaData = DbMetaFileManager.getMetaData(calculator.getWorkspace());
				bmResolver_ = new BenchmarkDisplayNameResolver(metaData);
			}
			// The benchmark identity is mapped to a display name and a leading "market." is
			// dropped, so "market.ABC" shows as "ABC"; names without that prefix pass through
			// unchanged.
			String name = bmResolver_.resolveIdentity(calculator.getBenchmark().getIdentity());
			row.addCell(StringUtils.removeStart(name, "market."));
		}
		row = content.addRow();
		row.addCell("Base Currency");
		row.addCell(calculator.getWorkspace().getBaseCurrencyCode());
		row = content.addRow();
		row.addCell("Time Stamp");
		row.addCell(getTimeStamp());
	}
	
	private String getTimeStamp()
	{
		// Uses the current time when the footer is built, not the workspace date.
		Date date_ = new Date();
		String strDate = timestamp_df_.format(date_);
		
		return strDate;
	}
	
	/**
	 * With riskModelName "RM" this gives "Classification-RM.Industry", "Classification-RM.Style"
	 * and so on; all seven ids are overwritten on each call.
	 */
	protected void setClassificationAttributes(String riskModelName){
		String prefix = "Classification-";
		riskmodelIndustryTextAttributeId = prefix+riskModelName+".Industry";
		riskmodelSectorsTextAttributeId = prefix+riskModelName+".Sectors";
		riskmodelCountryTextAttributeId = prefix+riskModelName+".Country";
		riskmodelCurrencyTextAttributeId = prefix+riskModelName+".Currency";
		riskModelStyleTextAttributeId = prefix+riskModelName+".Style";
		riskmodelLocalTextAttributeId = prefix+riskModelName+".Local";
		riskmodelMarketTextAttributeId = prefix+riskModelName+".Market";
	}
	
	protected void setCommonFactorsSet(ContentCalculator calculator){
		if(calculator.existTextGroup(riskModelStyleTextAttributeId)){
			// The substring drops the leading dot, so the stored name is "Style"; each name is
			// added only when the calculator has the matching text group.
			commonFactorGroups.add(".Style".substring(1));
		}if(calculator.existTextGroup(riskmodelCountryTextAttributeId)){
			commonFactorGroups.add(".Country".substring(1));
		}if(calculator.existTextGroup(riskmodelIndustryTextAttributeId)){
			commonFactorGroups.add(".Industry".substring(1));
		}if(calculator.existTextGroup(riskmodelCurrencyTextAttributeId)){
			commonFactorGroups.add(".Currency".substring(1));
		}if(calculator.existTextGroup(riskmodelLocalTextAttributeId)){
			commonFactorGroups.add(".Local".substring(1));
		}if(calculator.existTextGroup(riskmodelMarketTextAttributeId)){
			commonFactorGroups.add(".Market".substring(1));
		}
	}
	
	protected void setAllStyleGroups(ContentCalculator calculator){
		if(calculator.existTextGroup(riskModelStyleTextAttributeId)){
			// Removing the prefix turns "Classification-RM.Style" into "RM.Style", the metagroup
			// name looked up in the workspace; a missing metagroup adds nothing.
			String factorName =  trimClassificationAttributePrefix(riskModelStyleTextAttributeId);
			Metagroup mg = calculator.getWorkspace().getMetagroup(factorName);
			if (mg != null){
				Set<Group> groups = mg.getGroups();
				for(Group gp : groups){
					// Each group identity loses its model prefix, so "RM.Value" is stored as
					// "Value".
					allStyleGroups.add(trimRiskModelName(gp.getIdentity(), calculator.getRiskmodel()));
				}
			}
		}
	}
	
	/**
	 * Adds two header cells, or four when isActive; their texts must equal those built in
	 * setAssetLevelRiskContributions, because values are placed by matching header text.
	 */
	protected void setAssetlevelRiskContributionHeaders(ReportRow headerRow, String header, boolean isActive){
		ReportCell rCell = new ReportCell(ReportContentCreator.HEADER_MCFR + DELIMITER + header,DataTypes.TEXT, true, true);
		headerRow.addHeaderCell(rCell,10);
		
		rCell = new ReportCell(ReportContentCreator.HEADER_RISK_RATIO + DELIMITER + header,DataTypes.TEXT, true, true);
		headerRow.addHeaderCell(rCell,10);
		
		if(isActive){
			rCell = new ReportCell(ReportContentCreator.HEADER_MCAFR + DELIMITER + header,DataTypes.TEXT, true, true);
			headerRow.addHeaderCell(rCell,10);
			
			rCell = new ReportCell(ReportContentCreator.HEADER_ACTIVE_RISK_RATIO + DELIMITER + header, DataTypes.TEXT, true, true);
			headerRow.addHeaderCell(rCell,10);
		}
	}
	
	protected void setAssetLevelRiskContributions(ContentCalculator calculator, Asset asset, ReportRow headerRow, ReportRow row, String header, boolean isActive, boolean resolveComposites) {
		// Values go into the columns that setAssetlevelRiskContributionHeaders created for the
		// same header and isActive; resolveComposites is passed only to the two ratio
		// calculations.
		double mctr = calculator.getFactorLevelMCTR(asset, header);
		ReportCell rCell = new ReportCell(Double.valueOf(mctr), DataTypes.NUMBER);
		ContentCreatorUtils.addValueInColumn(headerRow, row, ReportContentCreator.HEADER_MCFR + DELIMITER + header, rCell);
		
		double percentRisk = calculator.getFactorLevelRiskRatio(asset,header, resolveComposites);
		rCell = new ReportCell(Double.valueOf(percentRisk), DataTypes.PERCENT);
		ContentCreatorUtils.addValueInColumn(headerRow, row, ReportContentCreator.HEADER_RISK_RATIO + DELIMITER + header, rCell);
		
		if(isActive){
			double mcar = calculator.getFactorLevelMCAR(asset, header);
			rCell = new ReportCell(Double.valueOf(mcar), DataTypes.NUMBER);
			ContentCreatorUtils.addValueInColumn(headerRow, row, ReportContentCreator.HEADER_MCAFR + DELIMITER + header, rCell);
			
			double percentActiveRisk = calculator.getFactorLevelActiveRiskRatio(asset, header, resolveComposites);
			rCell = new ReportCell(Double.valueOf(percentActiveRisk), DataTypes.PERCENT);
			ContentCreatorUtils.addValueInColumn(headerRow, row, ReportContentCreator.HEADER_ACTIVE_RISK_RATIO + DELIMITER + header, rCell);
		}
	}
	
	public String trimRiskModelName(String name, RiskModel riskModel)
	{
		// Removes "<model identity>." only from the start, so "RM.Size" becomes "Size", and a name
		// without the prefix is returned unchanged; a null riskModel throws NullPointerException.
		return StringUtils.removeStart(name, riskModel.getIdentity()+'.');
	}
	
	protected String trimClassificationAttributePrefix(String name){
		return StringUtils.removeStart(name, "Classification-");
	}
	
	protected String getFactorName(String name, RiskModel riskModel){
		// The classification prefix is stripped before the model prefix, so
		// "Classification-RM.Style" yields "Style"; in the reverse order the model prefix would
		// not yet be at the start, leaving "RM.Style".
		String str = trimClassificationAttributePrefix(name);
		return trimRiskModelName(str, riskModel);
	}
	
}
