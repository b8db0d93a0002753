/*
 * Holds bytes in one growable array, where count marks how many bytes are valid. One shared output
 * stream fills the array from index zero, and one shared input stream reads indices zero to count.
 * Both inner streams read the outer data and count fields, so they see any growth at once. Typical
 * order: getOutputStream or readFully to fill, getInputStream to rewind and read, and release
 * before reuse.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import com.ibm.fluidquery.googlebigqueryutil.ConversionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamBuffer {

	protected byte[] data;
 
	protected int count;

	private int maxRetainedSize;

	private BufferInputStream input;
	
	private BufferOutputStream output;

	private static final int CHUNK_SIZE = 64 * 1024;

	public StreamBuffer(int initialSize) {
		data = new byte[initialSize];
		input = new BufferInputStream();
		output = new BufferOutputStream();
		// Threshold above which release swaps in a smaller array, so a pooled buffer does not keep
		// a large allocation.
		maxRetainedSize = 10 * initialSize;
	}
	
	public OutputStream getOutputStream() {
		// Resetting count means each write pass replaces the earlier contents instead of appending
		// to them.
		count = 0;
		return this.output;
	}


 public InputStream getInputStream() {
  input.rewind();
  return this.input;
 }


	public InputStream readFully(InputStream src) throws IOException {
		input.rewind();
		int inTotalRead = 0;
		int maxBytesToRead = 0;
		// The loop ends when read returns 0 or -1; a zero-length array therefore yields count 0.
		int bytesRead = src.read(data, 0, data.length);
		while (bytesRead > 0) {
			inTotalRead += bytesRead;
			// Grows only when the array is exactly full: a 32 KB array reading 100 KB grows to 96
			// KB, then to 160 KB, and ends with count 100 KB.
			if (data.length - inTotalRead == 0) {
				byte[] resized = new byte[data.length + CHUNK_SIZE];
				System.arraycopy(this.data, 0, resized, 0, this.data.length);
				data = resized;
			}
			maxBytesToRead = data.length - inTotalRead;
			bytesRead = src.read(data, inTotalRead, maxBytesToRead);
		}
		this.count = inTotalRead;
		return this.input;
	}
	
 public InputStream readFullyChunked(InputStream src, int chunkSize) throws IOException {
  input.rewind();
  int inTotalRead = 0;
  int maxBytesToRead = 0;

  int bytesRead = src.read(data, 0, data.length);
  while (bytesRead > 0) {
   inTotalRead += bytesRead;

   if (data.length - inTotalRead == 0) {
    byte[] resized = new byte[data.length + chunkSize];
    System.arraycopy(this.data, 0, resized, 0, this.data.length);
    data = resized;
   }

   maxBytesToRead = data.length - inTotalRead;
   bytesRead = src.read(data, inTotalRead, maxBytesToRead);
  }

  this.count = inTotalRead;
  return this.input;
 }
 
	public byte[] getBuffer () {
		return data;
	}
	
	 /**
	  * Replaces the array without copying the old bytes, so call it before filling data, then
	  * record the filled length with setSize.
	  */
	 public byte[] ensureCapacity(int length) {
		  if (data.length < length) {
			  data = new byte[length];
		  }
		  return data;
	}
	

	public int size() {
		return count;
	}

	public void setSize(int size) {
		this.count = size;
  }
 
 public String decodeString(BaseConverter cnv) throws ConversionException {
  // Decodes only the first count bytes; bytes past count are ignored.
  return cnv.decodeBytes(this.data, 0, this.count);
 }

	public void release() {

		if (count > maxRetainedSize) {
			data = null;
			data = new byte[maxRetainedSize];
		}
		// count is not changed here; only the read position and mark return to zero.
		input.rewind();
	}

	/**
	 * Input stream reading the buffered bytes.
	 */
	class BufferInputStream extends InputStream {

		protected int pos;

		protected int mark = 0;

		void rewind() {
  			mark = 0;
			pos = 0;
		}

		@Override
		public int read() {
			// Masking with 0xff returns bytes as 0 to 255, so they never collide with the -1 end
			// marker.
			return (pos < count) ? (data[pos++] & 0xff) : -1;
		}


		@Override
		public int read(byte b[], int off, int len) {
			if (b == null) {
				throw new NullPointerException();
			}
			if (off < 0 || off > b.length || len < 0 || off + len > b.length
					|| off + len < 0) {
				throw new IndexOutOfBoundsException();
			}
			if (pos >= count)
				return -1;
			// Clamps the request to the bytes left; a zero-length request before the end returns 0
			// rather than -1.
			if (pos + len > count)
				len = count - pos;
			if (len <= 0)
				return 0;
			System.arraycopy(data, pos, b, off, len);
			pos += len;
			return len;
		}
		

		@Override
		public long skip(long n) {
			// Clamps to the bytes left, and a negative n returns 0 without moving the position.
			if (pos + n > count)
				n = count - pos;
			if (n < 0)
				return 0;
			pos += n;
			return n;
		}

		
		@Override
		public int available() {
			return count - pos;
		}

		@Override
		public boolean markSupported() {
			return true;
		}

		@Override
		public void mark(int readAheadLimit) {
			// The read-ahead limit is ignored because every byte stays in memory until the next
			// rewind.
			mark = pos;
		}

  @Override
  public synchronized void reset() {
   pos = mark;
  }


  @Override
  public void close() throws IOException {
  }
	}

	/**
	 * Output stream appending to the buffer, growing it as needed.
	 */
	class BufferOutputStream extends OutputStream {


		@Override
		public void write(int b) {
			int newcount = count + 1;
			if (newcount > data.length) {
				// Doubles the array or grows it to the exact need, whichever is larger: length 4
				// with count 3 plus 10 bytes gives max(8, 13) = 13.
				byte newbuf[] = new byte[Math.max(data.length << 1, newcount)];
				System.arraycopy(data, 0, newbuf, 0, count);
				data = newbuf;
			}
			data[count] = (byte) b;
			count = newcount;
		}


		@Override
		public void write(byte b[], int off, int len) {
			if ((off < 0) || (off > b.length) || (len < 0)
					|| ((off + len) > b.length) || ((off + len) < 0)) {
				throw new IndexOutOfBoundsException();
			} else if (len == 0) {
				return;
			}
			int newcount = count + len;
			if (newcount > data.length) {
				byte newbuf[] = new byte[Math.max(data.length << 1, newcount)];
				System.arraycopy(data, 0, newbuf, 0, count);
				data = newbuf;
			}
			System.arraycopy(b, off, data, count, len);
			count = newcount;
		}

		public void writeTo(OutputStream out) throws IOException {
			out.write(data, 0, count);
		}


		public void reset() {
			count = 0;
		}


		/**
		 * Returns a copy of exactly count bytes, so later writes do not change it.
		 */
		public byte[] toByteArray() {
			byte newbuf[] = new byte[count];
			System.arraycopy(data, 0, newbuf, 0, count);
			return newbuf;
		}


		public int size() {
			return count;
		}


	}
}
