/*
 * Holds shared string constants (metagroup suffixes, futures attribute keys, group names and
 * descriptions) and two driver lookup maps. The maps are filled once, in the static initializer,
 * when the class is first initialized. Together they form a chain: a vendor key gives a JDBC
 * driver class name, and that class name gives a URL template containing ${dbHost}, ${dbPort} and
 * ${dbName} placeholders.
 */
package com.bravivex.portfolioprecision;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Static constants that are used in the package.
 */
public class Constants {

    /**
     * Each metagroup suffix starts with a dot, and the dot is part of the stored text.
     */
    public static final String SECTORS_METAGROUP_SUFFIX = ".Sectors";

    public static final String INDUSTRY_METAGROUP_SUFFIX = ".Industry";

    public static final String COUNTRY_METAGROUP_SUFFIX = ".Country";
    
    public static final String CURRENCY_METAGROUP_SUFFIX = ".Currency";

    public static final String STYLE_METAGROUP_SUFFIX = ".Style";
    
    public static final String LOCAL_METAGROUP_SUFFIX = ".Local";
    
    public static final String MARKET_METAGROUP_SUFFIX = ".Market";

    public static final String FUTURES_TICKER = "ticker";

    public static final String FUTURES_ISIN = "isin";

    public static final String FUTURES_SEDOL = "sedol";

    public static final String FUTURES_CUSIP = "cusip";

    public static final String FUTURES_NAME = "name";

    public static final String FUTURES_LAST_TRADING_DATE = "last_trading_date";
    
    public static final String FUTURES_EXPIRATION_PERIODICITY = "expiration_periodicity";
    
    public static final String FUTURES_DISTRIBUTED_INDEX_NAME = "distributed_index_name";
    
    public static final String FUTURES_COMPOSITE_AXIOMA_ID = "composite_axioma_id";
    
    public static final String FUTURES_CURRENCY_ID =  "currency";

    public static final String COMPOSITE_GROUP_PREFIX = "Composition of ";
    
    /**
     * Built from COMPOSITE_GROUP_PREFIX, so its value is "Composition of Future ". The trailing
     * space is kept.
     */
    public static final String FUTURE_GROUP_PREFIX = COMPOSITE_GROUP_PREFIX + "Future ";

    /**
     * This description ("Future Family Id") differs from FUTURES_FAMILY_GROUP_NAME ("Future
     * Family"). In each of the other description/name pairs below, the two strings are identical.
     */
    public static final String FUTURES_FAMILY_GROUP_DESC = "Future Family Id";

    public static final String STOCK_EXCHANGE_GROUP_DESC = "Stock Exchange";
    
    public static final String EXP_PERIOD_GROUP_DESC = "Expiration Period";

    public static final String FIVE_DAY_ADV_GROUP_DESC = "5-Day Series ADV";
    
    public static final String TWENTY_DAY_ADV_GROUP_DESC = "20-Day Series ADV";

    public static final String FIVE_DAY_OPENINT_GROUP_DESC = "5-Day Series Open Interest";
    
    public static final String TWENTY_DAY_OPENINT_GROUP_DESC = "20-Day Series Open Interest";
    
    public static final String LAST_TRADINGDATE_GROUP_DESC = "Last Trading Date";
    
    public static final String FUTURES_FAMILY_GROUP_NAME = "Future Family";
    
    public static final String STOCK_EXCHANGE_GROUP_NAME = "Stock Exchange";
    
    public static final String EXP_PERIOD_GROUP_NAME = "Expiration Period";

    public static final String FIVE_DAY_ADV_GROUP_NAME = "5-Day Series ADV";
    
    public static final String TWENTY_DAY_ADV_GROUP_NAME = "20-Day Series ADV";

    public static final String FIVE_DAY_OPENINT_GROUP_NAME = "5-Day Series Open Interest";
    
    public static final String TWENTY_DAY_OPENINT_GROUP_NAME = "20-Day Series Open Interest";
    
    public static final String LAST_TRADINGDATE_GROUP_NAME = "Last Trading Date";
    
    /**
     * Singular "Price". This is a different string from PRICES_GROUP ("Prices"), so the two are
     * not interchangeable as keys.
     */
    public static final String PRICES = "Price";
    
    public static final String ONEDAY_RETURN = "1-Day Return";

    // Fundamental groups.
    public static final String ALPHA_GROUP = "Alpha";

    public static final String ASSET_GROUP = "Asset";

    public static final String BETA_GROUP = "Beta";

    public static final String BENCHMARK = "Benchmark";

    public static final String BUY_IMPACTS_GROUP = "Buy Impacts";

    public static final String COMPOSITION_GROUP = "Composition";

    public static final String EXCLUDE_GROUP = "Exclude";

    public static final String GROUP = "Group";

    public static final String HOLDINGS_GROUP = "Holdings";

    public static final String IMPACT_GROUP = "Impact";

    public static final String INCLUDE_GROUP = "Include";

    public static final String MARKET_GROUP = "Market";

    public static final String PRICES_GROUP = "Prices";

    public static final String ROUND_LOT_GROUP = "Round Lot";

    public static final String SELL_IMPACTS_GROUP = "Sell Impacts";

    public static final String SHORT_SELL_GROUP = "Short Sell";

    public static final String UNCERTAINTY_GROUP = "Uncertainty";

    /**
     * Ends with a hyphen, so any text concatenated after it follows directly, with no space.
     */
    public static final String CLASSIFICATION_ATTRIBUTE_PREFIX = "Classification-";
    
    public static final String FACTOR_LIBRARY = "Factor Library";
    
    public static final String BLOOMBERG_TICKER_GROUP_NAME = "Bloomberg Ticker";
    
    public static final String CLOSEST_TO_EXPIRATION_GROUP_NAME = "Closest To Expiration";
    
    public static final String BLOOMBERG_TICKER_PREFIX_GROUP_NAME = "Bloomberg Ticker Prefix";

    public static final String INDEX_TYPE_GROUP_NAME = "Index Type";
    
    public static final String INDEX_CURRENCY_GROUP_NAME = "Index Currency";
    
    public static final String TICKERMAP = "Ticker Map";
    
    public static final String NEXT_PERIOD_PRICE = "Next Period Price";
    
    /**
     * The trailing space makes concatenation readable: NEXT_PERIOD + PRICES gives "Next Period
     * Price", which equals NEXT_PERIOD_PRICE.
     */
    public static final String NEXT_PERIOD = "Next Period ";
    
    public static final String ROLL_ASSETS = "ROLL FORWARD ASSETS";
    
    // Driver Map - DO NOT REMOVE ENTRIES!!!
    public static final Map<String, String> DRIVER_CLASS_MAP = Maps.newHashMap();

    /**
     * Keys are vendor names and values are driver class names; each value is also a key of
     * DRIVER_CLASS_MAP. Example: "postgresql" gives "org.postgresql.Driver", which in turn gives
     * POSTGRESQL_URL_PATTERN.
     */
    public static final Map<String, String> VENDOR_DRIVER_MAP = Maps.newHashMap();

    /**
     * The ${...} placeholders are literal text in the pattern. The SQL Server form puts the
     * database after ";database=", while the PostgreSQL form puts it after a "/".
     */
    public static final String SQL_SERVER_DB_URL_PATTERN = "jdbc:sqlserver://${dbHost}:${dbPort};database=${dbName}";

    public static final String POSTGRESQL_URL_PATTERN = "jdbc:postgresql://${dbHost}:${dbPort}/${dbName}";

    public static final String DRIVER_SQLSERVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    public static final String VENDOR_SQLSERVER = "sqlserver";

    public static final String DRIVER_POSTGRES = "org.postgresql.Driver";

    public static final String VENDOR_POSTGRES = "postgresql";

    static {
        // ADD DRIVERS HERE
        DRIVER_CLASS_MAP.put(DRIVER_SQLSERVER, SQL_SERVER_DB_URL_PATTERN);
        // Keys are driver class names. A second put with the same key would replace the earlier
        // URL pattern.
        DRIVER_CLASS_MAP.put(DRIVER_POSTGRES, POSTGRESQL_URL_PATTERN);

        // ADD VENDOR TO DRIVER MAPPING HERE
        VENDOR_DRIVER_MAP.put(VENDOR_POSTGRES, DRIVER_POSTGRES);
        // Vendor keys are lowercase, and HashMap lookups match exactly, so "PostgreSQL" would not
        // find an entry.
        VENDOR_DRIVER_MAP.put(VENDOR_SQLSERVER, DRIVER_SQLSERVER);
    }
}
