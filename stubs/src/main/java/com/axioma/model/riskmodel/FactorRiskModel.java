/* Stand-in for the data platform's library: a factor risk model on a date: one exposure attribute per factor (in covariance order), the factor covariance, specific risks and covariances. */
package com.axioma.model.riskmodel;

import com.axioma.model.AbstractIdentity;
import com.axioma.model.Tag;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.apache.commons.math3.linear.RealMatrix;

public class FactorRiskModel extends AbstractIdentity {
    private final Set<Tag> tags;
    private final Map<String, Attribute<Double>> exposures = new LinkedHashMap<>();
    private final RealMatrix covariance;
    private final Attribute<Double> specificRisk;
    private final Set<SpecificCovariance> specificCovariances;

    public FactorRiskModel(String name, String description, Set<Tag> tags, List<Attribute<Double>> exposures, RealMatrix covariance,
            Attribute<Double> specificRisk, Set<SpecificCovariance> specificCovariances) {
        super(name, description);
        this.tags = tags;
        exposures.forEach(e -> this.exposures.put(e.getName(), e));
        this.covariance = covariance;
        this.specificRisk = specificRisk;
        this.specificCovariances = specificCovariances;
    }

    public Set<Tag> getTags() {
        return tags;
    }

    public boolean containsTag(Tag tag) {
        return tags.contains(tag);
    }

    public int getFactorCount() {
        return exposures.size();
    }

    public Set<String> getFactorNames() {
        return new LinkedHashSet<>(exposures.keySet());
    }

    public Set<Attribute<Double>> getFactorExposures() {
        return new LinkedHashSet<>(exposures.values());
    }

    public boolean assetExists(String factor, Asset asset) {
        return exposures.containsKey(factor) && exposures.get(factor).containsAsset(asset);
    }

    public double getFactorExposure(String factor, Asset asset) {
        return exposures.get(factor).get(asset);
    }

    public RealMatrix getCovarianceMatrix() {
        return covariance;
    }

    public Double getSpecificRisk(Asset asset) {
        return specificRisk.get(asset);
    }

    public Attribute<Double> getSpecificRisk() {
        return specificRisk;
    }

    public Set<SpecificCovariance> getSpecificCovariances() {
        return specificCovariances;
    }

    /** Assets with a specific risk or an exposure. */
    public Set<Asset> getAllAssets() {
        Set<Asset> assets = new TreeSet<>(specificRisk.keySet());
        exposures.values().forEach(e -> assets.addAll(e.keySet()));
        return assets;
    }
}
