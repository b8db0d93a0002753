package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This is the OutputStream interface to the virtual memory manager. It writes
 * bytes into a UtilTempBuffer at the current stream position.
 * 
 */

public class PagedBufferOutputStream extends OutputStream {

    /**
     * Version Footprint
     */
    @SuppressWarnings("unused")
    private static String footprint = "$Revision$";

    /**
     * The buffer that will back the data stream.
     */
    private UtilTempBuffer buffer;

    /**
     * The current position of the stream.
     */
    private int position;

    /**
     * Create a new byte stream for this buffer.
     * <p>
     * 
     * @param buffer
     *            This is the buffer that receives the data.
     */

    public PagedBufferOutputStream(UtilTempBuffer buffer) {
        // The standard constructor. Writing starts at the beginning.

        this.buffer = buffer;
        this.position = 0;
    }

    /**
     * Write a single byte.
     * 
     * @throws IOException
     *             If the stream is closed.
     * @param b The byte to write.
     * @see OutputStream#write(int)
     */

    @Override
    public void write(int b) throws IOException {

        try {
        	
        	// A negative return is treated as a count too, so only its magnitude is added to the
        	// position.
        	int myWriteTotal = buffer.writeByteAt ( this.position, (byte)b ) ;
        	
        	if ( myWriteTotal < 0 ){
            	myWriteTotal = -myWriteTotal;
            } 
        	
        	position += myWriteTotal;
        	
        	// The position is advanced before this check, but since zero was written it is
        	// unchanged when the full-buffer error is thrown.
        	if ( myWriteTotal == 0 ) {
	     		 throw new IOException(errorMessageWithText(1023,"The temp buffer is full" ));
	     	}

        } catch (ConversionException e) {
            throw new IOException(e.getMessage());
        } catch (java.lang.NullPointerException e) {

            throw new IOException(errorMessage(1017));
        }
    }

    /**
     * Write a sequence of bytes to the destination.
     * 
     * @param b
     *            The byte stream to write.
     * @throws IOException
     *             If the stream is closed.
     * @see OutputStream#write(byte[])
     */

    @Override
    public void write(byte b[]) throws IOException {

        this.write(b, 0, b.length);

    }

    /**
     * Write a subset of the bytes to the destination.
     * 
     * @param b
     *            The byte stream to write.
     * @param off
     *            The offset at which to start.
     * @param len The number of bytes to write.
     * @throws IOException
     *             If the stream is closed.
     * @see OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(byte b[], int off, int len) throws IOException {
        try {
        	
        	// The remaining range is passed until all of it is written; a short write advances the
        	// position by what was written and the rest is retried, and zero is reported as full.
        	int written = 0;
        	do {
        	int writeTotal = buffer.writeRangeAt ( this.position, b, off + written, len - written);
        	
        	if ( writeTotal < 0 ){
            	writeTotal = -writeTotal;
            } 
        	
        	position += writeTotal;
        	written += writeTotal;

        	if ( writeTotal == 0 ) {
        		 throw new IOException(errorMessageWithText(1023,"The temp buffer is full" ));
        	}
        	} while ( written < len );
        
        } catch (ConversionException e) {
            throw new IOException(e.getMessage());
        } catch (java.lang.NullPointerException e) {

            throw new IOException(errorMessage(1017));
        }
    }

    /**
     * This will close the outputStream. This is done by simply nulling object references.
     * 
     * @see java.io.OutputStream#close
     */

    @Override
    public void close() throws IOException {
        this.buffer = null;
        // -1 marks the stream closed; the buffer itself is not synced or released here.
        this.position = -1;
    }

    /**
     * Create the error message text
     * <p>
     * 
     * @param errorNumber
     *            The exception's error code.
     * @return The message text.
     */
    private String errorMessage(int errorNumber) {

        return new ConversionException(errorNumber).getMessage();
    }

    /**
     * Create the error message text with text added to the message
     * <p>
     * 
     * @param errorNumber
     *            The exception's error code.
     * @param otherMessage
     *            The text to be added to the message.
     * @return The message text.
     */
    private String errorMessageWithText(int errorNumber, String otherMessage) {
        
        return new ConversionException(errorNumber, otherMessage).getMessage();
    }
}
