/*
 * Reads a delimited text file and builds groups, metagroups and one level metagroup per level in
 * the Workspace. The header names the levels, and each content line gives an asset and its
 * identifier on every level. It runs in two passes: preProcess calls createDataElements(true),
 * which parses the file only to check that assets exist and that no group, metagroup or level name
 * is already taken, while process registers a data provider and createDataElements() then parses
 * again and creates the objects. parse reads the header through processHeader into prefixes and
 * level names, and records parent-to-child identities per level in an array of maps. postProcess
 * then turns those maps into metagroups, working from the lowest level upward. Lines whose asset
 * cannot be found are kept and replayed by assetAdded through loadData, and rollBack destroys
 * everything recorded in createdObjects in reverse order.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.SimpleGroup;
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
 * DAO that reads a hierarchical delimited text file and creates the groups and
 * metagroups representing the hierarchy in the Workspace.<br>
 * <br>
 * The file starts with header lines ("METAGROUP NAME", "NAME PREFIX" and
 * optionally "METAGROUP DESC"), followed by an empty line and one line per
 * asset holding the asset identifier and its identifier on every level.
 * A level metagroup is created for each column, the lowest level holds
 * groups of assets and the higher levels hold metagroups.
 */
public class HierarchicalDelimitedDAO extends InLineDAOProcessor {

    /**
     * Property that specifies the url of the data source.
     */
    public static final String PROP_RES_URL = "url";

    /**
     * Property that specifies the delimiter to use.
     */
    public static final String PROP_REQ_DELIMITER = "delimiter";

    /**
     * Optional property to indicate what should happen if a DAO reader encounters
     * an error.
     */
    public static final String PROP_OPT_ON_ERROR = "on-error";

    /**
     * Optional property to specify a Map to use for translating asset
     * identifiers in the text file.
     */
    public static final String PROP_OPT_USE_MAP = "use-map";

    /**
     * Optional url that specifies a text file with identifiers and a
     * description of those same identifiers to apply as group/metagroup
     * descriptions. The description in this file must be in the format
     * <identifier>=<description>.
     */
    public static final String PROP_OPT_URL_DESC = "url-desc";

    /**
     * Property that indicates if the DAO reader should warn if the universe
     * defined in the hierarchy file does not cover all the assets in
     * the master universe in the Workspace. Default is true (warn).<br><br>
     */
    public static final String PROP_OPT_WARN_IF_MNC = "warn-if-master-not-covered";

    /**
     * Property that indicates if the DAO reader should ignore warnings if an
     * asset specified in the hierarchy file is not in the master universe in
     * the Workspace. Default is false.<br><br>
     */
    public static final String PROP_OPT_IGNORE_MAW = "ignore-missing-asset-warning";

    /** Property to indicate to save the external reference if a reference is created. */
    public static final String PROP_OPT_SAVE_REFERENCE = "save-reference";

    /** Property to indicate to the loaded objects should be editable, default is 'true' */
    public static final String PROP_OPT_EDITABLE = "editable";

    /** Property to indicate whether to lookup assets not in the Workspace. Default is false. */
    public static final String PROP_OPT_LOOKUP_MISSING_ASSETS = "lookup-missing-assets";

    /** Property to specify the Http authentication type to use. */
    public static final String PROP_OPT_HTTP_AUTHENTICATION = "http-authentication";

    /** Property to specify the Http user name to use if authentication is required. */
    public static final String PROP_OPT_HTTP_USER = "http-username";

    /** Property to specify the Http password to use if authentication is required. */
    public static final String PROP_OPT_HTTP_PASSWORD = "http-password";

    /** Property to specify Http headers to include in the Url request. */
    public static final String PROP_OPT_HTTP_HEADERS = "http-headers";

    private final ClassificationAttributeHelper caHelper;
    /**
     * Keys under which header lines are stored in parse; with a space delimiter the key is the
     * first two cells joined by one space, which is how the two-word labels still match.
     */
    private static final String HEADER_NAME     = "METAGROUP NAME";
    private static final String HEADER_DESCRIPTION = "METAGROUP DESC";
    private static final String HEADER_PREFIX   = "NAME PREFIX";

    /**
     * Property metadata shared by every instance, filled once in the static block and passed to
     * the base class constructor.
     */
    private static final Map propTypes;
    private static final Map propsReq;
    private static final Map propsRes;
    private static final Map propsOpt;

    /**
     * Turned off only by the exact value "false" for warn-if-master-not-covered; any other value
     * keeps the coverage check on.
     */
    private boolean masterCoverageWarn = true;
    /**
     * Stays true only when ignore-missing-asset-warning is absent or exactly "false"; any other
     * value, including "true", turns the missing-asset warnings off. Passed to assetAvailable and
     * retrieveAsset.
     */
    private boolean missingAssetWarn_ = true;
    /**
     * Per-level values from the NAME PREFIX header, index 0 being the first level column; each is
     * prepended to the cell text to form an identity, so the same cell text on two levels gives
     * two identities.
     */
    private String[] prefixes;
    /**
     * Names from METAGROUP NAME, one per level; each is the identity of that level's metagroup and
     * the level name set on groups and metagroups built on that level.
     */
    private String[] levelMetagroupNames;
    /**
     * Descriptions from the optional METAGROUP DESC header; an entry is null when the header or
     * its cell is missing.
     */
    private String[] levelMetagroupDescs;
    private Workspace workspace_ = null;
    /**
     * Assets met in the file during the current parse; compared with all Workspace assets for the
     * master coverage warning.
     */
    private Set<Asset> allAssets = null;
    private Date date = null;
    /**
     * Identifier-to-description pairs from the url-desc file, rebuilt empty on each
     * createDataElements run.
     */
    private Properties descriptions = null;
    /**
     * Every group and metagroup created, in creation order; rollBack walks it backwards and the
     * one-level case in postProcess relies on the level metagroup being the last entry.
     */
    private List<WorkspaceElement> createdObjects = null;
    private Properties props_;
    private boolean editable_ = true;
    private boolean lookupMissingAssets_ = false;
    private DAOReference daoRef_;
    /**
     * Content lines whose asset was not found in the creating pass, keyed by the raw identifier
     * from the file, so assetAdded can build that asset's elements later.
     */
    private HashMap<String, DelimitedLine> assetDataMap_ = new HashMap<String, DelimitedLine>();
    /**
     * Assets placed in a group during the creating pass; assetAdded returns false at once for
     * these.
     */
    private ArrayList processedAssets_ = new ArrayList();
    private AssetMap assetMap_;
    private ProcessingInfo pi_;
    private SimpleDataProvider dataProvider_;
    /**
     * Number of cells per content line, the asset column included; set from the first header line
     * and -1 until then.
     */
    private int numObjects_;
    /**
     * True until preProcess runs; description-file and coverage warnings are reported only in the
     * preprocessing pass or when this is still true, so a two-pass load reports them once.
     */
    boolean daoCalledWithoutPreProcess_ = true;
    /**
     * Starts true and is set to false by each failed check or error; preProcess returns it.
     */
    private boolean preProcessSuccess_ = true;

    static {
        // Types the base class uses to validate each property's value.
        propTypes = new HashMap();
        propTypes.put(PROP_RES_URL, DAOPropertyType.DefaultTypes.URL);
        propTypes.put(PROP_REQ_DELIMITER, DAOPropertyType.DefaultTypes.DELIMITER);
        propTypes.put(PROP_OPT_ON_ERROR, DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
        propTypes.put(PROP_OPT_WARN_IF_MNC, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_USE_MAP, DAOPropertyType.DefaultTypes.ASSET_MAP);
        propTypes.put(PROP_OPT_IGNORE_MAW, DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
        propTypes.put(PROP_OPT_URL_DESC, DAOPropertyType.DefaultTypes.URL);
        propTypes.put(PROP_OPT_SAVE_REFERENCE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_EDITABLE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_LOOKUP_MISSING_ASSETS, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH);
        propTypes.put(PROP_OPT_HTTP_USER, DAOPropertyType.DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_HTTP_PASSWORD, DAOPropertyType.DefaultTypes.HTTP_PWD);
        propTypes.put(PROP_OPT_HTTP_HEADERS, DAOPropertyType.DefaultTypes.ANY_STRING);

        // Insertion-ordered maps from property names to labels, split into resource, required and
        // optional properties.
        propsRes = new LinkedHashMap();
        propsRes.put(PROP_RES_URL, "Hierarchy URL");

        propsReq = new LinkedHashMap();
        propsReq.put(PROP_REQ_DELIMITER, "Text Delimiter");

        propsOpt = new LinkedHashMap();
        propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
        propsOpt.put(PROP_OPT_USE_MAP, "Identifier Map");
        propsOpt.put(PROP_OPT_URL_DESC, "Description URL");
        propsOpt.put(PROP_OPT_WARN_IF_MNC, "Warn If Not All Assets In Workspace Covered");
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
     * The main constructor. The ClassificationAttributeHelper gets its Workspace
     * when the data elements are created, if it has none yet.
     */
    public HierarchicalDelimitedDAO() {
        super(propTypes, propsReq, propsRes, propsOpt);
        caHelper = new ClassificationAttributeHelper(workspace_);
    }

    /**
     * Returns true since the DAO supports rollback of the object it created.
     *
     * @return true
     */
    @Override
    public boolean supportsRollBack() {
        return true;
    }

    /**
     * First pass: parses with isPreProcess true to check assets and identities without creating
     * any object, and reports the outcome through preProcessSuccess_.
     */
    @Override
    public boolean preProcess(Properties props, Workspace ws, ProcessingInfo pi) {
        daoCalledWithoutPreProcess_ = false;
        props_ = props;
        workspace_ = ws;
        pi_ = pi;

        // Only the text "true", in any case, enables the option; an absent property keeps the
        // current value.
        String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
        if (strLMS != null) {
            lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");
        }
        String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
        if (strEditable != null) {
            editable_ = strEditable.equalsIgnoreCase("true");
        }
        createDataElements(true);
        return preProcessSuccess_;
    }

    /**
     * {@inheritDoc}
     * @param props
     * @param ws
     * @param pi
     */
    @Override
    public void process(Properties props, Workspace ws, ProcessingInfo pi) {

        // Repeats the setup of preProcess so this method also works when preProcess was not
        // called, the case daoCalledWithoutPreProcess_ tracks.
        props_ = props;
        workspace_ = ws;
        pi_ =pi;

        String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);
        if (strLMS != null) {
            lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");
        }
        String strEditable = props_.getProperty(PROP_OPT_EDITABLE);
        if (strEditable != null) {
            editable_ = strEditable.equalsIgnoreCase("true");
        }

        // create the reference and the dataProvider
        daoRef_ = new DAOReference(props_, getClass().getName(), false);
        // The provider wraps this object and is registered with the Workspace;
        // createDataElements(false) and rollBack call into it, so process must run before either.
        dataProvider_ = new SimpleDataProvider(this, daoRef_, editable_, false);
        workspace_.addDataProvider(dataProvider_);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection createDataElements() {
        // Creating pass: builds the objects, then returns this run's list, or the base class list
        // if none exists.
        createDataElements(false);
        return(getCreatedObjects());
    }
    
    /**
     * workerbee method for creating data elements
     */
    public void createDataElements(boolean isPreProcess) {

        // The inner try turns IO and argument failures into fatal errors and always closes the
        // stream and records statistics; the outer catch converts a DAOProcessingException into an
        // unchecked exception.
        try {
            long start = System.currentTimeMillis();
            // Reset so the counts recorded at the end belong to this run only.
            super.resetErrorWarningCount();

            super.validateProperties(props_);

            if (pi_ != null) {
                setTargetLogger(pi_.getLogger());
            }

            InputStream is=null;
            // A new list on each run, so a preprocessing pass leaves it empty and only the
            // creating pass fills it.
            createdObjects = new ArrayList();

            // Saved so the finally block can restore the provider's editability after it is forced
            // on for the build.
            boolean origEditable = editable_;
            if (! isPreProcess) {
                // Only the creating pass touches the provider, which exists only after process.
                dataProvider_.setElementsEditable(true);
            } 

            try {
                String delimiter = props_.getProperty(PROP_REQ_DELIMITER);
                // The error action set here decides, in the base class, how later errors are
                // handled.
                super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));
                // Null when no map is configured; parse then looks assets up by their file
                // identity in the Workspace.
                assetMap_ = super.getAssetMap(workspace_, PROP_OPT_USE_MAP, props_.getProperty(PROP_OPT_USE_MAP));
                
                String masterCoverage = props_.getProperty(PROP_OPT_WARN_IF_MNC);
                if (masterCoverage != null) {
                    masterCoverageWarn = !masterCoverage.equals("false");
                }

                String ignoreMissing = props_.getProperty(PROP_OPT_IGNORE_MAW);
                if (ignoreMissing != null) {
                    missingAssetWarn_ = ignoreMissing.equals("false");
                }

                // Reset before loading, so descriptions from an earlier run never carry over.
                descriptions = new Properties();
                String descUrl = props_.getProperty(PROP_OPT_URL_DESC);

                if (descUrl != null) {
                    InputStream isd = null;
                    try {
                        notifyPropertyResourceAccess(PROP_OPT_URL_DESC, descUrl);
                        isd = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_OPT_URL_DESC);

                        // Each line is split on "=", the first cell giving the identifier and the
                        // second the description, so Tech=Technology maps Tech to Technology;
                        // lines without values are skipped.
                        LineParser lp = new LineParser(isd);
                        lp.setDelimiter("=");
                        DelimitedLine dline = null;

                        while((dline = lp.getNextLine()) != null) {
                            if (dline.hasValues()) {
                                String property = dline.getCellTrimQuote(0);
                                String value = dline.getCellTrimQuote(1);
                                descriptions.setProperty(property, value);
                            }
                        }
                    } catch (IOException e) {
                        // A read failure only warns and keeps the descriptions loaded so far.
                        if (isPreProcess || daoCalledWithoutPreProcess_) {
                            handleWarning("error loading descriptions file: "+descUrl);
                            preProcessSuccess_ = false;
                        }
                    } finally {
                        if(isd != null) {
                            try {
                                isd.close();
                            } catch(Exception e) {
                                if (isPreProcess || daoCalledWithoutPreProcess_) {
                                    handleWarning("error closing descriptions file: "+descUrl);
                                    preProcessSuccess_ = false;
                                }
                            }
                        }
                    }
                }

                // With a url property the file is read from there; without it the resource is
                // taken inline from the base class.
                String resource = props_.getProperty(PROP_RES_URL );
                if (resource != null) {
                    is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_RES_URL);
                } else {
                    // need to handle the inline input stream here. Get the stream.
                    is = super.getInputStream(PROP_RES_URL);
                    // A missing inline resource is reported as an invalid property.
                    if (is == null){
                        handleInvalidProperty(PROP_RES_URL, "invalid internal resource");
                        preProcessSuccess_ = false;
                    }
                    else {
                        // Set the flag for inline processing
                        if (daoRef_ != null) {
                            // The reference exists only after process, so the preprocessing pass
                            // does not set this flag.
                            daoRef_.setInlineResource(true);
                        }
                    }
                }
                // Also reported when the url is null, that is, for an inline resource.
                notifyPropertyResourceAccess(PROP_RES_URL, resource);
                // parse does all reading and, outside preprocessing, all creation; the helper
                // below runs after it in both passes.
                parse(is, assetMap_, delimiter, isPreProcess);

                // The helper was built before any Workspace was known, so it receives one on first
                // use.
                if (caHelper.getWorkspace() == null) {
                    caHelper.setWorkspace(workspace_);
                }
                caHelper.createClassificationAttributesFromTopLevelMetagroups();

            } catch (IOException e) {
                // An IllegalArgumentException carries an identity clash found in preprocessing, or
                // other invalid input, and becomes a fatal error.
                preProcessSuccess_ = false;
                handleFatalError(e.getMessage());
            } catch (IllegalArgumentException e) {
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
                // Statistics are recorded on success and failure alike; time is in seconds, for
                // example 2500 ms gives 2.5.
                if (pi_ != null) {
                    pi_.setErrors(super.getErrorCount());
                    pi_.setWarnings(super.getWarningCount());
                    pi_.setProcessingTime((System.currentTimeMillis()-start)/1000.0);
                }
                if(!isPreProcess) {
                    // Restores the editability saved before the build.
                    dataProvider_.setElementsEditable(origEditable);
                }
            }

        } catch(DAOProcessingException ex){
            preProcessSuccess_ = false;
            // The checked exception is rethrown unchecked, carrying its message only.
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * Main driver method for the parsing of the delimited data file.
     *
     * @param is
     * @param map
     * @param delimiter
     * @throws java.io.IOException
     * @throws java.lang.IllegalArgumentException
     */
    private void parse(InputStream is, AssetMap map, String delimiter, boolean isPreProcess)
                throws IOException, IllegalArgumentException, DAOProcessingException
    {
        // Used in messages and passed to the asset lookups.
        String fileURL = props_.getProperty(PROP_RES_URL);
        String identifierMap = props_.getProperty(PROP_OPT_USE_MAP);
        // Header lines keyed by their label, so processHeader finds them whatever their order.
        Map<String, DelimitedLine> headerLines = new HashMap<String, DelimitedLine>();
        // hierarchy[k] maps each identity on level k to the set of identities below it on level
        // k+1; the lowest level needs no entry, so the array has one slot fewer than there are
        // levels. It is allocated when the header ends and its maps are created lazily.
        Map<String, Set<String>>[] hierarchy = null;
        // Lowest-level groups created in this parse, keyed by identity, so each group is made once
        // and gains one asset per line.
        Map<String, SimpleGroup> groupMap = new HashMap<String, SimpleGroup>();
        allAssets = new HashSet<Asset>();
        int lineNum = 0;
        // Reset so each parse counts columns again from its first header line.
        numObjects_ = -1;
        boolean header = true;
        DelimitedLine dline = null;
        LineParser lp = new LineParser(is);
        lp.setDelimiter(delimiter);
        // Double quotes act as text qualifier, so a quoted cell may contain the delimiter.
        lp.setTextQualifier("\"");
        boolean bDebug = isDebugEnabled();

        // The header section runs until the first line without values; every later line is
        // content.
        while((dline = (DelimitedLine)lp.getNextLine()) != null) {
            lineNum++;

            if (!header) {
                // A content line must have exactly as many cells as the first header line;
                // otherwise an error is recorded and the line skipped.
                if (dline.hasValues()) {
                    // content line
                    if (dline.getNumCells() != numObjects_) {  // numObjects_ has been initialized during the processing of the header
                        handleError(DAOMessages.getMessage(DAOMessages.INVALID_FORMAT, lineNum, fileURL));
                        continue;
                    }

                    // get the asset
                    String assetName = dline.getCellTrimQuote(0);
                    Asset currentAsset = null;

                    // During preprocessing currentAsset is the available asset, so the hierarchy
                    // is built below to check its ids; no groups are created.
                    if (isPreProcess) {
                        // In preprocessing only availability is checked; an unavailable asset
                        // clears preProcessSuccess_ and its line adds nothing to the hierarchy.
                        boolean assetAvailable = assetAvailable(workspace_, map, delimiter, assetName, lineNum, fileURL, lookupMissingAssets_, missingAssetWarn_, identifierMap);
                        if (!assetAvailable) {
                            preProcessSuccess_ = false;
                        }
                        else {
                            Asset assetInWspOrMap = null;
                            // Without a map the file identity is a Workspace identity; with one it
                            // is translated first.
                            if(map == null) {
                                assetInWspOrMap = workspace_.getAsset(assetName);
                            }
                            else {
                                assetInWspOrMap = map.getAssetMapping(assetName);
                            }
                            allAssets.add(assetInWspOrMap);
                            currentAsset = assetInWspOrMap;
                        }
                    }
                    else {
                       // In the creating pass a null result means the asset was not found; its
                       // line is then kept in assetDataMap_ under the raw name for assetAdded.
                       currentAsset = retrieveAsset(workspace_, map, delimiter, daoCalledWithoutPreProcess_, assetName, lineNum, fileURL, lookupMissingAssets_, missingAssetWarn_, identifierMap);
                       if (currentAsset != null) {
                           allAssets.add(currentAsset);
                       }
                       else {
                           assetDataMap_.put(assetName, dline);
                       }
                    }

                    // parentId below holds the identity from the previous level of this same line
                    // and links each level's identity to its parent in hierarchy.
                    if (currentAsset != null) {

                        if (bDebug) {
                            debug("processing asset: " + currentAsset.getIdentity());
                        }

                        // to mark hierarchy metagroups later
                        String parentId = null;

                        // for each level, get the id, set parents, set group
                        for(int i = 0; i < numObjects_ - 1; i++) {
                            // Cells 1 to numObjects_-1 are levels from the highest down. With
                            // cells A1,Tech,HW,PC and prefixes S:, I:, B:, level 0 gives S:Tech,
                            // level 1 adds I:HW under S:Tech in hierarchy[0], and level 2 adds
                            // B:PC under I:HW in hierarchy[1] and puts A1 into group B:PC.
                            boolean lowestLevel = (i == numObjects_ - 2);

                            // Trimmed after the prefix is joined, so the whole identity loses
                            // surrounding spaces.
                            String id = (prefixes[i] + dline.getCellTrimQuote(i + 1)).trim();

                            if (bDebug) {
                                debug("processing id: " + id + " ("+i+")");
                            }

                            // Level 0 has no parent and is only remembered as parentId; each later
                            // level registers itself under its parent.
                            if (i > 0)  {
                                Map<String,Set<String>> parentMemberMap = hierarchy[i - 1];

                                if (parentMemberMap == null) {
                                    // create and get
                                    if (bDebug) {
                                        debug("creating hierarchy: " + (i - 1));
                                    }
                                    // Maps and member sets are made on first use; the sets absorb
                                    // repeats, so many lines under one parent add each child once.
                                    hierarchy[i - 1] = new HashMap<String,Set<String>>();
                                    parentMemberMap = hierarchy[i - 1];
                                }

                                Set<String> members = parentMemberMap.get(parentId);

                                if (members == null)
                                {
                                    // create and get
                                    if (bDebug) {
                                        debug("member map for: " + parentId);
                                    }
                                    members = new HashSet<String>();
                                    parentMemberMap.put(parentId, members);
                                }

                                if (bDebug) {
                                    debug("adding member: " + id + " to: " + parentId);
                                }
                                members.add(id);
                            }

                            // assign parent before processing lowest level
                            parentId = id;

                            if (lowestLevel) {
                                // if not preprocessing, then create and process the object
                                if (!isPreProcess) {
                                    SimpleGroup g = groupMap.get(id);

                                    if (g == null) {
                                        // create and get
                                        if (bDebug) {
                                            debug("creating group: " + id);
                                        }
                                        // Made once per identity, later lines only adding their
                                        // asset; the description comes from the url-desc file
                                        // through getDescription's lookup order.
                                        g = new SimpleGroup(workspace_, id, getDescription(id, prefixes[i]), date, Unit.NUMBER);
                                        g.setLevelName(levelMetagroupNames[i]);
                                        createdObjects.add(g);
                                        groupMap.put(id, g);
                                    }
                                    // Each asset enters its group with weight 1.0.
                                    g.setComposition(currentAsset, 1.0);
                                }
                                // else check for already existing ids
                                else if (isPreProcess) {
                                    // An existing group with this identity aborts the parse; the
                                    // exception reaches createDataElements as a fatal error.
                                    if (workspace_.getGroup(id)!= null) {
                                        preProcessSuccess_ = false;
                                        throw new IllegalArgumentException("Invalid identity \"" +   id  + "\"");
                                    }
                                }
                            }
                        }
                        // mark the asset as processed
                        if (!isPreProcess) {
                            processedAssets_.add(currentAsset);
                        }
                    }

                    // ignore if the asset doesn't exist
                }
            } else {

                // The first empty line ends the header; if no header line came before it the file
                // is invalid.
                if (!dline.hasValues()) {
                    header = false;

                    if (headerLines.size() < 1) {
                        preProcessSuccess_ = false;
                        handleFatalError(DAOMessages.getMessage(DAOMessages.INVALID_HEADER_INFO, fileURL));

                    }

                    // Two columns, that is one level, give an empty array, and so does any smaller
                    // count; the header is then processed before any content line, since content
                    // needs prefixes.
                    if (numObjects_ >= 2) {
                        hierarchy = (Map<String, Set<String>>[])new Map[numObjects_ - 2];
                    }
                    else {
                        // if there is 1 column then this is ignored, if 0 something went wrong
                        hierarchy = (Map<String, Set<String>>[])new Map[0];
                    }

                    // process the header
                    processHeader(headerLines, numObjects_, delimiter);
                }
                else {
                    // check if the first line is the header
                    if (lineNum == 1) {
                        // Only the first line sets the column count; with a space delimiter the
                        // two-word label takes two cells, so one is subtracted. METAGROUP NAME A B
                        // C has 5 cells and gives 4, matching content lines of 4 cells.
                        numObjects_ = dline.getNumCells();

                        // adjust for an extra cell in the header record
                        // if delimiter is space we are effectively taking the number of objects 
                        // PLUS 1 in order to get the hierarchial levels correct
                        if (" ".equals(delimiter)) {
                            numObjects_ --;
                        }
                    }
                    
                    String headerRow = null;
                    // The label key joins the first two cells for space-delimited lines and is the
                    // first cell otherwise.
                    if (" ".equals(delimiter)) {
                        // NOTE: we only take the second column if it is a space delimited line
                        headerRow = dline.getCellTrimQuote(0) + " " + dline.getCellTrimQuote(1);
                    }
                    else {
                        headerRow = dline.getCellTrimQuote(0);
                    }
                    
                    // A repeated label replaces the earlier line.
                    headerLines.put(headerRow, dline);
                }
            }
        }

        // Still in the header after the last line means no empty separator line was found.
        if (header) {
            preProcessSuccess_ = false;
            handleFatalError(DAOMessages.getMessage(DAOMessages.NO_HEADER, fileURL));
        }

        if (bDebug) {
            debug("end processing body");
        }

        // Runs in both passes; in preprocessing it only checks metagroup identities.
        postProcess(numObjects_, groupMap, hierarchy, isPreProcess);
    }
        
    /**
     * Handles the end processing of the delimited file parsing. This method
     * creates the level metagroups and partitions the metagroups.
     */
    private void postProcess(int numObjects, Map<String, SimpleGroup> groupMap, Map<String, Set<String>>[] hierarchy, boolean isPreProcess) {

        // Metagroups created in this run, keyed by identity; lower levels are made first so the
        // next pass up can find them as children.
        Map<String, Metagroup> allMetagroups = new HashMap<String, Metagroup>();
        Metagroup mg;
        Set<String> children;
        Map<String, Set<String>> parentMemberMap = null;
        boolean bDebug = isDebugEnabled();

        if (bDebug) {
            debug("starting postprocessing");
        }

        // Walks levels from the lowest up. On level i the parents in hierarchy[i-1] become
        // metagroups holding their level-i children, and those children also join level i's level
        // metagroup. With 3 columns, level 1 puts groups into level-0 metagroups and level 0 only
        // builds its level metagroup.
        for(int i = numObjects - 2; i >= 0; i--) {
            if (bDebug) {
                debug("processing level: " + i);
            }
            boolean lowestLevel = (i == numObjects - 2);

            if (bDebug) {
                debug("lowest level: " + lowestLevel);
            }

            Set<ReferencedElement> levelMembers = new HashSet<ReferencedElement>();

            if (i != 0)
            {
                // For i equal to 0 the variable keeps hierarchy[0] from the previous pass; its
                // metagroups already exist and the contains checks skip children added then, while
                // the top metagroups are put into the level metagroup after this loop.
                parentMemberMap = hierarchy[i - 1];
            }

            // Null on the only level of a one-level file, where there are no parents.
            if (parentMemberMap != null) {
                for(String parentMgId : parentMemberMap.keySet())
                {
                    if (bDebug) {
                        debug("processing parent id: " + parentMgId);
                    }

                    mg = allMetagroups.get(parentMgId);

                    if (mg==null)
                    {
                        if (bDebug) {
                            debug("creating metagroup: " + parentMgId + " " + (workspace_.getMetagroup(parentMgId) == null));
                        }
                        
                        // if is not pre-process, create a new metagroup
                        if (!isPreProcess) {
                            // Parents in hierarchy[i-1] sit on level i-1, hence that index for the
                            // level name.
                            mg = new Metagroup(workspace_, parentMgId,
                                               getDescription(parentMgId), date, false);
                            mg.setLevelName(levelMetagroupNames[i - 1]);
                            createdObjects.add(mg);
                            allMetagroups.put(parentMgId, mg);
                        }
                        // else, if we are preprocess check if a group with that id already exists
                        else if (isPreProcess) {
                            // Preprocessing stops at the first identity already used by a
                            // Workspace metagroup; otherwise it moves on, as no object exists to
                            // receive members.
                            if (workspace_.getMetagroup(parentMgId) != null) {
                                preProcessSuccess_ = false;
                                throw new IllegalArgumentException("Invalid identity \"" + parentMgId + "\"");
                            }
                            // nothing is created in preprocessing, so there are no members to add
                            continue;
                        }
                    }

                    // create the set of members
                    children = parentMemberMap.get(parentMgId);

                    for(String id : children)
                    {
                        if (bDebug) {
                            debug("processing child id: " + id);
                        }

                        // On the lowest level children are group identities; a child missing from
                        // groupMap is skipped. Each metagroup is partitioned once all its members
                        // are in.
                        if (lowestLevel) {
                            SimpleGroup g = groupMap.get(id);

                            if (bDebug) {
                                debug("group " + id + " is null ? " + (g == null));
                            }

                            if (g != null && !mg.containsGroup(g)) {
                                if (bDebug) {
                                    debug("adding " + g.getIdentity() + " to " + mg.getIdentity());
                                }
                                mg.addGroup((Group)g, 1.0);
                                levelMembers.add(g);
                            }
                        }
                        else if (numObjects > 3) {
                            // Above the lowest level children are metagroups from the pass below;
                            // with only 3 columns the children of level 0 are groups, so this
                            // branch does not run for them.
                            Metagroup childMg = allMetagroups.get(id);
                            if (!mg.containsMetagroup(childMg))
                            {
                                if (bDebug) {
                                    debug("adding " + childMg.getIdentity() + " to " + mg.getIdentity());
                                }
                                mg.addMetagroup(childMg, 1.0);
                                levelMembers.add(childMg);
                            }
                        }
                    }

                    // partition the created metagroup
                    mg.makePartition();
                }

            }

            // create the level metagroup
            Metagroup levelMg = null;
            // Level i's level metagroup takes its identity from levelMetagroupNames[i] and its
            // description from levelMetagroupDescs[i].
            if (!isPreProcess) {
                levelMg = new Metagroup(workspace_, levelMetagroupNames[i],
                                        levelMetagroupDescs[i], date, false);
                createdObjects.add(levelMg);
            }
            // else, if we are preprocess check if a group with that id already exists
            else if (isPreProcess) {
                // In preprocessing a level name already used by a Workspace metagroup aborts the
                // parse.
                if (workspace_.getMetagroup(levelMetagroupNames[i])!= null) {
                    preProcessSuccess_ = false;
                    throw new IllegalArgumentException("Invalid identity \"" + levelMetagroupNames[i]  + "\"");
                }
            }
            
            
            
            if (!isPreProcess) {
                Iterator it = levelMembers.iterator();

                while(it.hasNext()) {
                    // Members of one pass are all groups on the lowest level and all metagroups
                    // above it, so the cast follows lowestLevel.
                    if (lowestLevel) {
                        levelMg.addGroup((Group)it.next(), 1.0);
                    }
                    else {
                        mg = (Metagroup) it.next();
                        levelMg.addMetagroup(mg, 1.0);
                    }
                }

                // partition the level metagroup
                levelMg.makePartition();
            }
        }

        // Only the creating pass fills the top level.
        if (!isPreProcess) {
            // biggest level -> now mark all the top level metagroups as members
            if (hierarchy.length > 0 && hierarchy[0] != null) {
                // With two or more levels the keys of hierarchy[0] are the top metagroups; they
                // and level 0's level metagroup are fetched from the Workspace by identity and
                // linked.
                parentMemberMap = hierarchy[0];

                // get the keys
                Iterator<String> it = parentMemberMap.keySet().iterator();

                Metagroup levelMg = workspace_.getMetagroup(levelMetagroupNames[0]);

                while(it.hasNext()) {
                    String parentMgId = it.next();

                    if (bDebug) {
                        debug("adding " + parentMgId + " to " + levelMg.getIdentity());
                    }

                    levelMg.addMetagroup(workspace_.getMetagroup(parentMgId), 1.0);
                }

                levelMg.makePartition();
            }
            else if (hierarchy.length == 0) {
                // With one level every earlier entry of createdObjects is a group and the last is
                // the level metagroup just created, so the groups are added to it by position.
                int size = createdObjects.size();
                Metagroup levelMg = (Metagroup) createdObjects.get(size - 1);

                for(int i = 0; i < size-1; i++) {
                    levelMg.addGroup((Group) createdObjects.get(i), 1.0);
                }
                levelMg.makePartition();
            }
        }

        // Every Workspace asset not met in the file gives a warning and clears preProcessSuccess_,
        // but only in the preprocessing pass or when preProcess never ran.
        if (masterCoverageWarn) {
            Set<Asset> assetsNotCovered = new HashSet<Asset>(workspace_.getAssets());
            assetsNotCovered.removeAll(allAssets);

            if (assetsNotCovered.size() > 0) {
                Iterator it =  assetsNotCovered.iterator();

                while(it.hasNext()){
                    String id = ((Asset)it.next()).getIdentity();
                    if (isPreProcess || daoCalledWithoutPreProcess_) {
                        handleWarning("Asset in master universe not covered: " + id);
                        preProcessSuccess_ = false;
                    }
                }
            }
        }        
    }

    /**
     * Processes the header of the delimited file. This reader looks for the
     * NAME PREFIX, METAGROUP NAME and optional METAGROUP DESC headers.
     *
     * @param headers
     * @param numObjects
     * @param delimiter
     * @throws DAOProcessingException
     */
    private void processHeader(Map headers, int numObjects, String delimiter) throws DAOProcessingException {

        boolean bDebug = isDebugEnabled();

        if (bDebug) {
            debug("processing header");
        }

        // METAGROUP NAME and NAME PREFIX are both required and need at least numObjects cells;
        // METAGROUP DESC is optional and may be shorter.
        DelimitedLine nameHeader = (DelimitedLine) headers.get(HEADER_NAME);

        if (nameHeader == null) {
            preProcessSuccess_ = false;
            handleFatalError(HEADER_NAME+" header is missing");
        }

        if (nameHeader.getNumCells() < numObjects) {
            preProcessSuccess_ = false;
            handleFatalError(HEADER_NAME+" header is incomplete");
        }

        DelimitedLine prefixHeader = (DelimitedLine) headers.get(HEADER_PREFIX);

        if (prefixHeader==null) {
            preProcessSuccess_ = false;
            handleFatalError(HEADER_PREFIX+" header is missing");
        }

        if (prefixHeader.getNumCells() < numObjects) {
            preProcessSuccess_ = false;
            handleFatalError(HEADER_PREFIX+" header is incomplete");
        }

        boolean hasDesc = headers.containsKey(HEADER_DESCRIPTION);

        DelimitedLine descs = (DelimitedLine) headers.get(HEADER_DESCRIPTION);

        // One slot per level, the asset column excluded: 4 columns give 3 levels.
        prefixes = new String[numObjects - 1];
        levelMetagroupNames = new String[numObjects - 1];
        levelMetagroupDescs = new String[numObjects -1];

        // a space delimited header has the header name in the first two cells
        if (" ".equals(delimiter)) {
            // Space-delimited lines hold the two-word label in cells 0 and 1, so level values run
            // from cell 2 to cell numObjects; with numObjects 4, cells 2, 3 and 4 fill slots 0, 1
            // and 2.
            for (int i = 2; i < numObjects + 1; i++) {
                String name = nameHeader.getCell(i);
                name = name.trim();
                prefixes[i-2] = prefixHeader.getCell(i);
                prefixes[i-2] = prefixes[i-2].trim();
                levelMetagroupNames[i - 2] = name.trim();

                String desc = null;
                if (hasDesc) {
                    // A description cell past the end of the line gives null instead of failing;
                    // descriptions are not trimmed.
                    desc =  i < descs.getNumCells() ? descs.getCell(i) : null;
                }
                    
                levelMetagroupDescs[i - 2] = desc;
            }
        }
        else {
            // Other delimiters keep the label in cell 0, so cells 1 to numObjects-1 fill slots 0
            // onward.
            for (int i = 1; i < numObjects; i++) {
                String name = nameHeader.getCell(i);
                name = name.trim();
                prefixes[i - 1] = prefixHeader.getCell(i);
                prefixes[i - 1] = prefixes[i - 1].trim();
                levelMetagroupNames[i - 1] = name.trim();
                
                String desc = null;
                if (hasDesc) {
                    desc =  i < descs.getNumCells() ? descs.getCell(i) : null;
                }
                    
                levelMetagroupDescs[i - 1] = desc;
            }
        }

        // Equal prefixes would let two levels produce the same identities, and equal level names
        // would give two level metagroups one identity, so both are rejected.
        if (!valuesUnique(prefixes)) {
            preProcessSuccess_ = false;
            handleFatalError("prefixes must be unique");
        }

        if (!valuesUnique(levelMetagroupNames)) {
            preProcessSuccess_ = false;
            handleFatalError("metagroup level names must be unique");
        }

        if (bDebug) {
            debug("header processed " + numObjects);
        }
    }

    /**
     * Checks that all the values in an array are unique.
     *
     * @param values
     * @return true if no value occurs twice
     */
    private boolean valuesUnique(String[] values) {
        boolean unique = true;
        Set v = new HashSet();
        int i = 0;

        // Stops at the first repeat, since Set.add returns false for a value already present; an
        // empty array counts as unique.
        while (i < values.length && unique) {
            unique = v.add(values[i]);

            i++;
        }
        return unique;
    }

    /**
     * Looks up the description for an identifier in the loaded descriptions.
     *
     * @param id
     * @return the description or null
     */
    private String getDescription(String id, String prefix) {
        // Tries prefix plus id, then id alone, then the part after the last dot; for S:Tech.HW the
        // last try is HW. A dot at position 0 does not count.
        String desc = descriptions.getProperty(prefix + id);

        if (desc == null) {
            desc = descriptions.getProperty(id);
        }

        if (desc == null) {
            // use the last node
            int index = id.lastIndexOf(".");

            if (index > 0) {
                id = id.substring(index + 1);
                desc = descriptions.getProperty(id);
            }
        }

        return desc;
    }

    /**
     * Same lookup without the prefixed first try; used for metagroups and for groups built by
     * loadData.
     */
    private String getDescription(String id) {
        String desc = descriptions.getProperty(id);

        if (desc == null) {
            // use the last node
            int index = id.lastIndexOf(".");

            if (index > 0) {
                id = id.substring(index + 1);
                desc = descriptions.getProperty(id);
            }
        }

        return desc;
    }

    public void loadProvider(Workspace ws) {}

    public void unloadProvider() {}
    
    /**
     * Null until process has created the reference.
     */
    public ExternalReference getExternalReference() {
        return daoRef_;
    }
    
    /**
     * Builds the elements of an asset missing during creation from its stored line. Returns false
     * when the asset was already placed, when no line is stored under any of its names, or when
     * building fails, whose stack trace is printed.
     */
    public boolean assetAdded(Asset asset) {
        boolean dataLoaded = false;
        if (processedAssets_.contains(asset)) {
            return dataLoaded;
        }

        // editable_ is forced to true while building and restored on every return path.
        boolean origEditable = editable_;
        editable_ = true;

        DelimitedLine dl = null;
        String[] mappings;
        // With a map each mapped name is tried as a key, since lines are stored under the raw file
        // name; the first match wins.
        if (assetMap_ != null) {
            mappings = assetMap_.getAssetMappings(asset);
            for(int i = 0; i < mappings.length; i++) {
                dl = assetDataMap_.get(mappings[i]);
                if (dl != null) {
                    break;
                }

            }
        }
        else {
            dl = assetDataMap_.get(asset.getIdentity());
        }
        if (dl == null) {
            editable_ = origEditable;
            return dataLoaded;
        }
        
        try {
            loadData(asset, dl);
            dataLoaded = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        editable_ = origEditable;
        return dataLoaded;
    }
    
    /**
     * Builds one asset's chain of elements from its line, lowest level first, reusing any group or
     * metagroup already in the Workspace so the asset joins the hierarchy created earlier. Every
     * new element goes into createdObjects, so rollBack removes it too.
     */
    private void loadData(Asset asset, DelimitedLine line) throws Exception  {
        if (line.getNumCells() < numObjects_) {
            preProcessSuccess_ = false;
            handleFatalError("The data for asset " + asset.getIdentity() + " is incomplete");
        }

        Object previous = null;

        boolean bDebug = isDebugEnabled();

        // Cell i belongs to level i-1, so with 4 columns i runs 3, 2, 1; previous carries the
        // element just handled, so each parent metagroup gets the child below it.
        for(int i = numObjects_ - 1; i > 0; i--) {
            String id = (prefixes[i - 1] + line.getCellTrimQuote(i)).trim();

            boolean lowestLevel = (i == numObjects_ - 1);

            if (lowestLevel) {
                Group g = workspace_.getGroup(id);

                if (g == null) {
                    if (bDebug) {
                        debug("creating group: " + id);
                    }
                    g = new SimpleGroup(workspace_, id, getDescription(id), date, Unit.NUMBER);
                    createdObjects.add(g);
                }

                g.setComposition(asset, 1.0);
                previous = g;

                // Level metagroups are fetched by name, created only if absent, and repartitioned
                // after each addition.
                Metagroup levelMg = workspace_.getMetagroup(levelMetagroupNames[i - 1]);

                if (levelMg == null) {
                    levelMg = new Metagroup(workspace_, levelMetagroupNames[i - 1],
                        levelMetagroupDescs[i - 1], date, false);
                    createdObjects.add(levelMg);
                }

                if (!levelMg.containsGroup(g)) {
                    levelMg.addGroup(g, 1.0);
                }

                levelMg.makePartition();

            }
            else {
                Metagroup mg = workspace_.getMetagroup(id);

                if (mg == null) {
                    if (bDebug) {
                        debug("creating metagroup: " + id);
                    }
                    mg = new Metagroup(workspace_, id, getDescription(id), date, false);
                    createdObjects.add(mg);
                }

                if (previous instanceof Group) {
                    if (!mg.containsGroup((Group)previous)) {
                        mg.addGroup((Group)previous, 1.0);
                    }
                }
                else if (previous instanceof Metagroup){
                    if (!mg.containsMetagroup((Metagroup)previous)) {
                        mg.addMetagroup((Metagroup)previous, 1.0);
                    }
                }

                mg.makePartition();

                previous = mg;

                Metagroup levelMg = workspace_.getMetagroup(levelMetagroupNames[i - 1]);

                if (levelMg == null) {
                    levelMg = new Metagroup(workspace_, levelMetagroupNames[i - 1],
                        levelMetagroupDescs[i - 1], date, false);
                    createdObjects.add(levelMg);
                }

                if (!levelMg.containsMetagroup(mg)) {
                    levelMg.addMetagroup(mg, 1.0);
                }

                levelMg.makePartition();
            }
        }
    }
    
    @Override
    public List<WorkspaceElement> getCreatedObjects() {
        // After rollBack the list is null and the base class answer is returned.
        return(this.createdObjects == null ? super.getCreatedObjects() : this.createdObjects);
    }
    
    @Override
    public void rollBack() {
        // Nothing to do when no list exists, as before any run or after an earlier rollBack.
        if (createdObjects != null) {
            boolean origEditable = editable_;
            dataProvider_.setElementsEditable(true);
            boolean bDebug = isDebugEnabled();

            // Walks in reverse creation order, so metagroups and level metagroups made after their
            // members are destroyed before them.
            for(int i = createdObjects.size(); i > 0 ; i--) {

                WorkspaceElement we = createdObjects.get(i - 1);

                // skip objects that were already destroyed
                if (we.isValid()) {
                    if (we instanceof Group) {
                        if(bDebug) {
                            debug("destroying group: " + we.getIdentity());
                        }
                        ((Group)we).destroy();
                    }
                    else if (we instanceof Metagroup) {
                        if(bDebug) {
                            debug("destroying metagroup: " + we.getIdentity());
                        }
                        ((Metagroup)we).destroy();
                    }
                }
            }
            
            createdObjects.clear();
            createdObjects = null;
            // origEditable comes from editable_, not from the provider, and is restored before the
            // provider is removed from the Workspace.
            dataProvider_.setElementsEditable(origEditable);
            workspace_.removeDataProvider(dataProvider_);
        }
    }

    /**
     * {@inheritDoc}
     * @param assets
     * @return the assets whose data could not be loaded
     */
    public Collection assetsAdded(Collection assets) {
        // Starts with every asset and removes each one assetAdded loads, so the result holds the
        // assets still without data.
        ArrayList unloadedAssets = new ArrayList(assets);
        Iterator ai = assets.iterator();
        while(ai.hasNext()) {
            Asset asset = (Asset) ai.next();
            boolean success = assetAdded(asset);
            if(success) {
                unloadedAssets.remove(asset);
            }
        }
        return(unloadedAssets);
    }
    
    public boolean isDataElementsEditable() {
        return(editable_);
    }
    
    public DataProvider getDataProvider() {
        return((DataProvider) dataProvider_);
    }
    
    @Override
    public void setProperties(Properties props) {
        // The given properties become the defaults of a new Properties object, so lookups fall
        // back to them; a reference already created receives the same object.
        props_ = new Properties(props);
        if (daoRef_ != null) {
            daoRef_.setReferenceProperties(props_);
        }
    }
}
