/*
 * Runs PortfolioPrecision batch jobs from the command line. A constructor sets up logging; process
 * then adds a rolling file log, silences the root logger and sets up the API. It has
 * parseCommandLine build either a CSV-driven or a default BatchProcessorCommand, which is
 * validated and then processed. Help, version and error-code requests are reported by throwing
 * BatchProcessorException with NO_ERROR, so they take the same catch path as failures. The finally
 * block releases the command, restores the root level, tears the API down and, when asked, exits
 * the JVM with the return code.
 */
package com.bravivex.portfolioprecision.job;

import com.bravivex.portfolioprecision.AxiomaPortfolioAPI;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.utilities.io.AxiomaFilePaths;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Command Line Processor.
 */
public class BatchProcessor {

    /**
     * Logger for batch progress, either supplied by the caller or built by init; the -l and -q
     * options later change its level.
     */
    private Logger log_;

    /**
     * Line width handed to HelpFormatter when printing the -h usage text.
     */
    private final static int DEFAULT_PRINT_LINELENGTH = 120;

    private final static String PORTFOLIOAPI_NAME = "Axioma PortfolioPrecision API";

    /**
     * Copied from the constructor argument so the finally block in process knows whether to call
     * System.exit.
     */
    private boolean forceJVMFinalization_;

    /**
     * Init the logging framework. Logging starts at INFO level and can be
     * changed via command line.
     */
    public void init() {

        // BasicConfigurator attaches a console appender to the root logger; process sets the root
        // level to OFF later, so loggers without their own level stay quiet.
        BasicConfigurator.configure();
        log_ = Logger.getLogger(BatchProcessor.class);

        // INFO is only the starting level; -l or -q in parseCommandLine may replace it.
        log_.setLevel(Level.INFO);
        ConsoleAppender consoleAppender = new ConsoleAppender(new PatternLayout("%-5p %d{MM/dd/yyyy HH:mm:ss,SSS} %m%n"));
        consoleAppender.setName("ConsoleAppender");
        log_.addAppender(consoleAppender);
        // With additivity off, messages from this logger go only to its own appenders and are not
        // repeated by the root logger's console appender.
        log_.setAdditivity(false);

    }

    /**
     * Constructor: BatchProcessor
     */
    public BatchProcessor(String[] args, boolean forceJVMFinalization, Logger log) {

        // A caller-supplied logger is used as is, so init's console appender and INFO level are
        // not applied to it.
        if (log != null) {
            log_ = log;
        } else {
            init();
        }
        // All work happens inside the constructor: by the time it returns the run has finished,
        // and with forceJVMFinalization set it never returns because the JVM exits.
        process(args, forceJVMFinalization);
    }

    /**
     * Constructor: BatchProcessor
     */
    public BatchProcessor(String[] args, boolean forceJVMFinalization) {
        // Always builds its own logger; this is the path main takes.
        init();
        process(args, forceJVMFinalization);
    }

    /**
     * Process a command line batch job request
     * 
     * @param args
     *            arguments from the command line
     * @param forceJVMFinalization
     *            if set, force a JVM exit. Generally used only when running
     *            from the command line
     */
    @SuppressFBWarnings
    private void process(String[] args, boolean forceJVMFinalization) {

        forceJVMFinalization_ = forceJVMFinalization;
        RollingFileAppender fileAppender = null;

        try {
            final String LOGFILE = "Batch";
            String batchlogfile = LOGFILE + ".log";
            // The log file is Batch.log inside the portfolio logs directory, joined with the
            // platform's path separator.
            batchlogfile = AxiomaFilePaths.getAxiomaPortfolioLogsDirStr()
                    + File.separatorChar + batchlogfile;

            fileAppender = new RollingFileAppender(new PatternLayout(
                    "%d{MM/dd/yyyy HH:mm:ss,SSS} %m%n"),
                    batchlogfile);
            // Once the file reaches 10MB, RollingFileAppender rolls it over to a backup and starts
            // a new file.
            fileAppender.setMaxFileSize("10MB");
        } catch (IOException e) {
            log_.error("Error creating or opening Batch.log");
        }

        log_.addAppender(fileAppender);

        // Remembered before it is changed so the finally block can put it back even when parsing
        // or processing fails.
        Level originalRootLogLevel = null;
        // Stays NO_ERROR unless one of the catch blocks below replaces it; it becomes the JVM exit
        // status when forceJVMFinalization_ is set.
        int returnCode = BatchProcessorException.NO_ERROR;
        // Declared outside the try so the finally block can release it; it is still null when
        // parsing threw before a command was built.
        BatchProcessorCommand command = null;
        try {
            // set root log level to OFF to turn off all of the logging from
            // AxiomaPortfolioAPI and other libraries
            originalRootLogLevel = Logger.getRootLogger().getLevel();
            Logger.getRootLogger().setLevel(Level.OFF);

            // Paired with tearDown in the finally block, which runs whether or not processing
            // succeeds.
            AxiomaPortfolioAPI.setUp();
            try {
                command = parseCommandLine(args);
                if (command != null) {
                	// Validation runs before process, so a bad option combination is reported
                	// before any job starts.
                	command.validate();
                	command.process();
                    log_.info("Processor finished");
                }
            }
            // handle parse exceptions.
            catch (ParseException e) {
                log_.error(e.getMessage());
                System.err.print(e.getMessage());
                returnCode = BatchProcessorException.USAGE_ERROR;
             } catch (BatchProcessorException e) {
                log_.error(e.getMessage());
                System.err.print(e.getMessage());
                returnCode = e.getErrorCode();
            } catch (Exception e) {
                log_.error(e.getMessage());
                System.err.print(e.getMessage());
                returnCode = BatchProcessorException.UNKNOWN_ERROR;
            } catch (OutOfMemoryError e) {
                log_.error("Processing FAILED to complete because it ran out of memory.", e);
                System.err.print("Processing FAILED to complete because it ran out of memory.  "+e.getMessage());
                returnCode = BatchProcessorException.UNKNOWN_ERROR;
            } catch (Error e) {
                log_.error("Processing FAILED to complete.", e);
                System.err.print("Processing FAILED to complete.  "+e.getMessage());
                returnCode = BatchProcessorException.UNKNOWN_ERROR;
            }
        }
        finally {
        	// release runs whether processing succeeded or failed, but only for a command that was
        	// actually built.
        	if(command != null) {
        		command.release();
        	}
            // restore root log level
            Logger.getRootLogger().setLevel(originalRootLogLevel);
            // tearDown runs after the command is released, mirroring setUp, which ran before
            // parsing.
            AxiomaPortfolioAPI.tearDown();
            // The file appender is detached and closed before the System.exit below, so its output
            // is written out before the JVM stops.
            if (fileAppender != null) {
                log_.removeAppender(fileAppender);
                fileAppender.close();
            }
            // Exit the JVM only if we were forced to.
            if (forceJVMFinalization_)
                System.exit(returnCode);
        }
    }

    /**
     * Parse the command line
     * 
     * @param args
     * @throws BatchProcessorException
     */
    private BatchProcessorCommand parseCommandLine(String[] args) throws BatchProcessorException, ParseException {

        log_.debug("parseCommandLine");

        final CommandLineParser parser = new PosixParser();

        // Create the Options
        final Options options = new Options();
        options.addOption("a", "all", false, "run all batchjobs in workspace");
        options.addOption("h", "help", false, "print this message (and exit)");
        options.addOption("v", "version", false,
                "show supported API and Schema versions (and exit)");
        options.addOption("e", false, "print error codes (and exit)");
        options.addOption("q", false, "quiet mode");
        options.addOption("r", false, "create reports");

        // An option with an argument takes the next token as its value, so -b myJob sets the batch
        // id to myJob; setArgName only changes the help text.
        Option o = new Option("b", true, "batch id to execute");
        o.setArgName("batch-id");
        options.addOption(o);

        o = new Option("assetMapId", true, "asset symbol map to use. Default:AxiomaId");
        o.setArgName("assetMapId");
        options.addOption(o);

        o = new Option("l", true, "enable logging output to console (levels: all, debug, info, warn, error)");
        o.setArgName("logLevel");
        options.addOption(o);

        o = new Option("csvConfigFile", true, "executes Batchjobs from csv config file");
        o.setArgName("csvConfigFile");
        options.addOption(o);

        o = new Option("useConfigId", true, "It indicates which config id in the csv config file will be used. Used only when -csvConfigFile flag is on");
        o.setArgName("useConfigId");
        options.addOption(o);

        o = new Option("axiomaDataDir", true, "Default Axioma Data directory.");
        o.setArgName("axiomaDataDir");
        options.addOption(o);
        
        o = new Option("date", true, "Date to be used by the workspace. [MM/dd/yyyy | MOST_RECENT_DATE");
        o.setArgName("date");
        options.addOption(o);       
        options.addOption(new Option("uc", false, "use this flag to add round lot cash to cash asset"));
        
        // parse the command line arguments

        final CommandLine line = parser.parse(options, args);

        // validate the command line arguments

        // -h (help)?
        if (line.hasOption("h")) {
            // After the usage text is printed to standard output, help stops processing by
            // throwing with NO_ERROR, so no command is built and the return code is 0.
            final HelpFormatter help = new HelpFormatter();
            help.printHelp(DEFAULT_PRINT_LINELENGTH,
                    "BatchProcessor [options] <workspace filename> ",
                    "Reads in a file containing PortfolioPrecision "
                            + "XML data, and executes the Batch Jobs.\n"
                            + "options are:", options, null);

            throw new BatchProcessorException("", BatchProcessorException.NO_ERROR);
        }

        // -v (show version)?
        if (line.hasOption("v"))
            throw new BatchProcessorException(getVersion(), BatchProcessorException.NO_ERROR);

        // -e (show error codes)?
        if (line.hasOption("e"))
            throw new BatchProcessorException(getErrorCodes(), BatchProcessorException.NO_ERROR);

        // -l (set log level)?
        if (line.hasOption("l")) {
            // The value is matched case-insensitively; an unknown name prints a warning and leaves
            // the level unchanged.
            String value = line.getOptionValue("l");
            if (value != null) {
                if (value.equalsIgnoreCase("all"))
                    log_.setLevel(Level.ALL);
                else if (value.equalsIgnoreCase("debug"))
                    log_.setLevel(Level.DEBUG);
                else if (value.equalsIgnoreCase("info"))
                    log_.setLevel(Level.INFO);
                else if (value.equalsIgnoreCase("warn"))
                    log_.setLevel(Level.WARN);
                else if (value.equalsIgnoreCase("error"))
                    log_.setLevel(Level.ERROR);
                else
                    System.out.println("WARNING: invalid log level specified, "
                            + "leaving at default of OFF");
            }
        }

        // -q (quiet mode)?
        if (line.hasOption("q")) {
            // Checked after -l, so -q wins when both are given: -l debug -q ends with the logger
            // OFF.
            log_.setLevel(Level.OFF);
        }

        BatchProcessorCommand command = null;
        // -csvConfigFile selects the CSV-driven command; without it, the default command needs a
        // workspace file name as the single remaining argument.
        if (line.hasOption("csvConfigFile")) {
        	command = createCsvBatchProcessorCommand(line);
        } else {
        	command = createDefaultBatchProcesorCommand(line);
        }
        
        // Applied to whichever command was built, through the shared BatchProcessorCommand
        // interface.
        if (line.hasOption("axiomaDataDir")) {
        	String axiomaDataDir = line.getOptionValue("axiomaDataDir");
        	command.setAxiomaDataDir(axiomaDataDir);
        }
        return command;
    }

	private BatchProcessorCommand createCsvBatchProcessorCommand(CommandLine line) {
		CsvBatchProcessorCommand command = new CsvBatchProcessorCommand(log_);
		String csvFile = line.getOptionValue("csvConfigFile");
		if (csvFile != null)
			command.setCsvFileName(csvFile);
		if (line.hasOption("useConfigId")) {
			String configIds = line.getOptionValue("useConfigId");
			// -useConfigId takes a comma-separated list, so a,b adds the two ids a and b in that
			// order; spaces are not trimmed, so "a, b" yields " b".
			String[] ids  = configIds.split(",");
			for (String configId:ids) {
				command.addConfigurationIdToProcess(configId);
			}
		}
		return command;
	}

	private DefaultBatchProcessorCommand createDefaultBatchProcesorCommand(CommandLine line) throws BatchProcessorException {
		DefaultBatchProcessorCommand commandDefaultBatch = new DefaultBatchProcessorCommand(log_);
		// Flag options map straight to booleans: present means true and absent means false.
		commandDefaultBatch.setRunAllBatchJobs(line.hasOption("a"));
		// -r (create reports?)
		commandDefaultBatch.setCreateReports(line.hasOption("r"));
		commandDefaultBatch.setUseCashForRoundLot(line.hasOption("uc"));
		// -b (batchid flag option)?
		if (line.hasOption("b")) {
		    final String value = line.getOptionValue("b");
		    if (value != null) {
		    	commandDefaultBatch.addJobId(value);
		    }
		}
		if (line.hasOption("assetMapId")) {
		    final String value = line.getOptionValue("assetMapId");
		    if (value != null) {
		    	commandDefaultBatch.setIdAssetMap(value);
		    }
		}
		if (line.hasOption("date")) {
		    final String date = line.getOptionValue("date");
		    if (date != null) {
		    	commandDefaultBatch.setDate(date);
		    }
		}
		// remaining args are considered files
		final String[] remArgs = line.getArgs();
		// Exactly one non-option argument is required; zero file names, or two or more, all give
		// USAGE_ERROR (100).
		if (remArgs != null && remArgs.length == 1) {
			commandDefaultBatch.setWorkspaceFileName(remArgs[0]);
		} else {
			throw new BatchProcessorException(
			        "ERROR: must supply an input filename to process",
			        BatchProcessorException.USAGE_ERROR);
		}
		return commandDefaultBatch;
	}

	/**
     * getErrorCodes
     * 
     * @return String
     */
    private static String getErrorCodes() {

        // The text repeats the numeric values of the constants in BatchProcessorException, so the
        // two must be kept in step.
        StringBuilder sb = new StringBuilder();
        sb.append("Return codes:");
        sb.append("\n   0: No error");
        sb.append("\n   1: No batchjob found");
        sb.append("\n 100: Usage error");
        sb.append("\n 101: Xml error");
        sb.append("\n 102: Data error");
        sb.append("\n  -1: Unknown error\n");
        return sb.toString();
    }

    private static String getVersion() {

        // Reaches the user through a NO_ERROR exception when -v is given.
        return PORTFOLIOAPI_NAME + " Version: " + Workspace.getVersion();
    }

    /**
     * Program entry point. Process command line arguments (if any, and initiate
     * program actions.
     * 
     * @param args
     *            command line arguments
     */
    public static void main(String[] args) {
        // Passing true makes process end with System.exit using the computed return code.
        new BatchProcessor(args, true);
    }
}
