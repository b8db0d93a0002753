/*
 * Connects SQL-level reads, writes and HTTP hooks to the handler owned by the current
 * ZephyrSession. For reads, openReader and toNativeSql wrap the page query in a
 * PageRequestBuilder; the handler turns it into a reader, or the builder renders it as request
 * text. For writes, executeBatch walks the batch rows and sends each one to the session's delete,
 * insert or update. A failing row becomes a BatchRowError sub-result, and the remaining rows still
 * run. Most hooks and planning calls go through getConnector, which is null until a session is
 * attached. Fetch size and the subtract-table list are derived from driver settings and connection
 * options.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.CloseableHttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.IntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ObjectRegistry;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PlanContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.QueryHandler;
import com.ibm.fluidquery.googlebigqueryphoenix.api.QueryTask;
import com.ibm.fluidquery.googlebigqueryphoenix.api.QueryVisitorBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ServiceSession;
import com.ibm.fluidquery.googlebigqueryphoenix.api.UriBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ActionRule;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PageSlice;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Batch;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BatchRowError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ConnectionContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.RowReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.Query;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;
import com.ibm.fluidquery.googlebigqueryutil.Constants;

import java.io.InputStream;
import java.util.Map;

public class ZephyrConnection extends RequestContext {
  private static String footprint = "$Revision$";

  static final byte[] payloadBytes = Constants.DEFAULT_BYTES;

  private Map<String, ZephyrTable> tables;

  public ZephyrConnection(AbstractSqlDriver driver, ConnectionContext netHandler, ConnectionProperties2 options, ConnectionProperties2 session, MetaDatabase cat) {
    super(driver, netHandler, options, session, cat);
  }

  public ZephyrSession getZephyrSession() {
    return (ZephyrSession) this.connection;
  }

  @Override
  public PhoenixError createErrorFactory() {
    // Built from the driver URL and the row tracer; ZephyrSession's constructor casts this factory
    // to ZephyrErrors, so it must stay that type.
    return new ZephyrErrors(this.config.getUrl(), getRowTracer());
  }

  @Override
  public void open() {
  }

  @Override
  public void close() {
  }

  /**
   * The cast holds as long as the base class stores the factory made by createErrorFactory.
   */
  public ZephyrErrors getErrorFactory() {
    return (ZephyrErrors) super.getErrorFactory();
  }

  @Override
  public RowReader openReader(QueryClause pageQuery, long fetchCount, boolean distinct) {
    // A reader needs a live session, because getConnector returns null without one.
    if (this.connection == null)
      throw this.errorFactory.createErrorByCode(9506);
    PageRequestBuilder vt = new PageRequestBuilder(pageQuery, this, getErrorFactory());
    return getConnector().createReader(this, pageQuery, vt);
  }

  public QueryPruner newStatement() {
    return new QueryPruner();
  }

  public QueryHandler newCursor(PlanContext vt, QueryTask task) {
    // The plan context must be a PageRequestBuilder, the type openReader and toNativeSql create.
    return new ZephyrResultHandler(getConnector(), (PageRequestBuilder) vt, task);
  }

  @Override
  public boolean supportsQuery(QueryClause vt) {
    return true;
  }

  @Override
  public String toNativeSql(QueryClause vt) {
    PageRequestBuilder pt = new PageRequestBuilder(vt, this, getErrorFactory());
    // The slice describes a first page, starting at 0 with the current fetch size, so the rendered
    // text is what the first request would carry.
    PageSlice ps = new PageSlice((RequestContext) this, null, pt, null, 0, getFetchSize(), 0, 0, true);
    return pt.renderRequest(null, ps).toString();
  }

  @Override
  public final void beforeRequest(HttpRequestBase request, OperationType operation) {
    // With no session attached there is no handler, and the hook does nothing.
    if (getConnector() != null)
      getConnector().onRequest(request, operation);
  }

  @Override
  public final void afterResponse(CloseableHttpResponse conn, OperationType operation) {
    if (getConnector() != null)
      getConnector().onResponse(conn, operation);
  }

  @Override
  public PhoenixException createHttpFailure(OperationType operation, ActionRule action, ApiResponse resp, HttpRequestBase request, String message, boolean headers) {
    // Without a handler, the base class builds the failure.
    if (getConnector() != null)
      return getConnector().mapRequestError(operation, action, resp, request, message, headers);
    return super.createHttpFailure(operation, action, resp, request, message, headers);
  }

  @Override
  public void handleRestError(String message, Exception cause, long threadId) {
    // The handler is told first, and the base handling then runs in every case.
    if (getConnector() != null)
      getConnector().onError(message, cause, threadId);
    super.handleRestError(message, cause, threadId);
  }

  @Override
  public int executeBatch(Batch batch) {
    // count only counts rows that did not throw; rows whose affected flag is false are still
    // counted.
    int count = 0;
    int groupSize = (batch.rows).length;

    ZephyrTable table = (ZephyrTable) (batch.table.getInfo());

    // One Row object is reused for the whole batch, and only its values change per row. The first
    // entry of columnIndexes serves as the key column index for every row.
    Row row = new Row(table, batch.columns, (batch.columnIndexes)[0], null);
    int of;
    for (of = 0; of < groupSize; of++) {
      try {
        row.values = (batch.rows)[of];
        // resultType 2 deletes, 1 inserts, 3 updates, and any other value raises an error for that
        // row. onRowDone runs only for inserts and updates that report affected.
        if (batch.resultType == 2) {
          runDelete(row);
        } else if (batch.resultType == 1) {
          if (runInsert(row))
            onRowDone(row);
        } else {
          if (batch.resultType != 3)
            throw this.errorFactory.createErrorByCode(9073);
          if (runUpdate(row))
            onRowDone(row);
        }
        count++;
      } catch (PhoenixException ex) {
        // a failed row is recorded and the batch goes on
        BatchRowError sub = new BatchRowError(batch.getPartition(), of);
        sub.setErrorCode(ex.getErrorCode());
        sub.setMessage(ex.getMessage());
        sub.setSqlState(ex.getSqlState());
        batch.addSubResult(sub);
      }
    }
    // Example: with 5 rows where row 2 fails, the method returns 4 and adds one sub-result at
    // index 2.
    return count;
  }

  private void onRowDone(Row row) {
  }

  private void runDelete(Row row) {
    this.connection.delete(this, row);
  }

  private boolean runInsert(Row row) {
    // The cast relies on ZephyrSession.insert, which always returns a ChangeResult.
    return ((ChangeResult) this.connection.insert(this, row)).affected;
  }

  private boolean runUpdate(Row row) {
    return ((ChangeResult) this.connection.update(this, row)).affected;
  }

  @Override
  public String getName() {
    // The name is the host of the metadata's connection, cast to ZephyrResource.
    return ((ZephyrResource) getDatabaseMetadata().getConnection()).getHost();
  }

  public BaseZephyrHandler getConnector() {
    // Returns null while no session is attached. countRowsFor, canPushDown and canPushDownAll
    // dereference the result directly, so they need a session.
    return (this.connection == null) ? null : getZephyrSession().getConnector();
  }

  public InputStream openStream(long entrySize, String entryName) {
    return null;
  }

  public Version getVersionStatus() {
    return getZephyrSession().getBuildStatus(this);
  }

  public void populate(ObjectRegistry packageRef) {
    // Population is skipped once tables is set.
    if (this.tables == null)
      getZephyrSession().populateTables(this, packageRef);
  }

  @Override
  public Map<String, String> getDefaultQueryOptions() {
    Map<String, String> map = super.getDefaultQueryOptions();
    ZephyrDriver ctx = (ZephyrDriver) this.config;
    Map<String, String> defaults = ctx.getDefaults();
    if (defaults != null)
      for (Map.Entry<String, String> ent : defaults.entrySet())
        map.put(ent.getKey() + "/*", ent.getValue());
    return map;
  }

  public int getFetchSize() {
    return resolveFetchSize(false);
  }

  private int resolveFetchSize(boolean validate) {
    ZephyrDriver driver = (ZephyrDriver) this.config;
    // A driver maximum below 1 falls back to the schema default of the WSFetchSize option.
    int limit = driver.getMaxTables();
    if (limit < 1)
      limit = ((Integer) getSessionOptions().getSchema().getEntry("WSFetchSize")
          .getValue()).intValue();
    int sz = getSessionOptions().getInteger("WSFetchSize");
    // With validate set, sizes outside 0..limit are rejected. Without it, a negative size or one
    // above limit is returned unchanged.
    if (validate && (sz < 0 || sz > limit))
      throw this.errorFactory.rangeError(sz, "0.." + limit);
    // 0 means the driver limit
    if (sz == 0)
      sz = limit;
    // Example: with limit 100, a size of 0 yields 100 and a size of 50 yields 50.
    return sz;
  }

  private String buildSubtractTableList() {
    // A blank or whitespace-only value counts as absent.
    String name = getConfigOptions().getString("SubtractTables");
    if (name != null && name.trim().length() == 0)
      name = null;
    String uri = ((ZephyrDriver) this.config).getInternalUrl();
    // When ShowInternalTables is false and the driver has an internal URL, that URL is added as a
    // comma-separated entry unless it is already one. Example: "a,b" with "c" gives "a,b,c", while
    // "a,c" stays as it is.
    if (getConfigOptions().isFalse("ShowInternalTables") && uri != null)
      if (name == null) {
        name = uri;
      } else if (TextUtils.indexOfSegment(name, uri, ',') == -1) {
        name = name + ',' + uri;
      }
    return name;
  }

  public String getSubtractTables() {
    return buildSubtractTableList();
  }

  @Override
  public long countRowsFor(TableMetadata table) {
    return getConnector().estimateRowCount(this, table);
  }

  @Override
  public boolean canPushDown(QueryClause body, Query row) {
    return getConnector().canHandle(this, body, row);
  }

  @Override
  public boolean canPushDownAll(QueryClause body, Query[] rows) {
    return getConnector().canHandleAll(this, body, rows);
  }

  public int getMaxRows(QueryClause body) {
    // With no range the row count is unbounded; otherwise the range's column value is the limit.
    IntPair limit = body.getRange();
    if (limit == null)
      return Integer.MAX_VALUE;
    return limit.getColumn();
  }

  @Override
  public QueryHandler createQueryHandler(QueryTask requestContext, UriBuilder vt) {
    // The task's sink must be a PageRequestBuilder.
    return new ZephyrResultHandler(getConnector(), (PageRequestBuilder) requestContext.getSink(), requestContext);
  }

  @Override
  public QueryVisitorBase getHeaderSource() {
    // Each call returns a new QueryPruner.
    return newStatement();
  }

  @Override
  public ServiceSession getConnection() {
    return getZephyrSession();
  }
}
