/*
 * Rejects alphas-from-sorts content: any model or DAO tag in that section stops loading with a
 * fatal error, and the section's closing tag hands control back through resetHandler.
 */
package com.bravivex.portfolioprecision.io.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Rejects workspaces that contain alphas-from-sorts models.
 */
class AlphasFromSortsModelsHandler extends WorkspaceElementHandler {
  
  AlphasFromSortsModelsHandler(BaseHandler wh) {
    super(wh);
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
      throws SAXException {
    // Other tags inside the section are ignored.
    if (qName.equals("ALPHASFROMSORTS_MODEL") || qName.equals("ALPHASFROMSORTS_MODEL_DAO")) {
      handleFatalError("Cannot open workspace with ALPHAS_FROM_SORTS tag. Please remove the tag for successful opening of the workspace");
    }
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName) {
    if (qName.equals("ALPHASFROMSORTS_MODELS")) {
      super.resetHandler();
    }
  }
}
