package com.ibm.es.nuvo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.es.nuvo.authentication.AuthenticationData;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.InvalidArgumentException;
import com.ibm.es.nuvo.logging.XMLLogRecordFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The API token kept encrypted in authentication.xml, and the text forms of ids and dates.
 */
public class SecretsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tokenIsStoredEncryptedAndOnlyItsKeyReadsIt() throws Exception
    {
        File key = new File(folder.getRoot(), "key.txt");
        Encryption.writeKeyToFile(key.getPath(), Encryption.generateKey("seed"));
        Encryption.loadDefaultKey(key.getPath());
        AuthenticationData data = new AuthenticationData();
        data.setApiPassword("the token");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        data.writeTo(file);
        assertFalse(file.toString("UTF-8").contains("the token"));

        AuthenticationData read = new AuthenticationData();
        read.loadFrom(new ByteArrayInputStream(file.toByteArray()));
        assertEquals("the token", read.getApiPassword());

        File otherKey = new File(folder.getRoot(), "other.txt");
        Encryption.writeKeyToFile(otherKey.getPath(), Encryption.generateKey("seed"));
        Encryption.loadDefaultKey(otherKey.getPath());
        try
        {
            read.getApiPassword();
            fail("decrypted with another key");
        }
        catch (ExtendedException e)
        {
            // refused
        }
    }

    @Test
    public void base64IdsRoundTripAndBadOnesAreRefused() throws Exception
    {
        byte[] id = "\u00e9t\u00e9/1".getBytes(StandardCharsets.UTF_8);
        String text = Base64.encode(id);
        assertTrue(Base64.isBase64String(text));
        assertArrayEquals(id, Base64.decode(text.toCharArray(), text.length()));
        assertFalse(Base64.isBase64String("doc-1"));
        try
        {
            Base64.decode("a=b=".toCharArray(), 4);
            fail("bad Base64 decoded");
        }
        catch (InvalidArgumentException e)
        {
            // refused
        }
    }

    @Test
    public void datesRoundTripThroughTheirTextForm() throws Exception
    {
        long seconds = 1234567890000L;
        assertEquals(seconds, XMLLogRecordFormatter.parseISO8601Date(XMLLogRecordFormatter.getISO8601Date(seconds)).getTime());
        assertEquals(seconds, DateParser.parse(DateParser.format(new java.util.Date(seconds))).getTime());
    }
}
