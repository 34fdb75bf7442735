/*
 * Defines a budget constraint that can be attached to a strategy, a compliance account or a
 * compliance account group. Its supported properties add buy and sell attribute references to the
 * plain budget set, and its sanity checks add an attribute-only rule. The qualification is kept
 * outside the base property store as a resolved ReferencedElement and registered through
 * addReference and removeReference. setProperty, getProperties and clearProperties keep that field
 * and the registered reference in step.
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

public class AfterTransactionCostBudgetConstraint extends Constraint {

	private static final List<SanityCheck> sanityChecks;
	private static final Set<ConstraintProperties.Property> supportedProperties;
	private ReferencedElement qualification_ = null;
	
	private static LinkedHashMap<Constraint.Scope, List<Unit>> scopesAndUnits_;
	static {
		Set<ConstraintProperties.Property> properties = new HashSet<ConstraintProperties.Property>();
		properties.add(ConstraintProperties.Property.MAX);
		properties.add(ConstraintProperties.Property.MIN);
		properties.add(ConstraintProperties.Property.USE_BUDGET_VALUE);
		properties.add(ConstraintProperties.Property.UNIT);
		properties.add(ConstraintProperties.Property.BUY_ATTRIBUTE);
		properties.add(ConstraintProperties.Property.SELL_ATTRIBUTE);
		properties.add(ConstraintProperties.Property.QUALIFICATION);
		properties.add(ConstraintProperties.Property.PERIOD);
		// Copying into a fresh HashSet before wrapping leaves no outside reference to the backing
		// set, so the published set cannot change after class initialization.
		supportedProperties = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(properties));
		
				
		List<SanityCheck> checks = new ArrayList<SanityCheck>();
		checks.add(new EnforceMinMaxIfUseBudgetValueFalseCheck());
		checks.add(SanityCheck.getEnforceNullUnitCheck(new Unit[]{Unit.CURRENCY}, false));
		checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
		checks.add(SanityCheck.getEnforceProperQualPeriodCheck());
		checks.add(SanityCheck.getEnforceAttributeOnlyCheck());
		sanityChecks =  Collections.unmodifiableList(checks);		
		
		scopesAndUnits_ = new LinkedHashMap<>();
		ArrayList<Unit> units = new ArrayList<>();
		units.add(Unit.CURRENCY);
		// The table's only entry uses a null scope key, which LinkedHashMap accepts, with CURRENCY
		// as its one unit.
		scopesAndUnits_.put(null, units);
		
	}
	
	public AfterTransactionCostBudgetConstraint(Strategy strategy, String id, String desc) {
		super(strategy,id,desc,true,supportedProperties);
	}
	
	public AfterTransactionCostBudgetConstraint(ComplianceAccount account, String id, String desc) {
		super(account,id,desc,true,supportedProperties);
	}
	
	public AfterTransactionCostBudgetConstraint(ComplianceAccountGroup group, String id, String desc) {
		super(group,id,desc,true,supportedProperties);
	}
	
	@Override
	public Constraint makeCopy(Strategy strategy, String identity) {
		// The constructor receives only the new identity and this description; copySettingsTo then
		// carries the remaining settings onto the copy.
		Constraint copy = new AfterTransactionCostBudgetConstraint(strategy,identity,getDescription());
		copySettingsTo(copy);
		return copy;
	}	
	
	@Override 
	public String toString() {
		validityCheck();
		return getParent().toString()+":Constraint:Budget:"+getIdentity();
	}

	@Override
	public void destroy() {
		// Both checks run before super.destroy(), so the base teardown happens only after they
		// return normally.
		validityCheck(); 
		referenceCheck();
		super.destroy();
	}	

	public static Set<ConstraintProperties.Property> getSupportedProperties() {
		return supportedProperties;
	}
	
	public static Map<Constraint.Scope,List<Unit>> getScopesAndUnits() {
		// A new map on each call, so callers can add or remove entries; the unit lists inside are
		// copies too.
		Map<Constraint.Scope,List<Unit>> copy = new LinkedHashMap<>();
		// The null scope key is carried over as is, and each unit list is duplicated so the static
		// table stays untouched.
		for (Map.Entry<Constraint.Scope,List<Unit>> e : scopesAndUnits_.entrySet()) {
			copy.put(e.getKey(), new ArrayList<>(e.getValue()));
		}
		return copy;
	}
	@Override
	protected List<SanityCheck> getSanityChecks() {
		return AfterTransactionCostBudgetConstraint.sanityChecks;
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
			// The name is resolved before any reference is touched, so an unknown name throws and
			// leaves the current qualification and its reference in place.
			if(value instanceof String) {
				ReferencedElement q = Strategy.getQualification(getWorkspace(), (String) value);
				if(q==null) throw new IllegalArgumentException("invalid qualification specified: "+value);
				if(this.qualification_ != null) super.removeReference(this.qualification_);
				super.addReference(q);
				this.qualification_ = q;
			}
			// Null clears the field and releases its reference; a value that is neither a String
			// nor null matches neither branch and changes nothing.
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
		// The base properties never hold the qualification, so its identity is added here; without
		// this, a read-back would lose the setting.
		if(qualification_ != null) cp.setProperty(ConstraintProperties.Property.QUALIFICATION, qualification_.getIdentity());
		return cp;
	}


	@Override
	protected void clearProperties() {
		super.clearProperties();
		// The reference is released after the base clear, and nulling the field keeps a later
		// clear from releasing it twice.
		if(qualification_ != null) super.removeReference(qualification_);
		qualification_ = null;
	}
	
	
}
