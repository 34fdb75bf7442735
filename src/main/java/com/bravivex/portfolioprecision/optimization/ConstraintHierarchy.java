package com.bravivex.portfolioprecision.optimization;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Holds priorities for the constraints of a strategy and for compliance constraints, which are identified
 * as <code>prefix.constraintName</code> with an account or account group name, ACCOUNT or ACCOUNTGROUP as prefix.
 */
public class ConstraintHierarchy {

	ConstraintHierarchy(Strategy st) {
		strategy_= st;
		// A new hierarchy starts disabled, with no priorities.
		enabled_=false;
	}

	public Set<Constraint> getConstraints() {
		 strategy_.validityCheck();
		 return Collections.unmodifiableSet(constraints_.keySet());
	}

	public Set<String> getComplianceConstraints() {
		strategy_.validityCheck();
		return Collections.unmodifiableSet(complianceConstraints_.keySet());
	}

	/**
	 * Obtains the priority associated with a particular constraint.
	 *
	 * @param c the constraint to retrieve
	 * @return the priority for the constraint, or -1 if none is set
	 */
	public int getPriority(Constraint c) {
		c.validityCheck();
		strategy_.validityCheck();
		Integer i= constraints_.get(c);
		return i == null ? -1 : i.intValue();
	}

	public int getPriority(String complianceConstraint) {
		strategy_.validityCheck();
		Integer i = complianceConstraints_.get(complianceConstraint);
		return i==null?-1: i.intValue();
	}

	/**
	 * Determines if constraint hierarchy is in use.
	 *
	 * @return <code>true</code> if constraint hierarchy is in use
	 */
	public boolean isEnabled() {
		strategy_.validityCheck();
		return enabled_;
	}

	/**
	 * Removes all constraint priorities.
	 */
	public void reset() {
		strategy_.validityCheck();
		strategy_.referenceCheck();
		// Only strategy constraint priorities are cleared. Compliance priorities are kept.
		constraints_.clear();
	}

	/**
	 * Sets whether the constraint hierarchy is in use.
	 *
	 * @param option <code>true</code> to use the constraint hierarchy
	 */
	public void setEnabled(boolean option) {
		strategy_.validityCheck();
		strategy_.referenceCheck();
		enabled_= option;
	}

	/**
	 * Sets a priority for a particular constraint. Constraints contained in other constraints are ignored.
	 *
	 * @param c        the constraint to be prioritized
	 * @param priority the priority for a constraint
	 */
	public void setPriority(Constraint c, int priority) {
		// Contained constraints are skipped before any check runs, even if they belong to another
		// strategy. Zero is a valid priority.
		if(Constraint.getContainer(c)!=null) {
			return;
		}
		if(Constraint.getParent(c)!=strategy_) {
			throw new IllegalArgumentException("Constraint must be in same strategy");
		}
		if (priority < 0) {
			throw new IllegalArgumentException("Constraint Priority must not be negative");
		}
		c.validityCheck();
		strategy_.validityCheck();
		strategy_.referenceCheck();
		// Setting a priority again replaces the value but keeps the constraint's original position
		// in the insertion order.
		constraints_.put(c,Integer.valueOf(priority));
	}



	public void setPriority(String complianceConstraintId , int priority){
		boolean properFormat = checkComplianceConstraintId(complianceConstraintId);
		if (!properFormat){
			throw new IllegalArgumentException("The constraint need to be in the form ACCOUNT.constraintName or ACCOUNTGROUP.constraintName or (account/accountGroup)Name.constraintName");
		}
		if(priority<0){
			throw new IllegalArgumentException("Constraint Priority must not be negative");
		}
		strategy_.validityCheck();
		strategy_.referenceCheck();
		complianceConstraints_.put(complianceConstraintId, priority);
	}



	public boolean checkComplianceConstraintId(String complianceConstraintId) {
		// The string is split at the first dot, so for "A.B.c" the prefix is "A". A null id throws
		// NullPointerException.
		int index=complianceConstraintId.indexOf('.');
		if(index==-1){
			return false;
		}
		String prefix = complianceConstraintId.substring(0,index);
		// The literal prefixes ACCOUNT and ACCOUNTGROUP are accepted whether or not accounts with
		// those names exist.
		if(strategy_.getWorkspace().getAccount(prefix)==null && !prefix.equals("ACCOUNT")
				&& strategy_.getWorkspace().getAccountGroup(prefix)==null && !prefix.equals("ACCOUNTGROUP")){
			return false;
		}
		return true;
	}

	/**
	 * Removes the priority of a constraint, if one was set.
	 *
	 * @param c the constraint to be unprioritized
	 */
	public void unsetPriority(Constraint c) {
		c.validityCheck();
		strategy_.validityCheck();
		strategy_.referenceCheck();
		if(Constraint.getParent(c)!=strategy_) {
			throw new IllegalArgumentException("Constraint must be in same strategy");
		}
		// Nothing happens if the constraint has no priority.
		constraints_.remove(c);
	}

	public  void unsetPriority(String complianceConstraint) {
		strategy_.validityCheck();
		strategy_.referenceCheck();
		complianceConstraints_.remove(complianceConstraint);
	}

	/**
	 * type ACCOUNT_CON means account and ACCOUNTGROUP_CON means group. Any other value throws NullPointerException.
	 * The result is the lower of the named-parent and generic priorities, ignoring -1. Examples:
	 * specific 3 and general 1 give 1, -1 and 2 give 2, and -1 with -1 gives -1.
	 */
	int getCompliancePriority(Constraint con, String parentId, int type){
		String complianceConstraintId= new StringBuilder (parentId).append(".").append(con.getIdentity()).toString();
		int specificPriority=getPriority(complianceConstraintId);
		String prefix=null;
		if(type==AbstractPortfolioModeler.ACCOUNT_CON){
			prefix="ACCOUNT";
		}
		else if(type==AbstractPortfolioModeler.ACCOUNTGROUP_CON){
			prefix="ACCOUNTGROUP";
		}
		Preconditions.checkNotNull(prefix, "Type should be either ACCOUNT or ACCOUUNTGROUP");
		complianceConstraintId= new StringBuilder (prefix).append(".").append(con.getIdentity()).toString();
		int generalPriority=getPriority(complianceConstraintId);
		if(specificPriority<0) return generalPriority;
		else if(generalPriority<0)return specificPriority;
		else return (specificPriority<generalPriority)? specificPriority:generalPriority;
	}


	private LinkedHashMap<Constraint,Integer> constraints_= new LinkedHashMap<Constraint,Integer>();

	private LinkedHashMap<String,Integer> complianceConstraints_= new LinkedHashMap<String,Integer>();

	private boolean enabled_;

	private Strategy strategy_;
}
