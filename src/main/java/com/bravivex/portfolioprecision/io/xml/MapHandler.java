/*
 * Fills one asset map from the ASSET_REF children of a MAP element, and writes a map back in that
 * form. setAssetMap must be called before parsing starts, because startElement adds each resolved
 * asset's mapping value to that map. Assets not yet in the workspace are queued with the delayed
 * processor under the map's identity. Those queued items are processed for this handler when MAP
 * closes.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;

import java.io.IOException;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class MapHandler extends WorkspaceElementHandler {  
   MapHandler(BaseHandler wh) {
      super(wh);
   }
   
   void setAssetMap(AssetMap am) {
      assetMap = am; 
   }
   
   public void startElement (String namespaceURI, String localName,
                             String qName, Attributes atts)
      throws SAXException
   {
      if (qName.equals("ASSET_REF")) {
         String name = atts.getValue("name");
         String value = atts.getValue("value");
         Asset a = super.getWorkspace().findAsset(name);
         if (a == null) {
            getDelayedProcessor().addDelayedAssetMaps(assetMap.getIdentity(), name, value);
         } else {
            try {
               // A mapping the map rejects is reported as a recoverable error that names the
               // asset.
               assetMap.addAssetMapping(a, value);
            } catch (IllegalArgumentException e) {
               handleRecoverableError("error adding asset : " + name + " " +
               e.getMessage());
            }
         }
      }
      
   }

    void destroy() {
    	this.resetHandler();
    }

   public void endElement (String namespaceURI, String localName,
                           String qName) throws SAXException {
      if (qName.equals("MAP")) {
         getDelayedProcessor().processDelayedDataOrDAOs(this);
         // Resumes the automatic notification that MapsHandler stopped when this MAP began.
         resumeAutoNotify();
         super.resetHandler();
      }
   }
   
  
   
   /**
    * ns adds the namespace declaration to the MAP tag. An asset with several mappings gets one
    * ASSET_REF per mapping, so an asset mapped to two values writes two lines with the same name.
    */
   static void writeMap(AssetMap am, IndentedWriter iw, boolean ns)
      throws IOException
   {

      
      iw.writeIndents();
      iw.write("<");
      iw.write("MAP");
      if (ns)
      	WorkspaceWriter.writeNameSpace(iw); 
      WorkspaceWriter.writeIdentityAttributes("map-id", am, iw);
      WorkspaceWriter.writeAttribute("is-unique", am.isUniqueMapping(), iw);
      iw.write(">");
      iw.write(WorkspaceWriter.NEWLINE);
      iw.addIndent();
      
      Collection <Asset> assets = am.getAssets();
      
      for (Asset a : assets) {
         String[] mappings = am.getAssetMappings(a);
         
         for (String mapping : mappings) {
            iw.writeIndents();
            iw.write("<");
            iw.write("ASSET_REF");
            WorkspaceWriter.writeAttribute("name", a.getIdentity(), iw);
            WorkspaceWriter.writeAttribute("value", mapping, iw);
            iw.write("/>");
            iw.write(WorkspaceWriter.NEWLINE);                     
         }
      }
      
      iw.removeIndent();
      
      iw.writeIndents();
      iw.write("</");
      iw.write("MAP");
      iw.write(">");
      iw.write(WorkspaceWriter.NEWLINE);   
   }   
   private AssetMap assetMap;
}
