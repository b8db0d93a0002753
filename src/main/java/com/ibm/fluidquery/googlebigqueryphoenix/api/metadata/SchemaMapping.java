/*
 * Holds one Schema element of the mapping: the native schema name, its mapped name, default and
 * passthru flags, and the ordered TableMapping entries read from its Table, Normalize and Unwind
 * children. parse is called from MapDatabase.parse with the reader on the Schema start tag, and
 * write builds the same element from a Schema2, so both use the same attribute names. Names pass
 * through MetaPath escaping on the way out and unescaping on the way in.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeSystem;
import com.ibm.fluidquery.googlebigqueryutil.StringUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class SchemaMapping extends NamedMetadataBase implements Iterable<TableMapping> {
    final String nativeName;
    public final boolean
        isDefault,
        isPassthru;
    /**
     * LinkedList keeps tables in document order, which iteration and collectMappedNames follow.
     */
    private final LinkedList<TableMapping> tables;

    private SchemaMapping(String nativeName, boolean isDefault, boolean isPassthru) {
        this.nativeName = nativeName;
        this.isDefault = isDefault;
        this.isPassthru = isPassthru;
        this.tables = new LinkedList<TableMapping>();
    }

    @Override
    public Iterator<TableMapping> iterator() {
        return tables.iterator();
    }

    /**
     * Adds into the caller's set, so duplicate mapped names across tables collapse to one entry.
     */
    public void collectMappedNames(Set<String> names) {
        for (TableMapping tm : tables) {
            names.add(tm.mappedName);
        }
    }

    static SchemaMapping parse(
        XMLStreamReader reader,
        TypeSystem<?> typeSystem) throws XMLStreamException {
        String nativeName = MetaPath.unescape(reader.getAttributeValue(null, NATIVE));
        SchemaMapping sm = new SchemaMapping(
            nativeName,
            StringUtils.isTrueValue(reader.getAttributeValue(null, DEFAULT)),
            StringUtils.isTrueValue(reader.getAttributeValue(null, PASSTHRU)));
        sm.mappedName = MetaPath.unescape(reader.getAttributeValue(null, RENAME));
        final String name = reader.getLocalName();
        int eventType = reader.next();
        // The end tag is matched by name, so end tags of nested children do not stop the loop
        // early.
        while (eventType != XMLStreamReader.END_ELEMENT || !reader.getLocalName().equals(name)) {
            if (isStartElementNamedAny(reader, TABLE, NORMALIZE, UNWIND)) {
                TableMapping tm = TableMapping.read(reader, typeSystem);
                sm.tables.add(tm);
            }
            eventType = reader.next();
        }
        return sm;
    }

    static void write(Schema2 schema, TypeSystem<?> typeSystem, MetaDatabaseWriter writer) throws
        XMLStreamException {
        writer.writeStartElement(MetaHandler.SCHEMA);
        // The native name comes from the schema's catalog and the mapped name from the schema
        // itself; parse reads them back as native and rename.
        writer.writeAttribute(MetaHandler.NATIVE, MetaPath.escape(schema.catalog.name));
        writer.writeAttribute(MetaHandler.RENAME, MetaPath.escape(schema.name));
        // Default and passthru are written only when true, so a false flag appears as an absent
        // attribute.
        if (schema.enabled) {
            writer.writeBooleanAttribute(MetaHandler.DEFAULT, true);
        }
        if (schema.stale) {
            writer.writeBooleanAttribute(MetaHandler.PASSTHRU, true);
        }
        int cTables = schema.getTableCount();
        for (int where = 0; where < cTables; ++where) {
            TableMetadata table = schema.getTable(where);
            // Tables in NestedMode.NATIVE get no entry in the mapping.
            if (table.getOptions() != NestedMode.NATIVE) {
                TableMapping.write(table, typeSystem, writer);
            }
        }
        writer.writeEndElement();
    }


    @Override
    public String toString() {
        // Example output: [package=sales][mapped=SALES][default=true].
        StringBuilder sb = new StringBuilder();
        sb.append("[package=");
        MetaPath.appendEscaped(sb, this.nativeName, true);
        sb.append("][mapped=");
        MetaPath.appendEscaped(sb, this.mappedName, true);
        if (this.isDefault) {
            sb.append("][default=true");
        }

        if (this.isPassthru) {
            sb.append("][native=true");
        }

        sb.append(']');
        return sb.toString();
    }
}
