/*
 * Stand-in for outside code that can't be had: the dltj dictionary registry. It finds dictionary
 * files by name in its data directories and activates (loads) each one once.
 */
package com.ibm.dltj;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CapMatrix
{
    private final String[] dataDirs;
    private final Map<String, Entry> entries = new HashMap<String, Entry>();

    /**
     * A registry of the dictionaries that are handed in by file.
     */
    public CapMatrix()
    {
        this(null);
    }

    /**
     * @param dataDir directories searched for dictionaries by name, joined by the path separator
     */
    public CapMatrix(String dataDir)
    {
        dataDirs = (dataDir == null) ? new String[0] : dataDir.split(File.pathSeparator);
    }

    /**
     * @return the entry of a dictionary already known or found in the data directories, or null
     */
    public synchronized Entry getEntryByFilename(String fileName)
    {
        Entry entry = entries.get(fileName);
        if (entry == null)
        {
            for (String dir : dataDirs)
            {
                File file = new File(dir, fileName);
                if (file.isFile())
                {
                    return getEntryByFile(file);
                }
            }
        }
        return entry;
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
