/*
 * Base class for the Zephyr driver's per-connection handlers. It holds the driver, its error
 * factory and connection properties, and gives each instance an id taken from a shared counter.
 * Most hooks (onRequest, onResponse, onError, beforeQuery and the like) do nothing, and canHandle,
 * canHandleAll and estimateRowCount decline, so subclasses override only what their service needs.
 * The base URI starts as the driver's configured base URL and, when that is null, is derived once
 * from the request context by resolveBaseUri. Insert and update bodies are built as JSON through
 * PageParser, buildEntityRequest builds a multipart entity instead, and reads go through the
 * PagedReader from createReader.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ObjectNode;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.CloseableHttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Configurable;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ObjectRegistry;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PagedCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.QueryHandler;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.UriBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RandomSource;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RequestData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ActionRule;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaObject;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.Query;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;

import java.net.URISyntaxException;
import java.util.ArrayList;

public abstract class BaseZephyrHandler {
    protected final ZephyrErrors errors;
    protected final ZephyrDriver driver;
    protected final ConnectionProperties2 props;
    /**
     * Shared by all handlers and seeded with a random long rather than zero, so the first
     * handler's id is that random value plus one; the constructor increments it under the driver's
     * lock.
     */
    private static long instanceCounter = RandomSource.nextSecureLong();
    private final long instanceId;
    protected Version cache = null;
    /**
     * Null when the driver info has no usable "*base" entry, because the driver turns an empty
     * value into null; resolveBaseUri may fill it later.
     */
    protected String baseUri = null;
    /**
     * Set before the resolution attempt, so a build that fails is not retried on later calls.
     */
    private boolean baseUriResolved = false;

    public BaseZephyrHandler(ZephyrDriver driver, ZephyrErrors errors, ConnectionProperties2 props) {
        this.errors = errors;
        this.driver = driver;
        this.props = props;
        synchronized (this.driver) {
            // Pre-increment: with the counter at 41, this handler gets id 42 and the counter keeps
            // 42.
            this.instanceId = ++instanceCounter;
        }
        this.baseUri = this.driver.getBaseUrl();
    }

    public ZephyrDriver getDriver() {
        return this.driver;
    }

    public long getInstanceId() {
        return this.instanceId;
    }

    public void resolveBaseUri(RequestContext context) throws PhoenixException {

        // Only the first call made while baseUri is still null does any work; once a URI is
        // configured or an attempt has been made, the method returns at once.
        if (baseUri == null && !baseUriResolved) {
            baseUriResolved = true;
            try {
                // An empty path with no parameters yields the context's root URI; on
                // URISyntaxException baseUri stays null.
                baseUri = context.buildUri("", null).toASCIIString();
            } catch (URISyntaxException e) {
            }
        }
    }

    public void ensureBaseUri(RequestContext context) throws PhoenixException {
        resolveBaseUri(context);
    }

    public void onSessionOpen(RequestContext context) throws PhoenixException {
    }

    /** Ends the service session of the handler; nothing to do by default. */
    public void logout(RequestContext context) throws PhoenixException {
    }

    public Version getCache(RequestContext context) throws PhoenixException {
        synchronized (this) {
            // Lazily creates one Version per handler; the check and the assignment share the lock
            // on this, so concurrent callers get the same instance.
            if (this.cache == null) {
                this.cache = new Version(driver);
            }
        }
        return this.cache;
    }

    public void validateProfile(RequestContext context, ObjectRegistry registry) throws PhoenixException {
        // Throws an unchecked RuntimeException, not a PhoenixException, when the registry holds no
        // objects, and names the driver URL in the message.
        if (registry.getObjectCount() == 0) {
            throw new RuntimeException("Missing table definitions in profile for driver " + this.driver.getUrl());
        }
    }

    public void onRequest(final HttpRequestBase request, final OperationType op) throws PhoenixException {
    }

    public void onResponse(final CloseableHttpResponse response, final OperationType op) {
    }

    public void prepareUri(final UriBuilder b, final Configurable c, final PageRequestBuilder p) throws PhoenixException {
    }

    public String getBaseUri() {
        return baseUri;
    }

    public long estimateRowCount(final RequestContext requestContext, final TableMetadata m) {
        // The default of -1 is a value that no real row count takes, so the estimate is left to
        // subclasses.
        return -1;
    }

    public boolean canHandle(final RequestContext requestContext, final QueryClause clause, final Query q) {
        return false;
    }

    public boolean canHandleAll(final RequestContext requestContext, final QueryClause clause, final Query[] q) {
        return false;
    }

    public void onError(String errorType, Exception e, long elapsedNs) throws PhoenixException {
    }

    public ArrayList<String[]> runQuery(final RequestContext context, final PageRequestBuilder q, ZephyrErrors errors, final Configurable configurable) throws PhoenixException {
        // Without an override, every query fails as a missing table named after the builder's page
        // query.
        throw errors.noSuchTableError(q.getPageQuery().getName());
    }

    public void onFailure(RequestContext context, QueryHandler handler, Throwable sourceError) throws PhoenixException {
    }

    public void beforeQuery(RequestContext context, QueryHandler handler) throws PhoenixException {
    }

    public final ConnectionProperties2 getProps() {
        return this.props;
    }

    public PhoenixException mapRequestError(final OperationType t, final ActionRule r, final ApiResponse rsp,
                                        final HttpRequestBase req, final String activityName, boolean isContentResponse) {
        // The rule formats the text from the response, and the error factory pairs that text with
        // the request and the response.
        String msg = r.formatMessage(rsp);
        return errors.httpError(req, rsp, msg);
    }

    protected RequestData buildInsert(final ZephyrConnection zc, final MetaObject obj, final ColumnMetadata[] fields, final int cols, final Object[] values) {
        return buildJsonRequest(zc, fields, cols, values, OperationType.INSERT);
    }

    protected RequestData buildUpdate(final ZephyrConnection zc, final MetaObject obj, final ColumnMetadata[] fields, final int cols, final Object[] values) {
        return buildJsonRequest(zc, fields, cols, values, OperationType.UPDATE);
    }

    protected RequestData buildQuery(final ZephyrConnection zc, final ZephyrTable obj, final ColumnMetadata[] fields, final int cols, final Object[] values) {
        // Returns null by default, so callers get no query request data unless a subclass builds
        // it.
        return null;
    }

    protected RequestData buildJsonRequest(ZephyrConnection zc, ColumnMetadata[] fields, int cols, Object[] values, OperationType optype) {
        ObjectNode root = TextUtils.JSON_MAPPER.createObjectNode();
        RequestData data = new RequestData();
        // The flag on the result is whatever fillJsonBody returns, and the operation text is the
        // object node serialized after it has been filled.
        data.setFlag(PageParser.fillJsonBody(root, zc, fields, cols, values, optype));
        data.setOperation(root.toString());
        return data;
    }

    protected RequestData buildEntityRequest(ZephyrConnection db, ColumnMetadata[] fields, int cols, Object[] values, OperationType optype) {
        RequestData data = new RequestData();
        // Multipart requests always carry a false flag, unlike the JSON builder, whose flag comes
        // from the body fill.
        data.setFlag(false);
        data.setEntity(PageParser.buildMultipartBody(db, fields, cols, values, optype));
        return data;
    }

    public PagedCursor createReader(ZephyrConnection zephyrDatabase, QueryClause clause, PageRequestBuilder q) {
        return new PagedReader(zephyrDatabase, clause, q);
    }
}
