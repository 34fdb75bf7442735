/*
 * Defines a constraint kind whose accepted properties, selection types, scope/unit pairs and
 * sanity checks are built once in the static initializer and shared by every instance. Each
 * constructor passes the property tables to the ReferencingSelectionConstraint superclass and then
 * requires a license. If the license check fails, the new constraint is destroyed and the error is
 * rethrown. The alpha uncertainty model and base asset set accessors call validityCheck before
 * returning their fields, and getScopesAndUnits hands out a copy of the shared scope table.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.AlphaUncertaintyModel;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.License;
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
 * <p>
 * The <code>RobustConstraint</code> class is used to incorporate robust
 * constraints in the parameter setup.
 * <p>
 * The alpha uncertainty (<i>K</i>) model represents the individual alpha
 * tolerances. The base asset set defines the set of assets alpha tolerances
 * are defined for.
 * 
 */

public class RobustConstraint extends ReferencingSelectionConstraint {

    /**
     * Constraint-level properties this type accepts; wrapped unmodifiable and shared by all
     * instances.
     */
    private static final Set<ConstraintProperties.Property> supportedProperties;

    /**
     * Maps each selection type to the properties its selection elements may carry. ASSET, GROUP,
     * SET and METAGROUP share one set, while FILL_FROM_FILE gets only the three file properties.
     */
    private static final Map<SelectionType, Set<ConstraintProperties.Property>> supportedSelectionProperties;

    private static final List<SanityCheck> sanityChecks;

    /**
     * Insertion-ordered, so AGGREGATE is iterated before SELECTION. Neither the field nor its
     * lists are unmodifiable, which is why getScopesAndUnits copies them.
     */
    private static LinkedHashMap<Scope, List<Unit>> scopesAndUnits_;

    static {
        // One scratch set is reused for all three tables. Each snapshot is copied into a new
        // HashSet before props.clear(), so a later clear never empties an earlier table.
        Set<ConstraintProperties.Property> props = new HashSet<ConstraintProperties.Property>();

        props.add(ConstraintProperties.Property.MAX);
        props.add(ConstraintProperties.Property.MAX_VIOLATION);
        props.add(ConstraintProperties.Property.MIN);
        props.add(ConstraintProperties.Property.KAPPA);
        props.add(ConstraintProperties.Property.PENALTY);
        props.add(ConstraintProperties.Property.PENALTY_TYPE);
        props.add(ConstraintProperties.Property.SCOPE);
        props.add(ConstraintProperties.Property.UNIT);
        props.add(ConstraintProperties.Property.BASE_SET);
        props.add(ConstraintProperties.Property.BENCHMARK);
        props.add(ConstraintProperties.Property.ALPHA_UNCERTAINTY_MODEL);

        supportedProperties = Collections.unmodifiableSet(
                new HashSet<ConstraintProperties.Property>(props));

        props.clear();

        props.add(ConstraintProperties.Property.MAX);
        props.add(ConstraintProperties.Property.MIN);
        props.add(ConstraintProperties.Property.MAX_VIOLATION);
        props.add(ConstraintProperties.Property.PENALTY);
        props.add(ConstraintProperties.Property.WEIGHT);
        props.add(ConstraintProperties.Property.QUALIFICATION);
        props.add(ConstraintProperties.Property.PERIOD);
        
        Set<ConstraintProperties.Property> selectionProps = Collections
                .unmodifiableSet(new HashSet<ConstraintProperties.Property>(
                        props));

        props.clear();

        props.add(ConstraintProperties.Property.FILE_NAME);
        props.add(ConstraintProperties.Property.FILE_DELIMITER);
        props.add(ConstraintProperties.Property.FILE_ASSETMAP_ID);

        Set<ConstraintProperties.Property> fileSelectionProps = Collections
                .unmodifiableSet(new HashSet<ConstraintProperties.Property>(
                        props));

        // Five selection types map to two sets, so a property added to selectionProps applies to
        // all four non-file types at once.
        Map<SelectionType, Set<ConstraintProperties.Property>> selectionPropertiesByType = new HashMap<SelectionType, Set<ConstraintProperties.Property>>();

        selectionPropertiesByType.put(SelectionType.ASSET, selectionProps);
        selectionPropertiesByType.put(SelectionType.GROUP, selectionProps);
        selectionPropertiesByType.put(SelectionType.SET, selectionProps);
        selectionPropertiesByType.put(SelectionType.METAGROUP, selectionProps);
        selectionPropertiesByType.put(SelectionType.FILL_FROM_FILE,
                fileSelectionProps);

        supportedSelectionProperties = Collections.unmodifiableMap(
                selectionPropertiesByType);
        
        // === Add scope/unit combinations
        scopesAndUnits_ = new LinkedHashMap<Scope, List<Unit>>();
        
        // The same list instance backs both scopes, so a change made through one key would show
        // under the other.
        List<Unit> units = new ArrayList<Unit>();
        units.add(Unit.CURRENCY);
        units.add(Unit.PERCENT);
        
        scopesAndUnits_.put(Scope.AGGREGATE, units);
        scopesAndUnits_.put(Scope.SELECTION, units);

        List<SanityCheck> checks = SanityCheck.getDefaultSelectionChecks();

        // Removal matches by equals, meaning the same class and the same toString. Shares can
        // never pass the unit check below, which allows only currency and percent.
        checks.remove(SanityCheck.getEnforceScopeAssetIfUnitSharesCheck());
        checks.add(SanityCheck.getSoftSelectionMinXorMaxNegativesAllowedCheck());
        checks.add(SanityCheck.getEnforceUnitCheck(new Unit[] { Unit.CURRENCY,
                Unit.PERCENT }));
        // The excluded scope is ASSET, so only aggregate or selection scope passes, matching the
        // scope/unit table.
        checks.add(SanityCheck.getEnforceScopeNotAssetCheck());
        checks.add(SanityCheck
                .getEnforcePropertyNotNullCheck(ConstraintProperties.Property.KAPPA));
        // With bound 0, ismax false and inclusive true, 0 is a minimum and the endpoint counts as
        // valid. For example, a kappa of 0 passes and -0.5 fails.
        checks.add(SanityCheck.getEnforceBoundCheck(
                ConstraintProperties.Property.KAPPA, 0, false, true));
        checks.add(SanityCheck
                .getEnforcePropertyNotNullCheck(ConstraintProperties.Property.BASE_SET));
        checks.add(SanityCheck
                .getEnforcePropertyNotNullCheck(ConstraintProperties.Property.ALPHA_UNCERTAINTY_MODEL));
        checks.add(SanityCheck.getEnforceSingleQualAggScopeCheck());
        checks.add(SanityCheck.getEnforceBenchmarkCheck());
        checks.add(SanityCheck.getEnforceProperQualComplianceCheck());
        checks.add(SanityCheck.getEnforceProperQualPeriodCheck());

        // Wrapped unmodifiable because getSanityChecks returns this same list to every caller.
        sanityChecks = Collections.unmodifiableList(checks);
    }

    /**
     * Creates constraint
     * 
     * @param strategy
     *            the <code>Strategy</code> managing this constraint
     * @param id
     *            the id of this <code>Constraint</code>
     * @param desc
     *            the description of this <code>Constraint</code>
     */

    public RobustConstraint(Strategy strategy, String id, String desc) {
        super(strategy, id, desc, true, supportedProperties,
                supportedSelectionProperties);
        // Runs only after super has built the object, so checkLicense can call destroy() on a
        // fully constructed constraint.
        checkLicense();
    }

    /**
     * Creates constraint
     * 
     * @param complianceAccount
     *            the <code>ComplianceAccount</code> managing this constraint
     * @param id
     *            the id of this <code>Constraint</code>
     * @param desc
     *            the description of this <code>Constraint</code>
     */

    public RobustConstraint(ComplianceAccount complianceAccount, String id,
            String desc) {
        super(complianceAccount, id, desc, true, supportedProperties,
                supportedSelectionProperties);
        checkLicense();
    }

    /**
     * Creates constraint
     * 
     * @param complianceAccountGroup
     *            the <code>ComplianceAccountGroup</code> managing this
     *            constraint
     * @param id
     *            the id of this <code>Constraint</code>
     * @param desc
     *            the description of this <code>Constraint</code>
     */

    public RobustConstraint(ComplianceAccountGroup complianceAccountGroup,
            String id, String desc) {
        super(complianceAccountGroup, id, desc, true, supportedProperties,
                supportedSelectionProperties);
        checkLicense();
    }

    public String toString() {
        validityCheck();
        // Produces strings of the form "<parent>:Constraint:Robust:<identity>"; validityCheck runs
        // first.
        return getParent().toString() + ":Constraint:Robust:" + getIdentity();
    }

    public void destroy() {
        validityCheck();
        // Runs before super.destroy(). The failure path in checkLicense goes through this same
        // sequence.
        referenceCheck();

        super.destroy();
    }

    /**
     * Returns the alpha uncertainty model used to create this constraint
     * 
     * @return the alpha uncertainty model
     */
    public AlphaUncertaintyModel getAlphaUncertaintyModel() {
        validityCheck();
        return alphaUncertaintyModel_;
    }

    /**
     * Returns the base asset set used to create this constraint
     * 
     * @return the base asset set
     */
    public AssetSet getBaseAssetSet() {
        validityCheck();
        return baseSet_;
    }

    /**
     * The copy is built through the Strategy constructor, so the license check runs again for it.
     * The description is taken from this constraint, and copySettingsTo transfers the rest.
     */
    public Constraint makeCopy(Strategy strat, String identity) {
        RobustConstraint con = new RobustConstraint(strat, identity,
                getDescription());
        copySettingsTo(con);
        return con;
    }

    public static Set<ConstraintProperties.Property> getSupportedProperties() {
        return supportedProperties;
    }

    public static Set<SelectionType> getSupportedSelectionTypes() {
        // Returns the key view of the unmodifiable map, so callers cannot add or remove types.
        return supportedSelectionProperties.keySet();
    }

    public static Set<ConstraintProperties.Property> getSupportedSelectionProperties(
            SelectionType type) {
        // Returns null for a type that has no entry in the table.
        return supportedSelectionProperties.get(type);
    }
    
    /**
     * Returns key-value pairs of supported {@link com.bravivex.portfolioprecision.optimization.Constraint.Scope}s
     * and {@link com.bravivex.portfolioprecision.Unit}s for <code>RobustConstraint</code>s.
     * @return key values pairs of supported <code>Scope</code>s and <code>Unit</code>s
     */
    public static Map<Scope, List<Unit>> getScopesAndUnits() {
        // return copy 
        Map<Scope, List<Unit>> copy = new LinkedHashMap<Scope, List<Unit>>();
        // Copying each list into a new ArrayList lets callers edit the result without touching the
        // shared static table. The LinkedHashMap copy keeps the scope order.
        for (Map.Entry<Scope, List<Unit>> e : scopesAndUnits_.entrySet()) {
            copy.put(e.getKey(), new ArrayList<Unit>(e.getValue()));
        }
        return copy;
    }

    protected List<SanityCheck> getSanityChecks() {
        return sanityChecks;
    }

    private void checkLicense() {
        // Only IllegalArgumentException is caught. Any other exception from the license check
        // propagates without the destroy() call.
        try {
            License.checkValidLicense("Axioma_Robust");
        }
        catch (IllegalArgumentException ex) {
            // The constraint is destroyed before the caller sees the failure. The rethrown
            // exception keeps only the message, not the original cause or stack trace.
            destroy();
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

}
