package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.StringData;

import java.sql.SQLException;

/**
 * A string value that can be bound; setValue stores any object under the string type code.
 */
public class StringValue
    extends StringData
    implements ValueBinder
{
    protected StringValue(BaseConnection connection)
    {
        super(connection, TYPE_CODE_STRING, 0);
    }

    public void setValue(Object val) throws SQLException
    {
        // Uses the same type code as the constructor.
        setData(TYPE_CODE_STRING, val);

        return;
    }
}
