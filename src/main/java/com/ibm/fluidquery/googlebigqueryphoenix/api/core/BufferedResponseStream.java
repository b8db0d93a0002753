package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.ClientProtocolException;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.ResponseHandler;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.CloseableHttpResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryutil.Constants;
import com.ibm.fluidquery.googlebigqueryutil.TempFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Buffers an HTTP response locally, in memory or in a file, and exposes its content as a stream. Once the stream
 * has been closed it must not be re-opened; the call to copy() will produce a new, independent object with its own
 * open stream.
 */
public class BufferedResponseStream extends InputStream implements ResponseHandler {
	/** The current content stream (after decoding). **/
	private InputStream source;
	/** Indicates the HTTP response's Content-Encoding. **/
	private ContentEncoding encoding;
	/** Indicates whether the content is stored in a file, rather than as bytes in memory. **/
	private boolean streamed = false;
	/** The cache file containing the entire buffered response; only valid when streamed is true. **/
	private CacheFile store = null;
	/** The buffered response bytes, when stored in memory. **/
	private byte[] memoryBytes = null;
	/** The length in bytes of the content. **/
	private long length;
	/** The low-level entity, if it hasn't been flattened yet. **/
	private ResourceEntity entity = null;
	/**
	 * Optional AES key used to encrypt &quot;streamed&quot; response data that has been buffered as a file, not a
	 * byte array.
	 */
	private byte[] key;
	/** The buffer size, and the size from which a streamed response is stored in a file. **/
	final static int bufferSize = 1024 * 1024 * 2;
	/** Cached result of peek(). **/
	private byte[] peekCache = null;

	/**
	 * Create a response stream without any buffered data. bufferResponse() must be called before the object can be
	 * used.
	 * 
	 * @param forceFile If true, store to a file whenever possible; otherwise store to memory whenever possible.
	 * @param cache     Whether or not to encrypt the stored data.
	 */
	public BufferedResponseStream(boolean forceFile, boolean cache) {
		// forceFile only presets streamed; bufferResponse sets it back to false for any body
		// shorter than bufferSize, so small responses still stay in memory.
		if (forceFile) {
			streamed = true;
		}
		if (cache) {
			// The two 64-bit halves of a random UUID fill a 16-byte AES key. Each instance gets
			// its own key, and copies receive it through the copy constructor, so a file this
			// object writes can only be read by this object or its copies.
			ByteBuffer bb = ByteBuffer.allocate(16);
			UUID uuid = UUID.randomUUID();
			bb.putLong(0, uuid.getMostSignificantBits());
			bb.putLong(8, uuid.getLeastSignificantBits());
			key = bb.array();
		} else {
			key = null;
		}
	}

	/**
	 * Create a stream over the supplied bytes. Whenever copy() is called, the same data will be buffered as a byte
	 * array, and exposed as a new stream.
	 * 
	 * @param by The data to be exposed.
	 */
	public BufferedResponseStream(byte[] by) {
		// The array is referenced, not copied. Later changes to it show through this stream and
		// through every copy.
		source = new ByteArrayInputStream(by);
		encoding = ContentEncoding.IDENTITY;
		streamed = false;
		store = null;
		memoryBytes = by;
		length = memoryBytes.length;
		key = null;
	}

	/**
	 * Get a new, separate stream over the data that was buffered to this stream.
	 * 
	 * @return A stream with the same underlying data as &quot;this&quot;, but with its own independent read pointer,
	 *         and the ability to be closed independently.
	 * @throws PhoenixError on failure to buffer the new copy
	 */
	public BufferedResponseStream copy() {
		return new BufferedResponseStream(this);
	}

	/**
	 * Create a new BufferedResponseStream sharing the buffered data of another such stream, with its own open stream.
	 * 
	 * @param that The existing stream to copy.
	 */
	private BufferedResponseStream(BufferedResponseStream that) {
		// Copies share store, memoryBytes, entity and key with the original. Only source is new,
		// so closing one copy leaves the others readable.
		encoding = that.encoding;
		streamed = that.streamed;
		store = that.store;
		memoryBytes = that.memoryBytes;
		length = that.length;
		entity = that.entity;
		key = that.key;
		reopen();
	}

	/**
	 * Performs the conversion of the HttpResponse to a stream by buffering to memory/disk. The response handler must
	 * return the CloseableHttpResponse returned by this method.
	 * 
	 * @param response The response to be buffered.
	 * @return The same parameter.
	 * @throws IOException If the input stream has a read failure, or if a cache file cannot be opened at all.
	 */
	public CloseableHttpResponse bufferResponse(HttpResponse response) throws IOException {
		// The encoding is detected first so that every branch below wraps its stream with the same
		// decoder.
		encoding = ContentEncoding.detectEncoding(response);
		byte[] init = null;
		InputStream dis = null;
		// With no entity, the body is treated as empty and held in memory.
		if (response.getEntity() == null)
			init = Constants.EMPTY_BYTES;
		else if ((response.getEntity() instanceof ResourceEntity)
				&& (((ResourceEntity) response.getEntity()).getFile() != null)) {
			// A file-backed ResourceEntity is read in place rather than buffered a second time.
			entity = (ResourceEntity) response.getEntity();
		} else {
			dis = response.getEntity().getContent();
			// The first read uses a bufferSize buffer. Only a result of bufferSize bytes or more
			// leads to the whole-body branches below.
			init = TextUtils.readBytes(dis, new byte[BufferedResponseStream.bufferSize]);
		}
		if (entity != null) {
			// Reference an existing file
			source = encoding.decode(entity.getContent());
			store = new CacheFile(entity.getFile());
			streamed = true;
			// length is the stored file size, which is the encoded byte count rather than the
			// decoded one.
			length = store.sizeBytes();
		} else if (init.length < BufferedResponseStream.bufferSize) {
			// Store the data to memory - it's only small
			// Do this if not reading a file and it's less than 2MB
			streamed = false;
			memoryBytes = init;
			if (dis != null)
				dis.close();
		} else if (!streamed) {
			// Store the whole response in a byte array
			byte[] more = TextUtils.readBytes(dis, null);
			// When not forced to a file, the rest of the body is read and appended after init, so
			// memory use grows with the body.
			TextUtils.closeQuietly(dis);
			// For example, 2 MiB in init plus 3 MiB in more gives a 5 MiB array.
			memoryBytes = new byte[init.length + more.length];
			System.arraycopy(init, 0, memoryBytes, 0, init.length);
			System.arraycopy(more, 0, memoryBytes, init.length, more.length);
		} else {
			// Store the data to a file - it's at least 2MB
			// Open a temporary file with an OutputStream, copy the data to that stream, and
			// use a CacheFile to reference it.
			store = new CacheFile(TempFile.createTempFile("page"));
			// The cipher stream is closed before chunks, which writes its final padded block. Data
			// is encrypted after content encoding, so reads must decrypt first and decode second.
			try (OutputStream chunks = store.openOutput()) {
				// Encrypt the stream with AES-CBC zero-IV encryption if requested to
				try (OutputStream file = (key == null) ? chunks : new CipherOutputStream(chunks, createCipher(true))) {
					file.write(init);
					byte[] by = new byte[BufferedResponseStream.bufferSize];
					int read = dis.read(by);
					while (read > 0) {
						file.write(by, 0, read);
						read = dis.read(by);
					}
					TextUtils.closeQuietly(dis);
				}
			}
			// Finally open the stream over the detected encoding, using a
			// CacheFile to reference the file
			length = store.sizeBytes();
			InputStream ciphertext = store.openInput(true);
			if (key != null) {
				ciphertext = new CipherInputStream(ciphertext, createCipher(false));
			}
			// Decryption wraps the file first and the content decoder wraps that, mirroring the
			// write order.
			source = encoding.decode(ciphertext);
		}
		if (memoryBytes != null) {
			// An empty body skips the decoder, because a GZIPInputStream reads its header on
			// construction and would fail on zero bytes.
			if (memoryBytes.length > 0) {
				source = encoding.decode(new ByteArrayInputStream(memoryBytes));
			} else {
				source = new ByteArrayInputStream(memoryBytes);
			}
			// In-memory length is the encoded size too.
			length = memoryBytes.length;
		}
		// The cast requires a CloseableHttpResponse; any other HttpResponse fails here, after
		// buffering has already happened.
		return (CloseableHttpResponse) response;
	}

	@Override
	public int read() throws IOException {
		if (source == null) {
			throw new IOException("Stream closed on read()");
		}
		return source.read();
	}

	@Override
	public int read(byte by[]) throws IOException {
		return read(by, 0, by.length);
	}

	/**
	 * Unlike most streams, this keeps reading until len bytes arrive or the source ends, so a
	 * short count always means end of data.
	 */
	@Override
	public int read(byte by[], int off, int len) throws IOException {
		if (source == null) {
			throw new IOException("Stream closed on read(byte[],int,int)");
		} else if ((off < 0) || (len < 0) || (off + len > by.length)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		} else {
			int total = 0;
			while (len > 0) {
				int read = source.read(by, off, len);
				if (read < 0) {
					break;
				} else {
					off += read;
					len -= read;
					total += read;
				}
			}
			// -1 is returned only when nothing at all was read.
			if (total == 0) {
				return -1;
			} else {
				return total;
			}
		}
	}

	@Override
	public long skip(long count) throws IOException {
		if (source == null) {
			throw new IOException("Stream closed");
		}
		return source.skip(count);
	}

	@Override
	public int available() throws IOException {
		if (source == null) {
			throw new IOException("Stream closed");
		}
		return source.available();
	}

	public boolean isOpen() {
		return (source != null);
	}

	@Override
	public void close() throws IOException {
		// Repeated close() calls are harmless. Buffered data (store, memoryBytes) is kept, so
		// copy() still works after close.
		if (source != null) {
			source.close();
			source = null;
		}
		peekCache = null;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	/**
	 * Get the locally buffered length of the opened stream, in bytes.
	 * 
	 * @return the total length of the opened stream, in bytes
	 */
	public long getLength() {
		return length;
	}

	/**
	 * Get the first &quot;size&quot; bytes of this response stream, which has presumably been decoded. A separate
	 * stream will be created and then closed. In the case of failure, peek() will return zero-length bytes.
	 * 
	 * @param size The maximum number of bytes to return. If not positive, will get all characters.
	 * @return The first &quot;size&quot; decoded bytes of this stream; the value can be cached until close() is called.
	 */
	public byte[] peek(int size) {
		// Return the cached result if available and requested to return the same amount
		// of data
		if ((peekCache != null) && (peekCache.length == size))
			return peekCache;
		// A cache hit needs the cached length to equal size, so a body shorter than size is reread
		// on every call. peek opens its own stream, so the position of source is unaffected.
		InputStream dis = null;
		try {
			peekCache = null;
			if (streamed) {
				if (store == null) {
					return Constants.EMPTY_BYTES;
				} else if (entity == null) {
					dis = store.openInput(false);
					if (key != null) {
						dis = new CipherInputStream(dis, createCipher(false));
					}
				} else {
					dis = entity.openStream();
				}
				dis = encoding.decode(dis);
			} else {
				if (memoryBytes == null) {
					return Constants.EMPTY_BYTES;
				} else {
					dis = encoding.decode(new ByteArrayInputStream(memoryBytes));
				}
			}
			// A non-positive size passes no buffer, which is the case documented above as reading
			// everything.
			peekCache = TextUtils.readBytes(dis, (size <= 0) ? null : new byte[size]);
		} catch (IOException ex) {
			// On failure peekCache stays null, so the next call tries again.
			return Constants.EMPTY_BYTES;
		} finally {
			TextUtils.closeQuietly(dis);
		}
		return peekCache;
	}

	/** {@inheritDoc} **/
	@Override
	public String toString() {
		// Shows at most the first 1024 decoded bytes.
		return TextUtils.fromUtf8Bytes(peek(1024));
	}

	/** Re-opens the buffered stream for reading, from the entity or cache file if streamed, or from memoryBytes otherwise. **/
	public void reopen() {
		// The previous stream is closed in finally, after the new one is built, and even if
		// building it fails.
		final InputStream prev = source;
		try {
			InputStream dis = null;
			if (streamed) {
				if (entity != null) {
					entity.consumeContent();
					dis = entity.getContent();
				} else if (store != null) {
					dis = store.openInput(true);
					if (key != null) {
						dis = new CipherInputStream(dis, createCipher(false));
					}
				}
			} else if (memoryBytes != null && memoryBytes.length > 0) {
				dis = new ByteArrayInputStream(memoryBytes);
			}
			// Without data the result is an empty stream rather than null, so isOpen() is true
			// after reopen().
			if (dis == null) {
				source = new ByteArrayInputStream(Constants.EMPTY_BYTES);
			} else if (encoding == ContentEncoding.IDENTITY) {
				source = dis;
			} else {
				source = encoding.decode(dis);
			}
		} catch (IOException ex) {
			// The checked IOException becomes an unchecked PhoenixError, which is what copy()
			// throws.
			throw PhoenixError.ioError(ex);
		} finally {
			TextUtils.closeQuietly(prev);
		}
	}

	/**
	 * A new Cipher is built per stream because Cipher objects hold state. Both directions must use
	 * the same key and the same fixed IV.
	 */
	private Cipher createCipher(boolean encrypt) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
					new IvParameterSpec(new byte[16]));
			return c;
		} catch (Exception ex) {
			throw PhoenixError.createLoggedError(null, ex, 9937);
		}
	}

	/** Retain this as a cached response. **/
	// package
	void retain() {
		// Only file-backed data is marked; in-memory responses need no marking.
		if (streamed && store != null) {
			store.markCached();
		}

	}

	/** Release this as a no-longer-cached response. **/
	// package
	void release() {
		if (streamed && store != null) {
			store.unmarkCached();
		}
	}

	//
	// Implement ResponseHandler.
	//

	/** {@inheritDoc} **/
	@Override
	public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		return bufferResponse(response);
	}
}
