package com.bravivex.utilities.idm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the content of an identifier map (IDM) file as filled in by an {@link IdmReader}: the data
 * date, the columns with their values, and the warnings raised while reading.
 */
public class DefaultIdmHandler {

    private final List<Column> columns_ = new ArrayList<Column>();
    private final Map<String, Integer> rowByAxiomaId_ = new HashMap<String, Integer>();
    private final List<String> warnings_ = new ArrayList<String>();
    private Date dataDate_;
    private int rowCount_;

    /**
     * Creates an empty handler: no columns, no rows and no data date.
     */
    public DefaultIdmHandler() {
    }

    /**
     * @return the columns in file order, the AxiomaID column first; empty before parsing
     */
    public List<Column> getColumns() {
        return Collections.unmodifiableList(columns_);
    }

    /**
     * @param axiomaId an AxiomaID
     * @return the data row index of that id, or -1 if the file has no such row
     */
    public int getRowNumberByAxiomaId(String axiomaId) {
        Integer row = rowByAxiomaId_.get(axiomaId);
        return row == null ? -1 : row.intValue();
    }

    /**
     * @return the warnings raised while reading, in file order
     */
    public List<String> getWarnings() {
        return Collections.unmodifiableList(warnings_);
    }

    /**
     * @return the date of the file's #DataDate line, or null if no file was read
     */
    public Date getDataDate() {
        return dataDate_;
    }

    /**
     * Forgets everything read before, so that a handler can be filled again.
     */
    void reset() {
        columns_.clear();
        rowByAxiomaId_.clear();
        warnings_.clear();
        dataDate_ = null;
        rowCount_ = 0;
    }

    void setDataDate(Date dataDate) {
        dataDate_ = dataDate;
    }

    void setColumnNames(List<String> names) {
        for (String name : names) {
            columns_.add(new Column(name));
        }
    }

    boolean hasColumns() {
        return !columns_.isEmpty();
    }

    /**
     * Adds one data row. A row whose cell count differs from the column count, or whose AxiomaID
     * was already seen, is skipped with a warning.
     */
    void addRow(List<String> cells, int lineNumber) {
        if (cells.size() != columns_.size()) {
            warnings_.add("idm line " + lineNumber + ": expected " + columns_.size() + " cells but found "
                    + cells.size() + "; line skipped");
            return;
        }
        String axiomaId = cells.get(0);
        if (rowByAxiomaId_.containsKey(axiomaId)) {
            warnings_.add("idm line " + lineNumber + ": duplicate AxiomaID \"" + axiomaId + "\"; line skipped");
            return;
        }
        for (int i = 0; i < cells.size(); i++) {
            columns_.get(i).addValue(cells.get(i));
        }
        rowByAxiomaId_.put(axiomaId, Integer.valueOf(rowCount_++));
    }
}
