/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): a function of the holdings
   (the left-hand side of a constraint, an objective term), evaluated at given holdings and modelled for the
   solver. Not part of the binding. */
package com.bravivex.portfolioprecision2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.ojalgo.optimisation.Variable;

/** A weighted sum of pieces; values are in currency (holdings are values, shares times price). */
final class Fn {
    final List<P> ps_ = new ArrayList<P>();

    Fn add(P p) {
        ps_.add(p);
        return this;
    }

    Fn add(Fn f, double k) {
        for (P p : f.ps_) {
            ps_.add(p.times(k));
        }
        return this;
    }

    double value(AssetGroup h) {
        double v = 0;
        for (P p : ps_) {
            v += p.k_ * p.value(h);
        }
        return v;
    }

    Model.Lin lin(Model m) {
        Model.Lin l = new Model.Lin();
        for (P p : ps_) {
            l.add(p.lin(m), p.k_);
        }
        return l;
    }

    /** Adds k times this function to the model's objective. */
    void obj(Model m, double k) {
        for (P p : ps_) {
            p.obj(m, k * p.k_);
        }
    }

    boolean nl() {
        for (P p : ps_) {
            if (p.nl()) {
                return true;
            }
        }
        return false;
    }

    static TreeMap<Asset, Double> ents(AssetGroup g) {
        return g == null ? new TreeMap<Asset, Double>() : new TreeMap<Asset, Double>(g.map_);
    }

    static TreeMap<Asset, Double> ents(Collection<Asset> s) {
        TreeMap<Asset, Double> m = new TreeMap<Asset, Double>();
        for (Asset a : s) {
            m.put(a, 1.0);
        }
        return m;
    }

    /** The reference a variable type measures from: 0, the initial holding, or the benchmark holding. */
    static double ref(Asset a, VariableType vt, Benchmark b) {
        return vt == VariableType.Transaction ? a.getInitialHoldings()
                : vt == VariableType.ActiveHolding && b != null ? b.getHolding(a) : 0;
    }

    static double x(AssetGroup h, Asset a, VariableType vt, Benchmark b) {
        return h.get(a) - ref(a, vt, b);
    }

    static boolean pos(Side s) {
        return s == Side.Long || s == Side.Buy || s == Side.Positive;
    }

    /** The side of x: x itself (All), |x| (All and abs), its positive or its negative part. */
    static double part(double x, Side s, boolean abs) {
        return s == Side.All ? (abs ? Math.abs(x) : x) : Math.max(pos(s) ? x : -x, 0);
    }

    static List<AssetSymbol> syms(Asset[] as) {
        List<AssetSymbol> l = new ArrayList<AssetSymbol>();
        for (Asset a : as) {
            l.add(a.getAssetSymbol());
        }
        return l;
    }

    /** y'Qy with the factor part weighted by fw and the specific part by sw. */
    static double variance(RiskModel rm, Asset[] as, double[] y, double fw, double sw) {
        List<AssetSymbol> syms = syms(as);
        if (!(rm instanceof FactorRiskModel)) {
            return RiskModel.dot(y, rm.times(syms, y));
        }
        FactorRiskModel f = (FactorRiskModel) rm;
        double[] e = exposures(f, syms, y);
        return fw * RiskModel.dot(e, f.factorTimes(e)) + sw * RiskModel.dot(y, f.specificTimes(syms, y));
    }

    /** Q y with the factor part weighted by fw and the specific part by sw. */
    static double[] qy(RiskModel rm, Asset[] as, double[] y, double fw, double sw) {
        List<AssetSymbol> syms = syms(as);
        if (!(rm instanceof FactorRiskModel)) {
            return rm.times(syms, y);
        }
        FactorRiskModel f = (FactorRiskModel) rm;
        double[][] x = f.exposures(syms);
        double[] fe = f.factorTimes(exposures(f, syms, y)), r = f.specificTimes(syms, y);
        for (int i = 0; i < r.length; i++) {
            r[i] = sw * r[i] + fw * RiskModel.dot(x[i], fe);
        }
        return r;
    }

    private static double[] exposures(FactorRiskModel f, List<AssetSymbol> syms, double[] y) {
        double[][] x = f.exposures(syms);
        double[] e = new double[f.getNumFactors()];
        for (int i = 0; i < y.length; i++) {
            for (int j = 0; j < e.length; j++) {
                e[j] += x[i][j] * y[i];
            }
        }
        return e;
    }

    /** Shares sold from each holding lot of a (in lot order) when it moves to holding h, by the lot selection. */
    static double[] sold(Asset a, double h) {
        TaxHoldingLot[] ls = a.getHoldingLots();
        double[] r = new double[ls.length];
        double pr = a.getPrice();
        if (pr <= 0 || ls.length == 0) {
            return r;
        }
        double left = Math.max(0, (a.getInitialHoldings() - Math.max(h, 0)) / pr);
        Integer[] o = new Integer[ls.length];
        for (int i = 0; i < o.length; i++) {
            o[i] = i;
        }
        LotSelection sel = a.getPortfolio().getTaxInfo().getLotSelection();
        Comparator<Integer> byDate = Comparator.comparing(i -> ls[i].getDate());
        Arrays.sort(o, sel == LotSelection.FIFOLot ? byDate : sel == LotSelection.LIFOLot ? byDate.reversed()
                : Comparator.comparing((Integer i) -> ls[i].getPrice()).reversed());
        for (int i : o) {
            r[i] = Math.min(left, Math.max(ls[i].getShares(), 0));
            left -= r[i];
        }
        return r;
    }

    /** Days the lot has been held at the portfolio's tax date (today when none). */
    static long age(Portfolio p, TaxHoldingLot l) {
        java.util.Calendar d = p.getTaxInfo().getDate();
        long now = d == null ? System.currentTimeMillis() : d.getTimeInMillis();
        return (now - l.getDate().getTimeInMillis()) / 86400000L;
    }

    /** A piece of a function; k_ is its coefficient. */
    abstract static class P implements Cloneable {
        double k_ = 1;

        abstract double value(AssetGroup h);

        Model.Lin lin(Model m) {
            throw new PortfolioException("A risk term cannot be part of this constraint");
        }

        void obj(Model m, double k) {
            m.obj(lin(m), k);
        }

        boolean nl() {
            return false;
        }

        P times(double k) {
            try {
                P p = (P) clone();
                p.k_ *= k;
                return p;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Weighted sum of a side of each asset's holding, trade or active holding. */
    static class Part extends P {
        final Map<Asset, Double> e_;
        final VariableType vt_;
        final Benchmark b_;
        final Side s_;
        final boolean abs_;

        Part(Map<Asset, Double> e, VariableType vt, Benchmark b, Side s, boolean abs) {
            e_ = e;
            vt_ = vt;
            b_ = b;
            s_ = s;
            abs_ = abs;
        }

        @Override
        double value(AssetGroup h) {
            double v = 0;
            for (Map.Entry<Asset, Double> e : e_.entrySet()) {
                v += e.getValue() * part(x(h, e.getKey(), vt_, b_), s_, abs_);
            }
            return v;
        }

        @Override
        Model.Lin lin(Model m) {
            Model.Lin l = new Model.Lin();
            for (Map.Entry<Asset, Double> e : e_.entrySet()) {
                l.add(m.part(e.getKey(), vt_, b_, s_, abs_), e.getValue());
            }
            return l;
        }
    }

    /** A side of one weighted sum of holdings, trades or active holdings (Side.All: its absolute value). */
    static class Agg extends Part {
        Agg(Map<Asset, Double> e, VariableType vt, Benchmark b, Side s) {
            super(e, vt, b, s, true);
        }

        @Override
        double value(AssetGroup h) {
            double v = 0;
            for (Map.Entry<Asset, Double> e : e_.entrySet()) {
                v += e.getValue() * x(h, e.getKey(), vt_, b_);
            }
            return part(v, s_, true);
        }

        @Override
        Model.Lin lin(Model m) {
            Model.Lin x = new Model.Lin();
            double big = 0;
            for (Map.Entry<Asset, Double> e : e_.entrySet()) {
                x.add(m.x(e.getKey(), vt_, b_), e.getValue());
                big += Math.abs(e.getValue()) * m.mx(e.getKey(), vt_, b_);
            }
            return Model.part(m.split(Arrays.asList(e_, vt_, b_), x, big), s_);
        }
    }

    /** Risk sqrt(y'Qy) (div_ = 0) or variance y'Qy / div_ of y = weight times holding, or active holding. */
    static class Risk extends P {
        final Asset[] a_;
        final double[] c_;
        final VariableType vt_;
        final Benchmark b_;
        final RiskModel rm_;
        final double fw_, sw_, div_;

        Risk(Map<Asset, Double> e, VariableType vt, Benchmark b, RiskModel rm, double fw, double sw, double div) {
            a_ = e.keySet().toArray(new Asset[0]);
            c_ = new double[a_.length];
            for (int i = 0; i < a_.length; i++) {
                c_[i] = e.get(a_[i]);
            }
            vt_ = vt;
            b_ = b;
            rm_ = rm;
            fw_ = fw;
            sw_ = sw;
            div_ = div;
        }

        double[] y(AssetGroup h) {
            double[] y = new double[a_.length];
            for (int i = 0; i < y.length; i++) {
                y[i] = c_[i] * x(h, a_[i], vt_, b_);
            }
            return y;
        }

        @Override
        double value(AssetGroup h) {
            double v = a_.length == 0 || rm_ == null ? 0 : variance(rm_, a_, y(h), fw_, sw_);
            return div_ > 0 ? v / div_ : Math.sqrt(Math.max(v, 0));
        }

        @Override
        boolean nl() {
            return true;
        }

        private Model.Lin[] ys(Model m) {
            Model.Lin[] y = new Model.Lin[a_.length];
            for (int i = 0; i < y.length; i++) {
                y[i] = new Model.Lin().add(m.x(a_[i], vt_, b_), c_[i]);
            }
            return y;
        }

        /** Adds k times the variance (model units) to the objective. */
        void objVar(Model m, double k) {
            if (a_.length > 0 && rm_ != null) {
                m.variance(rm_, a_, ys(m), fw_, sw_, k);
            }
        }

        /** Variance enters as is; risk is majorized at the current point (sqrt(v) <= v/2s + s/2) or linearized. */
        @Override
        void obj(Model m, double k) {
            if (div_ > 0) {
                objVar(m, k * m.s_ / div_);
                return;
            }
            if (a_.length == 0 || rm_ == null) {
                return;
            }
            m.lin_ = true;
            double[] yc = y(m.cur_);
            double sc = Math.sqrt(Math.max(variance(rm_, a_, yc, fw_, sw_), 0));
            if (k > 0) {
                objVar(m, k / (2 * Math.max(sc / m.s_, 1e-3)));
            } else if (sc > 0) {
                double[] g = qy(rm_, a_, yc, fw_, sw_);
                Model.Lin[] y = ys(m);
                for (int i = 0; i < y.length; i++) {
                    m.obj(y[i], k * g[i] / sc);
                }
            }
        }
    }

    /** Piecewise-linear transaction costs (Asset.setTCost) of the trades of a set of assets. */
    static class TCost extends P {
        final Collection<Asset> a_;

        TCost(Collection<Asset> a) {
            a_ = new ArrayList<Asset>(a);
        }

        static double cost(Asset a, double t) {
            double[] s = t >= 0 ? a.getBuySlopes() : a.getSellSlopes();
            double[] b = t >= 0 ? a.getBuyBreaks() : a.getSellBreaks();
            double u = Math.abs(t), c = 0, lo = 0;
            for (int k = 0; k < s.length && u > lo; k++) {
                double hi = k < b.length ? b[k] : Model.INF;
                c += s[k] * (Math.min(u, hi) - lo);
                lo = hi;
            }
            return c;
        }

        @Override
        double value(AssetGroup h) {
            double v = 0;
            for (Asset a : a_) {
                v += cost(a, h.get(a) - a.getInitialHoldings());
            }
            return v;
        }

        @Override
        Model.Lin lin(Model m) {
            Model.Lin l = new Model.Lin();
            for (Asset a : a_) {
                Model.Lin c = (Model.Lin) m.cache_.get(a);
                if (c == null) {
                    c = new Model.Lin();
                    Model.Split sp = m.split(a, VariableType.Transaction, null);
                    for (int side = 0; side < 2; side++) {
                        double[] s = side == 0 ? a.getBuySlopes() : a.getSellSlopes();
                        double[] b = side == 0 ? a.getBuyBreaks() : a.getSellBreaks();
                        Model.Lin sum = new Model.Lin().add(side == 0 ? sp.p_ : sp.n_, -1);
                        for (int k = 0; k < s.length; k++) {
                            double w = (k < b.length ? b[k] : Model.INF) - (k > 0 ? b[k - 1] : 0);
                            Variable v = m.var(0, w / m.s_, Math.min(w / m.s_, sp.m_));
                            m.owner_.put(v, sp);
                            sum.add(v, 1);
                            c.add(v, s[k]);
                        }
                        if (s.length > 0) {
                            m.expr(sum, 0, 0);
                        }
                    }
                    m.cache_.put(a, c);
                }
                l.add(c, 1);
            }
            return l;
        }
    }

    /** Market impact: for each group j, cb * (T+)^pw + cs * (T-)^pw of its weighted trade T. */
    static class Impact extends P {
        final List<Map<Asset, Double>> g_;
        final double[] cb_, cs_;
        final double pw_;

        Impact(List<Map<Asset, Double>> g, double[] cb, double[] cs, MarketImpactType type) {
            g_ = g;
            cb_ = cb;
            cs_ = cs;
            pw_ = type == MarketImpactType.ThreeHalvesPower ? 1.5
                    : type == MarketImpactType.FiveThirdsPower ? 5.0 / 3 : 2;
        }

        @Override
        double value(AssetGroup h) {
            double v = 0;
            for (int j = 0; j < g_.size(); j++) {
                double t = 0;
                for (Map.Entry<Asset, Double> e : g_.get(j).entrySet()) {
                    t += e.getValue() * x(h, e.getKey(), VariableType.Transaction, null);
                }
                v += (t > 0 ? cb_[j] : cs_[j]) * Math.pow(Math.abs(t), pw_);
            }
            return v;
        }

        private Model.Split sp(Model m, int j) {
            Model.Lin x = new Model.Lin();
            double big = 0;
            for (Map.Entry<Asset, Double> e : g_.get(j).entrySet()) {
                x.add(m.x(e.getKey(), VariableType.Transaction, null), e.getValue());
                big += Math.abs(e.getValue()) * m.mx(e.getKey(), VariableType.Transaction, null);
            }
            return m.split(Arrays.asList(g_.get(j), "impact"), x, big);
        }

        /** Tangent lines from below on [0, bound]: u >= f(t) + f'(t)(p - t). */
        @Override
        Model.Lin lin(Model m) {
            Model.Lin l = new Model.Lin();
            for (int j = 0; j < g_.size(); j++) {
                Model.Split sp = sp(m, j);
                for (int side = 0; side < 2; side++) {
                    double c = side == 0 ? cb_[j] : cs_[j];
                    if (c == 0) {
                        continue;
                    }
                    Variable p = side == 0 ? sp.p_ : sp.n_, u = m.var(0, Model.INF, Math.pow(sp.m_, pw_));
                    m.owner_.put(u, sp);
                    for (int i = 1; i <= 10; i++) {
                        double t = sp.m_ * i * i / 100.0, d = pw_ * Math.pow(t, pw_ - 1);
                        m.expr(new Model.Lin().add(u, 1).add(p, -d), Math.pow(t, pw_) - d * t, Model.INF);
                    }
                    l.add(u, c * Math.pow(m.s_, pw_ - 1));
                }
            }
            return l;
        }

        @Override
        void obj(Model m, double k) {
            if (pw_ != 2) {
                super.obj(m, k);
                return;
            }
            for (int j = 0; j < g_.size(); j++) {
                Model.Split sp = sp(m, j);
                Model.Lin p = new Model.Lin().add(sp.p_, 1), n = new Model.Lin().add(sp.n_, 1);
                m.quad(p, p, k * cb_[j] * m.s_);
                m.quad(n, n, k * cs_[j] * m.s_);
            }
        }
    }

    /** A fixed charge per asset whose trade (on the side) is not zero. */
    static class Fixed extends P {
        final Map<Asset, Double> e_;
        final Side s_;

        Fixed(Map<Asset, Double> e, Side s) {
            e_ = e;
            s_ = s;
        }

        @Override
        double value(AssetGroup h) {
            double v = 0;
            for (Map.Entry<Asset, Double> e : e_.entrySet()) {
                Asset a = e.getKey();
                if (part(x(h, a, VariableType.Transaction, null), s_, true) > a.getPortfolio().tol()) {
                    v += e.getValue();
                }
            }
            return v;
        }

        @Override
        Model.Lin lin(Model m) {
            Model.Lin l = new Model.Lin();
            for (Map.Entry<Asset, Double> e : e_.entrySet()) {
                Asset a = e.getKey();
                Variable y = m.bin();
                m.row(new Model.Lin().add(m.part(a, VariableType.Transaction, null, s_, true), 1)
                        .add(y, -m.mx(a, VariableType.Transaction, null) / m.s_), -Model.INF, 0);
                l.add(y, e.getValue() / m.s_);
            }
            return l;
        }
    }

    /** Weighted short sales: the growth of each asset's short position. */
    static class ShortSell extends P {
        final Map<Asset, Double> e_;

        ShortSell(Map<Asset, Double> e) {
            e_ = e;
        }

        @Override
        double value(AssetGroup h) {
            double v = 0;
            for (Map.Entry<Asset, Double> e : e_.entrySet()) {
                Asset a = e.getKey();
                v += e.getValue() * Math.max(0, Math.max(-h.get(a), 0) - Math.max(-a.getInitialHoldings(), 0));
            }
            return v;
        }

        @Override
        Model.Lin lin(Model m) {
            Model.Lin l = new Model.Lin();
            for (Map.Entry<Asset, Double> e : e_.entrySet()) {
                Asset a = e.getKey();
                Model.Split sp = m.split(a, VariableType.Holding, null);
                Variable q = m.var(0, Model.INF, sp.m_);
                m.def(new Model.Lin().add(q, 1).add(sp.n_, -1), -Math.max(-a.getInitialHoldings(), 0) / m.s_,
                        Model.INF);
                l.add(q, e.getValue());
            }
            return l;
        }
    }

    /**
     * Taxes: q_[0] times the liability plus q_[1..4] times the long-term gains and losses and the short-term gains
     * and losses, the initial ones included. Sales are taken from the holding lots.
     */
    static class Tax extends P {
        final Portfolio p_;
        final double[] q_;

        Tax(Portfolio p, double... q) {
            p_ = p;
            q_ = q;
        }

        private boolean isLong(TaxHoldingLot l) {
            int d = p_.getTaxInfo().getShortTermDays();
            return age(p_, l) >= (d > 0 ? d : 365);
        }

        private double combine(double[] g) {
            TaxInfo t = p_.getTaxInfo();
            double liab = t.getLongTermRate() * (g[0] - g[1]) + t.getShortTermRate() * (g[2] - g[3]);
            return q_[0] * liab + q_[1] * g[0] + q_[2] * g[1] + q_[3] * g[2] + q_[4] * g[3];
        }

        private double[] initial() {
            TaxInfo t = p_.getTaxInfo();
            return new double[] {t.getInitialLongTermGain(), t.getInitialLongTermLoss(), t.getInitialShortTermGain(),
                t.getInitialShortTermLoss()};
        }

        @Override
        double value(AssetGroup h) {
            double[] g = initial();
            for (Asset a : p_.assets_) {
                if (!p_.nonTaxable_.contains(a)) {
                    TaxHoldingLot[] ls = a.getHoldingLots();
                    double[] s = sold(a, h.get(a));
                    for (int i = 0; i < ls.length; i++) {
                        double gain = s[i] * (a.getPrice() - ls[i].getPrice());
                        g[(isLong(ls[i]) ? 0 : 2) + (gain < 0 ? 1 : 0)] += Math.abs(gain);
                    }
                }
            }
            return combine(g);
        }

        @Override
        Model.Lin lin(Model m) {
            double[] g0 = initial();
            Model.Lin[] g = new Model.Lin[4];
            for (int i = 0; i < 4; i++) {
                g[i] = new Model.Lin();
                g[i].c_ = g0[i] / m.s_;
            }
            for (Asset a : p_.assets_) {
                Variable[] s = p_.nonTaxable_.contains(a) ? null : lots(m, a);
                TaxHoldingLot[] ls = a.getHoldingLots();
                for (int i = 0; s != null && i < s.length; i++) {
                    double r = (a.getPrice() - ls[i].getPrice()) / a.getPrice();
                    g[(isLong(ls[i]) ? 0 : 2) + (r < 0 ? 1 : 0)].add(s[i], Math.abs(r));
                }
            }
            Model.Lin l = new Model.Lin();
            TaxInfo t = p_.getTaxInfo();
            double[] k = {q_[1] + q_[0] * t.getLongTermRate(), q_[2] - q_[0] * t.getLongTermRate(),
                q_[3] + q_[0] * t.getShortTermRate(), q_[4] - q_[0] * t.getShortTermRate()};
            for (int i = 0; i < 4; i++) {
                l.add(g[i], k[i]);
            }
            return l;
        }
    }

    /**
     * The value sold from each holding lot of a (model units), made once per model: the lots together give what
     * is sold, except what is sold short or beyond the lots.
     */
    static Variable[] lots(Model m, Asset a) {
        TaxHoldingLot[] ls = a.getHoldingLots();
        if (ls.length == 0 || a.getPrice() <= 0) {
            return null;
        }
        Object key = Arrays.asList(a, "lots");
        Variable[] s = (Variable[]) m.cache_.get(key);
        if (s == null) {
            s = new Variable[ls.length];
            Model.Lin sum = new Model.Lin();
            double tot = 0;
            for (int i = 0; i < s.length; i++) {
                double v = Math.max(ls[i].getShares(), 0) * a.getPrice();
                s[i] = m.var(0, v / m.s_, v / m.s_);
                sum.add(s[i], 1);
                tot += v;
            }
            Model.Lin sell = m.part(a, VariableType.Transaction, null, Side.Sell, false);
            m.def(new Model.Lin().add(sum, 1).add(sell, -1), -Model.INF, 0);
            Model.Lin shrt = m.part(a, VariableType.Holding, null, Side.Short, false);
            m.def(new Model.Lin().add(sum, 1).add(sell, -1).add(shrt, 1),
                    -Math.max(0, a.getInitialHoldings() - tot) / m.s_, Model.INF);
            m.cache_.put(key, s);
        }
        return s;
    }
}
