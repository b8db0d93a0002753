/*
 * Writes and reads a nullable Byte as a short type tag followed by the value, and orders two
 * Bytes. The tag lets readValue tell a stored null from a stored byte, and lets it reject data of
 * another type.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.typesUtil;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

public class ByteSerializer extends ValueSerializer
{

    @Override
    public void writeValue(BufferedOutputStream dbIO, Object value) throws IOException
    {
        
        if (null == value)
        {
        	writeShort(dbIO, (short) (0));
        }
        else
        {
            Byte B = (Byte) value;
            writeShort(dbIO, (short) -6);
            writeByte(dbIO, B.byteValue());
        }
        
    }

    @Override
    public Object readValue(BufferedInputStream dbIO) throws IOException
    {
        // The masked int is cast back to short, so a tag written as -6 reads back as -6 and the
        // check below matches it.
        short TYPE = (short) ((readShort(dbIO)) & 0xFFFF);
        if ((0) == TYPE)
            return null;
        if (-6 != (TYPE))
            throw ErrorFactory.createError(452, "Persistence file corruption");
        
            return readByte(dbIO);
    }

	@Override
	public int compareValues(Object arg0, Object arg1) 
	{
		Byte p0 = (Byte) arg0;
		Byte p1 = (Byte) arg1;
		return p0.compareTo(p1);
	}
    
}
