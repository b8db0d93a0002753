package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.Collation;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.CollationFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.NullableValue;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.IndexSpec;

/**
 * A character set with its collation, for character types.
 */
public class SqlTypes implements NullableValue
{
    /** The default character set, case sensitive. */
    public static final SqlTypes SQL_TEXT = new SqlTypes("SQL_TEXT", CollationFactory.caseSensitive());
    /** The default character set, ignoring case. */
    public static final SqlTypes SQL_TEXT_IGNORE_CASE = new SqlTypes("SQL_TEXT", CollationFactory.caseInsensitive());
    /** ASCII text, case sensitive. */
    public static final SqlTypes ASCII_FULL = new SqlTypes("ASCII_FULL", CollationFactory.caseSensitive());
    /** The characters of GUID text. */
    public static final SqlTypes guidCharset = new SqlTypes("SQL_IDENTIFIER", CollationFactory.caseInsensitive());

    final Collation collation;
    private final IndexSpec spec;
    /**
     * Starts true. The static constants are shared instances, so setNullable on one of them is
     * seen by every holder of that constant.
     */
    private boolean nullable = true;

    private SqlTypes(String name, Collation collation) {
        this.spec = new IndexSpec(name);
        this.collation = collation;
    }

    /** A Unicode character set, case sensitive. */
    public static SqlTypes create() {
        // Each call returns a new instance, so its nullability can be set without touching the
        // shared constants.
        return new SqlTypes("UTF16", CollationFactory.caseSensitive());
    }

    @Override
    public boolean isNullable() {
        return nullable;
    }

    @Override
    public IndexSpec getSqlType() {
        return spec;
    }

    @Override
    public void setNullable(boolean value) {
        this.nullable = value;
    }

    @Override
    public String toString() {
        // SQL_TEXT and SQL_TEXT_IGNORE_CASE share a name, and the suffix keeps their text apart:
        // "SQL_TEXT" and "SQL_TEXT_IC".
        return spec.name + (collation.isCaseSensitive() ? "" : "_IC");
    }
}
