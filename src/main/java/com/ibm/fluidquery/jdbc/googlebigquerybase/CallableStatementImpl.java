/*
 * Implements the JDBC CallableStatement contract on top of BasePreparedStatement: output-parameter
 * registration, reading of output values, and the name-based setters and getters. Registration
 * stores a typed ParameterValue in currentParams under slot 2, by index or by name. beginExecution
 * resets output state before each run. Every getter then resolves its parameter through
 * findParameter or findNamedParameter, which ask delegate for output data and, if it is still
 * missing, skip the pending results first. Most name-based setters end in bindParameter, which
 * records SQL type, value and scale and clears currentParams.described when the type changes.
 * Nearly every public method runs under this.lock, and getters record in lastWasNull whether the
 * value read was SQL NULL, so a value must be read before wasNull is asked.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public class CallableStatementImpl extends BasePreparedStatement implements CallableStatement
{
    /**
     * Static string assigned once, in the static initializer at the end of the class.
     */
    private static String footprint;
    /**
     * Null flag of the most recent getter that reached its null check; init resets it to false and
     * wasNull returns it. A getter that throws before that check leaves the previous value in
     * place. This includes the guard failures and the type rejections in getBlob, getClob and
     * getNClob.
     */
    boolean lastWasNull;
    
    /**
     * Performs no setup at all; connection, parameters and lastWasNull come only from a later init
     * call, which the five-argument constructor makes itself.
     */
    public CallableStatementImpl() {
    }
    
    public CallableStatementImpl(final BaseConnection inCon, final String inSql, final int inResultSetType, final int inResultSetCon, final int inResultSetHoldability) throws SQLException {
        this.init(inCon, inSql, inResultSetType, inResultSetCon, inResultSetHoldability);
    }
    
    /**
     * Passes the connection, SQL text and the three result-set settings to
     * BasePreparedStatement.initialize, with false and two nulls for the remaining arguments. It
     * then clears lastWasNull, so wasNull on a freshly initialized statement answers false.
     */
    public void init(final BaseConnection inCon, final String inSql, final int inResultSetType, final int inResultSetCon, final int inResultSetHoldability) throws SQLException {
        super.initialize(inCon, inSql, inResultSetType, inResultSetCon, inResultSetHoldability, false, null, null);
        this.lastWasNull = false;
    }
    
    /**
     * Batching is refused with error 6092 as soon as currentParams reports any output
     * registration; the check comes before any batch work in the base class. A statement with
     * input parameters only behaves exactly like the prepared-statement batch.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        if (this.currentParams.hasOutput()) {
            throw this.exceptions.createException(6092);
        }
        return super.executeBatch();
    }
    
    /**
     * Output registrations are cleared with clearOutput(true) before the base class clears the
     * bound inputs, and both happen under the lock, so no concurrent getter on this statement can
     * observe a half-cleared parameter set.
     */
    @Override
    public void clearParameters() throws SQLException {
        synchronized (this.lock) {
            this.currentParams.clearOutput(true);
            super.clearParameters();
        }
    }
    
    /**
     * Calls clearOutput(false) ahead of the base beginExecution, so output state is reset before
     * the new run starts rather than after it has produced data. The flag differs from the true
     * passed by clearParameters.
     */
    @Override
    void beginExecution() throws SQLException {
        this.currentParams.clearOutput(false);
        super.beginExecution();
    }
    
    /**
     * Reads an output parameter as an Array: guard, resolve through findParameter, record the null
     * state, then wrap the parameter's array value in a BaseArray bound to this connection. SQL
     * NULL yields null, not an empty array.
     */
    @Override
    public Array getArray(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            // Entry guard shared by nearly every getter and setter: error 6009 when state equals
            // 4, when connection.implConnection is null, or when that connection's isolationLevel
            // is 1. The null test precedes the isolationLevel read, so the short-circuit order
            // keeps the third test from dereferencing null.
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            // findParameter may fetch output data from delegate and skip remaining results.
            // Running it inside the lock keeps other calls on this statement from moving the
            // result position meanwhile.
            final ParameterValue param = this.findParameter(parameterIndex);
            // The flag is written before the early return, so wasNull reports true right after a
            // NULL output is read.
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return new BaseArray(this.connection, param.getArrayValue(this.exceptions));
        }
    }
    
    /**
     * Same sequence as getArray; the parameter converts itself to BigDecimal, and SQL NULL gives
     * null.
     */
    @Override
    public BigDecimal getBigDecimal(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getBigDecimal(this.exceptions);
        }
    }
    
    /**
     * Deprecated JDBC overload. The scale is handed to ParameterValue.getBigDecimal together with
     * the exception factory. A NULL parameter returns null before the scale is used.
     */
    @Override
    public BigDecimal getBigDecimal(final int parameterIndex, final int scale) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getBigDecimal(scale, this.exceptions);
        }
    }
    
    /**
     * Reads a Blob only from parameters whose sqlType is Types.BLOB (2004), or Types.LONGVARBINARY
     * (-4) when the implementation connection's enableXlobOnLongVarX returns true. Any other type
     * raises 6008. Example: a parameter registered as -4 is readable here only while that flag is
     * on.
     */
    @Override
    public Blob getBlob(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            // The type check comes before lastWasNull is updated, so a rejected call leaves
            // wasNull answering for the earlier read.
            if (param.sqlType != 2004 && (param.sqlType != -4 || !this.connection.implConnection.enableXlobOnLongVarX())) {
                throw this.exceptions.createException(6008);
            }
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getBlob(this.connection, this.exceptions);
        }
    }
    
    /**
     * Primitive getters return the type's zero value for SQL NULL, false here. Callers must call
     * wasNull to tell a NULL apart from a real false.
     */
    @Override
    public boolean getBoolean(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return false;
            }
            return param.getBoolean(this.exceptions);
        }
    }
    
    /**
     * SQL NULL becomes 0; the byte conversion and any range error come from
     * ParameterValue.getByte.
     */
    @Override
    public byte getByte(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return 0;
            }
            return param.getByte(this.exceptions);
        }
    }
    
    /**
     * The bytes come from param.getBytes, given -1 and a value built by param.createValue from the
     * connection properties. That value is created anew on every call, so repeated reads repeat
     * the conversion.
     */
    @Override
    public byte[] getBytes(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getBytes(-1, param.createValue(this.connection.getConnectionProperties()), this.exceptions);
        }
    }
    
    /**
     * Accepts sqlType Types.CLOB (2005), Types.NCLOB (2011) and -10 unconditionally.
     * Types.LONGVARCHAR (-1) and Types.LONGNVARCHAR (-16) are accepted only when
     * enableXlobOnLongVarX is true, and everything else raises 6008.
     */
    @Override
    public Clob getClob(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            // The last clause reads "neither -1 nor -16, or the flag is off", so -1 and -16 pass
            // only with the flag on. Example: sqlType -1 with the flag false makes all four
            // clauses true and raises 6008; with the flag true the last clause is false and the
            // read proceeds.
            if (param.sqlType != 2005 && param.sqlType != -10 && param.sqlType != 2011 && (param.sqlType != -1 && param.sqlType != -16 || !this.connection.implConnection.enableXlobOnLongVarX())) {
                throw this.exceptions.createException(6008);
            }
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getClob(this.connection, this.exceptions);
        }
    }
    
    /**
     * Converted by param.getDate with no calendar; the overload below differs only in calling
     * getDateInCalendar.
     */
    @Override
    public Date getDate(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getDate(this.exceptions);
        }
    }
    
    /**
     * The Calendar goes to getDateInCalendar for the conversion; a NULL parameter returns null
     * before the calendar is touched, so a null calendar is harmless in that case.
     */
    @Override
    public Date getDate(final int parameterIndex, final Calendar cal) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getDateInCalendar(cal, this.exceptions);
        }
    }
    
    /**
     * SQL NULL becomes 0.0; otherwise ParameterValue.getDouble converts the stored value.
     */
    @Override
    public double getDouble(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return 0.0;
            }
            return param.getDouble(this.exceptions);
        }
    }
    
    /**
     * SQL NULL becomes 0.0f; otherwise ParameterValue.getFloat converts the stored value.
     */
    @Override
    public float getFloat(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return 0.0f;
            }
            return param.getFloat(this.exceptions);
        }
    }
    
    /**
     * SQL NULL becomes 0; otherwise ParameterValue.getInt converts, and any range check lives
     * there.
     */
    @Override
    public int getInt(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return 0;
            }
            return param.getInt(this.exceptions);
        }
    }
    
    /**
     * SQL NULL becomes 0L; otherwise ParameterValue.getLong converts the stored value.
     */
    @Override
    public long getLong(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return 0L;
            }
            return param.getLong(this.exceptions);
        }
    }
    
    /**
     * Maps the registered SQL type to a Java object. Types.SQLXML (2009) and Types.NCLOB (2011)
     * are wrapped from raw data by ObjectConverters. Other types go through
     * BaseData.toInternalType and getObjectAs. When the internal type is 99 and delegate reports
     * cursor parameter indexes, a result set built from delegate's results is returned instead of
     * the parameter's data.
     */
    @Override
    public Object getObject(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            // SQLXML and NCLOB are tested before the generic conversion because they are wrapped
            // from getData rather than converted by internal type.
            if (param.sqlType == 2009) {
                return ObjectConverters.toSQLXML(param.getData(), this.connection, this.exceptions);
            }
            if (param.sqlType == 2011) {
                return ObjectConverters.toNClob(param.getData(), this.connection, this.exceptions);
            }
            // The internal type drives getObjectAs below, so its value decides both the cursor
            // branch and the Java class of an ordinary result.
            final int resultType = BaseData.toInternalType(param.sqlType);
            if (resultType == 99) {
                // Cursor output: build a result set from the matching cursor result
                final ImplResultSet[] results = this.delegate.getAllResultSets();
                // paramOrder holds zero-based parameter positions, hence the parameterIndex - 1
                // comparison. The loop stops at the first match, and that match's position in
                // paramOrder selects both the key-column description and the entry in results.
                // Example: parameterIndex 3 with paramOrder {0, 2} gives inputParam 1, so
                // results[1] is used.
                final int[] paramOrder = this.delegate.getCursorParameterIndexes();
                // Without cursor index information the method falls through to getObjectAs with
                // internal type 99.
                if (paramOrder != null) {
                    int inputParam = -1;
                    for (int loop = 0; loop < paramOrder.length; ++loop) {
                        if (parameterIndex - 1 == paramOrder[loop]) {
                            inputParam = loop;
                            break;
                        }
                    }
                    final ColumnDescriptors columns = this.delegate.describeKeyColumns(inputParam);
                    // DriverFactory.creator builds the returned result set from this statement,
                    // the described key columns and the selected implementation result set.
                    return DriverFactory.creator.createCallableResult(this, columns, results[inputParam]);
                }
            }
            return param.getObjectAs(resultType, -1, this.connection, this.exceptions);
        }
    }
    
    /**
     * The type map is not consulted; the call is the same as getObject(parameterIndex).
     */
    @Override
    public Object getObject(final int parameterIndex, final Map map) throws SQLException {
        synchronized (this.lock) {
            return this.getObject(parameterIndex);
        }
    }
    
    /**
     * Raises 6003 with the method name as its argument on every call; no parameter is looked up.
     */
    @Override
    public Ref getRef(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getRef" });
        }
    }
    
    /**
     * SQL NULL becomes 0; otherwise ParameterValue.getShort converts the stored value.
     */
    @Override
    public short getShort(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return 0;
            }
            return param.getShort(this.exceptions);
        }
    }
    
    /**
     * Parameters whose sqlType is -100008 are served from delegate's result sets, as cursor
     * outputs are in getObject, and the returned text is that result object's toString. This
     * branch returns before lastWasNull is written, so wasNull afterwards still reflects the
     * previous read. Other parameters return param.getString with -1.
     */
    @Override
    public String getString(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            // The choice is made on the raw sqlType here, not on the internal type as in
            // getObject; the index lookup is otherwise the same.
            if (param.sqlType == -100008) {
                final ImplResultSet[] results = this.delegate.getAllResultSets();
                final int[] paramOrder = this.delegate.getCursorParameterIndexes();
                // Without cursor indexes the parameter is read as an ordinary string below.
                if (paramOrder != null) {
                    int inputParam = -1;
                    for (int loop = 0; loop < paramOrder.length; ++loop) {
                        if (parameterIndex - 1 == paramOrder[loop]) {
                            inputParam = loop;
                            break;
                        }
                    }
                    final ColumnDescriptors columns = this.delegate.describeKeyColumns(inputParam);
                    return DriverFactory.creator.createCallableResult(this, columns, results[inputParam]).toString();
                }
            }
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getString(-1, this.exceptions);
        }
    }
    
    /**
     * Converted by param.getTime; SQL NULL gives null.
     */
    @Override
    public Time getTime(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getTime(this.exceptions);
        }
    }
    
    /**
     * The Calendar goes to getTimeInCalendar; a NULL parameter returns null before it is used.
     */
    @Override
    public Time getTime(final int parameterIndex, final Calendar cal) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getTimeInCalendar(cal, this.exceptions);
        }
    }
    
    /**
     * Converted by param.getTimestampValue; SQL NULL gives null.
     */
    @Override
    public Timestamp getTimestamp(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getTimestampValue(this.exceptions);
        }
    }
    
    /**
     * The Calendar goes to getTimestampInCalendar; a NULL parameter returns null before it is
     * used.
     */
    @Override
    public Timestamp getTimestamp(final int parameterIndex, final Calendar cal) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getTimestampInCalendar(cal, this.exceptions);
        }
    }
    
    /**
     * Registers an output at an index: the caller's code is translated by mapLegacyType, the
     * mapped code is checked by checkBulkSupport, and a fresh ParameterValue with scale -1 is
     * stored in slot 2. Registration must precede the reads, because findParameter looks in slot 2
     * first.
     */
    @Override
    public void registerOutParameter(final int parameterIndex, final int sqlType) throws SQLException {
        synchronized (this.lock) {
            // The mapping runs before the guard, so the guard still decides whether anything is
            // stored.
            final int mappedType = this.mapLegacyType(sqlType);
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            // checkBulkSupport receives the mapped type, so any rejection refers to the translated
            // code rather than the caller's original one.
            this.checkBulkSupport(mappedType);
            this.currentParams.setParameter(parameterIndex, 2, new ParameterValue(mappedType, -1, this.connection));
        }
    }
    
    /**
     * Same as the two-argument form except that the caller's scale is kept on the ParameterValue
     * in place of -1; no range check on it happens here.
     */
    @Override
    public void registerOutParameter(final int parameterIndex, final int sqlType, final int scale) throws SQLException {
        synchronized (this.lock) {
            final int mappedType = this.mapLegacyType(sqlType);
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            this.checkBulkSupport(mappedType);
            this.currentParams.setParameter(parameterIndex, 2, new ParameterValue(mappedType, scale, this.connection));
        }
    }
    
    /**
     * Same as the two-argument form, plus the type name.
     */
    @Override
    public void registerOutParameter(final int parameterIndex, final int sqlType, final String typeName) throws SQLException {
        synchronized (this.lock) {
            final int mappedType = this.mapLegacyType(sqlType);
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            this.checkBulkSupport(mappedType);
            final ParameterValue param = new ParameterValue(mappedType, -1, this.connection);
            this.currentParams.setParameter(parameterIndex, 2, param);
            // typeName is assigned after the ParameterValue was handed to setParameter; the other
            // index overloads leave it unset.
            param.typeName = typeName;
        }
    }
    
    /**
     * Inspects no parameter itself; it returns whatever the last getter recorded, and it is still
     * subject to the 6009 guard.
     */
    @Override
    public boolean wasNull() throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            return this.lastWasNull;
        }
    }
    
    /**
     * Looks up idx in slot 2 first and falls back to slot 1, so a parameter bound by a setter but
     * never registered is also readable. If neither slot has it, 6010 is raised with SQLState
     * 07009. A value not yet present is sought in stages: ask delegate for output data, then skip
     * the remaining results, then fall back to the slot-1 entry or raise 6025.
     */
    ParameterValue findParameter(final int idx) throws SQLException {
        ParameterValue param = this.currentParams.getParameter(idx, 2);
        if (param == null) {
            param = this.currentParams.getParameter(idx, 1);
        }
        if (param == null) {
            throw this.exceptions.createExceptionWithText(6010, "07009");
        }
        if (!param.hasValue()) {
            // Output value not yet available: fetch it, draining pending results if needed
            this.delegate.getOutParameterData();
            // When getOutParameterData leaves the value empty, the open result sets are closed
            // with closeResultSets(3, true) and the remaining results are skipped before hasValue
            // is checked again.
            if (!param.hasValue()) {
                this.closeResultSets(3, true);
                // The loop ends only when currentResultType reaches 1. Each skipped result adds
                // warning 6084 when its type is 3 and 6083 otherwise, so discarded results leave a
                // trace in this statement's warnings.
                while (this.currentResultType != 1) {
                    if (this.currentResultType == 3) {
                        this.warnings.add(6084);
                    }
                    else {
                        this.warnings.add(6083);
                    }
                    this.advanceToNextResult();
                }
                // If the value is still empty after skipping results, the slot-1 entry for the
                // same index is returned instead, and 6025 is raised only when none exists. The
                // object returned can therefore be the bound input rather than an output.
                if (!param.hasValue()) {
                    final ParameterValue paramValue = this.currentParams.getParameter(idx, 1);
                    if (paramValue == null) {
                        throw this.exceptions.createException(6025);
                    }
                    return paramValue;
                }
            }
        }
        return param;
    }
    
    /**
     * Name-based counterpart of findParameter with two differences: it consults only slot 2, and
     * it has no slot-1 fallback. An unregistered name raises 6010 with 07009, and a value still
     * missing after the results are skipped raises 6025.
     */
    ParameterValue findNamedParameter(final String parameterName) throws SQLException {
        final ParameterValue param = this.currentParams.findParameter(parameterName, 2);
        if (param == null) {
            throw this.exceptions.createExceptionWithText(6010, "07009");
        }
        // Same fetch order as findParameter: delegate output data first, then closing and skipping
        // results.
        if (!param.hasValue()) {
            this.delegate.getOutParameterData();
            if (!param.hasValue()) {
                this.closeResultSets(3, true);
                // Warnings 6084 and 6083 are added per skipped result exactly as in findParameter.
                while (this.currentResultType != 1) {
                    if (this.currentResultType == 3) {
                        this.warnings.add(6084);
                    }
                    else {
                        this.warnings.add(6083);
                    }
                    this.advanceToNextResult();
                }
                if (!param.hasValue()) {
                    throw this.exceptions.createException(6025);
                }
            }
        }
        return param;
    }
    
    /**
     * Named registration first asks the connection's metadata for supportsNamedParameters and
     * raises 6003 when it is false. That check comes before the mapping and the 6009 guard, the
     * reverse of the order the named setters use. The value is stored by name in slot 2 through
     * putParameter.
     */
    @Override
    public void registerOutParameter(final String parameterName, final int sqlType) throws SQLException {
        synchronized (this.lock) {
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.registerOutParameter" });
            }
            final int mappedType = this.mapLegacyType(sqlType);
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            this.checkBulkSupport(mappedType);
            this.currentParams.putParameter(parameterName, 2, new ParameterValue(mappedType, -1, this.connection));
        }
    }
    
    /**
     * As the two-argument named form, but the caller's scale is stored on the new ParameterValue.
     */
    @Override
    public void registerOutParameter(final String parameterName, final int sqlType, final int scale) throws SQLException {
        synchronized (this.lock) {
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.registerOutParameter" });
            }
            final int mappedType = this.mapLegacyType(sqlType);
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            this.checkBulkSupport(mappedType);
            this.currentParams.putParameter(parameterName, 2, new ParameterValue(mappedType, scale, this.connection));
        }
    }
    
    /**
     * As the two-argument named form; typeName is set on the value after putParameter received it.
     */
    @Override
    public void registerOutParameter(final String parameterName, final int sqlType, final String typeName) throws SQLException {
        synchronized (this.lock) {
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.registerOutParameter" });
            }
            final int mappedType = this.mapLegacyType(sqlType);
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            this.checkBulkSupport(mappedType);
            final ParameterValue param = new ParameterValue(mappedType, -1, this.connection);
            this.currentParams.putParameter(parameterName, 2, param);
            param.typeName = typeName;
        }
    }
    
    /**
     * Raises 6003 on every call, without the guard or the named-parameter check and without taking
     * the lock.
     */
    @Override
    public void setURL(final String parameterName, final URL val) throws SQLException {
        throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setURL" });
    }
    
    /**
     * Binds null under the caller's sqlType, with BaseData.toInternalType supplying the internal
     * type; bindParameter compares and stores the raw sqlType.
     */
    @Override
    public void setNull(final String parameterName, final int sqlType) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setNull" });
            }
            this.bindParameter(parameterName, null, BaseData.toInternalType(sqlType), sqlType, -1);
        }
    }
    
    /**
     * The primitive named setters write the ParameterValue directly instead of calling
     * bindParameter, so checkBulkSupport is not run on this path and pv.scale is left as it was.
     * getParameterByName supplies the value object for the name.
     */
    @Override
    public void setBoolean(final String parameterName, final boolean x) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setBoolean" });
            }
            final ParameterValue pv = this.currentParams.getParameterByName(parameterName);
            // The old type is read before it is overwritten, so described is cleared only on an
            // actual change to Types.BIT (-7); repeated setBoolean calls keep the cached
            // description.
            if (pv.sqlType != -7) {
                this.currentParams.described = false;
            }
            pv.setBoolean(x);
            pv.sqlType = -7;
        }
    }
    
    /**
     * Same direct-write pattern with Types.TINYINT (-6); described is cleared only when the
     * previous type differs.
     */
    @Override
    public void setByte(final String parameterName, final byte x) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setByte" });
            }
            final ParameterValue pv = this.currentParams.getParameterByName(parameterName);
            if (pv.sqlType != -6) {
                this.currentParams.described = false;
            }
            pv.setByte(x);
            pv.sqlType = -6;
        }
    }
    
    /**
     * Same direct-write pattern with Types.SMALLINT (5).
     */
    @Override
    public void setShort(final String parameterName, final short x) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setShort" });
            }
            final ParameterValue pv = this.currentParams.getParameterByName(parameterName);
            if (pv.sqlType != 5) {
                this.currentParams.described = false;
            }
            pv.setShort(x);
            pv.sqlType = 5;
        }
    }
    
    /**
     * Same direct-write pattern with Types.INTEGER (4).
     */
    @Override
    public void setInt(final String parameterName, final int x) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setInt" });
            }
            final ParameterValue pv = this.currentParams.getParameterByName(parameterName);
            if (pv.sqlType != 4) {
                this.currentParams.described = false;
            }
            pv.setInt(x);
            pv.sqlType = 4;
        }
    }
    
    /**
     * Same direct-write pattern with Types.BIGINT (-5).
     */
    @Override
    public void setLong(final String parameterName, final long x) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setLong" });
            }
            final ParameterValue pv = this.currentParams.getParameterByName(parameterName);
            if (pv.sqlType != -5) {
                this.currentParams.described = false;
            }
            pv.setLong(x);
            pv.sqlType = -5;
        }
    }
    
    /**
     * Same direct-write pattern with Types.REAL (7).
     */
    @Override
    public void setFloat(final String parameterName, final float x) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setFloat" });
            }
            final ParameterValue pv = this.currentParams.getParameterByName(parameterName);
            if (pv.sqlType != 7) {
                this.currentParams.described = false;
            }
            pv.setFloat(x);
            pv.sqlType = 7;
        }
    }
    
    /**
     * Same direct-write pattern with Types.DOUBLE (8).
     */
    @Override
    public void setDouble(final String parameterName, final double x) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setDouble" });
            }
            final ParameterValue pv = this.currentParams.getParameterByName(parameterName);
            if (pv.sqlType != 8) {
                this.currentParams.described = false;
            }
            pv.setDouble(x);
            pv.sqlType = 8;
        }
    }
    
    /**
     * Bound through bindParameter with internal type 8 and Types.NUMERIC (2); scale -1 keeps
     * bindParameter out of its rescaling branch.
     */
    @Override
    public void setBigDecimal(final String parameterName, final BigDecimal x) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setBigDecimal" });
            }
            this.bindParameter(parameterName, x, 8, 2, -1);
        }
    }
    
    /**
     * Bound with internal type 10 and Types.VARCHAR (12); a null string binds a null value.
     */
    @Override
    public void setString(final String parameterName, final String x) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setString" });
            }
            this.bindParameter(parameterName, x, 10, 12, -1);
        }
    }
    
    /**
     * Bound with internal type 2 and Types.VARBINARY (-3).
     */
    @Override
    public void setBytes(final String parameterName, final byte[] x) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setBytes" });
            }
            this.bindParameter(parameterName, x, 2, -3, -1);
        }
    }
    
    /**
     * The Date is cloned before binding, so later changes the caller makes to that object do not
     * reach the bound value; null is bound as null with Types.DATE (91).
     */
    @Override
    public void setDate(final String parameterName, Date x) throws SQLException {
        if (x != null) {
            x = (Date)x.clone();
        }
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setDate" });
            }
            this.bindParameter(parameterName, x, 11, 91, -1);
        }
    }
    
    /**
     * Cloned for the same reason as in setDate, then bound with internal type 12 and Types.TIME
     * (92).
     */
    @Override
    public void setTime(final String parameterName, Time x) throws SQLException {
        if (x != null) {
            x = (Time)x.clone();
        }
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setTime" });
            }
            this.bindParameter(parameterName, x, 12, 92, -1);
        }
    }
    
    /**
     * The value bound is the one returned by BaseData.adjustForCalendar(x, cal, true), not x
     * itself; the call happens after both checks.
     */
    @Override
    public void setTime(final String parameterName, final Time x, final Calendar cal) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setTime" });
            }
            final Time adjustedTime = BaseData.adjustForCalendar(x, cal, true);
            this.bindParameter(parameterName, adjustedTime, 12, 92, -1);
        }
    }
    
    /**
     * A non-null timestamp is wrapped in a TimestampValue with a null calendar. Null binds a plain
     * null with the same codes: internal 13 and Types.TIMESTAMP (93).
     */
    @Override
    public void setTimestamp(final String parameterName, final Timestamp x) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setTimestamp" });
            }
            if (x == null) {
                this.bindParameter(parameterName, null, 13, 93, -1);
            }
            else {
                this.bindParameter(parameterName, new TimestampValue(x, null), 13, 93, -1);
            }
        }
    }
    
    /**
     * Same as the form above, except that the calendar travels inside the TimestampValue; it is
     * not applied during binding.
     */
    @Override
    public void setTimestamp(final String parameterName, final Timestamp x, final Calendar cal) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setTimestamp" });
            }
            if (x == null) {
                this.bindParameter(parameterName, null, 13, 93, -1);
            }
            else {
                this.bindParameter(parameterName, new TimestampValue(x, cal), 13, 93, -1);
            }
        }
    }
    
    /**
     * Widens the int length to long and delegates, so the checks and the stream wrapping are kept
     * in one place.
     */
    @Override
    public void setAsciiStream(final String parameterName, final InputStream x, final int length) throws SQLException {
        synchronized (this.lock) {
            this.setAsciiStream(parameterName, x, (long)length);
        }
    }
    
    /**
     * Widens the int length to long and delegates to the long overload.
     */
    @Override
    public void setBinaryStream(final String parameterName, final InputStream x, final int length) throws SQLException {
        synchronized (this.lock) {
            this.setBinaryStream(parameterName, x, (long)length);
        }
    }
    
    /**
     * Shared binding step for the name-based setters. It checks the SQL type with
     * checkBulkSupport, rescales NUMERIC or DECIMAL values when a scale is given, then stores
     * internal type, value and scale on the ParameterValue found by name. Callers hold the lock
     * and have already run the guard and the named-parameter check.
     */
    protected final void bindParameter(final String parameterName, Object val, int type, final int sqlType, int scale) throws SQLException {
        this.checkBulkSupport(sqlType);
        // Rescaling applies only to Types.DECIMAL (3) or NUMERIC (2) with an explicit scale. The
        // value is wrapped by createDataWithValue and turned into a BigDecimal at that scale, and
        // then type becomes 8 and scale -1, so the stored value is not scaled twice. Example:
        // sqlType 2 with scale 1 stores a BigDecimal of scale 1 and pv.scale -1.
        if (scale != -1 && (sqlType == 3 || sqlType == 2)) {
            // Apply the requested scale to numeric/decimal values up front
            val = this.connection.implConnection.createDataWithValue(type, NullColumnType.INSTANCE, val).toBigDecimal(scale, this.exceptions);
            type = 8;
            scale = -1;
        }
        final ParameterValue pv = this.currentParams.getParameterByName(parameterName);
        // A changed SQL type for an existing name clears currentParams.described; binding the same
        // type again leaves the description in place.
        if (pv.sqlType != sqlType) {
            pv.sqlType = sqlType;
            this.currentParams.described = false;
        }
        // Value and scale are written after the type bookkeeping, and scale is overwritten on
        // every bind, so -1 from a later setter replaces a scale set by an earlier setObject.
        pv.setValue(type, val);
        pv.scale = scale;
    }
    
    /**
     * Chooses the binding by the Java type of x. An NClob or SQLXML value is handled specially;
     * other values get an internal type from BaseData.internalTypeFor(x, mappedType), where 0
     * raises 6069. Lobs that are not this driver's implementation, or belong to another
     * connection, are re-sent as streams. Everything else is bound directly, with Timestamps
     * wrapped and other values passed through wrapStream with the scale.
     */
    @Override
    public void setObject(final String parameterName, Object x, final int sqlType, final int scale) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setObject" });
            }
            final int mappedType = this.mapLegacyType(sqlType);
            // An NClobImpl created on this same connection is bound as the object itself with
            // internal type 20. Any other NClob is copied through setNCharacterStream, using its
            // length cast to int.
            if (x != null && x instanceof NClob) {
                if (x instanceof NClobImpl && ((NClobImpl)x).connection == this.connection) {
                    this.bindParameter(parameterName, x, 20, mappedType, -1);
                }
                else {
                    this.setNCharacterStream(parameterName, ((NClob)x).getCharacterStream(), (int)((NClob)x).length());
                }
            }
            else if (x != null && x instanceof SQLXML) {
                Reader reader;
                // A SqlXmlValue is read through openReader, any other SQLXML through
                // getCharacterStream. Either reader is bound inside a LengthLimitedReader with
                // length -1 and its checks disabled.
                if (x instanceof SqlXmlValue) {
                    reader = ((SqlXmlValue)x).openReader();
                }
                else {
                    reader = ((SQLXML)x).getCharacterStream();
                }
                final LengthLimitedReader limitedReader = new LengthLimitedReader(reader, -1L, this.connection, this.exceptions);
                limitedReader.disableChecks();
                // The caller's scale is passed on here, but bindParameter uses it only for sqlType
                // 2 or 3.
                this.bindParameter(parameterName, limitedReader, 18, mappedType, scale);
            }
            else {
                final int type = BaseData.internalTypeFor(x, mappedType);
                if (type == 0) {
                    throw this.exceptions.createException(6069);
                }
                // A value with internal type 20 that is not this connection's ClobImpl is
                // streamed. isNationalCharType on the mapped type picks setNCharacterStream or
                // setCharacterStream, so a national-character target keeps national binding.
                if (type == 20 && (!(x instanceof ClobImpl) || ((ClobImpl)x).connection != this.connection)) {
                    if (isNationalCharType(mappedType)) {
                        this.setNCharacterStream(parameterName, ((Clob)x).getCharacterStream(), (int)((Clob)x).length());
                    }
                    else {
                        this.setCharacterStream(parameterName, ((Clob)x).getCharacterStream(), (int)((Clob)x).length());
                    }
                }
                else if (type == 19 && (!(x instanceof BlobImpl) || ((BlobImpl)x).connection != this.connection)) {
                    // A value with internal type 19 that is not this connection's BlobImpl is
                    // re-sent as a binary stream, using its length cast to int.
                    this.setBinaryStream(parameterName, ((Blob)x).getBinaryStream(), (int)((Blob)x).length());
                }
                else {
                    // Timestamps are wrapped in a TimestampValue without a calendar. Every other
                    // value goes through wrapStream, which receives the caller's scale in this
                    // overload and -1 in the three-argument one.
                    if (type == 13) {
                        if (x != null) {
                            x = new TimestampValue((Timestamp)x, null);
                        }
                    }
                    else {
                        x = this.wrapStream(x, scale);
                    }
                    this.bindParameter(parameterName, x, type, mappedType, scale);
                }
            }
        }
    }
    
    /**
     * Follows the same decision path as the four-argument form, but binds with scale -1 throughout
     * and raises 6033, not 6069, when no internal type is found. Its SQLXML branch also tolerates
     * a null reader and binds null in that case.
     */
    @Override
    public void setObject(final String parameterName, Object x, final int sqlType) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setObject" });
            }
            final int mappedType = this.mapLegacyType(sqlType);
            if (x != null && x instanceof NClob) {
                if (x instanceof NClobImpl && ((NClobImpl)x).connection == this.connection) {
                    this.bindParameter(parameterName, x, 20, mappedType, -1);
                }
                else {
                    this.setNCharacterStream(parameterName, ((NClob)x).getCharacterStream(), (int)((NClob)x).length());
                }
            }
            else if (x != null && x instanceof SQLXML) {
                Reader reader;
                if (x instanceof SqlXmlValue) {
                    reader = ((SqlXmlValue)x).openReader();
                }
                else {
                    reader = ((SQLXML)x).getCharacterStream();
                }
                LengthLimitedReader limitedReader = null;
                // Only a non-null reader is wrapped; otherwise limitedReader stays null and a null
                // value is bound as SQLXML.
                if (reader != null) {
                    limitedReader = new LengthLimitedReader(reader, -1L, this.connection, this.exceptions);
                    limitedReader.disableChecks();
                }
                this.bindParameter(parameterName, limitedReader, 18, mappedType, -1);
            }
            else {
                final int type = BaseData.internalTypeFor(x, mappedType);
                if (type == 0) {
                    throw this.exceptions.createException(6033);
                }
                if (type == 20 && (!(x instanceof ClobImpl) || ((ClobImpl)x).connection != this.connection)) {
                    if (isNationalCharType(mappedType)) {
                        this.setNCharacterStream(parameterName, ((Clob)x).getCharacterStream(), (int)((Clob)x).length());
                    }
                    else {
                        this.setCharacterStream(parameterName, ((Clob)x).getCharacterStream(), (int)((Clob)x).length());
                    }
                }
                else if (type == 19 && (!(x instanceof BlobImpl) || ((BlobImpl)x).connection != this.connection)) {
                    this.setBinaryStream(parameterName, ((Blob)x).getBinaryStream(), (int)((Blob)x).length());
                }
                else {
                    if (type == 13) {
                        if (x != null) {
                            x = new TimestampValue((Timestamp)x, null);
                        }
                    }
                    else {
                        x = this.wrapStream(x, -1L);
                    }
                    this.bindParameter(parameterName, x, type, mappedType, -1);
                }
            }
        }
    }
    
    /**
     * Without a target type the binding depends on x alone. An NClob binds as Types.NCLOB (2011)
     * and a SQLXML as 2009. Other values take their internal type from BaseData.internalTypeOf,
     * and the SQL type is derived back from it by AbstractConnectionImpl.mapSqlType.
     */
    @Override
    public void setObject(final String parameterName, final Object x) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setObject" });
            }
            if (x != null && x instanceof NClob) {
                if (x instanceof NClobImpl && ((NClobImpl)x).connection == this.connection) {
                    this.bindParameter(parameterName, x, 20, 2011, -1);
                }
                else {
                    this.setNCharacterStream(parameterName, ((NClob)x).getCharacterStream(), (int)((NClob)x).length());
                }
            }
            else if (x != null && x instanceof SQLXML) {
                Reader reader;
                if (x instanceof SqlXmlValue) {
                    reader = ((SqlXmlValue)x).openReader();
                }
                else {
                    reader = ((SQLXML)x).getCharacterStream();
                }
                final LengthLimitedReader limitedReader = new LengthLimitedReader(reader, -1L, this.connection, this.exceptions);
                limitedReader.disableChecks();
                this.bindParameter(parameterName, limitedReader, 18, 2009, -1);
            }
            else {
                // A result of 0 from internalTypeOf is rejected with 6033 before any binding.
                final int type = BaseData.internalTypeOf(x);
                if (type == 0) {
                    throw this.exceptions.createException(6033);
                }
                if (type == 20 && (!(x instanceof ClobImpl) || ((ClobImpl)x).connection != this.connection)) {
                    // Clobs from another connection or implementation always go through
                    // setCharacterStream here; this overload makes no national-character choice.
                    this.setCharacterStream(parameterName, ((Clob)x).getCharacterStream(), (int)((Clob)x).length());
                }
                else if (type == 19 && (!(x instanceof BlobImpl) || ((BlobImpl)x).connection != this.connection)) {
                    this.setBinaryStream(parameterName, ((Blob)x).getBinaryStream(), (int)((Blob)x).length());
                }
                else {
                    Object value;
                    if (type == 13) {
                        value = new TimestampValue((Timestamp)x, null);
                    }
                    else {
                        value = this.wrapStream(x, -1L);
                    }
                    final AbstractConnectionImpl implCon = this.delegate.connection;
                    // The SQL type given to bindParameter comes from the internal type, so the
                    // described check compares against this derived code.
                    final int mappedType = AbstractConnectionImpl.mapSqlType(type);
                    this.bindParameter(parameterName, value, type, mappedType, -1);
                }
            }
        }
    }
    
    /**
     * Widens the int length to long and delegates to the long overload.
     */
    @Override
    public void setCharacterStream(final String parameterName, final Reader x, final int length) throws SQLException {
        synchronized (this.lock) {
            this.setCharacterStream(parameterName, x, (long)length);
        }
    }
    
    /**
     * Unlike setDate without a calendar, the date becomes a Timestamp built from its millisecond
     * value and is bound with internal type 13 inside a TimestampValue that carries the calendar.
     * The SQL type stays Types.DATE (91).
     */
    @Override
    public void setDate(final String parameterName, final Date x, final Calendar calendar) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setDate" });
            }
            if (x == null) {
                this.bindParameter(parameterName, null, 13, 91, -1);
            }
            else {
                final Timestamp ts = new Timestamp(x.getTime());
                this.bindParameter(parameterName, new TimestampValue(ts, calendar), 13, 91, -1);
            }
        }
    }
    
    /**
     * The type name is not used; the call is identical to setNull(parameterName, sqlType), guard
     * included.
     */
    @Override
    public void setNull(final String parameterName, final int sqlType, final String typeName) throws SQLException {
        this.setNull(parameterName, sqlType);
    }
    
    /**
     * The named getters share one shape: guard, named-parameter support check, findNamedParameter,
     * record the null state, convert. Unlike getString(int), this form has no -100008 cursor
     * branch.
     */
    @Override
    public String getString(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getString" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getString(-1, this.exceptions);
        }
    }
    
    /**
     * SQL NULL becomes false; use wasNull to tell it apart from a stored false.
     */
    @Override
    public boolean getBoolean(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getBoolean" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return false;
            }
            return param.getBoolean(this.exceptions);
        }
    }
    
    /**
     * SQL NULL becomes 0; conversion is left to ParameterValue.getByte.
     */
    @Override
    public byte getByte(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getByte" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return 0;
            }
            return param.getByte(this.exceptions);
        }
    }
    
    /**
     * SQL NULL becomes 0; conversion is left to ParameterValue.getShort.
     */
    @Override
    public short getShort(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getShort" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return 0;
            }
            return param.getShort(this.exceptions);
        }
    }
    
    /**
     * SQL NULL becomes 0; conversion is left to ParameterValue.getInt.
     */
    @Override
    public int getInt(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getInt" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return 0;
            }
            return param.getInt(this.exceptions);
        }
    }
    
    /**
     * SQL NULL becomes 0L; conversion is left to ParameterValue.getLong.
     */
    @Override
    public long getLong(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getLong" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return 0L;
            }
            return param.getLong(this.exceptions);
        }
    }
    
    /**
     * SQL NULL becomes 0.0f; conversion is left to ParameterValue.getFloat.
     */
    @Override
    public float getFloat(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getFloat" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return 0.0f;
            }
            return param.getFloat(this.exceptions);
        }
    }
    
    /**
     * SQL NULL becomes 0.0; conversion is left to ParameterValue.getDouble.
     */
    @Override
    public double getDouble(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getDouble" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return 0.0;
            }
            return param.getDouble(this.exceptions);
        }
    }
    
    /**
     * As getBytes(int): a new value is created from the connection properties on every call and
     * handed to param.getBytes with -1.
     */
    @Override
    public byte[] getBytes(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getBytes" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getBytes(-1, param.createValue(this.connection.getConnectionProperties()), this.exceptions);
        }
    }
    
    /**
     * Converted by param.getDate; SQL NULL gives null.
     */
    @Override
    public Date getDate(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getDate" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getDate(this.exceptions);
        }
    }
    
    /**
     * Converted by param.getTime; SQL NULL gives null.
     */
    @Override
    public Time getTime(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getTime" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getTime(this.exceptions);
        }
    }
    
    /**
     * Converted by param.getTimestampValue; SQL NULL gives null.
     */
    @Override
    public Timestamp getTimestamp(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getTimestamp" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getTimestampValue(this.exceptions);
        }
    }
    
    /**
     * Same conversion as getObject(int), minus the cursor branch, so internal type 99 goes
     * straight to getObjectAs when the parameter is addressed by name.
     */
    @Override
    public Object getObject(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getObject" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            if (param.sqlType == 2009) {
                return ObjectConverters.toSQLXML(param.getData(), this.connection, this.exceptions);
            }
            if (param.sqlType == 2011) {
                return ObjectConverters.toNClob(param.getData(), this.connection, this.exceptions);
            }
            final int resultType = BaseData.toInternalType(param.sqlType);
            return param.getObjectAs(resultType, -1, this.connection, this.exceptions);
        }
    }
    
    @Override
    public BigDecimal getBigDecimal(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getBigDecimal" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getBigDecimal(this.exceptions);
        }
    }
    
    /**
     * The type map is not consulted; the call is the same as getObject(parameterName).
     */
    @Override
    public Object getObject(final String parameterName, final Map map) throws SQLException {
        synchronized (this.lock) {
            return this.getObject(parameterName);
        }
    }
    
    /**
     * Raises 6003 on every call, without the lock, the guard or a lookup.
     */
    @Override
    public Ref getRef(final String parameterName) throws SQLException {
        throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getRef" });
    }
    
    /**
     * Same type rule as getBlob(int): BLOB, or LONGVARBINARY only with enableXlobOnLongVarX; the
     * check precedes the lastWasNull update.
     */
    @Override
    public Blob getBlob(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getBlob" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            if (param.sqlType != 2004 && (param.sqlType != -4 || !this.connection.implConnection.enableXlobOnLongVarX())) {
                throw this.exceptions.createException(6008);
            }
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getBlob(this.connection, this.exceptions);
        }
    }
    
    /**
     * Same acceptance rule as getClob(int), with -10, 2005 and 2011 unconditional and -1 or -16
     * only with the flag on.
     */
    @Override
    public Clob getClob(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getClob" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            if (param.sqlType != 2005 && param.sqlType != -10 && param.sqlType != 2011 && (param.sqlType != -1 && param.sqlType != -16 || !this.connection.implConnection.enableXlobOnLongVarX())) {
                throw this.exceptions.createException(6008);
            }
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getClob(this.connection, this.exceptions);
        }
    }
    
    /**
     * Wraps the named parameter's array value in a BaseArray bound to this connection; SQL NULL
     * gives null.
     */
    @Override
    public Array getArray(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getBigDecimal" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return new BaseArray(this.connection, param.getArrayValue(this.exceptions));
        }
    }
    
    /**
     * The Calendar goes to getDateInCalendar; a NULL parameter returns null before it is used.
     */
    @Override
    public Date getDate(final String parameterName, final Calendar cal) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getDate" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getDateInCalendar(cal, this.exceptions);
        }
    }
    
    /**
     * The Calendar goes to getTimeInCalendar; a NULL parameter returns null before it is used.
     */
    @Override
    public Time getTime(final String parameterName, final Calendar cal) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getTime" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getTimeInCalendar(cal, this.exceptions);
        }
    }
    
    /**
     * The Calendar goes to getTimestampInCalendar; a NULL parameter returns null before it is
     * used.
     */
    @Override
    public Timestamp getTimestamp(final String parameterName, final Calendar cal) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getTimestamp" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getTimestampInCalendar(cal, this.exceptions);
        }
    }
    
    /**
     * Raises 6003 on every call; no lookup and no lock.
     */
    @Override
    public URL getURL(final int parameterIndex) throws SQLException {
        throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getURL" });
    }
    
    /**
     * Raises 6003 on every call, as the index form does.
     */
    @Override
    public URL getURL(final String parameterName) throws SQLException {
        throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getURL" });
    }
    
    /**
     * The reader comes from param.getCharacterStream with -1 and this connection; SQL NULL gives
     * null.
     */
    @Override
    public Reader getCharacterStream(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getCharacterStream(-1, this.connection, this.exceptions);
        }
    }
    
    /**
     * Named form of getCharacterStream with the same -1 argument and null handling.
     */
    @Override
    public Reader getCharacterStream(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getCharacterStream" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return param.getCharacterStream(-1, this.connection, this.exceptions);
        }
    }
    
    /**
     * Returns exactly what getCharacterStream(int) returns; no national-character handling is done
     * here.
     */
    @Override
    public Reader getNCharacterStream(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            return this.getCharacterStream(parameterIndex);
        }
    }
    
    /**
     * Returns exactly what getCharacterStream(String) returns.
     */
    @Override
    public Reader getNCharacterStream(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            return this.getCharacterStream(parameterName);
        }
    }
    
    /**
     * Delegates to getString(int), so the -100008 cursor branch applies to this method too.
     */
    @Override
    public String getNString(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            return this.getString(parameterIndex);
        }
    }
    
    /**
     * Delegates to getString(String); no national-character handling is done here.
     */
    @Override
    public String getNString(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            return this.getString(parameterName);
        }
    }
    
    /**
     * No length given, so -1 is passed on to the long overload.
     */
    @Override
    public void setAsciiStream(final String parameterName, final InputStream x) throws SQLException {
        synchronized (this.lock) {
            this.setAsciiStream(parameterName, x, -1L);
        }
    }
    
    /**
     * A non-null stream is wrapped in a LengthLimitedStream with the given length and its checks
     * disabled, then bound as internal type 15 with Types.LONGVARCHAR (-1). Null binds a null
     * value with the same codes.
     */
    @Override
    public void setAsciiStream(final String parameterName, final InputStream x, final long length) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setAsciiStream" });
            }
            if (x != null) {
                final LengthLimitedStream limitedStream = new LengthLimitedStream(x, length, this.connection, this.exceptions);
                limitedStream.disableChecks();
                this.bindParameter(parameterName, limitedStream, 15, -1, -1);
            }
            else {
                this.bindParameter(parameterName, null, 15, -1, -1);
            }
        }
    }
    
    /**
     * No length given, so -1 is passed on to the long overload.
     */
    @Override
    public void setBinaryStream(final String parameterName, final InputStream x) throws SQLException {
        synchronized (this.lock) {
            this.setBinaryStream(parameterName, x, -1L);
        }
    }
    
    /**
     * Same wrapping as setAsciiStream, but bound as internal type 14 with Types.LONGVARBINARY
     * (-4).
     */
    @Override
    public void setBinaryStream(final String parameterName, final InputStream x, final long length) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setBinaryStream" });
            }
            if (x != null) {
                final LengthLimitedStream limitedStream = new LengthLimitedStream(x, length, this.connection, this.exceptions);
                limitedStream.disableChecks();
                this.bindParameter(parameterName, limitedStream, 14, -4, -1);
            }
            else {
                this.bindParameter(parameterName, null, 14, -4, -1);
            }
        }
    }
    
    /**
     * Streams the Blob's full content with its own length; x is dereferenced directly, so a null x
     * throws NullPointerException.
     */
    @Override
    public void setBlob(final String parameterName, final Blob x) throws SQLException {
        synchronized (this.lock) {
            this.setBinaryStream(parameterName, x.getBinaryStream(), x.length());
        }
    }
    
    /**
     * Equivalent to setBinaryStream with length -1.
     */
    @Override
    public void setBlob(final String parameterName, final InputStream x) throws SQLException {
        synchronized (this.lock) {
            this.setBinaryStream(parameterName, x, -1L);
        }
    }
    
    /**
     * Equivalent to setBinaryStream with the given length.
     */
    @Override
    public void setBlob(final String parameterName, final InputStream x, final long length) throws SQLException {
        synchronized (this.lock) {
            this.setBinaryStream(parameterName, x, length);
        }
    }
    
    /**
     * No length given, so -1 is passed on to the long overload.
     */
    @Override
    public void setCharacterStream(final String parameterName, final Reader x) throws SQLException {
        synchronized (this.lock) {
            this.setCharacterStream(parameterName, x, -1L);
        }
    }
    
    /**
     * A non-null reader is wrapped in a LengthLimitedReader with checks disabled and bound as
     * internal type 18 with Types.LONGVARCHAR (-1); null binds a null value.
     */
    @Override
    public void setCharacterStream(final String parameterName, final Reader x, final long length) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setCharacterStream" });
            }
            if (x != null) {
                final LengthLimitedReader limitedReader = new LengthLimitedReader(x, length, this.connection, this.exceptions);
                limitedReader.disableChecks();
                this.bindParameter(parameterName, limitedReader, 18, -1, -1);
            }
            else {
                this.bindParameter(parameterName, null, 18, -1, -1);
            }
        }
    }
    
    /**
     * Streams the Clob's characters with its own length; a null x throws NullPointerException
     * before any check.
     */
    @Override
    public void setClob(final String parameterName, final Clob x) throws SQLException {
        synchronized (this.lock) {
            this.setCharacterStream(parameterName, x.getCharacterStream(), x.length());
        }
    }
    
    /**
     * Equivalent to setCharacterStream with length -1.
     */
    @Override
    public void setClob(final String parameterName, final Reader x) throws SQLException {
        synchronized (this.lock) {
            this.setCharacterStream(parameterName, x, -1L);
        }
    }
    
    /**
     * Equivalent to setCharacterStream with the given length.
     */
    @Override
    public void setClob(final String parameterName, final Reader x, final long length) throws SQLException {
        synchronized (this.lock) {
            this.setCharacterStream(parameterName, x, length);
        }
    }
    
    /**
     * No length given, so -1 is passed on to the long overload.
     */
    @Override
    public void setNCharacterStream(final String parameterName, final Reader x) throws SQLException {
        synchronized (this.lock) {
            this.setNCharacterStream(parameterName, x, -1L);
        }
    }
    
    /**
     * Same wrapping as setCharacterStream, but bound with Types.LONGNVARCHAR (-16), which getClob
     * and getNClob accept only with enableXlobOnLongVarX on.
     */
    @Override
    public void setNCharacterStream(final String parameterName, final Reader x, final long length) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setNCharacterStream" });
            }
            if (x != null) {
                final LengthLimitedReader limitedReader = new LengthLimitedReader(x, length, this.connection, this.exceptions);
                limitedReader.disableChecks();
                this.bindParameter(parameterName, limitedReader, 18, -16, -1);
            }
            else {
                this.bindParameter(parameterName, null, 18, -16, -1);
            }
        }
    }
    
    /**
     * Equivalent to setNCharacterStream with length -1.
     */
    @Override
    public void setNClob(final String parameterName, final Reader x) throws SQLException {
        synchronized (this.lock) {
            this.setNCharacterStream(parameterName, x, -1L);
        }
    }
    
    /**
     * Equivalent to setNCharacterStream with the given length.
     */
    @Override
    public void setNClob(final String parameterName, final Reader x, final long length) throws SQLException {
        synchronized (this.lock) {
            this.setNCharacterStream(parameterName, x, length);
        }
    }
    
    /**
     * Bound with internal type 10, like setString, but with Types.NVARCHAR (-9) as the SQL type.
     */
    @Override
    public void setNString(final String parameterName, final String x) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.setNString" });
            }
            this.bindParameter(parameterName, x, 10, -9, -1);
        }
    }
    
    /**
     * Accepts Types.CLOB (2005) and NCLOB (2011) unconditionally, and LONGVARCHAR (-1) or
     * LONGNVARCHAR (-16) only with enableXlobOnLongVarX. Unlike getClob, -10 is not accepted here.
     * The raw data is wrapped by ObjectConverters.toNClob.
     */
    @Override
    public NClob getNClob(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            // Example: sqlType -16 with the flag true makes the last clause false, so the read
            // proceeds. With the flag false every clause is true and 6008 is raised.
            if (param.sqlType != 2005 && param.sqlType != 2011 && (param.sqlType != -1 || !this.connection.implConnection.enableXlobOnLongVarX()) && (param.sqlType != -16 || !this.connection.implConnection.enableXlobOnLongVarX())) {
                throw this.exceptions.createException(6008);
            }
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return ObjectConverters.toNClob(param.getData(), this.connection, this.exceptions);
        }
    }
    
    /**
     * Same acceptance rule and NClob wrapping as the index form, reached through
     * findNamedParameter.
     */
    @Override
    public NClob getNClob(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getNClob" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            if (param.sqlType != 2005 && param.sqlType != 2011 && (param.sqlType != -1 || !this.connection.implConnection.enableXlobOnLongVarX()) && (param.sqlType != -16 || !this.connection.implConnection.enableXlobOnLongVarX())) {
                throw this.exceptions.createException(6008);
            }
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return ObjectConverters.toNClob(param.getData(), this.connection, this.exceptions);
        }
    }
    
    /**
     * Raises 6137 with the full signature as its argument on every call.
     */
    @Override
    public RowId getRowId(final int parameterIndex) throws SQLException {
        throw this.exceptions.createExceptionWithArgsOnly(6137, new String[] { "CallableStatement.getRowId(int parameterIndex)" });
    }
    
    /**
     * Raises 6137 with the full signature on every call.
     */
    @Override
    public RowId getRowId(final String parameterName) throws SQLException {
        throw this.exceptions.createExceptionWithArgsOnly(6137, new String[] { "CallableStatement.getRowId(String parameterName)" });
    }
    
    /**
     * No type check here: whatever raw data the parameter holds is handed to
     * ObjectConverters.toSQLXML.
     */
    @Override
    public SQLXML getSQLXML(final int parameterIndex) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            final ParameterValue param = this.findParameter(parameterIndex);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return ObjectConverters.toSQLXML(param.getData(), this.connection, this.exceptions);
        }
    }
    
    /**
     * Named form with the same unchecked conversion through ObjectConverters.toSQLXML.
     */
    @Override
    public SQLXML getSQLXML(final String parameterName) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getSQLXML" });
            }
            final ParameterValue param = this.findNamedParameter(parameterName);
            this.lastWasNull = param.isNull();
            if (this.lastWasNull) {
                return null;
            }
            return ObjectConverters.toSQLXML(param.getData(), this.connection, this.exceptions);
        }
    }
    
    /**
     * Streams the NClob's characters with its own length through the named setNCharacterStream; a
     * null x throws NullPointerException.
     */
    @Override
    public void setNClob(final String parameterName, final NClob x) throws SQLException {
        synchronized (this.lock) {
            this.setNCharacterStream(parameterName, x.getCharacterStream(), x.length());
        }
    }
    
    /**
     * Uses the index-based setNCharacterStream with the NClob's own length.
     */
    @Override
    public void setNClob(final int parameterIndex, final NClob x) throws SQLException {
        synchronized (this.lock) {
            this.setNCharacterStream(parameterIndex, x.getCharacterStream(), x.length());
        }
    }
    
    /**
     * Raises 6137 on every call, without the guard.
     */
    @Override
    public void setRowId(final String parameterName, final RowId x) throws SQLException {
        throw this.exceptions.createExceptionWithArgsOnly(6137, new String[] { "CallableStatement.setRowId(String parameterName, RowId x)" });
    }
    
    /**
     * Index-based, so only the 6009 guard applies. The reader, from openReader for a SqlXmlValue
     * or getCharacterStream otherwise, is wrapped with length -1 and bound through the index
     * overload of bindParameter as internal type 18 and Types.SQLXML (2009).
     */
    @Override
    public void setSQLXML(final int parameterIndex, final SQLXML xmlval) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (xmlval != null) {
                Reader reader;
                if (xmlval instanceof SqlXmlValue) {
                    reader = ((SqlXmlValue)xmlval).openReader();
                }
                else {
                    reader = xmlval.getCharacterStream();
                }
                final LengthLimitedReader limitedReader = new LengthLimitedReader(reader, -1L, this.connection, this.exceptions);
                limitedReader.disableChecks();
                this.bindParameter(parameterIndex, limitedReader, 18, 2009, -1);
            }
            else {
                this.bindParameter(parameterIndex, null, 18, 2009, -1);
            }
        }
    }
    
    /**
     * Named form: same reader choice and wrapping as the index form, preceded by the
     * named-parameter support check.
     */
    @Override
    public void setSQLXML(final String parameterName, final SQLXML xmlval) throws SQLException {
        synchronized (this.lock) {
            if (this.state == 4 || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
                throw this.exceptions.createException(6009);
            }
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "CallableStatement.getNClob" });
            }
            if (xmlval != null) {
                Reader reader;
                if (xmlval instanceof SqlXmlValue) {
                    reader = ((SqlXmlValue)xmlval).openReader();
                }
                else {
                    reader = xmlval.getCharacterStream();
                }
                final LengthLimitedReader limitedReader = new LengthLimitedReader(reader, -1L, this.connection, this.exceptions);
                limitedReader.disableChecks();
                this.bindParameter(parameterName, limitedReader, 18, 2009, -1);
            }
            else {
                this.bindParameter(parameterName, null, 18, 2009, -1);
            }
        }
    }
    
    /**
     * Raises 6137 on every call, without the guard.
     */
    @Override
    public void setRowId(final int parameterIndex, final RowId x) throws SQLException {
        throw this.exceptions.createExceptionWithArgsOnly(6137, new String[] { "CallableStatement.setRowId(int parameterIndex, RowId x)" });
    }
    
    /**
     * Answered by SafeCast.canCast against this object; no wrapped delegate is consulted.
     */
    @Override
    public boolean isWrapperFor(final Class<?> iface) {
        return SafeCast.canCast(iface, this);
    }
    
    /**
     * A null from castOrNull becomes a SQLException with SQLState HY000 naming the requested
     * class; a successful cast is returned unchecked as T.
     */
    @Override
    public <T> T unwrap(final Class<T> type) throws SQLException {
        final Object result = SafeCast.castOrNull(type, this);
        if (result == null) {
            throw new SQLException("Cannot unwrap object to class " + type.getCanonicalName(), "HY000");
        }
        return (T)result;
    }
    
    static {
        // Runs once when the class loads, before any instance exists.
        CallableStatementImpl.footprint = "$Revision$";
    }

	// JDBC 4.1: the value as the given class, when it is one.
	@Override
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		// Reuses the untyped getObject, so its conversions, cursor branch and lastWasNull update
		// all happen first. A null value passes through type.cast as null.
		Object value = getObject(parameterIndex);
		if (value == null || type.isInstance(value))
			return type.cast(value);
		// A non-null value of another class is not converted; error 6024 is raised instead.
		// Example: asking for String.class when getObject yields an Integer raises 6024.
		throw exceptions.createException(6024);
	}

	/**
	 * Named form with the same rule, built on getObject(String), which has no cursor-result
	 * branch.
	 */
	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		Object value = getObject(parameterName);
		if (value == null || type.isInstance(value))
			return type.cast(value);
		throw exceptions.createException(6024);
	}
}
