/*
 * Base for every object that belongs to a Workspace. It checks the workspace and a unique
 * identifier at construction, and it holds an optional Provider. It decides whether the element
 * may be edited from the data provider, the workspace settings and an optional modification
 * listener. Setters check validity and editability, change the value, and then deactivate the
 * provider's external reference so the element no longer counts as matching its source. destroy()
 * detaches the element, and every later validityCheck() then throws.
 */
package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.dao.SimpleDataProvider;
import com.bravivex.portfolioprecision.dbdao.DatabaseProviderDAO;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.providers.DataProvider;
import com.bravivex.portfolioprecision.providers.ExternalReference;
import com.bravivex.portfolioprecision.providers.Provider;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.Environment;
import com.bravivex.portfolioprecision2.GSShortfallModel;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The class that represents the elements that are associated with a {@link Workspace}
 *
 *
 */
public abstract class WorkspaceElement 
extends IdentifiableObject 
implements IReferencingElement {

    /**
     * This reference will be set to null as soon as the element is
     * destroyed.
     */
    private Workspace workspace;
    /**
     * Set once through setProvider(). It is cast to DataProvider by getDataProvider() for all
     * editability and diff checks.
     */
    private Provider provider_;
    /**
     * Subclasses turn this on after construction; applyDiff() and editableValuesCheck() depend on
     * it.
     */
    protected boolean diffSupported_;

    /**
     * Rejects a null workspace (NullPointerException), an invalid one, and an id the workspace
     * reports as not unique (logged, then IllegalArgumentException). The element isn't added to
     * the workspace here; that is left to addToWorkspace() or to the subclass.
     */
    protected WorkspaceElement(Workspace ws, String id, String desc){
        super(id, desc);
        if(ws==null)
            throw new NullPointerException("Workspace can't be null");
        if(!ws.isValid())
            throw new IllegalArgumentException("Workspace must be valid");        
        if(!ws.isUniqueIdentifier(this, id)){
            String message = "Non-unique identifier \"" + id + "\"";
            ws.getLogger().warn(message);
            throw new IllegalArgumentException(message);
        }
        workspace = ws;
        diffSupported_ = false; // Change to true if needed after construction
    }

    /**
     * Makes this element a dependent of re, so re can notify it; removeReference() undoes this.
     */
    protected void addReference(ReferencedElement re){
        // this element will be added as a dependent of re.
        re.addDependent(this);
    }

    protected void addToWorkspace(){
        workspace.addWorkspaceElement(this);
    }
    
    protected UniqueAssetCollection buildUniqueAssetCollection(
            Set<Asset> a, boolean c){
        return new SimpleAssetCollection(a, c);
    }

    /**
     * Order matters: the workspace is still needed to remove the element and its external
     * reference, so the workspace field is cleared last, and that makes isValid() false.
     */
    protected void destroy(){
        validityCheck();
        workspace.removeWorkspaceElement(this);
        // A Strategy backed by a DatabaseProviderDAO keeps its reference active when destroyed;
        // every other provider reference is deactivated.
        if(!(this instanceof Strategy && getProvider()!=null &&
            getProvider() instanceof DatabaseProviderDAO))
            setProviderActive(false);
        workspace.removeExternalReference(this);
        workspace = null;
        provider_ = null;
    }
    
    protected Asset findAsset(AssetSymbol as){
        return getWorkspace().findAsset(as);
    }

    protected AssetSymbol getAssetSymbol(Asset a){
        return a.getAssetSymbol();
    }

    protected AssetSymbolGroup getAssetSymbolGroup(CompositeAsset ca){
        return ca.getComposition();
    }

    protected AssetSymbolGroup getAssetSymbolGroup(Group g){
        return g.getAssetSymbolGroup();
    }
    
    protected AssetSymbolGroup getAssetSymbolGroup(Metagroup mg){
        return mg.getAssetSymbolGroup();
    }

    protected AssetSymbolSet getAssetSymbolSet(AssetSet as){
        return as.getAssetSymbolSet();
    }

    protected AssetSymbolGroup getCurrencyAssetSymbolGroup(
            Group g, Group p,
            double referenceSize){
        return g.getCurrencyAssetSymbolGroup(p, referenceSize);
    }

    protected com.bravivex.portfolioprecision2.DenseRiskModel getDenseRiskModel(
            DenseRiskModel drm){
        return drm.getDenseRiskModel();
    }

    protected Environment getEnvironment(){
        return workspace.getEnvironment();
    }

    protected int getFactorIndex(RiskfactorGroup rfg) {
        return rfg.getFactorIndex();
    }

    protected com.bravivex.portfolioprecision2.FactorRiskModel getFactorRiskModel(
            FactorRiskModel frm){
        return frm.getFactorRiskModel();
    }

    protected GSShortfallModel getGSShortfallModel(
            GoldmanSachsShortfallModel gssm){
        return gssm.getGSShortfallModel();
    }

    protected com.bravivex.portfolioprecision2.RiskModel getRiskModel(
            AlphaUncertaintyModel aum,
            AssetSymbolGroup alpha){
        return aum.getRiskModel(alpha,
                getWorkspace().getUniqueElementName(Workspace.ElementType.RISKMODEL));
    }

    protected static com.bravivex.portfolioprecision2.RiskUncertaintyModel getUncertaintyModel(
            RiskUncertaintyModel rum){
        return rum.getUncertaintyModel();
    }

    public Workspace getWorkspace(){
        return workspace;
    }
    
    /**
     * Validity means only that the element has not been destroyed, because the workspace field is
     * never null otherwise.
     */
    public boolean isValid(){
        return workspace != null;
    }

    protected void removeReference(ReferencedElement re){
        re.removeDependent(this);
    }

    /**
     * @category editable
     * Indicates in detail the workspace element to which this {@link WorkspaceElement} refers
     * @return descriptive text about this WorkspaceElement
     */
    public abstract String toString();
    
    protected void updateElement(){
        // Does nothing by default; subclasses may override it.
    }
    
    public void validityCheck(){
        if(!isValid()) {
            String errMsg = "WorkspaceElement [%s] not valid";
            throw new IllegalStateException(String.format(errMsg, getIdentity()));
        }
    }

    
    protected DataProvider getDataProvider(){
    	return (DataProvider)provider_;
    }
	
    public Provider getProvider(){
    	validityCheck();
    	return provider_;
    }
    
    
    /**
     * Editable when there is no data provider, when the provider allows element editing, or when
     * the workspace has providers disabled.
     */
    public boolean isEditable(){
    	return getDataProvider()==null || 
    			getDataProvider().isDataElementsEditable() ||
    			getWorkspace().isDisableProviders();
    }
    
	
	/**
	 * True if either the element itself or its values may be edited.
	 */
	public final boolean isValuesEditable(){
		return isElementValuesEditable() || isEditable();
	}
	
	/*package*/ boolean isElementValuesEditable(){
		return getDataProvider()==null || 
				getDataProvider().isDataElementsEditable() ||
				getDataProvider().isDataElementValuesEditable() ||
				getWorkspace().isDisableProviders();
	}
	
	/**
	 * Even when editable, an element tied to an active, saved external reference defers to the
	 * modification listener; Strategy elements skip that question. The check throws
	 * IllegalStateException when the result is false.
	 */
	protected void editableCheck(){
    	boolean editable = isEditable();
    	if(getWorkspace().getModificationListener()!=null && editable && getDataProvider()!=null){
    		ExternalReference exRef = getDataProvider().getExternalReference();
    		if(exRef!=null && exRef.isReferenceActive() 
					&& exRef.isSaveReference() && !(this instanceof Strategy)){
				editable=getWorkspace().getModificationListener().allowReferenceEditing();
    		}
    	}
    	if(!editable)
    		throw new IllegalStateException("The element is not editable");
    }
    
    /*
     * Unlike editableCheck(), this function is specific to set/remove asset in an element. 
     * This function will throw an exception in two cases:
     * 	(1) Provider has diff store and require diff calculation before apply modification, 
     * 		and user keep applying modification on a same element
     * 	(2) otherwise, say when an element is not editable.  
     */
    protected void editableValuesCheck(){
       	// Traced: when the element is values-editable and diff is both supported and enabled, the
       	// listener is not asked and editing goes ahead. When it is not editable and diff is fully
       	// on, it throws. In all other cases, an active saved reference that is not a Strategy lets
       	// the listener decide, even when the element was not editable.
       	boolean editable = isElementValuesEditable();
    	if(getWorkspace().getModificationListener()!=null && getDataProvider()!=null){

    		boolean firstCheck = editable && isDiffSupported() && getDataProvider().isDiffEnabled();
    		boolean secondCheck = editable || !getDataProvider().isDiffEnabled() || !isDiffSupported();
    		if(!firstCheck && secondCheck){
	    		ExternalReference exRef = getDataProvider().getExternalReference();
	    		if(exRef!=null && exRef.isReferenceActive() 
						&& exRef.isSaveReference() && !(this instanceof Strategy)){
					editable=getWorkspace().getModificationListener().allowReferenceEditing();
	    		}
    		}
    	}
    	if(!editable)
    		throw new IllegalStateException("The element values are not editable");
    }
    
    /**
     * Only a DataProvider has an external reference in the workspace; other providers, or none,
     * make this a no-op.
     */
    protected void setProviderActive(boolean active)
    {
		
		if (provider_ != null && provider_ instanceof DataProvider )
		{
			ExternalReference exr = getWorkspace().getExternalReference((DataProvider)provider_);
			exr.setReferenceActive(active);
		}
    }
        
    /**
     * A provider can be set once, set again to the same object, or cleared with null, but not
     * replaced by a different one. The old reference is deactivated before the swap.
     */
    void setProvider(Provider provider) {
    	if(provider_ != null && provider != null && provider != provider_)
    		throw new IllegalArgumentException("Can not change provider");
    	setProviderActive (false);
        this.provider_ = provider;
    }
    
    //TODO: used named constants instead of booleans
    public void setIdentity(String id){
    	setIdentity(id, true);
    }
    
    /**
     * 
     * @param id
     * @param update false -> don't update the workspace
     */
    void setIdentity(String id, boolean update){
    	validityCheck();
    	// Accounts with a SimpleDataProvider and Strategies with a DatabaseProviderDAO skip the
    	// editability check and keep their reference active when renamed.
    	boolean check = (this instanceof Account && isSimpeDataProvider()) ||
				(this instanceof Strategy && isDatabaseProvider());
    	if (!check)
    		editableCheck();
    	if(!workspace.isUniqueIdentifier(this, id))
    		throw new IllegalArgumentException("Non-unique identifier " + id);
    	// The old id is captured before the change so the workspace can re-key the element; with
    	// update false, the workspace index is left unchanged.
    	String oldId = super.getIdentity();
    	super.setIdentity(id);
    	if(update)
    		workspace.updateIdentifier(this, oldId);
        if(getWorkspace().getLogger().isDebugEnabled())
            getWorkspace().getLogger().debug(
                    "set Identity for " + toString() +" to \"" + id + "\"");

    	if (!check)
    		setProviderActive(false);
    	
    }

    public void setDescription(String desc){
    	validityCheck();
    	// Same exemption as setIdentity(), but for Accounts only.
    	if(!(this instanceof Account && isSimpeDataProvider()))
    		editableCheck();
    	super.setDescription(desc);
        if(getWorkspace().getLogger().isDebugEnabled())
            getWorkspace().getLogger().debug(
                    "set Description for " + toString() + " to \"" + desc + "\"");
    	if(!(this instanceof Account && isSimpeDataProvider()))
    		setProviderActive(false);
    }
    
    protected boolean isSimpeDataProvider(){
    	return getDataProvider()!=null && getDataProvider() instanceof SimpleDataProvider;
    }
    
    protected boolean isDatabaseProvider(){
    	return getDataProvider()!=null && getDataProvider() instanceof DatabaseProviderDAO;
    }

    /**
     * Base version only rejects elements without diff support; subclasses that support diffs are
     * expected to call this first.
     */
    protected void applyDiff(WorkspaceElement entry, WorkspaceElement subentry, Object value) {
    	if (!isDiffSupported())
    		throw new UnsupportedOperationException("Diff is unsupported by this element");
    }
    
    final protected boolean isDiffSupported() { 
    	return diffSupported_; 
	}

    /**
     * Returns a new empty set each time; subclasses with references override it.
     */
    public LinkedHashSet<ReferencedElement> getReferencedElements() { return Sets.newLinkedHashSet(); }
    
    /**
     * With diff enabled, the change is recorded as a diff term with its old and new values;
     * otherwise, the provider reference is deactivated as in a plain edit.
     */
    protected void storeDiff(WorkspaceElement e1, WorkspaceElement e2, Object value, Object oldValue){
		if (isDiffDataEnabled()){
			DiffData ds = getWorkspace().getDiffData();
			DiffData.DiffTerm diffTerm = ds.createDiffTerm(this, e1, e2);
			ds.storeDiffTerm(diffTerm, value, oldValue);
		} else
			setProviderActive(false);
    }
    
    protected boolean isDiffDataEnabled() { 
    	DataProvider dp = getDataProvider();
    	return dp != null && dp.isDiffEnabled(); 
    }
    
    //Static methods ==========
    
    protected static WorkspaceElement getWorkspaceElement(Workspace ws, String id) {
    	return ws.getElement(id);
    }
    
    // An example for this function
    // AllocationItem[] actn = new ActivePosition[100];
    // Then check if this setValues function call with e.g, double values will contain 100 elements
    protected static void checkSameDimension(Object[] array1, double[] array2) {
    	// A null array on either side skips the check; for example, 100 items against 99 values
    	// throws.
    	if(array1 != null && array2 != null && array1.length != array2.length)
    		throw new IllegalArgumentException("The arrays received are not of the same dimension");
    }
    
    protected static void checkSameDimension(Object[] array1, double[][] array2) {
    	if(array1 != null && array2 != null && array1.length != array2.length)
    		throw new IllegalArgumentException("The arrays received are not of the same dimension");
    }
}
