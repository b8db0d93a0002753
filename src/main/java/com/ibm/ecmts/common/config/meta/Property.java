/*
 * Common type for property keys, exposing only the key's name.
 */
package com.ibm.ecmts.common.config.meta;

public interface Property {

    public abstract String name();
}
