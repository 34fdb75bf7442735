package com.bravivex.portfolioprecision.dbdao.util;

import com.axioma.datalayer.ro.optimization.InfeasibilityRO;
import com.axioma.datalayer.ro.optimization.collection.InfeasibilityROSet;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.ConstraintValue;
import com.bravivex.portfolioprecision.optimization.InfeasibilityExplanation;
import com.bravivex.portfolioprecision.optimization.WashRuleBoundInfeasibility;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A tree node for infeasibility cause.
 *
 */
class InfeasibilityTreeNode {

    /**
     * Children keep insertion order, which is the order of the sub causes.
     */
    private List<InfeasibilityTreeNode> children = new ArrayList<InfeasibilityTreeNode>();
    private InfeasibilityExplanation ie;
    private IdentifiableObject id;
    private ConstraintValue selection;
    private double minBound;
    private double maxBound;

    /**
     * Constructs a tree node for an infeasibility explanation object.
     *
     * @param ie
     *            infeasibility explanation object.
     * @param id
     *            identifiable object, represent node.
     * @param selection
     *            constraint value for the constraint.
     * @param minBound
     *        minimum value by which bound is set for the asset
     * @param maxBound
     *        maximum value by which bound is set for the asset
     */
    public InfeasibilityTreeNode(InfeasibilityExplanation ie, IdentifiableObject id, ConstraintValue selection,
            double minBound, double maxBound) {
        this.ie = ie;
        this.id = id;
        this.selection = selection;
        this.minBound = minBound;
        this.maxBound = maxBound;
    }

    /**
     * Adds a new node as a child node to the current node.
     *
     * @param ieNode
     *            infeasibility tree node.
     */
    public void addChild(InfeasibilityTreeNode ieNode) {
        children.add(ieNode);
    }

    /**
     * Return a child node on the tree.
     *
     * @param index
     *            index of the child node.
     * @return tree node of the infeasibility cause.
     */
    public InfeasibilityTreeNode getChild(int index) {
        return children.get(index);
    }

    /**
     * Returns the number of sub nodes.
     * @return number of sub nodes.
     */
    public int getChildCount() {
        return children.size();
    }

    /**
     * Checks whether tree has any sub node or not.
     * @return true if has sub node, false otherwise.
     */
    public boolean hasChildern() {
        return (children.size() > 0);
    }

    /**
     * Returns list of child nodes for tree node.
     * @return childreb nodes.
     */
    public List<InfeasibilityTreeNode> getChildNodes() {
        // Returns the live list, so changes through it alter this node.
        return children;
    }

    /**
     * Unwinds infeasibility cause RO from recursive infeasibility tree node structure.
     *
     * @param causeNode
     *            top tree node.
     * @param ws
     *            workspace object, required to get asset mapping.
     * @param useMap
     *            map to be used for asset mapping.
     * @return well converted infeasibility RO
     */
    public static InfeasibilityRO getInfeasibilityRo(InfeasibilityTreeNode causeNode, Workspace ws, String useMap) {
        if (causeNode == null) {
            return null;
        }

        String name = causeNode.getID(ws, useMap);
        String selectionEntry = null;
        // A selection entry that is itself a Constraint is left out; only other entries are
        // reported by identity.
        if (causeNode.selection != null && causeNode.selection.getEntry() != null) {
            if (!(causeNode.selection.getEntry() instanceof Constraint)) {
                selectionEntry = causeNode.selection.getEntry().getIdentity();
            }
        }
        String bound = null;
        // A blank bound is reported as null rather than as an empty string.
        if (StringUtils.isNotBlank(causeNode.getBound())){
            bound = causeNode.getBound();
        }
        InfeasibilityRO ro = new InfeasibilityRO(name, selectionEntry, bound);
        if (causeNode.hasChildern()) {
            InfeasibilityROSet set = new InfeasibilityROSet();
            // Recursion goes as deep as the tree.
            for (InfeasibilityTreeNode node : causeNode.getChildNodes()) {
                InfeasibilityRO roChild = getInfeasibilityRo(node, ws, useMap);
                set.add(roChild);
            }
            ro.setSubCause(set);
        }
        return ro;
    }

    /**
     * Returns string of formatted bound value.
     * @return string representation of bound.
     */
    private String getBound() {
        // Bounds always show exactly two decimals in the default locale. In an English locale 0.5
        // becomes "0.50", and 0.125 becomes "0.12" under DecimalFormat's half-even rounding.
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        // Text is produced only for one-sided bounds. Wash rule causes, two-sided bounds and fully
        // unbounded ones give an empty string. Example: min negative infinity and max 0.3 give "At
        // most 0.30".
        if (this.ie instanceof WashRuleBoundInfeasibility){
            return "";
        }else if (minBound == Double.NEGATIVE_INFINITY && maxBound != Double.POSITIVE_INFINITY) {
            return "At most " + numberFormat.format(maxBound);
        } else if (minBound != Double.NEGATIVE_INFINITY && maxBound == Double.POSITIVE_INFINITY) {
            return "At least " + numberFormat.format(minBound);
        }
        return "";
    }

    /**
     * Returns the string representation of this infeasibility node.
     * @return string representation of this infeasibilty node.
     */
    @Override
    public String toString() {
        // Returns null when the node has no identifiable object.
        return (id != null) ? id.getIdentity() : null;
    }

    /**
     * Returns identity of infeasibilty node.
     * @param ws Workspace object.
     * @param useMap, map which is to use for getting mapping identity for node.
     * @return identity of infeasibility node.
     */
    private String getID(Workspace ws, String useMap) {
        String name="";
        if (this.id != null) {
            name = this.id.getIdentity();
            if (id instanceof Asset) {
                // An asset's identity is replaced by its first mapping in the named map. A blank
                // map name, a missing map or no mappings keep the identity, and a node without an
                // object yields an empty name.
                if (StringUtils.isNotBlank(useMap) && ws.getAssetMap(useMap)!=null) {
                    AssetMap map = ws.getAssetMap(useMap);
                    String[] mappings = map.getAssetMappings((Asset) id);
                    if (mappings != null && mappings.length != 0) {
                        name = mappings[0];
                    }
                }
            }
        }
        return name;
    }
}
