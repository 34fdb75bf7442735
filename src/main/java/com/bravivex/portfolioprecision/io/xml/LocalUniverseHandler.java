/*
 * Loads and saves a strategy's local universe, a list of include and exclude actions on assets,
 * groups, metagroups and asset sets. The constructor takes the strategy's LocalUniverse and resets
 * it before any reference is read. Each reference start tag then resolves its name and applies the
 * include or exclude named by its action attribute. writeLocalUniverse wraps the universe's action
 * entries, written by SelectionSetHandler, in a LOCAL_UNIVERSE element.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.optimization.LocalUniverse;
import com.bravivex.portfolioprecision.optimization.Strategy;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class LocalUniverseHandler extends WorkspaceElementHandler {
   static final class Element {
      static final String LOCAL_UNIVERSE = "LOCAL_UNIVERSE";
      static final String ASSET_REF = "ASSET_REF";
      static final String SET_REF = "SET_REF";
      static final String GROUP_REF = "GROUP_REF";
      static final String METAGROUP_REF = "METAGROUP_REF";
      static final String ACCOUNT_REF = "ACCOUNT_REF";
      private Element() {
      }
   }
   
   static final class Attribute {
      static final String ACTION = "action";
      static final String NAME = "name";
      private Attribute() {
      }
   }
   
   LocalUniverseHandler(BaseHandler bh, Strategy st) {
      super(bh);
      localUniverse = st.getLocalUniverse();
      localUniverse.reset();
   }
   
   public void endElement (String namespaceURI, String localName,
                           String qName) {
      if (qName.equals(Element.LOCAL_UNIVERSE)) {
         super.resetHandler();
      }
   }


   /**
    * Resets this handler before passing destroy on to the parent handler.
    */
   void destroy() {
      super.resetHandler();
      getParentHandler().destroy();
   }
   
   /**
    * Matches the action without regard to case: "include" yields true and "exclude" yields false.
    * Null or any other word, such as "add", throws IllegalArgumentException, which every caller
    * catches and reports through handleError.
    */
   private boolean isActionInclude(String action) {
      boolean include = false;
      if (action == null)
         throw new IllegalArgumentException("null action specified");
      if (action.equalsIgnoreCase("include"))
         include = true;
      else if (!action.equalsIgnoreCase("exclude"))
         throw new IllegalArgumentException("invalid action specified: " +
                                            action);
      return include;
   }
   
   public void startElement (String namespaceURI, String localName,
                             String qName, Attributes atts)
      throws SAXException
   {
      // Each reference kind follows the same pattern: look up the name, report an invalid
      // reference if nothing is found, otherwise apply the action. An unresolved asset is reported
      // under the name attribute, while groups, metagroups and sets are reported under their
      // element names.
      if (qName.equals(Element.ASSET_REF)) {
         String name = atts.getValue(Attribute.NAME);
         // Assets resolve through the inherited getAsset, while the other kinds use direct
         // workspace lookups by name.
         Asset a = getAsset(name);
         if (a == null) {
            handleInvalidReference(Attribute.NAME, name);
         } else {
            try {
               if (isActionInclude(atts.getValue(Attribute.ACTION)))
                  localUniverse.includeAsset(a);
               else
                  localUniverse.excludeAsset(a);
            
            } catch (IllegalArgumentException e) {
               // A failure from the action check or from the universe's include or exclude call is
               // reported together with the reference name.
               handleError("error adding asset : " + name + " " +
                           e.getMessage());
            } 
         }
      } else if (qName.equals(Element.GROUP_REF)) {
         String name = atts.getValue(Attribute.NAME);
         Group g = super.getWorkspace().getGroup(name);
         if (g == null) {
            handleInvalidReference(Element.GROUP_REF, name);
         } else {
            try {
               if (isActionInclude(atts.getValue(Attribute.ACTION)))
                  localUniverse.includeGroup(g);
               else
                  localUniverse.excludeGroup(g);
            
            } catch (IllegalArgumentException e) {
               handleError("error adding group : " + name + " " +
                           e.getMessage());
            } 
         }
      } else if (qName.equals(Element.METAGROUP_REF)) {
         String name = atts.getValue(Attribute.NAME);
         Metagroup mg = super.getWorkspace().getMetagroup(name);
         if (mg == null) {
            handleInvalidReference(Element.METAGROUP_REF, name);
         } else {
            try {
               if (isActionInclude(atts.getValue(Attribute.ACTION)))
                  localUniverse.includeMetagroup(mg);
               else
                  localUniverse.excludeMetagroup(mg);
            
            } catch (IllegalArgumentException e) {
               handleError("error adding metagroup : " + name + " " +
                           e.getMessage());
            } 
         }
      } else if (qName.equals(Element.SET_REF)) {
         String name = atts.getValue(Attribute.NAME);
         AssetSet as = super.getWorkspace().getAssetSet(name);
         if (as == null) {
            handleInvalidReference(Element.SET_REF, name);
         } else {
            try {
               if (isActionInclude(atts.getValue(Attribute.ACTION)))
                  localUniverse.includeAssetSet(as);
               else
                  localUniverse.excludeAssetSet(as);
            } catch (IllegalArgumentException e) {
               handleError("error adding assetset : " + name + " " +
                           e.getMessage());
            }         
         }
      }
   }
   
   /**
    * The LOCAL_UNIVERSE tags are written even when there are no entries, unlike HOLDINGS and MAPS,
    * which collapse to a self-closing tag.
    */
   static void writeLocalUniverse(Strategy str, IndentedWriter iw)
      throws IOException
   {

      iw.writeIndents();
      iw.write("<");
      iw.write(Element.LOCAL_UNIVERSE);
      iw.write(">");
      iw.write(WorkspaceWriter.NEWLINE);                  
      iw.addIndent();
      
      SelectionSetHandler.writeEntries(str.getLocalUniverse().getActionEntries(),
                                       iw);  
      iw.removeIndent();
      iw.writeIndents();
      iw.write("</");
      iw.write(Element.LOCAL_UNIVERSE);
      iw.write(">");
      iw.write(WorkspaceWriter.NEWLINE);
   }
   
   
   private LocalUniverse localUniverse;
}
