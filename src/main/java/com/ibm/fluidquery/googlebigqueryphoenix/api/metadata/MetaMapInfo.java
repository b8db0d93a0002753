/*
 * Reads one map element from a StAX stream into this object: the name and type attributes first,
 * then the ConfigOptions, SessionOptions and SchemaView children, while any other child is
 * skipped. For SchemaView, readSchemaViews derives identifier casing from the configOptions
 * already stored and resolves each MappedSchema through dbInfo.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.ArrayList;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.DriverBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.schematool.SchemaViewItem;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;

public class MetaMapInfo extends FieldKey {

	private String adapterType;  // attributes
	private String sessionOptions;
	private String configOptions;
	private ArrayList<SchemaViewItem> schemaViews;
	private int version = 0;
	
		
	/**
	 * Expects the reader on the map element's start tag and returns on that element's end tag.
	 * Each branch leaves the reader on its child's end tag, so the next() at the bottom moves past
	 * it.
	 */
	void initialize(MetaDatabase mdb, XMLStreamReader xmlsr, DriverBase dbInfo) throws XMLStreamException, ProtocolException {

		int event;

		// element level attributes

		setName(xmlsr.getAttributeValue(null, "name"));
		adapterType = xmlsr.getAttributeValue(null, "type");

		if (mdb.logger.isErrorEnabled()) {
			mdb.logger.newEntry();
			mdb.logger.withPair("name", name);
			mdb.logger.withPair("adapter", adapterType);
			mdb.logger.log(Level.FINE, "MetaMapInfo.initialize");
		}

		// process child elements

		event = xmlsr.next();

		while (event != XMLStreamReader.END_ELEMENT) {

			if (event != XMLStreamReader.START_ELEMENT) {
				event = xmlsr.next();
				continue;
			}

			String elementName = xmlsr.getLocalName();

			if (elementName.compareTo("ConfigOptions") == 0) {
				configOptions = xmlsr.getElementText();

			} else if (elementName.compareTo("SessionOptions") == 0) {
				sessionOptions = xmlsr.getElementText();
			} else if (dbInfo != null && elementName.compareTo("SchemaView") == 0) {
				this.schemaViews = readSchemaViews(xmlsr, dbInfo);
			} else {

				// skip the unknown element and everything nested in it
				int eleCount = 1;
				boolean done = false;

				while (!done) {

					event = xmlsr.next();

					if (event == XMLStreamReader.START_ELEMENT) {
						eleCount++;
					} else if (event == XMLStreamReader.END_ELEMENT) {
						if (0 == --eleCount)
							done = true;
					}
				}
			}

			event = xmlsr.next();
		}

	}
	
	ArrayList<SchemaViewItem> readSchemaViews(XMLStreamReader xmlsr,  DriverBase dbInfo) throws XMLStreamException, ProtocolException
	{	
		int eventType;
		boolean uppercaseIdentifiers = true;
		
		// readSchemaViews reads configOptions, so ConfigOptions must come before
		// SchemaView in the XML for its settings to apply; otherwise defaults are used.
		this.version=readIntAttribute(xmlsr, null , "version", 0);

		ArrayList<SchemaViewItem> items = new ArrayList<SchemaViewItem>();
		// prescan options to find if we should uppercase
		String configPairs[] = (configOptions == null) ? new String[0] : configOptions.split(";");
		for (String pair : configPairs)
		{
				String keyAndValue[] = pair.split("=",2);
				if (keyAndValue[0].equalsIgnoreCase("UppercaseIdentifiers") && 2 == keyAndValue.length)
				{
					if (keyAndValue[1].equalsIgnoreCase("false")) {

						uppercaseIdentifiers = false;
					}
				}
		}
		
		eventType = xmlsr.next();

		// Stops at the first END_ELEMENT reached here, so each MappedSchema must be consumed
		// through its end tag before the next call to next().
		while (eventType != XMLStreamReader.END_ELEMENT) {
			
			if (eventType == XMLStreamReader.START_ELEMENT) {
				
				requireElement(xmlsr, "MappedSchema");
				String mappedSchemaName = xmlsr.getAttributeValue(null, "name");
				SchemaViewItem svi = dbInfo.findViewItem(mappedSchemaName,uppercaseIdentifiers);
				svi.readFromXml(xmlsr, dbInfo);
				items.add(svi);
			}
			eventType = xmlsr.next();
		}
		
		return items;
	}

	/**
	 * Returns null when no SchemaView child was read.
	 */
	public ArrayList<SchemaViewItem> getSchemaViews()
	{
		return schemaViews;
	}
	
	
	public String getAdapterType() {
		return adapterType;
	}

	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}

	public String getSessionOptions() {
		return sessionOptions;
	}

	public void setSessionOptions(String sessionOptions) {
		this.sessionOptions = sessionOptions;
	}

	public String getConfigOptions() {
		return configOptions;
	}

	public void setConfigOptions(String configOptions) {
		this.configOptions = configOptions;
	}

	public int getVersion()
	{
		return version;
	}
}
