/*
 * Stand-in for outside code that can't be had: the dltj dictionary builder. It compiles a stopword
 * list (<stopWords><stopWord>word</stopWord>...</stopWords>) into the plain-text dictionary read
 * by com.ibm.dltj.Dictionary.
 *
 * Options: -i <input xml> -d <output dictionary> [-s|-ns <schema>] (input checked against the
 * schema) [-lc] (entries lower-cased) [-rel <release>] [-create] [-ct] [-bt <build type>].
 * The dictionary is always written anew; -ct is accepted and has no effect.
 * Errors are printed to stderr and leave no output file; main never exits the JVM, since it is
 * also called in-process.
 */
package com.ibm.dltj.builder;

import com.ibm.dltj.Dictionary;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DictionaryBuilder
{
    public static void main(String[] args)
    {
        String input = null;
        String output = null;
        String schema = null;
        String release = "7.0";
        boolean lowerCase = false;
        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            boolean hasValue = i + 1 < args.length;
            if ("-i".equals(arg) && hasValue)
                input = args[++i];
            else if ("-d".equals(arg) && hasValue)
                output = args[++i];
            else if (("-s".equals(arg) || "-ns".equals(arg)) && hasValue)
                schema = args[++i];
            else if ("-rel".equals(arg) && hasValue)
                release = args[++i];
            else if ("-bt".equals(arg) && hasValue)
                i++;
            else if ("-lc".equals(arg))
                lowerCase = true;
            else if (!"-create".equals(arg) && !"-ct".equals(arg))
            {
                System.err.println("DictionaryBuilder: unknown option " + arg);
                return;
            }
        }
        if (input == null || output == null)
        {
            System.err.println("DictionaryBuilder: usage: -i <input.xml> -d <output.dic> [-s <schema.xsd>] [-lc] [-rel <release>]");
            return;
        }
        try
        {
            build(new File(input), new File(output), schema == null ? null : new File(schema), release, lowerCase);
        }
        catch (Exception e)
        {
            System.err.println("DictionaryBuilder: " + input + ": " + e);
        }
    }

    private static void build(File input, File output, File schema, String release, boolean lowerCase) throws Exception
    {
        if (schema != null)
        {
            SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            sf.newSchema(schema).newValidator().validate(new StreamSource(input));
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder().parse(input);
        Element root = doc.getDocumentElement();
        if (!"stopWords".equals(root.getLocalName() != null ? root.getLocalName() : root.getTagName()))
        {
            throw new IOException("unsupported dictionary source <" + root.getTagName() + ">");
        }
        Set<String> words = new LinkedHashSet<String>();
        NodeList list = root.getElementsByTagName("stopWord");
        for (int i = 0; i < list.getLength(); i++)
        {
            String word = list.item(i).getTextContent().trim();
            if (word.length() > 0)
                words.add(lowerCase ? word.toLowerCase(Locale.ROOT) : word);
        }

        // written beside the target first, so a failure leaves no half-written dictionary
        File tmp = new File(output.getAbsoluteFile().getParentFile(), output.getName() + ".tmp");
        try (Writer w = new OutputStreamWriter(Files.newOutputStream(tmp.toPath()), StandardCharsets.UTF_8))
        {
            w.write(Dictionary.HEADER + release + "\n");
            w.write("#type=" + Dictionary.TYPE_STOPWORDS + "\n");
            w.write("#lc=" + lowerCase + "\n");
            for (String word : words)
                w.write(word + "\n");
        }
        catch (IOException e)
        {
            tmp.delete();
            throw e;
        }
        Files.move(tmp.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
