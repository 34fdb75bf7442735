/*
 * Works out which date a batch run should use for a workspace: a date string from the caller, the
 * date stored in the workspace file, or, for the MOST_RECENT_DATE keyword, the newest date whose
 * model files exist in a date-parameterized data folder. For the keyword, the selected risk-model
 * names are read from the same workspace file, and month folders are searched backwards from
 * today. In each folder, dates are taken from the file names and tried newest first until one has
 * a jar for every needed risk model. Dates read from callers are MM/dd/yyyy, and dates in model
 * file names are yyyyMMdd.
 */
package com.bravivex.portfolioprecision.job.processorcommand;

import com.bravivex.portfolioprecision.io.dao.DAOParameters;
import com.bravivex.portfolioprecision.io.xml.WorkspaceReader;
import com.bravivex.portfolioprecision.job.BatchProcessorException;
import com.bravivex.utilities.txt.SynchronizedDateFormat;
import com.bravivex.utilities.xml.Encode;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class CommandUtils
{
  /**
   * This is an instance field rather than a static one, so each static method that builds a
   * CommandUtils gets its own formatter. SimpleDateFormat keeps mutable state and isn't
   * thread-safe.
   */
  private DateFormat DATE_FORMATER = new SimpleDateFormat("MM/dd/yyyy");
  
  public static String MOST_RECENT_DATE = "MOST_RECENT_DATE";
  
  /**
   * The order of precedence is MOST_RECENT_DATE (only when a data directory is given), then a
   * parsable MM/dd/yyyy string, then the workspace date. A malformed string falls back to the
   * workspace date with a warning. A null or blank string, or the keyword with a null data
   * directory, falls through to the workspace date, which may itself be null.
   */
  public static Date getWorkspaceDateToBeUsed(String dateStr, String axiomaDataDir, String worskaceFile, WorkspaceReader wsr, Date wsOriginalDate, Logger log) throws BatchProcessorException
  {
    CommandUtils utils = new CommandUtils();
    // With non-lenient parsing, an out-of-range field such as month 13 throws ParseException
    // instead of rolling into the next year.
    utils.DATE_FORMATER.setLenient(false);
    
    if (wsOriginalDate == null)
    {
      // The file is read only when the caller supplied no date. A file that can't be read gives
      // null here rather than an exception.
      wsOriginalDate = getDateFromWorkspaceFile(new File(worskaceFile), wsr);
    }
    
    if (dateStr != null && dateStr.trim().length() > 0)
    {
      if (dateStr.equals(MOST_RECENT_DATE))
      {
        if (axiomaDataDir != null)
        {
          // Null means the workspace couldn't be read or wasn't saved by reference; the reason has
          // already been logged by the callee.
          Collection<String> rms = CommandUtils.getSelectedRiskModelNamesFromWorkspaceFile(worskaceFile, wsr, log);
          if (rms == null)
          {
            throw new BatchProcessorException("Error: While using MOST_RECENT_DATE, the selected risk models could not be read from the workspace file.", BatchProcessorException.DATA_ERROR);
          }
          Date date = getMostRecentDateFromParameterizedDerbyFolder(axiomaDataDir, rms);
          if (date != null)
          {
            log.info("Workspace Date: most recent derby date (" + utils.DATE_FORMATER.format(date) + ")");
            return date;
          }
          else
          {
            throw new BatchProcessorException("Error: While using MOST_RECENT_DATE, no derby data could be found within the last 30 days in\n" +
                                              "\t\"" + axiomaDataDir + "\"\n" +
                                              "\tPlease confirm the directory is correct and that the config file value MOST_RECENT_DATE is the\n" +
                                              "\tdesired value for Date.",
                                              BatchProcessorException.DATA_ERROR);
          }
        }
      }
      else
      {
        try
        {
          Date date = utils.DATE_FORMATER.parse(dateStr);
          log.info("Workspace Date: specified by user (" + utils.DATE_FORMATER.format(date) + ")");
          return date;
        }
        catch(ParseException e)
        {
          log.info("Warning: malformed date \"" + dateStr + "\". Using workspace date: " + (wsOriginalDate == null ? "none" : utils.DATE_FORMATER.format(wsOriginalDate)));
          return wsOriginalDate;
        }
      }
    }
    
    log.info("Workspace Date: specified by workspace file (" + (wsOriginalDate == null ? "none" : utils.DATE_FORMATER.format(wsOriginalDate)) + ")");
    return wsOriginalDate;
  }

  /**
   * @param file the workspace file
   * @return the date from the workspace file, or null if none can be found.
   */
  public static Date getDateFromWorkspaceFile(File file, WorkspaceReader wsr)
  {
    // Any failure, including a missing file, a missing date property or an unparsable value, is
    // swallowed and reported as null.
    try
    {
      Properties props = getWorkspaceProperties(file, wsr);
      String date = props.getProperty("date");
      return Encode.getXmlDate(date);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * @return the selected riskmodels found in a workspace file, or null if they cannot be read
   */
  public static Collection<String> getSelectedRiskModelNamesFromWorkspaceFile(String filePath, WorkspaceReader workspaceReader, Logger log)
  {
    // Read failures and the missing-property case both end in the catch, so callers only ever see
    // a list or null. The message logged depends on which of the two happened.
    try
    {
      Properties props = getWorkspaceProperties(new File(filePath), workspaceReader);
      String riskModels = props.getProperty("selected-riskmodels");
      if (riskModels == null)
      {
        /*
         * If "selected-riskmodels" is null, the workspace was saved by value rather
         * than by reference.
         */
        throw new BatchProcessorException("Error: Workspace was not saved-by-reference.", BatchProcessorException.DATA_ERROR);
      }
      // The names are split on commas with no trimming, so "A, B" yields "A" and " B". The list
      // returned by Arrays.asList is fixed-size.
      return Arrays.asList(riskModels.split(","));
    }
    catch (Exception e)
    {
      if (log != null)
      {
        if (e instanceof BatchProcessorException)
        {
          log.error(e.getMessage());
        }
        else
        {
          log.error("Error: Could not read workspace file.  It may have an incorrect XML format or may not exist.");
        }
      }
    }
    return null;
  }
  
  /**
   * The try-with-resources closes the file stream whether or not parsing succeeds. Open and parse
   * errors propagate to the caller.
   */
  private static Properties getWorkspaceProperties(File workspace, WorkspaceReader workspaceReader) throws Exception
  {
    try (final InputStream stream = new FileInputStream(workspace))
    {
      return workspaceReader.getWorkspaceProperties(stream);
    }
  }
  
  /**
   * Returns null when the path isn't an existing directory. Otherwise it returns the newest date
   * in the folder that has a model jar for every risk model, or null if there is none.
   */
  public static Date getMostRecentDateFromDerbyFolder(File folder, Collection<String> riskModels)
  {
    if (!folder.isDirectory()) return null;
    
    SortedSet<Date> dateSet = getDateSortedSetFromDerbyFolder(folder);
    return getMostRecentDateFromDerbyFolderDateSortedSet(dateSet, riskModels, folder);
  }
  
  @SuppressFBWarnings
  private static SortedSet<Date> getDateSortedSetFromDerbyFolder(File folder)
  {
    SortedSet<Date> dateSet = new TreeSet<>();
    
    Preconditions.checkNotNull(folder);
    
    // listFiles returns null on an I/O error, and this check keeps that case from throwing.
    if (folder.listFiles() != null)
    {
      for(File derbyFile : folder.listFiles())
      {
        // The character class splits on '.', '|' and '-'. A name shaped like
        // DbModel-RM-yyyyMMdd.jar therefore gives four parts, one of which holds the date.
        String[] nameParts = derbyFile.getName().split("[\\.|-]");
        
        Date fileDate = getDate(nameParts);
        if(fileDate != null)
        {
          // The TreeSet drops duplicate dates shared by several model files and keeps the dates in
          // ascending order, so last() is the newest.
          dateSet.add(fileDate);
        }
      }
    }
    
    return dateSet;
  }
  
  private static Date getMostRecentDateFromDerbyFolderDateSortedSet(SortedSet<Date> dateSet, Collection<String> riskModels, File folder)
  {
    Date resultDate = null;
    if (!dateSet.isEmpty())
    {
      // Get the most recent date: last one in the set.
      Date date = null;
      
      // The names are copied first so the caller's collection is untouched. REBALANCING.RISK_MODEL
      // is left out of the file check.
      Collection<String> riskModelNameStrings = new HashSet<>(riskModels);
      riskModelNameStrings.remove("REBALANCING.RISK_MODEL");
      String modelPath = folder.getAbsolutePath() + File.separatorChar + "DbModel";
      String dateStr = null;
      
      // Dates are walked from newest to oldest, and each date lacking a model file is removed, so
      // the set is consumed. If no risk models remain after the removal, the newest date is
      // accepted at once, because the availability check passes on an empty collection.
      while(!dateSet.isEmpty())
      {
        date = dateSet.last();
        dateStr = new SynchronizedDateFormat("yyyyMMdd").format(date);
        if(isRiskModelsAvailableForDate(riskModelNameStrings, dateStr, modelPath))
        {
          resultDate = date;
          break;
        }
        else
        {
          dateSet.remove(date);
        }
      }
    }
    
    return resultDate;
  }
  
  private static boolean isRiskModelsAvailableForDate(Collection<String> riskModels, String dateStr, String modelPath)
  {
    boolean result = true;
    
    String modelFilePath = null;
    File modelFile = null;
    for(String rm : riskModels)
    {
      // The expected file is <folder>/DbModel-<model>-<yyyyMMdd>.jar. A single missing model
      // rejects the whole date.
      modelFilePath = modelPath + "-" + rm + "-" + dateStr + ".jar";
      modelFile = new File(modelFilePath);
      if(!modelFile.exists())
      {
        result = false;
        break;
      }
    }
    
    return result;
  }
  
  private static Date getMostRecentDateFromParameterizedDerbyFolder(String targetFolderStr, Collection<String> riskModels)
  {
    // The search is anchored at the start of today.
    Calendar targetDateCal = getCalendarAtFirstMomentOfToday();
    
    return getMostRecentDateFromParameterizedDerbyFolder(targetFolderStr, targetDateCal, riskModels);
  }
  
  /**
   * The target calendar is moved back month by month during the search, so a caller passing its
   * own Calendar sees it changed afterwards.
   */
  static Date getMostRecentDateFromParameterizedDerbyFolder(String targetFolderStr, Calendar targetDateCal, Collection<String> riskModels)
  {
    File targetFolder = new File(targetFolderStr);
    Date resultDate = null;
    
    // If targetDateCal is in the future, data isn't likely to be found.
    // If that's the case, it could be best to move targetDateCal back to
    // the present time.
    
    String folderPathStr = targetFolder.getPath();
    
    // Try 1 full month of possible account reports
    Calendar earliestDateCal = GregorianCalendar.getInstance();
    
    earliestDateCal.setTime(targetDateCal.getTime());
    
    // The earliest bound is 30 days before the target. The helper subtracts one more day, so the
    // window is 31 days.
    earliestDateCal.add(Calendar.DATE, -30);
    
    resultDate = getDateWithDataBetweenEarliestAndTargetDates(earliestDateCal, targetDateCal, folderPathStr, riskModels);
    
    return resultDate;
  }
  
  private static Date getDateWithDataBetweenEarliestAndTargetDates(Calendar earliestDateCal, Calendar targetDateCal, String folderPathStr, Collection<String> riskModels)
  {
    Date resultDate = null;
    
    // Check for dataset one day ago
    earliestDateCal.add(Calendar.DATE, -1);
    
    Calendar currentDateCal = targetDateCal;
    
    // Each pass resolves the folder path for the current date and searches that folder. On
    // failure, the current date jumps to the last day of the previous month. For a target in the
    // middle of a month, the bound lands in the middle of the previous month. The current month's
    // folder is searched first, then the previous month's (as of its last day), and the next jump
    // falls before the bound and ends the loop.
    while(resultDate == null && earliestDateCal.before(currentDateCal))
    {
      File monthFolder = getFileFromParameterizedPathAfterResolution(folderPathStr, currentDateCal.getTime());
      resultDate = getMostRecentDateFromDerbyFolder(monthFolder, riskModels);
      
      if(resultDate == null)
      {
        // This also mutates targetDateCal, since currentDateCal is the same object.
        currentDateCal = getCalendarOnLastDayOfPreviousMonth(currentDateCal);
      }
    }
    
    return resultDate;
  }
  
  private static Calendar getCalendarOnLastDayOfPreviousMonth(Calendar targetDateCal)
  {
    // Stepping back one month first clamps the day, so the 31st becomes the last day of a shorter
    // month. DAY_OF_MONTH is then set to that month's maximum.
    targetDateCal.add(Calendar.MONTH, -1);
    targetDateCal.set(Calendar.DAY_OF_MONTH, targetDateCal.getActualMaximum(Calendar.DAY_OF_MONTH));
    
    return targetDateCal;
  }
  
  private static Calendar getCalendarAtFirstMomentOfToday()
  {
    Calendar targetDateCal = GregorianCalendar.getInstance();
    
    // Hours, minutes and seconds are zeroed; every other field keeps its current value.
    targetDateCal.set(Calendar.HOUR_OF_DAY, 0);
    targetDateCal.set(Calendar.MINUTE, 0);
    targetDateCal.set(Calendar.SECOND, 0);
    
    return targetDateCal;
  }
  
  private static File getFileFromParameterizedPathAfterResolution(String pathStr, Date date)
  {
    Properties pathProps = new Properties();

    pathProps.put("path", pathStr);
    
    // The date parameters go into a Properties whose defaults are pathProps. DAOParameters then
    // produces the substituted form of pathProps, and "path" is read back from it, so one folder
    // string can name a different folder for each date.
    Properties parameterProps = DAOParameters.appendDateParameters(date, new Properties(pathProps));
    
    Properties substitutedProps = DAOParameters.getSubstitutedProperties(pathProps, parameterProps);
    
    pathStr = substitutedProps.getProperty("path");
    
    return new File(pathStr);
  }
  
  private static Date getDate(String[] stringList)
  {
    // The first part that parses as yyyyMMdd wins. A ParseException just moves on to the next
    // part, and if no part parses the result is null.
    DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    for(String str : stringList)
    {
      try
      {
        return dateFormat.parse(str);
      }
      catch(ParseException e)
      {
        continue;
      }
    }
    return null;
  }
  
  public static String getDateStr(Date date)
  {
    CommandUtils utils = new CommandUtils();
    utils.DATE_FORMATER.setLenient(false);
    // setLenient affects only parsing. The output here is always MM/dd/yyyy.
    return utils.DATE_FORMATER.format(date);
  }
}
