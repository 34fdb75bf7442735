/* Stand-in for the data platform's library: resource object (JSON DTO) of the optimization service. */
package com.axioma.datalayer.ro.optimization;

public class OutputOptionsRO {
    private String finalPortfolioName;
    private Boolean keepOnlyLatestTaskInstance;
    private Boolean overwrite;
    private Boolean returnDetailedOutput;
    private Boolean returnFinalPortfolio;
    private TradeAnalyticsInputRO returnTradeAnalytics;
    private Boolean saveWorkspaceWithReference;
    private String tradeListAttributeName;
    private String useMap;
    private String workspaceFileURL;

    public String getFinalPortfolioName() {
        return finalPortfolioName;
    }

    public Boolean getKeepOnlyLatestTaskInstance() {
        return keepOnlyLatestTaskInstance;
    }

    public Boolean getOverwrite() {
        return overwrite;
    }

    public Boolean getReturnDetailedOutput() {
        return returnDetailedOutput;
    }

    public Boolean getReturnFinalPortfolio() {
        return returnFinalPortfolio;
    }

    public TradeAnalyticsInputRO getReturnTradeAnalytics() {
        return returnTradeAnalytics;
    }

    public Boolean getSaveWorkspaceWithReference() {
        return saveWorkspaceWithReference;
    }

    public String getTradeListAttributeName() {
        return tradeListAttributeName;
    }

    public String getUseMap() {
        return useMap;
    }

    public String getWorkspaceFileURL() {
        return workspaceFileURL;
    }
}
