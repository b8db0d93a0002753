package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SwaggerReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.CharacterParser;
import com.ibm.fluidquery.googlebigqueryutil.StringUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration containing all the supported property types.
 * <p>
 * Each type converts a configured property value into the form used to store it, checking it against the limits
 * defined in the property registry.
 * </p>
 */
public enum PropertyType {
    /**
     * The "Boolean" property type, for the boolean primitive type.
     */
    BOOLEAN {
        @Override
        Object convert(PropertyRegistry registry, String propertyName, Object rawValue, PasswordCipher cipher) {
            Boolean result = null;
            if (rawValue instanceof CharSequence) {
                if (StringUtils.isTrueValue((CharSequence) rawValue))
                    result = Boolean.TRUE;
                else if (StringUtils.isFalseValue((CharSequence) rawValue))
                    result = Boolean.FALSE;
            }
            if (rawValue instanceof Integer) {
                // An Integer only maps 1 to true and 0 to false; any other number falls through to
                // the error below.
                if (((Integer) rawValue).intValue() == 1)
                    result = Boolean.TRUE;
                else if (((Integer) rawValue).intValue() == 0)
                    result = Boolean.FALSE;
            }
            // The null check keeps a Boolean from overriding a result already found, though only
            // one branch can match a given type.
            if (result == null && rawValue instanceof Boolean)
                result = (Boolean) rawValue;
            if (result == null)
                throw PhoenixError.createTypedError(null, 9562, 0, rawValue, propertyName);
            return result.booleanValue();
        }

    },
    /**
     * The "Character" property type, for the character primitive type.
     */
    CHARACTER {
        @Override
        Object convert(PropertyRegistry registry, String propertyName, Object rawValue, PasswordCipher cipher) {
            Character result = null;
            if (rawValue instanceof String)
                result = CharacterParser.parseCharacter((String) rawValue);
            else if (rawValue instanceof Character)
                result = (Character) rawValue;
            // Character.MAX_VALUE is treated as a failed parse, so that character can never be
            // configured.
            if (result == null || result.charValue() == Character.MAX_VALUE)
                throw PhoenixError.createTypedError(null, 9551, 0, rawValue, propertyName);
            return result.charValue();
        }

    },
    /**
     * The "Double" property type, for floating point values.
     */
    DOUBLE {
        @SuppressWarnings("boxing")
        @Override
        Object convert(PropertyRegistry registry, String propertyName, Object rawValue, PasswordCipher cipher) {
            Double result = null;
            NumberFormatException cause = null;
            try {
                if (rawValue instanceof Integer)
                    result = ((Integer) rawValue).doubleValue();
                else if (rawValue instanceof Float)
                    result = ((Float) rawValue).doubleValue();
                else if (rawValue instanceof Double)
                    result = ((Double) rawValue).doubleValue();
                else if (rawValue instanceof CharSequence)
                    result = Double.valueOf(Double.parseDouble(rawValue.toString()));
            } catch (NumberFormatException nfe) {
                // A parse failure and an unsupported type both end in the same error; only the
                // parse failure carries a cause.
                result = null;
                cause = nfe;
            }
            if (result == null)
                throw PhoenixError.createTypedError(cause, 9551, 0, rawValue, propertyName);
            return result.doubleValue();
        }

    },
    /**
     * The "Enum" property type, for integer values corresponding to an index in an enumeration
     */
    ENUM {
        @SuppressWarnings("boxing")
        @Override
        Object convert(PropertyRegistry registry, String propertyName, Object rawValue, PasswordCipher cipher) {
            short state = -1;
            // A Short is trusted as an index without checking it against the enumeration size.
            if (rawValue instanceof Short)
                return ((Short) rawValue).shortValue();
            String[] enumValues = registry.getEnumNames(propertyName);
            for (short i = 0; i < enumValues.length; i++) {
                // Names match case-insensitively and win over numeric text, so a name such as "1"
                // resolves to its own index rather than index 1.
                if (enumValues[i] != null && enumValues[i].toString().equalsIgnoreCase(rawValue.toString()))
                    return Short.valueOf(i);
            }
            // Numeric text is accepted only when it indexes a non-null name, e.g. "2" with three
            // names gives 2, with two names an error.
            if (state < 0 && rawValue instanceof String) {
                short index = TextUtils.parseShort((String) rawValue);
                if (index >= 0 && index < enumValues.length && enumValues[index] != null)
                    state = index;
            }
            if (state < 0)
                throw PhoenixError.createTypedError(null, 9551, 0, rawValue, propertyName);
            return Short.valueOf(state);
        }

    },
    /**
     * The "Integer" property type, for all integer values.
     */
    INTEGER {
        @SuppressWarnings("boxing")
        @Override
        Object convert(PropertyRegistry registry, String propertyName, Object rawValue, PasswordCipher cipher) {
            Integer result = null;
            NumberFormatException cause = null;
            long[] limits = registry.getRange(propertyName);
            try {
                if (rawValue instanceof Integer)
                    result = (Integer) rawValue;
                else if (rawValue instanceof CharSequence) {
                    long parsed = parseSizeLong((CharSequence) rawValue);
                    if (parsed >= Integer.MIN_VALUE && parsed <= Integer.MAX_VALUE)
                        result = Integer.valueOf((int) parsed);
                }
                // The limits come from the registry as [min, max], both inclusive; a value outside
                // them is reported with the same error as bad text.
                if (result != null && (result.intValue() < limits[0] || result.intValue() > limits[1]))
                    result = null;
            } catch (NumberFormatException nfe) {
                result = null;
                cause = nfe;
            }
            if (result == null)
                throw PhoenixError.createTypedError(cause, 9560, 0, rawValue, propertyName, Long.valueOf(limits[0]), Long.valueOf(limits[1]));
            return result.intValue();
        }

    },
    /**
     * The "Json" property type, for elaborate settings featuring complex structures.
     * <p>
     * The text may start with a prefix followed by a \uFFFF separator. A text starting with an object or an array is parsed
     * as a JSON node; any other text is loaded through the metadata reader.
     * </p>
     */
    JSON {
        @Override
        Object convert(PropertyRegistry registry, String propertyName, Object rawValue, PasswordCipher cipher) {
            if (rawValue instanceof JsonValue)
                return rawValue;
            if (rawValue instanceof JsonNode)
                return new JsonValue((String) null, (JsonNode) rawValue);
            JsonValue result;
            if (!(rawValue instanceof CharSequence))
                throw PhoenixError.createErrorByCodeWithArgs(9503, propertyName);
            String value = rawValue.toString();
            // An empty text yields null rather than an error, which also keeps charAt(0) below
            // from failing.
            if (value.length() == 0)
                return null;
            int separatorIndex = value.indexOf('\uFFFF');
            String encoding = null;
            if (separatorIndex > -1) {
                encoding = value.substring(0, separatorIndex);
                value = value.substring(separatorIndex + 1);
            }
            if (value.charAt(0) == '{' || value.charAt(0) == '[') {
                try {
                    JsonNode node = TextUtils.JSON_MAPPER.readValue(value, JsonNode.class);
                    result = new JsonValue(encoding, node);
                } catch (Exception exc) {
                    throw PhoenixError.buildError(null, exc, 9503, propertyName);
                }
            } else {
                try {
                    SwaggerReader reader = new SwaggerReader();
                    // Here the text itself, not the encoding prefix, is kept with the loaded node.
                    result = new JsonValue(value, reader.load(null, value));
                } catch (Exception exc) {
                    throw PhoenixError.buildError(null, exc, 9503, propertyName);
                }
            }
            return result;
        }

    },
    /**
     * The "Long" property type, for all integer values.
     * For Long values limit check.
     */
    LONG {
        @SuppressWarnings("boxing")
        @Override
        Object convert(PropertyRegistry registry, String propertyName, Object rawValue, PasswordCipher cipher) {
            Long result = null;
            NumberFormatException cause = null;
            long[] limits = registry.getRange(propertyName);
            try {
                if (rawValue instanceof Long)
                    result = (Long) rawValue;
                else if (rawValue instanceof Integer)
                    result = Long.valueOf(((Integer) rawValue).intValue());
                else if (rawValue instanceof CharSequence)
                    result = Long.valueOf(parseSizeLong((CharSequence) rawValue));
                if (result != null && (result.longValue() < limits[0] || result.longValue() > limits[1]))
                    result = null;
            } catch (NumberFormatException nfe) {
                result = null;
                cause = nfe;
            }
            if (result == null)
                throw PhoenixError.createTypedError(cause, 9563, 0, rawValue, propertyName, Long.valueOf(limits[0]), Long.valueOf(limits[1]));
            return result.longValue();
        }

    },
    /**
     * The "Map" property type, for (key,value) pairs.
     * <p>
     * The map items are separated using a semicolon, the key and value pairs with an equal sign. Within a key and a value,
     * the following escape sequences are recognized:
     * <ul>
     * <li>\b, \f, \n, \r and \t, as in Java</li>
     * <li>escaped single and double quote, backslash, equal sign, semicolon and parenthesis</li>
     * <li>Unicode symbol using the scheme '\\uXXXX' where XXXX is the hexadecimal digits of the character.</li>
     * </ul>
     * For example, '\(' results in a '(' and '\=' results in the '=' character.
     * </p>
     * <p>
     * The whole text may be surrounded by a pair of parenthesis, which are then ignored.
     */
    MAP {
        @Override
        Object convert(PropertyRegistry registry, String propertyName, Object rawValue, PasswordCipher cipher) {
            String formatted = (String) rawValue;
            StringBuilder sb = new StringBuilder();
            // A value before any '=' is stored under the empty key.
            String currentKey = ""; //$NON-NLS-1$
            int cursor = 0;
            int stop = formatted.length() - 1;
            // Parentheses are dropped only when the text is longer than three characters, so "()"
            // and "(a)" keep them.
            if (stop > 2 && formatted.charAt(0) == '(' && formatted.charAt(stop) == ')') {
                cursor++;
                stop--;
            }
            Map<String, String> map = new HashMap<String, String>();
            while (cursor <= stop) {
                char currentCharacter = formatted.charAt(cursor);
                switch (currentCharacter) {
                case '=':
                    currentKey = sb.toString();
                    sb.setLength(0);
                    break;
                case ';':
                    // A later duplicate key overwrites the earlier one.
                    map.put(currentKey, sb.toString());
                    sb.setLength(0);
                    // Clearing the key stops the final put from adding an empty entry after a
                    // trailing ';'; a value after ';' with no '=' is then not stored.
                    currentKey = null;
                    break;
                case '\\':
                    if (cursor + 1 <= stop && "'\"bfnrt;=()\\".indexOf(formatted.charAt(cursor + 1)) > -1) { //$NON-NLS-1$
                        currentCharacter = formatted.charAt(++cursor);
                        switch (currentCharacter) {
                        case 'b':
                            sb.append('\b');
                            break;
                        case 'f':
                            sb.append('\f');
                            break;
                        case 'n':
                            sb.append('\n');
                            break;
                        case 'r':
                            sb.append('\r');
                            break;
                        case 't':
                            sb.append('\t');
                            break;
                        default:
                            sb.append(currentCharacter);
                            break;
                        }
                    } else if (formatted.substring(cursor + 1).matches("^u[0-9a-fA-F]{4}.*")) { //$NON-NLS-1$
                        sb.append((char) Integer.parseInt(formatted.substring(cursor + 2, cursor + 6), 16));
                        // Skips the 'u' and four hex digits; the loop increment then moves past
                        // the last digit.
                        cursor += 5;
                    } else {
                        throw PhoenixError.createTypedError(null, 9503, 0, propertyName);
                    }
                    break;
                default:
                    sb.append(currentCharacter);
                    break;
                }
                cursor++;
            }
            if (currentKey != null)
                map.put(currentKey, sb.toString());
            return map;
        }

    },
    /**
     * The secret property type, remains obfuscated at all time.
     */
    SECRET {
        @Override
        Object convert(PropertyRegistry registry, String propertyName, Object rawValue, PasswordCipher cipher) {
            if (rawValue instanceof char[])
                return cipher.scramble(stripBraces((char[]) rawValue));
            if (rawValue instanceof CharSequence)
                return cipher.scramble(toTrimmedChars((CharSequence) rawValue));
            // Any other type, such as a number, is scrambled from its text form; a null value is
            // not accepted.
            return cipher.scramble(toTrimmedChars(rawValue.toString()));
        }

    },
    /**
     * The string property type, for character sequences
     */
    STRING {
        @SuppressWarnings("boxing")
        @Override
        Object convert(PropertyRegistry registry, String propertyName, Object rawValue, PasswordCipher cipher) {
            String result;
            long[] limits = registry.getRange(propertyName);
            if (rawValue instanceof char[])
                result = new String(stripBraces((char[]) rawValue));
            else if (rawValue instanceof CharSequence)
                result = new String(toTrimmedChars((CharSequence) rawValue));
            else
                result = new String(toTrimmedChars(rawValue.toString()));
            // The length limits apply after trimming and brace removal, both inclusive.
            if (result.length() < limits[0] || result.length() > limits[1])
                throw PhoenixError.createTypedError(null, 9559, 0, propertyName, limits[0], limits[1]);
            return result;
        }

    },
    /**
     * The "URI" property type, for files described using local or URL.
     */
    URI {
        @Override
        Object convert(PropertyRegistry registry, String propertyName, Object rawValue, PasswordCipher cipher) {
            if (rawValue instanceof URI)
                return rawValue;
            try {
                if (rawValue instanceof URL)
                    return ((URL) rawValue).toURI();
                String path = rawValue.toString();
                if (path.startsWith("res:")) { //$NON-NLS-1$
                    String resourcePath = TextUtils.trimLeadingChar(path.substring(4).replace('\\', '/'), '/');
                    // A res: path is turned into a res URI only when the resource is found;
                    // otherwise the raw text is parsed as a URI below.
                    if (RequestContext.findResourceURL(cipher.getContext(), null, resourcePath) != null)
                        return new URI("res", null, '/' + resourcePath, null); //$NON-NLS-1$
                } else {
                    if (path.startsWith("file:")) //$NON-NLS-1$
                        path = path.substring(5);
                    File file = new File(path);
                    // A path like "/C:/dir" does not exist as given, so the leading slashes are
                    // removed and "C:/dir" is tried.
                    if (!file.exists() && path.matches("^[/\\\\]+[A-Za-z]:[/\\\\].*")) //$NON-NLS-1$
                        file = new File(TextUtils.trimLeadingChars(path, "/\\")); //$NON-NLS-1$
                    if (file.exists())
                        return file.toURI();
                }
                // The original text, including any file: prefix, is parsed when no file or
                // resource matched.
                return new URI(rawValue.toString());
            } catch (URISyntaxException exc) {
                throw PhoenixError.createTypedError(exc, 9551, 0, rawValue, propertyName);
            }
        }

    };

    /**
     * This method converts a property value to a target value.
     *
     * @param registry
     *     The default value registry
     * @param propertyName
     *     The property that is being convert
     * @param rawValue
     *     The configured value
     * @param cipher
     *     The object used to obfuscate and deobfuscate the secrets
     * @return The converted value
     */
    abstract Object convert(PropertyRegistry registry, String propertyName, Object rawValue, PasswordCipher cipher);

    /**
     * Remove the starting and tailing white spaces from the characters, and one pair of surrounding braces
     *
     * @param charSequence
     *     The sequence containing possibly white spaces
     * @return The updated sequence
     */
    static char[] toTrimmedChars(CharSequence charSequence) {
        int first = 0;
        int last = charSequence.length();
        while (first < last && Character.isWhitespace(charSequence.charAt(first)))
            first++;
        while (first < last && Character.isWhitespace(charSequence.charAt(last - 1)))
            last--;
        // Only one outer pair of braces is removed, and only after trimming, so " {{a}} " gives
        // "{a}".
        if (last - first > 1 && charSequence.charAt(first) == '{' && charSequence.charAt(last - 1) == '}') {
            first++;
            last--;
        }
        char[] temp = new char[last - first];
        for (int pos = 0; pos < temp.length; pos++)
            temp[pos] = charSequence.charAt(pos + first);
        return temp;
    }

    /**
     * Update a character array to remove the starting and tailing white spaces, and one pair of surrounding braces
     *
     * @param buffer
     *     The initial buffer
     * @return Either the initial buffer or a new subset array
     */
    static char[] stripBraces(char[] buffer) {
        int start = 0;
        int cutoff = buffer.length;
        if (cutoff == 0)
            return buffer;
        while (start < cutoff && Character.isWhitespace(buffer[start]))
            start++;
        while (start < cutoff && Character.isWhitespace(buffer[cutoff - 1]))
            cutoff--;
        if (cutoff - start > 1 && buffer[start] == '{' && buffer[cutoff - 1] == '}') {
            start++;
            cutoff--;
        }
        // The same array is returned when nothing was removed, so callers may share the buffer.
        if (start == 0 && cutoff == buffer.length)
            return buffer;
        char[] temp = new char[cutoff - start];
        System.arraycopy(buffer, start, temp, 0, temp.length);
        return temp;
    }

    /**
     * This method parse an input sequence to a long integer, using an optional K, M or G size multiplier at the end,
     * like 34g or 546M. A leading 0x selects the hexadecimal format.
     *
     * @param value
     *     The text to be parsed
     * @return The returned value
     * @throws NumberFormatException
     *     An exception if the format is not standard long compliant
     */
    static long parseSizeLong(CharSequence value) {
        int start = 0;
        int end = value.length();
        while (start < end && Character.isWhitespace(value.charAt(start)))
            start++;
        while (start < end && Character.isWhitespace(value.charAt(end - 1)))
            end--;

        int format = 10;
        int baseMagnitude = 1024;
        // Only a lowercase "0x" selects hexadecimal; "0X" reaches Long.parseLong and fails.
        if (start + 1 < end && value.charAt(start) == '0' && value.charAt(start + 1) == 'x') {
            format = 16;
            start += 2;
        }
        long multiplier = 1;
        if (start < end) {
            // In hexadecimal, a trailing "k", "m" or "g" is still a suffix, but "b" through "f"
            // stay digits.
            switch (value.charAt(end - 1)) {
            case 'K':
            case 'k':
                multiplier = baseMagnitude;
                end--;
                break;
            case 'M':
            case 'm':
                multiplier = baseMagnitude * baseMagnitude;
                end--;
                break;
            case 'G':
            case 'g':
                multiplier = baseMagnitude * baseMagnitude * baseMagnitude;
                end--;
                break;
            }
        }
        // Signs are refused with hexadecimal or a suffix, so "-1k" fails while "-1" parses;
        // overflow from the multiplier is not detected, e.g. "0x7fffffffffffffffk" wraps.
        if ((format != 10 || multiplier > 1) && (start < end && (value.charAt(start) == '-' || value.charAt(start) == '+')))
            throw new NumberFormatException();
        return multiplier * Long.parseLong(value.subSequence(start, end).toString(), format);
    }
}
