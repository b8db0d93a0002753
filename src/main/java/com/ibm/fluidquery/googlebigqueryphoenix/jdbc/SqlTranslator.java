/*
 * Rewrites JDBC escape clauses into SQL text. Call escapes become CALL statements, and date and
 * time literals gain a TIME, DATE or TIMESTAMP keyword. Three function codes map to CURRENT_
 * keywords, and native escapes get a NATIVE DDL prefix. Refresh escapes pass through unchanged.
 * getTranslationNeeded returns 2 for seven escape codes and 1 for every other code.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.jdbc.googlebigquerybase.EscapeTranslator;
import com.ibm.fluidquery.jdbc.googlebigquerybase.FunctionEscape;
import com.ibm.fluidquery.jdbc.googlebigquerybase.NativeEscape;
import com.ibm.fluidquery.jdbc.googlebigquerybase.RefreshEscape;
import com.ibm.fluidquery.jdbc.googlebigquerybase.SqlRenderer;
import com.ibm.fluidquery.jdbc.googlebigquerybase.TemporalLiteral;

import java.sql.SQLException;

public class SqlTranslator extends  EscapeTranslator
{
    static String footprint = "$Revision$";

    /**
     * The connection writer passed in at construction.
     */
    protected ConnectionStringWriter owner;

    protected SqlTranslator(ConnectionStringWriter owner)
    {
        this.owner = owner;
    } // end of SqlTranslator(ConnectionStringWriter)

    public int getTranslationNeeded(int escape)
    {
        int result;

        // The codes 8193 and 8194 here are also the ones translateTimestampEscape maps to TIME and
        // DATE literals.
        switch (escape)
        {
        case 8193:
        case 8194:
        case 8196:
        case 8200:
        case 8213:
        case 8214:
        case 8209:
            result = 2;
            break;

        default:
            result = 1;
            break;
        }

        return result;
    } // end of getTranslationNeeded(int)

    public String translateCallEscape(SqlRenderer call)
    {
        StringBuilder result = new StringBuilder();

        // Example: a rendered name p with the parameter list ?, ? gives CALL p(?, ?).
        result.append("CALL ");

        /* Add the procedure name */
        result.append(call.render());
        /* Add arguments */
         result.append("(");
         result.append(call.getParameterList());
         result.append(")");

        return result.toString();
    } // end of translateCallEscape(SqlRenderer)

    public String translateTimestampEscape(TemporalLiteral literal)
    {
        String result = null;

        // Only 8193 and 8194 get their own keyword, and every other token type becomes a TIMESTAMP
        // literal. TIME reads getLiteral, DATE reads getDate and TIMESTAMP reads getText, so each
        // case uses a different accessor.
        switch (literal.getTokenType())
        {
        case 8193:
            result = "TIME '" + literal.getLiteral() + "'";
            break;

        case 8194:
            result = "DATE '" + literal.getDate() + "'";
            break;

        default:
            result = "TIMESTAMP '" + literal.getText() + "'";
            break;
        }

        return result;
    } // end of translateTimestampEscape(TemporalLiteral)

    public String translateFunctionEscape(FunctionEscape escape)
        throws SQLException
    {
        String result = null;

        // Codes 16, 17 and 18 become bare keywords with no parentheses, and any other function
        // keeps the call text from the escape.
        switch (escape.getFunctionType())
        {
        case 16:
            result = "CURRENT_DATE";
            break;

        case 17:
            result = "CURRENT_TIME";
            break;

        case 18:
            result = "CURRENT_TIMESTAMP";
            break;

        default:
            result = escape.getFunctionCall();
            break;
        }

        return result;
    } // end of translateFunctionEscape(FunctionEscape)

    public String translateNativeEscape(NativeEscape escape)
        throws SQLException
    {
        // prefix the native statement
        String statement = escape.getValue();
        StringBuilder result = new StringBuilder();
        // Example: a native value of X yields NATIVE DDL X, with one space between the prefix and
        // the statement.
        result.append("NATIVE DDL");
        result.append(" ");
        result.append(statement);

        return result.toString();
    } // end of translateNativeEscape(NativeEscape)

    public String translateRefreshEscape(RefreshEscape escape)
        throws SQLException
    {
        // Refresh escapes are not rewritten here; the SQL is returned as the escape supplies it.
        return escape.getRefreshSql();
    } // end of translateRefreshEscape(RefreshEscape)
} // end of class SqlTranslator
