/*
 * Reads a user element from a StAX stream into a name, an optional default schema name and an
 * array of SchemaRef entries taken from its UseSchema children. getDefaultSchemaName prefers the
 * explicit attribute and otherwise uses the first listed schema. The schema array is null until
 * parse or setSchemas runs, so the count and index accessors need one of those first.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.ArrayList;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class MetaUser extends FieldKey {
	static String footprint = "$Revision$";

	private SchemaRef[] schemas;
	private String defaultSchemaName;

	/**
	 * Stops at the first END_ELEMENT it meets; each SchemaRef.parse consumes its UseSchema end
	 * tag, so when those children hold no elements the stop is the user's own end tag.
	 */
	void parse(MetaDatabase mdb, XMLStreamReader reader) throws XMLStreamException {
		this.name = reader.getAttributeValue(null, "name");
		this.defaultSchemaName = reader.getAttributeValue(null, "defaultSchema");
		// The log entry and its pairs are built only when trace logging is on.
		if (mdb.logger.isTraceEnabled()) {
			mdb.logger.newEntry();
			mdb.logger.withPair("name", this.name);
			mdb.logger.withPair("defaultSchemaName", this.defaultSchemaName);
			mdb.logger.log(Level.FINE, "MetaUser.initialize");
		}
		ArrayList<SchemaRef> schemas = new ArrayList<SchemaRef>();
		int eventType = reader.next();
		while (eventType != XMLStreamReader.END_ELEMENT) {
			if (eventType == XMLStreamReader.START_ELEMENT) {
				requireElement(reader, "UseSchema");
				SchemaRef ref = new SchemaRef();
				ref.parse(reader);
				schemas.add(ref);
			}
			eventType = reader.next();
		}
		this.schemas = new SchemaRef[schemas.size()];
		schemas.toArray(this.schemas);
	}

	public SchemaRef[] getSchemas() {
		return this.schemas;
	}

	public void setSchemas(SchemaRef[] schemas) {
		this.schemas = schemas;
	}

	public int getSchemaCount() {
		return this.schemas.length;
	}

	public SchemaRef getSchema(int index) {
		return this.schemas[index];
	}

	public void setDefaultSchemaName(String name) {
		this.defaultSchemaName = name;
	}

	/**
	 * Example: with no defaultSchema attribute and schemas sales then hr, returns sales; with no
	 * schemas either, returns null.
	 */
	public String getDefaultSchemaName() {
		String defname = this.defaultSchemaName;
		if (defname != null) return defname;
		// fall back to the first schema
		if (this.schemas.length > 0) {
			SchemaRef schref = this.schemas[0];
			defname = schref.getName();
		}
		return defname;
	}
}
