/*
 * Identifies an asset by a non-blank symbol, while subclasses mark its kind. Equality needs the
 * same runtime class and an equal symbol, so a cash holder and a simple holder with one symbol are
 * not equal. hashCode and compareTo look only at the symbol.
 */
package com.bravivex.portfolioprecision.dao.corporateactions;

public class AssetHolder {

    private final String symbol;

    protected AssetHolder(String symbol) {
        // A null symbol, or one made only of whitespace such as "  ", is rejected; any other
        // symbol is kept untrimmed.
        if (symbol != null && !symbol.trim().isEmpty()) {
            this.symbol = symbol;
        } else {
            throw new IllegalArgumentException("Asset symbol cannot be empty");
        }
    }

    public String getSymbol() {
        return this.symbol;
    }

    public int compareTo(AssetHolder asset) {
        return this.symbol.compareTo(asset.symbol);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (obj.getClass() != getClass()) {
            return false;
        }

        AssetHolder rhs = (AssetHolder) obj;
        return this.symbol.equals(rhs.symbol);
    }

    @Override
    public int hashCode() {
        return this.symbol.hashCode();
    }

}
