package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;
import java.sql.Struct;
import java.util.Map;

/**
 * Exposes one RowData as a java.sql.Struct. Attributes are converted when read, not stored.
 */
public class RowStruct implements Struct
{
    RowData row;
    private BaseConnection connection;


    /**
     * RowStruct implements the structured type.
     *
     * @param conn the connection to the database details.
     * @param rowData the data contained within the structure.
     */
    public RowStruct(   BaseConnection conn, RowData rowData  )
    {
        connection = conn;
        row = rowData;
    }


    /**
     * Returns all of the attributes by reading them from the structure and converting them
     * to their proper java type per the definition of the type of object they represent.
     *
     * @return A Object[] with all elements converted whether they are null or not.
     * @throws SQLException
     */
    public Object[] getAttributes( )
            throws SQLException
    {
        int size = row.getNumFields( );
        Object[] fields = new Object[size];

        // start walking through all the fields and convert them into an SQL object representation
        BaseExceptions exceptions = connection.exceptions;

        for ( int idx = 0; idx <size; idx ++ )
        {
            BaseData data = row.getField(idx);

            Object contents = null;
            if ( data != null && !data.isNull( ) )
            {
                // Uses Integer.MAX_VALUE and -9999 as the limits passed to getObject for every
                // field. A null field or SQL NULL stays a Java null.
                contents = data.getObject( BaseData.toInternalType( row.getFieldType(idx) ), Integer.MAX_VALUE, -9999, connection, exceptions );
            }

            fields[idx] = contents;
        }

        return fields;
    }

    /**
     * Always returns null; the type map is ignored.
     */
    public Object[] getAttributes( Map map )
        throws SQLException
    {
        return null;
    }


    /**
     *
     * @return the SQL type name of the structure.
     */
    public String getSQLTypeName( )
            throws SQLException
    {
        return row.getSQLTypeName();
    }

    public RowData getRow()
    {
        return row;
    }
}
