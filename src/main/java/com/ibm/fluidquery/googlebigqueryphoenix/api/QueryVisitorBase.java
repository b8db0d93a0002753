/*
 * Resolves candidate expressions against a query in up to two passes through the abstract
 * resolveCandidates. The first pass uses a static options map; on a null result, a second pass
 * uses the context's default query options plus the columns' default values. resolveFirst narrows
 * the outcome to a single expression. Every visit method is empty, so subclasses override only the
 * node kinds they handle, and containsLikeWildcard is a helper for LIKE patterns.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.AttributeQuery;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.ClauseNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.ColumnQuery;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.ColumnRef;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.DistinctQuery;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.FilterQuery;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.GroupQuery;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.MetadataQuery;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryVisitor;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.ScanQuery;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.UnionQuery;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ExpressionSpec;

import java.util.HashMap;
import java.util.Map;

public abstract class QueryVisitorBase extends QueryVisitor {

  /**
   * Static, so one map is shared by every instance; it is only ever passed to resolveCandidates as
   * the first-pass options.
   */
  private static final Map<String, String> aliasMap = new HashMap<String, String>();

  public final ExpressionSpec resolveFirst(RequestContext context, QueryClause query,
      Map<ColumnMetadata, Object> reverseParms, ExpressionSpec[] candidates, boolean failIfNotFound) {
    // Takes the first match or null; whether a missing match throws depends on failIfNotFound in
    // resolveAll.
    ExpressionSpec[] result = this.resolveAll(context, query, reverseParms, candidates, failIfNotFound);
    return (result == null || result.length == 0) ? null : result[0];
  }

  public final ExpressionSpec[] resolveAll(RequestContext context, QueryClause query,
      Map<ColumnMetadata, Object> reverseParms, ExpressionSpec[] candidates, boolean failIfNotFound) {

    ExpressionSpec[] result = resolveCandidates(context, query, reverseParms, candidates,
        aliasMap);

    // Only null triggers the retry. An empty array skips it, never throws even with
    // failIfNotFound, and is returned as null below.
    if (result == null) {
      // retry with the default query options plus the columns' default values
      Map dqo = context.getDefaultQueryOptions();
      // Each non-null column default is put under its column spec name, replacing any option of
      // the same name.
      for (ColumnMetadata col : query.getMetadata().getAllColumns()) {
        if (col.getDefaultValue() != null)
          dqo.put(col.getColumnSpec().getName(), col.getDefaultValue());
      }
      result = resolveCandidates(context, query, reverseParms, candidates, dqo);
    }
    if (result == null && failIfNotFound)
      throw context.getErrorFactory().invalidSyntaxError(query.getMetadata(), candidates);
    return (result == null || result.length == 0) ? null : result;
  }

  protected abstract ExpressionSpec[] resolveCandidates(RequestContext context, QueryClause query,
      Map<ColumnMetadata, Object> reverseParms, ExpressionSpec[] candidates, Map<String, String> options);

  /**
   * Returns true as soon as a percent, underscore or backslash appears, with the escape character
   * counting too; e.g. "a_b" is true, while "ab" and the empty string are false.
   */
  protected static boolean containsLikeWildcard(String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '%':
      case '_':
      case '\\':
        return true;
      default:
        break;
      }
    }
    return false;
  }

  @Override
  public void visitProject(ClauseNode query) {}

  @Override
  public void visitUnion(UnionQuery query) {}

  @Override
  public void visitColumn(ColumnQuery query) {}

  @Override
  public void visitScan(ScanQuery query) {}

  @Override
  public void visitGroup(GroupQuery query) {}

  @Override
  public void visitDistinct(DistinctQuery query) {}

  @Override
  public void visitFilter(FilterQuery query) {}

  @Override
  public void visitMetadata(MetadataQuery query) {}

  @Override
  public void visitLeaf(ColumnRef query) {}

  @Override
  public void visitAttribute(AttributeQuery query) {}

}
