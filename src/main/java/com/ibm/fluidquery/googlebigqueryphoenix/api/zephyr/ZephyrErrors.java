/*
 * Builds PhoenixException values for the Zephyr driver's failure cases, each with a fixed reason
 * code, a message text and a second field that comes from getMessage or from an explicit SQLSTATE.
 * Most builders log their text at CONFIG level through the inherited logBuilder before returning.
 * wrapIoError, genericError and wrapException delegate straight to PhoenixError. Callers throw
 * what is returned, as runQuery in BaseZephyrHandler does with noSuchTableError.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.SqlErrors;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;

import java.io.IOException;
import java.util.logging.Level;

public class ZephyrErrors extends PhoenixError {
    static private String footprint = "$Revision$";

    public ZephyrErrors(String connectionName, AsyncLogBuilder logger) {
        super(connectionName, logger);
    }

    public PhoenixException wrapIoError(IOException e, String baseUrl, String uriPath, boolean isWrite) {
        return super.socketError(e, baseUrl, uriPath, isWrite);
    }

    public PhoenixException limitExceededError(final String tag, final Object used, final Object limit) {
        final int reason = 9911;
        // The placeholders are replaced literally: tag "used {actual} of {limit}" with 120 and 100
        // gives "used 120 of 100". Both values must be non-null, because toString is called on
        // each.
        final String errortext = tag.replace("{actual}", used.toString()).replace("{limit}", limit.toString());
        if (logBuilder.isEnabledFor(Level.CONFIG)) {
            logBuilder.withName(errortext).log(Level.CONFIG, "ZephyrError.zephyrLimitExceeded");
        }
        return SqlErrors.create(errortext, getMessage(reason), reason);
    }

    public PhoenixException loginFailedError(final int status, final String errortext) {
        final int reason = 9919;
        String sqlstate;
        // Uses an explicit SQLSTATE in place of getMessage(reason): statuses 400, 401, 403, 406
        // and 407 give "28000", 408 and 504 give "HYT01", and any other status, such as 500, gives
        // "HY000".
        switch (status) {
            case 401:
            case 403:
            case 406:
                sqlstate = "28000";
                break;
            case 408:
            case 504:
                sqlstate = "HYT01";
                break;
            case 400:
            case 407:
                sqlstate = "28000";
                break;
            default:
                sqlstate = "HY000";
                break;
        }
        if (logBuilder.isEnabledFor(Level.CONFIG)) {
            // The status number becomes the key of the logged pair and the error text becomes its
            // value.
            logBuilder.newEntry().withPair(Integer.toString(status), errortext).log(Level.CONFIG, "ZephyrError.loginFailed");
        }
        return SqlErrors.create(errortext, sqlstate, reason);
    }

    public PhoenixException noSuchTableError(String tablename) {
        final int reason = 9910;
        if (logBuilder.isEnabledFor(Level.CONFIG)) {
            logBuilder.withName(tablename).log(Level.CONFIG, "ZephyrError.zephyrNoSuchTableError");
        }
        // The name is quoted in the text, so orders gives: There is no table named "orders".
        return SqlErrors.create("There is no table named \"" + tablename + "\"", getMessage(reason), reason);
    }

    public PhoenixException optionError(final boolean isConfiguration, final String prefix, final String details) {
        final int errorcode = 9912;
        // Example: a configuration option with prefix timeout and details "not a number" reads
        // "Error in configuration option timeout: not a number".
        final String text = (isConfiguration ? "Error in configuration option " : "Error in session option ") + prefix + ": " + details;
        if (logBuilder.isEnabledFor(Level.CONFIG)) {
            logBuilder.withName(text).log(Level.CONFIG, "ZephyrError.zephyrOptionError");
        }
        return SqlErrors.create(text, getMessage(errorcode), errorcode);
    }

    public PhoenixException quotaError(final String message, final boolean isUser) {
        // User quota errors use 9914, and all others use 9913.
        final int reason = isUser ? 9914 : 9913;
        if (logBuilder.isEnabledFor(Level.CONFIG)) {
            logBuilder.withName(message).log(Level.CONFIG, "ZephyrError.zephyrQuotaError");
        }
        return SqlErrors.create(message, getMessage(reason), reason);
    }

    public PhoenixException readOnlyError(final String tableName) {
        final int reason = 9909;
        if (logBuilder.isEnabledFor(Level.CONFIG)) {
            logBuilder.withName(tableName).log(Level.CONFIG, "ZephyrError.zephyrReadOnlyError");
        }
        // Here, and in reloginError, the bare argument is the whole message text.
        return SqlErrors.create(tableName, getMessage(reason), reason);
    }

    public PhoenixException reloginError(final String host) {
        final int reason = 9915;
        if (logBuilder.isEnabledFor(Level.CONFIG)) {
            logBuilder.withName(host).log(Level.CONFIG, "ZephyrError.zephyrReloginError");
        }
        return SqlErrors.create(host, getMessage(reason), reason);
    }

    public PhoenixException requiresSslError(final String hostname) {
        final int reason = 9908;
        final String msg = "Connecting to " + hostname + " requires SSL in this configuration";
        if (logBuilder.isEnabledFor(Level.CONFIG)) {
            logBuilder.withName(msg).log(Level.CONFIG, "ZephyrError.zephyrRequiresSSL");
        }
        return SqlErrors.create(msg, getMessage(reason), reason);
    }

    public PhoenixException genericError(final String message) {
        return super.errorWithMessage((Exception) null, message);
    }

    public PhoenixException wrapException(final Exception cause) {
        return super.wrappedError(cause);
    }

    public PhoenixException missingMandatoryValueError(final String explanation, final String column) {
        final int reason = 9920;
        String explain = explanation;
        // A null explanation is replaced by a standard message naming the column, so column ID
        // gives Column "ID" requires a value...; a non-null explanation is used as is, even when
        // it is empty.
        if (explain == null) {
            explain = "Column \"" + column + "\" requires a value to complete this operation, but no value was supplied.";
        }
        if (logBuilder.isEnabledFor(Level.CONFIG)) {
            logBuilder.withName(explain).log(Level.CONFIG, "ZephyrError.zephyrMissingMandatoryValue");
        }
        return SqlErrors.create(explain, getMessage(reason), reason);
    }

    public PhoenixException incompatibleColumnsError(final String message) {
        final int reason = 9921;
        if (logBuilder.isEnabledFor(Level.CONFIG)) {
            logBuilder.withName(message).log(Level.CONFIG, "zephyrIncompatibleColumns.incompatibleColumns");
        }
        return SqlErrors.create(message, getMessage(reason), reason);
    }
}
