/*
 * Parses one SQL string, or each queued batch string in turn, into a ParseNode tree and answers
 * questions about that tree for the driver. Each constructor or nextBatch call runs initialize,
 * which parses, rewrites escapes when a connection is set, classifies the verb and counts
 * parameters; every later query reads the resulting root. Parse-time context (prefix, column,
 * value and condition nodes, the single-row and unbounded flags) is stored through package-private
 * setters. INSERT, UPDATE, SELECT and CREATE helpers lazily build argument lists and cache them
 * until the next initialize. Parameter values are written straight into the collected parameter
 * nodes, so text generated afterwards reflects them.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import com.ibm.fluidquery.googlebigqueryutil.GrowableArray;
import com.ibm.fluidquery.googlebigqueryutil.UtilStringStream;

import java.sql.SQLException;

public final class QueryStatement
{
    private static String footprint = "$Revision$";

    /**
     * Option bits tested against options; parseSql passes FLAG_FOUR, FLAG_EIGHT and FLAG_SIXTEEN
     * to the parser as the same bit values.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;

    public static final int FLAG_FOUR = 4;
    public static final int FLAG_EIGHT = 8;
    public static final int FLAG_SIXTEEN = 16;

    /**
     * Statement kinds assigned by classifyType from the generated verb; TYPE_OTHER is the fallback
     * for any verb not listed there.
     */
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_SELECT = 1;
    public static final int TYPE_CREATE = 2;
    public static final int TYPE_CALL = 3;
    public static final int TYPE_INSERT = 4;
    public static final int TYPE_UPDATE = 5;
    public static final int TYPE_DELETE = 6;

    private String sql;
    /**
     * Changed only through setUnbounded; when true, hasPlaceholderValues answers false whatever
     * the tree holds.
     */
    private boolean unbounded = false;
    private boolean singleRow = false;

    /**
     * When null, initialize skips the escape rewrite even if the text contains '{'.
     */
    EscapeTranslator connection;
    private int options;
    private boolean strictParse = false;

    private int type;

    /**
     * Parse tree root, replaced on each initialize; a statement built with the batch-only
     * constructor has none until nextBatch loads an item.
     */
    private ParseNode root;

    private GrowableArray createColumns;
    private ArgumentListScanner selectColumns;

    private boolean hasEscape = false;
    private boolean hasParameters = false;

    /**
     * isDistinct caches its answer here once distinctKnown is true; initialize clears
     * distinctKnown so new text is checked again.
     */
    private boolean distinctCached = false;
    private boolean distinctKnown = false;

    /**
     * -1 means not yet counted; getParameterCount fills it lazily and initialize resets it.
     */
    private int parameterCount = -1;

    private boolean isBatch = false;
    /**
     * Queued BatchItem entries; batchIndex is the position nextBatch loads next.
     */
    private GrowableArray batch;
    private int batchIndex = 0;
    private BaseExceptions exceptions;

    /**
     * Nodes handed in through the package-private setters: getPrefixText reads the prefix, the
     * INSERT helpers read columns and values, the UPDATE branch of getWhereValue reads the
     * condition.
     */
    private ParseNode prefixNode;
    private ParseNode columnsNode;
    private ParseNode valuesNode;
    private ParseNode conditionNode;
    /**
     * Lazily built lists whose element 0 is the collector stored by getNodeList; initialize clears
     * the column, value and assignment caches so they are rebuilt for new text.
     */
    private GrowableArray columnNames;
    private int columnCount;
    private GrowableArray valueNames;
    private int valueCount;
    private ArgumentListScanner assignments;
    private int assignmentCount;

    /**
     * Nodes collected by getParameterCount; setParameter writes into them by zero-based index.
     */
    private GrowableArray parameters;
    private String valuesText;

    /**
     * Taken from the parser's pendingList; each element is an Object[] holding a column node and
     * an optional alias node, read by getPairRows.
     */
    private GrowableArray rowPairs;

    public QueryStatement(String sql,
                          int options,
                          boolean strictParse,
                          EscapeTranslator connection,
			  BaseExceptions exceptions) throws SQLException
    {
	// Any failure other than SQLException is rewrapped so callers only see SQLException, with the
	// throwable's toString as the message.
	try {
	    this.sql = sql;
	    this.options = options;
	    this.strictParse = strictParse;
	    this.connection = connection;
	    this.exceptions = exceptions;

	    initialize();
	} catch (Throwable throwable) {
	    if (throwable instanceof SQLException)
		throw (SQLException)throwable;
	    else
		throw new SQLException(throwable.toString());
	}
    }

    public QueryStatement(String sql,
			  QueryStatement source) throws SQLException
    {
	// Copies options, parse mode, connection and exception factory from another statement but
	// parses new text.
	this.sql = sql;
	options = source.options;
	strictParse = source.strictParse;
	connection = source.connection;
	exceptions = source.exceptions;
	initialize();
    }

    public QueryStatement(QueryStatement source,
                          int options) throws SQLException
    {
	// Reparses the same text under different options; getPairRows uses this to get the parser's
	// pair list.
	this.sql = source.sql;
	this.options = options;
	strictParse = source.strictParse;
	connection = source.connection;
	exceptions = source.exceptions;
	initialize();
    }

    public QueryStatement(boolean strictParse,
                          EscapeTranslator connection,
			  BaseExceptions exceptions) throws SQLException
    {
	// Batch-only statement: nothing is parsed here, so sql and root stay null until nextBatch
	// runs.
	this.strictParse = strictParse;
	this.connection = connection;
	this.exceptions = exceptions;
	isBatch = true;
    }

    public EscapeTranslator getConnection()
    {
	return connection;
    }

    public void setConnection(EscapeTranslator connection)
    {
	this.connection = connection;
    }

    public void releaseTree() throws SQLException
    {
	IterativeTraversal traversal = new IterativeTraversal();
	traversal.setExceptions(exceptions);
	traversal.walk(root);
    }

    void initialize() throws SQLException
    {
	// Caches are reset before parsing so lookups made after a batch step never reuse answers from
	// the previous text.
	parameterCount = -1;
	valuesText = null;
	columnNames = null;
	valueNames = null;
	assignments = null;
	distinctKnown = false;
	parseSql();
	// The rewrite must run before classifyType, because classification generates the verb from the
	// rewritten tree.
	if (connection != null && hasEscape)
	    new QueryRewriter().rewrite(root, connection, exceptions);
	classifyType();
	// Counting eagerly fills the parameter node list that setParameter and getParameter rely on.
	if (hasParameters)
	    getParameterCount();
    }

    public boolean nextBatch() throws SQLException
    {
	boolean result = false;
	// Each call loads one queued item and reparses it; with two items queued, calls return true,
	// true, then false until clearBatch rewinds.
	if (batch != null && batchIndex < batch.size()) {
	    BatchItem batchItem = (BatchItem) batch.elementAt(batchIndex);
	    sql = batchItem.sql;
	    options = batchItem.options;
	    initialize();
	    ++batchIndex;
	    result = true;
	}
	return result;
    }

    public boolean isBatch()
    {
	return isBatch;
    }

    public int getBatchSize()
    {
	return batch.size();
    }

    public void addBatch(String sql, int flags)
    {
	if (batch == null) {
	    batch = new GrowableArray();
	}
	BatchItem batchItem = new BatchItem();
	batchItem.sql = sql;
	batchItem.options = flags;
	batch.addElement(batchItem);
    }

    public void clearBatch()
    {
	batch.setSize(0);
	batchIndex = 0;
    }

    public String getSql()
    {
	return sql;
    }

    public String getVerb() throws SQLException
    {
	String result = null;
	try {
	    // Passing true asks the generator for the verb text only; classifyType lowercases it and
	    // compares it with fixed keywords.
	    result =
		 new SqlGenerator().generate(root, true, exceptions);
	} catch (SQLException sqlException) {
	    throw sqlException;
	}
	return result;
    }

    public int getType()
    {
	return type;
    }

    public boolean hasSingleValueSet()
    {
	// True only with FLAG_FOUR set, a root of type 1001, and at most one child of type 1002 whose
	// first child is absent or of type 1004; zero such children also yields true.
	if ((options & QueryStatement.FLAG_FOUR) != 0) {
	    if (root.type == 1001) {
		ParseNode child = root.getFirstChild();
		int items = 0;
		while (child != null) {
		    if (child.type == 1002) {
			++items;
			if (items > 1)
			    return false;
			if ((child.getFirstChild() != null) &&
			    (child.getFirstChild().type != 1004))
			    return false;
		    }
		    child = child.getNext();
		}
		return true;
	    }
	}
	return false;
    }

    public boolean hasPlaceholderValues(boolean isCpfPresent)
    {
	// Requires FLAG_TWO or FLAG_FOUR and a root of type 1001; every inspected child of type 1002
	// needs a first child of type 1003. Without the flag argument only the first such child is
	// checked; with it a second such child means false.
	if ((options & (QueryStatement.FLAG_TWO | QueryStatement.FLAG_FOUR))
									!= 0) {
	    if (root.type == 1001) {
		ParseNode child = root.getFirstChild();
		int items = 0;
		while (child != null) {
		    if (child.type == 1002) {
			++items;
			if (items > 1 && isCpfPresent)
			    return false;
			if (child.getFirstChild() == null)
			    return false;
			if (child.getFirstChild().type != 1003)
			    return false;
			if (!isCpfPresent)
			    break;
		    }
		    child = child.getNext();
		}
		return unbounded ? false : true;
	    }
	}
	return false;
    }

    private boolean isCreateProcedure()
    {
	// Matches the chain root 1001, first child 1002, its first child 1006, and that node's first
	// child of type 8209 or 8210.
	if (root.type == 1001) {
	    ParseNode left = root.getFirstChild();
	    if (left.type == 1002) {
		ParseNode right = left.getFirstChild();
		if (right.type == 1006) {
		    ParseNode marker = right.getFirstChild();
		    if ((marker.type == 8210) ||
			(marker.type == 8209))
			return true;
		}
	    }
	}
	return false;
    }

    public String getSqlText()
    {
	try {
	    // A generation failure is reported as an empty string, not as an exception.
	    return new SqlGenerator().generate(root, false, exceptions);
	} catch (SQLException e) {
	    return "";
	}
    }

    public void writeTo(UtilStringStream out,
                        BaseConverter converter) throws SQLException
    {
	new SqlGenerator().writeTo(root, out, converter, exceptions);
    }

    public String getSelectText() throws SQLException
    {
	if (getType() == TYPE_SELECT)
	    return new SqlGenerator().generateEmpty(root, exceptions);
	return null;
    }

    void setColumnList(String list) throws SQLException
    {
	selectColumns = new ArgumentListScanner();
	selectColumns.collectArguments(root, list, exceptions);
	selectColumns = null;
    }

    void setPrefixNode(ParseNode prefixNode)
    {
	this.prefixNode = prefixNode;
    }

    void appendPrefix(ParseNode prefixNode)
    {
	this.prefixNode.addChild(prefixNode);
    }

    void setValuesNode(ParseNode valuesNode)
    {
	this.valuesNode = valuesNode;
    }

    void setColumnsNode(ParseNode columnsNode)
    {
	this.columnsNode = columnsNode;
    }

    void setConditionNode(ParseNode conditionNode)
    {
	this.conditionNode = conditionNode;
    }

    public String getPrefixText()
    {
	String result = null;
	try {
	    // Null when no prefix node was set or generation fails; otherwise the generated text with
	    // surrounding whitespace trimmed.
	    if (prefixNode != null)
		result =
		   new SqlGenerator().generate(prefixNode, false, exceptions);
	} catch (SQLException e) {
	}
	if (result != null)
	    result = result.trim();
	return result;
    }

    public String getColumnNames()
    {
    	try {
    		// Null unless this is an INSERT with a values node; "*" when the column list is empty;
    		// otherwise names are joined by commas with no spaces, such as "a,b".
    		if (type != TYPE_INSERT || valuesNode == null)
    		    return null;
		if (columnNames == null) {
		    columnNames = new GrowableArray();
		    columnCount = getNodeList(columnsNode, columnNames);
		}
		if (columnCount == 0)
		    return "*";
		// insert columns separated by commas
		String result = null;
		StringBuilder builder = new StringBuilder();
    		for (int idx = 0; idx < columnCount; ++idx) {
    		    builder.append(joinNodeValues(getNodeAt(columnNames,
                                                            idx),
                                                  null));
    		    if (idx != columnCount - 1)
    			builder.append(',');
		}
		return builder.toString();
    	} catch (SQLException e) {
    		return null;
    	}
    }

    public String getValueName(int listIndex)
    {
	try {
    		// listIndex is one-based, so 1 reads the first entry; an index beyond valueCount gives
    		// null.
    		if (type != TYPE_INSERT || valuesNode == null)
    		    return null;
		if (valueNames == null) {
		    valueNames = new GrowableArray();
		    valueCount = getNodeList(valuesNode, valueNames);
		}
		if (listIndex > valueCount)
    		    return null;
		return joinNodeValues(getNodeAt(valueNames, listIndex - 1),
                                      null);
    	} catch (SQLException e) {
    		return null;
    	}
    }

    public String getValuesText()
    {
	// Builds "(v1,v2,...)" from the trimmed value entries; values a and b give "(a,b)". The result
	// is memoized until initialize clears it.
	if (type == TYPE_INSERT) {
	    if (valuesText != null)
		return valuesText;
	    if (valuesNode != null) {
	        int end = getValueCount();
	        if (end > 0) {
		    StringBuilder builder = new StringBuilder("(");
	    	    int curr;
	    	    for (curr = 1; curr < end; ++curr) {
	    	        String name = getValueName(curr).trim();
	    	        builder.append(name + ',');
	    	    }
	    	    builder.append(getValueName(curr).trim() + ')');
                    valuesText = builder.toString(); // memoize
	    	    return valuesText;
	    	}
	    }
	}
	return null;
    }

    public String getWhereValue(int listIndex)
    {
    	try {
    		// For UPDATE, the condition node's arguments are scanned in order and the listIndex-th
    		// one containing a node of type 1018 is returned as its values up to the first "=".
    		if (type == TYPE_UPDATE) {
			if (conditionNode != null) {
			    if (assignments == null) {
				assignments = new ArgumentListScanner();
				assignmentCount =
				      assignments.countArguments(conditionNode,
                                                                 exceptions);
			    }
			}
			if (listIndex <= assignmentCount) {
			    int found = 0;
			    GrowableArray nodes = null;
			    for (int current = 0;
				 found < listIndex && current < assignmentCount;
				 ++current) {
				nodes = assignments.getNodesFor(current);
				if (hasNodeType(nodes, 1018))
				    ++found;
				if (found < listIndex)
				    nodes = null;
			    }
			    if (nodes != null)
				return joinNodeValues(nodes, "=");
			}
			return null;
    		}
		// For INSERT, finds the value entry holding the listIndex-th node of type 1018 and returns
		// the column in the same position. With values (1, x, y) where x and y hold such nodes,
		// listIndex 2 stops with idx 3, giving the third column name, or "3" when fewer than three
		// columns are listed.
		if (type != TYPE_INSERT || valuesNode == null)
		    return null;
		if (columnNames == null) {
		    columnNames = new GrowableArray();
		    columnCount = getNodeList(columnsNode, columnNames);
		}
		if (valueNames == null) {
		    valueNames = new GrowableArray();
		    valueCount = getNodeList(valuesNode, valueNames);
		}
		GrowableArray nodes = null;
		int idx = 0;
		int found = 0;
		if (listIndex <= valueCount) {
		    // advance until listIndex matching entries have been seen
		    while (found < listIndex) {
			nodes = getNodeAt(valueNames, idx++);
			if (nodes == null)
			    return null;
			if (hasNodeType(nodes, 1018))
			    ++found;
		    }
		}
		// idx stays 0 when listIndex is 0 or exceeds the value count, so no column can be matched.
		if (idx == 0)
		    return null;
		if (idx > columnCount)
		    return Integer.toString(idx);
		return joinNodeValues(getNodeAt(columnNames, idx - 1),
                                      null);
    	} catch (SQLException e) {
    		return null;
    	}
    }

    private void parseSql() throws SQLException
    {
	GrowableArray nodeList = null;
	int flags = 0;
	// Both checks are plain character searches, so a '?' or '{' inside a quoted literal also sets
	// the flag.
	hasParameters = hasParameterMarkers();
	hasEscape = hasJdbcEscapeMarker();
	if ((options & QueryStatement.FLAG_FOUR) != 0)
	    flags |= 4;
	if ((options & QueryStatement.FLAG_EIGHT) != 0)
	    flags |= 8;
	if ((options & QueryStatement.FLAG_SIXTEEN) != 0)
	    flags |= 0x10;
	// Bit 1 tells the parser to expect parameter markers.
	if (hasParameters) {
	    flags |= 1;
	    parameters = new GrowableArray();
	}
	// Bit 2 is requested only when braces appear and FLAG_FOUR or FLAG_TWO is set.
	if (hasEscape &&
	    ((options & QueryStatement.FLAG_FOUR) != 0 ||
	     (options & QueryStatement.FLAG_TWO) != 0))
	    flags |= 2;
	SqlParser parser = new SqlParser(connection, flags, strictParse);
	// The parser receives this statement as its context.
	parser.setContext(this, exceptions);
	root = parser.parse(sql, '"');
	// The parser can detect an escaped call the brace search missed, which turns on the rewrite in
	// initialize.
	if (parser.escapedCall)
	    hasEscape = true;
	rowPairs = parser.pendingList;
    }

    public boolean isDistinct()
    {
	// A failed search leaves distinctKnown false, so this returns the last cached value (false at
	// first) and retries on the next call.
	if (distinctKnown == false) {
	    try {
		UnsupportedSequenceFinder finder =
						 new UnsupportedSequenceFinder();
		distinctCached = finder.hasUnsupportedSequence(root,
                                                               exceptions);
		distinctKnown = true;
	    } catch (SQLException e) {
	    }
	}
	return distinctCached;
    }

    public int getParameterCount()
    {
	try {
	    // Collects the parameter nodes once; they stay cached until initialize resets the count.
	    if (parameterCount == -1) {
		if (hasParameters) {
		    parameters = new GrowableArray();
		    parameters = new NodeCollector().collectNodes(root,
                                                                  exceptions);
		    parameterCount = (parameters == null) ? 0 :
							    parameters.size();
		} else
		    parameterCount = 0;
	    }
	    return parameterCount;
	} catch (SQLException e) {
	    return 0;
	}
    }

    public int getValueCount()
    {
	try {
    		if (type != TYPE_INSERT || valuesNode == null)
    		    return 0;
		if (valueNames == null) {
		    valueNames = new GrowableArray();
		    valueCount = getNodeList(valuesNode, valueNames);
		}
		return valueCount;
    	} catch (SQLException e) {
    		return 0;
    	}
    }

    public int getSetItemCount()
    {
	int numSetItems = 0;
	// Counts only the root's direct children of type 1002.
	for (ParseNode child = root.getFirstChild(); child != null;
	                                     child = child.getNext()) {
	    if (child.type == 1002)
		++numSetItems;
	}
	return numSetItems;
    }

    public void setParameter(int index,
                             String value)
    {
	if (parameters != null)
	    ((ParseNode)parameters.elementAt(index)).value = value;
    }

    public String getParameter(int index)
    {
	String retValue = null;
	// Returns the value of the nearest earlier sibling of the parameter node, skipping siblings of
	// type 1020; null when none exists or nothing was counted.
	if (parameterCount > 0) {
	    ParseNode node = (ParseNode)parameters.elementAt(index);
	    ParseNode previous = node.getPrevious();
	    while (previous != null && previous.type == 1020)
		previous = previous.getPrevious();
	    if (previous != null)
		retValue = previous.value;
	}
	return retValue;
    }

    public boolean classifyType() throws SQLException
    {
	boolean isPrepare = false;
	type = TYPE_OTHER;
	// The create-procedure shape is checked first and wins over any verb; only it and the query
	// verbs report that a prepare is needed.
	if (isCreateProcedure()) {
	    isPrepare = true;
	    type = TYPE_CALL;
	} else {
	    String verb = getVerb().toLowerCase();
	    if (verb.equals("select")
	     || verb.equals("with")
	     || verb.equals("xquery")
	     || verb.equals("values")) {
		isPrepare = true;
		type = TYPE_SELECT;
	    } else if (verb.equals("create table")) {
		type = TYPE_CREATE;
	    } else if (verb.equals("insert")
		    || verb.equals("from")) {
		type = TYPE_INSERT;
	    } else if (verb.equals("update")) {
		type = TYPE_UPDATE;
	    } else if (verb.equals("delete")) {
		type = TYPE_DELETE;
	    }
	}
	return isPrepare;
    }

    public int parseCreateColumns()
    {
	// Returns -1 for non-CREATE statements and 0 when collection fails; each call replaces the
	// previous column list.
	if (getType() != TYPE_CREATE)
	    return -1;
	try {
	    createColumns = new GrowableArray();
	    return getNodeList(root, createColumns);
	} catch (SQLException e) {
	    return 0;
	}
    }

    public GrowableArray getCreateColumn(int columnIdx)
    {
	try {
	    // Null until parseCreateColumns has built the list.
	    if (createColumns == null)
		return null;
	    return getNodeList(createColumns, columnIdx);
	} catch (SQLException e) {
	    return null;
	}
    }

    public void setCreateColumn(int columnIdx,
                                String value)
    {
	try {
	    if (createColumns != null)
		setNodeValue(createColumns, columnIdx, value);
	} catch (SQLException e) {
	}
    }

    public int collectRootNodes(GrowableArray dest) throws SQLException
    {
	return getNodeList(root, dest);
    }

    public int getNodeList(ParseNode source,
                           GrowableArray dest) throws SQLException
    {
	// The counter is appended to dest, so dest must be empty for getNodeAt and the index-based
	// getNodeList, which read element 0, to find it.
	ArgumentCounter counter = new ArgumentCounter();
	dest.addElement(counter);
	return counter.countTopLevelArgs(source, exceptions);
    }

    public GrowableArray getNodeList(GrowableArray root,
                                     int index) throws SQLException
    {
	// Reads the collector that the other getNodeList stored at element 0 and returns the values
	// for one argument.
	ArgumentCollector counter = (ArgumentCollector)root.elementAt(0);
	return counter.getValuesFor(index);
    }

    public GrowableArray getNodeAt(GrowableArray root,
                                   int index) throws SQLException
    {
	return ((ArgumentCollector) root.elementAt(0)).getNodesFor(index);
    }

    public void setNodeValue(GrowableArray root,
                             int columnIdx,
                             String value) throws SQLException
    {
	ArgumentCollector collector = (ArgumentCollector)root.elementAt(0);
	// A trailing space is added to the replacement text before it is handed to replaceArgument.
	value = value + " ";
	collector.replaceArgument(columnIdx, value, exceptions);
    }

    public String getSelectListText()
    {
	StringBuilder builder = new StringBuilder();
	try {
	    // For non-SELECT statements the count is -1, the loop never runs and the result is an
	    // empty string; columns are joined with ", ".
	    int num = parseSelectColumns();
	    for (int i = 0; i < num; ++i) {
		GrowableArray nodeList = getSelectColumn(i);
		int numNodes = nodeList.size();
		for (int j = 0; j < numNodes; ++j)
		    builder.append((String)nodeList.elementAt(j));
		if (i < num - 1)
		    builder.append(", ");
	    }
	} catch (SQLException e) {
	    return null;
	}
	return builder.toString();
    }

    protected String getTableAlias()
    {
	String tableAlias = null;
	ParseNode table = null;
	// Generates the text of the first node of type 1050 in a SELECT; any exception yields null.
	if (getType() == TYPE_SELECT) {
	    NodeFinder nodeFinder = new NodeFinder();
	    try {
		table = nodeFinder.find(root,
                                        1050,
                                        exceptions);
		if (table != null)
		    tableAlias = new SqlGenerator().generate(table,
                                                             false,
                                                             exceptions);
	    } catch (Exception e) {
	    }
	}
	return tableAlias;
    }

    public int parseSelectColumns() throws SQLException
    {
	if (getType() != TYPE_SELECT)
	    return -1;
	// Each call replaces the scanner, so column indexes always refer to the latest scan.
	selectColumns = new ArgumentListScanner();
	return selectColumns.countArguments(root, exceptions);
    }

    public GrowableArray getSelectColumn(int columnIdx) throws SQLException
    {
	if (selectColumns == null)
	    if (parseSelectColumns() == -1)
		return null;
	return selectColumns.getValuesFor(columnIdx);
    }

    public void setSelectColumn(int columnIdx,
                                String value) throws SQLException
    {
	if (selectColumns == null)
	    if (parseSelectColumns() == -1)
		return;
	value = value + " ";
	selectColumns.replaceArgument(columnIdx, value, exceptions);
    }

    /**
     * Makes the row id column the first select column and NULL every other one, so the query
     * returns the keys of its rows (BaseStatement, keyset scrolling).
     */
    public void selectRowIdOnly(String rowIdName) throws SQLException
    {
	// The count is -1 for non-SELECT statements, so nothing is replaced then.
	int count = parseSelectColumns();
	for (int i = 0; i < count; ++i)
	    setSelectColumn(i, (i == 0) ? rowIdName : "NULL");
    }

    /**
     * Whether failover can run the query again and move to the row it was on: only queries, and
     * only when the connection has a reposition mode.
     */
    public boolean isRepositionable(int repositionMode)
    {
	return repositionMode != 0 && getType() == TYPE_SELECT;
    }

    public boolean containsIgnoreCase(GrowableArray list,
                                      String token)
    {
	// Elements are cast to String, so the list must hold text tokens.
	for (int idx = 0, size = list.size(); idx < size; ++idx) {
	    String other = (String)list.elementAt(idx);
	    if (token.equalsIgnoreCase(other))
		return true;
	}
	return false;
    }

    public boolean hasNodeType(GrowableArray array,
                               int type)
    {
	for (int idx = 0, size = array.size(); idx < size; ++idx)
	    if (type == ((ParseNode)array.elementAt(idx)).type)
		return true;
	return false;
    }

    public String joinNodeValues(GrowableArray array,
                                 String terminator)
    {
	StringBuilder builder = new StringBuilder();
	// Concatenates non-null node values, stopping before the first value equal to terminator;
	// nodes "a", "=", "1" with terminator "=" give "a".
	for (int idx = 0, size = array.size(); idx < size; ++idx) {
	    String value = ((ParseNode)array.elementAt(idx)).value;
	    if (value != null) {
		if (terminator != null && terminator.equals(value))
		    break;
		builder.append(value);
	    }
	}
	return builder.toString();
    }

    public String buildSql(boolean usePairs,
                           BaseConnection connection) throws SQLException
    {
	String sqlResult = null;

	if (getType() == TYPE_SELECT)
	{
	    // Joins the collected FROM items. Items normally alternate name and separator, but an
	    // even-position item starting with '.' or ':' flips the check to even positions from then
	    // on.
	    FromClauseCollector scanner = new FromClauseCollector();
	    scanner.traverse(root, exceptions);
	    int size = scanner.getFromItemCount();

	    boolean spaceNext = true;

	    if (size > 0)
	    {
		sqlResult = "";
		boolean addItem = true;

		boolean inLeft = false; // inside a parenthesized part

		for (int i = 0; i < size; ++i)
		{
		    String table = scanner.getFromItem(i);
		    char ch = table.charAt(0);
		    if (i % 2 == 0 && (ch == '.' || ch == ':')) {
			spaceNext = false;
		    }
		    // A checked item that does not start with '.' or ':' either gets a leading space when
		    // usePairs is true or stops all further appending when it is false.
		    if (i % 2 == (spaceNext ? 1 : 0)) {
			if (ch != '.' && ch != ':')
			    if (usePairs) {
				sqlResult += " ";
			    } else {
				addItem = false; // stop adding further items
			    }
		    }
		    // Parentheses after the first item are tracked so a ',' inside them does not cancel
		    // the result.
		    if (i > 0 && ch == '(') {
			inLeft = true;
		    } else if (ch == ')') {
			inLeft = false;
		    }
		    if (!inLeft) {
			// A top-level comma item makes the whole result null.
			if (ch == ',') {
			    sqlResult = null; // comma join not supported
			    break;
			}
		    }
		    if (addItem) {
			// A space is inserted only between two items that would otherwise touch; items
			// "schema", ".", "tbl" join to "schema.tbl", while "t", "x" with usePairs give "t x".
			if (sqlResult.length() > 0 &&
			    ".: (,".indexOf(sqlResult.charAt(sqlResult.length() - 1)) < 0 &&
			    ".: ),".indexOf(ch) < 0) {
			    sqlResult += " "; // separate with a space
			}
			sqlResult += table;
		    }
		}
	    }
	}

	// With result-set metadata option 1 the text is passed through case normalization.
	if (connection.resultSetMetaDataOptions == 1) {
	    return QualifiedName.normalizeCase(sqlResult, connection);
	} else {
	    return sqlResult;
	}
    }

    public String getSqlFor(BaseConnection connection) throws SQLException
    {
	// With usePairs false, appending stops at the first checked item that does not start with '.'
	// or ':'.
	return buildSql(false, connection);
    }

    protected boolean hasNode(int nodeType)
    {
	boolean result = false;
	// Only SELECT trees are searched; search failures count as not found.
	if (getType() == TYPE_SELECT) {
	    NodeFinder nodeFinder = new NodeFinder();
	    try {
		ParseNode node = nodeFinder.find(root,
                                                 nodeType,
                                                 exceptions);
		if (node != null)
		    result = true;
	    } catch (SQLException e) {
	    }
	}
	return result;
    }

    public boolean isSingleRow()
    {
	return singleRow;
    }

    void setSingleRow(boolean singleRow)
    {
	this.singleRow = singleRow;
    }

    public boolean isUnbounded()
    {
	return unbounded;
    }

    void setUnbounded(boolean unbounded)
    {
	this.unbounded = unbounded;
    }

    public boolean hasOffsetClause()
    {
	return hasNode(1010);
    }

    public boolean hasWhereClause()
    {
	boolean result = false;
	switch (getType()) {
	case TYPE_SELECT:
	case TYPE_UPDATE:
	case TYPE_DELETE: {
	    NodeFinder nodeFinder = new NodeFinder();
	    try {
		// For these kinds the clause counts only when a node of type 1009 exists and has a child.
		ParseNode node = nodeFinder.find(root,
                                                 1009,
                                                 exceptions);
		if (node != null && node.firstChild != null)
		    result = true;
	    } catch (SQLException e) {
	    }
	    break;
	} case TYPE_INSERT: {
	    // INSERT and unclassified statements fall back to a case-insensitive text search, which
	    // also matches "where" inside identifiers or literals.
	    result = sql.toLowerCase().indexOf("where") == -1 ? false : true;
	    break;
	} case TYPE_CREATE:
	  case TYPE_CALL: {
	    result = false;
	    break;
	} case TYPE_OTHER: {
	    result = sql.toLowerCase().indexOf("where") == -1 ? false : true;
	    break;
	} default:
	    break;
	}
	return result;
    }

    public boolean hasJoinClause()
    {
	return hasNode(1013);
    }

    public boolean hasGroupClause()
    {
	return hasNode(1011);
    }

    public boolean hasOrderClause()
    {
	return hasNode(1012);
    }

    public boolean containsAnyToken(String[] tokens) throws SQLException
    {
	if (tokens == null)
	    return false;
	// For non-SELECT statements num is -1 and the result is false. The "?" check runs inside the
	// token loop, so an empty token array never matches a column.
	int num = parseSelectColumns();
	for (int i = 0; i < num; ++i) {
	    GrowableArray quotes = getSelectColumn(i);
	    for (int j = 0; j < tokens.length; ++j)
		if (containsIgnoreCase(quotes, tokens[j]) ||
		    containsIgnoreCase(quotes, "?"))
		    return true;
	}
	return false;
    }

    public boolean startsWithDistinct() throws SQLException
    {
	int num = parseSelectColumns();
	if (num > 0) {
	    // Only the tokens of the first select column are checked, case-insensitively.
	    if (containsIgnoreCase(getSelectColumn(0), "DISTINCT"))
		return true;
	}
	return false;
    }

    private boolean hasParameterMarkers()
    {
	if (sql.indexOf('?') == -1)
	    return false;
	return true;
    }

    private boolean hasJdbcEscapeMarker()
    {
	if (sql.indexOf('{') == -1)
	    return false;
	return true;
    }

    public GrowableArray getClauses()
    {
	PredicateExtractor extractor = new PredicateExtractor();
	return extractor.extractPredicates(root, exceptions);
    }

    public GrowableArray getPairRows()
    {
	try {
	    if (getType() != TYPE_SELECT)
		return null;
	    // When the first parse produced no pair list, the same text is reparsed under FLAG_FOUR
	    // and FLAG_SIXTEEN and that list is cached here; this statement's own options stay
	    // unchanged.
	    if (rowPairs == null)
		rowPairs = new QueryStatement(this,
					      QueryStatement.FLAG_FOUR |
					      QueryStatement.FLAG_SIXTEEN).
						   rowPairs;
	    if (rowPairs == null || rowPairs.size() <= 0)
		return null;
	    GrowableArray result = new GrowableArray();
	    for (int idx = 0, size = rowPairs.size(); idx < size; ++idx) {
		QualifiedName field = null;
		field = new QualifiedName();
		ParseNode column =
			  (ParseNode)((Object [])rowPairs.elementAt(idx))[0];
		// Each child value of the column node becomes one name part, in order; the alias node,
		// when present, supplies the alias.
		for (ParseNode child = column.firstChild;
		     child != null;
		     child = child.next) {
		    field.addPart(child.value);
		}
		ParseNode alias =
			  (ParseNode)((Object [])rowPairs.elementAt(idx))[1];
		if (alias != null)
		    field.setAlias(alias.value);
		result.add(field);
	    }
	    return result;
	} catch (SQLException e) {
	}
	return null;
    }

    public TableNameParts [] getFieldInfos()
    {
	try {
	    if (getType() != TYPE_SELECT)
		return null;
	    // Builds one TableNameParts per select column from its token list; non-SELECT statements
	    // and empty or failing scans give null.
	    int count = parseSelectColumns();
	    if (count <= 0)
		return null;
	    TableNameParts[] fields = new TableNameParts[count];
	    for (int idx = 0; idx < count; ++idx) {
		GrowableArray tokens = getSelectColumn(idx);
		fields[idx] = new TableNameParts(tokens);
	    }
	    return fields;
	} catch (SQLException e) {
	}
	return null;
    }

    public boolean isDataStatement()
    {
	boolean result = false;
	// Every kind except TYPE_CREATE and TYPE_OTHER counts as a data statement.
	switch (type)
	{
	  case TYPE_CALL:
	  case TYPE_SELECT:
	  case TYPE_INSERT:
	  case TYPE_UPDATE:
	  case TYPE_DELETE:
	    result = true;
	    break;
	};
	return result;
    }

    /**
     * One queued batch entry: the text and the options that nextBatch installs before reparsing.
     */
    class BatchItem
    {
	String sql;
	int options;
    }
}
