package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.IdentifiableObject;

public class Period extends IdentifiableObject {
	/**
	 * Period number
	 */
	private int number;

	/**
	 * this is specified as a reference 
	 */
	private String estimatedReturnGroupName;

	/**
	 * this is specified as a reference 
	 */
	private String portfolioInjectionAccountName;

	/**
	 * cash injection or withdrawal
	 */
	private Double cashInjection;

    /**
     * This and the names below are stored as plain references and are not resolved here.
     */
    private String alphaGroupName;

    private String betaGroupName;

    private String benchmarkName;

    private String riskModelName;

    private String tcostModelName;

    /**
     * Defaults to false, so active variables are needed only after setNeedsActiveVariables(true).
     */
    private boolean needsActiveVars;


	/**
	 * @param id period identity
	 */
	public Period(String id) {
		// The identity also serves as the description.
		super(id, id);
	}

	/**
	 * @return true if holding variables are needed
	 */
	protected boolean needsHoldingVariables() {
		// Period number 0 needs neither holding nor transaction variables. Any other number,
		// including a negative one, needs both. The number is 0 until setPeriodNumber is called.
		if (number == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * @return true if transaction variables are needed
	 */
	protected boolean needsTransactionVariables() {
		if (number == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * @return true if active variables are needed
	 */
	protected boolean needsActiveVariables() {
		return needsActiveVars;
	}

	
	
   /**
	 * @param needsActiveVars the needsActiveVariables to set
	 */
	public void setNeedsActiveVariables(boolean needsActiveVars) {
		this.needsActiveVars = needsActiveVars;
	}

	/**
	 * @return period number
	 */
	public int getPeriodNumber() {
		return number;
	}

	/**
	 * @param number
	 */
	public void setPeriodNumber(int number) {
		this.number = number;
	}

	/**
	 * @return the expected return group reference
	 */
	public String getEstimatedReturnGroupRef() {
		return estimatedReturnGroupName;
	}

	/**
	 * @return the portfolio injection reference
	 */
	public String getPortfolioInjectionAccountRef() {
		return portfolioInjectionAccountName;
	}

	/**
	 * @return the cash injection or withdrawal
	 */
	public Double getCashInjection() {
		// Returns null when nothing was set, which is distinct from a zero injection.
		return cashInjection;
	}

	/** 
	 * @param estimatedReturnGroupRef
	 */
	public void setEstimatedReturnGroupRef(String estimatedReturnGroupRef) {
		this.estimatedReturnGroupName = estimatedReturnGroupRef;
	}

	/**
	 * @param portfolioInjectionAccountRef
	 */
	public void setPortfolioInjectionAccountRef(
			String portfolioInjectionAccountRef) {
		this.portfolioInjectionAccountName = portfolioInjectionAccountRef;
	}

	/**
	 * @param cashInjection
	 */
	public void setCashInjection(Double cashInjection) {
		this.cashInjection = cashInjection;
	}

   public String getAlphaGroupName() { return alphaGroupName; }

   public void setAlphaGroupName(String alpha) { alphaGroupName = alpha; }

   public String getBetaGroupName() { return betaGroupName; }

   public void setBetaGroupName(String beta) { betaGroupName = beta; }
	
   public String getBenchmarkName() { return benchmarkName; }

   public void setBenchmarkName(String benchmark) { benchmarkName = benchmark; }

   public String getRiskModelName() { return riskModelName; }

   public void setRiskModelName(String riskModel) { riskModelName = riskModel; }
    
   public String getTCostModelName() { return tcostModelName; }

   public void setTCostModelName(String tcostModel) { tcostModelName = tcostModel; }

}
