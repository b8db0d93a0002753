package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Batch;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.RowSource;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.RowSource.AccessPlan;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.SubResult;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Binding;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.BindingMap;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowBuffer;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;

import java.util.ArrayList;

/**
 * Implements a remote I/O data query.
 */

public class IoQuery extends BaseQuery
{

	/**
	 * The {@link Connection2} this Query belongs to.
	 */
	Connection2			session;

	/**
	 * The table this query will execute an I/O request on.
	 */
	TableSource			table;

	/**
	 * The I/O request to execute.
	 */
	AccessPlan			request;

	/**
	 * This object is used to perform the I/O operation.
	 */
	RowSource			operation;

	/**
	 * The column bindings of the request, if any.
	 */
	BindingMap			catalog;

	/**
	 * Builds a query that runs one remote I/O request against a table. The source must be a
	 * TableSource, or the cast throws ClassCastException. Result metadata is built here, from the
	 * request's columns, before anything executes.
	 */
	IoQuery(Connection2 session, QueryContext.Options options, ColumnSource source, AccessPlan request) throws ProtocolException
	{
		this.session = session;
		this.options = options;
		this.source = source;
		this.table = (TableSource) source;
		// The request filter doubles as the binding map. When it is null, every column keeps its
		// local descriptor.
		this.catalog = request.filter;

		//
		// Initialize operation parameters
		//

		this.request = request;
		// Needs request, source and catalog to be set already, so it must stay last.
		initColumns();
	}

	/**
	 * Opens the compiled operation and returns a single row: the operation name and its row count.
	 * The table lock is released on return and also when an exception is thrown.
	 */
	Result executeQuery()
	{
		TableMetadata metadata = table.metadata;

		//
		// Compile the operation
		//

		try
		{
		operation = session.getConnector(metadata).compile(request);
		// The operation stays in a field so that writeRows and fetchErrors can reuse it. Calling
		// either before this method runs fails on a null operation.
		operation.open();

		//
		// Generate the result
		//

		int row = 0;

		Result output = new Result(3);
		output.rows = new RowBuffer(1);
		output.metadata = ResultMetadata.newSimpleMetadata(2);
		output.metadata.columnTypes[0] = new com.ibm.fluidquery.googlebigqueryphoenix.sql.types.CharacterType(12, 18L);
		output.metadata.columnInfos[0] = new ColumnInfo();
		output.metadata.columnTypes[1] = new com.ibm.fluidquery.googlebigqueryphoenix.sql.types.NumericType(4, 10L, 0);
		output.metadata.columnInfos[1] = new ColumnInfo();

		row = operation.getRowCount();

		output.getCursor().add(new Object[] { operation.getName(), row });

		//
		// Release table lock
		//

		return output;
		}
		finally
		{
			table.releaseLock();
		}
	}

	@Override
	public ResultMetadata getColumnMetadata()
	{
		return null;

	}

	/**
	 * Fills one metadata slot per request column, in request order. Slot i comes from the column
	 * with ordinal getOrdinal(), which need not equal i.
	 */
	void initColumns()
	{
		resultMetadata = ResultMetadata.newTableMetadata(request.columns.length);

		resultMetadata.typeCodes = new int[request.columns.length];

		for ( int i = 0; i < request.columns.length; i++ )
		{
			//
			// Extract column descriptors from compiled request
			//

			ColumnMetadata dc = request.columns[i];
			int colId = dc.getOrdinal();

			//
			// Extract local descriptors first
			//

			ColumnDescriptor descriptor = source.getColumn(colId);
			resultMetadata.typeCodes[i] = dc.getTypeCode();

			//
			// Fetch the foreign descriptor if the column has a binding
			//

			if ( catalog != null )
			{
				// The binding is looked up by ordinal, not by position in the request.
				Binding binding = catalog.findByIndex(colId);
				if ( binding != null )
				{
					ColumnMetadata fdc = binding.getValue();
					TableMetadata foreignTable = fdc.getSourceTable();

					ColumnSource foreignSource = source.session.sourceRegistry.findSource(null, foreignTable.getName(), foreignTable
							.getDatabase().getName());
					// If the foreign table or its column can't be found, the local descriptor and
					// local type code are kept.
					if ( foreignSource != null )
					{
						int foreignIndex = foreignSource.findColumn(fdc.getName());
						if ( foreignIndex != -1 )
						{
							//
							// Use the foreign descriptor instead of the local
							// descriptor
							//

							descriptor = foreignSource.getColumn(foreignIndex);

							//
							// Since we use the foreign column
							// descriptor, use the foreign type code as well.
							//

							resultMetadata.typeCodes[i] = fdc.getTypeCode();
						}
					}
				}
			}

			//
			// Initialize column info
			//

			resultMetadata.columnLabels[i] = descriptor.getLabel();
			resultMetadata.columnTypes[i] = descriptor.getType();
			// A descriptor with no type fails the whole query with error 5567.
			if ( resultMetadata.columnTypes[i] == null )
			{
				throw ErrorFactory.create(5567);
			}

			//
			// Set the column flags
			//

			boolean forcedReadOnly = descriptor.isForcedReadOnly();
			// The flag is 1 only for a column that is neither read-only nor forced read-only.
			resultMetadata.updatableFlags[i] = ( !descriptor.isReadOnly() && !forcedReadOnly ) ? (byte) 1 : 0;
			resultMetadata.selectableFlags[i] = 1;
		}
	}

	/**
	 * Sends every row of the target result as one batch. The reply has one row per sub-result,
	 * holding row, code, message and state. With zero input rows the batch is still sent.
	 */
	Result writeRows(Result targetResult) throws ProtocolException
	{
		session.ensureOpen();

		//
		// Build the batch from the input rows
		//

		RowCursor nav = targetResult.getCursor();
		int count = nav.getRowCount();

		// The row count is passed up front, before the rows are added.
		Batch batch = new Batch(request.mode, request.table, request.columns, request.filter,
				request.keyColumn, count);
		for ( boolean next = nav.next(); next; next = nav.next() )
		{
			batch.addRowRaw(nav.getRow());
		}

		//
		// Perform I/O
		//

		operation.fetch(batch);

		Result output = new Result(3);
		output.rows = new RowBuffer(1);

		output.metadata = ResultMetadata.newSimpleMetadata(4);
		output.metadata.columnTypes[0] = new com.ibm.fluidquery.googlebigqueryphoenix.sql.types.NumericType(4, 10L, 0);
		output.metadata.columnInfos[0] = new ColumnInfo();
		output.metadata.columnTypes[1] = new com.ibm.fluidquery.googlebigqueryphoenix.sql.types.NumericType(4, 10L, 0);
		output.metadata.columnInfos[1] = new ColumnInfo();
		output.metadata.columnTypes[2] = new com.ibm.fluidquery.googlebigqueryphoenix.sql.types.CharacterType(12, 4000L);
		output.metadata.columnInfos[2] = new ColumnInfo();
		output.metadata.columnTypes[3] = new com.ibm.fluidquery.googlebigqueryphoenix.sql.types.CharacterType(12, 18L);
		output.metadata.columnInfos[3] = new ColumnInfo();

		// count is reused here for the number of sub-results, which can differ from the number of
		// input rows.
		count = batch.getSubResultCount();
		for ( int i = 0; i < count; i++ )
		{
			SubResult result = batch.getSubResult(i);
			output.rows.add(
					new Object[] { result.getRow(), result.getCode(), result.getMessage(), result.getState() });
		}

		return output;
	}

	/**
	 * Collects the errors recorded under the target result's cursor id. The reply has one row per
	 * error, holding request id, row, code, message and state.
	 */
	Result fetchErrors(Result targetResult) throws ProtocolException
	{
		//
		// Retrieve cursor identifier
		//

		int cursorid = targetResult.cursorId;

		//
		// Retrieve errors from channel
		//

		ArrayList errors = new ArrayList();

		// Must run before the operation is cleared below.
		operation.collect(cursorid, errors);

		//
		// Generate result set
		//

		Result output = new Result(3);
		output.rows = new RowBuffer(1);

		output.metadata = ResultMetadata.newSimpleMetadata(5);
		output.metadata.columnTypes[0] = new com.ibm.fluidquery.googlebigqueryphoenix.sql.types.NumericType(4, 10L, 0);
		output.metadata.columnInfos[0] = new ColumnInfo();
		output.metadata.columnTypes[1] = new com.ibm.fluidquery.googlebigqueryphoenix.sql.types.NumericType(4, 10L, 0);
		output.metadata.columnInfos[1] = new ColumnInfo();
		output.metadata.columnTypes[2] = new com.ibm.fluidquery.googlebigqueryphoenix.sql.types.NumericType(4, 10L, 0);
		output.metadata.columnInfos[2] = new ColumnInfo();
		output.metadata.columnTypes[3] = new com.ibm.fluidquery.googlebigqueryphoenix.sql.types.CharacterType(12, 4000L);
		output.metadata.columnInfos[3] = new ColumnInfo();
		output.metadata.columnTypes[4] = new com.ibm.fluidquery.googlebigqueryphoenix.sql.types.CharacterType(12, 18L);
		output.metadata.columnInfos[4] = new ColumnInfo();

		for ( int i = 0; i < errors.size(); i++ )
		{
			SubResult result = (SubResult) errors.get(i);
			output.rows.add(
					new Object[] { result.getRequestId(), result.getRow(), result.getCode(), result.getMessage(),
						result.getState() });
		}

		//
		// Release the operation resources
		//

		operation = null;

		// With operation now null, a later writeRows or fetchErrors call on this query fails until
		// executeQuery compiles a new operation.
		return output;
	}
}
