/*
 * Turns a risk model's factor cumulative returns on two dates into period returns, in percent,
 * held in a new Metagroup. calculateCumulativeReturns reads the riskmodelId.Cumulative Returns
 * factor attribute for both dates and throws when either is absent. It then adds one group for
 * each factor that the workspace risk model knows. Currency factors are divided by the base
 * currency's own cumulative return. The resulting metagroups and warnings are read afterwards
 * through the getters, and releaseResources ends use.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.classification.ClassificationScheme;
import com.axioma.model.classification.ClassificationUtils;
import com.axioma.model.riskmodel.FactorAttribute;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.Workspace;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.LocalDate;

public class FactorReturnsFromDatabaseProvider
{
	private IDataController dctx_;
	private LocalDate nextPdDate_;
	private Workspace ws_; 
	List<String> warnings_ = new ArrayList<String>();
	/**
	 * Each call of calculateCumulativeReturns appends one more metagroup here.
	 */
	List<Metagroup> pd_mgs_ = new ArrayList<Metagroup>();
	private String riskmodelId_;
	private LocalDate currentPdDate_;
		
	public FactorReturnsFromDatabaseProvider(Workspace ws, IDataController dctx, String riskmodel, LocalDate currentPdDate,
												LocalDate nextPdDate)
	{
		ws_ = ws; 	
		dctx_ = dctx;
		nextPdDate_ = nextPdDate;
		riskmodelId_  = riskmodel;
		currentPdDate_ = currentPdDate;
	}
	
	

	void calculateCumulativeReturns()
	{		
		// Attribute keys carry this riskmodelId. prefix. It is stripped to look up the risk factor
		// group and prepended to the base currency code.
		String prefix = riskmodelId_ + ".";
		LocalDate currPdDate = currentPdDate_;
				
		String cumAttId = riskmodelId_ + ".Cumulative Returns";
		FactorAttribute currPdAtt = dctx_.getFactorAttribute(cumAttId, currPdDate);
		FactorAttribute nextPdAtt = dctx_.getFactorAttribute(cumAttId, nextPdDate_);
		
		// A missing current-period or next-period attribute is rejected here.
		if (currPdAtt == null)
		{
			throw new RuntimeException("Cumulative Returns Factor Attribute " + cumAttId + " is not available for the date " + currPdDate.toString() );
		}
		if (nextPdAtt == null)
		{
			throw new RuntimeException("Cumulative Returns Factor Attribute " + cumAttId + " is not available for the date " + nextPdDate_.toString() );
		}		
		
		FactorRiskModel frm = (FactorRiskModel)(Object)ws_.getRiskModel(riskmodelId_);
		ClassificationScheme pd_csh = dctx_.getClassificationScheme(riskmodelId_ +".Common Factors", currPdDate);
		// Maps each first-level parent of the common-factor scheme to its child factor names. The
		// riskmodelId.Currency entry lists the currency factors on the current date.
		Multimap<String, String> pd_factorType_Names = ClassificationUtils.getFirstLevelParentToChildrenMap(pd_csh, null);
		
		Collection<String> currencyFactorNames = pd_factorType_Names.get(riskmodelId_ + ".Currency");
		
		String baseCurrencyCode = prefix + ws_.getBaseCurrencyCode();
		
		// Either base-currency value may be null, in which case currency factors fall back to the
		// plain ratio below.
		Double baseCurrencyFactorCumRtn = (Double)currPdAtt.get(baseCurrencyCode);
		Double baseCurrencyextPeriodFactorCumRtn = (Double)nextPdAtt.get(baseCurrencyCode);
		
		Metagroup returnsMG = new Metagroup(ws_, prefix + "Period Returns", "Period returns for risk model " + riskmodelId_ + " from " +
														currPdDate.toString() + " to " + nextPdDate_.toString(), currPdDate.toDate());		
		
		pd_mgs_.add(returnsMG);
		
		for (String currPeriodFactorName: currPdAtt.keySet())
		{						
			// Factors without a matching group in the workspace risk model are skipped silently.
			RiskfactorGroup rfg = frm.getRiskfactorGroup(currPeriodFactorName.substring(prefix.length())); 
			if (rfg == null)
			{
				continue;
			}
			
			Double factorCumRtn = (Double)currPdAtt.get(currPeriodFactorName);
			Double nextPeriodfactorCumRtn = (Double)nextPdAtt.get(currPeriodFactorName);
																	
			boolean isCurrencyFactor = false;
			if (currencyFactorNames != null)
			{
				isCurrencyFactor = currencyFactorNames.contains(currPeriodFactorName);
			}
			
			// A currency factor missing in the next period gets two warnings: this one and the
			// not-found one below.
			boolean doesNotExistInNextPeriod = (nextPeriodfactorCumRtn == null);
			
			if (isCurrencyFactor && doesNotExistInNextPeriod)
			{
				warnings_.add("Currency Factor " + currPeriodFactorName + " does not exist in next Period");
			}
			
			// A missing value on either date leaves the factor out of the metagroup, with a
			// warning.
			if (factorCumRtn == null || nextPeriodfactorCumRtn == null)
			{
				warnings_.add("Risk factor group " + currPeriodFactorName + " not found");
			}
			else 
			{
				/**
				 * A currency factor cumulative return is expressed in the currency of numeraire.
				 * In other words, CAD is expressed in USD.
				 * We have to adjust for base currency to make it a local currency:
				 * CumRtn(Factor i) = Cum Rtn(Factor i | Expressed in Numeraire Currency) / Cum Rtn (Base Currency CAD | Expressed in Numeraire Currency)
				 * The CumRtn() function returns a number in percent: e.g. 2.34 means 2.34%.
				 * 
				 */
				double c1 = factorCumRtn;
				double c2 = nextPeriodfactorCumRtn;
				
				if (isCurrencyFactor && (baseCurrencyFactorCumRtn != null) && (baseCurrencyextPeriodFactorCumRtn != null))
				{
					double b1 = baseCurrencyFactorCumRtn;
					double b2  = baseCurrencyextPeriodFactorCumRtn;
					// Example: c1 100, c2 105, b1 100 and b2 102 give (1.05/1.02 - 1)*100 ≈ 2.94.
					double periodFactorReturn = ((c2/c1)/(b2/b1) - 1)*100;
					
					returnsMG.addGroup(rfg, periodFactorReturn);
				}
				else
				{
					// Example: c1 100 and c2 105 give (1.05 - 1)*100 = 5.0.
					double periodFactorReturn = ((c2/c1)  - 1)*100;		
					returnsMG.addGroup(rfg, periodFactorReturn);
				}
			}						
		}
	}

	
	List<Metagroup> getFactorPeriodReturnsMetagroups()
	{
		return pd_mgs_;
	}
	
	List<String> getWarnings()
	{
		return warnings_;
	}
	
	/**
	 * Nulls the warnings list, so getWarnings returns null afterwards; the metagroup list is left
	 * as it is.
	 */
	void releaseResources() 
	{
		dctx_ = null;
		nextPdDate_ = null;
		ws_ = null;		
		warnings_.clear(); warnings_ = null;		
	}
	
}
