package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

/**
 * A type described by its code and length alone: binary, bit, integral and other types.
 */
public class BaseSqlDataType extends SqlDataType
{
    public BaseSqlDataType(int typeCode, long length, int userTypeId) {
        // Scale is always 0 for these types.
        super(typeCode, length, 0, userTypeId);
    }

    @Override
    public boolean hasLength() {
        return true;
    }
}
