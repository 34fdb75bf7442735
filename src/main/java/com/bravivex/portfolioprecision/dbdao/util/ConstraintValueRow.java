/*
 * Holds one constraint's report figures for an element and derives soft, hard and threshold
 * violations from them. Callers fill the public fields first; populateRO then calls getViolation
 * and getHardViolation and packs the results into a ConstraintOutputRO. Rows can nest through
 * addChild.
 */
package com.bravivex.portfolioprecision.dbdao.util;

import com.axioma.datalayer.ro.optimization.ConstraintOutputRO;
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

class ConstraintValueRow {
	public Double getViolation() {
		if (finalValue == null)
			return null;
		double val;
		double minval = 0d;
		double maxval = 0d;
		double threshold = 0d;
		double fval = finalValue;
		double price = 0d;
		double tolerance = 1E-6; // FIXME: tolerance needs to be configured
		// For ordinary constraints, a shortfall below appliedMin is returned as a negative number
		// and an excess above appliedMax as a positive one; gaps within 1e-6 of zero count as
		// none. For example, final 0.95 with min 1.0 gives -0.05.
		if(!thresholdTradeConstraint && !thresholdHoldingConstraint){
			if (appliedMin != null)
				minval = fval - appliedMin;
			if (minval < 0d && !DoubleMath.fuzzyEquals(minval, 0d, tolerance))
				return (new Double(minval));
			if (appliedMax != null)
				maxval = fval - appliedMax;
			if (maxval > 0d && !DoubleMath.fuzzyEquals(maxval, 0d, tolerance))
				return (new Double(maxval));
			else
				return null;
		}else if(!Unit.isZero(finalHolding) && !Unit.isZero(fval)){
			// Threshold constraints are checked only when both the final holding and the final
			// value are nonzero; only an Asset element gets a price from the prices group, and
			// other elements use 0.
			if(elem instanceof Asset)
				price = prices.getComposition((Asset) elem);
			
			if(appliedMin != null) {
				threshold = appliedMin;
				val = getThresholdViolation(fval, threshold, price);
				return (!DoubleMath.fuzzyEquals(val, 0d, tolerance)) ? new Double(val) : null;
			}
			return null;
		}else{
			return null;
		}
	}

	public Double getHardViolation() {
		if (!isSoft || violation == null || finalValue == null)
			return null;
		double val;
		double minval = 0d;
		double maxval = 0d;
		double threshold = 0d;
		double fval = finalValue;
		double price = 0d;
		double tolerance = 1E-6; // FIXME: tolerance needs to be configured
		if(!thresholdTradeConstraint && !thresholdHoldingConstraint){
			// The allowed soft violation is added back to the slack, so only the part beyond it
			// counts; for example, final 0.9, min 1.0 and violation 0.05 give -0.05.
			if (appliedMin != null)
				minval = fval - appliedMin + violation;
			if (minval < 0d)
				return (new Double(minval));
			if (appliedMax != null)
				maxval = fval - appliedMax - violation;
			if (maxval > 0d)
				return (new Double(maxval));
			else
				return null;
		}else if(!Unit.isZero(finalHolding) && !Unit.isZero(fval)){
			if(elem instanceof Asset)
				price = prices.getComposition((Asset) elem);
			
			if(appliedMin != null) {
				threshold = appliedMin;
				
				val = getThresholdViolation(fval, threshold, price);
				return (!DoubleMath.fuzzyEquals(val, 0d, tolerance)) ? new Double(val) : null;
			}
			return null;
		}else{
			return null;
		}
	}

	/**
	 * Checks the max bound first and then the min bound, and only when appliedMax is set; no
	 * tolerance is applied here.
	 */
	public Double getMaxViolation() {
		if (appliedMax == null)
			return null;
		double val = (finalValue - appliedMax);
		if (val > 0)
			return val;
		if (appliedMin == null)
			return null;
		val = (finalValue - appliedMin);
		if (val < 0)
			return val;
		return null;
	}
	
	private Double getThresholdViolation(double fval, double threshold, double price)
	{
		// Returns the smallest of three values: the absolute final value, the shortfall below the
		// threshold (floored at 0) and, for trade thresholds only, the absolute holding times
		// price. For example, final 0.3 with threshold 0.5 gives min(0.3, 0.2) = 0.2.
		ArrayList<Double> vals = new ArrayList<Double>();
		fval = Math.abs(fval) - 0d;
		vals.add(fval);
		double max = Collections.max(Arrays.asList(threshold-fval,0d));
		vals.add(max);
		if(thresholdTradeConstraint){
			vals.add(Math.abs(finalHolding * price));
		}
		return Collections.min(vals);
	}

	public IdentifiableObject elem;
	public String type;
	public Unit unit;
	public Double initialValue;
	public Double finalValue;
	public Double multiplier;
	public Double min;
	public Double max;
	public Double appliedMin;
	public Double appliedMax;
	public Double violation;
	public double finalHolding;
	public boolean isSoft;
	public boolean thresholdTradeConstraint;
	public boolean thresholdHoldingConstraint;
	public Double tolerance_;
	public Group prices;

	private List<ConstraintValueRow> childs = new ArrayList<ConstraintValueRow>();

	public ConstraintValueRow(Group prices)
	{
		this.prices = prices;
	}

	public void addChild(ConstraintValueRow rv) {
		childs.add(rv);
	}

	public ConstraintOutputRO populateRO(String useMap) {
		Workspace ws = prices.getWorkspace();

		String name = elem.getIdentity();
		// An Asset is reported under its first mapping in the named asset map when that map and a
		// mapping exist; otherwise its identity is kept.
		if (elem instanceof Asset && StringUtils.isNotBlank(useMap) && ws.getAssetMap(useMap) != null) {
			AssetMap map = ws.getAssetMap(useMap);
			String[] mappings = map.getAssetMappings((Asset) elem);
			if (mappings != null && mappings.length != 0)
				name = mappings[0];
		}
		String unitStr = unit != null ? unit.toString() : null;
		ConstraintOutputRO ro = new ConstraintOutputRO(name, type, unitStr, initialValue, finalValue, appliedMin, appliedMax, getViolation(), getHardViolation());
		return ro;
	}
}
