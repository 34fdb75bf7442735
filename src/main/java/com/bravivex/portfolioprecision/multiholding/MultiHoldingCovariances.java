package com.bravivex.portfolioprecision.multiholding;

import com.bravivex.portfolioprecision.Unit;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * MultiHoldingCovariances is a data object that exposes a few simple functions for risk, risk contribution, and
 * correlation.
 */
public class MultiHoldingCovariances
{
    private double[][] covariances;         // corresponding to the ORIGINAL holdings
    // An array of the SUMS of the covariances of each holding with all holdings
    private double[] covAggregate;
    // An array of the sum of covariances of each holding vs all other holdings
    private double[] covOthers;
    // An array of the total variance of the sum of all OTHER holdings, for each holding.
    private double[] varOthers;
    private double varAggregate = 0.0;  // total variance of the aggregate
    private int size = 0;

    /**
     * Construct a MultiHoldingCovariances object from a covariance matrix.
     * @param covar Covariance matrix.
     */
    public MultiHoldingCovariances (double[][] covar)
    {
        // Copies row by row, so later changes to the caller's matrix cannot desynchronise it from
        // the sums derived below.
        covariances = ArrayUtils.clone(covar);
        for (int i = 0; i < covariances.length; i++)
            covariances[i] = ArrayUtils.clone(covariances[i]);

        size = covar.length;
        if (size < 2)
            throw new IllegalArgumentException ("covariance matrix must be at least 2x2");
        // Only the first row's length is checked. Every other row is assumed to have the same
        // length.
        if (covar[0].length < 2)
            throw new IllegalArgumentException ("covariance matrix must be at least 2x2");
        if (covar[0].length != size)
            throw new IllegalArgumentException ("covariance matrix must be square");

        covAggregate = new double[size];
        covOthers = new double[size];
        varOthers = new double[size];

        // A row sum is the covariance of holding i with the total, and the sum of all entries is
        // the variance of the total. Removing the diagonal gives the covariance with the other
        // holdings only. For [[4,1],[1,9]]: covAggregate=[5,10], varAggregate=15, covOthers=[1,1].
        for (int i = 0; i < size; i++)
        {
            double covarSum = 0.0;
            for (int j = 0; j < size; j++)
            {
                covarSum += covariances[i][j];
            }
            covAggregate[i] = covarSum;
            varAggregate += covarSum;
            covOthers[i] = covarSum - covariances[i][i];
        }

        // Now, compute varOthers[]
        for (int i = 0; i < size; i++)
            varOthers[i] = varAggregate - 2.0 * (covAggregate[i]) + covariances[i][i];
    }

    /**
     * @return Risk of single inactive portfolio. The higher this number, the riskier.
     */
    public double getRisk (int i, double ref)
    {
        // The standard deviation is scaled by ref. A zero ref yields infinity or NaN.
        return Math.sqrt (covariances[i][i]) / ref;
    }

    /**
     * @return Risk of aggregate inactive portfolio. The higher this number, the riskier.
     */
    public double getAggregateRisk (double allRefs)
    {
        return Math.sqrt (varAggregate) / allRefs;
    }

    /**
     * @return Correlation of two inactive portfolios.
     *         1. (i, j) == 1. If they are 100% positively correlated, then they will both always behave in the same
     * 	way.
     * 	2. (i, j) == -1. If they are 100% negatively correlated, then the will always behave in opposite ways.
     *         3. (i, j) == 0. If the correlation is zero, then they will be totally unrelated.
     */
    public double getCorrelation (int i, int j)
    {
        double corr = 0.0;  // Default is unrelated
        final double cii = covariances[i][i];
        final double cjj = covariances[j][j];
        // A zero variance on either side gives 0 instead of dividing by zero. Results that Unit
        // treats as zero are snapped to exactly 0.0.
        if (Unit.isNotZero (cii) && Unit.isNotZero (cjj))
        {
            corr = covariances[i][j] / Math.sqrt(cii * cjj);
            if (Unit.isZero (corr))
                corr = 0.0;
        }
        return corr;
    }

    /**
     * Get correlation to all clients.
     */
    public double getCorrelationToAll (int i)
    {
        double corrAll = 0.0;
        final double cii = covariances[i][i];
        // The aggregate includes holding i itself, so this correlation is not independent of i.
        if (Unit.isNotZero (cii) && Unit.isNotZero (varAggregate))
        {
            corrAll = covAggregate[i] / Math.sqrt(cii * varAggregate);
            if (Unit.isZero (corrAll))
                corrAll = 0.0;
        }
        return corrAll;
    }

    /**
     * Get correlation for one client to all other clients.
     */
    public double getCorrelationToOthers (int i)
    {
        double corrOth = 0.0;
        final double cii = covariances[i][i];
        final double voi = varOthers[i];
        if (Unit.isNotZero (cii) && Unit.isNotZero (voi))
        {
            corrOth = covOthers[i] / Math.sqrt(cii * voi);
            if (Unit.isZero (corrOth))
                corrOth = 0.0;
        }
        return corrOth;
    }

    /**
     * @return A COPY of the covariance matrix.
     */
    public double[][] getCovariances()
    {
        // Deep copy, so callers cannot alter the stored matrix.
        final double[][] value = ArrayUtils.clone(covariances);
        for (int i = 0; i < value.length; i++)
            value[i] = ArrayUtils.clone(value[i]);
        return value;
    }

    /**
     * @return A COPY of the vector of all covariance sums for ALL clients vs each individual client.
     */
    public double[] getCovarianceAggregates()
    {
        return ArrayUtils.clone(covAggregate);
    }

    /**
     * @return A COPY of covariances of each client to all other clients.
     */
    public double[] getCovarianceOthers()
    {
        return ArrayUtils.clone(covOthers);
    }

    /**
     * @return A COPY of the variance of all other clients, for each client.
     */
    public double[] getVarianceOthers()
    {
        return ArrayUtils.clone(varOthers);
    }

    /**
     * @return variance for all clients, aggregated.
     */
    public double getVarianceAggregate ()
    {
        return varAggregate;
    }

    /**
     * Get the size of the covariance matrix.
     * @return The number of holdings in the original covariance matrix
     */
    public int size()
    {
        return size;
    }

    /**
     * Two MultiHoldingCovariances are equal iff their covariance matrices are equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof MultiHoldingCovariances)
        {
            final MultiHoldingCovariances mhc = (MultiHoldingCovariances) o;
            // Equality uses only the matrix. Every other field is derived from it, and hashCode
            // uses the same data.
            return Arrays.deepEquals(mhc.covariances, covariances);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return Arrays.deepHashCode(covariances);
    }

    @Override
    public String toString()
    {
        final StringBuffer buf = new StringBuffer();
        for (int i = 0; i < covariances.length; i++)
            for (int j = 0; j < covariances[i].length; j++)
                buf.append ("(" + i + "," + j + ")=" + covariances[i][j] + " ");
        return buf.toString();
    }

}
