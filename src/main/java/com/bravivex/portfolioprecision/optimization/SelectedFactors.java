package com.bravivex.portfolioprecision.optimization;

import java.util.List;

/**
 * This interface allows definition of classes that can contain the selected factor model factor names.
 */
public interface SelectedFactors {
    /**
     * Supply a {@code List<String>} with the selected factor names.
     *
     * @param selectedFactors The selected factors
     */
    void setSelectedFactors(List<String> selectedFactors);

    /**
     * @return The List of selected factors.
     */
    List<String> getSelectedFactors();
}
