package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.BindingFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.RowSearcher;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Sources;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlProfiler;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.TableDefinition;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;

/**
 * This class is used to represent the execution handle corresponding to
 * a single command.
 */
public class ExecutionHandle {

    // The text of the command associated with this handle.
    protected String sqlText;

    // The provider type for this handle.
    protected DataSourceType dataSourceType;

    // The statement type code.
    private Integer typeCode;

    // The table metadata.
    private TableMetadata tableMetadata;

    // The column metadata.
    private com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata[] columnMetadata;

    // The data reader.
    private BufferedReader reader;
    
    /**
     * The value -1 means no reader length has been set.
     */
    private long readerLength;

    // The TABLE definition.
    private TableDefinition tableDef;

    // The names associated with this handle.
    private LinkedHashSet<String> names;

    // The count of names recorded.
    private int nameCount;

    // A status flag.
    private boolean flagged;
    
    // The cache key associated with this handle. 
    private String cacheKey;
    
    // The statement parts.
    private List<String> parts;
    
    // The alias associated with this handle.
    private String alias;

    /**
     * Constructor
     * 
     * @param sqlText the statement text.
     */
    public ExecutionHandle(String sqlText) {
        this.dataSourceType = null;
        this.typeCode = null;
        this.tableMetadata = null;
        this.columnMetadata = null;
        this.reader = null;
        this.readerLength = -1;
        this.tableDef = null;
        this.names = null;
        this.nameCount = 0;
        this.flagged = false;
        this.cacheKey = null;
        this.parts = null;
        this.alias = null;
        // Remember the text of this command.
        this.sqlText = sqlText;
        this.parts = new ArrayList<String>();
    }

    /**
     * Get the SQL text associated with this run-time handle.
     *
     * @return the SQL text.
     */
    public String getSqlText() {
        return this.sqlText;
    }

    /**
     * Set the type code associated with this statement.
     *
     * @param typeCode the type code to record.
     */
    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * Get the type code associated with this command.
     *
     * @return the type code set using setTypeCode().
     */
    public int getTypeCode() {
        // This unboxes typeCode, so calling it before setTypeCode throws NullPointerException.
        // getKind and getOperationType behave the same way.
        return this.typeCode;
    }

    /**
     * Determine the command category for this statement.
     *
     * @return the command category or null if invalid.
     */
    public StatementKind getKind() {
        // Codes not listed here give null rather than a kind.
        switch (this.typeCode.intValue()) {
        case 25: 
        case 251: 
        case 319: 
        case 898: 
            return StatementKind.DQL;
        case 79: 
        case 135: 
        case 166: 
        case 303: 
        case 903: 
            return StatementKind.DML;
        case 4: 
        case 55: 
        case 88: 
        case 623: 
            return StatementKind.DDL;
        }
        return null;
    }

    /**
     * Determine the type of operation driven by this statement. Statements
     * not mapped to a database operation give {@link OperationType#API}.
     *
     * @return {@link OperationType#SELECT} {@link OperationType#UPDATE},
     *         {@link OperationType#DELETE}, {@link OperationType#INSERT},
     *         {@link OperationType#API}
     */
    public OperationType getOperationType() {
        // This grouping differs from getKind. For example, codes 4 and 623 are DDL but map to
        // UPDATE, and 55 is DDL but maps to INSERT, while 25 gives API.
        switch (this.typeCode.intValue()) {
        case 251: 
        case 319: 
        case 898: 
            return OperationType.SELECT;
        case 55: 
        case 135: 
            return OperationType.INSERT;
        case 79: 
        case 88: 
            return OperationType.DELETE;
        case 4: 
        case 166: 
        case 303: 
        case 623: 
        case 903: 
            return OperationType.UPDATE;
        }

        return OperationType.API;
    }

    /**
     * Set the data source type associated with this object.
     *
     * @param dataSourceType the exact data source type.
     */
    public void setDataSourceType(DataSourceType dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    /**
     * Set the data source type only if the type is not identified.
     *
     * @param dataSourceType the new source type.
     */
    public void setDataSourceTypeIfAbsent(DataSourceType dataSourceType) {
        if (this.dataSourceType == null) {
            this.dataSourceType = dataSourceType;
        }
    }

    /**
     * Get the data source type associated with this command.
     *
     * @return the type.
     */
    public DataSourceType getDataSourceType() {
        return this.dataSourceType;
    }

    /**
     * Set the table and column metadata associated with this run-time context.
     * @param tableMetadata the table metadata.
     * @param columnMetadata the column metadata.
     */
    public void setMetadata(TableMetadata tableMetadata,
            com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata[] columnMetadata) {
        this.tableMetadata = tableMetadata;
        this.columnMetadata = columnMetadata;
    }

    /**
     * Get the table metadata associated with this run-time context.
     * @return the table metadata.
     */
    public TableMetadata getTableMetadata() {
        return this.tableMetadata;
    }

    /**
     * Get the column metadata associated with this run-time context.
     * @return the column metadata.
     */
    public com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata[] getColumnMetadata() {
        return this.columnMetadata;
    }

    /**
     * Set the data reader associated with this object.
     *
     * @param reader the reader.
     * @param length the length of the data in the reader.
     */
    public void setReader(BufferedReader reader, long length) {
        this.reader = reader;
        this.readerLength = length;
    }

    /**
     * Get the data reader associated with this object.
     * @return the data reader.
     */
    public BufferedReader getReader() {
        return this.reader;
    }

    /**
     * Get the data reader output length.
     * @return the reader data length.
     */
    public long getReaderLength() {
        return this.readerLength;
    }

    /**
     * Record a TABLE definition with this handle. 
     * @param tableDef the TABLE definition.
     */
    public void setTableDef(TableDefinition tableDef) {
        this.tableDef = tableDef;
    }

    /**
     * Get the TABLE definition.
     * @return the TABLE definition.
     */
    public TableDefinition getTableDef() {
        return this.tableDef;
    }

    /**
     * Register a NAME with this handle for future use.
     * @param name the name to record.
     */
    public void addName(String name) {
        // A null name is counted but not recorded.
        if (name != null) {
            if (this.names == null) {
                this.names = new LinkedHashSet<String>();
            }
            this.names.add(name);
        }
        // The count includes null names and duplicates, so it can exceed the number of names in
        // the set.
        this.nameCount++;
    }

    /**
     * Get the count of names recorded with this handle.
     * @return the count of names.
     */
    public int getNameCount() {
        return this.nameCount;
    }

    /**
     * Determine if any names were recorded with this handle.
     * @return true when one or more names were recorded.
     */
    public boolean hasNames() {
        // This is true once any non-null name has been added.
        return this.names != null;
    }

    /**
     * Get an iterator across the names associated with this handle.
     * @return a name iterator or null if no names were specified.
     */
    public Iterator<String> nameIterator() {
        if (this.names == null) {
            return null;
        }
        return this.names.iterator();
    }

    /**
     * Initialize an empty set of result metadata.
     * @param services the run-time services.
     */
    public void initResultMetadata(RequestContext services) {
        this.resultMetadata = com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata.create(0);
    }

    /** the result metadata */
    protected com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata resultMetadata;

    /**
     * Get the current result metadata.
     * @return the result metadata.
     */
    public com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata getResultMetadata() {
        return this.resultMetadata;
    }

    /**
     * Get the status flag.
     * @return the status flag.
     */
    public boolean isFlagged() {
        return this.flagged;
    }
    
    /**
     * Set the status flag.
     * @param flagged the status flag.
     */
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
    
    /**
     * Retrieve the cache key for this object.
     * @return the cache key.
     */
    public String getCacheKey() {
        return cacheKey;
    }
    
    /**
     * Set the cache key for this object.
     * @param cacheKey the cacheKey to set
     */
    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }
    
    /**
     * Retrieve the parts associated with this object.
     * @return the parts
     */
    public List<String> getParts() {
        return parts;
    }
    
    /**
     * Set the parts associated with this object.
     * @param parts the parts to set
     */
    public void setParts(List<String> parts) {
        this.parts = parts;
    }
    
    /**
     * Retrieve the alias for this handle.
     * @return the alias
     */
    public String getAlias() {
        return alias;
    }
    
    /**
     * Set the alias for this object.
     * @param alias the alias to set
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Reads every column of the table definition through a RowSearcher, batching rows to the
     * profiler in the same way as StatementHandle.
     */
    public Result getResult(Connection2 nzConnection, BaseAdapter target,
            Result result) {
        com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor cursor = null;

        com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowNavigator listWriter = new com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowNavigator(nzConnection, result.metadata);
        
        int rowsQueued = 0;
        int batchLimit = 0;

        BindingFactory.Binding[] columnBinders = new BindingFactory.Binding[result.metadata.getColumnCount()];
        for (int i = 0; i < result.metadata.getColumnCount(); i++) {
            BindingFactory.Binding binder;

            binder = BindingFactory.create(
                    result.metadata.columns[i], true);
            columnBinders[i] = binder;
        }
        // Create a ROW SEARCHER.
        TableDefinition tableDef = getTableDef();
        RowSearcher searcher = new RowSearcher(
                tableDef,
                null, 
                null, 
                columnBinders, 
                new Sources.Source(
                        nzConnection));

        // Build a population bitmap with all of the columns flagged
        boolean[] bitmap = new boolean[tableDef.getColumnCount()];
        Arrays.fill(bitmap, true);
        searcher.setPopulation(bitmap);

        // Attach the LIST WRITER to the result.
        result.navigator = listWriter;

        // Open a cursor over the rows.
        cursor = searcher.open(target, this);
        Object[] row = null;

        SqlProfiler profiler = nzConnection.state.profiler;
        if (profiler != null) {
            profiler.begin(nzConnection.getWorkContext());
            profiler.enqueue(result.metadata);
        }

        while (cursor.next()) {
            row = cursor.getRow();
            listWriter.appendRow(row);
            nzConnection.state.rowCount++;
            if (profiler != null) {
                if (batchLimit == profiler.getBatchSize()) {
                    rowsQueued += batchLimit;
                    listWriter.reset();
                    profiler.enqueue(listWriter);
                    listWriter = new com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowNavigator(nzConnection, result.metadata);

                    batchLimit = 0;
                    if (profiler.isCanceled()) {
                        if (nzConnection.logger.isLoggable(Level.FINE)) {
                            nzConnection.tracer
                                    .event("worker canceled")
                                    .with("rowsQueued", Integer.valueOf(rowsQueued));
                            nzConnection.tracer
                                    .log(Level.FINE,
                                            "StatementNativeDMQL.getResult");

                        }
                        break;
                    }
                }
                batchLimit++;
            }
        }

        // The last partial batch becomes the result rows, and the cursor is reset after reading.
        listWriter.reset();
        cursor.reset();
        result.navigator = listWriter;
        return result;
    }
}
