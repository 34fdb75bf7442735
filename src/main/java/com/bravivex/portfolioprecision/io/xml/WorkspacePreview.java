/*
 * Collects a workspace's header values and its master DAO connection settings in one pass, without
 * building the workspace. The handler stays the content handler for the whole parse: startElement
 * stores the WORKSPACE name, description and date, then records the DAO_MASTER object-id and sets
 * a flag that lets later PROPERTY elements fill the connection fields by name. endElement ends the
 * parse by throwing when DAO_MASTER or DATA closes, whichever comes first. The caller reads the
 * results afterwards through getters, some of which trim or null out blank values.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Workspace;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.LocatorImpl;

/**
 * This reads only the WORKSPACE attributes and the DAO_MASTER properties, then stops the parse by
 * throwing WorkspaceDone. No workspace is built.
 */
class WorkspacePreview extends BaseHandler {

    /**
     * Only MASTER, NAME, DESCRIPTION and DATE are read as attribute names. The other constants are
     * compared against the name attribute of a PROPERTY element, and NAME serves both roles.
     */
    final static class Attribute {

        /**
         * This is the same "object-id" attribute; here it holds the master DAO name.
         */
        static final String MASTER = "object-id";
        static final String NAME = "name";
        static final String DESCRIPTION = "desc";
        static final String DATE = "date";
        static final String SELECTED_RISK_MODELS = "selected-riskmodels";
        static final String DATA_CONNECTION_TYPE = "data-connection-type";
        static final String DB_URL = "db-url";
        static final String DB_USERID = "db-userid";
        static final String DB_PWD = "db-pwd";
        static final String DB_APP_USERID = "db-app-userid";
        static final String DB_APP_PWD = "db-app-pwd";
        static final String WEB_HOST = "webservice-host";
        static final String WEB_PORT = "webservice-port";
        static final String WEB_CONTEXT = "webservice-context";
        static final String WEB_USERID = "webservice-userid";
        static final String WEB_PWD = "webservice-pwd";
        static final String DO_LOOKBACK = "do-lookback";
        static final String LOOKBACK_DAYS = "lookback-days";
        static final String DB_HOST = "db-host";
        static final String DB_PORT = "db-port";
        static final String DB_VENDOR = "db-vendor";
        static final String DB_NAME = "db-database-name";
        static final String LOOKBACK_RETURNS_GROUP = "lookback-returns-strategy";

        private Attribute() {
        }
    }

    /**
     * DAO_MASTER, PROPERTY and DATA are matched as string literals in the handler methods, so this
     * holds just the root tag.
     */
    final static class Element {

        static final String WORKSPACE = "WORKSPACE";

        private Element() {
        }
    }
    private XMLReader reader;
    private Logger logger;
    private Locator locator;
    private ClassLoader classLoader;
    /**
     * The DAO_MASTER object-id; it stays null if the parse ends at DATA before any DAO_MASTER
     * starts.
     */
    private String wsMasterDao;
    /**
     * The raw date attribute text, unlike the full reader, which parses it into a Date.
     */
    private String wsDate;
    private String wsName;
    private String wsDesc;
    private String wsSelectedRiskModels;
    private String wsDataConnectionType;
    private String wsDbUrl;
    private String wsDbUserId;
    private String wsDbPwd;
    private String wsDbAppUserId;
    private String wsDbAppPwd;
    private String wsWebHost;
    private String wsWebPort;
    private String wsWebContext;
    private String wsWebUserId;
    private String wsWebPwd;
    private String wsDbHost;
    private String wsDbPort;
    private String wsDbVendor;
    private String wsDbName;
    private String doLookback;
    /**
     * Filled from the "lookback-days" property, so the field name and the property name differ.
     */
    private String closestFileDays;
    /**
     * Filled from the "lookback-returns-strategy" property.
     */
    private String lookBackReturnsGroup;

    /**
     * A null logger is replaced by this class's logger. The handler registers itself and never
     * hands control to a child handler, so every start and end tag arrives here.
     */
    WorkspacePreview(XMLReader r, Logger logger, ClassLoader classLoader) {
        super(null);
        this.classLoader = classLoader;
        this.reader = r;
        this.logger = logger == null ? Logger.getLogger(WorkspacePreview.class) : logger;
        this.setDocumentLocator(new LocatorImpl());
        super.setContentHandler(this);

    }

    @Override
    ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        this.getTargetLogger().error("Fatal Error: " + e.getMessage());
        this.addError();

        //need to re-throw, or the parse will continue to the end.
        throw new SAXException(e);
    }

    public void setDocumentLocator(Locator l) {
        locator = l;
    }

    /**
     * This is null when no DAO_MASTER was seen before the parse stopped.
     */
    public String getWorkspaceMasterDao() {
        return wsMasterDao;
    }

    public String getWorkspaceName() {
        return wsName;
    }

    /**
     * The caller has to parse this string itself; null if the attribute was absent.
     */
    public String getWorkspaceDate() {
        return wsDate;
    }

    public String getWorkspaceDesc() {
        return wsDesc;
    }

    public String getWorkspaceSelectedRiskModels() {
        return wsSelectedRiskModels;
    }

    public String getWorkspaceDataConnectionType() {
        return wsDataConnectionType;
    }

    /**
     * Ids, URLs, hosts, ports and contexts are trimmed, and null stays null. Password values are
     * returned exactly as read, spaces included.
     */
    public String getWorkspaceDbUrl() {
        return wsDbUrl==null?null:wsDbUrl.trim();
    }

    public String getWorkspaceDbUserId() {
        return wsDbUserId==null?null:wsDbUserId.trim();
    }

    public String getWorkspaceDbPwd() {
        return wsDbPwd;
    }

    public String getWorkspaceDbAppUserId() {
        return wsDbAppUserId==null?null:wsDbAppUserId.trim();
    }

    public String getWorkspaceDbAppPwd() {
        return wsDbAppPwd;
    }

    public String getWorkspaceDbHost() {
        return wsDbHost==null?null:wsDbHost.trim();
    }

    public String getWorkspaceDbPort() {
        return wsDbPort==null?null:wsDbPort.trim();
    }

    /**
     * Vendor and database name are returned untrimmed, unlike host and port, so surrounding spaces
     * in the file reach the caller.
     */
    public String getWorkspaceDbVendor() {
        return wsDbVendor;
    }

    public String getWorkspaceDbName() {
        return wsDbName;
    }

    /**
     * With trimToNull, a value that is blank or only whitespace comes back as null.
     */
    public String getDoLookback() {
        // For example, a do-lookback value of "  true " comes back as "true", and "   " comes back
        // as null.
        return StringUtils.trimToNull(doLookback);
    }

    public String getClosestFileDays() {
        return StringUtils.trimToNull(closestFileDays);
    }

    public String getLookBackReturnsGroup() {
        return StringUtils.trimToNull(lookBackReturnsGroup);
    }
    public String getWorkspaceWebHost() {
        return wsWebHost==null?null:wsWebHost.trim();
    }

    public String getWorkspaceWebPort() {
        return wsWebPort==null?null:wsWebPort.trim();
    }

    public String getWorkspaceWebContext() {
        return wsWebContext==null?null:wsWebContext.trim();
    }

    public String getWorkspaceWebUserId() {
        return wsWebUserId==null?null:wsWebUserId.trim();
    }

    public String getWorkspaceWebPwd() {
        return wsWebPwd;
    }

    public Workspace getWorkspace() {
        // No workspace is built here, so any call to this fails.
        throw new UnsupportedOperationException("This handler doesn't create a workspace");
    }

    public XMLReader getReader() {
        return reader;
    }

    public Logger getTargetLogger() {
        return logger;
    }

    Locator getLocator() {
        return locator;
    }

    void destroy() {
    }

    public boolean supportsRollBack() {
        return false;
    }

    public void rollBack() {
    }

    /**
     * This is set when DAO_MASTER starts and is never cleared. Because the parse stops when
     * DAO_MASTER ends, in practice only PROPERTY elements inside DAO_MASTER are read; any PROPERTY
     * before it is ignored.
     */
    private boolean readingMasterDao = false;

    /**
     * A second WORKSPACE tag would overwrite the name, description and date, since each start
     * simply reassigns the fields.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (qName.equals(Element.WORKSPACE)) {
            wsName = atts.getValue(Attribute.NAME);
            wsDesc = atts.getValue(Attribute.DESCRIPTION);
            // The date is kept as the raw attribute string; it is not parsed.
            wsDate = atts.getValue(Attribute.DATE);
        } else if (qName.equals("DAO_MASTER")) {
            String propertyName = atts.getValue(WorkspacePreview.Attribute.MASTER);
            // Each DAO_MASTER start reassigns this and sets the flag, so the first DAO_MASTER to
            // close decides what is kept.
            wsMasterDao = propertyName;
            readingMasterDao = true;

        } else if (qName.equals("PROPERTY") && readingMasterDao) {
            String propertyName = atts.getValue(WorkspacePreview.Attribute.NAME);
            // Names are compared case-sensitively. A name not in this chain is ignored, and a
            // repeated name overwrites the earlier value, so the last one wins. Every branch reads
            // the "value" attribute, which gives null when it is absent.
            if (propertyName.equals(WorkspacePreview.Attribute.SELECTED_RISK_MODELS)) {
                wsSelectedRiskModels = atts.getValue("value");
            } else if (propertyName.equals(WorkspacePreview.Attribute.DATA_CONNECTION_TYPE)) {
                wsDataConnectionType = atts.getValue("value");
            } else if (propertyName.equals(WorkspacePreview.Attribute.DB_URL)) {
                wsDbUrl = atts.getValue("value");
            } else if (propertyName.equals(WorkspacePreview.Attribute.DB_USERID)) {
                wsDbUserId = atts.getValue("value");
            } else if (propertyName.equals(WorkspacePreview.Attribute.DB_PWD)) {
                wsDbPwd = atts.getValue("value");
            } else if (propertyName.equals(WorkspacePreview.Attribute.DB_APP_USERID)) {
                wsDbAppUserId = atts.getValue("value");
            } else if (propertyName.equals(WorkspacePreview.Attribute.DB_APP_PWD)) {
                wsDbAppPwd = atts.getValue("value");
            } else if (propertyName.equals(WorkspacePreview.Attribute.WEB_HOST)) {
                wsWebHost = atts.getValue("value");
            } else if (propertyName.equals(WorkspacePreview.Attribute.WEB_PORT)) {
                wsWebPort = atts.getValue("value");
            } else if (propertyName.equals(WorkspacePreview.Attribute.WEB_CONTEXT)) {
                wsWebContext = atts.getValue("value");
            } else if (propertyName.equals(WorkspacePreview.Attribute.WEB_USERID)) {
                wsWebUserId = atts.getValue("value");
            } else if (propertyName.equals(WorkspacePreview.Attribute.WEB_PWD)) {
                wsWebPwd = atts.getValue("value");
            } else if (propertyName.equals(WorkspacePreview.Attribute.DO_LOOKBACK)) {
                doLookback = atts.getValue("value");
            } else if (propertyName.equals(WorkspacePreview.Attribute.LOOKBACK_DAYS)) {
                closestFileDays = atts.getValue("value");
            } else if (propertyName.equals(WorkspacePreview.Attribute.LOOKBACK_RETURNS_GROUP)) {
                lookBackReturnsGroup = atts.getValue("value");
            } else if (propertyName.equals(WorkspacePreview.Attribute.DB_HOST)) {
                wsDbHost = atts.getValue("value");
            } else if (propertyName.equals(WorkspacePreview.Attribute.DB_PORT)) {
                wsDbPort = atts.getValue("value");
            } else if (propertyName.equals(WorkspacePreview.Attribute.DB_VENDOR)) {
                wsDbVendor = atts.getValue("value");
            } else if (propertyName.equals(WorkspacePreview.Attribute.DB_NAME)) {
                wsDbName = atts.getValue("value");
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // Throwing out of endElement aborts the rest of the parse. Whoever runs the parse must
        // treat WorkspaceDone as a normal finish, not a failure.
        if (name.equals("DAO_MASTER")) {
            //we have what we need at this point...
            throw new WorkspaceDone("Workspace Done");
        }

        // If DATA ends with no DAO_MASTER, the parse stops here. All master-property fields then
        // stay null.
        if (name.equals("DATA")) {
            //the data ended without a master element
            throw new WorkspaceDone("Workspace Done");
        }
    }

    /**
     * The exception is unchecked, so it stays distinct from the SAXException used for real parse
     * errors.
     */
    static class WorkspaceDone extends RuntimeException {

        private static final long serialVersionUID = 1L;

        /**
         * This constructor leaves the message null; endElement always uses the message form.
         */
        public WorkspaceDone() {
            //noop
        }

        /**
         * Both throws in endElement pass the same text, so the message does not show whether
         * DAO_MASTER or DATA ended the parse.
         */
        public WorkspaceDone(String s) {
            super(s);
        }
    }
}
