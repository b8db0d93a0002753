package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.LongData;

import java.sql.SQLException;

public class LongValue
    extends LongData
    implements ValueBinder
{
    public LongValue(BaseConnection connection)
    {
        super(connection, 56);
    }

    public void setValue(Object val) throws SQLException
    {
        // Values are stored using the type code given to the constructor.
        setData(56, val);

        return;
    }
}
