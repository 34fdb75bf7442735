/*
 * Parses the COST_MODELS collection. Each COST_MODEL child with a new id creates a
 * TransactionCostModel and hands parsing to a shared TransactionCostModelHandler, and each
 * DAO_COST_MODEL child goes to a shared DAOHandler. Auto-notify is stopped when a model opens and
 * resumed when it closes, and delayed data is processed at the end of each model and again at the
 * end of the collection. writeCostModels writes the collection back, skipping InternalRef models
 * and writing each remaining model as a full element, a provider reference, both or neither.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.TransactionCostModel;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.xml.Encode;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX Handler for holding the transaction cost model collection
 *
 */
class TransactionCostModelsHandler extends WorkspaceElementHandler {
    private TransactionCostModelHandler tcmh;
    private DAOHandler tcmDao;
    /**
     * Cleared by destroy so that exactly one following start element is ignored, after which it is
     * set true again.
     */
    private boolean tcmOk = true;
    
    TransactionCostModelsHandler(BaseHandler bh) {
        super(bh);
        tcmh = new TransactionCostModelHandler(this);
        tcmDao = new DAOHandler(this, "DAO_COST_MODEL");
    }
    
    @Override
    public void destroy() {
        // destroy does not reset this handler; it only arms tcmOk so the next startElement is
        // swallowed.
        tcmOk = false;
    }
    
    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException
    {
        if (tcmOk) {
            if (qName.equals("COST_MODEL")) {
                // Notification is stopped before any checks, so it stays stopped even when the id
                // is a duplicate; the saved notify state is handed to the model handler, which
                // also resumes notification when COST_MODEL closes.
                stopAutoNotify();
                tcmh.setOriginalAutoNotify(originalNotify_);
                String modelId = atts.getValue("costmodel-id");
                tcmh.setErrorBehavior(atts);
                // Model ids must be unique within the workspace; a duplicate is reported and no
                // model is created.
                if (getWorkspace().getTransactionCostModel(modelId) != null) {
                    handleNonUniqueIdentifier("costmodel-id",modelId);
                } else {
                    TransactionCostModel cm = null;
                    String desc = atts.getValue("desc");
                    Date   d    = Encode.getXmlDate(atts.getValue("date"));
                    // The use-map value is passed on as read, even when the attribute is absent.
                    tcmh.setAssetMap(atts.getValue("use-map"));
                    // The unit defaults to CURRENCY when absent; an unknown name makes valueOf
                    // throw, which is reported below in the same way as a constructor failure, so
                    // unit="FOO" produces "can't create transaction cost model : ...".
                    Unit u = Unit.CURRENCY;
                    String ustr = atts.getValue("unit");
                    try {
                        if (ustr != null) {
                            u = Unit.valueOf(ustr);
                        }
                        cm = new TransactionCostModel(super.getWorkspace(), modelId, desc, d, u);
                        addCreatedObject(cm);
                        tcmh.setTransactionCostModel(cm);
                        setContentHandler(tcmh);
                    } catch (IllegalArgumentException e) {
                        handleError("can't create transaction cost model : " + e.getMessage());
                    }                
                }
            } else if (qName.equals("DAO_COST_MODEL")) {
                try {
                    // A class name that setClassName rejects is reported and the DAO handler is
                    // not installed.
                    tcmDao.setClassName(atts.getValue("object-id"));
                    setContentHandler(tcmDao);
                } catch (IllegalArgumentException e) {
                    handleError("can't create transaction cost model dao: " + e.getMessage());
                }
                
            }
        } else {
            tcmOk = true;
        }
    }
    
    @Override
    public void endElement(String namespaceURI, String localName,
            String qName) throws SAXException
    {
        // Both the close of a model and the close of the whole collection run delayed processing;
        // only the close of COST_MODELS resets the handler.
        if (qName.equals("COST_MODEL")) {
            getDelayedProcessor().processDelayedDataOrDAOs(this);
            resumeAutoNotify();
        }
        if (qName.equals("COST_MODELS")) {
           getDelayedProcessor().processDelayedDataOrDAOs(this);
           super.resetHandler();
        }
    }
    
    static void writeTransactionCostModel(TransactionCostModel tcm, IndentedWriter iw, boolean ns)
    throws IOException
    {
        TransactionCostModelHandler.writeCostModel(tcm, iw, ns);
    }
    
    static void writeCostModels(Workspace ws, IndentedWriter iw)
    throws IOException
    {
        // An empty collection is written as a self-closed COST_MODELS element.
        Collection<TransactionCostModel> tcms = ws.getTransactionCostModels();
        if (!tcms.isEmpty()) {
            iw.writeIndents();
            iw.write("<"); iw.write("COST_MODELS");  iw.write(">"); iw.write(WorkspaceWriter.NEWLINE);
            iw.addIndent();
            for (TransactionCostModel tcm : tcms) {
                // Models that implement InternalRef are never written.
                if (tcm instanceof InternalRef) {
                    continue;
                }
                DataProvider provider = DaoHelper.getDataProvider(tcm);
                // The two checks are independent, so a model can be written in full, as a provider
                // reference, both or neither; each write is recorded with markElement.
                if (iw.isWriteElement(provider)) {
                    TransactionCostModelHandler.writeCostModel(tcm, iw, false);
                    iw.markElement(provider, tcm);
                }
                if (iw.isWriteProvider(provider, ws)) {
                    WorkspaceWriter.writeElementProvider("DAO_COST_MODEL", provider, ws, iw);
                    iw.markElement(provider, tcm);
                }
            }
            iw.removeIndent();
            iw.writeIndents(); iw.write("</"); iw.write("COST_MODELS");  iw.write(">"); iw.write(WorkspaceWriter.NEWLINE);
        } else {
            iw.writeIndents();
            iw.write("<"); iw.write("COST_MODELS");  iw.write("/>"); iw.write(WorkspaceWriter.NEWLINE);
        }
    }
}
