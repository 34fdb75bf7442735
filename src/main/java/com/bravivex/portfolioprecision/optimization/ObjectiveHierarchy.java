package com.bravivex.portfolioprecision.optimization;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;

/** The ObjectiveHierarchy object contains {@link ObjectiveTerm}s and their
* priority, tolerance, unit.
*/

public class ObjectiveHierarchy
{
//********************************
//members
//********************************
  
  private LinkedHashMap<ObjectiveTerm, TermInfo> objectiveTerms_;
  /**
   * Independent of the terms; reset leaves it unchanged.
   */
  private boolean enabled_;
  /**
   * Every read and write checks the owning strategy, and writes also run its reference check.
   */
  private Strategy strategy_;
  /** Denotes that the tolerance unit given by a ObjectiveTerm is in 'percent" format.*/
  public static final int PERCENT = 0;
  /** Denotes that the tolerance unit given by a ObjectiveTerm is in 'absolute" format.*/
  public static final int ABSOLUTE = 1;
  
//********************************
//constructors
//********************************

  /**
   * Constructs an empty ObjectiveHierarchy. Enabled defaults to false.
   * @param st the owning strategy of this ObjectiveHierarchy
   */
  ObjectiveHierarchy(Strategy st)
  {
    objectiveTerms_ = new LinkedHashMap<>();
    strategy_ = st;
    enabled_ = false;
  }
  
//********************************
//implementation
//********************************
  
  /** 
   * Gets all ObjectiveTerms in the hierarchy.
   *
   * @return <code>Set<ObjectiveTerm></code> The set of ObjectiveTerms in
   * the ObjectiveHierarchy.
   */
  public Set<ObjectiveTerm> getObjectiveTerms()
  {
    // A live read-only view in the order terms were first added.
    strategy_.validityCheck();
    return Collections.unmodifiableSet(objectiveTerms_.keySet());
  }
  
  /**
   * Gets whether the given ObjectiveTerm is in the hierarchy.
   *
   * @param o the ObjectiveTerm being looked for
   * @return <code>boolean</code> if the ObjectivieTerm exists.
   */
  public boolean hasObjectiveTerm(ObjectiveTerm o)
  {
    strategy_.validityCheck();
    return objectiveTerms_.containsKey(o);
  }
  
  /**
   * Gets the Priority of the given ObjectiveTerm in the hierarchy.
   *
   * @param o the ObjectiveTerm to get the priority of
   * @return <code>int</code> the priority of the given ObjectiveTerm,
   * or -1 if the ObjectiveTerm is not in the hierarchy
   */
  public int getPriority(ObjectiveTerm o)
  {
    o.validityCheck();
    strategy_.validityCheck();
    
    // Valid priorities are never negative, so -1 only ever means the term is absent.
    return objectiveTerms_.get(o) != null ? objectiveTerms_.get(o).getPriority(): -1;
  }
  
  /**
   * Gets the Unit of Tolerance for the given ObjectiveTerm
   *
   * @param o the ObjectiveTerm to get the unit for
   * @return <code>int</code> the unit for the given ObjectiveTerm
   * or -1 if the ObjectiveTerm is not in the hierarchy
   */
  public int getUnit(ObjectiveTerm o)
  {
    o.validityCheck();
    strategy_.validityCheck();
    
    // -1 is neither PERCENT nor ABSOLUTE, so it marks an absent term.
    return objectiveTerms_.get(o) != null ? objectiveTerms_.get(o).getUnit() : -1;
  }

  /**
   * Gets the Tolerance (nonnegative) for the given ObjectiveTerm
   *
   * @param o the ObjectiveTerm to get the tolerance for
   * @return <code>double</code> the tolerance for the given ObjectiveTerm
   * or -1 if the ObjectiveTerm is not in the hierarchy
   */
  public double getTolerance(ObjectiveTerm o)
  {
    o.validityCheck();
    strategy_.validityCheck();
    
    // Valid tolerances are never negative, so -1 only ever means the term is absent.
    return objectiveTerms_.get(o) != null ? objectiveTerms_.get(o).getTolerance() : -1;
  }
  
  /** 
   * Gets if this ObjectiveHierarchy is enabled.
   * Default is {@code false}.
   *
   * @return <code>boolean</code> true if enabled, false otherwise.
   */
  public boolean isEnabled()
  {
    strategy_.validityCheck();
    return enabled_;
  }
  
  /**
   * Clear the entire ObjectiveHierarchy.
   */
  public void reset()
  {
    strategy_.validityCheck();
    strategy_.referenceCheck();
    
    objectiveTerms_.clear();
  }
  
  /**
   * Set whether or not the ObjectiveHierarchy is enabled.
   *
   * @param option enable if true, disable if false
   */
  public void setEnabled(boolean option)
  {
    strategy_.validityCheck();
    strategy_.referenceCheck();
    
    enabled_ = option;
  }
  
  /**
   * Add the given ObjectiveTerm to the ObjectiveHierarchy.
   *
   * @param o the ObjectiveTerm being added
   * @param priority the priority of the ObjectiveTerm in the hierarchy.
   * This is must be a non-negative.
   * @param unit the interpretation of tolerance, whether it is percent or absolute.
   * @param tolerance the tolerance of the ObjectiveTerm, must be non-negative
   */
  public void addObjective(ObjectiveTerm o, int priority, double tolerance, int unit)
  {
    // Argument checks run before the validity checks, so a bad argument is reported first.
    if (o.getStrategy() != strategy_)
    {
      throw new IllegalArgumentException("ObjectiveTerm must be in same strategy");
    }
    if (priority < 0)
    {
      throw new IllegalArgumentException("ObjectiveTerm Priority must not be negative");
    }
    if (tolerance < 0)
    {
      throw new IllegalArgumentException("ObjectiveTerm tolerance must not be negative");
    }
    if (unit != ObjectiveHierarchy.PERCENT && unit != ObjectiveHierarchy.ABSOLUTE)
    {
      throw new IllegalArgumentException("ObjectiveTerm unit must be either PERCENT or ABSOLUTE");
    }
    
    o.validityCheck();
    strategy_.validityCheck();
    strategy_.referenceCheck();
    
    // Adding a term that is already present replaces its priority, tolerance and unit together;
    // the term keeps its place in the order.
    objectiveTerms_.put(o, new TermInfo(priority, tolerance, unit));
  }
  
  /**
   * Set the priority of the given ObjectiveTerm to the given priority.
   *
   * @param o the ObjectiveTerm to set Priority of
   * @param priority the priority to be set to, must be a non-negative
   */
  public void setPriority(ObjectiveTerm o, int priority)
  {
    if (o.getStrategy() != strategy_)
    {
      throw new IllegalArgumentException("ObjectiveTerm must be in same strategy");
    }
    if (priority < 0)
    {
      throw new IllegalArgumentException("ObjectiveTerm Priority must not be negative");
    }
    
    o.validityCheck();
    strategy_.validityCheck();
    strategy_.referenceCheck();
    
    // A term not in the hierarchy is silently ignored; only addObjective inserts terms.
    if (objectiveTerms_.get(o) != null)
    {
      objectiveTerms_.get(o).setPriority(priority);
    }
    
  }
  
  /**
   * Set the tolerance of the given ObjectiveTerm to the given tolerance.
   *
   * @param o the ObjectiveTerm to set the tolerance of
   * @param tolerance the tolerance to set the given ObjectiveTerm to, must be non-negative
   */
  public void setTolerance(ObjectiveTerm o, double tolerance)
  {
    if (o.getStrategy() != strategy_)
    {
      throw new IllegalArgumentException("ObjectiveTerm must be in same strategy");
    }
    if (tolerance < 0)
    {
      throw new IllegalArgumentException("ObjectiveTerm tolerance must not be negative");
    }
    
    o.validityCheck();
    strategy_.validityCheck();
    strategy_.referenceCheck();

    if (objectiveTerms_.get(o) != null)
    {
      objectiveTerms_.get(o).setTolerance(tolerance);
    }
    
  }
  
  /**
   * Set the Unit of the given ObjectiveTerm to the given unit.
   *
   * @param o the ObjectiveTerm to set the unit of
   * @param unit the unit to set the given ObjectiveTerm to.
   */
  public void setUnit(ObjectiveTerm o, int unit)
  {
    if (o.getStrategy() != strategy_)
    {
      throw new IllegalArgumentException("ObjectiveTerm must be in same strategy");
    }
    if (unit != ObjectiveHierarchy.PERCENT && unit != ObjectiveHierarchy.ABSOLUTE)
    {
      throw new IllegalArgumentException("ObjectiveTerm unit must be either PERCENT or ABSOLUTE");
    }
    
    o.validityCheck();
    strategy_.validityCheck();
    strategy_.referenceCheck();
  
    if (objectiveTerms_.get(o) != null)
    {
      objectiveTerms_.get(o).setUnit(unit);
    }
    
  }
  
  /**
   * Removes a given ObjectiveTerm from the ObjectiveHieararchy (if it is in it).
   *
   * @param o the ObjectiveTerm being removed
   */
  public void removeObjective(ObjectiveTerm o)
  {
    o.validityCheck();
    strategy_.validityCheck();
    strategy_.referenceCheck();
    
    // Unlike the setters, the validity checks run before the strategy match here. Removing an
    // absent term does nothing.
    if (o.getStrategy() != strategy_)
    {
      throw new IllegalArgumentException("ObjectiveTerm must be in same strategy");
    }
    
    objectiveTerms_.remove(o);
  }
  
  /**
   * A mutable holder for one term's settings. Its private accessors are still reachable from the
   * outer class because it is nested.
   */
  static class TermInfo
  {
    private int priority_;
    private double tolerance_;
    private int unit_;
    
    TermInfo (int priority, double tolerance, int unit)
    {
      priority_ = priority;
      unit_ = unit;
      tolerance_ = tolerance;
    }
    
    /**
     * Gets the priority of the ObjectiveTerm
     *
     * @return <code>int</code> the priority
     */
    private int getPriority()
    {
      return priority_;
    }
    
    /**
     * Gets the tolerance of the ObjectiveTerm
     *
     * @return <code>double</code> the tolerance
     */
    private double getTolerance()
    {
      return tolerance_;
    }
    
    /**
     * Gets the unit of the ObjectiveTerm
     *
     * @return <code>int</code> the unit
     */
    private int getUnit()
    {
      return unit_;
    }
    
    /**
     * Sets the priority of the ObjectiveTerm
     *
     * @param priority the priority
     */
    private void setPriority(int priority)
    {
      priority_ = priority;
    }
    
    /**
     * Sets the tolerance of the ObjectiveTerm
     *
     * @param tolerance the tolerance
     */
    private void setTolerance(double tolerance)
    {
      tolerance_ = tolerance;
    }
    
    /**
     * Sets the unit of the ObjectiveTerm
     *
     * @param unit the unit
     */
    private void setUnit(int unit)
    {
      unit_ = unit;
    }
  }
}
