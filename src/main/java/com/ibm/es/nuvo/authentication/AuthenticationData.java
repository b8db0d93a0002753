/*
 * Holds one API token in memory only in encrypted form: setApiPassword encrypts with the default
 * key, getApiPassword decrypts it on each call. writeTo and loadFrom move the ciphertext to and
 * from XML unchanged, so loading and saving never need the key, only reading or setting the token
 * does.
 */
package com.ibm.es.nuvo.authentication;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.configuration.SettingsObject;
import com.ibm.es.nuvo.util.Encryption;
import com.ibm.es.nuvo.util.XMLDOMUtils;
import com.ibm.es.nuvo.util.XMLTagger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The API token that clients send in the Authorization header, kept encrypted (see
 * {@link Encryption}) in <code>&lt;config&gt;/authentication.xml</code>:
 * <pre>
 * &lt;authentication&gt;&lt;apiPassword&gt;encrypted token&lt;/apiPassword&gt;&lt;/authentication&gt;
 * </pre>
 * The key of the configuration's key.txt must be loaded as the default key before the token is
 * set or read.
 */
public class AuthenticationData implements SettingsObject
{
    public static final String FILE_NAME = "authentication.xml";
    private static final String ROOT_ELEMENT = "authentication";
    private static final String PASSWORD_ELEMENT = "apiPassword";

    /**
     * Never holds the plain token; null means no token is set.
     */
    private String encryptedApiPassword = null;

    /**
     * @return the token, or null when none is set
     */
    public String getApiPassword() throws ExtendedException
    {
        return (encryptedApiPassword == null) ? null : Encryption.decrypt(encryptedApiPassword);
    }

    public void setApiPassword(String apiPassword) throws ExtendedException
    {
        encryptedApiPassword = (apiPassword == null) ? null : Encryption.encrypt(apiPassword);
    }

    public void writeTo(OutputStream os) throws ExtendedException, IOException
    {
        XMLTagger tagger = new XMLTagger(true, true);
        tagger.startElement(ROOT_ELEMENT);
        // With no token only an empty root element is written, which loadFrom reads back as null.
        if (encryptedApiPassword != null)
        {
            tagger.startElement(PASSWORD_ELEMENT);
            tagger.writeText(encryptedApiPassword);
            tagger.endElement(PASSWORD_ELEMENT);
        }
        tagger.endElement(ROOT_ELEMENT);
        // The XML is encoded as UTF-8 and the stream is flushed but left open for the caller to
        // close.
        os.write(tagger.getXML().getBytes(StandardCharsets.UTF_8));
        os.flush();
    }

    public void loadFrom(InputStream is) throws ExtendedException
    {
        try
        {
            Document document = XMLDOMUtils.readAsNonValidatingDOM(is);
            NodeList passwords = document.getElementsByTagName(PASSWORD_ELEMENT);
            // Only the first apiPassword element counts, and its text is trimmed so that
            // whitespace around the token in the file is dropped.
            encryptedApiPassword = (passwords.getLength() == 0) ? null : passwords.item(0).getTextContent().trim();
        }
        catch (Exception e)
        {
            throw new ExtendedException("Cannot read " + FILE_NAME, e);
        }
    }

    public String getPersistantFileName()
    {
        try
        {
            // When the configuration path cannot be got, the bare file name is returned, which
            // resolves against the working directory.
            return CFG.System().getConfigPath() + File.separator + FILE_NAME;
        }
        catch (Exception e)
        {
            return FILE_NAME;
        }
    }
}
