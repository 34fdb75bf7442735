/*
 * Reads and writes one STRATEGY element of a workspace XML file. When the STRATEGY start tag is
 * found, setStrategyAttributes builds a new Strategy and a ConstraintHandler bound to it.
 * startElement then passes each known child element to a handler that fills in that same strategy.
 * When STRATEGY closes, endElement applies the active objective recorded from OBJECTIVES and
 * resets the handler. writeStrategy emits the same child elements in a fixed order, and destroy
 * tears down a strategy that was only partly built.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.optimization.Objective;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.utilities.xml.Encode;

import java.io.IOException;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for Strategy objects
 */
class StrategyHandler extends WorkspaceElementHandler {
    /**
     * Created afresh in setStrategyAttributes for each strategy and reused for every CONSTRAINTS
     * child; stays null if the Strategy constructor fails.
     */
    private ConstraintHandler    constraint;
    /**
     * Strategy under construction; every child handler created in startElement receives this same
     * instance.
     */
    private Strategy             strategy;
    /**
     * Taken from the OBJECTIVES element and resolved only when STRATEGY closes, after all child
     * elements have been read, so any objective defined in them can be looked up.
     */
    private String               activeObjectiveId;
    
    /**
     * Attributes for Strategy Object in XML file
     */
    static final class Attribute {
        private Attribute() {}
        static final String ON_ERROR       = "on-error";
        static final String DATE           = "date";
        static final String NAME           = "name";
        static final String DESCRIPTION    = "desc";
        static final String STRATEGY_ID    = "strategy-id";
        static final String USE_MAP        = "use-map";
        static final String ACTIVE_OBJECTIVE = "active-objective";
        static final String ENABLED          = "enabled";
    }
    
    /**
     * Elements composing a Strategy Object
     */
    static final class Element {
        private Element() {}
        static final String CONSTRAINT_HIERARCHY    = "CONSTRAINT_HIERARCHY";
        static final String OBJECTIVE_HIERARCHY     = "OBJECTIVE_HIERARCHY";
        static final String CONSTRAINTS             = "CONSTRAINTS";
        static final String LOCAL_UNIVERSE          = "LOCAL_UNIVERSE";
        static final String OBJECTIVES              = "OBJECTIVES";
        static final String OBJECTIVE_TERMS         = "OBJECTIVE_TERMS";
        static final String OPTIONS                 = "OPTIONS";
        static final String STRATEGY                = "STRATEGY";
        static final String DECOMPOSITION_GROUPS    = "DECOMPOSITION_GROUPS";
    }
    
    StrategyHandler(BaseHandler bh) {
        super(bh);
    }

    /**
     * Set the Attributes when the <STRATEGY> element is first found and create a working Strategy Object.  
     * @param atts : attributes of the Strategy Object
     * @throws SAXException
     */
    void setStrategyAttributes(Attributes atts) 
    throws SAXException
    {
        // A missing attribute gives null here; no default is supplied for id, description or date.
        String id   = atts.getValue(Attribute.STRATEGY_ID);
        String desc = atts.getValue(Attribute.DESCRIPTION);
        Date   d    = Encode.getXmlDate(atts.getValue(Attribute.DATE));
        // All three fields are cleared before construction, so a failed constructor cannot leave
        // state from a previously parsed strategy behind.
        strategy = null;
        constraint = null;
        activeObjectiveId = null;
        try {
            strategy = new Strategy(getWorkspace(), id, desc, d);
            // Recording the strategy as a created object lets destroy remove it, after which
            // resetCreatedObjects clears the record.
            addCreatedObject(strategy);
            constraint = new ConstraintHandler(this, strategy);
            // The constraint handler's error behavior comes from the STRATEGY element's own
            // attributes, not from a CONSTRAINTS element.
            constraint.setErrorBehavior(atts);
            // These flags start false here; an OPTIONS child is read later with the same strategy,
            // so anything it sets is applied after these defaults.
            strategy.setAllowCrossover(false);
            strategy.setAllowShorting(false);
            strategy.setAllowGrandfathering(false);
            strategy.setIgnoreRoundLots(false);
            strategy.setIgnoreCompliance(false);
        } catch (IllegalArgumentException e) {
            // If the constructor rejects the input, the rest of the setup is skipped and strategy
            // and constraint stay null.
            handleError("error creating strategy: " + e.getMessage());
        }
    }
    
    @Override
    void destroy() {
        // Nothing to undo when no strategy was created; resetHandler runs in both cases.
        if (strategy != null) {
            destroyElement(strategy.getIdentity());
            strategy.destroy();
            resetCreatedObjects();
        }
        resetHandler();
    }
    
    @Override
    public void endElement(String namespaceURI, String localName,
                           String qName) throws SAXException
    {
        // Child elements are parsed by the handlers installed in startElement, so only the closing
        // STRATEGY tag is acted on here.
        if (qName.equals(Element.STRATEGY)) {
            if (activeObjectiveId != null) {
                Objective obj = strategy.getObjective(activeObjectiveId);
                // An unknown id is reported as recoverable and the strategy keeps whatever active
                // objective it already had; with no active-objective attribute this whole step is
                // skipped.
                if (obj == null) {
                    handleRecoverableError("invalid active objective: " + activeObjectiveId);
                } else {
                    strategy.setActiveObjective(obj);
                }
            }
            resetHandler();
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException
    {
        // Each recognised child switches parsing to a handler bound to the current strategy;
        // unrecognised elements are ignored.
        if (qName.equals(Element.OPTIONS)) {
             setContentHandler(new OptionsHandler(this, strategy));
        } else if (qName.equals(Element.OBJECTIVE_TERMS)) {
            setContentHandler(new ObjectiveTermHandler(this, strategy));
        } else if (qName.equals(Element.OBJECTIVES)) {
            activeObjectiveId = atts.getValue(Attribute.ACTIVE_OBJECTIVE);
            setContentHandler(new ObjectiveHandler(this, strategy, activeObjectiveId));
        } else if (qName.equals(Element.CONSTRAINTS)) {
            // the same constraint handler instance is reused for every CONSTRAINTS element
            setContentHandler(constraint);
        } else if (qName.equals(Element.LOCAL_UNIVERSE)) {
            setContentHandler(new LocalUniverseHandler(this,strategy));
        } else if (qName.equals(Element.CONSTRAINT_HIERARCHY)) {
            // Boolean.valueOf is true only for "true" in any letter case, so enabled="TRUE" gives
            // true while "yes" or a missing attribute gives false.
            boolean enabled = Boolean.valueOf(atts.getValue(Attribute.ENABLED));
            setContentHandler(new ConstraintHierarchyHandler(this, strategy, enabled));    
        } else if (qName.equals(Element.OBJECTIVE_HIERARCHY)) {
            boolean enabled = Boolean.valueOf(atts.getValue(Attribute.ENABLED));
            setContentHandler(new ObjectiveHierarchyHandler(this, strategy, enabled));    
        } else if (qName.equals(Element.DECOMPOSITION_GROUPS)) {
            DecompositionGroupsHandler dgroupsHandler = new DecompositionGroupsHandler(this, strategy);
            setContentHandler(dgroupsHandler);
            // The attributes are applied after the handler is installed as the content handler.
            dgroupsHandler.setDecompositionGroupsAttributes(atts);
        }
    }
    
    /**
     * Writes the opening tag with identity attributes under strategy-id, adding the namespace only
     * when ns is true, then each child section in the order startElement can read back, then the
     * closing tag.
     */
    static void writeStrategy(Strategy str, IndentedWriter iw, boolean ns)
    throws IOException
    {
        iw.writeIndents();
        iw.write("<"); iw.write(Element.STRATEGY); 
        if (ns) {
            WorkspaceWriter.writeNameSpace(iw);
        }
        WorkspaceWriter.writeIdentityAttributes(Attribute.STRATEGY_ID, str, iw);
        iw.write(">"); iw.write(WorkspaceWriter.NEWLINE);
        // Every child section is written one indent level deeper; removeIndent below restores the
        // level before the closing tag.
        iw.addIndent();
        OptionsHandler.writeOptions(str,iw);
        LocalUniverseHandler.writeLocalUniverse(str,iw);
        ObjectiveTermHandler.writeObjectiveTerms(str, iw);
        ObjectiveHandler.writeObjectives(str, iw);
        ConstraintHandler.writeConstraints(str, iw);
        ConstraintHierarchyHandler.writeConstraintHierarchy(str, iw);
        ObjectiveHierarchyHandler.writeObjectiveHierarchy(str, iw);
        // With no decomposition groups the element is left out entirely, so a reader sees no
        // DECOMPOSITION_GROUPS tag.
        if (str.getDecomposition().getDecompositionGroups().size() > 0) {
            DecompositionGroupsHandler.writeDecompositionGroups(str,iw);
        }
        iw.removeIndent();
        iw.writeIndents(); iw.write("</"); iw.write(Element.STRATEGY); 
        iw.write(">"); iw.write(WorkspaceWriter.NEWLINE);
    }
 }
