package com.bravivex.utilities.collections;

import com.google.common.collect.ForwardingTable;
import com.google.common.collect.Table;
import com.google.common.collect.Tables;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Guava {@link Table} that keeps rows and columns in insertion order and can hold empty rows.
 * A repeated (row, column) put replaces the value, and {@code rowMap().get(row)} is a live view
 * that writes through to this table.
 *
 * @param <R> row key type
 * @param <C> column key type
 * @param <V> value type
 */
public class CustomTable<R, C, V> extends ForwardingTable<R, C, V> {

    private final Map<R, Map<C, V>> backingMap_;
    private final Table<R, C, V> delegate_;

    /**
     * Creates an empty table.
     */
    public CustomTable() {
        backingMap_ = new LinkedHashMap<R, Map<C, V>>();
        delegate_ = Tables.newCustomTable(backingMap_, LinkedHashMap::new);
    }

    @Override
    protected Table<R, C, V> delegate() {
        return delegate_;
    }

    /**
     * Adds an empty row, so that {@code containsRow(rowKey)} is true while {@code get} on that row
     * still returns null. An existing row is left unchanged.
     *
     * @param rowKey the row to add
     */
    public void addRow(R rowKey) {
        backingMap_.putIfAbsent(rowKey, new LinkedHashMap<C, V>());
    }
}
