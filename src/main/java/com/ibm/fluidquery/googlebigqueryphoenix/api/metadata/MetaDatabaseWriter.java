/*
 * Serializes a database configuration as XML. When error logging is on it first logs the map info
 * name, the schema list and the map, user and adapter. It then writes a version 3 Database root
 * holding one User and one Map element, plus the MapDatabase section when connection info exists.
 * Stream errors are turned into the database executor's wrapped error.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.io.OutputStream;
import java.util.List;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.schematool.SchemaViewItem;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;

public class MetaDatabaseWriter extends XmlWriter implements MetaHandler {

    static String footprint = "$Revision$";

    /**
     * Writes the database configuration to the given stream.
     */
    public void write(MetaDatabase database, final String adapter, final String user, final String map,
                      final String sessionOptions, final String configOptions,
                      List<SchemaViewItem> schemaView, OutputStream out, ConnectionProperties2 connectionProperties)
            throws ProtocolException
    {
        AsyncLogBuilder logger = database.getLogger();
        if (logger.isErrorEnabled()) {
            logger.withName(")|( Writing .config");
            if (database.getConnectInfo() != null) {
                logger.withPair("mapInfo", database.getConnectInfo().getName());
            }
            if (database.getSchema() != null) {
                StringBuilder sb = new StringBuilder();
                // Builds a comma-separated schema list with '*' after each enabled one; e.g. A
                // enabled and B disabled gives "A*, B". The separator is skipped by identity with
                // the first array element.
                for (Schema2 sch : database.getSchema().schemas) {
                    if (sch != database.getSchema().schemas[0]) {
                        sb.append(", ");
                    }
                    sb.append(sch.name);
                    if (sch.enabled) {
                        sb.append('*');
                    }
                }
                logger.withPair("dbs", sb.toString());
            }
            logger.withPair("map", map);
            logger.withPair("user", user);
            logger.withPair("adapter", adapter);
            logger.log(Level.FINE, "MetaDatabase");
        }
        try {
            start(out);
            writeStartElement("Database");
            writeNamespace(null, "http://driver.example/cloud/config");
            writeIntAttribute("version", 3);
            // migrationVersion is omitted when it is zero or equal to the flags value; the loader
            // then falls back to the version attribute for the open count.
            if (database.getOpenCount() != 0 && database.getOpenCount() != database.getFlags()) {
                writeIntAttribute("migrationVersion", database.getOpenCount());
            }
            // The map name doubles as the user's default schema.
            writeUser(user, map);
            writeMap(map, adapter, sessionOptions, configOptions, schemaView);

            if (database.getConnectInfo() != null) {
                // Guarded by the same check as the mapInfo log pair, so a database without
                // connection info writes no MapDatabase section.
                MapDatabase.write(database, this, connectionProperties );
            }
            writeEndElement();// Database
            finish();

        } catch (XMLStreamException ex) {
            throw database.executor.wrappedError(ex);
        }
    }

    /**
     * Writes a User with two UseSchema children, the default schema first and then PUBLIC; under
     * StAX rules each writeAttribute after writeEmptyElement lands on that empty element.
     */
    private void writeUser(String name, String defaultSchema)
        throws XMLStreamException
    {
        writeStartElement("User");
        {
            writeAttribute("name", name);
            writeAttribute("defaultSchema", defaultSchema);
            writeEmptyElement("UseSchema");
            writeAttribute("name", defaultSchema);
            writeEmptyElement("UseSchema");
            writeAttribute("name", "PUBLIC");
        }
        writeEndElement();// User
    }

    private void writeMap(String name, String type, String sessionOptionsStr, String configOptionsStr,
                          List<SchemaViewItem> schemaViewList)
        throws XMLStreamException
    {
        writeStartElement("Map");
        {
            writeAttribute("name", name);
            writeAttribute("type", type);

            // Null or empty option strings leave their element out entirely.
            if (configOptionsStr != null && configOptionsStr.length() > 0) {
                writeStartElement("ConfigOptions");
                writeCharacters(configOptionsStr);
                writeEndElementRaw();
            }

            if (sessionOptionsStr != null && sessionOptionsStr.length() > 0) {
                writeStartElement("SessionOptions");
                writeCharacters(sessionOptionsStr);
                writeEndElementRaw();
            }

            // SchemaView appears only for a non-empty list and carries its own version attribute;
            // each item writes its own XML through this writer.
            if (schemaViewList != null && schemaViewList.size() > 0) {
                writeStartElement("SchemaView");
                writeAttribute("version", "3");

                for (SchemaViewItem item : schemaViewList) {
                    item.writeXml(this);
                }

                writeEndElement();//SchemaView
            }
        }
        writeEndElement();// Map
    }
}
