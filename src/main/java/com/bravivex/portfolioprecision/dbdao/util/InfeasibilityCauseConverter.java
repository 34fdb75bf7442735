package com.bravivex.portfolioprecision.dbdao.util;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.optimization.AssetBoundInfeasibility;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.ConstraintBoundInfeasibility;
import com.bravivex.portfolioprecision.optimization.ConstraintValue;
import com.bravivex.portfolioprecision.optimization.DefinitionConstraintInfeasibility;
import com.bravivex.portfolioprecision.optimization.FactorExposureBoundInfeasibility;
import com.bravivex.portfolioprecision.optimization.InfeasibilityExplanation;
import com.bravivex.portfolioprecision.optimization.InfeasibilityVisitor;
import com.bravivex.portfolioprecision.optimization.WashRuleBoundInfeasibility;

/**
 * Class for unwinding a recursive infeasibility cause into a set of Objects of InfeasibilityTreeNode. This class implements
 * InfeasibilityVisitor class so that we can call InfeasibilityExplanation fields by accept and each InfeasibilityExplanation, in
 * turn, will apply the visitor's visit to itself.
 *
 * The converter is called again for each sub cause until the entire tree is converted into nodes of
 * InfeasibilityTreeNode.
 *
 */
@SuppressWarnings("unused")
class InfeasibilityCauseConverter implements InfeasibilityVisitor {
    /**
     * Holds the node built by the last visit. Each visit method sets it, and convertCause resets
     * it to null first.
     */
    private InfeasibilityTreeNode rootNode;

    public InfeasibilityCauseConverter() {}

    /**
     * Returns tree node of infeasibility info.
     *
     * @param cause
     *            infeasibility cause object.
     * @return node for infeasibility.
     */
    InfeasibilityTreeNode convertCause(InfeasibilityExplanation cause) {

        // The reset lets a visit that builds no node return null rather than a node from an
        // earlier call.
        this.rootNode = null;

        if (cause != null) {
            cause.accept(this);

            // Call converter again and again to go recursively for its each sub cause.
            InfeasibilityCauseConverter icConverter = new InfeasibilityCauseConverter();
            for (InfeasibilityExplanation obj : cause.getCauses()) {
                InfeasibilityTreeNode node = icConverter.convertCause(obj);
                // When this cause built no node, its sub causes are dropped too.
                if (rootNode != null && node != null) {
                    rootNode.addChild(node);
                }
            }
        }
        return rootNode;
    }

    /**
     * Creates node for asset with which infeasibility is caused.
     */
    public void visitAssetBound(AssetBoundInfeasibility i) {
        Asset a = i.getAsset();
        double minBound = i.getMinBound();
        double maxBound = i.getMaxBound();
        this.rootNode = new InfeasibilityTreeNode(i, a, null, minBound, maxBound);
    }

    /**
     * Creates node for constraint with which infeasibility is caused.
     */
    public void visitConstraintBound(ConstraintBoundInfeasibility i) {
        Constraint c = i.getConstraint();
        ConstraintValue cv = i.getConstraintValue();
        double minBound = i.getMinBound();
        double maxBound = i.getMaxBound();
        // A null constraint leaves rootNode null, so no node is built for this cause.
        if (c != null) {
            this.rootNode = new InfeasibilityTreeNode(i, c, cv, minBound, maxBound);
        }
    }

    /**
     * Creates node for risk factor group with which infeasibility is caused.
     */
    public void visitFactorExposureBound(FactorExposureBoundInfeasibility i) {
        RiskfactorGroup rfg = i.getRiskFactorGroup();
        double minBound = i.getMinBound();
        double maxBound = i.getMaxBound();

        this.rootNode = new InfeasibilityTreeNode(i, rfg, null, minBound, maxBound);
    }

    /**
     * Creates node for asset with which infeasibility is caused.
     */
    public void visitWashRuleBound(WashRuleBoundInfeasibility i) {
        Asset a = i.getAsset();
        // Wash rule and definition causes carry no bounds. Infinite bounds make getBound return an
        // empty string.
        this.rootNode = new InfeasibilityTreeNode(i, a, null, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    /**
     * Creates node for asset with which infeasibility is caused.
     */
    public void visitDefinitionConstraintBound(DefinitionConstraintInfeasibility i) {
        Asset a = i.getAsset();
        this.rootNode = new InfeasibilityTreeNode(i, a, null, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }
}
