package com.ibm.es.nuvo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Reads a file written by {@link ReliableFileOutputStream}: the file itself or, when it is
 * missing, the backup copy (suffix {@link ReliableFile#reliableFileSuffix}) kept beside it.
 */
public class ReliableFileInputStream extends FileInputStream
{
    public ReliableFileInputStream(String path) throws FileNotFoundException
    {
        super(existingCopy(path));
    }

    private static String existingCopy(String path)
    {
        String backup = path + ReliableFile.reliableFileSuffix;
        // The backup is opened only when the main file is missing and the backup exists. Otherwise
        // the main path is opened, so when both are missing, FileNotFoundException names the main
        // path.
        return (!new File(path).isFile() && new File(backup).isFile()) ? backup : path;
    }
}
