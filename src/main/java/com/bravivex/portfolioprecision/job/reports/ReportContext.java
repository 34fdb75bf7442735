/*
 * Writes rebalancing reports as a batch-job hook, once a Rebalancing item has finished with a
 * usable solution. postProcess maps the result's status text to a RebalancingBase.Status. Only for
 * SolutionFound or RelaxedSolutionFound does it hand the rebalancing, the job's identity and
 * report folder, and the stored risk parameters to a ReportManager. The parameters start at risk
 * aversion 1.5, alpha factor 15.0 and probability level 0.05, and the beta group and initial sizes
 * stay null unless set. The output-format flags, the asset map and cancellation go straight to the
 * manager.
 */
package com.bravivex.portfolioprecision.job.reports;

import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.job.BatchJob;
import com.bravivex.portfolioprecision.job.BatchJobContext;
import com.bravivex.portfolioprecision.job.BatchResult;
import com.bravivex.portfolioprecision.job.JobItem;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingBase;

public class ReportContext implements BatchJobContext
{
  private Double riskAversion_ = 1.5;
  private Double alphaFactor_ = 15.0;
  private Double probabilityLevel_ = 0.05;
  private Group betaGroup_;
  private Double initialReferenceSize_;
  private Double initialBenchmarSize_;
  /**
   * The CSV/XLS flags and the asset map are held by this manager. Calling setReportManager
   * afterwards discards whatever was set on the previous one.
   */
  private ReportManager reportManager_ = new ReportManager();
  
  public ReportContext()
  {
    reportManager_.setCreateCsv(true);
    reportManager_.setCreateXls(true);
  }
 
  public ReportContext(boolean createCsv, boolean createXls)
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
    if(jobItem instanceof Rebalancing)
    {
      // Items whose status isn't a found solution skip reporting entirely, and their status is
      // left untouched.
      boolean solutionFound = wasFoundASolution(batchResult);
      if(solutionFound)
      {
        Rebalancing rebalancing = (Rebalancing) jobItem;
        // The timestamp option is taken from the batch job each time, so every rebalancing uses
        // the job's current setting.
        reportManager_.appendTimeStampInReportFileName(batchjob.getPrependTimeStampInReportFileName());
        try
        {
          reportManager_.createRebalancingReports(batchjob.getIdentity(),
                                                  rebalancing,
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
          // The original status is kept and the error is appended, for example "SolutionFound.
          // Error generating reports: <message>". The exception isn't rethrown.
          String messageString = batchResult.getJobStatus() + ". Error generating reports: " + e.getMessage();
          batchResult.setStatus(messageString);
        }
      }
    }
  }
  
  /**
   * The status string must match an enum constant name exactly, including case. valueOf throws on
   * an unknown name or on null, and that is treated as no solution.
   */
  private boolean wasFoundASolution(BatchResult batchResult)
  {
    try
    {
      RebalancingBase.Status status = RebalancingBase.Status.valueOf(batchResult.getJobStatus());
      return status.equals(RebalancingBase.Status.RelaxedSolutionFound)
            || status.equals(RebalancingBase.Status.SolutionFound);
    }
    catch(Exception e)
    {
      return false;
    }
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

  /**
   * The stored group is passed unchanged to every rebalancing report made afterwards.
   */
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
  
  public void setGenerateCsvReports(boolean generateCsvReports)
  {
    reportManager_.setCreateCsv(generateCsvReports);
  }
  
  public void setGenerateXlsReports(boolean generateXlsReports)
  {
    reportManager_.setCreateXls(generateXlsReports);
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
  
  public void setIdAssetMap(AssetMap idAssetMap)
  {
    reportManager_.setIdAssetMap(idAssetMap);
  }
  
  @Override
  public void executionCancelled()
  {
    reportManager_.setCancelledByUser(true);
  }
}
