/*
 * Holds per-query planning state for subclasses: the query, the driver taken from a
 * RequestContext, per-column index and metadata arrays sized to the query's column count, and
 * clause index slots that start at UNSET. The constructor fills this state and then calls the
 * abstract bindContext. The getters hand out the internal arrays and map themselves rather than
 * copies.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.HttpMethod;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class PlanContext {

  public static final int UNSET = -1;

  protected final QueryClause query;
  protected final AbstractSqlDriver connectionContext;
  protected int currentIndex;
  protected List<UriBuilder> entries = new LinkedList<UriBuilder>();
  protected QueryVisitorBase resolver = null;
  protected boolean hasOutput;
  protected String alias;
  protected String label;
  protected HttpMethod coreState;
  protected final int[] indexes;
  protected final ColumnMetadata[] columns;
  protected int count;
  protected Map<ColumnMetadata, Object> extras;
  protected int sortIndex = UNSET;
  protected int groupIndex = UNSET;
  protected int orderIndex = UNSET;
  protected int limitIndex = UNSET;
  protected int offsetIndex = UNSET;
  protected int havingIndex = UNSET;

  protected PlanContext(QueryClause query, RequestContext context) {
    this.query = query;
    connectionContext = context == null ? null : context.getDriver();

    alias = null;
    // A null query gives zero-length arrays, so getIndex throws for every index.
    final int n = query == null ? 0 : query.getColumnCount();
    indexes = new int[n];
    columns = new ColumnMetadata[n];
    count = 0;
    // Runs inside this constructor, so a subclass override executes before the subclass's own
    // field initializers and constructor body.
    if (context != null)
      bindContext(context);
  }

  protected abstract void bindContext(RequestContext context);

  public QueryClause getQuery() {
    return query;
  }

  public int getId() {
    return currentIndex;
  }

  public ColumnFactory getQueryMetadata() {
    // Returns null when the query or its metadata is absent; otherwise the info object is cast to
    // ColumnFactory.
    if (query == null)
      return null;
    if (query.getMetadata() == null)
      return null;
    return (ColumnFactory) query.getMetadata().getInfo();
  }

  public boolean hasOutput() {
    return hasOutput;
  }

  public String getLabel() {
    return label;
  }

  public int[] getIndexes() {
    return indexes;
  }

  public int getIndex(int i) {
    return indexes[i];
  }

  public ColumnMetadata[] getColumns() {
    return columns;
  }

  public int getCount() {
    return count;
  }

  public int getSortIndex() {
    return sortIndex;
  }

  public int getGroupIndex() {
    return groupIndex;
  }

  public int getOrderIndex() {
    return orderIndex;
  }

  public int getLimitIndex() {
    return limitIndex;
  }

  public int getOffsetIndex() {
    return offsetIndex;
  }

  public int getHavingIndex() {
    return havingIndex;
  }

  public Map<ColumnMetadata, Object> getExtras() {
    return extras;
  }

  public void setAlias(String alias) {
    // An empty alias is stored as null, so getAlias never returns an empty string.
    this.alias = (alias == null || alias.isEmpty()) ? null : alias;
  }

  public String getAlias() {
    return alias;
  }

}
