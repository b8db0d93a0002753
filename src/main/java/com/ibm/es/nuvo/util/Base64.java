package com.ibm.es.nuvo.util;

import com.ibm.es.nuvo.common.InvalidArgumentException;

/**
 * Base64 in the standard alphabet with padding and without line breaks, as binary document ids
 * and keys travel in request headers and index fields.
 */
public final class Base64
{
    private Base64()
    {
    }

    public static String encode(byte[] data)
    {
        // The basic encoder pads with '=' and never inserts line breaks, unlike the MIME encoder.
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes the first <code>len</code> characters.
     *
     * @throws InvalidArgumentException if they are not Base64
     */
    public static byte[] decode(char[] chars, int len) throws InvalidArgumentException
    {
        // Only the first len characters are decoded; the rest of the array is ignored.
        String text = new String(chars, 0, len);
        try
        {
            return java.util.Base64.getDecoder().decode(text);
        }
        catch (IllegalArgumentException e)
        {
            // The JDK's unchecked error becomes a checked one that names the rejected text.
            throw new InvalidArgumentException("base64", text, e);
        }
    }

    /**
     * @return whether the string is non-empty Base64: characters of the alphabet, a length
     * divisible by four and at most two padding characters at the end
     */
    public static boolean isBase64String(String text)
    {
        // For example, "QQ==" passes, while "QQ=" (length 3) and "Q=Q=" (padding in the middle)
        // fail.
        return text != null && text.length() > 0 && text.length() % 4 == 0
            && text.matches("[A-Za-z0-9+/]*={0,2}");
    }
}
