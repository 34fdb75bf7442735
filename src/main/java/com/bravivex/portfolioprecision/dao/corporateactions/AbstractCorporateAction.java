/*
 * Base class for corporate actions. It stores the asset, ex date, type, subtype and sequence
 * number that each subclass constructor passes up, and apply() returns whatever map the subclass
 * has placed in applyMap. The subclasses here assign applyMap at the end of their constructors, so
 * apply() returns null only for a subclass that never assigns it. Equality and hashing use only
 * date, asset and sequence number, and both objects must have exactly the same runtime class. So
 * two actions of one class that differ only in subtype or map count as equal, which matters when
 * they are collected into hash sets.
 */
package com.bravivex.portfolioprecision.dao.corporateactions;

import com.google.common.collect.ImmutableMap;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.LocalDate;

public abstract class AbstractCorporateAction implements CorporateAction {

    private final LocalDate date;
    private final AssetHolder assetHolder;
    private final int sequenceNumber;
    private final String type;
    private final String subType;
    /**
     * Maps each affected asset to the factor or amount the action applies to it. It is protected
     * and non-final so subclass constructors can assign it after calling super.
     */
    protected ImmutableMap<AssetHolder, Double> applyMap;

    protected AbstractCorporateAction(AssetHolder asset, LocalDate date, String type, String subType,
                                      int sequenceNumber) {
        this.assetHolder = asset;
        this.date = date;
        this.type = type;
        this.subType = subType;
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public LocalDate getDate() {
        return new LocalDate(date);
    }

    @Override
    public AssetHolder getAssetHolder() {
        return assetHolder;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getSubType() {
        return subType;
    }

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public ImmutableMap<AssetHolder, Double> apply() {
        return applyMap;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        AbstractCorporateAction another = (AbstractCorporateAction) obj;

        EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(this.date, another.date);
        equalsBuilder.append(this.assetHolder, another.assetHolder);
        equalsBuilder.append(this.sequenceNumber, another.sequenceNumber);
        return equalsBuilder.isEquals();
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        hashCodeBuilder.append(this.date);
        hashCodeBuilder.append(this.assetHolder);
        hashCodeBuilder.append(this.sequenceNumber);
        return hashCodeBuilder.toHashCode();
    }

}
