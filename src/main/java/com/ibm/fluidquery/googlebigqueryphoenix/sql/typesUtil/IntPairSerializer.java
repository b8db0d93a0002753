/*
 * Stores a nullable IntPair as a short tag followed by its two ints, first then second. The tag is
 * 0 for null and 92 for a value. readValue reads the fields back in the same order, and
 * compareValues orders two pairs by IntPair's own comparison.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.typesUtil;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.IntPair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

public class IntPairSerializer extends ValueSerializer
{

    @Override
    public void writeValue(BufferedOutputStream dbIO, Object value) throws IOException
    {
        if (null==value)
        {
            writeShort(dbIO,(short) 0);
        }
        else
        {
            IntPair I = (IntPair) value;
            writeShort(dbIO,(short) 92);
            writeInt(dbIO,I.getFirst());
            writeInt(dbIO,I.getSecond());
        }
    }

    @Override
    public Object readValue(BufferedInputStream dbIO) throws IOException
    {
        short TYPE = (short) ((readShort(dbIO)) & 0xFFFF);
        if ((0) == TYPE)
        {
            return null;
        }
        // Any tag other than 0 or 92 is reported as file corruption with code 452 before any int
        // is read. The -6 written for a Byte is one such tag.
        if (92 !=(TYPE))
            throw ErrorFactory.createError(452,"Persistence file corruption");

        
            int v1 = readInt(dbIO);
            int v2 = readInt(dbIO);
            return new IntPair(v1,v2);
    }

    @Override
    public int compareValues(Object arg0, Object arg1)
    {
        IntPair p0 = (IntPair) arg0;
        IntPair p1 = (IntPair) arg1;
        
        return p0.compareTo(p1);
    }
    
}
