package com.bravivex.portfolioprecision;

import java.util.LinkedHashMap;

/**
 * The {@code BenchmarkRiskCharacteristicsCalculator} class computes risk
 * characteristics with respect to a benchmark {@code Group} using a factor
 * risk model.
 */
public class BenchmarkRiskCharacteristicsCalculator
        extends RiskCharacteristicsCalculator {

    /**
     * Only the ID is held, so each computation uses whatever group is registered under this ID at
     * that moment.
     */
    private String benchmarkId_;

    /**
     * This constructor passes no factor risk model to the superclass.
     */
    public BenchmarkRiskCharacteristicsCalculator(
            String benchmarkId) {
        benchmarkId_ = benchmarkId;
    }

    /**
     * Creates an instance of the {@code BenchmarkRiskCharacteristicsCalculator}
     * class with a factor risk model and a benchmark.
     * 
     * @param factorRiskModel The factor risk model to use in the calculations.
     * @param benchmarkId     The ID of the benchmark upon which the calculations
     *                        are to be made.
     * @see #getBenchmarkId()
     */
    public BenchmarkRiskCharacteristicsCalculator(
            FactorRiskModel factorRiskModel, String benchmarkId) {
        super(factorRiskModel);
        benchmarkId_ = benchmarkId;
    }

    /**
     * Throws IllegalStateException if the ID is unknown, or if it names a group that is neither a
     * Benchmark nor a DynamicBenchmark.
     */
    private Group getBenchmark() {
        Group group = getWorkspace().getGroup(benchmarkId_);
        if (group == null) {
            throw new IllegalStateException(
                    "The benchmark \"" + benchmarkId_ + "\" does not exist.");
        }

        if (!(group instanceof Benchmark)
                && !(group instanceof DynamicBenchmark)) {
            throw new IllegalStateException("The element \"" + benchmarkId_
                    + "\" is neither a Benchmark nor a DynamicBenchmark.");
        }

        return group;
    }

    /**
     * Returns the ID of the benchmark on which the risk characteristics are
     * computed.
     * 
     * @return A benchmark ID.
     */
    public String getBenchmarkId() {
        return benchmarkId_;
    }

    /*
     * @see
     * com.bravivex.portfolioprecision.RiskCharacteristicsCalculator#
     * computeSpecificRisk()
     */
    @Override
    public double computeSpecificRisk() {
        // A new Analytics over the default price group is made for each call. It is destroyed in
        // finally, even when the benchmark lookup inside the try throws.
        Analytics analytics = new Analytics(
                getWorkspace().getDefaultPriceGroup());
        
        double specificRisk = 0;
        try {
            specificRisk = analytics.computeSpecificRiskFromBenchmark(
                    getFactorRiskModel().getOriginalFactorRiskModel(),
                    getBenchmark());
        } finally {
            analytics.destroy();
        }
        return specificRisk;
    }

    /*
     * @see
     * com.bravivex.portfolioprecision.RiskCharacteristicsCalculator#
     * computeFactorExposures()
     */
    @Override
    public LinkedHashMap<String, Double> computeFactorExposures() {
        Analytics analytics = new Analytics(
                getWorkspace().getDefaultPriceGroup());
        // LinkedHashMap keeps the exposures in the order of the model's factor names.
        LinkedHashMap<String, Double> factorExposures = new LinkedHashMap<String, Double>();
        double[] values = null;
        try {
            values = analytics.computeFactorExposures(getFactorRiskModel()
                    .getOriginalFactorRiskModel(), getBenchmark());
            String[] factorNames = getFactorRiskModel().getFactorNames();
            // Exposures are matched to factor names by index, so both arrays must have the same
            // length.
            if (factorNames.length != values.length) {
                throw new IllegalStateException("The number of factors does not"
                        + " equal the number of values returned");
            }

            for (int i = 0; i < values.length; i++) {
                factorExposures.put(factorNames[i], values[i]);
            }
        } finally {
            analytics.destroy();
        }
        return factorExposures;
    }

    /*
     * @see
     * com.bravivex.portfolioprecision.RiskCharacteristicsCalculator#
     * linkFactorRiskModelAsDependent()
     */
    @Override
    public void linkFactorRiskModelAsDependent() {
        // Registers the risk model as a dependent of the benchmark currently found under the ID.
        getBenchmark().addDependent(getFactorRiskModel());
    }

}
