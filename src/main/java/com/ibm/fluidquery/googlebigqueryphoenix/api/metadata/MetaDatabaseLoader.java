package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.logging.Level;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.DriverBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.XmlExceptions;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.ResourceSource;

/**
 * Reads and writes nothing itself; load fills a MetaDatabase from its .config XML file, optionally
 * migrating the file first.
 */
public class MetaDatabaseLoader extends FieldKey implements MetaHandler {

    /**
     * Load database's metadata from its .config persistence file.
     *
     * When the EnableSchemaMigration flag is set, the database is migrated before the file is read.
     *
     * @param database      A database instance to populate from the file.
     * @param resourceSource Source of the resources needed by the driver, including the config file.
     * @param protocol      Parent protocol of the database; provides implementation specific methods.
     * @param userName      Username to use.
     * @param skipMapDatabase Whether the MapDatabase element is skipped instead of parsed.
     * @param connectionProperties Connection properties, also passed to the migration.
     * @param fallbackProperties Further properties passed to the migration.
     */
    public static void load(MetaDatabase database, ResourceSource resourceSource, AbstractSqlDriver protocol,
                            String userName, boolean skipMapDatabase,
                            ConnectionProperties2 connectionProperties, ConnectionProperties2 fallbackProperties) {
        //################### Begin by logging the attach request #####################
        if (database.logger.isErrorEnabled()) {
            database.logger.newEntry();
            database.logger.withFlag("usemap", !skipMapDatabase);
            database.logger.withPair("Attaching to database", database.configFilePath);
            database.logger.withText(")|( Reading .config");
            database.logger.log(Level.FINE, "MetaDatabase.loadConfigFile");
        }
        // Start with a clean slate
        database.pendingEntries.clear();
        database.tablesByName.clear();

        //################### Schema migration ###########################
        if (connectionProperties.isTrue("EnableSchemaMigration")) {
            // Migration runs before the file is opened so the reader below sees the migrated
            // content; an IOException from it is rethrown as a PhoenixError.
            MetadataMigrator migrator = protocol.createResultMetadata(resourceSource, database.logger);
            try {
                migrator.migrateDatabase(database.configFilePath, connectionProperties, fallbackProperties);
            } catch (IOException ioException) {
                throw PhoenixError.ioError(ioException);
            }
        }

        int migrationVersion;
        InputStream istream;
        try {
            // A missing file is reported with code 467 and any other read failure with 452, each
            // carrying the config path.
            istream = resourceSource.openInput(database.configFilePath);
        } catch (FileNotFoundException ex) {
            throw PhoenixError.buildError(null, ex, 467, new Object[] { database.configFilePath });
        } catch (IOException ex) {
            throw PhoenixError.buildError(null, ex, 452, new Object[] { database.configFilePath });
        }

        //######### Now read from the database configuration ##############
        XMLInputFactory factory = BaseAdapter.createXmlInputFactory();

        try {
            XMLStreamReader reader = factory.createXMLStreamReader(istream, "UTF-8");
            int version;
            // Only START_ELEMENT events are handled at this level; readBody consumes the Database
            // element's children, so the next start event this loop could see is a second root,
            // which requireElement checks.
            for (int curr = reader.next(); curr != XMLStreamReader.END_DOCUMENT; curr = reader.next()) {
                switch (curr) {
                case XMLStreamReader.START_ELEMENT:
                    requireElement(reader, "Database");
                    version = readIntAttribute(reader, null, "version", 0);
                    // When migrationVersion is absent it defaults to version, so an unmigrated
                    // file records the same number in both.
                    migrationVersion = readIntAttribute(reader, null, "migrationVersion", version);
                    database.setFlags(version);
                    database.setOpenCount(migrationVersion);
                    // Only format 3 is accepted; any other version, including a missing attribute
                    // read as 0, throws after the flags and open count are already set.
                    if (3 == version) {
                        readBody(database, reader, protocol, userName, version, skipMapDatabase);
                    } else {
                        throw PhoenixError.unsupportedVersion(database.configFilePath, version, 3);
                    }
                }
            }
            reader.close();

        } catch (XMLStreamException ex) {
            throw XmlExceptions.xmlError(ex);
        }
        // The stream is closed only after a successful parse; when parsing throws, this close is
        // not reached.
        try {
            istream.close();
        } catch (IOException ex) {
            throw PhoenixError.buildError(null, ex, 452, new Object[] { database.configFilePath });
        }
    }

    /**
     * Reads the children of Database until the matching end element, collecting users, the map and
     * the MapDatabase connector.
     */
    private static void readBody(MetaDatabase database, XMLStreamReader reader, DriverBase protocol, String userName,
                          int version, boolean skipMapDatabase)
        throws XMLStreamException
    {
        MetaUser user0 = null;

        for (int curr = reader.next(); curr != XMLStreamReader.END_ELEMENT; curr = reader.next()) {
            if (curr == XMLStreamReader.START_ELEMENT) {
                String name = reader.getLocalName();
                if (name.equals("User")) {
                    MetaUser user = new MetaUser();
                    user.parse(database, reader);
                    database.tablesByName.put(user.getName(), user);
                    // The first User in document order is kept as the template for a requested
                    // user that the file does not define.
                    if (user0 == null) {
                        user0 = user;
                    }
                } else if (version > 1 && name.equals("Map")) {
                    database.connectionInfo = new MetaMapInfo();
                    database.connectionInfo.initialize(database, reader, protocol);
                } else if (version == 1 && name.equals("Schema"))  {
                    // Version 1 format: a non-local Schema element describes the map
                    String loc = reader.getAttributeValue(null, "type");
                    if (!loc.equals("local")) {
                        database.connectionInfo = new MetaMapInfo();
                        database.connectionInfo.initialize(database, reader, protocol);
                    }
                } else if (reader.getLocalName().equals("MapDatabase")) {
                    if (skipMapDatabase) {
                        MapDatabase.skipMapDatabase(reader, database);
                    } else {
                        database.connector = MapDatabase.parse(reader, database);
                    }
                }
            }
        }
        // When the requested user isn't defined, add it using the first found user as a base
        if (userName != null && user0 != null && database.tablesByName.get(userName) == null) {
            MetaUser user = new MetaUser();
            user.setDefaultSchemaName(user0.getDefaultSchemaName());
            user.setSchemas(user0.getSchemas());
            user.name = userName;
            database.tablesByName.put(userName, user);
        }
        // The array is rebuilt from the map after every load, so its order follows the map's
        // iteration order.
        Collection<MetaUser> collection = database.tablesByName.values();
        database.tables = new MetaUser[collection.size()];
        collection.toArray(database.tables);
    }

}
