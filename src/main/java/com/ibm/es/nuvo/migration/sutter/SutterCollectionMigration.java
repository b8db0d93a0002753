/*
 * Collection migration step that opens a collection's configuration directory through the CFG API.
 * It resets the maximum buffered-document and merge-document limits to those of a freshly created
 * default collection. migrate first normalises the path. On any exception it logs a severe message
 * naming collection.xml in that directory and rethrows the error wrapped in ExtendedException, so
 * it returns true or throws and never returns false.
 */
package com.ibm.es.nuvo.migration.sutter;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.CollectionOnly;
import com.ibm.ecmts.common.config.validation.ConcurrentModificationException;
import com.ibm.ecmts.common.config.validation.RestartRequiredException;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.migration.support.CollectionMigrationTask;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class SutterCollectionMigration
 */
public class SutterCollectionMigration extends CollectionMigrationTask
{
	private static String s_className = SutterCollectionMigration.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);
	
	
	public SutterCollectionMigration()
	{
	}
	

	@Override
	public boolean migrate(String newVersionId,  String collectionName, String collectionPath) throws ExtendedException
	{
		boolean retVal = false;
		
		// Ensures a trailing separator so the file name joins correctly. For example, on a system
		// whose separator is /, the path /data/col1 becomes /data/col1/ and colFileName becomes
		// /data/col1/collection.xml.
		if (!collectionPath.endsWith(File.separator))
		{
			collectionPath += File.separator;
		}
		
		// Used only in the error message; the configuration itself is opened from the directory.
		String colFileName = collectionPath + CollectionFileName;
	
		try
		{
			
			CollectionOnly collection = CFG.CollectionOnly(new File(collectionPath));			
			doMigration(collection);			
			retVal = true;
		}
		catch (Exception e)
		{
			Message msg = new Message("M0010E.ERROR_MIGRATING_FILE", colFileName);						//$NON-NLS-N$
			ExtendedException ex = new ExtendedException(msg, e);
			s_logger.log(Level.SEVERE, ex.getFormattedText(true));
			throw ex;
		}
		// retVal is set to true only when the migration completes without error.
		return retVal;
	}
	
	
	// Reset the buffered and merge document limits to the defaults
	private void doMigration(CollectionOnly collection) throws ExtendedException, RestartRequiredException, ConcurrentModificationException
	{ 
		
		// The default object supplies the target values, so the reset limits follow whatever
		// defaults ConfigurationManager produces.
		CollectionOnly defaultCollection = ConfigurationManager.createDefaultCollectionObject();
		
		collection.setMaxBufferedDocs(defaultCollection.getMaxBufferedDocs());
		collection.setMaxMergeDocs(defaultCollection.getMaxMergeDocs());
		
		
	}
	
	
	
	
}
