/*
 * Holds one named option parsed from a key=value spec and gathers comma-separated values for it.
 * When the value part contains "{}", the text before and after it wraps the joined values in
 * toString.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

/**
 * Parameter Specification collects a number of values for a single option from multiple parts
 *
 */
public class ParamSpec {
    private final com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata owner;
    private final String key, prefix, suffix;
    private StringBuilder values;

    public ParamSpec(com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata cc) {
        // The column's spec must be a ZephyrColumn, otherwise the cast throws ClassCastException.
        this(cc, ((ZephyrColumn) cc.getColumnSpec())
                .getParameter());
    }

    public ParamSpec(String spec) {
        this(null, spec);
    }

    private ParamSpec(com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata cc, String spec) {
        this.owner = cc;
        // A spec such as "opt=({})" gives key "opt", prefix "(" and suffix ")". Without "{}", the
        // value part is dropped and no wrapping happens.
        int eq = spec.indexOf('=');
        String value = "";
        if (eq == -1) {
            key = spec;
        } else {
            key = spec.substring(0, eq);
            value = spec.substring(eq + 1);
        }
        int q = value.indexOf("{}");
        if (q > -1) {
            prefix = value.substring(0, q);
            suffix = value.substring(q + 2);
        } else {
            prefix = suffix = null;
        }
        values = null;
    }

    public String getKey() {
        return key;
    }

    public com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata getOwner() {
        return owner;
    }

    public void addValue(String value) {
        // The first call starts an empty builder, and later calls add a comma first, so adding a
        // then b yields "a,b".
        values = (values == null ? new StringBuilder() : values.append(',')).append(value);
    }

    public boolean isEmpty() {
        return values == null;
    }

    /**
     * Call only after a value was added, because with none, values is null and this throws
     * NullPointerException.
     */
    public String getValues() {
        return values.toString();
    }

    @Override
    public String toString() {
        if (values == null) return "";

        StringBuilder out;
        if (prefix == null && suffix == null) {
            out = values;
        } else {
            out = new StringBuilder();
            if (prefix != null) {
                out.append(prefix);
            }
            out.append(values);
            if (suffix != null) {
                out.append(suffix);
            }
        }
        return out.toString();
    }
}
