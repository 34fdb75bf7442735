/*
 * Builds account reports as a batch-job hook: after each job item that is an Account, it passes
 * the account, the job's identity and report folder, and its stored risk settings to a
 * ReportManager. The risk settings keep their defaults until the setters replace them. The beta
 * group and initial sizes stay null unless set. The CSV/XLS flags, the asset map and cancellation
 * are forwarded straight to the manager rather than stored here, and the pre-processing and
 * end-of-run hooks do nothing.
 */
package com.bravivex.portfolioprecision.job.reports;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.job.BatchJob;
import com.bravivex.portfolioprecision.job.BatchJobContext;
import com.bravivex.portfolioprecision.job.BatchResult;
import com.bravivex.portfolioprecision.job.JobItem;

public class AccountReportContext implements BatchJobContext
{
  private Double riskAversion_ = 1.5;
  private Double alphaFactor_ = 15.0;
  private Double probabilityLevel_ = 0.05;
  private Group betaGroup_;
  private Double initialReferenceSize_;
  private Double initialBenchmarSize_;
  /**
   * The CSV/XLS flags and the asset map live on this manager object. Replacing it through
   * setReportManager drops any of them set earlier, including those set by the constructors.
   */
  private ReportManager reportManager_ = new ReportManager();


  public AccountReportContext()
  {
    reportManager_.setCreateCsv(true);
    reportManager_.setCreateXls(true);
  }
  
  public AccountReportContext(boolean createCsv, boolean createXls)
  {
    reportManager_.setCreateCsv(createCsv);
    reportManager_.setCreateXls(createXls);
  }
  
  @Override
  public void preProcess(BatchJob batchjob, JobItem jobItem)
  {
  }

  @Override
  public void postProcess(BatchJob batchjob, JobItem jobItem, BatchResult batchResult)
  {
    if(jobItem instanceof Account)
    {
      Account account = (Account) jobItem;
      // The timestamp option is read from the batch job on every call, so a change on the job
      // applies to the next account's reports.
      reportManager_.appendTimeStampInReportFileName(batchjob.getPrependTimeStampInReportFileName());
      try
      {
        reportManager_.createAccountReports(batchjob.getIdentity(),
                                            account,
                                            batchjob.getReportDir(),
                                            betaGroup_,
                                            initialReferenceSize_,
                                            initialBenchmarSize_,
                                            riskAversion_,
                                            alphaFactor_,
                                            probabilityLevel_);
      }
      catch (Exception e)
      {
        // The item's status is replaced with the error text and the exception isn't rethrown, so
        // one failing account doesn't stop postProcess calls for later items.
        batchResult.setStatus("Error: " + e.getMessage());
      }
    }
  }

  public void setIdAssetMap(AssetMap idAssetMap)
  {
    reportManager_.setIdAssetMap(idAssetMap);
  }

  @Override
  public void executionDone(BatchJob bj)
  {
  }

  /**
   * @param riskAversion_ the riskAversion to set
   */
  public void setRiskAversion(Double riskAversion_) {
    this.riskAversion_ = riskAversion_;
  }

  @Deprecated
  public void setBetaGroup(Group betaGroup_) {
    this.betaGroup_ = betaGroup_;
  }

  /**
   * @param initialReferenceSize_ the initialReferenceSize to set
   */
  public void setInitialReferenceSize(Double initialReferenceSize_) {
    this.initialReferenceSize_ = initialReferenceSize_;
  }

  /**
   * @param initialBenchmarSize_ the initialBenchmarSize to set
   */
  public void setInitialBenchmarSize(Double initialBenchmarSize_) {
    this.initialBenchmarSize_ = initialBenchmarSize_;
  }

  /**
   * @param reportManager_ the ReportManager to set
   */
  public void setReportManager(ReportManager reportManager_) {
    this.reportManager_ = reportManager_;
  }
  
  /**
   * @param alphaFactor the alphaFactor to set
   */
  public void setAlphaFactor(Double alphaFactor) {
    this.alphaFactor_ = alphaFactor;
  }

  /**
   * @param probabilityLevel the probabilityLevel to set
   */
  public void setProbabilityLevel(Double probabilityLevel) {
    this.probabilityLevel_ = probabilityLevel;
  }

  /**
   * This has the same effect as setIdAssetMap, but is reachable only from subclasses and the
   * package.
   */
  protected void setAssetMapId(AssetMap idAssetMap)
  {
    reportManager_.setIdAssetMap(idAssetMap);
  }

  @Override
  public void executionCancelled()
  {
    // This only flags the manager; how reports already in progress react is up to ReportManager.
    reportManager_.setCancelledByUser(true);
  }

  public void setGenerateCsvReports(boolean generateCsvReports)
  {
    reportManager_.setCreateCsv(generateCsvReports);
  }

  public void setGenerateXlsReports(boolean generateXlsReports)
  {
    reportManager_.setCreateXls(generateXlsReports);
  }
}
