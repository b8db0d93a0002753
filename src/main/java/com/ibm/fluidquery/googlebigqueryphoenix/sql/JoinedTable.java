/*
 * Combines the range variables of its owning query specification into one node. At construction it
 * takes those range variables as its sub-tables and records whether any is left outer, right outer
 * or a semi join. Column and table lookups search the sub-tables in order, and column ordinals and
 * offsets are counted across the sub-tables' columns laid end to end. Most other members defer to
 * BaseNode. describe prints the join type, table, alias, access path and each IndexRange in
 * ranges.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.HashSet;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.NameList;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.RowList;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.map.SqlValueMapper;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor2;

public class JoinedTable extends BaseNode {

	/**
	 * Taken from the owning QuerySpecification's range variables; the constructor argument of the
	 * same name goes only to BaseNode.
	 */
	BaseNode[] subTables;

	public JoinedTable(QueryPlan c, Storage.StorageRef spec, NameList in, 
			Storage.StorageRef[] subTables, Execution.ExecParams raw)
	{
		super(c, spec, in, subTables, raw);
		// Runs after super(...) because it reads tableDef's owner, which must be a
		// QuerySpecification or the cast fails.
		initFlags();
	}

	private void initFlags()
	{
		QuerySpecification parent = (QuerySpecification) tableDef.getOwner();
		subTables = parent.rangeVariables;

		// every sub table is inspected
		// With no sub tables, no flag is set. The flags are only ever set to true here.
		for(int i = 0; i < subTables.length; i++)
		{
			if (subTables[i].leftOuter)
				anyLeftOuter = true;

			if (subTables[i].rightOuter)
				anyRightOuter = true;

			if (subTables[i].semiJoin)
				anySemiJoin = true;
		}
	}

	public BaseNode[] getSubTables()
	{
		return subTables;
	}

	@Override
	public void initialize() 
	{
		super.initialize();
	}

	@Override
	public void setFlags(boolean x, boolean y) 
	{
		super.setFlags(x, y);
	}

	@Override
	public void setColumnNames(NameList in) 
	{
		super.setColumnNames(in);
	}

	@Override
	public void setColumnCount(int attrCount) 
	{
		super.setColumnCount(attrCount);
	}

	@Override
	public void finishSetup() 
	{
		super.finishSetup();
	}

	@Override
	public void addAlias(String alias, Expression value) 
	{
		super.addAlias(alias, value);
	}

	/**
	 * When this node lacks the column, only the first sub-table is searched, so a column that
	 * appears only in a later sub-table yields null.
	 */
	@Override
	public ColumnRef findColumn(String name) 
	{
		ColumnRef column = super.findColumn(name);

		if (column == null)
		{
			column = subTables[0].findColumn(name);
		}
		
		return column;
	}

	@Override
	public QueryPlan getQueryPlan() 
	{
		return super.getQueryPlan();
	}

	@Override
	public boolean isIndexed() 
	{
		return super.isIndexed();
	}

	@Override
	public boolean hasIndexOn(int[] columnIds) 
	{
		return super.hasIndexOn(columnIds);
	}

	@Override
	public com.ibm.fluidquery.googlebigqueryphoenix.sql.index.Index getActiveIndex() 
	{
		return super.getActiveIndex();
	}

	@Override
	public boolean setActiveIndex(com.ibm.fluidquery.googlebigqueryphoenix.sql.index.Index activeIndex, boolean forParent) 
	{
		return super.setActiveIndex(activeIndex, forParent);
	}

	@Override
	public boolean isIndexScan() 
	{
		return super.isIndexScan();
	}

	@Override
	public NameList getColumnNames()
	{
		return super.getColumnNames();
	}

	@Override
	public NameList getSelectedColumnNames() 
	{
		return super.getSelectedColumnNames();
	}

	/**
	 * With an alias, the node's own columns are searched. Otherwise the ordinal is the total
	 * column count of earlier sub-tables plus the ordinal inside the matching one. For example,
	 * with sub-tables of 3 and 4 columns, column 2 of the second is at 3+2=5. When the first
	 * sub-table has merged columns, counting starts at its merged count, each earlier sub-table
	 * adds its count minus its merged columns, and inside the match only non-merged columns before
	 * the ordinal are counted.
	 */
	@Override
	public int findColumnIndex(String catalog, String schema, String columnName)
	{
		if (alias != null)
		{
			return super.findColumnIndex(catalog, schema, columnName);
		}

		// Columns listed in a sub table's merged column map are skipped
		// when counting ordinals.

		boolean remap = subTables[0].mergedColumns != null;
		int index = 0;

		if (remap)
		{
			index = subTables[0].mergedColumns.size();
			if (subTables[0].mergedColumns.containsKey(columnName))
			{
				// A merged column name resolves through this node's own columns only when no
				// schema is given; with a schema it reports -1.
				return (schema == null) ? super.findColumnIndex(catalog, schema, columnName) : -1;
			}
		}

		for(int i = 0; i < subTables.length; i++)
		{
			BaseNode child = subTables[i];
			int columnOrdinal = child.findColumnIndex(catalog, schema, columnName);

			if (columnOrdinal > -1)
			{
				if (!remap)
				{
					return index + columnOrdinal;
				}
				else
				{
					for(int j = 0; j < columnOrdinal; j++)
					{
						ColumnDef attr = child.tableDef.getColumn(j);
						if (!child.mergedColumns.containsKey(
								attr.getName()))
						{
							index++;
						}
					}

					return index;
				}
			}
			else
			{
				// A miss adds the child's whole width so that later children's ordinals are
				// shifted past it.
				index += child.tableDef.getColumnCount();

				if (remap)
				{
					index -= child.mergedColumns.size();
				}
			}
		}

		return -1;
	}

	@Override
	public Storage.StorageRef getStorageRef(int ordinal)
	{
		return super.getStorageRef(ordinal);
	}

	@Override
	public boolean isResolved() 
	{
		return super.isResolved();
	}

	@Override
	public Storage.StorageRef getBaseStorageRef() 
	{
		return super.getBaseStorageRef();
	}

	/**
	 * Without an alias, sub-tables are searched in order, so a name found in several resolves to
	 * the earliest.
	 */
	@Override
	public BaseNode findTable(String name) 
	{
		if (alias != null)
		{
			return super.findTable(name);
		}

		for(int i = 0; i < subTables.length; i++)
		{
			BaseNode child = subTables[i].findTable(name);
			if (child != null) return child;
		}
		return null;
	}

	@Override
	public void writeRow(RowList buf) 
	{
		super.writeRow(buf);
	}

	@Override
	public int writeColumns(RowList buf, int position, HashSet v)
	{
		return super.writeColumns(buf, position, v);
	}

	/**
	 * Places the condition at the resolved node's column offset within this join, spanning that
	 * node's column count.
	 */
	@Override
	public void addCondition(BaseNode resolved, Expression condition, HashSet v)
	{
		addConditionAt(condition, 
			   getColumnOffset(resolved), 
			   resolved.tableDef.getColumnCount(), 
			   v);
	}

	/**
	 * Returns 0 for this node itself; otherwise it returns the width of the earlier sub-tables
	 * plus the offset reported by the sub-table containing node. For example, a second child after
	 * a 5-column first child gives 5+0=5. It returns -1 when no sub-table reports the node.
	 */
	@Override
	protected int getColumnOffset(BaseNode node)
	{
		if (node == this)
			return 0;
		else 
		{
			int index = 0;
			for(int i = 0; i < subTables.length; i++)
			{
				int offset = subTables[i].getColumnOffset(node);
				if (offset != -1)
					return index + offset;
				index += subTables[i].tableDef.getColumnCount();
			}
			return -1;
		}
	}

	@Override
	public void prepareConditions() 
	{
		super.prepareConditions();
	}

	@Override
	public Expression getCondition()
	{
		return super.getCondition();
	}

	@Override
	public void setCondition(Expression d) 
	{
		super.setCondition(d);
	}

	@Override
	public void finishConditions()
	{
		super.finishConditions();
	}

	public void rebindConditions(BaseNode base, Expression[] conditions)
	{
	}

	@Override
	public void setReferences(BaseNode[] refs, BaseNode[] constTables) 
	{
		super.setReferences(refs, constTables);
	}

	@Override
	public void bindAttributes(Connection2 cx, Attribute c, Attribute[] sel) 
	{
		super.bindAttributes(cx, c, sel);
	}

	/**
	 * A node that is both left and right outer prints as FULL. The access line reads only
	 * ranges[0], so ranges needs at least one entry; ranges after the first print as OR
	 * conditions.
	 */
	@Override
	public String describe(Connection2 cx, int depth)
	{
		IndexRange[] index = ranges;

		// depth must not exceed the length of INDENT, or substring throws.
		String s0 = SqlValueMapper.INDENT.substring(0, depth);
		StringBuffer b = new StringBuffer();
		String x = "INNER";

		if (leftOuter)
		{
			x = "LEFT OUTER";

			if (rightOuter)
			{
				x = "FULL";
			}
		}
		else if (rightOuter)
		{
			x = "RIGHT OUTER";
		}

		b.append(s0).append("join type=").append(x).append("\n");

		b.append(s0).append("table=").append(tableDef.getIdentifier().name).append("\n");

		if (alias != null)
		{
			b.append(s0).append("alias=").append(alias.name).append("\n");
		}

		boolean fullScan = !index[0].hasStartConditions();

		b.append(s0).append("access=").append(fullScan ? "FULL SCAN" : "INDEX PRED").append("\n");

		for(int i = 0; i < index.length; i++)
		{
			IndexRange range = ranges[i];

			if (i > 0)
			{
				b.append(s0).append("OR condition = [");
			}
			else
			{
				b.append(s0).append("condition = [");
			}

			b.append(range.describe(cx, depth + 2));
			b.append(s0).append("]\n");
		}

		return b.toString();
	}

	@Override
	public RowCursor2 openCursor(Connection2 cx)
	{
		return super.openCursor(cx);
	}
}
