/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): risk analytics computed from the
 * risk models. Holdings are currency values; Q = X F X' + D for a factor model, the given matrix for a dense one. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Static risk analytics over currency holdings. A symbol absent from a group counts as 0; a symbol
 * the model does not know has zero risk.
 */
public final class Analytics {

    private Analytics() {
    }

    /**
     * @return X'(h-b), the active factor exposures
     */
    public static double[] computeActiveFactorCoefficients(FactorRiskModel rm, AssetSymbolGroup h, AssetSymbolGroup b) {
        return rm.factorExposures(active(h, b));
    }

    /**
     * @return sqrt(a'XFX'a), a = h-b
     */
    public static double computeActiveFactorRisk(FactorRiskModel rm, AssetSymbolGroup h, AssetSymbolGroup b) {
        return computeFactorRisk(rm, active(h, b));
    }

    /**
     * @return e_k (F e)_k per factor, e = X'(h-b)
     */
    public static double[] computeActiveFactorVarianceDecomposition(FactorRiskModel rm, AssetSymbolGroup h,
            AssetSymbolGroup b) {
        return computeFactorVarianceDecomposition(rm, active(h, b));
    }

    /**
     * @return e_S1' F_S1S2 e_S2, e = X'(h-b)
     */
    public static double computeActiveRiskIndicesCovariance(FactorRiskModel rm, AssetSymbolGroup h, AssetSymbolGroup b,
            int[] s1, int[] s2) {
        return computeRiskIndicesCovariance(rm, active(h, b), s1, s2);
    }

    /**
     * @return sqrt(e_S' F_SS e_S), e = X'(h-b)
     */
    public static double computeActiveRiskIndicesRisk(FactorRiskModel rm, AssetSymbolGroup h, AssetSymbolGroup b,
            int[] s) {
        return computeRiskIndicesRisk(rm, active(h, b), s);
    }

    /**
     * @return sqrt(a'Da), a = h-b
     */
    public static double computeActiveSpecificRisk(FactorRiskModel rm, AssetSymbolGroup h, AssetSymbolGroup b) {
        return computeSpecificRisk(rm, active(h, b));
    }

    /**
     * @return sqrt(a'Qa), a = h-b
     */
    public static double computeActiveTotalRisk(RiskModel rm, AssetSymbolGroup h, AssetSymbolGroup b) {
        return computeTotalRisk(rm, active(h, b));
    }

    /**
     * @return sqrt(a'Qa) plus kappa sqrt(a_S' D a_S), a = h-b, S the base set
     */
    public static double computeActiveTotalRisk(FactorRiskModel rm, AssetSymbolGroup h, AssetSymbolGroup b,
            RiskUncertaintyModel rum, AssetSymbolSet base) {
        return computeTotalRisk(rm, active(h, b), rum, base);
    }

    /**
     * @return per asset of the model, sqrt(Q_ii)
     */
    public static AssetSymbolGroup computeAssetRisk(FactorRiskModel rm) {
        AssetSymbolGroup g = new AssetSymbolGroup();
        for (AssetSymbol s : rm.getAssetSymbols()) {
            List<AssetSymbol> one = new ArrayList<AssetSymbol>();
            one.add(s);
            g.put(s, Math.sqrt(Math.max(0.0, rm.covariance(one)[0][0])));
        }
        return g;
    }

    /**
     * @return h1'Qh2
     */
    public static double computeCovariance(RiskModel rm, AssetSymbolGroup h1, AssetSymbolGroup h2) {
        return rm.covariance(h1, h2);
    }

    /**
     * @return e1_S' F_SS e2_S, plus h1'Dh2 when withSpecific (e = X'h)
     */
    public static double computeCovariance(FactorRiskModel rm, AssetSymbolGroup h1, AssetSymbolGroup h2, int[] factors,
            boolean withSpecific) {
        double v = indexCov(rm, rm.factorExposures(h1), rm.factorExposures(h2), factors, factors);
        return withSpecific ? v + rm.specificCovariance(h1, h2) : v;
    }

    /**
     * @return X'h, the factor exposures
     */
    public static double[] computeFactorCoefficients(FactorRiskModel rm, AssetSymbolGroup h) {
        return rm.factorExposures(h);
    }

    /**
     * @return (F e)_k / sqrt(a'Qa), e = X'a, a = h-b
     */
    public static double[] computeFactorMCAR(FactorRiskModel rm, AssetSymbolGroup h, AssetSymbolGroup b) {
        return computeFactorMCTR(rm, active(h, b));
    }

    /**
     * @return (F e)_k / sqrt(h'Qh), e = X'h
     */
    public static double[] computeFactorMCTR(FactorRiskModel rm, AssetSymbolGroup h) {
        double[] fe = rm.factorTimes(rm.factorExposures(h));
        double risk = computeTotalRisk(rm, h);
        for (int k = 0; k < fe.length; k++) {
            fe[k] = risk == 0 ? 0.0 : fe[k] / risk;
        }
        return fe;
    }

    /**
     * @return sqrt(h'XFX'h)
     */
    public static double computeFactorRisk(FactorRiskModel rm, AssetSymbolGroup h) {
        double[] e = rm.factorExposures(h);
        return sqrt(RiskModel.dot(e, rm.factorTimes(e)));
    }

    /**
     * @return e_k (F e)_k per factor, e = X'h; the values sum to the factor variance
     */
    public static double[] computeFactorVarianceDecomposition(FactorRiskModel rm, AssetSymbolGroup h) {
        double[] e = rm.factorExposures(h);
        double[] fe = rm.factorTimes(e);
        for (int k = 0; k < e.length; k++) {
            fe[k] *= e[k];
        }
        return fe;
    }

    /**
     * The model's data is encrypted by its vendor and cannot be decoded here: every figure is 0.
     * @return 0 for every traded symbol
     */
    public static AssetSymbolGroup computeGSShortfall(GSShortfallModel model, AssetSymbolGroup trades) {
        AssetSymbolGroup g = new AssetSymbolGroup();
        for (AssetSymbolGroup.Entry e : trades.map_.values()) {
            g.put(e.symbol, 0.0);
        }
        return g;
    }

    /**
     * @return (Qh)_i over the set (risk aversion 1)
     */
    public static AssetSymbolGroup computeImpliedAlpha(RiskModel rm, AssetSymbolGroup h, AssetSymbolSet set) {
        return computeImpliedAlpha(rm, h, 1.0, set, 1.0);
    }

    /**
     * @return aversion (Qh)_i over the set
     */
    public static AssetSymbolGroup computeImpliedAlpha(RiskModel rm, AssetSymbolGroup h, AssetSymbolSet set,
            double aversion) {
        return computeImpliedAlpha(rm, h, 1.0, set, aversion);
    }

    /**
     * @return aversion (Qh)_i / refSize over the set
     */
    public static AssetSymbolGroup computeImpliedAlpha(RiskModel rm, AssetSymbolGroup h, double refSize,
            AssetSymbolSet set, double aversion) {
        List<AssetSymbol> syms = union(set, h);
        double[] qh = rm.times(syms, RiskModel.vector(h, syms));
        AssetSymbolGroup g = new AssetSymbolGroup();
        for (int i = 0; i < qh.length; i++) {
            if (set.contains(syms.get(i))) {
                g.put(syms.get(i), aversion * qh[i] / refSize);
            }
        }
        return g;
    }

    /**
     * @return V (Qg)_i / (g'Qg) over the set, V = sum of g (the beta of g against itself is 1), 1 when g sums to 0
     */
    public static AssetSymbolGroup computeImpliedBeta(RiskModel rm, AssetSymbolGroup g, AssetSymbolSet set) {
        double size = sum(RiskModel.vector(g, RiskModel.symbols(g)));
        return computeImpliedBeta(rm, g, set, size == 0 ? 1.0 : size);
    }

    /**
     * @return refSize (Qg)_i / (g'Qg) over the set: the betas against g taken as a portfolio of size refSize
     */
    public static AssetSymbolGroup computeImpliedBeta(RiskModel rm, AssetSymbolGroup g, AssetSymbolSet set,
            double refSize) {
        List<AssetSymbol> syms = union(set, g);
        double[] gv = RiskModel.vector(g, syms);
        double[] qg = rm.times(syms, gv);
        double var = RiskModel.dot(gv, qg);
        AssetSymbolGroup r = new AssetSymbolGroup();
        for (int i = 0; i < qg.length; i++) {
            if (set.contains(syms.get(i))) {
                r.put(syms.get(i), var == 0 ? 0.0 : refSize * qg[i] / var);
            }
        }
        return r;
    }

    /**
     * @return F X'h
     */
    public static double[] computeImpliedFactorReturns(FactorRiskModel rm, AssetSymbolGroup h) {
        return rm.factorTimes(rm.factorExposures(h));
    }

    /**
     * @return the sum of g1_i g2_i over the common symbols
     */
    public static double computeInnerProduct(AssetSymbolGroup g1, AssetSymbolGroup g2) {
        double s = 0;
        for (AssetSymbolGroup.Entry e : g1.map_.values()) {
            s += e.weight * g2.get(e.symbol.getID());
        }
        return s;
    }

    /**
     * @return (Qa)_i / sqrt(a'Qa) over the set, a = h-b
     */
    public static AssetSymbolGroup computeMCAR(RiskModel rm, AssetSymbolGroup h, AssetSymbolGroup b,
            AssetSymbolSet set) {
        return computeMCTR(rm, active(h, b), set);
    }

    /**
     * @return (Qh)_i / sqrt(h'Qh) over the set
     */
    public static AssetSymbolGroup computeMCTR(RiskModel rm, AssetSymbolGroup h, AssetSymbolSet set) {
        List<AssetSymbol> syms = union(set, h);
        double[] hv = RiskModel.vector(h, syms);
        double[] qh = rm.times(syms, hv);
        double risk = sqrt(RiskModel.dot(hv, qh));
        AssetSymbolGroup g = new AssetSymbolGroup();
        for (int i = 0; i < qh.length; i++) {
            if (set.contains(syms.get(i))) {
                g.put(syms.get(i), risk == 0 ? 0.0 : qh[i] / risk);
            }
        }
        return g;
    }

    /**
     * @return sqrt(sum of g_i^2)
     */
    public static double computeNorm(AssetSymbolGroup g) {
        return Math.sqrt(computeInnerProduct(g, g));
    }

    /**
     * @return over the set, alpha minus its least-squares projection on the exposure columns, unit norm if
     *         normalize
     */
    public static AssetSymbolGroup computeNullSpaceFactor(FactorRiskModel rm, AssetSymbolGroup alpha,
            AssetSymbolSet set, boolean normalize) {
        List<AssetSymbol> syms = new ArrayList<AssetSymbol>(set.map_.values());
        double[] a = RiskModel.vector(alpha, syms);
        double[] r = a.clone();
        int k = rm.getNumFactors();
        if (!syms.isEmpty() && k > 0) {
            RealMatrix x = new Array2DRowRealMatrix(rm.exposures(syms), false);
            double[] coef = FactorRiskModel.pinv(x.transpose().multiply(x).getData()).operate(x.transpose().operate(a));
            double[] proj = x.operate(coef);
            for (int i = 0; i < r.length; i++) {
                r[i] -= proj[i];
            }
        }
        double norm = Math.sqrt(RiskModel.dot(r, r));
        AssetSymbolGroup g = new AssetSymbolGroup();
        for (int i = 0; i < r.length; i++) {
            g.put(syms.get(i), normalize && norm > 0 ? r[i] / norm : r[i]);
        }
        return g;
    }

    /**
     * @return the null-space factor of h-b
     */
    public static AssetSymbolGroup computeNullSpaceFactor(FactorRiskModel rm, AssetSymbolGroup h, AssetSymbolGroup b,
            AssetSymbolSet set, boolean normalize) {
        return computeNullSpaceFactor(rm, active(h, b), set, normalize);
    }

    /**
     * @return x solving Q_SS x = v_S over the set S
     * @throws PortfolioException when Q_SS is singular
     */
    public static AssetSymbolGroup computeQinvVec(RiskModel rm, AssetSymbolGroup v, AssetSymbolSet set) {
        List<AssetSymbol> syms = new ArrayList<AssetSymbol>(set.map_.values());
        double[] x = solve(rm, syms, RiskModel.vector(v, syms));
        AssetSymbolGroup g = new AssetSymbolGroup();
        for (int i = 0; i < x.length; i++) {
            g.put(syms.get(i), x[i]);
        }
        return g;
    }

    /**
     * @return sqrt(e_S' F_SS e_S) for each index set S, e = X'h
     */
    public static double[] computeRiskIndexSetsRisk(FactorRiskModel rm, AssetSymbolGroup h, int[][] sets) {
        double[] e = rm.factorExposures(h);
        double[] r = new double[sets.length];
        for (int i = 0; i < sets.length; i++) {
            r[i] = sqrt(indexCov(rm, e, e, sets[i], sets[i]));
        }
        return r;
    }

    /**
     * @return e_S1' F_S1S2 e_S2, e = X'h
     */
    public static double computeRiskIndicesCovariance(FactorRiskModel rm, AssetSymbolGroup h, int[] s1, int[] s2) {
        double[] e = rm.factorExposures(h);
        return indexCov(rm, e, e, s1, s2);
    }

    /**
     * @return sqrt(e_S' F_SS e_S), e = X'h
     */
    public static double computeRiskIndicesRisk(FactorRiskModel rm, AssetSymbolGroup h, int[] s) {
        double[] e = rm.factorExposures(h);
        return sqrt(indexCov(rm, e, e, s, s));
    }

    /**
     * Pearson correlation of two samples of size n; symbols absent from both groups are the n minus
     * (number of symbols) zero observations.
     * @throws PortfolioException when n is smaller than the number of symbols or a sample is constant
     */
    public static double computeSampleCorrelation(AssetSymbolGroup g1, AssetSymbolGroup g2, int n) {
        List<AssetSymbol> syms = RiskModel.symbols(g1, g2);
        if (n < syms.size() || n < 2) {
            throw new PortfolioException("Sample size " + n + " is smaller than the " + syms.size()
                    + " observations (at least 2 needed)");
        }
        double[] x = RiskModel.vector(g1, syms);
        double[] y = RiskModel.vector(g2, syms);
        double mx = sum(x) / n;
        double my = sum(y) / n;
        double cxy = RiskModel.dot(x, y) / n - mx * my;
        double vx = RiskModel.dot(x, x) / n - mx * mx;
        double vy = RiskModel.dot(y, y) / n - my * my;
        if (vx <= 0 || vy <= 0) {
            throw new PortfolioException("Sample correlation undefined: a sample has no variance");
        }
        return cxy / Math.sqrt(vx * vy);
    }

    /**
     * @return sqrt(h'Dh)
     */
    public static double computeSpecificRisk(FactorRiskModel rm, AssetSymbolGroup h) {
        return sqrt(rm.specificCovariance(h, h));
    }

    /**
     * @return sqrt(h'Qh)
     */
    public static double computeTotalRisk(RiskModel rm, AssetSymbolGroup h) {
        return sqrt(rm.variance(h));
    }

    /**
     * @return sqrt(h'Qh) plus kappa sqrt(h_S' D h_S), S the base set
     */
    public static double computeTotalRisk(FactorRiskModel rm, AssetSymbolGroup h, RiskUncertaintyModel rum,
            AssetSymbolSet base) {
        AssetSymbolGroup hs = new AssetSymbolGroup();
        for (AssetSymbolGroup.Entry e : h.map_.values()) {
            if (base.contains(e.symbol)) {
                hs.put(e.symbol, e.weight);
            }
        }
        return computeTotalRisk(rm, h) + rum.getKappa() * sqrt(rm.specificCovariance(hs, hs));
    }

    /**
     * @return alpha'a / (sqrt(alpha'Q^-1 alpha) sqrt(a'Qa)), a = h-b (b may be null), over the symbols of
     *         alpha, h and b that have risk (Q_ii > 0; a riskless asset such as cash would make Q singular)
     */
    public static double computeTransferCoefficient(RiskModel rm, AssetSymbolGroup alpha, AssetSymbolGroup h,
            AssetSymbolGroup b) {
        List<AssetSymbol> syms = RiskModel.symbols(alpha, active(h, b));
        double[][] q = rm.covariance(syms);
        AssetSymbolSet set = new AssetSymbolSet();
        for (int i = 0; i < q.length; i++) {
            if (q[i][i] > 0) {
                set.add(syms.get(i));
            }
        }
        return computeTransferCoefficient(rm, alpha, h, b, set);
    }

    /**
     * @return alpha'a / (sqrt(alpha'Q^-1 alpha) sqrt(a'Qa)), a = h-b (b may be null), over the base set
     * @throws PortfolioException when Q is singular on the set
     */
    public static double computeTransferCoefficient(RiskModel rm, AssetSymbolGroup alpha, AssetSymbolGroup h,
            AssetSymbolGroup b, AssetSymbolSet set) {
        List<AssetSymbol> syms = new ArrayList<AssetSymbol>(set.map_.values());
        double[] al = RiskModel.vector(alpha, syms);
        double[] a = RiskModel.vector(active(h, b), syms);
        double aqa = RiskModel.dot(a, rm.times(syms, a));
        double aia = RiskModel.dot(al, solve(rm, syms, al));
        double d = sqrt(aia) * sqrt(aqa);
        return d == 0 ? 0.0 : RiskModel.dot(al, a) / d;
    }

    /**
     * @return the sum of |to - from|
     */
    public static double computeTurnover(AssetSymbolGroup to, AssetSymbolGroup from) {
        return computeTurnoverBuy(to, from) + computeTurnoverSell(to, from);
    }

    /**
     * @return the sum of max(to - from, 0)
     */
    public static double computeTurnoverBuy(AssetSymbolGroup to, AssetSymbolGroup from) {
        double s = 0;
        for (AssetSymbol sym : RiskModel.symbols(to, from)) {
            s += Math.max(to.get(sym) - from.get(sym), 0.0);
        }
        return s;
    }

    /**
     * @return the sum of max(from - to, 0)
     */
    public static double computeTurnoverSell(AssetSymbolGroup to, AssetSymbolGroup from) {
        return computeTurnoverBuy(from, to);
    }

    private static AssetSymbolGroup active(AssetSymbolGroup h, AssetSymbolGroup b) {
        AssetSymbolGroup a = new AssetSymbolGroup(h);
        if (b != null) {
            a.addTo(b, -1.0);
        }
        return a;
    }

    private static double indexCov(FactorRiskModel rm, double[] e1, double[] e2, int[] s1, int[] s2) {
        double v = 0;
        for (int i : s1) {
            for (int j : s2) {
                v += e1[i] * rm.getCovariance(i, j) * e2[j];
            }
        }
        return v;
    }

    private static List<AssetSymbol> union(AssetSymbolSet set, AssetSymbolGroup g) {
        AssetSymbolGroup s = new AssetSymbolGroup(g);
        for (AssetSymbol sym : set.map_.values()) {
            s.addTo(sym, 0.0);
        }
        return RiskModel.symbols(s);
    }

    private static double[] solve(RiskModel rm, List<AssetSymbol> syms, double[] v) {
        if (syms.isEmpty()) {
            return new double[0];
        }
        DecompositionSolver s = new LUDecomposition(new Array2DRowRealMatrix(rm.covariance(syms), false)).getSolver();
        if (!s.isNonSingular()) {
            throw new PortfolioException("The covariance matrix of " + rm.getName() + " is singular on the given assets");
        }
        return s.solve(new ArrayRealVector(v, false)).toArray();
    }

    private static double sum(double[] v) {
        double s = 0;
        for (double x : v) {
            s += x;
        }
        return s;
    }

    private static double sqrt(double v) {
        return Math.sqrt(Math.max(0.0, v));
    }
}
