/*
 * Backs up collection files into a database table and restores them from it.
 * configureDerivedBackupAgent connects, loads the backup metadata, builds the change lists, reads
 * the volume version when restoring, and prepares the four SQL statements; the transfer thread
 * then uses these shared statements. canSkipTransfer compares the generation stored in a fixed
 * table row with the current one. In JDBCBackupThread, backup deflates each file into segments and
 * stores one row per segment, keyed by path and segment number; restore reads those rows in
 * segment order, concatenates and inflates them. The transfer outcome then commits or rolls back
 * the connection's work.
 */
package com.ibm.es.nuvo.backup.jdbc;

import com.ibm.es.nuvo.backup.BackupAgent;
import com.ibm.es.nuvo.backup.BackupConfiguration;
import com.ibm.es.nuvo.backup.BackupManager;
import com.ibm.es.nuvo.backup.BackupUtil;
import com.ibm.es.nuvo.backup.DeflatingSegmentingInputStreamIterator;
import com.ibm.es.nuvo.backup.InputStreamConcatenator;
import com.ibm.es.nuvo.backup.TaskStatus;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.CollectionFile;
import com.ibm.es.nuvo.inyo.util.InyoTracer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.InflaterInputStream;

/**
 * JDBC Backup Agent
 * 
 */

class JDBCBackupAgent extends BackupAgent {

	private static String s_className = JDBCBackupAgent.class.getName();

	/**
	 * Name of the backup table row that holds the saved backup generation
	 */

	public static final String BackupGenFileName = "backupgen.dat";

	/**
	 * Loads the backup metadata through the JDBCUtil, builds the change lists
	 * and prepares the SQL statements.
	 */

	protected void configureDerivedBackupAgent ( BackupConfiguration backupConfiguration )
		throws Throwable
	{
		try{
			jdbcUtil.ensureConnection();
			// Auto-commit is on only for restore; during a backup, the inserts and deletes stay
			// uncommitted until notificationOfTransferOutcome commits or rolls them back.
			jdbcUtil.setAutoCommit( transferDirection == BackupManager.TransferDirection.Restore  );

			JDBCBackupMetadata jdbcMetadata = new JDBCBackupMetadata( backupConfiguration, jdbcUtil );
			jdbcMetadata.load();

			transferListBuilder.buildChangeLists( jdbcMetadata );

			// The number of affected files sets the scale that TaskStatus uses to compute percent
			// complete.
			taskStatus.setNumberOfSubtasksToBeDone( transferListBuilder.getNumberOfFilesAffected() );

			if ( transferDirection == BackupManager.TransferDirection.Restore ) {
				if ( !transferListBuilder.wasBackupVolumeFound() ) {
					throw new ExtendedException( new Message( "X0045W.BNR",
					 collectionID ));
				}
				else if ( transferListBuilder.getBackupVolumeVersion() == null ) {
					// With no version pseudofile in the backup, the volume is treated as version
					// 0.
					volumeVersionNumber = 0;
				}
				else {
					// Strips the prefix and parses the rest, e.g. "BackupVersion3" gives "3" and
					// then 3; a non-numeric remainder raises X0066E.
					String numberPart = transferListBuilder.getBackupVolumeVersion().substring( "BackupVersion".length() );
					try {
						volumeVersionNumber = Long.parseLong( numberPart );
					} catch ( NumberFormatException nfe ) {
						throw new ExtendedException( new Message( "X0066E.BNR", 
						 numberPart ), nfe );
					}
				}
				if ( transferListBuilder.getBackupServerVersion() == null ) {
					volumeServerVersion = null;
				}
				else {
					// The rest after the "ServerVersion" prefix is kept as a string and is not
					// parsed.
					String backupServerVersion = transferListBuilder.getBackupServerVersion().substring( "ServerVersion".length() );
					volumeServerVersion = backupServerVersion;
				}
			}
			// The statements use jdbcUtil's table name and are prepared only after the metadata
			// and change lists have loaded.
			configureSQLStatements();
		} 
		catch(ClassNotFoundException e){
			// All three checked exception types are wrapped in the same external-error message,
			// with the original kept as the cause.
			throw new ExtendedException( new Message( "G0020E.EXTERNAL_ERROR_MESSAGE", e.toString() ), e);
		}
		catch(IOException e){
			throw new ExtendedException( new Message( "G0020E.EXTERNAL_ERROR_MESSAGE", e.toString() ), e);
		}
		catch(SQLException e) {
			throw new ExtendedException( new Message( "G0020E.EXTERNAL_ERROR_MESSAGE", e.toString() ), e);
		}
	}

	/**
	 * @returns a clone of the task status, although the clone is guaranteed to
	 * only have the top level data cloned
	 */
	public TaskStatus getBackupStatus()
	{
		TaskStatus status;

		// TaskStatus's synchronized setters lock on the same instance, so they cannot change
		// fields in the middle of the clone; the clone is shallow, so it shares the registered
		// interruptibles list.
		synchronized ( taskStatus )
		{
			status = taskStatus.clone();
		}
		return status;
	}

	
	/**
	 * Hook for derived classes to perform special shutdown tasks.
	 */
	protected void stopDerivedBackupAgent()
	{
		InyoTracer.entering(s_className, "stopDerivedBackupAgent()");

		try {
			// A SQLException is recorded rather than thrown, so that shutdown finishes and the
			// tracer exit is still logged.
			jdbcUtil.rollbackAndClose();
		} catch ( SQLException sqle ) {
			recordThrowable( sqle );
		}

		InyoTracer.exiting(s_className, "stopDerivedBackupAgent()");
	}
	/**
	 * Set the JDBCUtil object to be used by this backup engine.
	 */
	protected void setJDBCUtil( JDBCUtil jdbcUtil) {
	    this.jdbcUtil = jdbcUtil;
	}
	/**
	 * Create the BackupThread object that will do the work of transferring
	 * on a separate thread.
	 */

	protected BackupAgent.BackupThread createBackupThread() {
		return new JDBCBackupThread();
	}

	private void configureSQLStatements()
		throws SQLException
	{
		String tableName = jdbcUtil.getTableName();

		StringBuilder sb = new StringBuilder();

		// segid holds the file's path in the collection, so this deletes every segment row for
		// that file.
		sb.append( "DELETE FROM " ).append( tableName ).append( " WHERE segid=?" );

		sqlDeleteFromBackup = jdbcUtil.prepareStatement(sb.toString());

		sb.delete( 0, sb.length() );

		// Parameter order is mtime, blobid (the segment number), segid (the path), then content.
		sb.append( "INSERT INTO " ).append( tableName ).append( " (mtime, blobid, segid, content) VALUES (?, ?, ?, ?)" );

		sqlInsertIntoBackup = jdbcUtil.prepareStatement( sb.toString() );

		sb.delete( 0, sb.length() );

		// The generation row is found by a fixed path literal, so this query takes no parameters.
		sb.append( "SELECT content FROM " ).append( tableName ).append(" WHERE segid = '").append(BackupGenFileName).append("'");

		sqlGetBackupGeneration = jdbcUtil.prepareStatement(sb.toString());

		sb.delete( 0, sb.length() );

		// Ordering by blobid returns the segments in segment-number order, which the restore needs
		// in order to concatenate them correctly.
		sb.append( "SELECT content, blobid FROM " ).append( tableName ).append(" WHERE segid = ?").append(" ORDER BY blobid");

		sqlGetFileContent = jdbcUtil.prepareStatement(sb.toString());
	}

	/**
	 * Check if the generation of the configuration object matches the generation
	 * of the backup data store. If it does, and the transfer is not forced, then
	 * the transfer will be skipped.
	 */

	protected boolean canSkipTransfer()
		throws Throwable
	{
		// A forced transfer never skips, and the stored generation is then not read at all.
		if (transferListBuilder.isTransferForced())
			return false;

		if ( BackupManager.printDebugInfo ) {
			System.out.println( "JDBC.cst: transfer not forced." );
			System.out.flush();
		}

		long savedBackupGeneration = getSavedBackupGeneration();

		if ( BackupManager.printDebugInfo ) {
			System.out.println( "JDBC.cst: Saved backup generation is " + savedBackupGeneration );
			System.out.flush();
		}

		// -1 means that no generation row exists, so the transfer has to run.
		if ( savedBackupGeneration < 0 )
			return false;

		long currentGeneration = transferListBuilder.getBackupGeneration();

		if ( BackupManager.printDebugInfo ) {
			System.out.println( "JDBC.cst: Current backup generation is " + currentGeneration );
			System.out.flush();
		}

		// Backup skips when the stored generation has caught up, e.g. saved 7 and current 7 gives
		// a skip. Restore compares the other way and skips when current is already at or beyond
		// saved.
		if ( transferDirection == BackupManager.TransferDirection.Backup ) {
			boolean canSkip = (savedBackupGeneration >= currentGeneration);
			if ( BackupManager.printDebugInfo ) {
				System.out.println( "JDBC.cst: transfer dir is backup, returning " + canSkip );
				System.out.flush();
			}
			return canSkip;
		} else {
			boolean canSkip = (currentGeneration >= savedBackupGeneration);
			if ( BackupManager.printDebugInfo ) {
				System.out.println( "JDBC.cst: transfer dir is restore, returning " + canSkip );
				System.out.flush();
			}
			return canSkip;
		}
	}


	private long getSavedBackupGeneration()
		throws SQLException, IOException
	{
		ResultSet resultSet = null;
		DataInputStream dataInputStream = null;
		InflaterInputStream inflaterInputStream = null;

		// The -1 is returned when the query finds no generation row.
		long savedBackupGeneration = -1;

		try {
			resultSet = sqlGetBackupGeneration.executeQuery();
			if ( resultSet.next() ) {
				Blob blob = resultSet.getBlob(1);

				// The row's content is deflate-compressed; its first eight inflated bytes are read
				// as a big-endian long.
				inflaterInputStream = new InflaterInputStream( blob.getBinaryStream() );
				dataInputStream = new DataInputStream( inflaterInputStream );

				savedBackupGeneration = dataInputStream.readLong();
			}
		} finally {
			BackupUtil.assuredClose(resultSet);
			BackupUtil.assuredClose(sqlGetBackupGeneration);
			BackupUtil.assuredClose(dataInputStream);
			BackupUtil.assuredClose(inflaterInputStream);
		}
		return savedBackupGeneration;
	}


	private class JDBCBackupThread
		extends BackupAgent.BackupThread
	{
	    /**
	     * Holds the enclosing agent, whose statements, task status and direction the thread
	     * methods use.
	     */
	    private JDBCBackupAgent This;
	    public JDBCBackupThread() {
	        super();
	        This = JDBCBackupAgent.this;
	    }

		protected void deleteFile( CollectionFile fileToDelete )
			throws Throwable
		{
			if ( This.transferDirection == BackupManager.TransferDirection.Backup ) {
				deleteFileFromBackup( fileToDelete );
			} else {
				deleteFileFromCollection( fileToDelete );
			}
		}

		protected void insertFile( CollectionFile fileToInsert )
			throws Throwable
		{
			if ( This.transferDirection == BackupManager.TransferDirection.Backup ) {
				// Names that start with "BackupVersion" or "ServerVersion" are marker pseudofiles.
				// Backup stores them as marker rows, and restore ignores them because they hold no
				// file content.
				if ( fileToInsert.getPathInCollection().startsWith("BackupVersion") ||
					 fileToInsert.getPathInCollection().startsWith("ServerVersion") )
					insertPseudofileIntoBackup( fileToInsert );
				else
					insertFileIntoBackup( fileToInsert );
			} else {
				if ( fileToInsert.getPathInCollection().startsWith("BackupVersion") ||
					 fileToInsert.getPathInCollection().startsWith("ServerVersion"))
					; // do nothing
				else
					insertFileIntoCollection( fileToInsert );
			}
		}

		protected void notificationOfTransferOutcome( BackupManager.TransferOutcome outcome )
			throws Throwable
		{
		    // Only a Successful outcome commits; any other outcome rolls back.
		    if ( outcome == BackupManager.TransferOutcome.Successful)
				 This.jdbcUtil.commit();
			else
				 This.jdbcUtil.rollback();
		}

		private void insertFileIntoBackup( CollectionFile collectionFile )
			throws Throwable
		{
			InputStream cfis = null;
			DeflatingSegmentingInputStreamIterator dsisi = null;

			try {
				 // Uses compression level 9 and the configured segment size. cfis is assigned
				 // inside the argument list so the finally block can close it.
				 dsisi = new DeflatingSegmentingInputStreamIterator(
					 		cfis = collectionFile.openInputStream(), 
					 		This.jdbcUtil.getConfiguredSegmentBytes(), 
					 		9, 
					 		DeflatingSegmentingInputStreamIterator.CompressionMechanism.TmpFile);

				 // Registering the iterator means an interrupt on the task status is also passed
				 // to it; the finally block unregisters it.
				 This.taskStatus.registerInterruptible(dsisi);

				 while (dsisi.hasNext()) {
				 	 // An interrupt returns early, before the checksum and backing-store time are
				 	 // recorded. During a backup the rows inserted so far are still uncommitted.
				 	 if (This.taskStatus.isInterruptRequested()) {
						 return;
					 }
					 InputStream is = dsisi.next();

					This.sqlInsertIntoBackup.setLong(1, collectionFile.getLastModified());
					 This.sqlInsertIntoBackup.setInt(2, dsisi.getSegmentNumber());
					This.sqlInsertIntoBackup.setString(3, collectionFile.getPathInCollection());
					 // The length passed for the segment is the number of bytes its stream reports
					 // as available.
					 This.sqlInsertIntoBackup.setBinaryStream(4, is, is.available());

					 int rowCount = This.sqlInsertIntoBackup.executeUpdate();

					 // If the insert affects no row, the error names the collection, the path and
					 // the failing segment number.
					 if (rowCount <= 0 ) {
						 throw new ExtendedException( 
								new Message( "X0046E.BNR",
									This.collectionID, 
									collectionFile.getPathInCollection(),
									Integer.valueOf( dsisi.getSegmentNumber() )));
					 }
				 }
				// record attributes-of and checksum-of collection file being backed up
				 collectionFile.setBackingStoreLastModified(collectionFile.getLastModified());
				 // The checksum and backing-store time are recorded only after every segment has
				 // been inserted.
				 collectionFile.setChecksum(dsisi.getChecksum());
			} finally {
				BackupUtil.assuredClose(cfis);
				This.taskStatus.unregisterInterruptible(dsisi);
				if (dsisi != null) {
						 dsisi.close();
				}
			}
		}

		protected void insertPseudofileIntoBackup( CollectionFile pseudofileToInsert )
			throws Exception
		{
			// A pseudofile row gets mtime 0, segment 0, and content of a single zero byte.
			This.sqlInsertIntoBackup.setLong(1, 0);
			This.sqlInsertIntoBackup.setInt(2, 0);
			This.sqlInsertIntoBackup.setString(3, pseudofileToInsert.getPathInCollection());

			ByteArrayInputStream bais = new ByteArrayInputStream( new byte[] { (byte)0 } );

			This.sqlInsertIntoBackup.setBinaryStream(4, bais, bais.available());

			int rowCount = This.sqlInsertIntoBackup.executeUpdate();

			if (rowCount <= 0 ) {
				throw new ExtendedException( 
					new Message( "X0046E.BNR",
						This.collectionID, 
						pseudofileToInsert.getPathInCollection(),
						Integer.valueOf( 0 )));
			}
		}

		protected void insertFileIntoCollection( CollectionFile fileToInsert )
			throws Throwable
		{
			OutputStream cfos = null;
			ResultSetInputStreamIterator rsisi = null;
			InflaterInputStream iis = null;
			InputStreamConcatenator isc = null;
			ResultSet resultSet = null;
			long totalBytes = 0;
			try {
			    This.sqlGetFileContent.setString(1,fileToInsert.getPathInCollection());
			    resultSet = This.sqlGetFileContent.executeQuery();
				 // Column 1 is the content. The iterator yields each row's stream, and the
				 // concatenator joins them into one deflate stream to inflate.
				 rsisi = new ResultSetInputStreamIterator(resultSet, 1);
				 isc = new InputStreamConcatenator(rsisi);
				 iis = new InflaterInputStream(isc);
				cfos = fileToInsert.openOutputStream();
				 byte buffer[] = new byte[4096];

				// InflaterInputStream.available returns 0 once the end of the compressed data is
				// reached, and that ends the loop.
				while (iis.available() > 0) {
					 if (This.taskStatus.isInterruptRequested()) {
						 return;
					 }
					int bytesRead = iis.read(buffer, 0, buffer.length);
					 if (bytesRead < 0) {
						 break; // never expected
					 }
					// totalBytes counts the bytes written, and it is checked against the file
					// length after the streams close.
					totalBytes += bytesRead;
					cfos.write(buffer, 0, bytesRead);
				}
			} finally {
				// The output is closed before the length check so that all written bytes are on
				// disk when it is measured.
				BackupUtil.assuredClose(cfos);
				BackupUtil.assuredClose(iis);
				BackupUtil.assuredClose(isc);
				BackupUtil.assuredClose(resultSet);
			}

			// test for full recovery
			File fileInserted = fileToInsert.getFile();
			// This check is skipped when an interrupt returns early. Otherwise a missing file, or
			// a length different from the bytes written, raises a RuntimeException.
			if (!fileInserted.exists()) {
				throw new RuntimeException("File " + fileInserted + " not restored");
			}
			if (fileInserted.length() != totalBytes) {
				throw new RuntimeException("File " + fileInserted + " length " +
						fileInserted.length() + " expected " + totalBytes);
			}
		}

		protected void deleteFileFromBackup( CollectionFile collectionFile )
			throws Throwable
		{
		    This.sqlDeleteFromBackup.setString(1, collectionFile.getPathInCollection());
		    int rowCount = This.sqlDeleteFromBackup.executeUpdate();
			// If no row is deleted, because the path has no backup rows, X0048E is raised.
			if (rowCount <= 0 ) {
				throw new ExtendedException( 
					new Message( "X0048E.BNR",
						This.collectionID, 
						collectionFile.getPathInCollection()));
			}
		}
	}
	private static final String COPYRIGHT = "Example Vendor Confidential OCO Source Materials \u00a9 Copyright Example Vendor 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";


	/*
	 * Attributes
	 */

	private JDBCUtil jdbcUtil;

	/**
	 * Prepared once in configureSQLStatements and reused by the transfer thread for every file.
	 */
	private PreparedStatement sqlDeleteFromBackup;
	private PreparedStatement sqlGetBackupGeneration;
	private PreparedStatement sqlGetFileContent;
	private PreparedStatement sqlInsertIntoBackup;

    /**
     * 
     * @param transferDirection direction of the transfer
     */
    protected JDBCBackupAgent( BackupManager.TransferDirection transferDirection) {
        // The transfer direction is fixed at construction; configuration, skipping and every
        // insert or delete branch on it.
        super( transferDirection);
    }
}
