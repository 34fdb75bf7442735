package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.NontaxableHoldings;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.ScalableGroup;
import com.bravivex.portfolioprecision.SubElementSet;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision2.Asset;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.Benchmark;
import com.bravivex.portfolioprecision2.RelOp;
import com.bravivex.portfolioprecision2.SimpleConstraint;
import com.bravivex.portfolioprecision2.Units;
import com.bravivex.portfolioprecision2.VariableType;
import com.bravivex.utilities.collections.CustomTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

class MultiPeriodModeler extends AbstractPortfolioModeler {
    private LinkedHashMap<String, Period> periods;
    private MultiPeriodRebalancing mprb_;

    private Group prices = null;

    CustomTable<String, com.bravivex.portfolioprecision.Asset, Double> optimizedTransHoldings = new CustomTable<>();
    CustomTable<String, com.bravivex.portfolioprecision.Asset, Double> optimizedActiveHoldings = new CustomTable<>();

    @Override
    protected com.bravivex.portfolioprecision2.Asset getApiAsset(com.bravivex.portfolioprecision.Asset asset,
            String qual, boolean add) {
        // Returns null when the asset has no entry for this qualifier and add is false, so callers
        // passing false must check for null.
        com.bravivex.portfolioprecision2.Asset as = qRepository_.getApiAsset(asset, qual);
        if (as == null) {
            if (add) {
                as = new com.bravivex.portfolioprecision2.Asset(folio_, getApiAssetSymbol(asset, qual), 0.0, 0.0, 0.0,
                        0.0, asset.isHeldShortAndTaxedAsLong());
                // Registering the new asset makes later lookups with the same qualifier return it
                // instead of creating another.
                qRepository_.putPrefDefAsset(asset, qual, as);
                LOG.debug("Created Asset " + as.getID());
            }
        }
        return as;
    }

    @Override
    protected AssetSymbol getApiAssetSymbol(com.bravivex.portfolioprecision.Asset asset, String qual) {
        return qRepository_.getAssetSymbol(RebalancingBase.getAssetSymbol(rb_, asset), qual);
    }

    @Override
    protected AssetSymbolGroup getAssetSymbolGroup(com.bravivex.portfolioprecision.AssetSet g, String qual) {
        AssetSymbolSet asg = getAssetSymbolSet(g, qual);
        AssetSymbolGroup ag = new AssetSymbolGroup();
        for (AssetSymbolSet.Iterator iterator = asg.iterator(); iterator.hasNext();) {
            AssetSymbol asym = iterator.next();
            ag.put(asym, 1.0);
        }
        return ag;
    }

    @Override
    protected AssetSymbolGroup getAssetSymbolGroup(Group g, String period) {
        g = translateGroup(g, period);
        AssetSymbolGroup ag = RebalancingBase.getAssetSymbolGroup(rb_, g);
        AssetSymbolGroup asg = qRepository_.getAssetSymbolGroup(ag, period);
        return asg;
    }

    @Override
    protected AssetSymbolSet getAssetSymbolSet(com.bravivex.portfolioprecision.AssetSet g, String period) {
        AssetSymbolSet asg = null;
        // Workspace sets are matched by identity, not equality, so only these exact set objects
        // take the predefined paths.
        if (g == ws_.getAccountSet()) {
            asg = qRepository_.getPrefDefAssetSet(ws_.getAccountSet(), period);
        } else if (g == ws_.getLocalUniverseSet()) {
            // The local universe is stored once under the empty qualifier and then mapped to the
            // given period.
            asg = qRepository_.getPrefDefAssetSet(ws_.getLocalUniverseSet(), "");
            asg = qRepository_.getQualifiedLocalUniverseSet(asg, period);
        } else if (g == ws_.getAccountLongSet()) {
            asg = qRepository_.getPrefDefAssetSet(ws_.getAccountLongSet(), period);
        } else if (g == ws_.getAccountShortSet()) {
            asg = qRepository_.getPrefDefAssetSet(ws_.getAccountShortSet(), period);
        } else {
            asg = RebalancingBase.getAssetSymbolSet(rb_, g);
            asg = qRepository_.getAssetSymbolSet(asg, period);
        }
        return asg;
    }

    @Override
    protected double getBudgetSize() {
        return rb_.getAccount().getBudgetSize();
    }

    protected Holdings getOptimizedHoldings(String period) {
        ArrayList<AssetValue> assetvalues = new ArrayList<AssetValue>();

        // Fill out Base Holdings
        for (com.bravivex.portfolioprecision2.Asset asset : qRepository_.getAssets(period)) {
            // Tiny positions are left out of the returned holdings.
            if (Unit.isTinyHolding(asset.getOptimizedShares()) == false) {
                com.bravivex.portfolioprecision.Asset as = getWorkspaceAsset(asset);
                assetvalues.add(new AssetValue(as, asset.getOptimizedShares()));
            }
        }

        // A blank period has no transaction or active variables, so only base holdings are filled
        // in.
        if (StringUtils.isNotBlank(period) && getPeriod(period).needsTransactionVariables()) {
            // Fill out Trans Holdings (Optional)
            for (com.bravivex.portfolioprecision2.Asset transAsset : qRepository_
                    .getAssets(qRepository_.getTransactionQualification(period))) {
                com.bravivex.portfolioprecision.Asset as = getWorkspaceAsset(transAsset);
                // Each transaction asset takes its price from the price group, even when its own
                // position is tiny and not recorded.
                double price = prices.getComposition(as);
                transAsset.setPrice(price);
                if (!Unit.isTinyHolding(transAsset.getOptimizedShares())) {
                    // Stored as a value (shares times price), not as shares, keyed by period and
                    // workspace asset.
                    optimizedTransHoldings.put(period, as, transAsset.getOptimizedShares() * price);
                }
            }
        }
        if (StringUtils.isNotBlank(period) && getPeriod(period).needsActiveVariables()) {
            // Fill out Active Holdings (Optional)
            for (com.bravivex.portfolioprecision2.Asset activeAsset : qRepository_
                    .getAssets(qRepository_.getActiveQualification(period))) {
                com.bravivex.portfolioprecision.Asset as = getWorkspaceAsset(activeAsset);
                double price = prices.getComposition(as);
                activeAsset.setPrice(price);
                if (!Unit.isTinyHolding(activeAsset.getOptimizedShares())) {
                    optimizedActiveHoldings.put(period, as, activeAsset.getOptimizedShares() * price);
                }
            }
        }

        return new NontaxableHoldings(assetvalues);
    }

    /**
     * Maps rebalancing placeholders to their per-period groups. Price and round-lot groups are the
     * same for every period. Groups that are not InternalRef pass through unchanged.
     */
    private Group translateGroup(Group g, String periodName) {
        if (g instanceof InternalRef) {
            if (g == ws_.getRebalancingBenchmark()) {
                return mprb_.getBenchmark(periodName);
            } else if (g == ws_.getRebalancingAlphaGroup()) {
                return mprb_.getAlphaGroup(periodName);
            } else if (g == ws_.getRebalancingBetaGroup()) {
                return mprb_.getBetaGroup(periodName);
            } else if (g == ws_.getRebalancingPriceGroup()) {
                return mprb_.getPriceGroup();
            } else if (g == ws_.getRebalancingRoundLotGroup()) {
                return mprb_.getRoundLotGroup();
            } else {
                // Any other internal placeholder is rejected rather than used as a literal group.
                throw new IllegalArgumentException("Unsupported Internal Group " + g.getIdentity());
            }
        } else {
            return g;
        }
    }

    private void addConstraints(SubElementSet<Constraint> constraints) {
        for (Constraint c : constraints.getSubElements()) {
            if (!c.isEnabled()) {
                continue;
            }
            // Only top-level constraints are added here. Constraints held by a container are
            // skipped.
            if (Constraint.getContainer(c) != null) {
                continue;
            }
            if (c instanceof com.bravivex.portfolioprecision.optimization.constraints.LogicalOrConstraint) {
                addLogicalOrConstraint((com.bravivex.portfolioprecision.optimization.constraints.LogicalOrConstraint) c);
            } else {
                addBasicConstraint(c);
            }
        }
    }

    com.bravivex.portfolioprecision.Asset getWorkspaceAsset(com.bravivex.portfolioprecision2.Asset asset) {
        return qRepository_.getWsAsset(asset);
    }

    @Override
    protected Benchmark getBenchmark(String bmId, String period) {
        return qRepository_.getPrefDefbenchmark(bmId, period);
    }

    protected Set<com.bravivex.portfolioprecision2.Asset> getPeriodAssetSet(String periodName) {
        return qRepository_.getAssets(periodName);
    }

    protected Benchmark getBenchmark(Group g, String period) {
        Group g2 = translateGroup(g, period);
        // The unit is taken from the group as passed in, not the translated one
        boolean isShare = g.getUnit() == Unit.SHARES;
        Benchmark bmark = buildBenchmark(g2, isShare, 1.0);

        // Only a scalable group with at least one asset is rescaled to the benchmark size. An
        // empty one keeps the weight of 1.0 given to buildBenchmark.
        if (g2 instanceof ScalableGroup) {
            if (g2.getAssetCount() != 0) {
                bmark.setBenchmarkWeight(rb_.getBenchmarkSize());
            }
        }
        return bmark;
    }

    protected void generateBenchmarks(Map<ReferencedElement, String> bgroups) {
        for (Map.Entry<ReferencedElement, String> e : bgroups.entrySet()) {
            ReferencedElement g = e.getKey();
            String periodName = e.getValue();
            if (g instanceof Group) {
                Benchmark benchmark = getBenchmark((Group) g, periodName);
                // One source benchmark is copied into every period. Period number 0 is stored
                // under the empty qualifier, matching how unqualified lookups are keyed.
                for (Map.Entry<String, Period> periodEntry : periods.entrySet()) {
                    Period p = periodEntry.getValue();
                    String periodKey = periodEntry.getKey();
                    if (p.getPeriodNumber() == 0) {
                        periodKey = "";
                    }
                    Benchmark nb = getPeriodBenchmark(benchmark, periodKey);
                    qRepository_.putPrefDefBenchmark(g.getIdentity(), periodKey, nb);
                }
                // Released only after all per-period copies exist, because each copy reads its
                // entries.
                benchmark.release();
            }
        }
    }

    protected Benchmark getPeriodBenchmark(Benchmark bg, String periodName) {
        Benchmark bmark = new Benchmark(folio_);
        String lubasename = "LOCAL_UNIVERSE_";
        for (AssetGroup.Iterator iterator = bg.iterator(); iterator.hasNext();) {
            AssetGroup.Entry av = iterator.next();
            AssetSymbol as = av.asset.getAssetSymbol();
            com.bravivex.portfolioprecision.Asset ma = RebalancingBase.findAsset(rb_, as);
            // A lookup with add set to false tells whether the asset already exists in this period
            // before one is created.
            com.bravivex.portfolioprecision2.Asset a = getApiAsset(ma, periodName, false);
            if (a == null) {
                a = getApiAsset(ma, periodName, true);
                // Newly created assets get a price of 1.0.
                a.setPrice(1.0);
                // Without grandfathering, a newly created asset's holding is constrained to
                // exactly 0. The constraint is named LOCAL_UNIVERSE_ followed by the asset ID.
                if (!strategy_.isAllowGrandfathering()) {
                    SimpleConstraint sc = new SimpleConstraint(folio_, a, RelOp.Eq, 0.0, Units.Absolute,
                            VariableType.Holding);
                    sc.setName(lubasename + a.getID());
                }
            }
            // Benchmark weights are copied unchanged. Only the asset is remapped to the
            // period-qualified one.
            bmark.addTo(a, av.weight);
        }
        return bmark;
    }

    @Override
    protected void generateBenchmarks(Set<Group> bgroups) {
        // This modeler builds benchmarks only through the overload that maps groups to period
        // names.
        throw new IllegalAccessError("This method should not have been called");
    }

    @Override
    protected void generateBenchmarksFromAccountAssetSets(Set<com.bravivex.portfolioprecision.AssetSet> bgroups) {
        throw new IllegalAccessError("This method should not have been called");
    }

}
