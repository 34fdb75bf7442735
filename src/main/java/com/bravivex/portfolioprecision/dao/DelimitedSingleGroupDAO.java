/*
 * Declares the property schema for loading a group from a delimited stream, and nothing else. A
 * type map keyed by property name is paired with three ordered label maps that split the same
 * names into resource, required and optional groups. All four are passed to the superclass
 * constructor. Each of the 24 names in the type map appears in exactly one label map: one
 * resource, four required and nineteen optional. The maps are static, so every instance shares the
 * same map objects.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.types.StringEnumeration;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Property definitions for loading a group from a delimited stream. The
 * loading itself is done by {@link DelimitedSingleBaseGroupDAO}.
 */
public class DelimitedSingleGroupDAO extends DelimitedSingleBaseGroupDAO {

   //PROPERTIES
   // @formatter:off

    protected final static Map propTypes = new HashMap();
    static {
        // The URL property is the only resource property. It is typed here and labelled in
        // propsRes.
        propTypes.put("url",                             DAOPropertyType.DefaultTypes.URL);

        // These four keys, group-id, unit, delimiter and is-benchmark, are the ones listed as
        // required in propsReq.
        propTypes.put("group-id",                        DAOPropertyType.DefaultTypes.IDENTITY_STRING);
        propTypes.put("unit",                            DAOPropertyType.DefaultTypes.ANY_UNIT);
        propTypes.put("delimiter",                       DAOPropertyType.DefaultTypes.DELIMITER);
        propTypes.put("is-benchmark",                    DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
        
        propTypes.put("on-error",                        DAOPropertyType.DefaultTypes.WARN_FATAL_ERROR_ACTION);
        propTypes.put("desc",                            DAOPropertyType.DefaultTypes.ANY_STRING);
        propTypes.put("date",                            DAOPropertyType.DefaultTypes.DATE);
        propTypes.put("use-map",                         DAOPropertyType.DefaultTypes.ASSET_MAP);
        propTypes.put("default-missing-value",           DAOPropertyType.DefaultTypes.ANY_DOUBLE_EMPTY);
        propTypes.put("use-filter",                      DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
        propTypes.put("ignore-values",                   DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
        propTypes.put("filter-value",                    DAOPropertyType.DefaultTypes.ANY_DOUBLE);
        // filterOperators is not declared in this class, so it is inherited. The enumeration takes
        // the whole array plus the element at index 1 as its second argument, so the array needs
        // at least two entries by the time this class initializes.
        propTypes.put("filter-operator",                 new StringEnumeration(filterOperators, filterOperators[1]));
        propTypes.put("number-format",                   DAOPropertyType.DefaultTypes.NUMBER_FORMAT);
        propTypes.put("ignore-missing-asset-warning",    DAOPropertyType.DefaultTypes.FALSE_OR_TRUE);
        propTypes.put("save-reference",                  DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put("editable",                        DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put("lookup-missing-assets",           DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        propTypes.put("start-line",                      DAOPropertyType.DefaultTypes.POSITIVE_INTEGER);
        propTypes.put("http-authentication",             DAOPropertyType.DefaultTypes.HTTP_AUTH);
        propTypes.put("http-username",                   DAOPropertyType.DefaultTypes.ANY_STRING);
        propTypes.put("http-password",                   DAOPropertyType.DefaultTypes.HTTP_PWD);
        propTypes.put("http-headers",                    DAOPropertyType.DefaultTypes.ANY_STRING);

    };

    /**
     * A LinkedHashMap keeps labels in insertion order, so the order of the put calls sets the
     * order in which the labels iterate.
     */
    protected final static Map propsRes = new LinkedHashMap();
    static {
        propsRes.put("url",                              "Attribute URL");
    }

    /**
     * The values are display labels. The keys must match keys in propTypes so each required
     * property also has a type.
     */
    protected final static Map propsReq = new LinkedHashMap();
    static {
        propsReq.put("group-id",                         "Attribute Name");
        propsReq.put("unit",                             "Attribute Unit");
        propsReq.put("delimiter",                        "Text Delimiter");
        propsReq.put("is-benchmark",                     "Benchmark Indicator Flag");
    }

    /**
     * The order here differs slightly from propTypes: ignore-values comes before
     * default-missing-value. Only this map's order carries into its iteration.
     */
    protected final static Map propsOpt = new LinkedHashMap();
    static {
        propsOpt.put("on-error",                         "Error Action");
        propsOpt.put("desc",                             "Attribute Description");
        propsOpt.put("date",                             "Attribute Date");
        propsOpt.put("use-map",                          "Identifier Map");
        propsOpt.put("ignore-values",                    "Ignore Values");
        propsOpt.put("default-missing-value",            "Default Value For Missing Assets");
        propsOpt.put("use-filter",                       "Use value filter");
        propsOpt.put("filter-value",                     "Value to filter by");
        propsOpt.put("filter-operator",                  "Operator to filter by");
        propsOpt.put("number-format",                    "Number format");
        propsOpt.put("ignore-missing-asset-warning",     "Ignore Warnings For Assets Not In Workspace");
        propsOpt.put("save-reference",                   "Save Reference");
        propsOpt.put("editable",                         "Editable");
        propsOpt.put("lookup-missing-assets",            "Lookup Missing Assets");
        propsOpt.put("start-line",                       "Start import at line number");
        propsOpt.put("http-authentication",              "Http Authentication Type");
        propsOpt.put("http-username",                    "Http User Name");
        propsOpt.put("http-password",                    "Http Password");
        propsOpt.put("http-headers",                     "Http Headers");

    };

   // @formatter:on

    //METHODS
    public DelimitedSingleGroupDAO() {
        // Hands the shared static maps of this class to the superclass.
        super(propTypes, propsReq, propsRes, propsOpt);
    }

    /**
     * Lets subclasses supply their own set of property definitions.
     */
    protected DelimitedSingleGroupDAO(Map pTypes, Map pReq, Map pRes, Map pOpt) {
        // A subclass can pass its own maps, which are used in place of the four static maps above.
        super(pTypes, pReq, pRes, pOpt);
    }
}
