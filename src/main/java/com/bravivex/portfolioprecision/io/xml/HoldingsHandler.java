/*
 * Reads a HOLDINGS element's ASSET_REF children into a list of asset values, and writes that list
 * back in the same shape. The constructor wraps the still-empty list in a NontaxableHoldings.
 * startElement appends one AssetValue per resolved ASSET_REF, and endElement rebuilds the holdings
 * from the filled list when HOLDINGS closes. A name the workspace can't resolve is queued with the
 * delayed processor when the holdings come from an account, and is reported as an invalid
 * reference otherwise. writeHoldings emits the name and value attributes that startElement reads.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.NontaxableHoldings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class HoldingsHandler extends WorkspaceElementHandler
{
   // true if these holdings are initialized from an account
   private boolean initializedFromAccount = false;
   private String accountName;
   boolean isInitializedFromAccount() {
      return initializedFromAccount;
   }
   
   /**
    * The holdings start out wrapping the empty list, so getHoldings returns an object even before
    * any element is parsed. accountName is only used to key deferred lookups when
    * initializedFromAccount is true.
    */
   HoldingsHandler(BaseHandler bh, boolean initializedFromAccount, String accountName) {
      super(bh);
      assetValueList_ = new ArrayList<AssetValue> ();
      holdings_ = new NontaxableHoldings(assetValueList_);
      this.initializedFromAccount = initializedFromAccount;
      this.accountName = accountName;
   }
      
   void destroy() {
      getParentHandler().destroy();
   }
   
   /**
    * Invalid references met by this handler are reported at ERROR level by default.
    */
   BaseHandler.OnInvalidReference getDefaultOnInvalidReference() {
      return BaseHandler.OnInvalidReference.ERROR;
   }

   public void startElement(String namespaceURI, String localName,
                            String qName, Attributes atts)
      throws SAXException
   {
      if (qName.equals(Element.ASSET_REF)) {
         String name = atts.getValue(Attribute.NAME);
         String assetValue = atts.getValue("value");
         if(isDebug())
           getClassLogger().debug("finding asset: " + name);
        
         // skip unresolved composite assets
         if (this.getCompositeProcessor().getRejectedCompositeAssets().contains(name))
        	 return;

         Asset a = AssetSetSelectionHandler.getAsset(name, mapName,super.getWorkspace());
         if (a == null) {
            // For account holdings a missing asset is not yet an error. The account name, asset
            // name, raw value text and map name are queued so the reference can be resolved later,
            // and the trailing nulls fill parameters this call leaves unused.
            if (initializedFromAccount){
               this.getDelayedProcessor().addDelayedAccounts(this.accountName, name, assetValue, this.mapName, null, null, null, null, null);
            } else {
               handleInvalidReference(Attribute.NAME, name);
            }
         } else {
            try {
               // The value attribute is parsed as a double. A malformed number such as "1,5" is
               // reported as a recoverable error, and no AssetValue is added for that asset.
               double d = (Double.parseDouble(assetValue));
               assetValueList_.add(new AssetValue(a, d));
            } catch (NumberFormatException e) {
               handleRecoverableError(e.getMessage());
            } catch (IllegalArgumentException e) {
               handleRecoverableError(e.getMessage());
            }
         }
      } 
   }
   
   public void endElement(String namespaceURI, String localName,
                          String qName)
   {
      if (qName.equals(Element.HOLDINGS)) {
         // Rebuilding here gives holdings over the complete list, so getHoldings should be read
         // after HOLDINGS has closed.
         holdings_ = new NontaxableHoldings(assetValueList_);
         resetHandler();         
      }
   }
   
   static final class Attribute {
      static final String NAME = "name";
      static final String SHARES = "shares";
      private Attribute() {
      }
   }
   static final class Element {
      static final String HOLDINGS = "HOLDINGS";
      static final String ASSET_REF = "ASSET_REF";
      private Element() {
      }
   }


   /**
    * Empty holdings are written as a self-closing HOLDINGS tag. Otherwise each asset value gets
    * one ASSET_REF, indented one level inside the open and close tags; for example, two assets
    * give an open tag, two ASSET_REF lines and a close tag.
    */
   static void writeHoldings(com.bravivex.portfolioprecision.Holdings h,
                             IndentedWriter iw)
      throws IOException
   {
      Collection<com.bravivex.portfolioprecision.AssetValue> holdings = h.getHoldings();
      if (!holdings.isEmpty()) {
         iw.writeIndents();
         iw.write("<");
         iw.write(Element.HOLDINGS);
         iw.write(">");
         iw.write(WorkspaceWriter.NEWLINE);
         iw.addIndent();
         
         for (com.bravivex.portfolioprecision.AssetValue av : holdings) {
            iw.writeIndents();
            iw.write("<");
            iw.write(Element.ASSET_REF);
            WorkspaceWriter.writeAttribute(Attribute.NAME,
                                            av.getAsset().getIdentity(), iw);
            WorkspaceWriter.writeAttribute("value",
                                             av.getValue(), iw);
            iw.write("/>");
            iw.write(WorkspaceWriter.NEWLINE);
         }
         iw.removeIndent();
         iw.writeIndents();
         iw.write("</");
         iw.write(Element.HOLDINGS);
         iw.write(">");
         iw.write(WorkspaceWriter.NEWLINE);
      } else {
         iw.writeIndents();
         iw.write("<");
         iw.write(Element.HOLDINGS);
         iw.write("/>");
         iw.write(WorkspaceWriter.NEWLINE);
      }
   }
   
   private List<AssetValue> assetValueList_;
   private Holdings holdings_;
   
   public Holdings getHoldings() { return holdings_; }
}
