/*
 * Holdings that keep the individual holding lots and transaction lots next to per-asset share
 * totals. Each constructor passes share totals to the parent and then runs initialize, which
 * stores the lot collections and checks them. Asset lookups return fresh lists, while the
 * whole-collection getters return read-only views.
 */
package com.bravivex.portfolioprecision;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Holdings that keep their holding lots and transaction lots for tax purposes.
 */

public class TaxableHoldings extends NontaxableHoldings {

	private Collection<HoldingLot> holdingLots;
	private Collection<TransactionLot> transactionLots; 

	public TaxableHoldings(Collection<HoldingLot> hlots, Collection<TransactionLot> tlots) {
		// The parent gets one AssetValue per asset, summed from the lots, before initialize stores
		// the lots themselves.
		super(getHoldings(hlots));
		initialize(hlots, tlots);
	}

	public TaxableHoldings(Holdings h) {
		super(h.getHoldings());
		// Only holdings that report themselves taxable can supply the lot collections copied here.
		if (!h.isTaxable())
			throw new IllegalArgumentException("holdings must be taxable");
		initialize(h.getHoldingLots(), h.getTransactionLots());
	}

	public TaxableHoldings() {
		initialize(Collections.emptySet(), Collections.emptySet());
	}

	private void initialize(Collection<HoldingLot> hlots, Collection<TransactionLot> tlots) {
		holdingLots = hlots;
		transactionLots = tlots;

		// The workspace check is seeded with the first holding lot's asset, then compares each
		// transaction lot with the one before it.
		Asset previousAsset = null;
		if (hlots.size() > 0) {
			previousAsset = hlots.iterator().next().getAsset();
		}
		for (TransactionLot tl : tlots) {
			Asset a = tl.getAsset();
			if (previousAsset != null && a.getWorkspace() != previousAsset.getWorkspace())
				throw new IllegalArgumentException("assets must be in same workspace");
			previousAsset = a;
		}
		// A non-empty identity may appear only once, but lots with null or empty identities are
		// never recorded, so any number of them pass.
		if(!hlots.isEmpty()) {
			Set<String> ids = Sets.newHashSet();
			for(HoldingLot hl : hlots) {
				if(ids.contains(hl.getIdentity())) {
					throw new IllegalArgumentException("Holding Lots must have unique identities.");
				}
				else if(StringUtils.isNotEmpty(hl.getIdentity())) {
					ids.add(hl.getIdentity());
				}
			}
		}
	}

	public static Collection<AssetValue> getHoldings(Collection<HoldingLot> hlots) {	
		Asset previousAsset = null;
		Map<Asset,AssetValue> holdings = new LinkedHashMap<Asset,AssetValue>();
		for (HoldingLot hl : hlots) {
			Asset a = hl.getAsset(); 
			if (previousAsset != null && a.getWorkspace() != previousAsset.getWorkspace())
				throw new IllegalArgumentException("assets must be in same workspace");

			// Shares add up per asset. Remove-then-put moves the asset to the end of the order, so
			// lots A 10, B 5, A 3 yield B 5, then A 13.
			AssetValue h = holdings.get(a);
			if(h == null)
				holdings.put(a, new AssetValue(a, hl.getShares()));
			else {
				holdings.remove(a);
				holdings.put(a, new AssetValue(a, hl.getShares() + h.getValue()));
			}
			previousAsset = a;
		}
		return new LinkedHashSet<AssetValue>(holdings.values());
	}

	@Override
	public boolean isTaxable() {
		return true;
	}

	@Override
	public Collection<HoldingLot> getHoldingLots() {
		return Collections.unmodifiableCollection(this.holdingLots);
	}

	@Override
	public Collection<HoldingLot> getHoldingLots(Asset a) {
		Collection<HoldingLot> lots = new ArrayList<HoldingLot>();
		for(HoldingLot lot : this.holdingLots) {
			// Assets are matched by reference, and the caller gets a new list it may change.
			if(lot.getAsset() == a) {
				lots.add(lot);
			}
		}
		return lots;
	}

	@Override
	public Collection<TransactionLot> getTransactionLots() {
		return Collections.unmodifiableCollection(this.transactionLots);
	}
	
	@Override
	public Collection<TransactionLot> getTransactionLots(Asset a) {
		Collection<TransactionLot> lots = new ArrayList<TransactionLot>();
		for(TransactionLot lot : this.transactionLots) {
			if(lot.getAsset() == a) {
				lots.add(lot);
			}
		}
		return lots;
	}
	
	public static boolean containsHoldingLotWithIdentity(Collection<HoldingLot> lots, String identity) {
		// Null or empty lots, or an empty identity, give false without scanning.
		if(lots == null || lots.isEmpty() || StringUtils.isEmpty(identity)) {
			return false;
		}
		else {
			Set<String> ids = lots.stream().map(x -> x.getIdentity()).collect(Collectors.toSet());
			if(ids.contains(identity)) {
				return true;
			}
			else return false;
		}
	}

}
