package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.NontaxableHoldings;
import com.bravivex.portfolioprecision.TaxCode;
import com.bravivex.portfolioprecision.TaxableHoldings;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.RebalancingBase.Status;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;
import com.bravivex.portfolioprecision.optimization.constraints.LimitCustomNetTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGrossTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGrossTaxLossesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNetTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNetTaxLossesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTaxLiabilityConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.RobustConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.TaxConstraint;
import com.bravivex.portfolioprecision.optimization.objectives.CustomNetTaxGainsTerm;
import com.bravivex.portfolioprecision.optimization.objectives.RobustTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TaxGainsTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TaxLiabilityTerm;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.ConstraintHierarchy;
import com.bravivex.portfolioprecision2.ObjectiveHierarchy;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.PortfolioException;
import com.bravivex.portfolioprecision2.RiskModel;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

/**
 * The solution(s) for an rebalancing problem.
 * A destroyed solution can be in an undefined state.
 */
public class RebalancingSolution {

	private RebalancingBase rebalancing_;
	private double bestObjectiveBound_;
	private Holdings finalHoldings;
	private double initialObjectiveValue;
	private double finalObjectiveValue;
	private double finalObjectiveValueIncludingPenalty;
	private Holdings initialHoldings;
	private Holdings rawFinalHoldings;
	private double rawFinalObjectiveValue;

	private boolean valid = true;
	
	protected ConMap evaluationConMap_;
	protected Map <ObjectiveTerm, ObjectiveTermValue> evaluationTermMap_;
	
	protected TaxCode taxCode_;
	protected TaxCode.TaxGainLossInfo iTaxGL_;  //initial
	protected TaxCode.TaxGainLossInfo fTaxGL_;  //using finalHoldings after LOT
	protected TaxCode.TaxGainLossInfo rfTaxGL_;  //Using rawFinalHoldings before LOT
	private InfeasibilityExplanation infCause1_;
	private InfeasibilityExplanation infCause2_;
	
	private boolean hasBestObjValue_ = false;

	private Map<String,List<com.bravivex.portfolioprecision2.Constraint>> implicitConMap_;

	// computed attribution maps.
	private Map<DecompositionGroup, Collection<AssetValue>> alphaDecompMap_;
	private Map<DecompositionGroup, Collection<AssetValue>> holdingsDecompMap_;

	// computed alpha and holdings residuals.
	private Collection<AssetValue> alphaResiduals_;
	private Collection<AssetValue> holdingsResiduals_;
	private boolean evaluated_;

	private RebRunInfo rebRunInfo_;
	
	/**
	 * For use by Rebalancing only
	 * @param rb
	 */
	RebalancingSolution(RebalancingBase rb){
		rebalancing_ = rb;
		// The initial holdings are the parent rebalancing's account itself.
		initialHoldings = rb.getAccount();
		finalObjectiveValue = 0.0;
		finalObjectiveValueIncludingPenalty = 0.0;
	}
	
	protected void validityCheck(){
		if (!valid) throw new IllegalStateException("object is invalid");
	}
	
	/**
	 * Gets this solution ready for re-evaluation for another strategy
	 * that is different from one used earlier.
	 * You can't create a solution from one problem setup and use
	 * it to evaluate another problem setup.
	 * 
	 */
	public void reset(){
		// The initial holdings, initial objective value and best bound survive a reset. Only
		// results tied to a strategy are cleared.
		validityCheck();
		evaluationConMap_ = null;
		evaluationTermMap_ = null;
		finalHoldings = null;
		finalObjectiveValue = 0.0;
		fTaxGL_ = null;
		rawFinalHoldings = null;
		rawFinalObjectiveValue = 0.0;
		rfTaxGL_ = null;
		this.infCause1_ = null;
		this.infCause2_ = null;
		evaluated_ = false;
		implicitConMap_ = null;
		resetRebRunInfo();
		resetDecompositionResults();
	}
	
	/**
	 * Resets the solution for usage in a batched process where
	 * this is no longer used for an singular solved solution 
	 */
	public void resetForBatch() {
		validityCheck();
		// Unlike reset(), this clears the maps in place and keeps the final holdings, objective
		// values and decomposition results.
		if(evaluationConMap_ != null) {
			evaluationConMap_.clear();
		}
		if(evaluationTermMap_ != null) {
			evaluationTermMap_.clear();
		}
		
		infCause1_ = null;
		infCause2_ = null;
		if (implicitConMap_ != null) {
			implicitConMap_.clear();
		}
		// Run info is destroyed last, after the maps it may share have been emptied.
		resetRebRunInfo();
	}

    void resetRebRunInfo() {
        if (rebRunInfo_ != null) {
			rebRunInfo_.destroy();
			rebRunInfo_ = null;
		}
    }

	void resetDecompositionResults() {
		alphaDecompMap_ = null;
		holdingsDecompMap_ = null;
		alphaResiduals_ = null;
		holdingsResiduals_ = null;
    }

	public boolean isEvaluated() {
		validityCheck();
		return evaluated_;
	}

	/**
	 * Returns true if the final holdings is not null,
	 * regardless of whether the rebalancing was solved to optimality.
	 * Otherwise, returns false;
	 * 
	 * @return true if final and initial holdings are defined
	 */
	public boolean isSolved(){
		validityCheck();
		return (finalHoldings != null && initialHoldings != null);
	}
	

	
	/**
	 * Returns the initial holdings of the rebalancing attempt
	 * 
	 * @return initial holdings
	 */
	public Holdings getInitialHoldings(){
		validityCheck();
		return initialHoldings;
	}

	/**
	 * Returns the final holdings, if defined.
	 * If LOT was performed, then returned holdings is
	 * the new holdings after LOT
	 * 
	 * @return the final holdings or null, if undefined
	 */
	public Holdings getFinalHoldings(){
		validityCheck();
		return finalHoldings;
	}
	
	/**
	 * get the final share values for an ordered set of assets
	 */
	public double[] getFinalHoldingsShares(String[] symbols) {
		Holdings holdings = getFinalHoldings();
		double[] result = new double[symbols.length];
		Workspace ws = this.getRebalancingBase().getWorkspace();
		for (int i = 0; i < symbols.length; i++)	{
			// A symbol unknown to the workspace yields 0 shares. The final holdings must be set
			// before any known symbol is looked up.
			if (ws.getAsset(symbols[i]) != null) {
				result[i] = holdings.getShares(ws.getAsset(symbols[i]));
			}
		}
		return result;
	}

	/**
	 * Returns the raw final holdings, if defined.
	 * These are the holdings as solved by the optimizer.
	 * Same as the final holdings if LOT was not applied.
	 * 
	 * @return the final holdings or null, if undefined
	 */
	public Holdings getRawFinalHoldings(){
		validityCheck();
		return rawFinalHoldings;
	}
	
	
	/**
	 * Destroys this solution.
	 * The destroyed solution should not be used or its rebalancing run, 
	 * unless it is assigned to another rebalancing.
	 */
	public void destroy(){
		validityCheck();
		// Destruction is allowed only after resetAll() has cleared the parent link. A solution
		// still owned by a rebalancing throws here.
		if (rebalancing_ != null) throw new IllegalStateException("solution must be destroyed by rebalancing");
		initialHoldings = null;
		finalHoldings = null;
		valid = false;
		resetRebRunInfo();
	}
	
	public boolean isValid(){
		return valid;
	}
	
	/**
	 * Sets the new final holdings
	 * 
	 * @param h non-null final holdings to be set
	 * @throws IllegalArgumentException if h does not have the same
	 * 	taxability as the initial holdings
	 */
	public void setFinalHoldings(Holdings h) {
		setFinalHoldings(h,h);		
	}
	
	/**
	 * Sets the new final holdings after LOT and the raw final
	 * holdings.
	 * 
	 * @param raw final holdings
	 * @param h final hodings after LOT
	 * @throws IllegalArgumentException if h does not have the same
	 * 	taxability as the initial holdings
	 */
	public void setFinalHoldings(Holdings raw, Holdings h) {
		validityCheck();
		// Final holdings can be set only once. reset() must clear them before a new result is
		// stored.
		if (isSolved()) throw new UnsupportedOperationException("rebalancing is solved, reset rebalancing first");
		boolean tax = initialHoldings.isTaxable();
		// The later tax evaluation casts final and raw holdings to TaxableHoldings whenever the
		// account is taxable. This check keeps both holdings consistent with that cast.
		if (tax != h.isTaxable() || tax != raw.isTaxable()) throw new IllegalArgumentException("final holdings must have same taxable property as initial holdings");
		// A new holdings object of the initial holdings' type is built from h. When raw and h are
		// the same object, the raw field points at that same copy. evaluate(Strategy) relies on
		// this: it treats rawFinalHoldings == finalHoldings as "no LOT" and reuses one group.
		finalHoldings = tax? new TaxableHoldings(h) : new NontaxableHoldings(h);
		if(h == raw) {
			rawFinalHoldings = finalHoldings;
		} else {
			rawFinalHoldings = tax? new TaxableHoldings(raw) : new NontaxableHoldings(raw);
		}
	}

	
	/**
	 * Sets the initial holdings.
	 * 
	 * @param h non-null initial holdings to be set
	 */
	void setInitialHoldings(Holdings h) {
		validityCheck();
		initialHoldings = h;
	}
	
	/**
	 * Resets everything in this solution, including its parent rebalancing.
	 * Can't be used to evaluate again.
	 * 
	 */
	void resetAll(){
		validityCheck();
		reset();
		// Detaching the parent is what allows destroy() to proceed.
		rebalancing_ = null;
	}

	
	/**
	 * Returns all of the assets that are to be traded to go from the
	 * initial holdings to the final holdings.
	 * Returns an empty set if the rebalancing is not yet solved.
	 * 
	 * @return list of assets to be traded
	 */
	public Collection<Asset> getTradedAssets(){
		validityCheck();
		Collection<Asset> assets = null;
		if (isSolved()){
			assets = getTradedAssets(initialHoldings,finalHoldings);
		} else {
			assets = Collections.emptySet();
		}
		return assets;
	}
	
	/**
	 * Returns all of the assets that either in the initial holdings group or
	 * the final holdings group.
	 * Returns an just the assets in the initial holdings group if the
	 * rebalancing is not yet solved.
	 * 
	 * @return list of assets encountered
	 */
	public Collection<Asset> getInitialFinalAssets(){
		validityCheck();
		Collection<Asset> assets = null;
		if (isSolved()){
			// The sorted set merges both asset collections without duplicates. When the solution
			// is unsolved, the initial holdings' own collection is returned.
			assets = new TreeSet<Asset>(initialHoldings.getAssets());
			assets.addAll(finalHoldings.getAssets());
		} else {
			assets =  initialHoldings.getAssets();
		}
		return assets;
	}

	static public Collection<Asset> getTradedAssets(Holdings initialAcc, Holdings finalAcc){
		Collection<Asset> assets = null;
		// The insertion order is kept: initial assets first, then assets that appear only in the
		// final holdings.
		assets = new LinkedHashSet<Asset>();
		
		Collection<Asset> allAssets = null;
		allAssets = new LinkedHashSet<Asset>(initialAcc.getAssets());
		allAssets.addAll(finalAcc.getAssets());
		
		for (Asset a : allAssets){
			double delta = finalAcc.getShares(a)-initialAcc.getShares(a);
			// Changes too small to count as a holding are not treated as trades.
			if (!Unit.isTinyHolding(delta)){
				assets.add(a);
			}
		}
		return assets;
	}

	public double getSharesTraded(Asset a){
		validityCheck();
		double shares = 0.0;
		if(isSolved()){
			shares = getSharesTraded(initialHoldings, finalHoldings, a);
		}
		return shares;
	}
	public static double getSharesTraded(Holdings initialHoldings, Holdings finalHoldings, Asset a){
		// A positive result is a buy and a negative one a sale. For example, 100 shares initially
		// and 60 finally give -40.
		return finalHoldings.getShares(a)-initialHoldings.getShares(a);		
	}
	
	/**
	 * The value of the objective function at the solution.
	 * Note that if the rebalancing with the given objective function was
	 * not solved to optimality, then you are getting the value
	 * of the objective function at the best solution found, if any.
	 * <p/>
	 * If LOT was applied, then the final objective value will reflect the 
	 * final holdings after LOT. If you want to know the objective for the raw 
	 * final holdings, use {@link #getRawFinalObjectiveValue()}
	 * <p/>
	 * If the rebalancing is not yet solved, returns 0.
	 * 
	 * @return final value
	 */
	public double getFinalObjectiveValue() {
		return finalObjectiveValue;
	}
	
	public double getRawFinalObjectiveValue() {
		return rawFinalObjectiveValue;
	}
	
	
	public double getFinalObjectiveValueIncludingPenalty() {
		return finalObjectiveValueIncludingPenalty;
	}
	
	/**
	 * Gets the reseult of rebalancing for which this solution
	 * was computed.
	 * 
	 * @return the result associated with this solution
	 */
	public RebalancingBase.Status getRebalancingStatus(){
		// The status comes from the run info. It is available only between setRebRunInfo() and the
		// next reset or destroy.
		return rebRunInfo_.status_;
	}
	
	/**
	 * Returns a copy of this object.
	 * 
	 * @return copy of this object
	 */
	public RebalancingSolution makeCopy() {
		// The copy keeps the same parent rebalancing. Its destroy() therefore throws until
		// resetAll() has detached it.
		RebalancingSolution copySol = new RebalancingSolution(rebalancing_);
		this.copyTo(copySol);
		return copySol;
	}
	
	void copyTo(RebalancingSolution copySol) {
		// This is a shallow copy. The evaluation maps, decomposition maps and run info are shared
		// with the original, so clearing or destroying them through one object affects the other.
		copySol.evaluationConMap_ = evaluationConMap_;
		copySol.evaluationTermMap_ = evaluationTermMap_;
		copySol.finalHoldings = finalHoldings;
		copySol.finalObjectiveValue = finalObjectiveValue;
		copySol.fTaxGL_ = fTaxGL_;
		copySol.initialHoldings = initialHoldings;
		copySol.initialObjectiveValue = initialObjectiveValue;
		copySol.iTaxGL_ = iTaxGL_;
		copySol.rawFinalHoldings = rawFinalHoldings;
		copySol.rawFinalObjectiveValue = rawFinalObjectiveValue;
		copySol.finalObjectiveValueIncludingPenalty = finalObjectiveValueIncludingPenalty;
		copySol.rfTaxGL_ = rfTaxGL_;
		copySol.taxCode_ = taxCode_;
		copySol.valid = valid;
		copySol.infCause1_ = infCause1_;
		copySol.infCause2_ = infCause2_;
		copySol.bestObjectiveBound_ = bestObjectiveBound_;
		copySol.hasBestObjValue_ = hasBestObjValue_;
		copySol.evaluated_ = evaluated_;
		copySol.implicitConMap_ = implicitConMap_;
		copySol.alphaDecompMap_ = alphaDecompMap_;
		copySol.holdingsDecompMap_ = holdingsDecompMap_;
		copySol.alphaResiduals_ = alphaResiduals_;
		copySol.holdingsResiduals_ = holdingsResiduals_;
		copySol.rebRunInfo_ = rebRunInfo_;
    }

	/**
	 * Map a copy of the constraint values using the input strategy, mapping on
	 * constraint identities. The Account holdings are preserved.
	 * 
	 * @param strat target strategy
	 * @throws IllegalStateException if a current constraint or objective term
	 *            could not be found in the target strategy.
	 */
	protected void mapToStrategy(Strategy strat) {
		
		ConMap newConMap = new ConMap();
		Map <ObjectiveTerm,ObjectiveTermValue> newTermMap = new HashMap<ObjectiveTerm,ObjectiveTermValue>();

		Account acc = rebalancing_.getAccount();
		
		if (evaluationConMap_ != null) {
			for(Map.Entry <Constraint,List<ConstraintValue>> entry: evaluationConMap_.entrySet()){
				Constraint con = entry.getKey();
				List<ConstraintValue> cvs = entry.getValue();
				// in the case where we need to ensure this, this would
				// allow different constraints types with the same
				// identity
				Constraint newCon = strat.getConstraint(con.getIdentity());
                if (newCon == null && acc instanceof ComplianceAccount) {
                    newCon = ((ComplianceAccount) acc).getConstraint(con.getIdentity());
                }
                if (newCon != null) {
					
					List<ConstraintValue> newCvs = new ArrayList<ConstraintValue>();
					for (ConstraintValue cv:cvs){
						ConstraintValue newCv = (ConstraintValue)cv.clone();
						
						// Only values that point at the old constraint are re-pointed. Values
						// pointing at other entries keep their entry.
						if (newCv.getEntry() == con){
							newCv.setEntry(newCon);
						}
						
						newCvs.add(newCv);
					}
					newConMap.put(newCon,newCvs);
				} else {
					throw new IllegalStateException("Missing constraint in target strategy: " + con.getIdentity());
				}
			}
		} 
		
		if(evaluationTermMap_ != null) {
			for (Entry <ObjectiveTerm, ObjectiveTermValue> entry: evaluationTermMap_.entrySet()) {
				ObjectiveTerm ot = entry.getKey();
				ObjectiveTermValue ov = entry.getValue();
				ObjectiveTerm newOt = strat.getObjectiveTerm(ot.getIdentity());
				
				if (newOt != null) {
					// A fresh term value carries over only the three values and the weight.
					ObjectiveTermValue newOv = new ObjectiveTermValue();
					newOv.setValues(ov.getInitialValue(),ov.getRawFinalValue(),ov.getFinalValue());
					newOv.setWeight(ov.getWeight());
					newTermMap.put(newOt,newOv);
				} else {
					throw new IllegalStateException("Missing objective term in target strategy: " + ot.getIdentity());
				}
			}
		}
		// The maps are swapped only after every entry has mapped. If one throws, the current maps
		// are left untouched.
		evaluationConMap_ = newConMap;
		evaluationTermMap_ = newTermMap;
	}
	
	public void setBestObjectiveBound(double d) {
		this.bestObjectiveBound_= d;
		// Once a bound has been set, the flag stays true. reset() does not clear it.
		hasBestObjValue_ = true;
	}
	
	void setFinalObjectiveValue(double d){
		// Without LOT, the raw and final objectives are the same value.
		finalObjectiveValue = d;
		rawFinalObjectiveValue = d;
	}

	/**
	 * Set the final objective values of the solution for before and after
	 * lot.
	 * @param raw raw objectiveb value
	 * @param lot lot objective value
	 */
	void setFinalObjectiveValue(double raw, double lot) {
		this.finalObjectiveValue = lot;
		this.rawFinalObjectiveValue = raw;
	}
		
	public void setFinalObjectiveValueWithPenalty(double lot){
		finalObjectiveValueIncludingPenalty = lot;
	}
	
	void setConstraintValue(Constraint con, List<ConstraintValue> col){
		if (evaluationConMap_ == null){
			evaluationConMap_ = new ConMap();
		}
		evaluationConMap_.put(con, col);
	}

    void setImplicitConstraintList(String implicitConId, List<com.bravivex.portfolioprecision2.Constraint> col) {
		if(implicitConMap_ == null) {
			this.implicitConMap_ = new LinkedHashMap<>();
		}
		implicitConMap_.put(implicitConId, col);
    }
	
	void setObjectiveTermValue (ObjectiveTerm term, ObjectiveTermValue value){
		if (evaluationTermMap_ == null){
			evaluationTermMap_ = new HashMap <ObjectiveTerm,ObjectiveTermValue> ();
		}
		evaluationTermMap_.put(term, value);
	}
	
	public ObjectiveTermValue getObjectiveTermValue(ObjectiveTerm term) {
        ObjectiveTermValue value = null;
		if(evaluationTermMap_ != null) {
            value = evaluationTermMap_.get(term);
        }
		return value;
	}
	
	public List<ConstraintValue> getConstraintValues(Constraint con){
		validityCheck();
		List<ConstraintValue> value = null;
			if (evaluationConMap_ != null){
				value = evaluationConMap_.get(con);
			}
		// Absent values come back as an empty list, and present ones as a read-only view.
		return ((value==null)? Collections.<ConstraintValue>emptyList():Collections.unmodifiableList(value));
	}

	public List<com.bravivex.portfolioprecision2.Constraint> getImplicitConstraintList(String id) {
		validityCheck();
		List<com.bravivex.portfolioprecision2.Constraint> value = null;
		if(implicitConMap_ != null) {
			value = implicitConMap_.get(id);
		}
		return ((value==null)? Collections.<com.bravivex.portfolioprecision2.Constraint>emptyList():Collections.unmodifiableList(value));
	}


	
	private void evaluateTerms(AssetGroup ih, AssetGroup rfh, AssetGroup fh){
		if (evaluationTermMap_ == null){
			return;
		} 

		double ivalue,fvalue,rvalue;
		
		// The three totals are rebuilt from scratch, overwriting any values set directly by the
		// solver.
		initialObjectiveValue = 0.0;
		finalObjectiveValue = 0.0;
		rawFinalObjectiveValue = 0.0;

		for (Entry<ObjectiveTerm, ObjectiveTermValue> me : evaluationTermMap_.entrySet()){
			ObjectiveTermValue otv = me.getValue();
			// Tax terms are computed from the tax code, while all other terms evaluate themselves
			// against the value groups. Tax terms therefore need taxCode_ and the gain/loss info
			// from updateTaxInfo().
			if(me.getKey() instanceof TaxLiabilityTerm){
				ivalue = taxCode_.computeTaxLiability(iTaxGL_);
				fvalue = taxCode_.computeTaxLiability(fTaxGL_);
				rvalue = taxCode_.computeTaxLiability(rfTaxGL_);
				otv.setValues(ivalue,rvalue,fvalue);
			} else if(me.getKey() instanceof TaxGainsTerm){
				boolean weighted = ((TaxGainsTerm)me.getKey()).isWeighted();
				ivalue = taxCode_.computeTaxGains(iTaxGL_,weighted);
				fvalue = taxCode_.computeTaxGains(fTaxGL_, weighted);
				rvalue = taxCode_.computeTaxGains(rfTaxGL_, weighted);
				otv.setValues(ivalue,rvalue,fvalue);
			} else if (me.getKey() instanceof CustomNetTaxGainsTerm) {
				CustomNetTaxGainsTerm term = (CustomNetTaxGainsTerm) me.getKey();
				ivalue = computeCustomNetTaxGainsInObjective(iTaxGL_, term);
				fvalue = computeCustomNetTaxGainsInObjective(fTaxGL_, term);
				rvalue = computeCustomNetTaxGainsInObjective(rfTaxGL_, term);
				otv.setValues(ivalue, rvalue, fvalue);
			} else{
				otv.evaluateValue(ih, rfh, fh);
			}
			// Each objective value is the weighted sum of its terms. For example, weights 1 and
			// 0.5 with final values 10 and 4 give a final objective of 12.
			initialObjectiveValue += otv.getWeight()* otv.getInitialValue();
			finalObjectiveValue += otv.getWeight()* otv.getFinalValue();
			rawFinalObjectiveValue += otv.getWeight()* otv.getRawFinalValue();
		} 
	}

	/**
	 * Losses enter with a negative sign. For example, long-term gains of 100 at 0.2, long-term
	 * losses of 50 at 0.2 and short-term gains of 40 at 0.35 give 20 - 10 + 14 = 24.
	 */
	private double computeCustomNetTaxGainsInObjective(TaxCode.TaxGainLossInfo gli, CustomNetTaxGainsTerm term) {
		List<Double> list = Lists.newArrayList();
		list.add(gli.getTaxLongTermGains() * term.getLongTermGainTaxRate());
		list.add(-1.0 * gli.getTaxLongTermLosses() * term.getLongTermLossTaxRate());
		list.add(gli.getTaxShortTermGains() * term.getShortTermGainTaxRate());
		list.add(-1.0 * gli.getTaxShortTermLosses() * term.getShortTermLossTaxRate());
		return list.stream().mapToDouble(Double::doubleValue).sum();
	}

	private double computeCustomNetTaxGainsInConstraint(TaxCode.TaxGainLossInfo gli, LimitCustomNetTaxGainsConstraint constraint) {
		List<Double> list = Lists.newArrayList();
		ConstraintProperties propValues = constraint.getProperties(); 
		list.add(multiplyTaxRateWithTaxGainLoss(gli.getTaxLongTermGains(), propValues, ConstraintProperties.Property.LONG_TERM_GAIN_TAXRATE));
		list.add(multiplyTaxRateWithTaxGainLoss(-1.0 * gli.getTaxLongTermLosses(), propValues, ConstraintProperties.Property.LONG_TERM_LOSS_TAXRATE));
		list.add(multiplyTaxRateWithTaxGainLoss(gli.getTaxShortTermGains(), propValues, ConstraintProperties.Property.SHORT_TERM_GAIN_TAXRATE));
		list.add(multiplyTaxRateWithTaxGainLoss(-1.0 * gli.getTaxShortTermLosses(), propValues, ConstraintProperties.Property.SHORT_TERM_LOSS_TAXRATE));
		return list.stream().mapToDouble(Double::doubleValue).sum();
	}

	/**
	 * A missing rate property contributes 0. A present one is parsed from its string form, so a
	 * non-numeric value throws NumberFormatException.
	 */
	private double multiplyTaxRateWithTaxGainLoss(double gainloss, ConstraintProperties propValues, Property property) {
		Object obj = propValues.getProperty(property);
		if(obj != null) {
			return Double.parseDouble(obj.toString()) * gainloss;
		}
		return 0.0;
	}

	private void evaluateConstraints(AssetGroup ih, AssetGroup rfh, AssetGroup fh){
		if (evaluationConMap_ == null){
			return;
		}
		for (Entry <Constraint,List<ConstraintValue>> me : evaluationConMap_.entrySet()){
			List <ConstraintValue> l = me.getValue();
			Constraint keyCon = me.getKey();
			ConstraintProperties cp = null;
			ConstraintValue taxCV = null;
			double ivalue = 0.0;
			double fvalue = 0.0;
			double rvalue = 0.0;
			//default to nominal values
			boolean weighted = true;
			boolean shortTerm = true;
			boolean longTerm = true;
			if(keyCon instanceof TaxConstraint) {
				// A tax constraint keeps its single value as the first list entry. The list must
				// therefore be non-empty for every tax constraint.
				taxCV = l.get(0);
				cp = taxCV.getConstraintProperties();
				// Tax liability ignores the weighted, short-term and long-term flags and always
				// uses the full liability.
				if(!(keyCon instanceof LimitTaxLiabilityConstraint)) {
					Boolean wtd = (Boolean)cp.getProperty(Property.WEIGHTED);
					Boolean includeShortTerm = (Boolean)cp.getProperty(Property.INCLUDE_SHORT_TERM);
					Boolean includeLongTerm = (Boolean)cp.getProperty(Property.INCLUDE_LONG_TERM);
					// When a flag is absent, weighting and both holding terms default to included.
					weighted = (wtd == null)?true:wtd.booleanValue();
					shortTerm = (includeShortTerm == null)?true:includeShortTerm.booleanValue();
					longTerm = (includeLongTerm == null)?true:includeLongTerm.booleanValue();
				}
			}
			if (keyCon instanceof LimitTaxLiabilityConstraint){
				ivalue = taxCode_.computeTaxLiability(iTaxGL_);
				fvalue = taxCode_.computeTaxLiability(fTaxGL_);
				rvalue = taxCode_.computeTaxLiability(rfTaxGL_);
			} else if (keyCon instanceof LimitNetTaxGainsConstraint || keyCon instanceof LimitNetTaxLossesConstraint) {
				ivalue = taxCode_.computeTaxGains(iTaxGL_,weighted,shortTerm,longTerm);
				fvalue = taxCode_.computeTaxGains(fTaxGL_,weighted,shortTerm,longTerm);
				rvalue = taxCode_.computeTaxGains(rfTaxGL_,weighted,shortTerm,longTerm);
				// A net-losses value is the negated net gains. For example, net gains of -300 are
				// reported as 300.
				if(keyCon instanceof LimitNetTaxLossesConstraint) {
					ivalue = -ivalue;
					fvalue = -fvalue;
					rvalue = -rvalue;
				}
			} else if (keyCon instanceof LimitCustomNetTaxGainsConstraint) {
				LimitCustomNetTaxGainsConstraint con = (LimitCustomNetTaxGainsConstraint) keyCon;
				ivalue = computeCustomNetTaxGainsInConstraint(iTaxGL_,con);
				fvalue = computeCustomNetTaxGainsInConstraint(fTaxGL_,con);
				rvalue = computeCustomNetTaxGainsInConstraint(rfTaxGL_,con);
			} else if (keyCon instanceof LimitGrossTaxGainsConstraint) {
				ivalue = taxCode_.computeGrossTaxGains(iTaxGL_,weighted,shortTerm,longTerm);
				fvalue = taxCode_.computeGrossTaxGains(fTaxGL_, weighted, shortTerm,longTerm);
				rvalue = taxCode_.computeGrossTaxGains(rfTaxGL_, weighted, shortTerm,longTerm);		
			} else if (keyCon instanceof LimitGrossTaxLossesConstraint) {
				ivalue = taxCode_.computeGrossTaxLosses(iTaxGL_,weighted,shortTerm,longTerm);
				fvalue = taxCode_.computeGrossTaxLosses(fTaxGL_, weighted, shortTerm,longTerm);
				rvalue = taxCode_.computeGrossTaxLosses(rfTaxGL_, weighted, shortTerm,longTerm);		
			} else if(l != null && l.size()>0){				
				for (ConstraintValue cv : l){
					cv.evaluateValue(ih, rfh, fh);
				}
			} 
			if(keyCon instanceof TaxConstraint) {
				Boolean exg = (Boolean)cp.getProperty(Property.EXCLUDE_CAP_GAINS);
				boolean exgains = (exg == null)?false:exg.booleanValue();
				// Excluding existing gains reports changes relative to the initial state. For
				// example, initial 500, raw 750 and final 800 are stored as 0, 250 and 300.
				if(exgains) {
					taxCV.setValues(0, rvalue-ivalue, fvalue-ivalue);
				} else {
					taxCV.setValues(ivalue, rvalue, fvalue);
				}
			}
		}
	}
	
	void updateTaxInfo(){
		Account account = rebalancing_.getAccount();
		if (account.isTaxable()){
			taxCode_ = rebalancing_.getAccount().getTaxCode();
			iTaxGL_ = account.getInitialRealizedGainsLosses();
			// The cast relies on setFinalHoldings having matched taxability with the initial
			// account. Both final and raw holdings must already be set.
			fTaxGL_ = taxCode_.getRealizedGainsLosses(account, (TaxableHoldings)finalHoldings,rebalancing_.getPriceGroup(), rebalancing_.getDate());
			rfTaxGL_ = taxCode_.getRealizedGainsLosses(account, (TaxableHoldings)rawFinalHoldings,rebalancing_.getPriceGroup(), rebalancing_.getDate());
		} else {
			iTaxGL_ = null;
			fTaxGL_ = null;
			rfTaxGL_ = null;
		} 
	}
	
	/**
	 * Evaluates the constraints and objective terms with the given holdings.
	 * 
	 * @param ih initial holdings
	 * @param rfh raw final holdings
	 * @param fh final holdings
	 */
	protected void evaluate(AssetGroup ih, AssetGroup rfh, AssetGroup fh){
		// Order matters here. Tax gain/loss info must be computed before the constraints and terms
		// read it. It is dropped afterwards, so those two steps cannot be rerun without a new
		// updateTaxInfo().
		updateTaxInfo();
		evaluateConstraints(ih,rfh,fh);
		evaluateTerms(ih,rfh,fh);
		// A solution counts as evaluated only when both the constraint map and the term map exist.
		// An empty map still counts.
		evaluated_ = evaluationConMap_ != null && evaluationTermMap_ != null;
		
		//no longer needed since tax liabilities have been determined.
		iTaxGL_ = null;
		fTaxGL_ = null;
		rfTaxGL_ = null;
	}
	
	/**
	 * Does the Portfolio evaluation for this solution using the already
	 * defined strategy of the associated Rebalancing.
	 * 
	 * @throws IllegalStateException if a robust constraint or objective term fails its sanity check
	 */
	public void evaluate() {
		validityCheck();
		
		//Check for invalid robust terms
		for (Constraint con : rebalancing_.getStrategy().getConstraints()){
			if (con instanceof RobustConstraint){
				try {
					con.sanityCheck();
				} catch (SanityCheckException se){
                    throw new IllegalStateException(se.getMessage() + " for constraint " + con.getIdentity() + ".");
				}
			}
		}
		
		for (ObjectiveTerm objterm : rebalancing_.getStrategy().getObjectiveTerms()){
			if (objterm instanceof RobustTerm){
				try {
					objterm.sanityCheck();
				} catch (SanityCheckException e) {
                    throw new IllegalStateException(e.getMessage() + " for objective term " + objterm.getIdentity() + ".");
				}
			}
		}
				
		evaluate(rebalancing_.getStrategy());
	}

	protected void evaluate(Strategy strat){
		// Both maps are replaced with empty ones before the solved check. An unsolved solution
		// therefore ends up with no constraint or term values, and evaluated_ keeps its previous
		// value.
		this.evaluationConMap_ = new ConMap();
		this.evaluationTermMap_ = new HashMap<ObjectiveTerm,ObjectiveTermValue>();
		PortfolioModeler modeler = new PortfolioModeler(rebalancing_,strat,this);
		AssetGroup holdings = null;
		AssetGroup rawholdings = null;
		AssetGroup iHoldings = null;
		try {
			// The finally block still runs on this early return, so the modeler is always
			// destroyed.
			if (finalHoldings == null) return;
			Portfolio folio = modeler.getPortfolio();
			
			holdings = new AssetGroup();
			Group prices = rebalancing_.getPriceGroup();
			for(AssetValue av : finalHoldings.getHoldings()){
				com.bravivex.portfolioprecision2.Asset a = modeler.getApiAsset(av.getAsset(), true);
				double price = prices.getComposition(av.getAsset());
				// The API group holds market value, not shares. For example, 100 shares at a price
				// of 25 are stored as 2500.
				holdings.put(a,av.getValue()*price);
			}

			rawholdings = holdings;
			// Only distinct raw holdings get their own value group. Otherwise the raw evaluation
			// uses the final group, which holds the same values.
			if(rawFinalHoldings != finalHoldings) {
				rawholdings = new AssetGroup();
				for(AssetValue av : rawFinalHoldings.getHoldings()){
					com.bravivex.portfolioprecision2.Asset a = modeler.getApiAsset(av.getAsset(), true);
					double price = prices.getComposition(av.getAsset());
					rawholdings.put(a,av.getValue()*price);
				}
			}

			iHoldings = folio.getInitialHoldings();

			this.evaluate(iHoldings,rawholdings, holdings);
		} finally {
			if (holdings != null) holdings.release();
			if (rawholdings != null && rawholdings != holdings) rawholdings.release();
			if (iHoldings != null) iHoldings.release();
			// The modeler is destroyed on every path, including when value conversion or
			// evaluation throws.
			modeler.destroy(true);
		}
	}

	/**
	 * Runs the decomposition of the strategy for this solution.
	 * Solves the rebalancing again if no run info is recorded.
	 * 
	 * @throws DecompositionException if the rebalancing is not a Rebalancing
	 *            or is not solved
	 */
	public void doDecomposition() throws DecompositionException {
		validityCheck();
		if(!(rebalancing_ instanceof Rebalancing)) {
            throw new DecompositionException("Decomposition can only be done for Rebalancing");
		}
        String unSolvedMsg = "Decomposition can only be done if rebalancing is solved";
		if(!isSolved()) {
			throw new DecompositionException(unSolvedMsg);
		}

		Strategy stgy = rebalancing_.getStrategy();
		// With no recorded run info, the rebalancing is reset and solved again into this solution
		// to produce it. Any runtime failure there is reported as an unsolved decomposition.
		if(rebRunInfo_ == null) {
			try {
				((Rebalancing)rebalancing_).reset();
				rebalancing_.solve(this);
				if(!isSolved()) {
					throw new DecompositionException(unSolvedMsg);
				}
			} catch(RuntimeException ex) {
				throw new DecompositionException(unSolvedMsg, ex);
			}
		}
        stgy.getDecomposition().doDecomposition(rebalancing_, rebRunInfo_);
	}

	/**
	 * Returns the initial objective value.
	 * 
	 * @return initialObjectiveValue
	 */
	public double getInitialObjectiveValue() {
		validityCheck();
		return initialObjectiveValue;
	}

	
	void setInitialObjectiveValue(double initialObjectiveValue) {
		validityCheck();
		this.initialObjectiveValue = initialObjectiveValue;
	}
	
	void setInfeasibilityCauses(InfeasibilityExplanation cause1, InfeasibilityExplanation cause2) {
		infCause1_ = cause1;
		infCause2_ = cause2;
	}
	
	public InfeasibilityExplanation getInfeasibilityCause1() {
		validityCheck();
		return infCause1_;
	}

	public InfeasibilityExplanation getInfeasibilityCause2() {
		validityCheck();
		return infCause2_;
	}
	
	public boolean hasBestObjectiveBound() {
		validityCheck();
		return hasBestObjValue_;
	}

	public double getBestObjectiveBound() {
		return this.bestObjectiveBound_;
	}

	Constraint getConstraint(com.bravivex.portfolioprecision2.Constraint c) {
		if (evaluationConMap_ != null) {
			return evaluationConMap_.getConstraint(c);
		}
		return null;
	}

	ConstraintValue getConstraintValue(com.bravivex.portfolioprecision2.Constraint c) {
		if (evaluationConMap_ != null) {
			return evaluationConMap_.getConstraintValue(c);
		}
		return null;
	}

	protected static class ConMap {

		private HashMap<Constraint, List<ConstraintValue>> con2cvlist;
		private HashMap<com.bravivex.portfolioprecision2.Constraint,Constraint> apicon2con = new HashMap<>();
		private HashMap<com.bravivex.portfolioprecision2.Constraint,ConstraintValue> apicon2cv = new HashMap<>();
		ConMap() {
			con2cvlist = new HashMap<>();
		}

		/**
		 * Both the main and the supplemental API constraint of each value map back to the same
		 * constraint and value. A later put with the same API constraint overwrites the earlier
		 * mapping.
		 */
		void put(Constraint con, List <ConstraintValue> cvlist) {
			con2cvlist.put(con,cvlist);
			// A null value list is stored as is, and nothing is added to the reverse lookups.
			if (cvlist != null) {
				for (int i = 0; i < cvlist.size(); i++) {
					ConstraintValue cv = cvlist.get(i);
					com.bravivex.portfolioprecision2.Constraint pOptCon = cv.getConstraint();
					if (pOptCon != null) {
						apicon2con.put(pOptCon, con);
						apicon2cv.put(pOptCon, cv);
					}
					pOptCon = cv.getSupplementalConstraint();
					if (pOptCon != null) {
						apicon2con.put(pOptCon, con);
						apicon2cv.put(pOptCon, cv);
					}
				}
			}
		}

		Constraint getConstraint(com.bravivex.portfolioprecision2.Constraint c) {
			return apicon2con.get(c);
		}

		ConstraintValue getConstraintValue(com.bravivex.portfolioprecision2.Constraint c) {
			return apicon2cv.get(c);
		}

		List <ConstraintValue> get(Constraint c) {
			return con2cvlist.get(c);
		}

		Set<Entry<Constraint,List<ConstraintValue>>> entrySet(){
			return con2cvlist.entrySet();
		}

		void clear() {
			apicon2con.clear();
			apicon2cv.clear();
			con2cvlist.clear();
		}
	}

	public RebalancingBase getRebalancingBase() {
		return rebalancing_;
	}

	void setRebRunInfo(RebRunInfo info) {
		// Any earlier run info is destroyed before it is replaced, which releases its API objects.
		// The evaluation maps are handed over by reference, so later clears through this solution
		// are seen by the run info. The implicit map is handed over as a snapshot copy.
		resetRebRunInfo();
		rebRunInfo_ = info;
		Map<String,List<com.bravivex.portfolioprecision2.Constraint>> impMap = new HashMap<>();
		if(this.implicitConMap_ == null) {
			implicitConMap_ = new LinkedHashMap<>();
		}
		impMap.putAll(implicitConMap_);
        rebRunInfo_.setConObjMap(evaluationConMap_, evaluationTermMap_, impMap);
	}

	RebRunInfo getRebRunInfo() {
		return rebRunInfo_;
	}

	public Map<DecompositionGroup, Collection<AssetValue>> getAlphaDecomposition() {
		if(alphaDecompMap_ == null) {
            return Collections.emptyMap();
		}
		return Collections.<DecompositionGroup, Collection<AssetValue>>unmodifiableMap(alphaDecompMap_);
	}

	public Collection<AssetValue> getAlphaDecomposition(DecompositionGroup dg) {
		if(alphaDecompMap_ == null) {
            return Collections.emptySet();
        }
        Collection<AssetValue> assetValues = alphaDecompMap_.get(dg);
        if (assetValues == null) {
            return Collections.emptySet();
        }
		return Collections.<AssetValue>unmodifiableCollection(assetValues);
	}

	public void setAlphaDecomposition(Map<DecompositionGroup, Collection<AssetValue>> alphaDecompMap) {
		// The map is copied, keeping its order, so later changes to the caller's map are not seen.
		alphaDecompMap_ = new LinkedHashMap<>(alphaDecompMap);
	}

	public Map<DecompositionGroup, Collection<AssetValue>> getHoldingsDecomposition() {
		if(holdingsDecompMap_ == null) {
            return Collections.emptyMap();
		}
		return holdingsDecompMap_;
	}

    public Collection<AssetValue> getHoldingsDecomposition(DecompositionGroup dg) {
		if(holdingsDecompMap_ == null) {
            return Collections.emptySet();
        }
        Collection<AssetValue> assetValues = holdingsDecompMap_.get(dg);
        if (assetValues == null) {
            return Collections.emptySet();
        }
		return Collections.<AssetValue>unmodifiableCollection(assetValues);
	}

	public void setHoldingsDecomposition(Map<DecompositionGroup, Collection<AssetValue>> holdingsDecompMap) {
		holdingsDecompMap_ = new LinkedHashMap<>(holdingsDecompMap);
	}

	public Collection<AssetValue> getAlphaResidual() {
		if(alphaResiduals_ == null) {
			return Collections.emptySet();
		}
		return Collections.<AssetValue>unmodifiableCollection(alphaResiduals_);
	}

	public void setAlphaResidual(Collection<AssetValue> alphaResiduals) {
		this.alphaResiduals_ = new ArrayList<>(alphaResiduals);
	}

	public Collection<AssetValue> getHoldingsResidual() {
		if(holdingsResiduals_ == null) {
            return Collections.emptySet();
		}
		return Collections.<AssetValue>unmodifiableCollection(holdingsResiduals_);
	}

	public void setHoldingsResidual(Collection<AssetValue> holdingResiduals) {
		this.holdingsResiduals_ = new ArrayList<>(holdingResiduals);
	}

	/**
	 * Any data needed to record the run info needed to do decomposition.
	 */
	@SuppressFBWarnings
	class RebRunInfo {
		Portfolio folio_;
		Status status_;
		ConstraintHierarchy.Result[] result_;
		ObjectiveHierarchy.Result[] ohResult_;
		Collection<RiskModel> aumRiskModels_;
		Collection<RiskModel> subFactorRiskModels_;
		Map<AssetSet,AssetSymbolSet> ws2apiInternalSets_;
		com.bravivex.portfolioprecision2.Decomposition apiDecomp_;
		PortfolioException decompException_;

		//keep maps of constraints and objective terms
		ConMap infoEvalConMap;
		Map <ObjectiveTerm, ObjectiveTermValue> infoevaluationTermMap;

		private Map<String, List<com.bravivex.portfolioprecision2.Constraint>> infoimplicitmap;

		RebRunInfo(Portfolio folio, Status status, ConstraintHierarchy.Result[] result,
				Collection<RiskModel> aumRiskModels, Collection<RiskModel> subFactorRiskModels,
				Map<AssetSet,AssetSymbolSet> ws2apiInternalSets) {
			folio_ = folio;
			status_ = status;
			result_ = result;
			aumRiskModels_ = aumRiskModels;
			subFactorRiskModels_ = subFactorRiskModels;
			ws2apiInternalSets_ = ws2apiInternalSets;
			// This is built immediately, using the strategy of the outer rebalancing, so that
			// rebalancing must still be attached.
			initAPIDecomp();
		}

		void setConObjMap (ConMap conmap, Map <ObjectiveTerm, ObjectiveTermValue> otmap,
				Map<String, List<com.bravivex.portfolioprecision2.Constraint>> implicitCons) {
			this.infoEvalConMap = conmap;
			this.infoevaluationTermMap = otmap;
			this.infoimplicitmap = implicitCons;
		}

		ConMap getConMap() {
			return this.infoEvalConMap;
		}

		Map <ObjectiveTerm, ObjectiveTermValue> getObjMap() {
			return this.infoevaluationTermMap;
		}

		Map<String, List<com.bravivex.portfolioprecision2.Constraint>> getImplicitMap(){
			return this.infoimplicitmap;
		}

		RebRunInfo(Portfolio folio, Status status, ConstraintHierarchy.Result[] result,
                   ObjectiveHierarchy.Result[] ohResult,
				   Collection<RiskModel> aumRiskModels, Collection<RiskModel> subFactorRiskModels,
				   Map<AssetSet,AssetSymbolSet> ws2apiInternalSets) {
			folio_ = folio;
			status_ = status;
			result_ = result;
			ohResult_ = ohResult;
			aumRiskModels_ = aumRiskModels;
			subFactorRiskModels_ = subFactorRiskModels;
			ws2apiInternalSets_ = ws2apiInternalSets;
			initAPIDecomp();
		}

		void initAPIDecomp(){
			Decomposition decomp = rebalancing_.getStrategy().getDecomposition();
			// When neither alpha nor holdings decomposition is enabled, no API decomposition is
			// created. In that case both apiDecomp_ and decompException_ stay null.
			if(!decomp.isAlphaDecompEnabled() && !decomp.isHoldingsDecompEnabled()) {
				return;
			}

			ConstraintHierarchy.ConstraintState[] cs = null;
			// For a relaxed solution, the decomposition is built on the constraint states of the
			// last hierarchy result. Every other status uses the plain portfolio.
			if(status_ ==  Status.RelaxedSolutionFound) {
				if(result_ != null) {
					int last = result_.length-1;
					cs = result_[last].constraintStates;
				}
			}

			try {
				if(folio_ != null) {
					if(cs == null) {
						apiDecomp_ = new com.bravivex.portfolioprecision2.Decomposition(folio_);
					} else {
						apiDecomp_ = new com.bravivex.portfolioprecision2.Decomposition(folio_, cs);
					}
				}
			} catch (PortfolioException ex) {
				// A failure to build the API decomposition is recorded here and does not
				// propagate. The run info is still created, with apiDecomp_ left null.
				decompException_ = ex;
			}
		}

		/**
		 * Releases the API objects owned by this run info, then nulls every field so that a second
		 * call does nothing.
		 */
		void destroy(){
			if (aumRiskModels_ != null){
				for (RiskModel rm : aumRiskModels_){
					rm.release();
				}
				aumRiskModels_ = null;
			}
			if (subFactorRiskModels_ != null){
				for (RiskModel rm : subFactorRiskModels_){
					rm.release();
				}
				subFactorRiskModels_ = null;
			}
			if (folio_ != null){
				folio_.release();
				folio_ = null;
			}

			if (ws2apiInternalSets_ != null){
				Collection<AssetSymbolSet> asSets = ws2apiInternalSets_.values();
				for (AssetSymbolSet asSet: asSets){
					asSet.release();
				}
				ws2apiInternalSets_ = null;
			}

			if (apiDecomp_ != null) {
				apiDecomp_.release();
				apiDecomp_ = null;
			}

			decompException_ = null;
			status_ = null;
			result_ = null;
			ohResult_ = null;
		}
	}
}
