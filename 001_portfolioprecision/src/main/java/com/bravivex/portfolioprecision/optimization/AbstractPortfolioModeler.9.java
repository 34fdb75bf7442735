package com.bravivex.portfolioprecision.optimization;
import com.bravivex.portfolioprecision.AlphaUncertaintyModel;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.objectives.FixedChargeBuyCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.FixedChargeSellCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.FixedChargeTransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.GoldmanSachsShortfallTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearBuyTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearSellTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearShortSellTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearTransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.RobustTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TransactionCostTerm;
import com.bravivex.portfolioprecision.optimization.objectives.VarianceTerm;
import com.bravivex.portfolioprecision2.ActiveVarianceObjective;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.Benchmark;
import com.bravivex.portfolioprecision2.FixedChargeTransactionCostObjective;
import com.bravivex.portfolioprecision2.GSShortfallModel;
import com.bravivex.portfolioprecision2.GSShortfallObjective;
import com.bravivex.portfolioprecision2.LinearObjective;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.RiskModel;
import com.bravivex.portfolioprecision2.RiskUncertaintyModel;
import com.bravivex.portfolioprecision2.RobustObjective;
import com.bravivex.portfolioprecision2.ShortSellObjective;
import com.bravivex.portfolioprecision2.Side;
import com.bravivex.portfolioprecision2.TransactionCostObjective;
import com.bravivex.portfolioprecision2.VariableType;
import com.bravivex.portfolioprecision2.VarianceObjective;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Turns rebalancing objective terms into solver objectives for folio_. Each modelX method casts
 * obj to its own term class, so callers must pass a matching term or get a ClassCastException.
 */
abstract class AbstractPortfolioModeler
{
    protected RebalancingBase rb_;
    protected Workspace ws_;
    protected Portfolio folio_;  
    protected AssetSymbolGroup accAssetGroup_;
    protected AssetSymbolSet luAssetSet_;
    protected AssetSymbolSet robustMasterSet_;
    protected QualificationRepository qRepository_;
    protected HashSet<RiskModel> aumRiskModels_;
    /**
     * When set, objectives are being built for an objective hierarchy; only
     * modelLinearTransactionCostTerm checks it, and it refuses to run in that case.
     */
    protected boolean addObj_;
    
    
    /*
     * ====================================== Linear Objectives =========================================
     */
    
    protected List<com.bravivex.portfolioprecision2.Objective> modelLinearTransactionCostTerm(ObjectiveTerm obj, double weight)
    {
        LinearObjective objective = null;
        LinearObjective objective1 = null;
        // Checked before any casting, so a hierarchy request fails whatever term is passed.
        if (addObj_) {
			throw new IllegalArgumentException("LinearTransactionCostTerm objective is not supported in Objective Hierarchy");
		}
        LinearTransactionCostTerm ltct = (LinearTransactionCostTerm) obj;
        ReferencedElement buyGroup = ltct.getBuyGroup();
        ReferencedElement sellGroup = ltct.getSellGroup();
		
        // Every method resolves the term's qualification first, and the same qual is used for
        // every group, set, benchmark and risk model lookup in that call.
        String qual = getQual(ltct.getQualification());

        // Either side may be absent; the matching slot in the result then stays null.
        if (buyGroup != null)
        {
            // Any element that is not a Group is treated as an AssetSet, here and in every method
            // below; a third kind fails the cast.
            if (buyGroup instanceof Group) {
				objective = new LinearObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((Group) buyGroup, qual)),
                                            Side.Buy, VariableType.Transaction, weight);
			} else {
				objective = new LinearObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((AssetSet) buyGroup, qual)),
                                            Side.Buy, VariableType.Transaction, weight);
			}
        }
        if (sellGroup != null)
        {
            if (sellGroup instanceof Group) {
				objective1 = new LinearObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((Group) sellGroup, qual)),
                                            Side.Sell, VariableType.Transaction, weight);                                      
			} else {
				objective1 = new LinearObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((AssetSet) sellGroup, qual)),
                                            Side.Sell, VariableType.Transaction, weight);
			}
        }
		// The list always has two entries: the buy objective first, then the sell objective.
		// Either may be null, so callers must rely on position and check for null. Both sides
		// share the same weight.
		List<com.bravivex.portfolioprecision2.Objective> retList = new ArrayList<com.bravivex.portfolioprecision2.Objective>();
        retList.add((com.bravivex.portfolioprecision2.Objective) objective); 
        retList.add((com.bravivex.portfolioprecision2.Objective) objective1);                                                                                                       
        return retList;
    }
    
    
    protected com.bravivex.portfolioprecision2.Objective modelLinearBuyTerm(ObjectiveTerm obj, double weight)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;
        LinearObjective objective;
        LinearBuyTerm lo = (LinearBuyTerm) obj;
        ReferencedElement g = lo.getGroup();
        String qual = getQual(lo.getQualification());
        // Only Group is tested. Everything else, including null, takes the AssetSet branch.
        if (g instanceof Group)
        {
            objective = new LinearObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((Group) g, qual)),
                                            Side.Buy, VariableType.Transaction, weight);
        }
        else
        {
            objective = new LinearObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((AssetSet) g, qual)),
                                            Side.Buy, VariableType.Transaction, weight);
        }
        apiObj = (com.bravivex.portfolioprecision2.Objective) objective;
        return apiObj;
    }

    
    protected com.bravivex.portfolioprecision2.Objective modelLinearSellTerm(ObjectiveTerm obj, double weight)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;
        LinearObjective objective;
        LinearSellTerm lo = (LinearSellTerm) obj;
        ReferencedElement g = lo.getGroup();
        String qual = getQual(lo.getQualification());
        if (g instanceof Group)
        {
            objective = new LinearObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((Group) g, qual)),
                                            Side.Sell, VariableType.Transaction, weight);
        }
        else
        {
            objective = new LinearObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((AssetSet) g, qual)),
                                            Side.Sell, VariableType.Transaction, weight);
        }
        apiObj = (com.bravivex.portfolioprecision2.Objective) objective;
        return apiObj;
    }

    protected com.bravivex.portfolioprecision2.Objective modelLinearShortSellTerm(ObjectiveTerm obj, double weight)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;
        ShortSellObjective objective;
        LinearShortSellTerm lo = (LinearShortSellTerm) obj;
        ReferencedElement g = lo.getGroup();
		String qual = getQual(lo.getQualification());
        if (g instanceof Group)
        {
            objective = new ShortSellObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((Group) g, qual)),
                                            weight);
        }
        else
        {
            objective = new ShortSellObjective(this.folio_, 
                                            this.toAssetGroup(this.getAssetSymbolGroup((AssetSet) g, qual)),
                                            weight);
        }
        apiObj = (com.bravivex.portfolioprecision2.Objective) objective;
        return apiObj;
    }
    
    /*
     * ====================================== Nonlinear Objectives =========================================
     */

    protected com.bravivex.portfolioprecision2.Objective modelTransactionCostTerm(ObjectiveTerm obj, double weight)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;
        TransactionCostObjective objective;
        TransactionCostTerm tco = (TransactionCostTerm) obj;
		String qual = getQual(tco.getQualification());
        // Unlike the grouped terms, the cost applies over a flat asset set, not an asset group.
        com.bravivex.portfolioprecision2.AssetSet baseSet = this.toAssetSet(this.getAssetSymbolSet(tco.getBaseAssetSet(), qual));   
        objective = new TransactionCostObjective(this.folio_, baseSet, weight);
        apiObj = objective;
        return apiObj;
    }
    
    
    protected com.bravivex.portfolioprecision2.Objective modelGoldmanSachsShortfallTerm(ObjectiveTerm obj, double weight, boolean multi)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;
        GSShortfallObjective objective;
        GoldmanSachsShortfallTerm gstco = (GoldmanSachsShortfallTerm) obj;
		String qual = getQual(gstco.getQualification());
        com.bravivex.portfolioprecision2.AssetSet baseSet = this.toAssetSet(this.getAssetSymbolSet(gstco.getBaseAssetSet(), qual));
        // multi is passed on so the shortfall model can be resolved per qualification.
        GSShortfallModel gssm = this.getGSShortfallModel(gstco.getGoldmanSachsShortfallModel(), qual, multi);   
        objective = new GSShortfallObjective(this.folio_, baseSet, gssm, weight);
        apiObj = objective;
        return apiObj;
    }
    
	protected com.bravivex.portfolioprecision2.Objective modelVarianceTerm(ObjectiveTerm obj, double weight, boolean multi)
	{
		com.bravivex.portfolioprecision2.Objective apiObj = null;
		VarianceTerm vo = (VarianceTerm) obj;
        ReferencedElement s = vo.getGroup();
		String qual = getQual(vo.getQualification());
		AssetGroup g;
		if (s instanceof Group) {
			g = this.toAssetGroup(this.getAssetSymbolGroup((Group)s, qual));
		} else {
			g = this.toAssetGroup(this.getAssetSymbolGroup((AssetSet)s, qual));
		}
		
		Group b = vo.getBenchmark();
		// The uncertainty model is built against the resolved risk model, so the risk model must
		// be resolved first.
		RiskModel rm = this.getRiskModel(vo, vo.getRiskModel(), qual, multi);
		RiskUncertaintyModel rum = this.getRiskUncertaintyModel2(vo.getRiskUncertaintyModel(), rm);
		
		// Collects every asset the variance may cover; it is registered with addToRelease like the
		// benchmark group below.
		AssetSymbolSet as = new AssetSymbolSet();
        addToRelease(as);

		// In multi mode the universe is the workspace account set under this qualification;
		// otherwise it is the single account group accAssetGroup_. luAssetSet_ is added in both
		// cases.
		if (multi) {
			as.addAll(getAssetSymbolSet(ws_.getAccountSet(), qual));
		} else {
			as.addAll(accAssetGroup_);
		}
		as.addAll(luAssetSet_);

		com.bravivex.portfolioprecision2.Benchmark bm = null;
        // Benchmark holdings are added before the intersection, so they stay in the group even
        // when the account does not hold them.
        if (b != null) {
        	bm = getBenchmark(b.getIdentity(), qual);
            AssetSymbolGroup asg = new AssetSymbolGroup(bm);
            addToRelease(asg);
            as.addAll(asg);
    	}

		// Restricts the term's group to that universe. For example, a group of 10 assets with 7 of
		// them in the account, the lookup set or the benchmark gives a 7-asset group.
		g = getIntersectionGroup(g, as);
		
    	// A benchmark makes this active variance, measured against bm. Multi mode also passes the
    	// qualification's reference size.
    	if (b == null) {
			if (multi){
				apiObj = (com.bravivex.portfolioprecision2.Objective) new VarianceObjective(folio_, g, rm, weight,vo.getFactorWeight(), vo.getSpecificWeight(), rum, qRepository_.getReferenceSize(qual));
			} else {
				apiObj = (com.bravivex.portfolioprecision2.Objective) new VarianceObjective(folio_, g, rm, weight,vo.getFactorWeight(), vo.getSpecificWeight(), rum);
			}
		} else {
			if (multi) {
				apiObj = (com.bravivex.portfolioprecision2.Objective) new ActiveVarianceObjective(folio_, g, bm, rm, weight, vo.getFactorWeight(), vo.getSpecificWeight(), rum, qRepository_.getReferenceSize(qual));
			} else {
				apiObj = (com.bravivex.portfolioprecision2.Objective) new ActiveVarianceObjective(folio_, g, bm, rm, weight, vo.getFactorWeight(), vo.getSpecificWeight(), rum);
			}
		}
        return apiObj;
	}
	
	protected com.bravivex.portfolioprecision2.Objective modelRobustTerm(ObjectiveTerm obj, double weight, boolean multi)
	{
		com.bravivex.portfolioprecision2.Objective apiObj = null;
		RobustTerm ro = (RobustTerm) obj;
		Group g = ro.getAlphaGroup();
		String qual = getQual(ro.getQualification());
		// With no alpha group on the term, the rebalancing's own alpha group is used.
		if (g == null) {
			g = rb_.getAlphaGroup();
		}
		com.bravivex.portfolioprecision2.AssetSet baseSet = this.toAssetSet(this.getAssetSymbolSet(ro.getBaseAssetSet(), qual));  
		// Narrows baseSet in place to robustMasterSet_, so assets outside that set never enter the
		// robust term.
		baseSet.restrictTo(robustMasterSet_);
		AssetSymbolGroup symAlpha = this.getAssetSymbolGroup(g, qual);
		AssetGroup alpha = this.toAssetGroup(symAlpha);
		AlphaUncertaintyModel aum = ro.getAlphaUncertaintyModel();
		Group gp = ro.getBenchmark();
		Benchmark bm = null;
		if (gp != null)
		{
			bm = this.getBenchmark(gp.getIdentity(), qual);
		}
		// The risk model comes from the alpha uncertainty model and the alpha group. aum must be
		// non-null, since getRiskModel is called on it below.
		RiskModel rm = RebalancingBase.getRiskModel(rb_, aum, symAlpha);
		if (multi) {
			// In multi mode this is swapped for the qualification's version of the same model, and
			// that version is what gets recorded and used.
			rm = qRepository_.getRiskModel(rm,qual);
		}
		// Only risk models chosen implicitly, with none set on aum, are recorded. The HashSet
		// keeps one entry per model even when several robust terms resolve to the same one.
		if (aum.getRiskModel() == null) {
			aumRiskModels_.add(rm);
		}
		if (bm != null) {
			// getKappa() must be non-null; it is unboxed directly.
			apiObj = (com.bravivex.portfolioprecision2.Objective) new RobustObjective(folio_, baseSet, alpha, rm, ro.getKappa().doubleValue(), weight, bm);
		} else {
			apiObj = (com.bravivex.portfolioprecision2.Objective) new RobustObjective(folio_, baseSet, alpha, rm, ro.getKappa().doubleValue(), weight);
		}
	    return apiObj;
	}


   protected com.bravivex.portfolioprecision2.Objective  modelFixedChargeTransactionCostTerm(ObjectiveTerm obj, double weight)
   {
       com.bravivex.portfolioprecision2.Objective apiObj = null;
       FixedChargeTransactionCostObjective objective;
       FixedChargeTransactionCostTerm lo = (FixedChargeTransactionCostTerm) obj;
	   String qual = getQual(lo.getQualification());
       ReferencedElement g = lo.getGroup();
       if (g instanceof Group)
       {
           // Without a Side the fixed charge applies to trades in both directions; the buy and
           // sell variants below pass a side.
           objective = new FixedChargeTransactionCostObjective(this.folio_, 
                                           this.toAssetGroup(this.getAssetSymbolGroup((Group) g, qual)),
                                           weight);
       }
       else
       {
           objective = new FixedChargeTransactionCostObjective(this.folio_, 
                                           this.toAssetGroup(this.getAssetSymbolGroup((AssetSet) g, qual)),
                                           weight);
       }
       apiObj = (com.bravivex.portfolioprecision2.Objective) objective;

       return apiObj;
   }


   protected com.bravivex.portfolioprecision2.Objective  modelFixedChargeBuyCostTerm(ObjectiveTerm obj, double weight)
   {
       com.bravivex.portfolioprecision2.Objective apiObj = null;
       FixedChargeTransactionCostObjective objective;
       FixedChargeBuyCostTerm lo = (FixedChargeBuyCostTerm) obj;
	   String qual = getQual(lo.getQualification());
       ReferencedElement g = lo.getGroup();
       if (g instanceof Group)
       {
           objective = new FixedChargeTransactionCostObjective(this.folio_, 
                                           this.toAssetGroup(this.getAssetSymbolGroup((Group) g, qual)),
                                           Side.Buy, weight);
       }
       else
       {
           objective = new FixedChargeTransactionCostObjective(this.folio_, 
                                           this.toAssetGroup(this.getAssetSymbolGroup((AssetSet) g, qual)),
                                           Side.Buy, weight);
       }
       apiObj = (com.bravivex.portfolioprecision2.Objective) objective;

       return apiObj;
   }

   protected com.bravivex.portfolioprecision2.Objective  modelFixedChargeSellCostTerm(ObjectiveTerm obj, double weight)
   {
       com.bravivex.portfolioprecision2.Objective apiObj = null;
       FixedChargeTransactionCostObjective objective;
       FixedChargeSellCostTerm lo = (FixedChargeSellCostTerm) obj;
	   String qual = getQual(lo.getQualification());
       ReferencedElement g = lo.getGroup();
       if (g instanceof Group)
       {
           objective = new FixedChargeTransactionCostObjective(this.folio_, 
                                           this.toAssetGroup(this.getAssetSymbolGroup((Group) g, qual)),
										   Side.Sell, weight);
       }
       else
       {
           objective = new FixedChargeTransactionCostObjective(this.folio_, 
                                           this.toAssetGroup(this.getAssetSymbolGroup((AssetSet) g, qual)),
										   Side.Sell, weight);
       }
       apiObj = (com.bravivex.portfolioprecision2.Objective) objective;

       return apiObj;
   }

}
