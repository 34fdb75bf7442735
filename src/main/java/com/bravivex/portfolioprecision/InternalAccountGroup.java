/*
 * An AccountGroup marked InternalRef whose constructors pass straight to AccountGroup. Removing
 * accounts, changing sizes, models, the benchmark and the alpha or round-lot groups, and the
 * protected updateElement hook all throw UnsupportedOperationException through unsupported().
 */
package com.bravivex.portfolioprecision;

import java.util.Date;

public class InternalAccountGroup extends AccountGroup implements InternalRef {

	public InternalAccountGroup(Workspace ws) {
		super(ws);
	}

	public InternalAccountGroup(Workspace ws, String identity, String name, Date d) {
		super(ws, identity, name, d);
	}

	/**
	 * Removing accounts is refused; adding accounts is not overridden here.
	 */
	@Override
	public void removeAccount(Account account) {
		unsupported();
		super.removeAccount(account);
	}

	@Override
	public void resetBudgetSize() {
		unsupported();
		super.resetBudgetSize();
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
	public void setBudgetSize(double budgetUSD) {
		unsupported();
		super.setBudgetSize(budgetUSD);
	}

	@Override
	public void setReferenceSize(double referenceSizeUSD) {
		unsupported();
		super.setReferenceSize(referenceSizeUSD);
	}

	@Override
	public void setRiskModel(RiskModel rm) {
		unsupported();
		super.setRiskModel(rm);
	}

	@Override
	public void setRoundLotGroup(Group roundLotGroup) {
		unsupported();
		super.setRoundLotGroup(roundLotGroup);
	}

	@Override
	public void setRoundLotSize(int roundLotSize) {
		unsupported();
		super.setRoundLotSize(roundLotSize);
	}

	@Override
	public void setTransactionCostModel(TransactionCostModel tc) {
		unsupported();
		super.setTransactionCostModel(tc);
	}

	/**
	 * Even this protected hook throws, so inherited code that calls updateElement on this object
	 * fails with the same exception.
	 */
	@Override
	protected void updateElement() {
		unsupported();
		super.updateElement();
	}
	/**
	 * Throws unconditionally; every override in this class calls it first.
	 */
	private void unsupported(){
		throw 
			new UnsupportedOperationException("InternalAccountGroup doesn't support requested operation");
	}
}
