package com.bravivex.portfolioprecision.io.dao;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Property type representing a string enum with the list of possible identifier
 * columns in the Master File, which can be replaced and reset.
 */
public class UpdatableAxiomaMasterIdColumnType extends AxiomaMasterIdColumnType {
   private static final String AXIOMA_ID = "AXIOMA ID";
   private static final String TICKER   = "TICKER";
   private static final String AXIOMAID = "AXIOMAID";
    
    private final Set<String> originalValues_;
    private final String linkedProperty_;
    
    public UpdatableAxiomaMasterIdColumnType(final String linkedProperty){
        // Captures the contents present at construction, which resetEnumeration restores after
        // setEnumeration has replaced them.
        originalValues_ = getEnumerationContents();
        linkedProperty_  = linkedProperty;
    }
    
    public void setEnumeration(final List<String> enums){
        setEnumerationContents(Sets.newLinkedHashSet(enums));
    }
    
    public String getLinkedProperty(){
        return linkedProperty_;
    }
    
    public void resetEnumeration(){
        setEnumerationContents(originalValues_);
    }
    
    @Override
    public boolean isValidPropertyValue(final String value) {
        boolean isValid = false;
        // Only the exact spelling "AXIOMA ID" reaches this check. It passes if the enumeration
        // holds "AXIOMAID" or "AXIOMA ID" in any case.
        if (AXIOMA_ID.equals(value)) {
            // iterate over supported enum values, 'AxiomaId' is case-insensitive
            for (String enumValue : getEnumerationContents()) {
                if (AXIOMAID.equalsIgnoreCase(enumValue)
                    || AXIOMA_ID.equalsIgnoreCase(enumValue)) {
                    isValid = true;
                    break;
                }
            }
        }
        // Likewise, the exact spelling "TICKER" passes if the enumeration lists ticker in any
        // casing.
        if (!isValid && TICKER.equals(value)) {
            // iterate over supported enum values, 'Ticker' is case-insensitive
            for (String enumValue : getEnumerationContents()) {
                if (TICKER.equalsIgnoreCase(enumValue)) {
                    isValid = true;
                    break;
                }
            }
        }
        // Every other value falls back to the parent's enumeration check.
        if (!isValid) {
            // no match yet so call default
            isValid = super.isValidPropertyValue(value);
        }
        return isValid;
    }
}
