/*
 * Holds bindings keyed by columns of one lookup table, with a lazily built array of key-column
 * ordinals that getKeys reuses until the next put.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.HashMap;
import java.util.Set;

public class BindingMap {
    //region Fields

    static String footprint = "$Revision$";

    private final HashMap<ColumnMetadata, Binding> entries; // keyed by lookup table column
    // Key column ordinals are cached.
    private int[] keyCache;
    private final TableMetadata lookup;


    //endregion Fields

    //region ctor

    public BindingMap(TableMetadata lookup) {
        entries = new HashMap<>();
        this.lookup = lookup;
    }

    //endregion ctor

    //region Operations

    public void put(ColumnMetadata col, Binding binding) {
        // Drops the ordinal cache so the next getKeys rebuilds it with this column included.
        keyCache = null;
        entries.put(col, binding);
    }

    public Binding find(ColumnMetadata col) {
        return entries.get(col);
    }

    /**
     * Resolves the column at idx in the lookup table, then looks it up; null when that column has
     * no binding.
     */
    public Binding findByIndex(int idx) {
        ColumnMetadata col = lookup.getColumn(idx);
        return entries.get(col);
    }

    public int[] getKeys() {
        if (keyCache == null) {
            Set<ColumnMetadata> keys = entries.keySet();
            keyCache = new int[keys.size()];
            int ord = 0;
            // Ordinals follow HashMap iteration order, not column order, and the same array goes
            // to every caller until a put clears the cache.
            for (ColumnMetadata key : keys) {
                keyCache[ord++] = key.getOrdinal();
            }
        }
        return keyCache;
    }

    public int size() {
        return entries.size();
    }

    //endregion Operations
}
