/*
 * Builds report sets for an account, for a rebalancing or for a set of rebalancings, and writes
 * them as CSV and/or XLS files. Each public create method first resets the cancel flag and then
 * builds an ordered list of ReportContentCreator objects. It hands that list to createContent,
 * which asks the filter about each creator, fills one table per accepted creator in a single
 * shared ReportBuffer and collects the creators that finished. The calling method then writes one
 * CSV file per collected creator and, if enabled, one XLS file for the whole buffer. Last, it
 * passes the buffer to the inspectReport hook. The output switches, filter, asset map and
 * file-name creator are plain fields read during each call, so set them before calling a create
 * method.
 */
package com.bravivex.portfolioprecision.job.reports;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.AccountAssetDetailsBenchmarkCompositeReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.AccountAssetDetailsBenchmarkReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.AccountAssetDetailsCompositeReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.AccountAssetDetailsLongShortReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.AccountAssetDetailsReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.AccountRiskDecompositionReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.AccountSummaryReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.AggregateTradesReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.FinalPortfolioAssetDetailsAccountBenchmarkCompositeReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.FinalPortfolioAssetDetailsAccountBenchmarkReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.FinalPortfolioAssetDetailsAccountCompositeReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.FinalPortfolioAssetDetailsAccountReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.FinalPortfolioAssetDetailsLongShortReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.HoldingsRiskDecompositionReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.InitialPortfolioAssetDetailsAccountBenchmarkCompositeReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.InitialPortfolioAssetDetailsAccountBenchmarkReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.InitialPortfolioAssetDetailsAccountCompositeReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.InitialPortfolioAssetDetailsLongShortReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.InitialVsFinalSummaryReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.PortfolioAssetDetailsAccountReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.ReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.ReportName;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.StrategySummaryContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.TradesReportContentCreator;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.filters.IncludeAllIfPossibleReportFilter;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.filters.ReportFilter;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.utilities.reportformatting.LocaleHelper;
import com.bravivex.utilities.reportformatting.ReportBuffer;
import com.bravivex.utilities.reportformatting.ReportTable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Settings are held in plain fields. Only the cancel flag goes through synchronized accessors, so
 * another thread can raise it while a report set is being built.
 */
public class ReportManager {
  static final Logger log = Logger.getLogger(ReportManager.class);
  /**
   * Date-time pattern given to the file-name creator; it uses underscores and dashes rather than
   * spaces and colons, so the stamp it yields can sit inside a file name.
   */
  public static final String DATE_HOUR_TIME_STAMP = "yyyy-MM-dd__HH-mm-ss";
  /**
   * Builds every output path; it is created in the constructor with the time-stamp pattern and
   * changed afterwards only through appendTimeStampInReportFileName.
   */
  private ReportFileNameCreator fileNameCreator_;
  /**
   * Decides for each creator whether its report is built; this default stays until
   * setReportFilter_ replaces it. It is consulted in createContent, and for the aggregate trades
   * report once more before that.
   */
  private ReportFilter reportFilter_   = new IncludeAllIfPossibleReportFilter();
  /**
   * Set to false at the start of each create method. If it turns true while createContent loops,
   * the remaining creators are skipped, but the reports already built are still written out.
   */
  private boolean cancelledByUser_ = false;

  /**
   * CSV output is on and XLS output is off unless the setters change them; with both on, a run
   * gives one CSV file per report plus one workbook.
   */
  private boolean createCsv = true;
  private boolean createXls = false;
  /**
   * Handed to every content creator built here; it stays null until setIdAssetMap is called, and
   * creators get whatever it holds when they are constructed.
   */
  private AssetMap idAssetMap_;

  public ReportManager() {
    fileNameCreator_ = new ReportFileNameCreator(DATE_HOUR_TIME_STAMP);
  }

  /**
   * Create Account report set with prescribed name prefix and suffix.
   * 
   * @param id              name prefix
   * @param account         to be reported
   * @param rootFolder      in which to place reports
   * @param beta            asset risk charteristics
   * @param initialReferenceSize initial reference size, the account's reference size if null
   * @param initialBenchmarkSize initial benchmark size, the account's reference size if null
   * @param riskAversion    future portfolio's residual risk target
   * @param alphaFactor     counter weighting alpha is rebalancing
   * @param probabilityLevel of returns coming in less than the parameter specified.
   * 
   * @throws Exception      various exceptions created by called methods
   */
  @SuppressFBWarnings
  public void  createAccountReports(String id,
                                    Account account,
                                    String rootFolder,
                                    Group beta,
                                    Double initialReferenceSize,
                                    Double initialBenchmarkSize,
                                    Double riskAversion,
                                    Double alphaFactor,
                                    Double probabilityLevel) throws Exception {

    // A null initial reference size falls back to the account's current reference size, e.g. null
    // with an account reference size of 1,000,000 gives 1,000,000.
    initialReferenceSize = initialReferenceSize == null ? account.getReferenceSize() : initialReferenceSize.doubleValue();
    // Here a null benchmark size falls back to the account's reference size, not to the initial
    // reference size just resolved: passing 500,000 and null gives 500,000 and the account's own
    // size. createRebalancingReports resolves it differently.
    initialBenchmarkSize = initialBenchmarkSize == null ? account.getReferenceSize() : initialBenchmarkSize;
    
    try {
      // Clearing the flag first means a cancel left over from an earlier run does not stop this
      // one.
      setCancelledByUser(false);
      List<ReportContentCreator> reportCreators =
        createAccountReportCreators(account, beta, initialReferenceSize, initialBenchmarkSize, riskAversion, alphaFactor, probabilityLevel);

      // createContent fills this with just the creators that passed the filter and built their
      // content without throwing, so the CSV loop writes no file for skipped or failed reports.
      ArrayList<ReportContentCreator> activeCreators = new ArrayList<ReportContentCreator>();
      ReportBuffer reportsContent = createContent(reportCreators, activeCreators);
      if (isCreateCsv()) {
        // create csv
        for (ReportContentCreator reporContentCreator: activeCreators) {
          // Each report gets its own CSV file, named from the prefix, the report's long name, the
          // account identity, the folder and the extension. The short name selects the table that
          // createContent added under that name, and the system list separator is passed along
          // with it.
          reportsContent.emitAsCsvFile(fileNameCreator_.createReportFileName(id,
                                                                             reporContentCreator.getReportName().getName(),
                                                                             account.getIdentity(),
                                                                             rootFolder,
                                                                             "csv"),
                                       reporContentCreator.getReportName().getShortName(),
                                       LocaleHelper.getSystemListSeparator());
        }
      }
      // One workbook is written for the whole buffer, so its name is built from the prefix,
      // identity and folder only, without a report name.
      if (isCreateXls()) {
        // write out single xls file
        String reportFileName = fileNameCreator_.createReportFileName(id,
                                                                      account.getIdentity(),
                                                                      rootFolder,
                                                                      "xls");
        reportsContent.emitAsXlsFile(reportFileName);
      }
      // Reached only after all output has been written; an exception while building creators or
      // emitting files skips the hook.
      inspectReport(reportsContent);
    } catch (Exception e) {
      // The failure is logged with the account identity and then rethrown unchanged, so the caller
      // still receives the original exception.
      log.error("The reports for " + account.getIdentity() + " could not be generated. " + e.getMessage());
      throw e;
    }
  }

  /**
   * hook to inspect the generated reports
   * @param buffer the generated report content
   */
  protected void inspectReport(ReportBuffer buffer) {
  }

  /**
   * Runs the creators in list order and checks the cancel flag before each one. Each accepted
   * creator gets a new table in one buffer, keyed by its short name, and is added to outList only
   * after its createContent returns normally. A filter or creator exception is logged and the loop
   * continues, so one failing report does not stop the rest. A null outList just skips the
   * collecting.
   */
  private ReportBuffer createContent(List<ReportContentCreator> reportCreators, List<ReportContentCreator> outList) {
    ReportBuffer rBuffer = new ReportBuffer();

    for (ReportContentCreator reporContentCreator: reportCreators) {
      // Checked between creators, not during one, so a cancel takes effect only once the running
      // creator has finished.
      if (isCancelledByUser()) {
        break;
      }

      try {
        if (reportFilter_.shouldCreateReport(reporContentCreator)) {
          // The table has to exist in the buffer before the creator writes into it; its short-name
          // key is what the CSV step uses later to pick it.
          ReportTable rTable = rBuffer.addTable(reporContentCreator.getReportName().getShortName(), 1, 2);
          reporContentCreator.createContent(rTable);
          if (outList != null) {
            outList.add(reporContentCreator);
          }
        }
      } catch (Exception e) {
        // The exception is not rethrown; the only trace of the failure for callers is the
        // creator's absence from outList.
        log.error("The report for " + reporContentCreator.getReportName() + " could not be generated" + e.getMessage());
      }
    }
    return rBuffer;
  }

  /**
   * Create Rebalancing report set with prescribed name prefix and suffix.
   * 
   * @param id              name prefix
   * @param rebalancing     to be reported
   * @param rootFolder      in which to place reports
   * @param beta            asset risk charteristics
   * @param initialReferenceSize initial reference size, the account's reference size if null
   * @param initialBenchmarkSize initial benchmark size, the initial reference size if null
   * @param riskAversion    future portfolio's residual risk target
   * @param alphaFactor     counter weighting alpha is rebalancing
   * @param probabilityLevel of returns coming in less than the parameter specified.
   * 
   * @throws Exception      various exceptions created by called methods
   */
  @SuppressFBWarnings
  public void createRebalancingReports(String Id,
                                       Rebalancing rebalancing,
                                       String rootFolder,
                                       Group beta,
                                       Double initialReferenceSize,
                                       Double initialBenchmarkSize,
                                       Double riskAversion,
                                       Double alphaFactor,
                                       Double probabilityLevel) throws Exception {
    try {
      setCancelledByUser(false);

      initialReferenceSize = initialReferenceSize == null ? rebalancing.getAccount().getReferenceSize() : initialReferenceSize.doubleValue();
      // Here a null benchmark size follows the initial reference size after that size's own
      // default is applied. Null and null give the account's reference size for both, while
      // 500,000 and null give 500,000 for both.
      initialBenchmarkSize = initialBenchmarkSize == null ? initialReferenceSize : initialBenchmarkSize;
      
      // The list order decides the order in which creators run and their tables are added to the
      // buffer.
      List<ReportContentCreator> reportCreators =
        createRebalancingReportCreators(rebalancing, beta, initialReferenceSize, initialBenchmarkSize, riskAversion, alphaFactor, probabilityLevel);
      
      ArrayList<ReportContentCreator> activeCreators = new ArrayList<ReportContentCreator>();
      ReportBuffer reportsContent = createContent(reportCreators, activeCreators);
      if (isCreateCsv()) {
        // create csv
        for (ReportContentCreator reporContentCreator: activeCreators) {
          // Same per-report CSV naming as for accounts, except that the rebalancing's identity
          // takes the place of the account identity.
          reportsContent.emitAsCsvFile(fileNameCreator_.createReportFileName(Id,
                                                                             reporContentCreator.getReportName().getName(),
                                                                             rebalancing.getIdentity(),
                                                                             rootFolder,
                                                                             "csv"),
                                       reporContentCreator.getReportName().getShortName(),
                                       LocaleHelper.getSystemListSeparator());
        }
      }
      if (isCreateXls()) {
        // write out single xls file
        String reportFileName = fileNameCreator_.createReportFileName(Id,
                                                                      rebalancing.getIdentity(),
                                                                      rootFolder,
                                                                      "xls");
        reportsContent.emitAsXlsFile(reportFileName);
      }
      inspectReport(reportsContent);
    } catch (Exception e) {
      log.error("The reports for " + rebalancing.getIdentity() + " could not be generated" + e.getMessage());
      throw e;
    }
  }
  
  /**
   * Builds one aggregated trades report across all given rebalancings, which the creator receives
   * in the set's insertion order. An empty set produces nothing: no files and no inspectReport
   * call. Both file names here carry the report's long name and no identity.
   */
  public void createAggregatedTradesReport(String id, 
                                           LinkedHashSet<Rebalancing> rebalancings, 
                                           String rootFolder) throws Exception {
    try {
      setCancelledByUser(false);
      
      if (!rebalancings.isEmpty()) {
        List <ReportContentCreator> list = new ArrayList<ReportContentCreator>();
        ArrayList<ReportContentCreator> activeCreators = new ArrayList<ReportContentCreator>();
        ReportContentCreator contentCreator = new AggregateTradesReportContentCreator(rebalancings, idAssetMap_);
        list.add(contentCreator);
        // The filter is asked here and again inside createContent. If it rejects the creator,
        // nothing is written and inspectReport is not called.
        if (reportFilter_.shouldCreateReport(contentCreator)) {
          ReportBuffer content = createContent(list, activeCreators);
          // activeCreators stays empty when the creator threw inside createContent; then no file
          // is written, but the buffer still reaches inspectReport.
          if (activeCreators.size() > 0) {
            if (isCreateCsv()) {
              String reportFileName = fileNameCreator_.createReportFileName(id, contentCreator.getReportName().getName(), rootFolder, "csv");
              content.emitAsCsvFile(reportFileName, contentCreator.getReportName().getShortName(), LocaleHelper.getSystemListSeparator());
            }
            if (isCreateXls()) {
              // write out single xls file
              String reportFileName = fileNameCreator_.createReportFileName(id, contentCreator.getReportName().getName(), rootFolder, "xls");
              content.emitAsXlsFile(reportFileName);
            }
          }
          inspectReport(content);
        }
      }
    } catch (Exception e) {
      log.error("The Aggregate Trades report could not be generated"+ e.getMessage());
      throw e;
    }
  }

  /**
   * Builds the seven account report creators, all given the same arguments; their order here is
   * the order in which createContent runs them and adds their tables.
   */
  private List <ReportContentCreator> createAccountReportCreators(Account account,
                                                                  Group  beta,
                                                                  Double initialReferenceSize,
                                                                  Double initialBenchmarSize,
                                                                  Double  riskAversion,
                                                                  Double  alphaFactor,
                                                                  Double probabilityLevel) {
    List <ReportContentCreator> accountReportCreators = new  ArrayList <ReportContentCreator>();
    accountReportCreators.add(new AccountSummaryReportContentCreator(account, beta, initialReferenceSize, initialBenchmarSize, riskAversion, alphaFactor, probabilityLevel, idAssetMap_));
    accountReportCreators.add(new AccountRiskDecompositionReportContentCreator(account, beta, initialReferenceSize, initialBenchmarSize, riskAversion, alphaFactor, probabilityLevel, idAssetMap_));
    accountReportCreators.add(new AccountAssetDetailsReportContentCreator(account, beta, initialReferenceSize, initialBenchmarSize, riskAversion, alphaFactor, probabilityLevel, idAssetMap_));
    accountReportCreators.add(
      new AccountAssetDetailsBenchmarkReportContentCreator(
        account, beta, initialReferenceSize, initialBenchmarSize, riskAversion, 
        alphaFactor, probabilityLevel, idAssetMap_));
    accountReportCreators.add(
      new AccountAssetDetailsCompositeReportContentCreator(
        account, beta, initialReferenceSize, initialBenchmarSize, riskAversion, 
        alphaFactor, probabilityLevel, idAssetMap_));
    accountReportCreators.add(
      new AccountAssetDetailsBenchmarkCompositeReportContentCreator(
        account, beta, initialReferenceSize, initialBenchmarSize, riskAversion, 
        alphaFactor, probabilityLevel, idAssetMap_));
    accountReportCreators.add(
      new AccountAssetDetailsLongShortReportContentCreator(
        account, beta, initialReferenceSize, initialBenchmarSize, riskAversion, 
        alphaFactor, probabilityLevel, idAssetMap_));
    return accountReportCreators;
  }

  /**
   * Builds fifteen creators in a fixed order. They are the initial-versus-final summary, the
   * INITIAL risk decomposition and five initial asset-detail creators, then trades. After those
   * come the FINAL risk decomposition, five final asset-detail creators and the strategy summary.
   */
  private List <ReportContentCreator> createRebalancingReportCreators(Rebalancing rebalancing,
                                                                      Group beta,
                                                                      Double initialReferenceSize,
                                                                      Double initialBenchmarkSize,
                                                                      Double riskAversion,
                                                                      Double alphaFactor,
                                                                      Double probabilityLevel) {
    List <ReportContentCreator> rebalancingReportCreators = new ArrayList <ReportContentCreator>();

    rebalancingReportCreators.add(new InitialVsFinalSummaryReportContentCreator(rebalancing, beta, initialReferenceSize, initialBenchmarkSize, riskAversion, alphaFactor, probabilityLevel, idAssetMap_));

    // This creator takes its arguments in a different order from the others, with the two initial
    // sizes last; the same class serves initial and final holdings, selected by the HoldingsType
    // value.
    rebalancingReportCreators.add(
      new HoldingsRiskDecompositionReportContentCreator(
        HoldingsRiskDecompositionReportContentCreator.HoldingsType.INITIAL,
        rebalancing, 
        beta, 
        riskAversion, 
        alphaFactor, 
        probabilityLevel, 
        idAssetMap_, 
        initialReferenceSize, 
        initialBenchmarkSize));
    
    // The initial account-level details use the generic creator with an explicit long and short
    // name; the short one becomes the table key and the CSV table selector.
    ReportName reportName = new ReportName("Initial Portfolio Asset Details - Account", "Init Asset Det - Acc");
    rebalancingReportCreators.add(
      new PortfolioAssetDetailsAccountReportContentCreator(
        reportName,
        rebalancing, 
        beta, 
        initialReferenceSize, 
        initialBenchmarkSize, 
        riskAversion,
        idAssetMap_));
    rebalancingReportCreators.add(
      new InitialPortfolioAssetDetailsAccountBenchmarkReportContentCreator(
        rebalancing,
        beta, 
        initialReferenceSize, 
        initialBenchmarkSize, 
        riskAversion,
        idAssetMap_));
    rebalancingReportCreators.add(
      new InitialPortfolioAssetDetailsAccountCompositeReportContentCreator(
        rebalancing,
        beta, 
        initialReferenceSize, 
        initialBenchmarkSize, 
        riskAversion, 
        idAssetMap_));
    rebalancingReportCreators.add(
      new InitialPortfolioAssetDetailsAccountBenchmarkCompositeReportContentCreator(
        rebalancing,
        beta, 
        initialReferenceSize, 
        initialBenchmarkSize, 
        riskAversion, 
        idAssetMap_));
    rebalancingReportCreators.add(
      new InitialPortfolioAssetDetailsLongShortReportContentCreator(
        rebalancing,
        beta, 
        initialReferenceSize, 
        initialBenchmarkSize, 
        riskAversion, 
        idAssetMap_));
    rebalancingReportCreators.add(
      new TradesReportContentCreator(
        rebalancing, 
        beta, 
        initialReferenceSize, 
        initialBenchmarkSize, 
        riskAversion,
        idAssetMap_));
    rebalancingReportCreators.add(
      new HoldingsRiskDecompositionReportContentCreator(
        HoldingsRiskDecompositionReportContentCreator.HoldingsType.FINAL,
        rebalancing, 
        beta,
        riskAversion,
        alphaFactor,
        probabilityLevel,
        idAssetMap_, 
        initialReferenceSize, 
        initialBenchmarkSize));
    
    
    // The final asset-detail creators get neither initial size, nor the alpha factor or
    // probability level, only beta, risk aversion and the asset map.
    rebalancingReportCreators.add(
      new FinalPortfolioAssetDetailsAccountReportContentCreator(
        rebalancing,
        beta,  
        riskAversion,
        idAssetMap_));
    rebalancingReportCreators.add(
      new FinalPortfolioAssetDetailsAccountBenchmarkReportContentCreator(
        rebalancing,
        beta,  
        riskAversion,
        idAssetMap_));
    rebalancingReportCreators.add(
      new FinalPortfolioAssetDetailsAccountCompositeReportContentCreator(
        rebalancing,
        beta,  
        riskAversion,
        idAssetMap_));
    rebalancingReportCreators.add(
      new FinalPortfolioAssetDetailsAccountBenchmarkCompositeReportContentCreator(
        rebalancing,
        beta,
        riskAversion,
        idAssetMap_));
    rebalancingReportCreators.add(
      new FinalPortfolioAssetDetailsLongShortReportContentCreator(
        rebalancing,
        beta,  
        riskAversion,
        idAssetMap_));

    // The strategy summary is built from the rebalancing and its strategy alone, without beta,
    // sizes or the asset map.
    rebalancingReportCreators.add(new StrategySummaryContentCreator(rebalancing, rebalancing.getStrategy()));

    return rebalancingReportCreators;
 }

  /**
   * Passes the stamp pattern to the file-name creator when true and null when false, for the names
   * built by later create calls.
   */
  public void appendTimeStampInReportFileName(boolean doAppend) {
    if (doAppend) {
      fileNameCreator_.appendTimeStampInReportFileName(DATE_HOUR_TIME_STAMP);
    }
    else {
      fileNameCreator_.appendTimeStampInReportFileName(null);
    }
  }

  public AssetMap getIdAssetMap() {
    return idAssetMap_;
  }

  /**
   * Takes effect only for creators constructed after this call, since the map is handed to each
   * creator when it is built.
   */
  public void setIdAssetMap(AssetMap idAssetMap) {
    this.idAssetMap_ = idAssetMap;
  }

  /**
   * Replaces the default IncludeAllIfPossibleReportFilter for later filter checks.
   */
  public void setReportFilter_(ReportFilter reportFilter) {
    reportFilter_ = reportFilter;
  }

  public boolean isCreateCsv() {
    return createCsv;
  }

  public void setCreateCsv(boolean createCsv) {
    this.createCsv = createCsv;
  }

  public boolean isCreateXls() {
    return createXls;
  }

  public void setCreateXls(boolean createXls) {
    this.createXls = createXls;
  }

  /**
   * Synchronized so that a cancel set from another thread is seen by the loop in createContent.
   */
  public synchronized boolean isCancelledByUser() {
    return cancelledByUser_;
  }

  /**
   * Setting true stops the current createContent loop before its next creator; each create method
   * sets it back to false when it starts.
   */
  public synchronized void setCancelledByUser(boolean cancelledByUser) {
    cancelledByUser_ = cancelledByUser;
  }
}
