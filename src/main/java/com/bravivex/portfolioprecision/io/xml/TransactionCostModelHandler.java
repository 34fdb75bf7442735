/*
 * Parses the body of one COST_MODEL element for the model passed to setTransactionCostModel. Each
 * COST_STRUCTURE child with a new name creates a CostStructure in that model, and parsing passes
 * to the one CostStructureHandler this handler owns. When COST_MODEL closes, delayed data is
 * processed, auto-notify is resumed and the handler resets. writeCostModel writes a model and its
 * cost structures in the same element layout.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.CostStructure;
import com.bravivex.portfolioprecision.TransactionCostModel;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for transaction cost models
 *
 */
class TransactionCostModelHandler extends WorkspaceElementHandler {
    
    /**
     * Must be set before the first COST_STRUCTURE arrives, since startElement looks names up in
     * it.
     */
    private TransactionCostModel tcm;
    /**
     * Created once in the constructor and reused for every COST_STRUCTURE, with its structure,
     * asset map and error behavior replaced each time.
     */
    private CostStructureHandler csh;
    
    TransactionCostModelHandler(BaseHandler bh) {
        super(bh);
        csh = new CostStructureHandler(this);
    }
    
    void setTransactionCostModel(TransactionCostModel t) {
        tcm = t;
    }
    
    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException
    {
        if (qName.equals("COST_STRUCTURE")) {
            String name = atts.getValue("coststructure-id");
            // The error behavior is taken from this element before the duplicate check, so it
            // already applies when a duplicate is reported.
            csh.setErrorBehavior(atts);
            // A name that already exists in this model is reported and no structure is created;
            // the content handler is not switched, so the duplicate's children reach this handler,
            // which ignores everything except COST_STRUCTURE.
            if (tcm.getCostStructure(name) != null) {
                handleNonUniqueIdentifier("coststructure-id", name);
            } else {
                String desc = atts.getValue("desc");
                try {
                    // This handler's asset map is the one the parent set from the COST_MODEL
                    // element's use-map attribute.
                    csh.setAssetMap(getAssetMap());
                    csh.setCostStructure(new CostStructure(tcm, name, desc));
                    setContentHandler(csh);
                } catch (IllegalArgumentException e) {
                    handleError("can't create coststructure : " + e.getMessage());
                }
            }
        }
    }
    
    @Override
    void destroy() {
        resetHandler();
    }
    
    @Override
    public void endElement(String namespaceURI, String localName,
                           String qName) throws SAXException
    {
       if (qName.equals("COST_MODEL")) {
           // Delayed data is processed while auto-notify is still stopped, since the parent
           // stopped it when COST_MODEL opened, and notification resumes only afterwards.
           getDelayedProcessor().processDelayedDataOrDAOs(this);
           resumeAutoNotify();
           super.resetHandler();
       }
    }
   
    static void writeCostModel(TransactionCostModel tcm, IndentedWriter iw, boolean ns)
    throws IOException
    {
        iw.writeIndents();
        iw.write("<"); iw.write("COST_MODEL"); 
        if (ns) {
            WorkspaceWriter.writeNameSpace(iw);
        }
        WorkspaceWriter.writeIdentityAttributes("costmodel-id", tcm, iw);
        WorkspaceWriter.writeAttribute("unit", tcm.getUnit().toString(), iw);
        // Cost structures are written one indent level inside COST_MODEL; removeIndent restores
        // the level for the closing tag.
        iw.write(">"); iw.write(WorkspaceWriter.NEWLINE);
        iw.addIndent();
        writeCostStructures(tcm, iw);
        iw.removeIndent();
        iw.writeIndents(); iw.write("</"); iw.write("COST_MODEL");  iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);   
    }
    
    static void writeCostStructures(TransactionCostModel tcm, IndentedWriter iw)
    throws IOException
    {
        for (CostStructure cs : tcm.getCostStructures() ) {
            CostStructureHandler.writeCostStructure(cs, iw);
        }
    }
 }
