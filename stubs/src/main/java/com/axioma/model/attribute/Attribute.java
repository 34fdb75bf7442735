/* Stand-in for the data platform's library: an attribute, i.e. a value per asset on a date with a unit, tags and a description. */
package com.axioma.model.attribute;

import com.axioma.model.AbstractIdentity;
import com.axioma.model.Tag;
import com.axioma.model.UnitType;
import com.axioma.model.asset.Asset;
import com.axioma.model.asset.AssetCollection;
import com.axioma.model.currency.CurrencyValue;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import org.joda.time.LocalDate;

public class Attribute<T> extends AbstractIdentity implements AssetCollection, Comparable<Attribute<?>> {
    private final LocalDate date;
    private final UnitType unitType;
    private final Set<Tag> tags = new LinkedHashSet<>();
    private final TreeMap<Asset, T> values = new TreeMap<>();

    public Attribute(String name, String description, LocalDate date, UnitType unitType) {
        super(name, description);
        this.date = date;
        this.unitType = unitType;
    }

    public static Attribute<Double> getDoubleInstance(String name, String description, LocalDate date, UnitType unitType) {
        return new Attribute<>(name, description, date, unitType);
    }

    public static Attribute<CurrencyValue> getCurrencyValueInstance(String name, String description, LocalDate date,
            UnitType unitType, Set<Map.Entry<Asset, CurrencyValue>> values, Set<Tag> tags) {
        Attribute<CurrencyValue> a = new Attribute<>(name, description, date, unitType);
        values.forEach(e -> a.put(e.getKey(), e.getValue()));
        a.tags.addAll(tags);
        return a;
    }

    /** The same attribute seen with value type T; callers know the type from the unit. */
    @SuppressWarnings("unchecked")
    public static <T> Attribute<T> cast(Attribute<?> attribute, Class<T> type) {
        for (Object v : attribute.values.values()) {
            if (v != null && !type.isInstance(v)) {
                throw new ClassCastException(attribute.getName() + " holds " + v.getClass().getSimpleName() + ", not " + type.getSimpleName());
            }
        }
        return (Attribute<T>) attribute;
    }

    public LocalDate getDate() {
        return date;
    }

    public UnitType getUnitType() {
        return unitType;
    }

    public Set<Tag> getTags() {
        return tags;
    }

    public void addTag(Tag tag) {
        tags.add(tag);
    }

    public boolean containsTag(Tag tag) {
        return tags.contains(tag);
    }

    public T get(Asset asset) {
        return asset == null ? null : values.get(asset);
    }

    public void put(Asset asset, T value) {
        values.put(asset, value);
    }

    public Set<Asset> keySet() {
        return values.keySet();
    }

    public Set<Map.Entry<Asset, T>> entrySet() {
        return values.entrySet();
    }

    @Override
    public SortedSet<Asset> getAssets() {
        return new TreeSet<>(values.keySet());
    }

    @Override
    public int getAssetCount() {
        return values.size();
    }

    @Override
    public boolean containsAsset(Asset asset) {
        return asset != null && values.containsKey(asset);
    }

    @Override
    public boolean containsAssets(Set<Asset> assets) {
        return values.keySet().containsAll(assets);
    }

    @Override
    public int compareTo(Attribute<?> o) {
        return getName().compareTo(o.getName());
    }
}
