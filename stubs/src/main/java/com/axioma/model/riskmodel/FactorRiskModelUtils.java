/* Stand-in for the data platform's library: reorders a risk model's factors by the factor types of its "Common Factors" scheme. */
package com.axioma.model.riskmodel;

import com.axioma.model.attribute.Attribute;
import com.axioma.model.classification.ClassificationScheme;
import com.axioma.model.classification.ClassificationUtils;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;

public final class FactorRiskModelUtils {
    private FactorRiskModelUtils() {
    }

    /** Orders factor type names Style, Country, Industry, Currency, Local, Market (of the model), other names by name. */
    public static class AxiomaFactorRiskModelFactorTypesComparator implements Comparator<String> {
        private final List<String> types = new ArrayList<>();

        public AxiomaFactorRiskModelFactorTypesComparator(String riskModelName) {
            for (String t : new String[] {"Style", "Country", "Industry", "Currency", "Local", "Market"}) {
                types.add(riskModelName + "." + t);
            }
        }

        @Override
        public int compare(String a, String b) {
            if (types.contains(a) && types.contains(b)) {
                return Integer.compare(types.indexOf(a), types.indexOf(b));
            }
            return a.compareTo(b);
        }
    }

    /** A copy of the model with the factors in scheme order (factors not in the scheme last); the covariance follows. */
    public static FactorRiskModel getFactorRiskModelFactorsOrderedByClassificationScheme(FactorRiskModel model,
            ClassificationScheme scheme, AxiomaFactorRiskModelFactorTypesComparator order) {
        List<String> old = new ArrayList<>(model.getFactorNames());
        Set<String> names = new LinkedHashSet<>(ClassificationUtils.getFirstLevelParentToChildrenMap(scheme, order).values());
        names.retainAll(old);
        names.addAll(old);
        List<String> ordered = new ArrayList<>(names);
        Map<String, Attribute<Double>> exposures = new HashMap<>();
        model.getFactorExposures().forEach(e -> exposures.put(e.getName(), e));
        List<Attribute<Double>> list = new ArrayList<>();
        double[][] cov = new double[ordered.size()][ordered.size()];
        RealMatrix c = model.getCovarianceMatrix();
        for (int i = 0; i < ordered.size(); i++) {
            list.add(exposures.get(ordered.get(i)));
            for (int j = 0; j < ordered.size(); j++) {
                cov[i][j] = c.getEntry(old.indexOf(ordered.get(i)), old.indexOf(ordered.get(j)));
            }
        }
        return new FactorRiskModel(model.getName(), model.getDescription(), model.getTags(), list, new Array2DRowRealMatrix(cov, false),
                model.getSpecificRisk(), model.getSpecificCovariances());
    }
}
