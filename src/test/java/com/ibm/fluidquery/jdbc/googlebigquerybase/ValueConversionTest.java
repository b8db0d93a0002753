package com.ibm.fluidquery.jdbc.googlebigquerybase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.fluidquery.jdbc.googlebigquery.StandInServer;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;

import org.junit.Test;

/**
 * Issue 11, job 2: values convert between the JDBC types through the holders the connection makes
 * for parameters and columns; bad input fails with the driver's conversion errors.
 */
public class ValueConversionTest
{
    @Test
    public void convertsValuesAndRefusesBadOnes() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            BaseConnection connection = (BaseConnection) c;
            AbstractConnectionImpl impl = connection.implConnection;
            BaseExceptions ex = connection.getExceptions();

            BaseData text = impl.createDataWithValue(10, NullColumnType.INSTANCE, "42");
            assertEquals(42, text.getInt(ex));
            assertEquals(new BigDecimal("42"), text.getBigDecimal(ex));
            BaseData decimal = impl.createData(new BigDecimal("12.345"), NullColumnType.INSTANCE);
            assertEquals(12, decimal.getInt(ex));
            assertEquals("12.345", decimal.getString(-1, ex));
            assertEquals("2024-05-06", impl.createData(Date.valueOf("2024-05-06"), NullColumnType.INSTANCE).getString(-1, ex));
            assertEquals("0102FF", impl.createDataWithValue(2, NullColumnType.INSTANCE, new byte[] { 1, 2, -1 }).getString(-1, ex));
            ParameterValue parameter = new ParameterValue(connection);
            parameter.setData(Long.valueOf(5));
            assertEquals("5", parameter.getString(-1, ex));

            SQLException e = assertThrows(SQLException.class,
                    () -> impl.createDataWithValue(10, NullColumnType.INSTANCE, "abc").getInt(ex));
            assertTrue(e.getMessage(), e.getMessage().endsWith("Unsupported data conversion."));
            e = assertThrows(SQLException.class,
                    () -> impl.createDataWithValue(5, NullColumnType.INSTANCE, Long.valueOf(1L << 40)).getInt(ex));
            assertTrue(e.getMessage(), e.getMessage().endsWith("The value is out of range."));
        }
    }
}
