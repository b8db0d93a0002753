/*
 * Immutable pair of a collection's id and name; getID returns the id, while toString gives the
 * name.
 */
package com.ibm.es.nuvo.search;

/**
 * Identity of the collection a searchable serves.
 */
public class CollectionInfoImpl
{
    private final String id;
    private final String name;

    public CollectionInfoImpl(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public String getID()
    {
        return id;
    }

    /**
     * The name, not the id, so printing or logging the object shows the name; either may be null,
     * since nothing is checked.
     */
    @Override
    public String toString()
    {
        return name;
    }
}
