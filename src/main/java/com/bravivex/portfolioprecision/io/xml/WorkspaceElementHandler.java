/*
 * Base for workspace XML element handlers that sit beneath a parent handler. Workspace, reader,
 * logger, error defaults and fatal errors are delegated to the parent, so a chain of handlers
 * resolves them from the outermost one. The class adds an optional asset map for resolving asset
 * ids and suspends the workspace's data-provider auto-notify during loading. It also keeps a queue
 * of dynamic element processors, held only by the first handler in the chain whose parent is not a
 * WorkspaceElementHandler.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Workspace;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

abstract class WorkspaceElementHandler extends BaseHandler {

    /**
     * Set through setDocumentLocator; until then getLocator falls back to the parent's locator.
     */
    private Locator locator;

    /** AssetSet mapping to be used.
     */
    protected AssetMap map = null;
    protected String mapName = null;
    
    /**
     * The auto-notify setting saved by stopAutoNotify and restored by resumeAutoNotify.
     */
    protected boolean originalNotify_;
    
    /**
     * Created lazily, and only on the outermost handler of the chain.
     */
    private List<IDynamicWorkspaceElementProcessor> dynamicProcessors_;
    
    WorkspaceElementHandler(BaseHandler parent) {
	super(parent);
    }

    @Override
    OnErrorAction getDefaultOnErrorAction() {
	return getParentHandler().getDefaultOnErrorAction();
    }

    @Override
    OnInvalidReference getDefaultOnInvalidReference() {
	return getParentHandler().getDefaultOnInvalidReference();
    }

    @Override
    XMLReader getReader() {
	return getParentHandler().getReader();
    }

    @Override
    Workspace getWorkspace() {
	return getParentHandler().getWorkspace();
    }

    
    @Override
    Locator getLocator() {
	return locator == null ? getParentHandler().getLocator() : locator;
    }

    @Override
    Logger getTargetLogger() {
	return getParentHandler().getTargetLogger();
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
	getParentHandler().fatalError(e);
    }

    @Override
    void destroy() {
	// by default, do nothing.
    }

    void setAssetMap(String mapId) throws SAXException {
	setAssetMap(mapId, true);
    }
    
    /**
     * mapName keeps the requested id even when the lookup fails, while map stays null.
     */
    private void setAssetMap(String mapId, boolean throwWarning) throws SAXException {
	mapName = mapId;
	if (null == mapId) {
	    this.map = null;
	} else {
	    this.map = getParentHandler().getWorkspace().getAssetMap(mapId);
	    if (map == null && throwWarning) {
		handleInvalidReference("use-map", mapId);
	    }
	}
    }
    
    void setAssetMapWithoutWarning(String mapId) throws SAXException {
	setAssetMap(mapId, false);
    }

    /**
     * Like setAssetMap, but a missing map is reported as fatal and returns false; true means
     * either no id was given or the map was found.
     */
    boolean setAssetMapRequired(String mapId) throws SAXException {
	mapName = mapId;
	if (null == mapId) {
	    this.map = null;
	} else {
	    this.map = getParentHandler().getWorkspace().getAssetMap(mapId);
	    if (map == null) {
		handleFatalInvalidReference("use-map", mapId);
		return false;
	    } 
	}
	return true;
    }
    
    
    boolean hasAssetMap() {
	return map != null;
    }

    /**
     * Must be paired with resumeAutoNotify; a second call before resuming saves false over the
     * real setting.
     */
    protected void stopAutoNotify(){
	    originalNotify_=this.getWorkspace().isAutoNotifyDataProviders();
	    this.getWorkspace().setAutoNotifyDataProviders(false);
    }
    
    protected void setOriginalAutoNotify(boolean notify){
	originalNotify_ = notify;
    }
    
    /**
     * Notifies data providers once for everything changed while notification was suspended, then
     * restores the saved setting.
     */
    protected void resumeAutoNotify(){
	this.getWorkspace().notifyDataProviders();
	this.getWorkspace().setAutoNotifyDataProviders(originalNotify_);
    }
    
    
    
    String getAssetMap() {
	return this.map == null ? null : this.map.getIdentity();
    }

    /**
     * Without a map the id is looked up across the whole workspace; with one, only through that
     * map.
     */
    final Asset getAsset(String id) {
	Asset a = null;
	if (map == null) {
	    a = this.getParentHandler().getWorkspace().findAsset(id);
	} else  {
	    a = this.getParentHandler().getWorkspace().findAsset(id, this.map);
	} 
	return a;
    }

    /**
     * Clears map but leaves mapName as last set.
     */
    @Override
    void resetHandler() {
	super.resetHandler();
	map = null;
    }

    public void setDocumentLocator(Locator l) {
	this.locator = l;
    }
    
    
    private void removeFinishedDynamicWorkspaceElementProcessors() {
	if (getParentHandler() instanceof WorkspaceElementHandler) {
	    ((WorkspaceElementHandler) getParentHandler()).removeFinishedDynamicWorkspaceElementProcessors();
	} else {
	    if (dynamicProcessors_ == null) {
		dynamicProcessors_ = new ArrayList<IDynamicWorkspaceElementProcessor>();
	    }
	    // Iterates over a copy so that finished processors can be removed from the real list
	    // inside the loop.
	    ArrayList<IDynamicWorkspaceElementProcessor> processors = new ArrayList<IDynamicWorkspaceElementProcessor>(dynamicProcessors_);
	    for (IDynamicWorkspaceElementProcessor p : processors) {
		if (p.isProcessed()) {
		    dynamicProcessors_.remove(p);
		}
	    }
	}
    }
    
    /**
     * Runs rounds until no processor is left: each round calls process on every remaining
     * processor, then drops those now processed, so one that never finishes keeps the loop going.
     */
    void processDynamicWorkspaceElementProcessors() throws SAXException {
	if (getParentHandler() instanceof WorkspaceElementHandler) {
	    ((WorkspaceElementHandler) getParentHandler()).processDynamicWorkspaceElementProcessors();
	} else {
	    // Called before the loop as well, so that the list exists even if nothing was ever added.
	    removeFinishedDynamicWorkspaceElementProcessors();
	    while (dynamicProcessors_.size() > 0) {
		for (IDynamicWorkspaceElementProcessor ip : dynamicProcessors_) {
		    ip.process();
		}
		removeFinishedDynamicWorkspaceElementProcessors();		
	    }
	}
    }
    
    /**
     * Forwarded up the chain, so all processors collect in one list on the outermost handler.
     */
    void addDynamicWorkspaceElementProcessor(IDynamicWorkspaceElementProcessor processor) {
	if (getParentHandler() instanceof WorkspaceElementHandler) {
	    ((WorkspaceElementHandler) getParentHandler()).addDynamicWorkspaceElementProcessor(processor);
	} else {
	    if (dynamicProcessors_ == null) {
		dynamicProcessors_ = new ArrayList<IDynamicWorkspaceElementProcessor>();
	    }
	    dynamicProcessors_.add(processor);
	}
    }
    
}
