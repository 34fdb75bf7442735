/*
 * Benchmark loader: it copies the group DAO's property-type map and types is-benchmark as
 * true-or-false, so the shared loader builds a Benchmark when that property is true.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

import java.util.HashMap;
import java.util.Map;

public class DelimitedSingleBenchmarkDAO extends DelimitedSingleGroupDAO {
        protected static final Map propTypes = new HashMap(DelimitedSingleGroupDAO.propTypes);
        static{
                propTypes.put(PROP_REQ_IS_BENCHMARK, DAOPropertyType.DefaultTypes.TRUE_OR_FALSE);
        }
        public DelimitedSingleBenchmarkDAO(){
           super(propTypes, propsReq, propsRes, propsOpt);
        }
}
