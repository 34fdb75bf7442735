package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AccountGroup;
import com.bravivex.portfolioprecision.IReferencingElement;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.SubElement;

/**
 * Super class for objective terms
 *
 */
public abstract class ObjectiveTerm
  extends SubElement
  implements IReferencingElement
{ 
  /**
   * This may, may not be set and may not be used if it is set.
   */
  private double defaultWeight_;


  
  /**
   * Number of objectives that reference this term. While it is above zero, setDefaultWeight and
   * destroy throw.
   */
  private int referenceCount = 0;

  private Strategy stgy_;
  
  /**
   * Constructor over strategy
   * @param s
   *          The strategy
   * @param id
   *          The identity
   * @param desc
   *          The description
   */
  public ObjectiveTerm(Strategy s, String id, String desc)
  {
    // Registers the term in the strategy's objective-term set, so the strategy must not be null.
    super(s.getObjectiveTermSubElementSet(), id, desc);
    stgy_ = s;
    defaultWeight_ = 0;
  }


  void addReference()
  {
    referenceCount++;
  }


  /**
   * @return The strategy this term belongs to
   */
  public Strategy getStrategy()
  {
    this.validityCheck();
    return stgy_;
  }


  /** {@inheritDoc} */
  @Override
  public void destroy()
  {
    validityCheck();
    referenceCheck();
    referenceObjectiveCheck();
    // This check runs before removeObjective, so a refused destroy leaves the term in the
    // objective hierarchy.
    if (stgy_ != null && stgy_.getDecomposition() != null)
    {
      boolean referenced = stgy_.getDecomposition().isReferenced(this);
      if (referenced)
      {
        throw new IllegalStateException("Cannot destroy since it is used by decomposition");
      }
    }
    if (stgy_ != null)
      stgy_.getObjectiveHierarchy().removeObjective(this);
    super.destroy();
  }


  /**
   * Returns the default weight for this objective term.
   * 
   * @return
   *         The default weight for this objective term.
   */
  public final double getDefaultWeight()
  {
    validityCheck();
    return defaultWeight_;
  }


  public boolean isReferencedByObjective()
  {
    return referenceCount > 0;
  }


  /**
   * The copy keeps this term's identity.
   */
  public ObjectiveTerm makeCopy(Strategy strat)
  {
    return makeCopy(strat, this.getIdentity());
  }

  
  public abstract ObjectiveTerm makeCopy(Strategy strat, String id);

  
  public void referenceObjectiveCheck()
  {
    if (this.isReferencedByObjective())
      throw new IllegalStateException("term is referenced by objective");
  }
  
  void removeAllReferences()
  {
    referenceCount = 0;
  }
  
  
  /**
   * The count is not clamped at zero. isReferencedByObjective is true only while it is above zero.
   */
  void removeReference()
  {
    referenceCount--;
  }
  
  
  public abstract void sanityCheck()
    throws SanityCheckException;

  
  /**
   * Sets the default weight for this objective term.
   * 
   * @param weight
   *          The default weight for this objective term.
   */
  public final void setDefaultWeight(double weight)
  {
    referenceCheck();
    validityCheck();
    referenceObjectiveCheck();
    defaultWeight_ = weight;
  }

  
  /** {@inheritDoc} */
  @Override
  public String toString()
  {
    return super.getParent().toString() + ":ObjectiveTerm:" + this.getIdentity();
  }


  /**
   * Copies all of this objective terms settings into the specified objective term.
   * This method does not copy the reference count.
   * It is used for cloning purposes.
   * Note: This is not a deep copy.
   * 
   * @param ot
   *          The destination objective term where all the settings are set.
   */
  protected void copySettingsTo(ObjectiveTerm ot)
  {
    // Only the default weight is copied. Qualification and period keep whatever the destination
    // already holds.
    ot.defaultWeight_ = defaultWeight_;
  }


  /**
   * @param str
   * @return The unique ObjectiveTerm identity for the given strategy.
   */
  public static String getUniqueObjectiveTermId(Strategy str)
  {
    String elementName = "ObjectiveTerm";
    String uniqueName = null;
    boolean unique = false;
    int i = 0;
    // Tries ObjectiveTerm1, ObjectiveTerm2 and so on, and returns the first identity the strategy
    // does not yet hold. For example, it returns ObjectiveTerm3 when 1 and 2 exist.
    while (!unique)
    {
      i++;
      StringBuffer nextName = new StringBuffer(elementName);
      nextName.append(i);
      uniqueName = nextName.toString();
      unique = str.getObjectiveTerm(uniqueName) == null;
    }
    return uniqueName;
  }
  
  /**
   * Account or account group the term is qualified with
   */
  protected ReferencedElement qualification_;
  
  /**
   * Period - used for multi-period set-up
   */
  protected String period_;

  
  // ---------- accessors of period

 /**
   * Associate an account or account group
   * @param qualification
   */
  protected void setAccountQual(ReferencedElement qualification)
  {
    referenceCheck();
    // The new reference is added before the old one is released, so re-setting the same element
    // never drops its reference in between. Passing null only releases the current qualification.
    if (qualification != null)
    {
      validityCheck(qualification);
      super.addReference(qualification);
    }
    if (qualification_ != null)
      super.removeReference(qualification_);
    qualification_ = qualification;
  }
   
  /**
   * set period reference
   * @param period reference
   */
  public void setPeriod(String period)
  {
    referenceCheck();
    period_ = period;
  }
  
  /**
   * @return period reference
   */
  public String getPeriod()
  {
    this.validityCheck();
    return period_;
  }
  
  /**
   * @return account or account group associated, null if not set
   */
  public ReferencedElement getQualification()
  {
    this.validityCheck();
    return qualification_;
  }
  
  /**
   * Set accountQualification
   * @param account
   */
  public void setQualification(Account account)
  {
    setAccountQual(account);
  }
  
  public void setQualification(AccountGroup accountgroup)
  {
    setAccountQual(accountgroup);
  }
  
  public static final String WEIGHT = "weight";
  public static final String FACTOR_WEIGHT = "factor weight";
  public static final String SPECIFIC_WEIGHT = "specific weight";
  public static final String ALPHA_FACTOR_VOLATILITY = "alpha factor volatility";
  public static final String KAPPA = "kappa";
}
