/*
 * Holds a provider's metadata (packages, named option sets and lazily created column fields) and
 * reads and writes it as a versioned "Native" XML document through StAX. Subclasses supply the
 * packages through createPackage(), the column accessors and the native version; the base class
 * calls them while loading, saving and in init(). load() checks the root element's version
 * attributes and then runs readBody(), which sends each child element to readOptions(), to the
 * readExtra() hook or to readPackages(). save() writes the same layout in the same order, so a
 * saved document can be loaded again. applyAll() runs after packages are set and initializes each
 * one.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.XmlExceptions;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.XmlFactories;
import com.ibm.fluidquery.googlebigqueryphoenix.api.schematool.SchemaViewItem;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlTypeUtil;

/**
 * Base class for native metadata databases.
 */
public abstract class AbstractMetaDatabase extends FieldKey {
    static String footprint = "$Revision$"; ;

    //============// Data Section \\=============//

    protected final MetaDatabase nativeContext;
    /**
     * Logger taken from the native context in the constructor; save() writes its log entry through
     * it.
     */
    protected final AsyncLogBuilder session;

    private String catalog;

    /**
     * Packages in document or insertion order; null until setPackages() or addPackage() assigns
     * it, so the array-based methods need one of those calls first.
     */
    private MetaPackage[] packages;
    /**
     * Name index over the packages; a later package with the same name replaces the earlier entry.
     */
    private final HashMap<String, MetaPackage> packagesByName = new HashMap<>();
    private final HashMap<String, OptionSet> optionSetsByName = new HashMap<>();

    /**
     * The package, object and column map are assigned only in init(), so getTable() needs init()
     * to have run first.
     */
    protected MetaPackage currentPackage;
    protected MetaObject factory;
    protected HashMap<String, AbstractField> columnsByName;

    /**
     * The logger is read from db at once, so db must not be null.
     */
    protected AbstractMetaDatabase(MetaDatabase db) {
        this.nativeContext = db;
        this.session = nativeContext.getLogger();
    }

    /**
     * Pre-creates one field for each column index from 0 to getColumnCount() - 1, so the subclass
     * accessors must be ready before init() is called; the object that makes the fields comes from
     * a fresh package made by createPackage().
     */
    public void init(RequestContext context) {
        this.currentPackage = createPackage();
        this.factory = currentPackage.createObject();
        columnsByName = new HashMap<>();
        int totalCols = this.getColumnCount();
        String colName;
        for (int index = 0; index < totalCols; index++) {
            colName = getColumnName(index);
            AbstractField field = factory.createSimpleField(factory, colName);
            columnsByName.put(colName, field);
        }
    }

    public MetaDatabase getNativeContext() {
        return this.nativeContext;
    }

    //============// Virtual Methods Section \\=============//

    /**
     * Retrieves a column based on its name.
     *
     * @param columnName
     */
    AbstractField getTable(String columnName) {
        // Unknown names are not rejected: a new field is made and cached, so a second call with
        // the same name returns the same instance.
        AbstractField field = this.columnsByName.get(columnName);
        if (field == null) {
            field = this.factory.createSimpleField(this.factory, columnName);
            this.columnsByName.put(columnName, field);
        }
        return field;
    }

    /**
     * Implemented by provider.
     */
    protected abstract MetaPackage createPackage();

    /**
     * Returns null when no set with that name has been added or loaded.
     */
    public OptionSet getOptionSet(String name) {
        return optionSetsByName.get(name);
    }

    public void addOptionSet(OptionSet os) {
        // A set with the same name replaces the earlier one.
        optionSetsByName.put(os.getName(), os);
    }

    /**
     * Looks up target package by name.
     */
    public MetaPackage findPackage(String name) {
        return packagesByName.get(name);
    }

    /**
     * Updates current catalog instance.
     */
    public void setCatalog(String catalog) {
        // Example: a current catalog of "A" and a new one of "B" counts as a change; the
        // comparison uses equals and is case-sensitive.
        this.catalog = catalog;
    }

    /**
     * Retrieves current catalog.
     */
    public String getCatalog() {
        return catalog;
    }

    /**
     * Confirms that the updating catalog is different than the default one.
     */
    public boolean isCatalogChanged(String newCatalog) {
        // An empty new catalog only counts as a change when the current catalog is not empty.
        if (TextUtils.isEmpty(newCatalog))
            return !TextUtils.isEmpty(catalog);
        else
            return !newCatalog.equals(catalog);
    }

    //============// Metadata Loading Section \\=============//

    /**
     * Initialize and load common pieces of metadata
     * @param inStream
     * @return false on a version mismatch, true otherwise
     */
    @SuppressWarnings("Duplicates")
    public boolean load(InputStream inStream, String nativeFile) {
        // Returns false without reading the body when version is not 12 or nativeVersion does not
        // match getNativeVersion(); for example, a file written with nativeVersion 3 gives false
        // when the provider reports 4.
        XMLInputFactory xif = XmlFactories.createXmlInputFactory();
        try {
            XMLStreamReader xsr = xif.createXMLStreamReader(inStream, "UTF-8");

            for (int xsEvent = xsr.next(); xsEvent != XMLStreamConstants.END_DOCUMENT; xsEvent = xsr.next()) {
                switch (xsEvent) {
                    case XMLStreamConstants.START_ELEMENT:
                        // The first start element must be Native; readBody() then reads through
                        // its closing tag, so this case runs once.
                        requireElement(xsr, "Native");

                        // A missing attribute reads as 0; a nativeVersion of 0 raises error 9547
                        // before the version check.
                        int version = readIntAttribute(xsr, null, "version", 0);
                        int nativeVersion = readIntAttribute(xsr, null, "nativeVersion", 0);
                        if (nativeVersion == 0)
                            throw PhoenixError.createErrorByCodeWithArgs(9547, new Object[]{nativeFile, nativeFile});

                        if (version != 12)
                            return false;
                        else if (getNativeVersion() != nativeVersion)
                            return false;
                        readBody(xsr);
                        break;
                }
            }

            xsr.close();
        } catch (XMLStreamException e) {
            // Stream errors are rethrown through XmlExceptions as unchecked errors.
            throw XmlExceptions.xmlError(e);
        }
        return true;
    }

    /**
     * Runs prepare() and then initializes every package.
     * @param context
     * @param packagesByName
     */
    public void applyAll(RequestContext context, ArrayList<SchemaViewItem> packagesByName) {
        // The parameter shadows the field of the same name and is only passed to prepare();
        // packages must already be set, or the loop fails on a null array.
        prepare(packagesByName);
        for (int i = 0, max = packages.length; i < max; i++)
            packages[i].initialize(context);
    }

    /**
     * Each child reader consumes through its own end tag, so the first END_ELEMENT seen here
     * closes Native.
     */
    public void readBody(XMLStreamReader xsr) throws XMLStreamException {
        readHeader(xsr);

        for (int xsEvent = xsr.next(); xsEvent != XMLStreamConstants.END_ELEMENT; xsEvent = xsr.next()) {
            switch (xsEvent) {
                case XMLStreamConstants.START_ELEMENT:
                    // Options is handled first; any other element is offered to the readExtra()
                    // hook, and if the hook declines it must be Packages.
                    if ("Options".equals(xsr.getLocalName()))
                        readOptions(xsr);
                    else if (!readExtra(xsr)) {
                        requireElement(xsr, "Packages");
                        readPackages(xsr);
                    }
                    break;
                default:
                    break;
            }
        } // for (XMLStreamReader...
    }

    protected void readHeader(XMLStreamReader inReader) throws XMLStreamException {}

    protected boolean readExtra(XMLStreamReader xsr) throws XMLStreamException {
        return false;
    }

    protected void readOptions(XMLStreamReader xsr) throws XMLStreamException {
        // Each child must be an OptionSet; a later set with a duplicate name replaces the earlier
        // one in the map.
        for (int xsEvent = xsr.next(); xsEvent != XMLStreamConstants.END_ELEMENT; xsEvent = xsr.next()) {
            switch (xsEvent) {
                case XMLStreamConstants.START_ELEMENT:
                    requireElement(xsr, "OptionSet");
                    OptionSet curSet = new OptionSet();
                    curSet.readXml(xsr);
                    optionSetsByName.put(curSet.name, curSet);
                    break;
                default:
                    break;
            }
        } // for (XMLStreamReader...
    }

    /**
     * Specialty method used by readBody().
     * @param xsr
     * @throws XMLStreamException
     */
    protected void readPackages(XMLStreamReader xsr) throws XMLStreamException {
        // Each Package element is parsed into a new package from createPackage(); the whole list
        // then replaces the array through setPackages().
        ArrayList<MetaPackage> list = new ArrayList<>();
        for (int xsEvent = xsr.next(); xsEvent != XMLStreamConstants.END_ELEMENT; xsEvent = xsr.next()) {
            switch (xsEvent) {
                case XMLStreamConstants.START_ELEMENT:
                    requireElement(xsr, "Package");
                    MetaPackage curPackage = createPackage();
                    curPackage.readXml(xsr);
                    list.add(curPackage);
                    break;
                default:
                    break;
            }
        }
        this.setPackages(list);
    }

    /**
     * Sets the initial package at startup, overwritting the existing.
     * @param pkgList
     */
    public final void setPackages(ArrayList<MetaPackage> pkgList) {
        // The array is replaced, but the name map is not cleared, so entries from earlier packages
        // that are not in this list stay findable by name.
        this.packages = new MetaPackage[pkgList.size()];
        pkgList.toArray(this.packages);

        for(MetaPackage curPackage : this.packages)
            packagesByName.put(curPackage.getName(), curPackage);
    }

    /**
     * Appends a new package to current package instances.
     * @param pkgItem
     */
    public final void addPackage(MetaPackage pkgItem) {
        // Grows the array by copying; for example, with two packages a new array of three is built
        // and the item goes to index 2.
        packagesByName.put(pkgItem.getName(), pkgItem);
        if( (this.packages == null) || (this.packages.length == 0) ) {
            this.packages = new MetaPackage[] {pkgItem};
        }
        else {
            MetaPackage[] oldList = this.packages;
            this.packages = new MetaPackage[oldList.length + 1];
            System.arraycopy(oldList, 0, this.packages, 0, oldList.length);
            this.packages[oldList.length] = pkgItem;
        }
    }

    /**
     * Write the native to metadata
     *
     * @param stream
     */
    @SuppressWarnings("Duplicates")
    public void save(OutputStream stream) {
        try {
            XMLOutputFactory xof = XmlFactories.createXmlOutputFactory();
            XMLStreamWriter xsw = xof.createXMLStreamWriter(stream, "UTF-8");
            // Wraps the writer so the output is indented; the caller still owns the stream.
            xsw = new IndentingXmlWriter(xsw);

            xsw.writeStartDocument();

            // The log entry is built only when the logger reports that error logging is enabled.
            if (this.session.isErrorEnabled()) {
                session.newEntry();
                session.withText(")|( Writing .native");
                session.log(Level.FINE, "MetaDatabase");
            }

            writeNative(xsw);
            xsw.writeEndDocument();
            xsw.flush();
            xsw.close();
        } catch (XMLStreamException e) {
            throw XmlExceptions.xmlError(e);
        }
    }

    /**
     * Used by save()
     * @param xsw
     */
    private void writeNative(XMLStreamWriter xsw) throws XMLStreamException {
        // Writes version 12 and the provider's nativeVersion, the two values load() checks.
        xsw.writeStartElement("Native");
        xsw.writeNamespace(null, "http://datadirect.com/cloud/native");
        xsw.writeAttribute("version", Integer.toString(12));
        xsw.writeAttribute("nativeVersion", Integer.toString(this.getNativeVersion()));

        // write the header
        writeHeader(xsw);
        // Order is header, extra, Options (only when any set exists), then Packages, matching what
        // readBody() expects; option sets come out in HashMap iteration order.
        writeExtra(xsw);

        // write the options
        if (!optionSetsByName.isEmpty()) {
            xsw.writeStartElement("Options");
            for (OptionSet os : optionSetsByName.values())
                os.writeXml(xsw);
            xsw.writeEndElement();
        }

        // write the packages
        xsw.writeStartElement("Packages");
        // packages must be set here, or saving fails on a null array.
        for(MetaPackage curPackage : this.packages)
            curPackage.writeXml(xsw);
        xsw.writeEndElement();
        // Closes the Native root element.
        xsw.writeEndElement();
    }

    protected void writeHeader(XMLStreamWriter xsw) throws XMLStreamException {}
    protected void writeExtra(XMLStreamWriter xsw) throws XMLStreamException {}

    /**
     * Retrieves the target package by its 0 based index.
     * @param position
     * @return
     */
    public MetaPackage getPackageAt(int position) {
        // An index outside 0 to getPackageCount() - 1 throws ArrayIndexOutOfBoundsException.
        return this.packages[position];
    }

    /**
     * Retrieves the total number of existing packages.
     * @return
     */
    public int getPackageCount() {
        return this.packages.length;
    }

    /**
     * Retrieve a registered package using its name.
     * @param pkgName
     * @return
     */
    public MetaPackage getPackageByName(String pkgName) {
        return this.packagesByName.get(pkgName);
    }

    //============// Pre-Apply Section \\=============//

    /**
     * Post load and preparation of universal objects.
     * @param databaseList
     */
    protected void prepare(ArrayList<SchemaViewItem> databaseList) {};

    //============// Metadata & Feature Section \\=============//

    @SuppressWarnings("SameReturnValue")
    public boolean isWritable() { return true; }
    public int getDefaultRefreshMode() { return 0; }

    /**
     * Only checks that mode is 0 to 4 and stores nothing; for example, 5 raises error 9087 with
     * the argument "REFRESH_MODE".
     */
    public void setRefreshMode(int mode) {
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            default:
                throw PhoenixError.createErrorByCodeWithArgs(9087, new Object[]{"REFRESH_MODE"});
        }
    }

    @SuppressWarnings({"UnusedParameters", "SameReturnValue"})
    public boolean supportsRequest(TableMetadata tMD) { return true;}

    public boolean supportsPackages() { return true; }
    public boolean supportsOptions() { return true; }

    @SuppressWarnings("SameReturnValue")
    public boolean requiresRefresh() { return false; }

    /***
     *
     * Column metadata accessors implemented by providers.
     *
     */
    public abstract int getColumnCount();
    public abstract String getColumnName(int field);
    public abstract int getTableCount();
    public abstract int getColumnSize(int field);
    public abstract String getColumnTypeName(int field);
    public abstract int getColumnType(int field);
    public abstract Integer getColumnPrecision(int field);
    public abstract Integer getColumnScale(int field);
    public abstract String getSchemaName(int field);
    public abstract Boolean isAutoIncrement(int field);
    public abstract Boolean isCaseSensitive(int field);
    public abstract Boolean isSearchable(int field);
    public abstract Boolean isReadOnly(int field);
    public abstract String getCatalogName(int field);
    public abstract Integer getDisplaySize(int field);
    public abstract Integer getNumericScale(int field);
    public abstract Integer getNumericPrecision(int field);
    public abstract Integer getNullable(int field);
    public abstract String getTableName(int field);
    public abstract String getSourceCatalog(int field);
    public abstract Integer getOrdinal(AbstractField field);
    public abstract Integer getPosition(AbstractField field);
    /**
     * Written into the nativeVersion attribute by save() and compared against the file by load().
     */
    public abstract int getNativeVersion();
    public abstract String getRowIdColumnName();

    /**
     * Loads provider metadata for the given context.
     * @param context
     */
    protected abstract void loadFrom(RequestContext context);

    /**
     * Initializes provider metadata; by default delegates to loadFrom().
     * @param context
     */
    @SuppressWarnings("UnusedParameters")
    protected void initialize(RequestContext context, boolean inRefresh) {
        // The inRefresh flag is ignored here; the work is done by the subclass's loadFrom().
        loadFrom(context);
    }

    /**
     * Returns the default catalog.
     * @return
     */
    public abstract String getDefaultCatalog();

    /**
     * Returns the default schema.
     * @return
     */
    public abstract String getDefaultSchema();

    /**
     * Retrieves nullable value based on the column type.
     * @param field
     * @return
     */
    @SuppressWarnings("SingleStatementInBlock")
    public Integer getNullability(int field) {
        // special case for certain column types
        if (SqlTypeUtil.isSpecialType(getColumnType(field)))
            return ValueFactory.cachedInteger(3);
        else
            return ValueFactory.cachedInteger(0);
    }

    public boolean isLiteralsSupported() { return true; }
    public void onSaved(RequestContext context) {};

    /**
     * Retrieves the current ID escape character.
     * @return
     */
    public Character getIdentifierQuote() { return null; }
}
