package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.job.BatchJob;
import com.bravivex.portfolioprecision.job.BatchJobContext;
import com.bravivex.portfolioprecision.job.BatchResult;
import com.bravivex.portfolioprecision.job.JobItem;
import com.bravivex.portfolioprecision.optimization.Frontier;
import com.bravivex.portfolioprecision.optimization.FrontierSolution;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingBase;
import com.bravivex.portfolioprecision2.CallBack;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 *	This BatchJob executes a list of rebalancing & frontier jobs.  
 */
public class RebalancingBatchJob extends BatchJob {
	static final Logger log = Logger.getLogger(RebalancingBatchJob.class);
	/** String denoting the type of job */
	public final static String TYPE = "Optimization";

	/** List of rebalancings & frontiers to be executed */
	private Set<JobItem> jobItems_ ;
	/** List of results of jobs after execution */
	private Map<JobItem, BatchResult> jobResults_;
	
	/** Start time of job execution */
	private long startTime_;
	/** Finish time of job execution */
	private long finishTime_;
	
	/** List of {@link BatchJobContext} to apply around each job */
	private LinkedList<BatchJobContext> batchJobContexts_ = new LinkedList<BatchJobContext>();
	/** Callback set on the rebalancing for tracking */
	private RebCallBack callBack;
	
	/**
	 * Constructor
	 * 
	 * @param ws 	Workpace where job is created
	 * @param id	Identity of job object
	 * @param desc 	Description of job object
	 * @param date 	Date to set for job object
	 */
	public RebalancingBatchJob(Workspace ws, String id,
			String desc, Date date) {
		super(ws, id, desc, date);
		jobItems_ = new LinkedHashSet<JobItem>();
		jobResults_ = new LinkedHashMap<JobItem, BatchResult>();
		this.batchJobContexts_ = new LinkedList<BatchJobContext>();
		// Every instance registers itself with the workspace here, including those built through
		// the set-taking constructor.
		ws.addWorkspaceElement(this);

	}
	

	/**
	 * Constructor
	 * 
	 * @param jobs	Set of jobs to be executed in batch
	 * @param ws	Workspace where batch job is created
	 * @param id	Identity of job object
	 * @param desc 	Description of job object
	 * @param date 	Date to set for job object
	 */
	public RebalancingBatchJob(Set<JobItem> jobs, Workspace ws,
			String id, String desc, Date date) {
		this(ws, id, desc, date);
		// The caller's set is used as given, not copied. Its items get no placeholder result and
		// no back-reference here, unlike items added through addJobItem.
		jobItems_ = jobs ;
	}

	
	/**
	 * Returns set of results of job executed
	 * 
	 * @return 	Set of results of job executed
	 */
	@Override
	public Map<JobItem, BatchResult> getBatchResults(){
		return jobResults_ ;
	}
	
	/**
	 * Returns the batch result for given job item
	 * 
	 * @param job JobItem for which to retrieve the result
	 * @return Result of job item
	 */
	@Override
	public BatchResult getBatchResult(JobItem job) {
		// Returns null for an item with no entry. An empty BatchResult is returned only after
		// destroy has nulled the map.
		return jobResults_ != null ? jobResults_.get(job) :
			new BatchResult();
	}

	/**
	 * Returns list of jobs added to batch job for execution
	 * 
	 * @return List of jobs added to batch job for execution
	 */
	@Override
	public Set<JobItem> getJobItems() {
		return jobItems_ ;
	}	
	
	/**
	 * Adds job item to batch job.
	 * @param jobItem Rebalancing or Frontier to add
	 */
	@Override
	public void addJobItem(JobItem jobItem) {
		// A null item fails both instanceof tests, so it is rejected here with
		// IllegalArgumentException.
		if(!(jobItem instanceof Rebalancing || jobItem instanceof Frontier)){
			throw new IllegalArgumentException("JobItem must be a Rebalancing or Frontier");
		}

		validityCheck();

		if(jobItem instanceof Rebalancing) {
			Rebalancing job = (Rebalancing) jobItem;
			// Placeholder result with zero times and a null status, so the item has an entry
			// before execute runs.
			jobResults_.put(jobItem, new BatchResult(
				job.getIdentity(), 0, 0, null));
			// Registers this batch on the item; removeJobItem and destroy undo it.
			job.addReference(this);

		} else {
			Frontier job = (Frontier) jobItem;
			jobResults_.put(jobItem, new BatchResult(
					job.getIdentity(), 0, 0, null));
			job.addReference(this);
		}
		// Set order is execution order; the default LinkedHashSet keeps insertion order.
		jobItems_.add(jobItem);
	}


	/**
	 * Adds batch job item along with pre-existing result to the batch job.
	 * 
	 * @param job JobItem to add to batch
	 * @param result BatchResult object for given JobItem
	 */
	public void addJobWithResult(JobItem job, BatchResult result) {
		// A null job is rejected by addJobItem, and a null result falls back to a placeholder.
		if(job == null || result == null){
			addJobItem(job);
		} else {
			jobResults_.put(job, result);
			jobItems_.add(job);
	
			// Callers must pass a Rebalancing or Frontier; any other type fails with
			// ClassCastException at the cast below.
			if(job instanceof Rebalancing) {
				Rebalancing Rjob = (Rebalancing) job;
				Rjob.addReference(this);
			} else {
				Frontier Fjob = (Frontier) job;
				Fjob.addReference(this);
			}
		}
	}
	
	/**
	 * Removes given jobItem from list of jobs
	 * 
	 * @param jobItem JobItem to remove
	 */
	@Override
	public void removeJobItem(JobItem jobItem) {
		Preconditions.checkNotNull(jobItem, "JobItem cannot be null");
		if(!(jobItem instanceof Rebalancing || jobItem instanceof Frontier)){
			throw new IllegalArgumentException("Can only remove a Rebalancing or Frontier from batch job");
		}
			
		validityCheck();
		if(jobItem instanceof Rebalancing) {
			Rebalancing job = (Rebalancing) jobItem;
			job.removeReference(this);
		}
		else {
			Frontier job = (Frontier) jobItem;
			job.removeReference(this);
		}
			
		jobItems_.remove(jobItem);
		jobResults_.remove(jobItem);
	}

	@Override
	public void execute() {
		setStartTime(System.currentTimeMillis());
		// Earlier results, placeholders included, are dropped. Items not reached after a cancel
		// end up with no entry.
		jobResults_.clear();
		for(JobItem job : jobItems_) {
			if(job instanceof Rebalancing) {
				executeRebalancing((Rebalancing) job);
			} else {
				executeFrontier((Frontier) job);
			}
			// Cancellation is checked only between items. restore clears the flag so that a later
			// execute runs again.
			if(getCallBack().wasCancelledByUser()) {
				getCallBack().restore();
				break;
			}
		}
		// Contexts are told the run is done even after a cancel, before the finish time is
		// recorded.
		executionDone();
		setFinishTime(System.currentTimeMillis());
	}
	

	/**
	 * Every exception is caught, so one failing item never stops the batch. The status stays
	 * InternalError when solve does not return.
	 */
	private void executeRebalancing(Rebalancing rebal) {
		long rebalStart = 0;
		long rebalStop = 0;
		RebalancingBase.Status status = RebalancingBase.Status.InternalError;
		String statusMessage = RebalancingBase.Status.InternalError.toString();
		try {
			log.debug("Solving rebalancing " + rebal.getIdentity()
					+ " for account " + rebal.getAccount().getIdentity());

			preProcess(rebal);
			
			// Taken after preProcess, so the solve time excludes context work. It stays 0 if
			// preProcess throws.
			rebalStart = System.currentTimeMillis();
			// Lets cancelExecution reach the running solve. It is cleared in finally so the item
			// holds no callback afterwards.
			rebal.setCallback(getCallBack());
			rebal.reset();
			status = rebal.solve();
			statusMessage = status.toString();
			log.debug(status);
		} catch (IllegalStateException ise) {
			String errorMessage  = "ERROR: unable to solve rebalancing, exception occurred - " + ise.getMessage();
			log.error(errorMessage);
			statusMessage = errorMessage;
		} catch (IllegalArgumentException iae) {
			String errorMessage  = "ERROR: unable to solve rebalancing, exception occurred - " + iae.getMessage();
			log.error(errorMessage);
			statusMessage = errorMessage;
		} catch (Exception e) {
			String errorMessage  = "ERROR: unable to solve rebalancing, exception occurred - " + e.getMessage();
			log.error(errorMessage);
			statusMessage = errorMessage;
		} finally {
			rebal.setCallback(null);
			rebalStop = System.currentTimeMillis();
			log.debug(status);
		}

		if(status.equals(RebalancingBase.Status.SolutionFound) || status.equals(RebalancingBase.Status.RelaxedSolutionFound))
			log.info( "Rebalancing solution found for " + rebal.getIdentity());
		else
			log.warn( "Rebalancing solution not found for " + rebal.getIdentity());
		
		BatchResult batchResult = new BatchResult(rebal
				.getIdentity(), rebalStart, rebalStop, statusMessage);
		jobResults_.put(rebal, batchResult);
		// Contexts see the solution before resetForBatch clears it.
		postProcess(rebal, batchResult);
		
		rebal.getSolution().resetForBatch();
		// The result's finish time is overwritten to include postProcess and the reset. The stop
		// time passed above marks only the end of the solve.
		batchResult.setFinishTime(System.currentTimeMillis());

	}
	
	private void executeFrontier(Frontier front) {
		long frontStart = 0;
		long frontStop = 0;
		// Empty means no message was set; the finally block turns it into "No Solutions Found".
		String status = "";
		try {
			log.debug("Solving frontier " + front.getIdentity()
					+ " for account " + front.getAccount().getIdentity());

			preProcess(front);

			frontStart = System.currentTimeMillis();
			front.setCallback(getCallBack());
			front.reset();
			front.solve();
			status = front.getSolutions().size() + " Solutions Found";
			log.debug( front.getSolutions().size() + " Solutions Found" );
		} catch (IllegalStateException e) {
			String errorMessage  = "ERROR: unable to solve frontier, exception occurred - " + e.getMessage();
			log.error(errorMessage);
			status = errorMessage;
		} catch (IllegalArgumentException iae) {
			String errorMessage  = "ERROR: unable to solve frontier, exception occurred - " + iae.getMessage();
			log.error(errorMessage);
			status = errorMessage;
		} catch (Exception e) {
			String errorMessage  = "ERROR: unable to solve frontier, exception occurred - " + e.getMessage();
			log.error(errorMessage);
			status = errorMessage;
		} finally {
			front.setCallback(null);
			frontStop = System.currentTimeMillis();
			if(status.equals("")) status = "No Solutions Found";
			log.debug(status);
		}

		BatchResult batchResult = new BatchResult(front.getIdentity(), frontStart,
				frontStop, status);
		jobResults_.put(front, batchResult);
		postProcess(front, batchResult);
		for(FrontierSolution sol : front.getSolutions()) {
			sol.resetForBatch();
		}
		batchResult.setFinishTime(System.currentTimeMillis());
	}
	
	@Override
	public String getType(){
		return TYPE;
	}

	/**
	 * Applies the pre-process operations of any attached BatchJobContexts
	 * 
	 * @param jobItem Pre-processes the jobItem before it's executed
	 */
	private void preProcess(JobItem jobItem) {
		// Contexts run in the order they were added, and null entries are skipped.
		for (BatchJobContext context : batchJobContexts_) {
			if (context != null) {
				context.preProcess(this, jobItem);
			}
		}
	}

	/**
	 * Applies the post-processing operations of any attached BatchJobContexts
	 * 
	 * @param jobItem JobItem which executed
	 * @param batchResult BatchResult of jobItem
	 */
	private void postProcess(JobItem jobItem, BatchResult batchResult) {
		// Reverse order, so the first-added context pre-processes first and post-processes last.
		for (BatchJobContext context : getRevertedBatchJobContextLists()) {
			context.postProcess(this, jobItem, batchResult);
		}
	}
	
	/**
	 * Applies the executionDone operations of any attached BatchJobContexts
	 */
	private void executionDone() {
		for (BatchJobContext context : getRevertedBatchJobContextLists()) {
			context.executionDone(this);
		}
	}
	
	/**
	 * Returns List of BatchJobContexts in it's execution order
	 * @return List of BatchJobContexts in reverse order of how they were added
	 */
	private List<BatchJobContext> getRevertedBatchJobContextLists(){
		// A copy, so reversing leaves the stored order intact.
		List<BatchJobContext> list = new LinkedList<BatchJobContext>(batchJobContexts_);
		Collections.reverse(list);
		return list;
	}
	
	/**
	 * Simple subclass of callback to track cancellations of rebalancing
	 */
	@SuppressFBWarnings
	private static class RebCallBack extends CallBack{
		/** Flag denoting the batch job was cancelled */
		private boolean cancelledByUser_ = false;
		
		public void execute() {
			if(wasCancelledByUser()) {
				abort();
			}
		}
		/**
		 * Synchronized so a flag set by cancelExecution from another thread is seen by the running
		 * batch.
		 */
		public synchronized boolean wasCancelledByUser(){
			return cancelledByUser_;
		}
		public synchronized void cancel() {
			cancelledByUser_ = true;
		}
		public synchronized void restore() {
			cancelledByUser_ = false;
		}
	}

	@Override
	public void cancelExecution() {
		// Copied so a context may remove itself during executionCancelled.
		getCallBack().cancel();
		List<BatchJobContext> batchJobContexts = new ArrayList<BatchJobContext>(batchJobContexts_);
		for (BatchJobContext context : batchJobContexts) {
			context.executionCancelled();
		}
	}


	@Override
	public long getElapsedTime() {
		// Reads 0 before any run. During a run the finish time is still 0 or the previous value,
		// so the result can be negative.
		return getFinishTime() - getStartTime();
	}


	@Override
	public long getFinishTime() {
		return finishTime_;
	}


	@Override
	public long getStartTime() {
		return startTime_;
	}

	@Override
	public void setStartTime(long start) {
		startTime_ = start;
	}
	@Override
	public void setFinishTime(long finish) {
		finishTime_ = finish;
	}
	/**
	 * Created once and reused. A cancel issued before execute stays set until the check after the
	 * first item.
	 */
	private synchronized RebCallBack getCallBack() {
		if (callBack == null)
			callBack = new RebCallBack();
		return callBack;
	}

	/**
	 * Adds a new BatchJobContext
	 * 
	 * @param batchJobContext
	 *            Context to add; null is ignored
	 */
	@Override
	public void addBatchJobContext(BatchJobContext batchJobContext) {
		// Nulls are never stored, so postProcess needs no null check.
		if (batchJobContext != null)
			this.batchJobContexts_.add(batchJobContext);
	}
	
	/**
	 * Removes a BatchJobContext
	 * 
	 * @param batchJobContext
	 *            Context to remove; null is ignored
	 */
	@Override
	public void removeBatchJobContext(BatchJobContext batchJobContext) {
		if (batchJobContext != null)
			this.batchJobContexts_.remove(batchJobContext);
	}

	@Override
	public void destroy() {
		super.destroy();
		
		// Runs after super.destroy succeeds; if that throws, the references on the items stay in
		// place.
		for (JobItem job : jobItems_) {
			if (job instanceof Rebalancing) {
				((Rebalancing)job).removeReference(this);
			} else {
				((Frontier)job).removeReference(this);
			}
		}

		// After this, only getBatchResult tolerates the nulled fields.
		jobItems_ = null;
		jobResults_ = null;
		batchJobContexts_.clear();
	}
}
