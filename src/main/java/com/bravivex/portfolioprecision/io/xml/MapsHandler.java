/*
 * Parses the MAPS section and writes all of a workspace's maps back. Each MAP creates an AssetMap
 * and hands its contents to a MapHandler, while DAO_MAP elements go to a DAOHandler.
 * Auto-notification is stopped when a MAP starts and resumed when it ends. Delayed references are
 * processed at the end of each MAP and again at the end of MAPS. The mapOk flag, cleared by
 * destroy, causes the next start tag to be skipped.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.utilities.xml.Encode;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class MapsHandler extends WorkspaceElementHandler {
   MapsHandler(BaseHandler wh) {
      super(wh);
      mapHandler = new MapHandler(this);
      mapDao = new DAOHandler(this, "DAO_MAP");
   }
   
   public void destroy() {
      mapOk = false;
   }
   
   public void startElement (String namespaceURI, String localName,
                             String qName, Attributes atts)
      throws SAXException
   {
      if (mapOk) {
         if (qName.equals("MAP")) {
            stopAutoNotify();
            mapHandler.setOriginalAutoNotify(originalNotify_);
            String mapId = atts.getValue("map-id");
            Date d = Encode.getXmlDate(atts.getValue("date"));
            mapHandler.setErrorBehavior(atts);
            // A map-id already in the workspace is reported as a non-unique identifier. No map is
            // created, and the content handler is not switched.
            if (super.getWorkspace().getAssetMap(mapId) != null)
               handleNonUniqueIdentifier("map-id", mapId);
            else {
               // Boolean.valueOf yields true only for "true" in any letter case, so a missing
               // attribute gives false.
               boolean u = Boolean.valueOf(atts.getValue("is-unique")).booleanValue();
               try {
                  AssetMap am = new AssetMap(super.getWorkspace(),
                                             mapId,
                                             atts.getValue("desc"),
                                             u, d);
                  // The new map is registered as a created object before any of its entries are
                  // parsed.
                  addCreatedObject(am);
                  mapHandler.setAssetMap(am);
                  setContentHandler(mapHandler);
               } catch (IllegalArgumentException e) {
                  handleError("can't create map : " + mapId + " " +
                              e.getMessage());
               }
            }
         } else if (qName.equals("DAO_MAP")) {
            try {
               // The DAO's class comes from the object-id attribute. If setClassName rejects it,
               // the error is reported and the content handler is not switched.
               mapDao.setClassName(atts.getValue("object-id"));
               setContentHandler(mapDao);
            } catch (IllegalArgumentException e) {
               handleError("can't create map dao: "+e.getMessage());
            } 
         }
      } else {
         // the handler was destroyed after a failure; skip this element
         // and resume normal parsing afterwards
         mapOk = true;
      }
      
   }
   
   public void endElement(String namespaceURI, String localName,
                          String qName) throws SAXException {
      if (qName.equals("MAP")) {
         getDelayedProcessor().processDelayedDataOrDAOs(this);
         resumeAutoNotify();
      }
      if (qName.equals("MAPS")) {
         getDelayedProcessor().processDelayedDataOrDAOs(this);
         super.resetHandler();
      }
   }   
   
   /**
    * A workspace with no maps writes a self-closing MAPS tag. Otherwise each map goes through
    * writeMap without its own namespace declaration.
    */
   static void writeMaps(Workspace ws, IndentedWriter iw) throws IOException {
      
      Collection<AssetMap> maps = ws.getAssetMaps();
      if (!maps.isEmpty()) {
         iw.writeIndents();
         iw.write("<");
         iw.write("MAPS");
         iw.write(">");
         iw.write(WorkspaceWriter.NEWLINE);
         
         iw.addIndent();
         for (AssetMap am : maps)
            writeMap(am, ws, iw, false);
         iw.removeIndent();
         iw.writeIndents();
         iw.write("</");
         iw.write("MAPS");
         iw.write(">");
         iw.write(WorkspaceWriter.NEWLINE);
      } else {
         iw.writeIndents();
         iw.write("<");
         iw.write("MAPS");
         iw.write("/>");
         iw.write(WorkspaceWriter.NEWLINE);
      }
   }
   
   /**
    * Example with provider saving on and a provider whose reference is saved and active:
    * isWriteElement is false, so the map body is skipped. isWriteProvider is true because nothing
    * is marked yet, so one DAO_MAP is written and the map is marked. Without a provider, the map
    * is written inline and never marked.
    */
   static void writeMap(AssetMap am, Workspace ws, IndentedWriter iw, boolean ns)
   	 throws IOException {
      DataProvider provider = DaoHelper.getDataProvider(am);
      if (iw.isWriteElement(provider)) {
         MapHandler.writeMap(am, iw, ns);
         iw.markElement(provider, am);
      }
      if (iw.isWriteProvider(provider, ws)) {
         WorkspaceWriter.writeElementProvider("DAO_MAP", provider, ws, iw);
         iw.markElement(provider, am);
      }
   }     
   
   private MapHandler mapHandler;
   private DAOHandler mapDao;
   private boolean mapOk = true;
}
