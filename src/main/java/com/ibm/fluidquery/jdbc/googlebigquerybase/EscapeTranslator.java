package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

/**
 * Default translator: every translateXxx hook returns null, and subclasses override the escapes
 * they support.
 */
public class EscapeTranslator {
    private static String footprint = "$Revision$";
    
    
    /**
     * Reset any internal state.
     */
    public void reset() {
    }

    protected StatementBase connection;
    private String          sql;
    private String          whereSql;
    
    protected static final int MODE_NONE = 0;
    protected static final int MODE_PARTIAL = 1;
    protected static final int MODE_FULL = 2;

    protected WarningCollector statement;
    protected BaseExceptions exceptions;

    /**
     * Use to set the statement containing the escape.
     * @param s Statement
     */
    public void setStatement(WarningCollector s) {
        statement = s;
    }

    /**
     * Use to set the exception generator.
     * @param e exception generator
     */
    public void setExceptions(BaseExceptions e) {
        exceptions = e;
    }

    /**
     * Use to set the connection.
     */
    protected void setConnection(StatementBase c) {
        connection = c;
    }
    
    /**
     * This method is called by the call escape processing for the
     * "substitute" class of escapes.
     * @param call SqlRenderer object
     */
    public String translateCallEscape(SqlRenderer call) throws SQLException {
        return null;
    }

    /**
	 * This method is called by the escape processing for the build in functions.
     * @param func FunctionEscape object
     */
    public String translateFunctionEscape(FunctionEscape func) throws SQLException {
        return null;
    }

    /**
     * This method is called by the escape processing for the
     * timestamp escapes.
     * @param tl TemporalLiteral object
     */
    public String translateTimestampEscape(TemporalLiteral tl) throws SQLException {
        return null;
    }
    /**
     * This method is called by the escape processing for the
     * escape "char" case.
     * @param ec EscapeClause object
     */
    public String translateCharEscape(EscapeClause ec) throws SQLException {
        return null;
    }
    /**
     * This method is called by the escape processing for the
     * escape "native" case.
     * @param ec EscapeClause object
     */
    public String translateNativeEscape(NativeEscape ec) throws SQLException {
        return null;
    }
    /**
     * This method is called by the escape processing for the
     * escape "refresh" case.
     * @param ec EscapeClause object
     */
    public String translateRefreshEscape(RefreshEscape ec) throws SQLException {
        return null;
    }

    /**
     * This function indicates what type of escape translation is needed.
     *
     * @param cap
     *   ignored.
     * @return 
     *   the translation mode.
     */
    public int getTranslationNeeded(int cap) {
        return(MODE_FULL);
    }

    /**
     * This routine builds the select list from the values in the reader.
     *
     * @return 
     *  generate sql from tokens. 
     */
    
    
    public String translateSelectList(ParameterTokenReader preader) throws SQLException {
        boolean first = true;
        String key, value;
        StringBuilder buffer = new StringBuilder("");

        // Joins values with ", ", adding a trailing value after a space when present, e.g. "a x,
        // b".
        while (preader.nextValue()) {
            value = preader.getValue();
            key = preader.getTrailingValue();
            if (first) {
                first = false;
            } else {
                buffer.append(", ");
            }
            buffer.append(value);
            if (key != null) {
                buffer.append(" ");
                buffer.append(key);
            }
        }

        return(buffer.toString());
    }

    /**
     * Allow option clauses to be generated.
     *
     * @param b
     *            Buffer to append to.
     * @param type
     *            Type specific to this clause.
     * @see ParameterTokenReader#getType()
     */
    public void appendOptions(StringBuilder b, int type) {

    }
    
    /**
     * This routine manages generation of the where clause for a function escape.
     * It relies on the appendOptions routine to support custom options.
     *
     * @param preader
     *   values from tokens stored in preader. 
     * @param sql_where 
     *   existing where clause, or null.
     * 
     */
    
    
    private final String buildWhere(ParameterTokenReader preader, String sql_where) {
        boolean first = true;
        int num_parens = 0;
        String value;
        StringBuilder sql_buffer;
        StringBuilder key_buffer;

        // With no existing clause, a new one starts with "WHERE " and the first key is added
        // without a joiner.
        if (sql_where == null) {
            sql_buffer = new StringBuilder("WHERE ");
            first = true;
        } else {
            sql_buffer = new StringBuilder(sql_where);
            first = false;
        }
        
        
        while (preader.nextKey()) {

            key_buffer = new StringBuilder(preader.getKey());

            appendOptions( key_buffer, preader.getType());
            value = key_buffer.toString();

            if (first) {
                first = false;
            } else {
                // Every extra key closes a group and adds AND, and the count is used to open
                // matching groups afterwards.
                sql_buffer.append(" ) AND ");
                ++num_parens;
            }
            sql_buffer.append(value);

        }

        
        for (; num_parens != 0; --num_parens) {
            // Offset 6 is just past "WHERE ", so two keys a,b give "WHERE  (a ) AND b".
            sql_buffer.insert(6, " (");
        }

        return(sql_buffer.toString());
    }
    
    /**
     * This routine processes an escape type which has no explicit syntax for
     * the driver to provide. Provide the correct SQL syntax for the datasource
     * being utilized. All translateXxxEscape methods take a escape "trace" and
     * return SQL syntax.
     * 
     * @param pnode
     *            the parse tree.
     * @param existing_value
     *            existing SQL with where clause.
     */
    
    public final void translateEscape(ParseNode pnode, String existing_value)
           throws SQLException {
        // Construct the parser wrapper for this escape
        // based on the type of escape contained in pnode.
        switch (pnode.type) {
        case EscapeParser.TIME:
        case EscapeParser.DATE:
        case EscapeParser.TIMESTAMP:
            sql = translateTimestampEscape(new TemporalLiteral(pnode, exceptions));
            whereSql = null;
            break;

        case EscapeParser.FUNCTION:
            sql = translateFunctionEscape(new FunctionEscape(pnode, exceptions));
            whereSql = null;
            break;

        case EscapeParser.FUNCTION_ESCAPE_FLAG:
            ParameterTokenReader preader =
                new ParameterTokenReader(pnode, exceptions);
            
            sql = translateSelectList(preader);
            // The select list is read before the where keys, both from the same reader.
            whereSql = buildWhere(preader, existing_value);

            break;

        case EscapeParser.CALL_ESCAPE:
        case EscapeParser.CALL_ESCAPE_ALT:
            sql = translateCallEscape(new SqlRenderer(pnode, exceptions));
            whereSql = null;
            break;

        case EscapeParser.ESCAPE:
            sql = translateCharEscape(new EscapeClause(pnode, exceptions));
            whereSql = null;
            break;
        case EscapeParser.NATIVE:
            sql = translateNativeEscape(new NativeEscape(pnode, exceptions));
            whereSql = null;
            break;
        case EscapeParser.REFRESH:
            sql = translateRefreshEscape(new RefreshEscape(pnode, exceptions));
            whereSql = null;
            break;
            
        default:
            // An unrecognised node type fails the assert; sql and whereSql keep their previous
            // values.
            com.ibm.fluidquery.googlebigqueryutil.AssertUtil.assertTrue("Unknown escape type.", false);
        }
    }

    /**
     * This routine returns the SQL generated as a result of parsing the escape. 
     *
     * @return 
     *   generate sql from tokens.
     */
    
    public final String getSql() {
        return(sql);
    }

    /**
     * This routine returns the Where clause generated as a result of parsing the escape. 
     *
     */
    
    public final String getWhereSql() {
        return(whereSql);
    }
    
    /**
     * This routine indicates whether the translator supports the grammar 
     * nodes it was passed. 
     *
     * @return 
     *   flag indicating translation is supported
     */
    
    public boolean isSupported() {
        return(false);
    }

}
