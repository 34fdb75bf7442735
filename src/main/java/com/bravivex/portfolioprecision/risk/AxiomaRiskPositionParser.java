/*
 * Reads a positions CSV file into a list of AxiomaRiskPosition beans. Header names in the file's
 * first row pick the bean property for each column, and several columns accept a spaced or
 * unspaced spelling. Each data line passes through PositionsFileFilter before it becomes a bean,
 * and the filter uses the same strategy to look up column positions. Any IOException, including a
 * missing file, comes out as AxiomaRiskPayloadCreationException.
 */
package com.bravivex.portfolioprecision.risk;

import com.opencsv.CSVReader;
import com.opencsv.bean.CsvToBean;
import com.opencsv.bean.HeaderColumnNameTranslateMappingStrategy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AxiomaRiskPositionParser {

    /**
     * Parses portfolio position file and validates for required fields
     * @param positions the positions
     * @return positions List
     */
    public static List<AxiomaRiskPosition> parsePositionsFile(File positions) {
        // try-with-resources closes the reader chain both when parsing returns and when it throws.
        try (CSVReader csvReader = new CSVReader(new BufferedReader(new FileReader(positions)))) {
            HeaderColumnNameTranslateMappingStrategy<AxiomaRiskPosition> strategy = new HeaderColumnNameTranslateMappingStrategy<>();
            // Keys are header texts and values are bean property names, so "Instrument Lookup" and
            // "InstrumentLookup" fill the same field.
            Map<String, String> map = new HashMap<>();
            map.put("Portfolio", "portfolio");
            map.put("PositionDate", "positionDate");
            map.put("ClientId", "clientId");
            map.put("InstrumentLookup", "instrumentLookup");
            map.put("Instrument Lookup", "instrumentLookup");
            map.put("Quantity", "quantity");
            map.put("QuantityScale", "quantityScale");
            map.put("Quantity Scale", "quantityScale");
            map.put("QuantityCurrency", "quantityCurrency");
            map.put("Quantity Currency", "quantityCurrency");
            map.put("Description", "description");
            map.put("ProxyLookup", "proxyLookup");
            map.put("Proxy Lookup", "proxyLookup");
            map.put("ProxyQuantity", "proxyQuantity");
            map.put("Proxy Quantity", "proxyQuantity");
            map.put("ProxyQuantityScale", "proxyQuantityScale");
            map.put("Proxy Quantity Scale", "proxyQuantityScale");
            map.put("ProxyQuantityCurrency", "proxyQuantityCurrency");
            map.put("Proxy Quantity Currency", "proxyQuantityCurrency");
            strategy.setColumnMapping(map);
            strategy.setType(AxiomaRiskPosition.class);
            // The filter shares this strategy so that it can ask for the column index of Portfolio
            // and other headers after the header row is read.
            PositionsFileFilter positionsFileFilter = new PositionsFileFilter(strategy);
            CsvToBean<AxiomaRiskPosition> csv = new CsvToBean<>();
            return csv.parse(strategy, csvReader, positionsFileFilter);
        } catch (IOException e) {
            // The wrapper must be unchecked, because this method declares no throws clause.
            throw new AxiomaRiskPayloadCreationException("Error in parsing the csv file", e);
        }
    }
}
