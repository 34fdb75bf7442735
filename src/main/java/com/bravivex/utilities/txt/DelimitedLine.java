package com.bravivex.utilities.txt;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of a delimited file, split into cells. Empty leading and middle cells are kept so that
 * positions match the columns; empty trailing cells are kept only on request. A text qualifier
 * (usually '"') at the start of a cell encloses text that may contain the delimiter; the enclosing
 * qualifiers are removed from the cell unless asked to keep them, and a doubled qualifier inside
 * them stands for one qualifier. A qualifier elsewhere in a cell is plain text. An empty line has
 * no cells.
 */
public class DelimitedLine {

    private final String line_;
    private final String[] cells_;
    private final String groupingSeparators_;
    private final char decimalSeparator_;

    /**
     * Splits a line; numbers are read in the US format ("1234.56 or 1,234.56").
     *
     * @param line the raw line, may be null for no cells
     * @param delimiter the delimiter, taken literally; null means ","
     * @param textQualifier the text qualifier, null or empty for none
     * @param keepQualifiers true to keep the qualifier characters in the cells
     * @param includeEmptyTrailingFields true to keep empty cells at the end of the line
     */
    public DelimitedLine(String line, String delimiter, String textQualifier, boolean keepQualifiers,
            boolean includeEmptyTrailingFields) {
        this(line, delimiter, textQualifier, includeEmptyTrailingFields, TextNumberFormat.US.getGroupingSeparators(),
                TextNumberFormat.US.getDecimalSeparator(), keepQualifiers);
    }

    /**
     * Splits a line.
     *
     * @param line the raw line, may be null for no cells
     * @param delimiter the delimiter, taken literally; null means ","
     * @param textQualifier the text qualifier, null or empty for none
     * @param includeEmptyTrailingFields true to keep empty cells at the end of the line
     * @param groupingSeparators the characters that group digits in numbers, null for none
     * @param decimalSeparator the decimal separator of numbers
     * @param keepQualifiers true to keep the qualifier characters in the cells
     */
    public DelimitedLine(String line, String delimiter, String textQualifier, boolean includeEmptyTrailingFields,
            String groupingSeparators, char decimalSeparator, boolean keepQualifiers) {
        line_ = line;
        groupingSeparators_ = groupingSeparators == null ? "" : groupingSeparators;
        decimalSeparator_ = decimalSeparator;
        cells_ = split(line, delimiter, textQualifier, keepQualifiers, includeEmptyTrailingFields);
    }

    private static String[] split(String line, String delimiter, String textQualifier, boolean keepQualifiers,
            boolean includeEmptyTrailingFields) {
        if (line == null || line.isEmpty()) {
            return new String[0];
        }
        if (delimiter == null || delimiter.isEmpty()) {
            delimiter = ",";
        }
        boolean qualified = textQualifier != null && !textQualifier.isEmpty();
        char qualifier = qualified ? textQualifier.charAt(0) : 0;
        List<String> cells = new ArrayList<String>();
        StringBuilder cell = new StringBuilder();
        boolean inQualifier = false;
        boolean blankSoFar = true;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inQualifier) {
                if (c != qualifier) {
                    cell.append(c);
                } else if (i + 1 < line.length() && line.charAt(i + 1) == qualifier) {
                    cell.append(keepQualifiers ? "" + c + c : "" + c);
                    i++;
                } else {
                    inQualifier = false;
                    if (keepQualifiers) {
                        cell.append(c);
                    }
                }
            } else if (line.startsWith(delimiter, i)) {
                cells.add(cell.toString());
                cell.setLength(0);
                blankSoFar = true;
                i += delimiter.length() - 1;
            } else if (qualified && c == qualifier && blankSoFar) {
                inQualifier = true;
                blankSoFar = false;
                if (keepQualifiers) {
                    cell.append(c);
                }
            } else {
                cell.append(c);
                blankSoFar = blankSoFar && Character.isWhitespace(c);
            }
        }
        cells.add(cell.toString());
        if (!includeEmptyTrailingFields) {
            while (!cells.isEmpty() && cells.get(cells.size() - 1).isEmpty()) {
                cells.remove(cells.size() - 1);
            }
        }
        return cells.toArray(new String[cells.size()]);
    }

    /**
     * @return the raw line as read
     */
    public String getLine() {
        return line_;
    }

    /**
     * @return the number of cells; 0 for an empty line
     */
    public int getNumCells() {
        return cells_.length;
    }

    /**
     * @return true if some cell holds more than white space
     */
    public boolean hasValues() {
        for (String cell : cells_) {
            if (!cell.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return a copy of the cells
     */
    public String[] getCells() {
        return cells_.clone();
    }

    /**
     * @param index the cell index
     * @return the cell as split, or an empty string if the line has no such cell
     */
    public String getCell(int index) {
        return index < cells_.length ? cells_[index] : "";
    }

    /**
     * @param index the cell index
     * @return the cell without leading and trailing white space
     * @throws IndexOutOfBoundsException if the line has no such cell
     */
    public String getCellTrim(int index) {
        return cells_[index].trim();
    }

    /**
     * @param index the cell index
     * @return the trimmed cell without one pair of enclosing double quotes, trimmed again
     * @throws IndexOutOfBoundsException if the line has no such cell
     */
    public String getCellTrimQuote(int index) {
        String cell = cells_[index].trim();
        if (cell.length() >= 2 && cell.charAt(0) == '"' && cell.charAt(cell.length() - 1) == '"') {
            cell = cell.substring(1, cell.length() - 1).trim();
        }
        return cell;
    }

    /**
     * @param index the cell index
     * @return the cell read as a number in this line's number format
     * @throws NumberFormatException if the cell is blank or not a number
     * @throws IndexOutOfBoundsException if the line has no such cell
     */
    public double getCellAsDouble(int index) {
        return getCellAsDouble(cells_[index]);
    }

    /**
     * Reads a text as a number in this line's number format: grouping characters are dropped and
     * the decimal separator is read as a point. Exponents such as 1.5E-4 are accepted.
     *
     * @param text the text
     * @return the number
     * @throws NumberFormatException if the text is null, blank or not a number
     */
    public double getCellAsDouble(String text) {
        if (text == null) {
            throw new NumberFormatException("null");
        }
        StringBuilder number = new StringBuilder(text.length());
        for (char c : text.trim().toCharArray()) {
            if (c == decimalSeparator_) {
                number.append('.');
            } else if (groupingSeparators_.indexOf(c) < 0) {
                number.append(c);
            }
        }
        return Double.parseDouble(number.toString());
    }
}
