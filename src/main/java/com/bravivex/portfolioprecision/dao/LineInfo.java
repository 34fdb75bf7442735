/*
 * Holds one name and value pair read from a composite asset input line, along with its source line
 * number and a flag the graph sets when the name is another composite's id. Equality compares
 * names only.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.utilities.txt.DelimitedLine;

import java.util.StringTokenizer;

/**
 * Stores the name and value read from one input line.
 */
final class LineInfo {

    String name;
    String value;
    int lineNum;
    boolean isCompositeAsset;

    /**
     * Built in code rather than read from a file, so lineNum is -1.
     */
    LineInfo(String name, String value) {
        super();
        this.name = name;
        this.value = value;
        lineNum = -1;
        isCompositeAsset = false;
    }

    @Deprecated
    LineInfo(String line, String delimiter, int lineNum) {
        StringTokenizer tokenizer = new StringTokenizer(line, delimiter);
        // With fewer than two tokens the fields keep their defaults: null name and value, and a
        // line number of 0.
        if (tokenizer.countTokens() > 1) {
            name = tokenizer.nextToken().trim();
            if (tokenizer.hasMoreTokens())
                value = tokenizer.nextToken().trim();
            else
                value = null;
            this.lineNum = lineNum;
        }
    }

    LineInfo(DelimitedLine dl, String delimiter, int lineNum, boolean readAssetValues) {
        // An empty line leaves name and value null and lineNum 0; a single cell gives a name with
        // a null value.
        if (dl.getLine().length() > 0) {
            name = dl.getCellTrim(0);
            if (dl.getNumCells() > 1) {
                // Asset values, price and scale lines are parsed as doubles and rewritten in
                // Java's number format, so "1.50" is stored as "1.5"; other values stay as trimmed
                // text.
                if (readAssetValues || name.equalsIgnoreCase(MultipleCompositeAssetDAO.COMPOSITE_ASSET_PRICE)
                        || name.equalsIgnoreCase(MultipleCompositeAssetDAO.COMPOSITE_ASSET_SCALE_VALUE)) {
                    double d;
                    d = dl.getCellAsDouble(1);
                    value = Double.toString(d);
                } else
                    value = dl.getCellTrim(1);
            }
            this.lineNum = lineNum;
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int getLineNum() {
        return lineNum;
    }

    public void setCompositeAssetFlag(boolean b) {
        isCompositeAsset = b;
    }

    public boolean isCompositeAsset() {
        return isCompositeAsset;
    }

    @Override
    public boolean equals(Object o) {
        // Only the name is compared, so two lines with the same name and different values are
        // equal.
        if (!(o instanceof LineInfo))
            return false;
        return getName().equals(((LineInfo) o).getName());
    }

    public boolean equalsIgnoreCase(Object o) {
        if (!(o instanceof LineInfo))
            return false;
        return getName().equalsIgnoreCase(((LineInfo) o).getName());
    }

    @Override
    public String toString() {
        return getName() + ", " + getValue();
    }
}
