/*
 * Represents one database by name and flag, and loads its table list from a MetadataProvider only
 * on first request, keeping it for later calls; createNode wraps the name in an ObjectRegistry
 * bound to the given session state.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.ObjectRegistry;
import com.ibm.fluidquery.googlebigqueryphoenix.api.XmlConnectionMetadata;

import java.util.ArrayList;

public class Database {
    private final String name;
    private final boolean flagged;
    private ArrayList<Table> tables;

    public Database(String name, boolean flagged) {
        this.name = name;
        this.tables = null;
        this.flagged = flagged;
    }

    public String getName() {
        return this.name;
    }

    public ObjectRegistry createNode(XmlConnectionMetadata sessionState) {
        ObjectRegistry root = new ObjectRegistry(sessionState);
        root.setName(this.name);
        return root;
    }

    public ArrayList<Table> getTables(MetadataProvider metadataProvider) {
        // Null means not yet loaded; a list the provider returns, even an empty one, is kept, so
        // the provider is asked at most once unless it returns null.
        if (tables != null) {
            return tables;
        }
        tables = metadataProvider.getTables(this);
        return tables;
    }

    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public String toString() {
        return name;
    }
}
