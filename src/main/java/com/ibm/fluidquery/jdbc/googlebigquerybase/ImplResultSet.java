package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Cursor state for a result whose rows are numbered from 1. currentRow 0 means before first, and
 * maxRowIndex+1 means after last. maxRowIndex -1 means the row count is not yet known, and 0 means
 * the result is empty.
 */
public abstract class ImplResultSet {

    private static String footprint = "$Revision$";
    
    public boolean closeRequested = false;
    protected BaseExceptions exceptions;
    protected AbstractConnectionImpl statement;
    protected StatementBase connectionSource;
    protected WarningCollector rowBuffer;
    public int type;
    protected int currentRow;
    protected int maxRowIndex;

    int holdability;

    protected static final int STATE_1 = 1;
    protected static final int STATE_2 = 2;

    public ImplResultSet() {
        // Runs before the subclass constructor body. Subclasses that know their row count set
        // maxRowIndex afterwards.
        reset();
    }

    public void setMaxRows(int maxRows) {
        this.maxRowIndex = maxRows;
    }

    public void initialize(StatementBase connectionSource) {
        
        this.connectionSource = connectionSource;
        this.statement = connectionSource.connection;
        this.exceptions = this.statement.exceptions;

        holdability = connectionSource.getResultSetHoldability();
    }

    public void setRowSetBuffer(WarningCollector buffer) {
        rowBuffer = buffer;
    }

    public void beginUpdate() throws SQLException {
        
    }
    
    public void reset() {
        currentRow = 0;
        maxRowIndex = -1;

        // Clearing connectionSource here is why close must read the connection before calling
        // reset.
        this.exceptions = null;
        this.connectionSource = null;
        
        if (rowBuffer != null) {
            rowBuffer.clear();
        }
    }

    public void close() throws SQLException {

        // This must come before reset, because reset nulls connectionSource. The statement is then
        // returned to that connection.
        AbstractConnectionImpl connection = (this.connectionSource != null) ? this.connectionSource.connection : null;

        reset();

        if (connection != null) {
            connection.returnStatement(this);
        }
    }
    
    public void closeResultSet() throws SQLException {
        close();
    }

    public int getColumnAccess() {
        return 1;
    }

    public int getHoldability() {
        if (connectionSource == null) return ResultSet.HOLD_CURSORS_OVER_COMMIT;

        return holdability;
    }

    public int getConcurrency() {
        return ResultSet.CONCUR_READ_ONLY; // read only, no UPDATE or INSERT
    }

    public String getCursorName() throws SQLException {
        String [] ss = new String [] { "ResultSet.getCursorName"};
        // Always throws, because this result has no named cursor.
        SQLException oops = this.exceptions.createExceptionWithArgsOnly(6003, ss);
        throw oops;
    }

    public int getScrollType() {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public void setFetchSize(int rows) {
    }

    public abstract BaseData getData(int index, int sqlType) throws SQLException;

    public void updateColumn(int columnIndex, BaseData value) throws SQLException {
    }

    public void updateRow() throws SQLException {
    }

    public void deleteRow() throws SQLException {
    }

    public void cancelRowUpdates() throws SQLException {
    }

    public void moveToInsertRow() throws SQLException {
    }

    public void insertRow() throws SQLException {
    }

    public void moveToCurrentRow() throws SQLException {
    }

    public boolean fetchAtPosition(int rowNumber) throws SQLException {
        return true;
    }

    /**
     * When the count is known, moving past the last row stops at maxRowIndex+1 without fetching.
     * Otherwise the row is fetched, and the first failed fetch fixes the count.
     */
    protected boolean next() throws SQLException {

        boolean result = true;

        if (maxRowIndex == 0) {
            currentRow = 1;
            result = false;
        }
        else if (maxRowIndex > -1) {
            if (maxRowIndex == currentRow) {
                currentRow++;
                result = false;
            }
            else if (maxRowIndex < currentRow) {
                result = false;
            }
        }
        
        if (result) {
            result = fetchAtPosition(currentRow + 1);
            currentRow++;

            if (!result) {
                // Adjust the maximum row index to calculated value
                maxRowIndex = currentRow - 1;
            }
        }

        return result;
    }

    protected boolean previous() throws SQLException {

        boolean result = true;
        // requestedRow is not used. The move is done on currentRow directly.
        int requestedRow = currentRow - 1;

        if (maxRowIndex == 0) {
            result = false;
        }
        else {
            if (currentRow > 0) {
                currentRow--;
            }
            
            if (currentRow == 0) {
                result = false;
            }
            else {
                result = fetchAtPosition(currentRow);
            }
        }
        
        return result;
    }

    /**
     * Row 0 means before first. Positive numbers count from the start. Negative numbers count back
     * from the last row, which forces the whole result to be read first.
     */
    protected boolean absolute(int rowNumber) throws SQLException {

        boolean result = true;

        if (rowNumber == 0) {
            currentRow = 0;
            result = false;
        }
        else if (maxRowIndex == 0) {
            result = false;
        }
        // Positive - if the last row is already known, a row past it can be rejected
        // without fetching.
        else if (rowNumber > 0) {
            int sanity = 0;
            if ((maxRowIndex != -1) && (rowNumber > maxRowIndex)) {
                currentRow = this.maxRowIndex + 1;
                result = false;
            }

            // Fetch the requested row; a failed fetch past the end leaves the cursor after last
            if (result) {
                result = fetchAtPosition(rowNumber);
                if (!result && (rowNumber > this.maxRowIndex)) {
                    if (this.maxRowIndex == -1) {
                        afterLast();
                    }
                    // Set row number to last row + 1 for after last
                    currentRow = this.maxRowIndex + 1;
                }
            }

        }
        // Negative - count back from the last row.
        else {
            // rowNumber is negative number. Reduce the |rowNumber| from the total number of rows
            // to get the actual start position for current row.
            result = last();
            if (result) {
                // For example, with 10 rows, -1 gives 10, -10 gives 1, and -11 gives 0, which
                // leaves the cursor before first.
                rowNumber = (this.maxRowIndex + rowNumber) + 1;
                if (rowNumber < 1) {
                    result = false;
                    currentRow = 0;
                }
                else {
                    result = fetchAtPosition(rowNumber);
                }
            }
        }

        if (result) {
            currentRow = rowNumber;
        }
        
        return result;
    }

    protected boolean relative(int rows) throws SQLException {

        boolean result = true;

        if (maxRowIndex == 0) {
            throw exceptions.createExceptionWithText(6042, "HY109");
        }

        // A relative move needs a current row. Before first, after last, or an empty result all
        // raise error 6042 with state HY109.
        if ((currentRow == 0) || ((maxRowIndex > -1) && (currentRow > this.maxRowIndex))) {
            throw exceptions.createExceptionWithText(6042, "HY109");
        }

        // Moving by 0 rows keeps the current row
        else if (rows == 0) {
            result = true;
        }
        
        else {
            // Targets that land on 0 or below go before first. All other targets are resolved by
            // absolute.
            int requestedRow = currentRow + rows;

            /*
             * Will the calculated / requested row go to BEFORE_FIRST. If so set the current row to
             * BEFORE_FIRST position and set the result to false.
             */
            if (requestedRow <= 0) {
                currentRow = 0;
                result = false;
            }
            else {
                result = absolute(requestedRow);
            }
        }

        return result;
    }

    protected boolean first() throws SQLException {

        boolean result = true;

        // Fetch the first row
        result = fetchAtPosition(1);

        if (result == true) {
            // Set the values of current one as the row number is changed here
            currentRow = 1;
        }
        
        return result;
    }

    protected boolean last() throws SQLException {

        boolean result = false;

        // Make sure that we have all the recordset fetched
        afterLast();

        // Only a non-empty result has a last row
        if ((currentRow > 1)) {
            result = fetchAtPosition(maxRowIndex);
            if (result == true) {
                // Set the values of current one as the row number is changed
                currentRow = maxRowIndex;
            }
        }
        
        return result;
    }

    protected void beforeFirst() throws SQLException {

        currentRow = 0;
    }

    protected void afterLast() throws SQLException {

        if (maxRowIndex == -1) {
            // With the count unknown, every row is walked once to learn maxRowIndex, which can be
            // costly on large results.
            while (this.next()) {
                // Do nothing
            }
        }
        else if (maxRowIndex != 0) {
            // Fetch last row of the recordset
            fetchAtPosition(this.maxRowIndex);
        }

        // This is valid for every branch: an empty result ends at 1 and an n-row result ends at
        // n+1.
        currentRow = maxRowIndex + 1;
    }

    protected boolean isFirst() throws SQLException {
        
        if ((maxRowIndex != 0) && (currentRow == 1)) {
            return true;
        }

        return false;
    }

    protected boolean isLast() throws SQLException {
        
        /* 
         * When rows is less than 1 then there is no row to display and where row with some index of
         * 1 based index first position is also the last position. So simply return false 
         */
        if ((maxRowIndex > 0) && (currentRow == maxRowIndex)) {
            return true;
        }

        return false;
    }

    protected boolean isBeforeFirst() throws SQLException {
        // If the total row is 0 then it will always return false
        if (maxRowIndex == 0) {
            return false;
        }
        else if (currentRow == 0) {
            return true;
        }

        // Otherwise return false
        return false;
    }

    protected boolean isAfterLast() throws SQLException {

        // only possible once the row count is known and non-zero
        if ((maxRowIndex > 0) && (currentRow > this.maxRowIndex)) {
            return true;
        }

        return false;
    }

    public boolean isOnInsertRow() throws SQLException {
        return false;
    }

    protected int getRow() throws SQLException {
        
        // Indicate that the cursor is not set on a valid row if the currentRow is 0 or 
        // currentRow is greater than maxRowIndex
        if ((currentRow == 0) || ((maxRowIndex > -1) && (currentRow > maxRowIndex))) {
            return 0;
        }

        // Return the actual current row number 
        return currentRow;
    }

    protected void refreshRow() throws SQLException {
    }

    protected boolean hasCurrentRow() throws SQLException {
        
        /*
         * When current row is greater than 0 and no limit on row index, always
         * there should be a record in the result set at current position or if
         * the limit is defined, then current row index should fall in between
         * the limit.
         */
        if (currentRow > 0) {
           // An unknown count (-1) trusts any positive row, because the end has not been reached
           // yet.
           if ((maxRowIndex == -1) || (currentRow <= maxRowIndex)) {
               return true;
		   }
        }

        return false;
    }

    public void setLob(RandomAccessFile channel, LobStorage value) throws SQLException, IOException {
    }

    public LobStorage getLob(RandomAccessFile channel) throws SQLException, IOException {

        return null;
    }

    public void setClob(RandomAccessFile channel, ClobBase value) throws SQLException, IOException {
    }

    public ClobBase getClob(RandomAccessFile channel) throws SQLException, IOException {

        return null;
    }

    protected boolean supportsFetchDirection(int direction) throws SQLException {
        return false;
    }

    protected int getCurrentRowIndex() throws SQLException {
        return currentRow;
    }
}
