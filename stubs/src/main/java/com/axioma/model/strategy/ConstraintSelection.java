/* Stand-in for the data platform's library: one selection (element and bounds) of a stored constraint. */
package com.axioma.model.strategy;

public class ConstraintSelection {
    private final String elementName;
    private final ElementType elementType;
    private final Double multiplier;
    private final Double minimum;
    private final Double maximum;
    private final String minElementName;
    private final ElementType minElementType;
    private final String maxElementName;
    private final ElementType maxElementType;
    private final Double penalty;
    private final Double maxViolation;
    private final Integer position;

    public ConstraintSelection(String elementName, ElementType elementType, Double multiplier, Double minimum, Double maximum,
            String minElementName, ElementType minElementType, String maxElementName, ElementType maxElementType, Double penalty,
            Double maxViolation, Integer position) {
        this.elementName = elementName;
        this.elementType = elementType;
        this.multiplier = multiplier;
        this.minimum = minimum;
        this.maximum = maximum;
        this.minElementName = minElementName;
        this.minElementType = minElementType;
        this.maxElementName = maxElementName;
        this.maxElementType = maxElementType;
        this.penalty = penalty;
        this.maxViolation = maxViolation;
        this.position = position;
    }

    public String getElementName() {
        return elementName;
    }

    public ElementType getElementType() {
        return elementType;
    }

    public Double getMultiplier() {
        return multiplier;
    }

    public Double getMinimum() {
        return minimum;
    }

    public Double getMaximum() {
        return maximum;
    }

    public String getMinElementName() {
        return minElementName;
    }

    public ElementType getMinElementType() {
        return minElementType;
    }

    public String getMaxElementName() {
        return maxElementName;
    }

    public ElementType getMaxElementType() {
        return maxElementType;
    }

    public Double getPenalty() {
        return penalty;
    }

    public Double getMaxViolation() {
        return maxViolation;
    }
}
