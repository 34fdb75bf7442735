/*
 * Configures a currency budget limit for a strategy, a compliance account or a compliance account
 * group, using a fixed set of supported properties and sanity checks shared by all instances.
 * Property writes go through setProperty, which handles the qualification locally and forwards
 * every other key to the base class. The qualification is held as a resolved ReferencedElement and
 * registered with the base class as a reference. getProperties reads that field alongside the base
 * state, and clearProperties releases it together with the base state.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BudgetConstraint extends Constraint 
{
	private static final List<SanityCheck> sanityChecks;
	private static final Set<ConstraintProperties.Property> supportedProperties;	
	private static LinkedHashMap<Constraint.Scope, List<Unit>> scopesAndUnits_;
	private ReferencedElement qualification_ = null;


	static {
		Set<ConstraintProperties.Property> properties = new HashSet<ConstraintProperties.Property>();
		properties.add(ConstraintProperties.Property.MAX);
		properties.add(ConstraintProperties.Property.MIN);
		properties.add(ConstraintProperties.Property.USE_BUDGET_VALUE);
		properties.add(ConstraintProperties.Property.UNIT);
		properties.add(ConstraintProperties.Property.QUALIFICATION);
		properties.add(ConstraintProperties.Property.PERIOD);
		supportedProperties = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(properties));		
		
		List<SanityCheck> checks = new ArrayList<SanityCheck>();
		checks.add(new EnforceMinMaxIfUseBudgetValueFalseCheck());
		checks.add(SanityCheck.getEnforceNullUnitCheck(new Unit[]{Unit.CURRENCY}, false));
		checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
		checks.add(SanityCheck.getEnforceProperQualPeriodCheck());
		sanityChecks =  Collections.unmodifiableList(checks);		
		
		scopesAndUnits_ = new LinkedHashMap<>();
		ArrayList<Unit> units = new ArrayList<>();
		units.add(Unit.CURRENCY);
		// A single entry: a null scope key, allowed by LinkedHashMap, mapped to a list whose only
		// unit is CURRENCY.
		scopesAndUnits_.put(null, units);
	}
	
	public BudgetConstraint(Strategy strategy, String id, String desc) {
		super(strategy,id,desc,true,supportedProperties);
	}
	
	public BudgetConstraint(ComplianceAccount account, String id, String desc) {
		super(account,id,desc,true,supportedProperties);
	}
	
	public BudgetConstraint(ComplianceAccountGroup group, String id, String desc) {
		super(group,id,desc,true,supportedProperties);
	}
	
	@Override
	public Constraint makeCopy(Strategy strategy, String identity) {
		// Only the identity and description go to the constructor; copySettingsTo moves the rest
		// of the configuration onto the new constraint.
		Constraint copy = new BudgetConstraint(strategy,identity,getDescription());
		copySettingsTo(copy);
		return copy;
	}	
	
	@Override 
	public String toString() {
		validityCheck();
		// Yields the parent's text, then ":Constraint:Budget:", then the identity; for example
		// "P:Constraint:Budget:b1" when the parent prints as "P" and the identity is "b1".
		return getParent().toString()+":Constraint:Budget:"+getIdentity();
	}

	@Override
	public void destroy() {
		// The checks come first, so the base destroy runs only once both return normally.
		validityCheck(); 
		referenceCheck();
		super.destroy();
	}	

	public static Set<ConstraintProperties.Property> getSupportedProperties() {
		return supportedProperties;
	}
	
	public static Map<Constraint.Scope,List<Unit>> getScopesAndUnits() {
		// A new map on each call, with copies of the unit lists.
		Map<Constraint.Scope,List<Unit>> copy = new LinkedHashMap<>();
		for (Map.Entry<Constraint.Scope,List<Unit>> e : scopesAndUnits_.entrySet()) {
			copy.put(e.getKey(), new ArrayList<>(e.getValue()));
		}
		return copy;
	}
	@Override
	protected List<SanityCheck> getSanityChecks() {
		return BudgetConstraint.sanityChecks;
	}
			
	public ReferencedElement getQualification() {
		validityCheck();
		return qualification_;
	}
	@Override
	protected void setProperty(ConstraintProperties.Property key, Object value)
	{
		if(key == ConstraintProperties.Property.QUALIFICATION) 
		{
			if(value instanceof String) {
				// If the name does not resolve, the exception is thrown before any reference
				// changes, so the previous qualification survives.
				ReferencedElement q = Strategy.getQualification(getWorkspace(), (String) value);
				if(q==null) throw new IllegalArgumentException("invalid qualification specified: "+value);
				// Releasing the old reference before adding the new one means replacing a
				// qualification does not leave the old one registered.
				if(this.qualification_ != null) super.removeReference(this.qualification_);
				super.addReference(q);
				this.qualification_ = q;
			}
			// Null clears the qualification; a value that is neither a String nor null is ignored.
			if(value==null) 
			{
				if(this.qualification_ != null) super.removeReference(this.qualification_);
				this.qualification_ = null;
			}
			
		}
		else {
			super.setProperty(key, value);
		}
		
	}
	
	@Override
	public ConstraintProperties getProperties() 
	{
		validityCheck();
		ConstraintProperties cp =  super.getProperties();		
		// The identity is added because the base properties never store the qualification; when
		// none is set, the key is simply absent.
		if(qualification_ != null) cp.setProperty(ConstraintProperties.Property.QUALIFICATION, qualification_.getIdentity());
		return cp;
	}


	@Override
	protected void clearProperties() {
		super.clearProperties();
		// Released after the base clear; nulling the field stops a later clear from releasing the
		// same reference again.
		if(qualification_ != null) super.removeReference(qualification_);
		qualification_ = null;
	}
	
	
}
