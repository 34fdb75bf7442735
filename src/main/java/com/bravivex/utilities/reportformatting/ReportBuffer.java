package com.bravivex.utilities.reportformatting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * Report tables by name, in the order they were added, written either one table per CSV file or
 * all tables into one XLS workbook with one sheet per table.
 */
public class ReportBuffer {

    private static final Map<String, String> XLS_FORMATS = new HashMap<String, String>();
    static {
        XLS_FORMATS.put(DataTypes.NUMBER, "#,##0.0000");
        XLS_FORMATS.put(DataTypes.INTEGER, "#,##0");
        XLS_FORMATS.put(DataTypes.PERCENT, "0.00%");
        XLS_FORMATS.put(DataTypes.CURRENCY, "#,##0.00");
        XLS_FORMATS.put(DataTypes.SHARES, "#,##0.00");
    }

    /** The widest column an auto-fitted column gets, in characters. */
    private static final int MAX_FIT_WIDTH = 60;

    private final Map<String, ReportTable> tables_ = new LinkedHashMap<String, ReportTable>();

    /**
     * Creates an empty buffer.
     */
    public ReportBuffer() {
    }

    /**
     * Adds an empty table, replacing any table of the same name.
     *
     * @param name the table name, which is also the XLS sheet name
     * @param rowFreeze the number of top rows kept in view, until the table sets its own
     * @param colFreeze the number of left columns kept in view, until the table sets its own
     * @return the new table
     */
    public ReportTable addTable(String name, int rowFreeze, int colFreeze) {
        ReportTable table = new ReportTable(name, rowFreeze, colFreeze);
        tables_.put(name, table);
        return table;
    }

    /**
     * Writes one table as a UTF-8 CSV file. Numbers are written in plain digits with '.' as the
     * decimal point (a percentage as its fraction); a cell holding the separator, a quote or a line
     * break is quoted.
     *
     * @param fileName the file to write; missing parent directories are created
     * @param tableName the name of the table to write
     * @param separator the cell separator
     * @throws IOException if the file cannot be written
     * @throws IllegalArgumentException if the buffer has no table of that name
     */
    public void emitAsCsvFile(String fileName, String tableName, String separator) throws IOException {
        ReportTable table = tables_.get(tableName);
        if (table == null) {
            throw new IllegalArgumentException("no report table named \"" + tableName + "\"");
        }
        try (Writer out = new OutputStreamWriter(open(fileName), StandardCharsets.UTF_8)) {
            for (ReportRow row : table.getRows()) {
                List<ReportCell> cells = row.getCells();
                for (int i = 0; i < cells.size(); i++) {
                    if (i > 0) {
                        out.write(separator);
                    }
                    out.write(csvText(cells.get(i).getValue(), separator));
                }
                out.write("\r\n");
            }
        }
    }

    /**
     * Writes all tables into one XLS workbook, one sheet per table in the order the tables were
     * added, with each cell formatted by its data type.
     *
     * @param fileName the file to write; missing parent directories are created
     * @throws IOException if the file cannot be written
     */
    public void emitAsXlsFile(String fileName) throws IOException {
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            Map<String, CellStyle> styles = new HashMap<String, CellStyle>();
            Set<String> sheetNames = new HashSet<String>();
            for (ReportTable table : tables_.values()) {
                writeSheet(workbook, createSheet(workbook, table.getName(), sheetNames), table, styles);
            }
            try (OutputStream out = open(fileName)) {
                workbook.write(out);
            }
        }
    }

    private static Sheet createSheet(HSSFWorkbook workbook, String name, Set<String> used) {
        String base = WorkbookUtil.createSafeSheetName(name == null || name.isEmpty() ? "Sheet" : name);
        String sheetName = base;
        for (int n = 2; !used.add(sheetName.toLowerCase()); n++) {
            String suffix = " (" + n + ")";
            sheetName = base.substring(0, Math.min(base.length(), 31 - suffix.length())) + suffix;
        }
        return workbook.createSheet(sheetName);
    }

    private static void writeSheet(HSSFWorkbook workbook, Sheet sheet, ReportTable table, Map<String, CellStyle> styles) {
        Map<Integer, Integer> fitWidths = new HashMap<Integer, Integer>();
        List<ReportRow> rows = table.getRows();
        for (int r = 0; r < rows.size(); r++) {
            ReportRow reportRow = rows.get(r);
            Row row = sheet.createRow(r);
            List<ReportCell> cells = reportRow.getCells();
            for (int c = 0; c < cells.size(); c++) {
                ReportCell reportCell = cells.get(c);
                Cell cell = row.createCell(c);
                Object value = reportCell.getValue();
                if (value instanceof Number) {
                    cell.setCellValue(((Number) value).doubleValue());
                } else if (value != null) {
                    cell.setCellValue(value.toString());
                }
                cell.setCellStyle(style(workbook, styles, reportCell, reportRow.hasBorder()));
                int length = value == null ? 0 : value.toString().length() + 2;
                fitWidths.merge(Integer.valueOf(c), Integer.valueOf(length), Math::max);
            }
        }
        for (Map.Entry<Integer, Integer> width : table.getColumnWidths().entrySet()) {
            int chars = width.getValue().intValue();
            if (chars <= 0) {
                Integer fit = fitWidths.get(width.getKey());
                chars = fit == null ? 0 : Math.min(fit.intValue(), MAX_FIT_WIDTH);
            }
            if (chars > 0) {
                sheet.setColumnWidth(width.getKey().intValue(), Math.min(chars, 255) * 256);
            }
        }
        if (table.getRowFreeze() > 0 || table.getColFreeze() > 0) {
            sheet.createFreezePane(Math.max(table.getColFreeze(), 0), Math.max(table.getRowFreeze(), 0));
        }
    }

    /**
     * One style per combination of data type, font, wrapping, alignment and border, shared by all
     * sheets, since a workbook can hold only a few thousand styles.
     */
    private static CellStyle style(HSSFWorkbook workbook, Map<String, CellStyle> styles, ReportCell cell, boolean border) {
        String key = cell.getDataType() + "|" + cell.isBold() + "|" + cell.isWrap() + "|" + cell.getAlign() + "|" + border;
        CellStyle style = styles.get(key);
        if (style == null) {
            style = workbook.createCellStyle();
            String format = XLS_FORMATS.get(cell.getDataType());
            if (format != null) {
                style.setDataFormat(workbook.createDataFormat().getFormat(format));
            }
            if (cell.isBold()) {
                Font font = workbook.createFont();
                font.setBold(true);
                style.setFont(font);
            }
            if (cell.isWrap()) {
                style.setWrapText(true);
                style.setVerticalAlignment(VerticalAlignment.TOP);
            }
            if (cell.getAlign() == ReportCell.ALIGN.RIGHT) {
                style.setAlignment(HorizontalAlignment.RIGHT);
            }
            if (border) {
                style.setBorderTop(BorderStyle.THIN);
                style.setBorderBottom(BorderStyle.THIN);
            }
            styles.put(key, style);
        }
        return style;
    }

    private static String csvText(Object value, String separator) {
        String text;
        if (value == null) {
            text = "";
        } else if ((value instanceof Double || value instanceof Float)
                && !Double.isNaN(((Number) value).doubleValue()) && !Double.isInfinite(((Number) value).doubleValue())) {
            text = BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros().toPlainString();
        } else {
            text = value.toString();
        }
        if (text.contains(separator) || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) {
            text = "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    private static OutputStream open(String fileName) throws IOException {
        File parent = new File(fileName).getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create directory " + parent);
        }
        return new FileOutputStream(fileName);
    }
}
