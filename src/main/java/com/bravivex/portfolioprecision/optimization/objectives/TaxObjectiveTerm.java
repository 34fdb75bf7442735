package com.bravivex.portfolioprecision.optimization.objectives;

/**
 * This is a tax objective term representing an objective term that interacts with the taxable portfolio or a tax lot.
 * 
 * 
 */
public interface TaxObjectiveTerm {

}
