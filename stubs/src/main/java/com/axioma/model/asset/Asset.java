/* Stand-in for the data platform's library: a stored asset, identified by its symbol. */
package com.axioma.model.asset;

public class Asset implements Comparable<Asset> {
    private final String symbol;

    public Asset(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    @Override
    public int compareTo(Asset o) {
        return symbol.compareTo(o.symbol);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Asset && ((Asset) o).symbol.equals(symbol);
    }

    @Override
    public int hashCode() {
        return symbol.hashCode();
    }

    @Override
    public String toString() {
        return symbol;
    }
}
