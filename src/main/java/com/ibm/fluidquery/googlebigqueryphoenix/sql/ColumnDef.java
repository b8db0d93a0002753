package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

/**
 * A column of a table the engine reads: its name and data type.
 */
public class ColumnDef
{
    private final Name name;
    private final SqlDataType type;

    public ColumnDef(String name, SqlDataType type) {
        this.name = new Name(name);
        this.type = type;
    }

    public Name getName() {
        return name;
    }

    /** The key of the column in maps of columns: its name. */
    public String getKey() {
        // The key is the name text exactly as written, so maps keyed by it tell case apart.
        return name.text;
    }

    public SqlDataType getType() {
        return type;
    }

    /** The name of a column as it is written. */
    public static final class Name
    {
        public final String text;

        /**
         * The constructor is package-private, so only this package makes names.
         */
        Name(String text) {
            this.text = text;
        }
    }
}
