/* Stand-in for the data platform's library: resource object (JSON DTO) of a portfolio. */
package com.axioma.datalayer.ro;

public class PortfolioRO {
    private final String name;
    private final String description;
    private final String date;
    private AttributeRO holdings;

    public PortfolioRO(String name, String description, String date, AttributeRO holdings) {
        this.name = name;
        this.description = description;
        this.date = date;
        this.holdings = holdings;
    }

    public AttributeRO getHoldings() {
        return holdings;
    }

    public void setHoldings(AttributeRO holdings) {
        this.holdings = holdings;
    }
}
