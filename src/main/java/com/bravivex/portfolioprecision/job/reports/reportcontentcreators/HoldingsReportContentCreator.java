/*
 * Builds a holdings table: a header row, then one row per collected asset sorted by
 * IdentifiableObjectComparator, then a blank row and the inherited footer. Which columns appear
 * depends on the flags isActive, isResolveComposites and isLongShort, on whether the calculator
 * has a beta group, a benchmark or a risk model, on the collector's class and on this object's
 * runtime class name. createHeaderRow and createLine must add columns in the same order, because
 * most cells are appended by position. Text-group and style-exposure cells instead go through
 * ContentCreatorUtils.addValueInColumn with headerRow_ and the column title. Every figure comes
 * from calculator_, mostly through one-line private getters.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.AssetCollector;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.FinalPortfolioAssetDetailsLongShortAssetCollector;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.IdentifiableObjectComparator;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.InitialPortfolioAssetDetailsLongShortAssetCollector;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.ContentCalculator;
import com.bravivex.utilities.reportformatting.DataTypes;
import com.bravivex.utilities.reportformatting.ReportCell;
import com.bravivex.utilities.reportformatting.ReportRow;
import com.bravivex.utilities.reportformatting.ReportTable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.List;

public class HoldingsReportContentCreator extends ReportInformationContentCreator implements ReportContentCreator
{
	/**
	 * Source of every number and label in the table; it must be non-null before createContent,
	 * since the header, row filter and every getter dereference it.
	 */
	protected ContentCalculator calculator_;
	/**
	 * Set by createHeaderRow and read by createLine to place the text-group and style cells, so
	 * the header must be built before any asset row.
	 */
	protected ReportRow headerRow_;
	/**
	 * Built on the first createLine that sees a risk model, as the model identity plus "."; once
	 * set it is kept for every later row.
	 */
	protected String riskFactorGroupPrefix_ = null;
	
	/**
	 * Adds active and benchmark value columns, and turns on the MCAR, active-risk and active
	 * factor/specific columns.
	 */
	protected boolean isActive = false;
	/**
	 * Replaces the net/active/benchmark value columns with exposure columns and also turns on the
	 * active-risk columns; in this mode they show "NA" when there is no benchmark.
	 */
	protected boolean isResolveComposites = false;
	/**
	 * Drops the Shares and MCTR block and adds long/short share, value, name-count and exposure
	 * columns instead.
	 */
	protected boolean isLongShort = false;
	
	/**
	 * Returned as-is by getReportName; nothing in this class assigns it.
	 */
	protected ReportName reportName;
	/**
	 * Supplies the assets for the rows; its concrete class also decides, through
	 * isReportLongShortRebalancing, whether long-short reports get risk columns.
	 */
	protected AssetCollector assetsCollector;
	
	// Simple class names of the creators that also get the fund-level MCAR and active risk columns
	private ImmutableSet<String> reportsSupportingFundOfFundAnalytics = ImmutableSet.of(
		"PortfolioAssetDetailsAccountReportContentCreator",	
		"AccountAssetDetailsReportContentCreator" ,
		"FinalPortfolioAssetDetailsAccountReportContentCreator");

	/**
	 * Order matters: the header must exist before createLine runs, because createLine reads
	 * headerRow_ and the inherited group lists that createHeaderRow fills.
	 */
	@Override
	public void createContent(ReportTable content) 
	{
		createHeaderRow(content);
		// sortedCopy returns a new sorted list, so the collector's own collection is left in its
		// original order.
		List<Asset> collectedAssets = Ordering.from(new IdentifiableObjectComparator()).sortedCopy(assetsCollector.getCollectedAssets());
		for (Asset asset : collectedAssets)
			if (showCurrentRow(asset))
				createLine(content, asset);
		// An empty row separates the asset rows from the footer that getFooterContent appends.
		content.addRow("");
		getFooterContent(calculator_, content);
	}	
	
	/**
	 * Hides an asset when every figure relevant to the current mode is zero. With no flags set,
	 * only shares, long shares and short shares are checked, so 0, 0, 0 hides the row. With
	 * isActive, a stock held only in the benchmark (shares 0, benchmark value 500) is still shown.
	 */
	protected boolean showCurrentRow(Asset asset)
	{
		List<Number> values = new ArrayList<Number>();
		values.add(calculator_.getShares(asset));
		values.add(calculator_.getLongShares(asset));
		values.add(calculator_.getShortShares(asset));
		
		if(isActive)
		{
			values.add(calculator_.getBenchmarkValue(asset));
			values.add(calculator_.getBenchmarkValueRatio(asset));
		}
		// Exposure figures count only in resolve or long-short mode. A composite with zero shares
		// but nonzero exposure therefore stays visible there, but is hidden in plain mode.
		if (isResolveComposites ||isLongShort )
		{
			values.add(calculator_.getExposure(asset));
			values.add(calculator_.getExposureRatio(asset));
			values.add(calculator_.getLongExposure(asset));
			values.add(calculator_.getLongExposureRatio(asset));
			values.add(calculator_.getShortExposure(asset));
			values.add(calculator_.getShortExposureRatio(asset));
		}
		return !ContentCreatorUtils.areAllZero(values);
	}
	
	@Override
	public ReportName getReportName()
	{
		return reportName;
	}
	
	/**
	 * Returns false for every instance of this class; a subclass has to override it to answer
	 * otherwise.
	 */
	@Override
	public boolean shouldCreateContent()
	{
		return false;
	}

	/**
	 * True when the collector is an instance of either long-short collector class, subclasses
	 * included. In long-short mode this adds MCTR and % of Risk columns and keeps the marginal
	 * factor/specific risk block.
	 */
	private boolean isReportLongShortRebalancing()
	{
		return assetsCollector instanceof FinalPortfolioAssetDetailsLongShortAssetCollector || assetsCollector instanceof InitialPortfolioAssetDetailsLongShortAssetCollector;
	}
	
	/**
	 * The number passed with each header cell is 0 for text columns, 15 for monetary value and
	 * exposure columns and 10 for the rest. Every condition here has a twin in createLine, so
	 * adding or moving a column means changing both.
	 */
	protected void createHeaderRow(ReportTable content)
	{
		headerRow_ = content.addRow();

		ReportCell rCell = new ReportCell("Symbol", DataTypes.TEXT, false, true);
		headerRow_.addHeaderCell(rCell, 0);
		
		rCell = new ReportCell("Description", DataTypes.TEXT, false, true);
		headerRow_.addHeaderCell(rCell, 0);
		
		rCell = new ReportCell("Alpha", DataTypes.TEXT, true, true);
		headerRow_.addHeaderCell(rCell, 10);
		
		// createLine applies the same hasBeta test, so the Beta cell and its header appear or
		// disappear together.
		if (hasBeta())
		{
			rCell = new ReportCell("Beta", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
		}
		
		rCell = new ReportCell(HEADER_PRICE, DataTypes.TEXT, true, true);
		headerRow_.addHeaderCell(rCell, 10);
		
		// In long-short mode the single Shares column is left out; Long Shares and Short Shares
		// are added further on instead.
		if (!isLongShort)
			{rCell = new ReportCell("Shares", DataTypes.TEXT, true, true);
				headerRow_.addHeaderCell(rCell, 10);
			}

		// Exactly one of two column groups is added: values when not resolving composites,
		// exposures when resolving them.
		if(!isResolveComposites)
		{
			rCell = new ReportCell(HEADER_NET_VALUE, DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 15);
			
			rCell = new ReportCell("Net Value (%)", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);

			if(isActive)
			{
				rCell = new ReportCell(HEADER_ACTIVE_VALUE, DataTypes.TEXT, true, true);
				headerRow_.addHeaderCell(rCell, 15);
				
				rCell = new ReportCell("Active Value (%)", DataTypes.TEXT, true, true);
				headerRow_.addHeaderCell(rCell, 10);
				
				rCell = new ReportCell(HEADER_BENCHMARK_VALUE, DataTypes.TEXT, true, true);
				headerRow_.addHeaderCell(rCell, 15);
				
				rCell = new ReportCell("Benchmark Value (%)", DataTypes.TEXT, true, true);
				headerRow_.addHeaderCell(rCell, 10);
			}
		}
		else
		{		
			// All six exposure headers are added even without a benchmark; createLine then fills
			// the active and benchmark ones with "NA".
			rCell = new ReportCell(HEADER_NET_EXPOSURE, DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 15);
			
			rCell = new ReportCell("Net Exposure (%)", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);

			rCell = new ReportCell(HEADER_ACTIVE_EXPOSURE, DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 15);
			
			rCell = new ReportCell("Active Exposure (%)", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
			
			rCell = new ReportCell(HEADER_BENCHMARK_EXPOSURE, DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 15);
			
			rCell = new ReportCell("Benchmark Exposure (%)", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
		}

		// The active-risk columns (MCAR, % of Active Risk) come only with isActive or
		// isResolveComposites, matching the conditions in createLine.
		if (!isLongShort)
		{	
			rCell = new ReportCell("MCTR", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
			if (isActive || isResolveComposites)
			{
				rCell = new ReportCell("MCAR", DataTypes.TEXT, true, true);
				headerRow_.addHeaderCell(rCell, 10);
			}
			rCell = new ReportCell("% of Risk", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
			if (isActive || isResolveComposites)
			{
				rCell = new ReportCell("% of Active Risk", DataTypes.TEXT, true, true);
				headerRow_.addHeaderCell(rCell, 10);
			}
			rCell = new ReportCell("Implied Alpha", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
		}
		
		rCell = new ReportCell("Predicted Beta", DataTypes.TEXT, true, true);
		headerRow_.addHeaderCell(rCell, 10);
		
		rCell = new ReportCell("Alpha Factor Exposure", DataTypes.TEXT, true, true);
		headerRow_.addHeaderCell(rCell, 10);
		// Long-short columns; in the other branch a single Net Name Count column takes their
		// place.
		if (isLongShort)
		{
			rCell = new ReportCell("Long Shares", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
			rCell = new ReportCell("Short Shares", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
			rCell = new ReportCell(HEADER_LONG_VALUE, DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 15);
			rCell = new ReportCell("Long Value (%)", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
			rCell = new ReportCell(HEADER_SHORT_VALUE, DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 15);
			rCell = new ReportCell("Short Value (%)", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
			rCell = new ReportCell("Long Name Count", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
			rCell = new ReportCell("Short Name Count", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
			// Rebalancing long-short reports get MCTR and % of Risk here, because the earlier MCTR
			// block is skipped whenever isLongShort is set.
			if(isReportLongShortRebalancing())
			{
				rCell = new ReportCell("MCTR", DataTypes.TEXT, true, true);
				headerRow_.addHeaderCell(rCell, 10);
				rCell = new ReportCell("% of Risk", DataTypes.TEXT, true, true);
				headerRow_.addHeaderCell(rCell, 10);
			}
			rCell = new ReportCell(HEADER_NET_EXPOSURE, DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 15);
			rCell = new ReportCell("Net Exposure (%)", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
			rCell = new ReportCell(HEADER_LONG_EXPOSURE, DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 15);
			rCell = new ReportCell("Long Exposure (%)", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
			rCell = new ReportCell(HEADER_SHORT_EXPOSURE, DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 15);
			rCell = new ReportCell("Short Exposure (%)", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
		}
		else
		{
			rCell = new ReportCell("Net Name Count", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
		}
			
		// The three inherited setters run before the inherited attribute ids, commonFactorGroups
		// and allStyleGroups are read, both below and later in createLine.
		if (calculator_.getRiskmodel() != null)
		{
			String riskModelId = calculator_.getRiskmodel().getIdentity();
			setClassificationAttributes(riskModelId);
			setCommonFactorsSet(calculator_);
			setAllStyleGroups(calculator_);
			
			// A text-group column is added only when the calculator has that group. createLine
			// repeats each existTextGroup test and looks the column up by the same title from
			// getFactorName.
			if (calculator_.existTextGroup(riskmodelIndustryTextAttributeId))
			{
				rCell = new ReportCell(getFactorName(riskmodelIndustryTextAttributeId), DataTypes.TEXT, true, true);
				headerRow_.addHeaderCell(rCell, 0);
			}
			if (calculator_.existTextGroup(riskmodelSectorsTextAttributeId))
			{
				rCell = new ReportCell(getFactorName(riskmodelSectorsTextAttributeId), DataTypes.TEXT, true, true);
				headerRow_.addHeaderCell(rCell, 0);
			}
			if (calculator_.existTextGroup(riskmodelCountryTextAttributeId))
			{
				rCell = new ReportCell(getFactorName(riskmodelCountryTextAttributeId), DataTypes.TEXT, true, true);
				headerRow_.addHeaderCell(rCell, 0);
			}
			if (calculator_.existTextGroup(riskmodelCurrencyTextAttributeId))
			{
				rCell = new ReportCell(getFactorName(riskmodelCurrencyTextAttributeId), DataTypes.TEXT, true, true);
				headerRow_.addHeaderCell(rCell, 0);
			}
			// One header per style group. createLine fills these only when the style text group
			// exists, and does so by header title, not by position.
			for (String header : allStyleGroups)
			{
				rCell = new ReportCell(header, DataTypes.TEXT, true, true);
				headerRow_.addHeaderCell(rCell, 10);
			}
			// These two columns are appended by position; createLine multiplies the raw risk by
			// 100 to match the "(%)" titles.
			rCell = new ReportCell("Total Risk (%)", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
			rCell = new ReportCell("Specific Risk (%)", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
		}
		
		// Marginal factor and specific risk columns appear in every non-long-short report and in
		// long-short reports only when rebalancing.
		if (!isLongShort || isReportLongShortRebalancing())
		{
			rCell = new ReportCell("MCFR", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
			if (isActive || isResolveComposites)
			{
				rCell = new ReportCell("MCAFR", DataTypes.TEXT, true, true);
				headerRow_.addHeaderCell(rCell, 10);
			}
			rCell = new ReportCell("% of Factor Risk", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
			if (isActive||isResolveComposites)
			{
				rCell = new ReportCell("% of Active Factor Risk" , DataTypes.TEXT, true, true);
				headerRow_.addHeaderCell(rCell, 10);
			}
			rCell = new ReportCell("MCSR", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
			
			if (isActive || isResolveComposites)
			{
				rCell = new ReportCell("MCASR", DataTypes.TEXT, true, true);
				headerRow_.addHeaderCell(rCell, 10);
			}
			
			rCell = new ReportCell("% of Specific Risk", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
			if (isActive || isResolveComposites)
			{
				rCell = new ReportCell("% of Active Specific Risk", DataTypes.TEXT, true, true);
				headerRow_.addHeaderCell(rCell, 10);
			}
		}
		
		// True whenever isActive is set; in resolve mode it depends on the calculator having a
		// benchmark; otherwise false. For example, with isActive false, isResolveComposites true
		// and no benchmark it is false.
		boolean hasBenchmark = isActive? true: isResolveComposites? hasBenchmark() :false;
		// The inherited helper adds the risk-contribution headers for each factor group;
		// hasBenchmark is passed to it as computed above.
		for (String header : commonFactorGroups)
		{
			setAssetlevelRiskContributionHeaders(headerRow_, header, hasBenchmark);
		}
		
		for (String header : allStyleGroups)
		{
			setAssetlevelRiskContributionHeaders(headerRow_, header, hasBenchmark);
		}
		
		// The match is on the exact simple class name, so a further subclass of a listed creator
		// does not get these two columns.
		if (reportsSupportingFundOfFundAnalytics.contains(this.getClass().getSimpleName()))
		{
			rCell = new ReportCell("MCAR (fund level)", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
			rCell = new ReportCell("% of Active Risk (fund level)", DataTypes.TEXT, true, true);
			headerRow_.addHeaderCell(rCell, 10);
		}
	}
	
	/**
	 * Checked once per benchmark-dependent cell in createLine to choose between the figure and
	 * "NA".
	 */
	protected boolean hasBenchmark()
	{
		return calculator_.getBenchmark() != null;
	}
	
	/**
	 * Appends one data row whose cells must line up with headerRow_. Each addCell goes to the next
	 * position, so the conditions and their order here must match createHeaderRow step for step.
	 */
	protected void createLine(ReportTable content, Asset asset)
	{
		ReportRow row = content.addRow();
		
		ReportCell rCell = new ReportCell(getSymbol(asset), DataTypes.TEXT);
		row.addCell(rCell);
		
		rCell = new ReportCell(getDescription(asset), DataTypes.TEXT);
		row.addCell(rCell);
		
		rCell = new ReportCell(getAlpha(asset), DataTypes.PERCENT);
		row.addCell(rCell);
				
		// The hasBeta test matches the one in createHeaderRow; dropping one without the other
		// shifts every later cell by one column.
		if (hasBeta())
		{
			rCell = new ReportCell(getBeta(asset), DataTypes.NUMBER);
			row.addCell(rCell);
		}
		
		rCell = new ReportCell(getPrice(asset), DataTypes.CURRENCY);
		row.addCell(rCell);
				
		if (!isLongShort)
		{
			rCell = new ReportCell(getShares(asset), DataTypes.SHARES);
			row.addCell(rCell);
		}
		
		// In resolve mode each active or benchmark exposure cell holds the string "NA" when there
		// is no benchmark, so the column count still matches the header.
		if (!isResolveComposites)
		{
			rCell = new ReportCell(getValue(asset), DataTypes.CURRENCY);
			row.addCell(rCell);
			
			rCell = new ReportCell(getValueRatio(asset), DataTypes.PERCENT);
			row.addCell(rCell);
			
			if (isActive)
			{
				rCell = new ReportCell(getActiveValue(asset), DataTypes.CURRENCY);
				row.addCell(rCell);
				
				rCell = new ReportCell(getActiveValueRatio(asset), DataTypes.PERCENT);
				row.addCell(rCell);
				
				rCell = new ReportCell(getBenchmarkValue(asset), DataTypes.CURRENCY);
				row.addCell(rCell);
				
				rCell = new ReportCell(getBenchmarkValueRatio(asset), DataTypes.PERCENT);
				row.addCell(rCell);
			}
		}
		else
		{
			rCell = new ReportCell(getNetExposure(asset), DataTypes.CURRENCY);
			row.addCell(rCell);
			
			rCell = new ReportCell(getNetExposureRatio(asset), DataTypes.PERCENT);
			row.addCell(rCell);
			
			rCell = new ReportCell(hasBenchmark()?getActiveExposure(asset): "NA", DataTypes.CURRENCY);
			row.addCell(rCell);
			
			rCell = new ReportCell(hasBenchmark()?getActiveExposureRatio(asset): "NA", DataTypes.PERCENT);
			row.addCell(rCell);
			
			rCell = new ReportCell(hasBenchmark()?getBenchmarkExposure(asset): "NA", DataTypes.CURRENCY);
			row.addCell(rCell);
			
			rCell = new ReportCell(hasBenchmark()?getBenchmarkExposureRatio(asset): "NA", DataTypes.PERCENT);
			row.addCell(rCell);
		}

		// Same gating as the header: MCTR, % of Risk and Implied Alpha are always present outside
		// long-short mode, MCAR and active-risk ratio only with isActive or isResolveComposites.
		if (!isLongShort)
		{
			rCell = new ReportCell(getMCTR(asset), DataTypes.NUMBER);
			row.addCell(rCell);
			if (isActive || isResolveComposites)
			{
				rCell = new ReportCell(hasBenchmark()?getMCAR(asset):"NA", DataTypes.NUMBER);
				row.addCell(rCell);
			}
			rCell = new ReportCell(getRiskRatio(asset), DataTypes.PERCENT);
			row.addCell(rCell);
			if (isActive|| isResolveComposites)
			{
				rCell = new ReportCell(hasBenchmark()?getActiveRiskRatio(asset):"NA", DataTypes.PERCENT);
				row.addCell(rCell);
			}
			rCell = new ReportCell(getImpliedActiveAlpha(asset), DataTypes.PERCENT);
			row.addCell(rCell);
		}
		
		rCell = new ReportCell(getImpliedBeta(asset), DataTypes.NUMBER);
		row.addCell(rCell);

		rCell = new ReportCell(getAlphaFactorExposure(asset), DataTypes.NUMBER);
		row.addCell(rCell);

		// Long-short cells follow the header's order: shares, values, name counts, the optional
		// rebalancing risk pair, then exposures.
		if (isLongShort)
		{
			rCell = new ReportCell(getLongShares(asset), DataTypes.SHARES);
			row.addCell(rCell);
			rCell = new ReportCell(getShortShares(asset), DataTypes.SHARES);
			row.addCell(rCell);
			rCell = new ReportCell(getLongValue(asset), DataTypes.CURRENCY);
			row.addCell(rCell);
			
			rCell = new ReportCell(getLongValueRatio(asset), DataTypes.PERCENT);
			row.addCell(rCell);
			
			rCell = new ReportCell(getShortValue(asset), DataTypes.CURRENCY);
			row.addCell(rCell);
			
			rCell = new ReportCell(getShortValueRatio(asset), DataTypes.PERCENT);
			row.addCell(rCell);
			
			rCell = new ReportCell(getLongNameCount(asset), DataTypes.INTEGER);
			row.addCell(rCell);
			
			rCell = new ReportCell(getShortNameCount(asset), DataTypes.INTEGER);
			row.addCell(rCell);
			
			// These repeat the MCTR and % of Risk figures that the earlier block skips in
			// long-short mode.
			if (isReportLongShortRebalancing()) 
			{
				rCell = new ReportCell(getMCTR(asset), DataTypes.NUMBER);
				row.addCell(rCell);

				rCell = new ReportCell(getRiskRatio(asset), DataTypes.PERCENT);
				row.addCell(rCell);
			}
			rCell = new ReportCell(getNetExposure(asset), DataTypes.CURRENCY);
			row.addCell(rCell);

			rCell = new ReportCell(getNetExposureRatio(asset), DataTypes.PERCENT);
			row.addCell(rCell);

			rCell = new ReportCell(getLongExposure(asset), DataTypes.CURRENCY);
			row.addCell(rCell);
			
			rCell = new ReportCell(getLongExposureRatio(asset), DataTypes.PERCENT);
			row.addCell(rCell);

			rCell = new ReportCell(getShortExposure(asset), DataTypes.CURRENCY);
			row.addCell(rCell);
			
			rCell = new ReportCell(getShortExposureRatio(asset), DataTypes.PERCENT);
			row.addCell(rCell);
		}
		else
		{
			rCell = new ReportCell(getNameCount(asset), DataTypes.INTEGER);
			row.addCell(rCell);
		}
		
		// Risk-model cells are written only when a model is present, the same test that decides
		// whether createHeaderRow added the matching headers.
		if (calculator_.getRiskmodel() != null)
		{
			if (riskFactorGroupPrefix_ == null)
			{
				riskFactorGroupPrefix_ = calculator_.getRiskmodel().getIdentity() + ".";
			}
			
			// The column title is the factor name of the group id. The cell text is the factor
			// name of the asset's member in that group, placed by title rather than appended.
			if (calculator_.existTextGroup(riskmodelIndustryTextAttributeId))
			{
				ContentCreatorUtils.addValueInColumn(headerRow_, row, getFactorName(riskmodelIndustryTextAttributeId), getFactorName(getTextGroupComposition(riskmodelIndustryTextAttributeId, asset)));
			}
			
			if (calculator_.existTextGroup(riskmodelSectorsTextAttributeId))
			{
				ContentCreatorUtils.addValueInColumn(headerRow_, row, getFactorName(riskmodelSectorsTextAttributeId), getFactorName(getTextGroupComposition(riskmodelSectorsTextAttributeId, asset)));
			}
			
			if (calculator_.existTextGroup(riskmodelCountryTextAttributeId))
			{
				ContentCreatorUtils.addValueInColumn(headerRow_, row, getFactorName(riskmodelCountryTextAttributeId), getFactorName(getTextGroupComposition(riskmodelCountryTextAttributeId, asset)));
			}
			
			if (calculator_.existTextGroup(riskmodelCurrencyTextAttributeId))
			{
				ContentCreatorUtils.addValueInColumn(headerRow_, row, getFactorName(riskmodelCurrencyTextAttributeId), getFactorName(getTextGroupComposition(riskmodelCurrencyTextAttributeId, asset)));
			}
			
			// When the style text group is absent, this loop writes nothing to the style columns
			// that createHeaderRow still added.
			if (calculator_.existTextGroup(riskModelStyleTextAttributeId))
			{
				for (String header : allStyleGroups)
				{
					// With model identity "RM" and style header "Size", the exposure group queried
					// is "RM.Size".
					String groupName = riskFactorGroupPrefix_ + header;
					double val = calculator_.getExposure(asset, groupName);
					rCell = new ReportCell(val, DataTypes.NUMBER);
					ContentCreatorUtils.addValueInColumn(headerRow_, row, header, rCell);
				}
			}
			// The raw figure is scaled to percent points and typed as NUMBER: a total risk of
			// 0.235 is written as 23.5.
			rCell = new ReportCell(getTotalRisk(asset) * 100d, DataTypes.NUMBER);
			row.addCell(rCell);
			rCell = new ReportCell(getSpecificRisk(asset) * 100d, DataTypes.NUMBER);
			row.addCell(rCell);
		}
		
		// Mirrors the header block at the same position, including the "NA" cells when active risk
		// is requested without a benchmark.
		if (!isLongShort || isReportLongShortRebalancing())
		{
			rCell = new ReportCell(getMCFR(asset), DataTypes.NUMBER);
			row.addCell(rCell);
			if (isActive || isResolveComposites)
			{
				rCell = new ReportCell(hasBenchmark()?getMCAFR(asset):"NA", DataTypes.NUMBER);
				row.addCell(rCell);
			}
			rCell = new ReportCell(getFactorRiskRatio(asset), DataTypes.PERCENT);
			row.addCell(rCell);
			if (isActive || isResolveComposites)
			{
				rCell = new ReportCell(hasBenchmark()?getActiveFactorRiskRatio(asset):"NA", DataTypes.PERCENT);
				row.addCell(rCell);
			}
			rCell = new ReportCell(getMCSR(asset), DataTypes.NUMBER);
			row.addCell(rCell);
				if (isActive || isResolveComposites)
			{
				rCell = new ReportCell(hasBenchmark()?getMCASR(asset):"NA", DataTypes.NUMBER);
				row.addCell(rCell);
			}
			rCell = new ReportCell(getSpecificRiskRatio(asset), DataTypes.PERCENT);
			row.addCell(rCell);
			if (isActive || isResolveComposites)
			{
				rCell = new ReportCell(hasBenchmark()?getActiveSpecificRiskRatio(asset):"NA", DataTypes.PERCENT);
				row.addCell(rCell);
			}
			
		}
		
		// The same derivation as in createHeaderRow. resolveToSimpleAssets is true in any
		// long-short report and otherwise follows isResolveComposites.
		boolean hasBenchmark = isActive? true: isResolveComposites? hasBenchmark() :false;
		boolean resolveToSimpleAssets = isLongShort? true: isResolveComposites;
		
		// Risk-contribution cells are produced per factor group by the inherited helper, with the
		// header row passed along for placement.
		for (String header : commonFactorGroups)
		{
			setAssetLevelRiskContributions(calculator_, asset, headerRow_, row, header, hasBenchmark, resolveToSimpleAssets);
		}
		
		for (String header : allStyleGroups)
		{
			setAssetLevelRiskContributions(calculator_, asset, headerRow_, row, header, hasBenchmark, resolveToSimpleAssets);
		}
		
		// Same exact-name test as the header, so these two cells are added only when their headers
		// were added.
		if (reportsSupportingFundOfFundAnalytics.contains(this.getClass().getSimpleName()))
		{
			rCell = new ReportCell(getFundLevelMCAR(asset), DataTypes.NUMBER);
			row.addCell(rCell);
			
			rCell = new ReportCell(getFundLevelActiveRiskRatio(asset), DataTypes.PERCENT);
			row.addCell(rCell);
		}
	}

	/**
	 * A beta group on the calculator decides whether the Beta header and cell exist.
	 */
	private boolean hasBeta()
	{
		return calculator_.getBetaGroup() != null;
	}
	
	private String getSymbol(Asset asset)
	{
		return calculator_.getAssetSymbol(asset);
	}

	private String getDescription(Asset asset)
	{
		return asset.getDescription();
	}
	
	private Double getAlpha(Asset asset)
	{
		return calculator_.getAlpha(asset);
	}
	
	private Double getBeta(Asset asset)
	{
		return calculator_.getBeta(asset);
	}
	
	private Double getPrice(Asset asset)
	{
		return calculator_.getPrice(asset);
	}
	
	private Double getShares(Asset asset)
	{
		return calculator_.getShares(asset);
	}
	
	private Double getValue(Asset asset)
	{
		return calculator_.getValue(asset);
	}
	
	private Double getLongShares(Asset asset)
	{
		return calculator_.getLongShares(asset);
	}
	
	private Double getShortShares(Asset asset)
	{
		return calculator_.getShortShares(asset);
	}
	
	private Double getLongValue(Asset asset)
	{
		return calculator_.getLongValue(asset);
	}
	private Double getShortValue(Asset asset)
	{
		return calculator_.getShortValue(asset);
	}
	
	private Double getValueRatio(Asset asset)
	{
		return calculator_.getValueRatio(asset);
	}
	
	private Double getLongValueRatio(Asset asset)
	{
		return calculator_.getLongValueRatio(asset);
	}
	
	private Double getShortValueRatio(Asset asset)
	{
		return calculator_.getShortValueRatio(asset);
	}
	
	/**
	 * These primitive-returning getters are called only where createLine has already checked
	 * isActive or hasBenchmark.
	 */
	private double getActiveValue(Asset asset)
	{
		return calculator_.getActiveValue(asset);
	}
	
	private double getActiveValueRatio(Asset asset)
	{
		return calculator_.getActiveValueRatio(asset);
	}
	
	private double getBenchmarkValue(Asset asset)
	{
		return calculator_.getBenchmarkValue(asset);
	}
	
	private double getBenchmarkValueRatio(Asset asset)
	{
		return calculator_.getBenchmarkValueRatio(asset);
	}
	
	private Double getMCTR(Asset asset)
	{
		return calculator_.getMCTR(asset);
	}
	
	private Double getMCFR(Asset asset)
	{
		return calculator_.getMCFR(asset);
	}
	
	private Double getMCSR(Asset asset)
	{
		return calculator_.getMCSR(asset);
	}
	
	private double getMCAR(Asset asset)
	{
		return calculator_.getMCAR(asset);
	}
	
	private double getFundLevelMCAR(Asset asset)
	{
		return calculator_.getFundOfFundsMCAR(asset);
	}

	private double getMCAFR(Asset asset)
	{
		return calculator_.getMCAFR(asset);
	}
		
	private double getMCASR(Asset asset)
	{
		return calculator_.getMCASR(asset);
	}
	
	private Double getRiskRatio(Asset asset)
	{
		return calculator_.getRiskRatio(asset);
	}
	
	/**
	 * Long-short reports always resolve to simple assets; otherwise isResolveComposites decides.
	 * For example, isLongShort false and isResolveComposites false pass false to the calculator.
	 */
	private Double getFactorRiskRatio(Asset asset)
	{
		boolean resolveToSimpleAssets = isLongShort? true: isResolveComposites;
		return calculator_.getFactorRiskRatio(asset,resolveToSimpleAssets);
	}
	
	private Double getSpecificRiskRatio(Asset asset)
	{
		boolean resolveToSimpleAssets = isLongShort? true: isResolveComposites;
		return calculator_.getSpecificRiskRatio(asset,resolveToSimpleAssets);
	}
		
	private double getActiveRiskRatio(Asset asset)
	{
		return calculator_.getActiveRiskRatio(asset);
	}
	
	private double getFundLevelActiveRiskRatio(Asset asset)
	{
		return calculator_.getFundOfFundsActiveRiskRatio(asset);
	}
	
	/**
	 * Uses the same resolve rule as getFactorRiskRatio, so active and total factor-risk ratios are
	 * computed on the same asset breakdown.
	 */
	private double getActiveFactorRiskRatio(Asset asset)
	{
		boolean resolveToSimpleAssets = isLongShort? true :isResolveComposites;
		return calculator_.getActiveFactorRiskRatio(asset, resolveToSimpleAssets);
	}
	
	private double getActiveSpecificRiskRatio(Asset asset)
	{
		boolean resolveToSimpleAssets = isLongShort? true :isResolveComposites;
		return calculator_.getActiveSpecificRiskRatio(asset, resolveToSimpleAssets);
	}
	
	private Double getImpliedActiveAlpha(Asset asset)
	{
		return calculator_.getImpliedActiveAlpha(asset);
	}
	
	private Double getImpliedBeta(Asset asset)
	{
		return calculator_.getImpliedBeta(asset);
	}
	
	private Double getNameCount(Asset asset) 
	{
		return calculator_.getNameCount(asset);
	}
	private Double getLongNameCount(Asset asset) 
	{
		return calculator_.getLongNameCount(asset);
	}
	private Double getShortNameCount(Asset asset) 
	{
		return calculator_.getShortNameCount(asset);
	}
	/**
	 * Reads the same calculator figure that showCurrentRow checks, so a row kept for nonzero
	 * exposure shows that nonzero value here.
	 */
	private double getNetExposure(Asset asset) 
	{
		return calculator_.getExposure(asset);
	}
	private double getNetExposureRatio(Asset asset) 
	{
		return calculator_.getExposureRatio(asset);
	}
	private Double getLongExposure(Asset asset) 
	{
		return calculator_.getLongExposure(asset);
	}
	private Double getLongExposureRatio(Asset asset) 
	{
		return calculator_.getLongExposureRatio(asset);
	}
	private Double getShortExposure(Asset asset) 
	{
		return calculator_.getShortExposure(asset);
	}
	private Double getShortExposureRatio(Asset asset) 
	{
		return calculator_.getShortExposureRatio(asset);
	}
	
	private double getActiveExposure(Asset asset) 
	{
		return calculator_.getActiveExposure(asset);
	}
	
	private double getActiveExposureRatio(Asset asset) 
	{
		return calculator_.getActiveExposureRatio(asset);
	}
	
	private double getBenchmarkExposure(Asset asset) 
	{
		return calculator_.getBenchmarkExposure(asset);
	}
	
	private double getBenchmarkExposureRatio(Asset asset) 
	{
		return calculator_.getBenchmarkExposureRatio(asset);
	}
	
	/**
	 * Returns the asset's member id in the given text group; createLine passes it to getFactorName
	 * for display.
	 */
	private String getTextGroupComposition(String groupId, Asset asset)
	{
		return calculator_.getTextGroupComposition(groupId, asset);
	}
	
	private double getAlphaFactorExposure(Asset asset)
	{
		return calculator_.getAlphaFactorExposure(asset);
	}
	
	private double getSpecificRisk(Asset asset)
	{
		return calculator_.getSpecificRisk(asset);
	}
	
	private double getTotalRisk(Asset asset)
	{
		return calculator_.getTotalRisk(asset);
	}
	
	/**
	 * Resolves a name against the calculator's current risk model through the inherited
	 * two-argument overload.
	 */
	private String getFactorName(String name)
	{
		return getFactorName(name,calculator_.getRiskmodel());
	}
}
