package com.bravivex.utilities.csv;

import com.opencsv.CSVReader;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a whole CSV file into rows of cells. Double quotes enclose cells that hold the separator,
 * and a doubled quote inside them stands for itself. Backslashes are plain characters, so file
 * paths keep them.
 */
public class CSVParser {

    private final Reader reader_;
    private final char separator_;
    private final boolean skipBlankLines_;
    private final int skipLines_;
    private final boolean strictQuotes_;

    /**
     * @param reader the CSV text; it is closed by {@link #readAllFile()}
     * @param separator the cell separator
     * @param skipBlankLines true to drop lines that hold no text
     * @param skipLines the number of leading lines to skip, e.g. 1 for a header row
     * @param strictQuotes true to ignore any text outside the quotes of a cell
     */
    public CSVParser(Reader reader, char separator, boolean skipBlankLines, int skipLines, boolean strictQuotes) {
        reader_ = reader;
        separator_ = separator;
        skipBlankLines_ = skipBlankLines;
        skipLines_ = skipLines;
        strictQuotes_ = strictQuotes;
    }

    /**
     * Reads every remaining row and closes the reader.
     *
     * @return the rows, in file order
     * @throws IOException if the text cannot be read
     */
    public List<String[]> readAllFile() throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        try (CSVReader csv = new CSVReader(reader_, separator_, '"', '\0', skipLines_, strictQuotes_)) {
            for (String[] row : csv.readAll()) {
                if (skipBlankLines_ && row.length == 1 && row[0].trim().isEmpty()) {
                    continue;
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
