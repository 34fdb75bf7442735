/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): one view of a Black-Litterman
 * model. */
package com.bravivex.portfolioprecision2;

import java.util.List;

/**
 * One view of a Black-Litterman model: the portfolio given by its composition returns rhs, held with a
 * non-negative confidence (0: no weight, larger: surer). With market weights, each leg of the
 * composition (its positive and its negative entries) is spread over its assets in proportion to
 * their market weights, keeping the leg's total.
 */
public class BlackLittermanView {

    private final BlackLittermanModel model_;
    private final String id_;
    private AssetSymbolGroup composition_;
    private double rhs_;
    private double confidence_;
    private boolean marketWeights_;

    /**
     * Creates the view and adds it to the model (replacing a view of the same ID).
     * @param model the model
     * @param id the view ID
     * @param composition the view portfolio
     * @param rhs its predicted return
     * @param confidence the confidence, at least 0
     * @param marketWeights whether the legs are market weighted
     */
    public BlackLittermanView(BlackLittermanModel model, String id, AssetSymbolGroup composition, double rhs,
            double confidence, boolean marketWeights) {
        model_ = model;
        id_ = id;
        setComposition(composition);
        rhs_ = rhs;
        setConfidence(confidence);
        marketWeights_ = marketWeights;
        model.addView(id, this);
    }

    /**
     * @return p'(tau Q)p, the prior variance of the view portfolio: the view's variance is this over
     *         the confidence
     */
    public double getCalibratingFactor() {
        return model_.priorVariance(composition_, marketWeights_);
    }

    /**
     * Removes the view from its model; a second call does nothing.
     */
    public void release() {
        model_.removeView(id_, this);
    }

    /**
     * @param composition the view portfolio (copied)
     */
    public void setComposition(AssetSymbolGroup composition) {
        composition_ = new AssetSymbolGroup(composition);
    }

    /**
     * @param confidence the confidence, at least 0
     * @throws BlackLittermanException when negative
     */
    public void setConfidence(double confidence) {
        if (confidence < 0) {
            throw new BlackLittermanException("Confidence of view " + id_ + " cannot be negative");
        }
        confidence_ = confidence;
    }

    /**
     * @param rhs the predicted return
     */
    public void setRhs(double rhs) {
        rhs_ = rhs;
    }

    /**
     * @param option whether the legs are market weighted
     */
    public void useMarketWeights(boolean option) {
        marketWeights_ = option;
    }

    /**
     * @return whether the legs are market weighted
     */
    public boolean usingMarketWeights() {
        return marketWeights_;
    }

    double getConfidence() {
        return confidence_;
    }

    double getRhs() {
        return rhs_;
    }

    /** The view portfolio on syms. */
    double[] portfolio(List<AssetSymbol> syms) {
        return portfolio(model_, composition_, marketWeights_, syms);
    }

    static double[] portfolio(BlackLittermanModel model, AssetSymbolGroup comp, boolean marketWeights,
            List<AssetSymbol> syms) {
        double[] p = RiskModel.vector(comp, syms);
        if (!marketWeights) {
            return p;
        }
        for (int sign = -1; sign <= 1; sign += 2) {
            double total = 0;
            double mkt = 0;
            for (int i = 0; i < p.length; i++) {
                if (p[i] * sign > 0) {
                    total += Math.abs(p[i]);
                    mkt += model.marketWeight(syms.get(i));
                }
            }
            if (mkt != 0) {
                for (int i = 0; i < p.length; i++) {
                    if (p[i] * sign > 0) {
                        p[i] = sign * total * model.marketWeight(syms.get(i)) / mkt;
                    }
                }
            }
        }
        return p;
    }
}
