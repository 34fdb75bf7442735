/*
 * A text group for one classification attribute, whose build step hands the group and its resolved
 * metagroup to a helper and which reports that metagroup as its only referenced element. The
 * metagroup comes from the constructor when one is given, otherwise from the workspace by
 * identity.
 */
package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.dao.ClassificationAttributeHelper;
import com.bravivex.portfolioprecision.utils.CollectionUtils;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Group that represents a particular classification attribute
 *
 */
public class ClassificationAttributeGroup extends TextGroup {
    private final Metagroup mg_;

    @Deprecated
    public ClassificationAttributeGroup(Workspace ws, String id, String desc, Unit u) {
        this(ws, id, desc, u, null);
    }

    public ClassificationAttributeGroup(Workspace ws, String id, String desc, Unit u,
            Metagroup mg) {
        super(ws, id, desc, u);
        this.mg_ = mg; // can be null; the metagroup is then looked up from the identity
    }

    public void removeAllCompositons() {
        // Loops over a copy, so the loop is unaffected if removeComposition alters the collection
        // getAssets returned.
        Collection<Asset> assetsToRemove = Lists.newArrayList(getAssets());
        for (Asset asset : assetsToRemove) {
            removeComposition(asset);
        }
    }

    @Override
    protected void buildElement() {
        super.buildElement();
        ClassificationAttributeHelper.initializeClassificationAttribute(this, getMetagroup());
    }

    @Override
    protected boolean isAssetCompositionGroup(Asset asset) {
        // Assets are never counted as composition members here, whatever the base class decides.
        return false;
    }

    public Metagroup getMetagroup() {
        if (mg_ != null) {
            return mg_;
        }
        // Drops the first 15 characters, so identity "Classification-Sector" yields id "Sector";
        // an identity shorter than that makes substring throw.
        String metagroupId = getIdentity().substring("Classification-".length());
        return getWorkspace().getMetagroup(metagroupId);
    }

    @Override
    public LinkedHashSet<ReferencedElement> getReferencedElements() {
        return CollectionUtils.sanitizedLinkedHashSetOf(new ReferencedElement[]{getMetagroup()});
    }
}
