/*
 * Defines a dynamic group limited to share, percent or currency units that can always serve as a
 * benchmark. Both constructors and setUnit reject any other unit. Its main job is
 * getCurrencyAssetSymbolGroup, which turns the built composition into per-symbol amounts scaled so
 * that they total a given reference size. Cloning reuses DynamicGroup's clone, which gets a fresh
 * instance from getCloneInstance and copies the action onto it.
 */
package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision2.AssetSymbolGroup;

import java.util.Date;

public class DynamicBenchmark extends DynamicGroup implements ScalableGroup {

	public DynamicBenchmark(Workspace ws, Unit unit) {
		super(ws, ws.getUniqueElementName(Workspace.ElementType.GROUP), null, null, unit);
		if (  unit != Unit.SHARES
		   && unit != Unit.PERCENT
		   && unit != Unit.CURRENCY ) {
			throw new IllegalArgumentException("invalid unit for DynamicBenchmark");
		}
	}

	public DynamicBenchmark(Workspace ws, String id, String desc, Date d, Unit unit) {
		super(ws, id, desc, d, unit);
		if (  unit != Unit.SHARES
		   && unit != Unit.PERCENT
		   && unit != Unit.CURRENCY ) {
			throw new IllegalArgumentException("invalid unit for DynamicBenchmark");
		}
	}

	@Override
	public boolean canBeBenchmark() {
		return true;
	}

	@Override
	AssetSymbolGroup getCurrencyAssetSymbolGroup(Group prices, double referenceSize) {
		AssetSymbolGroup bmark = new AssetSymbolGroup();
		double sum = 0;
		if ( getUnit() == Unit.SHARES) {
			bmark = new AssetSymbolGroup();
			for ( AssetSymbolGroup.Entry av : getAssetSymbolGroup()) {
				// Share counts become currency values by multiplying by each symbol's price, e.g.
				// 10 shares at 5 gives 50.
				double value = av.weight * prices.getAssetSymbolGroup().get(av.symbol);
				bmark.put(av.symbol, value);
				sum += value;
			}
		}
		else if (getUnit() == Unit.CURRENCY || getUnit() == Unit.PERCENT) {
			for (AssetSymbolGroup.Entry av : getAssetSymbolGroup()) {
				bmark.put(av.symbol, av.weight);
				sum += av.weight;
			}
		}
		else {
			throw new IllegalArgumentException("Invalid Benchmark Group" + this);
		}
		// Scale so that sum equals reference size.
		double factor = referenceSize / sum;
		for (AssetSymbolGroup.Entry e: bmark) {
			bmark.put(e.symbol, factor * e.weight);
		}

		return bmark;
	}

	@Override
	public void setUnit(Unit unit) {
		if (  unit != Unit.SHARES
		   && unit != Unit.PERCENT
		   && unit != Unit.CURRENCY ) {
			throw new IllegalArgumentException("invalid unit for DynamicBenchmark");
		}
		super.setUnit(unit);
	}

	@Override
	public DynamicBenchmark clone() {
		return (DynamicBenchmark) super.clone();
	}

	/*
	 * @see com.bravivex.portfolioprecision.DynamicGroup#getCloneInstance(java.lang.String)
	 */
	@Override
	protected DynamicBenchmark getCloneInstance(String cloneName) {
		// Overriding this makes the clone a DynamicBenchmark, which lets clone cast its result.
		return new DynamicBenchmark(this.getWorkspace(), cloneName, this.getDescription(), this.getDate(), this.getUnit());
	}
}
