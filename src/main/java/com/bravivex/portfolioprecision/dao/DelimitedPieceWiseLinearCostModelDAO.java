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
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType.DefaultTypes;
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
 * Ingests a piece-wise linear cost model from a delimited file format. The file should have the following characteristics:
 * 1) The first column of each line is assumed to be the string convertable identifier of an {@link Asset Asset} in the workspace.
 * 2) The second column decides the layout of the line. If this value is 0 the model for the asset is symmetric and the
 *    remaining columns alternate between break and slope, used for both buy and sell costs. A positive value starts the
 *    sell side of a non-symmetric model; a break of 0 ends the sell side and starts the buy side.
 * 3) Every other column indicates a break point when building the cost structure.
 */
public class DelimitedPieceWiseLinearCostModelDAO extends InLineDAOProcessor implements DataProvider
{
     // Mandatory properties used on input.

    /**
     * Property defining the URL where the cost model can be found either on the local file system or via http.
     */
    public static final String PROP_RES_URL="url",

	/**
	 * Required property defining the name of the model.
	 */
	PROP_REQ_MODEL_ID="model-id",

	/**
	 * Unit property. Ouput units of extracted cost model.
	 */
	PROP_REQ_UNIT="unit",

	/**
	 * Delimiter used in input file.
	 */
	PROP_REQ_DELIMITER="delimiter",

	// Optional propreties used on input.

	/**
	 * Use this property to change the action taken when an error is encountered.
	 */
	PROP_OPT_ON_ERROR="on-error",

	/**
	 * The description provided by the user configurable property.
	 */
	PROP_OPT_DESC="desc",

	/**
	 * The date provided by the user configurable property.
	 */
	PROP_OPT_DATE="date",

	/**
	 * Identity of {@link com.bravivex.portfolioprecision.AssetMap asset identifer map} used during asset lookup.
	 */
	PROP_OPT_USE_MAP="use-map",

	/**
	 * Specifies the format in which numbers can occur wihtin the source file.
	 * For example, a format to catch all valid, US numerals would be "#,##0.#".
	 */
	PROP_OPT_NUMBER_FORMAT="number-format",

	/**
	 * Optional property indicating whether a warnings should be issued if there are assets in the specified master set that are
	 * not covered within the descibed positions. This is set to 'true' by default, only the value 'false' will disable the warnings.
	 */
	PROP_OPT_WARN_IF_MNC="warn-if-master-not-covered",

	/**
	 * If this property is set to <tt>true</tt>, no warning is issued for lines whose asset is not in the workspace.
	 */
	PROP_OPT_IGNORE_MAW="ignore-missing-asset-warning",

    /**
	 * Whether the external reference given by <tt>url</tt> is saved.
	 */
	PROP_OPT_SAVE_REFERENCE="save-reference",

	/**
	 * Whether the created cost model can be edited. The default value is <tt>true</tt>.
	 */
	PROP_OPT_EDITABLE="editable",

    /**
     * If this property is set to <tt>true</tt>, any assets not defined in master will be retrieved from the defined database (downloaded).
     * Note, this functionality is not allowed if a database is used as the asset provider to avoid asset responsibility conflicts.
     */
    PROP_OPT_LOOKUP_MISSING_ASSETS="lookup-missing-assets",


    // HTTP header information
    /**
     * Optional property defining the type of https authentication used. This propety is used in conjunction with {@link #PROP_OPT_HTTP_USER name}
     * and {@link #PROP_OPT_HTTP_PASSWORD password}.
     */
    PROP_OPT_HTTP_AUTHENTICATION="http-authentication",

    /**
     * Option https authentication user name.
     */
    PROP_OPT_HTTP_USER="http-username",

    /**
     * Option https authentication password.
     */
    PROP_OPT_HTTP_PASSWORD="http-password",

    /**
     * Option https header information formatted at "header=value".
     */
    PROP_OPT_HTTP_HEADERS="http-headers";

    private boolean missingAssetWarn=true,masterCoverageWarn=true;

	/**
	 * Restricts the unit property to CURRENCY or PRICE, with CURRENCY as the default.
	 */
	static final class UnitPriceOrCurrency extends StringEnumeration
	{
		UnitPriceOrCurrency()
		{
			super(new String[]{Unit.CURRENCY.toString(),Unit.PRICE.toString()},Unit.CURRENCY.toString());
		}
	}

	/**
	 * Property types by property name.
	 */
    private static final Map propTypes=new HashMap();
    /**
     * Each property name maps to the type used to validate its value. The keys must match those in
     * the required, resource and optional maps.
     */
    static
    {
        // property types
        propTypes.put(PROP_RES_URL,DefaultTypes.URL);
        propTypes.put(PROP_REQ_MODEL_ID,DefaultTypes.IDENTITY_STRING);
        propTypes.put(PROP_REQ_UNIT,new UnitPriceOrCurrency());
        propTypes.put(PROP_REQ_DELIMITER,DefaultTypes.DELIMITER);
        propTypes.put(PROP_OPT_ON_ERROR,DefaultTypes.WARN_FATAL_ERROR_ACTION);
        propTypes.put(PROP_OPT_DESC,DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_DATE,DefaultTypes.DATE);
        propTypes.put(PROP_OPT_USE_MAP,DefaultTypes.ASSET_MAP);
        propTypes.put(PROP_OPT_NUMBER_FORMAT,DefaultTypes.NUMBER_FORMAT);
        propTypes.put(PROP_OPT_WARN_IF_MNC,DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_IGNORE_MAW,DefaultTypes.FALSE_OR_TRUE);
        propTypes.put(PROP_OPT_SAVE_REFERENCE,DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_EDITABLE,DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_LOOKUP_MISSING_ASSETS,DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(DelimitedPieceWiseLinearCostModelDAO.PROP_OPT_HTTP_AUTHENTICATION,DefaultTypes.HTTP_AUTH);
		propTypes.put(DelimitedPieceWiseLinearCostModelDAO.PROP_OPT_HTTP_USER,DefaultTypes.ANY_STRING);
		propTypes.put(DelimitedPieceWiseLinearCostModelDAO.PROP_OPT_HTTP_PASSWORD,DefaultTypes.HTTP_PWD);
		propTypes.put(DelimitedPieceWiseLinearCostModelDAO.PROP_OPT_HTTP_HEADERS, DefaultTypes.ANY_STRING);
	}
	private static final Map propsReq;
	private static final Map propsRes;
	private static final Map propsOpt;
	static
	{
		// Linked maps keep the labels in insertion order.
		propsRes=new LinkedHashMap();
		propsRes.put(PROP_RES_URL,"Cost Model URL");

		propsReq=new LinkedHashMap();
		propsReq.put(PROP_REQ_MODEL_ID,"Cost Model Name");
		propsReq.put(PROP_REQ_UNIT,"Cost Model Unit");
		propsReq.put(PROP_REQ_DELIMITER,"Text Delimiter");

		propsOpt=new LinkedHashMap();
		propsOpt.put(PROP_OPT_ON_ERROR,"Error Action");
		propsOpt.put(PROP_OPT_DESC,"Model Description");
		propsOpt.put(PROP_OPT_DATE,"Model Date");
		propsOpt.put(PROP_OPT_USE_MAP,"Identifier Map");
		propsOpt.put(PROP_OPT_NUMBER_FORMAT,"Number Format");
		propsOpt.put(PROP_OPT_WARN_IF_MNC,"Warn If Not All Assets In Workspace Covered");
		propsOpt.put(PROP_OPT_IGNORE_MAW,"Ignore Warnings For Assets Not In Workspace");
        propsOpt.put(PROP_OPT_SAVE_REFERENCE,"Save Reference");
        propsOpt.put(PROP_OPT_EDITABLE,"Editable");
		propsOpt.put(PROP_OPT_LOOKUP_MISSING_ASSETS,"Lookup Missing Assets");
		propsOpt.put(DelimitedPieceWiseLinearCostModelDAO.PROP_OPT_HTTP_AUTHENTICATION,"Http Authentication Type");
		propsOpt.put(DelimitedPieceWiseLinearCostModelDAO.PROP_OPT_HTTP_USER,"Http User Name");
		propsOpt.put(DelimitedPieceWiseLinearCostModelDAO.PROP_OPT_HTTP_PASSWORD,"Http Password");
		propsOpt.put(DelimitedPieceWiseLinearCostModelDAO.PROP_OPT_HTTP_HEADERS,"Http Headers");
	}

    private TransactionCostModel costmodel;
    private Properties props_;

    private boolean editable_=true;
    private boolean lookupMissingAssets_=false;
    private DAOReference daoRef_;
    /**
     * Maps an identifier from the file, exactly as read, to the values of a line whose asset was
     * not found, so they can be loaded once that asset is added.
     */
    private HashMap assetCSMap_=new HashMap();
    private Workspace ws_;
    private AssetMap assetMap_;
    private ProcessingInfo pi_;

    private boolean daoCalledWithoutPreProcess_=true;

    private String numberPattern_;

    /**
     * Constructor.
     */
	public DelimitedPieceWiseLinearCostModelDAO()
	{
		super(propTypes,propsReq,propsRes,propsOpt);
	}

	@Override
    public boolean supportsRollBack() {return true;}
	@Override
    public void rollBack()
	{
		// clean prev created costmodel //
		if(costmodel!=null && costmodel.isValid())
		{
			// Same editable_ override as in createDataElements, kept around destroy. The provider
			// is removed whether or not a valid model existed.
			boolean origEditable=editable_;
			editable_=true;

			costmodel.destroy();
			costmodel=null;

			// resetting state back changes made in process //
			editable_=origEditable;
		}
		if(ws_!=null)
			ws_.removeDataProvider(this);
	}
	@Override
    public List getCreatedObjects()
	{
		List l=super.getCreatedObjects();
		// Once a valid model exists, it alone is reported as created, replacing the parent's list.
		if(costmodel!=null && costmodel.isValid())
		{
			l=new ArrayList();
			l.add(costmodel);
		}

		return l;
	}

	@Override
	public void process(Properties props,Workspace ws,ProcessingInfo pi)
	{
		// save references
		props_=props;
		ws_=ws;
		pi_=pi;

		final String strLMS=props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
		// The lookup flag is ignored when the workspace's asset provider is a database DAO, and
		// keeps its default of false.
		if(strLMS!=null && !(ws.getAssetProvider() instanceof DatabaseProviderDAO))
			lookupMissingAssets_=strLMS.equalsIgnoreCase("true");

		final String strEditable=props_.getProperty(PROP_OPT_EDITABLE);
		if(strEditable!=null)
			editable_=strEditable.equalsIgnoreCase("true");

		// create dao reference
		daoRef_=new DAOReference(props_,getClass().getName(),false);
		// Registering as data provider lets the workspace call createDataElements and the
		// asset-added callbacks later.
		ws_.addDataProvider(this);
	}

	@SuppressWarnings({"ResultOfMethodCallIgnored"})
	public Collection createDataElements()
	{
        try
        {
	        final long start=System.currentTimeMillis();
            costmodel=null;
            String modelId=null;
	        InputStream is=null;

	        super.resetErrorWarningCount();

	        // validate the thing before trying to use it //
	        super.validateProperties(props_);

	        if(pi_!=null)
		        setTargetLogger(pi_.getLogger());

	        // allow edits for duration of process
	        final boolean origEditable=editable_;
	        editable_=true;

			try
	        {
		        modelId=props_.getProperty(PROP_REQ_MODEL_ID);

		        final String u=props_.getProperty(PROP_REQ_UNIT);
		        Unit unit=Unit.valueOf(u);
		        if(unit==null)
			        handleInvalidPropertyValue(PROP_REQ_UNIT,u);

		        if(unit!=Unit.PRICE && unit!=Unit.CURRENCY)
			        handleInvalidProperty(PROP_REQ_UNIT,"either PRICE or CURRENCY required");

		        // get delimiter
		        final String delimiter=props_.getProperty(PROP_REQ_DELIMITER);

                super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));

		        final String masterCoverage=props_.getProperty(PROP_OPT_WARN_IF_MNC);
		        // Coverage warnings are disabled only by the exact value "false".
		        if(masterCoverage!=null)
					masterCoverageWarn=!masterCoverage.equals("false");

				final String ignoreMissing=props_.getProperty(PROP_OPT_IGNORE_MAW);
				// Warnings stay on only for the exact value "false"; any other value, including
				// "FALSE", disables them.
				if(ignoreMissing!=null)
					missingAssetWarn=ignoreMissing.equals("false");

				assetMap_=super.getAssetMap(ws_,PROP_OPT_USE_MAP,props_.getProperty(PROP_OPT_USE_MAP));

		        Date d=null;
		        final String dateString=props_.getProperty(PROP_OPT_DATE);
		        if(dateString!=null)
		        {
			        // An unparsable date is only logged at debug level, and the model is created
			        // with a null date.
			        try {d=DAOPropertyType.DEFAULT_DATE_FORMAT.parse(dateString);}
			        catch(Exception e) {if(pi_!=null) pi_.getLogger().debug(e.getMessage());}
		        }

		        // set up the input stream
		        final String resource=props_.getProperty(PROP_RES_URL);
		        // When a url is given, the stream comes from it. Otherwise the content must be
		        // supplied inline in the properties, and the reference is flagged as inline.
		        if(resource!=null) // EXTERNAL
			        is=InputStreamFactory.createAutoDetectCompressionInputStream(props_,PROP_RES_URL);
				else
		        {
			        is=super.getInputStream(PROP_RES_URL);
					if(is!=null) // INLINE
						daoRef_.setInlineResource(true);
			        else
						handleInvalidProperty(PROP_RES_URL,"invalid internal resource");
		        }

		        numberPattern_=props_.getProperty(PROP_OPT_NUMBER_FORMAT);
		        costmodel=new TransactionCostModel(ws_,modelId,props_.getProperty(PROP_OPT_DESC),d, unit);

		        // update the workspace element as having been accessed regardless of success //
		        notifyPropertyResourceAccess(PROP_RES_URL,resource);

	            // Lines whose asset is absent are held in assetCSMap_ instead of the model, so
	            // they count as uncovered in the check below until loaded.
	            parse(is,ws_,costmodel,assetMap_, missingAssetWarn,delimiter);

		        // warning if costmodel does not cover the entire master set //
		        final Set<Asset> assets=new HashSet<Asset>(ws_.getMasterSet().getAssets());
		        assets.removeAll(costmodel.getAssets());

		        Iterator it=assets.iterator();
		        if(masterCoverageWarn && it.hasNext())
		        {
			        Asset a;
			        while(it.hasNext())
		            {
			            a=(Asset)it.next();
			            handleWarning("asset \""+a.getIdentity()+"\" not represented in cost model");
		            }
		        }
	        }
	        catch(IOException e) 		        {handleFatalError(e.getMessage());}
	        catch(IllegalArgumentException e) 	{handleFatalError(e.getMessage());}
			finally
	        {
				if(is!=null)
				{
					try {is.close();}
					catch(IOException ioe) {handleFatalError(ioe.getMessage());}
				}

		        // only add error/warning code if pi not null (external process initiate the call) //
				if(pi_!=null)
				{
					pi_.setErrors(super.getErrorCount());
					pi_.setWarnings(super.getWarningCount());
			        // Milliseconds are converted to seconds, e.g. 1500 ms gives 1.5.
			        pi_.setProcessingTime((System.currentTimeMillis()-start)/1000.0);
				}

				// reset editable to original state
		        editable_=origEditable;
			}
        }
        catch(DAOProcessingException ex) {throw new RuntimeException(ex.getMessage());}

		return getCreatedObjects();
	}

	/**
	 * Reads every line. Lines with fewer than three cells or with unparsable numbers are reported
	 * and skipped, and their values are discarded.
	 */
	private void parse(InputStream is,Workspace ws,TransactionCostModel tcm,AssetMap map,
	                   boolean missingAssetWarn,String delimiter)
			throws IOException,IllegalArgumentException,DAOProcessingException
	{
		final String fileURL=props_.getProperty(PROP_RES_URL);

		int lineNum=0;
		DelimitedLine line=null;
		final LineParser lp=new LineParser(is,null,numberPattern_);
		lp.setDelimiter(delimiter);
		// Cells wrapped in double quotes can contain the delimiter.
		lp.setTextQualifier("\"");

		final boolean bDebug=isDebugEnabled();
		while((line=lp.getNextLine())!=null)
		{
			lineNum++;

			List buyBreaks=new ArrayList();
			List buySlopes=new ArrayList();
			List sellBreaks=new ArrayList();
			List sellSlopes=new ArrayList();

			int numCells=line.getNumCells();
			if(numCells>2) // at least three cells required
			{
				try
				{
					final String id=line.getCellTrim(0);

					// checks existence of asset and marks it if it does not. This is done
					// so that we do not have to check again for existence when asset added.
					Asset a=retrieveAsset(ws,map,delimiter,daoCalledWithoutPreProcess_,id,lineNum,fileURL,
					                      lookupMissingAssets_,missingAssetWarn,props_.getProperty(PROP_OPT_USE_MAP));

					// must account for case where slope is non-symmetric, 0.0899, 10, 20, 30, -15, -50, -100, -200
					double d=line.getCellAsDouble(1);
					final boolean sym=Unit.isZero(d);
					boolean ok=true;

					if (bDebug) {debug("Symm="+sym);}

					if(sym)
					{
						for(int i=0;i<(numCells-1);i++)
						{
							// add the breaks to the list //
							Double value=new Double(line.getCellAsDouble(i+1));
							if(i%2==1)
							{
								if(bDebug) {debug("adding buy slope for cell "+(i+1)+"="+value.toString());}
								buySlopes.add(value);
							}
							else
							{
								if(bDebug) {debug("adding buy break for cell "+(i+1)+"="+value.toString());}
								buyBreaks.add(value);
							}
						}
					}
					else if(d>0.0)
					{
						boolean zeroPoint=false;
						for(int i=0;i<(numCells-1);i++)
						{
							// add the breaks to the list //
							Double value=new Double(line.getCellAsDouble(i+1));
							if(zeroPoint) 	 // last buy slope
							{
								if(i%2==0)
								{
									if(bDebug) {debug("adding buy slope for cell "+(i+1)+"="+value.toString());}
									buySlopes.add(value);
								}
								else 		// last break
								{
									if(bDebug) {debug("adding buy break for cell "+(i+1)+"="+value.toString());}
									buyBreaks.add(value);
								}
							}
							else if(Unit.isZero(value)) // break value of 0 that will be degenerate point in sell list //
							{
								zeroPoint=true; 	// last sell break
								if(bDebug) {debug("adding sell break for cell "+(i+1)+"="+value.toString());}
								sellBreaks.add(value);
								if(bDebug) {debug("adding buy break for cell "+(i+1)+"="+value.toString());}
								buyBreaks.add(value);
							}
							else if(i%2==0) // add slope
							{
								if(bDebug) {debug("adding sell slope for cell "+(i+1)+"="+value.toString());}
								sellSlopes.add(value);
							}
							else
							{
								if(bDebug) {debug("adding sell break for cell "+(i+1)+"="+value.toString());}
								sellBreaks.add(value);
							}
						}

					}
					else
					{
						handleError("invalid initial break value: "+d+DAOMessages.getLineText(lineNum,fileURL));
						ok=false;
					}

					if(a!=null)
					{
						if(ok)
							loadCostStructure(buyBreaks,buySlopes,sellBreaks,sellSlopes,tcm,sym,a, lineNum);
					}
					else // load values into map. data loaded as assets added.
					{
						// The element order (sym, buy breaks, buy slopes, sell breaks, sell
						// slopes) must match the indexes read back in assetAdded. A line that
						// failed the initial-break check is not stored, but it can still raise the
						// missing-asset warning.
						final ArrayList csValues=new ArrayList();
						csValues.add(sym);
						csValues.add(buyBreaks);
						csValues.add(buySlopes);
						csValues.add(sellBreaks);
						csValues.add(sellSlopes);
						if(ok)
							assetCSMap_.put(id,csValues);
						if(missingAssetWarn) 
							handleWarning(DAOMessages.getMessage(DAOMessages.ASSET_NOT_IN_WORKSPACE,id,lineNum,fileURL));
					}
				}
				catch(NumberFormatException e)
				{
					handleError(DAOMessages.getMessage(DAOMessages.INVALID_NUMBER,lineNum,fileURL));
				}
			}
			else
				handleError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT,lineNum,fileURL));
		}
	}

	private void loadCostStructure(List buyBreaks,List buySlopes,List sellBreaks,List sellSlopes,
	                               TransactionCostModel tcm,boolean sym,Asset a, int lineNum)
	        throws DAOProcessingException
	{
		final String fileURL=props_.getProperty(PROP_RES_URL);

		int i,buySize=buyBreaks.size();
		// Both size checks run before any CostStructure is created, so a line that does not pair
		// up adds nothing to the model. A lineNum of -1 marks a deferred load from assetAdded,
		// where no line number is reported.
		if(buySlopes.size()!=buySize) // breaks and slopes must pair up
		{
			if(lineNum!=-1)
				handleWarning(DAOMessages.getMessage(DAOMessages.NOT_ENOUGH_SLOPES,
				                                     a.getIdentity(),lineNum,fileURL));
			else
				handleWarning(DAOMessages.getMessage(DAOMessages.NOT_ENOUGH_SLOPES,
				                                     a.getIdentity(),fileURL));
			return;
		}
		int sellSize=sellBreaks.size();
		if(sellSlopes.size()!=sellSize)
		{
			if(lineNum!=-1)
				handleWarning(DAOMessages.getMessage(DAOMessages.NOT_ENOUGH_SLOPES,
				                                     a.getIdentity(),lineNum,fileURL));
			else
				handleWarning(DAOMessages.getMessage(DAOMessages.NOT_ENOUGH_SLOPES,
				                                     a.getIdentity(),fileURL));
			return;
		}

		// now set up the cost structure
		try
		{
			final CostStructure cs=new CostStructure(tcm);
			cs.includeAsset(a);

			double breakValue,slopeValue;
			final boolean bDebug=isDebugEnabled();

			for(i=0;i<buySize;i++)
			{
				breakValue=((Double)buyBreaks.get(i)).doubleValue();
				slopeValue=((Double)buySlopes.get(i)).doubleValue();

				if(bDebug) {debug("adding buy slope: "+breakValue+" "+slopeValue);}
				cs.addBuySlope(breakValue,slopeValue);

				// A symmetric line only fills the buy lists, so each pair is added to both sides.
				if(sym)
				{
					if(bDebug) {debug("adding sell slope: "+breakValue+" "+slopeValue);}
					cs.addSellSlope(breakValue,slopeValue);
				}
			}

			if(!sym)
			{
				// Sell slope i pairs with sell break i. Walking backwards feeds the zero break
				// first. In the example above, this adds (0,15), (50,10) and (100,5).
				for(i=sellSize-1;i>=0;i--) 		// sell values come in reverse order ie 0,-10,-100
				{
					breakValue=((Double)sellBreaks.get(i)).doubleValue();
					slopeValue=((Double)sellSlopes.get(i)).doubleValue();

					if(bDebug) {debug("adding sell slope: "+breakValue+" "+slopeValue);}
					// Sell breaks are read as non-positive, so only their magnitude is passed,
					// e.g. -50 becomes 50.
					cs.addSellSlope(Math.abs(breakValue),slopeValue);
				}
			}
		}
		catch(Exception ex)
		{
			if(lineNum!=-1)
				handleFatalError(ex.getMessage()+" - "+a.getIdentity()+DAOMessages.getLineText(lineNum,fileURL));
			else
				handleFatalError(ex.getMessage()+" - "+a.getIdentity()+ DAOMessages.getFileText(fileURL));
		}
	}

	// FROM DATA PROVIDER //
	public void loadProvider(Workspace ws) {}

	public void unloadProvider() {}

	public ExternalReference getExternalReference() {return daoRef_;}

	/**
	 * Loads deferred values for a newly added asset, trying each of its mapped identifiers in
	 * turn, or its identity when no map is set. Any exception leaves the asset unloaded and
	 * returns false. editable_ is forced true so this provider reports its own model as editable
	 * while it changes it.
	 */
	public boolean assetAdded(Asset asset)
	{
		boolean dataLoaded=false;

		final boolean origEditable=editable_;
		editable_=true;

		// loading asset //
		ArrayList csValues=null;
		if(assetMap_!=null)
		{
			String[] mappings=assetMap_.getAssetMappings(asset);
			for(int i=0;i<mappings.length;i++)
			{
				csValues=(ArrayList)assetCSMap_.get(mappings[i]);
				if(csValues!=null)
					break;
			}
		}
		else
			csValues=(ArrayList)assetCSMap_.get(asset.getIdentity());

		if(csValues!=null)
		{
			try
			{
				final boolean sym=(Boolean)csValues.get(0);

				final List buyBreaks=(List)csValues.get(1);
				final List buySlopes=(List)csValues.get(2);
				final List sellBreaks=(List)csValues.get(3);
				final List sellSlopes=(List)csValues.get(4);

				// load the values into cost model //
				loadCostStructure(buyBreaks,buySlopes,sellBreaks,sellSlopes,costmodel,sym,asset,-1);
				dataLoaded=buySlopes.size()==buyBreaks.size() && sellSlopes.size()==sellBreaks.size();
			}
			catch(Exception e) {}
		}

		editable_=origEditable;
		return dataLoaded;
	}

	/**
	 * Returns the assets for which no values were loaded; the rest are removed from the copy.
	 */
	public Collection assetsAdded(Collection assets)
	{
		final ArrayList unloadedAssets=new ArrayList(assets);

		Iterator ai=assets.iterator();
		Asset asset;
		boolean success;

		while(ai.hasNext())
		{
			asset=(Asset)ai.next();
			success=assetAdded(asset);

			if(success)
				unloadedAssets.remove(asset);
		}

		return unloadedAssets;
	}

	public boolean isDataElementsEditable() 	{return editable_;}

	public boolean isDataElementValuesEditable() 	{return editable_;}

	public boolean isDiffEnabled() {return false;}

	public DataProvider getDataProvider() 		{return this;}

	public void setProperties(Properties props)
	{
		// The given properties become defaults of a new object: lookups still reach them, but
		// values set here do not change the caller's object.
		props_=new Properties(props);

		if(daoRef_!=null)
			daoRef_.setReferenceProperties(props_);
	}


	public void clearAdditionalCreatedDataElements()	{}
	public Collection<WorkspaceElement> getAdditionalCreatedDataElements() {return Collections.emptyList();}
}
