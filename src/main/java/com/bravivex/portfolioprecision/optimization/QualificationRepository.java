package com.bravivex.portfolioprecision.optimization;

import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision2.Asset;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.Benchmark;
import com.bravivex.portfolioprecision2.DenseRiskModel;
import com.bravivex.portfolioprecision2.Environment;
import com.bravivex.portfolioprecision2.FactorRiskModel;
import com.bravivex.portfolioprecision2.GSShortfallModel;
import com.bravivex.portfolioprecision2.PortfolioException;
import com.bravivex.portfolioprecision2.RiskModel;
import com.bravivex.portfolioprecision2.SimpleConstraint;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Caches qualified versions of asset symbols, symbol sets, symbol groups, risk models and shortfall models,
 * keyed by qualification.
 */
class QualificationRepository {
    /**
     * Appended straight after a period name, with no separator between them.
     */
    final static String TRANS = ".TRANS";
    final static String ACTIVE = ".ACTIVE";
    /**
     * Unlike TRANS and ACTIVE, REF always follows SEP. See getRefQualification.
     */
    final static String REF = "REF";
    /**
     * Maps (qualification, unqualified symbol) to the qualified symbol built from it. qsym2syms_
     * holds the same pairs in reverse, and getAssetSymbol always writes both maps together.
     */
    private final LinkedHashMap<Pair<String, AssetSymbol>, AssetSymbol> symbols_ = new LinkedHashMap<>();
    private final LinkedHashMap<AssetSymbol, Pair<String, AssetSymbol>> qsym2syms_ = new LinkedHashMap<>();
    private final LinkedHashMap<String, Set<Asset>> assets_ = new LinkedHashMap<>();
    private final LinkedHashMap<Pair<String, AssetSymbolSet>, AssetSymbolSet> sets_ = new LinkedHashMap<>();
    private final LinkedHashMap<Pair<String, AssetSymbolSet>, AssetSymbolSet> localSets_ = new LinkedHashMap<>();
    private final LinkedHashMap<Pair<String, AssetSymbolGroup>, AssetSymbolGroup> groups_ = new LinkedHashMap<>();
    private final LinkedHashMap<String, Double> refSizes_ = new LinkedHashMap<>();
    private final LinkedHashMap<Pair<String, String>, Benchmark> benchmarks_ = new LinkedHashMap<>();
    /**
     * Filled only by putPrefDefAssetSet, which stores a null qualification as "".
     */
    private final LinkedHashMap<Pair<String, AssetSet>, AssetSymbolSet> predefsets_ = new LinkedHashMap<>();
    private final LinkedHashMap<SimpleConstraint, Pair<String, Asset>> defConMap_ = new LinkedHashMap<>();
    private final LinkedHashMap<Pair<String, com.bravivex.portfolioprecision.Asset>, Asset> ws2api_ = new LinkedHashMap<>();
    private final LinkedHashMap<Asset, Pair<String, com.bravivex.portfolioprecision.Asset>> api2ws_ = new LinkedHashMap<>();
    private final LinkedHashMap<Pair<String, RiskModel>, RiskModel> riskModels_ = new LinkedHashMap<>();
    private final LinkedHashMap<Pair<String, GSShortfallModel>, GSShortfallModel> gssms_ = new LinkedHashMap<>();
    /**
     * Placed between an ID or model name and its qualification. getQualifiedLocalUniverseSet also
     * searches IDs for it to tell qualified symbols from unqualified ones.
     */
    private final String SEP;
    /**
     * The qualification arrays are filled only by the three-argument constructor. With the
     * one-argument constructor they stay null.
     */
    private String[] accQuals_;
    private String[] accGrpQuals_;
    //Account and account group qualifications
    private String[] quals_;
    //The empty qualification, then account and account group qualifications
    private String[] allquals_;
    private Environment env_;

    /**
     * Create a repository that uses .P. as the separator
     * 
     * @param env Environment
     */
    QualificationRepository(Environment env) {
        SEP = ".P.";
        env_ = env;
    }

    /**
     * Create a repository for the given account and account group qualifications, using .Q. as the separator
     * 
     * @param env Environment
     * @param accQuals account qualifications
     * @param accGrpQuals account group qualifications
     */
    QualificationRepository(Environment env, String[] accQuals, String[] accGrpQuals) {
        env_ = env;
        SEP = ".Q.";
        // Layout example: accQuals {"A","B"} and accGrpQuals {"G"} give accQuals_ {"A","B"},
        // accGrpQuals_ {"","G"}, quals_ {"A","B","G"} and allquals_ {"","A","B","G"}.
        int arrayshift = accQuals.length;
        accQuals_ = new String[accQuals.length];
        accGrpQuals_ = new String[accGrpQuals.length + 1];
        quals_ = new String[accQuals.length + accGrpQuals.length];
        //The +1 is for an entry of ""
        allquals_ = new String[accQuals.length + accGrpQuals.length + 1];
        for (int i = 0; i < accQuals.length; i++) {
            accQuals_[i] = accQuals[i];
            quals_[i] = accQuals[i];
            allquals_[i + 1] = accQuals[i];//The +1 is for the entry of ""
        }
        for (int i = 0; i < accGrpQuals.length; i++) {
            accGrpQuals_[i + 1] = accGrpQuals[i];//The +1 is for the insertion of ""
            quals_[i + arrayshift] = accGrpQuals[i];
            allquals_[i + arrayshift + 1] = accGrpQuals[i];//The +1 is for the entry of ""
        }
        // Index 0 is left free by both loops above, so this entry is never overwritten.
        allquals_[0] = "";//This corresponds with account ""
        accGrpQuals_[0] = "";//This corresponds with accountgroup ""
    }

    /**
     * Get the transaction qualification period.TRANS
     * 
     * @param period String
     * @return qualification String
     */
    public String getTransactionQualification(String period) {
        return period + TRANS;
    }

    /**
     * Removes every occurrence of TRANS, ACTIVE and SEP followed by REF, undoing the three
     * builders below. With SEP ".Q.", the names "P1.TRANS", "P1.ACTIVE" and "P1.Q.REF" all give
     * "P1".
     */
    public String getPeriodName(String qual) {
        return qual.replace(TRANS, "").replace(ACTIVE, "").replace(SEP + REF, "");
    }

    /**
     * Get the active qualification period.ACTIVE
     * 
     * @param period String
     * @return qualification String
     */
    public String getActiveQualification(String period) {
        return period + ACTIVE;
    }

    /**
     * Get the reference qualification: period, separator, REF
     * 
     * @param period String
     * @return qualification String
     */
    public String getRefQualification(String period) {
        return period + SEP + REF;
    }

    /**
     * Lookup the Asset for a given SimpleConstraint.
     * 
     * @param scon SimpleConstraint
     * @return Asset, or null if unknown
     */
    Asset getDefinitionConAsset(SimpleConstraint scon) {
        Pair<String, Asset> p = defConMap_.get(scon);
        return p != null ? p.getRight() : null;
    }

    /*******************************************************************************/
    /********************** QUALIFIER MANIPULATION *********************************/
    /*******************************************************************************/
    
    /**
     * Lookup the qualification for a given SimpleConstraint.
     * 
     * @param scon SimpleConstraint
     * @return qualification, or null if unknown
     */
    String getDefinitionConQualification(SimpleConstraint scon) {
        Pair<String, Asset> p = defConMap_.get(scon);
        return p != null ? p.getLeft() : null;
    }

    /**
     * Record the qualification and Asset of a SimpleConstraint
     * 
     * @param scon SimpleConstraint
     * @param qualification String
     * @param asset Asset
     */
    void setDefinitionConInfo(SimpleConstraint scon, String qualification, Asset asset) {
        defConMap_.put(scon, Pair.of(qualification, asset));
    }

    /**
     * Get the account and account group qualifications, without the empty qualification.
     * 
     * @return String[] quals
     */
    String[] getQuals() {
        // The internal array is returned, so a caller's changes to it change the repository.
        return quals_;
    }

    /**
     * Get the account group qualifications, preceded by the empty qualification.
     * 
     * @return String[] quals
     */
    String[] getAccGrpQuals() {
        return accGrpQuals_;
    }

    /**
     * Return only account qualifiers
     * 
     * @return String [] acc quals
     */
    String[] getAccQuals() {
        return accQuals_;
    }

    /**
     * Holds the empty qualification first, then account, then account group qualifications. It is
     * null with the one-argument constructor.
     */
    String[] getAllQuals() {
        return allquals_;
    }

    /*************************************************************************************/
    /* CORE Qualification accessors, crossmap, get AssetSymbols, Sets, and Groups */
    /*************************************************************************************/
    
    /**
     * Get a qualified version of as, or null if as has no underlying implementation.
     * 
     * @param as AssetSymbol
     * @param qual String
     * @return AssetSymbol
     */
    AssetSymbol getAssetSymbol(AssetSymbol as, String qual) {
        // A null or empty qualification means unqualified: the symbol itself is returned and
        // nothing is cached.
        if ((qual == null) || qual.equals("")) {
            return as;
        }
        // A symbol with no underlying implementation is never qualified or cached.
        if (as.getImpl() == 0) {
            return null;
        }
        Pair<String, AssetSymbol> p = Pair.of(qual, as);
        AssetSymbol asqual = symbols_.get(p);
        if (asqual == null) {
            // The composition is qualified first. getAssetSymbolGroup qualifies each member
            // through this method, so the members are cached before the composite.
            if (as.isComposite()) {
                AssetSymbolGroup composition = as.getComposition();
                AssetSymbolGroup newcomp = getAssetSymbolGroup(composition, qual);
                // Example: "IBM" under "ACC1" with SEP ".Q." becomes "IBM.Q.ACC1".
                asqual = new AssetSymbol(env_, as.getID() + SEP + qual,newcomp);
            } else {
                asqual = new AssetSymbol(env_, as.getID() + SEP + qual);
            }
            // Both maps are written together so that getUnqualifiedAssetSymbol can reverse every
            // symbol made here.
            symbols_.put(p, asqual);
            qsym2syms_.put(asqual, p);
        }
        return asqual;
    }

    /**
     * Convert a qualified asset symbol back to its unqualified version. Symbols not created by this
     * repository are returned as they are.
     * 
     * @param asqual qualified AssetSymbol
     * @return unqualified AssetSymbol
     * 
     */
    AssetSymbol getUnqualifiedAssetSymbol(AssetSymbol asqual) {
        Pair<String, AssetSymbol> p = qsym2syms_.get(asqual);
        return p == null ? asqual : p.getRight();
    }

    /**
     * Get the cache of assets belonging to the accounts qualification.
     * 
     * @param qual String
     * @return Set of assets qualification
     */
    Set<Asset> getAssets(String qual) {
        if (qual == null) {
            qual = "";
        }
        // Returns the live cached set, or null if nothing was registered under the qualification.
        // A null qualification is looked up as "".
        return assets_.get(qual);
    }
    /*************************************/
    /* AssetSymbolSet access by Qualifier */
    /*************************************/
    /**
     * Get a qualified version of as.
     * 
     * @param as AssetSymbolSet
     * @param qual String
     * @return AssetSymbolSet
     */
    AssetSymbolSet getAssetSymbolSet(AssetSymbolSet as, String qual) {
        if ((qual == null) || qual.equals("")) {
            return as;
        }
        // An empty set yields a new, uncached set on every call.
        if (as.size() == 0) {
            return new AssetSymbolSet();
        }
        Pair<String, AssetSymbolSet> p = Pair.of(qual, as);
        AssetSymbolSet asqual = sets_.get(p);
        if (asqual == null) {
            asqual = new AssetSymbolSet();
            // Each member goes through getAssetSymbol. A member's qualified symbol is therefore
            // the same instance in every set, group and model using that qualification.
            for (AssetSymbolSet.Iterator iterator = as.iterator(); iterator.hasNext();) {
                AssetSymbol asym = (AssetSymbol) iterator.next();
                asqual.add(getAssetSymbol(asym, qual));
            }
            sets_.put(p, asqual);
        }
        return asqual;
    }

    /**
     * Generate a set of all assets qualified for the specified account.
     * <p>
     * For a non-empty qualification, the symbols whose ID ends with the separator and it are kept. For the empty qualification,
     * the symbols whose ID contains no separator are kept.
     * 
     * @param as AssetSymbolSet to filter
     * @param qual account for which qual
     * @return the filtered AssetSymbolSet
     */
    AssetSymbolSet getQualifiedLocalUniverseSet(AssetSymbolSet as, String qual) {
        // A null qualification returns the input unfiltered. An empty one keeps only IDs without
        // SEP.
        if (qual == null) {
            return as;
        }
        if (as.size() == 0) {
            return new AssetSymbolSet();
        }
        // Results are cached in localSets_, apart from the sets of getAssetSymbolSet.
        Pair<String, AssetSymbolSet> p = Pair.of(qual, as);
        AssetSymbolSet asqual = localSets_.get(p);
        if (asqual == null) {
            asqual = new AssetSymbolSet();
            for (AssetSymbolSet.Iterator iterator = as.iterator(); iterator.hasNext();) {
                AssetSymbol asym = (AssetSymbol) iterator.next();
                // The ID must end with SEP followed by the qualification.
                if (!StringUtils.equals(qual, "")) {
                    if (asym.getID().endsWith(SEP + qual)) {
                        asqual.add(asym);
                    }
                }
                if (!asym.getID().contains(SEP) && StringUtils.equals(qual, "")) {
                    asqual.add(asym);
                }
            }
            localSets_.put(p, asqual);
        }
        return asqual;
    }

    /**************************/
    /* AssetSymbolGroup access */
    /**************************/
    
    /**
     * Get a qualified version of as
     * 
     * @param as AssetSymbolGroup
     * @param qual String
     * @return AssetSymbolGroup
     */
    AssetSymbolGroup getAssetSymbolGroup(AssetSymbolGroup as, String qual) {
        if ((qual == null) || qual.equals("")) {
            return as;
        }
        if (as.size() == 0) {
            return new AssetSymbolGroup();
        }
        Pair<String, AssetSymbolGroup> p = Pair.of(qual, as);
        AssetSymbolGroup asqual = groups_.get(p);
        if (asqual == null) {
            asqual = new AssetSymbolGroup();
            for (AssetSymbolGroup.Iterator iterator = as.iterator(); iterator.hasNext();) {
                AssetSymbolGroup.Entry ae = (AssetSymbolGroup.Entry) iterator.next();
                // Weights are copied unchanged. Only the symbols are qualified.
                asqual.put(getAssetSymbol(ae.symbol, qual), ae.weight);
            }
            groups_.put(p, asqual);
        }
        return asqual;
    }

    /********************************************/
    /* Assign asset sets to pseudo-qualified maps */
    /********************************************/
    
    /**
     * Register the AssetSymbolSet of an AssetSet under a qualification. A null qualification is stored as the
     * empty one.
     * 
     * @param as AssetSet
     * @param qual pseudo qualifier
     * @param value AssetSymbolSet
     */
    void putPrefDefAssetSet(AssetSet as, String qual, AssetSymbolSet value) {
        if (qual == null) {
            qual = "";
        }
        // A later put for the same (qualification, AssetSet) pair replaces the earlier value.
        predefsets_.put(Pair.of(qual, as), value);
    }

    /**
     * Get the AssetSymbolSet registered for an AssetSet under a qualification
     * 
     * @param as AssetSet
     * @param qual qualification
     * @return AssetSymbolSet, or null if none is registered
     */
    AssetSymbolSet getPrefDefAssetSet(AssetSet as, String qual) {
        // The qualification is used as given. A set stored with a null qualification is found here
        // with "".
        return predefsets_.get(Pair.of(qual, as));
    }

    /**
     * Register a named benchmark under a qualification
     * 
     * @param name Benchmark name
     * @param qual qualification
     * @param bmark Benchmark
     */
    void putPrefDefBenchmark(String name, String qual, Benchmark bmark) {
        // The key is (qualification, name). A later put for the same pair replaces the benchmark.
        benchmarks_.put(Pair.of(qual, name), bmark);
    }

    /**
     * Get a named benchmark registered under a qualification
     * 
     * @param name Benchmark name
     * @param qual qualification
     * @return Benchmark
     */
    Benchmark getPrefDefbenchmark(String name, String qual) {
        return benchmarks_.get(Pair.of(qual, name));
    }
    /**********************************/
    /* Asset quals are managed here now */
    /**********************************/
    
    /**
     * Map a workspace asset under a qualification to an API asset and back, and add the API asset to the
     * assets of that qualification. A null qualification is stored as the empty one.
     * 
     * @param asset workspace Asset
     * @param qual qualification
     * @param pAsset API Asset
     */
    void putPrefDefAsset(com.bravivex.portfolioprecision.Asset asset, String qual, Asset pAsset) {
        // Normalised so that getAssets(null) finds assets registered with a null qualification.
        if (qual == null) {
            qual = "";
        }
        Pair<String, com.bravivex.portfolioprecision.Asset> p = Pair.of(qual, asset);
        ws2api_.put(p, pAsset);
        api2ws_.put(pAsset, p);
        // The cast holds because only this method puts sets into assets_. The LinkedHashSet keeps
        // registration order and ignores duplicates.
        LinkedHashSet<Asset> as = (LinkedHashSet<Asset>) assets_.get(qual);
        if (as == null) {
            as = new LinkedHashSet<Asset>();
            assets_.put(qual, as);
        }
        as.add(pAsset);
    }

    /**
     * Return the API assets registered so far
     * 
     * @return A Key set of Asset
     */
    Collection<Asset> getWsAssetInUse() {
        // This is a live view of api2ws_ keys in registration order, not a copy.
        return api2ws_.keySet();
    }

    /**
     * Get the API asset registered for a workspace asset under a qualification
     * 
     * @param asset workspace Asset
     * @param qual qualification
     * @return API Asset, or null if none is registered
     */
    Asset getApiAsset(com.bravivex.portfolioprecision.Asset asset, String qual) {
        return ws2api_.get(Pair.of(qual, asset));
    }

    /**
     * Get the workspace asset of an API asset
     * 
     * @param asset Asset
     * @return Asset
     */
    com.bravivex.portfolioprecision.Asset getWsAsset(Asset asset) {
        // The asset must have been registered through putPrefDefAsset. Otherwise get returns null
        // and getRight throws NullPointerException.
        return api2ws_.get(asset).getRight();
    }

    /**
     * Get the qualification of an API asset
     * 
     * @param asset Asset
     * @return qualification
     */
    String getQualifier(Asset asset) {
        // Same precondition as getWsAsset: an unregistered asset throws NullPointerException.
        return api2ws_.get(asset).getLeft();
    }

    /**
     * Get the qualification of a qualified risk model, matched by name
     * 
     * @param rm Riskmodel
     * @return qualification, or null if not found
     */
    String getQualifier(RiskModel rm) {
        // Scans the qualified models in creation order, comparing names case-insensitively, and
        // returns the first match. Qualified names are the original name plus SEP plus the
        // qualification, so rm is found only if it carries such a name.
        for (Map.Entry<Pair<String, RiskModel>, RiskModel> entry : riskModels_.entrySet()) {
            if (entry.getValue().getName().equalsIgnoreCase(rm.getName())) {
                return entry.getKey().getLeft();
            }
        }
        return null;
    }

    /**
     * Get the unqualified risk model of a qualified risk model, matched by name
     * 
     * @param rm Riskmodel
     * @return unqualified RiskModel, or null if not found
     */
    RiskModel getUnqualifiedRiskModel(RiskModel rm) {
        for (Map.Entry<Pair<String, RiskModel>, RiskModel> entry : riskModels_.entrySet()) {
            if (entry.getValue().getName().equalsIgnoreCase(rm.getName())) {
                RiskModel rmodel = entry.getKey().getRight();
                return rmodel;
            }
        }
        return null;
    }

    /*******************************************/
    /* Cached riskModels, generate qualified models on demand */
    /*******************************************/
    
    /**
     * Generate a qualified DenseRiskModel in the same environment as drm
     * 
     * @param drm DenseRiskModel to rebuild
     * @return DenseRiskModel
     */
    private DenseRiskModel copyDenseRiskModel(DenseRiskModel drm, String qual) {
        // Example: model "RM" under "ACC1" with SEP ".Q." is named "RM.Q.ACC1".
        DenseRiskModel qdrm = new DenseRiskModel(env_, drm.getName() + SEP + qual);
        // All assets are added before any covariance is set, so the loop below sees every
        // qualified symbol.
        for (AssetSymbol as : drm.getAssetSymbols()) {
            qdrm.addAsset(getAssetSymbol(as, qual));
        }
        // Every ordered pair is set, n*n calls in all. The values are read from drm through the
        // unqualified symbols.
        for (AssetSymbol qas1 : qdrm.getAssetSymbols()) {
            for (AssetSymbol qas2 : qdrm.getAssetSymbols()) {
                qdrm.setCovariance(qas1, qas2, drm.getCovariance(getUnqualifiedAssetSymbol(qas1),
                        getUnqualifiedAssetSymbol(qas2)));
            }
        }
        return qdrm;
    }

    /**
     * Generate a qualified FactorRiskModel in the same environment as frm
     * 
     * @param frm FactorRiskModel to rebuild
     * @return FactorRiskModel
     */
    private FactorRiskModel copyFactorRiskModel(FactorRiskModel frm, String qual) {
        int numFactors = frm.getNumFactors();
        FactorRiskModel qfrm = new FactorRiskModel(env_, frm.getName() + SEP + qual, numFactors);
        for (int i = 0; i < numFactors; i++) {
            qfrm.setFactorName(i, frm.getFactorName(i));
        }
        for (int i = 0; i < numFactors; i++) {
            // Only pairs with j >= i are copied, the diagonal included.
            for (int j = i; j < numFactors; j++) {
                qfrm.setCovariance(i, j, frm.getCovariance(i, j));
            }
        }
        AssetSymbolGroup[] asgs = new AssetSymbolGroup[numFactors];
        for (int i = 0; i < numFactors; i++) {
            asgs[i] = frm.getFactor(i);
        }
        //Assemble all the unqualified assets with their qualfied counterparts.
        Map<AssetSymbol, AssetSymbol> unqualToQualMap = new HashMap<AssetSymbol, AssetSymbol>();
        for (AssetSymbol as : frm.getAssetSymbols()) {
            AssetSymbol qas = getAssetSymbol(as, qual);
            unqualToQualMap.put(as, qas);
        }
        //Copy over the assets with their specific risk and factor exposures
        for (Map.Entry<AssetSymbol, AssetSymbol> entry : unqualToQualMap.entrySet()) {
            AssetSymbol as = entry.getKey();
            AssetSymbol qas = entry.getValue();
            qfrm.addAsset(qas);
            qfrm.setSpecificRisk(qas, frm.getSpecificRisk(as));
            for (int i = 0; i < numFactors; i++) {
                // Exposures are read from the unqualified factor groups. Zero exposures are not
                // set.
                double exposure = asgs[i].get(as);
                if (exposure != 0.) {
                    qfrm.setExposure(i, qas, exposure);
                }
            }
        }
        //Set specific covariances
        for (FactorRiskModel.SpecificCovariance spc : frm.getSpecificCovariances()) {
            AssetSymbol qas1 = unqualToQualMap.get(spc.asset1_);
            AssetSymbol qas2 = unqualToQualMap.get(spc.asset2_);
            // Specific covariances that involve a symbol outside frm's asset symbols are dropped.
            if (qas1 != null && qas2 != null) {
                qfrm.setSpecificCovariance(qas1, qas2, spc.covariance_);
            }
        }
        return qfrm;
    }

    /**
     * Generate a qualified GSShortfallModel in the same environment as gssm
     * 
     * @param gssm GSShortfallModel to rebuild
     * @return GSShortfallModel
     */
    private GSShortfallModel copyGSShortfallModel(GSShortfallModel gssm, String qual) {
        // Only the name takes the qualification. The numeraire-to-USD rate is carried over
        // unchanged.
        GSShortfallModel qualgssm = new GSShortfallModel(env_, gssm.getName() + SEP + qual, gssm.getNumeraireToUSD());
        for (AssetSymbol as : gssm.getAssetSymbols()) {
            AssetSymbol qas = getAssetSymbol(as, qual);
            try {
                // Asset data is copied in encrypted form together with its checksum, without being
                // decoded.
                GSShortfallModel.AssetInfo assetInfo = gssm.getEncryptedAssetInfo(as);
                qualgssm.insert(qas, assetInfo.encryptedData, assetInfo.checksum);
            } catch (PortfolioException ex) {
                Logger.getLogger(getClass()).error(ex);
                qualgssm.release();
                throw new IllegalStateException(ex);
            }
        }
        return qualgssm;
    }

    /**
     * Get a cross-account/account-group qualification of rm
     * 
     * @param rm RiskModel
     * @param qual String
     * @return RiskModel
     */
    RiskModel getRiskModel(RiskModel rm, String qual) {
        if ((qual == null) || qual.equals("")) {
            return rm;
        }
        Pair<String, RiskModel> p = Pair.of(qual, rm);
        RiskModel o = riskModels_.get(p);
        if (o == null) {
            // Any model that is not a FactorRiskModel is cast to DenseRiskModel. Any other subtype
            // throws ClassCastException.
            if (rm instanceof FactorRiskModel) {
                o = copyFactorRiskModel((FactorRiskModel) rm, qual);
            } else {
                o = copyDenseRiskModel((DenseRiskModel) rm, qual);
            }
            // Cached per (qualification, model), so repeated calls return the same instance until
            // destroy.
            riskModels_.put(p, o);
        }
        return o;
    }

    /**
     * Same rules as getRiskModel: a null or "" qualification returns gssm itself. Otherwise one
     * copy per (qualification, model) is built and cached.
     */
    GSShortfallModel getGSShortfallModel(GSShortfallModel gssm, String qual) {
        if ((qual == null) || qual.equals("")) {
            return gssm;
        }
        Pair<String, GSShortfallModel> p = Pair.of(qual, gssm);
        GSShortfallModel gssmqual = gssms_.get(p);
        if (gssmqual == null) {
            gssmqual = copyGSShortfallModel(gssm, qual);
            gssms_.put(p, gssmqual);
        }
        return gssmqual;
    }

    /**
     * Release the cached qualified risk models, shortfall models and asset symbols
     */
    void destroy() {
        // Releases only objects this repository created. The maps keep their entries, so anything
        // returned from the caches afterwards is a released object.
        for (RiskModel rm : riskModels_.values()) {
            rm.release();
        }
        for (GSShortfallModel gssm : gssms_.values()) {
            gssm.release();
        }
        for (AssetSymbol as : symbols_.values()) {
            as.release();
        }
    }

    /**
     * Put a reference size for the given qualification.
     */
    void setReferenceSize(String qual, double refsize) {
        // A later call for the same qualification replaces the value.
        refSizes_.put(qual, refsize);
    }

    /**
     * Get an account qualified reference size
     * 
     * @param qual qualification to retrieve
     * @return double representing reference size
     * @exception IllegalArgumentException if accountGroup or account not found
     */
    double getReferenceSize(String qual) {
        // There is no default: a qualification that was never set throws instead of returning 0.
        Double refsize = refSizes_.get(qual);
        if (refsize != null) {
            return refsize.doubleValue();
        }
        throw new IllegalArgumentException("Account or AccountGroup not found: " + qual);
    }
    
}
