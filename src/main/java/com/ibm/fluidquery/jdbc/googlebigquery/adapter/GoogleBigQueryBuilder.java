/*
 * Turns a plan clause tree into a JSON request that holds a standard-SQL SELECT, a maxResults page
 * size and useLegacySql set to false. For every table and column, it also records a MetaPath built
 * from that item's select position. bindContext collects the tables and columns of the clause and
 * its children, gives each distinct qualified name a 1-based select position, and appends FROM,
 * ORDER BY, LIMIT and OFFSET. The helpers build backquoted names and path strings by walking each
 * field's chain of enclosing scopes, and they treat LIST scopes specially. The package-private
 * getters return these results and only make sense after bindContext has run.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ObjectNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ColumnFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.IntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PlanContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaItem;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPath;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.TableRef;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class GoogleBigQueryBuilder extends PlanContext
{
  /**
   * JSON text built at the end of bindContext and returned by getRequest.
   */
  private String request;

  private int pageSize;

  /**
   * Keyed by the ColumnMetadata object itself; the map is created and filled in bindContext.
   */
  private Map<ColumnMetadata,MetaPath> columnMetaPaths;

  /**
   * Each table is first added with a null value during collection, then given its path from
   * getQualifiedPath.
   */
  private Map<TableMetadata,MetaPath> tableMetaPaths;

  public GoogleBigQueryBuilder(QueryClause planClause, RequestContext context)
  {
    super(planClause, context);
  }

  @Override
  protected void bindContext(RequestContext context)
  {
    AsyncLogBuilder log = context.getRowTracer();

    final ColumnFactory thisFactory = (ColumnFactory)this.query.getMetadata().getInfo();

    pageSize = context.getSessionOptions().getInteger("WSFetchSize");
    if (pageSize <= 0)
      pageSize = 1000000;

    // A range column below Integer.MAX_VALUE replaces the page size, whether it is larger or
    // smaller than the fetch size; for example, column 10 gives maxResults 10.
    IntPair tableExpr = this.query.getRange();
    if (tableExpr != null)
      if (tableExpr.getColumn() < Integer.MAX_VALUE)
        pageSize = tableExpr.getColumn();

    final String tableName = thisFactory.getPackage().getName();
    // The package name must contain ':' or '.'. With neither, separator returns -1 and
    // substring(0, -1) throws StringIndexOutOfBoundsException. For example, "proj:sales" gives
    // project "proj" and dataset "sales", and "a.b.c" gives "a" and "b.c".
    final int lps = separator(tableName);
    final String projectId = tableName.substring(0, lps);
    final String datasetId = tableName.substring(lps + 1);
    StringBuilder sqlBuffer = new StringBuilder(1000);

    sqlBuffer.append("SELECT ");

    columnMetaPaths = new HashMap<ColumnMetadata,MetaPath>();

    final TableRef sortBy = this.query.firstItem();

    boolean isFirst = true;
    int sortKey = -1;
    // Maps each qualified name already in the select list to its 1-based position, so a name is
    // selected once and shared by every table or column that resolves to it.
    Map<String,Integer> nproj = new HashMap<String,Integer>();
    tableMetaPaths = new HashMap<TableMetadata,MetaPath>();
    Set<ColumnMetadata> columnSet = new LinkedHashSet<ColumnMetadata>();

    // Fills tableMetaPaths with null placeholders, and columnSet in first-seen order, before any
    // SQL is written.
    findTablesAndColumns(tableMetaPaths, columnSet, this.query);

    // Tables come out in HashMap order, which is not fixed, so their select positions can differ
    // between runs. Putting a new value for a key that already exists is not a structural change,
    // so it does not break this iteration.
    for (TableMetadata t : tableMetaPaths.keySet())
    {
      ComplexField table = (ComplexField)t.getMetadata().resolve(t.getInfo(), false);
      String name = getQualifiedName(table);

      // A name that is already listed gets no comma and keeps its position; only the first new
      // name skips the comma.
      Integer i = nproj.get(name);
      if (nproj.containsKey(name) || i != null)
        ;
      else if (isFirst)
        isFirst = false;
      else
        sqlBuffer.append(',');

      if (i == null)
      {
        // Positions follow insertion order: the first name is 1, the next is 2, and so on. This
        // matches the select list order that a numeric ORDER BY relies on.
        i = (1 + nproj.size());
        nproj.put(name, i);
        sqlBuffer.append(name);
      }
      tableMetaPaths.put(t, getQualifiedPath(i, table, "/Uv/L"));
    }

    for (ColumnMetadata proj : columnSet)
    {
      AbstractField metaProj = proj.getColumnSpec();
      String path = null;
      if (proj.isPositional())
        path = "/Uv/L/P";
      else
        path = "/Uv/*";

      String name = getQualifiedName(metaProj);

      // Columns with the same qualified name share one select item and one position. For example,
      // two fields under the same LIST parent both resolve to that parent's name.
      Integer i = nproj.get(name);
      if (i == null)
      {
        if (isFirst)
          isFirst = false;
        else
          sqlBuffer.append(',');

        i = (1 + nproj.size());
        nproj.put(name, i);
        sqlBuffer.append(name);
      }

      MetaPath p = getQualifiedPath(i, metaProj, path);

      columnMetaPaths.put(proj, p);

      // The comparison is by identity, so sortKey is set only when the sort item refers to this
      // exact ColumnMetadata object.
      if (sortBy != null)
        if (sortBy.getTable() == proj)
          sortKey = i;

      // Trace entries are written only when the tracer's isErrorEnabled returns true.
      if (log.isErrorEnabled())
      {
        log.newEntry();
        log.withPair("name", proj.getName());
        log.withField("sequence", i);
        log.withPair("sql", name);
        log.withPair("path", p.toPlainString());
        log.log(Level.FINE, "buildQuery");
      }
    }

    // A ':' separator becomes '.' here. For example, project "proj", dataset "sales" and factory
    // name "orders" give FROM `proj.sales`.`orders`.
    sqlBuffer.append(" FROM `").append(projectId).append('.').append(datasetId).
    append("`.`").append(thisFactory.getName()).append('`');

    if (sortBy != null)
    {
      AbstractField table = sortBy.getTable().getColumnSpec();
      // A sort column inside any LIST scope adds no ORDER BY at all. Otherwise the query sorts by
      // select position, or by the column's qualified name when it was not selected, and
      // isOptional on the sort item appends DESC.
      if (getParentArray(table, false) == null)
      {
        sqlBuffer.append(" ORDER BY ");
        if (sortKey == -1)
          sqlBuffer.append(getQualifiedName(table));
        else
          sqlBuffer.append(sortKey);

        if (sortBy.isOptional())
          sqlBuffer.append(" DESC");
      }
    }

    // For example, row 20 and column 10 append " LIMIT 10 OFFSET 20". A column of 0 or
    // Integer.MAX_VALUE adds no LIMIT, and a row of 0 adds no OFFSET.
    if (tableExpr != null)
    {
      if (tableExpr.getColumn() > 0)
        if (tableExpr.getColumn() != Integer.MAX_VALUE)
          sqlBuffer.append(" LIMIT ").append(tableExpr.getColumn());

      if (tableExpr.getRow() > 0)
        sqlBuffer.append(" OFFSET ").append(tableExpr.getRow());
    }

    ObjectNode json = TextUtils.JSON_MAPPER.createObjectNode();
    json.put("query", sqlBuffer.toString());
    json.put("maxResults", pageSize);
    // Always asks for standard SQL, the dialect that uses the backquoted names built above.
    json.put("useLegacySql", false);

    if (log.isErrorEnabled())
    {
      // The query's own table has no entry when its getMetadata() was null during collection,
      // which is why the result is checked for null.
      MetaPath tablePath = getTableMetaPath(this.query.getMetadata());

      log.newEntry();
      if (tablePath != null)
        log.withPair("tablePath", tablePath.toPlainString());
      log.withPair("query", sqlBuffer.toString());
      log.withField("maxResults", Integer.valueOf(pageSize));
      log.log(Level.FINE, "buildQuery");
    }

    request = json.toString();
  }

  // Index of the first ':' or '.' that separates the project from the dataset
  private int separator(String tableName)
  {
    int end = tableName.length();
    for (int i=0;i<end;++i)
    {
      char ch = tableName.charAt(i);
      if (ch == ':')
        return i;
      else if (ch == '.')
        return i;
    }
    return -1;
  }

  private void findTablesAndColumns(Map<TableMetadata,MetaPath> tableMetaPaths,
      Set<ColumnMetadata> columnSet, QueryClause queryClause)
  {
    // Only tables whose getMetadata() is not null are collected.
    TableMetadata table = queryClause.getMetadata();
    if (table.getMetadata() != null)
      tableMetaPaths.put(table, null);

    // Collection is depth-first: this clause's columns first, then each child clause in index
    // order.
    for (ColumnMetadata column : queryClause.columns)
      if (!columnSet.contains(column))
        columnSet.add(column);

    for (int i=0;i<queryClause.getChildClauseCount();++i)
      findTablesAndColumns(tableMetaPaths, columnSet, queryClause.getChildClause(i));
  }

  private MetaPath getQualifiedPath(int index, MetaItem proj, String offset)
  {
    if (getParentArray(proj, true) == null)
      return MetaPath.fromString("f/L" + index + offset);

    StringBuilder sb = new StringBuilder(offset);
    ComplexField parent = proj.getScope();
    MetaItem at = proj;
    while (parent != null)
    {
      if (parent.kind != ComplexKind.LIST)
      {
        for (int i=0;i<parent.getMembers().size();++i)
        {
          MetaItem att = parent.getMember(i);
          if (att == at)
          {
            sb.insert(0, i + 1);
            sb.insert(0, "/Uv/Uf/L");
            break;
          }
        }
      }
      else
      {
        sb.insert(0, "/Uv/L");
      }
      at = parent;
      parent = parent.getScope();
    }

    // The select position is prepended last, so position 3 gives f/L3 followed by the scope steps.
    sb.insert(0, index).insert(0, "f/L");
    return MetaPath.fromString(sb);
  }

  /**
   * Starts with the item itself if it is a LIST. It is replaced by the nearest enclosing LIST when
   * deep is false, or by the outermost one when deep is true, and the result is null when neither
   * the item nor any scope is a LIST. Callers here only compare the result with null.
   */
  static MetaItem getParentArray(MetaItem v, boolean deep)
  {
    MetaItem result = null;

    if (v.isAggregate() && ((ComplexField)v).kind == ComplexKind.LIST)
      result = v;

    ComplexField parent = v.getScope();
    while (parent != null)
    {
      if (parent.kind == ComplexKind.LIST)
      {
        result = parent;
        if (!deep)
          break;
      }
      parent = parent.getScope();
    }

    return result;
  }

  private String getQualifiedName(MetaItem metaProj)
  {
    // Builds a dotted, backquoted name from the item upward. A LIST scope discards the parts
    // gathered below it, so a field under a LIST parent l is named `l`, with outer scopes
    // prefixed. Scopes whose needsQuoting() returns true are left out of the name.
    String result = '`' + metaProj.getName() + '`';

    MetaItem parent = metaProj.getScope();
    while (parent != null)
    {
      if (parent.isAggregate() && ((ComplexField)parent).kind == ComplexKind.LIST)
        result = null;

      if (!parent.needsQuoting())
      {
        String s = '`' + parent.getName() + '`';
        if (result == null)
          result = s;
        else
          result = s + '.' + result;
      }

      parent = parent.getScope();
    }

    return result;
  }

  /**
   * These getters read state that bindContext stores. The maps are null until it has run, and an
   * item it did not collect gives null.
   */
  String getRequest()
  {
    return request;
  }

  MetaPath getTableMetaPath(TableMetadata table)
  {
    return tableMetaPaths.get(table);
  }

  MetaPath getColumnMetaPath(ColumnMetadata column)
  {
    return columnMetaPaths.get(column);
  }

  int getPageSize()
  {
    return pageSize;
  }
}
