/*
 * Reads the OBJECTIVE elements inside an OBJECTIVES block and keeps only the one whose
 * objective-id equals the active objective passed to the constructor. That one is built into an
 * ObjectiveDTO, stored on the shared strategy DTO, and then collects its checked term references;
 * closing OBJECTIVES calls resetHandler.
 */
package com.bravivex.portfolioprecision.io.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class SimpleObjectiveHandler extends WorkspaceElementHandler {

    private SimpleStrategyHandler.StrategyDTO strategyDTO_;
    /**
     * Non-null only while inside the matching OBJECTIVE element, which gates whether
     * OBJECTIVE_TERM_REF elements are processed.
     */
    private SimpleStrategyHandler.ObjectiveDTO objectiveDTO_;
    private String activeObjective_;

    SimpleObjectiveHandler(BaseHandler bh,
        SimpleStrategyHandler.StrategyDTO strategyDTO, String activeObjective) {
        super(bh);
        strategyDTO_ = strategyDTO;
        activeObjective_ = activeObjective;
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {

        if (qName.equals("OBJECTIVES")) {
            super.resetHandler();
        } else if (qName.equals("OBJECTIVE")) {
            // Clearing here makes term references under any later, non-active objective fall
            // through and be ignored.
            objectiveDTO_ = null;
        }
        // end of objective term refs are ignored
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        if (qName.equals("OBJECTIVE")) {
            String id = atts.getValue("objective-id");

            if (id.equals(activeObjective_)) {
                String target = atts.getValue("target");
                String desc = atts.getValue("desc");
                objectiveDTO_ = new SimpleStrategyHandler.ObjectiveDTO(id, target, desc);
                strategyDTO_.setActiveObjective(objectiveDTO_);
            }
        } else if (qName.equals("OBJECTIVE_TERM_REF") && objectiveDTO_ != null) {
            String name = atts.getValue("name");
            // References are checked against terms already registered on the strategy DTO, so
            // those terms must be read first; unknown names go to handleError and are not added.
            if (!strategyDTO_.containsObjectiveTerm(name)) {
                handleError("invalid reference to objective term: "+name);
            } else {
                objectiveDTO_.addObjectiveTerm(name);
            }
        }
    }
}
