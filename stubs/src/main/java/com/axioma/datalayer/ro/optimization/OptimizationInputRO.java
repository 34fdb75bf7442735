/* Stand-in for the data platform's library: resource object (JSON DTO) of the optimization service. */
package com.axioma.datalayer.ro.optimization;

import com.axioma.datalayer.ro.optimization.collection.FlatFileDaoROSet;
import org.joda.time.LocalDate;

public class OptimizationInputRO {
    /** The as-of date, e.g. "2024-01-31". */
    private String date;
    private String baseCurrencyCode;
    private BudgetReferenceSettingsRO budgetReferenceSettings;
    private String defaultPriceGroup;
    private FlatFileDaoROSet flatFileDaos;
    private FlatFileDaoRO itgCostModel;
    private FlatFileDaoRO linearCostModel;
    private Integer numberOfDataRollForwardDays;
    private OutputOptionsRO outputOptions;
    private FlatFileDaoRO piecewiseLinearCostModel;
    private String portfolioName;
    private RebalancingDefaultsRO rebalancingDefaults;
    private RebalancingOptionsRO rebalancingOptions;
    private String returnsStrategyName;
    private FlatFileDaoRO shortfallModel;
    private String strategyFilePath;
    private String strategyName;
    private FlatFileDaoRO weightedClassification;

    public String getBaseCurrencyCode() {
        return baseCurrencyCode;
    }

    public BudgetReferenceSettingsRO getBudgetReferenceSettings() {
        return budgetReferenceSettings;
    }

    public String getDefaultPriceGroup() {
        return defaultPriceGroup;
    }

    public FlatFileDaoROSet getFlatFileDaos() {
        return flatFileDaos;
    }

    public FlatFileDaoRO getItgCostModel() {
        return itgCostModel;
    }

    public FlatFileDaoRO getLinearCostModel() {
        return linearCostModel;
    }

    public Integer getNumberOfDataRollForwardDays() {
        return numberOfDataRollForwardDays;
    }

    public OutputOptionsRO getOutputOptions() {
        return outputOptions;
    }

    public FlatFileDaoRO getPiecewiseLinearCostModel() {
        return piecewiseLinearCostModel;
    }

    public String getPortfolioName() {
        return portfolioName;
    }

    public RebalancingDefaultsRO getRebalancingDefaults() {
        return rebalancingDefaults;
    }

    public RebalancingOptionsRO getRebalancingOptions() {
        return rebalancingOptions;
    }

    public String getReturnsStrategyName() {
        return returnsStrategyName;
    }

    public FlatFileDaoRO getShortfallModel() {
        return shortfallModel;
    }

    public String getStrategyFilePath() {
        return strategyFilePath;
    }

    public String getStrategyName() {
        return strategyName;
    }

    public FlatFileDaoRO getWeightedClassification() {
        return weightedClassification;
    }

    public LocalDate getDate() {
        return date == null ? null : LocalDate.parse(date);
    }
}
