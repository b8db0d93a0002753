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
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaObject;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPackage;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.IConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.BaseType;

import java.lang.reflect.Constructor;
import java.util.logging.Level;

/**
 * Session over a REST-style service: the handler does the protocol work, and this class maps
 * select, insert, update and delete onto HTTP calls against paths built from the handler's base
 * URI.
 */
public class ZephyrSession extends ServiceSession {

  private int fetchCount;

  private final ZephyrErrors errorFactory;

  private BaseZephyrHandler connector;

  private boolean authenticated = false;

  private final IConnectionProperties properties;

  private static final QueryResult EMPTY_RESULT = new QueryResult() {
  };

  /**
   * Any failure in finding or building the handler becomes logged error 9936, so a session never
   * exists without a connector.
   */
  public ZephyrSession(RequestContext context) {
    super(context);
    this.errorFactory = (ZephyrErrors) context.createErrorFactory();
    this.properties = context.getConfigOptions();
    try {
      // the handler class is looked up from the driver URL
      Class objectClass = MetaDatabase.findPrimaryClass(context.getDriver().getUrl());
      // The handler class must declare a public constructor taking exactly (ZephyrDriver,
      // ZephyrErrors, IConnectionProperties), or construction fails.
      Constructor cons = objectClass.getConstructor(new Class[] { ZephyrDriver.class, ZephyrErrors.class, IConnectionProperties.class });
      this.connector = (BaseZephyrHandler) cons.newInstance(new Object[] { getSessionContext(), this.errorFactory, this.properties });
    } catch (Exception ex) {
      throw PhoenixError.createLoggedError(context.logger, ex, 9936);
    }
  }

  public int getFetchCount() {
    return this.fetchCount;
  }

  public BaseZephyrHandler getConnector() {
    return this.connector;
  }

  public ZephyrDriver getSessionContext() {
    return (ZephyrDriver) super.getContext();
  }

  public ZephyrErrors getErrorFactory() {
    return this.errorFactory;
  }

  @Override
  public void authenticate(RequestContext ctx) {
    if (this.logger.isLoggable(Level.CONFIG)) {
      this.logger.startOperation("authenticate");
      this.logger.logProperty("zi", Long.toHexString(this.connector.getInstanceId()));
      this.logger.log(Level.CONFIG, getClass().getName() + ".openRequest");
    }
    this.connector.resolveBaseUri(ctx);
    this.authenticated = true;
  }

  public void reauthenticate(RequestContext ctx) {
    if (this.logger.isLoggable(Level.CONFIG)) {
      this.logger.startOperation("reauthenticate");
      this.logger.logProperty("zi", Long.toHexString(this.connector.getInstanceId()));
      this.logger.log(Level.CONFIG, getClass().getName() + ".reopenRequest");
    }
    this.connector.ensureBaseUri(ctx);
    this.authenticated = true;
  }

  /**
   * The flag is cleared before the handler is called, so a second logout, or one that throws,
   * never reaches the handler twice.
   */
  @Override
  public void logout(RequestContext ctx) {
    boolean wasAuth = this.authenticated;
    this.authenticated = false;
    if (this.logger.isLoggable(Level.CONFIG)) {
      this.logger.startOperation("logout");
      this.logger.logProperty("zi", Long.toHexString(this.connector.getInstanceId()));
      this.logger.log(Level.CONFIG, getClass().getName() + ".closeRequest");
    }
    if (wasAuth)
      this.connector.logout(ctx);
  }

  /**
   * Tables from the handler and the driver's views are loaded first, then every name in the
   * comma-separated subtract list is taken out of the registry; a name not found is only logged as
   * failed.
   */
  public void populateTables(RequestContext context, MetaPackage packageRef) {
    ObjectRegistry registry = (ObjectRegistry) packageRef;
    if (this.logger.isLoggable(Level.CONFIG)) {
      this.logger.startOperation("getTables");
      this.logger.logProperty("zi", Long.toHexString(this.connector.getInstanceId()));
      this.logger.log(Level.CONFIG, getClass().getName() + ".populateSchema");
    }
    this.connector.loadTables(context, registry);
    getSessionContext().processViews(this.connector, registry, getRequestContext());
    String tables = ((ZephyrConnection) context).getSubtractTables();
    if (tables != null)
      for (String s : tables.split(",")) {
        boolean result = (registry.takeByName(s, true) != null);
        if (this.logger.isLoggable(Level.FINE)) {
          this.logger.startOperation("getTables");
          this.logger.logProperty("zi", Long.toHexString(this.connector.getInstanceId()));
          this.logger.logProperty("subtracttable", s);
          this.logger.logProperty("operation", result ? "succeeded" : "failed");
          this.logger.log(Level.CONFIG, getClass().getName() + ".populateSchema");
        }
      }
  }

  public Version getBuildStatus(RequestContext ctx) {
    if (this.logger.isLoggable(Level.CONFIG)) {
      this.logger.startOperation("version");
      this.logger.logProperty("zi", Long.toHexString(this.connector.getInstanceId()));
      this.logger.log(Level.CONFIG, getClass().getName() + ".getBuildStatus");
    }
    return this.connector.getCache(ctx);
  }

  /**
   * Rows are always handed to the task; the returned value is always the shared empty result.
   */
  @Override
  public QueryResult select(RequestContext ctx, Marker obj) {
    QueryTask task = (QueryTask) obj;
    PageRequestBuilder vt = (PageRequestBuilder) task.getSink();

    // Without view names the handler runs the query itself and the view checks below are skipped.
    if (TextUtils.isEmpty(vt.getPageQuery().getViewNames())) {
      task.setRows(this.connector.runQuery(ctx, vt, this.errorFactory, task));
      return EMPTY_RESULT;
    }

    // Past the first page, a limit of zero or a typed query without an alias yields no more rows,
    // so no request is sent.
    if (task.getStart() > 0 && vt.getPageQuery().getMaxTables() == 0) {
      task.setRows(null);
      return EMPTY_RESULT;
    }
    if (task.getStart() > 0 && vt.getPageQuery().getTableType() != null && vt
        .getAlias() == null) {
      task.setRows(null);
      return EMPTY_RESULT;
    }

    ZephyrQueryHandler reader = (ZephyrQueryHandler) ctx.createRowSource(task, null);
    // The handler's failure hook runs with null on success and with the exception on failure; the
    // exception is rethrown either way.
    try {
      this.connector.validateProfile(ctx, reader);
      if (reader.isEmpty()) {
        task.setRows(null);
        return EMPTY_RESULT;
      }
      ctx.execute(new HttpGet(reader.getDescriptor().toString()), OperationType.SELECT, reader, "SELECT");
      this.connector.onFailure(ctx, reader, null);
    } catch (PhoenixException ex) {
      this.connector.onFailure(ctx, reader, ex);
      throw ex;
    }
    // An empty reader starts its rows at 0; otherwise the reader's status is used as the start.
    if (reader.isEmpty()) {
      task.setRowsAt(reader.getRows(), 0, reader.getRowCount());
    } else {
      task.setRowsAt(reader.getRows(), reader.getStatus(), reader.getRowCount());
    }
    return EMPTY_RESULT;
  }

  /**
   * Delete uses a URI from the handler when it gives a content type; otherwise table delete path,
   * or the last expression's path, plus "/" and the formatted key value.
   */
  @Override
  public QueryResult delete(RequestContext client, Marker param) {
    Row row = (Row) param;

    ZephyrTable table = (ZephyrTable) (row).context;
    if (!table.isDeletable())
      throw this.errorFactory.readOnlyError("The table " + table.getObjectName() + " is marked read-only.");
    ColumnMetadata[] columns = (row).columns;
    int idx = (row).rowIndex;
    Object[] args = (row).values;
    RequestData data = this.connector.buildDelete((ZephyrConnection) client, table, columns, idx, args);
    String uri = null;
    if (data == null || data.getContentType() == null) {
      uri = table.getDeletePath();
      if (uri == null) {
        ExpressionSpec[] keys = table.getExpressions();
        // The table must have at least one expression here, or the index is -1.
        uri = keys[keys.length - 1].getPath();
      }
      String buf = this.connector.getBaseUri() + uri;
      // a path still holding a template placeholder cannot be used
      if (buf.indexOf('{') > -1)
        throw this.errorFactory.readOnlyError("The table " + table.getObjectName() + " has no suitable delete path.");
      FieldKind path = (FieldKind) columns[idx].getColumnSpec();
      BaseType codec = (BaseType) path.getType();
      uri = buf + "/" + codec.formatValue((Object) args[idx], path, client).toString();
    } else {
      uri = data.getContentType();
    }
    client.execute(new HttpDelete(uri), OperationType.DELETE, null, client.getSession().getSessionParams().getHeaders());
    return EMPTY_RESULT;
  }

  /**
   * Like delete, but the handler's data is required (non-null) and its operation text is the UTF-8
   * body sent by PATCH or PUT.
   */
  @Override
  public QueryResult update(RequestContext client, Marker param) {
    Row row = (Row) param;
    ZephyrTable table = (ZephyrTable) (row).context;
    if (!table.isUpdatable())
      throw this.errorFactory.readOnlyError("The table " + table.getObjectName() + " is marked read-only.");
    ColumnMetadata[] columns = (row).columns;
    int idx = (row).rowIndex;
    Object[] args = (row).values;
    RequestData data = this.connector.buildUpdate((ZephyrConnection) client, table, columns, idx, args);
    ChangeResult result = new ChangeResult();
    result.affected = data.isFlag();
    String uri = data.getContentType();
    if (uri == null) {
      uri = table.getUpdatePath();
      if (uri == null) {
        ExpressionSpec[] keys = table.getExpressions();
        uri = keys[keys.length - 1].getPath();
      }
      String buf = this.connector.getBaseUri() + uri;
      if (buf.indexOf('{') > -1)
        throw this.errorFactory.readOnlyError("The table " + table.getObjectName() + " has no suitable update path.");
      FieldKind path = (FieldKind) columns[idx].getColumnSpec();
      BaseType codec = (BaseType) path.getType();
      uri = buf + "/" + codec.formatValue((Object) args[idx], path, client).toString();
    }
    HttpEntityEnclosingRequestBase request = getSessionContext().isUpdateUsesPatch() ? new HttpPatch(uri) : new HttpPut(uri);
    request.setEntity((HttpEntity) new StringEntity(data.getOperation(), TextUtils.UTF8));
    client.execute(request, OperationType.UPDATE, null, client.getSession().getSessionParams().getHeaders());
    return result;
  }

  /**
   * Insert sends by POST, or PUT when the driver says so; a handler-built entity wins over the
   * operation text.
   */
  @Override
  public QueryResult insert(RequestContext client, Marker param) {
    Row row = (Row) param;
    ZephyrTable table = (ZephyrTable) (row).context;
    if (!table.isInsertable())
      throw this.errorFactory.readOnlyError("The table " + table.getObjectName() + " is marked read-only.");
    ColumnMetadata[] columns = (row).columns;
    int idx = (row).rowIndex;
    Object[] args = (row).values;
    RequestData data = this.connector.buildInsert((ZephyrConnection) client, (MetaObject) table, columns, idx, args);
    ChangeResult result = new ChangeResult();
    result.affected = data.isFlag();
    String uri = data.getContentType();
    if (uri == null) {
      uri = table.getInsertPath();
      if (uri == null) {
        ExpressionSpec[] keys = table.getExpressions();
        uri = keys[keys.length - 1].getPath();
      }
      uri = this.connector.getBaseUri() + uri;
      if (uri.indexOf('{') > -1)
        throw this.errorFactory.readOnlyError("The table " + table.getObjectName() + " has no suitable insert path.");
    }
    HttpEntityEnclosingRequestBase request = getSessionContext().isInsertUsesPut() ? new HttpPut(uri) : new HttpPost(uri);
    HttpEntity entity = data.getEntity();
    if (entity == null) {
      request.setEntity((HttpEntity) new StringEntity(data.getOperation(), TextUtils.UTF8));
    } else {
      request.setEntity(entity);
    }
    ApiResponse apiResp = client.execute(request, OperationType.INSERT, null, client.getSession().getSessionParams().getHeaders());

    FieldKind path = (FieldKind) columns[idx].getColumnSpec();
    BaseType codec = (BaseType) path.getType();
    // the generated key comes from the response unless the request data already holds it
    Object value = data.getAccept();
    if (value == null)
      value = codec.toText(
          (Object) apiResp.getJson().get(path.getObjectName()).asText(), (Object) path,
          (Object) client);
    args[idx] = value;
    return result;
  }

  @Override
  public AbstractSqlDriver getContext() {
    return (AbstractSqlDriver) getSessionContext();
  }
}
