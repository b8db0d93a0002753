/*
 * Abstract base for char/byte converters. It declares the encode, decode and stream operations
 * that subclasses implement, and supplies shared growable char and byte buffers, a default byte
 * stream built on the subclass's decoding reader, and one pooled decode and encode context each.
 * The static getConverter maps an encoding name through transliteration.properties, loaded once
 * into a static field, to a converter type and builds the matching subclass. Table-based and VM
 * converters can stand in for each other, depending on properties. Subclasses grow the buffers
 * through ensureCapacity and its relatives, and buffer contents stay valid only until the next
 * call that uses them.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

public abstract class BaseConverter {

  private static String footprint = "$Revision$";
  final static char[] EMPTY_CHAR_ARRAY = new char[0];
  final static byte[] EMPTY_BYTE_ARRAY = new byte[0];
  /**
   * Static, so the setting is shared by every converter; each constructor call sets it again from
   * the system property.
   */
  static boolean allowExceptions;
  public static String EMPTY_STRING = "";

  /**
   * Chunk size used by the stream converters.
   */
  protected int bufferSize = 256; // Default lengths
  private static int DEFAULT_BUFFER_SIZE = 256;

  /**
   * Both buffers start empty; the ensure methods replace them with larger arrays but never shrink
   * them.
   */
  protected byte[] byteBuffer = EMPTY_BYTE_ARRAY;
  protected char[] charBuffer = EMPTY_CHAR_ARRAY;

  /**
   * Reader most recently created by wrapInputStream; each wrapper copies it into its own field.
   */
  private Reader reader;

  /**
   * Loaded on the first getConverter call and kept for later calls.
   */
  private static Properties translitProperties;

  public BaseConverter() {
    try {
      // default allow exceptions, unless disabled by system property
      allowExceptions = true;
      // doPrivileged lets the property be read under a security manager; any Throwable from here
      // is swallowed and the default true stays.
      AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
          String property = System
              .getProperty("allowExceptionForInvalidEncodedData");
          if (property != null && property.equalsIgnoreCase("false"))
            allowExceptions = false;
          return null;
        }
      });
    } catch (Throwable e) {
    }
  }

  public abstract boolean isSingleByte();

  public abstract int getMaxBytesPerChar();

  public abstract int getMaxCharsPerByte();

  public abstract byte[] encodeChars(char[] chars, int offset, int length)
      throws ConversionException;

  public abstract int encodeCharsInto(char[] str, int offset, int length,
      byte[] buffer, int bufferOffset) throws ConversionException;

  public abstract byte[] encodeString(String str) throws ConversionException;

  public abstract int encodeStringInto(String str, byte[] buffer, int offset)
      throws ConversionException;

  public abstract byte[] encodeStringToBytes(String str, int[] length)
      throws ConversionException;

  public abstract void convertStream(InputStream inputstream, int n,
      OutputStream outputstream) throws ConversionException;

  public abstract void convertReader(Reader reader, int n,
      OutputStream outputstream) throws ConversionException;

  public abstract String decodeBytes(byte[] bytes, int offset, int length)
      throws ConversionException;

  public abstract int decodeBytesInto(byte[] bytes, int offset, int length,
      char[] chars, int offset2) throws ConversionException;

  public abstract String decodeBytesPadded(byte[] bytes, int offset, int length,
      int padding) throws ConversionException;

  public synchronized InputStream wrapInputStream(final InputStream inputstream)
      throws ConversionException {
    // Keeps the low eight bits of each char from the subclass's decoding reader, so one byte comes
    // out per decoded char; synchronized because the reader passes through the shared field.
    reader = newDecodingReader(inputstream);
    final InputStream temp = new InputStream() {

      private Reader charReader = reader;
      private char[] chars;

      public int read() throws IOException {
        int temp = charReader.read();
        if (temp == -1)
          return -1;
        // End of stream (-1) passes through; other chars are cut to 0 to 255.
        return (temp & 0xFF);
      }

      public int read(byte[] b, int off, int len) throws IOException {
        // The char staging array grows to the largest request and is reused.
        if (chars == null || chars.length < len)
          chars = new char[len];
        int read = charReader.read(chars, 0, len);
        // End of stream (-1) and an empty read (0) are returned as they are, with nothing copied.
        if (read == -1 || read == 0)
          return read;

        for (int i = 0; i < read; i++)
          b[i + off] = (byte) chars[i];
        return read;
      }

      public void close() throws IOException {
        charReader.close();
      }
    };
    return temp;
  }

  public abstract Reader newDecodingReader(InputStream inputstream)
      throws ConversionException;

  public abstract InputStream newSwappedStream(InputStream inputstream, int i)
      throws ConversionException;

  public void initBuffers() {
    ensureCapacity(DEFAULT_BUFFER_SIZE);
  }

  public void ensureByteCapacity(int requiredCapacity) {
    // Bytes per char scales the requirement: at 2 bytes per char, room for 100 chars needs 200
    // bytes. A reported 0 counts as 1, so the requirement is not scaled to zero.
    int bpc = getMaxBytesPerChar();
    if (bpc == 0)
      bpc = 1;
    if (bpc * requiredCapacity > byteBuffer.length)
      byteBuffer = new byte[bpc * requiredCapacity];
  }

  public void ensureCharCapacity(int requiredCapacity) {
    // Growing allocates a fresh array, so earlier contents are lost; likewise for byteBuffer.
    if (requiredCapacity > charBuffer.length) {
      int cpc = getMaxCharsPerByte();
      if (cpc == 0)
        cpc = 1;
      charBuffer = new char[cpc * requiredCapacity];
    }
  }

  public void ensureCapacity(int requiredCapacity) {
    // Grows both buffers for requiredCapacity chars, so subclasses can fill either one from index
    // 0.
    ensureCharCapacity(requiredCapacity);
    ensureByteCapacity(requiredCapacity);
  }

  public byte[] getByteBuffer() {
    return byteBuffer;
  }

  public byte[] ensureByteBuffer(int minReqSize) {
    if (byteBuffer.length < minReqSize) {
      // Rounds up to a multiple of 256: a request of 300 gives (300+255)&~255 = 512, and 256 stays
      // 256.
      int newSize = ((minReqSize + 255) & (~255));
      byteBuffer = new byte[newSize];
    }
    return byteBuffer;
  }

  public char[] getCharBuffer() {
    return charBuffer;
  }

  /* Transliteration converter methods */

  private static String trimName(String name) {
    // Cuts at the first space, then the first tab, then the first '#', so an alias value such as
    // "Cp1252  # note" yields "Cp1252".
    int len = name.indexOf(' ');
    if (len != -1)
      name = name.substring(0, len);
    len = name.indexOf('\t');
    if (len != -1)
      name = name.substring(0, len);
    len = name.indexOf('#');
    if (len != -1)
      name = name.substring(0, len);
    return name;
  }

  private static boolean isNumeric(String s) {
    // Every char must be a digit from 0 to 9; an empty string passes because the loop never runs.
    for (int i = 0, len = s.length(); i < len; i++) {
      char c = s.charAt(i);
      if (c < '0')
        return false;
      if (c > '9')
        return false;
    }
    return true;
  }

  /**
   * Resolves a name in three steps: an alias lookup or normalisation ("CP850" or "850" becomes
   * "Cp850"), then translit.name and translit.type lookups, then a branch on the type. Without a
   * type entry, ASCII, UCS2 and UTF8 get their own converters and every other name is treated as
   * VM; an unrecognised type ends in error 1004.
   */
  public static BaseConverter getConverter(String encoding, Properties props)
      throws ConversionException {
    if (translitProperties == null) {
      // The properties resource is located through BuildInfo's class and stored in the static
      // field.
      BuildInfo exception = new BuildInfo();
      PropertiesResource pr = new PropertiesResource(exception.getClass(),
          "transliteration.properties");
      translitProperties = pr.getAsProperties();
    }

    // VMMS932 first tries a VM converter for MS932; if that fails, the name goes on as "932",
    // which normalises to "Cp932".
    if (encoding.equalsIgnoreCase("VMMS932"))
      try {
        return new VmConverter("MS932");
      } catch (ConversionException e) {
        encoding = "932";
      }

    String tmp_encoding;
    // Alias keys use the upper-cased name, so "cp850" and "CP850" find the same entry.
    String alias = translitProperties.getProperty("translit.alias."
        + encoding.toUpperCase());
    if (alias != null)
      tmp_encoding = trimName(alias);
    else if (encoding.startsWith("CP"))
      tmp_encoding = "Cp" + encoding.substring(2);
    else if (isNumeric(encoding))
      tmp_encoding = "Cp" + encoding;
    else
      tmp_encoding = encoding;

    // Start with defaults
    String def_type = "VM"; // other options: ASCII, UCS2, UTF8

    if (tmp_encoding.equals("ASCII"))
      def_type = "ASCII";
    if (tmp_encoding.equals("UCS2"))
      def_type = "UCS2";
    if (tmp_encoding.equals("UTF8"))
      def_type = "UTF8";

    // translit.name may redirect to another encoding; without it the normalised name is used.
    String effect_encoding = translitProperties.getProperty("translit.name."
        + tmp_encoding);
    String translit_type = translitProperties.getProperty("translit.type."
        + tmp_encoding);

    if (effect_encoding == null)
      effect_encoding = tmp_encoding;

    if (translit_type == null)
      translit_type = def_type;

    // TABLE and ICU_TABLE name their table by appending ".t", as in "Cp850.t".
    if ("TABLE".equalsIgnoreCase(translit_type))
      return new TableConverter(effect_encoding + ".t");

    if ("ICU_TABLE".equalsIgnoreCase(translit_type))
      return new SingleByteCharset(effect_encoding + ".t");

    if ("CLASS".equalsIgnoreCase(translit_type))
      try {
        // CLASS treats the effective encoding as a class name and uses its no-arg constructor; a
        // missing class gives error 1006 and any other failure gives 1010.
        return (BaseConverter) Class.forName(effect_encoding).newInstance();
      } catch (ClassNotFoundException e) {
        throw new ConversionException(1006, effect_encoding);
      } catch (Exception e) {
        throw new ConversionException(1010, effect_encoding);
      }

    if ("FORCEVM".equalsIgnoreCase(translit_type))
      return new VmConverter(effect_encoding);

    if ("VM".equalsIgnoreCase(translit_type)) {
      // A caller ALLOWVMASSUNIO of true or false decides; any other value, or none, falls through
      // to the file's AllowVMasSUNIO, where only TRUE enables the table fallback.
      String str = props.getProperty("ALLOWVMASSUNIO");
      if (str != null) {
        if (str.equalsIgnoreCase("true"))
          return createConverterFallback(effect_encoding, translitProperties);
        if (str.equalsIgnoreCase("false"))
          return new VmConverter(effect_encoding);
      }
      str = translitProperties.getProperty("AllowVMasSUNIO");
      if (str != null && "TRUE".equalsIgnoreCase(str))
        return createConverterFallback(effect_encoding, translitProperties);
      return new VmConverter(effect_encoding);
    }

    if ("SUNIO".equalsIgnoreCase(translit_type)) {
      // A plain SunIoCharset is returned only when AllowSUNIOasTABLE is present and not TRUE;
      // otherwise a table converter is tried.
      String str = translitProperties.getProperty("AllowSUNIOasTABLE");
      if (str != null && !"TRUE".equalsIgnoreCase(str))
        return new SunIoCharset(effect_encoding);
      return createTableConverter(effect_encoding, translitProperties);
    }

    if ("ASCII".equalsIgnoreCase(translit_type))
      return new AsciiConverter();
    if ("UCS2".equalsIgnoreCase(translit_type))
      return new Utf16Codec();
    if ("UTF8".equalsIgnoreCase(translit_type))
      return new Utf8Converter();

    throw new ConversionException(1004);
  } // end getConverter

  private static BaseConverter createConverterFallback(
      String effect_encoding, Properties translitProperties)
      throws ConversionException {
    // Any exception while building the table converter leads to a VM converter for the same
    // encoding.
    try {
      return createTableConverter(effect_encoding, translitProperties);
    } catch (Exception e) {
    }
    return new VmConverter(effect_encoding);
  }

  private static BaseConverter createTableConverter(
      String effect_encoding, Properties translitProperties)
      throws ConversionException {
    // A cached table converter wins over building a new one.
    TableConverter table = TableConverter.fromCache(effect_encoding);
    if (table != null)
      return table;

    BaseConverter byteOrKana = new SunIoCharset(effect_encoding);
    String str = translitProperties.getProperty("AllowSUNIOasTABLE");
    // Only single-byte charsets become tables, and only when AllowSUNIOasTABLE is absent or TRUE;
    // multi-byte ones come back as SunIoCharset.
    if (str == null || "TRUE".equalsIgnoreCase(str))
      if (byteOrKana.getMaxBytesPerChar() == 1) {
        // Build a lookup table by decoding every single byte value
        byte[] b = new byte[256];
        for (int i = 0; i < 256; i++)
          b[i] = (byte) i;
        // Index i of decoded holds the char for byte value i, giving a 256-entry lookup table.
        char[] decoded = byteOrKana.decodeBytes(b, 0, b.length).toCharArray();
        // The first byte of the encoded "?" becomes the table's replacement byte.
        byte replace = byteOrKana.encodeString("?")[0];
        byteOrKana = new TableConverter(effect_encoding, decoded, replace);
      }
    return byteOrKana;
  }

  protected abstract ByteDecoder createDecodeContext()
      throws ConversionException;

  protected abstract CharToByteCoder createEncodeContext()
      throws ConversionException;;

  /**
   * One slot per context: take hands out the stored context and clears the slot, and set puts one
   * back; all access is synchronized on the converter.
   */
  protected ByteDecoder decodeContext = null;
  protected CharToByteCoder encodeContext = null;

  public ByteDecoder takeDecodeContext() throws ConversionException {
    synchronized (this) {
      // With the slot empty, a fresh context is created, so two callers never share one.
      if (decodeContext == null) {
        return createDecodeContext();
      } else {
        ByteDecoder temp = decodeContext;
        decodeContext = null;
        return temp;
      }
    }
  }

  public void setDecodeContext(ByteDecoder decContext) {
    synchronized (this) {
      // Replaces any context already stored; the next take returns this one.
      decodeContext = decContext;
    }
  }

  public CharToByteCoder takeEncodeContext() throws ConversionException {
    synchronized (this) {
      // Same pooling as takeDecodeContext, for encoders.
      if (encodeContext == null) {
        return createEncodeContext();
      } else {
        CharToByteCoder temp = encodeContext;
        encodeContext = null;
        return temp;
      }
    }
  }

  public void setEncodeContext(CharToByteCoder encContext) {
    synchronized (this) {
      // Replaces any stored encoder, as setDecodeContext does.
      encodeContext = encContext;
    }
  }
}
