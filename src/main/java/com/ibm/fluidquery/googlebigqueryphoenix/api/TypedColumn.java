/*
 * Describes one table column whose type descriptor comes from the connection's type system, plus a
 * formatting string, an optional regular expression and bit flags kept in the inherited flags
 * field. Types are resolved on construction or through setTypeAndSize, copies share the descriptor
 * and compiled pattern, and writeExtras and readExtras carry flags, formatting and regex as XML
 * attributes.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MemberContainer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPath;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.FieldKey;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class TypedColumn extends AbstractField {

	private String		formatting = null;
	private boolean		regexResolved = false;
	private Pattern		regexPattern = null;
	
	protected ColumnMetadata typeDescriptor;
	protected final AbstractSqlDriver connection;

	public TypedColumn(MemberContainer parent, String name) {
		super(parent, name);
		// The parent's table must be a ColumnFactory, since the driver is read from it; here the
		// column name itself is looked up as the type name, and the type's precision becomes both
		// length and precision.
		connection = ((ColumnFactory) parent.getTable()).getConnection();
		typeDescriptor = connection.getTypeSystem().findTypeByUpperName(name);
		sqlType = typeDescriptor.getSqlColumn();
		length = precision = sqlType.getPrecision();
		scale = sqlType.getScale();
	}

	public TypedColumn(MemberContainer parent, String name, String typeName, long precision, int scale) {
		// The type name is passed up as the initial name, then setName replaces it with the real
		// column name before the type is sized.
		super(parent, typeName);
		connection = ((ColumnFactory) parent.getTable()).getConnection();
		setName(name);
		setTypeAndSize(typeName, precision, scale);
	}

	/**
	 * Copies the resolved flag together with the compiled pattern, so the copy returns the same
	 * Pattern without recompiling from its formatting.
	 */
	protected TypedColumn(ColumnFactory table, TypedColumn column) { 
		super(table, column);
		connection = table.getConnection();
		typeDescriptor = column.typeDescriptor;
		formatting = column.formatting;
		scope = column.scope;
		regexResolved = column.regexResolved;
		regexPattern = column.regexPattern;
	}
	
	@Override
	protected TypedColumn copy(Map<FieldKey, String> map, boolean resolve, int newLength) { 
		// A new length of 0 keeps the current data type path; any other value builds a fresh path
		// of that length with the simple ordinal.
		MetaPath newPath = (newLength == 0) ? dataType : new MetaPath(scope.getMetadata(), newLength, SqlType.simpleOrdinal);
		return copy(map, resolve, newPath);
	}
	
	@Override
	protected TypedColumn copy(Map<FieldKey, String> map, boolean resolve, MetaPath newPath) { 
		return (TypedColumn) copyWithMetaPath(new TypedColumn((ColumnFactory)parent, this), map, resolve, newPath);
	}	

	public void setTypeAndSize(String typeName, long precision, int scale) {
		typeDescriptor = connection.getTypeSystem().findTypeByUpperName(typeName);
		// Display widths 1 and 2 take the caller's scale and precision cast to int, so width 2
		// with precision 50 and scale 0 gives length and precision 50; every other width ignores
		// the arguments and uses the descriptor's own values.
		switch(typeDescriptor.getDisplayWidth()) {
		case 1: // digits and fraction
		case 2: // length is explicitly given
			this.length = this.precision = (int) precision;
			this.scale = scale;
			break;
		default:
			this.precision = typeDescriptor.getPrecision();
			this.scale = typeDescriptor.getScale();
			this.length = this.precision;
			break;
		}
		// A resized descriptor is built from the found one when no SQL type is set yet or the
		// chosen size differs from the found type's defaults.
		if (sqlType==null || typeDescriptor.getPrecision()!=this.precision || typeDescriptor.getScale()!=this.scale)
			typeDescriptor = connection.getTypeSystem().copyType(typeDescriptor.getColumnIndex(), typeDescriptor.getColumnIndex(), (long) this.precision, this.scale, typeDescriptor.getSqlPrefix());
		sqlType = typeDescriptor.getSqlColumn();
	}

	@Override
	public boolean matches(AbstractField other) {
		// Beyond the base match, the other field must be a TypedColumn with equal formatting, null
		// matching null.
		if (!super.matches(other)) return false;
		if(!(other instanceof TypedColumn))
			return false;
		TypedColumn tc = (TypedColumn)other;
		if (!equalsNullSafe(formatting, tc.formatting)) return false;
		return true;
	}

	@Override
	public int getTypeCode() {
		return typeDescriptor.getColumnIndex();
	}

	public ColumnMetadata getTypeInfo() {
		return typeDescriptor;
	}

	public final AbstractSqlDriver getConnection() {
		return connection;
	}
	
	@Override
	protected void writeExtras(XMLStreamWriter xws) throws XMLStreamException {
		super.writeExtras(xws);
		if(isDeleteFlag())
			xws.writeAttribute("deleteFlag", "true");
		if (isTimestamp())
			xws.writeAttribute("timestamp", "true");
		if (isNotKey())
			xws.writeAttribute("notKey", "true");
		if (this.formatting != null)
			xws.writeAttribute("formatting", this.formatting);
		if (this.regexPattern != null)
			xws.writeAttribute("regex", this.regexPattern.pattern());
	}

	@Override
	protected void writeTypeAttributes(XMLStreamWriter xws, AbstractField other) throws XMLStreamException {
		// Only attributes that differ from the other field are written: precision and scale for
		// width 1, length and scale for width 2, nothing otherwise.
		int w = typeDescriptor.getDisplayWidth();
		switch (w) {
		case 1:
			if (this.precision != other.getPrecision())
				xws.writeAttribute("precision", Integer.toString(this.precision));
			if (this.scale != other.getScale())
				xws.writeAttribute("scale", Integer.toString(scale));
			break;
		case 2:
			if (length != other.getLength()) {
				xws.writeAttribute("length", Integer.toString(length));
			}
			if (scale != other.getScale()) {
				xws.writeAttribute("scale", Integer.toString(scale));
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void readExtras(XMLStreamReader xsr) throws XMLStreamException {
		super.readExtras(xsr);
		setTimestamp(readBooleanAttribute(xsr, null, "timestamp", false));
		setDeleteFlag(readBooleanAttribute(xsr, null, "deleteFlag", false));
		setNotKey(readBooleanAttribute(xsr, null, "notKey", false));
		setFormatting(xsr.getAttributeValue(null, "formatting"));
		String r = xsr.getAttributeValue(null, "regex");
		// An explicit regex attribute marks the pattern resolved, so getRegex will not derive one
		// from the formatting afterwards.
		if (r != null) {
			regexResolved = true;
			regexPattern = Pattern.compile(r);
		}
	}

	public boolean isDeleteFlag() {
		return (flags & 0x200000) != 0;
	}

	/**
	 * Each flag setter clears its bit and then ORs it back only when true, leaving the other flags
	 * untouched.
	 */
	public void setDeleteFlag(boolean deleteFlag) { flags = ((flags & ~0x200000) | (deleteFlag ? 0x200000 : 0)); }

	public boolean isTimestamp() {
		return (flags & 0x2000) != 0;
	}

	public void setTimestamp(boolean timestamp) { flags = ((flags & ~0x2000) | (timestamp ? 0x2000 : 0)); }

	public void setFormatting(String formatting) {
		formatting = ColumnMetadata.normalizeMode(formatting);
		this.formatting = formatting;
	}

	public String getFormatting() {
		return formatting;
	}

	public void setRegex(String regex) {
		regexResolved = true;
		regexPattern = Pattern.compile(regex);
	}

	public String getRegexSource() {
		Pattern p = getRegex();
		return p == null ? null : p.pattern();
	}

	// A formatting string starting with '~' holds a regular expression
	public Pattern getRegex() {
		// Resolved once and cached, null included: a formatting of ~\d+ compiles to the pattern
		// \d+, and anything without the leading tilde yields null.
		if (!regexResolved) {
			if (formatting != null && formatting.startsWith("~"))
				regexPattern = Pattern.compile(formatting.substring(1));
			else
				regexPattern = null;
			regexResolved = true;
		}
		return regexPattern;
	}

	/**
	 * The mask 0xfdffffff is the complement of 0x2000000, so only the content bit is cleared
	 * before being set again when true.
	 */
	public void setContentColumn(boolean contentColumn) { flags = ((flags & 0xfdffffff) | (contentColumn ? 0x2000000 : 0)); }

	public boolean isContentColumn() {
		return (flags & 0x2000000) != 0;
	}

	public void setHeaderColumn(boolean headerColumn) { flags = ((flags & 0xfbffffff) | (headerColumn ? 0x4000000 : 0)); }

	public boolean isHeaderColumn() {
		return (flags & 0x4000000) != 0;
	}

	public void setIgnoreErrors(boolean ignoreErrors) { flags = ((flags & 0xf7ffffff) | (ignoreErrors ? 0x8000000 : 0)); }

	public boolean isIgnoreErrors() {
		return (flags & 0x8000000) != 0;
	}

	public void setNotKey(boolean notKey) { flags = ((flags & ~0x400000) | (notKey ? 0x400000 : 0)); }

	public boolean isNotKey() {
		return (flags & 0x400000) != 0;
	}
	
}
