package com.bravivex.portfolioprecision.job;

/**
 * Base class for collecting results from a <code>BatchJob</code>.
 */
public class BatchResult {

	private long startTime_ = 0;
	private long finishTime_ = 0;
	private String status_;
	private String id_;
	
	public BatchResult(String id, long start, long stop, String status) {
		this.id_ = id;
		this.startTime_ = start;
		this.finishTime_ = stop;
		this.status_ = status;
	}
	
	/**
	 * Leaves both times at 0 and the id and status null until they are set.
	 */
	public BatchResult(){}
	
	/**
	 * Uses whatever unit the times were given in. For example, start 1000 and finish 4500 give
	 * 3500. Nothing checks the order, so a result whose finish is still 0 reports a negative
	 * value.
	 */
	public long getElapsedTime() {
		return getFinishTime() - getStartTime();
	}

	/**
	 * @return the finishTime
	 */
	public long getFinishTime() {
		return finishTime_;
	}
	
	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime_;
	}
	/**
	 * @param start the startTime to set
	 */
	public void setStartTime(long start) {
		this.startTime_ = start;
	}

	/**
	 * @param finish the finishTime to set
	 */
	public void setFinishTime(long finish) {
		this.finishTime_ = finish;
	}

	/**
	 * @return the status
	 */
	public String getJobStatus() {
		return status_;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status_ = status;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id_;
	}

}
