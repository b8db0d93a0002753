package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * Names of the engine's objects.
 */
public final class NameManager
{
    private NameManager() {
    }

    /** A name, in the schema named by its parent name if it has one. */
    public static final class QualifiedName
    {
        public final String name;
        public final QualifiedName schema;

        public QualifiedName(String name, QualifiedName schema) {
            this.name = name;
            this.schema = schema;
        }

        /** The name as SQL writes it, quoted when it is not an upper-case regular identifier. */
        public String getNameString() {
            // The whole name must match: "ORDERS" stays bare, while "Orders", "_X" and "1A" are
            // quoted.
            return name.matches("[A-Z][A-Z0-9_]*") ? name : Connection2.quote(name);
        }
    }
}
