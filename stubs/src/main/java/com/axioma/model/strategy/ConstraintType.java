/* Stand-in for the data platform's library: the type of a stored constraint, carried by its name. */
package com.axioma.model.strategy;

public final class ConstraintType {
    private final String name;

    private ConstraintType(String name) {
        this.name = name;
    }

    public static ConstraintType getConstraintType(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid constraint type [" + name + "]");
        }
        return new ConstraintType(name.trim());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConstraintType && ((ConstraintType) o).name.equals(name);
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
