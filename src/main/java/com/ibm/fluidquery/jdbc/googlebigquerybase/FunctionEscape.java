/*
 * Wraps the parse subtree of a function escape, whose children come in the order leading escape,
 * token type, function name and expression list. The name and the name node's type are read from
 * the third child. The inherited parameter methods walk the siblings starting at firstArgument.
 * ParameterizedEscape's constructor sets firstArgument by calling initArguments, so it is ready
 * before any getter runs. FUNCTION_NAMES and the int constants are parallel: each constant is the
 * index of its name. indexOfFunction uses this to map a name to its constant.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

/**
 * This class encapsulates high level, generic access to a function escape
 * parse.
 */

public class FunctionEscape extends ParameterizedEscape {
    private static String footprint = "$Revision$";
    
    /**
     * Entries must stay in the same order as the constants below, since indexOfFunction returns a
     * position in this array. For example, "CEILING" sits at index 7, which is CEILING.
     */
    public static final String FUNCTION_NAMES[] = { "ABS", "ACOS", "ASCII", "ASIN",
    "ATAN", "ATAN2", "BIT_LENGTH", "CEILING", "CHAR", "CHAR_LENGTH",
    "CHARACTER_LENGTH", "CONCAT", "CONVERT", "COS", "COT", "CURDATE",
    "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURTIME", "DATABASE",
    "DAYNAME", "DAYOFMONTH", "DAYOFWEEK", "DAYOFYEAR", "DEGREES", "DIFFERENCE",
    "EXP", "EXTRACT", "FLOOR", "HOUR", "IFNULL", "INSERT", "LCASE", "LEFT",
    "LENGTH", "LOCATE", "LOG", "LOG10", "LTRIM", "MINUTE", "MOD", "MONTH",
    "MONTHNAME", "NOW", "OCTET_LENGTH", "PI", "POSITION", "POWER", "QUARTER",
    "RADIANS", "RAND", "REPEAT", "REPLACE", "RIGHT", "ROUND", "RTRIM", "SECOND",
    "SIGN", "SIN", "SOUNDEX", "SPACE", "SQRT", "SUBSTRING", "TAN",
    "TIMESTAMPADD", "TIMESTAMPDIFF", "TRUNCATE", "UCASE", "USER",  "WEEK", "YEAR",
    "ATANH", "COSH",  "SINH", "TANH" };

    /**
     * Returned by indexOfFunction when no name matches.
     */
    public static final int NONE = -1;
    public static final int ABS = 0;
    public static final int ACOS = 1;
    public static final int ASCII = 2;
    public static final int ASIN = 3;
    public static final int ATAN = 4;
    public static final int ATAN2 = 5;
    public static final int BIT_LENGTH = 6;
    public static final int CEILING = 7;
    public static final int CHAR = 8;
    public static final int CHAR_LENGTH = 9;
    public static final int CHARACTER_LENGTH = 10;
    public static final int CONCAT = 11;
    public static final int CONVERT = 12;
    public static final int COS = 13;
    public static final int COT = 14;
    public static final int CURDATE = 15;
    public static final int CURRENT_DATE = 16;
    public static final int CURRENT_TIME = 17;
    public static final int CURRENT_TIMESTAMP = 18;
    public static final int CURTIME = 19;
    public static final int DATABASE = 20;
    public static final int DAYNAME = 21;
    public static final int DAYOFMONTH = 22;
    public static final int DAYOFWEEK = 23;
    public static final int DAYOFYEAR = 24;
    public static final int DEGREES = 25;
    public static final int DIFFERENCE = 26;
    public static final int EXP = 27;
    public static final int EXTRACT = 28;
    public static final int FLOOR = 29;
    public static final int HOUR = 30;
    public static final int IFNULL = 31;
    public static final int INSERT = 32;
    public static final int LCASE = 33;
    public static final int LEFT = 34;
    public static final int LENGTH = 35;
    public static final int LOCATE = 36;
    public static final int LOG = 37;
    public static final int LOG10 = 38;
    public static final int LTRIM = 39;
    public static final int MINUTE = 40;
    public static final int MOD = 41;
    public static final int MONTH = 42;
    public static final int MONTHNAME = 43;
    public static final int NOW = 44;
    public static final int OCTET_LENGTH = 45;
    public static final int PI = 46;
    public static final int POSITION = 47;
    public static final int POWER = 48;
    public static final int QUARTER = 49;
    public static final int RADIANS = 50;
    public static final int RAND = 51;
    public static final int REPEAT = 52;
    public static final int REPLACE = 53;
    public static final int RIGHT = 54;
    public static final int ROUND = 55;
    public static final int RTRIM = 56;
    public static final int SECOND = 57;
    public static final int SIGN = 58;
    public static final int SIN = 59;
    public static final int SOUNDEX = 60;
    public static final int SPACE = 61;
    public static final int SQRT = 62;
    public static final int SUBSTRING = 63;
    public static final int TAN = 64;
    public static final int TIMESTAMPADD = 65;
    public static final int TIMESTAMPDIFF = 66;
    public static final int TRUNCATE = 67;
    public static final int UCASE = 68;
    public static final int USER = 69;
    public static final int WEEK = 70;
    public static final int YEAR = 71;
    public static final int ATANH = 72;
    public static final int COSH = 73;
    public static final int SINH = 74;
    public static final int TANH = 75;

    /**
     * Constructor
     */
    public FunctionEscape( ParseNode t, BaseExceptions s) {
        super(t, s);
    }

    /**
     * A linear, case-insensitive search that stops at the first match. "ceiling" gives 7, and an
     * unknown name such as "FOO" gives NONE.
     */
    protected static int indexOfFunction(String name) {
        int id = NONE;
        for (int i = 0; i < FUNCTION_NAMES.length; i++) {
            if (name.equalsIgnoreCase(FUNCTION_NAMES[i])) {
                id = i;
                break;
            }
        }
        return id;
    }

    /**
     * Get the function type, which is represented as a constant.
     *
     * @return An enum representing the function.
     */
    public final int getFunctionType() {
        // Returns the type field the parser stored on the name node, not a lookup in
        // FUNCTION_NAMES.
        int kind = NONE;
        
        ParseNode node = token;
        
        node = token.getFirstChild(); // leading escape
        node = node.getNext(); // token type
        node = node.getNext(); // fn name
        
        kind = node.type;
        return kind;
    }

    /**
     * Get the function name.
     *
     * @return A string representing the function.
     */
    public final String getFunctionName() {
    
        String name = "";
        ParseNode node = token;
        
        node = token.getFirstChild(); // leading escape
        node = node.getNext(); // token type
        node = node.getNext(); // fn name
        
        // The name text is taken exactly as parsed, so its case is unchanged.
        name = node.value;
        return name;
    }

    /**
     * Get the function call SQL.
     *
     * @return The sql for the function.
     */
    public final String getFunctionCall() {
        // Joins the name with the comma-separated parameter list. A function named ABS with one
        // argument x gives "ABS(x)", and one with no arguments gives "ABS()".
        return( getFunctionName()+"("+ getParameterList()+ ")");
    }
    
    
    /**
     * Runs inside the superclass constructor. It steps past the leader, the type and the name to
     * the expression list, then descends to that list's first child. The parameter methods start
     * their walk from that child.
     */
    @Override
    void initArguments() {
    	//skip leader
    	  firstArgument = token.getFirstChild();
  
    
        //skip type
    	  firstArgument = firstArgument.getNext();
        
    	  
        //skip name
        firstArgument = firstArgument.getNext();
        
        //move to expression list
        firstArgument = firstArgument.getNext();
        
        //descend to first argument
        firstArgument = firstArgument.getFirstChild();
        
    }

}
