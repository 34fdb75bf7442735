/*
 * Holds one position row from a positions CSV as plain strings, with each field set through its
 * setter and read back through its getter. Identity is based on the client id alone. Two positions
 * with the same non-null clientId are equal and hash alike, whatever their other fields hold. A
 * position without a clientId equals only itself. toString reports just the clientId and
 * description, so rows that differ in other fields can print the same.
 */
package com.bravivex.portfolioprecision.risk;

/**
 * Implements Axioma Risk payload into java object.
 * It contains params as Portfolio, ClientId, Date etc.
 */
public class AxiomaRiskPosition {

    private String portfolio;
    private String positionDate;
    private String clientId;
    private String instrumentLookup;
    /**
     * Defaults to one unit, and keeps that value unless setQuantity is called, for example when
     * the parser finds a mapped Quantity column.
     */
    private String quantity = "1.0";
    /**
     * Default scale that pairs with the default quantity of "1.0" and is kept unless
     * setQuantityScale replaces it.
     */
    private String quantityScale = "NumberOfInstruments";
    private String quantityCurrency;
    private String description;
    private String proxyLookup;
    private String proxyQuantity;
    private String proxyQuantityScale;
    private String proxyQuantityCurrency;
    /**
     * No header in the parser's column map points at identity, so only code that calls setIdentity
     * fills it.
     */
    private String identity;

    /**
     * Number of configurable fields
     */
    public static final int NUM_FIELDS = 12;

    /**
     * Compares by clientId only. For example, two positions with clientId "A" but different
     * portfolios are equal, so a HashSet keeps just one of them.
     */
    public boolean equals(Object o)
    {
        if(o == null)
        {
            return false;
        }
        else if(o instanceof AxiomaRiskPosition)
        {
            AxiomaRiskPosition pos = (AxiomaRiskPosition) o;
            // With no clientId on this object, only the very same instance counts as equal.
            return (this.clientId != null) ? this.clientId.equals(pos.getClientId()) : pos == this;
        }
        else
        {
            return false;
        }
    }

    /**
     * Kept in step with equals: the same clientId gives the same hash, and a null clientId falls
     * back to the identity hash.
     */
    public int hashCode()
    {
        return (clientId != null) ? clientId.hashCode() : super.hashCode();
    }

    public String toString()
    {
        return "[clientId=" + clientId + ",description=" + description + "]";
    }

    public String getPortfolio() {
        return portfolio;
    }

    public void setPortfolio(String portfolio) {
        this.portfolio = portfolio;
    }

    public String getPositionDate() {
        return positionDate;
    }

    public void setPositionDate(String positionDate) {
        this.positionDate = positionDate;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getInstrumentLookup() {
        return instrumentLookup;
    }

    public void setInstrumentLookup(String instrumentLookup) {
        this.instrumentLookup = instrumentLookup;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getQuantityScale() {
        return quantityScale;
    }

    public void setQuantityScale(String quantityScale) {
        this.quantityScale = quantityScale;
    }

    public String getQuantityCurrency() {
        return quantityCurrency;
    }

    public void setQuantityCurrency(String quantityCurrency) {
        this.quantityCurrency = quantityCurrency;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProxyLookup() {
        return proxyLookup;
    }

    public void setProxyLookup(String proxyLookup) {
        this.proxyLookup = proxyLookup;
    }

    public String getProxyQuantity() {
        return proxyQuantity;
    }

    public void setProxyQuantity(String proxyQuantity) {
        this.proxyQuantity = proxyQuantity;
    }

    public String getProxyQuantityScale() {
        return proxyQuantityScale;
    }

    public void setProxyQuantityScale(String proxyQuantityScale) {
        this.proxyQuantityScale = proxyQuantityScale;
    }

    public String getProxyQuantityCurrency() {
        return proxyQuantityCurrency;
    }

    public void setProxyQuantityCurrency(String proxyQuantityCurrency) {
        this.proxyQuantityCurrency = proxyQuantityCurrency;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }
}
