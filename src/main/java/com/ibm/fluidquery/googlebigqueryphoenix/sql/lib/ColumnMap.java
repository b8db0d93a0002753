package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Columns by name, in the order they were put: found by name or by position.
 */
public class ColumnMap
{
    private final List<String> names = new ArrayList<String>();
    private final Map<String, Object> byName = new HashMap<String, Object>();

    /** Puts a column; one put again under the same name keeps its position. */
    public void put(String name, Object column) {
        // A new name goes at the end. A name put again replaces its column in the same position.
        if (byName.put(name, column) == null) {
            names.add(name);
        }
    }

    public Object get(String name) {
        return byName.get(name);
    }

    public Object get(int index) {
        // A position outside 0 to size()-1 throws IndexOutOfBoundsException.
        return byName.get(names.get(index));
    }

    /** The position of the named column, or -1. */
    public int indexOf(String name) {
        return names.indexOf(name);
    }

    public int size() {
        return names.size();
    }
}
