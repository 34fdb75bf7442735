/* Stand-in for the vendor's data-directory reader library (com.axioma.flatfilereader): the parsed DbMeta.xml catalogue. */
package com.axioma.flatfilereader.dbmeta.model;

import java.util.ArrayList;
import java.util.List;

/** Content of a data directory's DbMeta.xml catalogue. The lists are held as given, not copied. */
public class AxiomaDbMetaData {

    private final List<ModelMetaData> factorModels_;
    private final List<IndexFamilyMetaData> indexFamilies_;
    private final List<CompositeFamilyMetaData> compositeFamilies_;
    private final List<ClassificationMetaData> classifications_;
    private final List<CurrencyConvergenceMetaData> currencyConvergences_;

    /** An empty catalogue, for workspaces without a data directory. */
    public AxiomaDbMetaData() {
        this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    /**
     * @param factorModels the factor models
     * @param indexFamilies the index families with their indexes
     * @param compositeFamilies the composite families
     * @param classifications the classifications
     * @param currencyConvergences the currency convergences
     */
    public AxiomaDbMetaData(List<ModelMetaData> factorModels, List<IndexFamilyMetaData> indexFamilies,
            List<CompositeFamilyMetaData> compositeFamilies, List<ClassificationMetaData> classifications,
            List<CurrencyConvergenceMetaData> currencyConvergences) {
        factorModels_ = factorModels;
        indexFamilies_ = indexFamilies;
        compositeFamilies_ = compositeFamilies;
        classifications_ = classifications;
        currencyConvergences_ = currencyConvergences;
    }

    /** @return the factor models */
    public List<ModelMetaData> getAllFactorModelMetaData() {
        return factorModels_;
    }

    /** @return the index families */
    public List<IndexFamilyMetaData> getAllIndexFamilyMetaData() {
        return indexFamilies_;
    }

    /** @return the composite families */
    public List<CompositeFamilyMetaData> getAllCompositeFamilyMetaData() {
        return compositeFamilies_;
    }

    /** @return the classifications */
    public List<ClassificationMetaData> getAllClassificationMetaData() {
        return classifications_;
    }

    /** @return the currency convergences */
    public List<CurrencyConvergenceMetaData> getAllCurrencyConvergenceMetaData() {
        return currencyConvergences_;
    }
}
