/*
 * Prints an explanation tree to standard output, one line per node, indenting each level by one
 * tab. printCause writes the tabs and a "Caused By - " prefix, then lets the node's accept call
 * the matching visit method, which finishes the line. It then recurses into each child with indent
 * plus one. For example, a root with two leaf causes gives one unindented line followed by two
 * lines with one tab each.
 */
package com.bravivex.portfolioprecision.optimization;

public class InfeasibilityPrinter implements InfeasibilityVisitor {
    public void printCause(InfeasibilityExplanation cause) {
        printCause(cause, 0);
    } 
    
    /**
     * A null cause prints only the indent and the prefix on its own line and has no children.
     */
    private void printCause(InfeasibilityExplanation cause, int indent) {
       // One tab per level of depth; the root is printed at depth 0.
       for (int i = 0; i < indent; ++i)
           System.out.print("\t");
       
       // The prefix is written for every node, including the root, before its description.
       System.out.print("Caused By - ");
       if (cause != null) {
           cause.accept(this);
           for(InfeasibilityExplanation expl : cause.getCauses()){
            printCause(expl, indent + 1);
           }
       } else {
           System.out.println();
       }
    }

    /**
     * Each visit method writes its fields with print and ends with println, so the prefix and the
     * description share one line.
     */
    @Override
    public void visitAssetBound(AssetBoundInfeasibility i) {
        System.out.print("Asset Bound Infeasibility");
        System.out.print(", Asset Name: " +i.getAsset().getIdentity());
        System.out.print(", Lower Bound: " +i.getMinBound());
        System.out.println(", Upper Bound: " +i.getMaxBound());
    }
    
    public void visitConstraintBound(ConstraintBoundInfeasibility i) {
        System.out.print("Constraint Bound Infeasibility");
        System.out.print(", Constraint Name: " +i.getConstraint().getIdentity());
        System.out.print(", Lower Bound: " +i.getMinBound());
        System.out.println(", Upper Bound: " +i.getMaxBound());
    }
    
    public void visitFactorExposureBound(FactorExposureBoundInfeasibility i) {
        System.out.print("Factor Exposure Bound Infeasibility");
        System.out.print(", Risk factor name: " +i.getRiskFactorGroup().getIdentity());
        System.out.print(", Lower Bound: " +i.getMinBound());
        System.out.println(", Upper Bound: " +i.getMaxBound());
    }
    
    /**
     * Wash rule and definition constraint explanations show only the asset name and no bounds.
     */
    public void visitWashRuleBound(WashRuleBoundInfeasibility i) {
        System.out.print("Wash Rule Bound Infeasibility");
        System.out.println(", Asset Name: " +i.getAsset().getIdentity());
    }
    
	@Override
	public void visitDefinitionConstraintBound(
			DefinitionConstraintInfeasibility i) {
		 System.out.print("Definition Constraint Infeasibility");
		 System.out.println(", Asset Name: " +i.getAsset().getIdentity());
		
	}
	
}
