/*
 * Builds the risk decomposition sheet for one account. When the account has a risk model, the
 * constructor finds the workspace metagroup whose identity is the model identity plus ".Common
 * Factors". It wraps the account figures in an AccountContentCalculator and feeds both to a
 * RiskDecompositionContentCalculator. createContent then writes two frozen header rows and walks
 * the calculator's row tree depth first: each top-level row, then its descendants through
 * createChild. It ends with a blank row and the footer. The rightAlign field is shared by
 * createChild and createLine, so which name cells are right aligned depends on the order of the
 * walk.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.AccountContentCalculator;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.RiskDecompositionContentCalculator;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.RiskDecompositionRow;
import com.bravivex.utilities.reportformatting.DataTypes;
import com.bravivex.utilities.reportformatting.ReportCell;
import com.bravivex.utilities.reportformatting.ReportRow;
import com.bravivex.utilities.reportformatting.ReportTable;

public class AccountRiskDecompositionReportContentCreator extends ReportInformationContentCreator implements ReportContentCreator {
	
	private AccountContentCalculator initialHoldingsContentCalculator_;
	private RiskDecompositionContentCalculator riskDecompositionContentcalculator_;
	private Account account_;
	public static final ReportName REPORT_NAME =  new ReportName("Risk Decomposition","Risk Decomposition");	
	/**
	 * Both header arrays belong to this instance and are set by its constructor when it passes
	 * shouldCreateContent.
	 */
	private String[] FIRST_HEADER;
	private String[] SECOND_HEADER;	
	private ReportRow headerRow_;
	/**
	 * Set by createChild once a factor group named Style, Industry, Sectors, Currency or Country
	 * is reached, and cleared when a Covariance child is met. createLine reads it to align the
	 * name cell, and it keeps its value from one row, and one createContent call, to the next.
	 */
	boolean rightAlign = false;
	
	/**
	 * account_ is assigned first because shouldCreateContent reads it. With no risk model the
	 * calculators and headers stay null, so createContent is only usable after shouldCreateContent
	 * returns true.
	 */
	public AccountRiskDecompositionReportContentCreator(Account account,Group beta,Double initialReferenceSize,Double initialBenchmarSize,Double riskAversion, 
			Double alphaFactor,Double probabilityLevel,AssetMap idAssetMap) {
		account_ = account;
		if (shouldCreateContent()) {
			// Null when no metagroup matches; it is passed to the calculator as is.
			Metagroup metagroup = getCommonFactorClassification();
			initialHoldingsContentCalculator_ = new AccountContentCalculator(account,beta,initialReferenceSize, initialBenchmarSize,riskAversion,alphaFactor,
					probabilityLevel,idAssetMap);
			riskDecompositionContentcalculator_ = new RiskDecompositionContentCalculator(metagroup,initialHoldingsContentCalculator_);
		    initializeFirstHeader();
		    initializeSecondHeader();
		}
	}
	
	@Override 
	public void createContent(ReportTable content) {
		// Freezing one column and two rows keeps the factor names and both header rows in view
		// while scrolling.
		content.setColFreeze(1);
		content.setRowFreeze(2);
		headerRow_ = content.addRow();
		for(String cValue :FIRST_HEADER){
			ReportCell rCell = new ReportCell(cValue,DataTypes.TEXT,true,true);
			headerRow_.addHeaderCell(rCell, 15);
		}
		headerRow_ = content.addRow();
		for(String cValue :SECOND_HEADER){
			ReportCell rCell = new ReportCell(cValue,DataTypes.TEXT,true,true);
			headerRow_.addHeaderCell(rCell, 15);
		}
		// The root itself is never printed; only its descendants become rows, and the top-level
		// ones use PERCENT exposures.
		RiskDecompositionRow root = riskDecompositionContentcalculator_.getRoot();
		for(RiskDecompositionRow chRow: root.getChilds()){
			createLine(content, chRow,"",DataTypes.PERCENT);
		    createChild(content, chRow,"");
		}
		content.addRow(new Object[]{""});		
		content.setColumnWidth(0,0);
		getFooterContent(initialHoldingsContentCalculator_,content);
	}
		
	private void createChild(ReportTable content,RiskDecompositionRow row, String indent) {
		// A Style group shows its children's exposures as plain numbers, while other groups use
		// percentages. Each recursive call recomputes this from its own row, so it applies to
		// direct children only.
		boolean doNumbers = getFactorName(row.getRowName()).equals("Style");
		if(!rightAlign){
			rightAlign=getFactorName(row.getRowName()).equals("Style")||
					getFactorName(row.getRowName()).equals("Industry")||
					getFactorName(row.getRowName()).equals("Sectors")||
					getFactorName(row.getRowName()).equals("Currency")||
					getFactorName(row.getRowName()).equals("Country");
		}
		// Each level adds two spaces, except that from a Covariance child onward the step drops to
		// one space. For example, a parent indent of "  " gives "    " for a normal child but "
		// " for Covariance and the siblings after it.
		String myIndent = "  ";
		for(RiskDecompositionRow chRow: row.getChilds()){
			if(chRow.getRowName().trim().equalsIgnoreCase("Covariance")){
				myIndent = " ";
				rightAlign = false;
			}
			
			if(doNumbers){
				createLine(content,chRow,indent+myIndent,DataTypes.NUMBER);
			}else{
				createLine(content,chRow,indent+myIndent,DataTypes.PERCENT);
			}
		    createChild(content, chRow,indent+myIndent);
		}
	}
		
	/**
	 * Writes one row of eight cells: the indented factor name, then seven values, matching the
	 * eight entries of each header. Any NaN value becomes an empty cell so the columns stay
	 * aligned; unit applies only to the exposure column.
	 */
	private void createLine(ReportTable content, RiskDecompositionRow rdRow, String indent, String unit){
		ReportRow row = content.addRow();	
		   ReportCell rCell = new ReportCell(indent + getFactorName(rdRow.getRowName()),DataTypes.TEXT);
		    if(rightAlign){
		    	rCell.setAlign(ReportCell.ALIGN.RIGHT);
		    }else{
		    	rCell.setAlign(ReportCell.ALIGN.NONE);
		    }
		    row.addCell(rCell);
		    // Names are compared after trimming and ignoring case, so " covariance " also gets the
		    // border.
		    if(rdRow.getRowName().trim().equalsIgnoreCase("Covariance")||
		       rdRow.getRowName().trim().equalsIgnoreCase("Factor Risk")||
		       rdRow.getRowName().trim().equalsIgnoreCase("Factor Active Risk")){
		    	row.setBorder(true);
		    }
		     if(Double.isNaN(rdRow.getFactorVolatility())){
			      row.addCell("");
				} else {
					rCell = new ReportCell(rdRow.getFactorVolatility(),DataTypes.PERCENT);
					row.addCell(rCell);
				}	  
			if(Double.isNaN(rdRow.getActiveExposure())){
				row.addCell("");
			}else{
				rCell = new ReportCell(rdRow.getActiveExposure(),unit);
				row.addCell(rCell);
			}
			if(Double.isNaN(rdRow.getFactorMCAR_MCTR())){
				row.addCell("");
			}else{
				rCell = new ReportCell(rdRow.getFactorMCAR_MCTR(),DataTypes.NUMBER);
				row.addCell(rCell);
			}
			if(Double.isNaN(rdRow.getStandardDeviation())){
				row.addCell("");
			}else{
				rCell = new ReportCell(rdRow.getStandardDeviation(),DataTypes.PERCENT);
				row.addCell(rCell);
			}
			if(Double.isNaN(rdRow.getPercentageOfVariance())){
				row.addCell("");
			}else{
				rCell = new ReportCell(rdRow.getPercentageOfVariance(),DataTypes.PERCENT);
				row.addCell(rCell);
			}
			if(Double.isNaN(rdRow.getDistributionCovariance())){
				row.addCell("");
			}else{
				rCell = new ReportCell(rdRow.getDistributionCovariance(),DataTypes.PERCENT);
				row.addCell(rCell);
			}
			if(Double.isNaN(rdRow.getContributionToVariance())){
				row.addCell("");
			}else{
				rCell = new ReportCell(rdRow.getContributionToVariance(),DataTypes.PERCENT);
				row.addCell(rCell);
			}	
	}	
	
	@Override
	public ReportName getReportName() {
		return REPORT_NAME;
	}
	
	private void initializeFirstHeader(){
		FIRST_HEADER = new String[] {"","","","","Risk Decomposition","Risk Decomposition","Risk Decomposition (Covariance-Distribution)","Risk Decomposition (Covariance-Distribution)" };
	}
	
	private void initializeSecondHeader(){
		// With no benchmark the exposure and marginal contribution columns are labelled Net
		// Exposure and Factor MCTR; with one they are Active Exposure and Factor MCAR. Both arrays
		// keep eight entries.
		if (initialHoldingsContentCalculator_.getBenchmark()== null ){

			SECOND_HEADER = new String[] {
					"Risk",
					"Factor volatility",
					"Net Exposure",
					"Factor MCTR",
					"Standard Deviation",
					"% of Variance",
					"Contribution to Variance",
					"% of Variance" };

		} else {
			SECOND_HEADER = new String[] {
					"Risk",
					"Factor volatility",
					"Active Exposure",
					"Factor MCAR",
					"Standard Deviation",
					"% of Variance",
					"Contribution to Variance",
					"% of Variance" };
		}
	}
	
	/**
	 * Linear search over the workspace metagroups that returns the first identity match, or null.
	 */
	private Metagroup getCommonFactorClassification(){
		for(Metagroup metagroup:account_.getWorkspace().getMetagroups()) {
			if (metagroup.getIdentity().equals(account_.getRiskModel().getIdentity() + ".Common Factors")) {
				return metagroup;
			}
		}
		return null;
	}
			
	@Override
	public boolean shouldCreateContent() {
		return account_.getRiskModel() != null;
	}
	
	private String getFactorName(String name) {
		return super.getFactorName(name, account_.getRiskModel());
	}

}
