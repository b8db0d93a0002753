/*
 * Turns row-level SQL actions into REST calls made through a BaseZephyrHandler. The constructor
 * creates that handler by reflection from the class found for the driver URL. onOpen and
 * reauthenticate set the handler's base URI and mark the session authenticated. onClose clears the
 * flag and logs out only if it was set. select either lets the handler run the query, skips the
 * request for pages that cannot have rows, or sends a GET and stores the buffered rows on the
 * task. delete, update and insert check the table's permission and let the handler build the
 * request data, falling back to a path from the table. insert writes the returned key back into
 * the row values.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpEntity;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.entity.StringEntity;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpDelete;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpEntityEnclosingRequestBase;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpGet;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpPatch;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpPost;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpPut;
import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ObjectRegistry;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Marker;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.QueryResult;
import com.ibm.fluidquery.googlebigqueryphoenix.api.QueryTask;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ServiceSession;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RequestData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.DatabaseMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaObject;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPackage;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Schema2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.BaseType;

import java.lang.reflect.Constructor;
import java.util.logging.Level;

public class ZephyrSession extends ServiceSession {

  private int fetchCount;

  private final ZephyrErrors errorFactory;

  private BaseZephyrHandler connector;

  /**
   * Records whether onClose must log out.
   */
  private boolean authenticated = false;

  private final ConnectionProperties2 properties;

  /**
   * Kept so findTable can reach the context's database metadata.
   */
  private final RequestContext context;

  /**
   * Shared empty result; select hands its rows to the task, so callers get no data through the
   * return value.
   */
  private static final QueryResult EMPTY_RESULT = new QueryResult() {
  };

  public ZephyrSession(RequestContext context) {
    super(context);
    // The error factory is set before the handler is created because it is passed to the handler's
    // constructor.
    this.errorFactory = (ZephyrErrors) context.createErrorFactory();
    this.properties = context.getConfigOptions();
    this.context = context;
    try {
      // the handler class is looked up from the driver URL
      Class objectClass = MetaDatabase.findPrimaryClass(context.getDriver().getUrl());
      // The handler class must declare a public constructor taking exactly (ZephyrDriver,
      // ZephyrErrors, ConnectionProperties2), or construction fails.
      Constructor cons = objectClass.getConstructor(new Class[] { ZephyrDriver.class, ZephyrErrors.class, ConnectionProperties2.class });
      // getSessionContext casts the driver to ZephyrDriver, which must match the first constructor
      // parameter.
      this.connector = (BaseZephyrHandler) cons.newInstance(new Object[] { getSessionContext(), this.errorFactory, this.properties });
    } catch (Exception ex) {
      // Any failure, whether in the lookup, the reflection or the handler's own constructor, is
      // logged and rethrown as one error.
      throw PhoenixError.createLoggedError(context.getRowTracer(), ex, 9936);
    }
  }

  /**
   * Tables are found by name in the default schema of the session's metadata.
   */
  @Override
  protected TableMetadata findTable(String tableName) {
    DatabaseMetadata metadata = this.context.getDatabaseMetadata();
    // Returns null when there is no metadata, no default schema or no table of that name.
    Schema2 schema = metadata == null ? null : metadata.getDefaultSchema();
    return schema == null ? null : schema.getTableByName(tableName);
  }

  public int getFetchCount() {
    return this.fetchCount;
  }

  public BaseZephyrHandler getConnector() {
    return this.connector;
  }

  public ZephyrDriver getSessionContext() {
    return (ZephyrDriver) super.getDriver();
  }

  public ZephyrErrors getErrorFactory() {
    return this.errorFactory;
  }

  @Override
  public void onOpen(RequestContext ctx) {
    // The log entry is only built when CONFIG logging is enabled; zi holds the handler's instance
    // id in hex.
    if (this.logBuilder.isEnabledFor(Level.CONFIG)) {
      this.logBuilder.newEntry().withName("authenticate");
      this.logBuilder.withPair("zi", Long.toHexString(this.connector.getInstanceId()));
      this.logBuilder.log(Level.CONFIG, getClass().getName() + ".openRequest");
    }
    this.connector.resolveBaseUri(ctx);
    // The flag is set after the base URI call, so if that call throws the session stays
    // unauthenticated.
    this.authenticated = true;
  }

  public void reauthenticate(RequestContext ctx) {
    if (this.logBuilder.isEnabledFor(Level.CONFIG)) {
      this.logBuilder.newEntry().withName("reauthenticate");
      this.logBuilder.withPair("zi", Long.toHexString(this.connector.getInstanceId()));
      this.logBuilder.log(Level.CONFIG, getClass().getName() + ".reopenRequest");
    }
    this.connector.ensureBaseUri(ctx);
    this.authenticated = true;
  }

  @Override
  public void onClose(RequestContext ctx) {
    boolean wasAuth = this.authenticated;
    // The flag is cleared before logout runs. A failing logout still leaves the session
    // unauthenticated, and a second close skips logout.
    this.authenticated = false;
    if (this.logBuilder.isEnabledFor(Level.CONFIG)) {
      this.logBuilder.newEntry().withName("logout");
      this.logBuilder.withPair("zi", Long.toHexString(this.connector.getInstanceId()));
      this.logBuilder.log(Level.CONFIG, getClass().getName() + ".closeRequest");
    }
    if (wasAuth)
      this.connector.logout(ctx);
  }

  public void populateTables(RequestContext context, MetaPackage packageRef) {
    ObjectRegistry registry = (ObjectRegistry) packageRef;
    if (this.logBuilder.isEnabledFor(Level.CONFIG)) {
      this.logBuilder.newEntry().withName("getTables");
      this.logBuilder.withPair("zi", Long.toHexString(this.connector.getInstanceId()));
      this.logBuilder.log(Level.CONFIG, getClass().getName() + ".populateSchema");
    }
    // Order matters: the profile is validated and views are processed before the subtract tables
    // are removed from the registry.
    this.connector.validateProfile(context, registry);
    getSessionContext().processViews(this.connector, registry, this.logBuilder);
    // The context must be a ZephyrConnection.
    String tables = ((ZephyrConnection) context).getSubtractTables();
    if (tables != null)
      for (String s : tables.split(",")) {
        // result is true only when a table of that name was taken out of the registry.
        boolean result = (registry.takeByName(s, true) != null);
        if (this.logBuilder.isEnabledFor(Level.FINE)) {
          this.logBuilder.newEntry().withName("getTables");
          this.logBuilder.withPair("zi", Long.toHexString(this.connector.getInstanceId()));
          this.logBuilder.withPair("subtracttable", s);
          this.logBuilder.withPair("operation", result ? "succeeded" : "failed");
          this.logBuilder.log(Level.CONFIG, getClass().getName() + ".populateSchema");
        }
      }
  }

  public Version getBuildStatus(RequestContext ctx) {
    if (this.logBuilder.isEnabledFor(Level.CONFIG)) {
      this.logBuilder.newEntry().withName("version");
      this.logBuilder.withPair("zi", Long.toHexString(this.connector.getInstanceId()));
      this.logBuilder.log(Level.CONFIG, getClass().getName() + ".getBuildStatus");
    }
    return this.connector.getCache(ctx);
  }

  @Override
  public QueryResult select(RequestContext ctx, Marker obj) {
    QueryTask task = (QueryTask) obj;
    // The task's sink must be a PageRequestBuilder.
    PageRequestBuilder vt = (PageRequestBuilder) task.getSink();

    // Without request paths the handler runs the query itself and the checks below are skipped.
    if (TextUtils.isEmpty(vt.getPageQuery().getPaths())) {
      // Here the handler returns the rows itself instead of going through a result handler.
      task.setRows(this.connector.runQuery(ctx, vt, this.errorFactory, task));
      return EMPTY_RESULT;
    }

    // Past the first page, a limit of zero or a token-paged query without a next-page token yields
    // no more rows, so no request is sent.
    if (task.getStart() > 0 && vt.getPageQuery().getOwner().getMaximumPageSize() == 0) {
      task.setRows(null);
      return EMPTY_RESULT;
    }
    if (task.getStart() > 0 && vt.getPageQuery().getOwner().getNextPageElement() != null && vt
        .getAlias() == null) {
      task.setRows(null);
      return EMPTY_RESULT;
    }

    // On a ZephyrConnection this builds a ZephyrResultHandler from the task.
    ZephyrResultHandler reader = (ZephyrResultHandler) ctx.createQueryHandler(task, null);
    try {
      // beforeQuery may mark the reader finished, in which case no request is sent.
      this.connector.beforeQuery(ctx, reader);
      if (reader.isFinished()) {
        task.setRows(null);
        return EMPTY_RESULT;
      }
      ctx.execute(new HttpGet(reader.getDescriptor().toString()), OperationType.SELECT, reader, "SELECT");
      // onFailure runs with null after a successful request and with the exception after a failed
      // one, so the handler sees every outcome. Failures are rethrown.
      this.connector.onFailure(ctx, reader, null);
    } catch (PhoenixException ex) {
      this.connector.onFailure(ctx, reader, ex);
      throw ex;
    }
    // A finished reader's rows are stored with 0 as the second argument; otherwise the reader's
    // status is passed.
    if (reader.isFinished()) {
      task.setRowsAt(reader.getRowBuffer(), 0, reader.getLastRowCount());
    } else {
      task.setRowsAt(reader.getRowBuffer(), reader.getStatus(), reader.getLastRowCount());
    }
    return EMPTY_RESULT;
  }

  @Override
  public QueryResult delete(RequestContext client, Marker param) {
    Row row = (Row) param;

    // The row's context holds the target table.
    ZephyrTable table = (ZephyrTable) (row).context;
    if (!table.isDeletable())
      throw this.errorFactory.readOnlyError("The table " + table.getName() + " is marked read-only.");
    ColumnMetadata[] columns = (row).columns;
    int idx = (row).rowIndex;
    Object[] args = (row).values;
    // If the handler supplies request data with a content type, that value is used as the whole
    // URI. Null data, or no content type, builds the URI from the table instead.
    RequestData data = this.connector.buildQuery((ZephyrConnection) client, table, columns, idx, args);
    String uri = null;
    if (data == null || data.getContentType() == null) {
      // The table's delete path is preferred, then the last entry of its paths. Example: base B
      // with path "/items" and key 7 gives "B/items/7".
      uri = table.getDeletePath();
      if (uri == null) {
        ExpressionSpec[] keys = table.getPaths();
        uri = keys[keys.length - 1].getPath();
      }
      String buf = this.connector.getBaseUri() + uri;
      // a path still holding a template placeholder cannot be used
      if (buf.indexOf('{') > -1)
        throw this.errorFactory.readOnlyError("The table " + table.getName() + " has no suitable delete path.");
      // The key is the value at rowIndex, formatted by that column's type.
      ZephyrColumn path = (ZephyrColumn) columns[idx].getColumnSpec();
      BaseType codec = (BaseType) path.getDataType();
      uri = buf + "/" + codec.formatValue(args[idx], path, client).toString();
    } else {
      uri = data.getContentType();
    }
    client.execute(new HttpDelete(uri), OperationType.DELETE, null, "DELETE");
    return EMPTY_RESULT;
  }

  @Override
  public QueryResult update(RequestContext client, Marker param) {
    Row row = (Row) param;
    ZephyrTable table = (ZephyrTable) (row).context;
    if (!table.isUpdatable())
      throw this.errorFactory.readOnlyError("The table " + table.getName() + " is marked read-only.");
    ColumnMetadata[] columns = (row).columns;
    int idx = (row).rowIndex;
    Object[] args = (row).values;
    // Unlike delete, update dereferences the request data directly, so the handler must return a
    // non-null value.
    RequestData data = this.connector.buildUpdate((ZephyrConnection) client, table, columns, idx, args);
    ChangeResult result = new ChangeResult();
    // The flag decides whether executeBatch treats the row as changed.
    result.affected = data.isFlag();
    String uri = data.getContentType();
    if (uri == null) {
      // The path fallback and placeholder check follow the same steps as delete, using the update
      // path.
      uri = table.getUpdatePath();
      if (uri == null) {
        ExpressionSpec[] keys = table.getPaths();
        uri = keys[keys.length - 1].getPath();
      }
      String buf = this.connector.getBaseUri() + uri;
      if (buf.indexOf('{') > -1)
        throw this.errorFactory.readOnlyError("The table " + table.getName() + " has no suitable update path.");
      ZephyrColumn path = (ZephyrColumn) columns[idx].getColumnSpec();
      BaseType codec = (BaseType) path.getDataType();
      uri = buf + "/" + codec.formatValue(args[idx], path, client).toString();
    }
    // A driver setting picks PATCH or PUT; the body is the operation text sent as UTF-8.
    HttpEntityEnclosingRequestBase request = getSessionContext().isUpdateUsesPatch() ? new HttpPatch(uri) : new HttpPut(uri);
    request.setEntity((HttpEntity) new StringEntity(data.getOperation(), TextUtils.UTF8));
    client.execute(request, OperationType.UPDATE, null, "UPDATE");
    return result;
  }

  @Override
  public QueryResult insert(RequestContext client, Marker param) {
    Row row = (Row) param;
    ZephyrTable table = (ZephyrTable) (row).context;
    if (!table.isInsertable())
      throw this.errorFactory.readOnlyError("The table " + table.getName() + " is marked read-only.");
    ColumnMetadata[] columns = (row).columns;
    int idx = (row).rowIndex;
    Object[] args = (row).values;
    // Insert adds no key to the URI, because the path names the collection the row is added to.
    RequestData data = this.connector.buildInsert((ZephyrConnection) client, (MetaObject) table, columns, idx, args);
    ChangeResult result = new ChangeResult();
    result.affected = data.isFlag();
    String uri = data.getContentType();
    if (uri == null) {
      uri = table.getInsertPath();
      if (uri == null) {
        ExpressionSpec[] keys = table.getPaths();
        uri = keys[keys.length - 1].getPath();
      }
      uri = this.connector.getBaseUri() + uri;
      if (uri.indexOf('{') > -1)
        throw this.errorFactory.readOnlyError("The table " + table.getName() + " has no suitable insert path.");
    }
    // A driver setting picks PUT or POST.
    HttpEntityEnclosingRequestBase request = getSessionContext().isInsertUsesPut() ? new HttpPut(uri) : new HttpPost(uri);
    HttpEntity entity = data.getEntity();
    // A prebuilt entity from the handler takes priority over the operation text.
    if (entity == null) {
      request.setEntity((HttpEntity) new StringEntity(data.getOperation(), TextUtils.UTF8));
    } else {
      request.setEntity(entity);
    }
    ApiResponse apiResp = client.execute(request, OperationType.INSERT, null, "INSERT");

    ZephyrColumn path = (ZephyrColumn) columns[idx].getColumnSpec();
    BaseType codec = (BaseType) path.getDataType();
    // the generated key comes from the response unless the request data already holds it
    Object value = data.getAccept();
    if (value == null)
      value = codec.toText(
          (Object) apiResp.getJson().get(path.getPath()).asText(), (Object) path,
          (Object) client);
    // args is the row's value array; in executeBatch that array is the batch's own row, so the key
    // becomes visible there.
    args[idx] = value;
    return result;
  }

  @Override
  public AbstractSqlDriver getDriver() {
    return (AbstractSqlDriver) getSessionContext();
  }
}
