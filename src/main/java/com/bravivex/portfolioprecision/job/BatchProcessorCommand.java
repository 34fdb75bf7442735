/*
 * Contract for a parsed batch request: BatchProcessor calls validate, then process, then release.
 */
package com.bravivex.portfolioprecision.job;

public interface BatchProcessorCommand {
	public void validate() throws BatchProcessorException;
	public void process() throws BatchProcessorException;
	public void release();
	public void setAxiomaDataDir(String axiomaDataDir);
	
}
