/*
 * Serialises Jackson JsonNode trees to compact JSON without whitespace, either as bytes through
 * ByteBuilder or as text through StringBuilder. Two recursive walkers mirror each other, each with
 * its own string escaper, and both hand POJO nodes to appendValue, which picks the escaper by the
 * Appendable it receives. Null references and JSON null nodes both become null, decimals are
 * written without an exponent, and the remaining scalars are written through asText().
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.POJONode;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.util.RawValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class TypeUtil {
    /**
     * Indexed by nibble value to build the same control-character escapes in bytes that
     * appendString writes as text.
     */
    private static final byte[] HEX_DIGIT_BYTES = new byte[]{
        0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,
        0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46};

    private static final byte[] NULL_BYTES = new byte[] {0x6E, 0x75, 0x6C, 0x6C};
    private static final byte[] TRUE_BYTES = new byte[] {0x74, 0x72, 0x75, 0x65};
    private static final byte[] FALSE_BYTES = new byte[] {0x66, 0x61, 0x6C, 0x73, 0x65};

    private static final byte QUOTE = 0x22;
    private static final byte COMMA = 0x2C;
    private static final byte BACKSLASH = 0x5C;

    private TypeUtil() { }

    /**
     * Byte form of toJson; a null node yields the null literal instead of an exception.
     */
    public static byte[] toBytes(JsonNode node) {
        ByteBuilder out = new ByteBuilder();
        appendJsonBytes(out, node);
        return out.toByteArray();
    }

    public static String toJson(JsonNode node) {
        StringBuilder sb = new StringBuilder();
        appendNode(sb, node);
        return sb.toString();
    }

    /**
     * Branch order matters: the null test comes first, and the final else handles numbers other
     * than BigDecimal and any remaining scalar types through asText().
     */
    private static void appendJsonBytes(ByteBuilder out, JsonNode node) {
        if (node == null || node.isNull()) {
            out.appendBytes(NULL_BYTES);
        } else {
            if (node.isArray()) {
                out.appendByte((byte) '[');
                // Each comma precedes an element after the first, so two elements give [a,b] with
                // no trailing comma.
                for (int i = 0; i < node.size(); i++) {
                    if (i > 0) {
                        out.appendByte(COMMA);
                    }
                    appendJsonBytes(out, node.get(i));
                }
                out.appendByte((byte) ']');
            } else if (node.isObject()) {
                out.appendByte((byte) '{');
                // last only records whether a field has been written yet, so commas fall between
                // fields; fields appear in the order node.fields() yields them.
                Map.Entry<String, JsonNode> last = null;
                for (Iterator<Map.Entry<String, JsonNode>> nodes = node.fields();
                    nodes.hasNext(); ) {
                    if (last != null) {
                        out.appendByte(COMMA);
                    }
                    last = nodes.next();
                    appendStringBytes(out, last.getKey());
                    out.appendByte((byte) ':');
                    appendJsonBytes(out, last.getValue());
                }
                out.appendByte((byte) '}');
            } else if (node.isTextual()) {
                appendStringBytes(out, node.asText());
            } else if (node.isBigDecimal()) {
                // toPlainString avoids exponent notation, so a decimal of 1E+3 is written as 1000.
                out.appendText(node.decimalValue().toPlainString());
            } else if (node.isBoolean()) {
                // Booleans are written from constant byte arrays here, while appendNode reaches
                // them through asText().
                out.appendBytes(node.booleanValue() ? TRUE_BYTES : FALSE_BYTES);
            } else if (node.isPojo()) {
                appendValue(out, ((POJONode)node).getPojo());
            } else {
                out.appendText(node.asText());
            }
        }
    }

    private static void appendStringBytes(ByteBuilder out, String text) {
        // Six-byte escape template reused for every control character in this call; only its last
        // two bytes are overwritten with that character's hex digits.
        final byte[] escaped = new byte[] {BACKSLASH, 0x75, 0x30, 0x30, 0x30, 0x30};
        out.appendByte(QUOTE);
        for (int i = 0, limit = text.length(); i < limit; i++) {
            final char c = text.charAt(i);
            switch (c) {
            case QUOTE:
            case BACKSLASH:
                out.appendByte(BACKSLASH).appendByte((byte)c); break;
            case '\b':
                out.appendByte(BACKSLASH).appendByte((byte)'b'); break;
            case '\f':
                out.appendByte(BACKSLASH).appendByte((byte)'f'); break;
            case '\n':
                out.appendByte(BACKSLASH).appendByte((byte)'n'); break;
            case '\r':
                out.appendByte(BACKSLASH).appendByte((byte)'r'); break;
            case '\t':
                out.appendByte(BACKSLASH).appendByte((byte)'t'); break;
            default: {
                // Control characters below 0x20 without a short escape use the template; char 0x1F
                // puts the digits for 1 and F in its last two slots.
                if (c < 0x20) {
                    escaped[4] = HEX_DIGIT_BYTES[(c >> 4) & 0xF];
                    escaped[5] = HEX_DIGIT_BYTES[(c & 0xF)];
                    out.appendBytes(escaped);
                } else {
                    // appendChar receives the whole char, so how characters above 0x7F become
                    // bytes is decided by ByteBuilder.
                    out.appendChar(c);
                }
            }
            }
        }
        out.appendByte(QUOTE);
    }

    /**
     * Text counterpart of appendJsonBytes with the same branch order, except that booleans reach
     * the final asText() branch.
     */
    private static void appendNode(StringBuilder sb, JsonNode node) {
        if (node == null || node.isNull()) {
            sb.append("null");
        } else {
            if (node.isArray()) {
                sb.append('[');
                for (int i = 0; i < node.size(); i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    appendNode(sb, node.get(i));
                }
                sb.append(']');
            } else if (node.isObject()) {
                sb.append('{');
                Map.Entry<String, JsonNode> last = null;
                for (Iterator<Map.Entry<String, JsonNode>> nodes = node.fields();
                    nodes.hasNext(); ) {
                    if (last != null) {
                        sb.append(',');
                    }
                    last = nodes.next();
                    appendString(sb, last.getKey());
                    sb.append(':');
                    appendNode(sb, last.getValue());
                }
                sb.append('}');
            } else if (node.isTextual()) {
                appendString(sb, node.asText());
            } else if (node.isBigDecimal()) {
                sb.append(node.decimalValue().toPlainString());
            } else if (node.isPojo()) {
                appendValue(sb, ((POJONode)node).getPojo());
            } else {
                sb.append(node.asText());
            }
        }
    }

    public static void appendString(StringBuilder sb, String text) {
        sb.append('"');
        for (int i = 0, limit = text.length(); i < limit; i++) {
            final char c = text.charAt(i);
            switch (c) {
            case '"':
            case '\\':
                sb.append('\\').append(c); break;
            case '\b':
                sb.append("\\b"); break;
            case '\f':
                sb.append("\\f"); break;
            case '\n':
                sb.append("\\n"); break;
            case '\r':
                sb.append("\\r"); break;
            case '\t':
                sb.append("\\t"); break;
            default: {
                if (c < 0x20) {
                    sb.append("\\u00")
                        .append(ByteCodec.UPPER_HEX_DIGITS[(c >> 4) & 0xF])
                        .append(ByteCodec.UPPER_HEX_DIGITS[(c & 0xF)]);
                } else {
                    sb.append(c);
                }
            }
            }
        }
        sb.append('"');
    }

    private static void appendValue(Appendable sb, Object value) {
        try {
            // A RawValue with a non-null raw value is written verbatim, without quotes or
            // escaping; one whose raw value is null falls through with value now null and is
            // written as null.
            if (value instanceof RawValue) {
                value = ((RawValue)value).rawValue();
                if (value != null) {
                    sb.append(value.toString());
                    return;
                }
            }

            if (value == null) {
                sb.append("null");
            } else if (value instanceof Boolean || value instanceof Number) {
                sb.append(value.toString());
            } else {
                // Only ByteBuilder and StringBuilder are expected; any other Appendable fails the
                // StringBuilder cast with a ClassCastException.
                if (sb instanceof ByteBuilder) {
                    appendStringBytes((ByteBuilder)sb, value.toString());
                } else {
                    appendString((StringBuilder)sb, value.toString());
                }
            }
        } catch (IOException ex) {
            // Appendable.append declares IOException, which is rethrown as the unchecked exception
            // that PhoenixError.ioError returns, since this method declares no checked exceptions.
            throw PhoenixError.ioError(ex);
        }
    }
}
