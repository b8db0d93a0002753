/*
 * Defines the base for named values, where each subclass supplies its SqlType, its JSON text
 * through appendJson and its binary form through writeTo. The shared helpers appendNamedJson and
 * appendQuoted write a quoted, escaped name followed by a colon, which container values use when
 * they emit named members.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Batch;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPath.MetaEntry;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ByteCodec;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

import java.io.InputStream;

/**
 * Represents a JSON-like data item that may or may not have a name.
 */
public abstract class DataValue {
	
	public static final String EMPTY_NAME = "";
	
	protected String name = EMPTY_NAME;
	
	DataValue(String name) {
		this.name = name;
	}
	
	public abstract SqlType getType();
	
	public boolean hasName() {
		// Compares by reference, not by content, so a name counts as absent only when it is the
		// same String instance as EMPTY_NAME.
		return name != EMPTY_NAME;
	}
	
	public String getName() {
		return name;
	}
	
	public abstract StringBuilder appendJson(StringBuilder sb, boolean includeName);
	
	StringBuilder appendNamedJson(StringBuilder sb) {
		return appendQuoted(sb, name).append(':');
	}
	
	public abstract void writeTo(ByteBuilder packet);
	
	public void load(InputStream bis) {
	
	}
	
	StringBuilder appendQuoted(StringBuilder sb, CharSequence raw) {
		sb.append('"');
		int ix=0;
		int limit = raw.length();
		while (ix < limit) {
			char ch = raw.charAt(ix++);
			switch (ch) {
				case '"' : sb.append("\\\""); break;
				case '\\' : sb.append("\\\\"); break;
				case '\b' : sb.append("\\b"); break;
				case '\f' : sb.append("\\f"); break;
				case '\n' : sb.append("\\n"); break;
				case '\r' : sb.append("\\r"); break;
				case '\t' : sb.append("\\t"); break;
				default:
					if ((ch >= 0x20 && ch < 0x7f)
					|| (ch > 160 && ch < 0xffef && ch != 0xfeff)) {
						// Don't need to escape
						sb.append(ch);
					} else {
						// Need to escape the character
						if (ch >= 0xd800 && ch <= 0xdfff) {
							// Surrogate: escape it together with the next character
							sb.append("\\u");
							sb.append(ByteCodec.UPPER_HEX_DIGITS[ch >> 12 & 0x0F]);
							sb.append(ByteCodec.UPPER_HEX_DIGITS[ch >> 8 & 0x0F]);
							sb.append(ByteCodec.UPPER_HEX_DIGITS[ch >> 4 & 0x0F]);
							sb.append(ByteCodec.UPPER_HEX_DIGITS[ch & 0x0F]);
							// Then take the character that follows, or 0 at the end
							if (ix < limit) {
								ch = raw.charAt(ix++);
							} else {
								ch = 0;
							}
						} 
						
						sb.append("\\u");
						sb.append(ByteCodec.UPPER_HEX_DIGITS[ch >> 12 & 0x0F]);
						sb.append(ByteCodec.UPPER_HEX_DIGITS[ch >> 8 & 0x0F]);
						sb.append(ByteCodec.UPPER_HEX_DIGITS[ch >> 4 & 0x0F]);
						sb.append(ByteCodec.UPPER_HEX_DIGITS[ch & 0x0F]);						
					}
				break;
			}
		}

		sb.append('"');
		return sb;
	}
	
	/**
	 * The base version of this and the next two methods asserts when assertions are enabled and
	 * otherwise returns false.
	 */
	public boolean readColumns(MetaEntry[] entries, int firstIndex, Batch batch, int row, int columns) {
		assert (false); // Should NEVER get here
		return false;
	}
	
	public boolean writeColumns(MetaEntry[] entries, int firstIndex, Batch batch, int row, int columns) {
		assert (false); // Should NEVER get here
		return false;
	}
	
	public boolean readColumnsFixed(MetaEntry[] entries, int firstIndex, Batch batch, int row) {
		assert (false); // Should NEVER get here
		return false;
	}

	
	/**
	 * The base version throws; ArrayValue and ObjectValue override it with their element counts.
	 */
	public int size() {
		throw new UnsupportedOperationException();
	}
	
}
