package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents the terms of a constraint such as the assets, groups, metagroups
 * weights and benchmark (only some constraints use the
 * benchmark).
 */
public class ConstraintTerm {
    /**
     * elements_ and weights_ are parallel lists. The weight at index i belongs to the element at
     * index i, so every add and remove must change both lists at the same index.
     */
    private ArrayList<WorkspaceElement> elements_ = new ArrayList<WorkspaceElement>();
    private ArrayList<Double> weights_ = new ArrayList<Double>();
    /**
     * Holds the referenced elements among elements_, plus the benchmark. Being a set, an element
     * added twice appears once. It is exposed read-only through getReferencedElement.
     */
    protected Set<ReferencedElement> relements_ = new HashSet<ReferencedElement>();
    private Workspace workspace_;
    private Group benchmark_;
    /**
     * Counts the holders currently using this term. While it is above zero, every mutator throws
     * IllegalStateException through referenceCheck.
     */
    private int referenceCount_ = 0;
    private boolean useBenchmark_;

    /**
     * Constructor
     * 
     * @param ws
     *            the workspace that the this term is in.
     *            
     * @param useBenchmark
     *            true if this class support benchmark, false otherwise.
     */
    ConstraintTerm(Workspace ws, boolean useBenchmark) {
        workspace_ = ws;
        useBenchmark_ = useBenchmark;
    }

    /**
     * Adds an asset to this term with the specified weight. If the asset has
     * already been added then the amount of the weight will be added to the
     * previous weight.
     */
    public void addAsset(Asset asset, double weight) {
        addElement(asset, weight);
    }

    /**
     * Adds an asset set to this term with the specified weight. If this asset
     * set has already been added then the amount of the weight will be added to
     * the previous weight.
     */
    public void addAssetSet(AssetSet assetSet, double weight) {
        addElement(assetSet, weight);
    }

    /**
     * Adds an element to this term with the specified weight. If the element
     * has already been added then the amount of the weight will be added to the
     * previous weight.
     * 
     * @param element
     *            the element to add.
     * @param weight
     *            the weight of the element.
     */
    synchronized private void addElement(WorkspaceElement element, double weight) {
        // Both checks run before either list is touched. A term that is in use, or that holds an
        // invalid referenced element, is left unchanged.
        referenceCheck();
        validityCheck();
        // Referenced elements must belong to this term's own workspace. The comparison is by
        // identity, not equals.
        if (element instanceof ReferencedElement && ((ReferencedElement) element).getWorkspace() != workspace_) {
            throw new IllegalArgumentException(element + " is not in " + workspace_);
        }
        double wt = weight;
        // The lookup uses equals, so an element equal to one already present has its weight summed
        // rather than getting a second entry. For example, adding an asset with 0.2 and then 0.3
        // leaves one entry of 0.5. A weight of zero still creates an entry.
        int index = elements_.indexOf(element);
        if (index != -1) {
            wt += weights_.get(index);
            weights_.set(index, new Double(wt));
        } else {
            elements_.add(element);
            weights_.add(new Double(wt));
        }
        if (element instanceof ReferencedElement) {
            ReferencedElement re = (ReferencedElement) element;
            relements_.add(re);
        }
    }

    /**
     * Adds an group to this term with the specified weight. If the group has
     * already been added then the amount of the weight will be added to the
     * previous weight.
     * 
     * @param group
     *            the group to add.
     * @param weight
     *            the weight added to the group.
     */
    public void addGroup(Group group, double weight) {
        // Text-unit groups are rejected before addElement, so they never reach elements_.
        if (Group.isTextUnitGroup(group)) {
            throw new IllegalStateException(ErrorMessageHandler.getCannotBeTextGroupError(null, group));
        }
        addElement(group, weight);
    }

    /**
     * Adds an metagroup to this term with the specified weight. If this
     * metagroup has already been added then the amount of the weight will be
     * added to the previous weight.
     * 
     * @param mgroup
     *            the metagroup to add.
     * @param weight
     *            the weight of the metagroup.
     */
    public void addMetagroup(Metagroup mgroup, double weight) {
        addElement(mgroup, weight);
    }

    /**
     * Adds a reference to this object. When the reference count is above 0 this
     * object cannot be modified.
     */
    void addReference() {
        // There is no upper bound. Each addReference needs a matching removeReference before the
        // term can be edited again.
        ++referenceCount_;
    }

    /**
     * @return the groups this term affects. Note that groups with the unit text
     *         should NOT be added to the ConstraintTerm.
     */
    public Set<Group> getGroups() {
        return getElements(Group.class);
    }

    /**
     * @return the metagroups associated with this term.
     */
    public Set<Metagroup> getMetagroups() {
        return getElements(Metagroup.class);
    }

    /**
     * @return the assets associated with this term.
     */
    public Set<Asset> getAssets() {
        return getElements(Asset.class);
    }

    /**
     * @return the asset sets associated with this term.
     */
    public Set<AssetSet> getAssetSets() {
        return getElements(AssetSet.class);
    }

    /**
     * Returns the weight of the AssetSet.
     * 
     * @param assetSet
     *            the AssetSet whose weight you want to get.
     * @return the weight of the AssetSet.
     */
    public double getAssetSetWeight(AssetSet assetSet) {
        return getElementWeight(assetSet);
    }

    /**
     * Returns the weight of the Asset.
     * 
     * @param asset
     *            the Asset whose weight you want to get.
     * @return the weight of the Asset.
     */
    public double getAssetWeight(Asset asset) {
        return getElementWeight(asset);
    }

    /**
     * @return the benchmark associated with this ConstraintTerm, if any.
     */
    public Group getBenchmark() {
        return benchmark_;
    }

    /**
     * Returns the set of elements of this term whose class is
     * <code>clazz</code>
     */
    private <T extends WorkspaceElement> Set<T> getElements(Class<T> clazz) {
        // Each call builds a fresh set, so changing it does not affect this term. addElement
        // merges equal elements, so nothing is collapsed here.
        Set<T> retSet = new HashSet<T>();
        int len = elements_.size();
        for (int idx = 0; idx < len; idx++) {
            Object obj = elements_.get(idx);
            if (clazz.isInstance(obj)) {
                retSet.add(clazz.cast(obj));
            }
        }
        return retSet;
    }

    /**
     * Gets the weight of an element.
     * 
     * @param element
     *            the element whose weight you want to get.
     * @return the weight of the element.
     */
    private double getElementWeight(Object element) {
        // An element that was never added, or was removed, yields 0 rather than an error. Callers
        // cannot tell an absent element from one with a zero weight.
        int index = elements_.indexOf(element);
        double retValue = 0;
        if (index != -1) {
            retValue = weights_.get(index);
        }
        return retValue;
    }

    /**
     * Returns the weight of the group.
     * 
     * @param group
     *            the group whose weight you want to get.
     * @return the weight of the group.
     */
    public double getGroupWeight(Group group) {
        if (Group.isTextUnitGroup(group)) {
            throw new IllegalStateException(ErrorMessageHandler.getCannotBeTextGroupError(null, group));
        }
        return getElementWeight(group);
    }

    /**
     * Returns the weight of the metagroup.
     * 
     * @param mgroup
     *            the metagroup whose weight you want to get.
     * @return the weight of the metagroup.
     */
    public double getMetagroupWeight(Metagroup mgroup) {
        return getElementWeight(mgroup);
    }

    /**
     * Returns a set of all {@link ReferencedElement}s, most notably Groups but also
     * possibly Benchmarks.
     * 
     * @return a set of all {@link ReferencedElement}s.
     */
    Set<ReferencedElement> getReferencedElement() {
        // This is a read-only view, not a copy, so later adds and removes on this term show
        // through it.
        return Collections.unmodifiableSet(relements_);
    }

    /**
     * @return the workspace.
     */
    public Workspace getWorkspace() {
        return workspace_;
    }

    /**
     * Checks that there are no references and if there are throws an
     * IllegalStateException.
     */
    protected void referenceCheck() {
        if (referenceCount_ > 0) {
            throw new IllegalStateException("ConstraintTerm is in use");
        }
    }

    /**
     * Removes an asset from this term (if it's there).
     * 
     * @param asset
     *            the asset to remove if it's present.
     */
    public void removeAsset(Asset asset) {
        removeElement(asset);
    }

    /**
     * Removes an asset set from this term (if it's there).
     * 
     * @param assetSet
     *            the asset set to remove.
     */
    public void removeAssetSet(AssetSet assetSet) {
        removeElement(assetSet);
    }

    /**
     * Removes the benchmark setting from this term (if any).
     */
    public void removeBenchmark() {
        validityCheck();
        referenceCheck();
        if (benchmark_ != null) {
            // The benchmark is dropped from relements_ as well, unless it is also a weighted
            // element, so it no longer counts as referenced.
            if (!elements_.contains(benchmark_)) {
                relements_.remove(benchmark_);
            }
            benchmark_ = null;
        }
    }

    /**
     * Removes an element from the list of elements as well as its weight.
     * 
     * @param element
     *            the element to remove.
     */
    synchronized private void removeElement(Object element) {
        referenceCheck();
        // Removing an element that is not present does nothing. It still throws if the term is in
        // use, because referenceCheck runs first.
        int index = elements_.indexOf(element);
        if (index != -1) {
            elements_.remove(index);
            // Removing at the same index as in elements_ keeps the two lists aligned.
            weights_.remove(index);
            if (element instanceof ReferencedElement && !element.equals(benchmark_)) {
                relements_.remove(element);
            }
        }
    }

    /**
     * Removes a group from this term (if it's there). Note that groups with the
     * unit "Text" should never have been added to the ConstraintTerm so trying to
     * remove them will throw an IllegalStateException.
     * 
     * @param group
     *            the group to remove if it's present.
     */
    public void removeGroup(Group group) {
        if (Group.isTextUnitGroup(group)) {
            throw new IllegalStateException(ErrorMessageHandler.getCannotBeTextGroupError(null, group));
        }
        removeElement(group);
    }

    /**
     * Removes a metagroup from this term (if it's there).
     * 
     * @param mgroup
     *            the metagroup to remove if it's present.
     */
    public void removeMetagroup(Metagroup mgroup) {
        removeElement(mgroup);
    }

    /**
     * Removes a reference to this object.
     */
    void removeReference() {
        // The count never drops below zero, so extra calls have no effect.
        if (referenceCount_ > 0) {
            --referenceCount_;
        }
    }

    /**
     * Sets the benchmark to associate with this ConstraintTerm. Note that groups
     * with the unit text cannot be added to the ConstraintTerm so trying to set the
     * benchmark to a group of unit text will throw an IllegalStateException.
     * 
     * @param benchmark
     *            the new benchmark.
     */
    public void setBenchmark(Group benchmark) {
        if (Group.isTextUnitGroup(benchmark)) {
            throw new IllegalStateException(ErrorMessageHandler.getBenchmarkCannotBeTextGroupError(benchmark));
        }
        validityCheck();
        referenceCheck();
        // A term built with useBenchmark false rejects any call, even one with null.
        if (!useBenchmark_)
            throw new UnsupportedOperationException("Doesn't allow to set benchmark ");
        if (benchmark != null && benchmark.getWorkspace() != getWorkspace()) throw new IllegalArgumentException(benchmark + " is not in " + getWorkspace());

        // A null argument leaves the current benchmark in place. Use removeBenchmark to clear it.
        if (benchmark != null) {
            if (benchmark_ != null && !elements_.contains(benchmark_)) {
                relements_.remove(benchmark_);
            }
            benchmark_ = benchmark;
            relements_.add(benchmark_);
        }
    }

    /**
     * Invoke {@link ReferencedElement#validityCheck()} on each referenced element in this term.
     */
    void validityCheck() {
        // Each referenced element validates itself; other elements are skipped.
        for (Object obj : elements_) {
            if (obj instanceof ReferencedElement) {
                ((ReferencedElement) obj).validityCheck();
            }
        }
    }
}
