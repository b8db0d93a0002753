package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.persist.IndexStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of the stores of rows and of their indexes that the engine's sessions create.
 */
public class Storage
{
    private int lastTemp;
    private int lastIndex;

    /** The name of a new store of materialized rows. */
    public synchronized IndexSpec nextTempSpec() {
        // Pre-increment, so the first name is TEMP_1. The counters belong to this instance, so two
        // Storage instances can hand out the same name.
        return new IndexSpec("TEMP_" + (++lastTemp));
    }

    /**
     * The name of a new index of a store.
     *
     * @param prefix the kind of index, e.g. IDX
     * @param table the name of the store
     * @param storageId the id of the store
     * @param type the kind of rows it indexes
     */
    public synchronized IndexSpec newIndexSpec(String prefix, IndexSpec table, Object storageId, int type) {
        // Example: prefix IDX, store T, type 2 and the fourth index give IDX_T_2_4. Without a
        // table the store id takes the place of its name. One counter serves all stores, so the
        // suffix keeps names apart even for the same store and type.
        return new IndexSpec(prefix + '_' + (table == null ? String.valueOf(storageId) : table.name) + '_'
                + type + '_' + (++lastIndex));
    }

    /** The name of a store or index. */
    public static final class IndexSpec
    {
        public final String name;

        public IndexSpec(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A reference to a store by its name. */
    public static final class StorageRef
    {
        public final IndexSpec spec;

        public StorageRef(IndexSpec spec) {
            this.spec = spec;
        }
    }

    /** The cursors a statement opened, closed when it ends. */
    public static final class CursorRegistry
    {
        private final List<RowCursor2> open = new ArrayList<RowCursor2>();

        public synchronized void register(RowCursor2 cursor) {
            open.add(cursor);
        }

        public synchronized void closeAll() {
            // Cursors close in the order they were registered. If a close throws, the list is not
            // cleared.
            for (RowCursor2 cursor : open) {
                cursor.close();
            }
            open.clear();
        }
    }

    /** Creates the stores that hold materialized rows. */
    public static final class StoreManager
    {
        /**
         * @param table the table whose rows the store holds
         * @param temporary true for rows kept only while the statement runs
         */
        public IndexStore createStore(TempTable table, boolean temporary) {
            return new IndexStore(table);
        }
    }
}
