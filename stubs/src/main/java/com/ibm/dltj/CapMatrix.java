/*
 * Stand-in for outside code that can't be had: the dltj dictionary registry. It knows the
 * dictionary files handed to it, or the .dic files of its data folder, and activates (loads) each
 * one once; deactivateFuzzy unloads the ones activated longest ago beyond a number kept.
 */
package com.ibm.dltj;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CapMatrix
{
    private final Map<String, Entry> entries = new HashMap<String, Entry>();
    /** the data folder, or null */
    private final File dataDir;
    /** the activated entries, longest activated first */
    private final Set<Entry> active = new LinkedHashSet<Entry>();

    public CapMatrix()
    {
        dataDir = null;
    }

    /**
     * Knows the dictionaries (.dic files) of the folder.
     *
     * @throws DLTException if the folder does not exist
     */
    public CapMatrix(String dataDir) throws DLTException
    {
        this.dataDir = new File(dataDir);
        File[] files = this.dataDir.listFiles();
        if (files == null)
        {
            throw new DLTException("No dictionary folder: " + dataDir);
        }
        for (File file : files)
        {
            if (file.isFile() && file.getName().endsWith(".dic"))
                getEntryByFile(file);
        }
    }

    /**
     * @return the entry of a dictionary already known by that file name; with a data folder, an
     *         entry for a file of that name in it even where there is no such file (activate()
     *         then throws), else null
     */
    public synchronized Entry getEntryByFilename(String fileName)
    {
        Entry entry = entries.get(fileName);
        if (entry == null && dataDir != null)
        {
            entry = getEntryByFile(new File(dataDir, fileName));
        }
        return entry;
    }

    public synchronized Entry getEntryByFile(File file)
    {
        Entry entry = entries.get(file.getName());
        if (entry == null || !entry.file.equals(file))
        {
            entry = new Entry(this, file);
            entries.put(file.getName(), entry);
        }
        return entry;
    }

    /**
     * Keeps at most that many dictionaries activated (entries marked not to be deactivated aside):
     * the ones activated longest ago are unloaded, and load again on their next activate().
     */
    public synchronized void deactivateFuzzy(int keep)
    {
        List<Entry> candidates = new ArrayList<Entry>();
        for (Entry entry : active)
        {
            if (!entry.noDeactivateFuzzy)
                candidates.add(entry);
        }
        for (int i = 0; i < candidates.size() - keep; i++)
        {
            Entry entry = candidates.get(i);
            entry.dictionary = null;
            active.remove(entry);
        }
    }

    private synchronized void activated(Entry entry)
    {
        active.add(entry);
    }

    /**
     * A dictionary file known to the registry.
     */
    public static class Entry
    {
        private final CapMatrix owner;
        private final File file;
        private volatile Dictionary dictionary;
        private volatile boolean noDeactivateFuzzy;

        Entry(CapMatrix owner, File file)
        {
            this.owner = owner;
            this.file = file;
        }

        /**
         * @param noDeactivate true keeps the dictionary loaded through deactivateFuzzy
         */
        public void setNoDeactivateFuzzy(boolean noDeactivate)
        {
            noDeactivateFuzzy = noDeactivate;
        }

        /**
         * Loads the dictionary on first use.
         */
        public synchronized Dictionary activate() throws DLTException
        {
            Dictionary dict = dictionary;
            if (dict == null)
            {
                dict = Dictionary.load(file);
                dictionary = dict;
                owner.activated(this);
            }
            return dict;
        }
    }
}
