/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): the budget cannot be met. */
package com.bravivex.portfolioprecision2;

/**
 * The budget cannot be met (the stand-in reports budgets as constraint bounds).
 */
public class BudgetInfeasibility extends InfeasibilityExplanation {

    BudgetInfeasibility() {
    }

    @Override
    public void accept(InfeasibilityVisitor visitor) {
        visitor.visitBudget(this);
    }
}
