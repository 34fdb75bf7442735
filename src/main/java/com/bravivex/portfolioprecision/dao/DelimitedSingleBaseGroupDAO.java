/*
 * Loads one group or benchmark from a delimited text resource whose lines carry an asset name in
 * the first cell and a value in the second, and serves as the workspace's data provider for that
 * group. createDataElements reads everything from props_ and ws_, which preProcess or process must
 * set first. preProcess runs it as a dry run that validates properties and asset availability
 * without building anything, while createDataElements() does the real load, creating the group and
 * filling compositions through parse. Every validation or parse failure clears the shared
 * preProcessSuccess_ flag. editable_ is forced true whenever the provider writes or destroys the
 * group itself, then restored.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Benchmark;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ITextGroup;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.TextGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOMessages;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.InLineDAOProcessor;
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
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Common base class for DelimitedSingleGroupDAO and DelimitedSingleBenchmarkDAO.
 * 
 */
abstract class DelimitedSingleBaseGroupDAO extends InLineDAOProcessor implements DataProvider {
	// PROPERTIES:
	// Filter Operators
	public static final int FILTER_OPERATOR_LESS_THAN	= -1;
	/**
	 * These codes are the switch cases in parse; EQUAL is handled by the default case there, which
	 * compares within Unit.isZero tolerance.
	 */
	public static final int FILTER_OPERATOR_EQUAL		= 0;
	public static final int FILTER_OPERATOR_GREATER_THAN= 1;
	
	// REQUIRED
	public static final String PROP_REQ_GROUP_ID	= "group-id";
	/**
	 * The required, resource and optional key sets are passed to the superclass through the
	 * constructor maps; validateProperties checks them at the start of each load.
	 */
	public static final String PROP_REQ_UNIT		= "unit";
	public static final String PROP_REQ_DELIMITER	= "delimiter";
	public static final String PROP_REQ_IS_BENCHMARK= "is-benchmark";
	
	// RESOURCE
	public static final String PROP_RES_URL			= "url";
	
	// OPTIONAL
	public static final String PROP_OPT_ON_ERROR			= "on-error";
	public static final String PROP_OPT_DESC				= "desc";
	public static final String PROP_OPT_DATE				= "date";
	public static final String PROP_OPT_USE_MAP				= "use-map";
	public static final String PROP_OPT_IGNORE_VALUES		= "ignore-values";
	public static final String PROP_OPT_DEF_MISS_VAL		= "default-missing-value";
	public static final String PROP_OPT_USE_FILTER			= "use-filter";
	public static final String PROP_OPT_FILTER_VALUE		= "filter-value";
	public static final String PROP_OPT_FILTER_OPERATOR		= "filter-operator";
	public static final String PROP_OPT_IGNORE_MAW			= "ignore-missing-asset-warning";
	public static final String PROP_OPT_SAVE_REFERENCE		= "save-reference";
	public static final String PROP_OPT_EDITABLE			= "editable";
	public static final String PROP_OPT_NUMBER_FORMAT		= "number-format";
	public static final String PROP_OPT_LOOKUP_MISSING_ASSETS = "lookup-missing-assets";
	public static final String PROP_OPT_TOP_LINES_IGNORE	= "start-line";
	public static final String PROP_OPT_HTTP_AUTHENTICATION	= "http-authentication";
	public static final String PROP_OPT_HTTP_USER			= "http-username";
	public static final String PROP_OPT_HTTP_PASSWORD		= "http-password";
	public static final String PROP_OPT_HTTP_HEADERS		= "http-headers";
	
	/**
	 * Matched case-insensitively against filter-operator: index 0 selects LESS_THAN, index 2
	 * selects GREATER_THAN, and index 1 keeps the EQUAL default.
	 */
	public static final String[] filterOperators = {	"LESS THAN",
														"EQUAL",
														"GREATER THAN" };
	// END PROPERTIES
	
	private Group group_;

	/**
	 * Set only when default-missing-value parses as a number and the unit is not TEXT; it turns on
	 * default filling after parse.
	 */
	private boolean useDefaultValue_; 
	/**
	 * When true, parse stores 1 for every accepted asset instead of the cell value.
	 */
	private boolean ignoreValues_;
	
	// Locals
	protected Properties props_;
	/**
	 * Returned by both editability queries; the provider temporarily overrides it while it writes
	 * compositions itself.
	 */
	private boolean editable_ = true;
	private boolean lookupMissingAssets_ = false;
	/**
	 * After one completed load, a later load that finds the group already in the workspace reuses
	 * it and empties it instead of failing as non-unique.
	 */
	private boolean creationDone_ = false;
	/**
	 * Warning stays on only when ignore-missing-asset-warning is exactly "false"; any other value
	 * turns it off.
	 */
	private boolean missingAssetWarn = true;

	// Keeps track of the first line
	protected int startingLineNumber = 0;
	
	// Number of top lines to ignore while parsing a file
	protected int ignoreTopLines = 0;

	/**
	 * Created only in process, so after preProcess alone it is null and the inline-resource flag
	 * is not recorded.
	 */
	private DAOReference daoRef_;
		
	// Attribute value unloaded: used when asset not in workspace
	private HashMap assetCompositionMap_ = new HashMap();
	private AssetMap assetMap_;
	protected Workspace ws_;
	private ProcessingInfo pi_;
	/**
	 * Rebuilt on each assetsAdded call.
	 */
	private ArrayList unloadedAssets_;
    String delimiter = ",";
    /**
     * Stays true until preProcess runs; parse uses it to decide whether errors must be reported
     * and counted against success again.
     */
    private boolean daoCalledWithoutPreProcess_	= true;
    private boolean preProcessSuccess_			= true;
    private String numberFormat_;
	
	/**
	 * Hands the property-type map and the required, resource and optional property maps to
	 * InLineDAOProcessor.
	 */
	public DelimitedSingleBaseGroupDAO(Map propTypes, Map propsReq, Map propsRes, Map propsOpt) {
	        super(propTypes, propsReq, propsRes, propsOpt);
	}

	public boolean supportsRollBack() {
	        return true;
	}
	
	/**
	 * Returns a one-element list holding the group when a valid group exists, otherwise whatever
	 * the superclass reports.
	 */
	public List getCreatedObjects() {
	        List objects = super.getCreatedObjects();
	        if (group_ != null && group_.isValid()){
	                objects = new ArrayList();
	                objects.add(group_);
	        }
	        return objects;
	}

	/**
	 * Forces editable_ true so the group may be destroyed, then restores it and detaches this
	 * provider from the workspace.
	 */
	public void rollBack(){
	        if (group_ != null && group_.isValid()){
	        	boolean origEditable = editable_;
	        	editable_ = true;
				group_.destroy();
				group_ = null;
				editable_ = origEditable;
	        }
	        if (ws_ != null) {
				ws_.removeDataProvider(this);
	        }
	}

	/**
	 * preProcessSuccess_ is never reset to true, so once any run fails, later preProcess calls
	 * also return false.
	 */
	public boolean preProcess(Properties props, Workspace ws, ProcessingInfo pi){
		daoCalledWithoutPreProcess_ = false;
		this.props_				= props;
		this.ws_				= ws;
		this.pi_				= pi;

		String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
		
		if (strLMS != null) {
			lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");
		}

		String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
		
		if (strEditable != null) {
			editable_ = strEditable.equalsIgnoreCase("true");
		}
		createDataElements(true); // do pre-processing
		return preProcessSuccess_;
	}	
	
	/**
	 * Only records the options, builds the reference and registers with the workspace; no data is
	 * read until createDataElements() runs.
	 */
	public void process(Properties props, Workspace ws, ProcessingInfo pi){
		this.props_				= props;
		this.ws_				= ws;
		this.pi_				= pi;
		String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
		
		if (strLMS != null) {
			lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");
		}

		String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
		
		if (strEditable != null) {
			editable_ = strEditable.equalsIgnoreCase("true");
		}

		daoRef_ = new DAOReference(props_, this.getClass().getName(), false);
	    ws_.addDataProvider(this);
 	}
	
	public void setProcessingInfo(ProcessingInfo pi) {
		this.pi_ = pi;
	}

	/**
	 * Real load: builds and fills the group, then reports it through getCreatedObjects.
	 */
	public Collection createDataElements() { 
		createDataElements(false);
		return getCreatedObjects();
	}

	/**
	 * IllegalArgumentException and IOException become fatal errors and the method still returns; a
	 * DAOProcessingException escapes as a RuntimeException carrying only its message.
	 */
	public Collection createDataElements(boolean isPreProcess) { 
		try {
		long start = System.currentTimeMillis();
		group_ = null;
		String groupId = null;
		InputStream is = null;
		// Resetting counters makes the error and warning totals written to pi_ in the finally
		// block cover this run only.
		super.resetErrorWarningCount();
		
        super.validateProperties(props_);
		
		// Set the ProcessingInfo.  This will set the target Logger.
		if(pi_!=null){
			setTargetLogger(pi_.getLogger());
		}
		
		numberFormat_	= props_.getProperty(PROP_OPT_NUMBER_FORMAT);

		String ignoreMissing = props_.getProperty(PROP_OPT_IGNORE_MAW);
		if (ignoreMissing != null)
			missingAssetWarn = ignoreMissing.equals("false");
		
		boolean origEditable = editable_;
		// Editability is forced only for the real load so that the group's compositions can be
		// written; finally restores it.
		if(!isPreProcess){
			editable_ = true;
		}
		
		try {
			groupId	= props_.getProperty(PROP_REQ_GROUP_ID);

			// Get the delimiter
			String delimiter = props_.getProperty(PROP_REQ_DELIMITER);
	    
			
			super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));
			
			assetMap_ = super.getAssetMap(ws_, PROP_OPT_USE_MAP, props_.getProperty(PROP_OPT_USE_MAP));

			String attributeUnit= props_.getProperty(PROP_REQ_UNIT);
			if (attributeUnit == null) {
				handleInvalidProperty(PROP_REQ_UNIT, "invalid unit: " + attributeUnit);
				preProcessSuccess_ = false;
			}
			Unit unit = Unit.valueOf(attributeUnit);
			if (unit == null) {
				handleInvalidProperty(PROP_REQ_UNIT, "invalid unit: " + attributeUnit);
				preProcessSuccess_ = false;
			}

			useDefaultValue_=false;
			String defaultValue_	= props_.getProperty(PROP_OPT_DEF_MISS_VAL);
			double defaultValueDouble = 0;
			// For TEXT the default stays a string and is written as-is later; otherwise "0.5"
			// becomes 0.5 and enables filling, while "abc" is reported as an invalid property.
			if (defaultValue_ != null && unit!=Unit.TEXT) {
				try {
					defaultValueDouble = Double.parseDouble(defaultValue_);
					useDefaultValue_ = true;
				} catch (NumberFormatException e) {
					handleInvalidProperty(
									PROP_OPT_DEF_MISS_VAL,
									"invalid numeric value: " + defaultValue_);
					preProcessSuccess_ = false;
				}
			}
			
			// get the start-line property
			String ignoreTopLinesStr = props_.getProperty(PROP_OPT_TOP_LINES_IGNORE);
			// A non-numeric value throws NumberFormatException, a subclass of
			// IllegalArgumentException, which the outer catch reports as a fatal error.
			this.ignoreTopLines = ignoreTopLinesStr == null ? 0 : Integer.parseInt(ignoreTopLinesStr);
			
			String resource = props_.getProperty(PROP_RES_URL);
			// Use the url property if it is set, otherwise fall back to the inline resource.
			if(StringUtils.isNotBlank(resource)) {
				is = getInputStream(props_, PROP_RES_URL);
			} else {
				is = super.getInputStream(PROP_RES_URL);
				// An absent inline resource is an error; a present one is marked on the reference
				// only if process already created it.
				if(is == null) {
					handleInvalidProperty(PROP_RES_URL, "invalid internal resource");
					preProcessSuccess_ = false;
				} else {
					if (daoRef_ != null) {
						daoRef_.setInlineResource(true);
					}
				}
				
			}
			Date attributeDate = null;
			
			String dateString	= props_.getProperty(PROP_OPT_DATE);
			if (dateString != null) {
				try{
					// An unparsable date is dropped silently and the group gets a null date.
					attributeDate = DAOPropertyType.DEFAULT_DATE_FORMAT.parse(dateString);
				}catch(Exception e){
				      attributeDate = null;
				}
        	}

			// A new identity is only validated during pre-processing; the real load builds a
			// Benchmark, or a TextGroup for TEXT units and a SimpleGroup otherwise.
			if (ws_.getGroup(groupId) == null) {
				String isBm = props_.getProperty(PROP_REQ_IS_BENCHMARK);
				boolean bm = isBm == null ? false : isBm.equalsIgnoreCase("true");
				boolean bDebug = isDebugEnabled();
				if (bm) {
					// Benchmarks reject PRICE, NUMBER and TEXT units.
					if (unit == Unit.PRICE || unit == Unit.NUMBER || unit == Unit.TEXT) {
						handleInvalidProperty(PROP_REQ_UNIT, "invalid unit for benchmark: " + attributeUnit);
						preProcessSuccess_ = false;
					}
					if(!isPreProcess){
						if (bDebug) {
							debug("adding benchmark \"" + groupId + "\" to workspace");
						}
						group_ = new Benchmark(ws_, groupId, props_.getProperty(PROP_OPT_DESC),
								attributeDate, unit);
					} else if(isPreProcess && ws_.getGroup(groupId)!=null){
		            	preProcessSuccess_ = false;
		            	throw new IllegalArgumentException("Invalid identity \"" + groupId + "\"");
					}
				} else {
					if(!isPreProcess){
						if (bDebug) {
							debug("adding group \"" + groupId + "\" to workspace");
						}
						if (unit == Unit.TEXT){
							group_ = new TextGroup(ws_, groupId, props_.getProperty(PROP_OPT_DESC),
					                    attributeDate, unit);
						}else{
							group_ = new SimpleGroup(ws_, groupId, props_.getProperty(PROP_OPT_DESC),
									attributeDate, unit);
						}
					} else if(isPreProcess && ws_.getGroup(groupId)!=null){
		            	preProcessSuccess_ = false;
		            	throw new IllegalArgumentException("Invalid identity \"" + groupId + "\"");
					}
				}
			} else {
				// An existing group is an error on the first load; after a completed load it is
				// reused with its compositions cleared, so the file reloads into it.
				if(!creationDone_){
	            	String message	= "Non-unique identifier \"" + groupId + "\"";
	            	preProcessSuccess_ = false;
					throw new IllegalArgumentException(message);
				} else {
					group_ = ws_.getGroup(groupId);
					// delete all assets
					Set assets = new HashSet(group_.getAssets());
					// Iterates a copy because removeComposition changes the group's own asset set.
					for (Iterator it=assets.iterator(); it.hasNext();) {
						Asset asset = (Asset)it.next();
						group_.removeComposition(asset);
					}
				}
			}
			
			String ignoreValueStr = props_.getProperty(PROP_OPT_IGNORE_VALUES);
			if (ignoreValueStr != null) {
				// Boolean.valueOf yields true only for "true" in any case, so any other text means
				// false.
				ignoreValues_ = Boolean.valueOf(ignoreValueStr).booleanValue();
			} else {
				ignoreValues_ = false;
			}

			String useFilter = props_.getProperty(PROP_OPT_USE_FILTER);
			boolean filterOn = false;
			double filterValue = 0;
			int filterOperator = 0;
			if (useFilter != null) {
				// Unlike the other flags, use-filter must be exactly "true", case-sensitive.
				filterOn	= useFilter.equals("true");
				if (filterOn) {
		        	if (unit == Unit.TEXT){
		        		handleInvalidProperty(PROP_REQ_UNIT, "User can not set \"use filter value\" with the following Attribute Unit: "+ attributeUnit);
		        		preProcessSuccess_ = false;
		        	}
					
					String fv= props_.getProperty(PROP_OPT_FILTER_VALUE);
					try {
						// A missing filter value is routed to the same error as an unparsable one.
						if (fv == null) {
							throw new NumberFormatException();
						}
						filterValue = Double.parseDouble(fv);
					} catch (NumberFormatException e) {
						handleInvalidProperty(PROP_OPT_FILTER_VALUE, "invalid numeric value: " + fv);
						preProcessSuccess_ = false;
					}

					String fo = props_.getProperty(PROP_OPT_FILTER_OPERATOR);
					if (filterOperators[0].equalsIgnoreCase(fo)) {
						filterOperator = FILTER_OPERATOR_LESS_THAN;
					} else if (filterOperators[2].equalsIgnoreCase(fo)) {
						filterOperator = FILTER_OPERATOR_GREATER_THAN;
					} else if (filterOperators[1].equalsIgnoreCase(fo)) {
						// EQUAL keeps the default operator
					} else {
						handleInvalidProperty(PROP_OPT_FILTER_OPERATOR, "invalid filter operator: " + fo);
						preProcessSuccess_ = false;
					}
				}
			}

			notifyPropertyResourceAccess(PROP_RES_URL, resource);
			// In pre-processing group_ is normally null, so parse only checks assets and line
			// format without writing compositions.
			parse(is, ws_, group_, assetMap_, delimiter, filterOn, filterValue,
					filterOperator, isPreProcess);
			// Every master-set asset absent from the group after parsing gets the default: with
			// master set A, B, C and a file listing only A, both B and C receive it.
			if(useDefaultValue_ && !isPreProcess){
				Set assets=new HashSet(ws_.getMasterSet().getAssets());
				assets.removeAll(group_.getAssets());
				for (Iterator it=assets.iterator(); it.hasNext();) {
					Asset currentAsset = (Asset)it.next();
					if (unit == Unit.TEXT) {
						((ITextGroup)group_).setComposition(currentAsset,defaultValue_);
					}else{
						group_.setComposition(currentAsset,defaultValueDouble);
					}
				}
			}
			// Set even when errors were reported, as long as no exception reached the catch
			// blocks.
			creationDone_ = true;
		} catch (IllegalArgumentException e) {
			preProcessSuccess_ = false;
			handleFatalError(e.getMessage());
		} catch (IOException e) {
			preProcessSuccess_ = false;
            handleFatalError(e.getMessage());
        } finally {
        	if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
					preProcessSuccess_ = false;
					handleFatalError(ioe.getMessage());
				}
			}
        	if (pi_ != null) {
					
				// Processing time is reported in seconds, so 1500 ms becomes 1.5.
				pi_.setErrors(super.getErrorCount());
				pi_.setWarnings(super.getWarningCount());
					
				pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000.0);
				}
        	if(!isPreProcess) editable_ = origEditable;
        }
		} catch(DAOProcessingException ex) {
			ex.printStackTrace();
			preProcessSuccess_ = false;
			throw new RuntimeException(ex.getMessage());
		}
		return getCreatedObjects();
	}
	
	
	/**
	 * Reads lines through LineParser with the configured number format, skipping leading lines;
	 * pre-processing checks each name with assetAvailable, while the real load resolves it with
	 * retrieveAsset and writes compositions.
	 */
	private void parse(InputStream is, Workspace ws, Group g, AssetMap map,
			String delimiter, boolean filterOn, double filterValue,
			int filterOperator, boolean isPreProcess) throws IOException,
			IllegalArgumentException, DAOProcessingException {
		String fileURL = props_.getProperty(PROP_RES_URL);
		int lineNum = startingLineNumber;
		boolean bDebug = isDebugEnabled();
	    LineParser lineParser= new LineParser(is, null, numberFormat_);
	    lineParser.setDelimiter(delimiter);
	    DelimitedLine line=null;
	    while((line= lineParser.getNextLine())!=null) {
			lineNum++;
			if (lineNum > this.ignoreTopLines){
				// Quotes around the first cell are trimmed; a null name takes the
				// invalid-line-format branch below.
				String assetName = com.bravivex.utilities.txt.StringUtils.trimStringQuotes(line.getCell(0));
				String assetValue= line.getCell(1);
				if (assetName != null) {
					try {
						Asset currentAsset = null;
						if(isPreProcess){
							boolean assetAvailable = assetAvailable(ws,
									map, delimiter, assetName,
									lineNum, fileURL,
									lookupMissingAssets_, missingAssetWarn,
									props_.getProperty(PROP_OPT_USE_MAP));
							if (!assetAvailable) {
								preProcessSuccess_ = false;
							}
						}else{
							currentAsset = retrieveAsset(ws, map,
									delimiter,
									daoCalledWithoutPreProcess_,
									assetName,
									lineNum, fileURL,
									lookupMissingAssets_, missingAssetWarn,
									props_.getProperty(PROP_OPT_USE_MAP));
						}
						// The numeric check needs a group, so during pre-processing, where g is
						// null unless an existing group was reused, values are not checked here.
						if (g != null && g.getUnit() != Unit.TEXT) {
							Double dValue= line.getCellAsDouble(assetValue);
							// NaN or infinite values are turned into the invalid-asset-value error
							// reported below.
							if (dValue.equals(Double.NaN) || dValue.isInfinite()) {
								throw new NumberFormatException();
							}
						}
						if (currentAsset != null && !isPreProcess) {
							if (filterOn) {
	                            double assetValueAsDouble= line.getCellAsDouble(assetValue);
	                            // With ignore-values on, the filter compares and stores 1 rather
	                            // than the cell value.
	                            double value= ignoreValues_ ? 1 : assetValueAsDouble;
	                            switch (filterOperator) {
	                            	case FILTER_OPERATOR_LESS_THAN:
	                            		// Inclusive bound: with filter value 10, a value of 10 is
	                            		// added and 10.1 is skipped.
	                            		if (value <= filterValue) {
	                            			if (bDebug) {
	                            				debug("adding asset \"" + assetName
	                            						+ "\" to group");
	                            			}
	                            			g.setComposition(currentAsset, value);
	                            		}
	                            		break;
	                            	case FILTER_OPERATOR_GREATER_THAN:
	                            		// Also inclusive: with filter value 10, a value of 10 is
	                            		// added and 9.9 is skipped.
	                            		if (value >= filterValue) {
	                            			if (bDebug) {
	                            				debug("adding asset \"" + assetName
	                            						+ "\" to group");
	                            			}
	                            			g.setComposition(currentAsset, value);
	                            		}
	                            		break;
	                            	default:
	                            		// Equality uses Unit.isZero on the difference, so values
	                            		// within its tolerance of the filter value count as equal.
	                            		if (Unit.isZero(value - filterValue)) {
	                            			if (bDebug) {
	                            				debug("adding asset \"" + assetName
	                            						+ "\" to group");
	                            			}
	                            			g.setComposition(currentAsset, value);
	                            		}
	                            }
							} else {
								if (bDebug) {
									debug("adding asset \"" + assetName
											+ "\" to group");
			                    }
								// Without a filter, TEXT groups store the raw cell string and
								// numeric groups the parsed value, or 1 when ignore-values is on.
								Unit unit = g.getUnit();
								if (unit == Unit.TEXT) {
									((ITextGroup)g)
											.setComposition(currentAsset,
													assetValue);
								}else {
									double assetValueAsDouble = line.getCellAsDouble(assetValue);
									double value= ignoreValues_ ? 1 : assetValueAsDouble;
									g.setComposition(currentAsset, value);
								}
							}
						}
					} catch (NumberFormatException e) {
						// The message is reported in both branches, but success is cleared only
						// during pre-processing or when pre-processing was skipped.
						if (!isPreProcess && !daoCalledWithoutPreProcess_) {
							handleError(DAOMessages.getMessage(DAOMessages.INVALID_ASSET_VALUE, assetName, assetValue, new Integer(lineNum), fileURL));
						} else {
							handleError(DAOMessages.getMessage(DAOMessages.INVALID_ASSET_VALUE, assetName, assetValue, new Integer(lineNum), fileURL));
							preProcessSuccess_ = false;
						}
					}
				} else {
					// A line without an asset name is reported only during pre-processing or when
					// pre-processing was skipped.
					if (!isPreProcess && !daoCalledWithoutPreProcess_) {
						// Already reported during pre-processing.
					} else {
						handleError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT, new Integer(lineNum), fileURL));
						preProcessSuccess_ = false;
					}	
				}
			}
	    }

		// Subclasses may override getWarnings to add one summary warning after all lines are read.
		String warnings = getWarnings();
		if (warnings.length() > 0) {
			handleWarning(warnings);
		}
	}
	
	/**
	 * Loading and unloading need no work, since createDataElements does the loading.
	 */
	public void loadProvider(Workspace ws) { }

	public void unloadProvider() { }

	public ExternalReference getExternalReference() {
		return daoRef_;
	}

	/**
	 * Looks up a stored value for a newly added asset, trying each asset-map mapping in order or
	 * else its identity, and writes it as a composition with editing forced on; it returns false
	 * when no value is found or setComposition throws.
	 */
	public boolean assetAdded(Asset asset) {
		boolean dataLoaded = false;
		boolean origEditable = editable_;
		editable_ = true;
		Object value = null;
		if (assetMap_ != null) {
			String mappings[] = assetMap_.getAssetMappings(asset);
			for (int i = 0; i < mappings.length; i++) {
				value = assetCompositionMap_.get(mappings[i]);
				if (value != null) 
					break;
			}
		} else {
			value = assetCompositionMap_.get(asset.getIdentity());
		}
		
		if (value == null) {
			editable_ = origEditable;
			return dataLoaded;
		}
		
		try {
			group_.setComposition(asset, ((Double)value).doubleValue());
			dataLoaded = true;
		} catch (Exception e) { }
		editable_ = origEditable;
		return dataLoaded;
	}
	
	public Collection assetsAdded(Collection assets) {
		// Returns the assets whose value could not be applied, in the order given.
		unloadedAssets_ = new ArrayList(assets);
		for (Iterator assetIterator = assets.iterator(); assetIterator.hasNext();) {
			Asset asset = (Asset)assetIterator.next();
			boolean success = assetAdded(asset);
			if(success)
				unloadedAssets_.remove(asset);
		}
		
		return unloadedAssets_;
	}

	public void clearAdditionalCreatedDataElements() { }
	
	/**
	 * Always empty, because this provider creates only the group itself.
	 */
	public Collection<WorkspaceElement> getAdditionalCreatedDataElements() { 
		return Collections.EMPTY_LIST;
	}

	public boolean isDataElementsEditable() {
		return editable_;
	}
	
	/**
	 * Values and elements share one flag, so both are editable or neither.
	 */
	public boolean isDataElementValuesEditable() {
		return editable_;
	}

	public boolean isDiffEnabled() {
		return true;
	}

	public DataProvider getDataProvider() {
		return this;
	}
	
	public boolean isRefreshSupported(){
		return true;
	}
	
	/**
	 * The given properties become defaults of a new Properties object, so getProperty still finds
	 * them; the reference, if one exists, gets the new set too.
	 */
	public void setProperties(Properties props){
		props_ = new Properties(props);
		if(daoRef_!=null){
			daoRef_.setReferenceProperties(props_);
		}
	}	
	
	/**
	 * Opens the resource named by propKey through InputStreamFactory, which detects compression;
	 * subclasses may override this.
	 */
	protected InputStream getInputStream(Properties props, String propKey)
			throws IOException, DAOProcessingException {
		return InputStreamFactory.createAutoDetectCompressionInputStream(props, propKey);
	}
	
    /**
     * The base version returns an empty string, so parse emits no summary warning.
     */
    protected String getWarnings() {
	    return "";
	}
}
