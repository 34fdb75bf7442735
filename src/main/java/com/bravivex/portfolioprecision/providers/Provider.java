package com.bravivex.portfolioprecision.providers;

import com.bravivex.portfolioprecision.Workspace;

/**
 * The interface implemented by classes that provide a data source from the
 * work space.  The concrete instances of the classes will be added
 * to the workspace as external references.
 *
 */
public interface Provider {
    /**
     * A provider is held in the workspace through the external reference returned here.
     */
    ExternalReference getExternalReference();
    void loadProvider(Workspace wsBeingLoaded);
    boolean isRefreshSupported();
    void unloadProvider();
}
