/*
 * Reads a delimited text file whose header declares one column per group, benchmark or asset map,
 * builds those elements in a workspace, and fills them with one row of values per asset.
 * preProcess runs a validating pass, and process stores the properties, builds a DAOReference and
 * registers the object as a data provider; createDataElements then runs the creating pass through
 * parse, which hands the header lines to processHeader and each data row to populateWSElements.
 * Rows whose asset cannot be found are kept in workspaceElementsMap_ as raw cell strings and
 * applied later by assetAdded, matched by position against workspaceElements. The passes share
 * state in fields: workspaceElements, hasDescription and defaultMissingValues from the header,
 * preProcessSuccess_ for any reported problem, and creationDone_, which turns later creating
 * passes into refreshes that reuse the elements of the prior pass. rollBack destroys those
 * elements and unregisters the provider.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Benchmark;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.GroupProperties;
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
import com.bravivex.portfolioprecision.providers.AssetProvider;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;
import com.google.common.collect.Lists;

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
 * The delimited multi-group DAO imports delimited text information into multiple groups, benchmarks and asset maps.
 * The first character of the first line is the delimiter. The first line holds the column types (GROUP, BENCHMARK,
 * MAP, and optionally DESC as second column); the following header lines are NAME (required), UNIT, DATE, DESC and
 * DEFAULT MISSING VALUES. An empty line ends the header, and each following row holds the values for one asset.
 */
@SuppressWarnings("rawtypes")
public class DelimitedMultiGroupDAO extends InLineDAOProcessor implements DataProvider {
	/**
	 * parseMultiTagHeader and containsElement split a top-line cell on this same character, e.g.
	 * "Factor Library|GROUP".
	 */
	public static final char INTER_COLUMN_DELIMITER = '|';		// column element delimiter for ambiguous headers
	public static final String COLUMN_DESC ="DESC";				// column header for DESC 
	
	/**
	 * These three and COLUMN_DESC are the only tags parseMultiTagHeader accepts, and it matches
	 * them case-sensitively.
	 */
	public static final String COLUMN_GROUP = "GROUP";			// column header type - GROUP
	public static final String COLUMN_MAP = "MAP";				// column header type - MAP	
	public static final String COLUMN_BENCHMARK = "BENCHMARK";	// column header type - BENCHMARK

	/** Property key: (required) build master universe */
	public static final String PROP_REQ_BUILD_MASTER = "build-master";
	/** Property key: (resource) URL */
	public static final String PROP_RES_URL = "url";
	/** Property key: (optional) on error action */
	public static final String PROP_OPT_ON_ERROR = "on-error";
	/** Property key: (optional) Identifier map */
	public static final String PROP_OPT_USE_MAP = "use-map";
	/** Property key: (optional) Ignore warnings for assets not in workspace. */
	public static final String PROP_OPT_IGNORE_MAW = "ignore-missing-asset-warning";
	/** Property key: (optional) save reference */
	public static final String PROP_OPT_SAVE_REFERENCE = "save-reference";
	/** Property key: (optional) editable */
	public static final String PROP_OPT_EDITABLE = "editable";
	/** Property key: (optional) Lookup missing assets */
	public static final String PROP_OPT_LOOKUP_MISSING_ASSETS = "lookup-missing-assets";

	/** Property key: (optional) number format: 0.0 etc. */
	public static final String PROP_OPT_NUMBER_FORMAT = "number-format";
	/** Property key: (optional) Http Authentication type. */
	public static final String PROP_OPT_HTTP_AUTHENTICATION = "http-authentication";
	/** Property key: (optional) Username for HTTP authentication. */
	public static final String PROP_OPT_HTTP_USER = "http-username";
	/** Property key: (optional) Password for HTTP authentication. */
	public static final String PROP_OPT_HTTP_PASSWORD = "http-password";
	/** Property key: (optional) Custom Http Headers **/
	public static final String PROP_OPT_HTTP_HEADERS = "http-headers";
	
    /** Used for property validation. */
    private static final Map propTypes = new HashMap();
    /**
     * Required, resource and optional label tables, filled in insertion order by the static block
     * and handed with propTypes to the base constructor.
     */
    private static final Map propsReq;
    private static final Map propsRes; 
    private static final Map propsOpt;

    /**
     * When true, every row and header line has one extra leading column, so top-line column i maps
     * to element i-2 instead of i-1.
     */
    private boolean hasDescription = false;			// header contains DESC record
    /**
     * One slot per top-line column after the name column, indexed by column minus the leading
     * offset; an empty string means no default, and the end of parse applies only the non-empty
     * ones.
     */
    private String[] defaultMissingValues = null;
	/** List of workspace elements for this dao */
	private List workspaceElements = null;			// headers that are groups or maps
	/**
	 * Assets created, or reused on a refresh, while building the master; getCreatedObjects reports
	 * them after the elements.
	 */
	private List assetsCreated = null;		// assets created by import
	
	/** Flag to ignore a warning when asset not in workspace */
	private boolean missingAssetWarn = true;

	/** Properties */
	private Properties props_;
	/** Editable flag. */
	private boolean editable_ = true;
	
	/** Flag to look up missing assets */
	private boolean lookupMissingAssets_ = false;
	/**
	 * Set once a creating pass has finished parse; afterwards processHeader treats names already
	 * in the workspace as refreshes, and parse reuses master assets by name.
	 */
	private boolean creationDone_ = false;
	
	/** Reference for stored DAO state. */
	private DAOReference daoRef_;
	/** Maps from asset identifier to the list of column values. */
	private HashMap workspaceElementsMap_ = new HashMap();
	/** Build master flag. */
	private boolean buildMaster_ = true;

	/** Workspace. */
	private Workspace ws_;
	/** Optional asset map. */
	private AssetMap assetMap_;
	/**
	 * Receives the error and warning counts and the run time in seconds at the end of each pass.
	 */
	private ProcessingInfo pi_;
	/** Default missing value flag */
	private boolean useDMV = false;
	/**
	 * Read from the number-format property and handed to the LineParser built in parse.
	 */
	private String numberPattern_;


	boolean daoCalledWithoutPreProcess_ = true;		// cleared once preProcess has run
	/**
	 * Every reported problem in any pass clears it, and no code sets it back to true; preProcess
	 * returns it.
	 */
	private boolean preProcessSuccess_ = true;		// preprocess was successful
	/**
	 * Creates a <i>delimited multi-group DAO</i>.
	 */
	public DelimitedMultiGroupDAO() {
		// The static tables are filled when the class loads, before any instance exists, so the
		// base class gets complete property definitions.
		super(propTypes, propsReq, propsRes, propsOpt);
	}
	/**
	 * rollBack can undo an import because workspaceElements records what the last pass built.
	 */
	public boolean supportsRollBack() {
		return true;
	}
	/**
	 * Destroys every still-valid group, benchmark and map from the last pass and unregisters this
	 * provider; it does nothing if no pass has built elements, and created assets are left in
	 * place.
	 */
	public void rollBack() {
		if (workspaceElements != null) {
			// While destroying, isDataElementsEditable reports true whatever the editable property
			// says; the original flag is restored afterwards.
			boolean origEditable = editable_;
			editable_ = true;
			boolean bDebug = isDebugEnabled();
			for (Iterator it = workspaceElements.iterator(); it.hasNext();) {
					WorkspaceElement we = (WorkspaceElement)it.next();
					// Elements that are no longer valid are skipped.
					if (we.isValid()) {
						// Benchmarks take this branch too, since the refresh code handles them as
						// Groups.
						if (we instanceof Group) {
							if (bDebug)
								debug("destroying group/benchmark: " + we.getIdentity());
							((Group)we).destroy();
						} else if (we instanceof AssetMap) {
							if (bDebug)
								debug("destroying map: " + we.getIdentity());
							((AssetMap)we).destroy();
						}
					}
			}
			// Cleared so a second rollBack does nothing and getCreatedObjects falls back to the
			// created assets or the base list.
			workspaceElements = null;
			editable_ = origEditable;
			// Undoes the registration made in process.
			ws_.removeDataProvider(this);	// unregister as data provider
		}
	}

	/**
	 * Returns the base list when nothing was built; otherwise elements, assets, or both with the
	 * elements first.
	 */
	@Override
	public List getCreatedObjects() {
		if (workspaceElements == null) {
			if (assetsCreated == null)
				return super.getCreatedObjects();
			else
				return assetsCreated;
		} else {
			if (assetsCreated == null) {
				return workspaceElements;
			} else {
				// A fresh list each call, so adding to the result leaves both fields as they are.
				ArrayList allElements = new ArrayList();
				allElements.addAll(workspaceElements);
				allElements.addAll(assetsCreated);
				return allElements;
			}
		}
	}
	
	/**
	 * Validating pass: records the inputs, applies the lookup and editable flags, and runs
	 * createDataElements(true), which checks the header and rows without creating elements or
	 * assets; the result tells whether any problem was reported.
	 */
	public boolean preProcess(Properties props, Workspace ws, ProcessingInfo pi) {
		// Once cleared, most checks in the creating pass stay silent, so each problem is reported
		// once, in this validating pass.
		daoCalledWithoutPreProcess_ = false;
		props_ = props;
		ws_ = ws;
		pi_ = pi;
		String strLMS = props_
				.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
		// Only "true", in any case, turns lookup on; a missing property keeps the current value.
		if (strLMS != null)
			lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");

		String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
		if (strEditable != null)
			editable_ = strEditable.equalsIgnoreCase("true");

		createDataElements(true);
		return preProcessSuccess_;
	}
	/**
	 * Creating-pass setup: it reads the flags again in case preProcess never ran, builds the
	 * DAOReference and registers as data provider; the file itself is read by createDataElements.
	 */
	public void process(Properties props, Workspace ws, ProcessingInfo pi) {
		props_ = props;
		ws_ = ws;
		pi_ = pi;
		// may have been done during preprocessing
		String strLMS = props_
				.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
		if (strLMS != null)
			lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");

		String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
		if (strEditable != null)
			editable_ = strEditable.equalsIgnoreCase("true");

		// Built here, after any preProcess, so only the creating pass can mark an inline resource
		// on it and setProperties can update it.
		daoRef_ = new DAOReference(props_, this.getClass().getName(), false);
		ws.addDataProvider(this);
	}

	public void setProcessingInfo(ProcessingInfo pi) {
		pi_ = pi;
	}
	
	/**
	 * No-argument entry for the creating pass; returns getCreatedObjects.
	 */
	public Collection createDataElements() {
		createDataElements(false);
		return getCreatedObjects();		
	}	

	/**
	 * Runs one pass over the resource: validates properties, applies flags, checks the
	 * build-master rules, opens the stream and calls parse. With isPreProcess true it only checks;
	 * with false it builds elements and assets, and every later call refreshes them. Problems go
	 * through the base handlers and clear preProcessSuccess_; a DAOProcessingException ends the
	 * pass as a RuntimeException carrying only its message.
	 */
	public Collection createDataElements(boolean isPreProcess) {
		try {
			long start = System.currentTimeMillis();

			// Elements from the prior pass, kept so processHeader can reuse groups and maps of the
			// same name on a refresh.
			ArrayList oldWorkspaceElements = new ArrayList();

			if (workspaceElements != null) {
				oldWorkspaceElements.addAll(workspaceElements);
			}

			// build Groups
			this.workspaceElements = new ArrayList <WorkspaceElement>();

			InputStream is = null;

			super.validateProperties(props_);

			if (pi_ != null) {
				setTargetLogger(pi_.getLogger());
			}
			// Counts start from zero each pass, so the totals copied to pi_ in the finally block
			// cover only this pass.
			super.resetErrorWarningCount();

			String ignoreMissing = props_
					.getProperty(PROP_OPT_IGNORE_MAW);
			if (ignoreMissing != null)
				missingAssetWarn = ignoreMissing.equals("false");

			String buildMasterProp = props_
					.getProperty(PROP_REQ_BUILD_MASTER);
			// Boolean.valueOf is true only for "true" in any case, so any other text switches the
			// master build off.
			if (buildMasterProp != null)
				this.buildMaster_ = Boolean.valueOf(buildMasterProp)
						.booleanValue();
			
			// warn when building a master into a workspace that already has assets
			if (  (buildMaster_ == true) && ( ws_.getNonCashAssetCount() > 0) ) {
				handleWarning("Creating master when workspace has assets.");
				// The pass is marked failed but goes on.
				preProcessSuccess_ = false;
			}


			numberPattern_ = props_.getProperty(PROP_OPT_NUMBER_FORMAT);
			

			String resource = props_.getProperty(PROP_RES_URL);
			
			boolean origEditable = editable_;		// save off editable property
			if(isPreProcess == false)
				editable_= true;			// data elements must be editable while they are filled

			try {
				AssetProvider  assetProvider = ws_.getAssetProvider();  
				// A master build is refused, in the validating pass or when no preProcess ran,
				// while the workspace asset provider is a DbMasterProviderDAO; this is only
				// reported and the pass continues.
				if (  ( isPreProcess || daoCalledWithoutPreProcess_ )	&&   ( buildMaster_ == true )   
						&&   (assetProvider != null)   &&   (assetProvider instanceof DbMasterProviderDAO ) ) {
					handleWarning("User is trying to import Flat File Data while currently being connected to a Derby Data.");
					preProcessSuccess_ = false;
				}

				if (isDebugEnabled()) {
					debug("URL=" + resource);
				}
				// Resolves the use-map property to a workspace map through the base class; parse
				// passes it to asset lookups and assetAdded uses it to find kept rows.
				assetMap_ = super.getAssetMap(this.ws_, PROP_OPT_USE_MAP,
						props_.getProperty(PROP_OPT_USE_MAP));
				// Unlike buildMaster_, this local requires the property to be present and compares
				// it ignoring case; it is the value parse receives.
				boolean buildMaster = props_
						.getProperty(PROP_REQ_BUILD_MASTER).equalsIgnoreCase(
								"true");

				if (buildMaster == true) {
					// The master may be built in the creating pass after a preProcess, or when the
					// workspace has no non-cash assets yet; a map cannot be combined with it and
					// is dropped with an error.
					if ( (!isPreProcess && !daoCalledWithoutPreProcess_) ||  ws_.getNonCashAssetCount() <= 0 ) {
						if (assetMap_ != null) {
							assetMap_ = null;
							handleInvalidProperty(PROP_OPT_USE_MAP,
									" cannot use map while building master");
							preProcessSuccess_ = false;
						}
					} else {
						handleWarning("Creating master when workspace has assets.");
						preProcessSuccess_ = false;
					}
				}
				super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));					
		
				// With a URL the resource is read through InputStreamFactory; with none, the text
				// comes from the base class's inline resource under the same key.
				if (resource != null) {
					is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_RES_URL);
				} else {
					// internal resource
					is = super.getInputStream(PROP_RES_URL);

					if (is == null) {
						handleInvalidProperty(PROP_RES_URL,
								"invalid internal resource");
						preProcessSuccess_ = false;
					} else {
						// daoRef_ exists only after process, so the inline flag is recorded only
						// in the creating pass.
						if (daoRef_ != null)
							daoRef_.setInlineResource(true);
					}
				}
				notifyPropertyResourceAccess(PROP_RES_URL, resource);
				parse(is, ws_, buildMaster, assetMap_, oldWorkspaceElements, isPreProcess);
				// Only a finished creating pass marks creation done, so the next call becomes a
				// refresh.
				if (!isPreProcess)
					creationDone_ = true;
			} catch (IllegalArgumentException e) {
				// An IllegalArgumentException from parse or processHeader, such as a taken
				// identity in the validating pass, ends the pass as a fatal error.
				e.printStackTrace();
				preProcessSuccess_ = false;
				handleFatalError(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				preProcessSuccess_ = false;
				handleFatalError(e.getMessage());
			} finally {
				// The stream is closed in every outcome; a failure to close is also fatal.
				if (is != null) {
					try {
						is.close();
					} catch (IOException ioe) {
						this.preProcessSuccess_ = false;
						handleFatalError(ioe
								.getMessage());
					}
				}
				// Copies this pass's totals and elapsed seconds, e.g. 1500 ms gives 1.5.
				if (pi_ != null) {
					pi_.setErrors(super.getErrorCount());
					pi_.setWarnings(super.getWarningCount());
					pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000d);
				}
				if(isPreProcess == false)
					editable_= origEditable;			// restore editable flag
			}
		} catch (DAOProcessingException ex) {
			preProcessSuccess_ = false;
			throw new RuntimeException(ex.getMessage());
		}
		return getCreatedObjects();
	}

	/**
	 * Reads header lines up to the first empty line, then one data row per asset. Each row is
	 * resolved to an asset and either written straight into the elements or, when no asset is
	 * found in the creating pass, kept as raw cells under its name for assetAdded. After the loop
	 * a header with no closing empty line is fatal, and default missing values are applied to
	 * groups.
	 */
	private void parse(InputStream is, Workspace ws, boolean buildMaster,
			AssetMap map, ArrayList oldWorkspaceElements, boolean isPreProcess) throws IOException,
			IllegalArgumentException, DAOProcessingException {
		String fileURL = props_.getProperty(PROP_RES_URL);

		List <DelimitedLine> headerLines = new ArrayList<DelimitedLine>();
		String delimiter = "";
		int lineNum = 0;
		// Stays -1 until the header ends, then holds the number of elements built; in the
		// validating pass that is 0, since processHeader builds none there.
		int numObjects = -1;
		boolean header = true;
		LineParser lp = new LineParser(is, null, numberPattern_);
		// Keeps empty cells at the end of a line so column positions stay aligned with the header.
		lp.setIncludeEmptyTrailingFields(true);

		DelimitedLine dl = null;

		// Reset each pass, so only assets from the latest read are reported.
		assetsCreated = new ArrayList();
		boolean bDebug = isDebugEnabled();

			while ((dl = lp.getNextLine(true)) != null) {
					lineNum++;
					
					
					// we have rows of data and columns of properties
		
					if (header == false) {
						// Lines without values after the header are skipped.
						if (dl.hasValues()) {
							// Rows with fewer cells than elements are skipped. They are reported
							// in the creating pass.
							if (dl.getNumCells() < numObjects) {
								// The validating pass has no elements to check against, so the
								// error is reported in the creating pass.
								if (!isPreProcess) {
									preProcessSuccess_ = false;
									handleError(DAOMessages
											.getMessage(DAOMessages.INVALID_FORMAT, lineNum, fileURL));								
								}
							} else {
								String assetName = dl.getCellTrim(0);         // asset name i.e. row header
								Asset currentAsset = null;

								if (buildMaster) {
									if (isPreProcess == false) {
										try {
											// creationDone_ is a check to see if the iteraiton is the first or a repeat
											if(creationDone_ == true && ws.getAsset(assetName) != null) {       //  not the first run so lookup asset versus create new asset
												currentAsset = ws.getAsset(assetName);
												assetsCreated.add(currentAsset);
											} else {
												// No missing-asset warning while building the
												// master, since an asset not found is created just
												// below.
												boolean testMissingAssets = false;
												currentAsset = retrieveAsset(ws,
														map,
														delimiter,
														daoCalledWithoutPreProcess_, assetName,
														lineNum, fileURL,
														lookupMissingAssets_,
														testMissingAssets,
														props_.getProperty(PROP_OPT_USE_MAP));
												// Not found by name or map: create it, using cell 1
												// as description when the header has DESC, else an
												// empty one.
												if(currentAsset == null) {
													currentAsset = ws.createSimpleAsset(assetName, hasDescription?dl.getCellTrim(1):"");
													assetsCreated.add(currentAsset);
												}
											}
										} catch (IllegalArgumentException e) {
											// The asset stays null, so in this creating pass the
											// row is kept in workspaceElementsMap_ below.
											handleError(DAOMessages
													.getMessage(
															DAOMessages.ERROR_CREATE_ASSET,
															e.getMessage(),
															lineNum, fileURL));
										}
									}
								} else {
									
									// The validating pass only checks whether the asset can be
									// found, warning as missingAssetWarn says.
									if (isPreProcess == true) {
										boolean assetAvailable =  assetAvailable(ws,
												map,
												delimiter, assetName,
												lineNum, fileURL,
												lookupMissingAssets_,
												missingAssetWarn, props_.getProperty(PROP_OPT_USE_MAP));				        												
										if ( assetAvailable == false ) {
											preProcessSuccess_ = false;
										} 
									} else {
										// In the creating pass an asset not found yields null and
										// its row is kept for later.
										currentAsset = retrieveAsset(ws,
												map,
												delimiter,
												daoCalledWithoutPreProcess_, assetName, lineNum,
												fileURL,
												lookupMissingAssets_, missingAssetWarn, props_.getProperty(PROP_OPT_USE_MAP));										
									}
								}

								// With an asset the cells go into the elements now; without one,
								// populateWSElements with a null asset only collects the cell
								// strings, stored by the row's name so assetAdded can apply them
								// when a matching asset appears.
								if (currentAsset != null) {
									populateWSElements(currentAsset,
											numObjects, dl, lineNum, isPreProcess);
								} else if (!isPreProcess) {
									workspaceElementsMap_.put(assetName, populateWSElements(currentAsset,
											numObjects, dl, lineNum, isPreProcess));
								}

							}
						}
					} else {
						if (bDebug) {
							debug("parsing header");
						}
						if (dl.hasValues()) {

							// The first character of the first line is the delimiter for the whole
							// file, e.g. ";DESC;GROUP;MAP" sets ";"; that line is split again with
							// it, and the parser keeps it for every later line.
							if (lineNum == 1) {
								String firstLine = dl.getLine();
								delimiter = firstLine.substring(0, 1);
								if (bDebug) {
									debug("delimiter=" + delimiter);
								}
								dl = new DelimitedLine(firstLine, delimiter, lp
										.getTextQualifier(), false, true);
								lp.setDelimiter(delimiter);
							}
							headerLines.add(dl);
						} else {
							// an empty line ends the header
							header = false;
							// An empty line before any header line is an invalid header.
							if (headerLines.size() < 1) {
								preProcessSuccess_ = false;
								throw new IllegalArgumentException(
										DAOMessages
												.getMessage(
														DAOMessages.INVALID_HEADER_INFO,
														fileURL));
							}

							workspaceElements = processHeader(ws, headerLines,
									oldWorkspaceElements, 
									isPreProcess);

							// Row width checks and populateWSElements compare against this element
							// count.
							numObjects = workspaceElements.size();

						}
					}
			}

		// No empty line was ever read, so the header never ended and no rows were taken.
		if (header == true) {
			preProcessSuccess_ = false;
			handleFatalError(DAOMessages.getMessage(DAOMessages.NO_HEADER, fileURL));
		} else if(this.useDMV == true){
			
			// Counts the elements before the first Group. Default-value slots are indexed by
			// element, so slot i is applied to element i.
			int firstIndexOfGroup = 0;
			for (int i =0; i < workspaceElements.size(); i++) {
				if(workspaceElements.get(i) instanceof Group)
					break;
				firstIndexOfGroup++;			// keep track of number of non-group (group aware)  items
			}
			// For each element with a non-empty default, every master-set asset the group has no
			// value for gets the default; the master set is copied first so removing the group's
			// assets leaves the workspace set unchanged.
			for( int i = 0; i < numObjects; i++) {
				// for each column check to see if an ast was not included in this column
				String defVal = defaultMissingValues[i];
				if(defVal.equals("") == false) {
					try {
						Set assets;
						assets = new HashSet(ws.getMasterSet().getAssets());
						Group group = (Group) this.workspaceElements.get(i);
						assets.removeAll(group.getAssets());
						Unit unit = group.getUnit();
						for (Iterator it = assets.iterator(); it.hasNext();) {
							Asset currentAsset = (Asset) it.next();
							// TEXT groups take the string and others parse it as a double; a bad
							// number is reported only under the same condition as the header
							// checks.
							if(unit == Unit.TEXT)
								((ITextGroup)group).setComposition(currentAsset, defVal);
							else {
								double defaultValue = Double.parseDouble(defVal);
								group.setComposition(currentAsset, defaultValue);	
							}
						}
					} catch (NumberFormatException e) {
						if (isPreProcess || daoCalledWithoutPreProcess_) {
							preProcessSuccess_ = false;
							handleError("invalid default missing value: "
								+ defVal);	
						}
						
					}
					
				}				
			}
		}
	}									

	/**
	 * Turns the header lines into elements, one per top-line column after the name and DESC
	 * columns, in column order; the top line gives each type, and the NAME, UNIT, DATE, DESC and
	 * DEFAULT MISSING VALUES lines give per-column values. In the validating pass it creates
	 * nothing and returns an empty list, only checking names, units and identities; in the
	 * creating pass it builds new elements or, on a refresh, reuses and empties those in
	 * oldWorkspaceElements.
	 */
	private List processHeader(Workspace ws, List headers, ArrayList oldWorkspaceElements, 
			 boolean isPreProcess)
			throws DAOProcessingException { 
		String fileURL = props_.getProperty(PROP_RES_URL);

		List workspaceElementsToReturn = new ArrayList();

		DelimitedLine dlTop = null;
		DelimitedLine dlName = null;
		DelimitedLine dlDesc = null;
		DelimitedLine dlDate = null;
		DelimitedLine dlUnit = null;
		DelimitedLine dlDMV = null;

		// Reset each pass so a file without DESC clears a value left by an earlier read.
		hasDescription = false;

		// Top line holds the column types.
		Iterator it = headers.iterator();
		if (it.hasNext()) {
			dlTop = (DelimitedLine) it.next();
			int numTopCells = dlTop.getNumCells();
			
			// At least the name column and one element column are needed.
			if (numTopCells < 2) {
				preProcessSuccess_ = false;
				handleFatalError("header must have more than 1 column"
						+ DAOMessages.getFileText(fileURL));
			}
			// DESC counts as the second column whether it stands alone or as the last tag, e.g.
			// "Info|DESC".
			if (dlTop.getCellTrim(1).equalsIgnoreCase(COLUMN_DESC)||org.apache.commons.lang3.StringUtils.endsWithIgnoreCase(dlTop.getCellTrim(1), "|"+COLUMN_DESC)) {
				hasDescription = true;
				if (isDebugEnabled()) {
					debug("hasDescription=" + hasDescription);
				}
			}

			// The other lines are found by their first cell, in any order; lines with other first
			// cells are ignored, and a repeated keyword keeps the last line.
			while (it.hasNext()) {
				DelimitedLine dl = (DelimitedLine) it.next();
				String firstCell = dl.getCellTrim(0);
				if (firstCell.equalsIgnoreCase("NAME")) {
					dlName = dl;
				} else if (firstCell.equalsIgnoreCase("UNIT")) {
					dlUnit = dl;
				} else if (firstCell.equalsIgnoreCase("DATE")) {
					dlDate = dl;
				} else if (firstCell.equalsIgnoreCase("DESC")) {
					dlDesc = dl;
				} else if (firstCell.equalsIgnoreCase("DEFAULT MISSING VALUES")) {
					dlDMV = dl;
					this.useDMV = true;
				}
			}

			if (dlName == null) {
				preProcessSuccess_ = false;
				handleFatalError("missing NAME header"
						+ DAOMessages.getFileText(fileURL));
			}

			// Sized for every column after the name column, e.g. ";DESC;GROUP;MAP" gives 3 slots,
			// and columns 2 and 3 use slots 0 and 1.
			int numObjects = dlTop.getNumCells() - 1;
			this.defaultMissingValues = new String[numObjects];

			// a column type may carry several '|'-separated tags

			for (int i = hasDescription ? 2 : 1; i < dlTop.getNumCells(); i++) {

				// header keeps the whole cell for the factor-library check; elementType is reduced
				// to its single recognised tag.
				String header = dlTop.getCellTrim(i);
				String elementType = dlTop.getCellTrim(i);
				try {
					elementType = parseMultiTagHeader(elementType);
				} catch (ParseException pe) {
					preProcessSuccess_ = false;
					handleError(pe.getMessage() + ": " + elementType + DAOMessages.getFileText(fileURL));						
				}
				String name = dlName.getCellTrim(i);

				Unit unit = null;
				// Unit, date and description are read only when their line reaches this column;
				// shorter lines leave them null.
				if (dlUnit != null && i < dlUnit.getNumCells()) {
					String u = dlUnit.getCellTrim(i);
					if (u != null && u.length() > 0) {
						unit = Unit.valueOf(u);
					}
				}
				// Only DESC columns may have no name.
				if (org.apache.commons.lang3.StringUtils.isBlank(name) && elementType != null && elementType.equals(this.COLUMN_DESC) == false) {
					preProcessSuccess_ = false;
					handleFatalError("Name required for column type: " + elementType);
				}		

				Date currentAttributeDate = null;
				if (dlDate != null && i < dlDate.getNumCells()) {
					String d = dlDate.getCellTrim(i);
					if (d != null) {
						String dateString = dlDate.getCellTrim(i);
						try {
							// A date that fails to parse becomes null without any report.
							currentAttributeDate  = DAOPropertyType.DEFAULT_DATE_FORMAT.parse(dateString);
						} catch (Exception e) {
							currentAttributeDate = null;
						}
					}
				}

				String desc = null;
				if (dlDesc != null && i < dlDesc.getNumCells()) {
					String d = dlDesc.getCellTrim(i);
					if (d != null) {
						desc = d;
					}
				}
				// The slot starts empty, meaning no default.
				defaultMissingValues[i - (hasDescription? 2 : 1)] = "";
				if (dlDMV != null && i < dlDMV.getNumCells()) {
					String dmv = dlDMV.getCellTrim(i);
					if (dmv != null) {
						// A numeric group's default passes through a double, e.g. "5" is stored as
						// "5.0", which the later Double.parseDouble accepts.
						if(elementType.equals(this.COLUMN_GROUP)&& !(unit == Unit.TEXT)) {
							double cellval = dlDMV.getCellAsDouble(i);				
							dmv = Double.toString(cellval);
						}
						defaultMissingValues[i - (hasDescription? 2 : 1)] = dmv;
					}
				}
					
				try {
					boolean columnIsMap = elementType
							.equalsIgnoreCase(COLUMN_MAP);
					boolean columnIsGroup = elementType
							.equalsIgnoreCase(COLUMN_GROUP);
					boolean columnIsBenchmark = elementType
							.equalsIgnoreCase(COLUMN_BENCHMARK);
					
					boolean isRefresh = creationDone_;	// flag to allow for re-creation of the data elements using prior Groups or AssetMaps
						
					if (columnIsMap) {
						// Taken means some map in the workspace already has this name; the refresh
						// branch needs both that and a finished prior pass.
						boolean elementExistsInWorkspace = !ws.isUniqueIdentifier(Workspace.ElementType.ASSETMAP, name) // identity
						;
						AssetMap assetMapFromPlugIn = findAssetmapInPlugIn(
								name, oldWorkspaceElements);

						if (isRefresh == true && elementExistsInWorkspace == true) {		// this is refresh so replace with exising AssetMap
							if (assetMapFromPlugIn != null) {
								assetMapFromPlugIn.setDescription(desc);
								assetMapFromPlugIn.setDate(currentAttributeDate);

								workspaceElementsToReturn.add(assetMapFromPlugIn);

								// Mappings are removed through a copy of the asset set so the
								// removal does not disturb the iteration; this pass's rows then
								// refill the map.
								Set assets = new HashSet(
										assetMapFromPlugIn.getAssets());
								Iterator allAssets = assets.iterator();
								while (allAssets.hasNext()) {
									Asset currentAsset = (Asset) allAssets
											.next();
									assetMapFromPlugIn
											.removeAsset(currentAsset);
								}
							} else {								
								if (isPreProcess || daoCalledWithoutPreProcess_) {
									preProcessSuccess_ = false;
									handleError("Will not refresh \""+ name + "\" since it was not previously created using this file: "+ DAOMessages.getFileText(fileURL)+
											".  This identifier \""+name+"\" for an AssetMap already exists in the workspace.");
								}
							}
						} else {		// this is new so --> create and cache
							// New name: only the creating pass builds the map, and the validating
							// pass rejects a name already taken, which the catch below makes
							// fatal.
							if (isPreProcess == false) {
								AssetMap assetMap = new AssetMap(ws, name, desc,
										true, currentAttributeDate);
								workspaceElementsToReturn.add(assetMap);

							} else {		// preprocess
								if (elementExistsInWorkspace == true) {
									preProcessSuccess_ = false;
									throw new IllegalArgumentException(
											"Invalid identity \"" + name + "\"");
								}
							}
						}

					} else if (columnIsGroup) {
						// A missing unit is reported, yet in the creating pass the group is still
						// built with no unit.
						if (unit == null) {
							if (isPreProcess == true || daoCalledWithoutPreProcess_) {
								preProcessSuccess_ = false;
								handleError("unit required for column type: "
										+ elementType + ", name: " + name
										+ DAOMessages.getFileText(fileURL));
							}
						}
						boolean elementExistsInWorkspace = !ws.isUniqueIdentifier(Workspace.ElementType.GROUP, name);
						Group groupFromPlugIn = findGroupInPlugIn(name,
								oldWorkspaceElements);

						if (isRefresh == true && elementExistsInWorkspace == true) {
							if (groupFromPlugIn != null) {
								// A benchmark of this name cannot become a group; this is only
								// reported and the element is still reused below.
								if (groupFromPlugIn instanceof Benchmark) {
									if (isPreProcess == true || daoCalledWithoutPreProcess_) {
										preProcessSuccess_ = false;
										handleError("Will not refresh \"GROUP\" \""
												+ name
												+ "\". The type is currently in the workspace as a \"BENCHMARK\".  Cannot change from \"BENCHMARK\" to \"GROUP\". "
												+ DAOMessages.getFileText(fileURL));
									}
								}
								// A reused group's unit cannot change; the check only reports, and
								// the group keeps its old unit.
								if (groupFromPlugIn.getUnit() != unit) {
									if (isPreProcess == true || daoCalledWithoutPreProcess_) {
										preProcessSuccess_ = false;
										handleError("Cannot change UNIT value for  \"GROUP\"  \""
												+ name
												+ "\". The user cannot change the previous UNIT value of \""
												+ groupFromPlugIn.getUnit() + "\" to \"" + unit + "\". "
												+ DAOMessages
														.getFileText(fileURL));				    
				    				}
				    			}
								groupFromPlugIn.setDescription(desc);
								groupFromPlugIn.setDate(currentAttributeDate);

								workspaceElementsToReturn
										.add(groupFromPlugIn);

								// Compositions are removed through a copy, so this pass's rows set
								// every value afresh.
								Set assets = new HashSet(groupFromPlugIn
										.getAssets());
								Iterator allAssets = assets.iterator();
								while (allAssets.hasNext()) {
									Asset currentAsset = (Asset) allAssets
											.next();
									groupFromPlugIn
											.removeComposition(currentAsset);
								}
							} else {
								if (isPreProcess == true || daoCalledWithoutPreProcess_) {
									preProcessSuccess_ = false;
									handleError("Will not refresh \""+ name+ "\" since it was not previously created using this file: "+ DAOMessages.getFileText(fileURL)
											+".  This identifier \""+name+"\" for a group already exists in the workspace.");
								}
							}
						} else {		// simple refresh/create and cache
							if (isPreProcess == false) {
								Group group;
								// TEXT groups become TextGroups, which parse, populateWSElements
								// and assetAdded fill through ITextGroup with string values.
								if (unit == Unit.TEXT) {
									group = new TextGroup(ws, name, desc, currentAttributeDate, unit);
								} else {
									group = new SimpleGroup(ws, name, desc, currentAttributeDate, unit);
								}
								// The whole header cell is split on '|', e.g. "Sector|Factor
								// Library|GROUP" gives three cells whose last two match, so the
								// header and its delimiter are stored as group properties.
								String[] cellsArr = org.apache.commons.lang3.StringUtils.split(header, Character.toString(INTER_COLUMN_DELIMITER));			// header might contain attr as well
								ArrayList cells = com.google.common.collect.Lists.newArrayList(cellsArr);
								if(containsElement(header, "Factor Library") && cells.size() >2 && org.apache.commons.lang3.StringUtils.equalsIgnoreCase((String)cells.get(cells.size()-2),"Factor Library") && org.apache.commons.lang3.StringUtils.equalsIgnoreCase((String)cells.get(cells.size()-1),COLUMN_GROUP))
								{
									GroupProperties gp = new GroupProperties();
									gp.setProperty(GroupProperties.Property.FACTOR_LIBRARY_HEADER,header);					// set properties for Factor Library (FactorDAO)
									gp.setProperty(GroupProperties.Property.FACTOR_LIBRARY_HEADER_DELIMITER, Character.toString(INTER_COLUMN_DELIMITER));
									group.setProperties(gp);
								}
								workspaceElementsToReturn.add(group);
							} else {		// preprocess
								if (elementExistsInWorkspace == true) {
									preProcessSuccess_ = false;
									throw new IllegalArgumentException(
											"Invalid identity \"" + name + "\"");
								}
							}							
						}
					} else if (columnIsBenchmark) {
						// A benchmark needs a unit, and that unit may not be TEXT.
						if (unit == null) {
							if (isPreProcess == true || daoCalledWithoutPreProcess_) {
								preProcessSuccess_ = false;
								handleError("unit required for column type: "
										+ elementType + ", name: " + name
										+ DAOMessages.getFileText(fileURL));
							}
						} else {
							if (unit == Unit.TEXT) {
								if (isPreProcess == true || daoCalledWithoutPreProcess_) {
									preProcessSuccess_ = false;
									handleError("unit can not be of type TEXT for column type: "
											+ elementType
											+ " when the column type is "+COLUMN_BENCHMARK+", name: "
											+ name
											+ DAOMessages
													.getFileText(fileURL));
									
								}
							}
						}
						boolean elementExistsInWorkspace = !ws.isUniqueIdentifier(Workspace.ElementType.GROUP, name) // identity
						;
						Group groupFromPlugIn = findGroupInPlugIn(name,
								oldWorkspaceElements);

						if (isRefresh == true && elementExistsInWorkspace == true) {
							if (groupFromPlugIn != null) {
								// A plain group of this name cannot become a benchmark; this is
								// only reported and the element is still reused.
								if (!(groupFromPlugIn instanceof Benchmark)) {
									if (isPreProcess == true || daoCalledWithoutPreProcess_) {
										preProcessSuccess_ = false;
										handleError("Will not refresh \""+COLUMN_BENCHMARK+"\" \""
												+ name
												+ "\". The type is currently in the workspace as a \"GROUP\".  Cannot change from \"GROUP\" to \""+COLUMN_BENCHMARK+"\". "
												+ DAOMessages
														.getFileText(fileURL));
									}
								}
								if (groupFromPlugIn.getUnit() != unit) {
									if (isPreProcess == true || daoCalledWithoutPreProcess_) {
										preProcessSuccess_ = false;
										handleError("Cannot change UNIT value for  \""+COLUMN_BENCHMARK+"\"  \""
												+ name
												+ "\". The user cannot change the previous UNIT value of \""
												+ groupFromPlugIn.getUnit()
												+ "\" to \""
												+ unit
												+ "\". "
												+ DAOMessages
														.getFileText(fileURL));				    					
				    				}
				    			}
								groupFromPlugIn.setDescription(desc);
								groupFromPlugIn.setDate(currentAttributeDate);
								workspaceElementsToReturn
										.add(groupFromPlugIn);

								Set assets = new HashSet(groupFromPlugIn
										.getAssets());
								Iterator allAssets = assets.iterator();
								while (allAssets.hasNext()) {
									Asset currentAsset = (Asset) allAssets
											.next();
									groupFromPlugIn
											.removeComposition(currentAsset);
								}
							} else {
								if (isPreProcess == true || daoCalledWithoutPreProcess_) {
									preProcessSuccess_ = false;
									handleError("Will not refresh \""+ name+ "\" since it was not previously created using this file: "+ DAOMessages.getFileText(fileURL)
											+".  This identifier \""+name+"\" as a benchmark already exists in the workspace.");
								}
							}
						} else {		// simple refresh/create and cache
							if (isPreProcess == false) {
								Benchmark bm = new Benchmark(ws, name, desc,
										currentAttributeDate, unit);
								workspaceElementsToReturn.add(bm);
							} else {		// preprocess
								if (elementExistsInWorkspace == true) {
									preProcessSuccess_ = false;
									throw new IllegalArgumentException(
											"Invalid identity \"" + name + "\"");
								}
							}
							
						}
					} else if (elementType.equalsIgnoreCase(COLUMN_DESC)) {
						if (isPreProcess == true || daoCalledWithoutPreProcess_) {
							preProcessSuccess_ = false;
							handleError("column DESC must be the second column or it must be omitted"
									+ DAOMessages.getFileText(fileURL));
						}
					} else {
						// Any other tag, including raw text left by a failed tag parse that
						// matches no type, is an invalid column type.
						if (isPreProcess == true || daoCalledWithoutPreProcess_) {
							preProcessSuccess_ = false;
							handleError("invalid column type: " + elementType
									+ DAOMessages.getFileText(fileURL));
						}
					}

				} catch (IllegalArgumentException e) {
					// Identity errors and other IllegalArgumentExceptions are fatal in the
					// validating pass or when no preProcess ran; otherwise the column is skipped
					// without a report.
					if (isPreProcess == true || daoCalledWithoutPreProcess_) {
						preProcessSuccess_ = false;
						handleFatalError(e.getMessage());
					}
				}
			}

		} else {
			// parse rejects an empty header list before calling here, so this branch is not
			// reached from it.
			if (isPreProcess == true || daoCalledWithoutPreProcess_) {
				preProcessSuccess_ = false;
				handleFatalError("invalid header: no lines"
						+ DAOMessages.getFileText(fileURL));
			}
		}

		return workspaceElementsToReturn;
	}

	/**
	 * Writes one row into the elements by position: the cell at i plus the leading offset goes to
	 * element i, for as many cells as both the row and the element list have. It returns the cell
	 * strings in that order; parse keeps this list for rows without an asset, and with a null
	 * asset nothing is written. Maps take the cell as a mapping and groups as a composition; empty
	 * cells are recorded but set nothing.
	 */
	private ArrayList populateWSElements(Asset a, int numObjects,
			DelimitedLine dl, int lineNum, boolean isPreProcess) throws DAOProcessingException {
		String fileURL = props_.getProperty(PROP_RES_URL);
		
		ArrayList wsElementsValues = new ArrayList();
		
		boolean bDebug = isDebugEnabled();
		// Get values from each column of this record.
		for (int i = 0; i < Math.min(numObjects, dl.getNumCells()-(hasDescription? 2 : 1)); i++) {

			String cell = dl.getCellTrim(i+(hasDescription? 2 : 1));
			WorkspaceElement we = (WorkspaceElement) this.workspaceElements
					.get(i);
			if (we instanceof AssetMap) {
				AssetMap am = (AssetMap) we;
				try {
					// A null asset only records the cell.
					if (i < numObjects && (a != null)) {
										
							am.addAssetMapping(a, cell);
					}			
					wsElementsValues.add(cell);
				} catch (IllegalArgumentException e) {
					if (isPreProcess == true || daoCalledWithoutPreProcess_) {
						preProcessSuccess_ = false;
						handleError("invalid map value \""
								+ cell
								+ "\" for asset \""
								+ a.getIdentity()
								+ "\""
								+ DAOMessages.getLineText(lineNum, fileURL));
					}
				}
			} else if (we instanceof Group) {
				Group g = (Group) we;
				
				try {
					if ((a != null) && (cell != null) && (cell.equals("") == false)) {
						Unit unit = g.getUnit();
						if (bDebug) {
							debug("setting composition: " + a.getIdentity() + "=" + cell);
						}
						if (unit == Unit.TEXT) {	    						
							((ITextGroup) g).setComposition(a, cell);
						} else {
							// Numbers are read through the DelimitedLine here, while assetAdded
							// uses Double.parseDouble.
							double d = dl.getCellAsDouble(cell);	    					
							g.setComposition(a, d);
						}
					}
					wsElementsValues.add(cell);
				} catch (NumberFormatException e) {
					// Bad numbers are reported only in the creating pass, where rows are actually
					// written.
					if (!isPreProcess) {
						preProcessSuccess_ = false;
						handleError(DAOMessages.getMessage(
								DAOMessages.INVALID_ASSET_VALUE, a.getIdentity(), cell,
										lineNum,
										fileURL));
					}
				} 
			}
		}
		return wsElementsValues;		
	}	


	/**
	 * Nothing to load or unload: the data comes from the file read in createDataElements.
	 */
	public void loadProvider(Workspace ws) {

	}

	public void unloadProvider() {

	}

	/**
	 * The reference built in process; null before that.
	 */
	public ExternalReference getExternalReference() {
		return daoRef_;
	}
	
	/**
	 * Applies a kept row to an asset: finds the stored cell strings by each of the asset's
	 * mappings in assetMap_, first hit wins, or by its identity when no map is set, then pairs
	 * them in order with workspaceElements. Returns true if at least one value was set; bad values
	 * are reported and the rest are still applied.
	 */
	public boolean assetAdded(Asset asset) {
	
		boolean dataLoaded = false;
		boolean origEditable = editable_;
		// Forced on while the elements are filled so they report editable; both returns restore
		// it.
		this.editable_ = true;		// set the editable so that we can load the data
		
		Object value = null;
		if (assetMap_ != null) {
			String[] mappings = assetMap_
					.getAssetMappings(asset);
			for (int i = 0; i < mappings.length; i++) {
				value = workspaceElementsMap_.get(mappings[i]);
				if (value != null) {
					break;
				}
			}
		} else {
			value = workspaceElementsMap_.get(asset.getIdentity());
		}
		// no stored values for this asset
		if(value == null)
		{
			editable_ = origEditable;
			return dataLoaded;
		}
		ArrayList wsElementsValues = (ArrayList) value;

		Iterator mi = wsElementsValues.iterator();
		Iterator wsi = workspaceElements.iterator();
		
		boolean bDebug = isDebugEnabled();

		// Stops at the shorter list, so a short row leaves the trailing elements untouched.
		while (wsi.hasNext() && mi.hasNext()) {

			WorkspaceElement element = (WorkspaceElement) wsi.next();
			String elementValue = (String) mi.next();

			if (element instanceof AssetMap) {
				AssetMap am = (AssetMap) element;
				try {
					if (elementValue != null && (elementValue.equals("") == false)) {
						am.addAssetMapping(asset, elementValue);
						dataLoaded = true;
					}
				} catch (Exception e) {
					// A report failure is swallowed so the remaining values are still applied.
					try {
						this.handleError("error setting asset map value, invalid map value \""
								+ elementValue
								+ "\" for asset \""
								+ asset.getIdentity() + "\"");
					} catch (DAOProcessingException e1) { }

				}
			} else if (element instanceof Group) {
				Group g = (Group) element;
				try {
					if (! (elementValue == null || elementValue.equals(""))) {
						Unit unit = g.getUnit();
						if (bDebug) {
							debug("setting composition: " + asset.getIdentity() + "=" + elementValue);
						}
						if (unit == Unit.TEXT) {
	    					
							((ITextGroup) g).setComposition(asset, elementValue);
	    				} else {
							// Plain Double.parseDouble, unlike populateWSElements, which reads
							// numbers through the DelimitedLine.
							double d = Double.parseDouble(elementValue);
	    					
							g.setComposition(asset, d);
	    				}
						dataLoaded = true;
					}
				} catch (Exception e) {
					try {
						this.handleError("error, invalid numeric value \"" + elementValue + 
																		 "\" for asset \"" + asset.getIdentity() +"\"");
					} catch (DAOProcessingException e1) { 	}
				}
			}
		}
		editable_ = origEditable;		// restore editable flag
		return dataLoaded;
	
	} 
	
			
	/**
	 * Returns the assets for which no value was set, e.g. of three added assets with one kept row,
	 * two come back.
	 */
	public Collection assetsAdded(Collection assets) {
		ArrayList unloadedAssets = new ArrayList(assets); // initially same
		for (Iterator ai = assets.iterator(); ai.hasNext();) {
			Asset asset = (Asset) ai.next();
			boolean success = assetAdded(asset);
			if (success) {
				unloadedAssets.remove(asset);
			}
		}
		return unloadedAssets;
	}

	/**
	 * Both flags report editable_, which the import passes and assetAdded force to true for a
	 * while.
	 */
	public boolean isDataElementsEditable() {
		return this.editable_;
	}

	public boolean isDataElementValuesEditable() {
		return editable_;
	}
	public boolean isDiffEnabled() {
		return true;
	}
	public DataProvider getDataProvider() {
		return this;
	}

	/**
	 * Wraps the given properties as defaults of a new Properties, so getProperty still finds them
	 * while later setProperty calls stay in the wrapper; the reference gets the same object.
	 */
	public void setProperties(Properties props) {
		props_ = new Properties(props);
		if (daoRef_ != null)
			daoRef_.setReferenceProperties(props_);
	}
	public boolean isRefreshSupported() {
		return true;
	}

	public ProcessingInfo getProcessingInfo() {
		return pi_;
	}

	/**
	 * Finds a still-valid Group, benchmarks included, with exactly this identity among the
	 * previous pass's elements; with several the last wins, and null means none.
	 */
	private Group findGroupInPlugIn(String name, ArrayList oldWorkspaceElements) {
		Group elementInPlugIn = null;
		Iterator it = oldWorkspaceElements.iterator();
		while (it.hasNext()) {
			WorkspaceElement we = (WorkspaceElement) it.next();
			if (we.isValid()) {
				if (we.getIdentity().equals(name)) {
					if (we instanceof Group) {
						elementInPlugIn = (Group) we;
					}
				}
			}
		}

		return elementInPlugIn;
	}

	/**
	 * The same search as findGroupInPlugIn, for asset maps.
	 */
	private AssetMap findAssetmapInPlugIn(String name,
			ArrayList oldWorkspaceElements) {
		AssetMap elementInPlugIn = null;
		Iterator it = oldWorkspaceElements.iterator();
		while (it.hasNext()) {
			WorkspaceElement we = (WorkspaceElement) it.next();
			if (we.isValid()) {
				if (we.getIdentity().equals(name)) {
					if (we instanceof AssetMap) {
						elementInPlugIn = (AssetMap) we;
					}
				}
			}
		}

		return elementInPlugIn;
	}

	public void clearAdditionalCreatedDataElements() {

	}

	/**
	 * No elements beyond the header columns are ever made, so this list is always empty.
	 */
	public Collection<WorkspaceElement> getAdditionalCreatedDataElements() {

		return Collections.EMPTY_LIST;
	}
	
	// Method to check the multi-tag header information and return one standard header
	private String parseMultiTagHeader(String multiTagHeader) throws ParseException {
		
		// Tags are split on '|' with empty pieces dropped, and a tag must equal a type exactly, in
		// upper case: "Factor Library|GROUP" gives GROUP, "GROUP|MAP" throws for two matches, and
		// "group" throws for none.
		ArrayList validHeaders = Lists.newArrayList(COLUMN_DESC,COLUMN_GROUP,COLUMN_BENCHMARK,COLUMN_MAP);
		String[] tags = org.apache.commons.lang3.StringUtils.split(multiTagHeader, '|');
		ArrayList pipedList = Lists.newArrayList(tags);

		String match = null;
		int matches = 0;
		Iterator pipes = pipedList.iterator();
		while (pipes.hasNext()) {
			String pipe = (String)pipes.next();
			Iterator headers = validHeaders.iterator();
			while (headers.hasNext()) {
				String header = (String)headers.next();
				if (pipe.equals(header)) {
					match = pipe;
					matches++;
				}
			}
		}

		if (matches == 0) {
			throw new ParseException("No recognized headers found.", 0);
		}

		if (matches > 1) {
			throw new ParseException("More than one recognized header found.", 0);
		}

		return match;
	}	
	/**
	 * Unlike parseMultiTagHeader, this tag check ignores case.
	 */
	private boolean containsElement(String multiTagHeader,String element) {
		
		String[] tags = org.apache.commons.lang3.StringUtils.split(multiTagHeader, '|');
		ArrayList pipedList = Lists.newArrayList(tags);

		Iterator pipes = pipedList.iterator();
		while (pipes.hasNext()) {
			String pipe = (String)pipes.next();
			if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(pipe,element)) {
				return true;
			}
		}
		return false;
	}	
	static {

		// Input types
	    propTypes.put(PROP_RES_URL, DAOPropertyType.DefaultTypes.URL);
	    // Type table handed to the base class with the three label tables; every key listed in
	    // those tables has a type here.
	    propTypes.put(PROP_REQ_BUILD_MASTER, DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
	    propTypes.put(PROP_OPT_ON_ERROR, DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
	    propTypes.put(PROP_OPT_USE_MAP, DAOPropertyType.DefaultTypes.ASSET_MAP);
	    propTypes.put(PROP_OPT_IGNORE_MAW, DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
	    propTypes.put(PROP_OPT_SAVE_REFERENCE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
	    propTypes.put(PROP_OPT_EDITABLE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
	    propTypes.put(PROP_OPT_LOOKUP_MISSING_ASSETS, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
	    propTypes.put(PROP_OPT_NUMBER_FORMAT, DAOPropertyType.DefaultTypes.NUMBER_FORMAT);	 
		propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH);
		propTypes.put(PROP_OPT_HTTP_USER, DAOPropertyType.DefaultTypes.ANY_STRING);
		propTypes.put(PROP_OPT_HTTP_PASSWORD, DAOPropertyType.DefaultTypes.HTTP_PWD);
		propTypes.put(PROP_OPT_HTTP_HEADERS, DAOPropertyType.DefaultTypes.ANY_STRING);

		// Resource properties
		propsRes = new LinkedHashMap();
		// LinkedHashMap keeps these labels in the order they are put.
		propsRes.put(PROP_RES_URL, "Multi Attribute URL");						
		
		// Required properties
		propsReq = new LinkedHashMap();
		propsReq.put(PROP_REQ_BUILD_MASTER, "Build Master Universe Flag");

		// Optional properties
		propsOpt = new LinkedHashMap();
		propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
		propsOpt.put(PROP_OPT_USE_MAP, "Identifier Map");
		propsOpt.put(PROP_OPT_IGNORE_MAW, "Ignore Warnings For Assets Not In Workspace");
		propsOpt.put(PROP_OPT_SAVE_REFERENCE, "Save Reference");
		propsOpt.put(PROP_OPT_EDITABLE, "Editable");
		propsOpt.put(PROP_OPT_LOOKUP_MISSING_ASSETS, "Lookup Missing Assets");
		propsOpt.put(PROP_OPT_NUMBER_FORMAT, "Number format");
		propsOpt.put(PROP_OPT_HTTP_AUTHENTICATION, "Http Authentication Type");
		propsOpt.put(PROP_OPT_HTTP_USER, "Http User Name");
		propsOpt.put(PROP_OPT_HTTP_PASSWORD, "Http Password");
		propsOpt.put(PROP_OPT_HTTP_HEADERS, "Http Headers");
	}
}
