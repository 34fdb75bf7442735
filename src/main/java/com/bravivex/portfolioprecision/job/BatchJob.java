package com.bravivex.portfolioprecision.job;

import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.utilities.io.AxiomaFilePaths;

import java.util.Date;
import java.util.Map;

/**
 * Base class for batch jobs, with the report output settings shared by all of them.
 */
public abstract class BatchJob extends ReferencedElement implements AxiomaJob {

    /**
     * By default reports go to the standard reports directory, get a time stamp in the file name,
     * and are written as both XLS and CSV. Each of these can be turned off per job.
     */
    private String reportDir_ = AxiomaFilePaths.getDefaultReportsDirStr();
    private boolean timeStamp_ = true;

	private boolean makeXls_ = true;
	private boolean makeCsv_ = true;
    
    /**
     * Main Constructor
     */
    public BatchJob(Workspace ws, String id,
           String desc, Date d) {
        super(ws, id, desc, d);
    }
    
	public abstract Map<JobItem, BatchResult> getBatchResults();
	public abstract BatchResult getBatchResult(JobItem item);
    public abstract void setStartTime(long start); 
    public abstract void setFinishTime(long finish);
    public abstract String getType();

    /**
     * Directory where report files will be serialized. 
     */
    public void setReportDir(String path) {
        // A null or empty path is ignored, so the previous directory stays in effect. Until one is
        // set, that is the default.
        if (path != null && path.length() > 0)
           reportDir_ = path;
    }
    public String getReportDir() {
        return this.reportDir_;
    }
    
    /**
     * Get true if the report file name should be time stamped.
     * @return
     */
    public boolean getPrependTimeStampInReportFileName(){
        return this.timeStamp_;
    }
    
    /**
     * Set true if the report file name should be time stamped
     */
    public void setPrependTimeStampInReportFileName(boolean doPrepend){
        this.timeStamp_ = doPrepend;
    }

	@Override
	public void destroy() {
		super.destroy();
	}

	public boolean getMakeXls() {
		return makeXls_;
	}
	
	public void setMakeXls(boolean makeXls) {
		this.makeXls_ = makeXls;
	}

	public boolean getMakeCsv() {
		return makeCsv_;
	}
	
	public void setMakeCsv(boolean makeCsv) {
		this.makeCsv_ = makeCsv;
	}

}
