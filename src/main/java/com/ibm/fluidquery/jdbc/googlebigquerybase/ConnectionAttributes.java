package com.ibm.fluidquery.jdbc.googlebigquerybase;

/**
 * Class containing attribute names.
 * 
 */
public class ConnectionAttributes {
	
	// keyword indicating whether an object is closed
	public static final String isClosedName = "isClosed";
	
	// keyword indicating whether an operation succeeded
	public static final String successName = "success";

	// keyword for the result of an operation
	public static final String resultName = "result";

	// keyword for the sql string
	public static final String sqlName = "sql";

	// keyword for the connection id
	public static final String connIdName = "connId";

	// keyword for the statement id
	public static final String stmtIdName = "stmtId";

	// keyword for the sql id
	public static final String sqlIdName = "sqlId";

	// keyword for the result set id
	public static final String rsIdName = "rsId";

	// keyword for the cursor position in a result set
	public static final String cursPositionName = "cursPosition";

	// keyword for the statement
	public static final String stmtName = "stmt";

	/**
	 * Private so the class holds only the attribute name constants and is never instantiated.
	 */
	private ConnectionAttributes() {
	}

}
