/*
 * Character writer for workspace XML that adds indentation and tracks which elements belong to
 * external data providers. Handlers' write methods call writeIndents, addIndent and removeIndent
 * around each tag to nest the output. When provider saving is on, isWriteElement, markElement and
 * isWriteProvider together decide for each element whether to write it inline, or to write its
 * provider reference instead. They share the per-provider set of marked elements as their state.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.bravivex.portfolioprecision.providers.Provider;
import com.bravivex.utilities.xml.Encode;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;

public class IndentedWriter extends OutputStreamWriter {
   /**
    * Defaults to UTF8 encoding and one space per indent level.
    */
   public IndentedWriter(OutputStream os) throws UnsupportedEncodingException {
      this(os, "UTF8", " ");
   }
   
   public IndentedWriter(OutputStream os, String encoding, String indent)
      throws UnsupportedEncodingException
   {
      // The stream is buffered, so written text reaches the underlying stream only on flush or
      // close.
      super(new BufferedOutputStream(os), encoding);
      indentation = indent;
      providers_ = new HashMap<Provider, HashSet<WorkspaceElement>>();
      saveProviders_ = false;
   }
   
   public void setIndentationActive(boolean b) { isIndentationActive = b; }
   
   public void addIndent() { ++indentCount; }
   
   /**
    * The level never drops below zero, so an unmatched removeIndent leaves it at zero.
    */
   public void removeIndent() {
      if (indentCount > 0)
	 --indentCount;
   }
   
   public void writeIndents() throws IOException {
      if (isIndentationActive) {
         for (int i = 0; i < indentCount; ++i)
            write(indentation);
      }
   }
   
   public void writeEncoded (String s) throws IOException {
      write(Encode.encodeXmlEntities(s));
   }

   /**
    * With provider saving on, an element is written inline unless its provider has an external
    * reference that is both saved and active. With saving off, or with no provider, the element is
    * always written.
    */
   boolean isWriteElement(Provider provider) {
      if (saveProviders_ && (provider != null)) {
         ExternalReference exref = provider.getExternalReference();
         return exref == null || !exref.isSaveReference() || !exref.isReferenceActive();
      }
      return true;
   }
   
   /**
    * Only providers with an external reference are tracked. Each marked element joins that
    * provider's set, and marking the same element twice keeps one entry.
    */
   void markElement(Provider provider, WorkspaceElement we) {
      if (provider == null || provider.getExternalReference() == null)
         return;
      HashSet<WorkspaceElement> hs = providers_.get(provider);
      if (hs == null) {
         hs = new HashSet<WorkspaceElement>();
         providers_.put(provider, hs);
      }
      hs.add(we);
   }   

   /**
    * Returns true only when provider saving is on and the provider's reference is saved. Then it
    * needs one of two cases: the reference is active and nothing is marked yet, or the marked
    * count equals the workspace's external elements for that provider. Example: with three
    * external elements and an inactive reference, it returns true once the third has been marked.
    */
   boolean isWriteProvider(Provider provider, Workspace ws) {
      if ((provider == null) || !saveProviders_)
         return false;
      ExternalReference exref = provider.getExternalReference();
      boolean sr = ((exref != null) && exref.isSaveReference());
      HashSet<WorkspaceElement> hs = providers_.get(provider);
      if (sr) {
         if (exref.isReferenceActive() && ((hs == null || hs.size() == 0)))
            return true;
         if ((hs == null ? 0 : hs.size()) == ws.getExternalElements(provider).size())
            return true;
      }
      return false;
   }
   
   boolean isSaveProviders() { return saveProviders_; }
   void setSaveProviders(boolean saveProviders) { saveProviders_ = saveProviders; }
   
   protected boolean isSaveStrategyWithReference() {
      return saveStrategyWithReference_;
   }
   
   public void setSaveStrategyWithReference(boolean saveStrategyWithReference) {
      saveStrategyWithReference_ = saveStrategyWithReference;
   }   
   
   boolean isParameterizeDateFields() {
      return isParameterizeDateFields;
   }
   void setParameterizeDateFields(boolean isParameterizeDateFields) {
      this.isParameterizeDateFields = isParameterizeDateFields;
   }
   
   private int indentCount = 0;
   private String indentation;
   private boolean isIndentationActive = true;
   private HashMap<Provider, HashSet<WorkspaceElement>> providers_;
   private boolean saveProviders_;
   private boolean saveStrategyWithReference_ = false;
   private boolean isParameterizeDateFields = false;
}
