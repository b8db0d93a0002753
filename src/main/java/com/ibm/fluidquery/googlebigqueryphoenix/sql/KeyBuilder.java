package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * Builds the keys by which native metadata names its objects: a path of names from a catalog or
 * dataset down to a table or column, each at its level.
 */
public class KeyBuilder
{
    /** A key whose path starts with the given name. */
    public Key beginKey(String name, boolean caseSensitive, int level) {
        return new Key(null, name, caseSensitive, level);
    }

    /** The key of an object inside the object of the parent key. */
    public Key addKey(Key parent, String name, boolean caseSensitive, int level) {
        return new Key(parent, name, caseSensitive, level);
    }

    /** A path of names; names that are not case sensitive compare in upper case. */
    public static final class Key
    {
        public final Key parent;
        public final String name;
        public final int level;
        private final String path;

        Key(Key parent, String name, boolean caseSensitive, int level) {
            this.parent = parent;
            this.name = name;
            this.level = level;
            // A name that is not case sensitive is upper-cased: "Sales" becomes "SALES".
            String part = caseSensitive ? name : name.toUpperCase();
            // Parts join with dots: parent "Proj" and "Sales" give "Proj.SALES". A name holding a
            // dot yields the same path as two levels.
            this.path = parent == null ? part : parent.path + '.' + part;
        }

        @Override
        public boolean equals(Object other) {
            // Equality and hash rest on the path alone; level and parent object do not count.
            return other instanceof Key && ((Key) other).path.equals(path);
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }

        @Override
        public String toString() {
            return path;
        }
    }
}
