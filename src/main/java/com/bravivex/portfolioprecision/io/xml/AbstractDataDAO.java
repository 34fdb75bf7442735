/*
 * Loads workspace data from an XML resource through a SAX reader, while a subclass-supplied target
 * handler does the element work. A subclass constructor calls setHandler, and callers then invoke
 * one of the process overloads. These check and read the url, on-error and on-invalid-ref
 * properties, set entity and schema-validation features on the reader, open the resource through
 * InputSourceFactory and parse it, wrapping failures raised while parsing in
 * DAOProcessingException. The workspace, target logger and the error and warning counts are kept
 * on this object across a call, and the counts are copied into the ProcessingInfo at the end.
 * Created objects and rollback are delegated to the target handler, and static factory methods
 * create element handlers for subclasses.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.dao.DAOParameters;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOProcessor;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.utilities.xml.InputSourceFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.LocatorImpl;

/**
 * An XML data management DAO (data access object)
 */
public abstract class AbstractDataDAO extends BaseHandler implements DAOProcessor {

    /**
     * These type instances are shared by subclasses' own property maps and by the default maps
     * built in setDefaultProperties.
     */
    static protected final DAOPropertyType XML_ON_ERROR_ACTION = new XmlOnErrorActions();

    static protected final DAOPropertyType XML_ON_INVALID_REF = new XmlOnInvalidRef();

    /**
     * process reads the properties under these literal keys, so any subclass map must use the same
     * strings for url, on-error and on-invalid-ref.
     */
    private static final String DEFAULT_PROP_REQ_URL = "url";

    private static final String DEFAULT_PROP_OPT_ON_ERROR = "on-error";

    private static final String DEFAULT_PROP_OPT_ON_INV_REF = "on-invalid-ref";

    private Map<String, DAOPropertyType> propTypes;

    private Map<String, String> propsReq;

    private Map<String, String> propsOpt;

    private Workspace workspace;

    /**
     * This processor is cached, and getCompositeProcessor rebuilds it whenever the workspace
     * reference changes.
     */
    private CompositeProcessor cp;

    private XMLReader reader;

    /**
     * Receives the SAX events; it must be set through setHandler before getCreatedObjects or
     * rollBack is called, because both dereference it.
     */
    private BaseHandler targetHandler;

    private Logger targetLogger;

    private ClassLoader classLoader;

    private String dropAssetFilename;

    /**
     * Creates a new AbstractDataDAO object with the given XML reader, class
     * loader (if null a default loader is used), DAO property types, a map of
     * the required DAO properties (and their description), and a map of the
     * optional DAP properties (and their description)
     *
     * @param r
     *            the XML reader
     * @param cl
     *            the class loader
     * @param propTypes
     *            the DAO property types
     * @param reqProps
     *            the map of required DAO properties and their descriptions
     * @param optProps
     *            the map of optional DAO properties and their descriptions
     */
    public AbstractDataDAO(XMLReader r, ClassLoader cl, Map<String, DAOPropertyType> propTypes,
            Map<String, String> reqProps, Map<String, String> optProps) {
        // A null class loader falls back to the parent handler's loader, and a null reader to a
        // new Xerces SAXParser. The three property maps are used as given only when all three are
        // non-null; if any one is null, all three are replaced by the defaults, so a partial set
        // is never mixed with defaults.
        classLoader = cl == null ? getParentHandler().getClassLoader() : cl;
        reader = r == null ? new SAXParser() : r;
        if (propTypes != null && reqProps != null && optProps != null) {
            this.propTypes = propTypes;
            propsReq = reqProps;
            propsOpt = optProps;
        }
        else
            setDefaultProperties();
    }

    /**
     * Creates a new AbstractDataDAO object with the given XML reader and class
     * loader
     *
     * @param r
     *            the XML reader
     * @param cl
     *            the class loader
     */
    public AbstractDataDAO(XMLReader r, ClassLoader cl) {
        this(r, cl, null, null, null);
    }

    /**
     * Creates a new AbstractDataDAO object with the given XML reader
     *
     * @param r
     *            the XML reader
     */
    public AbstractDataDAO(XMLReader r) {
        this(r, null);
    }

    /**
     * Creates a new AbstractDataDAO object
     */
    public AbstractDataDAO() {
        this(null, null);
    }

    @Override
    public void process(Properties props, Workspace ws, ProcessingInfo pi, Properties params)
            throws DAOProcessingException {
        // Parameters are stored on the handler first. When parameters are present they are also
        // substituted into the properties, otherwise the properties pass through unchanged, and
        // the call then goes on as a validating parse.
        super.setParameters(params);
        process(params == null ? props : DAOParameters.getSubstitutedProperties(props, params), ws, pi);
    }

    @Override
    Locator getLocator() {
        // No locator is exposed from this object; setHandler gives the target handler its own
        // LocatorImpl instead.
        return null;
    }

    /**
     * A key present in both maps gets the required description, and a key in neither map yields
     * null.
     */
    @Override
    public String getPropertyDescription(String prop) {
        // first check required properties
        String s = propsReq.get(prop);
        // if not found check optional properties
        if (s == null)
            s = propsOpt.get(prop);
        return s;
    }

    @Override
    public DAOPropertyType getPropertyType(String prop) {
        // Returns null for a key that has no entry in the type map.
        return propTypes.get(prop);
    }

    @Override
    public Set<String> getRequiredProperties() {
        return propsReq.keySet();
    }

    @Override
    public Set<String> getResourceProperties() {
        return Collections.emptySet();
    }

    @Override
    public Set<String> getDeprecatedProperties() {
        return Collections.emptySet();
    }

    @Override
    public Set<String> getOptimizerOnlyProperties() {
        return Collections.emptySet();
    }

    @Override
    public Set<String> getOptionalProperties() {
        return propsOpt.keySet();
    }

    @Override
    public Set<?> getGeneratedFiles() {
        return Collections.emptySet();
    }

    /**
     * Reported as true; rollBack and getCreatedObjects both delegate to the target handler.
     */
    @Override
    public boolean supportsRollBack() {
        return true;
    }

    @Override
    public List<WorkspaceElement> getCreatedObjects() {
        return targetHandler.getCreatedObjects();
    }

    @Override
    public void rollBack() {
        targetHandler.rollBackCreatedObjects();
    }

    /**
     * Logs the fatal parse error to the target logger, counts it, tears down the target handler if
     * one is set, then rethrows it wrapped. Throwing from this SAX callback ends the parse, and
     * the catch in process turns the exception into a DAOProcessingException.
     */
    public void fatalError(SAXParseException e) throws SAXException {
        getTargetLogger().error("Fatal Error: " + e.getMessage());

        addError();

        if (targetHandler != null)
            targetHandler.destroy();

        throw new SAXException(e);
    }

    /**
     * Records the handler as the target, passes it to setContentHandler and gives it a fresh
     * LocatorImpl, which starts with no position.
     */
    protected void setHandler(BaseHandler bh) {
        targetHandler = bh;
        setContentHandler(targetHandler);
        targetHandler.setDocumentLocator(new LocatorImpl());
    }

    /**
     * Both shorter overloads parse with validation on. Without a ProcessingInfo the logger stays
     * as it was and no counts are reported.
     */
    public void process(Properties props, Workspace ws) throws DAOProcessingException {
        process(props, ws, null, true);
    }

    public void process(Properties props, Workspace ws, ProcessingInfo pi) throws DAOProcessingException {
        process(props, ws, pi, true);
    }

    /**
     * Subclasses route this message to their logger.
     */
    protected abstract void info(String s);

    /**
     * Processes the given properties, optionally validata, setting the given
     * workspace with the processed data
     *
     * @param props
     *            the properties
     * @param ws
     *            the workspace
     * @param pi
     *            the processing information
     * @param validate
     *            if true then only validated XML data will be processed
     *
     * @throws DAOProcessingException
     *             if an error occurred processing data
     */
    public void process(Properties props, Workspace ws, ProcessingInfo pi, boolean validate)
            throws DAOProcessingException {
        // The start time is taken before the property checks, so the reported time covers the
        // whole call, parsing included.
        long start = System.currentTimeMillis();
        setContentHandler(targetHandler);

        // This check runs outside the try block, so its exceptions propagate as thrown rather than
        // being wrapped below.
        DAOPropertyType.validateProperties(this, props);

        if (pi != null)
            setTargetLogger(pi.getLogger());

        // Stored before parsing so that getWorkspace and getCompositeProcessor return it during
        // the parse.
        workspace = ws;

        String resource = props.getProperty(DEFAULT_PROP_REQ_URL);

        if (resource == null) {
            throw new DAOProcessingException("property " + DEFAULT_PROP_REQ_URL + " is required");
        }

        String onError = props.getProperty(DEFAULT_PROP_OPT_ON_ERROR);
        if (onError != null) {
            // The text must match an OnErrorAction constant name exactly, case included, for the
            // action to be applied; on-invalid-ref below is read against OnInvalidReference in the
            // same way.
            BaseHandler.OnErrorAction oea = BaseHandler.OnErrorAction.valueOf(onError);
            if (oea == null) {
                handleWarning("invalid on-error property: \"" + onError + "\", reverting to default");
            }
            else
                setOnErrorAction(oea);
        }

        String onInvRef = props.getProperty(DEFAULT_PROP_OPT_ON_INV_REF);
        if (onInvRef != null) {
            BaseHandler.OnInvalidReference oir = BaseHandler.OnInvalidReference.valueOf(onInvRef);
            if (oir == null)
                handleWarning("invalid on-invalid-ref property: \"" + onInvRef + "\", reverting to default");
            else
                setOnInvalidReference(oir);
        }

        // Debug output goes to the class logger, not to the target logger.
        if (isDebug()) {
            getClassLogger().debug(DEFAULT_PROP_REQ_URL + " = " + resource + " schema = " + getSchema().toExternalForm());
            getClassLogger().debug(DEFAULT_PROP_OPT_ON_ERROR + " = " + getOnErrorAction().toString());
        }

        // The hook runs once the workspace and error settings are in place and before the reader
        // is configured.
        preProcess(props, ws);

        InputSource is = null;

        try {
            // do not resolve external entities in the parsed document
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            // With validation on, W3C XML Schema is selected and the namespace is mapped to the
            // schema URL through the external schema location. With validation off, both
            // validation features are cleared, which undoes an earlier validating call on the same
            // reader.
            if (validate) {
                URL schema = getSchema();
                if (schema == null) {
                    throw new DAOProcessingException("schema not found!");
                }

                reader.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                        "http://www.w3.org/2001/XMLSchema");
                reader.setFeature("http://xml.org/sax/features/validation", true);
                reader.setFeature("http://apache.org/xml/features/validation/schema", true);
                reader.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation",
                        "http://bravivex.com/portfolioprecision " + schema.toExternalForm());
            }
            else {
                reader.setFeature("http://xml.org/sax/features/validation", false);
                reader.setFeature("http://apache.org/xml/features/validation/schema", false);
            }

            getTargetLogger().debug("parsing " + DEFAULT_PROP_REQ_URL + " = " + resource);

            is = InputSourceFactory.createAutoDetectCompressionInputSource(props, DEFAULT_PROP_REQ_URL);

            reader.parse(is);

            // Dynamic workspace-element processors run only after the parse returns, and only when
            // this object is its own parent handler and the target is a WorkspaceElementHandler.
            if (getParentHandler() == this) {
                if (targetHandler instanceof WorkspaceElementHandler) {
                    ((WorkspaceElementHandler) targetHandler).processDynamicWorkspaceElementProcessors();
                }
            }
        }
        catch (MalformedURLException e) {
            // This clause sits ahead of IOException, its superclass, so a bad URL gets its own
            // message; FileNotFoundException is ordered the same way.
            throw new DAOProcessingException("invalid " + DEFAULT_PROP_REQ_URL + ": " + e.getMessage());
        }
        catch (FileNotFoundException e) {
            throw new DAOProcessingException("resource not found: " + e.getMessage());
        }
        catch (IOException e) {
            throw new DAOProcessingException("io error: " + e.getMessage());
        }
        catch (IllegalArgumentException e) {
            throw new DAOProcessingException(e.getMessage());
        }
        catch (SAXException e) {
            throw new DAOProcessingException(e.getMessage());
        }
        catch (Exception e) {
            // Only the exception class name is logged, at debug level, and the rethrown exception
            // carries just the message.
            getClassLogger().debug(e.getClass().getName());
            throw new DAOProcessingException(e.getMessage());
        }
        finally {
            // Closes the stream here; an IOException on close is thrown from finally and replaces
            // any exception already propagating.
            if (is != null && is.getByteStream() != null) {
                try {
                    is.getByteStream().close();
                }
                catch (IOException ioe) {
                    throw new DAOProcessingException(ioe.getMessage());
                }
            }

            if (pi != null) {
                // Counts and time are reported even when parsing failed, and the time is in
                // seconds: 2350 ms elapsed gives 2.35.
                pi.setErrors(getErrorCount());
                pi.setWarnings(getWarningCount());
                pi.setProcessingTime((System.currentTimeMillis() - start) / 1000.0);
            }
        }
    }

    /**
     * Override if target object requires pre-processing
     *
     * @param props
     *            the properties
     * @param ws
     *            the target workspace
     * @throws DAOProcessingException
     *             if an error occurred during pre-processing
     */
    protected void preProcess(Properties props, Workspace ws) throws DAOProcessingException {

    }

    /**
     * Returns true without looking at its arguments; the parse path in this class calls the
     * protected two-argument hook instead.
     */
    public boolean preProcess(Properties props, Workspace ws, ProcessingInfo pi) {
        return true;
    }

    /**
     * Parses a stream supplied by the caller, and this method does not close it. Unlike the
     * property-driven overload, it skips property validation, logger and error settings, and
     * ProcessingInfo reporting. When validate is false, the validation features keep whatever
     * values an earlier call left on the reader.
     */
    protected void process(InputStream is, Workspace ws, boolean validate) throws DAOProcessingException {
        setContentHandler(targetHandler);

        workspace = ws;

        try {
            // do not resolve external entities in the parsed document
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            if (validate) {
                reader.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                        "http://www.w3.org/2001/XMLSchema");
                reader.setFeature("http://xml.org/sax/features/validation", true);
                reader.setFeature("http://apache.org/xml/features/validation/schema", true);
                reader.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation",
                        "http://bravivex.com/portfolioprecision " + getSchema().toExternalForm());
            }

            handleInfo("start reading stream");

            long start = System.currentTimeMillis();
            reader.parse(new InputSource(is));
            // Elapsed time in seconds: 480 ms becomes 0.48, reported in the finish message with
            // the current error and warning counts.
            double time = (System.currentTimeMillis() - start) / 1000.0;

            handleInfo("finished reading stream " + " [time: " + time + " s" + ", errors: " + getErrorCount()
                    + ", warnings: " + getWarningCount() + "]");
        }
        catch (IOException e) {
            throw new DAOProcessingException("io error: " + e.getMessage());
        }
        catch (IllegalArgumentException e) {
            throw new DAOProcessingException(e.getMessage());
        }
        catch (SAXException e) {
            throw new DAOProcessingException(e.getMessage());
        }
        catch (Exception e) {
            getClassLogger().debug(e.getClass().getName());
            throw new DAOProcessingException(e.getMessage());
        }
    }

    void destroy() {

    }

    /**
     * Implementations return the URL used as the external schema location; a null result makes the
     * validating property-driven process fail.
     */
    public abstract URL getSchema();

    public void setTargetLogger(Logger l) {
        targetLogger = l;
    }

    ClassLoader getClassLoader() {
        return classLoader;
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    CompositeProcessor getCompositeProcessor() {
        // The cached processor is reused while getWorkspace returns the same instance, compared by
        // reference. The first call, or a call after process has run with a different workspace,
        // builds a new one. Because the workspace is assigned only in process, a call made before
        // any process call builds a processor for a null workspace.
        if (cp == null) // instantiate CompositeProcessor
            cp = new CompositeProcessor(getWorkspace());
        else if (cp.getWorkspace() != getWorkspace())
            cp = new CompositeProcessor(getWorkspace());
        return cp;
    }

    public XMLReader getReader() {
        return reader;
    }

    @Override
    public String getDroppedAssetFilename() {
        return dropAssetFilename;
    }

    public void setDroppedAssetFilename(String dropAssetFilename) {
        this.dropAssetFilename = dropAssetFilename;
    }

    /**
     * Builds the default url, on-error and on-invalid-ref maps, used when the constructor does not
     * receive a full set; these keys match the ones process reads.
     */
    private void setDefaultProperties() {
        propTypes = new HashMap<>();
        propTypes.put(DEFAULT_PROP_REQ_URL, DAOPropertyType.DefaultTypes.URL);
        propTypes.put(DEFAULT_PROP_OPT_ON_ERROR, XML_ON_ERROR_ACTION);
        propTypes.put(DEFAULT_PROP_OPT_ON_INV_REF, XML_ON_INVALID_REF);

        propsReq = new LinkedHashMap<>();
        propsReq.put(DEFAULT_PROP_REQ_URL, "XML File URL");

        propsOpt = new LinkedHashMap<>();
        propsOpt.put(DEFAULT_PROP_OPT_ON_ERROR, "Error Action");
        propsOpt.put(DEFAULT_PROP_OPT_ON_INV_REF, "Invalid Reference Map");
    }

    public Logger getTargetLogger() {
        // Falls back to the class logger until a ProcessingInfo supplies a logger; once set, the
        // target logger is kept for later calls made without one.
        return targetLogger == null ? getClassLogger() : targetLogger;
    }

    // Factory methods
    protected static DataHandler getDataHandler(BaseHandler bh) {
        // Each factory creates a new handler from the given BaseHandler; subclass constructors
        // pass the result to setHandler.
        return new DataHandler(bh);
    }

    protected static DiffDataHandler getDiffDataHandler(BaseHandler bh) {
        return new DiffDataHandler(bh);
    }

    protected static GroupsHandler getGroupsHandler(BaseHandler bh) {
        return new GroupsHandler(bh);
    }

    protected static AssetSetsHandler getAssetSetsHandler(BaseHandler bh) {
        return new AssetSetsHandler(bh);
    }

    protected static MetagroupsHandler getMetagroupsHandler(BaseHandler bh) {
        return new MetagroupsHandler(bh);
    }

    protected static MapsHandler getMapsHandler(BaseHandler bh) {
        return new MapsHandler(bh);
    }

    protected static RiskModelsHandler getRiskModelsHandler(BaseHandler bh) {
        return new RiskModelsHandler(bh);
    }

    protected static RiskUncertaintyModelsHandler getRiskUncertaintyModelsHandler(BaseHandler bh) {
        return new RiskUncertaintyModelsHandler(bh);
    }

    protected static TransactionCostModelsHandler getTransactionCostModelsHandler(BaseHandler bh) {
        return new TransactionCostModelsHandler(bh);
    }

    protected static AccountGroupsHandler getAccountGroupsHandler(BaseHandler bh) {
        return new AccountGroupsHandler(bh);
    }

    protected static AccountsHandler getAccountsHandler(BaseHandler bh) {
        return new AccountsHandler(bh);
    }

    protected static RebalancingHandler getRebalancingHandler(BaseHandler bh) {
        return new RebalancingHandler(bh);
    }

    protected static RebalancingsHandler getRebalancingsHandler(BaseHandler bh) {
        return new RebalancingsHandler(bh);
    }

    protected static StrategiesHandler getStrategiesHandler(BaseHandler bh) {
        return new StrategiesHandler(bh);
    }

    /**
     * These overloads differ by owner type, building constraints either for a strategy or for a
     * compliance account.
     */
    protected static ConstraintsHandler getConstraintsHandler(BaseHandler bh, Strategy st) {
        return new ConstraintsHandler(bh, st);
    }

    protected static ConstraintsHandler getConstraintsHandler(BaseHandler bh, ComplianceAccount ca) {
        return new ConstraintsHandler(bh, ca);
    }

    protected static AlphaUncertaintyModelsHandler getAlphaUncertaintyModelsHandler(BaseHandler bh) {
        return new AlphaUncertaintyModelsHandler(bh);
    }

    protected static GSShortfallModelsHandler getGSShortfallModelsHandler(BaseHandler bh) {
        return new GSShortfallModelsHandler(bh);
    }
}
