/*
 * Derives per-table paging settings from connection settings and passes them, with the
 * connection's options, to the PagingInfo base. Each setting's key joins the table name and an
 * option with '*', such as "orders*pagesize". Unset or empty integer options take defaults and
 * unset or empty text options become null, so a null connection yields only defaults.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OrderedProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PagingInfo;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;

public class ZephyrPagingParams extends PagingInfo {

	public ZephyrPagingParams(AbstractSqlDriver conn, String tableName)
	{
		// The overrides come from a static method because they must exist before the superclass
		// constructor runs, when no instance state is available yet.
		super(conn == null ? null : conn.getOptions(), buildPagingParams(tableName, conn));
	}

	private static PagingInfo.PagingOverrides buildPagingParams(String tableName, AbstractSqlDriver conn) {
		PagingInfo.PagingOverrides overrides = new PagingInfo.PagingOverrides();
		OrderedProperties options = conn == null ? null : conn.getSettings();
		// Page size defaults to 1000 for a named table and to 0 when the table name is empty.
		overrides.maximumPageSize = readIntParam(options, tableName+"*pagesize",
 		    tableName.isEmpty()?0:1000);
		overrides.firstPageNumber = readIntParam(options, tableName+"*firstpage",
				0);
  	overrides.firstRowNumber = readIntParam(options, tableName+"*firstrow",
				0);
		overrides.pageSizeParameter = readStringParam(options, tableName+"*pagerows");
		overrides.rowOffsetParameter = readStringParam(options, tableName+"*startrow");
		overrides.pageNumberParameter = readStringParam(options, tableName+"*pagenumber");
		overrides.nextPageParameter = readStringParam(options, tableName+"*nextparam");
		overrides.pageSizeElement = readStringParam(options, tableName+"*perpage");
  	overrides.totalRowsElement = readStringParam(options, tableName+"*totalresults");
		overrides.totalPagesElement = readStringParam(options, tableName+"*totalpages");
		overrides.nextPageElement = readStringParam(options, tableName+"*nextpage");
  	overrides.hasMoreElement = readStringParam(options, tableName+"*hasmore");
  	return overrides;
	}

	/**
	 * Absent or empty values give the default; any other text must be a decimal integer, or
	 * Integer.parseInt throws NumberFormatException.
	 */
	private static int readIntParam(OrderedProperties props, String paramName, int deflt) {
  	String svalue = props == null ? null : props.get(paramName);
		return TextUtils.isEmpty(svalue) ? deflt : Integer.parseInt(svalue);
  }

  /**
   * Empty values are turned into null so callers only have to test for null.
   */
  private static String readStringParam(OrderedProperties props, String paramName) {
		String value = props == null ? null : props.get(paramName);
		return TextUtils.isEmpty(value) ? null : value;
  }
}
