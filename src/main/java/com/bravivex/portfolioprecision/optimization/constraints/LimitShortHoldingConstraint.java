package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.ReferencedElement;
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
 * Limits short holdings. Its property, selection, scope and unit tables are built the same way as
 * for short exposure and are shared by all instances.
 */
public class LimitShortHoldingConstraint extends ReferencingSelectionConstraint {

  private static final Set<ConstraintProperties.Property> supportedProperties;
  private static final Map<SelectionType, Set<ConstraintProperties.Property>> supportedSelectionProperties;
  private static final List<SanityCheck> sanityChecks;

  static {

    // Scratch set reused for every table below; each saved table is a copy of it.
    Set<ConstraintProperties.Property> sp = new HashSet<ConstraintProperties.Property>();
    sp.add(ConstraintProperties.Property.MAX);
    sp.add(ConstraintProperties.Property.MAX_VIOLATION);
    sp.add(ConstraintProperties.Property.MIN);
    sp.add(ConstraintProperties.Property.PENALTY);
    sp.add(ConstraintProperties.Property.PENALTY_TYPE);
    sp.add(ConstraintProperties.Property.BENCHMARK);
    sp.add(ConstraintProperties.Property.SCOPE);
    sp.add(ConstraintProperties.Property.UNIT);
    sp.add(ConstraintProperties.Property.GRANDFATHER_BOUNDS);

    // Copying into a new HashSet keeps this set unaffected by the later clear(), add() and
    // remove() calls.
    supportedProperties = Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(sp));

    sp.clear();
    // Selection properties
    sp.add(ConstraintProperties.Property.MAX);
    sp.add(ConstraintProperties.Property.MAX_VIOLATION);
    sp.add(ConstraintProperties.Property.MIN);
    sp.add(ConstraintProperties.Property.PENALTY);
    sp.add(ConstraintProperties.Property.WEIGHT);
    sp.add(ConstraintProperties.Property.QUALIFICATION);
    sp.add(ConstraintProperties.Property.PERIOD);
    // ASSET and GROUP both map to this base set.
    Set<ConstraintProperties.Property> selectionProperties =
      Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(sp));

    // SET selections take the base set plus the group value bounds.
    sp.add(ConstraintProperties.Property.MIN_VALUES_GROUP);
    sp.add(ConstraintProperties.Property.MAX_VALUES_GROUP);
    Set<ConstraintProperties.Property> setSelectionProperties =
      Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(sp));

    // Group bounds come out before metagroup bounds go in, so METAGROUP gets base plus metagroup
    // bounds only.
    sp.remove(ConstraintProperties.Property.MIN_VALUES_GROUP);
    sp.remove(ConstraintProperties.Property.MAX_VALUES_GROUP);
    sp.add(ConstraintProperties.Property.MIN_VALUES_METAGROUP);
    sp.add(ConstraintProperties.Property.MAX_VALUES_METAGROUP);
    Set<ConstraintProperties.Property> mgSelectionProperties =
      Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(sp));

    sp.clear();

    // File Selection properties
    sp.add(ConstraintProperties.Property.FILE_NAME);
    sp.add(ConstraintProperties.Property.FILE_DELIMITER);
    sp.add(ConstraintProperties.Property.FILE_ASSETMAP_ID);
    // File-filled selections carry only file settings, none of the bound or penalty properties.
    Set<ConstraintProperties.Property> fileSelectionProperties =
      Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(sp));

    Map<SelectionType, Set<ConstraintProperties.Property>> ssp =
      new HashMap<SelectionType, Set<ConstraintProperties.Property>>();

    ssp.put(SelectionType.ASSET, selectionProperties);
    ssp.put(SelectionType.GROUP, selectionProperties);
    ssp.put(SelectionType.SET, setSelectionProperties);
    ssp.put(SelectionType.METAGROUP, mgSelectionProperties);
    ssp.put(SelectionType.FILL_FROM_FILE, fileSelectionProperties);

    supportedSelectionProperties = Collections.unmodifiableMap(ssp);

  }

  /**
   * Must stay above the static block that fills it, because static initializers run in text order.
   */
  private static LinkedHashMap<Scope, List<Unit>> scopesAndUnits_ = new LinkedHashMap<Scope, List<Unit>>();

  static {
    // This list instance is reused for AGGREGATE, MEMBER and SELECTION.
    List<Unit> units1 = new ArrayList<Unit>();
    units1.add(Unit.CURRENCY);
    units1.add(Unit.PERCENT);
    units1.add(Unit.NUMBER);
    scopesAndUnits_.put(Scope.AGGREGATE, units1);

    // ASSET is the only scope that also allows SHARES.
    List<Unit> units2 = new ArrayList<Unit>();
    units2.add(Unit.CURRENCY);
    units2.add(Unit.PERCENT);
    units2.add(Unit.NUMBER);
    units2.add(Unit.SHARES);
    scopesAndUnits_.put(Scope.ASSET, units2);

    scopesAndUnits_.put(Scope.MEMBER, units1);
    scopesAndUnits_.put(Scope.SELECTION, units1);

    // The checks are appended to the list returned here, so that list must accept add(); they run
    // in the order added.
    List<SanityCheck> checks = SanityCheck.getDefaultSelectionChecks();
    checks.add(SanityCheck.getSoftSelectionNegativesAllowedCheck());
    checks.add(SanityCheck.getEnforceScopeAnyCheck());
    checks.add(SanityCheck.getEnforceUnitsPercentCurrencyShareNumberCheck());
    checks.add(SanityCheck.getGrandfatherBoundsNotSoftCheck());
    checks.add(SanityCheck.getEnforceBenchmarkCheck());
    checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
    checks.add(SanityCheck.getEnforceProperQualPeriodCheck());

    sanityChecks = Collections.unmodifiableList(checks);

  }

  /**
   * Every constructor passes the same true flag and the same shared static sets.
   */
  public LimitShortHoldingConstraint(Strategy str, String id, String desc) {
    super(str, id, desc, true, supportedProperties, supportedSelectionProperties);
  }

  public LimitShortHoldingConstraint(ComplianceAccount ca, String id, String desc) {
    super(ca, id, desc, true, supportedProperties, supportedSelectionProperties);
  }

  public LimitShortHoldingConstraint(ComplianceAccountGroup ca, String id, String desc) {
    super(ca, id, desc, true, supportedProperties, supportedSelectionProperties);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    validityCheck();
    // Gives "<parent>:Constraint:LimitShortHolding:<identity>".
    return getParent().toString() + ":Constraint:LimitShortHolding:" + getIdentity();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Constraint makeCopy(Strategy strat, String identity) {
    // Copies are always created under the given Strategy, whatever this constraint's parent is;
    // copySettingsTo then carries the settings across.
    LimitShortHoldingConstraint con =
      new LimitShortHoldingConstraint(strat, identity, getDescription());
    this.copySettingsTo(con);
    return con;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void destroy() {
    // These checks must come before super.destroy(), while the constraint is still whole.
    validityCheck();
    referenceCheck();
    super.destroy();
  }

  /**
   * Get the benchmark referenced by this constraint, if any.
   * 
   * @return the benchmark
   */
  public ReferencedElement getBenchmark() {
    validityCheck();
    return benchmark_;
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
    // Null for any selection type outside the five in the map.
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
  public static Map<Scope, List<Unit>> getScopesAndUnits() {
    // A new map per call, in scope order AGGREGATE, ASSET, MEMBER, SELECTION.
    Map<Scope, List<Unit>> copy = new LinkedHashMap<Scope, List<Unit>>();
    for (Map.Entry<Scope, List<Unit>> e : scopesAndUnits_.entrySet()) {
      copy.put(e.getKey(), new ArrayList<Unit>(e.getValue()));
    }
    return copy;
  }

  @Override
  protected List<SanityCheck> getSanityChecks() {
    // Returns the one shared unmodifiable list.
    return sanityChecks;
  }

}
