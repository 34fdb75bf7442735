/*
 * Collects constraints in a HashSet with a lock flag. While the set is locked, adding or removing
 * throws IllegalStateException; package code toggles the lock through setLocked and validates
 * every member through validityCheck.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.optimization.Constraint;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

//
// ConstraintSet
//

public class ConstraintSet
{
	private final Set<Constraint> constraints_;

	private boolean isLocked_;

	//
	// Constructor
	//

	public ConstraintSet()
	{
		// Membership follows the constraints' equals and hashCode, so adding an equal constraint
		// twice keeps a single entry.
		this.constraints_ = new HashSet<>();
	}

	public void addConstraint(Constraint constraint)
	{
		this.lockCheck();

		this.constraints_.add(constraint);
	}

	public Set<Constraint> getConstraints()
	{
		// A read-only view that still reflects later adds and removes.
		return
			Collections.unmodifiableSet(this.constraints_);
	}

	private void lockCheck()
		{ if(this.isLocked_) throw new IllegalStateException("ConstraintSet is in use"); }

	public void removeConstraint(Constraint constraint)
	{
		this.lockCheck();

		this.constraints_.remove(constraint);
	}

	//
	// PACKAGE METHOD

	/* package-friendly */ void setLocked(boolean flag)
		{ this.isLocked_ = flag; }

	//
	// PACKAGE METHOD

	void validityCheck()
	{
		for(Constraint c : this.constraints_)
			c.validityCheck();
	}
}
