package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.SubElement;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/** 
 * An instance of class {@link DecompositionGroup} is a <i>decomposition group</i> specifying a set of
 * {@link Constraint} and {@link ObjectiveTerm} objects (which must
 * be from the same {@link Strategy} object).  
 * 
 * @see Decomposition
 *
 */
public class DecompositionGroup extends IdentifiableObject {

	private Decomposition decomp_;
	private Strategy strategy_;
	/**
	 * Holds Constraint, ObjectiveTerm and String implicit-constraint ids together. Insertion order
	 * is kept, so makeCopy re-adds elements in the same order.
	 */
	private Set<Object> elements_ = new LinkedHashSet<Object> ();
	private Set<String> allowedImplicitCons_;
	
	/**
	 * Create a decomposition group within a decomposition, <i>decomp</i>,
	 * with provided <i>id</i> and optional <i>description</i> (may be null).
	 * The group registers itself with the parent decomposition.
	 * 
	 * @param decomp portfolio decomposition
	 * @param id externally provided identifier
	 * @param description optional description
	 */
	public DecompositionGroup(Decomposition decomp, String id, String description) {
		super(id, description);			
		decomp_ = decomp;
		strategy_ = decomp_.getStrategy();
		// Registration happens before allowedImplicitCons_ is filled.
		decomp_.addDecompositionGroup(this);
		
		// If new implicit constraints are added, add them here
		allowedImplicitCons_ = new HashSet<String> ();
		// These ids are accepted as they are. Any other id must pass
		// decomp_.checkComplianceConstraintId.
		allowedImplicitCons_.add("GRANDFATHER_BOUNDS");
		allowedImplicitCons_.add("LOCAL_UNIVERSE");
		allowedImplicitCons_.add("OPTIONS.NO_CROSSOVER");
		allowedImplicitCons_.add("OPTIONS.NO_SHORTING");
	}	
	
	/**
	 * The parent decomposition.
	 * 
	 * @return parent decomposition 
	 */
	public Decomposition getDecomposition() { 
		strategy_.validityCheck();
		return decomp_; 
	}
	
	//
	// constraint methods
	// 
	
	/**
	 *  Add <i>con</i> to this decomposition group. 	 
	 *  
	 * @param con
	 */
	public void addConstraint(Constraint con) {		
		// Strategy membership and validity are checked before uniqueness across groups.
		doConstraintCheck(con);	
		doElementUsedCheck(con);
		elements_.add(con);
	}
	
	/**
	 * Remove the identified constraint from this decomposition group.
	 *  
	 * @param con
	 * @return true if constraint removed
	 */
	public boolean removeConstraint(Constraint con) {		
		doConstraintCheck(con);		
		return elements_.remove(con);
	}
	
	/**
	 *  Add the implicit constraint referenced by <i>id</i> to this decomposition group. 
	 *  Throws an {@link IllegalArgumentException} if <i>id</i> is not a valid implicit constraint.
	 *   
	 * @param id
	 */
	public void addConstraint(String id) {
		strategy_.validityCheck();
		// The duplicate check runs before the format check, so a reused id reports "already used"
		// even if it is also malformed.
		doElementUsedCheck(id);
		
		if(!allowedImplicitCons_.contains(id)){
			boolean properFormat = decomp_.checkComplianceConstraintId(id);
			if(!properFormat) {
				throw new IllegalArgumentException("Invalid implicit constraint id: " + id);				
			}
		}
		
		elements_.add(id);
	}

	
	/**
     * Remove the implicit constraint referenced by <i>id</i> from this 
     * decomposition group.  
     * 
     * @param id
     * @return true if the implicit constraint was removed
	 */
	public boolean removeConstraint(String id) {
		strategy_.validityCheck();	
		// No format check is done here; an unknown id just returns false.
		return elements_.remove(id);
	}
	
	//
	//  objective term methods
	//
	
	/**
	 * Add the identified objective term.
	 * 
	 * @param t
	 */
	public void addObjectiveTerm(ObjectiveTerm t) {
		doObjectiveTermCheck(t);	
		doElementUsedCheck(t);
		elements_.add(t);
	}
		
	/**
	 * Remove the identified objective term from this decomposition group.
	 *  
	 * @param term
	 * @return true if objective term removed
	 */
	public boolean removeObjectiveTerm(ObjectiveTerm term) {
		doObjectiveTermCheck(term);
		return elements_.remove(term);
	}
	
	/**
	 * Check whether the input object <i>obj</i> has already been used in an existing
	 * decomposition group.
	 *  
	 * @param obj constraint, objective term or implicit constraint identifier
	 */
	private void doElementUsedCheck(Object obj){
		 // Scans every group of the strategy's decomposition, this one included, so re-adding an
		 // element already in this group also throws.
		 for(DecompositionGroup dg: strategy_.getDecomposition().getDecompositionGroups()){
			 if(dg.getElements().contains(obj)){	 
				 StringBuilder sb = new StringBuilder();
				 if(obj instanceof Constraint){
					 sb.append("Constraint ");
					 sb.append(((Constraint)obj).getIdentity());
				 }
				 else if(obj instanceof ObjectiveTerm){
					 sb.append("ObjectiveTerm ");
					 sb.append(((ObjectiveTerm)obj).getIdentity());
				 }
				 else if(obj instanceof String){
					 // An implicit id is reported bare, with no type prefix.
					 sb.append(obj);
				 }
				 sb.append(" already used in decomposition group: ");
				 sb.append(dg.getIdentity());

				 throw new IllegalArgumentException(sb.toString());
			 }
		 }
	}

	/**
	 * Return collection of elements contained in this decomposition group.
	 * 
	 * @return unmodifiable collection of elements
	 */
	public Collection<Object> getElements() {
		strategy_.validityCheck();
		// Read-only view that reflects later adds and removes on this group.
		return Collections.unmodifiableCollection(elements_);
	}
	
	/*
	 * Check operations on input constraint.
	 * 
	 * Require that the constraint is in same strategy as parent decomposition.
	 */
	private void doConstraintCheck(Constraint con) {	
		
		// Compares by reference, so a constraint with the same id from a copied strategy is
		// rejected.
		if(Constraint.getParent(con) != strategy_){
			throw new IllegalArgumentException("Constraint must be in same strategy");
		}
		
		con.validityCheck();
	}
	
	/*
	 * Check operations on input objective term.
	 * 
	 * Require that objective term belongs to the same strategy as the parent decomposition.
	 */
	private void doObjectiveTermCheck(ObjectiveTerm term) {		
		if (term.getStrategy() != strategy_) {
			throw new IllegalArgumentException("Objective term must be in same strategy");
		}
		
		term.validityCheck();
	}
	
	//
	// Internal methods 
	//
	
	/**
	 *  Return true if this decomposition group references
	 *  the element <i>element</i> (which may be an objective term or a constraint).
	 *   
	 * @param element
	 * @return true if element referenced 
	 */
	boolean isReferenced(SubElement element) {
		// Unlike the public accessors, this skips validityCheck.
		return elements_.contains(element);
	}
		
	/*
	 * Set the name of this decomposition group.
	 * 
	 * @see com.bravivex.portfolioprecision.IdentifiableObject#setIdentity(java.lang.String)
	 */
	@Override
	public void setIdentity(String id) {
		
		// The new id is checked before renaming. The old id is captured before super.setIdentity
		// so the parent can re-key the group.
		if(!decomp_.isUniqueDecompositionGroupId(id)) {
			throw new IllegalArgumentException("Non-unique identifier " + id);
		}
			
		String oldId = getIdentity();	// save old identity
		super.setIdentity(id);
		decomp_.renameDecompositionGroup(this, oldId);	
	}
	
	/**
	 * The new group registers in destDecomp first. Each element is then looked up by identity in
	 * the destination strategy and re-added through the normal checks, so an element already used
	 * in destDecomp throws.
	 */
	public DecompositionGroup makeCopy(Decomposition destDecomp, String name){
		DecompositionGroup dg = new DecompositionGroup(destDecomp, name, getDescription());
		Strategy destStrategy = destDecomp.getStrategy();

		for(Object element: elements_){
			
			if(element instanceof Constraint){
				Constraint destCon = destStrategy.getConstraint(((Constraint)element).getIdentity());
				dg.addConstraint(destCon);
			}
			else if(element instanceof ObjectiveTerm){
				ObjectiveTerm destTerm = destStrategy.getObjectiveTerm(((ObjectiveTerm)element).getIdentity());
				dg.addObjectiveTerm(destTerm);
			}
			else if(element instanceof String){
				dg.addConstraint((String)element);
			}		
		}
		return dg;
	}
	
	//
	// internal methods
	//
	
	/**
	 * Return the Set of valid implicit constraint ids.
	 * @return Set<String> valid implicit constraint ids.
	 */
	Set<String> getAllowedImplicitConstraints() {
		return allowedImplicitCons_;
	}
	
	//
	// deletion
	//
	
	/**
	 * Destroys this decomposition group and removes it from the parent decomposition.
	 */
	public void destroy() {
		decomp_.doStrategyChecks();
		decomp_.removeDecompositionGroup(this);
		 
		// After destroy every field is null, so any later call on this group throws
		// NullPointerException.
		decomp_ = null;
		elements_ = null;
		strategy_ = null;
		allowedImplicitCons_ = null;
	}	
}
