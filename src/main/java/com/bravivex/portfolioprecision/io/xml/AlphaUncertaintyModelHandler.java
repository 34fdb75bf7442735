/*
 * Reads and writes the XML form of an alpha uncertainty model. While parsing, startElement
 * resolves each reference child by name against the workspace and stores its parsed uncertainty on
 * the model that the parent supplied. On the closing tag, endElement hands control back.
 * writeAlphaUncertaintyModel emits the same shape that startElement reads: a DEFAULT or
 * RISK_MODEL_REF child, then GROUP_REF, METAGROUP_REF and ASSET_REF children with name and
 * uncertainty attributes. Bad numbers and values the model rejects go to handleError, and unknown
 * names go to handleInvalidReference.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.AlphaUncertaintyModel;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.RiskModel;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Fills in the model set by the parent handler through setAlphaUncertaintyModel, which must be
 * called before any child element arrives, from the children of one ALPHA_UNCERTAINTY_MODEL
 * element.
 */
class AlphaUncertaintyModelHandler extends WorkspaceElementHandler {

  /**
   * Receives every value parsed by startElement; it stays null until setAlphaUncertaintyModel
   * runs.
   */
  private AlphaUncertaintyModel alphaUncertaintyModel_;
  
  private static final Logger LOG = Logger.getLogger(AlphaUncertaintyModelHandler.class);


  AlphaUncertaintyModelHandler(BaseHandler bh) {
    super(bh);
  }

  void setAlphaUncertaintyModel(AlphaUncertaintyModel aum) {
    alphaUncertaintyModel_ = aum;
  }

  /**
   * Only resets the handler; the model built so far is left as it is.
   */
  @Override
  void destroy() {
    resetHandler();
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    // The name is resolved among the workspace's risk models, and an unknown name is reported
    // through handleInvalidReference.
    if (qName.equals("RISK_MODEL_REF")) {
      String name = atts.getValue("name");
      RiskModel rm = super.getWorkspace().getRiskModel(name);
      if (rm == null) {
        handleInvalidReference("name", name);
      }
      alphaUncertaintyModel_.setRiskModel(rm);
    }

    // The attribute is parsed with Double.parseDouble, so "0.05" gives 0.05, while text such as
    // "abc" is reported as "error adding default uncertainty : " followed by the parser's message.
    if (qName.equals("DEFAULT")) {
      try {
        String value = atts.getValue("uncertainty");
        double d = Double.parseDouble(value);
        alphaUncertaintyModel_.setDefaultUncertainty(d);
      }
      catch (NumberFormatException e) {
        handleError("error adding default uncertainty : " + e.getMessage());
      }
    }

    // A group that cannot be found is reported and no uncertainty is parsed for it.
    if (qName.equals("GROUP_REF")) {
      String name = atts.getValue("name");
      Group g = super.getWorkspace().getGroup(name);
      if (g == null) {
        handleInvalidReference("name", name);
      }
      else {
        // NumberFormatException extends IllegalArgumentException, so its catch must come first for
        // this to compile. The second catch takes values that setGroupUncertainty rejects, and
        // both give the same message.
        try {
          String value = atts.getValue("uncertainty");
          double d = Double.parseDouble(value);
          alphaUncertaintyModel_.setGroupUncertainty(g, d);
        }
        catch (NumberFormatException e) {
          handleError("error adding group : " + name + " " + e.getMessage());
        }
        catch (IllegalArgumentException e) {
          handleError("error adding group : " + name + " " + e.getMessage());
        }
      }
    }

    if (qName.equals("METAGROUP_REF")) {
      String name = atts.getValue("name");
      // Metagroups are resolved through the workspace in the same way as groups, with the same
      // two-level error handling.
      Metagroup mg = super.getWorkspace().getMetagroup(name);
      if (mg == null) {
        handleInvalidReference("name", name);
      }
      else {
        try {
          double d = Double.parseDouble(atts.getValue("uncertainty"));
          alphaUncertaintyModel_.setMetagroupUncertainty(mg, d);
        }
        catch (NumberFormatException e) {
          handleError("error adding asset : " + name + " " + e.getMessage());
        }
        catch (IllegalArgumentException e) {
          handleError("error adding asset : " + name + " " + e.getMessage());
        }
      }
    }

    if (qName.equals("ASSET_REF")) {
      String name = atts.getValue("name");
      // Assets are found through the inherited getAsset helper rather than a direct workspace
      // lookup.
      Asset asset = getAsset(name);
      if (asset == null) {
        handleInvalidReference("name", name);
      }
      else {
        try {
          double d = Double.parseDouble(atts.getValue("uncertainty"));
          alphaUncertaintyModel_.setAssetUncertainty(asset, d);
        }
        catch (NumberFormatException e) {
          handleError("error adding asset : " + name + " " + e.getMessage());
        }
        catch (IllegalArgumentException e) {
          handleError("error adding asset : " + name + " " + e.getMessage());
        }
      }
    }
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    // Closing the model restores the auto-notify setting that the parent saved and paused when the
    // model opened, then hands control back.
    if (qName.equals("ALPHA_UNCERTAINTY_MODEL")) {
      resumeAutoNotify();
      super.resetHandler();
    }
  }

  /******************** Static Write methods ********************/

  static void writeAlphaUncertaintyModel(AlphaUncertaintyModel aum, IndentedWriter iw, boolean ns)
      throws IOException {
    // Reused for each group, metagroup and asset value in turn.
    double uncertainty = 0.0;

    // Writes indentation at the writer's current depth, so the element lines up with whatever
    // encloses it.
    iw.writeIndents();
    iw.write("<");
    iw.write("ALPHA_UNCERTAINTY_MODEL");
    // Only a standalone element declares the namespace. The collection writer passes false because
    // its wrapper sits inside the workspace document.
    if (ns) {
      WorkspaceWriter.writeNameSpace(iw);
    }
    WorkspaceWriter.writeIdentityAttributes("alpha-uncertainty-model-id", aum, iw);
    // The unit is written in its toString form.
    WorkspaceWriter.writeAttribute("unit", aum.getUnit().toString(), iw);
    iw.write(">");
    iw.write(WorkspaceWriter.NEWLINE);

    // Children are written one indent level deeper; removeIndent below restores the depth before
    // the closing tag.
    iw.addIndent();

    iw.writeIndents();
    // The opening bracket is written before the tag name, because the name depends on whether a
    // risk model is set.
    iw.write("<");
 
    // Exactly one of DEFAULT and RISK_MODEL_REF is written. When a risk model is set, the default
    // uncertainty is not saved; startElement accepts either form.
    RiskModel rm = aum.getRiskModel();
    if (rm == null) {
      iw.write("DEFAULT");
      WorkspaceWriter.writeAttribute("uncertainty", aum.getDefaultUncertainty(), iw);
    }
    else {
      iw.write("RISK_MODEL_REF");
      WorkspaceWriter.writeAttribute("name", rm.getIdentity(), iw);
    }
    iw.write("/>");
    iw.write(WorkspaceWriter.NEWLINE);
    
    // Written in the order groups, metagroups, then assets. Each reference carries the entity's
    // identity and its own uncertainty.
    for (Group g : aum.getGroups() ) {
      iw.writeIndents();
      iw.write("<");
      iw.write("GROUP_REF");
      WorkspaceWriter.writeAttribute("name", g.getIdentity(), iw);
      // The getter is asked for each group in the list, so every written group carries its own
      // stored value.
      uncertainty = aum.getGroupUncertainty(g);
      WorkspaceWriter.writeAttribute("uncertainty", uncertainty, iw);
      iw.write("/>");
      iw.write(WorkspaceWriter.NEWLINE);
    }

    for ( Metagroup memberMg  : aum.getMetagroups() ) {
      iw.writeIndents();
      iw.write("<");
      iw.write("METAGROUP_REF");
      WorkspaceWriter.writeAttribute("name", memberMg.getIdentity(), iw);
      uncertainty = aum.getMetagroupUncertainty( memberMg );
      WorkspaceWriter.writeAttribute("uncertainty", uncertainty, iw);
      iw.write("/>");
      iw.write(WorkspaceWriter.NEWLINE);
    }

    for (Asset asset : aum.getAssets()) {
      iw.writeIndents();
      iw.write("<");
      iw.write("ASSET_REF");
      WorkspaceWriter.writeAttribute("name", asset.getIdentity(), iw);
      uncertainty = aum.getAssetUncertainty(asset);
      WorkspaceWriter.writeAttribute("uncertainty", uncertainty, iw);
      iw.write("/>");
      iw.write(WorkspaceWriter.NEWLINE);
    }

    // Depth drops back to the opening tag's level, so the closing tag aligns with it.
    iw.removeIndent();
    iw.writeIndents();
    iw.write("</");
    iw.write("ALPHA_UNCERTAINTY_MODEL");
    iw.write(">");
    iw.write(WorkspaceWriter.NEWLINE);
  }
}
