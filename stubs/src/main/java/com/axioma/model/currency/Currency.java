/* Stand-in for the data platform's library: a currency, identified by its ISO code. */
package com.axioma.model.currency;

public class Currency {
    private final String id;
    private final String description;

    public Currency(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public String getID() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Currency && ((Currency) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
