/*
 * Holds one node of the risk decomposition tree: a name, seven numeric columns and an ordered list
 * of child rows. RiskDecompositionContentCalculator builds these nodes and sorts them with
 * RiskDecompositionRowComparatorByName. Values are stored boxed but are mostly exposed as double.
 * makeRelative converts a whole subtree from absolute units to shares in place.
 */
package com.bravivex.portfolioprecision.job.reports.contentcalculator;

import java.util.ArrayList;
import java.util.List;

public class RiskDecompositionRow {
    /**
     * Children in insertion order; getChilds returns this list itself, so callers sort and extend
     * it directly.
     */
    private ArrayList<RiskDecompositionRow> childs_;
    private String rowName_;
    /**
     * NaN marks a column that does not apply to a row, such as volatility and exposure on the
     * total rows.
     */
    private Double factorVolatility_, activeExposure_, factorMCAR_MCTR_, standardDeviation_, percentageOfVariance_;
    private Double contributionToVariance_;
	private Double distributionCovariance_;

    /**
     * The arguments are autoboxed, so every numeric field is non-null after construction.
     */
    public RiskDecompositionRow(String rowName, double factorVolatility, double activeExposure, double factorMCAR_MCTR, double standardDeviation, double percentageOfVariance, double contributionToVariance, double distributionCovariance) {
    		childs_ = new ArrayList<RiskDecompositionRow>();
    		rowName_ = rowName;
    		factorVolatility_ = factorVolatility;
    		activeExposure_ = activeExposure;
    		factorMCAR_MCTR_ = factorMCAR_MCTR;
    		standardDeviation_ = standardDeviation;
    		percentageOfVariance_ = percentageOfVariance;
    		contributionToVariance_ = contributionToVariance;
    		distributionCovariance_ = distributionCovariance;
    }

     public double getFactorVolatility() {
            return factorVolatility_;
    }
    
	public void setFactorVolatility(double factorVolatility) {
		factorVolatility_ = factorVolatility;
    }
    
     public double getActiveExposure() {
            return activeExposure_;
    }
	public void setActiveExposure(double activeExposure) {
	        activeExposure_ = activeExposure;
    }

    public double getFactorMCAR_MCTR() {
       return factorMCAR_MCTR_;
    }
	public void setFactorMCAR_MCTR(double factorMCAR_MCTR) {
	    factorMCAR_MCTR_ = factorMCAR_MCTR;
    }

    public Double getStandardDeviation() {
        return standardDeviation_;
	}
    
	public void setStandardDeviation(double standardDeviation) {
            standardDeviation_ = standardDeviation;
    }

	public double getPercentageOfVariance() {
		return percentageOfVariance_;
	}

	public void setPercentageOfVariance(double percentageOfVariance) {
		percentageOfVariance_ = percentageOfVariance;
	}

	public double getContributionToVariance() {
		return contributionToVariance_;
	}

	public void setContributionToVariance(double contributionToVariance) {
        contributionToVariance_ = contributionToVariance;
}
	public double getDistributionCovariance() {
		return distributionCovariance_;
}

        public void setDistributionCovariance(double distributionCovariance) {
                distributionCovariance_ = distributionCovariance;
}

    public void addChild(RiskDecompositionRow rv) {
        childs_.add(rv);
    }
    
    /**
     * Scales this row and its whole subtree in place: standard deviation by refSize, the variance
     * share and the contribution by totalVariance, and the distribution column by refSize squared.
     * Example with refSize 100 and totalVariance 4: a risk of 2 becomes 0.02, a variance of 4
     * becomes 1, and a distribution of 4 becomes 0.0004. Each call divides again, so a subtree
     * must be scaled once; NaN stays NaN.
     */
    public void makeRelative(double refSize, double totalVariance) {
        // standardDeviation_ is made relative to the reference size.
        if (standardDeviation_ != null) standardDeviation_ /= refSize;
        // Percentage of Variance is taken as a share of the total Variance
        percentageOfVariance_ /= totalVariance;

        if (contributionToVariance_ != null)
        	contributionToVariance_ /= totalVariance;
        
        if (distributionCovariance_ != null)
        	distributionCovariance_ /= Math.pow(refSize, 2);
                      for (RiskDecompositionRow rv : childs_) {
                        rv.makeRelative(refSize, totalVariance);
                    }
         }
	public void setRowName(String rowName) {
            rowName_ = rowName;
    }

     public String getRowName() {
           return rowName_;
    }

public List<RiskDecompositionRow> getChilds() {
return childs_;}

	}
