/*
 * Makes a one-source action whose composition is the absolute value of each of its source's asset
 * compositions. For example, -3.5 becomes 3.5 and 0 stays 0.
 */
package com.bravivex.portfolioprecision.actions;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.IAssetComposition;

public class AbsoluteAction extends UnaryAction {

	public AbsoluteAction(DynamicGroup owner) {
		super(owner);
	}
	
	@Override
	public void buildExpression() {
		super.buildExpression();
		
		Object objSource = getSource();
		// A nested action has no values until it is built, so it is built here before getAssets
		// and getComposition are read from it.
		if (objSource instanceof EmptyAction)
			((EmptyAction)objSource).buildExpression();
		
		if (!(getSource() instanceof IAssetComposition))
			throw new IllegalArgumentException("Invalid source for absolute action");

		IAssetComposition source = (IAssetComposition) getSource();
		for (Asset a : source.getAssets())
			numericCompositionMap_.put(a, Math.abs(source.getComposition(a)));
		
		// The nested action's expression is cleared once its values have been copied into this
		// action's map.
		if (source instanceof EmptyAction)
			((EmptyAction)source).clearExpression();
	}

	@Override
	public AbsoluteAction makeCopy(DynamicGroup copyOwner, EmptyAction copyParent) {
		AbsoluteAction newAction = new AbsoluteAction(copyOwner);
		initCopy(newAction, copyParent); 	
		return newAction;
	}

}
