/*
 * Shared helpers for DAOs that load risk-model master data into the workspace: two lazily built
 * currency maps, currency classification groups, country-qualified identifiers and an issuer
 * classification. Every group or metagroup created here is appended to createdObjects_, so that
 * list, and allUsedCurrencyCodes_, must be non-null before these helpers run.
 * createClassificationInformation must run before addAssetToCurrencyGroupAndMetaGroup, because the
 * latter reads the Securities metagroup that the former creates. Both currency maps are built by
 * the base class's createCurrencyMap and cached per instance in separate fields.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.CompanyGroup;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.utilities.txt.DelimitedLine;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Common base for the Axioma DAO components: currency maps, currency
 * classification and issuer classification handling.
 */

public abstract class AxiomaMasterBaseDAO extends AxiomaBaseDAO {
	protected Properties props_;
	protected List<WorkspaceElement> createdObjects_ = null;
	protected List<String> allUsedCurrencyCodes_ ;

	protected boolean currencyMapWasInitilized = false;
	protected Map<String, AxiomaCurrencyObjects> currencyMap = null;

	protected boolean providerRefActive_;

	private boolean nextPeriodCurrencyMapWasInitilized;
	
	private Map<String, AxiomaCurrencyObjects> nextPeriodCurrencyMap;

	/** Metagroup holding one group per issuing company */
	private Metagroup issuerClassification_;
	
	public static final String PROP_OPT_CURRENCY_URL = "urlCurrency";
	
	static final String ISSUER_CLASSIFICATION = "Issuer Classification";
	static final String ISSUER_CLASSIFICATION_DESC = "Classification of Company Ids";

	static String INDIV_COMPANY_DESC = "Company group - ";
	
	public AxiomaMasterBaseDAO(Map<String, DAOPropertyType> proptypes, Map<String, String> propsreq, Map propsres, Map<String, String> propsopt, Set<String> propsdep) {
		super(proptypes, propsreq, propsres, propsopt, propsdep);
	}

	public AxiomaMasterBaseDAO(Map<String, DAOPropertyType> proptypes, Map<String, String> propsreq, Map propsres, Map<String, String> propsopt) {
		super(proptypes, propsreq, propsres, propsopt);
	}

	// the currency map is built once and cached
	protected Map<String, AxiomaCurrencyObjects> getCurrencyMap(Properties daoProps, String currencyPropKey, String alternatePropKey, boolean isPreProcess )
			throws IOException, DAOProcessingException {
		// The flag is raised before the build. Arguments on later calls are therefore ignored, and
		// a build that throws is not retried: later calls return whatever currencyMap holds, which
		// is still null.
		if (!currencyMapWasInitilized) {
			currencyMapWasInitilized = true;
			currencyMap = checkCurrencyURLAndCreateCurrencyMap(daoProps,currencyPropKey, alternatePropKey, isPreProcess);
		}
		return currencyMap;
	}

	/**
	 * Same once-only caching as getCurrencyMap but in its own fields, so the current and
	 * next-period maps can come from different property keys without overwriting each other.
	 */
	protected Map<String, AxiomaCurrencyObjects> getNextPeriodCurrencyMap(Properties daoProps, String currencyPropKey, String alternatePropKey,
			boolean isPreProcess) throws IOException, DAOProcessingException {
		if (!nextPeriodCurrencyMapWasInitilized) {
			nextPeriodCurrencyMapWasInitilized = true;
			nextPeriodCurrencyMap = checkCurrencyURLAndCreateCurrencyMap(daoProps,currencyPropKey, alternatePropKey, isPreProcess);
		}
		return nextPeriodCurrencyMap;
	}

	/**
	 * Picks the property that holds the currency URL, then delegates to createCurrencyMap. If the
	 * currencyPropKey value is blank, the alternatePropKey value is converted by createCurrencyURL
	 * and stored in the clone under that key, and URL errors are suppressed. Otherwise the primary
	 * key is used as is and URL errors are reported.
	 */
	private Map<String, AxiomaCurrencyObjects> checkCurrencyURLAndCreateCurrencyMap(Properties daoProps, String currencyPropKey, String alternatePropKey,
			boolean isPreProcess) throws IOException, DAOProcessingException {

		Map<String, AxiomaCurrencyObjects> currencymap = new HashMap<String, AxiomaCurrencyObjects>();

		boolean showUrlError = true;
		String propKey = currencyPropKey;
		String currencyUrl = daoProps.getProperty(propKey);
		// clone the current properties so we can modify the currency url property
		Properties props = getClonedProperties(daoProps);
		
		// Blank means null, empty or whitespace only. The fallback writes only to the clone, so
		// the caller's daoProps stays unchanged.
		if (StringUtils.isBlank(currencyUrl)) {
			showUrlError = false;
			propKey = alternatePropKey;

			currencyUrl = AxiomaBaseDAO.createCurrencyURL(daoProps.getProperty(propKey));
			//set the modified url in properties
			props.setProperty(propKey, currencyUrl);
		}

		currencymap = super.createCurrencyMap(props, propKey, isPreProcess, isDebugEnabled(), showUrlError);

		return currencymap;
	}

	/**
	 * Creates the basic currency classification metagroups and the cash group
	 * in the workspace if they do not exist yet.
	 * 
	 * @param fileDate
	 */
	protected void createClassificationInformation(Date fileDate) {
		// Each of the three objects is looked up by name and created only when missing, so
		// repeated calls add nothing new.
		Metagroup currencyInfoMetagroup = workspace_
				.getMetagroup("CurrencyInformation");

		if (currencyInfoMetagroup == null) {
			currencyInfoMetagroup = new Metagroup(workspace_,
					"CurrencyInformation", "Currency Classification", null,
					true);
			createdObjects_.add(currencyInfoMetagroup);
		}

		Group cashGroup = workspace_.getGroup("Cash");
		// An existing Cash group is not linked again. Like the Securities link below, addGroup
		// runs only when the group is created.
		if (cashGroup == null) {
			cashGroup = new SimpleGroup(workspace_, "Cash", "Cash Assets",
					Unit.NUMBER);
			createdObjects_.add(cashGroup);
			currencyInfoMetagroup.addGroup(cashGroup, 1.0);
		}

		Metagroup securitiesMetagroup = workspace_
				.getMetagroup("Securities");
		if (securitiesMetagroup == null) {
			securitiesMetagroup = new Metagroup(workspace_, "Securities",
					"Securities Classified by Local Currency", null, true);
			currencyInfoMetagroup.addMetagroup(securitiesMetagroup, 1.0);
			createdObjects_.add(securitiesMetagroup);
		}
	}
	
	/**
	 * Returns null without touching the workspace when currencyFileExists is false. Otherwise it
	 * reuses or creates the group named by the code (for example, EUR gives "EUR Denominated
	 * Assets") and sets the asset's weight in it to 1.0. Only new groups are linked under
	 * Securities and added to allUsedCurrencyCodes_, so each code is listed once.
	 */
	protected Group addAssetToCurrencyGroupAndMetaGroup(Asset assetToAdd,
			String assetCurrencyCode, boolean currencyFileExists) {
		
		if (currencyFileExists) {
			Metagroup securitiesMetagroup = workspace_.getMetagroup("Securities");
			Group currentCurrencyCodeGroup = null;

			if (workspace_.getGroup(assetCurrencyCode) != null) {
				currentCurrencyCodeGroup = workspace_.getGroup(assetCurrencyCode);
			} else {
				currentCurrencyCodeGroup = new SimpleGroup(workspace_, assetCurrencyCode, assetCurrencyCode
						+ " Denominated Assets", Unit.NUMBER);
				createdObjects_.add(currentCurrencyCodeGroup);
				securitiesMetagroup.addGroup(currentCurrencyCodeGroup, 1.0);
				allUsedCurrencyCodes_.add(assetCurrencyCode);
			}
			currentCurrencyCodeGroup.setComposition(assetToAdd, 1.0);
			return currentCurrencyCodeGroup;
		}
		return null;
	}
	
	
	/**
	 * Example: "ABC" with country cell "GB" becomes "ABC-GB", while "US" or an empty cell leaves
	 * "ABC" as it is. Identifiers starting with CSH_ are returned unchanged and their country cell
	 * is never read.
	 */
	protected String addCountry(String mapIdentifier, DelimitedLine currDelimitedLine, int countryidx) {

		boolean isCurrencyAsset = mapIdentifier.startsWith("CSH_");

		if (!isCurrencyAsset) {
			String ctry = currDelimitedLine.getCellTrim(countryidx);
			if (!ctry.equals("US") && !ctry.equals("")) {
				mapIdentifier = mapIdentifier + "-" + ctry;
			}
		}

		return mapIdentifier;
	}
	
	/**
	 * Adds the asset to the group of its issuing company, creating the issuer
	 * classification and the company group when needed.
	 */
	protected Group updateIssuerClassification( Asset assetToAdd, String companyId, String companyName) {
		// Created once per DAO instance and kept in a field, not looked up in the workspace by
		// name.
		if (issuerClassification_ == null) {
			issuerClassification_ = new Metagroup( workspace_, "Issuer Classification", "Classification of Company Ids", null);
			createdObjects_.add( issuerClassification_);
		}
		
		// Example: a blank companyName with companyId C42 gives "Company group - C42". The
		// description is used only on creation; an existing group with that id keeps its own
		// description and is not added to the metagroup again.
		String desc = StringUtils.isNotBlank(companyName) ? companyName : INDIV_COMPANY_DESC+companyId;
		Group compGp = workspace_.getGroup( companyId);
		if (compGp == null) {
			compGp = (Group) new CompanyGroup( workspace_, companyId, desc, null, Unit.NUMBER);
			createdObjects_.add( compGp);
			issuerClassification_.addGroup( compGp, 1.0);
		}
		compGp.setComposition(assetToAdd, 1.0);
		return compGp;
	}

}
