package com.bravivex.utilities.naming;

/**
 * Makes an endless series of distinct names from a base name: "base (2)", "base (3)", and so on.
 * The base name itself is never returned.
 */
public class NameGenerator {

    private final String baseName_;
    private int counter_ = 1;

    /**
     * @param baseName the name the generated names are made from
     */
    public NameGenerator(String baseName) {
        baseName_ = baseName;
    }

    /**
     * @return the next name of the series
     */
    public String getNextName() {
        counter_++;
        return baseName_ + " (" + counter_ + ")";
    }
}
