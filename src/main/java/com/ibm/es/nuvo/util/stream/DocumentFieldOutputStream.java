package com.ibm.es.nuvo.util.stream;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Class provides the ability to write stream data into a Document object.
 * A document field can have multiple stores into the same field name with
 * an indeterminate length.   The data is split and written to a new field
 * for each full buffer.   The field name is incremented as the data is
 * written to the end of the field storage.
 *
 */
public class DocumentFieldOutputStream extends OutputStream
{
    private static final String copyright = "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   " +
    		                                                           "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule " +
     		                                                           "Contract with Acme Ltd.";


    /** default buffer size. */
    public static final int DEFAULT_BUFFER_SIZE = 4096;

    /** document receiving the fields */
    private final Document document;

    /** base field name for document output */
    private final String fieldName;

    /** field counter for generating unique output field name */
    private int fieldCount;

    /** write buffer */
    private byte[] buffer;

    /** buffer size */
    private final int bufferSize;

    /** position in buffer */
    private int position;

    /** set buffer compression */
    private boolean compress;


    /**
     *
     * @param doc document to write the fields to
     * @param theFieldName base field name
     * @param theBufferSize size of each field segment
     */
    public DocumentFieldOutputStream(Document doc, String theFieldName, int theBufferSize)
    {
        // bufferSize must be positive; with 0, write(int) indexes an empty array and
        // write(byte[],int,int) flushes empty fields forever.
        fieldName=theFieldName;
        document = doc;
        fieldCount = 0;
        bufferSize = theBufferSize;

        // allocate buffer
        newBuffer();
    }

    /**
     *
     * @param doc document to write the fields to
     * @param theFieldName base field name
     */
    public DocumentFieldOutputStream(Document doc, String theFieldName)
    {
        this(doc,theFieldName, DEFAULT_BUFFER_SIZE);
    }


    /**
     * Allocate a new buffer
     */
    private byte[] newBuffer()
    {
        buffer=new byte[bufferSize];
        position=0;
        return buffer;
    }

    /**
     * write the buffer to a new document field.
     */
    private void flushBuffer()
    {
        byte[] storeBuffer;

        // get the store buffer.
        if (position == bufferSize)
        {
            // A full buffer is handed to the field as is and a fresh one is allocated, because the
            // field keeps that array.
            storeBuffer = buffer;
            newBuffer();
        }
        else
        {
            // make a copy that is only part full
            storeBuffer= new byte[position];
            // A partial buffer is copied to its exact length so the stored field holds no trailing
            // zero bytes, and the work buffer can then be reused.
            System.arraycopy(buffer, 0, storeBuffer,0,position);

            // reuse buffer
            position = 0;
        }

        // determine field name.   Field count of 0 has no appended value
        // and subsequent fields have the field count appended
        String name;

        // The names follow the pattern that DocumentFieldInputStream reads: the base name first,
        // then the base name with 1, 2 and so on.
        if (fieldCount == 0)
        {
            name=fieldName;
        }
        else
        {
            name=fieldName+fieldCount;
        }

        // write data
        Field field = new Field(name, storeBuffer);
        document.add(field);

        // increment field counter
        fieldCount++;
    }


    /**
     *
     * @param b buffer of bytes to write out.
     * @param off offset in the buffer to start writing at.
     * @param len number of bytes to write
     * @return number of bytes copied into the current buffer
     */
    private int writeToBuffer(byte[] b, int off, int len)
    {
        // get the size of the buffer
        int size = buffer.length - position;

        // When len equals the free space, this branch copies exactly len bytes and fills the
        // buffer, which the caller then flushes.
        if (size > len)
        {
            // all data fits into the current buffer
            System.arraycopy(b, off, buffer, position, len);

            // move position past the data
            position += len;
            return len;
        }
        else
        {
            // copy buffer part into stream
            System.arraycopy(b, off, buffer, position, size);

            // at end of buffer write it out
            position += size;
            return size;
        }
    }


    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        // check for errors
        if (b == null)
        {
            throw new NullPointerException();
        }
        else if ((off < 0) || (len < 0) || (off + len > b.length))
        {
            throw new IndexOutOfBoundsException();
        }

        // write buffers with a break points when crossing field boundaries
        while (len > 0)
        {
            int size = writeToBuffer(b, off, len);
            len -= size;
            off += size;

            // see if the need write to buffer
            if (position >= buffer.length)
            {
                flushBuffer();
            }
        }
    }


    /**
     * Write a single byte.  If the buffer is full then write it out.
     * @param b byte to write to stream.
     */
    @Override
    public void write(int b) throws IOException
    {
        // flush buffer if full
        if (position >= bufferSize)
        {
            flushBuffer();
        }

        // write value to buffer
        buffer[position]=(byte)b;

        // increment count
        position++;
    }


    /**
     * Flush any remaining buffer data into the document field.
     */
    @Override
    public void flush()
    {
        // An empty buffer adds no field, so flush called twice, or with nothing written, stores
        // nothing extra.
        if (position > 0)
        {
            flushBuffer();
        }
    }

    /**
     * Flush the data and close the stream.
     */
    @Override
    public void close()
    {
        // everything is done so no need to clear buffer
        flush();
    }
}
