package com.ibm.es.nuvo.backup;

import com.ibm.es.nuvo.configuration.CollectionFile;

import java.util.HashMap;

/**
 * This interface defines the methods used to get to Backup metadata. The intention
 * here is to achieve the same kind of functionality as if you had to deal with the
 * metadata file, except that this way, any source that can deliver backup metadata
 * in the same format can be used.
 * 
 *
 */
public interface BackupMetadataSource 
{	
	/**
	 * The map returned is keyed by each file's path in the collection, as BackupMetadataFile
	 * builds it.
	 */
	HashMap<String,CollectionFile> getBackupMetadata();

	String copyright = 
		"Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd.";
}
