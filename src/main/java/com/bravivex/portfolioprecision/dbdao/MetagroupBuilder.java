package com.bravivex.portfolioprecision.dbdao;

import com.axioma.model.classification.ClassificationNode;
import com.axioma.model.classification.ClassificationScheme;
import com.axioma.model.classification.ClassificationUtils;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dbdao.helper.IClassificationIdentityGenerator;
import com.bravivex.utilities.txt.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * This class decides if a whole ClassificationScheme object or details referring to a specific level from it
 * will be added to a Metagroup. If any given level is not in the Scheme hierarchy, no Metagroup will be added.
 * If no level is provided, the whole Scheme is added to the root Metagroup. The class can also strip the
 * common prefix from the node names.
 * 
 */
class MetagroupBuilder {

    private Workspace ws_;

    private Date date_;
    
    /**
     * Set from mgId on every build call and read by the helpers, so it always holds the mgId of
     * the latest call.
     */
    private String prefixToRemove_; 

    public MetagroupBuilder(Workspace ws, Date date) {
    	this.ws_ = ws;
    	this.date_ = date;
    }
    
    /**
     * Builds the metagroups for the given level of the scheme, or for the whole scheme when no level is given.
     * Nothing is built if a metagroup with the given identity already exists.
     */
    List<Metagroup> buildMetagroupForClassificationLevelFromClassificationScheme(ClassificationScheme csh,
            String level, String mgId, boolean removePrefix, IClassificationIdentityGenerator idGen){
    	// Prefix removal cuts mgId plus one separator character: with mgId "GICS", "GICS.Energy"
    	// becomes "Energy". A name shorter than that throws StringIndexOutOfBoundsException.
    	prefixToRemove_= mgId;
    	List<Metagroup> mglist = new ArrayList<Metagroup>();
    	// If a metagroup with this id already exists, the returned list is empty.
    	if (ws_.getMetagroup(mgId) == null) { 
            if (level != null) {
            	 List<String> listNonRootLevels = csh.getNonRootLevels();    	    	
            	Set<ClassificationNode> nodes = ClassificationUtils.getAllNodesAtLevel(level, csh);
            	// A level with no nodes yields an empty list, and no root metagroup is created.
            	if (nodes.size() > 0) {
            		Metagroup rootmgp = new Metagroup(ws_, mgId, null, date_);
            		mglist.add(rootmgp);
            		for(ClassificationNode node : nodes){
            			if(!node.isLeaf()){
            				String path = idGen.getChildPrefix(mgId);
            				Metagroup mgp = this.getMetagroup(node, path, removePrefix);
            				if ( mgp != null ) {
            					rootmgp.addMetagroup(mgp, 1.0);
                        		mgp.setLevelName(level);
                        		mglist.add(mgp);
                        		// Children receive the non-root level names after the given level;
                        		// getNumberOfLevels() - 1 must lie between that start index and the list size.
                        		this.addMetagroupAndGroups(node, mgp, mglist, removePrefix, idGen, 
                        				listNonRootLevels.subList(listNonRootLevels.indexOf(level) + 1, csh.getNumberOfLevels() -1));
            				}
            			} else {
            				String gpId = node.getName();
                    		if(removePrefix){
                    			gpId = gpId.substring(prefixToRemove_.length()+1);
                    		}
                    		Group gp = ws_.getGroup(gpId);
                    		if (gp != null) {
                    			// An unset level name is filled with the last non-root level; an
                    			// existing name is kept.
                    			if (null == gp.getLevelName()&& !listNonRootLevels.isEmpty()) {
                    				// Force attribution if needed
                    				gp.setLevelName(listNonRootLevels.get(listNonRootLevels.size()-1));
                    			}
        	                	rootmgp.addGroup(gp, 1.0);
                    		}
            			}	
            		}	
            	}
            } else {
            	Metagroup rootmgp = new Metagroup(ws_, mgId, csh.getDescription(), date_);
                mglist.add(rootmgp);
                // No level names are assigned when the whole scheme is added.
                this.addMetagroupAndGroups(csh.getRoot(), rootmgp, mglist, removePrefix, idGen, Collections.<String>emptyList());
            }
    	}
        return mglist;
    }

    private Metagroup getMetagroup(ClassificationNode node, String pathToNode, boolean removePrefix) {
        String mgId = pathToNode + node.getName();
        if(removePrefix){
        	mgId = mgId.substring(prefixToRemove_.length()+1);
        }
        Metagroup mgp = ws_.getMetagroup(mgId);
        if (mgp == null ) {
        	mgp = new Metagroup(ws_, mgId, node.getDescription(), date_);
        } 
        return mgp;
    }

	private void addMetagroupAndGroups(ClassificationNode node, Metagroup parentmgp,
			 List<Metagroup> createdMetagroups, boolean removePrefix, 
			 IClassificationIdentityGenerator idGen, List<String> levelNames) { 
		if(node==null){
			return;
		}
		// Each recursion depth takes the next level name, so levelNames[0] always belongs to this
		// node's children.
		for(ClassificationNode cnode : node.getChildren()){
			if(!cnode.isLeaf()){
				String pathToNode = idGen.getChildPrefix(parentmgp.getIdentity());
				Metagroup mgp = this.getMetagroup(cnode, pathToNode, removePrefix);
				if (!levelNames.isEmpty()) {
					mgp.setLevelName( levelNames.get(0));
				}
				// Interaction with the common factors exclusive group processor
				if (parentmgp.getIdentity().endsWith(".Common Factors")) {
					ws_.includeOrExcludeMetagroupForCombinedClassifications(mgp,
							StringUtils.removePrefixBeforeCharacter(cnode.getName(), '.'));
				}
				// The weight is the child's weight within this node.
				parentmgp.addMetagroup(mgp, node.getWeight(cnode));
				createdMetagroups.add(mgp);
				this.addMetagroupAndGroups(cnode, mgp, createdMetagroups, removePrefix, idGen, 
						levelNames.isEmpty() ? levelNames : levelNames.subList(1, levelNames.size()));
			} else {
				String gpId = cnode.getName();
				if(removePrefix){
					gpId = gpId.substring(prefixToRemove_.length()+1);
				}
				gpId = idGen.getChildPrefix(parentmgp.getIdentity()) + gpId;
				Group gp = ws_.getGroup(gpId);
				if( gp == null){
					// Falls back to the "market."-prefixed id when the plain id has no group.
					gp = ws_.getGroup("market." + gpId);
				}
				if (gp != null) {
					if (!levelNames.isEmpty() && null == gp.getLevelName()) {
						gp.setLevelName(levelNames.get(0));
					}
					// A group is added to a given parent only once, even if it is reached again.
					if(!parentmgp.containsGroup(gp)){
						parentmgp.addGroup(gp, node.getWeight(cnode));
					}
				}
			}
		}
	}
}
