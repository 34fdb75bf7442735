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
 * Limits short exposure. Which properties, selection types, scopes and units it accepts is fixed
 * once per class and shared by every instance.
 */
public class LimitShortExposureConstraint extends ReferencingSelectionConstraint {

  private static final Set<ConstraintProperties.Property> supportedProperties;
  private static final Map<SelectionType, Set<ConstraintProperties.Property>> supportedSelectionProperties;
  private static final List<SanityCheck> sanityChecks;

  static {

    // This one scratch set is refilled several times; each snapshot below copies it first.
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

    // Copies before wrapping, so the later clear(), add() and remove() calls on sp do not change
    // this set.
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
    // Base selection set: MAX, MAX_VIOLATION, MIN, PENALTY, WEIGHT, QUALIFICATION, PERIOD. ASSET
    // and GROUP share this same instance.
    Set<ConstraintProperties.Property> selectionProperties =
      Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(sp));

    // SET selections take the base set plus the group value bounds.
    sp.add(ConstraintProperties.Property.MIN_VALUES_GROUP);
    sp.add(ConstraintProperties.Property.MAX_VALUES_GROUP);
    Set<ConstraintProperties.Property> setSelectionProperties =
      Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(sp));

    // The group bounds are removed before the metagroup bounds go in, so METAGROUP gets base plus
    // metagroup bounds only.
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
    // File-filled selections support only the file settings, not MAX, MIN, PENALTY or the other
    // bound properties.
    Set<ConstraintProperties.Property> fileSelectionProperties =
      Collections.unmodifiableSet(new HashSet<ConstraintProperties.Property>(sp));

    // Only these five selection types are keys, so getSupportedSelectionTypes returns exactly
    // them.
    Map<SelectionType,Set<ConstraintProperties.Property>> ssp = new HashMap<SelectionType, Set<ConstraintProperties.Property>>();

    ssp.put(SelectionType.ASSET,selectionProperties);
    ssp.put(SelectionType.GROUP,selectionProperties);
    ssp.put(SelectionType.SET,setSelectionProperties);
    ssp.put(SelectionType.METAGROUP,mgSelectionProperties);
    ssp.put(SelectionType.FILL_FROM_FILE,fileSelectionProperties);

    supportedSelectionProperties = Collections.unmodifiableMap(ssp);

  }

  /**
   * Declared before the static block that fills it; static initializers run in text order.
   */
  private static LinkedHashMap<Scope, List<Unit>> scopesAndUnits_ = new LinkedHashMap<Scope, List<Unit>>();

  static {
    // One list instance serves AGGREGATE, MEMBER and SELECTION.
    List<Unit> units1 = new ArrayList<Unit>();
    units1.add(Unit.CURRENCY);
    units1.add(Unit.PERCENT);
    units1.add(Unit.NUMBER);
    scopesAndUnits_.put(Scope.AGGREGATE, units1);

    // Only ASSET scope allows SHARES as a unit.
    List<Unit> units2 = new ArrayList<Unit>();
    units2.add(Unit.CURRENCY);
    units2.add(Unit.PERCENT);
    units2.add(Unit.NUMBER);
    units2.add(Unit.SHARES);
    scopesAndUnits_.put(Scope.ASSET, units2);

    scopesAndUnits_.put(Scope.MEMBER, units1);
    scopesAndUnits_.put(Scope.SELECTION, units1);

    // add() is called on the returned list, so it must be modifiable; checks keep the order they
    // are added in.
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
   * The true flag and the static property sets are the same for all three parent kinds.
   */
  public LimitShortExposureConstraint(Strategy str, String id, String desc) {
    super(str, id, desc, true, supportedProperties, supportedSelectionProperties);
  }

  public LimitShortExposureConstraint(ComplianceAccount ca, String id, String desc) {
    super(ca, id, desc, true, supportedProperties, supportedSelectionProperties);
  }

  public LimitShortExposureConstraint(ComplianceAccountGroup ca, String id, String desc) {
    super(ca, id, desc, true, supportedProperties, supportedSelectionProperties);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    validityCheck();
    // Gives "<parent>:Constraint:LimitShortExposure:<identity>".
    return getParent().toString() + ":Constraint:LimitShortExposure:" + getIdentity();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Constraint makeCopy(Strategy strat, String identity) {
    // The copy always belongs to the given Strategy, even when this constraint's parent is a
    // compliance account or group; settings are copied after construction.
    LimitShortExposureConstraint con =
      new LimitShortExposureConstraint(strat, identity, getDescription());
    this.copySettingsTo(con);
    return con;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void destroy() {
    // Both checks run before super.destroy(), while this constraint is still intact.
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
    // Returns null for a selection type that is not one of the five keys.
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
    // A new map each call, keeping the order AGGREGATE, ASSET, MEMBER, SELECTION.
    Map<Scope, List<Unit>> copy = new LinkedHashMap<Scope, List<Unit>>();
    for (Map.Entry<Scope, List<Unit>> e : scopesAndUnits_.entrySet()) {
      copy.put(e.getKey(), new ArrayList<Unit>(e.getValue()));
    }
    return copy;
  }

  @Override
  protected List<SanityCheck> getSanityChecks() {
    // The same unmodifiable list on every call.
    return sanityChecks;
  }

}
