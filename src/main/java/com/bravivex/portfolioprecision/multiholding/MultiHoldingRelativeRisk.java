package com.bravivex.portfolioprecision.multiholding;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * MultiHoldingRelativeRisk takes a MultiHoldingCovariances object and constructs a "relative risk
 * matrix". This matrix gives, for each pair of holdings, their relative risk.
 */
public class MultiHoldingRelativeRisk
{
    /**
     * refValue holds the caller's array itself, not a copy. Later changes to it affect equals,
     * hashCode and toString, but not the matrices already computed.
     */
    private double[] refValue;
    private double[][] relRisk;
    private double[] relRiskAggr;
    private double[] relRiskOthers;
    private double allRefs = 0.0;
    private int size;
    private MultiHoldingCovariances covs;


    /**
     * Construct this MultiHoldingRelativeRisk from a MultiHoldingCovariances, its reference values array and
     * the sum of the reference values.
     */
    public MultiHoldingRelativeRisk (MultiHoldingCovariances mhc, double[] refs, double refSum)
    {
        initialize(mhc, refs, refSum);
    }


    /**
     * Just like the other constructor, but computes the sum of the reference values itself.
     */
    public MultiHoldingRelativeRisk (MultiHoldingCovariances mhc, double[] refs)
    {
        double refSum = 0.0;
        for (int i = 0; i < refs.length; i++)
            refSum += refs[i];
        initialize(mhc, refs, refSum);
    }


    private void initialize (MultiHoldingCovariances mhc, double[] refs, double refSum)
    {
        refValue = refs;
        size = refs.length;
        // There must be one reference value per holding in the covariance matrix.
        if (mhc.size() != size)
            throw new IllegalArgumentException ("covariance matrix is of different size");
        relRisk = new double[size][size];
        relRiskAggr = new double[size];
        relRiskOthers = new double[size];
        covs = mhc;
        allRefs = refSum;

        // Need the following from the covariances
        final double[][] covInactive = covs.getCovariances();
        final double[] covInactiveAggr = covs.getCovarianceAggregates();
        final double[] covInactiveOthers = covs.getCovarianceOthers();
        final double[] varInactiveOthers = covs.getVarianceOthers();
        final double varInactiveAggr = covs.getVarianceAggregate();

        // Compute the upper triangle and mirror it into the lower one
        for (int i = 0; i < size; i++)
        {
            // Each entry is the standard deviation of h_i/r_i - h_j/r_j. The diagonal is zero.
            // With cov [[4,1],[1,9]] and refs [2,3]: 4/4 - 2*1/6 + 9/9 ≈ 1.667, so the entry is
            // about 1.29.
            for (int j = i; j < size; j++)
            {
                relRisk[i][j] = Math.sqrt ((covInactive[i][i] / Math.pow(refValue[i], 2)) - (2.0 * (covInactive[i][j] / (refValue[i] * refValue[j])))
                        + (covInactive[j][j] / Math.pow(refValue[j], 2)));
                relRisk[j][i] = relRisk[i][j];
            }
            // The same formula, comparing holding i with the aggregate scaled by the sum of all
            // references.
            relRiskAggr[i] = Math.sqrt ((covInactive[i][i] / Math.pow(refValue[i], 2)) - (2.0 * (covInactiveAggr[i] / (refValue[i] * allRefs)))
                    + varInactiveAggr / Math.pow(allRefs, 2));
            // The others are scaled by allRefs - refValue[i]. If that is zero, the division gives
            // infinity or NaN. A slightly negative radicand from rounding also makes Math.sqrt
            // return NaN.
            relRiskOthers[i] = Math.sqrt ((covInactive[i][i] / Math.pow(refValue[i], 2)) - (2.0 * (covInactiveOthers[i] / (refValue[i] * (allRefs - refValue[i]))))
                    + varInactiveOthers[i] / Math.pow(allRefs - refValue[i], 2));
        }
    }

    /**
     * @return All relative risks, as a matrix of holdings vs holdings.
     */
    public double[][] getRelativeRisks ()
    {
        final double[][] copy = new double[relRisk.length][];
        for (int i = 0; i < relRisk.length; i++)
            copy[i] = ArrayUtils.clone(relRisk[i]);
        return copy;
    }

    /**
     * @return Relative risk of each holding against the aggregate of ALL holdings.
     */
    public double[] getRelativeRiskAggregate ()
    {
        return ArrayUtils.clone(relRiskAggr);
    }

    /**
     * @return Relative risk of all OTHER inactive holdings vs each inactive holding.
     */
    public double[] getRelativeRiskOther ()
    {
        return ArrayUtils.clone(relRiskOthers);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof MultiHoldingRelativeRisk)
        {
            MultiHoldingRelativeRisk mhrr = (MultiHoldingRelativeRisk) o;
            return (covs.equals(mhrr.covs) &&
                    Arrays.equals(refValue, mhrr.refValue) &&
                    Double.compare(allRefs, mhrr.allRefs) == 0 &&
                    Arrays.deepEquals(relRisk, mhrr.relRisk));
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // allRefs is rounded, so equal objects still hash equally.
        return 7 * covs.hashCode() + 5 * Arrays.hashCode(refValue) + 3 * (int)Math.round(allRefs);
    }

    @Override
    public String toString ()
    {
        final StringBuffer buf = new StringBuffer();
        buf.append("refsum=" + allRefs);
        for (int i = 0; i < size; i++)
            buf.append (" ref[" + i + "]=" + refValue[i] + " ");
        buf.append (covs.toString());
        return buf.toString();
    }
}
