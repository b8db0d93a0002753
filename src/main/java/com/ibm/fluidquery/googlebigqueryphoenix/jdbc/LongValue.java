/*
 * Bigint column value whose setValue hands the object to the inherited setData under the bigint
 * type code, the same code fixed at construction.
 */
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
        super(connection, TYPE_CODE_BIGINT);
    }

    public void setValue(Object val) throws SQLException
    {
        setData(TYPE_CODE_BIGINT, val);

        return;
    }
}
