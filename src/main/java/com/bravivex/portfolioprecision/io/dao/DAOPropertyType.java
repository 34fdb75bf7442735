package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.io.dao.types.AnyDouble;
import com.bravivex.portfolioprecision.io.dao.types.AnyString;
import com.bravivex.portfolioprecision.io.dao.types.AnyUnit;
import com.bravivex.portfolioprecision.io.dao.types.AnyUrl;
import com.bravivex.portfolioprecision.io.dao.types.Date;
import com.bravivex.portfolioprecision.io.dao.types.DateFormat;
import com.bravivex.portfolioprecision.io.dao.types.Delimiter;
import com.bravivex.portfolioprecision.io.dao.types.DirUrl;
import com.bravivex.portfolioprecision.io.dao.types.Identity;
import com.bravivex.portfolioprecision.io.dao.types.MasterFileUrl;
import com.bravivex.portfolioprecision.io.dao.types.PositiveDouble;
import com.bravivex.portfolioprecision.io.dao.types.PositiveInteger;
import com.bravivex.portfolioprecision.io.dao.types.PositivePercentMax1;
import com.bravivex.utilities.txt.SynchronizedDateFormat;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Properties;

/**
 * This class serves both as the type of property values that a dao can accept and to contain a
 * set of predefined common types.  Each type defines the valid property values that it accepts as well as
 * a default value if none is provided.
 * <p>
 * By default every value is valid, isEnumeration returns false, getEnumeration returns null
 * and the default value is an empty string.
 * <p>
 * A set of common types is available through the DefaultTypes class by referencing one of the pre-defined members.
 * <p>
 * <ul>
 * <li>StringEnumeration - accepts a set of valid strings and a default string</li>
 * <li>AnyString - a more traditional string property type</li>
 * <li>NumberFormatSelection - enumeration of the supported number formats
 * <li>DBProperty - an AnyString for database settings
 * <li>TrueXorFalse - checks for true/false
 * <li>DBPwd - a database password
 * <li>WSProperty - an AnyString for web service settings
 * </ul>
 * <p>
 */
@SuppressFBWarnings
public class DAOPropertyType {

   /**
    * The pattern gives a four-digit year, then two-digit month and day, with no separators between
    * them.
    */
   public static final String DEFAULT_DATE_FORMAT_STRING = "yyyyMMdd";

   /**
    * This is a default yyyyMMdd Date format for reuse, ie, a default.
    */
   public static final SynchronizedDateFormat DEFAULT_DATE_FORMAT = new SynchronizedDateFormat(DEFAULT_DATE_FORMAT_STRING);

   /**
    * Checks if the input value string represents a valid value for this PropertyType.
    *   
    * @param value A value, as a string, to check if it is valid for this <code>PropertyType</code>.
    * @return true is the input string is an acceptable value for this PropertyType, false is not.
    */
   public boolean isValidPropertyValue(String value) { return true;}

   /**
    * Checks if a property is an enumeration of specific vales.
    *   
    * @return true if this property type is an enumeration, false otherwise.
    */
   public boolean isEnumeration() { return false;} // by default, they aren't

   /**
    * If this DAOPropertyType is enumeration, returns the list of the elements of this enum.
    *   
    * @return An Array String containing the values this PropertyType can contain if the type of this is an enum, or null if it is not an enumeration.
    */
   public String[] getEnumeration() { return null;}  // return nothing, as by default, you are not

   /**
    * Returns the default value for this property type.
    *   
    * @return The default value for this PropertyType.
    */
   public String getDefaultPropertyValue() { return "";} // by default, they are empty strings, not nulls


   /**
    * a namespace to hold a set of common DAOPropertType constants.
    */
   public static final class DefaultTypes {
      /**
       * Each constant is a single instance created when the class loads, and every user of that
       * constant shares it.
       */
      public static final DAOPropertyType ANY_UNIT = new AnyUnit();
      public static final DAOPropertyType SHARES_PERCENT_UNIT = new SharesPercentUnit();
      public static final DAOPropertyType NUMBER_FORMAT = new NumberFormatSelection();
      public static final DAOPropertyType IDENTITY_STRING = new Identity();
      public static final DAOPropertyType DELIMITER = new Delimiter();

      public static final DAOPropertyType POSITIVE_PERCENT_MAX_100 = new PositivePercentMax1();
      public static final DAOPropertyType POSITIVE_DOUBLE = new PositiveDouble();
      /**
       * This differs from POSITIVE_DOUBLE only by the constructor argument true.
       */
      public static final DAOPropertyType POSITIVE_NONZERO_DOUBLE = new PositiveDouble(true);
      public static final DAOPropertyType ANY_DOUBLE = new AnyDouble();
      /**
       * These three differ only in the default they pass in: none, the empty string, and "1".
       */
      public static final DAOPropertyType ANY_DOUBLE_EMPTY = new AnyDouble("");
      public static final DAOPropertyType ANY_DOUBLE_DEFAULT_1 = new AnyDouble("1");

      public static final DAOPropertyType POSITIVE_INTEGER = new PositiveInteger();

      public static final DAOPropertyType ANY_STRING = new AnyString();
      public static final DAOPropertyType DB_PROPERTY = new DBProperty();
      /**
       * DB_PWD, WS_PWD and HTTP_PWD override nothing, so any value is valid and the default is "".
       * Only their own classes set them apart from other strings.
       */
      public static final DAOPropertyType DB_PWD = new DBPwd();

      public static final DAOPropertyType WS_PROPERTY = new WSProperty();
      /**
       * WS_PROTOCOL inherits WSProperty unchanged and accepts any string, like WS_PROPERTY.
       */
      public static final DAOPropertyType WS_PROTOCOL = new WSProtocol();
      public static final DAOPropertyType WS_PWD = new WSPwd();
      public static final DAOPropertyType DB_CONN_TYPE = new DBConnType();
      public static final DAOPropertyType DB_VENDOR_TYPE = new DBVendorType();


      public static final DAOPropertyType DATE = new Date();
      public static final DAOPropertyType DATE_FORMAT = new DateFormat();

      /**
       * Both accept "true" or "false" in any case. TRUE_OR_FALSE defaults to "true" and
       * FALSE_OR_TRUE defaults to "false".
       */
      public static final DAOPropertyType TRUE_OR_FALSE = new TrueXorFalse(true);
      public static final DAOPropertyType FALSE_OR_TRUE = new TrueXorFalse(false);

      public static final DAOPropertyType ASSET_MAP = new AssetMapType();
      public static final DAOPropertyType PRICE_GROUP = new PriceGroupType();
      public static final DAOPropertyType PRICE_SIMPLE_GROUP = new PriceSimpleGroupType();
      public static final DAOPropertyType ACCOUNT = new AccountType();
      public static final DAOPropertyType TAX_ACCOUNTING_METHOD = new TaxAccountingMethodType();
      public static final DAOPropertyType RISK_MODEL = new RiskModelType();
      public static final DAOPropertyType BENCHMARK = new BenchmarkType();
      public static final DAOPropertyType REBALANCING = new RebalancingType();
      public static final DAOPropertyType REB_DEF_ALPHA_GROUP = new RebDefAlphaGroupType();
      public static final DAOPropertyType REB_DEF_BETA_GROUP = new RebDefBetaGroupType();
      public static final DAOPropertyType REB_DEF_BENCHMARK = new RebDefBenchmarkType();
      public static final DAOPropertyType REB_DEF_LOT_SIZES_GROUP = new RebDefLotSizesGroupType();
      public static final DAOPropertyType REB_DEF_RISK_MODEL = new RebDefRiskModelType();
      public static final DAOPropertyType REB_DEF_COST_MODEL = new RebDefCostModelType();
      /**
       * This validates exactly like REBALANCING. The two are distinct instances, so an identity
       * comparison tells them apart.
       */
      public static final DAOPropertyType REBALANCING_SOLVED = new SolvedRebalancingType();
      public static final DAOPropertyType URL = new AnyUrl();
      public static final DAOPropertyType DIR_URL = new DirUrl();
      public static final DAOPropertyType MASTER_URL = new MasterFileUrl();

      public static final DAOPropertyType AXIOMA_DATA_PATH = new AxiomaDataPath();

      public static final DAOPropertyType WARN_FATAL_ERROR_ACTION = new WarnFatalOnErrorAction();
      public static final DAOPropertyType REFERENCE_VALUE_TYPE = new RefenceValueType();
      public static final DAOPropertyType TRANSACTION_COST_MODEL = new TransactionCostModelType();
      public static final DAOPropertyType TEXT_GROUP = new TextGroupType();
      public static final DAOPropertyType COMPOSITE_ADJUSTMENT_TYPE = new CompositeAdjustmentType();

      public static final DAOPropertyType AXIOMA_MASTER_COLUMN_ID_TYPE  = new AxiomaMasterIdColumnType();

      public static final DAOPropertyType FILE_FILTER_TYPE = new FileFilterType();

      public static final DAOPropertyType HTTP_AUTH = new HttpAuthType();
      public static final DAOPropertyType HTTP_PWD = new HttpPwd();
      public static final DAOPropertyType HTTP_VERB = new HttpRequestVerb();
   }

   /**
    * Every key in props must be known to dao and carry a valid value, and the first failure
    * throws. Unlike InLineDAOProcessor.validateProperties, this skips no prefixed keys, removes no
    * deprecated keys and checks for no required properties.
    */
   public static void validateProperties(DAOProcessor dao, java.util.Properties props) throws DAOProcessingException {
       // Only keys held directly are checked; entries in the Properties defaults list are not
       // iterated.
       for (Object propObj : props.keySet()) {
         // A key that is not a String throws ClassCastException here.
         String prop = (String)propObj;

           // This check must come before the value check, which would otherwise call a method on a
           // null type.
           if (dao.getPropertyType(prop)==null) {
               throw new DAOProcessingException("unsupported property \""+prop+"\"");
           }

       if (!dao.getPropertyType(prop).isValidPropertyValue(props.getProperty(prop))) {
           throw new DAOProcessingException("invalid value \""+props.getProperty(prop)+"\" for property \""+prop+"\"");
       }
     }
   }
}
