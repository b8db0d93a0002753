/*
 * Answers fileExists from an in-memory set of names this directory created, asking the file system
 * only for names not in the set. createOutput adds a name after the parent has created the file,
 * and deleteFile removes it after the parent has deleted it, so the set tracks files made through
 * this instance and not yet deleted through it.
 */
package com.ibm.es.nuvo.indexer;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.SimpleFSDirectory;

/**
 * Keeps a list of all the files it created. Calls {@link
 * SimpleFSDirectory#fileExists(String)} on the parent only if it does
 * not contain the file.
 */
public final class FileExistsCachingDirectory extends SimpleFSDirectory {
    /**
     * Every read and write of this set is synchronized on the set itself.
     */
    private final Set<String> createdFiles = new HashSet<String>();

    public FileExistsCachingDirectory(File path, LockFactory lockFactory) throws IOException
    {
        super(path, lockFactory);
    }

    public FileExistsCachingDirectory(File path) throws IOException
    {
        super(path);
    }

    @Override
    public boolean fileExists(String name)
    {
        synchronized (createdFiles) {
            if (createdFiles.contains(name)) {
                return true;
            }
        }
        return super.fileExists(name);
    }

    @Override
    public void deleteFile(String name) throws IOException
    {
        // Deletes on disk first; if that throws, the name stays in the set and fileExists keeps
        // returning true for it.
        super.deleteFile(name);
        synchronized (createdFiles)
        {
            createdFiles.remove(name);
        }
    }

    @Override
    public IndexOutput createOutput(String name) throws IOException
    {
        // The name is added only after the parent call returns, so a failed create leaves the set
        // unchanged.
        IndexOutput res = super.createOutput(name);
        synchronized (createdFiles)
        {
            createdFiles.add(name);
        }
        return res;
    }

    @Override
    public String toString()
    {
        return "FileExistsCachingDirectory(" + super.toString() + ")";
    }

}
