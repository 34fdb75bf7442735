package com.bravivex.portfolioprecision.job;

import java.util.Set;

/**
 * Base interface for all runnable jobs.
 */
public interface AxiomaJob {
	
	/**
	 * Type labels that tell the two kinds of batch job apart.
	 */
	static final String OPTIMIZATION_BATCH_JOB = "Optimization";
	static final String ACCOUNT_BATCH_JOB = "Account";
	
	/**
	 * Runs the <code>AxiomaJob</code>.
	 */
	void execute();
	
	/**
	 * Cancels any pending execution from running.
	 */
	void cancelExecution();
	
    /**
     * Register context for execution callbacks
     * @param context
     */
	void addBatchJobContext(BatchJobContext context);

    /**
     * Times are plain longs; elapsed time is expected to be finish minus start, as in BatchResult.
     */
    long getStartTime();
    long getFinishTime();
    long getElapsedTime();

    void addJobItem(JobItem jobItem);
    void removeJobItem(JobItem jobItem);
    Set<JobItem> getJobItems();
    void removeBatchJobContext(BatchJobContext context);

}
