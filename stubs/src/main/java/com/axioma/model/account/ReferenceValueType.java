/* Stand-in for the data platform's library: how a portfolio's reference value is found (its net value, or a value set on it). */
package com.axioma.model.account;

public enum ReferenceValueType { NET_VALUE, SPECIFIC_VALUE }
