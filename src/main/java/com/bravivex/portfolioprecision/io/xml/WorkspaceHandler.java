/*
 * Reads the top-level WORKSPACE element of a workspace XML document through SAX and writes the
 * same element back out. On reading, the WORKSPACE start event builds the Workspace and a
 * DataHandler. Each later section start hands the event stream to a dedicated sub-handler by
 * swapping the content handler registered on the base class. The Workspace, the DataHandler and
 * the lazily built composite and delayed processors are shared with every sub-handler through this
 * object, so WORKSPACE must start before any section that uses them. The static writers emit the
 * sections in the order the reader expects, with data ahead of strategies.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.CombinedClassification;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.TransactionCostModel;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.utilities.xml.Encode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.LocatorImpl;

class WorkspaceHandler extends BaseHandler {

    /**
     * Attribute names shared by the reader and the writers, so both sides of the XML stay in step.
     */
    final static class Attribute {

        static final String ON_ERROR = "on-error";
        static final String OBJECT_ID = "object-id";
        static final String NAME = "name";
        static final String DESCRIPTION = "desc";
        static final String DATE = "date";
        static final String CURRENCY = "currency";
        static final String SCAN_FILES = "scan-files";
        static final String PRICE_GROUP = "price-group";
        static final String ALPHA_GROUP = "alpha-group";
        static final String BETA_GROUP = "beta-group";
        static final String LOT_SIZE_GROUP = "lot-size-group";
        static final String LOT_SIZE_VALUE = "lot-size-value";
        static final String RISK_MODEL = "risk-model";
        static final String TRANSACTION_COST_MODEL = "transaction-cost-model";
        static final String BENCHMARK_GROUP = "benchmark-group";
        static final String ADD_ROUNDLOT_CASH = "add-roundlot-cash";

        private Attribute() {
        }
    }

    /**
     * Element names this handler dispatches on; DIFF_DATA is matched by a literal string rather
     * than a constant here.
     */
    final static class Element {

        static final String WORKSPACE = "WORKSPACE";
        static final String DATA = "DATA";
        static final String DAO_DATA = "DAO_DATA";
        static final String STRATEGIES = "STRATEGIES";
        static final String ACCOUNTS = "ACCOUNTS";
        static final String PERIODS = "PERIODS";
        static final String ACCOUNT_GROUPS = "ACCOUNT_GROUPS";
        static final String REBALANCINGS = "REBALANCINGS";
        static final String FRONTIERS = "FRONTIERS";
        static final String REBALANCING_DEFAULTS = "REBALANCING_DEFAULTS";
        static final String BATCH_JOBS = "BATCH_JOBS";

        private Element() {
        }

    }

    /**
     * Null until a WORKSPACE start event creates it, and set back to null by fatalError after the
     * partial workspace is destroyed.
     */
    private Workspace ws;
    private XMLReader reader;
    private Logger logger;
    private Locator locator;
    /**
     * Assigned only when WORKSPACE starts, so DATA handling and
     * processDynamicWorkspaceElementProcessors expect that element to have been seen first.
     */
    WorkspaceElementHandler dataHandler;
    private ClassLoader classLoader;
    /**
     * When non-null, this date wins over the date attribute of the document.
     */
    private Date wsDate;
    private String wsNumeraire;
    /**
     * When non-blank, this name wins over the name attribute; wsNumeraire, by contrast, is used
     * only when the currency attribute is absent.
     */
    private String wsName;
    private boolean referenceCountOn;
    private String dropAssetFilename;
    /**
     * Passed with its replace-or-append flag to the DataHandler and the AccountsHandler; the DATA
     * start event pushes the current values to the DataHandler again.
     */
    private Properties replacementProps;
    private boolean replaceInsteadOfAppendProps;

    public String getDroppedAssetFilename() {
        return dropAssetFilename;
    }

    public void setDroppedAssetFilename(String value) {
        dropAssetFilename = value;
    }

    public Properties getReplacementProperties() {
        return replacementProps;
    }

    /**
     * Both values are stored together, so callers set them before parsing reaches WORKSPACE or
     * DATA for them to take effect.
     */
    public void setReplacementProperties(Properties value, boolean replaceInsteadOfAppend) {
        replacementProps = value;
        this.replaceInsteadOfAppendProps = replaceInsteadOfAppend;
    }

    /**
     * Registers itself as the base content handler, so events reach startElement until a section
     * swaps in a sub-handler. The LocatorImpl is only a placeholder until the parser supplies its
     * own locator.
     */
    WorkspaceHandler(XMLReader r, Logger logger, ClassLoader classLoader, Date wsDate, boolean refCountOn) {
        super(null);
        this.classLoader = classLoader;
        this.reader = r;
        this.logger = logger == null ? Logger.getLogger(WorkspaceHandler.class) : logger;
        this.wsDate = wsDate;
        referenceCountOn = refCountOn;
        this.setDocumentLocator(new LocatorImpl());
        super.setContentHandler(this);
        masterComposites_ = new ArrayList<String>();
    }

    WorkspaceHandler(XMLReader r, Logger logger, ClassLoader classLoader, Date wsDate, String wsNumeraire, boolean refCountOn) {
        // Passes a null name, so the workspace identity comes from the name attribute.
        this(r, logger, classLoader, wsDate, null, wsNumeraire, refCountOn);
    }

    WorkspaceHandler(XMLReader r, Logger logger, ClassLoader classLoader, Date wsDate, String wsName, String wsNumeraire, boolean refCountOn) {
        super(null);
        this.classLoader = classLoader;
        this.reader = r;
        this.logger = logger == null ? Logger.getLogger(WorkspaceHandler.class) : logger;
        this.wsDate = wsDate;
        this.wsName = wsName;
        this.wsNumeraire = wsNumeraire;
        referenceCountOn = refCountOn;
        this.setDocumentLocator(new LocatorImpl());
        super.setContentHandler(this);
        masterComposites_ = new ArrayList<String>();
    }

    @Override
    ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        this.getTargetLogger().error("Fatal Error: " + e.getMessage());
        this.addError();

        if (ws != null) {
            this.destroyElement(ws.getIdentity());
            ws.destroy();
            ws = null;
        }

        //need to re-throw, or the parse will continue to the end.
        throw new SAXException(e);
    }
    private CompositeProcessor compositeProcessor;

    @Override
    CompositeProcessor getCompositeProcessor() {
        // Built on first request with whatever getWorkspace returns at that moment, so it should
        // first be asked for after WORKSPACE has created the workspace.
        if (compositeProcessor == null) {
            compositeProcessor = new CompositeProcessor(getWorkspace());
        }
        return compositeProcessor;
    }
    private DelayedProcessor delayedDaop;

    @Override
    DelayedProcessor getDelayedProcessor() {
        if (delayedDaop == null) {
            delayedDaop = new DelayedProcessor(this.getWorkspace());
            // The scan-files setting is copied once at creation; later changes to it are not seen
            // by this processor.
            delayedDaop.setScanFiles(this.isScanFiles());
        }
        return delayedDaop;
    }

    @Override
    boolean isDelayedProcessorInitialized() {
        // Always true for the workspace handler, because getDelayedProcessor creates the processor
        // on demand.
        return true;
    }

    public void setDocumentLocator(Locator l) {
        locator = l;
    }

    public Workspace getWorkspace() {
        return ws;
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

    /**
     * Nothing is released here, and rollBack is likewise a no-op, because supportsRollBack reports
     * false.
     */
    void destroy() {
    }

    public boolean supportsRollBack() {
        return false;
    }

    public void rollBack() {
    }

    /**
     * Starts empty and is replaced by the DataHandler's own list at WORKSPACE, so identities that
     * the DataHandler collects show up here; entries leave the list once their asset has been
     * added to all maps.
     */
    List<String> masterComposites_;

    /**
     * Dispatches on the qualified name. Names without a branch, such as PERIODS, change nothing
     * except through the composite check at the end, which runs after every start event.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

        if (qName.equals(Element.WORKSPACE)) {
            // A null, empty or whitespace-only wsName falls back to the name attribute; for
            // example wsName "" with name="Main" yields identity "Main".
            String wsId = (StringUtils.isBlank(wsName)) ? atts.getValue(Attribute.NAME) : wsName;

            setErrorBehavior(atts);

            Date d = null;
            if (wsDate == null) {
                d = Encode.getXmlDate(atts.getValue(Attribute.DATE));
            } else {
                d = wsDate;
            }
            try {
                String currency = atts.getValue(Attribute.CURRENCY);
                // An explicit currency attribute always beats the numeraire given to the
                // constructor.
                if (currency == null) {
                    currency = wsNumeraire;
                }
                ws = new Workspace(wsId, atts.getValue(Attribute.DESCRIPTION), d, currency);
                String scanFilesStr = atts.getValue(Attribute.SCAN_FILES);
                // When the attribute is absent, the Workspace default stands; Boolean.parseBoolean
                // gives true only for "true" in any case, so "yes" gives false.
                if (scanFilesStr != null) {
                    ws.setScanFiles(Boolean.parseBoolean(scanFilesStr));
                }
                ws.setReferenceCountOn(referenceCountOn);
                dataHandler = new DataHandler(this, this.getReplacementProperties(), replaceInsteadOfAppendProps);
                masterComposites_ = ((DataHandler) dataHandler).getMasterComposites();
            } catch (IllegalArgumentException e) {
                // A bad name, date or currency rejected by the Workspace constructor is reported
                // as fatal rather than propagated.
                this.handleFatalError("can't create workspace : " + e.getMessage());
            }

        } else if (qName.equals(Element.DATA)) {
            ((DataHandler) dataHandler).setReplacementProperties(this.getReplacementProperties());
            ((DataHandler) dataHandler).setReplaceInsteadOfAppend(replaceInsteadOfAppendProps);
            // From here on, events go to the DataHandler until it hands control back.
            super.setContentHandler(dataHandler);
        } else if (qName.equals(Element.DAO_DATA)) {
            // The object-id attribute of DAO_DATA supplies the class name that the DAO handler
            // will use.
            DAOHandler dataDao = new DAOHandler(this, Element.DAO_DATA);
            dataDao.setClassName(atts.getValue(Attribute.OBJECT_ID));
            super.setContentHandler(dataDao);
        } else if (qName.equals("DIFF_DATA")) {
            DiffDataHandler diffData = new DiffDataHandler(this);
            diffData.setErrorBehavior(atts);
            // The start event is forwarded by hand because the handler swap below only affects
            // later events, and DIFF_DATA's own attributes would otherwise be lost.
            diffData.startElement(namespaceURI, localName, qName, atts);
            super.setContentHandler(diffData);
        } else if (qName.equals(Element.STRATEGIES)) {
            // process any delayed data or DAOs once, before the strategies are read
            if (!this.getDelayedProcessor().isFinalAttempt()) {
                // Marking the final attempt before processing means a second STRATEGIES element
                // skips this block, so delayed items are processed at most once.
                this.getDelayedProcessor().setFinalAttemptTrue();
                this.getDelayedProcessor().processDelayedDataOrDAOs(this);
            }
            super.setContentHandler(new StrategiesHandler(this));
        } else if (qName.equals(Element.ACCOUNTS)) {
            super.setContentHandler(new AccountsHandler(this, this.getReplacementProperties(), replaceInsteadOfAppendProps));
        } else if (qName.equals(Element.ACCOUNT_GROUPS)) {
            super.setContentHandler(new AccountGroupsHandler(this));
        } else if (qName.equals(Element.REBALANCINGS)) {
            super.setContentHandler(new RebalancingsHandler(this));

        } else if (qName.equals(Element.FRONTIERS)) {
            super.setContentHandler(new FrontiersHandler(this));

        } else if (qName.equals(Element.REBALANCING_DEFAULTS)) {
            // Defaults are applied inline from the attributes, so no sub-handler is installed.
            handleDefaults(this, atts);
        } else if (qName.equals(Element.BATCH_JOBS)) {
            super.setContentHandler(new BatchJobsHandler(this));
        }
        // Example: with the list holding A and B and a composite asset A in the workspace, A is
        // added to all maps and the list is left with B. This relies on ws being set whenever the
        // list is non-empty, and on every matching asset being a TemporaryCompositeAsset.
        if (masterComposites_ != null && masterComposites_.size() > 0) {
            for (Asset asset : ws.getCompositeAssets()) {
                boolean found = false;
                if (masterComposites_.contains(asset.getIdentity())) {
                    ((TemporaryCompositeAsset) asset).addToAllMaps();
                    found = true;
                }
                if (found) {
                    masterComposites_.remove(asset.getIdentity());
                }
            }
        }
    }

    /**
     * Each group attribute is resolved by name in the workspace; an unknown name is reported
     * through handleInvalidReference and leaves that default unchanged, while absent attributes
     * are skipped.
     */
    static void handleDefaults(BaseHandler handler, org.xml.sax.Attributes atts) throws SAXException {
        Workspace workspace = handler.getWorkspace();

        String group = atts.getValue(Attribute.ALPHA_GROUP);
        if (group != null) {
            Group g = workspace.getGroup(group);
            if (g == null) {
                handler.handleInvalidReference(Attribute.ALPHA_GROUP, group);
            } else {
                workspace.setDefaultAlphaGroup(g);
            }
        }
        group = atts.getValue(Attribute.BETA_GROUP);
        if (group != null) {
            Group g = workspace.getGroup(group);
            if (g == null) {
                handler.handleInvalidReference(Attribute.BETA_GROUP, group);
            } else {
                workspace.setDefaultBetaGroup(g);
            }
        }
        group = atts.getValue(Attribute.PRICE_GROUP);
        if (group != null) {
            Group g = workspace.getGroup(group);
            if (g == null) {
                handler.handleInvalidReference(Attribute.PRICE_GROUP, group);
            } else {
                workspace.setDefaultPriceGroup(g);
            }
        }
        group = atts.getValue(Attribute.LOT_SIZE_GROUP);
        if (group != null) {
            Group g = workspace.getGroup(group);
            if (g == null) {
                handler.handleInvalidReference(Attribute.LOT_SIZE_GROUP, group);
            } else {
                workspace.setDefaultRoundLotGroup(g);
            }
        }
        String value = atts.getValue(Attribute.LOT_SIZE_VALUE);
        if (value != null) {
            try {
                // "100" sets a round-lot size of 100; a value such as "1e2" or "abc" only produces
                // a warning and leaves the default unchanged.
                workspace.setDefaultRoundLotSize(Integer.parseInt(value));
            } catch (Exception e) {
                handler.handleWarning("invalid value " + value + " set  for " + Attribute.LOT_SIZE_VALUE);
            }
        }

        String tcm = atts.getValue(Attribute.TRANSACTION_COST_MODEL);
        if (tcm != null) {
            TransactionCostModel model = workspace.getTransactionCostModel(tcm);
            if (model == null) {
                handler.handleInvalidReference(Attribute.TRANSACTION_COST_MODEL, tcm);
            } else {
                workspace.setDefaultTransactionCostModel(model);
            }
        }
    }

    /**
     * Delegates entirely to the DataHandler created at WORKSPACE.
     */
    void processDynamicWorkspaceElementProcessors() throws SAXException {

        dataHandler.processDynamicWorkspaceElementProcessors();
    }

    void rebuildCombinedClassifications() {
        // Rebuilds each combined classification of the current workspace in turn, passing false to
        // each rebuild.
        for (CombinedClassification cc : ws.getCombinedClassifications()) {
            cc.rebuildCombinedClassification(false);
        }
    }

    /**
     * Nothing to finish per element at this level.
     */
    public void endElement(String uri, String localName, String name) {
    }

    /**
     * The section order matters: data, and diff data when present, come before strategies, which
     * matches the reader processing delayed data when STRATEGIES starts.
     */
    static void writeWorkspace(Workspace ws, IndentedWriter iw) throws IOException {
        iw.write("<");
        iw.write(Element.WORKSPACE);
        WorkspaceWriter.writeNameSpace(iw);
        WorkspaceWriter.writeAttribute(Attribute.NAME, ws.getIdentity(), iw);
        WorkspaceWriter.writeAttribute(Attribute.DESCRIPTION, ws.getDescription(), iw);
        Date d = ws.getDate();
        // A workspace without a date is written with the current time, so reading it back gives a
        // dated workspace.
        WorkspaceWriter.writeAttribute(Attribute.DATE, d == null ? new Date() : d, iw);
        String currency = ws.getBaseCurrencyCode();
        if (currency != null) {
            WorkspaceWriter.writeAttribute(Attribute.CURRENCY, currency, iw);
        }

        // scan-files is written only when it is false, relying on the reader leaving the Workspace
        // default in place when the attribute is missing.
        if (!ws.isScanFiles()) {
            WorkspaceWriter.writeAttribute(Attribute.SCAN_FILES, ws.isScanFiles(), iw);
        }

        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
        iw.addIndent();

        DataHandler.writeData(ws, iw, false);
        // Diff data is emitted only when the writer is set to save providers.
        if (iw.isSaveProviders()) {
            DiffDataHandler.writeDiffData(ws, iw, false);
        }
        AccountsHandler.writeAccounts(ws, iw);
        AccountGroupsHandler.writeAccountGroups(ws, iw);
        StrategiesHandler.writeStrategies(ws, iw);
        RebalancingsHandler.writeRebalancings(ws, iw);
        FrontiersHandler.writeFrontiers(ws, iw);
        BatchJobsHandler.writeBatchJobs(ws, iw);
        iw.removeIndent();
        iw.write("</");
        iw.write(Element.WORKSPACE);
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
    }

    /**
     * Passes null for addRoundLotCash, so the add-roundlot-cash attribute is never written by this
     * overload.
     */
    static void writeDefaults(Group alphas, Group betas, Group benchmark, Group rlots, Group prices, TransactionCostModel tcm, RiskModel rm, Integer lotsize,
                              IndentedWriter iw) throws IOException {
        writeDefaults(alphas, betas, benchmark, rlots, prices, tcm, rm, lotsize, null, iw);
    }

    static void writeDefaults(Group alphas, Group betas, Group benchmark, Group rlots, Group prices, TransactionCostModel tcm, RiskModel rm, Integer lotsize,
                              Boolean addRoundLotCash, IndentedWriter iw) throws IOException {
        // The element is skipped when all eight of these values are null; addRoundLotCash alone
        // does not trigger it, so a call with only addRoundLotCash=true writes nothing.
        if (alphas != null || betas != null || rlots != null || prices != null || tcm != null || benchmark != null || rm != null || lotsize != null) {

            iw.writeIndents();
            iw.write("<");
            iw.write(Element.REBALANCING_DEFAULTS);
            WorkspaceWriter.writeAttribute(Attribute.ALPHA_GROUP, alphas, iw);
            WorkspaceWriter.writeAttribute(Attribute.BETA_GROUP, betas, iw);
            WorkspaceWriter.writeAttribute(Attribute.BENCHMARK_GROUP, benchmark, iw);
            if (prices != null) {
                WorkspaceWriter.writeAttribute(Attribute.PRICE_GROUP, prices, iw);
            }
            WorkspaceWriter.writeAttribute(Attribute.LOT_SIZE_GROUP, rlots, iw);
            if (lotsize != null) {
                WorkspaceWriter.writeAttribute(Attribute.LOT_SIZE_VALUE, lotsize.toString(), iw);
            }
            WorkspaceWriter.writeAttribute(Attribute.TRANSACTION_COST_MODEL, tcm, iw);
            WorkspaceWriter.writeAttribute(Attribute.RISK_MODEL, rm, iw);
            if (addRoundLotCash != null) {
                WorkspaceWriter.writeAttribute(Attribute.ADD_ROUNDLOT_CASH, addRoundLotCash.booleanValue(), iw);
            }

            // Written as an empty element, because all defaults travel as attributes.
            iw.write("/>");
            iw.write(WorkspaceWriter.NEWLINE);
        }
    }
}
