/*
 * Reads a CSV file of scheduled configurations and, for each configuration chosen, opens the named
 * workspace, runs its batch jobs with the report settings from that row, and saves the workspace.
 * validate() parses the file into an insertion-ordered map keyed by configuration id, and
 * process() walks the requested ids, or every parsed id when none were added. Each configuration
 * is handled in two passes: the first opens the workspace for the configured date, runs the jobs
 * and writes the file; the second reopens that file with the workspace's original date and writes
 * it again. Call setCsvFileName and setAxiomaDataDir before validate(), and validate() before
 * process().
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
import com.bravivex.utilities.csv.CSVParser;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CsvBatchProcessorCommand implements BatchProcessorCommand{
	
	/**
	 * A parsed row must have between this count and MAXIMUM_CONFIG_FILE_COLUMN_COUNT cells. A row
	 * outside that range aborts the whole parse, not just that row.
	 */
	private static final int MINIMUM_CONFIG_FILE_COLUMN_COUNT = 7;
	
	private static final int MAXIMUM_CONFIG_FILE_COLUMN_COUNT = 12;
	
	private File csvFile_;
	private String defaultAxiomaDataDir_;
	
	/**
	 * Ids added through addConfigurationIdToProcess. The set drops duplicates and keeps the order
	 * they were added. When it is empty, process() runs every configuration in the file.
	 */
	private Set<String> configurationIdsToExecute_ = new LinkedHashSet<String>();
	
	/**
	 * Filled by validate(). Keys follow row order. A repeated id replaces the earlier row's value
	 * but keeps the first row's position.
	 */
	private Map<String, Configuration> csvConfigurations_;
	/**
	 * Workspace from the current configuration's first pass; release() destroys it if it is still
	 * valid.
	 */
	private Workspace processingWorskpace_;
	/**
	 * Original workspace date per configuration id. openWorkspace records it, and the second pass
	 * reads it to restore that date.
	 */
	private Map<String, Date> configIdToWsDate_;
	/**
	 * Report directory a batch job had before its configuration overrode it, so it can be set back
	 * after execution.
	 */
	private Map<String, String> configIdToWsReportDir_;
	private Logger log;

	/**
	 * Used when column 11 is missing, blank or not a number.
	 */
	private static double DEFAULT_ALPHA_FACTOR_VOLATILITY= 15;
	/**
	 * Used when column 12 is missing.
	 */
	private static boolean DEFAULT_ADD_ROUNDLOT_CASH_TO_CASHASSET= false;
	
	public CsvBatchProcessorCommand(Logger log){	
		this.log = log;
	}

	@Override
	public void validate() throws BatchProcessorException {
		// Fails early with a usage error instead of letting the reader throw on a missing or
		// unreadable path.
		if(!csvFile_.isFile() || !csvFile_.exists() || !csvFile_.canRead()){
			throw new BatchProcessorException("ERROR: invalid filename supplied for input csv file (not present, or unable to read file) - " + csvFile_.getAbsolutePath(), BatchProcessorException.USAGE_ERROR);
		}
		
		/*
		 * Parse the input file
		 */
		try{
			csvConfigurations_ = parseCsv(csvFile_);
		}
		catch(BatchProcessorException e){
			throw e;
		}
		catch(Exception e){
			log.error("ERROR: a problem was found parsing the supplied csv file (not present, or unable to read file) - " + csvFile_.getAbsolutePath() + "\nCause: " + e.getMessage());
			throw new BatchProcessorException("ERROR: a problem was found parsing the supplied csv file (not present, or unable to read file) - " + csvFile_.getAbsolutePath() + "\nCause: " + e.getMessage(), BatchProcessorException.UNKNOWN_ERROR, e);
		}
		
		// The map is empty when the file has no data rows or every row was skipped, for example
		// when each row has a blank id.
		if(csvConfigurations_.isEmpty()){
			throw new BatchProcessorException("ERROR: input csv file does not contain any working configuration  - " + csvFile_.getAbsolutePath(), BatchProcessorException.USAGE_ERROR);
		}
	}
	
	@SuppressFBWarnings
	private Map<String, Configuration> parseCsv(File csvFile) throws Exception{
		log.info("Scheduler configuration file: " + csvFile.getAbsolutePath());
		FileReader reader = new FileReader(csvFile);
		List<String[]> lines;
		try{
			CSVParser parser = new CSVParser(reader, ',', true, 1, false);
			lines = parser.readAllFile();
		}finally{
			// The reader is closed even when parsing throws; all rows are read into memory first.
			reader.close();
		}
		Map<String, Configuration> map = new LinkedHashMap<String, Configuration>();
		for(int i=0; i<lines.size(); i++){
			String[] configLine = lines.get(i);
			
			// This check sits outside the per-row try, so the exception leaves the loop and
			// parseCsv entirely. The line number in the message is the zero-based index into the
			// parsed rows.
			if(configLine.length < MINIMUM_CONFIG_FILE_COLUMN_COUNT || configLine.length > MAXIMUM_CONFIG_FILE_COLUMN_COUNT){
				throw new BatchProcessorException("ERROR: invalid csv file. - " + csvFile_.getAbsolutePath() + ".\n" + 
					"Line " + i + "\n" +
					"column 1: CONFIG ID\ncolumn 2: Workspace File\ncolumn 3: Batch Jobs list (Default:[all])\ncolumn 4: " +
					"Create reports (Default:true)\ncolumn 5: Reports folder (Default: specified by " +
					"batch job)\ncolumn 6: Include time stamp (Default: specified by batch job)\n" +
					"column 7: Axioma Data Directory (Default: determined by application)\n" +
					"column 8: Asset Map Id (Default: AxiomaId)\n" +
					"column 9: Workspace Date (Default: specified in workspace)\n" +
					"column 10: Report formats (Example: csv,xls) (Default: specified by batch job)\n" +
					"column 11: Alpha factor volatility (default: 15)\n" +
					"column 12: Add Round Lot Cash to Cash Asset (default: false)\n",
					BatchProcessorException.USAGE_ERROR);
			}
			// Declared outside the try so the skip message can name the row. Columns 1 to 7 always
			// exist here because of the check above.
			String id = "";
			try{
				id = configLine[0];
				String workspaceFile = configLine[1];
				String batchJobsIds = configLine[2];
				String generateReport = configLine[3];
				String reportFolder = configLine[4];
				String prependTimeStamp = configLine[5];
				String axiomaDataDir = configLine[6];
				String assetMapId = null;
				String date = null;
				String formats = null;	
				double alpha_factor = DEFAULT_ALPHA_FACTOR_VOLATILITY;
				boolean useCashForRoundLot = DEFAULT_ADD_ROUNDLOT_CASH_TO_CASHASSET;
				// Columns 8 to 12 are optional. A short row is detected by catching the index
				// exception and keeping the default.
				try{
					assetMapId = configLine[7];
				}catch(ArrayIndexOutOfBoundsException e){
					log.info("Warning: out-of-date csv config file detected, missing Asset Map ID column.");
					//ignore	
				}
				try{
					date = configLine[8].trim();
				}catch(ArrayIndexOutOfBoundsException e){
					log.info("Warning: out-of-date csv config file detected, missing Date column.");
					//ignore	
				}
				try{
					// Formats are separated by semicolons. An unknown format throws, the exception
					// reaches the catch at the end of this row, and the whole row is skipped.
					formats = configLine[9].trim();
					validateReportFormats(formats);
				}catch(ArrayIndexOutOfBoundsException e){
					log.info("Warning: out-of-date csv config file detected, missing Formats column.");
				}

				try {
					// A blank cell keeps the default of 15. "7.5" becomes 7.5, while "abc" logs a
					// warning and keeps 15.
					if(configLine[10] !=null && !configLine[10].equals("")){
						alpha_factor = Double.parseDouble(configLine[10].trim());
					}
				} catch (NumberFormatException e) {
					log.info("Warning: Could not parse alpha factor using default 15.");
				}
				catch (ArrayIndexOutOfBoundsException e) {
					log.info("Warning: Could not parse alpha factor using default 15.");
				}
				catch (Exception e) {
					throw new Exception(e);
				}
				
				try {
					if(configLine[11] !=null){			
						// parseBoolean is true only for "true" in any case, so "yes" or "1" gives
						// false.
						useCashForRoundLot = Boolean.parseBoolean(configLine[11].trim());
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					log.info("Warning: Could not parse Add Round Lot Cash to Cash Asset using default false.");
				}

				// A blank data-directory column falls back to the value from setAxiomaDataDir,
				// which may itself be null.
				if(axiomaDataDir == null || axiomaDataDir.trim().equals("")){
					axiomaDataDir = defaultAxiomaDataDir_;
				}
				// The Configuration constructor throws IllegalArgumentException on a blank id or
				// workspace path; the catch below logs that row and moves on.
				map.put(id,
						   new Configuration(id,
								   			 workspaceFile,
								   			 batchJobsIds,
								   			 generateReport,
								   			 reportFolder,
								   			 prependTimeStamp,
								   			 axiomaDataDir,
								   			 assetMapId,
								   			 date,
								   			 formats,
								   			 alpha_factor,
								   			 useCashForRoundLot
								   			 ));
			}
			catch(Exception e){
				log.error("The scheduled Batch Job Configuration: " + id + " was skipped. " + e.getMessage());
			}
		}
		return map;
	}

	/**
	 * Null or blank input is accepted. Matching ignores case but not spaces. "CSV;xls" passes,
	 * "csv; xls" fails on " xls", and "csv;pdf" fails on "pdf". A trailing ";" is accepted because
	 * split drops trailing empty strings.
	 */
	private static void validateReportFormats(String formats) throws Exception {
		if (formats == null || formats.trim().length() == 0) {
			return;
		}
		
		Set<String> allowedFormats = new HashSet<String>();
		allowedFormats.add("csv");
		allowedFormats.add("xls");
		String[] splittedFormats = formats.split(";");
		
		for (String format : splittedFormats) {
			if (!allowedFormats.contains(format.toLowerCase())) {
				throw new Exception("Unknown report format: " + format);
			}
		}
	}
	
	@Override
	public void process() {
		// Works on a copy of the requested ids. Both per-run maps are cleared before each run.
		List<String> configurationIdsToExecute = new ArrayList<String>();
		configurationIdsToExecute.addAll(configurationIdsToExecute_);
		if(configurationIdsToExecute.size() == 0){
			configurationIdsToExecute.addAll(csvConfigurations_.keySet());
		}
		
		this.configIdToWsDate_ = new HashMap<String, Date>();
		this.configIdToWsReportDir_ = new HashMap<String, String>();
		for(String configurationId : configurationIdsToExecute){
			process(configurationId);
		}
	}

	/**
	 * @param configurationId
	 */
	private void process(String configurationId) {
		log.info("");
		log.info("LOADING SCHEDULED BATCH JOB CONFIGURATION: " + configurationId);
		// An id that was requested but missing from the file, or whose row was skipped, is logged
		// and ignored.
		Configuration configuration = csvConfigurations_.get(configurationId);
		if(configuration == null){
			log.error("The configuration " + configurationId + " does not exist or it is not well-configured");
			return;
		}
		log.info("Workspace file: " + configuration.getWorkspacefile());
		log.info("Batch Jobs to process: " + configuration.getBatchJobsIds());
		if(configuration.isDoReports()){
			if(configuration.getReportFolder() != null){
				log.info("Report output directory: " + configuration.getReportFolder());	
			}
			else{
				log.info("Report output directory: specified by batch job");
			}
		
			if(configuration.isPrependTimeStamp() != null){
				log.info("Generate timestamps: " + configuration.isPrependTimeStamp());		
			}
			else{
				log.info("Generate timestamps: specified by batch job");
			}
		}

		// First pass: open the workspace for the configured date, run the jobs and save. Any
		// failure is logged as a warning, and finally destroys the workspace.
		try{
			this.processingWorskpace_ = openWorkspace(configuration);
			if(this.processingWorskpace_ != null){
				// A workspace with no batch jobs is only logged; it is still processed and written
				// back.
				if(null == this.processingWorskpace_.getBatchJobs() || this.processingWorskpace_.getBatchJobs().size() == 0){
					log.error("workspace contains no BatchJobs - " + configuration.getWorkspacefile());
				}
				// Classification attributes are built from top-level metagroups before any job
				// runs.
				ClassificationAttributeHelper caHelper = new ClassificationAttributeHelper(this.processingWorskpace_);
				caHelper.createClassificationAttributesFromTopLevelMetagroups();
				// A null map is passed down to the report contexts when no asset map is given or
				// the named one is not found.
				AssetMap idAssetMap = null;
				if(configuration.getAssetMapId() == null){
					log.info("Asset Map not specified. Using default: AxiomaId");
				}else{
					idAssetMap = processingWorskpace_.getAssetMap(configuration.getAssetMapId());
					if(idAssetMap == null){
						log.info("Asset Map \"" + configuration.getAssetMapId() + "\" not found. Using default: AxiomaId");	
					}else {
						log.info("Asset Map: " + configuration.getAssetMapId());
					}
				}
				List<BatchJob> batchJobList = getBathJobs(configuration.getBatchJobsIds(), this.processingWorskpace_);
				for(BatchJob bj : batchJobList){
					process(bj, configuration, idAssetMap);	
				}
				
				try{
					// A write failure is logged here so the second pass still runs.
					writeWorkspace(this.processingWorskpace_,configuration.getWorkspacefile());
				}
				catch(Exception e){
					log.error("Error writing out workspace" + configuration.getWorkspacefile() + "\n." + e.getMessage());
				}
			}

		}
		catch(Exception e){
			log.warn("A problem was found when processing the following batch job configuration: " + configurationId + ".\n" + e.getMessage());
		}
		finally{
			destroyWorkspace(this.processingWorskpace_);
		}
		
		//open the file again with its original Date and write it out
		String workspaceFilePath = configuration.getWorkspacefile();
		Date workspaceOriginalDate = this.configIdToWsDate_.get(configuration.getId());
		// This changes the stored Configuration, so a later run of the same configuration would
		// use the original date. The openWorkspace call below also overwrites the recorded date
		// with the one read from the rewritten file.
		configuration.setDate(CommandUtils.getDateStr(workspaceOriginalDate));
		Workspace wsWithOriginalDate = null;
		try {
			wsWithOriginalDate = openWorkspace(configuration);
			writeWorkspace(wsWithOriginalDate,workspaceFilePath);
		} catch (Exception e) {
			log.error("Error writing out workspace" + configuration.getWorkspacefile() + "\n." + e.getMessage());	
		}finally{
			destroyWorkspace(wsWithOriginalDate);
		}
		
		log.info("---------------------------------------------------------------------------------------------------------");
	}

	/**
	 * Runs one batch job under the configuration's settings and restores the job's report
	 * directory afterwards, so the directory in the saved workspace is the workspace's own. Jobs
	 * of type "Account" always produce reports, even when the configuration turns reports off.
	 */
	private void process(BatchJob bj, Configuration configuration, AssetMap idAssetMap) {
		log.debug("Executing BatchJob: " + bj.getIdentity());
		// Saved before configureBatchToDoReports can replace the directory.
		this.configIdToWsReportDir_.put(configuration.getId(), bj.getReportDir()); 
		
		boolean generateReports = configuration.isDoReports() || bj.getType().equals("Account");
		
		if(bj.getType().equals("Account")){
			log.info("Generating reports for Report Batch Job \"" + bj.getIdentity() + "\"");
		}
		if(generateReports){
			configureBatchToDoReports(bj, configuration, idAssetMap);
		}
		
		try {
			if (bj instanceof RebalancingBatchJob) {
				// Pushes the row's round-lot cash flag into each Rebalancing and Frontier item.
				// The cast assumes both are RebalancingBase subtypes.
				for (JobItem jobItem : ((RebalancingBatchJob)bj).getJobItems()) {
					if (jobItem instanceof Rebalancing
							|| jobItem instanceof Frontier) {
						((RebalancingBase) jobItem).setUseCashForRoundLot(configuration.getUseCashForRoundLot());
					}
				}
			}
			// An execution failure is logged. The directory is still restored and the results are
			// still printed.
			bj.execute();
		} catch (Exception e) {
			log.warn("Error when executing batch job: " + bj.getIdentity());
		}
		
		// Set back the Report Dir to the value defined in the workspace
		bj.setReportDir(this.configIdToWsReportDir_.get(configuration.getId()));

		printResults(bj);
		
	}

	/**
	 * Works out the report formats, attaches the report context for the job type, and applies the
	 * report folder and timestamp, falling back to the job's own settings.
	 */
	private void configureBatchToDoReports(BatchJob bj, Configuration configuration, AssetMap idAssetMap) {
		boolean createCsv = false;
		boolean createXls = false;
		
		String reportFormats = configuration.getReportFormats();
		// Formats are matched by substring. "csv;xls" turns both on, "xls" turns on only .xls, and
		// a null value takes both flags from the job.
		if (reportFormats != null) {
			if (reportFormats.contains("csv")) {
				createCsv = true;
			}
			if(reportFormats.contains("xls")) {
				createXls = true;
			}
		} else {
			createCsv = bj.getMakeCsv();
			createXls = bj.getMakeXls();
		}
		
		// If neither format is selected, both are forced on.
		if (!createCsv && !createXls) {
			log.warn("Invalid report formats in configuration id: " + configuration.getId() + ". Specifying default: generating .csv and .xls files");
			createCsv = true;
			createXls = true;
		}
		
		// Only "Optimization" and "Account" jobs get a context. Other types still get the report
		// folder and timestamp settings below.
		if(bj.getType().equals("Optimization")){
			ReportContext reportContext = new ReportContext(createCsv, createXls);
			reportContext.setIdAssetMap(idAssetMap);
			reportContext.setAlphaFactor(configuration.getAlphaFactor());
			bj.addBatchJobContext(reportContext);
		}else if(bj.getType().equals("Account")){
			AccountReportContext accountReportContext = new AccountReportContext(createCsv, createXls);
			accountReportContext.setIdAssetMap(idAssetMap);
			accountReportContext.setAlphaFactor(configuration.getAlphaFactor());
			bj.addBatchJobContext(accountReportContext);
		}

		
		String reportFolder = configuration.getReportFolder();
		// With no folder in the row, the job keeps its current directory.
		if(reportFolder == null){
			reportFolder = bj.getReportDir();
		}
		bj.setReportDir(reportFolder);
		
		Boolean isPrependTimeStamp = configuration.isPrependTimeStamp();
		// A null value means the timestamp column was blank, so the job's own setting is kept.
		if(isPrependTimeStamp == null){
			isPrependTimeStamp = bj.getPrependTimeStampInReportFileName();
		}
		bj.setPrependTimeStampInReportFileName(isPrependTimeStamp);
	}

	/**
	 * Picks jobs from the workspace by id, in the order given.
	 */
	private List<BatchJob> getBathJobs(List<String> batchJobIdList, Workspace ws) {
		List<BatchJob> batchJobs = new ArrayList<BatchJob>();
		// The "[ALL]" marker, which Configuration adds when the column is blank, matches in any
		// case. It only means every job when it is the sole entry: "[ALL],x" looks up "[ALL]" as
		// an id and logs that it does not exist.
		if(batchJobIdList.size() == 0 || (batchJobIdList.size() == 1 && batchJobIdList.get(0).equalsIgnoreCase("[ALL]"))){
			batchJobs.addAll(ws.getBatchJobs());	
		}
		else{
			// Each id is looked up separately. An unknown id is logged and skipped, so the
			// returned list can be shorter than the input.
			for(String id : batchJobIdList){
				BatchJob bj = ws.getBatchJob(id);
				if(bj != null){
					batchJobs.add(bj);	
				}
				else{
					log.error("BatchJob \"" + id + "\" does not exist");
				}
			}
		}
		return batchJobs;
	}

	private void writeWorkspace(Workspace ws, String filename) throws IOException{
		// Opening the stream replaces the existing workspace file. The stream is closed even when
		// writing fails.
		FileOutputStream fos = new FileOutputStream(filename);
		try{
			WorkspaceWriter.write(ws, fos, true);
		}finally{
			fos.close();
		}
	}
	
	/**
	 * Logs the job's time and, for each item, its time and status. Any item that is neither
	 * Rebalancing nor Frontier is cast to Account.
	 */
	private void printResults(BatchJob rbj) {
		log.info("BATCH JOB RESULTS: " + rbj.getIdentity());
		log.info("BatchJob " + rbj.getIdentity() + " executed in: " + rbj.getElapsedTime()/1000 + " second(s)");
		for (JobItem job : rbj.getBatchResults().keySet()) {
			BatchResult br = rbj.getBatchResult(job);
			if (job instanceof Rebalancing) {
				log.info("   Rebalancing: " + ((Rebalancing) job).getIdentity()
						+ " solved in: " + br.getElapsedTime()/1000 + " second(s)"
						+ " with status: " + br.getJobStatus());
			} else if (job instanceof Frontier) {
				log.info("   Frontier: " + ((Frontier) job).getIdentity()
						+ " solved in: " + br.getElapsedTime()/1000 + " second(s)"
						+ " with status: " + br.getJobStatus());
			} else {
				log.info("   Account: " + ((Account) job).getIdentity()
						+ " finished in: " + br.getElapsedTime()/1000 + " second(s)"
						+ " with status: " + br.getJobStatus());
			}
		}
	}
	
	private void destroyWorkspace(Workspace ws){
		// Accepts null, and only destroys a workspace that reports itself valid.
		if((ws != null) && ws.isValid()) {
			ws.destroy();
		}
	}

	@Override
	public void release() {
		// Destroys the workspace left from the most recent first pass, if it is still valid.
		destroyWorkspace(this.processingWorskpace_);
	}

	public void addConfigurationIdToProcess(String id) {
		this.configurationIdsToExecute_.add(id);
	}

	public void setCsvFileName(String fileName) {
		this.csvFile_ = new File(fileName);
	}
	
	/**
	 * Records the workspace's original date, picks the date to load with, and loads the workspace
	 * with data-directory and date parameters when there are any. Errors are logged; the method
	 * throws only when no workspace could be built.
	 */
	private Workspace openWorkspace(Configuration configuration) throws Exception {
		String file = configuration.getWorkspacefile();
		String axiomaDataDir = configuration.getAxiomaDataDir();

		log.debug("Opening workspace: " + file);
		WorkspaceReader wsr = new WorkspaceReader(); 
		ProcessingInfo pi = new ProcessingInfo();
		
		// This check only logs problems; a bad path fails later when the file is read.
		validateWorkspaceFile(file);
		
		Date originalWsDate = CommandUtils.getDateFromWorkspaceFile(new File(file), wsr);
		// Stored before loading so the date is recorded even when the load fails.
		this.configIdToWsDate_.put(configuration.getId(), originalWsDate);
		Date workspaceDate = CommandUtils.getWorkspaceDateToBeUsed(configuration.getDate(), axiomaDataDir, file, wsr, originalWsDate, log);
		if(workspaceDate != null){
			// A null date leaves the reader's own date in place.
			wsr.setWorkspaceDate(workspaceDate);
		}
		
		Properties parameters = this.createAxDataParameters(axiomaDataDir);
		DAOParameters.appendDateParameters(workspaceDate, parameters);
		
		try {
			// With parameters, the file is loaded only if the reader holds no workspace yet. With
			// none, it loads without them.
			if (parameters.size() > 0) {
				if(axiomaDataDir != null){
					log.info("Axioma Data Dir: " + axiomaDataDir);
				}
				if(wsr.getWorkspace() == null){
					wsr.loadWorkspace(new File(file).toURI().toURL(), pi, parameters);	
				}
			} else {
				wsr.loadWorkspace(new File(file).toURI().toURL(), pi);
			}
			// When a workspace was still built, errors are only logged and the partly loaded
			// workspace is returned.
			if (pi.getErrors() > 0) {
				log.error(pi.getErrors() + " in workspace " + file + " " + pi.getLogMessage());
				if(wsr.getWorkspace() == null){
					throw new BatchProcessorException(pi.getErrors() + " in workspace " + file + " " + pi.getLogMessage(), BatchProcessorException.XML_ERROR);	
				}
			}
		} 
		catch (Exception e) {
			// Releases any partly built workspace before rethrowing, so a failed load leaves
			// nothing behind.
			Workspace ws = wsr.getWorkspace();
			this.destroyWorkspace(ws);
			log.error("Error opening workspace: " + e.getMessage());
			throw e;
		}

		return wsr.getWorkspace();
	}

	private void validateWorkspaceFile(String file) {
		File workspaceFile = new File(file);
		if(!workspaceFile.exists()){
			log.error("Workspace file does not exist - " + file);
		}
		else{
			if(!workspaceFile.isFile()){
				log.error("Workspace file does not exist - " + file);
			}
			else{
				if(!workspaceFile.canRead()){
					log.error("Unable to read workspace file because of permissions - " + file);
				}
			}
		}
	}
	
	/**
	 * Returns an empty Properties when the directory is null. Otherwise the value is the absolute
	 * path plus a trailing separator, with each backslash doubled, so C:\ax becomes C:\\ax\\.
	 */
	public Properties createAxDataParameters(String axiomaDataDir) {
		Properties params = new Properties();
		if (axiomaDataDir != null) {
			String dataDir = new File(axiomaDataDir).getAbsolutePath() + File.separator;
			dataDir = dataDir.replaceAll("\\\\", "\\\\\\\\");
			params.setProperty("AxiomaDataDir", dataDir);
			
		}	
		return params;
	}

	@Override
	public void setAxiomaDataDir(String axiomaDataDir) {
		this.defaultAxiomaDataDir_ = axiomaDataDir;
	}
	
	/**
	 * Holds one CSV row after normalisation. Blank optional text cells become null, so callers can
	 * tell "not set" apart from a value and fall back to the batch job's or workspace's own
	 * setting.
	 */
	private static class Configuration{
		private String id_;
		private String workspacefile_;
		private List<String> batchJobsIds_ = new ArrayList<String>();
		private Boolean doReports_;
		private String reportFolder_;
		private Boolean prependTimeStamp_;
		private String axiomaDataDir_;
		private String assetMapId_;
		private String date_;
		private String reportFormats_;
		private double alphaFactor_;
		private boolean useCashForRoundLot_;

		public Configuration(String id, 
							 String workspacefile,
							 String batchJobsIds,
							 String doReports,
							 String reportFolder,
							 String prependTimeStamp,
							 String axiomaDataDir,
							 String assetMapId,
							 String date, 
							 String reportFormats,
							 double alpha_factor,
							 boolean useCashForRoundLot) {
			if(id == null || id.trim().length() == 0){
				throw new IllegalArgumentException("The configuration id column cannot be empty. Expected value: any string");
			}
			this.id_ = id;
			if(workspacefile == null || workspacefile.trim().length() == 0){
				throw new IllegalArgumentException("The workspace file path is empty. Expected value: workspace file path.");
			}
			this.workspacefile_ = workspacefile;
			
			// Batch ids are split on commas, trimmed, and empty entries dropped. " a, ,b" gives
			// [a, b], and a blank cell gives ["[ALL]"].
			if(batchJobsIds == null){
				batchJobsIds = "";
			}
			String[] ids = batchJobsIds.split(",");
			for(String batchId : ids){
				batchId = batchId.trim();
				if(batchId.length() > 0)  this.batchJobsIds_.add(batchId);
			}
			if(this.batchJobsIds_.size() == 0)  this.batchJobsIds_.add("[ALL]");
			
			// Reports default to on when the cell is blank. Any non-blank text other than "true"
			// in any case turns them off.
			this.doReports_ = getBooleanFromString(doReports);
			if(this.doReports_ == null) this.doReports_ = Boolean.TRUE;
			
			if(reportFolder == null || reportFolder.trim().length() == 0){
				//we don't have a predefined reportFolder
			}
			else{
				this.reportFolder_ = reportFolder;
			}
			
			// Left null when blank, so the batch job's timestamp setting is used.
			this.prependTimeStamp_ = getBooleanFromString(prependTimeStamp);
			
			// Kept as given; parseCsv has already replaced a blank value with the default
			// directory.
			this.axiomaDataDir_ = axiomaDataDir;

			// A blank asset map id, date or formats cell is stored as null, so later code treats
			// it as not set.
			if(assetMapId != null && assetMapId.trim().length() == 0){
					assetMapId = null;
			}
			this.assetMapId_ = assetMapId;
			if(date != null && date.trim().length() == 0){
				date = null;
			}
			this.date_ = date;
			if(reportFormats != null && reportFormats.trim().length() == 0){
				reportFormats = null;
			}
			this.reportFormats_ = reportFormats;
			
			this.alphaFactor_ = alpha_factor;
			this.useCashForRoundLot_ = useCashForRoundLot; 
		}
		
		@SuppressFBWarnings
		private Boolean getBooleanFromString(String str)
		{
		    // Returns null for null, empty or whitespace-only text. Otherwise valueOf gives TRUE
		    // only for "true" in any case, and FALSE for anything else, such as "no" or "1".
		    if(StringUtils.isBlank(str))
		    {
		        return null;
		    }

		    str = str.trim();

		    try{
		    	return Boolean.valueOf(str);
		    }
		    catch(Exception e){
		    	return null;
		    }
		}
		public String getId(){
			return this.id_;
		}
		public String getWorkspacefile() {
			return workspacefile_;
		}
		public List<String> getBatchJobsIds() {
			return batchJobsIds_;
		}
		public Boolean isDoReports() {
			return doReports_;
		}
		public String getReportFolder() {
			return reportFolder_;
		}
		public Boolean isPrependTimeStamp() {
			return prependTimeStamp_;
		}
		public String getAxiomaDataDir() {
			return axiomaDataDir_;
		}
		protected String getAssetMapId() {
			return assetMapId_;
		}
		protected String getDate() {
			return date_;
		}

		/**
		 * Used by the second pass to reopen the workspace at its original date.
		 */
		public void setDate(String date) {
			this.date_ = date;
		}

		public String getReportFormats() {
			return reportFormats_;
		}

		private double getAlphaFactor() {
			return this.alphaFactor_;
		}

		private boolean getUseCashForRoundLot() {
			return this.useCashForRoundLot_;
		}
	}
	
}
