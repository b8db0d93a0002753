/*
 * Reads, writes, copies, renames and deletes database files by path on the local file system,
 * through one shared instance made at class load. openOutputStream first makes any missing parent
 * directories. For a nonzero mode it then turns the low nine bits into a POSIX permission string.
 * Copy and rename failures surface as UncheckedIOException rather than checked exceptions.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * The files of a database in the file system, by path.
 */
public final class ResourceLocator implements ResourceSource
{
    private static final ResourceLocator INSTANCE = new ResourceLocator();

    private ResourceLocator() {
    }

    public static ResourceLocator getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isFileSystem() {
        return true;
    }

    @Override
    public boolean fileExists(String name) {
        return new File(name).exists();
    }

    @Override
    public boolean deleteFile(String name) {
        File file = new File(name);
        // Also true when the file did not exist, so deleting the same name twice still reports
        // success.
        return !file.exists() || file.delete();
    }

    @Override
    public InputStream openInputStream(String name) throws IOException {
        return new FileInputStream(name);
    }

    @Override
    public OutputStream openOutputStream(String name, int mode) throws IOException {
        File file = new File(name);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        if (mode != 0) {
            // Bit 8 maps to the owner's r, since (8-8)%3 is 0, then w and x, repeating for group
            // and others; mode 0644 octal gives rw-r--r--.
            StringBuilder bits = new StringBuilder(9);
            for (int shift = 8; shift >= 0; shift--) {
                bits.append((mode & (1 << shift)) == 0 ? '-' : "rwx".charAt((8 - shift) % 3));
            }
            try {
                // Set after the stream has created the file; where the file system has no POSIX
                // attributes, the file keeps its default permissions.
                Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString(bits.toString()));
            } catch (UnsupportedOperationException e) {
                // the file system has no permission bits
            }
        }
        return out;
    }

    @Override
    public boolean copyFile(String name, String newName, boolean allowOverwrite) {
        Path source = new File(name).toPath();
        Path target = new File(newName).toPath();
        // Checked first, so REPLACE_EXISTING below only takes effect when overwriting is allowed
        // or no target exists.
        if (!Files.exists(source) || (!allowOverwrite && Files.exists(target))) {
            return false;
        }
        try {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void renameFile(String name, String newName) {
        try {
            // REPLACE_EXISTING makes the rename overwrite an existing target, as the interface
            // requires.
            Files.move(new File(name).toPath(), new File(newName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
