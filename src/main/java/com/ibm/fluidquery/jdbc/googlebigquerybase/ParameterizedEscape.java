package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

/**
 * Base for escapes with an argument list; subclasses must set firstArgument in initArguments,
 * which the constructor calls.
 */
class ParameterizedEscape extends EscapeParser {
    private static String footprint = "$Revision$";

    ParseNode firstArgument;

    /**
     * Constructor
     */
    public ParameterizedEscape( ParseNode t, BaseExceptions e) {
        super(t, e);
        // Runs during construction, before any subclass field initializers run.
        initArguments();
    }
    
    /**
     * Get the parameter count for this escape.
     *
     * @return The number of parameters in the escape
     */
    public final int getParameterCount() {
        ParseNode arg = firstArgument;
        int num_args = 0;
    
        while (arg != null) {
            // Only nodes of type 1024 count as arguments; separator nodes (1019) are skipped.
            if (arg.type == 1024)
                num_args++;
            arg = arg.getNext();
        }
        return(num_args);
    }

    /**
     * Get the sql for the parameter at the given index.
     *
     * @param i
     *            The parameter index.
     * @return The sql for the parameter.
     */
    public final StringBuilder getParameterSql(int i) {
        ParseNode arg = firstArgument;
        int index = 0;

        while (arg != null) {
            if (arg.type == 1024) {
                index++;
                if (index == i) {
                    return new StringBuilder().append(formatArgument(arg));
                }
            }
            arg = arg.getNext();
        }
        return null;
    }


    /**
     * Provide a comma separated list of all the parameters.
     *
     */
    public final String getParameterList() {
        ParseNode arg = firstArgument;
        StringBuilder buffer = new StringBuilder();

        while (arg != null) {
            if (arg.type == 1024) {
                buffer.append(formatArgument(arg));
            } else if (arg.type == 1019) {
                buffer.append(", ");
            }
            arg = arg.getNext();
        }
        return new String(buffer);
    }
    /**
     * Locates the first argument; subclasses override this.
     */
    void initArguments() {}
    
    private String formatArgument(ParseNode pn) {
       
        try {
            return sqlWriter.generate(pn, false, exceptions);
        } catch (SQLException e) {
            // A generation failure is rethrown unchecked, since the public callers do not
            // declare SQLException.
            throw new IllegalStateException(e);
        }
    }
}
