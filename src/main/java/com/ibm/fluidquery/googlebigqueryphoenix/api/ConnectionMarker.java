package com.ibm.fluidquery.googlebigqueryphoenix.api;

/**
 * Marker interface without members.
 */
public interface ConnectionMarker {
}
