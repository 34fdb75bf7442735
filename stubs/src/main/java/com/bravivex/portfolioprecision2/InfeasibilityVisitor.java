/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): visitor of the causes of
   infeasibility. */
package com.bravivex.portfolioprecision2;

/**
 * Visitor of the kinds of InfeasibilityExplanation.
 */
public interface InfeasibilityVisitor {

    /**
     * @param i an asset bound that cannot be met
     */
    void visitAssetBound(AssetBoundInfeasibility i);

    /**
     * @param i the budget cannot be met
     */
    void visitBudget(BudgetInfeasibility i);

    /**
     * @param i a constraint bound that cannot be met
     */
    void visitConstraintBound(ConstraintBoundInfeasibility i);

    /**
     * @param i a factor exposure bound that cannot be met
     */
    void visitFactorExposureBound(FactorExposureBoundInfeasibility i);

    /**
     * @param i a wash-sale rule that cannot be met
     */
    void visitWashRuleBound(WashRuleBoundInfeasibility i);
}
