/*
 * Reads and writes the alpha uncertainty models section of a workspace XML document. While
 * parsing, each ALPHA_UNCERTAINTY_MODEL start tag creates a model on the workspace and passes SAX
 * events to a per-model child handler. ALPHA_UNCERTAINTY_DAO tags go to a DAO handler, and the
 * closing ALPHA_UNCERTAINTY_MODELS tag returns control through resetHandler. Auto notification is
 * stopped at each model's start tag and resumed at its end tag.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.AlphaUncertaintyModel;
import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.xml.Encode;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class AlphaUncertaintyModelsHandler extends WorkspaceElementHandler {

  /**
   * Child handler reused for every model element; it gets the model, error behavior and saved
   * notify state before it takes over SAX events.
   */
  private AlphaUncertaintyModelHandler alphaUncertaintyModelHandler_;
  private DAOHandler alphauncertaintymodelDao;
  /**
   * Cleared by destroy. While false, the next start tag is skipped and only sets the flag again,
   * so one element after a destroy is ignored.
   */
  private boolean aumOk = true;

  AlphaUncertaintyModelsHandler(BaseHandler bh) {
    super(bh);
    alphaUncertaintyModelHandler_ = new AlphaUncertaintyModelHandler(this);
    alphauncertaintymodelDao = new DAOHandler(this, "ALPHA_UNCERTAINTY_DAO");
  }

  @Override
  public void destroy() {
    aumOk = false;
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
      throws SAXException {
    if (aumOk) {
      if (qName.equals("ALPHA_UNCERTAINTY_MODEL")) {
        // Notification stays off until the matching end tag in endElement; the child handler is
        // given the state saved before it was stopped.
        stopAutoNotify();
        alphaUncertaintyModelHandler_.setOriginalAutoNotify(originalNotify_);

        String aumId = atts.getValue("alpha-uncertainty-model-id");
        alphaUncertaintyModelHandler_.setErrorBehavior(atts);

        // A model is built only when setAssetMapRequired accepts the use-map value, and a
        // duplicate id is reported instead of replacing the existing model.
        if (alphaUncertaintyModelHandler_.setAssetMapRequired(atts.getValue("use-map"))) {
          if (getWorkspace().getAlphaUncertaintyModel(aumId) != null) {
            handleNonUniqueIdentifier("alpha-uncertainty-model-id", aumId);
          }
          else {
            String desc = atts.getValue("desc");
            Date d = Encode.getXmlDate(atts.getValue("date"));
            String unit = atts.getValue("unit");
            // An IllegalArgumentException from building the model or its unit is reported through
            // handleError, and the child handler is then not installed.
            try {
  
              alphaUncertaintyModelHandler_.setAlphaUncertaintyModel(new AlphaUncertaintyModel(super
                .getWorkspace(), aumId, desc, d, Unit.valueOf(unit)));
              setContentHandler(alphaUncertaintyModelHandler_);
            }
            catch (IllegalArgumentException e) {
              handleError("can't create alpha uncertainty model : " + e.getMessage());
            }
          }
        }
      }
      else if (qName.equals("ALPHA_UNCERTAINTY_DAO")) {
        try {
          alphauncertaintymodelDao.setClassName(atts.getValue("object-id"));
          setContentHandler(alphauncertaintymodelDao);
        }
        catch (IllegalArgumentException e) {
          handleError("can't create alpha uncertainty model dao: " + e.getMessage());
        }
      }
    }
    else {
      aumOk = true;
    }
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName) {
    if (qName.equals("ALPHA_UNCERTAINTY_MODEL")) {
      resumeAutoNotify();
    }
    if (qName.equals("ALPHA_UNCERTAINTY_MODELS")) {
      super.resetHandler();
    }
  }

  /******************** Static Write methods ********************/

  static void writeAUModel(AlphaUncertaintyModel aum, IndentedWriter iw, boolean ns)
      throws IOException {
    AlphaUncertaintyModelHandler.writeAlphaUncertaintyModel(aum, iw, ns);
  }

  /**
   * Writes nothing when the workspace has no models; otherwise wraps them in an indented
   * ALPHA_UNCERTAINTY_MODELS element.
   */
  static void writeAUModels(Workspace ws, IndentedWriter iw) throws IOException {
    Collection<AlphaUncertaintyModel> aums = ws.getAlphaUncertaintyModels();
  
    if (!aums.isEmpty()) {
      iw.writeIndents();
      iw.write("<");
      iw.write("ALPHA_UNCERTAINTY_MODELS");
      iw.write(">");
      iw.write(WorkspaceWriter.NEWLINE);
      iw.addIndent();
      for (AlphaUncertaintyModel aum : aums) {
        if (aum instanceof InternalRef) {
          continue;
        }
        DataProvider provider = DaoHelper.getDataProvider(aum);
        // The writer decides per provider whether to write the model itself and, separately, its
        // DAO provider element; each write is recorded with markElement.
        if (iw.isWriteElement(provider)) {
          AlphaUncertaintyModelHandler.writeAlphaUncertaintyModel(aum, iw, false);
          iw.markElement(provider, aum);
        }
        if (iw.isWriteProvider(provider, ws)) {
          WorkspaceWriter.writeElementProvider("ALPHA_UNCERTAINTY_DAO", provider, ws, iw);
          iw.markElement(provider, aum);
        }
      }
      iw.removeIndent();
      iw.writeIndents();
      iw.write("</");
      iw.write("ALPHA_UNCERTAINTY_MODELS");
      iw.write(">");
      iw.write(WorkspaceWriter.NEWLINE);
    }
  }
}
