package com.ibm.fluidquery.googlebigqueryutil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.UUID;

/**
 * TempFile is a raw interface to a temporary file.
 * 
 */
public final class TempFile {
    /**
     * Resolved once at class load; if os.name cannot be read, the null result throws here and the
     * class fails to initialise.
     */
    final private static boolean isWindows =
            lookupEnvOrProperty(false, "os.name").toLowerCase().contains("win");
    final private static String separator =
           lookupEnvOrProperty(false, "file.separator");

    /** The raw temp file in the file system. */
    private File file;

    /** Open a RAF on the file. */
    private RandomAccessFile randomAccessFile;

      /**
     * Get the directory to use for temp files.  This can be used when no
     * better directory location is available.
     */
    static public String defaultTempDir() {
        // The environment variable wins over both system properties; empty values count as unset.
        String directory = lookupEnvOrProperty(true, "DD_TEMP");
        if (directory != null) {
            return directory;
        }
        // Fall back to dd.io.tmpdir and if necessary java.io.tmpdir
        return lookupEnvOrProperty(false, "dd.io.tmpdir", "java.io.tmpdir");
    }

    /**
     * Get the most appropriate directory for schema or schema cache files. This
     * may be the schema name passed in (for import/export) or null (for cache).
     *
     * The DD_HOME setting is preferred if its directory is writable. Otherwise
     * a schema directory below the user's data directory (on Windows) or home
     * directory is used, and failing that the working directory.
     */
    static public String schemaDirectory(String schemaName) {
        String result;

        // Look up the DD_HOME setting first.
        result = lookupEnvOrProperty(true, "DD_HOME");
        if (result == null) {
            result = lookupEnvOrProperty(false, "dd.home");
        }
        if (result != null) {
            // With no schema name the home directory itself is used only if writable; otherwise
            // the code continues to build a null-named path.
            if (schemaName == null && isWritableDirectory(result)) {
                // If we're just doing the schema cache, we use the home dir.
                return result;
            }
            // The schema directory suffix differs only in case between Windows and other systems.
            String dir =
                    withTrailingSeparator(result) + schemaName +
                    (isWindows ? "_Schema" : "_schema") + separator;
            if (isWritableDirectory(dir)) {
                return dir;
            }
        }

        // If schemaName is null, we just return the working dir.
        if (schemaName == null) {
            // Without a schema name the fallback is the working directory, never a per-user
            // directory.
            return lookupEnvOrProperty(false, "user.dir");
        }

        result = null;
        if (isWindows) {
            // On Windows, look for these special values.
            result = lookupEnvOrProperty(true, "LOCALAPPDATA", "APPDATA");

            // An unwritable application data directory is dropped so the user home is tried
            // instead.
            if ((result != null) && (!isWritableDirectory(result))) {
                result = null;
            }
        }
        if (result == null) {
            // Nothing worked on Windows, or we're just on Linux/Unix.
            // Use the system HOME directory.
            result = lookupEnvOrProperty(false, "user.home");
        }
        // Construct the actual directory name.
        String dir =
                withTrailingSeparator(result)
                + (isWindows ?
                    "Acme\\Connector\\" : "acme/connector/")
                + schemaName + (isWindows ? "_Schema" : "_schema") + separator;
        if (isWritableDirectory(dir)) {
            return dir;
        }
        // If no candidate is writable the working directory is returned without checking it.
        return lookupEnvOrProperty(false, "user.dir");
    }

    static String withTrailingSeparator(String result) {
        // Both '/' and the platform separator count as already terminated, so Windows paths ending
        // in '/' are left alone.
        if (!result.endsWith("/") && !result.endsWith(separator)) {
            return result + separator;
        } else {
            return result;
        }
    }

    static String lookupEnvOrProperty(
            final boolean isEnvVariable, final String ...name) {
        // Select the right method and run (as a privileged action).
        PrivilegedAction<String> pa = new PrivilegedAction<String>() {
            @Override
            public String run() {
                String result;
                // Test each name until one has a value.
                for (String s : name) {
                result = isEnvVariable ? System.getenv(s)
                                       : System.getProperty(s);
                // Names are tried in order and the first non-empty value wins; all empty or
                // missing gives null.
                if (result != null && !result.isEmpty()) {
                    return result;
                }
                }
                return null;
            }
        };
        try {
            return AccessController.doPrivileged(pa);
        } catch (Exception e) {
            return null;
        }
    }

    static boolean isWritableDirectory(String name) {
        java.io.File dir, test = null;

        try {
             // First, make sure we have a valid directory, create if needed.
            dir = new File(name);
            // Checking a directory creates it if missing, so this test has the side effect of
            // making directories.
            if ((!dir.exists()) && (!dir.mkdirs())) {
              return false;
            }

              // We have a real directory, test and try to write to it...
            test = new File(dir, UUID.randomUUID().toString() + ".tmp");
            if (test.exists() && !test.delete() ) {
               return false;
            }

            // If the file now exists, we are confirmed.
            if (test.createNewFile()) {
               return true;
            } else {
              return false;
            }
        } catch (IOException e) {
        } catch (SecurityException e) {
            // Nulling test skips the delete in finally; an IOException leaves test set so any
            // probe file is still removed.
            test = null;
        } finally {
            // Clean up in either case. There's no use for this file.
            if (test != null) {
                // Runs even after success, so the probe file never survives the check.
                test.delete();
            }
        }

        // This path is just for failure.
        return false;
    }

    /**
     * Creates a new temporary file based on the given prefix. Depending on
     * the Java runtime, the file is created in the system temp directory
     * and deleted when the JVM terminates, or a free name built from the
     * prefix and a counter is returned without creating the file.
     *
     * @param  prefix       base/prefix for the file name.
     *
     * @return  An abstract pathname denoting the temporary file
     *
     * @throws  IOException  If a file could not be created.
     *
     */
    static public File createTempFile(final String prefix) throws IOException {
        try {
            // Any NullPointerException from either path, such as a null prefix, becomes a plain
            // IOException.
            if (JavaVersion.hasTempFileSupport()) {
                return createSystemTempFile(prefix);
            } else {
                return nextFreeFile(prefix);
            }
        } catch (java.lang.NullPointerException e) {
            // Treat a missing value as a failure to create the file.
            throw new IOException();
        }
    }

    static private File createSystemTempFile(final String namePrefix) throws IOException {
        try {
            return (File)AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                @Override
                public Object run() throws IOException {
                    // Use the JDK to create the tmp file
                    File tmpDir = FileUtil.newFile(System.getProperty("java.io.tmpdir"));

                    if (!tmpDir.exists() && !tmpDir.mkdirs()) {
                        throw new ConversionException(1047).toIOException();
                    }
                    // Null suffix gives the default ".tmp", and a null directory means
                    // java.io.tmpdir, which was ensured to exist above.
                    File tmpFile = File.createTempFile(namePrefix, null,
                            null);

                    // Deletion at JVM exit is a backstop; close() deletes the file earlier.
                    tmpFile.deleteOnExit();
                    return tmpFile;
                }
            });
        } catch (PrivilegedActionException e) {
            // Only IOException can be thrown by run(), so this cast cannot fail.
            throw (IOException) e.getException();
        }
    }

    /** Loop trying to allocate a temp file name. */
    static private File nextFreeFile(String namePrefix) throws IOException {
        int name = 0;
        File file = null;

        // Names are tried as prefix0, prefix1, ...; the file is not created, so another process
        // may take the name before it is opened.
        do {
            // Make a new name based on the prefix (plus a count).
            file = new File(namePrefix + Integer.toString(name++));
        } while (file.exists());

        return file;
    }


    /**
     * Instantiate a temp file.
     */
    public void open(final String namePrefix) throws ConversionException {
        try {
            file = createTempFile(namePrefix);
            try {
                  // Open the new temp file.
                  randomAccessFile = (RandomAccessFile)AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                        @Override
                        public Object run() throws IOException {
                           return new RandomAccessFile(file, "rw");
                        }
                  });

            } catch (PrivilegedActionException e) {
                throw (IOException) e.getException();
            }
        } catch (IOException e) {
            // Failure to create or open the file is reported as ConversionException 1012 with the
            // cause's message.
            throw new ConversionException(1012,
                e.getMessage());
        }
    }

    /**
     * Close the temp file.
     */
    public void close() throws IOException {
       try {
               // If close() fails the reference is kept and the file is not deleted; the error is
               // swallowed.
               randomAccessFile.close();
               randomAccessFile = null;
           // remove the backing file
           AccessController.doPrivileged(new PrivilegedAction<Object>() {
             @Override
             public Object run() {
                 // The delete result is ignored, so a file that cannot be removed stays on disk.
                 file.delete();
                 return null;
             }
           });
           file = null;
       } catch (IOException e) {
       }
    }

    /**
     * Write a byte array to the temp file.
     */
    public void write(long offset, byte[] bArray)
            throws ConversionException {
       try {
              // Find write point in TempFile.
              randomAccessFile.seek(offset);

            // Write the byte array
            randomAccessFile.write(bArray);
       } catch (IOException e) {
           throw new ConversionException(1013,
                    e.getMessage());
       }
    }

    /**
     * Read a byte array from the temp file.
     */
    public void read(long offset, byte[] bArray)
            throws ConversionException {
        try {
              // Get the current read point.
              randomAccessFile.seek(offset);

            // Read data into the array
              randomAccessFile.read(bArray);
        } catch (IOException e) {
           throw new ConversionException(1014,
              e.getMessage());
        }
    }

    /**
     * Set the length of the temp file.
     */
    public void setLength(long length)
            throws ConversionException {
        try {
              // this truncate the tempfile
              randomAccessFile.setLength(length);
        } catch (IOException e) {
           throw new ConversionException(1015,
              e.getMessage());
        }
    }

    /**
     * Get rid of file on last reference.
     */

    @Override
    protected void finalize()
                throws Throwable {
        // A second close after an explicit one would hit a null randomAccessFile and throw
        // NullPointerException.
        this.close() ;
    }
}
