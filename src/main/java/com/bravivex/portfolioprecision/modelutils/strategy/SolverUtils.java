/*
 * Builds the report rows that show how each constraint of a rebalancing fared in a solution.
 * populateOutputConstraints is the entry point: it first adds a synthetic local-universe row for
 * account assets outside the strategy's local universe, then passes each strategy constraint and,
 * for compliance accounts, each wrapped compliance constraint to populateConstraintValueOutput.
 * That method turns the solver's constraint values into one parent row plus child rows for
 * individual entries, rescaling values for percent and share units and filling missing child
 * bounds from named groups or metagroups. Rows are built through ConstraintValueRow and returned
 * as GenericConstraintOutputRO, with child rows attached as selection data.
 */
package com.bravivex.portfolioprecision.modelutils.strategy;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.job.reports.reportcontentcreators.StrategySummaryContentCreator;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.ConstraintValue;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingSolution;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerExposureConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitWeightedAvgConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdHoldingConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ThresholdTradeConstraint;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class SolverUtils {

    /**
     * Returns null when the element has no constraint values, which the caller treats as nothing
     * to report; otherwise returns the parent row, with a child row for each processed value whose
     * entry is not the constraint itself. A ComplianceElement that wraps a non-Constraint gets an
     * empty value list and so also returns null.
     */
    public static GenericConstraintOutputRO populateConstraintValueOutput(
            Rebalancing reb, RebalancingSolution sol, String useMap, IdentifiableObject element) {
        List<String> stringList;
        List<String> replaceList;
        String[] strings;
        String[] replaces;
        List<ConstraintValue> vals = null;
        ConstraintProperties topcp = null;
        String type = null;
        // Reference size used to express percent-unit values as percentages and to scale the
        // tolerance: a right-hand-side tolerance of 0.001 with a reference size of 1,000,000 gives
        // a base tolerance of 1,000.
        double finalRefValue = reb.getReferenceSize();
        double baseTolerance = reb.getRightHandSideTolerance() * finalRefValue;
        Group prices = reb.getPriceGroup();

        // Replace all string naming conventions to match the model
        stringList = StrategySummaryContentCreator.getReplaceStrings();
        // The replacement list is derived one-for-one from the search list, so both arrays have
        // the equal length that replaceEach requires, pairing each search string with its
        // transformed form.
        replaceList = Lists.newLinkedList(Collections2.transform(stringList,
                StrategySummaryContentCreator.TRANSFORM_NAMES_ONLY));
        strings = Iterables.<String> toArray(Collections.unmodifiableList(stringList),
                String.class);
        replaces = Iterables.<String> toArray(Collections.unmodifiableList(replaceList),
                String.class);

        // A compliance wrapper takes its values from the wrapped constraint but its properties,
        // and so its unit and bounds, from the wrapper itself.
        if (element instanceof ComplianceElement) {

            if (((ComplianceElement) element).getElement() instanceof Constraint) {
                ComplianceElement compliance = (ComplianceElement) element;
                vals = sol.getConstraintValues((Constraint) compliance.getElement());
                topcp = compliance.getProperties();
                type = StringUtils.replaceEach(
                        compliance.getElement().getClass().getSimpleName(),
                        strings, replaces).trim();
            } else {
                vals = Collections.emptyList();
                type = StringUtils.replaceEach(
                        element.getClass().getSimpleName(), strings, replaces)
                        .trim();
            }
        } else {
            vals = sol.getConstraintValues((Constraint) element);
            topcp = ((Constraint) element).getProperties();
            type = StringUtils.replaceEach(
                    element.getClass().getSimpleName(), strings, replaces)
                    .trim();
        }

        if (vals == null || vals.size() == 0) {
            // No constraint values: nothing to report
            return null;
        }
        // A compliance wrapper is reported by the type and entries of the constraint it wraps.
        Object constraint = element instanceof ComplianceElement
                ? ((ComplianceElement) element).getElement() : element;
        // Computed once and copied onto the parent and every child row; only for these two types
        // is a child's final holding looked up.
        boolean thHoldCon = constraint instanceof ThresholdHoldingConstraint;
        boolean thTradeCon = constraint instanceof ThresholdTradeConstraint;
        // Child rows in the order their values are processed.
        Set<GenericConstraintOutputRO> luSelectionSet = new LinkedHashSet<GenericConstraintOutputRO>();

        ConstraintValueRow conrow = new ConstraintValueRow(prices);
        conrow.elem = element;
        conrow.type =  type;
        conrow.unit = topcp.getUnit();
        // Limit issuer constraints keep their upper bound under ISSUER_TOTAL_MAX rather than MAX,
        // so the parent's max is read from there.
        if (constraint instanceof LimitIssuerConstraint) {
            conrow.max = (Double) topcp
                    .getProperty(ConstraintProperties.Property.ISSUER_TOTAL_MAX);
        } else {
            conrow.max = (Double) topcp.getProperty(ConstraintProperties.Property.MAX);
        }
        conrow.min = (Double) topcp.getProperty(ConstraintProperties.Property.MIN);

        // Each value is either the constraint's own aggregate value, which fills the parent row,
        // or a value for one entry such as an asset or group, which becomes a child row.
        for (ConstraintValue cv : vals) {
            double ivalue = cv.getInitialValue();
            double fvalue = cv.getFinalValue();
            double minvalue = cv.getMinBound();
            double maxvalue = cv.getMaxBound();
            double violation = cv.getMaxViolation();
            double tolerance = baseTolerance;

            // These parent fields are overwritten on each pass, so the parent ends up with the
            // soft-bounds flag of the last value processed.
            conrow.isSoft = cv.isSoftBounds();
            conrow.thresholdHoldingConstraint = thHoldCon;
            conrow.thresholdTradeConstraint = thTradeCon;

            // Normalize
            if (conrow.unit == Unit.PERCENT) {
                // Weighted-average values are multiplied by 100, so 0.025 becomes 2.5; every other
                // percent value is divided by one hundredth of the reference size, so 50,000
                // against 1,000,000 becomes 5.
                if (constraint instanceof LimitWeightedAvgConstraint) {
                    ivalue *= 100;
                    fvalue *= 100;
                    minvalue *= 100;
                    maxvalue *= 100;
                    violation *= 100;
                    tolerance *= 100;
                } else {
                    ivalue /= (finalRefValue / 100);
                    fvalue /= (finalRefValue / 100);
                    minvalue /= (finalRefValue / 100);
                    maxvalue /= (finalRefValue / 100);
                    violation /= (finalRefValue / 100);
                    tolerance /= (finalRefValue / 100);
                }
            }
            // Compared with equals, so only the entry equal to the constraint counts as its own
            // value and every other entry becomes a child row.
            if (!cv.getEntry().equals(constraint)) {
                // Normalize
                if (conrow.unit == Unit.SHARES && cv.getEntry() instanceof Asset) {
                    // Dividing by the asset's price from the price group turns a value into a
                    // share count, e.g. 5,000 at a price of 50 becomes 100, and rescales the
                    // tolerance for that asset; a row has one unit, so at most one of the percent
                    // and share rescalings applies.
                    double pricefactor = prices.getComposition((Asset) cv
                            .getEntry());
                    ivalue /= pricefactor;
                    fvalue /= pricefactor;
                    minvalue /= pricefactor;
                    maxvalue /= pricefactor;
                    violation /= pricefactor;
                    tolerance /= pricefactor;
                }

                // The bounds should be those applied on this constraint value
                ConstraintValueRow childRow = new ConstraintValueRow(prices);
                // Final holdings are read only when the solution carries them; otherwise
                // finalHolding stays unset.
                if ((conrow.thresholdHoldingConstraint || conrow.thresholdTradeConstraint)
                        && cv.getEntry() instanceof Asset && sol.getFinalHoldings() != null) {
                    childRow.finalHolding = sol.getFinalHoldings().getShares(
                            (Asset) cv.getEntry());
                }

                if (constraint instanceof LimitIssuerHoldingConstraint) {
                    childRow.type = "Limit Holding";
                } else if (constraint instanceof LimitIssuerExposureConstraint) {
                    childRow.type = "Limit Exposure";
                }

                // Child bounds are read from this value's own properties, so each entry can show
                // different limits from the parent.
                ConstraintProperties cp = cv.getConstraintProperties();
                childRow.max = (Double) cp
                        .getProperty(ConstraintProperties.Property.MAX);
                childRow.min = (Double) cp
                        .getProperty(ConstraintProperties.Property.MIN);
                childRow.elem = cv.getEntry();

                // With no fixed max, a named group supplies it from the asset's composition, or a
                // named metagroup from the group's or metagroup's weight; the group name is
                // checked before the metagroup name.
                if (childRow.max == null) {
                    // check for max values group / metagroup
                    {
                        String gname = ((String) cp
                                .getProperty(ConstraintProperties.Property.MAX_VALUES_GROUP));
                        Object o = null;
                        if (gname != null) {
                            o = reb.getWorkspace().getGroup(gname);
                        } else {
                            gname = ((String) cp
                                    .getProperty(ConstraintProperties.Property.MAX_VALUES_METAGROUP));
                            if (gname != null) {
                                o = reb.getWorkspace().getMetagroup(gname);
                            }
                        }
                        if (o != null) {
                            double value = 0;
                            // If the named object exists but does not fit the entry's type, for
                            // example a group against a group entry, value stays 0 and the bound
                            // is reported as 0.
                            if (o instanceof Group
                                    && childRow.elem instanceof Asset) {
                                value = ((Group) o)
                                        .getComposition((Asset) childRow.elem);
                            } else if (o instanceof Metagroup) {
                                if (childRow.elem instanceof Group) {
                                    value = ((Metagroup) o)
                                            .getWeight((Group) childRow.elem);
                                } else if (childRow.elem instanceof Metagroup) {
                                    value = ((Metagroup) o)
                                            .getWeight((Metagroup) childRow.elem);
                                }
                            }
                            childRow.max = value;
                        }
                    }
                }

                // Mirrors the max lookup above using the min group and metagroup properties, with
                // the same result of 0 when the entry type does not fit.
                if (childRow.min == null) {
                    // check for min values group / metagroup
                    {
                        String gname = ((String) cp
                                .getProperty(ConstraintProperties.Property.MIN_VALUES_GROUP));
                        Object o = null;
                        if (gname != null) {
                            o = reb.getWorkspace().getGroup(gname);
                        } else {
                            gname = ((String) cp
                                    .getProperty(ConstraintProperties.Property.MIN_VALUES_METAGROUP));
                            if (gname != null) {
                                o = reb.getWorkspace().getMetagroup(gname);
                            }
                        }
                        if (o != null) {
                            double value = 0;
                            if (o instanceof Group
                                    && childRow.elem instanceof Asset) {
                                value = ((Group) o)
                                        .getComposition((Asset) childRow.elem);
                            } else if (o instanceof Metagroup) {
                                if (childRow.elem instanceof Group) {
                                    value = ((Metagroup) o)
                                            .getWeight((Group) childRow.elem);
                                } else if (childRow.elem instanceof Metagroup) {
                                    value = ((Metagroup) o)
                                            .getWeight((Metagroup) childRow.elem);
                                }
                            }
                            childRow.min = value;
                        }
                    }
                }

                // These values are already rescaled, while multiplier is the value's raw weight.
                childRow.initialValue = new Double(ivalue);
                childRow.finalValue = new Double(fvalue);
                childRow.multiplier = new Double(cv.getWeight());
                childRow.thresholdTradeConstraint = thTradeCon;
                childRow.thresholdHoldingConstraint = thHoldCon;
                childRow.tolerance_ = new Double(tolerance);
                childRow.isSoft = cv.isSoftBounds();
                // applied bounds are only set when the constraint value has them
                if (cv.hasMinBound()) {
                    childRow.appliedMin = new Double(minvalue);
                }
                if (cv.hasMaxBound()) {
                    childRow.appliedMax = new Double(maxvalue);
                }

                if (cv.hasMaxViolation()) {
                    childRow.violation = new Double(violation);
                }
                luSelectionSet.add(childRow.populateRO(useMap));
            } else {
                //add initial/final to parent
                conrow.initialValue = new Double(ivalue);
                conrow.finalValue = new Double(fvalue);
                conrow.tolerance_ = new Double(tolerance);

                if (cv.hasMinBound()) {
                    conrow.appliedMin = new Double(minvalue);
                }
                if (cv.hasMaxBound()) {
                    conrow.appliedMax = new Double(maxvalue);
                }
                if (cv.hasMaxViolation()) {
                    conrow.violation = new Double(violation);
                }

                // For any constraint other than a limit issuer constraint the loop ends at its own
                // value, so values after it are not reported; limit issuer constraints continue so
                // that entries after their own value still become child rows.
                if (!(cv.getEntry() instanceof LimitIssuerConstraint)) {
                    // remaining values are only processed for limit issuer constraints
                    break;
                }
            }
        }
        // The parent row is built only after the loop, so it carries the values and applied bounds
        // gathered above.
        GenericConstraintOutputRO con = conrow.populateRO(useMap);
        if (luSelectionSet.size() > 0) {
            con.setSelectionData(luSelectionSet);
        }
        return con;
    }

    /**
     * Returns rows in report order: the local-universe row, when present, first, then one row per
     * constraint that has values.
     */
    public static Set<GenericConstraintOutputRO> populateOutputConstraints(
            Rebalancing reb, RebalancingSolution sol, String useMap) {
        Strategy strategy = reb.getStrategy();
        Group prices = reb.getPriceGroup();
        Account account = reb.getAccount();
        SortedSet<Asset> sLu = strategy
                .getLocalUniverse().getAssets(reb);
        // Removing from a TreeSet copy leaves the account's asset collection untouched and sorts
        // the remaining assets, which sets the order of the local-universe child rows.
        SortedSet<Asset> sAcc = new TreeSet<Asset>(account.getAssets());
        sAcc.removeAll(sLu);

        Set<GenericConstraintOutputRO> constraintsRoSet = new LinkedHashSet<GenericConstraintOutputRO>();
        // Created only when the account holds assets outside the local universe, so an account
        // fully inside it gets no such row.
        if (sAcc.size() > 0) {
            //add bounds for implicit local universe row
            ConstraintValueRow luRow = new ConstraintValueRow(prices);

            // Anonymous subclass that serves only as a named element for the row.
            luRow.elem = new IdentifiableObject("Local Universe", null) {};
            luRow.unit = Unit.SHARES;
            luRow.type = "Implicit Limit Holding";
            luRow.max = new Double(0.0);
            luRow.min = new Double(0.0);
            // The parent row object is built before its children, which are attached afterwards
            // through setSelectionData.
            GenericConstraintOutputRO lu = luRow.populateRO(useMap);
            Set<GenericConstraintOutputRO> luSelectionSet = new LinkedHashSet<GenericConstraintOutputRO>();

            for (Asset nla : sAcc) {
                double shares = account.getShares(nla);
                Double min = null;
                Double max = null;
                // With grandfathering on, a current position becomes a bound: a long 200 shares
                // gets max 200, a short -50 gets min -50, and the other bound stays null; with
                // grandfathering off or no holding both bounds stay null.
                if (strategy.isAllowGrandfathering() && shares != 0) {
                    if (shares < 0.0) {
                        min = new Double(shares);
                    } else {
                        max = new Double(shares);
                    }
                }
                ConstraintValueRow conrow = new ConstraintValueRow(prices);

                conrow.multiplier = new Double(1.0);
                conrow.elem = nla;
                conrow.max = max;
                conrow.min = min;
                // Initial value is the account's current share count; the final value is set only
                // when the solution has final holdings.
                conrow.initialValue = new Double(account.getShares(nla));
                if (sol.getFinalHoldings() != null) {
                    conrow.finalValue = new Double(sol.getFinalHoldings().getShares(nla));
                }
                luSelectionSet.add(conrow.populateRO(useMap));
            }
            if (luSelectionSet.size() > 0) {
                lu.setSelectionData(luSelectionSet);
            }
            constraintsRoSet.add(lu);
        }

        // The TreeSet orders strategy constraints and compliance wrappers together by natural
        // ordering and keeps only one of any that compare as equal.
        Set<IdentifiableObject> allConstraints = new TreeSet<IdentifiableObject>(
                strategy.getConstraints());
        if (account instanceof ComplianceAccount) {
            allConstraints.addAll(getComplianceRules((ComplianceAccount) account));
        }

        for (IdentifiableObject element : allConstraints) {
            GenericConstraintOutputRO ro = populateConstraintValueOutput(reb,
                    sol, useMap, element);
            // Null results, from constraints without values, are skipped.
            if (ro != null)
                constraintsRoSet.add(ro);
        }
        return constraintsRoSet;
    }

    /**
     * Wraps each compliance constraint in a ComplianceElement, keeping the account's iteration
     * order.
     */
    private static Set<ComplianceElement> getComplianceRules(
            ComplianceAccount account) {
        Set<ComplianceElement> complianceRules = new LinkedHashSet<ComplianceElement>();
        for (Constraint subElement : account
                .getCompliance()) {
            complianceRules.add(new ComplianceElement(subElement));
        }
        return complianceRules;
    }

}
