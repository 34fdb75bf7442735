package com.bravivex.portfolioprecision.dbdao.helper;

import com.bravivex.portfolioprecision.dbdao.util.IDatabaseAccessModelReaderUtils;
import com.bravivex.portfolioprecision.dbdao.util.IDatabaseAccountReaderUtils;
import com.bravivex.portfolioprecision.dbdao.util.IDatabaseAssetMapReaderUtils;
import com.bravivex.portfolioprecision.dbdao.util.IDatabaseAttributeReaderUtils;
import com.bravivex.portfolioprecision.dbdao.util.IDatabaseBenchmarkReaderUtils;
import com.bravivex.portfolioprecision.dbdao.util.IDatabaseClassificationReaderUtils;
import com.bravivex.portfolioprecision.dbdao.util.IDatabaseFactorRiskModelReaderUtils;
import com.bravivex.portfolioprecision.dbdao.util.IDatabaseReturnsStrategyReaderUtils;
import com.bravivex.portfolioprecision.dbdao.util.IDatabaseStrategyReaderUtils;
import com.bravivex.portfolioprecision.dbdao.util.IDatabaseWriterUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Constructor;

/**
 * Helper class used for creating instances of the database utility objects (i.e., DatabaseXXXUtils) by reflection, optionally through a given
 * ClassLoader.
 */
public class DatabaseUtilsHelper
{
  /**
   * Appended to every instantiation failure message. It starts with ".\r\n", so the text reads
   * "Error instantiating <class>." with the hint on a new line.
   */
  static String databaseConnectivityErrorMessage = ".\r\n" + "Please check if the components related to using database connectivity is available.";

  /**
   * Gets an instance of DatabaseFactorRiskModelReaderUtils
   *
   * @return - Instantiation of DatabaseFactorRiskModelReaderUtils
   */
  public static IDatabaseFactorRiskModelReaderUtils getDatabaseFactorRiskModelReaderUtils()
  {
    // Passing null makes instantiateClass use Class.forName(String), which loads through the class
    // loader that defined DatabaseUtilsHelper.
    return getDatabaseFactorRiskModelReaderUtils(null);
  }

  /**
   * Gets an instance of DatabaseFactorRiskModelReaderUtils
   *
   * @param cl ClassLoader to use when instantiating the object
   * @return - Instantiation of DatabaseFactorRiskModelReaderUtils
   */
  public static IDatabaseFactorRiskModelReaderUtils getDatabaseFactorRiskModelReaderUtils(ClassLoader cl)
  {
    // The implementation is named only by a string, so this class has no compile-time dependency
    // on it. If the loaded class does not implement the interface, the cast throws
    // ClassCastException here. That happens outside instantiateClass, so it is not wrapped with
    // the connectivity message.
    IDatabaseFactorRiskModelReaderUtils idbFRMdlRdrUtils = (IDatabaseFactorRiskModelReaderUtils) instantiateClass("com.bravivex.portfolioprecision.dbdao.util.DatabaseFactorRiskModelReaderUtils", cl);
    return idbFRMdlRdrUtils;
  }

  /**
   * Gets an instance of DatabaseAttributeReaderUtils
   *
   * @return - Instantiation of DatabaseAttributeReaderUtils
   */
  public static IDatabaseAttributeReaderUtils getDatabaseAttributeReaderUtils()
  {
    return getDatabaseAttributeReaderUtils(null);
  }

  /**
   * Gets an instance of DatabaseAttributeReaderUtils
   *
   * @param cl ClassLoader to use when instantiating the object
   * @return - Instantiation of DatabaseAttributeReaderUtils
   */
  public static IDatabaseAttributeReaderUtils getDatabaseAttributeReaderUtils(ClassLoader cl)
  {
    IDatabaseAttributeReaderUtils idbAttRdrUtils = (IDatabaseAttributeReaderUtils) instantiateClass("com.bravivex.portfolioprecision.dbdao.util.DatabaseAttributeReaderUtils", cl);
    return idbAttRdrUtils;
  }

  /**
   * Gets an instance of DatabaseBenchmarkReaderUtils
   *
   * @return - Instantiation of DatabaseBenchmarkReaderUtils
   */
  public static IDatabaseBenchmarkReaderUtils getDatabaseBenchmarkReaderUtils()
  {
    return getDatabaseBenchmarkReaderUtils(null);
  }

  /**
   * Gets an instance of DatabaseBenchmarkReaderUtils
   *
   * @param cl ClassLoader to use when instantiating the object
   * @return - Instantiation of DatabaseBenchmarkReaderUtils
   */
  public static IDatabaseBenchmarkReaderUtils getDatabaseBenchmarkReaderUtils(ClassLoader cl)
  {
    IDatabaseBenchmarkReaderUtils idbBmRdrUtils = (IDatabaseBenchmarkReaderUtils) instantiateClass("com.bravivex.portfolioprecision.dbdao.util.DatabaseBenchmarkReaderUtils", cl);
    return idbBmRdrUtils;
  }

  /**
   * Gets an instance of DatabaseClassificationReaderUtils
   *
   * @return - Instantiation of DatabaseClassificationReaderUtils
   */
  public static IDatabaseClassificationReaderUtils getDatabaseClassificationReaderUtils()
  {
    return getDatabaseClassificationReaderUtils(null);
  }

  /**
   * Gets an instance of DatabaseClassificationReaderUtils
   *
   * @param cl ClassLoader to use when instantiating the object
   * @return - Instantiation of DatabaseClassificationReaderUtils
   */
  public static IDatabaseClassificationReaderUtils getDatabaseClassificationReaderUtils(ClassLoader cl)
  {
    IDatabaseClassificationReaderUtils idbClassificationRdrUtils = (IDatabaseClassificationReaderUtils) instantiateClass("com.bravivex.portfolioprecision.dbdao.util.DatabaseClassificationReaderUtils", cl);
    return idbClassificationRdrUtils;
  }

  /**
   * Gets an instance of DatabaseAccountReaderUtils
   *
   * @return - Instantiation of DatabaseAccountReaderUtils
   */
  public static IDatabaseAccountReaderUtils getDatabaseAccountReaderUtils()
  {
    return getDatabaseAccountReaderUtils(null);
  }

  /**
   * Gets an instance of DatabaseAccountReaderUtils
   *
   * @param cl ClassLoader to use when instantiating the object
   * @return - Instantiation of DatabaseAccountReaderUtils
   */
  public static IDatabaseAccountReaderUtils getDatabaseAccountReaderUtils(ClassLoader cl)
  {
    IDatabaseAccountReaderUtils idbAccountRdrUtils = (IDatabaseAccountReaderUtils) instantiateClass("com.bravivex.portfolioprecision.dbdao.util.DatabaseAccountReaderUtils", cl);
    return idbAccountRdrUtils;
  }

  /**
   * Gets an instance of DatabaseAssetMapReaderUtils
   *
   * @return - Instantiation of DatabaseAssetMapReaderUtils
   */
  public static IDatabaseAssetMapReaderUtils getDatabaseAssetMapReaderUtils()
  {
    return getDatabaseAssetMapReaderUtils(null);
  }

  /**
   * Gets an instance of DatabaseAssetMapReaderUtils
   *
   * @param cl ClassLoader to use when instantiating the object
   * @return - Instantiation of DatabaseAssetMapReaderUtils
   */
  public static IDatabaseAssetMapReaderUtils getDatabaseAssetMapReaderUtils(ClassLoader cl)
  {
    IDatabaseAssetMapReaderUtils idbAssetMapRdrUtils = (IDatabaseAssetMapReaderUtils) instantiateClass("com.bravivex.portfolioprecision.dbdao.util.DatabaseAssetMapReaderUtils", cl);
    return idbAssetMapRdrUtils;
  }

  /**
   * Same pattern as the getters above: the no-argument form uses the default class loader.
   */
  public static IDatabaseReturnsStrategyReaderUtils getDatabaseReturnsStrategyReaderUtils()
  {
    return getDatabaseReturnsStrategyReaderUtils(null);
  }

  public static IDatabaseReturnsStrategyReaderUtils getDatabaseReturnsStrategyReaderUtils(ClassLoader cl)
  {
    IDatabaseReturnsStrategyReaderUtils idbRetStratRdrUtils = (IDatabaseReturnsStrategyReaderUtils) instantiateClass("com.bravivex.portfolioprecision.dbdao.util.DatabaseReturnsStrategyReaderUtils", cl);
    return idbRetStratRdrUtils;
  }

  /**
   * Same pattern; each call returns a new writer instance.
   */
  public static IDatabaseWriterUtils getDatabaseWriterUtils()
  {
    return getDatabaseWriterUtils(null);
  }

  public static IDatabaseWriterUtils getDatabaseWriterUtils(ClassLoader cl)
  {
    IDatabaseWriterUtils idbWriterUtils = (IDatabaseWriterUtils) instantiateClass("com.bravivex.portfolioprecision.dbdao.util.DatabaseWriterUtils", cl);
    return idbWriterUtils;
  }

  /**
   * This is the only overload for the strategy reader; pass null to get the default class loader.
   */
  public static IDatabaseStrategyReaderUtils getDatabaseStrategyReaderUtils(ClassLoader cl)
  {
    IDatabaseStrategyReaderUtils idbWriterUtils = (IDatabaseStrategyReaderUtils) instantiateClass("com.bravivex.portfolioprecision.dbdao.util.DatabaseStrategyReaderUtils", cl);
    return idbWriterUtils;
  }

  public static IDatabaseAccessModelReaderUtils getDatabaseAccessModelReaderUtils()
  {
    return getDatabaseAccessModelReaderUtils(null);
  }

  public static IDatabaseAccessModelReaderUtils getDatabaseAccessModelReaderUtils(ClassLoader cl)
  {
    IDatabaseAccessModelReaderUtils idbAccModelReaderUtils = (IDatabaseAccessModelReaderUtils) instantiateClass("com.bravivex.portfolioprecision.dbdao.util.DatabaseAccessModelReaderUtils", cl);
    return idbAccModelReaderUtils;
  }

  /**
   * Any failure becomes a RuntimeException whose message holds only the class name and the
   * connectivity hint. Failures include a class not found, no public no-argument constructor, or
   * the constructor throwing. Every call creates a new instance; nothing is cached.
   */
  @SuppressFBWarnings
  private static Object instantiateClass(String className, ClassLoader cl)
  {
    Object obj = null;
    try
    {
      Class<?> dbUtilsClass;
      if (cl == null)
      {
        dbUtilsClass = Class.forName(className);
      }
      else
      {
        // The second argument true initializes the class and runs its static initializers, like
        // the one-argument form.
        dbUtilsClass = Class.forName(className, true, cl);
      }
      // getConstructor finds only a public constructor with no parameters.
      Constructor<?> constr = dbUtilsClass.getConstructor();
      obj = constr.newInstance();

      return obj;
    }
    catch (Exception e)
    {
      throw new RuntimeException("Error instantiating " + className + databaseConnectivityErrorMessage);
    }
  }
}
