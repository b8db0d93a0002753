package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;

// ValueSource

/**
 * <dl>
 *  <dt>Purpose:</dt>
 *      <dd>Interface for a provider that supplies values read from a BaseAdapter.</dd>
 * </dl>
 */

public interface ValueSource {

    static String footprint = "$Revision$";

    /**
     * <dl>
     *  <dt>Purpose:</dt>
     *      <dd>Reads a value from the given reader using the given data type.</dd>
     * </dl>
     * 
     * @param reader
     *            The reader to read from
     * @param dataType
     *            The data type of the value
     * 
     * @return The value read
     */

    public Object readValue (
        BaseAdapter reader,
        DataType dataType);

    /**
     * <dl>
     *  <dt>Purpose:</dt>
     *      <dd>Reads a value from the given reader.</dd>
     * </dl>
     * 
     * @param reader
     *            The reader to read from
     * 
     * @return The value read
     */

    public Object readRowValue (
        BaseAdapter reader)
        throws ProtocolException;

    public DataType getType ();

    /**
     * Like readValue, this variant declares no checked exception, unlike readRowValue and
     * readColumns.
     */
    public Object[] readRowValues (
        BaseAdapter reader,
        DataType dataType);

    /**
     * Returns several values from one read and may throw ProtocolException, as readRowValue does.
     */
    public Object[] readColumns (
        BaseAdapter reader)
        throws ProtocolException;

    /**
     * The meaning of columnIndex is left to implementations.
     */
    public boolean isNullable (
        int columnIndex);

} // ValueSource
