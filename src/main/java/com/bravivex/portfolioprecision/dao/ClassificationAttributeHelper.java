/*
 * Keeps one text-unit classification attribute group per top-level classification of a workspace.
 * For each asset, the attribute holds the identity of the direct group or second-level
 * sub-classification that gives the asset the largest weighted share. The update methods first
 * reconcile attributes with the current top-level classifications, creating missing ones and
 * collecting those whose metagroup is gone, and then recompute the compositions. Instance methods
 * act on the held workspace. Attributes marked for destruction are only returned to the caller,
 * never destroyed here.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.ClassificationAttributeGroup;
import com.bravivex.portfolioprecision.CombinedClassification;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.TextGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class ClassificationAttributeHelper {
	
	/**
	 * Collects attribute groups created, or marked for destruction, during one reconciliation. The
	 * sets drop duplicates, and the getters return immutable copies, so later adds do not show up
	 * in earlier results.
	 */
	public static class GroupActions {
		
		public void addCreated(ClassificationAttributeGroup g) {
			created_.add(g);			
		}
		
		public void addDestroyed(ClassificationAttributeGroup g) {
			destroyed_.add(g);			
		}
		
		public Collection<ClassificationAttributeGroup> getCreated() {
			return ImmutableSet.copyOf(created_);
		}
		
		public Collection<ClassificationAttributeGroup> getToDestroy() {
			return ImmutableSet.copyOf(destroyed_);
		}
		
		private Collection<ClassificationAttributeGroup> created_ = Sets.newHashSet();
		private Collection<ClassificationAttributeGroup> destroyed_ = Sets.newHashSet();
		
		
		
	}

	public static String CLASSIFICATION_ATTRIBUTES_GROUP_FOLDER_NAME = "Classification Attributes";
	
	
	/**
	 * Workspace used by every instance method to list groups and metagroups; setWorkspace
	 * retargets all later calls.
	 */
	private Workspace ws;
	
	
	public Workspace getWorkspace() {
		return ws;
	}

	public void setWorkspace(Workspace ws) {
		this.ws = ws;
	}

	public ClassificationAttributeHelper(Workspace ws) {
		this.ws = ws;
	}
	
	/**
	 * Do a full update of toplevel classifications associated to the given group
	 * 
	 * @param group
	 */
	public GroupActions updateClassificationAttributesOfTopLevelClassificationAssociatedToGroup (Group group) {
		// Computed before reconciliation, so only classifications that were already top level and
		// contain the group get their compositions refreshed.
		Collection<Metagroup> metagroupsAssociatedToGroups = getTopLevelMetagroupsAssociatedToGroup(group);
		// Runs before the loop so that newly created attributes exist when their compositions are
		// recomputed; the destroy list is returned to the caller without being applied.
		GroupActions actions = updateMapTopLevelclassificationsToAttributes();

		for (Metagroup mg : metagroupsAssociatedToGroups) {
			updateClassificationAttributes(mg);
		}
		return actions;
	}
	
	/**
	 * Do a full update of all top level classifications and their associated groups
	 * 
	 */
	public GroupActions updateClassificationAttributes() {
		Collection<Metagroup> topLevelClassifications = getTopLevelClassifications();		
		// Newly created attributes are already filled by their creation, and the loop fills them
		// again; every top-level attribute ends up recomputed.
		GroupActions actions = updateMapTopLevelclassificationsToAttributes();
		for (Metagroup topLevelClassification : topLevelClassifications) {
			updateClassificationAttributes(topLevelClassification);			
		}
		return actions;
	}

	protected Set<Metagroup> getTopLevelClassifications() {
		Set<Metagroup> topLevels = new LinkedHashSet<>();
		// Keeps combined classifications themselves and metagroups that are not part of one, so
		// members of a combined classification never get their own attribute.
		Predicate<Metagroup> notCC = mg -> (mg instanceof CombinedClassification) || !mg.isPartOfCombinedClassification();
		ws.getMetagroups().stream().filter(notCC.and(ClassificationAttributeHelper::isTopLevelMetagroup)).forEach(mg -> {
			boolean isCommonFactorClassification = isCommonFactorClassification(mg);
			// A metagroup whose identity ends with ".Common Factors" is replaced by its direct
			// sub-metagroups, so each of those gets its own attribute instead.
			if(isCommonFactorClassification) {
				topLevels.addAll(mg.getMetagroups());
			}
			else {
				topLevels.add(mg);
			}
			
		});
		// Insertion order follows the workspace metagroup order, and a sub-metagroup reached twice
		// is kept once.
		return topLevels;
	}
	
	
	
	/**
	 * Update the values of the attribute of a given top level classification,
	 * if that classification attribute exists.
	 * 
	 * @param classification
	 */
	public void updateClassificationAttributes (Metagroup classification) {
		
		// The attribute may hold the base identity or a suffixed one, so it is found by its
		// metagroup.
		ClassificationAttributeGroup classificationAttribute = findClassificationAttribute(ws, classification);
		// Only an attribute that already exists is refreshed; none is created here.
		if (classificationAttribute != null) {
			initializeClassificationAttribute(classificationAttribute, classification);			
		}	
	}
	
	/**
	 * Map the top level classifications to a list of existing classification attributes,
	 * creating new classification attributes if needed
	 */
	private GroupActions updateMapTopLevelclassificationsToAttributes() {
		GroupActions actions = new GroupActions();
		Collection<Metagroup> topMetagroups = getTopLevelClassifications();
		for ( Metagroup classification : topMetagroups) {
			String classificationAttrId = getClassificationAttributeIdentity(classification);

			Group gp = ws.getGroup(classificationAttrId);
			// This lookup uses the unsuffixed identity only; an attribute stored under a suffixed
			// identity is found again inside the create call, reused there and not reported as
			// created.
			if (gp == null) {
				gp = createClassificationTextAttributeByMetagroup(classification);
				if (gp != null) {
					actions.addCreated( (ClassificationAttributeGroup)gp);
				}
			}
		} 
		
		
		
		// Any attribute whose metagroup is null, invalid or no longer top level is marked for
		// destruction.
		Iterable<ClassificationAttributeGroup> classificationAttrs = Iterables.filter(ws.getGroups(), ClassificationAttributeGroup.class);
		for (ClassificationAttributeGroup gp : classificationAttrs ) {
			Metagroup mg = gp.getMetagroup();
			if (mg != null && mg.isValid() && topMetagroups.contains(mg))
				continue;
			actions.addDestroyed(gp);
		}
		return actions;
	}


	/**
	 * Remove a Classification Attribute
	 * @param classification
	 */
	public void removeToplevelClassification( Metagroup classification ) {
		// The attribute is found by its metagroup; nothing happens when none exists.
		removeClassificationAtrtibutes(classification);
	}
	
	
	
	/**
	 * Create the needed classification text attributes based on the top level metagroups.
	 */
	public GroupActions createClassificationAttributesFromTopLevelMetagroups() {		
		GroupActions actions = new GroupActions();		
		// An attribute that already exists is recomputed, but it is not reported as created.
		for ( Metagroup metagroup : getTopLevelClassifications() ) {
			ClassificationAttributeGroup g = createClassificationTextAttributeByMetagroup(metagroup);
			if ( g != null) {
				actions.addCreated(g);
			}
		}
		return actions;
	}


	private boolean isCommonFactorClassification(Metagroup metagroup) {
		return metagroup.getIdentity().endsWith(".Common Factors");
	}


	/**
	 * Initializes the classification text attribute according to the classification. 
	 * The composition of each asset will be the group or sub-classification in which it has the highest weight.
	 * 
	 * @param classificationAttribute the classification text attribute to initialize.
	 * @param topLevelClassification the classification according to which the classification text attribute will be initialized.
	 */
	public static void initializeClassificationAttribute(TextGroup classificationAttribute, Metagroup topLevelClassification) {
		// Combined classifications are skipped, so their attribute keeps whatever composition it
		// already has.
		if (topLevelClassification instanceof CombinedClassification)
			return;
		Set<Asset> assets = topLevelClassification.getAssets();
		
		Map<Asset, IdentifiableObject> assetsPrimaryClassificationMap = getAssetsPrimaryClassificationMapByTopLevelClassification(topLevelClassification);
		
		for (Asset asset : assets ) { 
			IdentifiableObject primaryClassification = assetsPrimaryClassificationMap.get(asset);
			// An asset with no winning classification keeps its previous composition rather than
			// being cleared.
			if (primaryClassification == null) continue;
			classificationAttribute.setComposition(asset,primaryClassification.getIdentity());
		}
	}


	

	/**
	 * Builds each asset's winner by merging candidate weight maps in turn. Direct groups are
	 * processed before sub-classifications, and a later candidate replaces the current winner only
	 * when its weight is strictly larger, so on a tie the earlier candidate stays.
	 */
	private static Map<Asset, IdentifiableObject> getAssetsPrimaryClassificationMapByTopLevelClassification(
			Metagroup topLevelClassification) {
		Set<Metagroup> secondLevelClassifications = topLevelClassification.getMetagroups();
		Map<Asset, IdentifiableObject> assetsPrimaryClassification = new HashMap<>();
		Map<Asset, Double> assetsHighestWeights = new HashMap<>();
		
		
		// Get primary classification contribution from each group directly belonging to the classification
		for (Group group : topLevelClassification.getGroups()) {
			Map<Asset, Double> assetsWeightsByGroup = getAssetsWeightsByGroup(group);
			double groupWeight = topLevelClassification.getWeight(group);
			// Scales the map in place; the return value is not needed because the same map is then
			// passed on.
			multiplyAllAssetWeightsByWeight(assetsWeightsByGroup, groupWeight);
			updateAssetsPrimaryClassification(assetsPrimaryClassification, assetsHighestWeights, assetsWeightsByGroup, group);
		}
		
		// Get primary classification contribution from each subclassification
		for (Metagroup secondLevelClassification : secondLevelClassifications) {
			// Sums the asset's weight through every level below the sub-classification, each level
			// scaled by its weight in its parent. Example: a group of weight 0.5 in the
			// sub-classification holding the asset at 0.4, with the sub-classification weighted
			// 1.0 in the top level, gives 0.2. That loses to a direct group of weight 1.0 holding
			// the asset at 0.6.
			Map<Asset, Double> assetsWeightsByClassification = getAssetsWeightsByClassification(secondLevelClassification);
			double classificationWeight = topLevelClassification.getWeight(secondLevelClassification);
			multiplyAllAssetWeightsByWeight(assetsWeightsByClassification, classificationWeight);
			updateAssetsPrimaryClassification(assetsPrimaryClassification, assetsHighestWeights,assetsWeightsByClassification, secondLevelClassification);
		}
		
		return assetsPrimaryClassification;
	}


	
	private static void updateAssetsPrimaryClassification(Map<Asset, IdentifiableObject> currentAssetsPrimaryClassificationMap,
			Map<Asset, Double> currentAssetsHighestWeightsMap, Map<Asset, Double> assetsWeightsByClassificationMap,
			IdentifiableObject classification) {
		
		for (Map.Entry<Asset, Double> entry: assetsWeightsByClassificationMap.entrySet()) {
			Asset asset = entry.getKey();
			Double newWeight = entry.getValue();
			IdentifiableObject currentPrimaryClassification = currentAssetsPrimaryClassificationMap.get(asset);
			// The first candidate seen for an asset always wins, whatever its weight, even zero or
			// negative.
			if (currentPrimaryClassification == null) {
				currentAssetsPrimaryClassificationMap.put(asset, classification);
				currentAssetsHighestWeightsMap.put(asset, newWeight);
				continue;
			}
			Double currentHighestWeight = currentAssetsHighestWeightsMap.get(asset);
			if (newWeight > currentHighestWeight) {
				currentAssetsPrimaryClassificationMap.put(asset, classification);
				currentAssetsHighestWeightsMap.put(asset, newWeight);
			}
		}
	}


	/**
	 * Mutually recursive with getAssetsWeightsBySubClassificationsOfClassification; the recursion
	 * ends at metagroups with no sub-metagroups.
	 */
	private static Map<Asset, Double> getAssetsWeightsByClassification(Metagroup classification) {
		Map<Asset, Double> assetWeightsInSubGroups = getAssetsWeightsBySubGroupsOfClassification(classification);
		
		Map<Asset, Double> assetsWeightsInSubClassifications = getAssetsWeightsBySubClassificationsOfClassification(classification);
		
		Map<Asset, Double> result = addAssetWeigthsMaps(assetWeightsInSubGroups, assetsWeightsInSubClassifications);
		
		return result;
	}
	
	private static Map<Asset, Double> getAssetsWeightsBySubGroupsOfClassification(Metagroup classification) {
		
		Map<Asset, Double> assetWeightsResult = new HashMap<>();
		
		// first get all assets weights from all subgroups 
		for ( Group group : classification.getGroups()) {
			// Inside sub-classifications, groups contribute their plain composition scaled by
			// their weight, without the text-weight path used for direct groups.
			double groupWeight = classification.getWeight(group);
			for (Asset asset : group.getAssets()) {	
				double weight = group.getComposition(asset);
				addAssetWeightToAssetsMap(asset, weight * groupWeight, assetWeightsResult);
			}			
		}
		return assetWeightsResult;
	}
	
	private static Map<Asset, Double> getAssetsWeightsByGroup(Group group) {
		Map<Asset, Double> assetWeightsResult = new HashMap<>();
		for (Asset asset : group.getAssets()) {
			double weight = 0D;
			// Text-unit groups have no numeric composition, so their weight comes from the text
			// composition weight instead.
			if (Group.isTextUnitGroup(group))
				weight = ((DynamicGroup) group).getTextCompositionWeight(asset);
			else 
				weight = group.getComposition(asset);
				
			addAssetWeightToAssetsMap(asset, weight, assetWeightsResult);
		}
		
		return assetWeightsResult;
	}

	private static Map<Asset, Double> getAssetsWeightsBySubClassificationsOfClassification(Metagroup classification) {
		Map<Asset, Double> assetWeightsResult = new HashMap<>();
		for ( Metagroup subClassification : classification.getMetagroups()) {	
			Map<Asset, Double> assetsWeightsInSubClassifications = getAssetsWeightsByClassification(subClassification);
			Double subClassificationWeight = classification.getWeight(subClassification);
			assetsWeightsInSubClassifications = multiplyAllAssetWeightsByWeight(assetsWeightsInSubClassifications, subClassificationWeight);
			// Replaced with a fresh merged map each time, so the maps returned by the recursion
			// are not altered by the merge.
			assetWeightsResult = addAssetWeigthsMaps(assetWeightsResult, assetsWeightsInSubClassifications);			
		}
		return assetWeightsResult;
	}


	/**
	 * Sums the weights of an asset met more than once; this mutates the map it is given and
	 * returns that same map.
	 */
	private static Map<Asset, Double> addAssetWeightToAssetsMap(Asset asset, Double weight, Map<Asset, Double> assetsMap) {
		Double currentWeight = assetsMap.get(asset);
		if (currentWeight == null) {
			assetsMap.put(asset, weight);
		} else {
			assetsMap.put(asset, currentWeight + weight);
		}
		return assetsMap;
	}


	private static Map<Asset, Double> addAssetWeigthsMaps(Map<Asset, Double> assetWeigths1,
			Map<Asset, Double> assetWeigths2) {

		// Copies the first map, so neither argument is changed and the sums land in a new map.
		Map<Asset, Double> assetWeightsResult = new HashMap<>(assetWeigths1);
		
		for (Map.Entry<Asset, Double> entry : assetWeigths2.entrySet()) {
			addAssetWeightToAssetsMap(entry.getKey(), entry.getValue(), assetWeightsResult);
		}
		
		return assetWeightsResult;
	}


	/**
	 * Mutates and returns the same map; replacing the value of a key that already exists during
	 * entry iteration changes no structure, so the iteration stays valid.
	 */
	private static Map<Asset, Double> multiplyAllAssetWeightsByWeight(Map<Asset, Double> assetsMap, Double weight) {
		for (Map.Entry<Asset, Double> entry : assetsMap.entrySet()) {
			assetsMap.put(entry.getKey(), entry.getValue() * weight);
		}
		return assetsMap;
	}



	/**
	 * A group of any type with that identity counts, so a non-attribute group also blocks the
	 * identity.
	 */
	private static boolean existAnotherGroupAttributeWithId(String classificationAttributeId, Metagroup metagroup) {
		Group classificationAttribute = metagroup.getWorkspace().getGroup(classificationAttributeId);
		return classificationAttribute != null;
	}
	
	/**
	 * @return the classification attribute of a metagroup, whatever its identity suffix, or null
	 */
	public static ClassificationAttributeGroup findClassificationAttribute(Workspace ws, Metagroup metagroup) {
		// Matches on the stored metagroup rather than on identity, so suffixed attributes are
		// found; if several match, the first in workspace group order is returned.
		for (ClassificationAttributeGroup g : Iterables.filter(ws.getGroups(), ClassificationAttributeGroup.class)) {
			if (metagroup.equals(g.getMetagroup()))
				return g;
		}
		return null;
	}
	
	/**
	 * Returns only an attribute that is newly built. An existing one is reused and recomputed, and
	 * the method returns null; it also returns null for an InternalRef.
	 */
	private ClassificationAttributeGroup createClassificationTextAttributeByMetagroup(Metagroup metagroup) {
		ClassificationAttributeGroup result = null;
		
		if (metagroup instanceof InternalRef)
			return result;
		
		String classificationAttributeId = getClassificationAttributeIdentity(metagroup);
		
		ClassificationAttributeGroup existing = findClassificationAttribute(ws, metagroup);
		// Prefers an attribute already tied to the metagroup, then whatever group holds the
		// unsuffixed identity.
		Group group = existing != null ? existing : ws.getGroup(classificationAttributeId);
		ClassificationAttributeGroup classificationAttribute = null;
		
		if (group instanceof ClassificationAttributeGroup) {
			classificationAttribute = (ClassificationAttributeGroup)group;
		} else {
			// Here the unsuffixed identity is either free or taken by a group that is not an
			// attribute, so a free suffixed candidate is chosen instead.
			classificationAttributeId = createClassificationAttributeIdentityCandidate(metagroup);
			if (ws.getGroup(classificationAttributeId)==null){
				classificationAttribute	= new ClassificationAttributeGroup(ws,classificationAttributeId,classificationAttributeId, Unit.TEXT, metagroup);
				result = classificationAttribute;
			}
		}
		initializeClassificationAttribute(classificationAttribute, metagroup);
		return result;
	}
	
	
	public static String getClassificationAttributeIdentity(Metagroup metagroup) {
		return "Classification-" + metagroup.getIdentity();
	}
	
	public static String createClassificationAttributeIdentityCandidate(Metagroup metagroup) {

		String newId = "Classification-" + metagroup.getIdentity();

		int i = 1;
		String candidate = newId;
		// Example: if "Classification-Sector" and "Classification-Sector(1)" both exist, the loop
		// returns "Classification-Sector(2)". It checks the metagroup's own workspace, not the
		// helper's.
		while (existAnotherGroupAttributeWithId(candidate, metagroup)) {
			candidate = newId + "(" + i + ")";
			i++;
		}

		return candidate;

	}
	
	
	private Collection<Metagroup> getTopLevelMetagroupsAssociatedToGroup(Group group) {

		Collection<Metagroup> returnList = new ArrayList<Metagroup>();
		for (Metagroup metagroup : getTopLevelClassifications()) {
			// Keeps a top-level classification when its full group set, as returned by
			// getAllGroups, contains the group.
			if (metagroup.getAllGroups().contains(group)) {
				returnList.add(metagroup);
			}
		}

		return returnList;
	}
	
	/**
	 * Is the given metagroup a top level metagroup
	 */
	public static boolean isTopLevelMetagroup(Metagroup mg) {
		// Top level means the metagroup has no parent metagroups.
		return mg.getParentMetagroups().isEmpty();
	}
	

	public  Collection<Metagroup> getAllMetagroupsOfMetagroup( Metagroup metagroup) {
		// Depth-first, each parent before its descendants; an ArrayList is used, so a metagroup
		// reachable by two paths appears twice.
		Collection<Metagroup> allMetagroups = new ArrayList<Metagroup>();
		for (Metagroup subMetagroup : metagroup.getMetagroups()) {
			allMetagroups.add(subMetagroup);
			allMetagroups.addAll(getAllMetagroupsOfMetagroup(subMetagroup));
		}

		return allMetagroups;
	}
	

	

	public  boolean isClassificationAttribute( Group group ) {
		return group != null && group instanceof ClassificationAttributeGroup;		
	}
	
	


	public void removeClassificationAtrtibutes(Metagroup mg) {	
			// Only the first attribute found for the metagroup is destroyed.
			Group gp = findClassificationAttribute(ws, mg);
			if (gp != null)
				gp.destroy();
	}

	
	
}
