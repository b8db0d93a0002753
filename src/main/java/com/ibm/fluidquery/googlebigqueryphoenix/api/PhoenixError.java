package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.StatusLine;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.conn.ConnectTimeoutException;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.conn.HttpHostConnectException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaObject;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;

/**
 * Create specific SQL and Cloud errors based on SQL_STATE error messages and
 * codes. The errors are logged, and the generated error carries:
 * <ul>
 *   <li>message: Briefly describes the problem
 *   <li>SQL_STATE: Standard 5-character SQL State code
 *   <li>Error code: Specific internal error code
 * </ul>
 */
public class PhoenixError extends com.ibm.fluidquery.googlebigqueryphoenix.api.io.XmlExceptions {
    /** Optional name used to load an additional local message bundle */
    protected final String host;

    /** Loaded message bundles */
    private static Set<String> loadedBundles = new HashSet<String>();

    /** SQL State constants */
    public static final String SQL_STATE_COMMUNICATION_LINK_FAILURE = "08S01";
    public static final String SQL_STATE_GENERAL_ERROR = "HY000";
    public static final String SQL_STATE_TIMEOUT = "HYT00";
    public static final String SQL_STATE_CONNECTION_TIMEOUT = "HYT01";
    public static final String SQL_STATE_INVALID_AUTHORIZATION = "28000";

    /**
     * Error codes in the range 9900-9987.
     */
    public static final int ERROR_CODE_9900 = 9900;
    public static final int ERROR_CODE_9901 = 9901;
    public static final int ERROR_CODE_9902 = 9902;
    public static final int ERROR_CODE_9903 = 9903;
    public static final int ERROR_CODE_9904 = 9904;
    public static final int ERROR_CODE_9905 = 9905;
    public static final int ERROR_CODE_9906 = 9906;
    public static final int ERROR_CODE_9907 = 9907;
    public static final int ERROR_CODE_9908 = 9908;
    public static final int ERROR_CODE_9909 = 9909;
    public static final int ERROR_CODE_9910 = 9910;
    public static final int ERROR_CODE_9911 = 9911;
    public static final int ERROR_CODE_9912 = 9912;
    public static final int ERROR_CODE_9913 = 9913;
    public static final int ERROR_CODE_9914 = 9914;
    public static final int ERROR_CODE_9915 = 9915;
    public static final int ERROR_CODE_9916 = 9916;
    public static final int ERROR_CODE_9917 = 9917;
    public static final int ERROR_CODE_9918 = 9918;
    public static final int ERROR_CODE_9919 = 9919;
    public static final int ERROR_CODE_9920 = 9920;
    public static final int ERROR_CODE_9921 = 9921;
    public static final int ERROR_CODE_9922 = 9922;
    public static final int ERROR_CODE_9923 = 9923;
    public static final int ERROR_CODE_9924 = 9924;
    public static final int ERROR_CODE_9925 = 9925;
    public static final int ERROR_CODE_9926 = 9926;
    public static final int ERROR_CODE_9927 = 9927;
    public static final int ERROR_CODE_9928 = 9928;
    public static final int ERROR_CODE_9929 = 9929;
    public static final int ERROR_CODE_9930 = 9930;
    public static final int ERROR_CODE_9931 = 9931;
    public static final int ERROR_CODE_9932 = 9932;
    public static final int ERROR_CODE_9933 = 9933;
    public static final int ERROR_CODE_9934 = 9934;
    public static final int ERROR_CODE_9935 = 9935;
    public static final int ERROR_CODE_9936 = 9936;
    public static final int ERROR_CODE_9937 = 9937;
    public static final int ERROR_CODE_9938 = 9938;
    public static final int ERROR_CODE_9939 = 9939;
    public static final int ERROR_CODE_9940 = 9940;
    public static final int ERROR_CODE_9941 = 9941;
    public static final int ERROR_CODE_9942 = 9942;
    public static final int ERROR_CODE_9943 = 9943;
    public static final int ERROR_CODE_9944 = 9944;
    public static final int ERROR_CODE_9945 = 9945;
    public static final int ERROR_CODE_9946 = 9946;
    public static final int ERROR_CODE_9947 = 9947;
    public static final int ERROR_CODE_9948 = 9948;
    public static final int ERROR_CODE_9949 = 9949;
    public static final int ERROR_CODE_9950 = 9950;
    public static final int ERROR_CODE_9951 = 9951;
    public static final int ERROR_CODE_9952 = 9952;
    public static final int ERROR_CODE_9953 = 9953;
    public static final int ERROR_CODE_9954 = 9954;
    public static final int ERROR_CODE_9955 = 9955;
    public static final int ERROR_CODE_9956 = 9956;
    public static final int ERROR_CODE_9957 = 9957;
    public static final int ERROR_CODE_9958 = 9958;
    public static final int ERROR_CODE_9959 = 9959;
    public static final int ERROR_CODE_9960 = 9960;
    public static final int ERROR_CODE_9961 = 9961;
    public static final int ERROR_CODE_9962 = 9962;
    public static final int ERROR_CODE_9963 = 9963;
    public static final int ERROR_CODE_9964 = 9964;
    public static final int ERROR_CODE_9965 = 9965;
    public static final int ERROR_CODE_9966 = 9966;
    public static final int ERROR_CODE_9967 = 9967;
    public static final int ERROR_CODE_9968 = 9968;
    public static final int ERROR_CODE_9969 = 9969;
    public static final int ERROR_CODE_9970 = 9970;
    public static final int ERROR_CODE_9971 = 9971;
    public static final int ERROR_CODE_9972 = 9972;
    public static final int ERROR_CODE_9973 = 9973;
    public static final int ERROR_CODE_9974 = 9974;
    public static final int ERROR_CODE_9975 = 9975;
    public static final int ERROR_CODE_9976 = 9976;
    public static final int ERROR_CODE_9977 = 9977;
    public static final int ERROR_CODE_9978 = 9978;
    public static final int ERROR_CODE_9979 = 9979;
    public static final int ERROR_CODE_9980 = 9980;
    public static final int ERROR_CODE_9981 = 9981;
    public static final int ERROR_CODE_9982 = 9982;
    public static final int ERROR_CODE_9983 = 9983;
    public static final int ERROR_CODE_9984 = 9984;
    public static final int ERROR_CODE_9985 = 9985;
    public static final int ERROR_CODE_9986 = 9986;
    public static final int ERROR_CODE_9987 = 9987;

    private static final Map<Integer, ErrorEntry> messagesByCode = new HashMap<Integer, ErrorEntry>();

    /**
     * Constructor
     *
     * @param shellName Name used to load an additional local message bundle
     * @param context   Logging context, or <code>null</code> to use the default one
     */
    public PhoenixError(String shellName, AsyncLogBuilder context) {
        // A null context falls back to the current connection's log context, which can itself be
        // null.
        super(context == null ? defaultContext() : context);
        this.host = shellName;
        loadBundles(shellName);
    }

    /**
     * Get messages for Cloud errors
     */
    private synchronized static void loadBundles(String zephyrName) {
        // Both shared bundles are loaded once, on the first call that finds the table empty. The
        // method is static and synchronized, so concurrent constructors share one table.
        if (messagesByCode.isEmpty()) {
            loadBundle(ResourceBundle.getBundle("com.ibm.fluidquery.googlebigqueryphoenix.sql.resources.sql-state-messages"));
            loadBundle(ResourceBundle.getBundle("com.ibm.fluidquery.googlebigqueryphoenix.sql.resources.cloud-error-messages"));
        }
        // The local bundle name is built from the given name, for example "Foo" gives
        // com.ibm.fluidquery.jdbc.foo.FooLocal. Because entries are added with put, its codes
        // replace the same codes from the shared bundles.
        if (zephyrName != null && !loadedBundles.contains(zephyrName)) {
            loadBundle(ResourceBundle.getBundle("com.ibm.fluidquery.jdbc." + zephyrName.toLowerCase() + "." + zephyrName + "Local"));
        }
        // Override the missing property message text
        messagesByCode.put(6097, new ErrorEntry(6097, "08001", "A value was not specified for a required property: $$"));
    }

    /**
     * Load the messages from a bundle
     * @param bundle Bundle to load
     */
    private static void loadBundle(ResourceBundle bundle) {
        for (String key : bundle.keySet()) {
            // Only keys that parse to a positive number become codes. Any other key in the bundle
            // is ignored.
            int code = TextUtils.parseUnsignedInt(key);
            if (code > 0) {
                String template = bundle.getString(key);
                // Only bundle values that start with five uppercase letters or digits followed by
                // a space are kept, for example "08001 Some text". ErrorEntry(int, String) relies
                // on this layout when it splits the state from the text.
                if (template.matches("[A-Z0-9]{5} .*")) {
                    messagesByCode.put(code, new ErrorEntry(code, template));
                }
            }
        }
    }

    /**
     * Create a runtime error, logged to this object's tracer.
     *
     * @param cause Exception that caused the error. This might be <code>null</code>
     * @param code  Error code
     * @param args  Message parameters; <code>null</code> if no parameters to supply
     */
    public PhoenixException createError(Exception cause, int code, Object... args) {
        return buildError(logBuilder, cause, code, args);
    }

    /**
     * Create a runtime error without message parameters, logged to the default context.
     *
     * @param code  Error code
     */
    public static PhoenixException createErrorByCode(int code) {
        return buildError(null /* use default logger */, null, code, (Object[]) null);
    }

    /**
     * Create a runtime error, logged to the default context.
     *
     * @param code  Error code
     * @param args  Message parameters; <code>null</code> if no parameters to supply
     */
    public static PhoenixException createErrorByCodeWithArgs(int code, Object... args) {
        return buildError(null /* use default logger */, null, code, args);
    }

    /**
     * Create a runtime error for a code whose message takes no parameters.
     */
    public static PhoenixException errorForCode(int code) {
        return createErrorByCode(code);
    }

    /**
     * Create a runtime error for a bad value of a typed setting; detail is kept for the caller's
     * reference and does not change the message.
     */
    public static PhoenixException createTypedError(Exception cause, int code, int detail, Object... args) {
        return buildError(null, cause, code, args);
    }

    /**
     * Wrap an exception under an error code; the cause's message fills the message.
     */
    public static PhoenixException wrap(Throwable cause, int code, Object... args) {
        return buildError(null, cause instanceof Exception ? (Exception) cause : new Exception(cause), code, args);
    }

    /**
     * The error carried by an error result of the engine.
     */
    public static PhoenixException fromResult(com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result result) {
        return new com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException(result);
    }

    public static PhoenixException unsupportedOperation(String operation) {
        return createErrorByCodeWithArgs(9998, operation);
    }

    public static PhoenixException unexpectedValue(int expected, int found) {
        return createErrorByCodeWithArgs(9997, expected, found);
    }

    public static PhoenixException unsupportedVersion(String name, int version, int supported) {
        return createErrorByCodeWithArgs(9996, name, version, supported);
    }

    /**
     * Create a runtime error without message parameters.
     *
     * @param context PhoenixContext, or <code>null</code> if the error occurs before we allocate one
     * @param cause   Exception that caused the error. This might be <code>null</code>
     * @param code    Error code
     * @return A Cloud SystemError
     */
    public static PhoenixException createLoggedError(AsyncLogBuilder context, Exception cause, int code) {
        return buildError(context, cause, code, (Object[]) null);
    }

    /**
     * Create a runtime error and log it
     *
     * @param context PhoenixContext, or <code>null</code> if the error occurs before we allocate one
     * @param cause   Exception that caused the error. This might be <code>null</code>
     * @param code    Error code
     * @param args    Message parameters; <code>null</code> if no parameters to supply
     * @return A Cloud SystemError
     */
    public static PhoenixException buildError(AsyncLogBuilder context, Exception cause, int code, Object... args) {
        // The steps run in this order: resolve the entry, format the text, log it, then build the
        // exception. The logged text and the exception text are therefore the same string.
        ErrorEntry entry = lookupMessage(code);
        String message = formatMessageText(cause, entry, args);
        logErrorDetails(context, cause, entry, message);
        return new com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException(cause, message, entry.sqlState, code);
    }

    /**
     * Create an error for a missing value in a required property.
     *
     * @param name Name of the property
     * @return A Cloud error
     */
    public static PhoenixException missingPropertyError(String name) {
        ErrorEntry entry = lookupMessage(6097);
        String message = formatMessageText(null, entry, new Object[] { name });
        logErrorDetails(null, null, entry, message);
        return new com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException(null, message, entry.sqlState, entry.code);
    }

    /**
     * Construct an error for an invalid URI syntax
     *
     * @param cause URI syntax exception
     * @return A Cloud protocol error
     */
    public static PhoenixException uriSyntaxError(URISyntaxException cause) {
        // An index of -1 means the URI exception has no error position. That case uses 9941; a
        // known position uses 9942, and both pass the input and the index as parameters.
        return buildError(null, cause,
                          (cause.getIndex() == -1) ? ERROR_CODE_9941 : ERROR_CODE_9942,
                          cause.getInput(), cause.getIndex());
    }

    /**
     * Construct an error for an malformed URL
     *
     * @param cause Malformed URL
     * @return A Cloud protocol error
     */
    public static PhoenixException malformedUrlError(MalformedURLException cause, Object uri) {
        // The uri argument must be non-null because toString is called on it.
        return buildError(null, cause, ERROR_CODE_9941, uri.toString());
    }

    /**
     * Construct an error for I/O error, logging it as needed.
     *
     * @param cause I/O exception
     * @return A Cloud protocol error
     */
    public static PhoenixException ioError(IOException cause) {
        return createLoggedError(null, cause, ERROR_CODE_9900);
    }

    /**
     * Construct an error for I/O error, logging it as needed.
     *
     * @param cause      I/O exception
     * @param objectName Name of an object affected by the error
     * @return A Cloud protocol error
     */
    public static PhoenixException ioErrorForHost(IOException cause, String objectName) {
        return buildError(null, cause, ERROR_CODE_9900, objectName);
    }

    /**
     * Log the error, but do not return an exception.
     *
     * @param context PhoenixContext, or <code>null</code> if the error occurs before we allocate one
     * @param cause   Exception that caused the error. This might be <code>null</code>
     * @param code    Error code
     * @param args    Message parameters; <code>null</code> if no parameters to supply
     */
    public static void logError(AsyncLogBuilder context, Exception cause, int code, Object... args) {
        ErrorEntry entry = lookupMessage(code);
        String message = formatMessageText(cause, entry, args);
        logErrorDetails(context, cause, entry, message);
    }

    /**
     * Construct a shell error wrapper around an exception cause, possibly adding
     * a message.
     *
     * @param cause      Cause of the error
     * @param message    Message to attach to exception, if non-null
     * @return A Cloud SystemError
     */
    public PhoenixException errorWithMessage(Exception cause, String message) {
        return createError(cause, ERROR_CODE_9904, message);
    }

    /**
     * Construct an error that wraps a remote error, tracing the reply if present.
     *
     * @param code     Error code for the remote error
     * @param reply    Reply object containing the error
     * @param args     Message parameters
     * @return A Cloud {@link PhoenixException}.
     */
    public PhoenixException createErrorAndLog(int code, ApiResponse reply, Object... args) {
        // The reply is traced only when a reply exists and CONFIG is enabled. The error itself is
        // built in every case.
        if (reply != null && logBuilder.isEnabledFor(Level.CONFIG)) {
            logBuilder.newEntry();
            logBuilder.withField("error", code);
            logBuilder.withPair("state", lookupMessage(code).sqlState);
            reply.logResponse(logBuilder, logBuilder.isConfigEnabled());
            logBuilder.log(Level.CONFIG, formatMessage(code, args));
        }
        return buildError(logBuilder, null, code, args);
    }

    /**
     * Construct an error for a socket I/O error, interpreting the error and logging
     * it as needed.
     *
     * @param cause      Socket I/O exception
     * @param objectName Name of an object affected by the error
     * @param message    Optional message to trace; the cause message is used if <code>null</code>
     * @param browse     Flag: This operation is a browse (non-destructive read)
     * @return A Cloud protocol error
     */
    public PhoenixException socketError(
                                 IOException cause, String objectName,
                                 String message, boolean browse) {
        // When no message is given, the cause's message is traced instead, and that may be null.
        if (message == null) {
            message = cause.getMessage();
        }

        // Trace the exception
        if (logBuilder.isEnabledFor(Level.CONFIG)) {
            logBuilder.withName(message);
            if (!TextUtils.isEmpty(objectName)) {
                logBuilder.withText(objectName);
            }
            logBuilder.log(Level.CONFIG, "PhoenixError.socketIoException", cause);
        }

        // Convert the error
        PhoenixException error;
        // HttpHostConnectException is a kind of SocketException, so it must be tested before the
        // socket/timeout branch. Otherwise it would map to 9977/9978 instead of 9932.
        if (cause instanceof HttpHostConnectException) {
            // Server is too busy or does not exist
            error = createLoggedError(null, cause, ERROR_CODE_9932);
        } else if (cause instanceof SocketTimeoutException ||
                  cause instanceof ConnectTimeoutException ||
                  cause instanceof SocketException) {
            // Server is too busy or does not exist
            if (browse) {
                error = buildError(null /* use default logger */, cause,
                           ERROR_CODE_9977, objectName);
            } else {
                error = buildError(null /* use default logger */, cause,
                           ERROR_CODE_9978, objectName);
            }
        } else if (cause instanceof UnknownHostException) {
            // Server does not exist
            error = buildError(null /* use default logger */, cause,
                       ERROR_CODE_9918, objectName);
        } else {
            // Any other I/O error
            error = buildError(null /* use default logger */, cause,
                       ERROR_CODE_9900, objectName);
        }
        return error;
    }

    /**
     * Construct an error that wraps a remote error.
     *
     * @param cause   Original runtime error
     * @return A Cloud {@link PhoenixException}.
     */
    public PhoenixException wrappedError(Exception cause) {
        return createError(cause, ERROR_CODE_9905);
    }

    /**
     * Construct an error for an HTTP response
     *
     * @param request    HttpRequestBase for the error HTTP request
     * @param statusLine HTTP response status
     * @param body       Message body (usually XML, but might not be)
     * @return A Cloud protocol error
     */
    public PhoenixException httpError(HttpRequestBase request, StatusLine statusLine, String body) {
        // The parameters go in this order: status code, reason phrase, method, ASCII URI, body.
        // The message template's markers must follow the same order.
        PhoenixException cause = createErrorByCodeWithArgs(ERROR_CODE_9905,
                                   statusLine.getStatusCode(), statusLine.getReasonPhrase(),
                                   request.getMethod(), request.getURI().toASCIIString(),
                                   body);
        // Trace the error message
        if (logBuilder.isEnabledFor(Level.CONFIG)) {
            logBuilder.newEntry();
            logBuilder.withPair("method", request.getMethod());
            logBuilder.withPair("uri", request.getURI().toASCIIString());
            logBuilder.withField("status", statusLine.getStatusCode());
            logBuilder.withPair("reason", statusLine.getReasonPhrase());
            // Supply a body only if there is one
            if (!TextUtils.isEmpty(body)) {
                logBuilder.withPair("message", body);
            }
            logBuilder.log(Level.CONFIG, "PhoenixError.restHttpError");
        }
        return cause;
    }

    /**
     * Create a field syntax error.
     *
     * @param context     RequestContext trace the problem
     * @param fieldSchema Schema of the field that has the bad value
     * @param cause       Cause of the error, if non-<code>null</code>
     * @param field       Value of the field that has the bad value
     */
    public static PhoenixException fieldSyntaxError(
                                RequestContext context,
                                TypedColumn fieldSchema,
                                Exception cause, String field) {
        // Determine the error code
        int code;
        String message = null;
        // The code depends on the JDBC type: numeric types give 9906, date and time types give
        // 9901, and boolean and every other type give 9903.
        switch (fieldSchema.getTypeInfo().getDataType().getJdbcType()) {
        // Syntax error if the type is numeric but the value is not a number
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.DECIMAL:
        case Types.NUMERIC:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
            code = PhoenixError.ERROR_CODE_9906;
            break;

        // Syntax error if the type is DATETIME but the date does not have the correct syntax
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            code = PhoenixError.ERROR_CODE_9901;
            break;

        // Syntax error if the type is boolean but the value is not TRUE or FALSE
        case Types.BOOLEAN:
            code = PhoenixError.ERROR_CODE_9903;
            // Fill in the message that tells the user what was expected
            if (fieldSchema.getTypeInfo() instanceof com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ColumnSpec) {
                com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ColumnSpec columnSpec = (com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ColumnSpec)fieldSchema.getTypeInfo();
                message = "Saw \"" + field + "\", expected \"" +
                          columnSpec.getProtocolPrefix() + "\" or \"" +
                          columnSpec.getProtocolSuffix() + '"';
            } else {
                message = "Saw \"" + field + "\", expected \"true\" or \"false\"";
            }
            break;

        // Unknown type - "invalid syntax"
        default:
            code = PhoenixError.ERROR_CODE_9903;
            break;
        }

        // Trace the error message
        context.rowTracer.newEntry();
        context.rowTracer.withPair("field", fieldSchema.getPath());
        context.rowTracer.withPair("type", fieldSchema.getNativeType());
        // The trace entry collects field, type, value, message and exception pairs. Its string
        // form is then passed as the single message parameter.
        if (field != null) {
            context.rowTracer.withPair("value", field);
        }
        if (message != null) {
            context.rowTracer.withPair("message", message);
        }
        if (cause != null) {
            context.rowTracer.withPair("exception", cause.getMessage());
        }

        // Construct the error
        PhoenixException error = buildError(context.rowTracer, cause, code, context.rowTracer.toString());

        // This trace comes after the error message creation for user-friendly error display
        if (context.rowTracer.isEnabledFor(Level.CONFIG)) {
            // After logging, or with CONFIG off, the entry is finished or reset. This stops the
            // accumulated pairs leaking into the next trace entry.
            context.rowTracer.log(Level.CONFIG, "PhoenixError.fieldSyntaxError");
        } else {
            context.rowTracer.newEntry();
        }
        return error;
    }

    /**
     * Construct an error for a value that is outside of the range supported by the data type.
     *
     * @param value Value out of range
     * @return A runtime exception.
     */
    public PhoenixException valueOutOfRange(String value) {
        int code = ERROR_CODE_9916;
        if (logBuilder.isEnabledFor(Level.CONFIG)) {
            logBuilder.withName(value);
            logBuilder.log(Level.CONFIG, "PhoenixError.valueOutOfRange");
        }

        // Create the error using the string representation of the invalid or out-of-range value
        return SqlErrors.create(value, lookupMessage(code).sqlState, code);
    }

    /**
     * Construct an error for a value or range of values that are invalid.
     *
     * @param value  Value that is out of range
     * @param range  Range of valid values
     * @return A runtime exception.
     */
    public PhoenixException rangeError(Object value, Object range) {
        // For example, rangeError(12, "0..10") produces "Value 12 is beyond range 0..10".
        return valueOutOfRange("Value " + String.valueOf(value) +
                               " is beyond range " + String.valueOf(range));
    }

    /**
     * Create an error for an invalid server object specification
     *
     * @param object      Object that was specified by the user
     * @param types       Objects that should have been specified instead
     * @return RunTimeException, to indicate that this method will throw
     */
    public PhoenixException invalidTypeError(MetaObject object, com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField... types) {
        // Construct a message based on the appearance
        StringBuilder expected = new StringBuilder();
        for (com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField type : types) {
            if (expected.length() > 0) {
                expected.append(" or ");
            }
            // Each name gets a leading space, so two types A and B produce " A or  B".
            expected.append(" ").append(type.getName());
        }
        // The method always throws, and the declared return type only lets callers write "throw
        // invalidTypeError(...)".
        throw createErrorByCodeWithArgs(ERROR_CODE_9902,
                                        object.getPackage().getName(),
                                        object.getName(),
                                        expected.toString());
    }

    /**
     * Create an error for an invalid path or other string specification. This specification
     * has to be one of a set of supplied alternatives. Some paths might end with a wildcard,
     * so we have to try to match that too.
     *
     * @param object        Object where the invalid item was specified
     * @param expectedItems Items that we expected to see, and whose combinations would be OK
     * @return RunTimeException, to indicate that this method will throw
     */
    public PhoenixException invalidSyntaxError(TableMetadata object, com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ExpressionSpec[] expectedItems) {
        // Construct a message based on the appearance
        StringBuilder expected = new StringBuilder();
        List<String> alternatives = new ArrayList<String>();
        for (com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ExpressionSpec pathSpec: expectedItems) {
            // Each pattern is expected to contain at least one "{name}" placeholder. For example,
            // "/db/{x}/{y}" looks up x and y and yields "X, Y" from their column names.
            int begin = pathSpec.getPath().indexOf('{');
            int end = pathSpec.getPath().indexOf('}');
            do {
                com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata colSpec = findItem(object,
                        pathSpec.getPath().substring(begin + 1, end));
                // If any placeholder has no matching column, the whole alternative is dropped and
                // does not appear in the message.
                if (colSpec == null) {
                    expected.setLength(0);
                    break;
                }
                expected.append(colSpec.getName());
                begin = pathSpec.getPath().indexOf('{', end);
                end = pathSpec.getPath().indexOf('}', begin);
                // The loop stops once no further '{' exists after the last '}' that was processed.
                if (begin == -1) {
                    break;
                }
                expected.append(", ");
            } while (true);
            if (expected.length() > 0) {
                alternatives.add(expected.toString());
            }
            expected.setLength(0);
        }
        // The alternatives are joined as "(A, B) or (C)". If no alternative matched, the expected
        // text is empty.
        for (String pathSpec : alternatives) {
            if (expected.length() > 0) {
                expected.append(" or ");
            }
            expected.append('(').append(pathSpec).append(')');
        }
        throw createErrorByCodeWithArgs(ERROR_CODE_9902,
                                        object.getDatabase().getName(),
                                        object.getName(),
                                        expected.toString());
    }

    /**
     * Find an item in a table by path
     * @param table    Table to search
     * @param spec     Name to find
     * @return Column metadata of the item found, or null
     */
    private ColumnMetadata findItem(TableMetadata table, String spec) {
        // If the specification ends with /*, try the shorter specification
        String altSpec;
        if (spec.endsWith("/*")) {
            altSpec = spec.substring(0, spec.length() - 2);
        } else {
            altSpec = spec + "/*";
        }

        // Search for the item, or for the item with the wildcard format
        for (ColumnMetadata column : table.getAllColumns()) {
            // Each column's format is assumed to be non-null, because equals is called on it.
            String format = column.getMetadata().toPlainString();
            if (format.equals(spec) || format.equals(altSpec)) {
                return column;
            }
        }
        return null;
    }
    /**
     * Get the message entry for an error code
     *
     * @param code Error code
     * @return Error entry; a general error entry if there is no entry for the code
     */
    static ErrorEntry lookupMessage(int code) {
        // This lazy load covers static callers that run before any PhoenixError has been
        // constructed.
        if (messagesByCode.isEmpty()) {
            loadBundles(null);
        }
        ErrorEntry entry = messagesByCode.get(code);
        // An unknown code falls back to HY000 with the template "$$", so the message becomes just
        // the first parameter.
        if (entry == null) {
            entry = new ErrorEntry(code,
                                   SQL_STATE_GENERAL_ERROR,
                                   "$$");
        }
        return entry;
    }

    /**
     * Get the SQL state for an error code
     *
     * @param code Error code
     * @return SQL state of the error
     */
    protected String getSqlState(int code) {
        ErrorEntry entry = lookupMessage(code);
        return entry.sqlState;
    }

    public static AsyncLogBuilder defaultContext() {
        Connection2 connection = Connection2.current();
        // With no current connection this returns null, and callers then skip logging.
        return (connection == null) ? null : connection.getLogContext();
    }

    /**
     * Fill in a message
     *
     * @param code  Error code
     * @param args  Message positional parameters
     */
    public static String formatMessage(int code, Object... args) {
        return formatMessageText(null, lookupMessage(code), args);
    }

    /**
     * Fill in a message
     *
     * @param cause Optional exception that caused the error
     * @param entry Cloud error information
     * @param args  Text parameters; <code>null</code> if none
     */
    static String formatMessageText(Exception cause, ErrorEntry entry, Object... args) {
        String result, param;

        // If there are no parameters, use the cause message as a parameter.
        // If the message is left unchanged by the parameters, we will append them
        Throwable localCause = cause;
        result = entry.messageTemplate;
        // When there are no parameters, the cause's message becomes the only parameter. The cause
        // chain is then listed starting one level down, so that message does not appear twice.
        if (cause != null && (args == null || args.length == 0)) {
            args = new String[] { cause.getMessage() };
            localCause = cause.getCause();
        }

        if (args != null) {
            // If there are $$ markers, replace them with text
            int a = 0;
            boolean replaced = false;
            int x = result.indexOf("$$");
            // Markers are filled in order, so "File $$ at $$" with ("a", "b") becomes "File a at
            // b". Parameters left over after the markers run out are not inserted here.
            while (x > -1 && a < args.length) {
                replaced = true;
                // A null parameter is inserted as an empty string, and other parameters are
                // trimmed.
                param = (args[a] == null) ? "" : args[a].toString().trim();
                result = result.substring(0, x) + param + result.substring(x + 2);
                // The search resumes near the end of the inserted text rather than from the start
                // of the result.
                x = result.indexOf("$$", x + (param.length() - 2));
                a++;
            }

            // A template with no "$$" marker is treated as a String.format pattern. Its %
            // specifiers then consume the parameters.
            if (!replaced) {
                // Fill in the format string with the parameters
                result = String.format(result, args);
            }

            // Append other parameters
            if (result.equals(entry.messageTemplate)) {
                for (int i = 0; i < args.length; i++) {
                    param = (args[i] == null) ? null : args[i].toString().trim();
                    if (!TextUtils.isEmpty(param)) {
                        result = result.trim() + ' ' + param;
                    }
                }
            }
        }

        // Append the class names and error messages of exception causes
        // We do this even if there is no cause message, so link failures
        // have a class name at least.
        while (localCause != null) {
            result = result.concat("\nCaused by: " + localCause.getClass().getName());
            if (localCause.getMessage() != null && !localCause.getMessage().isEmpty()) {
                result = result.concat(": " + localCause.getMessage());
            }
            localCause = localCause.getCause();
        }
        return result.trim();
    }

    /**
     * Code common to all ways in which we log an error
     *
     * @param context PhoenixContext, or <code>null</code> if the error occurs before we allocate one or we do not have a current context
     * @param cause   Error that we encountered
     * @param entry   Cloud error information
     * @param message Error message text
     */
    private static void logErrorDetails(AsyncLogBuilder context, Exception cause, ErrorEntry entry, String message) {
        // A null context falls back to the current connection's context. If that is null as well,
        // nothing is logged.
        if (context == null) {
            context = defaultContext();
        }

        // Trace the exception
        if (context != null && context.isEnabledFor(Level.CONFIG)) {
            context.newEntry();
            context.withField("code", entry.code);
            context.withPair("sqlState", entry.sqlState);
            if (cause != null) {
                context.withPair("exception", cause.getMessage());
                // At FINE, each stack frame is added as its own pair, keyed by its index from "0"
                // upward.
                if (context.isEnabledFor(Level.FINE)) {
                    StackTraceElement[] trace = cause.getStackTrace();
                    for (int i = 0; i < trace.length; i++) {
                        context.withPair(Integer.toString(i), trace[i].toString());
                    }
                }
            }
            context.log(Level.CONFIG, message);
        }
    }

    /**
     * Entry from the message table
     */
    static class ErrorEntry {
        private final int code;
        private final String sqlState;
        private final String messageTemplate;

        /**
         * Parse an error message template
         * @param code     Error code
         * @param template Error template, from the bundle
         */
        ErrorEntry(int code, String template) {
            this.code = code;
            // "08001 Missing value" splits into state "08001" and template "Missing value". The
            // constructor relies on the format check made in loadBundle.
            sqlState = template.substring(0, 5);
            messageTemplate = template.substring(6).trim();  // strip the SQL state and following whitespace
        }

        /**
         * Construct a message template using the supplied parameters
         * @param code     Error code
         * @param sqlState SQL State
         * @param messageTemplate Message template
         */
        ErrorEntry(int code, String sqlState, String messageTemplate) {
            this.code = code;
            this.sqlState = sqlState;
            this.messageTemplate = messageTemplate;
        }
    }
}
