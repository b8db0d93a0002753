/*
 * Holds a nullable double for a float-typed column or parameter, tagged with an integer subtype
 * that travels with it. write and read stream the null flag, the subtype and, when not null, the
 * double, in that order. getString renders subtype 7 at float precision, and every other subtype
 * goes through the inherited formatting.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseExceptions;
import com.ibm.fluidquery.jdbc.googlebigquerybase.DoubleData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ValueReader;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ValueWriter;

import java.sql.SQLException;

public class FloatValue
    extends DoubleData
    implements ValueBinder
{
    /**
     * Written and read with the value and copied by copyFrom and createValueCopy, so it survives
     * streaming and copying.
     */
    public int subType;

    public FloatValue(
        BaseConnection aInConnection,
        int aInSubType )
    {
        super(aInConnection, TYPE_CODE_FLOAT );

        subType = aInSubType;
    }

    public void copyFrom( FloatValue v ) throws SQLException
    {
        // Inherited state comes from populate, and the subtype is then copied on its own.
        super.populate(v);
        subType = v.subType;
        return;
    }

    public BaseData createValueCopy() throws SQLException
    {
        // The copy gets the same subtype, null flag and double, which are the fields write
        // streams.
        FloatValue result = new FloatValue(connection, subType);

        result.isNull = isNull;
        result.doubleValue = doubleValue;

        return result;
    }

    public void write( ValueWriter out )
        throws SQLException
    {
        // read consumes fields in exactly this order, and the double is present only when not
        // null, so the two methods must change together.
        out.writeBoolean( isNull );
        out.writeInt(subType);

        if ( !isNull )
            out.writeDouble(  doubleValue );

        return;
    }

    public void read(ValueReader in)
        throws SQLException
    {
        isNull = in.readBoolean();
        subType = in.readInt();

        if (!isNull)
        {
            doubleValue = in.readDouble();
        }

        // Dropping the cache after reading keeps text rendered from the earlier value from being
        // returned.
        cached = false;
        cache = null;

        return;
    }

    public void setValue(Object val) throws SQLException
    {
        setData(TYPE_CODE_FLOAT, val);

        return;
    }

    public String getString(int length, BaseExceptions exceptions)
        throws SQLException
    {
        if(isNull)
           return null;

        // Narrowing hides widening noise: a double of 1.100000023841858 prints as 1.1 here instead
        // of its full double digits.
        if (subType == 7)
            return String.valueOf((float)doubleValue);

        return super.getString(length, exceptions);
    }
}
