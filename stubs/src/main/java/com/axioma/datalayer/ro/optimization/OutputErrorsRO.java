/* Stand-in for the data platform's library: resource object (JSON DTO) of the optimization service. */
package com.axioma.datalayer.ro.optimization;

public class OutputErrorsRO {
    private String processTradeAnalyticsSummary;
    private String saveDetailedOutput;
    private String saveFinalPortfolio;
    private String saveOptimizationTask;
    private String saveTradeList;
    private String saveWorkspace;

    public void setProcessTradeAnalyticsSummary(String message) {
        processTradeAnalyticsSummary = message;
    }

    public void setSaveDetailedOutput(String message) {
        saveDetailedOutput = message;
    }

    public void setSaveFinalPortfolio(String message) {
        saveFinalPortfolio = message;
    }

    public void setSaveOptimizationTask(String message) {
        saveOptimizationTask = message;
    }

    public void setSaveTradeList(String message) {
        saveTradeList = message;
    }

    public void setSaveWorkspace(String message) {
        saveWorkspace = message;
    }
}
