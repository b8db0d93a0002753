/*
 * Holds one nullable ScaledDecimal value and converts it to the JDBC getter types. A value arrives
 * from another BaseData through populate, from the first pending parameter through
 * loadFromParameter, or from setScaledDecimal and setData, which also drop any pending parameter.
 * Except in getScaledDecimal, isNull is checked before decimal is touched, so SQL NULL yields
 * null, zero or false. write and read move the value as a null flag, a long and an int scale, so
 * the two must keep the same field order.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

public class BigNumericData extends BaseData {
    private static String footprint = "$Revision$";
    /**
     * The held value; null after clear, after setNull, and after setScaledDecimal with a null
     * argument.
     */
    private com.ibm.fluidquery.googlebigqueryutil.ScaledDecimal decimal;

    /**
     * A new object starts with type code 21, which populate, setScaledDecimal and setData also
     * restore.
     */
    public BigNumericData() {
        super.type = 21;
    }

    // --------------------------------------------------------------
    // This section contains all the overriden methods to setup the source object
    // --------------------------------------------------------------
    @Override
    public void populate(BaseData source) throws SQLException {
        super.populate(source);
        if (!isNull) {

            // Another BigNumericData hands over its ScaledDecimal reference directly, so both
            // objects share one instance; any other BaseData is asked to convert its own value
            // using the connection's exception factory.
            if (source instanceof BigNumericData) {
                decimal = ((BigNumericData) source).decimal;
            } else {
                decimal = source.getScaledDecimal(connection.exceptions);
            }
        }
        // The type ends as 21 whatever type the source carried.
        super.type = 21;
    }

    @Override
    protected void loadFromParameter() throws SQLException {
        // Only the first pending parameter is read; it must be a ScaledDecimal or the cast throws
        // ClassCastException.
        com.ibm.fluidquery.googlebigqueryutil.ScaledDecimal temp = (com.ibm.fluidquery.googlebigqueryutil.ScaledDecimal) parameterValues[0];
        if (temp == null) {
            isNull = true;
        } else {
            isNull = false;
            decimal = temp;
        }
    }

    @Override
    public void setNull(int sqltype) throws SQLException {
        // The caller's SQL type is kept as this object's type only if isSupportedType accepts it;
        // otherwise nothing changes and an SQLException with state HY000 is raised.
        if (this.isSupportedType(sqltype)) {
            isNull = true;
            this.type = sqltype;
            decimal = null;
            parameterPending = false;
            parameterValues = null;
        } else {
            throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
        }
    }

    @Override
    public void clear() {
        isNull = true;
        decimal = null;
        parameterPending = false;
        parameterValues = null;
    }

    @Override
    public void setScaledDecimal(com.ibm.fluidquery.googlebigqueryutil.ScaledDecimal source) throws SQLException {
        type = 21;
        parameterPending = false;
        parameterValues = null;
        if (source == null) {
            isNull = true;
            decimal = null;
        } else {
            isNull = false;
            decimal = source;
        }
    }

    @Override
    public void setData(int sqlType , Object source) throws SQLException
    {
        
        // The sqlType argument does not set the type, which always becomes 21; a non-null source
        // must be a ScaledDecimal or the cast throws ClassCastException.
        if (source == null) {
        	isNull = true;
        }
        else
        {
        	this.decimal = (com.ibm.fluidquery.googlebigqueryutil.ScaledDecimal) source;
        	isNull = false;
        }
        this.type = 21; 
        parameterPending = false;
        parameterValues = null;
    }
    
    // --------------------------------------------------------------
    // This section contains all the overriden methods to retrieve the value
    // --------------------------------------------------------------
    @Override
    public Object getObject() throws SQLException {
        if (isNull) return null;
        return decimal;
    }

    @Override
    public BigDecimal getBigDecimal(BaseExceptions exp) throws SQLException {
        // The unscaled integer is rebuilt from the bytes decimal.toByteArray() returns, then
        // decimal.getScale() is applied to it; any failure other than an SQLException becomes
        // exp.createException(6024).
        if (isNull) return null;
        try {
            BigInteger unscaledValue = new BigInteger(decimal.toByteArray());
            return new BigDecimal(unscaledValue, decimal.getScale());
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw exp.createException(6024);
            }
        }
    }

    @Override
    public boolean getBoolean(BaseExceptions exp) throws SQLException {
        // Any nonzero value is true, so 0.5 gives true; SQL NULL gives false.
        if (isNull) return false;
        return decimal.doubleValue() != 0;
    }

    @Override
    public byte getByte(BaseExceptions exp) throws SQLException {
        if (isNull) return 0;
        // The long value is narrowed with a plain cast, so out-of-range values wrap rather than
        // fail: 300 becomes 44.
        return (byte) decimal.longValue();
    }

    @Override
    public short getShort(BaseExceptions exp) throws SQLException {
        if (isNull) return 0;
        // Same narrowing as getByte: 70000 becomes 4464.
        return (short) decimal.longValue();
    }

    @Override
    public int getInt(BaseExceptions exp) throws SQLException {
        if (isNull) return 0;
        // Narrowed from long, so values outside the int range wrap instead of raising an error.
        return (int) decimal.longValue();
    }

    @Override
    public long getLong(BaseExceptions exp) throws SQLException {
        if (isNull) return 0;
        return decimal.longValue();
    }

    @Override
    public float getFloat(BaseExceptions exp) throws SQLException {
        if (isNull) return 0F;
        return (float) decimal.doubleValue();
    }

    @Override
    public double getDouble(BaseExceptions exp) throws SQLException {
        if (isNull) return 0;
        return decimal.doubleValue();
    }

    @Override
    public String getString(int maxLength, BaseExceptions exp) throws SQLException {
        if (isNull) return null;
        // maxLength is not applied here; the full text from decimal.toString() is returned.
        return decimal.toString();
    }

    @Override
    public com.ibm.fluidquery.googlebigqueryutil.ScaledDecimal getScaledDecimal(BaseExceptions exp) throws SQLException {
        // Returns the held object itself without consulting isNull.
        return decimal;
    }

    @Override
    public void write(ValueWriter out) throws SQLException {
        // Layout: a boolean null flag, then, only for a value, the long from getValue() followed
        // by the int scale; read must consume the same fields in this order.
        out.writeBoolean(isNull);
        if (!isNull) {
            out.writeLong(decimal.getValue());
            out.writeInt(decimal.getScale());
        }
    }

    @Override
    public void read(ValueReader in) throws SQLException {
        // Reads back the layout write produces and builds a new ScaledDecimal from the long and
        // scale; pending parameters are dropped because the value now comes from the stream.
        isNull = in.readBoolean();
        if (!isNull) {
            long value = in.readLong();
            int scale = in.readInt();
            decimal = new com.ibm.fluidquery.googlebigqueryutil.ScaledDecimal(value, scale);
        } else {
            decimal = null;
        }
        parameterPending = false;
        parameterValues = null;
    }

    @Override
    public BaseData createValueCopy() throws SQLException {
        BigNumericData copy = new BigNumericData();
        copy.isNull = isNull;
        if (!isNull) {
            // A fresh ScaledDecimal is built so the copy shares no object with this one; a null
            // value gives a null copy.
            copy.decimal = new com.ibm.fluidquery.googlebigqueryutil.ScaledDecimal(this.decimal.getValue(), this.decimal.getScale());
        }
        return copy;
    }

}
