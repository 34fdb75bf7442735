package com.bravivex.portfolioprecision.optimization;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintTerm;
import com.bravivex.portfolioprecision.optimization.constraints.GenericConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAbsoluteHoldingTerm;
import com.bravivex.portfolioprecision.optimization.constraints.LimitBuyTerm;
import com.bravivex.portfolioprecision.optimization.constraints.LimitHoldingTerm;
import com.bravivex.portfolioprecision.optimization.constraints.LimitLongHoldingTerm;
import com.bravivex.portfolioprecision.optimization.constraints.LimitSellTerm;
import com.bravivex.portfolioprecision.optimization.constraints.LimitShortHoldingTerm;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTradeTerm;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTurnoverTerm;
import com.bravivex.portfolioprecision.optimization.objectives.CustomNetTaxGainsTerm;
import com.bravivex.portfolioprecision.optimization.objectives.ExpectedReturnTerm;
import com.bravivex.portfolioprecision.optimization.objectives.GenericMarketImpactTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearLongTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearShortTerm;
import com.bravivex.portfolioprecision.optimization.objectives.LinearTerm;
import com.bravivex.portfolioprecision.optimization.objectives.MarketImpactTerm;
import com.bravivex.portfolioprecision.optimization.objectives.RiskTerm;
import com.bravivex.portfolioprecision.optimization.objectives.TaxGainsTerm;
import com.bravivex.portfolioprecision2.ActiveRiskObjective;
import com.bravivex.portfolioprecision2.Asset;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.AssetTerm;
import com.bravivex.portfolioprecision2.Benchmark;
import com.bravivex.portfolioprecision2.ExpectedReturnObjective;
import com.bravivex.portfolioprecision2.FactorExposure;
import com.bravivex.portfolioprecision2.FactorExposureEntry;
import com.bravivex.portfolioprecision2.FactorExposureTerm;
import com.bravivex.portfolioprecision2.GenericMarketImpactObjective;
import com.bravivex.portfolioprecision2.LinearObjective;
import com.bravivex.portfolioprecision2.MarketImpactObjective;
import com.bravivex.portfolioprecision2.MarketImpactType;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.PortfolioException;
import com.bravivex.portfolioprecision2.RelOp;
import com.bravivex.portfolioprecision2.RiskModel;
import com.bravivex.portfolioprecision2.RiskObjective;
import com.bravivex.portfolioprecision2.RiskUncertaintyModel;
import com.bravivex.portfolioprecision2.Side;
import com.bravivex.portfolioprecision2.SoftConstraint;
import com.bravivex.portfolioprecision2.TaxInfo;
import com.bravivex.portfolioprecision2.TaxObjective;
import com.bravivex.portfolioprecision2.TermEntry;
import com.bravivex.portfolioprecision2.Units;
import com.bravivex.portfolioprecision2.VariableType;

import java.util.ArrayList;
import java.util.Set;
import org.apache.log4j.Logger;

/**
 * Base for the modelers that turn model-level constraints and objective terms into
 * portfolioprecision2 API objects built on folio_. Every generic constraint that is handled adds
 * one ConstraintValue to constraintValues_.
 */
abstract class AbstractPortfolioModeler
{
    protected static final Logger LOG = Logger.getLogger(AbstractPortfolioModeler.class);
    protected Workspace                         ws_;
    protected Portfolio                         folio_;
    protected AssetSymbolGroup                  accAssetGroup_;
    protected AssetSymbolSet                    luAssetSet_;
    protected QualificationRepository           qRepository_;

    protected ArrayList<ConstraintValue>        constraintValues_;


    /**
     * Each ConstraintTerm adds up to two entries, each with coefficient 1.0. One is an asset term
     * summing its assets, asset sets and non-factor groups into one weighted group. The other is a
     * factor exposure term for risk-factor groups. The min/max bounds are then applied to the sum
     * of all entries.
     */
    protected void addGenericConstraint(GenericConstraint c, String qual)
    {
        ArrayList<TermEntry> termgroups = new ArrayList<>();
        for (ConstraintTerm ct : c.getConstraintTerms())
        {
            AssetSymbolGroup agroup = new AssetSymbolGroup();
            addToRelease(agroup);
            for (com.bravivex.portfolioprecision.Asset ma : ct.getAssets())
            {
                agroup.addTo(getApiAssetSymbol(ma, qual), ct.getAssetWeight(ma));
            }
            for (AssetSet aset : ct.getAssetSets())
            {
                addGroupXweight(agroup, getAssetSymbolGroup(aset, qual), ct.getAssetSetWeight(aset));
            }

            // These are parallel lists: entry i of wtList is the weight of group i in grList, so
            // both must always be appended together.
            ArrayList<com.bravivex.portfolioprecision.Group> grList = new ArrayList<com.bravivex.portfolioprecision.Group>();
            ArrayList<Double> wtList = new ArrayList<Double>();

            for (Group g : ct.getGroups())
            {
                grList.add(g);
                wtList.add(new Double(ct.getGroupWeight(g)));
            }

            for (Metagroup rawM : ct.getMetagroups())
            {
                // Each metagroup is translated first. Its member groups then take the weight the
                // translated metagroup gives them.
                Metagroup m = translateMetagroup(rawM);
                for (Group g : m.getGroups())
                {
                    grList.add(g);
                    wtList.add(new Double(m.getWeight(g)));
                }
            }

            ArrayList<FactorExposureEntry> fees = new ArrayList<>();

            // Only terms that are LimitHoldingTerm or LimitTradeTerm instances turn risk-factor
            // groups into factor exposures. For every other term a RiskfactorGroup is expanded
            // into its assets like any plain group.
            boolean isFE = (ct instanceof LimitHoldingTerm) || (ct instanceof LimitTradeTerm);

            for (int i = 0; i < grList.size(); i++)
            {
                Group g = grList.get(i);
                double wt = wtList.get(i).doubleValue();

                if (isFE && (g instanceof RiskfactorGroup))
                {
                    FactorExposure fe = getFactorExposure((RiskfactorGroup) g, qual);
                    FactorExposureEntry fee = new FactorExposureEntry(fe, wt);
                    fees.add(fee);
                }
                else
                    addGroupXweight(agroup, getAssetSymbolGroup(g, qual), wt);
            }

            // Turnover and absolute-holding limits bound the absolute value of the variable, not
            // its signed value.
            boolean isAbsolute = ((ct instanceof LimitTurnoverTerm) || (ct instanceof LimitAbsoluteHoldingTerm));
            boolean isBenchmark = (ct.getBenchmark() != null);
            Side side = Side.All;

            VariableType vtype = VariableType.Holding;

            // Long-holding and buy terms count only the positive side, and short-holding and sell
            // terms only the negative side. All other terms use both sides.
            if ((ct instanceof LimitLongHoldingTerm) || (ct instanceof LimitBuyTerm))
            {
                side = Side.Positive;
            }
            else if ((ct instanceof LimitShortHoldingTerm) || (ct instanceof LimitSellTerm))
            {
                side = Side.Negative;
            }

            // Transaction variables take precedence over the benchmark. A buy, sell, trade or
            // turnover term with a benchmark still uses Transaction, though the benchmark is still
            // passed to the term. Only the remaining holding terms switch to ActiveHolding.
            if ((ct instanceof LimitBuyTerm) || (ct instanceof LimitSellTerm) || (ct instanceof LimitTradeTerm) || (ct instanceof LimitTurnoverTerm))
            {
                vtype = VariableType.Transaction;
            }
            else if (isBenchmark)
            {
                vtype = VariableType.ActiveHolding;
            }

            // An empty weighted group adds no asset term. A term made only of risk-factor groups
            // therefore contributes just its factor exposure term.
            if (agroup.size() > 0)
            {
                AssetGroup ag = toAssetGroup(agroup);

                AssetTerm at = null;

                if (isBenchmark)
                {
                    Benchmark b = getBenchmark(ct.getBenchmark().getIdentity(), qual);
                    at = new AssetTerm(folio_, ag, vtype, b, side, isAbsolute);
                }
                else
                {
                    at = new AssetTerm(folio_, ag, vtype, side, isAbsolute);
                }

                termgroups.add(new TermEntry(at, 1.0));

            }

            if (fees.size() > 0)
            {
                FactorExposureEntry[] fen = fees.toArray(new FactorExposureEntry[0]);

                FactorExposureTerm fet = null;

                if (isBenchmark)
                {
                    Benchmark b = getBenchmark(ct.getBenchmark().getIdentity(), qual);
                    fet = new FactorExposureTerm(folio_, fen, vtype, b);
                }
                else
                    fet = new FactorExposureTerm(folio_, fen, vtype);
                termgroups.add(new TermEntry(fet, 1.0));
            }
        }

        TermEntry[] entry = termgroups.toArray(new TermEntry[0]);

        com.bravivex.portfolioprecision2.Constraint apicMin = null;
        com.bravivex.portfolioprecision2.Constraint apicMax = null;

        ConstraintProperties cp = c.getProperties();

        MinMaxHolder holder = getMinMaxHolder(null, cp);

        // correctHolder must run before getUnits, because the units are derived from the holder it
        // receives.
        correctHolder(cp, holder, qual, c);

        Units units = getUnits(cp, holder, qual, c);

        // Equal bounds become one equality constraint, and that same object is stored as both min
        // and max. Double.compare is used, so 0.0 and -0.0 count as different while NaN matches
        // NaN.
        if (holder.hasMin && holder.hasMax && (Double.compare(holder.min, holder.max) == 0))
        {
            apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entry, RelOp.Eq, holder.min, units);
            setSoftConstraint((SoftConstraint) apicMin, holder);
            collectConstraint(apicMin);
            apicMax = apicMin;
        }
        else
        {
            if (holder.hasMin)
            {
                apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entry, RelOp.Geq, holder.min, units);
                setSoftConstraint((SoftConstraint) apicMin, holder);
                collectConstraint(apicMin);
            }
                
            if (holder.hasMax)
            {
                apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entry, RelOp.Leq, holder.max, units);
                setSoftConstraint((SoftConstraint) apicMax, holder);
                collectConstraint(apicMax);
            }
        }

        // With neither bound nothing is collected. The ConstraintValue below is still recorded,
        // holding no API constraints.
        if ((apicMin == null) && (apicMax == null))
        {
            LOG.fatal("Didn't apply Constraint" + c);
        }

        ConstraintValue cv = newConstraintValue(c, 1.0, cp);
        constraintValues_.add(cv);
        cv.setApiConstraints(apicMin, apicMax);
        addToHierarchy(apicMin);
        addToHierarchy(apicMax);
    }


    /**
     * The risk group is cut down to assets that also appear in the accounts, the long universe or
     * the benchmark. With a benchmark the result is an ActiveRiskObjective measured against it.
     */
    protected com.bravivex.portfolioprecision2.Objective modelRiskTerm(ObjectiveTerm obj, double weight, boolean multi)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;

        RiskTerm ro = (RiskTerm) obj;

        ReferencedElement s = ro.getGroup();

        String qual = getQual(ro.getQualification());

        AssetGroup g;
        // The group of this risk objective must be a subset of
        // the account assets, LongUniverse assets, and Benchmark assets
        if (s instanceof Group)
        {
            g = toAssetGroup(getAssetSymbolGroup((Group) s, qual));
        }
        else
        {
            g = toAssetGroup(getAssetSymbolGroup((AssetSet) s, qual));
        }

        Group b = ro.getBenchmark();

        RiskModel rm = getRiskModel(ro, ro.getRiskModel(), qual, multi);

        // The uncertainty model is built against the chosen risk model, so rm must be resolved
        // first.
        RiskUncertaintyModel rum = getRiskUncertaintyModel2(ro.getRiskUncertaintyModel(), rm);

        AssetSymbolSet as = new AssetSymbolSet();
        addToRelease(as);

        // In multi mode the account assets come from the workspace account set under this
        // qualification. Otherwise accAssetGroup_ is used.
        if (multi)
        {
            as.addAll(getAssetSymbolSet(ws_.getAccountSet(), qual));
        }
        else
        {
            as.addAll(accAssetGroup_);
        }

        as.addAll(luAssetSet_);

        Benchmark bm = null;
        if (b != null)
        {
            bm = getBenchmark(b.getIdentity(), qual);
            AssetSymbolGroup asg = new AssetSymbolGroup(bm);
            addToRelease(asg);
            as.addAll(asg);
        }

        // Group assets outside the union built above are dropped.
        g = getIntersectionGroup(g, as);

        Object o;
        if (b == null)
        {
            o = new RiskObjective(folio_, g, rm, weight, ro.getFactorWeight(), ro.getSpecificWeight(), rum);
        }
        else
        {
            o = new ActiveRiskObjective(folio_, g, bm, rm, weight,
                    ro.getFactorWeight(), ro.getSpecificWeight(), rum);
        }

        return (com.bravivex.portfolioprecision2.Objective) o;

    }


    protected com.bravivex.portfolioprecision2.Objective modelTaxGainTerm(ObjectiveTerm obj, double weight)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;

        TaxGainsTerm tgo = (TaxGainsTerm) obj;

        if (tgo.isWeighted())
        {
            TaxInfo tx = folio_.getTaxInfo();

            double lt = tx.getLongTermRate();
            double st = tx.getShortTermRate();

            // Gains carry the positive rate and losses the negated rate. For example, long-term
            // 0.2 and short-term 0.35 give 0.0, 0.2, -0.2, 0.35, -0.35.
            apiObj = new TaxObjective(folio_, 0.0, lt, -1.0 * lt, st, -1.0 * st, weight);
        }
        else
        {
            // With unit rates, gains and losses count at face value.
            apiObj = new TaxObjective(folio_, 0.0, 1.0, -1.0, 1.0, -1.0, weight);
        }

        return apiObj;

    }


    protected com.bravivex.portfolioprecision2.Objective modelCustomNetTaxGainTerm(ObjectiveTerm obj, double weight)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;

        CustomNetTaxGainsTerm tgo = (CustomNetTaxGainsTerm) obj;

        // Loss rates are supplied as positive numbers and negated here. A long-term loss rate of
        // 0.15 is passed as -0.15.
        apiObj = new TaxObjective(folio_, 0.0, tgo.getLongTermGainTaxRate(),
                                -1.0 * tgo.getLongTermLossTaxRate(), tgo.getShortTermGainTaxRate(),
                                -1.0 * tgo.getShortTermLossTaxRate(), weight);

        return apiObj;

    }

    protected com.bravivex.portfolioprecision2.Objective modelMarketImpactTerm(ObjectiveTerm obj, double weight)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;

        MarketImpactTerm mio = (MarketImpactTerm) obj;

        MarketImpactType miType;

        // Any type other than five-thirds or three-halves, including null, maps to Quadratic.
        if (mio.getType() == com.bravivex.portfolioprecision.optimization.objectives.MarketImpactType.FIVE_THIRDS_POWER)
            miType = MarketImpactType.FiveThirdsPower;
        else if (mio.getType() == com.bravivex.portfolioprecision.optimization.objectives.MarketImpactType.THREE_HALVES_POWER)
            miType = MarketImpactType.ThreeHalvesPower;
        else
            miType = MarketImpactType.Quadratic;


        Group b = mio.getBuyImpactGroup();
        Group s = mio.getSellImpactGroup();

        String qual = getQual(mio.getQualification());

        MarketImpactObjective objective;

        // This is a reference comparison: only the identical group object for buy and sell uses a
        // single group. Any other pair is combined through getAssetGroup2.
        if (b == s)
        {
            objective = new MarketImpactObjective(folio_, toAssetGroup(getAssetSymbolGroup(b, qual)), weight, miType);
        }
        else
        {
            objective = new MarketImpactObjective(folio_, getAssetGroup2(b, s, qual), weight, miType);
        }

        return (com.bravivex.portfolioprecision2.Objective) (Object) objective;

    }

    protected com.bravivex.portfolioprecision2.Objective modelGenericMarketImpactTerm(ObjectiveTerm obj, double weight, boolean multi)
    {

        com.bravivex.portfolioprecision2.Objective apiObj = null;

        GenericMarketImpactTerm gmio = (GenericMarketImpactTerm) obj;

        MarketImpactType miType;

        if (gmio.getType() == com.bravivex.portfolioprecision.optimization.objectives.MarketImpactType.FIVE_THIRDS_POWER)
            miType = MarketImpactType.FiveThirdsPower;
        else if (gmio.getType() == com.bravivex.portfolioprecision.optimization.objectives.MarketImpactType.THREE_HALVES_POWER)
            miType = MarketImpactType.ThreeHalvesPower;
        else
            miType = MarketImpactType.Quadratic;

        Group ggroup = gmio.getImpactGroup();

        GenericMarketImpactObjective.AssetSetWeightPair[] gTradeInfo = null;

        // The array is sized from the impact group's asset count and filled in iteration order.
        // Each asset becomes a one-asset set weighted by its composition in that group.
        int numAssets = ggroup.getAssets().size();

        if (!multi)
        {
            gTradeInfo = new GenericMarketImpactObjective.AssetSetWeightPair[numAssets];
            int AssetCount = 0 ;

            for (com.bravivex.portfolioprecision.Asset a : ggroup.getAssets())
            {
                com.bravivex.portfolioprecision2.AssetSet assetSet = new com.bravivex.portfolioprecision2.AssetSet();
                assetSet.add(folio_.findAsset(a.getIdentity()));
                GenericMarketImpactObjective.AssetSetWeightPair pair = new GenericMarketImpactObjective.AssetSetWeightPair(assetSet, ggroup.getComposition(a));
                gTradeInfo[AssetCount] = pair;
                AssetCount ++;
            }
        }
        else
        {
            gTradeInfo = getMultiAccountGenericTradeInfo(gmio);
        }

        try
        {
            return (com.bravivex.portfolioprecision2.Objective) (Object) new GenericMarketImpactObjective(folio_, gTradeInfo, gmio.getLambdaBuy(),
                    gmio.getLambdaSell(), weight, miType);                
        }
        catch (PortfolioException pe)
        {
            // PortfolioException is rethrown unchecked, so callers need not declare it.
            throw new IllegalArgumentException(pe);
        }

    }

    /**
     * Without an alpha group, the expected return covers every portfolio asset in single mode, or
     * the repository's assets for this qualification in multi mode. With an alpha group, the alpha
     * weights form a linear objective.
     */
    protected com.bravivex.portfolioprecision2.Objective modelExpectedReturnTerm(ObjectiveTerm obj, double weight, boolean multi)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;

        ExpectedReturnTerm ero = (ExpectedReturnTerm) obj;

        Group alpha = ero.getAlphaGroup();

        String qual = getQual(ero.getQualification());

        Object o;
        if (alpha == null)
        {
            com.bravivex.portfolioprecision2.AssetSet portSet = null;
            addToRelease(portSet);
            if (multi)
            {
                portSet = new com.bravivex.portfolioprecision2.AssetSet();
                Set<Asset> qualAssets = qRepository_.getAssets(qual);
                for (Asset as : qualAssets)
                {
                    portSet.add(as);
                }
            }
            else
            {
                portSet = folio_.getAssets();
            }

            o = new ExpectedReturnObjective(folio_, portSet, weight);
        }
        else
        {
            o = new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup(alpha, qual)), weight);
        }
        return (com.bravivex.portfolioprecision2.Objective) o;

    }


    /**
     * A ReferencedElement that is not a Group is cast to AssetSet. Any other type fails with
     * ClassCastException.
     */
    protected com.bravivex.portfolioprecision2.Objective modelLinearTerm(ObjectiveTerm obj, double weight)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;

        LinearTerm lo = (LinearTerm) obj;

        ReferencedElement g = lo.getGroup();

        String qual = getQual(lo.getQualification());

        LinearObjective objective;
        if (g instanceof Group)
        {
            objective = new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group) g, qual)), weight);
        }
        else
        {
            objective = new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((AssetSet) g, qual)), weight);
        }
        return (com.bravivex.portfolioprecision2.Objective) (Object) objective;

    }

    /**
     * Same as modelLinearTerm, but the objective is restricted to Side.Long.
     */
    protected com.bravivex.portfolioprecision2.Objective modelLinearLongTerm(ObjectiveTerm obj, double weight)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;

        LinearLongTerm lo = (LinearLongTerm) obj;

        String qual = getQual(lo.getQualification());

        ReferencedElement g = lo.getGroup();
        LinearObjective objective;
        if (g instanceof Group)
        {
            objective = new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group) g, qual)), Side.Long, weight);
        }
        else
        {
            objective = new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((AssetSet) g, qual)), Side.Long, weight);
        }

        return (com.bravivex.portfolioprecision2.Objective) (Object) objective;

    }

    /**
     * Same as modelLinearTerm, but the objective is restricted to Side.Short.
     */
    protected com.bravivex.portfolioprecision2.Objective modelLinearShortTerm(ObjectiveTerm obj, double weight)
    {
        com.bravivex.portfolioprecision2.Objective apiObj = null;

        LinearShortTerm lo = (LinearShortTerm) obj;

        ReferencedElement g = lo.getGroup();

        String qual = getQual(lo.getQualification());

        LinearObjective objective;
        if (g instanceof Group)
        {
            objective = new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((Group) g, qual)), Side.Short, weight);
        }
        else
        {
            objective = new LinearObjective(folio_, toAssetGroup(getAssetSymbolGroup((AssetSet) g, qual)), Side.Short, weight);
        }

        return (com.bravivex.portfolioprecision2.Objective) (Object) objective;

    }


}
