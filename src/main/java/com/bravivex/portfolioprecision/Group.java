package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.utilities.naming.NameGenerator;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Base for asset groups with a unit. Subclasses supply the compositions and may fill the asset set
 * lazily through buildElement, which is why readers of the set call it first.
 */
public abstract class Group extends ReferencedElement implements IGroup, LeveledReferencedElement, Cloneable {
	private Unit unit = null;

	private SortedSet<Asset> assets;
	private int compositeAssetCount = 0;
    /**
     * Insertion-ordered, so properties come back in the order they were set.
     */
    private Map<GroupProperties.Property, Object> properties = Maps.newLinkedHashMap();
    private boolean diffDataEnabled_ = true;
    private String levelName_ = null;

    Group(Workspace ws, String id, String desc, Date date, Unit u) {
		super(ws, id, desc, date);
		unit = u;
		// Every group has a unit; null is rejected here and again in setUnit.
		if (unit == null)
			throw new IllegalArgumentException("unit must not be null");
		assets = new TreeSet<Asset>();
		ws.addWorkspaceElement(this);
	}

	Group(Workspace ws, String id, String desc, Date date, Unit u, Set<Asset> a) {
		super(ws, id, desc, date);
		unit = u;
		if (unit == null)
			throw new IllegalArgumentException("unit must not be null");
		// The given assets are copied into a new sorted set, so later changes to the caller's set
		// don't affect this group.
		assets = new TreeSet<Asset>(a);
		for (Asset asset : assets) {
			if (asset instanceof CompositeAsset) {
				compositeAssetCount++;
			}
		}
		ws.addWorkspaceElement(this);
	}

	@Override
	public boolean canBeBenchmark() {
	    validityCheck();
	    return getUnit() == Unit.CURRENCY || getUnit() == Unit.SHARES;
	}

	@Override
	abstract public double getComposition(Asset asset);

	/**
	 * Returns the assets in this group.
	 */
	@Override
	public final SortedSet<Asset> getAssets() {
		validityCheck();
		// A dynamic group inside a combined classification takes its assets from the parent's leaf
		// map and returns a fresh copy. Its own set and buildElement are used only when the parent
		// has no entry for it.
		if(this instanceof DynamicGroup && ((DynamicGroup)this).isPartOfCombinedClassification()) {
			DynamicGroup dynGp = (DynamicGroup)this;
			CombinedClassification ccParent = dynGp.getParentCombinedClassification();
			Set<Asset> assets = ccParent.getLeafNodeAssets().get(dynGp);
			if(assets != null)
				return Collections.unmodifiableSortedSet(new TreeSet<Asset>(assets));
		}
	    buildElement();
		return Collections.unmodifiableSortedSet(assets);
	}

	@Override
	public final int getAssetCount() {
		validityCheck();
	    buildElement();
		return assets.size();
	}

	/**
	 * A method useful for internal calculation support only.
	 */
	abstract AssetSymbolGroup getAssetSymbolGroup();

	/**
	 * CURRENCY groups come back as a copy with weight 1.0. SHARES groups are converted with prices
	 * from the given PRICE group. Every other unit is rejected.
	 */
	AssetSymbolGroup getCurrencyAssetSymbolGroup(Group prices, double referenceSize) {
	    buildElement();
		if(getUnit() == Unit.CURRENCY) {
			AssetSymbolGroup asg = new AssetSymbolGroup();
			asg.addTo(getAssetSymbolGroup(), 1.0);
			return asg;
		}
		else if(getUnit() != Unit.SHARES)
			throw new IllegalArgumentException("Can't convert SimpleGroup with unit " + getUnit() + " to currency");

		if (prices == null || prices.getUnit() != Unit.PRICE)
			throw new IllegalArgumentException("Invalid price group argument");
		AssetSymbolGroup asgNew = new AssetSymbolGroup();
		AssetSymbolGroup.Iterator iterator = getAssetSymbolGroup().iterator();
		AssetSymbolGroup.Iterator iterator1 = prices.getAssetSymbolGroup().iterator();

		// merge the two symbol-ordered sequences, multiplying shares by prices for matching symbols
		boolean mv1 = true;
		boolean mv2 = true;

		AssetSymbolGroup.Entry av1 = null;
		AssetSymbolGroup.Entry av2 = null;

		// Both sequences must be in ascending symbol ID order. A true flag means take the next
		// entry from that side, so the side with the smaller ID advances alone. Symbols found in
		// only one group are dropped, so an asset without a price gets no entry rather than zero.
		// Example: shares {A:10, C:5} and prices {A:2, B:3, C:4} give {A:20, C:20}.
		while((iterator.hasNext() || !mv1) && (iterator1.hasNext() || !mv2)) {
			if(mv1)
				av1 = iterator.next();
			if(mv2)
				av2 = iterator1.next();
			int compare = av1.symbol.getID().compareTo(av2.symbol.getID());
			if(compare < 0) {
				mv1 = true;
				mv2 = false;
			}
			else if(compare > 0) {
				mv1 = false;
				mv2 = true;
			}
			else {
				asgNew.put(av1.symbol, av1.weight * av2.weight);
				mv1 = true;
				mv2 = true;
			}
		}
		return asgNew;
	}

	@Override
	public void setUnit(Unit unit) {
	    validityCheck();
		referenceCheck();
		// The unit can't change while other elements reference this group.
		if(getReferenceCount() > 0)
			throw new IllegalArgumentException("unit can not be changed");
		if (unit == null)
			throw new IllegalArgumentException("unit must not be null");
		this.unit = unit;
        setProviderActive(false);
	}

	@Override
	public void setComposition(AssetValue assetValue) {
	    validityCheck();
		setComposition(assetValue.getAsset(), assetValue.getValue());
	}

	@Override
	public void removeComposition(Asset a) {
	    validityCheck();
	    editableValuesCheck();
		if (a.getWorkspace() != getWorkspace()) {
			throw new IllegalArgumentException("asset not in same workspace " + a.getIdentity());
		}
		// The count changes only when the asset was actually present, so compositeAssetCount keeps
		// matching the composite assets in the set.
		if (assets.remove(a)) {
			if (a instanceof CompositeAsset) {
				compositeAssetCount--;
			}
			if (getWorkspace().getLogger().isDebugEnabled())
				getWorkspace().getLogger().debug("remove composition in Group " + getIdentity() + " for asset " + a.getIdentity());
			if (!isDiffSupported()) {
				setProviderActive(false);
			}
		}
	}

	@Override
	public void setComposition(Asset asset, double value) {
	    validityCheck();
	    editableValuesCheck();
		if (asset.getWorkspace() != getWorkspace()) {
			throw new IllegalArgumentException("asset not in same workspace " + asset.getIdentity());
		}
		// Composite assets are refused when this group is itself the composition group of some
		// composite asset in the workspace.
		if ((asset instanceof CompositeAsset) && isAssetCompositionGroup(asset)) {
			throw new IllegalArgumentException("can't add composite asset in this group");
		}
		// Only PRICE groups reject negative values; zero is accepted.
		if(unit == Unit.PRICE && value < 0) {
			throw new IllegalArgumentException("price value must be positive");
		}
		// add returns false for a repeated asset, so a composite asset is counted once however
		// often its value is set.
		if (assets.add(asset)) {
			if (asset instanceof CompositeAsset) {
				compositeAssetCount++;
			}
		}
		if (getWorkspace().getLogger().isDebugEnabled()) {
			getWorkspace().getLogger().debug("set composition in Group " + getIdentity() + " for asset " + asset.getIdentity() + " to value " + value);
		}
		if (!isDiffSupported()) {
			setProviderActive(false);
		}
	}

	/**
	 * True when any composite asset in the workspace uses this group as its composition group.
	 */
	protected boolean isAssetCompositionGroup(Asset asset) {
		for(CompositeAsset ca : getWorkspace().getCompositeAssets()) {
			if(ca.getAssetCompositionGroup() == this) {
				return true;
			}
		}

		return false;
	}

	@Override
    protected boolean isDiffDataEnabled() {
        // Diff data is used only while both this group and the base element allow it.
        return diffDataEnabled_ && super.isDiffDataEnabled();
    }

    @Override
    public void disableDiffDataSupport() {
        diffDataEnabled_ = false;
    }

    @Override
    public void restoreDiffDataSupport() {
        diffDataEnabled_ = true;
    }

	/**
	 * Empties the set together with its composite count and switches the provider off.
	 */
	void clear() {
		assets.clear();
		compositeAssetCount = 0;
		setProviderActive(false);
	}

	@Override
	public Unit getUnit() {
	    validityCheck();
		return unit;
	}

	@Override
	public String toString() {
	    validityCheck();
		return getWorkspace().toString() + ":Group:" + getIdentity();
	}

	@Override
	public boolean containsCompositeAssets() {
	    validityCheck();
	    // Built first so the count covers lazily loaded assets.
	    buildElement();
		return (compositeAssetCount > 0);
	}

	@Override
	abstract public double getCompositionSum();

	@Override
	public void destroy() {
        validityCheck();
		super.destroy();
	}

	@Override
	public boolean containsAsset(Asset a) {
	    validityCheck();
	    buildElement();
	    return assets.contains(a);
	}

	@Override
	public boolean containsAssets(Set<Asset> c) {
	    validityCheck();
	    buildElement();
	    return assets.containsAll(c);
	}

    /**
     * Creates an iterator for the AssetValue objects in this group.
     * An iterator for a group using a Text unit is not allowed and throws
     * an Illegal State Exception.
     */
	@Override
	public Iterator<AssetValue> iterator() {
	    buildElement();
		return new GroupIterator(this);
	}

	/**
	 * Iterates over the individual asset-value pairs in this group.
	 */
	class GroupIterator implements Iterator<AssetValue> {
		java.util.Iterator<Asset> it_;

		GroupIterator(Group g) {
		    // TEXT groups are refused when the iterator is created, before any element is read.
		    if(isTextUnitGroup(g)) {
		        throw new IllegalStateException(ErrorMessageHandler.getCompositionCannotBeTextGroupError(g));
		    }
			// Goes through getAssets, so the combined-classification path applies here too.
			it_ = g.getAssets().iterator();
		}
		@Override
		public boolean hasNext() {
			return it_.hasNext();
		}
		@Override
		public AssetValue next() {
			Asset a = it_.next();
			return new AssetValue(a, Group.this.getComposition(a));
		}
		/**
		 * Overwrites and returns the AssetValue passed in instead of allocating a new one.
		 */
		AssetValue next(AssetValue av) {
			Asset a = it_.next();
			av.setAsset(a);
			av.setValue(Group.this.getComposition(a));
			return av;
		}
		@Override
		public void remove() {
			throw new java.lang.UnsupportedOperationException("Remove is not allowed");
		}
	}

	/**
	 * Creates a non-taxable holdings with this group's assets and their corresponding compositions.
	 *
	 * This method works if this group has unit SHARES or NUMBER.
	 *
	 * @throws UnsupportedOperationException if this group is not unit SHARES or NUMBER.
	 * @return the holdings
	 */
	@Override
	public Holdings getAsHoldings() {
	    validityCheck();
	    buildElement();

		if(unit == Unit.SHARES || unit == Unit.NUMBER) {
			Set<AssetValue> holdings = new HashSet<AssetValue>();
			Iterables.addAll(holdings, this);
			return new NontaxableHoldings(holdings);
		}
		throw new UnsupportedOperationException("method not supported if unit is " + unit.toString());
	}

	/**
	 * Creates a non-taxable holdings with this group's assets and their corresponding compositions,
	 * using the default price group of the workspace.
	 *
	 * @throws IllegalArgumentException if the workspace has no default price group.
	 * @param refValue reference holdings size, used if the unit is PERCENT.
	 * @return the holdings
	 */
	@Override
	public Holdings getAsHoldings(double refValue) {
	    validityCheck();
	    buildElement();
	    if (getWorkspace().getDefaultPriceGroup() == null)
	        throw new IllegalArgumentException("Default price group is not specified.");
        return getAsHoldings(refValue, getWorkspace().getDefaultPriceGroup());
	}


	/**
	 * Creates a non-taxable holdings with this group's assets and their corresponding compositions.
	 *
	 * This method works if this group has unit SHARES or NUMBER, CURRENCY, or PERCENT.
	 * The priceGroup is required for the CURRENCY and PERCENT units and
	 * is ignored if the unit is SHARES or NUMBER.
	 *
	 * @throws UnsupportedOperationException if this group is not unit CURRENCY, SHARES, NUMBER or PERCENT.
	 * @param refValue reference holdings size, used if the unit is PERCENT.
	 * @param priceGroup the price group to look up prices from.
	 * @return the holdings
	 */
	@Override
	public Holdings getAsHoldings(double refValue, Group priceGroup) {
		// The price group is checked before this group. A TEXT price group therefore gets its own
		// message rather than the generic unit error.
		Preconditions.checkNotNull(priceGroup, "Price Group cannot be null");
        if (isTextUnitGroup(priceGroup)) {
            throw new IllegalStateException(ErrorMessageHandler.getPricesCannotBeTextGroupError(priceGroup));
        }

	    validityCheck();
	    buildElement();
		if(priceGroup.getUnit() != Unit.PRICE)
			throw new IllegalArgumentException("group parameter must have unit PRICE");

		Set<AssetValue> holdings = new HashSet<AssetValue>();

		if(unit == Unit.SHARES || unit == Unit.NUMBER) {
		    Iterables.addAll(holdings, this);
			return new NontaxableHoldings(holdings);
		}
		else if (unit == Unit.PERCENT) {
			// PERCENT values are scaled so they add up to refValue, then divided by price.
			// Example: A 30 and B 70 with refValue 1000 give sum 100 and factor 10; A at price 20
			// becomes 30 * 10 / 20 = 15 shares.
			if(refValue < 0 || Unit.isZero(refValue))
				throw new IllegalArgumentException("invalid reference value: " + refValue);
			double sum = 0;
			for(AssetValue av : this)
				sum += av.getValue();
			double factor = refValue / sum;
			for(AssetValue av : this) {
				double price = priceGroup.getComposition(av.getAsset());
				// Near-zero prices are rejected before dividing, since they would give enormous or
				// infinite share counts.
				if(Unit.isTinyHolding(price))
					throw new IllegalArgumentException("invalid price of Asset " + av.getAsset().getIdentity());
				holdings.add(new AssetValue(av.getAsset(), av.getValue() * factor / price));
			}
			return new NontaxableHoldings(holdings);
		}
		else if (unit == Unit.CURRENCY) {
			for(AssetValue av : this) {
				double price = priceGroup.getComposition(av.getAsset());
				if(Unit.isTinyHolding(price))
					throw new IllegalArgumentException("invalid price of Asset " + av.getAsset().getIdentity());
				// CURRENCY value divided by price gives shares: 500 at price 25 is 20.
				holdings.add(new AssetValue(av.getAsset(), av.getValue() / price));
			}
			return new NontaxableHoldings(holdings);
		}

		throw new UnsupportedOperationException("method not supported if unit is " + unit.toString());
	}

    /**
     * This method allows users to generate composite assets from a benchmark group.  The
     * composite asset will be added to the price group passed in and to all applicable
     * maps held in the workspace.
     * @param assetId the identity to give to the composite asset
     * @param assetDesc an optional description for the asset, may be null
     * @param price the price group to add the composite asset to
     * @param adjType the adjustment type of the composite asset
     * @param scaleValue the scale factor or sum to value
     * @param assetPrice the value/price for the composite asset
     * @return the composite asset
     */
    @Override
    public CompositeAsset getAsCompositeAsset(String assetId, String assetDesc, Group price, CompositeAsset.AdjustmentType adjType, double scaleValue, double assetPrice) {
        if (assetId == null || assetId.equals("")) {
            throw new IllegalArgumentException("missing asset identity");
        }
        if (price == null) {
            throw new IllegalArgumentException("missing price group");
        }
        if(!price.isValuesEditable()) {
            throw new IllegalStateException("Unable to add assets to the price group " + price.getIdentity()
                                            + ".  The price group is not editable.");
        }

        // SUM_TO and SCALE_BY need a non-zero scale value.
        if((adjType == CompositeAsset.AdjustmentType.SUM_TO || adjType == CompositeAsset.AdjustmentType.SCALE_BY) &&
        		scaleValue == 0.) {
        	throw new IllegalArgumentException("scale value cannot be zero for the selected adjustment type.");
        }

        CompositeAsset compAsset;

        try {
            compAsset = new CompositeAsset(getWorkspace(), assetId, assetDesc, this, price, scaleValue, adjType, true);
            compAsset.setDoNotAllowAdjustmentChange(false);
        }
        catch (IllegalArgumentException iae) {
            // Rethrown with the benchmark identity added in front of the original message.
            throw new IllegalArgumentException("Error creating Composite Asset from Benchmark " + getIdentity() + ". " + iae.getMessage());
        }

        // suspend the provider's external reference while the asset's price is set, then restore it
        if(price.getProvider() != null) {
            boolean refActive = price.getProvider().getExternalReference().isReferenceActive();
            price.getProvider().getExternalReference().setReferenceActive(false);
            try {
                price.setComposition(compAsset, assetPrice);
            }
            finally {
                // The previous reference state is restored rather than forced on.
                price.getProvider().getExternalReference().setReferenceActive(refActive);
            }
        }
        else {
            price.setComposition(compAsset, assetPrice);
        }
        // Added to the workspace maps only after its price is in place.
        compAsset.addToAllMaps();
        return compAsset;
    }

	// package methods to control asset set changes
	void addAsset(Asset a) {
        buildElement();
		if (assets.add(a) && a instanceof CompositeAsset) {
			compositeAssetCount++;
		}
	}

	void removeAsset(Asset a) {
        buildElement();
		if (assets.remove(a) && a instanceof CompositeAsset) {
			compositeAssetCount--;
		}
	}

	/**
	 * Unlike addAsset, this skips buildElement. It can therefore be used while a build is in
	 * progress without re-entering it.
	 */
	protected void addAssetWithoutBuildingElement(Asset a) {
	    if (assets.add(a) && a instanceof CompositeAsset) {
	        compositeAssetCount++;
	    }
	}

    @Override
    public void setIdentity(String id) {
        validityCheck();
        super.setIdentity(id);
    }

    protected void buildElement() {
        // Overriding this allows lazy building for groups
    }

    public static boolean isTextUnitGroup(Object obj) {
        return (obj instanceof Group) && (((Group)obj).getUnit() == Unit.TEXT);
    }

    @Override
    public Group clone() {
        // The copy is always a SimpleGroup, whatever this group's subclass. Compositions go
        // through setComposition, so its checks apply to each asset.
        Group newGroup = new SimpleGroup(getWorkspace(), getCloneName(), getDescription(), getDate(), getUnit());
        copyCompositions(newGroup);
        return newGroup;
    }

    protected void copyCompositions(Group to) {
        for(Asset asset : getAssets()) {
            to.setComposition(asset, getComposition(asset));
        }
    }

    protected String getCloneName() {
        String name = getIdentity();
        // A name already starting with "Copy of " isn't prefixed again, and "Bench" becomes "Copy
        // of Bench". Further candidates come from NameGenerator until one is unused among groups.
        if(!name.startsWith("Copy of ")) {
            name = "Copy of " + name;
        }
        NameGenerator nm = new NameGenerator(name);
        while(!getWorkspace().isUniqueIdentifier(Workspace.ElementType.GROUP, name)) {
            name = nm.getNextName();
        }
        return name;
    }

    /**
     * This method generates a benchmark group (in percent) from a (percent, currency, or share) benchmark group
     * @param g2 the group to convert from
     * @param priceGroup the price group to use for share to percent conversion
     * @return the benchmark group scaled to sum to one
     */
    public AssetSymbolGroup getPercentGroup(Group g2, Group priceGroup) {
        // The result is built from g2 and priceGroup; this group supplies only the identity in the
        // error message.
        Unit u = g2.getUnit();
        AssetSymbolGroup ret;

        if(u == Unit.CURRENCY || u == Unit.PERCENT) {
            // we have cash value
            ret = new AssetSymbolGroup();
            AssetSymbolGroup.Iterator iterator = g2.getAssetSymbolGroup().iterator();

            while(iterator.hasNext()) {
                AssetSymbolGroup.Entry av = iterator.next();
                ret.put(av.symbol, av.weight);
            }
        }
        else if(u == Unit.SHARES) {
            // we have share value, convert to cash value
            ret = new AssetSymbolGroup();
            AssetSymbolGroup prices = priceGroup.getAssetSymbolGroup();
            AssetSymbolGroup.Iterator iterator = g2.getAssetSymbolGroup().iterator();

            while(iterator.hasNext()) {
                AssetSymbolGroup.Entry av = iterator.next();
                // Shares times price gives cash value. For example, A 10 shares at 2 and B 30 at 1
                // give 20 and 30, which scale to 0.4 and 0.6.
                double value = av.weight * prices.get(av.symbol);
                ret.put(av.symbol, value);
            }
        }
        else {
            throw new IllegalArgumentException("Can't convert SimpleGroup with unit " + u + " to currency");
        }

        // scale to 100%
        AssetSymbolGroup.Iterator iterator = ret.iterator();
        double sum = 0;
        while (iterator.hasNext()) {
            AssetSymbolGroup.Entry entry = iterator.next();
            sum += entry.weight;
        }
        // A sum within 1e-6 of zero is rejected before scaling to one.
        com.google.common.base.Preconditions.checkArgument(Math.abs(sum) > 1e-6, String.format("Can not scale the benchmark %s as the sum of the constituents is zero", getIdentity()));
        ret.scaleTo(1.0);

        return ret;
    }

    protected void setProperty(GroupProperties.Property key, Object o) {
        // Null values are skipped, so setProperties leaves such keys absent.
        if(o != null) {
            properties.put(key, o);
        }
    }

    public GroupProperties getProperties() {
        validityCheck();
        // Returns a copy; changes to it don't reach this group until passed to setProperties.
        return new GroupProperties(properties);
    }

    /**
     * Replaces the current set of properties with the properties found in the GroupProperties object.
     *
     * @param gp the properties to set
     */
    public void setProperties(GroupProperties gp) {
        validityCheck();
        referenceCheck();
        // Existing properties are dropped before the new ones are copied in, so keys missing from
        // gp are removed.
        clearProperties();
        for(GroupProperties.Property p : gp.getPropertyKeys()) {
            setProperty(p, gp.getProperty(p));
        }
    }

    protected void clearProperties() {
        properties.clear();
    }

    @Override
    public String getLevelName() {
        return levelName_;
    }

    @Override
    public void setLevelName(String levelName) {
        levelName_ = levelName;
    }
}
