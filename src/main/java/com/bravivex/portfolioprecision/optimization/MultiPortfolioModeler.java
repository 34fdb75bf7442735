/*
 * Builds one optimization portfolio for a rebalancing that spans several accounts and account
 * groups, giving every account and group its own qualifier string and using the empty qualifier ""
 * for the combined position across all of them. setupFolio drives the whole build in a fixed
 * order: qualifier repository, tax settings, holdings per qualifier, combined holdings, universe,
 * benchmarks, groups, objective, constraints, then definition constraints, asset dependencies and
 * cash. Every API asset, asset set, group and benchmark is looked up or created through
 * qRepository_ keyed by workspace object and qualifier, so that repository is the shared state all
 * methods read and fill. rb_budget_size_ is reset before each owner's constraints are added and is
 * what getBudgetSize returns. After solving, getOptimizedHoldings reads the optimized shares back
 * out per qualifier.
 */
package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.AccountGroup;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.HoldingLot;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.IIdentifiableObject;
import com.bravivex.portfolioprecision.NontaxableHoldings;
import com.bravivex.portfolioprecision.SubElementSet;
import com.bravivex.portfolioprecision.TaxCode;
import com.bravivex.portfolioprecision.TaxableHoldings;
import com.bravivex.portfolioprecision.TransactionLot;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.GenericConstraint;
import com.bravivex.portfolioprecision.optimization.objectives.GenericMarketImpactTerm;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSet;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.Benchmark;
import com.bravivex.portfolioprecision2.Environment;
import com.bravivex.portfolioprecision2.GenericMarketImpactObjective;
import com.bravivex.portfolioprecision2.LotSelection;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.RelOp;
import com.bravivex.portfolioprecision2.SimpleConstraint;
import com.bravivex.portfolioprecision2.TaxHoldingLot;
import com.bravivex.portfolioprecision2.TaxInfo;
import com.bravivex.portfolioprecision2.TaxTransactionLot;
import com.bravivex.portfolioprecision2.Units;
import com.bravivex.portfolioprecision2.VariableType;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Specializes the abstract modeler by routing every asset, set, group and benchmark lookup through
 * a qualifier, so the same workspace asset exists once per account, once per account group and
 * once under "".
 */
class MultiPortfolioModeler extends AbstractPortfolioModeler {

    /**
     * Budget size of the owner whose constraints are being added: each account, then each account
     * group, then the rebalancing itself for the workspace constraints; getBudgetSize returns it.
     */
    private double rb_budget_size_;

    protected MultiPortfolioModeler(MultiRebalancing rb, Strategy strat,
            MultiRebalancingSolution solution) {
        super(rb, strat, solution);
    }

    @Override
    protected void setupFolio(Environment env) {
        // The steps below must stay in this order: qRepository_ has to exist before addHoldings
        // calls getApiAsset, and reference sizes have to be set before buildBenchmarks, because
        // getBenchmark scales weights by them.
        this.env = env;
        folio_ = new Portfolio(env, "LibraMultiFolio", rb_.getReferenceSize());
        // Starts from an empty gain/loss record and sums the initial realized gains and losses of
        // every account into it; the totals are used only when a tax code is present.
        TaxCode.TaxGainLossInfo glinfo = new TaxCode.TaxGainLossInfo();
        // get all the qualifications and setup the repository
        LinkedHashSet<String> accQualsSet = new LinkedHashSet<String>();
        // Linked sets keep the first-seen order of identities and drop duplicates, so an account
        // reached twice yields one qualifier.
        LinkedHashSet<String> accGrpQualsSet = new LinkedHashSet<String>();
        for (Account acc : ((MultiRebalancing)rb_).getAllAccounts()) {
            accQualsSet.add(acc.getIdentity());
            glinfo = TaxCode.TaxGainLossInfo.sumGainLossInfo(glinfo,
                    acc.getInitialRealizedGainsLosses());
        }
        for (AccountGroup accGrp : ((MultiRebalancing)rb_).getAccountGroups()) {
            accGrpQualsSet.add(accGrp.getIdentity());
        }
        String[] accQuals = accQualsSet.toArray(new String[0]);
        String[] accGrpQuals = accGrpQualsSet.toArray(new String[0]);
        // The repository knows the account and group qualifiers; the global qualifier "" is used
        // alongside them throughout.
        qRepository_ = new QualificationRepository(env, accQuals, accGrpQuals);
        // initial setup
        TaxInfo tInfo = folio_.getTaxInfo();
        TaxCode tc = ((MultiRebalancing)rb_).getTaxCode();
        Date rebDate = rb_.getDate();
        // Falls back from the rebalancing date to the workspace date and finally to the current
        // time, so the tax date is never null.
        if (null == rebDate) {
            rebDate = ws_.getDate();
            if (null == rebDate) {
                rebDate = new Date();
            }
        }
        Calendar rebCal = new GregorianCalendar();
        rebCal.setTime(rebDate);
        tInfo.setDate(rebCal);
        // Without a tax code only the date and lot selection are set on the tax info; rates, wash
        // days and initial gains keep whatever defaults the tax info has.
        if (null != tc) {
            tInfo.setLongTermRate(tc.getTaxRateLongTerm());
            tInfo.setShortTermRate(tc.getTaxRateShortTerm());
            tInfo.setWashDays(tc.getWashDays());
            tInfo.setShortTermDays(tc.getShortTermDays(rebDate));
            tInfo.setInitialLongTermGain(glinfo.getTaxLongTermGains());
            tInfo.setInitialShortTermGain(glinfo.getTaxShortTermGains());
            tInfo.setInitialLongTermLoss(glinfo.getTaxLongTermLosses());
            tInfo.setInitialShortTermLoss(glinfo.getTaxShortTermLosses());
        }
        tInfo.setLotSelection(LotSelection.OptimalLot);
        // get all the holdings and initialize the repository
        ArrayList<Account> al = new ArrayList<Account>();
        // Each account's holdings are added under its own qualifier, and its reference size is
        // recorded for benchmark scaling; al keeps these accounts for the combined holdings below.
        for (Account acc : ((MultiRebalancing)rb_).getAllAccounts()) {
            addHoldings(acc, acc.getIdentity());
            al.add(acc);
            qRepository_.setReferenceSize(acc.getIdentity(),
                    acc.getReferenceSize());
        }
        for (AccountGroup accGrp : ((MultiRebalancing)rb_).getAccountGroups()) {
            addHoldings(accGrp, accGrp.getIdentity());
            qRepository_.setReferenceSize(accGrp.getIdentity(),
                    accGrp.getReferenceSize());
        }
        // The global qualifier "" takes the rebalancing's total reference size.
        qRepository_.setReferenceSize("", rb_.getReferenceSize());
        // combine the holdings
        ArrayList<HoldingLot> hlots = new ArrayList<HoldingLot>();
        ArrayList<TransactionLot> tlots = new ArrayList<TransactionLot>();
        ArrayList<AssetValue> holds = new ArrayList<AssetValue>();
        for (Account h : al) {
            // Taxable rebalancings pool the lots of every account; otherwise plain asset values
            // are pooled.
            if (((MultiRebalancing)rb_).isTaxable()) {
                hlots.addAll(h.getHoldingLots());
                tlots.addAll(h.getTransactionLots());
            } else {
                holds.addAll(h.getHoldings());
            }
        }
        Holdings sumH = null;
        if (((MultiRebalancing)rb_).isTaxable()) {
            sumH = new TaxableHoldings(hlots, tlots);
        } else {
            // need to aggregate the same asset into one assetvalue
            LinkedHashMap<Asset, AssetValue> hMap = new LinkedHashMap<Asset, AssetValue>();
            for (AssetValue av : holds) {
                AssetValue origAV = hMap.get(av.getAsset());
                if (null != origAV) {
                    hMap.put(av.getAsset(), new AssetValue(av.getAsset(),
                            av.getValue() + origAV.getValue()));
                } else {
                    hMap.put(av.getAsset(), av);
                }
            }
            sumH = new NontaxableHoldings(hMap.values());
        }
        // The pooled holdings go under "", which is the only qualifier for which addHoldings
        // creates tax lots.
        addHoldings(sumH, "");
        initialHoldings_ = folio_.getInitialHoldings();
        // The initial holdings object is registered with addToRelease.
        addToRelease(initialHoldings_);
        // build the universe
        addLocalUniverse(((MultiRebalancing)rb_).getAssets(), true);
        // build the benchmarks
        buildBenchmarks(getAllAccounts(), true);
        // set non-taxable assets
        setNonTaxableAssets();
        // define the default asset sets and groups
        createMasterSets(true);
        addDefaultGroups();
        addOptions();
        // objective
        objectiveHierarchy_ = new com.bravivex.portfolioprecision2.ObjectiveHierarchy(folio_);
        addObjective(true);
        // initialize constraints
        hierarchy_ = new com.bravivex.portfolioprecision2.ConstraintHierarchy(folio_, rb_.isUseMemento());
        // Compliance constraints are added per account and then per account group, each with its
        // own identity as qualifier and compliance id, and with its own budget size in
        // rb_budget_size_.
        if (!strategy_.isIgnoreCompliance()) {
            for (Account acc : ((MultiRebalancing)rb_).getAllAccounts()) {
                // The budget size is updated for every account, including ones that are not
                // ComplianceAccount and so add no constraints.
                rb_budget_size_ = acc.getBudgetSize();
                if (acc instanceof ComplianceAccount) {
                    addConstraints(
                            ((ComplianceAccount)acc).getConstraintSubElementSet(),
                            acc.getIdentity(), acc.getIdentity(),
                            ACCOUNT_CON);
                }
            }
            for (AccountGroup accGrp : ((MultiRebalancing)rb_).getAccountGroups()) {
                rb_budget_size_ = accGrp.getBudgetSize();
                if (accGrp instanceof ComplianceAccountGroup) {
                    addConstraints(
                            ((ComplianceAccountGroup)accGrp)
                                    .getConstraintSubElementSet(),
                            accGrp.getIdentity(), accGrp.getIdentity(),
                            ACCOUNTGROUP_CON);
                }
            }
        }

        // do the workspace constraints last
        rb_budget_size_ = rb_.getBudgetSize();
        // Workspace constraints use the global "" qualifier, no compliance id and STRATEGY_CON. The
        // budget size is reset to the rebalancing's own value just before.
        addConstraints(strategy_.getConstraintSubElementSet(), "", null, STRATEGY_CON);
        // add additional referenced constraints for non-group assets
        addReferencedConstraints();
        // add asset dependencies
        updateAssetDependencies();
        // add cash assets
        addCashAssets(Sets.newHashSet(qRepository_.getAllQuals()));
    }

    /**
     * Marks as non-taxable every folio asset except the "" qualified assets outside the
     * workspace's non-taxable set, so tax is modeled only on taxable global assets. Example: folio
     * assets X under "", X under account A and Y under "", with Y non-taxable: as2 becomes {X
     * under ""}, so the non-taxable set is {X under A, Y under ""}.
     */
    private void setNonTaxableAssets() {
        AssetSet as = folio_.getAssets();
        AssetSet as2 = new AssetSet();
        // Copies the global-qualifier assets into a separate set so the folio universe set itself
        // is not changed until the final removal.
        for (com.bravivex.portfolioprecision2.Asset asset : qRepository_.getAssets("")) {
            as2.add(asset);
        }
        // remove nontaxable from the current universe
        com.bravivex.portfolioprecision.AssetSet wsASet = ((MultiRebalancing)rb_)
                .getNonTaxableAssets();
        if (null != wsASet) {
            AssetSymbolSet asyset = getAssetSymbolSet(wsASet, "");
            AssetSet nontaxset = new AssetSet(folio_, asyset);
            // The temporary non-taxable set is released right after use; as2 is released after the
            // subtraction, while as is kept and registered for release.
            as2.removeAll(nontaxset);
            nontaxset.release();
        }

        // remove from universe
        as.removeAll(as2);
        folio_.setNonTaxableAssets(as);

        // cleanup
        as2.release();
        addToRelease(as);
    }

    // add holdings to be optimized
    private void addHoldings(Holdings h, String qual) {

        // Non-taxable holdings are added for every qualifier first; the lot handling below applies
        // only to taxable rebalancings and only under the global qualifier "".
        addNonTaxableHoldings(h, qual, true);

        boolean bDebug = LOG.isDebugEnabled();
        // Two calendars are reused across all lots, one for buy dates and one for sell dates,
        // instead of allocating one per lot.
        GregorianCalendar cal0 = new GregorianCalendar();
        GregorianCalendar cal1 = new GregorianCalendar();
        // setup holding lots
        Asset lastAsset = null;
        // lastAsset caches the last looked-up workspace asset so consecutive lots of the same
        // asset reuse the API asset; the check compares references, and a change of asset just
        // triggers another lookup.
        com.bravivex.portfolioprecision2.Asset a = null;
        com.bravivex.portfolioprecision.AssetSet nontaxassets = ((MultiRebalancing)rb_).getNonTaxableAssets();
        if (((MultiRebalancing)rb_).isTaxable() && qual.equals("")) {
            // holdinglots
            for (HoldingLot hlot : h.getHoldingLots()) {
                // Lots of assets in the workspace non-taxable set get no holding lot here.
                if (null != nontaxassets
                        && nontaxassets.containsAsset(hlot.getAsset())) {
                    continue;
                }
                cal0.setTime(hlot.getBuyDate());
                if (lastAsset != hlot.getAsset()) {
                    // add=true creates the "" qualified API asset if it does not exist yet, so a
                    // lot never meets a null asset.
                    a = getApiAsset(hlot.getAsset(), qual, true);
                    lastAsset = hlot.getAsset();
                }
                a.addHoldingLot(hlot.getIdentity(), hlot.getShares(), cal0,
                        hlot.getPrice());
                if (bDebug) {
                    LOG.debug("Added holding lot of " + hlot.getShares()
                            + " for " + a.getID() + " price: " + a.getPrice());
                }
            }

            // transactionlots
            lastAsset = null;
            for (TransactionLot tlot : h.getTransactionLots()) {
                if (null != nontaxassets
                        && nontaxassets.containsAsset(tlot.getAsset())) {
                    continue;
                }
                cal0.setTime(tlot.getBuyDate());
                cal1.setTime(tlot.getSellDate());
                if (lastAsset != tlot.getAsset()) {
                    a = getApiAsset(tlot.getAsset(), qual, true);
                    lastAsset = tlot.getAsset();
                }
                a.addTransactionLot(tlot.getIdentity(), tlot.getShares(), cal0,
                        tlot.getBuyPrice(), cal1, tlot.getSellPrice());
                if (bDebug) {
                    LOG.debug("Added transaction lot of " + tlot.getShares()
                            + " for " + a.getID());
                }
            }
        }
    }

    // group handling
    private void addDefaultGroups() {
        // After the superclass defaults for all qualifiers, round-lot sizes are set on every asset
        // in use unless the strategy ignores round lots.
        super.addDefaultGroups(qRepository_.getAllQuals());
        if (!strategy_.isIgnoreRoundLots()) {
            Group rlots = rb_.getRoundLotGroup();
            int dlsize = rb_.getRoundLotSize();
            for (com.bravivex.portfolioprecision2.Asset pa : qRepository_.getWsAssetInUse()) {
                com.bravivex.portfolioprecision.Asset ma = qRepository_
                        .getWsAsset(pa);
                int lsize = 0;
                if (null != rlots) {
                    // The group composition is cast to int, which truncates, e.g. 99.9 becomes 99;
                    // an asset not in the group or with zero composition falls back to the default
                    // lot size, and when both are zero the lot size is left untouched.
                    lsize = (int)rlots.getComposition(ma);
                }
                if (lsize != 0) {
                    pa.setLotSize(lsize);
                } else if (dlsize != 0) {
                    pa.setLotSize(dlsize);
                }
            }
        }
    }

    // helper routines
    ArrayList<Account> getAllAccounts() {
        ArrayList<Account> al = new ArrayList<Account>();
        al.addAll(((MultiRebalancing)rb_).getAccounts());
        for (AccountGroup accGrp : ((MultiRebalancing)rb_).getAccountGroups()) {
            al.addAll(accGrp.getAccounts());
        }
        return al;
    }

    @Override
    protected void generateBenchmarks(Set<Group> bgroups) {
        // Each benchmark group's benchmark is fetched and then fanned out into per-qualifier
        // benchmarks.
        for (Group g : bgroups) {
            Benchmark benchmark = getBenchmark(g);
            generateBenchmarks(g, benchmark);
        }
    }

    @Override
    protected void generateBenchmarksFromAccountAssetSets(
            Set<com.bravivex.portfolioprecision.AssetSet> bgroups) {
        for (com.bravivex.portfolioprecision.AssetSet g : bgroups) {
            Benchmark benchmark = getBenchmark(g);
            generateBenchmarks(g, benchmark);
        }
    }

    /**
     * Builds, from one source benchmark, a scaled benchmark for each direct account, each account
     * group and the global qualifier, and stores each in the repository under the source identity
     * and that qualifier. Direct account benchmarks are always stored, while a group member gets
     * one only when getBenchmark finds none stored for it yet. The source benchmark is released at
     * the end, so callers must not use it afterwards.
     */
    private void generateBenchmarks(IIdentifiableObject g, Benchmark benchmark) {
        // Universe based benchmark handling
        // generate individual benchmarks for each account and account group:
        // 1) per account benchmark
        boolean scale = true;
        for (Account acc : ((MultiRebalancing)rb_).getAccounts()) {
            String[] quals = new String[] { acc.getIdentity() };
            Benchmark nb = getBenchmark(benchmark, quals, scale);
            qRepository_.putPrefDefBenchmark(g.getIdentity(), quals[0], nb);
        }
        // 2) per account group benchmark, and remaining per account benchmarks
        for (AccountGroup accGrp : ((MultiRebalancing)rb_).getAccountGroups()) {
            // A group's benchmark spans the group qualifier plus each member's, e.g. group G with
            // accounts A and B gives qualifiers {G, A, B}, and each source entry contributes one
            // entry per qualifier.
            ArrayList<String> al = new ArrayList<String>();
            al.add(accGrp.getIdentity());
            for (Account acc : accGrp.getAccounts()) {
                al.add(acc.getIdentity());
                // if not in custom, generate individual benchmark
                if (getBenchmark(g.getIdentity(), acc.getIdentity()) == null) {
                    String[] quals = new String[] { acc.getIdentity() };
                    Benchmark nb = getBenchmark(benchmark, quals, scale);
                    qRepository_.putPrefDefBenchmark(g.getIdentity(),
                            quals[0], nb);
                }
            }
            // build default account group benchmark
            String[] quals = al.toArray(new String[0]);
            Benchmark nb = getBenchmark(benchmark, quals, scale);
            qRepository_.putPrefDefBenchmark(g.getIdentity(),
                    accGrp.getIdentity(), nb);
        }
        // 3) global universe benchmark
        Benchmark nb = getBenchmark(benchmark, qRepository_.getAllQuals(),
                scale);
        qRepository_.putPrefDefBenchmark(g.getIdentity(), "", nb);
        benchmark.release();
    }

    @Override
    protected com.bravivex.portfolioprecision2.Asset getApiAsset(com.bravivex.portfolioprecision.Asset asset,
            String qual, boolean add) {
        // A null qualifier is treated as the global qualifier "".
        qual = (qual == null) ? "" : qual;
        com.bravivex.portfolioprecision2.Asset as = qRepository_.getApiAsset(asset, qual);
        // With add=false a missing asset yields null; with add=true it is created with zero values
        // in the folio and registered under the asset and qualifier so later lookups return it.
        if (add && as == null) {
            as = new com.bravivex.portfolioprecision2.Asset(folio_, getApiAssetSymbol(asset, qual), 0.0, 0.0, 0.0, 0.0,
                    asset.isHeldShortAndTaxedAsLong());
            qRepository_.putPrefDefAsset(asset, qual, as);
            LOG.debug("Created Asset " + as.getID());
        }
        return as;
    }

    @Override
    protected AssetSymbol getApiAssetSymbol(
            com.bravivex.portfolioprecision.Asset asset, String qual) {
        return qRepository_.getAssetSymbol(
                RebalancingBase.getAssetSymbol(rb_, asset), qual);
    }

    @Override
    protected AssetSymbolGroup getAssetSymbolGroup(
            com.bravivex.portfolioprecision.AssetSet g, String qual) {
        // Converts a workspace asset set into a group in which every member has weight 1.0.
        AssetSymbolSet asg = getAssetSymbolSet(g, qual);
        AssetSymbolGroup ag = new AssetSymbolGroup();
        for (AssetSymbolSet.Iterator iterator = asg.iterator(); iterator
                .hasNext();) {
            AssetSymbol asym = (AssetSymbol)iterator.next();
            ag.put(asym, 1.0);
        }
        return ag;
    }

    @Override
    protected AssetSymbolGroup getAssetSymbolGroup(
            com.bravivex.portfolioprecision.Group g, String qual) {
        // The group is translated, converted into symbols for the rebalancing, and then mapped to
        // the symbols of the given qualifier.
        g = translateGroup(g);
        AssetSymbolGroup ag = RebalancingBase.getAssetSymbolGroup(rb_, g);
        return qRepository_.getAssetSymbolGroup(ag, qual);
    }

    @Override
    protected AssetSymbolSet getAssetSymbolSet(
            com.bravivex.portfolioprecision.AssetSet g, String qual) {
        AssetSymbolSet asg = null;
        // The workspace's special sets are matched by reference: the account, long and short sets
        // are stored per qualifier, the local universe is stored once under "" and mapped to the
        // qualifier, and any other set is converted and then mapped.
        if (g == ws_.getAccountSet()) {
            asg = qRepository_.getPrefDefAssetSet(ws_.getAccountSet(), qual);
        } else if (g == ws_.getLocalUniverseSet()) {
            asg = qRepository_.getPrefDefAssetSet(ws_.getLocalUniverseSet(),
                    "");
            asg = qRepository_.getAssetSymbolSet(asg, qual);
        } else if (g == ws_.getAccountLongSet()) {
            asg = qRepository_.getPrefDefAssetSet(ws_.getAccountLongSet(), qual);
        } else if (g == ws_.getAccountShortSet()) {
            asg = qRepository_.getPrefDefAssetSet(ws_.getAccountShortSet(), qual);
        } else {
            asg = RebalancingBase.getAssetSymbolSet(rb_, g);
            asg = qRepository_.getAssetSymbolSet(asg, qual);
        }
        return asg;
    }

    @Override
    protected double getBudgetSize() {
        return rb_budget_size_;
    }

    /**
     * Copies a benchmark onto the given qualifiers: each entry's workspace asset is found by
     * symbol and added once per qualifier. With scaling, weight = entry weight times the
     * qualifier's reference size divided by the benchmark weight, e.g. 0.2 times 500000 over 1.0
     * gives 100000; without scaling the entry weight is used as is.
     */
    protected Benchmark getBenchmark(Benchmark bg, String[] quals, boolean scale) {
        Benchmark bmark = new Benchmark(folio_);
        String lubasename = "LOCAL_UNIVERSE_";

        // iterate through the benchmark assets and set values in the constraint
        for (Iterator iterator = bg.iterator(); iterator.hasNext();) {
            AssetGroup.Entry av = (AssetGroup.Entry)iterator.next();

            AssetSymbol as = av.asset.getAssetSymbol();
            com.bravivex.portfolioprecision.Asset ma = RebalancingBase
                    .findAsset(rb_, as);

            for (int i = 0; i < quals.length; i++) {
                com.bravivex.portfolioprecision2.Asset a = getApiAsset(ma, quals[i], false);
                // A qualified asset that does not exist yet is created at price 1.0 together with
                // a constraint fixing its holding at 0, named LOCAL_UNIVERSE_ plus its id, so
                // benchmark-only assets cannot be traded.
                if (null == a) {
                    a = getApiAsset(ma, quals[i], true);
                    SimpleConstraint sc = new SimpleConstraint(folio_, a,
                            RelOp.Eq, 0.0, Units.Absolute, VariableType.Holding);
                    a.setPrice(1.0);
                    sc.setName(lubasename + a.getID());
                }
                double scaleSize = qRepository_.getReferenceSize(quals[i]);
                double wt = (scale) ? av.weight * scaleSize / bg.getBenchmarkWeight() : av.weight;
                bmark.addTo(a, wt);
            }
        }
        return bmark;
    }

    Set<com.bravivex.portfolioprecision2.Asset> getQualAssetSet(String qual) {
        return qRepository_.getAssets(qual);
    }

    String[] getAccQuals() {
        return qRepository_.getAccQuals();
    }

    String[] getAllQuals() {
        return qRepository_.getAllQuals();
    }

    String[] getQuals() {
        return qRepository_.getQuals();
    }

    /**
     * Rebuilds holdings from the solved portfolio for one qualifier, dropping positions that
     * Unit.isTinyHolding reports as tiny. Tax lots are rebuilt only for the global qualifier of a
     * taxable rebalancing, matching how addHoldings created them; every other case returns share
     * amounts per workspace asset.
     */
    Holdings getOptimizedHoldings(String qual) {
        // populate the holdings based on the folio assets
        Holdings solution = null;
        boolean taxable = ((MultiRebalancing)rb_).isTaxable();
        if (taxable && qual.equals("")) {
            ArrayList<HoldingLot> hlots = new ArrayList<HoldingLot>();
            ArrayList<TransactionLot> tlots = new ArrayList<TransactionLot>();
            for (AssetSet.Iterator iterator = folio_.getAssets().iterator(); iterator
                    .hasNext();) {
                com.bravivex.portfolioprecision2.Asset asset = (com.bravivex.portfolioprecision2.Asset)iterator
                        .next();
                // The folio holds assets for all qualifiers, so each asset's qualifier is checked
                // and only those matching qual are read.
                String aqual = qRepository_.getQualifier(asset);
                if (!aqual.equals(qual)) {
                    continue;
                }
                com.bravivex.portfolioprecision.Asset as = getWorkspaceAsset(asset);
                TaxHoldingLot[] hArr = asset.getHoldingLots();
                TaxTransactionLot[] tArr = asset.getTransactionLots();
                // Either lot array may be null, which the null check inside the loop condition
                // covers; calendar dates are turned back into Date values for the workspace lots.
                for (int i = 0; null != hArr && i < hArr.length; i++) {
                    if (!Unit.isTinyHolding(hArr[i].getOptimizedShares())) {
                        hlots.add(new HoldingLot(hArr[i].getID(), as, hArr[i]
                                .getDate().getTime(), hArr[i]
                                .getOptimizedShares(), hArr[i].getPrice()));
                    }
                }
                for (int i = 0; null != tArr && i < tArr.length; i++) {
                    if (!Unit.isTinyHolding(tArr[i].getOptimizedShares())) {
                        tlots.add(new TransactionLot(tArr[i].getID(), as, tArr[i]
                                .getOptimizedShares(), tArr[i].getDate()
                                .getTime(), tArr[i].getPrice(), tArr[i]
                                .getTransactionDate().getTime(), tArr[i]
                                .getTransactionPrice()));
                    }
                }
            }
            solution = new TaxableHoldings(hlots, tlots);
        } else {
            ArrayList<AssetValue> assetvalues = new ArrayList<AssetValue>();
            for (com.bravivex.portfolioprecision2.Asset asset : qRepository_.getAssets(qual)) {
                if (!Unit.isTinyHolding(asset.getOptimizedShares())) {
                    com.bravivex.portfolioprecision.Asset as = getWorkspaceAsset(asset);
                    assetvalues.add(new AssetValue(as, asset
                            .getOptimizedShares()));
                }
            }
            solution = new NontaxableHoldings(assetvalues);
        }

        return solution;
    }

    // set asset dependencies for all accounts in an account group
    private void updateAssetDependencies() {
        // Each account group's assets depend on the same asset in its member accounts, and the
        // global assets depend on it in every account.
        for (AccountGroup accGrp : ((MultiRebalancing)rb_).getAccountGroups()) {
            String qual = accGrp.getIdentity();
            Set<com.bravivex.portfolioprecision2.Asset> qualAssets = qRepository_.getAssets(qual);
            Collection<Account> subAccounts = accGrp.getAccounts();
            updateAssetDependencies(qualAssets, subAccounts);
        }
        updateAssetDependencies(qRepository_.getAssets(""),
                ((MultiRebalancing)rb_).getAllAccounts());
    }

    private void updateAssetDependencies(Set<com.bravivex.portfolioprecision2.Asset> qualAssets,
            Collection<Account> subAccounts) {
        // For each qualified asset, the copies of its workspace asset under each sub-account
        // qualifier are collected; accounts without that asset are skipped, so the dependency set
        // may be empty.
        for (com.bravivex.portfolioprecision2.Asset as : qualAssets) {
            com.bravivex.portfolioprecision.Asset wsAs = qRepository_
                    .getWsAsset(as);
            AssetSet deps = new AssetSet();
            for (Account acc : subAccounts) {
                String accQual = acc.getIdentity();
                com.bravivex.portfolioprecision2.Asset accAs = qRepository_.getApiAsset(wsAs, accQual);
                if (null != accAs) {
                    deps.add(accAs);
                }
            }
            as.setAssetDependencies(deps);
            // The temporary set is released once it has been handed to the asset.
            deps.release();
        }
    }

    // call this after all the other constraints are added
    // updates the var objects when chaining constraints for
    // a single account via its account group
    private void addReferencedConstraints() {
        // first do it for the empty/global qual
        ArrayList<String> al = new ArrayList<String>();
        // The global assets are defined from every account, each group's assets only from that
        // group's members.
        for (Account acc : ((MultiRebalancing)rb_).getAllAccounts()) {
            al.add(acc.getIdentity());
        }
        for (com.bravivex.portfolioprecision2.Asset asset : qRepository_.getAssets("")) {
            addReferencedConstraints(asset, "", al);
        }
        // now do account groups
        for (AccountGroup accGrp : ((MultiRebalancing)rb_).getAccountGroups()) {
            al = new ArrayList<String>();
            for (Account acc : accGrp.getAccounts()) {
                al.add(acc.getIdentity());
            }
            for (com.bravivex.portfolioprecision2.Asset asset : qRepository_.getAssets(accGrp.getIdentity())) {
                addReferencedConstraints(asset, accGrp.getIdentity(), al);
            }
        }
    }

    private void addReferencedConstraints(com.bravivex.portfolioprecision2.Asset a, String qual,
            List<String> quals) {
        // Builds the definition group: each member account's copy of the asset gets weight -1.0
        // and the asset itself +1.0, so the equality constraint reads self minus the sum of
        // account holdings equals 0. Example: X under "" with accounts A and B gives X minus X
        // under A minus X under B equals 0.
        AssetSymbolGroup asg = new AssetSymbolGroup();
        com.bravivex.portfolioprecision.Asset wsas = getWorkspaceAsset(a);
        AssetSymbol as = RebalancingBase.getAssetSymbol(rb_, wsas);

        // set up the imported var objects
        for (int i = 0; i < quals.size(); i++) {
            asg.put(qRepository_.getAssetSymbol(as, quals.get(i)), -1.0);
        }
        // add self
        asg.put(a.getAssetSymbol(), 1.0);

        // add a defining constraint as lhs + rhs = 0
        SimpleConstraint simCon = new SimpleConstraint(folio_,
                toAssetGroup(asg), RelOp.Eq, 0.0, Units.Absolute);
        // Group-level definitions are named QualDef_, qualifier and asset identity; global ones
        // drop the qualifier.
        if (qual != null && !qual.equals("")) {
            simCon.setName("QualDef_" + qual + "_" + wsas.getIdentity());
        } else {
            simCon.setName("QualDef_" + wsas.getIdentity());
        }
        // The constraint is registered with the repository together with its qualifier and the
        // defined asset.
        qRepository_.setDefinitionConInfo(simCon, qual, a);
    }

    private void addConstraints(SubElementSet<Constraint> constraints,
            String qual, String complianceConstraintId, int complianceType) {
        for (Constraint c : constraints.getSubElements()) {
            // Constraints start with the owner's qualifier; only when that is "" can a generic
            // constraint's own QUALIFICATION property replace it, so account and group constraints
            // always keep their owner's qualifier.
            String cqual = qual;
            // push qual up if possible
            if (c instanceof GenericConstraint
                    && StringUtils.equals(cqual, "")) {
                if (Constraint.getSupportedProperties(c).contains(
                        ConstraintProperties.Property.QUALIFICATION)) {
                    String str = (String)c.getProperties().getProperty(
                            ConstraintProperties.Property.QUALIFICATION);
                    if (str != null) {
                        cqual = str;
                    }
                }
            }
            addConstraint(c, cqual, complianceConstraintId, complianceType);
        }
    }

    private com.bravivex.portfolioprecision.Asset getWorkspaceAsset(com.bravivex.portfolioprecision2.Asset asset) {
        return qRepository_.getWsAsset(asset);
    }

    @Override
    protected Benchmark getBenchmark(String bmId, String qual) {
        return qRepository_.getPrefDefbenchmark(bmId, qual);
    }

    @Override
    protected GenericMarketImpactObjective.AssetSetWeightPair[] getMultiAccountGenericTradeInfo(
            GenericMarketImpactTerm gmio) {
        // Builds one asset set and weight pair per asset of the impact group, in the group's asset
        // order, with the weight taken from the group composition. The array is sized from the
        // group's asset count and filled by a counter over getAssets.
        GenericMarketImpactObjective.AssetSetWeightPair[] gTradeInfo = null;
        MultiRebalancing mrb = (MultiRebalancing)rb_;
        com.bravivex.portfolioprecision.Group ggroup = gmio.getImpactGroup();
        gTradeInfo = new GenericMarketImpactObjective.AssetSetWeightPair[ggroup.getAssetCount()];
        int AssetCount = 0;
        for (com.bravivex.portfolioprecision.Asset asset : ggroup.getAssets()) {
            AssetSet assetSet = new AssetSet();
            // Each asset set is registered with addToRelease.
            addToRelease(assetSet);

            // if qualification is not specified, add qualified assets for all
            // accounts to the assetSet
            if (gmio.getQualification() == null) {
                for (Account acct : mrb.getAllAccounts()) {
                    if (qRepository_.getApiAsset(asset, acct.getIdentity()) != null) {
                        com.bravivex.portfolioprecision2.Asset a = qRepository_.getApiAsset(asset,
                                acct.getIdentity());
                        assetSet.add(a);
                    } else {
                        LOG.debug("Couldn't find Qualified Asset in the Repository: "
                                + asset.getIdentity()
                                + ".Q"
                                + acct.getIdentity());
                    }
                }
            } else { // add only the qualified asset for the associated account.
                if (qRepository_.getApiAsset(asset,
                        gmio.getQualification().getIdentity()) != null) {
                    assetSet.add(qRepository_.getApiAsset(asset, gmio
                            .getQualification().getIdentity()));
                } else {
                    LOG.debug("Couldn't find Qualified Asset in the Repository: "
                            + asset.getIdentity()
                            + ".Q"
                            + gmio.getQualification().getIdentity());
                }
            }
            GenericMarketImpactObjective.AssetSetWeightPair pair = new GenericMarketImpactObjective.AssetSetWeightPair(assetSet,
                    ggroup.getComposition(asset));
            gTradeInfo[AssetCount] = pair;
            AssetCount++;
        }
        return gTradeInfo;
    }
}
