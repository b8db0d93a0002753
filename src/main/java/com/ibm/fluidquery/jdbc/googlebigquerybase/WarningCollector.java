package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Collects warnings and builds a chain of SQLWarning objects from them on request.
 */

public final class WarningCollector 
{
	private static String footprint = "$Revision$";

	private BaseMessages messages;

	/**
	 * first is null exactly when last is null; append and clear keep both ends in step.
	 */
	private WarningNode first, last;
	
    /**
     * default constructor
     * @param messages source for vendor formatted message retrieval
     */
    public WarningCollector( BaseMessages messages) throws SQLException 
    {
    	this.messages = messages;
        this.first = null;
        this.last = null;
    }
    
    /**
     * add a warning to the warning collection chain.
     * this entry point is used when all fields are available
     * @param token vendor message token
     * @param args array of substitution parameters for vendor formatted message
     * @param sqlState SQLState value
     * @param vendorCode SQL native error code value
     */
    public void addFullWarning(int token, String[] args, String sqlState, int vendorCode) {
    	append( new WarningNode( token, args, sqlState, new Integer( vendorCode), false));
    }
    
    /**
     * add a SQLException to the warning collection chain.
     * this entry point is used to convert a SQLException to an SQLWarning
     */
    public void addSQLException(SQLException ex) {
    	String args[] = new String[1];
    	args[0] = ex.getMessage();
    	append( new WarningNode( 6001, args, ex.getSQLState(), new Integer(ex.getErrorCode()), true));
    }
    
    /**
     * add a warning to the warning collection chain.
     * only the message token is needed. It will be used to format the message text. Arguments to the message, SQLState, and vendor code will not be included in the warning
     * @param token vendor message token
     */
    public void add( int token ) {
    	append( new WarningNode( token, null, null, null, false));
    }
    
    /**
     * add a warning to the warning collection chain.
     * the message token and a list of arguments are needed. They will be used to format the message text. The SQLState and vendor code will not be included in the warning
     * @param token vendor message token
     * @param args array of substitution parameters for vendor formatted message
     */
    public void addWithArgs(int token, String[] args ) {
    	append( new WarningNode( token, args, null, null, false));
    }
    
    /**
     * add a warning to the warning collection chain.
     * the message token and a list of arguments are needed. They will be used to format the message text. The vendor code will not be included in the warning
     * @param token vendor message token
     * @param args array of substitution parameters for vendor formatted message
     * @param sqlState SQLState value
     */
    public void addWithArgsAndState(int token, String[] args, String sqlState ) {
    	append( new WarningNode( token, args, sqlState, null, false));
    }
    
    /**
     * add a warning to the warning collection chain.
     * only the message token is needed. It will be used to format the message text. Arguments to the message, and vendor code will not be included in the warning
     * @param token vendor message token
     * @param sqlState SQLState value
     */
    public void add(int token, String sqlState ) {
    	append( new WarningNode( token, null, sqlState, null, false));
    }
    
    /**
     * add a warning to the warning collection chain.
     * only the message token is needed. It will be used to format the message text. Arguments to the message will not be included in the warning
     * @param token vendor message token
     * @param sqlState SQLState value
     * @param vendorCode SQL native error code value
     */
    public void addWithStateAndCode(int token, String sqlState, int vendorCode) {
    	append( new WarningNode( token, null, sqlState, new Integer( vendorCode), false));
    }
    
    /**
     * append a warning node to the end of the active list of warning nodes
     * @param warningNode node to be added to the end of the active chain
     */
    private void append( WarningNode warningNode) {
    	// When the list is empty, the new node becomes both first and last.
    	if (null == first) {
    		first = warningNode;
    	}
    	if (null != last) {
    		last.setNext( warningNode);
    	}
    	last = warningNode;
    }
    
	private class WarningNode {
		int code;
		String[] args;
		String sqlState;
		Integer vendorCode;
		WarningNode next = null;
		boolean preformatted;
		
		/**
		 * WarningNode constructor.
		 * this routine builds an object which defines a warning node that will be returned to the caller
		 * @param code vendor message token
		 * @param args array of substitution parameters for vendor formatted message
		 * @param sqlState SQLState value
		 * @param vendorCode SQL native error code value
		 * @param preformatted true if args[0] already holds the message text
		 */
	    public WarningNode( int code, String[]args, String sqlState, Integer vendorCode, boolean preformatted) {
	    	this.code = code;
	    	this.args = args;
	    	this.sqlState = sqlState;
	    	this.vendorCode = vendorCode;
	    	this.preformatted = preformatted;
	    }

	    public void setNext( WarningNode warningNode) {
	    	next = warningNode;
	    }
	}
	
    /**
     * build a chain of SQLWarning objects that can be returned to the user
     * @param node first warning node of the chain to convert
     * @return SQLWarning object (or null if no warningNodes were passed)
     */
	public SQLWarning buildWarnings( WarningNode node ) {
		SQLWarning lastWarning;
		SQLWarning newWarning;
		boolean isFirst = true;
		SQLWarning first = null;
		lastWarning = first;
		while (null != node) {
			Object[] args = null;
			
			String sqlState = "";
			if (null != node.sqlState) {
				sqlState = node.sqlState;
			}

			if (null != node.vendorCode) {
				// Preformatted nodes use args[0] as the message text, so they need a non-null args
				// with at least one entry.
				if (node.preformatted) {
					newWarning = new SQLWarning(node.args[0], sqlState, node.vendorCode.intValue());
				} else {
					// The boolean passed to getMessage is true only when a vendor code is present.
					newWarning = new SQLWarning(messages.getMessage( node.code, node.args, true), sqlState, node.vendorCode.intValue());
				}
			} else {
				if (node.preformatted) {
					newWarning = new SQLWarning(node.args[0], sqlState);
				} else {
					newWarning = new SQLWarning(messages.getMessage( node.code, node.args, false), sqlState);
				}
			}

			if (isFirst) {
				first = newWarning;
				lastWarning = newWarning;
				isFirst = false;
			} else {
				lastWarning.setNextWarning(newWarning);
				lastWarning = newWarning;		
			}
			// Each call builds new SQLWarning objects, so the chains returned by separate calls
			// share no objects.
			node = node.next;
		}

		return first;
	}


    /**
     * build the SQLWarning chain for all collected warnings
     * @return SQLWarning object (or null if none)
     */
	public SQLWarning getWarnings() {
		return buildWarnings( first);
	}

    /**
     * build a SQLWarning for the last collected warning only
     * @return SQLWarning object (or null if none)
     */
	public SQLWarning getLastWarnings() {
		WarningNode startNode;
		startNode = first;
		if (null == startNode) {
			return null;
		}
		while (null != startNode.next) {
			startNode = startNode.next;		
		}
		return buildWarnings(startNode);
	}

	/**
	 * clear any chained warnings if necessary
	 */
	public void clear() {
        this.first = null;
        this.last = null;
	}
}
