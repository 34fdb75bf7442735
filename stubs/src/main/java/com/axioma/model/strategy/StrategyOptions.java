/* Stand-in for the data platform's library: the flags of a stored strategy. */
package com.axioma.model.strategy;

public class StrategyOptions {
    private final boolean allowGrandfathering;
    private final boolean allowShorting;
    private final boolean allowCrossover;
    private final boolean ignoreRoundLots;
    private final boolean ignoreCompliance;
    private final boolean constraintHierarchyEnabled;

    public StrategyOptions(boolean allowGrandfathering, boolean allowShorting, boolean allowCrossover, boolean ignoreRoundLots,
            boolean ignoreCompliance, boolean constraintHierarchyEnabled) {
        this.allowGrandfathering = allowGrandfathering;
        this.allowShorting = allowShorting;
        this.allowCrossover = allowCrossover;
        this.ignoreRoundLots = ignoreRoundLots;
        this.ignoreCompliance = ignoreCompliance;
        this.constraintHierarchyEnabled = constraintHierarchyEnabled;
    }

    public boolean isAllowGrandfathering() {
        return allowGrandfathering;
    }

    public boolean isAllowShorting() {
        return allowShorting;
    }

    public boolean isAllowCrossover() {
        return allowCrossover;
    }

    public boolean isIgnoreRoundLots() {
        return ignoreRoundLots;
    }

    public boolean isIgnoreCompliance() {
        return ignoreCompliance;
    }

    public boolean isConstraintHierarchyEnabled() {
        return constraintHierarchyEnabled;
    }
}
