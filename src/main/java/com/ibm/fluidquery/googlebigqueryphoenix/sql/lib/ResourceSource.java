package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the files of a database (its map, configuration and cache files) are kept, by name: in the
 * file system ({@link ResourceLocator}) or in the tables of a JDBC database ({@link JdbcStatement},
 * for cloudpersistenceinfo).
 */
public interface ResourceSource
{
    /**
     * The permission bits with which to write a file of the database, as in {@code chmod}; 0
     * leaves them to the process's defaults, which apply to every file of a database.
     */
    static int getFileMode(String path, ConnectionProperties2 options) {
        // Always 0, whatever the path or options, so every file is written with the process's
        // defaults.
        return 0;
    }

    /** The mode in which to write a file of the database. */
    static int getPermissions(String path, ConnectionProperties2 options) {
        // The same value as getFileMode for every path.
        return getFileMode(path, options);
    }

    InputStream openInputStream(String name) throws IOException;

    /**
     * Opens the file for writing, made first if it does not exist.
     *
     * @param mode the file's permission bits where the store has them, 0 for the defaults
     */
    OutputStream openOutputStream(String name, int mode) throws IOException;

    /** Deletes the file; true if it is gone. */
    boolean deleteFile(String name);

    /** Renames the file, replacing the target. */
    void renameFile(String name, String newName);

    /** Copies the file; false if it does not exist or the target does and may not be replaced. */
    boolean copyFile(String name, String newName, boolean allowOverwrite);

    /**
     * The alias exists() answers through this method, so an implementation need only define this
     * one.
     */
    boolean fileExists(String name);

    /** Whether the names are paths of the file system. */
    default boolean isFileSystem() {
        // Only stores that override this treat names as paths; ResourceLocator does.
        return false;
    }

    /**
     * The aliases below only forward, so overriding the abstract method changes them too.
     */
    default boolean exists(String name) {
        return fileExists(name);
    }

    default boolean delete(String name) {
        return deleteFile(name);
    }

    default void move(String name, String newName) {
        renameFile(name, newName);
    }

    default InputStream openInput(String name) throws IOException {
        return openInputStream(name);
    }

    default InputStream openStream(String name) throws IOException {
        return openInputStream(name);
    }

    default OutputStream openOutput(String name, int mode) throws IOException {
        return openOutputStream(name, mode);
    }
}
