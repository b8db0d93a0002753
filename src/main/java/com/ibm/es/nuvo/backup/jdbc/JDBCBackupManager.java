package com.ibm.es.nuvo.backup.jdbc;

import com.ibm.es.nuvo.backup.BackupAgent;
import com.ibm.es.nuvo.backup.BackupConfiguration;
import com.ibm.es.nuvo.backup.BackupManager;
import com.ibm.es.nuvo.common.ExtendedException;

/**
 * A <code>BackupManager</code> capable of creating <code>JDBCBackupAgent</code>s
 *
 *
 */
public class JDBCBackupManager extends BackupManager {

	/**
	 * Create, configure, and return a new <code>JDBCBackupAgent</code> for
	 * the requested direction of data transfer.
	 *
	 * @param backupProperties
	 *            configuration parameters for the new backup agent. Must not be null.
	 * @param direction
	 *            direction of data transfer served by the new backup agent.
	 *            Must not be null.
	 * @return newly-created backup agent, properly configured and prepared for
	 *         data transfer
	 * @throws ExtendedException
	 *             if configuring the backup agent fails
	 */
	@Override
	protected BackupAgent createBackupAgent(BackupConfiguration backupProperties, TransferDirection direction) throws ExtendedException {
		JDBCBackupAgent agent = new JDBCBackupAgent(direction);
		// The utility is attached before configuring, so configureBackupAgent can use the JDBC
		// settings. The JDBCUtil constructor fails first if the table name is missing.
		agent.setJDBCUtil(new JDBCUtil(backupProperties));
		// Any ExtendedException from configuring propagates, and the partly built agent is
		// dropped.
		agent.configureBackupAgent(backupProperties);
		return agent;
	}

	private static final String COPYRIGHT = 
		"Sample Vendor Confidential " +
		"OCO Source Materials " +
		"© Copyright Sample Vendor 2006, 2012. " +
		"  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";
}
