package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A class used to hold a chunk of byte data that can dynamically grow in size from a
 * starting size to accommodate more data.
 *
 * This class contains two inner classes, BufferInputStream and BufferOutputStream, which
 * can be used to read and write to the buffer without copying the data.
 *
 */
public class ResizableBuffer {

  protected byte [] buf;
  protected int count;

  private BufferInputStream bufferInput;
  private BufferOutputStream bufferOutput;

  private static final int BUFFER_GROWTH = 65536;  //number of bytes to grow the buffer by if it's not big enough

  /**
   * The stream objects are created once and reused, so only one reader or writer should use this
   * buffer at a time.
   */
  public ResizableBuffer( int size ) {
    buf = new byte[size];
    bufferInput = new BufferInputStream();
    bufferOutput = new BufferOutputStream();
  }


  public OutputStream getOutputStream(){
    // Getting the output stream discards any previous content by resetting count.
    this.count = 0;
    return bufferOutput;
  }

  public InputStream getInputStream(){
    bufferInput.initialize();
    return bufferInput;
  }

  /**
   * Each call creates a new stream whose close() returns this buffer to the pool; the buffer must
   * not be reused until then.
   */
  public InputStream getPooledInputStream(BufferPool pool){
    return new BufferInputStream(pool);
  }

  /**
   * When copying data from an input stream into the buffer, it's possible that we don't
   * know the length of the data beforehand and so pre-setting the size of the buffer won't
   * accommodate all of the data that will be read.
   *
   * @param src   The InputStream to read from; it is closed afterwards
   * @return      an InputStream over the data read into this buffer
   */
  public InputStream readFrom(InputStream src)
  throws IOException {
    bufferInput.initialize();
    int numRead = 0;
    int total = 0;
    int bytesToRead = buf.length;
    while( bytesToRead > 0 ){
      numRead = src.read( buf, total, bytesToRead );
      // A read of 0 is treated as end of data as well as -1.
      if ( numRead <= 0 ){
        break;    // no more data read
      }
      total += numRead;
      bytesToRead = buf.length - total;
      // Grows by a fixed 64 KiB when full, so the loop always has room to read more. Example: a
      // 32768-byte buffer fills and becomes 98304 with total kept at 32768.
      if( bytesToRead == 0 ){  //The current buffer is full, so increase the size immediately
        byte [] newBuf = new byte[ buf.length + BUFFER_GROWTH ];
        System.arraycopy( buf, 0, newBuf, 0, buf.length );
        buf = newBuf;
        bytesToRead = buf.length - total;
      }
    }
    src.close();
    count = total;
    return bufferInput;

  }

  /**
   * Return the backing byte array for this buffer.
   * @return the backing byte array
   */
  public byte [] getBuffer(){
    return buf;
  }
  /**
   * Ensures that the backing byte array for this buffer is at least the specified size.
   * If the requested size is larger than the current size of the buffer, a new buffer 
   * will be allocated and any previous content will be lost. The buffer always grows - it never shrinks.
   * The <code>count</code> field will not be modified by this method.
   *
   * @param numBytes the new size of the buffer
   * @return the new backing byte array
   */
  public byte[] ensureCapacity(int numBytes) {
    if (buf.length < numBytes) {
      // Old content is not copied, so callers must refill the buffer after growing it.
      buf = new byte[numBytes];
    }
    return buf;
  }
   /**
    * The size is adjusted as needed as data is written to the buffer. 
    * Use this method to get the size of the data in the buffer so you don't have to use the buf.length directly.
    * @return number of bytes in the buffer 
    */
  public int getSize(){
    return count;
  }
  /**
   * Normally not used.  If a caller writes directly to the buffer, they need
   * to explicitly calculate the number of bytes added to the buffer and adjust
   * the size of the buffer. 
   * @param cnt the number of valid bytes in the buffer
   */
  public void setSize(int cnt){    
    this.count = cnt;
  }
  
  /**
   * Decodes the bytes in the buffer to a String using the specified decoder.
   * @param baseConverter the converter used to decode the bytes
   * @return the decoded String
   * @throws ConversionException if the bytes cannot be decoded
   */
  public String decode( BaseConverter baseConverter ) throws ConversionException{
    return baseConverter.decodeBytes( buf, 0, count );
  }


  /**
   * Use the buffer to back an InputStream.
   * The ResizableBuffer object should not be altered while there are InputStream objects
   * reading from it.
   *
   */
  class BufferInputStream extends InputStream {

    protected int pos;
    protected int mark = 0;

    final BufferPool pool;   //if null, this is an unpooled object to be used over and over by the ResizableBuffer

    private BufferInputStream(){
      pool = null;
    }

    private BufferInputStream( BufferPool pool ){
      this.pool = pool;
    }

    void initialize(){
      this.mark = 0;
      this.pos = 0;
    }
    /**
     * Reads the next byte of data from this input stream.
     */
    public int read() {
      // Masks to 0-255 so byte 0xFF is not confused with -1, end of stream.
      return (pos < count) ? (buf[pos++] & 0xff) : -1;
    }

    /**
     * Reads up to len bytes of data from this input stream into an array of bytes.
     */
    public int read(byte b[], int off, int len) {
      if (b == null) {
          throw new NullPointerException();
      } else if ((off < 0) || (off > b.length) || (len < 0) ||
                 ((off + len) > b.length) || ((off + len) < 0)) {
          throw new IndexOutOfBoundsException();
      }

      if (pos >= count) {
        return -1;
      }

      // Reads are clipped to the valid count, not the array length.
      if (pos + len > count) {
        len = count - pos;
      }
      if (len <= 0) {
        return 0;
      }
      System.arraycopy(buf, pos, b, off, len);
      pos += len;
      return len;
    }

    /**
     * Skips x number of bytes from the input stream.
     */
    public long skip(long n) {
      if (pos + n > count) {
        n = count - pos;
      }
      // Negative n, or pos already past count, skips nothing.
      if (n < 0L) {
        return 0L;
      }
      pos += (int)n;
      return n;
    }

    /**
     * Returns the number of bytes available on the input stream.
     */
    public int available() {
      return count - pos;
    }

    /**
     * Returns true, this input stream supports mark and reset.
     */
    public boolean markSupported(){
      return true;
    }

    /**
     * Mark the current spot on the input stream.
     *
     * @param readLimit ignored
     */
    public void mark(int readLimit){
      mark = pos;
    }

    /**
     * Reset the input stream back to the last marked spot.
     */
    public synchronized void reset() {
      pos = mark;
    }
    /**
     * If this is a pooled object, return it to the pool. 
     */
    public void close() throws IOException{
      // The unpooled stream does nothing on close, so the buffer stays valid.
      if ( pool != null ){
        pool.release(ResizableBuffer.this);   //return the object back to the pool
      }
    }
  }


  /**
   * Use the buffer to back an OutputStream
   *
   */
  class BufferOutputStream extends OutputStream {

    @Override
    public void write( int b ){
      int newcount = count + 1;
      // Grow the byte array if we need a bigger buffer.  Double the size or
      // use newcount depending on what is bigger.  We don't want to go to
      // a useless size, so don't increase the buffer by small increments,
      // like 1 or 2 bytes.
      if (newcount > buf.length) {
          // Grows to at least double size to avoid frequent copies. Example: length 16, count 16,
          // writing 1 byte gives 32.
          byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
          System.arraycopy(buf, 0, newbuf, 0, count);
          buf = newbuf;
      }
      buf[count] = (byte)b;
      count = newcount;
    }
    
    @Override
    public void write( byte[] b, int off, int len ){
      if ((off < 0) || (off > b.length) || (len < 0) ||
              ((off + len) > b.length) || ((off + len) < 0)) {
          throw new IndexOutOfBoundsException();
      } else if (len == 0) {
          return;
      }
      int newcount = count + len;
      if (newcount > buf.length) {
          // Doubling is not enough for a large write, so newcount wins. Example: length 16, count
          // 10, len 100 gives 110.
          byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
          System.arraycopy(buf, 0, newbuf, 0, count);
          buf = newbuf;
      }
      System.arraycopy(b, off, buf, count, len);
      count = newcount;
    }
    
    /*
     * Writes the contents of the byte array into the specified output stream.
     */
    public void writeTo(OutputStream out) throws IOException {
      out.write(buf, 0, count);
    }

    /**
     * Resets the count field of this byte array output stream to zero, so that all currently accumulated
     * output in the output stream is discarded. The output stream can be used again, reusing the already allocated buffer space.
     */
    public void reset() {
      count = 0;
    }

    /**
     * Creates a newly allocated byte array.
     */
    public byte[] toByteArray() {
      byte[] newArray = new byte[count];
      System.arraycopy(buf, 0, newArray, 0, count);
      return newArray;
    }

    /**
     * Returns the current size of the buffer.
     *
     * @return  the value of the <code>count</code> field, which is the number
     *          of valid bytes in this buffer.
     */
    public int size() {
      return count;
    }
  }
}
