/*
 * Builds absolute report file paths of the form
 * <root>/<timestamp>__<jobId>__[<rebalancingId>__]<report>.<ext>. The timestamp part appears only
 * when a non-empty date pattern was given. It uses a fixed date if one was set, or the current
 * time otherwise. In the ids, the characters \ / : * " < > | ? are replaced by their Unicode code
 * in parentheses.
 */
package com.bravivex.portfolioprecision.job.reports;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportFileNameCreator
{
  private SimpleDateFormat sdf_;
  private Date dateToUseInTimeStamp_;
    
  /**
   * @param dateFormat The format of the date to use in the timestamp portion of the file name.
   * If the format string is null or empty, no timestamp is included in the filename.
   */
  public ReportFileNameCreator(String dateFormat)
  {
    appendTimeStampInReportFileName(dateFormat);
  }
  
  public String createReportFileName(String batchJobId, String reportName, String rebalancingId, String rootFolder, String extention)
  {
    // Only the ids are escaped; reportName, rootFolder and the extension are used exactly as
    // given.
    rebalancingId = replaceWrongFileCharactersWithUnicodeNumbers(rebalancingId);
    batchJobId = replaceWrongFileCharactersWithUnicodeNumbers(batchJobId);
    String fileName = rootFolder + File.separator 
                    + getTimeStampToAppend()
                    + batchJobId + "__" 
                    + rebalancingId + "__" 
                    + reportName;
    File file = new File(fileName + "." + extention);
    return file.getAbsolutePath();
  }
  
  public String createReportFileName(String batchJobId, String reportName, String rootFolder, String extention)
  {
    batchJobId = replaceWrongFileCharactersWithUnicodeNumbers(batchJobId);
    String fileName = rootFolder + File.separator 
                    + getTimeStampToAppend()
                    + batchJobId + "__" 
                    + reportName;
    File file = new File(fileName + "." + extention);
    return file.getAbsolutePath();
  }
  
  public void appendTimeStampInReportFileName(String dateFormat)
  {
    if(dateFormat == null || dateFormat.length() == 0)
    {
      sdf_ = null;
    }
    else
    {
      // The "__" separator is part of the pattern. Underscores aren't pattern letters, so they
      // print literally after the formatted time.
      sdf_ = new SimpleDateFormat(dateFormat + "__");
    }
  }
  
  public boolean isAppendingTimeStamp()
  {
    return sdf_ != null;
  }
  
  private String getTimeStampToAppend()
  {
    if(isAppendingTimeStamp())
    {
      return sdf_.format(getDateToUseInTimeStamp());
    }
    else
    {
      return "";
    }
  }

  public void setDateToUseInTimeStamp(Date date)
  {
    // The date is copied, so later changes to the caller's Date object don't move the timestamp.
    dateToUseInTimeStamp_ = new Date(date.getTime());
  }
  
  private Date getDateToUseInTimeStamp()
  {
    if(dateToUseInTimeStamp_ == null)
    {
      // Without a fixed date, each name takes the time of its own call, so files of one run can
      // carry different timestamps.
      return new Date();
    }
    else
    {
      return dateToUseInTimeStamp_;
    }
  }
  
  private static String replaceWrongFileCharactersWithUnicodeNumbers(String string)
  {
    // replaceAll takes a regular expression, hence the escapes: "\\\\" matches a single backslash.
    // For example, "a/b:c" becomes "a(002F)b(003A)c".
    String newString = string.replaceAll("\\\\","(005C)");
    newString        = newString.replaceAll("/" ,"(002F)");
    newString        = newString.replaceAll(":" ,"(003A)");
    newString        = newString.replaceAll("\\*","(002A)");
    newString        = newString.replaceAll("\"" ,"(0022)");
    newString        = newString.replaceAll("<" ,"(003C)");
    newString        = newString.replaceAll(">" ,"(003E)");
    newString        = newString.replaceAll("\\|","(007C)");
    newString        = newString.replaceAll("\\?","(003F)");
    return newString;
  }
}
