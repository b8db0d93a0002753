/*
 * Holds a binary large-object value for a column or parameter, either as a LobStorage handle or as
 * a Blob, and the isNull flag decides whether the held object counts. Values arrive through
 * setLob, setData, loadBindings, populate or read, and setLob, setData and read also drop any
 * pending bindings. The first accessor that needs a Blob goes through resolveBlob, which replaces
 * a LobStorage with a BlobImpl adapter in place. Later getBytes, getString and stream calls then
 * reuse that one adapter. closeLob releases whichever of the two forms is held at that moment.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import com.ibm.fluidquery.googlebigqueryutil.ByteArrays;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class BlobData extends BaseData {

    static private String footprint = "$Revision$";

    /**
     * Either a LobStorage handle or, once resolveBlob has run, the Blob that wraps it; only
     * meaningful while isNull is false.
     */
    protected Object data;

    /**
     * When true, the stream getters wrap the raw stream in a LengthLimitedStream so that a byte
     * limit can be applied to it.
     */
    private boolean wrapStreams = true;

    public BlobData() {
        this.type = 19;
    }

    @Override
    public void setWrapStreams(boolean wrapStreams) {
        this.wrapStreams = wrapStreams;
    }

    @Override
    public void populate(BaseData data) throws SQLException {
        // The base copy runs first, and the null test and the connection used below are read only
        // after it.
        super.populate(data);

        if (!this.isNull) {
            if (data instanceof BlobData) {
                // Another BlobData hands over its object directly, so both holders share the same
                // storage or adapter.
                this.data = ((BlobData) data).data;
            }
            else {
                // Any other kind converts itself through its own resolveBlob, using this holder's
                // connection.
                this.data = data.resolveBlob(this.connection, this.connection.exceptions);
            }
        }

        // Type is set back to 19 after the base copy, whatever type the source carried.
        this.type = 19;
    }

    @Override
    protected void loadBindings() throws SQLException {
        // Only the first binding is used; a null there marks the value as null and also clears
        // data.
        Object value = this.bindings[0];

        if (null == value) {
            this.isNull = true;
        }
        else {
            this.isNull = false;
        }

        this.data = value;
    }

    @Override
    public void setNull(int type) throws SQLException {
        if ( !isSupportedType(type) ) {
            throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.",
                                   "HY000"); //$NON-NLS-1$
        }

        // The given type is kept, so a null value can report a type other than 19.
        this.isNull = true;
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
    public void setLob(LobStorage data) throws SQLException {
        this.type = 19;
        this.bound = false;
        this.bindings = null;

        // A null storage becomes a SQL null; any other storage is held as is until resolveBlob
        // wraps it.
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
    public void setData(int internalTypeIndicator, Object data)
            throws SQLException {
        // A null argument only sets isNull. internalTypeIndicator is not consulted, and type is
        // reset to 19 in every case.
        if (null != data) {
            this.data = data;
            this.isNull = false;
        }
        else {
            this.isNull = true;
        }

        this.type = 19;

        this.bound = false;
        this.bindings = null;
    }

    @Override
    public Object getObject() throws SQLException {
        if (this.isNull) {
            return null;
        }

        return this.data;
    }

    @Override
    public Blob getBlob() throws SQLException {
        // Returns null for a null value and wraps any LobStorage through resolveBlob.
        if (this.isNull) {
            return null;
        }

        // The exceptions object is taken from the connection, or is null when no connection is
        // attached.
        return resolveBlob(this.connection,
                           (null == this.connection) ? null : this.connection.exceptions);
    }

    @Override
    public Blob resolveBlob(BaseConnection c, BaseExceptions exceptions)
                                                       throws SQLException {
        if (this.isNull) {
            return null;
        }

        try {
                // The adapter replaces the storage in data, so the wrap happens once and later
                // calls get the same Blob whatever connection they pass. For example, if getBytes
                // runs first, the cached adapter is the one it built with a null connection.
                if (this.data instanceof LobStorage) {
                    this.data = new BlobImpl((LobStorage) this.data, c,
                                                exceptions);
                }

                // Anything held that is not LobStorage is expected to be a Blob already.
                return (Blob) this.data;
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            // Non-SQL failures, such as a failed cast, become the driver's error 6024.
            throw exceptions.createException(6024);
        }
    }

    @Override
    public byte[] getBytes(int maxBytes, BaseConverter googlebigquerybaseconverter,
                           BaseExceptions exceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }

        try {
            // Resolved with a null connection; if data was already wrapped, the cached adapter is
            // used unchanged.
            Blob realBlob = resolveBlob(null, exceptions);
            long lobLength = realBlob.length();
            int adjustedLength = (int) lobLength;

            // A negative maxBytes reads the whole blob. Example: a 500-byte blob with maxBytes 100
            // reads only positions 1 to 100, because Blob positions start at 1.
            if ((maxBytes >= 0) && (adjustedLength > maxBytes)) {
                adjustedLength = maxBytes;
            }

            byte[] temp = realBlob.getBytes(1, adjustedLength);

            // Truncates the result if we have too many bytes
            if ((maxBytes != -1) && (temp.length > maxBytes)) {
                byte[] temp2 = new byte[maxBytes];
                System.arraycopy(temp, 0, temp2, 0, maxBytes);
                temp = temp2;
            }

            return temp;
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            throw exceptions.createException(6024);
        }
    }

    @Override
    public String getString(int maxChars, BaseExceptions exceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }

        try {
            String retval = null;
            Blob realBlob = resolveBlob(null, exceptions);
            long lobLength = realBlob.length();
            int adjustedLength = (int) lobLength;

            // Each byte takes two characters in the resulting string
            if ((maxChars >= 0) && (adjustedLength > (maxChars / 2))) {
                // Example: maxChars 7 reads 3 bytes, which give 6 hex digits, so the substring
                // step below does not fire.
                adjustedLength = maxChars / 2;
            }

            byte[] temp = realBlob.getBytes(1, adjustedLength);
            retval = ByteArrays.toHexString(temp, temp.length);

            // Truncates the result if we have too many characters
            if ((maxChars != -1) && (retval.length() > maxChars)) {
                retval = retval.substring(0, maxChars);
            }

            return retval;
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            throw exceptions.createException(6024);
        }
    }

    @Override
    public InputStream getBinaryStreamDirect(int maxBytes, BaseConnection c,
                                             BaseExceptions exceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }

        try {
            InputStream retval = null;
            Blob realBlob = resolveBlob(c, exceptions);
            retval = realBlob.getBinaryStream();

            // An existing LengthLimitedStream is reused rather than nested, and its limit is set
            // only when maxBytes is not -1.
            if ((null != retval) && wrapStreams) {
                if (!(retval instanceof LengthLimitedStream)) {
                    retval = new LengthLimitedStream(retval, -1, c, exceptions);
                }

                if (maxBytes != -1) {
                    ((LengthLimitedStream) retval).limit = maxBytes;
                }
            }

            return retval;
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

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
            Blob realBlob = resolveBlob(c, exceptions);

            if (realBlob instanceof BlobImpl) {
                // BlobImpl receives the tableIsAlwaysY flag; any other Blob falls back to its
                // plain getBinaryStream.
                retval = ((BlobImpl) realBlob).getBinaryStream(tableIsAlwaysY);
            }
            else {
                retval = realBlob.getBinaryStream();
            }

            if ((null != retval) && wrapStreams) {
                if (!(retval instanceof LengthLimitedStream)) {
                    retval = new LengthLimitedStream(retval, -1, c, exceptions);
                }

                if (maxBytes != -1) {
                    ((LengthLimitedStream) retval).limit = maxBytes;
                }
            }

            return retval;
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            throw exceptions.createException(6024);
        }
    }

    @Override
    protected SQLException closeLob(BaseExceptions exceptions) throws SQLException {
        try {
            // Once resolveBlob has replaced the storage with an adapter, the adapter releases it.
            if (this.data instanceof BlobImpl) {
                ((BlobImpl) this.data).free();
            }
            else if (null != this.data) {
                ((LobStorage) this.data).close();
            }
        }
        catch (Exception e) {
            // Intentionally ignored; closing is a best-effort cleanup
        }

        // The base class cleanup runs after the local release, and its result is what the caller
        // gets.
        return super.closeLob(exceptions);
    }

    @Override
    public boolean isStreamable() {
        // Reported as streamable whether or not the value is null.
        return true;
    }

    @Override
    public void write(ValueWriter writer) throws SQLException {
        // The null flag is written first, and read expects the same order: it reads the flag, then
        // reads the stream value only when the flag is false.
        writer.writeBoolean(this.isNull);

        if (!this.isNull) {
            writer.writeCharStreamValue((LobStorage) this.data);
        }
    }

    @Override
    public void read(ValueReader reader) throws SQLException {
        this.isNull = reader.readBoolean();

        if (this.isNull) {
            this.data = null;
        }
        else {
            this.data = reader.readCharStreamValue();
        }

        // A value that has been read replaces any pending bindings.
        this.bound = false;
        this.bindings = null;
    }

}
