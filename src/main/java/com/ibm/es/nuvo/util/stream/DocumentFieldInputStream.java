package com.ibm.es.nuvo.util.stream;

import java.io.IOException;
import java.io.InputStream;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Class provides the ability to read stream data from a Document object.
 * A document field can have multiple stores into the same field name with
 * an indeterminate length.   The data is read from the base field first and
 * then from each following field whose name is the base name with the
 * field count appended, until no such field is found.
 *
 */
public class DocumentFieldInputStream extends InputStream
{
    private static final String copyright = "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   " +
    		                                                           "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule " +
     		                                                           "Contract with Acme Ltd.";

    /** Document object to be read into the stream */
    Document doc;

    /** field name to read the data from */
    String fieldName;

    /** field count for getting multiple values stored in a field */
    int fieldCount;

    /** buffer for reading out field */
    byte[] buffer;

    /** size of the buffer */
    int bufferSize;

    /** position in the buffer */
    int position;


    /**
     * Ctor.  create a stream to read data from
     * @param theDocument Document object to read the data from.
     * @param theFieldName field name to read the data from
     */
    public DocumentFieldInputStream(Document theDocument, String theFieldName)
    {
        // The fields start at their defaults, so the first read loads the base field because
        // fieldCount is 0 and buffer is null.
        doc = theDocument;
        fieldName = theFieldName;
    }

    /**
     * load the binary value of the next field segment into the buffer.
     * @return boolean value.  True if there is more data.  False
     * for EOF
     */
    private boolean nextBuffer()
    {
        Field field;

        // get field.  Name is used as is for the first value.
        // The field count is appended for subsequent values
        if (fieldCount == 0)
        {
            field= doc.getField(fieldName);
        }
        else
        {
            // Segment names are the base name with the count appended, so the second segment of
            // "body" is "body1" and the third is "body2".
            field= doc.getField(fieldName + fieldCount);
        }

        // increment field count
        fieldCount++;

        // get the buffer
        if (field != null)
        {
            buffer=field.getBinaryValue();
            // A field with no binary value ends the stream just like a missing field, and any
            // segments after it are never read.
            if (buffer != null)
            {
                bufferSize=buffer.length;
                position=0;
                return true;
            }
        }

        // no data left clear buffer
        buffer=null;
        // Clearing the buffer means the next read will call nextBuffer again instead of reusing
        // stale bytes.
        bufferSize=0;
        return false;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException
    {
        // see if the need to get a new buffer
        if ((buffer == null) || ( position >= bufferSize))
        {
            // is there more data
            if (!nextBuffer())
            {
                return -1;
            }
        }

        // get the data from the buffer
        int value=((int)buffer[position])& 0xFF;
        position++;
        return value;
    }

    /**
     * read data from the stream into a byte buffer.
     * @param b buffer array to read the data into.
     * @param off offset in array to start loading data.
     * @param len number of bytes to read
     * @return number of bytes read, or -1 at end of stream.
     * @throws IOException
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int count = 0;

        // A len of 0 skips the loop and returns 0 without loading any segment.
        while (len > 0)
        {
            int reading;

            // check the buffer for data
            if ((buffer != null) && (position < bufferSize))
            {
                // get the number of bytes to read
                reading = len;
                // The copy is capped at what is left in the segment, so a request may span several
                // segments in one call.
                if ((bufferSize - position)< reading)
                {
                    reading =(bufferSize - position);
                }

                // copy bytes from buffer
                System.arraycopy(buffer, position, b, off, reading);

                // increment positions
                position += reading;
                off += reading;
                len -= reading;
                count += reading;
            }

            // see if we still need more data
            if ((len > 0) && !nextBuffer())
            {
                // no more data return the number read
                return (count == 0) ? -1 : count;
            }
        }

        return count;
    }


}
