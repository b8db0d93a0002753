package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * A named value a statement binds to its scans, such as the distance and vector of a nearest
 * neighbour search.
 */
public class Attribute
{
    public final String name;
    public final Object value;

    /**
     * Both fields are final, but the value object is held as given, not copied.
     */
    public Attribute(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
