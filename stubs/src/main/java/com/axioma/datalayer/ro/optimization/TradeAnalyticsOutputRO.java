/* Stand-in for the data platform's library: resource object (JSON DTO) of the optimization service. */
package com.axioma.datalayer.ro.optimization;

import com.axioma.datalayer.ro.optimization.collection.TradeAnalyticsSummaryROSet;

public class TradeAnalyticsOutputRO {
    private final TradeAnalyticsSummaryROSet summary;

    public TradeAnalyticsOutputRO(TradeAnalyticsSummaryROSet summary) {
        this.summary = summary;
    }
}
