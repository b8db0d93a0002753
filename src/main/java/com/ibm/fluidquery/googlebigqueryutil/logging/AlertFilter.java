/*
 * Decides whether a SQLException should raise a just-in-time logging alert. The constructor reads
 * three lists from the connection properties: message fragments, vendor error codes and SQLSTATE
 * values. It rejects any SQLSTATE entry that is not 2 or 5 characters long, and then requires at
 * least one of the lists to be non-empty. matchesAlert tests an exception against the lists in a
 * fixed order and returns true on the first hit.
 */
package com.ibm.fluidquery.googlebigqueryutil.logging;

import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;

public class AlertFilter {

    public static final String ALERT_REQUIRED_MESSAGE = "At least one of the connection string options DDTDBG.JITALERTEXCEPTMSGS, DDTDBG.JITALERTERRORCODES, or DDTDBG.JITALERTSQLSTATES must be specified when enabling JIT logging.";

    private final String[] exceptionMessages;
    private final Set<Integer> errorCodes;
    private final String[] sqlStates;

    AlertFilter(Properties propertyList) {
        exceptionMessages = JitLogConfig.readStringArray(propertyList, JitLogConfig.ALERT_EXCEPTION_MESSAGES_PROPERTY);
        errorCodes = JitLogConfig.readIntSet(propertyList, JitLogConfig.ALERT_ERROR_CODES_PROPERTY, "");
        sqlStates = JitLogConfig.readStringArray(propertyList, JitLogConfig.ALERT_SQL_STATES_PROPERTY);
        // Runs before the empty check, so a malformed SQL state is reported even when no other
        // alert option is set; the exception text carries the raw property value.
        validateSqlStates(propertyList);

        boolean alertProperty = !(errorCodes.isEmpty()
                && (sqlStates.length <= 0)
                && (exceptionMessages.length <= 0));

        if (!alertProperty) {
            throw new InvalidParameterException(ALERT_REQUIRED_MESSAGE);
        }
    }

    public boolean matchesAlert(SQLException ex) {
        // The error code is tested first and is boxed for the set lookup; a hit skips the string
        // comparisons.
        boolean match = errorCodes.contains(ex.getErrorCode());
        if (match) {
            return true;
        }

        if (sqlStates.length > 0) {
            String state = ex.getSQLState();
            if (null != state) {
                // Prefix match on the uppercased state: a two-character entry such as 08 matches a
                // whole class like 08001, while a five-character entry matches only that exact
                // state.
                state = state.toUpperCase();
                for (String ss : sqlStates) {
                    match = state.startsWith(ss);
                    if (match) {
                        return true;
                    }
                }
            }
        }

        if (exceptionMessages.length > 0) {
            String msg = ex.getMessage();
            if (null != msg) {
                // Substring match on the uppercased message; a null message or null state skips
                // that test instead of failing.
                msg = msg.toUpperCase();
                for (String em : exceptionMessages) {
                    match = msg.contains(em);
                    if (match) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    void validateSqlStates(Properties propertyList) {
        for (String s : sqlStates) {
            int stateLen = s.length();
            if ((stateLen != 2) && (stateLen != 5)) {
                StringBuilder sb = new StringBuilder(JitLogConfig.ALERT_SQL_STATES_PROPERTY).append('=').append(propertyList.getProperty(JitLogConfig.ALERT_SQL_STATES_PROPERTY));
                throw new InvalidParameterException(sb.toString());
            }
        }
    }

}
