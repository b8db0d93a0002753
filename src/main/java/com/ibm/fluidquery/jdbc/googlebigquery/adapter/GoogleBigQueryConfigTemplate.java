/*
 * Declares the GoogleBigQuery connection properties in one shared instance. The private
 * constructor passes a fixed package-qualified name to ConnectionProperties, then registers each
 * property with its name, a short alias, a numeric argument, a default, its limits or choice list,
 * and an optional hook. Public constants hold the keys, defaults and bounds so that other code can
 * refer to them. DEFAULT_INSTANCE is built once, during class initialization, and
 * GoogleBigQueryDriver passes it to register.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertyHook;

public class GoogleBigQueryConfigTemplate extends ConnectionProperties {

  public static final String BINARY_LENGTH_KEY = "BinaryLength";
  public static final int BINARY_LENGTH_DEFAULT = 65535;
  public static final int BINARY_LENGTH_MIN = 1;
  /**
   * Equal to Integer.MAX_VALUE.
   */
  public static final int BINARY_LENGTH_MAX = 2147483647;

  /**
   * 10 * 1024 = 10240.
   */
  public static final int COMPRESS_MAP_DEFAULT = 10 * 1024;
  public static final int COMPRESS_MAP_MIN = 0;

  public static final String INCLUDE_OPTION = "Include";
  public static final String STRIP_OPTION = "Strip";
  public static final String EXCLUDE_OPTION = "Exclude";

  public static final boolean BOOL_FALSE_DEFAULT = false;

  public static final String UPPER_OPTION = "Upper";

  public static final int KEYWORD_SUFFIX_MIN = 0;
  public static final int KEYWORD_SUFFIX_MAX = 5;

  public static final boolean LOCAL_TABLES_DEFAULT = false;

  public static final boolean SHOW_INTERNAL_TABLES_DEFAULT = false;

  public static final boolean MAP_SYSTEM_COLUMNS_DEFAULT = false;

  public static final String POSITION_NAME_DEFAULT = "position";
  public static final int POSITION_NAME_MIN = 1;
  public static final int POSITION_NAME_MAX = 20;

  public static final String QUALIFY_NO_OPTION = "No";

  public static final int SCHEMA_DEPTH_MAX = 100;
  public static final int SCHEMA_DEPTH_MIN = 0;
  /**
   * The default depth is the maximum, 100.
   */
  public static final int SCHEMA_DEPTH_DEFAULT = SCHEMA_DEPTH_MAX;

  public static final String SCHEMA_SET_KEY = "SchemaSet";

  public static final boolean SCHEMA_SET_FLAG_DEFAULT = false;

  /**
   * The same string as STRIP_OPTION, "Strip".
   */
  public static final String SPECIAL_CHAR_STRIP_OPTION = STRIP_OPTION;
  public static final int SPECIAL_CHAR_MIN = 0;

  /**
   * 10 * 1024 = 10240, used as the upper length limit for the SubtractTables string.
   */
  public static final int SUBTRACT_TABLES_MAX = 10 * 1024;

  public static final String SYNTAX_KEY = "Syntax";
  public static final String SYNTAX_STANDARD = "Standard";
  public static final String SYNTAX_LEGACY = "Legacy";

  /**
   * These indices match positions in SYNTAX_OPTIONS, Standard at 0 and Legacy at 1, so reordering
   * that array would make them wrong.
   */
  public static final int SYNTAX_STANDARD_INDEX = 0;
  public static final int SYNTAX_LEGACY_INDEX = 1;

  public static final String[] SYNTAX_OPTIONS = { SYNTAX_STANDARD, SYNTAX_LEGACY };

  public static final String SYNTAX_DEFAULT = SYNTAX_STANDARD;

  public static final boolean UPPERCASE_IDENTIFIERS_DEFAULT = true;

  public static final boolean USE_INTEGRATION_NAMES_DEFAULT = false;

  public static final String VARCHAR_LENGTH_KEY = "VarcharLength";
  public static final int VARCHAR_LENGTH_DEFAULT = 65535;
  public static final int VARCHAR_LENGTH_MIN = 1;
  public static final int VARCHAR_LENGTH_MAX = 2147483647;

  private GoogleBigQueryConfigTemplate() {
    super("com.ibm.fluidquery.jdbc.googlebigquery.GoogleBigQueryLocal");

    getRegistry().addInteger(BINARY_LENGTH_KEY, "blen", 103, BINARY_LENGTH_DEFAULT, BINARY_LENGTH_MIN, BINARY_LENGTH_MAX, null);
    getRegistry().addInteger("CompressMap", "csm", 74, COMPRESS_MAP_DEFAULT, COMPRESS_MAP_MIN, Integer.MAX_VALUE, null);
    // Choice arrays that are not declared here, such as STRIP_INCLUDE_CHOICES, must be inherited
    // from the superclass chain, because there is no static import.
    getRegistry().addEnum("CustomPrefix", "cpx", 75, INCLUDE_OPTION, STRIP_INCLUDE_CHOICES, null);
    // Casting null picks which addString overload is called. The property has no default, and its
    // length ranges from 0 to Integer.MAX_VALUE.
    getRegistry().addString("CustomPrefixName", "cpxn", 75, (Object) null, 0, Integer.MAX_VALUE, (PropertyHook)null);
    getRegistry().addEnum("CustomSuffix", "csx", 75, STRIP_OPTION, STRIP_INCLUDE_CHOICES, NoOpHandler.NO_OP);
    getRegistry().addEnum("DeletedRowsBehavior", "drb", 75, EXCLUDE_OPTION, DELETED_ROWS_CHOICES, null);
    getRegistry().addBoolean("EnableCatalogSupport", "ecs", 99, BOOL_FALSE_DEFAULT, null);
    getRegistry().addEnum("IdentifierCase", "idc", 75, UPPER_OPTION, IDENTIFIER_CASE_CHOICES, null);
    // The Integer cast lets null stand as "no default", which an int argument could not hold;
    // allowed values are 0 to 5.
    getRegistry().addInteger("KeywordConflictSuffix", "kcs", 99, (Integer) null, KEYWORD_SUFFIX_MIN, KEYWORD_SUFFIX_MAX, (PropertyHook)null);
    getRegistry().addBoolean("LocalTables", "ltb", 75, LOCAL_TABLES_DEFAULT, null);
    getRegistry().addBoolean("MapSystemColumnNames", "mscn", 75, MAP_SYSTEM_COLUMNS_DEFAULT, null);
    getRegistry().addBoolean("PersistMetaMap", "pmap", 75, BOOL_FALSE_DEFAULT, null);
    // The default "position" is 8 characters, inside the 1 to 20 length range.
    getRegistry().addString("PositionName", "posn", 75, POSITION_NAME_DEFAULT, POSITION_NAME_MIN, POSITION_NAME_MAX, null);
    getRegistry().addEnum("QualifyNormalizedNames", "qnn", 74, QUALIFY_NO_OPTION, QUALIFY_CHOICES, null);
    getRegistry().addInteger("SchemaDepth", "snd", 74, SCHEMA_DEPTH_DEFAULT, SCHEMA_DEPTH_MIN, SCHEMA_DEPTH_MAX, null);
    // The literal matches SCHEMA_SET_KEY, just as "Syntax" matches SYNTAX_KEY and "VarcharLength"
    // matches VARCHAR_LENGTH_KEY, so a renamed key must change in both places.
    getRegistry().addString("SchemaSet", "sset", 103, (Object) null, 0, Integer.MAX_VALUE, (PropertyHook)null);
    getRegistry().addBoolean("ShowInternalTables", "sit", 75, SHOW_INTERNAL_TABLES_DEFAULT, null);
    getRegistry().addEnum("SpecialCharBehavior", "scb", 75, SPECIAL_CHAR_STRIP_OPTION, SPECIAL_CHAR_CHOICES, null);
    getRegistry().addString("SubtractTables", "subt", 75, (Object) null, 0, SUBTRACT_TABLES_MAX, NoOpHandler.NO_OP);
    getRegistry().addEnum("Syntax", "syn", 99, SYNTAX_DEFAULT, SYNTAX_OPTIONS, null);
    getRegistry().addBoolean("UppercaseIdentifiers", "uci", 75, UPPERCASE_IDENTIFIERS_DEFAULT, null);
    getRegistry().addBoolean("UseIntegrationNames", "uin", 75, USE_INTEGRATION_NAMES_DEFAULT, null);
    getRegistry().addInteger("VarcharLength", "vlen", 103, VARCHAR_LENGTH_DEFAULT, VARCHAR_LENGTH_MIN, VARCHAR_LENGTH_MAX, null);
  }

  /**
   * Static fields are initialized in textual order. SYNTAX_OPTIONS is an array, not a compile-time
   * constant, so it is only non-null here because it is declared above; moving this line above it
   * would pass null to addEnum.
   */
  public static final GoogleBigQueryConfigTemplate DEFAULT_INSTANCE = new GoogleBigQueryConfigTemplate();
}
