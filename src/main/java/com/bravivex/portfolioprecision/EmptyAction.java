package com.bravivex.portfolioprecision;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * EmptyAction is a base class for all actions.
 *
 */
public class EmptyAction implements IAssetComposition, IReferencingElement {
	private DynamicGroup owner_;	// owner DynamicGroup
	private EmptyAction parentAction_;	// owner Action

	/**
	 * Ordered by Asset. Filled between buildExpression and clearExpression; the base class itself
	 * never adds entries.
	 */
	protected TreeMap<Asset, Double> numericCompositionMap_ = new TreeMap<>();

	public EmptyAction(DynamicGroup owner) {
		owner_ = owner;
		numericCompositionMap_ = new TreeMap<>();
	}


	/**
	 * Clears the composition before the expression is built.
	 */
	public void buildExpression() {
		// The base version only empties the map, so after it the base action has no assets.
		numericCompositionMap_.clear();
	}

	/**
	 * Clears the composition once the expression has been used.
	 */
	public void clearExpression() {
		numericCompositionMap_.clear();
	}

	/**
	 * default behavior - do nothing, simple actions don't use referenced elements...
	 */
	protected void addDependencies() {
	}

	/**
	 * default behavior - do nothing, simple actions don't use referenced elements...
	 */
	protected void removeDependencies() {
	}


	/**
	 * add dependency on another referenced element
	 */
	protected void addDependencyOn(ReferencedElement source) {
		source.addDependent(owner_);
	}

	/**
	 * remove dependency on another referenced element
	 */
	protected void removeDependencyOn(ReferencedElement source) {
		source.removeDependent(owner_);
	}


	/*
	 * @see com.bravivex.portfolioprecision.IAssetComposition#getAssets()
	 */
	@Override
	public SortedSet<Asset> getAssets() {
		// The keys are copied into a new set, so the returned view is not affected by later clears
		// of the map.
		TreeSet<Asset> sortedSet = new TreeSet<Asset>(numericCompositionMap_.keySet());
		return Collections.unmodifiableSortedSet(sortedSet);
	}

	/*
	 * @see com.bravivex.portfolioprecision.IAssetComposition#getComposition(com.bravivex.portfolioprecision.Asset)
	 */
	@Override
	public double getComposition(Asset asset) {
		// retrieve value
		Double d = numericCompositionMap_.get(asset);
		// return either 0 for a missing value or the found value
		return d == null ? 0 : d;
	}

	public DynamicGroup getDynamicGroup() {
		return owner_;
	}

	public EmptyAction getParentAction() {
		return parentAction_;
	}

	public Map<String,String> getProperties() {
		return Collections.emptyMap();
	}

	/**
	 * Gets if either the action or its dynamic group has a dependent
	 *
	 * @param we
	 * @return true if dependency is found
	 */
	protected boolean hasDependent(WorkspaceElement we) {
		// The owner itself counts as a dependent.
		return owner_ == we || owner_.hasDependent(we);
	}

	/**
	 * Indicates if the action is (a portion of) the owning DynamicGroup's recipe.
	 *
	 * @return true if it is
	 */
	protected boolean isUsedByGroup() {
		// Walks up to the root action of this tree.
		EmptyAction ea = this;
		while ( ea.parentAction_ != null ) {
			ea = ea.parentAction_;
		}

		// owner_.getAction() calls buildElement, so this check can trigger a rebuild of the owner.
		return owner_.getAction() == ea;
	}

	/**
	 * Default is all Actions are valid; override in specific implementations.
	 *
	 * @return true if valid state (false otherwise)
	 */
	public boolean isValid() {
		return true;
	}

	/*
	 * @see com.bravivex.portfolioprecision.IAssetComposition#iterator()
	 */
	@Override
	public Iterator<AssetValue> iterator() {
		return new ExprIterator(this);
	}

	/**
	 * Updates dynamic group if used by it.
	 */
	protected void notifyDynamicGroup() {
		// A detached action, or one replaced by a newer setAction, does not mark the group as
		// modified.
		if ( isUsedByGroup() ) {
			owner_.setModified();
		}
	}

	protected void referenceCheck() {
		// Only actions in the current recipe are blocked. Edits to detached actions are always
		// allowed.
		if ( isUsedByGroup() && !owner_.isEditable() ) {
			throw new IllegalStateException("changes not allowed when referenced");
		}
	}

	public boolean setProperty(String name, String value) {
		return false;
	}

	protected void validityCheck() {
		if ( !isValid() ) {
			String errMsg = " Action [%s] in DynamicGroup [%s] not valid";
			throw new IllegalStateException(String.format(errMsg, getClass().getSimpleName(), owner_.getIdentity()));
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	//
	//	Static Methods - allow specific subclasses to invoke base class behavior
	//			of otherwise overriden methods.
	//
	///////////////////////////////////////////////////////////////////////////////

	protected static void addDependencies(EmptyAction action) {
		action.addDependencies();
	}

	protected static void removeDependencies(EmptyAction action) {
		action.removeDependencies();
	}

	/**
	 * This will fail if the assigned child already has a parent.
	 * This will cause any cycles to be trapped as well.
	 */
	protected static void setParent(EmptyAction expr, EmptyAction parent) {
		// A null parent detaches unconditionally. Re-attaching to the same parent is allowed.
		if ( parent != null ) {
			if ( expr.parentAction_ != null && expr.parentAction_ != parent ) {
				throw new IllegalArgumentException("Action is in use");
			}
			// Walks from parent up its ancestors and throws if expr is parent or already above it,
			// because attaching it would close a loop.
			EmptyAction ea = parent;
			do {
				if ( ea == expr ) {
					throw new IllegalArgumentException("Action creates circular dependency");
				}
				ea = ea.parentAction_;
			} while ( ea != null );
		}
		expr.parentAction_ = parent;
	}

	//////////////////////////////////////////////////////////////////
	//
	//	Iterator class
	//
	///////////////////////////////////////////////////////////////////

	protected static class ExprIterator implements Iterator<AssetValue> {
		Iterator<Map.Entry<Asset, Double>> it_;

		ExprIterator(EmptyAction expr) {
			// Iterates the live map, not a copy, so the action must not be rebuilt or cleared
			// during iteration.
			it_ = expr.numericCompositionMap_.entrySet().iterator();
		}

		@Override
		public boolean hasNext() {
			return it_.hasNext();
		}

		@Override
		public AssetValue next() {
			Map.Entry<Asset, Double> me = it_.next();
			return new AssetValue(me.getKey(), me.getValue());
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Remove is not allowed");
		}
	}


	/*
	 * @see com.bravivex.portfolioprecision.IAssetComposition#getCompositionSum()
	 */
	@Override
	public double getCompositionSum() {
		// In the base class this empties the map, so the sum is 0. The map is not cleared
		// afterwards.
		buildExpression();

		double sum = 0;
		for (Asset a : getAssets()) {
			sum += getComposition(a);
		}

		return sum;
	}

	/*
	 * @see com.bravivex.portfolioprecision.IAssetComposition#containsAsset(com.bravivex.portfolioprecision.Asset)
	 */
	@Override
	public boolean containsAsset(Asset a) {
		return numericCompositionMap_.containsKey(a);
	}

	/*
	 * @see com.bravivex.portfolioprecision.IAssetComposition#containsAssets(java.util.Set)
	 */
	@Override
	public boolean containsAssets(Set<Asset> c) {
		return numericCompositionMap_.keySet().containsAll(c);
	}

	/*
	 * @see com.bravivex.portfolioprecision.IAssetComposition#getAssetCount()
	 */
	@Override
	public int getAssetCount() {
		return numericCompositionMap_.size();
	}


	/*
	 * @see com.bravivex.portfolioprecision.IAssetComposition#containsCompositeAssets()
	 */
	@Override
	public boolean containsCompositeAssets() {
		for(Asset a : numericCompositionMap_.keySet()) {
			if ( a instanceof CompositeAsset ) {
				return true;
			}
		}
		return false;
	}


	/*
	 * @see com.bravivex.portfolioprecision.IAssetComposition#getUnit()
	 */
	@Override
	public Unit getUnit() {
		// Always throws. The unit belongs to the owning group.
		throw new UnsupportedOperationException("An EmptyAction cannot have a Unit");
	}

	//////////////////////////////////////////////////////////////////
	//
	//	Copy methods
	//
	///////////////////////////////////////////////////////////////////

	public EmptyAction makeCopy(DynamicGroup copyOwner, EmptyAction copyParent) {
		// The base copy carries only parent and properties. Compositions are recomputed, not
		// copied.
		EmptyAction newAction = new EmptyAction(copyOwner);
		initCopy(newAction, copyParent);
		return newAction;
	}

	/**
	 * sub class copy properties and parent.
	 *
	 * @param copy
	 * @param copyParent
	 */
	protected void initCopy(EmptyAction copy, EmptyAction copyParent) {
		// The parent is set first, so an "in use" copyParent throws before any property is copied.
		setParent(copy, copyParent);
		for(Map.Entry<String,String> entry : getProperties().entrySet()) {
			copy.setProperty(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public LinkedHashSet<ReferencedElement> getReferencedElements() {
		// A new empty set on each call.
		return Sets.newLinkedHashSet();
	}
}
