/*
 * Builds workspace groups and metagroups for market classifications read through the data
 * controller, and later fills in their per-asset values. Classification attributes tagged in the
 * database become Groups, and classification schemes become Metagroups through a MetagroupBuilder.
 * Three maps shared by the methods record each created Group's identity, its classification family
 * and the constituent Attribute, and updateClassificationAttributes relies on them. Creation has
 * to run before updateClassificationAttributes, and unload sets every collection to null, so the
 * instance cannot be used again afterwards.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.Tag;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.classification.Classification;
import com.axioma.model.classification.ClassificationNode;
import com.axioma.model.classification.ClassificationScheme;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.dao.ClassificationAttributeHelper;
import com.bravivex.portfolioprecision.dbdao.helper.AxiomaClassificationIdentityGenerator;
import com.bravivex.portfolioprecision.dbdao.helper.CombinedClassificationIdentityGenerator;
import com.bravivex.portfolioprecision.dbdao.helper.CustomClassificationIdentityGenerator;
import com.bravivex.portfolioprecision.dbdao.helper.IClassificationIdentityGenerator;
import com.bravivex.utilities.collections.MissingDataDetailsTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/** 
 * Creates classification/market attributes, metagroups from database.
 * The GICS, TSEC and ICB classifications are added only if they are in the given
 * list of market classifications.
 *
 * The classification attributes are modeled as Groups, created in workspace.
 * Metagroups of the classifications are created in workspace.
 *
 * A hash map maps the name of each classification attribute from the database
 * to the identity of the Group created for it.
 */
class ClassificationAttributesFromDatabaseProvider extends AttributeBuilder{
	/**
	 * Returned by getWarnings and emptied, then nulled, by unload.
	 */
	List<String> warnings = new ArrayList<String>();
	List<String> error = new ArrayList<String>();
    private List<Metagroup> mgs_ = new ArrayList<Metagroup>();
    //classificationAttrDtoId_GpId_Map_ maps name of classification attribute from DB to created Group's identity for the attribute
    private Map<String, String> classificationAttrDtoId_GpId_Map_ = new HashMap<String, String>();
    
    //This map maps the Group object for the classification attribute to the classification.
    private Map<Group, String> groupClassificationFamilyMap_ = new HashMap<Group, String>();
    
    //Mapping from classification attribute name to the Attribute, used when updating the attributes.
    private Map<String, Attribute<?>> nameToAttributeMap_ = Maps.newHashMap();

	/**
	 * The joda date converted once, used to date the Metagroups built here.
	 */
	Date date_;
    private final ClassificationAttributeHelper caHelper;

	public ClassificationAttributesFromDatabaseProvider(Workspace ws, IDataController dctx, LocalDate jdate){
		// The superclass receives the same values that are assigned below, so both share one
		// workspace, controller and date.
		super(ws, dctx, jdate);
		ws_ = ws;
		dctx_ = dctx;
		jdate_ = jdate;
		date_ = jdate.toDate();
		caHelper = new ClassificationAttributeHelper(ws_);
	}
	

	/**
	 * The attribute Groups are built before the metagroups. The returned collection is gathered
	 * before caHelper derives attributes from the top-level metagroups, so it holds only the
	 * metagroups and attribute Groups made by this instance.
	 */
	Collection<WorkspaceElement> create_GICS_TSEC_ICB_ClassificationAttributes_And_Metagroups(List<String> marketClassifications) {
		create_GICS_TSEC_ICB_ClassificationAttributes(marketClassifications);
		createGICS_TSEC_ICB_Metagroups(marketClassifications);
		Collection<WorkspaceElement> wes = new ArrayList<WorkspaceElement>();
		wes.addAll(mgs_);
		wes.addAll(groupClassificationFamilyMap_.keySet());
		caHelper.createClassificationAttributesFromTopLevelMetagroups();
		return wes;
	}

	/**
	 * Creates metagroups for: GICS, TSEC, ICB if they are in the given list
	 * @param marketClassifications the market classifications to create
	 */
	private void createGICS_TSEC_ICB_Metagroups(List<String> marketClassifications) {
		// A non-null level is passed for each scheme, so no existence or permission checks are
		// made and no constituent Groups are built here.
		MetagroupBuilder mgb = new MetagroupBuilder(ws_, date_);
		
		if(marketClassifications.contains("GICS"))
		{
			createMetagroupFromClassificationScheme(mgb, "GICS", "Sectors");
		}
		
		if(marketClassifications.contains("TSEC"))
		{
			createMetagroupFromClassificationScheme(mgb, "TSEC", "Industries");
		}
		
		if(marketClassifications.contains("ICB"))
		{
			createMetagroupFromClassificationScheme(mgb, "ICB", "Industries");
		}
	}
	
	/**
	 * With a null level the existence and permission checks run and a Group is built for every
	 * leaf. The returned collection also holds everything made by earlier calls on this instance,
	 * because mgs_ and the group map accumulate.
	 */
	Collection<WorkspaceElement> createMetagroup(String dbClassificationName) {
		MetagroupBuilder mgb = new MetagroupBuilder(ws_, date_);
		createMetagroupFromClassificationScheme(mgb, dbClassificationName, null);
		Collection<WorkspaceElement> wes = new ArrayList<WorkspaceElement>();
		wes.addAll(mgs_);
		wes.addAll(groupClassificationFamilyMap_.keySet());
		return wes;
	}
	
	/**
	 * Keeps only the classification-attribute names whose family is in marketClassifications. GICS
	 * is matched by the substring "market.GICS", while TSEC and ICB are matched anywhere in the
	 * name. For example, with the list ["GICS"], "market.GICS.Sector" is kept and
	 * "market.ICB.Industry" is skipped. Names matching none of the three families are dropped.
	 */
	private void create_GICS_TSEC_ICB_ClassificationAttributes(List<String> marketClassifications) {
		Set<String> names = dctx_.getAttributeNamesForTag(Tag.CLASSIFICATION_ATTRIBUTE);
		Set<String> namesToGet = new HashSet<String>();
		for (String name : names) {
			String classificationAttrType = "GICS";
			int classificationAttrHeaderPos = name.indexOf("market." + classificationAttrType); 
			if (classificationAttrHeaderPos != -1 && !marketClassifications.contains(classificationAttrType)) continue;

			if(classificationAttrHeaderPos == -1)
			{
				classificationAttrType = "TSEC";
				classificationAttrHeaderPos = name.indexOf(classificationAttrType);
			}

			if (classificationAttrHeaderPos != -1 && !marketClassifications.contains(classificationAttrType)) continue;

			if(classificationAttrHeaderPos == -1)
			{
				classificationAttrType = "ICB";
				classificationAttrHeaderPos = name.indexOf(classificationAttrType);
			}
			if (classificationAttrHeaderPos != -1 && !marketClassifications.contains(classificationAttrType)) continue;

			if(classificationAttrHeaderPos == -1)continue;
			namesToGet.add(name);
		}

		// The family is worked out again, this time by a plain substring. A name containing
		// neither "GICS" nor "TSEC" falls into ICB, which holds here because the filter above
		// admitted only the three families.
		Set<Attribute<?>> attributes = dctx_.getAttributes(namesToGet, jdate_);
		String removePrefix = "";
		for (Attribute<?> att : attributes) {
			String rawClassificationAttrName = att.getName();
			String classificationAttrType = "GICS";
			int classificationAttrHeaderPos = rawClassificationAttrName.indexOf(classificationAttrType);
			if(classificationAttrHeaderPos == -1){
				classificationAttrType = "TSEC";
				classificationAttrHeaderPos = rawClassificationAttrName.indexOf(classificationAttrType);
			}
			if(classificationAttrHeaderPos == -1){
				classificationAttrType = "ICB";
			}
			// For example, a GICS attribute gets the prefix "market.GICS.", which buildGroup
			// strips from the name.
			removePrefix = "market." + classificationAttrType + ".";
			// Attributes whose database name is already a workspace group are skipped, so they are
			// not entered into the maps and are not updated later.
			if(ws_.getGroup(att.getName()) == null)
			{
				Group gp = buildGroup(ws_, att, removePrefix);
				classificationAttrDtoId_GpId_Map_.put(att.getName(), gp.getIdentity());
		        groupClassificationFamilyMap_.put(gp, classificationAttrType);
			}
		}
 	}

	/**
	 * Creates metagroups from the classification scheme. Without a classification level
	 * the whole classification is read and groups for its constituents are built.
	
	@param mgb
	@param classificationName
	@param classificationLevel
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createMetagroupFromClassificationScheme(MetagroupBuilder mgb,
			String classificationName, String classificationLevel)
	{
		// Both flags stay false when a level is given. As a result the NOT_AVAILABLE_ON_GIVEN_DATE
		// branch below can only be reached for a whole-classification read.
		boolean canReadClass = false;
		boolean classExists = false;
		if(classificationLevel == null)
		{
			classExists = dctx_.classificationExists(classificationName);
			canReadClass = dctx_.userCanReadClassification(classificationName);
			if(classExists && !canReadClass)
			{	
				ws_.addMissingDataDetails(MissingDataDetailsTable.Type.CLASSIFICATION, 
						MissingDataDetailsTable.Reason.READ_PERMISSION, classificationName);
			}
			if(!classExists)
			{
				ws_.addMissingDataDetails(MissingDataDetailsTable.Type.CLASSIFICATION, 
						MissingDataDetailsTable.Reason.DOES_NOT_EXIST, classificationName);
			}
		}
			
		// A level selects the controller overload that takes an empty set, and no level selects
		// the two-argument read.
		Classification classification = (classificationLevel != null) ?
				dctx_.getClassification(classificationName, jdate_, new HashSet()) : 
				dctx_.getClassification(classificationName, jdate_);
		
		if(classification != null)
		{
	        IClassificationIdentityGenerator idGen = getIdentityGenerator(classification);
			ClassificationScheme scheme = classification.getClassificationScheme();
			String topLevelName = null;
			if(classificationLevel == null)
			{
				// The classification's own name is the root path from which every constituent
				// group name is built.
				topLevelName = classification.getName();
				/* Creates the individual Groups for the atomic classes 
				created in mgb.buildMetagroupForClassificationLevelFromClassificationScheme */
				
				buildConstituentGroupsForCustomClassification(classification, scheme.getRoot(), idGen, topLevelName);
			}
			List<Metagroup> mgs = mgb.buildMetagroupForClassificationLevelFromClassificationScheme(scheme, classificationLevel, 
					classificationName, idGen.removePrefix(), idGen);
			mgs_.addAll(mgs);
		}else if(classification == null && canReadClass && classExists)
		{
			ws_.addMissingDataDetails(MissingDataDetailsTable.Type.CLASSIFICATION, 
					MissingDataDetailsTable.Reason.NOT_AVAILABLE_ON_GIVEN_DATE, classificationName);
		}
	}

	/**
	 * Custom and bucketized tags are checked first. A classification that also carries the
	 * combined tag therefore gets the custom generator, and one with none of these tags gets the
	 * Axioma generator.
	 */
	private IClassificationIdentityGenerator getIdentityGenerator(Classification classification) {
		Set<Tag> tags = classification.getTags();
		if(tags.contains(Tag.CUSTOM_CLASSIFICATION) ||
				tags.contains(Tag.BUCKETIZED_CLASSIFICATION))
		{
			return new CustomClassificationIdentityGenerator();
		}else if(tags.contains(Tag.COMBINED_CLASSIFICATION))
		{
			return new CombinedClassificationIdentityGenerator(classification.getName());
		}else	 
		{
			return new AxiomaClassificationIdentityGenerator();
		}
	}
	
	private void buildConstituentGroup(Classification classification, ClassificationNode node, 
			IClassificationIdentityGenerator idGen, String path){
		//Assuming the given ClassificationNode is a leaf
		@SuppressWarnings("unchecked")
		Attribute<Double> att = (Attribute<Double>) classification.getConstituents(node);
		// The attribute is renamed to the same path-based name that
		// buildConstituentGroupsForCustomClassification computes for this leaf. That name is both
		// the workspace group name and the map key.
		att.setName(idGen.getChildPrefix(path) + node.getName());
		att.setDescription("Attribute for classification " + classification.getName());
 		// Only a new group is recorded in the three maps. A leaf whose name already exists as a
 		// group is ignored, and its attribute is never updated.
 		if(ws_.getGroup(att.getName()) == null)
 		{
 			Group gp = buildGroup(ws_, att);
 			classificationAttrDtoId_GpId_Map_.put(att.getName(), gp.getIdentity());
 			groupClassificationFamilyMap_.put(gp, classification.getName());
 			nameToAttributeMap_.put(att.getName(), att);
 		}
	}

	/**
	 * Walks the scheme depth-first. Each inner node extends the path with its own prefixed name,
	 * while each leaf receives its parent's path. For example, a root child "A" with leaf "B"
	 * gives the path getChildPrefix(top)+"A" and the group getChildPrefix(that path)+"B".
	 */
	private void buildConstituentGroupsForCustomClassification(Classification classification, 
			ClassificationNode node, IClassificationIdentityGenerator idGen,
			String path) 
	{
		Set<ClassificationNode> children = node.getChildren();
		for(ClassificationNode child:children)
		{
			String name = idGen.getChildPrefix(path) + child.getName();
			if(!child.isLeaf())
			{
				buildConstituentGroupsForCustomClassification(classification, child, idGen, name);
			}else
			{
				buildConstituentGroup(classification, child, idGen, path);
			}
		}
	}

	void updateClassificationAttributes(Set<Asset> assetsDto) {
		// The first pass fills groups from the asset data and returns the names it updated.
		Set<String> updatedAttributes = updateAttributes(classificationAttrDtoId_GpId_Map_, assetsDto);
		// There may be additional classification attributes (custom classifications)
		// which were not updated above.
		// These classification attributes are updated using the contents of classification itself
		Set<String> attributesToUpdate = Sets.newHashSet(classificationAttrDtoId_GpId_Map_.keySet());
		// What remains are the names that the first pass did not update, such as custom
		// constituents. These are filled from the Attribute objects stored in nameToAttributeMap_,
		// and copies of the maps are passed.
		attributesToUpdate.removeAll(updatedAttributes);
		updateAttributes(Maps.newHashMap(classificationAttrDtoId_GpId_Map_), 
							attributesToUpdate, 
							Maps.newHashMap(nameToAttributeMap_));

		// Runs last, once every attribute group has its values.
		caHelper.updateClassificationAttributes();
	}

	List<String> getWarnings() {
		return warnings;
	}

	/**
	 * After this every collection is null: getWarnings returns null and the other methods throw
	 * NullPointerException.
	 */
	void unload() {
		warnings.clear(); warnings = null;
		error.clear(); error = null;
		mgs_.clear(); mgs_ = null;
		classificationAttrDtoId_GpId_Map_.clear(); classificationAttrDtoId_GpId_Map_ = null;
		groupClassificationFamilyMap_.clear(); groupClassificationFamilyMap_ = null;
		nameToAttributeMap_.clear(); nameToAttributeMap_ = null;
	}

	/**
	 * Returns the live map, so changes made through it alter this provider's state.
	 */
	public Map<Group, String> getClassificationAttributeMap() {
		return groupClassificationFamilyMap_;
	}

	/**
	 * A copy, so callers cannot change the map used by updateClassificationAttributes.
	 */
	public Map<String, Attribute<?>> getClassificationAttributes() {
		return Maps.newHashMap(nameToAttributeMap_);
	}
}
