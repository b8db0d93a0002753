package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

/**
 * Iterator over the objects of an ObjectCollection; nextInt and nextLong give the next object as a
 * number.
 */
public interface ObjectIterator {

    boolean hasNext();

    Object next();

    int nextInt();

    long nextLong();

    void remove();

    /** Inserts the object before the next one. */
    void insert(Object next);
}
