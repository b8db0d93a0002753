package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.ResourceSource;

/**
 * MetadataMigrator is a base class to handle migrating metadata from an older
 * version of the metadata XML <Database> or <Native> element to the latest version.
 */
public class MetadataMigrator
{
    private final ResourceSource storage;
    protected final AbstractSqlDriver context;
    protected final AsyncLogBuilder settings;
    
	/**
	 * The latest <Database> version that this driver version supports.
	 */
    public static final int DATABASE_VERSION = 3;

	/**
	 * The latest <Native> version that this driver version supports.
	 */
    public static final int NATIVE_VERSION = 12;
    
    /* Shared factory for reading metadata XML. */
    private static final XMLInputFactory XML_INPUT_FACTORY = BaseAdapter.createXmlInputFactory();

    /**
     * Create a metadata migrator.
     * 
     * @param context database context.
     * @param storage to access the old and new database files to migrate.
     * @param settings for writing log messages regarding migration.
     */
    public MetadataMigrator(final AbstractSqlDriver context, final ResourceSource storage, final AsyncLogBuilder settings)
    {
        this.context = context;
        this.storage = storage;
        this.settings = settings;
    }

    /**
     * Migrates a <Database> XML file to the latest version that this driver
     * version supports.
     * 
     * @param file name of the database XML config file to migrate.
     * @param oldProps of the wrapping <Auth> element of the database XML.
     * @param newProps for the generated wrapping <Auth> element of the database XML.
     * @throws IOException if unable to read file to possibly migrate.
     */
    public final void migrateDatabase(final String file, final ConnectionProperties2 oldProps, final ConnectionProperties2 newProps) throws IOException
    {
        migrate(file, "Database", true, 2, DATABASE_VERSION, oldProps, newProps);
    }

    /**
     * Migrates a Native XML file to the latest version that this driver
     * version supports.
     * 
     * @param file name of the Native XML config file to migrate.
     * @param props used for writing the migrated file.
     * @throws IOException if unable to read file to possibly migrate.
     */
    public final void migrateNative(final String file, final ConnectionProperties2 props) throws IOException
    {
        migrate(file, "Native", false, 11, NATIVE_VERSION, null, props);
    }

    /**
     * Common logic for copying the contents of the old XML file to a new XML
     * file and replacing the old file with the new file using inherited copy
     * methods for specifics of the metadata type.
     * 
     * @param file to migrate.
     * @param element XML name.
     * @param saveConfig true for a database config file, false for a native file.
     * @param minVersion of the XML.
     * @param newVersion XML.
     * @param oldProps from the old XML to save.
     * @param newProps used for writing the XML file.
     * @throws IOException
     */
    private void migrate(String file, String element, boolean saveConfig, int minVersion, int newVersion, ConnectionProperties2 oldProps, ConnectionProperties2 newProps) throws IOException
    {
        // A file with no element yields -1, which the range check below rejects as a version
        // error.
        int version = readVersion(file, element);
        if (version == newVersion)
        {
            return;
        }
        String nativeName = (saveConfig ? "config" : "native");
        // Only versions from minVersion up to the latest are accepted; a file newer than this
        // driver is refused rather than downgraded.
        if (version < minVersion || version > newVersion)
        {
            throw PhoenixError.unsupportedVersion(nativeName, version, newVersion);
        }
        // Database migration needs both property sets, native migration only the new one.
        if (newProps == null || (saveConfig && oldProps == null))
        {
            throw PhoenixError.createErrorByCodeWithArgs(9936,new Object[]{"Migrate was called where migrate does not apply. Contact support."});
        }
        // The backup and temporary names swap the extension for "-<version>.<config|native>", so
        // "a/b.xml" at version 2 becomes "a/b-2.config"; a file name with no '.' makes lastIndexOf
        // return -1 and substring throw.
        String oldFile = String.format("%s-%d.%s", file.substring(0, file.lastIndexOf('.')), version, nativeName);
        String newFile = String.format("%s-%d.%s", file.substring(0, file.lastIndexOf('.')), newVersion, nativeName);
        int permissions = ResourceSource.getPermissions(file, newProps);
        try (InputStream inputStream = storage.openInputStream(file); OutputStream outputStream = storage.openOutputStream(newFile, permissions))
        {
            XMLStreamReader xmlReader = XML_INPUT_FACTORY.createXMLStreamReader(inputStream, "UTF-8");
            XMLStreamWriter xmlWriter = XMLOutputFactory.newFactory().createXMLStreamWriter(outputStream, "UTF-8");
            if (saveConfig)
            {
                copyDatabase(version, xmlReader, xmlWriter, oldProps, newProps);
            }
            else
            {
                copyNative(version, xmlReader, xmlWriter, newProps);
            }
            xmlWriter.close();
            xmlReader.close();
        }
        catch (XMLStreamException e)
        {
            throw new IOException("Problem with XML synax in " + file, e);
        }
        // keep the old file as a backup unless one already exists
        if (!storage.exists(oldFile))
        {
            storage.move(file, oldFile);
        }
        // This runs only after both streams are closed, so the new file is complete before it
        // replaces the original name.
        storage.move(newFile, file);
    }

    /**
     * Copies a <Database> XML file, setting its version to the latest one.
     * Subclasses may override this to migrate content between versions.
     * 
     * @param version of the <Database> XML file.
     * @param xmlReader of the <Database> input file.
     * @param xmlWriter of the output file.
     * @param oldProps from the <Auth> element of the <Database> XML file.
     * @param newProps for the wrapping <Auth> element of the <Database> XML.
     * @throws XMLStreamException
     */
    public void copyDatabase(final int version, XMLStreamReader xmlReader, XMLStreamWriter xmlWriter, ConnectionProperties2 oldProps, ConnectionProperties2 newProps) throws XMLStreamException
    {
        copyElements(xmlReader, xmlWriter, "Database", DATABASE_VERSION);
    }

    /**
     * Copies a <Native> XML file, setting its version to the latest one.
     * Subclasses may override this to migrate content between versions.
     * 
     * @param version of the <Native> XML file.
     * @param xmlReader of the <Native> input file.
     * @param xmlWriter of the output file.
     * @param newProps used for writing the XML file.
     * @throws XMLStreamException
     */
    public void copyNative(final int version, XMLStreamReader xmlReader, XMLStreamWriter xmlWriter, ConnectionProperties2 newProps) throws XMLStreamException
    {
        copyElements(xmlReader, xmlWriter, "Native", NATIVE_VERSION);
    }

    /**
     * This method copies the XML document from the source reader to the
     * destination writer.
     * <p>
     * When the top element is copied, its version attribute is changed to the
     * passed latest version.
     * 
     * @param xmlReader of XML being copied from.
     * @param xmlWriter of XML being copied to.
     * @param topElement XML name to be identified with a version to be modified.
     * @param latest XML version when modifying the topElement.
     * @throws XMLStreamException
     */
    void copyElements(XMLStreamReader xmlReader, XMLStreamWriter xmlWriter, String topElement, int latest) throws XMLStreamException
    {
        String nsName = null;
        boolean database = false;
        int eventType = 0;
        String elementName = null;
        xmlWriter.writeStartDocument();
        eventType = xmlReader.next();
        while (eventType != XMLStreamReader.END_DOCUMENT)
        {
            switch (eventType)
            {
                case XMLStreamReader.START_ELEMENT:
                    elementName = xmlReader.getLocalName();
                    boolean top = topElement.equals(elementName);
                    if (top)
                    {
                        database = "Database".equals(elementName);
                    }
                    xmlWriter.writeStartElement(elementName);
                    // The default namespace is written on the first element and again wherever an
                    // element's namespace differs from the first one seen.
                    if (nsName == null || !nsName.equals(xmlReader.getNamespaceURI()))
                    {
                        xmlWriter.writeDefaultNamespace(xmlReader.getNamespaceURI());
                    }
                    if (nsName == null)
                    {
                        nsName = xmlReader.getNamespaceURI();
                    }
                    for (int i = 0; i < xmlReader.getNamespaceCount(); i++)
                    {
                        String prefix = xmlReader.getNamespacePrefix(i);
                        // Prefixed declarations are copied as they are; the default declaration
                        // was already handled above.
                        if (prefix != null && !prefix.isEmpty())
                        {
                            xmlWriter.writeNamespace(prefix, xmlReader.getNamespaceURI(i));
                        }
                    }
                    // Add attributes to element.
                    for (int i = 0; i < xmlReader.getAttributeCount(); i++)
                    {
                        String attName = xmlReader.getAttributeLocalName(i);
                        String attValue = xmlReader.getAttributeValue(i);
                        // If this is the top element and the version attribute, set the version.
                        if (top && "version".equals(attName))
                        {
                            attValue = Integer.toString(latest);
                        }
                        String attNS = xmlReader.getAttributeNamespace(i);
                        if (attNS != null && !attNS.isEmpty())
                        {
                            // Add non-default namespace attribute.
                            xmlWriter.writeAttribute(attNS, attName, attValue);
                        }
                        else
                        {
                            // Add attribute.
                            xmlWriter.writeAttribute(attName, attValue);
                        }
                    }
                    // Skip the content of MapDatabase when the context does not support it.
                    if (database && "MapDatabase".equals(elementName)
                            && !context.supportsMapDatabase())
                    {
                        // Reads forward to the matching MapDatabase end tag without writing
                        // anything, so that end tag is consumed here and the writer's open
                        // MapDatabase element is closed here as well. A nested
                        // element also named MapDatabase would end the skip early.
                        eventType = xmlReader.next();
                        while (eventType != XMLStreamReader.END_ELEMENT
                                || !"MapDatabase".equals(xmlReader.getLocalName()))
                        {
                            eventType = xmlReader.next();
                        }
                        xmlWriter.writeEndElement();
                        elementName = null;
                    }
                    break;
                case XMLStreamReader.END_ELEMENT:
                    xmlWriter.writeEndElement();
                    elementName = null;
                    break;
                case XMLStreamReader.CHARACTERS:
                case XMLStreamReader.SPACE:
                case XMLStreamReader.CDATA:
                    String value = xmlReader.getText();
                    // Strip out TRUNCATEMETHOD from Database
                    // Parameter=Value pair from <ConfigOptions>
                    if (database && "ConfigOptions".equals(elementName))
                    {
                        // Only the first TRUNCATEMETHOD pair in a text event is removed, and only
                        // when a ';' follows it; a trailing pair without ';' is kept. When i is -1
                        // the search for ';' starts at 0, which is harmless because i > -1 is also
                        // required.
                        final int i = value.indexOf("TRUNCATEMETHOD=");
                        final int semicolon = value.indexOf(';', i + 1);
                        if (i > -1 && semicolon > i)
                        {
                            // Remove the pair together with its trailing ";".
                            value = value.substring(0, i) + value.substring(semicolon + 1);
                        }
                    }
                    xmlWriter.writeCharacters(value);
                    break;
                // Comments and processing instructions are dropped from the migrated file.
                case XMLStreamReader.COMMENT:
                default:
                    break;
            }
            eventType = xmlReader.next();
        }
        xmlWriter.writeEndDocument();
    }

    /**
     * Function to read version attribute from a XML metadata file.
     * 
     * @param file with version.
     * @param element version attribute is contained in, Database or Native.
     * @return version attribute of the requested element, or -1 if there is no element.
     * @throws IOException
     */
    int readVersion(String file, String element) throws IOException
    {
        int version = -1;
        try (InputStream inputStream = storage.openInputStream(file))
        {
            XMLStreamReader xmlReader = XML_INPUT_FACTORY.createXMLStreamReader(inputStream, "UTF-8");
            int eventType = xmlReader.next();
            while (eventType != XMLStreamReader.END_DOCUMENT)
            {
                if (eventType == XMLStreamReader.START_ELEMENT)
                {
                    // The first element must be the requested one, so a Native file passed as a
                    // Database file fails here instead of reporting a version.
                    xmlReader.require(XMLStreamReader.START_ELEMENT, null, element);
                    return TextUtils.parseShort(xmlReader.getAttributeValue(null, "version"));
                }
                eventType = xmlReader.next();
            }
        }
        catch (XMLStreamException e)
        {
            throw new IOException("Problem with XML synax in " + file, e);
        }
        return version;
    }
}
