package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

/**
 * Renders the SQL string argument of a parse tree
 */
public class SqlRenderer
    extends com.ibm.fluidquery.jdbc.googlebigquerybase.ParameterizedEscape
{                                                       
    private static String footprint = "$Revision$";

    public SqlRenderer(ParseNode tokenIn, BaseExceptions exceptions ) {
        super(tokenIn, exceptions);
    }
    
    /**
     * Renders the SQL string argument of the parse tree.
     *
     * @return The rendered SQL string, or null if it cannot be rendered
     */
    public final StringBuilder render () {
    	ParseNode sqlStringParmList;
    	// For token type 8209 the SQL string is the third child; for any other type it is the
    	// fifth.
    	if ( getTokenType() == 8209 )
            sqlStringParmList = token.getFirstChild( ).getNext( ).getNext( );
        else
            sqlStringParmList = token.getFirstChild( ).getNext( ).getNext( ).getNext( ).getNext( );
        // Any SQLException from generation becomes a null result, so callers must check for null.
        try {
        	return new StringBuilder(sqlWriter.generate( sqlStringParmList, false, exceptions ));
        } catch (SQLException ex) {
        	return null;
        }
    }

    /**
     * positions firstArgument on the first argument node,
     * skipping two additional nodes for token type 8210.
     */
    @Override
    void initArguments () {
        // Walks the siblings to the argument list: the fourth child, or the sixth for type 8210,
        // then its first child holds the first argument.
        firstArgument = token.getFirstChild( );
        if ( getTokenType() == 8210 )
        {
        	firstArgument = firstArgument.getNext();
            firstArgument = firstArgument.getNext();
        }
        firstArgument = firstArgument.getNext();
        firstArgument = firstArgument.getNext();
        firstArgument = firstArgument.getNext();
        firstArgument = firstArgument.getFirstChild();
    }
}
