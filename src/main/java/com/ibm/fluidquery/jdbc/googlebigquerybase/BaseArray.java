/*
 * Wraps one array value behind java.sql.Array, either from a BaseData[] given with a statement or
 * from an AbstractArrayData source given with a connection. The getArray variants turn each
 * non-null BaseData element into a Java object and store it in a typed array built by createArray.
 * The getResultSet variants hand the elements to toResultSet, which builds a one-column result
 * set. The index-based variants of both first pass through slice. Once free has run, each of the
 * other java.sql.Array methods throws error 6149.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;

/**
 * This class implements the JDBC Array interface and is used to access
 * array values.
 */
/////////////////////////////////
// Class BaseArray
/////////////////////////////////
public class BaseArray  
            implements 
                Array
{
    static final String footprint = "$Revision$";
    /**
     * Elements when built by the first constructor; the second constructor leaves this null.
     */
    private BaseData[] items;
    /**
     * Null for the first constructor; when set, elements are fetched again with source.getArray()
     * on every call.
     */
    AbstractArrayData source;
    /**
     * Only used as the column type handed to ObjectRowResultSet; baseType drives the conversions.
     */
    private int elementType;
    private int baseType;
    /**
     * Set by setTypeInfo, or created and kept by the first toResultSet call when still null.
     */
    private ColumnInfo typeInfo;
    private BaseStatement statement;
    private BaseConnection connection;
    private BaseExceptions exceptions;
    private boolean freed;

    //------------------------------------------
    // Constructors and initialization utilities
    //------------------------------------------
    
    /**
     * Constructor for when user provides the array.
     * @param array The array of BaseData objects.
     * @param stmt The BaseStatement that created this object.
     * @param baseType The base type of the elements of the array.
     * @param elementType The element type.
     */    
    public BaseArray(BaseData[] array, BaseStatement stmt, int baseType, int elementType) 
    {
        // stmt must be non-null, since connection and exceptions are read from it.
        items = array;
        statement = stmt;
        connection = stmt.connection;
        this.baseType = baseType;
        this.elementType = elementType;
        exceptions = stmt.exceptions;
        freed = false;
    }

    /**
     * Constructor for SQL 2003 arrays.
     * @param conn The BaseConnection that created this object.
     * @param arrayData The source data for the array.
     */
    public BaseArray(BaseConnection conn, AbstractArrayData arrayData) 
    {
        source = arrayData;
        connection = conn;
        statement = null;
        // A source-built array has the same base and element type, both taken from the source.
        baseType = arrayData.getElementType();
        elementType = arrayData.getElementType();
        exceptions = conn.exceptions;
        freed = false;
    }

    /**
     * Sets the type information returned by getBaseTypeName().
     * Without it there is no type name. 
     * @param ci The ColumnInfo object to use to set the type information for the array.
     */
    public void setTypeInfo(ColumnInfo ci) 
    {
        typeInfo = ci;
    }
 
    //---------------------
    // java.sql.Array APIs
    //---------------------

    @ Override
    public Object getArray() throws SQLException 
    {
        if (freed) 
        {
            throw exceptions.createException(6149);
        }
        
        // Computed once from the SQL base type; the same Java type is requested for every element.
        int javaType = BaseData.getJavaType(baseType);
        
        if (source == null) 
        {
            // Null elements stay null, so the typed array may hold nulls between converted values.
            Object[] array = createArray(baseType, items.length);
            for (int i = 0; i < items.length; i++) 
            {
                BaseData bd = items[i];
                Object newObj = null;
                if (!bd.isNull()) 
                {
                    newObj = bd.getObject(javaType, Integer.MAX_VALUE, -9999, connection, exceptions);
                }
                array[i] = newObj;
            }
            return array;
        } 
        else 
        {
            // Each source element is cast to BaseData; any other element type fails with
            // ClassCastException.
            Object[] oldObjects = source.getArray();
            Object[] newArray = createArray(baseType, oldObjects.length);
            for (int i = 0; i < oldObjects.length; i++) 
            {
                BaseData bd = (BaseData)oldObjects[i];
                Object newObj = null;
                if (!bd.isNull()) 
                {
                    newObj = bd.getObject(javaType, Integer.MAX_VALUE, -9999, connection, exceptions);
                }
                newArray[i] = newObj;
            }
            return newArray;
        }
    }

    /**
     * Returns the source data of an array built from AbstractArrayData.
     * @return The source data, or null.
     */

    public AbstractArrayData getSource() 
    {
        return source;
    }

    /**
     * Turns a 1-based SQL index and a count into a copy of that range, clipped at the end. For 5
     * elements, index 4 and count 10: index becomes 3, resultSize is min(10, 5 - 3) = 2, and the
     * result holds elems[3] and elems[4].
     */
    private Object[] slice(long index, int count) throws SQLException 
    {
        Object[] sliceArray;
        long resultSize;

        index--;      // Java indexes start from 0, SQL indexes start from 1.

        // The elements come from items, or from the source for an array built from a source.
        Object[] elems = (source == null) ? items : source.getArray();
        // Index 0 or any index past the last element is rejected with error 6125 naming "index".
        if (index < 0 || index >= elems.length) 
        {
            String[] args = {"index"};
            throw exceptions.createExceptionWithArgsOnly(6125, args);
        }
        // A zero or negative count is rejected the same way, naming "count".
        if (count <= 0) 
        {
            String[] args = {"count"};
            throw exceptions.createExceptionWithArgsOnly(6125, args);
        }
        
        if (index == 0 && count == elems.length) 
        {
            // The whole range returns the backing array itself, not a copy.
            sliceArray = elems;      // Avoid copying them twice in a row.
        } 
        else 
        {
            if (count > (elems.length - index)) 
            {
                resultSize = elems.length - index;
            } 
            else 
            {
                resultSize = count;
            }

            // The int cast cannot overflow, because resultSize never exceeds elems.length.
            sliceArray = new Object[(int)resultSize];
            
            for (int i = 0; i < resultSize; i++) 
            {
                sliceArray[i] = elems[(int)index + i];
            }
        }
        return sliceArray;
    }

    @ Override
    public Object getArray(long index, int count) throws SQLException 
    {
        if (freed) 
        {
            throw exceptions.createException(6149);
        }
        // The elements of the slice are converted as getArray() converts them.
        Object[] oldObjects = slice(index, count);
        // Nulls are left as the new array's default null, so the result matches getArray() for the
        // same range.
        Object[] newArray = createArray(baseType, oldObjects.length);
        int javaType = BaseData.getJavaType(baseType);
        for (int i = 0; i < oldObjects.length; i++) 
        {
            BaseData bd = (BaseData)oldObjects[i];
            if (!bd.isNull()) 
            {
                newArray[i] = bd.getObject(javaType, Integer.MAX_VALUE, -9999, connection, exceptions);
            }
        }
        return newArray;
    }

    @ Override
    public Object getArray(long index, int count, Map map) throws SQLException 
    {
        if (freed) 
        {
            throw exceptions.createException(6149);
        }
        // The map is not used; the result is the same as getArray(index, count).
        return getArray(index, count);
    }

    @ Override
    public Object getArray(Map map) throws SQLException 
    {
        if (freed) 
        {
            throw exceptions.createException(6149);
        }
        // The map is not used here either.
        return getArray();
    }

    @ Override
    public int getBaseType() throws SQLException 
    {
        if (freed) 
        {
            throw exceptions.createException(6149);
        }
        return baseType;
    }

    @ Override
    public String getBaseTypeName() throws SQLException 
    {
        if (freed) 
        {
            throw exceptions.createException(6149);
        }
        
        if (typeInfo == null) 
        {
            return "";
        }
        return typeInfo.getTypeName();
    }

    private ResultSet toResultSet(Object[] objects) throws SQLException 
    {
        // The result has a single column, described by one ColumnInfo in cds, with one row per
        // element of objects.
        ObjectRowResultSet rowResultSet = new ObjectRowResultSet(objects, elementType, connection.implConnection);
        ColumnDescriptors cds = new ColumnDescriptors();

        if (typeInfo == null) 
        {
            // The new ColumnInfo is stored in the field, so getBaseTypeName returns its name from
            // now on instead of "". ROWID is described as NCHAR, and type -10, which createArray
            // groups with the CLOB types, is described as NCLOB.
            typeInfo = new ColumnInfo(baseType);
            if (typeInfo.type == Types.ROWID) 
            {
                typeInfo.type = Types.NCHAR;
            } 
            else if (typeInfo.type == -10) 
            {
                typeInfo.type = Types.NCLOB;
            }
        }
        cds.add(typeInfo);
        
        // A source-built array has no statement, so its result set is set up from the connection.
        // Otherwise the driver factory builds a callable result tied to the statement.
        if (statement == null) 
        {
            BigQueryResultSet bigQueryResultSet = 
                new BigQueryResultSet();
            
            if (null != bigQueryResultSet)
            {
                bigQueryResultSet.initFromConnection(this.connection, cds, rowResultSet);
            }
            
            return bigQueryResultSet;
        } 
        else 
        {
            return DriverFactory.creator.createCallableResult(statement, cds, rowResultSet);
        }
    }

    @ Override
    public ResultSet getResultSet() throws SQLException 
    {
        if (freed) 
        {
            throw exceptions.createException(6149);
        }
        if (source == null) 
        {
            // The items array is passed as it is, without converting the elements the way
            // getArray() does.
            return toResultSet(items);
        } 
        else 
        {
            return toResultSet(source.getArray());
        }
    }

    @ Override
    public ResultSet getResultSet(long index, int count) throws SQLException 
    {
        if (freed) 
        {
            throw exceptions.createException(6149);
        }
        return toResultSet(slice(index, count));
    }

    @ Override
    public ResultSet getResultSet(long index, int count, Map map) throws SQLException 
    {
        if (freed) 
        {
            throw exceptions.createException(6149);
        }
        // The map is not used, so this returns the same result as getResultSet(index, count).
        return toResultSet(slice(index, count));
    }

    @ Override
    public ResultSet getResultSet(Map map) throws SQLException 
    {
        if (freed) 
        {
            throw exceptions.createException(6149);
        }
        
        // The source elements are used when the array was built from a source.
        return toResultSet(source == null ? items : source.getArray());
    }

    /**
     * Picks the component type of the returned array from the SQL type. For example, Types.BIGINT
     * gives Long[] and the binary types give byte[][]. Any type not listed gets Object[], so
     * elements of an unlisted type are still stored.
     */
    Object[] createArray(int theBaseType, int sizeWanted) 
    {
        switch (theBaseType) 
        {
            case Types.ARRAY:
                return new BaseArray[sizeWanted];
            case Types.BIGINT:
                return new Long[sizeWanted];
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            // 998 and 999 fall in the binary group and also get a byte[][].
            case 998:
            case 999:
                return new byte[sizeWanted][];
            case Types.BIT:
            case Types.BOOLEAN:
                return new Boolean[sizeWanted];
            case Types.BLOB:
                return new Blob[sizeWanted];
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.NVARCHAR:
            case Types.NCHAR:
            case Types.ROWID:
                return new String[sizeWanted];
            case Types.CLOB:
            case Types.NCLOB:
            case -10:
                return new Clob[sizeWanted];
            case Types.DATE:
                return new Date[sizeWanted];
            case Types.DECIMAL:
            case Types.NUMERIC:
                return new BigDecimal[sizeWanted];
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return new Integer[sizeWanted];
            case Types.STRUCT:
                return new RowStruct[sizeWanted];
            case Types.FLOAT:
            case Types.DOUBLE:
                return new Double[sizeWanted];
            case Types.REAL:
                return new Float[sizeWanted];
            case Types.TIME:
                return new Time[sizeWanted];
            case Types.TIMESTAMP:
                return new Timestamp[sizeWanted];
            case Types.SQLXML:
                return new Reader[sizeWanted];
        }
        return new Object[sizeWanted];
    }

    @Override
    public void free() throws SQLException 
    {
        // Nulls each slot of the array given to the first constructor, so the caller's array is
        // emptied as well.
        if (items != null) 
        {
            for (int i = 0; i < items.length; i++)
                items[i] = null;
        }
        items = null;
        
        if (source != null) 
        {
            // SQL 2003 array.
            source.free();
        }
        source = null;
        typeInfo = null;
        statement = null;
        connection = null;
        // A second call finds items and source already null and only clears the fields again.
        freed = true;
    }
} // Class BaseArray
