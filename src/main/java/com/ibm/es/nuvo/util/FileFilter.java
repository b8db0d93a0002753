package com.ibm.es.nuvo.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that start with a prefix and end with a suffix; a null prefix or
 * suffix accepts any start or end.
 */
public class FileFilter implements FilenameFilter
{
    private final String prefix;
    private final String suffix;

    public FileFilter(String prefix, String suffix)
    {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public boolean accept(File dir, String name)
    {
        // For example, prefix "log" and suffix ".txt" accept "log1.txt" but not "mylog.txt"; the
        // match is case-sensitive.
        return (prefix == null || name.startsWith(prefix)) && (suffix == null || name.endsWith(suffix));
    }
}
