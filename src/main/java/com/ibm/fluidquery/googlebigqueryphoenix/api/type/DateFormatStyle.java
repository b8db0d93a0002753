/*
 * Names four date formatting styles as plain constants with no behaviour.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

public enum DateFormatStyle {
    ISO,
    EPOCH,
    ODATA2,
    ODATA4
}
