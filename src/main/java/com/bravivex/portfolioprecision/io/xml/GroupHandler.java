/*
 * Reads the ASSET_REF children of one GROUP element into the group that GroupsHandler hands over
 * through setGroup, and writes groups back out as GROUP or DYNAMIC_GROUP XML. Each reference is
 * looked up in the workspace. A known asset gets its text or weight composition at once, while an
 * unknown one is queued on the delayed processor with its raw value. When GROUP ends, the handler
 * resumes auto-notify, warns about empty groups, builds per-company groups from the CompanyID text
 * groups, and then runs delayed data and DAO processing. writeGroup mirrors the reader: it writes
 * the unit and flag attributes and one ASSET_REF per asset, sending dynamic groups to
 * writeDynamicGroup and skipping company groups.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Benchmark;
import com.bravivex.portfolioprecision.CompanyGroup;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.CompositeGroup;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.FutureGroup;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ITextGroup;
import com.bravivex.portfolioprecision.ScalableGroup;
import com.bravivex.portfolioprecision.TextGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler for {@link Group}s, {@link DynamicGroup}s
 * <p>Reads the contents of GROUP elements and writes GROUP and DYNAMIC_GROUP elements.
 */
class GroupHandler extends WorkspaceElementHandler {

     /** the group we are handling */
    Group group;
    /** composite assets are left out of the group */
    boolean removeComposites;

    /** Creates a new instance on top of <code>wh</code>. */
    GroupHandler(BaseHandler wh) {
        super(wh);
    }

    /**
     * Must be called before any ASSET_REF or GROUP end reaches this handler, because both paths
     * dereference group. rc set to true makes composite assets be skipped in weighted groups.
     */
    void setGroup(Group g, boolean rc) {
        this.group = g;
        this.removeComposites = rc;
    }
    
    void destroy() {
        super.resetHandler();
    }
    
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (qName.equals("ASSET_REF")) {
            String name = atts.getValue("name");
            String textComposition = atts.getValue("text");
            String composition = atts.getValue("weight");

            // The name is resolved through the asset map held in mapName. A null result means the
            // asset isn't in the workspace yet.
            Asset a = AssetSetSelectionHandler.getAsset(name, mapName, getWorkspace());

            if (a == null) {
                // An unresolved reference is queued under the group id with whichever value fits
                // the group type (text for text-unit groups, weight otherwise) and the
                // removeComposites flag. It can then be added once the asset exists.
                this.getDelayedProcessor().addDelayedGroups(group.getIdentity(), name, Group.isTextUnitGroup(group) ?
                                                            textComposition : composition, mapName, removeComposites);
            } else {
                try {
                    // Text groups store the raw text and never reach the composite check, so
                    // composite assets stay in text groups even when removeComposites is set.
                    if (Group.isTextUnitGroup(group)) {
                        ((ITextGroup) group).setComposition(a, textComposition);
                    } else if (removeComposites && a instanceof CompositeAsset) {
                        // composite assets are dropped
                    } else {
                        // NaN and infinite weights are rejected
                        Double weightComposition = Double.parseDouble(composition);
                        // For example, weight="NaN" parses to NaN and weight="1e400" overflows to
                        // Infinity. Both are logged and passed to handleRecoverableError instead
                        // of being stored.
                        if (weightComposition.isNaN() || weightComposition.isInfinite()) {
                            String errorMsg = "Dropping Group[" + group.getIdentity() + "] Asset[" + a.getIdentity() + "] because composition is invalid: " + weightComposition;
                            getLogger().info(errorMsg);
                            handleRecoverableError(errorMsg);
                        } else {
                            group.setComposition(a, weightComposition);
                        }
                    }
                } catch (NumberFormatException e) {
                    // Both an unparsable weight and a value the group refuses with
                    // IllegalArgumentException are reported through handleRecoverableError, not
                    // thrown from here.
                    handleRecoverableError("error adding asset : " + name + " " + e.getMessage());
                } catch (IllegalArgumentException e) {
                    handleRecoverableError("error adding asset : " + name + " " + e.getMessage());
                }
            }

        }
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (qName.equals("GROUP")) {
            // Pairs with the stopAutoNotify that GroupsHandler calls when GROUP starts.
            resumeAutoNotify();

            // An empty group is warned about only when no delayed references are queued for its
            // identity, since those may still fill it.
            if (group.getAssetCount() == 0 && ! getDelayedProcessor().getDelayedGroups().containsKey(group.getIdentity())) {
                handleWarning("group empty: " + group.getIdentity());
            }
            
            // Only text groups with identity CompanyID or market.CompanyID are fanned out. Each
            // asset's text composition names a company group, and the asset is added to it with
            // composition 1. When the workspace has no group of that name, a CompanyGroup is made
            // with that name, the source group's date and unit NUMBER. For example, an asset with
            // text X gets composition 1 in group X.
            if ((group.getIdentity().equals("CompanyID") || group.getIdentity().equals("market.CompanyID")) && (group instanceof TextGroup)) {
                TextGroup companyGp = (TextGroup) group;
                Set<Asset> assets = group.getAssets();
                Date gpDate = companyGp.getDate();
                Workspace ws = this.getWorkspace();
                for (Asset asset: assets) {
                    String companyinfo = companyGp.getTextComposition(asset);
                    Group indivCompGroup = ws.getGroup(companyinfo);
                    if (indivCompGroup == null) {
                        indivCompGroup = new CompanyGroup(ws, companyinfo, "Company group - "+companyinfo, gpDate, Unit.NUMBER);
                    } 
                    indivCompGroup.setComposition(asset, 1);
                }
            }


            // group is cleared after the reset, and delayed data and DAOs are processed only after
            // the group is complete.
            super.resetHandler();
            group = null;

            this.getDelayedProcessor().processDelayedDataOrDAOs(this);
        }
    }

    /**
     * Writes a Dynamic group to a Portfolio+ xml file
     * 
     * @param g
     *            Dynamic Group to write
     * @param iw
     *            Indented writer to write to
     * @param ns
     *            whether you want namespace written or not
     * @throws IOException
     */
    static void writeDynamicGroup(DynamicGroup g, IndentedWriter iw, boolean ns) throws IOException {
        iw.writeIndents();
        iw.write("<");
        iw.write("DYNAMIC_GROUP");
        if (ns) {
            WorkspaceWriter.writeNameSpace(iw);
        }
        WorkspaceWriter.writeIdentityAttributes("group-id", g, iw);
        WorkspaceWriter.writeAttribute("unit", g.getUnit().toString(), iw);
        // Dynamic groups flag is-benchmark through ScalableGroup, whereas writeGroup tests for
        // Benchmark.
        if (g instanceof ScalableGroup) {
            WorkspaceWriter.writeAttribute("is-benchmark", "true", iw);
        }
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);

        // The action is nested one level deeper. addIndent and removeIndent must stay paired so
        // that later siblings line up.
        iw.addIndent();
        ActionHandler.writeAction(g.getAction(), iw, ns);
        iw.removeIndent();
        iw.writeIndents();
        iw.write("</");
        iw.write("DYNAMIC_GROUP");
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);

    }

    /**
     * Writes a group to a Portfolio+ xml file
     * 
     * @param g
     *            Group to write
     * @param iw
     *            Indented writer to write to
     * @param ns
     *            whether you want namespace written or not
     * @throws IOException
     */
    static void writeGroup(Group g, IndentedWriter iw, boolean ns) throws IOException {
        if (g instanceof DynamicGroup) {
            writeDynamicGroup((DynamicGroup) g, iw, ns);
            return;
        }
        
        // Reading rebuilds company groups from the CompanyID text group in endElement, so only
        // that source group is written.
        if(g instanceof CompanyGroup) {
        	// company groups are not written
        	return;
        }
        
        // An empty group ends with "/>" and gets neither a body nor a closing tag. hasAssets
        // decides both the tag ending and whether the body is written.
        boolean hasAssets = g.getAssetCount() >0;

        iw.writeIndents();
        iw.write("<");
        iw.write("GROUP");
        if (ns) {
            WorkspaceWriter.writeNameSpace(iw);
        }
        WorkspaceWriter.writeIdentityAttributes("group-id", g, iw);
        WorkspaceWriter.writeAttribute("unit", g.getUnit().toString(), iw);
        if (g instanceof Benchmark) {
            WorkspaceWriter.writeAttribute("is-benchmark", "true", iw);
        }

        if (g instanceof FutureGroup) {
            WorkspaceWriter.writeAttribute("is-future", "true", iw);
            // Only the is-proxy flag is written, not the composite asset id. On reading, the flag
            // is passed to the FutureGroup constructor.
            String proxy = ((FutureGroup) g).getCompositeAssetId();
            if (proxy != null) {
                WorkspaceWriter.writeAttribute("is-proxy", "true", iw);
            }
        }
        if (g instanceof CompositeGroup) {
            WorkspaceWriter.writeAttribute("is-composite", "true", iw);
        }

        iw.write(hasAssets ? ">" : "/>");
        iw.write(WorkspaceWriter.NEWLINE);

        if (hasAssets) {
            iw.addIndent();
            for(Asset a : g.getAssets()) {
                iw.writeIndents();
                iw.write("<");
                iw.write("ASSET_REF");
                WorkspaceWriter.writeAttribute("name", a.getIdentity(), iw);

                // Mirrors startElement. Text-unit groups write a text attribute; other groups
                // write weight through Double.toString, for example 0.25 becomes "0.25", which
                // Double.parseDouble reads back to the same value.
                if (Group.isTextUnitGroup(g)) {
                    String compositionValue = ((ITextGroup) g).getTextComposition(a);
                    WorkspaceWriter.writeAttribute("text", compositionValue, iw);
                } else {
                    String compositionValue = Double.toString(g.getComposition(a));
                    WorkspaceWriter.writeAttribute("weight", compositionValue, iw);
                }

                iw.write("/>");
                iw.write(WorkspaceWriter.NEWLINE);
            }

            iw.removeIndent();
            iw.writeIndents();
            iw.write("</");
            iw.write("GROUP");
            iw.write(">");
            iw.write(WorkspaceWriter.NEWLINE);
        }

    }



}
