/* Stand-in for the data platform's library: resource object (JSON DTO) of the optimization service. */
package com.axioma.datalayer.ro.optimization;

public class TradeAnalyticsInputRO {
    private Double alphaFactor;
    private Double probabilityLevel;
    private Double riskAversion;
    private Boolean summary;

    public Double getAlphaFactor() {
        return alphaFactor;
    }

    public Double getProbabilityLevel() {
        return probabilityLevel;
    }

    public Double getRiskAversion() {
        return riskAversion;
    }

    public Boolean getSummary() {
        return summary;
    }
}
