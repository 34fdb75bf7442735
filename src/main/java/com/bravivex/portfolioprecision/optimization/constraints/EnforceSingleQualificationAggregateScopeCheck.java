/*
 * For a selection constraint at AGGREGATE scope, requires all selections across every supported
 * selection type to share one QUALIFICATION; other scopes and other constraint types pass
 * unchecked. Each selection's qualification is compared with the previous one, so the first
 * mismatch throws.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Constraint.Scope;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint.SelectionType;

import java.util.Map;

class EnforceSingleQualificationAggregateScopeCheck extends SanityCheck {

    @Override
    public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
        if (c instanceof SelectionConstraint) {
            SelectionConstraint selectionConstraint = (SelectionConstraint)c;
            Map<ConstraintProperties.Property, Object> props = selectionConstraint.getPropertiesMap();
            Scope scope = (Scope)props.get(ConstraintProperties.Property.SCOPE);
            // A null scope also returns here, since null is not AGGREGATE.
            if (scope != Scope.AGGREGATE) return; // ignore if not aggregate
            
            int ctr = 0;
            String prevQual = "";
            for (SelectionType type : SelectionConstraint.getSupportedSelectionTypes(selectionConstraint)) {
                int size = selectionConstraint.getSelectionCount(type);
                for (int i=0; i<size; i++) {
                    ConstraintProperties p = selectionConstraint.getSelectionProperties(type, i);
                    Map<ConstraintProperties.Property, Object> selProps = p.getConstraintPropertiesMap();
                    String qual = (String)selProps.get(ConstraintProperties.Property.QUALIFICATION);
                    // Mapping null to an empty string makes a missing qualification equal to an
                    // empty one, so they do not conflict.
                    if (qual == null)
                        qual = "";
                    // ctr skips the comparison for the first selection, whose prevQual is only the
                    // empty seed; for example qualifications "A", "A", "B" pass the second and
                    // throw on the third.
                    if (ctr > 0 && !prevQual.equals(qual)) {
                        // throw exception if qualification are not the same for 
                        // all selections at aggregate scope
                        throw new SanityCheckException("All selections must have the same qualification for aggregate scope");
                    }
                    prevQual = qual;
                    ctr++;
                }
            }
        }
    }
}
