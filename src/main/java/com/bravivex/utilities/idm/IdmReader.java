package com.bravivex.utilities.idm;

import com.bravivex.utilities.txt.DelimitedLine;
import com.bravivex.utilities.txt.LineParser;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an identifier map (IDM) file into a {@link DefaultIdmHandler}. The file starts with header
 * lines that begin with '#':
 * <pre>
 * #DataDate: 2024-01-31
 * #CreationTimestamp: 2024-01-31 18:00:00
 * #Columns: AxiomaID|SEDOL|CUSIP|ISIN|Ticker|Country|Description|Currency
 * </pre>
 * followed by one '|'-delimited row per asset, in which double quotes may enclose a '|'. Blank
 * lines and other '#' lines are skipped.
 */
public class IdmReader {

    private static final String DATA_DATE = "#DataDate:";
    private static final String COLUMNS = "#Columns:";
    private static final String TYPE = "#Type:";

    private final DefaultIdmHandler handler_;

    /**
     * @param handler the handler to fill
     */
    public IdmReader(DefaultIdmHandler handler) {
        handler_ = handler;
    }

    /**
     * Reads the whole stream into the handler, replacing what it held. The stream is not closed.
     *
     * @param in the IDM file
     * @throws IOException if the stream cannot be read
     * @throws IdmParseException if the file has a #Type line, a #DataDate that is not yyyy-MM-dd,
     *             no #Columns line before its data rows, or a first column other than AxiomaID
     */
    public void parse(InputStream in) throws IOException, IdmParseException {
        handler_.reset();
        LineParser lp = new LineParser(in);
        lp.setDelimiter("|");
        lp.setTextQualifier("\"");
        lp.setIncludeEmptyTrailingFields(true);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setLenient(false);
        DelimitedLine line;
        while ((line = lp.getNextLine()) != null) {
            String text = line.getLine().trim();
            if (text.isEmpty()) {
                continue;
            }
            if (text.startsWith(DATA_DATE)) {
                String date = text.substring(DATA_DATE.length()).trim();
                try {
                    handler_.setDataDate(dateFormat.parse(date));
                } catch (ParseException e) {
                    throw new IdmParseException("line " + lp.getLineNumber() + ": invalid data date \"" + date + "\"", e);
                }
            } else if (text.startsWith(COLUMNS)) {
                List<String> names = cells(line);
                names.set(0, names.get(0).substring(COLUMNS.length()).trim());
                if (!Column.AXIOMA_ID_NAME.equals(names.get(0))) {
                    throw new IdmParseException("line " + lp.getLineNumber() + ": the first column must be "
                            + Column.AXIOMA_ID_NAME + ", not \"" + names.get(0) + "\"");
                }
                handler_.setColumnNames(names);
            } else if (text.startsWith(TYPE)) {
                throw new IdmParseException("line " + lp.getLineNumber() + ": not an identifier map file (" + text + ")");
            } else if (!text.startsWith("#")) {
                if (!handler_.hasColumns()) {
                    throw new IdmParseException("line " + lp.getLineNumber() + ": data before the " + COLUMNS + " line");
                }
                handler_.addRow(cells(line), lp.getLineNumber());
            }
        }
        if (!handler_.hasColumns()) {
            throw new IdmParseException("no " + COLUMNS + " line");
        }
    }

    private static List<String> cells(DelimitedLine line) {
        List<String> cells = new ArrayList<String>(line.getNumCells());
        for (int i = 0; i < line.getNumCells(); i++) {
            cells.add(line.getCellTrim(i));
        }
        return cells;
    }
}
