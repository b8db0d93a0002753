package com.ibm.es.nuvo.backup;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.configuration.CollectionFile;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class represents a "backup metadata file", which is the metadata describing
 * the last synch up with a Backup Collection. 
 * 
 */
public class BackupMetadataFile implements BackupMetadataSource
{
	/**
	 * Constructor
	 */
	public BackupMetadataFile (File backupContentFile)
	{
		this.backupContentFile = backupContentFile;
	}
	
	/**
	 * Add a collection file to this "collection", keyed by its path in the collection.
	 * @param newFile The file to add
	 * @return The collection file previously stored under the same path, or null
	 */
	public CollectionFile addCollectionFile(CollectionFile newFile)
	{	
		// Entries are keyed by path in collection; adding a file with an existing path replaces
		// the old entry.
		return this.backupContentTable.put(newFile.getPathInCollection(), newFile);	
	}
	
	public File getBackupMetadataFile()
	{
		return this.backupContentFile;
	}
	
	/**
	 * Retrieve the "table" of Backup Collection files that represent the backed up 
	 * content in this particular file
	 */
	public HashMap<String, CollectionFile> getBackupMetadata()
	{
		// This is the live table, not a copy; changes made through it are what save writes.
		return this.backupContentTable;
	}
	
	/**
	 * Get the number of files represented by this object
	 * @return The number of files
	 */
	public int getNumberOfFiles()
	{
		return this.backupContentTable.size();
	}
	
	/**
	 * Loads the backup metadata in the file and initializes attributes that must be transient
	 * in the CollectionFile objects. 
	 * @throws ClassNotFoundException If a serialized class could not be found
	 * @throws IOException If the backup control file couldn't be read
	 * @throws ExtendedException If population could not be done
	 */
	public void load() 
		throws ClassNotFoundException, IOException, ExtendedException
	{
		// Clearing first means a failed load leaves the table empty or holding only the entries
		// read before the failure.
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		
		// prepare for "sync"
		this.backupContentTable.clear();
		
		try
		{
			// fis is assigned before the ObjectInputStream constructor reads the stream header. A
			// corrupt or empty file that fails there still has its FileInputStream closed in the
			// finally block.
			ois = new ObjectInputStream(fis = new FileInputStream(backupContentFile));
			
			// read objects until the end of the stream is reached
			try
			{
				while (true)
				{	
					// Entries are read until end of stream; a later entry with the same path
					// replaces an earlier one.
					CollectionFile collectionFile = (CollectionFile)ois.readObject();
					// at this point, we have a CollectionFile object whose transient 
					// fields need to be set.
					collectionFile.restoreTransients();		
					// we have a valid object, so we let it be added, and replace this one automatically.
					this.backupContentTable.put(collectionFile.getPathInCollection(), collectionFile);
				}
			}
			catch (EOFException eofe)
			{
				// end of file reached; all objects have been read
			}
			catch (OptionalDataException ode)
			{
				// end of data is normal, anything else is re-thrown
				if (!ode.eof)
					throw ode;
			}
		}
		finally
		{
			// assuredly close stream for the file
			BackupUtil.assuredClose(ois);
			// Closing ois closes fis as well; fis is closed on its own for the case where ois was
			// never created.
			BackupUtil.assuredClose(fis);
		}		
	}
	
	/**
	 * Remove a collection file from this "collection" and return the removed object.
	 * @param path The path in the collection of the file to remove
	 * @return The removed collection file, or null if none was stored under that path
	 */
	public CollectionFile removeCollectionFile(String path)
	{	
		return this.backupContentTable.remove(path);
	}
	
	/**
	 * Save the metadata collection to disk in a file pre-set in the constructor.
	 * @throws IOException If the backup control file couldn't be written
	 */
	public void save()
	throws IOException 
	{
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		
		try
		{
			// As in load, fos is kept separately so the file is closed even if the
			// ObjectOutputStream constructor fails.
			oos = new ObjectOutputStream(fos = new FileOutputStream(this.backupContentFile));
			for (Iterator<Map.Entry<String, CollectionFile>> iter = this.backupContentTable.entrySet().iterator(); iter.hasNext(); )
			{	
				Map.Entry<String, CollectionFile> entry = iter.next();
				// Only the values are written; on load the keys come back from each object's path
				// in collection. An empty table gives a file with just the stream header, which
				// loads as zero entries.
				oos.writeObject(entry.getValue());
			}		
		}
		finally
		{
			BackupUtil.assuredClose(oos);
			BackupUtil.assuredClose(fos);
		}		
	
	}

	File backupContentFile;
	
	HashMap<String, CollectionFile> backupContentTable = new HashMap<String, CollectionFile>();
	
	private static final String copyright = 
		"Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd.";


	/**
	 * The metadata file from the command line (typically called backup.dat) is loaded and printed.
	 * This means that object (de-)serialization methods are run in the process.  The metadata
	 * objects are initialized, as well.
	 * Each entry in the metadata file is printed to stdout followed by a newline. 
	 *  
	 * @param args backup metadata file path
	 */
	public static void main (String[] args)
	{
		try
		{
			// Only the first argument is used; any others are ignored.
			if (args.length < 1)
			{
				System.err.println("usage: ... backup.dat");
				return;
			}	
			
			BackupMetadataFile bmf = new BackupMetadataFile(new File(args[0]));
			bmf.load();
			
			HashMap<String,CollectionFile> t = bmf.getBackupMetadata();
			Iterator<Map.Entry<String, CollectionFile>> it = t.entrySet().iterator();
		
			while (it.hasNext())
			{
				Map.Entry<String, CollectionFile> e = it.next();
				System.out.println(e.getValue());
			}
			
		}
		catch (Throwable t)
		{
			// Every failure, including a missing or corrupt file, is printed rather than rethrown,
			// so the process still exits normally.
			t.printStackTrace();
		}
		
	}
	
}
