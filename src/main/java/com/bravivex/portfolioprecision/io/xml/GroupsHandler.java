/*
 * Parses a GROUPS element and writes one. For each GROUP it picks a group class from the flag
 * attributes and unit, then switches the reader to a shared GroupHandler for the asset references.
 * Each DYNAMIC_GROUP gets its own ActionHandler, and DAO_GROUP goes to a DAOHandler. Composite
 * distribution methods and composite-dependent dynamic actions are stored in two maps and applied
 * only when processGroupsUsingCompositeDistributionMethod runs. At the end of GROUPS, delayed
 * data, asset maps and groups are processed in that order, and the end event is passed to the
 * parent handler. On writing, every eligible non-dynamic group comes first, then the dynamic ones,
 * each optionally followed by its DAO_GROUP provider element.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Benchmark;
import com.bravivex.portfolioprecision.ClassificationAttributeGroup;
import com.bravivex.portfolioprecision.CompanyGroup;
import com.bravivex.portfolioprecision.CompositeGroup;
import com.bravivex.portfolioprecision.DynamicBenchmark;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.FutureGroup;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.TextGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dbdao.DatabaseProviderDAO;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.bravivex.utilities.xml.Encode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler for {@link com.bravivex.portfolioprecision.Group}s.
 * <p>
 * Handles GROUPS elements.
 */
class GroupsHandler extends WorkspaceElementHandler {

    /** handler for one group */
    private GroupHandler group;
    /** handler for groups DAO */
    private DAOHandler groupDao;
    /**
     * Holds SimpleGroups whose composite distribution is computed later. The map is also handed to
     * each ActionHandler. REMOVE is never stored here, because it is applied during parsing by
     * dropping composite assets.
     */
    private Map<SimpleGroup, SimpleGroup.CompositeDistributionMethod> groupsUsingCompositeDistributionMethod = new HashMap<SimpleGroup, SimpleGroup.CompositeDistributionMethod>();
    /**
     * The insertion order is kept, so stored actions are applied to dynamic groups in the order
     * they were recorded.
     */
    private LinkedHashMap<DynamicGroup,EmptyAction> dynamicGroupsUsingComposite = new LinkedHashMap<DynamicGroup,EmptyAction>();

    /** cleared by destroy(); the next start element is then skipped */
    private boolean groupOk = true;

    /** Creates a new instance on top of <code>wh</code>. */
    GroupsHandler(BaseHandler wh) {
        this(wh, null, false);
    }

    GroupsHandler(BaseHandler wh, Properties p, boolean replaceInsteadOfAppend) {
        super(wh);
        group = new GroupHandler(this);
        this.groupDao = new DAOHandler(this, "DAO_GROUP");
        this.groupDao.setPropertiesReplacements(p, replaceInsteadOfAppend);

    }

    public void destroy() {
        // Nothing is torn down here. startElement ignores exactly one following start element and
        // then sets the flag back.
        groupOk = false;
    }

    /**
     * Must run after the groups and their assets are loaded. Each stored SimpleGroup computes its
     * distribution with its method, and then each stored dynamic group receives its saved action.
     */
    void processGroupsUsingCompositeDistributionMethod() {
        for (Map.Entry<SimpleGroup, SimpleGroup.CompositeDistributionMethod> entry : groupsUsingCompositeDistributionMethod.entrySet()) {
            entry.getKey().computeCompositeDistribution(entry.getValue());
        }
        for (Map.Entry<DynamicGroup, EmptyAction> me : dynamicGroupsUsingComposite.entrySet()) {
            me.getKey().setAction(me.getValue());
        }        
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (groupOk) {
            if (qName.equals("GROUP")) {
                // Auto-notify stays off for the whole GROUP. The setting from before the stop is
                // passed to the child handler.
                this.stopAutoNotify();

                group.setOriginalAutoNotify(originalNotify_);

                String groupId = atts.getValue("group-id");
                group.setErrorBehavior(atts);

                // A duplicate group-id is reported and the handler isn't switched. The group's
                // ASSET_REF children then come here, where startElement ignores them.
                if (getWorkspace().getGroup(groupId) != null) {
                    handleNonUniqueIdentifier("group-id", groupId);
                } else {
                    String unitAttributeValue = atts.getValue("unit");
                    String bm = atts.getValue("is-benchmark");
                    // Each flag is true only when its attribute is present and equals "true"
                    // ignoring case. "TRUE" counts; "yes" or an absent attribute gives false.
                    boolean benchmark = bm != null;
                    if (benchmark)
                        benchmark = bm.equalsIgnoreCase("true");
                    String fut = atts.getValue("is-future");
                    boolean future = fut != null;
                    if (future)
                        future = fut.equalsIgnoreCase("true");
                    String isProxy = atts.getValue("is-proxy");
                    boolean proxy = isProxy != null;
                    if (proxy)
                        proxy = isProxy.equalsIgnoreCase("true");
                    String isComposite = atts.getValue("is-composite");
                    boolean composite = isComposite != null;
                    if (composite)
                        composite = isComposite.equalsIgnoreCase("true");

                    group.setAssetMapWithoutWarning(atts.getValue("use-map"));

                    try {
                        // An unknown unit name throws IllegalArgumentException, which is caught
                        // below. No group is created and the handler isn't switched.
                        Unit unit = Unit.valueOf(unitAttributeValue);
                        String desc = atts.getValue("desc");
                        Date d = Encode.getXmlDate(atts.getValue("date"));
                        Group groupToAdd;
                        // Precedence: benchmark wins over future, future over composite, and the
                        // TEXT unit is checked only for unflagged groups. For example,
                        // is-benchmark and is-future both true give a Benchmark. FutureGroup takes
                        // no unit.
                        if (benchmark) {
                            groupToAdd = new Benchmark(super.getWorkspace(), groupId, desc, d, unit);
                        } else if (future) {
                            groupToAdd = new FutureGroup(super.getWorkspace(), groupId, desc, d, proxy);
                        } else if (composite) {
                            groupToAdd = new CompositeGroup(super.getWorkspace(), groupId, desc, d, unit);
                        } else if(unit == Unit.TEXT) {
                        	groupToAdd = new TextGroup (super.getWorkspace(), groupId, desc, d, unit);
                        }else {
                            groupToAdd = new SimpleGroup(super.getWorkspace(), groupId, desc, d, unit);
                        }
                        // Composites are kept by default; the REMOVE method below calls setGroup
                        // again with true.
                        group.setGroup(groupToAdd, false);
                        addCreatedObject(groupToAdd);

                        String cdm = atts.getValue("composite-distribution-method");
                        if (cdm != null) {
                            // A value that isn't a CompositeDistributionMethod name leaves method
                            // null and is reported as an error. A valid method on a group that
                            // isn't a SimpleGroup is rejected separately.
                            SimpleGroup.CompositeDistributionMethod method = null;
                            try {
                                method = SimpleGroup.CompositeDistributionMethod.valueOf(cdm);
                            } catch (IllegalArgumentException e) {
                                // reported below as an invalid value
                            }

                            if (method == null) {
                                handleError("invalid value \"" + cdm + "\" for attribute \"" + "composite-distribution-method" + "\"", true);
                            } else if (groupToAdd instanceof SimpleGroup) {
                                if (method == SimpleGroup.CompositeDistributionMethod.REMOVE) {
                                    group.setGroup(groupToAdd, true);
                                } else {
                                    groupsUsingCompositeDistributionMethod.put((SimpleGroup) groupToAdd, method);
                                }
                            } else {
                                handleError("invalid attribute \"composite-distribution-method\"  for group \"" +
                                        groupToAdd.getIdentity() + "\"");
                            }
                        }

                        // Reached only after the group was created, so ASSET_REF children of a
                        // failed group stay with this handler.
                        this.setContentHandler(group);
                    } catch (IllegalArgumentException e) {
                        handleError("can't create group : " + e.getMessage());
                    }
                }
            }
            
            if (qName.equals("DYNAMIC_GROUP")) {
                String groupId = atts.getValue("group-id");
                group.setErrorBehavior(atts);
                
                if (getWorkspace().getGroup(groupId) != null) {
                    handleNonUniqueIdentifier("group-id", groupId);
                }
                else {                    
                    String desc = atts.getValue("desc");
                    String unitStr = atts.getValue("unit");
                    String bm = atts.getValue("is-benchmark");
                    boolean benchmark = bm != null;
                    if (benchmark)
                        benchmark = bm.equalsIgnoreCase("true");
                    Date d = Encode.getXmlDate(atts.getValue("date"));                    
                    
                    try {
                        DynamicGroup g = null;
                        Unit unit = Unit.valueOf(unitStr);
                        
                        if (benchmark) {
                            g = new DynamicBenchmark(super.getWorkspace(), groupId, desc, d, unit);
                        } else {
                            g = new DynamicGroup(super.getWorkspace(), groupId, desc, d, unit);
                        }
                        group.setGroup(g, false);
                        addCreatedObject(g);
                        
                        // A new ActionHandler is made for each dynamic group and gets the owner
                        // group plus both deferred maps.
                        ActionHandler ach = new ActionHandler(this);
                        ach.setOwnerGroup(g);
                        ach.setCompositeMap(dynamicGroupsUsingComposite);
                        ach.setCdmGroups(groupsUsingCompositeDistributionMethod);
                        this.setContentHandler(ach);
                        
                    } catch (IllegalArgumentException e) {
                        handleError("can't create group : " + e.getMessage());
                    }
                }
                               
            } else if (qName.equals("DAO_GROUP")) {

                try {
                    // setClassName can throw IllegalArgumentException for a bad object-id. In that
                    // case the reader keeps this handler.
                    groupDao.setClassName(atts.getValue("object-id"));
                    super.getReader().setContentHandler(groupDao);
                } catch (IllegalArgumentException e) {
                    handleError("can't create group dao: " + e.getMessage());
                }
            }
        } else {
            // This is the start element skipped after destroy.
            groupOk = true;
        }

    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (qName.equals("GROUP")) {
            // Pairs with the stopAutoNotify at GROUP start, after any delayed data or DAOs are
            // processed.
            this.getDelayedProcessor().processDelayedDataOrDAOs(this);
            this.resumeAutoNotify();
        }

        if (qName.equals("GROUPS")) {
            // Order matters: data and DAOs first, then asset maps, and delayed group references
            // last, so that queued ASSET_REFs are looked up after the maps are loaded.
            this.getDelayedProcessor().processDelayedDataOrDAOs(this);
            this.getDelayedProcessor().processDelayedAssetMaps(this);
            this.getDelayedProcessor().processDelayedGroups(this);

            super.resetHandler();

            try {
                // hand the end of GROUPS back to the parent handler
                getParentHandler().endElement(namespaceURI, localName, qName);
            } catch (Exception e) {
                // Any exception from the parent's endElement is logged at debug level and not
                // rethrown.
                getLogger().debug(this, e);
            }
        }
    }

    static void writeGroups(Workspace ws, IndentedWriter iw) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write("GROUPS");
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
        iw.addIndent();

        // Dynamic groups are collected first. Those that are part of a combined classification are
        // never written, and classification attribute groups and company groups are skipped
        // entirely.
        ArrayList<Group> dynGpsList = new ArrayList<Group>();
        
        for (Group o : ws.getGroups()) {
            if (o instanceof DynamicGroup) {
                if (!((DynamicGroup) o).isPartOfCombinedClassification()) {
                    dynGpsList.add(o);
                }
                continue;
            }
            if (o instanceof ClassificationAttributeGroup || o instanceof CompanyGroup)
                continue;
            writeGp(o, ws, iw);
        }
        
        // dynamic groups are written after all other groups
        for (Group o : dynGpsList) {
            writeGp(o, ws, iw);
        }
        
        iw.removeIndent();
        iw.writeIndents();
        iw.write("</");
        iw.write("GROUPS");
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);

    }

    private static void writeGp(Group o, Workspace ws, IndentedWriter iw) throws IOException {
        // risk factor groups and internal references are not written
        if (o instanceof RiskfactorGroup || o instanceof InternalRef) {
            return;
        }
        DataProvider provider = DaoHelper.getDataProvider(o);
        // The element is written and marked only when the writer says so for this provider.
        if (iw.isWriteElement(provider)) {
            GroupHandler.writeGroup(o, iw, false);
            iw.markElement(provider, o);
        }
        if (iw.isWriteProvider(provider, ws)) {
            // now we write the DAO portion
            boolean write = true;
            
            ExternalReference exref = provider.getExternalReference();
            Properties pr = exref.getReferenceProperties();
            // A database provider that supports strategies and has a "strategies" reference
            // property gets no DAO_GROUP element. Every other provider the writer accepts gets
            // one.
            if (pr != null && provider instanceof DatabaseProviderDAO && ((DatabaseProviderDAO)provider).isStrategiesSupported()) {
                if (pr.stringPropertyNames().contains("strategies")) {
                    write = false;
                }
            }

            if (write) {
                WorkspaceWriter.writeElementProvider("DAO_GROUP", provider, ws, iw);
                iw.markElement(provider, o);
            }
        }
    }
    
    /**
     * A package-level pass-through to GroupHandler.writeGroup; ns controls whether the namespace
     * is written.
     */
    static void writeGroup(Group g, IndentedWriter iw, boolean ns) throws IOException {
        GroupHandler.writeGroup(g, iw, ns);
    }
}
