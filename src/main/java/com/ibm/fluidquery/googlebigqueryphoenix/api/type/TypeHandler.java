package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

/**
 * A type handler converts values of one column type whatever the field type and context objects
 * are: parse reads a value, toDatabase writes it as a literal, toObject gives its text form and
 * toText its short display form.
 */
public interface TypeHandler extends TypeCodec<Object, Object, Object> {
}
