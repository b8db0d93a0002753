/*
 * Reads and writes, as XML, how one native table maps to a renamed table, along with its column
 * entries. read starts at a table element and takes the mapping from the native, rename, path and
 * unpath attributes. It then collects a ColumnMeta for each column-like child until the matching
 * end element. write does the reverse for a TableMetadata. The attributes present choose the
 * nested mode, and getKind turns that mode into a node type.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeSystem;

/**
 * Table mapping metadata with its mapped columns.
 */
class TableMapping extends NamedMetadataBase implements Iterable<ColumnMeta> {
	/**
	 * Columns in the order read fills them; iterator hands out this list's own iterator.
	 */
	private final LinkedList<ColumnMeta> columns;
	final String nativeName;
	MetaPath path;
	final MetaPath unpath;
	private final NestedMode transform;

	private TableMapping(final String nativeName) {
		this(nativeName, null, null, null);
	}

	@SuppressWarnings("boxing")
	private TableMapping(final String nativeName, final MetaPath path, final MetaPath unpath, //
			final NestedMode transform) {
		this.nativeName = nativeName;
		this.path = path;
		this.unpath = unpath;
		this.transform = transform;
		this.columns = new LinkedList<ColumnMeta>();
	}

	@Override
	public Iterator<ColumnMeta> iterator() {
		return columns.iterator();
	}

	/**
	 * No transform means a plain table. For example, an element with unpath gives UNWIND and so
	 * NodeType.UNWOUND. Any other NestedMode value maps to null.
	 */
	public NodeType getKind() {
		if (transform == null) {
			return NodeType.TABLE;
		}
		switch (transform) {
		case NORMALIZE:
			return NodeType.NORMALIZED;
		case UNWIND:
			return NodeType.UNWOUND;
		default:
			return null;
		}
	}

	NestedMode getTransform() {
		return transform;
	}

	static TableMapping read(final XMLStreamReader reader, final TypeSystem<?> typeSystem) throws XMLStreamException {
		final String nativeName = MetaPath.unescape(reader.getAttributeValue(null, "native"));
		final String pathValue = reader.getAttributeValue(null, "path");
		final String unpathValue = reader.getAttributeValue(null, "unpath");
		final MetaPath path = MetaPath.fromString(pathValue);
		final MetaPath unpath = MetaPath.fromString(unpathValue);
		final TableMapping table;
		// unpath wins: an element with both attributes becomes an unwound mapping that also keeps
		// its path. path alone means normalize.
		if (unpath != null) {
			table = new TableMapping(nativeName, path, unpath, NestedMode.UNWIND);
		} else if (path != null) {
			table = new TableMapping(nativeName, path, null, NestedMode.NORMALIZE);
		} else {
			table = new TableMapping(nativeName);
		}
		table.mappedName = MetaPath.unescape(reader.getAttributeValue(null, "rename"));

		final String localName = reader.getLocalName();
		// The loop stops at the first end element whose local name equals the opening element's,
		// leaving the reader on it. Child elements with other names are passed over.
		for (int next = reader.next();; next = reader.next()) {
			if (next == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals(localName)) {
				break;
			}
			if (isStartElementNamedAny(reader, "Column", "Jsonify", "RawData", "Position", "Hierarchy")) {
				// Each column gets the path text if present, otherwise the unpath text. write
				// makes the same choice, so both directions use the same prefix.
				final ColumnMeta column = ColumnMeta.read(reader, typeSystem, pathValue == null ? unpathValue : pathValue);
				table.columns.add(column);
			}
		}
		return table;
	}

	static void write(final TableMetadata table, final TypeSystem<?> typeSystem, final MetaDatabaseWriter writer)
			throws XMLStreamException {
		String pathText = null;
		String unpathText = null;
		// The element name matches what read expects: Unwind carries unpath and an optional path,
		// Normalize only path, and Table neither.
		if (table.overrideSource != null) {
			writer.writeStartElement("Unwind");
			if (table.baseSource != null) {
				pathText = table.baseSource.toPlainString();
				writer.writeAttribute("path", pathText);
			}
			unpathText = table.overrideSource.toPlainString();
			writer.writeAttribute("unpath", unpathText);
		} else if (table.baseSource != null) {
			writer.writeStartElement("Normalize");
			pathText = table.baseSource.toPlainString();
			writer.writeAttribute("path", pathText);
		} else {
			writer.writeStartElement("Table");
		}
		writer.writeAttribute("native", MetaPath.escape(table.info.name));
		writer.writeAttribute("rename", MetaPath.escape(table.name));
		for (final ColumnMetadata column : table.getAllColumns()) {
			ColumnMeta.write(column, typeSystem, writer, pathText == null ? unpathText : pathText);
		}
		writer.writeEndElement();
	}

	@Override
	public String toString() {
		final StringBuilder s = new StringBuilder();
		s.append("[table=");
		MetaPath.appendEscapedTo(s, this.nativeName, true);
		s.append("][mapped=");
		MetaPath.appendEscapedTo(s, this.mappedName, true);
		s.append(']');
		if (this.path != null) {
			s.append("[path=").append(this.path.toString()).append(']');
		}
		if (this.unpath != null) {
			s.append("[path=").append(this.unpath.toString()).append(']');
		}
		if (this.transform != null) {
			s.append('[').append(this.transform.toString()).append(']');
		}
		return s.toString();
	}
}
