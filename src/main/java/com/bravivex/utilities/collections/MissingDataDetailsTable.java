package com.bravivex.utilities.collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Ids of the data that could not be loaded into a workspace, by kind of data and reason.
 */
public class MissingDataDetailsTable extends CustomTable<MissingDataDetailsTable.Type, MissingDataDetailsTable.Reason, List<String>> {

    /**
     * The kind of data that is missing.
     */
    public enum Type { ACCOUNT, BENCHMARK, ATTRIBUTE, STRATEGY, CLASSIFICATION }

    /**
     * Why the data is missing.
     */
    public enum Reason { READ_PERMISSION, DOES_NOT_EXIST, NOT_AVAILABLE_ON_GIVEN_DATE }

    /**
     * Creates an empty table.
     */
    public MissingDataDetailsTable() {
    }

    /**
     * Creates a copy of another table. The id lists are copied too, so changes to the copy do not
     * reach the original.
     *
     * @param other the table to copy
     */
    public MissingDataDetailsTable(MissingDataDetailsTable other) {
        for (Cell<Type, Reason, List<String>> cell : other.cellSet()) {
            put(cell.getRowKey(), cell.getColumnKey(), new ArrayList<String>(cell.getValue()));
        }
    }
}
