/*
 * Holds a binary value as a plain byte array and serves it in several forms: raw bytes, hex text,
 * raw or hex-encoded streams, and Blob or Clob adapters built over those streams. getBinaryStream,
 * getString and getCharacterStream expose the hex form, two characters per byte, while getBytes
 * and getBinaryStreamDirect expose the raw bytes. resolveBlob and getClob turn wrapStreams off so
 * they get an unwrapped stream or reader, then set it back to true. write and read carry the array
 * with a length prefix in which -1 marks null.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import com.ibm.fluidquery.googlebigqueryutil.ByteArrays;
import com.ibm.fluidquery.googlebigqueryutil.HexEncodingInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

public class BytesData extends BaseData {

    static private String footprint = "$Revision$";

    /**
     * The array is held by reference, so whoever passed it in shares it with this holder.
     */
    protected byte[] data;

    /**
     * Controls whether getBinaryStreamDirect, getBinaryStreamDirectDecoded and the two
     * character-stream getters wrap their result in a length limiter; the hex binary streams are
     * wrapped regardless of it.
     */
    private boolean wrapStreams = true;

    public BytesData() {
        this.type = 2;
    }

    @Override
    public void setWrapStreams(boolean wrapStreams) {
        this.wrapStreams = wrapStreams;
    }

    @Override
    public void populate(BaseData data) throws SQLException {
        super.populate(data);

        if (!this.isNull) {
            if (data instanceof BytesData) {
                // Another BytesData shares its array directly rather than copying it.
                this.data = ((BytesData) data).data;
            }
            else {
                // Other kinds convert through their own getBytes, with no limit and no converter.
                this.data = data.getBytes(-1 /* Unlimited */, null,
                                    this.connection.exceptions);
            }
        }

        this.type = 2;
    }

    @Override
    protected void loadBindings() throws SQLException {
        // The first binding must be a byte array or null; a null leaves data untouched and only
        // sets isNull.
        byte[] value = (byte[]) this.bindings[0];

        if (null == value) {
            this.isNull = true;
        }
        else {
            this.isNull = false;
            this.data = value;
        }

    }

    @Override
    public void setBytes(byte[] data) throws SQLException {
        this.type = 2;
        this.bound = false;
        this.bindings = null;

        // A null array becomes a SQL null; in both cases type is fixed to 2 and pending bindings
        // are dropped.
        if (null == data) {
            this.isNull = true;
            this.data = null;
        }
        else {
            this.isNull = false;
            this.data = data;
        }
    }

    @Override
    public void setNull(int type) throws SQLException {
        if ( !isSupportedType(type) ) {
            throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.",
                                   "HY000"); //$NON-NLS-1$
        }

        this.isNull = true;
        // The type accepted by isSupportedType is stored as the type this null value reports.
        this.type = type;
        this.data = null;
        this.bound = false;
        this.bindings = null;
    }

    @Override
    public void reset() {
        this.isNull = true;
        this.data = null;
        this.bound = false;
        this.bindings = null;
    }

    @Override
    public void setData(int internalTypeIndicator, Object data)
            throws SQLException {
        // The indicator is not consulted. A non-null value must be a byte array, or the cast
        // throws a ClassCastException that is not wrapped.
        if (null == data) {
            this.isNull = true;
        }
        else {
            this.data = (byte[]) data;
            this.isNull = false;
        }

        this.type = 2;
        this.bound = false;
        this.bindings = null;
    }

    @Override
    public void setData(Object data) throws SQLException {
        // Works out the indicator from the value and delegates to the two-argument form, which
        // does not use it.
        int internalTypeIndicator = internalTypeOf(data);
        setData(internalTypeIndicator, data);
    }

    @Override
    public Object getObject() throws SQLException {
        if (this.isNull) {
            return null;
        }

        return this.data;
    }

    @Override
    public InputStream getBinaryStream(int maxBytes, BaseConnection c,
                                       BaseExceptions exceptions) throws SQLException {
        if (this.isNull)
            return null;

        try {
            InputStream retval = null;
            // Bytes are hex-encoded as they are read, so the stream yields two bytes for each
            // source byte.
            retval = new HexEncodingInputStream(new ByteArrayInputStream(
                                                        this.data));

            // Example: 3 source bytes give an estimated 6 encoded bytes, which are passed to the
            // limiter.
            int estimatedLength = this.data.length * 2;

            // The stream was just built, so this branch always wraps it, whatever wrapStreams
            // says. A maxBytes of -1 leaves the limit as the constructor set it.
            if (null != retval) {
                if (!(retval instanceof LengthLimitedStream)) {
                    retval = new LengthLimitedStream(retval, estimatedLength,
                                                     c, exceptions);
                }

                if (maxBytes != -1) {
                    ((LengthLimitedStream) retval).limit = maxBytes;
                }
            }

            return retval;
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;

            throw exceptions.createException(6024);
        }
    }

    @Override
    public InputStream getBinaryStreamDecoded(int maxBytes, BaseConnection c,
                                              BaseExceptions exceptions, boolean tableIsAlwaysY)
                                       throws SQLException {
        if (this.isNull)
            return null;

        try {
            InputStream retval = null;
            // Same hex encoding as getBinaryStream; tableIsAlwaysY is not used here.
            retval = new HexEncodingInputStream(new ByteArrayInputStream(
                                                        this.data));

            int estimatedLength = this.data.length * 2;

            if (null != retval) {
                if (!(retval instanceof LengthLimitedStream)) {
                    retval = new LengthLimitedStream(retval, estimatedLength,
                                                     c, exceptions);
                }

                if (maxBytes != -1) {
                    ((LengthLimitedStream) retval).limit = maxBytes;
                }
            }

            return retval;
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;

            throw exceptions.createException(6024);
        }
    }

    @Override
    public Blob resolveBlob(BaseConnection c, BaseExceptions exceptions)
                                                       throws SQLException {
        if (this.isNull) {
            return null;
        }

        try {
            // With wrapping off, getBinaryStreamDirect returns the bare ByteArrayInputStream, so
            // the Blob reads all the raw bytes. The flag is set back to true afterwards, not to
            // its earlier value.
            this.wrapStreams = false;
            InputStream tis = getBinaryStreamDirect(-1 /* Unlimited */, c,
                                                    exceptions);
            this.wrapStreams = true;

            StreamBlobSource streamSource = new StreamBlobSource(exceptions,
                                                                 tis);

            // A new Blob is built on every call; nothing is cached in data.
            Blob retval = new BlobImpl(streamSource, c, exceptions);

            return retval;
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            throw exceptions.createException(6024);
        }
    }

    @Override
    public byte[] getByteArray() throws SQLException {
        // Returns the held array itself, without checking isNull.
        return this.data;
    }

    @Override
    public byte[] getBytes(int maxBytes, BaseConverter googlebigquerybaseconverter,
                           BaseExceptions exceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }

        // When no truncation happens, the caller receives the held array itself, not a copy.
        byte[] data = this.data;

        try {
            // Truncates the result if we have too many bytes
            if ((maxBytes != -1) && (data.length > maxBytes)) {
                byte[] temp2 = new byte[maxBytes];
                System.arraycopy(data, 0, temp2, 0, maxBytes);
                data = temp2;
            }

            return data;
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            throw exceptions.createException(6024);
        }
    }

    @Override
    public Reader getCharacterStream(int maxChars, BaseConnection c,
                                     BaseExceptions exceptions) throws SQLException {
        if (this.isNull)
            return null;

        try {
            // The reader serves hex text, two characters per byte.
            String s = ByteArrays.toHexString(this.data,
                                        this.data.length);
            Reader retval = new StringReader(s);

            // Example: 5 bytes give 10 hex characters as the estimated length.
            int estimatedLength = this.data.length * 2;

            if ((null != retval) && this.wrapStreams) {
                if (!(retval instanceof LengthLimitedReader)) {
                    retval = new LengthLimitedReader(retval, estimatedLength, c,
                                                     exceptions);
                }

                // The limit set is maxChars / 2, using integer division; maxChars 9 gives a limit
                // of 4.
                if (maxChars != -1) {
                    ((LengthLimitedReader) retval).limit = maxChars / 2;
                }
            }

            return retval;
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;

            throw exceptions.createException(6024);
        }
    }

    @Override
    public Reader getCharacterStreamDecoded(int maxChars, BaseConnection c,
                                            BaseExceptions exceptions, boolean tableIsAlwaysY)
                                     throws SQLException {
        if (this.isNull)
            return null;

        try {
            // Same hex text as getCharacterStream; tableIsAlwaysY is not used here.
            String s = ByteArrays.toHexString(this.data,
                                        this.data.length);
            Reader retval = new StringReader(s);

            int estimatedLength = this.data.length * 2;

            if ((null != retval) && this.wrapStreams) {
                if (!(retval instanceof LengthLimitedReader)) {
                    retval = new LengthLimitedReader(retval, estimatedLength, c,
                                                     exceptions);
                }

                if (maxChars != -1) {
                    ((LengthLimitedReader) retval).limit = maxChars / 2;
                }
            }

            return retval;
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;

            throw exceptions.createException(6024);
        }
    }

    @Override
    public String getString(int maxChars, BaseExceptions exceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }

        try {
            // Example: two bytes with maxChars 3 give four hex characters, which are then cut to
            // the first three.
            String retval = ByteArrays.toHexString(this.data,
                                             this.data.length);

            // Truncates the result if we have too many characters
            if ((maxChars != -1) && (retval.length() > maxChars)) {
                retval = retval.substring(0, maxChars);
            }

            return retval;
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            throw exceptions.createException(6024);
        }
    }

    @Override
    public InputStream getBinaryStreamDirect(int maxBytes, BaseConnection c,
                                             BaseExceptions exceptions) throws SQLException {
        if (this.isNull)
            return null;

        try {
            InputStream retval = null;
            // Raw bytes, not hex, so the estimate equals the array length.
            retval = new ByteArrayInputStream(this.data);

            int estimatedLength = this.data.length;

            // With wrapStreams off, as resolveBlob sets it, the bare ByteArrayInputStream is
            // returned and maxBytes is ignored.
            if ((null != retval) && this.wrapStreams) {
                if (!(retval instanceof LengthLimitedStream)) {
                    retval = new LengthLimitedStream(retval, estimatedLength, c,
                                                     exceptions);
                }

                if (maxBytes != -1) {
                    ((LengthLimitedStream) retval).limit = maxBytes;
                }
            }

            return retval;
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;

            throw exceptions.createException(6024);
        }
    }

    @Override
    public InputStream getBinaryStreamDirectDecoded(int maxBytes, BaseConnection c,
                                                    BaseExceptions exceptions, boolean tableIsAlwaysY)
                                             throws SQLException {
        if (this.isNull) {
            return null;
        }

        try {
            InputStream retval = null;
            // Same as getBinaryStreamDirect; tableIsAlwaysY is not used here.
            retval = new ByteArrayInputStream(this.data);

            int estimatedLength = this.data.length;

            if ((null != retval) && this.wrapStreams) {
                if (!(retval instanceof LengthLimitedStream)) {
                    retval = new LengthLimitedStream(retval, estimatedLength, c,
                                                     exceptions);
                }

                if (maxBytes != -1) {
                    ((LengthLimitedStream) retval).limit = maxBytes;
                }
            }

            return retval;
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            throw exceptions.createException(6024);
        }
    }

    @Override
    public Clob getClob(BaseConnection c, BaseExceptions exceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }

        try {
            // Same toggle as in resolveBlob, so the Clob reads the full hex text through an
            // unwrapped StringReader.
            this.wrapStreams = false;
            Reader trs = getCharacterStream(-1 /* Unlimited */, c, exceptions);
            this.wrapStreams = true;

            ReaderClobSource readerSource = new ReaderClobSource(exceptions,
                                                                 trs);

            Clob clob = new ClobImpl(readerSource, c, exceptions);

            return clob;

        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            throw exceptions.createException(6024);
        }
    }

    @Override
    public void write(ValueWriter writer) throws SQLException {
        if (this.isNull) {
            // A length of -1 stands for null, which keeps a zero-length array distinct from null.
            writer.writeInt(-1);
        }
        else {
            writer.writeInt(this.data.length);
            // The length goes first so that read can size its buffer before it reads the bytes.
            writer.writeBytes(this.data, 0, this.data.length);
        }
    }

    @Override
    public void read(ValueReader reader) throws SQLException {
        int jlen = reader.readInt();

        if (-1 == jlen) {
            // The old array is kept, but isNull hides it.
            this.isNull = true;
        }
        else {
            // A new array each time, so arrays shared with other holders are not overwritten.
            this.data = new byte[jlen];

            reader.readBytes(this.data, 0, jlen);
            this.isNull = false;
        }

        // A value that has been read replaces any pending bindings.
        this.bound = false;
        this.bindings = null;
    }

}
