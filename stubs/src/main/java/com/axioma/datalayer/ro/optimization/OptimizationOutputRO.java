/* Stand-in for the data platform's library: resource object (JSON DTO) of the optimization service. */
package com.axioma.datalayer.ro.optimization;

import com.axioma.datalayer.ro.PortfolioRO;
import com.axioma.datalayer.ro.optimization.collection.ConstraintOutputROSet;
import com.axioma.datalayer.ro.optimization.collection.ObjectiveOutputROSet;

public class OptimizationOutputRO {
    private String status;
    private OutputErrorsRO errors;
    private PortfolioRO finalPortfolio;
    private ObjectiveOutputROSet objectives;
    private ConstraintOutputROSet constraints;
    private InfeasibilityCauseRO infeasibility;
    private TradeAnalyticsOutputRO tradeAnalytics;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setErrors(OutputErrorsRO errors) {
        this.errors = errors;
    }

    public void setFinalPortfolio(PortfolioRO finalPortfolio) {
        this.finalPortfolio = finalPortfolio;
    }

    public void setObjectives(ObjectiveOutputROSet objectives) {
        this.objectives = objectives;
    }

    public void setConstraints(ConstraintOutputROSet constraints) {
        this.constraints = constraints;
    }

    public void setInfeasibility(InfeasibilityCauseRO infeasibility) {
        this.infeasibility = infeasibility;
    }

    public void setTradeAnalytics(TradeAnalyticsOutputRO tradeAnalytics) {
        this.tradeAnalytics = tradeAnalytics;
    }
}
