/*
 * Builds workspace groups from the market asset type, asset class and asset subclass attribute
 * headers read at one date, renaming their spaced identities to unspaced forms, and later fills
 * them with assets. The constructor can create one group per attribute whose unspaced identity is
 * not already a workspace group. updateAssetClassificationGroups then passes asset values through
 * the inherited updateAttributes, using the attribute-name to group-identity map. It also puts
 * each asset held by the asset class group into a simple group named after its text value, under
 * the AssetClasses metagroup. The metagroup and groups it creates are collected for
 * getAdditionallyCreatedElements.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.TextGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

class AssetClassificationTypes extends AttributeBuilder {
    private List<String> warnings = new ArrayList<String>();
    private List<String> error = new ArrayList<String>();
    private List<Group> assetClassificationTypeGroups_;
    //map of <asset classification soft attr id(with market prefix), created asset classification gp desc(7x props mapping)
    private Map<String, String> attrDtoId_AssetClassificationTypeGpId_Map_; 
    
    /**
     * The spaced names here pair with the unspaced names below: "market.Asset Class" becomes
     * "market.AssetClass", and likewise for subclass and type.
     */
    private final String ASSET_CLASS_7x = "Asset Class";
    private final String ASSET_SUBCLASS_7x = "Asset Subclass";
    private final String ASSET_TYPE_7x = "Asset Type";    
    private final String ASSET_CLASS_6x = "AssetClass";
    private final String ASSET_SUBCLASS_6x = "AssetSubclass";
    private final String ASSET_TYPE_6x = "AssetType"; 
    private final String ASSET_CLASSES_MG_ID = "AssetClasses";
    private final String ASSET_CLASSES_MG_DESC = "Classification of Asset Classes";
    
    private Group assetClassGp_;
    private Collection<WorkspaceElement> additionalCreatedObjects_;
    private List<Group> secondLevelAssetClassificationGroup_;    
    
    /**
     * With isCreateAssetClassifications false, the map and the group list stay empty, so the later
     * second-level update returns at once.
     */
    AssetClassificationTypes(Workspace ws, IDataController dctx, LocalDate jdate, boolean isCreateAssetClassifications){
        super(ws, dctx, jdate);
        this.ws_ = ws;
        this.dctx_ = dctx;
        this.jdate_ = jdate;       
        this.attrDtoId_AssetClassificationTypeGpId_Map_ = new HashMap<String, String>();
        assetClassificationTypeGroups_ = new  ArrayList<Group>();
        secondLevelAssetClassificationGroup_ = new ArrayList<Group>();
        if(isCreateAssetClassifications){
            this.createAssetClassificationTypeGroups();        
        }
    }

    private void createAssetClassificationTypeGroups() {
        Set<Attribute<?>> assetClassificationTypes = this.getAssetClassificationTypeAttributes();        
        createAssetClassificationTypeGroups(assetClassificationTypes);
    }
    
    /**
     * Returns a set of all possible asset classification type attributes.
     *  
     * @return Set&lt;Attribute&lt;?&gt;&gt; of attributes
     */
    private Set<Attribute<?>> getAssetClassificationTypeAttributes(){
        // A HashSet merges the three sorted results, so duplicates across them collapse and their
        // order is lost.
        Set<Attribute<?>> assetClassificationTypes = new HashSet<Attribute<?>>();
        //get the asset type, asset class and asset subclass attributes
        SortedSet<Attribute<?>> assetType_7x = this.dctx_.getAttributeHeaders("market." + ASSET_TYPE_7x, this.jdate_, this.jdate_);
        // A missing attribute gives null here and adds nothing, so any subset of the three may be
        // found.
        if(assetType_7x != null) {
            assetClassificationTypes.addAll(assetType_7x);
        }

        SortedSet<Attribute<?>> assetClass_7x = this.dctx_.getAttributeHeaders("market." + ASSET_CLASS_7x, this.jdate_, this.jdate_);
        if(assetClass_7x != null) {
            assetClassificationTypes.addAll(assetClass_7x);
        }

        SortedSet<Attribute<?>> assetSubclass_7x = this.dctx_.getAttributeHeaders("market." + ASSET_SUBCLASS_7x, this.jdate_, this.jdate_);
        if(assetSubclass_7x != null) {
            assetClassificationTypes.addAll(assetSubclass_7x);
        }
        return assetClassificationTypes;
    }

    /**
     * 
     * @param assetClassificationTypes Set&lt;Attribute&lt;?&gt;&gt; set of asset classification type attributes
     */
    private void createAssetClassificationTypeGroups(Set<Attribute<?>> assetClassificationTypes) {        
        // On an empty set no group is created and assetClassGp_ stays null.
        if(assetClassificationTypes.size() == 0){
            return;
        }        
        for (Attribute<?> assetClassificationTypeAttr : assetClassificationTypes){
            Group gp;
            String attId = assetClassificationTypeAttr.getName();
            // The name is translated before the workspace lookup, so a group already present under
            // "market.AssetClass" is not rebuilt from "market.Asset Class".
            if(attId.equals("market." + ASSET_CLASS_7x)){
                attId = "market." + ASSET_CLASS_6x;
            }else if(attId.equals("market." + ASSET_SUBCLASS_7x)){
                attId = "market." + ASSET_SUBCLASS_6x;
            }else if(attId.equals("market." + ASSET_TYPE_7x)){
                attId = "market." + ASSET_TYPE_6x;
            }            
            if(this.ws_.getGroup(attId) == null){
                gp = buildGroup(this.ws_, assetClassificationTypeAttr);
                String updatedGpName = updateGroupName(gp);
                // Only the group renamed to market.AssetClass is remembered; the second-level
                // groups are drawn from its text values.
                if(updatedGpName.equals("market." + ASSET_CLASS_6x)){
                    this.assetClassGp_ = gp; 
                }
                // The key keeps the original spaced attribute name so the attribute can be found
                // again, while the value is the renamed group identity.
                this.attrDtoId_AssetClassificationTypeGpId_Map_.put(assetClassificationTypeAttr.getName(), updatedGpName);
                this.assetClassificationTypeGroups_.add(gp);            
            }
            
        }
    }
    
    /**
     * 
     * @param gp Group instance
     * @return String groupIdentity (gpId) of the updated Group instance
     */
    private String updateGroupName(Group gp){
        // The same translation is applied to the identity buildGroup gave the group, and the
        // identity is set even when no rename matched.
        String gpId = gp.getIdentity();
        if(gpId.equals("market." + ASSET_CLASS_7x)){
            gpId = "market." + ASSET_CLASS_6x;
        }else if(gpId.equals("market." + ASSET_SUBCLASS_7x)){
            gpId = "market." + ASSET_SUBCLASS_6x;
        }else if(gpId.equals("market." + ASSET_TYPE_7x)){
            gpId = "market." + ASSET_TYPE_6x;
        }
        gp.setIdentity(gpId);
        return gpId;
    }
    
    void updateAssetClassificationGroups(Set<Asset> assetsDto, Set<com.bravivex.portfolioprecision.Asset> assets_6x){
        this.updateAttributes(this.attrDtoId_AssetClassificationTypeGpId_Map_, assetsDto);
        
        //update each existing asset classification type group with appropriate second level asset classification groups
        this.updateSecondLevelAssetClassGroups(assets_6x);
    }    
    
    private void updateSecondLevelAssetClassGroups(Set<com.bravivex.portfolioprecision.Asset> assets_6x){
        if(this.assetClassificationTypeGroups_.size() == 0){
            return;
        }        
        // This is reset on each call, so only the elements created by the latest call are
        // reported.
        this.additionalCreatedObjects_ = new ArrayList<WorkspaceElement>();
        // An existing metagroup is reused; only a newly built one counts as created.
        Metagroup assetClassesMg = this.ws_.getMetagroup(ASSET_CLASSES_MG_ID);
        if(assetClassesMg == null){
            assetClassesMg = new Metagroup(this.ws_, ASSET_CLASSES_MG_ID, ASSET_CLASSES_MG_DESC, this.ws_.getDate());
            ((Collection) this.additionalCreatedObjects_).add(assetClassesMg);
        }      
        for(com.bravivex.portfolioprecision.Asset asset: assets_6x){
            // Assets outside the asset class group are skipped, and when no asset class group was
            // created the loop adds nothing.
            if((this.assetClassGp_ != null) && (this.assetClassGp_.containsAsset(asset))){
                // The asset class group is treated as a TextGroup, and the asset's text value in
                // it becomes the identity of its second-level group.
                String secondLevelAssetClassificationInfo = ((TextGroup)this.assetClassGp_).getTextComposition(asset);
                Group secondLevelAssetClassificationGroup = this.ws_.getGroup(secondLevelAssetClassificationInfo);
                // When the workspace has no group of that identity, a SimpleGroup is made, added
                // to the metagroup with weight 1.0, and recorded in both the second-level list and
                // the created elements.
                if(secondLevelAssetClassificationGroup == null){

                    secondLevelAssetClassificationGroup = new SimpleGroup(this.ws_, secondLevelAssetClassificationInfo, "", Unit.NUMBER);
                    this.secondLevelAssetClassificationGroup_.add(secondLevelAssetClassificationGroup);

                    assetClassesMg.addGroup(secondLevelAssetClassificationGroup, 1.0);
                    this.additionalCreatedObjects_.add(secondLevelAssetClassificationGroup);    
                }     
                // A composition of 1.0 marks the asset as a member of its second-level group.
                secondLevelAssetClassificationGroup.setComposition(asset, 1.0);
            }            
        }             
    }
    
    Collection<WorkspaceElement> getAdditionallyCreatedElements() {
        // This is null until a second-level update has run past its early return, so an empty list
        // is returned instead.
        if (this.additionalCreatedObjects_ == null)
            return Collections.emptyList();
        // Callers get a read-only view of the internal collection.
        return Collections.unmodifiableCollection(this.additionalCreatedObjects_);
    }

    Collection<Group> getAssetClassificationGroups() {
        // The live internal list is returned, so changes by the caller affect this object.
        return this.assetClassificationTypeGroups_;
    }
    
    List<Group> getSecondLevelAssetClassificationGroups(){
        return this.secondLevelAssetClassificationGroup_;
    }
    
    List<String> getWarnings(){
        return this.warnings;
    }
    
    /**
     * After this the warning and group getters return null, and a second call would throw
     * NullPointerException on the nulled lists, so it must run at most once.
     */
    void unload(){   
        super.unloadProvider();
        this.warnings.clear();
        this.warnings = null;        
        this.error.clear();
        this.error = null;
        this.assetClassificationTypeGroups_.clear();
        this.assetClassificationTypeGroups_ = null;
        this.secondLevelAssetClassificationGroup_.clear();
        this.secondLevelAssetClassificationGroup_ = null;
    }
}
