package com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.OrderBySpec;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.QuerySpecification;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.QueryState;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.typesUtil.BinaryCodec;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.typesUtil.BooleanCodec;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.typesUtil.ByteSerializer;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.typesUtil.DecimalCodec;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.typesUtil.FloatingCodec;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.typesUtil.IntPairSerializer;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.typesUtil.IntegerCodec;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.typesUtil.LongIntPairSerializer;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.typesUtil.ObjectCodec;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.typesUtil.ShortCodec;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.typesUtil.StringCodec;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.typesUtil.ValueSerializer;
import com.ibm.fluidquery.googlebigqueryutil.TempFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Stack;

/**
 * Sorts rows by inserting them in pairs and merging the pairs into larger sorted runs in memory.
 * Past the row or memory limits, the runs are merged into a temporary file, and reading merges
 * that file with the rows still in memory.
 */
public class ExternalSortNavigator
    extends RowNavigator
{
    /**
     * Each insertion buffer holds exactly this many rows. insertRow writes only slots 0 and 1, and
     * mergeStack never allocates fewer slots than this.
     */
    private static final int INITIAL_CAPACITY = 2;
    public ExternalSortNavigator( Connection2 con, QuerySpecification qSpec, int[] limitOffset)
    {
        super(con, qSpec);
        applyOffset = true;
        distinct = qSpec.distinct || qSpec.isDistinctSelect;
        offset = limitOffset[0];
        limit = limitOffset[1];
        // Summed as long so a large limit plus offset cannot overflow. For example, limit
        // 2147483647 with offset 10 gives 2147483657, which is capped to 2147483647. No row past
        // this count is ever returned, so merged runs and spill files are cut to it.
        fetchCount = (int) Math.min((long)limit + offset, (long)Integer.MAX_VALUE);
        sortKeyCount = qSpec.orderBy.getKeyCount();
        if ( 0 == sortKeyCount )
        { // Derive sort order from the ORDER BY of the connection's current query, if any
            OrderBySpec orderSpec = null;
            if ( null != ((QueryState) con.context.state).querySpec ) orderSpec = ((QueryState) con.context.state).querySpec.orderBy;
            if ( ! con.isSortBypassed() && null != orderSpec && 0 < orderSpec.keyCount )
            {
                int colCount = qSpec.columnCount, keyCount = orderSpec.keyCount;
                // These arrays have room for every ORDER BY key plus every column. Each column not
                // already named as a key is appended as a further key, with descending and
                // nullsFirst left false. For example, 3 columns with ORDER BY column 2 give keys
                // {2, 0, 1} and sortKeyCount 3; the fourth slot stays unused.
                sortColumns = new int[ colCount + keyCount  ];
                descending = new boolean[ colCount + keyCount ];
                nullsFirst = new boolean[ colCount + keyCount ];
                boolean[] seen = new boolean[ colCount ];
                int i = 0;
                for ( ; i < keyCount; ++i )
                {
                    // Only keys inside the column range are marked, so a key index at or past
                    // colCount is kept as a key but does not stop any column from being appended.
                    if ( orderSpec.sortColumns[i] < colCount ) seen[ orderSpec.sortColumns[i] ] = true;
                    sortColumns[i] = orderSpec.sortColumns[i];
                    descending[i] = orderSpec.descending[i];
                    nullsFirst[i] = orderSpec.nullsFirst[i];
                }
                for ( i = 0; i < colCount; ++i )
                {
                    if ( ! seen[i] ) sortColumns[ keyCount++ ] = i;
                }
                sortKeyCount = keyCount;
            }
            else
            { // No sort spec, so order rows by all of their column values
                sortKeyCount = qSpec.columnCount;
                sortColumns = new int[ sortKeyCount ];
                for ( int i = 0; i < sortKeyCount; ++i ) sortColumns[i] = i;
                descending = new boolean[ sortKeyCount ];
                // Both arrays share one all-false instance, and neither is written afterwards.
                nullsFirst = descending;
            }
        }
        else
        {
            descending = qSpec.orderBy.descending;
            nullsFirst = qSpec.orderBy.nullsFirst;
            sortColumns = qSpec.orderBy.sortColumns;
        }
        // Allocate storage buffers for sorted row sets and rows
        primaryBuffer = new Object[ INITIAL_CAPACITY ][];
        secondaryBuffer = new Object[ INITIAL_CAPACITY ][];
        rowBuffer = primaryBuffer;
        // Set up a serializer for each column so rows can be written to and read from disk
        columnCount = qSpec.columns.length;
        codecs = new ValueSerializer[ columnCount ];
        for ( int i = 0; i < columnCount; ++i )
        {
            SqlDataType sqlType = qSpec.columns[ i ].getSqlType();

            switch (sqlType.typeCode) {

                case Types.TINYINT:
                    codecs[i] = new ByteSerializer();
                    break;
                case Types.LONGVARBINARY:
                case 61:
                    codecs[i] = new BinaryCodec();
                    break;
                case Types.LONGVARCHAR:
                case Types.CHAR:
                case Types.VARCHAR:
                    codecs[i] = new StringCodec(sqlType);
                    break;
                case Types.DECIMAL:
                case Types.NUMERIC:
                    codecs[i] = new DecimalCodec();
                    break;
                case Types.INTEGER:
                    codecs[i] = new IntegerCodec();
                    break;
                case Types.SMALLINT:
                    codecs[i] = new ShortCodec();
                    break;
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                    codecs[i] = new FloatingCodec();
                    break;
                case Types.BOOLEAN:
                    codecs[i] = new BooleanCodec();
                    break;
                case 25:
                    codecs[i] = new ObjectCodec();
                    break;
                case Types.DATE:
                case Types.TIMESTAMP:
                    codecs[i] = new LongIntPairSerializer();
                    break;
                case Types.TIME:
                    codecs[i] = new IntPairSerializer();
                    break;
                default:
                    break;

            }
        }
        
        // Set up memory and row limits that control when sorted runs are spilled to disk
        memoryLimit = con.getMemoryLimit();
        // A zero limit means there is no memory cap. Grouped queries never spill, on bytes or on
        // row count.
        if ( 0 == memoryLimit || qSpec.isGrouped ) memoryLimit = Integer.MAX_VALUE;
        rowsPerRun = qSpec.isGrouped? Integer.MAX_VALUE : con.getRowsPerRun();
        // streamEof stays true until a spill file exists. readIndex -1 tells advance() and
        // hasNext() that reading has not started.
        streamEof = true;
        readIndex = -1;
    }

    /** Create a cheap copy of an already completed ExternalSortNavigator.
     *  Used by the except and intersect operations to read back the rows sorted so far.
     *  @param con Connection2
     *  @param nav ExternalSortNavigator
     */
    private ExternalSortNavigator( Connection2 con, ExternalSortNavigator nav )
    {
        // Shares the finished navigator's row array and spill file by reference. The caller must
        // stop writing into that array, which except() and intersect() do by switching back to
        // primaryBuffer.
        super(con, nav.querySpec);
        spillFile = nav.spillFile;
        streamEof = null == spillFile;
        readIndex = -1;
        rowBuffer = nav.rowBuffer;
        rowCount = nav.rowCount;
        columnCount = nav.columnCount;
        limit = nav.limit;
        fetchCount = nav.fetchCount;
        offset = nav.offset;
        primaryBuffer = secondaryBuffer = null;
        codecs = nav.codecs;
    }

    @Override
    public void insertRow( final Object[] insertRow )
    {
        duplicateSkipped = false;
        // A full pair is pushed or merged away first, so rowBuffer always has a free slot here.
        if ( INITIAL_CAPACITY == rowCount ) growBuffers();
        if ( null != seen ) seen.put( insertRow, insertRow );
        // Place inserted row in proper sorted location
        if ( 0 == rowCount )
        {
            rowBuffer[ rowCount++ ] = insertRow;
        }
        else
        {

            // Keeps the pair ordered: a smaller row goes in front, and an equal or larger row goes
            // behind, so equal rows stay in arrival order. Under distinct only a duplicate of slot
            // 0 is caught here; other duplicates are dropped later by mergeRuns and spillToDisk.
            int compareValue = compareRows( insertRow, rowBuffer[ 0 ], 0 );
            if ( 0 > compareValue )
            {
                rowBuffer[ 1 ] = rowBuffer[ 0 ];
                rowBuffer[ 0 ] = insertRow;
            }
            else if ( 0 == compareValue && distinct )
            {
                duplicateSkipped = true;
                return;
            }
            else
            {
                rowBuffer[ 1 ] = insertRow;
            }
            ++rowCount;
            // Only when fetchCount is below 2. The pair is then cut to its smaller row; for
            // example, inserting 5 and then 3 keeps only 3.
            if ( fetchCount < rowCount )
            {
                rowCount = bufferedRows = fetchCount;
                rowBuffer[ rowCount ] = null; // Don't keep stale row reference
            }
        }
    }

    @Override
    public void insertRowTracked( final Object[] newRow )
    {
        insertRow( newRow );
        if ( ! duplicateSkipped )
        {
            currentRow = newRow;
            // bufferedRows and bytesBuffered count the rows held in memory. Reaching rowsPerRun
            // rows or exceeding memoryLimit bytes writes everything to the spill file.
            int storageSize = currentRowSize();
            bytesBuffered += storageSize;
            ++bufferedRows;
            // If we have too much data or too many rows, merge to disk
            if ( bufferedRows >= rowsPerRun || bytesBuffered > memoryLimit ) spillToDisk();
        }
        // Rows past the OFFSET, clamped to the range 0 to limit. For example, offset 10 with 4
        // buffered and 20 spilled rows gives 14, which limit 5 clamps to 5.
        position = bufferedRows + spilledRows - offset;
        if ( position < 0 ) position = 0; else if ( position > limit ) position = limit;
    }

    /** ExternalSortNavigator provides a sorted result set */
    @Override
    public boolean isSorted()
    {
        return true;
    }

    /** Report the estimated storage size of the current row as number of bytes.
     *  @return the storage size of the current row.
     */
    @Override
    public int currentRowSize()
    {
        return measureRow(currentRow);
    }

    @Override
    public void except( final Connection2 con, final RowNavigator toExcept )
    {
        Object exceptSet = null;

        // The copy must see every row. When nothing is on disk the runs are merged into one array;
        // otherwise the buffered rows are pushed into the spill file.
        if ( null == spillFile )
            mergeStack();
        else
            spillToDisk();
        final ExternalSortNavigator nav = new ExternalSortNavigator(con, this);
        // From here this navigator collects its result in fresh buffers, while nav reads back the
        // old rows.
        spillFile = null;
        streamEof = true;
        spillStream = null;
        rowBuffer = primaryBuffer;
        rowCount = 0;
        bytesBuffered = 0;
        bufferedRows = 0;
        Object[] exceptRow = null, myRow = null;
        boolean myAdvance = nav.advance();
        // Walk both sorted inputs, keeping only rows not found in "toExcept"
        if ( toExcept.advance() )
        {
            // Both inputs are walked in this navigator's sort key order, so toExcept must be
            // sorted the same way. Each equal row in toExcept removes one matching row here; for
            // example, A, A minus A leaves one A.
            for ( ;  myAdvance; )
            {
                myRow = nav.currentRow();
                int orderValue = compareRows( myRow, toExcept.currentRow(), 0);
                if ( 0 == orderValue )
                {
                    myAdvance = nav.advance();
                    if ( ! toExcept.advance() )
                    {
                        break;
                    }
                }
                else if ( 0 > orderValue )
                    {
                    insertRowTracked( myRow );
                    myAdvance = nav.advance();
                }
                else
                    if ( ! toExcept.advance() )
                    {
                    break;
                }
            }
        }
        // This also runs when toExcept was empty, copying every row.
        while ( myAdvance ) // Finish off by inserting any remaining items
        {
            insertRowTracked( nav.currentRow() );
            myAdvance = nav.advance();
        }
    }

    @Override
    public void exceptAll( final Connection2 con, final RowNavigator toExcept )
    {
        // Same matching as except(), which already removes only one row for each matching row.
        except(con, toExcept);
    }

    @Override
    public Object[] currentRow()
    {
        return currentRow;
    }

    @Override
    int currentPosition()
    {
        // Merging first lets duplicate removal in mergeRuns lower position before it is reported.
        if ( null == spillFile )
            mergeStack();
        else
            spillToDisk();
        return position;
    }

    @Override
    public boolean hasNext()
    {
        // readIndex -1 means reading has not begun and is treated as 0.
        return null != peekedRow || ! streamEof || ( readIndex == -1? 0 : readIndex ) < rowCount;
    }

    @Override
    public void intersect( final Connection2 con, final RowNavigator toIntersect )
    {
        Object intersectSet = null;

        if ( null == spillFile )
            mergeStack();
        else
            spillToDisk();
        final ExternalSortNavigator nav = new ExternalSortNavigator(con, this);
        spillFile = null;
        streamEof = true;
        spillStream = null;
        rowBuffer = primaryBuffer;
        rowCount = 0;
        bytesBuffered = 0;
        bufferedRows = 0;
        Object[] toIntersectRow = null, myRow = null;
        boolean myAdvance = nav.advance();
        // Walk both sorted inputs, keeping only rows found in both
        myAdvance &= toIntersect.advance();
        while ( myAdvance )
        {
            myRow = nav.currentRow();
            int orderValue = compareRows( myRow, toIntersect.currentRow(), 0);
            // A matching pair is kept once and both sides move on, so each row of toIntersect
            // matches at most one row here.
            if ( 0 == orderValue )
            {
                insertRowTracked( myRow );
                myAdvance = nav.advance();
                myAdvance &= toIntersect.advance();
            }
            else if ( 0 > orderValue )
            {
                myAdvance = nav.advance();
            }
            else
            {
                myAdvance = toIntersect.advance();
            }
        }
    }

    @Override
    public void intersectAll( final Connection2 con, final RowNavigator toIntersect )
    {
        intersect( con, toIntersect );
    }

    @Override
    public boolean advance()
    {
        // rowsReturned also counts the rows skipped for OFFSET, which is why fetchCount includes
        // offset.
        if ( rowsReturned == fetchCount ) return false;
        if ( -1 == readIndex )
        {
            readIndex = 0;
            // advance() merges two sorted sources, the in-memory array and the spill file, so the
            // memory rows must first be a single sorted array.
            mergeStack(); // Ensure all data is in a single array
            if ( null != spillFile )
            {
                // Under distinct the memory rows are first spilled into the file, because
                // spillToDisk drops duplicates and the merge below does not.
                if (distinct) spillToDisk();
                try
                {
                    spillStream = new BufferedInputStream( new FileInputStream( spillFile ) );
                }
                catch ( IOException e )
                {
                    throw ErrorFactory.create( 466, e );
                }
            }
            // Skip over rows specified by the OFFSET clause
            if ( applyOffset )
            {
                // The nested calls see readIndex 0 and skip this setup.
                for ( int i = 0; i < offset; ++i )
                {
                    if ( ! advance() ) return false;
                }
            }
        }
        currentRow = null;
        // peekedRow holds one row read ahead from the file. On equal rows the memory row is
        // returned first.
        if ( null == peekedRow && ! streamEof ) peekedRow = readRow( spillStream );
        Object[] frontRow
            = readIndex < rowCount? rowBuffer[ readIndex ] : null;
        if ( null != frontRow && null != peekedRow )
        { // Return peeked row if memory row is higher
            if ( 0 < compareRows( frontRow, peekedRow, 0 ) )
            {
                currentRow = peekedRow;
                peekedRow = readRow( spillStream );
            }
            else
            {
                currentRow = frontRow;
                ++readIndex;
            }
        }
        else if ( null != frontRow ) // Just return front memory row
        {
            currentRow = frontRow;
            ++readIndex;
        }
        else if ( null != peekedRow ) // Just return front peeked row
        {
            currentRow = peekedRow;
            peekedRow = readRow( spillStream );
        }
        ++rowsReturned;
        ++rowIndex;
        return null != currentRow;
    }

    /** Release resources maintained by this RowNavigator. */
    @Override
    public void releaseResources()
    {
        rowBuffer = initialBuffer;
        rowCount = 0;
        if ( null != bufferStack ) bufferStack.clear();
        if ( null != spillStream )
        {
            try
            {
                spillStream.close();
            }
            catch ( Exception ignore )
            { // I/O error, just let it go
            }
        }
        reset();
    }

    /** Restore the cursor preceding the first row of the result set. */
    @Override
    public void reset()
    {
        super.reset();
        rowsReturned = 0;
        readIndex = -1;
        rowIndex = -1;
        currentRow = null;
        peekedRow = null;
        // A spill file is reopened by the next advance(), which finds readIndex -1.
        if ( null != spillFile )
        {
            spillStream = null;
            streamEof = false;
        }
    }

    @Override
    public int compare( Object oneObj, Object twoObj )
    {
        Object[] oneRow = ( Object[] ) oneObj, twoRow = ( Object[] ) twoObj;
        int i, iMax;
        int compareValue = 0;
        // Compares positional columns, not the sort keys: from groupStart up to groupStart +
        // groupCount when grouped, otherwise the columns before groupStart. A null sorts after any
        // value, and two nulls compare equal.
        if ( grouped )
        {
            i = groupStart;
            iMax = groupStart + groupCount;
        }
        else
        {
            i = 0;
            iMax = groupStart;
        }
        for ( ; i < iMax && 0 == compareValue; ++i )
        {
            Object oneValue = oneRow[ i ], twoValue = twoRow[ i ];
            if ( null == oneValue )
            {
                if ( null != twoValue )  return 1; else compareValue = 0;
            }
            else if ( null == twoValue )
            {
                return -1;
            }
            else
            {
                compareValue = codecs[ i ].compareValues( oneValue, twoValue );
            }
        }
        return compareValue;
    }

    @Override
    public void init(Connection2 con) {}

    @Override
    public void finish(Connection2 con)
    {
        if ( null == spillFile )
            mergeStack();
        else
            spillToDisk();
    }

    @Override
    public void bindSortSpec(final Connection2 con, OrderBySpec spec) {}

    @Override
    public void setRange(int i, int j) {}

    /** Insert every row of another RowNavigator.
     *  @param con Connection2
     *  @param to RowNavigator supplying the rows
     */
    @Override
    public void addAllFrom( final Connection2 con, final RowNavigator to )
    {
        while ( to.advance() ) insertRowTracked( to.currentRow() );
    }

    @Override
    public void appendAllFrom(final Connection2 con, final RowNavigator to)
    {
        // Duplicates are kept while appending.
        boolean nonDistinct = this.distinct;
        this.distinct = false;
        try
        {
            while ( to.advance() ) this.insertRowTracked( to.currentRow() );
        }
        finally
        {
            // Runs built with distinct off are merged while it is still off, so the restored flag
            // cannot drop duplicates among the appended rows during this merge.
            if ( this.distinct != nonDistinct )
            {
                this.mergeStack();
                // The merged run goes back on the stack so later inserts start from an empty pair.
                if ( 0 < rowCount )
                {
                    if ( null == bufferStack ) bufferStack = new Stack<Object[][]>();
                    bufferStack.push( Arrays.copyOf( rowBuffer, rowCount ) );
                }
                rowBuffer = primaryBuffer;
                rowCount = 0;
            }
            this.distinct = nonDistinct;
        }
    }

    private void growBuffers()
    {
        // Special case where we try to put a row in a full primary buffer
        // before the secondary buffer has ever been used.
        if ( rowBuffer == primaryBuffer )
        {
            // On the first full pair the primary array itself goes onto the stack, and inserts
            // continue in secondaryBuffer.
            if ( null == bufferStack ) bufferStack = new Stack<Object[][]>();
            bufferStack.push( primaryBuffer );
            rowBuffer = secondaryBuffer;
            rowCount = 0;
            return;
        }
        // Secondary buffer is full, so merge it with the runs on the stack
        // until the top run is much larger than the merged result.
        Object[][] output, mergeTo = secondaryBuffer;
        // Merging stops when the top run is more than 1.5 times the merged run, so runs grow in
        // size towards the bottom of the stack. For example, a merged run of 4 against a top run
        // of 8 (6 < 8) is pushed on its own; against a top run of 5 the two merge into 9.
        int bufferCount = INITIAL_CAPACITY; // Rows held in mergeTo
        for ( ; ; )
        {
            if ( ( double ) mergeTo.length * 1.5F < bufferStack.peek().length )
            {
                // Top run on the stack is much larger, so keep the merged run separate
                bufferStack.push( mergeTo );
                break;
            }
            // Merge mergeTo with the run on top of the stack
            Object[][] fromBuffer = bufferStack.pop();
            int fromCount = fromBuffer.length;
            // Under distinct a merged run may end in null slots left by dropped duplicates. For
            // example, runs of 2 and 2 with one duplicate fill 3 of 4 slots. Those slots are
            // trimmed before merging.
            if (distinct)
            {
                while ( null == fromBuffer[ fromCount - 1 ] ) --fromCount;
            }
            int newAllocation = fromCount + bufferCount;
            // Rows past fetchCount can never be returned. For example, with fetchCount 5, merging
            // runs of 4 and 4 keeps only the 5 lowest.
            if ( fetchCount < newAllocation ) newAllocation = fetchCount;
            output = new Object[ newAllocation ][];
            bufferCount
                = mergeRuns( output,
                    fromBuffer, fromCount,
                    mergeTo, bufferCount
                );
            mergeTo = output;
            if ( bufferStack.isEmpty() )
            { // Done merging, push final result of merging onto stack
                bufferStack.push( mergeTo );
                break;
            }
        }
        // The primary array pushed earlier is always popped and copied by the first merge step, so
        // it can take new rows again.
        rowBuffer = primaryBuffer;
        rowCount = 0;
    }

    /**
     * Also raises maxRowSize to the largest size seen. A null row measures 0.
     */
    public int measureRow(final Object[] insertRow)
    {
        int rowSize = 0;
        if ( null != insertRow )
        {
            rowSize = querySpec.estimateRowSize(insertRow);
            if ( rowSize > maxRowSize ) maxRowSize = rowSize;
        }
        return rowSize;
    }

    /** Compare two rows on their sort columns.
     *  This recursive comparison ensures that every sort column is compared
     *  before returning a 0 as the value comparison result.
     *  @param oneRow first row
     *  @param twoRow second row
     *  @param sortIndex index of the next sort column to compare
     *  @return 0 if the rows are equal on every sort column, a signed value otherwise
     */
    private int compareRows( final Object[] oneRow, final Object[] twoRow, int sortIndex )
    {
        // Recursion depth is at most sortKeyCount.
        int compareValue = 0;
        int colIndex = sortColumns[ sortIndex ];
        Object val1 = oneRow[ colIndex ], val2 = twoRow[colIndex];
        // Null flags value high or low regardless of sort direction
        if ( null == val1 )
        {
            if ( null == val2 )
                compareValue = 0;
            else
                compareValue = nullsFirst[ sortIndex ]? 1 : -1;
        }
        else if ( null == val2 )
        {
            compareValue = nullsFirst[ sortIndex ]? -1 : 1;
        }
        else
        {
            compareValue = codecs[ colIndex ].compareValues( val1, val2 );
            if ( descending[ sortIndex ] ) compareValue = 0 - compareValue;
        }
        // If both values are equal, order on the next sort column
        if ( 0 == compareValue )
        {
            if ( ++sortIndex == sortKeyCount )
                return 0;
            else
                return compareRows(oneRow, twoRow, sortIndex );
        }
        return compareValue;
    }

    /** Merge two sorted runs into output, returning the number of rows written.
     */
    private int mergeRuns
        (
            Object[][] output,
            Object[][] bufferOne, int countOne,
            Object[][] bufferTwo, int countTwo
            )
    {
        // bufferOne must hold the earlier rows. On equal rows its row is written first, and under
        // distinct the row from bufferTwo is dropped, with its bytes subtracted and position
        // lowered.
        int indexOne = 0, indexTwo = 0;
        int maxCount = output.length;
        int compareValue;
        // bufferedRows ends lower by every row that did not fit in output or was dropped as a
        // duplicate.
        bufferedRows -= countOne + countTwo; // Recounted below as rows are merged
        Object[] next;
        int i = 0;
        loop: for ( ; i < maxCount; ++i )
        {
            if ( indexOne >= countOne )
            { // Input one is depleted, so copy the rest of input two
                int copyCount = ( countTwo - indexTwo <= ( output.length - i ) )
                                ? ( countTwo - indexTwo )
                                : ( output.length - i );
                System.arraycopy( bufferTwo, indexTwo, output, i, copyCount );
                i += copyCount;
                bufferedRows += copyCount;
                break loop;
            }
            else if ( indexTwo < countTwo )
            {
                compareValue = compareRows( bufferOne[ indexOne ], bufferTwo[ indexTwo ], 0 );
                ++bufferedRows;
                if ( 0 > compareValue )
                { // Row on input one is less than input two
                    next = bufferOne[ indexOne++ ];
                }
                else if ( 0 < compareValue )
                { // Row on input one is more than input two
                    next = bufferTwo[ indexTwo++ ];
                }
                else // Rows are equal
                {
                    if ( distinct )
                    {
                        bytesBuffered -= measureRow( bufferTwo[ indexTwo++ ] );
                        --position;
                    }
                    next = bufferOne[ indexOne++ ]; // Output row based on input one
                }
            }
            else // Input two is depleted, so copy the rest of input one
            {
                int copyCount = ( countOne - indexOne <= ( output.length - i ) )
                                ? ( countOne - indexOne )
                                : ( output.length - i );
                System.arraycopy( bufferOne, indexOne, output, i, copyCount );
                i += copyCount;
                bufferedRows += copyCount;
                break loop;
            }
            output[ i ] = next;
        }
        return i;
    }

    /** Copy buffered rows to disk in sorted order.
    */
    private void spillToDisk()
    {
        // File layout: each row is a 0xFF byte followed by every column written through its codec,
        // and a 0 byte ends the set. readRow relies on this.
        BufferedOutputStream file = null;
        File myFile = null;
        // writeRow counts rows into spilledRows, so it is zeroed before each new file.
        spilledRows = 0;
        try
        {
            // Merge all buffered runs into one sorted array
            mergeStack();
            if ( 0 == bufferedRows ) return; // Nothing buffered
            int presortCount = rowCount;
            myFile = TempFile.createTempFile("sort");
            myFile.deleteOnExit();
            file = new BufferedOutputStream(new FileOutputStream(myFile));
            if ( null == spillFile )
            {
                // Just save the pre-sorted data to a new temporary file
                spillFile = myFile;
                for ( int i = 0; i < presortCount; ++i )
                {
                    file.write( 0xFF );
                    for (int j = 0; j < columnCount; j++)
                    {
                        codecs[j].writeValue( file, rowBuffer[ i ][ j ] );
                    }
                }
                file.write( 0 ); // Terminate the row set (zero flag)
                file.flush();
                file.close();
                spilledRows = presortCount;
                return;
            }
            // Later spills merge the old file with the sorted memory rows into a new file, then
            // delete the old one.
            File oldFile = spillFile;
            BufferedInputStream source = new BufferedInputStream( new FileInputStream( oldFile ) );
            spillFile = myFile;
            int rightFillIndex = 0;
            Object[] leftRow = null, rightRow = null;
            try
            {
                leftRow = readRow( source );
                rightRow = rowCount != rightFillIndex? rowBuffer[ rightFillIndex ] : null;
                do
                {
                    if ( null != rightRow && null != leftRow )
                    { // Write the lower of the two rows to the merged output
                        // On equal rows the file row is written first. Under distinct the memory
                        // row is dropped instead of being written later.
                        int compareValue = compareRows( rightRow, leftRow, 0 );
                        if ( 0 < compareValue )
                        { // Merged result is just row from stream
                            writeRow(file, leftRow);
                            leftRow = readRow( source );
                        }
                        else if ( 0 > compareValue )
                        { // Merged result is just row from buffer
                            writeRow(file, rightRow);
                            rightRow = rowCount != ++rightFillIndex? rowBuffer[ rightFillIndex ] : null;
                        }
                        else
                        { // Values are equal; with DISTINCT the buffered row is skipped
                            if (distinct)
                            {
                                rightRow = rowCount != ++rightFillIndex ? rowBuffer[ rightFillIndex ] : null;
                            }
                            writeRow(file, leftRow);
                            leftRow = readRow( source );
                        }
                        // The continue jumps to the while test, so merging stops once fetchCount
                        // rows are written and any rows past that are dropped.
                        continue;
                    }
                    if ( null != rightRow )
                    { // Just write the remaining rows from the rowBuffer
                        do
                        {
                            writeRow(file, rightRow);
                            rightRow = rowCount != ++rightFillIndex? rowBuffer[ rightFillIndex ] : null;
                        } while ( null != rightRow );
                        file.write( 0 );
                        if (spilledRows == fetchCount)
                        {
                            file.write(0);
                        }
                    }
                    else
                    { // Just write remaining rows from input stream
                        while ( null != leftRow )
                        {
                            writeRow(file, leftRow);
                            leftRow = readRow( source );
                        }
                        file.write( 0 );
                    }
                    return;
                } while ( spilledRows != fetchCount );
                file.write( 0 );
            }
            finally
            {
                source.close();
                oldFile.delete(); // No stream is open on this file
            }
        }
        catch (Exception e)
        {
            throw ErrorFactory.create(466, e);
        }
        finally
        {
            Exception flushError = null;
            try
            { // Flush and close the file being written
                if ( null != file) { file.flush(); file.close(); }
            }
            catch (Exception ioe)
            { // The file is incomplete, so the error is raised below
                flushError = ioe;
            }
            // In every case memory is emptied and streamEof cleared, so advance() reads rows from
            // the file.
            rowBuffer = primaryBuffer;
            rowCount = 0;
            streamEof = false;
            bytesBuffered = 0;
            bufferedRows = 0;
            if ( null != flushError ) throw ErrorFactory.create(466, flushError);
        }
    }

    private void writeRow(BufferedOutputStream file, Object[] row) throws Exception
    {
        spilledRows++;
        file.write( 0xFF );
        for (int j = 0; j < columnCount; j++)
        {
            codecs[j].writeValue( file, row[ j ] );
        }
    }

    /** Read a new row from the sorted file stream.
     *  @param stream opened input stream reading serialized records.
     *  @return new row after deserializing values from the file stream.
     */
    private Object[] readRow( final BufferedInputStream stream )
    {
        try
        {
            // A 0 control byte ends the set and closes the stream; any other byte starts a row.
            int control = stream.read();
            if ( 0 == control )
            { // End of stream marker; flag the stream as exhausted
                streamEof = true;
                stream.close();
                return null;
            }
            else
            {
                Object[] row = new Object[ columnCount ];
                for ( int i = 0; i < columnCount; ++i )
                {
                    row[ i ] = codecs[ i ].readValue( stream );
                }
                return row;
            }
        }
        catch ( IOException e )
        {
            throw ErrorFactory.create( 466, e );
        }
    }

    /** Merge the entire contents of the buffer stack
     * into a single sorted array of rows.
     */
    private void mergeStack()
    {
        Object[][] output, mergeTo = rowBuffer;
        int countOne, countTwo = rowCount;
        // Without a stack only the current pair exists. It is copied into its own array of at
        // least INITIAL_CAPACITY slots.
        if ( null == bufferStack )
        { // Copy the rows into an array sized to the data contained,
            // but at least 2 long.
            if ( rowCount < INITIAL_CAPACITY )
            {
                rowBuffer = new Object[ INITIAL_CAPACITY ][];
            }
            else
            {
                rowBuffer = new Object[ rowCount ][];
            }
            System.arraycopy( mergeTo, 0, rowBuffer, 0, rowCount );
        }
        else
        {
            Object[][] fromBuffer;
            // Runs are popped newest first, and each is merged as the earlier input against the
            // rows gathered so far, so equal rows keep arrival order.
            while ( ! bufferStack.isEmpty() )
            {
                fromBuffer = bufferStack.pop();
                countOne = fromBuffer.length;
                if (distinct)
                {
                    while ( null == fromBuffer[ countOne - 1 ] ) --countOne;
                }
                int allocation = countOne + countTwo;
                if ( fetchCount < allocation ) allocation = fetchCount;
                output = new Object[ allocation ][];
                countTwo
                    = mergeRuns( output,
                        fromBuffer, countOne,
                        mergeTo, countTwo
                    );
                mergeTo = output;
            }
            rowBuffer = mergeTo;
            rowCount = bufferedRows;
        }
    }

    /** Serializer for each column */
    private final ValueSerializer[] codecs;
    /** First of two small buffers that receive inserted rows */
    private final Object[][] primaryBuffer;
    /** Second of two small buffers that receive inserted rows */
    private final Object[][] secondaryBuffer;
    /**
     * Rows held in rowBuffer.
     */
    private int rowCount;
    private int readIndex;
    /**
     * Sorted runs waiting to be merged, with older runs lower on the stack.
     */
    private Stack<Object[][]> bufferStack;
    /** Row at the cursor */
    private Object[] currentRow;
    private BufferedInputStream spillStream;
    /**
     * One row read ahead from spillStream, or null when there is none.
     */
    private Object[] peekedRow;
    private File spillFile;
    private Object[][] rowBuffer;
    /**
     * True when no rows remain to read from the spill file.
     */
    private boolean streamEof;
    private long memoryLimit;
    private long bytesBuffered;
    /** Number of rows to sort in memory before spilling a run to disk */
    private int rowsPerRun;
    /**
     * Rows held in memory, in rowBuffer and on bufferStack.
     */
    private int bufferedRows;
    private final int columnCount;
    /** Number of rows returned so far by advance() */
    private int rowsReturned;
    /**
     * Set by insertRow when distinct drops the row.
     */
    private boolean duplicateSkipped;
    private boolean distinct;
    /** Sort direction and null placement per sort key */
    private boolean[] descending;
    private boolean[] nullsFirst;
    private int[] sortColumns;
    private int sortKeyCount;
    /** Number of rows skipped by OFFSET */
    private final int offset;
    /** The LIMIT for this query */
    private final int limit;
    /** Total number of rows which can be possibly processed based on offset and limit */
    private final int fetchCount;
    /** Number of rows spilled to disk in the same order they appear in the output */
    private int spilledRows;
    /** Whether advance() skips the rows given by offset */
    public boolean applyOffset;

} // End Class
