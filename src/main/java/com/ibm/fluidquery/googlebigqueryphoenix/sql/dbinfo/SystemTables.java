package com.ibm.fluidquery.googlebigqueryphoenix.sql.dbinfo;

import java.lang.reflect.Field;
import java.util.function.BiFunction;

import org.hsqldb.ColumnSchema;
import org.hsqldb.Database;
import org.hsqldb.HsqlNameManager;
import org.hsqldb.Session;
import org.hsqldb.Table;
import org.hsqldb.persist.PersistentStore;
import org.hsqldb.types.Type;

/**
 * INFORMATION_SCHEMA.SYSTEM_TABLES of the engine's database: the engine's list of tables with the
 * column NORMALIZATION_TYPE, which the console and the portal read. It names how a table stands
 * for the nested data of a table of the service (NORMALIZE for an array or record made a table of
 * its own, UNWIND for one unwound into the rows of its parent) and is null for other tables.
 */
public final class SystemTables extends Table
{
    public static final String NORMALIZATION_TYPE = "NORMALIZATION_TYPE";

    /** The normalization type of a table by its schema and name, or null. */
    private final BiFunction<String, String, String> normalizationTypes;
    /**
     * The position of the added column, which comes after all the columns copied from the engine's
     * table.
     */
    private final int normalizationColumn;

    private SystemTables(Database database, Table tables, BiFunction<String, String, String> normalizationTypes) {
        // Keeps the engine table's name and type, so lookups of SYSTEM_TABLES find this one.
        super(database, tables.getName(), tables.getTableType());
        for (int i = 0; i < tables.getColumnCount(); i++) {
            addColumn(tables.getColumn(i));
        }
        // Read before addColumn, so it equals the position the new column takes.
        normalizationColumn = getColumnCount();
        addColumn(new ColumnSchema(HsqlNameManager.newInfoSchemaColumnName(NORMALIZATION_TYPE, getName()),
                Type.SQL_VARCHAR_DEFAULT, true, false, null));
        // The same primary key as the table it replaces.
        createPrimaryKeyConstraint(tables.getPrimaryConstraint().getName(), tables.getPrimaryKey(), false);
        setDataReadOnly(true);
        this.normalizationTypes = normalizationTypes;
    }

    /**
     * Puts this table in the place of the engine's SYSTEM_TABLES, unless it is there already; the
     * engine fills it with its rows, each of which gets its normalization type here.
     */
    public static synchronized void install(Database database, BiFunction<String, String, String> normalizationTypes) {
        try {
            // A private field of the engine, reached by reflection. If it is not found, install
            // fails with an IllegalStateException.
            Field field = Class.forName("org.hsqldb.dbinfo.DatabaseInformationMain").getDeclaredField("sysTables");
            field.setAccessible(true);
            Table[] tables = (Table[]) field.get(database.dbInfo);
            for (int i = 0; i < tables.length; i++) {
                // The instanceof check makes a second install leave the table in place.
                if (tables[i] != null && "SYSTEM_TABLES".equals(tables[i].getName().name)
                        && !(tables[i] instanceof SystemTables)) {
                    tables[i] = new SystemTables(database, tables[i], normalizationTypes);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the engine's information schema can't be extended", e);
        }
    }

    @Override
    public void insertSys(Session session, PersistentStore store, Object[] row) {
        // the rows hold TABLE_CAT, TABLE_SCHEM, TABLE_NAME first
        row[normalizationColumn] = normalizationTypes.apply((String) row[1], (String) row[2]);
        super.insertSys(session, store, row);
    }
}
