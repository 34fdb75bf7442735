package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.SubElementSet;
import com.bravivex.portfolioprecision.UniqueAssetCollection;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dao.DAOReference;
import com.bravivex.portfolioprecision.dbdao.DatabaseProviderDAO;
import com.bravivex.portfolioprecision.dbdao.helper.DatabaseUtilsHelper;
import com.bravivex.portfolioprecision.dbdao.util.ADataConnection;
import com.bravivex.portfolioprecision.dbdao.util.IDataConnection;
import com.bravivex.portfolioprecision.dbdao.util.IDatabaseWriterUtils;
import com.bravivex.portfolioprecision.optimization.constraints.TaxConstraint;
import com.bravivex.portfolioprecision.optimization.objectives.TaxObjectiveTerm;
import com.bravivex.portfolioprecision.providers.Provider;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * An object which describes the optimization criteria for an <code>Account</code>.
 * <p>
 * The optimization criteria consists of an <code>{@link Objective}</code>, one or more optional <code>{@link
 * Constraint}</code>s, and various flag options that modify the criteria in specific aspects.
 * 
 */
public class Strategy extends ReferencedElement
{
  // The SubElementSets
  private SubElementSet<Constraint> constraints;
  private SubElementSet<Objective> objectives;
  private SubElementSet<ObjectiveTerm> objectiveTerms;

  // The active Objective
  private Objective activeObjective = null;

  // Boolean flags modifying the problem
  private boolean allowShorting_ = true;
  private boolean ignoreRoundLots_ = false;
  private boolean ignoreCompliance_ = false;
  private boolean allowGrandfathering_ = false;
  private boolean allowCrossover_ = true;

  // Sub-parts of the Strategy
  private LocalUniverse localUniverse_ = new LocalUniverse(this);
  private ConstraintHierarchy constraintHierarchy_ = new ConstraintHierarchy(this);
  private ObjectiveHierarchy objectiveHierarchy_ = new ObjectiveHierarchy(this);
  private Decomposition decomp_;

  /**
   * Creates a new <code>Strategy</code> with a generated name.
   * 
   * @param ws
   *          the Workspace to create the Strategy in.
   */
  public Strategy(Workspace ws)
  {
    // Description and date are passed as null here, unlike the three-argument constructor, which
    // uses an empty description and the Workspace date.
    this(ws, ws.getUniqueElementName(Workspace.ElementType.STRATEGY), null, null);
  }
  
  @Override
  public boolean isEditable()
  {
    boolean isEditable = super.isEditable();
    Provider provider = this.getProvider();
    // A Strategy supplied by a DatabaseProviderDAO is always editable, even when the base class
    // says otherwise. Every other Strategy keeps the base result.
    if (!isEditable && provider != null && provider instanceof DatabaseProviderDAO)
    {
      // bypass editable requirement for provided database strategy
      return true;
    }
    return isEditable;
  }

  /**
   * Creates a new <code>Strategy</code>.
   * 
   * @param ws
   *          the Workspace to create the Strategy in.
   * @param id
   *          the name of the Strategy.
   * @param objSense
   *          the name of the target for the Strategy's initial Objective.
   */
  public Strategy(Workspace ws, String id, String objSense)
  {
    // The Strategy is fully built and added to the Workspace before its first Objective exists.
    // That Objective is not made active, so getActiveObjective still returns null.
    this(ws, id, "", ws.getDate());

    // Create an Objective with the Strategy
    Objective simpleObjective = new Objective(this, id + "_Objective", null);
    // valueOf needs the exact name of a Target constant and throws IllegalArgumentException
    // otherwise. By then the Strategy has already been added to the Workspace.
    simpleObjective.setTarget(Objective.Target.valueOf(objSense));
  }

  /**
   * Creates a new <code>Strategy</code>.
   * 
   * @param ws
   *          the Workspace to create the Strategy in.
   * @param id
   *          the name of the Strategy.
   * @param desc
   *          the description for this Strategy.
   * @param d
   *          the date of the Strategy.
   */
  public Strategy(Workspace ws, String id, String desc, Date d)
  {
    // Field initializers run after super returns, so the LocalUniverse and both hierarchies exist
    // before this body. addToWorkspace comes last, once every sub-element set and the
    // Decomposition are in place.
    super(ws, id, desc, d);
    // Add all Assets from the Workspace's MasterAssetSet to the new LocalUniverse
    localUniverse_.includeAssetSet(ws.getMasterSet());
    constraints = new SubElementSet<Constraint>(this);
    objectives = new SubElementSet<Objective>(this);
    objectiveTerms = new SubElementSet<ObjectiveTerm>(this);
    decomp_ = new Decomposition(this);
    super.addToWorkspace();
  }

  // Accessors for all the SubElementSets
  SubElementSet<Constraint> getConstraintSubElementSet()
  {
    return constraints;
  }

  SubElementSet<Objective> getObjectiveSubElementSet()
  {
    return objectives;
  }

  SubElementSet<ObjectiveTerm> getObjectiveTermSubElementSet()
  {
    return objectiveTerms;
  }

  /**
   * Returns whether the given String is a valid, unique name of a <code>Constraint</code> for this <code>Strategy</code>.
   * 
   * @param id
   *          the requested name.
   * @return true if the name is valid and unique, false otherwise.
   */
  public boolean isUniqueConstraintIdentifier(String id)
  {
    return constraints.isUniqueIdentifier(id);
  }

  /**
   * Returns the <code>Constraint</code> associated with the argument name.
   * 
   * @param id
   *          the name of the Constraint to return.
   * @return the Constraint associated with the given name or null if there is no such Constraint.
   */
  public Constraint getConstraint(String id)
  {
    return constraints.getSubElement(id);
  }

  /**
   * Returns a <code>Set</code> of all the <code>{@link Constraint}</code>s in this <code>Strategy</code>.
   * 
   * @return the <code>Set</code> of <code>Constraint</code>s.
   */
  public Set<Constraint> getConstraints()
  {
    return constraints.getSubElements();
  }

  /**
   * Returns the <code>Strategy</code>'s <code>Objective</code> associated with the argument name.
   * 
   * @param id
   *          the name of the <code>Objective</code> to return.
   * @return the Objective associated with the given name or null if there is no such Objective.
   */
  public Objective getObjective(String id)
  {
    return objectives.getSubElement(id);
  }

  /**
   * Returns a <code>Set</code> of all the <code>{@link Objective}</code>s for this <code>Strategy</code>.
   * 
   * @return the <code>Set</code> of <code>Objective</code>s.
   */
  public Set<Objective> getObjectives()
  {
    return objectives.getSubElements();
  }

  /**
   * Returns the <code>Objective</code> term associated with the argument name.
   * 
   * @param id
   *          the name of the <code>Objective</code> term to return.
   * @return the Objective term associated with the given name or null if there is no such Objective term.
   */
  public ObjectiveTerm getObjectiveTerm(String id)
  {
    return objectiveTerms.getSubElement(id);
  }

  /**
   * Returns a <code>Set</code> of all the <code>{@link ObjectiveTerm}</code>s for this <code>Strategy</code>.
   * 
   * @return the <code>Set</code> of <code>ObjectiveTerm</code>s.
   */
  public Set<ObjectiveTerm> getObjectiveTerms()
  {
    return objectiveTerms.getSubElements();
  }

  /**
   * Returns true if the optimization procedure for this <code>Strategy</code> will consider sales followed by buys of the same asset in the
   * <code>Strategy</code>'s <code>TradableSet</code> to "cross over" holdings directly between Accounts.
   * 
   * @return true if crossovers are allowed, false otherwise.
   */
  public boolean isAllowCrossover()
  {
    return allowCrossover_;
  }

  /**
   * Sets whether the optimization procedure for this <code>Strategy</code> will allow sales followed by buys of the same asset in the
   * <code>Strategy</code>'s <code>TradableSet</code> to "cross over" holdings directly between Accounts.
   * 
   * @param allowCrossover
   *          true if crossovers are allowed, false otherwise.
   */
  public void setAllowCrossover(boolean allowCrossover)
  {
    validityCheck();
    referenceCheck();
    allowCrossover_ = allowCrossover;
  }

  /**
   * Returns true if the optimization procedure for this <code>Strategy</code> will only allow liquidations for "grandfathered" Assets.
   * 
   * @return true if grandfathering is allowed, false otherwise.
   */
  public boolean isAllowGrandfathering()
  {
    return allowGrandfathering_;
  }

  /**
   * Sets whether the optimization procedure for this <code>Strategy</code> will only allow liquidations for "grandfathered" Assets.
   * 
   * @param allowGrandfathering
   *          true if grandfathering is allowed, false otherwise.
   */
  public void setAllowGrandfathering(boolean allowGrandfathering)
  {
    validityCheck();
    referenceCheck();
    allowGrandfathering_ = allowGrandfathering;
  }

  /**
   * Returns true if the optimization procedure for this <code>Strategy</code> will allow Assets not held in this <code>Strategy</code>'s
   * <code>{@link Holdings}</code> to temporarily be held short in the final <code>Holdings</code>.
   * 
   * @return true if shorting of new assets is allowed, false otherwise.
   */
  public boolean isAllowShorting()
  {
    return allowShorting_;
  }

  /**
   * Sets whether the optimization procedure for this <code>Strategy</code> will allow Assets not held in this <code>Strategy</code>'s
   * <code>{@link Holdings}</code> to temporarily be held short in the final <code>Holdings</code>.
   * 
   * @param allowShorting
   *          true if shorting of new assets is allowed, false otherwise.
   */
  public void setAllowShorting(boolean allowShorting)
  {
    validityCheck();
    referenceCheck();
    allowShorting_ = allowShorting;
  }

  /**
   * Returns true if the optimization procedure for this <code>Strategy</code> will ignore whether the purchase amounts for Assets in the
   * final <code>Holdings</code> are multiples of lot sizes prescribed by their <code>{@link Exchange}</code>s.
   * 
   * @return true if rounding of lot sizes is ignored, false otherwise.
   */
  public boolean isIgnoreRoundLots()
  {
    return ignoreRoundLots_;
  }

  /**
   * Sets whether the optimization procedure for this <code>Strategy</code> will ignore whether the purchase amounts for Assets in the
   * final <code>Holdings</code> are multiples of lot sizes prescribed by their <code>{@link Exchange}</code>s.
   * 
   * @param ignoreRoundLots
   *          true if rounding of lot sizes is ignored, false otherwise.
   */
  public void setIgnoreRoundLots(boolean ignoreRoundLots)
  {
    validityCheck();
    referenceCheck();
    ignoreRoundLots_ = ignoreRoundLots;
  }

  /**
   * Returns true if the optimization procedure for this <code>Strategy</code> will allow illegal buys which violate regulations such as
   * good faith rules and wash sale rules.
   * 
   * @return true if compliance rules are ignored, false otherwise.
   */
  public boolean isIgnoreCompliance()
  {
    return ignoreCompliance_;
  }

  /**
   * Sets whether the optimization procedure for this <code>Strategy</code> will allow illegal buys which violate regulations such as good
   * faith rules and wash sale rules.
   * 
   * @param ignoreCompliance
   *          true if compliance rules are ignored, false otherwise.
   */
  public void setIgnoreCompliance(boolean ignoreCompliance)
  {
    validityCheck();
    referenceCheck();
    ignoreCompliance_ = ignoreCompliance;
  }

  /**
   * Creates an independent copy of this <code>Strategy</code>. The copy will be added to this Strategy's Workspace with a different name,
   * but will not be added to any Strategys, Accounts, or AccountGroups.
   * 
   * @param name
   *          the name for the new Strategy.
   * @return a copy of the Strategy.
   */
  public Strategy makeCopy(String name)
  {
    // The new Strategy's constructor already filled its LocalUniverse from the master asset set.
    // That one is destroyed below and replaced by a copy of this Strategy's LocalUniverse.
    Strategy newStrategy = new Strategy(this.getWorkspace(), name, this.getDescription(), this.getDate());
    newStrategy.allowCrossover_ = allowCrossover_;
    newStrategy.allowGrandfathering_ = allowGrandfathering_;
    newStrategy.allowShorting_ = allowShorting_;
    newStrategy.ignoreRoundLots_ = ignoreRoundLots_;
    newStrategy.ignoreCompliance_ = ignoreCompliance_;
    newStrategy.localUniverse_.destroy();
    newStrategy.localUniverse_ = localUniverse_.makeCopy(newStrategy);

    // Terms, Objectives and Constraints are all copied before the hierarchies, because the
    // hierarchies look up the copies by identity in the new Strategy.
    for (ObjectiveTerm ot : objectiveTerms.getSubElements())
    {
      ot.makeCopy(newStrategy);
    }

    for (Objective obj : objectives.getSubElements())
    {
      Objective newObj = obj.makeCopy(newStrategy);
      // Reference comparison picks out the active Objective, so its copy becomes the new
      // Strategy's active Objective. With no active Objective, none is set on the copy.
      if (obj == activeObjective)
      {
        newStrategy.activeObjective = newObj;
      }
    }

    for (Constraint con : constraints.getSubElements())
    {
      con.makeCopy(newStrategy);
    }

    ConstraintHierarchy newHierarchy = newStrategy.constraintHierarchy_;
    newHierarchy.setEnabled(constraintHierarchy_.isEnabled());
    // Priorities carry over by name, so each Constraint copy must keep its original identity.
    for (Constraint thiscon : constraintHierarchy_.getConstraints())
    {
      Constraint newcon = newStrategy.getConstraint(thiscon.getIdentity());
      newHierarchy.setPriority(newcon, constraintHierarchy_.getPriority(thiscon));
    }

    ObjectiveHierarchy newObjHierarchy = newStrategy.objectiveHierarchy_;
    newObjHierarchy.setEnabled(objectiveHierarchy_.isEnabled());
    // Priority, tolerance and unit are copied for each term, again matched by identity.
    for (ObjectiveTerm obj : objectiveHierarchy_.getObjectiveTerms())
    {
      ObjectiveTerm newObj = newStrategy.getObjectiveTerm(obj.getIdentity());
      newObjHierarchy.setPriority(newObj, objectiveHierarchy_.getPriority(obj));
      newObjHierarchy.setTolerance(newObj, objectiveHierarchy_.getTolerance(obj));
      newObjHierarchy.setUnit(newObj, objectiveHierarchy_.getUnit(obj));
    }

    decomp_.makeCopy(newStrategy);
    return newStrategy;
  }

  /**
   * Returns a String representation of this <code>Strategy</code>.
   * 
   * @return a String representation.
   */
  @Override
  public String toString()
  {
    validityCheck();
    return getWorkspace().toString() + ":Strategy:" + getIdentity();
  }

  /**
   * Returns the active <code>{@link Objective}</code> for this <code>Strategy</code>.
   * 
   * @return the active Objective.
   */
  public Objective getActiveObjective()
  {
    validityCheck();
    return activeObjective;
  }

  /**
   * Checks the active Objective's terms and the enabled Constraints; tax terms and constraints are rejected for
   * non-taxable accounts.
   * 
   * @param taxableAccount
   *          whether the Strategy is used for a taxable account.
   * @throws SanityCheckException
   *           if a check fails.
   */
  public void sanityCheck(boolean taxableAccount) throws SanityCheckException
  {
    validityCheck();

    // Without an active Objective, only Constraints are checked. Every term of the active
    // Objective is checked, with no enabled test.
    if (activeObjective != null)
    {
      for (ObjectiveTerm ot : activeObjective.getObjectiveTerms())
      {
        
        // The taxable-account rule is tested before the term's own check. A tax term on a
        // non-taxable account therefore reports this message, not the term's own.
        if (!taxableAccount && ot instanceof TaxObjectiveTerm)
          throw new SanityCheckException("Tax objective terms are not allowed for non-taxable account");
          
        try
        {
          ot.sanityCheck();
        }

        catch (SanityCheckException se)
        {
          // The exception is rethrown with the term name appended and the original kept as cause.
          // Checking stops at the first failure.
          SanityCheckException se2 = new SanityCheckException(se.getMessage() + " in ObjectiveTerm " + ot.getIdentity());
          se2.initCause(se);
          throw se2;
        }
      }
    }

    for (Constraint con : constraints.getSubElements())
    {
      // Disabled Constraints are skipped entirely, including the tax rule, so a disabled
      // TaxConstraint is accepted for a non-taxable account.
      if (!con.isEnabled())
      {
        continue;
      }
      
      if (!taxableAccount && con instanceof TaxConstraint)
        throw new SanityCheckException("Tax constraints are not allowed for non-taxable account");
      
      try
      {
        con.sanityCheck();
      }

      catch (SanityCheckException se)
      {
        // Same wrapping as for terms: the Constraint name is appended, the cause is kept, and the
        // first failure ends the check.
        SanityCheckException se2 = new SanityCheckException(se.getMessage() + " in Constraint " + con.getIdentity());
        se2.initCause(se);
        throw se2;
      }
    }
  }

  /**
   * Sets the active <code>{@link Objective}</code> for this <code>Strategy</code>.
   * 
   * @param o
   *          the Objective that is to be set active.
   */
  public void setActiveObjective(Objective o)
  {
    validityCheck();
    referenceCheck();
    // Null clears the active Objective. Any other Objective must already belong to this Strategy.
    if (o == null)
    {
      activeObjective = null;
    }

    else if (objectives.containsSubElement(o))
    {
      activeObjective = o;
    }

    else
    {
      throw new IllegalArgumentException("Objective must be part of Strategy");
    }
  }

  /**
   * Returns this <code>Strategy</code>'s <code>{@link ConstraintHierarchy}</code>, which controls the priorities of the <code>Strategy</code>'s
   * <code>{@link Constraint}</code>s.
   * 
   * @return the ConstraintHierarchy
   */
  public ConstraintHierarchy getConstraintHierarchy()
  {
    validityCheck();
    return constraintHierarchy_;
  }

  /**
   * Returns this <code>Strategy</code>'s <code>{@link ObjectiveHierarchy}</code>, which controls the priorities of the <code>Strategy</code>'s
   * <code>{@link ObjectiveTerm}</code>s.
   * 
   * @return the ObjectiveHierarchy
   */
  public ObjectiveHierarchy getObjectiveHierarchy()
  {
    validityCheck();
    return objectiveHierarchy_;
  }

  /**
   * Returns this <code>Strategy</code>'s <code>{@link Decomposition}</code>.
   * 
   * @return the Decomposition.
   */
  public Decomposition getDecomposition()
  {
    validityCheck();
    return decomp_;
  }

  /**
   * Returns this <code>Strategy</code>'s <code>{@link LocalUniverse}</code>.
   * 
   * @return the LocalUniverse.
   */
  public LocalUniverse getLocalUniverse()
  {
    validityCheck();
    return localUniverse_;
  }

  /**
   * Sets this <code>Strategy</code>'s <code>{@link LocalUniverse}</code>.
   * 
   * @param localUniverse
   *          the desired LocalUniverse.
   */
  void setLocalUniverse(LocalUniverse localUniverse)
  {
    // Package-private and, unlike the public setters, does not call referenceCheck.
    validityCheck();
    localUniverse_ = localUniverse;
  }

  /**
   * Destroys this <code>Strategy</code>.
   */
  @Override
  public void destroy()
  {
    // The identity is read before validityCheck and the teardown below, for the debug message and
    // the provider list.
    String id = getIdentity();
    validityCheck();
    super.destroyCheck();
    if (getWorkspace().getLogger().isDebugEnabled())
    {
      getWorkspace().getLogger().debug("destroying strategy " + id);
    }

    // remove reference to strategy from any DB providers
    if (getProvider() != null && getProvider() instanceof DatabaseProviderDAO && getProvider().getExternalReference() != null)
    {
      DAOReference daoRef = (DAOReference) getProvider().getExternalReference();
      Properties props = daoRef.getReferenceProperties();

      // The property holds comma-separated Strategy names. Entries are compared exactly, without
      // trimming, and only the first matching entry is removed. The properties are written back
      // only when the name was found.
      String strategyNames = props.getProperty("strategies");
      if (strategyNames != null)
      {
        List<String> stgs = Lists.newArrayList(Splitter.on(",").split(strategyNames));
        if (stgs.contains(id))
        {
          stgs.remove(id);
          props.setProperty("strategies", Joiner.on(",").join(stgs));
          daoRef.setReferenceProperties(props);
        }
      }
    }

    // The Decomposition and the sub-element sets are destroyed, while the LocalUniverse and
    // ConstraintHierarchy are only reset. super.destroy runs last, after all parts are torn down.
    decomp_.destroy();
    decomp_ = null;
    constraints.destroy();
    objectives.destroy();
    objectiveTerms.destroy();
    activeObjective = null;
    localUniverse_.reset();
    constraintHierarchy_.reset();
    super.destroy();
  }

  /**
   * These overrides only delegate. Re-declaring a protected member here lets other classes in this
   * package call it on a Strategy.
   */
  @Override
  protected void addReference(ReferencedElement re)
  {
    super.addReference(re);
  }

  @Override
  protected void removeReference(ReferencedElement re)
  {
    super.removeReference(re);
  }

  @Override
  protected UniqueAssetCollection buildUniqueAssetCollection(Set<Asset> s, boolean b)
  {
    return super.buildUniqueAssetCollection(s, b);
  }

  @Override
  protected void referenceCheck()
  {
    super.referenceCheck();
  }

  /**
   * Returns the Account or AccountGroup with the given name.
   * 
   * @param ws
   *          the Workspace containing the Account or AccountGroup.
   * @param qId
   *          the name of interest.
   * @return the corresponding ReferencedElement.
   */
  public static ReferencedElement getQualification(Workspace ws, String qId)
  {
    // An Account wins over an AccountGroup with the same name. The result is null for a null or
    // unknown name.
    if (qId != null)
    {
      if (ws.getAccount(qId) != null)
      {
        return ws.getAccount(qId);
      }

      else if (ws.getAccountGroup(qId) != null)
      {
        return ws.getAccountGroup(qId);
      }
    }
    return null;
  }
  
  /**
   * Renames this <code>Strategy</code>, optionally also renaming it in its database provider.
   * 
   * @param id
   *          the new name.
   * @param renameInDb
   *          whether to rename the Strategy in the database as well.
   */
  public void setIdentity(String id, boolean renameInDb)
  {
    // The database is renamed first, while getIdentity still returns the old name. If that call
    // throws, the in-memory name is left unchanged.
    if (renameInDb) {
      Provider provider = getProvider();
      // instanceof is false for a null provider. Without an external reference or properties, only
      // the local name changes.
      if (provider instanceof DatabaseProviderDAO && provider.getExternalReference() != null)
      {
        String oldId = getIdentity();     // remember the current name before it changes
        DAOReference daoRef = (DAOReference) provider.getExternalReference();
        Properties props = daoRef.getReferenceProperties();
        if (props != null)
        {
          IDatabaseWriterUtils dbWriterUtils = DatabaseUtilsHelper.getDatabaseWriterUtils();
          IDataConnection conn = ADataConnection.getDataConnection(props);
          dbWriterUtils.renameStrategy(conn, this, id);
          
          String strategyNames = props.getProperty("strategies");
          if (strategyNames != null)
          {
            List<String> stgs = Lists.newArrayList(Splitter.on(",").split(strategyNames));
            if (stgs.contains(oldId))
            {
              // The new name is appended at the end of the list, so the order of entries can
              // change.
              stgs.remove(oldId);
              stgs.add(id);
              props.setProperty("strategies", Joiner.on(",").join(stgs));
              daoRef.setReferenceProperties(props);
            }
          }
        }
      }
    }
    
    super.setIdentity(id);
  }
}
