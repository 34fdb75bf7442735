package com.bravivex.portfolioprecision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravivex.portfolioprecision.examples.LibraryExample;
import com.bravivex.portfolioprecision.optimization.Rebalancing;
import com.bravivex.portfolioprecision.optimization.RebalancingBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A taxable account in the LibraryExample workspace: AAA lots L1 (100 at 30, long term) and L2 (100 at 60, bought 10
 * days ago), BBB lot L3 (500 at 30, long term), cash; prices AAA 50, BBB 40; tax rates 20% long, 40% short term.
 */
public class LibraryTaxTest {

    private static final long DAY = 86400000L;

    private Workspace ws_;
    private Account acct_;
    private Rebalancing reb_;
    private Date now_;

    @Before
    public void build() {
        ws_ = LibraryExample.buildWorkspace();
        now_ = ws_.getDate();
        Date old = new Date(now_.getTime() - 800 * DAY);
        List<HoldingLot> lots = Arrays.asList(new HoldingLot("L1", ws_.getAsset("AAA"), old, 100, 30),
                new HoldingLot("L2", ws_.getAsset("AAA"), new Date(now_.getTime() - 10 * DAY), 100, 60),
                new HoldingLot("L3", ws_.getAsset("BBB"), old, 500, 30), new HoldingLot("L4", ws_.getAsset("CASH"), old, 10000, 1));
        acct_ = new Account(ws_, "Taxable", null, now_, lots, new ArrayList<TransactionLot>());
        acct_.setTaxCode(new TaxCode(0.2, 0.4, 365, 30));
        acct_.setLotSelection(Account.LotSelection.HIFO);
        reb_ = new Rebalancing(ws_, acct_, "RebTax", null, now_);
        reb_.setStrategy(LibraryExample.defineStrategy(ws_));
    }

    @After
    public void destroy() {
        ws_.destroy();
    }

    /** The optimized lots hold every final position (purchases in new lots), and the realized gains follow from them. */
    @Test
    public void rebalancedLotsAndRealizedGains() {
        assertEquals(RebalancingBase.Status.SolutionFound, reb_.solve());
        TaxableHoldings fin = (TaxableHoldings) reb_.getSolution().getFinalHoldings();
        Group prices = ws_.getDefaultPriceGroup();
        double total = 0;
        for (Asset a : ws_.getMasterSet().getAssets()) {
            double lotShares = 0;
            for (HoldingLot hl : fin.getHoldingLots()) {
                lotShares += hl.getAsset() == a ? hl.getShares() : 0;
            }
            assertEquals(a.getIdentity(), fin.getShares(a), lotShares, 1e-6);
            total += lotShares * prices.getComposition(a);
        }
        assertEquals(40000, total, 1e-3);
        double soldA = Math.max(0, 200 - fin.getShares(ws_.getAsset("AAA")));
        double soldB = Math.max(0, 500 - fin.getShares(ws_.getAsset("BBB")));
        assertTrue(soldA + soldB > 1);
        TaxCode.TaxGainLossInfo g = acct_.getTaxCode().getRealizedGainsLosses(acct_, fin, prices, now_);
        assertEquals(20 * Math.max(0, soldA - 100) + 10 * soldB, g.getTaxLongTermGains(), 1e-6);
        assertEquals(10 * Math.min(soldA, 100), g.getTaxShortTermLosses(), 1e-6);
    }

    /** Manual trades: sales close lots in the lot-selection order; the liability nets the gains; the rules are kept. */
    @Test
    public void manualTradesCloseLotsByLotSelection() {
        PortfolioEditor pe = new PortfolioEditor();
        List<AssetValue> sell = Collections.singletonList(new AssetValue(ws_.getAsset("AAA"), 150));
        List<AssetValue> buy = Collections.singletonList(new AssetValue(ws_.getAsset("BBB"), 10));
        TaxCode tc = acct_.getTaxCode();
        Group prices = ws_.getDefaultPriceGroup();

        // HIFO: all of L2 (short-term loss 1000), then 50 of L1 (long-term gain 1000): nothing due
        TaxableHoldings hifo = (TaxableHoldings) pe.getFinalHoldings(reb_, buy, sell, null);
        assertEquals(50, hifo.getShares(ws_.getAsset("AAA")), 1e-9);
        assertEquals(510, hifo.getShares(ws_.getAsset("BBB")), 1e-9);
        TaxCode.TaxGainLossInfo g = tc.getRealizedGainsLosses(acct_, hifo, prices, now_);
        assertEquals(1000, g.getTaxLongTermGains(), 1e-9);
        assertEquals(1000, g.getTaxShortTermLosses(), 1e-9);
        assertEquals(0, tc.computeTaxLiability(g), 1e-9);

        // FIFO: all of L1 (gain 2000), then 50 of L2 (loss 500): 20% of the net 1500
        acct_.setLotSelection(Account.LotSelection.FIFO);
        g = tc.getRealizedGainsLosses(acct_, (TaxableHoldings) pe.getFinalHoldings(reb_, buy, sell, null), prices, now_);
        assertEquals(300, tc.computeTaxLiability(g), 1e-9);

        // buying back AAA after a loss sale inside the wash period, or selling more than is held
        acct_.setLotSelection(Account.LotSelection.HIFO);
        refused(pe, Collections.singletonList(new AssetValue(ws_.getAsset("AAA"), 10)), sell, "Wash rule");
        refused(pe, buy, Collections.singletonList(new AssetValue(ws_.getAsset("BBB"), 600)), "short position");
    }

    /** Lots equal within the price and share tolerance across a whole number hash alike. */
    @Test
    public void nearlyEqualLotsHashAlike() {
        Asset a = ws_.getAsset("AAA");
        HoldingLot h1 = new HoldingLot("L", a, now_, 100, 30);
        HoldingLot h2 = new HoldingLot("L", a, now_, 99.9999999, 29.9999999);
        TransactionLot t1 = new TransactionLot(a, 100, now_, 30, now_, 50);
        TransactionLot t2 = new TransactionLot(a, 99.9999999, now_, 29.9999999, now_, 50);
        assertEquals(h1, h2);
        assertEquals(h1.hashCode(), h2.hashCode());
        assertEquals(t1, t2);
        assertEquals(t1.hashCode(), t2.hashCode());
    }

    private void refused(PortfolioEditor pe, List<AssetValue> buy, List<AssetValue> sell, String message) {
        try {
            pe.getFinalHoldings(reb_, buy, sell, null);
            fail(message);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
