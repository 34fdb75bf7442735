/* Stand-in for the vendor's data-directory reader library (com.axioma.flatfilereader): futures .att file parser (layout in the README). */
package com.axioma.flatfilereader.futures;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Reads pairs of futures files: a CONTRACTS file (one row per contract, keyed by {@code axioma_id}) and a
 * SERIES file (one row per series, keyed by {@code series_id}). Both are '|'-delimited; a
 * {@code #Columns: a|b|...} line names the columns and {@code #Version: n} gives the file version; other lines
 * starting with '#' are ignored. Each contract gets its series' values, overlaid by its own; empty cells are left
 * out.
 */
public class FuturesFileParser {

    private static final String CONTRACT_ID = "axioma_id";
    private static final String SERIES_ID = "series_id";
    private static final String ASSET_CLASS = "asset_class";

    private final Map<String, Map<String, String>> contracts_ = new LinkedHashMap<>();
    private final Set<String> assetClassNames_ = new HashSet<>();
    private boolean contractV4_;
    private boolean seriesV4_;

    /**
     * Parses the files; a later contract with the same id replaces an earlier one.
     *
     * @param files (contracts file, series file) path pairs, one per futures family
     * @throws UncheckedIOException if a file cannot be read
     */
    public void parseFuturesFiles(List<Pair<String, String>> files) {
        contractV4_ = !files.isEmpty();
        seriesV4_ = !files.isEmpty();
        for (Pair<String, String> pair : files) {
            List<Map<String, String>> series = new ArrayList<>();
            seriesV4_ &= read(pair.getRight(), series) == 4;
            Map<String, Map<String, String>> seriesById = new HashMap<>();
            for (Map<String, String> row : series) {
                seriesById.put(row.get(SERIES_ID), row);
            }

            List<Map<String, String>> contracts = new ArrayList<>();
            contractV4_ &= read(pair.getLeft(), contracts) == 4;
            for (Map<String, String> row : contracts) {
                String id = row.get(CONTRACT_ID);
                if (id == null) {
                    continue;
                }
                Map<String, String> merged = new HashMap<>();
                Map<String, String> seriesRow = seriesById.get(row.get(SERIES_ID));
                if (seriesRow != null) {
                    merged.putAll(seriesRow);
                }
                merged.putAll(row);
                contracts_.put(id, merged);
                if (merged.get(ASSET_CLASS) != null) {
                    assetClassNames_.add(merged.get(ASSET_CLASS));
                }
            }
        }
    }

    /** @return contract id to its column values (contract and series) */
    public Map<String, Map<String, String>> getContractsSeriesMap() {
        return contracts_;
    }

    /** @return the distinct asset_class values of the contracts */
    public Set<String> getFutureAssetClassNames() {
        return assetClassNames_;
    }

    /** @return true if every contracts file read is version 4 */
    public boolean isContractVersion4() {
        return contractV4_;
    }

    /** @return true if every series file read is version 4 */
    public boolean isSeriesVersion4() {
        return seriesV4_;
    }

    // Reads the rows of one file into rows and returns its version (0 when it has no #Version line).
    private static int read(String path, List<Map<String, String>> rows) {
        int version = 0;
        String[] columns = new String[0];
        try (BufferedReader in = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith("#Version:")) {
                    version = Integer.parseInt(line.substring("#Version:".length()).trim());
                } else if (line.startsWith("#Columns:")) {
                    columns = line.substring("#Columns:".length()).split("\\|", -1);
                } else if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    String[] cells = line.split("\\|", -1);
                    Map<String, String> row = new HashMap<>();
                    for (int i = 0; i < columns.length && i < cells.length; i++) {
                        if (!cells[i].trim().isEmpty()) {
                            row.put(columns[i].trim(), cells[i].trim());
                        }
                    }
                    rows.add(row);
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("Cannot read futures file " + path, ex);
        }
        return version;
    }
}
