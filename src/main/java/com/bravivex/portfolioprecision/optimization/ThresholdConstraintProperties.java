/*
 * Holds, as a ConstraintValue, the final holdings, price group and trade-threshold flag given to
 * its constructor, and returns them unchanged through getters; no code in the class changes them
 * afterwards.
 */
package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;

public class ThresholdConstraintProperties extends ConstraintValue
{
  private Group prices_;
  private Holdings finalHoldings_;
  /**
   * Chooses between a trade threshold and another threshold kind.
   */
  private boolean isThresholdTradeConstraint_;

  public ThresholdConstraintProperties(Holdings finalHoldings, Group prices, boolean isThresholdTradeConstraint)
  {
    prices_ = prices;
    finalHoldings_ = finalHoldings;
    isThresholdTradeConstraint_ = isThresholdTradeConstraint;
  }

  public Group getPrices()
  {
    return prices_;
  }

  public Holdings getFinalHoldings()
  {
    return finalHoldings_;
  }

  public boolean isThresholdTradeConstraint()
  {
    return isThresholdTradeConstraint_;
  }
}
