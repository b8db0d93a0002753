/*
 * Each request opens its own connection through MetadataHelper, runs one query chosen by kind, and
 * copies every result set into the JSON object through addRows. Any SQLException becomes an
 * "error" field, so a JSON string still comes back, and whatever was put in before the failure
 * stays in it.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.portal;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ArrayNode;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ObjectNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Answers the portal's requests about one table ("entity") of a data view, as JSON: SAMPLE gives
 * its first rows, ENTITYDETAILS its columns and ENTITYRELATIONS its imported and exported keys.
 * The parameters are those of /connect ("dv", "us", "pw", "top") with "schema" and "entity".
 */
class EntityQueryHelper {

    private final String adapterName;
    private final String driverName;

    EntityQueryHelper(String adapterName, String driverName) {
        this.adapterName = adapterName;
        this.driverName = driverName;
    }

    String query(Map<String, String> params, String kind) {
        final ObjectNode rootNode = TextUtils.JSON_MAPPER.createObjectNode();
        final String schema = params.get("schema");
        final String entity = params.get("entity");
        rootNode.put("adapter", adapterName);
        rootNode.put("driver", driverName);
        rootNode.put("entity", entity);
        try (Connection conn = MetadataHelper.connect(params.get("dv"), params.get("us"), params, false)) {
            final DatabaseMetaData md = conn.getMetaData();
            if ("SAMPLE".equals(kind)) {
                // JDBC drivers that cannot quote identifiers report a space, which trims to an
                // empty quote, so names are then used bare.
                final String quote = md.getIdentifierQuoteString().trim();
                // Doubling the quote inside the name escapes it: with a double quote as the quote,
                // entity a"b becomes "a""b".
                String table = quote + entity.replace(quote, quote + quote) + quote;
                if (!TextUtils.isBlank(schema)) {
                    // The schema is only prefixed when given, giving for example "s"."t".
                    table = quote + schema.replace(quote, quote + quote) + quote + '.' + table;
                }
                try (Statement stmt = conn.createStatement()) {
                    // The row cap goes to the driver, so only that many rows are read.
                    stmt.setMaxRows(parseTop(params.get("top")));
                    try (ResultSet rs = stmt.executeQuery("SELECT * FROM " + table)) {
                        addRows(rootNode, "rows", rs);
                    }
                }
            } else if ("ENTITYDETAILS".equals(kind)) {
                // The schema and entity go in as JDBC name patterns and the null column pattern
                // asks for all columns.
                try (ResultSet rs = md.getColumns(null, schema, entity, null)) {
                    addRows(rootNode, "columns", rs);
                }
            } else {
                try (ResultSet rs = md.getImportedKeys(null, schema, entity)) {
                    addRows(rootNode, "importedKeys", rs);
                }
                try (ResultSet rs = md.getExportedKeys(null, schema, entity)) {
                    addRows(rootNode, "exportedKeys", rs);
                }
            }
        } catch (SQLException ex) {
            rootNode.put("error", ex.getMessage());
        }
        return rootNode.toString();
    }

    private static int parseTop(String top) {
        // A blank top gives 100 rows; a non-numeric one throws NumberFormatException, which the
        // SQLException handler in query does not catch.
        return TextUtils.isBlank(top) ? 100 : Integer.parseInt(top.trim());
    }

    /** Adds the column names and the rows of the result set under name, each value as text. */
    private static void addRows(ObjectNode rootNode, String name, ResultSet rs) throws SQLException {
        final ResultSetMetaData meta = rs.getMetaData();
        // The names array is keyed name plus "Names", for example "rowsNames" beside "rows".
        final ArrayNode namesNode = rootNode.putArray(name + "Names");
        for (int j = 1; j <= meta.getColumnCount(); j++) {
            namesNode.add(meta.getColumnLabel(j));
        }
        final ArrayNode rowsNode = rootNode.putArray(name);
        while (rs.next()) {
            final ArrayNode row = rowsNode.addArray();
            for (int j = 1; j <= meta.getColumnCount(); j++) {
                row.add(rs.getString(j));
            }
        }
    }
}
