package com.bravivex.portfolioprecision.dao;

import com.bravivex.utilities.date.AxiomaDate;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Reads master files and keeps the asset information and the reverse lookup maps built from them.
 */
@SuppressWarnings("javadoc")
class MasterFileHelper {

    public static final String CURRENCY_INFORMATION_METAGROUP_NAME = "CurrencyInformation";
    public static final String CURRENCY_INFORMATION_METAGROUP_DESC = "Currency Classification";
    public static final String ASSET_CLASSES_METAGROUP_NAME = "AssetClasses";
    public static final String ASSET_CLASSES_METAGROUP_DESC = "Classification of Asset Classes";
    public static final String CASH_ASSET_GROUP_NAME = "Cash";
    public static final String CASH_ASSET_GROUP_DESC = "Cash Assets";
    public static final String SECURITIES_METAGROUP_NAME = "Securities";
    public static final String SECURITIES_METAGROUP_DESC = "Securities Classified by Local Currency";
    public static final String LOCAL_PRICES_GROUP_NAME = "LocalPrices";
    public static final String LOCAL_PRICES_GROUP_DESC = "Price in Local Currency";
    public static final String ASSET_CURRENCY_GROUP_NAME = "Currency";
    public static final String ASSET_CURRENCY_GROUP_DESC = "Currency Code for Each Asset";

    static final String ASSET_COUNTRY_GROUP_NAME = "CountryOfQuotation";
    static final String ASSET_COUNTRY_GROUP_DESC = "Country of Quotation for Each Asset";
    static final String ASSET_COMPANY_ID_GROUP_NAME = "CompanyID";
    static final String ASSET_COMPANY_ID_GROUP_DESC = "CompanyID for Each Asset";
    static final String ASSET_TYPE_NAME = "AssetType";
    static final String ASSET_TYPE_DESC = "Asset Type for Each Asset";
    static final String ASSET_CLASS_NAME = "AssetClass";
    static final String ASSET_CLASS_DESC = "Asset Class for Each Asset";
    static final String ASSET_SUBCLASS_NAME = "AssetSubclass";
    static final String ASSET_SUBCLASS_DESC = "Asset Subclass for Each Asset";
    static final String MIC_DESC = "MIC for Each Asset";

    public static final String CASH_ASSET_DESC_PREFIX = "Cash Asset for ";
    public static final String CURRENCY_CODE_DESC_POSTFIX = " Denominated Assets";

    public static final String CUSIPMAP = "Cusip Map";
    public static final String CUSIPMAP_8DIGIT = "8 Digit Cusip Map";
    public static final String ISINMAP = "Isin Map";
    public static final String ALLMAP = "All Map";
    public static final String SEDOL_CUSIP_MAP = "SEDOL-CUSIP Map";
    public static final String SEDOLMAP = "SEDOL Map";
    public static final String SEDOLMAP_6DIGIT = "6 Digit SEDOL Map";

    public static final String TICKER = "Ticker";
    public static final String CUSIP = "Cusip";
    public static final String CUSIP_8DIGIT = "8 Digit Cusip";
    public static final String ISIN = "Isin";
    public static final String HARDCODED_MAP_NAME = " Map";

    public static final String AXIOMA_ID = "Axioma ID";
    public static final String DESC = "ISSUER";
    public static final int AXIOMA_ID_LENGTH = 9;

    public static final String CURRENCY_ID = "Currency";
    public static final String COUNTRY_ID = "Country";
    public static final String COMPANY_ID = "Company";
    public static final String ASSET_CLASS_ID = "Asset Class";
    public static final String ASSET_SUBCLASS_ID = "Asset Subclass";
    public static final String ASSET_TYPE_ID = "Asset Type";
    public static final String COMPANY_NAME_ID = "Company Name";
    public static final String MIC_ID = "MIC";
    public static final String ASSET_TYPE_CODE = "Asset Type Code";

    private final ArrayList<String> allAssetMapNames_;
    private final HashMap<String, Map<String, AssetInfo>> allReverseHashMaps_;
    private final Map<String, AssetInfo> assetInfoMap_;
    private final Set<String> assetClassNames_;
    private final Logger logger_ = Logger.getLogger(this.getClass());

	private boolean hasCompanyId_;
	private boolean hasMic_;

    /**
     * The constructor creates all the data structures to be populated.
     */
    MasterFileHelper() {
        // ALLMAP and SEDOL_CUSIP_MAP are always in the list, so createAssetInfo can fetch both
        // reverse maps once createReverseHashMaps has run.
        allAssetMapNames_ = new ArrayList<String>();
        this.allAssetMapNames_.add(ALLMAP);
        this.allAssetMapNames_.add(SEDOL_CUSIP_MAP);
        this.assetInfoMap_ = new HashMap<String, AssetInfo>(16000);
        this.allReverseHashMaps_ = new HashMap<String, Map<String, AssetInfo>>();
        this.assetClassNames_ = new HashSet<String>();
    }

    /**
     * Create the expected version 1 maps.
     */
    void initVersion1Maps() {
        // The key must match the one used when version 1 records are stored, and the " Map" suffix
        // added to version 2 names.
        this.allAssetMapNames_.add(TICKER + " Map");
        this.allAssetMapNames_.add(CUSIPMAP);
        this.allAssetMapNames_.add(CUSIPMAP_8DIGIT);
        this.allAssetMapNames_.add(ISINMAP);
    }

    /**
     * This method reads the master file and initializes the maps of this class.
     *
     * @param masterFileInputStream Input stream where the master file is coming from.
     *            This stream must start at the beginning of the master file.
     * @throws IOException If any exceptions occur
     */
    @SuppressFBWarnings
    void readMasterFileVersion1(InputStream masterFileInputStream) throws IOException {
        // Create the HashMaps that will be used to store dataset information
        this.createReverseHashMaps();

        int bufLen = 128;
        byte[] info = new byte[38];
        byte[] desc = new byte[bufLen];
        boolean endOfFile = false;
        while (!endOfFile) {
            int bytesRead;
            // Version 1 records have a fixed 38-byte header: Axioma ID 9 bytes, ticker 8, CUSIP 9,
            // ISIN 12 (9+8+9+12 = 38, the size of info). A return of -1 means the stream ended
            // before a full header, which ends the loop.
            bytesRead = read(masterFileInputStream, info, 0, AXIOMA_ID_LENGTH + 8 + 9 + 12);

            if (bytesRead == -1) {
                break;
            }
            // Get information in the form of Strings
            String currentAxiomaID = createNullTerminatedString(info, 0, AXIOMA_ID_LENGTH);
            String currenTickerID = createNullTerminatedString(info, AXIOMA_ID_LENGTH, 8);
            String currentCusipID = createNullTerminatedString(info, AXIOMA_ID_LENGTH + 8, 9);
            String currentIsinID = createNullTerminatedString(info, AXIOMA_ID_LENGTH + 8 + 9, 12);
            String cusip8Digit = "";
            // The 8-digit CUSIP is the first 8 characters of a 9-character CUSIP. A shorter or
            // null value is used unchanged, and null values are not stored.
            if (currentCusipID != null && currentCusipID.length() > 8) {
                cusip8Digit = currentCusipID.substring(0, 8);
            } else {
                cusip8Digit = currentCusipID;
            }

            // The description length is a single byte (0..255). The buffer is replaced only when
            // the length exceeds its current size.
            int length = masterFileInputStream.read();
            if (length > bufLen) {
                bufLen = length;
                desc = new byte[bufLen];
            }
            bytesRead = read(masterFileInputStream, desc, 0, length);

            if (bytesRead == -1) {
                break;
            }

            String description = new String(desc, 0, length);
            // Create the asset object containing all info that was just read
            HashMap<String, String> currentAssetMapIDs = new HashMap<String, String>();
            currentAssetMapIDs.put(AXIOMA_ID, currentAxiomaID);
            if (cusip8Digit != null) {
                currentAssetMapIDs.put(CUSIPMAP_8DIGIT, cusip8Digit);
            }
            if (currenTickerID != null) {
                currentAssetMapIDs.put(TICKER + " Map", currenTickerID);
            }
            if (currentCusipID != null) {
                currentAssetMapIDs.put(CUSIPMAP, currentCusipID);
            }
            if (currentIsinID != null) {
                currentAssetMapIDs.put(ISINMAP, currentIsinID);
            }

            if (description != null) {
                currentAssetMapIDs.put(DESC, description);
            }
            // Version 1 assets are never composite or future and carry no connection string.
            this.createAssetInfo(currentAxiomaID, currentAssetMapIDs, false, false, null);
        }
    }

    /**
     * This method reads the master file and initializes the maps of this class. Optionally, the data can be
     * loaded into the maps of this class.
     *
     * @param masterFileInputStream
     *            Input stream where the master file is coming from. This stream must start at the beginning of the
     *            master file.
     * @param workspaceDate
     *            Date of the workspace that is used with the masterfile to be loaded into memory.
     * @param loadAssetDataToMemory    if true, initialize and load the asset info into memory
     * @param assetsAreComposite
     *            Used to determine if the assets use the Composite layout
     * @param dbConnectionString
     * 				Database connection string passed to each created asset.
     * @return Map where key contains the axioma ID and the value is the currency's asset ID.
     * @throws IOException
     *             If any exceptions occur
     */
    HashMap<String, String> readMasterFileVersion2(InputStream masterFileInputStream, Date workspaceDate,
			boolean loadAssetDataToMemory, boolean assetsAreComposite,
			String dbConnectionString) throws IOException {
        return readMasterFileVersion2(masterFileInputStream, workspaceDate, null, loadAssetDataToMemory,
                assetsAreComposite, dbConnectionString);
    }

    /**
     * This method reads the master file and initializes the maps of this class.  If given, the currency code is
     * placed in all assets.
     *
     * @param masterFileInputStream
     *            Input stream where the master file is coming from. This stream must start at the beginning of the
     *            master file.
     * @param workspaceDate
     *            Date of the workspace that is used with the masterfile to be loaded into memory.
     * @param currencyCodeOfAllAssets
     *            				   Currency code to set on every asset, or null to keep the file's values
     * @param loadAssetDataToMemory    if true, initialize and load the asset info into memory
     * @param assetsAreComposite Used to determine if the assets use the Composite layout
     * @param dbConnectionString
     * 				Database connection string passed to each created asset.
     * @return Map where key contains the axioma ID and the value is the currency's asset ID.
     * @throws IOException
     *             If any exceptions occur
     */
    @SuppressWarnings("deprecation")
    HashMap<String, String> readMasterFileVersion2(InputStream masterFileInputStream, Date workspaceDate,
			String currencyCodeOfAllAssets, boolean loadAssetDataToMemory,
			boolean assetsAreComposite, String dbConnectionString)
			throws IOException {

        HashMap<String, String> assetCurrencyInformation = new HashMap<String, String>();
        boolean bDebug = logger_.isDebugEnabled();
        AxiomaDate workspaceAxiomaDate = new AxiomaDate(workspaceDate);
        AxiomaDate jan1970AxiomaDate = new AxiomaDate(new GregorianCalendar(1970, 0, 1).getTime());
        // The workspace date becomes a day count since 1970, the same unit readDate returns, so
        // file ranges can be compared with plain integers.
        int workSpaceDate = workspaceAxiomaDate.getDaysSince(jan1970AxiomaDate);

        // The header holds the file date (2 bytes), the number of map definitions (1 byte), and
        // the number of reserved bytes that follow each Axioma ID (1 byte, so 0..255).
        int fileDateInDaysSince1970 = readDate(masterFileInputStream);
        int totalMaps = masterFileInputStream.read();
        int totalBytesReserved = masterFileInputStream.read();
        HashMap<Integer, String> allMapIDName = new HashMap<Integer, String>();
        HashMap<Integer, Integer> allMapIDLengths = new HashMap<Integer, Integer>();

        if (bDebug) {
            logger_.debug("totalDaysAfter1970 = " + fileDateInDaysSince1970);
            logger_.debug("totalMaps = " + totalMaps);
            logger_.debug("totalBytesReserved = " + totalBytesReserved);
        }

        // Get all the map names
        int currentMapInfoBuffLen = 512;
        byte[] currentMapInfoBuff = new byte[currentMapInfoBuffLen];
        // Each map definition holds an ID byte, a name-length byte, the name bytes, and an
        // ID-length byte.
        for (int i = 0; i < totalMaps; i++) {
            Integer currentMapIDNumber = masterFileInputStream.read();
            int currentNameLength = masterFileInputStream.read();
            if (currentNameLength > currentMapInfoBuffLen) {
                currentMapInfoBuffLen = currentNameLength;
                currentMapInfoBuff = new byte[currentMapInfoBuffLen];
            }
            read(masterFileInputStream, currentMapInfoBuff, 0, currentNameLength);
            String currentMapName = createNullTerminatedString(currentMapInfoBuff, 0, currentNameLength);
            // Version 2 names these maps without a suffix. Adding " Map" makes "Cusip" become
            // "Cusip Map", equal to CUSIPMAP, and likewise for ISINMAP, CUSIPMAP_8DIGIT and
            // "Ticker Map". Both file versions then share the same reverse map keys.
            if (currentMapName.equals(TICKER) || currentMapName.equals(CUSIP) || currentMapName.equals(ISIN)
                || currentMapName.equals(CUSIP_8DIGIT)) {
                currentMapName = currentMapName + HARDCODED_MAP_NAME;
            }
            Integer currentAssetIDLength = masterFileInputStream.read();
            allMapIDName.put(currentMapIDNumber, currentMapName);
            allMapIDLengths.put(currentMapIDNumber, currentAssetIDLength);

            // These flags are set only from version 2 headers and never cleared, so they stay true
            // after any file that declared the map.
            if (!hasCompanyId_ && currentMapName.equals(COMPANY_ID)) {
            	hasCompanyId_ = true;
            }
            if (!hasMic_ && currentMapName.equals(MIC_ID)) {
            	hasMic_ = true;
            }

            // These names are per-asset attributes, not identifiers, so they get no reverse map.
            // This list must stay in step with the exclusion list in createAssetInfo. Otherwise
            // createAssetInfo looks up a reverse map that was never created.
            boolean isMapName = !currentMapName.equals(DESC) && !currentMapName.equals(COUNTRY_ID)
                && !currentMapName.equals(CURRENCY_ID) && !currentMapName.equals(COMPANY_ID)
                && !currentMapName.equals(ASSET_CLASS_ID) && !currentMapName.equals(ASSET_TYPE_ID)
                && !currentMapName.equals(ASSET_SUBCLASS_ID) && !currentMapName.equals(COMPANY_NAME_ID)
                && !currentMapName.equals(ASSET_TYPE_CODE) && !currentMapName.equals(MIC_ID);

            // Identifier map names are added only when loading into memory, and never twice. The
            // names from the constructor and initVersion1Maps stay first.
            if (loadAssetDataToMemory && isMapName && !this.allAssetMapNames_.contains(currentMapName)) {
                this.allAssetMapNames_.add(currentMapName);
            }
            if (bDebug) {
                logger_.debug("currentMapIDNumber = " + currentMapIDNumber);
                logger_.debug("currentNameLength = " + currentNameLength);
                logger_.debug("currentMapName = " + currentMapName);
                logger_.debug("currentAssetIDLength = " + currentAssetIDLength);
            }
        }

        if (loadAssetDataToMemory) {
            // This must run after the header loop so that a reverse map exists for every name just
            // added. Maps that already exist are kept.
            this.createReverseHashMaps();
        }

        int bufLen = 128;
        byte[] currentValueInfo = new byte[bufLen];
        byte[] currentAxiomaIDInfo = new byte[AXIOMA_ID_LENGTH];
        byte[] currentReservedInfo = new byte[totalBytesReserved];
        boolean endOfFile = false;
        while (!endOfFile) {
            int bytesRead;
            bytesRead = read(masterFileInputStream, currentAxiomaIDInfo, 0, AXIOMA_ID_LENGTH);
            // read returns either the full length or -1, so any other result here means the stream
            // ended.
            if (bytesRead == AXIOMA_ID_LENGTH) {
                // Get the axioma ID information and date that used to determine if it was in the workspace's date range
                int currentAxiomaIDDateFrom = readDate(masterFileInputStream);
                int currentAxiomaIDDateTo = readDate(masterFileInputStream);
                // The range is half-open: from is inclusive and to is exclusive. With from 100 and
                // to 200, workspace day 100 is in range and day 200 is not.
                boolean assetWithinDateRange = currentAxiomaIDDateFrom <= workSpaceDate && workSpaceDate < currentAxiomaIDDateTo;

                // These stay null for assets outside the range. They are used only inside
                // assetWithinDateRange blocks.
                HashMap<String, String> currentAssetMapIDs = null;
                String currentAxiomaID = null;
                // Create the asset object containing all info that was just read
                if (assetWithinDateRange) {
                    currentAxiomaID = createNullTerminatedString(currentAxiomaIDInfo, 0, AXIOMA_ID_LENGTH);
                    currentAssetMapIDs = new HashMap<String, String>();
                    currentAssetMapIDs.put(AXIOMA_ID, currentAxiomaID);
                }
                // The reserved bytes are read even for assets outside the range, so the stream
                // stays on the next field.
                read(masterFileInputStream, currentReservedInfo, 0, totalBytesReserved);

                int totalMapIDEntries = masterFileInputStream.read();
                if (bDebug) {
                    currentAxiomaID = createNullTerminatedString(currentAxiomaIDInfo, 0, AXIOMA_ID_LENGTH);
                    String stringReserved = createNullTerminatedString(currentReservedInfo, 0, totalBytesReserved);
                    logger_.debug("currentAxiomaID = " + currentAxiomaID);
                    logger_.debug("workSpaceDate = " + workSpaceDate);
                    logger_.debug("currentAxiomaIDDateFrom = " + currentAxiomaIDDateFrom);
                    logger_.debug("currentAxiomaIDDateTo = " + currentAxiomaIDDateTo);
                    logger_.debug("stringReserved = " + stringReserved);
                    logger_.debug("totalMapIDEntries = " + totalMapIDEntries);
                }
                // Process all of the asset's maps
                for (int i = 0; i < totalMapIDEntries; i++) {
                    Integer currentMapIndex = masterFileInputStream.read();
                    // The index must be one declared in the header loop. A declared length of 0
                    // means every asset carries its own length byte before the value.
                    int totalIDLength = (int) allMapIDLengths.get(currentMapIndex);

                    // Determine if size specified in the map id table can be used.
                    // If this size is 0, use the size specified by the asset.
                    if (totalIDLength == 0) {
                        totalIDLength = masterFileInputStream.read();
                    }

                    if (totalIDLength > bufLen) {
                        bufLen = totalIDLength;
                        currentValueInfo = new byte[bufLen];
                    }

                    // The value and its two dates are always consumed, even when the asset or the
                    // mapping is out of range, so the next entry starts at the right byte.
                    read(masterFileInputStream, currentValueInfo, 0, totalIDLength);

                    // Some maps are only valid within their date ranges as well. Check if they are still valid
                    int currentMapIDDateFrom = readDate(masterFileInputStream);
                    int currentMapIDDateTo = readDate(masterFileInputStream);
                    boolean assetMapWithinDateRange = currentMapIDDateFrom <= workSpaceDate
                            && workSpaceDate < currentMapIDDateTo;

                    // can add to map if the Axioma ID is valid within the workspace date and the asset mapping is as well
                    if (assetWithinDateRange && assetMapWithinDateRange) {
                        String currentMapName = allMapIDName.get(currentMapIndex);
                        String currentMapValue = createNullTerminatedString(currentValueInfo, 0, totalIDLength);
                        currentAssetMapIDs.put(currentMapName, currentMapValue);
                    }
                    if (bDebug) {
                        String currentMapName = allMapIDName.get(currentMapIndex);
                        String currentMapValue = createNullTerminatedString(currentValueInfo, 0, totalIDLength);
                        logger_.debug("currentMapIndex (currentMapName) = " + currentMapIndex + " (" + currentMapName
                                + ")");
                        logger_.debug("totalIDLength = " + totalIDLength);
                        logger_.debug("currentMapValue = " + currentMapValue);
                        logger_.debug("workSpaceDate = " + workSpaceDate);
                        logger_.debug("currentMapIDDateFrom = " + currentMapIDDateFrom);
                        logger_.debug("currentMapIDDateTo = " + currentMapIDDateTo);
                    }
                }
                //finished processing all maps for the current Axioma ID
                if (assetWithinDateRange) {
                    //if a null currency was provided, don't override the value.
                    if (currencyCodeOfAllAssets != null) {
                        // This runs after all file entries have been stored, so the given code
                        // replaces any Currency value read from the file.
                        currentAssetMapIDs.put(CURRENCY_ID, currencyCodeOfAllAssets);
                    }
                    if (loadAssetDataToMemory) {
                        this.createAssetInfo(currentAxiomaID, currentAssetMapIDs, assetsAreComposite, false, dbConnectionString);
                    }
                    // This is filled whether or not assets are loaded into memory. The value is
                    // null when the asset has no Currency entry and no override was given.
                    assetCurrencyInformation.put(currentAxiomaID, currentAssetMapIDs.get(CURRENCY_ID));
                    //keep track of all asset class names that were encountered
                    String assetClassValue = currentAssetMapIDs.get(ASSET_CLASS_ID);
                    if (assetClassValue != null) {
                    	// Asset class names are collected even when loadAssetDataToMemory is
                    	// false.
                    	assetClassNames_.add(assetClassValue);
                    }
                }
            } else {
                if (bDebug) {
                    logger_.debug("bytesRead != AXIOMA_ID_LENGTH");
                }
                break;
            }
        }
        return assetCurrencyInformation;
    }

    /**
     * Creates the AssetInfo for an asset and adds it to the asset map and to the reverse HashMaps, including the
     * all inclusive and the SEDOL-CUSIP HashMaps.
     *
     * @param axiomaID
     *            ID used to find this asset
     * @param assetMapIDs
     *            HashMap of all the other IDs to AxiomaID that are on the mapping for this asset in the master file.
     *            Key of each map correspond to the strings given above in the public constants
     * @param isComposite
     *            Whether the asset uses the Composite layout
     * @param isFuture
     *            Whether the asset is a future
     * @param dbConnectionString
     *            Database connection string passed to the asset
     */
    void createAssetInfo(String axiomaID, HashMap<String, String> assetMapIDs, boolean isComposite, boolean isFuture,
    		String dbConnectionString) {
        AssetInfo currentAssetInfo = new AssetInfo(assetMapIDs, isComposite, isFuture, dbConnectionString);
        // An asset with an Axioma ID already present replaces the earlier entry.
        this.assetInfoMap_.put(axiomaID, currentAssetInfo);
        boolean bDebug = logger_.isDebugEnabled();
        HashMap<String, AssetInfo> allInclReverseMap = (HashMap<String, AssetInfo>) this.allReverseHashMaps_
            .get(ALLMAP);
        // ALLMAP holds every asset under its Axioma ID and under each identifier value. If the
        // same value appears in two maps, the asset stored last wins.
        allInclReverseMap.put(axiomaID, currentAssetInfo);
        for (Map.Entry<String, String> entry : assetMapIDs.entrySet()) {
            String currentMapName = entry.getKey();
            String currentAssetID = entry.getValue();
            if (!(currentMapName.equalsIgnoreCase(AXIOMA_ID) || currentMapName.equalsIgnoreCase(DESC)
                || currentMapName.equals(COUNTRY_ID) || currentMapName.equals(CURRENCY_ID)
                || currentMapName.equals(COMPANY_ID) || currentMapName.equals(ASSET_CLASS_ID)
                || currentMapName.equals(ASSET_TYPE_ID) || currentMapName.equals(ASSET_SUBCLASS_ID)
                || currentMapName.equals(ASSET_TYPE_CODE) || currentMapName.equals(COMPANY_NAME_ID) || currentMapName.equals(MIC_ID))) {
                // Precondition: createReverseHashMaps must already have created a reverse map for
                // every identifier key in assetMapIDs. Otherwise this lookup returns null.
                HashMap<String, AssetInfo> currentReverseMap = (HashMap<String, AssetInfo>) this.allReverseHashMaps_
                    .get(currentMapName);
                HashMap<String, AssetInfo> sedolCusipInclReverseMap = (HashMap<String, AssetInfo>) this.allReverseHashMaps_
                    .get(SEDOL_CUSIP_MAP);
                currentReverseMap.put(currentAssetID, currentAssetInfo);
                allInclReverseMap.put(currentAssetID, currentAssetInfo);

                // SEDOL and CUSIP identifiers are also gathered into one combined map for lookups
                // that accept either kind.
                if (currentMapName.equals(SEDOLMAP) || currentMapName.equals(SEDOLMAP_6DIGIT)
                    || currentMapName.equals(CUSIPMAP) || currentMapName.equals(CUSIPMAP_8DIGIT)
                    || currentMapName.equals(CUSIP) || currentMapName.equals(CUSIP_8DIGIT)) {
                    sedolCusipInclReverseMap.put(currentAssetID, currentAssetInfo);
                }
            }
            if (bDebug) {
                logger_.debug("currentMapName = " + currentMapName);
                logger_.debug("currentAssetID = " + currentAssetID);
            }
        }
    }

    /**
     * Creates and returns a UTF-8 string from the given part of the byte array, with trailing null bytes removed.
     *
     * @param byteArray
     *            Byte Array to convert
     * @param startIndex
     *            Of byte array to start converting
     * @param maxLength
     *            Max length of the array to convert
     * @return The string, or null if the part holds only null bytes
     */
    static String createNullTerminatedString(byte[] byteArray, int startIndex, int maxLength) {
        int strLen = maxLength;
        // Only trailing zero bytes are dropped; zeros inside the text are kept. For example,
        // 'A','B',0,0 with maxLength 4 gives "AB", and four zero bytes give null.
        while ((strLen > 0) && (byteArray[startIndex + strLen - 1] == 0)) {
            strLen--;
        }
        //A string length of 0 indicates that the string is blank.
        if (strLen == 0) {
        	return null;
        }
        return new String(byteArray, startIndex, strLen, StandardCharsets.UTF_8);
    }

    /**
     * Reads the day. This is in 2 bytes and represents the number of days from the date 01/01/1970.
     *
     * @param masterFileInputStream
     *            Input stream of file
     * @return Days after 01/01/1970
     * @throws IOException
     *             If any exceptions occur
     */
    static int readDate(InputStream masterFileInputStream) throws IOException {
        int firstDateByte = masterFileInputStream.read();
        int secondDateByte = masterFileInputStream.read();
        // The two bytes are big-endian, so 0x4A then 0x38 gives 74*256+56 = 19000 days. The
        // largest value is 65535.
        int totalDaysAfter1970 = firstDateByte * 256 + secondDateByte;
        return totalDaysAfter1970;
    }

    /**
     * Read the next "n" bytes from the InputStream.
     *
     * @param masterFileInputStream InputStream
     * @param allBytes byte array where data is to be placed
     * @param start start in bytes array
     * @param length number of bytes
     * @return number of bytes read (should be length, -1 if end of file)
     * @throws IOException I/O error occurred
     */
    static int read(InputStream masterFileInputStream, byte[] allBytes, int start, int length) throws IOException {
        int tRead = 0;
        int cRead;
        // InputStream.read may return fewer bytes than asked, so this loops until length bytes
        // arrive. If the stream ends first, it returns -1 and the partial bytes are not reported.
        // A length of 0 returns 0 without reading.
        while (tRead != length) {
            cRead = masterFileInputStream.read(allBytes, start + tRead, length - tRead);
            if (cRead < 0) {
                return -1;
            }
            tRead += cRead;
        }
        return tRead;
    }

    /**
     * Create a reverse map for every map name, if a reverse map doesn't already exist.
     */
    private void createReverseHashMaps() {
        // Calling this again adds maps only for names added since the last call. Existing maps and
        // their contents are kept.
        for (String currentMapName : this.allAssetMapNames_) {
            if (!this.allReverseHashMaps_.containsKey(currentMapName)) {
                HashMap<String, AssetInfo> currentAssetMap = new HashMap<String, AssetInfo>(16000);
                this.allReverseHashMaps_.put(currentMapName, currentAssetMap);
            }
        }
    }

    /**
     * Gets an ArrayList of all the Map names.
     *
     * @return An ArrayList of all the Map names.
     */
    List<String> getAllAssetMapNames() {
        // This returns the internal list, so changes made by callers affect later reads.
        return this.allAssetMapNames_;
    }

    /**
     * Gets an set of all the known AssetClass values.
     * @return A set of all assetclasses in the MasterFile
     */
    Set<String> getAssetClassNames() {
    	// This read-only view still shows class names added by later reads.
    	return Collections.unmodifiableSet(this.assetClassNames_);
    }

    /**
     * Gets an HashMap of the reverse mapping HashMaps.
     *
     * @return An HashMap of the reverse mapping HashMaps.
     */
    Map<String, Map<String, AssetInfo>> getAllReverseHashMap() {
        // This returns the internal map of reverse maps, not a copy.
        return this.allReverseHashMaps_;
    }

    /**
     * Gets an HashMap of Axioma ID to AssetInfo.
     *
     * @return an HashMap of Axioma ID to AssetInfo.
     */
    Map<String, AssetInfo> getAssetInfoMap() {
        return this.assetInfoMap_;
    }

    /**
     * Gets the AssetInfo instance from the Axioma ID.
     *
     * @param axiomaID Axioma ID use to retrieve the AssetInfo instance.
     * @return AssetInfo instance correspond to the argument axiomaID.
     */
    AssetInfo getAssetInfo(String axiomaID) {
        return this.assetInfoMap_.get(axiomaID);
    }

    /**
     * Gets the map of an AssetInfo instance.
     *
     * @param mapID map ID of the map used to retrieve a Map<String, AssetInfo> instance correspond to the mapID.
     * @return a Map<String, AssetInfo> instance.
     */
    Map<String, AssetInfo> getMap(String mapID) {
        return this.allReverseHashMaps_.get(mapID);
    }

    /**
     * Prints all the assets and its mappings.
     *
     */
    void printAllAssetInfo() {
        int index = 0;
        logger_.debug("\n\nDisplaying all assets that were created: \n");
        for (AssetInfo currAssetInfo : this.assetInfoMap_.values()) {
            logger_.debug(index + " " + currAssetInfo.toString());
            index++;
        }
    }

    /**
     * Indicates if company exists in the loaded master file.
     * @return true if company is available, false otherwise.
     */
    boolean hasCompanyId() {
    	return hasCompanyId_;
    }


    /**
     * Indicates if the MIC is available within the loaded master file.
     * @return true if mic id is available, false otherwise.
     */
    boolean hasMic() {
    	return hasMic_;
    }
}
