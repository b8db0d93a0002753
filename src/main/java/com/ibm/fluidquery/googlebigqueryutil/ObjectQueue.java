package com.ibm.fluidquery.googlebigqueryutil;

/**
 * A first-in first-out queue of objects backed by GrowableArray.
 */
final class ObjectQueue extends GrowableArray {
    private static String  footprint = "Contained By: UtilPort";
    /**
     * Construct a queue as a collection of objects.
     */
    ObjectQueue() {
        super(16);
    }

    /**
     * Pull the oldest element off of the queue.
     */
    Object dequeue() {
        // Removes from the front by shifting the rest down, so each dequeue costs time in
        // proportion to the queue size.
        Object value = elementData[0];
        if (--elementCount > 0) {
            System.arraycopy(elementData, 1, elementData, 0, elementCount);
            elementData[elementCount] = null;
        } else if (elementData.length > 16) {
            elementData = new Object[16];
        } else {
            elementData[0] = null;
        }
        return value;
    }
}
