/*
 * Holds three summed values (initial, final, raw final) over a list of objectives, plus a weight
 * that starts at 1. evaluateValue zeroes the sums and rebuilds them from the objectives, while
 * setValues overwrites them directly, so whichever ran last decides what the getters return.
 */
package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.ComputableObjective;
import com.bravivex.portfolioprecision2.Objective;

import java.util.ArrayList;

public class ObjectiveTermValue
{
  private double                               fvalue_;

  private double                               ivalue_;

  private double                               rvalue_;

  private double                               weight_  = 1;

  private ArrayList<Objective> objList_ = new ArrayList<Objective>();

  ObjectiveTermValue()
  {

  }

  void evaluateValue(AssetGroup ih, AssetGroup rfh, AssetGroup fh)
  {
    fvalue_ = 0;
    ivalue_ = 0;
    rvalue_ = 0;
    for (Objective obj : objList_)
    {
      // Every objective adds to the initial value, but only ComputableObjective instances add to
      // the final and raw values; a list with no computable objectives leaves both at 0.
      ivalue_ += obj.getInitialValue();
      if (obj instanceof ComputableObjective)
      {
    	  ComputableObjective co = (ComputableObjective) obj;
    	  double fval = co.evaluate(fh);
    	  fvalue_ += fval;
    	  // Reference comparison: when rfh and fh are the same group, the second evaluate is
    	  // skipped and the raw value gets the final value already computed.
    	  if (rfh != fh)
          {
            rvalue_ += co.evaluate(rfh);
          }
          else
          {
            rvalue_ += fval;
          }
      }
    }
  }

  public double getFinalValue()
  {
    return fvalue_;
  }

  public double getInitialValue()
  {
    return ivalue_;
  }

  public double getRawFinalValue()
  {
    return rvalue_;
  }

  public double getWeight()
  {
    return weight_;
  }

  void setValues(double ival, double rval, double fval)
  {
    ivalue_ = ival;
    fvalue_ = fval;
    rvalue_ = rval;
  }

  ArrayList<Objective> getObjectives()
  {
    return objList_;
  }

  void addObjective(Objective obj)
  {
    objList_.add(obj);
  }

  void setWeight(double weight)
  {
    weight_ = weight;
  }

}
