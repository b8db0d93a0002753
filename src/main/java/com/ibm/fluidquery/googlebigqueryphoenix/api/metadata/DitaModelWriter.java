package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.ibm.fluidquery.googlebigqueryphoenix.api.ColumnFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ExpressionSpec;

/**
 * Writes the data model to DITA, which is later converted to PDF. A DITA map lists one topic of type CONCEPT per
 * table, and each topic is made of sections and a table of columns.
 *
 * <h3>Parent Tables</h3> Each topic may have a reference to a parent topic. This relationship only exists in the
 * case of sub-tables, such as an orders_lineitem table that is a child of the orders table.
 *
 * <h3>Relationship Tables</h3> A column may also have a reference to a column of another table that it maps to.
 */
class DitaModelWriter {

    static final boolean DEBUG = false;

    // used to separate segments of table names that make them hard to read in PDF format
    static final String ZERO_WIDTH_SPACE = "&#8203;";
    // escape sequences
    static final String LT_ENTITY = "&lt;";
    static final String GT_ENTITY = "&gt;";
    static final String AMP_ENTITY = "&amp;";

    // the line separator
    static final String LINE_SEPARATOR = System.getProperty("line.separator");

    // maps each table to its parent table, or to null if it has none
    private Map<TableMetadata, TableMetadata> parentTables = new HashMap<>();

    // schema names mapped to their table names and tables
    private Map<String, TreeMap<String, TableMetadata>> tablesBySchema = new TreeMap<String, TreeMap<String, TableMetadata>>();
    private StringBuilder cellBuilder = new StringBuilder();

    // the stack of open tags
    private static final Deque<String> tagStack = new LinkedList<String>();

    String writeDataModel(File ditaTempDir, MetaDatabase database, String title) throws IOException {
        StringBuilder output = new StringBuilder();

        // create the output directory
        String adapterName = database.getAdapter().getName();
        File targetDir = new File(new File(ditaTempDir, adapterName), "model");
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        // if this fails then we are unable to continue parsing
        if (!targetDir.isDirectory()) {
            return "";
        }

        // build a reference map of keys being mapped to the foreign keys that point to them
        Map<ColumnKey, ColumnKey> references = buildReferenceMap(database);

        // first pass to identify tables and parent tables for the schema
        for (int i = 0; i < database.getSchemaCount(); i++) {
            Schema2 schema = database.getSchemaAt(i);

            // skip over the system and system driver schemas
            if ("INFORMATION_SCHEMA".equals(schema.getName()) || "SCHEMA_LOBS".equals(schema.getName())) {
                continue;
            }

            // look up the tables first so we can resolve the parents
            Map<Object, TableMetadata> tableLookup = new HashMap<Object, TableMetadata>();
            for (TableMetadata tableTopic : schema.getTables()) {
                // Tables named _CONFIGURATION are left out only when the schema is enabled. In a
                // schema that is not enabled, every table is kept.
                if (!schema.isEnabled() || !tableTopic.getName().equals("_CONFIGURATION")) {
                    // Tables are keyed by their persistence member when they have one, and by
                    // their info object otherwise. This lets the ancestor walk below match
                    // containers that represent tables.
                    tableLookup.put(tableTopic.getPersistence() == null ? tableTopic.getInfo() : tableTopic.getPersistence(), tableTopic);
                }
            }
            for (TableMetadata tableTopic : schema.getTables()) {
                if (!schema.isEnabled() || !tableTopic.getName().equals("_CONFIGURATION")) {
                    TreeMap<String, TableMetadata> tableTopics = tablesBySchema.get(schema.getName());
                    if (tableTopics == null) {
                        tableTopics = new TreeMap<String, TableMetadata>();
                        tablesBySchema.put(schema.getName(), tableTopics);
                    }
                    tableTopics.put(tableTopic.getName(), tableTopic);

                    // if the table topic has a persistence member then check to see if it appears to be a parent table
                    TableMetadata parentTable = null;
                    MemberContainer persistence = tableTopic.getPersistence();
                    if (persistence == null) {
                        parentTables.put(tableTopic, null);
                    } else {
                        // find the first ancestor that represents a table
                        MemberContainer ancestor = persistence.getParent();
                        // The walk climbs the container parents until one maps to a known table.
                        // If none does, the parent stays null and the topic gets no Parent Table
                        // section.
                        while (ancestor != null && !tableLookup.containsKey(ancestor)) {
                            ancestor = ancestor.getParent();
                        }
                        if (ancestor != null) {
                            parentTable = tableLookup.get(ancestor);
                        }
                        parentTables.put(tableTopic, parentTable);
                    }
                }
            }
        }

        // create the database map
        StringBuilder fileNameSb = new StringBuilder();
        fileNameSb.append("model-").append(toAlphanumericLower(adapterName)).append(".ditamap");
        String mapFileName = fileNameSb.toString();
        output.append(mapFileName);
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(targetDir, mapFileName)), StandardCharsets.UTF_8));) {
            pw.append("<?xml version='1.0' encoding='UTF-8'?>").append(LINE_SEPARATOR);

            // XML DTD header
            pw.append("<!DOCTYPE map PUBLIC '-//IXIA//DTD IXIA DITA Map//EN' '../../system/dtd/ixia/IxiaMap.dtd'>").append(LINE_SEPARATOR);

            // map and title
            openTag(pw, "map", "id", "model_" + toAlphanumericLower(adapterName), "xml:lang", "en-us").append(LINE_SEPARATOR);
            writeElement(pw, "title", title + " Model").append(LINE_SEPARATOR);
            openTag(pw, "topicmeta");
            writeElement(pw, "resourceid", null, "appname", "pdf.output.filename", "id", toAlphanumericLower(adapterName) + "-data-model.pdf");
            closeTag(pw, "topicmeta").append(LINE_SEPARATOR);

            // each table is an entity that references its topic
            for (Map.Entry<String, TreeMap<String, TableMetadata>> schemaKvp : tablesBySchema.entrySet()) {
                for (Map.Entry<String, TableMetadata> tableKvp : schemaKvp.getValue().entrySet()) {
                    // write the topic
                    fileNameSb.setLength(0);
                    fileNameSb.append("model-").append(toAlphanumericLower(adapterName));
                    // append the schema if it differs from the adapter name or there are several schemas
                    if (!adapterName.equalsIgnoreCase(schemaKvp.getKey()) || tablesBySchema.size() > 1) {
                        fileNameSb.append('-').append(toAlphanumericLower(schemaKvp.getKey()));
                    }
                    fileNameSb.append('-').append(toAlphanumericLower(tableKvp.getKey())).append(".xml");
                    String topicName = fileNameSb.toString();
                    // The key is the file name minus its ".xml" suffix, which is four characters
                    // long.
                    writeElement(pw, "topicref", null, "href", topicName, "keys", topicName.substring(0, topicName.length() - 4)).append(LINE_SEPARATOR);
                    output.append('\n').append(topicName);

                    // create the CONCEPT file
                    try (PrintWriter conceptPw = new PrintWriter(
                            new OutputStreamWriter(new FileOutputStream(new File(targetDir, topicName)), StandardCharsets.UTF_8));) {
                        writeConceptFile(conceptPw, references, schemaKvp.getKey(), tablesBySchema.size() > 1, tableKvp.getKey(), tableKvp.getValue(),
                                parentTables.get(tableKvp.getValue()));
                    }
                }
            }

            // close the map
            closeTag(pw, "map");
        }

        return output.toString();
    }

    private static String toAlphanumericLower(String input) {
        char[] output = new char[input.length()];
        int outPos = 0;
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            // Only ASCII letters and digits are kept, with upper case mapped to lower case. For
            // example, "My_Adapter-2" becomes "myadapter2", and a name with none of these
            // characters becomes "". Different names can therefore collide.
            if (ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z') {
                output[outPos++] = ch;
            } else if (ch >= 'A' && ch <= 'Z') {
                output[outPos++] = (char) ('a' + (ch - 'A'));
            }
        }
        return new String(output, 0, outPos);
    }

    /** Writes a DITA complex type (CONCEPT) file for the topic. */
    @SuppressWarnings("boxing")
    private void writeConceptFile(PrintWriter pw, Map<ColumnKey, ColumnKey> references, String schemaName, boolean includeSchemaName, String tableName,
            TableMetadata tableTopic, TableMetadata parentTable) throws IOException {
        String idTitle = toAlphanumericLower(schemaName) + '_' + toAlphanumericLower(tableName);

        // XML DTD header
        pw.append("<?xml version='1.0' encoding='UTF-8'?>").append(LINE_SEPARATOR);
        pw.append("<!DOCTYPE concept PUBLIC '-//IXIA//DTD IXIA DITA Composite//EN' '../../system/dtd/ixia/IxiaDitabase.dtd'>").append(LINE_SEPARATOR);

        // concept and title
        openTag(pw, "concept", "id", "mc_" + idTitle, "xml:lang", "en-us").append(LINE_SEPARATOR);
        if (includeSchemaName) {
            writeElement(pw, "title", schemaName + '.' + tableName).append(LINE_SEPARATOR);
        } else {
            writeElement(pw, "title", tableName).append(LINE_SEPARATOR);
        }

        // a placeholder for metadata
        openTag(pw, "prolog");
        openTag(pw, "metadata");
        emptyTag(pw, "keywords");
        closeTag(pw, "metadata");

        // close the prolog
        closeTag(pw, "prolog").append(LINE_SEPARATOR);
        openTag(pw, "conbody").append(LINE_SEPARATOR);

        // the endpoint information
        if (tableTopic.getInfo() instanceof ColumnFactory) {
            ColumnFactory columnFactory = (ColumnFactory) tableTopic.getInfo();
            if (!TextUtils.isEmpty(columnFactory.getPaths())) {
                // the endpoint section
                openTag(pw, "section").append(LINE_SEPARATOR);
                writeElement(pw, "title", "Endpoint").append(LINE_SEPARATOR);
                openTag(pw, "p");
                openTag(pw, "filepath");
                // Only the last expression in the array supplies the endpoint.
                ExpressionSpec fm = columnFactory.getPaths()[columnFactory.getPaths().length - 1];
                String url = TextUtils.getSegment(fm.getPath().replace("/*}", "}"), 0, '?');
                // A URL that is not absolute (http, https or res) is shown behind a placeholder
                // hostname element.
                if (!url.matches("^(http[s]?:|res:).*")) {
                    writeElement(pw, "varname", LT_ENTITY + "hostname" + GT_ENTITY);
                }
                pw.append(url);
                closeTag(pw, "filepath");
                closeTag(pw, "p").append(LINE_SEPARATOR);
                closeTag(pw, "section").append(LINE_SEPARATOR);

                // write the element path if applicable
                writeElementPath(false, pw, fm);
            }
        }

        // the parent table is the next table up in the hierarchy
        if (parentTable != null) {
            // the parent table section
            openTag(pw, "section").append(LINE_SEPARATOR);
            writeElement(pw, "title", "Parent Table").append(LINE_SEPARATOR);
            openTag(pw, "p");
            if (includeSchemaName) {
                pw.append(parentTable.getDatabase().getName()).append('.');
            }
            pw.append(parentTable.getName());
            closeTag(pw, "p").append(LINE_SEPARATOR);
            closeTag(pw, "section").append(LINE_SEPARATOR);

        }

        // the columns section
        openTag(pw, "section").append(LINE_SEPARATOR);
        writeElement(pw, "title", "Columns").append(LINE_SEPARATOR);

        // description of the table
        openTag(pw, "p");
        // getInfo must be non-null here. The same object was already read for the endpoint check
        // above.
        pw.append("The ").append(tableName).append(' ').append(tableTopic.getInfo().getTableType() == TableType.VIEW ? "view" : "table")
                .append(" contains the following columns. Columns marked with an asterisk comprise the primary key.");
        closeTag(pw, "p").append(LINE_SEPARATOR);

        // a flat list of columns
        List<ColumnMetadata> allColumns = new ArrayList<ColumnMetadata>();
        // The comparator compares lower-cased names only, so two unpositioned columns whose names
        // differ only in case are treated as duplicates. The second one is silently dropped from
        // the table.
        Set<ColumnMetadata> unsorted = new TreeSet<ColumnMetadata>(new Comparator<ColumnMetadata>() {

            public int compareByName(ColumnMetadata arg0, ColumnMetadata arg1) {
                return arg0.getName().toLowerCase().compareTo(arg1.getName().toLowerCase());
            }

            @Override
            public int compare(ColumnMetadata arg0, ColumnMetadata arg1) {
                return compareByName(arg0, arg1);
            }

        });
        List<String[]> rows = new ArrayList<String[]>();
        for (ColumnMetadata columnTopic : tableTopic.getAllColumns()) {
            int pos = columnTopic.getPosition();

            // A position of -1 marks a column with no index. Those columns are listed after the
            // positioned ones, in name order.
            if (pos == -1) {
                unsorted.add(columnTopic);
            } else {
                // The list is padded with nulls up to pos so that set(pos) is in range. For
                // example, positions 2 and 0 give a list of size 3 with a null at index 1.
                while (allColumns.size() <= pos) {
                    allColumns.add(null);
                }
                allColumns.set(pos, columnTopic);
            }
        }

        // sort the columns by the position number
        boolean[] hasValue = {};
        // allColumns can hold null gaps where no column has that position. Those gaps are skipped.
        for (ColumnMetadata columnTopic : allColumns) {
            if (columnTopic == null) {
                continue;
            }
            String[] row = describeColumn(false, references, tableTopic, columnTopic);
            hasValue = markNonEmpty(row, hasValue);
            rows.add(row);
        }

        // add the columns in alphabetical order that don't have an index
        for (ColumnMetadata columnTopic : unsorted) {
            String[] row = describeColumn(false, references, tableTopic, columnTopic);
            hasValue = markNonEmpty(row, hasValue);
            rows.add(row);
        }

        // count the true values to determine number of columns
        int colCount = 0;
        for (boolean b : hasValue) {
            colCount += b ? 1 : 0;
        }

        // write the rows and columns
        openTag(pw, "table", "colsep", 1, "frame", "all", "pgwide", 1, "rowsep", 1, "id", "mt_" + idTitle).append(LINE_SEPARATOR);
        openTag(pw, "tgroup", "cols", colCount).append(LINE_SEPARATOR);
        String[] colWidths = { "2.8*", "1.0*", "3.0*" };
        int colNum = 1;
        for (int i = 0; i < hasValue.length; i++) {
            // colWidths and headNames are indexed by the row cell position i, so a cell kept in
            // the output keeps its own width and heading even when an earlier cell is dropped. If
            // describeColumn ever returns more than three cells, these arrays go out of bounds.
            if (hasValue[i]) {
                writeElement(pw, "colspec", null, "colname", "c" + colNum, "colnum", colNum, "colwidth", colWidths[i]).append(LINE_SEPARATOR);
                colNum += 1;
            }
        }
        openTag(pw, "thead").append(LINE_SEPARATOR);
        openTag(pw, "row").append(LINE_SEPARATOR);
        String[] headNames = { "Column Name", "Data Type", "Notes" };
        for (int i = 0; i < hasValue.length; i++) {
            if (hasValue[i]) {
                writeElement(pw, "entry", headNames[i]).append(LINE_SEPARATOR);
            }
        }
        closeTag(pw, "row").append(LINE_SEPARATOR);
        closeTag(pw, "thead").append(LINE_SEPARATOR);
        openTag(pw, "tbody").append(LINE_SEPARATOR);
        for (String[] row : rows) {
            openTag(pw, "row").append(LINE_SEPARATOR);
            for (int i = 0; i < hasValue.length; i++) {
                if (hasValue[i]) {
                    writeElement(pw, "entry", row[i]).append(LINE_SEPARATOR);
                }
            }
            closeTag(pw, "row").append(LINE_SEPARATOR);
        }
        closeTag(pw, "tbody").append(LINE_SEPARATOR);
        closeTag(pw, "tgroup").append(LINE_SEPARATOR);
        closeTag(pw, "table").append(LINE_SEPARATOR);
        closeTag(pw, "section").append(LINE_SEPARATOR);
        closeTag(pw, "conbody").append(LINE_SEPARATOR);
        closeTag(pw, "concept").append(LINE_SEPARATOR);
    }

    /** Adds the element path as can be used to query the element. For example, $.collections */
    private void writeElementPath(boolean includeTitle, PrintWriter pw, ExpressionSpec fm) throws IOException {
        // Nothing is written when the title is not requested, when the path is empty, or when the
        // path is just "." or "/".
        if (!includeTitle || TextUtils.isEmpty(fm.getPath())) {
            return;
        }
        if (".".equals(fm.getPath()) || "/".equals(fm.getPath())) {
            return;
        }

        // the element section
        openTag(pw, "section").append(LINE_SEPARATOR);
        writeElement(pw, "title", "Element").append(LINE_SEPARATOR);
        openTag(pw, "p");
        openTag(pw, "filepath");
        pw.append('$');
        // The path becomes a dot-separated expression. '/' turns into '.', and a literal '.' is
        // escaped with a backslash. For example, "a/b.c" becomes "$.a.b\.c".
        for (int i = 0; i < fm.getPath().length(); i++) {
            char ch = fm.getPath().charAt(i);
            if (ch == '/') {
                pw.append('.');
            } else if (ch == '.') {
                pw.append("\\.");
            } else {
                pw.append(ch);
            }
        }
        closeTag(pw, "filepath");
        closeTag(pw, "p").append(LINE_SEPARATOR);
        closeTag(pw, "section").append(LINE_SEPARATOR);
    }

    /** Returns a map of References, so that the other side of each reference appears near the column in question. */
    private Map<ColumnKey, ColumnKey> buildReferenceMap(MetaDatabase database) {
        Map<ColumnKey, ColumnKey> references = new HashMap<ColumnKey, ColumnKey>();

        // iterate over the relationships
        DatabaseMetadata qDatabase = database.getSchema();
        // Both loops count down, decrementing before use, so the indexes run from count-1 down to
        // 0. A count of zero skips the loop.
        for (int i = qDatabase.getRelationshipCount(); i > 0;) {
            TableRelationship relationship = qDatabase.getRelationship(--i);

            // map each column of the relationship
            for (int c = relationship.getFromColumnCount(); c > 0;) {
                --c;

                // The map is keyed by the "to" side of each relationship and holds the "from" side
                // as its value. When several relationships point at the same target column, the
                // entry written last wins. Because the loops run backwards, that is the
                // lowest-numbered relationship and column.
                ColumnKey keyA = new ColumnKey(relationship.getToSchema(), relationship.getToTable(), relationship.getToColumn(c), c);
                ColumnKey keyB = new ColumnKey(relationship.getFromSchema(), relationship.getFromTable(), relationship.getFromColumn(c), c);
                references.put(keyA, keyB);
            }
        }

        return references;
    }

    /**
     * Describes the column as the cells of a table row: name, data type and notes.
     *
     * @return the String representation of the column name, datatype information and notes, each possibly blank
     */
    @SuppressWarnings("boxing")
    private String[] describeColumn(boolean includeJsonPath, Map<ColumnKey, ColumnKey> references, TableMetadata tableTopic, ColumnMetadata columnTopic) {
        // build all the columns so we can remove the ones that aren't used (empty string)
        String[] row = new String[3];

        // show the column name with a * after it if it is marked as key
        cellBuilder.setLength(0);
        appendEscaped(cellBuilder, columnTopic.getName(), true);
        // Any position of zero or more gets the asterisk that the table text describes as the
        // primary key marker. Unpositioned columns (-1) get none.
        if (columnTopic.getPosition() >= 0) {
            cellBuilder.append('*');
        }
        row[0] = cellBuilder.toString();

        // set the properties for the data type
        switch (columnTopic.getType()) {
            case Binary:
            case Blob:
            case Char:
            case Clob:
            case LongVarBinary:
            case LongVarChar:
            case NVarChar:
            case VarBinary:
            case VarChar:
            case VarCharIgnoreCase:
                // type with precision
                row[1] = String.format("%s(%d)", columnTopic.getColumnName(), columnTopic.getPrecision());
                break;

            case Decimal:
            case Numeric:
                // type with precision and scale
                row[1] = String.format("%s(%d, %d)", columnTopic.getColumnName(), columnTopic.getPrecision(), columnTopic.getScale());
                break;

            case Time:
            case TimeWithTimeZone:
            case Timestamp:
            case TimestampWithTimeZone:
                // type with scale
                row[1] = String.format("%s(%d)", columnTopic.getColumnName(), columnTopic.getScale());
                break;

            default:
                // the type name only
                row[1] = columnTopic.getColumnName();
                break;
        }

        // if the column is a key then place it in references
        cellBuilder.setLength(0);
        // The index passed here is always 0. It plays no part in equals or hashCode, which compare
        // only the schema.table.column string, so this lookup still matches keys built with any
        // index in buildReferenceMap.
        ColumnKey columnKey = new ColumnKey(tableTopic.getDatabase(), tableTopic, columnTopic, 0);
        ColumnKey referenceKey = references.get(columnKey);
        if (referenceKey != null) {
            String refName = "References: " + referenceKey.tableName + '.' + referenceKey.columnName + '\n';
            appendEscaped(cellBuilder, refName, true);
        }

        // look up any metadata for the table or column
        if (includeJsonPath) {
            String tableColumnMeta = buildJsonPath(tableTopic, columnTopic);
            if (tableColumnMeta != null) {
                appendEscaped(cellBuilder, "JSON Path: " + tableColumnMeta + '\n', true);
            }
        }

        if (!TextUtils.isEmpty(columnTopic.getAlias())) {
            appendEscaped(cellBuilder, columnTopic.getAlias(), false);
        }
        row[2] = cellBuilder.toString();
        return row;
    }

    /**
     * Creates a simple json path for the column that points to where it can be found.
     *
     * @return the json path or null if no path for the field
     */
    private String buildJsonPath(TableMetadata tableTopic, ColumnMetadata columnTopic) {
        StringBuilder result = new StringBuilder();
        if (tableTopic.getMetadata() != null || columnTopic.getMetadata() != null) {
            result.append('$');
            if (tableTopic.getMetadata() != null) {
                // TableTopic may have metadata that lets us know where it comes from
                result.append('.').append(tableTopic.getMetadata().toDisplayString('.'));
            }
            if (columnTopic.isPositional()) {
                result.append(" (array index)");
            } else if (columnTopic.getMetadata() != null) {
                result.append('.').append(columnTopic.getMetadata().toDisplayString('.'));
            }
        }

        // null if there is nothing
        return result.length() == 0 ? null : result.toString();
    }

    @SuppressWarnings("incomplete-switch")
    private void appendEscaped(StringBuilder cellBuilder, String string, boolean wrapWords) {
        if (string == null) {
            return;
        }

        string = string.trim();
        if (TextUtils.isEmpty(string)) {
            return;
        }

        // open a paragraph if the builder ends with a line break
        boolean newParagraph = false;
        // A trailing line break in the builder means the previous appended note ended its line, so
        // the new text opens its own paragraph.
        if (cellBuilder.length() > 0 && cellBuilder.charAt(cellBuilder.length() - 1) == '\n') {
            cellBuilder.append("<p>");
            newParagraph = true;
        }

        // count the characters since the last space or break point
        for (int noWrap = 0, i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);

            switch (ch) {
                case '\r':
                    break;
                // Every line break closes any open paragraph and opens a new one. A string that
                // ends in '\n' would leave an empty paragraph, but trim removes trailing breaks
                // first.
                case '\n':
                    // close the present paragraph tag and open a new one
                    if (newParagraph) {
                        cellBuilder.append("</p>");
                    }
                    cellBuilder.append("\n<p>");
                    newParagraph = true;
                    noWrap = 0;
                    break;
                case ' ':
                    noWrap = 0;
                    cellBuilder.append(' ');
                    break;
                case '_':
                case '-':
                case '.':
                    // place a zero width character to allow a line break here
                    if (wrapWords && i > 0) {
                        cellBuilder.append(ZERO_WIDTH_SPACE);
                        noWrap = 0;
                    }
                    cellBuilder.append(ch);
                    break;
                case '<':
                    cellBuilder.append(LT_ENTITY);
                    break;
                case '>':
                    cellBuilder.append(GT_ENTITY);
                    break;
                case '&':
                    cellBuilder.append(AMP_ENTITY);
                    break;

                default:
                    ++noWrap;
                    // A zero-width space is forced after 21 or more characters without a break.
                    // For example, a 45-character run with no breaks gets two of them. Entity
                    // characters do not count toward this run.
                    if ((noWrap) > 20 && wrapWords) {
                        cellBuilder.append(ZERO_WIDTH_SPACE);
                        noWrap = 0;
                    }
                    cellBuilder.append(ch);
            }
        }

        if (newParagraph) {
            cellBuilder.append("</p>");
        }
    }

    /** Sets true values for cells with properties. */
    private boolean[] markNonEmpty(String[] row, boolean[] hasValue) {
        // grow the flags to the length of the row
        if (hasValue.length < row.length) {
            hasValue = Arrays.copyOf(hasValue, row.length);
        }

        for (int i = 0; i < row.length; i++) {
            if (row[i] != null && !row[i].trim().isEmpty()) {
                hasValue[i] = true;
            }
        }
        return hasValue;
    }

    /**
     * Start an element and push it on the stack.
     *
     * @param writer the output writer
     * @param tagName the tag name to open
     * @param attributes attribute name, value pairs
     * @return the writer for method chaining
     * @throws IOException on IO error
     */
    protected static Appendable openTag(Appendable writer, String tagName, Object... attributes) throws IOException {
        writer.append('<').append(tagName);
        // Attributes come as name/value pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // and each name must be a String. Values are written with toString and are not escaped.
        for (int i = 0; i < attributes.length; i += 2) {
            writer.append(' ').append((String) attributes[i]).append("=\"").append(attributes[i + 1].toString()).append('\"');
        }
        writer.append('>');
        tagStack.push(tagName);
        return writer;
    }

    /**
     * End an element and pop it from the stack.
     *
     * @throws IOException if the tag is not the one last opened, or on IO error
     */
    protected static Appendable closeTag(Appendable writer, String tagName) throws IOException {
        // The tag being closed must be the one most recently opened. Otherwise an
        // XmlStateException is thrown before anything is written. Tags from writeElement and
        // emptyTag are never pushed, so they are not checked here.
        if (!tagName.equals(tagStack.peek())) {
            throw new XmlStateException("Popping " + tagStack.peek() + " but expected " + tagName);
        }
        tagStack.pop();
        writer.append("</").append(tagName).append('>');
        return writer;
    }

    /**
     * Writes an empty element tag-pair with no attributes not pushed on the stack, even if parent or child elements are.
     *
     * @param writer the output writer
     * @param tagName the tag name to write
     * @return the writer for method chaining
     * @throws IOException on IO error
     */
    protected static Appendable emptyTag(Appendable writer, String tagName) throws IOException {
        writeElement(writer, tagName, null);
        return writer;
    }

    /**
     * Writes a text element tag-pair with optional attributes, not pushed on the stack, even if parent or child elements are.
     *
     * @param writer the output writer
     * @param tagName the tag name to write
     * @param value the text value of the element
     * @param attributes attribute name, value pairs
     * @return the writer for method chaining
     * @throws IOException on IO error
     */
    protected static Appendable writeElement(Appendable writer, String tagName, String value, Object... attributes) throws IOException {
        writer.append('<').append(tagName);
        for (int i = 0; i < attributes.length; i += 2) {
            writer.append(' ').append((String) attributes[i]).append("=\"").append(attributes[i + 1].toString()).append('\"');
        }

        // A null or empty value writes a self-closing tag such as <keywords/>. Any other value is
        // written as-is, so it must already be escaped.
        if (value != null && !value.isEmpty()) {
            writer.append('>').append(value).append("</").append(tagName);
        } else {
            writer.append('/');
        }
        writer.append('>');
        return writer;
    }

    /** Used to match a cell's foreign keys to one or more on the primary key side. */
    private static class ColumnKey {
        private final String schemaName, tableName, columnName;
        private final int index;

        private ColumnKey(Schema2 databaseTopic, TableMetadata tableTopic, ColumnMetadata columnTopic, int index) {
            this.schemaName = databaseTopic.getName();
            this.tableName = tableTopic.getName();
            this.columnName = columnTopic.getName();
            this.index = index;
        }

        @Override
        public String toString() {
            return schemaName + '.' + tableName + '.' + columnName;
        }

        @Override
        public boolean equals(Object other) {
            // Equality holds for any object whose toString matches, and hashCode agrees with it.
            // Two keys are equal exactly when their schema, table and column names are equal.
            return other != null && other.toString().equals(toString());
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }
    }

    /** Exceptions for improper XML states, usually caused by inconsistency in using open/close header methods. */
    static class XmlStateException extends IOException {
        private static final long serialVersionUID = 4961327907548679568L;

        public XmlStateException(String message) {
            super(message);
        }
    }

}
