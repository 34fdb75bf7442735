package com.bravivex.portfolioprecision.dbdao;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.Tag;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.currency.Currency;
import com.axioma.timeseries.EntityRollForward;
import com.axioma.timeseries.RollForwardElement;
import com.axioma.timeseries.returns.AssetReturnCalculator;
import com.axioma.timeseries.returns.AssetReturnCalculatorFactory;
import com.axioma.timeseries.returns.AssetReturnStrategy;
import com.bravivex.portfolioprecision.Benchmark;
import com.bravivex.portfolioprecision.FutureGroup;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.GroupProperties;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.TextGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dbdao.util.AttributeUtils;
import com.bravivex.utilities.collections.MissingDataDetailsTable;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

/**
 * This class is used to load any attribute into the Workspace. It doesn't matter whether the attribute is boolean, numeric, date, composite_assets, exchange country, benchmark, future, i.e. any kind of attribute can be loaded.</br>
 */
class AnyAttributeFromDatabaseProvider extends AttributeBuilder {

	public static final char INTER_COLUMN_DELIMITER = '|';
	private IDataController dctx_;
	private LocalDate jdate_;
	private Workspace ws_;
	
	List<String> warnings = new ArrayList<String>();
	List<String> error = new ArrayList<String>();
	
	String attId_;
	Attribute<Asset> att_;
	Group gp; // This will be of type SimpleGroup, TextGroup, Benchmark or FutureGroup.
	
	/**
	 * The date on which we are loading Investment models, Benchmarks and Futures into the workspace.
	 */
	private Date date_;
	
	/**
	 * whether we expect that the user is trying to load a benchmark
	 */
	private boolean shouldBeBenchmark_;
	
	private boolean shouldBeFutureGroup_;
	
	/**
	 * whether this is really a benchmark (true) or failed to be something else (e.g. a group)
	 */
	private boolean isBenchmark_;
	
	private int lookBackDays;
	private AssetReturnStrategy returnStg;
	
	private Collection<ReferencedElement> createdObjects_;
	
	private String attPrefix_ = "market.";
	
	public AnyAttributeFromDatabaseProvider(Workspace ws, IDataController dctx, String attId, LocalDate jdate) {
		this(ws, dctx, attId, jdate, false, false);
	}

	public AnyAttributeFromDatabaseProvider(Workspace ws, IDataController dctx, String attId, LocalDate jdate, boolean shouldBeBenchmark) {
		this(ws, dctx, attId, jdate, shouldBeBenchmark, false);
	}
	
	public AnyAttributeFromDatabaseProvider(Workspace ws, IDataController dctx, String attId, LocalDate jdate, boolean shouldBeBenchmark, boolean shouldBeFutureGroup) {
		this(ws, dctx, attId, jdate, shouldBeBenchmark, shouldBeFutureGroup, 0, AssetReturnStrategy.GROSS_RETURN);
	}
	
	public AnyAttributeFromDatabaseProvider(Workspace ws, IDataController dctx, String attId, LocalDate jdate,
			boolean shouldBeBenchmark, boolean shouldBeFutureGroup, int lookBackDays, AssetReturnStrategy returnStg) {
		super(ws, dctx, jdate);
		ws_ = ws;
		dctx_ = dctx;
		jdate_ = jdate;
		attId_ = attId;
		shouldBeBenchmark_ = shouldBeBenchmark;
		shouldBeFutureGroup_ = shouldBeFutureGroup;
		date_ = jdate_.toDate();
		this.lookBackDays = lookBackDays;
		this.returnStg = returnStg;
		
		createdObjects_ = Lists.newArrayList();
	}
	
	/**
	 * Main Entry Point.</br>
	 */
	void createAndLoadAttribute() {
		
			checkValidAttribute();
			if(att_ != null) {
				gp = createAttribute(); // Creates an attribute
				loadAttribute(); // Loads the assets & composition of the attribute
			}
	}
	
	/**
	 * Looks up the attribute and marks whether it is tagged as a benchmark.
	 */
	private void checkValidAttribute() {
		
		findAttribute();
		
		if (att_ != null) {
			if (att_.getTags().contains(Tag.BENCHMARK)) {
				isBenchmark_ = true;
			} 
		}
	}
	
	/**
	 * Finds the attribute in the database based on its name, trying the known prefixes.
	 */
	private void findAttribute() {
		// sometimes, if we have put a benchmark through normal group path - e.g. as an assets constraint -
		// then we drop the "- Benchmark" portion, so we should also check:
		
		boolean attrExists = dctx_.attributeExists(attId_);		
		boolean canReadAttr = dctx_.userCanReadAttribute(attId_);
		
		// First, we check with the original AttributeName.
		att_ = dctx_.getAttribute(attId_, jdate_);
		// Rolling forward is tried only for a requested benchmark with a positive look-back; the
		// shorter constructors pass 0, so they never roll forward.
		if(att_ == null && shouldBeBenchmark_ && lookBackDays>0){
			// Try to roll a benchmark forward from an earlier date.
			Currency numeraire = dctx_.getCurrency(ws_.getBaseCurrencyCode());
			// returns calculator
			AssetReturnCalculator assetRtnCalc = AssetReturnCalculatorFactory.getAssetReturnCalculator(returnStg, "market.Price", dctx_, lookBackDays);
			
			// If the roll-forward returns no object, att_ stays null and the prefix search below
			// runs.
			RollForwardElement<Attribute<Object>> rollObj =  EntityRollForward.getBenchmark(dctx_, attId_, jdate_, lookBackDays, assetRtnCalc, numeraire);			
			Attribute<?> tmp = rollObj.getRollForwardObject();
			att_= (Attribute<Asset>)tmp;
		}

		// Fallback search. Every probe sets both attrExists and canReadAttr, so both always
		// describe the last name tried.
		if (att_ == null) {
			
			attPrefix_ = "";
			// Next, attempt to just cleanse a "- Benchmark" ending if that exists:
			if (! attrExists) {
				// The suffix is stripped only when the name as given does not exist. attId_ keeps
				// the stripped form, and the prefixes below are added to that form.
				attId_ = StringUtils.removeEnd(attId_, " - Benchmark");
				attrExists = dctx_.attributeExists(attId_);
				canReadAttr = dctx_.userCanReadAttribute(attId_);
			}

			// Next, attempt to just try a "market." prefix:
			if (! attrExists) {
				// The first prefix whose attribute exists wins. If none exists, attPrefix_ is left
				// at the last prefix tried.
				attPrefix_ = "market.";
				attrExists = dctx_.attributeExists(attPrefix_ + attId_);
				canReadAttr = dctx_.userCanReadAttribute(attPrefix_ + attId_);
			}
			
			// Next, attempt to just try a "axioma." prefix:
			if (! attrExists) {
				attPrefix_ = "axioma.";
				attrExists = dctx_.attributeExists(attPrefix_ + attId_);
				canReadAttr = dctx_.userCanReadAttribute(attPrefix_ + attId_);
			}

			// Next, attempt to just try a "market.GICS." prefix: For ex: market.GICS.Industry Groups
			if (!attrExists) {
				attPrefix_ = "market.GICS.";
				attrExists = dctx_.attributeExists(attPrefix_ + attId_);
				canReadAttr = dctx_.userCanReadAttribute(attPrefix_ + attId_);
			}
			
			// Next, attempt to just try a "market.TSEC." prefix: For ex: market.TSEC.Industry Groups_Upper
			if (!attrExists) {
				attPrefix_ = "market.TSEC.";
				attrExists = dctx_.attributeExists(attPrefix_ + attId_);
				canReadAttr = dctx_.userCanReadAttribute(attPrefix_ + attId_);
			}
			
			// Next, attempt to just try a "market.ICB." prefix: For ex: market.ICB.Industry Groups
			if (!attrExists) {
				attPrefix_ = "market.ICB.";
				attrExists = dctx_.attributeExists(attPrefix_ + attId_);
				canReadAttr = dctx_.userCanReadAttribute(attPrefix_ + attId_);
			}

			if (attrExists && canReadAttr) {
				// And if that exists now, then use it:
				att_ = dctx_.getAttribute(attPrefix_ + attId_, jdate_);
				// attId_ takes the prefix only when the lookup returned an attribute. Group ids
				// and tag lookups later use this prefixed name.
				attId_ = att_ != null ? attPrefix_ + attId_ : attId_ ;
			}
			
			// Missing-data details are never recorded for future groups. A found attribute meets
			// none of the conditions below, so a successful lookup records nothing.
			if(!shouldBeFutureGroup_){
				// Record why the attribute could not be loaded.
				MissingDataDetailsTable.Type type = this.shouldBeBenchmark_ ? MissingDataDetailsTable.Type.BENCHMARK : MissingDataDetailsTable.Type.ATTRIBUTE;
				
				if (attrExists && ! canReadAttr) {
					ws_.addMissingDataDetails(type, MissingDataDetailsTable.Reason.READ_PERMISSION, attId_);
				}
				if (! attrExists) {
					ws_.addMissingDataDetails(type, MissingDataDetailsTable.Reason.DOES_NOT_EXIST, attId_);
				}
				// The attribute exists and is readable but has no data on jdate_.
				if (att_ == null && attrExists && canReadAttr) {
					ws_.addMissingDataDetails(type, MissingDataDetailsTable.Reason.NOT_AVAILABLE_ON_GIVEN_DATE, attId_);
				}
			}			
		}
	}
	
	/**
	 * - Loads the set of Assets in the database into the Portfolio provider Workspace</br>
	 * - Based on the unit type (For eg: String, Currency, Percentage, etc), typecasts the valued into the correct data type.</br>
	 * - Finally, it loads the values associated with the portfolio assets (Along with their corresponding Assets) into the Groups.</br>
	 */
	private void loadAttribute() {
		// A raw type lets one value be passed to the cast and composition helpers whatever the
		// attribute's value type.
		Attribute castedatt = att_;
		String castType = getCastType(castedatt);
		
		Set<String> assetIds = new HashSet<>();
		for(Asset asset: att_.getAssets()) {
			assetIds.add(asset.getSymbol());
		}
		// Assets are added to the workspace before setComposition fills the group from them.
		ws_.findAssets(assetIds); // Add the assets.
			
		setComposition(castedatt, castType, gp);// Loads portfolio into the workspace's group.
	}
	
	/**
	 * Creates the attribute (Could be Group, Benchmark or the FutureGroup).</br>
	 * @return Group object.
	 */
	private Group createAttribute() {
		// attPrefix_ is "market." unless the prefix search changed it, so a directly found
		// attribute is also cleaned with "market.".
		String attdesc = AttributeUtils.cleanupAttPrefix(attPrefix_, att_.getDescription());
		if(!isBenchmark_ && !shouldBeFutureGroup_){
			Unit unit = getWorkspaceUnitFromUnitTypeModelObject(att_);
			// Any unit other than TEXT gives a SimpleGroup.
			if(unit != Unit.TEXT){
				gp = new SimpleGroup(ws_,attId_,attdesc,date_,getWorkspaceUnitFromUnitTypeModelObject(att_));
			}else{
				gp = new TextGroup(ws_, attId_, attdesc, date_, getWorkspaceUnitFromUnitTypeModelObject(att_));
			}
			// Factor library properties apply only to plain groups, never to benchmarks or future
			// groups.
			checkForFactorLibraryTags(); // Special Factor library code.
		}else if(isBenchmark_ && !shouldBeFutureGroup_){
			// Attributes tagged COMPOSITE_CONSTITUENTS_ATTRIBUTE get a " - Benchmark" suffix to avoid duplicate names.
			
			String id = attId_;
			if(att_.getTags().contains(Tag.COMPOSITE_CONSTITUENTS_ATTRIBUTE)){
				id = id + " - Benchmark";
			}
			
			gp = new Benchmark(ws_, id, attdesc, date_, getWorkspaceUnitFromUnitTypeModelObject(att_));
		}else if(isBenchmark_ && shouldBeFutureGroup_){
			gp = new FutureGroup(ws_,ADataMasterProviderDAO.getFuturesGroupId(ws_, attId_),attdesc,date_, false);
		}
		
		((Collection) createdObjects_).add(gp);
		return gp;
	}
	
	List<String> getWarnings() {
		return warnings;
	}

	Group getGroup(){
		return gp;
	}
	
	/**
	 * Helper method for creating tagged groups.
	 */
	private void checkForFactorLibraryTags(){
		
		// Tags are looked up by the current attId_, which may carry a prefix added during the
		// search.
		Set<Tag> tags = dctx_.getTagsForAttributeName(attId_);
		
		if(CollectionUtils.isEmpty(tags)){
			return;
		}else{
			StringBuffer header = new StringBuffer();
			for(Tag tag: tags){
				header.append(tag.getName());
				// Tag names are joined with '|', in the set's iteration order. For example, Factor
				// Library, Group and Value give "Factor Library|Group|Value".
				header.append(Character.toString(INTER_COLUMN_DELIMITER));
			}
			
			if(!StringUtils.isEmpty(header.toString())){
				// Drops the trailing delimiter left by the loop.
				header.deleteCharAt(header.length()-1);
			}
			
			// StringUtils.split drops empty tokens, so an empty tag name does not take up a
			// position.
			String [] cellsArr = StringUtils.split(header.toString(), Character.toString(INTER_COLUMN_DELIMITER));
			ArrayList<String> cells = Lists.newArrayList(cellsArr);
			// Fewer than three cells never gets factor library properties, even if it starts with
			// "Factor Library|Group".
			if(cells.size()<3){
				return;
			}

			String twoFromLast = cells.size()>=2?cells.get(cells.size()-2):null;
			String oneFromLast = cells.size()>=1?cells.get(cells.size()-1):null;

			String zero = cells.size()>=1?cells.get(0):null;
			String one = cells.size()>=2?cells.get(1):null;
		// The header is a factor library one if it ends or starts with "Factor Library|Group".
			 if (StringUtils.equalsIgnoreCase(twoFromLast, "Factor Library") &&
					StringUtils.equalsIgnoreCase(oneFromLast, "Group")) {
				// Save it as a TagProperty on ws.
					GroupProperties gprops = new GroupProperties();
					gprops.setProperty(GroupProperties.Property.FACTOR_LIBRARY_HEADER , header.toString());
					gprops.setProperty(GroupProperties.Property.FACTOR_LIBRARY_HEADER_DELIMITER, Character.toString(INTER_COLUMN_DELIMITER));
					gp.setProperties(gprops);
					return;
			}else if ( StringUtils.equalsIgnoreCase(zero, "Factor Library") &&
					StringUtils.equalsIgnoreCase(one, "Group")) {
					GroupProperties gprops = new GroupProperties();
					gprops.setProperty(GroupProperties.Property.FACTOR_LIBRARY_HEADER , header.toString());
					gprops.setProperty(GroupProperties.Property.FACTOR_LIBRARY_HEADER_DELIMITER, Character.toString(INTER_COLUMN_DELIMITER));
					gp.setProperties(gprops);
					return;
			}else {
				return;
			}
		}
	}
	
	void rollBack() {
		try {
			int startSize = createdObjects_.size();
			for (ReferencedElement obj : createdObjects_) {
				if (obj instanceof ReferencedElement) {
					// Elements still referenced elsewhere are kept; only unreferenced groups are
					// destroyed.
					if (obj.isReferenced()) {
						continue;
					}
				}
				if (obj instanceof Group) {
						Group group = (Group) obj;
						group.destroy();
					  }
				
			}
			int endSize = createdObjects_.size();
		     if (endSize == startSize) {
		    	 warnings.add("Could not rollback all of the created elements");
		     }
		} finally {
			// Always runs, so after rollBack this provider is unloaded and cannot be used again.
			createdObjects_ = null;
			unloadProvider();
		}
	}
	
	@Override
	void unloadProvider(){
		dctx_ = null;
		jdate_ = null;
		gp = null;
		ws_ = null;
		warnings.clear();
		warnings = null;
		error.clear();
		error = null;
		att_ = null;
	}

}
