package com.bravivex.portfolioprecision.risk;

import com.opencsv.bean.CsvToBeanFilter;
import com.opencsv.bean.MappingStrategy;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Class for validating Position File structure
 */
class PositionsFileFilter implements CsvToBeanFilter {

    private static final Logger LOG = Logger.getLogger(AxiomaRiskPositionParser.class);
    private final MappingStrategy<?> strategy;

    public PositionsFileFilter(MappingStrategy<?> strategy) {
        this.strategy = strategy;
    }

    public boolean allowLine(String[] strings) {
        // Rows with fewer than four cells are skipped without a warning.
        if (strings.length < 4) {
            return false;
        }
        // A row is dropped when portfolio, date or client id is blank or its column is missing from
        // the header, or when the header has neither spelling of the instrument lookup column.
        boolean drop = StringUtils.isAnyBlank(
                cell(strings, strategy.getColumnIndex("Portfolio")),
                cell(strings, strategy.getColumnIndex("PositionDate")),
                cell(strings, strategy.getColumnIndex("ClientId")))
                || (strategy.getColumnIndex("InstrumentLookup") == null && strategy.getColumnIndex("Instrument Lookup") == null);

        if (drop) {
            LOG.warn("Line in positions file was dropped: " + Arrays.toString(strings));
        }
        return !drop;
    }

    private static String cell(String[] strings, Integer index) {
        return index != null && index < strings.length ? strings[index] : null;
    }
}
