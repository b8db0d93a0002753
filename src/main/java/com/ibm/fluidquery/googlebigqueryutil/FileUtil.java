package com.ibm.fluidquery.googlebigqueryutil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Helper for file API calls. Accesses file information via {@link File} objects.
 * 
 */

public class FileUtil {

    /**
     * Creates a {@link File} from a String.
     * 
     * @param name
     *            A relative or absolute path.
     * @return A file that refers to this entity.
     */

    public static File newFile(String name) {
        // No check is made that the path exists; the File is only an abstract name until used.
        return new File(name);
    }

    /**
     * Opens an {@linkplain OutputStream} positioned at the end of a file. Create
     * the file if needed.
     *
     * @param name
     *          The name of the file in a file system.it MUST be a valid file path.
     * @param append
     *          Ignored; the stream always appends to the file.
     * @return An {@linkplain OutputStream} or a <code>null</code> value.
     */
    public static OutputStream openAppendStream(String name, boolean append) {
        try {
            // The append flag is ignored and true is passed, so existing content is never
            // truncated; an unopenable path yields null rather than an exception, so callers must
            // check for null.
            return new FileOutputStream(name, true);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Helper function to make a new file relative to a parent.
     * 
     * @param parent
     *            The parent file (directory) from which this file lives.
     * @param name
     *            The name of the file you want, relative to the parent.
     * @return The file handle.
     */
    public static File newChildFile(File parent, String name) {
        // A null parent makes the name resolve on its own, as with a plain path.
        return new File(parent, name);
    }

    /**
     * Utility to make a file inside a named directory.
     * 
     * @param dirName
     *            The name of the directory
     * @param fileName
     *            The name of the file
     * @return The file handle.
     */
    public static File newFileIn(String dirName, String fileName) {
        return new File(dirName, fileName);
    }

    /**
     * Utility to get a resource as a stream through the given class.
     * 
     * @param owner
     *            The object that should try to load this resource.
     * @param path
     *            The path to load.
     * @return The resource stream. Null if it's not found.
     */
    public static InputStream getResourceAsStream(Class owner, String path) {
        return owner.getResourceAsStream(path);
    }

    /**
     * Unlike the Class overload, a ClassLoader resolves the path from the root and does not treat
     * a leading slash as absolute.
     */
    public static InputStream getResourceAsStream(ClassLoader loader, String path){
        return loader.getResourceAsStream(path);
    }
    /**
     * Open a new random access file.
     * 
     * @param name
     *            The name of the file.
     * @param mode
     *            The mode for the random access file.
     * @return The random access file request. Null if the file could not be opened..
     */
    public static RandomAccessFile openRandomAccessFile(String name, String mode) {
        try {
            // The mode must be one RandomAccessFile accepts; an unknown mode throws
            // IllegalArgumentException, which is not caught here.
            return new RandomAccessFile(name, mode);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
