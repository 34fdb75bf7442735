/*
 * Expresses an account's holdings as percentages, normalized with a group of prices. The account
 * is the primary source and the price group is the secondary source. The setters reject any other
 * kinds, and the owning dynamic group must use percent units. buildExpression passes both sources
 * to Analytics, takes the normalized holdings per asset and scales each by 100.
 */
package com.bravivex.portfolioprecision.actions;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Analytics;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.IAssetComposition;
import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.Unit;

import java.util.Set;

public class AccountAction extends BinaryAction {


	// A reference to the account is stored in the unary action
	// A reference to the price group used to normalize the account holdings is stored in the binary action
	
	public AccountAction(DynamicGroup owner) {
		super(owner);
	}
	
	@Override
	protected void validityCheck() {
		super.validityCheck();
		// Results are stored as percentages, so a dynamic group in any other unit is refused.
		if (getDynamicGroup().getUnit() != Unit.PERCENT)
			throw new IllegalArgumentException("The Unit is not valid");
	}

	@Override
	public void buildExpression() {
		super.buildExpression();
		// Until the sources are an Account and a Group, building adds no entries instead of
		// throwing.
		if (!(getSource() instanceof Account) || !(getSecondarySource() instanceof Group))
			return;
		
		Account account = (Account) getSource();
		Group priceGroup = (Group) getSecondarySource();
		
		Analytics analytics = new Analytics(priceGroup);
		// Example: a normalized holding of 0.25 for an asset is stored as 25.0.
		Set<AssetValue> percents = analytics.computeNormalizedHoldings(account, account.getReferenceSize());
		for (AssetValue av : percents) {
			numericCompositionMap_.put(av.getAsset(), new Double(av.getValue() * 100d));
		}
	}

	@Override
	public boolean isValid() {
		Account account = null;
		Group priceGroup = null;
		boolean isValid = false;
		if ((getSource() instanceof Account) && (getSecondarySource() instanceof Group)) {
			account = (Account) getSource();
			priceGroup = (Group) getSecondarySource();
		}
		// Both sources must have the right types and be valid, and the group must still hold
		// prices. The unit is checked here as well as in setSecondarySource.
		if (super.isValid() && account != null && priceGroup != null && account.isValid() && priceGroup.isValid() && priceGroup.getUnit() == Unit.PRICE)
			isValid = true;
		return isValid;
	}

	@Override
	public void setSource(ReferencedElement source) {
		if (!(source instanceof Account))
			throw new IllegalArgumentException("The source must be an Account");
		// An internal reference is accepted only when it is the workspace's rebalancing account.
		if (source instanceof InternalRef && (source != getDynamicGroup().getWorkspace().getRebalancingAccount()))
			throw new IllegalArgumentException("Can't use Account " + source.getIdentity());
		super.setSource(source);
	}

	@Override
	public void setSource(EmptyAction source) {
		// Only a bare EmptyAction placeholder passes, and it is not stored, so the current source
		// stays in place. Any EmptyAction subclass, which is a real computation, is refused.
		if (source.getClass() != EmptyAction.class)
			throw new IllegalArgumentException("The source must be an Account");
	}

	@Override
	public void setSecondarySource(double d) {
		// A constant can never serve as a price group, so this overload always throws.
		throw new UnsupportedOperationException("The secondary source must be a price group");
	}

	@Override
	public void setSecondarySource(EmptyAction source) {
		// As with the primary source, a bare placeholder is tolerated but ignored, and subclasses
		// of EmptyAction are refused.
		if (source.getClass() != EmptyAction.class)
			throw new IllegalArgumentException("The secondary source must be a price group");
	}

	@Override
	public void setSecondarySource(ReferencedElement source) {
		
		if ( !(source instanceof Group))
			throw new IllegalArgumentException("The secondary source must be a price group");
		if (!source.isValid())
			throw new IllegalArgumentException("Price Group is invalid");
		if (((IAssetComposition)source).getUnit() != Unit.PRICE)
			throw new IllegalArgumentException("Price Group Unit must be Price");
		// Internal references are refused outright for the price group. The account setter, by
		// contrast, allows the rebalancing account.
		if (source instanceof InternalRef)
			throw new IllegalArgumentException("Can't use Price Group " + source.getIdentity());
			
		super.setSecondarySource(source);
	}
	
	@Override
	public AccountAction makeCopy(DynamicGroup copyOwner, EmptyAction copyParent) {
		AccountAction newAction = new AccountAction(copyOwner);
		initCopy(newAction, copyParent);
		return newAction;
	}

}
