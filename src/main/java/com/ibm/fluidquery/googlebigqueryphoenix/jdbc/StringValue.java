package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.StringData;

import java.sql.SQLException;

public class StringValue
    extends StringData
    implements ValueBinder
{
    protected StringValue(BaseConnection connection)
    {
        super(connection, 51, 0);
    }

    public void setValue(Object val) throws SQLException
    {
        // Uses the same type code as the constructor.
        setData(51, val);

        return;
    }
}
