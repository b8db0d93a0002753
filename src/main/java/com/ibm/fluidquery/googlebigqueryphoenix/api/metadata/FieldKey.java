package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.HashMap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RandomSource;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.Base64Codec;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

/**
 * Base of named metadata items with shared XML names and reading helpers.
 */
public abstract class FieldKey {

	/**
	 * Item name.
	 */
	protected String name;

	/**
	 * File extension for cloud configuration files.
	 */
	public static final String CONFIG_EXTENSION = ".config";
	/**
	 * File extension for cloud metadata mapping files.
	 */
	public static final String MAP_EXTENSION = ".map";
	/**
	 * File extension for native metadata files.
	 */
	public static final String NATIVE_EXTENSION = ".native";
	/**
	 * File extension for SQL scripts.
	 */
	public static final String SCRIPT_EXTENSION = ".script";

	// root element names
	public static final String DATABASE = "Database";
	public static final String SCHEMA2 = "Schema";
	public static final String USE_SCHEMA = "UseSchema";
	public static final String CONFIG_OPTIONS = "ConfigOptions";
	public static final String SESSION_OPTIONS = "SessionOptions";
	public static final String USER = "User";

	public static final String PROPERTY = "Property";

	// common attribute names
	public static final String DEFAULT_SCHEMA = "defaultSchema";
	public static final String TYPE = "type";
	public static final String MODE = "mode";

	// mapping metadata file
	public static final String MAPPING = "Mapping";
	public static final String MAP = "Map";
	public static final String TABLE2 = "Table";
	public static final String COLUMN2 = "Column";
	public static final String RELATIONSHIP = "Relationship";
	public static final String EXPORTED_KEYS = "ExportedKeys";
	public static final String IMPORTED_KEYS = "ImportedKeys";
	public static final String EXPORTED_KEY = "ExportedKey";
	public static final String IMPORTED_KEY = "ImportedKey";

	public static final String SCHEMA_LOWER = "schema";
	public static final String NATIVE2 = "Native";
	public static final String PACKAGE = "Package";
	public static final String PACKAGES = "Packages";
	public static final String OBJECT = "Object";
	public static final String FIELD = "Field";
	public static final String FIELDS = "Fields";
	public static final String MEMBERS = "Members";
	public static final String PARENTS = "Parents";
	public static final String PARENT = "Parent";
	public static final String PRIMARY_TABLE_NAME = "PrimaryTableName";
	public static final String CHILDREN = "Children";
	public static final String CHILD = "Child";
	public static final String OPTIONS = "Options";
	public static final String OPTION = "Option";
	public static final String OPTION_SET_TAG = "OptionSet";
	public static final String KEY_PART = "KeyPart";

	// universal field attributes and element names
	public static final String CAN_QUERY = "canQuery";
	public static final String CAN_INSERT = "canInsert";
	public static final String CAN_UPDATE = "canUpdate";
	public static final String CAN_DELETE = "canDelete";
	public static final String CAN_QUERY_DELETED = "canQueryDeleted";
	public static final String OPTIMIZE_IN = "optimizeIN";
	public static final String MUST_REPLACE = "mustReplace";
	public static final String DATA_PAGE = "dataPage";
	public static final String NAME = "name";
	public static final String NATIVE_TYPE = "nativeType";
	public static final String NORMALIZATION_TYPE = "normalizationType";
	public static final String ARRAY_SIZE = "arraySize";
	public static final String SEND_IF_EMPTY = "sendIfEmpty";
	public static final String LOWER = "lower";
	public static final String UPPER = "upper";
	public static final String ARRAYS = "arrays";
	public static final String OBJECTS = "objects";
	public static final String NATIVE_TYPE_NAME = "nativeTypeName";
	public static final String NULLABLE = "nullable";
	public static final String FILTERABLE = "filterable";
	public static final String AGGREGATABLE = "aggregatable";
	public static final String GROUPABLE = "groupable";
	public static final String UNIQUE = "unique";
	public static final String UPDATEABLE = "updateable";
	public static final String CREATEABLE = "createable";
	public static final String GENERATED = "generated";
	public static final String COMPUTED = "computed";
	public static final String ECHOED = "echoed";
	public static final String LENGTH2 = "length";
	public static final String CASE_SENSITIVE = "caseSensitive";
	public static final String PRECISION2 = "precision";
	public static final String SCALE2 = "scale";
	public static final String REF_ID = "refid";
	public static final String ROW_ID = "rowid";
	public static final String PRIMARY_KEY_ORDINAL = "primaryKeyOrdinal";
	public static final String ID = "id";
	public static final String EXTERNAL_ID = "externalId";

	public static final String PARENT_COMPLEX = "parentComplex";
	public static final String PARENT_OBJECT = "parentObject";
	public static final String PARENT_PACKAGE = "parentPackage";
	public static final String PARENT_FIELD = "parentField";
	public static final String CHILD_COMPLEX = "childComplex";
	public static final String CHILD_OBJECT = "childObject";
	public static final String CHILD_PACKAGE = "childPackage";
	public static final String CHILD_FIELD = "childField";
	public static final String CASCADE_DELETE = "cascadeDelete";
	public static final String PARENT_TAG = "parent";
	public static final String CHILD_TAG = "child";
	public static final String PATH2 = "path";
	public static final String CHILD_KEY_PATH = "childKeyPath";
	public static final String PARENT_KEY_PATH = "parentKeyPath";

	public static final String KEY_PARTS = "keyParts";
	public static final String OPTION_SET = "optionSet";
	public static final String DEFAULT_VALUE = "defaultValue";
	public static final String LABEL = "label";
	public static final String REMARK = "remark";
	public static final String IS_DEFAULT = "isDefault";
	public static final String TABLE_TYPE = "tableType";
	public static final String OBJECT_NAME = "objectName";
	public static final String FIELD_NAME = "fieldName";
	public static final String SQL_TYPE = "sqlType";
	public static final String PRIMARY_KEY = "primaryKey";
	public static final String FOREIGN_KEY = "foreignKey";
	public static final String FK_SCHEMA = "fkSchema";
	public static final String PK_SCHEMA = "pkSchema";
	public static final String FK_TABLE = "fkTable";
	public static final String PK_TABLE = "pkTable";
	public static final String FK_COLUMN = "fkColumn";
	public static final String PK_COLUMN = "pkColumn";
	public static final String CAN_NAVIGATE = "canNavigate";
	public static final String PARENT_TO_CHILD = "parentToChild";
	public static final String CHILD_TO_PARENT = "childToParent";
	public static final String VERSION = "version";
	public static final String MIGRATION_VERSION = "migrationVersion";
	public static final String NATIVE_VERSION = "nativeVersion";
	public static final String NATIVE_TIMESTAMP = "nativeTimestamp";
	public static final String VALUE = "value";
	public static final String URL_FORMATTING = "urlFormatting";
	public static final String URL_DEFAULT_VALUE = "urlDefaultValue";
	public static final String POST_PARAMETER = "postParameter";
	public static final String QUERY_PARAMETER = "queryParameter";

	/**
	 * Single-bit masks meant to be OR-combined into one int of option flags.
	 */
	protected static final int //
	OPTION_FLAG_1 = 0x00000001, //
			OPTION_FLAG_2 = 0x00000002, //
			OPTION_FLAG_3 = 0x00000004, //
			OPTION_FLAG_4 = 0x00000008, //
			OPTION_FLAG_5 = 0x00000010, //
			OPTION_FLAG_6 = 0x00000020, //
			OPTION_FLAG_7 = 0x00000040, //
			OPTION_FLAG_8 = 0x00000080, //
			OPTION_FLAG_9 = 0x00000100, //
			OPTION_FLAG_10 = 0x00000200, //
			OPTION_FLAG_11 = 0x00000400;

	/**
	 * Single-bit masks for the attribute flags in an int. Bit 0x01000000 is skipped, so
	 * ATTR_FLAG_25 is 0x02000000, not the next power of two after ATTR_FLAG_24.
	 */
	protected static final int //
	ATTR_FLAG_1 = 0x00000001, //
			ATTR_FLAG_2 = 0x00000002, //
			ATTR_FLAG_3 = 0x00000004, //
			ATTR_FLAG_4 = 0x00000008, //
			ATTR_FLAG_5 = 0x00000010, //
			ATTR_FLAG_6 = 0x00000020, //
			ATTR_FLAG_7 = 0x00000040, //
			ATTR_FLAG_8 = 0x00000080, //
			ATTR_FLAG_9 = 0x00000100, //
			ATTR_FLAG_10 = 0x00000200, //
			ATTR_FLAG_11 = 0x00000400, //
			ATTR_FLAG_12 = 0x00000800, //
			ATTR_FLAG_13 = 0x00001000, //
			ATTR_FLAG_14 = 0x00002000, //
			ATTR_RAW_DATA = 0x00004000, //
			ATTR_JSONIFY = 0x00008000, //
			ATTR_POSITIONAL = 0x00010000, //
			ATTR_INHERITED = 0x00020000, //
			ATTR_FLAG_19 = 0x00040000, //
			ATTR_ADDED = 0x00080000, //
			ATTR_FLAG_21 = 0x00100000, //
			ATTR_FLAG_22 = 0x00200000, //
			ATTR_FLAG_23 = 0x00400000, //
			ATTR_FLAG_24 = 0x00800000, //
			ATTR_FLAG_25 = 0x02000000, //
			ATTR_FLAG_26 = 0x04000000, //
			ATTR_FLAG_27 = 0x08000000, //
			ATTR_FLAG_28 = 0x10000000, //
			ATTR_FLAG_29 = 0x20000000;

	// XML namespaces
	public static final String NATIVE_NAMESPACE = "http://vendor.example/cloud/native";
	public static final String MAP_NAMESPACE = "http://vendor.example/cloud/map";
	public static final String CONFIG_NAMESPACE = "http://vendor.example/cloud/config";
	public static final String SCRIPT_NAMESPACE = "http://vendor.example/cloud/script";

	public static final String SCHEMA_VIEW = "SchemaView";

	public static final int FORMAT_VERSION = 2;

	public static final String MAPPED_SCHEMA = "MappedSchema";
	public static final String META_PATH = "metaPath";

	public static final String NORMALIZER = "normalizer";

	public static final String REFRESH_MAP_NEW_KEY = "REFRESH_MAP_NEW";

	/**
	 * Delimiter start character for generated names.
	 */
	public static final char LEFT_MARKER = '\u00ab';

	/**
	 * Delimiter end character for generated names.
	 */
	public static final char RIGHT_MARKER = '\u00bb';

	/**
	 * The generated name has this shape: LEFT_MARKER, sigil, four random characters, RIGHT_MARKER.
	 * That makes 7 chars, which isGeneratedName checks.
	 */
	private static final int GENERATED_NAME_LENGTH = 7;

	/**
	 * Gets item name.
	 * 
	 * @return item name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the name shown for the item in messages and logs.
	 * 
	 * @return item name
	 */
	public String getDisplayName() {
		return name;
	}

	/**
	 * Sets item name.
	 * 
	 * @param name
	 *            name to set
	 */
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * Copies the name from a specified source object into the current one.
	 * 
	 * @param source
	 *            source object to copy the name from
	 */
	protected void copyNameFrom(final FieldKey source) {
		this.name = source.name;
	}

	protected static boolean readBooleanAttribute(final XMLStreamReader reader, final String namespace, final String name,
			final boolean defaultValue) {
		final String text = reader.getAttributeValue(namespace, name);
		// Any text other than a case-insensitive "true" yields false rather than an error.
		return text == null ? defaultValue : Boolean.parseBoolean(text);
	}

	/**
	 * Reads an integer value from an attribute.
	 * 
	 * @param reader
	 *            source XML reader
	 * @param namespace
	 *            attribute namespace
	 * @param name
	 *            attribute name
	 * @param defaultValue
	 *            default value
	 * @return integer value of the attribute or the default value if the
	 *         attribute is not specified
	 */
	public static int readIntAttribute(final XMLStreamReader reader, final String namespace, final String name,
			final int defaultValue) {
		final String text = reader.getAttributeValue(namespace, name);
		// A non-numeric value throws NumberFormatException. Only an absent attribute falls back to
		// the default.
		return text == null ? defaultValue : Integer.parseInt(text);
	}

	/**
	 * Requires that the current event is a start element with the given name.
	 * No namespace is specified.
	 * 
	 * @param reader
	 *            source XML reader
	 * @param name
	 *            element name
	 * @throws XMLStreamException
	 *             when the current name is not what was expected
	 */
	protected static void requireElement(final XMLStreamReader reader, final String name) throws XMLStreamException {
		reader.require(XMLStreamConstants.START_ELEMENT, null, name);
	}

	/**
	 * Assigns a generated unique name to a source item if the name is empty. It
	 * is only assigned when the assigned string is not matched in the source
	 * map. The item is then registered in the map.
	 * 
	 * @param item
	 *            item to assign a name to
	 * @param existingItems
	 *            items for which new names would not be duplicated
	 */
	protected static final void assignName(final MetaItem item, final HashMap<String, MetaItem> existingItems) {
		// Only an empty name gets a generated one. The item is registered in the map either way,
		// and this overwrites any entry already under the same name.
		if (item.name.isEmpty()) {
			final char sigil;
			final char[] value = new char[GENERATED_NAME_LENGTH];
			value[0] = LEFT_MARKER;
			value[GENERATED_NAME_LENGTH - 1] = RIGHT_MARKER;
			if (item.isAggregate()) {
				// An aggregate's sigil is the symbol of the SqlType matching its complex kind. The
				// cast assumes every aggregate item is a ComplexField.
				sigil = SqlType.values()[((ComplexField) item).kind.getValueOrdinal()].getSymbol();
			} else {
				// random base-36 digit (0-9, a-z)
				final int digit = RandomSource.nextSecureIntInRange(0, 35);
				sigil = (char) ((digit < 10 ? '0' : 'a' - 10) + digit);
			}
			value[1] = sigil;
			String name;
			do {
				// Only indices 2..5 are refilled on each try. The markers and the sigil stay
				// fixed. With a null map the first draw is accepted.
				name = new String(Base64Codec.fillRandom(value, 2, 6));
			} while (existingItems != null && existingItems.containsKey(name));
			item.name = name;
		}
		if (existingItems != null) {
			existingItems.put(item.name, item);
		}
	}

	/**
	 * Returns a flag indicating whether the given name is a generated unique
	 * name.
	 * 
	 * @param name
	 *            name to test
	 * @return {@code true} if the given name is generated, {@code false}
	 *         otherwise
	 */
	public static boolean isGeneratedName(final String name) {
		// This matches any 7-char string with the two marker characters at its ends, including
		// names that were not generated here.
		return name.length() == GENERATED_NAME_LENGTH && name.charAt(0) == LEFT_MARKER
				&& name.charAt(GENERATED_NAME_LENGTH - 1) == RIGHT_MARKER;
	}
}
