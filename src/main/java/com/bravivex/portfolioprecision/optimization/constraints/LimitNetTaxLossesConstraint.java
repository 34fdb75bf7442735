/*
 * Defines a tax constraint that can sit under a Strategy, ComplianceAccount or
 * ComplianceAccountGroup. Its allowed properties, its unit table and its sanity checks are built
 * once in the static initializer and shared by every instance. All three constructors pass the
 * same property set and the same true flag to Constraint. The static getters report this
 * configuration without an instance.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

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

public class LimitNetTaxLossesConstraint extends Constraint implements TaxConstraint {
	private static final List<SanityCheck> sanityChecks;
	private static final Set<ConstraintProperties.Property> supportedProperties;
	private static LinkedHashMap<Scope, List<Unit>> scopesAndUnits_;

	static {
		// Accepts MIN and MAX along with penalty, short-term and long-term inclusion,
		// capital-gains exclusion, weighting and unit settings. The set is wrapped read-only, so
		// the shared copy cannot be altered through the getter.
		Set<ConstraintProperties.Property> propertySet = new HashSet<>();
		propertySet.add(ConstraintProperties.Property.MAX);
		propertySet.add(ConstraintProperties.Property.MAX_VIOLATION);
		propertySet.add(ConstraintProperties.Property.MIN);
		propertySet.add(ConstraintProperties.Property.PENALTY);
		propertySet.add(ConstraintProperties.Property.PENALTY_TYPE);
		propertySet.add(ConstraintProperties.Property.EXCLUDE_CAP_GAINS);
		propertySet.add(ConstraintProperties.Property.INCLUDE_SHORT_TERM);
		propertySet.add(ConstraintProperties.Property.INCLUDE_LONG_TERM);
		propertySet.add(ConstraintProperties.Property.WEIGHTED);
		propertySet.add(ConstraintProperties.Property.UNIT);
		supportedProperties = Collections.unmodifiableSet(propertySet);
		
		// A null scope key: the units apply without a scope
		scopesAndUnits_ = new LinkedHashMap<>();
		List<Unit> units = new ArrayList<>();
		units.add(Unit.CURRENCY);
		units.add(Unit.PERCENT);
		// CURRENCY and PERCENT appear both here and in the unit check below. Keep the two lists in
		// step when either one changes.
		scopesAndUnits_.put(null, units);

        List<SanityCheck> checks = new ArrayList<>();
        checks.add(SanityCheck.getEnforceUnitCheck(new Unit[] {Unit.CURRENCY, Unit.PERCENT}));
        checks.add(SanityCheck.getEnforceNoSelectionSoftValidCheck());
        checks.add(SanityCheck.getEnforceShortTermLongTermCheck());
        sanityChecks = Collections.unmodifiableList(checks);
	}
	
	public LimitNetTaxLossesConstraint(Strategy strategy, String id, String desc) {
		super(strategy, id, desc, true, supportedProperties);
	}
	
	public LimitNetTaxLossesConstraint(ComplianceAccount account, String id, String desc) {
		super(account, id, desc, true, supportedProperties);
	}
	
	public LimitNetTaxLossesConstraint(ComplianceAccountGroup group, String id, String desc) {
		super(group, id, desc, true, supportedProperties);
	}

	@Override
	public String toString() {
		// validityCheck runs before the parent is read. For a parent printing "S1" and identity
		// "c1", this returns "S1:Constraint:LimitNetTaxLosses:c1".
		validityCheck();
		return getParent().toString() + ":Constraint:LimitNetTaxLosses:" + getIdentity();
	}

	@Override
	public void destroy() {
		validityCheck();
		referenceCheck();
		super.destroy();
	}

	@Override
	public Constraint makeCopy(Strategy strategy, String identity) {
		// The copy is always built with the Strategy constructor, even when this instance belongs
		// to an account or group. The description is carried over and the identity comes from the
		// caller.
		LimitNetTaxLossesConstraint con = new LimitNetTaxLossesConstraint(strategy, identity, getDescription());
		copySettingsTo(con);
		return con;
	}
	
	public static Set<ConstraintProperties.Property> getSupportedProperties(){
		return supportedProperties;
	}
	
	public static Map<Scope, List<Unit>> getScopesAndUnits(){
		// Every call builds a new map with its own copy of each unit list, null key included, so
		// callers cannot alter the static table.
		Map<Scope, List<Unit>> copy = new LinkedHashMap<>();
		for (Map.Entry<Scope, List<Unit>> e : scopesAndUnits_.entrySet()) {
			copy.put(e.getKey(), new ArrayList<>(e.getValue()));
		}
		return copy;
	}
	
	@Override
	protected List<SanityCheck> getSanityChecks() {
		return sanityChecks;
	}
}
