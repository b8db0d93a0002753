/*
 * Describes one mapped column: its path, the name it is mapped to, its type index, size, scale,
 * key position and a bit set for its storage kind. read() builds one from an XML element, whose
 * local name sets the flag bits and whose dataType attribute chooses which size attributes apply.
 * write() produces the same element and attributes from column metadata and leaves out the tail,
 * rename and scale values that read() can rebuild, so the two must change together.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeSystem;

public class ColumnMeta extends NamedMetadataBase {
    /**
     * Null for columns made with the public constructor; toString() then prints "null".
     */
    MetaPath path;
    private int dataType;
    private int size;
    /**
     * Bits 0x8000 (Jsonify) and 0x4000 (RawData) share the 0xc000 field; 0x10000 marks positional
     * and 0x1000 hierarchy.
     */
    private int flags = 0;
    private short scale;
    /**
     * Zero-based key position; -1 means the column is not a key.
     */
    private short keyIndex = -1;

    private ColumnMeta(MetaPath path) { this.path = path; }
    public ColumnMeta(int dataType) { this.path = null; this.dataType = dataType; }

    public int getDataType() { return this.dataType; }
    public int getSize() { return this.size; }
    public int getScale() { return this.scale; }
    public int getKeyIndex() { return this.keyIndex; }
    /**
     * Masks both storage bits, so a value with both set is neither jsonified nor raw.
     */
    public boolean isJsonified() { return (flags & 0xc000) == 32768; }
    public boolean isRawData() { return (flags & 0xc000) == 16384; }
    public boolean isPositional() { return (flags & 0x10000) != 0; }
    public boolean isHierarchy() { return (flags & 0x1000) != 0; }
    public int getFlags() { return this.flags; }

    /**
     * For example, clearFlags(0x1000) drops only the hierarchy bit and leaves positional set.
     */
    public void clearFlags(int fl) { flags &= ~fl; }

    // ------------------------------------------------------------------------
    // parsing metadata
    static ColumnMeta read(XMLStreamReader xsr, TypeSystem<?> universe, String prefix) {
        String rename = xsr.getAttributeValue(null, "rename");
        String path = xsr.getAttributeValue(null, "path");
        if (path == null) {
            String tail = xsr.getAttributeValue(null, "tail");
            // Used when the element gives a tail relative to the prefix in place of a full path,
            // the form write() emits when the path starts with the prefix.
            path = prefix + tail;
        }
        if (rename == null)
            rename = path.substring(0, path.length() - 2).toUpperCase();

        MetaPath mp = MetaPath.fromString(path);
        ColumnMeta col = new ColumnMeta(mp);
        col.mappedName = MetaPath.unescape(rename);

        ColumnMetadata typeInfo;
        typeInfo = universe.findTypeByUpperName(xsr.getAttributeValue(null, "dataType"));
        col.dataType = typeInfo.getColumnIndex();

        // The attribute is one-based; absent or 0 leaves keyIndex at -1, and key="3" gives 2.
        int key = readInt(xsr, "key");
        if (key > 0)
            col.keyIndex = (short)(key - 1);

        // The type's display width chooses the attributes: 1 reads precision and scale, 2 reads
        // length plus a flag stored in scale, and any other value takes precision and scale from
        // the type.
        switch (typeInfo.getDisplayWidth()) {
            case 1:
                col.size = readInt(xsr, "precision");
                col.scale = readShort(xsr, "scale");
                break;
            case 2:
                col.size = readInt(xsr, "length");

                // -1 marks "not yet found": a case attribute wins ("true" gives 1), then a scale
                // attribute, then the type's default.
                short metaFlags = -1;
                String val2 = xsr.getAttributeValue(null, "case");
                if (val2 != null)
                    metaFlags = "true".equals(val2) ? (short)1 : (short)0;
                if (metaFlags == -1) {
                    String val3 = xsr.getAttributeValue(null, "scale");
                    if (val3 != null)
                        metaFlags = Short.parseShort(val3);
                }
                if (metaFlags == -1)
                    metaFlags = (typeInfo.isVisible() && Boolean.TRUE.equals(typeInfo.getMetaFlag())) ? (short)1 : (short)0;

                col.scale = metaFlags;
                break;
            default:
                col.size = universe.getTypeById(col.dataType).getPrecision();
                col.scale = (short)universe.getTypeById(col.dataType).getScale();
                break;
        }

        // set the flags
        col.flags |= xsr.getLocalName().equals("Jsonify") ? 32768 : 0;
        col.flags |= xsr.getLocalName().equals("RawData") ? 16384 : 0;
        col.flags |= xsr.getLocalName().equals("Position") ? 65536 : 0;
        // 69632 is 0x11000, which sets both the positional and the hierarchy bits, so a Hierarchy
        // element reports true for isPositional() and isHierarchy().
        col.flags |= xsr.getLocalName().equals("Hierarchy") ? 69632 : 0;

        return col;
    }
    /**
     * Absent or empty gives 0; text that is not a number throws NumberFormatException.
     */
    private static int readInt(XMLStreamReader xsr, String attrName) {
        String text = xsr.getAttributeValue(null, attrName);
        return ((text != null) && (text.length() != 0))
                ? Integer.parseInt(text)
                : 0;
    }
    private static short readShort(XMLStreamReader xsr, String attrName) {
        String text = xsr.getAttributeValue(null, attrName);
        return ((text != null) && (text.length() != 0))
                ? Short.parseShort(text)
                : 0;
    }
    /**
     * Only the exact text "true" gives true; absent or any other text gives false.
     */
    private static boolean readBoolean(XMLStreamReader xsr, String attrName) {
        String text = xsr.getAttributeValue(null, attrName);
        return "true".equals(text);
    }

    static void write(com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata column,
                      TypeSystem<?> universe,
                      MetaDatabaseWriter writer,
                      String prefix) throws XMLStreamException {
        // The element name records the storage kind that read() turns back into flag bits.
        if (column.isVarChar())
            writer.writeEmptyElement("Jsonify");
        else if (column.isBinary())
            writer.writeEmptyElement("RawData");
        else if (column.isPositional())
            writer.writeEmptyElement(column.isExternalId() ? HIERARCHY : POSITION);
        else
            writer.writeEmptyElement("Column");

        String name = MetaPath.escape(column.name);
        String path = column.path.toPlainString();
        if ((prefix != null) && path.startsWith(prefix)) {
            String tail = path.substring(prefix.length());
            writer.writeAttribute("tail", tail);
        } else {
            writer.writeAttribute("path", path);
        }
        if (!path.toUpperCase().equals(name + "/*"))
            writer.writeAttribute("rename", name);
        if (column.getPosition() >= 0)
            writer.writeIntAttribute("key", column.getPosition() + 1);

        ColumnMetadata ti = universe.getTypeById(column.getTypeCode());
        writer.writeAttribute("dataType", ti.getColumnLabel());
        // Mirrors read(): width 1 writes precision and any non-zero scale; width 2 writes length
        // plus case or scale; other widths write nothing, and read() takes the values from the
        // type.
        switch (ti.getDisplayWidth()) {
            case 1:
                writer.writeIntAttribute("precision", column.getPrecision());
                if (column.getScale() != 0)
                    writer.writeIntAttribute("scale", column.getScale());
                break;
            case 2:
                writer.writeIntAttribute("length", column.getNativeWidth());
                if (ti.isVisible()) {
                    // case is written only when it differs from the sensitivity reported for the
                    // type's table, which read() falls back to.
                    if (column.getSourceTable().getConnection().getTable(ti.getColumnLabel()).isCaseSensitive() != column.isCaseSensitive())
                        writer.writeAttribute("case", Boolean.toString(column.isCaseSensitive()));
                } else {
                    if (column.getScale() != 0)
                    writer.writeIntAttribute("scale", column.getScale());
                }
        }

    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("[path=").append(String.valueOf(path))
                .append("][mapped=");
        MetaPath.appendEscapedTo(result, String.valueOf(mappedName), true);
        result.append(']');
        if (keyIndex >= 0)
            result.append("[key=").append(keyIndex).append(']');
        // Type, size and scale are printed only for a non-negative type index.
        if (dataType >= 0)
            result.append("[type=").append(dataType)
                    .append("][size=").append(size)
                    .append("][scale=").append(scale)
                    .append(']');
        if (isJsonified())
            result.append("[JSONIFIED]");
        if (isRawData())
            result.append("[RAWDATA]");
        if (isPositional())
            result.append(isHierarchy() ? "[HIERARCHY]" : "[POSITION]");

        return result.toString();
    }
}
