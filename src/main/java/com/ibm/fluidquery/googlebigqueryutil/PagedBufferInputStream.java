package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is an implementation of the InputStreams interface. This is similar to a
 * ByteArrayInputStream, but reads its data page by page from a
 * BlockTempBuffer.
 * 
 * @see java.io.ByteArrayInputStream
 * 
 */

public class PagedBufferInputStream extends InputStream {

    /**
     * Version Footprint
     */
    @SuppressWarnings("unused")
    private static String footprint = "$Revision$";

    /**
     * The buffer that will back the data stream.
     */
    private BlockTempBuffer buffer;

    /**
     * The current read and mark positions of the stream.
     */
    private int position;
    private long length;
    private int markPosition = 0;
    private int markOffset;
    private BufferPage markPage;

    private int pageOffset;

    private BufferPage currentPage;

    /**
     * Create a new byte stream for this buffer.
     * 
     * @param buffer
     *            This is the buffer that contains the data.
     */
	public PagedBufferInputStream(BlockTempBuffer buffer) {
        // The standard constructor. The buffer size is captured.

        this.buffer = buffer;
        this.position = 0;
        // Length is captured once here; writes made after construction are not seen until reset()
        // rereads it.
        this.length = buffer.getSize();
        // -1 means no page is loaded yet, so the first read calls loadPage().
        this.pageOffset = -1;
        this.markOffset = -1;
    }

    /**
     * Read the next byte from the buffer.
     * 
     * @see java.io.InputStream#read
     */

    @Override
    public int read() throws IOException {

        // After close() position is -1 and length 0, so this check fails and the null currentPage
        // raises the NullPointerException converted below.
        if (this.position == length) {
            return -1;
        }

        try {
            // A page is loaded lazily on first use, or when the previous read reached the end of
            // the current page.
            if ((this.pageOffset == -1) || (this.pageOffset == this.currentPage.data.length)) {
                loadPage();
            }

            byte b = this.currentPage.data[this.pageOffset++];
            this.position++;

            return b & 0xff;
        } catch (ConversionException e) {
            throw new IOException(e.getMessage());
        } catch (java.lang.NullPointerException npe) {
            // Exception converted to IOException.
            // This is the conversion point.
            throw new IOException(errorMessage(1017));
        }// end throw
    } //end read( )

    /**
     * Read a section of bytes.
     * <p>
     * 
     * @param b
     *            The buffer to read into.
     * @return The number of currently read characters.
     * @see java.io.InputStream#read(byte[])
     */

    @Override
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    } //end read( )

    /**
     * Read a set of characters from this input stream. Try to read as much as
     * possible up to the maximum needed work read.
     * 
     * @param b
     *            The byte buffer to read into.
     * @param off
     *            The offset at which to write these bytes.
     * @param len
     *            The number of bytes to read.
     * @return The number of bytes read, negative one if the stream is at the
     *         end.
     * @see java.io.InputStream#read(byte[], int, int)
     */

    @Override
    public int read(byte b[], int off, int len) throws IOException {

        // Short circuit
        if (this.position == length) {
            return -1;
        }

        try {
            long remainingBlockBytes;
            long remaining;
            int bOffset = off;

            // The request is clipped to the bytes left, e.g. len 100 with 30 left copies only 30.
            if ( len > (length - this.position) ){
            	remaining = length - this.position;
            }else{
            	remaining = len;
            }

            if (remaining == 0) {
                return (0);
            }

            if ((this.pageOffset == -1) || (this.pageOffset == this.currentPage.data.length)) {
                loadPage();
            }

            while (remaining > 0) {
                
                remainingBlockBytes=this.currentPage.data.length-pageOffset;
                
                if (remaining > remainingBlockBytes) {

                    // copy as many data as we can into the dest. buffer
                    System.arraycopy(this.currentPage.data, pageOffset, b, bOffset, (int) remainingBlockBytes);

                    // pageOffset is not advanced here because loadPage() resets it to 0 for the
                    // next page.
                    this.position += (int) remainingBlockBytes;
                    bOffset += (int) remainingBlockBytes;
                    remaining -= remainingBlockBytes;

                    // get the next datablock into the source buffer
                    loadPage();

                } else {
                    // Put all the data we need in one block.

                    System.arraycopy(this.currentPage.data, pageOffset, b, bOffset, (int) remaining);

                    this.position += remaining;
                    bOffset += remaining;
                    this.pageOffset+= remaining;
                    // The page may be left exactly full, so the next call loads the following page
                    // through the check above.
                    remaining = 0;
                }
                
               
            }

            return (bOffset - off);
            
        } catch (ConversionException e) {
            throw new IOException(e.getMessage());

            // The stream is closed, and currentPage is null.
            // This is the conversion point.
        } catch (java.lang.NullPointerException e) {

            throw new IOException(errorMessage(1017));
        }
    } //end read( )

    /**
     * Skip n bytes.
     * 
     * @param n
     *            The number of characters to skip.
     * @return The actual number of characters skipped.
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public long skip(long n) {

        long remainingBlockBytes;
        long remaining;
        long skipped = 0;

        // Skip never goes past the end and never backwards; a negative n falls through the loop
        // and returns 0.
        if (n > (this.length - this.position)){
        	remaining = this.length - this.position;
        }else{
        	remaining = n;
        }
        
        if (remaining == 0) {
            return (0);
        }

        if ((this.pageOffset == -1) || (this.pageOffset == this.currentPage.data.length)) {
            try{
            	loadPage();
            }catch(ConversionException e){
            	return 0;
            }
        }

        while (remaining > 0) {
            
            remainingBlockBytes=this.currentPage.data.length-pageOffset;
            
            if (remaining > remainingBlockBytes) {

                this.position += remainingBlockBytes;
                skipped+= remainingBlockBytes;
                remaining -= remainingBlockBytes;
                
                try{
                	loadPage();
                }catch(ConversionException e){
                	// A failed page load stops the skip early, and the bytes already skipped are
                	// reported instead of an exception.
                	return skipped;
                }

            } else {
                // Skip the rest within this block.

                this.position += remaining;
                this.pageOffset+= remaining;
                skipped+= remaining;
                remaining = 0;
            }
            
           
        }

        return skipped;

    } //end skip( )

    /**
     * This will close the inputStream. This is done by simply clearing out all
     * of the object references.
     * 
     * @see java.io.InputStream#close
     */

    @Override
    public void close() throws IOException {
        this.buffer = null;
        // -1 makes the end-of-stream checks fail, so later reads fall into the null page path and
        // become IOException.
        this.position = -1;
        this.length = 0L;
        this.markPage = null;
        this.currentPage = null;
    } //end close( )

    /**
     * Reset the input stream to the last mark position. By default it will be
     * reset to the start of the stream.
     * 
     * @see java.io.InputStream#reset
     */

    @Override
    public void reset() {
        this.position = this.markPosition;
        // Rereading the size lets a reset stream see data written since construction; after
        // close() buffer is null and this throws NullPointerException.
        this.length = buffer.getSize();
        
        // A mark taken before any page was loaded restores the unloaded state, so the next read
        // loads the page again.
        if(this.markOffset == -1){
        	this.pageOffset = -1;
        	this.currentPage = null;
        }else{
        	this.pageOffset = this.markOffset;
        	this.currentPage = this.markPage;
        }
    } //end reset( )

    /**
     * Mark the current position in the stream.
     * <p>
     * This marks the point that may be later reset to.
     * 
     * @param readAheadLimit
     *            The limit to read ahead.
     * @see java.io.InputStream#mark(int)
     */

    @Override
    public void mark(int readAheadLimit) {
        this.markPosition = this.position;
        this.markOffset = this.pageOffset;
        // The page object is held, not copied; if the buffer reuses it for another index, reset
        // resumes on that content.
        this.markPage = this.currentPage;
    } // end mark( )

    /**
     * This signals that this input stream supports mark and reset.
     * 
     * @return true.
     * @see java.io.InputStream#markSupported
     */

    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * Return the length of this underlying buffer.
     */

    public long getLength() {
        long size = -1;

        try {
            size = buffer.getSize();
        } catch (java.lang.NullPointerException npe) {
            // Stream is closed
        }

        return size;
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
     * Returns the number of bytes left to read.
     */
    @Override
    public int available() {
        // The cast truncates if more than Integer.MAX_VALUE bytes remain.
        return (int)(this.length-this.position);
    } //end available( )


    /**
     * Make the page holding the current position the current page, reusing
     * the buffer's current block when it already holds that page.
     */
    void loadPage() throws ConversionException{
    	
    	long pageNumber;
    	
    	// Page number is position divided by the block size, e.g. with a shift of 12 position 5000
    	// is on page 1.
    	pageNumber=position >> (int)buffer.blockShift;
    	
    	// The buffer's current block is reused only when it is both the current index and still
    	// bound to this page number; otherwise getBlock is asked for it.
    	if ( buffer.currentIndex != pageNumber || buffer.blocks[(int)buffer.currentIndex].pageIndex != pageNumber ){
    		this.currentPage = buffer.getBlock( pageNumber, true );
    	}else{
    		this.currentPage = buffer.blocks[(int)buffer.currentIndex];
    	}
    	this.pageOffset = 0;
    }
    
    
} //end PagedBufferInputStream class
