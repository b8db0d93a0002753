package com.ibm.fluidquery.googlebigqueryutil;

import java.util.Vector;

/**
 * Array of objects that grows as elements are added; the Vector API with its protected
 * elementData and elementCount, which subclasses such as ObjectQueue work on directly.
 */
public class GrowableArray extends Vector<Object> {

    private static String footprint = "$Revision$";

    public GrowableArray() {
        super();
    }

    public GrowableArray(int initialCapacity) {
        super(initialCapacity);
    }
}
