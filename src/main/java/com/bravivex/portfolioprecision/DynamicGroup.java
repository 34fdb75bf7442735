package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.actions.UnaryAction;
import com.bravivex.portfolioprecision.utils.CollectionUtils;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * DynamicGroup is a group that can change its asset composition by modifying its action recipe.
 *
 */
public class DynamicGroup extends Group implements ITextGroup {
	/**
	 * Dirty flag for lazy rebuilding. It starts false, so a new group is not rebuilt until
	 * updateElement or setUnit sets it.
	 */
	protected	boolean		modified_;
	EmptyAction	action_;
	/**
	 * True while a rebuild runs. It stops updateElement from re-marking the group, and stops
	 * buildElement from re-entering, when the rebuild's own calls reach them.
	 */
	private boolean suppressUpdating_;

	/**
	 * Numeric composition by symbol. Each numeric rebuild replaces it with a new object instead of
	 * clearing it.
	 */
	AssetSymbolGroup asg_;

	// for text groups only
	private	TextGroupWorker	worker_;
	private boolean isPartOfCombinedClassification = false;

	private CombinedClassification cc = null;

	public DynamicGroup(Workspace ws, Unit u) {
		this(ws, ws.getUniqueElementName(Workspace.ElementType.GROUP), null, null, u);
	}

	public DynamicGroup(Workspace ws, String id, String desc, Date date, Unit u) {
		super(ws, id, desc, date, u);

		asg_ = new AssetSymbolGroup();

		action_ = new EmptyAction(this);
		worker_ = new TextGroupWorker(this);

		setUpBasedOnUnitType();
	}

	/**
	 * Get the currently defined action for the DynamicGroup.
	 * Build element if not already built with the current action.
	 *
	 * @return recipe
	 */
	public EmptyAction getAction() {
		buildElement();

		return action_;
	}

	/*
	 * @see com.bravivex.portfolioprecision.Group#getAssetSymbolGroup()
	 */
	@Override
	AssetSymbolGroup getAssetSymbolGroup() {
		// The text path reads the worker directly and does not call buildElement here.
		if ( isText() ) {
			return getTextAssetSymbolGroup();
		}

		buildElement();

		return asg_;
	}

	/*
	 * @see com.bravivex.portfolioprecision.Group#getComposition(com.bravivex.portfolioprecision.Asset)
	 */
	@Override
	public double getComposition(Asset asset) {
		if ( isText() ) {
			return getNumericCompositionForTextGroup(asset);
		}

		buildElement();

		return asg_.get(asset.getAssetSymbol());
	}

	@Override
	public double getCompositionSum() {
		if ( isText() ) {
			return getTextCompositionSum();
		}

		buildElement();

		double sum = 0;
		for (Asset a : getAssets()) {
			sum += asg_.get(a.getAssetSymbol());
		}

		return sum;
	}

	/**
	 * Set action for dynamic group.  Since every group of type
	 * Unit.TEXT has its own member "worker_", setting the action
	 * on a text group results in the erasure of existing text compositions
	 * in that group.
	 *
	 * @param action
	 */
	public void setAction(EmptyAction action) {
		// All checks run before any state changes, so a rejected action leaves the previous action
		// and its dependencies in place.
		validityCheck();
		referenceCheck();

		// The action must have been created with this group as its owner.
		if (action.getDynamicGroup() != this) {
			throw new IllegalArgumentException("Action is not in same Dynamic Group");
		}
		action.validityCheck();

		// remove dependencies on referenced elements
		if ( action_ != null ) {
			action_.removeDependencies();
		}

		action.addDependencies();

		action_ = action;

		// setAction() invalidates the current benchmark
		// additionally, it must also change the text composition
		updateElement();
	}

	/*
	 * @see com.bravivex.portfolioprecision.Group#setComposition(com.bravivex.portfolioprecision.Asset, double)
	 */
	@Override
	final public void setComposition(Asset asset, double value) {
		// Compositions come only from the action, so direct per-asset edits are refused.
		throw new UnsupportedOperationException("can't set weight on individual asset");
	}

	@Override
	final public void removeComposition(Asset a) {
		throw new UnsupportedOperationException("can't remove individual asset");
	}

	/*
	 * @see com.bravivex.portfolioprecision.WorkspaceElement#updateElement()
	 */
	@Override
	protected void updateElement() {
		// This is skipped during a rebuild, so super.setComposition calls made by the rebuild do
		// not flag the group again.
		if ( !suppressUpdating_ ) {
			modified_ = true;
			super.updateElement();
		}
	}

	/*
	 * @see com.bravivex.portfolioprecision.WorkspaceElement#buildElement()
	 */
	@Override
	protected void buildElement() {
		Workspace ws = getWorkspace();
		boolean referenceCountOn = ws.isReferenceCountOn();
		// Reference counting is switched off during the build and then set back to its previous
		// value, not simply turned on.
		ws.setReferenceCountOn(false);

		if ( isText() ) {
			buildTextElement();
		}
		else {
			buildNumericElement();
		}

		ws.setReferenceCountOn(referenceCountOn);
	}

	/**
	 * build Numeric DynamicGroup
	 */
	private void buildNumericElement() {
		// modified_ is cleared before the build starts. A nested buildElement reached from the
		// action returns at once and sees the current contents.
		if ( modified_ && !suppressUpdating_ ) {
			modified_ = false;
			suppressUpdating_ = true;

			// clear composition
			super.clear();
			// A new instance is assigned, so a map already handed out by getAssetSymbolGroup keeps
			// its old contents.
			asg_ = new AssetSymbolGroup();

			if ( action_ != null ) {
				action_.buildExpression();

				for(Asset a : action_.getAssets()) {
					double d = action_.getComposition(a);
					asg_.put(a.getAssetSymbol(), d);
					super.setComposition(a, d);
				}

				// The action's map is emptied once its values have been copied into this group.
				action_.clearExpression();
			}

			suppressUpdating_ = false;
		}
	}

	/**
	 * build Text DynamicGroup
	 */
	@Override
	public void buildTextElement() {
		if ( modified_ && !suppressUpdating_ ) {
			modified_ = false;
			suppressUpdating_ = true;

			// clear previous text composition
			clear();

			if ( action_ != null ) {
				action_.buildExpression();

				// With a base EmptyAction the asset set is empty, so the UnaryAction cast is never
				// reached.
				for(Asset a : action_.getAssets()) {
					// update text composition
					String s = ((UnaryAction)action_).getTextComposition(a);

					// set text composition
					worker_.setComposition(a, s);

					// now, add the Asset to the parent Group
					addAssetWithoutBuildingElement(a);
				}

				action_.clearExpression();
			}

			suppressUpdating_ = false;
		}
	}

	/**
	 * Marks the group as modified so that it is rebuilt
	 */
	void setModified() {
		// Routed through updateElement, so it has no effect while a rebuild is in progress.
		updateElement();
	}

	/*
	 * @see com.bravivex.portfolioprecision.WorkspaceElement#destroy()
	 */
	@Override
	public void destroy() {
		// destroyCheck runs before anything is released, so a refused destroy leaves the
		// dependencies registered.
		destroyCheck();

		// remove dependencies on referenced elements
		if ( action_ != null ) {
			action_.removeDependencies();
		}

		worker_.destroy();
		super.destroy();
	}

	/**
	 * set up DynamicGroup based on unit type
	 */
	private void setUpBasedOnUnitType() {
		if ( isText() ) {
			setUpText();
		}
		else {
			setUpNumeric();
		}
	}

	private boolean isText() {
		return getUnit() == Unit.TEXT;
	}

	/**
	 * set up for Numeric DynamicGroup
	 */
	private void setUpNumeric() {
		diffSupported_ = false;
	}

	/**
	 * set up for Text DynamicGroup
	 */
	private void setUpText() {
		diffSupported_ = true;
	}

	@Override
	void clear() {
		super.clear();
		worker_.clear();
	}

	@Override
	final public String getTextComposition(Asset asset) {
		return worker_.getTextComposition(asset);
	}

	@Override
	final public void setComposition(Asset asset, String text) {
		worker_.setComposition(asset, text);
	}

	/*
	 * @see com.bravivex.portfolioprecision.Group#canBeBenchmark()
	 */
	@Override
	public boolean canBeBenchmark() {
		boolean result = false;

		if ( isText() ) {
			result = worker_.canBeBenchmark();
		}
		else {
			result = super.canBeBenchmark();
		}

		return result;
	}

	final public double getNumericCompositionForTextGroup(Asset asset) {
		return worker_.getComposition(asset);
	}

	AssetSymbolGroup getTextAssetSymbolGroup() {
		return worker_.getAssetSymbolGroup();
	}

	@Override
	final public void setComposition(Collection<AssetValue> assetValues) {
		worker_.setComposition(assetValues);
	}

	@Override
	final public void setComposition(AssetValue assetValue) {
		worker_.setComposition(assetValue);
	}

	public double getTextCompositionSum() {
		return worker_.getCompositionSum();
	}

	@Override
	AssetSymbolGroup getCurrencyAssetSymbolGroup(Group prices, double referenceSize) {
		return isText() ? worker_.getCurrencyAssetSymbolGroup(prices, referenceSize) : super.getCurrencyAssetSymbolGroup(prices, referenceSize);
	}

	@Override
	public Iterator<AssetValue> iterator() {
		return isText() ? worker_.iterator() : super.iterator();
	}

	@Override
	public Iterator<Map.Entry<Asset, String>> getTextGroupIterator() {
		buildElement();

		return worker_.getTextGroupIterator();
	}

	public void setSuperComposition(Asset asset, double value) {
		fireUpdated();
	}

	@Override
	public Map<Asset, String> getAssetCompositions() {
		return worker_.getAssetCompositions();
	}

	public double getTextCompositionWeight(Asset asset) {
		return 1.0;
	}

	@Override
	public void setUnit(Unit unit) {
		// Only a real change of unit forces a rebuild.
		if ( unit != getUnit() ) {
			modified_ = true;
		}
		super.setUnit(unit);
	}

	@Override
	@SuppressFBWarnings(value = { "CN_IDIOM_NO_SUPER_CALL" })
	public DynamicGroup clone() {
		// No Object.clone here. The factory gives subclasses their own type. The action is copied
		// with the new group as owner and no parent, and is installed through setAction so its
		// dependencies are registered. getAction rebuilds this group first.
		DynamicGroup newGroup = getCloneInstance(getCloneName());
		newGroup.setAction(this.getAction().makeCopy(newGroup, null));
		return newGroup;
	}

	/**
	 * Factory method allows sub-classing.
	 *
	 * @param cloneName
	 * @return new empty group with this group's properties
	 */
	protected DynamicGroup getCloneInstance(String cloneName) {
		return new DynamicGroup(this.getWorkspace(), cloneName, this.getDescription(), this.getDate(), this.getUnit());
	}

	/**
	 * Return any elements referenced by this DynamicGroup.
	 *
	 * @return set of elements referenced by action expression
	 */
	@Override
	public LinkedHashSet<ReferencedElement> getReferencedElements() {
		// getAction rebuilds the group before the references are read.
		return CollectionUtils.sanitizedLinkedHashSetOf(getAction().getReferencedElements());
	}

	public boolean isPartOfCombinedClassification() {
		return isPartOfCombinedClassification;
	}

	public void setIsPartOfCombinedClassification(
			boolean isPartOfCombinedClassification) {
		this.isPartOfCombinedClassification = isPartOfCombinedClassification;
	}

	CombinedClassification getParentCombinedClassification() {
		return this.cc;
	}

	void setParentCombinedClassification(CombinedClassification cc) {
		this.cc = cc;
	}
}
