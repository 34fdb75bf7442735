package com.bravivex.portfolioprecision;

/**
 * This helper class can be used to facilitate workspace operations/tests that
 * access methods on WorkspaceElements.
 */
public class WorkspaceElementHelper {
    /**
     * Remove a workspace element from its provider by clearing the element's provider.
     * @param element an element to be removed
     */
    protected static void clearProvider(WorkspaceElement element) {
        // The element is detached only by nulling its provider. Nothing else on the element is
        // touched here.
        element.setProvider(null);
    }
}
