package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.IntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PagedCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.QueryTask;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PageCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PageResult;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PagingMode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueAccess;

import java.util.logging.Level;

/**
 * Reads rows across pages and across the several requests built by PageRequestBuilder.
 */
public class PagedReader extends PagedCursor {
	private final PageCursor pager;
	protected final PageRequestBuilder pageBuilder;
	private boolean noMorePages;
	private boolean lastBoolean;
	private long lastLong;
	protected FieldKind[] columns;
	protected String[] currentRow;
	private AsyncLogBuilder logger = null;
	private QueryTask currentPage;
	private static String footprint = "$Revision$";

	public PagedReader(RequestContext context, QueryClause query, PageRequestBuilder pageBuilder) {
		super(query, context);
		this.pageBuilder = pageBuilder;
		
		// Insure that we paginate.
		paginate = true;
		
		IntPair range = (IntPair) query.getRange();
		// With no range the row limit is effectively unbounded.
		maxRows = (range == null) ? Integer.MAX_VALUE : range.getLimit();
		
		int qcount = query.getSelectCount();
		columns = new FieldKind[qcount];
		for (int i = 0; i < qcount; i++) {
			columns[i] = (FieldKind) query.getSelected(i).getField();
		}
		pager = new PageCursor(context, this, query, pageBuilder);

		this.currentPage = null;
		if (context.getLogger().isEnabledFor(Level.FINER)) {
			logger = context.getLogger();
		}
		if (logger != null && logger.isEnabledFor(Level.FINER) && !query.isInternal()) {
			logReaderStart();
		}

		// The first page is fetched at construction so an empty result closes the reader at once.
		this.currentPage = (QueryTask) fetchPage();

		// A first result that already spans more than one page turns the reader's own paging off.
		if (this.currentPage != null && this.currentPage.getPageCount() > 1) {
			this.pager.stop();
			this.paginate = false;
		}
		pageRow = -1;
		rowCount = 0;
		currentRow = null;
		if (this.currentPage == null) {
			this.noMorePages = true;
			closed = true;
		} else {
			noMorePages = (currentPage.getRowCount() == 0);
			closed = false;
		}
	}

	@Override
	protected boolean needsPaging() {
		if (!this.paginate) {
			return false;
		}
		
		ZephyrTable metadata = (ZephyrTable) getQuery().getTable().getDescriptor();
		ExpressionSpec[] plans = metadata.getExpressions();
		if (plans.length == 0) {
			return false;
		}
		PagingMode mode = metadata.getPagingMode();
		// Paging by token or no paging at all doesn't use offset-based fetching.
		if (mode == PagingMode.NONE || mode == PagingMode.TOKEN) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public Object getValue(int columnIndex) throws PhoenixException {
		if (currentRow == null) {
			return null;
		}
		FieldKind type = columns[columnIndex];
		// An index of -1 marks a field removed through removeField; it reads as null.
		int index = pageBuilder.getIndex(columnIndex);
		String data = (index == -1) ? null : currentRow[index];
		if (TextUtils.isEmpty(data)) {
			return null;
		}
		// Relative values are parsed against the value of the base column in the same row, which
		// must parse to a Long.
		if (type.isRelativeColumn()) {
			FieldKind groupColumn = columns[pageBuilder.getBaseColumn()];
			String groupData = currentRow[pageBuilder.getBasePosition()];
			Long group = (Long) groupColumn.getDataType().parse((Object) groupData, (TypedColumn) groupColumn, this.requestContext);
			return type.getDataType().parseRelative(data, group.longValue(), type, this.requestContext);
		} else if (type.isFlagColumn()) {
			Boolean limit = (Boolean) type.getDataType().parse((Object) data, (TypedColumn) type, this.requestContext);
			// Kept for getLastBoolean; reset before each row in advanceWithinPage.
			lastBoolean = (Boolean.TRUE == limit) ? true : false;
			return limit;
		} else if (type.isVersionColumn()) {
			Object offset = type.getDataType().parse((Object) data, (TypedColumn) type, this.requestContext);
			if (offset instanceof Long) {
				lastLong = (Long) offset;
			} else if (offset instanceof TimestampValue) {
				// Timestamps are kept as milliseconds so getLastLong can report them.
				lastLong = ValueAccess.toMillis((TimestampValue) offset);
			}
			return offset;
		} else {
			return type.getDataType().parse((Object) data, (TypedColumn) type, this.requestContext);
		}
	}

	@Override
	public boolean advance() throws PhoenixException {
		while (true) {
			if (advanceWithinPage()) {
				rowCount++;
				return true;
			}
			// The current request has run out, so the next one is fetched with the remaining row
			// budget; e.g. maxRows 100 after 40 rows leaves 60.
			if (this.pageBuilder.hasNext()) {
				pageRow = -1;
				this.noMorePages = false;
				pager.setState(0, maxRows - rowCount);
				// The page limit is set so that the number of pages times the fetch size stays
				// within int range.
				setPageLimit(Integer.MAX_VALUE / getFetchSize());
				this.currentPage = (QueryTask) fetchPage();
			} else {
				return false;
			}
		}
	}

	@Override
	protected PageResult fetchRow() throws PhoenixException {
		return pager.nextPage(getNextOffset());
	}

	private boolean advanceWithinPage() throws PhoenixException {
		lastBoolean = false;
		lastLong = 0;
		if (this.noMorePages || rowCount >= maxRows) {
			return false;
		}
		pageRow++;
		if (pageRow >= this.currentPage.getRowCount()) {
			// A short page means the server has no more rows, so nothing more is fetched.
			if (this.currentPage.getFetchedCount() < this.currentPage.getRequestedCount()) {
				this.noMorePages = true;
				this.currentRow = null;
				return false;
			} else {
				if (logger != null && logger.isEnabledFor(Level.FINE)) {
					logPageNext();
				}
				this.currentPage = (QueryTask) fetchPage();
				// An empty next page also ends this request.
				if ((this.currentPage == null) || this.currentPage.getFetchedCount() == 0) {
					this.noMorePages = true;
					this.currentRow = null;
					return false;
				} else {
					// The first row of a new page is returned right away, without the FINEST row
					// log.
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
	protected boolean canSkip() {
		return false;
	}

	@Override
	protected boolean canRewind() {
		return false;
	}

	@Override
	public void close() throws PhoenixException {
		closed = true;
	}

	@Override
	public boolean getLastBoolean() throws PhoenixException {
		return lastBoolean;
	}

	@Override
	public long getLastLong() throws PhoenixException {
		return lastLong;
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public TypedColumn getColumn(int index) {
		return columns[index];
	}
	
	private void logReaderStart() {
		logger.withText("RESULT(");
		logger.withText(getQueryMetadata().getDisplayName());
		logger.withChar(':');
		for (int i = 0; i < columns.length; i++) {
			logger.withChar('|');
			logger.withLong(i);
			logger.withChar('=');
			logger.withText(columns[i].getDisplayName());
			logger.withChar('(');
			logger.withText(columns[i].getTypeName());
			logger.withChar(')');
		}
		logger.withChar(')');
		logger.log(Level.FINER, "reader");
	}

	private void logRead() {
		logger.withText("READ(");
		logger.withText(getQueryMetadata().getDisplayName());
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
		logger.withText(getQueryMetadata().getDisplayName());
		logger.withText(":");
		logger.withLong(pager.getPosition());
		logger.withText(")");
		logger.log(Level.FINER, "reader");
	}

	@Override
	public AbstractField getColumnInfo(int index) {
		return this.getColumn(index);
	}
}
