/*
 * Stand-in for outside code that can't be had: the dltj dictionary registry. It knows the
 * dictionary files handed to it and activates (loads) each one once.
 */
package com.ibm.dltj;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CapMatrix
{
    private final Map<String, Entry> entries = new HashMap<String, Entry>();

    /**
     * @return the entry of a dictionary already known by that file name, or null
     */
    public synchronized Entry getEntryByFilename(String fileName)
    {
        return entries.get(fileName);
    }

    public synchronized Entry getEntryByFile(File file)
    {
        Entry entry = entries.get(file.getName());
        if (entry == null || !entry.file.equals(file))
        {
            entry = new Entry(file);
            entries.put(file.getName(), entry);
        }
        return entry;
    }

    /**
     * A dictionary file known to the registry.
     */
    public static class Entry
    {
        private final File file;
        private Dictionary dictionary;

        Entry(File file)
        {
            this.file = file;
        }

        /**
         * Loads the dictionary on first use.
         */
        public synchronized Dictionary activate() throws DLTException
        {
            if (dictionary == null)
            {
                dictionary = Dictionary.load(file);
            }
            return dictionary;
        }
    }
}
