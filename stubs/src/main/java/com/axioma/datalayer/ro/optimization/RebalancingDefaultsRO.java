/* Stand-in for the data platform's library: resource object (JSON DTO) of the optimization service. */
package com.axioma.datalayer.ro.optimization;

public class RebalancingDefaultsRO {
    private String alphasName;
    private String benchmarkName;
    private String betasName;
    private String lotSizes;
    private String riskModelName;
    private Integer roundLotSize;
    private String transactionCostModelName;

    public String getAlphasName() {
        return alphasName;
    }

    public String getBenchmarkName() {
        return benchmarkName;
    }

    public String getBetasName() {
        return betasName;
    }

    public String getLotSizes() {
        return lotSizes;
    }

    public String getRiskModelName() {
        return riskModelName;
    }

    public Integer getRoundLotSize() {
        return roundLotSize;
    }

    public String getTransactionCostModelName() {
        return transactionCostModelName;
    }
}
