package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.StringData;

import java.sql.SQLException;

public class BooleanValue2
    extends StringData
    implements ValueBinder
{
    protected BooleanValue2(BaseConnection connection)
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
