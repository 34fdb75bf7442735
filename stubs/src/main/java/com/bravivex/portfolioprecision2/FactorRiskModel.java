/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): factor risk model Q = X F X' + D. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Factor risk model: exposures X (assets by factors), symmetric factor covariance F, and specific
 * covariance D (specific risk squared on the diagonal, stored specific covariances off it);
 * Q = X F X' + D.
 */
public class FactorRiskModel extends RiskModel {

    private String[] names_;
    private double[][] f_;
    private final TreeMap<String, AssetSymbol> assets_ = new TreeMap<String, AssetSymbol>();
    private final Map<String, double[]> x_ = new HashMap<String, double[]>();
    private final Map<String, Double> spec_ = new HashMap<String, Double>();
    private final Map<String, SpecificCovariance> specCov_ = new LinkedHashMap<String, SpecificCovariance>();
    private final Map<String, Map<String, Double>> specIdx_ = new HashMap<String, Map<String, Double>>();

    private FactorRiskModel(String name, int numFactors) {
        super(name);
        names_ = new String[numFactors];
        f_ = new double[numFactors][numFactors];
    }

    /**
     * @param env the environment
     * @param name the model's name
     * @param numFactors the number of factors
     */
    public FactorRiskModel(Environment env, String name, int numFactors) {
        this(name, numFactors);
    }

    /**
     * A copy of src.
     * @param name the new model's name
     * @param src the model to copy
     */
    public FactorRiskModel(String name, FactorRiskModel src) {
        this(name, src, allFactors(src), true);
    }

    /**
     * The sub-model of src on a factor subset, with or without its specific risk.
     * @param name the new model's name
     * @param src the source model
     * @param factors the factors kept, in this order
     * @param withSpecific whether D is kept
     */
    public FactorRiskModel(String name, FactorRiskModel src, int[] factors, boolean withSpecific) {
        this(name, factors.length);
        for (int a = 0; a < factors.length; a++) {
            names_[a] = src.names_[factors[a]];
            for (int b = 0; b < factors.length; b++) {
                f_[a][b] = src.f_[factors[a]][factors[b]];
            }
        }
        for (AssetSymbol s : src.assets_.values()) {
            addAsset(s);
            double[] sx = src.x_.get(s.getID());
            double[] x = x_.get(s.getID());
            for (int a = 0; a < factors.length; a++) {
                x[a] = sx[factors[a]];
            }
            if (withSpecific) {
                setSpecificRisk(s, src.getSpecificRisk(s));
            }
        }
        if (withSpecific) {
            for (SpecificCovariance c : src.specCov_.values()) {
                setSpecificCovariance(c.asset1_, c.asset2_, c.covariance_);
            }
        }
    }

    /**
     * The model of src with the source factor shifted onto the target factors: the source factor's
     * returns are regressed on the targets' (beta = F_TT^+ F_Ts), each asset's exposure to a target t
     * grows by beta_t times its exposure to the source factor, and the unexplained variance of the
     * source factor goes into the asset's specific variance (diagonal). The source factor is dropped
     * unless it is itself a target.
     * @param name the new model's name
     * @param src the source model
     * @param sourceFactor the factor shifted
     * @param targetFactors the factors it is shifted onto
     */
    public FactorRiskModel(String name, FactorRiskModel src, int sourceFactor, int[] targetFactors) {
        this(name, src.names_.length - (contains(targetFactors, sourceFactor) ? 0 : 1));
        int s = sourceFactor;
        int nt = targetFactors.length;
        double[][] ftt = new double[nt][nt];
        double[] fts = new double[nt];
        for (int a = 0; a < nt; a++) {
            fts[a] = src.f_[targetFactors[a]][s];
            for (int b = 0; b < nt; b++) {
                ftt[a][b] = src.f_[targetFactors[a]][targetFactors[b]];
            }
        }
        double[] beta = nt == 0 ? new double[0] : pinv(ftt).operate(fts);
        double resid = Math.max(0.0, src.f_[s][s] - dot(fts, beta));
        int[] kept = new int[names_.length];
        for (int j = 0, p = 0; j < src.names_.length; j++) {
            if (j != s || contains(targetFactors, s)) {
                kept[p++] = j;
            }
        }
        for (int a = 0; a < kept.length; a++) {
            names_[a] = src.names_[kept[a]];
            for (int b = 0; b < kept.length; b++) {
                f_[a][b] = src.f_[kept[a]][kept[b]];
            }
        }
        for (AssetSymbol sym : src.assets_.values()) {
            double[] sx = src.x_.get(sym.getID()).clone();
            double xs = sx[s];
            sx[s] = 0;
            for (int a = 0; a < nt; a++) {
                sx[targetFactors[a]] += beta[a] * xs;
            }
            addAsset(sym);
            double[] x = x_.get(sym.getID());
            for (int a = 0; a < kept.length; a++) {
                x[a] = sx[kept[a]];
            }
            double sr = src.getSpecificRisk(sym);
            setSpecificRisk(sym, Math.sqrt(sr * sr + xs * xs * resid));
        }
        for (SpecificCovariance c : src.specCov_.values()) {
            setSpecificCovariance(c.asset1_, c.asset2_, c.covariance_);
        }
    }

    /**
     * The model of src re-expressed on user factors: the named factors, then the chosen factors of src,
     * then the remaining factors of src projected (least squares over the assets) on the null space of
     * the first two kinds. Q is unchanged: X = Y A gives the new exposures Y and covariance A F A'.
     * @param name the new model's name
     * @param src the source model
     * @param named the user factors with their exposures
     * @param indices the factors of src kept as they are
     */
    public FactorRiskModel(String name, FactorRiskModel src, NamedFactor[] named, int[] indices) {
        this(name, src.names_.length + named.length);
        int k = src.names_.length;
        int u = named.length;
        int[] rest = new int[k - distinctIn(indices, k)];
        for (int j = 0, p = 0; j < k; j++) {
            if (!contains(indices, j)) {
                rest[p++] = j;
            }
        }
        int[] kept = Arrays.stream(indices).filter(v -> v >= 0 && v < k).distinct().toArray();
        TreeMap<String, AssetSymbol> syms = new TreeMap<String, AssetSymbol>(src.assets_);
        for (NamedFactor nf : named) {
            for (AssetSymbolGroup.Entry e : nf.exposures_.map_.values()) {
                syms.putIfAbsent(e.symbol.getID(), e.symbol);
            }
        }
        List<AssetSymbol> list = new ArrayList<AssetSymbol>(syms.values());
        int n = list.size();
        int z = u + kept.length;
        double[][] zm = new double[n][z];
        double[][] xr = new double[n][rest.length];
        for (int i = 0; i < n; i++) {
            AssetSymbol sym = list.get(i);
            double[] sx = src.x_.get(sym.getID());
            for (int a = 0; a < u; a++) {
                zm[i][a] = named[a].exposures_.get(sym);
            }
            for (int a = 0; a < kept.length; a++) {
                zm[i][u + a] = sx == null ? 0.0 : sx[kept[a]];
            }
            for (int r = 0; r < rest.length; r++) {
                xr[i][r] = sx == null ? 0.0 : sx[rest[r]];
            }
        }
        double[][] c = new double[z][rest.length];
        if (z > 0 && n > 0 && rest.length > 0) {
            RealMatrix zr = new Array2DRowRealMatrix(zm, false);
            c = pinv(zr.transpose().multiply(zr).getData()).multiply(zr.transpose())
                    .multiply(new Array2DRowRealMatrix(xr, false)).getData();
        }
        int m = names_.length;
        double[][] am = new double[m][k];
        for (int a = 0; a < u; a++) {
            names_[a] = named[a].name_;
        }
        for (int a = 0; a < kept.length; a++) {
            names_[u + a] = src.names_[kept[a]];
            am[u + a][kept[a]] = 1.0;
        }
        for (int r = 0; r < rest.length; r++) {
            names_[z + r] = src.names_[rest[r]];
            am[z + r][rest[r]] = 1.0;
            for (int a = 0; a < z; a++) {
                am[a][rest[r]] = c[a][r];
            }
        }
        RealMatrix ar = new Array2DRowRealMatrix(am, false);
        f_ = ar.multiply(new Array2DRowRealMatrix(src.f_)).multiply(ar.transpose()).getData();
        for (int i = 0; i < n; i++) {
            AssetSymbol sym = list.get(i);
            addAsset(sym);
            double[] x = x_.get(sym.getID());
            System.arraycopy(zm[i], 0, x, 0, z);
            for (int r = 0; r < rest.length; r++) {
                double v = xr[i][r];
                for (int a = 0; a < z; a++) {
                    v -= zm[i][a] * c[a][r];
                }
                x[z + r] = v;
            }
            setSpecificRisk(sym, src.getSpecificRisk(sym));
        }
        for (SpecificCovariance sc : src.specCov_.values()) {
            setSpecificCovariance(sc.asset1_, sc.asset2_, sc.covariance_);
        }
    }

    /**
     * @param s the symbol to add, with zero exposures and specific risk
     */
    public void addAsset(AssetSymbol s) {
        if (assets_.putIfAbsent(s.getID(), s) == null) {
            x_.put(s.getID(), new double[names_.length]);
        }
    }

    /**
     * @param s the symbol to add
     * @param unused1 not used by the model (the project passes 0)
     * @param specificRisk the specific risk
     * @param unused2 not used by the model (the project passes 0)
     */
    public void addAsset(AssetSymbol s, double unused1, double specificRisk, double unused2) {
        addAsset(s);
        spec_.put(s.getID(), specificRisk);
    }

    /**
     * @param s the symbol
     * @return whether the model has it
     */
    public boolean containsAssetSymbol(AssetSymbol s) {
        return assets_.containsKey(s.getID());
    }

    /**
     * @param name a factor name
     * @return its index, -1 when absent
     */
    public int findFactor(String name) {
        for (int i = 0; i < names_.length; i++) {
            if (name != null && name.equals(names_[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the model's symbols in ascending ID
     */
    public Iterable<AssetSymbol> getAssetSymbols() {
        return new ArrayList<AssetSymbol>(assets_.values());
    }

    /**
     * @param f1 first factor name
     * @param f2 second factor name
     * @return their covariance
     */
    public double getCovariance(String f1, String f2) {
        return getCovariance(factor(f1), factor(f2));
    }

    /**
     * @param i first factor
     * @param j second factor
     * @return their covariance
     */
    public double getCovariance(int i, int j) {
        return f_[i][j];
    }

    /**
     * @param name a factor name
     * @return the factor's non-zero exposures
     */
    public AssetSymbolGroup getFactor(String name) {
        return getFactor(factor(name));
    }

    /**
     * @param i a factor index
     * @return the factor's non-zero exposures
     */
    public AssetSymbolGroup getFactor(int i) {
        AssetSymbolGroup g = new AssetSymbolGroup();
        for (AssetSymbol s : assets_.values()) {
            double v = x_.get(s.getID())[i];
            if (v != 0) {
                g.put(s, v);
            }
        }
        return g;
    }

    /**
     * @param i a factor index
     * @return its name
     */
    public String getFactorName(int i) {
        return names_[i];
    }

    /**
     * @return the number of factors
     */
    public int getNumFactors() {
        return names_.length;
    }

    /**
     * @param s1 first symbol
     * @param s2 second symbol
     * @return their specific covariance (the specific variance for one symbol), 0 when not set
     */
    public double getSpecificCovariance(AssetSymbol s1, AssetSymbol s2) {
        return specific(s1.getID(), s2.getID());
    }

    /**
     * @return the stored off-diagonal specific covariances
     */
    public SpecificCovariance[] getSpecificCovariances() {
        return specCov_.values().toArray(new SpecificCovariance[0]);
    }

    /**
     * @param s the symbol
     * @return its specific risk, 0 when not set
     */
    public double getSpecificRisk(AssetSymbol s) {
        Double v = spec_.get(s.getID());
        return v == null ? 0.0 : v;
    }

    /**
     * Re-expresses the listed factors relative to the base factor
     * (F_ij - F_ib - F_bj + F_bb), then zeroes the base factor's row and column.
     * @param base the base factor
     * @param factors the factors re-expressed
     */
    public void makeFactorRiskless(int base, int[] factors) {
        double[][] old = copy(f_);
        for (int i : factors) {
            for (int j : factors) {
                f_[i][j] = old[i][j] - old[i][base] - old[base][j] + old[base][base];
            }
        }
        for (int i = 0; i < f_.length; i++) {
            f_[i][base] = 0;
            f_[base][i] = 0;
        }
    }

    /**
     * Raises the negative eigenvalues of F to 0.
     * @param maxAdjust the largest eigenvalue change allowed
     * @throws PortfolioException when a larger change is needed
     */
    public void makePositiveSemidefinite(double maxAdjust) {
        if (f_.length == 0) {
            return;
        }
        double[][] sym = new double[f_.length][f_.length];
        for (int i = 0; i < f_.length; i++) {
            for (int j = 0; j < f_.length; j++) {
                sym[i][j] = 0.5 * (f_[i][j] + f_[j][i]);
            }
        }
        EigenDecomposition ed = new EigenDecomposition(new Array2DRowRealMatrix(sym, false));
        double[] d = ed.getRealEigenvalues();
        double adjust = 0;
        for (int i = 0; i < d.length; i++) {
            if (d[i] < 0) {
                adjust = Math.max(adjust, -d[i]);
                d[i] = 0;
            }
        }
        if (adjust == 0) {
            return;
        }
        if (adjust > maxAdjust) {
            throw new PortfolioException("Factor covariance matrix of " + getName()
                    + " needs an eigenvalue adjustment of " + adjust + ", more than " + maxAdjust);
        }
        RealMatrix v = ed.getV();
        RealMatrix dv = v.copy();
        for (int j = 0; j < d.length; j++) {
            dv.setColumn(j, v.getColumnVector(j).mapMultiply(d[j]).toArray());
        }
        f_ = dv.multiply(v.transpose()).getData();
    }

    /**
     * Sets F_ij and F_ji.
     * @param i first factor
     * @param j second factor
     * @param v the covariance
     */
    public void setCovariance(int i, int j, double v) {
        f_[i][j] = v;
        f_[j][i] = v;
    }

    /**
     * @param f1 first factor name
     * @param f2 second factor name
     * @param v the covariance
     */
    public void setCovariance(String f1, String f2, double v) {
        setCovariance(factor(f1), factor(f2), v);
    }

    /**
     * @param i a factor
     * @param s a symbol (added when new)
     * @param v its exposure
     */
    public void setExposure(int i, AssetSymbol s, double v) {
        addAsset(s);
        x_.get(s.getID())[i] = v;
    }

    /**
     * @param i a factor index
     * @param name its name
     */
    public void setFactorName(int i, String name) {
        names_[i] = name;
    }

    /**
     * Sets the specific covariance of two different symbols (added when new).
     * @param s1 first symbol
     * @param s2 second symbol
     * @param v the covariance
     */
    public void setSpecificCovariance(AssetSymbol s1, AssetSymbol s2, double v) {
        if (s1.getID().equals(s2.getID())) {
            addAsset(s1);
            spec_.put(s1.getID(), Math.sqrt(Math.max(0.0, v)));
            return;
        }
        addAsset(s1);
        addAsset(s2);
        String key = s1.getID().compareTo(s2.getID()) < 0 ? s1.getID() + '\0' + s2.getID()
                : s2.getID() + '\0' + s1.getID();
        specCov_.put(key, new SpecificCovariance(s1, s2, v));
        specIdx_.computeIfAbsent(s1.getID(), x -> new HashMap<String, Double>()).put(s2.getID(), v);
        specIdx_.computeIfAbsent(s2.getID(), x -> new HashMap<String, Double>()).put(s1.getID(), v);
    }

    /**
     * @param s the symbol (added when new)
     * @param v its specific risk
     */
    public void setSpecificRisk(AssetSymbol s, double v) {
        addAsset(s);
        spec_.put(s.getID(), v);
    }

    private int factor(String name) {
        int i = findFactor(name);
        if (i < 0) {
            throw new PortfolioException("Unknown factor " + name + " in risk model " + getName());
        }
        return i;
    }

    /** X restricted to syms (rows in list order; zero rows for unknown symbols). */
    double[][] exposures(List<AssetSymbol> syms) {
        double[][] x = new double[syms.size()][];
        for (int i = 0; i < x.length; i++) {
            double[] r = x_.get(syms.get(i).getID());
            x[i] = r == null ? new double[names_.length] : r.clone();
        }
        return x;
    }

    /** A copy of F. */
    double[][] factorCovariance() {
        return copy(f_);
    }

    /** D entry of two symbol IDs. */
    double specific(String id1, String id2) {
        if (id1.equals(id2)) {
            Double v = spec_.get(id1);
            return v == null ? 0.0 : v * v;
        }
        Map<String, Double> row = specIdx_.get(id1);
        Double v = row == null ? null : row.get(id2);
        return v == null ? 0.0 : v;
    }

    /** D restricted to syms. */
    double[][] specificCovariance(List<AssetSymbol> syms) {
        int n = syms.size();
        double[][] d = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                d[i][j] = specific(syms.get(i).getID(), syms.get(j).getID());
            }
        }
        return d;
    }

    /** Factor exposures X'h of a holdings group. */
    double[] factorExposures(AssetSymbolGroup h) {
        double[] e = new double[names_.length];
        for (AssetSymbolGroup.Entry en : h.map_.values()) {
            double[] x = x_.get(en.symbol.getID());
            if (x != null) {
                for (int k = 0; k < e.length; k++) {
                    e[k] += x[k] * en.weight;
                }
            }
        }
        return e;
    }

    /** F e. */
    double[] factorTimes(double[] e) {
        double[] r = new double[e.length];
        for (int i = 0; i < e.length; i++) {
            for (int j = 0; j < e.length; j++) {
                r[i] += f_[i][j] * e[j];
            }
        }
        return r;
    }

    /** (D h) restricted to syms. */
    double[] specificTimes(List<AssetSymbol> syms, double[] h) {
        Map<String, Integer> pos = new HashMap<String, Integer>();
        for (int i = 0; i < syms.size(); i++) {
            pos.put(syms.get(i).getID(), i);
        }
        double[] r = new double[h.length];
        for (int i = 0; i < h.length; i++) {
            String id = syms.get(i).getID();
            r[i] += specific(id, id) * h[i];
            Map<String, Double> row = specIdx_.get(id);
            if (row != null) {
                for (Map.Entry<String, Double> e : row.entrySet()) {
                    Integer j = pos.get(e.getKey());
                    if (j != null) {
                        r[i] += e.getValue() * h[j];
                    }
                }
            }
        }
        return r;
    }

    /** h1' D h2. */
    double specificCovariance(AssetSymbolGroup h1, AssetSymbolGroup h2) {
        List<AssetSymbol> syms = symbols(h1, h2);
        return dot(vector(h1, syms), specificTimes(syms, vector(h2, syms)));
    }

    @Override
    List<AssetSymbol> modelSymbols() {
        return new ArrayList<AssetSymbol>(assets_.values());
    }

    @Override
    double[][] covariance(List<AssetSymbol> syms) {
        double[][] x = exposures(syms);
        double[][] q = specificCovariance(syms);
        for (int i = 0; i < x.length; i++) {
            double[] fx = factorTimes(x[i]);
            for (int j = 0; j < x.length; j++) {
                q[i][j] += dot(fx, x[j]);
            }
        }
        return q;
    }

    @Override
    double[] times(List<AssetSymbol> syms, double[] h) {
        double[][] x = exposures(syms);
        double[] e = new double[names_.length];
        for (int i = 0; i < x.length; i++) {
            for (int k = 0; k < e.length; k++) {
                e[k] += x[i][k] * h[i];
            }
        }
        double[] fe = factorTimes(e);
        double[] r = specificTimes(syms, h);
        for (int i = 0; i < r.length; i++) {
            r[i] += dot(x[i], fe);
        }
        return r;
    }

    private static int[] allFactors(FactorRiskModel m) {
        int[] a = new int[m.names_.length];
        for (int i = 0; i < a.length; i++) {
            a[i] = i;
        }
        return a;
    }

    private static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    private static int distinctIn(int[] a, int k) {
        return (int) Arrays.stream(a).filter(v -> v >= 0 && v < k).distinct().count();
    }

    private static double[][] copy(double[][] m) {
        double[][] c = new double[m.length][];
        for (int i = 0; i < m.length; i++) {
            c[i] = m[i].clone();
        }
        return c;
    }

    /** Moore-Penrose pseudo-inverse of a square matrix. */
    static RealMatrix pinv(double[][] m) {
        return new SingularValueDecomposition(new Array2DRowRealMatrix(m)).getSolver().getInverse();
    }

    /**
     * A user factor: a name and the exposures of the assets to it.
     */
    public static class NamedFactor {
        private final String name_;
        private final AssetSymbolGroup exposures_;

        /**
         * @param name the factor's name
         * @param exposures the assets' exposures to it
         */
        public NamedFactor(String name, AssetSymbolGroup exposures) {
            name_ = name;
            exposures_ = new AssetSymbolGroup(exposures);
        }
    }

    /**
     * The specific covariance of two assets.
     */
    public static class SpecificCovariance {
        /** First asset. */
        public AssetSymbol asset1_;
        /** Second asset. */
        public AssetSymbol asset2_;
        /** Their specific covariance. */
        public double covariance_;

        SpecificCovariance(AssetSymbol asset1, AssetSymbol asset2, double covariance) {
            asset1_ = asset1;
            asset2_ = asset2;
            covariance_ = covariance;
        }
    }
}
