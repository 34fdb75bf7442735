/*
 * Reads and writes the METAGROUPS section of a workspace XML file. While parsing, each METAGROUP
 * or COMBINED_CLASSIFICATION start tag is checked for a duplicate id against the workspace.
 * Parsing of that element is then handed to one shared MetagroupHandler, and DAO_METAGROUP goes to
 * a DAOHandler. When METAGROUPS closes, delayed data and DAOs are processed first, then delayed
 * metagroups and combined classifications, then classification attributes are built, and the
 * handler resets. While writing, plain metagroups come first, then combined classifications, then
 * metagroups whose levels point into a combined classification.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.CombinedClassification;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dao.ClassificationAttributeHelper;
import com.bravivex.portfolioprecision.dbdao.DatabaseProviderDAO;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.bravivex.utilities.xml.Encode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles the METAGROUPS element.
 */
class MetagroupsHandler extends WorkspaceElementHandler {
    /**
     * One instance serves every METAGROUP and COMBINED_CLASSIFICATION child, so its notify setting
     * and error behavior are set again before each handover.
     */
    private MetagroupHandler metagroupHandler;
    private DAOHandler metagroupDao;
    /**
     * Cleared by destroy(). The next startElement call is then ignored and sets the flag back to
     * true, so one start tag is skipped after a destroy.
     */
    private boolean mgOk = true;


    MetagroupsHandler(BaseHandler bh) {
        super(bh);

        this.metagroupHandler = new MetagroupHandler(this);
        this.metagroupDao = new DAOHandler(this, "DAO_METAGROUP");
    }

    @Override
    public void destroy() {
        this.mgOk = false;
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        if (mgOk) {
            if (qName.equals("METAGROUP")) {
                // The handler is shared, so this handler's current originalNotify_ is copied in
                // before each child element is delegated.
                metagroupHandler.setOriginalAutoNotify(originalNotify_);

                String groupId = atts.getValue("metagroup-id");
                metagroupHandler.setErrorBehavior(atts);

                // On a duplicate id, no metagroup is created and the content handler is not
                // switched.
                if (super.getWorkspace().getMetagroup(groupId) != null) {
                    handleNonUniqueIdentifier("metagroup-id", groupId);
                } else {
                    String desc = atts.getValue("desc");
                    // Boolean.valueOf gives false for a missing attribute or any text other than
                    // "true" in any letter case.
                    boolean isPartition = Boolean.valueOf(atts.getValue("is-partition"));
                    Date d = Encode.getXmlDate(atts.getValue("date"));

                    try {
                        // If the constructor rejects the input with IllegalArgumentException, the
                        // error is reported through handleError and the content handler stays with
                        // this handler.
                        Metagroup mg = new Metagroup(super.getWorkspace(), groupId, desc, d, isPartition);
                        addCreatedObject(mg);

                        this.metagroupHandler.setMetagroup(mg, isPartition);
                        super.setContentHandler(this.metagroupHandler);
                    } catch (IllegalArgumentException e) {
                        handleError("can't create metagroup : " + e.getMessage());
                    }
                }
            } else if (qName.equals("DAO_METAGROUP")) {
                try {
                    // The object-id attribute is passed to the DAO handler as a class name. A
                    // rejected name is reported, and the content handler is then not switched.
                    this.metagroupDao.setClassName(atts.getValue("object-id"));
                    super.setContentHandler(this.metagroupDao);
                } catch (IllegalArgumentException e) {
                    handleError("can't create metagroup dao: " + e.getMessage());
                }
            }else if (qName.equals("COMBINED_CLASSIFICATION")) {
                metagroupHandler.setOriginalAutoNotify(originalNotify_);
                String groupId = atts.getValue("metagroup-id");
                metagroupHandler.setErrorBehavior(atts);

                if (super.getWorkspace().getMetagroup(groupId) != null) {
                    handleNonUniqueIdentifier("metagroup-id", groupId);
                } else {
                    String desc = atts.getValue("desc");

                    Date d = Encode.getXmlDate(atts.getValue("date"));
                    String leafNodeGroupRef = atts.getValue("leafnode-group-ref");

                    try {
                        // No CombinedClassification object is built here. Only its attributes are
                        // captured, for the shared handler to work with.
                        CombinedClassificationInput cc = new CombinedClassificationInput(groupId, desc, d, leafNodeGroupRef);
                        this.metagroupHandler.setCombinedClassificationInput(cc);
                        super.setContentHandler(this.metagroupHandler);
                    } catch (IllegalArgumentException e) {
                        handleError("can't create metagroup : " + e.getMessage());
                    }
                }

            }
        } else {
            // This branch runs only for the single start tag that follows destroy().
            mgOk = true;
        }
    }

    /**
     * A mutable holder for a combined classification's attributes. Its level list starts empty,
     * grows in call order and is returned as the live list.
     */
    static class CombinedClassificationInput {
        private String name;
        private Date date;
        private String desc;
        private List<Pair<String, String>> classificationLevels;
        private String lastLevelGroup;

        private CombinedClassificationInput(String name, String desc, Date date, String lastLevelGroup) {
            this.name = name;
            this.date = date;
            this.desc = desc;
            this.classificationLevels = new ArrayList<Pair<String,String>>();
            this.lastLevelGroup = lastLevelGroup;
        }
        void addClassificationLevel(String mg, String level){
            // Each level is stored as a (metagroup, level) pair. Duplicates are kept.
            this.classificationLevels.add(Pair.of(mg, level));
        }
        String getName(){
            return this.name;
        }
        Date getDate(){
            return this.date;
        }
        String getDesc(){
            return this.desc;
        }
        List<Pair<String, String>> getClassificationLevels(){
            return this.classificationLevels;
        }

        public String getLastLevelGroup() {
            return lastLevelGroup;
        }
    }
    /**
     * Overridden, to do things on the end of the METAGROUPS element
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (qName.equals("METAGROUPS")) { // end of the METAGROUPS element
            // Both delayed passes run before classification attributes are built, so metagroups
            // they add to the workspace are in place when the attributes are derived.
            getDelayedProcessor().processDelayedDataOrDAOs(this); // a hook to do delayed data etc
            getDelayedProcessor().processDelayedMetagroupsAndCombinedClassifications(this);

            // build classification attributes from the top level metagroups
            ClassificationAttributeHelper caHelper = new ClassificationAttributeHelper(super.getWorkspace());
            caHelper.createClassificationAttributesFromTopLevelMetagroups();

            // The handler resets only when METAGROUPS closes; every other end tag is ignored.
            super.resetHandler();
        }
    }

    static void writeMetagroup(Metagroup mg, IndentedWriter iw, boolean ns)
            throws IOException {
        MetagroupHandler.writeMetagroup(mg, iw, ns);
    }

    static void writeMetagroups(Workspace ws, IndentedWriter iw)
            throws IOException {
        Collection<Metagroup> mgs = ws.getMetagroups();

        // An empty workspace produces the single self-closing tag <METAGROUPS/>.
        if (mgs.size() == 0) {
            // Collapse empty element
            iw.writeIndents();
            iw.write("<");
            iw.write("METAGROUPS");
            iw.write("/>");
            iw.write(WorkspaceWriter.NEWLINE);
        } else {
            iw.writeIndents();
            iw.write("<");
            iw.write("METAGROUPS");
            iw.write(">");
            iw.write(WorkspaceWriter.NEWLINE);
            iw.addIndent();

            // A LinkedHashSet keeps the order of ws.getMetagroups() and drops repeats, so output
            // order follows the workspace.
            Set<CombinedClassification> combinedClassifications = new LinkedHashSet<CombinedClassification>();
            // metagroups that depend on parts of a combined classification are written
            // after all combined classifications
            Set<Metagroup> ccDependents = new LinkedHashSet<Metagroup>();

            for (Metagroup mg : mgs) {
                // InternalRef metagroups are skipped entirely: neither their element nor their
                // provider is written.
                if (mg instanceof InternalRef) {
                    continue;
                }

                if (mg instanceof CombinedClassification) {
                    combinedClassifications.add((CombinedClassification)mg);
                }
                DataProvider provider = DaoHelper.getDataProvider(mg);

                // Metagroups that are part of a combined classification are never written here as
                // standalone METAGROUP elements.
                if ((iw.isWriteElement(provider)) &&
                        (!mg.isPartOfCombinedClassification())) {
                    boolean dependsOnCC = false;
                    // The loop stops at the first level value that is a DynamicGroup or Metagroup
                    // belonging to a combined classification. For example, a metagroup with three
                    // levels whose second level is such a DynamicGroup is deferred to the final
                    // loop.
                    for(ReferencedElement ele : mg.getMetagroupLevels().values()){
                        boolean isLeafNodeCC = ele instanceof DynamicGroup && ((DynamicGroup)ele).isPartOfCombinedClassification();
                        boolean isNonLeafNodeCC = ele instanceof Metagroup && ((Metagroup)ele).isPartOfCombinedClassification();
                        if(isLeafNodeCC||isNonLeafNodeCC){
                            dependsOnCC = true;
                            break;
                        }
                    }

                    if (dependsOnCC){
                        ccDependents.add(mg);
                    }else{
                        MetagroupsHandler.writeMetagroup(mg, iw, false);
                        // Only metagroups written immediately are marked here. Deferred dependents
                        // are written later without a markElement call.
                        iw.markElement(provider, mg);
                    }
                }

                // The provider check is independent of whether the metagroup element was written,
                // so it also applies to combined classifications and their parts.
                if (iw.isWriteProvider(provider, ws)) {
                    boolean isWrite = true;
                    ExternalReference externalRef = provider.getExternalReference();
                    Properties referenceProperties = externalRef.getReferenceProperties();
                    // The DAO_METAGROUP element is suppressed only when three things hold: the
                    // provider is a strategies-capable DatabaseProviderDAO, its reference
                    // properties are non-null, and those properties contain a "strategies" key.
                    if (referenceProperties != null && provider instanceof DatabaseProviderDAO
                            && ((DatabaseProviderDAO) provider).isStrategiesSupported()
                            && referenceProperties.stringPropertyNames().contains("strategies")) {

                        isWrite = false;
                    }
                    if (isWrite) {
                       WorkspaceWriter.writeElementProvider("DAO_METAGROUP", provider, ws, iw);
                        iw.markElement(provider, mg);
                    }
                }
            }
            // Combined classifications are written in encounter order after every plain metagroup,
            // and before the deferred dependents.
            for (CombinedClassification cc : combinedClassifications) {
                MetagroupHandler.writeCombinedClassification(cc, iw, false);
            }
            for (Metagroup mg : ccDependents) {
                MetagroupsHandler.writeMetagroup(mg, iw, false);
            }
            // This undoes the addIndent made when the opening tag was written.
            iw.removeIndent();
            iw.writeIndents();
            iw.write("</");
            iw.write("METAGROUPS");
            iw.write(">");
            iw.write(WorkspaceWriter.NEWLINE);

        }
    }
}
