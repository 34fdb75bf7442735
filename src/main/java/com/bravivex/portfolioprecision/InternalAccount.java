/*
 * An Account marked InternalRef that keeps all of Account's constructors but refuses a fixed set
 * of later operations. Each override here calls unsupported(), which always throws
 * UnsupportedOperationException. As a result, the benchmark, risk model, cost model, alpha and
 * round-lot groups, sizes, holdings, lot selection, tax settings, wash rule and identity can't be
 * set through this class. Conversions to a group or a composite asset are refused in the same way,
 * so everything this object holds must be supplied at construction.
 */
package com.bravivex.portfolioprecision;

import java.util.Collection;
import java.util.Date;

public class InternalAccount extends Account implements InternalRef {

	/**
	 * Each constructor passes its arguments to Account unchanged and adds no state of its own.
	 */
	public InternalAccount(Workspace ws, Holdings h) {
		super(ws, h);
	}

	public InternalAccount(Workspace ws, String identity, String name,
			Date d, Collection<AssetValue> holdings) {
		super(ws, identity, name, d, holdings);
	}

	public InternalAccount(Workspace ws, String identity, String name,
			Date d, Collection<HoldingLot> lots, Collection<TransactionLot> tLots) {
		super(ws, identity, name, d, lots, tLots);
	}

	public InternalAccount(Workspace ws, String identity, String name,
			Date d, Holdings h, boolean isTaxable) {
		super(ws, identity, name, d, h, isTaxable);
	}

	public InternalAccount(Workspace ws, String identity, String name,
			Date d, Holdings h) {
		super(ws, identity, name, d, h);
	}

	/**
	 * Asset ids and holding amounts arrive as two separate arrays, and Account decides how they
	 * pair up.
	 */
	public InternalAccount(Workspace ws, String identity, 
			String[] assetIds, double[] holdingAmounts) {
		super(ws, identity, assetIds, holdingAmounts);
	}
	
	@Override
	public void setDisallowWashes(boolean disallowWashes) {
		unsupported();
		super.setDisallowWashes(disallowWashes);
	}

	/**
	 * Conversion to a group is refused along with mutation, whatever date, unit or normalization
	 * is requested.
	 */
	@Override
	public Group getAsGroup(String groupId, String groupDescription,
			Date goalPricingDate, Unit goalValueUnit, boolean returnNormalized) {
		unsupported();
		return super.getAsGroup(groupId, groupDescription, goalPricingDate, goalValueUnit,
				returnNormalized);
	}

	@Override
	public void setRoundLotGroup(Group roundLotGroup) {
		unsupported();
		super.setRoundLotGroup(roundLotGroup);
	}

	@Override
	public void setAlphaGroup(Group alphaGroup) {
		unsupported();
		super.setAlphaGroup(alphaGroup);
	}

	@Override
	public void setBenchmark(Group benchmark) {
		unsupported();
		super.setBenchmark(benchmark);
	}
	@Override
	public void setRiskModel(RiskModel riskModel) {
		unsupported();
		super.setRiskModel(riskModel);
	}

	@Override
	public void setTransactionCostModel(TransactionCostModel transactionCostModel) {
		unsupported();
		super.setTransactionCostModel(transactionCostModel);
	}
	
	@Override
	public void resetReferenceSize() {
		unsupported();
		super.resetReferenceSize();
	}

	@Override
	public void resetRoundLotSize() {
		unsupported();
		super.resetRoundLotSize();
	}

	@Override
	public void resetBudgetSize() {
		unsupported();
		super.resetBudgetSize();
	}


	@Override
	public void setRoundLotSize(int roundLotSize) {
		unsupported();
		super.setRoundLotSize(roundLotSize);
	}

	@Override
	public void setReferenceSize(double referenceSizeUSD) {
		unsupported();
		super.setReferenceSize(referenceSizeUSD);
	}

	@Override
	public void setBudgetSize(double budgetUSD) {
		unsupported();
		super.setBudgetSize(budgetUSD);
	}

	/**
	 * Holdings can be supplied only through a constructor, because replacing them here throws.
	 */
	@Override
	public void setHoldings(Holdings holdings) {
		unsupported();
		super.setHoldings(holdings);
	}

	@Override
	public void setLotSelection(Account.LotSelection lotType) {
		unsupported();
		super.setLotSelection(lotType);
	}

	@Override
	public void setTaxCode(TaxCode tc) {
		unsupported();
		super.setTaxCode(tc);
	}

	@Override
	public void setInitialRealizedGainsLosses(TaxCode.TaxGainLossInfo historicalGainsLosses) {
		unsupported();
		super.setInitialRealizedGainsLosses(historicalGainsLosses);
	}
	/**
	 * Renaming is refused too, so the identity given at construction can't be changed through this
	 * class.
	 */
	@Override
	public void setIdentity(String identity) {
		unsupported();
		super.setIdentity(identity);
	}
	
	@Override
	public CompositeAsset getAsCompositeAsset(String assetId,
			String assetDesc, Group priceGroup, CompositeAsset.AdjustmentType adjType,
			double scaleValue, double assetPrice) {
		unsupported();
		return super.getAsCompositeAsset(assetId, assetDesc, priceGroup, adjType,
				scaleValue, assetPrice);
	}
	/**
	 * Throws unconditionally with a message naming this class; each override above calls it as its
	 * first statement.
	 */
	private void unsupported(){
		throw 
			new UnsupportedOperationException("InternalAccount doesn't support requested operation");
	}
}
