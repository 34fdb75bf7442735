/*
 * Declares one callback per explanation type, so that InfeasibilityPrinter and other visitors can
 * handle each kind through accept.
 */
package com.bravivex.portfolioprecision.optimization;

public interface InfeasibilityVisitor {
   public void visitAssetBound(AssetBoundInfeasibility i);
   
   public void visitConstraintBound(ConstraintBoundInfeasibility i);
   
   public void visitFactorExposureBound(FactorExposureBoundInfeasibility i);
   
   public void visitWashRuleBound(WashRuleBoundInfeasibility i);
   
   public void visitDefinitionConstraintBound(DefinitionConstraintInfeasibility i);
}
