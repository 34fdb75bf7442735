/*
 * Converts a tree of infeasibility explanations from the portfolioprecision2 types into this
 * package's InfeasibilityExplanation types. It does this by visiting each node with this object
 * and then recursing over the node's causes. Each visit method leaves its result in cause_, and
 * convertCause reads that field right after accept. The constructor chosen fixes the mode: single
 * solution, multi solution or multi-period solution. The multi and multi-period modes use the
 * QualificationRepository to map qualified symbols and risk models back to unqualified ones, and
 * they attach a qualification string. Assets found through RebalancingBase are cached in assets_
 * across calls until clearCache is called.
 */
package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.BudgetInfeasibility;
import com.bravivex.portfolioprecision2.FactorExposure;
import com.bravivex.portfolioprecision2.FactorRiskModel;
import com.bravivex.portfolioprecision2.Interval;
import com.bravivex.portfolioprecision2.RiskModel;
import com.bravivex.portfolioprecision2.SimpleConstraint;

import java.util.Hashtable;

class InfeasibilityCauseConverter implements com.bravivex.portfolioprecision2.InfeasibilityVisitor {
    private final RebalancingBase rb_;
    /**
     * Only the solution field that matches the constructor used is set; the other two stay null.
     */
    private RebalancingSolution solution_;
    private MultiRebalancingSolution msolution_;
    private MultiPeriodRebalancingSolution mpsolution_;
    private InfeasibilityExplanation cause_;
    /**
     * Cache of assets found in RebalancingBase. In the multi modes it is keyed by the unqualified
     * symbol, so qualified copies that map to the same unqualified symbol share one entry.
     */
    private final Hashtable<AssetSymbol,Asset> assets_;
    /**
     * isMulti and isMultiPeriod are never both true; when both are false the converter is in
     * single-solution mode.
     */
    private boolean isMulti = false;
    private boolean isMultiPeriod = false;
    /**
     * Set only by the multi and multi-period constructors.
     */
    private QualificationRepository qualRepo_;
    
    InfeasibilityCauseConverter(RebalancingBase rb, RebalancingSolution solution) {
        rb_ = rb;
        solution_ = solution;
        assets_ = new Hashtable<AssetSymbol,Asset>();
    }
    
    InfeasibilityCauseConverter(RebalancingBase rb, MultiRebalancingSolution solution, QualificationRepository qR) {
        rb_ = rb;
        msolution_ = solution;
        assets_ = new Hashtable<AssetSymbol,Asset>();
        qualRepo_ = qR;
        isMulti = true;

    }
    InfeasibilityCauseConverter(RebalancingBase rb, MultiPeriodRebalancingSolution solution, QualificationRepository qR) {
        rb_ = rb;
        mpsolution_ = solution;
        assets_ = new Hashtable<AssetSymbol,Asset>();
        qualRepo_ = qR;
        isMultiPeriod = true;        
    }
    
    InfeasibilityExplanation convertCause(com.bravivex.portfolioprecision2.InfeasibilityExplanation poptCause) {
        // Reset first so that a visit which sets nothing returns null instead of the previous
        // node's result.
        cause_ = null;
        InfeasibilityExplanation myCause = null;
        if (poptCause != null) {
            poptCause.accept(this);
            // Captured before the loop, because converting each child reuses cause_ and overwrites
            // it.
            myCause = cause_;
            
            // Children are converted depth first and attached in the order the source node lists
            // them.
            for (com.bravivex.portfolioprecision2.InfeasibilityExplanation obj : poptCause.getCauses())
                myCause.addCause(convertCause(obj));
        }
        
        return myCause;
    }
    
    private AssetSymbol getUnqualifiedAssetSymbol(AssetSymbol as) {
    	return qualRepo_.getUnqualifiedAssetSymbol(as);
    }
    
    private String getQualificationOfAsset(com.bravivex.portfolioprecision2.Asset asset) {
    	return qualRepo_.getQualifier(asset);
    }

    @Override
    public void visitAssetBound(com.bravivex.portfolioprecision2.AssetBoundInfeasibility i) {
        com.bravivex.portfolioprecision2.Asset a = i.getAsset();
        Interval interval = i.getInterval();
        AssetSymbol as = a.getAssetSymbol();
        
        // The solver asset symbol carries a qualification in these modes, so it is unqualified
        // before the cache and RebalancingBase lookup.
        if(isMulti  || isMultiPeriod) {
        	as= getUnqualifiedAssetSymbol(a.getAssetSymbol());
        }
        
        Asset asset = assets_.get(as);
        if (asset == null) {
            asset = RebalancingBase.findAsset(rb_, as);
            assets_.put(as, asset);
        }
        
        // The qualification comes from the original qualified asset a, not from the unqualified
        // one used for the lookup.
        if(!isMulti  && !isMultiPeriod)
        	cause_= new AssetBoundInfeasibility(asset, interval.getLower(), interval.getUpper());
        else
        	cause_= new AssetBoundInfeasibility(asset, interval.getLower(), interval.getUpper(),getQualificationOfAsset(a));
    }

    @Override
    public void visitBudget(BudgetInfeasibility i) {
        // A budget infeasibility is not expected here; with assertions enabled, reaching this
        // throws AssertionError.
        assert false;
    }

    @Override
    public void visitConstraintBound(com.bravivex.portfolioprecision2.ConstraintBoundInfeasibility i) {
        com.bravivex.portfolioprecision2.Constraint c = i.getConstraint();
        Interval interval = i.getInterval();
        // Only the multi mode checks for a null mapping and falls back to definition constraints;
        // the other two modes pass the mapped constraint through as it is.
        if(isMulti) {
        	Constraint medusaCon = msolution_.getConstraint(c);
        	if (medusaCon != null) {
	        	// Defaults to empty when the constraint has neither a compliance account nor a
	        	// group; an account takes precedence over a group.
	        	String qualification = ""; 
	        	if(medusaCon.getComplianceAccount() != null) {
	        		qualification = medusaCon.getComplianceAccount().getIdentity();
	        	} else if(medusaCon.getComplianceAccountGroup() != null) {
	        		qualification = medusaCon.getComplianceAccountGroup().getIdentity();
	        	}	        	        	
		        cause_= new ConstraintBoundInfeasibility(medusaCon,msolution_.getConstraintValue(c), interval.getLower(), interval.getUpper(), qualification);
        	} else {
        		// Not a normal constraint-- possibly a Definition Constraint
        		visitDefinitionConstraintBound(c);
        	}
        }
        else if(isMultiPeriod)
        	cause_ = new ConstraintBoundInfeasibility(mpsolution_.getConstraint(c),
        			mpsolution_.getConstraintValue(c), 
        			interval.getLower(), 
        			interval.getUpper());
        else
        	cause_ = new ConstraintBoundInfeasibility(solution_.getConstraint(c),
        			solution_.getConstraintValue(c),
        			interval.getLower(), 
        			interval.getUpper());
        
    }

    @Override
    public void visitFactorExposureBound(com.bravivex.portfolioprecision2.FactorExposureBoundInfeasibility i) {
        FactorExposure fe = i.getFactorExposure();
        Interval interval = i.getInterval();
        FactorRiskModel pOptFrm = fe.getFactorRiskModel();

	    // Starts from the solver model's name and, in the multi modes, switches to the unqualified
	    // model's name only when the repository returns one.
	    String factorRiskModelName = pOptFrm.getName();
    	
    	if (isMulti || isMultiPeriod) {
    		RiskModel unQualRm = qualRepo_.getUnqualifiedRiskModel(pOptFrm);
    		if(unQualRm != null)
    			factorRiskModelName = unQualRm.getName();
        }
        
        // The factor name is resolved through the solver model and then used to find the matching
        // RiskfactorGroup in the workspace model.
        String factorName = pOptFrm.getFactorName( fe.getFactor() );
        // Requires the workspace model under that name to be a FactorRiskModel, or the cast throws
        // ClassCastException.
        com.bravivex.portfolioprecision.FactorRiskModel frm =
            (com.bravivex.portfolioprecision.FactorRiskModel) rb_.getWorkspace().getRiskModel(factorRiskModelName);
       

        RiskfactorGroup rfg = frm.getRiskfactorGroup(factorName);
        
        if(!isMulti && !isMultiPeriod)
        	cause_ = new FactorExposureBoundInfeasibility(rfg, interval.getLower(),interval.getUpper());
        else{
        	String qualifier = qualRepo_.getQualifier(pOptFrm);
        	// A missing qualifier is passed on as an empty string.
        	if(qualifier == null) qualifier="";
        	cause_ = new FactorExposureBoundInfeasibility(rfg, interval.getLower(),interval.getUpper(),qualifier);
        }
    }

    @Override
    public void visitWashRuleBound(com.bravivex.portfolioprecision2.WashRuleBoundInfeasibility i) {
        // Resolves the asset the same way as visitAssetBound, but the result carries no interval.
        com.bravivex.portfolioprecision2.Asset a = i.getAsset();
        AssetSymbol as = a.getAssetSymbol();
        
        if(isMulti  || isMultiPeriod) {
        	as= getUnqualifiedAssetSymbol(a.getAssetSymbol());
        }
        
        Asset asset = assets_.get(as);
        if (asset == null) {
            asset = RebalancingBase.findAsset(rb_, as);
            assets_.put(as, asset);
        }
        
        if(!isMulti  && !isMultiPeriod)
        	cause_ = new WashRuleBoundInfeasibility(asset);
        else
        	cause_= new WashRuleBoundInfeasibility(asset, getQualificationOfAsset(a));  
    }

	/**
	 * Sets cause_ only for a SimpleConstraint that has a definition asset in the repository;
	 * otherwise cause_ is left unchanged.
	 */
	public void visitDefinitionConstraintBound(
			com.bravivex.portfolioprecision2.Constraint c) {		
				
		// Only expected to visit Definition Constraints for simple constraints.
		if(c instanceof SimpleConstraint && qualRepo_.getDefinitionConAsset((SimpleConstraint) c) != null) {
			com.bravivex.portfolioprecision2.Asset a = qualRepo_.getDefinitionConAsset((SimpleConstraint) c);
			AssetSymbol as = getUnqualifiedAssetSymbol(a.getAssetSymbol());
			// Looks the asset up by ID in the workspace directly and bypasses the assets_ cache.
			Asset asset = rb_.getWorkspace().getAsset(as.getID());
			
			cause_ = 
				new DefinitionConstraintInfeasibility(
						asset, qualRepo_.getDefinitionConQualification((SimpleConstraint) c));
		}
		
	}
    
    /**
     * Empties the asset cache, so later lookups go back to RebalancingBase.
     */
    void clearCache() {
        if (assets_ != null)
            assets_.clear();
    }
}
