package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.SanityCheckException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * A <code>SanityCheck</code> is an abstract class that represents a specific
 * sanity check for different constraint types (@see {@link Constraint}).
 * </p>
 * <p>
 * Many checks are shared between constraints; however, there are constraint
 * specific checks based on the convention of each constraint.
 * </p>
 * 
 * @see Constraint
 */
public abstract class SanityCheck {
    
    /**
     * Package-visible so the check subclasses in this package can share one logger.
     */
    static final Logger log = Logger.getLogger(SanityCheck.class);

    /**
     * The checks below are shared singletons returned by the getters, and the same instance may be
     * used by many constraint types. The boolean passed in matches the NegYes/NegNo suffix: true
     * for NegYes, false for NegNo.
     */
    private static final SanityCheck softSelectionNegNo = new SoftSelectionMinOrMaxCheck(false);

    private static final SanityCheck softSelectionNegYes = new SoftSelectionMinOrMaxCheck(true);

    private static final SanityCheck softSelectionMinXorMaxNegYes = new SoftSelectionMinXorMaxCheck(
            true);

    private static final SanityCheck enforceScopeAssetIfUnitShares = new EnforceScopeAssetIfUnitSharesCheck();

    private static final SanityCheck enforceSelectionMaxOrMinNotSoftNegYes = new EnforceSelectionMaxOrMinNotSoftCheck(
            true);

    private static final SanityCheck enforceSelectionMaxOrMinNotSoftNegNo = new EnforceSelectionMaxOrMinNotSoftCheck(
            false);

    private static final SanityCheck enforceSelectionMaxNotSoftNegYes = new EnforceSelectionMaxNotSoftCheck(
            true);

    private static final SanityCheck enforceSelectionMaxNotSoftNegNo = new EnforceSelectionMaxNotSoftCheck(
            false);

    private static final SanityCheck softValidCheck = new SoftValidCheck();
    private static final SanityCheck enforceNoSelectionSoftValidNegNo = new EnforceNoSelectionSoftValidCheck(
            false);

    private static final SanityCheck enforceNoSelectionSoftValidNegYes = new EnforceNoSelectionSoftValidCheck(
            true);

    private static final SanityCheck enforceSelectionMinThreshold = new EnforceSelectionMinThresholdCheck();

    private static final SanityCheck enforceSelectionMinNonnegativeWeights = new EnforceSelectionMinNonnegativeWeightsCheck();

    private static final SanityCheck enforceSelectionNonnegativeWeights = new EnforceSelectionNonnegativeWeights();

    private static final SanityCheck enforceSelectionNotEmpty = new EnforceSelectionNotEmptyCheck();

    private static final SanityCheck enforceSelectionNoMaxOrMin = new EnforceSelectionNoMaxOrMinCheck();

    private static final SanityCheck enforceGrandfatherBoundsNotSoft = new EnforceGrandfatherBoundsNotSoftCheck();

    private static final SanityCheck enforceBenchmarkPresent = new EnforceBenchmarkCheck(false);

    private static final SanityCheck enforceBenchmark = new EnforceBenchmarkCheck(
            true);

    private static final SanityCheck enforceFactorSpecificWeight = new EnforceFactorSpecificWeightCheck();

    private static final SanityCheck limitIssuerCheck = new LimitIssuerSanityCheck();

    // checks for proper short term and long term scopes.
    private static final SanityCheck enforceShortTermLongTermCheck = new EnforceShortTermLongTermCheck();

    // checks for a single qualification in qualification aggregate scope.
    private static final SanityCheck enforceSingleQualAggScope = new EnforceSingleQualificationAggregateScopeCheck();

    // checks for a proper combination of qualification and compliance.
    private static final SanityCheck enforceProperQualComplianceCheck = new EnforceProperQualificationComplianceCheck();

    // checks that qualification elements are labeled as attribute
    private static final SanityCheck enforceAttributeOnlyCheck = new EnforceAttributeOnlyCheck();

    
    private static final SanityCheck enforcePositiveNumOfDays = new EnforcePositiveNumOfDays();

    // checks that qualification elements are properly labeled as period
    private static final SanityCheck enforceProperQualificationPeriodCheck = new EnforceProperQualificationPeriodCheck();

    /**
     * This list stays mutable. getDefaultSelectionChecks hands out copies, so callers can add or
     * remove entries without touching it.
     */
    private static List<SanityCheck> defaultSelectionChecks = new ArrayList<SanityCheck>();
    static {
        // By default the only selection check is the shares-implies-asset scope rule. Constraints
        // that don't want it remove it from their copy.
        defaultSelectionChecks.add(enforceScopeAssetIfUnitShares);
    }

    /**
     * Execute the sanity check on the specified <code>Workspace</code> and
     * <code>Constraint</code>. The default implementation invokes
     * checkSanity(workspace, constraint, false)
     * 
     * @param workspace
     *            the current <code>Workspace</code>
     * @param constraint
     *            the current <code>Constraint</code>
     * @throws SanityCheckException
     *             if sanity check fails
     */

    public void checkSanity(Workspace workspace, Constraint constraint)
            throws com.bravivex.portfolioprecision.optimization.SanityCheckException {
        // Passing quiet = false means the one-argument form always allows output.
        checkSanity(workspace, constraint, false);
    }

    /**
     * Execute the sanity check on the specified <code>Workspace</code> and
     * <code>Constraint</code>.
     * 
     * @param workspace
     *            the current <code>Workspace</code>
     * @param constraint
     *            the current <code>Constraint</code>
     * @param quiet
     *            no output is written if true
     * @throws SanityCheckException
     *             if sanity check fails
     */
    public abstract void checkSanity(Workspace workspace, Constraint constraint,
            boolean quiet)
            throws com.bravivex.portfolioprecision.optimization.SanityCheckException;

    /**
     * Compares two sanity checks. Sanity checks are equal if and only if their
     * classes are the same and their string representations are equal
     * 
     * @param other
     *            the second <code>SanityCheck</code>
     * 
     * @return true, if the check are the same
     */
    public boolean equals(Object other) {
        // Two checks are equal exactly when they have the same runtime class and equal toString
        // results. Because the base toString is the class name, two instances of one subclass with
        // different constructor arguments compare equal unless that subclass overrides toString.
        // List.remove and contains rely on this.
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        // StringUtils.equals treats two nulls as equal and a single null as unequal, so a toString
        // returning null does not throw here.
        return StringUtils.equals(toString(), other.toString());
    }

    /**
     * Determine the hash code. This method is overridden to be consistent with
     * {@link #equals(Object)}.
     * 
     * @return the hash code
     */
    public int hashCode() {
        // Derived from toString, like equals, so equal checks always hash alike.
        return this.toString().hashCode();
    }

    /**
     * Construct a string representation of the constraint sanity.
     * 
     * @return the string representation
     */
    public String toString() {
        // Subclasses whose instances differ by parameters must fold those parameters in here, or
        // equals and hashCode will not tell them apart.
        return this.getClass().getName();
    }

    /**
     * Instantiates a new sanity check.
     */
    protected SanityCheck() {
    }

    /**
     * Returns the enforce selection max not soft negatives allowed check.
     * See {@link #getEnforceSelectionMaxOrMinNotSoftNegativesAllowedCheck}
     */
    static final SanityCheck getEnforceSelectionMaxNotSoftNegativesAllowedCheck() {
        return enforceSelectionMaxNotSoftNegYes;
    }

    /**
     * Returns the enforce selection max not soft no negatives check.
     * See {@link #getEnforceSelectionMaxOrMinNotSoftNoNegativesCheck}
     */
    static final SanityCheck getEnforceSelectionMaxNotSoftNoNegativesCheck() {
        return enforceSelectionMaxNotSoftNegNo;
    }

    /**
     * Returns the enforce selection max or min not soft negatives allowed check.
     * 
     * @return the enforce selection max or min not soft negatives allowed check
     */
    static final SanityCheck getEnforceSelectionMaxOrMinNotSoftNegativesAllowedCheck() {
        return enforceSelectionMaxOrMinNotSoftNegYes;
    }

    /**
     * Returns the enforce selection max or min not soft no negatives check.
     * 
     * @return the enforce selection max or min not soft no negatives check
     */
    static final SanityCheck getEnforceSelectionMaxOrMinNotSoftNoNegativesCheck() {
        return enforceSelectionMaxOrMinNotSoftNegNo;
    }
    
    /**
     * Returns the bound check for grandfather bound.
     * 
     * @return the bound check for grandfather bound
     */
    static final SanityCheck getGrandfatherBoundsNotSoftCheck() {
        return enforceGrandfatherBoundsNotSoft;
    }


    /**
     * Returns the soft selection no negatives check.
     * See {@link #getSoftSelectionMinXorMaxNegativesAllowedCheck}.
     * 
     * @return the soft selection no negatives check
     */
    static final SanityCheck getSoftSelectionNoNegativesCheck() {
        return softSelectionNegNo;
    }

    /**
     * Returns the soft selection negatives allowed check.
     * See {@link #getSoftSelectionMinXorMaxNegativesAllowedCheck}.
     * 
     * @return the soft selection negatives allowed check
     */
    static final SanityCheck getSoftSelectionNegativesAllowedCheck() {
        return softSelectionNegYes;
    }

    /**
     * Returns the soft selection min xor max negatives allowed check.
     * 
     * @return the soft selection min xor max negatives allowed check
     */
    static final SanityCheck getSoftSelectionMinXorMaxNegativesAllowedCheck() {
        return softSelectionMinXorMaxNegYes;
    }

    /**
     * Returns the list of default sanity checks applied to selections.
     * 
     * @return the list of default sanity checks applied to selections
     */
    static final List<SanityCheck> getDefaultSelectionChecks() {
        return new ArrayList<SanityCheck>(defaultSelectionChecks);
    }

    // concrete dynamic members
    /**
     * Enforce bound check, optionally inclusive of the specified bound value.
     * 
     * @param property
     *            the <code>Property</code> specifying the bound
     * @param bound
     *            the bound
     * @param ismax
     *            specifies that bound should be interpreted as a maximum or
     *            minimum bound
     * @param inclusive
     *            specifies that bound endpoint is considered valid
     * 
     * @return the check
     */
    static final SanityCheck getEnforceBoundCheck(
            ConstraintProperties.Property property, double bound,
            boolean ismax, boolean inclusive) {
        // Parameterized factories return a new instance on every call. Two calls with the same
        // arguments give distinct objects whose equality depends only on equals.
        return new EnforceBoundCheck(property, bound, ismax, inclusive);
    }

    /**
     * Enforces that a constraint's values are of specific
     * <code>Unit</code>s.
     * 
     * @param units
     *            the units
     * 
     * @return the check
     */
    static final SanityCheck getEnforceUnitCheck(Unit... units) {
        return new EnforceUnitSanityCheck(units);
    }

    /**
     * Enforces that a constraint's values are of specific units and optionally
     * enforces units as not <code>null</code>.
     * 
     * @param units
     *            the units
     * @param requireNotNull
     *            if <code>true</code>, require that the constraint's values not
     *            be <code>null</code> and of the specified units; otherwise, if
     *            <code>false</code>, then only check units if the values are
     *            not <code>null</code>
     * @return the check
     */
    static final SanityCheck getEnforceNullUnitCheck(Unit[] units,
            boolean requireNotNull) {
        // With requireNotNull false, a null value passes and only non-null values are checked
        // against the units.
        return new EnforceUnitSanityCheck(units, requireNotNull);
    }

    /**
     * Returns the check that enforces that units are one of percent, currency,
     * share, or number.
     * 
     * @return the enforce units percent, currency,share, number check
     */
    static final SanityCheck getEnforceUnitsPercentCurrencyShareNumberCheck() {
        // A new array and check are built per call, so callers never share one mutable Unit array.
        return new EnforceUnitSanityCheck(new Unit[] { Unit.CURRENCY,
                Unit.PERCENT, Unit.SHARES, Unit.NUMBER });
    }

    /**
     * Returns the check that enforces that units are one of percent, currency,
     * or share.
     * 
     * @return the enforce units percent, currency, share check
     */
    static final SanityCheck getEnforceUnitsPercentCurrencyShareCheck() {
        return new EnforceUnitSanityCheck(new Unit[] { Unit.CURRENCY,
                Unit.PERCENT, Unit.SHARES });
    }

    /**
     * Enforces that a constraint's <code>Scope</code> is of asset
     * <code>Scopes</code>.
     * 
     * @return the check
     */
    static final SanityCheck getEnforceScopeAssetCheck() {
        // The flag true means the scope must be in the list. This check requires ASSET.
        return new EnforceScopeSanityCheck(new Constraint.Scope[] { Constraint.Scope.ASSET },
                true);
    }

    /**
     * Enforces no restriction on a constraint's <code>Scope</code>.
     * 
     * @return the check
     */
    static final SanityCheck getEnforceScopeAnyCheck() {
        // An empty list with the flag false excludes nothing, so every scope passes.
        return new EnforceScopeSanityCheck(new Constraint.Scope[] {}, false);
    }

    /**
     * Enforces that a constraint's <code>Scope</code> is not a asset
     * <code>Scope</code>.
     * 
     * @return the check
     */
    static final SanityCheck getEnforceScopeNotAssetCheck() {
        // Same ASSET list as the asset-scope check, but false inverts it: any scope except ASSET
        // passes.
        return new EnforceScopeSanityCheck(new Constraint.Scope[] { Constraint.Scope.ASSET },
                false);
    }

    /**
     * Enforces that a constraint has a set <code>Benchmark</code>.
     * 
     * @return the check
     */
    static final SanityCheck getEnforceBenchmarkCheck() {
        return enforceBenchmark;
    }

    /**
     * Returns the benchmark check constructed with <code>false</code>. See
     * {@link #getEnforceBenchmarkCheck()}.
     * 
     * @return the check
     */
    static final SanityCheck getEnforceBenchmarkPresentCheck() {
        return enforceBenchmarkPresent;
    }

    /**
     * Enforces that factor specific weights are within reasonable bounds.
     * 
     * @return the check
     */
    static final SanityCheck getEnforceFactorSpecificWeightCheck() {
        return enforceFactorSpecificWeight;
    }

    /**
     * Returns the check enforcing asset scope if the unit is shares.
     */
    static final SanityCheck getEnforceScopeAssetIfUnitSharesCheck() {
        return enforceScopeAssetIfUnitShares;
    }

    /**
     * Enforces that a property is not <code>null</code>.
     * 
     * @param prop
     *            the <code>Property</code> to check
     * 
     * @return the check
     */
    static final SanityCheck getEnforcePropertyNotNullCheck(
            final ConstraintProperties.Property prop) {
        return new EnforcePropertyNotNullCheck(prop);
    }

    /**
     * Returns the soft valid check.
     * See {@link #getEnforceNoSelectionSoftValidCheck()}.
     */
    static final SanityCheck getEnforceSoftValidCheck() {
        return softValidCheck;
    }

    // Checks the soft valid bounds of a constraint whose direct
    // selection elements all have soft valid bounds.
    static final SanityCheck getEnforceNoSelectionSoftValidCheck() {
        // The general getter returns the instance built with true.
        return enforceNoSelectionSoftValidNegYes;
    }

    static final SanityCheck getEnforceNoSelectionSoftValidPositiveBoundCheck() {
        // The positive-bound variant returns the instance built with false.
        return enforceNoSelectionSoftValidNegNo;
    }

    static final SanityCheck getEnforceSelectionMinThresholdCheck() {
        return enforceSelectionMinThreshold;
    }

    static final SanityCheck getEnforceSelectionMinNonnegativeWeightsCheck() {
        return enforceSelectionMinNonnegativeWeights;
    }

    static final SanityCheck getEnforceSelectionNonnegativeWeights() {
        return enforceSelectionNonnegativeWeights;
    }

    static final SanityCheck getEnforceSelectionNotEmptyCheck() {
        return enforceSelectionNotEmpty;
    }

    static final SanityCheck getEnforceSelectionNoMaxOrMin() {
        return enforceSelectionNoMaxOrMin;
    }

    static final SanityCheck getLimitIssuerCheck() {
        return limitIssuerCheck;
    }

    static final SanityCheck getEnforceShortTermLongTermCheck() {
        return enforceShortTermLongTermCheck;
    }

    static final SanityCheck getEnforceSingleQualAggScopeCheck() {
        return enforceSingleQualAggScope;
    }

    static final SanityCheck getEnforceProperQualComplianceCheck() {
        return enforceProperQualComplianceCheck;
    }

    static final SanityCheck getEnforceAttributeOnlyCheck() {
        return enforceAttributeOnlyCheck;
    }

    static final SanityCheck getEnforcePositiveNumOfDays() {
        return enforcePositiveNumOfDays;
    }

    static final SanityCheck getEnforceProperQualPeriodCheck() {
        return enforceProperQualificationPeriodCheck;
    }

}
