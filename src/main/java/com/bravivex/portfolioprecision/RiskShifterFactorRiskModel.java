package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision2.AssetSymbolGroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Logger;

/** RiskShifterFactorRiskModel. A factor risk model derived from a source risk model by shifting one source factor onto a list of target factors
    of the same source risk model. Exposures and specific risks of such a "shifted" r.m. cannot be changed directly.      */
class RiskShifterFactorRiskModel extends FactorRiskModel implements InternalRef {
	private FactorRiskModel sourceRiskModel_;
	private RiskfactorGroup sourceRiskFactor_;
	private List<RiskfactorGroup> targetRiskFactors_;
	private boolean modified_ = false; 
	/**
	 * Shared by all workspaces and guarded by the synchronized factory. Each key is built from
	 * workspace, source model, source factor and target list. destroy() removes the entries that
	 * point to the destroyed instance.
	 */
	private static Map<FRMInfo, RiskShifterFactorRiskModel> riskModelCache_ = new HashMap<FRMInfo, RiskShifterFactorRiskModel>();
	
	/** private constructor, called by factory only.
	 * @param ws Workspace.
	 * @param id identity of this risk model to be constructed.
	 * @param desc definition or explanation to this risk model.
	 * @param sourceRiskModel source risk model built from (including sourceRiskFactor as a component factor in it).
	 * @param sourceRiskFactor source risk factor used to build a new risk model from.
	 * @param targetRiskFactors target risk factor group(s) the source risk factor is shifted onto.
	 */
	private RiskShifterFactorRiskModel(Workspace ws, String id, String desc, FactorRiskModel sourceRiskModel, RiskfactorGroup sourceRiskFactor, List<RiskfactorGroup> targetRiskFactors) {
		super(ws, id, desc, ws.getDate()) ;
		sourceRiskModel_ = sourceRiskModel;
		sourceRiskFactor_ = sourceRiskFactor;
		targetRiskFactors_ = targetRiskFactors;
	    ws.addWorkspaceElement(this) ;
	    // destroy() removes this registration again.
	    sourceRiskModel_.addDependent(this);
	    try {
	    	initialize();
	    } catch (IllegalStateException ex) {
	    	sourceRiskModel_.removeDependent(this);
	    	ws.removeWorkspaceElement(this);
	    	throw ex;
	    }
	}

	/** @param ws Workspace.
	 * @param sourceRiskModel source risk model built from (including sourceRiskFactor as a component factor in it).
	 * @param sourceRiskFactor source risk factor used to build a new risk model from.
	 * @param targetRiskFactors target risk factor group(s) the source risk factor is shifted onto.
	 * @return a cached or new RiskShifterFactorRiskModel instance, or the source risk model itself if the only target is the source factor.
	 */
	static synchronized FactorRiskModel getRiskShifterFactorRiskModel(Workspace ws, FactorRiskModel sourceRiskModel, RiskfactorGroup sourceRiskFactor, List<RiskfactorGroup> targetRiskFactors) { 
		validate(sourceRiskModel, sourceRiskFactor, targetRiskFactors) ;
		// Shifting a factor onto itself alone leaves the model unchanged, so the source model is
		// returned and nothing is cached.
		if (targetRiskFactors.size() == 1 && targetRiskFactors.contains(sourceRiskFactor)) {
			return sourceRiskModel ;
		}
		// Target order does not matter to this key, so [A, B] and [B, A] return the same cached
		// instance.
		FRMInfo frmInfo = new FRMInfo(ws, sourceRiskModel, sourceRiskFactor, targetRiskFactors);
		RiskShifterFactorRiskModel riskModel = riskModelCache_.get(frmInfo);
		if (riskModel == null) {
			riskModel = new RiskShifterFactorRiskModel(ws, ws.getUniqueElementName(Workspace.ElementType.RISKMODEL, "RiskShifterFactorRiskModel"), "Risk model generated from: " + sourceRiskModel.getIdentity(), sourceRiskModel, sourceRiskFactor, targetRiskFactors);
			riskModelCache_.put(frmInfo, riskModel);
		}
		return riskModel;
	}
	
	/** Throws an exception when the source risk model and its factors will not correspond to a risk model and factors within that risk model.
     * @param sourceRiskModel
     * @param sourceRiskFactor
     * @param targetRiskFactors
     */
    private static void validate(FactorRiskModel sourceRiskModel, RiskfactorGroup sourceRiskFactor, List<RiskfactorGroup> targetRiskFactors) {
    	// A null source is not an instance of anything, so it passes this test and is rejected by
    	// the null check below. Shifted models cannot be chained.
    	if (sourceRiskModel instanceof RiskShifterFactorRiskModel) {
    		throw new IllegalArgumentException("Source risk model cannot be a RiskShifterFactorRiskModel");
    	}
		if (sourceRiskModel == null) {
			throw new NullPointerException("Source risk model is null");
		}
		if (sourceRiskFactor == null) {
			throw new NullPointerException("Source risk factor is null");
		}
		if (sourceRiskFactor.getFactorRiskModel() != sourceRiskModel) {
			throw new IllegalArgumentException("Source risk factor should belong to source risk model");
		}
		// An empty target list passes every check here.
		if (targetRiskFactors == null || targetRiskFactors.contains(null)) {
			throw new NullPointerException("Target risk factors is null");
		}
		for (RiskfactorGroup rfg : targetRiskFactors) {
			if (rfg.getFactorRiskModel() != sourceRiskModel) {
				throw new IllegalArgumentException("All target risk factors should belong to source risk model");
			}
		}
	}

    /** Initialize this risk model from its source risk model; called by the constructor and lazily once updateElement() has marked it modified.
     */
    private void initialize() {
    	Workspace ws = getWorkspace();
    	Logger logger = ws.getLogger(); 
    	boolean built = false;
    	try {
    		// On a rebuild the previous native model is released before a new one replaces it.
    		if (frm != null) {
    			frm.release();
    			frm = null;
    		}
    		// Indices are positions in the source model. The target array keeps the order of
    		// targetRiskFactors_.
    		int indexOfSourceFactor = sourceRiskModel_.findFactorIndex(sourceRiskFactor_);
    		int[] targetFactors = new int[targetRiskFactors_.size()];
    		int i=0;
    		for (RiskfactorGroup targetFactor : targetRiskFactors_) {
    			int indexOfTargetFactor = sourceRiskModel_.findFactorIndex(targetFactor);
    			targetFactors[i] = indexOfTargetFactor;
    			i++;
    		}
    		frm = new com.bravivex.portfolioprecision2.FactorRiskModel(getIdentity(), sourceRiskModel_.getFactorRiskModel(), indexOfSourceFactor, targetFactors);
    		int numfactors = frm.getNumFactors(); 
    		// Only the first build creates the factor groups and the asset set. Later rebuilds
    		// keep those objects and refill their assets, so references held elsewhere stay valid.
    		if (!modified_) {
    			factorNames = new LinkedHashMap<RiskfactorGroup, String>();
    			for (int j=0; j<numfactors; j++) {
    				String factorName = frm.getFactorName(j);
    				RiskfactorGroup sourceRfg = sourceRiskModel_.getRiskfactorGroup(factorName);
    				InternalRiskfactorGroup rfg = new InternalRiskfactorGroup(this, translateFactorName(factorName), sourceRfg.getDescription(), super.getDate(), 
    					j, sourceRfg.getAssets(), sourceRfg.getFactorType());
    				factorNames.put(rfg, factorName);
    			}
    			riskAssetSet_ = new InternalRiskAssetSet(this, ws.getUniqueElementName(Workspace.ElementType.SET, getIdentity() + ".ASSETS"), "Assets of riskmodel", getAssets()); 
    		}
    		else {
    			for (int j=0; j<numfactors; j++) {
    				String factorName = frm.getFactorName(j);
    				RiskfactorGroup rfg = getRiskfactorGroup(factorName);
    				// The assets are copied first because removing from the set being iterated
    				// would fail.
    				Set<Asset> assets = new HashSet<Asset>(rfg.getAssets());
    				for (Asset asset : assets) {
    	    			rfg.removeAsset(asset);
    				}
    				RiskfactorGroup sourceRfg = sourceRiskModel_.getRiskfactorGroup(factorName);
    				Set<Asset> sourceAssets = sourceRfg.getAssets();
    				for (Asset asset : sourceAssets) {
    					rfg.addAsset(asset);
    				}
    			}
   				// Same copy-then-remove pattern as for the factor groups.
   				Set<Asset> assets = new HashSet<Asset>(riskAssetSet_.getAssets());
   				for (Asset asset : assets) {
    				riskAssetSet_.removeAsset(asset);
   				}
   				Set<Asset> sourceAssets = sourceRiskModel_.getRiskAssetSet().getAssets();
   				for (Asset asset : sourceAssets) {
    				riskAssetSet_.addAsset(asset);
   				}
    		}
    		super.updateElement();
    		built = true;
		}
		catch(Exception ex) {
			// Failures are logged and rethrown. The finally block keeps modified_ set after a
			// failure, so the next accessor retries the rebuild.
			logger.warn(ex.getMessage(), ex);
			throw new IllegalStateException(ex.getMessage(), ex);
		}
    	finally {
    		modified_ = !built;
    	}
    }
	
	@Override
    protected void updateElement() {
		// Rebuilding is deferred. This only marks the model and drops cached exposures, and the
		// next accessor that checks modified_ calls initialize().
		modified_ = true;
		Set<RiskfactorGroup> rfgs = getRiskfactors();
		for (RiskfactorGroup rfg : rfgs) {
			rfg.resetExposures();
		}
	}

	@Override
	public double getSpecificRisk(Asset a) {
		if (modified_) {
			initialize();
		}
		return frm.getSpecificRisk(a.getAssetSymbol());
	}

	@Override
	public int getAssetCount() {
		validityCheck();
		// Asset queries delegate to the source model and need no rebuild.
		return sourceRiskModel_.getAssetCount();
	}

	@Override
	public SortedSet<Asset> getAssets() {
		validityCheck();
		return Collections.unmodifiableSortedSet(sourceRiskModel_.getAssets());
	}

	@Override
	com.bravivex.portfolioprecision2.FactorRiskModel getFactorRiskModel() {
		if (modified_) {
			initialize();
		}
		return frm;
	}

	@Override
	AssetSymbolGroup getFactor(RiskfactorGroup rfg) {
		if (modified_) {
			initialize();
		}
		return super.getFactor(rfg);
	}

	@Override
	public boolean containsAsset(Asset a) {
		validityCheck();
		return getAssets().contains(a);
	}

	@Override
	public boolean containsAssets(Set<Asset> c) {
		validityCheck();
		return getAssets().containsAll(c);
	}

	@Override
	public RiskAssetSet getRiskAssetSet() {
		if (modified_) {
			initialize();
		}
		return super.getRiskAssetSet();
	}

	@Override
	public void makeFactorRiskless(RiskfactorGroup baseCurrencyFactorGroup, List<RiskfactorGroup> currencyFactorsGroup) {
		if (modified_) {
			initialize();
		}
		super.makeFactorRiskless(baseCurrencyFactorGroup, currencyFactorsGroup);
	}

	@Override
	public void setFactorExposure(RiskfactorGroup rfg, Asset a, double v) {
		unsupported("Cannot change exposure directly on the shifted risk model");
	}

	@Override
	public void setSpecificRisk(Asset a, double v) {
		unsupported("Cannot change specific risk directly on the shifted risk model");
	}

	private void unsupported(String message) {
		throw new UnsupportedOperationException(message);		
	}

	@Override
    public void destroy() {
		// The cache key cannot be rebuilt once the fields are nulled, so entries are found by
		// comparing the value with this instance.
		super.destroy();
		sourceRiskModel_.removeDependent(this);
		sourceRiskModel_ = null;
		sourceRiskFactor_ = null;
		targetRiskFactors_ = null;
		// Keys are collected first because removing from the map while iterating its entry set
		// would fail.
		synchronized (RiskShifterFactorRiskModel.class) {
			Set<FRMInfo> keys = new HashSet<FRMInfo>(); 
			for (Map.Entry<FRMInfo, RiskShifterFactorRiskModel> entry : riskModelCache_.entrySet()) {
				if (entry.getValue() == this) {
					keys.add(entry.getKey());
				}
			}
			for (FRMInfo g : keys) {
				riskModelCache_.remove(g);
			}
		}
	}
	
	/** Used as the key for caching created instances in riskModelCache_.
	 */
	private static class FRMInfo {
		private Workspace wsp_;
		private FactorRiskModel sourceFRM_;
		private RiskfactorGroup sourceRFG_;
		private List<RiskfactorGroup> targetRFGs_;
		
	    private FRMInfo(Workspace ws, FactorRiskModel sourceRiskModel, RiskfactorGroup sourceRiskFactor, List<RiskfactorGroup> targetRiskFactors) {
	    	wsp_ = ws;
	    	sourceFRM_ = sourceRiskModel;
	    	sourceRFG_ = sourceRiskFactor;
	    	targetRFGs_ = targetRiskFactors;
	    }
	    
	    @Override
	    public boolean equals(Object obj) {
	    	if (obj instanceof FRMInfo) {
	    		FRMInfo frmInfo = (FRMInfo) obj;
	    		if (frmInfo.wsp_ == wsp_ && frmInfo.sourceFRM_ == sourceFRM_ && frmInfo.sourceRFG_ == sourceRFG_) {
	    			return compareTargetRiskFactors(frmInfo.targetRFGs_);
	    		}
	    	}
	    	return false;
	    }
	    
	    private boolean compareTargetRiskFactors(List<RiskfactorGroup> targetRiskFactors) {
	    	if (targetRiskFactors.size() != targetRFGs_.size()) {
	    		return false;
	    	}
	    	for (RiskfactorGroup rfg : targetRiskFactors) {
	    		// Membership uses the list's contains, so it relies on RiskfactorGroup equality.
	    		if (!targetRFGs_.contains(rfg)) {
	    			return false;
	    		}
	    	}
	    	return true;
	    }
	    
	    @Override
	    public int hashCode() {
	        // Target hashes are summed, which ignores order and so agrees with equals.
	        return 9*getClass().getName().hashCode() + 17 + wsp_.hashCode() + sourceFRM_.hashCode() + sourceRFG_.hashCode() + getTargetFactorsHashCode();
	      }
	    
	    private int getTargetFactorsHashCode() {
	    	int hashCode = 0;
	    	for (RiskfactorGroup rfg : targetRFGs_) {
	    		hashCode += rfg.hashCode();
	    	}
	    	return hashCode;
	    }
	}
}
