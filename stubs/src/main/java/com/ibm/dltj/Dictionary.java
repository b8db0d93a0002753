/*
 * Stand-in for outside code that can't be had: an activated dltj dictionary. The files are the
 * plain-text form written by builder.DictionaryBuilder (and shipped under resource/uima):
 *
 *   #DLTJ <release>
 *   #type=stw|lex|langid
 *   #lc=true|false
 *   key[TAB value]...
 *
 * A stopword dictionary (stw) lists one word a line; a lexicon (lex) maps a word form to its
 * lemmas; a language identification dictionary (langid) maps a language to frequent words and to
 * scripts written "@SCRIPT" (names of java.lang.Character.UnicodeScript).
 */
package com.ibm.dltj;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Dictionary
{
    public static final String HEADER = "#DLTJ ";
    public static final String TYPE_STOPWORDS = "stw";
    public static final String TYPE_LEXICON = "lex";
    public static final String TYPE_LANGID = "langid";

    private final File file;
    private String type;
    private boolean lowerCase;
    private final Map<String, String[]> entries = new LinkedHashMap<String, String[]>();

    private Dictionary(File file)
    {
        this.file = file;
    }

    /**
     * Reads a dictionary file.
     */
    static Dictionary load(File file) throws DLTException
    {
        Dictionary dict = new Dictionary(file);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
        {
            String line = in.readLine();
            if (line == null || !line.startsWith(HEADER))
            {
                throw new DLTException("Not a dictionary: " + file);
            }
            while ((line = in.readLine()) != null)
            {
                if (line.startsWith("#"))
                {
                    int eq = line.indexOf('=');
                    if (eq > 1)
                    {
                        String key = line.substring(1, eq).trim();
                        String value = line.substring(eq + 1).trim();
                        if ("type".equals(key))
                            dict.type = value;
                        else if ("lc".equals(key))
                            dict.lowerCase = Boolean.parseBoolean(value);
                    }
                    continue;
                }
                if (line.trim().length() == 0)
                    continue;
                String[] fields = line.split("\t");
                String key = dict.normalize(fields[0].trim());
                String[] values = Arrays.copyOfRange(fields, 1, fields.length);
                String[] old = dict.entries.get(key);
                if (old != null)
                {
                    // a key listed on several lines gathers all their values
                    List<String> all = new ArrayList<String>(Arrays.asList(old));
                    all.addAll(Arrays.asList(values));
                    values = all.toArray(new String[all.size()]);
                }
                dict.entries.put(key, values);
            }
        }
        catch (IOException e)
        {
            throw new DLTException("Cannot read dictionary " + file + ": " + e.getMessage());
        }
        if (dict.type == null)
        {
            throw new DLTException("Dictionary without a type: " + file);
        }
        return dict;
    }

    private String normalize(String key)
    {
        return lowerCase ? key.toLowerCase(Locale.ROOT) : key;
    }

    public File getFile()
    {
        return file;
    }

    /**
     * @return stw, lex or langid
     */
    public String getType()
    {
        return type;
    }

    public boolean contains(String key)
    {
        return entries.containsKey(normalize(key));
    }

    /**
     * @return the values listed for the key (lemmas of a word form, words and scripts of a
     *         language), or null if the key is not in the dictionary
     */
    public String[] getValues(String key)
    {
        return entries.get(normalize(key));
    }

    public Set<String> getKeys()
    {
        return Collections.unmodifiableSet(entries.keySet());
    }
}
