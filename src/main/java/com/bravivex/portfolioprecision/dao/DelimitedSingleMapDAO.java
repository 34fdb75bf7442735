/*
 * Loads an asset map from a delimited text stream and serves as a data provider for the workspace.
 * process stores the properties, workspace and processing info, reads the lookup and editable
 * flags, creates the external reference and registers the object with the workspace. It must run
 * before createDataElements, which uses those fields. createDataElements validates the properties,
 * opens the stream and builds the map line by line. Mappings for assets the workspace lacks are
 * saved in a multimap, and assetAdded later replays them. editable_ is forced to true while
 * loading, replaying or destroying, and is restored afterwards. rollBack destroys a valid map and
 * unregisters the provider.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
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
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds a {@link AssetMap} {@link WorkspaceElement} from a delimited stream.
 * Each non-blank line holds an asset identity followed by one or more
 * mappings.
 * <p>
 * Data line format is as follows (columns are delimited by the delimiter
 * property value):
 * 
 * <pre>
 * [identity1]&lt;delim&gt;[mapping111]&lt;delim&gt;[mapping112]
 * [identity2]&lt;delim&gt;[mapping221]&lt;delim&gt;[mapping222]&lt;delim&gt;[mapping223]...
 * </pre>
 */
public class DelimitedSingleMapDAO extends InLineDAOProcessor implements DataProvider {

    // PROPERTIES
    // @formatter:off

    public static final String PROP_REQ_MAP_ID = "map-id";

    /**
     * The value goes to StringTokenizer as a set of delimiter characters. Each character splits
     * the line on its own, and consecutive delimiters yield no empty tokens.
     */
    public static final String PROP_REQ_DELIMITER = "delimiter";

    /**
     * Only a value equal to "true", ignoring case, makes the map unique. An absent or other value
     * means false.
     */
    public static final String PROP_REQ_IS_UNIQUE = "is-unique";

    /**
     * When set, the stream is opened through InputStreamFactory. When absent, the inline resource
     * from the superclass is used instead.
     */
    public static final String PROP_RES_URL = "url"; //$NON-NLS-1$ 

    // Optional properties
    public static final String PROP_OPT_ON_ERROR = "on-error"; //$NON-NLS-1$

    public static final String PROP_OPT_DESC = "desc"; //$NON-NLS-1$

    public static final String PROP_OPT_DATE = "date"; //$NON-NLS-1$

    /**
     * Warnings stay on only when the value is exactly "false", a case-sensitive match. Any other
     * value turns them off, and an absent value leaves the default of true.
     */
    public static final String PROP_OPT_IGNORE_MAW = "ignore-missing-asset-warning"; //$NON-NLS-1$

    public static final String PROP_OPT_SAVE_REFERENCE = "save-reference"; //$NON-NLS-1$

    public static final String PROP_OPT_EDITABLE = "editable"; //$NON-NLS-1$

    /**
     * When true, an identity missing from the workspace is retried with findAsset, and mappings
     * for still-unresolved assets are not saved for replay.
     */
    public static final String PROP_OPT_LOOKUP_MISSING_ASSETS = "lookup-missing-assets"; //$NON-NLS-1$

    public static final String PROP_OPT_HTTP_AUTHENTICATION = "http-authentication"; //$NON-NLS-1$

    public static final String PROP_OPT_HTTP_USER = "http-username"; //$NON-NLS-1$

    public static final String PROP_OPT_HTTP_PASSWORD = "http-password"; //$NON-NLS-1$

    public static final String PROP_OPT_HTTP_HEADERS = "http-headers"; //$NON-NLS-1$

    /**
     * Holds 15 keys. Each one also appears in exactly one of propsRes (1), propsReq (3) or
     * propsOpt (11).
     */
    private static final Map<String, DAOPropertyType> propTypes = new HashMap<>();
    static {

        propTypes.put(PROP_RES_URL, DAOPropertyType.DefaultTypes.URL);

        propTypes.put(PROP_REQ_MAP_ID, DAOPropertyType.DefaultTypes.IDENTITY_STRING);
        propTypes.put(PROP_REQ_IS_UNIQUE, DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
        propTypes.put(PROP_REQ_DELIMITER, DAOPropertyType.DefaultTypes.DELIMITER);

        propTypes.put(PROP_OPT_ON_ERROR, DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
        propTypes.put(PROP_OPT_DESC, DAOPropertyType.DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_DATE, DAOPropertyType.DefaultTypes.DATE);
        propTypes.put(PROP_OPT_IGNORE_MAW, DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
        propTypes.put(PROP_OPT_SAVE_REFERENCE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_EDITABLE, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_LOOKUP_MISSING_ASSETS, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put(PROP_OPT_HTTP_AUTHENTICATION, DAOPropertyType.DefaultTypes.HTTP_AUTH);
        propTypes.put(PROP_OPT_HTTP_USER, DAOPropertyType.DefaultTypes.ANY_STRING);
        propTypes.put(PROP_OPT_HTTP_PASSWORD, DAOPropertyType.DefaultTypes.HTTP_PWD);
        propTypes.put(PROP_OPT_HTTP_HEADERS, DAOPropertyType.DefaultTypes.ANY_STRING);

    };

    private static final Map<String, String> propsRes = new LinkedHashMap<>();
    static {
        propsRes.put(PROP_RES_URL, "Map URL");
    }

    private static final Map<String, String> propsReq = new LinkedHashMap<>();
    static {
        propsReq.put(PROP_REQ_MAP_ID, "Map Name");
        propsReq.put(PROP_REQ_IS_UNIQUE, "Unique Mappings flag");
        propsReq.put(PROP_REQ_DELIMITER, "Text Delimiter");
    }

    private static final Map<String, String> propsOpt = new LinkedHashMap<>();
    static {
        propsOpt.put(PROP_OPT_ON_ERROR, "Error Action");
        propsOpt.put(PROP_OPT_DESC, "Map Description");
        propsOpt.put(PROP_OPT_DATE, "Map Date");
        propsOpt.put(PROP_OPT_IGNORE_MAW, "Ignore Warnings For Assets Not In Workspace");
        propsOpt.put(PROP_OPT_SAVE_REFERENCE, "Save Reference");
        propsOpt.put(PROP_OPT_EDITABLE, "Editable");
        propsOpt.put(PROP_OPT_LOOKUP_MISSING_ASSETS, "Lookup Missing Assets");
        propsOpt.put(PROP_OPT_HTTP_AUTHENTICATION, "Http Authentication Type");
        propsOpt.put(PROP_OPT_HTTP_USER, "Http User Name");
        propsOpt.put(PROP_OPT_HTTP_PASSWORD, "Http Password");
        propsOpt.put(PROP_OPT_HTTP_HEADERS, "Http Headers");
    };
    // @formatter:on

    private AssetMap asmap;

    /**
     * Set by process or by setProperties. Every read in this class goes through this field.
     */
    private Properties props_;

    /**
     * Returned by both editability queries. It is set true temporarily during loading, replay and
     * destroy.
     */
    private boolean editable_ = true;

    private boolean lookupMissingAssets_ = false;

    /**
     * Controls both the missing-asset warning and the call to unknownMapping in parse.
     */
    private boolean missingAssetWarn = true;

    /**
     * Created in process, so getExternalReference returns null before then, and createDataElements
     * needs it when the resource is inline.
     */
    private DAOReference daoRef_;

    // saving multimap for previously unreferenced assets
    private Multimap<String, String> assetMappingsMap_ = ArrayListMultimap.create();

    private Workspace ws_;

    private ProcessingInfo pi_;

    /**
     * Passes the static property maps of this class to the superclass.
     */
    public DelimitedSingleMapDAO() {
        super(propTypes, propsReq, propsRes, propsOpt);
    }

    public boolean supportsRollBack() {
        return (true);
    }

    @Override
    public List<WorkspaceElement> getCreatedObjects() {
        // The superclass list is returned unless a valid map exists. In that case the result is a
        // new list holding only the map.
        List<WorkspaceElement> elements = super.getCreatedObjects();
        if (asmap != null && asmap.isValid()) {
            elements = new ArrayList<>();
            elements.add(asmap);
        }
        return elements;
    }

    public void rollBack() {
        // The map is destroyed only when a valid one exists.
        if ((asmap != null) && asmap.isValid()) {

            // The current setting is saved so that destroy runs with editable_ true, which makes
            // isDataElementsEditable report true during it. The setting is then put back.
            boolean origEditable = editable_;
            editable_ = true;
            asmap.destroy();
            asmap = null;
            editable_ = origEditable;
        }
        // The provider is unregistered even when no valid map was built.
        if (ws_ != null) {
            ws_.removeDataProvider(this);
        }
    } /*end roll back*/

    public void process(Properties props, Workspace ws, ProcessingInfo pi) {
        // The argument objects are stored as given; setProperties, by contrast, copies.
        props_ = props;
        ws_ = ws;
        pi_ = pi;

        String strLMS = props_.getProperty(PROP_OPT_LOOKUP_MISSING_ASSETS);

        if (strLMS != null) {
            // Only "true", ignoring case, enables lookup. Any other present value disables it, and
            // an absent property keeps the current value.
            lookupMissingAssets_ = strLMS.equalsIgnoreCase("true");
        }

        String strEditable = props_.getProperty(PROP_OPT_EDITABLE);

        if (strEditable != null) {
            editable_ = strEditable.equalsIgnoreCase("true");
        }

        daoRef_ = new DAOReference(props_, getClass().getName(), false);
        // Registers with the workspace. rollBack is the method that removes this registration.
        ws_.addDataProvider(this);
    }

    public Collection<WorkspaceElement> createDataElements() {
        try {
            long start = System.currentTimeMillis();
            // The map is cleared first, so a run that fails before construction leaves
            // getCreatedObjects returning the superclass list.
            asmap = null;
            String mapId = null;

            InputStream is = null;
            // Counts are reset before validation so that pi_ later reports figures for this run
            // only.
            super.resetErrorWarningCount();
            super.validateProperties(props_);

            if (pi_ != null) {
                setTargetLogger(pi_.getLogger());
            }

            // super.setOnErrorWarn handles the PROP_OPT_ON_ERROR property.
            // Error and warning counts are reported back through the processing info.

            String resource;

            String ignoreMissing = props_.getProperty(PROP_OPT_IGNORE_MAW);

            if (ignoreMissing != null) {
                // See the rule at the property constant: only the exact string "false" keeps
                // warnings on.
                missingAssetWarn = ignoreMissing.equals("false");
            }

            resource = props_.getProperty(PROP_RES_URL);

            // Mappings must be editable while loading; the original setting
            // is restored afterwards.

            boolean origEditable = editable_;
            // Restored in the finally block, so a failure during loading cannot leave the flag
            // forced on.
            editable_ = true;

            try {

                mapId = props_.getProperty(PROP_REQ_MAP_ID);

                String delimiter = props_.getProperty(PROP_REQ_DELIMITER);

                super.setOnErrorWarn(props_.getProperty(PROP_OPT_ON_ERROR));

                Date attributeDate = null;
                String dateString = props_.getProperty(PROP_OPT_DATE);
                if (dateString != null) {
                    try {
                        // A date that fails to parse is silently dropped, and the map is built
                        // with a null date.
                        attributeDate = DAOPropertyType.DEFAULT_DATE_FORMAT.parse(dateString);
                    } catch (Exception pe) {
                        attributeDate = null;
                    }
                }

                // Use input stream factory to deal with compression
                if (resource != null) {
                    is = InputStreamFactory.createAutoDetectCompressionInputStream(props_, PROP_RES_URL);
                } else {
                    is = super.getInputStream(PROP_RES_URL);

                    if (is == null) {
                        handleInvalidProperty(PROP_RES_URL, "invalid internal resource");
                    } else {
                        // Marks the reference as inline only when the superclass supplied a
                        // stream.
                        daoRef_.setInlineResource(true);
                    }
                }

                String isUniq = props_.getProperty(PROP_REQ_IS_UNIQUE);

                // An absent property counts as not unique.
                boolean uniq = isUniq == null ? false : isUniq.equalsIgnoreCase("true");

                if (isDebugEnabled()) {
                    debug("adding map \"" + mapId + "\" to workspace");
                }

                // The map is created before parsing so that each line can add mappings to it
                // directly.
                asmap = new AssetMap(ws_, mapId, props_.getProperty(PROP_OPT_DESC), uniq, attributeDate);

                notifyPropertyResourceAccess(PROP_RES_URL, resource);

                // Any DAOProcessingException raised in this block skips the two catches below and
                // reaches the outer catch.
                parse(is, ws_, asmap, delimiter);
            } catch (IllegalArgumentException e) {
                // Argument and I/O failures become fatal errors through the superclass handler,
                // not exceptions from this method.
                handleFatalError(e.getMessage());
            } catch (IOException e) {
                handleFatalError(e.getMessage());
            } finally {
                // The stream is closed even after a failure. A close failure is itself reported as
                // fatal.
                try {

                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ioe) {
                    handleFatalError(ioe.getMessage());
                }

                if (pi_ != null) {

                    // Now we know the number of errors and warnings so
                    // set those statistics in the processing information.

                    pi_.setErrors(super.getErrorCount());
                    pi_.setWarnings(super.getWarningCount());
                    // Milliseconds are converted to seconds, so 2500 ms is recorded as 2.5.
                    pi_.setProcessingTime((System.currentTimeMillis() - start) / 1000.0);
                }

                editable_ = origEditable;
            }
        } catch (DAOProcessingException ex) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new RuntimeException(ex.getMessage());
        }

        // After a successful load this returns a list holding just the map.
        return getCreatedObjects();
    }

    private void parse(InputStream is, Workspace ws, AssetMap inmap, String delimiter)
            throws IOException, IllegalArgumentException, DAOProcessingException {

        // Used only in messages. It is null when the stream is inline.
        String fileURL = props_.getProperty(PROP_RES_URL);

        // InputStreamReader with no charset decodes using the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        int lineNum = 0;
        String line;

        while ((line = br.readLine()) != null) {
            // Every line, including blank ones, is counted from 1, so messages give physical line
            // numbers.
            lineNum++;
            if (StringUtils.isNotBlank(line)) {
                List<String> mappings = new ArrayList<>();
                // split line by delimiter, still need to parse line into tokens
                StringTokenizer tokenz = new StringTokenizer(line, delimiter);

                // With delimiter "," the line "A1,X,Y" gives three tokens: asset A1 with mappings
                // X and Y. "A1," gives one token, and the line is reported as invalid.
                if (tokenz.countTokens() > 1) // must be atleast 2 tokens
                {
                    String assetName = tokenz.nextToken();
                    assetName = assetName.trim();
                    // Exact lookup comes first. findAsset is tried only when lookup is enabled.
                    Asset asset = ws.getAsset(assetName);

                    if (asset == null && lookupMissingAssets_) {
                        asset = ws.findAsset(assetName);
                    }

                    if (asset != null) {
                        while (tokenz.hasMoreTokens()) {
                            String mapping = tokenz.nextToken().trim();

                            if (StringUtils.isNotBlank(mapping)) {
                                // attempt to add mapping
                                // place in list to track mapping, if success we know it did not exist
                                try {
                                    // A rejected mapping is reported with its line and the loop
                                    // moves on, so the other mappings on the line can still be
                                    // added.
                                    inmap.addAssetMapping(asset, mapping);
                                    mappings.add(mapping);
                                } catch (IllegalArgumentException e) {
                                    // mapping not added
                                    handleError(
                                            DAOMessages.getMessage(DAOMessages.ERROR_SETTING_MAP, assetName, mapping, lineNum, fileURL));
                                }
                            }
                        }
                    } else {

                        while (tokenz.hasMoreTokens()) {
                            String mapping = tokenz.nextToken().trim();

                            if (StringUtils.isNotBlank(mapping)) {

                                // With lookup on, mappings for unresolved assets are not saved, so
                                // assetAdded has nothing to replay for them.
                                if (!lookupMissingAssets_) {
                                    // since asset does not exist
                                    // save mapping for later processing
                                    assetMappingsMap_.put(assetName, mapping);
                                }

                                // Collected whatever the lookup setting, to build the text passed
                                // to unknownMapping.
                                mappings.add(mapping);
                            }
                        }
                        if (missingAssetWarn) {
                            // only report these warnings unless missing-asset
                            // warnings are ignored
                            handleWarning(DAOMessages.getMessage(DAOMessages.ASSET_NOT_IN_WORKSPACE, assetName, lineNum, fileURL));
                            // Mappings are joined with ":", so [X, Y] becomes "X:Y".
                            String mapval = "";
                            for (int count = 0; count < mappings.size(); count++) {
                                if (count == 0) {
                                    mapval += mappings.get(count);
                                } else {
                                    mapval += ":" + mappings.get(count);
                                }
                            }
                            inmap.unknownMapping(assetName, mapval);
                        }
                    }
                } else {

                    handleError(DAOMessages.getMessage(DAOMessages.INVALID_LINE_FORMAT, lineNum, fileURL));
                }
            }
        }
    }

    /**
     * Does nothing; loading happens in createDataElements.
     */
    public void loadProvider(Workspace ws) {
    }

    public void unloadProvider() {
    }

    /**
     * Null until process has run.
     */
    public ExternalReference getExternalReference() {
        return daoRef_;
    }

    /**
     * Replays mappings saved while parsing for an asset that has since been added. It returns true
     * only if every saved mapping was added without an exception.
     */
    public boolean assetAdded(Asset asset) {
        boolean dataLoaded = false;

        boolean origEditable = editable_;
        editable_ = true;

        // The key is the trimmed first token from the file, so it must equal the asset identity
        // exactly.
        Collection<String> mappings = assetMappingsMap_.get(asset.getIdentity());

        // a multimap returns an empty collection for unknown keys
        if (mappings == null || mappings.isEmpty()) {
            // The flag is restored on this early return too.
            editable_ = origEditable;
            return (dataLoaded);
        }

        try {
            for (String mapping : mappings) {
                // Any exception ends the loop. Mappings already added stay in the map, the method
                // returns false, and the saved entries remain in the multimap.
                asmap.addAssetMapping(asset, mapping);
            }
            dataLoaded = true;
        } catch (Exception e) {
            // no matter for now.
        }
        editable_ = origEditable;
        return (dataLoaded);
    }

    public Collection<Asset> assetsAdded(Collection<Asset> assets) {
        // Starts from a copy holding every asset and removes each one whose replay succeeded. The
        // result holds the assets that received no saved mappings.
        List<Asset> unloadedAssets = new ArrayList<>(assets);

        for (Asset asset : assets) {
            boolean success = assetAdded(asset);

            if (success) {
                unloadedAssets.remove(asset);
            }
        }
        return unloadedAssets;
    }

    public boolean isDataElementsEditable() {
        return editable_;
    }

    /**
     * Gives the same answer as isDataElementsEditable.
     */
    public boolean isDataElementValuesEditable() {
        return editable_;
    }

    public boolean isDiffEnabled() {
        return false;
    }

    public DataProvider getDataProvider() {
        return this;
    }

    public void setProperties(Properties props) {
        // stringPropertyNames also returns keys from the argument's default list, so those values
        // are flattened into the copy.
        props_ = new Properties(); // save a copy not reference
        if (props != null) {
            for (String name : props.stringPropertyNames()) {
                props_.setProperty(name, props.getProperty(name));
            }
        }
        if (daoRef_ != null) {
            // Before process has run, daoRef_ is null, so only props_ changes. A later process
            // call then replaces props_ with its own argument.
            daoRef_.setReferenceProperties(props_);
        }
    }

    public void clearAdditionalCreatedDataElements() {
    }

    /**
     * Always empty; this provider creates no further elements.
     */
    public Collection<WorkspaceElement> getAdditionalCreatedDataElements() {
        return Collections.emptyList();
    }
}
