package com.bravivex.portfolioprecision;

import java.util.LinkedHashMap;

/**
 * <p> Base class for calculating the risk characteristics of a
 * {@link FactorRiskModel}.
 * 
 * Descendants of this abstract class implement
 * #computeFactorExposures() and #computeSpecificRisk().
 */
public abstract class RiskCharacteristicsCalculator {

    /**
     * Null after the no-argument constructor until setFactorRiskModel is called.
     */
    private FactorRiskModel factorRiskModel_;

    //Constructor-----------------------------------------------------------
    
    public RiskCharacteristicsCalculator(){
    }
    
    /**
     * Constructor.  
     * 
     * @param factorRiskModel {@link FactorRiskModel} to calculate characteristics for
     */
    public RiskCharacteristicsCalculator(FactorRiskModel factorRiskModel) {
        this.factorRiskModel_ = factorRiskModel;
    }

    //Methods---------------------------------------------------------------
    
    protected FactorRiskModel getFactorRiskModel() {
        return factorRiskModel_;
    }

    /**
     * Must be called before getWorkspace or the compute methods when built without a model.
     */
    public void setFactorRiskModel(FactorRiskModel factorRiskModel) {
    	factorRiskModel_ = factorRiskModel;
    }
    
    protected Workspace getWorkspace() {
        // Throws NullPointerException if no model is set.
        return this.factorRiskModel_.getWorkspace();
    }
    
    /**
     * Compute the factor exposures of the risk model
     * 
     * @return Map of factor exposures of the risk model
     */
    public abstract LinkedHashMap<String, Double> computeFactorExposures();
    
    /**
     * Compute specific risk of the risk model
     * 
     * @return specific risk
     */
    public abstract double computeSpecificRisk();

    /**
     * Add risk characteristics as dependents of the appropriate {@link FactorRiskModel} objects
     */
    public abstract void linkFactorRiskModelAsDependent();
         
}
