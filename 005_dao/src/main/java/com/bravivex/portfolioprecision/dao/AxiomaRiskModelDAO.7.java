package com.bravivex.portfolioprecision.dao;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.idm.DefaultIdmHandler;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Reads attribute files into workspace groups, period asset sets and next-period prices. It
 * handles the current-period file, the next-period file and the V3 next-period file with "#"
 * headers.
 */
public class AxiomaRiskModelDAO extends AxiomaBaseDAO implements DataProvider {

    private List<ReferencedElement> createdObjects_ = null;

    private Properties props_;

    private boolean lookupMissingAssets_ = false;

    private Map<String, AxiomaCurrencyObjects> currencyMap = null;

    private Set<Asset> periodAssetSet;
    private Set<Asset> nextPeriodAssetSet;
    private Map<Asset, String> nextPeriodAssetCurrencyMap_;

    private Set<Asset> assetsNotCovered = new HashSet<>();
    private Map<String, DelimitedLine> nxtAttData = new HashMap<>();
    private boolean isSaveFileData = true;
    private int currencyColumnInNextAtt = -1;
    private int priceColumnInNextAtt = -1;
    private DefaultIdmHandler nextIdmHandler = new DefaultIdmHandler();

    private void parseNextPeriodAttributes(InputStream is, String idPrefix,
                                           Date covarianceDate, AssetMap assetMap, Set assetsNotCovered,
                                           boolean missingAssetWarn, boolean isPreProcess,
                                           DefaultIdmHandler idmHandler) throws IOException, DAOProcessingException {
        nextPeriodAssetSet = new LinkedHashSet<>();

        boolean bDebug;
        String fileURL;
        int lineNum;
        String identifierMap;

        String delimiter;
        DelimitedLine line;

        int numColumnsVersion1Files = 8;
        int numColumnsVersion2Files = 9;

        String currentAssetName;

        Asset currentAsset = null;
        String availableAssetId;

        String num;

        double weight;
        String id;

        String urlAtt;

        DefaultIdmHandler nextIdmHandler = new DefaultIdmHandler();
        try {
            urlAtt = props_.getProperty("url-idm");
            String nextUrlAtt = urlAtt;
            String nextAttFileName = props_.getProperty("url-next-att");

            // The next-date idm is loaded only when the current idm URL is absent or contains
            // dateStr_, and the next attributes URL contains nextDateStr_. If "url-next-att" is
            // unset, the contains call throws and the catch below falls back.
            if ((urlAtt == null || ((urlAtt != null) && urlAtt.contains(dateStr_))) &&
                    (nextAttFileName.contains(nextDateStr_))) {   //  try to load the next-date idm file

                // The idm path is the attributes path with every ".att" replaced by ".idm", e.g.
                // "model.att" becomes "model.idm".
                nextUrlAtt = nextAttFileName.replace(".att", ".idm");
                processIdmFile(nextIdmHandler, nextUrlAtt);
            }
        } catch (Exception e) {
            // Any failure, whether a missing property or a failed load, falls back to the
            // current-date handler passed in.
            nextIdmHandler = idmHandler;  // go back to current date idm;
        }

        fileURL = props_.getProperty("url-att");
        identifierMap = props_.getProperty("use-map");

        // Counting starts at 1, so line 1 is the date line, which this method skips, and line 2 is
        // the header.
        lineNum = 1;
        line = null;
        LineParser lp = new LineParser(is);
        delimiter = "|";
        lp.setDelimiter(delimiter);
        lp.setTextQualifier("\"");
        bDebug = isDebugEnabled();
        SimpleGroup cumulativeReturn = null;
        while ((line = lp.getNextLine()) != null) {
            //  header line
            if (lineNum == 2) {
                // Both the 8-column and the 9-column layouts are accepted.
                if (line.getNumCells() != numColumnsVersion1Files &&
                        line.getNumCells() != numColumnsVersion2Files) {
                    // The pre-process flag is marked failed before the fatal error is raised,
                    // because a wrong column count leaves no way to map cells.
                    preProcessSuccess_ = false;
                    // must maintain number of cols - have no way to continue
                    handleFatalError("invalid column count in attributes file: " + line.getNumCells() +
                            DAOMessages.getLineText(lineNum, fileURL));
                }
            } else if (lineNum > 2) {    // data line
                if (line.getNumCells() != numColumnsVersion1Files &&
                        line.getNumCells() != numColumnsVersion2Files) {
                    preProcessSuccess_ = false;
                    // must maintain number of cols - have no way to continue
                    handleFatalError("invalid column count in attributes file: " + line.getNumCells() +
                            DAOMessages.getLineText(lineNum, fileURL));
                }
                currentAssetName = line.getCellTrim(0);

                currentAsset = null;

                availableAssetId = getAvailableAssetId(workspace_, assetMap,
                        delimiter, currentAssetName,
                        lineNum, fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap, idmHandler, false);
                if (availableAssetId != null) {
                    currentAsset = retrieveAsset(workspace_, assetMap, delimiter, daoCalledWithoutPreProcess_,
                            availableAssetId, lineNum, fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap);
                } else {
                    // asset id not found; record it against the next-date idm
                    if ((availableAssetId == null) && (nextIdmHandler.getDataDate() != null)) {
                        addNextPeriodMissingAssetsToIdmMap(currentAssetName, nextIdmHandler);
                    }
                }

                // Assets are collected only outside pre-processing. The linked set keeps file
                // order and drops duplicates.
                if ((!isPreProcess) && (currentAsset != null)) nextPeriodAssetSet.add(currentAsset);

                // prices
                num = line.getCellTrim(2);
                // An empty price cell is skipped without a message.
                if ((num != null) && (!num.equals(""))) {
                    try {
                        weight = Double.parseDouble(num);
                        if (!isPreProcess) {
                            if (currentAsset != null) {
                                workspace_.getGroup("Next Period " + priceGroupId).setComposition(currentAsset, weight);
                            }

                            // The price key falls back in this order: the resolved asset id, then
                            // the idmMap_ entry for the name, then the raw name. For example, an
                            // unresolved "ABC" that is not in idmMap_ is stored under "ABC". The
                            // next line covers an idmMap_ entry whose value is null.
                            id = availableAssetId != null ? availableAssetId : (idmMap_.containsKey(currentAssetName) ? idmMap_.get(currentAssetName) : currentAssetName);
                            id = id == null ? currentAssetName : id;

                            // A later row with the same key overwrites the earlier price.
                            nextPeriodPrice_.put(id, weight);
                        }
                    } catch (NumberFormatException e) {
                        // A bad number is reported as message 1015, and the row's other handling
                        // continues.
                        String message = DAOMessages.getMessage(1015, num, lineNum, fileURL);
                        handleAxiomaError(message, isPreProcess, bDebug);
                    }
                }
            }

            lineNum++;
        }
    }

    private void parseAttributes(InputStream is, String idPrefix,
            Date covarianceDate, AssetMap assetMap, Set assetsNotCovered,
            boolean missingAssetWarn, boolean isPreProcess,
            DefaultIdmHandler idmHandler)
        throws IOException, DAOProcessingException {

        // The set is rebuilt on each call, so assets from an earlier parse do not carry over.
        periodAssetSet = new LinkedHashSet<>();

        boolean bDebug;
        String fileURL;
        int lineNum;
        String identifierMap;

        String delimiter;
        DelimitedLine line;

        int numColumnsVersion1Files = 8;
        int numColumnsVersion2Files = 9;

        String currentAssetName;

        Asset currentAsset = null;
        String availableAssetId;

        String num;

        double weight;
        String id;

        // A group stays null unless the header names an id for its column. Data cells in a column
        // without a group are ignored.
        SimpleGroup pricesGroup = null;
        SimpleGroup marketCapGroup = null;
        SimpleGroup adv20DayGroup = null;
        SimpleGroup return1DayGroup = null;
        SimpleGroup histBetaGroup = null;
        SimpleGroup predBetaGroup = null;

        fileURL = props_.getProperty("url-att");
        identifierMap = props_.getProperty("use-map");

        lineNum = 1;
        line = null;
        LineParser lp = new LineParser(is);
        delimiter = "|";
        lp.setDelimiter(delimiter);
        lp.setTextQualifier("\"");
        bDebug = isDebugEnabled();
        while ((line = lp.getNextLine()) != null) {
            // Line 1 holds the file date, which must equal the covariance date. A date that cannot
            // be parsed is reported as message 1012.
            if (lineNum == 1) {
                try {
                    String firstLine = line.getLine();
                    Date attributeDate = AxiomaUtilities.getDate(firstLine);
                    //Validate Date
                    if (!attributeDate.equals(covarianceDate)) {
                        String message = "The date in attributes file is different from the date in covariance file" + DAOMessages.getFileText(fileURL);
                        handleAxiomaError(message, isPreProcess, bDebug);
                    }
                } catch (ParseException e) {
                    String message = DAOMessages.getMessage(1012, line.getCell(0), lineNum, fileURL);
                    handleAxiomaError(message, isPreProcess, bDebug);
                }
            } else if (lineNum == 2) {  // header line with group ids
                if (line.getNumCells() != numColumnsVersion1Files &&
                        line.getNumCells() != numColumnsVersion2Files) {
                    preProcessSuccess_ = false;
                    // must maintain number of cols - have no way to continue
                    handleFatalError("invalid column count in attributes file: " + line.getNumCells() +
                            DAOMessages.getLineText(lineNum, fileURL));
                }

                // prices
                id = line.getCellTrim(2);
                // An empty header cell means no group is created for that column.
                if (!id.equals("")) {
                    if (!isPreProcess) {
                        pricesGroup = new SimpleGroup(
                                workspace_,
                                id,
                                "Unadjusted Closing Price",
                                covarianceDate,
                                Unit.PRICE);
                        ((List) createdObjects_).add(pricesGroup);
                    } else if (isPreProcess) {
                        preProceesGroupCheck(id);
                    }
                }

                // market cap
                id = line.getCellTrim(3);
                if (!id.equals("")) {
                    if (!isPreProcess) {
                        marketCapGroup = new SimpleGroup(
                                workspace_,
                                id,
                                "Closing Price times Total Shares Outstanding",
                                covarianceDate,
                                Unit.CURRENCY);
                        ((List) createdObjects_).add(marketCapGroup);
                    } else if (isPreProcess) {
                        preProceesGroupCheck(id);
                    }
                }

                // 20-day adv
                id = line.getCellTrim(4);
                if (!id.equals("")) {
                    if (!isPreProcess) {
                        adv20DayGroup = new SimpleGroup(
                                workspace_,
                                id,
                                "Average daily dollar volume over the last 20 trading days",
                                covarianceDate,
                                Unit.CURRENCY);
                        ((List) createdObjects_).add(adv20DayGroup);
                    } else if (isPreProcess) {
                        preProceesGroupCheck(id);
                    }
                }

                // total return
                id = line.getCellTrim(5);
                if (!id.equals("")) {
                    if (!isPreProcess) {
                        return1DayGroup = new SimpleGroup(
                                workspace_,
                                id,
                                "Total return for the day",
                                covarianceDate,
                                Unit.PERCENT);
                        ((List) createdObjects_).add(return1DayGroup);
                    } else if (isPreProcess) {
                        preProceesGroupCheck(id);
                    }
                }

                // historical beta
                id = line.getCellTrim(6);
                if (!id.equals("")) {
                    // Only the beta group ids get idPrefix, e.g. prefix "AX-" and id "HB" give
                    // "AX-HB". The other columns use the header id as it stands.
                    String historicalBetaGroupID = idPrefix + id;
                    if (!isPreProcess) {
                        histBetaGroup = new SimpleGroup(
                                workspace_,
                                historicalBetaGroupID,
                                "Historical Beta",
                                covarianceDate,
                                Unit.NUMBER);
                        ((List) createdObjects_).add(histBetaGroup);
                    } else if (isPreProcess) {
                        preProceesGroupCheck(historicalBetaGroupID);
                    }
                }

                // predicted beta
                id = line.getCellTrim(7);
                if (!id.equals("")) {
                    String predictedBetaGroupID = idPrefix + id;
                    if (!isPreProcess) {
                        predBetaGroup = new SimpleGroup(
                                workspace_,
                                predictedBetaGroupID,
                                "Predicted Beta",
                                covarianceDate,
                                Unit.NUMBER);
                        ((List) createdObjects_).add(predBetaGroup);
                    } else if (isPreProcess) {
                        preProceesGroupCheck(predictedBetaGroupID);
                    }
                }
            } else if (lineNum > 2) {
                if (line.getNumCells() != numColumnsVersion1Files &&
                        line.getNumCells() != numColumnsVersion2Files) {
                    preProcessSuccess_ = false;
                    // must maintain number of cols - have no way to continue
                    handleFatalError("invalid column count in attributes file: " + line.getNumCells() +
                            DAOMessages.getLineText(lineNum, fileURL));
                }
                currentAssetName = line.getCellTrim(0);

                currentAsset = null;

                // During pre-processing the groups are never created, so data values are not
                // parsed. Only the asset lookups are checked.
                if (isPreProcess) {
                    availableAssetId = getAvailableAssetId(workspace_, assetMap,
                            delimiter, currentAssetName,
                            lineNum, fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap, idmHandler, true);
                    // An unresolved asset marks pre-processing as failed but does not stop the
                    // scan.
                    if (availableAssetId == null) {
                        preProcessSuccess_ = false;
                    } else if (assetMap != null) {
                        currentAsset = assetMap.getAssetMapping(availableAssetId);
                        // Removing each found asset leaves in assetsNotCovered only the assets
                        // with no row in the file.
                        assetsNotCovered.remove(currentAsset);
                    } else {
                        currentAsset = workspace_.getAsset(availableAssetId);
                        assetsNotCovered.remove(currentAsset);
                    }
                }
                else {
                    availableAssetId = getAvailableAssetId(workspace_, assetMap,
                            delimiter, currentAssetName,
                            lineNum, fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap, idmHandler, false);
                    if (availableAssetId != null) {
                        currentAsset = retrieveAsset(workspace_, assetMap, delimiter, daoCalledWithoutPreProcess_,
                                availableAssetId, lineNum, fileURL, lookupMissingAssets_, missingAssetWarn, identifierMap);
                    }
                }

                // Rows whose asset could not be resolved contribute no values and are not added to
                // the period set.
                if (currentAsset != null) {
                    // prices
                    num = line.getCellTrim(2);
                    // The header must have created the group, and the cell must be non-empty,
                    // before the value is parsed and stored.
                    if (pricesGroup != null && !num.equals("")) {
                        try {
                            weight = Double.parseDouble(num);
                            if (!isPreProcess) {
                                pricesGroup.setComposition(currentAsset, weight);
                            }
                        } catch (NumberFormatException e) {
                            String message = DAOMessages.getMessage(1015, num, lineNum, fileURL);
                            handleAxiomaError(message, isPreProcess, bDebug);
                        }
                    }

                    // market cap
                    num = line.getCellTrim(3);
                    if (marketCapGroup != null && !num.equals("")) {
                        try {
                            weight = Double.parseDouble(num);
                            if (!isPreProcess) {
                                marketCapGroup.setComposition(currentAsset, weight);
                            }
                        } catch (NumberFormatException e) {
                            String message = DAOMessages.getMessage(1021, num, lineNum, fileURL);
                            handleAxiomaError(message, isPreProcess, bDebug);
                        }
                    }

                    // 20-day adv
                    num = line.getCellTrim(4);
                    if (adv20DayGroup != null && !num.equals("")) {
                        try {
                            weight = Double.parseDouble(num);
                            if (!isPreProcess) {
                                adv20DayGroup.setComposition(currentAsset, weight);
                            }
                        } catch (NumberFormatException e) {
                            // The 20-day ADV and 1-day return columns build their messages inline,
                            // while the other columns use message codes.
                            String message = "invalid 20 day adv " + num + DAOMessages.getLineText(lineNum, fileURL);
                            handleAxiomaError(message, isPreProcess, bDebug);
                        }
                    }

                    // total return
                    num = line.getCellTrim(5);
                    if (return1DayGroup != null && !num.equals("")) {
                        try {
                            weight = Double.parseDouble(num);
                            if (!isPreProcess) {
                                return1DayGroup.setComposition(currentAsset, weight);
                            }
                        } catch (NumberFormatException e) {
                            String message = "invalid 1 day return " + num + DAOMessages.getLineText(lineNum, fileURL);
                            handleAxiomaError(message, isPreProcess, bDebug);
                        }
                    }

                    // historical beta
                    num = line.getCellTrim(6);
                    if (histBetaGroup != null && !num.equals("")) {
                        try {
                            weight = Double.parseDouble(num);
                            if (!isPreProcess) {
                                histBetaGroup.setComposition(currentAsset, weight);
                            }
                        } catch (NumberFormatException e) {
                            String message = DAOMessages.getMessage(1022, num, lineNum, fileURL);
                            handleAxiomaError(message, isPreProcess, bDebug);
                        }
                    }

                    // predicted beta
                    num = line.getCellTrim(7);
                    if (predBetaGroup != null && !num.equals("")) {
                        try {
                            weight = Double.parseDouble(num);
                            if (!isPreProcess) {
                                predBetaGroup.setComposition(currentAsset, weight);
                            }
                        } catch (NumberFormatException e) {
                            String message = DAOMessages.getMessage(1023, num, lineNum, fileURL);
                            handleAxiomaError(message, isPreProcess, bDebug);
                        }
                    }
                    // the period asset set is only filled outside of pre-processing
                    if (!isPreProcess) {
                        periodAssetSet.add(currentAsset);
                    }
                }
            }

            lineNum++;
        }
    }

    private void parseNextPeriodAttributesV3(InputStream is, String idPrefix,
                                             Map<String, AxiomaCurrencyObjects> currencyMap, String fileURL, Date covarianceDate, AssetMap assetMap, Set<Asset> assetsNotCovered,
                                             boolean missingAssetWarn, boolean isPreProcess, DefaultIdmHandler idmHandler) throws IOException, DAOProcessingException {

        // Both collections are rebuilt on each call.
        nextPeriodAssetSet = new LinkedHashSet<>();
        nextPeriodAssetCurrencyMap_ = new HashMap<>();

        String identifierMap;

        LineParser lp;
        String delimiter;
        int lineNum;
        DelimitedLine line;


        lp = new LineParser(is);
        // Trailing empty fields are kept, so a row ending in blank cells still has a cell at every
        // header index.
        lp.setIncludeEmptyTrailingFields(true);
        identifierMap = props_.getProperty("use-map");

        delimiter = "|";
        lp.setDelimiter(delimiter);
        lp.setTextQualifier("\"");
        // The counter starts at 0 and is incremented before each line is handled, so the first
        // line is numbered 1.
        lineNum = 0;
        line = null;

        // get next date idm file

        String urlAtt;

        // This loads the field of the same name, so the next-date handler stays on the instance
        // after the call.
        try {
            urlAtt = props_.getProperty("url-idm");
            String nextUrlAtt = urlAtt;
            String nextAttFileName = props_.getProperty("url-next-att");

            if ((urlAtt == null || ((urlAtt != null) && urlAtt.contains(dateStr_))) &&
                    (nextAttFileName.contains(nextDateStr_))) {   //  try to load the next-date idm file

                nextUrlAtt = nextAttFileName.replace(".att", ".idm");
                processIdmFile(nextIdmHandler, nextUrlAtt);
            }
        } catch (Exception e) {
            nextIdmHandler = idmHandler;  // go back to current date idm;
        }

        workspace_.setNextPeriodBasePrices(nextPeriodPrice_);

        while ((line = lp.getNextLine()) != null) {
            lineNum++;
            // Lines starting with "#" are headers of the form "#Name: value|more cells". The name
            // runs from after the "#" to the colon, and the value starts two characters after the
            // colon, so one space must follow the colon. For example "#Columns:
            // Asset|Currency|Price" gives name "Columns" and value "Asset". A header cell with no
            // colon makes substring throw.
            boolean isHeader = line.getLine().startsWith("#");
            if (isHeader) {
                String headerItem = line.getCell(0);
                int separator = headerItem.indexOf(":");
                String headerValue = headerItem.substring(separator + 2);
                headerItem = headerItem.substring(1, separator);
                if (headerItem.equals("Columns")) {// find the currency and price column indexes
                    String[] cells = line.getCells();
                    // The first cell still holds "#Columns: ", so it is replaced by its value.
                    // That way the cell indices line up with the data columns.
                    cells[0] = headerValue;
                    // If a name appears more than once, the last matching column wins, for both
                    // Currency and the price columns.
                    for (int i = 0; i < cells.length; i++) {
                        if (cells[i].equals("Currency"))
                            currencyColumnInNextAtt = i;
                        switch (cells[i]) {
                            case "Future Price":
                            case "Price":
                                priceColumnInNextAtt = i;
                                break;
                        }

                    }
                }
                if (headerItem.equals("Unit")) {
                    // The Unit header is used only if no price column came from a Columns line
                    // read earlier. Its last "CurrencyPerShare" cell is then taken as the price
                    // column.
                    if (priceColumnInNextAtt < 0) {
                        String[] cells = line.getCells();
                        for (int i = 0; i < cells.length; i++) {
                            if (cells[i].equals("CurrencyPerShare"))
                                priceColumnInNextAtt = i;
                        }
                    }
                }
            } else {
                String currentAssetName = line.getCellTrim(0);

                // Missing-asset lookup is always enabled here, whatever lookupMissingAssets_
                // holds.
                String availableAssetId = getAvailableAssetId(workspace_, assetMap,
                        delimiter, currentAssetName,
                        lineNum, fileURL, true, missingAssetWarn, identifierMap, idmHandler, false);

                // asset id not found; record it against the next-date idm
                if ((availableAssetId == null) && (nextIdmHandler.getDataDate() != null)) {
                    addNextPeriodMissingAssetsToIdmMap(currentAssetName, nextIdmHandler);
                }

                // The raw line is kept by asset name, so a repeated name keeps only its last line.
                if (isSaveFileData) {
                    nxtAttData.put(currentAssetName, line);
                }

                // Each data line is parsed into values by this call. Header lines never reach it.
                parseNextPeriodAttributeV3Line(line, isPreProcess, lineNum, fileURL, false, null);

            }
        }

    }
}
