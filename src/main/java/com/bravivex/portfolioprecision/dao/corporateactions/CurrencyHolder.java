package com.bravivex.portfolioprecision.dao.corporateactions;

/**
 * A currency named in corporate actions, identified by its ISO code; the cash asset of the currency is
 * derived from the code (see CorporateActionParser.getCurrencyAssetID).
 */
public class CurrencyHolder {

    private final String id_;

    /**
     * @param id ISO currency code
     * @param description description of the currency; the callers pass null and it is not kept
     */
    public CurrencyHolder(String id, String description) {
        id_ = id;
    }

    /**
     * @return the ISO currency code
     */
    public String getID() {
        return id_;
    }
}
