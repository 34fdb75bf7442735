/*
 * Holds one optimization constraint's bounds and its left-hand-side values before and after
 * optimization, and classifies the result as loose, binding or violated. setApiConstraints fills
 * the min/max bounds and soft-bound settings from up to two API constraints, and evaluateValue or
 * setValues fills the initial, raw final and final values. The status checks compare the final
 * value against the bounds within a tolerance, or, when threshold properties are given, use
 * calculateThresholdViolation, which works only for asset entries. The static getStatus folds many
 * values into one status: violated outranks binding, which outranks loose.
 */
package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.Constraint;
import com.bravivex.portfolioprecision2.LhsConstraint;
import com.bravivex.portfolioprecision2.SimpleRangeConstraint;
import com.bravivex.portfolioprecision2.SoftConstraint;
import com.google.common.collect.Sets;
import com.google.common.math.DoubleMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.log4j.Logger;

public class ConstraintValue implements Cloneable
{
  public static enum ConstraintStatus
  {
    LOOSE("loose"),
    BINDING("binding"),
    VIOLATED("violated");

    private final String strVal_;

    ConstraintStatus(final String strVal)
    {
      strVal_ = strVal;
    }

    @Override
    public String toString()
    {
      return strVal_;
    }
    
    /**
     * Matches the lowercase display strings case-insensitively, so "Binding" gives BINDING; an
     * unknown string throws, and a null string fails on the equalsIgnoreCase call.
     */
    public static ConstraintStatus fromString(String str) {
      for (ConstraintStatus cs : ConstraintStatus.values()) 
      {
        if (str.equalsIgnoreCase(cs.toString())) 
        {
          return cs;
        }
      }
      throw new IllegalArgumentException("No ConstraintStatus exists for: " + str);
    }
  }
  
  /**
   * The primary constraint used for evaluation and soft-bound settings; when both a min and a max
   * are supplied, the max goes to supplementalConstraint_.
   */
  private Constraint constraint_;
  private Constraint supplementalConstraint_;
  private ConstraintProperties cp_;
  private double fvalue_;
  private boolean hasMaxRhs_;
  private boolean hasMaxViolation_;
  private boolean hasMinRhs_;
  private boolean isSoftBounds_;
  private double ivalue_;
  private double maxRhs_;
  private double maxViolation_;
  private double minRhs_;
  private double rvalue_;
  private IdentifiableObject we_;
  /**
   * Defaults to 1 until setWeight is called.
   */
  private double weight_ = 1;

  ConstraintValue()
  {
  }

  /**
   * Only LhsConstraint instances are evaluated; for any other constraint the three stored values
   * stay as they were.
   */
  void evaluateValue(AssetGroup initialHoldings, AssetGroup rawFinalHoldings, AssetGroup finalHoldings)
  {
    if (constraint_ instanceof LhsConstraint)
    {
      ivalue_ = ((LhsConstraint) constraint_).evaluateLhs(initialHoldings);
      fvalue_ = ((LhsConstraint) constraint_).evaluateLhs(finalHoldings);
      // This is a reference comparison, so when both arguments are the same group, the final value
      // is reused rather than evaluated a second time.
      if (finalHoldings != rawFinalHoldings)
      {
        rvalue_ = ((LhsConstraint) constraint_).evaluateLhs(rawFinalHoldings);
      }
      else
      {
        rvalue_ = fvalue_;
      }
    }
  }

  /**
   * Changes only the value and not hasMaxRhs_, so the bound takes part in status checks only if
   * setApiConstraints already marked a max.
   */
  void setTaxMaxBound(double max) {
    maxRhs_ = max;
  }

  void setTaxMinBound(double min) {
    minRhs_ = min;
  }

  Constraint getConstraint()
  {
    return constraint_;
  }

  Constraint getSupplementalConstraint()
  {
    return supplementalConstraint_;
  }

  public ConstraintProperties getConstraintProperties()
  {
    return cp_;
  }

  public IdentifiableObject getEntry()
  {
    return we_;
  }

  public double getFinalValue()
  {
    return fvalue_;
  }

  public double getInitialValue()
  {
    return ivalue_;
  }

  public double getMaxBound()
  {
    return maxRhs_;
  }

  public double getMaxViolation()
  {
    return maxViolation_;
  }

  public double getMinBound()
  {
    return minRhs_;
  }

  public double getRawFinalValue()
  {
    return rvalue_;
  }

  public double getWeight()
  {
    return weight_;
  }

  public boolean hasMaxBound()
  {
    return hasMaxRhs_;
  }

  public boolean hasMaxViolation()
  {
    return hasMaxViolation_;
  }

  public boolean hasMinBound()
  {
    return hasMinRhs_;
  }

  public boolean isSoftBounds()
  {
    return isSoftBounds_;
  }

  /**
   * Create internal constraint representation from api constraints.
   * @param minConstraint optional minimum constraint.
   * @param maxConstraint optional maximum constraint.
   */
  final void setApiConstraints(Constraint minConstraint, Constraint maxConstraint)
  {
    // The flags are cleared first so that a side passed as null leaves no bound from an earlier
    // call.
    hasMinRhs_ = false;
    hasMaxRhs_ = false;
    // The min constraint is primary when present; with only a max, the max becomes primary and the
    // supplemental constraint is not assigned.
    constraint_ = minConstraint == null? maxConstraint : minConstraint;
    if (minConstraint != null) {
      supplementalConstraint_ = maxConstraint;
    }

    // A range constraint supplies its own min or max side, and any other constraint supplies its
    // single right-hand side.
    if (minConstraint instanceof SimpleRangeConstraint)
    {
      minRhs_ = ((SimpleRangeConstraint) minConstraint).getMinRhs();
      hasMinRhs_ = true;
    }
    else if (minConstraint != null)
    {
      minRhs_ = minConstraint.getRhs();
      hasMinRhs_ = true;
    }
    if (maxConstraint instanceof SimpleRangeConstraint)
    {
      maxRhs_ = ((SimpleRangeConstraint) maxConstraint).getMaxRhs();
      hasMaxRhs_ = true;
    }
    else if (maxConstraint != null)
    {
      maxRhs_ = maxConstraint.getRhs();
      hasMaxRhs_ = true;
    }
    // Soft settings are read from the primary constraint only, so a soft max paired with a hard
    // min is not treated as soft.
    if(constraint_ instanceof SoftConstraint
        && ((SoftConstraint) constraint_).isSoft())
    {
      isSoftBounds_ = true;
      hasMaxViolation_ = ((SoftConstraint) constraint_).hasMaxViolation();
      if(isSoftBounds_ && hasMaxViolation_)
        maxViolation_ = ((SoftConstraint) constraint_).getMaxViolation();
    }
  }

  void setConstraintProperties(ConstraintProperties cp)
  {
    // Stores a new ConstraintProperties built from cp rather than cp itself.
    cp_ = new ConstraintProperties(cp);
  }

  void setEntry(IdentifiableObject we)
  {
    we_ = we;
  }

  void setValues(double ival, double rval, double fval)
  {
    ivalue_ = ival;
    fvalue_ = fval;
    rvalue_ = rval;
  }

  void setWeight(double weight)
  {
    weight_ = weight;
  }

  @Override
  public Object clone()
  {
    // Object.clone copies fields shallowly, so the copy shares its constraints, properties and
    // entry with this object. If cloning fails, the warning is logged and null is returned.
    Object o = null;
    try
    {
      o= super.clone();
    }
    catch(CloneNotSupportedException e)
    {
      Logger.getLogger(getClass()).warn(e);
    }
    return o;
  }

  /**
   * An absent min counts as "above" and an absent max as "below", so a constraint with no bounds
   * is always loose. For example, with min 0, max 10 and tolerance 0.001, a final value of 5 is
   * loose, while 10.0005 compares equal to the max and so is binding instead.
   */
  public boolean isLoose(double tolerance)
  {
    boolean greaterThanMin = false;
    boolean lessThanMax = false;
    
    greaterThanMin = compareToMin(getFinalValue(),tolerance) > 0;
    lessThanMax = compareToMax(getFinalValue(),tolerance) < 0;
    return (greaterThanMin && lessThanMax);
  }
  
  private int compareToMin(double finalValue, double tolerance) {
    // Returns 1 (above) when there is no min, so a missing bound never makes the value binding or
    // violated.
    return (hasMinBound()) ? DoubleMath.fuzzyCompare(finalValue,getMinBound(),tolerance) : 1;
  }
  
  private int compareToMax(double finalValue, double tolerance) {
    return (hasMaxBound()) ? DoubleMath.fuzzyCompare(finalValue, getMaxBound(),tolerance) : -1;
  }
  
  public boolean isBinding(double tolerance)
  {
    boolean equalsMin = false;
    boolean equalsMax = false;
    
    equalsMin = compareToMin(getFinalValue(), tolerance) == 0;
    equalsMax = compareToMax(getFinalValue(), tolerance) == 0;
    
    return (equalsMin || equalsMax);
  }
  
  public boolean isThresholdBinding(double tolerance, ThresholdConstraintProperties tcp)
  {
    // Threshold checks apply only to asset entries; any other entry is neither binding nor
    // violated here.
    if (!(getEntry() instanceof Asset)) {
      return false;
    } 
    double violation = calculateThresholdViolation(tcp);
    if (DoubleMath.fuzzyEquals(violation,0,tolerance))
    {
      return true;
    }
    return false;
  }

  public boolean isViolated(double tolerance)
  {
    boolean lessThanMin = false;
    boolean greaterThanMax = false;

    lessThanMin = compareToMin(getFinalValue(), tolerance) < 0;
    greaterThanMax = compareToMax(getFinalValue(), tolerance) > 0;

    return lessThanMin || greaterThanMax;
  }
  
  public boolean isThresholdViolated(double tolerance, ThresholdConstraintProperties tcp)
  {
    if (!(getEntry() instanceof Asset)) {
      return false;
    } 
    double violation = calculateThresholdViolation(tcp);    
    if (!DoubleMath.fuzzyEquals(violation,0,tolerance))
    {
      return true;
    }    
    return false;    
  }
  
  /**
   * Takes the smallest of the absolute final value, the shortfall below the threshold (the min
   * bound), and, for trade thresholds, the absolute traded value. For example, with threshold 100
   * and final 30 the result is min(30, 70) = 30, so it is violated. With final 0 or final 120, the
   * result is 0, so it is binding.
   */
  public double calculateThresholdViolation(ThresholdConstraintProperties tcp) 
  {
    if (!(getEntry() instanceof Asset)) {
      throw new IllegalArgumentException("Constraint object must be of type Asset.");
    }    
    double fval = getFinalValue();
    double threshold = getMinBound();
    double finalHolding = tcp.getFinalHoldings().getShares((Asset) getEntry());  // trade shares
    double price = tcp.getPrices().getComposition((Asset) getEntry());
    ArrayList<Double> vals = new ArrayList<>();
    // The shortfall on the next line uses this absolute value, so a final value of -30 is treated
    // the same as 30.
    fval = Math.abs(fval) - 0;
    vals.add(fval);
    double max = Collections.max(Arrays.asList((threshold - fval),0.0));
    vals.add(max);
    // First order condition check: if on trade sell list -> sell to zero.
    //                              if on trade buy list -> buy to threshold.
    if (tcp.isThresholdTradeConstraint())
    {
      vals.add(Math.abs(finalHolding*price));
    }
    return Collections.min(vals);
  }
  
  /**
   * Exactly one status must apply; none or several throw. In threshold mode LOOSE is never added,
   * and binding and violated exclude each other, so an asset gets one status, but a non-asset
   * entry gets none and throws.
   */
  public ConstraintStatus  getStatus(double tolerance, ThresholdConstraintProperties tcp) throws IllegalStateException
  {
    Set<ConstraintStatus> status = Sets.newHashSet();
    if (tcp == null) 
    {
      if (isLoose(tolerance))
        status.add(ConstraintStatus.LOOSE);
      if (isBinding(tolerance))
        status.add(ConstraintStatus.BINDING);
      if (isViolated(tolerance))
        status.add(ConstraintStatus.VIOLATED);
    } 
    else 
    {
      if (isThresholdBinding(tolerance,tcp))
        status.add(ConstraintStatus.BINDING);
      if (isThresholdViolated(tolerance,tcp))
        status.add(ConstraintStatus.VIOLATED);
    }
    if (status.size() == 1) 
    {
      return status.iterator().next();
    }
    else if (status.size() < 1) 
    {
      throw new IllegalStateException("ConstraintValue does not satisfy any status criteria");
    } 
    else 
    {
      // Names appear in HashSet iteration order, so their order in the message is not fixed.
      StringBuffer strBuf = new StringBuffer();
      for (ConstraintStatus cs : status) 
      {
        if (strBuf.length() > 0) 
        {
          strBuf.append(", ");
        }
        strBuf.append(cs.toString());
      }
      throw new IllegalStateException("ConstraintValue satisfies multiple status criteria: " + strBuf.toString()); 
    }
  }
  
  public static ConstraintStatus getStatus(Collection<ConstraintValue> values, double tolerance)
  {
    return getStatus(values, tolerance, null);
  }

  /**
   * Returns VIOLATED at the first violated value without checking the rest; an empty collection
   * gives LOOSE. Any exception from a single value's getStatus propagates to the caller.
   */
  public static ConstraintStatus getStatus(Collection<ConstraintValue> values, double tolerance, ThresholdConstraintProperties tcp)
  {
    ConstraintStatus status = ConstraintStatus.LOOSE;
    
    for (ConstraintValue cv : values) {
      ConstraintStatus cs = cv.getStatus(tolerance, tcp);
      
      switch (cs) {
        case VIOLATED:
          return ConstraintStatus.VIOLATED;
        case BINDING:
          status = ConstraintStatus.BINDING;
          break;
        case LOOSE:
          break;
        default:
          throw new IllegalStateException("Unanticipated ConstraintStatus: " + cs.toString());
      }
    }
    return status;
  }
}
