/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): Black-Litterman model computing
 * market-implied returns and posterior model alphas from a risk model, a market portfolio and views. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;

/**
 * Black-Litterman model. With market weights w (the market group scaled to sum to 1), risk aversion
 * delta and covariance Q, the implied returns are Pi = delta Q w. Each view k (portfolio p_k, return
 * q_k, confidence c_k &gt;= 0) has variance Omega_kk = p_k'(tau Q)p_k / c_k; views of confidence 0 are
 * left out. The model alphas are the posterior mean
 * Pi + tau Q P'(tau P Q P' + Omega)^-1 (q - P Pi). Aversion and tau default to 1.
 */
public class BlackLittermanModel {

    private RiskModel rm_;
    private AssetSymbolGroup market_;
    private double aversion_ = 1.0;
    private double tau_ = 1.0;
    private final Map<String, BlackLittermanView> views_ = new LinkedHashMap<String, BlackLittermanView>();

    /**
     * @param env the environment
     * @param name the model's name
     * @param rm the risk model
     * @param market the market portfolio
     */
    public BlackLittermanModel(Environment env, String name, RiskModel rm, AssetSymbolGroup market) {
        rm_ = rm;
        setMarket(market);
    }

    /**
     * Sets the aversion and computes the implied returns.
     * @param aversion the risk aversion
     * @return Pi = aversion Q w
     */
    public AssetSymbolGroup computeMarketImpliedReturns(double aversion) {
        aversion_ = aversion;
        return getMarketImpliedReturns();
    }

    /**
     * Sets tau and the aversion and computes the model alphas.
     * @param tau the prior scale
     * @param aversion the risk aversion
     * @return the posterior mean
     */
    public AssetSymbolGroup computeModelAlphas(double tau, double aversion) {
        tau_ = tau;
        aversion_ = aversion;
        return getModelAlphas();
    }

    /**
     * @param id a view ID
     * @return the view
     * @throws BlackLittermanException when the model has no such view
     */
    public BlackLittermanView findView(String id) {
        BlackLittermanView v = views_.get(id);
        if (v == null) {
            throw new BlackLittermanException("Black-Litterman model has no view " + id);
        }
        return v;
    }

    /**
     * @return the risk aversion
     */
    public double getAversion() {
        return aversion_;
    }

    /**
     * @return Pi = aversion Q w for the current aversion
     */
    public AssetSymbolGroup getMarketImpliedReturns() {
        List<AssetSymbol> syms = universe();
        return group(syms, impliedReturns(syms));
    }

    /**
     * @return the posterior mean for the current tau and aversion
     */
    public AssetSymbolGroup getModelAlphas() {
        List<AssetSymbol> syms = universe();
        double[] pi = impliedReturns(syms);
        List<double[]> p = new ArrayList<double[]>();
        List<double[]> tqp = new ArrayList<double[]>();
        List<Double> d = new ArrayList<Double>();
        List<Double> omega = new ArrayList<Double>();
        for (BlackLittermanView v : views_.values()) {
            if (v.getConfidence() > 0) {
                double[] pk = v.portfolio(syms);
                double[] qp = rm_.times(syms, pk);
                for (int i = 0; i < qp.length; i++) {
                    qp[i] *= tau_;
                }
                p.add(pk);
                tqp.add(qp);
                d.add(v.getRhs() - RiskModel.dot(pk, pi));
                omega.add(RiskModel.dot(pk, qp) / v.getConfidence());
            }
        }
        int k = p.size();
        if (k > 0) {
            double[][] m = new double[k][k];
            double[] dv = new double[k];
            for (int a = 0; a < k; a++) {
                dv[a] = d.get(a);
                for (int b = 0; b < k; b++) {
                    m[a][b] = RiskModel.dot(p.get(a), tqp.get(b));
                }
                m[a][a] += omega.get(a);
            }
            double[] y = solve(m, dv);
            for (int a = 0; a < k; a++) {
                double[] qp = tqp.get(a);
                for (int i = 0; i < pi.length; i++) {
                    pi[i] += qp[i] * y[a];
                }
            }
        }
        return group(syms, pi);
    }

    /**
     * @return tau
     */
    public double getTau() {
        return tau_;
    }

    /**
     * The tau under which the views' deviations from the implied returns are most likely: with
     * d = q - P Pi and M = P Q P' + diag(p_k'Q p_k / c_k), tau = d'M^-1 d / K over the K views of
     * non-zero confidence.
     * @return the estimate
     * @throws BlackLittermanException when no view has a non-zero confidence
     */
    public double getTauEstimate() {
        List<AssetSymbol> syms = universe();
        double[] pi = impliedReturns(syms);
        List<double[]> p = new ArrayList<double[]>();
        List<double[]> qp = new ArrayList<double[]>();
        List<BlackLittermanView> vs = new ArrayList<BlackLittermanView>();
        for (BlackLittermanView v : views_.values()) {
            if (v.getConfidence() > 0) {
                double[] pk = v.portfolio(syms);
                p.add(pk);
                qp.add(rm_.times(syms, pk));
                vs.add(v);
            }
        }
        int k = p.size();
        if (k == 0) {
            throw new BlackLittermanException("Tau cannot be estimated without a view of non-zero confidence");
        }
        double[][] m = new double[k][k];
        double[] d = new double[k];
        for (int a = 0; a < k; a++) {
            d[a] = vs.get(a).getRhs() - RiskModel.dot(p.get(a), pi);
            for (int b = 0; b < k; b++) {
                m[a][b] = RiskModel.dot(p.get(a), qp.get(b));
            }
            m[a][a] += m[a][a] / vs.get(a).getConfidence();
        }
        return RiskModel.dot(d, solve(m, d)) / k;
    }

    /**
     * @return the number of views
     */
    public int getViewCount() {
        return views_.size();
    }

    /**
     * Forgets the views.
     */
    public void release() {
        views_.clear();
    }

    /**
     * @param aversion the risk aversion
     */
    public void setAversion(double aversion) {
        aversion_ = aversion;
    }

    /**
     * @param market the market portfolio (copied)
     */
    public void setMarket(AssetSymbolGroup market) {
        market_ = new AssetSymbolGroup(market);
    }

    /**
     * @param rm the risk model
     */
    public void setRiskModel(RiskModel rm) {
        rm_ = rm;
    }

    /**
     * @param tau the prior scale
     */
    public void setTau(double tau) {
        tau_ = tau;
    }

    /**
     * @return whether the risk model is a factor model
     */
    public boolean usingFactorRiskModel() {
        return rm_ instanceof FactorRiskModel;
    }

    void addView(String id, BlackLittermanView v) {
        views_.put(id, v);
    }

    void removeView(String id, BlackLittermanView v) {
        views_.remove(id, v);
    }

    /** The market weight of a symbol (the market scaled to sum to 1). */
    double marketWeight(AssetSymbol s) {
        double sum = 0;
        for (AssetSymbolGroup.Entry e : market_.map_.values()) {
            sum += e.weight;
        }
        return sum == 0 ? 0.0 : market_.get(s) / sum;
    }

    /** p'(tau Q)p of a view portfolio. */
    double priorVariance(AssetSymbolGroup composition, boolean marketWeights) {
        List<AssetSymbol> syms = RiskModel.symbols(composition);
        double[] p = BlackLittermanView.portfolio(this, composition, marketWeights, syms);
        return tau_ * RiskModel.dot(p, rm_.times(syms, p));
    }

    private List<AssetSymbol> universe() {
        TreeMap<String, AssetSymbol> m = new TreeMap<String, AssetSymbol>();
        for (AssetSymbol s : rm_.modelSymbols()) {
            m.put(s.getID(), s);
        }
        for (AssetSymbol s : RiskModel.symbols(market_)) {
            m.putIfAbsent(s.getID(), s);
        }
        return new ArrayList<AssetSymbol>(m.values());
    }

    private double[] impliedReturns(List<AssetSymbol> syms) {
        double[] w = new double[syms.size()];
        for (int i = 0; i < w.length; i++) {
            w[i] = marketWeight(syms.get(i));
        }
        double[] pi = rm_.times(syms, w);
        for (int i = 0; i < pi.length; i++) {
            pi[i] *= aversion_;
        }
        return pi;
    }

    private static AssetSymbolGroup group(List<AssetSymbol> syms, double[] v) {
        AssetSymbolGroup g = new AssetSymbolGroup();
        for (int i = 0; i < v.length; i++) {
            g.put(syms.get(i), v[i]);
        }
        return g;
    }

    private static double[] solve(double[][] m, double[] v) {
        DecompositionSolver s = new LUDecomposition(new Array2DRowRealMatrix(m, false)).getSolver();
        if (!s.isNonSingular()) {
            throw new BlackLittermanException("The views are linearly dependent or have no risk");
        }
        return s.solve(new ArrayRealVector(v, false)).toArray();
    }
}
