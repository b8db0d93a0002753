package com.ibm.fluidquery.jdbcsnoopgooglebigquery;

import java.nio.charset.Charset;
import java.util.Properties;

/**
 * Protocol trace support: whether a connection asks for the protocol trace
 * (ddtdbg.ProtocolTraceEnable), the byte formatting of the trace dumps, and the annotations
 * (TraceEvent) that the writer of a traced stream attaches to byte offsets.
 */
public class TracingSocket {

    private static String footprint = "$Revision$";

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Keys are tried in this order, and the first one present decides, even if its value is not
     * true.
     */
    private static final String[] ENABLE_KEYS = { "DDTDBG.PROTOCOLTRACEENABLE", "ddtdbg.ProtocolTraceEnable" };

    /**
     * Null when the runtime lacks code page 037; toEbcdicChar then gives '.' for every byte.
     */
    private static final Charset EBCDIC = Charset.isSupported("Cp037") ? Charset.forName("Cp037") : null;

    /**
     * An annotation of a traced output stream: at offset, text starts a new line (a new section if
     * sectionBreak); type 1 hides the next length bytes.
     */
    public static class TraceEvent {
        public final int offset;
        public final String text;
        public final boolean sectionBreak;
        public final int type;
        public final int length;

        public TraceEvent(int offset, String text, boolean sectionBreak, int type, int length) {
            this.offset = offset;
            this.text = text;
            this.sectionBreak = sectionBreak;
            this.type = type;
            this.length = length;
        }
    }

    private TracingSocket() {
    }

    /** True if the connection properties turn the protocol trace on. */
    public static boolean isTraceEnabled(Properties properties) {
        for (String key : ENABLE_KEYS) {
            String value = properties.getProperty(key);
            if (value != null)
                return "true".equalsIgnoreCase(value.trim());
        }
        return false;
    }

    /** The two upper-case hex digits of a byte. */
    public static char[] toHexPair(byte b) {
        // Masking is needed because byte is signed. For (byte) 0xAB (-85), -85 >> 4 is -6, and -6
        // & 0x0F is 10, giving 'A'. -85 & 0x0F is 11, giving 'B', so the result is "AB".
        return new char[] { HEX_DIGITS[(b >> 4) & 0x0F], HEX_DIGITS[b & 0x0F] };
    }

    /** The byte as a printable ASCII char, or '.'. */
    public static char toAsciiChar(byte b) {
        // Bytes 0x80 to 0xFF are negative and fail b >= 0x20, so they print as '.'.
        return (b >= 0x20 && b < 0x7F) ? (char) b : '.';
    }

    /** The byte read as EBCDIC (code page 037) if printable, or '.'. */
    public static char toEbcdicChar(byte b) {
        if (EBCDIC == null)
            return '.';
        // Each byte is decoded on its own; code page 037 is single-byte, so one byte yields one
        // char.
        char c = new String(new byte[] { b }, EBCDIC).charAt(0);
        return (c >= 0x20 && c < 0x7F) ? c : '.';
    }
}
