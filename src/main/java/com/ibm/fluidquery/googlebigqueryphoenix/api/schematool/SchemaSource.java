package com.ibm.fluidquery.googlebigqueryphoenix.api.schematool;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Database;

import java.io.IOException;
import java.util.ArrayList;

/**
 * <dl>
 *  <dt>Purpose</dt>
 *      <dd>Interface for objects that can provide schema meta-data and write it to a schema file.</dd>
 * </dl>
 */

public interface SchemaSource {

    /**
     * Interface fields are implicitly public static final, so this is a constant shared by all
     * implementers. SchemaCatalog.loadTables calls listTables once and treats a null or empty
     * result as an empty catalog. An exception from listTables propagates and leaves the catalog's
     * previous tables in place. It reads isCaseSensitive once per load and passes it to every
     * SchemaViewItem built from the returned names. An exception while building or loading one
     * item drops only that item.
     */
    static String footprint = "$Revision$";

    /**
     * <dl>
     *  <dt>Purpose</dt>
     *      <dd>Returns the schema catalog of the attached source.</dd>
     * </dl>
     */

    public SchemaCatalog getSchemaCatalog () throws PhoenixException;

    /**
     * <dl>
     *  <dt>Purpose</dt>
     *      <dd>Returns the schema entries of the attached source.</dd>
     * </dl>
     */

    public ArrayList<Database> listTables () throws PhoenixException;

    /**
     * <dl>
     *  <dt>Purpose</dt>
     *      <dd>Returns the mapped tables of the given schema view item.</dd>
     * </dl>
     * 
     * @param parentTable
     *            The schema view item whose mapped tables are wanted
     * 
     * @return A list of mapped tables
     */

    public ArrayList<MappedTable> getColumnsOf (
        SchemaViewItem parentTable)
        throws PhoenixException;

    /**
     * <dl>
     *  <dt>Purpose:</dt>
     *      <dd>Returns the column meta-data for the indicated table and column.</dd>
     * </dl>
     * 
     * @param tableName
     *            The name of the table that contains the given column
     * @param columnName
     *            The name of the column whose meta-data we wish to retrieve
     * 
     * @return A ColumnMetadata instance containing the meta-data for the named column
     */

    public ColumnMetadata findColumn (
        String tableName,
        String columnName)
        throws PhoenixException;

    /**
     * <dl>
     *  <dt>Purpose:</dt>
     *      <dd>Returns the columns of the given mapped table.</dd>
     * </dl>
     * 
     * @param parentColumn
     *            The mapped table whose columns we wish to retrieve
     * 
     * @return An ArrayList containing the column descriptors
     */

    public ArrayList<ColumnMetadata> getChildColumns (
        MappedTable parentColumn)
        throws PhoenixException;

    /**
     * <dl>
     *  <dt>Purpose</dt>
     *      <dd>Writes schema mapping information to the specified file.</dd>
     * </dl>
     * 
     * @param locator
     *            The catalog for the schema tables that will be written
     * @param where
     *            Path name for the file into which the data will be written
     * @param tables
     *            The schema view items to write
     */

    public void writeSchema (
        SchemaCatalog locator,
        String where,
        ArrayList<SchemaViewItem> tables)
        throws PhoenixException,
        IOException;

    /**
     * <dl>
     *  <dt>Purpose</dt>
     *      <dd>Returns the schema view items provided by the attached data source.</dd>
     * </dl>
     */

    public ArrayList<SchemaViewItem> getTables ()
        throws PhoenixException;

    /**
     * <dl>
     *  <dt>Purpose:</dt>
     *      <dd>Ensures that the data source is connected.</dd>
     * </dl>
     */

    public boolean ensureConnected (
        boolean enableRetries)
        throws PhoenixException;

    /**
     * <dl>
     *  <dt>Purpose</dt>
     *      <dd>Returns a boolean indicating whether the connected data source is case sensitive.</dd>
     * </dl>
     * 
     * @return true if the connected data source is case sensitive; false if it is case insensitive
     */

    public boolean isCaseSensitive ();

} // SchemaSource
