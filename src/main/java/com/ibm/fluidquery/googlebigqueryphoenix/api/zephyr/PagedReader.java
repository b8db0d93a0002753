/*
 * Reads the rows of a Zephyr query page by page through a PageCursor tied to the
 * PageRequestBuilder, and parses column values from each row's string cells. The constructor
 * fetches the first page. nextRow walks rows within a page, fetches another page while the last
 * one was full, and moves to the builder's next request URI when one runs out. getValue finds a
 * column's cell through the builder's index table and records the last delete-flag and timestamp
 * values, which getLastBoolean and getLastLong return.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.IntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PagedCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.QueryTask;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PageCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PageFetcher;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PagingMode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueAccess;

import java.util.logging.Level;

public class PagedReader extends PagedCursor {
	private final PageCursor pager;
	protected final PageRequestBuilder pageBuilder;
	/**
	 * Set when the current request URI has no more rows; nextRow clears it when switching to the
	 * next URI.
	 */
	private boolean noMorePages;
	private boolean lastBoolean;
	private long lastLong;
	protected ZephyrColumn[] columns;
	protected String[] currentRow;
	private AsyncLogBuilder logger = null;
	private QueryTask currentPage;
	private boolean paginate;
	/**
	 * Row cap from the query range's getColumn value, Integer.MAX_VALUE when there is no range.
	 */
	private int maxRows;
	private int pageRow;
	private int rowCount;
	private static String footprint = "$Revision$";

	public PagedReader(RequestContext context, QueryClause query, PageRequestBuilder pageBuilder) {
		super(query, context);
		this.pageBuilder = pageBuilder;
		
		// Insure that we paginate.
		paginate = true;
		
		IntPair range = query.getRange();
		maxRows = (range == null) ? Integer.MAX_VALUE : range.getColumn();
		
		int qcount = query.getColumnCount();
		columns = new ZephyrColumn[qcount];
		for (int i = 0; i < qcount; i++) {
			columns[i] = (ZephyrColumn) query.getColumn(i).getColumnSpec();
		}
		pager = new PageCursor(context, this, query, pageBuilder);

		this.currentPage = null;
		// The tracer is kept only when FINER is enabled, so a null logger means no reader logging.
		if (context.getRowTracer().isEnabledFor(Level.FINER)) {
			logger = context.getRowTracer();
		}
		if (logger != null && logger.isEnabledFor(Level.FINER)) {
			logReaderStart();
		}

		this.currentPage = (QueryTask) nextPage();

		// A first page whose getMaxCount exceeds 1 stops the cursor and turns pagination off,
		// which also turns read-ahead off.
		if (this.currentPage != null && this.currentPage.getMaxCount() > 1) {
			this.pager.stop();
			this.paginate = false;
		}
		pageRow = -1;
		rowCount = 0;
		currentRow = null;
		// Without a first page the reader starts closed; an empty first page leaves it open with
		// noMorePages set, so nextRow goes straight to the builder's next URI.
		if (this.currentPage == null) {
			this.noMorePages = true;
			closed = true;
		} else {
			noMorePages = (currentPage.getReturnedCount() == 0);
			closed = false;
		}
	}

	@Override
	protected boolean supportsReadAhead() {
		// Read-ahead needs pagination, at least one path expression and a paging mode other than
		// NONE or TOKEN.
		if (!this.paginate) {
			return false;
		}
		
		ZephyrTable metadata = (ZephyrTable) getClause().getMetadata().getInfo();
		ExpressionSpec[] plans = metadata.getPaths();
		if (plans.length == 0) {
			return false;
		}
		PagingMode mode = metadata.getPagingMetadata();
		if (mode == PagingMode.NONE || mode == PagingMode.TOKEN) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public Object getValue(int columnIndex) throws PhoenixException {
		// Null before the first row or after the end, for a field removed from the builder (index
		// -1) and for an empty cell.
		if (currentRow == null) {
			return null;
		}
		ZephyrColumn type = columns[columnIndex];
		int index = pageBuilder.getIndex(columnIndex);
		String data = (index == -1) ? null : currentRow[index];
		if (TextUtils.isEmpty(data)) {
			return null;
		}
		// A relative column is read against the base column of the same row: the base cell at the
		// builder's sort index is parsed as a Long with the base column's type, and that number
		// goes to rejectLongValue with this cell.
		if (type.isRelativeColumn()) {
			ZephyrColumn groupColumn = columns[pageBuilder.getGroupIndex()];
			String groupData = currentRow[pageBuilder.getSortIndex()];
			Long group = (Long) groupColumn.getDataType().parse((Object) groupData, (TypedColumn) groupColumn, this.context);
			return type.getDataType().rejectLongValue(data, group.longValue(), type, this.context);
		} else if (type.isDeleteFlag()) {
			Boolean limit = (Boolean) type.getDataType().parse((Object) data, (TypedColumn) type, this.context);
			lastBoolean = (Boolean.TRUE == limit) ? true : false;
			return limit;
		} else if (type.isTimestamp()) {
			Object offset = type.getDataType().parse((Object) data, (TypedColumn) type, this.context);
			// Long results are kept as is, TimestampValue results become milliseconds, and any
			// other result leaves lastLong at the 0 set by advanceWithinPage.
			if (offset instanceof Long) {
				lastLong = (Long) offset;
			} else if (offset instanceof TimestampValue) {
				lastLong = ValueAccess.toMillis((TimestampValue) offset);
			}
			return offset;
		} else {
			return type.getDataType().parse((Object) data, (TypedColumn) type, this.context);
		}
	}

	@Override
	public boolean nextRow() throws PhoenixException {
		while (true) {
			// When the current URI is used up, hasNext advances the builder and the cursor
			// restarts at 0 with the rows still allowed. The new URI's first page is then fetched,
			// and a null page sets noMorePages so the loop tries the next URI. With maxRows 50 and
			// 30 rows read the budget is 20; setLastPage gets Integer.MAX_VALUE divided by the
			// fetch size, 21474836 for 100.
			if (advanceWithinPage()) {
				rowCount++;
				return true;
			}
			if (this.pageBuilder.hasNext()) {
				pageRow = -1;
				this.noMorePages = false;
				pager.setState(0, maxRows - rowCount);
				setLastPage(Integer.MAX_VALUE / getFetchSize());
				this.currentPage = (QueryTask) nextPage();
				if (this.currentPage == null) {
					this.noMorePages = true;
				}
			} else {
				return false;
			}
		}
	}

	@Override
	protected PageFetcher createPageFetcher() throws PhoenixException {
		return pager.nextPage(!this.noMorePages);
	}

	private boolean advanceWithinPage() throws PhoenixException {
		// Cleared per row so getLastBoolean and getLastLong don't report a previous row.
		lastBoolean = false;
		lastLong = 0;
		if (this.noMorePages || rowCount >= maxRows) {
			return false;
		}
		pageRow++;
		// Past the last returned row, a page whose iterated count is below its limit was short and
		// ends the URI. A full page triggers a fetch, and a missing or empty next page ends the
		// URI too. With limit 100, 100 iterated rows fetch again and 40 stop.
		if (pageRow >= this.currentPage.getReturnedCount()) {
			if (this.currentPage.getIteratedCount() < this.currentPage.getLimit()) {
				this.noMorePages = true;
				this.currentRow = null;
				return false;
			} else {
				if (logger != null && logger.isEnabledFor(Level.FINE)) {
					logPageNext();
				}
				this.currentPage = (QueryTask) nextPage();
				if ((this.currentPage == null) || this.currentPage.getIteratedCount() == 0) {
					this.noMorePages = true;
					this.currentRow = null;
					return false;
				} else {
					pageRow = 0;
					currentRow = this.currentPage.getRow(pageRow);
					return true;
				}
			}
		}
		currentRow = this.currentPage.getRow(pageRow);
		if (logger != null && logger.isEnabledFor(Level.FINEST)) {
			logRead();
		}
		return true;
	}

	@Override
	protected boolean usesStartRow() {
		return false;
	}

	@Override
	protected boolean usesEndRow() {
		return false;
	}

	@Override
	public void close() throws PhoenixException {
		// Only marks the reader closed; the cursor is not stopped.
		closed = true;
	}

	public boolean getLastBoolean() throws PhoenixException {
		return lastBoolean;
	}

	public long getLastLong() throws PhoenixException {
		return lastLong;
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public TypedColumn getTypedColumn(int index) {
		return columns[index];
	}
	
	private void logReaderStart() {
		logger.withText("RESULT(");
		logger.withText(getColumnFactory().getDisplayName());
		logger.withChar(':');
		for (int i = 0; i < columns.length; i++) {
			logger.withChar('|');
			logger.withLong(i);
			logger.withChar('=');
			logger.withText(columns[i].getDisplayName());
			logger.withChar('(');
			logger.withText(columns[i].getNativeTypeName());
			logger.withChar(')');
		}
		logger.withChar(')');
		logger.log(Level.FINER, "reader");
	}

	private void logRead() {
		logger.withText("READ(");
		logger.withText(getColumnFactory().getDisplayName());
		logger.withChar(':');
		logger.withLong(rowCount);
		for (int i = 0; i < columns.length; i++) {
			logger.withChar('|');
			logger.withLong(i);
			logger.withChar('=');
			if (currentRow == null) {
				logger.withText("<NULL>");
			} else {
				int index = pageBuilder.getIndex(i);
				String data = (index == -1) ? null : currentRow[index];
				if (data == null) {
					logger.withText("null");
				} else {
					logger.withText(data);
				}
			}
		}
		logger.withChar(')');
		logger.log(Level.FINER, "reader");
	}

	private void logPageNext() {
		logger.newEntry();
		logger.withText("PAGENEXT(");
		logger.withText(getColumnFactory().getDisplayName());
		logger.withText(":");
		logger.withLong(pager.getPosition());
		logger.withText(")");
		logger.log(Level.FINER, "reader");
	}

	@Override
	public long getRowId() {
		// Counts rows returned so far, so the first row has id 1.
		return rowCount;
	}

	/** Every row is read with its values, so none is flagged. */
	@Override
	public boolean isFlagged() {
		return false;
	}

	/** A row is read whole from its page, so no value is left pending. */
	@Override
	public boolean hasPending() {
		return false;
	}

	@Override
	public AbstractField getFieldAt(int index) {
		return this.getTypedColumn(index);
	}
}
