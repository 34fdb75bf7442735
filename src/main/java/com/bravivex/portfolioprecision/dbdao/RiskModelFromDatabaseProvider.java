/*
 * Builds a workspace factor risk model from a risk model read from the database, then adds the
 * groups, metagroups and asset sets that belong to it. The constructor does all of the setup in a
 * fixed order. It orders the factors, builds the model and makes the base currency riskless. It
 * then builds classification metagroups and beta, risk, industry-source and estimation-universe
 * attributes, recording each attribute's database name against the group or asset set made for it.
 * The package-level update methods then use those records to fill in per-asset data for a given
 * asset set, and unloadProvider drops the shared state once loading is finished.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.Tag;
import com.axioma.model.asset.Asset;
import com.axioma.model.asset.CompositeAsset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.classification.ClassificationScheme;
import com.axioma.model.classification.ClassificationUtils;
import com.axioma.model.riskmodel.FactorRiskModel;
import com.axioma.model.riskmodel.FactorRiskModelUtils;
import com.axioma.model.riskmodel.SpecificCovariance;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.dbdao.helper.AxiomaClassificationIdentityGenerator;
import com.bravivex.portfolioprecision.dbdao.util.AttributeUtils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.math3.linear.RealMatrix;
import org.joda.time.LocalDate;

class RiskModelFromDatabaseProvider {

	/**
	 * Factor-ordered view of the database model; every later lookup goes through this one rather
	 * than unorderedfrmdto_.
	 */
	private FactorRiskModel               frmdto_;
	private Workspace                     ws_;
	private FactorRiskModel               unorderedfrmdto_;
	/**
	 * Risk model id followed by a dot, used both to strip and to rebuild fully qualified factor
	 * names.
	 */
	private String                        prefix_;
	private com.bravivex.portfolioprecision.FactorRiskModel        frm_;
	private Set<String>                   factorNamesFromDto;
	private IDataController               dctx_;
	private Date                          date_;
	private LocalDate                     ldate_;
	private String                        riskmodelId_;
	private List<WorkspaceElement>        classifications_ = new ArrayList<WorkspaceElement>();
	/**
	 * Maps each beta, risk or weight group to the id of the model it came from; getModelAttributes
	 * hands out a copy.
	 */
	Map<Group, String>                    groupModelMap_;
	private AttributeBuilder              attbuilder;
	private ArrayList<AssetSet>           createdAssetSets_;
	private Map<String, String>           attrDtoId_AssetSetId_Map_;  // AssetSetId is the Attribute Name
	/**
	 * Maps database attribute name to workspace group identity, so that updateAttributes can later
	 * fill these groups for new assets.
	 */
	private Map<String, String>           attrdtoId_gpIdMap_ = new HashMap<String, String>();
	/**
	 * Factor type name to the fully qualified names of its factors. It is filled by getFactorTypes
	 * and must be set before makeBaseCurrencyRiskless reads its currency entry.
	 */
	private Multimap<String, String>      factorType_factorNamesMap_;
	/**
	 * Set only for custom models, from the first other tag found that names a known risk model.
	 */
	private String                        parentMdlId_;
	private boolean                       isCustomModel_;
	private List<String>                  warnings_ = new ArrayList<String>();
	private List<String>                  info_ = new ArrayList<String>();

	static final String RISKMODEL_INDUSTRY_SOURCE = "IndustrySource";
	
	private static final String ESTIMATION_UNIVERSE_SUFFIX = ".Estimation Universe";
    private static final String ESTIMATION_UNIVERSE_WEIGHT_SUFFIX = ".Estimation Universe Weight";

    private MetagroupBuilder mgb_;
	private List<RiskfactorGroup>         currencyFactorGroups_;
	private RiskfactorGroup               baseCurrencyCodeGroup;
	private Group                         industrySourceGroup_;

	/**
	 * @param ws
	 * @param dctx
	 * @param frmdto RiskModel data coming from Database, put in DTO RiskModel object
	 * @param date
	 */

	RiskModelFromDatabaseProvider( Workspace ws, IDataController dctx, FactorRiskModel frmdto, Date date ) {
		ws_ = ws;
		dctx_ = dctx;
		unorderedfrmdto_ = frmdto;
		date_ = date;
		// The Joda date is used for every data-controller query, while the java.util date goes to
		// the model, MetagroupBuilder and asset sets.
		ldate_ = new LocalDate( date_ );
		riskmodelId_ = frmdto.getName();
		prefix_ = riskmodelId_ + ".";
		groupModelMap_ = new HashMap<Group, String>();
		createdAssetSets_ = new ArrayList<AssetSet>();
		attrDtoId_AssetSetId_Map_ = new HashMap<String,String>();
		ClassificationScheme scheme = getClassificationScheme();
		// Without a common-factors scheme the factors keep their database order; otherwise they
		// are sorted by that scheme's factor types.
		if(scheme==null)
			frmdto_ = unorderedfrmdto_;
		else
			frmdto_ = FactorRiskModelUtils.getFactorRiskModelFactorsOrderedByClassificationScheme(
				unorderedfrmdto_, 
				scheme, 
				new FactorRiskModelUtils.AxiomaFactorRiskModelFactorTypesComparator( frmdto.getName() )
			);
		// One empty exposure set per factor; updateExposuresForAssets fills them later.
		Set<AssetValue>[] exps = new Set[ frmdto_.getFactorCount() ];
		for ( int i=0; i<frmdto_.getFactorCount(); i++ )
			exps[i] = new HashSet<AssetValue>();
		double[][] factorcov = getFactorCovariances();
		factorNamesFromDto = frmdto.getFactorNames();
		// The LinkedHashMap keeps the factor order of frmdto_, so names and descriptions line up
		// index by index with the covariance rows.
		Map<String, String> id_descMap = getFactorNamesAndDescInOrder();
		String[] factorNames;
		String[] factorDescs;
		factorNames = id_descMap.keySet().toArray( new String[id_descMap.size()] );
		factorDescs = id_descMap.values().toArray( new String[id_descMap.size()] );
		// This call also fills factorType_factorNamesMap_, which makeBaseCurrencyRiskless needs
		// two steps later.
		String[] factorTypes = getFactorTypes( frmdto, scheme, factorNames );
		frm_ = new com.bravivex.portfolioprecision.FactorRiskModel( ws_, frmdto_.getName(), frmdto_.getDescription(), date, 
				new HashSet<>(), factorNames, exps, factorcov, factorDescs, factorTypes );
		// The steps below run in an order that matters: the custom-model check must run before
		// createBetaAttributes reads its result, and attbuilder must exist before any attribute
		// group is built.
		makeBaseCurrencyRiskless();
		checkIfCustomModel();
		createMetagroups();
		attbuilder = new AttributeBuilder( ws, dctx_, ldate_ );
		createBetaAttributes();
		createRiskAttributes();
		createIndustrySourceGroup();
		createEstimationUniverse();
		createEstimationUniverseWeight();
	}
	
	/**
	 * To know if there is custom risk model, use the tags. The parent model is taken from the other tags
	 * that name a known factor risk model.
	 */

	private void checkIfCustomModel() {
		// A custom model is known by its tag; the loop keeps the last other tag whose name is a
		// known risk model.
		if ( frmdto_.containsTag( Tag.CUSTOM_FACTOR_RISK_MODEL ) ) {
			isCustomModel_ = true;
			SortedSet<String> factorMdlNames = dctx_.getFactorRiskModelNames();
			for ( Tag tag : frmdto_.getTags() ) {
				if ( !tag.equals( Tag.CUSTOM_FACTOR_RISK_MODEL ) && factorMdlNames.contains( tag.getName() ) )
					parentMdlId_ = tag.getName();
			}
		}
	}

	com.bravivex.portfolioprecision.FactorRiskModel getFactorRiskModel() {
		return frm_;
	}

	private ClassificationScheme getClassificationScheme() {
		return dctx_.getClassificationScheme( unorderedfrmdto_.getName() + ".Common Factors", ldate_ );
	}
	
	/**
	 * Exposures are first gathered per factor group for all the given assets, so that
	 * setFactorExposure is called once per factor. Composite assets are skipped, and factors with
	 * no exposure for these assets are left untouched.
	 */
	void updateExposuresForAssets( Set<Asset> assets ) {
		Multimap<RiskfactorGroup, AssetValue> exposureMap = ArrayListMultimap.create();
		for ( Asset asset : assets ) {
			if ( ( asset instanceof CompositeAsset) ) continue;

			com.bravivex.portfolioprecision.Asset wsAsset = ws_.getAsset( asset.getSymbol() );
			for ( String factorName : factorNamesFromDto ) {
				if ( frmdto_.assetExists(factorName, asset) ) {
					double exp = frmdto_.getFactorExposure(factorName, asset);
					// The cast assumes each factor name from the database names a RiskfactorGroup
					// in the workspace.
					RiskfactorGroup rfg = (RiskfactorGroup)ws_.getGroup(factorName);
					exposureMap.put(rfg, new AssetValue(wsAsset, exp));
				}
			}
		}
		exposureMap.asMap().forEach((factorGroup, assetValues) -> frm_.setFactorExposure(factorGroup, assetValues));
	}
    
    private Map<String, String> getFactorNamesAndDescInOrder() {
		Map<String, String> id_desc = new LinkedHashMap<String, String>();
		for ( Attribute<Double> exp : frmdto_.getFactorExposures() ) {	
			String id = trimRiskModelIdFromFactorName( exp.getName() );
			String desc = exp.getDescription();
			id_desc.put( id, desc );
		}
		return id_desc;
	}
    
    /**
     * With id "M1", the name "M1.Value" becomes "Value", because the cut is at the prefix length,
     * one past the id. Names without the id are returned unchanged.
     */
    private String trimRiskModelIdFromFactorName( String name ) {
    	if ( name.startsWith( riskmodelId_ ) )
    		return name.substring( prefix_.length());
		return name;
	}

	private double[][] getFactorCovariances() {
		RealMatrix realmatrix = frmdto_.getCovarianceMatrix();
		double[][] cov = realmatrix.getData();
		return cov;
	}

	/**
	 * Each returned type sits at the same index as its factor name. A name that has no type in the
	 * scheme gets a null entry.
	 */
	private String[] getFactorTypes( FactorRiskModel frmdto, ClassificationScheme csheme, String[] factorNames ) {
		String[] factorTypes = new String[factorNames.length];
		getFactorTypeNameMap(frmdto, csheme);
		Map<String, String> factorName_factorTypeMap = getFactorNameTypeMap();
		/** Because there is no ordering of factors in factortype map, go thru names,
		 * pick the name and find corresponding typename  
		 */
		for ( int i=0; i<factorNames.length; i++ ) {
			// Short names are requalified because the type map holds full names; for example
			// "Value" is looked up as "M1.Value".
			String modifiedFactorName = prefix_ + factorNames[i];
			factorTypes[i] = factorName_factorTypeMap.get(modifiedFactorName);
		}
		return factorTypes;
	}

	/**
	 * Inverts the type-to-names multimap; if a factor were listed under two types, the last type
	 * iterated would win.
	 */
	private Map<String, String> getFactorNameTypeMap() {
		Map<String, String> factorName_factorTypeMap = new HashMap<String, String>();
		
		for ( String factorType : factorType_factorNamesMap_.keySet() ) {
			Collection<String> factornames = factorType_factorNamesMap_.get(factorType);
			for ( String factorname : factornames )
				factorName_factorTypeMap.put(factorname, factorType);
		}
		
		return factorName_factorTypeMap;
	}

	private void getFactorTypeNameMap(FactorRiskModel frmdto, ClassificationScheme csheme ) {
		factorType_factorNamesMap_ = ClassificationUtils.getFirstLevelParentToChildrenMap(
				csheme,
				new FactorRiskModelUtils.AxiomaFactorRiskModelFactorTypesComparator(frmdto.getName())
		);
	}
	
	/**
	 * Makes the workspace base currency factor riskless. If the model has no such currency factor,
	 * an info message is added and the risk is reported relative to the Risk Models base currency code.
	 */
	private void makeBaseCurrencyRiskless() {
		getCurrencyFactorGroups();
		if (baseCurrencyCodeGroup != null) {
			frm_.makeFactorRiskless(baseCurrencyCodeGroup, currencyFactorGroups_);
		} else {
			info_.add( "Can't convert Risk Model \"" + frm_.getIdentity() + "\" to the base currency \"" + ws_.getBaseCurrencyCode()
					+ "\" because there is no such currency factor \"" + ws_.getBaseCurrencyCode() 
					+ "\".  All risk numbers will be reported relative to the Risk Model's base currency."
			);
		}
	}

	/**
	 * Collects the workspace risk factor groups listed under "<model>.Currency" and picks the one
	 * named "<model>.<workspace base currency>", for example "M1.USD". A Guava Multimap returns an
	 * empty collection for an absent key, so a model without currency factors leaves the list
	 * empty and the base group null. Groups that are not RiskfactorGroup are ignored.
	 */
	private void getCurrencyFactorGroups() {
		Collection<String> currencyFactors = factorType_factorNamesMap_.get(prefix_+"Currency");
		currencyFactorGroups_ = new ArrayList<RiskfactorGroup>();
		for ( String currencyFactor : currencyFactors ) {
			Group currencyFactorGroup = ws_.getGroup( currencyFactor );
			if (currencyFactorGroup instanceof  RiskfactorGroup) {
				currencyFactorGroups_.add((RiskfactorGroup) currencyFactorGroup);
				if (currencyFactor.equals(prefix_+ws_.getBaseCurrencyCode()))
					baseCurrencyCodeGroup = (RiskfactorGroup) currencyFactorGroup;
			}
		}
	}

	/**
	 * The model's whole specific covariance set is replaced by the pairs whose two assets both
	 * exist in the workspace.
	 */
	void updateSpecificCovariances() {
		Set<SpecificCovariance> spCovsDto = frmdto_.getSpecificCovariances();
		Set<com.bravivex.portfolioprecision.FactorRiskModel.SpecificCovariance> spcovs = new HashSet<com.bravivex.portfolioprecision.FactorRiskModel.SpecificCovariance>();
		for ( SpecificCovariance spCovDto : spCovsDto ) {
			com.bravivex.portfolioprecision.Asset asset1 = ws_.getAsset( spCovDto.getAsset1().getSymbol() );
			com.bravivex.portfolioprecision.Asset asset2 = ws_.getAsset( spCovDto.getAsset2().getSymbol() );
			if ( asset1 == null || asset2 == null )
				// asset does not exist in the workspace
				continue;

			spcovs.add( new com.bravivex.portfolioprecision.FactorRiskModel.SpecificCovariance( asset1, asset2, spCovDto.getCovariance() ) );
		}
		frm_.setSpecificCovariances( spcovs );
	}

	/**
	 * Only assets that the database model holds are updated; composite assets and assets unknown
	 * to the model keep their current specific risk.
	 */
	void updateSpecificRisk( Set<Asset> assetdsdtoToBeUpdated ) {
		Set<Asset> modelAssets = frmdto_.getAllAssets();
		for ( Asset assetdto : assetdsdtoToBeUpdated ) {
			if ( assetdto instanceof CompositeAsset )
				continue;

			if ( modelAssets.contains( assetdto ) ) {
				Double spcrisk = frmdto_.getSpecificRisk( assetdto );
				com.bravivex.portfolioprecision.Asset asset = ws_.getAsset( assetdto.getSymbol() );
				frm_.setSpecificRisk( asset, spcrisk );
			}
		}
	}

	private void createMetagroups() {
		// The industry scheme uses this field's builder, while the common-factors metagroup uses a
		// local one.
		mgb_ = new MetagroupBuilder( ws_, date_ );
		createCommonFactorsMetagroup();
		createIndustryScheme();					
	}

	/**
	 * One metagroup is built per non-root level, named "<model>.<level>", and nothing is built
	 * when the model has no industry scheme.
	 */
	private void createIndustryScheme() {
		ClassificationScheme csh = dctx_.getClassificationScheme( riskmodelId_ + ".Industry Scheme", ldate_ );
		if ( csh == null ) {
			return;
		}
		List<String> levels = csh.getNonRootLevels();
		for ( String level : levels ) {
			classifications_.addAll( mgb_.buildMetagroupForClassificationLevelFromClassificationScheme(
					csh, level, riskmodelId_ + "." + level, false, new AxiomaClassificationIdentityGenerator() ) );
		}
	}

	private void createCommonFactorsMetagroup() {
		String cmnfactors = riskmodelId_ + ".Common Factors";
		ClassificationScheme csh = dctx_.getClassificationScheme( cmnfactors, ldate_ );
		if ( csh == null ) {
			return;
		}
		
		MetagroupBuilder mgb = new MetagroupBuilder( ws_, date_ );
		// A null level builds the metagroup from the whole scheme, under the scheme's own name.
		classifications_.addAll( mgb.buildMetagroupForClassificationLevelFromClassificationScheme(
				csh, null, csh.getName(), false, new AxiomaClassificationIdentityGenerator() ) );
	}

	/**
	 * Picks the BETA-tagged attributes that have no workspace group yet: those of this model and,
	 * for a custom model, those of its parent model. A parent beta is taken only when the custom
	 * model has no copy of its own. For example, with parent "P" and custom "C", "P.Beta" is
	 * skipped if "C.Beta" is in the set.
	 */
	private void createBetaAttributes() {
		Set<String> names = dctx_.getAttributeNamesForTag( Tag.BETA );
		Set<String> namesToGet = new HashSet<String>();
		for ( String name : names ) {
			if ( name.startsWith( riskmodelId_ + "." ) ) {
				if ( !checkIfGroupExists( name ) )
					namesToGet.add( name );
			}
			else if ( isCustomModel_ ) {
				if ( !checkIfGroupExists( name ) ) {
					if ( name.startsWith( parentMdlId_ + "." ) ) {
						String customName = riskmodelId_ + name.substring( parentMdlId_.length() );
						if ( !names.equals( customName ) && !names.contains( customName ) )
							namesToGet.add( name );
					}
	 			}
			}
		}
		Set<Attribute<?>> attrs = dctx_.getAttributes(namesToGet, ldate_, Collections.emptySet());
		for ( Attribute<?> betaAtt : attrs ) {
			Group gp = attbuilder.buildGroup( ws_, betaAtt );
			// The model id is the group identity up to its last dot; for example "C.Beta" maps to
			// "C".
			String rm = gp.getIdentity().substring( 0, gp.getIdentity().lastIndexOf(".") );
			groupModelMap_.put( gp, rm );
			attrdtoId_gpIdMap_.put( betaAtt.getName(), gp.getIdentity() );
		}
	}

	private boolean checkIfGroupExists( String name ) {
		return ws_.getGroup( name ) != null;
	}

	private void createRiskAttributes() {
		createSpecificRisk();
		createTotalRisk();
	}

	/**
	 * Only the first header of the sorted result is used; no group is made when the query returns
	 * none.
	 */
	private void createTotalRisk() {
		SortedSet<Attribute<?>> riskAtts = dctx_.getAttributeHeaders(
				riskmodelId_ + "." + "Total Risk", ldate_, ldate_ );
		if ( riskAtts.size() > 0 ) {
			Group gp = attbuilder.buildGroup( ws_, riskAtts.first() );
			groupModelMap_.put( gp, riskmodelId_ );
			attrdtoId_gpIdMap_.put( riskAtts.first().getName(), gp.getIdentity() );
		}

	}
	
	/**
	 * The industry-source group is recorded for attribute updates but not in groupModelMap_, so it
	 * is reachable only through getIndustrySourceGroup.
	 */
	private void createIndustrySourceGroup() {
		SortedSet<Attribute<?>> indSourceHeaders = dctx_.getAttributeHeaders(riskmodelId_ + "." + RISKMODEL_INDUSTRY_SOURCE, ldate_, ldate_ );
		if( indSourceHeaders != null && indSourceHeaders.size() >0 ){
			Attribute<?> attributeHeaderFromDatabase = indSourceHeaders.first();
			Group gp = attbuilder.buildGroup( ws_, attributeHeaderFromDatabase );
			industrySourceGroup_ = gp;
			attrdtoId_gpIdMap_.put( attributeHeaderFromDatabase.getName(), gp.getIdentity() );
		}
	}
	
	Group getIndustrySourceGroup( ) {
		return industrySourceGroup_;
	}

	private void createSpecificRisk() {
		SortedSet<Attribute<?>> spcriskAtts = dctx_.getAttributeHeaders(
				riskmodelId_ + "." + "Specific Risk", ldate_, ldate_ );
		if ( spcriskAtts.size() > 0 ) {
			Group gp = attbuilder.buildGroup( ws_, spcriskAtts.first() );
			groupModelMap_.put( gp, riskmodelId_ );
			attrdtoId_gpIdMap_.put( spcriskAtts.first().getName(), gp.getIdentity() );
		}

	}
	
	/**
	 * At most one asset set is built, from the first estimation-universe header; its members are
	 * added later by updateSet.
	 */
	private void createEstimationUniverse() {
        SortedSet<Attribute<?>> riskAtts = dctx_.getAttributeHeaders( 
        		riskmodelId_ + ESTIMATION_UNIVERSE_SUFFIX, ldate_, ldate_ );
        if ( riskAtts.size() > 0 )
            createdAssetSets_.add( buildSet( riskAtts.first() ) );
    }

    /**
     * Unlike the other risk attributes, the weight is read with a single getAttribute call, and a
     * null result builds no group.
     */
    private void createEstimationUniverseWeight() {
        Attribute<?> euwAttr = dctx_.getAttribute( riskmodelId_ + ESTIMATION_UNIVERSE_WEIGHT_SUFFIX, ldate_);
        if (euwAttr != null) {
        	Group gp = attbuilder.buildGroup( ws_, euwAttr );
	    	groupModelMap_.put( gp, riskmodelId_ );
	    	attrdtoId_gpIdMap_.put(euwAttr.getName(), gp.getIdentity() );
		}

    }
    
    ArrayList<AssetSet> getAssetSets() {
        return createdAssetSets_; 
    }
  
    /**
     * The asset set takes the attribute's name as its identity, and the same name is recorded as
     * both key and value so that updateSet can find the set again.
     */
    private AssetSet buildSet( Attribute attDto ) {
        String attId = attDto.getName();
    	String attDesc = AttributeUtils.cleanupAttPrefix( "market.", attDto.getDescription() );
        AssetSet assetSet = new AssetSet( ws_, attId, attDesc, ldate_.toDate() );
        attrDtoId_AssetSetId_Map_.put(attDto.getName(), attId );
  	    return assetSet;
    }
 
	/**
	 * For each recorded estimation-universe attribute, only the given assets that the attribute
	 * holds on the date are added to the matching workspace asset set.
	 */
	void updateSet( Set<Asset> assets ) {
		for ( String attName : attrDtoId_AssetSetId_Map_.keySet() ){
	   	    Attribute<?> att = dctx_.getAttribute(attName, ldate_, assets);
		    // Sets.intersection gives a live view, so it is read right away by updateAssetSet.
		    Set<Asset> commonAssets = Sets.intersection(  att.getAssets(), assets);
		    String assetSetId = attrDtoId_AssetSetId_Map_.get(attName);
		    updateAssetSet(commonAssets, ws_.getAssetSet( assetSetId ) );
		}		
	}

	/**
	 * Assets that the workspace does not know are not added; each one gives a warning instead.
	 */
	private void updateAssetSet( Set<Asset> assetsdto, AssetSet assetSet ) {
		for ( Asset assetdto : assetsdto ) {
	   		com.bravivex.portfolioprecision.Asset asset = ws_.getAsset( assetdto.getSymbol() );
	    	if ( asset != null )
				assetSet.includeAsset( asset );
			else
				warnings_.add( "Asset not found : " + assetdto.getSymbol() + " in the master");
		}
	}

	/**
	 * Fills every recorded beta, risk, industry-source and weight group for the given assets.
	 */
	void updateAttributes( Set<Asset> assetDtosToBeUpdated ) {
		attbuilder.updateAttributes( attrdtoId_gpIdMap_, assetDtosToBeUpdated );
	}
 
	List<WorkspaceElement> getClassifications() {
		return classifications_;
	}

	/**
	 * A copy is returned, so it remains valid after unloadProvider clears the map.
	 */
	Map<Group, String> getModelAttributes() {
		return new HashMap<Group,String>(groupModelMap_);
	}	
	
	/**
	 * The live list is returned, so unloadProvider empties any list a caller still holds.
	 */
	List<String> getWarnings() {
		return warnings_;
	}
	
	List<String> getInfoLogs() { return info_; }

	/**
	 * Clears and nulls most of the shared state, so the update methods and getters cannot be used
	 * afterwards. frm_, attbuilder and the industry-source group are kept. Lists already handed
	 * out by getClassifications, getAssetSets, getWarnings and getInfoLogs are emptied too,
	 * because they are the same objects.
	 */
	void unloadProvider() {
		ws_ = null;
		prefix_ = null;
		dctx_ = null;
		date_ = null;
		ldate_ = null;
		unorderedfrmdto_ = null;
		factorNamesFromDto = null;
		baseCurrencyCodeGroup = null;
		currencyFactorGroups_.clear(); currencyFactorGroups_ = null;
		attrDtoId_AssetSetId_Map_.clear(); attrDtoId_AssetSetId_Map_ = null;
		factorType_factorNamesMap_.clear(); factorType_factorNamesMap_ = null;
		classifications_.clear(); classifications_ = null;
		groupModelMap_.clear(); groupModelMap_ = null;
		createdAssetSets_.clear(); createdAssetSets_ = null;
		warnings_.clear(); warnings_ = null;
		info_.clear(); info_ = null;
		attrdtoId_gpIdMap_.clear(); attrdtoId_gpIdMap_ = null;
		frmdto_ = null;
		mgb_ = null;
	}

}
