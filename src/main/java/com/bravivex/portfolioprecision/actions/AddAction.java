/*
 * Adds two compositions asset by asset, or adds a constant to every asset of one composition.
 * Nested action sources are built before the sum and cleared after it, and the result goes into
 * numericCompositionMap_.
 */
package com.bravivex.portfolioprecision.actions;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.IAssetComposition;

import java.util.Map;

public class AddAction extends BinaryAction {
	
	public AddAction(DynamicGroup owner) {
		super(owner);
	}

	@Override
	public void buildExpression() {
		super.buildExpression();
		
		Object src1 = getSource(); 
		Object src2 = getSecondarySource();
		
		if (src1 instanceof EmptyAction)
			((EmptyAction)src1).buildExpression();
		if (src2 instanceof EmptyAction)
			((EmptyAction)src2).buildExpression();

		if (!(src1 instanceof IAssetComposition))
			throw new IllegalArgumentException("Invalid source for multiply action");
		IAssetComposition source1 = (IAssetComposition) src1;
		
		if ( !(src2 instanceof IAssetComposition) && !(src2 instanceof Double))
			throw new IllegalArgumentException("Invalid source for multiply action");

		
		// The first source seeds the map, and the second source or the constant is then added on
		// top of these entries.
		for (AssetValue av : source1)
			numericCompositionMap_.put(av.getAsset(), new Double(av.getValue()));
		

		// A constant shifts only assets present in the first source. For example, {A:2, B:5} + 1
		// gives {A:3, B:6}.
		if (src2 instanceof Double) {
			double constant = (Double)src2;
			for (Map.Entry<Asset, Double> me : numericCompositionMap_.entrySet())
				me.setValue(me.getValue() + constant);
		} else {
			IAssetComposition source2 = (IAssetComposition) src2;
			for (AssetValue av : source2) {
				// An asset missing from the first source counts as 0, so the result covers both
				// sources: {A:2} + {A:1, C:4} gives {A:3, C:4}.
				Double value1Obj = numericCompositionMap_.get(av.getAsset());
				double value1 = (value1Obj == null) ? 0d : value1Obj.doubleValue();
				double value2 = av.getValue();
				numericCompositionMap_.put(av.getAsset(), value1 + value2);
			}
		}
		
		if (src1 instanceof EmptyAction)
			((EmptyAction)src1).clearExpression();
		if (src2 instanceof EmptyAction)
			((EmptyAction)src2).clearExpression();
	}
	
	@Override
	public AddAction makeCopy(DynamicGroup copyOwner, EmptyAction copyParent) {
		AddAction newAction = new AddAction(copyOwner);
		initCopy(newAction, copyParent); 	
		return newAction;
	}

}
