package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import com.ibm.fluidquery.googlebigqueryutil.ByteArrays;
import com.ibm.fluidquery.googlebigqueryutil.HexEncodingInputStream;
import com.ibm.fluidquery.googlebigqueryutil.InputStreamCharReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Holds a binary column as a single InputStream that can be consumed only once; reading it through
 * one getter uses it up for the others.
 */
public class StreamData extends AbstractData
{
  private static String footprint = "$Revision$";

  protected InputStream stream;
  /**
   * When true, streams and readers handed out are wrapped in length-limiting wrappers; getBlob and
   * getClob switch it off briefly to get the bare stream.
   */
  private boolean wrapStreams = true;

  public StreamData() {
    super();
    this.type = 14;
  }

  public void setWrapStreams(boolean wrapStreams) {
    this.wrapStreams = wrapStreams;
  }

  public void populate(AbstractData data) throws SQLException {
    super.populate(data);
    if (!this.isNull) {
      // The stream of another StreamData is not copied here, so this.stream keeps its previous
      // value.
      if (data instanceof StreamData) {
        StreamData sd = (StreamData) data;
      } else {
        this.stream = data.getStreamNoConvert(-1, this.connection, this.connection.exceptions);
      }
    }
    this.type = 14;
  }

  protected void loadFromArray() throws SQLException {
    InputStream ins = null;
    ins = (InputStream)values[0];
    if (ins == null)
      this.isNull = true;
    else
      this.isNull = false;
    this.stream = ins;
  }

  public void setNull(int sqlType) throws SQLException {
    if (!isNullTypeAllowed(sqlType))
      throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
    this.isNull = true;
    this.type = sqlType;
    this.stream = null;
    this.loaded = false;
    this.values = null;
  }

  public void clearValue() {
    this.isNull = true;
    this.stream = null;
    this.loaded = false;
    this.values = null;
  }

  public void setStream(InputStream value) throws SQLException {
    this.type = 14;
    this.loaded = false;
    this.values = null;
    if (value == null) {
      this.isNull = true;
      this.stream = null;
    } else {
      this.isNull = false;
      this.stream = value;
    }
  }

  public void setData(int targetType, Object value) throws SQLException {
    if (value == null)
      this.isNull = true;
    else {
      this.stream = (InputStream)value;
      this.isNull = false;
    }
    this.type = 14;
    this.loaded = false;
    this.values = null;
  }

  public Object getObject() throws SQLException {
    if (this.isNull)
      return null;
    return this.stream;
  }

  public InputStream getBinaryStream(int maxLength, BaseConnection baseConnection, BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return null;
    // Binary stream output is the hex-encoded form of the stored bytes, not the raw bytes.
    InputStream ins = new HexEncodingInputStream(this.stream);
    if ((ins != null)) {
      if (!(ins instanceof LengthLimitedStream))
        ins = new LengthLimitedStream(ins, -1L, baseConnection, baseExceptions);
      if (maxLength != -1)
        ((LengthLimitedStream)ins).limit = maxLength;
    }
    return ins;
  }

  public InputStream getBinaryStream(int maxLength, BaseConnection baseConnection, BaseExceptions baseExceptions, boolean latin) throws SQLException {
    if (this.isNull)
      return null;
    InputStream ins = new HexEncodingInputStream(this.stream);
    if ((ins != null)) {
      if (!(ins instanceof LengthLimitedStream))
        ins = new LengthLimitedStream(ins, -1L, baseConnection, baseExceptions);
      if (maxLength != -1)
        ((LengthLimitedStream)ins).limit = maxLength;
    }
    return ins;
  }

  public Blob getBlob(BaseConnection baseConnection, BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return null;
    try {
      // Wrapping is switched off so BufferedBlob gets the unwrapped stream; an exception before
      // the reset leaves wrapStreams false.
      this.wrapStreams = false;
      InputStream ins = this.getStreamNoConvert(-1, baseConnection, baseExceptions);
      this.wrapStreams = true;
      return new BlobImpl(new BufferedBlob(baseExceptions, ins), baseConnection, baseExceptions);
    } catch (Exception e) {
      if (e instanceof SQLException)
        throw (SQLException)e;
      else
        throw baseExceptions.createException(6024);
    }
  }

  public byte[] getBytes(int maxLength, BaseConverter baseConverter, BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return null;
    ByteArrayOutputStream bout = null;
    try {
      bout = new ByteArrayOutputStream();
      // Reads the whole stream in 1 KB chunks and closes it at end of stream, so the stream cannot
      // be read again afterwards.
      byte[] buf = new byte[1024];
      boolean done = false;
      while (!done) {
        int len = 0;
        try {
          len = this.stream.read(buf, 0, buf.length);
        } catch (IOException ioe) {
          throw baseExceptions.mapException(ioe);
        }
        if (len == -1) {
          done = true;
          try {
            this.stream.close();
          } catch (IOException ioe) {
            throw baseExceptions.mapException(ioe);
          }
        } else {
          bout.write(buf, 0, len);
        }
      }
      byte[] ret = bout.toByteArray();
      // Truncation happens only after the full stream is read, so memory use follows the full
      // stream size.
      if (maxLength != -1 && ret.length > maxLength) {
        byte[] destArray = new byte[maxLength];
        System.arraycopy(ret, 0, destArray, 0, maxLength);
        ret = destArray;
      }
      return ret;
    } catch (Exception e) {
      if (e instanceof SQLException)
        throw (SQLException)e;
      else
        throw baseExceptions.createException(6024);
    }
  }

  public Reader getCharacterStream(int maxLength, BaseConnection baseConnection, BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return null;
    try {
      HexEncodingInputStream hin = null;
      int len = -1;
      hin = new HexEncodingInputStream(this.stream);
      if ((this.stream instanceof LengthLimitedStream)) {
        // Hex encoding turns each byte into two characters, so a 100-byte stream gives a
        // 200-character reader.
        len = (int)((LengthLimitedStream)this.stream).length();
        if (len != -1)
          len <<= 1;
      }
      Reader reader = new InputStreamCharReader((InputStream)hin);
      if ((reader != null) && this.wrapStreams) {
        if (!(reader instanceof LengthLimitedReader))
          reader = new LengthLimitedReader(reader, len, baseConnection, baseExceptions);
        if (maxLength != -1)
          ((LengthLimitedReader)reader).limit = maxLength / 2;
      }
      return reader;
    } catch (Exception e) {
      if (e instanceof SQLException)
        throw (SQLException)e;
      else
        throw baseExceptions.createException(6024);
    }
  }

  public Reader getCharacterStream(int maxLength, BaseConnection baseConnection, BaseExceptions baseExceptions, boolean latin) throws SQLException {
    if (this.isNull)
      return null;
    try {
      HexEncodingInputStream hin = null;
      int len = -1;
      hin = new HexEncodingInputStream(this.stream);
      if ((this.stream instanceof LengthLimitedStream)) {
        // This overload does not double len for hex encoding, unlike the three-argument version.
        len = (int)((LengthLimitedStream)this.stream).length();
      }
      Reader reader = new InputStreamCharReader((InputStream)hin);
      if ((reader != null) && this.wrapStreams) {
        if (!(reader instanceof LengthLimitedReader))
          reader = new LengthLimitedReader(reader, len, baseConnection, baseExceptions);
        if (maxLength != -1)
          ((LengthLimitedReader)reader).limit = maxLength / 2;
      }
      return reader;
    } catch (Exception e) {
      if (e instanceof SQLException)
        throw (SQLException)e;
      else
        throw baseExceptions.createException(6024);
    }
  }

  public String getString(int maxLength, BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return null;
    try {
      // Calls a getBytes overload with no BaseConverter argument.
      byte[] bytes = getBytes(maxLength, baseExceptions);
      String retValue = ByteArrays.decodeString(bytes, bytes.length);
      if (maxLength != -1 && retValue.length() > maxLength)
        retValue = retValue.substring(0, maxLength);
      return retValue;
    } catch (Exception e) {
      if (e instanceof SQLException)
        throw (SQLException)e;
      else
        throw baseExceptions.createException(6024);
    }
  }

  public InputStream getStreamNoConvert(int maxLength, BaseConnection baseConnection, BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return null;
    InputStream ins = this.stream;
    if ((ins != null) && this.wrapStreams) {
      if (!(ins instanceof LengthLimitedStream))
        ins = new LengthLimitedStream(ins, -1, baseConnection, baseExceptions);
      if (maxLength != -1)
        ((LengthLimitedStream)ins).limit = maxLength;
    }
    return ins;
  }

  public InputStream getStreamNoConvert(int maxLength, BaseConnection baseConnection, BaseExceptions baseExceptions, boolean latin) throws SQLException {
    if (this.isNull)
      return null;
    InputStream ins = this.stream;
    if ((ins != null) && this.wrapStreams) {
      if (!(ins instanceof LengthLimitedStream))
        ins = new LengthLimitedStream(ins, -1, baseConnection, baseExceptions);
      if (maxLength != -1)
        ((LengthLimitedStream)ins).limit = maxLength;
    }
    return ins;
  }

  public InputStream getStreamRaw() throws SQLException {
    return this.stream;
  }

  public Clob getClob(BaseConnection baseConnection, BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return null;
    try {
      // Same wrap toggle as getBlob; the Clob receives hex text from getCharacterStream.
      this.wrapStreams = false;
      Reader rdr = this.getCharacterStream(-1, baseConnection, baseExceptions);
      this.wrapStreams = true;
      return new ClobImpl(new BufferedClob(baseExceptions, rdr), baseConnection, baseExceptions);
    } catch (Exception e) {
      if (e instanceof SQLException)
        throw (SQLException)e;
      else
        throw baseExceptions.createException(6024);
    }
  }

  protected SQLException closeAndWrap(BaseExceptions baseExceptions) throws SQLException {
    // Close failures are ignored so the base exception wrapping always runs.
    try {
      if (this.stream != null)
        this.stream.close();
    } catch (Exception e) {
    }
    return super.closeAndWrap(baseExceptions);
  }

  public boolean supportsStreaming() {
    return true;
  }

  public void write(ValueWriter writer) throws SQLException {
    // A boolean flag goes before the stream so read can tell null from an empty stream.
    writer.writeBoolean(this.isNull);
    if (!this.isNull)
      writer.writeBinaryStream(this.stream, false);
  }

  public void read(ValueReader reader) throws SQLException {
    this.isNull = reader.readBoolean();
    if (this.isNull)
      this.stream = null;
    else
      this.stream = reader.readBinaryStream();
    this.loaded = false;
    this.values = null;
  }
}
