package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.SqlErrors;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;

import java.io.IOException;
import java.util.logging.Level;

public class ZephyrErrors extends PhoenixError {
    /**
     * Placeholder revision marker. This class never reads it.
     */
    static private String footprint = "$Revision$";

    public ZephyrErrors(String connectionName, AsyncLogBuilder logger) {
        super(connectionName, logger);
    }

    public PhoenixException wrapIoError(IOException e, String baseUrl, String uriPath, boolean isWrite) {
        return super.socketError(e, baseUrl, uriPath, isWrite);
    }

    public PhoenixException limitExceededError(final String tag, final Object used, final Object limit) {
        final int reason = 9911;
        // Fills the tag's {actual} and {limit} placeholders. For example, "used {actual} of
        // {limit}" with 12 and 10 gives "used 12 of 10". A null used or limit throws a
        // NullPointerException.
        final String errortext = tag.replace("{actual}", used.toString()).replace("{limit}", limit.toString());
        if (logger.isEnabledFor(Level.CONFIG)) {
            logger.withName(errortext).log(Level.CONFIG, "ZephyrError.zephyrLimitExceeded");
        }
        return SqlErrors.createSqlError(errortext, getMessage(reason), reason);
    }

    public PhoenixException loginFailedError(final int status, final String errortext) {
        final int reason = 9919;
        String sqlstate;
        // Authentication-type statuses (400, 401, 403, 406 and 407) map to SQLSTATE 28000, and
        // timeouts (408 and 504) map to HYT01. Anything else, including 5xx other than 504, falls
        // back to HY000.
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
        if (logger.isEnabledFor(Level.CONFIG)) {
            logger.newEntry().withPair(Integer.toString(status), errortext).log(Level.CONFIG, "ZephyrError.loginFailed");
        }
        // Unlike the other builders here, this passes a literal SQLSTATE rather than
        // getMessage(reason) as the second argument.
        return SqlErrors.createSqlError(errortext, sqlstate, reason);
    }

    public PhoenixException noSuchTableError(String tablename) {
        final int reason = 9910;
        if (logger.isEnabledFor(Level.CONFIG)) {
            logger.withName(tablename).log(Level.CONFIG, "ZephyrError.zephyrNoSuchTableError");
        }
        return SqlErrors.createSqlError("There is no table named \"" + tablename + "\"", getMessage(reason), reason);
    }

    public PhoenixException optionError(final boolean isConfiguration, final String prefix, final String details) {
        final int errorcode = 9912;
        final String text = (isConfiguration ? "Error in configuration option " : "Error in session option ") + prefix + ": " + details;
        if (logger.isEnabledFor(Level.CONFIG)) {
            logger.withName(text).log(Level.CONFIG, "ZephyrError.zephyrOptionError");
        }
        return SqlErrors.createSqlError(text, getMessage(errorcode), errorcode);
    }

    public PhoenixException quotaError(final String message, final boolean isUser) {
        // The user-level quota uses reason 9914 and any other quota uses 9913, so callers must
        // pass isUser correctly to get the right code.
        final int reason = isUser ? 9914 : 9913;
        if (logger.isEnabledFor(Level.CONFIG)) {
            logger.withName(message).log(Level.CONFIG, "ZephyrError.zephyrQuotaError");
        }
        return SqlErrors.createSqlError(message, getMessage(reason), reason);
    }

    public PhoenixException readOnlyError(final String tableName) {
        final int reason = 9909;
        if (logger.isEnabledFor(Level.CONFIG)) {
            logger.withName(tableName).log(Level.CONFIG, "ZephyrError.zephyrReadOnlyError");
        }
        return SqlErrors.createSqlError(tableName, getMessage(reason), reason);
    }

    public PhoenixException reloginError(final String host) {
        final int reason = 9915;
        if (logger.isEnabledFor(Level.CONFIG)) {
            logger.withName(host).log(Level.CONFIG, "ZephyrError.zephyrReloginError");
        }
        return SqlErrors.createSqlError(host, getMessage(reason), reason);
    }

    public PhoenixException requiresSslError(final String hostname) {
        final int reason = 9908;
        final String msg = "Connecting to " + hostname + " requires SSL in this configuration";
        if (logger.isEnabledFor(Level.CONFIG)) {
            logger.withName(msg).log(Level.CONFIG, "ZephyrError.zephyrRequiresSSL");
        }
        return SqlErrors.createSqlError(msg, getMessage(reason), reason);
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
        // A caller-supplied explanation wins. The generated text names the column only when
        // explanation is null.
        if (explain == null) {
            explain = "Column \"" + column + "\" requires a value to complete this operation, but no value was supplied.";
        }
        if (logger.isEnabledFor(Level.CONFIG)) {
            logger.withName(explain).log(Level.CONFIG, "ZephyrError.zephyrMissingMandatoryValue");
        }
        return SqlErrors.createSqlError(explain, getMessage(reason), reason);
    }

    public PhoenixException incompatibleColumnsError(final String message) {
        final int reason = 9921;
        if (logger.isEnabledFor(Level.CONFIG)) {
            // This log key has a different prefix from the other ZephyrError keys.
            logger.withName(message).log(Level.CONFIG, "zephyrIncompatibleColumns.incompatibleColumns");
        }
        return SqlErrors.createSqlError(message, getMessage(reason), reason);
    }
}
