package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

/**
 * A BIT type: its length counts bits, not bytes.
 */
public class ExtendedSqlDataType extends BaseSqlDataType
{
    public ExtendedSqlDataType(int typeCode, long length, int userTypeId) {
        super(typeCode, length, userTypeId);
    }

    @Override
    public boolean isBinary() {
        return true;
    }
}
