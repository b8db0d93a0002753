/*
 * Turns a driver metadata command into one parameterized query over INFORMATION_SCHEMA. parse
 * checks the prefix, takes the first word as the listing kind, rejects kinds it does not know and
 * splits the rest into positional arguments. The private constructor then picks the columns and
 * system table for the kind, adds a condition for each argument given and closes with an ORDER BY.
 * Conditions and their values are appended in step to query and parameters, so the n-th question
 * mark in sql takes the n-th entry of values. An argument that is absent or the word NULL adds no
 * condition and so matches every row.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.dbinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A request of the driver's DatabaseMetaData ("DDMETADATA JDBC 4.0 TABLES 'cat' 'schema%' ...",
 * the names as SQL literals or NULL), answered from the engine's system tables: the query on
 * INFORMATION_SCHEMA that gives the JDBC columns of the listing (tables and columns with the extra
 * columns the driver shows after them), its names as parameter values.
 */
public final class MetadataRequest
{
    /**
     * The trailing space is part of the prefix, so the listing kind must follow the version after
     * a space; parse matches the prefix ignoring case.
     */
    private static final String PREFIX = "DDMETADATA JDBC 4.0 ";

    /** The query; its parameters take {@link #values}. */
    public final String sql;
    /**
     * Strings in the order of the question marks in sql, except the scope of BESTROWIDENTIFIER,
     * which is an Integer.
     */
    public final Object[] values;

    /**
     * Both builders are filled only by the constructor and its helpers, each of which appends a
     * question mark and adds its value in the same call.
     */
    private final StringBuilder query = new StringBuilder();
    private final List<Object> parameters = new ArrayList<Object>();

    /**
     * The kind arrives upper-cased and already checked by parse. Every case that orders calls
     * order last, since ORDER BY must close the query; a condition appended after it would make
     * the SQL invalid.
     */
    private MetadataRequest(String kind, List<String> args) {
        switch (kind) {
            case "CATALOGS":
                query.append("SELECT CATALOG_NAME AS TABLE_CAT FROM INFORMATION_SCHEMA.INFORMATION_SCHEMA_CATALOG_NAME WHERE TRUE");
                order("TABLE_CAT");
                break;
            case "SCHEMAS":
                select("TABLE_SCHEM, TABLE_CATALOG", "SYSTEM_SCHEMAS");
                // The first argument is the catalog, compared exactly; the second is the schema,
                // matched as a LIKE pattern.
                filter("TABLE_CATALOG", arg(args, 0), false);
                filter("TABLE_SCHEM", arg(args, 1), true);
                order("TABLE_CATALOG, TABLE_SCHEM");
                break;
            case "TABLETYPES":
                select("TABLE_TYPE", "SYSTEM_TABLETYPES");
                order("TABLE_TYPE");
                break;
            case "TABLES":
                select("TABLE_CAT, TABLE_SCHEM, TABLE_NAME, TABLE_TYPE, REMARKS, TYPE_CAT, TYPE_SCHEM, TYPE_NAME, "
                        + "SELF_REFERENCING_COL_NAME, REF_GENERATION, HSQLDB_TYPE", "SYSTEM_TABLES");
                // Catalog exact, schema and table name as patterns, from the first three
                // arguments; the fourth argument lists the table types.
                tableFilter(args, "TABLE_", true);
                String types = arg(args, 3);
                if (types != null) {
                    // the types as one list: [TABLE,VIEW]
                    query.append(" AND TABLE_TYPE IN (");
                    // The first and last characters are dropped as brackets and each item is
                    // trimmed: [TABLE, VIEW] gives the parameters TABLE and VIEW and the text IN
                    // (?, ?). An argument shorter than two characters makes substring throw
                    // StringIndexOutOfBoundsException.
                    String[] list = types.substring(1, types.length() - 1).split(",");
                    for (int i = 0; i < list.length; i++) {
                        query.append(i == 0 ? "?" : ", ?");
                        parameters.add(list[i].trim());
                    }
                    query.append(')');
                }
                order("TABLE_TYPE, TABLE_CAT, TABLE_SCHEM, TABLE_NAME");
                break;
            case "COLUMNS":
                select("TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, BUFFER_LENGTH, "
                        + "DECIMAL_DIGITS, NUM_PREC_RADIX, NULLABLE, REMARKS, COLUMN_DEF, SQL_DATA_TYPE, SQL_DATETIME_SUB, "
                        + "CHAR_OCTET_LENGTH, ORDINAL_POSITION, IS_NULLABLE, SCOPE_CATALOG AS SCOPE_CATLOG, SCOPE_SCHEMA, "
                        + "SCOPE_TABLE, SOURCE_DATA_TYPE, IS_AUTOINCREMENT, IS_GENERATEDCOLUMN, CAST(NULL AS INTEGER) AS TYPE_SUB",
                        "SYSTEM_COLUMNS"); // the engine keeps no subtype of a column's type
                tableFilter(args, "TABLE_", true);
                // The fourth argument is a column-name pattern, after the three table arguments.
                filter("COLUMN_NAME", arg(args, 3), true);
                order("TABLE_CAT, TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION");
                break;
            case "PRIMARYKEYS":
                select("TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, KEY_SEQ, PK_NAME", "SYSTEM_PRIMARYKEYS");
                // Primary keys, like index info and the key listings, take exact catalog, schema
                // and table names rather than patterns.
                tableFilter(args, "TABLE_", false);
                order("COLUMN_NAME");
                break;
            case "INDEXINFO":
                select("TABLE_CAT, TABLE_SCHEM, TABLE_NAME, NON_UNIQUE, INDEX_QUALIFIER, INDEX_NAME, TYPE, ORDINAL_POSITION, "
                        + "COLUMN_NAME, ASC_OR_DESC, CARDINALITY, PAGES, FILTER_CONDITION", "SYSTEM_INDEXINFO");
                tableFilter(args, "TABLE_", false);
                // "true": unique indexes only
                if ("true".equalsIgnoreCase(arg(args, 3)))
                    query.append(" AND NON_UNIQUE = FALSE");
                order("NON_UNIQUE, TYPE, INDEX_NAME, ORDINAL_POSITION");
                break;
            case "IMPORTEDKEYS":
                // IMPORTEDKEYS selects by the table holding the foreign key, EXPORTEDKEYS by the
                // table whose primary key is referenced.
                crossReference();
                tableFilter(args, "FKTABLE_", false);
                order("PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ");
                break;
            case "EXPORTEDKEYS":
                crossReference();
                tableFilter(args, "PKTABLE_", false);
                order("FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ");
                break;
            case "CROSSREFERENCE":
                crossReference();
                tableFilter(args, "PKTABLE_", false);
                // The next three arguments name the foreign-key table. With six arguments the
                // sublist holds arguments 3 to 5 as its indexes 0 to 2; with three or fewer it is
                // empty and no foreign-key condition is added.
                tableFilter(args.subList(Math.min(3, args.size()), args.size()), "FKTABLE_", false);
                order("FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ");
                break;
            case "TABLEPRIVILEGES":
                query.append("SELECT TABLE_CATALOG AS TABLE_CAT, TABLE_SCHEMA AS TABLE_SCHEM, TABLE_NAME, GRANTOR, GRANTEE, "
                        + "PRIVILEGE_TYPE AS PRIVILEGE, IS_GRANTABLE FROM INFORMATION_SCHEMA.TABLE_PRIVILEGES WHERE TRUE");
                // The privilege views name their columns TABLE_CATALOG and TABLE_SCHEMA, so
                // privilegeFilter is used in place of tableFilter; column privileges take exact
                // names.
                privilegeFilter(args, true);
                order("TABLE_CAT, TABLE_SCHEM, TABLE_NAME, PRIVILEGE");
                break;
            case "COLUMNPRIVILEGES":
                query.append("SELECT TABLE_CATALOG AS TABLE_CAT, TABLE_SCHEMA AS TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, GRANTOR, "
                        + "GRANTEE, PRIVILEGE_TYPE AS PRIVILEGE, IS_GRANTABLE FROM INFORMATION_SCHEMA.COLUMN_PRIVILEGES WHERE TRUE");
                privilegeFilter(args, false);
                filter("COLUMN_NAME", arg(args, 3), true);
                order("COLUMN_NAME, PRIVILEGE");
                break;
            case "BESTROWIDENTIFIER":
            case "VERSIONCOLUMNS":
                // BESTROWIDENTIFIER adds scope and nullability conditions and orders by scope;
                // VERSIONCOLUMNS keeps only the table conditions and has no ORDER BY.
                boolean best = kind.startsWith("BEST");
                select("SCOPE, COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, BUFFER_LENGTH, DECIMAL_DIGITS, PSEUDO_COLUMN",
                        best ? "SYSTEM_BESTROWIDENTIFIER" : "SYSTEM_VERSIONCOLUMNS");
                tableFilter(args, "TABLE_", false);
                if (best) {
                    // the scope asked for and the wider ones; "false": no column that may be null
                    if (!"null".equalsIgnoreCase(arg(args, 3))) {
                        // Only the quoted text null skips this. Any other fourth argument, an
                        // absent one included, goes through Integer.valueOf, which throws
                        // NumberFormatException unless it is decimal integer text; a scope of 1
                        // keeps rows whose SCOPE is 1 or more.
                        query.append(" AND SCOPE >= ?");
                        parameters.add(Integer.valueOf(arg(args, 3)));
                    }
                    if ("false".equalsIgnoreCase(arg(args, 4)))
                        query.append(" AND NULLABLE = 0");
                    order("SCOPE");
                }
                break;
            case "PROCEDURES":
                select("PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME, COL_4 AS RESERVED_1, COL_5 AS RESERVED_2, "
                        + "COL_6 AS RESERVED_3, REMARKS, PROCEDURE_TYPE, SPECIFIC_NAME", "SYSTEM_PROCEDURES");
                tableFilter(args, "PROCEDURE_", true);
                order("PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME, SPECIFIC_NAME");
                break;
            case "PROCEDURECOLUMNS":
                select("PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME, COLUMN_NAME, COLUMN_TYPE, DATA_TYPE, TYPE_NAME, "
                        + "PRECISION, LENGTH, SCALE, RADIX, NULLABLE, REMARKS, COLUMN_DEF, SQL_DATA_TYPE, SQL_DATETIME_SUB, "
                        + "CHAR_OCTET_LENGTH, ORDINAL_POSITION, IS_NULLABLE, SPECIFIC_NAME", "SYSTEM_PROCEDURECOLUMNS");
                tableFilter(args, "PROCEDURE_", true);
                filter("COLUMN_NAME", arg(args, 3), true);
                order("PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME, SPECIFIC_NAME, ORDINAL_POSITION");
                break;
            case "FUNCTIONS":
                // the routines that return a value (procedureReturnsResult)
                select("PROCEDURE_CAT AS FUNCTION_CAT, PROCEDURE_SCHEM AS FUNCTION_SCHEM, PROCEDURE_NAME AS FUNCTION_NAME, "
                        + "REMARKS, 1 AS FUNCTION_TYPE, SPECIFIC_NAME", "SYSTEM_PROCEDURES");
                // Appended straight after WHERE TRUE and before the table conditions, joined to
                // them with AND like any filter; it takes no parameter.
                query.append(" AND PROCEDURE_TYPE = 2");
                tableFilter(args, "PROCEDURE_", true);
                order("FUNCTION_CAT, FUNCTION_SCHEM, FUNCTION_NAME, SPECIFIC_NAME");
                break;
            case "FUNCTIONCOLUMNS":
                select("PROCEDURE_CAT AS FUNCTION_CAT, PROCEDURE_SCHEM AS FUNCTION_SCHEM, PROCEDURE_NAME AS FUNCTION_NAME, "
                        + "COLUMN_NAME, COLUMN_TYPE, DATA_TYPE, TYPE_NAME, PRECISION, LENGTH, SCALE, RADIX, NULLABLE, REMARKS, "
                        + "CHAR_OCTET_LENGTH, ORDINAL_POSITION, IS_NULLABLE, SPECIFIC_NAME", "SYSTEM_PROCEDURECOLUMNS");
                // Columns are kept only for routines whose specific name belongs to a type-2 row
                // of SYSTEM_PROCEDURES, the same set that FUNCTIONS lists.
                query.append(" AND SPECIFIC_NAME IN (SELECT SPECIFIC_NAME FROM INFORMATION_SCHEMA.SYSTEM_PROCEDURES"
                        + " WHERE PROCEDURE_TYPE = 2)");
                tableFilter(args, "PROCEDURE_", true);
                filter("COLUMN_NAME", arg(args, 3), true);
                order("FUNCTION_CAT, FUNCTION_SCHEM, FUNCTION_NAME, SPECIFIC_NAME, ORDINAL_POSITION");
                break;
            // parse rejects every other kind, so only TYPEINFO reaches this branch; its arguments
            // are ignored.
            default: // TYPEINFO
                select("TYPE_NAME, DATA_TYPE, PRECISION, LITERAL_PREFIX, LITERAL_SUFFIX, CREATE_PARAMS, NULLABLE, "
                        + "CASE_SENSITIVE, SEARCHABLE, UNSIGNED_ATTRIBUTE, FIXED_PREC_SCALE, AUTO_INCREMENT, LOCAL_TYPE_NAME, "
                        + "MINIMUM_SCALE, MAXIMUM_SCALE, SQL_DATA_TYPE, SQL_DATETIME_SUB, NUM_PREC_RADIX", "SYSTEM_TYPEINFO");
                order("DATA_TYPE, TYPE_NAME");
                break;
        }
        // The query text and its values are fixed here, once the chosen case has appended
        // everything.
        sql = query.toString();
        values = parameters.toArray();
    }

    /**
     * The request of a statement, or null for a statement that is none.
     *
     * @throws IllegalArgumentException for a listing the engine does not know
     */
    public static MetadataRequest parse(String text) {
        // A null text, or one without the prefix, yields null rather than an error.
        if (text == null || !text.regionMatches(true, 0, PREFIX, 0, PREFIX.length()))
            return null;
        String rest = text.substring(PREFIX.length()).trim();
        int end = rest.indexOf(' ');
        // The kind is the first word after the prefix, upper-cased: "tables 'c' NULL" gives end 6
        // and kind TABLES. With no space, the whole rest is the kind.
        String kind = (end < 0 ? rest : rest.substring(0, end)).toUpperCase();
        // matches needs the whole kind to equal one of the listed names, so a longer word such as
        // TABLESX is rejected.
        if (!kind.matches("CATALOGS|SCHEMAS|TABLETYPES|TABLES|COLUMNS|PRIMARYKEYS|INDEXINFO|IMPORTEDKEYS|EXPORTEDKEYS|"
                + "CROSSREFERENCE|TABLEPRIVILEGES|COLUMNPRIVILEGES|BESTROWIDENTIFIER|VERSIONCOLUMNS|PROCEDURES|"
                + "PROCEDURECOLUMNS|FUNCTIONS|FUNCTIONCOLUMNS|TYPEINFO"))
            throw new IllegalArgumentException("unknown metadata request: " + kind);
        // The arguments start at the space after the kind, which the tokenizer skips; a bare kind
        // gets no arguments.
        return new MetadataRequest(kind, arguments(end < 0 ? "" : rest.substring(end)));
    }

    /** The arguments: SQL string literals (their text), NULL (null) and plain words. */
    private static List<String> arguments(String text) {
        List<String> args = new ArrayList<String>();
        int i = 0;
        // Only the space character separates arguments; a tab or newline stays inside a word.
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == ' ') {
                i++;
            } else if (c == '\'') {
                StringBuilder value = new StringBuilder();
                for (i++; i < text.length(); i++) {
                    // A doubled quote stands for one quote: the first is skipped here and the
                    // second appended below, so 'it''s' gives it's. A literal with no closing
                    // quote runs to the end of the text.
                    if (text.charAt(i) == '\'') {
                        if (i + 1 < text.length() && text.charAt(i + 1) == '\'')
                            i++;
                        else
                            break;
                    }
                    value.append(text.charAt(i));
                }
                args.add(value.toString());
                // Steps past the closing quote.
                i++;
            } else {
                int end = text.indexOf(' ', i);
                end = end < 0 ? text.length() : end;
                String word = text.substring(i, end);
                // Only the bare word NULL, in any case, becomes null; a quoted 'NULL' stays text
                // and does add a condition. Example: 'a%' NULL T gives a%, null and T.
                args.add("NULL".equalsIgnoreCase(word) ? null : word);
                i = end;
            }
        }
        return args;
    }

    /**
     * Arguments past the end read as null, so trailing ones may be left out.
     */
    private static String arg(List<String> args, int index) {
        return index < args.size() ? args.get(index) : null;
    }

    private void select(String columns, String table) {
        // WHERE TRUE lets every condition begin with AND, whichever conditions are present.
        query.append("SELECT ").append(columns).append(" FROM INFORMATION_SCHEMA.").append(table).append(" WHERE TRUE");
    }

    private void crossReference() {
        // Shared by IMPORTEDKEYS, EXPORTEDKEYS and CROSSREFERENCE, which differ only in their
        // conditions and order.
        select("PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, PKCOLUMN_NAME, FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, "
                + "FKCOLUMN_NAME, KEY_SEQ, UPDATE_RULE, DELETE_RULE, FK_NAME, PK_NAME, DEFERRABILITY", "SYSTEM_CROSSREFERENCE");
    }

    /** Catalog, schema and name, the first three arguments; the last two patterns or names. */
    private void tableFilter(List<String> args, String prefix, boolean patterns) {
        filter(prefix + "CAT", arg(args, 0), false);
        filter(prefix + "SCHEM", arg(args, 1), patterns);
        filter(prefix + "NAME", arg(args, 2), patterns);
    }

    private void privilegeFilter(List<String> args, boolean patterns) {
        filter("TABLE_CATALOG", arg(args, 0), false);
        filter("TABLE_SCHEMA", arg(args, 1), patterns);
        filter("TABLE_NAME", arg(args, 2), patterns);
    }

    /** A condition on a column; none for a null value. */
    private void filter(String column, String value, boolean pattern) {
        if (value == null)
            return;
        // Patterns use LIKE with backslash as escape; the Java text '\\' is the SQL literal of one
        // backslash. So MY\_T% matches MY_TABLE but not MYXTABLE, while names use plain equality.
        query.append(" AND ").append(column).append(pattern ? " LIKE ? ESCAPE '\\'" : " = ?");
        parameters.add(value);
    }

    private void order(String columns) {
        query.append(" ORDER BY ").append(columns);
    }
}
