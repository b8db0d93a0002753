/*
 * Test constructor plug-in that keeps one leading word per collection, set through
 * setConfiguration. It puts that word and a space before each document's constructed data and
 * hands the result on as plain text. Its initialize, shutdown and uninitialize methods do nothing.
 */
package com.ibm.es.nuvo.testsupport;

import com.ibm.ecmts.common.ContentTypes;
import com.ibm.ecmts.constructor.IConstructedDocument;
import com.ibm.ecmts.constructor.IConstructor;
import com.ibm.ecmts.constructor.service.IFilterService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A constructor plug-in for the tests: a document's text is its constructed data, led by the
 * word that the collection's constructor configuration gives.
 */
public class SampleConstructor implements IConstructor
{
    /**
     * Keyed by collection id; a later configuration for the same collection replaces the earlier
     * word.
     */
    private final Map<String, String> leadingWords = new ConcurrentHashMap<String, String>();

    public void initialize(String ctorName, String customConfig)
    {
    }

    public void initialize(String ctorName, Map<String, String> customConfigs)
    {
    }

    public void setConfiguration(String collId, byte[] config)
    {
        // The whole configuration, decoded as UTF-8, is the leading word.
        leadingWords.put(collId, new String(config, StandardCharsets.UTF_8));
    }

    public void populateDocuments(LinkedList<IConstructedDocument> constructedDocuments, IFilterService filterService)
    {
        for (IConstructedDocument document : constructedDocuments)
        {
            // A collection with no configuration gets an empty word, so the text still starts with
            // the space: "" + " " + "abc" gives " abc".
            String text = leadingWords.getOrDefault(document.getCollectionId(), "") + " "
                + new String(document.getConstructedDocumentData(), StandardCharsets.UTF_8);
            document.setContentType(ContentTypes.ContentType.PlainText);
            // The document's content is replaced by the UTF-8 bytes of the combined text.
            document.setDocumentContent(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        }
    }

    public void notifyShutdown()
    {
    }

    public void uninitialize()
    {
    }
}
