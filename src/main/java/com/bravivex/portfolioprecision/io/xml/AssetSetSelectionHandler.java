/*
 * Collects the include and exclude references inside a SET element and applies them to an asset
 * set when the element closes. startElement records each reference tag as an AssetSetSelection
 * without resolving it. At the SET end tag, the list is either left to the delayed processor or
 * resolved at once by processEntries, which looks up each name in the workspace and calls the
 * matching include or exclude method. setSelectionSet must be called before a set is parsed, since
 * it creates the list that startElement appends to. writeEntries produces the same reference tags
 * from an action set's entries.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.ActionSet;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.SelectionSet;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class AssetSetSelectionHandler extends WorkspaceElementHandler {

  private SelectionSet selectionSet;
  private String id;
  /**
   * Entries in document order; null outside a SET element, since endElement clears it.
   */
  private List<AssetSetSelection> actionEntries;

  /**
   * One unresolved reference: the element kind plus the name and action text as read from the
   * attributes, either of which may be null.
   */
  static class AssetSetSelection {
    private Workspace.ElementType eleType;
    private String name;
    private String action;

    public AssetSetSelection(Workspace.ElementType eleType, String name, String action) {
      this.eleType = eleType;
      this.name = name;
      this.action = action;
    }
    
    public Workspace.ElementType getElementType() {
      return this.eleType;
    }
    
    public String getName() {
      return this.name;
    }
    
    public String getAction() {
      return this.action;
    }
    
  }

  AssetSetSelectionHandler(BaseHandler wh, String elementName) {
    super(wh);
  }

  void setSelectionSet(SelectionSet as, String id) {
    selectionSet = as;
    this.id = id;
    actionEntries = Lists.newArrayList();
  }

  /**
   * Compares without regard to case: "Include" gives true, "EXCLUDE" gives false, and other text
   * such as "keep" or a null action throws IllegalArgumentException.
   */
  static boolean isActionInclude(String action) {
    boolean include = false;

    if (action == null) {
      throw new IllegalArgumentException("null action specified");
    }

    if (action.equalsIgnoreCase("include")) {
      include = true;
    }
    else if (!action.equalsIgnoreCase("exclude")) {
      throw new IllegalArgumentException("invalid action specified: " + action);
    }

    return include;
  }

  static void processEntries(String setId, List<AssetSetSelection> entries, String mapName,
      Workspace ws, BaseHandler bh) throws SAXException {
    // A null list means there is nothing to apply.
    if (entries == null)
      return;

    // The target set is looked up once by setId; a name that resolves to nothing is reported as an
    // invalid reference and skipped without stopping the loop.
    AssetSet assetSet = ws.getAssetSet(setId);
    for (AssetSetSelection entry : entries) {
      String name = entry.getName();
      try {

        if (entry.getElementType().equals(Workspace.ElementType.ASSET)) {
          Asset a = getAsset(name, mapName, ws);
          if (a == null) {
            bh.handleInvalidReference("name", name);
            continue;
          }
          if (isActionInclude(entry.getAction())) {
            assetSet.includeAsset(a);
          }
          else {
            assetSet.excludeAsset(a);
          }
        }
        else if (entry.getElementType().equals(Workspace.ElementType.GROUP)) {
          Group g = ws.getGroup(name);
          if (g == null) {
            bh.handleInvalidReference("name", name);
            continue;
          }
          if (isActionInclude(entry.getAction())) {
            assetSet.includeGroup(g);
          }
          else {
            assetSet.excludeGroup(g);
          }
        }
        else if (entry.getElementType().equals(Workspace.ElementType.METAGROUP)) {
          Metagroup mg = ws.getMetagroup(name);
          if (mg == null) {
            bh.handleInvalidReference("name", name);
            continue;
          }
          if (isActionInclude(entry.getAction())) {
            assetSet.includeMetagroup(mg);
          }
          else {
            assetSet.excludeMetagroup(mg);
          }
        }
        else if (entry.getElementType().equals(Workspace.ElementType.SET)) {
          AssetSet set = ws.getAssetSet(name);
          if (set == null) {
            bh.handleInvalidReference("name", name);
            continue;
          }
          if (isActionInclude(entry.getAction())) {
            assetSet.includeAssetSet(set);
          }
          else {
            assetSet.excludeAssetSet(set);
          }
        }
        else if (entry.getElementType().equals(Workspace.ElementType.ACCOUNT)) {
          Account account = ws.getAccount(name);
          if (account == null) {
            bh.handleInvalidReference("name", name);
            continue;
          }
          if (isActionInclude(entry.getAction())) {
            assetSet.includeAccount(account);
          }
          else {
            assetSet.excludeAccount(account);
          }
        }
      }
      catch (IllegalArgumentException e) {
        // A bad action or a rejected include or exclude is reported per entry, for example "error
        // adding group : G1 invalid action specified: keep", and the loop goes on.
        bh.handleError(String.format("error adding %s : %s %s", entry.getElementType().toString().toLowerCase(), name, e.getMessage()));
      }
    }
  }

  static final Asset getAsset(String id, String mapName, Workspace ws) {
    Asset a = null;
    // With no map name, the asset is found by id alone; with a map name the workspace does not
    // know, null is returned, so the caller reports an invalid reference.
    AssetMap assetMap = mapName != null ? ws.getAssetMap(mapName) : null;

    if (mapName == null) {
      a = ws.findAsset(id);
    }
    else if (assetMap != null) {
      a = ws.findAsset(id, assetMap);
    }

    return a;
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
      throws SAXException {
    // Attributes are stored unchecked and other tag names are ignored; validation happens when the
    // entries are processed.
    String action = atts.getValue("action");
    String name = atts.getValue("name");
    if (qName.equals("ASSET_REF")) {
      actionEntries.add(new AssetSetSelection(Workspace.ElementType.ASSET, name, action));
    }
    else if (qName.equals("GROUP_REF")) {
      actionEntries.add(new AssetSetSelection(Workspace.ElementType.GROUP, name, action));
    }
    else if (qName.equals("METAGROUP_REF")) {
      actionEntries.add(new AssetSetSelection(Workspace.ElementType.METAGROUP, name, action));
    }
    else if (qName.equals("SET_REF")) {
      actionEntries.add(new AssetSetSelection(Workspace.ElementType.SET, name, action));
    }
    else if (qName.equals("ACCOUNT_REF")) {
      actionEntries.add(new AssetSetSelection(Workspace.ElementType.ACCOUNT, name, action));
    }
  }

  @Override
  void destroy() {
    // Only a set under construction is passed to destroyElement and destroyed; the handler is
    // reset either way.
    if (selectionSet != null) {
      destroyElement(id);
      selectionSet.destroy();
    }
    resetHandler();
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    if (qName.equals("SET")) {
      // When the delayed processor keeps the entries, processing and the empty-set warning are
      // deferred; otherwise the entries are applied now, and a set left with zero entries draws a
      // warning.
      if (!getDelayedProcessor().isAssetSetDelayed(id, actionEntries, mapName)) {
        processEntries(id, actionEntries, mapName, this.getWorkspace(), this);
        if (selectionSet != null && selectionSet.getActionEntries().size() == 0) {
          handleWarning("Set \"" + id + "\" has no entries");
        }
      }

      // Runs whether or not processing was deferred, then clears per-set state so a stale set is
      // not reused.
      resumeAutoNotify();
      selectionSet = null;
      actionEntries = null;
      super.resetHandler();
    }
  }

  /******************** Static Write methods ********************/

  static void writeEntries(List<ActionSet.Entry> entries, IndentedWriter iw) throws IOException {
    // Each entry becomes one self-closing tag named by the element's type, with its identity as
    // name and include or exclude as action.
    for (ActionSet.Entry entry : entries) {
      WorkspaceElement wse = entry.getElement();
      iw.writeIndents();
      iw.write("<");
      if (wse instanceof Group) {
        iw.write("GROUP_REF");
      }
      else if (wse instanceof Asset) {
        iw.write("ASSET_REF");
      }
      else if (wse instanceof Metagroup) {
        iw.write("METAGROUP_REF");
      }
      else if (wse instanceof AssetSet) {
        iw.write("SET_REF");
      }
      else if (wse instanceof RiskModel) {
        iw.write("RISK_MODEL_REF");
      }
      else if (wse instanceof Account) {
        iw.write("ACCOUNT_REF");
      }
      WorkspaceWriter.writeAttribute("name", wse.getIdentity(), iw);
      WorkspaceWriter.writeAttribute("action", entry.isInclude() ? "include" : "exclude", iw);
      iw.write("/>");
      iw.write(WorkspaceWriter.NEWLINE);
    }
  }

  /**
   * Returns the live list, or null outside a SET element.
   */
  public List<AssetSetSelection> getActionEntries() {
    return actionEntries;
  }
}
