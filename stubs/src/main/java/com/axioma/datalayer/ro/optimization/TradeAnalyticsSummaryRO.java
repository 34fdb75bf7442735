/* Stand-in for the data platform's library: resource object (JSON DTO) of the optimization service. */
package com.axioma.datalayer.ro.optimization;

public class TradeAnalyticsSummaryRO {
    private final String label;
    private final double initialValue;
    private final double finalValue;
    private final double change;

    public TradeAnalyticsSummaryRO(String label, double initialValue, double finalValue, double change) {
        this.label = label;
        this.initialValue = initialValue;
        this.finalValue = finalValue;
        this.change = change;
    }
}
