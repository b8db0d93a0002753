package com.ibm.es.nuvo.backup;

import com.ibm.ecmts.common.config.api.CollectionOnly;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.CollectionFile;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.util.VersionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * A Backup Agent transfers the files of one collection to a backup store (backup) or from it
 * (restore), in one direction per agent. The Backup Manager creates and configures it; the
 * transfer then runs on a thread of its own, whose progress and outcome the agent's task status
 * tells. A derived agent knows the backup store: it reads the store's metadata while it is
 * configured and moves single files on its thread.
 */
public abstract class BackupAgent
{
	/**
	 * The thread that transfers the files: first the files to be deleted, then the files to be
	 * inserted, then the files to be updated (deleted and inserted again).
	 */
	protected abstract class BackupThread extends Thread
	{
		protected BackupThread()
		{
			// The thread is made in startBackupAgent(), so it carries the collection's ID only if
			// the agent was configured first.
			super("Backup agent " + collectionID);
		}

		protected abstract void deleteFile(CollectionFile fileToDelete) throws Throwable;

		protected abstract void insertFile(CollectionFile fileToInsert) throws Throwable;

		protected abstract void notificationOfTransferOutcome(BackupManager.TransferOutcome outcome) throws Throwable;

		@Override
		public void run()
		{
			// The outcome stays Unsuccessful unless the whole body completes; the catch reports
			// that value.
			BackupManager.TransferOutcome outcome = BackupManager.TransferOutcome.Unsuccessful;
			try
			{
				taskStatus.requestExecutionState(TaskStatus.ExecutionState.Running);
				// A skipped transfer still counts as Successful.
				if (!canSkipTransfer())
				{
					boolean backup = transferDirection == BackupManager.TransferDirection.Backup;
					if (backup)
					{
						// The version files join the lists before the loops so that they travel
						// with the collection's files. The commit-point adjustment also runs
						// before the lists are read.
						transferListBuilder.addBackupVersionFile(transferListBuilder.getBackupGeneration());
						transferListBuilder.addBackupServerVersionFile(VersionUtils.getServerVersion());
						adjustForLuceneCommitPoints();
					}
					// Starting from the files not affected lets the metadata list every file the
					// backup holds after this run, not only the ones moved now.
					LinkedList<CollectionFile> backedUpFiles = new LinkedList<CollectionFile>(transferListBuilder.getFilesNotAffected());
					// The interrupt is checked before each file; a file under way is finished.
					for (Iterator<CollectionFile> it = transferListBuilder.getFilesToBeDeleted(); it.hasNext() && !taskStatus.isInterruptRequested();)
					{
						deleteFile(it.next());
						taskStatus.incrementSubtasksDoneSoFar(1);
					}
					for (Iterator<CollectionFile> it = transferListBuilder.getFilesToBeInserted(); it.hasNext() && !taskStatus.isInterruptRequested();)
					{
						CollectionFile file = it.next();
						insertFile(file);
						backedUpFiles.add(file);
						taskStatus.incrementSubtasksDoneSoFar(1);
					}
					for (Iterator<CollectionFile> it = transferListBuilder.getFilesToBeUpdated(); it.hasNext() && !taskStatus.isInterruptRequested();)
					{
						CollectionFile file = it.next();
						// An update is a delete followed by an insert of the same file.
						deleteFile(file);
						insertFile(file);
						backedUpFiles.add(file);
						taskStatus.incrementSubtasksDoneSoFar(1);
					}
					// An interrupt that comes after the last file still fails the transfer. The
					// throw reaches the catch, which notifies Unsuccessful.
					if (taskStatus.isInterruptRequested())
					{
						throw new ExtendedException(new Message("X0044W.BNR", collectionID));
					}
					// If writing the metadata fails after this, the catch below notifies a second
					// time, with Unsuccessful.
					notificationOfTransferOutcome(BackupManager.TransferOutcome.Successful);
					if (backup)
					{
						transferListBuilder.writeBackupMetadataFile(backedUpFiles);
					}
				}
				outcome = BackupManager.TransferOutcome.Successful;
			}
			catch (Throwable t)
			{
				recordThrowable(t);
				try
				{
					// A failure of the notification is recorded as well, but the status keeps the
					// first error.
					notificationOfTransferOutcome(outcome);
				}
				catch (Throwable t2)
				{
					recordThrowable(t2);
				}
			}
			finally
			{
				// Runs on every path, so the agent always ends Stopped.
				stopBackupAgent();
			}
		}
	}

	/**
	 * @param transferDirection whether this agent backs up or restores
	 */
	protected BackupAgent(BackupManager.TransferDirection transferDirection)
	{
		this.transferDirection = transferDirection;
	}

	/**
	 * Reads what is to be transferred: the collection's files, the metadata of the backup store
	 * (by the derived agent) and from these the lists of files to transfer.
	 *
	 * @throws ExtendedException if the agent cannot be configured, e.g. the store can't be reached;
	 * the agent is then stopped and its status holds the error
	 */
	public void configureBackupAgent(BackupConfiguration backupConfiguration) throws ExtendedException
	{
		// Set before the try so that the error message and stopBackupAgent() know the collection.
		this.collectionID = backupConfiguration.getProperty(BackupConfiguration.BC_COLLECTION_ID);
		try
		{
			taskStatus.requestExecutionState(TaskStatus.ExecutionState.Initializing);
			this.transferListBuilder = new BackupTransferListBuilder(backupConfiguration, transferDirection);
			configureDerivedBackupAgent(backupConfiguration);
			taskStatus.requestExecutionState(TaskStatus.ExecutionState.Initialized);
		}
		catch (Throwable t)
		{
			recordThrowable(t);
			stopBackupAgent();
			// ExtendedExceptions pass as they are; anything else is wrapped.
			if (t instanceof ExtendedException)
				throw (ExtendedException) t;
			throw new ExtendedException(new Message("X0050E.BNR", collectionID), t);
		}
	}

	/**
	 * Starts the transfer on the agent's thread.
	 */
	public void startBackupAgent() throws ExtendedException
	{
		taskStatus.requestExecutionState(TaskStatus.ExecutionState.Starting);
		this.backupThread = createBackupThread();
		// configureBackupAgent() must have succeeded before, or the thread finds no transfer
		// lists.
		this.backupThread.start();
	}

	/**
	 * Asks the transfer to stop; an agent whose thread has not started is stopped at once.
	 */
	public void interruptBackupAgent()
	{
		taskStatus.setInterruptRequested(true);
		// A started thread stops itself when it sees the flag between files.
		if (this.backupThread == null)
		{
			stopBackupAgent();
		}
	}

	/**
	 * @return the live status of this agent's task
	 */
	public TaskStatus getBackupAgentStatus()
	{
		return taskStatus;
	}

	/**
	 * Records an error of the transfer; the first one recorded is the one the status reports.
	 */
	public void recordThrowable(Throwable throwable)
	{
		taskStatus.recordFirstThrowable(throwable);
		s_logger.log(Level.SEVERE, new Message("X0044W.BNR", collectionID).getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE)
			+ ": " + ExtendedException.getFormattedText(throwable));
	}

	/**
	 * Deletes a file of the collection (a restore removes the files that the backup doesn't hold).
	 */
	protected void deleteFileFromCollection(CollectionFile collectionFile)
	{
		collectionFile.deleteFromCollection();
	}

	/**
	 * Makes a collection quiescent while its files are replaced by a restore, or active again
	 * afterwards: either way its searchers and indexers are closed, so that none of them keeps
	 * files open that the restore replaces, and the next user opens the restored files.
	 */
	public static void setCollectionQuiescence(String collectionID, boolean quiescent) throws ExtendedException, InterruptedException
	{
		ConfigurationManager.getConfigurationManager().refreshCollectionUsers(collectionID, true, true);
	}

	/**
	 * @return whether the transfer is not needed (the target is already up to date)
	 */
	protected boolean canSkipTransfer() throws Throwable
	{
		return false;
	}

	/**
	 * Reads the backup store's metadata and builds the transfer lists from it.
	 */
	protected abstract void configureDerivedBackupAgent(BackupConfiguration backupConfiguration) throws Throwable;

	/**
	 * Releases what the derived agent holds (e.g. its connection).
	 */
	protected abstract void stopDerivedBackupAgent();

	protected abstract BackupThread createBackupThread();

	/**
	 * A backup takes only the files of the last commit of each Lucene index of the collection.
	 */
	private void adjustForLuceneCommitPoints() throws Exception
	{
		CollectionOnly collection = ConfigurationManager.getConfigurationManager().getCollectionOnly(collectionID);
		for (String subDirectory : collection.getSubCollectionDirectories())
		{
			File indexDirectory = new File(collection.getDataPath(), subDirectory).getAbsoluteFile();
			Directory directory = FSDirectory.open(indexDirectory);
			try
			{
				// Checked first, so listCommits() is only read for a folder that holds an index
				// and has at least one commit. The continue still passes through the finally, so
				// the directory is closed.
				if (!IndexReader.indexExists(directory))
					continue;
				List<IndexCommit> commits = new ArrayList<IndexCommit>(IndexReader.listCommits(directory));
				Collection<String> fileNames = commits.get(commits.size() - 1).getFileNames();
				List<String> paths = new ArrayList<String>();
				for (String fileName : fileNames)
				{
					paths.add(new File(indexDirectory, fileName).getPath());
				}
				transferListBuilder.adjustForLuceneLock(paths);
			}
			finally
			{
				directory.close();
			}
		}
	}

	/**
	 * Ends the agent: the derived agent lets go of the store, the manager forgets the agent and a
	 * restored collection is no longer quiescent.
	 */
	private void stopBackupAgent()
	{
		try
		{
			// The derived agent lets go first; the rest runs even if that throws.
			stopDerivedBackupAgent();
		}
		finally
		{
			if (transferDirection == BackupManager.TransferDirection.Restore)
			{
				try
				{
					setCollectionQuiescence(collectionID, false);
				}
				catch (Exception e)
				{
					recordThrowable(e);
				}
			}
			BackupManager manager = BackupManager.getInstance();
			// collectionID is null when configuration never read it; the manager is then not
			// called.
			if (manager != null && collectionID != null)
				manager.releaseAgentForCollection(collectionID);
			// Set last, so a status reader sees Stopped only after the manager has released the
			// agent.
			taskStatus.setThreadDone(true);
			taskStatus.setExecutionState(TaskStatus.ExecutionState.Stopped);
		}
	}

	protected BackupTransferListBuilder transferListBuilder;

	protected final TaskStatus taskStatus = new TaskStatus();

	protected final BackupManager.TransferDirection transferDirection;

	protected String collectionID;

	/** The serial number of the backup volume being restored (its BackupVersion file). */
	protected long volumeVersionNumber;

	/** The server version that wrote the backup volume being restored (its ServerVersion file). */
	protected String volumeServerVersion;

	private BackupThread backupThread;

	private static final Logger s_logger = Logger.getLogger(BackupAgent.class.getName());

	private static final String copyright =
		"Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd.";
}
