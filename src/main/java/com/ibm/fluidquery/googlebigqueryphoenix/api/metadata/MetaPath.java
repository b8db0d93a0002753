/*
 * Encodes a path to a table field as a compact byte array made of alternating parts. A name is
 * stored as a varint length followed by its UTF-8 bytes. A type ordinal is stored as a varint.
 * After a list, map or tuple type comes a position varint, after a set, position, hierarchy or
 * variant type comes another type directly, and after any other type comes a name. Constructors
 * build the array by appending to a parent path's bytes, and equality, hashing, ordering and
 * prefix tests all work on those raw bytes. The formatting, parsing, depth, counting and iterating
 * methods all walk the bytes with the same name, type and position state machine, so a change to
 * what follows a type must be made in each of them. resolve follows the same encoding down a
 * MetaObject's member tree.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * MetaPath describes the hierarchy of a value in a table. A MetaPath is a unique identifier for a field
 * within a table.
 *
 * Note: the {@link #equals} method of MetaPath looks only at the path, not at other properties of the field described.
 */

public class MetaPath implements Cloneable, Comparable, Iterable<MetaPath.MetaEntry> {
    /**
     * Path encoding, shared with copies and returned by getBytes; nothing in this class writes to
     * it after construction, which keeps the cached hash valid.
     */
    private final byte[] bytes;
    /**
     * Number of levels in the path: each type adds one, except a map type, which adds two.
     */
    private short depth;
    /**
     * Ordinal of the final type in the path.
     */
    private short lastType;
    /**
     * Computed once from bytes so that hashCode agrees with the byte-wise equals.
     */
    private final int hash;

    /**
     * Constructs a MetaPath for a top-level column at the given path name and type
     */
    public MetaPath(String pathName, int type) {
        // Types at or below the row ordinal, or above the varchar-ignore-case alias, are refused,
        // so every type stored by the public constructors lies in that range.
        if (type <= SqlType.rowOrdinal || type > SqlType.varCharIgnoreCaseOrdinalAlias)
            throw new IllegalArgumentException("MetaPath(String,int): Incorrect type");
        if (pathName == null || pathName.length() == 0)
            throw new IllegalArgumentException("MetaPath(String,int): Cannot have null or empty path element");

        // Layout is the name's length varint, its UTF-8 bytes, then the type varint; a name "ab"
        // with an ordinal n below 128 becomes {2, 'a', 'b', n}.
        this.bytes = appendVarInt(appendString(null, pathName), type);
        // The hash must follow the assignment of bytes, since computeHash reads the array.
        this.hash = computeHash();
        // A map level counts as two toward the depth, and every other type counts as one.
        this.depth = (short) (type == SqlType.mapOrdinal ? 2 : 1);
        this.lastType = (short) type;
        // When assertions are enabled this runs formatBytes over the new bytes, so a malformed
        // layout fails here instead of later.
        assert !toString().isEmpty();
    }

    /**
     * Constructs a MetaPath under the parent path, appending the given name and then the given type.
     */
    public MetaPath(MetaPath parent, String name, int type) {
        if (type <= SqlType.rowOrdinal || type > SqlType.varCharIgnoreCaseOrdinalAlias)
            throw new IllegalArgumentException("MetaPath(MetaPath,String,int): Incorrect type");
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException("MetaPath(MetaPath,String,int): Cannot have null or empty path element");

        // Appends a name component; concat builds a new array, so the parent's bytes are left as
        // they were.
        this.bytes = appendVarInt(appendString(parent.bytes, name), type);
        this.hash = computeHash();
        this.depth = (short) (parent.depth + (type == SqlType.mapOrdinal ? 2 : 1));
        this.lastType = (short) type;
        assert !toString().isEmpty();
    }

    /**
     * Constructs a MetaPath under the parent path with an appended integer component, if the integer is non-negative.
     */
    public MetaPath(MetaPath parent, int componentIndex, int childType) {
        if (childType <= SqlType.rowOrdinal || childType > SqlType.varCharIgnoreCaseOrdinalAlias)
            throw new IllegalArgumentException("MetaPath(MetaPath,int,int): Incorrect type");


        // A negative index appends only the type, the form the readers expect after set, position,
        // hierarchy and variant types; a non-negative index is the position they expect after
        // list, map and tuple types.
        byte[] temp = parent.bytes;
        if (componentIndex >= 0) {
            temp = appendVarInt(parent.bytes, componentIndex);
        }
        this.bytes = appendVarInt(temp, childType);
        this.hash = computeHash();
        this.depth = (short) (parent.depth + (childType == SqlType.mapOrdinal ? 2 : 1));
        this.lastType = (short) childType;
        assert !toString().isEmpty();
    }

    /**
     * Constructs a MetaPath from the bytes of {@code longer} followed by the part of {@code shorter}
     * that comes after the prefix {@code common}.
     */
    public MetaPath(MetaPath common, MetaPath longer, MetaPath shorter) {
        // The result is longer's bytes followed by shorter's bytes past the first
        // common.bytes.length bytes; with lengths common 4, longer 7 and shorter 9, the array
        // holds 9 - 4 + 7 = 12 bytes. common is never compared, so it must be a byte prefix of
        // shorter for the result to make sense.
        this.bytes = new byte[shorter.bytes.length - common.bytes.length + longer.bytes.length];
        System.arraycopy(longer.bytes, 0, this.bytes, 0, longer.bytes.length);
        System.arraycopy(shorter.bytes, common.bytes.length, this.bytes, longer.bytes.length, shorter.bytes.length - common.bytes.length);
        this.hash = computeHash();
        // Depth and last type are taken from shorter, not recomputed from the combined bytes.
        this.depth = shorter.depth;
        this.lastType = shorter.lastType;
        assert !toString().isEmpty();
    }

    /**
     *
     * Create a new path which is the equivalent of the parent, with a new ultimate field type, (with the same
     * name and index as the last field). This may either widen (e.g. INT to LONG)
     * or narrow (e.g. LONG to INT) the type. It is also possible for this to "change" the general type
     * (e.g. INT to STRING).
     */
    public MetaPath(MetaPath parent, SqlType newType) {
        if (newType.ordinal() <= SqlType.rowOrdinal || newType.ordinal() > SqlType.varCharIgnoreCaseOrdinalAlias)
            throw new IllegalArgumentException("MetaPath(String,PxSqlType): Incorrect type");

        // All but the parent's final byte are copied, and that final byte, which holds the
        // parent's last type, is overwritten with the new ordinal, so names and positions stay the
        // same.
        this.bytes = new byte[parent.bytes.length];
        System.arraycopy(parent.bytes, 0, this.bytes, 0, this.bytes.length - 1);
        this.bytes[bytes.length - 1] = (byte) newType.ordinal();
        this.hash = computeHash();
        this.lastType = (short) newType.ordinal();
        this.depth = parent.depth;
        assert !toString().isEmpty();
    }

    /**
     * Constructs a MetaPath under the parent path. Specify the field name or the integer position and the type
     * of this path component.
     * <ul><li>
     * If the name is non-null then an element will be appended
     * </li>
     * <li>
     * If the name is null and the index is non-negative, then the index will be appended.
     * </li>
     * </ul>
     */
    public MetaPath(MetaPath parent, MetaEntry entry) {
        final short type = (short) entry.type.ordinal();
        if (type <= SqlType.rowOrdinal || type > SqlType.varCharIgnoreCaseOrdinalAlias)
            throw new IllegalArgumentException("MetaPath(MetaPath,MetaEntry): Incorrect type");

        byte[] temp;
        // A null name takes the positional form, and the index is appended only when it is
        // non-negative; this matches PathIterator entries, where a level with no position has
        // index -1.
        if (entry.name == null) {
            temp = parent.bytes;
            if (entry.index >= 0) {
                temp = appendVarInt(parent.bytes, entry.index);
            }
        } else if (entry.name.isEmpty()) {
            throw new IllegalArgumentException("MetaPath(MetaPath,MetaEntry): Cannot have null or empty path element");
        } else {
            temp = appendString(parent.bytes, entry.name);
        }

        this.bytes = appendVarInt(temp, type);
        this.hash = computeHash();
        this.depth = (short) (parent.depth + (type == SqlType.mapOrdinal ? 2 : 1));
        this.lastType = type;
        assert !toString().isEmpty();
    }

    /**
     * Used by fromString: depth and lastType are not known from the text, so computeDepth derives
     * both by walking the parsed bytes.
     */
    private MetaPath(byte[] bytes) {
        this.bytes = bytes;
        this.hash = computeHash();
        computeDepth();
        assert !toString().isEmpty();
    }

    /**
     * Backs copy and clone; the new path shares the other's byte array and cached hash instead of
     * rebuilding them.
     */
    private MetaPath(MetaPath other) {
        this.bytes = other.bytes;
        this.hash = other.hash;
        this.depth = other.depth;
        this.lastType = other.lastType;
        assert !toString().isEmpty();
    }

    /**
     * Returns a byte array representing this MetaPath. DO NOT MODIFY THIS ARRAY.
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Creates a user-readable representation of this MetaPath
     */
    public String toString() {
        // Verbose form: names in double quotes, type enum names, and every position in
        // parentheses; parse does not read this form back, but it does read toPlainString's form.
        return formatBytes(new StringBuilder(), bytes, true);
    }

    /**
     * Creates a user-readable representation of this MetaPath
     */
    public String format(StringBuilder sb) {
        // A null builder is replaced by a new one; a given builder keeps its earlier content, and
        // the whole builder's text is returned.
        return formatBytes(null == sb ? new StringBuilder() : sb, bytes, true);
    }

    /**
     * Map levels count twice here, so a top-level map column reports 2 while countElements reports
     * 1.
     */
    public int getDepth() {
        return (int) depth;
    }

    public int getLastType() {
        return lastType;
    }

    /**
     * The non-verbose form can be read back by {@link #parse(CharSequence)}
     */
    public static String formatBytes(StringBuilder sb, byte[] bytes, boolean verbose) {
        // The walk starts in the name state because every path begins with a column name.
        int offset = 0;
        int state = 1;
        while (offset < bytes.length) {
            switch (state) {
                case 1: {
                    // readElement yields the name's UTF-8 bytes, and elementSize yields the bytes
                    // to skip, length prefix included.
                    String text = new String(readElement(bytes, offset), TextUtils.UTF8);
                    offset += elementSize(bytes, offset);
                    if (verbose) sb.append('\"');
                    // In the verbose form, double quotes inside the name are escaped as well, so
                    // the added surrounding quotes stay unambiguous.
                    if (containsEscapable(text, verbose)) {
                        appendEscaped(sb, text, verbose);
                    } else {
                        sb.append(text);
                    }
                    if (verbose) sb.append('\"');
                    state = 0;
                    break;
                }
                case 0: {
                    sb.append('/');
                    int token = readVarInt(bytes, offset);
                    offset += varIntSize(bytes, offset);
                    // The constant is looked up by ordinal, so every stored type must be a valid
                    // SqlType ordinal.
                    char prefix = SqlType.values()[token].getSymbol();
                    if (verbose) {
                        sb.append(SqlType.values()[token]);
                    } else if (prefix >= '0' && prefix <= '9') {
                        sb.append(token);
                    } else {
                        sb.append(prefix);
                    }
                    // Chooses what follows: list, map and tuple take a position, set, position,
                    // hierarchy and variant take another type, and all other types take a name.
                    if (token == SqlType.listOrdinal || token == SqlType.mapOrdinal || token == SqlType.tupleOrdinal)
                        state = 2;
                    else if (token == SqlType.setOrdinal || token == SqlType.positionOrdinal || token == SqlType.hierarchyOrdinal || token == SqlType.variantOrdinal)
                        state = 0;
                    else
                        state = 1;
                    break;
                }
                default: {
                    int member = readVarInt(bytes, offset);
                    offset += varIntSize(bytes, offset);
                    if (verbose) sb.append('(');
                    // The plain form drops a zero position: position 3 prints as the type symbol
                    // followed by 3, and position 0 as the symbol alone; parse reads an empty
                    // digit run as 0, so the round trip keeps the value.
                    if (verbose || member > 0) {
                        sb.append(member);
                    }
                    if (verbose) sb.append(')');
                    state = 0;
                }
            }
        }
        return sb.toString();
    }

    /**
     * True when at least one character would be escaped under the same rules that appendEscaped
     * uses.
     */
    private static boolean containsEscapable(CharSequence s, boolean allowQuotes) {
        final int n = s.length();
        for (int i = 0; i < n; i++) {
            if (isEscapable(s.charAt(i), allowQuotes)) return true;
        }
        return false;
    }

    /**
     * Escapes path separators, backslashes, braces, control characters, the space, and every
     * character from 0x7F up, except the guillemets U+00AB and U+00BB, which pass through; a
     * double quote is escaped only when allowQuotes is set.
     */
    private static boolean isEscapable(char c, boolean allowQuotes) {
        switch (c) {
            case '/':
            case '\\':
            case '{':
            case '}':
                return true;
            case '\u00AB':
            case '\u00BB':
                return false;
            case '\"':
                return allowQuotes;
            default:
                return c <= 0x0020 || c >= 0x007F;
        }
    }

    /**
     * Returns whether any character was escaped; the full text, escaped or not, is appended to sb
     * in either case.
     */
    static boolean appendEscaped(StringBuilder sb, CharSequence s, boolean allowQuotes) {
        boolean escaped = false;
        final int n = s.length();
        for (int i = 0; i < n; i++) {
            final char c = s.charAt(i);
            if (isEscapable(c, allowQuotes)) {
                escaped = true;
                appendUnicodeEscape(sb, c);
            } else {
                sb.append(c);
            }
        }
        return escaped;
    }

    /**
     * Returns the escaped version of the given String.
     */
    public static String escape(CharSequence s) {
        StringBuilder sb = new StringBuilder();

        // When nothing was escaped, the input's own toString is returned; otherwise the builder,
        // which holds the whole escaped text.
        return (appendEscaped(sb, s, false) ? sb : s).toString();
    }

    /**
     * Appends the escaped String to the given StringBuilder.
     */
    public static StringBuilder appendEscapedTo(StringBuilder sb, CharSequence s, boolean allowQuotes) {
        appendEscaped(sb, s, allowQuotes);
        return sb;
    }

    /**
     * Converts a String from its escaped form back to its unescaped form
     */
    public static String unescape(CharSequence s) {
        // Null maps to null, and an empty sequence maps to the empty string.
        if (s == null) return null;
        if (s.length() == 0) return "";

        StringBuilder sb = new StringBuilder();
        int index = 0;
        while (index < s.length()) {
            char value = s.charAt(index++);
            if (value == '\\') {
                // Only the form written by appendUnicodeEscape is accepted: a backslash, the
                // letter u, and then exactly four uppercase hex digits.
                if (s.charAt(index++) != 'u')
                    throw new IllegalArgumentException("Character at offset " + (index - 1) + " in MetaPath is not 'u'");
                if (index + 4 > s.length())
                    throw new IllegalArgumentException("Not enough characters at end of string to satisfy Unicode escape sequence");
                // Digits combine most significant first, so 0, 0, 2 and F give
                // (0<<12)|(0<<8)|(2<<4)|15 = 47, the code of '/'.
                value = (char) ((hexDigitAt(s, index++) << 12) | (hexDigitAt(s, index++) << 8) | (hexDigitAt(s, index++) << 4) | hexDigitAt(s, index++));
            }

            sb.append(value);
        }

        return sb.toString();
    }

    /**
     * Returns the names in the path joined by the given separator, leaving out types and positions.
     */
    public String toDisplayString(final char separator) {
        StringBuilder sb = new StringBuilder();
        int type;    // Current type
        int i = 0;    // Index within the array
        int state = 1;    // 1-member  0-type  2-position

        while (i < bytes.length) {
            switch (state) {
                case 1: {
                    String e = new String(readElement(bytes, i), TextUtils.UTF8);
                    i += elementSize(bytes, i);
                    // A separator is added only once the builder holds text, so an empty first
                    // name leaves no leading separator.
                    if (sb.length() > 0) sb.append(separator);
                    sb.append(e);
                    state = 0;
                    break;
                }
                case 0: {
                    type = readVarInt(bytes, i);
                    i += varIntSize(bytes, i);
                    if (type == SqlType.listOrdinal || type == SqlType.mapOrdinal || type == SqlType.tupleOrdinal)
                        state = 2;
                    else if (type == SqlType.setOrdinal || type == SqlType.positionOrdinal || type == SqlType.hierarchyOrdinal || type == SqlType.variantOrdinal)
                        state = 0;
                    else
                        state = 1;
                    break;
                }
                default: {
                    // Positions are stepped over and never shown.
                    i += varIntSize(bytes, i);
                    state = 0;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Reads the plain form written by toPlainString. A name runs up to the next '/', and is
     * followed by '/' and a type written as digits or one of the letters below. An optional digit
     * run follows for the position after a list, map or tuple type.
     */
    private static byte[] parse(CharSequence s) {
        byte[] bytes = null;
        char c;
        int offset = 0;
        int state = 1;
        StringBuilder sb = new StringBuilder(s.length());
        // Set after each type and cleared after each name or position, so text that stops after a
        // name or position is refused.
        boolean endsAtType = false;

        while (offset < s.length()) {
            switch (state) {
                case 1:
                    // Escapes are decoded into sb before the name is encoded, so an escaped '/'
                    // stays part of the name rather than ending it.
                    sb.setLength(0);
                    while (offset < s.length()) {
                        c = s.charAt(offset);
                        if (c == '/')
                            break;
                        offset++;
                        if (c == '\\') {
                            if (s.charAt(offset++) != 'u')
                                throw new IllegalArgumentException("Character at offset " + offset + " in MetaPath is not 'u'");
                            if (offset + 4 > s.length())
                                throw new IllegalArgumentException("Not enough characters at end of string to satisfy Unicode escape sequence");
                            c = (char) ((hexDigitAt(s, offset++) << 12) | (hexDigitAt(s, offset++) << 8) | (hexDigitAt(s, offset++) << 4) | hexDigitAt(s, offset++));
                        }
                        sb.append(c);
                    }
                    // An empty name, as in text that starts with '/', is encoded as a single zero
                    // byte.
                    bytes = appendString(bytes, sb);
                    state = 0;
                    endsAtType = false;
                    break;
                case 0: {
                    if (s.charAt(offset) != '/')
                        throw new IllegalArgumentException("Character at offset " + offset + " in MetaPath is not slash; MetaPath serialization is malformed");
                    offset++;
                    int type = 0;
                    boolean noDigits = true;
                    while (offset < s.length()) {
                        c = s.charAt(offset);
                        // Digits accumulate in decimal, so '1' then '2' gives 1*10+2 = 12; a
                        // letter is taken only when no digit came first, and the first non-digit
                        // after digits ends the type.
                        if (c >= '0' && c <= '9') {
                            type = type * 10 + (c - '0');
                            offset++;
                            noDigits = false;
                            continue;
                        } else if (noDigits) {
                            switch (c) {
                                case 'X':
                                    type = SqlType.rawOrdinal;
                                    break;
                                case 'T':
                                    type = SqlType.tupleOrdinal;
                                    break;
                                case 'H':
                                    type = SqlType.hierarchyOrdinal;
                                    break;
                                case 'L':
                                    type = SqlType.listOrdinal;
                                    break;
                                case 'M':
                                    type = SqlType.mapOrdinal;
                                    break;
                                case 'J':
                                    type = SqlType.jsonOrdinal;
                                    break;
                                case 'S':
                                    type = SqlType.setOrdinal;
                                    break;
                                case 'P':
                                    type = SqlType.positionOrdinal;
                                    break;
                                case 'V':
                                    type = SqlType.variantOrdinal;
                                    break;
                                case 'U':
                                    type = SqlType.udtOrdinal;
                                    break;
                                case '*':
                                    type = SqlType.simpleOrdinal;
                                    break;
                                default:
                                    throw new IllegalArgumentException("Type at '" + c + "' offset " + offset + " in MetaPath is not recognized");
                            }
                            // After a letter the loop always ends, so a type written as a symbol
                            // is exactly one character.
                            offset++;
                        }
                        break;
                    }
                    bytes = appendVarInt(bytes, type);
                    if (type == SqlType.listOrdinal || type == SqlType.mapOrdinal || type == SqlType.tupleOrdinal)
                        state = 2;
                    else if (type == SqlType.setOrdinal || type == SqlType.positionOrdinal || type == SqlType.hierarchyOrdinal || type == SqlType.variantOrdinal)
                        state = 0;
                    else
                        state = 1;
                    endsAtType = true;
                    break;
                }
                case 2: {
                    // With no digits the position stays 0, which matches formatBytes leaving out
                    // zero positions.
                    int member = 0;
                    while (offset < s.length()) {
                        c = s.charAt(offset);
                        if (c < '0' || c > '9') break;
                        member = member * 10 + (c - '0');
                        offset++;
                    }
                    bytes = appendVarInt(bytes, member);
                    state = 0;
                    endsAtType = false;
                    break;
                }
            }
        }

        // Empty text also fails here, since no type was ever read.
        if (!endsAtType) throw new IllegalArgumentException("Path must end with a type");

        return bytes;
    }

    /**
     * Lowercase hex digits are refused, because appendUnicodeEscape writes only uppercase.
     */
    private static int hexDigitAt(CharSequence s, int offset) {
        char c = s.charAt(offset);
        if (c >= '0' && c <= '9')
            return c - '0';
        if (c >= 'A' && c <= 'F')
            return c - 'A' + 10;

        throw new IllegalArgumentException("Character at " + offset + " is not a hex character but is " + (int) c);
    }


    /**
     * Writes a backslash, 'u' and four uppercase hex digits, high nibble first: shift takes 12, 8,
     * 4 and 0, so the char 0xE9 gives 0, 0, E, 9.
     */
    private static void appendUnicodeEscape(StringBuilder result, char c) {
        final String digits = "0123456789ABCDEF";
        result.append("\\u");
        int shift = 16;

        while (shift > 0) {
            shift -= 4;
            result.append(digits.charAt((c >> shift) & 0xF));
        }
    }


    /**
     * Rebuilds depth and lastType from the bytes alone with the constructors' rules: a map adds
     * two levels and every other type one, and lastType ends as the final type read.
     */
    private void computeDepth() {
        int type;    // Current type
        int offset = 0;    // Index into the bytes array
        int state = 1;    // 1-member  0-type  2-position
        this.depth = 0;

        while (offset < bytes.length) {
            switch (state) {
                case 1:
                    offset += elementSize(bytes, offset);
                    state = 0;
                    break;
                case 0:
                    type = readVarInt(bytes, offset);
                    lastType = (short) type;
                    offset += varIntSize(bytes, offset);
                    if (type == SqlType.setOrdinal || type == SqlType.positionOrdinal || type == SqlType.hierarchyOrdinal || type == SqlType.variantOrdinal) {
                        state = 0;
                        depth += 1;
                    } else if (type == SqlType.listOrdinal || type == SqlType.tupleOrdinal) {
                        state = 2;
                        depth += 1;
                    } else if (type == SqlType.mapOrdinal) {
                        state = 2;
                        depth += 2;
                    } else {
                        state = 1;
                        depth += 1;
                    }
                    break;
                default:
                    offset += varIntSize(bytes, offset);
                    state = 0;
                    break;
            }
        }
    }

    /**
     * Creates a straight string representation, using "/" as a separator between path elements.
     */
    public String toPlainString() {
        return formatBytes(new StringBuilder(), bytes, false);
    }

    /**
     * Creates a MetaPath from a user-readable representation
     */
    public static MetaPath fromString(CharSequence text) {
        // Null text gives a null path; parse throws IllegalArgumentException for an unrecognized
        // type letter, a missing slash, or text ending after a name or position.
        if (text == null) return null;

        byte[] temp = parse(text);
        return new MetaPath(temp);
    }

    /**
     * Negative values are refused, so an index of -1 must be left out by the caller rather than
     * appended.
     */
    private static byte[] appendVarInt(byte[] array, int value) {
        if (value < 0) throw new IllegalArgumentException("Cannot store negative integer " + value + " as variable-length");

        // Seven bits per byte, most significant first; a set high bit means another byte follows
        if (value < 128) {
            return concat(array, new byte[] { (byte) value });
        } else if (value < 16384) {
            // For 300: 300>>7 = 2 with the high bit set gives 0x82, then 300 & 0x7F = 44 gives
            // 0x2C.
            return concat(array, (byte) (0x80 | (value >> 7 & 0x7F)), (byte) (value & 0x7F));
        } else if (value < 2097152) {
            return concat(array, (byte) (0x80 | (value >> 14 & 0x7F)), (byte) (0x80 | (value >> 7 & 0x7F)), (byte) (value & 0x7F));
        } else if (value < 268435456) {
            return concat(array, (byte) (0x80 | (value >> 21 & 0x7F)), (byte) (0x80 | (value >> 14 & 0x7F)), (byte) (0x80 | (value >> 7 & 0x7F)), (byte) (value & 0x7F));
        } else {
            return concat(array, (byte) (0x80 | (value >> 28 & 0x7F)), (byte) (0x80 | (value >> 21 & 0x7F)), (byte) (0x80 | (value >> 14 & 0x7F)), (byte) (0x80 | (value >> 7 & 0x7F)), (byte) (value & 0x7F));
        }
    }

    /**
     * Reads a packed integer from a byte array.
     */
    public static int readVarInt(byte[] array, int at) {
        // Reverses appendVarInt: a byte with the high bit set means another follows, and each byte
        // adds seven lower bits, so {0x82, 0x2C} gives (2<<7)|44 = 300.
        int result = array[at] & 0x7F;
        while ((array[at] & 0x80) > 0) {
            result = (result << 7) | (array[++at] & 0x7F);
        }
        return result;
    }

    /**
     * Returns the number of bytes taken by the packed integer at the given position
     */
    public static int varIntSize(byte[] a, int at) {
        // Counts the continuation bytes plus the final one, so {0x82, 0x2C} is 2 bytes.
        int result = 1;
        while ((a[at++] & 0x80) > 0) result++;
        return result;
    }

    private static byte[] appendString(byte[] bytes, CharSequence s) {
        // An empty string is stored as a single zero length byte with no data after it.
        if (s.length() == 0) {
            return appendVarInt(bytes, 0);
        }
        byte[] next = TextUtils.toUtf8Bytes(s);
        // The stored length is that of the array from toUtf8Bytes, which readElement and
        // elementSize use to step over the text.
        return concat(appendVarInt(bytes, next.length), next);
    }

    /**
     * Extracts a UTF-8 string from a byte array. Returns an empty array if the string has zero length.
     */
    public static byte[] readElement(byte[] bytes, int index) {
        // A zero first byte is the empty-name form written by appendString.
        if (bytes[index] == 0) return new byte[0];

        // The string length comes first, followed by the string bytes
        final int size = readVarInt(bytes, index);
        byte[] result = new byte[size];
        System.arraycopy(bytes, index + varIntSize(bytes, index), result, 0, size);
        return result;
    }

    /**
     * Returns the number of bytes to skip (i.e. the length of the element plus the length-encoding length)
     */
    public static int elementSize(byte[] a, int at) {
        if (a[at] == 0) {
            return 1;
        }
        // A name of 200 bytes has a 2-byte length varint, so 202 bytes are skipped.
        return varIntSize(a, at) + readVarInt(a, at);
    }

    /**
     * Returns a new array whenever right is non-empty, even when left is null, so the array passed
     * as left is left unchanged.
     */
    private static byte[] concat(byte[] left, byte... right) {
        if (right.length == 0) return left;

        if (left == null) {
            byte[] result = new byte[right.length];
            System.arraycopy(right, 0, result, 0, right.length);
            return result;
        }

        byte[] result = new byte[left.length + right.length];
        System.arraycopy(left, 0, result, 0, left.length);
        System.arraycopy(right, 0, result, left.length, right.length);
        return result;
    }

    /**
     * Equal only when the encodings match byte for byte, so paths that differ in any type, name or
     * position are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MetaPath)) return false;
        final byte[] that = ((MetaPath) o).bytes;
        if (this.bytes.length != that.length) return false;

        for (int i = 0; i < this.bytes.length; i++) {
            if (this.bytes[i] != that[i]) return false;
        }

        return true;
    }

    /**
     * Tests MetaPaths for equality of path. These can be either MetaPaths or null.
     */
    public static boolean equalPaths(MetaPath left, MetaPath right) {
        // Two nulls are equal, while a null and a non-null path are not.
        return left == right || (left != null && left.equals(right));
    }

    /**
     * Tests whether the given path is a prefix of this path.
     */
    public boolean matchesPrefix(MetaPath partialPath) {
        if (partialPath == null) {
            throw new IllegalArgumentException("Table path of null matches every field");
        }

        final byte[] that = partialPath.bytes;
        if (that.length > this.bytes.length) return false;

        for (int i = 0; i < that.length; i++) {
            if (that[i] != this.bytes[i]) return false;
        }

        return true;
    }

    /**
     * Compares two MetaPaths byte by byte; a path that is a prefix of the other sorts first.
     */
    public int compareToPath(MetaPath other) {
        // Bytes compare as signed values, so a byte of 0x80 or more, such as a varint continuation
        // byte or a non-ASCII UTF-8 byte, sorts before 0x00 to 0x7F; when one path is a prefix of
        // the other, the shorter one sorts first.
        byte[] that = other.bytes;
        int n = Math.min(this.bytes.length, that.length);
        for (int i = 0; i < n; i++) {
            byte left = this.bytes[i];
            byte right = that[i];
            if (left != right) return (int) left - (int) right;
        }

        return this.bytes.length - that.length;
    }

    private int computeHash() {
        int h = 0;
        final int n = bytes.length;
        for (int i = 0; i < n; i++) {
            // Each byte is taken as unsigned, so bytes {1, 0x61} give 1*31 + 97 = 128.
            h = h * 31 + (0x0FF & (int) bytes[i]);
        }
        return h;
    }

    public int hashCode() {
        return hash;
    }

    /**
     * Returns a copy of the path
     */
    public MetaPath copy() {
        return new MetaPath(this);
    }

    /**
     * Given the top-level table this path belongs to, returns the actual (deep) field described by the path.
     */
    public MetaItem resolve(MetaObject rootTable, boolean relativePath) {
        int offset = 0;    // Index into the bytes array
        // The first component is always the column name, which is looked up directly on the table.
        final String rootName = new String(readElement(bytes, offset), TextUtils.UTF8);
        offset += elementSize(bytes, offset);
        int type = readVarInt(bytes, offset);
        offset += varIntSize(bytes, offset);

        // Check for an exact match of paths
        MetaItem result = rootTable.getMemberByName(rootName);
        // A single-level path returns whatever the lookup gave, with no check of its type.
        if (offset == bytes.length) {
            return result;
        }
        if (result == null || result.getMetadata().getLastType() != type) {
            // If the paths don't match on the root, give up now.
            return null;
        }

        return resolveFrom(result, type, offset);
    }

    /**
     * type holds the container type just passed, so each branch knows whether a position, a name
     * or nothing comes next. Every branch leaves offset on the next type varint, which the step at
     * the end of the loop skips.
     */
    private MetaItem resolveFrom(MetaItem result, int type, int offset) {
        int cursor = -1;
        while (offset < bytes.length) {
            if (type == SqlType.setOrdinal) {
                type = readVarInt(bytes, offset);
                // A set has no position in the bytes and is resolved to its member at index 0.
                result = ((ComplexField) result).getMemberAt(0);
            } else if (type == SqlType.listOrdinal) {
                // The stored list position is skipped, and the member at index 0 is used whatever
                // the position.
                offset += varIntSize(bytes, offset);
                result = ((ComplexField) result).getMemberAt(0);
                type = readVarInt(bytes, offset);
            } else if (type == SqlType.mapOrdinal || type == SqlType.tupleOrdinal) {
                // For a map or tuple the position selects the member, so position 1 resolves to
                // getMemberAt(1).
                cursor = readVarInt(bytes, offset);
                offset += varIntSize(bytes, offset);
                result = ((ComplexField) result).getMemberAt(cursor);
                type = readVarInt(bytes, offset);
            } else if (type == SqlType.udtOrdinal) {
                final String memberName = new String(readElement(bytes, offset), TextUtils.UTF8);
                offset += elementSize(bytes, offset);
                result = ((ComplexField) result).getMemberByName(memberName);
                type = readVarInt(bytes, offset);
            } else if (type == SqlType.variantOrdinal) {
                // In a Variant, we can't tell as easily which member we're looking at, so we go through all the
                // Variant members considering ones that match the sql type
                type = readVarInt(bytes, offset);
                boolean isAggregate;
                ComplexKind kind;
                if (type == SqlType.simpleOrdinal) {
                    // This is a '*' entry, so we just look for the first simple type in the variant
                    isAggregate = false;
                    kind = null;
                } else {
                    isAggregate = true;
                    // Types above the map alias have no ComplexKind and are matched against a null
                    // kind.
                    kind = type > SqlType.mapOrdinalAlias ? null : ComplexKind.fromOrdinal(type);
                }
                for (MetaItem member : ((ComplexField) result).getMembers()) {
                    if (isAggregate) {
                        // The first aggregate member with the wanted kind wins; if no member
                        // matches, result stays the variant itself and the walk goes on from it.
                        if (member.isAggregate() && ((ComplexField) member).kind == kind) {
                            result = member;
                            break;
                        }
                    } else if (!member.isAggregate()) {
                        result = member;
                        break;
                    }
                }
            } else {
                // Only the container types above may be followed by further components, so any
                // other type before the end makes the path inconsistent.
                throw new IllegalArgumentException("Path at offset " + offset + " is inconsistent for " + result.getTable() + '.' + toString());
            }
            // Skip the type that was just read
            offset += varIntSize(bytes, offset);
        }
        return result;
    }

    /**
     * Looks through the path to find any members of the given type.
     */
    public boolean containsType(int type) {
        // Uses the same state walk as formatBytes and returns at the first type equal to the
        // argument, the final type included.
        int state = 1;    // 1-name, 0-type, 2-integer
        int loc = 0;    // location within array

        while (loc < bytes.length) {
            switch (state) {
                case 0: {
                    int t = readVarInt(bytes, loc);
                    if (t == type) return true;
                    loc += varIntSize(bytes, loc);
                    if (t == SqlType.setOrdinal || t == SqlType.positionOrdinal || t == SqlType.hierarchyOrdinal || t == SqlType.variantOrdinal) {
                        state = 0;
                    } else if (t == SqlType.listOrdinal || t == SqlType.tupleOrdinal) {
                        state = 2;
                    } else if (t == SqlType.mapOrdinal) {
                        state = 2;
                    } else {
                        state = 1;
                    }
                    break;
                }
                case 1:
                    loc += elementSize(bytes, loc);
                    state = 0;
                    break;
                default:
                    loc += varIntSize(bytes, loc);
                    state = 0;
                    break;
            }
        }

        return false;
    }

    /**
     * Returns an array of everything in the MetaPath.
     */
    public MetaPath.MetaEntry[] toEntries() {
        // Filled through the iterator, so the array holds one entry per type in the path, the same
        // number countElements returns.
        List<MetaEntry> a = new ArrayList<MetaEntry>();
        for (MetaEntry e : this) {
            a.add(e);
        }
        return a.toArray(new MetaEntry[a.size()]);
    }

    public Iterator<MetaEntry> iterator() {
        return new PathIterator(this, null);
    }

    /**
     * Counts type varints, one per entry; a map counts once here though it adds two to depth, so a
     * name, a list type, a position and an element type give 2.
     */
    public int countElements() {
        int state = 1;
        int loc = 0;
        int count = 0;

        while (loc < bytes.length) {
            switch (state) {
                case 1:
                    loc += elementSize(bytes, loc);
                    state = 0;
                    break;
                case 0: {
                    int type = readVarInt(bytes, loc);
                    loc += varIntSize(bytes, loc);
                    if (type == SqlType.setOrdinal || type == SqlType.positionOrdinal || type == SqlType.hierarchyOrdinal || type == SqlType.variantOrdinal) {
                        state = 0;
                    } else if (type == SqlType.listOrdinal || type == SqlType.tupleOrdinal) {
                        state = 2;
                    } else if (type == SqlType.mapOrdinal) {
                        state = 2;
                    } else {
                        state = 1;
                    }
                    count++;
                    break;
                }
                default:
                    loc += varIntSize(bytes, loc);
                    state = 0;
            }
        }
        return count;
    }

    /**
     * Continues where previous stopped by reusing its offset, state and previous type against this
     * path's bytes; previous must be a PathIterator, and its offset fits only if this path begins
     * with the bytes it walked.
     */
    public Iterator<MetaEntry> resumeIterator(Iterator<MetaEntry> previous) {
        return new PathIterator(this, (PathIterator) previous);
    }

    /**
     * Returns a MetaPath that shares this path's bytes; it never throws
     * CloneNotSupportedException.
     */
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * One component of a path: its type, the name before it or null, the position before it or -1,
     * and the type of the component before it, which is Row for the first.
     */
    public static class MetaEntry {
        public final SqlType type;
        public final String name;
        public final int index;
        public final SqlType previousType;

        private MetaEntry(SqlType type, String name, int index, SqlType previousType) {
            this.type = type;
            this.name = name;
            this.index = index;
            this.previousType = previousType;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            // A positional entry prints its index, for example 3, then a colon and the type.
            if (name == null) sb.append(index);
            else sb.append(name);
            sb.append(':').append(this.type);
            return sb.toString();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof MetaEntry)) return false;
            final MetaEntry e = (MetaEntry) obj;
            // Equality uses every field except previousType, and hashCode leaves it out too.
            return this.type == e.type && this.index == e.index && TextUtils.stringsEqual(this.name, e.name);
        }

        @Override
        public int hashCode() {
            // Built from the same fields as equals, so equal entries hash alike; reversing the
            // index moves small positions into the high bits.
            return this.type.ordinal() ^ (Integer.reverse(this.index) | (this.name == null ? 0 : this.name.hashCode()));
        }
    }

    @Override
    public int compareTo(Object other) {
        // A non-MetaPath argument throws ClassCastException from the cast.
        return this.compareToPath((MetaPath) other);
    }

    /**
     * Yields entries by walking the bytes with the shared state machine; each nextEntry call reads
     * an optional name or position and stops at the next type.
     */
    private static class PathIterator implements Iterator, Cloneable {
        private final byte[] bytes;
        private int offset;
        private int state;    // 1-member  0-type  2-position
        private SqlType previousType;

        /**
         * A null clone starts at the beginning in the name state with Row as the previous type;
         * otherwise offset, state and previous type are taken from clone.
         */
        private PathIterator(MetaPath parent, PathIterator clone) {
            this.bytes = parent.bytes;
            this.offset = (clone == null ? 0 : clone.offset);
            this.state = (clone == null ? 1 : clone.state);
            this.previousType = (clone == null ? SqlType.Row : clone.previousType);
        }

        private PathIterator(PathIterator original) {
            this.bytes = original.bytes;
            this.offset = original.offset;
            this.state = original.state;
            this.previousType = original.previousType;
        }

        /**
         * A path built by the constructors or parse ends with a type, so remaining bytes mean
         * another full entry can be read.
         */
        public boolean hasNext() {
            return offset < bytes.length;
        }

        public PathIterator copy() {
            return new PathIterator(this);
        }

        public MetaEntry nextEntry() {
            if (offset >= bytes.length)
                throw new NoSuchElementException();
            MetaEntry result;
            // These keep their defaults of null and -1 unless a name or position comes before this
            // entry's type.
            String name = null;
            int index = -1;

            while (offset < bytes.length) {
                switch (state) {
                    case 1:
                        name = new String(readElement(bytes, offset), TextUtils.UTF8);
                        offset += elementSize(bytes, offset);
                        state = 0;
                        break;
                    case 0: {
                        int type = readVarInt(bytes, offset);
                        offset += varIntSize(bytes, offset);
                        if (type == SqlType.listOrdinal || type == SqlType.mapOrdinal || type == SqlType.tupleOrdinal)
                            state = 2;
                        else if (type == SqlType.setOrdinal || type == SqlType.positionOrdinal || type == SqlType.hierarchyOrdinal || type == SqlType.variantOrdinal)
                            state = 0;
                        else
                            state = 1;
                        // state already points at what follows this type, so the next call reads
                        // the right kind of component.
                        result = new MetaEntry(SqlType.values()[type], name, index, previousType);
                        // Becomes the previousType of the following entry.
                        previousType = SqlType.values()[type];
                        return result;
                    }
                    default:
                        index = readVarInt(bytes, offset);
                        offset += varIntSize(bytes, offset);
                        state = 0;
                        break;
                }
            }

            // Reached only when the bytes end without a closing type
            throw new NoSuchElementException();
        }

        public void remove() {
            throw new UnsupportedOperationException("remove");
        }

        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        /**
         * Delegates to nextEntry, so it throws NoSuchElementException once the bytes are used up.
         */
        public Object next() {
            return this.nextEntry();
        }
    }
}
