/*
 * Describes one field of a table's metadata: its native type, its size settings (length,
 * precision, scale), the capability and normalizer bits it keeps in the inherited flags, the
 * filter operators it allows, and an optional option set. readXml and writeXml store a field as
 * one empty Field element. Most attributes are written only where they differ from the template
 * field that the database returns for the same native type, and on reading, that template supplies
 * every missing value. Both methods finish by calling readExtras or writeExtras, through which
 * subclasses add their own attributes. setSqlType must be called before validate, getSqlType,
 * getSqlWidth or toString use the SQL type.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Assertions;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

public abstract class AbstractField extends MetaItem {
	/**
	 * Native type name, fixed at construction; it is also the key used to look up the template
	 * field that supplies XML defaults.
	 */
	final protected String nativeType;

	protected int length;
	protected int precision;
	protected int scale;

	/**
	 * Bitmask of allowed filter operators made from the OP_ constants below; allowsFilter tests
	 * against it.
	 */
	protected int filterable;
	protected OptionSet optionSet;
	protected String defaultValue;
	protected DataType sqlType;

	/**
	 * Maps each single-operator bit, OP_EQ through OP_NOTNULL, to its name; it is filled in the
	 * static block at the end and has no entry for OP_NONE or OP_ALL.
	 */
	public static final Map<Integer, String> OPERATOR_NAMES;

	protected AbstractField(MemberContainer owner, String nativeType) {
		super(owner.getTable());
		// Sets bits 0x40, 0x80 and 0x100 in the inherited flags; readXml clears 0x40 again, and
		// matches ignores it when comparing.
		this.flags |= 0x1c0;
		this.nativeType = nativeType;

		// A field nested in a ComplexField records it as scope, and getOwner then returns that
		// instead of the table.
		if (owner instanceof ComplexField) {
			this.scope = (ComplexField) owner;
		}
	}

	/** Copy-constructor */
	protected AbstractField(MetaObject newParent, AbstractField rhs) {
		// Copies each setting and attaches the copy to newParent; dataType, optionSet and sqlType
		// are the same objects as in rhs, not duplicates.
		super(newParent);
		name = rhs.name;
		dataType = rhs.dataType;
		flags = rhs.flags;
		nativeType = rhs.nativeType;
		length = rhs.length;
		precision = rhs.precision;
		scale = rhs.scale;
		filterable = rhs.filterable;
		position = rhs.position;
		defaultValue = rhs.defaultValue;
		label = rhs.label;
		alias = rhs.alias;
		optionSet = rhs.optionSet;
		sqlType = rhs.sqlType;
	}

	public boolean matches(/* not null */AbstractField rhs) {
		// Compares descriptive settings only: position, optionSet and sqlType are left out, and
		// flag bit 0x40 is masked off on both sides.
		if (name.equals(rhs.name) && nativeType.equals(rhs.nativeType) && MetaPath.equalPaths(dataType, rhs.dataType)
				&& (flags & ~0x40) == (rhs.flags & ~0x40) && length == rhs.length
				&& precision == rhs.precision && scale == rhs.scale && filterable == rhs.filterable
				&& equalsNullSafe(defaultValue, rhs.defaultValue) && equalsNullSafe(label, rhs.label)
				&& equalsNullSafe(alias, rhs.alias))
			return true;
		return false;
	}

	/** Returns whether two objects are equal, handling null values. */
	protected static boolean equalsNullSafe(/* Nullable */Object a, /* Nullable */Object b) {
		// The identity test covers two nulls; otherwise a non-null a decides through equals.
		return a == b || a != null && a.equals(b);
	}

	/** returns whether two Maps are equal. */
	protected static boolean mapsEqual(/* Nullable */Map<?, ?> a, /* Nullable */Map<?, ?> b) {
		if (a == b) // covers pair (null, null)
			return true;
		if (a == null || b == null)
			return false;
		if (a.size() != b.size())
			return false;
		for (Map.Entry<?, ?> e : a.entrySet()) {
			// Presence is checked apart from the value, so a key mapped to null in a does not
			// match a key that is absent from b.
			if (!b.containsKey(e.getKey())) {
				return false;
			}
			if (!equalsNullSafe(e.getValue(), b.get(e.getKey()))) {
				return false;
			}
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected void copyNameFrom(/* not null */FieldKey from) {
		super.copyNameFrom(from);
		// The cast requires from to be an AbstractField, and any other FieldKey throws
		// ClassCastException; nativeType is final and keeps its own value.
		final AbstractField rhs = (AbstractField) from;
		flags = rhs.flags;
		length = rhs.length;
		precision = rhs.precision;
		scale = rhs.scale;
		filterable = rhs.filterable;
		position = rhs.position;
		optionSet = rhs.optionSet;
		defaultValue = rhs.defaultValue;
		label = rhs.label;
		alias = rhs.alias;
		sqlType = rhs.sqlType;
	}

	/** {@inheritDoc} */
	@Override
	final protected void readXml(/* not null */XMLStreamReader xmlReader) throws XMLStreamException {
		name = xmlReader.getAttributeValue(null, "name");

		String metaPath = xmlReader.getAttributeValue(null, "metaPath");
		dataType = MetaPath.fromString(metaPath == null ? name + "/*" : metaPath);

		// Template field for this native type: each capability, size and filter attribute missing
		// from the element takes its value from it.
		final AbstractField ft = parent.schema.database.getTable(nativeType);

		// capabilities
		flags = flags & ~0x40; // clear the flag that was on at creation time.
		// Attribute names are paired with setters by line, not by matching words; for example,
		// "nullable" drives setReadOnly. writeXml uses the same pairings, so a change here must be
		// made there too.
		setReadOnly(readBooleanAttribute(xmlReader, null, "nullable", ft.isReadOnly()));
		setSynthetic(readBooleanAttribute(xmlReader, null, "unique", ft.isSynthetic()));
		setIndexed(readBooleanAttribute(xmlReader, null, "generated", ft.isIndexed()));
		setNullable(readBooleanAttribute(xmlReader, null, "computed", ft.isNullable()));
		// Parsed after the flags above and before setExternalId, which writes bit 0x1000, the same
		// bit parseNormalizer uses for HIERARCHY; the externalId attribute or the template's value
		// therefore has the last word on that bit.
		flags = parseNormalizer(xmlReader.getAttributeValue(null, "normalizer"), flags);
		setEnabled(readBooleanAttribute(xmlReader, null, "updateable", ft.isEnabled()));
		setVisible(readBooleanAttribute(xmlReader, null, "createable", ft.isVisible()));
		setAggregatable(readBooleanAttribute(xmlReader, null, "aggregatable", ft.isAggregatable()));
		setGroupable(readBooleanAttribute(xmlReader, null, "groupable", ft.isGroupable()));
		setRefId(readBooleanAttribute(xmlReader, null, "refid", ft.isRefId()));
		setRowId(readBooleanAttribute(xmlReader, null, "rowid", ft.isRowId()));
		setCaseSensitive(readBooleanAttribute(xmlReader, null, "caseSensitive", ft.isCaseSensitive()));
		setExternalId(readBooleanAttribute(xmlReader, null, "externalId", ft.isExternalId()));

		length = readIntAttribute(xmlReader, null, "length", ft.length);
		precision = readIntAttribute(xmlReader, null, "precision", ft.precision);
		scale = readIntAttribute(xmlReader, null, "scale", ft.scale);
		filterable = readIntAttribute(xmlReader, null, "filterable", ft.filterable);
		position = readIntAttribute(xmlReader, null, "primaryKeyOrdinal", ft.position);
		// A row-id field with no key ordinal (-1) gets ordinal 0.
		if (this.position == -1 && this.isRowId()) {
			this.position = 0;
		}
		final String optionSetName = xmlReader.getAttributeValue(null, "optionSet");
		// The named set is looked up in the database; without the attribute, optionSet keeps the
		// value it already had.
		if (optionSetName != null) {
			optionSet = parent.getDatabase().getOptionSet(optionSetName);
		}
		// Either the unqualified attribute or the namespaced one turns caching on; a missing
		// unqualified attribute takes its default from the type template.
		final boolean echoed = readBooleanAttribute(xmlReader, null, "echoed", ft.isCached())
				|| readBooleanAttribute(xmlReader, "http://vendor.example/cloud/native/zephyr", "echoed", false);
		setCached(echoed);
		defaultValue = xmlReader.getAttributeValue(null, "defaultValue");
		label = xmlReader.getAttributeValue(null, "label");
		alias = xmlReader.getAttributeValue(null, "remark");

		// Subclass attributes are read while the reader is still on the start element, before it
		// is advanced below.
		readExtras(xmlReader);

		// Advances to the next END_ELEMENT event; for the empty element that writeXml produces,
		// this is the field's own end tag, where the caller resumes.
		int eventType = xmlReader.getEventType();
		while (eventType != XMLStreamConstants.END_ELEMENT) {
			eventType = xmlReader.next();
		}
	}

	@Override
	final protected void writeXml(/* not null */XMLStreamWriter out) throws XMLStreamException {
		// An empty element, so all data goes into attributes and nothing can be nested inside it.
		out.writeEmptyElement("Field");

		// The name is skipped only for a field that has a scope and no name.
		if (name != null || scope == null)
			out.writeAttribute("name", name);

		if (dataType != null && !dataType.toPlainString().equals(name + "/*"))
			out.writeAttribute("metaPath", dataType.toPlainString());

		// Normalizer bits are written as names such as "POSITION KEY", or not at all when none is
		// set.
		final String normalizer = normalizerToString(flags);
		if (normalizer != null) {
			out.writeAttribute("normalizer", normalizer);
		}
		out.writeAttribute("nativeType", nativeType);
		// Each capability below is written only when it differs from this template, which matches
		// the defaults readXml applies.
		final AbstractField ft = parent.schema.database.getTable(nativeType);

		// capabilities
		if (isReadOnly() != ft.isReadOnly()) {
			out.writeAttribute("nullable", Boolean.toString(isReadOnly()));
		}
		if (isSynthetic() != ft.isSynthetic()) {
			out.writeAttribute("unique", Boolean.toString(isSynthetic()));
		}
		if (isIndexed() != ft.isIndexed()) {
			out.writeAttribute("generated", Boolean.toString(isIndexed()));
		}
		if (isNullable() != ft.isNullable()) {
			out.writeAttribute("computed", Boolean.toString(isNullable()));
		}
		if (isEnabled() != ft.isEnabled()) {
			out.writeAttribute("updateable", Boolean.toString(isEnabled()));
		}
		if (isVisible() != ft.isVisible()) {
			out.writeAttribute("createable", Boolean.toString(isVisible()));
		}
		if (isAggregatable() != ft.isAggregatable()) {
			out.writeAttribute("aggregatable", Boolean.toString(isAggregatable()));
		}
		if (isGroupable() != ft.isGroupable()) {
			out.writeAttribute("groupable", Boolean.toString(isGroupable()));
		}
		if (isCached() != ft.isCached()) {
			out.writeAttribute("echoed", Boolean.toString(isCached()));
		}
		if (isRefId() != ft.isRefId()) {
			out.writeAttribute("refid", Boolean.toString(isRefId()));
		}
		// primaryKeyOrdinal is written whenever it differs from the template, independent of the
		// row-id bit.
		if (isRowId() != ft.isRowId()) {
			out.writeAttribute("rowid", Boolean.toString(isRowId()));
		}
		if (this.position != ft.position) {
			out.writeAttribute("primaryKeyOrdinal", Integer.toString(this.position));
		}
		if (isExternalId() != ft.isExternalId()) {
			out.writeAttribute("externalId", Boolean.toString(isExternalId()));
		}
		if (isCaseSensitive() != ft.isCaseSensitive()) {
			out.writeAttribute("caseSensitive", Boolean.toString(isCaseSensitive()));
		}

		// Length, precision and scale go through an overridable hook, so a subclass can change
		// which of them are written.
		writeTypeAttributes(out, ft);

		if (filterable != ft.filterable) {
			out.writeAttribute("filterable", Integer.toString(filterable));
		}
		// Option set, default value, label and remark are written whenever they are set, without
		// comparing them to the template.
		if (optionSet != null) {
			out.writeAttribute("optionSet", optionSet.name);
		}
		if (defaultValue != null)
			out.writeAttribute("defaultValue", defaultValue);
		if (label != null)
			out.writeAttribute("label", label);
		if (alias != null)
			out.writeAttribute("remark", alias);
		writeExtras(out);
	}

	/** write dataType-specific attributes like string length or numeric precision. */
	protected void writeTypeAttributes(/* not null */XMLStreamWriter out, /* not null */AbstractField defaultSettings)
			throws XMLStreamException {
		if (this.length != defaultSettings.length) {
			out.writeAttribute("length", Integer.toString(this.length));
		}
		if (this.precision != defaultSettings.precision) {
			out.writeAttribute("precision", Integer.toString(this.precision));
		}
		if (this.scale != defaultSettings.scale) {
			out.writeAttribute("scale", Integer.toString(this.scale));
		}
	}

	/** An opportunity for derived classes to add more attributes. */
	protected void writeExtras(/* not null */XMLStreamWriter out) throws XMLStreamException {
	}

	/** An opportunity for derived classes to read more attributes. */
	protected void readExtras(/* not null */XMLStreamReader xmlReader) throws XMLStreamException {
	}

	/**
	 * Gets the normalizer bits of the flags.
	 */
	int getNormalizerMask() {
		// Selects bits 0x10000, 0x8000, 0x4000 and 0x1000, which normalizerToString reads as
		// position, JSONIFY, RAWDATA and HIERARCHY; the KEY bit 0x20000 is not part of this mask.
		return flags & 0x1d000;
	}

	/**
	 * Gets the normalizers of this field.
	 *
	 * @return a space-delimited string of POSITION or HIERARCHY, JSONIFY, RAWDATA and KEY, or null if there is no normalizer applicable to this field.
	 */
	public String getNormalizerName() {
		return normalizerToString(flags);
	}

	static String normalizerToString(int flags) {
		// Appends names in a fixed order, each followed by a space, then trims the last space; for
		// flags 0x10000 | 0x8000 | 0x20000 the result is "POSITION JSONIFY KEY".
		StringBuilder normalizer = new StringBuilder();
		if ((flags & 0x10000) != 0) {
			// Bit 0x1000 counts only together with 0x10000, where it switches POSITION to
			// HIERARCHY; it is the same bit that isExternalId reads.
			normalizer.append((flags & 0x1000) != 0 ? "HIERARCHY " : "POSITION ");
		}
		// JSONIFY and RAWDATA share the two bits 0xc000 and are printed only when exactly one of
		// them is set; with both set, neither name appears.
		if ((flags & 0xc000)
				== 0x8000) {
			normalizer.append("JSONIFY ");
		}
		if ((flags & 0xc000)
				== 0x4000) {
			normalizer.append("RAWDATA ");
		}
		if ((flags & 0x20000) != 0) {
			normalizer.append("KEY ");
		}
		// No normalizer gives null, which writeXml takes as the cue to leave the attribute out.
		if (normalizer.length() == 0) {
			return null;
		}
		normalizer.setLength(normalizer.length() - 1);
		return normalizer.toString();
	}

	/** Parses a string of space-delimited normalizer names into the normalizer bits of the given flags.
	 * @param json names, e.g. "JSONIFY KEY"
	 * @param original the flags to start from
	 * @return the flags with their normalizer bits replaced
	 */
	static int parseNormalizer(/* Nullable */String json, int original) {
		// clear the normalizer bits
		int mask = original & ~0x3c000;
		// Names are matched as substrings, so order and separators don't matter; "JSONIFY RAWDATA"
		// sets both 0xc000 bits, which normalizerToString then prints as neither.
		if (json != null) {
			if (json.contains("POSITION"))
				mask |= 0x10000;
			// HIERARCHY also sets the position bit, because normalizerToString looks at 0x1000
			// only when 0x10000 is set.
			if (json.contains("HIERARCHY"))
				mask |= 0x11000; // position and hierarchy
			if (json.contains("JSONIFY"))
				mask |= 0x8000;
			if (json.contains("RAWDATA"))
				mask |= 0x4000;
			if (json.contains("KEY")) { // KEY can go along with other flags
				mask |= 0x20000;
			}
		}
		return mask;
	}

	@Override
	protected void validate(/* not null */RequestContext context) {
		// The native driver must call setSqlType before validation, since the type accessors and
		// toString cast or dereference it.
		Assertions.check(sqlType != null,
				"expecting native driver to set hsqlType");
	}

	protected void readChild(/* not null */XMLStreamReader xmlReader) throws XMLStreamException {
		// Only checks that the reader is on a Child element and reads nothing further.
		requireElement(xmlReader, "Child");
	}

	@Override
	public MetaObject getTable() {
		// Returns parent even for a field nested under a ComplexField; getOwner is the method that
		// returns the nested owner.
		return this.parent;
	}

	public OptionSet getOptionSet() {
		return this.optionSet;
	}

	public String getNativeType() {
		return this.nativeType;
	}

	public String getNativeTypeName() {
		return this.nativeType;
	}

	public abstract int getTypeCode();

	public int getSqlWidth() {
		// Casts to SqlDataType, so the stored type must be one; a null sqlType throws
		// NullPointerException.
		return ((SqlDataType) this.sqlType).sqlWidth;
	}

	// -- Capabilities ---------------------------------------------------
	public void setGroupable(boolean value) {
		// Each capability setter clears its bit and sets it again only when value is true, leaving
		// all other flag bits as they were.
		this.flags = (this.flags & ~0x20000000)
				| (value ? 0x20000000 : 0);
	}

	public boolean isGroupable() {
		return (this.flags & 0x20000000) != 0;
	}

	public void setAggregatable(boolean value) {
		this.flags = (this.flags & ~0x10000000) | (value ? 0x10000000 : 0);
	}

	public boolean isAggregatable() {
		return (this.flags & 0x10000000) != 0;
	}

	public boolean isRefId() {
		return (this.flags & 0x200) != 0;
	}

	public void setRefId(boolean value) {
		this.flags = (this.flags & ~0x200) | (value ? 0x200 : 0);
	}

	public boolean isRowId() {
		return (this.flags & 0x400) != 0;
	}

	public void setRowId(boolean value) {
		this.flags = (this.flags & ~0x400) | (value ? 0x400 : 0);
	}

	public boolean isCaseSensitive() {
		return (this.flags & 0x800) != 0;
	}

	public void setCaseSensitive(boolean value) {
		this.flags = (this.flags & ~0x800) | (value ? 0x800 : 0);
	}

	public boolean isExternalId() {
		// Bit 0x1000 is also the HIERARCHY bit in normalizerToString and parseNormalizer.
		return (this.flags & 0x1000) != 0;
	}

	public void setExternalId(boolean value) {
		this.flags = (this.flags & ~0x1000) | (value ? 0x1000 : 0);
	}
	
	// ------------------------------------------------------------------------
	public int getLength() {
		return this.length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getPrecision() {
		return this.precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return this.scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public int getFilterable() {
		return filterable;
	}

	public void setFilterable(int filterable) {
		this.filterable = filterable;
	}

	public boolean isPositional() {
		// The same 0x10000 bit that normalizerToString prints as POSITION or HIERARCHY.
		return (this.flags & 0x10000) != 0;
	}

	public void setPositional(boolean value) {
		this.flags = (this.flags & ~0x10000) | (value ? 0x10000 : 0);
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean supportsOperator(int opcode) {
		// Returns false for every opcode; hasOperatorCode is the method that checks the filterable
		// mask.
		return false;
	}

	public boolean hasOperatorCode(int opCode) {
		int flag = 0;
		// maps an operator code to its filter flag
		switch (opCode) {
		case 21:
			flag = AbstractField.OP_EQ;
			break;
		case 22:
			flag = AbstractField.OP_GE;
			break;
		case 23:
			flag = AbstractField.OP_GT;
			break;
		case 24:
			flag = AbstractField.OP_LT;
			break;
		case 25:
			flag = AbstractField.OP_LE;
			break;
		case 26:
			flag = AbstractField.OP_NE;
			break;
		case 27:
			flag = AbstractField.OP_LIKE;
			break;
		case 30:
			flag = AbstractField.OP_IN;
			break;
		case 31:
			flag = AbstractField.OP_ISNULL;
			break;
		case 32:
			flag = AbstractField.OP_NOTNULL;
		}
		return allowsFilter(flag);
	}

	public boolean allowsFilter(int flag) {
		// True only when every bit of flag is in filterable: with filterable OP_EQ | OP_GE (5),
		// flag 1 passes and flag 3 (EQ | NE) fails.
		if ((flag & filterable) == flag)
			return true;
		return false;
	}

	public SqlDataType getSqlType() {
		return (SqlDataType) this.sqlType;
	}

	/**
	 * The native driver sets hsqlType.
	 */
	public void setSqlType(
			/* not null */SqlDataType hsqlType) {
		this.sqlType = hsqlType;
	}

	public MemberContainer getOwner() {
		// scope is set only for fields created under a ComplexField; all other fields report the
		// table.
		return scope == null ? parent : scope;
	}

	protected final AbstractField copyWithIndex(/* not null */AbstractField fromHere, /* not null */Map<FieldKey, String> sourceName,
			boolean posKey, int ordinal) {
		// Ordinal 0 keeps this field's own dataType; any other ordinal builds a positional
		// MetaPath from the scope's metadata, which needs scope to be set.
		return copyWithMetaPath(fromHere, sourceName, posKey, ordinal == 0
				? dataType
				: new MetaPath(this.scope.getMetadata(), ordinal, SqlType.simpleOrdinal));
	}

	protected final AbstractField copyWithMetaPath(/* not null */AbstractField fromHere,
			/* not null */Map<FieldKey, String> sourceName, boolean posKey,
			/* not null */MetaPath dataType) {
		// Changes fromHere itself and returns it, rather than making a new object.
		fromHere.dataType = dataType; 
		if (posKey) {
			// The name is blanked before assignName runs, so the name recorded below is whatever
			// assignName leaves.
			fromHere.name = ""; // unnamed
			assignName(fromHere, null);
		}
		// The map records each field against the name it ends up with.
		sourceName.put(fromHere, fromHere.name);
		return fromHere;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		appendQualifiedName(sb);
		sb.append(" <").append(nativeType);
		// Dereferences sqlType, so setSqlType must have been called; the type code decides how the
		// size follows the native type.
		switch (this.sqlType.getTypeCode()) {
		// types sized by length
		case -10:
		case -9:
		case -8:
		case -7:
		case -4:
		case -3:
		case -2:
		case -1:
		case 1:
		case 12:
		case 14:
		case 15:
		case 30:
		case 40:
		case 60:
		case 61:
		case 100:
		case 2004:
		case 2005:
		case 2011:
			// Length-sized codes print as nativeType(length).
			sb.append('(').append(this.length).append(')');
			break;
		// types sized by precision and scale
		case 2:
		case 3:
			// Precision-and-scale codes print as nativeType(precision,scale), for example (10,2).
			sb.append('(').append(this.precision).append(',').append(this.scale)
					.append(')');
			break;
		// types sized by scale only
		case 9:
		case 92:
		case 93:
		case 94:
		case 95:
		case 106:
		case 110:
		case 112:
		case 113:
			sb.append('(').append(this.scale).append(')');
			break;
		// Any other code prints only the native type, with no size.
		default:
			break;
		}
		sb.append('>');
		return sb.toString();
	}

	@Override
	public String getPath() {
		// The path is the table name, a dot, then the field's metaPath or its name.
		return this.appendQualifiedName(new StringBuilder()).toString();
	}

	private StringBuilder appendQualifiedName(/* not null */StringBuilder sb) {
		// A table without a name still gets the dot, so the path then starts with '.'.
		if (getTable().name != null)
			MetaPath.appendEscapedTo(sb, getTable().name, true);
		sb.append('.');
		// With no dataType the escaped name is used; with neither, only the table part and dot
		// remain.
		if (dataType == null) {
			if (name != null)
				MetaPath.appendEscapedTo(sb, name, true);
		} else {
			dataType.format(sb);
		}
		return sb;
	}

	/**
	 * Each operator is one bit, so filterable can hold any combination; OP_ALL (1023) is all ten
	 * bits together.
	 */
	public static final int OP_NONE = 0;
	public static final int OP_EQ = 1;
	public static final int OP_NE = 2;
	public static final int OP_GE = 4;
	public static final int OP_GT = 8;
	public static final int OP_LE = 16;
	public static final int OP_LT = 32;
	public static final int OP_LIKE = 64;
	public static final int OP_IN = 128;
	public static final int OP_ISNULL = 256;
	public static final int OP_NOTNULL = 512;
	public static final int OP_ALL = 1023;

	static {
		// Names are built in a local map and assigned to the final field once complete.
		Map<Integer, String> names = new HashMap<Integer, String>();
		names.put(OP_EQ, "EQ");
		names.put(OP_NE, "NE");
		names.put(OP_GE, "GE");
		names.put(OP_GT, "GT");
		names.put(OP_LE, "LE");
		names.put(OP_LT, "LT");
		names.put(OP_LIKE, "LIKE");
		names.put(OP_IN, "IN");
		names.put(OP_ISNULL, "ISNULL");
		names.put(OP_NOTNULL, "NOTNULL");
		OPERATOR_NAMES = names;
	}
}
