package com.bravivex.portfolioprecision.dao;

import com.axioma.flatfilereader.dbmeta.model.AxiomaDbMetaData;
import com.axioma.flatfilereader.dbmeta.model.CurrencyConvergenceMetaData;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.CompanyGroup;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.FutureAsset;
import com.bravivex.portfolioprecision.FutureGroup;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.SimpleAsset;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.TextGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOParameters;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.IFuturesAttributeProvider;
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.bravivex.utilities.io.InputStreamFactory;
import com.google.common.base.Function;
import com.google.common.collect.Maps;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * Creates assets in memory from the dbmaster files so that these assets have
 * their asset information (asset maps) available and populated throughout a
 * workspace's lifecycle. Can load dates where asset information, asset prices,
 * etc. can vary from date to date.
 * 
 * Parameters<P>
 * 
 * Mandatory parameters:
 * <ul>
 * <li>dbmaster: directory where the dbmaster file for a workspace is located
 * </ul>
 * 
 * Optional parameters:
 * <ul>
 * <li>dbcomposite: directory where the dbcomposite file for a workspace is
 * located.
 * </ul>
 * 
 * Creates the following asset maps, groups and metagroups: <br>
 * 1. One asset map for each map name found in the master files, e.g.
 * {@value #TICKERMAP}, {@value #CUSIPMAP}, {@value #CUSIPMAP_8DIGIT},
 * {@value #ISINMAP}, {@value #ALLMAP}, {@value #SEDOLMAP},
 * {@value #SEDOLMAP_6DIGIT}, and {@value #SEDOL_CUSIP_MAP}. <br>
 * 2. If the workspace is using multicurrency, the following additional
 * metagroups and groups are created if needed:
 * <ul>
 * <li>&emsp; a) the text group {@value #ASSET_CURRENCY_GROUP_NAME} with the
 * description {@value #ASSET_CURRENCY_GROUP_DESC}
 * <li>&emsp; b) the metagroup {@value #CURRENCY_INFORMATION_METAGROUP_NAME}
 * with the description {@value #CURRENCY_INFORMATION_METAGROUP_DESC}
 * <li>&emsp; c) the simple group {@value #CASH_ASSET_GROUP_NAME} with the
 * description {@value #CASH_ASSET_GROUP_DESC}
 * <li>&emsp; d) the metagroup {@value #SECURITIES_METAGROUP_NAME} with the
 * description {@value #SECURITIES_METAGROUP_DESC}
 * <li>&emsp; e) one simple group per currency code, named after the code,
 * with the description "{currency description}{@value #CURRENCY_CODE_DESC_POSTFIX}"
 * <li>&emsp; f) one cash asset per currency code in the
 * {@value #CASH_ASSET_GROUP_NAME} group with the description
 * {@value #CASH_ASSET_DESC_PREFIX} {the currency description}
 * <li>&emsp; g) the simple group {@value #LOCAL_PRICES_GROUP_NAME} with the
 * description {@value #LOCAL_PRICES_GROUP_DESC}
 * <li>&emsp; h) the text groups CountryOfQuotation, AssetClass,
 * AssetSubclass, AssetType and, if available, MIC
 * <li>&emsp; i) if company ids are available, the text group
 * {@value #ASSET_COMPANY_ID_GROUP_NAME} and the metagroup
 * {@value #ISSUER_CLASSIFICATION} with the description
 * {@value #ISSUER_CLASSIFICATION_DESC}
 * <li>&emsp; j) the metagroup {@value #ASSET_CLASSES_METAGROUP_NAME} with
 * one simple group per asset class
 * </ul>
 * 
 * To obtain the currency return of a security for the next period, use
 * {@link #getNextPeriodCurrencyReturn(Asset, String)}. To obtain the next
 * period price converted to the base currency, use
 * {@link #getNextPeriodConvertedPrice(String, double)}.
 */
public class DbMasterProviderDAO extends DbProviderWithSelectedRiskModelsDAO
    implements AssetProvider, IFuturesAttributeProvider {


    /**
     * Name of the simple group that contains the local currency prices.
     */
    public static final String LOCAL_PRICES_GROUP_NAME = "LocalPrices";



    /**
     * Name of the ticker map.
     */
    public static final String TICKERMAP = "Ticker Map";

    /**
     * Name of the cusip map.
     */
    public static final String CUSIPMAP = "Cusip Map";

    /**
     * Name of the eight digit cusip map.
     */
    public static final String CUSIPMAP_8DIGIT = "8 Digit Cusip Map";

    /**
     * Name of the isin map.
     */
    public static final String ISINMAP = "Isin Map";

    /**
     * Name of the map that contains all asset ids.
     */
    public static final String ALLMAP = "All Map";

    /**
     * Name of the sedol map.
     */
    public static final String SEDOLMAP = "SEDOL Map";

    /**
     * Name of the six digit sedol map.
     */
    public static final String SEDOLMAP_6DIGIT = "6 Digit SEDOL Map";

    public static final String TICKER = "Ticker";

    /**
     * Name of the map that contains both the SEDOL and the CUSIP ids.
     */
    public static final String SEDOL_CUSIP_MAP = "SEDOL-CUSIP Map";

    /**
     * Key of the Axioma ID in the asset information.
     */
    public static final String AXIOMA_ID = "Axioma ID";
    /**
     * Key of the asset description in the asset information.
     */
    public static final String DESC = "ISSUER";


    /**
     * Asset type code key in the asset information.
     */
    public static final String ASSETTYPECODE = "Asset Type Code";



    /**
     * Group that contains all cash assets.
     */
    public static final String CASH_ASSET_GROUP_NAME = "Cash";


    /**
     * Name of the text group that specifies the currency code for each
     * asset.
     */
     public static final String ASSET_CURRENCY_GROUP_NAME = "Currency";

    /**
     * Description for the text group that specifies the currency code for each
     * asset.
     */
    public static final String ASSET_CURRENCY_GROUP_DESC =
        "Currency Code for Each Asset";


    /***
     * Prefix of the description of the cash assets.
     */
    public static final String CASH_ASSET_DESC_PREFIX = "Cash Asset for ";

    /***
     * Description of the group that contains all the cash assets.
     */
    public static final String CASH_ASSET_GROUP_DESC = "Cash Assets";


    /**
     * Name of the metagroup that contains the asset currency information
     * metagroup.
     */
    public static final String CURRENCY_INFORMATION_METAGROUP_NAME =
        "CurrencyInformation";

    /**
     * Description of the metagroup that contains the asset currency
     * information metagroup.
     */
    public static final String CURRENCY_INFORMATION_METAGROUP_DESC =
        "Currency Classification";

    /**
     * Name of the metagroup that contains the currency related metagroup.
     */
    public static final String SECURITIES_METAGROUP_NAME = "Securities";

    /**
     * Description of the metagroup that contains the currency related
     * metagroup.
     */
    public static final String SECURITIES_METAGROUP_DESC =
        "Securities Classified by Local Currency";

    /**
     * Description of the simple group that contains the local prices of all
     * assets.
     */
    public static final String LOCAL_PRICES_GROUP_DESC =
        "Price in Local Currency";

    /**
     * The description postfix for each currency code simple group. The
     * complete description is "{currencyDescription} +
     * CURRENCY_CODE_DESC_POSTFIX".
     */
    public static final String CURRENCY_CODE_DESC_POSTFIX =
        " Denominated Assets";



    /**
     * Name of the master database property.
     */
    public static final String DB_MASTER = "dbmaster";

    /**
     * Prefix for the names of composite groups (from a composite asset or
     * future asset containing a compositegroup)
     */
    public static final String COMPOSITE_GROUP_PREFIX = "Composition of ";


    /**
     * Text group of the company Id names for each asset.
     */
    public static final String ASSET_COMPANY_ID_GROUP_NAME = "CompanyID";

    /**
     * Prefix of the description of the simple and text group representing an
     * individual company Id.
     */
    public static final String INDIV_COMPANY_DESC = "Company group - ";

    /**
     * Metagroup that classifies the company Ids in the workspace. The
     * description is {@value #ISSUER_CLASSIFICATION_DESC}.
     */
    public static final String ISSUER_CLASSIFICATION = "Issuer Classification";

    /**
     * Description of the {@value #ISSUER_CLASSIFICATION} metagroup.
     */
    public static final String ISSUER_CLASSIFICATION_DESC =
        "Classification of Company Ids";


    /**
     * Name of the metagroup that contains the asset classification
     * metagroup.
     */
    public static final String ASSET_CLASSES_METAGROUP_NAME = "AssetClasses";

    /**
     * Description of the metagroup that contains the asset classification
     * metagroup.
     */
    public static final String ASSET_CLASSES_METAGROUP_DESC =
        "Classification of Asset Classes";

    private static final Map<String, DAOPropertyType> propTypes =
        new HashMap<String, DAOPropertyType>();
    private static final Map<String, String> propsReq, propsRes, propsOpt;
    private String nextPeriodDateStr_ = "";

    public static int dbMetaMajorVersionNumber_;
    public static int dbMetaMinorVersionNumber_;



    static {
        // Only dbmaster is required and only dbcomposite is optional; dbmeta, period-date and
        // selected-riskmodels are typed here but listed in neither map.
        propTypes.put("dbmaster", DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
        propTypes.put("dbcomposite", DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
        propTypes.put("dbmeta", DAOPropertyType.DefaultTypes.AXIOMA_DATA_PATH);
        propTypes.put("period-date", DAOPropertyType.DefaultTypes.DATE);
        propTypes.put("selected-riskmodels",  DAOPropertyType.DefaultTypes.ANY_STRING);

        // This provider declares no result properties.
        propsRes = new LinkedHashMap<String, String>();

        propsReq = new LinkedHashMap<String, String>();
        propsReq.put("dbmaster", "Master database");

        propsOpt = new LinkedHashMap<String, String>();
        propsOpt.put("dbcomposite", "Composite asset database");

        // The dbmeta version this provider works with, 2.1. The fields are public and static, so a
        // change affects every instance.
        dbMetaMajorVersionNumber_ = 2;
        dbMetaMinorVersionNumber_ = 1;
    }
   
    
    
    
    /**
     * Returns the field itself; it stays null until a next period currency map has been built.
     */
    public Map<String, CurrencyConvergenceMetaData> getCurrencyConvMap() {
        return currencyConvMapTo_;
    }

    /**
     * Returns the field itself; null until initialize finds a currency map, and again after
     * removeAllCurrencyInfoForAsset or unloadProvider.
     */
    public Map<String, AxiomaCurrencyObject> getCurrencyInfoMap() {
        return assetsCurrencyInformationMap_;
    }

    /**
     * Create a new database provider.
     */
    public DbMasterProviderDAO() {
        super(propTypes, propsReq, propsRes, propsOpt);
        
    }


    /**
     * @see DAO#rollBack()
     */
    @Override
    public void rollBack() {
        super.rollBack();
        // Undoes the registration made in process.
        ws_.setAssetProvider(null);
    }


    /**
     * Validates the properties, registers this DAO as the workspace's asset
     * provider and data provider. If ProcessingInfo is not null, reset the
     * target for this DAO to ProcessingInfo's logger.
     * 
     * @see com.bravivex.portfolioprecision.io.dao.DAO#process(java.util.Properties,
     *      com.bravivex.portfolioprecision.Workspace,
     *      com.bravivex.portfolioprecision.io.ProcessingInfo)
     */
    @Override
    public void process(Properties props, Workspace ws, ProcessingInfo pi)
        throws DAOProcessingException {
        super.resetErrorWarningCount();
        
        // Properties are validated before they are stored, so an invalid set never replaces the
        // current one.
        super.validateProperties(props);
        props_ = props;
        // Both fields refer to the same Properties object; date substitution builds new properties
        // from it and leaves it unchanged.
        unsubstitutedprops_ = props_;
        if (pi != null) {
            setTargetLogger(pi.getLogger());
        }


        // Registered both as asset provider and as data provider.
        ws.setAssetProvider(this);
        ws.addDataProvider(this);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.bravivex.portfolioprecision.io.dao.DbProviderDAO#initialize()
     */
    @Override
    protected void initialize() {
        masterHelper_ = new MasterFileHelper();
        dbMasterConnections_ = new HashMap<String, Connection>();
        dbMasterStatements_ = new HashMap<String, PreparedStatement>();
        countrySpecificTickerMaps_ = new HashSet<AssetMap>();
        // Risk models are selected before file names are built, since region lookup uses
        // selectedRiskModels_.
        getSelectedRiskModels();
        allAssetMaps_ = new HashMap<String, AssetMap>();
        // Metadata is loaded before file names are built, since composite family names come from
        // it.
        loadDbMetaXml();

        boolean bDebug = isDebugEnabled();


        try {
            MasterFileNames dbMasterInfo =
                getMasterFileNames(dateStr_, /*dateformat=*/null);
            boolean loadAssetDataToMemory = true;
            // Master data must be parsed before the futures helper is built, which receives
            // masterHelper_.
            parseMasterData(
                dbMasterInfo.getMasterFileNamesAsArray(),
                dbMasterInfo.getCompositeFileNamesAsArray(),
                date_,
                loadAssetDataToMemory);
            parseFuturesFiles(dbMasterInfo.getFutureFamilyNames());
            boolean currentPeriod = true;
            // A null date format means the properties are used unsubstituted for the current date.
            currencyMap_ =
                createCurrencyMap(
                    dbMasterInfo.getMasterFileNamesAsArray(),
                    currentPeriod,
                    dateStr_,
                    /*dateformat=*/null);

            // The per-asset currency map exists only when a currency file was found.
            if (currencyMap_ != null) {
                assetsCurrencyInformationMap_ =
                    new HashMap<String, AxiomaCurrencyObject>();
            }

            if (bDebug) {
                masterHelper_.printAllAssetInfo();
            }

        }
        catch (Exception ex) {
            try {
                handleFatalError(ex.getMessage());
            }
            catch(DAOProcessingException dae) {
                // A DAOProcessingException from the fatal handler is rethrown unchecked, since
                // initialize declares no checked exceptions.
                throw new RuntimeException(dae.getMessage(), ex);
            }
        }
    }

    /**
     * Loads the DbMeta.xml file into memory.
     */
    private void loadDbMetaXml() {
        try {
            metaData_ =
                DbMetaFileManager.getMetaData(
                    props_.getProperty("dbmaster"),
                    /*deepSearch=*/true);
        }
        catch (IOException ioe) {
            try {
                handleFatalError(ioe.getMessage());
            }
            catch(DAOProcessingException dae) {
                throw new RuntimeException(dae.getMessage(), ioe);
            }
        }
    }


    /**
     * Creates the next period currency map.
     * <p>
     * <b>Updates:</b> the next period's currency map. If a next period
     * currency map already exists, does nothing.
     * 
     * @return If a next period currency map already exists or a newly created
     *         next period currency map, returns true. Otherwise, returns
     *         false.
     */
    boolean createNextPeriodCurrencyMap(
        String[] dbMasterFileNames,
        String nextPeriodDateStr,
        String nextPeriodDateFmt) {
        // The map is built once and cached. A later call with another date returns the cached map,
        // so nextPeriodCurrencyMap_ must be reset before a map for a new date can be built.
        boolean currencyMapExists = (nextPeriodCurrencyMap_ != null);

        if (!currencyMapExists) {
            boolean currentPeriod = false;
            nextPeriodCurrencyMap_ =
                createCurrencyMap(
                    dbMasterFileNames,
                    currentPeriod,
                    nextPeriodDateStr, nextPeriodDateFmt);
            // createCurrencyMap returns null when no file had a Currency entry; false is then
            // returned and the next call tries again.
            currencyMapExists = (nextPeriodCurrencyMap_ != null);
        }

        return currencyMapExists;
    }

    /**
     * Returns the currency return of the asset from the current period period
     * date to the next period date.
     * 
     * @param asset asset
     * @param nextPeriodDateStr next period date as a string
     * @return the currency return of the asset from the current period date to
     * the next period date if the current workspace is using multicurrency.
     * Returns 0 if the workspace is not using multicurrency or if the
     * currency code changed without convergence information. Returns null
     * for cash assets and for composite assets unknown in the next period
     * that have no current currency information.
     * @throws DAOProcessingException
     */
    Double getNextPeriodCurrencyReturn(Asset asset, String nextPeriodDateStr)
        throws DAOProcessingException {
        String assetID = asset.getIdentity();
        
        // Stored so getNextPeriodConvertedPrice parses the same end date later.
        nextPeriodDateStr_ = nextPeriodDateStr;
        // The date is parsed before the multicurrency test, so an unparsable date string makes
        // Joda throw IllegalArgumentException even where the method would return 0.
        LocalDate endDate = getPeriodDate(nextPeriodDateStr_, nxtPrdDtFormat_);
        if (!usingMultiCurrency_) {
            return /*currencyReturn=*/ 0.0;
        }

        AxiomaCurrencyObject currCurrencyInfo =
            assetsCurrencyInformationMap_.get(assetID);
        
        // By Java precedence this reads (unknown in the next period and composite) or cash. Every
        // cash asset without currency information returns null; a composite returns null only when
        // the next period has no currency code for it, and any other asset reaches the fatal
        // error.
        if (currCurrencyInfo == null) {
            // cash assets do not have asset info. Those are expected.
            if ((nextPeriodAssetInformation_.get(assetID) == null)
                && (asset instanceof CompositeAsset)
                || (asset.isCash())) {
                // Asset is unknown in the next period.
                return null;
            }
            else  {
                // not dealing with cash or composites. Zero is NOT okay.
                handleFatalError(
                    "Application needs exchange rate information for asset: "
                        + assetID + " (for date " + dateStr_ + ")");
            }
        }
        // The next period code falls back to the current code when the next period information has
        // no entry for the asset.
        String nextPeriodCurrencyCode =
            nextPeriodAssetInformation_.get(assetID);
        String currentPeriodCurrCode = currCurrencyInfo.getCurrencyCode();
        nextPeriodCurrencyCode =
            (nextPeriodCurrencyCode != null)
                ? nextPeriodCurrencyCode
                : currentPeriodCurrCode;
        AxiomaCurrencyObject nextPeriodCurrencyInfo =
            nextPeriodCurrencyMap_.get(nextPeriodCurrencyCode);
        // Convergence is tried here only when the next period gives no code for the asset and the
        // next period map has no entry for its current code. The code is then mapped through the
        // convergence record whose effective date is on or before the end date.
        if ((nextPeriodAssetInformation_.get(assetID) == null)
            && (nextPeriodCurrencyInfo == null)) {
            CurrencyConvergenceMetaData convergenceInfo = null;
            if (currencyConvMapTo_ != null
                && currencyConvMapTo_.get(currentPeriodCurrCode) != null
                && (!endDate.isBefore(
                    currencyConvMapTo_.get(currentPeriodCurrCode).getEffectiveDate()))) {
                convergenceInfo = currencyConvMapTo_.get(currentPeriodCurrCode);
            }
            if (convergenceInfo != null) {
                nextPeriodCurrencyCode =
                    convergenceInfo.getNewIsoCode();
                nextPeriodCurrencyInfo =
                    nextPeriodCurrencyMap_.get(nextPeriodCurrencyCode);
            }
            if (nextPeriodCurrencyInfo == null) {

                handleFatalError(
                    "Application needs Next Period exchange rate information for asset: "
                        + assetID + " (for date " + nextPeriodDateStr + ")");
            }
        }
            
        // A changed code is accepted only when a convergence record for the current code is in
        // effect by the end date and names exactly the new code. Any other change gives a warning
        // and a return of 0.
        boolean currencyCodeChanged =
            (!(currentPeriodCurrCode.equals(nextPeriodCurrencyCode)));
        double convergenceRateChange = 1.0;
        if (currencyCodeChanged) {          
            CurrencyConvergenceMetaData convergenceInfo = null;
            if (currencyConvMapTo_ != null
                && currencyConvMapTo_.get(currentPeriodCurrCode) != null
                && (!endDate.isBefore(
                    currencyConvMapTo_.get(currentPeriodCurrCode).getEffectiveDate()))) {
                convergenceInfo = currencyConvMapTo_.get(currentPeriodCurrCode);
            }
            if (convergenceInfo == null
                || (!convergenceInfo.getNewIsoCode().equals(nextPeriodCurrencyCode))) {
                handleWarning(
                    "Currency Return not included in Period Return for asset "
                        + assetID + " because its currency code changed from "
                        + currentPeriodCurrCode + " to "
                        + nextPeriodCurrencyCode
                        + " and there is no convergence information");
                return /*currencyReturn=*/0.0;
            }
            convergenceRateChange = convergenceInfo.getRatio();
       }

        double nextPeriodExchangeRate = nextPeriodCurrencyInfo.getExchangeRate();            
        double currPeriodExchangeRate = currCurrencyInfo.getExchangeRate();
        // Worked example: a current rate of 1.10, a next rate of 1.21 and no convergence give 1.21
        // / 1.10 = 1.1, a return of 0.10. With a convergence ratio of 0.5, a next rate of 0.55
        // gives 0.55 / (1.10 * 0.5) = 1.0, a return of 0.
        double nextPeriodCurrencyReturn =
            (nextPeriodExchangeRate)
                / (currPeriodExchangeRate * convergenceRateChange);
        return (nextPeriodCurrencyReturn - 1.0);   
    }


    /**
     * Parses the passed in date string to convert it to a LocalDate. If the
     * format is not passed in, uses "yyyy-MM-dd" when the date string
     * contains a dash and "yyyyMMdd" otherwise.
     * 
     * @param dateStr date string
     * @param format date format
     * @return a LocalDate from the parsed date string.
     */
    private LocalDate getPeriodDate(String dateStr, String format) {
        if (StringUtils.isBlank(format)) {
            // Without a format the layout is taken from the string: with a dash it must be
            // four-digit year, month and day separated by dashes, otherwise the eight digits run
            // together. Any other layout makes Joda throw IllegalArgumentException.
            format = dateStr.contains("-") ? "yyyy-MM-dd" : "yyyyMMdd";
        }
        return LocalDate.parse(dateStr,
            DateTimeFormat.forPattern(format));
    }

    /**
     * Loads the next period asset information (asset id to currency code)
     * without loading the asset data into memory.
     */
    void createNextPeriodAssetInformation(
        String[] dbMasterFileNames,
        String[] compositeDbName,
        Date nextPeriodDate,
        String nextPeriodDateStr) {
        // Only the asset id to currency code map is kept; asset data is not loaded into memory.
        boolean loadAssetDataToMemory = false;
        nextPeriodAssetInformation_ =
            parseMasterData(
                dbMasterFileNames,
                compositeDbName,
                nextPeriodDate,
                loadAssetDataToMemory);
        // Replaces any earlier next period information.
        nextPeriodDateStr_ = nextPeriodDateStr;
    }

    /**
     * Creates the risk-free rate of currency information as a string hash map
     * where the risk-free rate is represented as a double. The period rate is
     * scaled by the next period exchange rate/current period's exchange rate.
     * 
     * @return a map from currency code to its corresponding risk-free rate of
     *         return for each currency code present in both the current
     *         period currency map and the next period currency map.
     */
    HashMap<String, Double> createRiskFreeCurrencyRateInformation() {
        HashMap<String, Double> allRiskFreeCurrencyRates =
            new HashMap<String, Double>();

        boolean bDebug = isDebugEnabled();

        // Only codes of the current period map are visited; codes present only in the next period
        // map never appear in the result. Both maps must be non-null before this is called.
        for (Map.Entry<String, AxiomaCurrencyObject> entry : currencyMap_
            .entrySet()) {
            String currencyCode = entry.getKey();

            AxiomaCurrencyObject currentPeriodCurrencyInfo = entry.getValue();

            AxiomaCurrencyObject nextPeriodCurrencyInfo =
                nextPeriodCurrencyMap_.get(currencyCode);

            if (currentPeriodCurrencyInfo == null) {
                handleWarning(
                    "Current Period currency code did not exist for "
                        + currencyCode);
            }

            if (nextPeriodCurrencyInfo == null) {
                handleWarning(
                    "Next Period currency code did not exist for "
                        + currencyCode);
            }

            if (currentPeriodCurrencyInfo == null
                || nextPeriodCurrencyInfo == null) {
                continue;
            }

            double nextPeriodCumRiskFreeRate =
                nextPeriodCurrencyInfo.getCumulativeRiskFreeRate();
            double nextPeriodCumExchangeRate =
                nextPeriodCurrencyInfo.getExchangeRate();
            double cumRiskFreeRate =
                currentPeriodCurrencyInfo.getCumulativeRiskFreeRate();
            double cumExchangeRate =
                currentPeriodCurrencyInfo.getExchangeRate();

            // A NaN cumulative rate on either side drops the currency from the result, with no
            // warning.
            if (Double.isNaN(cumRiskFreeRate)
                || Double.isNaN(nextPeriodCumRiskFreeRate)) {
                continue;
            }

            // Cumulative rates become a percentage for the period. Worked example: a current value
            // of 1.00 and a next value of 1.05 give (1.05 / 1.00 - 1) * 100 = 5.
            double periodRfRate =
                (nextPeriodCumRiskFreeRate / cumRiskFreeRate - 1) * 100;

            // A NaN current exchange rate, or a NaN ratio, leaves the rate unscaled instead of
            // dropping the currency.
            if (!Double.isNaN(cumExchangeRate)) {
                double exchangeRateChange =
                    nextPeriodCumExchangeRate / cumExchangeRate;

                if (!Double.isNaN(exchangeRateChange)) {
                    // Worked example: an exchange rate of 0.80 now and 0.84 next gives a change of
                    // 1.05, so 5 becomes 5.25.
                    periodRfRate = exchangeRateChange * periodRfRate;
                }
            }


            if (bDebug) {
                debug("currencyCode = " + currencyCode);
                debug("cumRiskFreeRate = " + cumRiskFreeRate);
                debug("nextPeriodCumRiskFreeRate = "
                    + nextPeriodCumRiskFreeRate);
                debug("periodRfRate = " + periodRfRate);
            }

            allRiskFreeCurrencyRates.put(currencyCode, new Double(periodRfRate));
        }

        return allRiskFreeCurrencyRates;
    }

    /**
     * Creates the currency map given the passed in parameters. The currency
     * map contains the mapping from currency code to its corresponding
     * AxiomaCurrencyObject.
     * <p>
     * Related to {@link #getNextPeriodCurrencyReturn(Asset, String)}.
     * 
     * @param dbMasterFileNames names of the dbMaster files
     * @param currentPeriod true if the map to be created is a current period
     *        map
     * @param dateStr date string to be used on the master and composite files.
     * @param dateFormat format of the date string, or null.
     * @return the currency map.
     */
    @SuppressFBWarnings
    private Map<String, AxiomaCurrencyObject> createCurrencyMap(
        String[] dbMasterFileNames,
        boolean currentPeriod,
        String dateStr, String dateFormat) {

        boolean bDebug = isDebugEnabled();

        Map<String, AxiomaCurrencyObject> currencyMapToReturn = null;

        for (int i = 0; i < dbMasterFileNames.length; i++) {
            if (bDebug) {
                debug("Looking for \"Currency\" file " + dbMasterFileNames[i]);
            }

            /*
             * Currency files of versions before 2.1 are merged from all
             * dbmaster files. For version 2.1 and later the first
             * successfully processed file ends the search.
             */
            String currentDBMasterFileName = dbMasterFileNames[i];

            DbVersion currentDbMasterVersion =
                findDbVersionNumber(currentDBMasterFileName);
            int currentMasterMajorVersionNumber = currentDbMasterVersion.MAJOR;
            int currentMasterMinorVersionNumber = currentDbMasterVersion.MINOR;
            boolean isVersion1 = (currentMasterMajorVersionNumber == 1);
            // Major and minor are tested separately, so 2.1 and 3.2 take the single-file branch
            // below while 2.0 and 3.0 take the merging branch.
            boolean versionVersionGreaterThan2_0 =
                (currentMasterMajorVersionNumber >= 2
                    && currentMasterMinorVersionNumber >= 1);
            // Older layouts: every file with a Currency entry is read and merged, a later file
            // overwriting an earlier one for the same code. No base currency rescaling is done and
            // usingMultiCurrency_ is not set in this branch.
            if (!versionVersionGreaterThan2_0) {
                InputStream currencyFileInputStream = null;
                try {
                    // Version 1 keeps its currency data in the dbmeta jar for the date, named
                    // "<dbmeta>-<date>.jar", not in the master file.
                    if (isVersion1) {

                        String metaFile =
                            props_.getProperty("dbmeta")
                                + "-"
                                + dateStr
                                + ".jar";
                        currencyFileInputStream =
                            InputStreamFactory.createZipFileStream(
                                metaFile,
                                "Currency");
                    }
                    else {
                        currencyFileInputStream =
                            InputStreamFactory.createZipFileStream(
                                currentDBMasterFileName,
                                "Currency");
                    }
                    boolean currencyFileExists =
                        (currencyFileInputStream != null);
                    if (currencyFileExists) {
                        Map<String, AxiomaCurrencyObject> currCurrencyMap =
                            CurrencyFileHelper.readCurrencyFile(
                                currencyFileInputStream,
                                currentMasterMajorVersionNumber,
                                currentMasterMinorVersionNumber);
                        currencyFileInputStream.close();
                        if (currencyMapToReturn == null) {
                            currencyMapToReturn =
                                new HashMap<String, AxiomaCurrencyObject>();
                        }
                        currencyMapToReturn.putAll(currCurrencyMap);
                    }
                }
                catch (ZipException ze) {
                    // A zip or missing-file error only skips this file; the loop moves on to the
                    // next one.
                    if (bDebug) {
                        debug(
                            "Problem connecting to \"Currency\" file in "
                                + currentDBMasterFileName);
                    }
                }
                catch (FileNotFoundException fnfe) {
                    if (bDebug) {
                        debug(
                            "Problem connecting to \"Currency\" file in "
                                + currentDBMasterFileName);
                    }
                }
                catch (Exception ex) {
                    try {
                        handleFatalError(ex.getMessage());
                    }
                    catch(DAOProcessingException dae) {
                        throw new RuntimeException(dae.getMessage(), ex);
                    }
                }
                finally {
                    try {
                        if (currencyFileInputStream != null) {
                            currencyFileInputStream.close();
                        }
                    }
                    catch (IOException ex) {
                        try {
                            handleFatalError(ex.getMessage());
                        }
                        catch(DAOProcessingException dae) {
                            throw new RuntimeException(dae.getMessage(), ex);
                        }
                    }
                }
            }
            else if (versionVersionGreaterThan2_0) {
                InputStream currencyFileInputStream = null;
                try {
                    currencyFileInputStream =
                        InputStreamFactory.createZipFileStream(
                            currentDBMasterFileName,
                            "Currency");
                    boolean currencyFileExists =
                        (currencyFileInputStream != null);
                    if (currencyFileExists) {
                        currencyMapToReturn =
                            CurrencyFileHelper.readCurrencyFile(
                                currencyFileInputStream,
                                currentMasterMajorVersionNumber,
                                currentMasterMinorVersionNumber);
                        currencyFileInputStream.close();

                        // Rescale the exchange rates relative to the base
                        // currency of the workspace.
                        String baseCurrencyCode = ws_.getBaseCurrencyCode();
                        debug("building currency map for the Base Currency \""
                            + baseCurrencyCode + "\"");
                        // -1 marks that the base currency was not found in the file.
                        double baseCurrencyFileValue = -1d;

                        Set<String> allCurrencyCodes =
                            currencyMapToReturn.keySet();
                        for (String currentCurrencyCode : allCurrencyCodes) {
                            if (currentCurrencyCode.equals(baseCurrencyCode)) {
                                AxiomaCurrencyObject currentCurrencyObjects =
                                    currencyMapToReturn.get(currentCurrencyCode);
                                baseCurrencyFileValue =
                                    currentCurrencyObjects.getExchangeRate();
                                break;
                            }
                        }
                        boolean foundBaseCurrency =
                            (baseCurrencyFileValue != -1d);
                        // An exact double comparison; a base value of exactly 1 leaves the rates
                        // as read.
                        boolean valuesNeedRefactoring =
                            (baseCurrencyFileValue != 1d);
                        /*
                         * 1. Refactoring needs to take place if the base
                         * currency has a value different from one on the
                         * currency file.
                         */
                        if (foundBaseCurrency && valuesNeedRefactoring) {
                            // Worked example: if the file gives the base currency 0.80, every rate
                            // is multiplied by 1 / 0.80 = 1.25, so the base becomes 1.0 and a
                            // currency at 1.60 becomes 2.0.
                            double refactoringValue =
                                ((double) 1) / baseCurrencyFileValue;
                            for (String currentCurrencyCode : allCurrencyCodes) {
                                AxiomaCurrencyObject currentCurrencyObjects =
                                    currencyMapToReturn.get(currentCurrencyCode);
                                double valueBeforeRefactoring =
                                    currentCurrencyObjects.getExchangeRate();
                                double valueAfterRefactoring =
                                    (valueBeforeRefactoring * refactoringValue);
                                currentCurrencyObjects
                                    .setExchangeRate(valueAfterRefactoring);
                            }
                        }
                        else if (!foundBaseCurrency) {
                            /*
                             * 2. The currency file must have a value for
                             * the base currency for all values on the
                             * currency file to be usable.
                             */
                            handleFatalError(
                                "Currency File needs the base currency code \""
                                    + baseCurrencyCode
                                    + "\" for the currency file in "
                                    + currentDBMasterFileName);
                        }

                    }

                    /*
                     * Just because this map is not null does NOT mean
                     * workspace uses multicurrencies.
                     */
                    if (currentPeriod && currencyFileExists) {
                        // Set only on a current period run that reaches a 2.1 or later file
                        // with a Currency entry and without an exception.
                        usingMultiCurrency_ = true;
                    }
                    // Only the next period run loads convergence data and records the date format
                    // used to parse the next period date later.
                    if (!currentPeriod) {
                        Properties substitutedProps = null;
                        if (dateFormat != null) {
                            // Parameters are substituted with the next period date only when a
                            // format is given; otherwise the properties are used as supplied.
                            updateParamProperties(dateStr, dateFormat);
                            substitutedProps =
                                DAOParameters
                                    .getSubstitutedProperties(
                                        unsubstitutedprops_, params_);
                        }
                        else {
                            substitutedProps = props_;
                        }
                        // Loaded once; later next period runs reuse the same index.
                        if (currencyConvMapTo_ == null) {
                            try {
                                loadCurrencyConvInfo();
                            }
                            catch (Exception e) {
                                String metaFile =
                                    substitutedProps
                                        .getProperty("dbmeta")
                                        .replace("DbMeta", "");
                                String fileMissingErr =
                                    "DbMeta.xml cannot be found in "
                                        + metaFile + " or one of the parent "
                                        + "directories. Need this for Currency Convergence "
                                        + "data. ";
                                handleFatalError(
                                    fileMissingErr + e.getMessage());
                                logger.error(fileMissingErr);
                            }
                        }
                        nxtPrdDtFormat_ = dateFormat;
                    }
                    // A processed version 2.1+ file with a Currency entry ends the search.
                    if (currencyFileExists) {
                        return currencyMapToReturn;
                    }
                }
                catch (ZipException ze) {
                    if (bDebug) {
                        debug(
                            "Problem connecting to \"Currency\" file in "
                                + currentDBMasterFileName);
                    }
                }
                catch (FileNotFoundException fnfe) {
                    if (bDebug) {
                        debug(
                            "Problem connecting to \"Currency\" file in "
                                + currentDBMasterFileName);
                    }
                }
                catch (Exception ex) {
                    try {
                        handleFatalError(ex.getMessage());
                    }
                    catch(DAOProcessingException dae) {
                        throw new RuntimeException(dae.getMessage(), ex);
                    }
                }
                finally {
                    try {
                        if (currencyFileInputStream != null) {
                            currencyFileInputStream.close();
                        }
                    }
                    catch (IOException ex) {
                        try {
                            handleFatalError(ex.getMessage());
                        }
                        catch(DAOProcessingException dae) {
                            throw new RuntimeException(dae.getMessage(), ex);
                        }
                    }
                }
            }
        }
        // Null when no file supplied a Currency entry.
        return currencyMapToReturn;
    }

    /**
     * Reads the dbMaster files and converts the raw asset id info to asset
     * information held by {@value #masterHelper_}.
     * <p>
     * <b>Updates:</b> {@value #masterHelper_}.
     * 
     * @return a mapping from asset id to currency code.
     */
    private HashMap<String, String> parseMasterData(
        String[] dbMasterFileNames,
        String[] compositeDbName,
        Date workspaceDate,
        boolean loadAssetDataToMemory) {
        // Asset id to currency code only, to avoid creating a currency
        // object per asset.
        HashMap<String, String> assetCurrencyInformation =
            new HashMap<String, String>();

        // The loop runs once per file name; an empty array returns an empty map.
        boolean bDebug = isDebugEnabled();
        if (bDebug)
            debug("Total Master files to search for = " + dbMasterFileNames.length);

        for (int i = 0; i < dbMasterFileNames.length; i++) {
            if (bDebug)
                debug("Looking for \"Master\" file "
                    + dbMasterFileNames[i]);

            // A non-null compositeDbName[i] marks a composite file.
            String currentDBMasterFileName = dbMasterFileNames[i];

            InputStream masterFileInputStream = null;
            try {
                DbVersion currentDbMasterVersion =
                    findDbVersionNumber(currentDBMasterFileName);
                int currentMasterMajorVersionNumber =
                    currentDbMasterVersion.MAJOR;
                int currentMasterMinorVersionNumber =
                    currentDbMasterVersion.MINOR;
                boolean isVersion1 = (currentMasterMajorVersionNumber == 1);
                // Version 1 master files are skipped here; nothing is read from them and they add
                // no currency information.
                if (!isVersion1) {
                    String masterDerbyConStr = null;
                    // A non-null composite name marks a composite file and yields the connection
                    // string passed on for its constituents; plain master files pass null.
                    if (compositeDbName[i] != null) {
                        masterDerbyConStr =
                            DbProviderDAO.getConnectionString(
                                currentDBMasterFileName, compositeDbName[i]);
                    }

                    // Files of version x.0 with major 2 or more hold one currency code for the
                    // whole file in their Currency entry. It is read first and handed to the
                    // master reader; other versions call the reader without a file-wide code.
                    boolean addCurrencyCodeUsingFile =
                        (currentMasterMajorVersionNumber >= 2
                            && (currentMasterMinorVersionNumber == 0));
                    if (addCurrencyCodeUsingFile) {
                        String currenctCurrencyCode =
                            getCurrencyCodeFromVersionFile2_0(
                                currentDBMasterFileName,
                                bDebug);
                        masterFileInputStream =
                            InputStreamFactory.createZipFileStream(
                                currentDBMasterFileName,
                                "Master");
                        HashMap<String, String> extraCurrencyInformation =
                            masterHelper_
                                .readMasterFileVersion2(
                                    masterFileInputStream,
                                    workspaceDate,
                                    currenctCurrencyCode,
                                    loadAssetDataToMemory,
                                    (compositeDbName[i] != null),
                                    masterDerbyConStr);
                        masterFileInputStream.close();

                        // putAll lets a later file replace the currency code an earlier file gave
                        // the same asset id.
                        assetCurrencyInformation
                            .putAll(extraCurrencyInformation);
                    }
                    else {
                        masterFileInputStream =
                            InputStreamFactory.createZipFileStream(
                                currentDBMasterFileName,
                                "Master");

                        HashMap<String, String> extraCurrencyInformation =
                            masterHelper_
                                .readMasterFileVersion2(
                                    masterFileInputStream,
                                    workspaceDate,
                                    loadAssetDataToMemory,
                                    (compositeDbName[i] != null),
                                    masterDerbyConStr);

                        masterFileInputStream.close();

                        assetCurrencyInformation
                            .putAll(extraCurrencyInformation);
                    }
                }
            }
            catch (ZipException ze) {
                if (bDebug)
                    debug("Problem connecting to \"Master\" file in "
                        + currentDBMasterFileName);
            }
            catch (FileNotFoundException fnfe) {
                if (bDebug)
                    debug("Problem connecting to \"Master\" file in "
                        + currentDBMasterFileName);
            }
            catch (Exception ex) {
                ws_.getLogger().error(ex);
                try {
                    handleFatalError(ex.getMessage());
                }
                catch(DAOProcessingException dae) {
                    throw new RuntimeException(dae.getMessage(), ex);
                }
            }
            finally {
                try {
                    if (masterFileInputStream != null) {
                        masterFileInputStream.close();
                    }
                }
                catch (IOException ex) {
                    try {
                        handleFatalError(ex.getMessage());
                    }
                    catch(DAOProcessingException dae) {
                        throw new RuntimeException(dae.getMessage(), ex);
                    }
                }
            }
        }
        return assetCurrencyInformation;
    }

    /**
     * Parses all futures family assets and prepares the initial asset info for
     * each future asset.
     * <p>
     * <b>Modifies:</b> {@value #futuresFileHelper_}
     * 
     * @param futureFamilyNames future family names
     */
    private void parseFuturesFiles(List<String> futureFamilyNames) {
        // Built after parseMasterData so it works with the asset infos already read.
        futuresFileHelper_ =
        new FuturesFileHelper(
            ws_,
            masterHelper_,
            futureFamilyNames,
            props_,
            params_,
            dateStr_,
            getCompositeAssetConstituentCreator());
        futuresFileHelper_.createAssetInfo();        
    }

    /**
     * Gets the dbMaster filenames associated with the parameters of the passed
     * in properties. The dbMaster filenames are specific to each instance of a
     * workspace.
     * 
     * @param date existing db date
     * @param dateformat format of the date, or null to use the properties
     *        unchanged
     * @return a MasterFileNames populated with the dbMaster file names
     *         (including the dbcomposite files) and future family names.
     */
    MasterFileNames getMasterFileNames(
        String date,
        String dateformat) {

        Properties substitutedProps;

        // A null format uses props_ as given; otherwise the date is substituted into the
        // unsubstituted properties first.
        if (dateformat != null) {
            updateParamProperties(date, dateformat);
            substitutedProps =
                DAOParameters
                    .getSubstitutedProperties(unsubstitutedprops_, params_);
        }
        else {
            substitutedProps = props_;
        }

        List<String> dbMasterNames = new ArrayList<String>();
        List<String> compositeDbName = new ArrayList<String>();
        List<String> futureNames = new ArrayList<String>();
        
        try {
            // Region names depend on the selected risk models, so getSelectedRiskModels must have
            // run before this.
            List<String> regionNames =
                MetaHelper.getRegionNames(
                    substitutedProps.getProperty("dbmaster"), date, selectedRiskModels_);

            for (String region : regionNames) {
                // File names take the form "<dbmaster>-<region>-<date>.jar", with the date string
                // inserted as given.
                dbMasterNames
                    .add(substitutedProps.getProperty("dbmaster")
                        + "-"
                        + region
                        + "-"
                        + date
                        + ".jar");
                // One null entry per master file keeps compositeDbName index-aligned with
                // dbMasterNames. parseMasterData reads compositeDbName[i] for dbMasterNames[i], so
                // both lists must always grow together.
                compositeDbName.add(null);
            }

            /*
             * If a dbcomposite property is included in the properties, the
             * composite files are added to the set of files to read.
             */
            List<String> compositeFamilies =
                MetaHelper.getSupportedCompositeFamilyNames(
                    getMetaData(), new HashSet<String>(regionNames));
            // Composite files are added only when dbcomposite is set, each paired with the name
            // "DbComposite-<family>".
            if (substitutedProps.containsKey("dbcomposite")) {
                
                for (String compFamily : compositeFamilies) {
                    dbMasterNames
                    .add(substitutedProps
                        .getProperty("dbcomposite")
                        + "-"
                        + compFamily
                        + "-"
                        + date
                        + ".jar");
                    compositeDbName.add("DbComposite" + "-" + compFamily);
                }
            }

            // Future family names are derived from the composite families even when dbcomposite is
            // absent; every "ETF" in the name becomes "EIF".
            for(String compositeFamily : compositeFamilies) {
                /*
                 * Format composite name as future family (EIF family name).
                 */
                String futureFamily =
                   compositeFamily.replaceAll("ETF", "EIF");
                futureNames.add(futureFamily);                   
            }
        }
        catch (IOException e) {
            // An error reading region or family names is only a warning; the lists gathered so far
            // are returned, possibly empty.
            ws_.getLogger().error(e);
            handleWarning("Error connecting to meta database connection: "
                + e.getMessage());
        }

        MasterFileNames masterFileNames =
            new MasterFileNames(dbMasterNames, compositeDbName, futureNames);

        return masterFileNames;
    }

    /**
     * Reads the single currency code stored at the start of the Currency entry of a version 2.0
     * style file. Returns null when the entry cannot be opened.
     */
    private String getCurrencyCodeFromVersionFile2_0(
        String currentDBMasterFileName,
        boolean bDebug)
        throws IOException {
        String currentCurrencyCode = null;
        try (InputStream currencyFileInputStream =
                InputStreamFactory.createZipFileStream(
                    currentDBMasterFileName,
                    "Currency");
            DataInputStream is = new DataInputStream(currencyFileInputStream)) {
            byte buf[] = new byte[128];
            // Exactly five bytes are read; a shorter entry makes readFully throw EOFException,
            // which reaches the fatal error handler below.
            is.readFully(buf, 0, 5);
            // find the end of the identifying string
            int len = 0;
            // The code ends at the first NUL byte or after five bytes. Worked example: bytes 'U',
            // 'S', 'D', 0, 0 give len 3 and the code "USD".
            for(; len < 5; len++) {
                if( buf[len] == '\0') break;
            }

            currentCurrencyCode =
                new String(buf, 0, len, CHAR_ENCODING);
        }
        catch (ZipException ze) {
            if (bDebug)
                debug("Problem connecting to \"Currency\" file in "
                    + currentDBMasterFileName);
        }
        catch (FileNotFoundException fnfe) {
            if (bDebug)
                debug("Problem connecting to \"Currency\" file in "
                    + currentDBMasterFileName);
        }
        catch (Exception ex) {
            try {
                handleFatalError(ex.getMessage());
            }
            catch(DAOProcessingException dae) {
                throw new RuntimeException(dae.getMessage(), ex);
            }
        }
        return currentCurrencyCode;
    }

    /**
     * <b>Effects:</b> creates an asset from the passed in id. If a composite
     * asset, also creates the composite group associated with the asset. If
     * no asset info exists for the id, records it as missing.
     * 
     * @see com.bravivex.portfolioprecision.providers.AssetProvider#createAsset(java.lang.String)
     */
    @Override
    public Asset createAsset(String axiomaID) {
        AssetInfo assetInfo = masterHelper_.getAssetInfo(axiomaID);

        if (isDebugEnabled()) {
            if (assetInfo == null) {
                debug("assetInfo (axiomaID=" + axiomaID + ") = null");
            }
            else {
                debug("assetInfo = \n" + assetInfo.toString());
            }
        }

        // No asset info, e.g. because the asset id is bad.
        if (assetInfo == null) {
            // Recorded with a null map id, as the lookup was by Axioma ID.
            missingAssetsMap_.put(axiomaID, /*mappingID=*/null);
            return null;
        }
        else {
            return createAsset(assetInfo);
        }

    }

    /*
     * (non-Javadoc)
     * @see
     * com.bravivex.portfolioprecision.providers.AssetProvider#createAsset(
     * java.lang.String, java.lang.String)
     */
    @Override
    public Asset createAsset(String altID, String mapID) {
        Map<String, AssetInfo> reverseMap = masterHelper_.getMap(mapID);
        if (reverseMap != null && reverseMap.containsKey(altID)) {
            return createAssetFromMap(altID, reverseMap);
        }
        else if (mapID.equals(ALLMAP)) {
            // For the All Map each map is searched in the order getAllAssetMapNames gives, and the
            // first one that holds altID with an Axioma ID wins.
            List<String> allAssetMaps = masterHelper_.getAllAssetMapNames();
            for (String assetMapId : allAssetMaps) {
                reverseMap = masterHelper_.getMap(assetMapId);
                if (reverseMap != null && reverseMap.containsKey(altID)) {
                    AssetInfo assetInfo = reverseMap.get(altID);
                    String axiomaid = assetInfo.getID(AXIOMA_ID);
                    if (axiomaid != null) { return createAssetFromMap(altID,
                        reverseMap); }
                }
            }
        }
        // Recorded with the map id so the failed lookup can be reported with it.
        missingAssetsMap_.put(altID, mapID);
        return null;
    }

    /**
     * Returns the asset from the axiomaID in the corresponding axiomaID ->
     * assetinfo mapping.
     * 
     * @param altID id of the asset that is key in reverse
     * @param reverseMap mapping that maps altID -> axiomaID.
     * @return the asset associated with the passed in altID
     */
    private Asset createAssetFromMap(String altID,
        Map<String, AssetInfo> reverseMap) {
        AssetInfo assetinfo = reverseMap.get(altID);
        String axiomaID = assetinfo.getID(AXIOMA_ID);
        if (ws_.getAsset(axiomaID) != null) {
            // The level is set to WARN for this warning and then restored.
            Level oldLevel = logger.getLevel();
            logger.setLevel(Level.WARN);
            handleWarning("Asset '"
                + axiomaID
                + "' corresponding to mapping id '"
                + altID
                + "' already exists in the workspace");
            logger.setLevel(oldLevel);
        }
        Asset a = createAsset(reverseMap.get(altID));
        // The alternative id is removed after use, so a second request for the same altID in the
        // same map no longer finds it here and is recorded as missing.
        reverseMap.remove(altID);
        return a;
    }

    /**
     * Returns the actual Asset object representing the AssetInfo passed in.
     * <p>
     * <b>Effects:</b> <li>Creates an asset from the passed in assetInfo.
     * <li>If the current workspace is using Multicurrency, records the
     * currency information of the asset's "Currency" id in
     * {@value #assetsCurrencyInformationMap_}.
     * 
     * @param assetInfo object containing necessary information of the asset,
     *        e.g. the currency code and description.
     * @return the asset object.
     */
    private Asset createAsset(AssetInfo assetInfo) {
        String axiomaID = assetInfo.getID(AXIOMA_ID);

        // An asset already in the workspace is returned as is, without recording currency
        // information for it.
        if (ws_.getAsset(axiomaID) != null) {
            // @TODO: Why are we returning an existing asset?
            return ws_.getAsset(axiomaID);
        }

        if (usingMultiCurrency_) {
            String assetsCurrencyCode = assetInfo.getID("Currency");

            AxiomaCurrencyObject currencyInfo =
                currencyMap_.get(assetsCurrencyCode);

            // A code absent from the current currency map stores null here; later conversion calls
            // for the asset then report missing exchange rate information.
            assetsCurrencyInformationMap_.put(axiomaID, currencyInfo);

        }

        Asset asset = null;
        String description = assetInfo.getID(DESC);

        // inUse is set while the asset is built and cleared before returning.
        inUse.compareAndSet(false, true);
        // The composite test comes first, so info flagged as both composite and future becomes a
        // composite asset.
        if (assetInfo.isComposite()) {
            Group compositeGroup = null;
            try {
                compositeGroup =
                    getCompositeAssetConstituentCreator().getCompositeGroup(
                        assetInfo,
                        dbMasterConnections_,
                        dbMasterStatements_,
                        false,
                        axiomaID);
            }
            catch (DAOProcessingException dpe){
                try {
                    handleFatalError(dpe.getMessage());
                }
                catch (DAOProcessingException dae) {
                    throw new RuntimeException(dae.getMessage());
                }
            }
            asset =
                new CompositeAsset(ws_, axiomaID, description, compositeGroup);

        }else if(assetInfo.isFuture()) {
            Group compositionGroup = null;
            try {
                compositionGroup = futuresFileHelper_
                    .getFutureConstituentGroup(axiomaID,
                        dbMasterConnections_,
                        dbMasterStatements_);
            }
            catch(DAOProcessingException dpe) {
                handleWarning("Error creating the future assets constituent group: "
                    + dpe.getMessage());
            }
           if(compositionGroup != null) {
                asset = new FutureAsset(ws_, axiomaID, description,
                futuresFileHelper_.getFuturesDistributedIndexName(axiomaID),
                futuresFileHelper_.getFuturesCompositeAssetName(axiomaID),
                (FutureGroup)compositionGroup);
           }
           else {
               // A future without a composition group is not created; null is returned and the id
               // is recorded as missing.
               missingAssetsMap_.put(axiomaID, /*mappingID=*/null);
               handleWarning("Unable to load future asset "
                   + axiomaID
                   + " because of the invalid composition group");
           }
        }
        else {

            asset = new SimpleAsset(ws_, axiomaID, description);
        }

        inUse.compareAndSet(true, false);
        return asset;
    }

    /**
     * Creates the composite asset constituent creator lazily.
     *
     * @return {@value #compAssetConstituentCreator}
     */
    private CompositeAssetConstituentCreator getCompositeAssetConstituentCreator() {
        if (compAssetConstituentCreator == null) {
            compAssetConstituentCreator =
                new CompositeAssetConstituentCreator(ws_, this, masterHelper_);
        }
        return compAssetConstituentCreator;
    }

    /**
     * Composes pAsset to its respective currency group. <br />
     * <b>Modifies:</b> {@value #assetCurrencyTextGroup_} and <br />
     * its corresponding currency group, if that group exists.
     */
    private void loadCurrencyInformation(Asset pAsset, AssetInfo assetInfo) {
        String assetsCurrencyCode = assetInfo.getID("Currency");
        // Unlike the other text groups, the currency code is set even when it is null.
        assetCurrencyTextGroup_.setComposition(pAsset, assetsCurrencyCode);

        // Only codes that got a group in createDataElements have one; the asset gets weight 1 in
        // it.
        if (ws_.getGroup(assetsCurrencyCode) != null) {
            Group currentCurrencyCodeGroup =
                ws_.getGroup(assetsCurrencyCode);
            currentCurrencyCodeGroup.setComposition(pAsset, 1d);
        }

    }

    /**
     * If the asset is a compositeAsset and its corresponding asset info does
     * not exist, creates its corresponding asset info.
     * 
     * @param pAsset asset
     */
    private void createAssetInfoForCompositeAssetIfNeeded(Asset pAsset) {
        // Make sure the compositeAsset passed in has an assetinfo.
        if (pAsset instanceof CompositeAsset && masterHelper_.getAssetInfo(pAsset.getIdentity()) == null) {
            // Composites created outside this provider get a minimal asset info holding only the
            // Axioma ID and description, so they can still be placed in the maps.
            HashMap<String, String> assetMapIDs =
                new HashMap<String, String>();
            String axiomaID = pAsset.getIdentity();
            String description = pAsset.getDescription();
            assetMapIDs.put(AXIOMA_ID, axiomaID);
            assetMapIDs.put(DESC, description);
            masterHelper_.createAssetInfo(axiomaID, assetMapIDs, /*readSuccessful=*/true, 
                /*loadAssetDataToMemory*/false, null);
        }
    }

    /**
     * Composes the asset into its implicit and asset class groups (when using
     * multicurrency) and into its future groups.
     * 
     * @param pAsset asset
     * @param assetInfo information of the asset
     */
    private void updateGroups(Asset pAsset, AssetInfo assetInfo) {
        if (usingMultiCurrency_) {
            addAssetToAllImplicitAttributes(
                pAsset,
                assetInfo);
            addAssetToCorrespondingAssetClassAttribute(
                pAsset,
                assetInfo);
        }
        if((futuresFileHelper_ != null) &&
           (pAsset instanceof FutureAsset)) {
            try {
                futuresFileHelper_.updateGroups(pAsset, this);
            } catch (DAOProcessingException e) {            
                try {
                    handleFatalError(e.getMessage());
                }
                catch (DAOProcessingException dae) {
                    throw new RuntimeException(dae.getMessage());
                }
            }
        }    
    }

    /**
     * Loads the asset into its respective asset maps and explicitly or
     * implicitly composes into the groups listed in each of the asset's
     * corresponding asset map (textGroup is an example of an implicit group).
     * 
     * @param pAsset asset to load
     */
    private boolean loadAssetMapsAndGroups(Asset pAsset) {
        // editable_ is true only while maps and groups are updated, and is reset in finally even
        // when an update throws.
        editable_ = true;
        boolean loaded = false;
        try {
            createAssetInfoForCompositeAssetIfNeeded(pAsset);
            AssetInfo assetInfo = masterHelper_.getAssetInfo(pAsset
                .getIdentity());
            if (assetInfo != null) {
                updateGroups(pAsset, assetInfo);
                loaded = updateAssetMaps(pAsset, assetInfo);
            }
        }
        finally {
            editable_ = false;
        }
        return loaded;
    }

    /**
     * Adds the asset to all its asset names.
     * 
     * @param pAsset Asset whose all names needs to be updated
     * @param assetInfo object containing necessary information of the asset,
     *        e.g. the currency code and description.
     * @return True if successfully loaded the asset
     */
    private boolean updateAssetMaps(Asset pAsset, AssetInfo assetInfo) {
        boolean loaded = false;
        AssetMap allInclAssetMap = allAssetMaps_.get(ALLMAP);
        AssetMap sedolCusipInclAssetMap =
            allAssetMaps_.get(SEDOL_CUSIP_MAP);
        boolean isCashAsset = pAsset.isCash();
        // A cash asset is first removed from the All Map so its mappings there are rebuilt below.
        if (isCashAsset) {
            allInclAssetMap.removeAsset(pAsset);
        }
        for (Map.Entry<String, String> entry : assetInfo.getAllMapIDs().entrySet()) {
            String currentMapName = entry.getKey();
            String currentAssetID = entry.getValue();
            // These keys hold attributes that feed text groups, not asset maps, so they are
            // skipped here.
            if (!(currentMapName.equals(DESC)
                || currentMapName.equals(AXIOMA_ID)
                || currentMapName.equals("Country")
                || currentMapName.equals("Currency")
                || currentMapName.equals("Company")
                || currentMapName.equals("Asset Class")
                || currentMapName.equals("Asset Subclass")
                || currentMapName.equals("Asset Type")
                || currentMapName.equals(ASSETTYPECODE)
                || currentMapName.equals("Company Name")
                || currentMapName.equals("MIC"))) {
                AssetMap currentMap = allAssetMaps_.get(currentMapName);
                boolean alwaysAddToMap = true;
                // Per-name maps keep the first id an asset gets; the All Map takes every id.
                addToMap(currentMap, pAsset, currentAssetID, !alwaysAddToMap);
                addToMap(
                    allInclAssetMap, pAsset, currentAssetID, alwaysAddToMap);

                // CUSIP and SEDOL ids of both lengths also go into the combined SEDOL-CUSIP map.
                if (currentMapName.equals(CUSIPMAP)
                    || currentMapName.equals(CUSIPMAP_8DIGIT)
                    || currentMapName.equals(SEDOLMAP)
                    || currentMapName.equals(SEDOLMAP_6DIGIT)) {
                    addToMap(
                        sedolCusipInclAssetMap,
                        pAsset,
                        currentAssetID,
                        alwaysAddToMap);
                }
                // loaded is true only if the asset had at least one real map id; the identity
                // added to the All Map below does not count.
                loaded = true;
            }
        }
        if (pAsset.isCash()) {
            // Cash assets are also added to every country specific ticker map.
            for (AssetMap map : countrySpecificTickerMaps_) {
                // The asset's Ticker Map id is used as its id in every country ticker map.
                addToMap(map, pAsset, assetInfo.getID(TICKERMAP), false);
            }
        }

        boolean alwaysAddToMap = true;
        // Every asset is also reachable in the All Map by its own identity.
        addToMap(allInclAssetMap, pAsset, pAsset.getIdentity(), alwaysAddToMap);
        return loaded;
    }

    /**
     * Returns the company name for the particular asset, falling back to the
     * asset description.
     * 
     * @param pAsset asset
     * @param assetInfo information of the asset
     * @return the company name
     */
    private String getCompanyName(Asset pAsset, AssetInfo assetInfo) {
        String companyName = assetInfo.getID("Company Name");
        // A missing or empty company name falls back to the asset description.
        if (companyName == null || companyName.length() < 1)
            companyName = pAsset.getDescription();

        return companyName;
    }

    /**
     * Adds the asset to all of its implicit attributes, e.g., the currency of
     * the asset is composed into each of its associated currency attribute.
     * <p/>
     * <b>Modifies:</b> the currency, country, company Id, asset class, asset
     * subclass, asset type and MIC text groups and the company
     * classification metagroup.
     * <p/>
     * <b>Effects:</b> createDataElements must be called first so that these
     * groups exist. If a company group does not yet exist for the asset's
     * company Id, creates it and adds it to the company classification
     * metagroup.
     */
    private void addAssetToAllImplicitAttributes(
        Asset pAsset,
        AssetInfo assetInfo) {

        // Add asset to Currency Code text group. Specifies the currency a
        // particular asset trades in.
        loadCurrencyInformation(pAsset, assetInfo);

        // Add asset to Country text group. Specifies where a particular
        // asset trades.
        addAssetToSingleImplicitAttribute(
            assetInfo.getID("Country"),
            assetCountryTextGroup_,
            pAsset);

        // The company id text group exists only when the master data had company ids.
        if (assetCompanyIdTextGroup_ != null) {
            // Add asset to company Id text group. Specifies the company Id
            // that this asset is a component of.
            String companyId = assetInfo.getID("Company");
            addAssetToSingleImplicitAttribute(
                companyId, assetCompanyIdTextGroup_, pAsset);
            //
            // Add asset to the group that corresponds to the above company Id.
            // companies with multiple securities will thus be equal-weighted.
            if (companyId != null) {
                // The company group is looked up by the company id as its name, so any workspace
                // group already using that name is taken as the company group.
                Group indivCompGp = ws_.getGroup(assetInfo.getID("Company"));
                // check if the group exists in the workspace
                if (indivCompGp == null) {
                    // group doesn't exist - create it
                    String companyName = getCompanyName(pAsset, assetInfo);
                    // Created on the first asset with this id, given weight 1 in the issuer
                    // metagroup and recorded in both created lists so it is reported with the
                    // other elements.
                    indivCompGp =
                        new CompanyGroup(ws_, companyId, companyName, date_,
                            Unit.NUMBER);
                    companyClassificationMgp_.addGroup(indivCompGp, 1d);
                    createdElements_.add(indivCompGp);
                    additionalCreatedElements_.add(indivCompGp);
                }
                // Each security of a company gets weight 1, so a company with several securities
                // weights them equally.
                indivCompGp.setComposition(pAsset, 1d);
            }
        }

        // Add the asset to the Asset Class Text Group.
        addAssetToSingleImplicitAttribute(
            assetInfo.getID("Asset Class"), assetClassGroup_, pAsset);
            
   
        addAssetToSingleImplicitAttribute(
            assetInfo.getID("Asset Subclass"), assetSubclassGroup_, pAsset);
  
        addAssetToSingleImplicitAttribute(
            assetInfo.getID("Asset Type"), assetTypeGroup_, pAsset);
            
        // micGroup_ exists only when the master data had MIC values.
        if (micGroup_ != null) {
            addAssetToSingleImplicitAttribute(
                assetInfo.getID("MIC"), micGroup_, pAsset);
        }       
    }

    /**
     * Add an asset to an implicit group if it has its associated id.
     * 
     * @param typeCode type code
     * @param group text group of the same type code.
     * @param pAsset asset.
     */
    private void addAssetToSingleImplicitAttribute(
        String typeCode,
        TextGroup group,
        Asset pAsset) {
        // A null id leaves the asset out of that group.
        if (typeCode != null) {
            group.setComposition(pAsset, typeCode);
        }
    }

    /**
     * Adds an asset to its corresponding asset class group.
     */
    private void
    addAssetToCorrespondingAssetClassAttribute(Asset pAsset, AssetInfo assetInfo) {
        String assetClassStr = assetInfo.getID("Asset Class");
        if (assetClassStr != null) {
            // Relies on createDataElements having made a group named after every asset class.
            Group g = ws_.getGroup(assetClassStr);
            g.setComposition(pAsset, 1d);
        }
    }

    /**
     * Adds the asset to the passed in asset map.
     * 
     * @param pAssetMap
     * @param pAsset
     * @param pAssetID
     * @param isAllMap
     */
    private void addToMap(
        AssetMap pAssetMap,
        Asset pAsset,
        String pAssetID,
        boolean isAllMap) {
        try {
            if (isAllMap) {
                pAssetMap.addAssetMapping(pAsset, pAssetID);
            }
            else {
                // When the asset is already in a per-name map, any later id for it is ignored.
                if (!pAssetMap.containsAsset(pAsset))
                    pAssetMap.addAssetMapping(pAsset, pAssetID);
            }
        }
        catch (IllegalArgumentException iae) {
            // A rejected mapping is reported as a warning and the asset is left out of that map.
            handleWarning(iae.getMessage());
        }
    }

    /**
     * @see DataProvider#assetAdded(Asset)
     */
    @Override
    public boolean assetAdded(Asset pAsset) {
        return loadAssetMapsAndGroups(pAsset);
    }

    /**
     * @see DataProvider#assetsAdded(Collection)
     */
    @Override
    public Collection<Asset> assetsAdded(Collection<Asset> pAllAssets) {
        // The returned set holds the assets that got no real map id; duplicates in the input
        // collapse into one.
        Set<Asset> unloadedAssets = new HashSet<Asset>(pAllAssets);
        for (Asset asset : pAllAssets) {
            if (loadAssetMapsAndGroups(asset)) {
                unloadedAssets.remove(asset);
            }
        }
        return unloadedAssets;
    }

    /**
     * Creates and returns a list containing asset maps, metagroups, text
     * groups, groups and cash assets. If the current workspace is using
     * multicurrency, creates the following additional metagroups and groups
     * if they do not yet exist:
     * <p>
     * a) the text group {@value #ASSET_CURRENCY_GROUP_NAME} with the
     * description {@value #ASSET_CURRENCY_GROUP_DESC} <br />
     * b) the metagroup {@value #CURRENCY_INFORMATION_METAGROUP_NAME} with the
     * description {@value #CURRENCY_INFORMATION_METAGROUP_DESC} <br />
     * c) the simple group {@value #CASH_ASSET_GROUP_NAME} with the description
     * {@value #CASH_ASSET_GROUP_DESC}
     * 
     * d) the metagroup {@value #SECURITIES_METAGROUP_NAME} with the
     * description {@value #SECURITIES_METAGROUP_DESC} <br />
     * e) the simple groups called {MyCurrencyCode} with the description
     * "{currency description} Denominated Assets"
     * 
     * @return list containing the created workspace elements.
     */
    @Override
    public Collection<WorkspaceElement> createDataElements() {
        createdElements_ = new ArrayList<WorkspaceElement>();
        // Reference counting is off while the elements are built and is restored to its previous
        // value in finally.
        final boolean origRefCount = ws_.isReferenceCountOn();
        ws_.setReferenceCountOn(false);
        editable_ = true;
        inUse.compareAndSet(false, true);
        
        try {
            
        for (String currentMapName : masterHelper_.getAllAssetMapNames()) {
            AssetMap currentAssetMap;
            // The All Map and the SEDOL-CUSIP map are not root maps; every other map is.
            if (currentMapName.equals(ALLMAP)) {
                currentAssetMap =
                    new AssetMap(ws_, currentMapName, null, null, /*root=*/false, date_);
            }
            else if (currentMapName.equals(SEDOL_CUSIP_MAP)) {
                currentAssetMap =
                    new AssetMap(ws_, currentMapName, null, null, /*root=*/false, date_);
            }
            else {
                currentAssetMap =
                    new AssetMap(ws_, currentMapName, null, null, /*root=*/true, date_);
            }
            allAssetMaps_.put(currentMapName, currentAssetMap);
            createdElements_.add(currentAssetMap);

            // Names starting with "Ticker" other than the Ticker Map are the country ticker maps
            // that cash assets are also added to.
            if (currentMapName.startsWith("Ticker")
                && !currentMapName.equals(TICKERMAP)) {
                if (countrySpecificTickerMaps_ == null) {
                    countrySpecificTickerMaps_ = new HashSet<AssetMap>();
                }
                countrySpecificTickerMaps_.add(currentAssetMap);
            }
        }

        // Everything below is created only when a current period currency file was processed.
        if (usingMultiCurrency_) {
            Metagroup mg = new Metagroup(ws_, ASSET_CLASSES_METAGROUP_NAME,
                ASSET_CLASSES_METAGROUP_DESC, date_);
            createdElements_.add(mg);

            assetCurrencyTextGroup_ =
                new TextGroup(
                    ws_, ASSET_CURRENCY_GROUP_NAME, ASSET_CURRENCY_GROUP_DESC,
                    date_, Unit.TEXT);
            createdElements_.add(assetCurrencyTextGroup_);

            assetCountryTextGroup_ =
                new TextGroup(ws_, "CountryOfQuotation",
                    "Country of Quotation for Each Asset",
                    date_, Unit.TEXT);
            createdElements_.add(assetCountryTextGroup_);

            createCompanyIdAndRelatedGroups();

            assetClassGroup_ =
                new TextGroup(ws_, "AssetClass", "Asset Class for Each Asset",
                    date_, Unit.TEXT);
            createdElements_.add(assetClassGroup_);

            assetSubclassGroup_ =
                new TextGroup(ws_, "AssetSubclass", "Asset Subclass for Each Asset",
                    date_, Unit.TEXT);
            createdElements_.add(assetSubclassGroup_);

            assetTypeGroup_ =
                new TextGroup(ws_, "AssetType",
                    "Asset Type for Each Asset", date_, Unit.TEXT);
            createdElements_.add(assetTypeGroup_);
            
            if (masterHelper_.hasMic()) {
                micGroup_ =
                    new TextGroup(ws_, "MIC",
                        "MIC for Each Asset", date_, Unit.TEXT);
                createdElements_.add(micGroup_);
            }

            // Asset class groups, each with weight 1 in the AssetClasses metagroup, come first
            // from the master files and then from the future files.
            for (String s : masterHelper_.getAssetClassNames()) {
                Group g =
                    new SimpleGroup(ws_, s, s + " " + "AssetClass",
                        date_, Unit.NUMBER);
                mg.addGroup(g, 1d);
                createdElements_.add(g);
            }

            if (futuresFileHelper_ != null) {
                for (String s : futuresFileHelper_.getFutureAssetClassNames()) {
                    Group g =
                        new SimpleGroup(
                            ws_, s, s + " " + "AssetClass", date_,
                            Unit.NUMBER);
                    mg.addGroup(g, 1d);
                    createdElements_.add(g);
                }
            }

            localPricesGroup_ =
                new SimpleGroup(
                    ws_, LOCAL_PRICES_GROUP_NAME, LOCAL_PRICES_GROUP_DESC, date_, Unit.NUMBER);
            createdElements_.add(localPricesGroup_);

            Metagroup currencyInfoMetagroup = null;
            currencyInfoMetagroup =
                new Metagroup(ws_, CURRENCY_INFORMATION_METAGROUP_NAME, CURRENCY_INFORMATION_METAGROUP_DESC,
                    date_, true);
            createdElements_.add(currencyInfoMetagroup);
            Group cashGroup =
                new SimpleGroup(ws_, CASH_ASSET_GROUP_NAME, CASH_ASSET_GROUP_DESC,
                    date_, Unit.NUMBER);
            createdElements_.add(cashGroup);
            currencyInfoMetagroup.addGroup(cashGroup, 1d);
            Metagroup securitiesMetagroup =
                new Metagroup(ws_, SECURITIES_METAGROUP_NAME, SECURITIES_METAGROUP_DESC,
                    date_, true);

            currencyInfoMetagroup.addMetagroup(securitiesMetagroup, 1d);
            createdElements_.add(securitiesMetagroup);

            HashSet<String> missingCurrencyCodes = new HashSet<String>();
            ArrayList<String> assetsWithCurrencyIssues =
                new ArrayList<String>();
            Map<String, AssetInfo> assetInfoMap =
                masterHelper_.getAssetInfoMap();
            for (Map.Entry<String, AssetInfo> entry : assetInfoMap.entrySet()) {
                String currentAxiomaID = entry.getKey();                
                AssetInfo currentAssetInfo = entry.getValue();

                String assetsCurrencyCode =
                    currentAssetInfo.getID("Currency");
                AxiomaCurrencyObject currencyInfo =
                    currencyMap_.get(assetsCurrencyCode);
                // Assets whose currency code is null or not in the currency file are collected and
                // removed after the loop, with no currency group or cash asset.
                if (currencyInfo == null) {
                    missingCurrencyCodes.add(assetsCurrencyCode);
                    assetsWithCurrencyIssues.add(currentAxiomaID);
                    if(currentAssetInfo.isFuture() && 
                        (assetsCurrencyCode == null)){
                        handleWarning(" Currency code for Futures asset " + currentAxiomaID + " for date " + dateStr_
                            + " does not exist in the series file.");
                    }                   
                    continue;

                }

                // Each currency group is created once, on the first asset that uses the code, and
                // given weight 1 in the Securities metagroup.
                if (ws_.getGroup(assetsCurrencyCode) == null) {
                    /*
                     * A group for currency code associated with asset does not
                     * exist. Create this group
                     */

                    String currentCurrencyDesc =
                        currencyInfo.getCurrencyDescription();
                    Group currentCurrencyCodeGroup =
                        new SimpleGroup(ws_, assetsCurrencyCode, currentCurrencyDesc
                            + CURRENCY_CODE_DESC_POSTFIX,
                            date_, Unit.NUMBER);
                    createdElements_.add(currentCurrencyCodeGroup);

                    securitiesMetagroup.addGroup(currentCurrencyCodeGroup, 1d);
                }

                // Check if Asset Exists; if not, create a cash asset.
                String cashAssetID = createCashAssetName(assetsCurrencyCode);
                SimpleAsset currentCurrencyAsset = null;

                // A cash asset is created when the id is free or is held by something other than a
                // simple asset.
                if (ws_.isUniqueIdentifier(Workspace.ElementType.ASSET,
                    cashAssetID)
                    || !(ws_.getAsset(cashAssetID) instanceof SimpleAsset)) {
                    String currentCurrencyDesc =
                        currencyInfo.getCurrencyDescription();
                    currentCurrencyAsset =
                        (SimpleAsset) ws_.createSimpleAsset(cashAssetID,
                            CASH_ASSET_DESC_PREFIX + currentCurrencyDesc);


                    currentCurrencyAsset
                        .setAsCash();
                    createdElements_.add(currentCurrencyAsset);
                    // Cash assets get their currency information here because createAsset is not
                    // used for them.
                    assetsCurrencyInformationMap_.put(cashAssetID, currencyInfo);

                    cashGroup.setComposition(currentCurrencyAsset, 1d);
                }
            }

            // Remove assets that have currencies not in the currency file and
            // associated currencies.
            // @TODO: Do we want to keep these or report error and die? This
            // means we have bad Data

            if (missingCurrencyCodes.size() > 0) {
                for (String currentCurrencyCode : missingCurrencyCodes) {
                    // A null code, as with futures lacking one, produces no group or cash asset
                    // warning.
                    if (currentCurrencyCode != null) {
                        handleWarning(
                            "  group " + currentCurrencyCode + " for date "
                                + dateStr_
                                + " because the cash code does not exist in the currency file.");
                        handleWarning(
                            "Did not create cash asset "
                                + createCashAssetName(currentCurrencyCode)
                                + " for date " + dateStr_
                                + " because the cash code does not exist in the currency file.");
                    }
                }
                for (String currentAxiomaID : assetsWithCurrencyIssues) {
                    // Removal happens after the loop so the map is not changed while it is being
                    // iterated.
                    AssetInfo removedAsset = assetInfoMap.remove(currentAxiomaID);

                    String errmsg =
                        "Removing asset " + currentAxiomaID + " from memory for "
                            + dateStr_ + " because its cash code ";
                    if (removedAsset.getID("Currency") != null) {
                        errmsg += removedAsset.getID("Currency") + " ";
                    }
                    errmsg += "does not exist in the currency file.";

                    handleWarning(errmsg);
                }
            }
        }
        // Future elements are added whether or not multicurrency is in use.
        createFutureDataElements();
        }
        catch(Exception ex) {               
            // Any failure rolls back, which also unregisters this asset provider, before the fatal
            // error is raised.
            rollBack();
            try {
                handleFatalError(ex.getMessage());
            }
            catch(DAOProcessingException dae) {
                throw new RuntimeException(dae.getMessage(), ex);
            }
        }
        finally {
            editable_ = false;
            // Reference counting is restored only when a workspace is set.
            if (ws_ != null)
                ws_.setReferenceCountOn(origRefCount);
            inUse.compareAndSet(true, false);        
        }
        return createdElements_;
    }

    /**
     * Adds the data elements created by the futures file helper, if any.
     */
    private void createFutureDataElements() {
        if(futuresFileHelper_ != null) {
            createdElements_.addAll(futuresFileHelper_
                .createFutureDataElements());            
        }
    }

    /**
     * Creates the company Id related groups if needed
     */
    private void createCompanyIdAndRelatedGroups() {
        if (masterHelper_.hasCompanyId()) {
            assetCompanyIdTextGroup_ =
                new TextGroup(ws_, ASSET_COMPANY_ID_GROUP_NAME,
                    "CompanyID for Each Asset", date_, Unit.TEXT);
            createdElements_.add(assetCompanyIdTextGroup_);
            companyClassificationMgp_ =
                new Metagroup(ws_, ISSUER_CLASSIFICATION,
                    ISSUER_CLASSIFICATION_DESC, date_);
            createdElements_.add(companyClassificationMgp_);
        }       
    }

    /**
     * Creates a String representing the cash asset name.
     * 
     * @param assetsCurrencyCode currency code of the asset
     * @return the cash asset's name.
     */
    private String createCashAssetName(String assetsCurrencyCode) {
        // Worked example: the code "USD" gives "CSH_USD__".
        return "CSH_" + assetsCurrencyCode + "__";
    }

    /**
     * Gets a copy of the asset info map.
     * 
     * @return a copy of the asset id to asset info mapping
     */
    public Map<String, AssetInfo> getAssetInfoMap() {
        // A copy in the helper's iteration order; the AssetInfo objects themselves are shared.
        return new LinkedHashMap<String, AssetInfo>(
            masterHelper_.getAssetInfoMap());
    }

    /**
     * Returns the remaining missing assets, i.e. the asset IDs that could not
     * be created.
     * 
     * @return The remaining missing assets
     */
    @Override
    public Map<String, String> getMissingAssets() {
        // A copy sorted by asset id; changing it does not change the provider's record.
        return new TreeMap<String, String>(missingAssetsMap_);
    }

    /**
     * @return all reverse maps (map name to alternative id to asset info)
     */
    public Map<String, Map<String, AssetInfo>> getAllReverseHashMaps() {
        return masterHelper_.getAllReverseHashMap();
    }

    /**
     * Removes the missing asset from the list of missing assets
     * 
     * @param assetID Asset ID of the asset that should be removed
     */
    @Override
    public void removeMissingAsset(String assetID) {
        missingAssetsMap_.remove(assetID);
    }

    @Override
    public void unloadProvider() {
        // The dbmeta data is released only if it was loaded.
        if (metaData_ != null) {
            DbMetaFileManager.releaseData(props_
                .getProperty("dbmaster"));
        }
        super.unloadProvider();
        // After unloading, the provider holds no master data; initialize has to run again before
        // assets can be created.
        dbMasterConnections_ = null;
        dbMasterStatements_ = null;

        masterHelper_ = null;
        missingAssetsMap_ = new TreeMap<String, String>();
        allAssetMaps_ = null;
        currencyMap_ = null;
        nextPeriodCurrencyMap_ = null;
        currencyConvMapTo_ = null;

        assetsCurrencyInformationMap_ = null;

        nextPeriodAssetInformation_ = null;
        assetCurrencyTextGroup_ = null;
        assetCountryTextGroup_ = null;
        assetCompanyIdTextGroup_ = null;
        localPricesGroup_ = null;
        if(futuresFileHelper_ != null) {
            futuresFileHelper_.release();
            futuresFileHelper_ = null;
        }
        if(compAssetConstituentCreator != null) {
            compAssetConstituentCreator.release();
            compAssetConstituentCreator = null;
        }
    }

    /**
     * Closes the dbcomposite prepared statements and returns the connections.
     */
    @Override
    protected synchronized void closeDBConnections() {
        if (dbMasterStatements_ != null) {
            // Statements are closed before their connections are returned; a failure on one is a
            // warning and the rest are still handled.
            for (PreparedStatement ps : dbMasterStatements_.values()) {
                try {
                    ps.close();
                }
                catch (SQLException ex) {
                    handleWarning("Error closing dbcomposite database connection: "
                        + ex.getMessage());
                }

            }
            // Cleared so a later call does not handle the same objects again.
            dbMasterStatements_.clear();
        }
        if (dbMasterConnections_ != null) {
            for (Connection conn : dbMasterConnections_.values()) {
                try {
                    returnConnection(conn);
                }
                catch (SQLException ex) {
                    handleWarning("Error closing dbcomposite database connection: "
                        + ex.getMessage());
                }
            }
            dbMasterConnections_.clear();
        }
    }

    /**
     * Gets the price of a security converted to the base currency. Also
     * records the local price of non-cash, non-future assets.
     * 
     * @param asset the asset
     * @param unconvertedAssetValue the local price of the asset
     * @return the converted price of the asset. If the current workspace
     *         is not using multi-currency, returns unconvertedAssetValue.
     * @throws DAOProcessingException
     */
    double getConvertedPrice(Asset asset, double unconvertedAssetValue)
        throws DAOProcessingException {

        if (usingMultiCurrency_) {
            // Cash and futures prices are not recorded in LocalPrices.
            if (!asset.isCash() && !(asset instanceof FutureAsset)) {
                localPricesGroup_.setComposition(asset, unconvertedAssetValue);
            }

            // Worked example: a local price of 50 with an exchange rate of 1.2 gives 60.
            double valueAfterRefactoring =
                localPriceExchangeRateMultiplier(
                    asset,
                    unconvertedAssetValue,
                    assetsCurrencyInformationMap_,
                    dateStr_);
            return valueAfterRefactoring;
        }

        return unconvertedAssetValue;
    }

    /**
     * Multiplies the local price by the asset's exchange rate.
     * 
     * @param asset the asset
     * @param unconvertedAssetValue the local price of the asset
     * @param currencyInfoMap asset id to currency information
     * @param dateStr the date of the price.
     * @return the converted price of the asset, or 1 for cash assets without
     *         currency information.
     * @throws DAOProcessingException
     */
    private double localPriceExchangeRateMultiplier(
        Asset asset,
        double unconvertedAssetValue,
        Map<String, AxiomaCurrencyObject> currencyInfoMap,
        String dateStr)
        throws DAOProcessingException {
        String assetId = asset.getIdentity();

        AxiomaCurrencyObject currencyInformation =
            currencyInfoMap.get(assetId);

        if (currencyInformation == null) {
            if (asset.isCash()) {
                // A cash asset without currency information is worth 1 whatever value was passed
                // in.
                return 1;
            }
            handleFatalError("Application needs exchange rate information for asset: "
                + assetId
                + " (for date "
                + dateStr
                + ")");
        }

        double currencyExchangeRate = currencyInformation.getExchangeRate();
        double valueAfterRefactoring =
            (unconvertedAssetValue * currencyExchangeRate);
        return valueAfterRefactoring;
    }

    /**
     * Gets the converted price of a security using the next period currency
     * map.
     * <p>
     * <B> This uses the {@value #nextPeriodCurrencyMap_} </B>
     * 
     * @param assetId the id of the asset
     * @param unconvertedAssetValue the local price of the asset
     * @return the converted price of the asset, or NaN if no exchange rate
     *         is available.
     * @throws DAOProcessingException
     */
    Double getNextPeriodConvertedPrice(String assetId,
        double unconvertedAssetValue)
        throws DAOProcessingException {

        if (usingMultiCurrency_) {
            AxiomaCurrencyObject currencyInformation = null;
            String assetsCurrencyCode =
                nextPeriodAssetInformation_.get(assetId);
            LocalDate endDate = getPeriodDate(nextPeriodDateStr_, nxtPrdDtFormat_);
            // With no next period code, the current period information is used, or the current
            // currency map through the asset info; NaN is returned if neither has it.
            if(assetsCurrencyCode == null) {               
                currencyInformation =
                    assetsCurrencyInformationMap_.get(assetId);
                if(currencyInformation == null) {
                    AssetInfo assetInfo =
                        masterHelper_.getAssetInfo(assetId);
                    if (assetInfo != null) {
                        assetsCurrencyCode =
                            assetInfo.getID("Currency");
                        currencyInformation =
                            currencyMap_.get(assetsCurrencyCode);
                    }
                    if (currencyInformation == null) {
                        return Double.NaN;
                    }
                }
                // Same handling of convergence as in
                // getNextPeriodCurrencyReturn().
                CurrencyConvergenceMetaData convergenceInfo = null;               
                String currentPeriodCurrCode =
                    currencyInformation.getCurrencyCode();
                if (currencyConvMapTo_ != null
                    && currencyConvMapTo_.get(currentPeriodCurrCode) != null
                    && (!endDate.isBefore(
                        currencyConvMapTo_.get(currentPeriodCurrCode).getEffectiveDate()))) {
                    convergenceInfo = currencyConvMapTo_.get(currentPeriodCurrCode);
                }
                // A convergence in effect by the end date switches to the new code's next period
                // rate; otherwise the current period rate stands in for the next period rate.
                if (convergenceInfo != null) {
                    assetsCurrencyCode = convergenceInfo.getNewIsoCode();
                    currencyInformation = nextPeriodCurrencyMap_.get(assetsCurrencyCode);
                }
                
            }
            else {
                // An asset with a next period code uses only the next period map; no convergence
                // is applied on this path.
                currencyInformation =
                    nextPeriodCurrencyMap_.get(assetsCurrencyCode);
            }
            if (currencyInformation != null) {
                double currencyExchangeRate =
                    currencyInformation.getExchangeRate();                   
                double valueAfterRefactoring =
                    (unconvertedAssetValue * currencyExchangeRate);               
                return valueAfterRefactoring;
            }
            else {
                // With no rate at all, a cash asset converts at 1 whatever value was passed.
                Asset a = ws_.findAsset(assetId);
                if (a != null && a.isCash()) {
                    return 1d;
                }                   
            }

            handleWarning("Application needs exchange rate information for asset: "
                + assetId
                + " (for date "
                + nextPeriodDateStr_
                + ")");

            // A missing rate gives a warning and NaN here, where the current period methods raise
            // a fatal error.
            return Double.NaN;
        }

        return unconvertedAssetValue;
    }

    /**
     * Gets the value of a security converted to the base currency.
     * 
     * @param asset the asset
     * @param unconvertedAssetValue the local value of the asset
     * @return the converted value of the asset. If the current
     *         workspace is not using multi-currency, returns
     *         unconvertedAssetValue.
     * @throws DAOProcessingException
     */
    double getConvertedValue(Asset asset, double unconvertedAssetValue)
        throws DAOProcessingException {

        if (usingMultiCurrency_) {

            String assetId = asset.getIdentity();
            AxiomaCurrencyObject currencyInformation =
                assetsCurrencyInformationMap_.get(assetId);

            // A missing entry is fatal here; there is no cash case as in
            // localPriceExchangeRateMultiplier.
            if (currencyInformation == null) {
                // @TODO: Do we want to DIE if value is not present?
                handleFatalError("Application needs exchange rate information for asset: "
                    + assetId
                    + " (for date "
                    + dateStr_
                    + ")");
            }

            double currencyExchangeRate =
                currencyInformation.getExchangeRate();
            // Worked example: a value of 1000 at a rate of 0.9 gives 900.
            double valueAfterRefactoring =
                (unconvertedAssetValue * currencyExchangeRate);

            return valueAfterRefactoring;
        }

        return unconvertedAssetValue;
    }

    /**
     * Discards the currency/exchange rate info of all assets.
     */
    void removeAllCurrencyInfoForAsset() {
        // The map is dropped, not cleared; initialize recreates it only when a currency map
        // exists.
        assetsCurrencyInformationMap_ = null;
    }

    /*
     * (non-Javadoc)
     * @see com.bravivex.portfolioprecision.providers.AssetProvider#
     * createAssets(java.util.Set)
     */
    @Override
    public Collection<Asset> createAssets(Set<String> assetIds) {
        // Ids without info add null; as a set, all missing ids share one null element, so the size
        // can be smaller than the number of ids.
        Set<Asset> assets = new HashSet<Asset>();
        for (String assetId : assetIds) {
            assets.add(createAsset(assetId));
        }
        return assets;
    }

    /**
     * Returns the asset class names of the master files and the future files.
     * 
     * @return an unmodifiable set of asset class names
     */
    public Set<String> getAssetClassNames() {
        Set<String> assetClasses = new HashSet<String>();
        assetClasses.addAll(masterHelper_.getAssetClassNames());
        // futuresFileHelper_ is set by initialize; this must not be called before it.
        assetClasses.addAll(futuresFileHelper_
            .getFutureAssetClassNames());
        return Collections.unmodifiableSet(assetClasses);
    }

    /**
     * @return a copy of the contract id to contract series mapping
     */
    public Map<String, Map<String, String>>
    getContractId_ContractSeriesMap() {
        return new HashMap<String, Map<String, String>>(futuresFileHelper_
            .getContractId_ContractSeriesMap());
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.bravivex.portfolioprecision.io.dao.IFuturesAttributeProvider
     * #getFuturesAttributeGroups()
     */
    @Override
    public Set<String> getFutureAttributeGroups() {
        return futuresFileHelper_.getFutureAttributeGroups();
    }



    /* Indexes the currency convergence data by the old ISO code. */
    private void loadCurrencyConvInfo() throws Exception {

        // Without metadata the index stays null and no convergence is applied.
        if (getMetaData() != null) {
            List<CurrencyConvergenceMetaData> data =
            getMetaData().getAllCurrencyConvergenceMetaData();

            Function<CurrencyConvergenceMetaData, String> oldCurr =
                new Function<CurrencyConvergenceMetaData, String>() {

                    @Override
                    public String
                    apply(CurrencyConvergenceMetaData input) {
                        return input.getOldIsoCode();
                    }

                };
            // Guava's uniqueIndex throws IllegalArgumentException if two records share an old ISO
            // code; the result is an immutable map keyed by the old code.
            currencyConvMapTo_ = Maps.uniqueIndex(data, oldCurr);
        }
    }
    public AxiomaDbMetaData getMetaData() {
        // Loaded on first use; a load failure goes to the fatal error handler.
        if (metaData_ == null) {
            loadDbMetaXml();
        }
        return metaData_;
    }

    private MasterFileHelper masterHelper_;

    /**
     * Mapping of the dbMaster connection String and the connection.
     * <p>
     * <B>Key: </B> connection string <br />
     * <B>Value: </B> {@value java.sql.Connection}
     */
    private Map<String, Connection> dbMasterConnections_;

    /**
     * Mapping of the dbMaster prepared statements.
     * <p>
     * <B>Key: </B> connection string <br />
     * <B>Value: </B> {@value java.sql.PreparedStatement}
     */
    private Map<String, PreparedStatement> dbMasterStatements_;

    /**
     * The ids of the assets that could not be created.
     * <p>
     * <B> Key: </B> asset ID<br />
     * <B> Value: </B> map id used for the lookup, or null
     */
    private Map<String, String> missingAssetsMap_ =
        new TreeMap<String, String>();

    /**
     * Mapping from the name to the actual asset map object.
     * <p>
     * <B> Key: </B> map id name<br />
     * <B> Value: </B> corresponding asset map
     */
    private HashMap<String, AssetMap> allAssetMaps_;

    /**
     * The ticker maps other than {@value #TICKERMAP}, i.e. map names that
     * start with "Ticker".
     */
    private Set<AssetMap> countrySpecificTickerMaps_;

    /**
     * Mapping of the currency Code to currency information for the current
     * period.
     * <p>
     * <B>Key: </B> currency code<br />
     * <B>Value: </B> AxiomaCurrencyObject
     */
    private Map<String, AxiomaCurrencyObject> currencyMap_;

    /**
     * Mapping of the currency Code to currency information for the next
     * period. This map is used to calculate the currency return of each
     * security or the converted price of each security.
     * <p>
     * <B>Key: </B> currency code<br />
     * <B>Value: </B> AxiomaCurrencyObject
     */
  
    private Map<String, AxiomaCurrencyObject> nextPeriodCurrencyMap_;

    /**
     * Date format of the next period date, or null.
     */
    private String nxtPrdDtFormat_;

    /**
     * Mapping of the currency Code to currency convergence information. This
     * map is used to calculate the currency return of each security that has
     * changed in currency code.
     * <p>
     * <B>Key: </B> old currency code<br />
     * <B>Value: </B> CurrencyConvergenceMetaData
     */
    private Map<String, CurrencyConvergenceMetaData> currencyConvMapTo_;

    /**
     * Mapping of the AssetID to that asset's currency information.
     * <p>
     * <B> Key: </B> asset ID <br />
     * <B> Value: </B> AxiomaCurrencyObject
     */

    Map<String, AxiomaCurrencyObject>
        assetsCurrencyInformationMap_;

    /**
     * The next period asset information.
     * <p>
     * <B> Key: </B> asset ID <br />
     * <B> Value: </B> currency code
     */
    private HashMap<String, String> nextPeriodAssetInformation_;

    /**
     * Text group that specifies the currency code for each asset.
     * The description is {@value #ASSET_CURRENCY_GROUP_DESC}.
     */
    private TextGroup assetCurrencyTextGroup_;

    /**
     * Text group that specifies the country of quotation for each asset.
     */
    private TextGroup assetCountryTextGroup_;

    /**
     * Text group representing the company Id names for each asset, named
     * {@value #ASSET_COMPANY_ID_GROUP_NAME}.
     */
    private TextGroup assetCompanyIdTextGroup_;

    /**
     * Group that contains the local currency prices for all assets. The
     * description is {@value #LOCAL_PRICES_GROUP_DESC}.
     */
    private SimpleGroup localPricesGroup_;

    /**
     * Text group that specifies the asset type for each asset.
     */
    private TextGroup assetTypeGroup_;

    /**
     * Text group that specifies the asset subclass for each asset.
     */
    private TextGroup assetSubclassGroup_;

    /**
     * Text group that specifies the asset class for each asset.
     */
    private TextGroup assetClassGroup_;

    /**
     * Text group that specifies the mic for each asset.
     */
    private TextGroup micGroup_;

    /**
     * True if the current period currency file was processed.
     */
    private boolean usingMultiCurrency_;

    /**
     * Metagroup that classifies the company Ids in the workspace.
     */
    private Metagroup companyClassificationMgp_;

    /**
     * Future family helper for reading/parsing future family files or directories.
     */
    private FuturesFileHelper futuresFileHelper_;
    
    /**
     * Metadata loaded from DbMeta.xml.
     */
    private AxiomaDbMetaData metaData_;

    /**
     * Composite asset constituent creator to create composite groups from composite files.
     */
    private CompositeAssetConstituentCreator compAssetConstituentCreator;

}
