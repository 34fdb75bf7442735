/*
 * Builds the dated group reader for benchmark files, using the benchmark property types plus the
 * two dated properties.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;

import java.util.HashMap;
import java.util.Map;

public class DatedDelimitedSingleBenchmarkDAO extends DatedDelimitedSingleGroupDAO {
    /**
     * This is a copy, so adding the dated types here leaves DelimitedSingleBenchmarkDAO.propTypes
     * unchanged.
     */
    private static final Map propTypes = new HashMap(DelimitedSingleBenchmarkDAO.propTypes);
    static {
       propTypes.put(PROP_REQ_DATE_FORMAT, DAOPropertyType.DefaultTypes.DATE_FORMAT);
       propTypes.put(PROP_REQ_LOOK_BACK_DAYS, DAOPropertyType.DefaultTypes.POSITIVE_INTEGER);
    }

    public DatedDelimitedSingleBenchmarkDAO() {
        // propsReq, propsRes and propsOpt are the static maps inherited from
        // DatedDelimitedSingleGroupDAO, so date-format and look-back-days are required here as
        // well.
        super(propTypes, propsReq, propsRes, propsOpt);
    }

}
