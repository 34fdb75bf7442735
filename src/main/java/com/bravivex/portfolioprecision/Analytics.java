package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.optimization.RebalancingSolution;
import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.BlackLittermanException;
import com.bravivex.portfolioprecision2.PortfolioException;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Analytics contains a collection of convenience methods for computing portfolio analytics.
 * <br><br>
 *  Use to calculate risk, return, transaction cost, alphas, trading impacts, normalized holdings, 
 *  active holdings, resolve composite assets, apply uncertainty, implied alphas, 
 *  implied beta and numerous other potential analytical values related to an intended investment.
 *  
 */
@SuppressWarnings("JdkObsolete")
public class Analytics {

    /**
     * Static constant used throughout application.
     */
    public static final double TOLERANCE = 1e-06;
    /**
     * Reference-counted price group used for every shares-to-currency conversion. Only a non-empty
     * PRICE group, or null, is ever stored.
     */
    private Group priceGroup_;


    /**
     * Selects how getTotalValue sums a group: NET adds all values, LONG adds only the positive
     * ones.
     */
    private enum ValueType {
        LONG, NET
    }

    /**
     *
     * Public constructor requires that the passed-in Price Group be non-null and Unit.PRICE.
     *
     * @param priceGroup non-null and Unit.PRICE
     * @throws IllegalArgumentException when a passed in Price Group is Unit.TEXT.
     */
    public Analytics(final Group priceGroup) {
        super();

        // TEXT groups are rejected here before setPriceGroup checks unit and size.
        if (Group.isTextUnitGroup(priceGroup)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getPricesCannotBeTextGroupError(priceGroup));
        }
        // setPriceGroup takes a reference on the group, which destroy or finalize gives back.
        setPriceGroup(priceGroup);
    }

    /**
     * Computes the norm of a Group.
     *
     * @param grp group of assets
     * @return a double number.
     */
    public double computeNorm(final Group grp) {

        final AssetSymbolGroup asg = grp.getAssetSymbolGroup();
        return com.bravivex.portfolioprecision2.Analytics.computeNorm(asg);
    }

    /**
     * Computes Normalized Holdings.
     *
     * @param pf Holdings to be normalized
     * @param refValue reference value
     * @return a portfolio normalized to value of 1.0
     */
    public Set<AssetValue> computeNormalizedHoldings(final Holdings pf, final double refValue) {

        // Each position becomes shares * price / refValue. For example, 100 shares at 50 with
        // refValue 10000 give 0.5. The result is a HashSet, so it has no order.
        final Set<AssetValue> assetValues = new HashSet<>();

        for (final AssetValue av : pf.getHoldings()) {

            final Asset a = av.getAsset();
            final double quantity = av.getValue();

            final double value = getNormalizedValue(a, quantity, refValue);

            // add asset and computed value to the set.
            assetValues.add(new AssetValue(a, value));
        }

        return assetValues;
    }

    /**
     *
     * Returns the active holdings in shares.
     * <br>
     * active holdings = portfolio - benchmark
     * <br>
     * @param pf portfolio
     * @param bm benchmark
     * @param refValue reference value
     * @return Set of Active Holdings in shares.
     */
    public Set<AssetValue> computeActiveHoldings(final Holdings pf, final Group bm, final double refValue) {

        // get currency positions for the portfolio
        final AssetSymbolGroup asw = getCurrencyHoldings(pf);

        // get currency positions for the benchmark
        final AssetSymbolGroup asb = bm.getCurrencyAssetSymbolGroup(priceGroup_, refValue);

        // subtract the benchmark and leave assets with positive and negative weights
        asw.addTo(asb, -1.0);

        // convert to set of asset values
        final Set<AssetValue> currencyvals = getAssetValueSet(bm.getWorkspace(), asw);

        // done with asset group so release
        asw.release();
        asb.release();

        // converts currency pos to share pos for active
        final Set<AssetValue> sharevals = new HashSet<>();

        // Active currency values are divided by each asset's price to return to shares. For
        // example, -3000 at price 30 gives -100. A near-zero price throws.
        for (final AssetValue av : currencyvals) {

            // use price group to find price for this asset
            final double price = priceGroup_.getComposition(av.getAsset());

            if (Unit.isTinyHolding(price)) {
                throw new IllegalArgumentException("invalid price of Asset " + av.getAsset().getIdentity());
            }
            // divide currency by the target price and
            // add it the set of share values
            sharevals.add(new AssetValue(av.getAsset(), av.getValue() / price));
        }

        return sharevals;
    }

    /**
     *
     * Returns the active holdings normalized by the reference value.
     * <br>
     * active holdings = portfolio - benchmark
     * <br>
     * @param pf portfolio
     * @param bm benchmark
     * @param refValue reference value
     * @return Set of Active Holdings divided by the reference value.
     */
    public Set<AssetValue> computeActiveNormalizedHoldings(final Holdings pf, final Group bm, final double refValue) {

        final Set<AssetValue> assetValues = new HashSet<>();
        // get currency positions for the portfolio
        final AssetSymbolGroup asw = getCurrencyHoldings(pf);

        // get currency positions for the benchmark
        final AssetSymbolGroup asb = bm.getCurrencyAssetSymbolGroup(priceGroup_, refValue);

        // subtract the benchmark and leave assets with positive and negative weights
        asw.addTo(asb, -1.0);

        // convert to set of asset values
        final Set<AssetValue> currencyvals = getAssetValueSet(bm.getWorkspace(), asw);

        // done with asset group so release
        asw.release();
        asb.release();

        // normalize the active currency positions by the reference value
        for (final AssetValue av : currencyvals) {
            // For example, an active value of 2500 with refValue 100000 gives 0.025.
            assetValues.add(new AssetValue(av.getAsset(), av.getValue() / refValue));
        }

        return assetValues;

    }

    /**
     * Alpha Factor is the component of alpha that is orthogonal to the risk factors for the input alpha set.
     * <br><br>
     * Computes {@link FactorRiskModel} alpha Factor.
     * <br><br>
     * @param factorRiskModel to extract risk factors.
     * @param alpha provides alpha values by Assets.
     * @param baseSet  {@code Set} of base {@code Assets}
     * @param normalize if {@code true}, normalize the computed result
     * @return {@code Set} of {@code AssetValue}s of the alpha factor
     */
    public SortedSet<AssetValue> computeAlphaFactor(final FactorRiskModel factorRiskModel,
                                                    final Group alpha,
                                                    final SortedSet<Asset> baseSet,
                                                    final boolean normalize) {

        // Base assets are converted to symbols for the lower-level call.
        final AssetSymbolSet baseAs = new AssetSymbolSet();

        for (final Asset a : baseSet) {
            baseAs.add(a.getAssetSymbol());
        }

        // compute the alphas
        final AssetSymbolGroup asg =
                com.bravivex.portfolioprecision2.Analytics.computeNullSpaceFactor(factorRiskModel.getFactorRiskModel(),
                                                                                   alpha.getAssetSymbolGroup(),
                                                                                   baseAs,
                                                                                   normalize);

        // convert pfGroup active alphas to set of AssetValues (the returned data structure)
        final SortedSet<AssetValue> retSet = getAssetValueSet(factorRiskModel.getWorkspace(), asg);
        // asg is released only after getAssetValueSet has read it.
        asg.release();
        return retSet;
    }

    /**
     * Computes Alpha Factor as a Set of AssetValues for the Holdings provided.
     *
     * @param factorRiskModel needed to compute the alpha factors
     * @param holdings on {@code Asset}s, {@code Unit} is: {@code Unit.SHARES}
     * @param baseSet a {@code Set} of base {@code Asset}s
     * @param normalize if {@code true}, normalize the computed result
     * @return a {@code Set} of {@code AssetValue}s of the alpha factor
     */
    public SortedSet<AssetValue> computeAlphaFactor(final FactorRiskModel factorRiskModel,
                                                    final Holdings holdings,
                                                    final SortedSet<Asset> baseSet,
                                                    final boolean normalize) {

        final AssetSymbolSet baseAs = new AssetSymbolSet();

        for (final Asset a : baseSet) {
            baseAs.add(a.getAssetSymbol());
        }

        final AssetSymbolGroup holdingsasg = getCurrencyHoldings(holdings);

        // compute the alphas
        final AssetSymbolGroup asg =
                com.bravivex.portfolioprecision2.Analytics.computeNullSpaceFactor(factorRiskModel.getFactorRiskModel(),
                                                                                   holdingsasg,
                                                                                   baseAs,
                                                                                   normalize);

        // convert pfGroup active alphas to set of AssetValues (the returned data structure)
        final SortedSet<AssetValue> retSet = getAssetValueSet(factorRiskModel.getWorkspace(), asg);
        asg.release();
        holdingsasg.release();
        return retSet;
    }

    /**
     * Computes Alpha Factor as a Set of AssetValues for the Holdings provided minus a benchmark.
     *
     * @param factorRiskModel needed to compute the alpha factors
     * @param holdings on {@code Asset}s, {@code Unit} is: {@code Unit.SHARES}
     * @param benchmark to be used to compare the holdings to
     * @param referenceValue reference value
     * @param baseSet a {@code Set} of base {@code Asset}s
     * @param normalize if {@code true}, normalize the computed result
     * @return a {@code Set} of {@code AssetValue}s of the alpha factor
     */
    public SortedSet<AssetValue> computeAlphaFactor(final FactorRiskModel factorRiskModel,
                                                    final Holdings holdings,
                                                    final Group benchmark,
                                                    double referenceValue,
                                                    final SortedSet<Asset> baseSet,
                                                    final boolean normalize) {


        final AssetSymbolSet baseAs = new AssetSymbolSet();

        for (final Asset a : baseSet) {
            baseAs.add(a.getAssetSymbol());
        }

        final AssetSymbolGroup holdingsasg = getCurrencyHoldings(holdings);
        // The benchmark is sized to referenceValue in currency before the orthogonal part is
        // computed against it.
        final AssetSymbolGroup bmark = benchmark.getCurrencyAssetSymbolGroup(priceGroup_, referenceValue);

        // compute the alphas
        final AssetSymbolGroup asg =
                com.bravivex.portfolioprecision2.Analytics.computeNullSpaceFactor(factorRiskModel.getFactorRiskModel(),
                                                                                   holdingsasg,
                                                                                   bmark,
                                                                                   baseAs,
                                                                                   normalize);

        // convert pfGroup active alphas to set of AssetValues (the returned data structure)
        final SortedSet<AssetValue> retSet = getAssetValueSet(factorRiskModel.getWorkspace(), asg);
        asg.release();
        holdingsasg.release();
        bmark.release();
        return retSet;
    }

    /**
     * Return (in percentages) the excess (positive or negative) return due to a unit {@code Asset}'s systematic
     * {@code RiskFactorGroup}s.
     * <br><br>
     * Use to computed excess return for a specific unit {@code Asset}, provided the set of
     * expected {@code RiskFactorGroups} returns.
     * @param model a {@code FactorRiskModel}
     * @param factorReturns a {@code Metagroup} of {@code RiskfactorGroup} returns possibly assuming a time horizon
     * @param a single {@code Asset}
     * @param periodDays the number of periods (days) that transpire to validate factorReturns
     * @return a numeric value describing the excess return (in percentages) for the single {@code Asset}
     */
    public static double computeAssetFactorReturn(final FactorRiskModel model,
                                                  final Metagroup factorReturns,
                                                  final Asset a,
                                                  final double periodDays) {
        // Factor returns are percentages per period, compounded over periodDays. For example, 1%
        // over 2 days gives 1.01^2 - 1 = 0.0201, which is weighted by the asset's exposure to each
        // factor. Math.pow allows a fractional periodDays.
        double sum = 0.0;
        for (final RiskfactorGroup rfg : model.getRiskfactors()) {
            final double ret = factorReturns.getWeight(rfg)/100.0;
            sum += rfg.getComposition(a) * (Math.pow(1.0+ret, periodDays) - 1.0);
        }
        return sum;
    }

    /**
     * Computes the return contribution from factors.
     * Returns the dollar value due to a {@code Set} of {@code Asset}'s systematic
     * {@code RiskFactorGroup}s
     * <br><br>
     * @param model a {@code FactorRiskModel}
     * @param factorReturns a {@code Metagroup} of {@code RiskfactorGroup} returns possibly assuming a time horizon
     * @param riskfactorGroups a {@code Set} of {@code RiskFactorGroup} to choose from
     * @param assetValues a {@code Set} of {@code Pair<Asset, value>} that describes a position in {@code Asset}s
     * @param periodDays the number of periods (days) that transpire to validate factorReturns
     * @return a numeric value describing the dollar return for the model provided
     */
    public double computeFactorReturnContribution(final FactorRiskModel model,
                                                  final Metagroup factorReturns,
                                                  final Set<RiskfactorGroup> riskfactorGroups,
                                                  final Set<AssetValue> assetValues,
                                                  final double periodDays) {
        // The compounding is the same as in computeAssetFactorReturn, multiplied by each
        // position's value. Every factor in riskfactorGroups is paired with every asset.
        double returnContrib = 0;
        for (final RiskfactorGroup rfg : riskfactorGroups) {
            for (final AssetValue av : assetValues) {
                final Asset a = av.getAsset();
                final double value = av.getValue();
                final double ret = factorReturns.getWeight(rfg)/100.0;
                returnContrib += rfg.getComposition(a) * (Math.pow(1.0+ret, periodDays) - 1.0) * value;
            }
        }
        return returnContrib;
    }




    /**
     * Returns the total factor contributions for the given portfolio.
     * @param model a {@code FactorRiskModel}
     * @param factorReturns a {@code Metagroup} of {@code RiskfactorGroup} returns possibly
     *                      assuming a time horizon
     * @param holdings a {@code Holdings} object in {@code Asset}s
     * @return a mapping of ({@code RiskfactorGroup},{@code Double}) pairs for the {@code FactorRiskModel}
     */
    public Map<RiskfactorGroup, Double> computeFactorReturnContribution(final FactorRiskModel model,
                                                         final Metagroup factorReturns,
                                                         final Holdings holdings) {
        Map<RiskfactorGroup, Double> returnContrib = Maps.newHashMap();
        final Map<RiskfactorGroup, Double> factorExposureMap = computeFactorExposures(model, holdings);
        for (final Map.Entry<RiskfactorGroup, Double> e : factorExposureMap.entrySet()) {
            final RiskfactorGroup rfg = e.getKey();
            // factor returns are in percent, so the product with the exposure is divided by 100
            Double facRet = factorReturns.getWeight(rfg);
            // For example, an exposure of 5000 and a factor return of 2 give 100. Unlike the Set
            // overloads, no compounding over a period is applied.
            returnContrib.put(rfg, (facRet * e.getValue())/100.0);
        }

        return returnContrib;
    }


    /**
     * Returns the dollar value due to full {@code RiskFactorGroup}s.
     * <br><br>
     * @param model a {@code FactorRiskModel}
     * @param factorReturns a {@code Metagroup} of {@code RiskfactorGroup} returns possibly assuming a time horizon
     * @param assetValues a {@code Set} of {@code Pair<Asset, value>} that describes a position in {@code Asset}s
     * @param periodDays the number of periods (days) that transpire to validate factorReturns
     * @return a numeric value describing the dollar return for the model provided
     */
    public double computeAllFactorReturnContribution(final FactorRiskModel model,
                                                     final Metagroup factorReturns,
                                                     final Set<AssetValue> assetValues,
                                                     final double periodDays) {
        return computeFactorReturnContribution(model, factorReturns, model.getRiskfactors(), assetValues, periodDays);

    }

    /**
     * Returns the full factor exposure.
     *
     * @param model a {@code FactorRiskModel}
     * @param riskfactorGroups a {@code Set} of {@code RiskFactorGroup} to choose from
     * @param assetValues a {@code Set} of {@code Pair<Asset, value>} that describes a position in {@code Asset}s
     * @return a numeric value describing the exposure for the model provided
     */
    public double computeFactorExposure(final FactorRiskModel model,
                                        final Set<RiskfactorGroup> riskfactorGroups,
                                        final Set<AssetValue> assetValues) {
        // A single number summing exposure * value over all listed factors and all positions. For
        // example, exposures 0.5 and 1.2 on one position of 1000 give 1700.
        double exposure = 0;
        for (final RiskfactorGroup rfg : riskfactorGroups) {
            for (final AssetValue av : assetValues) {
                final Asset a = av.getAsset();
                final double value = av.getValue();
                exposure += rfg.getComposition(a) * value;
            }
        }
        return exposure;
    }

    /**
     * Compute and return the Factor Exposures in a {@link LinkedHashMap}. {@link FactorRiskModel} must be non-null.
     *
     * @param frm model containing non-null {@link FactorRiskModel}
     * @param holdings portfolio
     * @return A {@link LinkedHashMap} of computed Factor Exposures
     */
    public LinkedHashMap<RiskfactorGroup, Double> computeFactorExposures(final FactorRiskModel frm, final Holdings holdings) {

        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);

        final LinkedHashMap<RiskfactorGroup, Double> lhm = new LinkedHashMap<>();

        // The coefficients come back in the model's factor-name order. The length check below is
        // what ties values[i] to factors[i].
        final double[] values = com.bravivex.portfolioprecision2.Analytics.computeFactorCoefficients(frm.getFactorRiskModel(), asg);

        final String[] factors = frm.getFactorNames();

        if (factors.length != values.length)
            throw new IllegalStateException("The number of factors does not equal the number of values returned");

        for (int i = 0; i < factors.length; i++) {
            // The LinkedHashMap keeps that factor order for callers.
            lhm.put(frm.getRiskfactorGroup(factors[i]), Double.valueOf(values[i]));
        }

        // The currency group is released only after the coefficients were computed from it.
        asg.release();
        return lhm;
    }

    /**
     * Exposures for an implementation model, as a bare array in the order the lower-level call
     * returns them. The finally block releases the currency group even when that call throws.
     */
    double[] computeFactorExposures(final com.bravivex.portfolioprecision2.FactorRiskModel frm, final Holdings holdings) {

        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);

        double[] values = null;

        try {
            values = com.bravivex.portfolioprecision2.Analytics.computeFactorCoefficients(frm, asg);
        }
        finally {
            asg.release();
        }

        return values;
    }

    double[] computeFactorExposures(com.bravivex.portfolioprecision2.FactorRiskModel frm, final Group benchmark) {

        if (!(benchmark instanceof Benchmark) && !(benchmark instanceof DynamicBenchmark))
            throw new IllegalArgumentException("The Group parameter must be a benchmark or a dynamic benchmar");

        // Only Benchmark and DynamicBenchmark reach this point. The benchmark becomes holdings at
        // size 1.0 and is then rescaled to a currency value of 1.0, so the exposures are per unit
        // of benchmark value.
        Holdings holdins = benchmark.getAsHoldings(1.0, priceGroup_);

        NontaxableHoldings nontaxableHoldings = new NontaxableHoldings(holdins.getHoldings());
        nontaxableHoldings.scaleCurrencyValueTo(1D, priceGroup_);

        return computeFactorExposures(frm, nontaxableHoldings);
    }


    /**
     * Returns full factor exposures for a full-asset portfolio.
     *
     * @param model a {@code FactorRiskModel}
     * @param assetValues a {@code Set} of {@code Pair<Asset, value>} that describes a position in {@code Asset}s
     * @return a numeric value describing the exposure for the model provided
     */
    public double computeAllFactorExposure(FactorRiskModel model,
                                           Set<AssetValue> assetValues) {
        return computeFactorExposure(model, model.getRiskfactors(), assetValues);
    }

    private double getNormalizedValue(final Asset a, final double pfShares, final double refValue) {
        // Shares times price over the reference value, the same rule computeNormalizedHoldings
        // applies per position.
        return pfShares * priceGroup_.getComposition(a) / refValue;
    }

    /**
     * Returns portfolio active factor risk.
     *
     * @param riskmodel from which to extract risk factors
     * @param holdings portfolio
     * @param benchmark benchmark
     * @param referenceValue size of the benchmark
     * @return factor portion of active risk
     */
    public double computeActiveFactorRisk(final FactorRiskModel riskmodel,
                                          final Holdings holdings,
                                          final Group benchmark,
                                          final double referenceValue
                                          ) {
        // TEXT benchmarks are rejected before any group is built.
        if (Group.isTextUnitGroup(benchmark)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
        }

        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);
        final AssetSymbolGroup bmark = benchmark.getCurrencyAssetSymbolGroup(priceGroup_, referenceValue);

        final double value = com.bravivex.portfolioprecision2.Analytics.computeActiveFactorRisk(riskmodel.getFactorRiskModel(), asg, bmark);

        asg.release();
        bmark.release();

        return value;
    }

    /**
     * Compute and return the Active Factors Exposures following the FactorType defined when creating the {@link FactorRiskModel}.
     * {@link FactorRiskModel} must be non-null.
     *
     * @param frm model containing non-null {@link FactorRiskModel}
     * @param holdings portfolio
     * @param benchmark benchmark used to compute the Active Factors Exposures
     * @param referenceValue benchmark's reference value
     * @return A {@link LinkedHashMap} of computed Active Factors Exposures
     */
    public LinkedHashMap<RiskfactorGroup, Double> computeActiveFactorsExposures(final FactorRiskModel frm,
            final Holdings holdings, final Group benchmark, final double referenceValue) {

        final LinkedHashMap<RiskfactorGroup, Double> lhm = new LinkedHashMap<>();

        if (Group.isTextUnitGroup(benchmark)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
        }

        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);
        final AssetSymbolGroup bmark = benchmark.getCurrencyAssetSymbolGroup(priceGroup_, referenceValue);

        // The coefficients are matched to factor names by position, as checked below.
        final double[] values = com.bravivex.portfolioprecision2.Analytics.computeActiveFactorCoefficients(frm.getFactorRiskModel(), asg, bmark);

        final String[] factors = frm.getFactorNames();

        if (factors.length != values.length)
            throw new IllegalStateException("The number of Factors does not equal the number of values returned");

        for (int i = 0; i < factors.length; i++) {
            lhm.put(frm.getRiskfactorGroup(factors[i]), Double.valueOf(values[i]));
        }

        asg.release();
        bmark.release();

        return lhm;
    }

    /**
     * Compute the Active Factors Variance Decomposition following the FactorType defined when creating the {@link FactorRiskModel}.
     * {@link FactorRiskModel} must be non-null.
     *
     * @param frm model containing non-null {@link FactorRiskModel}
     * @param holdings portfolio
     * @param benchmark benchmark used to compute the Active Variance Decomposition
     * @param referenceValue benchmark's reference value
     * @return A {@link LinkedHashMap} of computed Active Variance Decomposition
     */
    public LinkedHashMap<String, Double> computeActiveFactorVarianceDecomposition(final FactorRiskModel frm,
            final Holdings holdings, final Group benchmark, final double referenceValue) {

        final LinkedHashMap<String, Double> lhm = new LinkedHashMap<>();

        if (Group.isTextUnitGroup(benchmark)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
        }

        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);
        final AssetSymbolGroup bmark = benchmark.getCurrencyAssetSymbolGroup(priceGroup_, referenceValue);

        final double[] values = com.bravivex.portfolioprecision2.Analytics.computeActiveFactorVarianceDecomposition(frm.getFactorRiskModel(), asg, bmark);

        asg.release();
        bmark.release();

        // User factor models are keyed by their own factor names. Other models are keyed by
        // "<model identity>.<factor name>", so keys from two models do not collide.
        if (frm instanceof UserFactorRiskModel) {

            final LinkedList<String> ll = ((UserFactorRiskModel)frm).getFactors();

            if (values.length != ll.size()) {
                throw new IllegalStateException("The number of Factors does not equal the number of values returned");
            }

            for (int i = 0; i < ll.size(); i++) {
                lhm.put(ll.get(i), Double.valueOf(values[i]));
            }
        }
        else {

            final String[] factors = frm.getFactorNames();

            if (factors.length != values.length) {
                throw new IllegalStateException("The number of Factors does not equal the number of values returned");
            }

            for (int i = 0; i < factors.length; i++) {
                lhm.put(frm.getIdentity() + "." + factors[i], Double.valueOf(values[i])) ;
            }
        }

        return lhm;
    }

    /**
     * Returns portfolio active specific risk.
     *
     * @param factorRiskModel from which to extract risk factors.
     * @param holdings portfolio
     * @param benchmark benchmark
     * @param referenceValue size of the benchmark
     * @return idiosyncratic portion of risk
     */
    public double computeActiveSpecificRisk(final FactorRiskModel factorRiskModel,
                                            final Holdings holdings,
            final Group benchmark,
            final double referenceValue

            ) {
        if (Group.isTextUnitGroup(benchmark)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
        }
        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);
        final AssetSymbolGroup bmark = benchmark.getCurrencyAssetSymbolGroup(priceGroup_, referenceValue);

        final double value = com.bravivex.portfolioprecision2.Analytics.computeActiveSpecificRisk(factorRiskModel.getFactorRiskModel(),
                                                                                                   asg,
                                                                                                   bmark);

        asg.release();
        bmark.release();

        return value;
    }

    /**
     * See {@link #computeAssetRiskContribution(RiskModel, Holdings, Group, AssetSet, double)}.
     * The reference value is not used.
     */
    @Deprecated
    public Map<Asset, Double> computeAssetRiskContribution(final RiskModel rm,
                                                           final Holdings holdings,
                                                           final Group benchmark,
                                                           final AssetSet aset,
                                                           final double bmvalue,
                                                           final double referenceValue) {
        return computeAssetRiskContribution(rm, holdings, benchmark, aset, bmvalue);
    }

    /**
     * Computes the percentage contribution of each asset to the active risk (or to the total risk
     * when no benchmark is given).
     *
     * @param rm risk model
     * @param holdings portfolio
     * @param benchmark benchmark, may be null
     * @param aset additional assets to include, may be null
     * @param bmvalue size of the benchmark
     * @return map of asset to risk contribution in percent
     */
    @SuppressFBWarnings
    public Map<Asset, Double> computeAssetRiskContribution(final RiskModel rm,
                                                           final Holdings holdings,
                                                           final Group benchmark,
                                                           final AssetSet aset,
                                                           final double bmvalue) {
        // Each asset's contribution is its position, or its active position when a benchmark is
        // given, times its marginal contribution, divided by total or active total risk and
        // expressed in percent. For example, an active position of 1000 with MCAR 0.02 and active
        // risk 200 gives 1000 * 0.02 / 200 = 0.1, stored as 10.0.
        double assetvalue = 0.0;
        double totalactiverisk = 0.0;
        double risk = 0.0;
        Set<AssetValue> mc = null;
        Map<String, Double> mcarMap = null;

        // collect the assets of the holdings, the benchmark and the extra asset set
        final Set<Asset> assets = (holdings != null) ? new HashSet<>(holdings.getAssets()) : new HashSet<>();
        // The assets to report are the union of the holdings, the benchmark and the extra asset
        // set. Each appears once.
        if (benchmark != null) {
            assets.addAll(benchmark.getAssets());
        }
        if (aset != null) {
            assets.addAll(aset.getAssets());
        }

        // MCAR needs a benchmark; without one, MCTR is used. If the model, holdings or price group
        // is missing, mc stays null and every asset gets assetvalue, which is 0.
        if (rm != null && holdings != null && priceGroup_ != null && benchmark != null) {
            mc = computeMCAR(rm, holdings, benchmark, bmvalue, assets);
        }
        else if (rm != null && holdings != null && priceGroup_ != null) {
            mc = computeMCTR(rm, holdings, assets);
        }
        else {
            assetvalue = 0.0;
        }

        // index the marginal contributions by asset identity
        if (mc != null) {
            // The map is keyed by asset identity string. Lookups below use the symbol ID, so the
            // two must agree for an asset to find its value.
            mcarMap = new TreeMap<>();
            for (final AssetValue av : mc) {
                mcarMap.put(av.getAsset().getIdentity(), av.getValue());
            }
        }

        totalactiverisk = (benchmark == null) ?
                computeTotalRisk(rm, holdings) : computeActiveTotalRisk(rm, holdings, benchmark, bmvalue);

        final AssetSymbolGroup activeriskGrp = new AssetSymbolGroup();
        final AssetSymbolGroup asg = (holdings != null) ? getCurrencyHoldings(holdings) : null;
        final AssetSymbolGroup bmark = (benchmark != null) ? benchmark.getCurrencyAssetSymbolGroup(priceGroup_, bmvalue) : null;
        final AssetSymbolSet assetSet = getAssetSymbolSet(assets);

        final AssetSymbolSet.Iterator iterator = assetSet.iterator();
        while (((Iterator) iterator).hasNext()) {
            final AssetSymbol asym = (AssetSymbol) ((Iterator) iterator).next();

            Double mcar;
            if (mcarMap != null) {
                // An asset with no marginal value contributes 0.
                mcar = mcarMap.get(asym.getID());
                if (mcar == null) {
                    mcar = 0.0;
                }
            }
            else {
                mcar = assetvalue;
            }

            double bmAssetValue = 0.0;
            if (bmark != null) {
                // This is the benchmark currency value of the asset, or 0 when the benchmark does
                // not hold it.
                bmAssetValue = bmark.contains(asym) ? bmark.get(asym) : 0.0;
            }

            if (asg != null) {
                // an active position of zero with zero active risk contributes nothing
                final boolean isZeroByZeroCase = benchmark != null
                        && Math.abs(asg.get(asym) - bmAssetValue) < 1e-10
                        && Math.abs(totalactiverisk) < 1e-10;
                // Without a benchmark the full position is used, and with one the active position.
                // The zero-by-zero case returns 0 instead of 0/0 = NaN.
                risk = (benchmark == null) ?
                        asg.get(asym) * mcar / totalactiverisk :
                        (isZeroByZeroCase ? 0.0 : (asg.get(asym) - bmAssetValue) * mcar / totalactiverisk);
                // addTo accumulates into the group, and the value is scaled to percent here.
                activeriskGrp.addTo(asym, risk * 100.0);
            }
        }

        // The conversion reads activeriskGrp, so the groups are released only after it.
        final SortedSet<AssetValue> activeriskSet = getAssetValueSet(rm.getWorkspace(), activeriskGrp);
        final Map<Asset, Double> activeriskratio = convertToMap(activeriskSet);

        assetSet.release();
        if (asg != null) {
            asg.release();
        }
        // bmark is non-null exactly when a benchmark was given, so this test guards its release.
        if (benchmark != null) {
            bmark.release();
        }
        activeriskGrp.release();

        return activeriskratio;
    }

    /**
     * Converts holdings in shares to currency holdings.
     *
     * @param h holdings
     * @return sorted set of currency values
     */
    public SortedSet<AssetValue> computeCurrencyHoldings(final Holdings h) {
        final Set<AssetValue> holdings = h.getHoldings();
        if (!holdings.isEmpty()) {
            final Workspace ws = Iterables.get(holdings, 0).getAsset().getWorkspace();
            final AssetSymbolGroup asg = getCurrencyHoldings(h);
            final SortedSet<AssetValue> retSet = getAssetValueSet(ws, asg);
            asg.release();
            return retSet;
        }
        return new TreeSet<>(new AssetValueComparator());
    }

    /**
     * Computes the risk of each asset in the factor risk model.
     *
     * @param riskmodel factor risk model
     * @return set of asset risks
     */
    public SortedSet<AssetValue> computeAssetRisk(final FactorRiskModel riskmodel) throws IllegalArgumentException {
        // The asset risk of every asset in the model, independent of any holdings.
        try {
            final AssetSymbolGroup asg = com.bravivex.portfolioprecision2.Analytics.computeAssetRisk(riskmodel.getFactorRiskModel());
            final SortedSet<AssetValue> retSet = getAssetValueSet(riskmodel.getWorkspace(), asg);
            asg.release();
            return retSet;
        }
        catch (PortfolioException ex) {
            riskmodel.getWorkspace().getLogger().warn(ex);
            // The lower-level PortfolioException is logged and rethrown as
            // IllegalArgumentException with the same message.
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Returns portfolio active total risk.
     *
     * @param riskmodel risk model
     * @param holdings portfolio
     * @param benchmark benchmark
     * @param referenceValue size of the benchmark
     * @return active total risk, 0 for unsupported risk model types
     */
    public double computeActiveTotalRisk(final RiskModel riskmodel,
                                         final Holdings holdings,
                                         final Group benchmark,
                                         final double referenceValue) {
        if (Group.isTextUnitGroup(benchmark)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
        }

        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);
        final AssetSymbolGroup bmark = benchmark.getCurrencyAssetSymbolGroup(priceGroup_, referenceValue);

        double value = 0.0;
        // Only factor and dense models are handled. Any other RiskModel yields 0.
        if (riskmodel instanceof FactorRiskModel) {
            value = com.bravivex.portfolioprecision2.Analytics.computeActiveTotalRisk(((FactorRiskModel) riskmodel).getFactorRiskModel(),
                                                                                       asg,
                                                                                       bmark);
        }
        else if (riskmodel instanceof DenseRiskModel) {
            value = com.bravivex.portfolioprecision2.Analytics.computeActiveTotalRisk(((DenseRiskModel) riskmodel).getDenseRiskModel(),
                                                                                       asg,
                                                                                       bmark);
        }

        asg.release();
        bmark.release();

        return value;
    }

    /**
     * Returns portfolio active total risk with uncertainty.
     *
     * @param riskmodel factor risk model
     * @param holdings portfolio
     * @param benchmark benchmark
     * @param referenceValue size of the benchmark
     * @param rum risk uncertainty model
     * @param baseSet base assets
     * @return active total risk
     */
    public double computeActiveTotalRisk(final FactorRiskModel riskmodel,
                                         final Holdings holdings,
                                         final Group benchmark,
                                         final double referenceValue,
                                         final RiskUncertaintyModel rum,
                                         final Set<Asset> baseSet) {
        if (Group.isTextUnitGroup(benchmark)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
        }

        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);
        final AssetSymbolGroup bmark = benchmark.getCurrencyAssetSymbolGroup(priceGroup_, referenceValue);

        final AssetSymbolSet baseAs = new AssetSymbolSet();
        for (final Asset a : baseSet) {
            baseAs.add(a.getAssetSymbol());
        }

        final double value = com.bravivex.portfolioprecision2.Analytics.computeActiveTotalRisk(riskmodel.getFactorRiskModel(),
                                                                                                asg,
                                                                                                bmark,
                                                                                                rum.getUncertaintyModel(),
                                                                                                baseAs);

        asg.release();
        bmark.release();

        return value;
    }

    /**
     * Computes the expected return of a benchmark.
     *
     * @param benchmark benchmark
     * @param alphas asset alphas
     * @param referenceValue size of the benchmark
     * @return expected return
     */
    public double computeExpectedReturn(final Group benchmark, final Group alphas, final double referenceValue) {
        if (Group.isTextUnitGroup(benchmark)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
        }
        if (Group.isTextUnitGroup(alphas)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getAlphaCannotBeTextGroupError(alphas));
        }

        // The benchmark is sized in currency to referenceValue before the inner product with the
        // alphas.
        final AssetSymbolGroup asg = benchmark.getCurrencyAssetSymbolGroup(priceGroup_, referenceValue);
        final double value = com.bravivex.portfolioprecision2.Analytics.computeInnerProduct(asg, alphas.getAssetSymbolGroup());

        asg.release();

        return value;
    }

    /**
     * Computes the expected return of a portfolio.
     *
     * @param holdings portfolio
     * @param alphas asset alphas
     * @return expected return
     */
    public double computeExpectedReturn(final Holdings holdings, final Group alphas) {
        if (Group.isTextUnitGroup(alphas)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getAlphaCannotBeTextGroupError(alphas));
        }

        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);
        final double value = com.bravivex.portfolioprecision2.Analytics.computeInnerProduct(asg, alphas.getAssetSymbolGroup());

        asg.release();

        return value;
    }

    /**
     * Computes the exposure of a composite asset to a group as the weighted sum of its composition.
     */
    public double computeExposureAsWeightedSum(final CompositeAsset compositeAsset, final Group group) {
        // This is the inner product of the composite's composition with the group's values.
        return com.bravivex.portfolioprecision2.Analytics.computeInnerProduct(compositeAsset.getComposition(),
                                                                               group.getAssetSymbolGroup());
    }

    /**
     * Returns the specific risk of a composite asset.
     */
    public double computeSpecificRisk(final FactorRiskModel factorRiskModel, final CompositeAsset compositeAsset) {
        return com.bravivex.portfolioprecision2.Analytics.computeSpecificRisk(factorRiskModel.getFactorRiskModel(),
                                                                               compositeAsset.getComposition());
    }

    /**
     * Computes the marginal contribution to active risk for each factor.
     *
     * @param riskmodel factor risk model
     * @param holdings portfolio
     * @param benchmark benchmark
     * @param referenceValue size of the benchmark
     * @return map of factor name to MCAR
     */
    public SortedMap<String, Double> computeFactorMCAR(final FactorRiskModel riskmodel,
                                                       final Holdings holdings,
                                                       final Group benchmark,
                                                       final double referenceValue) {
        if (Group.isTextUnitGroup(benchmark)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
        }

        final SortedMap<String, Double> map = new TreeMap<>();
        final com.bravivex.portfolioprecision2.FactorRiskModel rm = riskmodel.getFactorRiskModel();
        final String[] factors = riskmodel.getFactorNames();

        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);
        final AssetSymbolGroup bmark = benchmark.getCurrencyAssetSymbolGroup(priceGroup_, referenceValue);

        final double[] values = com.bravivex.portfolioprecision2.Analytics.computeFactorMCAR(rm, asg, bmark);
        // values[i] is paired with factors[i], and the TreeMap then reorders the entries by factor
        // name.
        for (int i = 0; i < values.length; i++) {
            map.put(factors[i], Double.valueOf(values[i]));
        }

        asg.release();
        bmark.release();

        return map;
    }

    /**
     * Computes the marginal contribution to total risk for each factor.
     *
     * @param riskmodel factor risk model
     * @param holdings portfolio
     * @return map of factor name to MCTR
     */
    public SortedMap<String, Double> computeFactorMCTR(final FactorRiskModel riskmodel, final Holdings holdings) {
        final SortedMap<String, Double> map = new TreeMap<>();
        final com.bravivex.portfolioprecision2.FactorRiskModel rm = riskmodel.getFactorRiskModel();
        final String[] factors = riskmodel.getFactorNames();

        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);

        final double[] values = com.bravivex.portfolioprecision2.Analytics.computeFactorMCTR(rm, asg);
        // Pairing and ordering work as in computeFactorMCAR.
        for (int i = 0; i < values.length; i++) {
            map.put(factors[i], Double.valueOf(values[i]));
        }

        asg.release();

        return map;
    }

    /**
     * Returns portfolio factor risk.
     *
     * @param riskmodel factor risk model
     * @param holdings portfolio
     * @return factor portion of risk
     */
    public double computeFactorRisk(final FactorRiskModel riskmodel, final Holdings holdings) {
        final com.bravivex.portfolioprecision2.FactorRiskModel rm = riskmodel.getFactorRiskModel();
        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);

        final double value = com.bravivex.portfolioprecision2.Analytics.computeFactorRisk(rm, asg);

        asg.release();

        return value;
    }

    /**
     * Returns the active risk due to the given factors.
     */
    public double computeFactorsActiveRisk(final FactorRiskModel factorRiskModel,
                                           final Holdings holdings,
                                           final RiskfactorGroup[] groups,
                                           final Group benchmark,
                                           final double referenceValue) {
        if (Group.isTextUnitGroup(benchmark)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
        }

        // factor indices, every factor must belong to the given model
        final int[] ri = new int[groups.length];
        // Identity comparison means a factor from another model instance is rejected, even one
        // with the same identity.
        for (int i = 0; i < groups.length; i++) {
            if (groups[i].getFactorRiskModel() != factorRiskModel) {
                throw new IllegalArgumentException("Can't find factor " + groups[i].getIdentity() + " in "
                        + factorRiskModel.getIdentity());
            }
            // The indices are the factor's position within this model, as the lower-level call
            // expects.
            ri[i] = groups[i].getFactorIndex();
        }

        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);
        final AssetSymbolGroup bmark = benchmark.getCurrencyAssetSymbolGroup(priceGroup_, referenceValue);

        final double value = com.bravivex.portfolioprecision2.Analytics.computeActiveRiskIndicesRisk(factorRiskModel.getFactorRiskModel(),
                                                                                                      asg,
                                                                                                      bmark,
                                                                                                      ri);

        asg.release();
        bmark.release();

        return value;
    }

    /**
     * Returns the active covariance between two sets of factors.
     */
    public double computeFactorsActiveCovariance(final FactorRiskModel factorRiskModel,
                                                 final Holdings holdings,
                                                 final RiskfactorGroup[] group1,
                                                 final RiskfactorGroup[] group2,
                                                 final Group benchmark,
                                                 final double referenceValue) {
        if (Group.isTextUnitGroup(benchmark)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
        }

        final int[] ri = new int[group1.length];
        // Both index sets are validated the same way, and each may have a different length.
        for (int i = 0; i < group1.length; i++) {
            if (group1[i].getFactorRiskModel() != factorRiskModel) {
                throw new IllegalArgumentException("Can't find factor " + group1[i].getIdentity() + " in "
                        + factorRiskModel.getIdentity());
            }
            ri[i] = group1[i].getFactorIndex();
        }

        final int[] ri2 = new int[group2.length];
        for (int i = 0; i < group2.length; i++) {
            if (group2[i].getFactorRiskModel() != factorRiskModel) {
                throw new IllegalArgumentException("Can't find factor " + group2[i].getIdentity() + " in "
                        + factorRiskModel.getIdentity());
            }
            ri2[i] = group2[i].getFactorIndex();
        }

        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);
        final AssetSymbolGroup bmark = benchmark.getCurrencyAssetSymbolGroup(priceGroup_, referenceValue);

        final double value = com.bravivex.portfolioprecision2.Analytics.computeActiveRiskIndicesCovariance(factorRiskModel.getFactorRiskModel(),
                                                                                                            asg,
                                                                                                            bmark,
                                                                                                            ri,
                                                                                                            ri2);

        asg.release();
        bmark.release();

        return value;
    }

    /**
     * Returns the covariance between two sets of factors.
     */
    public double computeFactorsCovariance(final FactorRiskModel factorRiskModel,
                                           final Holdings holdings,
                                           final RiskfactorGroup[] group1,
                                           final RiskfactorGroup[] group2) {
        final int[] ri = new int[group1.length];
        // This is the same validation as the active covariance, without a benchmark.
        for (int i = 0; i < group1.length; i++) {
            if (group1[i].getFactorRiskModel() != factorRiskModel) {
                throw new IllegalArgumentException("Can't find factor " + group1[i].getIdentity() + " in "
                        + factorRiskModel.getIdentity());
            }
            ri[i] = group1[i].getFactorIndex();
        }

        final int[] ri2 = new int[group2.length];
        for (int i = 0; i < group2.length; i++) {
            if (group2[i].getFactorRiskModel() != factorRiskModel) {
                throw new IllegalArgumentException("Can't find factor " + group2[i].getIdentity() + " in "
                        + factorRiskModel.getIdentity());
            }
            ri2[i] = group2[i].getFactorIndex();
        }

        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);

        final double value = com.bravivex.portfolioprecision2.Analytics.computeRiskIndicesCovariance(factorRiskModel.getFactorRiskModel(),
                                                                                                      asg,
                                                                                                      ri,
                                                                                                      ri2);

        asg.release();

        return value;
    }

    /**
     * Compute the Factors Variance Decomposition following the FactorType defined when creating the {@link FactorRiskModel}.
     *
     * @param frm model containing non-null {@link FactorRiskModel}
     * @param holdings portfolio
     * @return A {@link LinkedHashMap} of computed Variance Decomposition
     */
    public LinkedHashMap<String, Double> computeFactorVarianceDecomposition(final FactorRiskModel frm, final Holdings holdings) {

        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);

        final LinkedHashMap<String, Double> lhm = new LinkedHashMap<>();

        final double[] values = com.bravivex.portfolioprecision2.Analytics.computeFactorVarianceDecomposition(frm.getFactorRiskModel(), asg);

        asg.release();

        // The keys follow the same rule as the active decomposition: user factor names, or
        // identity-qualified names.
        if (frm instanceof UserFactorRiskModel) {

            final LinkedList<String> ll = ((UserFactorRiskModel)frm).getFactors();

            if (values.length != ll.size()) {
                throw new IllegalStateException("The number of Factors does not equal the number of values returned");
            }

            for (int i = 0; i < ll.size(); i++) {
                lhm.put(ll.get(i), Double.valueOf(values[i]));
            }
        }
        else {

            final String[] factors = frm.getFactorNames();

            if (factors.length != values.length) {
                throw new IllegalStateException("The number of Factors does not equal the number of values returned");
            }

            for (int i = 0; i < factors.length; i++) {
                lhm.put(frm.getIdentity() + "." + factors[i], Double.valueOf(values[i]));
            }
        }

        return lhm;
    }

    /**
     * Returns the risk due to the given factors.
     */
    public double computeFactorsRisk(final FactorRiskModel factorRiskModel,
                                     final Holdings holdings,
                                     final RiskfactorGroup[] groups) {
        final int[] ri = new int[groups.length];
        for (int i = 0; i < groups.length; i++) {
            if (groups[i].getFactorRiskModel() != factorRiskModel) {
                throw new IllegalArgumentException("Can't find factor " + groups[i].getIdentity() + " in "
                        + factorRiskModel.getIdentity());
            }
            ri[i] = groups[i].getFactorIndex();
        }

        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);

        final double value = com.bravivex.portfolioprecision2.Analytics.computeRiskIndicesRisk(factorRiskModel.getFactorRiskModel(),
                                                                                                asg,
                                                                                                ri);

        asg.release();

        return value;
    }

    /**
     * Returns the active risk due to each of the given sets of factors.
     */
    public double[] computeFactorsActiveRisk(final FactorRiskModel factorRiskModel,
                                             final Holdings holdings,
                                             final RiskfactorGroup[][] groups,
                                             final Group benchmark,
                                             final double referenceValue) {
        if (Group.isTextUnitGroup(benchmark)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
        }

        final int[][] indexSets = new int[groups.length][];
        // Each inner array becomes one index set. The result has one risk per set, in groups
        // order.
        for (int i = 0; i < groups.length; i++) {
            final int[] ri = new int[groups[i].length];
            for (int j = 0; j < groups[i].length; j++) {
                if (groups[i][j].getFactorRiskModel() != factorRiskModel) {
                    throw new IllegalArgumentException("Can't find factor " + groups[i][j].getIdentity() + " in "
                            + factorRiskModel.getIdentity());
                }
                ri[j] = groups[i][j].getFactorIndex();
            }
            indexSets[i] = ri;
        }

        // active positions = holdings - benchmark
        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);
        final AssetSymbolGroup bsg = benchmark.getCurrencyAssetSymbolGroup(priceGroup_, referenceValue);
        // Active positions are formed once, in place on asg, and every index set's risk is
        // measured on them.
        asg.addTo(bsg, -1.0);

        final double[] value = com.bravivex.portfolioprecision2.Analytics.computeRiskIndexSetsRisk(factorRiskModel.getFactorRiskModel(),
                                                                                                    asg,
                                                                                                    indexSets);

        asg.release();
        bsg.release();

        return value;
    }

    /**
     * Returns the risk due to each of the given sets of factors.
     */
    public double[] computeFactorsRisk(final FactorRiskModel factorRiskModel,
                                       final Holdings holdings,
                                       final RiskfactorGroup[][] groups) {
        final int[][] indexSets = new int[groups.length][];
        for (int i = 0; i < groups.length; i++) {
            final int[] ri = new int[groups[i].length];
            for (int j = 0; j < groups[i].length; j++) {
                if (groups[i][j].getFactorRiskModel() != factorRiskModel) {
                    throw new IllegalArgumentException("Can't find factor " + groups[i][j].getIdentity() + " in "
                            + factorRiskModel.getIdentity());
                }
                ri[j] = groups[i][j].getFactorIndex();
            }
            indexSets[i] = ri;
        }

        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);

        final double[] value = com.bravivex.portfolioprecision2.Analytics.computeRiskIndexSetsRisk(factorRiskModel.getFactorRiskModel(),
                                                                                                    asg,
                                                                                                    indexSets);

        asg.release();

        return value;
    }

    /**
     * Computes the implied alphas of a portfolio.
     */
    public Set<AssetValue> computeImpliedAlpha(final RiskModel riskmodel, final Holdings holdings, final AssetSet assets) {
        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);
        final AssetSymbolSet assetSymbols = getAssetSymbolSet(assets.getAssets());

        // A model that is neither factor nor dense leaves this empty group, so the result is an
        // empty set.
        AssetSymbolGroup ret = new AssetSymbolGroup();
        if (riskmodel instanceof FactorRiskModel) {
            ret.release();
            ret = com.bravivex.portfolioprecision2.Analytics.computeImpliedAlpha(((FactorRiskModel) riskmodel).getFactorRiskModel(),
                                                                                  asg,
                                                                                  assetSymbols);
        }
        if (riskmodel instanceof DenseRiskModel) {
            ret.release();
            ret = com.bravivex.portfolioprecision2.Analytics.computeImpliedAlpha(((DenseRiskModel) riskmodel).getDenseRiskModel(),
                                                                                  asg,
                                                                                  assetSymbols);
        }

        final SortedSet<AssetValue> retSet = getAssetValueSet(riskmodel.getWorkspace(), ret);
        ret.release();
        asg.release();
        assetSymbols.release();

        return retSet;
    }

    /**
     * Computes the implied alphas of a portfolio for a risk aversion.
     */
    public Set<AssetValue> computeImpliedAlpha(final RiskModel riskmodel,
                                               final Holdings holdings,
                                               final AssetSet assets,
                                               final double aversion) {
        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);
        final AssetSymbolSet assetSymbols = getAssetSymbolSet(assets.getAssets());

        AssetSymbolGroup ret = new AssetSymbolGroup();
        if (riskmodel instanceof FactorRiskModel) {
            ret.release();
            ret = com.bravivex.portfolioprecision2.Analytics.computeImpliedAlpha(((FactorRiskModel) riskmodel).getFactorRiskModel(),
                                                                                  asg,
                                                                                  assetSymbols,
                                                                                  aversion);
        }
        if (riskmodel instanceof DenseRiskModel) {
            ret.release();
            ret = com.bravivex.portfolioprecision2.Analytics.computeImpliedAlpha(((DenseRiskModel) riskmodel).getDenseRiskModel(),
                                                                                  asg,
                                                                                  assetSymbols,
                                                                                  aversion);
        }

        final SortedSet<AssetValue> retSet = getAssetValueSet(riskmodel.getWorkspace(), ret);
        ret.release();
        asg.release();
        assetSymbols.release();

        return retSet;
    }

    /**
     * Computes the implied alphas of a portfolio for a risk aversion and a reference size.
     */
    public Set<AssetValue> computeImpliedAlpha(final RiskModel riskmodel,
                                               final Holdings holdings,
                                               final AssetSet assets,
                                               final double aversion,
                                               final double referenceSize) {
        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);
        final AssetSymbolSet assetSymbols = getAssetSymbolSet(assets.getAssets());

        AssetSymbolGroup ret = new AssetSymbolGroup();
        if (riskmodel instanceof FactorRiskModel) {
            ret.release();
            ret = com.bravivex.portfolioprecision2.Analytics.computeImpliedAlpha(((FactorRiskModel) riskmodel).getFactorRiskModel(),
                                                                                  asg,
                                                                                  referenceSize,
                                                                                  assetSymbols,
                                                                                  aversion);
        }
        if (riskmodel instanceof DenseRiskModel) {
            ret.release();
            ret = com.bravivex.portfolioprecision2.Analytics.computeImpliedAlpha(((DenseRiskModel) riskmodel).getDenseRiskModel(),
                                                                                  asg,
                                                                                  referenceSize,
                                                                                  assetSymbols,
                                                                                  aversion);
        }

        final SortedSet<AssetValue> retSet = getAssetValueSet(riskmodel.getWorkspace(), ret);
        ret.release();
        asg.release();
        assetSymbols.release();

        return retSet;
    }

    /**
     * Computes the implied betas of the assets relative to a group.
     */
    public Set<AssetValue> computeImpliedBeta(final RiskModel riskmodel, final Group holdings, final AssetSet assets) {
        if (Group.isTextUnitGroup(holdings)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getHoldingsCannotBeTextGroupError(holdings));
        }

        // Shares are converted to currency with the price group. Currency and percent groups are
        // used as they are.
        final AssetSymbolGroup asg = getCurrencyRelativeGroup(holdings);

        AssetSymbolGroup ret = new AssetSymbolGroup();
        if (riskmodel instanceof FactorRiskModel) {
            ret = com.bravivex.portfolioprecision2.Analytics.computeImpliedBeta(((FactorRiskModel) riskmodel).getFactorRiskModel(),
                                                                                 asg,
                                                                                 getAssetSymbolSet(assets.getAssets()));
        }
        if (riskmodel instanceof DenseRiskModel) {
            ret = com.bravivex.portfolioprecision2.Analytics.computeImpliedBeta(((DenseRiskModel) riskmodel).getDenseRiskModel(),
                                                                                 asg,
                                                                                 getAssetSymbolSet(assets.getAssets()));
        }

        final SortedSet<AssetValue> retSet = getAssetValueSet(riskmodel.getWorkspace(), ret);
        ret.release();

        return retSet;
    }

    /**
     * Computes the implied betas of the assets relative to a group for a reference size.
     */
    public Set<AssetValue> computeImpliedBeta(final RiskModel riskmodel,
                                              final Group holdings,
                                              final AssetSet assets,
                                              final double referenceSize) {
        if (Group.isTextUnitGroup(holdings)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getHoldingsCannotBeTextGroupError(holdings));
        }

        final AssetSymbolGroup asg = getCurrencyRelativeGroup(holdings);

        AssetSymbolGroup ret = new AssetSymbolGroup();
        if (riskmodel instanceof FactorRiskModel) {
            ret = com.bravivex.portfolioprecision2.Analytics.computeImpliedBeta(((FactorRiskModel) riskmodel).getFactorRiskModel(),
                                                                                 asg,
                                                                                 getAssetSymbolSet(assets.getAssets()),
                                                                                 referenceSize);
        }
        if (riskmodel instanceof DenseRiskModel) {
            ret = com.bravivex.portfolioprecision2.Analytics.computeImpliedBeta(((DenseRiskModel) riskmodel).getDenseRiskModel(),
                                                                                 asg,
                                                                                 getAssetSymbolSet(assets.getAssets()),
                                                                                 referenceSize);
        }

        final SortedSet<AssetValue> retSet = getAssetValueSet(riskmodel.getWorkspace(), ret);
        ret.release();

        return retSet;
    }

    /**
     * Computes the implied betas of the assets relative to a portfolio for a reference size.
     */
    public Set<AssetValue> computeImpliedBeta(final RiskModel riskmodel,
                                              final Holdings holdings,
                                              final AssetSet assets,
                                              final double referenceSize) {
        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);

        AssetSymbolGroup ret = new AssetSymbolGroup();
        if (riskmodel instanceof FactorRiskModel) {
            ret = com.bravivex.portfolioprecision2.Analytics.computeImpliedBeta(((FactorRiskModel) riskmodel).getFactorRiskModel(),
                                                                                 asg,
                                                                                 getAssetSymbolSet(assets.getAssets()),
                                                                                 referenceSize);
        }
        if (riskmodel instanceof DenseRiskModel) {
            ret = com.bravivex.portfolioprecision2.Analytics.computeImpliedBeta(((DenseRiskModel) riskmodel).getDenseRiskModel(),
                                                                                 asg,
                                                                                 getAssetSymbolSet(assets.getAssets()),
                                                                                 referenceSize);
        }

        final SortedSet<AssetValue> retSet = getAssetValueSet(riskmodel.getWorkspace(), ret);
        ret.release();

        return retSet;
    }

    /**
     * Computes the market impact of trading from one portfolio to another.
     *
     * @param from starting holdings
     * @param to target holdings
     * @param buyImpacts impact per asset for buys
     * @param sellImpacts impact per asset for sells
     * @param useThreeHalvesPower if true, the trade value is raised to the power 3/2, otherwise squared
     * @return total impact
     */
    public double computeMarketImpact(final Holdings from,
                                      final Holdings to,
                                      final Group buyImpacts,
                                      final Group sellImpacts,
                                      final boolean useThreeHalvesPower) {
        // Both groups are checked together first, so that one message names both when both are
        // TEXT.
        if (Group.isTextUnitGroup(buyImpacts) && Group.isTextUnitGroup(sellImpacts)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getBuyImpactsCannotBeTextGroupError(buyImpacts)
                    + " and " + ErrorMessageHandler.getSellImpactsCannotBeTextGroupError(sellImpacts));
        }
        if (Group.isTextUnitGroup(buyImpacts)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getBuyImpactsCannotBeTextGroupError(buyImpacts));
        }
        if (Group.isTextUnitGroup(sellImpacts)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getSellImpactsCannotBeTextGroupError(sellImpacts));
        }

        // trades = to - from in currency
        final AssetSymbolGroup trades = getCurrencyHoldings(to);
        final AssetSymbolGroup buys = buyImpacts.getAssetSymbolGroup();
        final AssetSymbolGroup sells = sellImpacts.getAssetSymbolGroup();
        // The 'from' currency holdings are subtracted in place, leaving trades = to - from for
        // each asset. An asset that is only in 'from' becomes a negative trade.
        final AssetSymbolGroup fromHoldings = getCurrencyHoldings(from);
        trades.addTo(fromHoldings, -1.0);
        fromHoldings.release();

        double totalImpact = 0.0;
        final AssetSymbolGroup.Iterator iterator = trades.iterator();
        while (((Iterator) iterator).hasNext()) {
            final AssetSymbolGroup.Entry ae = (AssetSymbolGroup.Entry) ((Iterator) iterator).next();
            // A positive trade is a buy and uses the buy impact. Zero and negative trades use the
            // sell impact.
            final double impact = (ae.weight > 0.0 ? buys : sells).get(ae.symbol);
            double tradeValue = Math.abs(ae.weight);
            // With useThreeHalvesPower the value becomes |t|^1.5, otherwise |t|^2. For example, a
            // trade of 400 gives 400 * 20 = 8000 or 400 * 400 = 160000, which is then multiplied
            // by the impact.
            tradeValue *= useThreeHalvesPower ? Math.sqrt(tradeValue) : tradeValue;
            totalImpact += tradeValue * impact;
        }

        trades.release();

        return totalImpact;
    }

    /**
     * Computes the market implied returns of a Black-Litterman model; the model's aversion is restored afterwards.
     *
     * @param blm Black-Litterman model
     * @param aversion risk aversion
     * @return implied returns, or null if none could be computed
     */
    public Set<AssetValue> computeMarketImpliedReturns(final BlackLittermanModel blm, final double aversion) {
        Preconditions.checkNotNull(blm, "BlackLittermanModel cannot be null");

        final com.bravivex.portfolioprecision2.BlackLittermanModel blmImpl = blm.getImplemenationObject();
        if (blmImpl != null) {
            try {
                // The model's aversion is saved and written back after the call, so the model
                // keeps its own aversion.
                final double blmAversion = blmImpl.getAversion();
                final AssetSymbolGroup asg = blmImpl.computeMarketImpliedReturns(aversion);
                blmImpl.setAversion(blmAversion);

                // null is returned both when the call yields nothing and, below, when there is no
                // implementation object. Callers must check for it.
                if (asg == null) {
                    return null;
                }

                final SortedSet<AssetValue> retSet = getAssetValueSet(blm.getWorkspace(), asg);
                asg.release();
                return retSet;
            }
            catch (BlackLittermanException ex) {
                // The checked exception is rethrown unchecked with the original message.
                throw new IllegalStateException("Unexpected error: " + ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Computes the model alphas of a Black-Litterman model; the model's aversion and tau are restored afterwards.
     *
     * @param blm Black-Litterman model
     * @param tau non-negative tau
     * @param aversion risk aversion
     * @return model alphas, or null if none could be computed
     */
    public Set<AssetValue> computeModelAlphas(final BlackLittermanModel blm, final double tau, final double aversion) {
        Preconditions.checkNotNull(blm, "BlackLuttermanModel cannot be null");

        final com.bravivex.portfolioprecision2.BlackLittermanModel blmImpl = blm.getImplemenationObject();
        final String prefix = "Exception in Analytics.computeModelAlphas: ";

        // A negative tau is rejected before the model is read or changed.
        if (tau < 0.0) {
            throw new IllegalArgumentException(prefix + "Tau cannot be negative!");
        }

        try {
            // Both aversion and tau are saved and restored around the call.
            final double blmAversion = blmImpl.getAversion();
            final double blmTau = blmImpl.getTau();
            final AssetSymbolGroup asg = blmImpl.computeModelAlphas(tau, aversion);
            blmImpl.setAversion(blmAversion);
            blmImpl.setTau(blmTau);

            if (asg == null) {
                return null;
            }

            final SortedSet<AssetValue> retSet = getAssetValueSet(blm.getWorkspace(), asg);
            asg.release();
            return retSet;
        }
        catch (BlackLittermanException ex) {
            throw new IllegalStateException("Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * Marginal Contribution to Active Risk (MCAR) with respect to a given benchmark
     * for Risk Contribution calculation.
     *
     * @param riskmodel a {@code RiskModel}
     * @param holdings a {@code Holdings} object in {@code Asset}s
     * @param benchmark to be used to compare the holdings to
     * @param referenceValue size of the benchmark
     * @param forAssets a {@code Set} of {@code Asset}s for which to compute the MCAR.
     * @return a {@code Set} of {@code AssetValue}s containing the MCAR of each asset
     */
    public Set<AssetValue> computeMCAR(final RiskModel riskmodel,
                                       final Holdings holdings,
                                       final Group benchmark,
                                       final double referenceValue,
                                       final Collection<Asset> forAssets) {

        if (Group.isTextUnitGroup(benchmark)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
        }

        // convert setof asset values into asset currency vesion of it
        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);
        final AssetSymbolGroup bmark = benchmark.getCurrencyAssetSymbolGroup(priceGroup_,  referenceValue);
        // These are the assets for which MCAR is returned, whether or not they are held.
        final AssetSymbolSet assets = getAssetSymbolSet(forAssets);

        AssetSymbolGroup retG = null;
        if (riskmodel instanceof FactorRiskModel) {

            retG = com.bravivex.portfolioprecision2.Analytics.computeMCAR((((FactorRiskModel) riskmodel).
                                                                            getFactorRiskModel()),
                                                                           asg,
                                                                           bmark,
                                                                           assets);
        }
        if (riskmodel instanceof DenseRiskModel) {

            retG = com.bravivex.portfolioprecision2.Analytics.computeMCAR((((DenseRiskModel) riskmodel).
                                                                            getDenseRiskModel()),
                                                                           asg,
                                                                           bmark,
                                                                           assets);
        }

        //Done with Symbols and have a group
        assets.release();
        asg.release();
        bmark.release();

        // convert pfGroup active risks to set of AssetValues (the returned data structure)
        final SortedSet<AssetValue> retSet = getAssetValueSet(riskmodel.getWorkspace(), retG);
        retG.release();

        return retSet;
    }

    /**
     * Computes marginal contribution for a Portfolio of {@code Asset}s to total Risk in a RiskModel.
     * @param riskmodel a {@code RiskModel}
     * @param holdings a {@code Holdings} object in {@code Asset}s
     * @param forAssets a {@code Set} of {@code Asset}s for which to compute the MCTR.
     * @return a {@code Set} of {@code AssetValue}s containing the MCTR of each asset
     */
    public Set<AssetValue> computeMCTR(final RiskModel riskmodel,
                                       final Holdings holdings,
                                       final Collection<Asset> forAssets) {

        // convert setof asset values into asset currency vesion of it
        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);
        // grab the assets and put them into symbols
        final AssetSymbolSet assets = getAssetSymbolSet(forAssets);

        AssetSymbolGroup retG = null;
        if (riskmodel instanceof FactorRiskModel) {

            retG = com.bravivex.portfolioprecision2.Analytics.computeMCTR((((FactorRiskModel) riskmodel)
                                                                            .getFactorRiskModel()),
                                                                           asg,
                                                                           assets);
        }
        if (riskmodel instanceof DenseRiskModel) {

            retG = com.bravivex.portfolioprecision2.Analytics.computeMCTR((((DenseRiskModel) riskmodel).
                                                                            getDenseRiskModel()),
                                                                           asg,
                                                                           assets);
        }

        //Done with Symbols and have a group
        asg.release();
        assets.release();

        // convert pfGroup active risks to set of AssetValues (the returned data structure)
        final SortedSet<AssetValue> retSet = getAssetValueSet(riskmodel.getWorkspace(), retG);
        retG.release();

        return retSet;
    }
    /**
     * Marginal Contribution to Total Factor Risk relative to a portfolio.
     * Computes the contribution of {@code Asset}s to total Factor Risk in a {@link FactorRiskModel}.
     * <p>
     * Returned Factor MCTR value for an {@link Asset} represents how much Factor Risk will be added to 
     * the full holdings by a DOLLAR increase in that {@link Asset}.  Multiplying the MCTR and the asset 
     * holding value will give the portion of total factor risk attributable to that {@link Asset}.
     *<p>
     * <b>Marginal Contribution to Total Risk (MCTR)</b>
     * <br>
     * The change in risk (or risk attributable to) due to an infinitesimal increase in the position of an asset.
     * <br>
     * In this case, that means that the returned MCTR is a DOLLAR CHANGE in overall factor riskper each DOLLAR INCREASE 
     * (in the corresponding asset's position). 
     * So if a 1 share increase in a $30 Asset, causes the portfolio's factor risk to decrease 0.03, this would imply
     * that the corresponding MCTR would be 0.001. Equivalently, if a NEGATIVE 1 share increase in a $30 asset
     * (i.e., +1 share short) causes the portfolio factor risk to increase by 0.03, this would also imply
     * that the corresponding MCTR would be -0.001.
     * <p>
     * @param factorRiskModel a non-null {@link FactorRiskModel}
     * @param holdings portfolio
     * @param forAssets comprised of assets to use in the calculation.  If null, then the assets in the 
     * {@link FactorRiskModel} will be used in the calculation.
     * @return A {@code Set} of {@link AssetValue} containing assets and their corresponding weights.
     * Inclusive of the assets passed in the forAssets argument.
     */
    @SuppressWarnings("JdkObsolete")
    public Set<AssetValue> computeMarginalContributionToFactorRisk(final FactorRiskModel factorRiskModel, 
            final Holdings holdings,
            final Collection<Asset> forAssets) {
        Preconditions.checkNotNull(factorRiskModel, "Analytics.computeMarginalContributionToFactorRisk's risk model cannot be null.");
        Preconditions.checkNotNull(holdings, "Analytics.computeMarginalContributionToFactorRisk's holdings cannot be null.");
        // Values are computed for the held positions in shares first. handleComposites then adds
        // one entry per held composite, built from its constituents' values.
        Set<AssetValue> shareHoldings = getAsAssetValueSet(holdings);
        Set<AssetValue> coreMCTR = computeMarginalContributionToFactorRisk(factorRiskModel, shareHoldings, forAssets);
        return handleComposites(holdings, coreMCTR);
        }

    /**
     * Computes user Factor Level MCTR.
     * Computes MCTR restricted to a set of factors for a {@code Holdings} with respect to this model.
     *
     * @param frm factor risk model
     * @param holdings portfolio
     * @param factorGroups a {@code Set} of {@code RiskFactorGroup} to choose from
     * @param forAssets assets to compute; if null the model's assets are used
     * @return a {@code Map} of {@code Asset} to factor level MCTR
     */
    public Map<Asset, Double> computeFactorLevelMCTR(final FactorRiskModel frm, final Holdings holdings,
            final Set<RiskfactorGroup> factorGroups, Collection<Asset> forAssets) {
        Preconditions.checkNotNull(frm, "Risk model cannot be null");
        Preconditions.checkNotNull(holdings, "Holdings cannot be null");
        // A null forAssets means every asset of the model.
        forAssets = forAssets == null ? frm.getAssets() : forAssets;
        final double factorRisk = computeFactorRisk(frm, holdings);


        final AssetSymbolGroup asg = new AssetSymbolGroup();
        // Currency values with composites split into constituents, plus a 0.0 entry for each asset
        // of forAssets that is not held. The key order of this LinkedHashMap fixes the row order
        // of the exposure matrix and of the product below.
        Map<Asset, Double> currencyHoldings = getHoldingsMap(holdings, forAssets, true);
        for (Map.Entry<Asset, Double> entry: currencyHoldings.entrySet()) {
            asg.put(entry.getKey().getAssetSymbol(), entry.getValue());
        }

        // currencyHoldings has its composites resolved; the exposure matrix resolves composites against the factors too
        RealMatrix expsoureMatrix = getFactorExposureMatrix(frm, factorGroups, currencyHoldings.keySet());

        // Implied factor returns of the holdings, one per model factor. Their count must equal the
        // matrix column count, which is the model's full factor count, for the multiply to
        // succeed.
        final double [] omegaBW = com.bravivex.portfolioprecision2.Analytics
                .computeImpliedFactorReturns(frm.getFactorRiskModel(), asg);
        RealMatrix vector = new Array2DRowRealMatrix(omegaBW);

        // Row i sums, over the chosen factors, the asset's exposure times the implied factor
        // return. Factors outside factorGroups have zero columns and drop out.
        RealMatrix product = expsoureMatrix.multiply(vector);
        int i = 0;

        Map<Asset, Double> map = new LinkedHashMap<>();
        for (Asset a: currencyHoldings.keySet()) {
            // Entries are matched to rows by position. This relies on keySet iterating in the same
            // order that built the matrix rows; both come from the same map.
            map.put(a, product.getEntry(i, 0) / factorRisk);
            i++;
        }

        // Composites in forAssets get a value rebuilt from their constituents and other assets are
        // copied. Assets outside forAssets are dropped.
        return handleComposites(forAssets, map);
    }

    private Map<Asset, Double> handleComposites(final Collection<Asset> forAssets, final Map<Asset, Double> map) {
        // The result follows forAssets order. A composite's value is the composition-weighted sum
        // of its constituents' values, with percent compositions scaled by 0.01. For example, 40%
        // of a constituent valued 0.05 adds 0.02. Every constituent must be present in map, or
        // unboxing its missing value throws NullPointerException. getHoldingsMap adds every
        // constituent of a requested composite for that reason. A non-composite missing from map
        // is stored with a null value.
        Map<Asset, Double> required = new LinkedHashMap<>();
        for (final Asset asset: forAssets) {
            if (asset instanceof CompositeAsset) {
                final Group composition = ((CompositeAsset) asset).getAssetCompositionGroup();
                final double scaleFactor = (composition.getUnit() == Unit.PERCENT) ? 0.01 : 1.0;
                double compositeValue = 0.0;
                for (final Asset constituent: composition.getAssets()) {
                    compositeValue += scaleFactor * composition.getComposition(constituent) * map.get(constituent);
                }

                required.put(asset, compositeValue);
            } else {
                required.put(asset, map.get(asset));
            }
        }

        return required;
    }

    /**
     * Factor-level marginal contribution to active factor risk. This works like
     * computeFactorLevelMCTR, but on holdings minus the benchmark scaled to referenceValue, and
     * divides by active factor risk. referenceValue must exceed 1.0.
     */
    public Map<Asset, Double> computeFactorLevelMCAR(final FactorRiskModel frm, final Holdings holdings, Group benchmark,
            final double referenceValue,
            final Set<RiskfactorGroup> factorGroups, Collection<Asset> forAssets) {
        Preconditions.checkNotNull(frm, "Risk model cannot be null");
        Preconditions.checkNotNull(holdings, "Holdings cannot be null");
        Preconditions.checkNotNull(benchmark, "Benchmark cannot be null.");
        Preconditions.checkArgument(referenceValue > 1.0d, "ReferenceValue cannot be less than 1.0");
        forAssets = forAssets == null ? frm.getAssets() : forAssets; 

        final double activeFactorRisk = computeActiveFactorRisk(frm, holdings, benchmark, referenceValue);

        final AssetSymbolGroup asg = new AssetSymbolGroup();
        Map<Asset, Double> currencyHoldings = getHoldingsMap(holdings, forAssets, true);
        Map<Asset, Double> benchmarkHoldings = getBenchmarkHoldings(benchmark, referenceValue, true);            

        // Sets.union is a live view that iterates the holdings keys first, then the keys only the
        // benchmark has. The same order feeds asg, the matrix rows and the result, so the three
        // stay aligned.
        Set<Asset> allAssets = Sets.union(currencyHoldings.keySet(), benchmarkHoldings.keySet());

        for (Asset a: allAssets) {
            // An asset on only one side gets 0 on the other, so its active value is the full
            // position or its negative.
            final double holdingsVal = (currencyHoldings.containsKey(a)) ? currencyHoldings.get(a) : 0.0;
            final double benchmarkVal = (benchmarkHoldings.containsKey(a)) ? benchmarkHoldings.get(a) : 0.0;
            asg.put(a.getAssetSymbol(), holdingsVal-benchmarkVal);
        }

        RealMatrix expsoureMatrix = getFactorExposureMatrix(frm, factorGroups, allAssets);

        final double [] omegaBW = com.bravivex.portfolioprecision2.Analytics
                .computeImpliedFactorReturns(frm.getFactorRiskModel(), asg);
        RealMatrix vector = new Array2DRowRealMatrix(omegaBW);

        RealMatrix product = expsoureMatrix.multiply(vector);
        int i = 0;

        Map<Asset, Double> map = new LinkedHashMap<>();
        for (Asset a: allAssets) {
            // The position i follows allAssets, matching row i of the product.
            map.put(a, product.getEntry(i, 0) / activeFactorRisk);
            i++;
        }
        return handleComposites(forAssets, map);
    }

    private Map<Asset, Double> getBenchmarkHoldings(final Group benchmark, final double referenceValue, final boolean resolveComposites) {
        final Map<Asset, Double> benchmarkHoldings = new LinkedHashMap<>();
        // The source is copied into a LinkedHashMap because it is a read-only transformed view.
        // The composite expansion below needs to put and remove entries.
        benchmarkHoldings.putAll(getBenchmarkHoldingsBeforeResolveComposites(benchmark, referenceValue));

        if (resolveComposites) {

            final Set<Asset> composites = new LinkedHashSet<>();
            final Set<Asset> inputs = new LinkedHashSet<>();
            // The loop iterates a snapshot of the keys. Putting constituents into
            // benchmarkHoldings while iterating it directly would throw
            // ConcurrentModificationException.
            inputs.addAll(benchmarkHoldings.keySet());

            for (Asset asset: inputs) {
                if (asset instanceof CompositeAsset) {

                    composites.add(asset);
                    final Group composition = ((CompositeAsset) asset).getAssetCompositionGroup();

                    for (Asset constituent: composition.getAssets()) {
                        final double val = (benchmarkHoldings.containsKey(constituent)) ? benchmarkHoldings.get(constituent) : 0.0;
                        // percent compositions are scaled to fractions
                        final double scaleFactor = (composition.getUnit() == Unit.PERCENT) ? 0.01 : 1.0;
                        // The constituent gets its share of the composite's value added to any
                        // direct holding. For example, a composite worth 500 with 40% in A adds
                        // 0.01 * 40 * 500 = 200 to A.
                        benchmarkHoldings.put(constituent, val + 
                                scaleFactor * composition.getComposition(constituent) * benchmarkHoldings.get(asset));
                    }
                }
            }

            // Composites are removed only after all expansion, because each expansion reads the
            // composite's own value.
            for (Asset a: composites) {
                benchmarkHoldings.remove(a);
            }
        }

        return benchmarkHoldings;
    }

    private Map<Asset, Double> getBenchmarkHoldingsBeforeResolveComposites(final Group benchmark, final double referenceValue) {
        Map<Asset, Double> benchmarkHoldings = new LinkedHashMap<>();
        // Values are rescaled so that they sum to referenceValue. For example, 10 and 30 shares of
        // assets priced 5 give 50 and 150, summing to 200. With referenceValue 1000 the factor is
        // 5, and the values become 250 and 750.
        double sum = 0.0;
        if (benchmark.getUnit().equals(Unit.SHARES)) {
            for (Asset a: benchmark.getAssets()) {
                // An unpriced asset is valued at 0 and so carries no weight.
                double price = (priceGroup_.containsAsset(a)) ? priceGroup_.getComposition(a) : 0.0;
                double value = benchmark.getComposition(a) * price;
                benchmarkHoldings.put(a, value);
                sum+=value;
            }
        } 
        else if (benchmark.getUnit() == Unit.CURRENCY || benchmark.getUnit() == Unit.PERCENT) {
            // Currency and percent compositions are taken as relative weights. The rescale below
            // removes their unit.
            for (Asset a: benchmark.getAssets()) {
                benchmarkHoldings.put(a, benchmark.getComposition(a));
                sum+=benchmark.getComposition(a);
            }
        }
        else {
            // Any other benchmark unit is rejected.
            throw new IllegalArgumentException("Invalid Benchmark Group" + this);
        }

        final double factor = referenceValue / sum;
        // transformValues returns a lazy view, so the factor is applied on each read and the view
        // rejects put.
        benchmarkHoldings = Maps.transformValues(benchmarkHoldings,
                new Function<Double, Double> () {
            @Override
            public Double apply(Double input) {
                return(input * factor);
            }
        }
                );

        return benchmarkHoldings;
    } 


    /**
     * Currency value per asset is shares times price, or 0 when the asset has no price. With
     * resolveComposites, a composite's value is spread over its constituents by composition
     * weight, and the composite itself gets no key. Values for the same asset, held directly and
     * through composites, add up. Finally every asset of forAssets is present, constituents in
     * place of composites when resolving, at 0.0 if not held.
     */
    private Map<Asset, Double> getHoldingsMap(final Holdings holdings, final Collection<Asset> forAssets, final boolean resolveComposites) {
        final Map<Asset, Double> currencyHoldings = new LinkedHashMap<>();
        for (Asset a: holdings.getAssets()) {
            final double shares = holdings.getShares(a);
            final double price = (priceGroup_.containsAsset(a)) ? priceGroup_.getComposition(a) : 0;
            if (resolveComposites && a instanceof CompositeAsset) {
                final Group composition = ((CompositeAsset) a).getAssetCompositionGroup();
                final double scaleFactor = (composition.getUnit() == Unit.PERCENT) ? 0.01 : 1.0;

                for (Asset constituent: composition.getAssets()) {
                    final double val = (currencyHoldings.containsKey(constituent)) ? currencyHoldings.get(constituent) : 0;
                    // For example, 10 composite shares at 50 with a 40% constituent add 0.01 * 40
                    // * 500 = 200 to that constituent.
                    currencyHoldings.put(constituent, val + scaleFactor * composition.getComposition(constituent) * shares * price);
                }
            } else {
                final double val = (currencyHoldings.containsKey(a)) ? currencyHoldings.get(a) : 0;
                currencyHoldings.put(a, val + shares * price);
            }
        }
        includeAssetsinHoldingsMap(forAssets, currencyHoldings, resolveComposites);
        return currencyHoldings;
    }

    /**
     * Adds a 0.0 entry for each requested asset not yet present, descending into composites when
     * resolving. Existing values are left untouched.
     */
    private void includeAssetsinHoldingsMap(final Collection<Asset> forAssets, final Map<Asset, Double> shareHoldings, final boolean resolveComposites) {
        for (Asset asset: forAssets) {
            if (resolveComposites && asset instanceof CompositeAsset) {
                includeAssetsinHoldingsMap(((CompositeAsset) asset).getAssetCompositionGroup().getAssets(), shareHoldings, resolveComposites);
            } else if (!shareHoldings.containsKey(asset)) {
                shareHoldings.put(asset, 0.0);
            }
        }
    }

    /**
     * Rows follow the iteration order of shareHoldings, and columns are the model's factor
     * indices. Only the columns of factorGroups are filled; all others stay 0, which limits the
     * later product with factor returns to those factors. A composite row is the
     * composition-weighted sum of its constituents' exposures. An asset outside a factor gets 0.
     */
    private RealMatrix getFactorExposureMatrix(final FactorRiskModel frm, final Set<RiskfactorGroup> factorGroups, final Set<Asset> shareHoldings) {

        final RealMatrix expsoureMatrix = new Array2DRowRealMatrix(shareHoldings.size(), frm.getRiskfactors().size());
        for (RiskfactorGroup rfg: factorGroups) {
            final int factorIndex = rfg.getFactorIndex();
            int j = 0;
            for (Asset asset: shareHoldings) {
                double val = 0;
                if (asset instanceof CompositeAsset) {
                    final Group composition = ((CompositeAsset) asset).getAssetCompositionGroup();
                    final double scaleFactor = (composition.getUnit() == Unit.PERCENT) ? 0.01 : 1.0;

                    for (Asset constituent: composition.getAssets()) {
                        double tmp = (rfg.containsAsset(constituent)) ? scaleFactor * composition.getComposition(constituent) * rfg.getComposition(constituent) : 0;
                        val += tmp;
                    }
                } else {
                    val = (rfg.containsAsset(asset)) ? rfg.getComposition(asset) : 0;

                }

                // Each factor writes only its own column, so the order of factorGroups does not
                // matter.
                expsoureMatrix.setEntry(j, factorIndex, val);
                j++;
            }
        }

        return expsoureMatrix;
    }


    /**
     * Factor MCTR divided by {@code Holdings} Total Factor Risk for an {@code Asset}
     *
     * Percent Factor Risk Contribution (PFRC) of an asset with respect to a set of risk factor returns.
     *
     * PFRC = {Holdings} * FactorMCTR / (computeFactorRisk({Holdings}))
     *
     * Returned Percentage Factor Risk Contribution value for an {@link Asset} represents the percentage contribution to the
     * total factor risk of the {@code portfolio}.
     * Multiplying the percentage and the total factor risk will give the portion of total factor risk attributable to that {@link Asset}.
     *
     * @param frm a non-null {@link FactorRiskModel}
     * @param holdings portfolio
     * @param factorGroups a list composed by the {@link RiskfactorGroup}s that you wish to perform the computations on.
     * @param forAssets comprised of assets to use in the calculation.  If null, then the assets in the 
     * {@link FactorRiskModel} will be used in the calculation.
     * @param resolveComposites if true, composite assets are left out of the result.
     * @return A {@code Map} containing assets and their corresponding contributions.
     */
    public Map<Asset, Double> computeFactorLevelPercentFactorRiskContribution(final FactorRiskModel frm, final Holdings holdings, 
            final Set<RiskfactorGroup> factorGroups, Collection<Asset> forAssets, final boolean resolveComposites) {
        Preconditions.checkNotNull(frm, "Risk model cannot be null");
        Preconditions.checkNotNull(holdings, "Holdings cannot be null");
        final double factorRisk = computeFactorRisk(frm, holdings);
        forAssets = forAssets == null ? frm.getAssets() : forAssets;
        final Map<Asset, Double> currencyHoldings = getHoldingsMap(holdings, forAssets, resolveComposites);
        final Map<Asset, Double> assetFactorMCTR = computeFactorLevelMCTR(frm, holdings, factorGroups, forAssets);

        final Map<Asset, Double> factorRiskContribution = new LinkedHashMap<>();
        // Near-zero factor risk returns an empty map rather than dividing by it.
        if (Math.abs(factorRisk) > TOLERANCE) {
            for (Map.Entry<Asset, Double> entry: assetFactorMCTR.entrySet()) {
                final Asset a = entry.getKey();
                final double currVal = (currencyHoldings.containsKey(a)) ? currencyHoldings.get(a) : 0.0;
                // Contribution = currency value * MCTR / factor risk. For example, a currency
                // value of 2000 with MCTR 0.01 and factor risk 50 gives 0.4.
                final double contribution = currVal * entry.getValue() / factorRisk;

                // With resolveComposites, composites have no currency value of their own in
                // currencyHoldings, so they are left out of the result.
                if (!(resolveComposites && a instanceof CompositeAsset))
                    factorRiskContribution.put(a, contribution);
            } 
        }
        return factorRiskContribution;
    }

    /**
     * Factor Active Risk Contribution divided by Total Active Factor Risk for an {@code Asset}.
     *
     * Percent Active Factor Risk Contribution (PAFRC) of an asset with respect to a set of risk factor returns.
     *
     * PAFRC = ({Holdings}-{Benchmark}) * ActiveFactorMCAR / computeActiveFactorRisk({Holdings}, {benchmark})
     *
     * Returned Percent Active Factor Risk Contribution value for an {@link Asset} represents the percentage contribution
     * to the total Active Factor Risk for that {@code portfolio}.
     *
     * @param frm a non-null {@link FactorRiskModel}
     * @param holdings portfolio
     * @param benchmark benchmark to be used to identify the active position of the portfolio relative to it.
     * @param referenceValue reference value for the benchmark.
     * @param factorGroups a list composed by the {@link RiskfactorGroup}s that you wish to perform the computations on.
     * @param forAssets comprised of assets to use in the calculation.  If null, then the assets in the 
     * {@link FactorRiskModel} will be used in the calculation.
     * @param resolveComposites if true, composite assets are left out of the result.
     * @return A {@code Map} containing assets and their corresponding contributions.
     */
    public Map<Asset, Double> computeFactorLevelPercentActiveFactorRiskContribution(final FactorRiskModel frm, final Holdings holdings, 
            final Group benchmark, final double referenceValue,
            final Set<RiskfactorGroup> factorGroups, Collection<Asset> forAssets, final boolean resolveComposites) {
        Preconditions.checkNotNull(frm, "Risk model cannot be null");
        Preconditions.checkNotNull(holdings, "Holdings cannot be null");
        Preconditions.checkNotNull(benchmark, "Benchmark cannot be null.");
        Preconditions.checkArgument(referenceValue > 1.0, "ReferenceValue cannot be less than 1.0");

        forAssets = forAssets == null ? frm.getAssets() : forAssets;
        final double activeFactorRisk = computeActiveFactorRisk(frm, holdings, benchmark, referenceValue);

        final Map<Asset, Double> currencyHoldings = getHoldingsMap(holdings, forAssets, resolveComposites);

        final Map<Asset, Double> benchmarkHoldings = getBenchmarkHoldings(benchmark, referenceValue, resolveComposites);
        final Map<Asset, Double> assetMCAFR = computeFactorLevelMCAR(frm, holdings, benchmark, referenceValue, factorGroups, forAssets);

        final Map<Asset, Double> factorRiskContribution = new LinkedHashMap<>();
        // Near-zero active factor risk returns an empty map. The active risk can be negative, so
        // its absolute value is tested.
        if (Math.abs(activeFactorRisk) > TOLERANCE) {

            for (Map.Entry<Asset, Double> entry: assetMCAFR.entrySet()) {
                final Asset a = entry.getKey();
                final double mcar = entry.getValue();
                final double holdingsVal = (currencyHoldings.containsKey(a)) ? currencyHoldings.get(a) : 0.0;
                final double benchmarkVal = (benchmarkHoldings.containsKey(a)) ? benchmarkHoldings.get(a) : 0.0;
                // Contribution = MCAR * (holding - benchmark) / active factor risk. For example,
                // MCAR 0.02 on an active position of 3000 - 1000 with active factor risk 80 gives
                // 0.5.
                final double contribution = mcar * (holdingsVal-benchmarkVal) / activeFactorRisk;

                if (!(resolveComposites && a instanceof CompositeAsset))
                    factorRiskContribution.put(a, contribution);
            }
        }

        return factorRiskContribution;
    }

    /**
     * Marginal Contribution to Total Specific Risk.
     * Computes the contribution of {@code Asset}s to Specific (non-factor / non-systemic) Risk in a {@link FactorRiskModel}.
     * <p>
     * Returned Specific MCTR value for an {@link Asset} represents how much Specific Risk will be added to 
     * the full holdings by a DOLLAR increase in that {@link Asset}.  Multiplying the MCTR and the asset 
     * holding value will give the portion of total Specific Risk attributable to that {@link Asset}.
     *<p>
     * <b>Marginal Contribution to Total Risk (MCTR)</b>
     * <br>
     * The change in risk (or risk attributable to) due to an infinitesimal increase in the position of an asset.
     * <br>
     * In this case, that means that the returned MCTR is a DOLLAR CHANGE in overall specific risk per each DOLLAR INCREASE 
     * (in the corresponding asset's position). 
     * So if a 1 share increase in a $30 Asset, causes the portfolio's specific risk to decrease 0.03, this would imply
     * that the corresponding MCTR would be 0.001. Equivalently, if a NEGATIVE 1 share increase in a $30 asset
     * (i.e., +1 share short) causes the portfolio specific risk to increase by 0.03, this would also imply
     * that the corresponding MCTR would be -0.001.
     * <p>
     * @param factorRiskModel a non-null {@link FactorRiskModel}
     * @param holdings portfolio
     * @param forAssets comprised of assets to use in the calculation.  If null, then the assets in the 
     * {@link FactorRiskModel} will be used in the calculation.
     * @return A {@code Set} of {@link AssetValue} containing assets and their corresponding weights.
     * Inclusive of the assets passed in the forAssets argument.
     */
    @SuppressWarnings("JdkObsolete")
    public Set<AssetValue> computeMarginalContributionToSpecificRisk(final FactorRiskModel factorRiskModel, 
            final Holdings holdings,
            final Collection<Asset> forAssets) {
        Preconditions.checkNotNull(factorRiskModel, "Analytics.computeMarginalContributionToSpecificRisk's risk model cannot be null.");
        Preconditions.checkNotNull(holdings, "Analytics.computeMarginalContributionToSpecificRisk's holdings cannot be null.");
        // Same two steps as the factor version: values for the positions in shares, then one value
        // per held composite.
        Set<AssetValue> shareHoldings = getAsAssetValueSet(holdings);
        Set<AssetValue> coreMCTSR = computeMarginalContributionToSpecificRisk(factorRiskModel, shareHoldings, forAssets);
        return handleComposites(holdings, coreMCTSR);
    }

    /**
     * See {@link #computePercentFactorRiskContribution(FactorRiskModel, Holdings, Collection, boolean)}.
     *
     * @param factorRiskModel model with factor groups
     * @param holdings portfolio
     * @param forAssets comprised of assets
     * @return set of portfolio's assets contributing to total factor risk
     * @deprecated replaced by {@link #computePercentFactorRiskContribution(FactorRiskModel, Holdings, Collection, boolean)}.
     */
    @Deprecated
    public Set<AssetValue> computePercentFactorRiskContribution(final FactorRiskModel factorRiskModel,
            final Holdings holdings,
            final Collection<Asset> forAssets) {
        return computePercentFactorRiskContribution(factorRiskModel, holdings, forAssets, false);
     }
    
    /**
     * Marginal Contribution to Total Factor Risk times the holding, divided by the portfolio Total Factor Risk, for an {@code Asset}.
     *
     * Percent Factor Risk Contribution (PFRC) of an asset with respect to a factor returns.
     * 
     * Returned Percentage Factor Risk Contribution value for an {@link Asset} represents the percentage contribution to the 
     * total factor risk of the {@code portfolio}.
     *
     * @param factorRiskModel a non-null {@link FactorRiskModel}.
     * @param holdings portfolio
     * @param forAssets {@code Collection} of {@code Assets}.
     * @param resolveComposites boolean value specifying whether or not to resolve composite assets in the set.
     * @return A {@code Set} of {@link AssetValue} containing assets and their corresponding contributions.
     * Composite assets are left out when resolveComposites is true.
     */
    public Set<AssetValue> computePercentFactorRiskContribution(final FactorRiskModel factorRiskModel, 
            final Holdings holdings,
            final Collection<Asset> forAssets, final boolean resolveComposites) {
        Preconditions.checkNotNull(factorRiskModel, "Analytics.computePercentFactorRiskContribution's risk model cannot be null.");
        Preconditions.checkNotNull(holdings, "Analytics.computePercentFactorRiskContribution's holdings cannot be null.");
        // A null forAssets is replaced by the model's assets, so the marginal values and the
        // currency values cover the same assets.
        final Collection<Asset> forAssetz = forAssets == null ? factorRiskModel.getAssets() : forAssets; 

        Set<AssetValue> assetMCTFR = computeMarginalContributionToFactorRisk(factorRiskModel, holdings, forAssetz);
        double totalFactorRisk = computeFactorRisk(factorRiskModel, holdings);

        Set<AssetValue> factorRiskContribution = new HashSet<>();
        // Near-zero total factor risk returns an empty set, and the currency map is not built at
        // all.
        if (Math.abs(totalFactorRisk) > TOLERANCE) {

            final Map<Asset, Double> currencyHoldings = getHoldingsMap(holdings, forAssetz, resolveComposites);
            for (AssetValue av: assetMCTFR) {
                final Asset asset = av.getAsset();

                final Double currencyVal = (currencyHoldings.containsKey(asset)) ? currencyHoldings.get(asset) : 0.0;
                // For example, 2000 in currency with marginal contribution 0.01 and total factor
                // risk 50 gives 0.4.
                final double contribution = currencyVal * av.getValue() / totalFactorRisk;

                // keep comp asset based returns if requested
                if (!(resolveComposites && asset instanceof CompositeAsset)) {
                    factorRiskContribution.add(new AssetValue(asset, contribution));
                }
            }
        }

        return factorRiskContribution;
    }

    /**
     * See {@link #computePercentSpecificRiskContribution(FactorRiskModel, Holdings, Collection, boolean)}.
     * 
     * @param factorRiskModel model with factor groups
     * @param holdings portfolio
     * @param forAssets comprised of assets
     * @return set of portfolio's assets contributing to total specific risk  
     * @deprecated replaced by {@link #computePercentSpecificRiskContribution(FactorRiskModel, Holdings, Collection, boolean)}.
     */
    @Deprecated
    public Set<AssetValue> computePercentSpecificRiskContribution(FactorRiskModel factorRiskModel,
    		final Holdings holdings,
            final Collection<Asset> forAssets) {
        return computePercentSpecificRiskContribution(factorRiskModel, holdings, forAssets, false);
    }  
    
    /**
     * Marginal Contribution to Specific Risk times the holding, divided by the portfolio Specific Risk, for an {@code Asset}.
     *
     *<p>
     * @param factorRiskModel a non-null {@link FactorRiskModel}.
     * @param holdings portfolio
     * @param forAssets {@code Collection} of {@code Assets}.
     * @param resolveComposites boolean value specifying whether or not to resolve composite assets in the set.
     * @return A {@code Set} of {@link AssetValue} containing assets and their corresponding contributions.
     * Composite assets are left out when resolveComposites is true.
     */
    public Set<AssetValue> computePercentSpecificRiskContribution(FactorRiskModel factorRiskModel,
            final Holdings holdings,
            final Collection<Asset> forAssets, final boolean resolveComposites) {
        Preconditions.checkNotNull(factorRiskModel, "Analytics.computeMarginalContributionToSpecificRisk's risk model cannot be null.");
        Preconditions.checkNotNull(holdings, "Analytics.computeMarginalContributionToSpecificRisk's holdings cannot be null.");
        final Collection<Asset> forAssetz = forAssets == null ? factorRiskModel.getAssets() : forAssets;

        Set<AssetValue> assetMCTSR = computeMarginalContributionToSpecificRisk(factorRiskModel, holdings, forAssetz);
        // The denominator is the portfolio's specific risk, the same quantity the specific-only
        // marginal values are taken against.
        double totalSpecificRisk = computeSpecificRisk(factorRiskModel, holdings);

        Set<AssetValue> specificRiskContribution = new HashSet<>();
        // Near-zero specific risk returns an empty set.
        if (Math.abs(totalSpecificRisk) > TOLERANCE) {

            final Map<Asset, Double> currencyHoldings = getHoldingsMap(holdings, forAssetz, resolveComposites);
            for (AssetValue av: assetMCTSR) {
                final Asset asset = av.getAsset();

                final Double currencyVal = (currencyHoldings.containsKey(asset)) ? currencyHoldings.get(asset) : 0.0;
                final double contribution = currencyVal * av.getValue() / totalSpecificRisk;

                // keep composite asset based returns if requested
                if (!(resolveComposites && asset instanceof CompositeAsset)) {
                    specificRiskContribution.add(new AssetValue(asset, contribution));
                }
            }
        }

        return specificRiskContribution;
    }

    /**
     * Marginal Contribution to Total Factor Risk relative to a portfolio's active risk.
     * Computes sensitivity of an asset in a portfolio   to the factor portion of active risk in a {@link FactorRiskModel}.
     * <p>
     * Returned Factor MCTR value for an {@link Asset} represents how much Factor Risk will be added to 
     * the active holdings with a DOLLAR increase in that {@link Asset}.  Multiplying the MCTR and the asset 
     * active holding value will give the portion of total factor risk attributable to that {@link Asset}.
     *<p>
     * <b>Marginal Contribution to Total Risk (MCTR)</b>
     * <br>
     * The change in risk (or risk attributable to) due to an infinitesimal increase in the position of an asset.
     * <br>
     * In this case, that means that the returned MCTR is a DOLLAR CHANGE in overall active factor risk per each DOLLAR INCREASE 
     * (in the corresponding asset's position). 
     * So if a 1 share increase in a $30 Asset, causes the portfolio's factor active risk to decrease 0.03, this would imply
     * that the corresponding MCTR would be 0.001. Equivalently, if a NEGATIVE 1 share increase in a $30 asset
     * (i.e., +1 share short) causes the portfolio factor active risk to increase by 0.03, this would also imply
     * that the corresponding MCTR would be -0.001.
     * <p>
     * @param factorRiskModel a {@code FactorRiskModel}
     * @param holdings a {@code Holdings} object in {@code Asset}s
     * @param benchmark to be used to compare the holdings to
     * @param referenceValue - size of the benchmark
     * @param forAssets a {@code Set} of {@code Asset}s for which to compute the contribution.
     * @return a {@code Set} of {@code AssetValue}s containing the contribution of each asset
     */
    @SuppressWarnings("JdkObsolete")
    public Set<AssetValue> computeMarginalContributionToActiveFactorRisk(final FactorRiskModel factorRiskModel, 
            final Holdings holdings,
            final Group benchmark,
            final double referenceValue,
            final Collection<Asset> forAssets) {
        Preconditions.checkNotNull(factorRiskModel, "Analytics.computeMarginalContributionToActiveFactorRisk's risk model cannot be null.");
        Preconditions.checkNotNull(holdings, "Analytics.computeMarginalContributionToActiveFactorRisk's holdings cannot be null.");
        Preconditions.checkNotNull(benchmark, "Analytics.computeMarginalContributionToActiveFactorRisk's benchmark cannot be null.");
        Preconditions.checkArgument(referenceValue > 1.0d, "Analytics.computeMarginalContributionToActiveFactorRisk's referenceValue cannot be less than 1.0");

        // Active holdings are taken in shares. handleComposites then adds values for the
        // portfolio's own composites, not the benchmark's.
        final Set<AssetValue> activeShareHoldings = computeActiveHoldings(holdings, benchmark, referenceValue);
        Set<AssetValue> coreMCAR = computeMarginalContributionToFactorRisk(factorRiskModel, activeShareHoldings, forAssets);
        return handleComposites(holdings, coreMCAR);    
    }

    /**
     * Marginal Contribution to Total Specific Risk relative to a portfolio's active risk.
     * Computes sensitivity of an asset in a portfolio to the specific portion of active risk in a {@link FactorRiskModel}.
     * <p>
     * Returned Specific MCTR value for an {@link Asset} represents how much Specific Risk will be added to 
     * the active holdings with a DOLLAR increase in that {@link Asset}.
     *<p>
     * <b>Marginal Contribution to Total Risk (MCTR)</b>
     * <br>
     * The change in risk (or risk attributable to) due to an infinitesimal increase in the position of an asset.
     * <br>
     * In this case, that means that the returned MCTR is a DOLLAR CHANGE in overall active specific risk per each DOLLAR INCREASE 
     * (in the corresponding asset's position). 
     * So if a 1 share increase in a $30 Asset, causes the portfolio's specific active risk to decrease 0.03, this would imply
     * that the corresponding MCTR would be 0.001. Equivalently, if a NEGATIVE 1 share increase in a $30 asset
     * (i.e., +1 share short) causes the portfolio specific active risk to increase by 0.03, this would also imply
     * that the corresponding MCTR would be -0.001.
     * <p>
     * @param factorRiskModel a {@code FactorRiskModel}
     * @param holdings a {@code Holdings} object in {@code Asset}s
     * @param benchmark to be used to compare the holdings to
     * @param referenceValue - size of the benchmark
     * @param forAssets a {@code Set} of {@code Asset}s for which to compute the contribution.
     * @return a {@code Set} of {@code AssetValue}s containing the contribution of each asset
     */
    public Set<AssetValue> computeMarginalContributionToActiveSpecificRisk(final FactorRiskModel factorRiskModel, 
            final Holdings holdings,
            final Group benchmark,
            final double referenceValue,
            final Collection<Asset> forAssets) {
        Preconditions.checkNotNull(factorRiskModel, "Analytics.computeMarginalContributionToActiveSpecificRisk's risk model cannot be null.");
        Preconditions.checkNotNull(holdings, "Analytics.computeMarginalContributionToActiveSpecificRisk's holdings cannot be null.");
        Preconditions.checkNotNull(benchmark, "Analytics.computeMarginalContributionToActiveSpecificRisk's benchmark cannot be null.");
        Preconditions.checkArgument(referenceValue > 1.0d, "Analytics.computeMarginalContributionToActiveSpecificRisk's referenceValue cannot be less than 1.0");

        // Same as the factor variant, but against the specific-risk-only model.
        final Set<AssetValue> activeShareHoldings = computeActiveHoldings(holdings, benchmark, referenceValue);
        Set<AssetValue> coreMCASR = computeMarginalContributionToSpecificRisk(factorRiskModel, activeShareHoldings, forAssets);
        return handleComposites(holdings, coreMCASR); 
    }

    /**
     * See {@link #computePercentActiveFactorRiskContribution(FactorRiskModel, Holdings, Group, double, Collection, boolean)}.
     * 
     * @param factorRiskModel model with factor groups
     * @param holdings portfolio
     * @param benchmark used to compare portfolio
     * @param referenceValue size of the benchmark 
     * @param forAssets comprised of assets
     * @return set of portfolio's active assets contributing to active factor risk 
     * @deprecated replaced by {@link #computePercentActiveFactorRiskContribution(FactorRiskModel, Holdings, Group, double, Collection, boolean)}.
     */
    @Deprecated
    public Set<AssetValue> computePercentActiveFactorRiskContribution(final FactorRiskModel factorRiskModel,
                                                                      final Holdings holdings, 
                                                                      final Group benchmark,
                                                                      final double referenceValue,
                                                                      final Collection<Asset> forAssets) {
        return computePercentActiveFactorRiskContribution(factorRiskModel,
                holdings,
                benchmark,
                referenceValue,
                forAssets,false);
    }

    /**
     * Marginal Contribution to Active Factor Risk times the active position, divided by the Active Factor Risk, for an {@code Asset}.
     *
     * Percent Factor Active Risk Contribution (PAFRC) of an asset with respect to a factor returns.
     * 
     * Returned Percentage Factor Risk Contribution value for an {@link Asset} represents the percentage contribution to the 
     * active factor risk of the {@code portfolio}.
     *
     * @param factorRiskModel a non-null {@link FactorRiskModel}.
     * @param holdings portfolio
     * @param benchmark used to compare portfolio
     * @param referenceValue size of the benchmark 
     * @param forAssets {@code Collection} of {@code Assets}.
     * @param resolveComposites boolean value specifying whether or not to resolve composite assets in the set.
     * @return A {@code Set} of {@link AssetValue} containing assets and their corresponding contributions.
     * Composite assets are left out when resolveComposites is true.
     */
    public Set<AssetValue> computePercentActiveFactorRiskContribution(final FactorRiskModel factorRiskModel, 
            final Holdings holdings,
            final Group benchmark,
            final double referenceValue,
            final Collection<Asset> forAssets,
            final boolean resolveComposites) {
        Preconditions.checkNotNull(factorRiskModel, "Analytics.computePercentActiveFactorRiskContribution's risk model cannot be null.");
        Preconditions.checkNotNull(holdings, "Analytics.computePercentActiveFactorRiskContribution's holdings cannot be null.");
        Preconditions.checkNotNull(benchmark, "Analytics.computePercentActiveFactorRiskContribution's benchmark cannot be null.");
        Preconditions.checkArgument(referenceValue > 1.0d, "Analytics.computePercentActiveFactorRiskContribution's referenceValue cannot be less than 1.0");

        final Collection<Asset> forAssetz = forAssets == null ? factorRiskModel.getAssets() : forAssets; 

        final Set<AssetValue> assetMCAFR = computeMarginalContributionToActiveFactorRisk(factorRiskModel,
                holdings,
                benchmark,
                referenceValue,
                forAssetz);

        // The active factor risk is computed from active currency holdings in which the benchmark
        // is scaled by its best reference value to referenceValue.
        final AssetSymbolGroup activeCurrencyHoldings = nativeActiveCurrencyHoldings(holdings, benchmark, referenceValue);

        final double activeFactorRisk = nativeComputeFactorRisk(factorRiskModel.getFactorRiskModel(), activeCurrencyHoldings);
        activeCurrencyHoldings.release();

        final Set<AssetValue> factorRiskContribution = new HashSet<>();

        // active risk can be negative
        if (Math.abs(activeFactorRisk) > TOLERANCE) {
            final Map<Asset, Double> currencyHoldings = getHoldingsMap(holdings, forAssetz, resolveComposites);
            final Map<Asset, Double> benchmarkHoldings = getBenchmarkHoldings(benchmark, referenceValue, resolveComposites);

            for (AssetValue av: assetMCAFR) {

                final Asset asset = av.getAsset();

                final Double holdingsVal = (currencyHoldings.containsKey(asset)) ? currencyHoldings.get(asset) : 0.0;
                final double benchmarkVal = (benchmarkHoldings.containsKey(asset)) ? benchmarkHoldings.get(asset) : 0.0;
                final double mcar = av.getValue();
                // Contribution = MCAR * (holding - benchmark) / active factor risk, with 0 for a
                // side that does not hold the asset.
                final double contribution = mcar * (holdingsVal-benchmarkVal) / activeFactorRisk;

                // keep composite asset based returns if requested
                if (!(resolveComposites && asset instanceof CompositeAsset)) {
                    factorRiskContribution.add(new AssetValue(asset, contribution));
                }
            } 
        }

        return factorRiskContribution;
    }

    /**
     * See {@link #computePercentActiveSpecificRiskContribution(FactorRiskModel, Holdings, Group, double, Collection, boolean)}.
     * 
     * @param factorRiskModel model with factor groups
     * @param holdings portfolio
     * @param benchmark used to compare portfolio
     * @param referenceValue size of the benchmark 
     * @param forAssets comprised of assets
     * @return set of portfolio's active assets contributing to active specific risk 
     * @deprecated replaced by {@link #computePercentActiveSpecificRiskContribution(FactorRiskModel, Holdings, Group, double, Collection, boolean)}.
     */
    @Deprecated
    public Set<AssetValue> computePercentActiveSpecificRiskContribution(final FactorRiskModel factorRiskModel,
                                                                      final Holdings holdings, 
                                                                      final Group benchmark,
                                                                      final double referenceValue,
                                                                      final Collection<Asset> forAssets) {
    	return computePercentActiveSpecificRiskContribution(factorRiskModel,
                holdings,
                benchmark,
                referenceValue,
                forAssets,false);
    }
    
    /**
     * Marginal Contribution to Active Specific Risk times the active position, divided by the Active Specific Risk, for an {@code Asset}.
     *
     * Percent Specific Active Risk Contribution (PASRC) of an asset with respect to a specific returns.
     *
     * @param factorRiskModel a non-null {@link FactorRiskModel}.
     * @param holdings portfolio
     * @param benchmark used to compare portfolio
     * @param referenceValue size of the benchmark 
     * @param forAssets {@code Collection} of {@code Assets}.
     * @param resolveComposites boolean value specifying whether or not to resolve composite assets in the set.
     * @return A {@code Set} of {@link AssetValue} containing assets and their corresponding contributions.
     * Composite assets are left out when resolveComposites is true.
     */
    public Set<AssetValue> computePercentActiveSpecificRiskContribution(final FactorRiskModel factorRiskModel, 
            final Holdings holdings,
            final Group benchmark,
            final double referenceValue,
            final Collection<Asset> forAssets,
            final boolean resolveComposites) {
        final Collection<Asset> forAssetz = forAssets == null ? factorRiskModel.getAssets() : forAssets; 

        final Set<AssetValue> assetMCASR = computeMarginalContributionToActiveSpecificRisk(factorRiskModel,
                holdings,
                benchmark,
                referenceValue,
                forAssetz);

        // Active holdings are built the same way as for active factor risk, then measured with
        // specific risk only.
        final AssetSymbolGroup activeCurrencyHoldings = nativeActiveCurrencyHoldings(holdings, benchmark, referenceValue);

        final double activeSpecificRisk = nativeComputeSpecificRisk(factorRiskModel.getFactorRiskModel(), activeCurrencyHoldings);
        activeCurrencyHoldings.release();

        final Set<AssetValue> specificRiskContribution = new HashSet<>();

        // active risk can be negative
        if (Math.abs(activeSpecificRisk) > TOLERANCE) {
            final Map<Asset, Double> currencyHoldings = getHoldingsMap(holdings, forAssetz, resolveComposites);
            final Map<Asset, Double> benchmarkHoldings = getBenchmarkHoldings(benchmark, referenceValue, resolveComposites);

            for (AssetValue av: assetMCASR) {
                final Asset asset = av.getAsset();
                final Double holdingsVal = (currencyHoldings.containsKey(asset)) ? currencyHoldings.get(asset) : 0.0;
                final double benchmarkVal = (benchmarkHoldings.containsKey(asset)) ? benchmarkHoldings.get(asset) : 0.0;
                final double mcar = av.getValue();
                // For example, a marginal value of 0.01 on an active position of 500 with active
                // specific risk 25 gives 0.2.
                final double contribution = mcar * (holdingsVal-benchmarkVal) / activeSpecificRisk;

                // keep composite asset based returns if requested
                if (!(resolveComposites && asset instanceof CompositeAsset)) {
                    specificRiskContribution.add(new AssetValue(asset, contribution));
                }

            } 
        }

        return specificRiskContribution;
    }


    /**
     * Computes the marginal contribution to total risk of each account of a multi-portfolio.
     *
     * @param riskmodel non-null risk model.
     * @param multiPortfolio non-null accounts.
     * @return map of account to MCTR, empty if the total risk is zero
     */
    public Map<Account, Double> computeMCTR(final RiskModel riskmodel,
                                            final AccountGroup multiPortfolio) {

        Preconditions.checkNotNull(riskmodel, "Analytics.computeMCTR's risk model cannot be null.");
        Preconditions.checkNotNull(multiPortfolio, "Analytics.computeMCTR's multi-portfolio (AccountGroup) cannot be null.");

        // Near-zero total risk returns an empty map before any holdings group is built.
        final double totalRisk = computeTotalRisk(riskmodel, multiPortfolio);
        final Map<Account, Double> accountsMCTR = new HashMap<>();

        if (Math.abs(totalRisk) < Analytics.TOLERANCE)
            return accountsMCTR;

        final AssetSymbolGroup fundOfFundsHoldings = getCurrencyHoldings(multiPortfolio);

        // frm is set for factor models. Every other model is cast to DenseRiskModel.
        final com.bravivex.portfolioprecision2.FactorRiskModel frm =  (riskmodel instanceof FactorRiskModel) ?
                ((FactorRiskModel) riskmodel).getFactorRiskModel() : null;
                final com.bravivex.portfolioprecision2.DenseRiskModel drm =  (riskmodel instanceof FactorRiskModel) ?
                        null : ((DenseRiskModel) riskmodel).getDenseRiskModel();

                        for (final Account account : multiPortfolio.getAccounts()) {

                            final AssetSymbolGroup fundHoldings = getCurrencyHoldings(account);
                            // Each account is scaled to unit size, so its covariance with the
                            // whole group is per currency unit of that account. For example, a
                            // reference size of 2,000,000 gives a factor of 5e-7.
                            final double scalingFactor = 1.0 / account.getReferenceSize();
                            final AssetSymbolGroup unitFundHoldings = getScaledValues(fundHoldings, scalingFactor);
                            final double covariance = (riskmodel instanceof FactorRiskModel) ?
                                    com.bravivex.portfolioprecision2.Analytics.computeCovariance(frm,
                                            unitFundHoldings,
                                            fundOfFundsHoldings):
                                                com.bravivex.portfolioprecision2.Analytics.computeCovariance(drm,
                                                        unitFundHoldings,
                                                        fundOfFundsHoldings);

                                                        // The covariance of the unit account with the group,
                                                        // divided by the group's total risk, gives the
                                                        // account's marginal contribution.
                                                        accountsMCTR.put(account, covariance / totalRisk);

                                                        unitFundHoldings.clear();
                                                        fundHoldings.release();
                        }

                        fundOfFundsHoldings.clear();
                        return accountsMCTR;

    }

    /**
     * Computes the marginal contribution to active risk of each account of a multi-portfolio
     * relative to a benchmark.
     *
     * @param riskmodel a non-null risk model.
     * @param multiPortfolio non-null accounts.
     * @param benchmark non-null benchmark.
     * @return map of account to MCAR, empty if the active risk is zero
     */
    public Map<Account, Double> computeMCAR(final RiskModel riskmodel,
                                            final AccountGroup multiPortfolio,
                                            final Group benchmark) {

        Preconditions.checkNotNull(riskmodel, "Analytics.computeMCAR's risk model cannot be null.");
        Preconditions.checkNotNull(multiPortfolio, "Analytics.computeMCAR's multi-portfolio (AccountGroup) cannot be null.");
        Preconditions.checkNotNull(benchmark, "Analytics.computeMCAR's benchmark cannot be null.");

        final AssetSymbolGroup fundOfFundsHoldings = getCurrencyHoldings(multiPortfolio);
        // The benchmark is taken at size 1.0 and rescaled below by its best reference value.
        final AssetSymbolGroup benchmarkHoldings = benchmark.getCurrencyAssetSymbolGroup(priceGroup_,
                1.0);
        final double referenceSize = multiPortfolio.getReferenceSize();
        // getBestReferenceValue falls back to the gross value when the net value is negative or
        // near zero.
        final double bmReferenceSize = getBestReferenceValue(benchmarkHoldings);
        // This is the benchmark at the group's size, used for the group's active holdings.
        final AssetSymbolGroup scaledBenchmark  = getScaledValues(benchmarkHoldings, referenceSize/bmReferenceSize);
        // scale these to unit size so comps with the fund positions in standard units
        final AssetSymbolGroup unitBenchmark = getScaledValues(benchmarkHoldings, 1.0/bmReferenceSize);

        // Group active holdings = group holdings minus the benchmark at group size. Account
        // actives below use the unit benchmark against unit-size accounts, so both sides of the
        // covariance keep consistent scales.
        final AssetSymbolGroup fundOfFundsActiveHoldings = computeActiveCurrencyHoldings(fundOfFundsHoldings,
                scaledBenchmark);


        com.bravivex.portfolioprecision2.FactorRiskModel frm =  null;
        com.bravivex.portfolioprecision2.DenseRiskModel drm = null;
        double activeRisk = 0;

        if (riskmodel instanceof FactorRiskModel) {
            frm = ((FactorRiskModel) riskmodel).getFactorRiskModel();
            activeRisk = com.bravivex.portfolioprecision2.Analytics.computeTotalRisk(frm,
                    fundOfFundsActiveHoldings);
        }
        else {
            drm = ((DenseRiskModel) riskmodel).getDenseRiskModel();
            activeRisk = com.bravivex.portfolioprecision2.Analytics.computeTotalRisk(drm,
                    fundOfFundsActiveHoldings);
        }

        final Map<Account, Double> accountsMCAR = new HashMap<>();

        // Near-zero active risk returns an empty map before any per-account work.
        if (Math.abs(activeRisk) < Analytics.TOLERANCE)
            return accountsMCAR;

        for (final Account account : multiPortfolio.getAccounts()) {

            final AssetSymbolGroup fundHoldings = getCurrencyHoldings(account);
            final double scalingFactor = 1.0 / account.getReferenceSize();
            final AssetSymbolGroup unitFundHoldings = getScaledValues(fundHoldings, scalingFactor);
            final AssetSymbolGroup fundActiveHoldings =  computeActiveCurrencyHoldings(unitFundHoldings,
                    unitBenchmark);

            final double covariance = (riskmodel instanceof FactorRiskModel) ?
                    com.bravivex.portfolioprecision2.Analytics.computeCovariance(frm,
                            fundActiveHoldings,
                            fundOfFundsActiveHoldings):
                                com.bravivex.portfolioprecision2.Analytics.computeCovariance(drm,
                                        fundActiveHoldings,
                                        fundOfFundsActiveHoldings);

                                // The covariance with the group's active holdings, divided by the
                                // group's active risk, is the account's marginal contribution to
                                // active risk.
                                accountsMCAR.put(account, covariance / activeRisk);

                                fundHoldings.clear();
                                unitFundHoldings.clear();
                                fundActiveHoldings.clear();
        }

        fundOfFundsHoldings.clear();
        benchmarkHoldings.clear();
        unitBenchmark.clear();
        scaledBenchmark.clear();
        fundOfFundsActiveHoldings.clear();

        return accountsMCAR;
    }

    /**
     * Computes the marginal contribution to active risk of each composite asset of a map
     * of composite assets to shares, relative to a benchmark.
     *
     * @param riskmodel a non-null risk model.
     * @param multiComposites map of composite assets to shares
     * @param benchmark non-null benchmark.
     * @param referenceSizeValue reference size; if null the total value of the composites is used
     * @return map of composite asset to MCAR, empty if the active risk is zero
     */
    public Map<Asset, Double> computeMCAR(final RiskModel riskmodel,
                                          final Map<CompositeAsset, Double> multiComposites,
                                          final Group benchmark,
                                          final Double referenceSizeValue) {

        Preconditions.checkNotNull(riskmodel, "Analytics.computeMCAR's risk model cannot be null.");
        Preconditions.checkNotNull(multiComposites, "Analytics.computeMCAR's multi-Composite map cannot be null.");
        Preconditions.checkNotNull(benchmark, "Analytics.computeMCAR's benchmark cannot be null.");

        final AssetSymbolGroup fundOfFundsHoldings = getCurrencyHoldings(multiComposites);
        final AssetSymbolGroup benchmarkHoldings = benchmark.getCurrencyAssetSymbolGroup(priceGroup_,1.0);
        // Without an explicit size, the net currency value of all composites together is used.
        final double referenceSize = (referenceSizeValue != null) ?
                referenceSizeValue : getTotalValue(fundOfFundsHoldings);
                final double bmReferenceSize = getBestReferenceValue(benchmarkHoldings);
                final AssetSymbolGroup scaledBenchmark  = getScaledValues(benchmarkHoldings, referenceSize/bmReferenceSize);
                // scale these to unit size so comps with the fund positions in standard units
                final AssetSymbolGroup unitBenchmark = getScaledValues(benchmarkHoldings, 1.0/bmReferenceSize);

                final AssetSymbolGroup fundOfFundsActiveHoldings = computeActiveCurrencyHoldings(fundOfFundsHoldings,
                        scaledBenchmark);


                com.bravivex.portfolioprecision2.FactorRiskModel frm =  null;
                com.bravivex.portfolioprecision2.DenseRiskModel drm = null;
                double activeRisk = 0;

                if (riskmodel instanceof FactorRiskModel) {
                    frm = ((FactorRiskModel) riskmodel).getFactorRiskModel();
                    activeRisk = com.bravivex.portfolioprecision2.Analytics.computeTotalRisk(frm,
                            fundOfFundsActiveHoldings);
                }
                else {
                    drm = ((DenseRiskModel) riskmodel).getDenseRiskModel();
                    activeRisk = com.bravivex.portfolioprecision2.Analytics.computeTotalRisk(drm,
                            fundOfFundsActiveHoldings);
                }

                final Map<Asset, Double> accountsMCAR = new HashMap<>();

                if (Math.abs(activeRisk) < Analytics.TOLERANCE)
                    return accountsMCAR;

                for (final Map.Entry<CompositeAsset, Double> entry : multiComposites.entrySet()) {

                    // Each composite's currency holdings are built on their own from a one-entry
                    // map. An unpriced composite throws.
                    final AssetSymbolGroup fundHoldings = getCurrencyHoldings(ImmutableMap.
                            <CompositeAsset, Double>builder().
                            put(entry.getKey(), entry.getValue()).build());

                    // The composite is scaled to unit value by its own net currency value.
                    final double scalingFactor = 1.0 / getTotalValue(fundHoldings);
                    final AssetSymbolGroup unitFundHoldings = getScaledValues(fundHoldings, scalingFactor);
                    final AssetSymbolGroup fundActiveHoldings =  computeActiveCurrencyHoldings(unitFundHoldings,
                            unitBenchmark);

                    final double covariance = (riskmodel instanceof FactorRiskModel) ?
                            com.bravivex.portfolioprecision2.Analytics.computeCovariance(frm,
                                    fundActiveHoldings,
                                    fundOfFundsActiveHoldings):
                                        com.bravivex.portfolioprecision2.Analytics.computeCovariance(drm,
                                                fundActiveHoldings,
                                                fundOfFundsActiveHoldings);

                                        // Results are keyed by composite, using the same
                                        // covariance-over-active-risk ratio as the account
                                        // version.
                                        accountsMCAR.put(entry.getKey(), covariance / activeRisk);

                                        fundHoldings.clear();
                                        unitFundHoldings.clear();
                                        fundActiveHoldings.clear();
                }

                fundOfFundsHoldings.clear();
                benchmarkHoldings.clear();
                unitBenchmark.clear();
                scaledBenchmark.clear();
                fundOfFundsActiveHoldings.clear();

                return accountsMCAR;
    }






    /**
     * Percent contribution of each {@code Account} to the active risk.
     * <p>
     * percentActiveRiskContribution = (computeMCAR(Account) * accountWeight * accountReferenceSize) /
     * sum over all accounts of the same product.
     *
     * @param riskmodel a {@code RiskModel} object.
     * @param multiPortfolio a {@code AccountGroup} object.
     * @param benchmark benchmark.
     * @return A map ({@code Account},{@code Double}) containing the percentage contributions.
     */
    public Map<Account, Double> computePercentActiveRiskContribution(final RiskModel riskmodel,
                                                                     final AccountGroup multiPortfolio,
                                                                     final Group benchmark) {

        Preconditions.checkNotNull(riskmodel, "Analytics.computeActiveRiskContribution's risk model cannot be null.");
        Preconditions.checkNotNull(multiPortfolio, "Analytics.computeActiveRiskContribution's multi-portfolio (AccountGroup) cannot be null.");
        Preconditions.checkNotNull(benchmark, "Analytics.computeActiveRiskContribution's benchmark cannot be null.");

        final Map<Account, Double> accountsMCAR = computeMCAR(riskmodel, multiPortfolio,benchmark);
        double totalActiveRisk = 0.0;
        final Map<Account, Double> accountContributionToActiveRisk = new HashMap<>();

        for (final Map.Entry<Account, Double> entry : accountsMCAR.entrySet()) {

            final Account account = entry.getKey();
            // An account missing from the group gets weight 0 and so contributes 0.
            final double weight = (multiPortfolio.containsAccount(account)) ? multiPortfolio.getAccountWeight(account) : 0.0;
            final double accountCurrencyValue = account.getReferenceSize();

            // Contribution = weight * MCAR * reference size, and the percentages are these values
            // over their sum. For example, contributions of 30 and 10 give 0.75 and 0.25.
            accountContributionToActiveRisk.put(account, weight * entry.getValue() * accountCurrencyValue);
            totalActiveRisk+= weight * entry.getValue() * accountCurrencyValue;
        }

        final Map<Account, Double> percentOfActiveRisk = new HashMap<>();

        // A near-zero sum returns an empty map rather than dividing by it.
        if (Math.abs(totalActiveRisk) < Analytics.TOLERANCE)
            return percentOfActiveRisk;

        for (final Map.Entry<Account, Double> entry : accountsMCAR.entrySet()) {

            final Account account = entry.getKey();
            final Double currencyContributionToActiveRisk = accountContributionToActiveRisk.get(account);

            percentOfActiveRisk.put(account, currencyContributionToActiveRisk /  totalActiveRisk);
        }

        return percentOfActiveRisk;
    }

    /**
     * Percent contribution of each composite asset of a map of composite assets to shares to the active risk.
     *
     * @param riskmodel a non-null risk model.
     * @param multiPortfolio map of composite assets to shares
     * @param benchmark non-null benchmark.
     * @param referenceValueSize reference size; if null all contributions are zero
     * @return map of composite asset to percentage contribution
     */
    public Map<Asset, Double> computePercentActiveRiskContribution(final RiskModel riskmodel,
                                                                   final Map<CompositeAsset, Double> multiPortfolio,
                                                                   final Group benchmark,
                                                                   final Double referenceValueSize) {

        Preconditions.checkNotNull(riskmodel, "Analytics.computeActiveRiskContribution's risk model cannot be null.");
        Preconditions.checkNotNull(multiPortfolio, "Analytics.computeActiveRiskContribution's multi-portfolio (AccountGroup) cannot be null.");
        Preconditions.checkNotNull(benchmark, "Analytics.computeActiveRiskContribution's benchmark cannot be null.");

        final Map<Asset, Double> accountsMCAR = computeMCAR(riskmodel,
                                                            multiPortfolio,
                                                            benchmark,
                                                            referenceValueSize);
        double totalActiveRisk = 0.0;
        final Map<Asset, Double> accountContributionToActiveRisk = new HashMap<>();

        for (final Map.Entry<Asset, Double> entry : accountsMCAR.entrySet()) {

            // NaN marginal values are skipped, so that they cannot turn the total into NaN.
            if (!Double.isNaN(entry.getValue())) {
                final AssetSymbolGroup asg = getCurrencyHoldings(ImmutableMap.
                                                                        <CompositeAsset, Double>builder()
                                                                        .put((CompositeAsset) entry.getKey(),
                                                                             multiPortfolio.get(entry.getKey())).
                                                                                build());

                final double accountCurrencyValue = getTotalValue(asg);
                asg.release();
                // A null reference size zeroes every value. The total then falls under TOLERANCE,
                // and an empty map is returned.
                final double weight = (referenceValueSize != null) ? 1.00 : 0.0;
                final double value = weight * entry.getValue() * accountCurrencyValue;
                accountContributionToActiveRisk.put(entry.getKey(), value);
                totalActiveRisk+= value;
            }
        }

        final Map<Asset, Double> percentOfActiveRisk = new HashMap<>();

        if (Math.abs(totalActiveRisk) < Analytics.TOLERANCE)
            return percentOfActiveRisk;

        for (final Map.Entry<Asset, Double> entry : accountContributionToActiveRisk.entrySet()) {

            final Asset asset = entry.getKey();
            final Double currencyContributionToActiveRisk = accountContributionToActiveRisk.get(asset);

            percentOfActiveRisk.put(asset, currencyContributionToActiveRisk /  totalActiveRisk);
        }

        return percentOfActiveRisk;
    }








    /**
     * Percent contribution of each {@code Account} to the total risk.
     * <p>
     * percentTotalRiskContribution = (computeMCTR(Account) * accountWeight * accountReferenceSize) /
     * ({@link #computeTotalRisk(RiskModel, Holdings)} of the account group)
     *
     * @param riskmodel a {@code RiskModel} object.
     * @param multiPortfolio a {@code AccountGroup} object.
     * @return A map ({@code Account},{@code Double}) containing the percentage contributions.
     */
    public Map<Account, Double> computePercentTotalRiskContribution(final RiskModel riskmodel,
                                                                    final AccountGroup multiPortfolio) {

        Preconditions.checkNotNull(riskmodel, "Analytics.computePercentTotalRiskContribution's risk model cannot be null.");
        Preconditions.checkNotNull(multiPortfolio, "Analytics.computePercentTotalRiskContribution's multi-portfolio (AccountGroup) cannot be null.");

        final double totalRisk = computeTotalRisk(riskmodel, multiPortfolio);
        final Map<Account, Double> accountsMCTR = computeMCTR(riskmodel, multiPortfolio);
        final Map<Account, Double> percentOfTotalRisk = new HashMap<>();

        for (final Map.Entry<Account, Double> entry : accountsMCTR.entrySet()) {

            final Account account = entry.getKey();
            final double referenceSize = account.getReferenceSize();
            final double weight = (multiPortfolio.containsAccount(account)) ? multiPortfolio.getAccountWeight(account) : 0.0;

            // computeMCTR returns an empty map when total risk is under TOLERANCE, so this
            // division only runs when the risk is above it. The value is reference size * weight *
            // MCTR over total risk.
            percentOfTotalRisk.put(account, referenceSize * (weight * entry.getValue()) /  totalRisk);
        }

        return percentOfTotalRisk;
    }

    // inverse of the standard normal cumulative distribution function
    private double computePhiInv(final double p) {

        final double ZERO = 0.0;
        final double ONE = 1.0;
        final double HALF = 0.5;
        final double SPLIT1 = 0.425;
        final double SPLIT2 = 5.0;
        final double CONST1 = 0.180625;
        final double CONST2 = 1.6;


        final double [] A = {3.3871328727963665,
                133.14166789178438,
                1971.5909503065513,
                13731.69376550946,
                45921.95393154987,
                67265.7709270087,
                33430.57558358813,
                2509.0809287301227};

        final double [] B = {0.0,
                42.31333070160091,
                687.1870074920579,
                5394.196021424751,
                21213.794301586597,
                39307.89580009271,
                28729.085735721943,
                5226.495278852854};

        final double [] C = {1.4234371107496835,
                4.630337846156546,
                5.769497221460691,
                3.6478483247632045,
                1.2704582524523684,
                0.2417807251774506,
                0.022723844989269184,
                0.0007745450142783414};

        final double [] D1 = {0.0,
                2.053191626637759,
                1.6763848301838038,
                0.6897673349851,
                0.14810397642748008,
                0.015198666563616457,
                0.0005475938084995345,
                1.0507500716444169E-09};

        final double [] E = {6.657904643501103,
                5.463784911164114,
                1.7848265399172913,
                0.29656057182850487,
                0.026532189526576124,
                0.0012426609473880784,
                2.7115555687434876E-05,
                2.0103343992922881E-07};

        final double [] F = {0.0,
                0.599832206555888,
                0.1369298809227358,
                0.014875361290850615,
                0.0007868691311456133,
                1.8463183175100548E-05,
                1.421511758316446E-07,
                2.0442631033899397E-15};


        // The assert only runs when assertions are enabled. p must lie strictly between 0 and 1,
        // or the log below is unbounded.
        assert(p > 0.0 && p < 1.0);

        // q is the distance from the median. p = 0.5 gives q = 0 and a result of 0.
        final double q = p-HALF;

        double ppnd16;

        // Central region, |q| <= 0.425. A rational polynomial in r = 0.180625 - q*q is multiplied
        // by q, so the sign of the result follows q.
        if (Math.abs(q) <= SPLIT1) {

            final double r = CONST1 - q*q;
            ppnd16 = q * (((((((A[7]*r+A[6])*r+A[5])*r+A[4])*r+A[3])*r+A[2])*r+A[1])*r+A[0]) /
                    (((((((B[7]*r+B[6])*r+B[5])*r+B[4])*r+B[3])*r+B[2])*r+B[1])*r+ONE);

        }
        else {
            // Tails use the smaller of p and 1 - p and set r = sqrt(-ln(tail)). The cases r <= 5
            // and r > 5 use separate coefficient sets, and r is shifted first in each. For
            // example, p = 0.05 gives q = -0.45, r = sqrt(-ln 0.05) ≈ 1.731, takes the first tail
            // branch and ends near -1.645.
            double r;
            if (q < ZERO) {
                r = p;
            }
            else {
                r = ONE-p;
            }

            r = Math.sqrt(-Math.log(r));

            if (r <= SPLIT2) {
                r = r - CONST2;
                ppnd16 = (((((((C[7]*r+C[6])*r+C[5])*r+C[4])*r+C[3])*r+C[2])*r+C[1])*r+C[0]) /
                        (((((((D1[7]*r+D1[6])*r+D1[5])*r+D1[4])*r+D1[3])*r+D1[2])*r+D1[1])*r+ONE);
            }
            else {
                r = r - SPLIT2;
                ppnd16 = (((((((E[7]*r+E[6])*r+E[5])*r+E[4])*r+E[3])*r+E[2])*r+E[1])*r+E[0]) /
                        (((((((F[7]*r+F[6])*r+F[5])*r+F[4])*r+F[3])*r+F[2])*r+F[1])*r+ONE);
            }
            // The tail formulas give the magnitude, so a p below 0.5 takes the negative.
            if (q < ZERO) {
                ppnd16 = -ppnd16;
            }
        }

        return ppnd16;
    }

    /**
     * Computes the predicted information ratio.
     * <br><br>
     * Note: If the alphas are null, then the predicted information ratio is undefined.
     *
     * @param holdings portfolio
     * @param riskmodel risk model
     * @param alphas asset alphas
     * @param benchmark comparison for active alphas
     * @param referenceValue size of the portfolio
     * @param bmsize size of the benchmark
     * @return predicted information ratio
     */
    public double computePredictedInformationRatio(Holdings holdings,
                                                   RiskModel riskmodel,
                                                   Group alphas,
                                                   Group benchmark,
                                                   double referenceValue,
                                                   double bmsize) {
        // compute the excess return
        double expbmreturn = 0.0;
        // Null alphas make expreturn NaN, and so the ratio is NaN.
        double expreturn = (alphas == null) ? Double.NaN : computeExpectedReturn(holdings, alphas);
        if (benchmark != null && alphas != null) {
            expbmreturn = computeExpectedReturn(benchmark, alphas, referenceValue);
            expreturn -= expbmreturn;
        }
        // Returns and risk are both divided by referenceValue. For example, an excess return of
        // 50000 and a risk of 100000 on 1,000,000 give 0.05 / 0.1 = 0.5.
        expreturn /= referenceValue;

        final double activetotalrisk = (benchmark == null) ?
                computeTotalRisk(riskmodel, holdings) : computeActiveTotalRisk(riskmodel,
                        holdings,
                        benchmark,
                        bmsize);

                        // the percentage risk is the inverse signal to noise ratio
                        final double inforatio = expreturn / (activetotalrisk / referenceValue);
                        return inforatio;
    }

    /**
     * Returns the q solution to: V inv( Tran (v), R^{-1}, v  )^{-1}
     *
     * @param rm risk model
     * @param grp group of values
     * @param baseset base assets
     * @return computed QinvVec
     */
    public Set<AssetValue> computeQinvVec(RiskModel rm, Group grp, Collection<Asset> baseset) throws IllegalArgumentException {

        AssetSymbolGroup asg = grp.getAssetSymbolGroup();

        // grab the assets and put them into symbols
        AssetSymbolSet aset = getAssetSymbolSet(baseset);

        AssetSymbolGroup retG = null;
        try {

            if (rm instanceof FactorRiskModel)
                retG = com.bravivex.portfolioprecision2.Analytics.computeQinvVec(((FactorRiskModel) rm).getFactorRiskModel(), asg, aset);
            if (rm instanceof DenseRiskModel)
                retG = com.bravivex.portfolioprecision2.Analytics.computeQinvVec(((DenseRiskModel) rm).getDenseRiskModel(), asg, aset);
            // aset is released on both the success and the failure path.
            aset.release();

        } catch (PortfolioException ex) {
            aset.release();
            throw new IllegalArgumentException(ex.getMessage());
        }

        // convert risks to set of AssetValues (the returned data structure)
        final SortedSet<AssetValue> result = getAssetValueSet(rm.getWorkspace(), retG);
        retG.release();

        return result;
    }

    /**
     * Computes the sample correlation of two groups.
     *
     * @param grp1 first group
     * @param grp2 second group
     * @param n sample size
     * @return the sample Correlation
     */
    public double computeSampleCorrelation(final Group grp1, final Group grp2, final int n) throws IllegalArgumentException {

        final AssetSymbolGroup asg1 = grp1.getAssetSymbolGroup();
        final AssetSymbolGroup asg2 = grp2.getAssetSymbolGroup();


        try {

            // A PortfolioException from the lower-level call is logged and turned into
            // IllegalArgumentException.
            final double result = com.bravivex.portfolioprecision2.Analytics.computeSampleCorrelation(asg1, asg2, n);
            return result;

        } catch (PortfolioException ex) {
            grp1.getWorkspace().getLogger().warn(ex);
            // convert native exception to illegal argument
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Returns benchmark specific risk.
     *
     * @param factorRiskModel from which to extract risk factors.
     * @param benchmark portfolio
     * @param referenceValue size of the benchmark
     * @return idiosyncratic portion of risk
     */
    public double computeSpecificRisk(final FactorRiskModel factorRiskModel,
                                      final Group benchmark,
                                      final double referenceValue) {
        if (Group.isTextUnitGroup(benchmark)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
        }
        final AssetSymbolGroup asg = benchmark.getCurrencyAssetSymbolGroup(priceGroup_, referenceValue);
        final double value = com.bravivex.portfolioprecision2.Analytics.computeSpecificRisk(factorRiskModel.getFactorRiskModel(), asg);
        asg.release();

        return value;
    }

    /**
     * Returns portfolio specific risk.
     *
     * @param factorRiskModel from which to extract risk factors.
     * @param holdings portfolio
     * @return idiosyncratic portion of risk
     */
    public double computeSpecificRisk(final FactorRiskModel factorRiskModel,
                                      final Holdings holdings
                                     ) {
        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);
        final double value = com.bravivex.portfolioprecision2.Analytics.computeSpecificRisk(factorRiskModel.getFactorRiskModel(), asg);

        asg.release();

        return value;
    }

    double computeSpecificRiskFromHoldings(com.bravivex.portfolioprecision2.FactorRiskModel factorRiskModel, final Holdings holdings) {
        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);
        final double value = com.bravivex.portfolioprecision2.Analytics.computeSpecificRisk(factorRiskModel, asg);

        asg.release();

        return value;
    }

    double computeSpecificRiskFromBenchmark(com.bravivex.portfolioprecision2.FactorRiskModel factorRiskModel, final Group benchmark) {

        if (!(benchmark instanceof Benchmark) && !(benchmark instanceof DynamicBenchmark))
            throw new IllegalArgumentException("The Group parameter must be a benchmark or a dynamic benchmar");

        // The benchmark is converted to holdings and rescaled to a currency value of 1.0, as for
        // factor exposures, so the specific risk is per unit of benchmark value.
        final Holdings holdins = benchmark.getAsHoldings(1D, priceGroup_);
        final NontaxableHoldings nontaxableHoldings = new NontaxableHoldings(holdins.getHoldings());
        nontaxableHoldings.scaleCurrencyValueTo(1D, priceGroup_);

        return computeSpecificRiskFromHoldings(factorRiskModel, nontaxableHoldings);
    }

    /**
     * Returns portfolio total risk.
     *
     * @param riskmodel model from which to extract risk factors.
     * @param holdings portfolio
     * @return the total risk parameter matching the quadratic model of total risk: H' V H
     */
    public double computeTotalRisk(final RiskModel riskmodel, final Holdings holdings) {

        double value = 0;

        // A null model gives 0 without touching the holdings or the price group.
        if (riskmodel == null)
            return value;

        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);

        value = computeTotalRisk(riskmodel,asg);

        asg.release();

        return value;
    }

    public double computeTotalRisk(final RiskModel riskmodel,
                                   final CompositeAsset compositeAsset) {
        // The composite's composition is used as the holdings whose total risk is taken.
        return computeTotalRisk(riskmodel, compositeAsset.getComposition());
    }

    private double computeTotalRisk(final RiskModel riskmodel, final AssetSymbolGroup asg) {

        double value = 0;

        // Total risk is only defined here for factor and dense models.
        if (riskmodel instanceof FactorRiskModel) {

            value = com.bravivex.portfolioprecision2.Analytics.computeTotalRisk(((FactorRiskModel) riskmodel).getFactorRiskModel(), asg);
        }
        else if (riskmodel instanceof DenseRiskModel) {

            value = com.bravivex.portfolioprecision2.Analytics.computeTotalRisk(((DenseRiskModel) riskmodel).getDenseRiskModel(), asg);
        }
        else {
            // other risk model types have no total risk
            value = 0.0;
        }

        return value;
    }

    /**
     * Computes total risk from Group
     *
     * @param riskmodel risk model
     * @param holdings group of holdings
     * @param referenceSize size of the holdings
     * @return Total Risk
     */
    public double computeTotalRisk(final RiskModel riskmodel,
                                   final Group holdings,
                                   final double referenceSize) {

        if (Group.isTextUnitGroup(holdings)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getHoldingsCannotBeTextGroupError(holdings));
        }

        // A null model gives 0, but the TEXT check above still applies.
        if (riskmodel == null)
            return 0.0;

        final AssetSymbolGroup asg = holdings.getCurrencyAssetSymbolGroup(priceGroup_,
                                                                          referenceSize);
        final double value = computeTotalRisk(riskmodel, asg);

        asg.release();

        return value;
    }

    /**
     * Computes total risk with uncertainty.
     *
     * @param riskmodel factor risk model
     * @param holdings portfolio
     * @param rum risk uncertainty model
     * @param baseSet base assets
     * @return Total Risk
     */
    public double computeTotalRisk(final FactorRiskModel riskmodel,
                                   final Holdings holdings,
                                   final RiskUncertaintyModel rum,
                                   final Set<Asset> baseSet) {

        // convert holdings to asset currenct group used for analytics
        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);

        // grab the base assets and put them into symbols
        final AssetSymbolSet baseAs = new AssetSymbolSet();
        // Base assets are converted to symbols for the uncertainty-aware risk call.
        for (final Asset a : baseSet) {

            baseAs.add(a.getAssetSymbol());
        }

        final double value = com.bravivex.portfolioprecision2.Analytics.computeTotalRisk(riskmodel.getFactorRiskModel(),
                                                                            asg,
                                                                            rum.getUncertaintyModel(),
                                                                            baseAs);

        asg.release();
        baseAs.release();

        return value;
    }

    /**
     * Returns the total transaction cost incurred when moving from the starting portfolio, from,
     * to the ending portfolio, to, according to the given transaction cost model.
     *
     * @param costmodel provides the transaction costs by asset
     * @param from starting portfolio
     * @param to ending portfolio
     * @return cost of trading from the 'from' portfolio to the 'to' portfolio
     */
    public double computeTransactionCost(final TransactionCostModel costmodel,
            final Holdings from,
            final Holdings to) {

        // Both asset lists are walked together in ascending Asset.compareTo order, so each asset
        // is costed exactly once. It is either sold out, bought in, or traded by the difference.
        // This relies on getAssets() of both holdings iterating in that order. The cost model
        // receives the signed currency trade value and the price.
        double tcost = 0.0;

        // For each asset in from portfolio, look up corresponding to position in to portfolio
        final Iterator<Asset> i1 = from.getAssets().iterator();
        final Iterator<Asset> i2 = to.getAssets().iterator();

        // mv1 and mv2 say which side advances on the next pass. The side that was not consumed
        // keeps its current asset for the next comparison.
        boolean mv1 = true;
        boolean mv2 = true;

        Asset a1 = null;
        Asset a2 = null;


        // go through all assets in the two portfolios in sorted order.  Assets in one and not the other
        // are difference in weights against the zero position.
        while (mv1 || mv2) {

            if (mv1)
                if (i1.hasNext())
                    a1 = i1.next();
                else
                    a1 = null;
            if (mv2)
                if (i2.hasNext())
                    a2 = i2.next();
                else
                    a2 = null;

            // Both lists are exhausted, so clearing both flags ends the loop.
            if (a1 == null && a2 == null) {
                mv1 = false;
                mv2 = false;
                continue;
            }

            final int compare;

            // An exhausted list sorts after everything, so the side that remains is costed on its
            // own until it also runs out.
            if (a1 == null) compare = 1;
            else
                if (a2 == null) compare = -1;
                else
                    compare = a1.compareTo(a2);

            if (compare < 0) {

                // First asset is not in second set, negative delta from second set
                final double price = priceGroup_.getComposition(a1);
                // The asset is held but absent from the target, so the whole position is sold. For
                // example, 100 shares at price 10 give a trade value of -1000.
                tcost += costmodel.getTransactionCost(a1, -from.getShares(a1)  * price, price);

                mv1 = true;
                mv2 = false;

            } else
                if (compare > 0) {

                    // Second asset is not in first set, positive delta from first set
                    final double price = priceGroup_.getComposition(a2);
                    // The asset is only in the target, so the whole target position is bought at
                    // the current price.
                    tcost += costmodel.getTransactionCost(a2, to.getShares(a2)  * price, price);

                    mv1 = false;
                    mv2 = true;

                } else {

                    // Assets match
                    final double price = priceGroup_.getComposition(a2);
                    // Both sides hold the asset, so only the difference is traded. For example, 60
                    // target shares against 100 held at price 10 give -400.
                    tcost += costmodel.getTransactionCost(a2, (to.getShares(a2) - from.getShares(a1))  * price, price);

                    mv1 = true;
                    mv2 = true;
                }
        }


        return tcost;
    }

    /**
     * Computes the transfer coefficient.
     *
     * @param rm risk model
     * @param alphas asset alphas
     * @param holdings portfolio
     * @param benchmark comparison for active alphas
     * @param referenceValue size of the benchmark
     * @return  computed transfer coefficient
     */
    public double computeTransferCoefficient(RiskModel rm,
                                             Group alphas,
                                             Holdings holdings,
                                             Group benchmark,
                                             double referenceValue) throws IllegalArgumentException {
        if (Group.isTextUnitGroup(alphas)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getAlphaCannotBeTextGroupError(alphas));
        }
        if (Group.isTextUnitGroup(benchmark)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
        }

        double tc = 0.0;

        // convert alphas into an asset symbol group
        final AssetSymbolGroup asgAlphas = alphas.getAssetSymbolGroup();

        // convert holdings into an asset symbol group
        final AssetSymbolGroup asgHolds = getCurrencyHoldings(holdings);

        // convert benchmark into an asset symbol group
        AssetSymbolGroup asgBM = null;
        // Without a benchmark asgBM stays null and is passed on as null.
        if (benchmark != null)
            asgBM = benchmark.getCurrencyAssetSymbolGroup(priceGroup_, referenceValue);

        try {

            // compute the transfer coefficient passing in the correct rm type
            if (rm instanceof FactorRiskModel) {
                final FactorRiskModel frm = (FactorRiskModel) rm;
                tc = com.bravivex.portfolioprecision2.Analytics.computeTransferCoefficient(frm.getFactorRiskModel(),
                                                                                            asgAlphas,
                                                                                            asgHolds,
                                                                                            asgBM);
            }
            else {
                // Every model that is not a factor model is treated as dense.
                final DenseRiskModel drm = (DenseRiskModel) rm;
                tc = com.bravivex.portfolioprecision2.Analytics.computeTransferCoefficient(drm.getDenseRiskModel(),
                                                                                            asgAlphas,
                                                                                            asgHolds,
                                                                                            asgBM);
            }
        }
        catch (PortfolioException ex) {
            rm.getWorkspace().getLogger().warn(ex);
            throw new IllegalArgumentException(ex.getMessage());
        }

        //release resources
        if (asgBM != null)
            asgBM.release();

        asgHolds.release();
        return tc;
    }

    /**
     * Computes the coefficient of determination from a given implied beta.
     *
     * @param rm risk model
     * @param holdings portfolio
     * @param benchmark comparison for implied betas
     * @param impbeta implied beta of the portfolio
     * @param referenceValue size of the benchmark
     * @return the coefficient of determination
     */
    public double computeCoefficientOfDetermination(final RiskModel rm,
                                                    final Holdings holdings,
                                                    final Group benchmark,
                                                    final double impbeta,
                                                    final double referenceValue) {
        double cod = 0.0;
        double bmSize = 0;
        double bmRisk = 0;

        if (benchmark != null) {
            // bmRisk is measured at the size getBenchmarkValue returns, so bmRisk / bmSize is risk
            // per unit of benchmark.
            bmSize = getBenchmarkValue(benchmark, priceGroup_, referenceValue);
            bmRisk = computeTotalRisk(rm, benchmark, bmSize);
        }

        double totalrisk = computeTotalRisk(rm, holdings) / referenceValue;
        double beta = impbeta / referenceValue;

        cod = beta * (bmRisk / bmSize) / (totalrisk / referenceValue);

        return (cod * cod) / (referenceValue*referenceValue);
    }

    /**
     * Computes the coefficient of determination, the square of the CORR(Asset_i, Portfolio)
     *
     * @param rm a {@code RiskModel} object
     * @param holdings the position
     * @param benchmark a {@code Benchmark} object comparison for implied betas
     * @param referenceValue size of the benchmark
     * @return the coefficient of determination
     */
    public double computeCoefficientOfDetermination(final RiskModel rm,
                                                    final Holdings holdings,
                                                    final Group benchmark,
                                                    final double referenceValue) {
        double bmSize = 0;
        double bmRisk = 0;

        if (benchmark != null) {
            bmSize = getBenchmarkValue(benchmark, priceGroup_, referenceValue);
            bmRisk = computeTotalRisk(rm, benchmark, bmSize);
        }

        double totalrisk = computeTotalRisk(rm, holdings) / referenceValue;
        double beta = getImpliedBeta(rm, holdings, benchmark) / referenceValue;

        double cod = beta * (bmRisk / bmSize) / (totalrisk / referenceValue);

        return (cod * cod) / (referenceValue*referenceValue);
    }

    /**
     * Computes the active coefficient of determination from a given implied beta.
     *
     * @param rm a {@code RiskModel} object
     * @param holdings the position
     * @param benchmark a {@code Benchmark} object comparison for implied betas
     * @param impbeta implied beta of the portfolio
     * @param bmvalue size of the benchmark for the active risk
     * @param referenceValue size of the benchmark
     * @return the active coefficient of determination
     */
    public double computeActiveCoefficientOfDetermination(final RiskModel rm,
            final Holdings holdings,
            final Group benchmark,
            final double impbeta,
            final double bmvalue,
            final double referenceValue) {

        double bmSize = 0;
        double bmRisk = 0;
        double activeTotalRisk;

        if (benchmark != null) {
            bmSize = getBenchmarkValue(benchmark, priceGroup_, referenceValue);
            activeTotalRisk = computeActiveTotalRisk(rm, holdings, benchmark,bmvalue);
            bmRisk = computeTotalRisk(rm, benchmark, bmSize);
        } else
            activeTotalRisk = computeTotalRisk(rm, holdings);

        double beta = impbeta / referenceValue;
        // The active version uses beta - 1 in place of beta and active risk in place of total
        // risk. The result is squared.
        double activeCoD = (beta - 1.0) * (bmRisk / bmSize) / (activeTotalRisk / referenceValue);

        return (activeCoD * activeCoD);
    }

    /**
     * Computes the active coefficient of determination.
     *
     * @param rm a {@code RiskModel} object
     * @param holdings the position
     * @param benchmark a {@code Benchmark} object comparison for implied betas
     * @param bmvalue size of the benchmark for the active risk
     * @param referenceValue size of the benchmark
     * @return the active coefficient of determination
     */
    public double computeActiveCoefficientOfDetermination(final RiskModel rm,
            final Holdings holdings,
            final Group benchmark,
            final double bmvalue,
            final double referenceValue) {
        double bmsize = 0;
        double bmrisk = 0;
        if (benchmark != null) {
            bmsize = getBenchmarkValue(benchmark, priceGroup_, referenceValue);
            bmrisk = computeTotalRisk(rm, benchmark, bmsize);
            }

        double beta = getImpliedBeta(rm, holdings, benchmark) / referenceValue;
        final double activetotalrisk = (benchmark == null) ?
                    computeTotalRisk(rm, holdings) : computeActiveTotalRisk(rm, holdings, benchmark,bmvalue);

        double activeCoD = (beta - 1.0) * (bmrisk / bmsize) / (activetotalrisk / referenceValue);

        return (activeCoD * activeCoD);
    }

    /**
     * Computes the transfer coefficient using a set of base assets.
     *
     * @param rm a {@code RiskModel}.
     * @param alphas a {@code Group} expected out performances by asset.
     * @param holdings a {@code Holdings} object of assets
     * @param benchmark a {@code Benchmark} used as threshold for alpha's.
     * @param referenceValue size of the benchmark
     * @param baseSet the base assets
     * @return a {@code double} is returned defining the transfer coefficients
     * @throws IllegalArgumentException when the native computation fails.
     */
    public double computeTransferCoefficient(RiskModel rm, Group alphas,
                                             Holdings holdings,
                                             Group benchmark,
                                             double referenceValue,
                                             Set<Asset> baseSet) throws IllegalArgumentException {
        if (Group.isTextUnitGroup(alphas)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getAlphaCannotBeTextGroupError(alphas));
        }
        if (Group.isTextUnitGroup(benchmark)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
        }
        double tc = 0;
        // convert alphas into an asset symbol group
        final AssetSymbolGroup asgAlphas = alphas.getAssetSymbolGroup();

        // convert holdings into an asset symbol group
        final AssetSymbolGroup asgHolds = getCurrencyHoldings(holdings);

        // convert benchmark into an asset symbol group
        AssetSymbolGroup asgBM = null;
        if (benchmark != null)
            asgBM = benchmark.getCurrencyAssetSymbolGroup(priceGroup_, referenceValue);

        // The base assets are converted to symbols for the lower-level call and released at the
        // end.
        AssetSymbolSet ass = new AssetSymbolSet();
        for (Asset asset: baseSet) {
            ass.add(asset.getAssetSymbol());
        }
        try {

            // compute the transfer coefficient passing in the correct rm type
            if (rm instanceof FactorRiskModel) {
                final FactorRiskModel frm = (FactorRiskModel) rm;
                tc = com.bravivex.portfolioprecision2.Analytics.computeTransferCoefficient(frm.getFactorRiskModel(), asgAlphas, asgHolds, asgBM, ass);
            }
            else {
                final DenseRiskModel drm = (DenseRiskModel) rm;
                tc = com.bravivex.portfolioprecision2.Analytics.computeTransferCoefficient(drm.getDenseRiskModel(), asgAlphas, asgHolds, asgBM, ass);
            }
        }
        catch (PortfolioException ex) {
            rm.getWorkspace().getLogger().warn(ex);
            throw new IllegalArgumentException(ex.getMessage());
        }

        //release resources
        if (asgBM != null)
            asgBM.release();

        asgHolds.release();
        ass.release();

        return tc;
    }

    /**
     * Computes turnover.
     *
     * @return value
     */
    public double computeTurnover(final Holdings from,  final Holdings to) {
        final AssetSymbolGroup asgfrom = getCurrencyHoldings(from);
        final AssetSymbolGroup asgto = getCurrencyHoldings(to);

        // Note the argument order: 'to' comes first, then 'from'.
        final double value = com.bravivex.portfolioprecision2.Analytics.computeTurnover(asgto, asgfrom);

        asgto.release();
        asgfrom.release();

        return value;
    }

    /**
     * Compute the Turnover Buy
     * @param from : The existing hold portfolio
     * @param to : the new portfolio
     * @return the turn over buy
     */
    public double computeTurnoverBuy(final Holdings from,  final Holdings to) {

        final AssetSymbolGroup asgfrom = getCurrencyHoldings(from);
        final AssetSymbolGroup asgto = getCurrencyHoldings(to);

        // The same argument order applies: 'to', then 'from'.
        final double value = com.bravivex.portfolioprecision2.Analytics.computeTurnoverBuy(asgto, asgfrom);

        asgto.release();
        asgfrom.release();

        return value;
    }

    /**
     * Compute the turnover sell
     * @param from : The existing hold portfolio
     * @param to : the new portfolio
     * @return the turn over sell
     */
    public double computeTurnoverSell(final Holdings from,  final Holdings to) {
        final AssetSymbolGroup asgfrom = getCurrencyHoldings(from);
        final AssetSymbolGroup asgto = getCurrencyHoldings(to);

        final double value = com.bravivex.portfolioprecision2.Analytics.computeTurnoverSell(asgto, asgfrom);

        asgto.release();
        asgfrom.release();

        return value;
    }

    /**
     * Computes the value at risk (VAR) of a portfolio.
     *
     * @param riskmodel for calculation of {@code VaR}
     * @param holdings a {@code Holdings} objects for calculation of {@code VaR}
     * @param benchmark a {@code Benchmark} used as threshold for computing active VaR, pass NULL otherwise
     * @param referenceValue size of the benchmark
     * @param probability the percentile with probabilities between 0 and 1, e.g., {@code 0.05} for the {@code VaR}
     * @return the VaR at the confidence level {@code probability}
     */
    public double computeValueAtRisk(final RiskModel riskmodel,
                                     final Holdings holdings,
                                     final Group benchmark,
                                     final double referenceValue,
                                     final double probability) {

        if (Group.isTextUnitGroup(benchmark)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
        }
        if ((probability <= 0) || (probability >= 1))
            throw new IllegalArgumentException("probability must be > 0 and < 1");

        double valueAtRisk = 0.0;
        // VaR is |Phi^-1(probability) * risk|, using total risk without a benchmark and active
        // total risk with one. For example, probability 0.05 and risk 20000 give about 1.645 *
        // 20000 = 32900.
        if (benchmark == null)
            valueAtRisk = computePhiInv(probability) * computeTotalRisk(riskmodel, holdings) / 1.0;
        else {
            valueAtRisk = computePhiInv(probability) * computeActiveTotalRisk(riskmodel, holdings, benchmark,
                                                                    referenceValue) / 1.0;
        }

        // we are interested in the absolute value of valueAtRisk
        return Math.abs(valueAtRisk);
    }

    /**
     * Computes the cost of selling a single asset that starts from initialShares and attains finalShares.
     * Sales at the price described by ssGroup
     * @param asset single {@code Asset} which is being sold
     * @param ssGroup price used to compute the single {@code Asset} short-sell cost
     * @param initialShares fractional value
     * @param finalShares fractional value
     * @return the cost of a single {@code Asset} shortSellCost
     */
    public double computeShortSellCost(Asset asset, Group ssGroup, double initialShares, double finalShares) {
        if (Group.isTextUnitGroup(ssGroup)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getShortSellCannotBeTextGroupError(ssGroup));
        }
        // Only a decrease in shares can cost anything. With price 20 and rate 0.01: going from
        // -100 to -150 costs 50 * 20 * 0.01 = 10. Going from 50 to -30 costs 30 * 20 * 0.01 = 6,
        // since only the new short part is charged. Going from 50 to 10, or any increase, costs 0.
        double ssCostValue = 0;
        double price = priceGroup_.getComposition(asset);
        double ssgValue = ssGroup.getComposition(asset);
        /**
         * If 'to' has less shares of the symbol then 'from' then a surcharge is charged on the shares sold.
         */
         if (initialShares > finalShares) {
             //If 'from' has a negative position, i.e it is already short
            if (initialShares < 0) {
                ssCostValue = -(finalShares - initialShares) * price * ssgValue;
            }
            //If the orignal position was long and the final is short, then the full short position is charged
            else if (initialShares >= 0 && finalShares < 0) {
                ssCostValue = -finalShares * price * ssgValue;
            }
        }

        return ssCostValue;
    }

    /**
     * Computes the price-weighted cost of short-selling shares between the 'from' and the 'to' holdings for each
     * traded asset.
     */
    public Collection<AssetValue> computeShortSellCost(Group ssGroup, final Holdings from, final Holdings to) {

        if (Group.isTextUnitGroup(ssGroup)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getShortSellCannotBeTextGroupError(ssGroup));
        }
        Collection<AssetValue> ssCostValues = new ArrayList<>();

        /**
         * For each traded asset, look up the 'from' and 'to' positions
         */

        for (Asset asset : RebalancingSolution.getTradedAssets(from, to)) {
            // There is one entry per traded asset, including those whose cost is 0.
            double initialShares = from.getShares(asset);
            double finalShares = to.getShares(asset);

            double ssCostValue = computeShortSellCost(asset, ssGroup, initialShares, finalShares);
            ssCostValues.add(new AssetValue(asset, ssCostValue));
        }

        return ssCostValues;
    }

    /**
     * Computes the total price-weighted cost of short-selling shares between the 'from' and the 'to' holdings for
     * each traded asset.
     *
     * @param ssGroup contains the short-sell cost of each {@code Asset}
     * @param from a {@code Holdings} to be transformed
     * @param to the desired target {@code Holdings} of {@code Asset}s
     * @return a total cost of short-sales when there are short-sales.
     */
    public double computeTotalShortSellCost(Group ssGroup, final Holdings from, final Holdings to) {
        if (Group.isTextUnitGroup(ssGroup)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getShortSellCannotBeTextGroupError(ssGroup));
        }
        double ssTotalCost = 0;

        /**
         * For each traded asset, look up the 'from' and 'to' positions
         */
        for (Asset asset: RebalancingSolution.getTradedAssets(from, to)) {

            double initialShares = from.getShares(asset);
            double finalShares = to.getShares(asset);

            double ssCostValue = computeShortSellCost(asset, ssGroup, initialShares, finalShares);

            ssTotalCost += ssCostValue;
        }

        return ssTotalCost;
    }

    /**
     * Computes the Goldman Sachs shortfall values for the traded assets.
     *
     * @param gssModel the shortfall model
     * @param from a {@code Holdings} object in {@code Asset}s that is being traded
     * @param to a {@code Holdings} object in {@code Asset}s that contain the target position
     * @return the shortfall values per traded asset
     */
    private AssetSymbolGroup getGSSValues(GoldmanSachsShortfallModel gssModel, Holdings from, Holdings to) {

        /**
         * Currency values of the traded shares
         */
        final AssetSymbolGroup asg = new AssetSymbolGroup();

        /**
         * For each traded asset, add the traded shares in currency
         */
        for (Asset as: RebalancingSolution.getTradedAssets(from, to)) {
            double price = priceGroup_.getComposition(as);
            // Traded shares times price, keeping the sign returned by getSharesTraded.
            asg.addTo(as.getAssetSymbol(), RebalancingSolution.getSharesTraded(from, to, as) * price);
        }

        // The shortfall model receives currency trade values, one per traded asset.
        final AssetSymbolGroup gssValues =  com.bravivex.portfolioprecision2.Analytics.computeGSShortfall(gssModel.getGSShortfallModel(), asg);

        /** The Asset Symbols are no longer needed */
        asg.release();

        return gssValues;
    }

    /**
     * Compute the shortfall values for the assets that are traded as {@code AssetValue}s objects.
     *
     * @see #getGSSValues
     */
    public Collection<AssetValue> computeGoldmanSachsShortfall(GoldmanSachsShortfallModel gssModel, Holdings from, Holdings to) {

        Collection<AssetValue> shortfallValues = new ArrayList<>();

        final AssetSymbolGroup gssValues = getGSSValues(gssModel, from, to);

        final AssetSymbolGroup.Iterator iterator = gssValues.iterator();
        while (((Iterator) iterator).hasNext()) {
            final AssetSymbolGroup.Entry entry = (AssetSymbolGroup.Entry) ((Iterator) iterator).next();

            // Symbols are mapped back to assets through the shortfall model.
            shortfallValues.add(new AssetValue(gssModel.findAsset(entry.symbol), entry.weight));
        }

        gssValues.release();

        return shortfallValues;
    }

    /**
     * Return the sum of the shortfall values.
     *
     * @see #getGSSValues
     * @see #computeGoldmanSachsShortfall
     */
    public double computeTotalGoldmanSachsShortfall(GoldmanSachsShortfallModel gssModel, Holdings from, Holdings to) {

        double gssValue = 0;

        final AssetSymbolGroup gssValues = getGSSValues(gssModel, from, to);

        final AssetSymbolGroup.Iterator iterator = gssValues.iterator();
        while (((Iterator) iterator).hasNext()) {
            final AssetSymbolGroup.Entry entry = (AssetSymbolGroup.Entry) ((Iterator) iterator).next();

            // The total is the plain sum of the per-asset shortfall values.
            gssValue += entry.weight;
        }

        gssValues.release();

        return gssValue;
    }

    /**
     * Convert {@code Set}s of {@link AssetValue}s to a {@link SortedMap}.
     *
     * @param setOfAssetValues to be converted.
     * @return A sorted map.
     */
    public static SortedMap<Asset, Double> convertToMap(final Collection<AssetValue> setOfAssetValues) {
        final SortedMap<Asset, Double> map = new TreeMap<>();

        for (final AssetValue av : setOfAssetValues) {
            map.put(av.getAsset(), av.getValue());
        }

        return map;
    }

    /**
     * Convert a {@link Group} object to a map of asset to attributes.  We make the following assumptions:
     * does not support {@link Unit#TEXT} attributes, and assumes that {@link Unit#PERCENT} is to be treated as {@link Unit#CURRENCY} by dividing by 100.
     *
     * @param attribute to be obtained from a portfolio.
     * @return {@link Map} containing assets and attributes for them.
     */
    public static Map<Asset, Double> convertToMap(final Group attribute) {
        Preconditions.checkNotNull(attribute, "Analytics.convertToMap() attribute cannot be null.");
        Preconditions.checkArgument(!attribute.getUnit().equals(Unit.TEXT), "Analytics.convertToMap() attribute cannot have unit TEXT.");
        // Percent values become fractions, so 25 becomes 0.25.
        final double multiplier = (attribute.getUnit() == Unit.PERCENT) ? 0.01 : 1.0;
        final Map<Asset, Double> map = new TreeMap<>();

        for (final Asset asset: attribute.getAssets()) {
            map.put(asset, multiplier * attribute.getComposition(asset));
        }
        return map;
    }

    /**
     * Convert a {@link Holdings} object to an asset to shares map.
     *
     * @param holdings to be converted to map.
     * @return {@link Map} containing assets and shares.
     */
    public static Map<Asset, Double> convertToMap(final Holdings holdings) {
        Preconditions.checkNotNull(holdings, "Analytics.convertToMap() holdings cannot be null.");

        final Map<Asset, Double> map = new TreeMap<>();

        for (final Asset asset: holdings.getAssets()) {
            // These are raw share counts, with no price applied.
            map.put(asset, holdings.getShares(asset));
        }

        return map;
    }


    /**
     * Converts a {@code Map} containing Assets and values to a {@code Collection} of {@link AssetValue}s.
     * @param assetValues map containing assets and values.
     * @return {@code Collection} of {@link AssetValue}s
     */
    public static Collection<AssetValue> convertToAssetValues(final Map<Asset, Double> assetValues) {
        Collection<AssetValue> avs =  new ArrayList<>();
        Set<Map.Entry<Asset,Double>> entries = assetValues.entrySet();
        // The output order follows the map's iteration order.
        for (Map.Entry<Asset, Double> entry : entries) {
            avs.add(new AssetValue(entry.getKey(), entry.getValue()));
        }
        return avs;
    }

    private AssetSymbolSet getAssetSymbolSet(Collection<Asset> s) {

        AssetSymbolSet as = new AssetSymbolSet();
        for (Asset asset : s) {
            // The symbol order follows the collection's iteration order.
            as.add(asset.getAssetSymbol());
        }

        return as;
    }

    /**
     * Symbols are mapped back to assets through the workspace, and the set is ordered by
     * AssetValueComparator. The group is only read, so callers release it afterwards.
     */
    private SortedSet<AssetValue> getAssetValueSet(Workspace ws, AssetSymbolGroup asg) {

        SortedSet<AssetValue> ret = new TreeSet<>(new AssetValueComparator());

        final AssetSymbolGroup.Iterator iterator = asg.iterator();
        while (((Iterator) iterator).hasNext()) {
            final AssetSymbolGroup.Entry e = (AssetSymbolGroup.Entry) ((Iterator) iterator).next();
            ret.add(new AssetValue(ws.findAsset(e.symbol), e.weight));
        }

        return ret;
    }

    private SortedSet<AssetValue> getSortedAVs(final Set<AssetValue> s) {

        final SortedSet<AssetValue> ss = new TreeSet<>(new AssetValueComparator());
        ss.addAll(s);
        return ss;
    }

    /**
     * Composite shares times price. An unpriced composite throws. The TreeSet gives a fixed
     * insertion order.
     */
    private AssetSymbolGroup getCurrencyHoldings(Map<CompositeAsset, Double> multiComposites) {
        Preconditions.checkNotNull(priceGroup_, "Set price Group first");
        AssetSymbolGroup asg = new AssetSymbolGroup();

        SortedSet<CompositeAsset> assets = new TreeSet<>(multiComposites.keySet());

        for (Asset asset: assets) {
            if (priceGroup_.containsAsset(asset)) {
                double value = multiComposites.get(asset) * priceGroup_.getComposition(asset);
                asg.put(asset.getAssetSymbol(), value);
            }
            else {
                throw new IllegalArgumentException("Missing price of Asset " + asset.getIdentity());
            }
        }

        return asg;
    }

    /**
     * Converts share holdings to a currency group by walking the sorted holdings and the price
     * group side by side in one pass. The walk only works if the price group iterates in ascending
     * asset order, the same order Asset.compareTo gives, so that each held asset meets its own
     * price before any larger asset. A held asset with no price throws IllegalArgumentException
     * instead of being valued at zero. The Set<AssetValue> overload below does the opposite and
     * values it at zero. Empty holdings give an empty group.
     */
    private AssetSymbolGroup getCurrencyHoldings(Holdings h) {

        Preconditions.checkNotNull(priceGroup_, "Set price Group first");

        /**
         * clone the portfolio from assetvalues converted in asset symbol currency
         */
        final AssetSymbolGroup asg = new AssetSymbolGroup();
        // The holdings are sorted first so that a single forward pass over the prices can serve
        // all of them.
        final Iterator<AssetValue> i1 = getSortedAVs(h.getHoldings()).iterator();
        final Group.GroupIterator i2 = (Group.GroupIterator) priceGroup_.iterator();

        boolean mv1 = true;
        AssetValue av1 = null;

        // The previous price entry is passed back to the price iterator on each step and replaced
        // by what it returns.
        AssetValue av2 = new AssetValue();

        // walk the sorted holdings and the sorted prices together; every held asset needs a price
        while (i1.hasNext() || !mv1) {

            // A new holding is taken only after the previous one was matched. When mv1 is false,
            // the same holding is compared against the next price.
            if (mv1) av1 = i1.next();

            // error if cant find price for this asset
            if (!i2.hasNext())
                throw new IllegalArgumentException("Missing price of Asset " + av1.getAsset().getIdentity());

            av2 = i2.next(av2);

            final int compare = av1.getAsset().compareTo(av2.getAsset());

            // there is no price for this asset in the price group
            if (compare < 0) {
                throw new IllegalArgumentException("Missing price of Asset " + av1.getAsset().getIdentity());
            } else
                if (compare > 0) {

                    // This price belongs to an asset below the current holding. The holding is
                    // kept and only the price side advances.
                    mv1 = false;

                } else {

                    // Match: the currency value is shares times price. For example, 100 shares at
                    // 25.0 give 2500.
                    asg.put(av1.getAsset().getAssetSymbol(), av1.getValue() * av2.getValue());
                    mv1 = true;

                }
        }
        return asg;
    }

    /**
     * Unlike the Holdings overload, an unpriced asset is valued at 0 instead of throwing.
     */
    private AssetSymbolGroup getCurrencyHoldings(final Set<AssetValue> shareHoldings) {

        Preconditions.checkNotNull(priceGroup_, "Cannot obtain Analytics holdings with null price group.");

        final AssetSymbolGroup asg = new AssetSymbolGroup();

        for (AssetValue av: shareHoldings) {
            final Asset asset = av.getAsset();
            final double shares = av.getValue();
            final double price = (priceGroup_.containsAsset(asset)) ? priceGroup_.getComposition(asset) : 0.0;
            asg.put(asset.getAssetSymbol(), shares * price);
        }

        return asg;
    }

    /**
     * CURRENCY and PERCENT groups are returned as they are. SHARES are multiplied by price, and
     * any other unit throws.
     */
    private AssetSymbolGroup getCurrencyRelativeGroup(Group g) {

        final Unit u = g.getUnit();
        if (u == Unit.CURRENCY || u == Unit.PERCENT)

            // return the x values
            return g.getAssetSymbolGroup();

        else
            if (u == Unit.SHARES) {
                /** convert shares to currency relative values */
                final AssetSymbolGroup ret = new AssetSymbolGroup();
                AssetSymbolGroup prices = priceGroup_.getAssetSymbolGroup();

                final AssetSymbolGroup.Iterator iterator = g.getAssetSymbolGroup().iterator();
                while (((Iterator) iterator).hasNext()) {
                    final AssetSymbolGroup.Entry av = (AssetSymbolGroup.Entry) ((Iterator) iterator).next();
                    //  scale by price first
                    ret.put( av.symbol, av.weight * prices.get(av.symbol));
                }

                return ret;

            } else

                throw new IllegalArgumentException("Can't convert SimpleGroup with unit " + u + " to currency");
    }

    /**
     * A Benchmark is taken at refSize. Other groups are sized by their composition sum, or, for a
     * SHARES group, by the sum of shares times price. For example, 10 and 20 shares at prices 5
     * and 2 give 90.
     */
    private double getBenchmarkValue(Group benchmark, Group price, double refSize) {
        if (benchmark instanceof Benchmark) {

            return refSize;
        } else {

            if (benchmark.getUnit() != Unit.SHARES) {
                return benchmark.getCompositionSum();
            } else {

                double sum = 0;

                for (AssetValue av : benchmark) {
                    sum += av.getValue() * price.getComposition(av.getAsset());
                }

                return sum;
            }

        }
    }

    /**
     * Builds a temporary NUMBER group of implied betas over the workspace master set. The
     * portfolio beta is the inner product of the currency holdings with that group. Without a
     * model or benchmark the result is NaN, and a failed setComposition gives 0.
     */
    private double getImpliedBeta(RiskModel riskmodel, Holdings holdings, Group benchmark) {
        //If any of the required values aren't available, then impliedBeta is not defined
        if (riskmodel == null || benchmark == null)
            return Double.NaN;
        Workspace ws = benchmark.getWorkspace();
        Set<AssetValue> impliedBetas = computeImpliedBeta(riskmodel, benchmark, ws.getMasterSet());
        SimpleGroup tempGrp = new SimpleGroup(ws, "Temp0101010101", "Temp Group", Unit.NUMBER);
        try {
            tempGrp.setComposition(impliedBetas);
        } catch (Exception ex) {
            riskmodel.getWorkspace().getLogger().warn(ex);
            // The temporary group is destroyed on the failure path too, and the null marks that no
            // beta can be computed.
            tempGrp.destroy();
            tempGrp = null;
        }
        double beta = 0;
        if (tempGrp != null) {
            beta = computeExpectedReturn(holdings, tempGrp);
            // The temporary group is destroyed once the inner product has been read.
            tempGrp.destroy();
        }
        return beta;
    }

    /**
     * Returns the price group.
     *
     * @return the priceGroup
     */
    public final synchronized Group getPriceGroup() {
        return priceGroup_;
    }

    /**
     * Sets the Price Group.
     *
     * @param group the priceGroup to set
     * @throws IllegalArgumentException when a passed in Price Group is Unit.TEXT.
     */
    public final synchronized void setPriceGroup(final Group group) {
        if (Group.isTextUnitGroup(group)) {
            throw new IllegalArgumentException(ErrorMessageHandler.getPricesCannotBeTextGroupError(group));
        }

        // null clears the price group. Later currency conversions then fail their checkNotNull on
        // the price group.
        if (group != null) {

            // Only a non-empty PRICE group is accepted.
            if (group.getUnit() != Unit.PRICE || group.getAssetCount() == 0)
                throw new IllegalArgumentException("Invalid Group " + group);

            // This reference is what destroy and finalize give back.
            group.addReference();
        }

        // The old reference is dropped after the new group is taken. Setting the same group again
        // therefore leaves its count unchanged.
        if (priceGroup_ != null) {
            priceGroup_.removeReference();
        }

        priceGroup_ = group;
    }

    /**
     * This method computes the covariance matrix for the holdings passed in.
     *
     * @param holdingz array of holdings objects
     * @param model risk model to use for the calculation
     * @return covariance array representing covariance matrix
     * */
    public double[][] computeHoldingsCovarianceMatrix(Holdings[] holdingz, RiskModel model) {
        if (model == null) {
            throw new IllegalArgumentException("Risk model can't be null");
        }
        if (holdingz == null) {
            throw new IllegalArgumentException("Array of holdings object is required");
        }
        final int size = holdingz.length;
        if (size == 0) {
            throw new IllegalArgumentException("Array of holdings requires at least 1 element");
        }
        final double[][] covz = new double[size][size];

        final AssetSymbolGroup[] currHoldings = new AssetSymbolGroup[size];
        final AssetSymbolGroup[] implBetas = new AssetSymbolGroup[size];
        final double[] holdVar = new double[size];

        FactorRiskModel frm = null;
        DenseRiskModel drm = null;

        // Every model that is not a factor model is cast to DenseRiskModel.
        if (model instanceof FactorRiskModel) {
            frm = (FactorRiskModel) model;
        } else {
            drm = (DenseRiskModel) model;
        }

        // This is the union of all portfolios' assets, so every implied beta group covers each
        // asset any portfolio holds.
        Set<Asset> assetz = new HashSet<>();
        for (int i = 0; i < size; i++) {
            assetz.addAll(holdingz[i].getAssets());
        }

        for (int i = 0; i < size; i++) {
            final Holdings h = holdingz[i];
            // The variance is total risk squared.
            holdVar[i] = Math.pow(computeTotalRisk(model, h), 2.0);
            //Always compute the current holdings...
            currHoldings[i] = getCurrencyHoldings(h);

            AssetSymbolSet assets = getAssetSymbolSet(assetz);
            //Here we cache the betas...
            if (drm == null) {
                // Implied betas are taken at reference size 1.0 and cached per portfolio for the
                // pairwise loop that follows.
                implBetas[i] = com.bravivex.portfolioprecision2.Analytics.
                                                                computeImpliedBeta(frm.getFactorRiskModel(),
                                                                                   currHoldings[i],
                                                                                   assets,
                                                                                   1.0);
            } else {
                implBetas[i] = com.bravivex.portfolioprecision2.Analytics.
                                                                computeImpliedBeta(drm.getDenseRiskModel(),
                                                                                   currHoldings[i],
                                                                                   assets,
                                                                                   1.0);
            }
            assets.release();
        }

        //Now, loop through the matrix and compute the values...
        for (int i = 0; i < size; i++) {
            final AssetSymbolGroup holdings = currHoldings[i];
            //The variances are on the diagonal ....
            covz[i][i] = holdVar[i];

            for (int j = i + 1; j < size; j++) {
                final AssetSymbolGroup betas = implBetas[j];
                // Holdings of i dotted with the implied betas of j, times the variance of j, is
                // taken as cov(i, j). Only the upper triangle is computed, and it is mirrored.
                final double iprod = com.bravivex.portfolioprecision2.Analytics.computeInnerProduct(holdings, betas);
                final double cov = iprod * holdVar[j];
                covz[i][j] = cov;
                //This matrix is symmetrical
                covz[j][i] = cov;
            }
        }

        //Free Memory .... release all the AssetSymbolGroups ...
        for (int i = 0; i < size; i++) {
            // Each currency group and beta group is released once, after the matrix is complete.
            currHoldings[i].release();
            implBetas[i].release();
        }

        return covz;
    }

    /**
     * This method computes the covariance matrix for the holdings passed in
     * the only factors that are considered are the ones provided
     * @param holdingz array of Holdings objects
     * @param model factor risk model to use for the computation
     * @param factors {@link Set} of factors to consider for this calculation
     * @param useSpecific use specific risk for this calculation
     * @return double[][] square matrix indexed by array of holdings with value covariance
     */
    public double[][] computeHoldingsCovarianceMatrix(final Holdings[] holdingz, final FactorRiskModel model,
                                                      final Set<RiskfactorGroup> factors, boolean useSpecific) {
        // These are the positions of the chosen factors in this model, in the iteration order of
        // factors.
        int[] factorIndices = new int[factors.size()];
        int index = 0;
        for (RiskfactorGroup rfg: factors) {
            factorIndices[index] = model.getFactorIndex(rfg);
            index++;
        }

        final int size = holdingz.length;
        final AssetSymbolGroup[] currHoldings = new AssetSymbolGroup[size];

        //Compute all the current holdings off first...
        for (int i = 0; i < size; i++) {
            final Holdings h = holdingz[i];
            // All currency holdings are built before the loop, so each is converted only once for
            // the whole matrix.
            currHoldings[i] = getCurrencyHoldings(h);
        }

        final double[][] covz = new double[size][size];

        for (int i = 0; i < size; i++) {
            final AssetSymbolGroup asg1 = currHoldings[i];
            //The variances are on the diagonal ....
            covz[i][i] = com.bravivex.portfolioprecision2.Analytics.computeCovariance(model.getFactorRiskModel(),
                                                                                       asg1,
                                                                                       asg1,
                                                                                       factorIndices,
                                                                                       useSpecific);
            for (int j = i + 1; j < size; j++) {

                final AssetSymbolGroup asg2 = currHoldings[j];

                // Covariance is restricted to the chosen factors, with specific risk added when
                // useSpecific is true. It is mirrored into the lower triangle.
                covz[i][j] = com.bravivex.portfolioprecision2.Analytics.computeCovariance(model.getFactorRiskModel(),
                                                                                           asg1,
                                                                                           asg2,
                                                                                           factorIndices,
                                                                                           useSpecific);
                //This matrix is symetrical ....
                covz[j][i] = covz[i][j];

            }
        }

        //Release all the holdings ...
        for (int i = 0; i < size; i++) {
            currHoldings[i].release();
        }
        return covz;
    }

    /**
     * Computes the correlation matrix of {@code Holdings} using a factor risk model
     * and a set of {@link RiskfactorGroup}s.
     *
     * @param holdingz an array holding objects
     * @param model a non null factor risk model used to compute correlations.
     * @param factors required to complete the calculation.
     * @param useSpecific a boolean, if {@code true}, use specific risk in the calculation.
     * @return a correlation matrix with 1 on the diagonal and values between -1 and 1 elsewhere.
     *         The returned table is symmetric.
     */
    public double[][] computeHoldingsCorrelationMatrix(Holdings[] holdingz,
                                                       FactorRiskModel model,
                                                       Set<RiskfactorGroup> factors,
                                                       boolean useSpecific) {
        if (model == null) {
            throw new IllegalArgumentException("Risk model can't be null");
        }
        if (holdingz == null) {
            throw new IllegalArgumentException("Array of holdings object is required");
        }
        int size = holdingz.length;
        if (size == 0) {
            throw new IllegalArgumentException("Array of holdings requires at least 1 element");
        }

        return computeCorrelations(computeHoldingsCovarianceMatrix(holdingz, model, factors, useSpecific));
    }

    /**
     * Computes the correlation matrix of {@code Holdings} using a risk model.
     *
     * @param holdingz an array holding objects
     * @param model a non null risk model used to compute correlations.
     * @return a correlation matrix with 1 on the diagonal and values between -1 and 1 elsewhere.
     *         The returned table is symmetric.
     */
    public double[][] computeHoldingsCorrelationMatrix(Holdings[] holdingz, RiskModel model) {
        if (model == null) {
            throw new IllegalArgumentException("Risk model can't be null");
        }
        if (holdingz == null) {
            throw new IllegalArgumentException("Array of holdings object is required");
        }
        int size = holdingz.length;
        if (size == 0) {
            throw new IllegalArgumentException("Array of holdings requires at least 1 element");
        }
        return computeCorrelations(computeHoldingsCovarianceMatrix(holdingz, model));
    }

    /**
     * Resolves the {@code CompositeAsset}s of a {@code Holdings} into shares of their constituents.
     *
     * @param holdings to be converted to a resolved {@code Map}.
     * @return {@link Map} containing resolved assets and shares.
     */
    public Map<Asset, Double> resolveCompositeAssets (final Holdings holdings) {
        Preconditions.checkNotNull(holdings, "Analytics.resolveCompositeAssets() holdings cannot be null.");
        // The holdings are turned into a map of shares, and composites are then resolved into
        // constituent shares.
        return resolveCompositeAssets(convertToMap(holdings));
    }


    /**
     * Resolves the {@code CompositeAsset}s of a map of assets to shares into shares of their constituents.
     *
     * @param holdings to be converted to a resolved {@code Map}.
     * @return {@link Map} containing resolved assets and shares.
     */
    public Map<Asset, Double> resolveCompositeAssets(final Map<Asset, Double> holdings) {
        Preconditions.checkNotNull(holdings, "Analytics.resolveCompositeAssets() map holdings cannot be null.");

        // foundComposites holds only the composites on the current expansion path, which is what
        // the cycle check in addResolvedAsset needs.
        final Set<CompositeAsset> foundComposites = new HashSet<>();
        final Map<Asset, Double> resolvedCompositesAtt = new HashMap<>();

        // Each top-level asset starts with weight 1.0, so its value passes through unchanged
        // unless it is a composite.
        for (final Map.Entry<Asset, Double> entry: holdings.entrySet())
            // Input composites hold one unit of themselves.
            addResolvedAsset(entry.getKey(), resolvedCompositesAtt, foundComposites, 1.0, entry.getValue());

        return resolvedCompositesAtt;
    }

    /**
     * Adds assetWeight * assetValue to a base asset, or spreads a composite over its constituents
     * recursively. Constituent shares per composite share are the constituent's share of the
     * exposure sum times composite price over constituent price. For example, a composite priced
     * 100 and a constituent with 0.3 of the exposure sum priced 20 give 0.3 * 5 = 1.5, so 10
     * composite shares resolve to 15 constituent shares.
     */
    private void addResolvedAsset(final Asset asset,
                                  final Map<Asset, Double> container,
                                  final Set<CompositeAsset> foundComposites,
                                  final double assetWeight,
                                  final double assetValue) {
        if (asset instanceof CompositeAsset) {
            final CompositeAsset composite = (CompositeAsset)asset;

            // Composites by definition contain {@code Group}s.
            final Group constituents = composite.getAssetCompositionGroup();
            // Text compositions carry no numeric weights and cannot be split.
            if (constituents.getUnit() == Unit.TEXT)
                throw new IllegalArgumentException("Text composite assets cannot be resolved");

            // Meeting a composite that is already on the current expansion path means it contains
            // itself, directly or through other composites.
            if (foundComposites.contains(composite))
                throw new IllegalArgumentException("Detected circular dependency "
                        + "involving composite asset " + asset.getIdentity());

            foundComposites.add(composite);

            // The composite and each of its constituents need a price.
            Preconditions.checkArgument(priceGroup_.containsAsset(composite),
                                        String.format("Cannot resolve composite[%s] asset with missing "
                                        + "composite price.",
                                        composite.getIdentity()));

            // Weight converts amount to % of composite held.
            final double compositePrice = priceGroup_.getComposition(composite);
            final double exposureSum = composite.getExposureSum();
            for (final Asset underling: constituents.getAssets()) {
                Preconditions.checkArgument(priceGroup_.containsAsset(underling),
                                            String.format("Cannot resolve composite assets with missing "
                                            + "constituent[%s] price.",
                                            underling.getIdentity()));

                // This is the constituent's fraction of the composite's total exposure, so the
                // fractions over all constituents add up to 1.
                final double constituentWeight = composite.getAssetExposure(underling) / exposureSum;

                // Ratio of the composite price to the constituent price converts composite shares
                // into constituent shares.
                final double shareScaleFactor = compositePrice / priceGroup_.getComposition(underling);

                addResolvedAsset(underling,
                                 container,
                                 foundComposites,
                                 constituentWeight * shareScaleFactor,
                                 assetValue);
            }

            // The composite is removed on the way back out. The same composite reached through two
            // separate branches is therefore expanded twice rather than rejected as circular.
            foundComposites.remove(composite);

        } else {
            // Base assets reached several times, held directly and through composites, accumulate
            // in the container.
            if (container.containsKey(asset))
                // Add to existing container for base asset.
                container.put(asset, assetWeight * assetValue + container.get(asset));
            else
                // Add newly encountered base asset to container.
                container.put(asset, assetWeight * assetValue);
        }
    }

    /**
     * Currency-weighted sum of the group's values over the holdings. A composite uses the weighted
     * sum of its composition against the group. For example, 100 shares at 10 with a group value
     * of 0.5 add 500.
     */
    public double resolveCompositeAssets(final Group group, final Holdings holdings) {
        double total = 0;
        for (AssetValue av : holdings.getHoldings()) {
            final Asset a = av.getAsset();
            final double currencyValue = av.getValue() * priceGroup_.getComposition(a);
            if (a instanceof CompositeAsset)
                total += currencyValue * computeExposureAsWeightedSum((CompositeAsset)a, group);
            else
                total += currencyValue * group.getComposition(a);
        }
        return total;
    }

    /**
     * Compute the attribute exposures of the resolved (non-composite) assets of a portfolio.
     *
     * @param portfolio containing non-null {@link Asset}s
     * @param attribute must contain the attribute to calculate.
     * Unit can be CURRENCY, NUMBER, PERCENT or PRICE.
     * @return A {@link Map} containing the asset and attribute exposure.
     */
    @SuppressFBWarnings
    public Map<Asset, Double> computeSimpleAssetsAttributeExposures(final Holdings portfolio,  final Group attribute) {
        Preconditions.checkNotNull(portfolio, "Analytics.getAttributeExposure() portfolio cannot be null.");
        Preconditions.checkNotNull(attribute, "Analytics.getAttributeExposure() attribute cannot be null.");

        final Unit attUnit = attribute.getUnit();
        Preconditions.checkArgument(    attUnit == Unit.CURRENCY
                                     || attUnit == Unit.PERCENT
                                     || attUnit == Unit.PRICE
                                     || attUnit == Unit.NUMBER,
                                        String.format("Analytics.getAttributeExposure() attribute's unit cannot be %s.", attUnit.toString()));

        // percent is multiplied by 0.01 so it plays nice with currency values
        final double multiplier = (attUnit == Unit.PERCENT) ? 0.01 : 1.0;

        final Map<Asset, Double> exposures = Maps.newHashMap();

        // Resolve composites into their constituents.
        final Map<Asset, Double> resolvedHoldings = resolveCompositeAssets(portfolio);

        //This is the simple method, we explicitly leave CompositeAsset fundamentals out of the result.
        for (final Map.Entry<Asset, Double> entry: resolvedHoldings.entrySet()) {
            final Asset asset = entry.getKey();
            final Double shares = entry.getValue();
            // Exposure = resolved shares * attribute value * multiplier, and a missing attribute
            // counts as 0. For example, 200 shares with a PERCENT attribute of 5 give 200 * 5 *
            // 0.01 = 10.
            Double attValue = attribute.getComposition(asset);
            attValue = attValue == null ? 0.0 : attValue;
            exposures.put(asset, shares * attValue * multiplier);
        }

        return exposures;
    }

    /**
     * Compute the attribute exposures of a portfolio, including an exposure for each composite asset.
     *
     * @param portfolio containing non-null {@link Asset}s
     * @param attribute must contain the attribute to calculate.
     * Unit can be CURRENCY, NUMBER, PERCENT or PRICE.
     * @return A {@link Map} containing the asset and attribute exposure.
     */
    // In this method we include all the levels of the fundamentals
    public Map<Asset, Double> computeAllAssetsAttributeExposures(final Holdings portfolio,  final Group attribute) {

        // Base-asset exposures come first. Each held composite then gets its own entry from
        // getCompositeValue, added alongside its constituents' entries.
        final Map<Asset, Double> exposures = computeSimpleAssetsAttributeExposures(portfolio, attribute);

        for (final Asset asset : portfolio.getAssets()) {

            if (asset instanceof CompositeAsset) {

                final CompositeAsset composite = (CompositeAsset)asset;

                final Double value = getCompositeValue(composite, portfolio.getShares(asset), attribute);

                exposures.put(asset, value);
            }
        }
        return exposures;
    }

    @SuppressFBWarnings
    private double getCompositeValue(final CompositeAsset composite, final Double compositeValue, final Group attribute) {
        // Recursive sum over the composition. Each base constituent adds scaling * weight *
        // (composite price / constituent price) * attribute * composite amount. A nested composite
        // is recursed with its amount scaled by weight and scaling.
        Double netValue = 0.0;
        final Group constituents = composite.getAssetCompositionGroup();
        final double scaling  = constituents.getUnit() == Unit.PERCENT ? 0.01 : 1.0;

        for (final Asset underling: constituents.getAssets()) {

            final Double constituentWeight = constituents.getComposition(underling);
            final double multiplier = priceGroup_.getComposition(composite)/priceGroup_.getComposition(underling);
            if (underling instanceof CompositeAsset) {
                final CompositeAsset ca = (CompositeAsset)underling;
                netValue += getCompositeValue(ca, compositeValue * constituentWeight * scaling, attribute);
            }
            else {
                final Double attValue = attribute.getComposition(underling);
                netValue +=  (attValue == null ? 0.0 : scaling * multiplier * constituentWeight * attValue * compositeValue);
            }
        }
        return netValue;
    }

    /**
     * The diagonal is 1 even for a zero variance. Pairs involving a zero variance, or with a
     * negligible correlation, stay 0. For example, covariance 50 with variances 100 and 25 gives
     * 50 / sqrt(2500) = 1.
     */
    private double[][] computeCorrelations(double[][] covz) {
        final int size = covz.length;
        final double[][] corz = new double[size][size];

        for (int i = 0; i < size; i++) {

            //Always 1 ...
            corz[i][i] = 1.0d;

            for (int j = i + 1; j < size; j++) {

                corz[i][j] = 0.0d;
                corz[j][i] = 0.0d;

                if (Unit.isNotZero(covz[i][i]) 
                    && Unit.isNotZero(covz[j][j])) {
                    final double cor = covz[i][j] / Math.sqrt(covz[i][i] * covz[j][j]);
                    if (Unit.isNotZero(cor)) {
                        corz[i][j] = cor;
                        corz[j][i] = cor;
                    }
                }
            }
        }
        return corz;
    }

    /**
     * Active Share of a portfolio versus a benchmark.
     *
     * Computation is like computeActiveNormalizedHoldings in this class but resolves composites.
     * It is half the sum of the absolute active positions normalized by the reference size.
     *
     * Essentially zero indicates a portfolio that mirrors its benchmark; 1 indicates no holdings overlap 
     * between the portfolio and its benchmark.
     *
     * @param benchmark - benchmark
     * @param holdings - portfolio of assets to be normalized
     * @param refSize - size of the benchmark
     * @return a value of type Double for active share
     */
    public double computeActiveShare(Group benchmark, Holdings holdings, double refSize) {

        Preconditions.checkNotNull(holdings, "Cannot compute Active Share for null holdings");
        double value = 0.0;
        // Without a benchmark the active share is 0.
        if (benchmark == null) {
            value = 0;
        } else {
            // Active weights are portfolio minus benchmark, divided by refSize.
            Set<AssetValue> actweights = computeActiveNormalizedHoldings(holdings, benchmark, refSize);

            Map<Asset, Double> assetValueMap = convertToMap(actweights);

            // Weights are turned into shares (weight * refSize / price) so that composites can be
            // resolved by share count.
            Map<Asset, Double> shareAssetValueMap = assetValueMap.
                    entrySet().
                    stream().
                    collect(Collectors.toMap(
                            e -> e.getKey(), e -> (e.getValue()) *
                            refSize / priceGroup_.getComposition(e.getKey())
                            ));


            //Resolve composite assets
            Map<Asset, Double> resolvedAssetValueMap = resolveCompositeAssets(shareAssetValueMap);

            // After resolution the values become weights of refSize again, now over base assets
            // only.
            Map<Asset, Double> currencyResolvedAMap =  resolvedAssetValueMap.
                    entrySet().
                    stream().
                    collect(Collectors.toMap(
                            e -> e.getKey(),
                            e -> e.getValue() * priceGroup_.getComposition(e.getKey()) / refSize));


            // The accumulator starts at 0 and stays non-negative, so for a sequential stream this
            // sums absolute values. For example, all in A against all in B gives |1| + |-1| = 2,
            // halved to 1.
            value = currencyResolvedAMap.values().stream().
                    reduce(0d, (x,y) -> Math.abs(x)+Math.abs(y));
                    value *= 0.5;
        }

        return value;
    }

    /**
     * Releases the reference to the price group.
     */
    public void destroy() {

        if (priceGroup_ != null) {
            priceGroup_.removeReference();
        }
        // The field is set to null so that finalize does not drop the reference a second time.
        priceGroup_ = null;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // This covers instances on which destroy was never called.
            if (priceGroup_ != null) {
                priceGroup_.removeReference();
            }
        }
        finally {
            super.finalize();
        }
    }

    //to multiply the value by that number 
    private AssetSymbolGroup getScaledValues(final AssetSymbolGroup asg, final double scaleFactor) {
        // A new group is built, so the source is not changed.
        final AssetSymbolGroup scaledHoldings = new AssetSymbolGroup();
        scaledHoldings.addTo(asg, scaleFactor);
        return scaledHoldings;
    }

    private AssetSymbolGroup computeActiveCurrencyHoldings(final AssetSymbolGroup currencyHolds1,
                                                            final AssetSymbolGroup currencyHolds2) {
        // The first group is copied before subtracting, so neither input is changed.
        final AssetSymbolGroup activeHoldings = new AssetSymbolGroup(currencyHolds1);
        activeHoldings.addTo(currencyHolds2, -1.0);
        return activeHoldings;
    }

    private double getTotalValue(final AssetSymbolGroup currencyHoldings) {
        return getTotalValue(currencyHoldings, ValueType.NET);
    }

    private double getTotalValue(final AssetSymbolGroup currencyHoldings, final ValueType type) {
        double totalValue = 0;

        final AssetSymbolGroup.Iterator iterator = currencyHoldings.iterator();
        while (((Iterator) iterator).hasNext()) {
            final AssetSymbolGroup.Entry entry = (AssetSymbolGroup.Entry) ((Iterator) iterator).next();
            final double value = entry.weight;
            // NET adds every value. LONG adds only positive values, so shorts count as zero.
            totalValue += (type == ValueType.NET) ? value : ((value > 0) ? value : 0);
        }
        return totalValue;
    }

    /**
     * The net value is used unless it is negative or near zero. In that case the gross value |net
     * - long| + long is used, which equals long plus the size of the shorts. For example, long 100
     * and short -100 give net 0 and a result of |0 - 100| + 100 = 200. Long 50 and short -100 give
     * net -50 and a result of |-50 - 50| + 50 = 150.
     */
    private double getBestReferenceValue(final AssetSymbolGroup currencyHoldings) {
        double bestRefValue = getTotalValue(currencyHoldings);
        if (bestRefValue < 0 || Math.abs(bestRefValue) < TOLERANCE) {
            final double longValue = getTotalValue(currencyHoldings, ValueType.LONG);
            bestRefValue = Math.abs(bestRefValue-longValue) + longValue;
        }
        return bestRefValue;
    }

    private AssetSymbolGroup nativeActiveCurrencyHoldings(final Holdings holdings, final Group benchmark, final double referenceValue) {
        final AssetSymbolGroup benchmarkHolds = benchmark.getCurrencyAssetSymbolGroup(priceGroup_, 1.0);
        final AssetSymbolGroup asg = getCurrencyHoldings(holdings);

        // The benchmark is scaled so that its best reference value equals referenceValue. For
        // example, a benchmark whose unit-size best reference value is 1.0 and a referenceValue of
        // 1,000,000 give a factor of 1,000,000.
        final double scalingFactor = referenceValue / getBestReferenceValue(benchmarkHolds);

        final AssetSymbolGroup scaledBenchmark = getScaledValues(benchmarkHolds, scalingFactor);
        final AssetSymbolGroup activeCurrencyHolds = computeActiveCurrencyHoldings(asg,
                                                                                    scaledBenchmark);

        scaledBenchmark.release();
        benchmarkHolds.release();
        asg.release();

        return activeCurrencyHolds;
    }

    private Set<AssetValue> getAsAssetValueSet(final Holdings shareHoldings) {
        final Set<AssetValue> holdings = new HashSet<>();
        for (Asset asset: shareHoldings.getAssets()) {
            holdings.add(new AssetValue(asset, shareHoldings.getShares(asset)));
        }
        return holdings;
    }

    private Set<AssetValue> computeMarginalContributionToFactorRisk(final FactorRiskModel factorRiskModel, 
                                                                    final Set<AssetValue> shareHoldings,
                                                                    final Collection<Asset> forAssets) {
        // A null forAssets means every asset of the model.
        final Collection<Asset> assets = forAssets == null ? factorRiskModel.getAssets() : forAssets;
        return nativeMarginalContributionToTotalFactorRisk(factorRiskModel, shareHoldings, assets);
    }

    private Set<AssetValue> computeMarginalContributionToSpecificRisk(final FactorRiskModel factorRiskModel, 
                                                                      final Set<AssetValue> shareHoldings,
                                                                      final Collection<Asset> forAssets) {
        final Collection<Asset> assets = forAssets == null ? factorRiskModel.getAssets() : forAssets;
        return nativeMarginalContributionToTotalSpecificRisk(factorRiskModel, shareHoldings, assets);
    }

    private double nativeComputeFactorRisk(final com.bravivex.portfolioprecision2.FactorRiskModel frm,
                                           final AssetSymbolGroup currencyHoldings) {
        return com.bravivex.portfolioprecision2.Analytics.computeFactorRisk(frm, currencyHoldings);
    }

    private double nativeComputeSpecificRisk(final com.bravivex.portfolioprecision2.FactorRiskModel frm,
                                           final AssetSymbolGroup currencyHoldings) {
        return com.bravivex.portfolioprecision2.Analytics.computeSpecificRisk(frm, currencyHoldings);
    }

    private Set<AssetValue> nativeMarginalContributionToTotalFactorRisk(final FactorRiskModel frm, 
                                                                        final Set<AssetValue> shareHoldings,
                                                                        final Collection<Asset> forAssets) {
        final AssetSymbolGroup asg = getCurrencyHoldings(shareHoldings);
        final AssetSymbolSet assets = getAssetSymbolSet(forAssets);

        // The identity suffix keeps the temporary model distinct from its source. The model is
        // released right after the call.
        final String nativeID =  frm.getIdentity()+".factor.native";

        // Every factor of the source model is kept.
        final int[] factors = getNativeFactors(frm);

        // a model with all factors and without specific risk
        final com.bravivex.portfolioprecision2.FactorRiskModel nativeFRM =
            new com.bravivex.portfolioprecision2.FactorRiskModel(nativeID, frm.getFactorRiskModel(), factors, false);

        // Marginal values come from a model with all factors and no specific risk, so they cover
        // factor risk only.
        final AssetSymbolGroup retG = com.bravivex.portfolioprecision2.Analytics.computeMCTR(nativeFRM, asg, assets);

        nativeFRM.release();
        asg.release();
        assets.release();

        final SortedSet<AssetValue> assetMCTFR = getAssetValueSet(frm.getWorkspace(), retG);
        retG.release();

        return assetMCTFR;
    }

    /**
     *  Computes marginalContribution of an asset with respect to specific risk.
     *
     *  Returns portfolio's MCSR
     *
     *  @param frm factor risk model
     *  @param shareHoldings holdings in shares
     *  @param forAssets assets for which to compute the MCSR
     */
    private Set<AssetValue> nativeMarginalContributionToTotalSpecificRisk(final FactorRiskModel frm, 
                                                                     final Set<AssetValue> shareHoldings,
                                                                     final Collection<Asset> forAssets) {
        final AssetSymbolGroup asg = getCurrencyHoldings(shareHoldings);
        final AssetSymbolSet assets = getAssetSymbolSet(forAssets);

        // A separate suffix keeps this temporary model distinct from the factor-only one.
        final String nativeID =  frm.getIdentity()+".specific.native";

        // No factor indices leave only the specific part in the derived model.
        final int[] factors = new int[0];

        // a model without factors, keeping only the specific risk
        final com.bravivex.portfolioprecision2.FactorRiskModel nativeSRM =
            new com.bravivex.portfolioprecision2.FactorRiskModel(nativeID, frm.getFactorRiskModel(), factors, true);

        final AssetSymbolGroup retG = com.bravivex.portfolioprecision2.Analytics.computeMCTR(nativeSRM, asg, assets);

        nativeSRM.release();
        asg.release();
        assets.release();

        final SortedSet<AssetValue> assetMCTSR = getAssetValueSet(frm.getWorkspace(), retG);
        retG.release();

        return assetMCTSR;
    }


    private int[] getNativeFactors(final FactorRiskModel frm) {
        // The indices run from 0 to n-1, that is, every factor of the model.
        final int[] nativeFactors = new int[frm.getFactorCount()];
        for (int i = 0 ; i < frm.getFactorCount(); i++) {
           nativeFactors[i] = i; 
        }

        return nativeFactors;
    }

    private Set<AssetValue> handleComposites(Holdings holdings, Set<AssetValue> coreAssetValues) {
        // The passed set itself is added to and returned, not a copy. Callers get the core values
        // plus one entry per held composite.
        Set<AssetValue> allAssets = coreAssetValues;
        // Now add a value for each composite held, from the values of its constituents
        if (holdings.containsCompositeAssets()) {
            for (Asset asset: holdings.getAssets()) {
                if (asset instanceof CompositeAsset) {
                    final Group composition = ((CompositeAsset) asset).getAssetCompositionGroup();
                    //Compute a single value for this composite
                    double scaleFactor = (composition.getUnit() == Unit.PERCENT) ? 0.01 : 1.0;                        
                    double compositeValue = 0.0;

                    for (Asset constituent: composition.getAssets()) {
                        // getValue returns 0 for a constituent without a computed value, so that
                        // constituent adds nothing.
                        compositeValue += scaleFactor * composition.getComposition(constituent) * getValue(coreAssetValues, constituent);
                    }
                    allAssets.add(new AssetValue(asset, compositeValue));
                }
            }
        }

        return allAssets;
    }
    /**
         * Get the value of the asset in the list of assetValues defaults to 0.0
         * @param coreAssetValues the set of asset values
         * @param forAsset the {@link Asset} instance you want the value of
         * @return the value for a supplied asset, or zero of it is not on the list.
         **/
    private Double getValue(Set<AssetValue> coreAssetValues, Asset forAsset) {
        double value = 0.0;
        for (AssetValue av: coreAssetValues) {
            // Matching is by reference (==), so the asset must be the same object stored in the
            // set. Each lookup is a linear scan.
            if (av.getAsset() == forAsset) {
                value = av.getValue();
                break;
            }
        }
        return value;
    }
}
