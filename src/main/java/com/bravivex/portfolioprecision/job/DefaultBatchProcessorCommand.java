/*
 * Runs the batch jobs stored in a workspace file, driven by settings placed through the setters.
 * process opens the workspace (first copying the file to a time-stamped backup, then loading it
 * with a resolved date and data-directory parameters), adds classification attributes, and runs
 * either every batch job or only the ids collected from addJobId and the optional config file.
 * Each job gets report contexts and the round-lot cash flag before it runs, and its timings are
 * logged afterwards. The workspace is then written back over its input file. The expected order is
 * the setters, then validate, then process, then release, which destroys the workspace that
 * process left in ws_.
 */
package com.bravivex.portfolioprecision.job;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.RebalancingBatchJob;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dao.ClassificationAttributeHelper;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOParameters;
import com.bravivex.portfolioprecision.io.xml.WorkspaceReader;
import com.bravivex.portfolioprecision.io.xml.WorkspaceWriter;
import com.bravivex.portfolioprecision.job.processorcommand.CommandUtils;
import com.bravivex.portfolioprecision.job.reports.AccountReportContext;
import com.bravivex.portfolioprecision.job.reports.ReportContext;
import com.bravivex.portfolioprecision.optimization.Frontier;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

public class DefaultBatchProcessorCommand implements BatchProcessorCommand {
    private Logger log;

    /**
     * Set only by process and destroyed by release; it stays null if opening the workspace fails.
     */
    private Workspace ws_;

    private String wsFileName_;

    private String configFileName_;

    private boolean reports_;

    /**
     * Insertion order is kept and duplicate ids are dropped, so each id runs once, in the order it
     * was first added by addJobId or processConfig.
     */
    private Set<String> jobIds_ = new LinkedHashSet<String>();

    /**
     * When true, jobIds_ is ignored and every batch job in the workspace runs.
     */
    private boolean all_;

    private String axiomaDataDir_;

    private String assetMapId_;

    private String date_;

    /**
     * Copied onto every Rebalancing and Frontier item just before its batch job executes.
     */
    private boolean useCashForRoundLot_ = false;

    public DefaultBatchProcessorCommand(Logger logger) {
        log = logger;
    }

    /**
     * Any exception while loading destroys whatever the reader built and is rethrown, so the
     * caller never receives a half-loaded workspace.
     */
    private Workspace openWorkspace(String file) throws Exception {
        log.info("Opening workspace: " + file);

        // This only logs problems; the backup step below throws an IOException for the same
        // missing, non-file or unreadable cases.
        validateWorkspaceFile(file);

        WorkspaceReader wsr = new WorkspaceReader();

        try {

            // The copy is taken before loading, so it holds the file as it was before process
            // overwrites it.
            backupWorkspace(file);

            ProcessingInfo pi = new ProcessingInfo();
            
            Date workspaceDate = CommandUtils.getWorkspaceDateToBeUsed(date_, axiomaDataDir_ , file, wsr, null, log);

            // A null date leaves the reader's own workspace date unchanged.
            if (workspaceDate != null) {
                wsr.setWorkspaceDate(workspaceDate);
            }

            Properties parameters = getAxDataParameters();
            DAOParameters.appendDateParameters(workspaceDate, parameters);

            // When there is neither a data directory nor date parameters, the overload without
            // substitution parameters is used.
            if (parameters.size() > 0) {
                wsr.loadWorkspace(new File(file).toURI().toURL(), pi, parameters);
            } else {
                wsr.loadWorkspace(new File(file).toURI().toURL(), pi);
            }

            // Load errors are only logged while the reader still produced a workspace. Only a
            // missing workspace becomes an XML_ERROR, and the catch below logs it again and
            // rethrows it.
            if (pi.getErrors() > 0) {
                log.error(pi.getErrors() + " in workspace " + file + " " + pi.getLogMessage());

                if (wsr.getWorkspace() == null) {
                    throw new BatchProcessorException(pi.getErrors() + " in workspace " + file + " " + pi.getLogMessage(),
                            BatchProcessorException.XML_ERROR);
                }
            }
        } catch (Exception e) {
            log.error("Error opening workspace: " + e.getMessage());
            Workspace w = wsr.getWorkspace();
            destroyWorkspace(w);
            throw e;
        }

        return wsr.getWorkspace();
    }

    @Override
    public void process() throws BatchProcessorException {
        try {
            // Failures while opening or adding classification attributes are all wrapped as
            // DATA_ERROR with the original cause.
            ws_ = openWorkspace(wsFileName_);
            ClassificationAttributeHelper caHelper = new ClassificationAttributeHelper(ws_);
            caHelper.createClassificationAttributesFromTopLevelMetagroups();
        } catch (Exception e) {
            log.error("Error processing batch: " + e.getMessage());
            throw new BatchProcessorException(e.getMessage(), BatchProcessorException.DATA_ERROR, e);
        }
        // Ids from the config file join any ids already added, but they are used only when all_ is
        // false.
        if (configFileName_ != null) {
            processConfig(configFileName_);
        }
        if (all_) {
            for (BatchJob bj : ws_.getBatchJobs()) {
                log.info("Processing: " + bj.getIdentity());

                // A null map is only logged, and the report contexts then receive null.
                AssetMap idAssetMap = getIdAssetMap();

                if ( idAssetMap == null ) {
                    if ( assetMapId_ == null ) {
                        log.info( "Asset Map not specified. Using default: AxiomaId" );
                    } else {
                        log.info( "Asset Map \"" + assetMapId_ + "\" was not found. Using default: AxiomaId" );
                    }
                }

                // Optimization jobs get a report context only when reports were requested; Account
                // jobs always get one.
                if (reports_ && bj.getType().equals("Optimization")) {
                    ReportContext reportContext = new ReportContext(bj.getMakeCsv(), bj.getMakeXls());

                    reportContext.setIdAssetMap(idAssetMap);

                    bj.addBatchJobContext(reportContext);
                }

                if (bj.getType().equals("Account")) {
                    AccountReportContext accountReportContext = new AccountReportContext(bj.getMakeCsv(), bj.getMakeXls());

                    accountReportContext.setIdAssetMap(idAssetMap);

                    bj.addBatchJobContext(accountReportContext);
                }

                if (bj instanceof RebalancingBatchJob) {
                    for (JobItem jobItem : ((RebalancingBatchJob) bj).getJobItems()) {
                        if (jobItem instanceof Rebalancing ||
                            jobItem instanceof Frontier) {
                            ((RebalancingBase) jobItem).setUseCashForRoundLot (useCashForRoundLot_);
                        }
                    }
                }
                bj.execute();
                printResults(bj);
            }

        } else {

            for (String id : jobIds_) {
                BatchJob bj = ws_.getBatchJob(id);
                if (bj != null) {
                    log.debug("Executing BatchJob: " + id);

                    // In this mode the contexts are built with no-argument constructors, so no
                    // asset map is set on them.
                    if (reports_ && bj.getType().equals("Optimization")) {
                        bj.addBatchJobContext(new ReportContext());
                    }

                    if (bj.getType().equals("Account")) {
                        bj.addBatchJobContext(new AccountReportContext());
                    }

                    if (bj instanceof RebalancingBatchJob) {
                        for (JobItem jobItem : ((RebalancingBatchJob) bj).getJobItems()) {
                            if (jobItem instanceof Rebalancing ||
                                jobItem instanceof Frontier) {
                                ((RebalancingBase) jobItem).setUseCashForRoundLot (useCashForRoundLot_);
                            }
                        }
                    }

                    bj.execute();

                    printResults(bj);
                } else {
                    log.error("BatchJob " + id + " does not exist");
                }
            }
        }

        // A job that throws aborts process before this step, so the workspace file is written only
        // after every selected job has executed.
        try {
            // The workspace is written over its input file, and a write failure is logged and
            // reported to the caller. The time-stamped copy from backupWorkspace is the earlier version.
            writeWorkspace(ws_, wsFileName_);
        } catch (IOException e) {
            log.error("Error writing out workspace" + wsFileName_ + ".\n Cause: " + e.getMessage());
            throw new BatchProcessorException(e.getMessage(), BatchProcessorException.DATA_ERROR, e);
        }
    }

    /**
     * Returns the asset map specified by the user through Identifier Map as specified in the batch
     * processor command line. If there is no asset map with the name passed through the command line
     * this method returns null.
     *
     * @return assetMap to perform the translation of asset Ids in the workspace
     */
    private AssetMap getIdAssetMap() {
        // Reads ws_, so this is called only after process has opened the workspace.
        if (assetMapId_ != null)
            return ws_.getAssetMap(assetMapId_);
        else
            return null;
    }

    private void writeWorkspace(Workspace ws, String filename) throws IOException {
        // Opening the stream truncates the input file; the finally block closes it even when
        // writing fails.
        FileOutputStream fos = new FileOutputStream(filename);
        try {
            WorkspaceWriter.write(ws, fos, true);
        } finally {
            fos.close();
        }
    }

    private void printResults(BatchJob rbj) {
        List<String> messagesToShow = new ArrayList<String>();

        messagesToShow.add("Found BatchJob: " + rbj.getIdentity());
        // Elapsed time is divided by 1000 with integer division, so 2500 is reported as 2 and
        // anything under 1000 as 0.
        messagesToShow.add("BatchJob " + rbj.getIdentity() + " executed in: " + (rbj.getElapsedTime() / 1000) + " second(s)");

        for (JobItem job : rbj.getBatchResults().keySet()) {
            BatchResult br = rbj.getBatchResult(job);
            // Items that are neither Rebalancing nor Frontier are treated as Account.
            if (job instanceof Rebalancing)
                messagesToShow.add("   Rebalancing: " + ((Rebalancing) job).getIdentity() + " solved in: "
                        + (br.getElapsedTime() / 1000) + " second(s) with status: " + br.getJobStatus());
            else if (job instanceof Frontier)
                messagesToShow.add("   Frontier: " + ((Frontier) job).getIdentity() + " solved in: "
                        + (br.getElapsedTime() / 1000) + " second(s) with status: " + br.getJobStatus());
            else
                messagesToShow.add("   Account: " + ((Account) job).getIdentity() + " finished in: "
                        + (br.getElapsedTime() / 1000) + " second(s) with status: " + br.getJobStatus());
        }
        // Lines are collected first and logged in one pass, so a job's summary appears together.
        messagesToShow.add("------------------------------END OF BATCH JOB-----------------------------");
        for (String message : messagesToShow) {
            log.info(message);
        }

    }

    /**
     * Reads configFileName_, which process passes in as fileName. Commons Configuration returns
     * every value of repeated job.id keys as one array. An empty array ends processing with
     * NO_BATCHJOB.
     */
    private void processConfig(String fileName) throws BatchProcessorException {
        Configuration config = null;

        try {
            config = new PropertiesConfiguration(configFileName_);
        } catch (ConfigurationException e1) {
            String errorMessage = "Exception reading " + fileName + " - quitting";
            log.error("Exception reading " + fileName + " - quitting");

            throw new BatchProcessorException(errorMessage, BatchProcessorException.DATA_ERROR);
        }

        String[] jobs = config.getStringArray("job.id");

        if (jobs.length == 0)
            throw new BatchProcessorException("No batchjob to process", BatchProcessorException.NO_BATCHJOB);

        for (String j : jobs) {
            jobIds_.add(j);
        }
    }

    private void destroyWorkspace(Workspace ws) {
        if (ws != null && ws.isValid())
            ws.destroy();
    }

    /**
     * Checks that the workspace file and, if given, the config file are readable files;
     * throws otherwise.
     */
    @Override
    public void validate() throws BatchProcessorException {
        File testFile = new File(wsFileName_);
        // Both checks throw USAGE_ERROR with the absolute path, before process touches any file.
        if ((!testFile.isFile()) || (!testFile.exists()) || (!testFile.canRead())) {
            throw new BatchProcessorException(
                    "ERROR: invalid filename supplied for input file (not present, or unable to read file) - "
                            + testFile.getAbsolutePath(), BatchProcessorException.USAGE_ERROR);
        }

        if (configFileName_ != null) {
            testFile = new File(configFileName_);
            if ((!testFile.isFile()) || (!testFile.exists()) || (!testFile.canRead())) {
                throw new BatchProcessorException("ERROR: invalid filename supplied for substitution parameter file"
                        + " (not present, or unable to read file) - " + configFileName_,
                        BatchProcessorException.USAGE_ERROR);
            }
        }

        testFile = null;
    }

    @Override
    public void release() {
        // Safe to call after a failed open, because ws_ is then null and destroyWorkspace ignores
        // null.
        destroyWorkspace(ws_);
    }

    public void setRunAllBatchJobs(boolean b) {
        all_ = b;
    }

    public void setCreateReports(boolean b) {
        reports_ = b;
    }

    public void addJobId(String value) {
        jobIds_.add(value);
    }

    public void setConfigFileName(String value) {
        configFileName_ = value;
    }

    public void setWorkspaceFileName(String string) {
        wsFileName_ = string;
        log.debug("wsFileName_ - " + wsFileName_);
    }

    protected String getAxiomaDataDir() {
        return axiomaDataDir_;
    }

    public void setIdAssetMap(String idAssetMap) {
        assetMapId_ = idAssetMap;
    }

    /**
     * A missing path and a path that is not a regular file log the same message.
     */
    private void validateWorkspaceFile(String file) {
        File workspaceFile = new File(file);

        if (!workspaceFile.exists()) {
            log.error("Workspace file does not exist - " + file);
        } else if (!workspaceFile.isFile()) {
            log.error("Workspace file does not exist - " + file);
        } else if (!workspaceFile.canRead()) {
            log.error("Unable to read workspace file because of permissions - " + file);
        }
    }

    /**
     * Returns an empty set when no data directory was given, which makes openWorkspace rely on
     * date parameters alone.
     */
    public Properties getAxDataParameters() {
        Properties params = new Properties();

        // AxiomaDataDir
        if (axiomaDataDir_ != null) {

            // The absolute path always ends with a separator, so a relative value such as data
            // becomes an absolute directory path ending in the separator.
            String dataDir = new File(axiomaDataDir_).getAbsolutePath() + File.separator;
            // The regex matches one backslash and the replacement writes two, so C:\data\ becomes
            // C:\\data\\ while forward-slash paths pass through unchanged.
            dataDir = dataDir.replaceAll("\\\\", "\\\\\\\\");
            params.setProperty("AxiomaDataDir", dataDir);

        }

        return params;
    }

    @Override
    public void setAxiomaDataDir(String axiomaDataDir) {
        axiomaDataDir_ = axiomaDataDir;
    }

    /**
     * Copies the workspace file to a time-stamped backup file in the same directory.
     * @param workspace path of the workspace file
     * @throws IOException
     */
    private void backupWorkspace(String workspace) throws IOException {


        // The backup name is this timestamp, then two underscores, then the original file name, in
        // the file's own directory. Two runs within the same second produce the same name, and the
        // later copy overwrites the earlier one.
        String DATE_HOUR_TIME_STAMP = "yyyy-MM-dd__HH-mm-ss";

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_HOUR_TIME_STAMP + "__");

        File fromFile = new File(workspace);
        String toFileName = fromFile.getAbsoluteFile().getParent() + File.separator + sdf.format(new Date()) + fromFile.getName();

        File toFile = new File(toFileName);

        // These checks repeat validateWorkspaceFile, but here they throw, which stops
        // openWorkspace.
        if (!fromFile.exists())
        throw new IOException("FileCopy: " + "no such workspace file: " + workspace);

        if (!fromFile.isFile())
        throw new IOException("FileCopy: " + "unable to backup directory: " + workspace);

        if (!fromFile.canRead())
        throw new IOException("FileCopy: " + "workspace file is unreadable: " + workspace);



        FileInputStream from = null;
        FileOutputStream to = null;
        try {
            from = new FileInputStream(fromFile);
            to = new FileOutputStream(toFile);
            // Copies in 4096-byte chunks until read returns -1, writing only the bytes actually
            // read in each chunk.
            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = from.read(buffer)) != -1)
                to.write(buffer, 0, bytesRead); // write
        } finally {
            // Each stream is closed in its own try block, so a failure closing the source still
            // lets the backup be closed. Close errors are logged, not thrown.
            if (from != null) {
                try {
                    from.close();
                } catch (IOException e) {
                    log.error("Error closing source file: " + workspace + "  " + e.getMessage());
                }
            }
            if (to != null) {
                try {
                    to.close();
                    // The success message is logged only after the backup stream closes without
                    // error.
                    log.info("Original workspace backed up to : " + toFileName);
                } catch (IOException e) {
                    log.error("Error closing backup file: " + toFileName + "  " + e.getMessage());
                }
            }
        }

    }

    public void setDate( String date ) {
        date_ = date;
    }

    protected void setUseCashForRoundLot( boolean useCashForRoundLot ) {
        useCashForRoundLot_ = useCashForRoundLot;
    }

}
