package com.bravivex.utilities.idm;

import java.util.ArrayList;
import java.util.List;

/**
 * One column of an identifier map (IDM) file: its header name and one value per data row, in row
 * order.
 */
public class Column {

    /**
     * The role of a column.
     */
    public enum Type {
        /** The AxiomaID column, the key of every row. */
        AXIOMA_ID,
        /** An asset identifier such as SEDOL, CUSIP, ISIN or Ticker. */
        MAP,
        /** Descriptive data such as Description, Country or Currency. */
        ATTRIBUTE
    }

    static final String AXIOMA_ID_NAME = "AxiomaID";

    private final String columnName_;
    private final Type type_;
    private final List<String> values_ = new ArrayList<String>();

    /**
     * The type follows from the name: AxiomaID, the attribute names Description, Country and
     * Currency, or else an identifier map.
     */
    Column(String columnName) {
        columnName_ = columnName;
        if (AXIOMA_ID_NAME.equals(columnName)) {
            type_ = Type.AXIOMA_ID;
        } else if ("Description".equals(columnName) || "Country".equals(columnName) || "Currency".equals(columnName)) {
            type_ = Type.ATTRIBUTE;
        } else {
            type_ = Type.MAP;
        }
    }

    /**
     * @return the header name of this column
     */
    public String getColumnName() {
        return columnName_;
    }

    /**
     * @return the role of this column
     */
    public Type getType() {
        return type_;
    }

    /**
     * @return the values of this column, one String per data row, in row order
     */
    public List<String> getValues() {
        return values_;
    }

    void addValue(String value) {
        values_.add(value);
    }
}
