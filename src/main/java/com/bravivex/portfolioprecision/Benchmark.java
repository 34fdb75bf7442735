/*
 * Holds benchmark compositions whose unit must be SHARES, PERCENT or CURRENCY; the constructors
 * and setUnit reject any other unit. getCurrencyAssetSymbolGroup turns the composition into
 * per-symbol currency weights rescaled to a reference size, valuing shares at the given prices.
 * getAsHoldings rescales share counts to a reference value. clone builds a new Benchmark with the
 * same settings and copies the compositions into it.
 */
package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision.utils.ErrorMessageHandler;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public class Benchmark extends SimpleGroup implements ScalableGroup {

    public Benchmark(Workspace ws, Unit unit) {
        // The workspace supplies a unique group name, and the description and date are null.
        super(ws, ws.getUniqueElementName(Workspace.ElementType.GROUP), null, null, unit);

        if (unit != Unit.SHARES && unit != Unit.PERCENT && unit != Unit.CURRENCY) {
            // The superclass constructor has already run, so destroy() is called before the
            // exception propagates.
            destroy();
            throw new IllegalArgumentException("invalid unit for benchmark");
        }
    }

    public Benchmark(Workspace ws, String id, String desc, Date date, Unit unit) {
        super(ws, id, desc, date, unit);
        
        if (unit != Unit.SHARES && unit != Unit.PERCENT && unit != Unit.CURRENCY) {
            destroy();
            throw new IllegalArgumentException("invalid unit for benchmark");
        }
    }
    
    public Benchmark(Workspace ws, String id, Unit unit, String[] symbols, double[] values) {
        this(ws, id, null, ws.getDate(), unit);

        checkSameDimension(symbols, values);
        
        for(int i = 0; i < symbols.length; i++) {
            // symbols[i] pairs with values[i], and symbols with no asset in the workspace are
            // skipped without error.
            if(ws.getAsset(symbols[i]) != null)
                this.setComposition(ws.getAsset(symbols[i]), values[i]);
        }
    }
    
    @Override
    public boolean canBeBenchmark() {
        return true;
    }
    
	@Override
	AssetSymbolGroup getCurrencyAssetSymbolGroup(Group prices, double referenceSize) {
	
		if ( isTextUnitGroup( prices ) )
		{
			throw 
				new IllegalStateException( 
					ErrorMessageHandler.getPricesCannotBeTextGroupError( prices ) ); 
		}
		
		AssetSymbolGroup bmark = new AssetSymbolGroup();

        double sum = 0.0;
        
		// Share counts are turned into currency by multiplying by price, so 10 shares at price 5
		// give 50.
		if(this.getUnit() == Unit.SHARES) {
			bmark = new AssetSymbolGroup();
			AssetSymbolGroup.Iterator iterator = this.getAssetSymbolGroup().iterator();
	        while(((Iterator) iterator).hasNext()) {
	                AssetSymbolGroup.Entry av = (AssetSymbolGroup.Entry) ((Iterator) iterator).next();
	                double value = av.weight*prices.getAssetSymbolGroup().get(av.symbol);
	                bmark.put(av.symbol,value);
	                sum += value;
	        }
		}
		else if(this.getUnit() == Unit.CURRENCY || this.getUnit() == Unit.PERCENT) {
			AssetSymbolGroup.Iterator iterator = this.getAssetSymbolGroup().iterator();
	        while(((Iterator) iterator).hasNext()) {
	                AssetSymbolGroup.Entry av = (AssetSymbolGroup.Entry) ((Iterator) iterator).next();
	                bmark.put(av.symbol,av.weight);
	                sum += av.weight;
	        }
		}
		else {
			// Reached only if the unit is none of the three allowed units.
			throw new IllegalArgumentException("Invalid Benchmark Group" + this);
		}
			
        //  Adjust the sum by a common factor so it will 
        //  add to referenceSize
        double factor = referenceSize/sum;

		// For example, weights of 50 and 150 sum to 200, and a referenceSize of 100 gives a factor
		// of 0.5, so they become 25 and 75; a zero sum makes the factor infinite or NaN.
		AssetSymbolGroup.Iterator iterator = bmark.iterator();
		while(((Iterator) iterator).hasNext()) {
			AssetSymbolGroup.Entry e = (AssetSymbolGroup.Entry) ((Iterator) iterator).next();
			// Each existing entry is overwritten in place with its scaled weight.
			bmark.put( e.symbol, e.weight * factor );
		}
		
        return bmark;
	}
    
    @Override
    public void setUnit(Unit unit) {
        if (unit != Unit.SHARES && unit != Unit.PERCENT && unit != Unit.CURRENCY) {
            throw new IllegalArgumentException("invalid unit for benchmark");
        }
        super.setUnit(unit);                
    }
    
    @Override
    public Holdings getAsHoldings(double refValue, Group priceGroup) {
        Holdings h = super.getAsHoldings(refValue, priceGroup);

        // For SHARES, each share count is scaled by refValue over the holdings' total value, so 10
        // shares with refValue 1000 and a total of 500 become 20.
        if (this.getUnit() == Unit.SHARES) {
            double bmreferencesize = h.getTotalValue(priceGroup);

            Collection<AssetValue> assetvalues = new HashSet<AssetValue>();

            for(Asset asset: this.getAssets()) {
                double value = this.getComposition(asset) * refValue / bmreferencesize;
                assetvalues.add(new AssetValue(asset, value));
            }

            return new NontaxableHoldings(assetvalues);
        } else {
            return h;
        }
    }
    
    @Override
    @SuppressFBWarnings
    public Group clone() {
        // The copy takes a fresh clone name but keeps the description, date and unit.
        Benchmark newBm = new Benchmark(this.getWorkspace(),
                this.getCloneName(), this.getDescription(), this.getDate(), this.getUnit());
        this.copyCompositions(newBm);
        return newBm;
    }
}
