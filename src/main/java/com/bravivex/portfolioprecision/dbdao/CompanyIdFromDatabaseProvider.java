/*
 * Creates a workspace company-id group and an "Issuer Classification" metagroup, then fills in
 * per-asset company membership. When its flag is set, the constructor builds the group
 * "market.CompanyID" from the first database header of "market.Company", but only if the workspace
 * lacks that group, and then adds the metagroup. updateCompanyGroupAndIssuerClassification then
 * loads the id values and, for each asset, attaches it to a CompanyGroup keyed by its id, creating
 * new ones inside the metagroup. Elements made at construction and during the update are kept in
 * separate sets.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.bravivex.portfolioprecision.CompanyGroup;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.TextGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * This class creates company ids and issuer classification
 *
 * The logic for the creation of Company groups is :
 * get the Company attribute (market.Company) from the database
 *
 * 1) if the group 'market.CompanyID' doesn't exist in the workspace create
 * 	  a group from the attribute fetched in the above step
 * 2) if company group already exists then the above step is skipped.
 *
 *Issuer Classification:
 *
 * Metagroup '@Issuer Classification' is created when the company group was created
 **/

@SuppressWarnings("rawtypes")
class CompanyIdFromDatabaseProvider {

	/**
	 * The database attribute name, and below it the fixed identity the workspace group is given
	 * after it is built.
	 */
	private static final String DATABASE_COMPANY_GROUP_ID = "market." + "Company";
	public static final String WORKSPACE_COMPANY_GROUP_ID = "market." + "CompanyID";
	private static final String INDIV_COMPANY_GROUP_DESC_PREFIX = "Company Id for '";
	private static final String INDIV_COMPANY_GROUP_DESC_POSTFIX = "'";

	private static final String ISSUER_CLASSIFICATION_NAME = "Issuer Classification";
	private static final String ISSUER_CLASSIFICATION_DESC = "Classification of Company Ids";

	private IDataController dctx_;
	private Workspace ws_;
	private Group companyGp_;
	private LocalDate jdate_;
	private Date date_;
	private Metagroup issuerClassificationMg_;

	private Set<WorkspaceElement> createdElements_;
	private Set<WorkspaceElement> additionalCreatedElements_;
	private AttributeBuilder companyBuilder_;

	private List<String> warnings_;

	/**
	 * When the flag is false nothing is created and companyBuilder_ stays null, which makes the
	 * update method a no-op.
	 */
	CompanyIdFromDatabaseProvider(Workspace ws, IDataController dctx, LocalDate jdate,
			boolean isCreateIssuerClassifications)
	{

		ws_ = ws;
		dctx_ = dctx;
		jdate_ = jdate;
		date_ = jdate.toDate();

		createdElements_ = new HashSet<WorkspaceElement>();
		additionalCreatedElements_ = new HashSet<WorkspaceElement>();

		warnings_ = new ArrayList<String>();

		if( isCreateIssuerClassifications ){
			createCompanyIdGroup();
			createIssuerClassification();
	 	}
	}

	private void createCompanyIdGroup() {

		Group companyIdGp = ws_.getGroup( WORKSPACE_COMPANY_GROUP_ID );
		// An existing company group leaves companyGp_ and companyBuilder_ null, so no issuer
		// classification is made and updates are skipped.
		if( companyIdGp != null ) return;

		// Headers are requested for the single day jdate_, and the first entry of the sorted set
		// is used.
		SortedSet<Attribute<?>> attHeaders = dctx_.getAttributeHeaders( DATABASE_COMPANY_GROUP_ID, jdate_, jdate_ );
		if( attHeaders != null && attHeaders.size() > 0 ) {

			Attribute<?> attributeHeaderFromDatabase = attHeaders.first();

			companyBuilder_ = new AttributeBuilder(ws_, dctx_, jdate_);
			companyGp_ = companyBuilder_.buildGroup( ws_, attributeHeaderFromDatabase );
			// ensure the group created is the one we expect
			companyGp_.setIdentity(WORKSPACE_COMPANY_GROUP_ID);

			createdElements_.add( companyGp_ );
		}
	}

	private void createIssuerClassification(){

		// we cannot continue if the company group is null
		if( companyGp_ == null )	return;

		issuerClassificationMg_ = new Metagroup( ws_, ISSUER_CLASSIFICATION_NAME,
				ISSUER_CLASSIFICATION_DESC,	jdate_.toDate() );
		createdElements_.add( issuerClassificationMg_ );
	}

	void updateCompanyGroupAndIssuerClassification( Set<Asset> assetsDto,
			Set<com.bravivex.portfolioprecision.Asset> assets_6x, Map<String, Asset> assetNameMap ){

		// companyBuilder_ is set only together with companyGp_, and the issuer metagroup is
		// created right after. Past this check, both of them are therefore non-null.
		if( companyBuilder_ == null ) return ;

		// we have company ids
		companyBuilder_.updateAttribute( DATABASE_COMPANY_GROUP_ID, WORKSPACE_COMPANY_GROUP_ID , assetsDto);

		// A copy of the map is passed on.
		createAndUpdateCompanyGroups( assets_6x, assetsDto, new HashMap<String, Asset>(assetNameMap) );
	}

	private void createAndUpdateCompanyGroups(Set<com.bravivex.portfolioprecision.Asset> assets_6x,
			Set<Asset> assets_7x, Map<String, Asset> assetNameMap) {

		Attribute<?> companyNameAttribute = null;
		// The company-name attribute is read only when there are assets to label.
		if( assets_6x.size() > 0 ) {
			companyNameAttribute =  	dctx_.getAttribute("market.Company Name", jdate_, assets_7x );
		}

		for( com.bravivex.portfolioprecision.Asset asset : assets_6x ) {

			// An asset's company id is its text value in the company group. Assets without an id
			// are left out of every company group.
			String companyId = ((TextGroup)companyGp_).getTextComposition( asset );
			if( companyId == null ) continue;

			Group companyGroup = ws_.getGroup( companyId );

			// A new group is added to the issuer classification with weight 1.0. A group already
			// found in the workspace under the id is reused and is not added again.
			if( companyGroup == null ) {

				String companyName = getCompanyName(companyNameAttribute, asset, new HashMap<String, Asset>(assetNameMap) );

				companyGroup = new CompanyGroup(ws_, companyId, companyName, date_, Unit.NUMBER );

				additionalCreatedElements_.add(companyGroup);

				// add companyGroup to Issuer Classification
				issuerClassificationMg_.addGroup( companyGroup, 1.0 );
			}

			// Each asset gets membership 1 in its company's group.
			companyGroup.setComposition( asset, 1d);
		}

	}

	/**
	 * The 7x asset is found by the 6x asset's identity. The asset description is used when there
	 * is no name attribute, or when the value is null or empty.
	 */
	private String getCompanyName(Attribute<?> companyNameAttribute, IdentifiableObject asset, Map<String, Asset> assetNameMap ) {
		String companyName = null;
		if( companyNameAttribute != null )
			companyName = (String) companyNameAttribute.get( assetNameMap.get( asset.getIdentity() ) );

		if( companyName == null || companyName.length() < 1 )
			companyName = asset.getDescription();
		return companyName;
	}

	/**
	 *
	 * Company groups created while updating the issuer classification.
	 */
	Collection< ? extends WorkspaceElement> getAdditionallyCreatedElements() {

		// After unload the set is null, and an empty list is returned instead.
		if( additionalCreatedElements_ == null )
			return Collections.emptyList();
		return Collections.unmodifiableCollection( additionalCreatedElements_ );
	}

	/**
	 *
	 * The company id group and issuer classification created by this provider.
	 */
	Set<WorkspaceElement> getCompanyAndRelatedElements(){
		// Returns the live set, which unload later clears and sets to null.
		return createdElements_;
	}

	List<String> getWarnings(){
		return warnings_;
	}

	/**
	 * Clears and nulls all state, so any later update call throws NullPointerException.
	 */
	void unload(){

		warnings_.clear(); warnings_ = null;

		companyBuilder_ = null;
		companyGp_ = null;
		issuerClassificationMg_ = null;
		ws_ = null;

		createdElements_.clear(); createdElements_ = null;
		additionalCreatedElements_.clear(); additionalCreatedElements_ = null;

		dctx_ = null;
	}
}
