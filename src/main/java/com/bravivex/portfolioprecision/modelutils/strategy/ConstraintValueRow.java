package com.bravivex.portfolioprecision.modelutils.strategy;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.google.common.math.DoubleMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of constraint output for a single element. Violations are signed: negative below the
 * applied min, positive above the applied max. They are null when there is no violation.
 */
class ConstraintValueRow {

	private List<ConstraintValueRow> childs;

	/**
	 * The constrained element.
	 */
	public IdentifiableObject elem;

	/**
	 * The type of the constraintInterface e.g. LIMIT_HOLDING.
	 */
	public String type;

	/**
	 * Initial value of the assets holding.
	 */
	public Double initialValue;

	/**
	 * Final value of the assets holding.
	 */
	public Double finalValue;

	/**
	 * Multiplier column (used for multiple parts of the same asset/asset groups).
	 */
	public Double multiplier;

	/**
	 * min value of the constraint.
	 */
	public Double min;

	/**
	 * max value of the constraint.
	 */
	public Double max;

	/**
	 * assets holding.
	 */
	public double finalHolding;

	/**
	 * Unit of the values.
	 */
	public Unit unit;

	/**
	 * applied min.
	 */
	public Double appliedMin;

	/**
	 * applied max.
	 */
	public Double appliedMax;

	/**
	 * the violation column.
	 */
	public Double violation;

	/**
	 * True if it is a soft constraintInterface.
	 */
	public boolean isSoft;

	public boolean thresholdTradeConstraint;
	public boolean thresholdHoldingConstraint;

	/**
	 * Tolerance used in the base solution.
	 */
	public Double tolerance_;

	/**
	 * Prices. Required for computation of Threshold violations.
	 */
	public Group prices;

	/**
	 * @return the violation column.
	 */
	public Double getViolation() {

		// No need to carry on if finalValue is not available
		// i.e. the constraint has not yet been processed by optimizer
		if (finalValue == null) {
			return null;
		}

		double fval = finalValue.doubleValue();

        double minval = 0.0;
        double maxval = 0.0;
        double threshold = 0.0;
        double price = 0.0;
        double tolerance = 1e-6;

		// The min is checked first, so a value below the min is reported without looking at the
		// max. Differences within 1e-6 count as no violation.
		if (!thresholdTradeConstraint && !thresholdHoldingConstraint) { // a
			// possibly
			// multi-bounded
			// constraintInterface, take the
			// full violation.
			if (appliedMin != null) {
                // Example: fval 0.95 and appliedMin 1.0 give -0.05, which is returned.
                minval = fval - appliedMin;
            }
			if (minval < 0.0 && !DoubleMath.fuzzyEquals(minval, 0.0, tolerance)) {
                return new Double(minval);
			} else {
				if (appliedMax != null) {
                    maxval = fval - appliedMax;
                }
				if (maxval > 0.0 && !DoubleMath.fuzzyEquals(maxval, 0.0, tolerance)) {
                    return new Double(maxval);
				} else {
					return null;
				}
			}
		} // end of non-threshold constraintInterface

		else {
			// Thresholds... wrt asset
			if (Unit.isZero(finalHolding) || Unit.isZero(fval)) {
                return null;
            }
			if (elem instanceof Asset) {
                // The price is looked up only for Asset elements and stays 0 otherwise. For trade
                // thresholds a zero price makes the result 0, so null is returned.
                price = prices.getComposition((Asset) elem);
            }

			// Only the applied min is used as the threshold.
			if (appliedMin != null) {
                threshold = appliedMin;
            } else {
                return null;
            }

			double violation = getThresholdViolation(fval, threshold, price);
			return !DoubleMath.fuzzyEquals(violation, 0.0, tolerance) ? violation : null;
		}

	}

	private Double getThresholdViolation(double fval, double threshold, double price) {
		// Smallest of the absolute final value, the shortfall below the
		// threshold and, for trade thresholds, the absolute traded value.

		ArrayList<Double> vals = new ArrayList<>();
		// Sign is dropped. Example: fval -3 and threshold 5 give 3 and a shortfall of 2, so 2 is
		// returned. fval 7 gives a shortfall of 0.
		fval = (Math.abs(fval) - 0);
		vals.add(fval);

		double max = Collections.max(Arrays.asList(threshold - fval, 0.0));
		vals.add(max);

		if (thresholdTradeConstraint) {
			vals.add(Math.abs(finalHolding * price));
		}
		return Collections.min(vals);
	}

	/**
	 * Only soft constraints that have a stored violation get a hard violation. The stored
	 * violation shifts each bound before it is compared.
	 */
	public Double getHardViolation() {
		if (!isSoft || violation == null || finalValue == null) {
			return null;
		}

        double minval = 0.0;
        double maxval = 0.0;
        double threshold = 0.0;
		double fval = finalValue;
        double price = 0.0;
        double tolerance = 1e-6;

		if (!thresholdTradeConstraint && !thresholdHoldingConstraint) { // possibly
			// multiBounded
			// constraintInterface,
			if (appliedMin != null) {
                // Example: 0.9 - 1.0 + 0.05 = -0.05. There is no fuzzy tolerance here, so any
                // negative value counts.
                minval = fval - appliedMin + violation.doubleValue();
            }
			if (minval < 0.0) {
                return new Double(minval);
			} else {
				if (appliedMax != null) {
                    maxval = fval - appliedMax - violation.doubleValue();
                }
				if (maxval > 0) {
                    return new Double(maxval);
				} else {
					return null;
				}
			}
		} else {
			// Thresholds... wrt asset
			if (Unit.isZero(finalHolding) || Unit.isZero(fval)) {
                return null;
            }
			if (elem instanceof Asset) {
                price = prices.getComposition((Asset) elem);
            }
			if (appliedMin != null) {
                threshold = appliedMin;
			} else {
                return null;
            }
			double violation = getThresholdViolation(fval, threshold, price);
			return !DoubleMath.fuzzyEquals(violation, 0.0, tolerance) ? violation : null;
		}
	}


	public Double getMaxViolation() {
		if (appliedMax == null) {
			return null;
		}
		// finalValue must be set. appliedMin is only checked when it is set and the max is not
		// exceeded.
		double val = finalValue - appliedMax;
		if (val > 0.0) {
			return val;
		} else if (appliedMin != null) {
			val = finalValue - appliedMin;
			if (val < 0.0) {
				return val;
			}
		}
		return null;
	}

	public ConstraintValueRow(Group prices) {
        childs = new ArrayList<>();

        this.prices = prices;
	}

	public void addChild(ConstraintValueRow rv) {
		childs.add(rv);
	}

	/**
	 * Returns a fully populated {@link GenericConstraintOutputRO}.
	 *
	 * @return a fully populated RO; will not be null.
	 */
	public GenericConstraintOutputRO populateRO(String useMap) {
		Workspace ws = prices.getWorkspace();
		String name = elem.getIdentity();
		// Asset names are replaced by their first mapping only when useMap names an existing map
		// and the asset has at least one mapping. Otherwise the identity is used.
		if (elem instanceof Asset && StringUtils.isNotBlank(useMap) && ws.getAssetMap(useMap) != null) {
			AssetMap map = ws.getAssetMap(useMap);
			String[] mappings = map.getAssetMappings((Asset) elem);
			if (mappings != null && mappings.length != 0) {
                name = mappings[0];
            }
		}
		String unitStr = unit != null ? unit.toString() : null;
		// Both violation columns are computed now, from the row's current field values.
		GenericConstraintOutputRO ro = new GenericConstraintOutputRO(name, type, unitStr, initialValue,
             finalValue, appliedMin, appliedMax, getViolation(), getHardViolation());
		return ro;
	}
}
