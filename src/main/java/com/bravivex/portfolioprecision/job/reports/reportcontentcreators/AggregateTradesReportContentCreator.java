/*
 * Produces one flat trade list across several rebalancings. It starts with a header row, which
 * gets a Lot ID column when any rebalancing account is taxable. Then, for each rebalancing whose
 * solution is solved, it adds one row per asset with non-zero traded shares, in
 * IdentifiableObjectComparator order. For each such rebalancing, createContent points the account_
 * and calculator_ fields at it, the helper methods read those fields, and both are cleared
 * afterwards, so the helpers only work inside that loop. Sells from taxable final holdings are
 * split into one row per transaction lot.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.TransactionLot;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.IdentifiableObjectComparator;
import com.bravivex.portfolioprecision.job.reports.assetcollectors.TradesAssetCollector;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.ContentCalculator;
import com.bravivex.portfolioprecision.job.reports.contentcalculator.TradesContentCalculator;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.utilities.reportformatting.DataTypes;
import com.bravivex.utilities.reportformatting.ReportCell;
import com.bravivex.utilities.reportformatting.ReportRow;
import com.bravivex.utilities.reportformatting.ReportTable;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AggregateTradesReportContentCreator implements ReportContentCreator {
	public final static ReportName REPORT_NAME = new ReportName("AggregateTrades", "AggregateTrades");	
	private Set<Rebalancing> rebalancings_;
	/**
	 * Fixed at 1.5 and passed to each TradesContentCalculator built below.
	 */
	private Double riskAversion_ = 1.5d;
	private TradesContentCalculator calculator_;		
	private Account account_;
	private ReportRow headerRow_;
	private AssetMap idAssetMap_; 
	
	public AggregateTradesReportContentCreator(LinkedHashSet<Rebalancing> rebalancings, AssetMap idAssetMap) {
		rebalancings_=rebalancings;
		idAssetMap_ = idAssetMap;
	}
	
	@Override
	public ReportName getReportName() {
		return REPORT_NAME;
	}

	@Override
	public void createContent(ReportTable content) {
		headerRow_ = content.addRow();
		ReportCell rCell = new ReportCell("Symbol",DataTypes.TEXT,false,true);
		headerRow_.addHeaderCell(rCell,0);
		rCell = new ReportCell("Trade Type",DataTypes.TEXT,false,true);
		headerRow_.addHeaderCell(rCell,0);
		rCell = new ReportCell("Shares",DataTypes.TEXT,true,true);
		headerRow_.addHeaderCell(rCell,0);
		rCell = new ReportCell("Account",DataTypes.TEXT,true,true);
		headerRow_.addHeaderCell(rCell,0);
		// The header's Lot ID column is decided from the accounts, while lot rows are decided
		// below from each final holdings' isTaxable.
		if(isTaxableAccountPresent()) {
			rCell = new ReportCell("Lot ID",DataTypes.TEXT,true,true);
			headerRow_.addHeaderCell(rCell,0);
		}
		for(Rebalancing rebalancing:rebalancings_) {
			// Unsolved rebalancings add no rows and leave account_ and calculator_ untouched.
			if(rebalancing.getSolution().isSolved()){
				setAccount(rebalancing.getAccount());
				TradesAssetCollector assetsCollector = new TradesAssetCollector(rebalancing);
				setCalculator(new TradesContentCalculator(rebalancing,assetsCollector.getCollectedAssets(),riskAversion_,idAssetMap_));
				
				// A sorted copy, so the row order does not depend on the collector's order.
				List<Asset> collectedAssets = Ordering.from(new IdentifiableObjectComparator()).sortedCopy(assetsCollector.getCollectedAssets());
				for (Asset asset:collectedAssets) {
					if (showCurrentRow(asset)) {
						Holdings finHoldings = rebalancing.getSolution().getFinalHoldings();
						// Only sells ("S") in taxable holdings expand into lots; buys and
						// non-taxable sells take a single row with no lot ID.
						if(finHoldings.isTaxable() && getTradeAction(asset).equals("S")) {
							Collection<TransactionLot> lots = finHoldings.getTransactionLots(asset);
							for(TransactionLot lot : lots) {
								createLine(content, getSymbol(lot.getAsset()), getTradeAction(lot.getAsset()), getAbsoluteShares(lot), getAccount().getIdentity(),lot.getIdentity());
							}
						} else {
							createLine(content, getSymbol(asset), getTradeAction(asset), getAbsoluteShares(asset), getAccount().getIdentity(),null);
						}
					}
				}
				// Cleared so no later rebalancing reuses this calculator or account.
				setCalculator(null);
				setAccount(null);
			}
		}
	}
	
	private boolean showCurrentRow(Asset asset) {
		double tradedShares = getCalculator().getTradedShares(asset);
		// Rows whose traded shares count as zero under ContentCalculator.isZero are left out.
		return !ContentCalculator.isZero(tradedShares);
	}
	
	private void createLine(ReportTable content,String symbol,String tradeType,double shares,String  acctId,String lotId){
		ReportRow row = content.addRow();
		ReportCell rCell = new ReportCell(symbol,DataTypes.TEXT);
		row.addCell(rCell);
		rCell = new ReportCell(tradeType,DataTypes.TEXT);
		row.addCell(rCell);
		rCell = new ReportCell(shares,DataTypes.NUMBER);
		row.addCell(rCell);
		rCell = new ReportCell(acctId,DataTypes.TEXT);
		row.addCell(rCell);
		// A null or empty lotId adds no fifth cell, so non-lot rows have four cells.
		if(StringUtils.isNotEmpty(lotId)){
			rCell = new ReportCell(lotId,DataTypes.TEXT);
			row.addCell(rCell);
		}	
	}
	
	private String getSymbol(Asset asset) {
		// Reads calculator_ directly, so it works only while createContent has a calculator set.
		return calculator_.getAssetSymbol(asset);
	}

	private String getTradeAction(Asset asset) {
		return getCalculator().getAggregateTradeAction(asset);
	}
	
	/**
	 * Shares are printed unsigned: traded shares of -200 show as 200, and the direction is given
	 * by Trade Type.
	 */
	private double getAbsoluteShares(Asset asset) {
		return Math.abs(getCalculator().getTradedShares(asset));
	}
	
	private double getAbsoluteShares(TransactionLot lot) {
		return Math.abs(getCalculator().getTradedShares(lot));
	}
		
	
	@Override
	public boolean shouldCreateContent() {
		return true;
	}
	
	private void setCalculator(TradesContentCalculator calculator) {
		calculator_ = calculator;
	}
	
	private TradesContentCalculator getCalculator() {
		return calculator_;
	}

	private void setAccount(Account account) {
		account_ = account;
	}
	
	private Account getAccount() {
		return account_;
	}
	
	/**
	 * Null accounts are skipped; returns true at the first taxable account, and false for an empty
	 * set.
	 */
	private boolean isTaxableAccountPresent() {
		for(Rebalancing rebalancing:rebalancings_) {
			Account acct = rebalancing.getAccount();
			if(acct!=null && acct.isTaxable()) {
				return true;
			}
		}
		return false;
	}

}
