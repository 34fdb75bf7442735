package com.bravivex.utilities.reportformatting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One row of a {@link ReportTable}.
 */
public class ReportRow {

    private final ReportTable table_;
    private final List<ReportCell> cells_ = new ArrayList<ReportCell>();
    private boolean border_;

    ReportRow(ReportTable table) {
        table_ = table;
    }

    /**
     * Appends a cell.
     *
     * @param cell a {@link ReportCell}; any other value becomes a TEXT cell
     */
    public void addCell(Object cell) {
        cells_.add(toCell(cell));
    }

    /**
     * Appends a header cell and sets the width of its column.
     *
     * @param cell the header cell
     * @param width the column width in characters; 0 fits the width to the content
     */
    public void addHeaderCell(ReportCell cell, int width) {
        table_.setColumnWidth(cells_.size(), width);
        cells_.add(cell);
    }

    /**
     * @param border true to draw a border above and below the row
     */
    public void setBorder(boolean border) {
        border_ = border;
    }

    /**
     * @param headerValue a cell value, usually a header text
     * @return the index of the first cell holding that value, or -1
     */
    public int getIndex(Object headerValue) {
        for (int i = 0; i < cells_.size(); i++) {
            if (Objects.equals(cells_.get(i).getValue(), headerValue)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts a cell at an index, replacing the cell there. A shorter row is first padded with empty
     * cells.
     *
     * @param index the column index
     * @param cell a {@link ReportCell}; any other value becomes a TEXT cell
     */
    public void setCellAt(int index, Object cell) {
        while (cells_.size() <= index) {
            cells_.add(toCell(""));
        }
        cells_.set(index, toCell(cell));
    }

    List<ReportCell> getCells() {
        return cells_;
    }

    boolean hasBorder() {
        return border_;
    }

    private static ReportCell toCell(Object cell) {
        return cell instanceof ReportCell ? (ReportCell) cell : new ReportCell(cell == null ? "" : cell, DataTypes.TEXT);
    }
}
