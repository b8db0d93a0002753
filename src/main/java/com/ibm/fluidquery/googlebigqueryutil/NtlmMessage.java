/*
 * Base for the NTLM message types, with static helpers that turn raw message bytes into readable
 * text. formatMessage combines hexDump of the raw bytes with decodeMessage. decodeMessage checks
 * the 8-byte signature, reads the type at offset 8 and hands the whole array to the matching
 * subclass's decode. Subclasses supply decode and getBytes and share the charset names, hex
 * helpers, flag naming and cached line separator kept here. writeToFile writes the full dump to
 * the first unused numbered file in a directory.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class NtlmMessage
{

    /**
     * These charset names are passed to String constructors. An unsupported name raises
     * UnsupportedEncodingException, which callers turn into ConversionException 1000.
     */
    static String asciiCharset = "ASCII"; //$NON-NLS-1$

    static String attributeCharset = "UTF-16LE"; //$NON-NLS-1$

    static String unicodeCharset = "UTF-16LE"; //$NON-NLS-1$

    static String targetNameCharset = "UTF-16LE"; //$NON-NLS-1$

    /**
     * Filled on the first getLineSeparator call.
     */
    private static String lineSeparatorCache = null;


    public abstract byte[] getBytes() throws ConversionException;

    /**
     * Creates a readable string with the raw bytes and the decoded message fields
     *
     * @param message
     * @throws ConversionException
     */
    public static String dumpMessage( final byte[] message) throws ConversionException
    {
        // Includes both sections, raw bytes first.
        return formatMessage( message, true, true );
    }

    /**
     * Creates a readable string with raw bytes and/or decoded message fields as selected by the caller
     *
     * @param message
     * @param raw
     * @param translate
     * @throws ConversionException
     */
    public static String formatMessage(final byte[] message, final boolean raw, final boolean translate) throws ConversionException
    {
        StringBuilder buffer = new StringBuilder();
        // Looked up on each call, unlike the cached value from getLineSeparator.
        String newline = System.getProperty("line.separator"); //$NON-NLS-1$
        if (raw)
        {
            buffer.append("Raw Message Bytes:"); //$NON-NLS-1$
            buffer.append(newline);
            buffer.append(hexDump(message));
        }
        if (translate)
        {
            // The extra line break between sections is added only when both sections are
            // requested.
            if (raw)
                buffer.append(newline);
            buffer.append("Decoded Message:"); //$NON-NLS-1$
            buffer.append(newline);
            buffer.append(decodeMessage(message));
        }
        return buffer.toString();
    }

    /**
     * Creates a readable string with hex-decoded message fields.
     *
     * @param message
     * @throws ConversionException
     */
    public static String decodeMessage( final byte[] message) throws ConversionException
    {
        NtlmMessage msgDecoder = null;

        // 12 bytes is the minimum that holds the signature, its zero terminator and the 4-byte
        // type. Null or shorter input is rejected with 1053 before any read.
        if ((message == null) || (message.length < 12))
            throw new ConversionException( 1053 );
        NtlmBuffer buf = new NtlmBuffer( message);

        byte[] signatureBuf = buf.readBytes( 7 );
        String msgSig;
        try {
      msgSig = new String( signatureBuf, NtlmMessage.asciiCharset );
    } catch (UnsupportedEncodingException ex) {
      throw new ConversionException( 1000, ex.getMessage() );
    }

        if (msgSig.equals(NtlmConstants.SIGNATURE) == false)
            throw new ConversionException( 1053 );

        byte nullByte = buf.getByte();
        // On this path byte 7 must be zero; NtlmChallengeMessage.parse only skips it.
        if (nullByte != 0    )
            throw new ConversionException( 1053 );

        // Little-endian, so bytes 02 00 00 00 select the challenge decoder.
        int msgType = buf.getInt();

        switch (msgType)
        {
            case NtlmConstants.MESSAGE_TYPE_NEGOTIATE:
                msgDecoder = new NtlmNegotiateMessage();
                break;
            case NtlmConstants.MESSAGE_TYPE_CHALLENGE:
                msgDecoder = new NtlmChallengeMessage();
                break;
            case NtlmConstants.MESSAGE_TYPE_AUTHENTICATE:
                msgDecoder = new NtlmAuthenticateMessage();
                break;
            default:
                throw new ConversionException( 1053 );
        }

        // The decoder receives the original array, not the buffer, and parses it again from offset
        // 0. The header checks here only choose the subclass.
        return msgDecoder.decode(message);
    }

    public static String hexDump(final byte[] rawBytes)
    {
        StringBuilder buf = new StringBuilder();
        StringBuilder transBytes = new StringBuilder();
        String eol = System.getProperty("line.separator"); //$NON-NLS-1$
        int offset = 0;
        buf.append(formatOffset(offset));
        buf.append(": "); //$NON-NLS-1$
        // Each output line holds 8 bytes: a 4-digit hex offset, the bytes as hex pairs, "- ", and
        // then the bytes cast to chars.
        for (int i = 0; i < rawBytes.length; i++)
        {
            // rawBytes[i] is sign-extended to int, but masking with 0xf0 before the shift keeps
            // the result in 0..15. For example, 0xAB gives upper 10 and lower 11 and prints "ab".
            byte upper = (byte) ((rawBytes[i] & 0xf0) >> 4);
            byte lower = (byte) (rawBytes[i] & (byte) 0x0f);
            char upperByte = toHexChar(upper);
            char lowerByte = (toHexChar(lower));
            buf.append( upperByte);
            buf.append( lowerByte);
            buf.append(" "); //$NON-NLS-1$

            // Bytes are cast directly, so values 0x80-0xFF sign-extend to chars 0xFF80-0xFFFF, and
            // control bytes go into the text unchanged.
            transBytes.append(String.valueOf((char)rawBytes[i]));
            // After every 8th byte the line ends and the next offset prefix starts at once. With
            // exactly 16 bytes the output ends in a bare "0010: " with no bytes or line break, and
            // an empty array yields only "0000: ".
            if (((i+1)% 8) == 0)
            {
                buf.append("- "); //$NON-NLS-1$
                buf.append(transBytes);
                buf.append(eol);
                offset += 8;
                buf.append(formatOffset(offset));
                buf.append(": "); //$NON-NLS-1$
                transBytes.setLength(0);
            }
        }
        // Flushes a partial last line. For 10 bytes, the second line is "0008: " followed by two
        // hex pairs, "- " and the two chars.
        if (transBytes.length() > 0)
        {
            buf.append("- "); //$NON-NLS-1$
            buf.append(transBytes);
            buf.append(eol);
        }
        return buf.toString();
    }

    public static String bytesToString(final byte[] bytes)
    {
        StringBuilder buf = new StringBuilder();
        int i = 0;
        // Two lowercase hex digits per byte with no separators: {0x0A, 0xFF} gives "0aff".
        for (i = 0; i < bytes.length; i++)
        {
            buf.append(toHexChar((byte) ((bytes[i] & 0xf0) >> 4)));
            buf.append(toHexChar((byte) (bytes[i] & (byte) 0x0f)));
        }
        return buf.toString();
    }

    public static char toHexChar( final byte b)
    {
        // Any value outside 0..15 maps to '?', so callers must first mask the value down to a
        // nibble.
        char ch = '?';

        switch (b)
        {
            case 0:
                ch = '0';
                break;
            case 1:
                ch = '1';
                break;
            case 2:
                ch = '2';
                break;
            case 3:
                ch = '3';
                break;
            case 4:
                ch = '4';
                break;
            case 5:
                ch = '5';
                break;
            case 6:
                ch = '6';
                break;
            case 7:
                ch = '7';
                break;
            case 8:
                ch = '8';
                break;
            case 9:
                ch = '9';
                break;
            case 10:
                ch = 'a';
                break;
            case 11:
                ch = 'b';
                break;
            case 12:
                ch = 'c';
                break;
            case 13:
                ch = 'd';
                break;
            case 14:
                ch = 'e';
                break;
            case 15:
                ch = 'f';
                break;
        }
        return ch;
    }

    public static String formatOffset( final int offset)
    {
        StringBuilder offsetValue = new StringBuilder();

        // Only the low 16 bits are shown, as four lowercase digits: 0x1A8 prints "01a8" and
        // 0x10008 wraps to "0008".
        byte upper = (byte) ((offset & 0xf000) >> 12);
        offsetValue.append(toHexChar(upper));
        byte lower = (byte) ((offset & 0x0f00) >> 8);
        offsetValue.append(toHexChar(lower));
        upper = (byte) ((offset & 0x00f0) >> 4);
        offsetValue.append(toHexChar(upper));
        lower = (byte) ((offset & 0x000f));
        offsetValue.append(toHexChar(lower));

        return offsetValue.toString();
    }

    /**
     * Creates a string of Negotiate flags with the bit name of all flags set in the parm.
     *
     * @param negotiateFlagsSet
     */
    public static String negotiateFlagNames(final int negotiateFlagsSet)
    {
        StringBuilder flagNames = new StringBuilder();
        // Bits are tested from highest to lowest, so names come out in descending bit order, each
        // with a trailing '|'. 0x00800001 gives "NEGOTIATE_TARGET_INFO|NEGOTIATE_UNICODE|", and a
        // value with no known bit set gives "".
        if ((negotiateFlagsSet & NtlmConstants.NEGOTIATE_56) != 0)
            flagNames.append("NEGOTIATE_56|");     //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.NEGOTIATE_KEY_EXCH) != 0)
            flagNames.append("NEGOTIATE_KEY_EXCH|");   //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.NEGOTIATE_128) != 0)
            flagNames.append("NEGOTIATE_128|");    //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.NEGOTIATE_VERSION) != 0)
            flagNames.append("NEGOTIATE_VERSION|");    //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.NEGOTIATE_TARGET_INFO) != 0)
            flagNames.append("NEGOTIATE_TARGET_INFO|");    //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.REQUEST_NON_NT_SESSION_KEY) != 0)
            flagNames.append("REQUEST_NON_NT_SESSION_KEY|");   //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.NEGOTIATE_IDENTIFY) != 0)
            flagNames.append("NEGOTIATE_IDENTIFY|");   //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.NEGOTIATE_EXTENDED_SESSIONSECURITY) != 0)
            flagNames.append("NEGOTIATE_EXTENDED_SESSIONSECURITY|");   //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.TARGET_TYPE_SERVER) != 0)
            flagNames.append("TARGET_TYPE_SERVER|");   //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.TARGET_TYPE_DOMAIN) != 0)
            flagNames.append("TARGET_TYPE_DOMAIN|");   //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.NEGOTIATE_ALWAYS_SIGN) != 0)
            flagNames.append("NEGOTIATE_ALWAYS_SIGN|");    //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.NEGOTIATE_OEM_WORKSTATION_SUPPLIED) != 0)
            flagNames.append("NEGOTIATE_OEM_WORKSTATION_SUPPLIED|");       //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.NEGOTIATE_OEM_DOMAIN_SUPPLIED) != 0)
            flagNames.append("NEGOTIATE_OEM_DOMAIN_SUPPLIED|");        //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.NEGOTIATE_ANONYMOUS) != 0)
            flagNames.append("NEGOTIATE_ANONYMOUS|");  //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.NEGOTIATE_NTLM) != 0)
            flagNames.append("NEGOTIATE_NTLM|");   //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.NEGOTIATE_LM_KEY) != 0)
            flagNames.append("NEGOTIATE_LM_KEY|"); //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.NEGOTIATE_DATAGRAM) != 0)
            flagNames.append("NEGOTIATE_DATAGRAM|");   //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.NEGOTIATE_SEAL) != 0)
            flagNames.append("NEGOTIATE_SEAL|");   //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.NEGOTIATE_SIGN) != 0)
            flagNames.append("NEGOTIATE_SIGN|");   //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.REQUEST_TARGET) != 0)
            flagNames.append("REQUEST_TARGET|");   //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.NEGOTIATE_OEM) != 0)
            flagNames.append("NEGOTIATE_OEM|");    //$NON-NLS-1$
        if ((negotiateFlagsSet & NtlmConstants.NEGOTIATE_UNICODE) != 0)
            flagNames.append("NEGOTIATE_UNICODE|");    //$NON-NLS-1$

        return flagNames.toString();
    }

    /**
     * Writes a readable dump of the message to a new numbered file in the given directory.
     * Does nothing if the path is null.
     *
     * @param message
     * @param path
     * @throws ConversionException
     */
    public static void writeToFile( final byte[] message, final String path) throws ConversionException
    {
        if (path == null)
            return;

        FileOutputStream out = null;
        File outputFile = null;

        try
        {
            // A null message creates no file. dumpMessage runs before the file is opened, so a
            // message that fails to decode throws without leaving an empty file.
            if (message != null)
            {
                String decodedMsg = dumpMessage( message );
                outputFile = new File(uniqueDumpPath(path));
                out = new FileOutputStream(outputFile);
                // String.getBytes encodes with the platform default charset.
                out.write(decodedMsg.getBytes());
            }
        }
        catch (IOException ex)
        {
      // Only I/O errors are wrapped as 1064. Decoding errors from dumpMessage pass through
      // unchanged.
      throw new ConversionException( 1064, ex.getMessage() );
        }
        finally
        {
            try
            {
                // Close failures are swallowed, so they never replace an earlier exception or turn
                // a successful write into a failure.
                if (out != null)
                    out.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Creates a file name in the given directory that does not exist yet
     */
    public static String uniqueDumpPath(final String path)
    {
      int i = 1;
      // The path is joined with a literal backslash and numbering starts at 1. If
      // securityToken1.txt and securityToken2.txt exist, the result ends in securityToken3.txt.
      String fullPath = path + "\\securityToken";
      String ext = ".txt";
      File outputFile = null;
      String testPath = null;

      testPath = fullPath + i + ext;
      outputFile = new File(testPath);
      while (outputFile.exists())
      {
        i++;
        testPath = fullPath + i + ext;
        outputFile = new File(testPath);
      }
      return testPath;
    }

    /**
     * Returns the local host name in upper case
     */
    protected String getLocalHostName()
    {
        String workstation = null;
        try
        {
            // The host name is upper-cased, but the "localhost" fallback stays lower case.
            workstation = InetAddress.getLocalHost().getHostName().toUpperCase();
        }
        catch (UnknownHostException e)
        {
            workstation = "localhost"; //$NON-NLS-1$
        }
        return workstation;
    }

    /**
     * Implementations receive the whole message, signature included, and return the readable field
     * listing.
     */
    protected abstract String decode(byte[] message) throws ConversionException;

    protected static String getLineSeparator()
    {
      // Lazily cached, so the property is read only once for the class.
      if (lineSeparatorCache == null)
        lineSeparatorCache = System.getProperty("line.separator");
      return lineSeparatorCache;
    }
}
