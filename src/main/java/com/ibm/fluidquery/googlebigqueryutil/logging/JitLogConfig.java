/*
 * Reads JIT trace-log settings from a Properties list and builds JitLog instances from them. The
 * parsing helpers each look up one key and fall back to a default when it is absent. When a value
 * cannot be parsed, they throw an InvalidParameterException whose message is the key and raw
 * value. createLog builds a real log only when the enable key is true, and it checks the sizes
 * before building. It registers each real log in a shared concurrent map under its logger name and
 * writes that name back into the properties, so removeLog can later unregister it.
 */
package com.ibm.fluidquery.googlebigqueryutil.logging;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

public class JitLogConfig {

    public static final String ENABLE_PROPERTY = "DDTDBG.JITENABLE";
    public static final String LOGGER_PROPERTY = "JIT_LOGGER";
    public static final String TRACE_FILE_PROPERTY = "DDTDBG.JITTRACEFILE";
    public static final String DEFAULT_TRACE_FILE = "DDTekJitDump";
    public static final String MAX_ELEMENTS_PROPERTY = "DDTDBG.JITMAXELEMENTS";
    public static final int DEFAULT_MAX_ELEMENTS = 1024;
    public static final String MAX_BYTES_PROPERTY = "DDTDBG.JITMAXBYTES";
    public static final int DEFAULT_MAX_BYTES = 1048576;
    public static final String BYTES_PER_LINE_PROPERTY = "DDTDBG.JITBYTESPERLINE";
    public static final int DEFAULT_BYTES_PER_LINE = 16;
    public static final String LOG_LEVEL_PROPERTY = "DDTDBG.JITLOGLEVEL";
    public static final String DEFAULT_LOG_LEVEL = "CONFIG";
    public static final String ALERT_EXCEPTION_MESSAGES_PROPERTY = "DDTDBG.JITALERTEXCEPTMSGS";
    public static final String ALERT_ERROR_CODES_PROPERTY = "DDTDBG.JITALERTERRORCODES";
    public static final String ALERT_SQL_STATES_PROPERTY = "DDTDBG.JITALERTSQLSTATES";
    public static final String EBCDIC_PROPERTY = "DDTDBG.JITEBCDIC";
    public static final boolean DEFAULT_EBCDIC = false;

    /**
     * Returned for empty or absent lists; every caller gets this same zero-length instance.
     */
    public static final String[] EMPTY_ARRAY = new String[0];

    /**
     * Only static members, so no instances are needed.
     */
    private JitLogConfig() {
    }

    /**
     * Uses get rather than getProperty, so the defaults chain is not consulted; an absent key
     * gives false, and any stored object whose toString is "true" in any case gives true.
     */
    public static boolean readFlag(Properties propertyList, String propertyName) {
        Object propertyValue = propertyList.get(propertyName);
        return (propertyValue != null)
                && propertyValue.toString().equalsIgnoreCase("true");

    }

    public static boolean readBoolean(Properties propertyList, String propertyName, boolean defaultValue) {
        String propertyValue = propertyList.getProperty(propertyName);
        if (null != propertyValue) {
            // parseBoolean yields false for anything but "true" ignoring case, so "yes" or "1"
            // give false rather than the default.
            return Boolean.parseBoolean(propertyValue);
        } else {
            return defaultValue;
        }
    }

    public static int readInt(Properties propertyList, String propertyName, int defaultValue) {
        String propertyValue = propertyList.getProperty(propertyName);
        if (null != propertyValue) {
            try {
                return Integer.parseInt(propertyValue);
            } catch (Exception ex) {
                StringBuilder errMsg = new StringBuilder(propertyName);
                errMsg.append('=').append(propertyValue);
                throw new InvalidParameterException(errMsg.toString());
            }
        } else {
            return defaultValue;
        }
    }

    public static Level readLevel(Properties propertyList, String propertyName, String defaultValue) {
        String propertyValue = propertyList.getProperty(propertyName);

        // The default also goes through Level.parse, which accepts names like "FINE" or numbers
        // like "500".
        if (null == propertyValue) {
            propertyValue = defaultValue;
        }

        try {
            return Level.parse(propertyValue);
        } catch (Exception ex) {
            StringBuilder errMsg = new StringBuilder(propertyName);
            errMsg.append('=').append(propertyValue);
            throw new InvalidParameterException(errMsg.toString());
        }
    }

    /**
     * splitList upper-cases the items and the set collapses duplicates, so "(a;A)" gives {"A"}.
     */
    public static Set<String> readStringSet(Properties propertyList, String propertyName, String defaultValue) {
        String propertyValue = propertyList.getProperty(propertyName);

        if (null == propertyValue) {
            propertyValue = defaultValue;
        }

        try {
            String[] list = splitList(propertyValue);
            return new HashSet<>(Arrays.asList(list));
        } catch (Exception ex) {
            StringBuilder errMsg = new StringBuilder(propertyName);
            errMsg.append('=').append(propertyValue);
            throw new InvalidParameterException(errMsg.toString());
        }
    }

    /**
     * For example "(1;2;2)" gives {1, 2}, while "()" splits to one empty string that parseInt
     * rejects, so it throws.
     */
    public static Set<Integer> readIntSet(Properties propertyList, String propertyName, String defaultValue) {

        String propertyValue = propertyList.getProperty(propertyName);

        if (null == propertyValue) {
            propertyValue = defaultValue;
        }

        try {
            String[] list = splitList(propertyValue);
            Set<Integer> iList = new HashSet<>();
            for (String s : list) {
                iList.add(Integer.parseInt(s));
            }

            return iList;
        } catch (Exception ex) {
            StringBuilder errMsg = new StringBuilder(propertyName);
            errMsg.append('=').append(propertyValue);
            throw new InvalidParameterException(errMsg.toString());
        }
    }

    /**
     * An empty string gives no items, "(a;b)" gives ["A","B"], and "a;b" without parentheses stays
     * one item "A;B". String.split drops trailing empty items, so "(a;)" gives ["A"]. A null
     * argument throws NullPointerException.
     */
    public static String[] splitList(String list) {
        if (list.length() == 0) {
            return EMPTY_ARRAY;
        }

        String masterList = list.toUpperCase();
        if ((masterList.charAt(0) == '(')
                && (masterList.charAt(masterList.length() - 1) == ')')) {
            String unparanList = masterList.substring(1, masterList.length() - 1);
            return unparanList.split(";");
        }

        return new String[]{masterList};
    }

    public static String[] readStringArray(Properties propertyList, String propertyName) {
        String propertyValue = propertyList.getProperty(propertyName);
        if (null == propertyValue) {
            return EMPTY_ARRAY;
        }

        return splitList(propertyValue);
    }

    /**
     * Zero and negatives are rejected even when they come from the default. For example "0" yields
     * "KEY=0, specified value must be greater than zero."
     */
    public static int readPositiveInt(Properties propertyList, String propertyName, int defaultValue) {
        int result = readInt(propertyList, propertyName, defaultValue);
        if (result < 1) {
            throw new InvalidParameterException(describeNonPositive(propertyName, result));
        }

        return result;
    }

    public static String describeNonPositive(String propertyName, int propertyValue) {
        StringBuilder message = new StringBuilder();
        message.append(propertyName)
                .append('=').append(propertyValue)
                .append(", specified value must be greater than zero.");
        return message.toString();
    }

    /**
     * Build a JIT log on demand.
     *
     * @param propertyList The properties which configure the log.
     * @return A new JIT log, or a no-op one if logging is disabled.
     */
    public static JitLog createLog(Properties propertyList) {

        // When the log is disabled, the level key is never read, so a bad level throws only while
        // logging is enabled.
        boolean enabled = JitLogConfig.readBoolean(propertyList,
                JitLogConfig.ENABLE_PROPERTY, false);
        Level logLevel = enabled
                ? JitLogConfig.readLevel(propertyList, JitLogConfig.LOG_LEVEL_PROPERTY,
                        JitLogConfig.DEFAULT_LOG_LEVEL)
                : Level.OFF;

        JitLog log = null;
        // An enabled list whose level property is "OFF" also ends in the no-op branch.
        if (Level.OFF != logLevel) {
            // The AlertFilter and the size reads can all throw, and they run before any log is
            // built or registered.
            AlertFilter alertFilter = new AlertFilter(propertyList);
            int maxElements = JitLogConfig.readPositiveInt(propertyList, JitLogConfig.MAX_ELEMENTS_PROPERTY, JitLogConfig.DEFAULT_MAX_ELEMENTS);
            int maxBytes = JitLogConfig.readPositiveInt(propertyList, JitLogConfig.MAX_BYTES_PROPERTY, JitLogConfig.DEFAULT_MAX_BYTES);
            int bytesPerLine = JitLogConfig.readPositiveInt(propertyList, JitLogConfig.BYTES_PER_LINE_PROPERTY, JitLogConfig.DEFAULT_BYTES_PER_LINE);
            String fileName = propertyList.getProperty(JitLogConfig.TRACE_FILE_PROPERTY, JitLogConfig.DEFAULT_TRACE_FILE);

            log = new JitLog(maxElements, maxBytes, alertFilter, fileName);
            // The line width from the properties replaces whatever the buffer started with.
            log.getBuffer().setBytesPerLine(bytesPerLine);
            log.getLogger().setLevel(logLevel);
            // The EBCDIC key, default false, is what feeds setShowAscii.
            log.getBuffer().formatter.setShowAscii(readBoolean(propertyList, JitLogConfig.EBCDIC_PROPERTY, JitLogConfig.DEFAULT_EBCDIC));
            String loggerID = log.getLogger().getName();
            // The logger name is the map key, so a later log with the same name replaces this
            // entry.
            activeLogs.put(loggerID, log);
            // This writes into the caller's Properties, which hands the identifier back for a
            // later removeLog call.
            propertyList.put(JitLogConfig.LOGGER_PROPERTY, loggerID);
        } else {
            // The no-op log is never registered and no identifier is written back, so removeLog
            // cannot find it.
            log = new JitLog(0, 0, null, null);
        }

        return log;
    }

    /**
     * Remove the log from the index and return it.
     *
     * @param loggerIdentifier The identifier of the log to get.
     * @return JitLog identified by this value, or null.
     */
    public static JitLog removeLog(String loggerIdentifier){
        // ConcurrentHashMap.remove throws NullPointerException on a null key, so null is answered
        // directly.
        if(loggerIdentifier == null){
            return null;
        }
       
        return activeLogs.remove(loggerIdentifier);
    }
    
    /**
     * Shared by all callers across threads; an entry stays until removeLog takes it out.
     */
    private static ConcurrentMap<String, JitLog> activeLogs = new ConcurrentHashMap<>();
}
