package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.AssertUtil;
import com.ibm.fluidquery.googlebigqueryutil.ConversionException;
import com.ibm.fluidquery.googlebigqueryutil.PropertiesResource;
import com.ibm.fluidquery.googlebigqueryutil.logging.JitLog;
import com.ibm.fluidquery.googlebigqueryutil.logging.JitLogApi;

import java.io.IOException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransactionRollbackException;
import java.util.logging.Level;

/**
 * Builds SQLExceptions from message codes, picks the JDBC subclass from the SQL State, and maps
 * internal driver exceptions to SQL States.
 */
public class BaseExceptions 
{
	private static final String footprint = "$Revision$";
	
	/** Standard SQLStates */
	public static final String GENERAL_SQL_STATE = "HY000";
	public static final String CONNECTION_SQL_STATE = "08001";
	
	/** NTLM status codes */
	final public static int NTLM_INSUFFICIENT_MEMORY = 0x80090300;
	final public static int NTLM_INTERNAL_ERROR = 0x80090304;
	final public static int NTLM_LOGON_DENIED = 0x8009030C;
	final public static int NTLM_INVALID_HANDLE = 0x80090301;
	final public static int NTLM_INVALID_TOKEN = 0x80090308;
	final public static int NTLM_NO_AUTHORITY = 0x80090311;
	final public static int NTLM_NO_CREDENTIALS = 0x8009030E;
	final public static int NTLM_UNKNOWN_TARGET = 0x80090303;
	final public static int NTLM_UNSUPPORTED_ATTRIBUTE = 0x80090302;
	final public static int NTLM_MUTUAL_AUTH_FAILED = 0x80090322;
	
	public static final int NO_VENDOR_CODE = -1;
	
	/** Presently in effect messages for translation */
	protected BaseMessages messages;

	/** Whether to create BaseSQLException instances */
	protected boolean wrapExceptions;
	
	/** value to control exception chaining */
	public static final int CHAIN_APPEND = 0;
	public static final int CHAIN_PREPEND= 1;
	
	/** Whether vendor codes are returned in exceptions */
	private boolean returnVendorCode = false;
	private BaseConnection connection;	

	/** cached message of an I/O error ConversionException */
	private static String ioErrorMessage = null;        

    /** reused builder for tagged messages */
    private StringBuilder messageBuilder;

    // Constructors
	/**
	   Constructor
	*/
	public BaseExceptions()
	{
		
	}
	
	/**
	   Constructor
	*/
	public BaseExceptions(String driverName) throws SQLException
	{
		this.init(driverName);
	}
	
	/**
	   Constructor
	*/
	public BaseExceptions(BaseMessages msgs, boolean returnVendorCode) throws SQLException
	{
		try
		{
			this.reinit(msgs, returnVendorCode);
		}
		catch (SQLException e)
		{
			throw e;
		}
	}
	
	/**
	 Initialize data  
	 
	 @param driverName - driver name
	 
	 @throws SQLException if an error occurs
	*/
	public void init(String driverName) throws SQLException
	{
		wrapExceptions = false;
		this.connection = null;
		messages = new BaseMessages (driverName);
		returnVendorCode = this.loadVendorCodeSetting(driverName);
	}
	
	public void reinit(BaseMessages msgs, boolean returnVendorCode) throws SQLException
	{
		wrapExceptions = false;
		connection = null;
		messages = msgs;
		this.returnVendorCode = returnVendorCode;
	}
	
	/**
	 Returns the messages object used by the driver.
	 
	 @return driver messages object.
	*/
	final public BaseMessages getMessages()
	{
		return messages;
	}


    public final boolean isReturnVendorCode() {
        return returnVendorCode;
    }

    public final void setConnection(BaseConnection newConn) {
        connection = newConn;
    }
	
	/**
	Build an exception with a vendor code and chain it with pChain.
	@param pChain             The principal chain of exceptions: may be
	                          null.
	@param pType              CHAIN_APPEND or CHAIN_PREPEND.
	@param pcode              Index into the message resources.
	@param pArgs              Message arguments, or null.
	@param sqlState           The SQL State of the new exception.
	@param vendorCode         The vendor specific error code.
	**/
	public SQLException buildExceptionWithState( SQLException pChain, int pType, 
	int pcode, String[] pArgs, String sqlState, int vendorCode)
	{
		SQLException e;
		// Message formatting flag is true here, unlike the state-only builders; the explicit
		// vendor code is always returned.
		e = this.createExceptionWithStateAndCode(pcode, messages.getMessage(pcode,pArgs,true), sqlState, vendorCode);
		return this.chainException(pChain, e, pType);
	}

	/**
	Build an exception and chain it with pChain.
	@param pChain             The principal chain of exceptions: may be
							  null.
	@param pType              CHAIN_APPEND or CHAIN_PREPEND.
	@param pcode              Index into the message resources.
	@param pArgs              Message arguments, or null.
	@param sqlState           The SQL State of the new exception.
	**/
	public SQLException buildExceptionWithArgs( SQLException pChain, int pType, 
	int pcode, String[] pArgs, String sqlState)
	{
		SQLException e;
		e = this.createExceptionWithStateOnly(pcode, messages.getMessage(pcode,pArgs,false), sqlState);
		return this.chainException(pChain, e, pType);
	}

	/**
	Build an exception and chain it with pChain.
	@param pChain             The principal chain of exceptions: may be
							  null.
	@param pType              CHAIN_APPEND or CHAIN_PREPEND.
	@param pcode              Index into the message resources.
	@param sqlState           The SQL State of the new exception.
	**/
	public SQLException buildExceptionWithText( SQLException pChain, int pType, 
	int pcode, String sqlState)
	{
		SQLException e;
		e = this.createExceptionWithStateOnly(pcode, messages.getMessage(pcode,null,false), sqlState);
		return this.chainException(pChain, e, pType);
	}


	/**
	Build an exception with the general SQL State and chain it with pChain.
	@param pChain             The principal chain of exceptions: may be
							  null.
	@param pType              CHAIN_APPEND or CHAIN_PREPEND.
	@param pcode              Index into the message resources.
	@param pArgs              Message arguments, or null.
	**/
	public SQLException buildExceptionWithArgsOnly( SQLException pChain, int pType, 
	int pcode, String[] pArgs)
	{
		SQLException e;
		e = this.createExceptionWithStateOnly(pcode, messages.getMessage(pcode,pArgs,false), GENERAL_SQL_STATE);
		return this.chainException(pChain, e, pType);
	}

	/**
	Build an exception with the general SQL State and chain it with pChain.
	@param pChain             The principal chain of exceptions: may be
							  null.
	@param pType              CHAIN_APPEND or CHAIN_PREPEND.
	@param pcode              Index into the message resources.
	**/
	public SQLException buildExceptionWithCode( SQLException pChain, int pType, 
	int pcode)
	{
		SQLException e;
		e = this.createExceptionWithStateOnly(pcode, messages.getMessage(pcode,null,false), GENERAL_SQL_STATE);
		return this.chainException(pChain, e, pType);
	}

	/**
	Chain a new exception with pChain using CHAIN_APPEND.
	@param pChain             The principal chain of exceptions: may be
							  null.
	@param pcode              Index into the message resources.
	@param pArgs              Message arguments, or null.
	@param sqlState           The SQL State of the new exception.
	@param vendorCode         The vendor specific error code.
	**/
	public SQLException chainExceptionWithState( SQLException pChain, int pcode, String[] pArgs,
									 String sqlState, int vendorCode )
	{
		return buildExceptionWithState(pChain, CHAIN_APPEND, pcode, pArgs, sqlState, vendorCode);
	}


	/**
	Chain a new exception with pChain using CHAIN_APPEND.
	@param pChain             The principal chain of exceptions: may be
							  null.
	@param pcode              Index into the message resources.
	@param pArgs              Message arguments, or null.
	@param sqlState           The SQL State of the new exception.
	**/
	public SQLException chainExceptionWithArgs( SQLException pChain, int pcode, String[] pArgs,
									 String sqlState)
	{
		return buildExceptionWithArgs(pChain, CHAIN_APPEND, pcode, pArgs, sqlState);
	}


	/**
	Chain a new exception with pChain using CHAIN_APPEND.
	@param pChain             The principal chain of exceptions: may be
							  null.
	@param pcode              Index into the message resources.
	@param sqlState           The SQL State of the new exception.
	**/
	public SQLException chainExceptionWithText( SQLException pChain, int pcode, String sqlState)
	{
		return buildExceptionWithText(pChain, CHAIN_APPEND, pcode, sqlState);
	}

	/**
	Chain a new exception with pChain using CHAIN_APPEND.
	@param pChain             The principal chain of exceptions: may be
							  null.
	@param pcode              Index into the message resources.
	@param pArgs              Message arguments, or null.
	**/
	public SQLException chainExceptionWithArgsOnly( SQLException pChain, int pcode, String[] pArgs)
	{
		return buildExceptionWithArgsOnly(pChain, CHAIN_APPEND, pcode, pArgs);
	}

	/**
	Chain a new exception with pChain using CHAIN_APPEND.
	@param pChain             The principal chain of exceptions: may be
							  null.
	@param pcode              Index into the message resources.
	**/
	public SQLException chainExceptionWithCode( SQLException pChain, int pcode)
	{
		return buildExceptionWithCode(pChain, CHAIN_APPEND, pcode);
	}

	/**
	   Create an exception with a vendor code.
	   
	@param pcode              Index into the message resources.
	@param pArgs              Message arguments, or null.
	@param sqlState           The SQL State of the new exception.
	@param vendorCode         The vendor specific error code.
	**/
	public SQLException createExceptionWithState( int pcode,
														String[] pArgs, String sqlState, int vendorCode )
	{
		SQLException e;
		e = this.createExceptionWithStateAndCode(pcode, messages.getMessage(pcode,pArgs,true), sqlState, vendorCode);
		return e;
	}

	/**
	   Create an exception with a vendor code and an optional cause.
	   
	@param pcode              Index into the message resources.
	@param pArgs              Message arguments, or null.
	@param sqlState           The SQL State of the new exception.
	@param vendorCode         The vendor specific error code.
	@param cause              The cause, or null.
	**/
	public SQLException createExceptionWithCause( int pcode, String[] pArgs,
														String sqlState, int vendorCode, Exception cause )
	{
		SQLException e;
		e = this.createExceptionWithStateAndCode(pcode, messages.getMessage(pcode,pArgs,true), sqlState, vendorCode);
                if (cause != null) e.initCause(cause);
		return e;
	}

	/**
	 Create an exception with a tag within the message.
	 
	 @param pcode              Index into the message resources.
	 @param pArgs              Message arguments, or null.
	 @param sqlState           The SQL State of the new exception.
	 @param tag				 A String tag to be placed in the message.
	**/
	public SQLException createExceptionWithTag( int pcode,
													String[] pArgs, String sqlState, String tag )
	{
	    String msg = messages.getMessage(pcode,pArgs,false);
	    // Insert the tag after the second ']' (or the first, if there is only one).
	    int index = msg.indexOf(']');
	    
	    if (-1 != index)
	    {
	    	int index2 = msg.indexOf(']',index+1);
	    	
	    	if (-1 != index2) index = index2;
	    }
	    
	    index++; // Position just after the bracket.
	    
	    String firstPart = msg.substring(0,index);
	    String secondPart = msg.substring(index,msg.length());
	    
	    // Reuse the same StringBuilder each time.
	    if (null == messageBuilder)
	        {
	            messageBuilder = new StringBuilder();
	        }
	    else
	        {
	            messageBuilder.setLength(0);
	        }
	    String autoCommitMessage = messageBuilder.append(firstPart).append('[').append(tag).append(']').append(secondPart).toString();
	    SQLException e = this.createExceptionWithStateOnly(pcode,autoCommitMessage, sqlState);
	    
	    return e;
	}

	/**
	   Create an exception for a named message.
	   
	@param pName              The message name.
	@param sqlState           The SQL State of the new exception.
	@param vendorCode         The vendor specific error code.
	@param pArg               The message argument.
	**/
	public SQLException createExceptionForName( String pName, String sqlState, int vendorCode, String pArg )
	{
		SQLException e;
		
		// Uses message code 6001 for every named message.
		e = this.createExceptionWithStateAndCode(6001, messages.buildMessage(pName,pArg), sqlState, vendorCode);
		return e;
	}

	/**
	Create an exception or warning 
	@param pcode              Index into the message resources.
	@param pArgs              Message arguments, or null.
	@param sqlState           The SQL State of the new exception.
	**/
	public SQLException createExceptionWithArgs( int pcode, String[] pArgs,
	String sqlState)
	{
		SQLException e;
		e = this.createExceptionWithStateOnly(pcode, messages.getMessage(pcode,pArgs,false), sqlState);
		return e;
	}

	/**
	Create an exception or warning 
	@param pcode              Index into the message resources.
	@param sqlState           The SQL State of the new exception.
	**/
	public SQLException createExceptionWithText( int pcode,
	String sqlState)
	{
		SQLException e;
		e = this.createExceptionWithStateOnly(pcode, messages.getMessage(pcode,null,false), sqlState);
		return e;
	}

	/**
	Create an exception or warning with the general SQL State.
	@param pcode              Index into the message resources.
	@param pArgs              Message arguments, or null.
	**/
	public SQLException createExceptionWithArgsOnly( int pcode, String[] pArgs)
	{
		SQLException e;
		e = this.createExceptionWithStateOnly(pcode, messages.getMessage(pcode,pArgs,false), GENERAL_SQL_STATE);
		return e;
	}

	/**
	   Create an exception or warning with the general SQL State.

	@param pcode              Index into the message resources.
	**/
	public SQLException createException( int pcode)
	{
	    SQLException e;
	    e = this.createExceptionWithStateOnly(pcode, messages.getMessage(pcode,null,false), GENERAL_SQL_STATE);
	    return e;
	}

	/**
	Map exceptions caught in the driver into an SQL exception.
	@param    pe      Driver exception object.
	@return            SQL exception object to be thrown.

	**/

	public SQLException mapException(Exception pe)
	{

		SQLException sqe;
		int driverCode = NO_VENDOR_CODE;
		// Vendor code stays NO_VENDOR_CODE unless pe is a ConversionException carrying a reason.
		boolean isTransient = false, isConversionException = false;

		if (pe instanceof ConversionException)
		{	
			isConversionException = true;
			driverCode = ((ConversionException) pe).getReason();	
			isTransient = ((ConversionException) pe).isTransient();
		}

		if (pe instanceof IOException)
		{
			// Cache the I/O error message, since it is compared for each failure.
			if (ioErrorMessage == null) ioErrorMessage = new ConversionException(1046, "").getMessage();
			String message = pe.getMessage();
			if (message != null) isTransient = message.equals(ioErrorMessage);
		}

		if (driverCode == 1018) {
			sqe = mapExceptionWithState(pe, "08S01");
		}
		else if (driverCode == 1069) {
			// Reason 1069 yields an 08S01 head with an HYT00 timeout exception chained behind it.
			SQLException sse = createExceptionWithText(6192, "HYT00");
			sqe = createExceptionWithText(6191, "08S01");
			sqe.setNextException(sse);
		}
		else if (driverCode == 1001) {
			sqe = mapExceptionWithState(pe, "08006");
		}
		else {
			// Reason 1029 returns a wrapped exception directly, bypassing logging and the
			// connection-state handling in createSQLException.
			if (driverCode == 1029) {
				return new BaseSQLException("SOCKETTIMEOUT", "HYT00", driverCode);
			}
			if (isTransient) {
				sqe = mapExceptionWithState(pe, "08S01");
			}
			else if (isConversionException && returnVendorCode) {
				sqe = createExceptionWithStateAndCode(NO_VENDOR_CODE, messages.formatMessage(pe.getMessage(),null,false), GENERAL_SQL_STATE, 
				((ConversionException) pe).getReason());
			}
			else if (driverCode == 1070) {   // NTLM error
				int ntlmMessageCode = 0;
				String sqlstate;
				String ntlmMessage;
			
				try {
					// The NTLM status is carried as the decimal message text; unparsable text
					// stays 0 and falls to the default branch.
					ntlmMessageCode = Integer.parseInt(pe.getMessage());
				}
				catch(java.lang.NumberFormatException e) { }

				switch(ntlmMessageCode) {
					case NTLM_INSUFFICIENT_MEMORY:
						sqlstate = "HY001";
						ntlmMessage = "NTLM authentication failed due to insufficient memory";
						break;
					case NTLM_INTERNAL_ERROR:
						sqlstate = GENERAL_SQL_STATE;
						ntlmMessage = "NTLM authentication failed due to unknown internal error.";
						break;
					case NTLM_LOGON_DENIED:
						sqlstate = "28000";
						ntlmMessage = "NTLM authentication logon denied.";
						break;
					case NTLM_INVALID_HANDLE:
						sqlstate = GENERAL_SQL_STATE;
						ntlmMessage = "NTLM authentication failed due to an invalid handle.";
						break;
					case NTLM_INVALID_TOKEN:
						sqlstate = GENERAL_SQL_STATE;
						ntlmMessage = "NTLM authentication failed due to an invalid or corrupt token.";
						break;
					case NTLM_NO_AUTHORITY:
						sqlstate = CONNECTION_SQL_STATE;
						ntlmMessage = "No authority could be contacted for NTLM authentication.";
						break;
					case NTLM_NO_CREDENTIALS:
						sqlstate = CONNECTION_SQL_STATE;
						ntlmMessage = "No credentials available for NTLM authentication.";
						break;
					case NTLM_UNKNOWN_TARGET:
						sqlstate = CONNECTION_SQL_STATE;
						ntlmMessage = "NTLM authentication failed due to unknown target.";
						break;
					case NTLM_UNSUPPORTED_ATTRIBUTE:
						sqlstate = GENERAL_SQL_STATE;
						ntlmMessage = "Unsupported NTLM authentication attribute.";
						break;
					case NTLM_MUTUAL_AUTH_FAILED:
						sqlstate = CONNECTION_SQL_STATE;
						ntlmMessage = "NTLM mutual authentication failed.";
						break;
					default:
						sqlstate = GENERAL_SQL_STATE;
						ntlmMessage = "Unknown error code:" + pe.getMessage();
				}
				sqe = createExceptionNoVendorCode(1070, messages.formatMessage(ntlmMessage,null,false), sqlstate);			
			}
			else {
				sqe = createExceptionNoVendorCode(NO_VENDOR_CODE, messages.formatMessage(pe.getMessage(),null,false), GENERAL_SQL_STATE);
			}
		}
			
		return sqe;
	}

	/**
	 * Same rules as mapException but with the caller's SQL State; transient failures still use
	 * 08S01.
	 */
	public SQLException mapExceptionWithState(Exception pe, String sqlState) {
		SQLException sqe;
		boolean isTransient = false, isConversionException = false;
		int driverCode = NO_VENDOR_CODE;

		if (pe instanceof ConversionException) {
			isConversionException = true;
			driverCode = ((ConversionException) pe).getReason();	
			isTransient = ((ConversionException) pe).isTransient();
		}

		// A socket timeout is reported as a BaseSQLException.
		if (driverCode == 1029) {
			return new BaseSQLException("SOCKETTIMEOUT");
		}
		else if (isTransient) {
			sqe = createExceptionNoVendorCode(NO_VENDOR_CODE, messages.formatMessage(pe.getMessage(), null, false), "08S01");
		}
		else if (isConversionException && returnVendorCode) {
			sqe = createExceptionWithStateAndCode(NO_VENDOR_CODE, messages.formatMessage(pe.getMessage(), null, false), sqlState, 
				((ConversionException) pe).getReason());

		}
		else {
			sqe = createExceptionNoVendorCode(NO_VENDOR_CODE, messages.formatMessage(pe.getMessage(), null, false), sqlState);
		}

		return sqe;
	}

	public SQLException mapExceptionWithStateAndCode(Exception pe, String sqlState, int vendorCode) {
		boolean isConversionException = false;
		int driverCode = NO_VENDOR_CODE;
	
		if (pe instanceof ConversionException) {
			isConversionException = true;
			driverCode = ((ConversionException) pe).getReason();
		}

		// A socket timeout is reported as a BaseSQLException.
		if (driverCode == 1029) {
			return new BaseSQLException("SOCKETTIMEOUT");
		}
	
		return createExceptionWithStateAndCode(
				NO_VENDOR_CODE,
				messages.formatMessage(pe.getMessage(), null, false),
				sqlState, vendorCode);
    }

	public void setWrapExceptions( boolean wrapExceptions )
	{
		this.wrapExceptions = wrapExceptions;
	}

	public boolean isWrapExceptions()
	{
		return wrapExceptions;
	}

	/**
	 * Chain a new exception with an existing chain. If first is null, the new exception is returned.
	 * With CHAIN_APPEND the new exception becomes the head and first follows it; otherwise the new
	 * exception is added to the chain of first, which stays the head.
	 * 
	 * @param first The existing chain: may be null.
	 * @param chain The new exception: may not be null.
	 * @param pType Chain mode: either CHAIN_APPEND or CHAIN_PREPEND.
	 * @return The head of the chain.
	 */
	private SQLException chainException(SQLException first, SQLException chain, int pType) {
		
		// With CHAIN_APPEND the new exception becomes the head and first follows it; with
		// CHAIN_PREPEND first stays the head.
		SQLException head = chain;
		if (first != null)
		{
			if (pType == CHAIN_APPEND) 
			{
				chain.setNextException(first);
				head = chain;
			}
			else
			{
				AssertUtil.check("Bad chain value specified", pType == CHAIN_PREPEND);
				first.setNextException(chain);
				head = first;
			}
		}
		return head;
	}

	/**
	   Create an exception and log it when the connection's logger is enabled for CONFIG.
	   
	@param    pcode 
	@param    message
	@param    sqlState
	@param    vendorCode
	@param    returnVendorCode
	**/
	private SQLException createLoggedException( int pcode,
	String message, String sqlState, int vendorCode, boolean returnVendorCode ) {
	    AbstractConnectionImpl ip = (null != connection ? connection.implConnection : null);
	    JitLogApi logger = (null != ip ? ip.getLogger() : null);
	    SQLException e;

	    // The exception is created the same way in both branches; only logging differs.
	    if (null != logger && logger.isLoggable(Level.CONFIG)) {
	        e = createSQLException(pcode, message, sqlState, vendorCode, returnVendorCode);
	        logException(connection.implConnection, e, vendorCode);
	    }
	    // If logging does not exist pass the exception through
	    else {
	        e = createSQLException(pcode, message, sqlState, vendorCode, returnVendorCode);
	    }
	    return e;
	}
	
	/**
	   Create the SQLException subclass matching the message code and SQL State.
	   
	@param    pcode 
	@param    message
	@param    sqlState
	@param    vendorCode - only used if returnVendorCode is true.
	@param    returnVendorCode
	**/
	protected SQLException createSQLException( int pcode,
	String message, String sqlState, int vendorCode, boolean returnVendorCode )
	{	
		// Handle the setting of connection attributes if required.
		if (connection != null)
		{
		    // Any 08 connection state resets the isolation level to 1 and closes the connection
		    // when the level was different; close failures are ignored.
		    if (sqlState.startsWith("08"))
		    {
		        AbstractConnectionImpl ip = connection.implConnection;
			// If this was a connection exception then set the connection state.
		    	if (ip != null)
		    	{
		    	    boolean isolationChanged = (ip.isolationLevel != 1);
		    	    ip.setIsolationLevel(1);
		    	    if (isolationChanged)
                    {
			    try
			    {
                                ip.close();
			    }
			    catch(Exception e)
			    {
			    }
                    }
			}	
		}
		} 

		// When wrapping, the vendor code is kept only if vendor codes are returned; wrapping skips
		// the subclass mapping below.
		if( returnVendorCode) 
		{
			if( wrapExceptions )
				return new BaseSQLException(message, sqlState, vendorCode);
		}
		else if( wrapExceptions ) 
		{
			return new BaseSQLException(message, sqlState);
		}
		
		// Message-code checks come before SQL State prefixes, so these codes map to their subclass
		// whatever the state.
		if( pcode == 6003 || pcode == 6189 || pcode == 6109 ) {
			if( returnVendorCode )
				return new SQLFeatureNotSupportedException(message, sqlState, vendorCode);
			else
				return new SQLFeatureNotSupportedException(message, sqlState);
		}
		else if( pcode == 6085 ) {
			if( returnVendorCode )
				return new SQLTimeoutException(message, sqlState, vendorCode);
			else
				return new SQLTimeoutException(message, sqlState);
		}
                /* Map SQLException to subclasses corresponding to SQL State. */
                /* 08XXX : SQLNonTransientConnectionException */
                else if (sqlState.startsWith("08")) {
			if( returnVendorCode )
				return new SQLNonTransientConnectionException(message, sqlState, vendorCode);
			else
				return new SQLNonTransientConnectionException(message, sqlState);    
                }
                /* 22XXX : SQLDataException  */
                else if( sqlState.startsWith("22")) {
			if( returnVendorCode )
				return new SQLDataException(message, sqlState, vendorCode);
			else
				return new SQLDataException(message, sqlState);    
                }
                /* 23XXX : SQLIntegrityConstraintViolationException */
                else if( sqlState.startsWith("23")) {
			if( returnVendorCode )
				return new SQLIntegrityConstraintViolationException(message, sqlState, vendorCode);
			else
				return new SQLIntegrityConstraintViolationException(message, sqlState);    
                }
                /* 28XXX : SQLInvalidAuthorizationSpecException */
                else if( sqlState.startsWith("28")) {
			if( returnVendorCode )
				return new SQLInvalidAuthorizationSpecException(message, sqlState, vendorCode);
			else
				return new SQLInvalidAuthorizationSpecException(message, sqlState);    
                }
                /* 42XXX : SQLSyntaxErrorException */
                else if( sqlState.startsWith("42")) {
			if( returnVendorCode )
				return new SQLSyntaxErrorException(message, sqlState, vendorCode);
			else
				return new SQLSyntaxErrorException(message, sqlState);    
                }
                /* 40XXX : SQLTransactionRollbackException */
                else if( sqlState.startsWith("40")) {
			if( returnVendorCode )
				return new SQLTransactionRollbackException(message, sqlState, vendorCode);
			else
				return new SQLTransactionRollbackException(message, sqlState);    
                }
		else {
			if( returnVendorCode )
				return new SQLException(message, sqlState, vendorCode);
			else
				return new SQLException(message, sqlState);
		}
        }
	
	/**
	Utility method for creating an exception that uses the message code as vendor code
	when vendor codes are returned.
	
	@param    pcode 
	@param    message
	@param    sqlState
	**/
	private SQLException createExceptionWithStateOnly( int pcode, String message, String sqlState )
	{
		// The message code itself becomes the vendor code, returned only when the driver setting
		// asks for it.
		return createLoggedException(pcode, message, sqlState, pcode, returnVendorCode);
	}


	/**
	   Utility method for creating a SQL exception that includes a vendor error code.
	@param    pcode
	@param    message
	@param    sqlState
	@param    vendorCode
	**/
	private SQLException createExceptionWithStateAndCode( int pcode, String message, String sqlState, int vendorCode )
	{
			// Always passes true, so an explicit vendor code is returned regardless of the driver
			// setting.
			return createLoggedException(pcode, message, sqlState, vendorCode, true);
	}


	/**
	   Utility method for creating an exception without a vendor error code.
	@param    pcode 
	@param    message
	@param    sqlState
	**/
	private SQLException createExceptionNoVendorCode( int pcode, String message, String sqlState )
	{
			return createLoggedException(pcode, message, sqlState, 0, false);
	}

	
	/**
	   Get the return vendor code attribute from the driver's properties resource.
	   
	@param driverName
	@return true if vendor code to return, false if not	 
	@exception SQLException 
	**/
	private boolean loadVendorCodeSetting(String driverName) throws SQLException { 
		try {
			// Looks up a driver class named com.ibm.fluidquery.jdbc.<lowercase name>.<name>Driver
			// and its properties resource; a missing class means vendor codes are off.
			PropertiesResource host = new PropertiesResource(Class.forName("com.ibm.fluidquery.jdbc." + driverName.toLowerCase() + "." + driverName + "Driver"), driverName.toLowerCase() + ".properties");
			if(host.getAsProperties().getProperty("returnVendorCode","false").equalsIgnoreCase("true")) { 
				return true;
			}
			else {
				return false;
			}
		} catch (ConversionException e) {
			throw mapException(e);
		} catch (ClassNotFoundException cnf) { 
			return false;
		}
	}
	
    public SQLException logException(AbstractConnectionImpl ip, SQLException sqle, int driverCode)
    {
    	JitLog jlog = ip.getLogger();
    	if (null != jlog)
        {
    		// Logs through a copy so the fields added here do not stay on the shared logger.
    		JitLogApi log = jlog.copy();
            if (log.getLogger().isLoggable(Level.CONFIG))
            {
            	log.replaceText("SQL Exception")
                  .appendString("sqlState", sqle.getSQLState())
                  .appendField("errorCode", Integer.valueOf(sqle.getErrorCode()))
                  .appendField("vendorCode", Integer.valueOf(driverCode))
                  .appendThrowable(sqle,true)
                  .config("BaseExceptions.logException");
            	if (jlog.matchesAlert(sqle))
            	{
            		log.getLogger().log(Level.CONFIG, "**DUMP_ALERT**");
            	}
            }
        }
        return sqle;
    }

}
