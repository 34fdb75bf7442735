package com.bravivex.portfolioprecision.dao;

/**
 * One currency of a flat-file currency (.att) file: its description and exchange rate. The exchange rate can be
 * rescaled in place, so that the base currency is 1.
 */
public class AxiomaCurrencyObjects {

	/**
	 * Constructs the currency object.
	 * @param currencyCode ISO currency code; it is the key of the callers' maps and is not kept here
	 * @param currencyDescription description of the currency
	 * @param exchangeRate exchange rate
	 */
	public AxiomaCurrencyObjects(String currencyCode, String currencyDescription, double exchangeRate) {
		currencyDescription_ = currencyDescription;
		exchangeRate_ = exchangeRate;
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

	private final String currencyDescription_;
	private double exchangeRate_;
}
