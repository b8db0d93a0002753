/*
 * Builds the request URIs for one query on a ZephyrTable and records where each query column sits
 * in the returned rows. bindContext resolves a path expression and turns column parameters, extras
 * and default options into URI parameters. It also fills the column index arrays and stores the
 * candidate URIs in entries. renderRequest then adds paging parameters to the entry at
 * currentIndex and enforces the URL length limit, and hasNext moves on to the next entry.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Configurable;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PlanContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.UriBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.Query;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.BaseType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class PageRequestBuilder extends PlanContext {
	/**
	 * Field-list parameter from the table owner, null when the label is "/" or the owner has none;
	 * renderRequest may drop it to shorten the URI.
	 */
	private String pageKey;
	private final PhoenixError exceptionFactory;
	private final UriBuilder fixedPage;
	private String nextPageToken = null;
	private int pageIndex;

	public PageRequestBuilder(QueryClause query, RequestContext context, PhoenixError factory) {
		super(query, context);
		exceptionFactory = factory;
		fixedPage = null;
	}
	
	public ZephyrTable getPageQuery() {
		return (ZephyrTable) super.getQueryMetadata();
	}

	public int getPageIndex() {
		return pageIndex;
	}
	
	@Override
	protected void bindContext(RequestContext context) {
		ZephyrTable mpage = getPageQuery();
		ExpressionSpec[] plans = mpage.getPaths();
		extras = new HashMap<ColumnMetadata, Object>();
		StringBuilder basePath = new StringBuilder();

		// The context must be a ZephyrConnection; this cast and the one below throw
		// ClassCastException otherwise.
		pageIndex = ((ZephyrConnection) context).getFetchSize();
		
		// Build the base path.
		BaseZephyrHandler driver = ((ZephyrConnection) context).getConnector();
		if (driver.getBaseUri() != null) {
			basePath.append(driver.getBaseUri());
		}

		// First we need to find the resolver.
		if (resolver == null) {
			resolver = context.getHeaderSource();
		}
		Query prune = query.condition;
		extras.clear();
		hasOutput = false;

		if (plans != null && plans.length > 0) {
			// The chosen expression may also fill extras, which the parameter loop below
			// uses.
			ExpressionSpec plan = resolver.resolveFirst(context, query, extras, plans, true);
			basePath.append(plan.getPath());
			label = plan.getExtra();
			hasOutput = plan.isIdentity();
		}
		
		// Bound columns may get a default option value below; one whose "{}" placeholder is filled
		// from extras is removed first.
		Set<ColumnMetadata> remaining = new HashSet<ColumnMetadata>();
		for (ColumnMetadata col: query.getMetadata().getAllColumns()) {
			ZephyrColumn ref = (ZephyrColumn) col.getColumnSpec();
			if (ref.isBound()) {
				remaining.add(col);
			}
		}

		UriBuilder nav = new UriBuilder(basePath);
		Map<String, ParamSpec> params = new LinkedHashMap<String, ParamSpec>();
		ParamSpec striped = null;
		
		// A "/" label becomes "." with no field-list parameter. Otherwise the owner's field-list
		// parameter, if any, collects the path of every column without its own parameter, and it
		// is written first because LinkedHashMap keeps insertion order.
		if ("/".equals(label)) {
			label = ".";
			pageKey = null;
		} else {
			pageKey = mpage.getOwner().getFieldListParameter();
			if (pageKey != null) {
				striped = new ParamSpec(mpage.getOwner().getFieldListParameter());
				params.put(striped.getKey(), striped);
			}
		}
		int cols = query.getColumnCount();
		for (int i = 0; i < cols; i++) {
			ColumnMetadata col = query.getColumn(i);
			ZephyrColumn ref = (ZephyrColumn) col.getColumnSpec();
			ParamSpec target = striped;
			// Columns naming the same parameter share one ParamSpec, so their paths accumulate in
			// it.
			if (ref.getParameter() != null) {
				target = params.get(ref.getParameter());
				if (target == null) {
					target = new ParamSpec(col);
					params.put(target.getKey(), target);
				}
			}
			if (target != null) {
				target.addValue(ref.getPath());
			}
			// The base, delete-flag and timestamp columns each store their row slot (count) and
			// query position (i); PagedReader reads the base pair through getSortIndex and
			// getGroupIndex.
			if (ref.isBaseColumn()) {
				sortIndex = count;
				groupIndex = i;
			}
			if (ref.isDeleteFlag()) {
				orderIndex = count;
				limitIndex = i;
			}
			if (ref.isTimestamp()) {
				offsetIndex = count;
				havingIndex = i;
			}
			indexes[i] = count;
			columns[count++] = col;
		}
		if (!mpage.isCsvHeaders() && striped != null) {
			this.nextPageToken = striped.getValues();
		}

		for (Map.Entry<String, ParamSpec> param: params.entrySet()) {
			if (param.getValue().isEmpty()) {
				continue;
			}
			String val = param.getValue().toString();
			ColumnMetadata col = param.getValue().getOwner();
			// A "{}" placeholder is filled from extras; without a value for its column
			// the whole parameter is left out.
			if (val.contains("{}") && col != null) {
				if (!extras.containsKey(col)) {
					continue;
				}
				remaining.remove(col);
				ZephyrColumn ref = (ZephyrColumn) col.getColumnSpec();
				// The extras value is formatted by the column's BaseType; for example, a value
				// "{}" with 42 in extras for that column becomes "42".
				val = val.replace("{}", ((BaseType) ref.getDataType())
						.toText(extras.get(col), (TypedColumn) ref, context).toString());
			}
			nav.setParameter(param.getKey(), val);
		}
		
		Map<?, ?> defaultParams = context.getDefaultQueryOptions();
		if (defaultParams != null) {
			for (ColumnMetadata col: remaining) {
				String defVal = (String) defaultParams.get(col.getColumnSpec().getMetadata().toString());
				if (defVal == null) {
					continue;
				}
				ParamSpec defParam = new ParamSpec(col);
				defParam.addValue(defVal);
				nav.setParameter(defParam.getKey(), defParam.toString());
			}
		}
		
		// With no condition or an identity path, one URI is kept, and any '{' left in it is an
		// unfilled placeholder reported as a syntax error. Otherwise the connection's query plan,
		// when there is one, builds the entries.
		if (prune == null || hasOutput) {
			entries = new LinkedList<UriBuilder>();
			if (nav.toString().indexOf('{') != -1) {
				throw context.getErrorFactory().invalidSyntaxError(query.getMetadata(), plans);
			} else {
				entries.add(nav);
			}
		} else {
			RowPostProcessor processor = (RowPostProcessor) super.connectionContext.createQueryPlan(context);
			if (processor == null) {
				entries = new LinkedList<UriBuilder>();
				entries.add(nav);
			} else {
				entries = processor.processToList(nav, this, prune);
			}
		}
		currentIndex = 0;
	}

	/**
	 * Sets indexes to -1 at the first row slot whose column path equals name, so PagedReader's
	 * getValue returns null for it; the column stays in the request and an unknown name is
	 * ignored.
	 */
	public void removeField(String name) {
		int pos = -1;
		for (int i = 0; i < count && pos == -1; i++) {
			ZephyrColumn ref = (ZephyrColumn) (columns[i].getColumnSpec());
			if (ref.getPath().equals(name)) {
				pos = i;
			}
		}
		if (pos == -1) {
			return;
		} else {
			indexes[pos] = -1;
		}
	}
	
	/**
	 * Advances currentIndex before comparing, so a true result already points renderRequest at the
	 * next entry; with one entry, 0 becomes 1 and 1 < 1 gives false.
	 */
	public boolean hasNext() {
		return ++currentIndex < entries.size();
	}

	public UriBuilder renderRequest(BaseZephyrHandler driver, Configurable config) {
		if (fixedPage != null) {
			return fixedPage;
		}

		ZephyrDriver zephyrDriver = (ZephyrDriver) super.connectionContext;
		UriBuilder fullPage = new UriBuilder(entries.get(currentIndex));
		if (this.hasOutput) {
			if (driver != null) {
				driver.prepareUri(fullPage, null, this);
			}
		} else {
			// Add start/limit params
			if (getPageQuery().getOwner().getMaximumPageSize() > 0) {
				String parameter = getPageQuery().getOwner().getRowOffsetParameter();
				String pagelimit = getPageQuery().getOwner().getPageSizeParameter();
				if (parameter != null) {
					int ms = zephyrDriver.getMaxIdentifierLength();
					fullPage.setParameter(parameter, Long.toString(config.getStart() + ms));
					if (pagelimit != null) {
						fullPage.setParameter(pagelimit, Integer.toString(config.getLimit()));
					}
				} else {
					String libraryParameter = getPageQuery().getOwner().getPageNumberParameter();
					if (libraryParameter != null) {
						int maxIdSize = zephyrDriver.getMaxColumns();
						fullPage.setParameter(libraryParameter, Long.toString(config.getFetchSize() + maxIdSize));
					}
					if (pagelimit != null) {
						fullPage.setParameter(pagelimit, Integer.toString(config.getLimit()));
					}
				}
			}
			String pageSizeParam = getPageQuery().getOwner().getNextPageParameter();
			if (pageSizeParam != null) {
				fullPage.setParameter(pageSizeParam, alias);
			}
			if (driver != null) {
				driver.prepareUri(fullPage, config, this);
			}
		}

		String location = fullPage.toString();
		int maxLen = zephyrDriver.getMaxUrlLength();

		int maxVal = zephyrDriver.getMaxParams();
		// The page key parameter may be dropped when it makes the request too long
		if (pageKey != null && zephyrDriver.isEmptyFieldsAllowed()) {
			String pageParam = TextUtils.getSegment((CharSequence) pageKey, 0, '=');
			String parameterValue = fullPage.getParameter(pageParam);
			if (parameterValue != null) {
				// Remove a value longer than the parameter limit
				if (maxVal > 0 && parameterValue.length() > maxVal) {
					fullPage.setParameter(pageParam, null);
					location = fullPage.toString();
				}
				// If we are over the allowed limit
				if (location.length() > maxLen) {
					// then remove it.
					fullPage.setParameter(pageParam, null);
					location = fullPage.toString();
				}
			}
		}

		// Check the size of the location.
		if (location.length() > maxLen) {
			throw exceptionFactory.limitError(maxLen);
		}
		return fullPage;
	}
	
	public String getNextPageToken() {
		return nextPageToken;
	}

	public com.ibm.fluidquery.googlebigqueryphoenix.api.ColumnFactory getTableMetadata() {
		return getPageQuery();
	}
}
