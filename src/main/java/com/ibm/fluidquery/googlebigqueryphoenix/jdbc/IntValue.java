/*
 * Integer column value that a binder fills from any Number, narrowing it to int, or marks null
 * when given null.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.IntData;

import java.sql.SQLException;

public class IntValue
    extends IntData
    implements ValueBinder
{
    protected IntValue(BaseConnection connection)
    {
        super(connection, TYPE_CODE_INTEGER);
    }

    public void setValue(Object val) throws SQLException
    {
        setData(TYPE_CODE_INTEGER, val);

        return;
    }

    /**
     * The data type argument is ignored. A non-Number throws ClassCastException, and a long such
     * as 4294967297 narrows to 1. On null the old int stays, but isNull hides it.
     */
    public void setData(int dataType, Object val) throws SQLException
    {
        if (val == null)
        {
            isNull = true;
        }
        else
        {
            intValue = ((Number)val).intValue();
            isNull = false;
        }

        // Clearing the cache after each set keeps earlier rendered output from outliving the new
        // value.
        cached = false;
        cache = null;
        return;
    }
}
