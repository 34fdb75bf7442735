/* Stand-in for the data platform's library: a tag (free text name) on stored objects; the constants are the tags the library itself uses. */
package com.axioma.model;

public class Tag {
    public static final Tag ALPHA = new Tag("ALPHA");
    public static final Tag ASSET_IDENTIFIER = new Tag("ASSET_IDENTIFIER");
    public static final Tag ATTRIBUTE = new Tag("ATTRIBUTE");
    public static final Tag BENCHMARK = new Tag("BENCHMARK");
    public static final Tag BETA = new Tag("BETA");
    public static final Tag BUCKETIZED_CLASSIFICATION = new Tag("BUCKETIZED_CLASSIFICATION");
    public static final Tag CLASSIFICATION_ATTRIBUTE = new Tag("CLASSIFICATION_ATTRIBUTE");
    public static final Tag COMBINED_CLASSIFICATION = new Tag("COMBINED_CLASSIFICATION");
    public static final Tag COMPOSITE_CONSTITUENTS_ATTRIBUTE = new Tag("COMPOSITE_CONSTITUENTS_ATTRIBUTE");
    public static final Tag CUMULATIVE_FACTOR_RETURNS = new Tag("CUMULATIVE_FACTOR_RETURNS");
    public static final Tag CUSTOM_CLASSIFICATION = new Tag("CUSTOM_CLASSIFICATION");
    public static final Tag CUSTOM_FACTOR_RISK_MODEL = new Tag("CUSTOM_FACTOR_RISK_MODEL");
    public static final Tag DISPLAY_AS_PERCENT = new Tag("DISPLAY_AS_PERCENT");
    public static final Tag FUNDAMENTAL_ATTRIBUTE = new Tag("FUNDAMENTAL_ATTRIBUTE");
    public static final Tag FUTURE_ATTRIBUTE = new Tag("FUTURE_ATTRIBUTE");
    public static final Tag HOLDINGS = new Tag("HOLDINGS");
    public static final Tag RA_INTERNAL = new Tag("RA_INTERNAL");
    public static final Tag RMM_INTERNAL = new Tag("RMM_INTERNAL");
    public static final Tag SPECIFIC_RISK = new Tag("SPECIFIC_RISK");

    private final String name;

    public Tag(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tag && ((Tag) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
