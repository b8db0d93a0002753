/*
 * Reads the rows of an API table through a RowReader and hands them to the query engine, either
 * streamed row by row or first copied into a temporary table that a base-node cursor or a
 * temporary index then reads back. ensureQuery, openIndexCursor or initSlots first fill the
 * QueryClause with the columns to read and build slotMap, which sends each table column to its
 * position in the reader's row. ensureQuery also pushes range and residual filters into the query
 * condition. The prepared flag makes this setup happen once; the cursors rely on it. Each cursor
 * copies a reader row into a buffer as wide as the query, then spreads it into a full table-width
 * row through slotMap. Once scanned is set, openCursor stops calling the API and defers to the
 * base node's cursor over the materialized source.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.JsonStreamReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ExecutionHandle;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.RowReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.Query;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.ValueSet;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Execution.ExecParams;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Storage.IndexSpec;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Storage.StorageRef;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.index.Index;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.index.TempIndex;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.ColumnMap;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.HashSet;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.NameList;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.RowList;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.IndexCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.persist.IndexStore;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.util.ArrayList;
import java.util.Arrays;

// Scan node over an API table: streams rows or materializes them into a
// temp table, pushing filters into the API query

public class ScanNode extends BaseNode {

  /**
   * The plan source cast to TableSource at construction; it supplies column definitions, types,
   * key columns and storage for temp tables and tuples.
   */
  public final TableSource table;
  /**
   * API-side column metadata; its column count sets the width of every produced row and of
   * slotMap.
   */
  final TableMetadata metadata;

  /**
   * Holds the columns the reader returns, in read order, plus the pushed-down condition; it is
   * replaced by ensureQuery and rebuildQuery.
   */
  public QueryClause query;

  /**
   * When set, openCursor streams from the API instead of materializing rows first.
   */
  public boolean indexed;
  public boolean readOnly;
  /**
   * Set once query columns and slotMap are in place; ensureQuery and openIndexCursor skip their
   * setup while it is true, and only rebuildQuery clears it.
   */
  public boolean prepared;
  /**
   * Passed to openReader; a nonzero value also makes StreamingCursor run table.checkRow on every
   * row it reads.
   */
  public long rowLimit;

  /**
   * Estimated fraction of rows kept, written by estimateSelectivity; 1 when there are no
   * equivalences.
   */
  float selectivity;
  /**
   * True after materializeRows or markScanned; openCursor then reads the base node's source
   * instead of calling the API.
   */
  private boolean scanned;

  /**
   * For each table column, the query position it is read from, or NO_SLOT to leave it null; for
   * example, with columns 0 and 2 selected, ensureQuery gives [0, NO_SLOT, 1].
   */
  private int[] slotMap;

  /**
   * When set, materializeRows passes these to the temp table as its sort columns.
   */
  int[] sortColumns;
  Expression[] criteria;

  public ScanNode(
      QueryPlan source,
      StorageRef basis,
      NameList aliases,
      StorageRef[] filters,
      ExecParams execParams)
  {
    super(source, basis, aliases, filters, execParams);
    this.table = (TableSource) this.source;
    this.metadata = table.metadata;
  }

  /**
   * A node that retains its rows keeps scanned, so a rescan reuses the temp table instead of
   * querying the API again.
   */
  @Override
  void invalidateScan() {
    if (retainsRows() == false) {
      this.scanned = false;
    }
  }

  public Query buildQuery() {
    // Returns the live condition object, which reflects whatever addPredicate, addFilter,
    // applyCriterion or buildPredicates last stored.
    return this.query.condition;
  }

  public ScanNode resolveAlias(String binding, String prefix) {
    return null;
  }

  public boolean hasFilters() {
    // buildPredicates tests the same two inherited flags when deciding whether to use
    // residuals[0].
    return this.startOpen || this.endOpen;
  }

  @Override
  boolean supportsRewind() { return true; }

  @Override
  boolean isPushable() { return true; }

  @Override
  public void onFinish() { super.onFinish(); }

  @Override
  public void configure(boolean strict, boolean optimize) {
    super.configure(strict, optimize);
  }

  @Override
  public void bindColumns(NameList aliases) {
    super.bindColumns(aliases);
  }

  @Override
  public void setBatchSize(int querySize) {
    super.setBatchSize(querySize);
  }

  @Override
  public void prepareOutput() { super.prepareOutput(); }

  @Override
  public void putCriterion(String tableAlias, Expression criterion) {
    super.putCriterion(tableAlias, criterion);
  }

  @Override
  public ColumnRef columnRef(String columnValue) {
    return super.columnRef(columnValue);
  }

  @Override
  public QueryPlan getTable() { return this.table; }

  @Override
  public void collectRows(RowList rows) { super.collectRows(rows); }

  @Override
  public int addColumnRefs(RowList rows, int counter, HashSet usedAliases) {
    // Appends a ColumnRef for each source column whose alias is not in usedAliases, at consecutive
    // positions from counter, and returns the next free position. Example: three columns, with the
    // second alias already used and counter 5, gives refs at 5 and 6 and returns 7.
    QueryPlan tableSource = this.getTable();
    int width = tableSource.columnCount();
    int idx;
    for (idx = 0; idx < width; idx++) {
      ColumnDef sdef = tableSource.getColumn(idx);
      // The alias list, when present, is indexed by column position; otherwise the column's own
      // name is the alias.
      String aliasName = null == this.aliases ? sdef.getName().text : this.aliases.get(idx);
      if ((usedAliases == null) || (usedAliases.contains(aliasName) == false)) {
        ColumnRef sref = new ColumnRef(this, idx);
        rows.add(counter++, sref);
      }
    }
    return counter;
  }

  @Override
  public void attachChild(
      BaseNode relation,
      Expression predExpr,
      HashSet relOrdered)
  {
    super.attachChild(relation, predExpr, relOrdered);
  }

  @Override
  public void onOpen() { super.onOpen(); }

  @Override
  public Expression currentCriterion() {
    return super.currentCriterion();
  }

  @Override
  public void addCriterion(Expression criteria) {
    super.addCriterion(criteria);
  }

  @Override
  public void clearState() { super.clearState(); }

  @Override
  public void setChildren(
      BaseNode[] valueExpr,
      BaseNode[] predExpr)
  {
    super.setChildren(valueExpr, predExpr);
  }

  @Override
  public void bindAttributes(
      Connection2 sqlSession,
      Attribute distance,
      Attribute[] vector)
  {
    super.bindAttributes(sqlSession, distance, vector);
  }

  @Override
  public String columnName(Connection2 sqlSession, int idx) {
    return super.columnName(sqlSession, idx);
  }

  public boolean isSlotUsed(int slot) {
    // Delegates to the query, so a QueryClause must already exist.
    return this.query.isColumnUsed(slot);
  }

  /**
   * Marks a table column that the reader does not return; its row entry stays null.
   */
  static final int NO_SLOT = -1;
  /**
   * Names and types of the extra values set by openIndexCursor; StreamingCursor reads them into
   * its buffer after the query columns.
   */
  String[] extraColumns = null;
  SqlDataType[] extraTypes = null;
  boolean enabled = true;

  // Add an API-level predicate
  public void addPredicate(Query predicate) {
    Query existing = this.query.condition;
    // Only the current condition is ANDed; the base condition kept by buildPredicates stays as it
    // was, so a later addFilter starts again from the base.
    this.query.condition = Query.conjoin(existing, predicate);
  }

  private ArrayList<ValueSet> deferredConditions;

  void addCondition(ValueSet condition) {
    // The list is created on first use, so it stays null for a node that never receives a deferred
    // condition.
    if (this.deferredConditions == null) {
      this.deferredConditions = new ArrayList<ValueSet>();
    }
    this.deferredConditions.add(condition);
  }

  // Streams rows directly when indexed; otherwise materializes them first
  public RowCursor2 openCursor(Connection2 sqlSession) {
    // An indexed, unscanned node streams; an unindexed one is materialized first, which sets
    // scanned and swaps source to the temp table that the base cursor then reads.
    if (this.scanned == false) {
      if (this.indexed) {
        // The query and slotMap must exist before the reader opens, because StreamingCursor sizes
        // its buffer from the query's column count.
        ensureQuery(sqlSession);
        RowReader reader = sqlSession.getAdapter(this.metadata)
          .openReader(this.query, this.rowLimit,
            this.readOnly);
        StreamingCursor cursor = new StreamingCursor(
          sqlSession, this, reader);
        sqlSession.cursors.register(cursor);
        return cursor;
      }
      this.materializeRows(sqlSession);
    }
    return super.openCursor(sqlSession);
  }

  public RowCursor2 openCursorWith(
      BaseAdapter adapter,
      ExecutionHandle pages)
  {
    // Follows the streaming path whether or not the node is indexed; the session comes from the
    // adapter instead of the caller.
    if (this.scanned == false) {
      this.ensureQuery(adapter.getSessionParams());
      RowReader reader = adapter.openReader(
        this.query, this.rowLimit, this.readOnly);
      // A reader of result pages starts at the first page the handle holds.
      if (pages.getReader() != null && reader instanceof JsonStreamReader) {
        ((JsonStreamReader) reader).setRootRecord(pages);
      }
      StreamingCursor cursor = new StreamingCursor(
        adapter.getSessionParams(), this, reader);
      adapter.getSessionParams().cursors.register(cursor);
      return cursor;
    }
    return super.openCursor(adapter.getSessionParams());
  }

  public RowCursor2 openIndexCursor(
      Connection2 sqlSession,
      boolean[] usage,
      String[] extraNames,
      SqlDataType[] extraTypes)
  {
    // Extra columns widen slotMap, but their entries stay NO_SLOT; their values reach callers only
    // through StreamingCursor.extraValue.
    int extras = (null == extraNames) ? 0 : extraNames.length;
    // Setup runs only while unprepared, and it works on the existing query, so a QueryClause must
    // already be in place.
    if (!this.prepared) {
      int width = this.metadata.getColumnCount();
      int pos;
      this.slotMap = new int[width + extras];
      Arrays.fill(this.slotMap, NO_SLOT);
      if (null != usage) {
        // With no extras and no usage flag set, every column with a non-negative ordinal is marked
        // used, so the query still reads a column set. The caller's usage array is changed in
        // place.
        if (extras == 0) {
          boolean seen = false;
          for (boolean flag : usage) {
            if (flag) {
              seen = true;
              break;
            }
          }
          if (seen == false) {
            for (pos = 0; pos < usage.length; pos++) {
              ColumnMetadata sdef = this.metadata.getColumn(pos);
              if (sdef.getOrdinal() >= 0) {
                usage[pos] = true;
              }
            }
          }
        }
        // Each used column gets the next query position, so usage flags true at 0 and 3 give
        // slotMap [0, NO_SLOT, NO_SLOT, 1]; usage must be at least as long as the metadata column
        // count.
        for (pos = 0; pos < width; pos++) {
          if (usage[pos]) {
            ColumnMetadata sdef = this.metadata.getColumn(pos);
            this.slotMap[pos] = this.query.getColumnCount();
            this.query.addColumn(sdef);
          }
        }
      }
      for (int i = 0; i < extras; i++) {
        this.slotMap[i + width] = NO_SLOT;
      }
      this.extraColumns = extraNames;
      this.extraTypes = extraTypes;
    }
    // Set even when setup was skipped, so a later ensureQuery does not replace this column layout.
    this.prepared = true;
    RowReader reader = sqlSession.getAdapter(this.metadata).openReader(
        this.query, 0, false);
    // The extras count widens the cursor's buffer so that extra values sit after the query
    // columns.
    StreamingCursor cursor = new StreamingCursor(sqlSession, this, reader, extras);
    sqlSession.cursors.register(cursor);
    return cursor;
  }

  // Materialize all rows into a TempTable and set it as source
  public void materializeRows(Connection2 sqlSession) {
    // The temp table copies the API table's types, key columns and a column map keyed by each
    // column's key; the same layout is built in prepareTemp and MaterializedCursor.
    ColumnMap columnMap = new ColumnMap();
    SqlDataType[] types = this.table.columnTypes;
    int columns = this.table.columnCount;
    for (int i = 0; i < columns; i++) {
      ColumnDef sdef = this.table.getColumn(i);
      columnMap.put(sdef.getKey(), sdef);
    }
    IndexSpec indexSpec = sqlSession.database.storageIds.nextTempSpec();
    int indexType = 2;
    int[] keys = this.table.columnIndexes;
    TempTable temp = new TempTable(
      sqlSession.database, indexSpec, indexType, types,
      columnMap, keys);
    if (null != this.sortColumns) {
      temp.setSortColumns(sqlSession, this.sortColumns);
    }
    IndexStore storage = sqlSession.storeManager.createStore(temp, true);
    temp.store = storage;
    // The query must be prepared before reading, because the copy loop below looks up reader
    // positions through slotMap.
    this.ensureQuery(sqlSession);
    RowReader reader = sqlSession.getAdapter(this.metadata)
      .openReader(this.query, 0, false);
    while (reader.nextRow()) {
      // Rows are full table width; columns the query did not select stay null.
      Object[] row = new Object[columns];
      for (int i = 0; i < columns; i++) {
        int slot = this.slotMap[i];
        if (slot != NO_SLOT) {
          row[i] = reader.getValue(slot);
        }
      }
      Tuple tuple = storage.newRow(sqlSession, row, false);
      storage.insert(sqlSession, tuple);
    }
    reader.close();
    // From here on, the base cursor, insertRow and flushTemp work on the temp table instead of the
    // API source.
    this.source = temp;
    this.scanned = true;
  }

  public void prepareTemp(Connection2 sqlSession) {
    // Builds the same empty temp table as materializeRows and makes it the source without reading
    // the API or setting scanned; rows arrive through insertRow, and markScanned marks the work
    // done.
    ColumnMap columnMap = new ColumnMap();
    SqlDataType[] types = this.table.columnTypes;
    int columns = this.table.columnCount;
    for (int i = 0; i < columns; i++) {
      ColumnDef sdef = this.table.getColumn(i);
      columnMap.put(sdef.getKey(), sdef);
    }
    IndexSpec indexSpec = sqlSession.database.storageIds.nextTempSpec();
    int indexType = 2;
    int[] keys = this.table.columnIndexes;
    TempTable temp = new TempTable(
      sqlSession.database, indexSpec, indexType, types,
      columnMap, keys);
    IndexStore storage = sqlSession.storeManager.createStore(temp, true);
    temp.store = storage;
    this.source = temp;
  }

  public void insertRow(
      Connection2 sqlSession,
      Object[] insertValues,
      boolean ignoreDuplicate)
  {
    // With ignoreDuplicate, the source index is probed with the values and the row is inserted
    // only if nothing matches; otherwise it is inserted unconditionally. The source must already
    // have a store.
    if ((ignoreDuplicate == false)
        || (this.source.getIndex()
            .find(sqlSession, this.source.store, insertValues)
            .hasNext() == false))
    {
      Tuple tuple = this.source.store.newRow(sqlSession, insertValues, false);
      this.source.store.insert(sqlSession, tuple);
    }
  }

  public void markScanned(Connection2 sqlSession) {
    this.scanned = true;
  }

  void ensureQuery(Connection2 sqlSession) {
    // Runs only when unprepared; the QueryClause is new, so any earlier columns and condition are
    // dropped.
    if (this.prepared == false) {
      this.query = new QueryClause(this);
      int width = this.metadata.getColumnCount();
      this.slotMap = new int[width];
      for (int i = 0; i < width; i++) {
        ColumnMetadata sdef = this.metadata.getColumn(i);
        // A column is read when it has a non-negative ordinal or is flagged in the inherited keyed
        // array, and it gets the next query position. Example: ordinals [0, -1, 2] with no keys
        // give slotMap [0, NO_SLOT, 1].
        if ((sdef.getOrdinal() >= 0) || this.keyed[i]) {
          this.slotMap[i] = this.query.getColumnCount();
          this.query.addColumn(sdef);
        }
        else {
          this.slotMap[i] = NO_SLOT;
        }
      }
      buildPredicates(sqlSession);
    }
    this.prepared = true;
  }

  private void buildPredicates(Connection2 sqlSession) {
    // Range filters are ORed together, so ranges must hold at least one entry.
    Query rangeQuery = this.ranges[0].buildFilter(sqlSession);
    if (this.ranges.length > 1) {
      for (int i = 1; i < this.ranges.length; i++) {
        rangeQuery = Query.disjoin(rangeQuery,
          this.ranges[i].buildFilter(sqlSession));
      }
    }
    Query residualQuery = null;
    // residuals[0] is used only when neither startOpen nor endOpen is set; later residuals are
    // ORed on regardless.
    if ((this.startOpen == false) && (this.endOpen == false)) {
      residualQuery = this.residuals[0].buildFilter(sqlSession);
    }
    if (this.residuals.length > 1) {
      for (int i = 1; i < this.residuals.length; i++) {
        residualQuery = Query.disjoin(residualQuery,
          this.residuals[i].buildFilter(sqlSession));
      }
    }
    // The ORed ranges are ANDed with the ORed residuals. The result is stored both as the live
    // condition and as the base condition that addFilter starts from.
    Query combined = Query.conjoin(rangeQuery, residualQuery);
    if (combined != null) {
      this.query.condition = combined;
      this.query.setBaseCondition(combined);
    }
  }

  void rebuildQuery(Connection2 sqlSession) {
    // Clearing prepared lets a later ensureQuery rebuild the columns and slotMap; until then, the
    // fresh QueryClause holds only the rebuilt predicates.
    this.prepared = false;
    this.query = new QueryClause(this);
    buildPredicates(sqlSession);
  }

  void estimateSelectivity(ArrayList<JoinPair> equivalences) {
    // before counts the supplied equivalences. After the query takes those it can use, the list
    // shrinks, and the share removed becomes the base selectivity.
    int before = 0;
    if (equivalences != null) {
      before = equivalences.size();
      this.query.addEquivalences(equivalences);
      this.query.removeUsedEquivalences(equivalences);
    }
    this.query.optimize();
    // A null or empty list leaves selectivity at 1.
    if (before == 0) {
      this.selectivity = 1F;
    }
    else {
      // Example: 4 equivalences with 1 left gives (4-1)/4 = 0.75; with predicates present and 50
      // terms, 0.7 * 0.75 = 0.525. With no terms the factor is 0.2, and with 100 or more it is
      // 0.9.
      this.selectivity = (float) (before - equivalences.size()) / before;
      int nTerms = this.query.termCount();
      int nPreds = this.query.predicateCount();
      if (nPreds > 0) {
        if (nTerms == 0) {
          this.selectivity = 0.2F * this.selectivity;
        }
        else if (nTerms < 100) {
          this.selectivity = 0.7F * this.selectivity;
        }
        else {
          this.selectivity = 0.9F * this.selectivity;
        }
      }
    }
  }

  public void addFilter(Connection2 sqlSession, Query predicate) {
    this.ensureQuery(sqlSession);
    if (predicate != null) {
      // Each call starts from the base condition, so successive filters replace one another
      // instead of piling up; a null predicate leaves the condition unchanged.
      Query combined = Query.conjoin(this.query.getBaseCondition(),
          predicate);
      if (combined != null) {
        this.query.condition = combined;
      }
    }
  }

  void finalizeQuery(Connection2 sqlSession, boolean ascending) {
    // Planning must go begin, then one direction, then end; marking prepared afterward stops
    // ensureQuery from replacing the planned query.
    this.query.beginPlan(sqlSession);
    if (ascending) {
      this.query.planAscending(sqlSession, null, null);
    }
    else {
      this.query.planDescending(sqlSession, null, null);
    }
    this.query.endPlan(sqlSession);
    this.prepared = true;
  }

  public void applyFilters(
      Connection2 sqlSession,
      ArrayList<JoinPair> equivalences)
  {
    if (null != this.ranges) {
      // Each range records its dependencies against the equivalence list; with no ranges nothing
      // happens.
      for (IndexRange range : this.ranges) {
        range.collectDependencies(sqlSession, equivalences, this);
      }
    }
  }

  public void flushTemp() {
    // Drops the store of whatever the current source is, which is the temp table after
    // materializeRows or prepareTemp.
    this.source.dropStore(this.source.store);
  }

  public void applyCriterion(Connection2 sqlSession, Expression criterion) {
    Query predicate = criterion.toQuery(sqlSession, this);
    // Replaces the whole condition, base condition included, with the query form of the criterion.
    this.query.condition = predicate;
  }

  /**
   * Unlike ensureQuery, each selected column maps to its own table index, not to the next query
   * position, and no predicates are built. Example: ordinals [0, -1, 2] give [0, NO_SLOT, 2] here.
   */
  public void initSlots(Connection2 sqlSession) {
    assert this.query != null;
    int width = this.metadata.getColumnCount();
    this.slotMap = new int[width];
    for (int i = 0; i < width; i++) {
      ColumnMetadata sdef = this.metadata.getColumn(i);
      if ((sdef.getOrdinal() >= 0) || this.keyed[i]) {
        this.slotMap[i] = i;
      }
      else {
        this.slotMap[i] = NO_SLOT;
      }
    }
    this.prepared = true;
  }

  @Override
  public String getTableName() { return this.metadata.getName(); }

  // Cursor that indexes the read rows in a temporary index and reads them back through it
  static class IndexedCursor implements RowCursor2 {
    Connection2 context;
    int cursorId;
    IndexCursor source;
    IndexStore store;
    Object[] currentRow;
    Tuple currentTuple;
    boolean needsInit;
    ScanNode owner;
    RowReader reader;
    final Object[] readBuffer;
    final int readWidth;
    IndexRange[] filterChains;
    TempIndex index;

    IndexedCursor(
        Connection2 sqlSession,
        ScanNode scan,
        RowReader rowReader)
    {
      // The constructor drains the whole reader. Each row goes into the buffer, is spread through
      // slotMap into a table-width row, becomes a KeyedTuple numbered 0, 1, 2 and so on, and is
      // added to the temp index.
      this.cursorId = scan.nodeId;
      this.context = sqlSession;
      this.owner = scan;
      this.currentRow = scan.defaultRow;
      this.needsInit = true;
      this.reader = rowReader;
      // The buffer width comes from the query, so the scan's query must be built before this
      // cursor is created.
      this.readWidth = scan.query.getColumnCount();
      this.readBuffer = new Object[this.readWidth];
      this.filterChains = scan.ranges;
      TableSource table = scan.table;
      IndexSpec tableSpec = table.getIndexSpec();
      this.store = table.openStore(sqlSession);
      int[] keyColumns = {3};
      boolean[] flags = new boolean[keyColumns.length];
      SqlDataType[] keyTypes = new SqlDataType[keyColumns.length];
      keyTypes[0] = SqlDataType.INDEX_KEY_TYPE;
      IndexSpec indexSpec = sqlSession.database.storageIds.newIndexSpec("IDX", tableSpec, table.storageId, 20);
      long indexId = sqlSession.database.idSequence.nextValue();
      this.index = new TempIndex(indexSpec, indexId, table, keyColumns, flags, flags, keyTypes, false, false,
        false, false);
      int rowNumber = 0;
      while (rowReader.nextRow()) {
        for (int i = 0; i < this.readWidth; i++) {
          this.readBuffer[i] = rowReader.getValue(i);
        }
        this.currentRow = new Object[scan.metadata.getColumnCount()];
        for (int i = 0; i < scan.slotMap.length; i++) {
          int slot = scan.slotMap[i];
          if (slot != NO_SLOT) {
            this.currentRow[i] = this.readBuffer[slot];
          }
        }
        KeyedTuple tuple = new KeyedTuple(scan.table, this.currentRow, rowNumber, this.store);
        this.index.add(sqlSession, this.store, tuple);
        rowNumber++;
      }
    }

    @Override
    public Tuple nextTuple() { return null; }
    @Override
    public Object[] nextRow() { return null; }
    @Override
    public boolean hasNext() { return false; }
    @Override
    public void prefetch() {}

    @Override
    public boolean project(boolean[] flags) {
      return false;
    }

    @Override
    public void close() {
      // Only the reader is closed; the lookup cursor is closed by next at exhaustion or by reset.
      if (this.reader != null) {
        this.reader.close();
      }
    }

    @Override
    public long getRowId() { return 0; }

    @Override
    public boolean isPending() { return false; }

    @Override
    public boolean next() {
      // The index lookup is opened lazily on the first next, using the owner's bounds at that
      // moment.
      if (this.needsInit) {
        this.needsInit = false;
        openSource();
      }
      Expression expression;
      do {
        this.currentTuple = this.source.nextTuple();
        if (this.currentTuple == null) {
          this.source.close();
          return false;
        }
        this.currentRow = this.currentTuple.values;
        // Tuples failing the first range's otherCondition are skipped; filterChains must hold at
        // least one range.
        expression = this.filterChains[0].otherCondition;
      } while (expression != null && expression.isTrue(this.context) == false);
      return true;
    }

    @Override
    public Tuple getTuple() {
      return this.currentTuple;
    }

    @Override
    public Object[] getRow() {
      return this.currentRow;
    }

    @Override
    public Object getValue(int slot) {
      return (this.currentRow == null)
        ? null
        : this.currentRow[slot];
    }

    @Override
    public void setRow(Object[] values) {
    }

    @Override
    public Object getRowIdObject() { return null; }

    @Override
    public void reset() {
      // Closes the lookup and restores the default row; the indexed rows stay, so the next call
      // searches the index again without calling the API.
      if (this.source != null) {
        this.source.close();
      }
      this.source = null;
      this.currentRow = this.owner.defaultRow;
      this.currentTuple = null;
      this.needsInit = true;
    }

    @Override
    public int getCursorId() { return this.cursorId; }

    protected void openSource() {
      this.source = this.index.lookup(this.context, this.store, this.owner.bounds);
    }

    @Override
    public void disableFilters() { }

  }

  // Streaming cursor that pipes API result set directly without TempTable materialization
  class StreamingCursor implements RowCursor2 {
    Connection2 context;
    int cursorId;
    Object[] currentRow;
    Tuple currentTuple;
    boolean needsInit;
    ScanNode owner;
    final int readWidth;
    RowReader reader;
    final Object[] readBuffer;
    IndexRange[] filterChains;
    /**
     * Numbers the tuples this cursor produces, starting at 0; getRowId puts it in the low bits.
     */
    long rowCounter;
    int extraCount;
    /**
     * When false, next returns every unflagged row without testing otherCondition or
     * extraConditions; disableFilters clears it.
     */
    public boolean active;

    private StreamingCursor(
        Connection2 sqlSession,
        ScanNode scan,
        RowReader rowReader)
    {
      this(sqlSession, scan, rowReader, 0);
    }

    private StreamingCursor(
        Connection2 sqlSession,
        ScanNode scan,
        RowReader rowReader,
        int extraCols)
    {
      this.cursorId = scan.nodeId;
      this.context = sqlSession;
      this.owner = scan;
      this.currentRow = scan.defaultRow;
      this.needsInit = true;
      this.reader = rowReader;
      this.readWidth = scan.query.getColumnCount();
      // Query columns fill the first readWidth entries and extra values follow, so extraValue(0)
      // reads readBuffer[readWidth].
      this.readBuffer = new Object[this.readWidth
        + extraCols];
      this.filterChains = scan.ranges;
      this.extraCount = extraCols;
      this.active = true;
    }

    public Object extraValue(int idx) {
      return this.readBuffer[idx + this.readWidth];
    }

    @Override
    public Tuple nextTuple() { return null; }
    @Override
    public Object[] nextRow() { return null; }
    @Override
    public boolean hasNext() { return false; }
    @Override
    public void prefetch() {}

    @Override
    public boolean project(boolean[] flags) {
      return false;
    }

    @Override
    public void close() {
      if (this.reader != null) {
        this.reader.close();
      }
    }

    @Override
    public boolean isPending() { return false; }

    @Override
    public boolean next() {
      // Per row: buffer the query columns, track the row id, check the row when a limit is set,
      // skip flagged rows, read extras with their declared types, spread into a table row, then
      // apply filters. Returns false once the reader has no more rows.
      while (reader.nextRow()) {
        for (int i = 0; i < this.readWidth; i++) {
          this.readBuffer[i] = reader.getValue(i);
        }
        if (owner.query.tracksRowIds) {
          ScanNode.this.table.trackRowId(reader.getRowId());
        }
        if (owner.rowLimit != 0) {
          ScanNode.this.table.checkRow(this.context, this.readBuffer);
        }
        if (owner.query.skipsFlaggedRows
          && reader.isFlagged())
        {
          // Flagged rows are skipped before the counter advances, so they use no row number.
          continue;
        }
        if (this.extraCount > 0) {
          for (int i = 0; i < owner.extraColumns.length; i++) {
            this.readBuffer[this.readWidth + i] =
              reader.getValue(this.readWidth + i, owner.extraTypes[i]);
          }
        }
        // Each row gets a new array, so a row returned earlier is not overwritten by the next
        // read.
        this.currentRow = new Object[owner.metadata.getColumnCount()];
        for (int i = 0; i < owner.slotMap.length; i++) {
          int slot = owner.slotMap[i];
          if (slot != ScanNode.NO_SLOT) {
            this.currentRow[i] = this.readBuffer[slot];
          }
        }
        this.currentTuple = new Tuple(owner.table, this.currentRow);
        // The counter advances before the filters run, so rows rejected below still use a row
        // number.
        this.currentTuple.setRowNumber(this.rowCounter++);
        if (this.active == false) {
          return true;
        }
        Expression expression = this.filterChains[0].otherCondition;
        if (expression != null && expression.isTrue(this.context) == false) {
          continue;
        }
        // Check the additional conditions too
        boolean extraCompat = true;
        if (this.filterChains[0].extraConditions != null) {
          for (Expression exprTmp : this.filterChains[0].extraConditions) {
            if (exprTmp != null && exprTmp.isTrue(this.context) == false) {
              extraCompat = false;
              break;
            }
          }
        }
        if (extraCompat) {
          return true;
        }
      }
      return false;
    }

    @Override
    public Tuple getTuple() {
      return this.currentTuple;
    }

    @Override
    public Object[] getRow() {
      return this.currentRow;
    }

    @Override
    public Object getValue(int slot) {
      return (this.currentRow == null)
        ? null
        : this.currentRow[slot];
    }

    @Override
    public void setRow(Object[] values) {
    }

    // Source id in the high 32 bits, row number in the low bits
    @Override
    public long getRowId() {
      // Example: source id 3 and row number 5 give (3 << 32) + 5 = 12884901893; without a current
      // tuple the id is 0.
      return (this.currentTuple == null)
        ? 0
        : (((long) this.owner.source.getId() << 32)
          + this.currentTuple.getRowNumber());
    }

    @Override
    public Object getRowIdObject() {
      // Boxes the same id as getRowId, or gives null before any row has been read.
      return (this.currentTuple == null)
        ? null
        : ValueFactory.cachedLong(this.getRowId());
    }

    /**
     * Leaves the reader position and row counter as they are, so reading continues from where it
     * stopped.
     */
    @Override
    public void reset() { }

    @Override
    public int getCursorId() { return this.cursorId; }

    @Override
    public void disableFilters() {
      // Turns off only the filter checks in next; flagged-row skipping and checkRow still apply.
      this.active = false;
    }

  }

  // Cursor that materializes the rows into a temp table and reads them back through its index
  static class MaterializedCursor implements RowCursor2 {
    Connection2 context;
    int cursorId;
    IndexCursor source;
    IndexStore materializer;
    Object[] currentRow;
    Tuple currentTuple;
    boolean needsInit;
    ScanNode owner;
    RowReader reader;
    final Object[] readBuffer;
    final int readWidth;
    IndexRange[] filterChains;
    TempTable tempTable;
    TableSource table;
    Index indexLookup;

    MaterializedCursor(
        Connection2 sqlSession,
        ScanNode scan,
        RowReader rowReader)
    {
      this.cursorId = scan.nodeId;
      this.context = sqlSession;
      this.owner = scan;
      this.currentRow = scan.defaultRow;
      this.needsInit = true;
      this.reader = rowReader;
      this.readWidth = scan.query.getColumnCount();
      this.readBuffer = new Object[this.readWidth];
      this.filterChains = scan.ranges;
      this.table = scan.table;
      ColumnMap columnMap = new ColumnMap();
      SqlDataType[] types = this.table.columnTypes;
      int columns = this.table.columnCount;
      for (int i = 0; i < columns; i++) {
        ColumnDef sdef = this.table.getColumn(i);
        columnMap.put(sdef.getKey(), sdef);
      }
      IndexSpec indexSpec = sqlSession.database.storageIds.nextTempSpec();
      int indexType = 2;
      int[] keys = this.table.columnIndexes;
      this.tempTable = new TempTable(
        sqlSession.database, indexSpec, indexType,
        types, columnMap, keys);
      this.materializer = sqlSession.storeManager
        .createStore(this.tempTable, true);
      this.tempTable.store = this.materializer;
      // rowReader.getValue is called with query positions from slotMap, so the scan's query must
      // already be prepared.
      while (rowReader.nextRow()) {
        Object[] row = new Object[columns];
        for (int i = 0; i < columns; i++) {
          int slot = scan.slotMap[i];
          if (slot != NO_SLOT) {
            row[i] = rowReader.getValue(slot);
          }
        }
        Tuple tuple = this.materializer.newRow(sqlSession, row, false);
        this.materializer.insert(sqlSession, tuple);
      }
      // The index is taken after all rows are inserted, and every later lookup goes through it.
      this.indexLookup = this.tempTable.getIndex();
    }

    @Override
    public Tuple nextTuple() { return null; }
    @Override
    public Object[] nextRow() { return null; }
    @Override
    public boolean hasNext() { return false; }
    @Override
    public void prefetch() {}

    @Override
    public boolean project(boolean[] flags) {
      return false;
    }

    @Override
    public void close() {
      // The lookup is closed before its temp store is dropped; nulling the fields keeps a second
      // close from closing or dropping them again.
      if (this.reader != null) {
        this.reader.close();
      }
      if (this.source != null) {
        this.source.close();
        this.source = null;
      }
      if (this.materializer != null) {
        this.tempTable.dropStore(this.materializer);
        this.materializer = null;
      }
    }

    @Override
    public long getRowId() { return 0; }

    /**
     * Pending until the first next opens the index lookup, and again after reset.
     */
    @Override
    public boolean isPending() { return this.needsInit; }

    @Override
    public boolean next() {
      // The lookup opens on the first call, and tuples failing the first range's otherCondition
      // are skipped, as in IndexedCursor.
      if (this.needsInit) {
        this.needsInit = false;
        openSource();
      }
      Expression expression;
      do {
        this.currentTuple = this.source.nextTuple();
        if (this.currentTuple == null) {
          this.source.close();
          return false;
        }
        this.currentRow = this.currentTuple.values;
        expression = this.filterChains[0].otherCondition;
      } while (expression != null && expression.isTrue(this.context) == false);
      return true;

    }

    @Override
    public Tuple getTuple() {
      return this.currentTuple;
    }

    @Override
    public Object[] getRow() {
      return this.currentRow;
    }

    @Override
    public Object getValue(int slot) {
      return (this.currentRow == null)
        ? null
        : this.currentRow[slot];
    }

    @Override
    public void setRow(Object[] values) {
    }

    @Override
    public Object getRowIdObject() { return null; }

    @Override
    public void reset() {
      if (this.source != null) {
        this.source.close();
      }
      this.source = null;
      this.currentRow = this.owner.defaultRow;
      this.currentTuple = null;
      this.needsInit = true;
    }

    @Override
    public int getCursorId() { return this.cursorId; }

    protected void openSource() {
      // Reads the owner's bounds when called, so bounds changed between reset and the next call
      // apply to the new lookup.
      this.source = this.indexLookup.lookup(this.context, this.materializer, this.owner.bounds);
    }

    @Override
    public void disableFilters() { }

  }
}
