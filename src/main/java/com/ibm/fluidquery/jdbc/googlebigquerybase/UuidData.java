/*
 * Holds a nullable byte array and presents it either as raw bytes or as 36-character uppercase hex
 * text with dashes built by formatUuid. getObject, the string getters, the ASCII streams and the
 * character streams all start from formatUuid, which reads bytes 0 to 15, so they need at least 16
 * stored bytes; the byte getters return the array as stored. Streams are wrapped in
 * LengthLimitedStream or LengthLimitedReader to carry a size and limit, and setWrapping can turn
 * that wrapping off for character and binary streams only. write and read use a length-prefixed
 * layout in which -1 marks SQL NULL.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

public class UuidData extends BaseData {
    private static String footprint = "$Revision$";
    /**
     * The stored bytes; setBytes, setData and populate keep the caller's array itself rather than
     * a copy, so later changes to that array show through here.
     */
    private byte[] data;
    // If == true wrap bytes/chars in LengthLimited ByteStream/Reader
    private boolean wrapStreams = true;

    /**
     * New objects start with type code 101, which populate restores.
     */
    public UuidData() {
        super.type = 101;
    }

    @Override
    public void setWrapping(boolean wrap) {
        // Read by getCharacterStream and getBinaryStream; getAsciiStream wraps its stream whatever
        // this says.
        wrapStreams = wrap;
    }

    // --------------------------------------------------------------
    // This section contains all the overridden methods to setup the source object
    // --------------------------------------------------------------
    @Override
    public void populate(BaseData source) throws SQLException {
        super.populate(source);
        if (!isNull) {
            // Only another UuidData can supply a non-null value, and its array is shared, not
            // copied; any other source holding a value raises SQLException with state HY000, while
            // a null source of any kind is accepted.
            if (source instanceof UuidData) {
                data = ((UuidData) source).data;
            } else {
                throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.", "HY000");
            }
        }
        // The type is reset to 101 even if the source carried a different code.
        super.type = 101;
    }

    @Override
    protected void loadFromParameter() throws SQLException {
        // The first pending parameter must be a byte[] or the cast fails; a null parameter both
        // sets isNull and clears data.
        byte[] d = (byte[]) parameterValues[0];
        if (d == null) {
            isNull = true;
        } else {
            isNull = false;
        }
        data = d;
    }

    @Override
    public void setNull(int sqltype) throws SQLException {
        // The caller's type is stored, so after this call the type may differ from 101 until
        // populate resets it.
        if (this.isSupportedType(sqltype)) {
            isNull = true;
            this.type = sqltype;
            data = null;
            parameterPending = false;
            parameterValues = null;
        } else {
            throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
        }
    }

    @Override
    public void clear() {
        isNull = true;
        data = null;
        parameterPending = false;
        parameterValues = null;
    }

    @Override
    public void setBytes(byte[] source, int srcType) throws SQLException {
        // The caller's srcType becomes the type, and a non-null array is kept by reference.
        this.type = srcType;
        parameterPending = false;
        parameterValues = null;
        if (source == null) {
            isNull = true;
            data = null;
        } else {
            isNull = false;
            data = source;
        }
    }

    @Override
    public void setData(int sqlType , Object source) throws SQLException
    {
        // The sqlType is stored as given; a non-null source must be a byte[] or the cast throws
        // ClassCastException.
        this.type = sqlType; 
        parameterPending = false;
        parameterValues = null;
        if (source == null) {
        	isNull = true;
        	data = null;
        } else {
        	isNull = false;
        	data = (byte[]) source;
        }
    }

    //--------------------------------------------------------------
    //   This section contains all the overridden methods to retrieve the result
    //--------------------------------------------------------------
    @Override
    public Object getObject() throws SQLException {
        if (isNull) return null;
        // A value is returned as the formatted String, not as the byte array.
        return formatUuid();
    }

    @Override
    public InputStream getAsciiStream(int maxFieldLength,  BaseConnection con, BaseExceptions exp) throws SQLException {
        if (isNull) return null;
        try {
            // The text is always 36 characters, so size is 36; the stream is wrapped whatever
            // wrapStreams says, and one that stringToStream already returns as a
            // LengthLimitedStream is kept, which makes the cast below always valid.
            String tmp = formatUuid();
            InputStream stream = com.ibm.fluidquery.googlebigqueryutil.ByteArrays.stringToStream(tmp);
            int size = tmp.length();
            if (stream != null) {
                if (!(stream instanceof LengthLimitedStream)) {
                    stream = new LengthLimitedStream(stream, size, con, exp);
                }
                // -1 means no limit; any other value is stored as the stream's limit, e.g. 10 for
                // maxFieldLength 10.
                if (maxFieldLength != -1) {
                    ((LengthLimitedStream) stream).limit = maxFieldLength;
                }
            }
            return stream;
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw exp.createException(6024);
            }
        }
    }

    @Override
    public InputStream getAsciiStream(int maxFieldLength, BaseConnection con, BaseExceptions exp, boolean isORACLEBIT) throws SQLException {
        if (isNull) return null;
        try {
            // Same steps and result as the three-argument getAsciiStream.
            String tmp = formatUuid();
            InputStream stream = com.ibm.fluidquery.googlebigqueryutil.ByteArrays.stringToStream(tmp);
            int size = tmp.length();
            if (stream != null) {
                if (!(stream instanceof LengthLimitedStream)) {
                    stream = new LengthLimitedStream(stream, size, con, exp);
                }
                if (maxFieldLength != -1) {
                    ((LengthLimitedStream) stream).limit = maxFieldLength;
                }
            }
            return stream;
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw exp.createException(6024);
            }
        }
    }

    @Override
    public byte[] getRawBytes() throws SQLException {
        // Returns the stored array itself, with no null check and no size limit.
        return data;
    }

    @Override
    public byte[] getBytes(int maxFieldSize, com.ibm.fluidquery.googlebigqueryutil.BaseConverter c, BaseExceptions exp) throws SQLException {
        if (isNull) return null;
        try {
            // Without a limit, or when the array fits, the stored array itself is returned; a
            // longer one is cut into a new array, e.g. 16 bytes with maxFieldSize 10 gives the
            // first 10 bytes.
            byte[] returnData = data;

            if ((maxFieldSize != -1) && (returnData.length > maxFieldSize)) {
                byte[] tmp = new byte[maxFieldSize];
                System.arraycopy(returnData, 0, tmp, 0, maxFieldSize);
                returnData = tmp;
            }
            return returnData;
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw exp.createException(6024);
            }
        }
    }

    @Override
    public Reader getCharacterStream(int maxFieldLength, BaseConnection con, BaseExceptions exp) throws SQLException {
        if (isNull) return null;
        try {
            String tmp = formatUuid();
            Reader characterStream = new StringReader(tmp);
            int size = tmp.length();
            // The reader is wrapped only when wrapStreams is true; with it off, the plain
            // StringReader is returned and maxFieldLength is not applied.
            if ((characterStream != null) && (wrapStreams)) {
                if (!(characterStream instanceof LengthLimitedReader)) {
                    characterStream = new LengthLimitedReader(characterStream, size, con, exp);
                }
                // The limit is half of maxFieldLength by integer division, e.g. 20 or 21 both give
                // 10.
                if (maxFieldLength != -1) {
                    ((LengthLimitedReader) characterStream).limit = maxFieldLength / 2;
                }
            }
            return characterStream;
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw exp.createException(6024);
            }
        }
    }

    @Override
    public Reader getCharacterStream(int maxFieldLength, BaseConnection con, BaseExceptions exp, boolean useByteReader) throws SQLException {
        if (isNull) return null;
        try {
            // Same steps and result as the three-argument getCharacterStream, including the halved
            // limit.
            String tmp = formatUuid();
            Reader characterStream = new StringReader(tmp);
            int size = tmp.length();
            if ((characterStream != null) && (wrapStreams)) {
                if (!(characterStream instanceof LengthLimitedReader)) {
                    characterStream = new LengthLimitedReader(characterStream, size, con, exp);
                }
                if (maxFieldLength != -1) {
                    ((LengthLimitedReader) characterStream).limit = maxFieldLength / 2;
                }
            }
            return characterStream;
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw exp.createException(6024);
            }
        }
    }

    @Override
    public String getStringNoConvert() throws SQLException {
        // No null check and no length limit; formatUuid needs data to hold a value.
        return formatUuid();
    }

    @Override
    public String getString(int maxLength, BaseExceptions exp) throws SQLException {
        if (this.isNull) return null;
        try {
            String result = formatUuid();
            // -1 means no limit; otherwise the 36-character text is cut, e.g. maxLength 8 keeps
            // just the first group, built from bytes 3 down to 0.
            if ((maxLength != -1) && (result.length() > maxLength)) {
                result = result.substring(0, maxLength);
            }
            return result;
        } catch (Exception e) {
            // An array shorter than 16 bytes makes formatUuid throw
            // ArrayIndexOutOfBoundsException, which lands here and becomes
            // exp.createException(6024).
            if (e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw exp.createException(6024);
            }
        }
    }

    @Override
    public InputStream getBinaryStream(int maxFieldSize, BaseConnection con, BaseExceptions exp) throws SQLException {
        if (isNull) return null;
        try {
            // The stream reads the stored array directly, so size is data.length; wrapping follows
            // wrapStreams as in getCharacterStream, but the limit is maxFieldSize itself, not
            // halved.
            InputStream t = new ByteArrayInputStream(data);
            int size = data.length;

            if ((t != null) && (wrapStreams)) {
                if (!(t instanceof LengthLimitedStream)) {
                    t = new LengthLimitedStream(t, size, con, exp);
                }
                if (maxFieldSize != -1) {
                    ((LengthLimitedStream) t).limit = maxFieldSize;
                }
            }
            return t;

        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw exp.createException(6024);
            }
        }
    }

    @Override
    public InputStream getBinaryStream(int maxFieldSize, BaseConnection con, BaseExceptions exp, boolean isORACLEBINARY) throws SQLException {
        if (isNull) return null;
        try {
            // Same steps and result as the three-argument getBinaryStream.
            InputStream t = new ByteArrayInputStream(data);
            int size = data.length;

            if ((t != null) && (wrapStreams)) {
                if (!(t instanceof LengthLimitedStream)) {
                    t = new LengthLimitedStream(t, size, con, exp);
                }
                if (maxFieldSize != -1) {
                    ((LengthLimitedStream) t).limit = maxFieldSize;
                }
            }
            return t;

        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw exp.createException(6024);
            }
        }
    }

    @Override
    public void write(ValueWriter out) throws SQLException {
        // Layout: an int length, then that many bytes; -1 as the length stands for SQL NULL, so an
        // empty array, with length 0, stays distinct from NULL.
        if (isNull) out.writeInt(-1);
        else {
            out.writeInt(data.length);
            out.writeBytes(data, 0, data.length);
        }
    }

    @Override
    public void read(ValueReader in) throws SQLException {
        // Mirrors write: the length comes first and -1 means SQL NULL; pending parameters are
        // dropped afterward since the value now comes from the stream.
        int length = in.readInt();

        if (length == -1) isNull = true;
        else {
            // A new array each time, so an array shared through populate or setBytes is not
            // overwritten.
            data = new byte[length];
            in.readBytes(data, 0, length);
            isNull = false;
        }
        parameterPending = false;
        parameterValues = null;
    }

    // Convert this uuid value into the string format.
    private String formatUuid() {
        // The first three groups take their bytes in reverse order (3, 2, 1, 0, then 5, 4, then 7,
        // 6) while the last two take bytes 8 to 15 in ascending order; each byte yields two
        // uppercase hex digits, high nibble first.
        byte[] val = data;
        char[] xlat =
                new char[]{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F' };
        char[] s = new char[36];
        // The mask after the shift removes sign extension: byte 0xF0 is -16, -16 >> 4 is -1, and
        // -1 & 0x0f is 15, giving 'F'; its low nibble 0 gives '0'.
        s[0] = (xlat[(val[3] >> 4) & 0x0f]);
        s[1] = (xlat[(val[3]) & 0x0f]);
        s[2] = (xlat[(val[2] >> 4) & 0x0f]);
        s[3] = (xlat[(val[2]) & 0x0f]);
        s[4] = (xlat[(val[1] >> 4) & 0x0f]);
        s[5] = (xlat[(val[1]) & 0x0f]);
        s[6] = (xlat[(val[0] >> 4) & 0x0f]);
        s[7] = (xlat[(val[0]) & 0x0f]);
        // Dashes sit at positions 8, 13, 18 and 23, giving groups of 8, 4, 4, 4 and 12 digits.
        s[8] = '-';
        s[9] = (xlat[(val[5] >> 4) & 0x0f]);
        s[10] = (xlat[(val[5]) & 0x0f]);
        s[11] = (xlat[(val[4] >> 4) & 0x0f]);
        s[12] = (xlat[(val[4]) & 0x0f]);
        s[13] = '-';
        s[14] = (xlat[(val[7] >> 4) & 0x0f]);
        s[15] = (xlat[(val[7]) & 0x0f]);
        s[16] = (xlat[(val[6] >> 4) & 0x0f]);
        s[17] = (xlat[(val[6]) & 0x0f]);
        s[18] = '-';
        // From here on, bytes are taken in ascending order.
        s[19] = (xlat[(val[8] >> 4) & 0x0f]);
        s[20] = (xlat[(val[8]) & 0x0f]);
        s[21] = (xlat[(val[9] >> 4) & 0x0f]);
        s[22] = (xlat[(val[9]) & 0x0f]);
        s[23] = '-';
        s[24] = (xlat[(val[10] >> 4) & 0x0f]);
        s[25] = (xlat[(val[10]) & 0x0f]);
        s[26] = (xlat[(val[11] >> 4) & 0x0f]);
        s[27] = (xlat[(val[11]) & 0x0f]);
        s[28] = (xlat[(val[12] >> 4) & 0x0f]);
        s[29] = (xlat[(val[12]) & 0x0f]);
        s[30] = (xlat[(val[13] >> 4) & 0x0f]);
        s[31] = (xlat[(val[13]) & 0x0f]);
        s[32] = (xlat[(val[14] >> 4) & 0x0f]);
        s[33] = (xlat[(val[14]) & 0x0f]);
        s[34] = (xlat[(val[15] >> 4) & 0x0f]);
        s[35] = (xlat[(val[15]) & 0x0f]);
        // The result always has exactly 36 characters: 32 hex digits and 4 dashes.
        return new String(s);
    }

}
