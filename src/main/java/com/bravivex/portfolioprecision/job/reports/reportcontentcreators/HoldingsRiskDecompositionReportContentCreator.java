/*
 * Renders a risk decomposition table for either the initial or the final holdings of a
 * rebalancing. The constructor builds a holdings calculator and a
 * RiskDecompositionContentCalculator over the risk model's common-factor metagroup, but only when
 * a risk model exists. createContent writes two frozen header rows, then walks the decomposition
 * tree. createChild recurses over child rows and createLine emits one eight-cell row per node. The
 * rightAlign field is shared state between those two methods during that walk.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.HoldingsContentCalculator;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.RebalancingContentCalculator;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.RiskDecompositionContentCalculator;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.RiskDecompositionRow;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.utilities.reportformatting.DataTypes;
import com.bravivex.utilities.reportformatting.ReportCell;
import com.bravivex.utilities.reportformatting.ReportRow;
import com.bravivex.utilities.reportformatting.ReportTable;
import com.google.common.base.Preconditions;

public class HoldingsRiskDecompositionReportContentCreator extends ReportInformationContentCreator implements ReportContentCreator {

    /**
     * Selects both the holdings taken from the solution and the report title.
     */
    public enum HoldingsType { INITIAL, FINAL };

    /**
     * Set only when shouldCreateContent is true at construction; it also feeds the footer and the
     * benchmark check for the second header.
     */
    private RebalancingContentCalculator holdingsContentCalculator;
    private RiskDecompositionContentCalculator riskDecompositionContentcalculator;
    private final Rebalancing rebalancing;
    private ReportRow headerRow;
    
    /**
     * Written by createChild and read by createLine, so the alignment of a row depends on the rows
     * visited before it in the walk.
     */
    boolean rightAlign = false;
    private final ReportName reportName;

    /**
     * These belong to each instance. The constructor sets them when it creates content, so each
     * instance uses the labels from its own construction.
     */
    private String[] FIRST_HEADER;
    private String[] SECOND_HEADER; 
    
    
    public HoldingsRiskDecompositionReportContentCreator(HoldingsType holdingsType, Rebalancing rebalancing, Group beta, Double riskAversion, Double alphaFactor,
                                                         Double probabilityLevel, AssetMap idAssetMap, double initialRefSize, double benchmarkRefSize) {
        // Preconditions.checkNotNull throws NullPointerException with the given message, so a
        // missing type or rebalancing fails at construction.
        Preconditions.checkNotNull(holdingsType, "HoldingsRiskDecomposition's holdingsType cannot be null.");
        Preconditions.checkNotNull(rebalancing, "HoldingsRiskDecomposition's rebalancing cannot be null.");
        this.rebalancing = rebalancing;

        // The name is chosen before the risk-model check, so getReportName works even when no
        // content is built.
        reportName = holdingsType == HoldingsType.INITIAL ? new ReportName("Initial Risk Decomposition", "Init Risk Decomposition") :
                                                            new ReportName("Final Risk Decomposition", "Fnl Risk Decomposition");

        // With no risk model, the calculators and header arrays are left unset.
        if (shouldCreateContent()) {
        	Metagroup metagroup = getCommonFactorClassification();
        	Holdings holdings = holdingsType == HoldingsType.INITIAL ? rebalancing.getSolution().getInitialHoldings() : rebalancing.getSolution().getFinalHoldings();
        	// INITIAL passes the holdings' own assets and the reference sizes. FINAL uses the
        	// constructor that takes alphaFactor and probabilityLevel instead.
        	holdingsContentCalculator = holdingsType == HoldingsType.INITIAL ? 
                    new HoldingsContentCalculator(holdings, rebalancing, holdings.getAssets(), beta, riskAversion, idAssetMap, initialRefSize, benchmarkRefSize ) :
                    new HoldingsContentCalculator(holdings, rebalancing, beta, riskAversion, alphaFactor, probabilityLevel, idAssetMap);
            riskDecompositionContentcalculator = new RiskDecompositionContentCalculator(metagroup, holdingsContentCalculator);
            
            initializeFirstHeader();
            // Must follow the calculator assignment, because the second header reads the benchmark
            // from holdingsContentCalculator.
            initializeSecondHeader();
        }


    }

    @Override
    public void createContent(final ReportTable content) {
    	// Freezes the label column and the two header rows written below.
    	content.setColFreeze(1);
    	content.setRowFreeze(2);
        headerRow = content.addRow();
        
        // Each header has eight entries, one per cell that createLine writes: the name plus seven
        // figures.
        for( String cValue : FIRST_HEADER) {
    		final ReportCell rCell = new ReportCell(cValue, DataTypes.TEXT, true, true);
            headerRow.addHeaderCell(rCell, 15);
        }
        
        headerRow = content.addRow();
        for( String cValue : SECOND_HEADER) {
    		final ReportCell rCell = new ReportCell(cValue, DataTypes.TEXT, true, true);
            headerRow.addHeaderCell(rCell, 15);
        }
        
        RiskDecompositionRow root = riskDecompositionContentcalculator.getRoot();
        // Top-level rows are written with no indent and percent units, and each is followed by its
        // whole subtree.
        for (RiskDecompositionRow chRow : root.getChilds()) {
        	createLine(content, chRow, "",DataTypes.PERCENT);
        	createChild(content, chRow, "");
        }
        content.addRow(new Object[]{""});
        // Sets column 0 to width 0 after all rows are added.
        content.setColumnWidth(0,0);
        getFooterContent(holdingsContentCalculator, content);
    }

    private void createChild(final ReportTable content, RiskDecompositionRow row, String indent) {
    	// A "Style" parent makes its children show active exposure as NUMBER; every other parent
    	// gives PERCENT.
    	boolean doNumbers = getFactorName(row.getRowName()).equals("Style");
    	
    	// Once true, rightAlign stays true across later rows and recursion until a Covariance
    	// child resets it to false.
    	if(!rightAlign)
        	rightAlign = getFactorName(row.getRowName()).equals("Style") ||  
        				getFactorName(row.getRowName()).equals("Industry") || getFactorName(row.getRowName()).equals("Sectors")  ||
        				getFactorName(row.getRowName()).equals("Currency") ||  getFactorName(row.getRowName()).equals("Country");
        
    	
        // Each level adds two spaces: top-level "", children "  ", grandchildren "    ". After a
        // Covariance child, the step for it and its later siblings drops to one space.
        String myIndent ="  ";
        for (RiskDecompositionRow chRow : row.getChilds()) { 
            if (chRow.getRowName().trim().equalsIgnoreCase("Covariance")) { 
               myIndent =" ";
               rightAlign = false;
        	}
            if (doNumbers) {
                createLine(content, chRow, indent+myIndent, DataTypes.NUMBER);
            } else {
                createLine(content, chRow, indent+myIndent, DataTypes.PERCENT);
            }
            createChild(content, chRow, indent+myIndent);
        }
    }
    

    private void createLine(final ReportTable content, RiskDecompositionRow rdRow, String indent, String unit) {
        ReportRow row = content.addRow();
        // The label is the indent followed by the risk-model factor name, not the raw row name.
        ReportCell rCell =  new ReportCell(indent+ getFactorName(rdRow.getRowName()), DataTypes.TEXT);
        if (rightAlign) {
        	rCell.setAlign(ReportCell.ALIGN.RIGHT);
        } else { 
        	rCell.setAlign(ReportCell.ALIGN.NONE);
        }
        row.addCell(rCell);


        // Trimmed, case-insensitive matches on these three names draw a border on the row.
        if (rdRow.getRowName().trim().equalsIgnoreCase("Covariance") || rdRow.getRowName().trim().equalsIgnoreCase("Factor Risk") || rdRow.getRowName().trim().equalsIgnoreCase("Factor Active Risk") ) { 
        	row.setBorder(true);
        	
        }
        // A NaN value becomes an empty cell rather than being skipped, which keeps every later
        // value in its header column.
        if(Double.isNaN(rdRow.getFactorVolatility())) {
        	 row.addCell("");
        } else {
	         rCell = new ReportCell(rdRow.getFactorVolatility(), DataTypes.PERCENT);
	         row.addCell(rCell);
        }
        
        
        if(Double.isNaN(rdRow.getActiveExposure())) {
       	 row.addCell("");
        } else {
	         // Only active exposure uses the caller's unit. MCAR/MCTR is always NUMBER, and the
	         // other figures are always PERCENT.
	         rCell = new ReportCell(rdRow.getActiveExposure(), unit);
	         row.addCell(rCell);
        }
        
        if(Double.isNaN(rdRow.getFactorMCAR_MCTR())) {
       	 row.addCell("");
        } else {
	         rCell = new ReportCell(rdRow.getFactorMCAR_MCTR(), DataTypes.NUMBER);
	         row.addCell(rCell);
        }
        
        if(Double.isNaN(rdRow.getStandardDeviation())) {
        	 row.addCell("");
         } else {
 	         rCell = new ReportCell(rdRow.getStandardDeviation(), DataTypes.PERCENT);
 	         row.addCell(rCell);
         }
        
        if(Double.isNaN(rdRow.getPercentageOfVariance())) {
        	 row.addCell("");
         } else {
 	         rCell = new ReportCell(rdRow.getPercentageOfVariance(), DataTypes.PERCENT);
 	         row.addCell(rCell);
         }
        
        if(Double.isNaN(rdRow.getDistributionCovariance())) {
       	 row.addCell("");
        } else {
	         rCell = new ReportCell(rdRow.getDistributionCovariance(), DataTypes.PERCENT);
	         row.addCell(rCell);
        }
        
        if(Double.isNaN(rdRow.getContributionToVariance())) {
       	 row.addCell("");
        } else {
	         rCell = new ReportCell(rdRow.getContributionToVariance(), DataTypes.PERCENT);
	         row.addCell(rCell);
        }
    }	
    	
    @Override
    public ReportName getReportName() {
    	return reportName;
    }
    

        
	private void initializeFirstHeader() {
		FIRST_HEADER = new String[] { "", "", "", "", 
				   "Risk Decomposition", "Risk Decomposition",
				   "Risk Decomposition (Covariance-Distribution)", "Risk Decomposition (Covariance-Distribution)",
		};
	}
	
	private void initializeSecondHeader() {
		// Without a benchmark the labels switch to net exposure and MCTR; with one they use active
		// exposure and MCAR.
		if(holdingsContentCalculator.getBenchmark() == null ) {
			SECOND_HEADER = new String[] {"Risk", "Factor volatility", "Net Exposure",
						 "Factor MCTR", "Standard Deviation", " Variance", "Contribution to Variance", "Variance"};			
		} else {
			SECOND_HEADER = new String[] {"Risk", "Factor volatility", "Active Exposure",
					 "Factor MCAR", "Standard Deviation", "% of Variance", "Contribution to Variance", "% of Variance"};
		}
	}

    private Metagroup getCommonFactorClassification() {
        for (Metagroup metagroup : rebalancing.getWorkspace().getMetagroups()) {
        	// Matches the metagroup whose identity is the risk model identity plus ".Common
        	// Factors". It returns the first match, or null if none matches, and that result goes
        	// straight to RiskDecompositionContentCalculator.
        	if (metagroup.getIdentity().equals(rebalancing.getRiskModel().getIdentity()+".Common Factors"))
                return metagroup;
        }
        return null;
    }
	
	/**
	 * A non-null risk model is the only condition checked; the constructor calls this before
	 * building anything.
	 */
	public boolean shouldCreateContent() {
		return rebalancing.getRiskModel() != null;
	}
	
    private String getFactorName(String name) {
    	return super.getFactorName(name, rebalancing.getRiskModel());
    }
}
