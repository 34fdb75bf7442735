/*
 * Builds a classification tree by crossing chosen nesting levels of several source metagroups,
 * optionally bucketed by one final group, and turns that tree into workspace metagroups and
 * dynamic groups. The constructor or rebuildCombinedClassification calls
 * buildCombinedClassification. That method validates the inputs, registers this classification
 * with the workspace and grows a private ClassificationNode tree level by level from asset
 * intersections. visitNode then walks the tree, creating metagroups for inner nodes and
 * rule-driven DynamicGroups for full-depth leaves. Each leaf's assets are finally tagged with
 * their first-level branch in a classification attribute group; the input setters only mark the
 * object dirty, so a rebuild is needed to apply them.
 */
package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.actions.RestrictAction;
import com.bravivex.portfolioprecision.actions.SetAction;
import com.bravivex.portfolioprecision.dao.ClassificationAttributeHelper;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class CombinedClassification extends Metagroup {

	/**
	 * Ordered source levels: each pair is a metagroup and the nesting level of it whose elements
	 * form one tree level; never null after any constructor or setCombinedClassificationInput.
	 */
	private List<Pair<Metagroup, Integer>> classificationLevels;
	/**
	 * Node index keyed by (parent element identity, element identity); createNodes finds parents
	 * by column, so every node built from the same element, under any parent, receives children.
	 */
	private Table<String, String, List<ClassificationNode>> nodeTable = HashBasedTable.create();
	/**
	 * Optional group that buckets the deepest level, adding one extra tree level when present.
	 */
	private Group lastLevelGroup;
	/**
	 * Set by the input setters when inputs change and cleared only by
	 * rebuildCombinedClassification.
	 */
	private boolean isDirty = false;
    /**
     * Raised by validate for an Issuer Classification source with no nested levels yet; it makes
     * the build skip tree creation and is reset at once so the next build retries.
     */
    private boolean incompleteIssuerClassification = false;
    private static final Logger LOG = Logger.getLogger(CombinedClassification.class);

    /**
     * Tree root named after this classification at level 0; only reassigned when a build gets past
     * validation without the issuer case.
     */
    private ClassificationNode root;

	  
	/**
	 * Leaves backed by a DynamicGroup in the workspace, filled by visitNode and read by
	 * createClassificationAttributeGroup.
	 */
	private Set<ClassificationNode> leafNodes = new HashSet<>();
	private Map<DynamicGroup, Set<Asset>> leafNodeAssets = new HashMap<>();

	// constructors
	public CombinedClassification(Workspace ws, String name, String description, 
			List<Pair<Metagroup, Integer>> classificationLevels, @Nullable Group lastLevelGroup) {

		// A null date makes the delegate fall back to the workspace date.
		this(ws, name, description, null, classificationLevels, lastLevelGroup);
	}

	public CombinedClassification(Workspace ws, String name, String description, Date d,
			List<Pair<Metagroup, Integer>> classificationLevels, Group lastLevelGroup) {

		super(ws, name, description, d == null ? ws.getDate() : d);
		setIsPartOfCombinedClassification(true);

		// The input list is copied, so later changes to the caller's list do not reach this tree;
		// a null list becomes empty, which turns the build into a no-op.
		if (classificationLevels == null) {
			this.classificationLevels = Lists.newArrayList();
		} else {
			this.classificationLevels = Lists.newArrayList(classificationLevels);
		}
		
		this.lastLevelGroup = lastLevelGroup;
        // Builds right away, so invalid input makes this constructor throw
        // IllegalArgumentException.
        buildCombinedClassification();
	}

    /**
     * Creates an empty classification without building; inputs are expected through
     * setCombinedClassificationInput followed by rebuildCombinedClassification.
     */
    public CombinedClassification(Workspace ws, String name, String description, Date d) {
        super(ws, name, description, d == null ? ws.getDate() : d);
        setIsPartOfCombinedClassification(true);
        this.classificationLevels = Lists.newArrayList();
    }

    /**
     * Marks the object dirty when the new levels differ from the current ones in size, or in
     * metagroup identity or level at any position; the flag is never cleared here and nothing is
     * rebuilt.
     */
    public void setCombinedClassificationInput(List<Pair<Metagroup, Integer>> classificationLevels) {
		if (this.classificationLevels != null && classificationLevels != null) {
			if (this.classificationLevels.size() != classificationLevels.size()) {
				isDirty = true;
			} else {
				for (int i = 0; i < classificationLevels.size(); i++) {
					Metagroup currentMg = this.classificationLevels.get(i).getLeft();
					Metagroup requestedMg = classificationLevels.get(i).getLeft();
					
					Integer currentLevel = this.classificationLevels.get(i).getRight();
					Integer requestedLevel = classificationLevels.get(i).getRight();
					
					// A null on either side counts as a change; otherwise metagroups are compared
					// by identity, not by equals.
					if(currentMg == null || requestedMg == null || !currentMg.getIdentity().equals(requestedMg.getIdentity())) {
						isDirty = true;
					}
					
					if(currentLevel == null || requestedLevel == null || !currentLevel.equals(requestedLevel)) {
						isDirty = true;
					}
				}
			}
		} else if ((this.classificationLevels != null) ^ (classificationLevels != null)) {
			isDirty = true;
		}

		if (classificationLevels == null) {
			this.classificationLevels = Lists.newArrayList();
		} else {
			this.classificationLevels = Lists.newArrayList(classificationLevels);
		}
	}

	/**
	 * Returns the stored list itself, so edits made through it bypass the dirty check.
	 */
	public List<Pair<Metagroup, Integer>> getCombinedClassificationInput() {
		return classificationLevels;
	}

	/**
	 * Same dirty rule as for the levels: different identities, or a null on exactly one side, mark
	 * a change.
	 */
	public void setLastLevelGroup(Group lastLevelGroup) {
		if (this.lastLevelGroup != null && lastLevelGroup != null) {
			if(!this.lastLevelGroup.getIdentity().equals(lastLevelGroup.getIdentity())) {
				isDirty = true;
			}
		} else if ((this.lastLevelGroup == null) ^ (lastLevelGroup == null)) {
			isDirty = true;
		}
		
		this.lastLevelGroup = lastLevelGroup;
	}

	public Group getLastLevelGroup() {
		return this.lastLevelGroup;
	}
	
	/**
	 * Checks the level pairs in order and throws IllegalArgumentException on the first bad one:
	 * null level, null metagroup, a metagroup that is this classification, or a nesting level
	 * outside 1..getNumberOfNestedLevels() of that metagroup.
	 */
	private void validate() {
		for (Pair<Metagroup, Integer> classificationLevel : classificationLevels) {
			if (classificationLevel.getRight() == null) {
				throw new IllegalArgumentException(
						String.format("For combined classification [%s], one of the input metagroup level is null",
								getIdentity()));
			}
			int nestedNumber = classificationLevel.getRight();
			Metagroup level = classificationLevel.getLeft();
			if (level == null) {
				throw new IllegalArgumentException(
						String.format("For combined classification [%s], one of the input metagroup is null with level [%s]",
								getIdentity(), nestedNumber));
			}
			
			if (level.getIdentity().equals(getIdentity())) {
				throw new IllegalArgumentException(
						String.format("Cyclic dependency - For combined classification [%s], input metagroup [%s] cannot be the same Combined Classification",
								getIdentity(), level.getIdentity()));
			}
			
			// An Issuer Classification with no nested levels yet and level 1 requested is accepted
			// as incomplete; the break skips any later pairs, though the last-level group check
			// below still runs.
			if(nestedNumber == 1 && level.getNumberOfNestedLevels() == 0 && classificationLevel.getLeft().getIdentity().equals("Issuer Classification")) {
			    incompleteIssuerClassification = true;
			    break;
			} else if (nestedNumber > level.getNumberOfNestedLevels()) {
				throw new IllegalArgumentException(String.format("Nested Level [%s] doesn't exist in [%s]", nestedNumber, level.getIdentity()));
			} else if (nestedNumber < 1) {
				throw new IllegalArgumentException(
						String.format("Nested Level [%s] should be greater than zero and doesn't exist in [%s]", nestedNumber, level.getIdentity()));
			}

			String classificationName = level.getIdentity();
			// Case-insensitive repeat of the self-reference check, so a source whose name differs
			// from this one only in case is also refused.
			if (this.getIdentity().equalsIgnoreCase(classificationName)) {
				throw new IllegalArgumentException("Cannot have this classification name in the list of source classification names");
			}
		}

		if (this.lastLevelGroup != null && this.lastLevelGroup instanceof ClassificationAttributeGroup) {
			throw new IllegalArgumentException(
					String.format("Last level group [%s] cannot be a ClassificationAttributeGroup",
							this.lastLevelGroup.getIdentity()));
		}
	}

	/**
	 * Clears derived state first so repeated builds do not mix old nodes and leaves; with no
	 * levels nothing else happens.
	 */
	private void buildCombinedClassification() {
		// reset state
		nodeTable.clear();
		leafNodes.clear();
		leafNodeAssets.clear();
		
		if (!classificationLevels.isEmpty()) {

			validate();

			// Registration happens even when the issuer case stops the build below.
			getWorkspace().addCombinedClassification(this);
            
			if(!incompleteIssuerClassification) {
	            // create root node
	            root = new ClassificationNode(getIdentity(), getDescription(), null, 0, null);
	            // The root is stored at (identity, identity) so visitNode can start from it later.
	            nodeTable.put(getIdentity(), getIdentity(), Lists.newArrayList(root));
	
	            // create children node the first level
	            Set<ReferencedElement> firstChildMgps = getReferencedElementLevels(0);
	
	            for (ReferencedElement ele : firstChildMgps) {
	                ClassificationNode node = new ClassificationNode(ele.getIdentity(), ele.getDescription(),
	                        getIdentity(), 1, retrieveAssets(ele));
	                root.addChildren(node, 1.0);
	                nodeTable.put(getIdentity(), node.getName(), Lists.newArrayList(node));
	            }
	
	            // Each pass attaches elements of source i+1 under nodes built from source i at
	            // tree level i+2; e.g. three sources give passes at levels 2 and 3.
	            for (int i = 0; i < classificationLevels.size() - 1; i++) {
	                Set<ReferencedElement> firstLevelMgps = getReferencedElementLevels(i);
	                Set<ReferencedElement> secondLevelMgps = getReferencedElementLevels(i + 1);
	                createNodes(firstLevelMgps, secondLevelMgps, i + 2);
	            }
	
	            // The last-level group becomes a single element placed below every deepest node
	            // whose assets overlap it.
	            if (lastLevelGroup != null) {
	                Set<ReferencedElement> lastLevelMetagroup = getReferencedElementLevels(classificationLevels.size() - 1);
	                Set<ReferencedElement> bucketizeGroupSet = new HashSet<>();
	                bucketizeGroupSet.add(lastLevelGroup);
	                createNodes(lastLevelMetagroup, bucketizeGroupSet, classificationLevels.size() + 1);
	            }
	
	            // maxLevelDepth
	            int maxDepth = lastLevelGroup == null ? classificationLevels.size() : classificationLevels.size() + 1;
	
	            // update subtrees
	            for (ClassificationNode node : nodeTable.get(getIdentity(), getIdentity())) {
	                visitNode(node, maxDepth);
	            }
	            
	            // Must follow visitNode, because it reads leafNodes, which visitNode fills.
	            createClassificationAttributeGroup();
            } else {
                LOG.warn("Issuer Classification child nodes aren't created till assets are added to workspace. "
                        + "Will rebuild the combined classification after loading assets");
                // Reset so a later rebuild, after assets are loaded, attempts the full tree.
                incompleteIssuerClassification = false;
            }
		}
	}

	/**
	 * Tags every asset of each materialised leaf with the dotted name of the first-level branch it
	 * sits under, writing into this classification's attribute group.
	 */
	private void createClassificationAttributeGroup() {
		CopyOnWriteArrayList<Pair<Asset, String>> syncList = new CopyOnWriteArrayList<Pair<Asset, String>>();
		// Collectors.toMap throws IllegalStateException if two first-level children share a
		// metagroup name.
		Set<String> firstLevelNames = root.getChildren().stream()
				.collect(Collectors.toMap(node -> node.getMetagroupName(), node -> node)).keySet();
		int numLevels = getNumberOfNestedLevels();

		String classificationAttributeId = ClassificationAttributeHelper.getClassificationAttributeIdentity(this);
		// The attribute may hold a suffixed identity, so it is found by its metagroup first.
		Group group = ClassificationAttributeHelper.findClassificationAttribute(getWorkspace(), this);
		if (group == null) {
			group = getWorkspace().getGroup(classificationAttributeId);
		}

		ClassificationAttributeGroup classificationAttribute = null;
		if (group instanceof ClassificationAttributeGroup) {
			classificationAttribute = (ClassificationAttributeGroup) group;
		} else {
			// No matching attribute group exists, so a fresh identity is requested; if a group
			// already holds that identity, nothing is written.
			classificationAttributeId = ClassificationAttributeHelper.createClassificationAttributeIdentityCandidate(this);
			if(getWorkspace().getGroup(classificationAttributeId) == null) {
				classificationAttribute = new ClassificationAttributeGroup(getWorkspace(), classificationAttributeId,
						classificationAttributeId, Unit.TEXT, this);
			}
		}

		if (classificationAttribute != null) {
			// Clearing before refilling drops tags for assets that left the tree.
			classificationAttribute.clear();	
		}

		//group leafnodes by first level names so aggregate assets
		leafNodes.parallelStream().forEach(ele -> {
			Set<Asset> assets = ele.getAssets();
			String textId = null;
			for (String firstLevelId : firstLevelNames) {
				// With several levels, a leaf path such as CC.A.X matches first-level CC.A through
				// the prefix CC.A., so CC.AB is not mistaken for it; with one level, the leaves
				// are the first-level nodes themselves and must match exactly.
				if ((numLevels > 1 && StringUtils.startsWith(ele.getMetagroupName(), firstLevelId + "."))
						|| (numLevels == 1 && StringUtils.equals(ele.getMetagroupName(), firstLevelId))) {
					textId = firstLevelId;
					break;
				}
			}

			// Leaves under no first-level branch contribute no tags.
			if (StringUtils.isNotBlank(textId)) {
				for (Asset asset : assets) {
					syncList.add(Pair.of(asset, textId));
				}
			}
		});

		if (classificationAttribute != null) {
			for (Pair<Asset, String> pair : syncList) {
				classificationAttribute.setComposition(pair.getLeft(), pair.getRight());
			}
		}
	}

	/**
	 * Level-1 children and their subtrees are destroyed only when asked for, dirty and non-empty,
	 * so stale elements do not survive input changes; the build always runs, and the dirty flag is
	 * cleared after it.
	 */
	public void rebuildCombinedClassification(boolean destroyAndRebuildNodes) {
		if (destroyAndRebuildNodes && isDirty && getNumberOfNestedLevels() > 0) {
			//destroy the top level nodes in metagroup level
			Collection<ReferencedElement> childElements = getMetagroupLevels().get(1);
			for(ReferencedElement ele : childElements) {
				if(ele instanceof Metagroup) {
					removeMetagroup((Metagroup)ele);
					((Metagroup) ele).destroyMetagroupTree();
				} else if(ele instanceof Group) {
					removeGroup((Group)ele);
					((Group) ele).destroy();
				}
			}	
		}
		buildCombinedClassification();
		isDirty = false;
	}

	/**
	 * Returns the elements at the chosen nesting level of the i-th source metagroup, keeping that
	 * metagroup's order.
	 */
	private Set<ReferencedElement> getReferencedElementLevels(int i) {
		Pair<Metagroup, Integer> firstLevel = classificationLevels.get(i);
		Metagroup firstMetagroup = firstLevel.getLeft();
		Integer first = firstLevel.getRight();
		Set<ReferencedElement> refs = Sets.newLinkedHashSet(firstMetagroup.getMetagroupLevels().get(first));
		return refs;
	}

	/**
	 * For each pair of elements from consecutive sources whose assets overlap, adds a child for
	 * the second element under every existing node built from the first element whose own assets
	 * also overlap; the child holds only the assets all three share.
	 */
	private void createNodes(Set<ReferencedElement> firstLevelMgps, Set<ReferencedElement> secondLevelMgps, int level) {
		for (ReferencedElement firstElement : firstLevelMgps) {
			for (ReferencedElement secondElement : secondLevelMgps) {
				Set<Asset> firstElementAssets = retrieveAssets(firstElement);
				Set<Asset> secondElementAssets = retrieveAssets(secondElement);

				Set<Asset> intersection = getIntersection(firstElementAssets, secondElementAssets);

				// Pairs with no common assets, or whose first element never became a node, create
				// nothing.
				if (!intersection.isEmpty() && nodeTable.containsColumn(firstElement.getIdentity())) {
					List<ClassificationNode> nodes = new ArrayList<>();
					for (List<ClassificationNode> nodeList : nodeTable.column(firstElement.getIdentity()).values()) {
						nodes.addAll(nodeList);
					}

					// Children are gathered in a scratch table and merged after the loop; putAll
					// replaces any list already stored in the same (first, second) cell.
					Table<String, String, List<ClassificationNode>> dummy = HashBasedTable.create();
					for (ClassificationNode parentNode : nodes) {
						// need to intersect parent
						Set<Asset> nodeAssets = parentNode.getAssets();
						Set<Asset> nodeIntersection = getIntersection(intersection, nodeAssets);
						if (!nodeIntersection.isEmpty()) {
							// create node with new creation and attach with parent node
							ClassificationNode childNode = new ClassificationNode(
									secondElement.getIdentity(), 
									secondElement.getDescription(), 
									firstElement.getIdentity(), 
									level, 
									new TreeSet<>(nodeIntersection));
							
							List<ClassificationNode> childNodes = dummy.get(firstElement.getIdentity(), secondElement.getIdentity());
							childNodes = childNodes != null ? childNodes : Lists.newArrayList();
							childNodes.add(childNode);
							dummy.put(firstElement.getIdentity(), secondElement.getIdentity(), childNodes);

							parentNode.addChildren(childNode, 1.0);
						}
					}

					nodeTable.putAll(dummy);
				}
			}
		}
	}

	/**
	 * Keeps the members of the first set that the second contains, in a new set; both inputs are
	 * left untouched.
	 */
	private Set<Asset> getIntersection(Set<Asset> firstSet, Set<Asset> secondSet) {
		return firstSet.parallelStream().filter(asset -> secondSet.contains(asset))
				.collect(Collectors.toSet());
	}

	/**
	 * Any element that is not a Metagroup is cast to Group, so other types throw
	 * ClassCastException.
	 */
	private Set<Asset> retrieveAssets(ReferencedElement element) {
		return (element instanceof Metagroup) ? ((Metagroup) element).getAssetsAsHashSet()
				: (Set<Asset>) ((Group) element).getAssets();
	}

	/**
	 * Depth-first walk that creates workspace elements under the metagroup matching the parent
	 * node's dotted name, or under this classification when the parent is the root.
	 */
	private void visitNode(ClassificationNode node, int maxDepth) {

		Metagroup parentMg = node.getMetagroupName() != null ? getWorkspace().getMetagroup(node.getMetagroupName())
				: this;

		for (ClassificationNode childNode : node.getChildren()) {

			// Branches whose deepest descendant is shallower than maxDepth are left out entirely.
			if (childNode.getMaxDepth() != maxDepth) {
				continue;
			}

			if (childNode.isLeaf()) {
				if (childNode.isLeaf()
						&& getWorkspace().isUniqueIdentifier(Workspace.ElementType.GROUP, childNode.getMetagroupName())) {
					DynamicGroup childGp = new DynamicGroup(getWorkspace(), childNode.getMetagroupName(),
							childNode.getDescription(), getWorkspace().getDate(),
							lastLevelGroup != null ? lastLevelGroup.getUnit() : Unit.NUMBER);
					childGp.setIsPartOfCombinedClassification(true);
					List<String> secondarySources = new ArrayList<>();
					// Collects ancestor element names from the top down, excluding the root; e.g.
					// leaf X under B under A gives [A, B].
					ClassificationNode temp = childNode;
					while (temp.getParentNode() != null) {
						if (!temp.getParentNode().getName().equals(this.getIdentity())) {
							secondarySources.add(0, temp.getParentNode().getName());
						}
						temp = temp.getParentNode();
					}

					if (!secondarySources.isEmpty()) {
						// Builds a chain in which X is restricted by A and that result is
						// restricted by B, so the final action follows every ancestor.
						RestrictAction restrictAction = new RestrictAction(childGp);
						restrictAction.setSource(getReferencedElement(childNode.getName()));
						restrictAction.setSecondarySource(getReferencedElement(secondarySources.get(0)));
						RestrictAction tempAction = restrictAction;
						if (secondarySources.size() > 1) {
							for (int i = 1; i < secondarySources.size(); i++) {
								RestrictAction secondaryAction = new RestrictAction(childGp);
								secondaryAction.setSource(tempAction);
								secondaryAction.setSecondarySource(getReferencedElement(secondarySources.get(i)));
								tempAction = secondaryAction;
							}
						}

						// Without a bucketing group the chain is wrapped in a SetAction; with one,
						// the restriction itself becomes the group's action.
						if (lastLevelGroup == null) {
							SetAction setAction = new SetAction(childGp);
							setAction.setSource(tempAction);
							childGp.setAction(setAction);
						} else {
							childGp.setAction(tempAction);
						}
					} else {
						if (lastLevelGroup == null) {
							SetAction setAction = new SetAction(childGp);
							setAction.setSource(getReferencedElement(childNode.getName()));
							childGp.setAction(setAction);
						} else {
							RestrictAction restrictAction = new RestrictAction(childGp);
							restrictAction.setSource(getReferencedElement(childNode.getName()));
							childGp.setAction(restrictAction);
						}
					}

					// The weight comes from the parent's child map, which this class always fills
					// with 1.0.
					parentMg.addGroup(childGp, node.getWeight(childNode));
					childGp.setParentCombinedClassification(this);
				}
			} else {
				// Inner nodes become plain metagroups only when none exists under that dotted
				// name; the walk descends either way.
				if (getWorkspace().getMetagroup(childNode.getMetagroupName()) == null) {
					Metagroup childMg = new Metagroup(getWorkspace(), childNode.getMetagroupName(),
							childNode.getDescription(), getWorkspace().getDate());
					childMg.setIsPartOfCombinedClassification(true);
					parentMg.addMetagroup(childMg, node.getWeight(childNode));
				}
				visitNode(childNode, maxDepth);
			}

			// Recorded as a leaf only if the workspace holds a DynamicGroup under its name,
			// whether just created or already there.
			Group gp = getWorkspace().getGroup(childNode.getMetagroupName());
			if ((childNode.isLeaf() && ((gp != null) && (gp instanceof DynamicGroup)))) {
				leafNodes.add(childNode);
				leafNodeAssets.put((DynamicGroup) gp, childNode.getAssets());
			}
		}
	}

	/**
	 * A group takes precedence over a metagroup with the same id; null when neither exists.
	 */
	private ReferencedElement getReferencedElement(String id) {
		ReferencedElement ele = ((getWorkspace().getGroup(id) != null) ? (getWorkspace().getGroup(id))
				: (getWorkspace().getMetagroup(id)));
		return ele;
	}

	@Override
	public void destroy() {
		getWorkspace().removeCombinedClassification(this);
		super.destroy();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 53).append(getIdentity()).append(getDescription()).append(getDate())
				.toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (obj.getClass() != getClass()) {
			return false;
		}

		CombinedClassification br = (CombinedClassification) obj;
		return new EqualsBuilder().append(getIdentity(), br.getIdentity())
				.append(getDescription(), br.getDescription()).append(getDate(), br.getDate()).isEquals();
	}

	public boolean isDirty() {
		return isDirty;
	}

	@Override
	public void setIdentity(String id) {
		String oldId = this.getIdentity();
		// Unregistered before the rename and registered again at the end, so the workspace entry
		// follows the new identity.
		getWorkspace().removeCombinedClassification(this);
		super.setIdentity(id);
		// Descendant names are dotted paths that start with the old identity, and replaceOnce
		// swaps that first occurrence: e.g. renaming CC to NEW turns CC.A.X into NEW.A.X. The
		// workspace indexes are then updated in bulk.
		List<ReferencedElement> childNodes = this.getMetagroupLevels().entries().stream()
				.filter(e -> e.getKey() > 0).map(Map.Entry::getValue).collect(Collectors.toList());
		
		Set<String> oldGrpIds = new HashSet<String>();
		Map<String, WorkspaceElement> newGrpIds = new HashMap<String, WorkspaceElement>();
		
		Set<String> oldMgIds = new HashSet<String>();
		Map<String, WorkspaceElement> newMgIds = new HashMap<String, WorkspaceElement>();
		for (ReferencedElement child : childNodes) {
			String oldIdentity = child.getIdentity();
			String newId = StringUtils.replaceOnce(child.getIdentity(), oldId, id);
			child.setIdentity(newId, false);
			if (child instanceof Group) {
				oldGrpIds.add(oldIdentity);
				newGrpIds.put(newId, child);
			} else if (child instanceof Metagroup) {
				oldMgIds.add(oldIdentity);
				newMgIds.put(newId, child);
			}
		}
		
		getWorkspace().updateIdentifier(Workspace.ElementType.GROUP, oldGrpIds, newGrpIds);
		getWorkspace().updateIdentifier(Workspace.ElementType.METAGROUP, oldMgIds, newMgIds);
		
		// The attribute group named Classification- plus the old identity is renamed to match, if
		// it is a ClassificationAttributeGroup.
		Group classificationAttrGroup = getWorkspace().getGroup("Classification-" + oldId);
		if(classificationAttrGroup instanceof ClassificationAttributeGroup){
			classificationAttrGroup.setIdentity("Classification-" + id);
		}
		getWorkspace().addCombinedClassification(this);
	}
	
	Map<DynamicGroup, Set<Asset>> getLeafNodeAssets() {
		return leafNodeAssets;
	}

	@SuppressFBWarnings
	private static class ClassificationNode {
		private final String name;
		private final String parentName;
		private final String desc;
		/**
		 * Insertion-ordered and keyed by node object, since equals is not overridden; the values
		 * are weights.
		 */
		private final Map<ClassificationNode, Double> children;
		private String metagroupName = null;
		private ClassificationNode parentNode = null;
		private int level;
		private Set<Asset> assets;

		private ClassificationNode(String name, String description, Map<ClassificationNode, Double> children,
				String parentName, int level, Set<Asset> assets) {
			this.name = name;
			this.desc = description;
			Map<ClassificationNode, Double> tmpMap;
			if (children == null) {
				tmpMap = new LinkedHashMap<>();
			} else {
				tmpMap = new LinkedHashMap<>(children);
			}
			this.children = tmpMap;
			this.parentName = parentName;
			this.level = level;
			// Missing assets become an empty set, so getAssets never returns null.
			this.assets = assets != null ? assets : new HashSet<Asset>();
		}

		private ClassificationNode(String name, String description, String parentName, int level, Set<Asset> assets) {
			this(name, description, null, parentName, level, assets);
		}

		private Set<ClassificationNode> getChildren() {
			return children.keySet();
		}

		private String getDescription() {
			return desc;
		}

		private String getName() {
			return name;
		}

		private Double getWeight(ClassificationNode node) {
			return children.get(node);
		}

		private boolean isLeaf() {
			return children.isEmpty();
		}

		private int getLevel() {
			return this.level;
		}

		private Set<Asset> getAssets() {
			return assets;
		}
		
		/**
		 * Sets the child's dotted path from this node's path, or from its name at the root: root
		 * CC with child A gives CC.A, and X below that gives CC.A.X.
		 */
		private void addChildren(ClassificationNode node, double weight) {
			String id = getMetagroupName() == null ? getName() + "." + node.getName() : getMetagroupName() + "."
					+ node.getName();
			node.setMetagroupName(id);
			node.setParentNode(this);
			children.put(node, weight);
		}

		private String getMetagroupName() {
			return metagroupName;
		}

		private void setMetagroupName(String metagroupName) {
			this.metagroupName = metagroupName;
		}

		private void setParentNode(ClassificationNode parentNode) {
			this.parentNode = parentNode;
		}

		private ClassificationNode getParentNode() {
			return parentNode;
		}

		/**
		 * Returns the level of the deepest descendant by counting breadth-first layers from level
		 * - 1: a leaf at level 2 returns 2, and a level-1 node with grandchildren returns 3.
		 */
		public int getMaxDepth() {
			final List<ClassificationNode> q = new ArrayList<>();
			q.add(this);

			int depth = this.getLevel() - 1;
			while (!q.isEmpty()) {
				final List<ClassificationNode> next = new ArrayList<>();
				for (ClassificationNode node : q) {
					for (ClassificationNode mg : node.getChildren()) {
						next.add(mg);
					}
				}
				q.clear();
				q.addAll(next);
				depth++;
			}
			return depth;
		}
	}
}
