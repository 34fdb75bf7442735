/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): uncertainty of a risk estimate. */
package com.bravivex.portfolioprecision2;

/**
 * Uncertainty of a risk estimate, given by one non-negative multiplier kappa: the uncertainty term of
 * holdings h over a base set S is kappa times the norm of D^(1/2) h_S.
 */
public class RiskUncertaintyModel {

    private final double kappa_;

    /**
     * @param kappa the uncertainty multiplier
     */
    public RiskUncertaintyModel(double kappa) {
        kappa_ = kappa;
    }

    double getKappa() {
        return kappa_;
    }
}
