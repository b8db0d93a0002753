/*
 * Converts values of type T, given a type F and a context C: parse turns raw input into T, and the
 * other three methods render T as a Java object, a database value or text.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;

public interface TypeCodec<T, F, C> {

    T parse(Object value, F type, C context)
        throws PhoenixException;

    Object toObject(T value, F type, C context)
        throws PhoenixException;

    Object toDatabase(T value, F type, C context)
        throws PhoenixException;

    String toText(T value, F type, C context)
        throws PhoenixException;

}
