package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.SubElement;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** An Objective is a weighted sum of 
* objective terms that is maximized or minimized by the optimizer.
*/

public class Objective extends SubElement
{
  /**
   * Maps each term to its weight in insertion order. Every key holds one reference on its term,
   * which is given back when the term is removed.
   */
  private Map<ObjectiveTerm, Double> termWeights_;
  private Target target_;

//  ************************************************************
//  constructors
//  ************************************************************

  /** The Objective constructor.
   * @param str the Strategy this objective will belong to
   * @param id the identity of this objective, must be non-null
   * @param desc the description of this objective, may be null
   */
  public Objective(Strategy str, String id, String desc)
  {
    this(str, id, desc, null);
  }
  
  /** The Objective constructor.
   * @param str the Strategy this objective will belong to
   * @param id the identity of this objective, must be non-null
   * @param desc the description of this objective, may be null
   * @param terms the collection of ObjectiveTerm to add to this Objective. If null,
   * the Objective will initially contain no terms, otherwise an initial
   * group of ObjectiveTerm may be added using the default weights.
   */
  public Objective(Strategy str, String id, String desc, Collection<ObjectiveTerm> terms)
  {
    super(str.getObjectiveSubElementSet(), id, desc);
    termWeights_ = new LinkedHashMap<>();
    // Objectives maximize unless setTarget says otherwise.
    target_ = Objective.Target.MAXIMIZE;
    if (terms != null)
    {
      for (ObjectiveTerm ot : terms)
      {
        // Initial terms are set, not added, so a term listed twice keeps a single default weight.
        setObjectiveTermWeight(ot, ot.getDefaultWeight());
      }
    }
    // A size of 1 means this is the strategy's only objective, and it becomes active only if none
    // is active yet.
    if (str.getObjectives().size() == 1 && str.getActiveObjective() == null)
    {
      str.setActiveObjective(this);
    }
  }

//  ************************************************************
//  implementation
//  ************************************************************
  
  /** Add an objective term to this <code>Objective</code> with weight equal to the terms
   * default weight.
   * 
   * @param term The term to add to this Objective.
   * @throws IllegalArgumentException The term does not exist in the strategy for this objective.
   */
  public void addObjectiveTerm(ObjectiveTerm term)
  {
    addObjectiveTerm(term, term.getDefaultWeight());
  }
  
  /** Add an objective term to this <code>Objective</code>. 
   * 
   * @param term The term to add to this Objective.
   * @param weight The weight to add the term
   * @throws IllegalArgumentException The term does not exist in the strategy for this objective.
   */
  public void addObjectiveTerm(ObjectiveTerm term, double weight)
  {
    // Weights accumulate: adding 0.5 to a term already at 1.5 gives 2.0. A term not yet present
    // starts from 0.
    double wt = weight;
    Double oldwt = termWeights_.get(term);
    if (oldwt != null)
    {
      wt += oldwt.doubleValue();
    }
    setObjectiveTermWeight(term, wt);
  }
 
  /** Checks if this Objective contains a specific term.
   * @param term The term to check for within this Objective
   * @return <code>true</code> if this Objective contains the term.
   */
  public boolean containsObjectiveTerm(ObjectiveTerm term)
  {
    return termWeights_.containsKey(term);
  }
  
  /** Gets an unmodifiable collection of the terms in this Objective.
   * @return the collection of terms in this Objective.
   */
  public Collection<ObjectiveTerm> getObjectiveTerms()
  {
    // A live read-only view in the order terms were first added.
    return Collections.unmodifiableCollection(termWeights_.keySet());
  }
  
  /** Gets the weight of an ObjectiveTerm in this Objective.
   * @param ot The ObjectiveTerm to find in this Objective.
   * @return the weight of the ObjectiveTerm if contained, or 0 otherwise.
   */
  public double getObjectiveTermWeight(ObjectiveTerm ot)
  {
    Double wt = termWeights_.get(ot);
    // An absent term and a term weighted 0 both return 0.0; containsObjectiveTerm tells them
    // apart.
    return wt == null ? 0.0 : wt.doubleValue();
  }

  /** Gets the target for this objective.
   * @return the Target, MAXIMIZE or MINIMIZE.
   */
  public Objective.Target getTarget()
  {
    return target_;
  }
  
  /** Make a copy of this objective with the same identity in another strategy. 
   * 
   * @param strategy The strategy which the objective will belong
   * to.
   * @return A new objective with the same terms/weight as this, in the given strategy
   */
  public Objective makeCopy(Strategy strategy)
  {
    return makeCopy(strategy, getIdentity());
  }
  
  /** Make a copy of this objective with a new identity in another strategy.
   * 
   * @param strategy The strategy which the objective will belong
   * to.
   * @param identity The identity of the objective to make in the
   * new strategy
   * @return A new objective with the same terms/weight as this, in the given strategy
   */
  public Objective makeCopy(Strategy strategy, String identity)
  {
    // The new objective can become the active one in the target strategy through its constructor.
    Objective newObj = new Objective(strategy, identity, getDescription());
    newObj.target_ = target_;
    for (Map.Entry<ObjectiveTerm, Double> entry : termWeights_.entrySet())
    {
      ObjectiveTerm ot = entry.getKey();
      // Terms are matched by identity in the target strategy. If one is missing, this throws after
      // the new objective has already been created there.
      ObjectiveTerm newOT = strategy.getObjectiveTerm(ot.getIdentity());
      if (newOT == null)
      {
        throw new IllegalArgumentException("ObjectiveTerm " + ot.getIdentity() + " is not present in new strategy.");
      }
      newObj.setObjectiveTermWeight(newOT, entry.getValue());
    }
    return newObj;
  }

  
  /** Remove all objective terms from this <code>Objective</code>.
   *
   */
  public void removeAllObjectiveTerms()
  {
    validityCheck();
    referenceCheck();
    // Every reference taken in setObjectiveTermWeight is given back before the map is emptied.
    for (ObjectiveTerm term : termWeights_.keySet())
    {
      term.removeReference();
    }
    termWeights_.clear();
  }
  
  /** Remove the objective term given by the parameter from this <code>Objective</code>.
   * @param term The term to remove from this Objective.
   */
  public void removeObjectiveTerm(ObjectiveTerm term)
  {
    validityCheck();
    referenceCheck();
    // Removing a term that is not present changes no references.
    if (termWeights_.containsKey(term))
    {
      term.removeReference();
      termWeights_.remove(term);
    }
  }
  
  /** Assign a weight to a particular objective term in this <code>Objective</code>.  If the term
   * is not already in this objective, it will be added.
   * 
   * @param term The term to set the weight for.  If the term is not yet in this objective,
   * it will be added.  
   * @param weight The weight to set the term.
   * @throws IllegalArgumentException The term does not exist in the strategy for this objective.
   */
  public void setObjectiveTermWeight(ObjectiveTerm term, double weight)
  {
    validityCheck();
    term.validityCheck();
    referenceCheck();
    // A term from another strategy is rejected before any reference is taken.
    if (SubElement.getParent(term) != getParent())
    {
      throw new IllegalArgumentException("Can't find term '" + term.getIdentity() + "' in strategy");
    }

    Double d = new Double(weight);
    // A reference is taken only on first insertion, so re-weighting keeps the single reference
    // that removal gives back.
    if (!termWeights_.containsKey(term))
    {
      term.addReference();
    }
    termWeights_.put(term, d);
  }

  /** Set the optimizers target for this Objective.
   * @param target the Target, MAXIMIZE or MINIMIZE.
   */
  public void setTarget(Target target)
  {
    validityCheck();
    referenceCheck();
    target_ = target;
  }
  
  @Override
  public String toString()
  {
    return super.getParent().toString() + ":Objective:" + getIdentity();
  }
  
  /** The public implementation of the target for this objective.
  * Only {@link #MAXIMIZE} or {@link #MINIMIZE} can be used as the target.
  */
  public static class Target
  {
    /** Maximize the value of this objective and all of its terms.
     */
    public static final Target MAXIMIZE = new Target("MAXIMIZE");
    /** Minimize the value of this objective and all of its terms.
     */
    public static final Target MINIMIZE = new Target("MINIMIZE");

    /**
     * Only MAXIMIZE and MINIMIZE exist because the constructor is private, so targets can be
     * compared with ==.
     */
    private final String valString_;
    private Target(String val)
    {
      valString_ = val;
    }

    /** Returns the string representing this value.
     *
     * @return the string representing this value.
     */
    @Override
    public String toString()
    {
      return valString_;
    }
    
    /** Gets the Target matching the given String, ignoring case.
     * @param string The String of the Target
     * @return the Target that matches the String, or null if none matches
     */
    public static Objective.Target valueOf(String string)
    {
      // Case is ignored, and unknown text gives null. A null argument throws NullPointerException.
      Target value = null;
      if(string.equalsIgnoreCase(Objective.Target.MAXIMIZE.toString())) {
        value = Objective.Target.MAXIMIZE;
      } else if (string.equalsIgnoreCase(Objective.Target.MINIMIZE.toString())) {
        value = Objective.Target.MINIMIZE;
      }
      return value;
    }
  }
  
  /** Destroys this object, releasing the references it holds on its
   * objective terms.
   */
  @Override
  public void destroy()
  {
    // Term references are released while this objective is still valid, before the base class
    // destroys it.
    removeAllObjectiveTerms();
    super.destroy();
  }
  
  /** Helper method for finding a unique objective identity.
   * @param str the strategy to check
   * @return the id
   */
  public static String getUniqueObjectiveId(Strategy str)
  {
    String elementName = "Objective";
    String uniqueName = null;
    boolean unique = false;
    int i = 0;
    // Tries Objective1, Objective2 and so on, and returns the first name not in use. If Objective1
    // and Objective2 exist, the result is Objective3. The name is not reserved.
    while (!unique)
    {
      i++;
      StringBuffer nextName = new StringBuffer(elementName);
      nextName.append(i);
      uniqueName = nextName.toString();
      unique = (str.getObjective(uniqueName) == null);
    }
    return uniqueName;
  }
}
