/*
 * Picks the path expressions for a query from literal values in its condition. A single comparison
 * of kind 21 or 27, or such terms inside a kind-28 node, is evaluated and formatted into a
 * column-to-value map. Values of parameter or bound columns also go into the caller's values map.
 * Each candidate's expandSpecs is tried with that map and the first non-null result wins;
 * otherwise the last candidate is used, or null when its path still holds '{'.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.QueryVisitorBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.ClauseNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.ColumnQuery;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.Query;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class QueryPruner extends QueryVisitorBase {
	
	@Override
	protected ExpressionSpec[] resolveCandidates(RequestContext context,
			QueryClause query, Map<ColumnMetadata, Object> values,
			ExpressionSpec[] table, Map<String, String> warnings) {
		
		Map<ColumnMetadata, String[]> columns = new HashMap<ColumnMetadata, String[]>();
		
		Query prune = query.condition;
		if (prune != null) {
			switch (prune.getKind()) {
				case 21:
				case 27: {
					ColumnQuery where = (ColumnQuery) prune;
					// A comparison whose column side isn't a plain field (34) can't be resolved to a
					// value, so no narrowing is tried.
					if (where.getChild().getKind() != 34) {
						// Only the last candidate is returned, with no expansion tried.
						return new ExpressionSpec[] {table[table.length - 1]};
					}
					ColumnMetadata col = where.getField();
					ZephyrColumn ref = (ZephyrColumn) col.getColumnSpec();
					Object val = where.evaluate(context, ref.getSqlType());
					if (val == null) {
						// A null value, or a kind-27 value that containsLikeWildcard flags, leaves
						// the column out, so candidates are expanded without it.
						break;
					}
					String serialized = ref.formatValue(val, context);
					if (prune.getKind() == 27 && containsLikeWildcard(serialized)) {
						break;
					}
					columns.put(col, new String[] {serialized});
					if (ref.getParameter() != null || ref.isBound()) {
						values.put(where.getField(), val);
					}
					prune.accept(this);
					break;
				}

				case 28: {
					List<Integer> processed = new LinkedList<Integer>();
					ClauseNode junction = (ClauseNode) prune;
					// Terms are captured independently: one of another kind, not on a plain field
					// or with no usable value, is skipped without ending the scan, and a later
					// term on the same column replaces the earlier value.
					for (int i = 0; i < junction.getCount(); i++) {
						Query term = junction.getExpr(i);
						switch (term.getKind()) {
							case 21:
							case 27: {
								ColumnQuery where = (ColumnQuery) term;
								if (where.getChild().getKind() != 34) {
									break;
								}
								ColumnMetadata col = where.getField();
								ZephyrColumn ref = (ZephyrColumn) col.getColumnSpec();
								Object val = where.evaluate(context, ref.getSqlType());
								if (val == null) {
									break;
								}
								String serialized = ref.formatValue(val, context);
								if (term.getKind() == 27 && containsLikeWildcard(serialized)) {
									break;
								}
								columns.put(col, new String[] {serialized});
								if (ref.getParameter() != null || ref.isBound()) {
									values.put(where.getField(), val);
								}
								processed.add(Integer.valueOf(i));
								break;
							}
						}
					}
					// The node is visited first, then each captured term in index order.
					junction.accept(this);
					for (Integer index: processed) {
						Query term = junction.getExpr(index);
						term.accept(this);
					}
					break;
				}
				
				default:
					return new ExpressionSpec[] {table[table.length - 1]};
			}
		}
		for (ExpressionSpec option: table) {
			ExpressionSpec[] resolved = option.expandSpecs(context, query.getMetadata(), columns, warnings);
			if (resolved != null) {
				return resolved;
			}
		}
		if (table[table.length - 1].getPath().indexOf('{') > -1) {
			return null;
		}
		return new ExpressionSpec[] {table[table.length - 1]};
	}
}
