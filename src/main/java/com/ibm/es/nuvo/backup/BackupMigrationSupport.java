package com.ibm.es.nuvo.backup;

import com.ibm.ecmts.common.config.api.CollectionOnly;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.migration.sutter.SutterCollectionMigration;

/**
 * Holds only static members; it is used without an instance.
 */
public class BackupMigrationSupport
{
	
	/**
	 * Migrates the given collection from an older version and increments its 
	 * backup generation if the migration was performed.
	 * @param collectionId The collection to migrate
	 * @param oldGeneration The version the collection is migrated from
	 * @throws ExtendedException If the collection ID is invalid or the collection is not configured
	 */
	public static void migrateCollection (String collectionId, long oldGeneration ) throws ExtendedException
	{
		// The null check has to come before the length check, which would otherwise throw a
		// NullPointerException.
		if (collectionId == null)
			throw new ExtendedException(new Message("G0009E.ARGUMENT_INVALID_VALUE", collectionId, "null"));
	
		if (collectionId.length() == 0)
			throw new ExtendedException(new Message("G0009E.ARGUMENT_INVALID_VALUE", collectionId, ""));
	
		// check collection name for validity
		ConfigurationManager conMgr = ConfigurationManager.getConfigurationManager();
	
		// if not found, throw exception
		CollectionOnly collection = conMgr.getCollectionOnly(collectionId);
	
		if (collection == null)
			throw new ConfigurationManagerException(new Message("P5001E.NO_COLLECTION_CONFIG", collectionId));

		SutterCollectionMigration migration = new SutterCollectionMigration();
		// The generation is passed as its decimal string, e.g. 3 becomes "3". The backup
		// generation is incremented only when migrate returns true.
		if (migration.migrate(new Long(oldGeneration).toString(), collectionId, collection.getConfigurationPath()))
		{
			collection.incrementBackupGeneration();
		}
		
	}
	
	public static final String copyright = 
		"Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd.";

}
