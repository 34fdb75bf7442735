/*
 * Rejects a selection constraint in which some selection would give an asset a negative effective
 * weight. Each selection's WEIGHT property (1.0 when absent) is applied according to the selected
 * object's kind. It is used directly for an asset set or asset, times each asset value for a
 * group, and times each group's metagroup weight and asset value for a metagroup. Offending
 * selections each add a line to one SanityCheckException.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint.SelectionType;

class EnforceSelectionNonnegativeWeights extends SanityCheck {

    @Override
    public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
        assert(c instanceof SelectionConstraint);
        SelectionConstraint selectionConstraint = (SelectionConstraint)c;

        StringBuffer messages = new StringBuffer();
        for (SelectionType type : SelectionConstraint.getSupportedSelectionTypes(selectionConstraint)) {
        	int size = selectionConstraint.getSelectionCount(type);
        	for (int i=0; i<size; i++) {
        		IdentifiableObject we = (IdentifiableObject)selectionConstraint.getSelection(type, i);
        		ConstraintProperties p = selectionConstraint.getSelectionProperties(type, i);
        		Double weightObj = (Double)p.getProperty(ConstraintProperties.Property.WEIGHT);
        		// With the 1.0 default, a selection without WEIGHT can be flagged only through
        		// negative values in its group or metagroup.
        		double weight = (weightObj == null) ? 1.0 : weightObj.doubleValue();

        		boolean hasNegative = false;

        		// Objects of any other kind leave hasNegative false and are never reported.
        		if (we instanceof com.bravivex.portfolioprecision.AssetSet) {
        			hasNegative = (weight < 0);
        		}
        		else if (we instanceof com.bravivex.portfolioprecision.Asset) {
        			hasNegative = (weight < 0);
        		}
        		else if (we instanceof com.bravivex.portfolioprecision.Group) {
        			Group g = (Group) we;
        			for (AssetValue av: g) {
        				// The sign of the product decides, so two negatives cancel: weight -1 on
        				// an asset value of -0.2 gives 0.2 and is not flagged, while weight 2 on
        				// -0.2 gives -0.4 and is.
        				if (weight * av.getValue() < 0) {
        					hasNegative = true;
        					break;
        				}
        			}
        		}
        		else if (we instanceof com.bravivex.portfolioprecision.Metagroup) {
        			Metagroup mg = (Metagroup) we;

        			for (Group g: mg.getGroups()) {
        				double mwt = mg.getWeight(g);
        				for (AssetValue av: g) {
        					// For a metagroup, weight 1, group weight -0.5 and asset value 0.4
        					// give -0.2, so the selection is flagged.
        					if (weight * mwt * av.getValue() < 0) {
        						hasNegative = true;
        						break;
        					}
        				}
        			}
        		}

        		if (hasNegative) {
        			messages.append("Asset weights can't be negative for ");
        			messages.append(type);
        			messages.append(" with id ");
        			messages.append(we.getIdentity());
        			messages.append("\n");
        		}
        	}
        }

        if (messages.length() > 0)
        	throw new SanityCheckException(messages.toString());
    }
}
