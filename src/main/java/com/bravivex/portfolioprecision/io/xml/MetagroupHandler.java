/*
 * Parses the members of a METAGROUP or COMBINED_CLASSIFICATION, and writes both forms back out.
 * GROUP_REF and weighted METAGROUP_REF entries are added to the current metagroup unless the
 * delayed processor defers them. A METAGROUP_REF carrying a level is recorded on the
 * combined-classification input instead. At the closing tag, a metagroup is checked and the
 * delayed processor is run. For a combined classification, the object is built by
 * createCombinedClassification and registered. Both directions treat weight 1.0 as the default:
 * the writer omits it and the reader assumes it when absent.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.CombinedClassification;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class MetagroupHandler extends WorkspaceElementHandler {
    
    /**
     * Set through setMetagroup before children are parsed. isPartition is the caller's declared
     * flag, compared with the metagroup's own isPartition() at the end.
     */
    private Metagroup metagroup;
    private boolean isPartition = false;
    private static final Logger LOG = Logger.getLogger(MetagroupHandler.class);
    /**
     * Non-null only while inside a COMBINED_CLASSIFICATION; it is cleared at that element's end.
     */
    private MetagroupsHandler.CombinedClassificationInput cc;
    
    MetagroupHandler(BaseHandler bh) {
        super(bh);
    }
    
    void setMetagroup(Metagroup g, boolean p) {
        metagroup = g;
        isPartition = p;
    }
    
    void setCombinedClassificationInput(MetagroupsHandler.CombinedClassificationInput cc) {
        this.cc = cc;
    }
    
    @Override
    void destroy() {
        super.resetHandler();
    }
    
    @Override
    public void startElement(String namespaceURI,
                             String localName,
                             String qName,
                             Attributes atts) throws SAXException {

        if (qName.equals("GROUP_REF")) {
            final String name = atts.getValue("name");
            final String value = atts.getValue("weight");

            // When the delayed processor takes the reference, it is deferred and nothing is added
            // now.
            if (!getDelayedProcessor().isMetagroupDelayed(metagroup.getIdentity(), Workspace.ElementType.GROUP, name, value, isPartition)) {
                final Group g = super.getWorkspace().getGroup(name);
    
                try {
                    // A missing weight means 1.0; weight="0.5" gives 0.5. Unparseable text is
                    // caught below, NumberFormatException first because it is a subclass of
                    // IllegalArgumentException.
                    double d = (value == null) ? 1.0 : Double.parseDouble(value);
                    metagroup.addGroup(g, d);
                } catch(NumberFormatException e) {
                    handleError("error adding group : " + name + " " + e.getMessage());
                } catch(IllegalArgumentException e) {
                    handleError("error adding group : " + name + " " + e.getMessage());
                }
            }
        }

        if (qName.equals("METAGROUP_REF")) {
            final String name = atts.getValue("name");

            final Metagroup mg = super.getWorkspace().getMetagroup(name);
            final String level = atts.getValue("level");
            // A level marks a classification level, not a weighted member. Outside a combined
            // classification, the IllegalArgumentException thrown here escapes startElement rather
            // than going through the error handlers.
            if (level != null) {
                if (cc == null) {
                    throw new IllegalArgumentException("Attribute tag level should be used only in Combined Classification METAGROUP_REF");
                }
                cc.addClassificationLevel(name, level);
            } else {
                final String value = atts.getValue("weight");

                if (!getDelayedProcessor().isMetagroupDelayed(metagroup.getIdentity(), Workspace.ElementType.METAGROUP, name, value, isPartition)) {
                    try {
                        double d = (value == null) ? 1.0 : Double.parseDouble(value);
                        metagroup.addMetagroup(mg, d);
                    } catch(NumberFormatException e) {
                        handleError("error adding asset : " + name + " " + e.getMessage());
                    } catch(IllegalArgumentException e) {
                        handleError("error adding asset : " + name + " " + e.getMessage());
                    }
                }
            }
        }

    } 
    
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        
        if (qName.equals("METAGROUP")) {
            // The empty and partition checks run only when this metagroup's identity is not in the
            // delayed-metagroups map.
            if ((metagroup != null) && !getDelayedProcessor().getDelayedMetagroups().containsKey(metagroup.getIdentity())) {
                if (metagroup.getAssetCount() == 0) {
                    String id = metagroup.getIdentity();
                    handleWarning("Metagroup " + id + " has no entries");
                }
                // Reported only when the caller declared a partition that the metagroup does not
                // form; the reverse case passes silently.
                if (!metagroup.isPartition() && isPartition) {
                    String id = metagroup.getIdentity();
                    handleRecoverableError("Metagroup " + id + " is not a valid paritition");
                }
            }
            // Runs at every METAGROUP end, deferred or not, with this handler passed in.
            getDelayedProcessor().processDelayedDataOrDAOs(this);
            super.resetHandler();
        } else if (qName.equals("COMBINED_CLASSIFICATION")) {
            // A deferred input is not built here. cc is cleared either way, so a later level
            // attribute outside a combined classification is refused.
            if ((cc != null) && !getDelayedProcessor().isCombinedClassificationDelayed(cc)) {
                CombinedClassification combinedClassification = createCombinedClassification(cc, super.getWorkspace(), this);
                if(combinedClassification != null) {
                    addCreatedObject(combinedClassification);
                }
            }
            cc = null;
            super.resetHandler();
        } 
    } 
    
    /**
     * Resolves the optional last-level group and each level's metagroup by name, converts level
     * text to ints, and builds the CombinedClassification. Problems are reported through bh. null
     * is returned only when the constructor fails, and the caller then registers nothing.
     */
    static CombinedClassification createCombinedClassification(MetagroupsHandler.CombinedClassificationInput cc, Workspace ws, BaseHandler bh) throws SAXException {
        // No lastLevelGroup name means a null group without any report. A name that does not
        // resolve is reported.
        Group lastGroup = cc.getLastLevelGroup() != null ? ws.getGroup(cc.getLastLevelGroup()) : null;
        if(cc.getLastLevelGroup() != null && lastGroup == null) {
             bh.handleError(String.format("For combined classification %s, lastLevelGroup %s is null in the workspace ", cc.getName(), cc.getLastLevelGroup()));
        }
        List<Pair<Metagroup, Integer>> classificationLevels = Lists.newArrayList();
        for(Pair<String, String> pair : cc.getClassificationLevels()) {
            Metagroup mg = ws.getMetagroup(pair.getLeft());
            // An unknown name is reported as an invalid reference. The Preconditions checks below
            // then report a missing metagroup or level through handleError.
            if(mg == null) {
                bh.handleInvalidReference("name", pair.getLeft());
            }
            try {
                Preconditions.checkArgument(mg != null, String.format("For combined classification %s, classification level metagroup %s is null ", cc.getName(), pair.getLeft()));
                Preconditions.checkArgument(pair.getRight() != null , String.format("For combined classification %s, level number for the metagroup %s is null ", cc.getName(), pair.getLeft()));
            } catch (IllegalArgumentException e) {
            	bh.handleError(e.getMessage());
            }
            try {
                // Integer.parseInt also throws NumberFormatException for null, so a missing level
                // ends up here too. "2" gives 2; "two" is reported.
                int level = Integer.parseInt(pair.getRight());
                classificationLevels.add(Pair.of(mg, level));
            }catch (NumberFormatException e) {
                bh.handleError("Level number should be an integer in combined classification : " + cc.getName() + " " + e.getMessage());
            }
        }
        
        try {
            CombinedClassification combinedClassification = new CombinedClassification(ws, cc.getName(), cc.getDesc(), cc.getDate(), classificationLevels, lastGroup);
            return combinedClassification;
        } catch(Exception e) {
            bh.handleError(String.format("Error creating combined classification %s : %s", cc.getName(), e.getMessage()));
            return null;
        }       
        
        
    }
    
    static void writeMetagroup(final Metagroup mg, final IndentedWriter iw, boolean ns) throws IOException {
        // Combined classifications get their own element with level references; every other
        // metagroup is written as METAGROUP.
        if(mg instanceof CombinedClassification) {
            writeCombinedClassification( (CombinedClassification) mg, iw, ns);
        } else {
            writeSimpleMetagroup(mg, iw, ns);
        }           
    }
    
    private static void writeSimpleMetagroup(final Metagroup mg, final IndentedWriter iw, boolean ns) throws IOException {
        double w = 0;
        iw.writeIndents();
        iw.write("<"); iw.write("METAGROUP");
        if (ns) {
            WorkspaceWriter.writeNameSpace(iw);
        }
        
        WorkspaceWriter.writeIdentityAttributes("metagroup-id", mg, iw);
        WorkspaceWriter.writeAttribute("is-partition", mg.isPartition(), iw);
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
        iw.addIndent();
        for (Group g : mg.getGroups()) {
            iw.writeIndents();
            iw.write("<"); iw.write("GROUP_REF");
            WorkspaceWriter.writeAttribute("name", g.getIdentity(), iw);
            w = mg.getWeight(g);
           // The weight is omitted when it equals 1.0 within Unit's zero test, because the reader
           // defaults to 1.0. For example, 1.0 is left out and 0.5 is written.
           if (Unit.isNotZero(w - 1.0)) {
            WorkspaceWriter.writeAttribute("weight", w, iw);
           }
            iw.write("/>");
            iw.write(WorkspaceWriter.NEWLINE);
        }
        
        for (Metagroup memberMg : mg.getMetagroups()) {
            iw.writeIndents();
            iw.write("<"); iw.write("METAGROUP_REF");
            WorkspaceWriter.writeAttribute("name", memberMg.getIdentity(), iw);
           w = mg.getWeight(memberMg);
           if (Unit.isNotZero(w - 1.0)) {
               WorkspaceWriter.writeAttribute("weight", w, iw);
           }
           iw.write("/>");
           iw.write(WorkspaceWriter.NEWLINE);

        }
        
        iw.removeIndent();
        iw.writeIndents(); iw.write("</"); iw.write("METAGROUP"); iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
        
    } 

    static void writeCombinedClassification(final CombinedClassification mg, final IndentedWriter iw, boolean ns) throws IOException {
        iw.writeIndents();
        iw.write("<"); iw.write("COMBINED_CLASSIFICATION");
        if (ns) {
            WorkspaceWriter.writeNameSpace(iw);
        }
        WorkspaceWriter.writeIdentityAttributes("metagroup-id", mg, iw);
        final Group lastLevelGroup = mg.getLastLevelGroup();
        if(lastLevelGroup != null) {
            // Written only when a last-level group exists, and encoded through writeEncoded.
            iw.write(" "); iw.write("leafnode-group-ref"); iw.write("=\""); iw.writeEncoded(lastLevelGroup.getIdentity()); iw.write("\"");
        }
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
        iw.addIndent();
        // Each level becomes a METAGROUP_REF with a level and no weight, which the reader routes
        // to addClassificationLevel.
        for(Pair<Metagroup, Integer> pair : mg.getCombinedClassificationInput()) {
            iw.writeIndents();
            iw.write("<"); iw.write("METAGROUP_REF");
            WorkspaceWriter.writeAttribute("name", pair.getLeft().getIdentity(), iw);
            WorkspaceWriter.writeAttribute("level", pair.getRight().intValue(), iw);
            iw.write("/>");
            iw.write(WorkspaceWriter.NEWLINE);
        }
        iw.removeIndent();
        iw.writeIndents(); iw.write("</"); iw.write("COMBINED_CLASSIFICATION"); iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);        
    }

}
