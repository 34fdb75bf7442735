/*
 * Checks the QUALIFICATION property of a selection constraint tied to a compliance account or
 * compliance account group, both at the constraint level and on every selection. Under a
 * compliance account, any non-blank qualification fails. Under a compliance account group, it must
 * be the identity of a workspace account that belongs to that group. The first offending
 * qualification, top level first, ends the check with an exception.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import static com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property.QUALIFICATION;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint.SelectionType;

import java.util.Collection;
import java.util.Map;

/**
 * check for the proper qualification on compliance account and compliance account groups
 */
class EnforceProperQualificationComplianceCheck extends SanityCheck {

    @Override
    public void checkSanity(Workspace ws, Constraint c, boolean quiet) throws SanityCheckException {
        ComplianceAccount ca = c.getComplianceAccount();
        ComplianceAccountGroup caGp = c.getComplianceAccountGroup();

        String qual;

        // Constraints that are not selection constraints, or that have neither a compliance
        // account nor a group, have nothing to check.
        if (!(c instanceof SelectionConstraint) || ((ca == null) && (caGp == null)))
            return;

        SelectionConstraint selectionConstraint = (SelectionConstraint) c;
        Map<Property, Object> props = selectionConstraint.getPropertiesMap();
        qual = (String) props.get(QUALIFICATION);
        checkProperQual(qual, ws, ca, caGp);
        for (SelectionType type : SelectionConstraint.getSupportedSelectionTypes(selectionConstraint)) {
            int size = selectionConstraint.getSelectionCount(type);
            for (int i = 0; i < size; i++) {
                ConstraintProperties p = selectionConstraint.getSelectionProperties(type, i);
                Map<Property, Object> selProps = p.getConstraintPropertiesMap();
                qual = (String) selProps.get(QUALIFICATION);
                checkProperQual(qual, ws, ca, caGp);
            }
        }
    }

    private void checkProperQual(String qual, Workspace ws, ComplianceAccount ca, ComplianceAccountGroup caGp) throws SanityCheckException {
        // Blank or whitespace-only values return early. The account test precedes the group test,
        // so when a constraint has both, any qualification fails as an account-level one.
        if (qual == null || qual.trim().length() == 0)
            return;
        else if (ca != null)
            throw new SanityCheckException("Qualification should not be present in a compliance account constraint");
        else if (caGp != null) {
            Collection<Account> accounts = caGp.getAccounts();
            Account qualAccount = ws.getAccount(qual);
            // The identity must resolve to a workspace account, and that account must be in the
            // group. For a group holding accounts A and B, a qualification naming account C fails
            // even if C exists.
            if (qualAccount == null || !accounts.contains(qualAccount))
                throw new SanityCheckException("Qualification for a compliance account group constraint should be the identity of one of the accounts in the compliance account group");
        }
    }
}
