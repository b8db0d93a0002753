/*
 * Exposes a temporal value's nanoseconds, precision and literal text.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

public interface Temporal {
    int getNanos();
    int getPrecision();
    String getLiteral();
}
