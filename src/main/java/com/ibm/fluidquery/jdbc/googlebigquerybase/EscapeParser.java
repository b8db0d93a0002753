package com.ibm.fluidquery.jdbc.googlebigquerybase;

/**
 * This base class is the parent of all of the escape clause classes. It
 * provides the common properties and methods.
 * @see FunctionEscape
 */
public class EscapeParser {
    /**
     * Token type codes; each escape class checks for these values in ParseNode.type.
     */
    private static String footprint = "$Revision$";

    // Token types.
    static public final int TIME = 8193;
    static public final int DATE = 8194;
    static public final int TIMESTAMP = 8196;
    static public final int FUNCTION = 8200;
    static public final int FUNCTION_ESCAPE_FLAG = 8208;
    static public final int CALL_ESCAPE = 8209;
    static public final int CALL_ESCAPE_ALT = 8210;
    static public final int ESCAPE = 8212;
    static public final int NATIVE = 8213;
    static public final int REFRESH = 8214;
    
    BaseExceptions exceptions;
    SqlGenerator sqlWriter;
    
    // The root of the subtree for this escape clause.
    ParseNode token;

    /**
     * Constructor
     */
    public EscapeParser( ParseNode t, BaseExceptions s) {
        token = t;
        exceptions = s;
        sqlWriter = new SqlGenerator();
    }
        
    public final int getTokenType() {
        return token.type;
    }
    
    
}
