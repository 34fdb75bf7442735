package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;

import java.util.Date;

/**
 * An immutable version of a {@link AssetSet}. The purpose of this class is to provide
 * a way to return a {@link AssetSet} that cannot be modified.
 * The following methods throw UnsupportedOperationException:
 * <ul>
 * <li>{@link #reset()}</li>
 * <li>{@link #destroy()}</li>
 * <li>{@link #includeGroup(Group)}</li>
 * <li>{@link #excludeGroup(Group)}</li>
 * <li>{@link #includeAssetSet(AssetSet)}</li>
 * <li>{@link #excludeAssetSet(AssetSet)}</li>
 * <li>{@link #includeMetagroup(Metagroup)}</li>
 * <li>{@link #excludeMetagroup(Metagroup)}</li>
 * <li>{@link #simplify()}</li>
 * <li>{@link #setIdentity(String)}</li>
 * </ul>
 */

abstract class ImmutableAssetSet extends AssetSet {

    /**
     * Constructor.
     *
     * @param ws {@link Workspace}
     * @param identity Forces a unique String identity greater than length
     *                 0 to be use for this AssetSet and used by the
     *                 {@link Workspace} to index elements.
     * @param desc simple text description
     * @param date a specific {@link Date} to associate with the element
     */
    ImmutableAssetSet(final Workspace ws, final String identity,
                      final String desc, final Date date) 
    {
        // The contents are fixed by the superclass constructor; every mutator below throws after
        // that.
        super(ws, identity, desc, date);
    }

    /**
     * Force the overwrite of the reset method to throw UnsupportedOperationException.
     */
    @Override
    public void reset() {
        // reset and destroy both throw. privateDestroy is the only way to reach the inherited
        // destroy.
        throw  new UnsupportedOperationException("immutable set can not be modified");
    }

    /**
     * Force the overwrite of the destroy method to throw UnsupportedOperationException.
     */
    @Override
    public void destroy() {
        throw  new UnsupportedOperationException("immutable set can not be modified");
    }


    /**
     * Force the overwrite of the includeGroup method to throw UnsupportedOperationException.
     */
    @Override
    public void includeGroup(Group group) {
    	// text unit groups get a dedicated error
    	if(Group.isTextUnitGroup(group)){
    		// A text-unit group is refused with IllegalStateException and its own message before
    		// the general rejection. Callers therefore see that text groups are never accepted,
    		// whatever the set's mutability.
    		throw new IllegalStateException(
                    ErrorMessageHandler.getIncludeCannotBeTextGroupError(group));
    	}
        throw  new UnsupportedOperationException("immutable set can not be modified");
    }


    /**
     * Force the overwrite of the excludeGroup method to throw UnsupportedOperationException - no can-do.
     */
    @Override
    public void excludeGroup(Group group) {
    	// text unit groups get a dedicated error
    	if(Group.isTextUnitGroup(group)){
    		// Same order as includeGroup: the text-unit check comes before the immutability
    		// rejection.
    		throw new IllegalStateException(
                    ErrorMessageHandler.getExcludeCannotBeTextGroupError(group));
    	}
        throw  new UnsupportedOperationException("immutable set can not be modified");
    }

    /**
     * Force the overwrite of the includeAssetSet method to throw UnsupportedOperationException - no can-do.
     */
    @Override
    public void includeAssetSet(AssetSet otherSet) {
        throw  new UnsupportedOperationException("immutable set can not be modified");
    }

    /**
     * Force the overwrite of the excludeAssetSet method to throw UnsupportedOperationException - no can-do.
     */
    @Override
    public void excludeAssetSet(AssetSet otherSet) {
        throw  new UnsupportedOperationException("immutable set can not be modified");
    }

    /**
     * Force the overwrite of the includeMetagroup method to throw UnsupportedOperationException - no can-do.
     */
    @Override
    public void includeMetagroup(Metagroup metagroupThing) {
        throw  new UnsupportedOperationException("immutable set can not be modified");
    }

    /**
     * Force the overwrite of the excludeMetagroup method to throw UnsupportedOperationException - no can-do.
     */
    @Override
    public void excludeMetagroup(Metagroup metagroupThing) {
        throw  new UnsupportedOperationException("immutable set can not be modified");
    }

    /**
     * Need to hide it but clearly can-not do - no can-do.
     */
    @Override
    public void simplify() {

        // simplify would change the contents, so it is refused like the other mutators.
        throw  new UnsupportedOperationException("immutable set can not be modified");

    }


    @Override
    public void setIdentity(String identity) {
        // The identity also stays fixed once constructed.
        throw  new UnsupportedOperationException("immutable set can not be modified");
    }

    /**
     * Package-private. It skips the overridden destroy and runs AssetSet.destroy, so only classes
     * in this package can release the set.
     */
    void privateDestroy(){
        super.destroy();
    }
}
