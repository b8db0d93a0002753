/*
 * Base for connection-specific processors that apply a query condition to a request URI through
 * the subclass's process. processToList runs process on the given builder and returns a list
 * holding just that builder.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.UriBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.Query;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryVisitor;

import java.util.LinkedList;
import java.util.List;

public abstract class RowPostProcessor extends QueryVisitor {
	protected final ZephyrConnection context;
	private static String footprint = "$Revision$";

	public RowPostProcessor(RequestContext context) {
		// The context must be a ZephyrConnection, or the cast throws ClassCastException.
		this.context = (ZephyrConnection) context;
	}
	
	public abstract void process(UriBuilder nav, Query prune) throws PhoenixException;

	public List<UriBuilder> processToList(UriBuilder nav, PageRequestBuilder planner, Query prune) throws PhoenixException {
		List<UriBuilder> result = new LinkedList<UriBuilder>();
		process(nav, prune);
		result.add(nav);
		return result;
	}
}
