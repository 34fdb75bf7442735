/*
 * Runs portfolio rebalancings read from a workspace XML file and prints each result as XML text.
 * The constructor drives the whole run: command-line options are copied into instance fields, the
 * paths are checked, the workspace is loaded, and then each rebalancing (or only the one named
 * with -r) is solved by solveRebalancing. solveRebalancing prints a synopsis and uses getSolution
 * for the holdings, transactions, tax and decomposition blocks. Most exits go through
 * handleReturnCode, which destroys the workspace and tears down the API before calling System.exit
 * with a code from the constant table. Infeasible single-period results are explained by walking
 * their cause trees with the nested InfeasibilityPrinter visitor.
 */
package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.xml.WorkspaceReader;
import com.bravivex.portfolioprecision.optimization.AssetBoundInfeasibility;
import com.bravivex.portfolioprecision.optimization.ConstraintBoundInfeasibility;
import com.bravivex.portfolioprecision.optimization.DecompositionException;
import com.bravivex.portfolioprecision.optimization.DecompositionGroup;
import com.bravivex.portfolioprecision.optimization.DefinitionConstraintInfeasibility;
import com.bravivex.portfolioprecision.optimization.FactorExposureBoundInfeasibility;
import com.bravivex.portfolioprecision.optimization.InfeasibilityExplanation;
import com.bravivex.portfolioprecision.optimization.InfeasibilityVisitor;
import com.bravivex.portfolioprecision.optimization.MultiPeriodRebalancing;
import com.bravivex.portfolioprecision.optimization.MultiPeriodRebalancingSolution;
import com.bravivex.portfolioprecision.optimization.Period;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingBase;
import com.bravivex.portfolioprecision.optimization.RebalancingBase.Status;
import com.bravivex.portfolioprecision.optimization.RebalancingSolution;
import com.bravivex.portfolioprecision.optimization.WashRuleBoundInfeasibility;
import com.bravivex.utilities.xml.Encode;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Holds every run setting as an instance field that parseCommandLine fills and the solve and print
 * methods read, so one instance serves one command-line run; all the work happens inside the
 * constructor rather than through public methods.
 */
public final class XmlSolve
{
   /**
    * Serves both as the threshold that drops empty holdings in printHoldings and as the value
    * printed when a rebalancing has no alpha group or transaction cost model.
    */
   private static final double ZERO = 0;
   /**
    * Calendar.MONTH counts from 0, so one is added before lot dates are printed; a date in March
    * reads as MONTH 2 and is written as 3. Neither the month nor the day is zero-padded.
    */
   private static final int MONTH_OFFSET = 1;
   /**
    * Default number of digits after the decimal point for values in the solution output; the -d
    * option replaces it.
    */
   private static final int DEFAULT_FRAC_DIGITS = 4;
   private static final int DEFAULT_PRINT_LINELENGTH = 120;
   /**
    * Process exit codes passed to handleReturnCode; each one except INVALID_STATE has a matching
    * System.exit case there.
    */
   private static final int NO_ERROR = 0;
   private static final int NO_SOLUTION = 1;
   private static final int BASE_PROBLEM_HAS_NO_SOLUTION = 2;
   private static final int NO_LICENSE = 10;
   private static final int USAGE_ERROR = 100;
   private static final int XML_ERROR = 101;
   private static final int DATA_ERROR = 102;
   private static final int UNKNOWN_ERROR = -1;
   /**
    * Starting value of solveRebalancing's result; it matches no exit case, so handleReturnCode
    * returns normally if it is given this value.
    */
   private static final int INVALID_STATE = -10;
   private static final String PORTFOLIOAPI_NAME = "Axioma PortfolioPrecision API";
   /**
    * Synopsis numbers keep at most five digits after the mantissa's point, so 1234567 prints as
    * 1.23457E6 and 0.5 prints as 5E-1.
    */
   private static final NumberFormat SCIENTIFIC_FORMAT = new DecimalFormat("0.#####E0");
   /**
    * Prints seconds with exactly four decimals: a duration of 1234 ms becomes 1.234 and prints as
    * 1.2340.
    */
   private static final DecimalFormat PROCESSING_TIME_FORMAT = new DecimalFormat("0.0000");
   static { BasicConfigurator.configure(); Logger.getRootLogger().setLevel(Level.OFF); }
   private static Logger log = Logger.getLogger(XmlSolve.class);

   /**
    * Workspace input path, taken from the first non-option argument; it is set whenever
    * parseCommandLine returns without exiting.
    */
   private String wsFileName_;
   /**
    * Optional second argument; null means solutions go to standard out.
    */
   private String outFileName_;
   /**
    * Path given with -s; when it is set, its properties are passed to the reader for substitution
    * into the workspace XML.
    */
   private String propFileName_;
   /**
    * Suppresses only the synopsis; solutions and error messages are still printed.
    */
   private boolean isQuiet_;
   private boolean printTx_;
   private boolean isWarning_;
   /**
    * Unit for holdings, transaction and decomposition values. -c selects currency, and a valid -u
    * value overrides it because -u is read afterwards.
    */
   private Unit printAsUnit_ = Unit.SHARES;
   /**
    * When set, the raw final holdings are written as a RAW_SOLUTION block just before the normal
    * SOLUTION block, to the same destination.
    */
   private boolean printRaw_;
   /**
    * Passed straight to each solve call.
    */
   private boolean printFolio_;
   /**
    * Pushed into a rebalancing only when true; a false value leaves the rebalancing's own setting
    * untouched.
    */
   private boolean isUseCashForRoundLot_ = false;
   private int fracDigits_ = DEFAULT_FRAC_DIGITS;
   /**
    * Shared formatter for output numbers. solveRebalancing resizes it to fracDigits_ before any
    * printing, setting the minimum and maximum fraction digits to the same value, so 12.5 prints
    * as 12.5000 with four digits.
    */
   private DecimalFormat dynamicFormatter_;
   /**
    * Identifier given with -r; null means every rebalancing and multi-period rebalancing in the
    * workspace is solved. A named id is looked up only among single-period rebalancings.
    */
   private String rebName_;
   /**
    * Loaded workspace, shared by all solve and print methods and destroyed by handleReturnCode
    * before exit.
    */
   private Workspace ws_;
   private boolean scanEnabled = false;

   /**
    * Runs the whole program. Parsing must come first because validateFiles and process read the
    * fields it sets. Validation runs before loading, so bad paths exit with USAGE_ERROR rather
    * than DATA_ERROR. A parse failure exits inside handleReturnCode, so validateFiles never sees a
    * null input path. The final tearDown is reached only if process returns without exiting, as
    * with a workspace that has no rebalancings.
    */
   public XmlSolve(String[] args)
   {
      AxiomaPortfolioAPI.setUp();
      // Starts with four decimals; the digit counts are reset from fracDigits_ for each
      // rebalancing.
      dynamicFormatter_ = new DecimalFormat("0.0000");

      try
      {
         parseCommandLine(args);
      }
      catch (ParseException e)
      {
         System.err.println("Error parsing command line - " + e.getMessage());
         log.error(e);
         handleReturnCode(USAGE_ERROR);
      }

      validateFiles();
      process();
      AxiomaPortfolioAPI.tearDown();
   }

   /**
    * Entry point; all the work, and normally the process exit, happen inside the constructor.
    */
   public static void main(String[] args)
   {
      AxiomaPortfolioAPI.setUp();
      new XmlSolve(args);
      // Generally, this won't be called, as XmlSolve calls
      // System.exit internally.
      AxiomaPortfolioAPI.tearDown();
   }

   /**
    * Builds the -e text. The leading spaces differ per entry so that codes of one to three
    * characters line up on the right, as in '   0', '  10' and ' 100'.
    */
   private static String getErrorCodes()
   {
      StringBuilder sb = new StringBuilder();
      sb.append("Return codes:");
      sb.append("\n   " + NO_ERROR + ": No error");
      sb.append("\n   " + NO_SOLUTION + ": No solution found");
      sb.append("\n  " + NO_LICENSE + ": No license found");
      sb.append("\n " + USAGE_ERROR + ": Usage error");
      sb.append("\n " + XML_ERROR + ": Xml error");
      sb.append("\n " + DATA_ERROR + ": Data error");
      sb.append("\n  " + UNKNOWN_ERROR + ": Unknown error\n");

      return sb.toString();
   }

   /**
    * Combines the fixed API label with the version reported by Workspace; printed by -v.
    */
   private static String getVersion()
   {
      return PORTFOLIOAPI_NAME + " Version: " + Workspace.getVersion();
   }

   /**
    * Loads the workspace using the options parsed so far, then solves rebalancings and ends the
    * run with the last one's return code. Error-level codes (data, unknown, usage, XML) stop the
    * run at once. No-solution, base-problem and no-license codes let the loop go on to the next
    * rebalancing. The exit after the final single-period rebalancing is skipped when multi-period
    * rebalancings exist, so those still run.
    */
   private void process()
   {
      WorkspaceReader wsr = null;
      // Without -w the reader is built with the false argument; the warnings flag is read only
      // here.
      if (isWarning_)
      {
         wsr = new WorkspaceReader();
      }
      else
      {
         wsr = new WorkspaceReader(false);
      }
      // Scanning is only ever switched on, never off, so the reader's own default stands when -sf
      // is absent.
      if (scanEnabled)
      {
         wsr.setScanFiles(true);
      }

      System.out.println("Processing . . .");
      System.out.println("Input File          : " + wsFileName_);

      try
      {
         // Collects load-time messages through the shared logger.
         ProcessingInfo pi = new ProcessingInfo(log);
         long loadStart = System.currentTimeMillis();
         long loadDuration = 0L;
         if (propFileName_ != null)
         {
            log.debug("substitution properties file present, using it with loadWorkspace - " + propFileName_);
            Properties substProps = new Properties();

            // the file was already checked by validateFiles; any IOException here
            // falls through to the catch below
            try (FileInputStream fis = new FileInputStream(new File(propFileName_)))
            {
               substProps.load(fis);
               // Loads the workspace inside the try so the properties stream is closed as soon as
               // the workspace has been read.
               wsr.loadWorkspace(new File(wsFileName_).toURI().toURL(), pi, substProps);
            }
         }
         else
         {
            wsr.loadWorkspace(new File(wsFileName_).toURI().toURL(), pi);
         }
         // Measures parsing only; a failed load skips this line and exits through the catch.
         loadDuration = System.currentTimeMillis() - loadStart;
         System.out.println("Parsing time        : " + getProcessingTime(loadDuration));

         ws_ = wsr.getWorkspace();
      }
      catch (Exception e)
      {
         System.err.println("ERROR: unable to load workspace - " + wsFileName_);
         log.error(e);
         handleReturnCode(DATA_ERROR);
      }

      // A reader that returns no workspace without throwing exits with the same code as a failed
      // load.
      if (ws_ == null)
      {
         System.err.println("ERROR: unable to load workspace - " + wsFileName_);
         log.error("ERROR: unable to load workspace - " + wsFileName_);
         handleReturnCode(DATA_ERROR);
      }

      if (outFileName_ != null)
      {
         System.out.println("Output File         : " + outFileName_);
      }

      // Solve the rebalancings
      if (rebName_ == null)
      {
         // process all rebalancings in the workspace, in order
         log.debug("rebalancing id not present, process all rebalancings");
         // The size is captured so the loop can tell when it reaches the last rebalancing and exit
         // with that rebalancing's code.
         int rebSize = ws_.getRebalancings().size();
         int count = 0;
         log.debug("number of rebalancings present - " + rebSize);
         for (Rebalancing reb : ws_.getRebalancings())
         {
            ++count;
            log.debug("processing rebalancing - " + reb.getIdentity() + " count - " + count);
            System.out.println("\nSolving Rebalancing : " + reb.getIdentity());
            int returnCode = solveRebalancing(reb);

            // Only these four codes end the run early; the break is never reached because
            // handleReturnCode exits for each of them.
            if (returnCode == DATA_ERROR || returnCode == UNKNOWN_ERROR || returnCode == USAGE_ERROR || returnCode == XML_ERROR)
            {
               System.err.println("Error: got an error level return code (" + returnCode + ") for rebalancing " + reb.getIdentity()
                     + " - exiting rebalancing processing loop");
               handleReturnCode(returnCode);
               break;
            }
            // With three single-period and no multi-period rebalancings, the exit happens at count
            // 3 with the third result; earlier non-fatal codes are dropped.
            if (count == rebSize && ws_.getMultiPeriodRebalancings().size() == 0)
            {
               log.debug("reached last rebalancing, handle return code and exit");
               handleReturnCode(returnCode);
            }
         }

         // Resets the counter so the same last-item test works for the multi-period list.
         rebSize = ws_.getMultiPeriodRebalancings().size();
         count = 0;
         for (MultiPeriodRebalancing reb : ws_.getMultiPeriodRebalancings())
         {
            ++count;
            log.debug("processing multi period rebalancing - " + reb.getIdentity() + " count - " + count);
            System.out.println("\nSolving multi period Rebalancing : " + reb.getIdentity());
            int returnCode = solveRebalancing(reb);

            if (returnCode == DATA_ERROR || returnCode == UNKNOWN_ERROR || returnCode == USAGE_ERROR || returnCode == XML_ERROR)
            {
               System.err.println("Error: got an error level return code (" + returnCode + ") for multi period rebalancing " + reb.getIdentity()
                     + " - exiting multi period rebalancing processing loop");
               handleReturnCode(returnCode);
               break;
            }
            // The last multi-period rebalancing decides the exit code; an empty list means process
            // returns without exiting.
            if (count == rebSize)
            {
               log.debug("reached last multi period rebalancing, handle return code and exit");
               handleReturnCode(returnCode);
            }
         }
      }
      else
      {
         log.debug("processing specific rebalancing with id - " + rebName_);
         // process the rebalancing specified
         Rebalancing reb = ws_.getRebalancing(rebName_);
         if (reb != null)
         {
            System.out.println("\nSolving Rebalancing : " + reb.getIdentity());
            int returnCode = solveRebalancing(reb);
            handleReturnCode(returnCode);
         }
         else
         {
            System.err.println("ERROR: specified rebalancing not found in workspace - " + rebName_);
            handleReturnCode(USAGE_ERROR);
         }
      }
   }

   /**
    * Defines the options, parses them with a POSIX-style parser and copies the results into
    * fields. Help, version and error-code requests exit with NO_ERROR before any other option is
    * read, checked in that order. The leftover arguments must be one input path and at most one
    * output path; none, or more than two, exits with USAGE_ERROR.
    */
   private void parseCommandLine(String[] args) throws ParseException
   {
      log.debug("parseCommandLine");

      CommandLineParser parser = new PosixParser();
      Option o;
      Options options = new Options();
      options.addOption("h", "help",  false, "print this message (and exit)");
      options.addOption("v", "version",  false, "show supported API and Schema versions (and exit)");
      options.addOption("e", false, "print error codes (and exit)");
      options.addOption("c", false, "print results in currency (default is shares)");
      options.addOption("q", false, "quiet mode");
      options.addOption("p", false, "print folio.xml");
      options.addOption("t", false, "print transactions in solution");
      options.addOption("w", false, "turn on XML schema validation warnings");
      options.addOption("raw", false, "print raw holdings");
      options.addOption("uc", false, "use this flag to add round lot cash to cash asset");
      options.addOption("sf", "scan-files", false, "use this flag to always set the pre scanning of DAO urls to true.");
      // Options built as Option objects take a value; setArgName only sets the placeholder shown
      // in the help text.
      o = new Option("d", true, "set solution precision to 'number' digits");
      o.setArgName("solutionPrecisionDigits");
      options.addOption(o);
      o = new Option("r", true, "run rebalancing print solution for 'id' rebalancing");
      o.setArgName("rebalancingId");
      options.addOption(o);
      o = new Option("l", true, "enable logging output to console (levels: all, debug, info, warn, error)");
      o.setArgName("logLevel");
      options.addOption(o);
      o = new Option("s", true, "read workspace XML substitution parameters from properties file");
      o.setArgName("substitutionParamsFile");
      options.addOption(o);
      o = new Option("u", "unit", true, "print results in specified unit (percent, shares, currency)");
      o.setArgName("unitName");
      options.addOption(o);
      //build command line
      CommandLine line = parser.parse(options, args);

      //Check for help, version and return code options first since we'll exit if found
      if (line.hasOption("h"))
      {
         HelpFormatter help = new HelpFormatter();
         help.printHelp(DEFAULT_PRINT_LINELENGTH, "XmlSolve [options] <workspace filename> [output filename]",
            "Reads in a file containing PortfolioPrecision XML data, and produces rebalancing results.\noptions are:", options, null);
         handleReturnCode(NO_ERROR);
      }
      else if (line.hasOption("v"))
      {
         System.out.print(getVersion());
         handleReturnCode(NO_ERROR);
      }
      else if (line.hasOption("e"))
      {
         System.out.print(getErrorCodes());
         handleReturnCode(NO_ERROR);
      }

      //Non-error code level settings
      isWarning_ = line.hasOption("w");
      isQuiet_ = line.hasOption("q");
      printFolio_ = line.hasOption("p");
      printTx_ = line.hasOption("t");
      // -c is applied before -u is read, so a valid -u value wins when both are given.
      if (line.hasOption("c"))
      {
         printAsUnit_ = Unit.CURRENCY;
      }
      printRaw_ = line.hasOption("raw");
      isUseCashForRoundLot_ = line.hasOption("uc");
      scanEnabled = line.hasOption("sf");

      // Level names are matched case-insensitively; an unknown name leaves the root logger at the
      // OFF level set in the static block.
      if (line.hasOption("l"))
      {
         String value = line.getOptionValue("l");
         if (value != null)
         {
            // log level has to be what we expect
            if (value.equalsIgnoreCase("all"))
            {
               Logger.getRootLogger().setLevel(Level.ALL);
            }
            else if (value.equalsIgnoreCase("debug"))
            {
               Logger.getRootLogger().setLevel(Level.DEBUG);
            }
            else if (value.equalsIgnoreCase("info"))
            {
               Logger.getRootLogger().setLevel(Level.INFO);
            }
            else if (value.equalsIgnoreCase("warn"))
            {
               Logger.getRootLogger().setLevel(Level.WARN);
            }
            else if (value.equalsIgnoreCase("error"))
            {
               Logger.getRootLogger().setLevel(Level.ERROR);
            }
            else
            {
               System.out.println("WARNING: invalid log level specified, leaving at default of OFF");
            }
         }
      }
      if (line.hasOption("d"))
      {
         String value = line.getOptionValue("d");
         if (value != null)
         {
            try
            {
               // The value isn't range-checked here; it is applied to the shared formatter in
               // solveRebalancing.
               fracDigits_ = Integer.parseInt(value);
            }
            catch (NumberFormatException e)
            {
               System.out.println("WARNING: unable to parse d digits option as a number, leaving default of 4 in place");
            }
         }
      }
      // A named rebalancing replaces the solve-all path in process.
      if (line.hasOption("r"))
      {
         String value = line.getOptionValue("r");
         if (value != null)
         {
            rebName_ = value;
         }
      }
      if (line.hasOption("s"))
      {
         String value = line.getOptionValue("s");
         if (value != null)
         {
            propFileName_ = value;
         }
      }
      if (line.hasOption("u"))
      {
         String value = line.getOptionValue("u");
         if (value != null)
         {
            // unit has to be what we expect
            if (value.equalsIgnoreCase("percent"))
            {
               printAsUnit_ = Unit.PERCENT;
            }
            else if (value.equalsIgnoreCase("shares"))
            {
               printAsUnit_ = Unit.SHARES;
            }
            else if (value.equalsIgnoreCase("currency"))
            {
               printAsUnit_ = Unit.CURRENCY;
            }
            else
            {
               // An unknown unit is ignored. The warning is printed only while the unit is still
               // shares, so after -c the value is dropped silently and currency stays.
               if (printAsUnit_ == Unit.SHARES)
               {
                  System.out.println("WARNING: invalid unit \"" + value + "\" specified, leaving at default of shares");
               }
            }
         }
      }

      // grab the filenames
      String[] remArgs = line.getArgs();
      // File names are the arguments left over after the options.
      if (remArgs == null || remArgs.length == 0)
      {
         // no input filename given
         System.err.println("ERROR: must supply an input filename to process");
         handleReturnCode(USAGE_ERROR);
      }
      else
      {
         if (remArgs.length > 2)
         {
            // only expect the input filename, and optionally an output filename, anything else is a problem
            System.err.println("ERROR: must supply an input filename to process, and an optional output filename to write data to, but no more than 2 arguments");
            // Exits before either name is stored.
            handleReturnCode(USAGE_ERROR);
         }
         // The first leftover argument is the workspace; an optional second one is the output
         // file.
         wsFileName_ = remArgs[0];
         log.debug("wsFileName_ - " + wsFileName_);
         if (remArgs.length > 1)
         {
            outFileName_ = remArgs[1];
            log.debug("outFileName_ - " + outFileName_);
         }
      }
   }

   /**
    * Checks the paths before anything is loaded. The input and substitution files must be readable
    * regular files. The output file fails only when it already exists and cannot be written, so a
    * new output path is accepted.
    */
   private void validateFiles()
   {
      File testFile = new File(wsFileName_);
      if (! testFile.isFile() || ! testFile.exists() || ! testFile.canRead())
      {
         System.err.println(
            "ERROR: invalid filename supplied for input file (not present, or unable to read file) - " + wsFileName_);
         handleReturnCode(USAGE_ERROR);
      }
      if (outFileName_ != null)
      {
         testFile = new File(outFileName_);
         if (testFile.exists()  && ! testFile.canWrite())
         {
            System.err.println(
               "ERROR: invalid filename supplied for output file (file exists, but cannot be overwritten) - " + outFileName_);
            handleReturnCode(USAGE_ERROR);
         }
      }
      if (propFileName_ != null)
      {
         testFile = new File(propFileName_);
         if (! testFile.isFile() || ! testFile.exists() || ! testFile.canRead())
         {
            System.err.println(
               "ERROR: invalid filename supplied for substitution parameter file (not present, or unable to read file) - " + propFileName_);
            handleReturnCode(USAGE_ERROR);
         }
      }
   }

   /**
    * Releases the workspace only when it was loaded and still reports itself valid, so calling
    * this before a load does nothing.
    */
   private void destroyWorkspace()
   {
      if (ws_ != null && ws_.isValid())
      {
         ws_.destroy();
      }
   }

   /**
    * Central exit path: it cleans up the workspace and the API first, then exits with the given
    * code. A code with no case, such as INVALID_STATE, falls to the default and returns to the
    * caller with the workspace already destroyed.
    */
   @SuppressFBWarnings
   private void handleReturnCode(int returnCode)
   {
      destroyWorkspace();
      AxiomaPortfolioAPI.tearDown();

      switch (returnCode)
      {
         case UNKNOWN_ERROR:
            System.exit(UNKNOWN_ERROR);
            break;
         case NO_ERROR:
            System.exit(NO_ERROR);
            break;
         case NO_SOLUTION:
            System.exit(NO_SOLUTION);
            break;
         case NO_LICENSE:
            System.exit(NO_LICENSE);
            break;
         case XML_ERROR:
            System.exit(XML_ERROR);
            break;
         case DATA_ERROR:
            System.exit(DATA_ERROR);
            break;
         case USAGE_ERROR:
            System.exit(USAGE_ERROR);
            break;
         case BASE_PROBLEM_HAS_NO_SOLUTION:
            System.exit(BASE_PROBLEM_HAS_NO_SOLUTION);
            break;
         default:
            break;
      }
   }

   /**
    * Solves one single- or multi-period rebalancing, prints its synopsis and its solution or
    * infeasibility report, and maps the solver status to an exit code for process. Printing
    * follows the fields set by parseCommandLine. An IllegalStateException during solving, or an
    * unrecognised status, ends the run here instead of returning.
    */
   @SuppressFBWarnings
   private int solveRebalancing(RebalancingBase reb)
   {
      int retCode = INVALID_STATE;
      boolean isMultiPeriod = false;
      MultiPeriodRebalancing multiPeriodReb = null;
      Rebalancing rebal = null;

      // solve and getSolution are called on the concrete types, so exactly one of multiPeriodReb
      // and rebal is set.
      if (reb instanceof MultiPeriodRebalancing)
      {
         isMultiPeriod = true;
         multiPeriodReb = (MultiPeriodRebalancing) reb;
      }
      else
      {
         rebal = (Rebalancing) reb;
      }

      TaxCode.TaxGainLossInfo taxGainLossInfo = null;
      // Read up front so getSolution can print the rates and policy; gains and losses are computed
      // below only when the solve succeeds.
      TaxCode taxCode = reb.getAccount().getTaxCode();

      // Adjusts the shared formatter only when the digit count differs, setting the minimum and
      // maximum together so every value prints the same number of decimals; with -d 2, 3.14159
      // prints as 3.14.
      if (dynamicFormatter_.getMaximumFractionDigits() != fracDigits_)
      {
         dynamicFormatter_.setMaximumFractionDigits(fracDigits_);
         dynamicFormatter_.setMinimumFractionDigits(fracDigits_);
      }

      Group prices = null;

      // Without a price group every master-set asset gets a price of 1, so currency values equal
      // share counts and percentages are share fractions. The fallback is also set as the
      // workspace's default price group.
      if (reb.getPriceGroup() == null)
      {
         System.out.println("WARNING: Price group not found! Unit-Price group is used instead");
         prices = new SimpleGroup(ws_, Unit.PRICE);
         for (Asset a : ws_.getMasterSet().getAssets())
         {
            prices.setComposition(a, 1);
         }
         ws_.setDefaultPriceGroup(prices);
      }
      else
      {
         prices = reb.getPriceGroup();
      }

      // Synopsis analytics are valued with the same prices used for the output.
      Analytics analytics = new Analytics(prices);

      // Reset the rebalancing's solution before solving it.
      reb.reset();

      RebalancingBase.Status status = null;
      long startTime = System.currentTimeMillis();
      long duration = 0;
      try
      {
         // Only a true flag is pushed into the rebalancing.
         if (isUseCashForRoundLot_)
         {
            reb.setUseCashForRoundLot(isUseCashForRoundLot_);
         }
         if (isMultiPeriod)
         {
            status = multiPeriodReb.solve(multiPeriodReb.getSolution(), printFolio_);
         }
         else
         {
            status = rebal.solve(rebal.getSolution(), printFolio_);
         }
         log.debug("rebalancing status - " + status.toString());
         duration = System.currentTimeMillis() - startTime;
      }
      catch (IllegalStateException e)
      {
         System.err.println("ERROR: unable to solve rebalancing, exception occurred - " + e.getMessage());
         log.error(e);
         // Exits the process, so the code after the catch never runs along this path.
         handleReturnCode(UNKNOWN_ERROR);
      }

      // Fetched again from the concrete type, matching what getSynopsis and getSolution read.
      RebalancingSolution sol = isMultiPeriod ? multiPeriodReb.getSolution() : rebal.getSolution();

      if (sol.isSolved())
      {
         // Compute tax costs (if account is taxable)
         log.warn("solution is solved");
         // Gains and losses are measured at today's date from new Date(), with the final holdings
         // cast to TaxableHoldings. taxGainLossInfo stays null for non-taxable or unsolved runs,
         // which turns off the tax lines and the TAX block.
         if (reb.getAccount().isTaxable())
         {
            log.debug("account is taxable - include TAX related output");
            taxGainLossInfo = taxCode.getRealizedGainsLosses(reb.getAccount(),
               (TaxableHoldings) sol.getFinalHoldings(), prices, new Date());
         }
         else
         {
            log.debug("account is NOT taxable - no TAX related output will be shown");
         }
      }

      // Both exact and relaxed solutions count as success with NO_ERROR. The solution text is
      // built before the synopsis is printed, so decomposition runs even in quiet mode.
      if (status == Status.SolutionFound || status == Status.RelaxedSolutionFound)
      {
         retCode = NO_ERROR;
         String solution = getSolution(false, reb, prices, taxCode, taxGainLossInfo, isMultiPeriod);
         String rawSolution = null;
         // Raw output is built separately from the raw holdings and printed just before the normal
         // solution.
         if (printRaw_)
         {
            rawSolution = getSolution(true, reb, prices, taxCode, taxGainLossInfo, isMultiPeriod);
         }
         if (! isQuiet_)
         {
            System.out.print(getSynopsis(status, duration, reb, prices, analytics, taxGainLossInfo, isMultiPeriod));
         }
         // touch creates the file if needed. FileWriter then truncates it, so each solved
         // rebalancing replaces what the previous one wrote and the file ends up holding the last
         // one.
         if (outFileName_ != null)
         {
            File outFile = new File(outFileName_);
            try
            {
               FileUtils.touch(outFile);
            }
            catch (IOException e)
            {
               System.err.println("ERROR: unable to create output file - " + outFileName_);
               log.error(e);
               handleReturnCode(USAGE_ERROR);
            }
            Writer output = null;
            try
            {
               output = new BufferedWriter(new FileWriter(outFile));
               // Write the raw solution to the output stream if 'raw' is set
               if (rawSolution != null)
               {
                  output.write(rawSolution);
               }
               output.write(solution);
            }
            catch (IOException e)
            {
               System.err.println("ERROR: unable to write to output file - " + outFileName_);
               log.error(e);
               handleReturnCode(USAGE_ERROR);
            }
            finally
            {
               try
               {
                  if (output != null)
                  {
                     output.close();
                  }
               }
               catch (IOException e)
               {
                  System.err.println("ERROR: unable to write to output file - " + outFileName_);
                  log.error(e);
                  handleReturnCode(USAGE_ERROR);
               }
            }
         }
         else
         {
            // Write the raw solution to standard out if 'raw' is set
            if (rawSolution != null)
            {
               System.out.print(rawSolution);
            }
            System.out.print(solution);
         }
      }
      else if (status == Status.NoSolutionFound)
      {
         // No solution is not fatal for process; only single-period results get an infeasibility
         // explanation.
         retCode = NO_SOLUTION;
         if (! isQuiet_)
         {
            // print the synopsis
            System.out.print(getSynopsis(status, duration, reb, prices, analytics, taxGainLossInfo, isMultiPeriod));
         }
         // infeasibility analysis is only supported for single period rebalancing
         String infeasibilityExplanation = null;
         if (! isMultiPeriod)
         {
            infeasibilityExplanation = explainInfeasibility(sol);
         }
         // An empty explanation, as when both causes are null, prints the not-available message.
         if (infeasibilityExplanation != null && infeasibilityExplanation.length() > 0)
         {
            System.out.println("\nInfeasible (cause follows) - ");
            System.out.println(infeasibilityExplanation);
         }
         else
         {
            System.out.println("\nInfeasibility cause not available");
         }
      }
      else if (status == Status.BaseProblemHasNoSolution)
      {
         // The synopsis prints only the status and time here, because its detailed lines need a
         // found solution.
         retCode = BASE_PROBLEM_HAS_NO_SOLUTION;
         if (! isQuiet_)
         {
            System.out.print(getSynopsis(status, duration, reb, prices, analytics, taxGainLossInfo, isMultiPeriod));
         }
      }
      else if (status == Status.NoLicense)
      {
         // No-license returns NO_LICENSE without exiting so process can move on; internal errors
         // return UNKNOWN_ERROR, which process treats as fatal.
         retCode = NO_LICENSE;
         System.err.println("ERROR: no license file found");
         log.error("ERROR: no license file found");
      }
      else if (status == Status.InternalError)
      {
         retCode = UNKNOWN_ERROR;
         System.err.println("ERROR: internal error");
         log.error("ERROR: internal error");
      }
      else
      {
         // Any other status exits immediately with UNKNOWN_ERROR.
         retCode = UNKNOWN_ERROR;
         System.err.println("ERROR: unknown rebalancing status, cannot continue processing");
         log.error("ERROR: unknown rebalancing status, cannot continue processing");
         handleReturnCode(retCode);
      }

      return retCode;
   }

   /**
    * Formats the status and time lines and, for a found solution, the objective values and
    * portfolio statistics in scientific notation. Each period of a multi-period solution gets its
    * own block. Its turnover and transaction cost are measured from the previous period's final
    * holdings, and the first period's from the initial holdings.
    */
   private String getSynopsis(Status status, long solDuration, RebalancingBase reb, Group prices, Analytics analytics,
      TaxCode.TaxGainLossInfo taxGainLossInfo, boolean isMultiPeriod)
   {
      RebalancingSolution sol = null;
      if (isMultiPeriod)
      {
         sol = ((MultiPeriodRebalancing) reb).getSolution();
      }
      else
      {
         sol = ((Rebalancing) reb).getSolution();
      }
      StringBuilder sb = new StringBuilder();

      sb.append("Status              : " + status.toString());
      sb.append("\nSolution time       : " + getProcessingTime(solDuration));

      if (status == Status.SolutionFound || status == Status.RelaxedSolutionFound)
      {
         sb.append("\nPortfolio Size      : " + SCIENTIFIC_FORMAT.format(reb.getReferenceSize()));
         sb.append("\nSolution Value      : " + SCIENTIFIC_FORMAT.format(sol.getFinalObjectiveValue()));
         sb.append("\nBest Bound          : " + SCIENTIFIC_FORMAT.format(sol.getBestObjectiveBound()));

         // Round-lot cash is the gap between the raw and the rounded final values: a raw total of
         // 1000000 and a rounded total of 999250 print 7.5E2.
         if (! reb.getStrategy().isIgnoreRoundLots())
         {
            sb.append("\nRoundlot Cash       : " + SCIENTIFIC_FORMAT.format(
               sol.getRawFinalHoldings().getTotalValue(prices) - sol.getFinalHoldings().getTotalValue(prices)));
         }

         if (isMultiPeriod)
         {
            MultiPeriodRebalancingSolution msol = (MultiPeriodRebalancingSolution) sol;
            Map<String, Period> periods = msol.getMultiPeriodRebalancing().getPeriods();
            Holdings prevHoldings = sol.getInitialHoldings();
            // Periods come in the iteration order of the map returned by getPeriods, which is also
            // the order in which holdings are chained.
            for (Period period : periods.values())
            {
               sb.append("\n\n" + period.getIdentity());
               // Without an alpha group the expected return prints as zero instead of being
               // computed.
               if (reb.getAlphaGroup() == null){
                  sb.append("\nExpected Return     : " + SCIENTIFIC_FORMAT.format(ZERO));
               }
               else
               {
                  sb.append("\nExpected Return     : " + SCIENTIFIC_FORMAT.format(
                     analytics.computeExpectedReturn(msol.getFinalHoldings(period), reb.getAlphaGroup())));
               }
               sb.append("\nTotal Names         : " + msol.getFinalHoldings(period).getNameCount());
               sb.append("\nTotal Portfolio     : " + SCIENTIFIC_FORMAT.format(msol.getRawFinalHoldings(period).getTotalValue(prices)));
               sb.append("\nTurnover            : " + SCIENTIFIC_FORMAT.format(
                  analytics.computeTurnover(prevHoldings, msol.getFinalHoldings(period))));
               if (reb.getTransactionCostModel() == null)
               {
                  sb.append("\nTransaction Cost    : " + SCIENTIFIC_FORMAT.format(ZERO));
               }
               else
               {
                  sb.append("\nTransaction Cost    : " + SCIENTIFIC_FORMAT.format(analytics.computeTransactionCost(reb.getTransactionCostModel(), prevHoldings,
                     msol.getFinalHoldings(period))));
               }
               // Chains the periods: the next period's turnover and cost start from this period's
               // final holdings.
               prevHoldings = msol.getFinalHoldings(period);

               sb.append("\n");
            }

         }
         else
         {
            if (reb.getAlphaGroup() == null){
               sb.append("\nExpected Return     : " + SCIENTIFIC_FORMAT.format(ZERO));
            }
            else
            {
               sb.append("\nExpected Return     : " + SCIENTIFIC_FORMAT.format(
                  analytics.computeExpectedReturn(sol.getFinalHoldings(), reb.getAlphaGroup())));
            }
            sb.append("\nTurnover            : " + SCIENTIFIC_FORMAT.format(
               analytics.computeTurnover(sol.getInitialHoldings(), sol.getFinalHoldings())));
            if (reb.getTransactionCostModel() == null)
            {
               sb.append("\nTransaction Cost    : " + SCIENTIFIC_FORMAT.format(ZERO));
            }
            else
            {
               sb.append("\nTransaction Cost    : " + SCIENTIFIC_FORMAT.format(analytics.computeTransactionCost(reb.getTransactionCostModel(), sol.getInitialHoldings(),
                  sol.getFinalHoldings())));
            }
            sb.append("\nTotal Portfolio     : " + SCIENTIFIC_FORMAT.format(sol.getRawFinalHoldings().getTotalValue(prices)));
            if (!reb.getStrategy().isIgnoreRoundLots())
            {
               sb.append("\nRoundlot Cash       : " + SCIENTIFIC_FORMAT.format(
                  sol.getRawFinalHoldings().getTotalValue(prices) - sol.getFinalHoldings().getTotalValue(prices)));
            }
            sb.append("\nTotal Names         : " + sol.getFinalHoldings().getNameCount());
         }
         // Tax lines appear only when solveRebalancing computed gains and losses; the trailing
         // newline is written either way.
         if (taxGainLossInfo != null)
         {
            sb.append("\nLong term gain      : " + SCIENTIFIC_FORMAT.format(taxGainLossInfo.getTaxLongTermGains()));
            sb.append("\nLong term loss      : " + SCIENTIFIC_FORMAT.format(taxGainLossInfo.getTaxLongTermLosses()));
            sb.append("\nShort term gain     : " + SCIENTIFIC_FORMAT.format(taxGainLossInfo.getTaxShortTermGains()));
            sb.append("\nShort term loss     : " + SCIENTIFIC_FORMAT.format(taxGainLossInfo.getTaxShortTermLosses()) + "\n");
         }
         else
         {
            sb.append("\n");
         }
      }
      return sb.toString();
   }

   /**
    * Appends one HOLDINGS element for the given holdings, tagged with a period name for
    * multi-period output. Entries whose value is exactly zero are skipped. Values are shares,
    * currency as shares times price, or a percent of the holdings' total value: 50 shares at price
    * 20 in a 40000 portfolio give 1000 in currency and 2.5 percent.
    */
   private void printHoldings(String periodName, Holdings folio, Group prices, StringBuilder sb)
   {
      if (periodName != null)
      {
         // Names pass through the XML entity encoder before being placed in attributes.
         sb.append("\n  <HOLDINGS Period=\"" + Encode.encodeXmlEntities(periodName) + "\" ");
      }
      else
      {
         sb.append("\n  <HOLDINGS ");
      }
      if (printAsUnit_ == Unit.SHARES)
      {
         sb.append("unit=\"SHARES");
      }
      else if (printAsUnit_ == Unit.PERCENT)
      {
         sb.append("unit=\"PERCENT");
      }
      else
      {
         sb.append("unit=\"CURRENCY");
      }
      sb.append("\">");
      // A total of zero makes the percent division yield Infinity or NaN in double arithmetic.
      double referenceValue = folio.getTotalValue(prices);
      for (AssetValue av : folio.getHoldings())
      {
         if (Math.abs(av.getValue()) > ZERO)
         {
            sb.append("\n    <ASSET_REF name=\"" + Encode.encodeXmlEntities(av.getAsset().getIdentity()) + "\" value=\"");
            double shares = folio.getShares(av.getAsset());
            if (printAsUnit_ == Unit.SHARES)
            {
               sb.append(dynamicFormatter_.format(shares));
            }
            else if (printAsUnit_ == Unit.PERCENT)
            {
               double currency = shares * prices.getComposition(av.getAsset());
               sb.append(dynamicFormatter_.format(100 * currency / referenceValue));
            }
            else
            {
               double currency = shares * prices.getComposition(av.getAsset());
               sb.append(dynamicFormatter_.format(currency));
            }
            sb.append("\"/>");
         }
      }
      sb.append("\n  </HOLDINGS>");
   }

   /**
    * Builds the SOLUTION or RAW_SOLUTION text: holdings, then optional transactions, tax lots and
    * decomposition, wrapped in opening and closing comments. The raw flag chooses raw or rounded
    * holdings throughout. Percent values for transactions and decomposition are taken against the
    * total value of the last holdings printed, which for multi-period output is the last period's.
    */
   @SuppressFBWarnings
   private String getSolution(boolean raw, RebalancingBase reb, Group prices, TaxCode taxCode,
      TaxCode.TaxGainLossInfo taxGainLossInfo, boolean isMultiPeriod)
   {
      RebalancingSolution sol = null;
      if (isMultiPeriod)
      {
         sol = ((MultiPeriodRebalancing) reb).getSolution();
      }
      else
      {
         sol = ((Rebalancing) reb).getSolution();
      }

      StringBuilder sb = new StringBuilder();
      String solTag = "SOLUTION";
      if (! raw)
      {
         sb.append("<!-- Solution of " + Encode.encodeXmlEntities(reb.getIdentity()) + " -->");
      }
      else
      {
         sb.append("<!-- Raw Solution of " + Encode.encodeXmlEntities(reb.getIdentity()) + " -->");
         solTag = "RAW_SOLUTION";
      }

      // An unsolved solution stops after the opening comment, with a note and no closing comment.
      if (! sol.isSolved())
      {
         sb.append("\nRebalancing was not solved.");
         return sb.toString();
      }

      // create a <SOLUTION></SOLUTION> block
      sb.append("\n<" + solTag + ">");
      // create a <HOLDINGS></HOLDINGS> block
      Holdings folio = null;
      if (isMultiPeriod)
      {
         MultiPeriodRebalancingSolution msol = (MultiPeriodRebalancingSolution) sol;
         Map<String, Period> periods = msol.getMultiPeriodRebalancing().getPeriods();
         for (Period period : periods.values())
         {
            folio = raw ? msol.getRawFinalHoldings(period) : msol.getFinalHoldings(period);
            printHoldings(period.getIdentity(), folio, prices, sb);
         }
      }
      else
      {
         folio = raw ? sol.getRawFinalHoldings() : sol.getFinalHoldings();
         printHoldings(null, folio, prices, sb);
      }

      double referenceValue = folio.getTotalValue(prices);

      if (printTx_)
      {
         // create a <TRANSACTIONS></TRANSACTIONS> block
         sb.append("\n  <TRANSACTIONS UNIT=\"");
         if (printAsUnit_ == Unit.SHARES)
         {
            sb.append("SHARES");
         }
         else if (printAsUnit_ == Unit.PERCENT)
         {
            sb.append("PERCENT");
         }
         else
         {
            sb.append("CURRENCY");
         }
         sb.append("\">");
         // Traded assets are copied to a list and sorted by Asset's natural order, and they print
         // in that order.
         List<Asset> tradedAssets = new ArrayList<Asset>(sol.getTradedAssets().size());
         tradedAssets.addAll(sol.getTradedAssets());
         Collections.sort(tradedAssets);
         for (Asset tradedAsset : tradedAssets)
         {
            // Shares traded print with their sign. Percent and currency multiply by the asset's
            // price first, so 10 shares at 25 print 250 in currency, or 0.625 percent of a 40000
            // total.
            double sharesTraded = sol.getSharesTraded(tradedAsset);
            // create the transaction asset asset references
            if (printAsUnit_ == Unit.SHARES)
            {
               sb.append("\n    <ASSET_REF name=\"" + Encode.encodeXmlEntities(tradedAsset.getIdentity())
                  + "\" value=\"" + dynamicFormatter_.format(sharesTraded) + "\"/>");
            }
            else if (printAsUnit_ == Unit.PERCENT)
            {
               double currencyTraded = sharesTraded * prices.getComposition(tradedAsset);
               sb.append("\n    <ASSET_REF name=\"" + Encode.encodeXmlEntities(tradedAsset.getIdentity())
                  + "\" value=\"" + dynamicFormatter_.format(100 * currencyTraded / referenceValue) + "\"/>");
            }
            else
            {
               double currencyTraded = sharesTraded * prices.getComposition(tradedAsset);
               sb.append("\n    <ASSET_REF name=\"" + Encode.encodeXmlEntities(tradedAsset.getIdentity())
                  + "\" value=\"" + dynamicFormatter_.format(currencyTraded) + "\"/>");
            }
         }
         sb.append("\n  </TRANSACTIONS>");
      }

      boolean firstLot;
      Calendar calendarBuyTime = new GregorianCalendar();
      Calendar calendarSellTime = new GregorianCalendar();
      // Only single-period runs get a TAX block; multi-period runs with tax data throw
      // IllegalArgumentException before any TAX text is written.
      if (taxGainLossInfo != null)
      {
         if (isMultiPeriod)
         {
            throw new IllegalArgumentException("Tax accounting/optimization is not yet supported in Multi Period APIs");
         }
         // create TAX environment
         sb.append("\n  <TAX>");
         // write out the rates
         sb.append("\n    <RATES short-term-taxrate=\""
            + taxCode.getTaxRateShortTerm() + "\" long-term-taxrate=\""
            + taxCode.getTaxRateLongTerm() + "\"/>");
         // write out the policy
         sb.append("\n    <POLICY short-term-days=\""
            + taxCode.getShortTermDays(reb.getDate()) + "\" wash-days=\""
            + taxCode.getWashDays() + "\" washes-policy=\"DISALLOW\" lot-selection=\""
            + reb.getAccount().getLotSelection() + "\"/>");
         // write out the gains
         sb.append("\n    <GAINS short-term-gain=\""
            + dynamicFormatter_.format(taxGainLossInfo.getTaxShortTermGains()) + "\" long-term-gain=\""
            + dynamicFormatter_.format(taxGainLossInfo.getTaxLongTermGains()) + "\" short-term-loss=\""
            + dynamicFormatter_.format(taxGainLossInfo.getTaxShortTermLosses()) + "\" long-term-loss=\""
            + dynamicFormatter_.format(taxGainLossInfo.getTaxLongTermLosses()) + "\"/>");
         // firstLot makes each lot section lazy: the opening tag is written only before the first
         // lot and the closing tag only if one was opened, so assets without lots produce no empty
         // element.
         firstLot = true;
         for (AssetValue av : folio.getHoldings())
         {
            // create <HOLDING_LOTS></HOLDING_LOTS>
            Iterable<HoldingLot> tls = raw ?
               sol.getRawFinalHoldings().getHoldingLots(av.getAsset()) : sol.getFinalHoldings().getHoldingLots(av.getAsset());
            // Lots are read from the raw or rounded holdings that match folio, one asset at a
            // time.
            for (HoldingLot hl : tls)
            {
               if (firstLot)
               {
                  firstLot = false;
                  sb.append("\n    <HOLDING_LOTS>");
               }
               Date buyTime = hl.getBuyDate();
               // The Calendar objects are reused for every lot; setTime replaces the whole date
               // each time.
               calendarBuyTime.setTime(buyTime);
               sb.append("\n      <ASSET_REF ");
               if (StringUtils.isNotEmpty(hl.getIdentity()))
               {
                  sb.append("lot-id=\"" + Encode.encodeXmlEntities(hl.getIdentity()) + "\" ");
               }
               sb.append("name=\"" +
                  Encode.encodeXmlEntities(av.getAsset().getIdentity()) + "\" shares=\"" +
                  dynamicFormatter_.format(hl.getShares()) + "\" acquisition-price=\"" +
                  dynamicFormatter_.format(hl.getPrice()) + "\" acquisition-date=\"" +
                  (calendarBuyTime.get(Calendar.YEAR)) + "-" +
                  (calendarBuyTime.get(Calendar.MONTH) + MONTH_OFFSET) + "-" +
                  calendarBuyTime.get(Calendar.DAY_OF_MONTH) + "\"");
               // The tax-as-long attribute is written only when it is true.
               if (hl.getAsset().isHeldShortAndTaxedAsLong())
               {
                  sb.append(" tax-as-long=\"true\"");
               }
               sb.append("/>");
            }
         }
         if (! firstLot)
         {
            // Reset so the transaction lots get their own lazy opening tag.
            firstLot = true;
            sb.append("\n    </HOLDING_LOTS>");
         }

         for (AssetValue av : folio.getHoldings())
         {
            // create <TRANSACTION_LOTS></TRANSACTION_LOTS>
            Iterable<TransactionLot> ttls;
            if (raw)
            {
               ttls = sol.getRawFinalHoldings().getTransactionLots(av.getAsset());
            }
            else
            {
               ttls = sol.getFinalHoldings().getTransactionLots(av.getAsset());
            }
            for (TransactionLot tl : ttls)
            {
               if (firstLot)
               {
                  firstLot = false;
                  sb.append("\n    <TRANSACTION_LOTS>");
               }
               Date bTime = tl.getBuyDate();
               calendarBuyTime.setTime(bTime);
               Date sTime = tl.getSellDate();
               calendarSellTime.setTime(sTime);
               sb.append("\n      <ASSET_REF ");
               if (StringUtils.isNotEmpty(tl.getIdentity()))
               {
                  sb.append("lot-id=\"" + Encode.encodeXmlEntities(tl.getIdentity()) + "\" ");
               }
               sb.append("name=\"" +
                  Encode.encodeXmlEntities(av.getAsset().getIdentity()) + "\" shares=\"" +
                  dynamicFormatter_.format(tl.getShares()) + "\" acquisition-price=\"" +
                  dynamicFormatter_.format(tl.getBuyPrice()) + "\" acquisition-date=\"" +
                  (calendarBuyTime.get(Calendar.YEAR)) + "-" +
                  (calendarBuyTime.get(Calendar.MONTH) + MONTH_OFFSET) + "-" +
                  calendarBuyTime.get(Calendar.DAY_OF_MONTH) + "\" transaction-price=\"" +
                  dynamicFormatter_.format(tl.getSellPrice()) + "\" transaction-date=\"" +
                  (calendarSellTime.get(Calendar.YEAR)) + "-" +
                  (calendarSellTime.get(Calendar.MONTH) + MONTH_OFFSET) + "-" +
                  calendarSellTime.get(Calendar.DAY_OF_MONTH) + "\"");
               if (tl.getAsset().isHeldShortAndTaxedAsLong())
               {
                  sb.append(" tax-as-long=\"true\"");
               }
               sb.append("/>");
            }
         }
         if (! firstLot)
         {
            sb.append("\n    </TRANSACTION_LOTS>\n");
         }
         // end TAX environment
         sb.append("\n  </TAX>");
      }

      // Get any returned decomposition information.  Note that this only works for single period problems
      if (! isMultiPeriod)
      {
         // Decomposition is attempted only for single-period solutions; a DecompositionException
         // ends the process with UNKNOWN_ERROR through a direct System.exit.
         try
         {
            sol.doDecomposition();
         }
         catch (DecompositionException e)
         {
            System.err.println("Error attempting decomposition - " + e.getMessage());
            log.error(e);
            System.exit(UNKNOWN_ERROR);
         }
         Map<DecompositionGroup, Collection<AssetValue>> alphaDecomp =  sol.getAlphaDecomposition();
         Map<DecompositionGroup, Collection<AssetValue>> holdingDecomp = sol.getHoldingsDecomposition();

         // need to know all of the DecompositionGroups involved in either alpha or holdings lists
         Set<DecompositionGroup> decompGroups = new HashSet<DecompositionGroup>();
         // Groups are the union of those with alpha or holdings data, kept in a HashSet, so the
         // order of groups in the output isn't fixed; assets inside each group are sorted through
         // a TreeSet.
         decompGroups.addAll(alphaDecomp.keySet());
         decompGroups.addAll(holdingDecomp.keySet());

         // With no groups the whole DECOMPOSITION_GROUPS block, residual included, is left out.
         if (! decompGroups.isEmpty())
         {
            log.debug("decomposition groups present, adding decomposition to solution");
            sb.append("\n   <DECOMPOSITION_GROUPS>");
            for (DecompositionGroup decompGroup : decompGroups)
            {
               sb.append("\n      <DECOMPOSITION_GROUP name=\""
                  + Encode.encodeXmlEntities(decompGroup.getIdentity()) + "\" unit=\"");
               if (printAsUnit_ == Unit.SHARES)
               {
                  sb.append("SHARES");
               }
               else if (printAsUnit_ == Unit.PERCENT)
               {
                  sb.append("PERCENT");
               }
               else
               {
                  sb.append("CURRENCY");
               }
               sb.append("\">");
               SortedSet<Asset> assets = new TreeSet<Asset>();
               SortedMap<Asset, Double> alphaMap = null;

               if (alphaDecomp.containsKey(decompGroup))
               {
                  // convertToMap gives a sorted map keyed by asset, so the per-asset lookups below
                  // return null when one side has no entry.
                  alphaMap = Analytics.convertToMap(alphaDecomp.get(decompGroup));
                  assets.addAll(alphaMap.keySet());
               }

               SortedMap<Asset, Double> holdingsMap = null;
               if (holdingDecomp.containsKey(decompGroup))
               {
                  holdingsMap = Analytics.convertToMap(holdingDecomp.get(decompGroup));
                  assets.addAll(holdingsMap.keySet());
               }

               // write out List<AssetValue>
               for (Asset asset: assets)
               {
                  // An asset present in only one of the two maps still gets both attributes, with
                  // 0 for the missing side.
                  Double alphaVal = (alphaMap != null) ? alphaMap.get(asset) : null;
                  Double holdingVal = (holdingsMap != null) ? holdingsMap.get(asset) : null;

                  sb.append("\n         <ASSET_REF name=\""
                     + Encode.encodeXmlEntities(asset.getIdentity()) + "\"");

                  if (alphaVal != null)
                  {
                     sb.append(" alpha=\"" + dynamicFormatter_.format(alphaVal) + "\"");
                  }
                  else
                  {
                     sb.append(" alpha=\"0\"");
                  }
                  if (holdingVal != null)
                  {
                     // Holding values are divided by the asset's price to get shares, so they are
                     // currency amounts: a holding of 2000 at price 40 prints as 50 shares.
                     if (printAsUnit_ == Unit.SHARES)
                     {
                        sb.append(" holding=\""
                           + dynamicFormatter_.format(holdingVal / prices.getComposition(asset)) + "\"");
                     }
                     else if (printAsUnit_ == Unit.PERCENT)
                     {
                        sb.append(" holding=\""
                           + dynamicFormatter_.format(100 * holdingVal / referenceValue) + "\"");
                     }
                     else
                     {
                        sb.append(" holding=\"" + dynamicFormatter_.format(holdingVal) + "\"");
                     }
                  }
                  else
                  {
                     sb.append(" holding=\"0\"");
                  }
                  sb.append("/>");
               }
               sb.append("\n      </DECOMPOSITION_GROUP>");
            }
            // Residual values appear inside the same block, after all the groups.
            Map<Asset, Double> residualAlphaMap = Analytics.convertToMap(sol.getAlphaResidual());
            Map<Asset, Double> residualHoldingMap = Analytics.convertToMap(sol.getHoldingsResidual());
            SortedSet<Asset> assets = new TreeSet<Asset>();
            assets.addAll(residualAlphaMap.keySet());
            assets.addAll(residualHoldingMap.keySet());
            sb.append("\n      <RESIDUAL unit=\"");
            if (printAsUnit_ == Unit.SHARES)
            {
               sb.append("SHARES");
            }
            else if (printAsUnit_ == Unit.PERCENT)
            {
               sb.append("PERCENT");
            }
            else
            {
               sb.append("CURRENCY");
            }
            sb.append("\">");
            // write out List<AssetValue>
            for (Asset residualAsset: assets)
            {
               Double residualAlphaVal = residualAlphaMap.get(residualAsset);
               Double residualHoldingVal = residualHoldingMap.get(residualAsset);
               if (residualAlphaVal != null || residualHoldingVal != null)
               {
                  sb.append("\n         <ASSET_REF name=\""
                     + Encode.encodeXmlEntities(residualAsset.getIdentity()) + "\"");
                  if (residualAlphaVal != null)
                  {
                     // Residual numbers are appended with Java's default double-to-string
                     // conversion rather than dynamicFormatter_, so their decimals aren't limited
                     // by -d.
                     sb.append(" alpha=\"" + residualAlphaVal + "\"");
                  }
                  else
                  {
                     sb.append(" alpha=\"0\"");
                  }
                  if (residualHoldingVal != null)
                  {
                     if (printAsUnit_ == Unit.SHARES)
                     {
                        sb.append(" holding=\""
                           + residualHoldingVal / prices.getComposition(residualAsset) + "\"");
                     }
                     else if (printAsUnit_ == Unit.PERCENT)
                     {
                        sb.append(" holding=\""
                           + 100 * residualHoldingVal / referenceValue + "\"");
                     }
                     else
                     {
                        sb.append(" holding=\"" + residualHoldingVal + "\"");
                     }
                  }
                  else
                  {
                     sb.append(" holding=\"0\"");
                  }
                  sb.append("/>");
               }
            }
            sb.append("\n      </RESIDUAL>");
            sb.append("\n   </DECOMPOSITION_GROUPS>");
         }
      }
      // end the solution block
      sb.append("\n</" + solTag + ">");
      // end the solution comment
      if (! raw)
      {
         sb.append("\n<!-- Solution Ends -->\n");
      }
      else
      {
         sb.append("\n<!-- Raw Solution Ends -->\n");
      }
      return sb.toString();
   }

   /**
    * Prints the two infeasibility cause trees one after the other, each through a fresh printer so
    * the texts don't mix; a null cause adds nothing at the top level.
    */
   private String explainInfeasibility(RebalancingSolution sol)
   {
      StringBuilder sb = new StringBuilder();

      InfeasibilityPrinter ifPrinter = new InfeasibilityPrinter();
      ifPrinter.buildResults(sol.getInfeasibilityCause1());
      sb.append(ifPrinter.getResults());

      ifPrinter = new InfeasibilityPrinter();
      ifPrinter.buildResults(sol.getInfeasibilityCause2());
      sb.append(ifPrinter.getResults());

      return sb.toString();
   }

   /**
    * Converts milliseconds to seconds before formatting.
    */
   private String getProcessingTime(long duration)
   {
      double time = (double)duration / 1000.0;

      return PROCESSING_TIME_FORMAT.format(time);
   }

   /**
    * Visitor that flattens an infeasibility cause tree into indented text, one line per cause;
    * each visit method appends its line to the shared builder after buildResults has written the
    * indent.
    */
   static class InfeasibilityPrinter implements InfeasibilityVisitor
   {
      private StringBuilder resultsBuilder_ = new StringBuilder();

      public String getResults()
      {
         return resultsBuilder_.toString();
      }

      public void buildResults(InfeasibilityExplanation cause)
      {
         buildResults(cause, 0);
      }

      /**
       * Writes the indent first, then lets the cause dispatch to its visit method and recurses
       * into its sub-causes one level deeper: a cause with two children prints one line at 0
       * spaces and two lines at 4 spaces. A null child prints an indented empty line; a null root
       * prints nothing.
       */
      private void buildResults(InfeasibilityExplanation cause, int indent)
      {
         for (int i = 0; i < indent; ++i)
         {
            resultsBuilder_.append("    "); // 4 spaces == 1 tab
         }
         if (cause != null)
         {
            cause.accept(this);
            for (InfeasibilityExplanation expl : cause.getCauses())
            {
               buildResults(expl, indent + 1);
            }
         }
         else if (indent > 0)
         {
            resultsBuilder_.append("\n");
         }
      }

      @Override
      public void visitAssetBound(AssetBoundInfeasibility i)
      {
         StringBuilder sb = new StringBuilder();
         sb.append("Asset Bound Infeasibility");
         sb.append(", Asset Name: " + i.getAsset().getIdentity());
         sb.append(", Lower Bound: " + i.getMinBound());
         sb.append(", Upper Bound: " + i.getMaxBound() + "\n");

         resultsBuilder_.append(sb.toString());
      }

      @Override
      public void visitConstraintBound(ConstraintBoundInfeasibility i)
      {
         // A bound with no constraint attached adds no text.
         if (i.getConstraint() != null)
         {
            StringBuilder sb = new StringBuilder();
            sb.append("Constraint Bound Infeasibility");
            sb.append(", Constraint Name: " + i.getConstraint().getIdentity());
            sb.append(", Lower Bound: " + i.getMinBound());
            sb.append(", Upper Bound: " + i.getMaxBound() + "\n");

            resultsBuilder_.append(sb.toString());
         }
      }

      @Override
      public void visitFactorExposureBound(FactorExposureBoundInfeasibility i)
      {
         StringBuilder sb = new StringBuilder();
         sb.append("Factor Exposure Bound Infeasibility");
         // Identified by its risk factor group's identity.
         sb.append(", Risk factor name: " + i.getRiskFactorGroup().getIdentity());
         sb.append(", Lower Bound: " + i.getMinBound());
         sb.append(", Upper Bound: " + i.getMaxBound() + "\n");

         resultsBuilder_.append(sb.toString());
      }

      @Override
      public void visitWashRuleBound(WashRuleBoundInfeasibility i)
      {
         StringBuilder sb = new StringBuilder();
         sb.append("Wash Rule Bound Infeasibility");
         sb.append(", Asset Name: " + i.getAsset().getIdentity() + "\n");

         resultsBuilder_.append(sb.toString());
      }

      @Override
      public void visitDefinitionConstraintBound(DefinitionConstraintInfeasibility i)
      {
         StringBuilder sb = new StringBuilder();
         sb.append("Definition Constraint Infeasibility");
         sb.append(", Asset Name: " + i.getAsset().getIdentity() + "\n");

         resultsBuilder_.append(sb.toString());
      }
   }
}
