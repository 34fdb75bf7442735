/*
 * Package-private holder for factor names and a covariance matrix; both arrays are kept and
 * returned by reference, so any caller changes are shared.
 */
package com.bravivex.portfolioprecision.dao;

class FactorCovObjects {
    private String[] factors;
    private double[][] covariances;

    FactorCovObjects(String[] factors, double[][] covariances) {
        this.factors = factors;
        this.covariances = covariances;
    }

    String[] getFactors() {
        return factors;
    }

    double[][] getCovariances() {
        return covariances;
    }
}
