/*
 * Exercises helpers of the adapter layer one at a time, without a live service: each test builds
 * the object it checks directly, or reaches private members through reflection, and asserts on the
 * output. Several tests share the same setup, a GoogleBigQueryFactory driver with
 * ConnectionProperties2 over an empty PropertyRegistry. The reflective tests look up classes,
 * fields and methods by their exact names and signatures, so renaming those members breaks them at
 * run time rather than at compile time.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ImmutableCollection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PagingInfo;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PagingMode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.UdtData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ConnectionContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SwaggerReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertyRegistry;
import com.ibm.fluidquery.googlebigqueryphoenix.api.schematool.SchemaCatalog;
import com.ibm.fluidquery.googlebigqueryphoenix.api.schematool.SchemaViewItem;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeSystem;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.Version;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ZephyrDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.DateType;
import com.ibm.fluidquery.jdbc.googlebigquery.adapter.GoogleBigQueryFactory;
import com.ibm.fluidquery.jdbc.googlebigquery.adapter.GoogleBigQueryMetaData;
import com.ibm.fluidquery.jdbc.googlebigquery.adapter.GoogleBigQueryReader;
import com.ibm.fluidquery.jdbc.googlebigquery.adapter.GoogleBigQuerySession;
import com.ibm.fluidquery.phoenix.api.core.JniCommunicator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.Test;

/**
 * The adapter layer's helpers: the description reader's calls, the metadata of fields, read-only
 * collections, paging settings and the version of a driver.
 */
public class PhoenixApiTest
{
    /** A description document's call names a result writer, whose output takes the call's place. */
    @Test
    public void swaggerCallRunsResultWritersOnly() throws Exception
    {
        GoogleBigQueryFactory driver = new GoogleBigQueryFactory();
        ConnectionProperties2 options = new ConnectionProperties2(driver, new PropertyRegistry());
        // The same properties object is passed for both property arguments, and the session serves
        // as the request context that the reader needs.
        RequestContext context = new GoogleBigQuerySession(driver, new ConnectionContext("test"), options, options, new MetaDatabase());
        // The $call value is a fully qualified class name, here that of the nested StringType
        // below.
        JsonNode doc = TextUtils.JSON_MAPPER.readTree("{\"a\":{\"$call\":\"" + StringType.class.getName() + "\"}}");
        // resolveRefs returns true and rewrites the tree in place, so doc itself shows the
        // replacement.
        assertTrue(new SwaggerReader().resolveRefs(context, null, "http://localhost/", doc, null));
        // The whole {"$call": ...} object is replaced by exactly the text StringType.writeTo
        // writes.
        assertEquals("{\"a\":{\"type\":\"string\"}}", doc.toString());
        // a class that writes no result is not taken, and not constructed
        doc = TextUtils.JSON_MAPPER.readTree("{\"a\":{\"$call\":\"" + NoWriter.class.getName() + "\"}}");
        try
        {
            // NoWriter does not implement ResultWriter, so resolving it must throw a
            // RuntimeException.
            new SwaggerReader().resolveRefs(context, null, "http://localhost/", doc, null);
            fail();
        }
        catch (RuntimeException expected)
        {
        }
        // made stays false only if the reader checks the class's type before constructing it.
        assertFalse(NoWriter.made);
    }

    /**
     * Public and static, so the reader can load it by name and construct it with no enclosing
     * instance.
     */
    public static class StringType implements ResultWriter
    {
        public void initialize(LoggingHttpClient client)
        {
        }

        public void writeTo(Writer output) throws IOException
        {
            output.write("{\"type\":\"string\"}");
        }
    }

    public static class NoWriter
    {
        /**
         * Set by the constructor and never reset, so it records whether any instance was made in
         * this JVM.
         */
        static boolean made;

        public NoWriter()
        {
            made = true;
        }
    }

    /** A field whose ordinal position is 0 (unset) gets its index among its table's fields. */
    @Test
    public void ordinalOfAFieldWithoutPositionIsItsIndex()
    {
        GoogleBigQueryFactory driver = new GoogleBigQueryFactory();
        GoogleBigQueryMetaData metadata = new GoogleBigQueryMetaData(new MetaDatabase(), driver,
                new ConnectionProperties2(driver, new PropertyRegistry()));
        // The table is made through an ObjectRegistry over this metadata, so getOrdinal resolves
        // the column against this table.
        ColumnFactory table = new ObjectRegistry(metadata).createFactory();
        table.addMember(new TypedColumn(table, "ID", "INT64", 0, 0));
        TypedColumn name = new TypedColumn(table, "NAME", "STRING", 0, 0);
        table.addMember(name);
        // With position 0, NAME, the second member added, gets the zero-based index 1.
        name.setPosition(0);
        assertEquals(Integer.valueOf(1), metadata.getOrdinal(name));
        // A nonzero position is returned as given.
        name.setPosition(5);
        assertEquals(Integer.valueOf(5), metadata.getOrdinal(name));
    }

    @Test
    public void immutableCollectionAnswersContainsAll()
    {
        List<String> list = Arrays.asList("a", "b", "c");
        // True when every element of the argument is present, in any order; the missing "d" gives
        // false on the next line.
        assertTrue(new ImmutableCollection<>(list).containsAll(Arrays.asList("c", "a")));
        assertFalse(new ImmutableCollection<>(list).containsAll(Arrays.asList("a", "d")));
    }

    /** A next-page element alone means token paging, the token sent under the element's name. */
    @Test
    public void nextPageElementAloneGivesTokenPaging() throws Exception
    {
        PagingInfo.PagingOverrides overrides = new PagingInfo.PagingOverrides();
        // Only the next-page element is set, with no page size or offset parameter.
        overrides.nextPageElement = "nextToken";
        // The first argument is the base settings to build on; null means none.
        PagingInfo info = new PagingInfo(null, overrides);
        assertEquals(PagingMode.TOKEN, info.getMode());
        assertEquals("nextToken", info.getNextPageParameter());
        StringWriter out = new StringWriter();
        XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        xml.writeStartElement("table");
        // Written while the table element is open, which the check below expects as an attribute
        // of that element.
        info.writeXml(xml);
        xml.writeEndElement();
        xml.close();
        assertTrue(out.toString(), out.toString().contains("nextPageElement=\"nextToken\""));
    }

    @Test
    public void versionOfADriverHoldsItsProductAndVersion()
    {
        ZephyrDriver driver = new ZephyrDriver(GoogleBigQueryFactory.ADAPTER_NAME);
        Version version = new Version(driver);
        assertEquals(driver.getProductName(), version.getProduct());
        assertEquals(driver.getDriverVersion(), version.getVersionString());
        // The version's string form must be a nonzero prefix of the driver version that stops just
        // before a dot; for a driver version 6.0.1 either 6 or 6.0 passes.
        assertTrue(version.toString(), !version.toString().equals("0") && driver.getDriverVersion().startsWith(version.toString() + '.'));
    }

    /** The read-only view's iterator removes nothing from the wrapped collection. */
    @Test
    public void immutableCollectionIteratorRemovesNothing()
    {
        List<String> list = new ArrayList<>(Arrays.asList("a", "b"));
        // The view wraps a mutable ArrayList, so a remove that got through would show in list.
        Iterator<String> it = new ImmutableCollection<>(list).iterator();
        // next is called first, since remove on an iterator is only valid after next; the failure
        // must therefore come from the view itself.
        it.next();
        try
        {
            it.remove();
            fail();
        }
        catch (UnsupportedOperationException expected)
        {
        }
        assertEquals(Arrays.asList("a", "b"), list);
    }

    /** A page size of 0 over a base in offset paging turns paging off. */
    @Test
    public void zeroPageSizeOverOffsetPagingTurnsPagingOff()
    {
        PagingInfo.PagingOverrides base = new PagingInfo.PagingOverrides();
        // A page size together with a row offset parameter gives offset paging.
        base.maximumPageSize = 50;
        base.rowOffsetParameter = "start";
        PagingInfo offset = new PagingInfo(null, base);
        assertEquals(PagingMode.OFFSET, offset.getMode());
        PagingInfo.PagingOverrides zero = new PagingInfo.PagingOverrides();
        zero.maximumPageSize = 0;
        // offset is the base here; the override's 0 wins over the inherited 50 and turns paging
        // off.
        assertEquals(PagingMode.NONE, new PagingInfo(offset, zero).getMode());
    }

    /** Fractional and exponent numbers of a JSON response are read as doubles, whole ones as ints. */
    @Test
    public void jsonNumbersAreReadAsNumbers() throws Exception
    {
        // Each input ends with a delimiter (comma, brace, bracket), as a number would inside an
        // object or array, so the reader can see where the number stops.
        assertEquals(SqlType.Double, readJsonElement("1.5,").getType());
        assertEquals(SqlType.Double, readJsonElement("2e3}").getType());
        // No point and no exponent, so this one is read as an Integer.
        assertEquals(SqlType.Integer, readJsonElement("7]").getType());
    }

    private static DataValue readJsonElement(String json) throws Exception
    {
        // Unsafe is taken reflectively from its private static theUnsafe field.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        // a reader of rows, made without a query, as its number reading needs none
        JsonStreamReader reader = (JsonStreamReader) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, GoogleBigQueryReader.class);
        // allocateInstance runs no constructor, so every field starts at its default; logger,
        // buffer, lenientStrings and reader are set by hand for readElement. logger is looked up
        // on AbstractRowReader, the class that declares it, because getDeclaredField finds only a
        // class's own fields.
        Field logger = AbstractRowReader.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(reader, new AsyncLogBuilder(Logger.getLogger("test.json")));
        reader.buffer = new StringBuilder();
        reader.lenientStrings = true;
        reader.reader = new BufferedReader(new StringReader(json));
        // "n" is the name given to the element read.
        return reader.readElement("n");
    }

    /** The first and second fields of a record are its first and second entries. */
    @Test
    public void udtFirstAndSecondFieldsAreItsFirstEntries()
    {
        // The anonymous subclass reports the names of its first and second fields through
        // toString.
        UdtData udt = new UdtData("r")
        {
            @Override
            public String toString()
            {
                return getFirstField().getName() + "," + getSecondField().getName();
            }
        };
        // Fields are put in the order id, then name, which toString must reproduce.
        udt.putField(ValueFactory.INSTANCE.stringValue("id", "1"));
        udt.putField(ValueFactory.INSTANCE.stringValue("name", "x"));
        assertEquals("id,name", udt.toString());
    }

    /** A single child whose name only starts like its parent's keeps its name in the JSON. */
    @Test
    public void xmlChildOfAnotherNameKeepsItsName() throws Exception
    {
        // XmlToJson is loaded by name, and toJsonBytes is invoked with a null receiver as a static
        // method.
        Method toJson = Class.forName("com.ibm.fluidquery.googlebigqueryphoenix.api.core.XmlToJson")
                .getMethod("toJsonBytes", InputStream.class);
        toJson.setAccessible(true);
        byte[] json = (byte[]) toJson.invoke(null, new ByteArrayInputStream(
                "<user><uuid>7</uuid></user>".getBytes(StandardCharsets.UTF_8)));
        // One uuid child gives a nested object under its own name, not an array.
        assertEquals("{\"user\":{\"uuid\":\"7\"}}", new String(json, StandardCharsets.UTF_8));
        json = (byte[]) toJson.invoke(null, new ByteArrayInputStream(
                "<items><item>7</item><item>8</item></items>".getBytes(StandardCharsets.UTF_8)));
        // Repeated item children become an array of their text values, and the item name is
        // dropped.
        assertEquals("{\"items\":[\"7\",\"8\"]}", new String(json, StandardCharsets.UTF_8));
    }

    /** With tracing on, a request too short or longer than its buffer gets the abort reply. */
    @Test
    public void tracedShortRequestGetsAbortReply()
    {
        JniCommunicator communicator = new JniCommunicator(null, null);
        // The logger name must match the communicator's trace logger; its level is saved and
        // restored in finally so other tests see it unchanged.
        Logger trace = Logger.getLogger("datadirect.cloud.drivercommunication.");
        Level level = trace.getLevel();
        trace.setLevel(Level.FINEST);
        try
        {
            // A three-byte request is too short; byte 20 of the reply is 'A', the abort marker.
            assertEquals('A', communicator.execute(new byte[] {1, 0, 0})[20]);
            // This six-byte request is the case that runs past its buffer, and it gets the same
            // abort byte.
            assertEquals('A', communicator.execute(new byte[] {1, 0, 0, 0, 100, 0})[20]);
            // A request starting with 31 just needs a non-empty reply.
            assertTrue(communicator.execute(new byte[] {31, 0, 0, 0, 7, 0, 0}).length > 0);
        }
        finally
        {
            trace.setLevel(level);
        }
    }

    /** setAllInternal marks the schemas internal and leaves them visible. */
    @Test
    public void schemaCatalogMarksAllSchemasInternal()
    {
        SchemaViewItem schema = new SchemaViewItem("S", null, true);
        // The catalog gets a mutable copy of the one-schema list.
        new SchemaCatalog(null, new ArrayList<>(List.of(schema))).setAllInternal(true);
        // Both flags must hold on the same schema after the call.
        assertTrue(schema.isInternal() && schema.isVisible());
    }

    /** Unscrambling a value that the cipher did not make fails instead of giving no password. */
    @Test
    public void cipherFailureIsThrown() throws Exception
    {
        Constructor<?> cipher = Class.forName("com.ibm.fluidquery.googlebigqueryphoenix.api.props.PasswordCipher")
                .getDeclaredConstructor(AbstractSqlDriver.class, boolean.class);
        Method unscramble = cipher.getDeclaringClass().getDeclaredMethod("unscramble", char[].class);
        cipher.setAccessible(true);
        unscramble.setAccessible(true);
        try
        {
            // The cipher is built with a null driver and true.
            unscramble.invoke(cipher.newInstance(null, true), (Object) "not scrambled".toCharArray());
            fail();
        }
        catch (InvocationTargetException expected)
        {
            // Reflection wraps whatever unscramble throws in InvocationTargetException, so its
            // cause is checked.
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
    }

    /** A column of the timestamp type with zone is a zone-aware timestamp. */
    @Test
    public void zonedTimestampColumnIsZoneAware()
    {
        ColumnMetadata column = new TypeSystem<ColumnMetadata>().newTimestampWithTimeZoneType(1, "TS", null, null, 6, null);
        // Both checks must hold on the one column built above.
        assertTrue(column.isTimeWithZone() && column.isTimestampType());
    }

    /** The epoch field of a date format takes seconds since 1970. */
    @Test
    public void epochFieldOfADateFormatTakesSeconds() throws Exception
    {
        // parseWithFormat is private and static: it is invoked with a null receiver and a null
        // context.
        Method parse = DateType.class.getDeclaredMethod("parseWithFormat", String.class, RequestContext.class, String.class);
        parse.setAccessible(true);
        // With format "U" the text is seconds since 1970: 1700000000 s times 1000 gives
        // 1700000000000 ms.
        assertEquals(1700000000000L, parse.invoke(null, "1700000000", null, "U"));
    }
}
