/*
 * Holds the cache settings for one table and renders them as a CREATE CACHE ON statement. Each
 * setting has a getter that returns the stored value, where -1 or 0 means unset, and a resolve
 * method that substitutes a fallback number when the value is unset. toSql writes only the stored
 * values that are set, while differsFrom compares resolved persist modes, filter text and the
 * identity of the mapping map. rebase swaps the table and column-mapping objects for their
 * equivalents in a new DatabaseMetadata, and copy shares the mapping maps and parsed filter with
 * the original.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.DatabaseMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableRelationship;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.DataSourceType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlExpression;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlIdentifiers;

import java.util.HashMap;
import java.util.Map;

public class CacheDefinition
{
	static String footprint = "$Revision$";
	
	public static final int	REFRESH_MODE_NONE = 0;
	public static final int	REFRESH_MODE_SCHEDULED = 1;
	public static final int	REFRESH_MODE_ON_DEMAND = 2;

	public static final int PERSIST_NONE = 0;
	public static final int PERSIST_TEMPORARY = 1;
	public static final int PERSIST_MEMORY = 2;
	public static final int PERSIST_DISK = 3;
	
	public static final int INITIAL_CHECK_NONE = 0;
	public static final int INITIAL_CHECK_FIRSTUSE = 1;
	public static final int INITIAL_CHECK_ONFIRSTCONNECT = 2;
	
	public static final int	CALL_LIMIT_NONE = 0;
	public static final int	CALL_LIMIT_ONE = 1;
	public static final int	CALL_LIMIT_TWO = 2;
	public static final int	CALL_LIMIT_THREE = 3;
	public static final int	CALL_LIMIT_FOUR = 4;

	public static final int DEFAULT_REFRESH_INTERVAL_MINUTES = 12*60;	/* 12 hours */

	private static final int PRIVATE_MODE_TWO = 2;
	private static final int PRIVATE_MODE_ONE = 1;
	private static final int PRIVATE_MODE_FOUR = 4;
	private static final int PRIVATE_MODE_ZERO = 0;

	/**
	 * -1 means unset; resolveRefreshInterval then gives 720 minutes and toSql omits the clause.
	 */
	private int refreshInterval = -1;
	/**
	 * Kept in step with refreshInterval only by setRefreshInterval; it starts at 720 × 60 × 1000 =
	 * 43,200,000 ms.
	 */
	private long refreshIntervalMillis = DEFAULT_REFRESH_INTERVAL_MINUTES * 60 * 1000L;
	private int persistMode = PERSIST_NONE;
	private int initialCheckMode = INITIAL_CHECK_NONE;
	private int refreshMode = REFRESH_MODE_NONE;
	/**
	 * -1 means unset; resolveCallLimit turns it into 0, and toSql omits the clause.
	 */
	private int callLimit = -1;

	/**
	 * Keyed by related table; null means toSql writes no REFERENCING clause and includesTable
	 * matches only the own table.
	 */
	private HashMap<TableMetadata, TableRelationship> columnMappings;
	private HashMap<TableMetadata, SqlExpression> otherMappings;

	public boolean enabled = true;
	public String filter;
	private boolean modified;

	private SqlExpression parsedFilter;
	public TableMetadata table;

	public SqlContext sqlContext;

	public CacheDefinition(TableMetadata table)
	{
		this.table = table;
	}

	/**
	 * Apply a new database metadata instance to our contents, replacing the
	 * existing table and relationship objects with their equivalents from the
	 * new metadata.
	 */
	public void rebase(DatabaseMetadata metadata)
	{
		// Looks up the same database name and table name in the new metadata, so the result is the
		// new metadata's own object.
		table = metadata.getTable(table.getDatabase().getName(), table.getName());
		
		if(columnMappings != null)
		{
			// A fresh map is built because the keys change to the new table objects, and lookups
			// must find them by those new keys.
			HashMap<TableMetadata, TableRelationship> rebased =
					new HashMap<TableMetadata, TableRelationship>();

			for(Map.Entry<TableMetadata, TableRelationship> mapping : columnMappings.entrySet())
			{
				TableMetadata reKey = mapping.getKey();
				TableRelationship reValue = mapping.getValue();

				// Relationships are matched by name only.
				rebased.put(
					metadata.getTable(reKey.getDatabase().getName(), reKey.getName()),
					metadata.getRelationshipByName(reValue.getName()));
			}

			columnMappings = rebased;
		}
	}

	public CacheDefinition copy()
	{
		// The same table object is used, and the mapping maps and parsed filter are shared rather
		// than duplicated, so a change made to a map through one copy is seen by the other;
		// modified is not carried over and starts false.
		CacheDefinition copy = new CacheDefinition(table);

		copy.filter = filter;
		copy.refreshInterval = refreshInterval;
		copy.refreshIntervalMillis = refreshIntervalMillis;
		copy.persistMode = persistMode;
		copy.initialCheckMode = initialCheckMode;
		copy.refreshMode = refreshMode;
		copy.callLimit = callLimit;
		copy.enabled = enabled;
		copy.parsedFilter = parsedFilter;
		copy.columnMappings = columnMappings;
		copy.otherMappings = otherMappings;

		return copy;
	}

	public boolean differsFrom(CacheDefinition other)
	{
		/* first compare only the storage modes */
		if((other.resolvePersistMode() != resolvePersistMode()) && ((other.resolvePersistMode() == PERSIST_DISK) ||
			(resolvePersistMode() == PERSIST_DISK)))
		{
			return true;
		}

		/* then compare the filters */
		if((other.filter != filter) && ((filter == null) || !filter.equals(other.filter)))
		{
			return true;
		}

		// Mapping maps are compared by reference, so two separate maps with equal contents count
		// as different.
		if(other.columnMappings != columnMappings)
		{
			return true;
		}

		return false;
	}

	public void setRefreshMode(int refreshMode)
	{
		this.refreshMode = refreshMode;
	}

	public int getRefreshMode()
	{
		return(refreshMode);
	}

	public int resolveRefreshMode()
	{
		if(refreshMode == REFRESH_MODE_NONE)
		{
			/* fall back to the connection's default refresh mode */
			int jdbc = table.getConnection().getDefaultRefreshMode();
			if (jdbc == 0) {
				jdbc = PRIVATE_MODE_FOUR;
			}
			return jdbc;
		}
		return refreshMode;
	}

	public void setPersistMode(int persistMode)
	{
		this.persistMode = persistMode;
	}

	public int getPersistMode()
	{
		return(persistMode);
	}

	public int resolvePersistMode()
	{
		if(persistMode == PERSIST_NONE)
		{
			// Unset becomes 2, the same number as PERSIST_MEMORY.
			return PRIVATE_MODE_TWO;
		}

		return persistMode;
	}

	public void setCallLimit(int callLimit)
	{
		this.callLimit = callLimit;
	}

	public int getCallLimit()
	{
		return callLimit;
	}

	public int resolveCallLimit()
	{
		if(callLimit == -1)
		{
			// Unset (-1) resolves to 0, the value of CALL_LIMIT_NONE.
			return PRIVATE_MODE_ZERO;
		}

		return callLimit;
	}

	public void setInitialCheckMode(int initialCheckMode)
	{
		this.initialCheckMode = initialCheckMode;
	}

	public int getInitialCheckMode()
	{
		return(initialCheckMode);
	}

	public int resolveInitialCheckMode()
	{
		if(initialCheckMode == INITIAL_CHECK_NONE)
		{
			// Unset resolves to 1, the value of INITIAL_CHECK_FIRSTUSE.
			return PRIVATE_MODE_ONE;
		}

		return initialCheckMode;
	}

	public void setRefreshInterval(int refreshIntervalMinutes)
	{
		this.refreshInterval = refreshIntervalMinutes;

		// For example, 30 gives 1,800,000 ms and -1 gives 43,200,000 ms, while refreshInterval
		// keeps -1 so that toSql still omits the clause.
		refreshIntervalMillis = ((refreshIntervalMinutes == -1) ?
			DEFAULT_REFRESH_INTERVAL_MINUTES :
			refreshIntervalMinutes) * 60000L;
	}

	public int getRefreshInterval()
	{
		return refreshInterval;
	}

	public int resolveRefreshInterval()
	{
		return((refreshInterval == -1) ? DEFAULT_REFRESH_INTERVAL_MINUTES : refreshInterval);
	}

	long getRefreshIntervalMillis()
	{
		return(refreshIntervalMillis);
	}

	public HashMap<TableMetadata, TableRelationship> getColumnMappings()
	{
		return(columnMappings);
	}

	public void setColumnMappings(HashMap<TableMetadata, TableRelationship> columnMappings)
	{
		this.columnMappings = columnMappings;
	}

	public HashMap<TableMetadata, SqlExpression> getOtherMappings()
	{
		return(otherMappings);
	}

	public void setOtherMappings(HashMap<TableMetadata, SqlExpression> otherMappings)
	{
		this.otherMappings = otherMappings;
	}

	public void setParsedFilter(SqlExpression parsedFilter)
	{
		this.parsedFilter = parsedFilter;
	}

	public SqlExpression getParsedFilter()
	{
		return(parsedFilter);
	}

	public boolean includesTable(TableMetadata table)
	{
		// The own table is matched by identity, and mapped tables are matched through the map's
		// containsKey.
		if(table == this.table)
		{
			return true;
		}
		else if(columnMappings != null)
		{
			return columnMappings.containsKey(table);
		}
		else
		{
			return false;
		}
	}

	String toSql(String name)
	{
		// Clauses follow a fixed order, and each appears only when its stored value, not its
		// resolved value, is set; for example, an interval of 30 with everything else unset gives
		// CREATE CACHE ON name REFRESH_INTERVAL 30 M.
		StringBuilder sb = new StringBuilder(128);

		sb.append("CREATE").append(' ').append("CACHE").append(' ').
			append("ON").append(' ');
		sb.append(name);

		if(columnMappings != null)
		{
			sb.append(' ').append("REFERENCING").append(' ').append("(");

			boolean first = true;
			// HashMap iteration order decides the order of the REFERENCING entries.
			for(Map.Entry<TableMetadata, TableRelationship>e : columnMappings.entrySet())
			{
				TableMetadata table = e.getKey();
				TableRelationship relationship = e.getValue();

				// Quoting rules come from the dialect of the mapped table's database adapter.
				DataSourceType jdbcType = table.getDatabase().getDatabase().getContext().getAdapter().getDialect();

				if(!first)
				{
					sb.append(", ");
				}
				else
				{
					first = false;
				}

				String cacheColumn = table.getName();

				// Each name is wrapped in double quotes only when the dialect requires it; the
				// name text itself is appended unchanged.
				boolean needsDoubleQuotes = SqlIdentifiers.needsQuoting(cacheColumn, jdbcType);
				if(needsDoubleQuotes)
				{
					sb.append("\"");
				}
				sb.append(cacheColumn);
				if(needsDoubleQuotes)
				{
					sb.append("\"");
				}

				sb.append(".");

				String remoteColumn = relationship.getName();

				needsDoubleQuotes = SqlIdentifiers.needsQuoting(remoteColumn, jdbcType);
				if(needsDoubleQuotes)
				{
					sb.append("\"");
				}
				sb.append(remoteColumn);
				if(needsDoubleQuotes)
				{
					sb.append("\"");
				}
			}

			sb.append(")");
		}

		int refreshInterval = getRefreshInterval();
		if(refreshInterval != -1)
		{
			sb.append(' ').append("REFRESH_INTERVAL").append(' ').
				append(refreshInterval).append(' ').append("M");
		}

		int checkMode = getInitialCheckMode();
		if(checkMode != INITIAL_CHECK_NONE)
		{
			sb.append(' ').append("INITIAL_CHECK").append(' ');

			// Any set value other than ONFIRSTCONNECT is written as FIRSTUSE.
			if(checkMode == INITIAL_CHECK_ONFIRSTCONNECT)
			{
				sb.append("ONFIRSTCONNECT");
			}
			else
			{
				sb.append("FIRSTUSE");
			}
		}

		int persistMode = getPersistMode();
		if(persistMode != 0)
		{
			sb.append(' ').append("PERSIST").append(' ');
			// PERSIST_MEMORY and any unrecognised nonzero value both print as MEMORY.
			if(persistMode == CacheDefinition.PERSIST_TEMPORARY)
			{
				sb.append("TEMPORARY");
			}
			else if(persistMode == CacheDefinition.PERSIST_DISK)
			{
				sb.append("DISK");
			}
			else
			{
				sb.append("MEMORY");
			}
		}

		if(!enabled)
		{
			// Only the disabled state is written; enabled is the implied default.
			sb.append(' ').append("ENABLED").append(' ').append("FALSE");
		}

		int callLimit = getCallLimit();
		if(callLimit != -1)
		{
			sb.append(' ').append("CALL_LIMIT").append(' ').
			append(callLimit);
		}

		int refreshMode = getRefreshMode();
		if(refreshMode != REFRESH_MODE_NONE)
		{
			sb.append(' ').append("REFRESH_MODE").append(' ');

			// The refresh mode is written as its number, not as a keyword.
			sb.append(refreshMode);
		}

		if(filter != null)
		{
			sb.append(' ').append("FILTER").append(' ').append("(");

			// The raw filter text is written here, not parsedFilter.
			sb.append(filter);

			sb.append(")");
		}

		return(sb.toString());
	}

	public TableMetadata getTable()
	{
		return(table);
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	public boolean isModified()
	{
		return(modified);
	}
}
