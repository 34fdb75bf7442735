package com.bravivex.portfolioprecision.dao;

/**
 * One currency of the Derby master database's currency file: its code, description, exchange rate and
 * cumulative risk-free rate. The exchange rate can be rescaled in place, so that the base currency is 1.
 */
public class AxiomaCurrencyObject {

	/**
	 * Constructs the currency object.
	 * @param currencyCode ISO currency code
	 * @param currencyDescription description of the currency
	 * @param exchangeRate exchange rate (NaN when the file version has none)
	 * @param riskFreeRate risk-free rate of the period; read from the file but not kept, since nothing uses it
	 * @param cumulativeRiskFreeRate cumulative risk-free rate
	 */
	public AxiomaCurrencyObject(String currencyCode, String currencyDescription, double exchangeRate,
			double riskFreeRate, double cumulativeRiskFreeRate) {
		currencyCode_ = currencyCode;
		currencyDescription_ = currencyDescription;
		exchangeRate_ = exchangeRate;
		cumulativeRiskFreeRate_ = cumulativeRiskFreeRate;
	}

	/**
	 * @return the ISO currency code
	 */
	public String getCurrencyCode() {
		return currencyCode_;
	}

	/**
	 * @return the description of the currency
	 */
	public String getCurrencyDescription() {
		return currencyDescription_;
	}

	/**
	 * @return the exchange rate
	 */
	public double getExchangeRate() {
		return exchangeRate_;
	}

	/**
	 * Replaces the exchange rate, e.g. after rescaling to the base currency.
	 * @param exchangeRate the new exchange rate
	 */
	public void setExchangeRate(double exchangeRate) {
		exchangeRate_ = exchangeRate;
	}

	/**
	 * @return the cumulative risk-free rate
	 */
	public double getCumulativeRiskFreeRate() {
		return cumulativeRiskFreeRate_;
	}

	private final String currencyCode_;
	private final String currencyDescription_;
	private double exchangeRate_;
	private final double cumulativeRiskFreeRate_;
}
