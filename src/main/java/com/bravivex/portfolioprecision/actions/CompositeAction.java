/*
 * Builds a composition from one source, either a group or a nested action, then adds entries for
 * the workspace's composite assets. Each composite is weighted by its exposure to the source's
 * assets. The distribution method, also exposed as a text property, decides how composites already
 * in the source are treated: REMOVE drops them, ADD keeps them as they are, and OVERRIDE
 * recomputes them.
 */
package com.bravivex.portfolioprecision.actions;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.Unit;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CompositeAction extends UnaryAction {

	private SimpleGroup.CompositeDistributionMethod cdMethod_;

	public CompositeAction(DynamicGroup owner) { 
		super(owner);
		setDistributionMethod(SimpleGroup.CompositeDistributionMethod.ADD);
	}

	@Override
	public void buildExpression() {
		super.buildExpression();
		Group g = null;
		EmptyAction expr = null;
		// Any source that is not a Group is cast to EmptyAction; another type fails here with a
		// ClassCastException.
		if (getSource() instanceof Group)
			g = (Group) getSource();
		else {
			expr = (EmptyAction) getSource();
			expr.buildExpression();
		}
		
		// Asset Contained in the Source Composition
		for (AssetValue av : (expr == null) ? g : expr) {
			
			// Skip Composite Assets when removing them
			if (cdMethod_ == SimpleGroup.CompositeDistributionMethod.REMOVE && (av.getAsset() instanceof CompositeAsset))
				continue;
			else // Everything Else
				numericCompositionMap_.put(av.getAsset(), new Double(av.getValue()));
		}
		
		// Composite Assets
		Set<Asset> assets = (expr == null) ? g.getAssets() : expr.getAssets();
		for (CompositeAsset ca : getDynamicGroup().getWorkspace().getCompositeAssets()) {
			
			double weight = 0d;
			// A composite already held by the source keeps its copied entry, or stays absent under
			// REMOVE, unless the method is OVERRIDE, which recomputes it.
			if (assets.contains(ca) && (cdMethod_ != SimpleGroup.CompositeDistributionMethod.OVERRIDE))
				continue;
			else {
				// Get assets and asset ownership from the group
				Group cg = ca.getAssetCompositionGroup();
				// The weight is the exposure-weighted sum over the source assets the composite
				// contains. For example, exposure 0.5 to A at 10 and 0.2 to B at 20 gives 5 + 4 =
				// 9. A zero weight adds no entry.
				for (AssetValue av : (expr == null) ? g : expr) {
					if (cg.containsAsset(av.getAsset()))
						weight += (ca.getAssetExposure(av.getAsset())*av.getValue());
				}
			}
				
			// Add to Map if there is any weight
			if (Unit.isNotZero(weight)) 
				numericCompositionMap_.put(ca, new Double(weight));
		}

		if (expr != null)
			expr.clearExpression();
	}

	public SimpleGroup.CompositeDistributionMethod getDistributionMethod() {
		return cdMethod_;
	}
	
	@Override
	public Map<String, String> getProperties() {
		HashMap<String, String> map = new HashMap<String, String>();
		// The key is the same one that setProperty accepts.
		map.put("distribution-method", cdMethod_.toString());
		return map;
	}

	public void setDistributionMethod(SimpleGroup.CompositeDistributionMethod method) {
		referenceCheck();
		if (method == null) throw new IllegalArgumentException("method can't be null");
		cdMethod_ = method;
		notifyDynamicGroup();
	}
	
	@Override
	public boolean setProperty(String prop, String value) {
		if ("distribution-method".equalsIgnoreCase(prop)) {
			setDistributionMethod(SimpleGroup.CompositeDistributionMethod.valueOf(value));
			return true;
		}
		return false;
	}

	@Override
	public CompositeAction makeCopy(DynamicGroup copyOwner, EmptyAction copyParent) {
		CompositeAction newAction = new CompositeAction(copyOwner);
		initCopy(newAction, copyParent); 	
		return newAction;
	}
}
