package com.ibm.es.nuvo.backup;

import com.ibm.ecmts.common.config.api.CollectionOnly;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.CollectionFile;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.configuration.ConfigurationManagerException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Builds the lists of collection files to be inserted, updated and deleted
 *  by a backup or restore of a collection.
 */
public class BackupTransferListBuilder {

	public BackupTransferListBuilder(BackupConfiguration backupConfiguration,
			BackupManager.TransferDirection transferDirection) throws ExtendedException {

		// Save argument values.
		this.transferDirection = transferDirection;
		
		// Get essential properties about the collection to be backed up.
		collectionID = backupConfiguration.getProperty(
				"collection");
		String fb = null;
		fb = backupConfiguration.getProperty(
				"force_backup");
		// Only the exact string "true", in any case, enables a forced backup; a missing or other
		// value leaves it off.
		forceBackup = fb != null && fb.equalsIgnoreCase("true");
		// The same variable is reused for force_restore, so the two options never share a value.
		fb = backupConfiguration.getProperty(
				"force_restore");
		// returns false only if fb is given as string "false"!
		forceRestore = fb == null || ! fb.equalsIgnoreCase("false");
		
		// Retrieve the configuration of the collection that is to be
		//  backed up or restored.
		ConfigurationManager cm = ConfigurationManager.getConfigurationManager();
		CollectionOnly cc = null;
		cc = cm.getCollectionOnly(
				ConfigurationManager.getConfigurationManager().
				buildIdDirectoryName(
						collectionID));
		// A missing configuration is fatal for a backup, but a restore creates the collection and
		// reads its configuration again.
		if (cc == null) {
			if (this.transferDirection != BackupManager.TransferDirection.Restore) {
				// No such collection.
				throw new ExtendedException(new Message(
                        "X0077W.BNR",
						collectionID),
						new ConfigurationManagerException(new Message(
								"P5001E.NO_COLLECTION_CONFIG",
								collectionID)));
			} else {
				// Create the missing collection.
				String configurationDir = 
					ConfigurationManager.getConfigurationManager().
					buildIdDirectoryName(
							collectionID);
				// The collection must exist before the second lookup; the recreated configuration
				// is what the restore writes into.
				cm.createCollection(
						ConfigurationManager.createCollectionObject(
								configurationDir));
				// Try to obtain the collection configuration again.
				cc = cm.getCollectionOnly(
						ConfigurationManager.getConfigurationManager().buildIdDirectoryName(
								collectionID));
			}
		}
		this.collectionConfiguration = cc;
		// Read after any creation so that a freshly created collection reports its own generation.
		this.backupGeneration =
			collectionConfiguration.getBackupGeneration();
		// Change lists are built here only for a backup; a restore must call buildChangeLists with
		// the volume's metadata source.
		if (this.transferDirection == BackupManager.TransferDirection.Backup) {
			BackupMetadataFile metadataFile =
				new BackupMetadataFile(
						collectionConfiguration.getBackupMetadataFile());
			try {
				// A metadata file that cannot be read is treated as an empty previous backup, so
				// every local file becomes an insert.
				metadataFile.load();
			} catch (IOException ioe) {
				// Proceed as if no backup metadata primary source.
			} catch (ClassNotFoundException cnfe) {
				// A class error means the file holds objects this build cannot deserialize, which
				// is reported rather than ignored.
				throw new ExtendedException(new Message (
						"G0020E.EXTERNAL_ERROR_MESSAGE"),
						cnfe);
			}
			buildChangeListsPrivate(metadataFile);
		}
	}

	/**
	 * Given metadata from the backup volume, read the collection configuration
	 *  for the collection this object represents and do a line-by-line compare
	 *  of the metadata with each collection configuration item.  For each item,
	 *  determine whether it is to be inserted into (backup) or deleted from
	 *  (restore) the backup volume, updated, or left alone.  Similarly,
	 *  determine if any items previously backed up are no longer part of
	 *  the backup.
	 *  
	 * @param backupMetadataSource Source of metadata from the backup volume.
	 */
	public void buildChangeLists(
			BackupMetadataSource backupMetadataSource) {
		// Public entry point so a restore can supply metadata read from the backup volume instead
		// of the local metadata file.
		buildChangeListsPrivate(
				backupMetadataSource);
	}

	/**
	 * Given metadata from the backup volume, read the collection configuration
	 *  for the collection this object represents and do a line-by-line compare
	 *  of the metadata with each collection configuration item.  For each item,
	 *  determine whether it is to be inserted into (backup) or deleted from
	 *  (restore) the backup volume, updated, or left alone.  Similarly,
	 *  determine if any items previously backed up are no longer part of
	 *  the backup.
	 *  
	 * @param backupMetadataSource Source of metadata from the backup volume.
	 */
	private void buildChangeListsPrivate(
			BackupMetadataSource backupMetadataSource) {
		// Each local file is matched by its path in the collection against the keys of the backup
		// metadata map.
		Iterator<CollectionFile> localFiles =
			ConfigurationManager.getFilesForBackup(collectionConfiguration);
		LinkedList<CollectionFile> localNoBackup = new LinkedList<CollectionFile>();
		LinkedList<CollectionFile> localAndBackup = new LinkedList<CollectionFile>();
		LinkedList<CollectionFile> backupNoLocal = new LinkedList<CollectionFile>();
		filesNotAffected = new LinkedList<CollectionFile>();
		boolean isBackup = transferDirection == BackupManager.TransferDirection.Backup;
		// Only the force flag for the current direction counts; force_restore is true by default,
		// so restores update every common file unless it is set to "false".
		forcing = (isBackup && forceBackup) || (! isBackup && forceRestore);
		// Get hash map of backed up objects.
		HashMap<String, CollectionFile> lastBackupContent =
			backupMetadataSource.getBackupMetadata();
		// Was a nonempty backup volume found in this drive?
		backupVolumeFound = lastBackupContent != null && lastBackupContent.size() > 0;
		// If we are in the restore direction and the backup volume was found
		//  in this drive, then record the names of the backup volume and
		//  server version marker files.
		if (! isBackup && backupVolumeFound) {
			// The marker file names start with their prefix followed by the version, for example
			// "BackupVersion42", as written by addBackupVersionFile.
			Iterator<String> it = lastBackupContent.keySet().iterator();
			while (it.hasNext()) {
				String vnFileName = it.next();
				if (vnFileName.startsWith("BackupVersion"))
					backupVolumeVersion = vnFileName;
				if (vnFileName.startsWith("ServerVersion"))
					backupServerVersion = vnFileName;
			}
		}
		// Iterate over objects in local backup space, assigning them to either
		//  localNoBackup or localAndBackup, and deleting them from
		//  lastBackupContent as they are encountered.
		while (localFiles.hasNext()) {
			CollectionFile collectionFile = localFiles.next();
			// Note: if lastBackupContent is null because there is no backup
			//  stored in the drive yet, backedUpFile is null as well
			CollectionFile backedUpFile =
				lastBackupContent == null? null:  
					lastBackupContent.remove(
							collectionFile.getPathInCollection());
			if (backedUpFile == null) {
				localNoBackup.add(collectionFile);
			}
			else {
				// When forcing, every file present on both sides is updated regardless of
				// timestamps.
				boolean updateNeeded = forcing;
				if (! forcing)
					updateNeeded = 
						isBackup && 
						collectionFile.getLastModified() > 
						   backedUpFile.getBackingStoreLastModified() ||
						(! isBackup) && 
						collectionFile.getLastModified() < 
						   backedUpFile.getBackingStoreLastModified();
				if (updateNeeded) 
					// The source copy is newer than the target copy.
					localAndBackup.add(backedUpFile);
				else
					filesNotAffected.add(backedUpFile);
			}
		}
		// Whatever remains in the map was not found locally.
		if (lastBackupContent != null) {
			Iterator<Map.Entry<String, CollectionFile>> it = lastBackupContent
					.entrySet().iterator();
			while (it.hasNext()) {
				backupNoLocal.add(it.next().getValue());
			}
		}
		// Assign the local-only files and backup-only files to the
		//  transfer direction dependent change list.  The former will
		//  be either inserted into the backup or deleted from the local
		//  volume; the latter will be either be deleted from the backup
		//  or inserted into the local volume. 
		filesToBeInserted = isBackup? localNoBackup: backupNoLocal;
		filesToBeDeleted = isBackup? backupNoLocal: localNoBackup;
		// Indicate that common files will be updated.
		filesToBeUpdated = localAndBackup;
		if (BackupManager.printDebugInfo) {
			System.out.println("In this " +
					   (isBackup? "backup": "restore") +
					   (forcing? " forced": " not forced") +
					   ":");
			System.out.print("Files to be inserted:");
			Iterator<CollectionFile> it = filesToBeInserted.iterator();
			while (it.hasNext())
				System.out.print(" " + it.next());
			System.out.println();
			System.out.print("Files to be deleted:");
			it = filesToBeDeleted.iterator();
			while (it.hasNext())
				System.out.print(" " + it.next());
			System.out.println();
			System.out.print("Files to be updated:");
			it = filesToBeUpdated.iterator();
			while (it.hasNext())
				System.out.print(" " + it.next());
			System.out.println();
			System.out.print("Files not affected:");
			it = filesNotAffected.iterator();
			while (it.hasNext())
				System.out.print(" " + it.next());
			System.out.println();
			System.out.flush();
		}
	}

	/**
	 * Create a backup volume file which identifies this backup with
	 *  its serial number.
	 *  
	 * @param serverVersionNumber The serial number.
	 * 
	 * @throws ExtendedException
	 */
	public void addBackupVersionFile(long serverVersionNumber) throws ExtendedException {
		// The marker name joins the prefix and the number with no separator, for example
		// "BackupVersion7"; the restore scan finds it by that prefix.
		filesToBeInserted.add(new CollectionFile(collectionID, "BackupVersion" +
				serverVersionNumber));
	}

	/**
	 * Create a backup volume file which identifies this backup with the
	 *  server version at the time this backup was taken.
	 * 
	 * @param serverVersionNumber The server version string.
	 * @throws ExtendedException
	 */
	public void addBackupServerVersionFile(String serverVersionNumber) throws ExtendedException {
		// Uses the "ServerVersion" prefix that the restore scan looks for.
		filesToBeInserted.add(new CollectionFile(collectionID, "ServerVersion" +
				serverVersionNumber));
	}
	/**
	 * Examine the set of filenames for a Lucene commit point that will be
	 * backed up or restored in the current operation and adjust this
	 * BackupTransferListBuilder so that only the files of that last (intact)
	 * commit point will be backed up or restored.
	 * 
	 * @param commitPointFilenames Collection of filenames (full paths) that
	 * pertain to the last commit point that is to be honored.
	 * 
	 * @throws ConfigurationManagerException
	 */
	public void adjustForLuceneLock(Collection<String> commitPointFilenames)
	  throws ConfigurationManagerException {
		// Get the directory that is in play.
		String luceneDirectoryName = null;
		// The Lucene directory is taken from the first commit file only, so all commit file names
		// are expected to share one parent directory.
		Iterator iterator = commitPointFilenames.iterator();
		// With an empty collection the directory name stays null and the startsWith test below
		// would throw.
		if (iterator.hasNext()) {
			String filename = (String)iterator.next();
			File file = new File(filename);
			luceneDirectoryName = file.getParentFile().getAbsolutePath();
		}
		
		String collectionDirectoryName = null;
		// The collection is looked up by its plain id here, unlike the directory-name lookup in
		// the constructor.
		CollectionOnly cc = ConfigurationManager.getConfigurationManager().getCollectionOnly(collectionID);
	    if (cc == null) {
            throw new ConfigurationManagerException(new Message ("P5001E.NO_COLLECTION_CONFIG",
                    collectionID));
	    }
		collectionDirectoryName = (new File(cc.getConfigurationPath())).
		  getAbsolutePath();
	    
		// Remove any Lucene files that are not part of the commit point.
		LinkedList<CollectionFile> removeList = new LinkedList<CollectionFile>();
		for (CollectionFile cFile : filesToBeInserted) {
			String pathInCollection = cFile.getPathInCollection();
			File file = new File(pathInCollection);
			// Relative paths are resolved against the collection configuration directory so they
			// compare with the full paths of the commit files.
			if (!file.isAbsolute())
				pathInCollection = collectionDirectoryName + File.separator +
				  pathInCollection;
			// A plain prefix test: a sibling directory whose name begins with the Lucene directory
			// name also matches.
			if (pathInCollection.startsWith(luceneDirectoryName)) {
				// This backup datum is a Lucene file.
				boolean found = false;
				for (String luceneName : commitPointFilenames) {
					// Exact string comparison, so the commit file names must be absolute paths
					// built the same way as here.
					if (luceneName.equals(pathInCollection)) {
						found = true;
						break;
					}
				}
				if (! found)
					removeList.add(cFile);
			}
		}
		// Removal happens after the scan because removing during the for-each loop would throw a
		// concurrent modification error.
		for (CollectionFile cFile : removeList) {
			if (BackupManager.printDebugInfo) {
				System.out.println("Removing " + cFile + " from insert "
						+ "list as insert-commit-point adjustment.");
				System.out.flush();
			}
			filesToBeInserted.remove(cFile);
		}
		removeList.clear();
		// Updated Lucene files outside the commit point are moved to the delete list rather than
		// just dropped, so stale copies on the target are removed.
		for (CollectionFile cFile : filesToBeUpdated) {
			String pathInCollection = cFile.getPathInCollection();
			File file = new File(pathInCollection);
			if (!file.isAbsolute())
				pathInCollection = collectionDirectoryName + File.separator +
				  pathInCollection;
			if (pathInCollection.startsWith(luceneDirectoryName)) {
				// This backup datum is a Lucene file.
				boolean found = false;
				for (String luceneName : commitPointFilenames) {
					if (luceneName.equals(pathInCollection)) {
						found = true;
						break;
					}
				}
				if (! found)
					removeList.add(cFile);
			}
		}
		for (CollectionFile cFile : removeList) {
			if (BackupManager.printDebugInfo) {
				System.out.println("Moving " + cFile + " from update "
						+ "to remove list as update-commit-point adjustment.");
				System.out.flush();
			}
			filesToBeUpdated.remove(cFile);
			filesToBeDeleted.add(cFile);
		}
	}
	/**
	 * Obtain backup generation value.
	 *  
	 * @return The backup generation value read from the collection
	 * configuration.
	 */
	public long getBackupGeneration() {
		return backupGeneration;
	}

	/**
	 * Get CollectionFile objects representing files whose copies on source
	 *  and target are current, so they are neither backed up nor restored.
	 *  
	 * @return List of files not backed up or restored.
	 */
	public LinkedList<CollectionFile> getFilesNotAffected() {
		// The getters create empty lists so callers get an empty result instead of null before any
		// list was built.
		if (filesNotAffected == null)
			filesNotAffected = new LinkedList<CollectionFile>();
		return filesNotAffected;
	}

	/**
	 * Get collection files to be deleted (from either the backup volume
	 *  or local content, based on backup/restore processing).  In a backup
	 *  action, these are backup volume files that are no longer found
	 *  locally.  In a restore, these are local files that are not found on
	 *  the backup volume.
	 *  
	 * @return Iterator over collection files to be deleted from the
	 *   storage volume found to be the backup target.
	 */
	public Iterator<CollectionFile> getFilesToBeDeleted() {
		if (filesToBeDeleted == null)
			filesToBeDeleted = new LinkedList<CollectionFile>();
		return filesToBeDeleted.iterator();
	}

	/**
	 * @return Iterator over list of collection files which will be added
	 *  to the storage volume that is the backup target.
	 */
	public Iterator<CollectionFile> getFilesToBeInserted() {
		if (filesToBeInserted == null)
			filesToBeInserted = new LinkedList<CollectionFile>();
		return filesToBeInserted.iterator();
	}

	/**
	 * Get iterator over list of collection files which will be updated on the
	 *  target as a result of either a backup or restore operation.
	 * @return Iterator over the list of collection files which are present
	 * in both the collection being backed up or restored and on the storage
	 * volume that the changes are to be applied to.
	 */
	public Iterator<CollectionFile> getFilesToBeUpdated() {
		if (filesToBeUpdated == null)
			filesToBeUpdated = new LinkedList<CollectionFile>();
		return filesToBeUpdated.iterator();
	}
	
	/**
	 * @return The sum of the number of files to be deleted, inserted, and
	 *  updated.
	 */
	public int getNumberOfFilesAffected() {
		// Null lists count as zero, so this can be called before the change lists are built.
		int nd = filesToBeDeleted == null? 0: filesToBeDeleted.size();
		int ni = filesToBeInserted == null? 0: filesToBeInserted.size();
		int nu = filesToBeUpdated == null? 0: filesToBeUpdated.size();

		return nd + ni + nu;
	}

	/**
	 * @return If this object represents a restore, when the backup volume
	 *  version marker file was found on the backup volume (if any), return
	 *  the file pathless file name.
	 */
	public String getBackupVolumeVersion() {
		return backupVolumeVersion;
	}

	/**
	 * @return If this object represents a restore, when the backup server
	 *  version marker file was found on the backup volume (if any), return
	 *  the file pathless file name.
	 */
	public String  getBackupServerVersion() {
		return backupServerVersion;
	}

	/**
	 * @return True if this transfer was specified to be forced, whether
	 *  the specification came through force_backup or force_restore
	 *  configuration items.
	 */
	public boolean isTransferForced() {
		return forcing;
	}

	/**
	 * @return True if a backup volume was found when the metadata source was
	 *  queried.  False means either no volume was found or a new, blank
	 *  volume was found.
	 */
	public boolean wasBackupVolumeFound() {
		return backupVolumeFound;
	}

    /**
     * After a backup operation completes, write out a new backup metadata
     * file listing the given collection files.
     *  
     * @param backedUpFiles Collection of collection files that are found in
     * the backup target space, having been inserted or updated.
     */
	public void writeBackupMetadataFile(
			LinkedList<CollectionFile> backedUpFiles) throws IOException {
		BackupMetadataFile metadataFile =
			new BackupMetadataFile(collectionConfiguration.getBackupMetadataFile());
		Iterator<CollectionFile> it = backedUpFiles.iterator();
		while (it.hasNext()) {
			metadataFile.addCollectionFile(it.next());
		}
		// Only the given files are written; anything not listed is absent from the new metadata.
		metadataFile.save();
	}

    /**
     * Whether this is a backup or a restore.
     */
	private BackupManager.TransferDirection transferDirection;
	/**
     * The configuration of the collection being backed up or restored.
     */
	private CollectionOnly collectionConfiguration;
	/**
	 * The collection's Id.
	 */
	private String collectionID;
    /**
     * Collection files appearing on the source that don't appear on the
     *  target.  These must be inserted into the target.
     */
	private LinkedList<CollectionFile> filesToBeInserted;
    /**
     * Collection files that appear in both the local volume and the backup
     *  volume and that need to be transferred again.
     */
	private LinkedList<CollectionFile> filesToBeUpdated;
    /**
     * Collection files appearing on the target that don't appear on the
     *  source.  These must be deleted from the target.
     */
	private LinkedList<CollectionFile> filesToBeDeleted;
	/**
	 * True if the transfer in the current direction is forced.
	 */
	private boolean forcing;
	/**
	 * Collection files which remain unchanged and are not transferred.
	 */
	private LinkedList<CollectionFile> filesNotAffected;
	/**
	 * Set to indicate what backup volume version string was found when we
	 *  examined the drive.
	 */
	private String backupVolumeVersion;
	/**
	 * Set to indicate what backup server version string was found when we
	 *  examined the drive.
	 */
	private String backupServerVersion;
	/**
	 * Advise whether it was found that a nonempty backup volume is present
	 *  in the drive.
	 */
	private boolean backupVolumeFound;
	/**
	 * The backup generation for this collection, as obtained from its
	 *  collection object (configuration).
	 */
	private long backupGeneration;
    /**
     * Indicates "force backup" was requested by the val of the backup command
     *  force_backup arg (true/false).
     */
	private boolean forceBackup;
    /**
     * Indicates "force restore" was requested by the val of the backup command
     *  force_restore arg (true/false).
     */
	private boolean forceRestore;
}
