package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;

import java.util.TimeZone;

/**
 * Helpers of the Storage API readers: JSON text by path and the zone that zone-less date-time
 * values are read in.
 */
public final class CoreUtil {

    /**
     * Zone-less DATETIME values are read as UTC.
     */
    public static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getTimeZone("UTC");

    private CoreUtil() {
    }

    /**
     * Text of the node at a '/'-separated path, e.g. "configuration/query/destinationTable/tableId";
     * null when a step is missing.
     */
    public static String getText(JsonNode node, String path) {
        // A null starting node also gives null, since the first step finds it null.
        for (String step : TextUtils.splitChars(path, '/')) {
            if (node == null) {
                // The loop checks for null before each step, so a missing step ends the walk here
                // rather than throwing.
                return null;
            }
            node = node.get(step);
        }
        // A JSON null gives null here, not the text "null" that asText would give for it.
        return node == null || node.isNull() ? null : node.asText();
    }

    public static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }
}
