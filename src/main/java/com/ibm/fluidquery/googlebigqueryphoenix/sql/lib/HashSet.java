package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

/**
 * A set of names, such as the aliases already used in a select list.
 */
public class HashSet extends java.util.HashSet<String>
{
    /**
     * Names are compared as Strings, so "A" and "a" are two entries.
     */
    private static final long serialVersionUID = 1L;
}
