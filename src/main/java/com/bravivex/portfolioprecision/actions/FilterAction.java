/*
 * Keeps the assets of one source whose composition passes a condition: a comparison against a
 * threshold, or the highest or lowest N values. The operator and threshold are set by setters or
 * as text properties, and each change notifies the owning dynamic group. A nested action source is
 * built before filtering and cleared afterwards.
 */
package com.bravivex.portfolioprecision.actions;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.IAssetComposition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class FilterAction extends UnaryAction {

	private Operator operator_;
	private double value_;

	public FilterAction(DynamicGroup owner) {
		super(owner);
		// With these defaults the filter drops only assets whose composition is exactly zero.
		setOperator(Operator.NEQ);
		setValue(0d);
	}
	
	@Override
	public void buildExpression() {
		super.buildExpression();
		
		Object objSource = getSource();
		if (objSource instanceof EmptyAction)
			((EmptyAction)objSource).buildExpression();
		
		if (!(getSource() instanceof IAssetComposition))
			throw new IllegalArgumentException("Invalid source for filter action");

		IAssetComposition source = (IAssetComposition) getSource();
		ArrayList<AssetValue> al = new ArrayList<AssetValue>();
		for (Asset a : source.getAssets()) {
			double v = source.getComposition(a);
			boolean chkOp = false;
			// Comparisons are exact on doubles, so EQ and NEQ are sensitive to rounding; for
			// example, 0.1 + 0.2 is not equal to 0.3.
			if (operator_ == Operator.NEQ)
				chkOp = (value_ != v);
			else if (operator_ == Operator.EQ)
				chkOp = (value_ == v);
			else if (operator_ == Operator.LT)
				chkOp = (v < value_);
			else if (operator_ == Operator.LEQ)
				chkOp = (v <= value_);
			else if (operator_ == Operator.GT)
				chkOp = (v > value_);
			else if (operator_ == Operator.GEQ)
				chkOp = (v >= value_);
			else {
				// TOP AND BOTTOM will enter this statement
				al.add(new AssetValue(a, v));
			}
			if (chkOp)
				numericCompositionMap_.put(a, v);
		}
		// The candidates are sorted largest first. TOP takes the leading entries and BOTTOM takes
		// the trailing ones.
		if (operator_ == Operator.TOP || operator_ == Operator.BOTTOM) {
			Collections.sort(al, new Comparator<AssetValue>() {
				@Override
				public int compare(AssetValue a, AssetValue b) {
					return Double.compare(b.getValue(), a.getValue());
				}
			});
			int findex = 0;
			int lindex = 0;
			// The threshold is truncated to a count, so 2.9 selects 2 assets.
			int ival = (int) value_;
			
			// First Index
			if ( (operator_ != Operator.TOP) && (al.size() > ival) )
				findex = al.size() - ival;
			
			// Last Index
			if ((operator_ == Operator.BOTTOM) || (al.size() <= ival))
				lindex = al.size();
			else
				lindex = ival;
			
			// Example with sorted values [9, 7, 4, 1] and N = 2: TOP copies indices 0 to 1 (9 and
			// 7), and BOTTOM copies indices 2 to 3 (4 and 1). When N is at least the list size,
			// both copy every entry.
			for (; findex < lindex; findex++) {
				AssetValue av = al.get(findex);
				numericCompositionMap_.put(av.getAsset(), new Double(av.getValue()));
			}
		}
		al.clear();

		if (source instanceof EmptyAction)
			((EmptyAction)source).clearExpression();
	}

	public Operator getOperator() {
		return operator_;
	}

	@Override
	public Map<String, String> getProperties() {
		HashMap<String, String> map = new HashMap<String, String>();
		// These keys and texts are the ones setProperty reads back, so the returned map can be fed
		// to setProperty again.
		map.put("condition", operator_.toString());
		map.put("value", Double.toString(value_));
		return map;
	}
	
	public double getValue() {
		return value_;
	}
		
	public void setOperator(Operator operator) {
		referenceCheck();
		if (operator == null) throw new IllegalArgumentException("operator can't be null");
		operator_ = operator;
		notifyDynamicGroup();
	}
	
	@Override
	public boolean setProperty(String prop, String value) {
		if ("condition".equalsIgnoreCase(prop)) {
			// Operator.valueOf returns null for unknown text, and setOperator then throws
			// IllegalArgumentException. parseDouble throws NumberFormatException on text that is
			// not a number.
			setOperator(Operator.valueOf(value));
			return true;
		} else if ("value".equalsIgnoreCase(prop)) {
			setValue(Double.parseDouble(value));
			return true;
		}
		return false;
	}

	public void setValue(double value) {
		referenceCheck();
		value_ = value;
		notifyDynamicGroup();
	}

	@Override
	public FilterAction makeCopy(DynamicGroup copyOwner, EmptyAction copyParent) {
		FilterAction newAction = new FilterAction(copyOwner);
		initCopy(newAction, copyParent); 	
		return newAction;
	}

	/**
	 * A fixed set of operator constants compared by identity. toString gives the lowercase text
	 * used in properties.
	 */
	public static final class Operator {
		public final static Operator EQ = new Operator("eq");
		public final static Operator NEQ = new Operator("neq");
		public final static Operator LEQ = new Operator("leq");
		public final static Operator LT = new Operator("lt");
		public final static Operator GEQ = new Operator("geq");
		public final static Operator GT = new Operator("gt");
		public final static Operator TOP = new Operator("top");
		public final static Operator BOTTOM = new Operator("bottom");
		
		private final String valString_;
		
		private Operator(String val) {
			valString_ = val;
		}

		@Override
		public String toString() {
			return valString_;
		}
		
		/**
		 * Looks up the operator by its text, ignoring case, and returns null when nothing matches.
		 */
		public static Operator valueOf(String string) {
			Operator value = null;
			if (string.equalsIgnoreCase(Operator.NEQ.toString()))
				value = Operator.NEQ;
			else if (string.equalsIgnoreCase(Operator.LT.toString()))
				value = Operator.LT;
			else if (string.equalsIgnoreCase(Operator.GT.toString()))
				value = Operator.GT;
			else if (string.equalsIgnoreCase(Operator.LEQ.toString()))
				value = Operator.LEQ;
			else if (string.equalsIgnoreCase(Operator.GEQ.toString()))
				value = Operator.GEQ;
			else if (string.equalsIgnoreCase(Operator.EQ.toString()))
				value = Operator.EQ;
			else if (string.equalsIgnoreCase(Operator.TOP.toString()))
				value = Operator.TOP;
			else if (string.equalsIgnoreCase(Operator.BOTTOM.toString()))
				value = Operator.BOTTOM;
			return value;
		}
	}

}
