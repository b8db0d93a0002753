/*
 * Shared names for the mapping XML: capitalized constants name elements such as MapDatabase,
 * Schema and Table, while lower-case ones name attributes such as native, rename, default and
 * passthru. NamedMetadataBase implements this interface, so its subclasses use the names
 * unqualified.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

public interface MetaHandler {
    String MAP_DATABASE = "MapDatabase";
    String SCHEMA = "Schema";
    String TABLE = "Table";
    String UNWIND = "Unwind";
    String NORMALIZE = "Normalize";
    String COLUMN = "Column";
    String JSONIFY = "Jsonify";
    String RAW_DATA = "RawData";
    String POSITION = "Position";
    String HIERARCHY = "Hierarchy";

    String RENAME = "rename";

    String PATH = "path";
    String TAIL = "tail";

    String UNPATH = "unpath";
    String INDEX = "index";
    String READ_ONLY = "readOnly";

    String DATA_TYPE = "dataType";
    String LENGTH = "length";
    String CASE = "case";
    String PRECISION = "precision";
    String SCALE = "scale";

    String JSONIFIER = "jsonifier";
    String EXTENT = "extent";

    String NATIVE = "native";

    String KEY = "key";
    String DEFAULT = "default";
    String PASSTHRU = "passthru";
}
