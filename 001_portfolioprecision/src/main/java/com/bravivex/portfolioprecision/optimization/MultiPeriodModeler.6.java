package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision2.AbsoluteAssetTerm;
import com.bravivex.portfolioprecision2.Asset;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetSet;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetTerm;
import com.bravivex.portfolioprecision2.Benchmark;
import com.bravivex.portfolioprecision2.FactorExposureEntry;
import com.bravivex.portfolioprecision2.RelOp;
import com.bravivex.portfolioprecision2.Side;
import com.bravivex.portfolioprecision2.SimpleConstraint;
import com.bravivex.portfolioprecision2.SimpleRangeConstraint;
import com.bravivex.portfolioprecision2.TermEntry;
import com.bravivex.portfolioprecision2.Units;
import com.bravivex.portfolioprecision2.VariableType;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class MultiPeriodModeler extends AbstractPortfolioModeler {

	 /**
	  * One reference-size asset per period. It is looked up only when needRefVariables is true.
	  */
	 private Map< Period, Asset > refAssets_;
	
	private double refsize;
	
	private Map<Period, AssetSet> periodAssets_;
	
	/**
	 * While false, relative bounds are multiplied by the constant refsize instead of referring to
	 * a reference variable.
	 */
	private boolean needRefVariables = false;

	/**
	 * Maps each asset of base that belongs to the period named periodName onto its
	 * transaction-qualified asset for that period, keeping the entry weight. periodAssets_ must
	 * hold an entry for that period. The result can be empty if no asset qualifies.
	 */
	private AssetGroup getPeriodTransactionAssetGroup(	AssetGroup base, String periodName) {
		AssetSet periodAssets = periodAssets_.get( getPeriod( periodName ) );
		AssetGroup retAg = new AssetGroup();
		for (Iterator<AssetGroup.Entry> iterator = base.iterator(); iterator.hasNext();) {
			AssetGroup.Entry entry = iterator.next();
			Asset apiAsset = entry.asset;
			// Assets outside this period's asset set are left out of the period's group.
			if( ! periodAssets.contains(apiAsset) )
				continue;
			//
			// Skip assets that have no WS asset
			//
			com.bravivex.portfolioprecision.Asset wsAsset = qRepository_.getWsAsset(apiAsset);
			if (wsAsset == null)
				continue;
			// The transaction qualification for the period picks the per-period variant of the
			// same underlying asset.
			Asset	wActive = qRepository_.getApiAsset( wsAsset, qRepository_.getTransactionQualification(periodName) );
			retAg.addTo(wActive, entry.weight);
		}
		// Registered for release, like every group this class creates.
		addToRelease(retAg);
		return retAg;
	}
	
	private AssetGroup makeCopy( AssetGroup ag1 ){
		AssetGroup ag2 = new AssetGroup();
		// Registered before it is filled, so the group is tracked even if copying stops part way
		// through.
		addToRelease(ag2);
		for (Iterator<AssetGroup.Entry> iterator = ag1.iterator(); iterator.hasNext();) {
			AssetGroup.Entry entry = iterator.next();
			ag2.addTo(entry.asset, entry.weight);
		}
		return ag2;
	}
	
	private Map<String, com.bravivex.portfolioprecision2.Constraint> modelFutureLimitExposureConstraint(AssetGroup assetGroup, FactorExposureEntry[] f_e_entries,
			 Benchmark bmark, AssetSymbolGroup symbolGroup, MinMaxHolder h, ConstraintProperties cp, boolean doGrandFatherBnds, Constraint c) {
		com.bravivex.portfolioprecision2.Constraint apicMin = null;
		com.bravivex.portfolioprecision2.Constraint apicMax = null;
		com.bravivex.portfolioprecision2.Constraint	apicMaxSup = null;
		Units unit = Units.Absolute;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();

		AssetGroup exposureGroup = null;
		// With no composites there is nothing to pool, and the caller's group is used as is.
		// Otherwise symbolGroup drives the exposure group and assetGroup is not used.
		if( compositeSet_.size() == 0 ){
			exposureGroup = assetGroup;
		} else {
			//set up the asset group needed for exposure. Combine contributions of
			//each single-stock composite into its own symbol

			exposureGroup = updateComposites(f_e_entries, symbolGroup);
		}
		// The period's qualified asset group, relative to bmark, is what every constraint below is
		// built on.
		AssetGroup ag = getPeriodAssetGroup( exposureGroup, h.qual, bmark );
		
		// Relative units need scaling by the reference portfolio's size. This is done either
		// through a per-period reference variable or through the constant refsize.
		if( isUnitRelative(cp, c)) {
			Period period = getPeriod( h.qual );
			//if we don't need to add reference variables to constraint, still must adjust relative
			//constraints for the reference portfolio's size
			
			if( needRefVariables ){
				Asset refSize = refAssets_.get( period );
				if( h.hasMax ){
					// Each side gets its own copy so that the max and min reference terms are
					// never both added to the same group.
					AssetGroup ag2= makeCopy(ag);
					// Moves the relative bound to the left side, giving exposure - max*refSize <=
					// 0. The bound then scales with the reference-size variable instead of a fixed
					// number. For example, max 0.05 adds the reference asset with weight -0.05.
					ag2.addTo(refSize, -h.max);
					apicMax = new SimpleConstraint(folio_, ag2, f_e_entries, RelOp.Leq, 0.0, unit );
				}
				if( h.hasMin ){
					AssetGroup ag2= makeCopy(ag);
					ag2.addTo(refSize, -h.min);
					apicMin= new SimpleConstraint(folio_, ag2, f_e_entries, RelOp.Geq, 0.0, unit );
				}								
			} else {
				if( h.hasMax ){
					// Without reference variables, the relative bound becomes a constant. For
					// example, max 0.1 with refsize 1,000,000 gives a right-hand side of 100,000.
					apicMax = new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Leq, h.max * refsize, unit );
				}
				if( h.hasMin ) {
					apicMin= new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Geq, h.min * refsize, unit );
				}				
			}
		} else {
			if( h.hasMax && h.hasMin ) {
				// Equal bounds collapse to one equality unless doGrandFatherBnds forces a range.
				// In both cases apicMin and apicMaxSup hold the same object, and apicMax stays
				// null.
				if( Double.compare( h.min, h.max ) != 0 || doGrandFatherBnds ){
					apicMaxSup = apicMin = new SimpleRangeConstraint( folio_, ag, f_e_entries, h.min, h.max, unit );
				} else{
					apicMaxSup = apicMin = new SimpleConstraint(folio_, ag, f_e_entries, com.bravivex.portfolioprecision2.RelOp.Eq, h.max, unit );
				}
			} else {
				if( h.hasMax){
					apicMax = new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Leq, h.max, unit );
				}
				if( h.hasMin ){
					apicMin= new SimpleConstraint(folio_, ag, f_e_entries, RelOp.Geq, h.min, unit );
				}
			}			
		}		
		// The map always has all three keys. Any of the values may be null when the matching bound
		// is absent.
		retVal.put( "apicMin", apicMin );
		retVal.put( "apicMax", apicMax );
		retVal.put( "apicMaxSup", apicMaxSup );
		return retVal;
	}
	
	
	/**
	 * Convenience function for making a simple generic constraint that uses reference variables
	 */
	private com.bravivex.portfolioprecision2.Constraint buildGenericConstraint( Period period, Side side, boolean abs, RelOp rel, AssetGroup ag, double minMax ){
		// Builds holding-term - minMax*refSize rel 0. This means the bound is minMax times the
		// period's reference-size variable rather than a constant.
		Asset refSize = refAssets_.get( period );
		AssetTerm term = new AssetTerm(folio_, ag, VariableType.Holding, side, abs );
		AssetGroup rhs = new AssetGroup();
		addToRelease(rhs);
		rhs.addTo(refSize, minMax);
		AssetTerm lt = new AssetTerm(folio_, rhs);
		TermEntry[] entries= new TermEntry[2];
		entries[0] = new TermEntry(term, 1.0 );
		entries[1] = new TermEntry( lt, -1.0 ); //sign isn't deterministic for constant terms, so use -1.0 for rhs instead. could result in silent error!
		return new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries, rel , 0.0, Units.Absolute );
	}
	
	
	/**
	 * Convenience function for building TermEntries for a generic constraint
	 * that uses reference variables.
	 */
	protected TermEntry[] getGenericConstraintTermEntries( AssetSymbolGroup symbolGroup,
			FactorExposureEntry[] f_e_entries, Benchmark bmark, Side side, boolean addRHSTerm, Period period, double minMax ) {
		TermEntry[] entries = null;
		if( addRHSTerm ){
			// When a reference-size term is requested, it goes in the extra last slot, at index
			// symbolGroup.size(). This relies on the iterator yielding exactly size() entries.
			entries= new TermEntry[symbolGroup.size() + 1]; //allocate space for the reference size term too
		} else {
			entries= new TermEntry[symbolGroup.size()];
		}
		
		int ctr = 0;
		for (Iterator<AssetSymbolGroup.Entry> iterator = symbolGroup.iterator(); iterator.hasNext();) {
			AssetSymbolGroup.Entry ae = iterator.next();
			// A one-symbol group lets each symbol's composites be pooled separately. Each symbol
			// then becomes its own absolute term, weighted by its entry weight.
			AssetSymbolGroup asg = new AssetSymbolGroup();
			addToRelease(asg);
			asg.addTo(ae.symbol, 1.0);
			
			AssetGroup ag = getPeriodAssetGroup( updateComposites(f_e_entries, asg ), period.getIdentity(), bmark );
			
			AbsoluteAssetTerm ast = null;
			ast = new AbsoluteAssetTerm( folio_, ag, side );
			
			TermEntry te = new TermEntry( ast, ae.weight );
			entries[ctr] = te;
			ctr++;
		}
		// minMax is read only here. When addRHSTerm is false, its value has no effect on the
		// entries.
		if( addRHSTerm ){
			Asset refSize = refAssets_.get( period );
			AssetGroup rhs = new AssetGroup();
			addToRelease(rhs);
			rhs.addTo(refSize, minMax);
			AssetTerm lt = new AssetTerm(folio_, rhs);
			entries[symbolGroup.size()] = new TermEntry(lt, -1.0 ); //sign isn't deterministic for constant terms, so use -1.0 for rhs instead. could result in silent error!
		}
		return entries;
	}
	
	/**
	 * This builds a long exposure constraint that works for constraints where the sides
	 * for each asset is fixed.
	 */

	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelFutureLimitLongExposureConstraint( AssetGroup assetGroup, FactorExposureEntry[] f_e_entries,
			 Benchmark bmark, AssetSymbolGroup symbolGroup, MinMaxHolder h, ConstraintProperties cp, Constraint c) {
		com.bravivex.portfolioprecision2.Constraint apicMin = null;
		com.bravivex.portfolioprecision2.Constraint apicMax = null;
		com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;
		Units unit = Units.Absolute;
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();
		// Without composites, plain holding constraints on the long side of the period group are
		// enough. With composites, generic constraints with one term per symbol are needed.
		if( compositeSet_.size() == 0 ) {//nothing to pool
			AssetGroup ag = getPeriodAssetGroup(assetGroup, h.qual, bmark );
			if( isUnitRelative( cp, c ) ){
				Period period = getPeriod( h.qual );
				if( needRefVariables ){
					if( h.hasMax ){
						// Long side with abs false. The bound applies to long holdings only.
						apicMax = buildGenericConstraint( period, Side.Long, false, RelOp.Leq, ag, h.max );
					}
					if( h.hasMin ){
						apicMin = buildGenericConstraint( period, Side.Long, false, RelOp.Geq, ag, h.min );
					}	
				} else {
					if( h.hasMax ){ 
						apicMax = new SimpleConstraint( folio_, ag, RelOp.Leq, h.max * refsize, unit, VariableType.Holding, Side.Long, false );
					}
					if( h.hasMin ){
						apicMin = new SimpleConstraint( folio_, ag, RelOp.Geq, h.min * refsize, unit, VariableType.Holding, Side.Long, false );
					}
				}
			} else {
				if( h.hasMax ){
					apicMax = new SimpleConstraint( folio_, ag, RelOp.Leq, h.max, unit, VariableType.Holding, Side.Long, false );
				}
				if( h.hasMin ){
					apicMin = new SimpleConstraint( folio_, ag, RelOp.Geq, h.min, unit, VariableType.Holding, Side.Long, false );
				}
			}			
		} else {
			//generic constraints needed			
			Period period = getPeriod( h.qual );
			if( isUnitRelative( cp, c ) ){
				if( needRefVariables ){
					if( h.hasMax ){
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.Long, true, period, h.max);
						apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Leq , 0.0, unit );
					}
					if( h.hasMin ){
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.Long, true, period, h.min);
						apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Geq , 0.0, unit );
					}					
				} else {
					if( h.hasMax ){
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.Long, false, period, h.max);
						apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Leq , h.max, unit );
					}
					if( h.hasMin ){
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.Long, false, period, h.min);
						apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Geq , h.min, unit );
					}
				}
			} else {
				if( h.hasMax ){
					TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
							bmark, Side.Long, false, period, h.max * refsize);
					apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
							RelOp.Leq , h.max, unit );
				}
				if( h.hasMin ){
					TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
							bmark, Side.Long, false, period, h.min * refsize);
					apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
							RelOp.Geq , h.min, unit );
				}
			}
		}
		retVal.put( "apicMin", apicMin );
		retVal.put( "apicMax", apicMax );
		retVal.put( "apicMaxSup", apicMaxSup );
		return retVal;
	}

	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelFutureLimitShortExposureConstraint( AssetGroup assetGroup, FactorExposureEntry[] f_e_entries,
			 Benchmark bmark, AssetSymbolGroup symbolGroup, MinMaxHolder h, ConstraintProperties cp, Constraint c ) {		
		com.bravivex.portfolioprecision2.Constraint apicMin = null;
		com.bravivex.portfolioprecision2.Constraint apicMax = null;
		com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;
		Units unit = Units.Absolute;
		
		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();
		// Same structure as the long case, but every term is restricted to Side.Short.
		if( compositeSet_.size() == 0 ) {//nothing to pool
			AssetGroup ag = getPeriodAssetGroup(assetGroup, h.qual, bmark );
			if( isUnitRelative( cp, c ) ){
				Period period = getPeriod( h.qual );
				if( needRefVariables ){
					if( h.hasMax ){
						apicMax = buildGenericConstraint( period, Side.Short, false, RelOp.Leq, ag, h.max );
					}
					if( h.hasMin ){
						apicMin = buildGenericConstraint( period, Side.Short, false, RelOp.Geq, ag, h.min );
					}	
				}
				else {
					if( h.hasMax ){ 
						apicMax = new SimpleConstraint( folio_, ag, RelOp.Leq, h.max * refsize, unit, VariableType.Holding, Side.Short, false );
					}
					if( h.hasMin ){
						apicMin = new SimpleConstraint( folio_, ag, RelOp.Geq, h.min * refsize, unit, VariableType.Holding, Side.Short, false );
					}
				}
			} else {
				if( h.hasMax ){
					apicMax = new SimpleConstraint( folio_, ag, RelOp.Leq, h.max, unit, VariableType.Holding, Side.Short, false );
				}
				if( h.hasMin ){
					apicMin = new SimpleConstraint( folio_, ag, RelOp.Geq, h.min, unit, VariableType.Holding, Side.Short, false );
				}
			}					

		} else {
			//generic constraints needed
			Period period = getPeriod( h.qual );
			if( isUnitRelative( cp, c ) ){
				if( needRefVariables ){
					if( h.hasMax ){
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.Short, true, period, h.max);
						apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Leq , 0.0, unit );
					}
					if( h.hasMin ){
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.Short, true, period, h.min);
						apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Geq , 0.0, unit );
					}					
				} else {
					if( h.hasMax ){
						//non-grouped relative
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.Short, false, period, h.max );
						apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Leq , h.max, unit );
					}
					if( h.hasMin ){
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.Short, false, period, h.min);
						apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Geq , h.min, unit );
					}
				}
			} else {
				if( h.hasMax ){
					TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
							bmark, Side.Short, false, period, h.max * refsize );
					apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
							RelOp.Leq , h.max, unit );
				}
				if( h.hasMin ){
					TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
							bmark, Side.Short, false, period, h.min * refsize );
					apicMin = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
							RelOp.Geq , h.min, unit );
				}
			}
		}
		retVal.put( "apicMin", apicMin );
		retVal.put( "apicMax", apicMax );
		retVal.put( "apicMaxSup", apicMaxSup );
		return retVal;
	}

	protected Map<String, com.bravivex.portfolioprecision2.Constraint> modelFutureLimitAbsoluteExposureConstraint( AssetGroup assetGroup, FactorExposureEntry[] f_e_entries,
			 Benchmark bmark, AssetSymbolGroup symbolGroup, MinMaxHolder h, ConstraintProperties cp, Constraint c) {
		com.bravivex.portfolioprecision2.Constraint apicMin = null;
		com.bravivex.portfolioprecision2.Constraint apicMax = null;
		com.bravivex.portfolioprecision2.Constraint apicMaxSup = null;
		Units unit = Units.Absolute;

		Map<String, com.bravivex.portfolioprecision2.Constraint> retVal = new HashMap<>();
		if( compositeSet_.size() == 0 ){
			AssetGroup ag = getPeriodAssetGroup(assetGroup, h.qual, bmark );
			if( isUnitRelative( cp, c ) ){
				Period period = getPeriod( h.qual );
				if( needRefVariables ){
					if( h.hasMax ){
						// Absolute exposure uses Side.All with abs true. Only a max is modelled,
						// so h.min is ignored even when hasMin is set, and apicMin stays null.
						apicMax = buildGenericConstraint( period, Side.All, true, RelOp.Leq, ag, h.max );
					}	
				}
				else {
					if( h.hasMax ){ 
						apicMax = new SimpleConstraint( folio_, ag, RelOp.Leq, h.max * refsize, unit, VariableType.Holding, Side.All, true );		
					}
				}
			} else {
				if( h.hasMax ){
					apicMax = new SimpleConstraint( folio_, ag, RelOp.Leq, h.max, unit, VariableType.Holding, Side.All, true );
				}
			}
			//note: absolute exposures should never have min values
		} else {
			//generic constraints needed
			Period period = getPeriod( h.qual );
			if( isUnitRelative( cp, c ) ){
				if( needRefVariables ){
					// The reference term is appended, so the right-hand side constant is 0.0 and
					// the bound is carried by -h.max*refSize.
					if( h.hasMax ){
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.All, true, period, h.max);
						apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Leq , 0.0, unit );
					}					
				} else {
					if( h.hasMax ){
						TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
								bmark, Side.All, false, period, h.max );
						apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
								RelOp.Leq , h.max, unit );
					}
				}
			} else {
				if( h.hasMax ){
					TermEntry[] entries = getGenericConstraintTermEntries( symbolGroup, f_e_entries,
							bmark, Side.All, false, period, h.max  * refsize);
					apicMax = new com.bravivex.portfolioprecision2.GenericConstraint(folio_, entries,
							RelOp.Leq , h.max, unit );
				}
			}
		}
		retVal.put( "apicMin", apicMin );
		retVal.put( "apicMax", apicMax );
		retVal.put( "apicMaxSup", apicMaxSup );
		return retVal;
	}
}
