package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * The name of the character repertoire of a character set.
 */
public final class IndexSpec
{
    public final String name;

    public IndexSpec(String name) {
        this.name = name;
    }
}
