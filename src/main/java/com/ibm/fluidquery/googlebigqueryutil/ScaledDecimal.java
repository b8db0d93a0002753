/*
 * Holds a fixed-point decimal as a signed long unscaled value and a count of decimal places, so
 * the number equals value / 10^scale. Values come from a long, from two 32-bit halves, or from a
 * little-endian byte array. init reads the bytes as an unsigned magnitude with a separate sign,
 * while decodeLittleEndian reads them as two's complement. The converters give a double, a
 * truncated long, a decimal string, or an 8-byte array with the most significant byte first.
 */
package com.ibm.fluidquery.googlebigqueryutil;

public class ScaledDecimal {
    static String footprint = "$Revision$";

    /**
     * Unscaled digits; for example, 12345 with scale 2 represents 123.45.
     */
    long value;
    /**
     * Number of digits right of the decimal point; the lookup tables below bound the values the
     * converters accept.
     */
    int scale;

    // -----------------------------------------------------------------------
    // Constructor and initialization routines

    public ScaledDecimal(long value, int scale) {
        this.value = value;
        this.scale = scale;
    }

    public ScaledDecimal(int hi, int lo, int scale) {
        // lo is masked so its sign bit does not spread into the high word; for example, hi=1 and
        // lo=-1 give 0x1FFFFFFFF = 8589934591.
        this.value = (((long)hi) << 32) | ((lo) & 0xFFFFFFFFL);
        this.scale = scale;
    }

    /**
     * Sign-magnitude form: the bytes are the absolute value, least significant first, and sign
     * chooses negation.
     */
    public ScaledDecimal(byte[] rgb, int sign, int scale)
    {
        init(rgb, sign, scale);
    }

    /**
     * Two's-complement form: the last byte of the array carries the sign.
     */
    public ScaledDecimal(byte[] rgb, int scale)
    {
        decodeLittleEndian(rgb, scale);
    }

    // 0xff conversion ensures no garbage is present from signed extension of byte to int
    public void init(byte[] rgb, int sign, int scale)
    {
        // Only the first 8 bytes are read from a longer array, and an empty array yields 0.
        int len = rgb.length;
        if (len >= 8)
        {
            // Every byte is masked with 0xff, so each is taken as unsigned; for example, {0x39,
            // 0x30} gives 0x3039 = 12345.
            value = (rgb[0] & 0xff) | ((rgb[1] << 8) & 0xff00) | ((rgb[2] << 16) & 0xff0000) | ((rgb[3] << 24) & 0xff000000L) |
                (((long)rgb[4] << 32) & 0xff00000000L) | (((long)rgb[5] << 40) & 0xff0000000000L) | (((long)rgb[6] << 48) & 0xff000000000000L) 
                | (((long)rgb[7] << 56) & 0xff00000000000000L);
        }
        else if (len == 7)
        {
            value = (rgb[0] & 0xff) | ((rgb[1] << 8) & 0xff00) | ((rgb[2] << 16) & 0xff0000) | ((rgb[3] << 24) & 0xff000000L) |
                (((long)rgb[4] << 32) & 0xff00000000L) | (((long)rgb[5] << 40) & 0xff0000000000L) | (((long)rgb[6] << 48) & 0xff000000000000L);
        }
        else if (len == 6)
        {
            value = (rgb[0] & 0xff) | ((rgb[1] << 8) & 0xff00) | ((rgb[2] << 16) & 0xff0000) | ((rgb[3] << 24) & 0xff000000L) |
                (((long)rgb[4] << 32) & 0xff00000000L) | (((long)rgb[5] << 40) & 0xff0000000000L);
        }
        else if (len == 5)
        {
            value = (rgb[0] & 0xff) | ((rgb[1] << 8) & 0xff00) | ((rgb[2] << 16) & 0xff0000) | ((rgb[3] << 24) & 0xff000000L) |
                (((long)rgb[4] << 32) & 0xff00000000L);
        }
        else if (len == 4)
        {
            value = (rgb[0] & 0xff) | ((rgb[1] << 8) & 0xff00) | ((rgb[2] << 16) & 0xff0000) | ((rgb[3] << 24) & 0xff000000L);
        }
        else if (len == 3)
        {
            value = (rgb[0] & 0xff) | ((rgb[1] << 8) & 0xff00) | ((rgb[2] << 16) & 0xff0000);
        }
        else if (len == 2)
        {
            value = (rgb[0] & 0xff) | ((rgb[1] << 8) & 0xff00);
        }
        else if (len == 1)
        {
            value = (rgb[0] & 0xff);
        }
        else
        {
            value = 0;
        }

        // A negative sign negates the magnitude, so {0x39, 0x30} with sign -1 and scale 2 is
        // -123.45; a zero or positive sign leaves the value positive.
        if (sign < 0)
        {
            value = -value;
        }

        this.scale = scale;
    }

    private void decodeLittleEndian(byte[] rgb, int scale)
    {
        int len = rgb.length;
        if (len >= 8)
        {
            // The highest byte is not masked, so its sign extends through the upper bits; for
            // example, {0x00, 0xFF} gives -256.
            value = (rgb[0] & 0xff) | ((rgb[1] << 8) & 0xff00) | ((rgb[2] << 16) & 0xff0000) | ((rgb[3] << 24) & 0xff000000L) |
                (((long)rgb[4] << 32) & 0xff00000000L) | (((long)rgb[5] << 40) & 0xff0000000000L) | (((long)rgb[6] << 48) & 0xff000000000000L) 
                | ((long)rgb[7] << 56);
        }
        else if (len == 7)
        {
            value = (rgb[0] & 0xff) | ((rgb[1] << 8) & 0xff00) | ((rgb[2] << 16) & 0xff0000) | ((rgb[3] << 24) & 0xff000000L) |
                (((long)rgb[4] << 32) & 0xff00000000L) | (((long)rgb[5] << 40) & 0xff0000000000L) | ((long)rgb[6] << 48);
        }
        else if (len == 6)
        {
            value = (rgb[0] & 0xff) | ((rgb[1] << 8) & 0xff00) | ((rgb[2] << 16) & 0xff0000) | ((rgb[3] << 24) & 0xff000000L) |
                (((long)rgb[4] << 32) & 0xff00000000L) | ((long)rgb[5] << 40);
        }
        else if (len == 5)
        {
            value = (rgb[0] & 0xff) | ((rgb[1] << 8) & 0xff00) | ((rgb[2] << 16) & 0xff0000) | ((rgb[3] << 24) & 0xff000000L) |
                ((long)rgb[4] << 32);
        }
        else if (len == 4)
        {
            // Every term here is an int, so the sign of rgb[3] carries into the long when the
            // result is widened.
            value = (rgb[0] & 0xff) | ((rgb[1] << 8) & 0xff00) | ((rgb[2] << 16) & 0xff0000) | ((rgb[3] << 24));
        }
        else if (len == 3)
        {
            value = (rgb[0] & 0xff) | ((rgb[1] << 8) & 0xff00) | ((rgb[2] << 16));
        }
        else if (len == 2)
        {
            value = (rgb[0] & 0xff) | ((rgb[1] << 8));
        }
        else if (len == 1)
        {
            // A single byte is sign-extended directly, so {0xFF} gives -1.
            value = (rgb[0]);
        }
        else
        {
            value = 0;
        }
        this.scale = scale;
    }

    public void setBytesWithScale(byte[] rgb, int sign, int scale)
    {
        init(rgb, sign, scale);
    }

    public void setBytes(byte[] rgb, int scale)
    {
        decodeLittleEndian(rgb, scale);
    }

    //-----------------------------------------------------------------------
    // Converter routines : convert this scaled decimal to other formats


    private static final char[] zeroPadding =
          { '0', '0', '0', '0', '0', '0', '0', '0', '0', '0',
            '0', '0', '0', '0', '0', '0', '0', '0', '0', '0' };


    /**
     * Indexed by scale, so doubleValue accepts scales from 0 to 20 only.
     */
    private static final double[] powersOfTen =
              {1e0, 1e1, 1e2, 1e3, 1e4, 1e5, 1e6, 1e7, 1e8, 1e9, 1e10, 1e11, 1e12, 1e13, 1e14, 1e15, 1e16, 1e17, 1e18, 1e19, 1e20};

    /**
     * Holds 10^0 through 10^18 (19 entries), which matches the scale > 18 guard in longValue.
     */
    private static final long[] powersOfTenLong =
              {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000, 10000000000L, 100000000000L, 1000000000000L, 10000000000000L, 100000000000000L, 1000000000000000L, 10000000000000000L, 100000000000000000L, 1000000000000000000L};

    public double doubleValue() {
        // For example, 12345 with scale 2 gives 123.45.
        return ((double)(value) / powersOfTen[scale]);
    }

    public long longValue() {
        // Integer division truncates toward zero, so -12345 with scale 2 gives -123.
        return (scale > 18) ? 0 : value / powersOfTenLong[scale];
    }


    /**
     * Because this constant is false, toString takes the decimal-formatting branch.
     */
    private static final boolean debugFlag = false;

    @Override
    public String toString() {
        if (debugFlag) {
            // Shows the raw value as 16 hex digits, then the scale in hex, then the double.
            return longToHex(value) + "  " +  Integer.toHexString(scale) + "   " + doubleValue();
        } else {
            StringBuilder sb = new StringBuilder(24);
            sb.append(value);
            if (scale > 0) {
                // A diff of zero or more means there are too few digits to leave one before the
                // point; leading zeros are inserted after any '-' sign.
                int diff = scale - sb.length();
                if (value < 0) {
                    diff++; // to take care of extra '-' sign
                }
                // Traced: value 5 with scale 3 gives "5", then diff=2, then "0005", then "0.005".
                // Value -5 gives diff=2 after the sign adjustment, then "-0005", then "-0.005".
                // The 20-character padding limits scale to 20.
                if (diff >= 0) { // Just stick decimal point and need to pad with zeros
                    if (value < 0) {
                        sb.insert(1, zeroPadding, 0, diff+1);
                    } else {
                        sb.insert(0, zeroPadding, 0, diff+1);
                    }
                }
                // When diff is negative, no padding is added; for example, 12345 with scale 2
                // places the point at index 3 and gives "123.45".
                sb.insert(sb.length()-scale, '.');
            }
            return sb.toString();
        }
    }

    /**
     * Puts the most significant byte first, the reverse of the order the decoders read; for
     * example, value 1 gives seven zeros followed by 1.
     */
    public byte[] toByteArray() {
        byte[] rgb = new byte[8];
        long l = value;
        rgb[7] = (byte)l;
        rgb[6] = (byte)(l >>= 8);
        rgb[5] = (byte)(l >>= 8);
        rgb[4] = (byte)(l >>= 8);
        rgb[3] = (byte)(l >>= 8);
        rgb[2] = (byte)(l >>= 8);
        rgb[1] = (byte)(l >>= 8);
        rgb[0] = (byte)(l >>= 8);
        return rgb;
    }

    /**
     * Uses the same layout as toByteArray but fills and returns the caller's array, which must
     * hold at least 8 bytes.
     */
    public byte[] writeBytes(byte[] rgb) {
        long l = value;
        rgb[7] = (byte)l;
        rgb[6] = (byte)(l >>= 8);
        rgb[5] = (byte)(l >>= 8);
        rgb[4] = (byte)(l >>= 8);
        rgb[3] = (byte)(l >>= 8);
        rgb[2] = (byte)(l >>= 8);
        rgb[1] = (byte)(l >>= 8);
        rgb[0] = (byte)(l >>= 8);
        return rgb;
    }

    public int getScale() {
        return scale;
    }

    public long getValue() {
        return value;
    }

    /**
     * Maps 0 to 15 onto lowercase hex digits and anything else onto '?'.
     */
    private char hexDigit(int n) {
        switch(n) {
           case 0: return '0';
           case 1: return '1';
           case 2: return '2';
           case 3: return '3';
           case 4: return '4';
           case 5: return '5';
           case 6: return '6';
           case 7: return '7';
           case 8: return '8';
           case 9: return '9';
           case 10: return 'a';
           case 11: return 'b';
           case 12: return 'c';
           case 13: return 'd';
           case 14: return 'e';
           case 15: return 'f';
           default: return '?';
        }
    }

    private String byteToHex(byte b) {
        char[] sb = new char[2];
        // The high nibble is masked before shifting, so a negative byte still gives a value from 0
        // to 15.
        sb[0] = hexDigit((b & 0xF0)>>4);
        sb[1] = hexDigit(b & 0x0F);
        return (new String(sb));
    }

    /**
     * Reads the lowest byte first and writes it to the end, so the 16 digits appear most
     * significant first; for example, 255 gives "00000000000000ff".
     */
    private String longToHex(long l) {
        char[] sb = new char[16];
        for (int i=0; i<8; i++) {
            String t = byteToHex((byte)(l & 0xFF));
            l >>= 8;
            sb[14 - i*2] = t.charAt(0);
            sb[15 - i*2] = t.charAt(1);
        }
        return (new String(sb));
    }
}
