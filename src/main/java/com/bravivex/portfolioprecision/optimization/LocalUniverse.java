package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.ActionSet;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.IReferencingElement;
import com.bravivex.portfolioprecision.InternalRef;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.SelectionSet;
import com.bravivex.portfolioprecision.UniqueAssetCollection;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.utils.CollectionUtils;
import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class represents the Strategy's definition of universes of assets. These universes
 * of assets are resolved against a RebalancingBase object, which supplies the
 * rebalancing-specific groups, metagroups and account.
 */
public class LocalUniverse implements
                           SelectionSet,
                           IReferencingElement {

	/**
	 * Constructs a LocalUniverse object scoped by the
	 * specified strategy and attaches it to that strategy.
	 *
	 * @param st the Strategy object
	 */
	LocalUniverse(Strategy st)
	{
		// The strategy scopes every workspace check and receives every reference this universe
		// adds.
		strategy_ = st;
		st.setLocalUniverse(this);
	}

	/**
	 * Checks that the specified workspace is the workspace
	 * of the attached Strategy.
	 *
	 * @param ws the specified workspace
	 *
	 * @throws IllegalArgumentException If the strategy doesn't have the same workspace.
	 */
	private void workspaceCheck(Workspace ws)
	{
		// Workspaces are compared by identity, not equality.
		if(strategy_.getWorkspace() != ws)
			throw new IllegalArgumentException("Workspace must be the same as in strategy");
	}

	/**
	 * Checks the validity and workspace equality
	 * of the given input element.
	 *
	 * @param we the specified workspace element
	 *
	 * @throws IllegalArgumentException If the given element is invalid or
	 * if it belongs to a different workspace than the strategy.
	 */
	private void workspaceElementCheck(WorkspaceElement we)
	{
		// Validity is checked before the workspace, so an invalid element fails with the validity
		// message even if it also belongs to another workspace.
		if(!we.isValid())
			throw new IllegalArgumentException("WorkspaceElement invalid");
		workspaceCheck(we.getWorkspace());
	}

	/**
	 * Adds the asset to include in the strategy local universe.
	 *
	 * @param a the specified asset
	 *
	 * @throws IllegalArgumentException If the input is invalid.
	 * @throws IllegalArgumentException If the specified asset
	 * belongs to another workspace.
	 */
	@Override
	public void includeAsset(Asset a)
	{
		includeExcludeAsset(a, ActionSet.INCLUDE);
	}

	/**
	 * Adds the asset to exclude from the strategy local universe.
	 *
	 * @param a the specified asset
	 *
	 * @throws IllegalArgumentException If the input is invalid.
	 * @throws IllegalArgumentException If the specified asset
	 * belongs to another workspace.
	 */
	@Override
	public void excludeAsset(Asset a)
	{
		includeExcludeAsset(a, ActionSet.EXCLUDE);
	}

	/**
	 * Adds the given workspace asset to the current strategy local universe.
	 *
	 * @param a		workspace asset to add
	 * @param action	include or exclude
	 *
	 * @throws IllegalArgumentException if the input is invalid, or if the specified
	 * asset belongs to another workspace.
	 */
	private
	void includeExcludeAsset(Asset a, Object action)
	{
		// Assets go through the strategy and element checks, but they are not registered as
		// strategy references here.
		strategy_.validityCheck();
		strategy_.referenceCheck();
		workspaceElementCheck(a);
		entries_.add(new ActionSet.Entry(a, action));
	}

	/**
	 * Adds the group to include in the strategy local universe.
	 * <p>
	 * Note that this method cannot accept text-unit {@code Group} objects.
	 *
	 * @param g the specified group
	 *
	 * @throws IllegalStateException If the specified group is a text-unit group.
	 * @throws IllegalArgumentException If the specified group is invalid, points
	 * to another workspace or is an unsupported internal group.
	 */
	@Override
	public void includeGroup(Group g)
	{
		includeExcludeGroup(g, ActionSet.INCLUDE);
	}

	/**
	 * Adds the group to exclude from the strategy local universe.
	 *
	 * <p>
	 * Note that this method cannot accept text-unit {@code Group} objects.
	 *
	 * @param g the specified group
	 *
	 * @throws IllegalStateException If the specified group is a text-unit group.
	 * @throws IllegalArgumentException If the specified group is invalid, points
	 * to another workspace or is an unsupported internal group.
	 */
	@Override
	public void excludeGroup(Group g)
	{
		includeExcludeGroup(g, ActionSet.EXCLUDE);
	}

	/**
	 * Adds the given workspace group to the current strategy local universe.
	 *
	 * @param g		group to add
	 * @param action	include or exclude
	 *
	 * @throws IllegalStateException if the group is a text-unit group
	 * @throws IllegalArgumentException if the input is invalid, if the specified
	 * group points to another workspace, or if it is an unsupported internal group.
	 */
	private
	void includeExcludeGroup(Group g, Object action)
	{
		// The text-unit test runs before the strategy validity checks, so a text-unit group always
		// raises IllegalStateException. The message depends on whether the action is include or
		// exclude.
		if(Group.isTextUnitGroup(g)) {
			// The entry is built only to pick the error message matching the action.
			ActionSet.Entry ae = new ActionSet.Entry(g, action);
			if(ae != null && ae.isInclude())
				throw new IllegalStateException(
					ErrorMessageHandler.getIncludeCannotBeTextGroupError(g)
				);
			throw new IllegalStateException(
				ErrorMessageHandler.getExcludeCannotBeTextGroupError(g)
			);
		}

		strategy_.validityCheck();
		strategy_.referenceCheck();

		// Only the five rebalancing groups below are accepted as internal groups. Each one sets
		// the flag that later makes checkReferences demand the matching member of the rebalancing
		// object.
		if(g instanceof InternalRef) {
			final Workspace ws = strategy_.getWorkspace();
			if(g == ws.getRebalancingAlphaGroup())
				rebAlphasReferenced_ = true;
			else if(g == ws.getRebalancingBetaGroup())
				rebBetasReferenced_ = true;
			else if(g == ws.getRebalancingBenchmark())
				rebBenchmarkReferenced_ = true;
			else if(g == ws.getRebalancingPriceGroup())
				rebPricesReferenced_ = true;
			else if(g == ws.getRebalancingRoundLotGroup())
				rebLotsReferenced_ = true;
			else
				throw new IllegalArgumentException("can't include/exclude group " + g.getIdentity());
		}

		workspaceElementCheck(g);
		// The reference is registered in the strategy before the entry is stored. removeReferences
		// walks the same entries to release it again.
		strategy_.addReference(g);
		entries_.add(new ActionSet.Entry(g, action));
	}

	/**
	 * Includes the assets of the specified workspace asset-set
	 * in the local universe in the Strategy scope.
	 *
	 * @param as the specified asset-set
	 *
	 * @throws IllegalArgumentException If an internal set other than the account
	 * sets is given.
	 * @throws IllegalArgumentException If the specified AssetSet is invalid or not owned
	 * by the same workspace as the strategy.
	 */
	@Override
	public void includeAssetSet(AssetSet as)
	{
		includeExcludeAssetSet(as, ActionSet.INCLUDE);
	}

	/**
	 * Remove the assets included in the specified asset-set
	 * from the local strategy universe.
	 *
	 * @param as the specified asset-set
	 *
	 * @throws IllegalArgumentException If an internal set other than the account
	 * sets is given.
	 * @throws IllegalArgumentException If the specified AssetSet is invalid or not owned
	 * by the same workspace as the strategy.
	 */
	@Override
	public void excludeAssetSet(AssetSet as)
	{
		includeExcludeAssetSet(as, ActionSet.EXCLUDE);
	}

	/**
	 * Adds the specified workspace asset-set to the current universe in the Strategy scope.
	 *
	 * <p>Will also mark the account as referenced when one of the internal
	 * account sets is given.
	 *
	 * @param as		asset-set to add
	 * @param action	include or exclude
	 *
	 * @throws IllegalArgumentException if an unsupported internal set is given
	 * @throws IllegalArgumentException if the input is invalid or from another workspace
	 */
	private
	void includeExcludeAssetSet(AssetSet as, Object action)
	{
		strategy_.validityCheck();
		strategy_.referenceCheck();

		// All four internal account sets share the single account flag, because each of them is
		// resolved from the rebalancing account.
		if(as instanceof InternalRef) {
			if(as == strategy_.getWorkspace().getAccountSet() ||
			   as == strategy_.getWorkspace().getAccountLongSet() ||
			   as == strategy_.getWorkspace().getAccountShortSet() ||
			   as == strategy_.getWorkspace().getMasterMinusAccountSet())
			{
				accountReferenced_ = true;
			} else {
				throw new IllegalArgumentException("can't include/exclude set " + as.getIdentity());
			}
		}

		workspaceElementCheck(as);
		strategy_.addReference(as);
		entries_.add(new ActionSet.Entry(as, action));
	}

	/**
	 * Adds a metagroup to the local Strategy universe.
	 *
	 * @param mg		metagroup to add
	 *
	 * @throws IllegalArgumentException	If the metagroup is invalid, belongs to
	 * another workspace, or is an unsupported internal metagroup.
	 */
	@Override
	public void includeMetagroup(Metagroup mg)
	{
		includeExcludeMetagroup(mg, ActionSet.INCLUDE);
	}

	/**
	 * Excludes a metagroup from the local Strategy universe.
	 *
	 * @param mg		metagroup to exclude
	 *
	 * @throws IllegalArgumentException	If the metagroup is invalid, belongs to
	 * another workspace, or is an unsupported internal metagroup.
	 */
	@Override
	public void excludeMetagroup(Metagroup mg)
	{
		includeExcludeMetagroup(mg, ActionSet.EXCLUDE);
	}

	/**
	 * Adds the given workspace metagroup to the current strategy local universe.
	 *
	 * <p>Will also manage the reference status of internal
	 * rebalancing metagroups.
	 *
	 * @param mg		metagroup to add
	 * @param action	include or exclude
	 *
	 * @throws IllegalArgumentException if the input is invalid, from another workspace,
	 * or an unsupported internal metagroup.
	 */
	private
	void includeExcludeMetagroup(Metagroup mg, Object action)
	{
		strategy_.validityCheck();
		strategy_.referenceCheck();

		// Only the seven rebalancing risk-model metagroups are accepted as internal metagroups.
		// Any other internal metagroup is rejected before a reference or entry is added.
		if(mg instanceof InternalRef) {
			final Workspace ws = strategy_.getWorkspace();
			if(mg == ws.getRebalancingSectorsMetagroup())
				rebSectorsReferenced_ = true;
			else if(mg == ws.getRebalancingIndustryMetagroup())
				rebIndustryReferenced_ = true;
			else if(mg == ws.getRebalancingCountryMetagroup())
				rebCountryReferenced_ = true;
			else if(mg == ws.getRebalancingCurrencyMetagroup())
				rebCurrencyReferenced_ = true;
			else if(mg == ws.getRebalancingStyleMetagroup())
				rebStyleReferenced_ = true;
			else if(mg == ws.getRebalancingLocalMetagroup())
				rebLocalReferenced_ = true;
			else if(mg == ws.getRebalancingMarketMetagroup())
				rebMarketReferenced_ = true;
			else
				throw new IllegalArgumentException("can't include/exclude metagroup " + mg.getIdentity() + " in the local universe");
		}

		workspaceElementCheck(mg);
		strategy_.addReference(mg);
		entries_.add(new ActionSet.Entry(mg, action));
	}

	/**
	 * Returns the sorted set of all assets defined by this local universe,
	 * obtained by applying the include and exclude entries in order, with
	 * internal references resolved against the specified rebalancing object.
	 *
	 * <p>All of the internal references in this universe must be resolvable
	 * in the input rebalancing object.
	 *
	 * @param rb		the specified rebalancing object
	 *
	 * @return the sorted set of all assets in this universe
	 *
	 * @throws IllegalStateException if a referenced element can't be resolved
	 * against the input rebalancing object.
	 */
	public SortedSet<Asset> getAssets(RebalancingBase rb)
	{
		// This must run before buildAssetSet, so that every internal reference recorded by the
		// flags can be resolved from rb. Otherwise the resolution chain would dereference a null
		// account, group or metagroup.
		checkReferences(rb);

		// computed from scratch on every call
		return buildAssetSet(rb);
	}

	public int getAssetCount(RebalancingBase rb)
	{
		// The full asset set is rebuilt, and references are rechecked, on every call.
		return getAssets(rb).size();
	}

	/**
	 * Returns the assets of the given account with positive or
	 * negative holdings, based on the input type.
	 *
	 * @param acc		the given account
	 * @param longType	true to pick the long assets, false for the short ones
	 *
	 * @return Set containing only account assets based on the input long/short type.
	 */
	private
	HashSet<Asset> getAccountLongAssets(Account acc, boolean longType)
	{
		HashSet<Asset> myset = new HashSet<Asset>();
		for(Asset a : acc.getAssets()) {
			final double shares = acc.getShares(a);
			// Assets with zero shares land in neither the long nor the short set.
			if(shares > 0.0 && longType)
				myset.add(a);
			else if(shares < 0.0 && !longType)
				myset.add(a);
		}
		return myset;
	}

	/**
	 * Returns all assets included in the master minus the given account.
	 *
	 * @param acc	the given account
	 *
	 * @return Set containing assets owned by the master and not by the given account.
	 */
	private
	HashSet<Asset> getMasterMinusAccountAssets(Account acc)
	{
		// The master assets are copied into a new set, so removeAll changes only the result and
		// never the master set.
		HashSet<Asset> set = new HashSet<Asset>(
			strategy_.getWorkspace().getMasterSet().getAssets()
		);
		set.removeAll(acc.getAssets());
		return set;
	}

	/**
	 * Returns the set of all assets in this universe
	 * obtained by adding the contents of included assets, asset-sets,
	 * groups and metagroups and subtracting those that are excluded.
	 * Internal references are resolved against the rebalancing object
	 * and skipped when it is {@code null}.
	 *
	 * @param rb	the reference rebalancing object
	 *
	 * @return the sorted set of all assets in this universe
	 */
	private
	SortedSet<Asset> buildAssetSet(RebalancingBase rb)
	{
		// A TreeSet orders assets by their natural ordering, so the returned set is sorted and
		// holds no duplicates. An asset included twice appears once.
		SortedSet<Asset> assets = new TreeSet<Asset>();

		// Entries are applied in the order they were added, so a later entry overrides an earlier
		// one for the same asset. For example, include a group {A, B, C}, then exclude asset B,
		// then include asset B again, and the result is {A, B, C}. If the last two entries were
		// swapped, the result would be {A, C}.
		for(ActionSet.Entry entry: entries_) {
			WorkspaceElement we = entry.getElement();

			if(we instanceof Asset) {
				if(entry.isInclude())
					assets.add((Asset)we);
				else
					assets.remove(we);
			}
			else if((we instanceof InternalRef) && (rb != null)) {
				final Workspace ws = strategy_.getWorkspace();
				Collection<Asset> refAssets;
				if(we == ws.getAccountSet())
					refAssets = rb.getAssets();
				else if(we == ws.getAccountLongSet())
					refAssets = getAccountLongAssets(rb.getAccount(), true);
				else if(we == ws.getAccountShortSet())
					refAssets = getAccountLongAssets(rb.getAccount(), false);
				else if(we == ws.getMasterMinusAccountSet())
					refAssets = getMasterMinusAccountAssets(rb.getAccount());
				else if(we == ws.getRebalancingAlphaGroup())
					refAssets = rb.getAlphaGroup().getAssets();
				else if(we == ws.getRebalancingBetaGroup())
					refAssets = rb.getBetaGroup().getAssets();
				else if(we == ws.getRebalancingBenchmark())
					refAssets = rb.getBenchmark().getAssets();
				else if(we == ws.getRebalancingPriceGroup())
					refAssets = rb.getPriceGroup().getAssets();
				else if(we == ws.getRebalancingRoundLotGroup())
					refAssets = rb.getRoundLotGroup().getAssets();
				else if(we == ws.getRebalancingSectorsMetagroup())
					refAssets = rb.getSectorsMetagroup().getAssets();
				else if(we == ws.getRebalancingIndustryMetagroup())
					refAssets = rb.getIndustryMetagroup().getAssets();
				else if(we == ws.getRebalancingCountryMetagroup())
					refAssets = rb.getCountryMetagroup().getAssets();
				else if(we == ws.getRebalancingCurrencyMetagroup())
					refAssets = rb.getCurrencyMetagroup().getAssets();
				else if(we == ws.getRebalancingStyleMetagroup())
					refAssets = rb.getStyleMetagroup().getAssets();
				else if(we == ws.getRebalancingLocalMetagroup())
					refAssets = rb.getLocalMetagroup().getAssets();
				else if(we == ws.getRebalancingMarketMetagroup())
					refAssets = rb.getMarketMetagroup().getAssets();
				else
					throw new IllegalStateException("can't get assets of " + we.getIdentity());

				if(entry.isInclude())
					assets.addAll(refAssets);
				else
					assets.removeAll(refAssets);
			}
			else if(we instanceof UniqueAssetCollection) {
				UniqueAssetCollection uac = (UniqueAssetCollection)we;
				if(entry.isInclude())
					assets.addAll(uac.getAssets());
				else
					assets.removeAll(uac.getAssets());
			}
		}

		return assets;
	}

	public boolean isAccountReferenced()                { return accountReferenced_;        }
	public boolean isRebalancingAlphasReferenced()      { return rebAlphasReferenced_;      }
	public boolean isRebalancingBetasReferenced()       { return rebBetasReferenced_;       }
	public boolean isRebalancingPricesReferenced()      { return rebPricesReferenced_;      }
	public boolean isRebalancingRoundLotsReferenced()   { return rebLotsReferenced_;        }
	public boolean isRebalancingBenchmarkReferenced()   { return rebBenchmarkReferenced_;   }
	public boolean isRebalancingSectorsReferenced()     { return rebSectorsReferenced_;     }
	public boolean isRebalancingIndustryReferenced()    { return rebIndustryReferenced_;    }
	public boolean isRebalancingCountryReferenced()     { return rebCountryReferenced_;     }
	public boolean isRebalancingCurrencyReferenced()    { return rebCurrencyReferenced_;    }
	public boolean isRebalancingStyleReferenced()       { return rebStyleReferenced_;       }
	public boolean isRebalancingLocalReferenced()       { return rebLocalReferenced_;       }
	public boolean isRebalancingMarketReferenced()      { return rebMarketReferenced_;      }

	private
	void checkReferences(RebalancingBase rb)
	{
		// Each flag is checked on its own. A universe with no internal references accepts a null
		// rb, while any single flagged reference makes a null rb, or a null matching member, an
		// IllegalStateException.
		if(accountReferenced_ && ((rb == null) || (rb.getAccount() == null)))
			throw new IllegalStateException("can't get assets of account");
		if(rebAlphasReferenced_ && ((rb == null) || (rb.getAlphaGroup() == null)))
			throw new IllegalStateException("can't get assets of rebalancing alphas");
		if(rebBetasReferenced_ && ((rb == null) || (rb.getBetaGroup() == null)))
			throw new IllegalStateException("can't get assets of rebalancing betas");
		if(rebBenchmarkReferenced_ && ((rb == null) || (rb.getBenchmark() == null)))
			throw new IllegalStateException("can't get assets of rebalancing benchmark");
		if(rebPricesReferenced_ && ((rb == null) || (rb.getPriceGroup() == null)))
			throw new IllegalStateException("can't get assets of rebalancing prices");
		if(rebLotsReferenced_ && ((rb == null) || (rb.getRoundLotGroup() == null)))
			throw new IllegalStateException("can't get assets of rebalancing roundlots");
		if(rebSectorsReferenced_ && ((rb == null) || (rb.getSectorsMetagroup() == null)))
			throw new IllegalStateException("can't get assets of rebalancing risk model sectors metagroup");
		if(rebIndustryReferenced_ && ((rb == null) || (rb.getIndustryMetagroup() == null)))
			throw new IllegalStateException("can't get assets of rebalancing risk model industry metagroup");
		if(rebCountryReferenced_ && ((rb == null) || (rb.getCountryMetagroup() == null)))
			throw new IllegalStateException("can't get assets of rebalancing risk model country metagroup");
		if(rebCurrencyReferenced_ && ((rb == null) || (rb.getCurrencyMetagroup() == null)))
			throw new IllegalStateException("can't get assets of rebalancing risk model currency metagroup");
		if(rebStyleReferenced_ && ((rb == null) || (rb.getStyleMetagroup() == null)))
			throw new IllegalStateException("can't get assets of rebalancing risk model style metagroup");
		if(rebLocalReferenced_ && ((rb == null) || (rb.getLocalMetagroup() == null)))
			throw new IllegalStateException("can't get assets of rebalancing risk model local metagroup");
		if(rebMarketReferenced_ && ((rb == null) || (rb.getMarketMetagroup() == null)))
			throw new IllegalStateException("can't get assets of rebalancing risk model market metagroup");
	}

	/**
	 * Releases the references this universe holds in its strategy.
	 */
	@Override
	public void destroy()
	{
		// Unlike reset, this releases references without the strategy checks and leaves the
		// entries and flags in place.
		removeReferences();
	}

	public LocalUniverse makeCopy(Strategy strat)
	{
		// The constructor attaches the new universe to strat as its local universe.
		LocalUniverse lu = new LocalUniverse(strat);

		lu.accountReferenced_ = accountReferenced_;
		lu.rebAlphasReferenced_ = rebAlphasReferenced_;
		lu.rebBetasReferenced_ = rebBetasReferenced_;
		lu.rebBenchmarkReferenced_ = rebBenchmarkReferenced_;
		lu.rebLotsReferenced_ = rebLotsReferenced_;
		lu.rebPricesReferenced_ = rebPricesReferenced_;
		lu.rebSectorsReferenced_ = rebSectorsReferenced_;
		lu.rebIndustryReferenced_ = rebIndustryReferenced_;
		lu.rebCountryReferenced_ = rebCountryReferenced_;
		lu.rebCurrencyReferenced_ = rebCurrencyReferenced_;
		lu.rebStyleReferenced_ = rebStyleReferenced_;
		lu.rebLocalReferenced_ = rebLocalReferenced_;
		lu.rebMarketReferenced_ = rebMarketReferenced_;
		lu.entries_.addAll(entries_);

		// The copied entries are the same Entry objects as in this universe. Each referenced
		// element is registered again in the target strategy, so that strategy holds its own
		// references.
		for(ActionSet.Entry entry : lu.entries_) {
			final WorkspaceElement we = entry.getElement();
			if(we instanceof ReferencedElement) {
				strat.addReference((ReferencedElement)we);
			}
		}

		return lu;
	}

	private
	void removeReferences()
	{
		for(ActionSet.Entry entry: entries_) {
			WorkspaceElement we = entry.getElement();

			if(we instanceof ReferencedElement) {
				ReferencedElement re = (ReferencedElement)we;
				strategy_.removeReference(re);
			}
		}
	}

	/**
	 * Resets this local universe to its initial state, releasing
	 * the references it holds in its strategy.
	 */
	@Override
	public void reset()
	{
		strategy_.validityCheck();
		strategy_.referenceCheck();

		// References are released before the entries are cleared, because removeReferences finds
		// them by walking entries_.
		removeReferences();

		entries_.clear();
		accountReferenced_ = false;
		rebAlphasReferenced_ = false;
		rebBetasReferenced_ = false;
		rebBenchmarkReferenced_ = false;
		rebLotsReferenced_ = false;
		rebPricesReferenced_ = false;
		rebSectorsReferenced_ = false;
		rebIndustryReferenced_ = false;
		rebCountryReferenced_ = false;
		rebCurrencyReferenced_ = false;
		rebStyleReferenced_ = false;
		rebLocalReferenced_ = false;
		rebMarketReferenced_ = false;
	}

	@Override
	public List<ActionSet.Entry> getActionEntries()
	{
		// This is a read-only view of the live list, so later include and exclude calls show
		// through it.
		return Collections.unmodifiableList(entries_);
	}

	@Override
	public LinkedHashSet<ReferencedElement> getReferencedElements()
	{
		return CollectionUtils.sanitizedLinkedHashSetOf(
			ActionSet.getReferencedElements(entries_)
		);
	}

	//------------------------------------------------------------------------
	// Instance members
	//------------------------------------------------------------------------

	private final Strategy strategy_; // scope
	private boolean accountReferenced_        = false;
	private boolean rebAlphasReferenced_      = false;
	private boolean rebBetasReferenced_       = false;
	private boolean rebBenchmarkReferenced_   = false;
	private boolean rebLotsReferenced_        = false;
	private boolean rebPricesReferenced_      = false;
	private boolean rebSectorsReferenced_     = false;
	private boolean rebIndustryReferenced_    = false;
	private boolean rebCountryReferenced_     = false;
	private boolean rebCurrencyReferenced_    = false;
	private boolean rebStyleReferenced_       = false;
	private boolean rebLocalReferenced_       = false;
	private boolean rebMarketReferenced_      = false;

	// Include/exclude entries, applied in order when building the asset set.
	private final List<ActionSet.Entry> entries_ =
		new ArrayList<ActionSet.Entry>()
	;

}
