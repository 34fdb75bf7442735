package com.bravivex.portfolioprecision.optimization.objectives;

import com.bravivex.portfolioprecision.AlphaUncertaintyModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.RiskUncertaintyModel;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.Objective;
import com.bravivex.portfolioprecision.optimization.ObjectiveHierarchy;
import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.Strategy;

/**
 * Portfolio Precision objective term utils to be used internally.
 */
public class ObjectiveTermUtils {

	/**
	 * Creates an expected return term, and adds it to the strategy's active objective.
	 * 
	 * @param strategy       Strategy in which the spanning is occurring.
	 * @param objectiveTermId an ID for the objective term
	 * @param alphaGroup     the group of alpha values
	 * @param weight		 the weight of the term
	 */
	public static void createExpectedReturnObjectiveTerm(Strategy strategy, String objectiveTermId, Group alphaGroup, double weight) {
		Objective simpleObjective = strategy.getActiveObjective();
		// The description is null here, while the risk, variance and cost helpers pass the ID as
		// the description.
		ExpectedReturnTerm ero = new ExpectedReturnTerm(strategy, objectiveTermId, null);
		ero.setAlphaGroup(alphaGroup);
		// The term is added to the objective only after its groups are set, so a failing setter
		// leaves the objective unchanged.
		simpleObjective.addObjectiveTerm(ero, weight);
	}
	
	/**
	 * Creates a risk term objective term, and adds it to the strategy's active objective.
	 *
	 * @param strategy	     Strategy in which the spanning is occurring.
	 * @param objectiveTermId an ID for the objective term
	 * @param benchmarkGroup the benchmark group against which to measure risk
	 * @param riskModel      the risk model
	 * @param weight		 the weight of the term
	 */
	public static void createRiskObjectiveTerm(Strategy strategy, String objectiveTermId, Group benchmarkGroup, RiskModel riskModel, double weight) {
		// create term
		Objective simpleObjective = strategy.getActiveObjective();
		RiskTerm rsk = new RiskTerm(strategy, objectiveTermId, objectiveTermId);
		// The benchmark is optional; a null benchmark leaves the term measuring absolute risk
		// against no benchmark group.
		if (benchmarkGroup != null) {
			rsk.setBenchmark(benchmarkGroup);
		}
		// The asset group is always the workspace master set, whatever the caller passes.
		rsk.setGroup(strategy.getWorkspace().getMasterSet());
		rsk.setRiskModel(riskModel);
		
		// Add term to active objective
		simpleObjective.addObjectiveTerm(rsk, weight);
	}
	
	/**
	 * Creates a risk term objective term, and adds it to the strategy's active objective.
	 *
	 * @param strategy	     Strategy in which the spanning is occurring.
	 * @param objectiveTermId an ID for the objective term
	 * @param benchmarkGroup the benchmark group against which to measure risk
	 * @param riskModel      the risk model
	 * @param alphaFactorVol the alpha factor uncertainty
	 * @param weight         weight of the objective term
	 */
	public static void createRiskAlphaFactorObjectiveTerm(Strategy strategy, String objectiveTermId, Group benchmarkGroup, RiskModel riskModel, double alphaFactorVol, double weight) {
		// create term
		Objective simpleObjective = strategy.getActiveObjective();
		RiskTerm rsk = new RiskTerm(strategy, objectiveTermId, objectiveTermId);
		if (benchmarkGroup != null) {
			rsk.setBenchmark(benchmarkGroup);
		}
		// An uncertainty model is attached only for a positive volatility; zero or negative leaves
		// the term without one.
		if (alphaFactorVol > 0.0) {
			// alphaFactorVol is in percent: for 20 the extra factor variance is 0.20 * 0.20 =
			// 0.04.
			RiskUncertaintyModel rum = new RiskUncertaintyModel(strategy.getWorkspace());
			//VAR =  (Alpha-VOL*0.01) ^ 2 
			rum.setExtraFactorVariance((alphaFactorVol/100.0) * (alphaFactorVol/100.0));
			rsk.setRiskUncertaintyModel(rum);
		}
		rsk.setGroup(strategy.getWorkspace().getMasterSet());
		rsk.setRiskModel(riskModel);
		
		// Add term to active objective
		simpleObjective.addObjectiveTerm(rsk, weight);
	}
	
	/**
	 * Creates the variance term and add it to the strategy's active objective.
	 *
	 * @param strategy    		 Strategy in which the spanning is occurring.
	 * @param objectiveTermId an ID for the objective term
	 * @param benchmarkGroup the benchmark group against which to measure risk
	 * @param riskModel 	 the risk model
	 * @param weight		 weight of the objective term
	 */
	public static void createVarianceObjectiveTerm(Strategy strategy, String objectiveTermId, Group benchmarkGroup, RiskModel riskModel, double weight) {
		// create term		
		Objective simpleObjective = strategy.getActiveObjective();
		VarianceTerm var = new VarianceTerm(strategy, objectiveTermId, objectiveTermId);
		var.setGroup(strategy.getWorkspace().getMasterSet());

		if (benchmarkGroup != null) {
			var.setBenchmark(benchmarkGroup);
		}
		var.setRiskModel(riskModel);
		
		// Add term to active objective
		simpleObjective.addObjectiveTerm(var, weight);
	}
	
	/**
	 * Creates the VarianceAlpha term and add it to the strategy's active objective.
	 *
	 * @param strategy    		 Strategy in which the spanning is occurring.
	 * @param objectiveTermId an ID for the objective term
	 * @param benchmarkGroup the benchmark group against which to measure risk
	 * @param riskModel 	 the risk model
	 * @param alphaFactorVol the alpha factor uncertainty
	 * @param weight		 weight of the objective term
	 */
	public static void createVarianceAlphaFactorObjectiveTerm(Strategy strategy, String objectiveTermId, Group benchmarkGroup, RiskModel riskModel, double alphaFactorVol, double weight) {
		// create term
		Objective simpleObjective = strategy.getActiveObjective();
		VarianceTerm var = new VarianceTerm(strategy, objectiveTermId, objectiveTermId);
		var.setGroup(strategy.getWorkspace().getMasterSet());
		if (benchmarkGroup != null) {
			var.setBenchmark(benchmarkGroup);
		}
		// Same percent conversion as the risk term: 5 gives 0.05 * 0.05 = 0.0025 extra factor
		// variance.
		if (alphaFactorVol > 0.0) {
			RiskUncertaintyModel rum = new RiskUncertaintyModel(strategy.getWorkspace());
			//VAR =  (Alpha-VOL*0.01) ^ 2 
			rum.setExtraFactorVariance((alphaFactorVol/100.0) * (alphaFactorVol/100.0));
			var.setRiskUncertaintyModel(rum);
		}
		var.setRiskModel(riskModel);
		
		// Add term to active objective
		simpleObjective.addObjectiveTerm(var, weight);
	}
	
	
	/**
	 * Creates a transaction cost term and add it to the strategy's active objective. 
	 *
	 * @param strategy    		 Strategy in which the spanning is occurring.
	 * @param objectiveTermId an ID for the objective term
	 * @param weight         weight of the objective term
	 */
	public static void createTransactionCostObjectiveTerm(Strategy strategy, String objectiveTermId, double weight) {
		// create term
		Objective simpleObjective = strategy.getActiveObjective();
		TransactionCostTerm tcost = new TransactionCostTerm(strategy, objectiveTermId, objectiveTermId);
		// Transaction costs are always measured over the workspace master set.
		tcost.setBaseAssetSet(strategy.getWorkspace().getMasterSet());
		
		// Add term to active objective
		simpleObjective.addObjectiveTerm(tcost, weight);
	}
	
	/**
	 * Creates a Market Impact term and add it to the strategy's active objective. 
	 * @param strategy    		 Strategy in which the spanning is occurring.
	 * @param objectiveTermId an ID for the objective term
	 * @param buyImpactGroup market impact group for buy impacts
	 * @param sellImpactGroup	market impact group for sell impacts
	 * @param miType market impact type
	 * @param weight weight of objective term.
	 */
	public static void createMarketImpactObjectiveTerm(Strategy strategy, String objectiveTermId, 
														Group buyImpactGroup, Group sellImpactGroup, MarketImpactType miType,
														double weight) {
		// create term
		Objective simpleObjective = strategy.getActiveObjective();
		// The set-group calls throw IllegalStateException for text-unit groups; in that case the
		// term is never added to the objective. Null groups pass here but fail the term's sanity
		// check later.
		MarketImpactTerm mktimpact = new MarketImpactTerm(strategy, objectiveTermId, objectiveTermId);
		mktimpact.setBuyImpactGroup(buyImpactGroup);
		mktimpact.setSellImpactGroup(sellImpactGroup);
		mktimpact.setType(miType);

		// Add term to active objective
		simpleObjective.addObjectiveTerm(mktimpact, weight);
	}	   
    
	/**
	 * Creates a linear short term and add it to the strategy's active objective. 
	 * 
	 * @param strategy    	 Strategy in which the spanning is occurring.
	 * @param objectiveTermId an ID for the objective term
	 * @param shortCost      the group of short costs to be used
	 * @param weight         the weight of the short objective term 
	 */
	public static void createLinearShortObjectiveTerm(Strategy strategy, String objectiveTermId, Group shortCost, double weight) {
		// create term
		Objective simpleObjective = strategy.getActiveObjective();
		// Short cost terms carry no description, only the ID.
		LinearShortTerm shortHold = new LinearShortTerm(strategy, objectiveTermId, null);
		shortHold.setGroup(shortCost);
		
		// Add term to active objective
		simpleObjective.addObjectiveTerm(shortHold, weight);
	}
	
	/**
	 * Creates a linear short sell term and add it to the strategy's active objective. 
	 * @param strategy Strategy in which the spanning is occurring.
	 * @param objectiveTermId an ID for the objective term
	 * @param shortSellCost the group of costs for selling shorts
	 * @param weight the weight of the short objective term
	 *  
	 */
	public static void createLinearShortSellObjectiveTerm(Strategy strategy, String objectiveTermId, Group shortSellCost, double weight) {
		// create term
		Objective simpleObjective = strategy.getActiveObjective();
		LinearShortSellTerm shortSell = new LinearShortSellTerm(strategy, objectiveTermId, null);
		shortSell.setGroup(shortSellCost);

		// Add term to active objective
		simpleObjective.addObjectiveTerm(shortSell, weight);
	}
	
	/**
	 * Creates a robust term and adds it to the strategy's active objective.
	 * 
	 * @param strategy       Strategy in which the spanning is occurring.
	 * @param objectiveTermId an ID for the objective term
	 * @param alphaGroup     the group of alpha values
	 * @param kappa          Robust formulation parameter
	 * @param riskModel      the risk model for the alpha uncertainty model
	 * @param weight         the weight of the term
	 */
	public static void createRobustTerm(Strategy strategy, String objectiveTermId, Group alphaGroup, double kappa,
			RiskModel riskModel, double weight) {
		Objective simpleObjective = strategy.getActiveObjective();
		RobustTerm rt = new RobustTerm(strategy, objectiveTermId, null);
		rt.setAlphaGroup(alphaGroup);
		rt.setKappa(kappa);
		// The alpha uncertainty model is created in plain number units and uses the same risk
		// model the caller supplies.
		AlphaUncertaintyModel aum = new AlphaUncertaintyModel(strategy.getWorkspace(), Unit.NUMBER);
		aum.setRiskModel(riskModel);
		rt.setAlphaUncertaintyModel(aum);
		// The robust term covers the workspace master set.
		rt.setBaseAssetSet(strategy.getWorkspace().getMasterSet());
		simpleObjective.addObjectiveTerm(rt, weight);
	}
	
	/**
	 * Add objective term to the objective hierarchy in the strategy
	 * @param strategy Strategy in which the spanning is occurring.
	 * @param objTerm  Objective Term to be added to the hierarchy
	 * @param priority hierarchy level of the objective term 
	 * @param tol      the tolerance
	 * @param unit     unit to be used
	 */
	private static void setObjectiveHierarchy(Strategy strategy, ObjectiveTerm objTerm, double priority, double tol, int unit) {
		ObjectiveHierarchy hierarchy = strategy.getObjectiveHierarchy();
		// Priority is truncated by the cast, so 2.7 becomes level 2.
		hierarchy.addObjective(objTerm, (int)priority, tol, unit);
		// Adding a level also turns the hierarchy on if it was off.
		if (!hierarchy.isEnabled()) {
			hierarchy.setEnabled(true);
		}
	}
}
