/*
 * Produces sliding windows of a fixed number of code points from a stream fed one at a time. A
 * ring of num Buffers holds the open windows: add writes each code point into every open window
 * and returns the oldest once full, get drains leftover partial windows longest first, and reset
 * drops them.
 */
package com.ibm.es.nuvo.tokenizer.annotators.ngram;

class RotatedCharBuffer {
    private static final String copyright = "Northwind Confidential OCO Source Materials \u00a9 Copyright Northwind Labs 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Labs";
    
    static class Buffer {
        private Buffer prev;
        private Buffer next;
        private int location;
        private int[] buf;
        Buffer(int size) {
            buf = new int[size];
        }
        Buffer(int size, Buffer prev, Buffer next) {
            this(size);
            this.prev = prev;
            this.next = next;
        }
        void setPrev(Buffer prev) {
            this.prev = prev;
        }
        void setNext(Buffer next) {
            this.next = next;
        }
        void setLocation(int location) {
            this.location = location;
        }
        int getLocation() {
            return location;
        }
        int[] getBuffer() {
            return buf;
        }
        Buffer getPrev() {
            return prev;
        }
        Buffer getNext() {
            return next;
        }
        public String toString() {
            StringBuffer sb = new StringBuffer(2 * buf.length + 10);
            sb.append("[");
            for (int i = 0; i < buf.length; i++) {
                sb.append(buf[i]).append(",");
            }
            sb.setLength(sb.length() - 1);
            
            sb.append("]@").append(location);
            
            return sb.toString();
        }
    }

    /**
     * returned is the oldest open window, append the one the next code point starts, count the
     * number of open windows.
     */
    private Buffer returned;
    private Buffer append;
    private Buffer[] incompleteBuffer;
    private int count;
    
    RotatedCharBuffer(int num) {
        Buffer start = new Buffer(num);
        Buffer prev = start;
        for (int i = 1; i < num; i++) {
            Buffer b = new Buffer(num, prev, null);
            prev.setNext(b);
            prev = b;
        }
        start.setPrev(prev);
        prev.setNext(start);
        returned = start;
        append = start;
        
        incompleteBuffer = new Buffer[num - 1];
        for (int i = 0; i < num - 1; i++) {
            incompleteBuffer[i] = new Buffer(i + 1);
        }
    }
    
    public Buffer add(int location, int data) {
        count++;
        // Simply adding, just keep adding unless overflow into queue

        Buffer b = append;
        for (int i = 0; i < count; i++) {
            b.getBuffer()[i] = data;
            b = b.getPrev();
        }
        append.setLocation(location);
        Buffer ret = null;
                
        // The ring is full, so the oldest window now holds num code points.
        if (append.getNext() == returned) {
            ret = returned;
            returned = returned.getNext();
            count--;
        }
        append = append.getNext();

        return ret;
    }

    // This represents the final incomplete buffers
    public Buffer get() {
        // With num 3 after 'x','y': returns 'xy', then 'y', then null. Results share one array per
        // length.
        if (count == 0) {
            return null;
        }
        Buffer ret = incompleteBuffer[count - 1];
        System.arraycopy(returned.getBuffer(), 0, ret.getBuffer(), 0, count);
        ret.setLocation(returned.getLocation());
        returned = returned.getNext();
        count--;

        return ret;
    }
    
    public void reset() {
        count = 0;
        returned = append;
    }
}
