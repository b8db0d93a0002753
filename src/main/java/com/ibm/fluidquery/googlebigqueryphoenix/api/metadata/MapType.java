/*
 * Builds a tree of mapping nodes over a schema catalog, deciding for each package, table and field
 * how it appears in the mapped relational view: as a column, a JSON or raw-data column, a
 * flattened group, a normalized child table or an unwound table. The public package constructor
 * drives the whole build, and every other node is made by a private constructor. Each of those
 * constructors links itself into a parent's children list or into the parent's pending queue. Each
 * registers itself in the builder's fieldNodes map, keyed by its metadata element, on completion.
 * Later, resolveAlias and getPath walk upward through those fieldNodes lookups, following each
 * item's scope or parent, to derive unique underscore-joined column names and debug paths.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.Inflector;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

class MapType {
    /**
     * Key role of the node; when getInheritable() is true the role is passed on to flattened
     * members and copied into normalized child tables as inherited keys.
     */
    final MemberOrigin mode;
    /**
     * Metadata item this node stands for; also the key under which the node is stored in
     * context.fieldNodes, so a later node for the same element replaces the earlier entry.
     */
    final FieldKey element;
    /**
     * Non-null only for package, table, table-mapped, normalized and unwound nodes; leaf, JSON,
     * raw-data and flattened nodes keep null, so only the former can act as the target of
     * addChild.
     */
    final List<MapType> children;
    /**
     * Column mapping that produced this node, or null when the node comes from the catalog itself
     * or from a table mapping.
     */
    final ColumnMeta source;
    /**
     * Not final because an UNWIND member rewrites its parent's destiny to UNWOUND after the parent
     * was built.
     */
    NodeType destiny;
    /**
     * Taken from the mapping's mappedName when present, otherwise filled in and cached by
     * resolveAlias.
     */
    String alias;
    ComplexField unwoundField;
    /**
     * Absolute slot number; a negative slot passed to a constructor is stored as its magnitude
     * with negatedIndex set, as happens for the numbered copies of list elements.
     */
    private final int index;
    private final boolean negatedIndex;
    private final MapType parent;
    private final MetaMapBuilder context;
    private final AsyncLogBuilder log;
    /**
     * Complex members met while flattening whose mode is neither flatten, JSON nor raw data; they
     * are built by flushPending only after the other members, so they get later slots.
     */
    private List<PendingEntry> pendingChildren = new ArrayList<PendingEntry>();

    /**
     * Root constructor: makes the package node and then builds every table beneath it, first the
     * tables named in schemaMapping, then every object of the package.
     */
    MapType(MetaMapBuilder mapBuilder, Schema2 schema, SchemaMapping schemaMapping)
    {
        this.log = mapBuilder.logger;
        MetaPackage pkg = schema.catalog;
        this.context = mapBuilder;
        this.parent = null;
        this.element = pkg;
        this.alias = schema.name;
        this.children = new LinkedList<MapType>();
        this.index = -1;
        this.destiny = NodeType.PACKAGE;
        this.mode = MemberOrigin.DONT_EVEN_TRY;
        this.negatedIndex = false;
        this.unwoundField = null;
        this.source = null;
        List<TableMapping> deferredTables = new ArrayList<TableMapping>();

        // The trace entry, including the mapping text and stack, is assembled only when tracing is
        // enabled.
        if (log.isTraceEnabled()) {
            log.newEntry();
            log.withPair("schema", schema.name);
            log.withPair("package", schema.catalog.name);
            if (schemaMapping != null) {
                log.withTag("cxs");
                log.withText(schemaMapping.toString());
                log.withStack();
            }
            log.log(Level.FINEST, "MetaFamily[schema]");
        }

        if (schemaMapping != null) {
            // first pass - join all custom tables
            for (TableMapping table : schemaMapping) {
                MetaObject object = pkg.findObject(table.nativeName);
                if (object == null)
                    continue;
                boolean included = true;
                MetaItem item = null;
                ComplexField complex = null;
                if (table.path != null) {
                    complex = (ComplexField) table.path.resolve(object, false);
                    // When the resolved field's kind does not match the last type of the table
                    // path, the first path segment is used instead; for a VARIANT the member of
                    // that type is picked, and the column paths under the table path, as well as
                    // table.path, are rebuilt with MetaMapBuilder.appendPath to run through that
                    // typed member.
                    if (complex.getKind().getValueOrdinal() != table.path.getLastType()) {
                        complex = (ComplexField) object.getMemberByName(table.path.iterator().next().name);
                        if (complex.getKind() == ComplexKind.VARIANT) {
                            item = complex.getVariantMember(table.path.getLastType());
                            // update column meta to path with type
                            for (ColumnMeta column : table) {
                                if (column.path.matchesPrefix(table.path)) {
                                    column.path = MetaMapBuilder.appendPath(table.path.countElements(), item.dataType, column.path);
                                }
                            }
                            table.path = item.dataType;
                        }
                    }
                    NestedMode nestedMode = complex.resolveMode(mode.getInheritable());
                    switch (nestedMode) {
                        case FLATTEN:
                            included = true;
                            break;
                        case JSONIFY:
                        case RAWDATA:
                            included = true;
                            break;
                        default:
                            included = false;
                            break;
                    }
                }
                if (included) {
                    // When only modified objects are mapped, clearing the flag keeps the second
                    // pass below from adding this object again as a plain table.
                    object.setModified(false);
                    if (complex == null) {
                        // The result is not kept: each private constructor links itself into this
                        // tree and into context.fieldNodes.
                        new MapType(this, object, table);
                    }
                    else {
                        if (item == null) {
                            new MapType(this, complex, 0, MemberOrigin.FIELD, 0, table);
                        }
                        else {
                            new MapType(this, (ComplexField) item, 0, MemberOrigin.FIELD, 0, table);
                        }
                    }
                }
                else {
                    deferredTables.add(table);
                }
            }
            // A deferred table whose resolved field has a different type from the table path gets
            // a copy made with copyWithPath, and the copy replaces the original in its effective
            // scope, so later lookups reach the copy.
            for (TableMapping table : deferredTables) {
                MetaObject object = pkg.findObject(table.nativeName);
                object.setModified(false);
                ComplexField complex = (ComplexField) table.path.resolve(object, false);
                if (!complex.dataType.equals(table.path)) {
                    ComplexField complex2 = complex;
                    complex = complex.copyWithPath(context.columnNames, false, table.path);
                    complex2.getEffectiveScope().replaceMember(complex2, complex);
                }
                new MapType(this, complex, 0, MemberOrigin.FIELD, 0, table);
            }
        }

        // second pass - join all meta objects of the package
        boolean onlyModified = context.context.isOnlyModified();
        // Second pass; isExcludedColumn filters whole objects, and with onlyModified set only
        // objects still flagged as modified are added.
        for (MetaObject object : pkg.getObjectList()) {
            if (onlyModified && !object.isModified())
                continue;
            if (context.isExcludedColumn(object))
                continue;
            new MapType(this, object, null);
        }

        context.fieldNodes.put(element, this);
    }

    /**
     * Table constructor: builds one object's columns, first those listed in the table mapping,
     * then the object's own fields, then the deferred complex fields, numbering them with a
     * running slot counter.
     */
    private MapType(MapType parentNode, MetaObject object, TableMapping tableMap)
    {
        this.context = parentNode.context;
        this.log = context.logger;
        this.parent = parentNode;
        this.element = object;
        this.alias = (tableMap == null) ? null : tableMap.mappedName;
        this.children = new LinkedList<MapType>();
        // Table nodes use -2 and the package node -1, so neither collides with the zero-based
        // slots of columns.
        this.index = -2;
        this.destiny = NodeType.TABLE;
        this.mode = MemberOrigin.DONT_EVEN_TRY;
        this.negatedIndex = false;
        this.unwoundField = null;
        this.source = null;
        List<ColumnMeta> deferredColumns = new ArrayList<ColumnMeta>();
        List<ComplexField> deferredFields = new ArrayList<ComplexField>();
        boolean onlyModified = context.context.isOnlyModified();

        if (log.isTraceEnabled()) {
            log.newEntry();
            log.withPair("object", object.name);
            if (tableMap != null) {
                log.withTag("cxt");
                log.withText(tableMap.toString());
                log.withStack();
            }
            log.log(Level.FINEST, "MetaFamily[table]");
        }

        // The table is linked into the package before any of its columns are built.
        parentNode.addChild(this);
        int slot = -1;
        boolean unwoundSeen = false;
        boolean normalizeSeen = false;
        if (tableMap != null) {
            MetaPath path = tableMap.path;
            // A mapping with an unwind path turns the table into an UNWOUND node, and that path
            // replaces the table path in the key decisions below.
            if (tableMap.unpath != null) {
                this.destiny = NodeType.UNWOUND;
                this.unwoundField = (ComplexField) tableMap.unpath.resolve(object, false);
                path = tableMap.unpath;
            }
            // Columns whose path no longer resolves in the object are skipped without taking a
            // slot.
            for (ColumnMeta column : tableMap) {
                MetaItem item = column.path.resolve(object, false);
                if (item == null)
                    continue;
                // For a jsonified column of exactly this size whose item is not complex, the flag
                // bit is cleared and the column path is reset to the item's own type.
                if (column.isJsonified() && column.getSize() == 16777204 && !(item instanceof ComplexField)) {
                    column.clearFlags(0x00008000);
                    column.path = item.dataType;
                }
                slot++;
                // A matching item is made visible; otherwise the node is built on the copy
                // returned by item.copy, whose type is set to the column path.
                if (item.dataType.equals(column.path)) {
                    item.setHidden(false);
                }
                else {
                    item = item.copy(context.columnNames, false, 0);
                    item.dataType = column.path;
                }
                if (column.isPositional()) {
                    new MapType(this, item, slot, MemberOrigin.INHERITED, (column.isHierarchy()) ? NodeType.HIERARCHY : NodeType.POSITION, column);
                }
                else if (column.isJsonified() || column.isRawData()) {
                    MemberOrigin mode = MemberOrigin.FIELD;
                    // A key column is PRIMARY when there is no table path or the column lies under
                    // it, and INHERITED when it lies outside it.
                    if (column.getKeyIndex() >= 0) {
                        mode = (path != null && !column.path.matchesPrefix(path)) ? MemberOrigin.INHERITED : MemberOrigin.PRIMARY;
                    }
                    new MapType(this, (ComplexField) item, slot, mode, 0, column);
                }
                else {
                    MemberOrigin mode = MemberOrigin.FIELD;
                    if (column.getKeyIndex() >= 0) {
                        mode = (path != null && !column.path.matchesPrefix(path)) ? MemberOrigin.INHERITED : MemberOrigin.PRIMARY;
                    }
                    boolean included = true;
                    ComplexField complex = null;
                    // Complex columns that flatten, jsonify or keep raw data are built at once;
                    // others give their slot back and are built after all listed columns.
                    if (item instanceof ComplexField) {
                        complex = (ComplexField) item;
                        NestedMode nestedMode = complex.resolveMode(mode.getInheritable());
                        switch (nestedMode) {
                            case FLATTEN:
                                included = true;
                                break;
                            case JSONIFY:
                            case RAWDATA:
                                included = true;
                                break;
                            default:
                                included = false;
                                break;
                        }
                    }
                    if (included) {
                        if (complex != null) {
                            // For an included complex column the node is built for its variant
                            // member of the simple ordinal, not for the complex itself.
                            MetaItem inner = complex.getVariantMember(SqlType.simpleOrdinal);
                            new MapType(this, inner, slot, mode, NodeType.FIELD, column);
                        }
                        else {
                            new MapType(this, item, slot, mode, NodeType.FIELD, column);
                        }
                    }
                    else {
                        // Giving the slot back keeps included columns contiguous; e.g. columns A,
                        // B (normalized) and C get A=0, C=1, then B=2 in the deferred loop.
                        --slot;
                        deferredColumns.add(column);
                    }
                }
            }
            for (ColumnMeta column : deferredColumns) {
                slot++;
                ComplexField complex = (ComplexField) column.path.resolve(object, false);
                MetaItem inner = complex.getVariantMember(SqlType.simpleOrdinal);
                MemberOrigin mode = MemberOrigin.FIELD;
                if (column.getKeyIndex() >= 0) {
                    mode = (path != null && !column.path.matchesPrefix(path)) ? MemberOrigin.INHERITED : MemberOrigin.PRIMARY;
                }
                new MapType(this, inner, slot, mode, NodeType.FIELD, column);
            }
        }
        // The object's own fields follow the mapped columns; with onlyModified set, only hidden or
        // deprecated items are taken.
        for (MetaItem item : object.getFields()) {
            if (onlyModified && !item.isHidden() && !item.isDeprecated())
                continue;
            // The slot is taken before the exclusion check, so an excluded field still uses up a
            // number.
            slot++;
            if (context.isExcludedField(item))
                continue;
            // Fields with a non-negative position are primary keys.
            MemberOrigin mode = (item.position >= 0) ? MemberOrigin.PRIMARY : MemberOrigin.FIELD;
            boolean included = true;
            ComplexField complex = null;
            if (item instanceof ComplexField) {
                complex = (ComplexField) item;
                NestedMode nestedMode = complex.resolveMode(mode.getInheritable());
                switch (nestedMode) {
                    case FLATTEN:
                        included = true;
                        break;
                    case JSONIFY:
                    case RAWDATA:
                        included = true;
                        break;
                    default:
                        included = false;
                        break;
                }
            }
            if (included) {
                if (complex != null) {
                    new MapType(this, complex, slot, mode, 0, null);
                }
                else {
                    new MapType(this, item, slot, mode, NodeType.FIELD, null);
                }
            }
            else {
                --slot;
                deferredFields.add((ComplexField) item);
            }
        }
        // Members queued while flattening get slots after the direct fields; the queue is cleared
        // so the second flush at the end builds only entries queued by the deferred fields.
        slot = flushPending(slot);
        pendingChildren.clear();
        // Only complex fields are deferred, so the cast above holds; here at most one UNWIND is
        // allowed per table, and an UNWIND may neither follow a NORMALIZE nor be followed by one,
        // otherwise error 9923 is raised.
        for (ComplexField complex : deferredFields) {
            slot++;
            MemberOrigin mode = (complex.position >= 0) ? MemberOrigin.PRIMARY : MemberOrigin.FIELD;
            NestedMode nestedMode = complex.resolveMode(mode.getInheritable());
            switch (nestedMode) {
                case UNWIND:
                    if (unwoundSeen)
                        throw PhoenixError.buildError(null, null, 9923, new Object[] { complex.getPath(), complex.kind, "UNWOUND",
                                ((MemberContainer) ((complex.scope == null) ? complex.parent : complex.scope)).getPath(), "UNWOUND" });
                    if (normalizeSeen)
                        throw PhoenixError.buildError(null, null, 9923, new Object[] { complex.getPath(), complex.kind, "UNWOUND",
                                ((MemberContainer) ((complex.scope == null) ? complex.parent : complex.scope)).getPath(), "NORMALIZED" });
                    unwoundSeen = true;
                    break;
                case NORMALIZE:
                    if (unwoundSeen)
                        throw PhoenixError.buildError(null, null, 9923, new Object[] { complex.getPath(), complex.kind, "NORMALIZED",
                                ((MemberContainer) ((complex.scope == null) ? complex.parent : complex.scope)).getPath(), "UNWOUND" });
                    normalizeSeen = true;
                    break;
                default:
                    break;
            }
            // Depth 0 starts the nesting count used for the schemaDepth limit.
            new MapType(this, complex, slot, mode, 0, null);
        }
        flushPending(slot);
        context.fieldNodes.put(element, this);
    }

    /**
     * Complex constructor: decides how a nested field is mapped, either from an explicit table or
     * column mapping or from its resolved nested mode, and builds the nodes that result; depth
     * counts complex levels and grows by one per nested complex.
     */
    private MapType(MapType parentNode, ComplexField complex, int slot, MemberOrigin mode, int depth, NamedMetadataBase meta)
    {
        this.context = parentNode.context;
        this.log = context.logger;
        this.parent = parentNode;
        this.element = complex;
        this.alias = (meta == null) ? null : meta.mappedName;
        // A negative slot marks a numbered copy of a list element; e.g. slot -2 stores index 2
        // with negatedIndex true.
        this.index = (slot < 0) ? -slot : slot;
        this.mode = mode;
        this.negatedIndex = (slot < 0);
        this.unwoundField = null;
        this.source = (meta instanceof TableMapping) ? null : (ColumnMeta) meta;
        boolean onlyModified = context.context.isOnlyModified();

        if (log.isTraceEnabled()) {
            log.newEntry();
            log.withPair("parent", parentNode.element.toString());
            log.withPair("complex", complex.name);
            log.withPair("path", complex.dataType.toString());
            log.withField("index", slot);
            log.withPair("key", mode.toString());
            log.withField("depth", depth);
            if (meta != null) {
                log.withTag((meta instanceof TableMapping) ? "cxt" : "cxc");
                log.withText(meta.toString());
                log.withStack();
            }
            log.log(Level.FINEST, "MetaFamily[complex]");
        }

        NestedMode nestedMode;
        // An explicit table mapping dictates the transform; past the configured schemaDepth the
        // field is always jsonified, e.g. schemaDepth 2 and depth 3 yields JSONIFY.
        if (meta instanceof TableMapping)
            nestedMode = ((TableMapping) meta).getTransform();
        else if (depth > context.schemaDepth)
            nestedMode = NestedMode.JSONIFY;
        else
            nestedMode = complex.resolveMode(mode.getInheritable());

        // With a mapping the node is built from it directly and the constructor returns early,
        // without walking the field's members.
        if (meta != null) {
            if (meta instanceof TableMapping) {
                TableMapping table = (TableMapping) meta;
                this.children = new LinkedList<MapType>();
                this.destiny = table.getKind();
                parentNode.addChild(this);
                MetaObject object = complex.getTable();
                // Columns are numbered from the passed slot plus one; the root passes 0, so the
                // first column gets slot 1.
                for (ColumnMeta column : table) {
                    MetaItem item = column.path.resolve(object, false);
                    if (item == null)
                        continue;
                    ++slot;
                    if (item.dataType.equals(column.path)) {
                        item.setHidden(false);
                    }
                    if (column.isPositional()) {
                        new MapType(this, item, slot, MemberOrigin.INHERITED, (column.isHierarchy()) ? NodeType.HIERARCHY : NodeType.POSITION, column);
                    }
                    else if (column.isJsonified()) {
                        // A jsonified column is PRIMARY when there is no table path or it lies
                        // under the path, otherwise INHERITED.
                        new MapType(this, item, slot, (table.path == null || column.path.matchesPrefix(table.path)) ? MemberOrigin.PRIMARY : MemberOrigin.INHERITED, NodeType.JSONIFIED, column);
                    }
                    else if (column.isRawData()) {
                        new MapType(this, item, slot, MemberOrigin.PRIMARY, NodeType.RAWDATA, column);
                    }
                    else {
                        MemberOrigin key = MemberOrigin.FIELD;
                        if (column.getKeyIndex() >= 0) {
                            key = column.path.matchesPrefix(table.path) ? MemberOrigin.PRIMARY : MemberOrigin.INHERITED;
                        }
                        new MapType(this, item, slot, key, NodeType.FIELD, column);
                    }
                }
            }
            else {
                // A column mapping on a complex field makes it a single leaf column holding either
                // raw data or JSON.
                this.children = null;
                this.destiny = ((ColumnMeta) meta).isRawData() ? NodeType.RAWDATA : NodeType.JSONIFIED;
                parentNode.addChild(this);
            }
            context.fieldNodes.put(element, this);
            return;
        }
        // Only normalized and unwound fields hold children of their own; flattened members attach
        // to the parent instead.
        this.children = (nestedMode == NestedMode.NORMALIZE || nestedMode == NestedMode.UNWIND) ? new LinkedList<MapType>() : null;
        switch (nestedMode) {
            case JSONIFY:
                this.destiny = NodeType.JSONIFIED;
                parentNode.addChild(this);
                break;
            case RAWDATA:
                this.destiny = NodeType.RAWDATA;
                parentNode.addChild(this);
                break;
            // A flattened field is not linked into the tree itself: it takes the parent's destiny
            // and its members become direct children of parentNode.
            case FLATTEN:
                this.destiny = parentNode.destiny;
                if (complex.kind != ComplexKind.LIST) {
                    // dex is the member's position in the member list; excluded or skipped members
                    // still use up a number, while queued members give theirs back.
                    int dex = -1;
                    for (MetaItem item : complex.getMemberList()) {
                        ++dex;
                        if (context.isExcludedField(item))
                            continue;
                        if (onlyModified && !item.isHidden())
                            continue;
                        MemberOrigin key = mode;
                        // An inheritable key role passes to every member; otherwise each member's
                        // own position decides PRIMARY or FIELD.
                        if (!key.getInheritable()) {
                            key = (item.position >= 0) ? MemberOrigin.PRIMARY : MemberOrigin.FIELD;
                        }
                        boolean included = true;
                        ComplexField grandfather = null;
                        if (item instanceof ComplexField) {
                            grandfather = (ComplexField) item;
                            NestedMode mod = grandfather.resolveMode(key.getInheritable());
                            switch (mod) {
                                case FLATTEN:
                                    included = true;
                                    break;
                                case JSONIFY:
                                case RAWDATA:
                                    included = true;
                                    break;
                                default:
                                    included = false;
                                    break;
                            }
                        }
                        else if (hasSimpleListChild(complex)) {
                            continue;
                        }
                        if (included) {
                            if (grandfather != null) {
                                new MapType(parentNode, grandfather, dex, key, depth + 1, null);
                            }
                            else {
                                new MapType(parentNode, item, dex, key, NodeType.FIELD, null);
                            }
                        }
                        else {
                            --dex;
                            // Members needing a child table or unwind are queued on the parent
                            // with the current depth; the parent's flushPending builds them after
                            // its other members.
                            parentNode.pendingChildren.add(new PendingEntry(depth, (ComplexField) item));
                        }
                    }
                }
                else {
                    // for lists, copy the single element child once per expected element
                    MetaItem item = complex.getMemberAt(0);
                    // The element is repeated unwind-depth times, else array-size times with at
                    // least one copy; e.g. unwind depth 0 and array size 3 give copies 1 to 3,
                    // array size 0 gives one copy.
                    int maxElements = complex.getUnwindDepth();
                    if (maxElements == 0)
                        maxElements = Math.max(1, complex.getArraySize());
                    if (item instanceof AbstractField) {
                        for (int i = 1; i <= maxElements; i++) {
                            AbstractField field = (AbstractField) item.copy(context.columnNames, true, i);
                            // Each copy gets slot -i, so its node stores index i with negatedIndex
                            // set, which resolveAlias and getPath render as the element number.
                            new MapType(parentNode, field, -i, (mode.getInheritable()) ? mode : ((field.position >= 0) ? MemberOrigin.PRIMARY : MemberOrigin.FIELD), NodeType.FIELD, null);
                        }
                    }
                    else {
                        for (int i = 1; i <= maxElements; i++) {
                            ComplexField family = (ComplexField) item.copy(context.columnNames, true, i);
                            new MapType(parentNode, family, -i, (mode.getInheritable()) ? mode : ((family.position >= 0) ? MemberOrigin.PRIMARY : MemberOrigin.FIELD), depth + 1, null);
                        }
                    }
                    // Cached members after the element are added to the parent as plain fields
                    // from slot 1.
                    addComplexMembers(parentNode, complex, 1);
                }
                break;
            case NORMALIZE:
                int dex = 0;
                // A collection with no members cannot form a child table and falls back to a JSON
                // column.
                if (complex.getMemberCount() == 0) {
                    this.destiny = NodeType.JSONIFIED;
                    parentNode.addChild(this);
                }
                else {
                    this.destiny = NodeType.NORMALIZED;
                    // The normalized node becomes a child table attached to the grandparent, next
                    // to the table it came from, and is queued in deferredNodes at its depth.
                    parentNode.parent.addChild(this);
                    // The deferredNodes list is padded with empty lists; e.g. depth 2 with one
                    // list present adds two lists.
                    while (context.deferredNodes.size() <= depth) {
                        context.deferredNodes.add(new LinkedList<MapType>());
                    }
                    context.deferredNodes.get(depth).add(this);
                    // Every inheritable child already built under parentNode is copied into the
                    // child table as an INHERITED column, so only keys built before this field are
                    // carried over.
                    for (MapType child : parentNode.children) {
                        if (!child.mode.getInheritable())
                            continue;
                        if ((child.destiny == NodeType.POSITION) || (child.destiny == NodeType.HIERARCHY)) {
                            new MapType(this, (MetaItem) child.element, dex++, MemberOrigin.INHERITED, child.destiny, null);
                        }
                        else if (child.element instanceof AbstractField) {
                            new MapType(this, (AbstractField) child.element, dex++, MemberOrigin.INHERITED, NodeType.FIELD, null);
                        }
                        else {
                            new MapType(this, (ComplexField) child.element, dex++, MemberOrigin.INHERITED, depth + 1, null);
                        }
                    }
                    List<List<MetaItem>> fieldGroups = complex.getTable().getFieldGroups(context.context);
                    Set<MetaItem> fieldNames = new HashSet<MetaItem>();
                    for (List<MetaItem> fields : fieldGroups) {
                        fieldNames.addAll(fields);
                    }
                    // Non-key parent fields are copied as well when they are mandatory, cached and
                    // have a non-empty default, or when they belong to one of the table's field
                    // groups.
                    for (MapType child : parentNode.children) {
                        if (!(child.element instanceof AbstractField))
                            continue;
                        AbstractField field = (AbstractField) child.element;
                        boolean include = false;
                        if (!child.mode.getInheritable() && field.isMandatory() && field.isCached() && !TextUtils.isEmpty(field.getDefaultValue())) {
                            include = true;
                        }
                        if (!include && !child.mode.getInheritable() && fieldNames.contains(field)) {
                            include = true;
                        }
                        if (include) {
                            new MapType(this, field, dex++, MemberOrigin.FIELD, NodeType.FIELD, null);
                        }
                    }
                    MetaItem item = complex.getMemberAt(0);
                    // An inheritable role of this field passes to the element; otherwise the
                    // element's position decides.
                    MemberOrigin key = (mode.getInheritable()) ? mode : ((item.position >= 0) ? MemberOrigin.PRIMARY : MemberOrigin.FIELD);
                    switch (complex.kind) {
                        // A list gets an ADDED position column, then its element, then its cached
                        // extra members; a set gets its element; a map gets its key and value; a
                        // UDT gets all members; any other kind raises error 9943.
                        case LIST:
                            new MapType(this, item, dex++, MemberOrigin.ADDED, NodeType.POSITION, null);
                            if (item instanceof AbstractField) {
                                new MapType(this, item, dex++, key, NodeType.FIELD, null);
                            }
                            else {
                                new MapType(this, (ComplexField) item, dex++, key, depth + 1, null);
                            }
                            addComplexMembers(this, complex, dex);
                            break;
                        case SET:
                            if (item instanceof AbstractField) {
                                new MapType(this, complex.getMemberAt(0), dex++, MemberOrigin.ADDED, NodeType.FIELD, null);
                            }
                            else {
                                new MapType(this, (ComplexField) complex.getMemberAt(0), dex++, MemberOrigin.ADDED, depth + 1, null);
                            }
                            break;
                        case MAP:
                            if (item instanceof AbstractField) {
                                new MapType(this, item, dex++, MemberOrigin.ADDED, NodeType.KEY, null);
                            }
                            else {
                                new MapType(this, (ComplexField) item, dex++, MemberOrigin.ADDED, depth + 1, null);
                            }
                            item = complex.getMemberAt(1);
                            if (item instanceof AbstractField) {
                                new MapType(this, item, dex++, key, NodeType.VALUE, null);
                            }
                            else {
                                new MapType(this, (ComplexField) item, dex++, key, depth + 1, null);
                            }
                            break;
                        case UDT:
                            for (MetaItem subField : complex.getMemberList()) {
                                if (subField instanceof AbstractField) {
                                    new MapType(this, subField, dex++, MemberOrigin.FIELD, NodeType.FIELD, null);
                                }
                                else {
                                    new MapType(this, (ComplexField) subField, dex++, MemberOrigin.FIELD, depth + 1, null);
                                }
                            }
                            break;
                        default:
                            throw PhoenixError.createErrorByCodeWithArgs(9943, new Object[] { NestedMode.NORMALIZE.toString(),
                                    complex.getPath() + " " + complex.kind });
                    }
                    // Members queued on this node while its element was flattened are built after
                    // the members above.
                    flushPending(dex);
                }
                break;
            case UNWIND:
                // The parent table is turned into an unwound table over this field, and the
                // element's nodes are attached to the parent directly, numbered from 0 apart from
                // the parent's own slot counter.
                parentNode.destiny = NodeType.UNWOUND;
                parentNode.unwoundField = complex;
                this.destiny = NodeType.UNWOUND;
                dex = 0;
                MetaItem item = complex.getMemberAt(0);
                // The key role comes from the parent's mode when that is inheritable, otherwise
                // from the element's position.
                MemberOrigin key = (parentNode.mode.getInheritable()) ? parentNode.mode : ((item.position >= 0) ? MemberOrigin.PRIMARY : MemberOrigin.FIELD);
                switch (complex.kind) {
                    case LIST:
                        new MapType(parentNode, item, dex++, MemberOrigin.APPENDED, NodeType.POSITION, null);
                        if (item instanceof AbstractField) {
                            new MapType(parentNode, item, dex++, key, NodeType.FIELD, null);
                        }
                        else {
                            new MapType(parentNode, (ComplexField) item, dex++, key, depth + 1, null);
                        }
                        addComplexMembers(parentNode, complex, dex);
                        break;
                    case SET:
                        if (item instanceof AbstractField) {
                            new MapType(parentNode, item, dex++, MemberOrigin.APPENDED, NodeType.FIELD, null);
                        }
                        else {
                            new MapType(parentNode, (ComplexField) item, dex++, MemberOrigin.APPENDED, depth + 1, null);
                        }
                        break;
                    case MAP:
                        if (item instanceof AbstractField) {
                            new MapType(parentNode, item, dex++, MemberOrigin.APPENDED, NodeType.KEY, null);
                        }
                        else {
                            new MapType(parentNode, (ComplexField) item, dex++, MemberOrigin.APPENDED, depth + 1, null);
                        }
                        item = complex.getMemberAt(1);
                        if (item instanceof AbstractField) {
                            new MapType(parentNode, item, dex++, key, NodeType.VALUE, null);
                        }
                        else {
                            new MapType(parentNode, (ComplexField) item, dex++, key, depth + 1, null);
                        }
                        break;
                    default:
                        throw PhoenixError.createErrorByCodeWithArgs(9943, new Object[] { NestedMode.UNWIND.toString(),
                                complex.getPath() + " " + complex.kind });
                }
                break;
            default:
                // Any other mode leaves the node without a destiny and outside the tree, though it
                // is still registered in fieldNodes.
                this.destiny = null;
                break;
        }
        context.fieldNodes.put(element, this);
    }

    /**
     * Returns true only for a VARIANT that has a LIST member whose first member is a leaf.
     */
    protected boolean hasSimpleListChild(ComplexField complex) {
        if (complex.getKind() == ComplexKind.VARIANT) {
            for (MetaItem item : complex.getMemberList()) {
                if (item instanceof ComplexField && ((ComplexField) item).getKind() == ComplexKind.LIST && ((ComplexField) item).getMemberAt(0).isLeaf())
                    return true;
            }
        }
        return false;
    }

    /**
     * Builds this node's queued complex members at consecutive slots after the given one and
     * returns the last slot used; the stored position is the depth at queueing, so each entry is
     * built one level deeper.
     */
    protected int flushPending(int slot) {
        for (int n = 0; n < pendingChildren.size(); n++) {
            ComplexField field = pendingChildren.get(n).node;
            slot++;
            MemberOrigin key = mode;
            if (!key.getInheritable()) {
                key = (field.position >= 0) ? MemberOrigin.PRIMARY : MemberOrigin.FIELD;
            }
            new MapType(this, field, slot, key, (pendingChildren.get(n).position + 1), null);
        }
        return slot;
    }

    /**
     * Adds the cached members from index 1 onward as plain fields with consecutive slots; member 0
     * is skipped.
     */
    protected void addComplexMembers(MapType parentNode, ComplexField complex, int slot) {
        for (int n = 1; n < complex.getMemberCount(); n++) {
            if (complex.getMemberAt(n).isCached()) {
                addSimpleChild(parentNode, complex.getMemberAt(n), slot++);
            }
        }
    }

    protected void addSimpleChild(MapType parentNode, MetaItem field, int slot) {
        new MapType(parentNode, field, slot, MemberOrigin.FIELD, NodeType.FIELD, null);
    }

    /**
     * Leaf constructor: always attaches to parentNode and never holds children, so nothing can be
     * built under it.
     */
    private MapType(MapType parentNode, MetaItem field, int slot, MemberOrigin mode, NodeType destiny, ColumnMeta column)
    {
        this.context = parentNode.context;
        this.log = context.logger;
        this.parent = parentNode;
        this.element = field;
        this.alias = (column == null) ? null : column.mappedName;
        this.children = null;
        this.index = (slot < 0) ? -slot : slot;
        this.destiny = destiny;
        this.mode = mode;
        this.negatedIndex = (slot < 0);
        this.unwoundField = null;
        this.source = column;

        if (log.isTraceEnabled()) {
            log.newEntry();
            log.withPair("parent", parentNode.element.toString());
            log.withPair((field.isLeaf()) ? "simple" : "complex", field.name);
            log.withPair("path", field.dataType.toString());
            log.withField("index", slot);
            log.withPair("key", mode.toString());
            log.withPair("destiny", destiny.toString());
            if (column != null) {
                log.withTag("cxc");
                log.withText(column.toString());
                log.withStack();
            }
            log.log(Level.FINEST, "MetaFamily[simple]");
        }

        parentNode.addChild(this);
        context.fieldNodes.put(element, this);
    }

    private boolean isNegatedIndex() {
        return negatedIndex;
    }

    /**
     * The parent's children list must not be null, which holds only for package, table,
     * table-mapped, normalized and unwound nodes.
     */
    private void addChild(MapType child) {
        children.add(child);
    }

    /**
     * Returns this node's piece of a column name: empty for complex fields, other than normalized
     * ones, inside a set or list; for fields there, the own name unless generated; the alias when
     * a prefix is wanted without inflection; otherwise the builder's column name, made singular
     * for TRUE or plural for FALSE when inflection is enabled.
     */
    private String buildSegment(Boolean singular, boolean hasPrefix) {
        if (element instanceof AbstractField) {
            ComplexField scope = ((AbstractField) element).scope;
            if (scope != null && (scope.kind == ComplexKind.SET || scope.kind == ComplexKind.LIST))
                return FieldKey.isGeneratedName(element.name) ? "" : element.name;
        }
        else if (element instanceof ComplexField) {
            ComplexField field = (ComplexField) element;
            if (field.resolveMode(mode.getInheritable()) != NestedMode.NORMALIZE) {
                ComplexField scope = field.scope;
                if (scope != null && (scope.kind == ComplexKind.SET || scope.kind == ComplexKind.LIST)) {
                    return "";
                }
            }
        }
        if (hasPrefix && alias != null && singular == null) {
            return alias;
        }
        String token = context.columnNames.get(element);
        if (singular != null && context.context.isInflectionEnabled()) {
            // A generated token has no useful word to inflect, so the alias is inflected instead.
            if (FieldKey.isGeneratedName(token))
                token = alias;
            token = (singular) ? Inflector.toSingular(token) : Inflector.toPlural(token);
        }
        return token;
    }

    /**
     * Derives a column name for this node by walking up through context.fieldNodes and prepending
     * named segments or index numbers, then makes it unique with MetaMapBuilder.uniqueName against
     * namespace; the result is cached in alias.
     */
    String resolveAlias(Set<String> namespace, int index) {
        if (alias != null) {
            namespace.add(alias);
            return alias;
        }
        if (element instanceof MetaObject) {
            alias = MetaMapBuilder.uniqueName(context, buildSegment(null, true), namespace, true);
            return alias;
        }
        String prefix = "";
        // Only when the caller passes -2 as index is a qualifying prefix taken from an ancestor.
        if (index == -2) {
            MapType node = parent;
            switch (context.qualifyNormalizedNames) {
                // qualify with the alias of the enclosing object
                case 1:
                    while (!(node.element instanceof MetaObject))
                        node = node.parent;
                    prefix = node.alias;
                    break;
                // qualify with the alias of the nearest named ancestor
                case 2:
                    while (FieldKey.isGeneratedName(node.element.name))
                        node = node.parent;
                    prefix = node.alias;
                    break;
                default:
                    break;
            }
        }
        StringBuilder buff = new StringBuilder();
        MapType node = this;
        boolean append = true;
        boolean copyFlag = false;
        boolean preferPrefix = false;
        // Position and hierarchy columns start from positionName followed by '_' and the index
        // argument; e.g. index 2 gives positionName + "_2".
        boolean primary = (this.destiny == NodeType.POSITION || this.destiny == NodeType.HIERARCHY);
        // named levels still to be taken for an inherited key
        int remainingLevels = (!primary && this.mode == MemberOrigin.INHERITED) ? 2 : 0;
        if (primary) {
            prependIndex(buff, index).insert(0, '_').insert(0, context.positionName);
            copyFlag = true;
        }

        // Names for child tables and unwound tables are built from the shortest ancestor suffix
        // that is not yet in the namespace.
        if (destiny == NodeType.NORMALIZED || destiny == NodeType.UNWOUND) {
            while (node != null) {
                String token = node.buildSegment(null, false);
                if (!FieldKey.isGeneratedName(token)) {
                    prependSegment(buff, node.buildSegment(null, true));
                    copyFlag = true;
                }
                else if (isTupleNode(node.parent.element) || node.destiny == NodeType.POSITION || node.destiny == NodeType.HIERARCHY) {
                    prependIndex(buff, node.index + 1);
                }
                if (node.isNegatedIndex()) {
                    prependIndex(buff, node.index);
                }
                // With a prefix, the walk stops after this node and the prefix is prepended
                // instead of further ancestors.
                if (prefix.isEmpty() && node.element instanceof MetaItem) {
                    node = context.fieldNodes.get(node.resolveSource(node.element));
                }
                else {
                    node = null;
                }
                // Once a named segment is in the buffer and the buffer is not yet taken, the walk
                // stops early.
                if (copyFlag && !namespace.contains(buff.toString()))
                    break;
            }
            if (!prefix.isEmpty()) {
                prependSegment(buff, prefix);
            }
        }
        else {
            // Column names collect segments upward until the rules below end the walk;
            // lastWasEmpty makes the next named collection singular, and preferPrefix switches
            // singular forms off once one has been used or inside JSON and raw-data groups.
            boolean lastPart = false;
            boolean lastWasEmpty = false;
            while (node != null) {
                if (node.destiny == NodeType.JSONIFIED || node.destiny == NodeType.RAWDATA)
                    preferPrefix = true;
                String term = node.buildSegment(null, false);
                boolean segmentIsEmpty = true;
                if (node.destiny != NodeType.POSITION && node.destiny != NodeType.HIERARCHY) {
                    if (!term.isEmpty() && !FieldKey.isGeneratedName(term)) {
                        segmentIsEmpty = false;
                        // singular form for unwound ancestors, tuples, objects and collections after an unnamed segment
                        boolean single = (node.element instanceof ComplexField && node.destiny == NodeType.UNWOUND && node != this)
                                || (node.element instanceof ComplexField && ((ComplexField) node.element).kind == ComplexKind.TUPLE)
                                || (lastWasEmpty && node.element instanceof ComplexField && ((ComplexField) node.element).kind != ComplexKind.UDT
                                                        && ((ComplexField) node.element).kind != ComplexKind.VARIANT)
                                || (node.element instanceof MetaObject)
                        ;
                        // but not once applied, inside a JSON or raw data group, or for inherited keys
                        if (preferPrefix || mode == MemberOrigin.INHERITED)
                            single = false;

                        prependSegment(buff, node.buildSegment(single ? Boolean.TRUE : null, true));
                        preferPrefix |= single;
                        copyFlag = true;
                        lastPart = false;
                        // remainingLevels counts named field, normalized and unwound segments for
                        // inherited keys; e.g. a key field id under a normalized field orders
                        // gives orders_id and the walk stops there.
                        if (node.destiny == NodeType.FIELD || node.destiny == NodeType.NORMALIZED || node.destiny == NodeType.UNWOUND) {
                            remainingLevels--;
                        }
                    }
                    else if (!isNonTupleNode(node.element)) {
                        prependIndex(buff, node.index + 1);
                    }
                }
                else {
                    lastPart = true;
                }
                if (node.isNegatedIndex()) {
                    prependIndex(buff, node.index);
                }
                lastWasEmpty = segmentIsEmpty;
                MapType next = null;
                if (node.element instanceof MetaItem) {
                    next = context.fieldNodes.get(resolveSource(node.element));
                    // Inherited keys end the walk after two named levels, or for position columns
                    // as soon as a non-position segment has been taken.
                    if (this.mode == MemberOrigin.INHERITED) {
                        if (primary) {
                            if (!lastPart)
                                append = false;
                        }
                        else if (remainingLevels == 0)
                            append = false;
                    }
                    else if (element instanceof AbstractField && ((AbstractField) element).label != null) {
                        String n2 = buff.toString();
                        if (context.isUppercaseIdentifiers())
                            n2 = n2.toUpperCase();
                        if (!namespace.contains(n2))
                            append = false;
                    }
                    else if (next.mode != MemberOrigin.ADDED) {
                        if (next.element instanceof MetaObject) {
                            next = null;
                        }
                        else if (next.destiny == NodeType.UNWOUND) {
                            append = false;
                        }
                        else if (next.destiny == NodeType.NORMALIZED) {
                            append = false;
                            FieldKey entity = next.element;
                            if (entity instanceof ComplexField && ((ComplexField) entity).resolveMode(next.mode.getInheritable()) == NestedMode.FLATTEN) {
                                append = true;
                            }
                        }
                    }
                }
                // Key and value columns also stop on an empty buffer, and then fall back to the
                // plain words below.
                if ((copyFlag && !append && buff.length() > 0) || (!append && (destiny == NodeType.KEY || destiny == NodeType.VALUE))) {
                    break;
                }
                node = next;
            }
            switch (destiny) {
                case KEY:
                    if (buff.length() == 0)
                        buff.append("key");
                    break;
                case VALUE:
                    if (buff.length() == 0)
                        buff.append("value");
                    break;
                default:
                    break;
            }
        }
        String aname = buff.toString();
        // Over-long names lose leading segments up to each underscore until they fit 128
        // characters; e.g. a 135-character name starting with "customer_" becomes 126 characters.
        // A name without underscores that is still too long is cut to 120.
        int u = aname.indexOf('_');
        while (aname.length() > 128 && u > -1) {
            aname = aname.substring(u + 1);
            u = aname.indexOf('_');
        }
        if (aname.length() > 128) {
            aname = aname.substring(0, 120);
        }
        alias = MetaMapBuilder.uniqueName(context, aname, namespace, destiny != NodeType.POSITION);
        return alias;
    }

    /**
     * A separator is added only if the buffer does not already start with '_'; e.g. "orders"
     * before "id" gives "orders_id", and an empty segment leaves "_id" so the next segment does
     * not double the underscore.
     */
    private StringBuilder prependSegment(StringBuilder buff, String name) {
        if (buff.length() > 0 && buff.charAt(0) != '_')
            buff.insert(0, '_');
        return buff.insert(0, name);
    }

    private StringBuilder prependIndex(StringBuilder buff, int index) {
        return prependSegment(buff, Integer.toString(index));
    }

    /**
     * Builds a debug path from this node up to the package, each level as a type marker plus its
     * name, its one-based index for unnamed tuple members, and "[i]" for numbered copies, joined
     * by dots and ending with ":" and the destiny, then "*" and the role when it is inheritable.
     */
    public String getPath() {
        StringBuilder buff = new StringBuilder();
        MapType node = this;
        while (node != null) {
            if (buff.length() > 1)
                buff.insert(0, '.');
            if (node.isNegatedIndex()) {
                buff.insert(0, "[]").insert(1, node.index);
            }
            if (!FieldKey.isGeneratedName(node.element.name)) {
                buff.insert(0, node.element.name);
            }
            else if (!isNonTupleNode(node.element)) {
                buff.insert(0, node.index + 1);
            }
            buff.insert(0, typeMarker(node.element));
            if (node.element instanceof MetaItem) {
                node = context.fieldNodes.get(node.resolveSource(node.element));
            }
            else if (node.element instanceof MetaObject) {
                node = context.fieldNodes.get(((MetaObject) node.element).schema);
            }
            else if (node.element instanceof MetaPackage) {
                node = null;
            }
        }
        buff.append(':').append(destiny);
        if (mode.getInheritable()) {
            buff.append('*').append(mode.name());
        }
        return buff.toString();
    }

    /**
     * Maps the element's class to a short marker: package, object, the complex kind, field, empty
     * for null, and "<X>" for anything else.
     */
    private static String typeMarker(FieldKey element) {
        return (element instanceof MetaPackage) ? "<P>" :
            (element instanceof MetaObject) ? "<O>" :
            (element instanceof ComplexField) ? '<' + ((ComplexField) element).kind.toString() + '>' :
            (element instanceof AbstractField) ? "<F>" :
            (element == null) ? "" : "<X>";
    }

    /**
     * An item's scope, when set, takes precedence over its parent as the step upward.
     */
    private FieldKey resolveSource(FieldKey field) {
        return (((MetaItem) field).scope == null) ? ((MetaItem) field).parent : ((MetaItem) field).scope;
    }

    /**
     * Not the complement of isNonTupleNode: both return false for non-items and for items whose
     * enclosing element is not complex.
     */
    private boolean isTupleNode(FieldKey field) {
        if (!(field instanceof MetaItem))
            return false;
        FieldKey parent = (((MetaItem) field).scope == null) ? ((MetaItem) field).parent : ((MetaItem) field).scope;
        if (parent instanceof ComplexField)
            return ((ComplexField) parent).kind == ComplexKind.TUPLE;
        return false;
    }

    private boolean isNonTupleNode(FieldKey field) {
        if (!(field instanceof MetaItem))
            return false;
        FieldKey parent = (((MetaItem) field).scope == null) ? ((MetaItem) field).parent : ((MetaItem) field).scope;
        if (parent instanceof ComplexField)
            return ((ComplexField) parent).kind != ComplexKind.TUPLE;
        return false;
    }

    @Override
    public String toString() {
        return getPath();
    }

    /**
     * Complex member queued by a flattened field, together with the depth at which it was met.
     */
    private static class PendingEntry {
        private int position;
        private ComplexField node;

        public PendingEntry(int position, ComplexField node) {
            this.position = position;
            this.node = node;
        }
    }
}
