package com.bravivex.portfolioprecision.dao;

import com.axioma.flatfilereader.dbmeta.model.AxiomaDbMetaData;
import com.axioma.flatfilereader.dbmeta.model.CompositeFamilyMetaData;
import com.axioma.flatfilereader.dbmeta.model.IndexMetaData;
import com.axioma.flatfilereader.dbmeta.model.ModelMetaData;
import com.bravivex.portfolioprecision.Workspace;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * Gets model, classification and index names from the DbMeta data.
 */
public class MetaHelper
{
	static final String REGION_TABLE = "REGION";
	static final String MODEL_TABLE = "MODEL";
	static final String CLASSIFICATION_TABLE = "CLASSIFICATION";
	static final String COMPOSITE_FAMILY_TABLE = "COMPOSITE_FAMILY";
	static final String COMPOSITE_SUPPORTED_MODELS = "COMPOSITE_SUPPORTED_MODELS";
	static final String INDEX_TABLE = "INDEX";
	static final String INDEX_FAMILY_TABLE = "INDEX_FAMILY";


    /**
     * Get all classification names
     * @param selectedDateString The format should be yyyyMMdd
     * @param dbMetaProperty Identifies the DbMeta data to read
     * @return list of all classification names that are available for the selected date
     * @throws IOException
     */
    public static List<String> getClassificationNames(String selectedDateString, String dbMetaProperty) throws IOException{
        
		List<String> allClassifications = new ArrayList<String>();
		Preconditions.checkArgument(selectedDateString != null, "Date string can not be null");
        // Throws IllegalArgumentException if the string is not in yyyyMMdd form. Both sides of the
        // date check use the default time zone, so they compare consistently.
        LocalDate date = LocalDate.parse(selectedDateString,
                DateTimeFormat.forPattern("yyyyMMdd"));
        AxiomaDbMetaData metaData = DbMetaFileManager.getMetaData(dbMetaProperty,
				false);
        if (metaData != null) {
            metaData.getAllClassificationMetaData().forEach((data) -> {
				DateTime fromDateTime = data.getFromDate()
						.toDateTimeAtStartOfDay();
                DateTime toDateTime = data.getThruDate().plusDays(1)
						.toDateTimeAtStartOfDay();
                // The thru date is inclusive: the end is moved to the start of the following day
                // because Interval excludes its end. For from 20200101 and thru 20200131, 20200131
                // matches and 20200201 does not.
                Interval range = new Interval(fromDateTime, toDateTime);
                if (range.contains(date.toDateTimeAtStartOfDay()))
                    allClassifications.add(data.getName());
            });
        }
        return allClassifications;
    }

    /**
     * Get all index family names that have an index available for the selected date
     *
     * @param selectedDateString The format should be yyyyMMdd
     * @param dbMetaProperty
     *           Identifies the DbMeta data to read
     * @return list of all index family names that are available for the
     *         selected date
     * @throws IOException
     */
    public static List<String> getIndexFamilyNames(String selectedDateString, String dbMetaProperty)
        throws IOException {

        Preconditions.checkArgument(selectedDateString != null, "Date string can not be null");
        LocalDate date = LocalDate.parse(selectedDateString,
                DateTimeFormat.forPattern("yyyyMMdd"));

		List<String> allFamilies = new ArrayList<String>();
        AxiomaDbMetaData metaData = DbMetaFileManager.getMetaData(dbMetaProperty,
                false);
        if (metaData != null) {
            metaData.getAllIndexFamilyMetaData().forEach((data) -> {
                for (IndexMetaData indexData : data.getIndexes()) {
                    DateTime fromDateTime = indexData.getFromDate()
                            .toDateTimeAtStartOfDay();
                    DateTime toDateTime = indexData.getThruDate()
                            .plusDays(1).toDateTimeAtStartOfDay();
                    Interval range = new Interval(fromDateTime, toDateTime);
                    if (range.contains(date.toDateTimeAtStartOfDay())) {
                        allFamilies.add(data.getName());
                        // Stops at the first index in range, so a family is listed once however
                        // many of its indexes match.
                        break;
                    }
                }
            });
        }
        return allFamilies;
    }

    /**
     * Get mapping of indices to index families that match the filtered date
     *
     * @param selectedDateString
     *            The format should be yyyyMMdd
     * @param dbMetaProperty
     *            Identifies the DbMeta data to read
     * @return map of index name to index family name for the indices that are
     *         available for the selected date
     * @throws IOException
     */
    public static Map<String, String> getIndexFamilyMapping(String selectedDateString, String dbMetaProperty)
        throws IOException {

        Map<String, String> indexFamilyMap = new HashMap<String, String>();

        Preconditions.checkArgument(selectedDateString != null, "Date string can not be null");
        LocalDate date = LocalDate.parse(selectedDateString,
                DateTimeFormat.forPattern("yyyyMMdd"));

        AxiomaDbMetaData metaData = DbMetaFileManager.getMetaData(dbMetaProperty,
                false);
        if (metaData != null) {
            metaData.getAllIndexFamilyMetaData().forEach((data) -> {
                for (IndexMetaData indexData : data.getIndexes()) {
                    DateTime fromDateTime = indexData.getFromDate()
                            .toDateTimeAtStartOfDay();
                    DateTime toDateTime = indexData.getThruDate()
                            .plusDays(1).toDateTimeAtStartOfDay();
                    Interval range = new Interval(fromDateTime, toDateTime);
                    if (range.contains(date.toDateTimeAtStartOfDay())) {
                        // If two families hold an index of the same name, the family visited last
                        // wins.
                        indexFamilyMap.put(indexData.getName(), data.getName());
                    }
                }
            });
        }
        return indexFamilyMap;
    }

	// Common implementation that is called by all getRegionNames flavors.
	private static List<String> getRegionNames(AxiomaDbMetaData metaData, String dateStr, Collection<String> selectedRiskModels)
	{
        // The date is checked and parsed even when a selection makes it unused, so a bad date
        // fails in either case.
        Preconditions.checkArgument(dateStr != null, "Date string can not be null");
        LocalDate date = LocalDate.parse(dateStr, DateTimeFormat.forPattern("yyyyMMdd"));

		List<String> regionNames = new ArrayList<>();

		// A non-empty selection replaces the metadata lookup. It is returned as given, with no
		// date filtering and no check that the models exist.
		boolean restrictToSelection = (selectedRiskModels != null && selectedRiskModels.size()>0);

		if (restrictToSelection)
		{
			regionNames.addAll(selectedRiskModels);
		}
		else if (metaData != null)
 		{
			metaData.getAllFactorModelMetaData().forEach((data) -> {
				DateTime fromDateTime = data.getFromDate().toDateTimeAtStartOfDay();
				DateTime toDateTime = data.getThruDate().plusDays(1).toDateTimeAtStartOfDay();
				Interval range = new Interval(fromDateTime, toDateTime);
				if (range.contains(date.toDateTimeAtStartOfDay()))
					regionNames.add(data.getName());
			});
		}

		return regionNames;
	}

	/**
	 * Get all riskModel names of {@link ModelMetaData}.
	 * If selectedRiskModels is set only return those.
	 * @param ws
	 * 	Workspace whose own metadata is used when it has factor models.
	 * @param dateStr
	 *            The yyyyMMdd format
	 * @param selectedRiskModels
	 *            User selection of risk models.
     * @param dbMetaProperty
     *            Identifies the DbMeta data to fall back on
	 * @return list of all factor model names that are available for the selected date
	 * @throws IOException
	 */
    static List<String> getRegionNames(Workspace ws, String dateStr, Collection<String> selectedRiskModels, String dbMetaProperty)
        throws IOException {

		AxiomaDbMetaData metaData = DbMetaFileManager.getMetaData(ws);
		// Falls back to the property's metadata only when the workspace has no factor models at
		// all, not per model.
		if ( metaData.getAllFactorModelMetaData().isEmpty() )
			// If the workspace has no factor model data, use data from the property
            metaData = DbMetaFileManager.getMetaData(dbMetaProperty, false);

		return getRegionNames(metaData, dateStr, selectedRiskModels);
	}

	/**
	 * Get all riskModels of {@link ModelMetaData}.
	 * @param dbMetaProperty
	 *            Identifies the DbMeta data to read
	 * @param dateStr
	 *            The yyyyMMdd format
	 * @param selectedRiskModels
	 *            User selection of risk models.
	 * @return list of all factor model names that are available for the selected date
	 * @throws IOException
	 */
    static List<String> getRegionNames(String dbMetaProperty, String dateStr, Collection<String> selectedRiskModels)
        throws IOException {

        AxiomaDbMetaData metaData = DbMetaFileManager.getMetaData(dbMetaProperty, false);
		return getRegionNames(metaData, dateStr, selectedRiskModels);
	}


    /**
     * Get all the risk models with their description and model file details, grouped by region
     * @param selectedDateString This is the yyyyMMdd format
     * @param dbMetaProperty Not used
     * @param dbModelProperty Prefix of the model file names; with "DbMeta" removed it identifies the DbMeta data to read
     * @return regions by name, each holding its risk models
     * @throws IOException
     */
    public static TreeMap<String, RiskModelRegion> getRiskModelDetails(String selectedDateString, String dbMetaProperty, String dbModelProperty)
        throws IOException {

        TreeMap<String, RiskModelRegion> allRegions = new TreeMap<String, RiskModelRegion>();
        // The metadata comes from the model property with "DbMeta" removed. The metadata property
        // argument plays no part.
        AxiomaDbMetaData metaData = DbMetaFileManager.getMetaData(dbModelProperty.replace("DbMeta", ""), false);

        if (metaData != null) {

            List<ModelMetaData> models = metaData.getAllFactorModelMetaData();
            // Every factor model is listed, whatever its date range.
            for (ModelMetaData modelData : models) {
                // The date string is used as given, without parsing. For prefix "P", model "M1"
                // and date "20200131" the name is "P-M1-20200131.jar". A relative name is resolved
                // against the working directory.
                String currentModelFileName = dbModelProperty + "-" + modelData.getName()
                                                          + "-" + selectedDateString + ".jar";
                File connectionFile = new File(currentModelFileName);
                // Existence is captured once, when the details are built, and is not rechecked
                // later.
                boolean currentModelFileExists = connectionFile.exists();
                RiskModelFileDetails currentRiskModel = new RiskModelFileDetails(modelData.getName(),
                                                                                 modelData.getDescription(),
                                                                                 currentModelFileName,
                                                                                 currentModelFileExists);

                RiskModelRegion currentRegion = null;
                // Regions are keyed by name, so the TreeMap returns them sorted by region name.
                if (allRegions.containsKey(modelData.getRegion())) {
                        currentRegion = allRegions.get(modelData.getRegion());
                } else {
                        currentRegion = new RiskModelRegion(modelData.getRegion());
                        allRegions.put(modelData.getRegion(), currentRegion);
                }
                currentRegion.addRiskModel(currentRiskModel);
            }
        }

        return allRegions;
    }

    static List<String> getSupportedCompositeFamilyNames(AxiomaDbMetaData metaData, Set<String> modelNames)
	{
		Set<String> compositeFamilies = new HashSet<>();
		List<CompositeFamilyMetaData> compositeFamilyMetaData = metaData.getAllCompositeFamilyMetaData();

		for (CompositeFamilyMetaData datum : compositeFamilyMetaData)
		{
			Set<String> familyRiskModels = Sets.newHashSet(datum.getModels());

			Set<String> intersection = Sets.intersection(modelNames, familyRiskModels);

			// A family qualifies if it supports at least one of the given models.
			if (intersection.size() > 0)
				compositeFamilies.add(datum.getName());
		}

		// The set drops duplicate family names. The resulting order is unspecified.
		return new ArrayList<>(compositeFamilies);
	}

    /**
     * Groups risk model file details under one region. The models are kept sorted by name.
     */
    public static class RiskModelRegion implements Comparable<RiskModelRegion>{
        private String regionName_;
        private TreeMap<String, RiskModelFileDetails> allRiskModelDetails_;

        public RiskModelRegion(String regionName) {
            regionName_ = regionName;
            allRiskModelDetails_ = new TreeMap<String, RiskModelFileDetails>();
        }

        public void addRiskModel(RiskModelFileDetails riskModelFileDetailToAdd) {
            // A model with the same name replaces the earlier entry.
            allRiskModelDetails_.put(riskModelFileDetailToAdd.getRiskModelName(), riskModelFileDetailToAdd);
        }

        public String getRegionName() {
            return regionName_;
        }
        
        /**
         * Returns the live map, so changes made by callers affect this region.
         */
        public TreeMap<String, RiskModelFileDetails> getAllRiskModels() {
            return allRiskModelDetails_;
        }
        
        @SuppressFBWarnings
        @Override
        public int compareTo(RiskModelRegion otherRegion) {
            // Orders by region name only.
            return regionName_.compareTo(otherRegion.getRegionName());
        }
    }

    /**
     * Describes one risk model and its model file, as used for display and selection.
     */
    public static class RiskModelFileDetails implements Comparable<RiskModelFileDetails>{
        private boolean riskModelExists_;
        private String riskModelName_;
        private String riskModelDescription_;
        private String riskModelFileLocation_;
        private String suffixedDisplayName_;

        public RiskModelFileDetails(String aRiskModelName, String aRiskModelDescription, 
                                    String aRiskModelFileLocation, boolean aRiskModelExists) 
        {
            this(aRiskModelName, aRiskModelDescription, aRiskModelFileLocation, aRiskModelExists, null);
        }

        public RiskModelFileDetails(String aRiskModelName, String aRiskModelDescription,
                                    String aRiskModelFileLocation, boolean aRiskModelExists, String aSuffixedDisplayName) 
        {
            riskModelDescription_ = aRiskModelDescription;
            riskModelExists_ = aRiskModelExists;
            riskModelFileLocation_ = aRiskModelFileLocation;
            riskModelName_ = aRiskModelName;
            suffixedDisplayName_ = aSuffixedDisplayName;
        }

        public boolean isRiskModelExists()
        {
            return riskModelExists_;
        }
        
        public String getRiskModelName() {
            return riskModelName_;
        }

        public String getRiskModelDescription() {
            return riskModelDescription_;
        }

        public String getRiskModelFileLocation() {
            return riskModelFileLocation_;
        }
        
        public String getDisplayName() {
            // A suffixed display name, when given, replaces the model name in what is shown.
            String rmName = (suffixedDisplayName_ == null) ? riskModelName_ : suffixedDisplayName_;
            if (StringUtils.isBlank(riskModelDescription_))
                return rmName;
            else
                return riskModelDescription_ + "  (" + rmName + ")";
        }
        
        public boolean isDisplayName(String aDisplyName) {
            String currentDisplayName = getDisplayName();
            // Matches the exact formatted text from getDisplayName, including the double space.
            return currentDisplayName.equals(aDisplyName);
        }
        @SuppressFBWarnings
        @Override
        public int compareTo(RiskModelFileDetails otherRiskModel) {
            // Orders by model name only; the suffixed display name and the description are
            // ignored.
            return riskModelName_.compareTo(otherRiskModel.getRiskModelName());
        }
    }
}
