package com.ibm.es.nuvo.configuration;

import com.ibm.ecmts.common.config.api.AllCollectionProperties;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Represents an abstract file in a collection. Every path in a collection is
 * represented by a CollectionFile object.
 * 
 * The CollectionFile object is used as search results, file/directory
 * arguments, and collection metadata. CollectionFile objects are serializable
 * transient fields like the .file field will NOT serialize with the object. For
 * this reason, once an object has been deserialized you should restore the
 * transient fields with restoreTransients().
 * 
 * The CollectionFile object is used as a search result and should be used
 * within the scope of a single request. Since any stored search result can be
 * invalidated by any update to this collection it is the responsibility of the
 * caller to hold onto CollectionFiles appropriately.
 */
public class CollectionFile implements Serializable {
	protected final String collectionID;
	protected final String path;

	
	
	/**
	 * Sample checksum of the file.
	 * Use FileUtils.readSampleChecksum to create
	 */
	protected long checksum;

	/*
	 * Non-persisted transient fields
	 */
	protected transient File file;
	
	/**
	 * Zero means "not yet computed". A key whose hash really is 0 is recomputed on every call,
	 * which still gives the right value.
	 */
	private int hashCodeCached = 0;
	
	/**
	 * -1 means the backing store time has not been set yet.
	 */
	protected long backingStoreLastModified = -1;	

	private static final long serialVersionUID = 1L;
	private static final String copyright = "IBM Confidential OCO Source Materials \u00a9 Copyright IBM Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * Create a Collection File with collection ID and path.
	 * 
	 * @param collectionID
	 * @param path
	 *            This is a relative path with a leading /
	 * @throws ExtendedException
	 */
	public CollectionFile(String collectionID, String path)
			throws ExtendedException {
		if (StringUtils.noData(collectionID))
			throw new ExtendedException(new Message(
					"G0009E.ARGUMENT_INVALID_VALUE", "collectionID",
					collectionID));
		if (StringUtils.noData(path))
			throw new ExtendedException(new Message(
					"G0009E.ARGUMENT_INVALID_VALUE", "path", path));
		this.collectionID = collectionID;
		this.path = path;
		
		// The file is resolved straight away, so creating an object for a relative path fails when
		// the collection is not registered.
		restoreTransientsPrivate();
	}
	
	/**
	 * Opens the collection file in the collection manager to restore the
	 * transient fields.
	 * 
	 * @throws ExtendedException
	 *             when the file cannot be found.
	 */
	public void restoreTransients() throws ExtendedException {
		restoreTransientsPrivate();
	}
	
	private void restoreTransientsPrivate() throws ExtendedException {
		// relative paths are resolved against the collection configuration path
		File f = new File(path);
		// Absolute paths are used as they are. Relative ones are resolved under the collection's
		// configuration path, for example "/a.txt" under "/cfg" becomes "/cfg/a.txt".
		if (!f.isAbsolute()) {
			AllCollectionProperties cc = ConfigurationManager
					.getConfigurationManager().getCollection(collectionID);
			if (cc == null) {
				// Another constructor or a call to restoreTransients reports a missing collection
				// as file-not-exist, naming both the collection and the path.
				throw new ExtendedException(new Message("G0035E.FILE_NOT_EXIST", collectionID + "(" + path + ")"));
			}
			f = new File(cc.getConfigurationPath(), path);
		}
		file = f;		
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof CollectionFile) {
			CollectionFile c = (CollectionFile) o;
			// Equality uses only path and collection ID, which matches hashCode; checksum and
			// timestamps are ignored.
			return c.path.equals(path) && c.collectionID.equals(collectionID);
		}
		// For any other type this falls back to identity, which is always false here, since this
		// object is not of that type.
		return super.equals(o);
	}

	/**
	 * Override hashCode, sometimes we want to use CollectionFile as the key of
	 * HashMap<>
	 */
	@Override
	public int hashCode() {
		if (hashCodeCached == 0)
			hashCodeCached = (collectionID + path).hashCode();
		return hashCodeCached;
	}

	/**
	 * Delete backing store
	 */
	public void deleteFromCollection() {
		// The result of delete is ignored, so a failed delete goes unreported. The file is null
		// after deserialisation until restoreTransients is called.
		file.delete();
	}

	/**
	 * Return checksum calculated by CollectionManager.readChecksum. Note: the
	 * checksum may be out of date, this can only be updated by invoking
	 * CollectionManager.readChecksum();
	 * 
	 * @return checksum
	 */
	public long getChecksum() {
		return checksum;
	}

	/**
	 * @return collectionID that this collectionfile is contained within.
	 */
	public String getCollectionID() {
		return collectionID;
	}

	/**
	 * @return last modified reference in backing store (not including MSIFS
	 *         metadata files)
	 */
	public long getLastModified() {
		// This reads the file system on each call, unlike getBackingStoreLastModified, which
		// returns a value that was stored earlier.
		return file.lastModified();
	}
	
	/**
	 * @return lastModified that's updated each time the backingStore is actually 
	 * refreshed.
	 */
	public long getBackingStoreLastModified() {
		return backingStoreLastModified;
	}

	/**
	 * @return path within the collection.
	 */
	public String getPathInCollection() {
		return path;
	}

	/**
	 * @return length of file
	 */
	public long length() {
		return file.length();
	}

	/**
	 * Opens an input stream on this file
	 * 
	 * @return an input stream for this file
	 * @throws IOException
	 */
	public InputStream openInputStream() throws IOException {
		return new FileInputStream(file);
	}

	/**
	 * Open an output stream for this file
	 * 
	 * @return the output stream
	 * @throws IOException
	 */
	public OutputStream openOutputStream() throws IOException {
		// FileOutputStream truncates an existing file.
		return new FileOutputStream(file);
	}

	/**
	 * Sets a checksum for the file. This must be calculated by
	 * FileUtils.readSampleChecksum or an eqivalent. The CollectionManager does
	 * not calculate the checksum.
	 * 
	 * @param newChecksum
	 */
	public void setChecksum(long newChecksum) {
		this.checksum = newChecksum;
	}

	/**
	 * Set the last modified date of the backing store (not including MSIFS
	 * metadata files).
	 * 
	 * @param newLastModified
	 */
	public void setBackingStoreLastModified(long newLastModified) {
		this.backingStoreLastModified = newLastModified;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(collectionID);
		sb.append("(").append(path).append(")]");
		return sb.toString();
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}
}
