/*
 * Tries to create each licensed element and expects the licence check to refuse it with an
 * IllegalArgumentException whose message names the feature, after which the workspace or strategy
 * lists as many elements of that kind as before.
 */
package com.bravivex.portfolioprecision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravivex.portfolioprecision.examples.LibraryExample;
import com.bravivex.portfolioprecision.optimization.MultiPeriodRebalancing;
import com.bravivex.portfolioprecision.optimization.MultiRebalancing;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.optimization.constraints.RobustConstraint;
import com.bravivex.portfolioprecision.optimization.objectives.RobustTerm;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.junit.Test;

/**
 * Multi-account and multi-period rebalancing, robust terms and constraints and risk-uncertainty models end at the
 * licence check, which refuses them; the partly built element is gone afterwards.
 */
public class LibraryLicenceTest {

    @Test
    public void licensedFeaturesEndAtTheCheck() {
        Workspace ws = LibraryExample.buildWorkspace();
        try {
            Strategy s = LibraryExample.defineStrategy(ws);
            Account acct = ws.getAccount("Acct1");
            refused("Multi_Account_Optimization", () -> new MultiRebalancing(ws, "MR", null, null), ws::getMultiRebalancings);
            refused("Multi_Period_Optimization", () -> new MultiPeriodRebalancing(ws, acct, "MP", null, null),
                    ws::getMultiPeriodRebalancings);
            refused("Axioma_Robust", () -> new RobustTerm(s, "Robust", null), s::getObjectiveTerms);
            refused("Axioma_Robust", () -> new RobustConstraint(s, "Robust", null), s::getConstraints);
            refused(License.ALPHA_FACTOR, () -> new RiskUncertaintyModel(ws), ws::getRiskUncertaintyModels);
        } finally {
            ws.destroy();
        }
    }

    /**
     * The element count is read through the supplier before and after, so a refused constructor
     * that still registered its element fails the last assertion. fail throws an AssertionError,
     * an Error rather than an Exception, so it passes through both catch clauses; any other
     * exception is wrapped with the feature as message.
     */
    private static void refused(String feature, Callable<?> create, Supplier<Collection<?>> elements) {
        int before = elements.get().size();
        try {
            create.call();
            fail(feature);
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(feature));
        } catch (Exception e) {
            throw new AssertionError(feature, e);
        }
        assertEquals(before, elements.get().size());
    }
}
