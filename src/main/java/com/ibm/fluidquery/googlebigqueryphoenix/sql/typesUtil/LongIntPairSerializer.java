/*
 * Stores a nullable LongIntPair as a short tag, 0 for null or 93 for a value, then the long
 * followed by the int. readValue reads the fields back in that same order, and compareValues
 * leaves ordering to LongIntPair itself.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.typesUtil;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.LongIntPair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

public class LongIntPairSerializer extends ValueSerializer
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
            LongIntPair I = (LongIntPair) value;
            writeShort(dbIO,(short) 93);
            writeLong(dbIO,I.getFirst());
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
        // Tag 93 keeps this type apart from the IntPair tag 92, and a mismatch throws error 452.
        // The long must be read before the int to match writeValue.
        if (93 !=(TYPE))
            throw ErrorFactory.createError(452,"Persistence file corruption");

        
            long v1 = readLong(dbIO);
            int v2 = readInt(dbIO);
            return new LongIntPair(v1,v2);
    }


    @Override
    public int compareValues(Object arg0, Object arg1)
    {
        LongIntPair p0 = (LongIntPair) arg0;
        LongIntPair p1 = (LongIntPair) arg1;
        
        return p0.compareTo(p1);
    }
    
}
