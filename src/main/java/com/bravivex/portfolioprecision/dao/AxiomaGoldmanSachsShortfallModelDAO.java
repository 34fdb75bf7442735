/*
 * Reads a pipe-delimited shortfall file and loads it into a GoldmanSachsShortfallModel in a
 * workspace, then acts as a data provider for assets added later. preProcess stores the
 * properties, workspace and processing info and runs createDataElements(true). That is a dry parse
 * that only validates and reports, and its outcome comes back through preProcessSuccess_. process
 * stores the same context, builds the external reference and registers this object with the
 * workspace. createDataElements() runs the real parse, which builds the model, attaches each row's
 * shortfall to its asset and caches rows by identifier so assetAdded can apply them to assets that
 * appear afterwards. The context fields must be set by preProcess or process before any
 * createDataElements call, since parsing reads props_ and ws_ directly.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.GoldmanSachsShortfallModel;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.dbdao.DatabaseProviderDAO;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.ParseException;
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

import org.apache.commons.lang3.StringUtils;

/**
 * Data access object for one shortfall model. Its state is per instance, so each configured load
 * needs its own object.
 */
public class AxiomaGoldmanSachsShortfallModelDAO extends AxiomaBaseDAO implements DataProvider {

    /**
     * The column looked up in the header whenever the user picks the 8-digit CUSIP option below.
     */
    public static  final   String  COLUMN_NAME_IDENTIFIER_CUSIP = "CUSIP";
    /**
     * Choosing this column name searches the file for the "CUSIP" column and cuts 9-character
     * identifiers to 8 characters.
     */
    public static  final   String  COLUMN_NAME_IDENTIFIER_CUSIP_8 = "8 Digit CUSIP";

    /**
     * Property keys read from props_; the three PROP_REQ_ keys are the ones registered as required
     * in propsReq.
     */
    public static final String PROP_REQ_MODEL_ID    =   "model-id";
    public static final String PROP_REQ_ID_COLUMN   =   "asset-id-column";
    public static final String PROP_REQ_URL         =   "url";
    public static final String PROP_OPT_URL_CURRENCY     =   "url-currency";
    public static final String PROP_OPT_ON_ERROR    =   "on-error";
    public static final String PROP_OPT_USE_MAP     =   "use-map";
    public static final String PROP_OPT_DESC        =   "desc";
    public static final String PROP_OPT_WARN_IF_MNC =   "warn-if-master-not-covered";
    public static final String PROP_OPT_IGNORE_MAW  =   "ignore-missing-asset-warning";
    public static final String PROP_OPT_SAVE_REFERENCE  =   "save-reference";    
    public static final String PROP_OPT_EDITABLE    =   "editable"; 
    public static final String PROP_OPT_LOOKUP_MISSING_ASSETS  =   "lookup-missing-assets"; 

    /**
     * Maps each property key to its value type for validation; propsReq and propsOpt map keys to
     * display labels in insertion order, and propsRes stays empty.
     */
    private static final Map        propTypes   =   new HashMap();
    private static final Map        propsReq;
    private static final Map        propsRes;
    private static final Map        propsOpt;
    
    /**
     * Rows keyed by the asset identifier as read, after any truncation. A later row with the same
     * identifier replaces an earlier one; assetAdded reads from here.
     */
    private Map<String, GoldmanSachsShortfallMetaData> gssMap_ = new HashMap<>();

    /**
     * Null until createDataElements runs and again after rollBack, in which case getCreatedObjects
     * defers to the superclass.
     */
    private List                    createdObjects_ =   null;

    /**
     * Stays false when the workspace asset provider is a DatabaseProviderDAO, whatever the
     * property says.
     */
    private boolean                 lookupMissingAssets_   =    false;

    private boolean                 missingAssetWarn_ = true;

    private Workspace        ws_;
    private Properties      props_;
    private ProcessingInfo  pi_;
    
    /**
     * Factor passed to the model: 1 divided by the USD exchange rate from the currency file, e.g.
     * a rate of 1.25 gives 0.8; it stays 1.0 without a currency file or USD entry.
     */
    private double                  baseToUSD_ =    1.0;
    
	private Map<String, AxiomaCurrencyObjects> currencyMap = null; 
	private boolean editable_ = true;
	/**
	 * Once set, getCurrencyMap returns the cached result, including null, without reading the file
	 * again.
	 */
	private boolean currencyMapWasInitilized = false;
    
    private DAOReference            daoRef_;

    /**
     * Cleared by preProcess. While true, a non-preprocess parse still issues the format and
     * coverage warnings; once preprocessing has run they are suppressed so they are not reported
     * twice.
     */
    private boolean daoCalledWithoutPreProcess_ = true;
    /**
     * Only ever set to false, never back to true, so one failure in any run makes every later
     * preProcess return false.
     */
    private boolean preProcessSuccess_ = true;


    private boolean using8DigitCusip_;
    private GoldmanSachsShortfallModel gsShortfallModel_;

    static {
                
        // The http- keys configure how the URL is fetched and are shared with the input stream
        // factory through props_.
        propTypes.put( PROP_REQ_URL,              DAOPropertyType.DefaultTypes.URL );
        propTypes.put( PROP_REQ_ID_COLUMN,        AxiomaUtilities.GOLDMAN_SACHS_SHORTFALL_MODEL_COLUMN_ID_TYPE );
        propTypes.put( PROP_REQ_MODEL_ID,         DAOPropertyType.DefaultTypes.IDENTITY_STRING );
        propTypes.put( PROP_OPT_URL_CURRENCY,     DAOPropertyType.DefaultTypes.URL );
        propTypes.put( PROP_OPT_ON_ERROR,         DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION );
        propTypes.put( PROP_OPT_USE_MAP,          DAOPropertyType.DefaultTypes.ASSET_MAP );
        propTypes.put( PROP_OPT_WARN_IF_MNC,      DAOPropertyType.DefaultTypes.TRUE_OR_FALSE );
        propTypes.put( PROP_OPT_IGNORE_MAW , DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
        propTypes.put( PROP_OPT_DESC ,            DAOPropertyType.DefaultTypes.ANY_STRING );
        propTypes.put( PROP_OPT_SAVE_REFERENCE ,  DAOPropertyType.DefaultTypes.TRUE_OR_FALSE );
        propTypes.put( PROP_OPT_EDITABLE ,        DAOPropertyType.DefaultTypes.TRUE_OR_FALSE );
        propTypes.put( PROP_OPT_LOOKUP_MISSING_ASSETS ,  DAOPropertyType.DefaultTypes.TRUE_OR_FALSE );
        propTypes.put( "http-authentication" ,       DAOPropertyType.DefaultTypes.HTTP_AUTH );
        propTypes.put( "http-username" ,       DAOPropertyType.DefaultTypes.ANY_STRING );
        propTypes.put( "http-password"  ,       DAOPropertyType.DefaultTypes.HTTP_PWD  );
        propTypes.put( "http-headers" ,    DAOPropertyType.DefaultTypes.ANY_STRING );

        propsRes = new LinkedHashMap();
        
        propsReq = new LinkedHashMap();
        propsReq.put( PROP_REQ_URL,           "Identifier URL"       );
        propsReq.put( PROP_REQ_ID_COLUMN,        "File Identifier Column" );
        propsReq.put( PROP_REQ_MODEL_ID,         "Shortfall Model Name" );
        
        propsOpt = new LinkedHashMap();
        propsOpt.put( PROP_OPT_URL_CURRENCY,     "Currency URL" );
        propsOpt.put( PROP_OPT_ON_ERROR,         "Error Action" );
        propsOpt.put( PROP_OPT_USE_MAP,          "Identifier Map" );
        propsOpt.put( PROP_OPT_DESC,             "Shortfall Model Description" );
        propsOpt.put( PROP_OPT_WARN_IF_MNC,      "Warn If Not All Assets In Workspace Covered");
        propsOpt.put( PROP_OPT_IGNORE_MAW, "Ignore Warnings For Assets Not In Workspace");
        propsOpt.put( PROP_OPT_SAVE_REFERENCE,  "Save Reference");
        propsOpt.put( PROP_OPT_EDITABLE,  "Editable");
        propsOpt.put( PROP_OPT_LOOKUP_MISSING_ASSETS,  "Lookup Missing Assets");

        propsOpt.put( "http-authentication",  "Http Authentication Type");
        propsOpt.put( "http-username",  "Http User Name");
        propsOpt.put( "http-password" ,  "Http Password");
        propsOpt.put( "http-headers" ,  "Http Headers");


    }

    /**
     * Hands the shared static property maps to the base class, which uses them in
     * validateProperties.
     */
    public AxiomaGoldmanSachsShortfallModelDAO() {

        super(propTypes, propsReq, propsRes, propsOpt);

    }

    /**
     * Destroys each created model and deregisters this provider from the workspace. editable_ is
     * held true for the duration and restored in finally. Passes repeat until the list is empty; a
     * pass that removes nothing ends the loop with a warning, because a non-model object would
     * otherwise keep it looping forever.
     */
    public void rollBack() {
        boolean origEditable = editable_;
        editable_ = true;

        try {
            while ( createdObjects_.size() > 0 ) {

                int startSize = createdObjects_.size();

                List destroyedElements =    new ArrayList();

                Iterator it =   createdObjects_.iterator();
                
                while( it.hasNext() ) {
                    
                    Object obj =    it.next();

                    if ( obj instanceof GoldmanSachsShortfallModel ) {

                        GoldmanSachsShortfallModel gsShortfallModel = ( GoldmanSachsShortfallModel ) obj;

                        gsShortfallModel.destroy();
                        
                        destroyedElements.add( obj );
    
                    }

                }

                createdObjects_.removeAll( destroyedElements );

                int endSize =   createdObjects_.size();

                if ( endSize == startSize ) {

                    handleWarning(  "Could not rollback all of the created elements" );

                    break;

                }

            }


        } catch( Exception ex ) {

            handleWarning( ex.getMessage() );

        } finally {

            editable_ = origEditable;
            // Done in finally so the workspace stops calling assetAdded even when destroying
            // failed.
            ws_.removeDataProvider(this);

        }

        // Afterwards getCreatedObjects falls back to the superclass list.
        createdObjects_ =   null;

    }

    public boolean supportsRollBack() {

        return true;

    }

    @Override
    public List getCreatedObjects() {

        return  createdObjects_ == null ? super.getCreatedObjects() : createdObjects_;

    }

    /**
     * Dry run of the load. It records that preprocessing happened and applies the lookup and
     * editable options, then parses without creating a model. A DAOProcessingException inside
     * parsing arrives here as a RuntimeException, not as a false return.
     */
    public boolean preProcess(Properties props, Workspace ws,ProcessingInfo pi) {
        this.daoCalledWithoutPreProcess_ = false;

        props_ = props;
        ws_ = ws;
        pi_ = pi;

        String      strLMS =        props_.getProperty( PROP_OPT_LOOKUP_MISSING_ASSETS  );
        
        // Missing-asset lookup is only honoured for providers other than DatabaseProviderDAO; the
        // value must be "true" in any case to turn it on.
        if ( strLMS != null && ! (ws.getAssetProvider() instanceof DatabaseProviderDAO)) {
            
            lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");
            
        }
        
        String      strEditable =   props_.getProperty( PROP_OPT_EDITABLE );
        
        if ( strEditable != null ) {
        
            editable_ =  strEditable.equalsIgnoreCase("true");
            
        }
        
        createDataElements(true);
        return preProcessSuccess_;

    }

    /**
     * Prepares the real load without parsing. It refreshes the context and options exactly as
     * preProcess does, creates the reference and registers this object so the workspace can send
     * asset additions to assetAdded and assetsAdded.
     */
    public void process(Properties props, Workspace ws,ProcessingInfo pi) throws DAOProcessingException {

          props_ = props;
          ws_ = ws;
          pi_ = pi;

          String      strLMS =        props_.getProperty( PROP_OPT_LOOKUP_MISSING_ASSETS  );
          
          if ( strLMS != null && ! (ws.getAssetProvider() instanceof DatabaseProviderDAO)) {
              
              lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");
              
          }

          String      strEditable =   props_.getProperty( PROP_OPT_EDITABLE );

          if ( strEditable != null ) {

              editable_ =  strEditable.equalsIgnoreCase("true");

          }

          // Captures props_ as they are now; setProperties pushes later changes into this
          // reference.
          daoRef_ =   new DAOReference(props_, getClass().getName(), false );

          ws_.addDataProvider(this);

     }

    /**
     * Performs the real load, creating the model, and returns the created objects.
     */
    public Collection  createDataElements(){
        createDataElements(false);
        return getCreatedObjects();
    }


    /**
     * Shared body of the dry and real loads. It resets error counts, validates properties,
     * resolves the identifier map and currency factor, opens the URL with automatic decompression
     * and parses. Only the real run adds the model to createdObjects_. Every
     * DAOProcessingException is wrapped in a RuntimeException after clearing preProcessSuccess_.
     */
    public Collection createDataElements(boolean isPreProcess ) {
        try{

        long    start   =   System.currentTimeMillis();

        // A fresh list per call, so objects from an earlier call are no longer tracked.
        createdObjects_ =   new ArrayList();

        if ( pi_ != null ) {

            setTargetLogger( pi_.getLogger() );

        }

        // Counts start at zero so the totals copied into pi_ cover this run only.
        super.resetErrorWarningCount();

        super.validateProperties(props_);

        super.setOnErrorWarn( props_.getProperty( PROP_OPT_ON_ERROR ) );

        String ignoreMissing = props_.getProperty( PROP_OPT_IGNORE_MAW);

        if ( ignoreMissing != null ) {
            // The string "false", in any case, keeps missing-asset warnings on. Any other value,
            // for example "true", turns them off.
            missingAssetWarn_ = ignoreMissing.equalsIgnoreCase("false") ;
        }
       
        // During the real run editable_ is forced true while the model is built and restored in
        // the finally block; the dry run keeps the configured value.
        boolean         origEditable =  editable_;
        
        if ( !isPreProcess ) editable_ = true;

        InputStream is = null;
        try {

            String gsShortfallModelName = props_.getProperty( PROP_REQ_MODEL_ID );
            String gsShortfallModelDesc = props_.getProperty( PROP_OPT_DESC );
            String primaryIdentifierColumnName = props_.getProperty( PROP_REQ_ID_COLUMN );

            String      identifierMap =  props_.getProperty( PROP_OPT_USE_MAP );

            AssetMap	selectedIdentifierMap = null;
            
            if ( identifierMap != null ) {

	            selectedIdentifierMap =	ws_.getAssetMap(identifierMap);
	            // A use-map name that the workspace does not know is a fatal error.
	            if ( selectedIdentifierMap == null ) {
	            	preProcessSuccess_ = false;
	            	handleFatalError("invalid use-map: " + identifierMap);
	            }
                
            }

            // Model names must be unique within the workspace, so loading a name that already
            // exists fails.
            if ( ws_.getGoldmanSachsShortfallModel(gsShortfallModelName) != null ) {
            	preProcessSuccess_ = false;
                handleFatalError("non-unique Goldman Sachs Shortfall Model id: " + gsShortfallModelName);
            }
            
            // Example: "8 Digit CUSIP" sets the flag and the header is searched for "CUSIP"; any
            // other choice is searched as given.
            using8DigitCusip_ =  primaryIdentifierColumnName.equals(COLUMN_NAME_IDENTIFIER_CUSIP_8);
            if(using8DigitCusip_) {
                primaryIdentifierColumnName = COLUMN_NAME_IDENTIFIER_CUSIP;
            }
            
            // The currency file is read only on the first call; later calls reuse the cached map.
            Map<String, AxiomaCurrencyObjects>      currencyMap =   getCurrencyMap();
            String                                  usdCurrencyCode =   "USD";
            
            if ( currencyMap != null ) {

                AxiomaCurrencyObjects aco = currencyMap.get( usdCurrencyCode );
                
                if ( aco != null ) {
                    
                    baseToUSD_ =    1 / aco.getExchangeRate();
                    
                }
            }

            boolean bDebug = isDebugEnabled();

            String url = props_.getProperty( PROP_REQ_URL );
            if ( bDebug ) debug( "opening inputstream for url: " + url );


            is = InputStreamFactory.createAutoDetectCompressionInputStream( props_, PROP_REQ_URL );

            if ( bDebug ) debug( "parsing Goldman Sachs Shortfall Model \"" + gsShortfallModelName + "\"" );

            // The URL is reported to the base class before the stream is read.
            notifyPropertyResourceAccess(PROP_REQ_URL, url );
            
            parse(is, gsShortfallModelName, gsShortfallModelDesc, primaryIdentifierColumnName, selectedIdentifierMap, url, isPreProcess);

            // The model field is only assigned in the real run, so only then is it recorded for
            // rollBack.
            if ( !isPreProcess ) {
            	createdObjects_.add(gsShortfallModel_);
            }
            
            
        } catch (MalformedURLException e ) {
        	// Each I/O failure becomes a DAOProcessingException with a prefix naming the kind of
        	// failure; NumberFormatException from a bad Sum cell is an IllegalArgumentException
        	// and lands in the last catch.
        	preProcessSuccess_ = false;
            throw new DAOProcessingException( "invalid url: " + e.getMessage() );
        } catch (FileNotFoundException e ) {
        	preProcessSuccess_ = false;
            throw new DAOProcessingException("resource not found: " + e.getMessage());
        } catch(IOException e) {
        	preProcessSuccess_ = false;
            throw new DAOProcessingException("io error: " + e.getMessage());
        } catch ( IllegalArgumentException e ) {
			e.printStackTrace();
			preProcessSuccess_ = false;
			throw new DAOProcessingException( e.getMessage() );
		} finally {
            // The stream is closed even after a failure; a close failure also marks the load as
            // failed.
            if ( is != null ) {
                try { is.close(); } catch(IOException ioe) {
                	preProcessSuccess_ = false;
                    throw new DAOProcessingException(ioe.getMessage());
                };
            }
            // Statistics are written on success and on failure; time is in seconds, e.g. 2500 ms
            // gives 2.5.
            if ( pi_ != null ) {
                pi_.setErrors(super.getErrorCount());
                pi_.setWarnings(super.getWarningCount());
                pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000.0);
            }

            // Only the real run changed editable_, so only it restores the value.
            if ( ! isPreProcess ) { 
            	editable_ =  origEditable;
            }
            
        }

        return getCreatedObjects();
        
        } catch (DAOProcessingException ex){
        	// Preprocessing callers see this as an unchecked exception.
        	preProcessSuccess_ = false;
        	throw new RuntimeException(ex);
        }
    }


	private void parse(InputStream is, String gsShortfallModelName, String gsShortfallModelDesc, String primaryIdentifierColumnName, AssetMap selectedIdentifierMap, String fileURL, boolean isPreProcess) throws IOException, DAOProcessingException {

    	int cellNumberOfIdentifier =	-1;
    	int cellNumberOfShortfall = -1;
    	int cellNumberOfSum = -1;
        
        int 	lineNum 	=   0;
        DelimitedLine line  =   null;
        
        // Cells are split on "|" and may be wrapped in double quotes.
        LineParser  lp  =   new LineParser( is );
        
        lp.setDelimiter("|");
        lp.setTextQualifier("\"");
        
        boolean      bDebug          =   isDebugEnabled();

        // Starts with every workspace asset; the dry run removes each matched asset, and whatever
        // remains is reported as not covered.
        Set assetsNotCovered =   new HashSet( ws_.getAssets() );
        
        boolean isVersion21 = false;
        
        while( ( line = lp.getNextLine() ) != null ) {

            lineNum++;

            String allHeaderCells[] = null;
            
            if ( line.getNumCells() <= 0 ) continue;

            if (lineNum == 1) {
                try {
                    String firstLine = line.getLine();
                    // If the first line starts with a pound sign, then it is version 2.1.
		    if(firstLine.startsWith("#")) {
                        isVersion21 = true;
                        // The date is the text between the first and second colon, trimmed;
                        // anything after a second colon is dropped.
                        String[] temp = firstLine.split(":");
			firstLine =  temp[1].trim();
                    }
                    // An unparseable date goes to handleFatalError; only the real run creates the
                    // model, using that date and baseToUSD_.
                    Date date = AxiomaUtilities.getDate(firstLine);
                    if(bDebug) debug("date = " + date);
                    if ( !isPreProcess ) { 
	                    debug( "creating GoldmanSachsShortfallModel: " + gsShortfallModelName);
	                    gsShortfallModel_ = new GoldmanSachsShortfallModel(ws_, gsShortfallModelName, gsShortfallModelDesc, date, baseToUSD_);
                    }
                    continue;
                } catch(ParseException e) {
                	preProcessSuccess_ = false;
                	handleFatalError( DAOMessages.getMessage( DAOMessages.INVALID_DATE_VALUE, gsShortfallModelName, lineNum, fileURL ) );
                }
            } else if (lineNum == 2 && isVersion21 == true) {
                // Skip the second line for version 2.1 files.
                continue;
            } else if (lineNum == 2 && isVersion21 == false || lineNum == 3 && isVersion21 == true) {
                // Header line: the names and order of the columns in the file.
		    
		if (lineNum == 3 && isVersion21 == true) {
			// Version 2.1 header: the part after the first colon is split on a literal pipe,
			// escaped because split takes a regular expression.
			String header[] = line.getLine().split(":");
			allHeaderCells = header[1].trim().split("\\|");
		} else {
			allHeaderCells = line.getCells();
		}
                
                // Header checks only warn, and only when preprocessing or when no preprocessing
                // has run. Columns are taken by position anyway: for "Axioma
                // Id|CUSIP|Shortfall|Sum", Sum is index 3 and Shortfall index 2.
                if (!allHeaderCells[allHeaderCells.length-1].equalsIgnoreCase("Sum")) {
                    if(isPreProcess || daoCalledWithoutPreProcess_) {
                        handleWarning( DAOMessages.getMessage( DAOMessages.VERIFY_FILE_FORMAT, fileURL ) );
                        preProcessSuccess_ = false;
                    }
                }
                cellNumberOfSum = allHeaderCells.length-1;
                
                // The length test comes first so a one-cell header never reads index -1.
                if (allHeaderCells.length < 2 || !allHeaderCells[allHeaderCells.length-2].equalsIgnoreCase("Shortfall")) {
                    if(isPreProcess || daoCalledWithoutPreProcess_) {
                    handleWarning( DAOMessages.getMessage( DAOMessages.VERIFY_FILE_FORMAT, fileURL ) );
                    preProcessSuccess_ = false;
                    }
                }
                cellNumberOfShortfall = allHeaderCells.length-2;
                
                if (!allHeaderCells[0].equalsIgnoreCase("Axioma Id")) {
                    if(isPreProcess || daoCalledWithoutPreProcess_) {
                        handleWarning( DAOMessages.getMessage( DAOMessages.VERIFY_FILE_FORMAT, fileURL ) );
                        preProcessSuccess_ = false; 
                    }
                }
        	
                // Matching is trimmed and case-insensitive; if several columns match, the last one
                // wins.
                for ( int i = 0 ; i < allHeaderCells.length; i++ ) {

                    String currentMapColumnName = allHeaderCells[i].trim();
                    
                    if ( primaryIdentifierColumnName.equalsIgnoreCase( currentMapColumnName ) ) { 
                        
                        cellNumberOfIdentifier = i;
                        
                    }

                }

                // Without the identifier column no row can be resolved, so this is fatal; the
                // 8-digit case gets its own message naming both column names.
                if( cellNumberOfIdentifier == -1 ) {
                	
                	if(using8DigitCusip_) {
                		preProcessSuccess_ = false;
                        handleFatalError("Identifier column \"" + COLUMN_NAME_IDENTIFIER_CUSIP + "\" must exist in the file when the user selects \"" + COLUMN_NAME_IDENTIFIER_CUSIP_8 + "\" as an Identifier Column " + fileURL);
                        continue;
                	}
                	preProcessSuccess_ = false;
                    handleFatalError("Identifier column \"" + primaryIdentifierColumnName + "\" does not exist in the file " + fileURL);

                }

            } else {

                // Sum must parse as a long, e.g. "150"; text such as "1.5" throws
                // NumberFormatException and stops the load.
                String  currentAssetID  =   line.getCellTrim( cellNumberOfIdentifier );
                String currentShortfall = line.getCellTrim( cellNumberOfShortfall );
                long currentSum = Long.parseLong(line.getCellTrim( cellNumberOfSum ));
                
                // Only identifiers of exactly 9 characters are cut, e.g. "123456789" becomes
                // "12345678"; other lengths pass unchanged.
                if(using8DigitCusip_) {
                	if(currentAssetID.length() == 9) {
                		currentAssetID = currentAssetID.substring(0,8);
                	}
                }
                
                // An empty identifier cell is only reported; the row still goes on to the lookup
                // below.
                if ( currentAssetID.length() == 0 && (isPreProcess || daoCalledWithoutPreProcess_)) {
                    handleWarning(currentAssetID + " is not present for this axioma id - " + line.getCellTrim(0) + DAOMessages.getLineText( lineNum, fileURL ) );
                    preProcessSuccess_ = false;
                }

                
                Asset   currentAsset    =  null;
                
                // The dry run only checks that the asset can be found, directly or through the
                // map, and marks it covered; the real run resolves the Asset so it can receive
                // data.
                if(isPreProcess){
                    boolean assetAvailable = assetAvailable(ws_, selectedIdentifierMap, null, currentAssetID, lineNum, fileURL, lookupMissingAssets_, missingAssetWarn_, props_.getProperty( PROP_OPT_USE_MAP ));
                    if(!assetAvailable){
                        preProcessSuccess_ = false;
                    }else{
                        Asset assetToFind = null;
                        if ( selectedIdentifierMap != null ) {
                            assetToFind = selectedIdentifierMap.getAssetMapping(currentAssetID);
                            assetsNotCovered.remove(assetToFind);
                        }else{
                            assetToFind = ws_.getAsset(currentAssetID);
                            assetsNotCovered.remove(assetToFind);
                        }
                    }
                }else{
                    currentAsset = retrieveAsset(ws_, selectedIdentifierMap, null, daoCalledWithoutPreProcess_, currentAssetID, lineNum, fileURL, lookupMissingAssets_, missingAssetWarn_, props_.getProperty( PROP_OPT_USE_MAP ));
                }

                if ( currentAsset != null && !isPreProcess ) {

                    gsShortfallModel_.setShortfallInfo(currentAsset, currentShortfall, currentSum);

                }

                // Rows are cached for later asset additions, except when missing-asset lookup is
                // on.
                if (!isPreProcess && !lookupMissingAssets_) {
                    gssMap_.put(currentAssetID, new GoldmanSachsShortfallMetaData(currentAssetID, currentShortfall, currentSum));
                }
            }
        }    

        boolean  masterCoverageWarn = true;

        String  masterCoverage =    props_.getProperty( PROP_OPT_WARN_IF_MNC );

        // Only the exact lowercase "false" turns the coverage warning off, unlike the
        // case-insensitive check used for ignore-missing.
        if ( masterCoverage != null ) masterCoverageWarn =  ! masterCoverage.equals( "false" );

        if ( masterCoverageWarn && assetsNotCovered.size() > 0 ) {
            // The real run never shrinks the coverage set row by row, so it removes every asset
            // the model now holds instead.
            if(!isPreProcess) {
                assetsNotCovered.removeAll(gsShortfallModel_.getAssets());
            }

            Iterator it =   assetsNotCovered.iterator();
            
            while( it.hasNext() ) {
                String  id  =   ((Asset ) it.next()).getIdentity();
                if(isPreProcess || daoCalledWithoutPreProcess_) {
                    handleWarning("Asset in master universe not covered: " + id);
                    preProcessSuccess_ = false;
                }
            }
        }
    }
    
      /**
       * Loading and unloading need no action; data arrives through createDataElements and
       * assetAdded.
       */
      public void loadProvider(Workspace ws) { 

       }

       public void unloadProvider() {

       }

       @Override
       public ExternalReference getExternalReference() {

           return daoRef_;

       }

       /**
        * Applies a cached row to a newly added asset, matched by its identity string without the
        * use-map. It returns true when data was applied and relies on the model from a real run.
        */
       public boolean assetAdded(Asset asset) {

           boolean dataLoaded =   false;

           if( gssMap_.containsKey(asset.getIdentity()) ) {
               GoldmanSachsShortfallMetaData gssMetaData = gssMap_.get(asset.getIdentity());
               gsShortfallModel_.setShortfallInfo(asset, gssMetaData.getCurrentShortfall(), gssMetaData.getCurrentSum());
               return true;
             }

           return dataLoaded;
       }

       /**
        * Returns a copy of the input minus the assets that received data, i.e. those this provider
        * could not load.
        */
       public Collection assetsAdded(Collection assets) {

           ArrayList   unloadedAssets =    new ArrayList(assets);

           Iterator    ai  =   assets.iterator();

           while( ai.hasNext() ) {

               Asset   asset   =   (Asset)ai.next();

               boolean success =   assetAdded( asset );

               if ( success ) {

                   unloadedAssets.remove( asset );

               }

           }

           return unloadedAssets;

       }

      /**
       * Both editability queries return the same flag set by the editable property or by the
       * temporary overrides.
       */
      public boolean isDataElementsEditable() {
          return editable_;

       }


       public boolean isDataElementValuesEditable() {


           return editable_;

       }

    /**
     * Whether or not difference tool can be enabled for this object
     * @return true if so, false if not
     */
    public boolean isDiffEnabled() {
        // The difference tool stays disabled for this provider.
        return false;
    }


    public DataProvider getDataProvider() {

           return this;

       }

    public void setProperties(Properties props) {

           // The given properties become defaults of a new Properties object, so lookups still
           // find them through getProperty.
           props_  =   new Properties( props );

           if ( daoRef_ != null ) daoRef_.setReferenceProperties(props_);

    }
    public void clearAdditionalCreatedDataElements() {
        
    }

    /**
     * Always an empty, immutable list; this provider creates no extra elements.
     */
    public Collection<WorkspaceElement> getAdditionalCreatedDataElements() {
        return Collections.EMPTY_LIST;
    }
    
    /**
     * Reads the optional currency file once. The flag is set before the blank check, so a missing
     * url-currency gives null for good; a configured but absent file is fatal because the URL
     * error flag is true.
     */
    private Map<String, AxiomaCurrencyObjects> getCurrencyMap() throws IOException, DAOProcessingException {

    	if (currencyMapWasInitilized == false) {
    		currencyMapWasInitilized = true;
            boolean showURlError = true;   //throw error url missing
            if (StringUtils.isBlank(props_.getProperty(PROP_OPT_URL_CURRENCY))){
                return null;
            }

            currencyMap = createCurrencyMap(props_, PROP_OPT_URL_CURRENCY, false, this.isDebugEnabled(), showURlError);
    	}
    	
    	return currencyMap;
    
    }

 	/**
 	 * Reads a version 3 currency file from the given property's URL. A missing file is either
 	 * fatal or a warning depending on showUrlError; a close failure is fatal. Any
 	 * DAOProcessingException is rethrown as a RuntimeException carrying only its message.
 	 */
 	@Override
	protected Map<String, AxiomaCurrencyObjects> createCurrencyMap(Properties daoProps, String currencyPropKey, boolean isPreProcess, boolean bDebug, boolean showUrlError)  throws IOException, DAOProcessingException {
		
		Map<String, AxiomaCurrencyObjects> currencyMap = null;

		InputStream		inputStream	=	null;            
		
        try {
            String urlCurrency = daoProps.getProperty(currencyPropKey);
            if (super.isDebugEnabled())
                super.debug("Currency file:  " + urlCurrency);
            try {
                inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(daoProps, currencyPropKey);
                currencyMap = this.parseCurrenciesV3(inputStream, urlCurrency, isPreProcess, this.ws_);

            } catch (FileNotFoundException fnfe) {

                String message = "Will not create Currency Information.  Missing Currency File: " + urlCurrency;
                if (showUrlError)  {
                    handleFatalError(fnfe.getMessage());
                }      
                else {
                    handleAxiomaWarning(message, isPreProcess, bDebug);

                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        handleFatalError(e.getMessage());
                    }
                }

            }
        } catch (DAOProcessingException d) {
            throw new RuntimeException(d.getMessage());
        }


		return currencyMap;
    }

    /**
     * This provider keeps no asset info or reverse maps and returns null for both.
     */
    public Map<String, AssetInfo> getAssetInfoMap() {
        return null;
    }

    public Map<String, Map<String, AssetInfo>> getAllReverseHashMaps() {
        return null;
    }

    /**
     * Immutable values from one data row, kept so they can be applied to an asset that is added to
     * the workspace after loading.
     */
    private class GoldmanSachsShortfallMetaData {

        private final String assetId;
        private final String currentShortfall;
        private final long currentSum;

        public GoldmanSachsShortfallMetaData(String assetId, String currentShortfall, long currentSum) {
            this.assetId = assetId;
            this.currentShortfall = currentShortfall;
            this.currentSum = currentSum;
        }

        public String getAssetId() {
            return assetId;
        }

        public String getCurrentShortfall() {
            return currentShortfall;
        }

        public long getCurrentSum() {
            return currentSum;
        }
    }
}
