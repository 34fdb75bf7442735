package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Workspace;

/**
 * Constraint term for limiting short holdings.
 */
public class LimitShortHoldingTerm extends ConstraintTerm {

  /**
   * The workspace and true are handed straight to ConstraintTerm.
   */
  public LimitShortHoldingTerm(Workspace wksp) {
    super(wksp, true);
  }


}
