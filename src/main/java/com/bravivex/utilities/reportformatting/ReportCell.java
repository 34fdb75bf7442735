package com.bravivex.utilities.reportformatting;

/**
 * One cell of a report: a value, its data type ({@link DataTypes}) and how it is shown.
 */
public class ReportCell {

    /**
     * Horizontal alignment of a cell.
     */
    public enum ALIGN {
        /** Right aligned. */
        RIGHT,
        /** The spreadsheet's default: numbers right, text left. */
        NONE
    }

    private final Object value_;
    private final String dataType_;
    private final boolean wrap_;
    private final boolean bold_;
    private ALIGN align_ = ALIGN.NONE;

    /**
     * A cell in plain style.
     *
     * @param value the value: text or a number
     * @param dataType one of the {@link DataTypes} constants
     */
    public ReportCell(Object value, String dataType) {
        this(value, dataType, false, false);
    }

    /**
     * @param value the value: text or a number
     * @param dataType one of the {@link DataTypes} constants
     * @param wrap true to wrap long text within the column width
     * @param bold true for a bold font
     */
    public ReportCell(Object value, String dataType, boolean wrap, boolean bold) {
        value_ = value;
        dataType_ = dataType;
        wrap_ = wrap;
        bold_ = bold;
    }

    /**
     * @param align the horizontal alignment
     */
    public void setAlign(ALIGN align) {
        align_ = align;
    }

    Object getValue() {
        return value_;
    }

    String getDataType() {
        return dataType_;
    }

    boolean isWrap() {
        return wrap_;
    }

    boolean isBold() {
        return bold_;
    }

    ALIGN getAlign() {
        return align_;
    }
}
