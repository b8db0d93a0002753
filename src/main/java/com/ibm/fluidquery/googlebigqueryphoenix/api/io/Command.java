package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.BaseTableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.parser.ParseNode;

/**
 * A named command.
 * <ul>
 * <li>{@link #prepare(RequestContext)}</li>
 * <li>{@link #bind(BaseTableMetadata)}</li>
 * <li>{@link #open()}</li>
 * <li>{@link #hasNext()}</li>
 * <li>{@link #close()}</li>
 * <li>{@link #execute(RequestContext, BaseTableMetadata, String, QueryPlan)}</li>
 * </ul>
 */
public abstract class Command {

	static String footprint = "$Revision$";

	/**
	 * The command name has no default and is null until setName is called.
	 */
	private String name;

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * @return the metadata of this command.
	 */
	public abstract BaseTableMetadata getMetadata();

	/**
	 * open cursor.
	 * @throws PhoenixException 
	 */
	public abstract void open() throws PhoenixException ;

	/**
	 * @return whether another row is available.
	 */
	public abstract boolean hasNext();

	/**
	 * execute.
	 * @param in
	 * @param md
	 * @param sql
	 * @param plan
	 * @throws PhoenixException
	 */
	public abstract void execute(RequestContext in, BaseTableMetadata md, String sql, ParseNode plan) throws PhoenixException ;

	/**
	 * close cursor.
	 * @throws PhoenixException
	 */
	public abstract void close() throws PhoenixException;

	/**
	 * bind parameters.
	 * @param bindings
	 * @throws PhoenixException
	 */
	public abstract void bind(BaseTableMetadata bindings) throws PhoenixException;

	/**
	 * prepare.
	 * @throws PhoenixException
	 */
	public abstract void prepare(RequestContext in) throws PhoenixException;


}
