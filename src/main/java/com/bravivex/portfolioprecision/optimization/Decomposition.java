/*
 * Holds a strategy's decomposition settings: alpha and holdings flags, a holdings decomposition
 * base (a constraint, an objective term or a compliance constraint id string), an optional base
 * asset set, and named decomposition groups kept in insertion order. After a rebalancing is
 * solved, doDecomposition turns each group's elements into lower-level objective and constraint
 * objects. It then asks the run's decomposition engine for alpha and holdings contributions per
 * group, followed by residuals, and stores every result on the solution. Values are read from the
 * run info's maps when the solution was evaluated with run info, and otherwise from the solution
 * itself. Setters require the owning strategy to pass both its validity and reference checks, and
 * destroy nulls the strategy, so no member may be called after it.
 */
package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Analytics;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.SubElement;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.PortfolioException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One instance belongs to one Strategy; the flags, base and group map are shared between the
 * configuration methods and doDecomposition, which reads them at run time.
 */
@SuppressFBWarnings
/**
 * Used to specify alpha and holdings decomposition.  These can be added to the stategy, but not directly to identifiable elements.
 * 
 *
 */
public
class Decomposition
{
   private Strategy strategy_;
   private boolean alphaDecomp_;
   private boolean holdingsDecomp_;
   /**
    * Holds a Constraint, an ObjectiveTerm, a String compliance id or null; setHoldingsDecompBase
    * rejects any other type.
    */
   private Object holdingsDecompBase_ ;
   /**
    * Keyed by group identity; the iteration order here fixes the order of the per-group result
    * maps built in doDecomposition.
    */
   private Map<String, DecompositionGroup> decompGroupsMap_;
   /**
    * When null, no base set is handed to the decomposition engine.
    */
   private AssetSet decompBaseSet_;


   public static final String IMPLICIT_GRANDFATHER_BOUNDS_CON
      = "GRANDFATHER_BOUNDS"; 
   public static final String IMPLICIT_LOCAL_UNIVERSE_CON
      = "LOCAL_UNIVERSE"; 
   public static final String IMPLICIT_NO_SHORTING_CON
      = "OPTIONS.NO_SHORTING"; 
   public static final String IMPLICIT_NO_CROSSOVER_CON
      = "OPTIONS.NO_CROSSOVER"; 


   /**
    * Package-private, so only the owning strategy creates it; both flags start off and there is no
    * base or base set.
    */
   Decomposition(Strategy strategy)
   {
      strategy_ = strategy;
      alphaDecomp_ = false;
      holdingsDecomp_ = false;
      // Use a linked hash map whose iterator
      // respects insertion order.
      decompGroupsMap_  = new LinkedHashMap<String, DecompositionGroup>();
   }
   

   // Getters and setters

   /**
    * Get whether alpha decomposition is enabled.  This
    * is turned on if the forecast should be decomposed.
    * 
    * @return whether it is enabled
    */
   public
      boolean
      isAlphaDecompEnabled()
   {
      // Getters run only the validity check, while setters go through doStrategyChecks, which adds
      // the reference check.
      strategy_.validityCheck();
      return alphaDecomp_;
   }
   

   /**
    * Set whether alpha decomposition is enabled.  This
    * is turned on if the forecast should be decomposed.
    * 
    * @param alphaDecomp whether it is enabled
    */
   public
      void
      setAlphaDecompEnabled(boolean alphaDecomp)
   {
      doStrategyChecks();
      alphaDecomp_ = alphaDecomp;
   }
   

   /**
    * Get whether holdings decomposition is enabled.  This
    * is turned on if the holdings should be decomposed.
    * 
    * @return whether it is enabled
    */
   public
      boolean
      isHoldingsDecompEnabled()
   {
      strategy_.validityCheck();
      return holdingsDecomp_;
   }
   

   /**
    * Set whether holdings decomposition is enabled.  This
    * is turned on if the holdings should be decomposed.
    * 
    * @param holdingsDecomp whether it is enabled
    */
   public
      void
      setHoldingsDecompEnabled(boolean holdingsDecomp)
   {
      doStrategyChecks();
      holdingsDecomp_ = holdingsDecomp;
   }
   

   /**
    * Set the constraint or objective term that will be used 
    * to define the holdings to be decomposed.
    * 
    * @param holdingsDecompBase the constraint or objective term defining the holdings
    */
   public 
      void 
      setHoldingsDecompBase(Object holdingsDecompBase) 
   { 
      doStrategyChecks();
      // A null argument falls through every branch and clears the base; each non-null kind must
      // pass its own checks before anything is stored.
      if (holdingsDecompBase instanceof Constraint)
      {
	 Constraint con = (Constraint)holdingsDecompBase;
	 if (!(con instanceof HoldingsDecompositionBase))
	 {
	    throw new IllegalArgumentException
	       ("Constraint must be of type HoldingsDecompositionBase");
	 }
	 // Compared by identity, so a constraint with the same id from another strategy is rejected.
	 if (!(Constraint.getParent(con) == strategy_))
	 {
	    throw new IllegalArgumentException
	       ("Constraint must be in same strategy");
	 }
	 con.validityCheck();
      }
      else if (holdingsDecompBase instanceof ObjectiveTerm)
      {
	 ObjectiveTerm term = (ObjectiveTerm)holdingsDecompBase;
	 if (!(term instanceof HoldingsDecompositionBase))
	 {
	    throw new IllegalArgumentException
	       ("Objective term must be of type HoldingsDecompositionBase");
	 }
	 if (!(term.getStrategy() == strategy_))
	 {
	    throw new IllegalArgumentException
	       ("Objective term must be in same strategy");
	 }
	 term.validityCheck();
      }
      else if (holdingsDecompBase instanceof String)
      {
         // Only the form of the id is checked here; it is resolved to an actual constraint later,
         // in getBaseConstraint, during decomposition.
         boolean success 
            = checkComplianceConstraintId((String)holdingsDecompBase);
	 if (!success)
	 {
	    throw new IllegalArgumentException
	       ("Holdings decomposition base id is not a valid "
	       +"compliance constraint id");
	 }
      }
      else if (holdingsDecompBase != null)
      {
	 throw new IllegalArgumentException
	    ("Invalid holdings decomposition base");
      }
      // Reached only after all checks pass, so a rejected argument leaves the previous base in
      // place.
      holdingsDecompBase_ = holdingsDecompBase;
   } 

   /**
    * Get the constraint or objective term defining the holdings to be decomposed
    */
   public 
      Object
      getHoldingsDecompBase() 
   { 
      strategy_.validityCheck();
      return holdingsDecompBase_ ; 
   } 


   /**
    * Set the asset set to which relative alpha contributions will be computed.
    * If unset, relative alpha contributions will not be computed.
    * 
    * @param assetSet the set to constrain the asset to
    * @throws IllegalArgumentException thrown if the asset set is not in the workspace
    **/
   public void setDecompositionBaseSet(AssetSet assetSet)
      throws IllegalArgumentException
   {
      // Membership is tested against the asset sets of the owning strategy's workspace.
      if (!getStrategy().getWorkspace().getAssetSets().contains(assetSet))
      {
	 throw new IllegalArgumentException("Invalid decomposition base set.");
      }
      decompBaseSet_ = assetSet;
   }


   /**
    * Get the asset set to which relative alpha contributions will be computed.
    * 
    * @return assetSet the set to constrain the asset to
    */
   public AssetSet getDecompositionBaseSet()
   {
      return decompBaseSet_;
   }



   /**
    * Check whether a compliance constraint id is for a valid compliance constraint
    *
    * @param complianceConstraintId the compliance constraint id
    * @return whether valid
    */
   public
       boolean
       checkComplianceConstraintId(String complianceConstraintId)
   {
      // Splits at the first dot and checks only the prefix: "ACCOUNT.c1" passes without any
      // lookup, "A1.c1" passes only if the workspace has account A1, and "c1" with no dot fails.
      // The part after the dot is never looked up, and a null id throws NullPointerException at
      // indexOf.
      int index = complianceConstraintId.indexOf('.');
      if (index == -1)
      {
	 return false;
      }
      String prefix = complianceConstraintId.substring(0,index);
      if (strategy_.getWorkspace().getAccount(prefix) == null
	  && !prefix.equals("ACCOUNT"))
      {
	 return false;
      }
      return true;
   }


   void
      addDecompositionGroup(DecompositionGroup dg)
   {
      // Distinguishes re-adding the same group object from adding a different group that reuses an
      // id; either case throws and leaves the map unchanged.
      DecompositionGroup existingDecompGroup 
	 = decompGroupsMap_.get(dg.getIdentity());
      if (existingDecompGroup != null)
      {
	 if (existingDecompGroup == dg)
	 {
	    throw (new IllegalArgumentException
		   ("Decomposition group already added "
		    +dg.getIdentity()));
	 }
	 else
	 {
	    throw new IllegalArgumentException("Non-unique identifier "
					       +dg.getIdentity());
	 }
      }
      decompGroupsMap_.put(dg.getIdentity(),dg);
   }


   /**
    * Removes by identity only and returns false when no group was registered under that id.
    */
   boolean
      removeDecompositionGroup(DecompositionGroup dg)
   {
      // validity check not needed
      DecompositionGroup removedDecompGroup
	 = decompGroupsMap_.remove(dg.getIdentity());
      return removedDecompGroup != null;
   }

   
   /**
    * Expects the group to already carry its new identity; after the remove and put, the group sits
    * at the end of the insertion order.
    */
   void
      renameDecompositionGroup(DecompositionGroup dg,
			       String oldId)
   {
      // validity check not needed
      decompGroupsMap_.remove(oldId);
      decompGroupsMap_.put(dg.getIdentity(),dg);
   }

   
   /**
    * True when no group is registered under id, including when the id is null and no null key was
    * stored.
    */
   boolean
      isUniqueDecompositionGroupId(String id)
   {
      // validity check not needed
      return (decompGroupsMap_.get(id) == null);
   }

   
   /**
    * Get a specific decomposition group by id
    * 
    * @param id the id
    * @return the DecompositionGroup with the given id if present, null otherwise
    */
   public
      DecompositionGroup
      getDecompositionGroup(String id)
   {
      strategy_.validityCheck();
      return decompGroupsMap_.get(id);
   }


   /**
    * Get all decomposition groups defined for this decomposition
    * 
    * @return a Collection of all defined decomposition groups
    */
   public
       Collection<DecompositionGroup>
       getDecompositionGroups()
   {
      // Read-only view in insertion order.
      strategy_.validityCheck();
      // The view tracks later additions and removals, so callers that delete groups while
      // iterating must copy it first, as makeCopy and destroy do.
      return Collections.unmodifiableCollection(decompGroupsMap_.values());
   }

   /**
    * When the solution was evaluated and run info exists, values come from the run info's
    * constraint map, and a missing map yields an empty list; otherwise the solution supplies them.
    */
   private List<ConstraintValue> getConstraintValues(RebalancingSolution sol,
	 RebalancingSolution.RebRunInfo rebruninfo, Constraint con) 
   {
       if (sol.isEvaluated() && rebruninfo != null) 
       {
	List<ConstraintValue> cvList =
	      rebruninfo.getConMap() == null ? 
		Collections.<ConstraintValue>emptyList() :
		Collections.unmodifiableList(rebruninfo.getConMap().get(con));
	return cvList;
      } else {
	return sol.getConstraintValues(con);
      }
   }
   

   /**
    * Same source choice as getConstraintValues; the result may be null when the term has no entry,
    * which callers check.
    */
   private ObjectiveTermValue getObjectiveTermValue(RebalancingSolution sol,
	 RebalancingSolution.RebRunInfo rebruninfo, ObjectiveTerm term) {
       if (sol.isEvaluated() && rebruninfo != null) {
	return rebruninfo.getObjMap().get(term);
      } else {
	return sol.getObjectiveTermValue(term);
      }
   }
   

   /**
    * Unlike the two helpers above, this one uses the run info whenever it is present, without
    * checking whether the solution was evaluated.
    */
   private List<com.bravivex.portfolioprecision2.Constraint> getImplicitConstraintList(
	 RebalancingSolution sol, RebalancingSolution.RebRunInfo rebRunInfo, String id) {
       if  (rebRunInfo != null) {
	return rebRunInfo.getImplicitMap().get(id);
       } else {
	return sol.getImplicitConstraintList(id);
      }
   }
   

   /**
    * Does anything only for a Rebalancing with at least one decomposition kind enabled. Failures
    * to compute a group or residual are gathered and raised together at the end, after the
    * successful results are already stored on the solution.
    */
   void
      doDecomposition(RebalancingBase rb,
		      RebalancingSolution.RebRunInfo rebRunInfo)
       throws DecompositionException
   {
      final Logger logger = RebalancingBase.log;
      if (rb instanceof Rebalancing && (alphaDecomp_ || holdingsDecomp_))
      {
	 Rebalancing rebalancing = (Rebalancing) rb;
	 RebalancingSolution solution = rebalancing.getSolution();
	 // Cleared first so that results from an earlier run never survive alongside the new ones.
	 solution.resetDecompositionResults();
	 // The engine is created lazily; if creation still leaves it null, the exception saved by
	 // initAPIDecomp is logged and wrapped.
	 if (rebRunInfo.apiDecomp_ == null)
	 {
	    rebRunInfo.initAPIDecomp();
	    if (rebRunInfo.apiDecomp_ == null)
	    {
               String msg = "Unable to compute decomposition: "
		  + rebRunInfo.decompException_.getMessage();
               logger.error(msg, rebRunInfo.decompException_);
	       throw new DecompositionException(msg, 
						rebRunInfo.decompException_);
	    }
	 }
	 // Throws before any engine call when there are no groups or when holdings decomposition has
	 // no base.
	 sanityCheck(logger);

	 // Declared outside the try so that the finally block can release it.
	 com.bravivex.portfolioprecision2.AssetSet as = null;
	 try
	 {
         // supply base set (if any).
         if (decompBaseSet_ != null)
         {
             // Reuses a set already converted for this run, and builds a symbol set from the
             // workspace set only when none is cached.
             AssetSymbolSet ast
               = rebRunInfo.ws2apiInternalSets_.get(decompBaseSet_);
             if (ast == null)
             {
                 ast = RebalancingBase.getAssetSymbolSet(rb, decompBaseSet_);
             }
             as = new com.bravivex.portfolioprecision2.AssetSet(
                 rebRunInfo.folio_, ast);
             rebRunInfo.apiDecomp_.setBaseSet(as);
         }

         // let us compute baseObjective and baseConstraint.
         // these will be used in calculation of holdings decomposition.
         com.bravivex.portfolioprecision2.Objective baseObjective = null;
         com.bravivex.portfolioprecision2.Constraint baseConstraint
          = null;

         // The kind of base decides which one of baseObjective or baseConstraint is filled; the
         // helpers throw DecompositionException on a bad base, which ends the whole call, alpha
         // included.
         if (holdingsDecomp_ && holdingsDecompBase_ != null)
         {
             if (holdingsDecompBase_ instanceof ObjectiveTerm)
             {
                 baseObjective = getBaseObjective(solution, logger);
             }
             else if (holdingsDecompBase_ instanceof Constraint
                 || holdingsDecompBase_ instanceof String)
             {
                 baseConstraint = getBaseConstraint(solution, logger);
             }
             else
             {
                 assert false;
             }
         }

         // Both maps follow group order; the same map object is handed to the solution after each
         // group, so it grows as groups are processed.
         Map<DecompositionGroup, Collection<AssetValue>> alphaDecompMap
          = new LinkedHashMap<DecompositionGroup, Collection<AssetValue>>();
         Map<DecompositionGroup, Collection<AssetValue>> holdingsDecompMap
          = new LinkedHashMap<DecompositionGroup, Collection<AssetValue>>();

         // Stays empty without an active objective, so every objective term element is then
         // skipped with a warning.
         Collection<ObjectiveTerm> activeObjectiveTerms =
          Collections.<ObjectiveTerm>emptySet();

         if (strategy_.getActiveObjective() != null)
         {
             activeObjectiveTerms =
	      strategy_.getActiveObjective().getObjectiveTerms();
         }

         Collection<DecompositionGroup> decompositionGroups = decompGroupsMap_
          .values();

         // Collects the messages of alpha and holdings failures alike, one per line, for the
         // single exception thrown at the end.
         StringBuilder errorMsg = new StringBuilder();

         // Once a kind fails, its remaining groups and its residual are skipped, while the other
         // kind carries on.
         boolean alphaError = false;
         boolean holdingsError = false;

         for (DecompositionGroup group : decompositionGroups)
         {
             Collection<Object> elements = group.getElements();
             // Sets, so a lower-level objective or constraint reached through several elements of
             // one group is passed to the engine only once.
             Collection<com.bravivex.portfolioprecision2.Objective> objectives 
              = new HashSet<com.bravivex.portfolioprecision2.Objective>();
             Collection<com.bravivex.portfolioprecision2.Constraint> constraints
              = new HashSet<com.bravivex.portfolioprecision2.Constraint>();

             for (Object element : elements)
             {
                 if (element instanceof ObjectiveTerm)
                 {
                     ObjectiveTerm term = (ObjectiveTerm) element;
                     if (!activeObjectiveTerms.contains(term))
                     {
                         logger.warn(term.getIdentity()
                          + " is not added since it is not "
                          + "present in active objective");
                     }
                     else
                     {
                         ObjectiveTermValue objTermValue =
			      getObjectiveTermValue(solution, rebRunInfo, term);
                         // A term with no value is skipped without a warning, unlike the inactive
                         // case above.
                         if (objTermValue == null) { continue; }
                         Collection<com.bravivex.portfolioprecision2.Objective>
			     objs = objTermValue.getObjectives();
                         objectives.addAll(objs);
                     }
                 }
                 else if (element instanceof Constraint)
                 {
                     Constraint con = (Constraint) element;
                     if (!con.isEnabled())
                     {
                         logger.warn(con.getIdentity()
                          + " is not added since it is not enabled");
                     }
                     else
                     {
                         List<ConstraintValue> cvList =
			  getConstraintValues(solution, rebRunInfo, con);
                         // Each constraint value may contribute both its main constraint and a
                         // supplemental one; null parts are dropped.
                         for (ConstraintValue cv : cvList)
                         {
                             if (cv.getConstraint() != null)
                             {
                                 constraints.add(cv.getConstraint());
                             }
                             if (cv.getSupplementalConstraint() != null)
                             {
                                 constraints.add(cv
                                  .getSupplementalConstraint());
                             }
                         }
                     }
                 }
                 else if (element instanceof String)
                 {
                     String id = (String) element;
                     // A string is first matched against the group's allowed implicit constraint
                     // ids and is otherwise treated as a compliance id such as "ACCOUNT.c1".
                     if (group.getAllowedImplicitConstraints().contains(id))
                     {
                         constraints.addAll(getImplicitConstraintList(
			     solution, rebRunInfo, id));
                     }
                     else
                     {
                         // Returns null for a malformed id, an account other than the
                         // rebalancing's own, or a non-compliance account, and each of these only
                         // logs a warning.
                         Constraint con = getComplianceConstraint(rb, id);
                         if (con == null)
                         {
                             logger
                              .warn("Unable to resolve compliance constraint id: "
                               + id);
                         }
                         else if (!con.isEnabled())
                         {
                             logger.warn(con.getIdentity()
                              + " is not added since it is not enabled");
                         }
                         else
                         {
                             List<ConstraintValue> cvList = 
			      getConstraintValues(solution, rebRunInfo, con);
                             for (ConstraintValue cv : cvList)
                             {
                                 if (cv.getConstraint() != null)
                                 {
                                     constraints.add(cv.getConstraint());
                                 }
                                 if (cv.getSupplementalConstraint() != null)
                                 {
                                     constraints.add(cv
                                      .getSupplementalConstraint());
                                 }
                             }
                         }
                     }
                 }
                 else
                 {
                     // Reaching this branch logs a warning and, with assertions enabled, fails the
                     // assertion.
                     logger.warn("Invalid element type in decomposition group:"
                      + group.getIdentity());
                     assert false;
                 }
             }

	     if(alphaDecomp_ && ! alphaError)
	     {
                 com.bravivex.portfolioprecision2.AssetGroup agObj = null;
                 com.bravivex.portfolioprecision2.AssetGroup agCon = null;
                 try
		 {
                     // Objectives and constraints are sent in separate calls; getAssetValues later
                     // sums the two results per asset.
                     if (!objectives.isEmpty()) agObj
                      = rebRunInfo.apiDecomp_.getAlphaContribution(objectives
                       .toArray(new com.bravivex.portfolioprecision2.Objective[0]));
                     if (!constraints.isEmpty()) agCon
                      = rebRunInfo.apiDecomp_.getAlphaContribution(constraints
                       .toArray(new com.bravivex.portfolioprecision2.Constraint[0]));
                 }
                 catch (PortfolioException ex)
                 {
		     // If the constraint call fails after the objective call succeeded, agObj is kept, so
		     // this group's entry holds the objective part only.
		     processException(ex,
			     "Unable to compute alpha decomposition: ",
			     errorMsg, logger);
		     alphaError = true;
		 }
                 // A group with neither objectives nor constraints still gets an entry, which is
                 // an empty collection.
                 alphaDecompMap.put(group, getAssetValues(rb, agObj, agCon));
                 solution.setAlphaDecomposition(alphaDecompMap);
             }

             // Each contribution is measured against the base, and only one of baseObjective and
             // baseConstraint is non-null because the base has a single kind.
             if(holdingsDecomp_ && !holdingsError)
             {
                 com.bravivex.portfolioprecision2.AssetGroup agObj = null;
                 com.bravivex.portfolioprecision2.AssetGroup agCon = null;
                 try
		 {
                     if (!objectives.isEmpty())
                     {
                         if (baseObjective != null)
			 {
                             // pick objective defined by the term,
                             // holdings decomposed in terms of objectives.
                             agObj = rebRunInfo.apiDecomp_.getHoldingContribution(
			      baseObjective, objectives
                              .toArray(new com.bravivex.portfolioprecision2.Objective[0]));
                         }
                         else if (baseConstraint != null )
			 {
                             // use the base constraint,
                             // holdings decomposed in terms of objectives.
                             agObj = rebRunInfo.apiDecomp_.getHoldingContribution(
			      baseConstraint, objectives.toArray(
                              new com.bravivex.portfolioprecision2.Objective[0]));
                         }
                     }
                     // Same choice of base as the objective branch above, applied to the group's
                     // constraints.
                     if (!constraints.isEmpty())
                     {
                         if (baseObjective != null)
			 {
                             // pick objective defined by the term,
                             // holdings decomposed in terms of constraints.
                             agCon = rebRunInfo.apiDecomp_.getHoldingContribution(
			      baseObjective, constraints.toArray(
                              new com.bravivex.portfolioprecision2.Constraint[0]));
                         }
                         else if (baseConstraint != null )
			 {
                             // use the base constraint,
                             // holdings decomposed in terms of constraints.
                             agCon = rebRunInfo.apiDecomp_.getHoldingContribution(
			      baseConstraint, constraints.toArray(
                              new com.bravivex.portfolioprecision2.Constraint[0]));
                         }
                     }
                 }
                 catch (PortfolioException ex)
                 {
		     processException(ex,
			     "Unable to compute holdings decomposition: ",
			     errorMsg, logger);
		     holdingsError = true;
		 }
                 holdingsDecompMap.put(group, getAssetValues(rb, agObj, agCon));
                 solution.setHoldingsDecomposition(holdingsDecompMap);
             }

             objectives.clear();
             constraints.clear();
         }

         // The alpha residual needs no base and is skipped once any alpha group has failed.
         if(alphaDecomp_ && ! alphaError)
         {
	     com.bravivex.portfolioprecision2.AssetGroup ag =
	      rebRunInfo.apiDecomp_.getAlphaResidual();
             solution.setAlphaResidual(getAssetValues(rb, ag, null));
         }
         
         // The holdings residual is measured against the same base as the per-group contributions;
         // if neither base is set, the residual is an empty collection.
         if(holdingsDecomp_ && !holdingsError )
         {
	     try
	     {
		 com.bravivex.portfolioprecision2.AssetGroup ag =
		  null;
		 if (baseObjective != null)
		 {
		     ag = rebRunInfo.apiDecomp_.getHoldingResidual(baseObjective);
		 }
		 else if (baseConstraint != null)
		 {
		     ag = rebRunInfo.apiDecomp_.getHoldingResidual(baseConstraint);
		 }
		 solution.setHoldingsResidual(getAssetValues(rb, ag, null));
	     }
	     catch (PortfolioException ex)
	     {
		 processException(ex,
			 "Unable to compute holdings residual: ",
			 errorMsg, logger);
		 holdingsError = true;
	     }
         }

         // Thrown after every group has been processed, so the results already stored stay on the
         // solution; the two flags tell the caller which kind failed.
         if (alphaError || holdingsError) {
          throw new DecompositionException(errorMsg.toString(),
		  alphaError, holdingsError);
         }
     }
     finally
     {
	 // Releases the lower-level asset set built for this call whether the call succeeds or throws.
	 if (as != null)
	 {
	     as.release();
	 }
     }
     } else
     {
       // Reached for a rebalancing that is not a Rebalancing, or when both kinds are off.
       logger.debug("Decomposition is not run for rebalancing: "
        + rb.getIdentity());
     }
   }


   /**
    * Each message is the given prefix followed by the exception message, for example "Unable to
    * compute holdings residual: <cause>", and is followed by a newline.
    */
   private void processException(Exception ex, String message, 
	 StringBuilder errorMsg, Logger logger) 
   {
	String msg = message + ex.getMessage();
	logger.error(msg, ex);
	errorMsg.append(msg).append("\n");
   }
   
   
   // Returns null if unable to resolve
   private Constraint 
      getComplianceConstraint(RebalancingBase rb, String id)
   {
      // Splits at the first dot: "ACCOUNT.a.b" gives account "ACCOUNT" and constraint "a.b".
      int index = id.indexOf('.');
      if (index == -1)
      {
	 return null;
      }

      String accountId = id.substring(0,index);
      String constraintId = id.substring(index+1);
      Account acc = null;

      // "ACCOUNT" always means the rebalancing's own account; an explicit prefix resolves only if
      // it equals that account's identity, so an id naming another account in the workspace yields
      // null here even though checkComplianceConstraintId accepts it.
      if (accountId.equals("ACCOUNT"))
      {
	 acc = rb.getAccount();
      }
      else
      {
	 if (accountId.equals(rb.getAccount().getIdentity()))
	 {
	    acc = rb.getAccount();
	 }
	 else
	 {
	    return null;
	 }
      }
      // Only a compliance account can supply the constraint, and any other account gives null.
      return acc instanceof ComplianceAccount
            ? ((ComplianceAccount) acc).getConstraint(constraintId)
            : null;
   }
   
   
   /**
    * A string base is resolved only now, so its HoldingsDecompositionBase type and enabled state
    * are checked here rather than in the setter. The constraint must resolve to exactly one value,
    * and that value's main constraint is returned while any supplemental constraint is ignored.
    * Every failure is flagged as a holdings failure.
    */
   private com.bravivex.portfolioprecision2.Constraint
      getBaseConstraint(RebalancingSolution solution,
			Logger logger)
       throws DecompositionException
   {
      Constraint con = null;
      if (holdingsDecompBase_ instanceof String)
      {
	 con = getComplianceConstraint(solution.getRebalancingBase(),
				       (String)holdingsDecompBase_);
      }
      else
      {
	 con = (Constraint)holdingsDecompBase_;
      }
      if (con != null && con instanceof HoldingsDecompositionBase)
      {
	 if (!con.isEnabled())
	 {
             String msg = "Constraint should be enabled to be holdings decomposition base";
             logger.error(msg);
             throw new DecompositionException(msg, false, true);
         }
         List<ConstraintValue> cvList = getConstraintValues(solution,
	     solution.getRebRunInfo(), con);
         if (cvList.size() != 1)
         {
             String msg = "Holdings decomposition base constraint should resolve to exactly one constraint";
             logger.error(msg);
             throw new DecompositionException(msg, false, true);
         }
         return cvList.iterator().next().getConstraint();
      } else {
        String msg = "Invalid holdings decomposition base";
        logger.error(msg);
        throw new DecompositionException(msg, false, true);
      }
   }


   /**
    * The term must belong to the active objective, have a value in this run and resolve to exactly
    * one lower-level objective; otherwise a holdings-flagged DecompositionException is thrown.
    */
   private com.bravivex.portfolioprecision2.Objective getBaseObjective(
       RebalancingSolution solution, Logger logger)
       throws DecompositionException
   {
      if ((strategy_.getActiveObjective() != null)
          && (strategy_.getActiveObjective().getObjectiveTerms()
	      .contains(holdingsDecompBase_)))
      {
          ObjectiveTermValue baseValue =
	   getObjectiveTermValue(solution, solution.getRebRunInfo(), 
	       (ObjectiveTerm) holdingsDecompBase_);
          if (baseValue == null)
          {
	      String msg = "Holdings decomposition base objective "
		+ "term has no value";
	      logger.error(msg);
	      throw new DecompositionException(msg, false, true);
          }
          Collection<com.bravivex.portfolioprecision2.Objective> objs =
	   baseValue.getObjectives();
	  if (objs.size() == 1)
          {
	      return objs.iterator().next();
	  } else {
	      String msg = "Holdings decomposition base objective "
		+ "term should resolve to exactly one objective";
	      logger.error(msg);
	      throw new DecompositionException(msg, false, true);
	  }
      } else {
      
	String msg = "Objective term should be present in active "
	  +"objective to be holdings decomposition base";
	logger.error(msg);
	throw new DecompositionException(msg, false, true);
      }
   }


   /**
    * Either group may be null and is then skipped, so two nulls give an empty collection; the
    * assets of ag1 come first in the result.
    */
   private Collection<com.bravivex.portfolioprecision.AssetValue>
       getAssetValues(RebalancingBase rb,
		      com.bravivex.portfolioprecision2.AssetGroup ag1,
		      com.bravivex.portfolioprecision2.AssetGroup ag2)
{
      LinkedHashMap<com.bravivex.portfolioprecision.Asset,Double> assetValues =
       new LinkedHashMap<com.bravivex.portfolioprecision.Asset, Double>();
      if (ag1 != null) fillAssetValues(ag1, rb, assetValues);
      if (ag2 != null) fillAssetValues(ag2, rb, assetValues);
      return Analytics.convertToAssetValues(assetValues);
   }
   

   // Utility routine for the above; sums weights per asset
   private void  fillAssetValues(
      com.bravivex.portfolioprecision2.AssetGroup ag,
      RebalancingBase rb,
      LinkedHashMap<com.bravivex.portfolioprecision.Asset, Double>
            assetValues)
   {
       // Engine assets are matched back to workspace assets through their symbol id.
       Workspace ws = rb.getWorkspace();
       for (com.bravivex.portfolioprecision2.AssetGroup.Iterator it =
             ag.iterator();
             it.hasNext();)
       {
	  com.bravivex.portfolioprecision2.AssetGroup.Entry entry
	     = (com.bravivex.portfolioprecision2.AssetGroup.Entry) it.next();
	  Asset asset=ws.findAsset(entry.asset.getAssetSymbol().getID());
	  // put returns the previous weight, which is then added back: an asset with 0.02 in one group
	  // and -0.005 in the other ends at 0.015.
	  Double oldValue = assetValues.put(asset, entry.weight);
	  if (oldValue != null)
	  {
	      assetValues.put(asset, entry.weight + oldValue);
	  }
       }
   }


   /**
    * Runs the validity check before handing out the strategy.
    */
   public
      Strategy
      getStrategy()
   {
      strategy_.validityCheck();
      return strategy_;
   }

   /**
    * Returns quietly when both kinds are off; otherwise it requires at least one group, and for
    * holdings a base, throwing before any engine work.
    */
   private void sanityCheck(Logger logger)
   throws DecompositionException
   {
      if (!alphaDecomp_ && !holdingsDecomp_)
      {
         logger.debug("Both alpha decomp and holdings decomp are turned off");
         return;
      }
      if (decompGroupsMap_.size() == 0)
      {
         String msg = "At least one decomposition group should be present to get decomposition";
         logger.error(msg);
         throw new DecompositionException(msg);
      }
      if (holdingsDecomp_ && holdingsDecompBase_ == null)
      {
         String msg = "Holdings decomposition base should be present to get holdings decomposition";
         logger.error(msg);
         throw new DecompositionException(msg, false, true);
      }
   }

   /**
    * This routine makes a copy of this decomposition object with the destination
    * strategy specified.  All constraints and decomposition groups will reside in the 
    * new strategy.
    * 
    * @param destStrategy the destination strategy
    * @return the copied decomposition
    */
   public 
      Decomposition
      makeCopy(Strategy destStrategy)
   {
      // Get a pseudo-constructed Decomposition
      Decomposition destDecomp = destStrategy.getDecomposition();
      
      // Copy id-less elements
      destDecomp.setAlphaDecompEnabled(alphaDecomp_);
      // The setters here run the destination strategy's checks, so a destination that fails them
      // throws before anything is copied.
      destDecomp.setHoldingsDecompEnabled(holdingsDecomp_);
      // Constraint and objective term bases are looked up by identity in the destination strategy;
      // the setter then requires that they belong to it. String bases and the base asset set are
      // not carried over by this method.
      if (holdingsDecompBase_ instanceof Constraint)
      {
	Constraint destCon = destStrategy.getConstraint(((Constraint)holdingsDecompBase_).getIdentity());
        destDecomp.setHoldingsDecompBase(destCon);
      }
      else if (holdingsDecompBase_ instanceof ObjectiveTerm)
      {
         ObjectiveTerm destTerm = destStrategy.getObjectiveTerm(((ObjectiveTerm)holdingsDecompBase_).getIdentity());
         destDecomp.setHoldingsDecompBase(destTerm);
      }
      
      // Clear out destination group(s) 
      // Note that we must make a copy of the list so that group delete will not throw a ConcurrentModificationException
      Collection<DecompositionGroup> decompGroups = new ArrayList<DecompositionGroup>(destDecomp.getDecompositionGroups());
      // Iterates over a copy, so the destination starts with none of its previous groups.
      for (DecompositionGroup dg : decompGroups)
      {
         dg.destroy();
      }
      
      // Make copy of decomposition groups
      decompGroups = getDecompositionGroups();
      // Each group is copied into the destination under its own identity.
      for (DecompositionGroup dg : decompGroups)
      {
         dg.makeCopy(destDecomp, dg.getIdentity());
      }
      
      // Returns the destination strategy's existing decomposition object, not a new instance.
      return destDecomp;
   }

   /**
    * Compares by object identity, first against the base and then through each group.
    */
   boolean isReferenced(SubElement element)
   {
      if (holdingsDecompBase_ == element)
      {
	 return true;
      }
      Collection<DecompositionGroup> decompGroups 
	 = getDecompositionGroups();
      for (DecompositionGroup dg : decompGroups)
      {
	 if (dg.isReferenced(element))
	 {
	    return true;
	 }
      }
      return false;
   }

   /**
    * Unlike makeCopy(Strategy), the base object is passed as is and existing destination groups
    * are not removed first, so a constraint or term base from another strategy fails the setter's
    * same-strategy check.
    */
   void
      makeCopy(Decomposition destDecomp)
   {
      //TODO Get asset set ready for copy
      
      // Copy id-less elements
      destDecomp.setAlphaDecompEnabled(alphaDecomp_);
      destDecomp.setHoldingsDecompEnabled(holdingsDecomp_);
      destDecomp.setHoldingsDecompBase(holdingsDecompBase_);
      
      // Make copy of decomposition groups
      Collection<DecompositionGroup> decompGroups = getDecompositionGroups();
      for (DecompositionGroup dg : decompGroups)
      {
         dg.makeCopy(destDecomp, dg.getIdentity());
      }
   }


   void
      destroy()
   {
      // Runs the checks before anything is torn down, so a failing strategy leaves the object
      // intact.
      doStrategyChecks();
      // Remove groups (must duplicate list to permit modification)
      ArrayList<DecompositionGroup> decompGroups
	 = new ArrayList<DecompositionGroup>(decompGroupsMap_.values());
      for (DecompositionGroup dg : decompGroups)
      {
         dg.destroy();
      }
      // After these assignments every method that touches the strategy or the group map throws
      // NullPointerException.
      decompGroupsMap_  = null;
      holdingsDecompBase_ = null;
      strategy_ = null;
   }

   /**
    * Used by the mutators; the getters call only validityCheck.
    */
   void doStrategyChecks()
   {
       strategy_.validityCheck();
       strategy_.referenceCheck();
   }

}
