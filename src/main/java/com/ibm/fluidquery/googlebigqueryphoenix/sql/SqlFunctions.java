/*
 * Lists, in four fixed arrays, the names of the escape-syntax scalar functions the engine runs,
 * one array for each function group DatabaseMetaData reports; the class holds data only and has no
 * logic.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * The scalar functions of the JDBC escape syntax ({fn ...}) that the engine runs, by the groups of
 * DatabaseMetaData.
 */
public final class SqlFunctions
{
    /**
     * Upper-case names only, with no argument lists; related forms such as ATAN and ATAN2 or LOG
     * and LOG10 are separate entries.
     */
    public static final String[] NUMERIC_FUNCTIONS = {"ABS", "ACOS", "ASIN", "ATAN", "ATAN2", "CEILING", "COS",
            "COT", "DEGREES", "EXP", "FLOOR", "LOG", "LOG10", "MOD", "PI", "POWER", "RADIANS", "RAND", "ROUND",
            "SIGN", "SIN", "SQRT", "TAN", "TRUNCATE"};

    public static final String[] STRING_FUNCTIONS = {"ASCII", "CHAR", "CHAR_LENGTH", "CHARACTER_LENGTH", "CONCAT",
            "DIFFERENCE", "INSERT", "LCASE", "LEFT", "LENGTH", "LOCATE", "LTRIM", "OCTET_LENGTH", "POSITION",
            "REPEAT", "REPLACE", "RIGHT", "RTRIM", "SOUNDEX", "SPACE", "SUBSTRING", "UCASE"};

    public static final String[] SYSTEM_FUNCTIONS = {"DATABASE", "IFNULL", "USER"};

    /**
     * Holds both the short escape names, such as CURDATE, and the standard forms, such as
     * CURRENT_DATE.
     */
    public static final String[] TIME_DATE_FUNCTIONS = {"CURDATE", "CURRENT_DATE", "CURRENT_TIME",
            "CURRENT_TIMESTAMP", "CURTIME", "DAYNAME", "DAYOFMONTH", "DAYOFWEEK", "DAYOFYEAR", "EXTRACT", "HOUR",
            "MINUTE", "MONTH", "MONTHNAME", "NOW", "QUARTER", "SECOND", "TIMESTAMPADD", "TIMESTAMPDIFF", "WEEK",
            "YEAR"};

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private SqlFunctions() {
    }
}
