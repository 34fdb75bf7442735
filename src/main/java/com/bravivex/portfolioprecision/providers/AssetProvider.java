/*
 * Declares how a provider turns identity strings into Asset objects, singly, with a label or as a
 * set, and exposes missing-asset entries removable by identity.
 */
package com.bravivex.portfolioprecision.providers;

import com.bravivex.portfolioprecision.Asset;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface AssetProvider
extends Provider {
    Asset createAsset(String identity);
    Asset createAsset(String identity, String label);
    Collection<Asset> createAssets(Set<String> identities);
    Map<String, String> getMissingAssets();
    void removeMissingAsset(String identity);
}
