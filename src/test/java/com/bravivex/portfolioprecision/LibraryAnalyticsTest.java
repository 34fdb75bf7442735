/*
 * Checks the Analytics risk, exposure, VaR, implied-return and covariance figures on a fresh
 * two-asset, one-factor workspace against numbers worked by hand. It also checks that an account
 * group's risk follows its members, a Black-Litterman posterior, a rejected combined
 * classification and a cost model's detection of composites. The build method makes a new
 * workspace, model, account, benchmark and Analytics for each test, and destroy releases them
 * afterwards.
 */
package com.bravivex.portfolioprecision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Analytics of a 2-asset, 1-factor model against hand-computed figures. Holdings h = (1000, 2000) in currency,
 * exposures X = (1, 0.5), factor variance F = 0.04, specific risks (0.2, 0.1): Q = XFX' + D = [[0.08, 0.02], [0.02,
 * 0.02]], Qh = (120, 60), h'Qh = 240000.
 */
public class LibraryAnalyticsTest {

    /**
     * Order of the asset identities: assertValues matches expected arrays to assets by this index,
     * so every expected array lists A first and B second.
     */
    private static final String[] IDS = {"A", "B"};

    private Workspace ws_;
    private FactorRiskModel rm_;
    private Account acct_;
    private Group bench_;
    private Analytics an_;

    @Before
    public void build() {
        ws_ = new Workspace("Analytics", null, new Date());
        for (String id : IDS) {
            new SimpleAsset(ws_, id, null);
        }
        // Prices 10 and 20 turn the account's 100 shares of each asset into currency holdings h =
        // (1000, 2000), the figures every expected value is built on.
        Group prices = new SimpleGroup(ws_, "Prices", Unit.PRICE, IDS, new double[] {10, 20});
        ws_.setDefaultPriceGroup(prices);
        // One factor F with exposure row {1.0, 0.5} and factor covariance 0.04; the specific risks
        // 0.2 and 0.1 square to the diagonal D = (0.04, 0.01).
        rm_ = new FactorRiskModel(ws_, "RM", IDS, new String[] {"F"}, new double[] {0.2, 0.1},
                new double[][] {{1.0, 0.5}}, new double[][] {{0.04}});
        acct_ = new Account(ws_, "Acct", IDS, new double[] {100, 100});
        // Benchmark at 50% each; the active calls pass 3000, the account's value 1000 + 2000, so b
        // = (1500, 1500).
        bench_ = new Benchmark(ws_, "Bench", Unit.PERCENT, IDS, new double[] {50, 50});
        an_ = new Analytics(prices);
    }

    @After
    public void destroy() {
        // The Analytics is destroyed before the workspace whose groups and models it reads.
        an_.destroy();
        ws_.destroy();
    }

    /** Total, factor and specific risk, absolute and active (b = (1500, 1500), a = (-500, 500)); exposures; VaR. */
    @Test
    public void riskExposuresAndVaR() {
        assertEquals(Math.sqrt(240000), an_.computeTotalRisk(rm_, acct_), 1e-9);
        // Factor risk is sqrt((X'h)^2 F): X'h = 1000 + 0.5 * 2000 = 2000, 2000^2 * 0.04 = 160000,
        // root 400; specific variance is 0.04 * 1000^2 + 0.01 * 2000^2 = 80000.
        assertEquals(400, an_.computeFactorRisk(rm_, acct_), 1e-9);
        assertEquals(Math.sqrt(80000), an_.computeSpecificRisk(rm_, acct_), 1e-9);
        assertEquals(Math.sqrt(15000), an_.computeActiveTotalRisk(rm_, acct_, bench_, 3000), 1e-9);
        // Active figures use a = (-500, 500): exposure -500 + 0.5 * 500 = -250, factor variance
        // 62500 * 0.04 = 2500 (risk 50), specific 0.04 * 250000 + 0.01 * 250000 = 12500, total
        // 15000.
        assertEquals(50, an_.computeActiveFactorRisk(rm_, acct_, bench_, 3000), 1e-9);
        assertEquals(Math.sqrt(12500), an_.computeActiveSpecificRisk(rm_, acct_, bench_, 3000), 1e-9);
        // The model has the single factor F, so the first value of the map is its exposure.
        assertEquals(2000, an_.computeFactorExposures(rm_, acct_).values().iterator().next(), 1e-9);
        assertEquals(-250, an_.computeActiveFactorsExposures(rm_, acct_, bench_, 3000).values().iterator().next(), 1e-9);
        // 1.6448536 is the standard normal quantile for a 5% tail, rounded, hence the looser 1e-3
        // tolerance; a null benchmark with size 0 gives the absolute VaR, the next call the active
        // one.
        assertEquals(1.6448536 * Math.sqrt(240000), an_.computeValueAtRisk(rm_, acct_, null, 0, 0.05), 1e-3);
        assertEquals(1.6448536 * Math.sqrt(15000), an_.computeValueAtRisk(rm_, acct_, bench_, 3000, 0.05), 1e-3);
        // MCTR is Qh over total risk, e.g. for A 120 / sqrt(240000), about 0.245.
        assertValues(new double[] {120 / Math.sqrt(240000), 60 / Math.sqrt(240000)},
                an_.computeMCTR(rm_, acct_, ws_.getMasterSet().getAssets()));
    }

    /** Implied alpha aversion * Qh; implied beta V Qh / h'Qh (V = 3000); holdings covariances h1'Qh2. */
    @Test
    public void impliedAlphaBetaAndCovariances() {
        assertValues(new double[] {240, 120}, an_.computeImpliedAlpha(rm_, acct_, ws_.getMasterSet(), 2.0));
        // Implied beta: 3000 * 120 / 240000 = 1.5 and 3000 * 60 / 240000 = 0.75.
        assertValues(new double[] {1.5, 0.75}, an_.computeImpliedBeta(rm_, acct_, ws_.getMasterSet(), 3000));
        Account other = new Account(ws_, "Other", IDS, new double[] {200, 0});
        // Other holds 200 shares of A, (2000, 0) in currency: the cross term Qh · (2000, 0) = 120
        // * 2000 = 240000 sits in both off-diagonal cells, and its own variance is 0.08 * 2000^2 =
        // 320000.
        double[][] cov = an_.computeHoldingsCovarianceMatrix(new Holdings[] {acct_, other}, rm_);
        assertArrayEquals(new double[] {240000, 240000}, cov[0], 1e-6);
        assertArrayEquals(new double[] {240000, 320000}, cov[1], 1e-6);
    }

    /** An account group's risk follows its members: with Other removed it is Acct's risk alone. */
    @Test
    public void accountGroupRiskAfterRemovingAMember() {
        Account other = new Account(ws_, "Other", IDS, new double[] {200, 0});
        AccountGroup group = new AccountGroup(ws_);
        group.addAccount(acct_);
        group.addAccount(other);
        // Group shares of A sum over members: 100 from Acct plus 200 from Other.
        assertEquals(300, group.getShares(ws_.getAsset("A")), 0);
        group.removeAccount(other);
        assertEquals(Math.sqrt(240000), an_.computeTotalRisk(rm_, group), 1e-9);
    }

    /**
     * Market w = (1/3, 2/3), aversion 2: Pi = 2 Qw = (0.08, 0.04). One view, A returns 0.10 with confidence 1, tau
     * 0.5: Omega = 0.04, posterior Pi + tau Qp (tau p'Qp + Omega)^-1 (0.10 - 0.08) = (0.09, 0.0425).
     */
    @Test
    public void blackLitterman() {
        BlackLittermanModel blm = new BlackLittermanModel(ws_, "BL", null, rm_,
                new SimpleGroup(ws_, "Market", Unit.NUMBER, IDS, new double[] {1, 2}));
        new BlackLittermanView(blm, "V1", new SimpleGroup(ws_, "ViewA", Unit.NUMBER, new String[] {"A"}, new double[] {1}),
                0.10, 1.0, false);
        // Market weights 1 and 2 normalize to (1/3, 2/3), giving Qw = (0.04, 0.02), doubled by
        // aversion 2.
        assertValues(new double[] {0.08, 0.04}, an_.computeMarketImpliedReturns(blm, 2.0));
        assertValues(new double[] {0.09, 0.0425}, an_.computeModelAlphas(blm, 0.5, 2.0));
    }

    /** A rejected combined classification is not registered; a cost model holding a composite reports it. */
    @Test
    public void rejectedClassificationAndCompositeCostModel() {
        Metagroup mg = new Metagroup(ws_, "MG", null, ws_.getDate());
        try {
            // Level 1 is asked of a metagroup with no levels, so the constructor throws, and the
            // catch checks that nothing was left registered in the workspace.
            new CombinedClassification(ws_, "CC", null, Collections.singletonList(Pair.of(mg, 1)), null);
            fail("level 1 does not exist");
        } catch (IllegalArgumentException e) {
            assertTrue(ws_.getCombinedClassifications().isEmpty());
        }
        TransactionCostModel tcm = new TransactionCostModel(ws_, "TC", null, null, Unit.CURRENCY);
        // The composite asset wraps the benchmark; once a cost structure includes it, the model
        // must report that it holds composites.
        new CostStructure(tcm, "CS", null).includeAsset(new CompositeAsset(ws_, "C", null, bench_));
        assertTrue(tcm.containsCompositeAssets());
    }

    /**
     * Converts the values to a per-asset map, checks the count so no extra asset slips in, and
     * compares each asset's value in IDS order, using its identity as the failure message.
     */
    private void assertValues(double[] expected, Collection<AssetValue> values) {
        Map<Asset, Double> m = Analytics.convertToMap(values);
        assertEquals(expected.length, m.size());
        for (int i = 0; i < IDS.length; i++) {
            assertEquals(IDS[i], expected[i], m.get(ws_.getAsset(IDS[i])), 1e-9);
        }
    }
}
