package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.job.BatchJob;
import com.bravivex.portfolioprecision.job.BatchJobContext;
import com.bravivex.portfolioprecision.job.BatchResult;
import com.bravivex.portfolioprecision.job.JobItem;
import com.bravivex.portfolioprecision2.CallBack;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class AccountBatchJob extends BatchJob {

    final static Logger log = Logger.getLogger(AccountBatchJob.class);

    public static final String TYPE = "Account";

    private Set<JobItem> jobItems_ = new LinkedHashSet<>();
    private Map<JobItem, BatchResult> jobResults_ = new LinkedHashMap<>();
    private long startTime_;
    private long finishTime_;
    private LinkedList<BatchJobContext> batchJobContexts_ = new LinkedList<>();
    private AccountCallBack callBack;

    public AccountBatchJob(Workspace ws, String id, String desc, Date date) {
        super(ws, id, desc, date);
        ws.addWorkspaceElement(this);
    }

    /**
     * Constructs a batch job of the given type. The job items are of the
     * appropriate matching subtype of JobItem.
     *
     * @param jobItems
     *            The collection of JobItems included in this batch job
     *
     * @param ws
     *            The workspace in which to create this object
     *
     * @param id
     *            This batch job's identifier
     *
     * @param desc
     *            This batch job's description
     */
    public AccountBatchJob(Set<JobItem> jobItems, Workspace ws, String id, String desc, Date date) {
        this(ws, id, desc, date);
        // The caller's set is stored as given. Items passed in this way get no placeholder result
        // and no back-reference here.
        jobItems_ = jobItems;
    }

    /**
     * Returns the BatchResult associated with each JobItem included in this
     * batch job (accessed via a Map.Entry object).
     *
     * @return Map of these BatchResult objects
     */
    @Override
    public Map<JobItem, BatchResult> getBatchResults() {
        return jobResults_;
    }

    @Override
    public BatchResult getBatchResult(JobItem job) {
        // After destroy() the results map is null, and a new empty result is returned instead.
        return (jobResults_ != null ? jobResults_.get(job) : new BatchResult());
    }

    /**
     * Returns the JobItems associated with this batch job
     *
     * @return Set of JobItems associated with this batch job
     */
    @Override
    public Set<JobItem> getJobItems() {
        return jobItems_;
    }

    /**
     * Adds a new JobItem to this batch job
     *
     * @param jobItem
     *            The JobItem to be added
     */
    @Override
    public void addJobItem(JobItem jobItem) {
        // The type check comes before validityCheck(), and a null item fails it too. The item gets
        // a placeholder result with zero times and a null status until it is run.
        if (!(jobItem instanceof Account)) {
            throw new IllegalArgumentException("JobItem must be a Account");
        }
        validityCheck();
        Account job = ((Account) jobItem);
        jobResults_.put(jobItem, new BatchResult(job.getIdentity(), 0, 0, null));
        // Add reference from job to batch job
        job.addReference(this);
        jobItems_.add(jobItem);
    }

    public void addJobWithResult(JobItem job, BatchResult result) {
        if (job != null && result != null) {
            jobResults_.put(job, result);
            jobItems_.add(job);
            if (job instanceof Account) {
                Account Ajob = ((Account) job);
                Ajob.addReference(this);
            }
        } else {
            // This runs when the job or the result is null. A null job ends in the
            // IllegalArgumentException, and a null result falls back to the placeholder result.
            addJobItem(job);
        }
    }

    /**
     * Removes a JobItem from this batch job.
     *
     * @param jobItem
     *            JobItem to be removed from the batch job
     */
    @Override
    public void removeJobItem(JobItem jobItem) {
        Preconditions.checkNotNull(jobItem, "JobItem cannot be null");
        if (!(jobItem instanceof Account)) {
            throw new IllegalArgumentException("Can only remove a Account from this batch job");
        }
        validityCheck();
        Account job = (Account) jobItem;
        job.removeReference(this);

        jobItems_.remove(jobItem);
        jobResults_.remove(jobItem);

    }

    /**
     * Executes all of the job items currently in this batch job.
     */
    @Override
    public void execute() {
        // Results are cleared first, so after a cancelled run the accounts that were never reached
        // have no entry at all, not even a placeholder.
        setStartTime(System.currentTimeMillis());
        jobResults_.clear();
        for (JobItem job : jobItems_) {
            executeAccount((Account) job);
            // The flag is checked only after each account, so the account in progress always
            // finishes. Resetting the flag lets the next execute() run from the start.
            if (getCallBack().wasCancelledByUser()) {
                getCallBack().restore();
                break;
            }
        }
        executionDone();
        setFinishTime(System.currentTimeMillis());
    }

    /**
     * Executes the job on the given account.
     *
     * @param accnt
     *            Account on which to execute the job
     */
    private void executeAccount(Account accnt) {
        long accountStart = 0;
        long accountStop = 0;
        String status = "Reports Complete";
        // A failure in any pre-process context is caught here, so one account cannot stop the
        // batch. Its message becomes the status, and post-processing still runs for that account.
        try {
            accountStart = System.currentTimeMillis();
            log.debug("Executing account " + accnt.getIdentity());

            preProcess((accnt));

        } catch (Exception e) {
            log.error("Error executing job on account " + accnt.getIdentity());
            status = "Error: " + e.getMessage();
        }

        BatchResult batchResult = new BatchResult(accnt.getIdentity(), accountStart, accountStop, status);

        jobResults_.put(accnt, batchResult);
        postProcess(accnt, batchResult);
        // This is set after post-processing, so the account's finish time includes the time the
        // contexts spent.
        batchResult.setFinishTime(System.currentTimeMillis());
    }

    /**
     * Return the type of this job. Is equivalent to the return value of the
     * static TYPE field of the derived class.
     *
     * @return String - The job type
     */
    @Override
    public String getType() {
        return TYPE;
    }

    private void preProcess(JobItem jobItem) {
        for (BatchJobContext context : batchJobContexts_) {
            if (context != null)
                context.preProcess(this, jobItem);
        }
    }

    private void postProcess(JobItem jobItem, BatchResult batchResult) {
        // Contexts pre-process in the order they were added and post-process in reverse, so each
        // one wraps the ones added after it, like a stack.
        for (BatchJobContext context : getRevertedBatchJobContextLists()) {
            context.postProcess(this, jobItem, batchResult);
        }
    }

    private void executionDone() {
        for (BatchJobContext context : getRevertedBatchJobContextLists()) {
            context.executionDone(this);
        }
    }

    private List<BatchJobContext> getRevertedBatchJobContextLists() {
        // This works on a copy, so reversing never changes the order of the stored contexts.
        List<BatchJobContext> list = new LinkedList<>(batchJobContexts_);
        Collections.reverse(list);
        return list;
    }

    @SuppressFBWarnings
    private static class AccountCallBack extends CallBack {

        private boolean cancelledByUser_ = false;

        /**
         * Checks the flag that cancel() sets and aborts the callback when it is set.
         */
        @Override
        public void execute() {
            if (cancelledByUser_) {
                abort();
            }
        }

        /**
         * These accessors are synchronized so a cancel() made on another thread is seen by the
         * loop in execute().
         */
        public synchronized boolean wasCancelledByUser() {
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
        getCallBack().cancel();
        // Contexts are told about the cancel at once, while the running account still completes.
        for (BatchJobContext context : batchJobContexts_) {
            context.executionCancelled();
        }
    }

    @Override
    public long getElapsedTime() {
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

    private AccountCallBack getCallBack() {
        if (callBack == null) {
            callBack = new AccountCallBack();
        }
        return callBack;
    }

    @Override
    public void addBatchJobContext(BatchJobContext batchJobContext) {
        // A null context is ignored. Duplicates are allowed and will be called once for each time
        // they were added, and remove drops only the first match.
        if (batchJobContext != null)
            batchJobContexts_.add(batchJobContext);

    }

    @Override
    public void removeBatchJobContext(BatchJobContext batchJobContext) {
        if (batchJobContext != null)
            batchJobContexts_.remove(batchJobContext);
    }

    @Override
    public void destroy() {
        super.destroy();

        // Back-references are removed before the collections are nulled, and after this call the
        // item and result getters return null.
        for (JobItem job : jobItems_) {

            if (job instanceof Account) {
                Account Ajob = ((Account) job);
                Ajob.removeReference(this);
            }
        }

        jobItems_ = null;
        jobResults_ = null;
        batchJobContexts_.clear();

    }
}
