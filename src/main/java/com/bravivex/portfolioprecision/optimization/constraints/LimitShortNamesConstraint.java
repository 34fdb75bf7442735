package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.Strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Limits the count of short names. It has no UNIT, BENCHMARK or WEIGHT support, and it allows no
 * ASSET scope.
 */
public class LimitShortNamesConstraint extends ReferencingSelectionConstraint {

  private static final Set<ConstraintProperties.Property> supportedProperties;
  private static final Map<SelectionType, Set<ConstraintProperties.Property>> supportedSelectionProperties;
  private static final List<SanityCheck> sanityChecks;

  static {

    // Unlike the other short constraints, the selection sets are built first and the top-level set
    // last.
    Set<ConstraintProperties.Property> sp = new HashSet<ConstraintProperties.Property>();
    // Selection properties
    sp.add(ConstraintProperties.Property.MAX);
    sp.add(ConstraintProperties.Property.MIN);
    sp.add(ConstraintProperties.Property.QUALIFICATION);
    sp.add(ConstraintProperties.Property.PERIOD);
    // One set serves ASSET, GROUP, SET and METAGROUP alike. There are no per-type value-group
    // bounds here.
    Set<ConstraintProperties.Property> selectionProperties =
      Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(sp));

    // clear() is safe here because the set above was copied before wrapping.
    sp.clear();

    // File Selection properties
    sp.add(ConstraintProperties.Property.FILE_NAME);
    sp.add(ConstraintProperties.Property.FILE_DELIMITER);
    sp.add(ConstraintProperties.Property.FILE_ASSETMAP_ID);
    Set<ConstraintProperties.Property> fileSelectionProperties =
        Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(sp));

    sp.clear();

    // Top-level properties include SCOPE but no UNIT, which matches the empty unit lists below.
    sp.add(ConstraintProperties.Property.MAX);
    sp.add(ConstraintProperties.Property.MIN);
    sp.add(ConstraintProperties.Property.SCOPE);
    sp.add(ConstraintProperties.Property.PENALTY);
    sp.add(ConstraintProperties.Property.PENALTY_TYPE);
    sp.add(ConstraintProperties.Property.MAX_VIOLATION);
    sp.add(ConstraintProperties.Property.GRANDFATHER_BOUNDS);

    // Copied before wrapping, so sp may still be changed without affecting this set.
    supportedProperties =
      Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(sp));

    Map<SelectionType, Set<ConstraintProperties.Property>> ssp =
        new HashMap<SelectionType, Set<ConstraintProperties.Property>>();

    ssp.put(SelectionType.ASSET, selectionProperties);
    ssp.put(SelectionType.GROUP, selectionProperties);
    ssp.put(SelectionType.SET, selectionProperties);
    ssp.put(SelectionType.METAGROUP, selectionProperties);
    ssp.put(SelectionType.FILL_FROM_FILE, fileSelectionProperties);

    supportedSelectionProperties = Collections.unmodifiableMap(ssp);

  }

  /**
   * Must stay above the static block that fills it, because static initializers run in text order.
   */
  private static LinkedHashMap<Scope, List<Unit>> scopesAndUnits_ = new LinkedHashMap<Scope, List<Unit>>();

  static {
    // Empty list: no unit can be chosen for any scope. One instance is shared by all three scopes.
    List<Unit> units1 = new ArrayList<Unit>();
    // ASSET is not a key, in line with the scope-not-asset check added below.
    scopesAndUnits_.put(Scope.AGGREGATE, units1);
    scopesAndUnits_.put(Scope.MEMBER, units1);
    scopesAndUnits_.put(Scope.SELECTION, units1);

    // The checks are appended, so the returned list must accept add(). They run in the order
    // added.
    List<SanityCheck> checks = SanityCheck.getDefaultSelectionChecks();
    checks.add(SanityCheck.getEnforceScopeNotAssetCheck());
    checks.add(SanityCheck.getEnforceSelectionMaxOrMinNotSoftNoNegativesCheck());
    checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
    checks.add(SanityCheck.getSoftSelectionNoNegativesCheck());
    checks.add(SanityCheck.getGrandfatherBoundsNotSoftCheck());
    checks.add(SanityCheck.getEnforceProperQualPeriodCheck());

    sanityChecks = Collections.unmodifiableList(checks);
  }

  /**
   * All three constructors share the same true flag and static sets.
   */
  public LimitShortNamesConstraint(Strategy str, String id, String desc) {
    super(str, id, desc, true, supportedProperties, supportedSelectionProperties);
  }

  public LimitShortNamesConstraint(ComplianceAccount ca, String id, String desc) {
    super(ca, id, desc, true, supportedProperties, supportedSelectionProperties);
  }

  public LimitShortNamesConstraint(ComplianceAccountGroup ca, String id, String desc) {
    super(ca, id, desc, true, supportedProperties, supportedSelectionProperties);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    validityCheck();
    // Gives "<parent>:Constraint:LimitShortNames:<identity>".
    return getParent().toString() + ":Constraint:LimitShortNames:" + getIdentity();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void destroy() {
    // Runs both checks before super.destroy(), while the constraint is still intact.
    validityCheck();
    referenceCheck();
    super.destroy();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Constraint makeCopy(Strategy strat, String identity) {
    // The copy is always parented by the given Strategy. Settings are copied after construction.
    LimitShortNamesConstraint con =
        new LimitShortNamesConstraint(strat, identity, getDescription());
    this.copySettingsTo(con);
    return con;
  }

  /**
   * Get the set of {@link Property Properties} that this type supports. Note that not all settable
   * properties may be supported by every type; these properties should be fully supported so that
   * if they can be successfully set on a Constraint of this type they can always be successfully
   * retrieved.
   * 
   * @return the set of {@link Property} values
   */
  public static Set<ConstraintProperties.Property> getSupportedProperties() {
    return supportedProperties;
  }

  /**
   * Get the set of {@link SelectionType SelectionTypes} that this type supports. Note that not all
   * settable properties may be supported by every type; these properties should be fully supported
   * so that if they can be successfully set on a Constraint of this type they can always be
   * successfully retrieved.
   * 
   * @return the set of {@link SelectionType} values
   */
  public static Set<SelectionType> getSupportedSelectionTypes() {
    return supportedSelectionProperties.keySet();
  }

  /**
   * Get the set of selection {@link Property Properties} that this type supports. Note that not all
   * settable properties may be supported by every type; these properties should be fully supported
   * so that if they can be successfully set on a Constraint of this type they can always be
   * successfully retrieved.
   * 
   * @param type the {@link SelectionType} to get the supported properties for
   * @return the set of {@link Property Properties}
   */
  public static Set<ConstraintProperties.Property> getSupportedSelectionProperties(SelectionType type) {
    // Null for a selection type not in the map.
    return supportedSelectionProperties.get(type);
  }

  /**
   * Get the set of {@link Scope Scopes} and associated {@link Unit Units}
   * that this type supports. Note that not all Scopes and Units may be
   * supported by every type; these properties should be fully supported so
   * that if they can be successfully set on a Constraint of this type they can
   * always be successfully retrieved.
   * 
   * @return the {@link Map} of Scopes to Unit lists
   */
  public static java.util.Map<Scope, List<Unit>> getScopesAndUnits() {
    // A new map per call, in the order AGGREGATE, MEMBER, SELECTION, each with an empty unit list.
    Map<Scope, List<Unit>> copy = new LinkedHashMap<Scope, List<Unit>>();
    for (Map.Entry<Scope, List<Unit>> e : scopesAndUnits_.entrySet()) {
      copy.put(e.getKey(), new ArrayList<Unit>(e.getValue()));
    }
    return copy;
  }

  @Override
  protected List<SanityCheck> getSanityChecks() {
    return sanityChecks;
  }
}
