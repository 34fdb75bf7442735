package com.bravivex.portfolioprecision.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravivex.portfolioprecision.Benchmark;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Workspace;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The composite asset DAOs of composites.xml; account B holds every composite they make.
 */
public class DaoAcctCompositeTest {

    private static Workspace ws_;

    @BeforeClass
    public static void load() throws Exception {
        ws_ = DaoAcctSupport.load("composites.xml", DaoAcctSupport.params());
    }

    /** comp.csv without the unknown ZZZ; B's rebalancing values each composite at its price. */
    @Test
    public void compositeAsset() {
        Group c = assertComposite("ETF1", 1000, 3 - 1);
        assertFalse(c instanceof Benchmark);
        assertEquals(10, c.getComposition(ws_.getAsset("AAA")), 0);
        assertEquals(20, c.getComposition(ws_.getAsset("BBB")), 0);
        double value = 2 * 1000 + 10 * 120 + 1 * 300 + 3 * 100 + 4 * 200 + 500;
        assertEquals(value, DaoAcctSupport.solve(ws_, "R-B").getReferenceSize(), 1e-9);
    }

    /**
     * mcomp.csv: ETF3 holds 2 ETF2 (worth 240) and 1 BBB; ETF2 (1 AAA, 2 CCC) is 50 in AAA and 50
     * in CCC, so the 240 become 120 in each: 2.4 AAA and 4.8 CCC.
     */
    @Test
    public void multipleCompositeAssets() {
        Group c2 = assertComposite("ETF2", 120, 2);
        assertEquals(2, c2.getComposition(ws_.getAsset("CCC")), 0);
        Group c3 = assertComposite("ETF3", 300, 3);
        assertTrue(c3 instanceof Benchmark);
        assertEquals(2 * 120 * (1 * 50) / (1 * 50 + 2 * 25) / 50.0, c3.getComposition(ws_.getAsset("AAA")), 1e-9);
        assertEquals(1, c3.getComposition(ws_.getAsset("BBB")), 1e-9);
        assertEquals(2 * 120 * (2 * 25) / (1 * 50 + 2 * 25) / 25.0, c3.getComposition(ws_.getAsset("CCC")), 1e-9);
    }

    /** ACC is made of account A's holdings. */
    @Test
    public void accountComposite() {
        Group c = assertComposite("ACC", 200, 2);
        assertEquals(10, c.getComposition(ws_.getAsset("AAA")), 0);
        assertEquals(4, c.getComposition(ws_.getAsset("CCC")), 0);
    }

    /** BMC is made of the benchmark BM. */
    @Test
    public void benchmarkComposite() {
        Group c = assertComposite("BMC", 100, 2);
        assertEquals(60, c.getComposition(ws_.getAsset("AAA")), 0);
        assertEquals(40, c.getComposition(ws_.getAsset("BBB")), 0);
    }

    /**
     * @return the composition group of a composite, after checking its price and size
     */
    private static Group assertComposite(String id, double price, int assets) {
        CompositeAsset ca = (CompositeAsset) ws_.getAsset(id);
        assertEquals(price, ws_.getGroup("Prices").getComposition(ca), 0);
        Group c = ca.getAssetCompositionGroup();
        assertEquals(assets, c.getAssetCount());
        return c;
    }
}
