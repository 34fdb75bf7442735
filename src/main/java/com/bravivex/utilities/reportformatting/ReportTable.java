package com.bravivex.utilities.reportformatting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One table of a {@link ReportBuffer}: rows in order, the frozen header rows and columns, and
 * column widths.
 */
public class ReportTable {

    private final String name_;
    private final List<ReportRow> rows_ = new ArrayList<ReportRow>();
    private final Map<Integer, Integer> columnWidths_ = new TreeMap<Integer, Integer>();
    private int rowFreeze_;
    private int colFreeze_;

    ReportTable(String name, int rowFreeze, int colFreeze) {
        name_ = name;
        rowFreeze_ = rowFreeze;
        colFreeze_ = colFreeze;
    }

    /**
     * Appends a row.
     *
     * @param cells the first cells of the row, each a {@link ReportCell} or a value for a TEXT cell
     * @return the new row
     */
    public ReportRow addRow(Object... cells) {
        ReportRow row = new ReportRow(this);
        for (Object cell : cells) {
            row.addCell(cell);
        }
        rows_.add(row);
        return row;
    }

    /**
     * @param rowFreeze the number of top rows that stay in view when scrolling
     */
    public void setRowFreeze(int rowFreeze) {
        rowFreeze_ = rowFreeze;
    }

    /**
     * @param colFreeze the number of left columns that stay in view when scrolling
     */
    public void setColFreeze(int colFreeze) {
        colFreeze_ = colFreeze;
    }

    /**
     * @param column the column index
     * @param width the width in characters; 0 fits the width to the content
     */
    public void setColumnWidth(int column, int width) {
        columnWidths_.put(Integer.valueOf(column), Integer.valueOf(width));
    }

    String getName() {
        return name_;
    }

    List<ReportRow> getRows() {
        return rows_;
    }

    Map<Integer, Integer> getColumnWidths() {
        return columnWidths_;
    }

    int getRowFreeze() {
        return rowFreeze_;
    }

    int getColFreeze() {
        return colFreeze_;
    }
}
