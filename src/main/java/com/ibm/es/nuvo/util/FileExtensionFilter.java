package com.ibm.es.nuvo.util;

import java.io.File;

/**
 * Accepts directories, so that a walk goes down into them, and the files whose names end with
 * the extension (compared without regard to case).
 */
public class FileExtensionFilter implements java.io.FileFilter
{
    private final String extension;

    public FileExtensionFilter(String extension)
    {
        // Lowered once here; accept lowers each name, so ".XML" matches "a.xml".
        this.extension = extension.toLowerCase();
    }

    public boolean accept(File file)
    {
        // Directories pass whatever their name, so a recursive walk reaches the files inside them.
        return file.isDirectory() || file.getName().toLowerCase().endsWith(extension);
    }
}
