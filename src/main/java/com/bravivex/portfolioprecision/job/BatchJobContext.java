package com.bravivex.portfolioprecision.job;

/**
 * <code>BatchJobContext</code>s are plugins capable of providing callback
 * methods for the progress of a <code>BatchJob</code>.
 */
public interface BatchJobContext {
	
	/**
	 * Pre-processor method that is called with each item before it is processed.
	 * 
	 * @param batchJob the parent job object
	 * @param currentJobItem the JobItem that will be operated upon.
	 */
    void preProcess(BatchJob batchJob, JobItem currentJobItem);

    /**
     * Post-processor method that is called with the JobItem and its <code>BatchResult</code>.
     * 
     * @param batchJob
     * @param currentJobItem
     * @param result
     */
    void postProcess(BatchJob batchJob, JobItem currentJobItem, BatchResult result);
    
    /**
     * Callback for when a <code>BatchJob</code> is finished executing.
     * @param batchJob
     */
    void executionDone(BatchJob batchJob);
    
    /**
     * Callback called if the execution is cancelled.
     */
    void executionCancelled();
}
