package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.CostStructure;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.SimpleGroup;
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
import com.bravivex.utilities.txt.SynchronizedDateFormat;

import java.io.IOException;
import java.io.InputStream;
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

/**
 * This DAO implements a loader for a piece-wise linear cost model.
 * 
 * Asset names or ids in the file are mapped to workspace assets or asset ids.
 * If no map is specified the asset names or ids in the file are
 * used as workspace asset names or ids.
 */
public class ITGPieceWiseLinearCostModelDAO extends InLineDAOProcessor implements DataProvider {
	public static final String DELIMITER = ",";
	/**
	 * Shared value for the zero slope and the zero break that are added when an asset line's cost
	 * starts at zero.
	 */
	public static final Double ZERO = new Double(0.0);
	
	public static final String PROP_REQ_MODEL_ID      	        = "model-id";
	public static final String PROP_RES_URL      	     	    = "url";
	public static final String PROP_OPT_ON_ERROR	            = "on-error";
	public static final String PROP_OPT_USE_MAP	                = "use-map";
	public static final String PROP_OPT_WARN_IF_MNC             = "warn-if-master-not-covered";
	public static final String PROP_OPT_IGNORE_MAW	    		= "ignore-missing-asset-warning";
	public static final String PROP_OPT_SAVE_REFERENCE 		= "save-reference";
	/**
	 * property name for the property that sets the flag boolean to lookup 
	 * missing assets to the assets loaded into the workspace.
	 *  
	 * It can be set to the following values:
	 * <ul>
	 * 	<li>true</li>
	 * 	<li>false (default)</li>
	 * </ul>
	 */
	public static final String PROP_OPT_LOOKUP_MISSING_ASSETS 	= "lookup-missing-assets";
    public static final String PROP_OPT_HTTP_AUTHENTICATION    = "http-authentication";
    public static final String PROP_OPT_HTTP_USER              = "http-username";
    public static final String PROP_OPT_HTTP_PASSWORD          = "http-password";
    public static final String PROP_OPT_HTTP_HEADERS           = "http-headers";

	public static final SynchronizedDateFormat DATE_FORMAT_ITG = new SynchronizedDateFormat("yyyyMMdd");
	/**
	 * Used as the display name of the median volume group and, after the model id and a dot, as
	 * its id; for model id M the id is "M.21 Day Median Volume".
	 */
	public static String GROUP_NAME_21_DAY_MEDIAN_VOLUME = "21 Day Median Volume";

	// The files contain 21 Day Median Volume
	// Toggle behaviour by adjusting flag and column number in next two lines
	private static boolean INCLUDE_21_DAY_MEDIAN_VOLUME = true;
	/**
	 * Zero-based cell index, since cell 0 holds the asset id and cell 4 the price. The volume is
	 * read and collected on every asset line; the group itself is built only when
	 * INCLUDE_21_DAY_MEDIAN_VOLUME is true.
	 */
	private static int COLUMN_21_DAY_MEDIAN_VOLUME = 5;
	
	/**
	 * Validation type for each property, handed to the superclass constructor together with the
	 * three label maps; its twelve keys are the keys of propsRes, propsReq and propsOpt combined.
	 */
	private static final Map<String,DAOPropertyType> propTypes = new HashMap<String,DAOPropertyType>();
	static{
        propTypes.put(PROP_RES_URL,             DAOPropertyType.DefaultTypes.URL);
	    propTypes.put(PROP_REQ_MODEL_ID,      	DAOPropertyType.DefaultTypes.IDENTITY_STRING);
		propTypes.put(PROP_OPT_ON_ERROR,		DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
		propTypes.put(PROP_OPT_USE_MAP,			DAOPropertyType.DefaultTypes.ASSET_MAP);
		propTypes.put(PROP_OPT_WARN_IF_MNC, 	DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_IGNORE_MAW,		DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
		propTypes.put(PROP_OPT_SAVE_REFERENCE,  DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_LOOKUP_MISSING_ASSETS, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
		propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH);
		propTypes.put(PROP_OPT_HTTP_USER,           DAOPropertyType.DefaultTypes.ANY_STRING);
		propTypes.put(PROP_OPT_HTTP_PASSWORD,       DAOPropertyType.DefaultTypes.HTTP_PWD);
		propTypes.put(PROP_OPT_HTTP_HEADERS,        DAOPropertyType.DefaultTypes.ANY_STRING);
		
	}
	
	/*
	 * DAOHelp stuff follows
	 */
	private static final Map<String,String> propsRes = new LinkedHashMap<String,String>();
	static {
	    // The url property; when it is absent, createDataElements reads the inline resource
	    // instead.
	    propsRes.put(PROP_RES_URL,             "Cost Model URL");
	}

	private static final Map<String,String> propsReq = new LinkedHashMap<String,String>();
	static{
		propsReq.put(PROP_REQ_MODEL_ID,		  "Cost Model Name");
	}

	/**
	 * Optional properties and their labels; the LinkedHashMap keeps them in insertion order.
	 */
	private static final Map<String,String> propsOpt = new LinkedHashMap<String,String>();
	static{
		propsOpt.put(PROP_OPT_ON_ERROR,      				"Error Action");
		propsOpt.put(PROP_OPT_USE_MAP,       				"Identifier Map");
		propsOpt.put(PROP_OPT_WARN_IF_MNC,   				"Warn If Not All Assets In Workspace Covered");
		propsOpt.put(PROP_OPT_IGNORE_MAW,    				"Ignore Warnings For Assets Not In Workspace");
		propsOpt.put(PROP_OPT_SAVE_REFERENCE, 			    "Save Reference");
		propsOpt.put(PROP_OPT_LOOKUP_MISSING_ASSETS,        "Lookup Missing Assets");
		propsOpt.put(PROP_OPT_HTTP_AUTHENTICATION, "Http Authentication Type");
		propsOpt.put(PROP_OPT_HTTP_USER,           "Http User Name");
		propsOpt.put(PROP_OPT_HTTP_PASSWORD,       "Http Password");
		propsOpt.put(PROP_OPT_HTTP_HEADERS,        "Http Headers");
	}
	
	/**
	 * String enumeration of the currency and price unit names, with currency as its default value.
	 */
	static final class UnitPriceOrCurrency extends StringEnumeration{
		UnitPriceOrCurrency(){
			super(new String[]{Unit.CURRENCY.toString(), Unit.PRICE.toString()}, Unit.CURRENCY.toString());
		}
	}
	
	/**
	 * Set from warn-if-master-not-covered in createDataElements; it stays true unless that
	 * property is exactly the lower-case string false.
	 */
	private boolean masterCoverageWarn = true;
    /**
     * Passed into buildCostModel, where it decides whether an asset line whose id resolves to no
     * asset logs a warning.
     */
    private boolean missingAssetWarn   = true;
    /**
     * Group of median volumes built by buildCostModel; rollBack destroys and clears it.
     */
    private Group                   dayMedianVolume_;
    private TransactionCostModel    costmodel;
    /**
     * Set by process and replaced by setProperties; createDataElements, buildCostModel and
     * loadCostStructure read every property from it.
     */
    private Properties              props_;
    /**
     * Passed to retrieveAsset for each asset line; process is the only place that sets it.
     */
    private boolean                 lookupMissingAssets_ = false;
    /**
     * Created in process from the properties and this class name; getExternalReference returns it,
     * and it is marked inline when the data comes from the inline resource.
     */
    private DAOReference            daoRef_;
    private HashMap                 assetCSMap_ = new HashMap(); // map of asset IDs to cost structures
    private Workspace               ws_;
    /**
     * Resolved from use-map in createDataElements; assetAdded uses it to find the keys for an
     * added asset.
     */
    private AssetMap                assetMap_;
    private ProcessingInfo          pi_;
    
    // Used to determine how to retrieve Assets.
    private boolean daoCalledWithoutPreProcess_ = true;	

    /**
     * No-args constructor
     */
    public ITGPieceWiseLinearCostModelDAO(){
        // Hands the property types and the three label maps to the superclass.
        super(propTypes, propsReq, propsRes, propsOpt);
    }
    
    /*
     * WorkspaceElement methods follow
     */
    
    public boolean supportsRollBack(){
        return true;
    }

    /**
     * Destroys the group first, then the model, then removes this provider from the workspace;
     * nulling each field keeps a second call from destroying the same object twice.
     */
    public void rollBack() {
        if(dayMedianVolume_ != null){
            dayMedianVolume_.destroy();
            dayMedianVolume_ = null;
        }
        
        // A valid model is destroyed. The provider is unregistered from the workspace in every
        // case.
        if((costmodel != null) && costmodel.isValid()){
            costmodel.destroy();
            costmodel = null;
        }
        if(ws_ != null){
            ws_.removeDataProvider(this);
        }
    }
    
    @Override
    public List<WorkspaceElement> getCreatedObjects(){
        // The superclass list is replaced by a new one only when a valid model exists. The group
        // is appended to whichever list is current, and a fresh list is made first only when that
        // list is empty.
        List<WorkspaceElement> l = super.getCreatedObjects();
        
        if((costmodel != null) && costmodel.isValid()){
            l = new ArrayList<WorkspaceElement>();
            l.add(costmodel);
        }
        
        if(dayMedianVolume_ != null){
            if(l.size() == 0){
                l = new ArrayList<WorkspaceElement>();
            }
            l.add(dayMedianVolume_);
        }
        
        return l;
    }
    

    /**
     * Only stores the properties, workspace and processing info and registers the provider;
     * nothing is read until createDataElements.
     */
    public void process(Properties props, Workspace ws, ProcessingInfo pi) {
        props_ = props; 
        ws_ = ws;
        pi_ = pi;
        
        // missing assets are only looked up when the asset provider is not a database DAO
        String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
        // When the property is absent or the provider is a database DAO, the flag keeps its
        // default of false; otherwise any value but true, ignoring case, also gives false.
        if(((strLMS != null) && (ws.getAssetProvider() instanceof DatabaseProviderDAO) == false)) {
            lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");
        }
        
        // Built before the provider is registered, so getExternalReference has a value as soon as
        // process returns.
        daoRef_ = new DAOReference(props_, this.getClass().getName(), false);
        ws_.addDataProvider(this);
    }
    
    /**
     * Runs the whole load: it resets the counters, validates the properties, reads the file, warns
     * about uncovered master assets and returns the created objects. IOException and
     * IllegalArgumentException, including a zero price or a file of fewer than 7 lines, go to
     * handleFatalError; a DAOProcessingException is printed and rethrown as a RuntimeException
     * with its message.
     */
    public Collection<WorkspaceElement> createDataElements(){
        InputStream is = null;

        try {
            long start = System.currentTimeMillis();
            
            // Cleared so that a model left from an earlier run cannot pass the null check that
            // follows buildCostModel.
            costmodel = null;
            String modelId = null;

            super.resetErrorWarningCount();		// replaces error and warning counters with 0
            super.validateProperties(props_);	// may throw DAOProcessingException
            
            if (pi_ != null) {
                setTargetLogger(pi_.getLogger());
            }
            
            String resource		= props_.getProperty(PROP_RES_URL);
            
            // this try includes the implementation of all reqd & optional props
            // plus instantiation of required objects, including the AssetMap
            // if resource is null then the inline resource should be used
            //
            try {
        		// reqd properties
        		modelId			= props_.getProperty(PROP_REQ_MODEL_ID);

        		// optional properties
         		super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));
        		
        		String masterCoverage = props_.getProperty(PROP_OPT_WARN_IF_MNC);
        		if(masterCoverage != null){
        		    // Case-sensitive: only the exact string false turns the warning off, while
        		    // FALSE or any other value leaves it on.
        		    masterCoverageWarn = !(masterCoverage.equals("false"));
        		}
         		        		
        		String ignoreMissing = props_.getProperty(PROP_OPT_IGNORE_MAW);
        		if(ignoreMissing != null){
        	    	// The property name is inverted relative to the field: warnings are on only when the
        	    	// property is exactly "false", and any other value turns them off.
        	    	missingAssetWarn   = ignoreMissing.equals("false");        		    
        		}

        		assetMap_ = super.getAssetMap(ws_, PROP_OPT_USE_MAP, props_.getProperty(PROP_OPT_USE_MAP));
        		                
            	if(resource != null) {
					is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_RES_URL);
            	} else {
            		// read from inline resource
            		is = super.getInputStream(PROP_RES_URL);
            		// A missing inline resource is reported as an invalid property, and the
            		// reference is marked inline only when a stream was found.
            		if(is == null) {
            			handleInvalidProperty(PROP_RES_URL, "invalid internal resource");
            		} else {
            			daoRef_.setInlineResource(true);
            		}
            	}

    			notifyPropertyResourceAccess(PROP_RES_URL, resource);

    			buildCostModel(is, ws_, modelId, assetMap_, missingAssetWarn);
    			if (costmodel == null) {
    				throw new IllegalArgumentException("cost model not created: fewer than 7 lines in " + resource);
    			}
                    
                //check asset coverage if required
                Set<Asset> assets = new HashSet<Asset>(ws_.getMasterSet().getAssets());
                // What remains are the master-set assets that are not among the model's assets;
                // with master {A,B,C} and model {A,C}, only B is warned about.
                assets.removeAll(costmodel.getAssets()); //removes cost model assets
                
                Iterator<Asset> it = assets.iterator();
                if (masterCoverageWarn && it.hasNext()) { //will contain master - model, so master does not have cost model for one or more assets
                	while (it.hasNext()) {
                		Asset a = it.next();
                		handleWarning("asset \"" + a.getIdentity() + "\" not represented in cost model");
					}
                }  
            	
			} catch (IOException e) {
				handleFatalError(e.getMessage());
			} catch (IllegalArgumentException e) {
				handleFatalError(e.getMessage());
			} finally {
            	if(pi_ != null){
            	    // Recorded in finally so the counts and the elapsed time are reported even
            	    // after a fatal error; 2500 ms is stored as 2.5 seconds.
            	    pi_.setErrors(super.getErrorCount());
            	    pi_.setWarnings(super.getWarningCount());
            	    pi_.setProcessingTime((System.currentTimeMillis()-start)/1000.0);                   		
            	}
            }
        } catch (DAOProcessingException ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex.getMessage());
        } finally {
        	
            // The stream is closed whichever path was taken, and a failure to close is only
            // printed.
            if (is != null){
            	try {
					is.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
        }
        
        return getCreatedObjects();
    }
        
    private void buildCostModel(InputStream is, Workspace ws, String modelId, AssetMap map, boolean missingAssetWarn) throws IOException, IllegalArgumentException, DAOProcessingException {
    	
    	String desc = "";
    	Date date = null;
		String fileURL = props_.getProperty(PROP_RES_URL);		
        int lineNum = 0;
        String line = null;
        DelimitedLine dLine = null;
        
        // Collected across all asset lines and turned into the median volume group after the loop
        // ends.
        Set<AssetValue> allDayMedianVolume = new HashSet<AssetValue>();
		LineParser lp = new LineParser(is);
		lp.setDelimiter(DELIMITER);
		lp.setTextQualifier("\"");
        
		while ((dLine = lp.getNextLine()) != null) {

            lineNum++;
			// New lists for each line; asset lines add a break and a slope together each time, so
			// the two sizes always match.
			List<Double> breaks = new ArrayList<Double>();
			List<Double> slopes = new ArrayList<Double>();
			int numCells = dLine.getNumCells();
			// read meta data, market dates and, identify groups
            if (lineNum > 7) {
            	// An asset line needs at least 11 cells, which gives it at least the pair in cells
            	// 8 and 9; shorter lines are logged as an invalid line format and skipped.
            	if (dLine.getNumCells() > 10) {
        			try {
		            	// get the asset if it exists in the universe        			            		
		            	String id = dLine.getCellTrim(0);       			
		            	
						// The map and the two flags decide how the id is resolved; a null result
						// skips the line after an optional warning.
						Asset a = retrieveAsset(ws, map, DELIMITER, daoCalledWithoutPreProcess_, id, lineNum, fileURL, lookupMissingAssets_, missingAssetWarn, props_.getProperty(PROP_OPT_USE_MAP));

		            	if (a == null) {
		            		if (missingAssetWarn) {
		            			handleWarning(DAOMessages.getMessage(DAOMessages.ASSET_NOT_IN_WORKSPACE, id, lineNum, fileURL));
		            		}
		            		continue;
		            	} else {
		            		
		            		double currBreakPointX  = 0.0;
		            		double prevBps          = 0.0;
		            		double prevSlope        = 0.0;
		            		double currSlope        = 0.0;		            		
			            	// The price in cell 4 scales each break point into the value stored as
			            	// a break.
			            	double price            = dLine.getCellAsDouble(4);

	                        // check if it is really zero
			            	
			            	if (Unit.isZero(price)) {
			            		// IllegalArgumentException is not caught by the
			            		// NumberFormatException handler below, so a zero price ends the
			            		// whole load with a fatal error in createDataElements.
			            		throw new IllegalArgumentException(String.format(
			            				"Price is zero for asset %s in line %s in %s",
			            				a.getIdentity(), Integer.toString(lineNum), fileURL));
	                        }  
			            	
			            	// Get 21 Day Median Volume
			            	double dayMedianVolume = 0.0;
			            	try {
				            	// An unparsable volume logs an error but leaves the value at 0.0,
				            	// and that value is still added to the group.
				            	dayMedianVolume = dLine.getCellAsDouble(COLUMN_21_DAY_MEDIAN_VOLUME);
			            	} catch (NumberFormatException e) {
			            		handleError(DAOMessages.getMessage(DAOMessages.INVALID_21_DAY_MEDIAN_VOLUME, dLine.getCell(COLUMN_21_DAY_MEDIAN_VOLUME), lineNum, fileURL));
			            	}
        	            	allDayMedianVolume.add(new AssetValue(a, dayMedianVolume));
        	            	
        	            	// Stays true only while every cost read so far on this line is zero;
        	            	// once a non-zero cost appears, it cannot turn back on.
        	            	boolean leadingZeroSlope = false;
        	            	
        	            	// from cell 8 on, every third cell holds a break point followed by its cost in bps
        	            	for (int i = 8; i < numCells; i+=3) {

        	            		// Each point's y is its cost in bps divided by 10000, times its x,
        	            		// and a segment's slope is its rise over its run. Example at price
        	            		// 50: cells 1000,10 give slope 0.001 at break 0; then 2000,20
        	            		// gives y values 1 and 4, slope 0.003, and break 1000*50 = 50000.
        	            		double nextBreakPointX = dLine.getCellAsDouble(i);
        	            		double currBps = dLine.getCellAsDouble(i+1);
        	            		double currBreakPointY = (prevBps/10000)*currBreakPointX;
        	            		double nextBreakPointY = (currBps/10000)*nextBreakPointX;

        	            		if (i==8) {
        	            			leadingZeroSlope = Unit.isZero(currBps);
        	            		} else {
        	            			leadingZeroSlope = leadingZeroSlope && Unit.isZero(currBps);
        	            		}
        	            		
        	            		if (leadingZeroSlope) {
        	            			if (i==8) {
        		            			// a leading zero cost starts with a zero slope at break zero
        		            			slopes.add(ZERO);
        		            			breaks.add(ZERO);
        	            			} 
        		            		
        	            			// Zero-cost points only move the start of the next segment;
        	            			// prevBps and prevSlope stay 0, so the first costed segment
        	            			// starts at y = 0 from the last zero-cost x.
        	            			currBreakPointX = nextBreakPointX;
        		            		continue;
        	            		}

    	        	           	// Equal x values would divide by zero, so such points go to the
    	        	           	// identical-break warning, which changes no state.
    	        	           	if (Unit.isNotZero(nextBreakPointX - currBreakPointX)) {
    	        	           		
    	        	           	    currSlope = ((nextBreakPointY - currBreakPointY)/(nextBreakPointX - currBreakPointX));
    	        	           	    
    	        	           	    double slopeDiff = currSlope - prevSlope;
    	        	           	    
    	        	           	    // only an increasing slope adds a break point
    	        	           	    if ((Unit.isNotZero(slopeDiff)) && (slopeDiff > 0)) {
    		        	           	    slopes.add(new Double(currSlope));
    	    		        		    breaks.add(new Double(currBreakPointX*price));
    	    		        		    // Only an accepted segment updates prevSlope, so each
    	    		        		    // later slope is compared with the last accepted slope,
    	    		        		    // not with the last slope read.
    	    		        		    prevSlope = currSlope;
    	    		        		    prevBps = currBps;	
    	        	           	    
    	    		        		    currBreakPointX = nextBreakPointX;
    	        	           	    } else if (Unit.isZero(slopeDiff)) {
    	        	           	    	// An equal slope adds no break, but the point is still
    	        	           	    	// consumed, so the next segment is measured from here
    	        	           	    	// while prevSlope stays unchanged.
    	        	           	    	handleWarning("no difference in slopes for line " + lineNum + " cell " + i + ": break=" + currBreakPointX + " curr slope=" + currSlope + " prev slope=" + prevSlope);
    	        	           	    	prevBps = currBps;
    	        	           	    	
    	        	           	    	currBreakPointX = nextBreakPointX;    	        	           	    	
    	        	           	    } else {
    		        	           	    // A falling slope is dropped with a warning, so the stored
    		        	           	    // slopes only ever rise; the x and cost still advance, and
    		        	           	    // the next slope is measured from this point.
    		        	           	    handleWarning("non-convexity for line " + lineNum + " cell " + i + ": break=" + currBreakPointX + " curr slope=" + currSlope + " prev slope=" + prevSlope);
    		        	           	    	        	           	    	
    		        	           	    prevBps = currBps;	        	           	    	
    		        	           	    currBreakPointX = nextBreakPointX;
    	        	           	    }	        	           	    
    	        	           	} else {
    	        	           		// currSlope here is the value left from an earlier cell, or
    	        	           		// 0.0 if none was computed yet, so it only picks the wording
    	        	           		// of the warning.
    	        	           		if (Unit.isZero(currSlope - prevSlope)) {
    	        	           			handleWarning("identical break points for line " + lineNum + " cell " + i + ": break=" + currBreakPointX + " next break=" + nextBreakPointX + " slopes are same: " + currSlope );
    	        	           		} else {
    	        	           			handleWarning("identical break points for line " + lineNum + " cell " + i + ": break=" + currBreakPointX + " next break=" + nextBreakPointX + " slopes are different: curr=" + currSlope + " prev=" + prevSlope );
    	        	           		}
    	        	           	    
    	        	           	}
        	            	}
        	            	loadCostStructure(breaks, slopes, costmodel, a, lineNum);
		            	}
            		} catch (NumberFormatException e) {
            			handleError(DAOMessages.getMessage(DAOMessages.INVALID_NUMBER, lineNum, fileURL));
            		}
            	} else {
            		handleError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT, lineNum, fileURL));
            	}
            } else if ((lineNum == 3 || lineNum == 4)) {
	        	// lines 3 and 4 hold the description of the model
				line = dLine.getLine();
	        	int chop = line.lastIndexOf(">");
		        if (chop < line.length()) {
		        	desc += line.substring(chop + 1)+ ((lineNum==3) ? " " : "");
		        }
			} else if (lineNum == 2) {
	        	// there is date (in form: yyyyMMdd) format that needs to be parsed from line 2
				line = dLine.getLine();
	        	int chop = line.lastIndexOf(">");
		        try {
					if (chop < line.length()) {
						// A parse failure only logs a warning, which leaves date null for both the
						// model and the group.
						date = DATE_FORMAT_ITG.parse(line.substring(chop + 1));
					}
		        } catch (ParseException pe) {
		        	handleWarning("invalid date on line 2:" + line);
		        }
	        } else if (lineNum == 7) {
	        	// the cost model is created once the header lines have been read
	        	costmodel = new TransactionCostModel(ws_, modelId, desc, date, Unit.CURRENCY);
	        }
		}
		
		// We create a new Group for the 21 Day Median Volume
		String idPrefix = modelId + ".";
		// Built only when the flag is on and at least one asset line reached the volume step; the
		// group takes the same date as the model.
		if (INCLUDE_21_DAY_MEDIAN_VOLUME && allDayMedianVolume.size() > 0) {
			dayMedianVolume_ = new SimpleGroup(ws_, idPrefix + GROUP_NAME_21_DAY_MEDIAN_VOLUME, GROUP_NAME_21_DAY_MEDIAN_VOLUME, date, Unit.CURRENCY);
			for (AssetValue assetValue : allDayMedianVolume) {
				dayMedianVolume_.setComposition(assetValue);
			}
		}
    }

    
    /**
     * loads buy and sell breaks into TransactionCostModel
     * @param breaks
     * @param slopes
     * @param tcm
     * @param a
     * @param lineNum line number in the file, or -1 if not read from a line
     * @throws DAOProcessingException
     */
    private void loadCostStructure(List breaks, List slopes, TransactionCostModel tcm, Asset a, int lineNum) throws DAOProcessingException {
    	
		// Entries must be Double objects in matching order, and pair i becomes both a buy slope
		// and a sell slope with the same break and value. Lists from buildCostModel always match
		// in size, so the size check matters for lists from assetAdded; those arrive with lineNum
		// -1, and their messages cite only the file.
		String fileURL = props_.getProperty(PROP_RES_URL);
    	int size = breaks.size();
    	
    	if (slopes.size() != size) {
    		if (lineNum != -1) {
    			handleWarning(DAOMessages.getMessage(DAOMessages.NOT_ENOUGH_SLOPES, a.getIdentity(), lineNum, fileURL));
    		} else {
    			handleWarning(DAOMessages.getMessage(DAOMessages.NOT_ENOUGH_SLOPES, a.getIdentity(), fileURL));
    		}
    		return;
    	}
    	
    	try {
    		// create the cost structure
    		CostStructure cs = new CostStructure(tcm);
    		cs.includeAsset(a);	
    		
    		for (int i=0; i < size; i++) {
    			double breakValue = ((Double) breaks.get(i)).doubleValue();
    			double slopeValue = ((Double) slopes.get(i)).doubleValue();

    			cs.addBuySlope(breakValue, slopeValue);
    			cs.addSellSlope(breakValue, slopeValue);
    		}	

    	} catch (Exception ex) {
    		// if any of these fail log to console and fail out
    		ex.printStackTrace();
    		if (lineNum != -1) {
    			// Any exception while the structure is built, including a cast failure on a
    			// non-Double entry, is printed and then reported as fatal with the asset identity.
    			handleFatalError(ex.getMessage() + " - " + a.getIdentity() + DAOMessages.getLineText(lineNum, fileURL));
    		} else {
    			handleFatalError(ex.getMessage() + " - " + a.getIdentity() + DAOMessages.getFileText(fileURL));
    		}
    	}
    }


	public void loadProvider(Workspace ws){
            // we do not load anything here.
	}
	
	public void unloadProvider(){
	}


	public ExternalReference getExternalReference(){
		return daoRef_;
	}
	
	// DataProvider methods
	
	public boolean assetAdded(Asset asset){
            // With an asset map, the first mapping that has an entry in assetCSMap_ wins; without
            // a map, the asset identity is the key. The entry is a list whose elements 1 and 2
            // hold the breaks and slopes, loaded with lineNum -1.
            boolean dataLoaded = false;
            
            ArrayList csValues = null;
            
            if(assetMap_ != null){
                String mappings[] = assetMap_.getAssetMappings(asset);
                
                for(int i=0;i<mappings.length;i++){
                    csValues = (ArrayList) assetCSMap_.get(mappings[i]);
                    if(csValues != null) break;
                }
            } else {
                csValues = (ArrayList) assetCSMap_.get(asset.getIdentity());
            }
            
            
            if(csValues == null) return dataLoaded;
            
            // Any exception, such as a list that is too short or an element of the wrong type,
            // leaves dataLoaded false and is otherwise ignored.
            try {
                List buyBreaks  = (List) csValues.get(1);
                List buySlopes  = (List) csValues.get(2);
                
                
                loadCostStructure(buyBreaks, buySlopes, costmodel, asset, -1);
                dataLoaded = true;
            } catch (Exception me){
                // NOOP
            }
              
            return dataLoaded;
	}
	
	public Collection assetsAdded(Collection assets){
	    
	    // Starts from a copy of all the given assets and removes each one that assetAdded loaded,
	    // so the result holds the assets still without data; with [A,B] and only A loaded, [B] is
	    // returned.
	    ArrayList unloadedAssets = new ArrayList(assets);
	    
	    Iterator ai = assets.iterator();
	    
	    while(ai.hasNext()){
	        Asset asset = (Asset) ai.next();
	        
	        boolean success = assetAdded(asset);
	        
	        if(success) unloadedAssets.remove(asset);

	    }
	    
	    return unloadedAssets;
	}
	
	public boolean isDataElementsEditable(){
		return true;
	}
	
	public boolean isDataElementValuesEditable(){
		return true;
	}
	
	public boolean isDiffEnabled(){
		return false;
	}

	public DataProvider getDataProvider(){
		return this;
	}
	
	public void setProperties(Properties props){
	    // The given properties become the defaults of a new Properties object, so lookups fall
	    // through to them; the reference is updated only if process has already created it.
	    props_ = new Properties(props);
		
		if(daoRef_ != null){
	        daoRef_.setReferenceProperties(props_);
		}
	}
	
	public void clearAdditionalCreatedDataElements(){}
	public Collection<WorkspaceElement> getAdditionalCreatedDataElements(){ return Collections.emptyList();}
        
}
