/*
 * Builds a factor risk model from a base FactorRiskModel and a user classification (Metagroup).
 * Each user group whose name matches a base factor keeps that factor by index, and each other
 * group becomes a named factor built from its asset symbol group. Model factors with no matching
 * user group go into an "Unexplained" null-space metagroup. initialize() builds all state at
 * construction. updateElement() only sets modified_, and every getter that depends on the factor
 * state calls initialize() again first, so the model is rebuilt lazily on the next read after a
 * change.
 */
package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision2.AssetSymbolGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Logger;

public class UserFactorRiskModel 
		extends FactorRiskModel
		implements InternalRef 
{

	
	private FactorRiskModel frm_;
	private int numfactors_;
	private Metagroup userFactorsMetagroup_;
	/**
	 * Dirty flag. It is set by updateElement() and cleared in initialize()'s finally block, and it
	 * tells initialize() whether to tear down earlier state and whether to skip the first-time
	 * setup.
	 */
	private boolean modified_ = false;
	private Workspace ws_;
	private String id_;
	private InternalMetagroup baseMetagroup_;
	private InternalMetagroup nullSpace_;
	/**
	 * Factors with no matching user group, kept here so a rebuild can remove them from nullSpace_
	 * and destroy them.
	 */
	private Set<RiskfactorGroup> nspFactors_ = new HashSet<>();
	private Set<RiskfactorGroup> baseFactors_ = new HashSet<>();
	private InternalMetagroup riskmg_;
	/**
	 * Maps the identity of each created group or metagroup to the base factor name or user group
	 * id it came from; nullSpace_ maps to nullSpaceID.
	 */
	private HashMap<String, String> mapping_ = new HashMap<>();
	private LinkedList<String> factors_ = new LinkedList<>();
	/**
	 * Base-model factor name to its created risk factor group. It is rebuilt on every initialize()
	 * and used by getFactor() and subGroupforRiskfactorGroup().
	 */
	Map<String, InternalRiskfactorGroup> rfgmap;
    private static final String nullSpaceID = "Unexplained";
    /**
     * Every internal metagroup this model creates, so destroy() can reset them all.
     */
    private Collection<InternalMetagroup> internalMgs;

	
	public UserFactorRiskModel (Workspace ws, String id, String desc, 
			FactorRiskModel frm, Metagroup mg){
    	super(ws, id, desc, ws.getDate());
		userFactorsMetagroup_ = mg;
		frm_ = frm;
		ws_ = ws;
		initialize();
	}
	
	public UserFactorRiskModel(Workspace ws, FactorRiskModel frm,
			Metagroup mg){
		this(ws, ws.getUniqueElementName(Workspace.ElementType.RISKMODEL, "UserFactorRiskModel"), "", frm, mg);
		
	}
	
	/**
	 * Called by the constructor and again by any getter while modified_ is true. On a rebuild it
	 * first destroys the previous factors, asset set and derived model, and then builds everything
	 * again from the current classification.
	 */
	private void initialize (){
		// instanceof is false for null, so a null base model gets past this check and is rejected
		// by the next one.
		if (frm_ instanceof UserFactorRiskModel )
			throw new IllegalArgumentException
			("Base Risk Model Cannot be a UserFactorRiskModel");
		
    	if (frm_ == null )
        	throw new IllegalArgumentException
        		("Not a valid Factor Risk Model");
    	
        if(userFactorsMetagroup_==null)
            throw new IllegalArgumentException(
                    "Invalid Classificaiton passed to User Factor Risk Model");
    	
    	
        Logger logger = ws_.getLogger();
        boolean debug = logger.isDebugEnabled();
        Set<Group> groups = userFactorsMetagroup_.getAllGroups();
        internalMgs = new HashSet<>();
        if(id_==null){
        	id_ = ws_.getUniqueElementName(Workspace.ElementType.RISKMODEL, "UserFactorRiskModel");
        }
        if(debug)
            logger.debug("Creating RiskModel \"" + id_ + "\"");
    	
        // Rebuild path. Null-space factors must leave nullSpace_ before they are destroyed, and
        // both metagroups are reset rather than recreated, so their identities stay the same
        // across rebuilds.
        if(modified_){
        	//remove nspFactors which are null space projected from nullspace_ group
        	//and destroy them;non null space ones should be destroyed
        	for(RiskfactorGroup r: nspFactors_){
        		nullSpace_.removeGroup(r);
        		r.destroyRiskfactor();
        	}
        	for(RiskfactorGroup r: baseFactors_){
        		// destroy all factors.
        		r.destroyRiskfactor();
        	}
        	//reset the factor state before rebuilding it
        	factors_.clear();
        	factorNames.clear();
            nspFactors_.clear();
            baseFactors_.clear();
            riskAssetSet_.destroyAssetSet();
        	nullSpace_.reset();
        	baseMetagroup_.reset();
            frm.release();
        	mapping_.clear();
        	rfgmap.clear();
        }
        	
        //TODO: when group ids are different, two risk groups within one hierarchy
        //may be the same while the assetgroup is different; they should be mapped together.
        List<String> factorNameList = 
        		Arrays.asList(frm_.getFactorNames());
        List<com.bravivex.portfolioprecision2.FactorRiskModel.NamedFactor> namedFactorsList =
        		new ArrayList<com.bravivex.portfolioprecision2.FactorRiskModel.NamedFactor>();
        List<Integer> indices = new ArrayList<Integer>();
        Set<String> groupNames = new HashSet<>();
        //find if there is a null space projection:
        for(Group g: groups){
        	String name = translateFactorNameBack(g.getIdentity());
        	groupNames.add(name);
        	int index = factorNameList.indexOf(name);
        	if(index != -1)
        		indices.add(index);
        	else
        		namedFactorsList.add
        		(new com.bravivex.portfolioprecision2.FactorRiskModel.NamedFactor
        				(name, g.getAssetSymbolGroup()));
        }
        
        int[] indexes = new int[indices.size()];
        for (int i=0; i<indices.size();i++)
        	indexes[i]=indices.get(i);

        try{
        	// The derived model is given the base model, the new named factors and the kept base
        	// indexes; its factor count may differ from the number of user groups.
        	frm = new com.bravivex.portfolioprecision2
        			.FactorRiskModel(id_,frm_.getFactorRiskModel(),
        					namedFactorsList.toArray
        					(new com.bravivex.
        							portfolioprecision2
        							.FactorRiskModel
        							.NamedFactor[0]),
        					indexes);
        	
        	numfactors_ = frm.getNumFactors();
        	//Base group is under Riskfactor container
        	//null space is the riskfactorgroup that is the summary riskgroup
        	//and should be under null space container
        	//riskmg_ is a summary riskmodel
        	if(!modified_){
        		factorNames = new LinkedHashMap<>(numfactors_);
		        baseMetagroup_ = new InternalMetagroup(ws_, ws_.getUniqueElementName(Workspace.ElementType.METAGROUP,"BaseUserFactorGroup"), 
		        		"Risk Decomposition", ws_.getDate());
		        nullSpace_  = new InternalMetagroup(ws_, ws_.getUniqueElementName(Workspace.ElementType.METAGROUP, 
		        		id_+".NullSpaceProjectionFactors"), 
		        		"Risk Decomposition", ws_.getDate());
		        internalMgs.add(baseMetagroup_);
		        internalMgs.add(nullSpace_);
                mapping_.put(nullSpace_.getIdentity(), nullSpaceID);
	        		
        	}
    		rfgmap = new LinkedHashMap<>(numfactors_);
    		
    		for(int j =0; j<numfactors_; j++){
    			String factorName = frm.getFactorName(j);
    			InternalRiskfactorGroup rfg = null;
    			// A derived factor whose name matches no user group goes under nullSpace_ with an
    			// "Unexplained" identity; a matched one becomes a base factor. Both keep index j
    			// into the derived model.
    			if(!groupNames.contains(factorName)){
    				rfg = new InternalRiskfactorGroup(this, 
    	        			translateUnexplainedFactorName(factorName),
    	        			null, frm_.getDate(), j, getAssets(), null);
    	        	nullSpace_.addGroup(rfg, 1.0);
    	        	internalMgs.add(nullSpace_);
    	        	nspFactors_.add(rfg);
    			}else{
    				rfg = new InternalRiskfactorGroup(this, 
    	        			translateFactorName(factorName),
    	        			null, frm_.getDate(), j, getAssets(), null);
    				baseFactors_.add(rfg);
    			}
	        	
    			factorNames.put(rfg, factorName);
        		// factors_ starts empty and j counts up from 0, so add(j, ...) appends the
        		// identities in factor order.
        		factors_.add(j, rfg.getIdentity());
        		mapping_.put(rfg.getIdentity(), factorName);
        		rfgmap.put(factorName, rfg);
    		}
    		
    		riskAssetSet_ = new InternalRiskAssetSet(this, ws_.getUniqueElementName(Workspace.ElementType.SET, 
					id_+".ASSETS"), "Assets of riskmodel", getAssets());

            // Mirrors the user classification tree over the new risk factor groups, then puts it
            // and the null-space group under baseMetagroup_ with weight 1.0 each.
            riskmg_ = subGroupforRiskfactorGroup(userFactorsMetagroup_,
            		rfgmap, id_);
            baseMetagroup_.addMetagroup(riskmg_, 1.0);
            baseMetagroup_.addMetagroup(nullSpace_, 1.0);
        	
        	// Registers with the workspace and subscribes to both sources only on the first build,
        	// so rebuilds don't add duplicates.
        	if(!modified_){
        		ws_.addWorkspaceElement(this);
                userFactorsMetagroup_.addDependent(this);
                frm_.addDependent(this);
        	}
        	super.updateElement();      
        }catch (IllegalArgumentException iae){
            ws_.getLogger().error(iae);
        } catch (Exception e){
            ws_.getLogger().error(e);
        }finally{
        	modified_ = false;
        }
	}
	
	/**
	 * Strips the first occurrence of the base model identity plus one character: with base id
	 * "BASE", "BASE.Momentum" gives "Momentum".
	 */
	private String translateFactorNameBack(String name){
		return name.replaceFirst(frm_.getIdentity()+".", "");
	}

	/**
	 * Same lazy pattern as the other getters: while modified_ is set, the state is rebuilt before
	 * it is returned. The live map is returned, not a copy.
	 */
	public HashMap<String,String> getMappings(){
		if(modified_){
    		initialize();
    	}
		return mapping_;
	}
	
	public LinkedList<String> getFactors(){
		if(modified_){
    		initialize();
    	}
		return factors_;
	}
	
	
    //Return user made metagroups composed of riskfactorgroups
    public Metagroup getUserFactors (){
    	if(modified_){
    		initialize();
    	}
    	return riskmg_;
    }
    
	public Metagroup getBaseMetagroup(){
		if(modified_){
    		initialize();
    	}
		return baseMetagroup_;
	}
	
	public String getNullSpaceIdentity(){
		return nullSpace_.getIdentity();
	}
	
    //Return "null space projected factor groups" that hides 
    //the actual one before projecting onto null space
	public Metagroup getNullSpaceProjectionFactor(){
		if(modified_){
    		initialize();
    	}
		return nullSpace_;
	}
	
	/**
	 * Doesn't rebuild here. It only marks the model dirty, so several changes in a row cost one
	 * rebuild on the next read.
	 */
	@Override
    protected void updateElement(){
		modified_ = true;
		
	}
    
	@Override
    public int getAssetCount(){
    	// Asset queries go straight to the base model and never trigger a rebuild.
    	validityCheck();
		return frm_.getAssetCount();
    }
    
	@Override
    public SortedSet<Asset> getAssets (){
		validityCheck();
    	return Collections.unmodifiableSortedSet(getBaseFactorRiskModel().getAssets());
    }
	
	@Override
    public int getFactorCount(){
		if(modified_){
    		initialize();
    	}
    	return numfactors_;
    }
	
    public Metagroup getMetagroup(){
    	if(modified_){
    		initialize();
    	}
    	return userFactorsMetagroup_;
    }
	
    public FactorRiskModel getBaseFactorRiskModel() {return frm_;}

    @Override
	com.bravivex.portfolioprecision2.FactorRiskModel getFactorRiskModel() {
    	if(modified_){
    		initialize();
    	}
		return frm;
	}
	
    @Override
	AssetSymbolGroup getFactor (RiskfactorGroup rfg){
		
		// Maps a created group back to its rfgmap key. The identity is read before a possible
		// rebuild, which can replace the groups in rfgmap.
		String id = rfg.getIdentity();

		if(modified_){
    		initialize();
    	}
		
    	RiskfactorGroup rfg2 = null;
		
		// Null-space identities are "<model id>.Unexplained.<factor>", so for "M.Unexplained.Beta"
		// the text after "Unexplained." gives "Beta".
		if(id.contains(nullSpaceID)){
			String unExFactorId = 
					id.substring(id.indexOf(nullSpaceID)+nullSpaceID.length()+1);
			rfg2 = rfgmap.get(unExFactorId);
		}else{
			// Other factors: everything after this model's identity and one separator character is
			// used as the rfgmap key.
			rfg2 = rfgmap.get(id.
				substring(id.indexOf(this.getIdentity())+
					this.getIdentity().length()+1));
		}
		
		return super.getFactor(rfg2);
	}
    
	@Override
	public double getCovariance (RiskfactorGroup rfg1, RiskfactorGroup rfg2){
    	if(modified_){
    		initialize();
    	}
    	return super.getCovariance(rfg1, rfg2);
	}
    
	@Override
	public double getSpecificRisk (Asset a){
    	if(modified_){
    		initialize();
    	}
    	return super.getSpecificRisk(a);
	}
    
	@Override
	public int getCovarianceElementCount(){
    	if(modified_){
    		initialize();
    	}
    	return super.getCovarianceElementCount();
	}
    
	@Override
	public Set<RiskfactorGroup> getCovarianceElements(){
    	if(modified_){
    		initialize();
    	}
		return super.getCovarianceElements();
	}
	
	@Override
	public boolean containsAsset(Asset a){
		return getAssets().contains(a);		
	}
	
	@Override
    public Set<RiskfactorGroup> getRiskfactors() {
    	if(modified_){
    		initialize();
    	}
		return super.getRiskfactors();
	}
    
	@Override
    public RiskAssetSet getRiskAssetSet (){
    	if(modified_){
    		initialize();
    	}
		return super.getRiskAssetSet();	
	}
    
	@Override
	public double getFactorExposure(RiskfactorGroup rfg, Asset a) {
		if(modified_){
    		initialize();
    	}
		return super.getFactorExposure(rfg,a);
	}
	
    /**
     * Recursively copies one metagroup level into a new InternalMetagroup named after the model
     * and user id. Child metagroups are copied first, then groups are linked to their risk factor
     * groups.
     */
    private InternalMetagroup subGroupforRiskfactorGroup(Metagroup userFactors,
    		Map<String, InternalRiskfactorGroup> rfgmap, String frmname){
    	Workspace ws = userFactors.getWorkspace();
    	String id = userFactors.getIdentity();
    	InternalMetagroup newmg = new InternalMetagroup(ws, 
    			ws.getUniqueElementName(Workspace.ElementType.METAGROUP, 
    					frmname+"."+id), frmname +" "+ id, ws.getDate());
    	internalMgs.add(newmg);
    	mapping_.put(newmg.getIdentity(), id);
    	
    	for(Metagroup mg: userFactors.getMetagroups()){
    		Metagroup newsubmg = subGroupforRiskfactorGroup(mg, rfgmap, frmname);
    		newmg.addMetagroup(newsubmg, 1);
    	}
    	
    	// Groups with no entry in rfgmap are skipped, so a copied metagroup can end up with no
    	// groups.
    	for(Group g: userFactors.getGroups()){
    		RiskfactorGroup rfg = 
    				rfgmap.get(translateFactorNameBack(g.getIdentity()));
    		if(rfg!=null){
    			newmg.addGroup(rfg, 1);
                // Removing and re-adding keeps newmg in internalMgs, where it was already added
                // above.
                if(internalMgs.contains(newmg)){
                	internalMgs.remove(newmg);
                }
                internalMgs.add(newmg);
    		}
    	}
    	return newmg;
    	
    }
    
    //nsp = null space projection
    private String translateUnexplainedFactorName(String name){
    	// With model identity "M" and factor "Beta", this gives "M.Unexplained.Beta"; getFactor()
    	// parses this form back.
    	return getIdentity() + "."
    			+nullSpaceID+"."+name;
    }

	@Override
	public void destroy() {
		// The superclass teardown runs before the base-model link is dropped, and the internal
		// metagroups are reset last.
		super.destroy();
		frm_.removeDependent(this);
		frm_ = null;
		baseFactors_ = null;
		nspFactors_ = null;
        mapping_ = null;
        factors_ = null;
        rfgmap = null;
        for (Metagroup mg: internalMgs) {
        	mg.reset();
        }
	}


}
