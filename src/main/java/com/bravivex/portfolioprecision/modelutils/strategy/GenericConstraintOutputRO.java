/*
 * Holds one reported constraint result: name, type and unit, initial and final values, applied
 * minimum and maximum, two violation amounts, and an optional set of nested rows of the same type
 * in selectionData. Both constructors pass every value through the setters, and the shorter one
 * leaves selectionData null. Equality and hashing cover every field except violation and
 * hardViolation, while ordering compares names alone.
 */
package com.bravivex.portfolioprecision.modelutils.strategy;

import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Report Object for generic Constraint output data
 * 
 */
public class GenericConstraintOutputRO implements Comparable<GenericConstraintOutputRO>{

	private String name;
	private String type;
	private String unit;
	private Double initialValue;
	private Double finalValue;
	private Double appliedMin;
	private Double appliedMax;
	/**
	 * violation and hardViolation are left out of equals and hashCode, so two rows that differ
	 * only in these are equal, and a HashSet keeps just the first one added.
	 */
	private Double violation;
	private Double hardViolation;
	/**
	 * Nested rows of the same type, null when the nine-argument constructor is used; its contents
	 * take part in equals and hashCode.
	 */
	private Set<GenericConstraintOutputRO> selectionData;

	public GenericConstraintOutputRO(String name, String type, String unit, Double initialValue, Double finalValue, Double appliedMin, Double appliedMax,
			Double violation, Double hardViolation, Set<GenericConstraintOutputRO> selectionData) {
		super();
		setName(name);
		setType(type);
		setUnit(unit);
		setInitialValue(initialValue);
		setFinalValue(finalValue);
		setAppliedMin(appliedMin);
		setAppliedMax(appliedMax);
		setViolation(violation);
		setHardViolation(hardViolation);
		setSelectionData(selectionData);
	}

	public GenericConstraintOutputRO(String name, String type, String unit, Double initialValue, Double finalValue, Double appliedMin, Double appliedMax,
			Double violation, Double hardViolation) {
		this(name, type, unit, initialValue, finalValue, appliedMin, appliedMax, violation, hardViolation, null);
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public Double getInitialValue() {
		return initialValue;
	}

	public void setInitialValue(Double initialValue) {
		this.initialValue = initialValue;
	}

	public Double getFinalValue() {
		return finalValue;
	}

	public void setFinalValue(Double finalValue) {
		this.finalValue = finalValue;
	}

	public Double getAppliedMin() {
		return appliedMin;
	}


	public void setAppliedMin(Double appliedMin) {
		this.appliedMin = appliedMin;
	}


	public Double getAppliedMax() {
		return appliedMax;
	}


	public void setAppliedMax(Double appliedMax) {
		this.appliedMax = appliedMax;
	}


	public Double getViolation() {
		return violation;
	}


	public void setViolation(Double violation) {
		this.violation = violation;
	}


	public Double getHardViolation() {
		return hardViolation;
	}


	public void setHardViolation(Double hardViolation) {
		this.hardViolation = hardViolation;
	}


	public Set<GenericConstraintOutputRO> getSelectionData() {
		return selectionData;
	}


	public void setSelectionData(Set<GenericConstraintOutputRO> selectionData) {
		this.selectionData = selectionData;
	}


	@Override
	public String toString() {
		return String.format(
				"ConstraintDataOutputRO [ name=%s, type=%s, unit=%s, initialValue=%s, finalValue=%s, appliedMin=%s, appliedMax=%s, violation=%s, hardViolation=%s, selectionData=%s]",
				getName(), getType(), getUnit(), getInitialValue(), getFinalValue(), getAppliedMin(), getAppliedMax(), getViolation(), getHardViolation(), getSelectionData());
	}

	@Override
	public int hashCode() {
		// 17 and 53 are the non-zero odd seed and multiplier HashCodeBuilder expects. The appended
		// fields must stay the same as those compared in equals so that equal rows hash alike.
		return new HashCodeBuilder(17, 53).append(getName()).append(getType()).append(getUnit())
				.append(getInitialValue()).append(getFinalValue()).append(getAppliedMin()).append(getAppliedMax()).append(getSelectionData()).toHashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Null and any object that is not a GenericConstraintOutputRO are unequal. A subclass
		// instance is equal to a base instance whose compared fields match.
		if (o instanceof GenericConstraintOutputRO) {
			final GenericConstraintOutputRO other = (GenericConstraintOutputRO) o;
			return new EqualsBuilder().append(getName(), other.getName())
					.append(getType(), other.getType())
					.append(getUnit(), other.getUnit())
					.append(getInitialValue(), other.getInitialValue())
					.append(getFinalValue(), other.getFinalValue())
					.append(getAppliedMin(), other.getAppliedMin())
					.append(getAppliedMax(), other.getAppliedMax())
					.append(getSelectionData(), other.getSelectionData()).isEquals();
		} else {
			return false;
		}
	}

	@Override
	public int compareTo(GenericConstraintOutputRO o) {
		// Sorts by name only, so two rows with the same name but different values compare as 0 and
		// a TreeSet keeps just one of them. A null name on either side throws
		// NullPointerException.
		return getName().compareTo(o.getName());
	}
}
