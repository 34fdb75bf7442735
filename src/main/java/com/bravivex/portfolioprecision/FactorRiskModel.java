/*
 * Wraps an underlying portfolioprecision2 factor risk model (frm) in a workspace element that
 * tracks assets, one RiskfactorGroup per factor, and edits made to specific risks, exposures and
 * covariances. Every constructor funnels into initialize, which validates dimensions, loads frm,
 * creates the groups and registers the model with the workspace. Setters write to frm, record old
 * and new values through storeDiff, and, for assets that are not proxies, mirror the write into
 * originalFrm_ once that copy exists. Proxy assets take their values from a
 * RiskCharacteristicsCalculator and are recomputed lazily: updateElement sets modified_, and most
 * readers clear it and recompute before answering.
 */
package com.bravivex.portfolioprecision;

import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.google.common.math.DoubleMath;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * A factor risk model
 */
public class FactorRiskModel extends RiskModel {

	/**
	 * Joins the model identity and a raw factor name into a group name, so model "RM1" and factor
	 * "Value" give the group "RM1.Value".
	 */
	public static final String FACTORNAME_DELIMITER = ".";
	/**
	 * Sorted set of every asset in the model; kept in step with riskAssetSet_ through
	 * addAssetIntoInnerList.
	 */
	private SortedSet<Asset> assets; 
	// Key: RiskFactorGroup; Value: string
	protected Map<RiskfactorGroup, String> factorNames;
	/**
	 * Proxy assets mapped to the calculators that derive their values; an asset is a proxy exactly
	 * when it has an entry here.
	 */
	private LinkedHashMap<Asset, RiskCharacteristicsCalculator> assetAdderMap;

	/**
	 * Holds the live values; every getter and setter reads or writes through it, and it is
	 * released on teardown.
	 */
	protected com.bravivex.portfolioprecision2.FactorRiskModel frm;
	
	// lazily created copy of the FRM, kept in sync with edits of non-proxy assets
	protected com.bravivex.portfolioprecision2.FactorRiskModel originalFrm_;
    /**
     * Workspace asset set mirroring assets, created once initialize has loaded all assets.
     */
    protected RiskAssetSet riskAssetSet_;
	/**
	 * Set by the updateElement override and cleared by the refresh, so many edits cost one
	 * recomputation of proxy values.
	 */
	private boolean modified_;

  /**
   * One off-diagonal specific covariance between two assets; equals compares assets exactly and
   * the covariance within 0.000001, while hashCode uses only the assets, so objects that are equal
   * always share a hash code.
   */
  @SuppressFBWarnings
	public static class SpecificCovariance implements Comparable<SpecificCovariance> { 
		private Asset a1;
		private Asset a2;
		private double cov;
		public SpecificCovariance(Asset a1, Asset a2, double cov) {
			this.a1 = a1;
			this.a2 = a2;
			this.cov = cov;
		}
		public Asset getAsset1() {
			return a1;
		}
		public Asset getAsset2() {
			return a2;
		}
		public double getCovariance() {
			return cov;
		}
		@Override
		public boolean equals(Object obj) {
			if (obj == null) { return false; }
			if (obj == this) { return true; }
			if (obj.getClass() != getClass()) {
				return false;
			}
			SpecificCovariance rhs = (SpecificCovariance) obj;
			return new EqualsBuilder()
					.append(a1, rhs.a1)
					.append(a2, rhs.a2)
					// Compare within tolerance.
					.append(DoubleMath.fuzzyEquals(cov, rhs.cov, 0.000001), true)
					.build();
		}
		@Override
		public int hashCode() {
			return new HashCodeBuilder(17, 53)
					.append(a1)
					.append(a2)
					.toHashCode();
		}
		@Override
		public int compareTo(SpecificCovariance sp) {
			String id = getId(a1)+"-"+getId(a2);
			String spId = getId(sp.a1) + "-" + getId(sp.a2);
			return (id).compareTo(spId);
		}
		private String getId (Asset a) {
			return (a != null) ? a.getIdentity() : "";
		}
	}

	/**
	 * Takes a fresh unique risk-model name from the workspace as identity, with no description and
	 * no date.
	 */
	public FactorRiskModel(Workspace ws, Set<AssetValue> srz, String[] fz, Set<AssetValue>[] expz, double[][] covariances, String[] fdz) {
		this(ws, ws.getUniqueElementName(Workspace.ElementType.RISKMODEL), null, null, srz, fz, expz, covariances, fdz);
	}

  /**
   * Builds a model with specific risks only and zero factors, so initialize skips all factor
   * checks.
   */
  public FactorRiskModel(Workspace ws, String id, String desc, Date d, Set<AssetValue> srz) {
    this(ws, id, desc, d, srz, new String[0], new Set[0], new double[0][], null);
  }

  /**
   * Uses the identity as description and the workspace date; a symbol the workspace doesn't know
   * is skipped along with its specific risk, without any error.
   */
  public FactorRiskModel(Workspace ws, String id, String[] symbols, double specificRisks[]) {
    super(ws, id, id, ws.getDate());

    checkSameDimension(symbols, specificRisks);

    Set<AssetValue> srz = new HashSet<>();
    for (int i = 0; i < symbols.length; ++i) {
      if (ws.getAsset(symbols[i]) != null) {
        srz.add(new AssetValue(ws.getAsset(symbols[i]), specificRisks[i]));
      }
    }

    initialize(ws, id, srz, new String[0], new Set[0], new double[0][], null, null);
    diffSupported_ = true;
  }

	public FactorRiskModel(Workspace ws, String id, String desc, Date d, Set<AssetValue> srz, String[] fz, 
			Set<AssetValue>[] expz, double[][] covariances, String[] fdz) {

     this(ws, id, desc, d, srz, fz, expz, covariances, fdz, null);
  }

	public FactorRiskModel(Workspace ws, String id, String desc, Date d, Set<AssetValue> srz, String[] fz,
			Set<AssetValue>[] expz, double[][] covariances, String[] fdz, String[] factorTypes) {
		super(ws, id, desc, d);
		initialize(ws, id, srz, fz, expz, covariances, fdz, factorTypes);
		diffSupported_ = true;
	}
	
	protected FactorRiskModel(Workspace ws, String id, String desc, Date d) {
		super(ws, id, desc, d);
	}

  /**
   * Reads flat arrays: factorCovariances row-major with length factors squared, and
   * factorExposures grouped by factor with length factors times symbols. With two factors and
   * three symbols, the exposure of factor 1 to symbol 2 sits at 1*3+2 = 5.
   */
  public FactorRiskModel(Workspace ws, String id, String[] symbols, String[] factorNames, double[] specificRisks, double[] factorExposures, double[] factorCovariances) {
    super(ws, id, null, ws.getDate());

    checkSameDimension(symbols, specificRisks);

    if (factorExposures == null || factorCovariances == null) {
      throw new IllegalArgumentException("The factor exposure or factor covariance array cannot be NULL.");
    }

    // Three factor names need nine covariances; any other length throws before any asset is looked
    // up.
    final boolean covLenCond = (factorCovariances.length == (factorNames.length * factorNames.length));
    if (!covLenCond) {
      throw new IllegalArgumentException("Dimension of covariance matrix [" + factorCovariances.length + 
          "] is inconsistent with that of factors [" + factorNames.length + "].");
    }

    final boolean facExpLenCond = (factorExposures.length == (factorNames.length * symbols.length));
    if (!facExpLenCond) {
      throw new IllegalArgumentException("Dimension of factor exposures [" + factorExposures.length +
          "]is inconsistent with that of facotrs [" + factorNames.length + "] and assets [" + symbols.length + "].");
    }

    Set<AssetValue> specificRisks2 = new HashSet<>();
    for (int i = 0; i < symbols.length; ++i) {
      if (ws.getAsset(symbols[i]) != null) {
        specificRisks2.add(new AssetValue(ws.getAsset(symbols[i]), specificRisks[i]));
      }
    }

    Set<AssetValue>[] expz = new Set[factorNames.length];
    for (int i = 0; i < factorNames.length; ++i) {
      Set<AssetValue> factor = new HashSet<>();
      
      for (int j = 0; j < symbols.length; ++j) {
        if (ws.getAsset(symbols[j]) != null) {
          // Unknown symbols are skipped here too, and their exposure values are never read.
          factor.add(new AssetValue(ws.getAsset(symbols[j]), factorExposures[i * symbols.length + j]));
        }
      }
      expz[i] = factor;
    }

    double[][] covariances = new double[factorNames.length][factorNames.length];
    for (int i = 0; i < covariances.length; ++i) {
      for (int j = 0; j < covariances[i].length; ++j) {
        // Unflattens row by row: with three factors, entry [1][2] comes from index 1*3+2 = 5.
        covariances[i][j] = factorCovariances[i * factorNames.length + j];
      }
    }

    initialize(ws, id, specificRisks2, factorNames, expz, covariances, null, null);
    diffSupported_ = true;
  }

  /**
   * Same as the flat-array form, but exposures are indexed [factor][symbol] and covariances arrive
   * already as a matrix.
   */
  public FactorRiskModel(Workspace ws, String id, String[] symbols, String[] fz, double[] sr, double[][] factorExp, double[][] covariances) {
    super(ws, id, null, ws.getDate());

    checkSameDimension(symbols, sr);
    // Reads factorExp[0], so at least one exposure row is needed even before the factor count is
    // compared.
    checkSameDimension(symbols, factorExp[0]);
    checkSameDimension(fz, factorExp);

    Set<AssetValue> specificRisks2 = new HashSet<>();
    for (int i = 0; i < symbols.length; ++i) {
      if (ws.getAsset(symbols[i]) != null) {
        specificRisks2.add(new AssetValue(ws.getAsset(symbols[i]), sr[i]));
      }
    }

    Set<AssetValue>[] expz = new Set[fz.length];
    for (int i = 0; i < fz.length; ++i) {
      Set<AssetValue> factor = new HashSet<>();

      for (int j = 0; j < symbols.length; ++j) {
        if (ws.getAsset(symbols[j]) != null) {
          factor.add(new AssetValue(ws.getAsset(symbols[j]), factorExp[i][j]));
        }
      }
      expz[i] = factor;
    }

    initialize(ws, id, specificRisks2, fz, expz, covariances, null, null);
    diffSupported_ = true;
  }

	/**
	 * Performs every constructor's real work; fdz and factorTypes may be null, and otherwise must
	 * hold one entry per factor.
	 */
	private void initialize(Workspace ws, String id, Set<AssetValue> srz, String[] fz, Set<AssetValue>[] expz, double[][] covariances, String[] fdz, String factorTypes[]) {
		int numFactors = fz.length;
        boolean debug;
        // Checking if our input data is all in order.
        if (numFactors > 0) {
    		// Checks only that the first row's length equals the number of rows; other rows are
    		// not inspected.
    		if (covariances.length != covariances[0].length) {
    			throw new IllegalArgumentException("covariance matrix must be symmetrical");
    		}
    		if (covariances.length != numFactors) {
    			throw new IllegalArgumentException("covariance matrix must contain same number of factors");
    		}
    		if (expz.length > numFactors) {
    			throw new IllegalArgumentException("exposure matrix has too many factors");
    		}
    		if (expz.length < numFactors) {
    			throw new IllegalArgumentException("exposure matrix has too few factors");
    		}
    		if (fdz != null && fdz.length != numFactors) {
    			throw new IllegalArgumentException("descriptions must contain same number of factors");
    		}
          if (factorTypes != null && factorTypes.length != numFactors) {
            throw new IllegalArgumentException("factor types must contain same number of factors");
          }
        }
        
        Logger logger = ws.getLogger();
        // Fresh collections are created before the try so that tearDownRiskModel can walk
        // factorNames if anything below throws.
        assets = new TreeSet<Asset>();
        assetAdderMap = new LinkedHashMap<Asset, RiskCharacteristicsCalculator>();
        factorNames = new LinkedHashMap<RiskfactorGroup, String>(numFactors);

        if (logger.isDebugEnabled()) {
                logger.debug("Creating riskmodel \"" + id + "\"");
        }

        try {
        	frm = new com.bravivex.portfolioprecision2.FactorRiskModel(ws.getEnvironment(), id, numFactors);
        	debug = logger.isDebugEnabled();

        	if (srz != null) {
        		for (AssetValue av: srz) {
        			Asset a = av.getAsset();
        			// Only assets that come with a specific risk are checked against the
        			// workspace; each one enters frm with that risk as its third argument.
        			if (a.getWorkspace() != ws) {
        				throw new IllegalArgumentException("assets must be in same workspace");
        			}
        			frm.addAsset(a.getAssetSymbol(), 0.0, av.getValue(), 0.0);
        			assets.add(a);
        			if (debug) {
        				logger.debug("added asset \"" + a.getIdentity() + "\" to riskmodel with specific risk " + av.getValue());
        			}
        		}
        	}       	

        	for (int i = 0; i < numFactors; ++i) {
        		final String factor = fz[i];
        		// factor names can't be null or empty
        		// are all factor names unique?
        		if (factor == null || factor.trim().equals("") || factorNames.containsValue(factor)) {
        			throw new IllegalArgumentException("Factor name not unique: " + factor);
        		}
        		frm.setFactorName(i, factor);
        		if (debug) {
        			logger.debug("added factor \"" + factor + "\" (" + i + ") to riskmodel");
        		}
                
        		Set<Asset> factorAssets = new HashSet<Asset>();

                for(AssetValue av: expz[i]) {
                    	Asset a = av.getAsset();
                    	// An asset that has an exposure but no specific risk enters frm with
                    	// zeros, so it counts as a model asset all the same.
                    	if (!frm.containsAssetSymbol(a.getAssetSymbol())) {
                    		frm.addAsset(a.getAssetSymbol(), 0.0, 0.0, 0.0);
                    		assets.add(a);
                    		if (debug) {
                    			logger.debug("added asset \"" + a.getIdentity() + "\" with no specific risk");
                    		}
                    	}
                    	// Ignore zero-exposures.
                    	if (av.getValue() != 0) {
                    		factorAssets.add(a);
                    		frm.setExposure(i, a.getAssetSymbol(), av.getValue());
                    		if (debug) {
                    			logger.debug("added to factor \"" + factor + "\" (" + i + ") asset \"" + a.getIdentity() + "\" with exposure " + av.getValue());
                    		}
                    	}
                }

                // The group is named through translateFactorName and keeps the factor index i;
                // getRiskfactorGroup and findFactorName depend on that naming.
                RiskfactorGroup rfg = new RiskfactorGroup(this, translateFactorName(factor),
                		fdz == null ? null : fdz[i],
                		super.getDate(), i, factorAssets, factorTypes == null ? null : factorTypes[i]);
                factorNames.put(rfg, factor);
                
        	}
        	
        	// Only the upper triangle is passed to the FRM.
        	for (int i = 0; i < numFactors; ++i) {
        		// Starting j at i skips the lower triangle, so covariances[1][0] is never read and
        		// only [0][1] reaches frm.
        		for (int j = i; j < numFactors; ++j) {
                    	double covariance = covariances[i][j];
                    	frm.setCovariance(i, j, covariance);
                    	if (debug) {
                    		logger.debug("set covariance [\"" + fz[i] + "\" (" + i + ")] [\"" + fz[j] + "\" (" + j + ")] to " + covariance);
                    	}                    	
                }
        	}
        	
        	// Registration happens only after every check has passed; a failure after this point
        	// is still covered by the teardown below.
        	ws.addWorkspaceElement(this);
            riskAssetSet_ = new RiskAssetSet(this, id + ".ASSETS", "Assets of riskmodel", assets);

        } catch (IllegalArgumentException iae) {
        	// Destroys any groups and releases the partly built frm, then rethrows so the caller
        	// sees the original error.
        	tearDownRiskModel();
        	throw iae;
        }
	}
	
	/**
	 * The logging helpers go through the workspace on every call, so they pick up whatever logger
	 * the workspace currently holds.
	 */
	private boolean isDebugEnabled(){
		return this.getLogger().isDebugEnabled();
	}
	
	private Logger getLogger(){
		return this.getWorkspace().getLogger();
	}
	
	private void showDebugMessage(String message){
		if(isDebugEnabled()){
			getLogger().debug(message);
		}
	}

	/**
	 * Goes straight to frm by asset symbol, without a validity check and without refreshing proxy
	 * values.
	 */
	public double getSpecificCovariance(Asset a1, Asset a2) {
		return frm.getSpecificCovariance(a1.getAssetSymbol(), a2.getAssetSymbol());
	}
	
	public SpecificCovariance[] getSpecificCovariances() {
		// Maps each underlying entry's symbols back to workspace assets through findAsset.
		com.bravivex.portfolioprecision2.FactorRiskModel.SpecificCovariance[] spcs = frm.getSpecificCovariances();
		SpecificCovariance[] rval = new SpecificCovariance[spcs.length];
		for (int i=0; i<spcs.length;i++) {
			rval[i] = new SpecificCovariance(findAsset(spcs[i].asset1_), findAsset(spcs[i].asset2_), spcs[i].covariance_);
		}
		return rval;
	}

	public double getSpecificRisk(Asset a) {
		validityCheck();
		// Only a proxy asset needs its pending recomputation before frm is read; for other assets
		// frm is already current.
		if(isProxyAsset(a)) {
			updateRiskCharacteristicsOfProxyAssetsIfNecessary();
		}
		return frm.getSpecificRisk(a.getAssetSymbol());
	}
	
	private boolean isProxyAsset(Asset asset) {
		// After teardown the map is null and every asset counts as a non-proxy.
		return assetAdderMap != null ? (assetAdderMap.get(asset) != null) : false;
	}
		
	public double getCovariance(RiskfactorGroup rfg1, RiskfactorGroup rfg2) {
		validityCheck();
		// A group that doesn't belong to this model has no entry in the map, so it gives null and
		// ends in the exception below.
		String factor1 = factorNames.get(rfg1);
		String factor2 = factorNames.get(rfg2);
		if (factor1 == null || factor2 == null) {
			throw new IllegalArgumentException("factors can't be null");
		}
		if(this.getWorkspace().getLogger().isDebugEnabled()) {
			this.getWorkspace().getLogger().debug("getting covariance for " + factor1 + " " + factor2);
		}
		return frm.getCovariance(factor1, factor2);
	}
	
	/**
	 * Groups are destroyed while factorNames still refers to them; afterwards every field is
	 * nulled, and both the frm and its copy are released.
	 */
	private void tearDownRiskModel() {
        for (RiskfactorGroup rfg: factorNames.keySet())  {
                rfg.destroyRiskfactor();
        }
        factorNames = null;
        assets = null;
        if (riskAssetSet_ != null) {
              riskAssetSet_.destroyAssetSet();
        }
        riskAssetSet_ = null;
        if (frm != null) {
            frm.release();
        }
        frm = null;
        if (originalFrm_ != null) {
            originalFrm_.release();
            originalFrm_ = null;
        }
        assetAdderMap = null;
	}
	
	
	/**
	 * Prefixes a raw factor name with the model identity and the delimiter; findFactorName strips
	 * the same prefix.
	 */
	protected String translateFactorName(String name) {
        return this.getIdentity() + FACTORNAME_DELIMITER + name;
	}
	

    @Override
	public void destroy() {
		// Runs the parent's destroy first, then releases this model's groups, asset set and
		// underlying models.
		super.destroy();
		tearDownRiskModel();
	}
	
    public void setFactorExposure(RiskfactorGroup rfg, Asset a, double v) {
	    setFactorExposure(rfg, a, v, true, false);
    }

    public void setFactorExposure(RiskfactorGroup rfg, Collection<AssetValue> assetValues) {
      // Suppresses the per-asset update and sends one parent update after the whole batch; the
      // first failing entry stops the loop and leaves earlier writes in place.
      assetValues.forEach(av -> setFactorExposure(rfg, av.getAsset(), av.getValue(), false, false));
      super.updateElement();
    }

    /**
     * isProxyAsset marks writes computed by a calculator: they skip storeDiff and are not mirrored
     * to originalFrm_, so diffs and the copy reflect user edits only.
     */
    private void setFactorExposure(RiskfactorGroup rfg, Asset a, double v, boolean updateElement, boolean isProxyAsset) {
		validityCheck();
		editableValuesCheck();
		if (rfg.getFactorRiskModel() != this) {
			throw new IllegalArgumentException("risk factor group must be in riskmodel");
		}
		if (a == null) {
			throw new IllegalArgumentException("asset can't be null");
		}
        // Must run before frm is written, because storeDiff reads the current value as the old
        // one.
        if(!isProxyAsset) storeDiff(a, rfg, new Double(v));
		if (!(frm.containsAssetSymbol(a.getAssetSymbol()))) {
			// If the asset isn't in the FRM, add it with a 0 for specific risk.
			frm.addAsset(a.getAssetSymbol(), 0.0, 0.0, 0.0);
            this.addAssetIntoInnerList(a);
            if (!isProxyAsset && originalFrm_ != null) {
                originalFrm_.addAsset(a.getAssetSymbol(), 0.0, 0.0, 0.0);
            }
        }
        // A zero exposure drops the asset from the group's membership, but the zero is still
        // written to frm.
        if (v == 0.0) {
        	rfg.removeAsset(a);
        }
        else {
            rfg.addAsset(a);
        }
		frm.setExposure(rfg.getFactorIndex(), a.getAssetSymbol(), v);
        if (!isProxyAsset && originalFrm_ != null) {
            originalFrm_.setExposure(rfg.getFactorIndex(), a.getAssetSymbol(), v);
        }
        	// Keep the group's exposures in sync.
        rfg.updateExposuresIfExists(a, v);
        
        // When diffs are not supported, every edit calls setProviderActive(false).
        if (!isDiffSupported()) {
    		setProviderActive(false);
    	} 
        if (updateElement) {
            super.updateElement();
        }
	}
	
	/**
	 * Writes the pair only to frm; unlike the other setters it neither mirrors into originalFrm_,
	 * stores a diff, nor calls updateElement.
	 */
	public void setSpecificCovariance(Asset a1, Asset a2, double cov) {
		validityCheck();
		editableValuesCheck();
	        if (a1 == null || a2 == null) { 
	        	throw new IllegalArgumentException("asset can't be null"); 
	        }

		// If the covariance is between an asset and itself, 
		// then we'll call setSpecificRisk(asset, sqrt(covariance)). 
		if (a1.equals(a2)) {
				// A variance of 0.04 becomes a specific risk of 0.2; a negative value gives NaN
				// from Math.sqrt.
				setSpecificRisk(a1, Math.sqrt(cov));
				return;
		}
			
		if (!frm.containsAssetSymbol(a1.getAssetSymbol())) {
				// If the asset isn't in the FRM, add it here with a 0 for specific risk.
				frm.addAsset(a1.getAssetSymbol(), 0.0, 0.0, 0.0);
				// Also add the asset to our sorted set now too.
	                       this.addAssetIntoInnerList(a1);
		}
		if (!frm.containsAssetSymbol(a2.getAssetSymbol())) {
				frm.addAsset(a2.getAssetSymbol(), 0.0, 0.0, 0.0);
	                        this.addAssetIntoInnerList(a2);
		}
				
		// Finally, set the specific covariance
		frm.setSpecificCovariance(a1.getAssetSymbol(), a2.getAssetSymbol(), cov);
	
		if (!isDiffSupported()) {
			setProviderActive(false);
		}
	}

  /**
   * Checks validity once for the batch; a null asset halfway through throws after the earlier
   * pairs have already been written.
   */
  public void setSpecificCovariances(Collection<SpecificCovariance> spCovs) {
    validityCheck();
    editableValuesCheck();
    for(SpecificCovariance spc : spCovs) {
      Asset a1 = spc.getAsset1();
      Asset a2 = spc.getAsset2();
      double cov = spc.getCovariance();
      if (a1 == null || a2 == null) {
        throw new IllegalArgumentException("asset can't be null");
      }

      // If the covariance is between an asset and itself,
      // then we'll call setSpecificRisk(asset, sqrt(covariance)).
      if (a1.equals(a2)) {
        // Diagonal entries go through setSpecificRisk, which, unlike the off-diagonal pairs,
        // records a diff and sends an update per entry.
        setSpecificRisk(a1, Math.sqrt(cov));
        continue;
      }

      if (!frm.containsAssetSymbol(a1.getAssetSymbol())) {
        // If the asset isn't in the FRM, add it here with a 0 for specific risk.
        frm.addAsset(a1.getAssetSymbol(), 0.0, 0.0, 0.0);
        // Also add the asset to our sorted set now too.
        this.addAssetIntoInnerList(a1);
      }
      if (!frm.containsAssetSymbol(a2.getAssetSymbol())) {
        frm.addAsset(a2.getAssetSymbol(), 0.0, 0.0, 0.0);
        this.addAssetIntoInnerList(a2);
      }

      // Finally, set the specific covariance
      frm.setSpecificCovariance(a1.getAssetSymbol(), a2.getAssetSymbol(), cov);
    }
    if (!isDiffSupported()) {
      setProviderActive(false);
    }
  }

	public void setSpecificRisk(Asset a, double v) {
	    setSpecificRisk(a, v, true, false);
	}

    /**
     * Mirrors the value into originalFrm_ for non-proxy assets, adding the asset there when the
     * copy doesn't yet hold it.
     */
    private void setSpecificRisk(Asset a, double v, boolean updateElement, boolean isProxyAsset) {
		validityCheck();
		editableValuesCheck();
		if (a == null) {
			throw new IllegalArgumentException("asset can't be null");
		}
		// Captured before the write so that the old value is the one still in frm.
		if(!isProxyAsset) storeDiff(a, null, new Double(v));
		if (frm.containsAssetSymbol(a.getAssetSymbol())) {
			frm.setSpecificRisk(a.getAssetSymbol(), v);
		}
		else {
			// If the asset isn't in the FRM, add it with a 0 for all factor exposures.
			frm.addAsset(a.getAssetSymbol(), 0, v, 0);
                        this.addAssetIntoInnerList(a);
                }
    		if(!isProxyAsset && originalFrm_ != null) {
    			if(originalFrm_.containsAssetSymbol(a.getAssetSymbol())) {
    				originalFrm_.setSpecificRisk(a.getAssetSymbol(), v);
    			} else {
    				originalFrm_.addAsset(a.getAssetSymbol(), 0, v, 0);
    			}
    		}
    		if (!isDiffSupported()) {
    			setProviderActive(false);
    		}
    		if (updateElement) {
                super.updateElement();
    		}
	}
	
	/**
	 * The old value is null for an asset not yet in frm, the specific risk when rfg is null, and
	 * otherwise the group composition, or 0.0 when the asset is not a member.
	 */
	protected void storeDiff(Asset a, RiskfactorGroup rfg, Object newValue){
		Double oldValue = null;
		if (frm.containsAssetSymbol(a.getAssetSymbol())) {
			if (rfg == null) {
				oldValue = new Double(frm.getSpecificRisk(a.getAssetSymbol()));
			} else {
				oldValue = new Double(rfg.getAssets().contains(a) ? rfg.getComposition(a) : 0.0);
			}
		}
		storeDiff(a, rfg, newValue, oldValue);
	}

	@Override
	public int getCovarianceElementCount() {
		validityCheck();
		return factorNames.size();
	}

	@Override
	public int getAssetCount() {
		validityCheck();
		return assets.size();
	}
	
    public SortedSet<Asset> getProxyAssets() {
                // Returns a sorted copy, so later proxy additions don't show up in it.
                return new TreeSet<Asset>(assetAdderMap.keySet());
    }
    
    @Override
	public SortedSet<Asset> getAssets() {
		validityCheck();
		// Read-only view of the live set, so assets added later do appear in it.
		return Collections.unmodifiableSortedSet(assets);
	}

	@Override
	public Set<RiskfactorGroup> getCovarianceElements() {
		validityCheck();
		// Refreshes proxy values first, because callers can read exposures through the returned
		// groups.
		updateRiskCharacteristicsOfProxyAssetsIfNecessary();
		return Collections.unmodifiableSet(factorNames.keySet());
	}

	@Override
	public boolean containsAsset(Asset a) {
		validityCheck();
		return assets.contains(a);
	}

	@Override
	public boolean containsAssets(Set<Asset> c) {
		validityCheck();
		return assets.containsAll(c);
	}

	@Override
	public boolean containsCompositeAssets() {
		validityCheck();
		// Always false for this model.
		return false;
	}

	public String[] getFactorNames() {
		validityCheck();
		Collection<String> names = factorNames.values();
		// Follows the insertion order of factorNames, which is the factor index order.
		return names.toArray(new String[names.size()]);
	}

	public RiskfactorGroup getRiskfactorGroup(String factor) {
		validityCheck();
		updateRiskCharacteristicsOfProxyAssetsIfNecessary();
		// Looks the group up by its translated name in the workspace, so factor "Value" of model
		// "RM1" is found as "RM1.Value".
		return (RiskfactorGroup) getWorkspace().getGroup(translateFactorName(factor));
	}

	public Set<RiskfactorGroup> getRiskfactors() {
		validityCheck();
		updateRiskCharacteristicsOfProxyAssetsIfNecessary();
		return Collections.unmodifiableSet(factorNames.keySet());
	}
	
	/**
	 * Package-private, with no validity check; resolves the group's raw name and asks frm for the
	 * matching symbol group.
	 */
	AssetSymbolGroup getFactor(RiskfactorGroup rfg) {
		if (rfg.getFactorRiskModel() != this) {
			throw new IllegalArgumentException("risk factor group must be in riskmodel");
		}
		updateRiskCharacteristicsOfProxyAssetsIfNecessary();
		String factor = factorNames.get(rfg);
		return frm.getFactor(factor);
	}
	
	public int getFactorCount() {
		validityCheck();
		return factorNames.size();
	}

	public double getFactorExposure(RiskfactorGroup rfg, Asset a) {
		validityCheck();
		if (rfg.getFactorRiskModel() != this) {
			throw new IllegalArgumentException("risk factor group must be in riskmodel");
		}
		updateRiskCharacteristicsOfProxyAssetsIfNecessary();
		// Read from the group's composition rather than from frm, after proxy values have been
		// refreshed.
		return rfg.getComposition(a);
	}

	
	/**
	 * Refreshes proxies so that callers get the frm with current proxy values.
	 */
	com.bravivex.portfolioprecision2.FactorRiskModel getFactorRiskModel(){
		updateRiskCharacteristicsOfProxyAssetsIfNecessary();
		return frm;
	}
    
	
	// Lazily creates a copy of the FRM under a unique name.
	com.bravivex.portfolioprecision2.FactorRiskModel getOriginalFactorRiskModel() {
		// Until this first call, setters don't mirror anything, so the copy starts from frm's
		// state at this moment and is then kept in sync.
		if (originalFrm_ == null) {
	            String name = getWorkspace().getUniqueElementName(Workspace.ElementType.RISKMODEL, frm.getName());
	      originalFrm_ = new com.bravivex.portfolioprecision2.FactorRiskModel(name, frm);
		}
		return originalFrm_;
	}
	

	/**
	 * Turns every group into its frm index, then applies the same change to the live model and, if
	 * it exists, the copy, so both stay aligned.
	 */
	public void makeFactorRiskless (final RiskfactorGroup baseCurrencyFactorGroup, final List<RiskfactorGroup> currencyFactorsGroup) {
		validityCheck();
		updateRiskCharacteristicsOfProxyAssetsIfNecessary();
		int indexOfBaseCurrencyFactorGroup = findFactorIndex(baseCurrencyFactorGroup);
          
		final int[] currencyfactors = new int [currencyFactorsGroup.size()];
		int i = 0;

		for (RiskfactorGroup nextCurrencyFactor : currencyFactorsGroup) {
			// for the factor that is supplied as the argument, find the index.
			int indexOfCurrentCurrencyFactor = findFactorIndex(nextCurrencyFactor);
			currencyfactors[i] = indexOfCurrentCurrencyFactor;
			i++;
		}
           
		// call cpp code here
		frm.makeFactorRiskless(indexOfBaseCurrencyFactorGroup, currencyfactors);
		// Update the original FRM too.
		if (originalFrm_ != null) {
		    originalFrm_.makeFactorRiskless(indexOfBaseCurrencyFactorGroup, currencyfactors);
		}
	}

	     protected int findFactorIndex(RiskfactorGroup group) {
             // Strips the group name back to the raw factor name and resolves its index in frm.
             return frm.findFactor(findFactorName(group));
	     }

       protected String findFactorName(Group group) {
             String groupID = group.getIdentity();
	           String prefixID = this.getIdentity() + FACTORNAME_DELIMITER;
                 int prefixLength = prefixID.length();
                 // Cuts by the prefix length alone and does not check the prefix text: "RM1.Value"
                 // in model "RM1" gives "Value".
                 String factorID = groupID.substring(prefixLength);
                 return factorID;
        }
	 
	public FactorRiskModel
	       shiftFactorRisk (RiskfactorGroup marketFactor, List<RiskfactorGroup> targetFactors) {
	       // Refreshes proxies before delegating, so the shifted model sees current values.
	       validityCheck();
              updateRiskCharacteristicsOfProxyAssetsIfNecessary();
	       return RiskShifterFactorRiskModel.getRiskShifterFactorRiskModel(this.getWorkspace(), this, marketFactor, targetFactors);
       }
       
    void addAssetIntoInnerList(final Asset a){
        // Adds to riskAssetSet_ only when the sorted set did not already hold the asset, which
        // keeps the two from holding duplicates.
        if(assets.add(a)){
        	riskAssetSet_.addAsset(a);	
        }
    } 
       
    /**
     * Exposure keys are raw factor names; a name with no group yields null and fails when its
     * exposure is set. A null specificRisk fails on unboxing.
     */
    public void addAsset(Asset asset, Double specificRisk, Map<String,Double>factorExposures){
        if(asset.getWorkspace() != getWorkspace()) {
            throw new IllegalArgumentException("assets must be in same workspace");
        }
        if(this.getAssets().contains(asset)){
            throw new IllegalArgumentException("The asset \""+asset.getIdentity()+"\" is already present in the Factor Risk Model");
        }
        
        // Writes with the update suppressed, then sends a single updateElement through this
        // class's override at the end, which sets modified_.
        this.setSpecificRisk(asset, specificRisk.doubleValue(), false, false);
        this.showDebugMessage("added asset \"" + asset.getIdentity() + "\" to riskmodel with specific risk " + specificRisk);
            
        for(Map.Entry<String,Double> entry : factorExposures.entrySet()){
            String fGroupName = entry.getKey();
            RiskfactorGroup fGroup = this.getRiskfactorGroup(fGroupName);
            Double exposure = entry.getValue();
            
            this.setFactorExposure(fGroup, asset, exposure.doubleValue(), false, false);
        }
        this.updateElement();
    }
    
    /**
     * Builds and registers a new model with one extra factor and leaves this one unchanged; proxy
     * assets are copied in with their current values, with no calculators attached.
     */
    public FactorRiskModel addFactor(Group grp, double variance) {
    	int newindex = getFactorCount();
    	String[] factorTypes = new String[newindex + 1];
    	// build specific risks
    	SortedSet<Asset> rmAssets = getAssets();
    	Set<AssetValue> specrisk = new HashSet<AssetValue>();
    	for (Asset a: rmAssets) {
    		specrisk.add(new AssetValue(a,getSpecificRisk(a)));
    	}
    	// build factor names and exposures.
    	String[] factorNames = getFactorNames();
    	List<RiskfactorGroup> origfactors = new ArrayList<RiskfactorGroup>();
    	List<String> newNames = new ArrayList<String>();
    	List<Set<AssetValue>> exposures = new ArrayList<Set<AssetValue>>();
    	List<String> descriptions = new ArrayList<String>();
    	for (int i=0;i<getFactorCount();i++) {
    		newNames.add(factorNames[i]);
    		RiskfactorGroup rfg = getRiskfactorGroup(factorNames[i]);
    		origfactors.add(rfg);
    		Set<AssetValue> expset = new HashSet<AssetValue>();
    		for (Asset a: rfg.getAssets()) {
    			expset.add(new AssetValue(a, rfg.getComposition(a)));
    		}
    		exposures.add(expset);
    		String desc = rfg.getDescription();
    		if (desc == null) {
    			desc = "";
    		}
    		descriptions.add(desc);
    		factorTypes[i] = rfg.getFactorType();
    	}
    	// Add the newcomer
    	Set<AssetValue> newfactor = new HashSet<AssetValue>();
    	for (Asset a: grp.getAssets()) {
    		newfactor.add(new AssetValue(a, grp.getComposition(a)));
    	}
    	exposures.add(newfactor);
    	newNames.add(grp.getIdentity());
    	descriptions.add(grp.getIdentity());
    	// The new factor's type is always "Style", and its description is the group identity.
    	factorTypes[newindex] = "Style";
    	// Build the covariance
    	double[][] covars = new double[getFactorCount() + 1][getFactorCount() + 1];
    	// Fills both triangles, although initialize reads only the upper one.
    	for (int i=0;i<getFactorCount();i++) {
    		for (int j=i;j<getFactorCount();j++) {
    			double covar = getCovariance(origfactors.get(i),origfactors.get(j));
    			covars[i][j] = covar;
    			covars[j][i] = covar;
    		}
    	}
    	// add the new one
    	for (int i=0;i<getFactorCount();i++) {
    		covars[i][newindex] = 0.0;
    		covars[newindex][i] = 0.0;
    	}
    	// With two existing factors the matrix is 3x3: [2][2] holds the variance, and [0][2],
    	// [1][2] and their mirrors are zero, so the new factor is uncorrelated with the others.
    	covars[newindex][newindex] = variance;
    	return new FactorRiskModel(this.getWorkspace(), this.getIdentity() + "-" + grp.getIdentity(),
    			"", this.getDate(),
    			specrisk,
    			newNames.toArray(new String[newNames.size()]),
    			(Set<AssetValue>[]) exposures.toArray(new Set[exposures.size()]),
    			covars, descriptions.toArray(new String[descriptions.size()]),
            factorTypes);
    }
    
    /**
     * Drops every factor whose name matches ignoring case; if none matches, the result is a copy
     * with all factors, named "<id>-Minus-<name>".
     */
    public FactorRiskModel removeFactor(String name) {
    	String[] factorTypes = new String[getFactorCount()];
    	// build specific risks
    	SortedSet<Asset> rmAssets = getAssets();
    	Set<AssetValue> specrisk = new HashSet<AssetValue>();
    	for (Asset a: rmAssets) {
    		specrisk.add(new AssetValue(a,getSpecificRisk(a)));
    	}
    	// build factor names and exposures.
    	String[] factorNames = getFactorNames();
    	List<String> newNames = new ArrayList<String>();
    	List<Set<AssetValue>> exposures = new ArrayList<Set<AssetValue>>();
    	List<String> descriptions = new ArrayList<String>();    	
    	int count = 0;
    	for (String fname: factorNames) {
    		if (!fname.equalsIgnoreCase(name)) {
    			newNames.add(fname);
    			RiskfactorGroup rfg = getRiskfactorGroup(fname);
    			Set<AssetValue> expset = new HashSet<AssetValue>();
    			for (Asset a: rfg.getAssets()) {
    				expset.add(new AssetValue(a, rfg.getComposition(a)));
    			}
    			exposures.add(expset);
    			String desc = rfg.getDescription();
    			if (desc == null) {
    				desc = "";
    			}
    			descriptions.add(desc);
    			// count tracks only the kept factors, so the types array is cut to that length
    			// when it is passed on.
    			factorTypes[count] = rfg.getFactorType();
       			count++;
    		}
    	}
    	// Build the (temporary) covariance; it's revamped later.
    	double[][] covars = new double[newNames.size()][newNames.size()];
    	FactorRiskModel rm = new FactorRiskModel(this.getWorkspace(), this.getIdentity() + "-Minus-" + name,
    			"", this.getDate(),
    			specrisk,
    			newNames.toArray(new String[newNames.size()]),
    			(Set<AssetValue>[]) exposures.toArray(new Set[exposures.size()]),
    			covars, descriptions.toArray(new String[descriptions.size()]),
            Arrays.copyOf(factorTypes, count));
    	// Build the (real) covariance
    	for (String iname: newNames) {
    		for (String jname: newNames) {
    			// Matching by name rather than index matters, because the removal shifted the
    			// positions of every later factor.
    			rm.frm.setCovariance(iname, jname, frm.getCovariance(iname,jname));    			
    		}
    	}
    	Set<SpecificCovariance> specCov = new HashSet<SpecificCovariance>();
    	for (SpecificCovariance sp: getSpecificCovariances()) {
    		specCov.add(sp);
    	}
    	// Also carries over specific covariances, which addFactor does not.
    	rm.setSpecificCovariances(specCov);
    	return rm;
    }
    
		/**
		 * Builds a proxy asset: the calculator is bound to this model, its results are written as
		 * proxy writes, and the calculator itself is stored as the diff value so a replay can
		 * rebuild the proxy.
		 */
		private void addAsset(Asset asset, RiskCharacteristicsCalculator assetAdder){
			if(asset.getWorkspace() != getWorkspace()) {
				throw new IllegalArgumentException("assets must be in same workspace");
		    }
		    if(this.getAssets().contains(asset)){
	            throw new IllegalArgumentException("The asset \""+asset.getIdentity()+"\" is already present in the Factor Risk Model");
	        }
		    
		    // Has to run before computeSpecificRisk and computeFactorExposures, which are computed
		    // against this model.
		    assetAdder.setFactorRiskModel(this);
		    double specificRisk = assetAdder.computeSpecificRisk();
		    this.setSpecificRisk(asset, specificRisk, false, true);
		    Map<String,Double> factorExposures = assetAdder.computeFactorExposures();
		    this.storeDiff(asset, null, assetAdder);
		    this.showDebugMessage("added asset \"" + asset.getIdentity() + "\" to riskmodel with specific risk " + specificRisk);

		    for(Map.Entry<String,Double> entry : factorExposures.entrySet()){
		        RiskfactorGroup fGroup = this.getRiskfactorGroup(entry.getKey());
		        Double exposure = entry.getValue();
		        
		        this.setFactorExposure(fGroup, asset, exposure.doubleValue(), false, true);
		    }
		    // The asset is registered as a proxy only after its initial values are written, so
		    // those writes are not treated as proxy lookups.
		    this.assetAdderMap.put(asset, assetAdder);
		    assetAdder.linkFactorRiskModelAsDependent();
            // Calls the parent directly and bypasses the override, so modified_ stays as it was.
            super.updateElement();
		}    
		    
		public void addAsset(Asset asset, Group benchmark) {
			if (this.containsAsset(asset)) {
				throw new IllegalArgumentException("The asset \""+asset.getIdentity()+"\" is already " +
															"present in the risk model");
			}
			// Only the benchmark's identity is passed, so the calculator finds the group again by
			// name.
			BenchmarkRiskCharacteristicsCalculator assetAdder = new BenchmarkRiskCharacteristicsCalculator(this, benchmark.getIdentity());
			addAsset(asset, assetAdder);
		}
		
		public void addAsset(Asset asset, Asset assetToTakeCharacteristics) {
			if (this.containsAsset(asset)) {
				throw new IllegalArgumentException("The asset \""+asset.getIdentity()+"\" is already " +
															"present in the risk model");
			}
			// The source asset must already be in this model, since its characteristics are copied
			// from here.
			if (!this.containsAsset(assetToTakeCharacteristics)) {
				throw new IllegalArgumentException("The asset \""+assetToTakeCharacteristics.getIdentity()+"\" is not " +
				"present in the risk model.");
			}
			AssetRiskCharacteristicsCalculator assetAdder = new AssetRiskCharacteristicsCalculator(this, assetToTakeCharacteristics.getIdentity());
			addAsset(asset, assetAdder);
		}
		
		public void addAsset(Asset asset, Metagroup metagroup, Group group) {
			if (this.containsAsset(asset)) {
				throw new IllegalArgumentException("The asset \""+asset.getIdentity()+"\" is already " +
															"present in the risk model");
			}
			MetagroupRiskCharacteristicsCalculator assetAdder = new MetagroupRiskCharacteristicsCalculator(this, metagroup.getIdentity(), group.getIdentity());
			addAsset(asset, assetAdder);
		}

        @Override
        public RiskAssetSet getRiskAssetSet() {
            validityCheck();
            
            return riskAssetSet_;
        }
        
        @Override
        protected void applyDiff(WorkspaceElement entry, WorkspaceElement subentry, Object value) {
                if (!(entry instanceof Asset)) {
                        throw new IllegalArgumentException("Entry must be of type asset");
                }
                final Asset asset = (Asset) entry;
                double dblValue = 0;
                RiskCharacteristicsCalculator adder = null;
        		
        		if (value instanceof Double) {        			
        			dblValue = ((Double)value).doubleValue();  
        		} else if (value instanceof RiskCharacteristicsCalculator) {
        			adder = (RiskCharacteristicsCalculator)value;
        		} else {       			
        			try {
        				dblValue = Double.parseDouble(value.toString());    
        			} catch (Exception e) {
        				throw new IllegalArgumentException("incorrect difference value. " + value);
        			}      			
        		}     			
        		
        		if (adder == null) {	// If no RiskCharacteristicsCalculator object exists
        			if (subentry == null) {
                        // Uses the public setters, so a replayed edit records its own diff and
                        // sends an update.
                        this.setSpecificRisk(asset, dblValue);
                } else {
                        if (!(subentry instanceof RiskfactorGroup)) {
                                throw new IllegalArgumentException(
                                                "Suv Entry must be of type risk factor group");
                        }
                        final RiskfactorGroup fgr = (RiskfactorGroup) subentry;
                        this.setFactorExposure(fgr, asset, dblValue);
                }
        		} else {	// If RiskCharacteristicsCalculator object exists 
        			try {
        				this.addAsset(asset, adder);
        			} catch(IllegalStateException e) {
        				// The warning is shown and the exception is still rethrown, so the caller
        				// sees the failure as well.
        				MessageCallbackManager.getInstance().showWarning("The proxy asset \""+asset.getIdentity()+"\" could not be added into the Risk Model \"" + this.getIdentity() + "\". "+e.getMessage());
        				throw e;
        			}
        		}
        }
        
    	@Override
        protected void updateElement() {
        	// Only the first update after a refresh reaches the parent; later calls are absorbed
        	// until a reader clears the flag.
        	if (!modified_) {
        	    modified_ = true;
                	super.updateElement();
        	}
        }
        
        private void updateRiskCharacteristicsOfProxyAssetsIfNecessary() {
        	if(modified_) {
        		// Cleared before recomputing because updateProxyAssetValue calls
        		// getRiskfactorGroup, which calls back into this method; with the flag down that
        		// nested call returns at once.
        		modified_ = false;
        		updateAllProxyAssetValues();
        	}
        }
        
        private void updateAllProxyAssetValues() {
        	if(assetAdderMap != null) {
            for(Map.Entry<Asset, RiskCharacteristicsCalculator> entry : assetAdderMap.entrySet()) {
                            updateProxyAssetValue(entry.getKey(), entry.getValue());
                    }
        	}
        }
        
        /**
         * Writes straight to frm without the setters, so no diff is stored, originalFrm_ is left
         * alone and no update is sent; factors the calculator doesn't return keep their old
         * exposure.
         */
        private void updateProxyAssetValue(Asset asset, RiskCharacteristicsCalculator assetAdder) {
                AssetSymbol assetSymbol = asset.getAssetSymbol();
                frm.setSpecificRisk(assetSymbol, assetAdder.computeSpecificRisk());
            Map<String,Double> factorExposures = assetAdder.computeFactorExposures();
            for (Map.Entry<String, Double> factorEntry : factorExposures.entrySet()) {
            	String factorName = factorEntry.getKey();
				Double value = factorEntry.getValue();
				RiskfactorGroup riskFactorGroup = getRiskfactorGroup(factorName);
            	int factortIndex = findFactorIndex(riskFactorGroup);
				frm.setExposure(factortIndex, assetSymbol, value);
            	// Each group's cached exposures are reset right after its frm value changes, so
            	// later reads pick up the new value.
            	riskFactorGroup.resetExposures();
			}
        }
        
  	public void makePositiveSemidefinite (double maxAdjust) {
  	  try {
  	    // Any failure is rethrown as a RuntimeException that carries only the message, not the
  	    // original exception.
  	    frm.makePositiveSemidefinite(maxAdjust);
  	  } catch (Exception e) {
  	    throw new RuntimeException(e.getMessage());
  	  }
  	}

}
