/*
 * Reads and writes the SETS section of a workspace XML document. On input, each SET start tag
 * creates an AssetSet, records it as a created object and switches the reader to a selection
 * handler for that set's entries, while DAO_SET switches to a DAO handler. At the closing SETS tag
 * the delayed processor handles the sets before control returns to the parent handler. On output,
 * writeAssetsets writes each eligible set through writeAssetSet and may add a DAO_SET element for
 * its provider.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.GoldmanSachsShortfallAssetSet;
import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.RiskAssetSet;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dbdao.DatabaseProviderDAO;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.bravivex.utilities.xml.Encode;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class AssetSetsHandler extends WorkspaceElementHandler {

	private AssetSetSelectionHandler assetset;
	private DAOHandler assetsetDao;
	/**
	 * Cleared by destroy, which handleError calls unless the error action is ABORT or skipDestroy
	 * is set.
	 */
	private boolean assetSetOk = true;
	
	AssetSetsHandler(BaseHandler wh) {
		super(wh);
		assetset = new AssetSetSelectionHandler(this, "SET");
		assetsetDao = new DAOHandler(this, "DAO_SET");
	}

	void destroy() {
		assetSetOk = false;
	}

	@Override
	OnInvalidReference getDefaultOnInvalidReference() {
		return OnInvalidReference.ERROR;
	}

	public void startElement(String namespaceURI, String localName, String qName,
			Attributes atts) throws SAXException {

		// While assetSetOk is false, one start element is ignored and the flag is set back to
		// true, so a failed SET or DAO_SET skips exactly one following element.
		if(assetSetOk) {
			if (qName.equals("SET")) {
				stopAutoNotify();
				assetset.setOriginalAutoNotify(originalNotify_);
				final String setId = atts.getValue("set-id");
				// A duplicate set-id is reported with skipDestroy true, so assetSetOk stays true
				// and no element is skipped.
				if(getWorkspace().getAssetSet(setId) != null) {
					handleNonUniqueIdentifier("set-id", setId);
				} else {
					final String desc = atts.getValue("desc"); 
					final Date d = Encode.getXmlDate(atts.getValue("date"));
					assetset.setErrorBehavior(atts);
					assetset.setAssetMap(atts.getValue("use-map"));
					
					try {
						// let's create the assetset here
						final AssetSet as = new AssetSet(super.getWorkspace(), setId, desc, d);
						
						// don't notify that we created assetset until the data is read
						addCreatedObject(as);
						// The set is handed to the child handler before the reader is switched to
						// it.
						assetset.setSelectionSet(as, setId);
						setContentHandler(assetset);
					} catch (IllegalArgumentException e) {
						handleError("can't create assetset : " + e.getMessage());
					}
				}
			} else if (qName.equals("DAO_SET")) {
				try {
					assetsetDao.setClassName(atts.getValue("object-id"));
					setContentHandler(assetsetDao);
				} catch (IllegalArgumentException e) {
					handleError("can't create assetset dao : " + e.getMessage());
				}
			} 
		} else assetSetOk = true;
	}
	
	public void endElement(String namespaceURI, String localName, String qName)
	throws SAXException {
		if (qName.equals("SET")) {
			resumeAutoNotify();
		}
		
		// processDelayedAssetSets must run before resetHandler, because resetHandler moves this
		// handler's created objects to the parent and clears its own list.
		if (qName.equals("SETS")) {
			// now okay to remove createdObjects reference
			getDelayedProcessor().processDelayedAssetSets(this);
			resetHandler();
		}
	}
	
	static void writeAssetsets(Workspace ws, IndentedWriter iw) throws IOException {
		Collection<AssetSet> ass = ws.getAssetSets();
		
		// An empty collection gives a self-closing SETS tag. A non-empty one whose sets are all
		// filtered out below still gives an open and close pair.
		if(ass.size() == 0) {
			iw.writeIndents();
			iw.write("<");
			iw.write("SETS");
			iw.write("/>");
			iw.write(WorkspaceWriter.NEWLINE);
		} else {
			iw.writeIndents();
			iw.write("<");
			iw.write("SETS");
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
			iw.addIndent();
			for (AssetSet as : ass) {
				// Internal references, the master, composites and non-cash sets, and risk or
				// shortfall sets are never written.
				if(!(as instanceof InternalRef)
						&& as != ws.getMasterSet()
						&& as != ws.getCompositesSet()
						&& as != ws.getNonCashAssetSet()
						&& !(as instanceof RiskAssetSet)
						&& !(as instanceof GoldmanSachsShortfallAssetSet)) {
					DataProvider provider = DaoHelper.getDataProvider(as);
					if(iw.isWriteElement(provider)) {
						writeAssetSet(as, iw, false);
						iw.markElement(provider, as);
					}
					// A database provider that supports strategies and whose reference properties
					// contain a strategies key gets no DAO_SET element here, even if the set
					// itself was written above.
					if(iw.isWriteProvider(provider, ws)) {
						boolean isWrite = true;
						ExternalReference exref = provider.getExternalReference();
						Properties pr = exref.getReferenceProperties();
						if (pr != null) {
							if ((provider instanceof DatabaseProviderDAO) && ((DatabaseProviderDAO) provider).isStrategiesSupported()) {
				       			if (pr.stringPropertyNames().contains("strategies"))
				       				isWrite = false;
				       		}
						}
						if (isWrite) {							
							WorkspaceWriter.writeElementProvider("DAO_SET", provider, ws, iw);
							iw.markElement(provider, as);							
						}
					}
				}
			}
			iw.removeIndent();
			iw.writeIndents();
			iw.write("</");
			iw.write("SETS");
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
		}
	}
	
	static void writeAssetSet(AssetSet as, IndentedWriter iw, boolean ns) throws IOException {
		// A set with no action entries becomes a self-closing SET. Otherwise
		// SelectionSetHandler.writeEntries writes its entries one indent deeper.
		if(as.getActionEntries().size() == 0) {
			iw.writeIndents();
			iw.write("<");
			iw.write("SET");
			
			// When ns is true, the namespace is written into the start tag before the identity
			// attributes.
			if(ns)WorkspaceWriter.writeNameSpace(iw);
			WorkspaceWriter.writeIdentityAttributes("set-id", as, iw);
			
			iw.write("/>");
			iw.write(WorkspaceWriter.NEWLINE);
		} else {
			iw.writeIndents();
			iw.write("<");
			iw.write("SET");
			
			if(ns)WorkspaceWriter.writeNameSpace(iw);
			WorkspaceWriter.writeIdentityAttributes("set-id", as, iw);
			
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
			iw.addIndent();
			SelectionSetHandler.writeEntries(as.getActionEntries(), iw);
			iw.removeIndent();
			iw.writeIndents();
			iw.write("</");
			iw.write("SET");
			iw.write(">");
			iw.write(WorkspaceWriter.NEWLINE);
		}
	}
	
}
