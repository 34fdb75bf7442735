package com.bravivex.portfolioprecision.providers;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;

import java.util.Collection;

/**
 * Interface for a provider that can create data elements in support of such things
 * as runtime parameters.
 *
 */
public interface DataProvider
extends Provider {
    /**
     * Reports whether the single asset was taken on; assetsAdded is the collection form and
     * returns assets rather than a flag.
     */
    boolean assetAdded(Asset asset);
    Collection<Asset> assetsAdded(Collection<Asset> assets);
    Collection<WorkspaceElement> createDataElements();
    /**
     * Elements created apart from createDataElements; they stay until
     * clearAdditionalCreatedDataElements is called.
     */
    Collection<WorkspaceElement> getAdditionalCreatedDataElements();
    void clearAdditionalCreatedDataElements();
    boolean isDataElementsEditable();
    boolean isDataElementValuesEditable();
    boolean isDiffEnabled();
    void setProcessingInfo(ProcessingInfo pi);
}
