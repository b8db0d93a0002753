package com.ibm.es.nuvo.backup.jdbc;

import com.ibm.es.nuvo.backup.BackupConfiguration;
import com.ibm.es.nuvo.backup.BackupMetadataSource;
import com.ibm.es.nuvo.backup.BackupUtil;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.configuration.CollectionFile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

/**
 * A <code>BackupMetadataSource</code> that provides access to backup metadata stored in a 
 * JDBC database table.
 * 
 *
 */
class JDBCBackupMetadata implements BackupMetadataSource {
	
	/**
	 * Create an object that provides access to backup metadata stored
	 * in the database table configured by the parameter.
	 * @param configuration required configuration data. Must not be <code>null</code>.
	 * @param jdbcUtil JDBC connection internals. Must not be <code>null</code>.
	 */
	public JDBCBackupMetadata(final BackupConfiguration configuration, final JDBCUtil jdbcUtil) {
		super();
		this.collectionID = configuration.getProperty("collection");
		this.backupTableName = configuration.getProperty(JDBCBackupConfiguration.BC_JDBC_TABLE_NAME);
		this.jdbcUtil = jdbcUtil;
		
		// Generate the query string.
		final StringBuilder queryBuffer = new StringBuilder();
		// The filter keeps only rows whose blobid is below 2. The table name is concatenated into
		// the SQL text, not bound as a parameter.
		queryBuffer.append("SELECT mtime, blobid, segid, checksum FROM ").append(this.backupTableName).append(" WHERE (blobid < 2)");
		this.readSQL = queryBuffer.toString();
	}

	/**
	 * Load the backup metadata for this collection from the 
	 * database table.
	 * @throws SQLException if table access fails
	 */
	public void load() throws SQLException, ExtendedException {
		// Set up empty metadata table.
		final HashMap<String,CollectionFile> table = new HashMap<String,CollectionFile>();
		
		Statement statement = null;
		ResultSet metadataSet = null;
		try {
			// Read in the metadata from the DB.
			statement = this.jdbcUtil.createStatement();
			metadataSet = statement.executeQuery(this.readSQL);
			
			// Collect the records.
			while (metadataSet.next()) {
				// Columns are read by position in the SELECT list: 1 is mtime and 4 is checksum.
				// Column 2 (blobid) is not read.
				final long lastModified = metadataSet.getLong(1);
				// Column 3 (segid) is the key of the metadata table. Rows that share a segid
				// overwrite each other, and the last row read wins.
				final String uniquePath = metadataSet.getString(3);
				final long checksum = metadataSet.getLong(4);
				
				// Build a metadata record.
				final CollectionFile cFile = new CollectionFile(this.collectionID, uniquePath);
				cFile.setBackingStoreLastModified(lastModified);
				cFile.setChecksum(checksum);
				
				// Add the record to the metadata table.
				table.put(uniquePath, cFile);
			}
		} finally {
			// The result set is closed before its statement, and the finally block runs on success
			// and on failure.
			BackupUtil.assuredClose(metadataSet);
			BackupUtil.assuredClose(statement);
		}
		
		// Now that the load is successful, replace the old table
		// with the new.
		this.metadataTable = table;
	}
	
	/**
	 * Get the metadata records for this collection.
	 * @return a table of metadata records, indexed by segment id
	 */
	@Override
	public HashMap<String,CollectionFile> getBackupMetadata() {
		// This is null until load() has completed once. After a failed load, it still holds the
		// previous table.
		return this.metadataTable;
	}
	
	// Backup table name from the configuration.
	private String backupTableName;
	
	// SQL to read the backup table.
	private String readSQL;
	
	// Collection ID from the configuration.
	private String collectionID;
	
	// JDBC connection details from the backup agent.
	private JDBCUtil jdbcUtil;
	
	// Metadata table for the collection.
	private HashMap<String,CollectionFile> metadataTable;
	
	private static final String COPYRIGHT = 
		"Sample Vendor Confidential " +
		"OCO Source Materials " +
		"© Copyright Sample Vendor 2006, 2012. " +
		"  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";
}
