package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.NameValuePair;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.message.BasicNameValuePair;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ByteCodec;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds URLs from a base URL and a list of request parameters.
 * 
 * <pre>
 * UriBuilder builder = new UriBuilder(&quot;http://localhost:8080/id&quot;);
 * builder.setParameter(&quot;param1&quot;, string1);
 * builder.setParameter(&quot;param2&quot;, string2);
 * String url = builder.toString();
 * </pre>
 * 
 * Array parameters have a name suffix of <code>[index]</code> or a name suffix of
 * <code>[sep]</code> where <code>sep</code> is a single non-digit character (like
 * <code>[,]</code>). When the URL is assembled, an index suffix is removed from the name, and a
 * separator suffix is removed while the value is split at <code>sep</code> into one parameter per
 * element. Given:
 * <ul>
 * <li>mykeys[4] = &quot;a&quot;</li>
 * <li>mycols[,] = &quot;a,b,c&quot;</li>
 * </ul>
 * the URL contains <code>mykeys=a&amp;mycols=a&amp;mycols=b&amp;mycols=c</code>.
 */
public class UriBuilder implements Cloneable {

    /**
     * Pattern to find an index array pattern into a parameter name
     */
    public static final Pattern ARRAY_INDEX_PATTERN = Pattern.compile("\\[(\\d+)\\]$");

    /**
     * Pattern to find an char array pattern into a parameter name. These array patterns must be
     * postfixed with the seperator char, e.g. values[,] = "a,b,c"
     */
    public static final Pattern CHAR_INDEX_PATTERN = Pattern.compile("\\[(\\D)\\]$");

    // I have a base url and a list of parameters which are added
    // as request parameters
    private String baseUrl;
    /**
     * Stays null until the first non-null value is set, and goes back to null when the last
     * parameter is removed, so null means "no query string".
     */
    private List<NameValuePair> parameters = null;
    private boolean encodeNames = false;
    private boolean encodeValues = true;

    /**
     * Indexed by unsigned byte value (0 to 255) of the UTF-8 form; true means the byte is
     * percent-encoded by encode().
     */
    private static final boolean UNSAFE_CHARS[] = new boolean[256];
    static {
        Arrays.fill(UNSAFE_CHARS, true);
        for (int i = 'A'; i <= 'Z'; i++) {
            UNSAFE_CHARS[i] = false;
            // Adding 32 maps an upper-case ASCII letter to its lower-case form, e.g. 'A' (65) to
            // 'a' (97).
            UNSAFE_CHARS[i + 32] = false;
        }
        for (int i = '0'; i <= '9'; i++) {
            UNSAFE_CHARS[i] = false;
        }
        UNSAFE_CHARS['-'] = false;
        UNSAFE_CHARS['_'] = false;
        UNSAFE_CHARS['.'] = false;

        // I leave ' * ( ) safe
        UNSAFE_CHARS['!'] = false;
        UNSAFE_CHARS['~'] = false;
        UNSAFE_CHARS['*'] = false;
        UNSAFE_CHARS['\''] = false;
        UNSAFE_CHARS['('] = false;
        UNSAFE_CHARS[')'] = false;
    }

    /**
     * Parses url and built url parts.
     * 
     * @param url
     *            Url to base upon
     */
    public UriBuilder(CharSequence url) {
        // Any query string in the given url is split off into the parameter list, so toString()
        // rebuilds it from the parsed pairs.
        parseUrl(url.toString());
    }

    /**
     * Creates a builder from the uri of the given request.
     * 
     * @param httpMessage
     *            Base upon uri.
     */
    public UriBuilder(HttpRequestBase httpMessage) {
        parseUrl(httpMessage.getURI().toString());
    }

    /**
     * Copy constructor.
     * 
     * @param builder
     *            Builder to copy.
     */
    public UriBuilder(UriBuilder builder) {
        // The setters are used so the parameter list is copied, and changes to the copy don't
        // affect this builder.
        setBaseUrl(builder.baseUrl);
        setParameters(builder.parameters);
        setEncodeNames(builder.encodeNames);
        setEncodeValues(builder.encodeValues);
    }

    /**
     * Returns a copy of this builder.
     */
    public UriBuilder copy() {
        return new UriBuilder(this);
    }

    /**
     * Creates a builder from the given uri.
     * 
     * @param kind
     *            Uri to parse.
     */
    public UriBuilder(URI kind) {
        parseUrl(kind.toString());
    }

    /**
     * Creates a builder from the given url.
     * 
     * @param kind
     *            Url to parse.
     */
    public UriBuilder(URL kind) {
        parseUrl(kind.toString());
    }

    /**
     * Parses the url.
     * 
     * @param url
     *            Url to parse
     */
    void parseUrl(String url) {
        // Only the first '?' splits base from query; later '?' characters stay inside the query
        // part.
        int p = url.indexOf('?');
        if (p == -1) {
            baseUrl = url;
        } else {
            baseUrl = url.substring(0, p);
            String[] params = url.substring(p + 1).split("&");
            try {
                for (String param : params) {
                    p = param.indexOf('=');
                    // A segment without '=' is dropped, so a flag-style parameter like "?debug" is
                    // lost on parsing.
                    if (p > -1) {
                        // Names are kept as they appear and only values are decoded; a repeated
                        // name keeps all its values in their original order.
                        if (parameters == null) {
                            parameters = new ArrayList<NameValuePair>();
                        }
                        parameters.add(new BasicNameValuePair(param.substring(0, p),
                                URLDecoder.decode(param.substring(p + 1), "UTF-8")));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // "It should never happen"
            }
        }
    }

    /**
     * Sets the base url.
     * 
     * @param baseUrl
     *            Base url
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Retrieves the base url.
     * 
     * @return Base url
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Retrieves a single parameter.
     * 
     * @param name
     *            Parameter to find
     * @return Parameter value or <code>null</code> if parameter was not found
     */
    public String getParameter(String name) {
        if (parameters == null) {
            return null;
        }
        for (NameValuePair param : parameters) {
            if (param.getName().equals(name)) {
                return param.getValue();
            }
        }
        return null;
    }

    /**
     * Sets a single parameter. The first existing parameter with the given name is replaced; a
     * <code>null</code> value removes it.
     * 
     * @param name
     *            Parameter name
     * @param value
     *            Parameter Value
     */
    public void setParameter(String name, String value) {
        if (parameters == null) {
            // Removing a parameter from an empty builder is a no-op and does not allocate a list.
            if (value == null) {
                return;
            }
            parameters = new ArrayList<NameValuePair>();
        }

        // Remove the first parameter with this name
        for (Iterator<NameValuePair> i = parameters.iterator(); i.hasNext();) {
            if (i.next().getName().equals(name)) {
                i.remove();

                // If the client explicitly deletes the value then the parameter
                // stays removed.
                if (value == null) {
                    if (parameters.isEmpty()) {
                        // Restores the null-means-empty rule so toString() emits no trailing '?'.
                        parameters = null;
                    }
                    return;
                }
                // Only the first match is replaced; later pairs with the same name, for example
                // from setParameters, remain.
                break;
            }
        }

        // Okay we add the parameter now if:
        // * There existed a parameter
        // * The parameter has a value not null
        // Same would happen if there existed no parameter before, but
        // is some parameter given now
        if (value != null) {
            parameters.add(new BasicNameValuePair(name, value));
        }
    }

    /**
     * Sets a single parameter. The first existing parameter with the given name is replaced.
     * 
     * @param name
     *            Parameter name
     * @param value
     *            Parameter Value
     */
    public void setParameter(String name, int value) {
        setParameter(name, Integer.toString(value));
    }

    /**
     * Finds and returns a parameter by a regular expression pattern.
     * 
     * @param pattern
     *            Pattern to find
     * @return <code>NameValuePair</code> containing the given parameter or <code>null</code>
     */
    public NameValuePair findParameterByPattern(String pattern) {
        if (parameters == null) {
            return null;
        }
        // The pattern is compiled on each call and must match the whole name, not just a part of
        // it.
        Pattern p = Pattern.compile(pattern);
        for (NameValuePair param : parameters) {
            if (p.matcher(param.getName()).matches()) {
                return param;
            }
        }
        return null;
    }

    /**
     * Sets parameters.
     * 
     * @param parameters
     *            List of parameters
     */
    public void setParameters(List<NameValuePair> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            this.parameters = null;
        } else {
            // A copy is taken so later changes to the caller's list do not reach this builder.
            this.parameters = new ArrayList<NameValuePair>(parameters);
        }
    }

    /**
     * Clears parameter list.
     */
    public void clearParameters() {
        this.parameters = null;
    }

    /**
     * Sets whether names shall be encoded
     * 
     * @param value
     *            True if names shall be encoded
     */
    public void setEncodeNames(boolean value) {
        encodeNames = value;
    }

    /**
     * Sets whether values shall be encoded
     * 
     * @param value
     *            True if values shall be encoded
     */
    public void setEncodeValues(boolean value) {
        encodeValues = value;
    }

    /**
     * Builds the URI.
     * 
     * @return URI
     */
    public URI toUri() {
        try {
            return new URI(toString());
        } catch (URISyntaxException e) {
            throw PhoenixError.uriSyntaxError(e);
        }
    }

    /**
     * Assembles the URL.
     * 
     * @return Url to use
     */
    @Override
    public String toString() {
        if (parameters == null) {
            return baseUrl;
        } else {
            StringBuilder url = new StringBuilder(baseUrl);
            // The first pair is introduced by '?' and every later one by '&'; this assumes the
            // base url has no query of its own.
            char delimiter = '?';
            for (NameValuePair param : parameters) {
                // One stored pair can give several query parameters when its name carries a
                // separator suffix like "[,]".
                for (NameValuePair expandedParam : expandPair(param)) {
                    url.append(delimiter);
                    String paramName = expandedParam.getName();
                    if (encodeNames) {
                        url.append(encode(paramName));
                    } else {
                        url.append(paramName);
                    }
                    url.append('=');
                    if (encodeValues) {
                        url.append(encode(expandedParam.getValue()));
                    } else {
                        url.append(expandedParam.getValue());
                    }
                    delimiter = '&';
                }
            }
            return url.toString();
        }
    }

    /**
     * Expands a values containing a seperator char into a list of values.
     * 
     * @param param
     *            The parameter to check
     * @return The list of expanded parameters
     */
    public static List<NameValuePair> expandPair(NameValuePair param) {
        return expandValues(param.getName(), param.getValue());
    }

    /**
     * Expands a values containing a seperator char into a list of values. A values contains a list
     * of values which are sperated by a char. These listed values must be expanded into a list of
     * name/value pairs.
     * 
     * @param paramName
     *            The name of the parameter
     * @param paramValue
     *            The value if the paramter
     * @return The list of expanded parameters
     */
    public static List<NameValuePair> expandValues(String paramName, String paramValue) {
        String separator = null;
        Matcher m = CHAR_INDEX_PATTERN.matcher(paramName);
        if (m.find()) {
            separator = m.group(1);
            // Removes only the trailing "[sep]" suffix, e.g. "cols[,]" becomes "cols" with
            // separator ",".
            paramName = m.replaceAll("");
        } else {
            m = ARRAY_INDEX_PATTERN.matcher(paramName);
            // An index suffix is removed without splitting, e.g. "keys[4]" becomes "keys".
            paramName = m.replaceAll("");
        }
        return splitValues(paramName, paramValue, separator);
    }

    /**
     * Splits a values which contains a list of values separated by a separator into a list of
     * name/value pairs.
     * 
     * @param paramName
     *            The parameter name that must get the values
     * @param paramValue
     *            The values to split
     * @param separator
     *            The separator char
     * @return A list of name/value pairs of the values splitted by the separator. If no separator
     *         is used the list contains only one pair with the original name and values.
     */
    protected static List<NameValuePair> splitValues(String paramName, String paramValue, String separator) {
        String[] values = null;
        if (separator != null) {
            // The separator is a literal character, not a regular expression
            values = paramValue.split(Pattern.quote(separator));
        } else {
            values = new String[] { paramValue };
        }

        List<NameValuePair> result = new ArrayList<NameValuePair>(values.length);

        for (int i = 0; i < values.length; i++) {
            result.add(new BasicNameValuePair(paramName, values[i]));
        }

        return result;
    }

    /**
     * Replaces an index array syntax in a parameter with a new value.
     * 
     * @param parameterName
     *            The name to replace
     * @param newValue
     *            The new value
     * @return The replaced name
     */
    public static String replaceIndex(String parameterName, String newValue) {
        // Only a trailing "[digits]" is replaced; newValue is a regex replacement string, so '$'
        // and '\' in it have special meaning.
        return ARRAY_INDEX_PATTERN.matcher(parameterName).replaceAll(newValue);
    }

    /**
     * URL encodes the given string. ASCII letters and digits and the characters
     * <code>- _ . ! ~ * ' ( )</code> are untouched and a space becomes <code>+</code>. Every other
     * byte of the UTF-8 form is percent-encoded.
     * 
     * @param reference
     *            Value to be encoded
     * @return Encoded value
     */
    public static final String encode(final CharSequence reference) {
        final byte b[] = TextUtils.toUtf8Bytes(reference);
        // Three output chars per byte is the most encoding can produce ("%XX"), so the buffer
        // never overflows.
        final char c[] = new char[b.length * 3];
        int i2 = 0;
        for (byte b2 : b) {
            // Masking makes the byte unsigned (0 to 255) so it can index UNSAFE_CHARS; bytes at or
            // above 0x80 are always percent-encoded.
            int bi = b2 & 0xFF;

            // Whitespaces are encoded with +
            if (bi == ' ') {
                c[i2++] = '+';
            } else if (UNSAFE_CHARS[bi]) {
                c[i2++] = '%';
                c[i2++] = ByteCodec.UPPER_HEX_DIGITS[(bi & 0xf0) >> 4];
                c[i2++] = ByteCodec.UPPER_HEX_DIGITS[bi & 0x0f];
            } else {
                c[i2++] = (char) bi;
            }
        }
        return new String(c, 0, i2);
    }

    @Override
    public boolean equals(final Object obj) {
        // Builders are equal when their assembled URLs are equal, so parameter order and encoding
        // flags count.
        return obj instanceof UriBuilder && toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns a new builder made by the copy constructor, not by super.clone().
        return copy();
    }
}
