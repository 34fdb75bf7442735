/*
 * Parses the MASTER section into workspace assets, and writes that section back out. A plain ASSET
 * becomes a SimpleAsset straight away. COMPOSITE_ASSET and FUTURES_ASSET become
 * TemporaryCompositeAssets whose references are handed to the composite processor as Properties
 * for later resolution. Every created object is registered with the base handler. Composite
 * identities are kept for getMasterComposites. On output, the assets are written first, followed
 * by a DAO_MASTER element for each data provider collected along the way.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.FutureAsset;
import com.bravivex.portfolioprecision.SimpleAsset;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.Provider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class MasterHandler extends WorkspaceElementHandler {
    
    // cleared by destroy(); the next start element is then skipped
    private boolean assetOk = true;

    /**
     * Holds only COMPOSITE_ASSET identities, in document order; FUTURES_ASSET ids are never added.
     */
    private List<String> compIdentities = new ArrayList<String>();

    MasterHandler(BaseHandler wh) {
        super(wh);
    }
    
    @Override
    public void destroy() {
        assetOk = false;
    }
    @Override
    public void startElement(String namespaceURI,
            String localName,
            String qName,
            Attributes atts) throws SAXException {
        
        if (assetOk) {
            if (qName.equals("ASSET")) {
                final String assetId = atts.getValue("asset-id");
                // Identities must be unique within the workspace. A duplicate is reported and no
                // asset is created.
                if (super.getWorkspace().getAsset(assetId) != null) {
                    handleNonUniqueIdentifier("asset-id", assetId);
                } else {
                    try {
                        Asset a = new SimpleAsset(super.getWorkspace(), assetId, atts.getValue("desc"));
                        // Registration happens only after the constructor succeeds, so a rejected
                        // asset leaves nothing behind.
                        super.addCreatedObject(a);
                    } catch(IllegalArgumentException e) {
                        handleRecoverableError("can't create asset : " + e.getMessage());
                    }
                }
            } else if (qName.equals("COMPOSITE_ASSET") || qName.equals("FUTURES_ASSET")) {
                final String assetId = atts.getValue("asset-id");
                final String group = atts.getValue("group-ref");
                final String account = atts.getValue("account-ref");
                final String prices = atts.getValue("price-group");
                final String scaleBy = atts.getValue("scale-by");
                final String sumTo = atts.getValue("sum-to");
                
                // At least one of group-ref or account-ref is required. With neither, the element
                // is reported as fatal and nothing is built.
                if ((group == null) && (account == null)) {
                    handleFatalInvalidReference("group-ref", null);
                } else {

                // Both references present is also reported. If that call returns, parsing
                // continues and account-ref wins in the Properties below.
                if ((group != null) && (account != null)) {
                    handleFatalInvalidReference("group-ref", group);
                }
                
                try {
                	// Only attributes that are present are put in, because Properties rejects null
                	// values. group is non-null on the first branch, since the both-null case was
                	// handled above.
                	Properties props = new Properties();
                	if (account == null) {
                		props.put("group-ref", group);
                	} else {
                		props.put("account-ref", account);
                	}
                	if (prices != null) {
                		props.put("price-group", prices);
                	}
                	if (scaleBy != null)  {
                		props.put("scale-by", scaleBy);
                	}
                	if (sumTo != null) {
                		props.put("sum-to", sumTo);
                	}
                	// The temporary asset is registered and queued with its Properties; its group
                	// or account reference is resolved later by the composite processor.
                	final TemporaryCompositeAsset tca = new TemporaryCompositeAsset(super.getWorkspace(), assetId, atts.getValue("desc"));
                	super.addCreatedObject(tca);
                	super.getCompositeProcessor().addTemporaryCompositeAsset(tca, props);
                	
                	if (qName.equals("COMPOSITE_ASSET")) {
                		compIdentities.add(assetId);
                	}

                } catch(IllegalArgumentException e) {
                    // Composite failures go through handleError, whereas simple-asset failures use
                    // handleRecoverableError.
                    handleError("can't create composite asset : " + e.getMessage());
                }
                }
            } 
        } else {
            // Only the single element that follows a destroy() is skipped; the flag is restored
            // here so the next one is processed.
            assetOk = true;
        }
    }


    @Override
    public void endElement(String namespaceURI, String localName, String qName) {

        if (qName.equals("MASTER")) {
            super.resetHandler();
        }
    }

    static void writeMaster(Workspace ws, final IndentedWriter iw) throws IOException {
        
        iw.writeIndents();
        iw.write("<"); iw.write("MASTER"); iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
        iw.addIndent();

        // Deduplicates the providers to emit. Output order still follows ws.getDataProviders() in
        // the final loop, not the insertion order.
        final LinkedHashSet<Provider> providers = new LinkedHashSet<Provider>();
        
        for (Asset a : ws.getAssets()) {
        	  final Provider provider = a.getProvider();
            // An asset element is written only when the writer accepts its provider. markElement
            // then records that it was written.
            if (iw.isWriteElement(provider)) {
                if (a instanceof CompositeAsset) {
                    CompositeAsset ca = (CompositeAsset) a;
                    iw.writeIndents(); iw.write("<");
                    if (a instanceof FutureAsset) {
                        iw.write("FUTURES_ASSET"); 
                    } else {
                        iw.write("COMPOSITE_ASSET"); 
                    }
                    WorkspaceWriter.writeIdentityAttributes("asset-id", a, iw);
                    
                    // Exactly one reference is written: account-ref when an account is set,
                    // otherwise group-ref. This matches the reader, which expects one of the two.
                    if (ca.getAssetCompositionAccount() == null) {
                        WorkspaceWriter.writeAttribute("group-ref", ca.getAssetCompositionGroup().getIdentity(), iw);
                    } else {
                        WorkspaceWriter.writeAttribute("account-ref", ca.getAssetCompositionAccount().getIdentity(), iw);
                    }
                    
                    WorkspaceWriter.writeAttribute("price-group", ca.getPriceGroup(), iw);
                    
                    // Only one adjustment attribute is emitted: scale-by for SCALE_BY, and sum-to
                    // for every other adjustment type.
                    if (ca.getAdjustmentType() == CompositeAsset.AdjustmentType.SCALE_BY) {
                    	WorkspaceWriter.writeAttribute("scale-by", ca.getScaleBy(), iw); 
                    } else {
                    	WorkspaceWriter.writeAttribute("sum-to", ca.getSumTo(), iw); 
                    }
                    iw.write("/>");
                    iw.write(WorkspaceWriter.NEWLINE);
                } else {
                    iw.writeIndents(); iw.write("<"); iw.write("ASSET"); 
                    WorkspaceWriter.writeIdentityAttributes("asset-id", a, iw); 
                    iw.write("/>"); iw.write(WorkspaceWriter.NEWLINE);
                }
                iw.markElement(provider, a);
            }
            // Checked independently of whether the asset element was written, so a provider can be
            // collected even for assets that were filtered out.
            if (iw.isWriteProvider(provider, ws)) {
            	providers.add(provider);
            	iw.markElement(provider, a);
            }
        }
        iw.removeIndent();
        iw.writeIndents(); iw.write("</"); iw.write("MASTER"); iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
        
        // The workspace's asset provider is considered separately and is marked with a null asset.
        if (iw.isWriteProvider(ws.getAssetProvider(), ws)) {
         	providers.add(ws.getAssetProvider());
         	iw.markElement(ws.getAssetProvider(), null);
        }
        
        // DAO_MASTER elements are written after </MASTER>, as siblings. Only providers that are
        // both listed as data providers and were collected above are written.
        for (DataProvider provider : ws.getDataProviders()) {
        	if (providers.contains(provider)) {
        		WorkspaceWriter.writeElementProvider("DAO_MASTER", provider, ws, iw);
        	}
        }
    }
    
    /**
     * Returns the live list, so callers see later additions, and any change they make alters this
     * handler's list.
     */
    List<String> getMasterComposites() {
    	return compIdentities;
    }

}
