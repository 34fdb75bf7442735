/*
 * Reads and writes the DATA section of a workspace file through SAX. On reading, startElement
 * checks each child section's tag and hands the XML reader to a sub-handler for that section. This
 * object keeps one MasterHandler and one master DAOHandler for its whole life and remembers the
 * GroupsHandler it creates. REBALANCING_DEFAULTS is different: its attributes are read here and
 * passed to the delayed processor. endElement runs composite and delayed processing when GROUPS
 * closes, and runs delayed processing again when DATA closes before resetting the handler.
 * Property replacements given to the constructor are merged into the inherited replacement set,
 * which the master DAO and the groups and risk-model handlers then share, and writeData emits the
 * section from a Workspace in a fixed order.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Workspace;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A SAXParser content handler for elements found in the DATA element in a
 * Workspace.
 */
class DataHandler extends WorkspaceElementHandler {
    /**
     * Create a new <code>Data</code> handler.
     * 
     * @param wh
     *            the parent of this element.
     */
    DataHandler(BaseHandler wh) {
        // With no properties, the three-argument constructor skips the merge loop, so the master
        // DAO receives the inherited replacements unchanged and in append mode.
        this(wh, null, false);
    }

    /**
     * Passes the given properties on for merging but keeps append mode, because the replace flag
     * is false.
     */
    DataHandler(BaseHandler wh, Properties properties) {
        this(wh, properties, false);
    }

    /**
     * Attributes.
     */
    static final class Attribute {

        /**
         * These names are passed to Attributes.getValue, so each must match the XML attribute
         * spelling exactly, including case and hyphens.
         */
        private Attribute() {
            // Prevent instantiation.
        }

        static final String ON_ERROR = "on-error";

        static final String NAME = "name";

        static final String LEVEL = "level";

        static final String DATE = "date";

        static final String DESCRIPTION = "desc";

        /**
         * Read from a MASTER_DAO element to give the master DAO its class name.
         */
        static final String OBJECT_ID = "object-id";

        static final String USE_MAP = "use-map";

        static final String PRICE_GROUP = "price-group";

        static final String WEIGHT = "weight";

        static final String TEXT = "text";

        static final String GROUP_ID = "group-id";

        static final String METAGROUP_ID = "metagroup-id";

        /**
         * Same string as RISKMODEL_ID below, so both constants read the one riskmodel-id
         * attribute.
         */
        static final String USERRISKMODEL_ID = "riskmodel-id";

        static final String ALPHA_UNCERTAINTY_MODEL_ID = "alpha-uncertainty-model-id";

        static final String UNCERTAINTY = "uncertainty";
        static final String VARIANCE = "variance";
        /** benchmark attribute in group    */
        static final String IS_BENCHMARK = "is-benchmark";
        /** future attribute in asset    */
        static final String IS_FUTURE = "is-future";
        /** proxy attribute used by group handler  */
        static final String IS_PROXY = "is-proxy";
        /** composite attribute used by group handler */
        static final String IS_COMPOSITE = "is-composite";
        /** future price unit     */
        static final String UNIT = "unit";

        static final String ASSET_ID = "asset-id";

        static final String SET_ID = "set-id";

        static final String MAP_ID = "map-id";

        static final String GROUP_REF = "group-ref";

        static final String ACCOUNT_REF = "account-ref";

        static final String USERFACTORRISKMODEL_REF = "factor-riskmodel-ref";
        static final String FACTOR_METAGROUP = "factor-metagroup";
        static final String SCALE_BY = "scale-by";
        static final String SUM_TO = "sum-to";
        static final String VALUE = "value";
        static final String IS_UNIQUE = "is-unique";

        static final String ALPHASFROMSORTS_MODEL_ID = "alphasfromsorts-id";

        static final String BLMODEL_ID = "blmodel-id";

        static final String BLMODEL_TAU = "tau";

        static final String BLMODEL_AVERSION = "aversion";

        static final String BLMODEL_VIEW_ID = "view-id";

        static final String BLMODEL_VIEW_CONFIDENCE = "confidence";

        static final String BLMODEL_VIEW_RHS = "rhs";
        /** factor id        */
        static final String FACTOR_ID = "factor-id";
        static final String FACTOR_TYPE = "factor-type";
        /** risk model id        */
        static final String RISKMODEL_ID = "riskmodel-id";
        /** risk uncertainty model id        */
        static final String RISK_UNCERTAINTY_MODEL_ID = "risk-uncertainty-model-id";
        /** risk model ref        */
        static final String RISKMODEL_REF = "riskmodel-ref";
        /** factor ref          */
        static final String FACTOR_REF = "factor-ref";
        /** asset ref            */
        static final String ASSET_REF = "asset-ref";
        /** asset1 ref           */
        static final String ASSET1_REF = "asset1-ref";
        /** asset2 ref           */
        static final String ASSET2_REF = "asset2-ref";
        /** is-partition attribute in covariance matrix    */
        static final String IS_PARTITION = "is-partition";
        static final String ACTION = "action";
        static final String COSTMODEL_ID = "costmodel-id";
        static final String COSTSTRUCTURE_ID = "coststructure-id";
        static final String STARTS = "starts";
        static final String COMPOSITE_DISTRIBUTION_METHOD = "composite-distribution-method";

        static final String GS_SHORTFALL_MODEL_ID = "gss-id";

        static final String GS_SHORTFALL_MODEL_EXCHANGE_RATE = "gss-exchange-rate";
                
        static final String CIPHER_DATA = "cipher-data";
        
        static final String CHECKSUM = "checksum";
        
        static final String LEAFNODE_GROUP_REF = "leafnode-group-ref";        
    }

    /**
     * Elements which this handler expects.
     */
    static final class Element {

        /**
         * startElement compares qName against fifteen of these names with case-sensitive equals;
         * any other name that reaches it changes no handler and only triggers the data-provider
         * notification at the end of that method.
         */
        private Element() {
            // Prevent instantiation.
        }

        static final String REBALANCING_DEFAULTS = "REBALANCING_DEFAULTS";

        static final String MASTER = "MASTER";

        static final String CASH_ASSETS = "CASH_ASSETS";

        static final String COMPOSITE_ASSETS = "COMPOSITE_ASSETS";

        /**
         * The tag is spelled DAO_MASTER although the constant is named MASTER_DAO; the same
         * constant is passed to the master DAOHandler when it is built.
         */
        static final String MASTER_DAO = "DAO_MASTER";

        static final String ASSET = "ASSET";

        static final String COMPOSITE_ASSET = "COMPOSITE_ASSET";

        static final String FUTURES_ASSET = "FUTURES_ASSET";

        static final String ASSET_REF = "ASSET_REF";

        static final String DEFAULT = "DEFAULT";

        static final String EXTRA_FACTOR = "EXTRA_FACTOR";

        static final String MAPS = "MAPS";

        static final String MAP = "MAP";

        static final String MAP_DAO = "DAO_MAP";

        static final String GROUPS = "GROUPS";

        static final String GROUP = "GROUP";

        static final String DYNAMIC_GROUP = "DYNAMIC_GROUP";

        static final String GROUP_REF = "GROUP_REF";

        static final String GROUP_DAO = "DAO_GROUP";

        static final String METAGROUPS = "METAGROUPS";
        static final String METAGROUP = "METAGROUP";
        static final String COMBINED_CLASSIFICATION = "COMBINED_CLASSIFICATION";
        static final String METAGROUP_REF = "METAGROUP_REF";
        static final String METAGROUP_DAO = "DAO_METAGROUP";

        static final String ACCOUNT_REF = "ACCOUNT_REF";

        static final String ALPHA_UNCERTAINTY_MODELS = "ALPHA_UNCERTAINTY_MODELS";
        static final String ALPHA_UNCERTAINTY_MODEL = "ALPHA_UNCERTAINTY_MODEL";
        static final String ALPHA_UNCERTAINTY_MODEL_REF = "ALPHA_UNCERTAINTY_MODEL_REF";
        static final String ALPHA_UNCERTAINTY_DAO = "ALPHA_UNCERTAINTY_DAO";

        static final String AFSMODELS = "ALPHASFROMSORTS_MODELS";

        static final String AFSMODEL = "ALPHASFROMSORTS_MODEL";

        static final String AFSMODEL_DAO = "ALPHASFROMSORTS_MODEL_DAO";

        static final String BLMODELS = "BLMODELS";

        static final String BLMODEL = "BLMODEL";

        static final String BLMODEL_DAO = "BLMODEL_DAO";

        static final String BLMODEL_MARKET = "MARKET";

        static final String BLMODEL_REF = "BLMODEL_REF";

        static final String BLMODEL_VIEWS = "BLMVIEWS";

        static final String BLMODEL_VIEW = "BLMVIEW";

        static final String RISKMODELS = "RISK_MODELS";

        static final String RISKMODEL_REF = "RISK_MODEL_REF";
        static final String RISK_UNCERTAINTY_MODELS = "RISK_UNCERTAINTY_MODELS";
        static final String RISK_UNCERTAINTY_MODEL = "RISK_UNCERTAINTY_MODEL";
        static final String RISK_UNCERTAINTY_MODEL_REF = "RISK_UNCERTAINTY_MODEL_REF";
        static final String RISK_UNCERTAINTY_DAO = "RISK_UNCERTAINTY_DAO";
        /** user factor model element        */
        static final String USERFACTORRISKMODEL = "USER_FACTOR_MODEL";

        static final String FACTORMODEL = "FACTOR_MODEL";

        static final String DENSEMODEL = "DENSE_MODEL";

        static final String RISKMODEL_DAO = "DAO_RISKMODEL";

        static final String PROPERTIES = "PROPERTIES";

        static final String COVARIANCE = "COVARIANCE";

        static final String COVARIANCES = "COVARIANCES";

        static final String SPECIFIC_RISKS = "SPECIFIC_RISKS";

        static final String SPECIFIC_RISK = "SPECIFIC_RISK";

        static final String SPECIFIC_COVARIANCES = "SPECIFIC_COVARIANCES";

        static final String SPECIFIC_COVARIANCE = "SPECIFIC_COVARIANCE";

        static final String SPECIFIC_VARIANCE = "SPECIFIC_VARIANCE"; 
 
        static final String FACTORS = "FACTORS";

        static final String FACTOR = "FACTOR";

        static final String FACTOR_REF = "FACTOR_REF";

        static final String EXPOSURES = "EXPOSURES";

        static final String EXPOSURE = "EXPOSURE";

        static final String SETS = "SETS";

        static final String SET_REF = "SET_REF";

        static final String SET_DAO = "DAO_SET";

        static final String TRANSACTIONCOSTMODELS = "COST_MODELS";

        static final String TRANSACTIONCOSTMODEL = "COST_MODEL";

        static final String TRANSACTIONCOSTMODEL_REF = "COST_MODEL_REF";

        static final String TRANSACTIONCOSTMODEL_DAO = "DAO_COST_MODEL";

        static final String COST_STRUCTURE = "COST_STRUCTURE";

        static final String SET = "SET";

        static final String BUY_COST = "BUY_COST";

        static final String SELL_COST = "SELL_COST";

        static final String SLOPE = "SLOPE";
        
        /** GS shortfall models */
        static final String GS_SHORTFALL_MODELS = "GS_SHORTFALL_MODELS";
        
        static final String GS_SHORTFALL_MODEL = "GS_SHORTFALL_MODEL";
        
        static final String GS_SHORTFALLMODEL_DAO = "DAO_GS_SHORTFALL_MODEL";                
    }

    /**
     * Each child section of DATA arrives here before its sub-handler takes over. The matching
     * branch builds or reuses a handler, applies the element's error-behaviour attributes to it
     * where that branch does so, and makes it the reader's content handler, so the section's later
     * events go to that handler instead of this one.
     */
    @Override
    public void startElement(final String namespaceURI,
            final String localName, final String qName, final Attributes atts)
            throws SAXException {

        // Captures the workspace's auto-notify flag before any branch runs; this same value is
        // written back at the end of the method, after notifyDataProviders.
        notify_ = getWorkspace().isAutoNotifyDataProviders();

        // master
        if (qName.equals(Element.MASTER)) {
            // One MasterHandler instance, created with this object, serves every MASTER element,
            // so the master composites it collects stay available through getMasterComposites.
            master.setErrorBehavior(atts);
            setContentHandler(master);
        } else if (qName.equals(Element.MASTER_DAO)) {
            try {
                // If setClassName throws IllegalArgumentException, the reader switch below is
                // skipped, the message goes to handleError, and this handler keeps receiving the
                // DAO element's inner events.
                masterDao.setClassName(atts.getValue(Attribute.OBJECT_ID));

                super.getReader().setContentHandler(masterDao);
            } catch (IllegalArgumentException e) {
                handleError("can't create master dao: " + e.getMessage());
            }
        }
        // cash assets
        else if (qName.equals(Element.CASH_ASSETS)) {
            CashAssetsHandler cash = new CashAssetsHandler(this);
            cash.setErrorBehavior(atts);

            super.getReader().setContentHandler(cash);
        }
        // maps
        else if (qName.equals(Element.MAPS)) {
            MapsHandler maps = new MapsHandler(this);
            maps.setErrorBehavior(atts);

            super.getReader().setContentHandler(maps);
        }
        // groups
        else if (qName.equals(Element.GROUPS)) {
            // Kept in a field, unlike the other section handlers, because endElement later calls
            // its composite-distribution step. It gets the master DAO's replacement properties and
            // the current replace-or-append flag, so a setReplaceInsteadOfAppend call only affects
            // GROUPS elements that start after that call.
            groups = new GroupsHandler(this, masterDao.getPropertiesReplacements(), replaceInsteadOfAppendProps_);
            groups.setErrorBehavior(atts);

            setContentHandler(groups);
        }
        //metagroups
        else if (qName.equals(Element.METAGROUPS)) {
            MetagroupsHandler metagroups = new MetagroupsHandler(this);
            metagroups.setErrorBehavior(atts);

            setContentHandler(metagroups);
        }
        //alphas-from-sorts models
        else if (qName.equals(Element.AFSMODELS)) {
            // Unlike the other section handlers, this one gets no setErrorBehavior call, so the
            // element's error attributes are not applied to it here.
            setContentHandler(new AlphasFromSortsModelsHandler(this));
        }
        //blmodels
        else if (qName.equals(Element.BLMODELS)) {
            WorkspaceElementHandler blacklittermanModels = new BlackLittermanModelsHandler(this);
            blacklittermanModels.setErrorBehavior(atts);

            setContentHandler(blacklittermanModels);
        }
        // user factor risk model and risk models
        else if (qName.equals(Element.RISKMODELS)) {
            // Receives the same replacement properties and flag that the groups handler gets, read
            // at the moment this element starts.
            RiskModelsHandler riskModels = new RiskModelsHandler(this, masterDao.getPropertiesReplacements(), replaceInsteadOfAppendProps_);
            riskModels.setErrorBehavior(atts);

            setContentHandler(riskModels);
        }
        // sets
        else if (qName.equals(Element.SETS)) {
            AssetSetsHandler assetsets = new AssetSetsHandler(this);
            assetsets.setErrorBehavior(atts);

            setContentHandler(assetsets);
        }
        // cost models
        else if (qName.equals(Element.TRANSACTIONCOSTMODELS)) {
            TransactionCostModelsHandler costModels = new TransactionCostModelsHandler(this);
            costModels.setErrorBehavior(atts);

            setContentHandler(costModels);
        }
        // alpha uncertainty models
        else if (qName.equals(Element.ALPHA_UNCERTAINTY_MODELS)) {
            AlphaUncertaintyModelsHandler alphauncertaintymodels = new AlphaUncertaintyModelsHandler(
                    this);
            alphauncertaintymodels.setErrorBehavior(atts);
            setContentHandler(alphauncertaintymodels);
        }
        // risk uncertainty models      
        else if (qName.equals(Element.RISK_UNCERTAINTY_MODELS)) {
            RiskUncertaintyModelsHandler riskUncertaintyModels = new RiskUncertaintyModelsHandler(
                    this);
            riskUncertaintyModels.setErrorBehavior(atts);
            setContentHandler(riskUncertaintyModels);
        }
        // GS shortfall models
        else if (qName.equals(Element.GS_SHORTFALL_MODELS)) {
            GSShortfallModelsHandler gssModels = new GSShortfallModelsHandler(this);
            gssModels.setErrorBehavior(atts);
            setContentHandler(gssModels);
        }
        else if (qName.equals(Element.REBALANCING_DEFAULTS)) {
            // read ahead: these default names are acted upon by the delayed processor
            // after the data section is parsed
            RebalancingDefaultsHandler defaults = new RebalancingDefaultsHandler();
            // No content-handler switch happens in this branch: only the attribute values are
            // read, and any child elements are still delivered to this handler.
            defaults.parseElementNames(atts);
            getDelayedProcessor().setRebalancingDefaultNames(defaults.getRebalancingDefaultNames());
        }
        //notify dataprovider
        getWorkspace().notifyDataProviders();
        // Runs for every element, matched or not, right after the notification.
        getWorkspace().setAutoNotifyDataProviders(notify_);
    }

    /**
     * Only GROUPS and DATA end tags are acted on; every other end tag delivered to this handler is
     * ignored.
     */
    @Override
    public void endElement(final String namespaceURI, final String localName,
            final String qName) throws SAXException {
        // When done with groups processing, process composites since it has
        // to have all the classfications and factor metagroups processed before it can process composites
        if (qName.equals("GROUPS")) {
            // Order matters here. Composites are built first, then the groups handler applies
            // composite distribution methods, and only then are delayed data or DAOs processed, so
            // that last step sees the results of both. The groups field is null if this handler
            // saw no GROUPS start, and then the distribution step is skipped.
            getCompositeProcessor().processComposites(this, true);
            if (groups != null) {
                groups.processGroupsUsingCompositeDistributionMethod();
            }
            getDelayedProcessor().processDelayedDataOrDAOs(this);
        } else if (qName.equals("DATA")) {
            // Delayed processing runs a second time at the end of DATA, which also covers a file
            // with no GROUPS element; resetHandler is called only after that processing finishes.
            getDelayedProcessor().processDelayedDataOrDAOs(this);
            super.resetHandler();
        }
    }

    /**
     * Delegates to the single MasterHandler, so the result reflects every MASTER element this
     * handler has parsed so far.
     */
    List<String> getMasterComposites() {
        return master.getMasterComposites();
    }

    /**
     * Holds the auto-notify flag from its capture to its restore within one startElement call.
     */
    private boolean notify_;

    private MasterHandler master = new MasterHandler(this);

    /**
     * Built during field initialization, which runs after super(wh) and before the constructor
     * body, so the constructor can already pass replacements to it.
     */
    private DAOHandler masterDao = new DAOHandler(this, Element.MASTER_DAO);

    /**
     * Null until a GROUPS element starts; each later GROUPS start replaces it with a new handler.
     */
    private GroupsHandler groups;

    protected boolean getReplaceInsteadOfAppend() {
        return replaceInsteadOfAppendProps_;
    }

    /**
     * Only changes the flag for handlers created after this call; the master DAO keeps the flag it
     * was given at construction.
     */
    protected void setReplaceInsteadOfAppend(boolean replaceInsteadOfAppend) {
        replaceInsteadOfAppendProps_ = replaceInsteadOfAppend;
    }
    
    protected Properties getReplacementProperties() {
        return replacementProperties_;
    }

    /**
     * Only replaces the stored reference; it does not re-run the merge into the inherited
     * replacement set or update the master DAO.
     */
    protected void setReplacementProperties(Properties properties) {
        replacementProperties_ = properties;
    }
    
    /**
     * The field initializer that sets replaceInsteadOfAppendProps_ to false runs before this body,
     * so the argument assigned here is the value that stays.
     */
    DataHandler(BaseHandler wh, Properties properties, boolean replaceInsteadOfAppend) {
        super(wh);
        replaceInsteadOfAppendProps_ = replaceInsteadOfAppend;
        replacementProperties_ = properties;
        
        // Reads the inherited replacement set and copies each given property into it, overwriting
        // any key already present. For example, an inherited set {a=0} merged with properties
        // {a=1, b=2} ends as {a=1, b=2}.
        Properties replacement = getPropertiesReplacements();
        
        if (properties != null) {
            Enumeration<?> e = properties.propertyNames();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String value = properties.getProperty(key);
                
                replacement.setProperty(key, value);
            }
        }
        
        // The merged set and the flag go to the master DAO; GROUPS and RISKMODELS handlers later
        // read the set back through masterDao.getPropertiesReplacements.
        masterDao.setPropertiesReplacements(replacement, replaceInsteadOfAppendProps_);
    }
    
    /**
     * Starts false; the three-argument constructor overwrites it with its argument.
     */
    private boolean replaceInsteadOfAppendProps_ = false;
    
    /**
     * The properties reference passed to the constructor, kept as given; the merged result lives
     * in the inherited replacement set.
     */
    private Properties replacementProperties_;

    /**
     * Write the DATA element of the workspace.
     *
     * @param ws the workspace
     * @param iw the writer
     * @param withNamespace whether to write the namespace declaration
     * @throws IOException
     */
    static void writeData(Workspace ws, IndentedWriter iw, boolean withNamespace) throws IOException {
        // Writes the opening tag at the current indent, adding the namespace declaration only when
        // withNamespace is true, then indents the children one level.
        iw.writeIndents();
        iw.write("<");
        iw.write("DATA");
        if (withNamespace) {
            WorkspaceWriter.writeNameSpace(iw);
        }
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
        iw.addIndent();
        // Sections are written in this fixed order. Risk models come before groups, so when the
        // file is read back, the risk-models section is parsed before the GROUPS end tag triggers
        // composite processing.
        MasterHandler.writeMaster(ws, iw);
        CashAssetsHandler.writeCashAssets(ws, iw);
        MapsHandler.writeMaps(ws, iw);

        RiskModelsHandler.writeRiskModels(ws, iw);
        GSShortfallModelsHandler.writeGSShortfallModels(ws, iw);
        GroupsHandler.writeGroups(ws, iw);
                
        MetagroupsHandler.writeMetagroups(ws, iw);

        AssetSetsHandler.writeAssetsets(ws, iw);
        
        TransactionCostModelsHandler.writeCostModels(ws, iw);

        AlphaUncertaintyModelsHandler.writeAUModels(ws, iw);

        RiskUncertaintyModelsHandler.writeRUModels(ws, iw);

        // The workspace default names are written as the last child of DATA, after every data
        // section.
        WorkspaceHandler.writeDefaults(ws.getDefaultAlphaGroup(),
        ws.getDefaultBetaGroup(), ws.getDefaultBenchmark(),
        ws.getDefaultRoundLotGroup(), ws.getDefaultPriceGroup(),
        ws.getDefaultTransactionCostModel(), ws.getDefaultRiskModel(), ws.getDefaultRoundLotSize(), iw);

        // Drops the indent before the closing tag so that it lines up with the opening tag.
        iw.removeIndent();
        iw.writeIndents();
        iw.write("</");
        iw.write("DATA");
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);

    }
}
