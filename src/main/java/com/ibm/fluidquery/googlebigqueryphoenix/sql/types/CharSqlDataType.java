/*
 * A character type that carries a character set, whose collation decides how its values compare
 * and which it also reports as its length type.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.Collation;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.NullableValue;

/**
 * CHAR, VARCHAR, CLOB and their kin, in a character set.
 */
public class CharSqlDataType extends SqlDataType implements CharacterType
{
    private final SqlTypes charset;

    public CharSqlDataType(SqlTypes charset, int typeCode, long length, int userTypeId) {
        // A length of 0 or less lets the base class take the engine type's length, e.g. 1 for CHAR
        // and 32768 for VARCHAR.
        super(typeCode, length, 0, userTypeId);
        // A null charset falls back to the case-sensitive SQL_TEXT, so getCollation never
        // dereferences a null charset.
        this.charset = charset == null ? SqlTypes.SQL_TEXT : charset;
    }

    @Override
    public Collation getCollation() {
        return charset.collation;
    }

    public SqlTypes getCharset() {
        return charset;
    }

    @Override
    public boolean hasLengthType() {
        return true;
    }

    @Override
    public NullableValue getLengthType() {
        return charset;
    }
}
