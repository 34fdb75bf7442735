/*
 * Reads a delimited text source of per-asset linear transaction cost slopes into a
 * TransactionCostModel attached to a workspace, and serves as that workspace's data provider.
 * process must run first: it stores the properties, workspace and processing info, reads the
 * editable and lookup flags, builds the reference and registers the provider. createDataElements
 * then validates the properties, opens the resource, creates the model and hands each line to
 * parse. Rows whose asset cannot be resolved are kept as raw strings in assetCSMap_, so assetAdded
 * and assetsAdded can attach them once the asset joins the workspace. editable_ is raised to true
 * around every model change and restored afterwards.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.CostStructure;
import com.bravivex.portfolioprecision.TransactionCostModel;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.dbdao.DatabaseProviderDAO;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.InLineDAOProcessor;
import com.bravivex.portfolioprecision.io.dao.types.StringEnumeration;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * DAO to read in a Linear Transaction Cost Model from delimited file.
 *
 */
public class DelimitedLinearCostModelDAO extends InLineDAOProcessor implements DataProvider
{
  /**
   * Property keys; the REQ, RES and OPT groups match the required, resource and optional maps
   * built in the static block.
   */
  public static final String PROP_REQ_MODEL_ID = "model-id";
  public static final String PROP_REQ_UNIT = "unit";

  public static final String PROP_REQ_DELIMITER = "delimiter";
  public static final String PROP_REQ_IS_SYM = "is-symmetric";

  public static final String PROP_RES_URL = "url";

  public static final String PROP_OPT_ON_ERROR = "on-error";
  public static final String PROP_OPT_DESC = "desc";
  public static final String PROP_OPT_DATE = "date";
  public static final String PROP_OPT_USE_MAP = "use-map";
  public static final String PROP_OPT_DMV_SELL = "default-missing-value-sell";
  public static final String PROP_OPT_DMV_BUY = "default-missing-value-buy";
  public static final String PROP_OPT_NUMBER_FORMAT = "number-format";
  public static final String PROP_OPT_WARN_IF_MNC  = "warn-if-master-not-covered";
  public static final String PROP_OPT_IGNORE_MAW  = "ignore-missing-asset-warning";
  public static final String PROP_OPT_SAVE_REFERENCE = "save-reference";
  public static final String PROP_OPT_EDITABLE = "editable";
  public static final String PROP_OPT_LOOKUP_MISSING_ASSETS = "lookup-missing-assets";
  public static final String PROP_OPT_HTTP_AUTHENTICATION = "http-authentication";
  public static final String PROP_OPT_HTTP_USER = "http-username";
  public static final String PROP_OPT_HTTP_PASSWORD = "http-password";
  public static final String PROP_OPT_HTTP_HEADERS = "http-headers";


  /**
   * Maps each property key to the DAOPropertyType that the superclass checks its value against in
   * validateProperties.
   */
  private static final Map propTypes = new HashMap();
	private static final Map propsReq;
	private static final Map propsRes;
	private static final Map propsOpt;

  static
  {
		propTypes.put(PROP_RES_URL, DAOPropertyType.DefaultTypes.URL);
    propTypes.put(PROP_REQ_MODEL_ID, DAOPropertyType.DefaultTypes.IDENTITY_STRING);
    propTypes.put(PROP_REQ_UNIT, new UnitPriceOrCurrency());
    propTypes.put(PROP_REQ_DELIMITER, DAOPropertyType.DefaultTypes.DELIMITER);
    propTypes.put(PROP_REQ_IS_SYM, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
    propTypes.put(PROP_OPT_ON_ERROR, DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
    propTypes.put(PROP_OPT_DESC, DAOPropertyType.DefaultTypes.ANY_STRING);
    propTypes.put(PROP_OPT_DATE, DAOPropertyType.DefaultTypes.DATE);
    propTypes.put(PROP_OPT_USE_MAP, DAOPropertyType.DefaultTypes.ASSET_MAP);
    propTypes.put(PROP_OPT_DMV_SELL, DAOPropertyType.DefaultTypes.POSITIVE_DOUBLE);
    propTypes.put(PROP_OPT_DMV_BUY, DAOPropertyType.DefaultTypes.POSITIVE_DOUBLE);
    propTypes.put(PROP_OPT_NUMBER_FORMAT, DAOPropertyType.DefaultTypes.NUMBER_FORMAT);
    propTypes.put(PROP_OPT_WARN_IF_MNC, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
    propTypes.put(PROP_OPT_IGNORE_MAW, DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
    propTypes.put(PROP_OPT_SAVE_REFERENCE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
    propTypes.put(PROP_OPT_EDITABLE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
    propTypes.put(PROP_OPT_LOOKUP_MISSING_ASSETS, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
    propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH );
    propTypes.put(PROP_OPT_HTTP_USER, DAOPropertyType.DefaultTypes.ANY_STRING);
    propTypes.put(PROP_OPT_HTTP_PASSWORD, DAOPropertyType.DefaultTypes.HTTP_PWD );
    propTypes.put(PROP_OPT_HTTP_HEADERS, DAOPropertyType.DefaultTypes.ANY_STRING);


		// Insertion-ordered maps from key to display label, passed to the superclass as the
		// resource, required and optional property sets.
		propsRes = new LinkedHashMap();
		propsRes.put(PROP_RES_URL, "Cost Model URL");

		propsReq = new LinkedHashMap();
		propsReq.put(PROP_REQ_MODEL_ID, "Cost Model Name");
		propsReq.put(PROP_REQ_UNIT, "Cost Model Unit");
    propsReq.put(PROP_REQ_DELIMITER, "Text Delimiter");
    propsReq.put(PROP_REQ_IS_SYM, "Symmetry Indicator Flag");

		propsOpt = new LinkedHashMap();
    propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
		propsOpt.put(PROP_OPT_DESC, "Model Description");
		propsOpt.put(PROP_OPT_DATE, "Model Date");
		propsOpt.put(PROP_OPT_USE_MAP, "Identifier Map");
		propsOpt.put(PROP_OPT_DMV_BUY, "Default Buy Value For Missing Assets");
		propsOpt.put(PROP_OPT_DMV_SELL, "Default Sell Value For Missing Assets");
    propsOpt.put(PROP_OPT_NUMBER_FORMAT, "Number Format");
    propsOpt.put(PROP_OPT_WARN_IF_MNC , "Warn If Not All Assets In Workspace Covered");
    propsOpt.put(PROP_OPT_IGNORE_MAW, "Ignore Warnings For Assets Not In Workspace");
    propsOpt.put(PROP_OPT_SAVE_REFERENCE, "Save Reference");
    propsOpt.put(PROP_OPT_EDITABLE, "Editable");
    propsOpt.put(PROP_OPT_LOOKUP_MISSING_ASSETS, "Lookup Missing Assets");
    propsOpt.put(PROP_OPT_HTTP_AUTHENTICATION, "Http Authentication Type");
    propsOpt.put(PROP_OPT_HTTP_USER, "Http User Name");
    propsOpt.put(PROP_OPT_HTTP_PASSWORD, "Http Password");
    propsOpt.put(PROP_OPT_HTTP_HEADERS, "Http Headers");

  }

  /**
   * Property type for the unit key that accepts only the CURRENCY and PRICE strings, with CURRENCY
   * as the default.
   */
  static final class UnitPriceOrCurrency extends StringEnumeration
  {
    UnitPriceOrCurrency()
    {
      super(new String[] {Unit.CURRENCY.toString(), Unit.PRICE.toString()}, Unit.CURRENCY.toString());
    }
  }

  /**
   * Set from warn-if-master-not-covered; any value other than exactly "false" keeps it true.
   */
  private boolean masterCoverageWarn = true;
  /**
   * Set from ignore-missing-asset-warning and also passed to parse, where it decides whether
   * unresolved assets produce a warning.
   */
  private boolean missingAssetWarn = true;

  private TransactionCostModel costmodel       ;
  /**
   * Default slopes for master-set assets absent from the file; zero means no default structure is
   * created.
   */
  private double defaultValueBuy = 0.0 ;
  private double defaultValueSell = 0.0 ;
  private Properties props_ ;
  private boolean editable_ = true;
  private boolean lookupMissingAssets_ = false;


  private DAOReference daoRef_ ;
  /**
   * Asset name from the file mapped to a two-element list of the raw buy and sell strings, for
   * rows whose asset was not found during parse.
   */
  private HashMap assetCSMap_ = new HashMap();

  private Workspace ws_ ;
  private AssetMap assetMap_ ;
  private ProcessingInfo pi_ ;
  /**
   * Passed unchanged to retrieveAsset for every row.
   */
  private boolean daoCalledWithoutPreProcess_ = true;
  private String  numberPattern_;

  /**
   * Cell positions in each line: asset name, buy slope, then the optional sell slope.
   */
  private final int ASSET_NAME_COL = 0;
  private final int BUY_POSITION_COL = 1;
  private final int SELL_POSITION_COL = 2;

  /**
   * Hands the four static maps to InLineDAOProcessor, which validates properties against them.
   */
  public DelimitedLinearCostModelDAO()
  {
    super(propTypes , propsReq , propsRes ,propsOpt);
  }

  public boolean supportsRollBack()
  {
    return true;
  }

  /**
   * Removes the model built by createDataElements and unregisters this provider. editable_ is
   * raised to true while the model is destroyed, since isDataElementsEditable reports it, and is
   * then restored. The provider is unregistered even when no valid model exists.
   */
  public void rollBack()
  {
    if (costmodel != null && costmodel.isValid())
    {
      boolean origEditable = editable_;
      editable_ = true;
      costmodel.destroy();
      costmodel = null;
      editable_ = origEditable;
    }
    if (ws_ != null)
      ws_.removeDataProvider(this);
  }

  /**
   * Returns a one-element list holding the model while it is valid; otherwise it falls back to the
   * superclass list.
   */
  @Override
  public List getCreatedObjects()
  {
    List l = super.getCreatedObjects();
    if (costmodel != null && costmodel.isValid())
    {
      l = new ArrayList();
      l.add(costmodel);
    }
    return l;
  }

  /**
   * Reads no data; it only stores state for createDataElements and registers the provider so the
   * workspace can call assetAdded later. Lookup stays false unless the property is present and the
   * workspace asset provider is not a DatabaseProviderDAO.
   */
  public void process(Properties props, Workspace ws, ProcessingInfo pi)
  {
    props_ = props;
    ws_ = ws ;
    pi_ = pi ;
    String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);

    // lookup of missing assets is not used with a DatabaseProviderDAO
    if (strLMS != null && !((Object)ws.getAssetProvider() instanceof DatabaseProviderDAO))
    {
      lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");
    }
    String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
    if (strEditable != null)
    {
      editable_ = strEditable.equalsIgnoreCase("true");
    }
    // The reference keeps the properties and this class name; setProperties later pushes updated
    // properties into it.
    daoRef_ = new DAOReference(props_ , this.getClass().getName() , false );
    ws_.addDataProvider(this);
  }

  public Collection createDataElements()
  {
    try
    {
      long start = System.currentTimeMillis();
      // Cleared first so that, if the build fails before a new model exists, getCreatedObjects
      // falls back to the superclass list.
      costmodel=null ;

      String modelId = null;
      InputStream is = null;
      // Counts are reset so the totals copied into pi_ in the finally block cover only this run.
      super.resetErrorWarningCount();
      super.validateProperties(props_);
      if (pi_ != null)
      {
        setTargetLogger(pi_.getLogger());
      }
      // editable is forced on while the model is built and restored afterwards
      boolean origEditable = editable_;
      editable_ = true;
      try
      {
          modelId =  props_.getProperty(PROP_REQ_MODEL_ID);
          String u = props_.getProperty(PROP_REQ_UNIT);
          Unit unit = Unit.valueOf(u);
          if( unit == null )
          {
             handleInvalidPropertyValue(PROP_REQ_UNIT, u);
          }
          if(unit != Unit.PRICE && unit != Unit.CURRENCY)
          {
              handleInvalidProperty(PROP_REQ_UNIT,  "either PRICE or CURRENCY required");
          }

          String delimiter = props_.getProperty(PROP_REQ_DELIMITER);
          super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR)) ;

          String  defValBuy = props_.getProperty(PROP_OPT_DMV_BUY) ;

          if( defValBuy != null )
          {
              try
              {
                  defaultValueBuy = Double.parseDouble(defValBuy);
              }
              catch (final NumberFormatException e)
              {
                handleInvalidPropertyValue(PROP_OPT_DMV_BUY, defValBuy);

              }
          }

          String defValSell = props_.getProperty(PROP_OPT_DMV_SELL);
          // Sell starts as the buy default, so a buy value of 0.002 with no sell value gives both
          // sides 0.002.
          defaultValueSell = defaultValueBuy;

          if( defValSell != null )
          {
              try
              {
                  defaultValueSell = Double.parseDouble(defValSell);
              }
              catch (final NumberFormatException e)
              {
                  handleInvalidPropertyValue(PROP_OPT_DMV_SELL, defValSell);
              }
          }

   			  String isSym = props_.getProperty(PROP_REQ_IS_SYM);
   			  // A missing flag is treated as asymmetric.
   			  boolean sym = isSym == null ? false : isSym.equalsIgnoreCase("true");

          String masterCoverage = props_.getProperty(PROP_OPT_WARN_IF_MNC);
          if(masterCoverage != null )
          {
              masterCoverageWarn = !masterCoverage.equals("false");
          }

           String ignoreMissing = props_.getProperty(PROP_OPT_IGNORE_MAW);
           if( ignoreMissing != null)
           {
               // Only the exact string "false" keeps warnings on; "FALSE" or "true" turns them
               // off.
               missingAssetWarn  = ignoreMissing.equals("false");
           }

          // Stored in a field because assetAdded resolves later assets through the same map.
          assetMap_ = super.getAssetMap(ws_, PROP_OPT_USE_MAP, props_.getProperty(PROP_OPT_USE_MAP));

          Date d = null ;
          String dateString = props_.getProperty(PROP_OPT_DATE);
          if (dateString != null)
          {
            try
            {
              // A date that fails to parse is logged at debug level only, and the model is created
              // with a null date.
              d = DAOPropertyType.DEFAULT_DATE_FORMAT.parse(dateString);
            }
            catch(final Exception e)
            {
              if (pi_ != null)
              {
                pi_.getLogger().debug(e.getMessage());
              }
            }
          }

          numberPattern_ = props_.getProperty(PROP_OPT_NUMBER_FORMAT);

          String resource = props_.getProperty(PROP_RES_URL);
          // An explicit URL is opened with compression auto-detection; without one the superclass
          // inline resource is used and the reference is marked inline.
          if (resource != null)
          {
            is = InputStreamFactory.createAutoDetectCompressionInputStream(props_ , PROP_RES_URL);
          }
          else
          {
            is = super.getInputStream(PROP_RES_URL);
            if (is == null)
            {
              handleInvalidProperty(PROP_RES_URL, "invalid internal resource");
            }
            else
            {
              daoRef_.setInlineResource(true);
            }
          }
          // The model must exist before parse, because each accepted row adds a CostStructure to
          // it.
          costmodel = new TransactionCostModel(ws_ , modelId , props_.getProperty(PROP_OPT_DESC) ,d , unit) ;

          notifyPropertyResourceAccess(PROP_RES_URL, resource);
          parse(is, ws_, costmodel, assetMap_, sym, missingAssetWarn, delimiter);

          // Master-set assets left over after removing those the parsed file covered.
          Set assets = new HashSet(ws_.getMasterSet().getAssets());
          assets.removeAll(costmodel.getAssets());
          Iterator it = assets.iterator();

          // Defaults apply only when the buy default is non-zero and, for an asymmetric model, the
          // sell default too; e.g. buy 0.001 with sell 0 asymmetric gives no defaults. A symmetric
          // model copies buy into sell.
          boolean useDMV = Unit.isNotZero(defaultValueBuy) ;
          if (!sym)
          {
            useDMV = useDMV && Unit.isNotZero(defaultValueSell);
          }
          else
          {
            defaultValueSell = defaultValueBuy;
          }
          if(useDMV && it.hasNext())
          {
              // assets not covered by the file get the default values
              CostStructure cs = new CostStructure(costmodel);
              cs.addBuySlope(0, this.defaultValueBuy);
              cs.addSellSlope(0, this.defaultValueSell);
              while(it.hasNext())
              {
                Asset a = (Asset) it.next();
                cs.includeAsset( a );
              }
          }
          // Uses the same iterator, so when defaults were applied above it is already exhausted
          // and no coverage warnings follow.
          if(masterCoverageWarn && it.hasNext() )
          {
            while(it.hasNext())
          	{
          		Asset a = (Asset) it.next();
          		handleWarning("asset \"" + a.getIdentity() + "\" not represented in cost model");
          	}
          }
      }
      catch (IOException e)
      {
        // I/O and argument failures become fatal errors through the handler; a
        // DAOProcessingException raised anywhere in the outer try is rethrown as a
        // RuntimeException with the same message.
        handleFatalError(e.getMessage());
      }
      catch (IllegalArgumentException e)
      {
        handleFatalError(e.getMessage());
      }
      finally
      {
        // Closes the stream, records error and warning counts and elapsed time in seconds, and
        // restores the editable flag, even when the build fails.
        if (is != null)
        {
          try
          {
            is.close();
          }
          catch (IOException ioe)
          {
            handleFatalError(ioe.getMessage());
          }
        }
        if (pi_ != null)
        {
          pi_.setErrors(super.getErrorCount());
          pi_.setWarnings(super.getWarningCount());
          pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000.0);
        }
        editable_ = origEditable;
      }
    }
    catch (DAOProcessingException ex)
    {
      throw new RuntimeException(ex.getMessage());
    }
    return getCreatedObjects();
  }

  /**
   * Reads the stream one line at a time. Each non-blank line needs at least two cells (asset name
   * and buy slope) plus a sell slope when asymmetric; e.g. "ABC,0.001,0.002" gives buy 0.001 and
   * sell 0.002. Rows with bad values are reported through the error handlers and skipped. The
   * remaining rows either become a CostStructure for the resolved asset or are stored in
   * assetCSMap_ for later.
   */
  private void parse(InputStream is, Workspace ws, TransactionCostModel tcm, AssetMap map, boolean sym, boolean missingAssetWarn, String delimiter)
      throws IOException, IllegalArgumentException, DAOProcessingException
  {
    String fileURL = props_.getProperty(PROP_RES_URL) ;
    LineParser lp = new LineParser(is, null, numberPattern_);
    lp.setDelimiter(delimiter);
    // Double quotes act as text qualifiers, so a delimiter inside a quoted asset name does not
    // split the cell.
    lp.setTextQualifier("\"");
    int lineNum = 0;
    DelimitedLine dl;
    boolean bDebug = isDebugEnabled();
    while ((dl = lp.getNextLine()) != null)
    {
      // Counted before the blank check, so reported line numbers include blank lines.
      ++lineNum;

      if (!dl.getLine().equals(""))
      {
        // Symmetric rows with more than two cells are rejected entirely rather than truncated.
        if(sym && dl.getNumCells() > 2)
        {
          handleError("If the cost model is symmetric then there should only be two columns in each line. " + DAOMessages.getLineText(lineNum, fileURL));
          continue;
        }
        if (dl.getNumCells() > 1)
        {
          String assetName = dl.getCellTrim(ASSET_NAME_COL);
          assetName.trim();
          String assetValuePos = dl.getCellTrim(BUY_POSITION_COL);
          // The sell text defaults to the buy text; an asymmetric row with only two cells warns
          // and uses its buy value for both sides.
          String assetValueNeg =  assetValuePos;
          if(!sym)
          {
            if(dl.getNumCells() > 2)
            {
              assetValueNeg = dl.getCellTrim(SELL_POSITION_COL);

            }
            else
            {
              handleWarning("asset \"" + assetName + "\" has no sell value, using buy value" + DAOMessages.getLineText(lineNum, fileURL));
            }
          }


          try
          {
            // A non-numeric value throws NumberFormatException, which is reported as an invalid
            // asset value quoting the buy text.
            double valuePos = dl.getCellAsDouble(BUY_POSITION_COL);
            double valueNeg = (sym)? valuePos:  dl.getCellAsDouble(assetValueNeg) ;
            // Resolves the name, through the asset map when one is set and by lookup when enabled;
            // null means the asset is not in the workspace.
            Asset a = retrieveAsset(ws, map, delimiter, daoCalledWithoutPreProcess_, assetName, lineNum, fileURL, lookupMissingAssets_, missingAssetWarn, props_.getProperty(PROP_OPT_USE_MAP));
            if (a != null)
            {
              if(sym)
              {
                // A symmetric row needs a non-zero, non-negative slope; it then gets one structure
                // with equal buy and sell slopes.
                if(Unit.isNotZero(valuePos))
                {
                  if (valuePos < 0)
                  {
                    handleError(DAOMessages.getMessage(DAOMessages.NEGATIVE_SLOPE, lineNum, fileURL));
                    continue;
                  }
                  if (bDebug)
                  {
                    debug("adding asset \"" + assetName + "\" to symmetric cost model");
                  }
                  CostStructure cs = new CostStructure(tcm);
                  cs.includeAsset(a);
                  cs.addBuySlope(0, valuePos);
                  cs.addSellSlope(0, valuePos);
                }
                else
                {
                  handleError("Asset \"" + assetName + "\" was not added to the Cost Model because the cost value was equal to zero." +
                              DAOMessages.getLineText(lineNum, fileURL));
                }
              }
              else
              {
                // An asymmetric row is rejected only when both slopes are zero or either is
                // negative; e.g. "XYZ,0.001,0" is added with a sell slope of 0.
                if (!Unit.isZero(valuePos) || !Unit.isZero(valueNeg))
                {
                  if (Unit.isNotZero(valuePos) || Unit.isNotZero(valueNeg))
                  {
                    if (valuePos < 0 || valueNeg < 0)
                    {
                      handleError(DAOMessages.getMessage(DAOMessages.NEGATIVE_SLOPE , lineNum, fileURL));
                      continue;
                    }
                    if (bDebug)
                    {
                      debug("adding asset \"" + assetName + "\" to asymmetric cost model");
                    }
                    CostStructure cs = new CostStructure(tcm);
                    cs.includeAsset(a);
                    cs.addBuySlope(0, valuePos);
                    cs.addSellSlope(0, valueNeg);
                  }
                }
                else
                {
                  handleError("Asset \"" + assetName + "\" was not added to the Cost Model because both the buy and sell values were equal to zero." +
                              DAOMessages.getLineText(lineNum, fileURL));
                }
              }
            }
            else
            {
              // Raw strings are kept, not parsed values, and assetAdded parses them when the asset
              // appears.
              ArrayList csValues = new ArrayList();
              csValues.add(assetValuePos);
              csValues.add(assetValueNeg);
              assetCSMap_.put(assetName, csValues);

              if (missingAssetWarn)
              {
                handleWarning(DAOMessages.getMessage(DAOMessages.ASSET_NOT_IN_WORKSPACE, assetName, lineNum, fileURL));
              }
            }
          }
          catch (final NumberFormatException e)
          {
            handleError(DAOMessages.getMessage(DAOMessages.INVALID_ASSET_VALUE, assetName, assetValuePos, lineNum, fileURL));
          }
          catch (final Exception e)
          {
            handleFatalError(e.getMessage() + " - " + assetName + DAOMessages.getLineText(lineNum, fileURL));
          }
        }
        else
        {
          handleError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT, lineNum, fileURL));
        }
      }
    }
  }
  /**
   * Loading and unloading need no work; data is read in createDataElements.
   */
  public void loadProvider(Workspace ws)
  {
  }

  public void unloadProvider()
  {
  }

  /**
   * Null until process has run.
   */
  public ExternalReference getExternalReference()
  {
    return daoRef_ ;
  }

  /**
   * Attaches a row held back during parse to an asset newly added to the workspace. With a map,
   * each mapped identifier is tried in order and the first stored row wins; without one the asset
   * identity is used. Any parse or model failure is swallowed and reported only as false. The
   * entry stays in assetCSMap_ after use.
   */
  public boolean assetAdded(Asset asset)
  {
    boolean dataLoaded = false;
    boolean origEditable = editable_;
    editable_ = true;
    ArrayList csValues = null;
    if (assetMap_ != null)
    {
      String[] mappings = assetMap_.getAssetMappings(asset);
      for (int i = 0; i < mappings.length ; i++)
      {
        csValues = (ArrayList) assetCSMap_.get(mappings[i]);
        if (csValues != null)
        {
            break ;
        }
      }
    }
    else
    {
      csValues = (ArrayList) assetCSMap_.get(asset.getIdentity());
    }
    if (csValues == null)
    {
      editable_ = origEditable;
      return dataLoaded;
    }

    try
    {
      String buyValue = (String)csValues.get(0);
      String sellValue = (String)csValues.get(1);
      double buy = Double.parseDouble(buyValue);
      double sell = Double.parseDouble(sellValue);
      // Slopes start at breakpoint 0, as in parse.
      CostStructure cs = new CostStructure(costmodel);
      cs.addBuySlope(0, buy);
      cs.addSellSlope(0, sell);
      cs.includeAsset(asset);
      dataLoaded = true;
    }
    catch (Exception e)
    {
    }
    editable_ = origEditable;
    return dataLoaded;
  }

  /**
   * Starts from a copy of all assets and removes each one assetAdded loaded, so the result holds
   * the assets that got no data.
   */
  public Collection assetsAdded(Collection assets)
  {
    // returns the assets for which no data could be loaded
    ArrayList unloadedAssets = new ArrayList(assets);

    Iterator ai = assets.iterator();
    while (ai.hasNext())
    {
      Asset asset = (Asset)ai.next();
      boolean success = assetAdded(asset);
      if (success)
      {
        unloadedAssets.remove(asset);
      }
    }
    return unloadedAssets;
  }

  /**
   * Both editable queries report the same flag, which the building methods raise temporarily.
   */
  public boolean isDataElementsEditable()
  {
    return editable_;
  }

  public boolean isDataElementValuesEditable()
  {
    return editable_;
  }

  public boolean isDiffEnabled()
  {
    return false;
  }

  public DataProvider getDataProvider()
  {
    return this;
  }


  /**
   * The given properties become the defaults of a new Properties object, so getProperty still
   * finds them; the reference is updated only if process already created it.
   */
  public void setProperties(Properties props)
  {
    props_ = new Properties(props);
    if(daoRef_ != null)
    {
        daoRef_.setReferenceProperties(props_);
    }
  }

  /**
   * This provider creates no elements beyond the model, so there is nothing to clear and the list
   * is always empty.
   */
  public void clearAdditionalCreatedDataElements()
  {
    return;
  }
  public Collection<WorkspaceElement> getAdditionalCreatedDataElements()
  {
    return Collections.EMPTY_LIST;
  }
}
