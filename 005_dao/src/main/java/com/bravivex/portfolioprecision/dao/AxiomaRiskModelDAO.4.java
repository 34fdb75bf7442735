package com.bravivex.portfolioprecision.dao;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.idm.DefaultIdmHandler;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Risk model data access class. Reads exposure and risk attribute files,
 * matching assets and collecting factor values.
 */
public class AxiomaRiskModelDAO extends AxiomaBaseDAO implements DataProvider
{
  private Properties props_;//data access properties

  /**
   * Used as the lookup flag for asset resolution in the exposure parsers.
   */
  private boolean lookupMissingAssets_=false;//if true, missing assets will be looked up
  private AxiomaCovObjects covarianceObjects=new AxiomaCovObjects();
  private AssetMap assetMap=null;
  private boolean missingAssetWarn=false;
  private DefaultIdmHandler idmHandler = new DefaultIdmHandler();
  private Set<Asset> assetsNotCovered = new HashSet<Asset>();
  /**
   * Built from the Columns header. Indexed by exposure column, it holds a covariance factor index,
   * or -1 for the identifier column.
   */
  private int[] columnToFactorIdx = null;
  /**
   * Indexed by covariance factor position; each set holds one AssetValue per asset with a
   * non-empty exposure.
   */
  private Set<AssetValue>[] allFactorExposures = null;
  /**
   * Raw exposure line text per asset identifier, kept only while isSaveFileData is true.
   */
  private Map<String, String> expData = new HashMap<String, String>();
  /**
   * Parsed risk attribute line per asset identifier, kept only while isSaveFileData is true.
   */
  private Map<String, DelimitedLine> rskData = new HashMap<String, DelimitedLine>();
  FactorRiskModel axiomaRiskModel = null;
  private boolean isSaveFileData = true;

  // column info for the risk attribute file
  private class RskColumnInfo {
    public String name;
    public String desc;
    public String type;
    public String unit;
    public Group group;
    public AssetSet set;
  }
  /**
   * One entry per risk attribute file column, rebuilt on each Columns header line.
   */
  private RskColumnInfo[] rskColumnInfo = null;

  /**
   * Parses the factor exposure data from the provided InputStream
   *
   * @param is the InputStream for the data stream
   * @param factors list of factors from covariances
   * @param covarianceDate date from the covariances file
   * @param assetMap valid asset mapping, may be null
   * @param assetsNotCovered set of assets already in the session not covered by the params model
   * @param missingAssetWarn flag indicating if missing asset warnings should be issued
   * @param isPreProcess if we are in state of pre-processing
   * @param idmHandler valid idm handler, will not be null
   * @return AxiomaRskObjects
   * @throws IOException
   * @throws DAOProcessingException
   */
  private AxiomaRskObjects parseExposure(InputStream is, String factors[],
      Date covarianceDate, AssetMap assetMap, Set assetsNotCovered,
      boolean missingAssetWarn, boolean isPreProcess, DefaultIdmHandler idmHandler)
      throws IOException, DAOProcessingException
  {
    String fileURL = props_.getProperty("url-exp");
    // A fallback width that the header line replaces.
    int numColumns = 12;

    //set up the structure for holding exposures so that they can be committed to workspace
    Map<String, HashSet> factorExposures = new HashMap<String, HashSet>();
    int numFactors = factors.length;
    for (int i = 0; i < numFactors; i++)
    {
      factorExposures.put(factors[i], new HashSet());
    }

    //the structure for holding specific risks
    Set<AssetValue> specificRisks = new HashSet<AssetValue>();

    int lineCount = 0;
    boolean body = false;
    DelimitedLine line = null;

    String identifierMap = props_.getProperty("use-map");

    //process the exposure file
    //declare variables that will hold index info about the file once we get to the body of the file and
    //can parse the header
    int[] styleFactorColumns_ = new int[0];
    String[] styleFactorNames_ = new String[0];
    int industryExposureColumn_ = 0;
    int specificRiskColumn_ = 0;

    LineParser lp = new LineParser(is);
    //pipe delimited file with quoted text
    String delimiter = "|";
    lp.setDelimiter(delimiter);
    lp.setTextQualifier("\"");

    boolean bDebug = isDebugEnabled();

    while ((line = lp.getNextLine()) != null)
    {
      lineCount++;
      if (!body)
      {
        String bodyLine = line.getLine();

        if (lineCount == 1)
        {
          //make sure the date matches
          try
          {
            // The first line holds only the file date, which must equal the covariance date.
            if (!AxiomaUtilities.getDate(bodyLine).equals(covarianceDate))
            {
              String message = "The date in exposure file is different from the date in covariance file"
                  + DAOMessages.getFileText(fileURL);
              handleAxiomaError(message, isPreProcess, bDebug);
            }
          }
          catch (ParseException e)
          {
            String message = DAOMessages.getMessage(1012, line.getCell(0),lineCount,fileURL);
            handleAxiomaError(message, isPreProcess, bDebug);
          }
        }
        else
        {
          if (lineCount == 2)
          {
            //check to see if we've hit the body
            body = bodyLine.startsWith("Axioma Id");
            if (bDebug)
            {
              debug("body = "+body);
            }
            //now set up the variables to index into fields in this file
            int numCells = line.getNumCells();
            // Cell 0 is the identifier, the last two are the industry and specific-risk columns,
            // and every column in between is a style factor. With a 6-cell header, styles are
            // columns 1 to 3, industry is 4 and specific risk is 5.
            styleFactorColumns_ = new int[numCells-3];
            styleFactorNames_ = new String[numCells-3];
            int i=1;int j=0;
            while (i < numCells-2)
            {
              styleFactorColumns_[j] = i;
              styleFactorNames_[j] = line.getCellTrim(i);
              i++;j++;
            }

            industryExposureColumn_ = numCells-2;
            specificRiskColumn_ = numCells-1;
            //every body line must have as many columns as the header line
            numColumns = numCells;
          }
        }
        // The date and header lines are never treated as asset data.
        continue;
      }

      // Blank lines inside the body are ignored.
      if (line.getLine().length() > 0)
      {
        if (line.getNumCells() != numColumns)
        {
          // The failure flag is set before handleFatalError, so it is recorded whatever that call
          // does.
          preProcessSuccess_ = false;
          handleFatalError("invalid column count in exposure file: " + line.getNumCells() + DAOMessages.getLineText(lineCount,fileURL));
        }


        String currentAssetID = line.getCellTrim(0);
        Asset currentAsset = findAsset(currentAssetID, assetMap, assetsNotCovered,
            missingAssetWarn, isPreProcess, idmHandler, fileURL, delimiter, lineCount, identifierMap);

        // An asset that cannot be resolved gets no exposures and no specific risk from this line.
        if (currentAsset == null)
        {
          continue;
        }

        //get the factor values from this line
        Map<String, AssetValue> factorAssetValues = new HashMap<String, AssetValue>();
        String num = null;

        // get specific risk, converting to decimal
        double sr = 0;
        try
        {
          num = line.getCellTrim(specificRiskColumn_);
          // The file gives specific risk in percent; 25 becomes 0.25. If the cell does not parse,
          // sr stays 0 and is still recorded for the asset.
          sr = Double.parseDouble(num)/100;
        }
        catch (NumberFormatException e)
        {
          String message = DAOMessages.getMessage(1014,
                num,lineCount,fileURL);
          handleAxiomaError(message, isPreProcess, bDebug);
        }

        // get the industry factor and associate is with the current asset
        String industryFactor = line.getCellTrim(industryExposureColumn_);
        // The industry cell holds a factor name rather than a number, and the asset gets an
        // exposure of 1.0 to that factor. An empty cell means no industry exposure and raises no
        // message.
        if (factorExposures.containsKey(industryFactor))
        {
          factorAssetValues.put(
              industryFactor,
              new AssetValue(currentAsset, 1.0));
        }
        else if (!industryFactor.equals(""))
        {
          String message = DAOMessages.getMessage(1019,
                industryFactor,lineCount,fileURL);
          handleAxiomaError(message, isPreProcess, bDebug);
        }

        // get the style factors and associate them with the current asset
        for (int i = 0; i < styleFactorColumns_.length; i++)
        {
          int index = styleFactorColumns_[i];
          num = line.getCellTrim(index);
          try
          {
            double exp = Double.parseDouble(num);
            factorAssetValues.put(styleFactorNames_[i], new AssetValue(currentAsset,exp));
          }
          catch (NumberFormatException e)
          {
            String message = DAOMessages.getMessage(1018,
                num,lineCount,fileURL);
            handleAxiomaError(message, isPreProcess, bDebug);
          }
        }
        // add the mapped exposure values to the data structure
        Iterator it = factorAssetValues.entrySet().iterator();
        while (it.hasNext())
        {
          Map.Entry entry = (Map.Entry) it.next();
          Object f = entry.getKey();
          AssetValue av = (AssetValue) entry.getValue();
          Set<AssetValue> avz = factorExposures.get(f);
          avz.add(av);
        }
        specificRisks.add(new AssetValue(currentAsset,sr));
      }
    }

    // Without a header line, only a warning is issued, and every factor comes back with an empty
    // exposure set.
    if (!body)
    {
      //lack of body section indicates that this is not an Axioma Exposure file
      String message = DAOMessages.getMessage(1006,fileURL);
      handleAxiomaWarning(message, isPreProcess, bDebug);
    }

    //build the return object
    //convert the contents of the set maps into arrays
    Set[] allFactorExposures = new Set[numFactors];

    for(int i = 0; i < numFactors; i++)
    {
      allFactorExposures[i] = factorExposures.get(factors[i]);
    }

    //set up types and groups
    Map<String, String> typeDescriptions = new HashMap<String, String>();
    typeDescriptions.put("Industry", "Industry Factors");
    typeDescriptions.put("Style", "Risk Factors");

    Map<String, Set<String>> typeFactors = new HashMap<String, Set<String>>();

    Set<String> industryFactors = new HashSet<String>();
    typeFactors.put("Industry", industryFactors);

    Set<String> styleFactors = new HashSet<String>();
    typeFactors.put("Style", styleFactors);

    // Every covariance factor that is not named as a style column is counted as an industry
    // factor.
    for(int i = 0; i < styleFactorNames_.length; i++)
      styleFactors.add(styleFactorNames_[i]);

    for (int i = 0; i < factors.length; i++)
    {
      if(!styleFactors.contains(factors[i]))
        industryFactors.add(factors[i]);
    }

    // The older format carries no per-column type list, so that argument is null.
    return new AxiomaRskObjects(allFactorExposures,specificRisks,typeFactors,typeDescriptions,null);
  }

  /**
   * Attempts to obtain the asset for the ID with which the DAO was called.  Whether or not
   * the ID is mapped depends on whether an external mapping was provided and
   * on the lookupMissingAssets flag.
   *
   * @param assetID ID to be checked
   * @param assetMap valid asset mapping or null
   * @param assetsNotCovered set of assets already in the session not covered by the params model
   * @param missingAssetWarn flag indicating if missing asset warnings should be issued
   * @param isPreProcess if we are in state of pre-processing
   * @param idmHandler valid idm handler, will not be null
   * @param fileURL path of the exposure file
   * @param delimiter token that appears between file elements
   * @param lineCount index of the line being parsed
   * @param identifierMap name of the identifier map
   *
   * @return matching Asset or null
   */
  private Asset findAsset(String assetID, AssetMap assetMap, Set<Asset> assetsNotCovered,
                          boolean missingAssetWarn, boolean isPreProcess,
                          DefaultIdmHandler idmHandler, String fileURL, String delimiter,
                          int lineCount, String identifierMap)
  {
    Asset currentAsset = null;
    String availableAssetId = getAvailableAssetId(workspace_,
                                              assetMap,
                                              delimiter,
                                              assetID,
                                              lineCount,
                                              fileURL,
                                              lookupMissingAssets_,
                                              missingAssetWarn,
                                              identifierMap,
                                              idmHandler,
                                              false);
    // During pre-processing, assets are only looked up in the map or workspace. Otherwise
    // retrieveAsset is used, and only for an identifier that resolved.
    if (isPreProcess)
    {
      currentAsset = findAssetInMapOrWorkspace(availableAssetId, assetMap, assetsNotCovered);
    }
    else
    {
      if (availableAssetId != null)
      {
        currentAsset = retrieveAsset(workspace_,
                                    assetMap,
                                    delimiter,
                                    daoCalledWithoutPreProcess_,
                                    availableAssetId,
                                    lineCount,
                                    fileURL,
                                    lookupMissingAssets_,
                                    missingAssetWarn,
                                    identifierMap);
      }
    }
    return currentAsset;
  }

   /**
   * Returns an Asset from the map or workspace, or null
   *
   * @param availableAssetId asset id
   * @param assetMap valid AssetMap or null
   * @param assetsNotCovered set of assets already in the session not covered by the params model
   *
   * @return matching Asset or null
   */
  private Asset findAssetInMapOrWorkspace(String availableAssetId, AssetMap assetMap, Set<Asset> assetsNotCovered)
  {
    Asset currentAsset = null;

    // A null identifier marks pre-processing as failed and yields no asset.
    if (availableAssetId == null)
    {
      preProcessSuccess_ = false;
    }
    else if (assetMap != null)
    {
      currentAsset = assetMap.getAssetMapping(availableAssetId);
      // An asset found in this file counts as covered, so it is taken out of assetsNotCovered.
      assetsNotCovered.remove(currentAsset);
    }
    else
    {
      currentAsset = workspace_.getAsset(availableAssetId);
      assetsNotCovered.remove(currentAsset);
    }

    return currentAsset;
  }

  /**
   * Parses the factor exposure data from the provided InputStream using the new exposure format, which
   * now contains data for all risk, style, and specific factors.
   *
   * @param is InputStream for the data stream of the Exposure file
   * @param fileURL path of the exposure file
   * @param factors list of factors from covariances
   * @param covarianceDate date from the covariances file
   * @param assetMap valid asset mapping, may be null
   * @param assetsNotCovered set of assets already in the session not covered by the params model
   * @param missingAssetWarn flag indicating if missing asset warnings should be issued
   * @param isPreProcess if we are in state of pre-processing
   * @param idmHandler valid idm handler, will not be null
   * @return AxiomaRskObjects
   * @throws IOException
   * @throws DAOProcessingException
   */
  private AxiomaRskObjects parseExposureV3(InputStream is, String[] factors, String fileURL,
      Date covarianceDate, AssetMap assetMap, Set assetsNotCovered,
      boolean missingAssetWarn, boolean isPreProcess, DefaultIdmHandler idmHandler)
      throws IOException, DAOProcessingException
  {
    //set up the structure for holding exposures so that they can be committed to workspace
    allFactorExposures = new Set[factors.length];
    for (int i = 0; i < factors.length; i++)
      allFactorExposures[i] = new HashSet<AssetValue>();

    String identifierMap = props_.getProperty("use-map");
    //process the exposure file
    boolean inDataSection = false;
    Date fileDate = null;                     //the date reported in the file header
    int identifierColumn = -1;                   // set from header Columns

    String columnFactorName[] = null;         //indexed by column, null if not a factor column
    Map<String, Set<String>> typeFactors = new HashMap<String, Set<String>>();
    Map<String,String> typeDescriptions = new HashMap<String, String>();
    ArrayList<String> allFactorTypes=new ArrayList<String>();

    LineParser lp = new LineParser(is);
    lp.setIncludeEmptyTrailingFields(true);
    //pipe delimited file with quoted text
    String delimiter = "|";
    lp.setDelimiter(delimiter);
    lp.setTextQualifier("\"");

    boolean bDebug = isDebugEnabled();
    int lineNum = 0;
    DelimitedLine line = null;
    while ((line = lp.getNextLine()) != null)
    {
      lineNum++;
      if (!inDataSection && line.getLine().startsWith("#"))
      {
        String headerItem = line.getCell(0);
        //headerItem will look like #DataDate : value - substring calls strip off the junk
        int separator = headerItem.indexOf(":");
        // A header cell has the form "#Key: value". The +2 skips the colon and one following
        // space, and the second substring drops the leading '#'. For "#Columns: AxiomaID" the key
        // is "Columns" and the value is "AxiomaID".
        String headerValue = headerItem.substring(separator + 2);
        headerItem = headerItem.substring(1, separator); //strip off the leading #

        if (headerItem.equals("DataDate"))
        {
          //make sure the date matches
          try
          {
            fileDate = AxiomaUtilities.getDate(headerValue);
            if (!fileDate.equals(covarianceDate))
            {
              String message = "The date in exposure file is different from the date in covariance file"
                  + DAOMessages.getFileText(fileURL);
              handleAxiomaError(message, isPreProcess, bDebug);
            }
          }
          catch (ParseException e)
          {
            preProcessSuccess_ = false;
            handleFatalError(DAOMessages.getMessage(
                1012, lineNum, fileURL));
          }
        }
        else if (headerItem.equals("Columns"))
        {
          //ID is always in the 1st column
          //value should be "AxiomaID"
          if (!headerValue.equalsIgnoreCase("AxiomaID"))
          {
            String message = DAOMessages.getMessage(1006, fileURL);
            handleAxiomaWarning(message, isPreProcess, bDebug);
          }
          identifierColumn = 0;

          //Using the covariance objects to help with lining up the exposure columns since the
          //names are a header value and not actual data.
          String[] cells = line.getCells();

          // Apart from the identifier, there must be exactly one column per covariance factor.
          if (line.getNumCells()-1 != factors.length)
          {
            preProcessSuccess_ = false;
            handleFatalError("Columns in exposure file don't match covariance file");
          }

          //map from factor name to covariance factor(column) index
          HashMap<String, Integer> factorIdx = new HashMap<String, Integer>();
          for(int i = 0; i < factors.length; i++)
            factorIdx.put(factors[i], i);

          //map from exposure column to factor index array.  -1 indicates a column that is not a factor
          columnToFactorIdx = new int[line.getNumCells()];
          columnFactorName = new String[line.getNumCells()];

          //The identifier is not a factor and is not used in line parsing, just make sure it is included
          columnToFactorIdx[identifierColumn]=-1;
          columnFactorName[identifierColumn]=null;
          for(int i = 1; i < cells.length; i++)
          {
            String val = cells[i];
            if (!factorIdx.containsKey(val))
            {
              preProcessSuccess_ = false;
              handleFatalError("Exposure column " + val + " is not present in covariance file");
            }
            // The key is checked just above, so each factor column gets its covariance index and
            // name.
            columnToFactorIdx[i] = factorIdx.get(val);
            columnFactorName[i] = val;
          }

        }
        else if (headerItem.equals("Type"))
        {
          // Relies on columnFactorName from an earlier Columns line. Types are collected in column
          // order, and each type name also serves as its own description.
          for (int i = 0; i < line.getNumCells(); i++)
          {
            if (columnFactorName[i] != null)
            {
              String typeName = line.getCellTrim(i);
              allFactorTypes.add(typeName);
              if (!typeDescriptions.containsKey(typeName))
              {
                typeDescriptions.put(typeName,typeName);
                typeFactors.put(typeName, new HashSet<String>());
              }
              // A factor is listed under the type named in its own column of the Type line.
              typeFactors.get(typeName).add(columnFactorName[i]);

            }
          }

        }
      }
      else if (line.getNumCells() > 0)
      {
        // Every data line needs the identifier plus one cell per factor.
        if (line.getNumCells() != factors.length+1)
        {
          preProcessSuccess_ = false;
          handleFatalError("invalid column count in exposure file: " + line.getNumCells() + DAOMessages.getLineText(lineNum,fileURL));
        }

        String currentAssetName = line.getCellTrim(0);
        parseExposureV3Line(line, isPreProcess, lineNum, false, null);

        getAvailableAssetId(workspace_,
            this.assetMap,
            delimiter,
            currentAssetName,
            lineNum,
            props_.getProperty("url-exp"),
            true, //always look up this asset
            this.missingAssetWarn,
            identifierMap,
            this.idmHandler,
            false);
        // save the raw line data from the file
        if (isSaveFileData)
          expData.put(currentAssetName, line.getLine());
      }
    }

    String[] allTypeFactors = allFactorTypes.toArray(new String[allFactorTypes.size()]);

    //build the return object
    return new AxiomaRskObjects(allFactorExposures,null,typeFactors,typeDescriptions, allTypeFactors);
  }

  /**
   * Parses the data in the exposure format into factor values for an asset
   * @param line          DelimitedLine with the data from an original file
   * @param isPreProcess  If true, the asset is looked up in the map or workspace
   *                      as during pre-processing.
   * @param lineNum       Integer value of the line number in the original input file
   * @param isAddAsset    If true the asset is not looked up, the asset value is used
   *                      and exposures are set on the risk model
   * @param asset         Asset used if isAddAsset is true
   */
  private void parseExposureV3Line(DelimitedLine line, boolean isPreProcess, int lineNum,
                                   boolean isAddAsset, Asset asset)
  {
    String delimiter = "|";
    String identifierMap = props_.getProperty("use-map");
    String currentAssetName = line.getCellTrim(0);
    Asset currentAsset = null;
    // With isAddAsset, no lookup is done. The given asset's exposures go straight into
    // axiomaRiskModel instead of allFactorExposures.
    if (isAddAsset)
    {
      currentAsset = asset;
    }
    else
    {
      //make sure the asset is in the map or workspace
      if (isPreProcess)
      {
        String availableAssetId = getAvailableAssetId(workspace_, assetMap, delimiter, currentAssetName, lineNum,
                                                  props_.getProperty("url-exp"),
                                                  lookupMissingAssets_,
                                                  missingAssetWarn,identifierMap,
                                                  idmHandler,
                                                  true);

        // During pre-processing, an identifier that cannot be resolved marks the whole pre-process
        // as failed, while an unmapped asset is just skipped.
        if (availableAssetId == null)
        {
          preProcessSuccess_ = false;
          return;
        }
        //If asset map then get mapping
        else if (assetMap != null)
        {
          currentAsset = assetMap.getAssetMapping(availableAssetId);
          assetsNotCovered.remove(currentAsset);
        }
        //Else workspace
        else
        {
          currentAsset = workspace_.getAsset(availableAssetId);
          assetsNotCovered.remove(currentAsset);
        }
        if (currentAsset == null)
        {
          return;
        }
      }
      else
      {
        String availableAssetId = getAvailableAssetId(workspace_, assetMap, delimiter, currentAssetName, lineNum,
                                                  props_.getProperty("url-exp"),
                                                  lookupMissingAssets_,
                                                  missingAssetWarn,
                                                  identifierMap,
                                                  idmHandler,
                                                  false);

        if (availableAssetId != null)
        {
           currentAsset = retrieveAsset(workspace_,
                                                 assetMap,
                                                 delimiter,
                                                 daoCalledWithoutPreProcess_,
                                                 availableAssetId,
                                                 lineNum,
                                                 props_.getProperty("url-exp"),
                                                 lookupMissingAssets_,
                                                 missingAssetWarn,
                                                 identifierMap);
        }
        if (currentAsset == null)
        {
          return;
        }
      }
    }
    // Column 0 maps to -1 and is skipped. An empty cell adds no exposure for that factor, so no
    // zero value is stored.
    for (int i = 0; i < covarianceObjects.getFactors().length+1; i++)
    {
      int idx = columnToFactorIdx[i];
      if (idx >= 0 && line.getCellTrim(i).length() > 0)
      {
        double exp = line.getCellAsDouble(i);
        if (isAddAsset)
        {
          // risk exposures go to the underlying FactorRiskModel
          RiskfactorGroup rfg = axiomaRiskModel.
              getRiskfactorGroup(covarianceObjects.getFactors()[i == 0 ? i : i - 1]);
          axiomaRiskModel.setFactorExposure(rfg, currentAsset, exp);
        }
        else
        {
          // exposures get saved in the allFactorExposures data member
          allFactorExposures[idx].add(new AssetValue(currentAsset, exp));
        }
      }
    }
  }

  /**
   * Parses the risk attribute file
   *
   * @param is - InputStream the data stream of the Risk Attribute file
   * @param fileURL - path of the risk attribute file
   * @param ro - AxiomaRskObjects to be filled with the objects by this method
   * @param covarianceDate - Date covariances file date
   * @param assetMap - AssetMap
   * @param assetsNotCovered - Set of assets already in the session not covered
   *        by the params model
   * @param missingAssetWarn - boolean indicating if missing asset warnings
   *        should be issued
   * @param isPreProcess - boolean indicating process state
   * @param idmHandler - valid idm handler
   */
  private void parseRiskAttributesV3(InputStream is, String fileURL,
      AxiomaRskObjects ro, Date covarianceDate,
      AssetMap assetMap, Set<Asset> assetsNotCovered,
      boolean missingAssetWarn, boolean isPreProcess,
      DefaultIdmHandler idmHandler) throws DAOProcessingException, IOException
  {
    // Specific risks start empty here and are filled as the risk attribute data lines are parsed.
    ro.setSpecificRisks(new HashSet<AssetValue>());
    LineParser lp = new LineParser(is);
    lp.setIncludeEmptyTrailingFields(true);
    //pipe delimited file with quoted text
    String delimiter = "|";
    lp.setDelimiter(delimiter);
    lp.setTextQualifier("\"");

    boolean inDataSection = false;
    int lineNum = 0;
    int identifierColumn = -1;

    DelimitedLine line = null;
    boolean bDebug = isDebugEnabled();
    while ((line = lp.getNextLine()) != null)
    {
      lineNum++;
      if (!inDataSection && line.getLine().startsWith("#"))
      {
        String headerItem = line.getCell(0);
        //headerItem will look like #DataDate : value - substring calls strip off the junk
        int separator = headerItem.indexOf(":");
        String headerValue = headerItem.substring(separator + 2);
        headerItem = headerItem.substring(1, separator); //strip off the leading #

        if (headerItem.equals("DataDate"))
        {
          //make sure the date matches
          try
          {
            Date fileDate = AxiomaUtilities.getDate(headerValue);
            if (!fileDate.equals(covarianceDate))
            {
              String message = "The date in risk attribute file is different from the date in covariance file"
                  + DAOMessages.getFileText(fileURL);
              handleAxiomaError(message, isPreProcess, bDebug);
            }
          }
          catch (ParseException e)
          {
            preProcessSuccess_ = false;
            handleFatalError(DAOMessages.getMessage(
                1012, lineNum, fileURL));
          }
        }
        else if (headerItem.equals("Columns"))
        {
          //ID is always in the 1st column
          //value should be "AxiomaID"
          if (!headerValue.equalsIgnoreCase("AxiomaID"))
          {
            // Unlike the exposure file, where this is only a warning, a risk attribute file whose
            // first column is not AxiomaID is fatal.
            preProcessSuccess_ = false;
            handleFatalError(DAOMessages.getMessage(
                1006, fileURL));
          }
          identifierColumn = 0;

          String[] cells = line.getCells();
          // Indexed by file column. Entry 0 stays null because the identifier is not an attribute,
          // and the Type and Unit lines fill only non-null entries.
          rskColumnInfo = new RskColumnInfo[(line.getNumCells())];

          //identifier is not an attribute
          rskColumnInfo[identifierColumn] = null;
          for (int i = 1; i < cells.length; i++)
          {
            rskColumnInfo[i] = new RskColumnInfo();
            rskColumnInfo[i].name = cells[i];
          }
        }
        else if (headerItem.equals("Type"))
        {
          String[] cells = line.getCells();
          for (int i = 0; i < cells.length; i++)
          {
            if (rskColumnInfo[i] != null)
            {
              rskColumnInfo[i].type = cells[i];
            }
          }
        }
        else if (headerItem.equals("Unit"))
        {
          String[] cells = line.getCells();
          for (int i = 0; i < cells.length; i++)
          {
            if (rskColumnInfo[i] != null)
            {
              rskColumnInfo[i].unit = cells[i];
            }
          }
        }
      }
      else if (line.getNumCells() > 0)
      {
        // Once a data line is seen, later lines starting with '#' are no longer treated as
        // headers.
        inDataSection = true;
        // A data line before the Columns header is fatal, because the column layout is still
        // unknown.
        if (identifierColumn < 0)
        {
          preProcessSuccess_ = false;
          handleFatalError("Data section before header is complete in "
              + fileURL);
        }
        // save the raw line data from the file
        if (isSaveFileData)
        {
          String currentAssetName = line.getCellTrim(0);
          // Keyed by trimmed identifier, so a repeated identifier keeps only its last line.
          rskData.put(currentAssetName, line);
        }

        parseRiskAttributesV3Line(line, isPreProcess, lineNum, false, null);

      }
    }
  }

}
