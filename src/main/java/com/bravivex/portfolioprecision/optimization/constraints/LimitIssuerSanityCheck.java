/*
 * Validates an issuer-limit constraint's properties as a group. It reads MAX, the issuer
 * threshold, the issuer total max and the metagroup and issue set names. It collects one message
 * line per broken rule and throws a single SanityCheckException holding them all. Given names are
 * also looked up in the supplied workspace.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;

/**
 * This sanity check verifies that the parameters of a limit issuer constraint
 * are being used properly.
 * 
 * 
 */
class LimitIssuerSanityCheck extends SanityCheck {

    LimitIssuerSanityCheck() {
    }

    @Override
    public void checkSanity(Workspace workspace, Constraint constraint,
            boolean quiet) throws SanityCheckException {
        // A failed rule appends a newline-terminated line here instead of throwing at once, so one
        // run reports every problem found.
        StringBuffer messages = new StringBuffer();
        ConstraintProperties properties = constraint.getProperties();
        Double max = (Double) properties.getProperty(ConstraintProperties.Property.MAX);
        Double issuerThreshold = (Double) properties
                .getProperty(ConstraintProperties.Property.ISSUER_THRESHOLD);
        Double issuerTotalMax = (Double) properties
                .getProperty(ConstraintProperties.Property.ISSUER_TOTAL_MAX);
        String issuerMG = (String) properties
                .getProperty(ConstraintProperties.Property.ISSUER_METAGROUP);
        String singleIssueSet = (String) properties
                .getProperty(ConstraintProperties.Property.SINGLE_ISSUE_SET);

        // Without MAX, both the issuer threshold and the total max are needed;
        // LimitIssuerTradesConstraint is exempt from this rule. For example, MAX null, threshold
        // 0.05 and total max null adds this line and also the pairing line below.
        if ((max == null)
                && ((issuerThreshold == null) || (issuerTotalMax == null))
                && !(constraint instanceof LimitIssuerTradesConstraint))
            messages.append(ConstraintProperties.Property.ISSUER_THRESHOLD + " and "
                    + ConstraintProperties.Property.ISSUER_TOTAL_MAX + " needs to be present when "
                    + ConstraintProperties.Property.MAX + " is null\n");

        // True when exactly one of the two values is set, an exclusive-or written out.
        if (((issuerThreshold != null) && (issuerTotalMax == null))
                || ((issuerThreshold == null) && (issuerTotalMax != null)))
            messages.append("both " + ConstraintProperties.Property.ISSUER_THRESHOLD + " and "
                    + ConstraintProperties.Property.ISSUER_TOTAL_MAX
                    + " needs to be specified together\n");

        // Either reference alone satisfies this rule, and both may be set.
        if ((issuerMG == null) && (singleIssueSet == null))
            messages.append("atleast one of "
                    + ConstraintProperties.Property.ISSUER_METAGROUP + " or "
                    + ConstraintProperties.Property.SINGLE_ISSUE_SET
                    + " needs to be present\n");

        Metagroup metagroup = workspace.getMetagroup(issuerMG);
        AssetSet issueSet = workspace.getAssetSet(singleIssueSet);

        // A name is reported as missing only when it was given and the workspace lookup returned
        // null.
        if (issuerMG != null && metagroup == null)
            messages.append("classification not present in workspace: "
                    + issuerMG + "\n");

        if (singleIssueSet != null && issueSet == null)
            messages.append("set not present in workspace: " + singleIssueSet + "\n");

        // Throws only when at least one rule failed; otherwise the method returns normally.
        if (messages.length() > 0)
            throw new SanityCheckException(messages.toString());
    }
}
