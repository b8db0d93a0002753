/*
 * Holds the list of schema view items from a SchemaSource, loads it on demand, and offers lookup,
 * sorting, counting and bulk visibility or internal-flag changes over it. tables stays null until
 * loadTables runs or the two-argument constructor supplies a list. getOrLoadTables and findTable
 * load it the first time they are called. setAllVisible and setAllInternal do nothing while it is
 * null, and the other methods use whatever list is present.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.schematool;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Database;

import java.util.ArrayList;
import java.util.Collections;

// SchemaCatalog

public class SchemaCatalog {

    static String footprint = "$Revision$";

    /**
     * Null means not yet loaded; an empty list means loaded with no entries.
     */
    ArrayList<SchemaViewItem> tables;
    SchemaSource source;
    /**
     * Static and public, so one value is shared by every catalog.
     */
    public static String sessionTag = null;

    public SchemaCatalog (
        SchemaSource source) {

        this.source = source;

    } // ctor

    public SchemaCatalog (
        SchemaSource source,
        ArrayList<SchemaViewItem> tables) {

        this.source = source;
        this.tables = tables;

    } // ctor

    public ArrayList<SchemaViewItem> getTables () {

        return (this.tables);

    } // getTables

    public boolean isEmpty () {

        return ((null == tables) || tables.isEmpty());

    } // isEmpty

    public void loadTables ()
        throws PhoenixException {

        ArrayList<Database> schemaNames = source.listTables();

        // The list is replaced before the early return, so a null or empty result from the source
        // leaves an empty list. getOrLoadTables then does not load again.
        tables = new ArrayList<SchemaViewItem>();

        if ((null == schemaNames) || schemaNames.isEmpty())
            return;

        boolean connectionSensitivity = source.isCaseSensitive();

        for (int c = 0; c < schemaNames.size(); c++) {
            // Each entry builds a SchemaViewItem that loads its own tables. Any Exception drops
            // only that entry, so the list can be shorter than the source's list.
            try {
                SchemaViewItem table = new SchemaViewItem(schemaNames.get(c).getName(), source, connectionSensitivity);
                table.loadTables();
                tables.add(table);
            }
            catch (Exception e) {
                // Entries that fail to load are skipped
            }
        }

    } // loadTables

    public ArrayList<SchemaViewItem> getOrLoadTables ()
        throws PhoenixException {

        if (null == tables) {
            loadTables();
        }

        return (tables);

    } // getOrLoadTables

    // ------------------------

    public int countColumns () {

        int totalColumns = 0;

        for (SchemaViewItem table : this.tables) {

            // Sums the sizes of each item's own table lists; tables must already be loaded, since
            // nothing is loaded here.
            totalColumns += table.getTables().size();
        }

        return (totalColumns);

    } // countColumns

    // ------------------------

    public void sortAll () {

        // Uses natural ordering, first for the items and then for each item's own list.
        Collections.sort(tables);

        for (SchemaViewItem table : this.tables) {
            Collections.sort(table.getTables());
        }

    } // sortAll

    // ------------------------

    public ArrayList<MappedTable> getColumnsOf (
        SchemaViewItem info)
        throws PhoenixException {

        return (info.getTables());

    } // getColumnsOf

    public ArrayList<ColumnMetadata> getChildren (
        MappedTable col)
        throws PhoenixException {

        return (col.getColumns());

    } // getChildren

    // ------------------------

    public SchemaViewItem findTable (
        String tableName)
        throws PhoenixException {

        getOrLoadTables();

        for (SchemaViewItem table : this.tables) {
            // Exact, case-sensitive comparison on the native name; the first match is returned.
            if (tableName.equals(table.getNativeName())) {
                return (table);
            }
        }

        return (null);

    } // findTable

    // ------------------------

    public void setAllVisible (
        boolean visible) {

        if (null == tables)
            return;

        for (SchemaViewItem table : this.tables) {

            table.setVisibleRecursive(visible);
        }

    } // setAllVisible

    public void setAllInternal (
        boolean internal) {

        if (null == tables)
            return;

        for (SchemaViewItem table : this.tables) {

            table.setInternal(internal);
        }

    } // setAllInternal

    public static String getSessionTag () {

        // An unset tag is reported as an empty string rather than null.
        if (sessionTag != null) {
            return sessionTag;
        }

        return "";

    } // getSessionTag

} // SchemaCatalog
