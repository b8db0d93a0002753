/*
 * Static helpers for a client that works over HTTP and JSON: shared constants for headers and
 * content types, and a leniently configured JSON_MAPPER. It also covers string scanning,
 * splitting, trimming, padding and quoting, reading whole streams, percent-encoding, Basic
 * authentication values, local IP discovery and closing resources while ignoring failures. The
 * class keeps no per-call state: the shared objects are the constants, JSON_MAPPER set up in the
 * first static block and the NEEDS_ENCODING table filled by the second, and both blocks run when
 * the class loads, before any method can be called. Most methods stand alone. The chains are the
 * JSON getters that all go through resolvePath (which can rename fields in the caller's tree), the
 * credential builder feeding basicAuthValue and toUtf8Bytes, and multi-char split, trim and quote
 * helpers that hand their simple cases to single-char versions.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.core.JsonFactory;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.core.JsonParser;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.ObjectMapper;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.JsonNodeFactory;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ObjectNode;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.Header;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.entity.ContentType;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.message.BasicHeader;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.AbstractExecutionAwareRequest;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.Base64Codec;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ByteCodec;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Wrapper;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;

public class TextUtils {

    public static final char QUOTE = '\'';

    public static final String AUTHORIZATION = "Authorization";

    public static final Charset UTF8 = StandardCharsets.UTF_8;

    public static final Charset UTF16BE = StandardCharsets.UTF_16BE;

    // Lenient JSON mapper: accepts comments and unquoted field names, keeps exact decimals
    public static final ObjectMapper JSON_MAPPER;

    public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /**
     * The form MIME type re-created with the UTF-8 charset parameter attached.
     */
    public static final ContentType FORM_URLENCODED_UTF8 = ContentType.create(ContentType.APPLICATION_FORM_URLENCODED.getMimeType(), UTF8);

    public static final ContentType XML_UTF8 = ContentType.create("application/xml", UTF8);

    public static final ContentType YAML_UTF8 = ContentType.create("application/yaml", UTF8);

    public static final ContentType TEXT_PLAIN_UTF8 = ContentType.create("text/plain", UTF8);

    public static final Header ACCEPT_CHARSET_UTF8 = new BasicHeader("Accept-Charset", "UTF-8");

    public static final Header ACCEPT_XML = new BasicHeader("Accept", ContentType.APPLICATION_XML.getMimeType());

    /**
     * Header values come from ContentType.toString(), so they carry the charset parameter of
     * XML_UTF8 and YAML_UTF8.
     */
    public static final Header CONTENT_TYPE_XML = new BasicHeader("Content-Type", XML_UTF8.toString());

    public static final Header CONTENT_TYPE_YAML = new BasicHeader("Content-Type", YAML_UTF8.toString());

    public static final Header ACCEPT_JSON = new BasicHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());

    public static final Header CONTENT_TYPE_JSON = new BasicHeader("Content-Type", ContentType.APPLICATION_JSON.toString());

    public static final Header CONTENT_TYPE_TEXT = new BasicHeader("Content-Type", TEXT_PLAIN_UTF8.toString());

    /**
     * Quality values rank JSON first and XML and CSV equally below it, so a server able to send
     * several formats is asked for JSON.
     */
    public static final Header ACCEPT_ANY_DATA = new BasicHeader("Accept", "application/json;q=1.0,application/xml;q=0.5,text/csv;q=0.5");

    public static final int STATUS_TOO_MANY_REQUESTS = 429;

    public static final int STATUS_QUOTA_EXCEEDED = 433;

    public static final int DEFAULT_CONNECT_TIMEOUT = 900;

    public static final int DEFAULT_READ_TIMEOUT = 900;

    public static final int DEFAULT_REQUEST_TIMEOUT = 900;

    static {
        // Parser features are set on the factory before the mapper is built from it, so every
        // parser JSON_MAPPER creates accepts comments and unquoted field names.
        JsonFactory factory = new JsonFactory();
        factory.enable(JsonParser.Feature.ALLOW_COMMENTS);
        factory.enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES);
        JSON_MAPPER = new ObjectMapper(factory);
        // Decimal nodes made by this node factory keep their BigDecimal as given, without
        // stripping trailing zeros.
        JSON_MAPPER.setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));
    }

    /**
     * Private constructor: the class has only static members and cannot be instantiated from
     * outside.
     */
    private TextUtils() {
    }

    /**
     * When buf is null or empty, reads the whole stream into an array that starts at 8192 bytes
     * and doubles each time it fills. When buf is non-empty, reads at most buf.length bytes into
     * it and stops once it is full, even if the stream has more. The result is trimmed to the
     * bytes read, so buf itself comes back only when it was filled exactly. A null stream gives
     * null, and the stream is not closed here.
     */
    @SuppressWarnings("resource")
    public static final byte[] readBytes(InputStream is, byte[] buf) throws IOException {
        if (is == null) return null;
        // max acts only as a flag: Integer.MAX_VALUE means grow without bound, and any other value
        // means the caller's buffer is the limit.
        int max = buf == null || buf.length == 0 ? Integer.MAX_VALUE : buf.length;

        byte[] tmp = max == Integer.MAX_VALUE || buf == null || buf.length == 0 ? new byte[8192] : buf;
        int total = 0;

        int next;
        // Each read fills the free tail of tmp; a full array is returned or enlarged before the
        // next call, so the requested length is never zero.
        while ((next = is.read(tmp, total, tmp.length - total)) >= 0) {
            total += next;
            if (tmp.length == total) {
                if (max < Integer.MAX_VALUE) break; // force the return of the buffer
                byte[] b = tmp;
                // Example: a 20000-byte stream goes through arrays of 8192, 16384 and 32768 bytes,
                // then is copied into a final 20000-byte array.
                tmp = new byte[b.length << 1]; // double the capacity
                System.arraycopy(b, 0, tmp, 0, total);
            }
        }

        // An empty stream read with an empty caller array gives back that same array; with a null
        // buf the trim below makes a new empty one.
        if (total == 0 && buf != null && buf.length == 0) return buf; //  return the same empty array

        // Example: a 10-byte stream read into a 64-byte buf returns a new 10-byte copy, not buf.
        if (total < tmp.length) { // a shorter array needs to be returned
            byte[] b = tmp;
            tmp = new byte[total];
            System.arraycopy(b, 0, tmp, 0, total);
        }
        return tmp;
    }

    /**
     * Reads up to limit chars, or the whole reader when limit is 0, in which case the buffer
     * starts at 8000 chars and doubles. The limit check comes first, so a negative limit throws
     * even for a null reader; otherwise a null reader gives null. The reader is left open.
     */
    @SuppressWarnings("resource")
    public static final String readString(Reader r, int limit) throws IOException {
        if (limit < 0) throw new IllegalArgumentException("'limit' cannot be negative");
        if (r == null) return null;

        char[] tmp = new char[limit == 0 ? 8000 : limit];
        int total = 0;

        int next;
        while ((next = r.read(tmp, total, tmp.length - total)) >= 0) {
            total += next;
            if (tmp.length == total) {
                // With a positive limit the buffer is exactly limit long, so filling it ends the
                // read and any further input stays in the reader.
                if (limit > 0) break; // force the return of the buffer
                char[] b = tmp;
                tmp = new char[b.length << 1]; // double the capacity
                System.arraycopy(b, 0, tmp, 0, total);
            }
        }

        return new String(tmp, 0, total);
    }

    /**
     * Null-safe equality: the identity test makes two nulls equal, and a null never equals a
     * non-null.
     */
    public static final boolean stringsEqual(String s1, String s2) {
        return s1 == s2 || (s1 != null && s1.equals(s2));
    }

    public static final boolean objectsEqual(Object s1, Object s2) {
        return s1 == s2 || (s1 != null && s1.equals(s2));
    }

    public static final boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static final boolean isEmpty(char[] chars) {
        return chars == null || chars.length == 0;
    }

    public static final boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    /**
     * Every char at or below 0x20 counts as blank, including NUL and form feed, so this is broader
     * than isWhitespace; null and empty are blank.
     */
    public static final boolean isBlank(CharSequence s) {
        if (s == null) return true;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0x20) return false;
        }
        return true;
    }

    /**
     * Only carriage return, line feed, tab and space count; other control chars and Unicode spaces
     * return false.
     */
    public static final boolean isWhitespace(char c) {
        switch (c) {
            case '\r':
            case '\n':
            case '\t':
            case ' ':
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the zero-based number of the first delimiter-separated element of input equal to
     * seg, or -1 when none matches or seg is null. Example: input "a,b," with seg "" sees "a", "b"
     * and "" and returns 2; input "a,,b" with seg "b" also returns 2.
     */
    public static final int indexOfSegment(String input, CharSequence seg, char delimiter) {
        if (seg != null) {
            for (int idx = 0, next = 0, segment = 0; // Current scan position, next delimiter offset and segment number
                 idx <= input.length(); // Must check up to and including trailing zero-length element
                 idx = next + 1, segment++) {
                next = input.indexOf(delimiter, idx);
                // Treating the end of input as a delimiter lets the last element be compared like
                // the others.
                if (next == -1) next = input.length(); // Indicates the end of the string
                if (regionMatches(input, idx, next, seg))
                    return segment;
            }
        }
        return -1;
    }

    /**
     * Compares one[from, to) with the whole of two; the length test first rejects a region of a
     * different size, so only equal-length regions are scanned char by char.
     */
    private static boolean regionMatches(CharSequence one, int from, int to, CharSequence two) {
        int toffset = from;
        int ooffset = 0;
        int len = to - from;
        if (two.length() != len) return false;
        while (len-- > 0) {
            if (one.charAt(toffset++) != two.charAt(ooffset++)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Searches (i.e. scans) in chars for the n-th (zero-based) segment
     * delimited by delim and returns it.
     * Parameters listed in order of appearance :
     *
     * @param chars     - The input char sequence to be searched.
     * @param occurence - The occurence number of the segment to return, count starting from zero.
     * @param delim     - The delimiter
     * @return The segment, or null when chars is null or occurence is too high
     */
    public static final String getSegment(CharSequence chars, int occurence, char delim) {
        if (chars == null) return null;
        if (occurence < 0) throw new IndexOutOfBoundsException("count argument must be >0");
        // Each pass finds the end of one segment and counts occurence down. beginPos may equal the
        // length, so a trailing delimiter yields a final empty segment: ("a:", 1, ':') returns ""
        // while ("a", 1, ':') runs out and returns null. ("a:b:c", 1, ':') returns "b".
        for (int endPos, beginPos = 0; occurence >= 0 && beginPos <= chars.length(); beginPos = endPos + 1, occurence--) {
            for (endPos = beginPos; endPos < chars.length() && chars.charAt(endPos) != delim; endPos++) ;
            if (occurence == 0) return chars.subSequence(beginPos, endPos).toString();
        }
        return null;
    }

    /**
     * Scans this string for the first occurence of any character from String chars
     * and returns the index within this string of the first such occurrence,
     *
     * @param sequence - The sequence to be searched.
     * @param chars    - The characters to look for.
     * @return The index of the first matching character, or -1 if there is none
     */

    public static int indexOfAnyChar(CharSequence sequence, CharSequence chars) {
        // Position in sequence decides, not order in chars; an empty chars gives -1.
        int charCount = sequence.length();
        for (int i = 0; i < charCount; i++) {
            char ch = sequence.charAt(i);
            for (int j = 0; j < chars.length(); j++) {
                if (ch == chars.charAt(j)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Keeps only chars found in allowedChars, in their original order, so ("a1b2", "0123456789")
     * gives "12". When every char is kept, the input's own toString() is returned instead of a
     * copy of tmp.
     */
    public static final String retainChars(CharSequence sequence, String allowedChars) {
        if (sequence == null) return null;
        if (sequence.length() == 0) return "";
        char[] tmp = new char[sequence.length()];
        int idx = 0;
        for (int i = 0; i < sequence.length(); i++) {
            if (allowedChars.indexOf(sequence.charAt(i)) > -1)
                tmp[idx++] = sequence.charAt(i);
        }
        if (idx == 0) return "";
        if (idx == sequence.length()) return sequence.toString();
        return new String(tmp, 0, idx);
    }

    /**
     * Mirror of retainChars that drops chars found in excludedChars: ("a-b-c", "-") gives "abc".
     * The result is empty when all are removed and the input's toString() when none are.
     */
    public static final String removeChars(CharSequence sequence, String excludedChars) {
        if (sequence == null) return null;
        if (sequence.length() == 0) return "";
        char[] tmp = new char[sequence.length()];
        int idx = 0;
        for (int i = 0; i < sequence.length(); i++) {
            if (excludedChars.indexOf(sequence.charAt(i)) == -1)
                tmp[idx++] = sequence.charAt(i);
        }
        if (idx == 0) return "";
        if (idx == sequence.length()) return sequence.toString();
        return new String(tmp, 0, idx);
    }

    /**
     * Single-char form of removeChars, comparing each char directly rather than searching a
     * string; ("a-b", '-') gives "ab".
     */
    public static final String removeChar(CharSequence sequence, char ch) {
        if (sequence == null) return null;
        if (sequence.length() == 0) return "";
        char[] tmp = new char[sequence.length()];
        int idx = 0;
        for (int i = 0; i < sequence.length(); i++) {
            if (sequence.charAt(i) != ch)
                tmp[idx++] = sequence.charAt(i);
        }
        if (idx == 0) return "";
        if (idx == sequence.length()) return sequence.toString();
        return new String(tmp, 0, idx);
    }

    /**
     * Goes through toString(), so a StringBuilder or other CharSequence is encoded by its current
     * content.
     */
    public static final byte[] toUtf8Bytes(CharSequence s) {
        return s.toString().getBytes( UTF8 );
    }

    /**
     * ByteArrayOutputStream.toString(String) declares UnsupportedEncodingException; the catch
     * decodes the same bytes with the UTF8 Charset, so both branches give the same text.
     */
    public static final String toUtf8String(ByteArrayOutputStream baos) {
        try {
            return baos.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(baos.toByteArray(), UTF8);
        }
    }

    public static final String fromUtf8Bytes(byte[] raw) {
        return new String(raw, UTF8);
    }

    /**
     * Builds a printable form of raw: tab, newline, carriage return and backslash get backslash
     * escapes, ASCII 32 to 126 is copied, and any other byte becomes a backslash and two uppercase
     * hex digits. A count of zero or less means the whole array, and a smaller count shows only
     * that many bytes followed by "...". Example: {0x41, 0x0A, 0x01, 0xFF} gives A\n\01\FF.
     */
    static final String escapeBytes(byte[] raw, int count) {
        if (count <= 0) count = raw.length;
        StringBuilder sb = new StringBuilder(count);
        int limit = Math.min(count, raw.length);
        for (int pos = 0; pos < limit; pos++) {
            // Masking with 255 turns the signed byte into 0 to 255, so 0xFF is handled as 255
            // rather than -1.
            int i = (int) raw[pos] & 255;
            switch (i) {
                case 9:
                    sb.append("\\t");
                    break;
                case 10:
                    sb.append("\\n");
                    break;
                case 13:
                    sb.append("\\r");
                    break;
                case 92:
                    sb.append("\\\\");
                    break;
                default:
                    if (i >= 32 && i < 127)
                        sb.append((char) i);
                    else
                        sb.append('\\').append("0123456789ABCDEF".charAt((i & 240) >> 4)).append("0123456789ABCDEF".charAt(i & 15));
            }
        }
        // count may exceed raw.length; limit caps the loop, and the ellipsis is added only when
        // bytes were left out.
        if (count < raw.length) sb.append("...");
        return sb.toString();
    }

    /**
     * Hashes the UTF-8 bytes of sequence with the digest from DigestProvider.md5Digest() and
     * returns it as hex text, two chars per digest byte.
     */
    public static final String digestHex(CharSequence sequence) {
        try {
            byte[] digest = DigestProvider.md5Digest().digest(toUtf8Bytes(sequence));
            char[] hid = new char[digest.length * 2];
            ByteCodec.encodeHex(digest, 0, hid, 0, digest.length);
            return new String(hid);
        } catch (NoSuchAlgorithmException nsae) {
            throw PhoenixError.buildError(null, nsae, 9922, new Object[]{"message"});
        }
    }

    /**
     * Value for an HTTP Basic Authorization header: the UTF-8 bytes of sequence are encoded by
     * Base64Codec and prefixed with "Basic ".
     */
    public static final String basicAuthValue(CharSequence sequence) {
        return "Basic " + Base64Codec.encode(toUtf8Bytes(sequence));
    }

    /**
     * Joins the session's User and Password options as user:password and passes the builder to
     * basicAuthValue. The colon is written unconditionally, so a missing user gives ":secret" and
     * a missing or empty password gives "user:".
     */
    public static final String basicAuthCredentials(RequestContext cxt) {
        ConnectionProperties2 options = cxt.getSessionOptions();
        StringBuilder cb = new StringBuilder();
        String user = options.getString("User");
        if (user != null) cb.append(user);
        cb.append(':');
        char[] pwd = options.getSecret("Password");
        if (pwd != null && pwd.length > 0) cb.append(pwd);
        return basicAuthValue(cb);
    }

    /**
     * Splits the whole value at each delimiter, keeping empty parts: "a,,b" gives ["a", "", "b"].
     */
    public static String[] splitChars(CharSequence value, char ch) {
        return split(value, 0, ch, -1, false);
    }

    /**
     * Splits charSequence to the list of strings using delim as a delimiter.
     * The maxParts parameter defines maximum elements to separate
     */
    public static String[] split(CharSequence value, int startpos, char delimiter, int maxParts, boolean skipEmpty) {
        // A maxParts of -1 means no limit: delimiters from startpos are counted so the array is
        // just large enough, e.g. 3 for "a,b,c".
        if (maxParts == -1) {
            maxParts = 1;
            for (int i = startpos; i < value.length(); i++) {
                if (value.charAt(i) == delimiter) maxParts++;
            }
        }
        // Zero and negative limits other than -1 become 1, which returns the text from startpos as
        // a single part.
        maxParts = Math.max(1, maxParts);
        String[] result = new String[maxParts];
        int partIndex = 0;
        int pos = startpos; // Current scan position
        // The loop runs one past the end and treats that position as a delimiter, so the last part
        // is emitted like the others. Once partIndex reaches maxParts - 1, inner delimiters are
        // ignored and the last part keeps them: ("a,b,c", 0, ',', 2, false) gives ["a", "b,c"].
        for (int nextDelim = startpos; nextDelim <= value.length(); nextDelim++) {
            char ch = nextDelim == value.length() ? delimiter : value.charAt(nextDelim);
            if (ch == delimiter)
                if ((partIndex + 1) < maxParts || nextDelim == value.length()) {
                    // With skipEmpty an empty part is dropped, but pos still moves past its
                    // delimiter, so ("a,,b", 0, ',', -1, true) gives ["a", "b"].
                    if (!skipEmpty || pos < nextDelim)
                        result[partIndex++] = value.subSequence(pos, nextDelim).toString();
                    pos = nextDelim + 1;
                }
        }
        // Dropped parts leave unused slots, so the array is cut to partIndex entries; otherwise it
        // is returned as built.
        if (result.length == partIndex) return result;
        String[] t = new String[partIndex];
        System.arraycopy(result, 0, t, 0, t.length);
        return t;
    }

    /**
     * Null entries are skipped without leaving a stray delimiter: ["a", null, "b"] with ',' gives
     * "a,b". An all-null array gives an empty string and a null array gives null.
     */
    public static final String joinNonNull(String[] names, char delimiter) {
        if (names == null) return null;
        StringBuilder sb = new StringBuilder();
        boolean hasItems = false;
        for (String name : names) {
            if (name != null) {
                if (hasItems) sb.append(delimiter);
                sb.append(name);
                hasItems = true;
            }
        }
        return sb.toString();
    }

    /**
     * Linear search from lookFrom; a start at or past the end returns -1.
     */
    private static int indexOfCharFrom(CharSequence sequence, char lookFor, int lookFrom) {
        for (int i = lookFrom; i < sequence.length(); i++)
            if (sequence.charAt(i) == lookFor) return i;
        return -1;
    }

    /**
     * Negative counts act as zero; the one- and two-char cases skip Arrays.fill.
     */
    public static String repeatChar(int times, char ch) {
        times = Math.max(0, times);
        switch (times) {
            case 0:
                return "";
            case 1:
                return Character.toString(ch);
            case 2:
                return String.valueOf(new char[]{ch, ch});
            default:
                char[] tmp = new char[times];
                Arrays.fill(tmp, ch);
                return String.valueOf(tmp);
        }
    }

    /**
     * Builds times copies of token. Negative counts act as zero, and single-char tokens go to
     * repeatChar.
     */
    public static String repeat(int times, CharSequence token) {
        times = Math.max(0, times);
        switch (times) {
            case 0:
                return "";
            case 1:
                return token.toString();
            default:
                int len = token.length();
                if (len == 1) return repeatChar(times, token.charAt(0));
                // Fills by column: each token char is written into every copy at offset j * len +
                // i. Example: times 3 with "ab" puts 'a' at 0, 2 and 4 and 'b' at 1, 3 and 5,
                // giving "ababab".
                char[] tmp = new char[times * len];
                for (int i = 0; i < len; i++) {
                    char token_ch = token.charAt(i);
                    for (int j = 0; j < times; j++) {
                        tmp[j * len + i] = token_ch;
                    }
                }
                return String.valueOf(tmp);
        }
    }

    /**
     * Strips token from both ends; the second loop stops at start, so a sequence made only of
     * token gives "". Example: ("--a-", '-') gives "a". An unchanged sequence comes back through
     * its own toString().
     */
    public static String trimChar(CharSequence sequence, char token) {
        if (sequence == null) return null;
        int start = 0, end = sequence.length();
        while (start < end && sequence.charAt(start) == token) start++;
        while (start < end && sequence.charAt(end - 1) == token) end--;
        return start <= 0 && end >= sequence.length() ? sequence.toString() : sequence.subSequence(start, end).toString();
    }

    /**
     * Leading-only version of trimChar: ("00120", '0') gives "120".
     */
    public static String trimLeadingChar(CharSequence sequence, char token) {
        if (sequence == null) return null;
        int start = 0, end = sequence.length();
        while (start < end && sequence.charAt(start) == token) start++;
        return start > 0 ? sequence.subSequence(start, end).toString() : sequence.toString();
    }

    /**
     * Strips leading chars that appear in tokens. An empty tokens leaves the input as it is, and a
     * single token uses trimLeadingChar. Example: (" \t x", " \t") gives "x".
     */
    public static String trimLeadingChars(CharSequence sequence, CharSequence tokens) {
        if (sequence == null) return null;
        switch (tokens.length()) {
            case 0:
                return sequence.toString();
            case 1:
                return trimLeadingChar(sequence, tokens.charAt(0));
            default:
                int start = 0, end = sequence.length();
                while (start < end && indexOfChar(tokens, sequence.charAt(start)) > -1) start++;
                return start > 0 ? sequence.subSequence(start, sequence.length()).toString() : sequence.toString();
        }
    }

    /**
     * Trailing-only version: ("1.500", '0') gives "1.5".
     */
    public static String trimTrailingChar(CharSequence sequence, char token) {
        if (sequence == null) return null;
        int start = 0, originalEnd = sequence.length(), end = originalEnd;
        while (end > start && sequence.charAt(end - 1) == token) end--;
        if (end < originalEnd) return sequence.subSequence(start, end).toString();
        else return sequence.toString();
    }

    /**
     * Strips trailing chars found in tokens, handing off the same cases as trimLeadingChars: ("a;,
     * ", ";, ") gives "a".
     */
    public static String trimTrailingChars(CharSequence sequence, CharSequence tokens) {
        if (sequence == null) return null;
        switch (tokens.length()) {
            case 0:
                return sequence.toString();
            case 1:
                return trimTrailingChar(sequence, tokens.charAt(0));
            default:
                int start = 0, originalEnd = sequence.length(), end = originalEnd;
                while (end > start && indexOfChar(tokens, sequence.charAt(end - 1)) > -1) end--;
                if (end < originalEnd) return sequence.subSequence(start, end).toString();
                else return sequence.toString();
        }
    }

    public static int indexOfChar(CharSequence sequence, char token) {
        for (int i = 0; i < sequence.length(); i++) {
            if (sequence.charAt(i) == token) return i;
        }
        return -1;
    }

    /**
     * Right-aligns str in exactly len chars. Shorter strings get padChar on the left, longer ones
     * are cut to their first len chars, and null gives len pad chars. Example: ("7", 3, '0') gives
     * "007" and ("12345", 3, '0') gives "123".
     */
    public static String padLeft(String str, int len, char padChar) {
        if (str != null) {
            if (str.length() == len) return str;
            if (str.length() > len) return str.substring(0, len);
        }
        char[] padded = new char[len];
        // posLen is the number of pad chars; the loop fills them from the end of that prefix back
        // to index 0, and str is then copied after them.
        int posLen = str == null ? len : len - str.length();
        while (posLen > 0) padded[--posLen] = padChar;
        if (str != null) str.getChars(0, str.length(), padded, len - str.length());
        return new String(padded);
    }

    /**
     * Left-aligns str in len chars with padChar on the right; longer input keeps its first len
     * chars and null gives only padding. Example: ("ab", 4, '.') gives "ab..".
     */
    public static String padRight(String str, int len, char padChar) {
        if (str != null) {
            if (str.length() == len) return str;
            if (str.length() > len) return str.substring(0, len);
        }
        char[] padded = new char[len];
        if (str != null) str.getChars(0, str.length(), padded, 0);
        int posLen = str == null ? 0 : str.length();
        while (posLen < len) padded[posLen++] = padChar;
        return new String(padded);
    }

    /**
     * Cuts at the first occurrence of lastChar: ("a.b.c", '.') gives "a". Without that char the
     * whole value is returned.
     */
    public static String substringBeforeChar(String value, char lastChar) {
        if (value == null) return null;
        int idx = value.indexOf(lastChar);
        if (idx == -1) return value;
        return value.substring(0, idx);
    }

    /**
     * Percent-encodes the UTF-8 bytes of sequence. Letters, digits and -_.~ pass through; every
     * other byte becomes % followed by two digits from ByteCodec.UPPER_HEX_DIGITS. Example: "a b"
     * gives "a%20b", and a non-ASCII char becomes one %XX group per UTF-8 byte.
     */
    public static final String percentEncode(CharSequence sequence) {
        byte[] raw = toUtf8Bytes(sequence);
        // Three output chars per input byte is the worst case, so tmp cannot overflow; the result
        // is cut to idx.
        char[] tmp = new char[raw.length * 3];
        int idx = 0;
        for (byte b : raw) {
            // b & 255 maps negative bytes (non-ASCII UTF-8) to 128 to 255, and the table marks all
            // of those for encoding.
            if (NEEDS_ENCODING[b & 255]) {
                tmp[idx++] = '%';
                tmp[idx++] = ByteCodec.UPPER_HEX_DIGITS[((int) b & 240) >> 4];
                tmp[idx++] = ByteCodec.UPPER_HEX_DIGITS[b & 15];
            } else {
                // Only unreserved ASCII bytes reach here, so the cast to char gives the same
                // character.
                tmp[idx++] = (char) b;
            }
        }
        return new String(tmp, 0, idx);
    }

    /**
     * Lookup table indexed by unsigned byte value, where true means the byte must be
     * percent-encoded. The static block below fills it when the class loads, before percentEncode
     * can run.
     */
    private static final boolean[] NEEDS_ENCODING = new boolean[256];

    static {
        // Start with every byte encoded, then clear ASCII digits 48 to 57, upper-case letters 65
        // to 90 with their lower-case partners 97 to 122 from the same loop, and the four marks.
        Arrays.fill(NEEDS_ENCODING, true);
        for (int i = 48; i <= 57; i++) {
            NEEDS_ENCODING[i] = false;
        }
        for (int i = 65; i <= 90; i++) {
            NEEDS_ENCODING[i] = false;
            NEEDS_ENCODING[i - 65 + 97] = false;
        }
        NEEDS_ENCODING['-'] = false;
        NEEDS_ENCODING['_'] = false;
        NEEDS_ENCODING['.'] = false;
        NEEDS_ENCODING['~'] = false;
    }

    /**
     * Only IOException from close is ignored; runtime exceptions still propagate.
     */
    public static final void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Any Throwable from reset is ignored, runtime exceptions and errors included.
     */
    public static final void resetQuietly(AbstractExecutionAwareRequest r) {
        try {
            if (r != null) r.reset();
        } catch (Throwable e) {
            // ignored
        }
    }

    /**
     * Only ResultSet, Statement and Connection are closed, tested in that order; any other Wrapper
     * is left alone. Unlike the Closeable overload, every Throwable is ignored.
     */
    public static final void closeQuietly(Wrapper w) {
        // Any failure while closing is ignored
        try {
            if( w == null ) return;
            else if (w instanceof ResultSet) ((ResultSet) w).close();
            else if (w instanceof Statement) ((Statement) w).close();
            else if (w instanceof Connection) ((Connection) w).close();
        }
        catch ( Throwable ignore ) {
            // ignored
        }
    }

    /**
     * A missing path and a JSON null both give null; other nodes go through asText(), which gives
     * an empty string for objects and arrays rather than their JSON.
     */
    public static final String getText(JsonNode n, String dotNotationPathSpec) {
        JsonNode out = getNode(n, dotNotationPathSpec);
        return out == null || out.isNull() ? null : out.asText();
    }

    /**
     * asLong() converts numeric text and floating values and falls back to 0 when conversion
     * fails, so 0 does not prove the field held 0.
     */
    public static final Long getLong(JsonNode n, String dotNotationPathSpec) {
        JsonNode out = getNode(n, dotNotationPathSpec);
        return out == null || out.isNull() ? null : out.asLong();
    }

    /**
     * Resolves without a stack, so ".." is looked up as an ordinary field name, and without
     * case-insensitive matching, so the tree is not changed.
     */
    public static final JsonNode getNode(JsonNode n, String dotNotationPathSpec) {
        return resolvePath(null, n, dotNotationPathSpec, false);
    }

    /**
     * Starts at the top of the stack so ".." steps to the element below it; s must be non-empty or
     * peek() throws.
     */
    public static final JsonNode resolveFromTop(Stack<JsonNode> s, String dotNotationPathSpec) {
        return resolvePath(s, s.peek(), dotNotationPathSpec, false);
    }

    /**
     * Follows a slash-separated path such as "a/0/b" from n: objects are entered by field name,
     * arrays by decimal index, and ".." moves down the stack s to the previous element when a
     * stack is given. A missing field, a bad array index, a JSON null or a ".." below the stack
     * bottom gives null, and an empty or null path returns n. With collapseFirstItem, a field not
     * found by exact name is matched ignoring case and renamed to its lower-case key, changing the
     * caller's tree.
     */
    public static final JsonNode resolvePath(Stack<JsonNode> s, JsonNode n, String dotNotationPathSpec, boolean collapseFirstItem) {

        // Get and validate the root
        if (dotNotationPathSpec != null && dotNotationPathSpec.length() > 0 && dotNotationPathSpec.charAt(0) == '/')
            dotNotationPathSpec = dotNotationPathSpec.substring(1);
        // One leading slash is dropped above, so "/a/b" and "a/b" resolve the same way.
        if (dotNotationPathSpec == null || dotNotationPathSpec.length() == 0 || n == null) return n;

        // Loop through the json and return what is found
        int idx = -1;
        if (s != null) {
            // idx tracks which stack element r stands for; it starts at the top, so each ".."
            // moves one element below the current idx.
            idx = s.size() - 1;
        }
        JsonNode r = n;
        while (dotNotationPathSpec != null) {

            // Parse node name and the source segment and prepare the next turn
            int fslash = dotNotationPathSpec.indexOf('/');
            int len = dotNotationPathSpec.length();
            String seg = dotNotationPathSpec.substring(0, fslash == -1 ? len : fslash);
            // The remaining path becomes null after the last segment, which ends the loop: "a/b"
            // yields "a" with "b" left, then "b" with null left.
            dotNotationPathSpec = fslash == -1 ? null : dotNotationPathSpec.substring(fslash + 1);

            // Go up if we have that segment and it is requested

            if (s != null && seg.equals("..")) {
                // idx 0 is the bottom of the stack, so a further ".." has no parent and the lookup
                // fails.
                if (idx <= 0) return null;
                r = s.get(--idx);
                continue;
            }

            // Don't go down further if it ends here
            if (r == null) return null;
            // A scalar reached when the path is used up is returned at once.
            if (dotNotationPathSpec == null && r.isValueNode()) return r;

            // If the parent is an array, the next segment is the index
            if (r.isArray()) {
                // parseUnsignedInt gives -1 for a non-numeric segment and ArrayNode.get returns
                // null for any index outside the array, so "x" or "9" against a 3-element array
                // yields null.
                r = r.get(parseUnsignedInt(seg));
            }

            // If the parent isn't an object its time to give up
            else if (!r.isObject()) {
                // A scalar with path still left: "." keeps it for the next segment, a JSON null
                // fails, and any other segment ends the walk and returns that scalar.
                if (seg.equals(".")) {
                    // "." keeps the current node
                }
                else if (r.isNull()) return null;
                else break;
            }

            // The source is an object, get the segment
            else {
                ObjectNode obj = (ObjectNode) r;
                r = obj.get(seg);

                // If the segment is missing and collapseFirstItem is true try a case insensitive match
                // and store the matching entry under its lower-cased key

                if (r == null && collapseFirstItem && obj.size() > 0) {
                    // The first key equal to seg ignoring case wins; both sides are folded with
                    // String.toLowerCase(), which uses the default locale.
                    String seg_lowered = seg.toLowerCase();
                    for (Iterator<Map.Entry<String, JsonNode>> ftr = obj.fields(); ftr.hasNext(); ) {
                        Map.Entry<String, JsonNode> kv = ftr.next();
                        String k = kv.getKey();
                        if (k.toLowerCase().equals(seg_lowered)) {
                            r = kv.getValue();
                            if (r != null) {
                                // The matched entry moves to its lower-case key so a later lookup
                                // by that name finds it directly; the break right after stops
                                // using the iterator once the object has changed.
                                obj.remove(k);
                                obj.set(k.toLowerCase(), r);
                            }
                            break;
                        }
                    }
                }
            }
        }
        // r is the node reached, or the scalar where the walk stopped.
        return r;
    }

    /**
     * Parses ASCII digits only: "" gives 0, while null or any non-digit, a sign included, gives
     * -1. Example: "42" gives 4 * 10 + 2 = 42.
     */
    public static final int parseUnsignedInt(CharSequence chars) {
        if (chars == null) return -1;
        int result = 0;
        for (int i = 0; i < chars.length(); i++) {
            char ch = chars.charAt(i);
            if (ch < 0x30 || ch > 0x39) return -1;
            result = result * 10 + ch - 0x30;
        }
        return result;
    }

    /**
     * The textual form of a raw IPv4 or IPv6 address.
     */
    private static String formatAddress(byte[] address) {
        // getByAddress accepts only 4- or 16-byte arrays; the UnknownHostException it declares for
        // other lengths becomes null.
        try {
            return InetAddress.getByAddress(address).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Scans interfaces that are up and not loopback, in enumeration order. With preferV6 null or
     * false the first IPv4 address is returned at once and IPv6 ones are only remembered; with
     * preferV6 true the first IPv6 address wins and IPv4 is remembered. If the preferred family
     * never appears, the remembered one is used, and null comes back when there is none or the
     * interfaces cannot be read.
     */
    public static String localIpAddress(Boolean preferV6) {
        Enumeration<NetworkInterface> interfaces = null;
        byte[] v4 = null;
        byte[] v6 = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface current = interfaces.nextElement();
                if (current.isLoopback() || !current.isUp()) continue;

                Enumeration<InetAddress> addresses = current.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress current_addr = addresses.nextElement();
                    if (v4 == null && current_addr instanceof Inet4Address) {
                        v4 = current_addr.getAddress();
                        if (preferV6 == null || !preferV6)
                            return formatAddress(v4);

                    }

                    if (v6 == null && current_addr instanceof Inet6Address) {
                        v6 = current_addr.getAddress();
                        // Passing null or false keeps looking for IPv4 instead of returning the
                        // IPv6 address.
                        if (preferV6 == null || !preferV6) continue;
                        return formatAddress(v6);

                    }

                }
            }
            // After the scan only the non-preferred family can be set, since a preferred address
            // would already have been returned, so this picks whichever was remembered.
            if (v4 == null && v6 == null) return null;
            else return formatAddress(v4 == null ? v6 : v4);

        } catch (SocketException e) {
            return null;
        }
    }

    /**
     * Linear search with equals, where a null item matches the first null entry; -1 when absent.
     */
    public static int indexOf(Object[] items, Object item) {
        int ret = 0;
        for (Object i : items) {
            if (i == null) {
                if (item == null) return ret;
            } else if (i.equals(item)) return ret;
            ret++;
        }
        return -1;
    }

    /**
     * Parses a non-negative decimal up to Short.MAX_VALUE. Null, any non-digit, or a value above
     * 32767 gives -1, and an empty string gives 0. Character.isDigit and Character.digit accept
     * digits of any script, not only ASCII.
     */
    public static short parseShort(String s) {
        if (s == null) return (short) -1;
        int result = 0;
        for (int i = 0; i < s.length(); i++) {

            int ch = s.codePointAt(i);
            if (!Character.isDigit(ch)) return (short) -1;
            result = result * 10 + Character.digit(ch, 10);
            // Checking after each digit stops result from growing further: "32768" reaches 32768
            // on its last digit and returns -1.
            if (result > Short.MAX_VALUE) return (short) -1;
        }
        return (short) result;
    }

    /**
     * Quotes with a single quote only when needsQuoting says so: "a=b" becomes 'a=b' and "abc" is
     * returned unchanged.
     */
    public static String quote(String string) {
        return quoteIfNeeded(string, TextUtils.QUOTE);
    }

    /**
     * Quote the string with the given quoting character, if required.
     * Each occurrence of the quote character in the string is doubled.
     *
     * @param string the string to quote
     * @param qChar  the quoting character
     * @return the quoted string
     */
    public static String quoteIfNeeded(String string, char qChar) {
        // The quote char is checked before the value is looked at, so a bad qChar throws even for
        // a value that needs no quoting.
        if (qChar != '\'' && qChar != '"') throw new IllegalArgumentException("Invalid quoting character");
        if (needsQuoting(string)) {
            return quoteWith(string, qChar);
        } else {
            return string;
        }
    }

    /**
     * Surrounds the string with the default quote character, doubling that character inside the string
     *
     * @param string the string to quote
     * @return the quoted string
     */
    public static String quoteSingle(String string) {
        return quoteWith(string, TextUtils.QUOTE);
    }

    /**
     * Surrounds the string with the quote character, doubling that character inside the string
     *
     * @param string     the string to quote
     * @param quoteChar1 the quoting character
     * @return the quoted string
     */
    public static String quoteWith(String string, char quoteChar1) {
        StringBuilder result = new StringBuilder();
        result.append(quoteChar1);
        int len = string.length();
        for (int i = 0; i < len; i++) {
            char current = string.charAt(i);
            // Doubling is the only escape, so pairs can be collapsed to parse the text back:
            // "it's" becomes 'it''s', which unquote turns back into it's.
            if (current == quoteChar1)
                result.append(quoteChar1).append(quoteChar1);
            else
                result.append(current);
        }
        result.append(quoteChar1);
        return result.toString();
    }

    /**
     * Check whether the field contains a character that requires quoting.
     * A field that is not already quoted requires quotes if it contains
     * any of the characters '"', '\'', ';', '='
     *
     * @param value the value to check
     * @return true if the value needs quoting
     */
    public static boolean needsQuoting(String value) {
        // A value already wrapped in matching quotes is left alone even when it holds separators
        // or quotes inside, such as 'a;b'.
        if (isQuoted(value)) return false;
        int len = value.length();
        for (int i = 0; i < len; i++) {
            switch (value.charAt(i)) {
                case ';':
                case '"':
                case '=':
                case '\'':
                    return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the field is quoted.
     * The check is based on the presence of the same quote character at the start and end of the field.
     *
     * @param value the value to check.
     * @return true is the value is quoted, false otherwise.
     */
    public static boolean isQuoted(String value) {
        final String quoteChar = "\"'";
        // A lone quote char is not a quoted value, because the start and end must be two different
        // positions.
        if (value.length() < 2) return false;
        char s = value.charAt(0);
        if (quoteChar.indexOf(s) == -1) return false;
        return value.charAt(value.length() - 1) == s;
    }

    /**
     * Remove surrounding quotes if the field is quoted with single or double quote characters.
     * Every doubled occurrence of the quote character in the string is collapsed to one.
     *
     * @param value the value to check
     * @return the unquoted string
     */
    public static String unquote(String value) {
        final String quoteChars = "'\"";
        int len = value.length();
        if (len < 2) return value;
        char s = value.charAt(0);
        // Inner doubled quotes of the same kind are collapsed, so "'it''s'" gives "it's"; a value
        // whose ends differ, such as "'abc\"", is returned unchanged.
        if (len > 1 && s == value.charAt(len - 1) && quoteChars.indexOf(s) != -1)
            return value.substring(1, len - 1).replace(Character.toString(s) + s, Character.toString(s));
        return value;
    }

}
