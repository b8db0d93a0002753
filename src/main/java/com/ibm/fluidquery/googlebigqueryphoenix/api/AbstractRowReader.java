/*
 * Turns nested records into flat result rows. A subclass's fetchRecord loads a root record.
 * decodePath follows a byte-encoded metadata path down through rows, UDTs, tuples, sets, maps and
 * lists, and pushes each container it enters onto a stack of Frame objects. advanceFrames steps
 * the frame indices innermost-first, so each nested element found at the end of the table path
 * becomes its own row. nextRow applies the startRow skip and the endRow limit and calls readRow,
 * which picks lazy, path-driven or flat reading. fillColumns then decodes every column path into
 * columnValues as JSON or binary. The frames, depth, savedDepth, pendingValue and rootRecord
 * fields carry state between these calls, so they must run in the order readRow uses.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiLogger;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ArrayValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ListValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.MapValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ObjectValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.Row;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.SetValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.TupleData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.UdtData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.RowReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPath;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.NestedMode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

/**
 * Subclasses supply records through fetchRecord, and child readers share the same root record via
 * setRootRecord.
 */
public abstract class AbstractRowReader extends PagedCursor {

    /**
     * Indexed by the type ordinal given to nullValueFor, and used only in UNWIND mode, so an
     * absent nested value still yields a typed placeholder and the record still produces a row;
     * entry 0 yields plain null.
     */
    private static final DataValue[] nullTypes = { null,
            new UdtData("NULL"),
            new UdtData("NULL"),
            new TupleData("NULL"),
            new SetValue("NULL"),
            new ListValue("NULL"),
            new MapValue("NULL") };

    /**
     * Stays null unless set by a subclass; getChildCount then reports 0, and setRootRecord passes
     * each new root record down to every child.
     */
    protected AbstractRowReader[] children = null;

    /**
     * One slot per query column, followed by the extra columns; fillColumns writes the slots and
     * getValue converts them, and a null slot reads as SQL null.
     */
    protected final DataValue[] columnValues;
    /**
     * When set, readRow decodes straight from the existing root record without calling
     * fetchRecord, and fillColumns decodes non-inherited columns relative to pendingValue.
     */
    protected boolean lazy;
    /**
     * Top-level record that decodePath starts from when it is given no current value; readRow sets
     * it to null once the record is used up, which makes the next call fetch another.
     */
    private Row rootRecord;
    /**
     * Encoded path of the nested level being unwound into rows; null means every fetched record is
     * exactly one row.
     */
    private byte[] pathBytes;
    /**
     * Depth at which a mode-0 decode reached the pending value or gave up; fillColumns uses it to
     * resume relative decoding at the same frame.
     */
    private int savedDepth;
    /**
     * Only NestedMode.UNWIND turns absent nested values into the typed placeholders in nullTypes.
     */
    private final boolean unwind;
    /**
     * When true, readRow counts the fetched record as a row and discards it without decoding any
     * columns.
     */
    protected boolean skipCurrent;
    /**
     * Container found at the end of the table path for the current row; non-null means the record
     * still has an element to emit, and it is cleared whenever a frame rolls over.
     */
    private DataValue pendingValue;
    /**
     * One frame per nesting depth; index 0 always holds the root record.
     */
    private Frame[] frames = null;
    /**
     * Frame index of the container decodePath is working in; each non-root entry raises it and the
     * finally block lowers it again.
     */
    private int depth;
    /** Rows returned so far; the id of the current row. */
    private int rowCount;
    /** Rows produced by unwinding nested values. */
    private int unwindCount;

    /**
     * Field of the root record whose JSON form opens every hierarchy value.
     */
    private final String rowIdColumn;
    /**
     * Reused for each hierarchy value and cleared before use; toString hands back an independent
     * string.
     */
    private final StringBuilder hierarchyBuffer = new StringBuilder();

    protected final PlanContext parameters;
    protected final ApiLogger logger;

    /**
     * The frames are sized to the deepest path among the table and its columns, plus one. For
     * example, a table depth of 2 and a deepest column depth of 3 give 4 frames, indices 0 to 3,
     * so every depth decodePath can push to has a frame.
     */
    public AbstractRowReader(QueryClause query, RequestContext context, PlanContext parameters) {
        super(query, context);
        this.logger = context.rowTracer;
        this.rowIdColumn = context.getDatabaseMetadata().getConnection().getRowIdColumnName();
        this.parameters = parameters;
        // Pre-compute the maximum cursor depth from all column metadata paths
        int maxDepth = 0;
        TableMetadata table = query.getMetadata();
        MetaPath pathMeta = getColumnMeta(table);
        NestedMode mode = table.getOptions();
        this.unwind = mode == NestedMode.UNWIND;
        if (pathMeta != null) {
            this.pathBytes = pathMeta.getBytes();
            maxDepth = pathMeta.getDepth();
        }
        else {
            this.pathBytes = null;
        }
        int n = getColumnCount();
        for (int i = 0; i < n; i++) {
            // Unlike the table path, each column path is read without a null check, so every query
            // column must carry a path.
            pathMeta = getColumnMeta(clause.getColumn(i));
            if (maxDepth < pathMeta.getDepth())
                maxDepth = pathMeta.getDepth();
        }
        // The extra frame is for the root at index 0, so the deepest element still has its own
        // frame at maxDepth.
        maxDepth++;
        this.frames = new Frame[maxDepth];
        for (int i = 0; i < maxDepth; i++)
            this.frames[i] = new Frame();
        // Extra columns get slots after the query columns so values can be stored past
        // getColumnCount().
        this.columnValues = new DataValue[getColumnCount() + (null == query.extraColumns ? 0 : query.extraColumns.length)];
    }

    /**
     * Hook for subclasses that take the table path from elsewhere; by default it is the metadata's
     * own path.
     */
    protected MetaPath getColumnMeta(TableMetadata table) {
        return table.getMetadata();
    }

    /**
     * Same hook for a single column's path.
     */
    protected MetaPath getColumnMeta(ColumnMetadata column) {
        return column.getMetadata();
    }

    /**
     * Throws if children is null or the ordinal is past its end; check getChildCount first.
     */
    public AbstractRowReader getChildReader(int ordinal) {
        return children[ordinal];
    }

    @Override
    public int getChildCount() {
        return children == null ? 0 : children.length;
    }

    @Override
    public int getColumnCount() {
        return clause.getColumnCount();
    }

    /**
     * rowCount is raised before nextRow returns true, so the first row has id 1, and skipped rows
     * never count.
     */
    @Override
    public long getRowId() {
        return rowCount;
    }

    /**
     * A flagged row is one whose record was read without decoding its values.
     */
    @Override
    public boolean isFlagged() {
        return skipCurrent;
    }

    @Override
    public boolean hasPending() {
        return pendingValue != null;
    }

    /**
     * Converts the stored value through the column's readValue. A PhoenixException passes through
     * unchanged, and any other exception is wrapped in a logged error with code 9925.
     */
    @Override
    public Object getValue(int ordinal) {
        if (columnValues[ordinal] == null)
            return null;
        try {
            return clause.getColumn(ordinal).readValue(context, columnValues[ordinal]);
        }
        catch (PhoenixException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw PhoenixError.createLoggedError(null, ex, 9925);
        }
    }

    /**
     * Converts with the converter chosen by the requested type code, using that type's precision
     * and scale. A type that is not a SqlDataType fails the cast, and that too becomes a 9925
     * error.
     */
    @Override
    public Object getValue(int ordinal, DataType type) {
        DataValue dm = columnValues[ordinal];
        if (dm == null)
            return null;
        try {
            return SqlType.fromTypeCode(type.getTypeCode()).getConverter().convertValue(context, null, dm, ((SqlDataType)type).precision, ((SqlDataType)type).scale);
        }
        catch (PhoenixException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw PhoenixError.createLoggedError(null, ex, 9925);
        }
    }

    /**
     * Reopens the cursor and empties every frame; rowCount, rootRecord and pendingValue keep their
     * values.
     */
    public void rewind() {
        this.closed = false;
        this.clearFramesFrom(0);
    }

    /**
     * Called whenever a level is finished or emitted whole, so deeper levels start again at index
     * 0 on their next push.
     */
    private void clearFramesFrom(int start) {
        for (var i = start; i < this.frames.length; i++)
            this.frames[i].reset();
    }

    /**
     * Returning a non-null placeholder in mode 0 stops readRow from treating the level as empty,
     * so the record still yields a row with null columns.
     */
    private DataValue nullValueFor(int type) {
        if (this.unwind)
            return nullTypes[type];
        else
            return null;
    }

    // mode 0: null check, 1: JSON text, 2: binary
    private DataValue applyMode(DataValue dm, int mode) {
        // Mode 0 hands back the container that was reached, and modes 1 and 2 serialize the whole
        // value under its own name.
        DataValue result = dm;
        switch (mode) {
        case 0:
            // Records where the pending value was reached, so fillColumns can resume decoding at
            // this depth.
            this.savedDepth = this.depth;
            // Empty arrays count as absent
            if ((dm instanceof ArrayValue) && (((ArrayValue)dm).size() == 0))
                result = null;
            break;

        case 1:
            var sb = dm.appendJson(new StringBuilder(), false);
            // A value serialized whole must not be iterated element by element later; clearing its
            // frame and the deeper ones stops advanceFrames from walking inside it.
            if (dm == this.frames[this.depth].value)
                this.clearFramesFrom(this.depth);
            result = ValueFactory.INSTANCE.rawValue(dm.getName(), sb);
            break;

        case 2:
            // The context encodes the value to bytes, and the frames are cleared for the same
            // reason as in the JSON case.
            ByteBuilder bb = this.context.appendValue(new ByteBuilder(), dm, false);
            if (dm == this.frames[this.depth].value)
                this.clearFramesFrom(this.depth);
            result = ValueFactory.INSTANCE.binaryValue(dm.getName(), bb.toBinary());
            break;
        }
        return result;
    }

    /**
     * position is a byte offset into path. A null current starts at the root record in frame 0,
     * and otherwise depth rises and current is pushed. Each branch reads its path element, picks a
     * child and recurses: rows and UDTs read a name and a type, tuples an index and a type, sets a
     * type, maps a key-or-value flag and a type, and lists an offset-or-size and a type. A null
     * result means the value is absent.
     */
    @SuppressWarnings("unchecked")
    protected DataValue decodePath(byte[] path, int position, DataValue current, int mode) {
        SqlType currentType;
        DataValue result = null;
        ArrayValue array = null;
        MapValue ov = null;
        int type = -1;
        int ordinal = -1;
        if (current == null) {
            currentType = SqlType.Row;
            current = this.rootRecord;
            this.frames[0].push(current);
        }
        else {
            currentType = current.getType();
            this.depth++;
            // Mode 0 always pushes and relies on the constructor's sizing; column reads skip the
            // push once depth passes the last frame.
            if (mode == 0 || this.depth < this.frames.length)
                this.frames[this.depth].push(current);
        }
        try {
            var skipVariant = false;
            if (currentType == SqlType.UDT || currentType == SqlType.Row) {
                var dm = (ObjectValue)current;
                // Reaching the end of the path, or having no path, means this object itself is the
                // target.
                if (path == null || position == path.length)
                    return applyMode(current, mode);
                var name = new String(MetaPath.readElement(path, position), TextUtils.UTF8);
                position += MetaPath.elementSize(path, position);
                type = MetaPath.readVarInt(path, position);
                position += MetaPath.varIntSize(path, position);
                result = dm.get(name);
                if (result != null) {
                    var dt = SqlType.values()[type];
                    // A standard declared type that differs from the actual value's type stops the
                    // walk here and returns the value as is. Variants, maps and UDT elements
                    // beginning with '^' keep descending.
                    if (dt.isStandard() && dt != SqlType.Variant && dt != SqlType.Map && dt != result.getType() && !AbstractRowReader.isEncodedUdt(dt, path, position)) {
                        result = this.applyMode(result, mode);
                        return result;
                    }
                }
                // A missing field named "~" that is declared as a map on the root row is answered
                // with the row's copy(), handled from here on as a map.
                if (result == null && currentType == SqlType.Row && type == SqlType.mapOrdinal && name.equals("~")) {
                    result = dm.copy();
                    ordinal = SqlType.mapOrdinal;
                }
                else {
                    ordinal = type;
                }
            }
            else if (currentType == SqlType.Tuple) {
                var tv = (TupleData)current;
                if (tv.size() == 0)
                    return null;
                if (position == path.length)
                    return this.applyMode(current, mode);
                final var ownerId = MetaPath.readVarInt(path, position);
                position += MetaPath.varIntSize(path, position);
                type = MetaPath.readVarInt(path, position);
                position += MetaPath.varIntSize(path, position);
                // The tuple element is chosen by its encoded index, and the actual element's type
                // overrides the declared one.
                result = ((ArrayValue)current).get(ownerId);
                if (result != null)
                    ordinal = result.getType().ordinal();
                else
                    ordinal = type;
            }
            else if (currentType == SqlType.Set) {
                array = (ArrayValue)current;
                if (position == path.length)
                    return this.applyMode(current, mode);
                ordinal = MetaPath.readVarInt(path, position);
                position += MetaPath.varIntSize(path, position);
                // The set element is chosen by this frame's index, which is how advanceFrames
                // steps through the elements.
                result = ((ArrayValue)current).get(this.frames[this.depth].index);
            }
            else if (currentType == SqlType.Map) {
                ov = (MapValue)current;
                if (position == path.length)
                    return this.applyMode(current, mode);
                var keyOrValue = MetaPath.readVarInt(path, position);
                position += MetaPath.varIntSize(path, position);
                ordinal = MetaPath.readVarInt(path, position);
                position += MetaPath.varIntSize(path, position);
                // Both varints are consumed before the empty check, but an empty map ends the walk
                // with null anyway.
                if (ov.size() == 0)
                    return null;
                var entry = ov.getEntry(this.frames[this.depth].index);
                // A flag of 0 selects the entry key, wrapped as a value; any other flag selects
                // the entry value.
                result = 0 == keyOrValue ? ValueFactory.INSTANCE.wrap(entry.getKey()) : entry.getValue();
                // Without a value, the deeper frames are cleared
                if (result == null)
                    this.clearFramesFrom(this.depth + 1);
                else
                    ordinal = result.getType().ordinal();
            }
            else if (currentType == SqlType.List) {
                array = (ArrayValue)current;
                if (position == path.length)
                    return this.applyMode(current, mode);
                var offsetOrSize = MetaPath.readVarInt(path, position);
                position += MetaPath.varIntSize(path, position);
                ordinal = MetaPath.readVarInt(path, position);
                position += MetaPath.varIntSize(path, position);
                // The position pseudo-column yields this frame's index, so the third element of a
                // list reads as 2.
                if (ordinal == SqlType.positionOrdinal)
                    return ValueFactory.INSTANCE.forceValue(null, SqlType.Position, this.frames[this.depth].index);
                // Builds the row id followed by the index of each frame from depth 1 down; a row
                // id whose JSON is 7 with indices 0 and 3 gives "[7,0,3]".
                if (ordinal == SqlType.hierarchyOrdinal) {
                    this.hierarchyBuffer.setLength(0);
                    this.hierarchyBuffer.append('[');
                    rootRecord.get(this.rowIdColumn).appendJson(this.hierarchyBuffer, false);
                    int j;
                    for (j = 1; j <= this.depth; j++)
                        this.hierarchyBuffer.append(',').append(this.frames[j].index);
                    this.hierarchyBuffer.append(']');
                    return ValueFactory.INSTANCE.forceValue(null, SqlType.Hierarchy, this.hierarchyBuffer.toString());
                }
                // An empty list is absent; in UNWIND mode this turns into a placeholder below.
                if (array.size() == 0)
                    return null;
                if (offsetOrSize == 0)
                    result = array.get(this.frames[this.depth].index);
                else {
                    // A non-zero value names one fixed element, stored as its index plus 1, so 3
                    // selects element 2. Marking the frame exhausted makes its count 1, so the
                    // list is not iterated, and an offset past the end is absent.
                    offsetOrSize--;
                    skipVariant = true;
                    this.frames[this.depth].exhausted = true;
                    if (offsetOrSize >= array.size())
                        return null;
                    result = array.get(offsetOrSize);
                }
            }
            if (result != null) {
                // Under a map ordinal, UDTs are copied and standard empty containers become null,
                // so the absence handling below applies to them.
                if (ordinal == SqlType.mapOrdinal) {
                    if (result.getType() == SqlType.UDT) {
                        result = ((UdtData)result).copy();
                        if (result.size() == 0) {
                            if (array == current)
                                array = null;
                            result = null;
                        }
                    }
                    if (result != null && result.getType().isStandard() && (result.size() == 0))
                        result = null;
                }
                else if (skipVariant == false && (ordinal == SqlType.listOrdinal || ordinal == SqlType.setOrdinal)) {
                    if (result.getType() == SqlType.UDT)
                        result = ((UdtData)result).copy();
                    if (result.getType().isStandard() && (result.size() == 0))
                        result = null;
                }
            }
            // For a 'c' type with path left, each '^' after the varint refers one level up,
            // bounded by the varint's value. Level L selects frames[depth + 1 - L]: at depth 2,
            // two markers give frame 1, whose value replaces the result.
            if ((currentType.getSymbol() == 'c') && (position < path.length)) {
                int pathIndex;
                int level;
                pathIndex = MetaPath.readVarInt(path, position);
                level = 0;
                while ((level <= pathIndex) && (path[position + level + 1] == '^'))
                    level++;
                if ((level > 0) && (level <= this.depth + 1)) {
                    int index;
                    index = this.depth + 1 - level;
                    result = this.frames[index].value;
                    ordinal = result.getType().ordinal();
                }
            }
            // If null, return a compatible "null"
            if (result == null) {
                // Only mode 0 swaps in the placeholder and records the depth; column reads return
                // null.
                if (mode == 0) {
                    result = this.nullValueFor(ordinal);
                    this.savedDepth = this.depth;
                }
                return result;
            }
            // Simple types end the recursion here
            if (ordinal >= SqlType.simpleOrdinal)
                return result;
            // if variant, just enter the variant
            if (ordinal == SqlType.variantOrdinal) {
                // The next varint names the type the variant is expected to hold here.
                int variantOrdinal = MetaPath.readVarInt(path, position);
                // if the target types are simple, no need to build an internal list
                
                if (result.getType().ordinal() >= SqlType.simpleOrdinal && variantOrdinal >= SqlType.simpleOrdinal)
                    return result;
                
                /*
                 * A simple value is wrapped in an internal list when the table requires expansion.
                 */
                if (result.getType().ordinal() >= SqlType.simpleOrdinal) {
                    /*
                     * Otherwise a list whose next path entry is 1 returns the value as it is
                     */
                    if (!this.requiresExpansion(this.clause.getMetadata())) {
                    	// Without expansion, a simple value whose expected type is a list whose
                    	// following varint is 1 is returned unwrapped; otherwise it falls through
                    	// to the type check.
                    	if (variantOrdinal == SqlType.listOrdinal && position + MetaPath.varIntSize(path, position) < path.length
                                && MetaPath.readVarInt(path, position + MetaPath.varIntSize(path, position)) == 1)
                    		return result;
                    }
                    else {
                        // With expansion, the simple value is wrapped in a one-element list and
                        // put into the root record, so later reads of the same record see the
                        // list.
                        var newResult = new ListValue(result.getName());
                        newResult.add(result);
                        this.rootRecord.put(newResult);
                        return newResult;
                    }
                }
                
                // A matching type continues past the variant varint; a mismatch yields the
                // placeholder for the expected type.
                if (result.getType().ordinal() == variantOrdinal)
                    return this.decodePath(path, position + MetaPath.varIntSize(path, position), result, mode);
                else
                    return this.nullValueFor(variantOrdinal);
            }
            // Simple values are read according to the mode, others walk the path
            if (result.getType().ordinal() >= SqlType.simpleOrdinal) {
                switch (mode) {
                case 0:
                    return this.decodePath(path, position, result, mode);
                // Column reads turn a simple value into an anonymous JSON string or an unnamed
                // binary value.
                case 1:
                    var sb = result.appendJson(new StringBuilder(), false);
                    result = ValueFactory.INSTANCE.anonymousString(sb);
                    break;
                case 2:
                    var bb = this.context.appendValue(new ByteBuilder(), result, false);
                    result = ValueFactory.INSTANCE.binaryValue(null, bb.toBinary());
                    break;
                }
            }
            else {
                // Containers recurse with the same position, since this level's element has
                // already been consumed.
                result = this.decodePath(path, position, result, mode);
            }
        }
        finally {
            // The root does not raise depth, so only non-root levels lower it here; this keeps
            // depth balanced across every early return.
            if (currentType != SqlType.Row)
                this.depth--;
        }
        return result;
    }
    
    /**
     * Whether the table path ends in a list and a column reads a non-position simple value below it
     * @param meta the table metadata
     * @return true if simple values must be wrapped in an internal list
     */
    protected boolean requiresExpansion(TableMetadata meta) {
        if ((meta == null) || (meta.getMetadata() == null))
            return false;
        // The table path's final byte is read as a type; for example, a 5-byte path is checked at
        // offset 4 and each column at offset 6.
        var lastLevel = meta.getMetadata().getBytes();
        var i = lastLevel.length - 1;
        var type = MetaPath.readVarInt(lastLevel, i);
        // Does the last level even contain a list enclosed level?
        if (type != SqlType.listOrdinal)
            return false;

        var columns = meta.getAllColumns();
        var checkPos = i + 2;
        for (var c : columns) {
            var currentLevel = c.getMetadata().getBytes();
            if (checkPos < currentLevel.length) {
                type = MetaPath.readVarInt(currentLevel, checkPos);
                // Any column with a simple, non-position type at that offset means simple values
                // must be expanded.
                if (type != SqlType.positionOrdinal && type >= SqlType.simpleOrdinal)
                    return true;
            }
        }
        return false;
    }

    /*
     * Whether a UDT path element at the position starts with '^'.
     */
    private static boolean isEncodedUdt(SqlType type, byte[] path, int position) {
        return (type == SqlType.UDT && position < path.length && MetaPath.readElement(path, position)[0] == '^');
    }

    /**
     * Works like an odometer from the innermost frame. A frame with elements has its index raised,
     * and if the index is still in range the record has another row. Otherwise the pending value
     * is dropped, that frame and deeper ones are cleared, and the next outer frame is tried. With
     * frame 1 holding 2 elements at index 0 and frame 2 holding 3 at index 2, frame 2 rolls over
     * and frame 1 moves to 1.
     */
    private boolean advanceFrames() {
        for (var i = this.frames.length - 1; i >= 0; i--) {
            var count = this.frames[i].getCount();
            if (count > 0) {
                if (count > ++this.frames[i].index)
                    return true;
                else {
                    this.pendingValue = null;
                    this.clearFramesFrom(i);
                }
            }
        }
        return false;
    }

    /**
     * Expand and read a record and target column defined through the query
     * 
     * @return true if a row was consumed
     */
    @Override
    public final boolean nextRow() {
        // Once closed, every call returns false without reading.
        if (this.closed) {
            if (this.logger.isTraceEnabled()) {
                this.logger.newEntry();
                this.logger.withPair("status", "closed");
                this.logger.log(Level.FINEST, "read");
            }
            return false;
        }
        
        // Skipped rows are read and dropped before endRow is checked; running out during the skip
        // ends the read.
        while (this.startRow > 0) {
            // Each skipped row is read and dropped and lowers startRow; skipped rows do not raise
            // rowCount.
            if (!this.readRow()) {
                if (this.logger.isTraceEnabled()) {
                    this.logger.newEntry();
                    this.logger.withPair("status", "skipped");
                    this.logger.log(Level.FINEST, "read");
                }
                return false;
            }
            this.startRow--;
        }
        
        // endRow caps the rows counted in rowCount, so with endRow 10 at most 10 rows are returned
        // after the skip.
        if (this.rowCount < this.endRow) {
            if (this.readRow()) {
                this.rowCount++;
                if (this.logger.isTraceEnabled()) {
                    this.logger.newEntry();
                    this.logger.withField("row", this.rowCount);
                    this.logger.withTag("row");
                    String columnName;
                    String value;
                    int i = 0;
                    for (var col : columnValues) {
                        columnName = (col == null) ? "" : col.getName(); 
                        // Columns whose names carry the aggregate prefix are logged with
                        // placeholder text instead of being converted.
                        value = (columnName != null && columnName.startsWith("DDTEK_AGGR")) ? "{aggregated result not available for display}" : String.valueOf(this.getValue(i++));
                        this.logger.withPair(columnName, value);
                    }
                    this.logger.withStack();
                    this.logger.log(Level.FINEST, "read");
                }
                return true;
            }
            else {
                if (this.logger.isTraceEnabled()) {
                    this.logger.newEntry();
                    this.logger.withPair("status", "not found");
                    this.logger.log(Level.FINEST, "read");
                }
                return false;
            }
        }
        
        // Reaching endRow closes the cursor, so later calls return false at once.
        this.closed = true;
        if (this.logger.isTraceEnabled()) {
            this.logger.newEntry();
            this.logger.withPair("status", "closing");
            this.logger.log(Level.FINEST, "read");
        }
        return false;
    }

    // reads the next row, unwinding nested values of the current record
    private boolean readRow() {
        // Picks one of three strategies: lazy decoding from an existing root, unwinding a nested
        // path across fetched records, or one row per fetched record.
        if (this.closed)
            return false;

        if (this.lazy) {
            // Lazy mode has only one root, so when every frame has rolled over the cursor closes.
            while (this.pendingValue == null) {
                this.pendingValue = this.decodePath(this.pathBytes, 0, null, 0);
                if (this.pendingValue == null) {
                    // if this level is complete, try to advance to the next record
                    if (!this.advanceFrames()) {
                        this.closed = true;
                        return false;
                    }
                }
            }

            this.fillColumns();

            // Advancing after filling prepares the next element; when nothing is left, the next
            // call finds the cursor closed.
            if (!this.advanceFrames())
                this.closed = true;

            return true;
        }
        else if (this.pathBytes != null) {
            // A new record is fetched only when the previous one was used up or never loaded.
            if (this.rootRecord == null) {
                if (!this.fetchRecord()) {
                    this.closed = true;
                    return false;
                }
            }
            // A flagged record counts as one row and is dropped without unwinding or filling
            // columns.
            if (this.skipCurrent) {
                this.rootRecord = null;
                return true;
            }
            // A null pending value means the current element is empty. Advancing retries the same
            // record, and running out fetches the next record, repeating until a value is found or
            // the data ends.
            while (this.pendingValue == null) {
                this.pendingValue = this.decodePath(this.pathBytes, 0, null, 0);
                if (this.pendingValue == null) {
                    // if this level is complete, try to advance to the next record
                    if (!this.advanceFrames()) {
                        this.rootRecord = null;
                        // If not? Then get the next record
                        if (!this.fetchRecord()) {
                            this.closed = true;
                            return false;
                        }
                    }
                }
            }
            this.fillColumns();
            this.unwindCount++;
            // Dropping the root once the last element is used makes the next call fetch a new
            // record.
            if (!this.advanceFrames())
                this.rootRecord = null;
            return true;
        }
        else {
            // With no table path, each fetched record is exactly one row.
            if (!this.fetchRecord()) {
                this.closed = true;
                return false;
            }
            if (this.skipCurrent) {
                this.rootRecord = null;
                return true;
            }
        }
        // fillColumns always reports success; conversion failures surface as thrown errors.
        return this.fillColumns();
    }

    private boolean fillColumns() {
        DataValue value;
        int totalCount = this.getColumnCount();
        int modeBase;
        // An empty extras map is treated like no parameters.
        var pfp = (this.parameters == null || this.parameters.getExtras() == null || this.parameters.getExtras().isEmpty()) ? null : this.parameters.getExtras();
        for (var index = 0; index < totalCount; index++) {
            var columnMetadata = this.clause.getColumn(index);
            // Binary columns are encoded with mode 2 and all others as JSON text with mode 1.
            modeBase = columnMetadata.isBinary() ? 2 : 1;
            var pathMeta = this.getColumnMeta(columnMetadata);
            value = null;
            
            // A cached column takes its parameter or default value first, and its path is decoded
            // only when neither exists.
            if (((TypedColumn)columnMetadata.getColumnSpec()).isCached())
                value = this.resolveInitialValue(columnMetadata, pfp);
            
            if (value == null) {
	            // A lazy result reads from the root for an inherited column, else from the pending value
	            if (this.lazy) {
	                if (columnMetadata.isInherited()) {
	                    // Inherited columns read from the root, so depth is reset before
	                    // decoding from the top.
	                    this.depth = 0;
	                    // Inherited columns are decoded from the root, with depth reset so frame
	                    // indices line up from 0.
	                    value = this.decodePath(pathMeta.getBytes(), 0, null, modeBase);
	                }
	                else if (this.pendingValue != null) {
	                    // decodePath raises depth on entry, so starting at savedDepth - 1 lands
	                    // the pending value back in its own frame; for example, savedDepth 2 is
	                    // re-entered at depth 2. Decoding starts right after the table path's
	                    // bytes.
	                    this.depth = this.savedDepth - 1;
	                    value = this.decodePath(pathMeta.getBytes(), (this.pathBytes == null) ? 0 : this.pathBytes.length,  this.pendingValue, modeBase);
	                    // Leaves depth at the root level for the next column.
	                    this.depth = 0;
	                }
	            }
	            else {
	                // Outside lazy mode, every column is decoded along its full path from the
	                // root, using the frame indices set while unwinding.
	                value = this.decodePath(pathMeta.getBytes(), 0, null, modeBase);
	            }
            }
            
            try {
                this.columnValues[index] = value;
            }
            catch (ArrayStoreException ex) {
                // Reported as error 9947 with the value's type, the column's type and the
                // table-qualified column name.
                throw PhoenixError.buildError(null, ex, 9947, new Object[] { value == null ? "" : value.getType().name(), columnMetadata.getType().name(), columnMetadata.getSourceTable().getName() + '.' + columnMetadata.getName() });
            }
        }
        return true;
    }
    
    /**
     * A parameter value for the column overrides its default value
     * 
     * @param column: the column metadata
     * @param parameters: argument value if any
     * @return the appropriate column initial value
     */
    private DataValue resolveInitialValue(ColumnMetadata column, Map<ColumnMetadata, Object> parameters) {
        // A parameter value is forced to the column's type. Failing that, the default value, which
        // must be a String, becomes a string value, and with neither the result is null.
        Object value = null;
        if (parameters != null) {
            value = parameters.get(column);
            if (value != null)
                return ValueFactory.INSTANCE.forceValue(column.getColumnSpec().getName(), column.getType(), value);
        }
        value = column.getColumnSpec().getDefaultValue();
        return (value == null) ? null : ValueFactory.INSTANCE.stringValue(column.getColumnSpec().getName(), (String)value);
    }
    
    protected Row createRootRecord() {
        // Sets a new empty Row on this reader and all its children, for the subclass to fill
        // during fetchRecord.
        this.setRootRecord(new Row());
        return this.rootRecord;
    }

    private void setRootRecord(Row value) {
        // Recurses so nested child readers share the same root record.
        this.rootRecord = value;
        if (this.children != null) {
            for (var r : this.children)
                r.setRootRecord(value);
        }
    }
    
    /**
     * readRow treats false as the end of data and closes the cursor. On true, decoding reads
     * rootRecord, so the implementation must have set it, for example through createRootRecord.
     */
    protected abstract boolean fetchRecord();


    @Override
    public RowReader getReader(int ordinal) {
        // Exposes the child reader at the ordinal through the RowReader interface.
        return this.getChildReader(ordinal);
    }

    /**
     * Holds one nesting level's container and the index of its element that the current row uses.
     */
    static class Frame {
        DataValue value;
        int index;
        /**
         * Set for a fixed-offset list element, so the level counts as a single element and is not
         * iterated.
         */
        boolean exhausted;

        int getCount() {
            // Ordinals strictly between tupleOrdinalAlias and simpleOrdinal are iterated by size;
            // any other value counts as one element and an empty frame as none.
            if (this.exhausted)
                return 1;
            if (this.value == null)
                return 0;
            var type = this.value.getType().ordinal();
            if ((type > SqlType.tupleOrdinalAlias) && (type < SqlType.simpleOrdinal))
                return this.value.size();
            else
                return 1;
        }

        void push(DataValue value) {
            // The first value starts at index 0. A later value with the same name replaces it but
            // keeps the index, which lets a re-decode resume in place; a value with another name
            // is ignored.
            if (this.value == null) {
                // this is the beginning of a value
                this.index = 0;
                this.value = value;
            }
            else if (Objects.equals(value.getName(), this.value.getName()))
                // this is another value with the same name
                this.value = value;
        }

        void reset() {
            // Empties the frame so the next push starts a fresh iteration.
            this.value = null;
            this.index = 0;
            this.exhausted = false;
        }
    }
}
