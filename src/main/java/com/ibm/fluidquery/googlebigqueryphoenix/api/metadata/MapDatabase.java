/*
 * Reads and writes the MapDatabase XML element, which holds the name-mapping settings and one
 * Schema child per mapped schema. parse builds an instance from a reader positioned on the start
 * tag, copies the nativeTimestamp attribute into the MetaDatabase, and collects SchemaMapping
 * children keyed by native name; skipMapDatabase does the same timestamp step but discards the
 * content. write goes the other way, taking settings from ConnectionProperties2 and the timestamp
 * from the schema metadata's catalog, with the same attribute names parse looks for.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeSystem;
import com.ibm.fluidquery.googlebigqueryutil.StringUtils;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class encapsulates the MapDatabase element of a project.
 * It can be used as a DOM-style model of the section.
 */
public class MapDatabase extends NamedMetadataBase {
    /**
     * Keyed by native schema name; a later Schema element with the same native name replaces the
     * earlier one.
     */
    private final Map<String, SchemaMapping> schemas = new HashMap<String, SchemaMapping>();
    private boolean uppercaseIdentifiers;
    private boolean useIntegrationNames;
    private boolean mapSystemColumnNames;
    /**
     * Index into ConnectionProperties.SPECIAL_CHAR_CHOICES, the same array write uses to turn the
     * index back into text.
     */
    private int specialCharBehavior;
    private String keywordConflictSuffix;
    private int counter;

    private MapDatabase() {
    }

    /**
     * Retrieves the schema mapping for the given native schema name.
     */
    public SchemaMapping getSchema(String databaseName) {
        return this.schemas.get(databaseName);
    }

    /**
     * Indicates whether to use uppercase identifiers.
     */
    public boolean isUppercaseIdentifiers() {
        return this.uppercaseIdentifiers;
    }

    /**
     * Indicates whether integration names are used.
     */
    public boolean isUseIntegrationNames() {
        return this.useIntegrationNames;
    }

    /**
     * Indicates whether to map system column names.
     */
    public boolean isMapSystemColumnNames() {
        return this.mapSystemColumnNames;
    }

    /**
     * Indicates how names are to be mapped.
     *
     * @return an index into the special character behavior names
     */
    public int getSpecialCharBehavior() {
        return this.specialCharBehavior;
    }

    /**
     * Returns a designated suffix to attach to conflicting names.
     */
    public String getKeywordConflictSuffix() {
        return this.keywordConflictSuffix;
    }

    /**
     * Check whether a mapped name has been used by this connection
     * map.
     */
    public boolean hasMappedName(String mappedName) {
        // Linear scan over every schema mapping; only schema-level mapped names are checked, not
        // those of their tables.
        for (SchemaMapping sm : this.schemas.values())
            if (sm.mappedName.equals(mappedName))
                return true;
        return false;
    }

    /**
     * Returns the mapped name of the schema marked as default, or null
     * if there is none.
     */
    public String getDefaultSchemaName() {
        // HashMap order is unspecified, so if more than one schema is marked default, which one is
        // returned is not fixed.
        for (SchemaMapping sm : this.schemas.values()) {
            if (sm.isDefault) {
                return sm.mappedName;
            }
        }
        return null;
    }

    /**
     * Expects the reader on the MapDatabase start tag and leaves it on the matching end tag.
     */
    public static MapDatabase parse(XMLStreamReader reader, MetaDatabase meta) throws XMLStreamException {
        MapDatabase mdb = new MapDatabase();
        readNativeTimestamp(reader, meta);
        // Attribute names are the setting names in lower case, e.g. uppercaseidentifiers, matching
        // what write emits.
        mdb.uppercaseIdentifiers = StringUtils.isTrueValue(reader.getAttributeValue(null, "UppercaseIdentifiers".toLowerCase()));
        mdb.useIntegrationNames = StringUtils.isTrueValue(reader.getAttributeValue(null, "UseIntegrationNames".toLowerCase()));
        mdb.mapSystemColumnNames = StringUtils.isTrueValue(reader.getAttributeValue(null, "MapSystemColumnNames".toLowerCase()));
        mdb.keywordConflictSuffix = reader.getAttributeValue(null, "KeywordConflictSuffix".toLowerCase());

        String keyword = reader.getAttributeValue(null, "SpecialCharBehavior".toLowerCase());
        // A keyword not among the choices yields a negative index, which triggers the fallback
        // below.
        int mode = TextUtils.indexOf(ConnectionProperties.SPECIAL_CHAR_CHOICES, keyword);
        if (mode < 0) {
            // Falls back to the SpecialCharBehavior value from the adapter's settings definition,
            // or to index 1 when the adapter has none.
            ConnectionProperties options = MetaDatabase.findSettingsDef(meta.adapter.getName());
            if (options == null)
                mode = 1;
            else
                mode = (Short) (options.getRegistry().getEntry("SpecialCharBehavior").getValue());
        }
        mdb.specialCharBehavior = mode;

        // The element's own name is remembered so the loop stops only at its matching end tag, not
        // at the end tags of nested elements.
        final String name = reader.getLocalName();
        int eventType = reader.next();
        while (eventType != XMLStreamReader.END_ELEMENT || !reader.getLocalName().equals(name)) {
            if (isStartElementNamed(reader, SCHEMA)) {
                SchemaMapping sm = SchemaMapping.parse(reader, meta.adapter.getTypeSystem());
                // Schema children are keyed by native name, so getSchema looks them up by the
                // native name rather than the mapped one.
                mdb.schemas.put(sm.nativeName, sm);
            }
            eventType = reader.next();
        }
        return mdb;
    }

    /**
     * Keeps the timestamp side effect of parse while discarding every setting and schema mapping.
     */
    public static void skipMapDatabase(XMLStreamReader reader, MetaDatabase meta) throws XMLStreamException {
        readNativeTimestamp(reader, meta);
        final String name = reader.getLocalName();
        int eventType = reader.next();
        while (eventType != XMLStreamReader.END_ELEMENT || !reader.getLocalName().equals(name)) {
            eventType = reader.next();
        }
    }

    /**
     * An absent or empty attribute leaves the MetaDatabase untouched; otherwise the value becomes
     * the schema name and, if schema metadata exists, its catalog, which write later reads back.
     */
    private static void readNativeTimestamp(XMLStreamReader reader, MetaDatabase metaDatabase) {
        final String nativeTimestamp = reader.getAttributeValue(null, "nativeTimestamp");
        if (!TextUtils.isEmpty(nativeTimestamp)) {
            DatabaseMetadata dbs = metaDatabase.getSchema();
            metaDatabase.setSchemaName(nativeTimestamp);
            if (dbs != null) {
                dbs.setCatalog(nativeTimestamp);
            }
        }
    }

    /**
     * Writes settings from the options rather than from a parsed instance; the SpecialCharBehavior
     * integer must be a valid index into SPECIAL_CHAR_CHOICES or the array lookup below throws.
     */
    public static void write(MetaDatabase meta, MetaDatabaseWriter writer, ConnectionProperties2 options) throws XMLStreamException {
        writer.writeStartElement(MAP_DATABASE);

        boolean uppercaseIdentifiers = options.isTrue("UppercaseIdentifiers");
        boolean useIntegrationNames = options.isTrue("UseIntegrationNames");
        boolean mapSystemColumnNames = options.isTrue("MapSystemColumnNames");
        int specialCharBehavior = options.getInteger("SpecialCharBehavior");
        String keywordConflictSuffix = options.getString("KeywordConflictSuffix");
        writer.writeBooleanAttribute("UppercaseIdentifiers".toLowerCase(), uppercaseIdentifiers);
        writer.writeBooleanAttribute("UseIntegrationNames".toLowerCase(), useIntegrationNames);
        writer.writeBooleanAttribute("MapSystemColumnNames".toLowerCase(), mapSystemColumnNames);
        writer.writeAttribute(
            "SpecialCharBehavior".toLowerCase(),
            ConnectionProperties.SPECIAL_CHAR_CHOICES[specialCharBehavior]);
        // An empty suffix is left out entirely, so parse then finds no KeywordConflictSuffix
        // attribute.
        if (!TextUtils.isEmpty(keywordConflictSuffix)) {
            writer.writeAttribute("KeywordConflictSuffix".toLowerCase(), keywordConflictSuffix);
        }

        if (meta.getSchema() != null) {
            String nativeTimestamp = meta.getSchema().getCatalog();
            if (!TextUtils.isEmpty(nativeTimestamp)) {
                writer.writeAttribute("nativeTimestamp", nativeTimestamp);
            }
        }

        // Schema children are written only when schema metadata exists and the adapter supports
        // MapDatabase; otherwise the element carries just its attributes.
        if (meta.getSchema() != null && meta.getAdapter().supportsMapDatabase()) {
            TypeSystem<?> typeSystem = meta.getAdapter().getTypeSystem();
            int cSchemas = meta.getSchemaCount();
            for (int where = 0; where < cSchemas; ++where) {
                Schema2 sc = meta.getSchemaAt(where);
                SchemaMapping.write(sc, typeSystem, writer);
            }
        }
        writer.writeEndElement();
    }
}
