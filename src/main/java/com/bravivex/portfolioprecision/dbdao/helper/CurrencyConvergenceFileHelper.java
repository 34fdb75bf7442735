/*
 * Loads currency convergence rows from a CSV into an in-memory map keyed by the first column.
 * readCurrencyConvergenceFile looks for the file under the working directory first and falls back
 * to a classpath resource. It reports the outcome as a string: empty on success, or a message on
 * failure. getCurrencyConvergenceMap returns the live map field, so it holds data only after a
 * successful read.
 */
package com.bravivex.portfolioprecision.dbdao.helper;

import com.axioma.flatfilereader.dbmeta.model.CurrencyConvergenceMetaData;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * A helper class to read the currencies_convergence.csv file and return a map of the currency convergence data keyed by currency.
 */
public class CurrencyConvergenceFileHelper
{
  private static String CURRENCY_CONVERGENCE_FILE_SUFFIX = "config" + File.separator + "currencyConv" + File.separator + "currencies_convergence.csv";

  /**
   * Filled only by parseCurrencyConvergeFile and never cleared, so a second read adds to the
   * existing entries and overwrites any that share a currency.
   */
  Map<String, CurrencyConvergenceMetaData> currencyConvInfoMap_;

  public CurrencyConvergenceFileHelper()
  {
    currencyConvInfoMap_ = new HashMap<String, CurrencyConvergenceMetaData>();
  }

  public String readCurrencyConvergenceFile()
  {
    // With user.dir set to /app on a Unix system, this resolves to
    // /app/config/currencyConv/currencies_convergence.csv.
    String currencyConvFile = System.getProperty("user.dir") + File.separator + CURRENCY_CONVERGENCE_FILE_SUFFIX;
    InputStream is = null;
    File convergenceFile = new File(currencyConvFile);
    try
    {
      if (convergenceFile.exists())
      {
        is = new FileInputStream(currencyConvFile);
        parseCurrencyConvergeFile(is);
        // An empty string means success; callers treat any non-empty result as an error message.
        return "";
      }
      else
      {
        // Fall back to the copy on the classpath
        is = getClass().getClassLoader().getResourceAsStream("currencies_convergence.csv");
        if (is != null)
        {
          parseCurrencyConvergeFile(is);
          return "";
        }
      }
      // Reached only when neither the working-directory file nor the classpath resource exists.
      return "Cannot find file currencies_convergence.csv";
    }
    catch (FileNotFoundException e)
    {
      return "Cannot find file currencies_convergence.csv";
    }
    catch (IOException e)
    {
      return "Error reading from currencies_convergence.csv. " + e.getMessage();
    }
    finally
    {
      // Runs on every path, so whichever stream was opened is closed once parsing returns or
      // throws.
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException e)
        {
          Logger.getLogger(e.getMessage());
        }
      }
    }
  }

  private void parseCurrencyConvergeFile(InputStream is) throws FileNotFoundException, IOException
  {
    CSVReader reader = new CSVReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    List<String[]> allInfo = reader.readAll();
    // Skip the header row
    allInfo.remove(0);

    for (String[] info : allInfo)
    {
      // Each data row needs at least four columns, in this order: currency, a second text field, a
      // numeric value, and a date that LocalDate can parse. The date comes from column 3 and the
      // number from column 2, which is the reverse of the constructor's argument order.
      currencyConvInfoMap_.put(info[0], new CurrencyConvergenceMetaData(info[0], info[1], new LocalDate(info[3]), Double.parseDouble(info[2])));
    }

    reader.close();
  }

  public Map<String, CurrencyConvergenceMetaData> getCurrencyConvergenceMap()
  {
    return currencyConvInfoMap_;
  }
}
