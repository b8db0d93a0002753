package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

/**
 * Property key names and their allowed text values, each choices array paired with index
 * constants.
 */
public interface PropertyNames
{

    /** Name of compress map property. */
    public  static  final   String    COMPRESS_MAP_KEY = "CompressMap";

    /** Name of custom prefix property. */
    public  static  final   String    CUSTOM_PREFIX_KEY = "CustomPrefix";

    public  static  final   String  STRIP_VALUE = "Strip";
    public  static  final   String  INCLUDE_VALUE = "Include";
    /**
     * STRIP_INDEX and INCLUDE_INDEX are positions in this array. Reordering it requires changing
     * both constants.
     */
    public  static  final   String[]    STRIP_INCLUDE_CHOICES = new String[]
    {
        STRIP_VALUE,
        INCLUDE_VALUE,
    };

    public  static  final   int STRIP_INDEX = 0;
    public  static  final   int INCLUDE_INDEX = 1;

    /** Name of custom prefix name property. */
    public  static  final   String    CUSTOM_PREFIX_NAME_KEY = "CustomPrefixName";

    /** Name of custom suffix property. */
    public  static  final   String    CUSTOM_SUFFIX_KEY = "CustomSuffix";

    /**
     * The same strings as STRIP_VALUE and INCLUDE_VALUE. The text alone does not show which
     * property a value belongs to.
     */
    public  static  final   String  STRIP_VALUE_NAME = "Strip";
    public  static  final   String  INCLUDE_VALUE_NAME = "Include";
    /**
     * STRIP_NAME_INDEX and INCLUDE_NAME_INDEX must match these positions.
     */
    public  static  final   String[]    STRIP_INCLUDE_NAMES= new String[]
    {
        STRIP_VALUE_NAME,
        INCLUDE_VALUE_NAME,
    };

    public  static  final   int STRIP_NAME_INDEX = 0;
    public  static  final   int INCLUDE_NAME_INDEX = 1;

    /** Name of deletedRowsBehavior property. */
    public  static  final   String    DELETED_ROWS_BEHAVIOR_KEY = "DeletedRowsBehavior";

    /**
     * "Include" is also used by other choice lists here, so compare against the constant for the
     * property in hand.
     */
    public  static  final   String  DELETED_ROWS_INCLUDE = "Include";
    public  static  final   String  DELETED_ROWS_EXCLUDE = "Exclude";

    /**
     * DELETED_ROWS_INCLUDE_INDEX 0 and DELETED_ROWS_EXCLUDE_INDEX 1 follow this order.
     */
    public  static  final   String[]    DELETED_ROWS_CHOICES = new String[]
    {
        DELETED_ROWS_INCLUDE,
        DELETED_ROWS_EXCLUDE,
    };

    public  static  final   int DELETED_ROWS_INCLUDE_INDEX = 0;
    public  static  final   int DELETED_ROWS_EXCLUDE_INDEX = 1;

    /** Name of enable catalog support property. */
    public  static  final   String    ENABLE_CATALOG_SUPPORT_KEY = "EnableCatalogSupport";

    /** Name of identifier case property. */
    public  static  final   String    IDENTIFIER_CASE_KEY = "IdentifierCase";
    
    public  static  final   String  IDENTIFIER_CASE_UPPER = "Upper";
    public  static  final   String  IDENTIFIER_CASE_LOWER = "Lower";
    /**
     * The UPPER and LOWER index constants must stay at 0 and 1 to match this order.
     */
    public  static  final   String[]    IDENTIFIER_CASE_CHOICES = new String[]
    {
        IDENTIFIER_CASE_UPPER,
        IDENTIFIER_CASE_LOWER,
    };

    public  static  final   int IDENTIFIER_CASE_UPPER_INDEX = 0;
    public  static  final   int IDENTIFIER_CASE_LOWER_INDEX = 1;
   
    /** Name of keyword conflict suffix property. */
    public  static  final   String    KEYWORD_CONFLICT_SUFFIX_KEY = "KeywordConflictSuffix";

    /** Name of local tables property. */
    public  static  final   String    LOCAL_TABLES_KEY = "LocalTables";

    /** Name of map system column names property. */
    public  static  final   String    MAP_SYSTEM_COLUMN_NAMES_KEY = "MapSystemColumnNames";

    /** Name of persist meta map property. */
    public  static  final   String    PERSIST_META_MAP_KEY = "PersistMetaMap";
    
    /** Name of position name property. */
    public  static  final   String    POSITION_NAME_KEY = "PositionName";
    
    /** Name of qualify normalized names property. */
    public  static  final   String    QUALIFY_NORMALIZED_NAMES_KEY = "QualifyNormalizedNames";

    public  static  final   String  NO_VALUE = "No";
    public  static  final   String  TABLE_VALUE = "Table";
    public  static  final   String  FULL_PATH_VALUE = "FullPath";
    /**
     * NO_INDEX 0, TABLE_INDEX 1 and FULL_PATH_INDEX 2 are positions in this array.
     */
    public  static  final   String[]    QUALIFY_CHOICES = new String[]
    {
        NO_VALUE,
        TABLE_VALUE,
        FULL_PATH_VALUE,
    };
    public  static  final   int NO_INDEX = 0;
    public  static  final   int TABLE_INDEX = 1;
    public  static  final   int FULL_PATH_INDEX = 2;
    
    /** Name of schema depth property. */
    public  static  final   String    SCHEMA_DEPTH_KEY = "SchemaDepth";

    /** Name of show internal tables property. */
    public  static  final   String    SHOW_INTERNAL_TABLES_KEY = "ShowInternalTables";
    
    /** Name of special chars property. */
    public  static  final   String    SPECIAL_CHAR_BEHAVIOR_KEY = "SpecialCharBehavior";
   
    public  static  final   String  SPECIAL_CHAR_STRIP = "Strip";
    public  static  final   String  SPECIAL_CHAR_INCLUDE = "Include";
    public  static  final   String  SPECIAL_CHAR_REPLACE = "Replace";
    /**
     * The STRIP, INCLUDE and REPLACE index constants 0, 1 and 2 must follow this order.
     */
    public  static  final   String[]    SPECIAL_CHAR_CHOICES = new String[]
    {
        SPECIAL_CHAR_STRIP,
        SPECIAL_CHAR_INCLUDE,
        SPECIAL_CHAR_REPLACE,
    };
    
    public  static  final   int SPECIAL_CHAR_STRIP_INDEX = 0;
    public  static  final   int SPECIAL_CHAR_INCLUDE_INDEX = 1;
    public  static  final   int SPECIAL_CHAR_REPLACE_INDEX = 2;
    
    /** Name of subtract tables property. */
    public  static  final   String    SUBTRACT_TABLES_KEY = "SubtractTables";

    /** Name of uppercase identifiers property. */
    public  static  final   String    UPPERCASE_IDENTIFIERS_KEY = "UppercaseIdentifiers";

    /** Name of use integration names property. */
    public  static  final   String    USE_INTEGRATION_NAMES_KEY = "UseIntegrationNames";

}
